// Stand-in for the maker's common library (com.lanmetro.common.library): one logged-in session with a server.
package com.lanmetro.common.library.datastruct;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.UUID;

/**
 * The result of a login: where it connected, as whom, the session id and extra objects the
 * station API keeps with it. Parcelable; the extra objects stay in this process and are found
 * again by the unparcelled copy.
 */
public class QCL_Session implements Parcelable {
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
    private int mLoginMethod = 0;
    private String mVlinkId = "";
    private boolean mIsToGoBox = false;
    private String mXForwardIp = "";
    private int mMyQNAPcloudLinkVersion = 0;
    private int mMyQNAPcloudLinkConnectType = 0;
    private int mConnectiveType = 0;
    private String mOauthAccessToken = "";
    private String mOauthRefreshToken = "";
    private String mOauthTokenType = "";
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
        mKey = other.mKey;
        mServerName = other.mServerName;
        mServerHost = other.mServerHost;
        mUsername = other.mUsername;
        mPassword = other.mPassword;
        mAdmin = other.mAdmin;
        mSid = other.mSid;
        mPort = other.mPort;
        mSSL = other.mSSL;
        mFirmwareVersion = other.mFirmwareVersion;
        mNASAppVersion = other.mNASAppVersion;
        mClientLocalIp = other.mClientLocalIp;
        mVerifiedPeriod = other.mVerifiedPeriod;
        mLoginMethod = other.mLoginMethod;
        mVlinkId = other.mVlinkId;
        mIsToGoBox = other.mIsToGoBox;
        mXForwardIp = other.mXForwardIp;
        mMyQNAPcloudLinkVersion = other.mMyQNAPcloudLinkVersion;
        mMyQNAPcloudLinkConnectType = other.mMyQNAPcloudLinkConnectType;
        mConnectiveType = other.mConnectiveType;
        mOauthAccessToken = other.mOauthAccessToken;
        mOauthRefreshToken = other.mOauthRefreshToken;
        mOauthTokenType = other.mOauthTokenType;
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
    public int getLoginMethod() { return mLoginMethod; }
    public void setLoginMethod(int v) { mLoginMethod = v; }
    public String getVlinkId() { return mVlinkId; }
    public void setVlinkId(String v) { mVlinkId = nz(v); }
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
    public String getOauth_accessToken() { return mOauthAccessToken; }
    public void setOauth_accessToken(String v) { mOauthAccessToken = nz(v); }
    public String getOauth_refreshToken() { return mOauthRefreshToken; }
    public void setOauth_refreshToken(String v) { mOauthRefreshToken = nz(v); }
    public String getOauth_tokenType() { return mOauthTokenType; }
    public void setOauth_tokenType(String v) { mOauthTokenType = nz(v); }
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

    private static String nz(String v) {
        return v != null ? v : "";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mKey);
        dest.writeString(mServerName);
        dest.writeString(mServerHost);
        dest.writeString(mUsername);
        dest.writeString(mPassword);
        dest.writeInt(mAdmin ? 1 : 0);
        dest.writeString(mSid);
        dest.writeString(mPort);
        dest.writeString(mSSL);
        dest.writeString(mFirmwareVersion);
        dest.writeString(mNASAppVersion);
        dest.writeString(mClientLocalIp);
        dest.writeLong(mVerifiedPeriod);
        dest.writeInt(mLoginMethod);
        dest.writeString(mVlinkId);
        dest.writeInt(mIsToGoBox ? 1 : 0);
        dest.writeString(mXForwardIp);
        dest.writeInt(mMyQNAPcloudLinkVersion);
        dest.writeInt(mMyQNAPcloudLinkConnectType);
        dest.writeInt(mConnectiveType);
        dest.writeString(mOauthAccessToken);
        dest.writeString(mOauthRefreshToken);
        dest.writeString(mOauthTokenType);
        dest.writeParcelable(mServer, flags);
    }

    private QCL_Session(Parcel in) {
        mKey = in.readString();
        mServerName = in.readString();
        mServerHost = in.readString();
        mUsername = in.readString();
        mPassword = in.readString();
        mAdmin = in.readInt() == 1;
        mSid = in.readString();
        mPort = in.readString();
        mSSL = in.readString();
        mFirmwareVersion = in.readString();
        mNASAppVersion = in.readString();
        mClientLocalIp = in.readString();
        mVerifiedPeriod = in.readLong();
        mLoginMethod = in.readInt();
        mVlinkId = in.readString();
        mIsToGoBox = in.readInt() == 1;
        mXForwardIp = in.readString();
        mMyQNAPcloudLinkVersion = in.readInt();
        mMyQNAPcloudLinkConnectType = in.readInt();
        mConnectiveType = in.readInt();
        mOauthAccessToken = in.readString();
        mOauthRefreshToken = in.readString();
        mOauthTokenType = in.readString();
        mServer = in.readParcelable(QCL_Server.class.getClassLoader());
    }

    public static final Creator<QCL_Session> CREATOR = new Creator<QCL_Session>() {
        @Override
        public QCL_Session createFromParcel(Parcel in) {
            return new QCL_Session(in);
        }

        @Override
        public QCL_Session[] newArray(int size) {
            return new QCL_Session[size];
        }
    };
}
