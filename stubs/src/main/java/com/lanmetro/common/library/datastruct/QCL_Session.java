// Stand-in for the maker's common library (com.lanmetro.common.library): one logged-in session with a server.
package com.lanmetro.common.library.datastruct;

import android.os.Parcel;

import java.util.HashMap;
import java.util.UUID;

/**
 * The result of a login: where it connected, as whom, the session id and extra objects the
 * station API keeps with it. Parcelable; the extra objects stay in this process and are found
 * again by the unparcelled copy.
 */
public class QCL_Session extends QCL_LoginInfo {
    /** Extra objects of every session, by session key, so that a parcelled copy shares them. */
    private static final HashMap<String, HashMap<String, Object>> sExtraInfos = new HashMap<>();

    private String mKey = UUID.randomUUID().toString();
    private String mServerName = "";
    private String mServerHost = "";
    private String mUsername = "";
    private String mPassword = "";
    private boolean mAdmin = false;
    private String mSid = "";
    private String mPort = "";
    private String mSSL = "0";
    private String mFirmwareVersion = "";
    private String mNASAppVersion = "";
    private String mClientLocalIp = "";
    private long mVerifiedPeriod = 0;
    private boolean mIsToGoBox = false;
    private String mXForwardIp = "";
    private int mMyQNAPcloudLinkVersion = 0;
    private int mMyQNAPcloudLinkConnectType = 0;
    private int mConnectiveType = 0;
    private QCL_Server mServer = null;

    public QCL_Session() {
    }

    /** A session of a login that passed. ssl is "1" for HTTPS. */
    public QCL_Session(String serverName, String serverHost, String username, String password, boolean isAdmin,
                       String sid, String port, String ssl, String firmwareVersion, String clientLocalIp) {
        mServerName = nz(serverName);
        mServerHost = nz(serverHost);
        mUsername = nz(username);
        mPassword = nz(password);
        mAdmin = isAdmin;
        mSid = nz(sid);
        mPort = nz(port);
        mSSL = "1".equals(ssl) ? "1" : "0";
        mFirmwareVersion = nz(firmwareVersion);
        mClientLocalIp = nz(clientLocalIp);
    }

    /** A copy of other that shares its extra objects. */
    public QCL_Session(QCL_Session other) {
        copyFrom(other);
        mServer = other.mServer != null ? new QCL_Server(other.mServer) : null;
    }

    /** True when the login gave a session id. */
    public boolean isValid() { return !mSid.isEmpty(); }
    public String getSid() { return mSid; }
    public void setSid(String v) { mSid = nz(v); }
    public String getServerName() { return mServerName; }
    public String getServerHost() { return mServerHost; }
    public String getUsername() { return mUsername; }
    public String getPassword() { return mPassword; }
    public boolean isAdmin() { return mAdmin; }
    public void setAdmin(boolean v) { mAdmin = v; }
    /** Port as ":port", to append to a host. */
    public String getPort() { return mPort.isEmpty() ? "" : ":" + mPort; }
    public int getPortInt() {
        try {
            return Integer.parseInt(mPort.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
    /** Scheme prefix: "https://" or "http://". */
    public String getSSL() { return "1".equals(mSSL) ? "https://" : "http://"; }
    public String getFirmwareVersion() { return mFirmwareVersion; }
    /** Version of the station app on the NAS, empty when unknown. */
    public String getNASAppVersion() { return mNASAppVersion; }
    public void setNASAppVersion(String v) { mNASAppVersion = nz(v); }
    public String getClientLocalIp() { return mClientLocalIp; }
    /** Uptime (ms) when the session was last verified. */
    public long getVerifiedPeriod() { return mVerifiedPeriod; }
    public void setVerifiedPeriod(long v) { mVerifiedPeriod = v; }
    public boolean isToGoBox() { return mIsToGoBox; }
    public void setIsToGoBox(boolean v) { mIsToGoBox = v; }
    public String getXForwardIp() { return mXForwardIp; }
    public void setXForwardIp(String v) { mXForwardIp = nz(v); }
    public int getMyQNAPcloudLinkVersion() { return mMyQNAPcloudLinkVersion; }
    public void setMyQNAPcloudLinkVersion(int v) { mMyQNAPcloudLinkVersion = v; }
    public int getMyQNAPcloudLinkConnectType() { return mMyQNAPcloudLinkConnectType; }
    public void setMyQNAPcloudLinkConnectType(int v) { mMyQNAPcloudLinkConnectType = v; }
    public int getConnectiveType() { return mConnectiveType; }
    public void setConnectiveType(int v) { mConnectiveType = v; }
    public QCL_Server getServer() { return mServer; }
    public void setServer(QCL_Server v) { mServer = v; }

    /** The extra object stored under key, null when none. */
    public Object getExtraInfo(String key) {
        synchronized (sExtraInfos) {
            HashMap<String, Object> map = sExtraInfos.get(mKey);
            return map != null ? map.get(key) : null;
        }
    }

    /** Keeps an object with this session (and its copies). */
    public void setExtraInfo(String key, Object value) {
        synchronized (sExtraInfos) {
            HashMap<String, Object> map = sExtraInfos.get(mKey);
            if (map == null) {
                map = new HashMap<>();
                sExtraInfos.put(mKey, map);
            }
            map.put(key, value);
        }
    }

    /** Drops the extra objects of this session and its copies. */
    public void clearExtraInfo() {
        synchronized (sExtraInfos) {
            sExtraInfos.remove(mKey);
        }
    }

    public static final Creator<QCL_Session> CREATOR = new Creator<QCL_Session>() {
        @Override
        public QCL_Session createFromParcel(Parcel in) {
            return GSON.fromJson(in.readString(), QCL_Session.class);
        }

        @Override
        public QCL_Session[] newArray(int size) {
            return new QCL_Session[size];
        }
    };
}
