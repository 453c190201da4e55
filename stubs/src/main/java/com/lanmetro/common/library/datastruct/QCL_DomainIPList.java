// Stand-in for the maker's common library (com.lanmetro.common.library): the addresses a NAS reports for itself.
package com.lanmetro.common.library.datastruct;

import java.util.ArrayList;

/**
 * The addresses, names and ports a NAS reports for itself (LAN IPs, external IP, DDNS names, cloud
 * name), used to update a server profile and to tell whether two profiles are the same NAS.
 */
public class QCL_DomainIPList {
    private ArrayList<String> mLanIPs = new ArrayList<>();
    private String mExtIP = "";
    private ArrayList<String> mDdnsList = new ArrayList<>();
    private String mMyCloudNas = "";
    private String mMyqnapcloudDeviceName = "";
    private String mInnerPort = "";
    private String mInnerPortSsl = "";
    private String mExternalPort = "";
    private String mExternalPortSsl = "";

    /** LAN addresses of the NAS. */
    public ArrayList<String> getLanIPs() { return mLanIPs; }
    public void setLanIPs(ArrayList<String> v) { mLanIPs = v != null ? v : new ArrayList<>(); }
    public String getExtIP() { return mExtIP; }
    public void setExtIP(String v) { mExtIP = v != null ? v : ""; }
    public ArrayList<String> getDdnsList() { return mDdnsList; }
    public void setDdnsList(ArrayList<String> v) { mDdnsList = v != null ? v : new ArrayList<>(); }
    public String getMyCloudNas() { return mMyCloudNas; }
    public void setMyCloudNas(String v) { mMyCloudNas = v != null ? v : ""; }
    public String getMyqnapcloudDeviceName() { return mMyqnapcloudDeviceName; }
    public void setMyqnapcloudDeviceName(String v) { mMyqnapcloudDeviceName = v != null ? v : ""; }
    /** Port as text, empty when unknown. */
    public String getInnerPort() { return mInnerPort; }
    public void setInnerPort(String v) { mInnerPort = v != null ? v : ""; }
    /** Port as text, empty when unknown. */
    public String getInnerPortSsl() { return mInnerPortSsl; }
    public void setInnerPortSsl(String v) { mInnerPortSsl = v != null ? v : ""; }
    /** Port as text, empty when unknown. */
    public String getExternalPort() { return mExternalPort; }
    public void setExternalPort(String v) { mExternalPort = v != null ? v : ""; }
    /** Port as text, empty when unknown. */
    public String getExternalPortSsl() { return mExternalPortSsl; }
    public void setExternalPortSsl(String v) { mExternalPortSsl = v != null ? v : ""; }
}
