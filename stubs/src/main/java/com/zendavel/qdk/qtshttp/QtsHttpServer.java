// Stand-in for the maker's QDK HTTP library (com.zendavel.qdk): login entry to one NAS and its services.
package com.zendavel.qdk.qtshttp;

import android.content.Context;

import com.zendavel.qdk.qtshttp.exception.QtsHttpAuthorizationFailedException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpNotAuthorizedException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpStationNotEnabledException;
import com.zendavel.qdk.qtshttp.system.QtsHttpSystem;
import com.zendavel.qdk.qtshttp.system.QtsHttpSystemApiVersion;

/**
 * One NAS: logs in to its system service with the server info's credentials and hands out the
 * logged-in system. Subclasses add their own stations.
 */
public class QtsHttpServer {
    protected QtsHttpServerInfo mServerInfo;
    protected int mSystemPortNum = 8080;
    protected int mSystemSSLPortNum = 443;
    protected String mAgentName = "QTS_HTTP";
    protected int mTimeOutMilliseconds = 30000;
    protected QtsHttpSystemApiVersion mSystemVersion = QtsHttpSystemApiVersion.QTS_HTTP_SYSTEM_API_V1;
    protected Context mContext;
    protected QtsHttpSystem mSystem;
    protected String mXForwardIp = "";
    protected QtsHttpVerifyType m2stepVerifyType = QtsHttpVerifyType.QTS_HTTP_VERIFY_TYPE_CODE;
    protected String m2stepVerifyString = "";

    public QtsHttpServer(QtsHttpServerInfo serverInfo, Context context) {
        mServerInfo = serverInfo;
        mContext = context;
    }

    /**
     * Logs in to the system service (QTS or QNE); other stations are not known here. A refused
     * password leaves the system un-logged (the station login then refuses it); a refused
     * remember-me token throws QtsHttpNotAuthorizedException.
     */
    public void login(QtsHttpStationType stationType, QtsHttpCancelController cancelController) throws Exception {
        try {
            newSystem(stationType).login(cancelController);
        } catch (QtsHttpAuthorizationFailedException e) {
            if (!mServerInfo.getQtoken().isEmpty()) {
                throw new QtsHttpNotAuthorizedException();
            }
        }
    }

    /** Logs in to the system service with a cloud account token. */
    public void loginWithQnapId(QtsHttpStationType stationType, String qnapID, String password, QtsHttpCancelController cancelController) throws Exception {
        newSystem(stationType).loginWithQnapId(qnapID, password, cancelController);
    }

    /** Logs in to the system service with the second factor set by set2StepVerifyString. */
    public void loginBy2Step(QtsHttpStationType stationType, QtsHttpCancelController cancelController) throws Exception {
        newSystem(stationType).loginBy2Step(m2stepVerifyType, m2stepVerifyString, cancelController);
    }

    private QtsHttpSystem newSystem(QtsHttpStationType stationType) throws Exception {
        if (stationType != QtsHttpStationType.QTS_HTTP_STATION_TYPE_SYSTEM && stationType != QtsHttpStationType.QTS_HTTP_STATION_TYPE_QNE) {
            throw new QtsHttpStationNotEnabledException();
        }
        mSystem = new QtsHttpSystem(mServerInfo, mSystemPortNum, mSystemSSLPortNum, mAgentName, mTimeOutMilliseconds, mContext);
        mSystem.setXForwardIp(mXForwardIp);
        return mSystem;
    }

    /** The system service of the last login (isLogin() tells whether it passed); throws QtsHttpNotAuthorizedException when there is none. */
    public QtsHttpSystem openSystem() throws Exception {
        if (mSystem == null) {
            throw new QtsHttpNotAuthorizedException();
        }
        return mSystem;
    }

    /** Second factor used by loginBy2Step. */
    public void set2StepVerifyString(QtsHttpVerifyType verifyType, String verifyString) {
        m2stepVerifyType = verifyType;
        m2stepVerifyString = verifyString != null ? verifyString : "";
    }

    public void setSystemPortNum(int portNum) throws Exception { mSystemPortNum = portNum; }
    public int getSystemPortNum() throws Exception { return mSystemPortNum; }
    public void setSystemSSLPortNum(int sslPortNum) throws Exception { mSystemSSLPortNum = sslPortNum; }
    public int getSystemSSLPortNum() throws Exception { return mSystemSSLPortNum; }
    /** Connect and read timeout of the requests, in milliseconds. */
    public void setTimeout(int timeOutMilliseconds) { mTimeOutMilliseconds = timeOutMilliseconds; }
    public void setAgentName(String agentName) { mAgentName = agentName; }
    /** Client address the NAS sees when the connection goes through a relay. */
    public void setXForwardIp(String ip) { mXForwardIp = ip != null ? ip : ""; }
}
