// Stand-in for the maker's QDK HTTP library (com.zendavel.qdk): the NAS system login (cgi-bin/authLogin.cgi).
package com.zendavel.qdk.qtshttp.system;

import android.content.Context;

import com.lanmetro.common.library.util.QCL_CommonFunctions;
import com.lanmetro.common.library.util.QCL_PasswordEncode;
import com.lanmetro.debugtools.DebugLog;
import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.QtsHttpConnection;
import com.zendavel.qdk.qtshttp.QtsHttpResponse;
import com.zendavel.qdk.qtshttp.QtsHttpServerInfo;
import com.zendavel.qdk.qtshttp.QtsHttpSession;
import com.zendavel.qdk.qtshttp.QtsHttpVerifyType;
import com.zendavel.qdk.qtshttp.exception.QtsHttpAuthorizationFailedException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpNeedTwoStepException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpNotAuthorizedException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpQnapIdAuthorizationException;

import java.net.URLEncoder;
import java.util.HashMap;

/**
 * The NAS system service: logs in with user name and password (and a second factor or a
 * remember-me token) through cgi-bin/authLogin.cgi and keeps the session id, admin flag, model and
 * firmware of the answer. A station class of the app extends it for its own service.
 */
public class QtsHttpSystem {
    protected QtsHttpServerInfo mServerInfo;
    protected QtsHttpSession mSession = new QtsHttpSession();
    protected Context mContext;
    protected String mXForwardIp = "";
    protected boolean mIsLogin = false;
    protected String mSid = "";
    protected String mIsAdmin = "0";
    protected String mQtoken = "";
    protected String mEmergencyTryCount = "0";
    protected String mEmergencyTryLimit = "0";
    protected QtsHttpSystemInfo mSystemInfo = new QtsHttpSystemInfo();

    public QtsHttpSystem(QtsHttpServerInfo serverInfo, int portNum, int sslPortNum, String agentName, int timeOutMilliseconds, Context context) {
        mServerInfo = serverInfo;
        mContext = context;
        mSession.setHostName(serverInfo.getHostName());
        mSession.setPortNum(portNum);
        mSession.setSSLPortNum(sslPortNum);
        mSession.setSecureConnection(serverInfo.isSSL());
        mSession.setAgentName(agentName);
        mSession.setTimeOutMilliseconds(timeOutMilliseconds);
        mSession.setServerID(serverInfo.getServerID());
        mSession.setIsKeepCertificate(serverInfo.isSslCertificatePass());
    }

    /** Logs in with the server info's user name and password (or its remember-me token). */
    public void login(QtsHttpCancelController cancelController) throws Exception {
        authLogin("", cancelController);
    }

    /** Logs in with a second factor after the NAS asked for one. */
    public void loginBy2Step(QtsHttpVerifyType verifyType, String verifyString, QtsHttpCancelController cancelController) throws Exception {
        String value = URLEncoder.encode(verifyString != null ? verifyString : "", "UTF-8");
        String param = verifyType == QtsHttpVerifyType.QTS_HTTP_VERIFY_TYPE_ANSWER ? "&security_answer=" + value : "&security_code=" + value;
        authLogin(param, cancelController);
    }

    /** Cloud-account login is a sign-in service this stand-in does not offer: always refused. */
    public void loginWithQnapId(String qnapIdToken, String qnapIdUser, QtsHttpCancelController cancelController) throws Exception {
        throw new QtsHttpQnapIdAuthorizationException("-1");
    }

    /** Ends the session on the NAS (cgi-bin/authLogout.cgi). */
    public void logout() throws Exception {
        if (!mIsLogin) {
            return;
        }
        mIsLogin = false;
        QtsHttpConnection.setRequest(mSession, "cgi-bin/authLogout.cgi?logout=1&sid=" + mSid, extraHeaders(), new QtsHttpCancelController());
    }

    private void authLogin(String extraParams, QtsHttpCancelController cancelController) throws Exception {
        mIsLogin = false;
        StringBuilder url = new StringBuilder("cgi-bin/authLogin.cgi?user=")
                .append(URLEncoder.encode(mServerInfo.getUsername(), "UTF-8"))
                .append("&pwd=").append(URLEncoder.encode(QCL_PasswordEncode.ezEncode(mServerInfo.getPassword()), "UTF-8"))
                .append("&remme=").append(mServerInfo.isRemember() ? "1" : "0")
                .append("&service=1&serviceKey=1");
        if (!mServerInfo.getQtoken().isEmpty()) {
            url.append("&qtoken=").append(URLEncoder.encode(mServerInfo.getQtoken(), "UTF-8"));
        }
        url.append(extraParams);
        QtsHttpResponse response = QtsHttpConnection.setRequest(mSession, url.toString(), extraHeaders(), cancelController);
        if (response == null) {
            throw new QtsHttpException("login cancelled");
        }
        if (response.getResponseCode() != 200) {
            throw new QtsHttpException("login answered HTTP " + response.getResponseCode());
        }
        parseLoginResult(response.getContent());
    }

    /** Reads an authLogin.cgi answer; throws when the login did not pass. */
    protected void parseLoginResult(String xml) throws Exception {
        QCL_CommonFunctions parser = new QCL_CommonFunctions(xml);
        mEmergencyTryCount = orDefault(parser.getTagValue("emergency_try_count"), "0");
        mEmergencyTryLimit = orDefault(parser.getTagValue("emergency_try_limit"), "0");
        mSystemInfo.setFirmwareVersion(parser.getTagValue("version"));
        mSystemInfo.setFirmwareNumber(parser.getTagValue("number"));
        mSystemInfo.setFirmwareBuild(parser.getTagValue("build"));
        mSystemInfo.setModelName(parser.getTagValue("modelName"));
        mSystemInfo.setDisplayModelName(parser.getTagValue("displayModelName"));
        mSystemInfo.setInternalModelName(parser.getTagValue("internalModelName"));
        mSystemInfo.setHostName(parser.getTagValue("hostname"));
        if (!"1".equals(parser.getTagValue("authPassed"))) {
            if ("1".equals(parser.getTagValue("need_2sv"))) {
                throw new QtsHttpNeedTwoStepException(toInt(parser.getTagValue("lost_phone")), toInt(mEmergencyTryCount), toInt(mEmergencyTryLimit),
                        toInt(parser.getTagValue("last_auth_type")), parser.getTagIntList("auth_type_list"));
            }
            DebugLog.log("QtsHttpSystem login refused, errorValue " + parser.getTagValue("errorValue"));
            throw new QtsHttpAuthorizationFailedException();
        }
        mSid = parser.getTagValue("authSid");
        mIsAdmin = orDefault(parser.getTagValue("isAdmin"), "0");
        String qtoken = parser.getTagValue("qtoken");
        if (!qtoken.isEmpty()) {
            mQtoken = qtoken;
        }
        mSession.setSID(mSid);
        mIsLogin = true;
    }

    /** Headers every request of this system carries. */
    protected HashMap<String, String> extraHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        if (mXForwardIp != null && !mXForwardIp.isEmpty()) {
            headers.put("X-Forwarded-For", mXForwardIp);
        }
        return headers;
    }

    private static String orDefault(String value, String def) {
        return value == null || value.isEmpty() ? def : value;
    }

    private static int toInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** Throws QtsHttpNotAuthorizedException when there is no logged-in session. */
    protected void checkLogin() throws QtsHttpNotAuthorizedException {
        if (!mIsLogin) {
            throw new QtsHttpNotAuthorizedException();
        }
    }

    public boolean isLogin() { return mIsLogin; }
    public QtsHttpSession getSession() { return mSession; }
    public String getSid() { return mSid; }
    /** "1" when the logged-in user is an administrator. */
    public String getIsAdmin() { return mIsAdmin; }
    /** Remember-me token the NAS gave at login, empty when none. */
    public String getQtoken() { return mQtoken; }
    public String getEmergencyTryCount() { return mEmergencyTryCount; }
    public String getEmergencyTryLimit() { return mEmergencyTryLimit; }
    public QtsHttpSystemInfo getSystemInfo() { return mSystemInfo; }
    public String getFWversion() { return mSystemInfo.getFirmwareVersion(); }
    public String getModelName() { return mSystemInfo.getModelName(); }
    public String getDisPlayModelName() { return mSystemInfo.getDisplayModelName(); }
    /** Client address the NAS sees when the connection goes through a relay. */
    public void setXForwardIp(String ip) { mXForwardIp = ip != null ? ip : ""; }
}
