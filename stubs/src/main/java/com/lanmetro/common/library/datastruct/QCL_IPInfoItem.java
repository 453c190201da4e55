// Stand-in for the maker's common library (com.lanmetro.common.library): one address a login tries.
package com.lanmetro.common.library.datastruct;

/**
 * One address (with port) a login tries, what kind of address it is and how to treat it.
 * Connect types: 0 host, 1 LAN IP, 2 external IP, 3 cloud name, 4/5 relay, 7 DDNS, 8 redirect.
 */
public class QCL_IPInfoItem {
    private String mAddress = "";
    private String mPort = "";
    private int mCheckCuidStatus = -1;
    private int mConnectIPType = 0;
    private int mPorttype = 0;
    private boolean mOneTry = false;
    private boolean mUseUserInputPort = false;
    private String mCuid = "";
    private int mMyQNAPcloudLinkVersion = 0;
    private int mMyQNAPcloudLinkConnectType = 0;
    private boolean mLoginDirect = false;

    /** No address: the login picks the addresses itself. */
    public QCL_IPInfoItem() {
    }

    /**
     * @param checkCuidStatus 0: check the NAS id before login, 1: already confirmed, -1: unknown
     * @param oneTry try this address even when it was already tried
     * @param useUserInputPort the port is one the user typed
     */
    public QCL_IPInfoItem(String address, String port, int checkCuidStatus, int connectIPType, int portType,
                          boolean oneTry, boolean useUserInputPort) {
        mAddress = address != null ? address : "";
        mPort = port != null ? port : "";
        mCheckCuidStatus = checkCuidStatus;
        mConnectIPType = connectIPType;
        mPorttype = portType;
        mOneTry = oneTry;
        mUseUserInputPort = useUserInputPort;
    }

    public String getAddress() { return mAddress; }
    /** The port to use; "0" when none was given, so that the server's port is used. */
    public String getPort() { return mPort.isEmpty() ? "0" : mPort; }
    public int getCheckCuidStatus() { return mCheckCuidStatus; }
    public void setCheckCuidStatus(int v) { mCheckCuidStatus = v; }
    public int getConnectIPType() { return mConnectIPType; }
    /** 0 internal (LAN) port, 1 external port. */
    public int getPorttype() { return mPorttype; }
    public boolean getOneTry() { return mOneTry; }
    public boolean isUseUserInputPort() { return mUseUserInputPort; }
    public String getCuid() { return mCuid; }
    public void setCuid(String v) { mCuid = v != null ? v : ""; }
    public int getMyQNAPcloudLinkVersion() { return mMyQNAPcloudLinkVersion; }
    public void setMyQNAPcloudLinkVersion(int v) { mMyQNAPcloudLinkVersion = v; }
    public int getMyQNAPcloudLinkConnectType() { return mMyQNAPcloudLinkConnectType; }
    public void setMyQNAPcloudLinkConnectType(int v) { mMyQNAPcloudLinkConnectType = v; }
    /** True when the login continues directly with this address, skipping the others. */
    public boolean isLoginDirect() { return mLoginDirect; }
    public void setLoginDirect(boolean v) { mLoginDirect = v; }
}
