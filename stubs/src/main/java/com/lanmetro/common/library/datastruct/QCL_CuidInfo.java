// Stand-in for the maker's common library (com.lanmetro.common.library): the NAS id read before login.
package com.lanmetro.common.library.datastruct;

/**
 * Identity of a NAS (CUID and first MAC address), read before login to tell NAS apart.
 */
public class QCL_CuidInfo {
    private String mCuid = "";
    private String mMac0 = "";

    public String getCuid() { return mCuid; }
    public void setCuid(String v) { mCuid = v != null ? v : ""; }
    public String getMac0() { return mMac0; }
    public void setMac0(String v) { mMac0 = v != null ? v : ""; }
}
