/*
 * Delivers a snapshot image URL to the caller through a single callback method.
 */
package com.zendavel.qvr.service;

public interface SnapshotURLCallback {
	void onGetSnapshotURL(String imageURL);
}
