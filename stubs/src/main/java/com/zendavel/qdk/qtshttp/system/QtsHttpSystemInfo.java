// Stand-in for the maker's QDK HTTP library (com.zendavel.qdk): model and firmware the NAS reports at login.
package com.zendavel.qdk.qtshttp.system;

/**
 * Model names and firmware version read from the NAS login answer.
 */
public class QtsHttpSystemInfo {
    private String mFirmwareVersion = "";
    private String mFirmwareNumber = "";
    private String mFirmwareBuild = "";
    private String mModelName = "";
    private String mDisplayModelName = "";
    private String mInternalModelName = "";
    private String mHostName = "";

    public String getFirmwareVersion() { return mFirmwareVersion; }
    public void setFirmwareVersion(String v) { mFirmwareVersion = v; }
    public String getFirmwareNumber() { return mFirmwareNumber; }
    public void setFirmwareNumber(String v) { mFirmwareNumber = v; }
    public String getFirmwareBuild() { return mFirmwareBuild; }
    public void setFirmwareBuild(String v) { mFirmwareBuild = v; }
    public String getModelName() { return mModelName; }
    public void setModelName(String v) { mModelName = v; }
    public String getDisplayModelName() { return mDisplayModelName; }
    public void setDisplayModelName(String v) { mDisplayModelName = v; }
    public String getInternalModelName() { return mInternalModelName; }
    public void setInternalModelName(String v) { mInternalModelName = v; }
    /** Same as getDisplayModelName: the name shown for the device's model. */
    public String getDeviceModelName() { return mDisplayModelName.isEmpty() ? mModelName : mDisplayModelName; }
    public String getHostName() { return mHostName; }
    public void setHostName(String v) { mHostName = v; }
}
