// Stand-in for the maker's common library (com.lanmetro.common.library): one server profile of the server list.
package com.lanmetro.common.library.datastruct;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A server the user added: address, ports, credentials, connection choices, what the last login
 * learned about it and free per-server metadata. Parcelable; stored by QBW_ServerController.
 */
public class QCL_Server extends QCL_LoginInfo {
    private String mUniqueID = "";
    private String mName = "";
    private String mHost = "";
    private String mPort = "8080";
    private String mSSL = "0";
    private String mUsername = "";
    private String mPassword = "";
    private String mDoRememberPassword = "0";
    private String mQid = "";
    private String mQidLoginUserId = "";
    private int mLoginCapability = 0;
    private HashMap<String, Object> mMetaData = new HashMap<>();
    private String mLastConnectAddr = "";
    private String mLastConnectPort = "";
    private int mLastConnectType = -1;
    private HashMap<String, String> mLocalIP = new HashMap<>();
    private ArrayList<String> mDdnsList = new ArrayList<>();
    private String mExternalIP = "";
    private String mMycloudnas = "";
    private String mDeviceName = "";
    private int mInternalHttpPort = 0;
    private int mInternalHttpsPort = 0;
    private int mExternalHttpPort = 0;
    private int mExternalHttpsPort = 0;
    private String mSystemPort = "";
    private String mSystemSSLPort = "";
    private String mUserInputInternalPort = "";
    private String mUserInputExternalPort = "";
    private int mConnectMode = 0;
    private boolean mUseAutoPort = true;
    private int mHostUseInputPortMode = 0;
    private int mCloudDeviceBelongType = -1;
    private String mModelName = "";
    private String mDisplayModelName = "";
    private String mInternalModelName = "";
    private String mFWversion = "";
    private String mMAC0 = "";
    private String mDeviceId = "";
    private String mCuid = "";
    private String mQtoken = "";
    private long mHostType = 0;
    private int mPairStatus = 0;
    private int mUnpairStatus = 0;
    private String mPairID = "";
    private boolean mNeedToUpdatePairAtNextLogin = false;
    private boolean mIsDemoSite = false;
    private boolean mIsConfigured = true;
    private boolean mIsQGenie = false;
    private boolean mIsNewServer = false;
    private int mLoginFirstPriority = -1;
    private String mLoginFirstPriorityAddress = "";
    private boolean mRememberLoginFirstPriority = false;
    private boolean mSslCertificatePass = false;
    private boolean mHasSSLLoginPass = false;
    private boolean mSameNasConfirmSuccess = false;
    private boolean mUnknownDomainIP = false;
    private int mMappedLocalPort = 0;
    private long mModifiedTime = 0;
    /** True while a password screen for this profile is shown; not stored. */
    private transient boolean mPWUIShown = false;
    /** Address:port pairs tried by the running login; not stored. */
    private transient HashMap<String, String> mAlreadyTry = new HashMap<>();
    /** Addresses a login connected through; not stored. */
    private transient ArrayList<String> mConnectList = new ArrayList<>();

    public QCL_Server() {
    }

    /** A copy of other. */
    public QCL_Server(QCL_Server other) {
        QCL_Server copy = fromJson(other.toJson());
        copyFrom(copy);
        mAlreadyTry = new HashMap<>(other.alreadyTry());
        mConnectList = new ArrayList<>(other.getConnectList());
    }

    /** A profile read from toJson's text. */
    public static QCL_Server fromJson(String json) {
        QCL_Server server = GSON.fromJson(json, QCL_Server.class);
        server.mAlreadyTry = new HashMap<>();
        server.mConnectList = new ArrayList<>();
        if (server.mMetaData == null) server.mMetaData = new HashMap<>();
        if (server.mLocalIP == null) server.mLocalIP = new HashMap<>();
        if (server.mDdnsList == null) server.mDdnsList = new ArrayList<>();
        return server;
    }

    private HashMap<String, String> alreadyTry() {
        if (mAlreadyTry == null) mAlreadyTry = new HashMap<>();
        return mAlreadyTry;
    }

    public String getUniqueID() { return mUniqueID; }
    public void setUniqueID(String v) { mUniqueID = nz(v); }
    /** Same as the unique ID. */
    public String getID() { return mUniqueID; }
    public String getName() { return mName; }
    public void setName(String v) { mName = nz(v); }
    public String getHost() { return mHost; }
    public void setHost(String v) { mHost = nz(v).trim(); }
    public String getPort() { return mPort; }
    public void setPort(String v) { mPort = nz(v); }
    /** "1" for HTTPS, "0" for HTTP. */
    public String getSSL() { return mSSL; }
    public void setSSL(String v) { mSSL = "1".equals(v) ? "1" : "0"; }
    public boolean isSSL() { return "1".equals(mSSL); }
    public String getUsername() { return mUsername; }
    public void setUsername(String v) { mUsername = nz(v); }
    public String getPassword() { return mPassword; }
    public void setPassword(String v) { mPassword = nz(v); }
    /** "1" when the password is kept, "0" when not. */
    public String getDoRememberPassword() { return mDoRememberPassword; }
    public void setRememberPassword(String v) { mDoRememberPassword = "1".equals(v) ? "1" : "0"; }
    public String getQid() { return mQid; }
    public void setQid(String v) { mQid = nz(v); }
    public String getQidLoginUserId() { return mQidLoginUserId; }
    public void setQidLoginUserId(String v) { mQidLoginUserId = nz(v); }
    /** True when the server offers the login capability (bit mask value). */
    public boolean hasLoginCapability(int capability) { return (mLoginCapability & capability) != 0; }
    public void setLoginCapability(int v) { mLoginCapability = v; }
    public HashMap<String, Object> getMetaData() { return mMetaData; }
    public void setMetaData(HashMap<String, Object> v) { mMetaData = v != null ? v : new HashMap<>(); }
    /** The metadata value under key, null when absent. */
    public Object getMetaData(String key) { return mMetaData.get(key); }
    public void setMetaData(String key, Object value) { mMetaData.put(key, value); }
    public String getLastConnectAddr() { return mLastConnectAddr; }
    public void setLastConnectAddr(String v) { mLastConnectAddr = nz(v); }
    public String getLastConnectPort() { return mLastConnectPort; }
    public void setLastConnectPort(String v) { mLastConnectPort = nz(v); }
    public int getLastConnectType() { return mLastConnectType; }
    public void setLastConnectType(int v) { mLastConnectType = v; }
    /** LAN addresses of the NAS by interface name. */
    public HashMap<String, String> getLocalIP() { return mLocalIP; }
    public void setLocalIP(HashMap<String, String> v) { mLocalIP = v != null ? v : new HashMap<>(); }
    public ArrayList<String> getDdnsList() { return mDdnsList; }
    public void setAllDdnsToList(ArrayList<String> v) { mDdnsList = v != null ? new ArrayList<>(v) : new ArrayList<>(); }
    public boolean containsDDNS(String ddns) { return ddns != null && mDdnsList.contains(ddns); }
    public String getExternalIP() { return mExternalIP; }
    public void setExternalIP(String v) { mExternalIP = nz(v); }
    /** Cloud name of the NAS ("name.myqnapcloud..."), empty when none. */
    public String getMycloudnas() { return mMycloudnas; }
    public void setMycloudnas(String v) { mMycloudnas = nz(v); }
    public String getDeviceName() { return mDeviceName; }
    public void setDeviceName(String v) { mDeviceName = nz(v); }
    public int getInternalHttpPort() { return mInternalHttpPort; }
    public void setInternalHttpPort(int v) { mInternalHttpPort = v; }
    public int getInternalHttpsPort() { return mInternalHttpsPort; }
    public void setInternalHttpsPort(int v) { mInternalHttpsPort = v; }
    public int getExternalHttpPort() { return mExternalHttpPort; }
    public void setExternalHttpPort(int v) { mExternalHttpPort = v; }
    public int getExternalHttpsPort() { return mExternalHttpsPort; }
    public void setExternalHttpsPort(int v) { mExternalHttpsPort = v; }
    public String getSystemPort() { return mSystemPort; }
    public void setSystemPort(String v) { mSystemPort = nz(v); }
    public String getSystemSSLPort() { return mSystemSSLPort; }
    public void setSystemSSLPort(String v) { mSystemSSLPort = nz(v); }
    public String getUserInputInternalPort() { return mUserInputInternalPort; }
    public void setUserInputInternalPort(String v) { mUserInputInternalPort = nz(v); }
    public String getUserInputExternalPort() { return mUserInputExternalPort; }
    public void setUserInputExternalPort(String v) { mUserInputExternalPort = nz(v); }
    public int getConnectMode() { return mConnectMode; }
    public void setConnectMode(int v) { mConnectMode = v; }
    public boolean isUseAutoPort() { return mUseAutoPort; }
    public void setUseAutoPort(boolean v) { mUseAutoPort = v; }
    public int getHostUseInputPortMode() { return mHostUseInputPortMode; }
    public void setHostUseInputPortMode(int v) { mHostUseInputPortMode = v; }
    /** -1 not from a cloud account, 0 own device, 1 shared device. */
    public int getCloudDeviceBelongType() { return mCloudDeviceBelongType; }
    public void setCloudDeviceBelongType(int v) { mCloudDeviceBelongType = v; }
    public String getModelName() { return mModelName; }
    public void setModelName(String v) { mModelName = nz(v); }
    public String getDisplayModelName() { return mDisplayModelName; }
    public void setDisplayModelName(String v) { mDisplayModelName = nz(v); }
    public String getInternalModelName() { return mInternalModelName; }
    public void setInternalModelName(String v) { mInternalModelName = nz(v); }
    public String getFWversion() { return mFWversion; }
    public void setFWversoin(String v) { mFWversion = nz(v); }
    public String getMAC0() { return mMAC0; }
    public void setMAC0(String v) { mMAC0 = nz(v); }
    public String getDeviceId() { return mDeviceId; }
    public void setDeviceId(String v) { mDeviceId = nz(v); }
    public String getCuid() { return mCuid; }
    public void setCuid(String v) { mCuid = nz(v); }
    /** Remember-me token of the last login, empty when none. */
    public String getQtoken() { return mQtoken; }
    public void setQtoken(String v) { mQtoken = nz(v); }
    /** 32 for a QNE host, 0 otherwise. */
    public long getHostType() { return mHostType; }
    public void setHostType(long v) { mHostType = v; }
    public int getPairStatus() { return mPairStatus; }
    public void setPairStatus(int v) { mPairStatus = v; }
    public int getUnpairStatus() { return mUnpairStatus; }
    public void setUnpairStatus(int v) { mUnpairStatus = v; }
    public String getPairID() { return mPairID; }
    public void setPairID(String v) { mPairID = nz(v); }
    public boolean isNeedToUpdatePairAtNextLogin() { return mNeedToUpdatePairAtNextLogin; }
    public void setNeedToUpdatePairAtNextLogin(boolean v) { mNeedToUpdatePairAtNextLogin = v; }
    public boolean getIsDemoSite() { return mIsDemoSite; }
    public void setIsDemoSite(boolean v) { mIsDemoSite = v; }
    public boolean getIsConfigured() { return mIsConfigured; }
    public void setIsConfigured(boolean v) { mIsConfigured = v; }
    public boolean getIsQGenie() { return mIsQGenie; }
    public boolean isQGenie() { return mIsQGenie; }
    public void setIsQGenie(boolean v) { mIsQGenie = v; }
    public boolean getIsNewServer() { return mIsNewServer; }
    public void setIsNewServer(boolean v) { mIsNewServer = v; }
    public int getLoginFirstPriority() { return mLoginFirstPriority; }
    public void setLoginFirstPriority(int v) { mLoginFirstPriority = v; }
    public String getLoginFirstPriorityAddress() { return mLoginFirstPriorityAddress; }
    public void setLoginFirstPriorityAddress(String v) { mLoginFirstPriorityAddress = nz(v); }
    public boolean isRememberLoginFirstPriority() { return mRememberLoginFirstPriority; }
    public void setRememberLoginFirstPriority(boolean v) { mRememberLoginFirstPriority = v; }
    /** Forgets the OAuth tokens. */
    public void resetOauthInfo() { setOauth_accessToken(""); setOauth_refreshToken(""); setOauth_tokenType(""); }
    /** True when the user accepted this server's certificate. */
    public boolean isSslCertificatePass() { return mSslCertificatePass; }
    public void setSslCertificatePass(boolean v) { mSslCertificatePass = v; }
    public boolean hasSSLLoginPass() { return mHasSSLLoginPass; }
    public void setHasSSLLoginPass(boolean v) { mHasSSLLoginPass = v; }
    public boolean isSameNasConfirmSuccess() { return mSameNasConfirmSuccess; }
    public void setSameNasConfirmSuccess(boolean v) { mSameNasConfirmSuccess = v; }
    public boolean isUnknownDomainIP() { return mUnknownDomainIP; }
    public void setUnknownDomainIP(boolean v) { mUnknownDomainIP = v; }
    public int getMappedLocalPort() { return mMappedLocalPort; }
    public void setMappedLocalPort(int v) { mMappedLocalPort = v; }
    public long getModifiedTime() { return mModifiedTime; }
    public boolean isPWUIShown() { return mPWUIShown; }
    public void setPWUIShown(boolean v) { mPWUIShown = v; }
    /** Stamps the profile with the current time. */
    public void updateModifiedTime() { mModifiedTime = System.currentTimeMillis(); }
    /** Clears the cloud-account data of the profile. */
    public void resetQIDInfo() { mQid = ""; mQidLoginUserId = ""; mCloudDeviceBelongType = -1; mDeviceId = ""; }
    /** A box of the TV remote type (never, in this app). */
    public boolean isTVRemoteServer() { return false; }
    public boolean isTVRemoteByAuto() { return false; }

    /** True when the host is also listed as a LAN address, DDNS name or external IP. */
    public boolean hasDuplicateHostInfo() {
        if (mHost.isEmpty()) return false;
        return mLocalIP.containsValue(mHost) || mDdnsList.contains(mHost) || mHost.equals(mExternalIP);
    }

    /** Records that address:port was tried by the running login. */
    public void addAlreadyTryAddress(String address, String port) {
        alreadyTry().put(key(address, port), port);
        getConnectList().add(address);
    }

    /** True when address:port was already tried by the running login. */
    public boolean isAlreadyTry(String address, String port) {
        return alreadyTry().containsKey(key(address, port));
    }

    public ArrayList<String> getConnectList() {
        if (mConnectList == null) mConnectList = new ArrayList<>();
        return mConnectList;
    }

    public void cleanAlreadyConnectList() { alreadyTry().clear(); }
    public void cleanConnectList() { getConnectList().clear(); }
    /** Forgets everything the last login attempt recorded. */
    public void cleanLoginRelatedList() { cleanAlreadyConnectList(); cleanConnectList(); }

    private static String key(String address, String port) {
        return (address != null ? address.toLowerCase() : "") + ":" + port;
    }

    public static final Creator<QCL_Server> CREATOR = new Creator<QCL_Server>() {
        @Override
        public QCL_Server createFromParcel(Parcel in) {
            return fromJson(in.readString());
        }

        @Override
        public QCL_Server[] newArray(int size) {
            return new QCL_Server[size];
        }
    };
}
