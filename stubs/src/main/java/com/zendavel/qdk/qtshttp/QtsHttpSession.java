// Stand-in for the maker's QDK HTTP library (com.zendavel.qdk): where and as whom requests to one NAS go.
package com.zendavel.qdk.qtshttp;

/**
 * Host, ports, scheme, login id and timeout of the requests made to one server.
 */
public class QtsHttpSession {
    private String mHostName = "";
    private int mPortNum = 8080;
    private int mSSLPortNum = 443;
    private boolean mSecureConnection = false;
    private String mSID = "";
    private String mAgentName = "";
    private int mTimeOutMilliseconds = 30000;
    private String mServerID = "";
    private boolean mKeepCertificate = false;
    private String mAccessToken = "";
    private String mRefreshToken = "";
    private String mTokenType = "";

    public String getHostName() { return mHostName; }
    public void setHostName(String hostName) { mHostName = hostName != null ? hostName : ""; }
    public int getPortNum() { return mPortNum; }
    public void setPortNum(int portNum) { mPortNum = portNum; }
    public int getSSLPortNum() { return mSSLPortNum; }
    public void setSSLPortNum(int sslPortNum) { mSSLPortNum = sslPortNum; }
    public boolean isSecureConnection() { return mSecureConnection; }
    public void setSecureConnection(boolean secure) { mSecureConnection = secure; }
    public String getSID() { return mSID; }
    public void setSID(String sid) { mSID = sid != null ? sid : ""; }
    public String getAgentName() { return mAgentName; }
    public void setAgentName(String agentName) { mAgentName = agentName != null ? agentName : ""; }
    public int getTimeOutMilliseconds() { return mTimeOutMilliseconds; }
    public void setTimeOutMilliseconds(int timeOut) { mTimeOutMilliseconds = timeOut; }
    public String getServerID() { return mServerID; }
    public void setServerID(String serverID) { mServerID = serverID != null ? serverID : ""; }
    public boolean isKeepCertificate() { return mKeepCertificate; }
    public void setIsKeepCertificate(boolean keep) { mKeepCertificate = keep; }
    public String getAccessToken() { return mAccessToken; }
    public void setAccessToken(String token) { mAccessToken = token != null ? token : ""; }
    public String getRefreshToken() { return mRefreshToken; }
    public void setRefreshToken(String token) { mRefreshToken = token != null ? token : ""; }
    public String getTokenType() { return mTokenType; }
    public void setTokenType(String type) { mTokenType = type != null ? type : ""; }

    /** Port of the scheme in use. */
    public int getActivePort() {
        return mSecureConnection ? mSSLPortNum : mPortNum;
    }

    /** "http(s)://host:port" of this session. */
    public String getBaseUrl() {
        String host = mHostName;
        if (host.contains(":") && !host.startsWith("[")) {
            host = "[" + host + "]";
        }
        return (mSecureConnection ? "https://" : "http://") + host + ":" + getActivePort();
    }
}
