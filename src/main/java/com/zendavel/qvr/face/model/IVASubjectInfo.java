/*
 * Holds subject ids and user counts; clearForReconnect nulls the three id strings but leaves both
 * counts untouched.
 */
package com.zendavel.qvr.face.model;

public class IVASubjectInfo {

    public String pingSSID;
    public String liveSSID;
    public int liveUserCount;
    public String ssid;
    public int userCount;

    public IVASubjectInfo() {
    }

    public void clearForReconnect() {
        ssid = null;
        liveSSID = null;
        pingSSID = null;
    }
}
