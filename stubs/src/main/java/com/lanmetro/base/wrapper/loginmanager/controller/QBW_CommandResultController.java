// Stand-in for the maker's login library (com.lanmetro.base.wrapper): result and control state of one login or command.
package com.lanmetro.base.wrapper.loginmanager.controller;

import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_ProbeUserInfo;
import com.lanmetro.base.wrapper.securitylogin.datastruct.QBW_SecurityLoginPrepare;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.zendavel.qdk.qtshttp.system.QtsHttpSystem;

import java.net.HttpURLConnection;

/**
 * Shared between a login (or command) running on a worker thread and its caller: the error code
 * and details it ends with, where it last connected, the second factor to send, and a cancel flag
 * that also drops the connection in flight.
 */
public class QBW_CommandResultController {
    private volatile boolean mCancelled = false;
    private volatile int mErrorCode = 0;
    private boolean mBreakFlag = false;
    private boolean mContinueLogin = false;
    private boolean mReturnNow = false;
    private boolean mCallByUi = false;
    private String mLastConnectionIP = "";
    private String mLastConnectionPort = "";
    private int mLastConnectIPType = -1;
    private QCL_IPInfoItem mLastConnectItem = null;
    private int mLastMyQNAPcloudLinkVersion = 0;
    private int mLastMyQNAPcloudLinkConnectType = 0;
    private long mLoginProcessTime = 0;
    private int mLostPhone = 0;
    private String mEmergencyTryCount = "";
    private String mEmergencyTryLimit = "";
    private String mSecurityCode = "";
    private String mSecurityAnswer = "";
    private String mRedirectIpAddress = "";
    private String mRedirectPort = "";
    private String mNewIP = "";
    private boolean mQNE = false;
    private boolean mAdminUser = false;
    private int mVlinkErrorCode = 0;
    private int mCloudWithVlinkStatus = -1;
    private Thread mAfterVlinkStatusInitedThread = null;
    private QBW_ProbeUserInfo mProbeUserInfo = null;
    private QBW_SecurityLoginPrepare mSecurityLoginPrepare = null;
    private QtsHttpSystem mQdkSystem = null;
    private volatile HttpURLConnection mHttpUrlConnection = null;

    public QBW_CommandResultController() {
    }

    /** A controller of a login the user started from the UI. */
    public QBW_CommandResultController(boolean callByUi) {
        mCallByUi = callByUi;
    }

    /** Cancels: the running login stops at its next check and the open connection is dropped. */
    public void cancel() {
        mCancelled = true;
        HttpURLConnection conn = mHttpUrlConnection;
        if (conn != null) {
            try {
                conn.disconnect();
            } catch (Exception ignored) {
            }
        }
    }

    public boolean isCancelled() { return mCancelled; }
    public void resetCancel() { mCancelled = false; }

    /** Clears the cancel flag and the flags that end a login early. */
    public void resetCancelRelatedFlag() {
        mCancelled = false;
        mBreakFlag = false;
        mReturnNow = false;
    }

    /** Back to the state of a new controller (the cancel flag included). */
    public void reset() {
        mCancelled = false;
        mErrorCode = 0;
        mBreakFlag = false;
        mContinueLogin = false;
        mReturnNow = false;
        mLostPhone = 0;
        mEmergencyTryCount = "";
        mEmergencyTryLimit = "";
        mVlinkErrorCode = 0;
        mHttpUrlConnection = null;
    }

    public int getErrorCode() { return mErrorCode; }
    public void setErrorCode(int v) { mErrorCode = v; }
    /** When set, a failed address ends the login instead of trying the next one. */
    public boolean getBreakFlag() { return mBreakFlag; }
    public void setBreakFlag(boolean v) { mBreakFlag = v; }
    /** Set by the login when the next address may still be tried. */
    public boolean isContinueLogin() { return mContinueLogin; }
    public void setContinueLogin(boolean v) { mContinueLogin = v; }
    public boolean isReturnNow() { return mReturnNow; }
    public void setReturnNow(boolean v) { mReturnNow = v; }
    public boolean isCallByUi() { return mCallByUi; }
    public void setCallByUi(boolean v) { mCallByUi = v; }
    public String getLastConnectionIP() { return mLastConnectionIP; }
    public void setLastConnectionIP(String v) { mLastConnectionIP = v != null ? v : ""; }
    public String getLastConnectionPort() { return mLastConnectionPort; }
    public void setLastConnectionPort(String v) { mLastConnectionPort = v != null ? v : ""; }
    public int getLastConnectIPType() { return mLastConnectIPType; }
    public void setLastConnectIPType(int v) { mLastConnectIPType = v; }
    /** The address item the login tried last. */
    public QCL_IPInfoItem getLastConnectItem() { return mLastConnectItem; }
    public void setLastConnectItem(QCL_IPInfoItem v) { mLastConnectItem = v; }
    public int getLastMyQNAPcloudLinkVersion() { return mLastMyQNAPcloudLinkVersion; }
    public void setLastMyQNAPcloudLinkVersion(int v) { mLastMyQNAPcloudLinkVersion = v; }
    public int getLastMyQNAPcloudLinkConnectType() { return mLastMyQNAPcloudLinkConnectType; }
    public void setLastMyQNAPcloudLinkConnectType(int v) { mLastMyQNAPcloudLinkConnectType = v; }
    public long getLoginProcessTime() { return mLoginProcessTime; }
    public void setLoginProcessTime(long v) { mLoginProcessTime = v; }
    /** How the second factor is asked for: 0 code, 1 code by mail (phone lost), 2 security question. */
    public int getLostPhone() { return mLostPhone; }
    public void setLostPhone(int v) { mLostPhone = v; }
    public String getEmergencyTryCount() { return mEmergencyTryCount; }
    public void setEmergencyTryCount(String v) { mEmergencyTryCount = v != null ? v : ""; }
    public String getEmergencyTryLimit() { return mEmergencyTryLimit; }
    public void setEmergencyTryLimit(String v) { mEmergencyTryLimit = v != null ? v : ""; }
    public String getSecurityCode() { return mSecurityCode; }
    public void setSecurityCode(String v) { mSecurityCode = v != null ? v : ""; }
    public String getSecurityAnswer() { return mSecurityAnswer; }
    public void setSecurityAnswer(String v) { mSecurityAnswer = v != null ? v : ""; }
    public String getRedirectIpAddress() { return mRedirectIpAddress; }
    public void setRedirectIpAddress(String v) { mRedirectIpAddress = v; }
    public String getRedirectPort() { return mRedirectPort; }
    public void setRedirectPort(String v) { mRedirectPort = v; }
    /** A new LAN address of the NAS found by the LAN search during the login. */
    public String getNewIP() { return mNewIP; }
    public void setNewIP(String v) { mNewIP = v != null ? v : ""; }
    public boolean isQNE() { return mQNE; }
    public void setQNE(boolean v) { mQNE = v; }
    public boolean isAdminUser() { return mAdminUser; }
    public void setAdminUser(boolean v) { mAdminUser = v; }
    public int getVlinkErrorCode() { return mVlinkErrorCode; }
    public void setVlinkErrorCode(int v) { mVlinkErrorCode = v; }
    public void resetVlinkErrorCode() { mVlinkErrorCode = 0; }
    /** State of the cloud-link lookup: -1 not started, 0 running, 1 done. */
    public int getCloudWithVlinkStatus() { return mCloudWithVlinkStatus; }
    public void setCloudWithVlinkStatus(int v) { mCloudWithVlinkStatus = v; }

    /** A thread to run once the cloud-link lookup is done; runs at once when it is not running. */
    public void setAfterVlinkStatusInitedThread(Thread thread) {
        mAfterVlinkStatusInitedThread = thread;
        if (thread != null && mCloudWithVlinkStatus != 0) {
            mAfterVlinkStatusInitedThread = null;
            thread.start();
        }
    }

    public QBW_ProbeUserInfo getProbeUserInfo() { return mProbeUserInfo; }
    public void setProbeUserInfo(QBW_ProbeUserInfo v) { mProbeUserInfo = v; }
    public QBW_SecurityLoginPrepare getSecurityLoginPrepare() { return mSecurityLoginPrepare; }
    public void setSecurityLoginPrepare(QBW_SecurityLoginPrepare v) { mSecurityLoginPrepare = v; }
    /** The NAS system service of the last login, null when it failed. */
    public QtsHttpSystem getQdkSystem() { return mQdkSystem; }
    public void setQdkSystem(QtsHttpSystem v) { mQdkSystem = v; }

    /** The connection in flight, so that cancel can drop it (null when none). */
    public void setHttpUrlConnection(HttpURLConnection connection) {
        mHttpUrlConnection = connection;
        if (connection != null && mCancelled) {
            connection.disconnect();
        }
    }
}
