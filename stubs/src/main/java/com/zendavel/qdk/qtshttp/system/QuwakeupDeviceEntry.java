// Stand-in for the maker's QDK HTTP library (com.zendavel.qdk): one device of the wake-up service's list.
package com.zendavel.qdk.qtshttp.system;

/**
 * One device of the wake-up (wake-on-LAN) service, as read from its JSON list.
 */
public class QuwakeupDeviceEntry {
    private String mMisstime = "";
    private String mGroup = "";
    private String mMonitor = "";
    private String mSchedule = "";
    private String mIp = "";
    private String mWolMac = "";
    private String mMac = "";
    private String mDevtype = "";
    private String mOnline = "";
    private String mModel = "";
    private String mId = "";
    private String mName = "";

    public String getMisstime() { return mMisstime; }
    public void setMisstime(String v) { mMisstime = v; }
    public String getGroup() { return mGroup; }
    public void setGroup(String v) { mGroup = v; }
    public String getMonitor() { return mMonitor; }
    public void setMonitor(String v) { mMonitor = v; }
    public String getSchedule() { return mSchedule; }
    public void setSchedule(String v) { mSchedule = v; }
    public String getIp() { return mIp; }
    public void setIp(String v) { mIp = v; }
    public String getWol_mac() { return mWolMac; }
    public void setWol_mac(String v) { mWolMac = v; }
    public String getMac() { return mMac; }
    public void setMac(String v) { mMac = v; }
    public String getDevtype() { return mDevtype; }
    public void setDevtype(String v) { mDevtype = v; }
    public String getOnline() { return mOnline; }
    public void setOnline(String v) { mOnline = v; }
    public String getModel() { return mModel; }
    public void setModel(String v) { mModel = v; }
    public String getId() { return mId; }
    public void setId(String v) { mId = v; }
    public String getName() { return mName; }
    public void setName(String v) { mName = v; }
}
