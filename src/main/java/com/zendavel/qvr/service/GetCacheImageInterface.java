package com.zendavel.qvr.service;

import android.graphics.Bitmap;

/**
 * Results are keyed by ip and channel; o echoes the request's tag.
 */
public interface GetCacheImageInterface {
	/**
	 * Called when a cached image is available.
	 *
	 * @param o  tag object passed along with the request
	 */
	public void notifyGetCacheImage(String ip, long channel, Bitmap bitmap, Object o);
}
