// Stand-in for the maker's QDK HTTP library (com.zendavel.qdk): status of one disk of the NAS.
package com.zendavel.qdk.qtshttp.system.storagesnapshots;

/**
 * Status and health of one disk as the NAS reports them.
 */
public class DiskInfo {
    private String mDiskStatus = "";
    private String mHealth = "";

    /** The disk's status code ("-5": no disk in the slot). */
    public String getDisk_Status() { return mDiskStatus; }
    public void setDisk_Status(String status) { mDiskStatus = status != null ? status : ""; }
    /** "normal", "warning" or "abnormal". */
    public String getHealth() { return mHealth; }
    public void setHealth(String health) { mHealth = health != null ? health : ""; }
}
