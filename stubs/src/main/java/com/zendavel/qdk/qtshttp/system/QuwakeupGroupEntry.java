// Stand-in for the maker's QDK HTTP library (com.zendavel.qdk): one group of the wake-up service's list.
package com.zendavel.qdk.qtshttp.system;

/**
 * One device group of the wake-up (wake-on-LAN) service.
 */
public class QuwakeupGroupEntry {
    private String mId = "";
    private String mName = "";

    public String getId() { return mId; }
    public void setId(String v) { mId = v; }
    public String getName() { return mName; }
    public void setName(String v) { mName = v; }
}
