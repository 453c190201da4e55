// Stand-in for the maker's QDK HTTP library (com.zendavel.qdk): overall health of the NAS.
package com.zendavel.qdk.qtshttpapi.nassystem;

/**
 * The system health the NAS reports ("good", "warning", "error", "alert").
 */
public class SysHealthInfo {
    private String mSysHealthStatus = "";

    public String getSysHealthStatus() { return mSysHealthStatus; }
    public void setSysHealthStatus(String status) { mSysHealthStatus = status != null ? status : ""; }
}
