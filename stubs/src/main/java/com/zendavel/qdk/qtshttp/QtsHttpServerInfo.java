// Stand-in for the maker's QDK HTTP library (com.zendavel.qdk): address and credentials of one NAS login.
package com.zendavel.qdk.qtshttp;

/**
 * Host name and credentials a QtsHttpServer logs in with.
 */
public class QtsHttpServerInfo {
    private String mHostName;
    private String mUsername;
    private String mPassword;
    private boolean mSSL;
    private String mExtra;
    private String mServerID = "";
    private boolean mSslCertificatePass = false;
    private boolean mRemember = false;
    private String mQtoken = "";

    public QtsHttpServerInfo(String hostName, String username, String password, boolean ssl, String extra) {
        mHostName = hostName != null ? hostName : "";
        mUsername = username != null ? username : "";
        mPassword = password != null ? password : "";
        mSSL = ssl;
        mExtra = extra != null ? extra : "";
    }

    public QtsHttpServerInfo(String hostName, String username, String password, boolean ssl, String extra,
                             String serverID, boolean sslCertificatePass) {
        this(hostName, username, password, ssl, extra);
        mServerID = serverID != null ? serverID : "";
        mSslCertificatePass = sslCertificatePass;
    }

    public String getHostName() { return mHostName; }
    public void setHostName(String hostName) { mHostName = hostName; }
    public String getUsername() { return mUsername; }
    public String getPassword() { return mPassword; }
    public boolean isSSL() { return mSSL; }
    public String getExtra() { return mExtra; }
    public String getServerID() { return mServerID; }
    public boolean isSslCertificatePass() { return mSslCertificatePass; }
    public boolean isRemember() { return mRemember; }
    /** Asks the NAS for a remember-me token (qtoken) at login. */
    public void setRemember(boolean remember) { mRemember = remember; }
    public String getQtoken() { return mQtoken; }
    /** A remember-me token sent instead of a second factor. */
    public void setQtoken(String qtoken) { mQtoken = qtoken != null ? qtoken : ""; }
}
