/*
 * Adapts the login framework's authentication interface to a surveillance station server, and
 * wraps that station's HTTP API for the rest of the app. The login methods walk the auth info's
 * address list, log into the system and then the station through a QvrHttpServer, and build a
 * QCL_Session that carries the opened QVRStation under the QVR_SDK extra key. Later API calls
 * fetch that session from the shared session manager through getQVRProSession, which re-acquires
 * it when it is missing, invalid or belongs to another server. They then forward to the QVRStation
 * and turn any exception into a default result. An atomic flag lets only one sid check or re-login
 * run at a time, and a static map keeps one instance per server so that logins for different
 * servers do not share the mutable login fields.
 */
package com.zendavel.qvr.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.zendavel.cloud.QnapCloud;
import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.QtsHttpServerInfo;
import com.zendavel.qdk.qtshttp.QtsHttpSession;
import com.zendavel.qdk.qtshttp.QtsHttpStationType;
import com.zendavel.qdk.qtshttp.QtsHttpVerifyType;
import com.zendavel.qdk.qtshttp.exception.QtsHttpAuthorizationFailedException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpForceSSLRedirectException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpForceTwoStepException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpNeedTwoStepException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpNotAuthorizedException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpParameterInvalidException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpQnapIdAuthorizationException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpResetAdminException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpSSLCertificateException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpStationNotEnabledException;
import com.zendavel.qdk.qtshttp.system.QtsHttpSystem;
import com.zendavel.qdk.qtshttp.system.storagesnapshots.DiskInfo;
import com.zendavel.qdk.qtshttpapi.nassystem.SysHealthInfo;
import com.zendavel.qvr.QVRApplication;
import com.zendavel.qvr.common.Fragment.SecurityLoginFragment;
import com.zendavel.qvr.controller.ListController;
import com.zendavel.qvr.qtshttp.QvrHttpServer;
import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;
import com.zendavel.qvr.qtshttp.qvrstation.QVREventEntry;
import com.zendavel.qvr.qtshttp.qvrstation.QVRPlaybackFileEntry;
import com.zendavel.qvr.qtshttp.qvrstation.QVRStation;
import com.zendavel.qvr.qtshttp.qvrstation.QVRStationInfo;
import com.zendavel.qvr.serverlogin.QidLoginHelper;
import com.zendavel.qvr.service.NegativeReachabilityCache;
import com.zendavel.qvr.uicomponent.QMatrixViewInfo;
import com.zendavel.tutkcontroller.VlinkController1_1;
import com.lanmetro.base.wrapper.loginmanager.QBW_AuthenticationAPI;
import com.lanmetro.base.wrapper.loginmanager.QBW_LoginStatusListener;
import com.lanmetro.base.wrapper.loginmanager.QBW_ProgressUpdateCallback;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_AuthInfo;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SecurityLoginInfo;
import com.lanmetro.base.wrapper.securitylogin.datastruct.QBW_SecurityLoginPrepare;
import com.lanmetro.base.wrapper.utility.QBW_LoginHelper;
import com.lanmetro.cerificate.CertificateHelper;
import com.lanmetro.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.lanmetro.common.library.datastruct.QCL_CuidInfo;
import com.lanmetro.common.library.datastruct.QCL_DomainIPList;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.login.QCL_CloudUtil;
import com.lanmetro.common.library.login.myqnapcloudlink.QCL_CloudLinkUtil;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.common.library.util.QCL_PasswordEncode;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.debugtools.DebugLog;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

public class QVRStationAPI implements QBW_AuthenticationAPI
{
    // Public tag for debug log
    public static final String  TAG = "[QNAP]---";
    /**
     * Key under which the opened QVRStation is stored in a session's extra info and read back from
     * it. Every forwarding method below casts getExtraInfo(QVR_SDK) to QVRStation, so the login
     * paths must store it under exactly this key.
     */
    public static final String  QVR_SDK = "QVRStation";
    /**
     * Minimum firmware version that loginTwoStepVerification passes to validNASFWversion. Servers
     * of host type 32 use "1.0.0" instead, and a failed check ends the two step login with error
     * code 11.
     */
    public static final String  LOGIN_QVR_FW_LIMIT = "4.3.3";
    /**
     * Values of the twoStepVerifyType argument of loginTwoStepVerification. ANSWER sends the
     * controller's security answer and CODE sends its security code, both through loginBy2Step;
     * NORMAL sets no verify string and uses a plain login.
     */
    public static final int     TWO_STEP_VERIFY_BY_ANSWER = 0;
    public static final int     TWO_STEP_VERIFY_BY_CODE = 1;
    public static final int     TWO_STEP_VERIFY_BY_NORMAL = 2;
    private static final String QVR_STATION_ID = "qvrStation";

    private int                     mRet = 0;
    /**
     * System handle from the last system login. initSystemLogin sets it, or nulls it on every
     * failure, and login treats null as the sign that the system login failed. isAdmin also reads
     * it, so its value outlives the login that set it.
     */
    private QtsHttpSystem           mHttpSystem = null;
    private Context                 mContext = null;
    /**
     * Server this instance serves. loginTargetFor compares unique IDs against it, and session
     * acquisition, re-login and token refresh all act on it.
     */
    private QCL_Server              mServer = null;
    /**
     * HTTP server of the latest attempt. Each address that login tries, and each two step login,
     * creates a new one, so it only reflects the last attempt made.
     */
    private QvrHttpServer           mHttpServer = null;
    /**
     * Cancel controller handed to the system and station logins of login(); this class only passes
     * it along.
     */
    private QtsHttpCancelController mControl = new QtsHttpCancelController();
    /**
     * Result controller used for session acquisition and sid checks. checkQVRProSessionNow and
     * replaceSessionByLogin reset it before use, so error codes from an earlier request are not
     * read as the result of a new one.
     */
    private QBW_CommandResultController mCommandResultController = new QBW_CommandResultController();
    private AuthLoginResultInfo mAuthLoginResultInfo = null;
    private Thread                  mNetworkStatusThread = null;
    private Thread                  mGetSessionThread = null;
    /**
     * Session from the last successful login or two step login on this instance. login reads its
     * password when the server keeps none.
     */
    private QCL_Session             mSession = null;
    /**
     * Session that every forwarding method uses. It is volatile because acquireSession and the sid
     * check write it from background threads while UI-driven callers read it.
     */
    private volatile QCL_Session    mQVRProSession = null;
    /**
     * Station opened by the most recent login attempt. It is null after a failed attempt, and on
     * success it is copied into the session's extra info.
     */
    private QVRStation              mQVRStation = null;
    /**
     * Information of mQVRStation, read for the sid, the admin flag and the firmware version when
     * the session is built.
     */
    private QVRStationInfo          mQVRStationInfo;
    // Single-flight guard shared by the sid check and the session re-acquire.
    private final AtomicBoolean     mSidCheckInFlight = new AtomicBoolean(false);
    // Optional host-side listener told about a refreshed session. Null until set.
    private volatile SessionRefreshListener mSessionRefreshListener;

    /**
     * Notified after the session has been re-acquired or its QNE tokens refreshed,
     * so the host can persist the refreshed session.
     */
    public interface SessionRefreshListener
    {
        /**
         * Called on whichever background thread refreshed the session, with the session object
         * that is now current. notifySessionRefreshed catches and logs any RuntimeException it
         * throws, so a failing listener cannot abort the refresh.
         */
        void onSessionRefreshed(QCL_Session refreshedSession);
    }

    /**
     * Outcome of a sid-validity check performed by checkQVRProSessionNow().
     */
    public enum SessionCheckResult {
        /** No server host yet, or a check/re-acquire is already in progress. */
        SKIPPED,
        /** Server confirmed the existing session is valid. */
        VALID,
        /** The session was re-acquired or its tokens were refreshed. */
        REFRESHED,
        /** Outcome could not be determined (exception, missing session or extra info, failed re-acquire). */
        INDETERMINATE
    }

    /**
     * @brief Constructor of QVRStationAPI
     * @param context: context of calling activity
     * @param server: server object that include server Information
     */
    public QVRStationAPI(Context context, QCL_Server server){
        DebugLog.log("context: " + context +" server: " + server);
        // The context is stored exactly as given. loginTargetFor creates its cached instances with
        // getApplicationContext() of the calling instance instead.
        mContext = context;
        mServer = server;
    }

    public void updateAuthLoginResultInfo(AuthLoginResultInfo resultInfo){
        mAuthLoginResultInfo = resultInfo;
    }

    // QVRStationAPI instances per server unique ID.
    private static final ConcurrentHashMap<String, QVRStationAPI> sLoginInstances =
            new ConcurrentHashMap<>();

    /**
     * Returns this instance when the server is this one (or has no unique ID),
     * otherwise the cached instance for that server, created on first use.
     */
    QVRStationAPI loginTargetFor(QCL_Server server) {
        // A null server, a server without a unique ID, or one whose ID matches mServer keeps the
        // call on this instance. Any other server gets its cached instance: computeIfAbsent
        // creates at most one per ID, even when logins run concurrently. Example: this instance
        // serves ID A and a login arrives for ID B. The first call creates and caches an instance
        // for B, and later calls for B reuse it until logout(session, controller) removes it.
        String serverUniqueID = (server != null) ? server.getUniqueID() : null;
        if (serverUniqueID == null || serverUniqueID.isEmpty() ||
            (mServer != null && serverUniqueID.equals(mServer.getUniqueID()))) {
            return this;
        }
        // Cached instances get the application context of this one, or null when this instance has
        // no context.
        Context ctx = (mContext != null) ? mContext.getApplicationContext() : null;
        QVRStationAPI instance = sLoginInstances.computeIfAbsent(serverUniqueID,
                k -> new QVRStationAPI(ctx, server));
        // Assigned after the lookup as well as in the constructor, because a cached instance may
        // have been built with an older server object for the same ID. The login that follows then
        // works on the caller's current object.
        instance.mServer = server;
        return instance;
    }

    protected void acquireSession(){
        // On the main thread the method re-runs itself on a new thread and returns at once.
        // mQVRProSession is therefore updated later, not by the time this call returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    acquireSession();
                }
            });
            thread.start();
            return;
        }

        // The shared session manager returns a session for mServer, and failures are recorded in
        // mCommandResultController. A null or invalid result leaves mQVRProSession unchanged, as
        // the checks below show.
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, mCommandResultController);
        // Host type 32 is a QNE server
        if (session != null && mServer.getHostType() == 32L) {
            normalizeQneSid(session);
        }
        // Only a valid session replaces the current one, so a failed acquire keeps the previous
        // value, which may be null.
        if (session != null && session.isValid()) {
            mQVRProSession = session;
        }
    }

    // Strips a leading "<token type> " prefix from the sid.
    private static void normalizeQneSid(QCL_Session session) {
        // Does nothing without a sid or a token type. Example: token type "Bearer" and sid "Bearer
        // abc" give the prefix "Bearer " and the sid "abc". A sid of "abc" is left unchanged, so a
        // second call on the same session has no effect.
        if (session == null || TextUtils.isEmpty(session.getSid()) || TextUtils.isEmpty(session.getOauth_tokenType())) {
            return;
        }
        String bearerPrefix = session.getOauth_tokenType() + " ";
        if (session.getSid().startsWith(bearerPrefix)) {
            session.setSid(session.getSid().substring(bearerPrefix.length()));
        }
    }

    /** Registers a listener notified after the session has been refreshed. */
    public void setSessionRefreshListener(SessionRefreshListener listener) {
        // A null listener turns notification off. Because the field is volatile, a refresh on
        // another thread sees the latest listener.
        mSessionRefreshListener = listener;
    }

    protected QCL_Session getQVRProSession(){
        try {
            // Returns null when the session manager is not initialised, and also when anything in
            // the check or the acquire throws.
            if(QBW_SessionManager.getSingletonObject().isInited() ){
                // Re-acquires when there is no session, when the held session belongs to another
                // server (see isSessionForServer), or when it is no longer valid. Otherwise the
                // held session is returned without any request.
                if (mQVRProSession == null || !isSessionForServer(mQVRProSession) || !mQVRProSession.isValid()) {
                    // The main-thread case is only logged. acquireSession then hands its work to a
                    // new thread, so in that case the value returned here is still the old
                    // session, possibly null.
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        Log.e("QVRStationAPI", "getQVRProSession() should not be called in main thread");
                    }
                    acquireSession();
                }
                return mQVRProSession;
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    private boolean isSessionForServer(QCL_Session session) {
        // A session belongs to this instance only when both server objects exist and their unique
        // IDs are equal. TextUtils.equals also counts two null IDs as equal.
        if (session == null || mServer == null || session.getServer() == null) {
            return false;
        }
        return TextUtils.equals(session.getServer().getUniqueID(), mServer.getUniqueID());
    }

    /**
     * Validates the current QVR Pro session against the server. When called on the
     * main thread the check is moved to a new thread; the result is not returned.
     */
    public void checkQVRProSession(){
        // From the main thread the check runs on a new thread and its SessionCheckResult is
        // dropped. From any other thread it runs inline and the result is ignored as well; callers
        // that need the outcome use checkQVRProSessionNow.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    checkQVRProSession();
                }
            });
            thread.start();
            return;
        }

        checkQVRProSessionNow();
    }

    /**
     * Validates the current sid against the server and, when the server rejects it,
     * replaces the session by a fresh login. Performs network I/O; call it from a
     * background thread.
     *
     * @return SKIPPED when there is no server host or another check/re-acquire is running,
     *         otherwise the result of the server check (never null)
     */
    public SessionCheckResult checkQVRProSessionNow(){
        // Without a host there is nothing to check against, so no request is made and the flag is
        // not taken.
        if (mServer == null || TextUtils.isEmpty(mServer.getHost())) {
            return SessionCheckResult.SKIPPED;
        }
        // compareAndSet allows only one check at a time. A concurrent checkQVRProSessionNow or
        // reacquireSession makes this call return SKIPPED at once instead of waiting.
        if (!mSidCheckInFlight.compareAndSet(false, true)) {
            return SessionCheckResult.SKIPPED;
        }
        try {
            // A new or reset controller keeps error codes from earlier requests from being read as
            // the outcome of this check.
            if (mCommandResultController == null) {
                mCommandResultController = new QBW_CommandResultController();
            } else {
                mCommandResultController.reset();
            }
            // Called for its side effect only: it re-acquires mQVRProSession when that is missing,
            // belongs to another server or is invalid, before verifySessionWithServer reads the
            // field.
            getQVRProSession();
            return verifySessionWithServer();
        } catch (Exception ignored) {
            DebugLog.log("QVRStationAPI session check indeterminate: "
                    + ignored.getClass().getSimpleName());
            return SessionCheckResult.INDETERMINATE;
        } finally {
            // Cleared in finally, so an exception never leaves the flag set, which would make
            // every later check return SKIPPED.
            mSidCheckInFlight.set(false);
        }
    }

    /**
     * Replaces the current session by a fresh login through the session manager.
     * Must be called from a background thread.
     *
     * @return true if a new valid session was acquired; false if there is no server,
     *         another check/re-acquire is running, or the login failed
     */
    public boolean reacquireSession(){
        if (mServer == null) {
            return false;
        }
        // Uses the same flag as checkQVRProSessionNow, so a re-login never overlaps a sid check. A
        // caller that loses the race gets false just as if the login had failed.
        if (!mSidCheckInFlight.compareAndSet(false, true)) {
            return false;
        }
        try {
            // replaceSessionByLogin runs under the flag taken above and does not take it itself,
            // which is why it must only be called by flag holders.
            return replaceSessionByLogin(mQVRProSession);
        } catch (Exception ignored) {
            DebugLog.log("QVRStationAPI reacquireSession failed: " + ignored.getClass().getSimpleName());
            return false;
        } finally {
            mSidCheckInFlight.set(false);
        }
    }

    /**
     * Drops all sessions of the server, logs in again and, on success, stores the new
     * session and notifies the SessionRefreshListener. Callers hold mSidCheckInFlight.
     */
    private boolean replaceSessionByLogin(QCL_Session priorSession){
        // The controller is prepared the same way as in checkQVRProSessionNow, so that the acquire
        // below records only its own errors.
        if (mCommandResultController == null) {
            mCommandResultController = new QBW_CommandResultController();
        } else {
            mCommandResultController.reset();
        }
        QBW_SessionManager sessionManager = QBW_SessionManager.getSingletonObject();
        // The removal has to come before the acquire; in the other order it would remove the
        // session that had just been acquired.
        sessionManager.removeAllSession(mServer);
        QCL_Session refreshed = sessionManager.acquireSession(mServer, mCommandResultController);
        // Sessions of host type 32 have their token-type prefix stripped here as in
        // acquireSession, so both paths store the sid in the same form.
        if (refreshed != null && mServer.getHostType() == 32L) {
            normalizeQneSid(refreshed);
        }
        // On failure mQVRProSession keeps the rejected session and the listener is not told. The
        // caller gets false, or INDETERMINATE through verifySessionWithServer.
        if (refreshed != null && refreshed.isValid()) {
            mQVRProSession = refreshed;
            notifySessionRefreshed(refreshed);
            return true;
        }
        return false;
    }

    private void notifySessionRefreshed(QCL_Session refreshed) {
        // The volatile field is read once into a local, so a concurrent
        // setSessionRefreshListener(null) cannot turn the check-then-call into a null call.
        SessionRefreshListener listener = mSessionRefreshListener;
        if (listener != null && refreshed != null) {
            try {
                listener.onSessionRefreshed(refreshed);
            } catch (RuntimeException ignored) {
                // A failing listener must not break the refresh flow.
                DebugLog.log("QVRStationAPI session refresh listener failed: "
                        + ignored.getClass().getSimpleName());
            }
        }
    }

    /**
     * Checks the sid with the server (QNE servers: the OAuth token). A sid rejected on
     * two checks is replaced by a fresh login.
     */
    private SessionCheckResult verifySessionWithServer(){
        // Reads mQVRProSession, which getQVRProSession has just refreshed when the call comes from
        // checkQVRProSessionNow. Without a valid session there is nothing to verify.
        if (mQVRProSession == null || !mQVRProSession.isValid()) {
            return SessionCheckResult.INDETERMINATE;
        }
        try {
            // Copied to a local so the whole check, including the re-login below, works on one
            // session even if another thread replaces the field meanwhile.
            QCL_Session session = mQVRProSession;
            // The station stored at login is the object that talks to the server. A session
            // without one cannot be checked and is reported as INDETERMINATE.
            QVRStation qvrStation = (QVRStation) session.getExtraInfo(QVR_SDK);
            if (qvrStation == null) {
                return SessionCheckResult.INDETERMINATE;
            }
            // Stations where isQNE() is true are checked through their OAuth token in
            // verifyQneToken instead of checkSidValidity.
            if (qvrStation.isQNE()) {
                return verifyQneToken(qvrStation, session);
            }
            // checkSidValidity has three outcomes: TRUE gives VALID, null (no answer) gives
            // INDETERMINATE, and only FALSE moves on to the second check.
            Boolean isSidValid = qvrStation.checkSidValidity(new QtsHttpCancelController());
            if (!Boolean.FALSE.equals(isSidValid)) {
                if (Boolean.TRUE.equals(isSidValid)) {
                    return SessionCheckResult.VALID;
                }
                return SessionCheckResult.INDETERMINATE;
            }
            // A single FALSE is not enough to drop the session; a second check with a new cancel
            // controller must agree. Example: FALSE then TRUE gives VALID, FALSE then null gives
            // INDETERMINATE, and FALSE then FALSE leads to a re-login.
            Boolean retry = qvrStation.checkSidValidity(new QtsHttpCancelController());
            if (!Boolean.FALSE.equals(retry)) {
                if (Boolean.TRUE.equals(retry)) {
                    return SessionCheckResult.VALID;
                }
                return SessionCheckResult.INDETERMINATE;
            }
            // Rejected twice: re-acquire through a fresh login.
            DebugLog.log("QVRStationAPI sid rejected by server, re-acquiring session");
            // Runs under the flag that checkQVRProSessionNow, the only caller of this method,
            // took. On success the result is REFRESHED, and the listener has already been told by
            // replaceSessionByLogin.
            if (replaceSessionByLogin(session)) {
                return SessionCheckResult.REFRESHED;
            }
            return SessionCheckResult.INDETERMINATE;
        } catch (Exception ignored) {
            DebugLog.log("QVRStationAPI server validation failed: " + ignored.getClass().getSimpleName());
            return SessionCheckResult.INDETERMINATE;
        }
    }

    private SessionCheckResult verifyQneToken(QVRStation qvrStation, QCL_Session session) {
        // Without the station's HTTP session no token can be compared or refreshed, so the outcome
        // is INDETERMINATE.
        QtsHttpSession httpSession = qvrStation.getSession();
        if (httpSession == null) {
            return SessionCheckResult.INDETERMINATE;
        }
        // When the server accepts the token, an access token in the HTTP session that differs from
        // the stored session's is copied back and reported as REFRESHED. An equal or empty token
        // gives VALID.
        if (qvrStation.isQneOauthValid(new QtsHttpCancelController())) {
            String currentAccessToken = httpSession.getAccessToken();
            if (!TextUtils.isEmpty(currentAccessToken) && !TextUtils.equals(currentAccessToken, session.getOauth_accessToken())) {
                applyQneTokens(session, currentAccessToken, httpSession.getRefreshToken(), httpSession.getTokenType(), qvrStation);
                return SessionCheckResult.REFRESHED;
            }
            return SessionCheckResult.VALID;
        }

        // A rejected token is renewed through the refresh token. The returned session is only used
        // as a source of the new tokens, which are written into the existing session object so
        // that every holder of it sees them.
        QCL_Session refreshedSession = QBW_LoginHelper.oauthRefreshAccessToken(mContext, session, mCommandResultController);
        if (refreshedSession != null && !TextUtils.isEmpty(refreshedSession.getOauth_accessToken())) {
            applyQneTokens(session, refreshedSession.getOauth_accessToken(), refreshedSession.getOauth_refreshToken(),
                    refreshedSession.getOauth_tokenType(), qvrStation);
            return SessionCheckResult.REFRESHED;
        }
        return SessionCheckResult.INDETERMINATE;
    }

    private void applyQneTokens(QCL_Session session, String accessToken, String refreshToken, String tokenType, QVRStation qvrStation) {
        // The sid and the access token get the same value, which is the unprefixed form
        // normalizeQneSid produces. The refresh token and token type are replaced only when
        // non-empty, so a renewal that omits them keeps the old values.
        session.setSid(accessToken);
        session.setOauth_accessToken(accessToken);
        if (!TextUtils.isEmpty(refreshToken)) {
            session.setOauth_refreshToken(refreshToken);
        }
        if (!TextUtils.isEmpty(tokenType)) {
            session.setOauth_tokenType(tokenType);
        }

        // The HTTP session takes the stored session's values after the update above, so a refresh
        // token or type that was kept rather than replaced is written back unchanged.
        QtsHttpSession httpSession = qvrStation.getSession();
        httpSession.setSID(accessToken);
        httpSession.setAccessToken(accessToken);
        httpSession.setRefreshToken(session.getOauth_refreshToken());
        httpSession.setTokenType(session.getOauth_tokenType());

        // mServer gets the same tokens, so a server record saved later holds the refreshed tokens.
        mServer.setOauth_accessToken(accessToken);
        mServer.setOauth_refreshToken(session.getOauth_refreshToken());
        mServer.setOauth_tokenType(session.getOauth_tokenType());
        // The listener is told last, once the session, the HTTP session and mServer all hold the
        // new tokens.
        notifySessionRefreshed(session);
    }

    public QVRStation getQVRStation(){
        try {
            // A missing session gives null. Any exception, such as a cast failure on the extra, is
            // printed and also gives null.
            QCL_Session session = getQVRProSession();
            if (session == null) {
                return null;
            }
            else {
                return(QVRStation) session.getExtraInfo(QVR_SDK);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    private static String setRequest(QCL_Session session, QCL_Server server, String destUrl, boolean bHttp, QBW_CommandResultController commandResultController){
        // Stays "" on cancellation and on every caught failure, so an empty string is the single
        // failure result of this overload.
        String strResult = "";
        StringBuilder result = new StringBuilder();
        BufferedReader reader = null;
        String line;
        URL url;
        HttpURLConnection httpConnection = null;
        HttpsURLConnection httpsConnection = null;
        try {
            // The http and https branches differ only in one step: before use, the https
            // connection gets setConnectionInfo with a unique ID and certificate-pass flag taken
            // from the server, else from the session's server, else "" and false.
            if(bHttp == true){
                url = new URL(destUrl);

                httpConnection = (HttpURLConnection) url.openConnection();
                httpConnection.setUseCaches(false);
                httpConnection.setDoOutput(false);
                httpConnection.setDoInput(true);
                httpConnection.setRequestMethod("GET");
                httpConnection.setRequestProperty("User-Agent", "QVR_PRO_Client_ANDROID " + QVRApplication.getVersion());
                // Fixed timeouts of 10 s to connect and 15 s for each read, in both branches of
                // this overload.
                httpConnection.setConnectTimeout(10 * 1000);
                httpConnection.setReadTimeout(15 * 1000);

                // The open connection is put on the controller while the request runs and taken
                // off again in finally.
                if (commandResultController != null) {
                    commandResultController.setHttpUrlConnection(httpConnection);
                }

                reader = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));
            }
            else {
                url = new URL(destUrl);
                httpsConnection = (HttpsURLConnection) url.openConnection();
                CommonResource.setConnectionInfo(httpsConnection, server!= null ? server.getUniqueID() : (session != null ? session.getServer().getUniqueID() : ""),
                                                 server!= null ? server.isSslCertificatePass() :
                                                 (session != null ? session.getServer().isSslCertificatePass() : false), null);
                httpsConnection.setUseCaches(false);
                httpsConnection.setDoOutput(false);
                httpsConnection.setDoInput(true);
                httpsConnection.setRequestMethod("GET");
                httpsConnection.setRequestProperty("User-Agent", "QVR_PRO_Client_ANDROID " + QVRApplication.getVersion());
                httpsConnection.setConnectTimeout(10 * 1000);
                httpsConnection.setReadTimeout(15 * 1000);

                if (commandResultController != null) {
                    commandResultController.setHttpUrlConnection(httpsConnection);
                }

                reader = new BufferedReader(new InputStreamReader(httpsConnection.getInputStream()));
            }

            // Cancellation is checked after every line. Once it is seen, the connection is dropped
            // and result becomes null, so the method returns "" instead of a partial body.
            while ((line = reader.readLine()) != null) {
                result.append(line + "\n");
                if(commandResultController != null && commandResultController.isCancelled())
                {
                    if (bHttp) {
                        httpConnection.disconnect();
                    } else {
                        httpsConnection.disconnect();
                    }
                    result = null;
                    break;
                }
            }
            reader.close();
            if(result!= null)
                strResult = result.toString();
        }
        catch(SocketTimeoutException e) {
            // SocketTimeoutException and SSLHandshakeException are IOExceptions, so they must be
            // caught before the IOException handler to get their own codes, 48 and 41. A cancelled
            // request keeps whatever code it already had.
            if (commandResultController != null && commandResultController.isCancelled() == false){
                commandResultController.setErrorCode(48);
            }
            DebugLog.log(SensitiveUrlSanitizer.sanitize(String.valueOf(e)));
        }
        catch(SSLHandshakeException e) {
            if (commandResultController != null && commandResultController.isCancelled() == false){
                commandResultController.setErrorCode(41);
            }
            DebugLog.log(SensitiveUrlSanitizer.sanitize(String.valueOf(e)));
        }
        catch(IOException e){
            // An I/O error whose message contains "not verified" is given code 41, the same as a
            // handshake failure; every other I/O error gets code 2.
            if (e.getMessage().contains("not verified")) {
                if (commandResultController.isCancelled() == false)
                    commandResultController.setErrorCode(41);
            }else {
                if (commandResultController.isCancelled() == false)
                    commandResultController.setErrorCode(2);
            }

            DebugLog.log(SensitiveUrlSanitizer.sanitize(String.valueOf(e)));
        }
        finally {
            // Runs on every path: it closes the reader and disconnects whichever of the two
            // connections was opened, then takes the connection off the controller.
            closeQuietly(reader, bHttp ? httpConnection : httpsConnection);
            if (commandResultController != null) {
                commandResultController.setHttpUrlConnection(null);
            }
        }
        return strResult;
    }

    /**
     * GET used by the security login, two step mail and question calls. Unlike the first overload,
     * the timeouts depend on loginMethod, a forced http-to-https redirect is reported instead of
     * read, an EOF gets its own code, and exceptions that are not I/O errors are caught as well.
     */
    private static String setRequest(QCL_Session session, QCL_Server server, String destUrl, boolean bHttp, int loginMethod,
                                     QBW_CommandResultController commandResultController){
        String strResult = "";
        StringBuilder result = null;
        BufferedReader reader = null;
        String line;
        URL url;
        HttpURLConnection httpConnection = null;
        HttpsURLConnection httpsConnection = null;
        try {
            if(bHttp == true){
                url = new URL(destUrl);

                httpConnection = (HttpURLConnection) url.openConnection();
                httpConnection.setUseCaches(false);
                httpConnection.setDoOutput(false);
                httpConnection.setDoInput(true);
                httpConnection.setRequestMethod("GET");
                httpConnection.setRequestProperty("User-Agent", "QVR_PRO_Client_ANDROID " + QVRApplication.getVersion());
                if ( loginMethod == 6)
                {
                    DebugLog.log("loginMethod: " + loginMethod);
                    httpConnection.setConnectTimeout(60 * 1000);
                    httpConnection.setReadTimeout(60 * 1000);
                }
                if ( loginMethod == 5)
                {
                    DebugLog.log("loginMethod: " + loginMethod);
                    httpConnection.setConnectTimeout(60 * 1000);
                    httpConnection.setReadTimeout(60 * 1000);
                }
                else
                {
                    httpConnection.setConnectTimeout(30 * 1000);
                    httpConnection.setReadTimeout(30 * 1000);
                }

                if (commandResultController != null) {
                    commandResultController.setHttpUrlConnection(httpConnection);
                }

                reader = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));
            }
            else {
                url = new URL(destUrl);
                httpsConnection = (HttpsURLConnection) url.openConnection();
                CommonResource.setConnectionInfo(httpsConnection, server!= null ? server.getUniqueID() : (session != null ? session.getServer().getUniqueID() : ""),
                                                 server!= null ? server.isSslCertificatePass() :
                                                 (session != null ? session.getServer().isSslCertificatePass() : false), null);
                httpsConnection.setUseCaches(false);
                httpsConnection.setDoOutput(false);
                httpsConnection.setDoInput(true);
                httpsConnection.setRequestMethod("GET");
                httpsConnection.setRequestProperty("User-Agent", "QVR_PRO_Client_ANDROID " + QVRApplication.getVersion());
                if ( loginMethod == 6)
                {
                    DebugLog.log("loginMethod: " + loginMethod);
                    httpsConnection.setConnectTimeout(60 * 1000);
                    httpsConnection.setReadTimeout(60 * 1000);
                }
                if ( loginMethod == 5)
                {
                    DebugLog.log("loginMethod: " + loginMethod);
                    httpsConnection.setConnectTimeout(60 * 1000);
                    httpsConnection.setReadTimeout(60 * 1000);
                }
                else
                {
                    httpsConnection.setConnectTimeout(30 * 1000);
                    httpsConnection.setReadTimeout(30 * 1000);
                }

                if (commandResultController != null) {
                    commandResultController.setHttpUrlConnection(httpsConnection);
                }

                reader = new BufferedReader(new InputStreamReader(httpsConnection.getInputStream()));
            }

            // Report a forced http-to-https redirect to the caller instead of reading the response.
            if (bHttp && httpConnection != null && destUrl != null && destUrl.startsWith("http:") && (commandResultController == null || !commandResultController.isCancelled())) {
                // Checked only for an http URL on the plain connection and only when not
                // cancelled. HttpURLConnection does not follow a redirect that switches from http
                // to https, so the 3xx status is still visible here after getInputStream.
                int responseCode = httpConnection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                    responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
                    responseCode == HttpURLConnection.HTTP_SEE_OTHER ||
                    responseCode == 307 ||
                    responseCode == 308) {
                    String redirectUrl = httpConnection.getHeaderField("Location");
                    String redirectIpAddress = "";
                    String redirectPort = "";
                    String redirectUrlWithoutPrefix = redirectUrl.substring(6);
                    int index = redirectUrlWithoutPrefix.indexOf(":");
                    if (index > 0) {
                        redirectIpAddress = redirectUrlWithoutPrefix.substring(2, index);
                        redirectUrlWithoutPrefix = redirectUrlWithoutPrefix.substring(index);
                        int index1 = redirectUrlWithoutPrefix.indexOf("/");
                        redirectPort = redirectUrlWithoutPrefix.substring(1, index1);
                    }

                    // Only a redirect to https on the same host, meaning the host text appears in
                    // destUrl, becomes code 129 with the redirect host and port. Other redirects
                    // fall through and their body is read as the response.
                    if (redirectUrlWithoutPrefix != null && redirectUrlWithoutPrefix.isEmpty() == false && redirectUrl != null
                            && redirectUrl.startsWith("https:") && destUrl.contains(redirectIpAddress)) {
                        commandResultController.setErrorCode(129);
                        commandResultController.setRedirectIpAddress(redirectIpAddress);
                        commandResultController.setRedirectPort(redirectPort);
                        return "";
                    }
                }
            }

            // The builder is created only after the redirect check, so a failure before this point
            // makes the method return "".
            result = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                result.append(line + "\n");
                if(commandResultController != null && commandResultController.isCancelled())
                {
                    if (bHttp) {
                        httpConnection.disconnect();
                    } else {
                        httpsConnection.disconnect();
                    }
                    result = null;
                    break;
                }
            }
            reader.close();
        }
        catch(SocketTimeoutException e){
            if (commandResultController != null && commandResultController.isCancelled() == false){
                commandResultController.setErrorCode(48);
            }
            DebugLog.log(SensitiveUrlSanitizer.sanitize(String.valueOf(e)));
        }
        catch(EOFException e){
            if (commandResultController != null && commandResultController.isCancelled() == false){
                // EOFException is an IOException too and is caught before the general handler, so
                // it keeps its own code 4.
                commandResultController.setErrorCode(4);
            }
            DebugLog.log(SensitiveUrlSanitizer.sanitize(String.valueOf(e)));
        }
        catch(SSLHandshakeException e) {
            if (commandResultController != null && commandResultController.isCancelled() == false){
                commandResultController.setErrorCode(41);
            }
            DebugLog.log(SensitiveUrlSanitizer.sanitize(String.valueOf(e)));
        }
        catch(IOException e){
            if(commandResultController != null) {
                if (e.getMessage().contains("not verified")) {
                    if (commandResultController.isCancelled() == false)
                        commandResultController.setErrorCode(41);
                } else {
                    if (commandResultController.isCancelled() == false)
                        commandResultController.setErrorCode(2);
                }
            }

            DebugLog.log(SensitiveUrlSanitizer.sanitize(String.valueOf(e)));
        }
        catch(Exception e){
            // Runtime exceptions, for example one raised while the redirect header is cut into
            // host and port, are only logged and leave the controller's code as it was.
            DebugLog.log(SensitiveUrlSanitizer.sanitize(String.valueOf(e)));
        }
        finally {
            closeQuietly(reader, bHttp ? httpConnection : httpsConnection);
            if (commandResultController != null) {
                commandResultController.setHttpUrlConnection(null);
            }
        }
        // Whatever was read before a failure is still returned.
        return result != null ? result.toString() : strResult;
    }

    private static void closeQuietly(BufferedReader reader, HttpURLConnection connection) {
        // Close errors are ignored, and a null reader or connection is skipped. This makes the
        // method callable after a failure at any step, including before anything was opened.
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException ignored) {
            }
        }
        if (connection != null) {
            connection.disconnect();
        }
    }

    public QCL_DomainIPList queryDomainList(QtsHttpCancelController control){
        QCL_DomainIPList domainIPlist = null;
        try{
            DebugLog.log(TAG + "queryDomainList()");

            // Forwards to the session's station. Without a session getQVRProSession() returns null
            // and the dereference throws; that, and any request error, is printed and gives null.
            domainIPlist = ((QVRStation)getQVRProSession().getExtraInfo(QVR_SDK)).queryDomainList(control);
        }
        catch(Exception e ){
            e.printStackTrace();
        }
        return domainIPlist;
    };

    public ArrayList<QVRChannelEntry> queryChannelList(QtsHttpCancelController control){
        // Starts as an empty list, so a failure returns an empty list rather than null. On success
        // the station's list is returned as it is.
        ArrayList<QVRChannelEntry> channelEntries = new ArrayList();
        try{
            DebugLog.log(TAG + "queryChannelList()");
            channelEntries = ((QVRStation)getQVRProSession().getExtraInfo(QVR_SDK)).queryChannelList(control);
        }
        catch(Exception e ){
            e.printStackTrace();
        }
        return channelEntries;
    };

    public ArrayList<QVREventEntry> queryLogs(int DevType, long timeStampFrom, QtsHttpCancelController control){
        ArrayList<QVREventEntry> eventEntries = new ArrayList();
        try{
            DebugLog.log(TAG + "queryLogs()");
            // DevType and timeStampFrom are passed through unchanged. No session or a failed
            // request gives the empty list created above.
            eventEntries = ((QVRStation)getQVRProSession().getExtraInfo(QVR_SDK)).queryLogs(DevType, timeStampFrom, control);
        }
        catch(Exception e ){
            e.printStackTrace();
        }
        return eventEntries;
    };

    public ArrayList<QVREventEntry> queryLogs(Map<String, String> queries, QtsHttpCancelController control){
        // This overload returns null on failure, while the overload above returns an empty list.
        ArrayList<QVREventEntry> eventEntries = null;
        try{
            DebugLog.log(TAG + "queryLogs()");
            eventEntries = ((QVRStation)getQVRProSession().getExtraInfo(QVR_SDK)).queryLogs(queries, control);
        }
        catch(Exception e ){
            e.printStackTrace();
        }
        return eventEntries;
    };

    public String PublishLogs(long timeStampFrom, long timeStampDue, String channelId, ArrayList<String> eventIds, QtsHttpCancelController control){
        // Returns the station's message, or "" on failure, so an empty string alone does not show
        // whether the call succeeded.
        String strErrorMessage = "";
        try{
            DebugLog.log(TAG + "PublishLogs()");
            strErrorMessage = ((QVRStation)getQVRProSession().getExtraInfo(QVR_SDK)).PublishLogs(timeStampFrom, timeStampDue, channelId, eventIds, control);
        }
        catch(Exception e ){
            e.printStackTrace();
        }
        return strErrorMessage;
    };

    public String getLiveImageUri(String channelUID){
        String liveImageUri = "";
        try{
            DebugLog.log(TAG + "getLiveImage()");
            // "" when no session or station is available, otherwise whatever URI the station
            // builds for the channel.
            liveImageUri = ((QVRStation)getQVRProSession().getExtraInfo(QVR_SDK)).getLiveImageUri(channelUID);
        }
        catch(Exception e ){
            e.printStackTrace();
        }
        return liveImageUri;
    };

    public String getPlaybackImageUri(String channelUID, long timeStampDiff){
        String playImageUri = "";
        try{
            DebugLog.log(TAG + "getPlayImageUri()");
            // Passes channelUID and timeStampDiff through unchanged; "" on failure.
            playImageUri = ((QVRStation)getQVRProSession().getExtraInfo(QVR_SDK)).getPlaybackImageUri(channelUID, timeStampDiff);
        }
        catch(Exception e ){
            e.printStackTrace();
        }
        return playImageUri;
    };

    /** The playback image URI of a channel at a time, found with the given suggest mode. */
    public String getPlaybackImageUri(String channelUID, long timeStamp, int suggestMode){
        String playImageUri = "";
        try{
            DebugLog.log(TAG + "getPlayImageUri() mode=" + suggestMode);
            // The overload with a suggest mode passes it through unchanged and also returns "" on
            // failure.
            playImageUri = ((QVRStation)getQVRProSession().getExtraInfo(QVR_SDK)).getPlaybackImageUri(channelUID, timeStamp, suggestMode);
        }
        catch(Exception e ){
            e.printStackTrace();
        }
        return playImageUri;
    };

    public String getEmapImageUri(String emapUID, String size) {
        String emapImageUri = "";
        try{
            DebugLog.log(TAG + "getEmapImageUri()");
            QVRStation qvrStation = (QVRStation)getQVRProSession().getExtraInfo(QVR_SDK);
            // Unlike most forwarders, this one checks for a missing station in the session and
            // returns "" without throwing.
            if(qvrStation != null) {
                emapImageUri = qvrStation.getEmapImageUri(emapUID, size);
            }
        }
        catch(Exception e ){
            e.printStackTrace();
        }
        return emapImageUri;
    }

    public String getPlaybackSession(String channelUID, int position_hr, int position_min, int tick_count, long timestamp_from, int tz_hr, QtsHttpCancelController control){
        String session = "";
        try{
            DebugLog.log(TAG + "getPlaybackSession()");
            // Returns the station's playback session string, which sendPlaybackCommand takes as
            // its first argument; "" on failure.
            session = ((QVRStation)getQVRProSession().getExtraInfo(QVR_SDK)).getPlaybackSession(channelUID, position_hr, position_min, tick_count, timestamp_from, tz_hr, control);
        }
        catch(Exception e ){
            e.printStackTrace();
        }
        return session;
    };

    public String getPlaybackSession(String channelUID, int position_hr, int position_min, int tick_count, long timestamp_from, int gopMode, int tz_hr, QtsHttpCancelController control){
        String session = "";
        try{
            DebugLog.log(TAG + "getPlaybackSession(gopMode=" + gopMode + ")");
            // Same as the overload above with a GOP mode added; "" on failure.
            session = ((QVRStation)getQVRProSession().getExtraInfo(QVR_SDK)).getPlaybackSession(channelUID, position_hr, position_min, tick_count, timestamp_from, gopMode, tz_hr, control);
        }
        catch(Exception e ){
            e.printStackTrace();
        }
        return session;
    };

    public String getPlaybackSession(String channelUID, int position_hr, int position_min, int tick_count, long timestamp_from, int gopMode, int tz_hr, long timestamp_to, QtsHttpCancelController control){
        String session = "";
        try{
            DebugLog.log(TAG + "getPlaybackSession(gopMode=" + gopMode + ", endTimeMs=" + timestamp_to + ")");
            // Adds an end timestamp to the GOP-mode overload; "" on failure.
            session = ((QVRStation)getQVRProSession().getExtraInfo(QVR_SDK)).getPlaybackSession(channelUID, position_hr, position_min, tick_count, timestamp_from, gopMode, tz_hr, timestamp_to, control);
        }
        catch(Exception e ){
            e.printStackTrace();
        }
        return session;
    };

    public ArrayList<QVRPlaybackFileEntry> getPlaybackFileList(String channelUID, int position_hr, int position_min, long timestamp_from, long timestamp_to, QtsHttpCancelController control){
        ArrayList<QVRPlaybackFileEntry> fileList = new ArrayList<>();
        try{
            DebugLog.log(TAG + "getPlaybackSession()");
            // Starts as an empty list, so a failure returns an empty list.
            fileList = ((QVRStation)getQVRProSession().getExtraInfo(QVR_SDK)).getPlaybackFileList(channelUID, position_hr, position_min, timestamp_from, timestamp_to, control);
        }
        catch(Exception e ){
            e.printStackTrace();
        }
        return fileList;
    };

    public int sendPlaybackCommand(String session, String action, String actionParam, QtsHttpCancelController control){
        int ret = -1;
        try{
            DebugLog.log(TAG + "sendPlaybackCommand()");
            // Returns -1 when the command could not be sent; otherwise the station's return value
            // for the session command.
            ret = ((QVRStation)getQVRProSession().getExtraInfo(QVR_SDK)).sendSessionCommandTask(session, action, actionParam, control);
        }
        catch(Exception e ){
            e.printStackTrace();
        }
        return ret;
    };

    public int doPTZAction(QVRChannelEntry channel, String ptzAction,  String actionParam, QtsHttpCancelController control){
        int ret = -1;
        try{
            DebugLog.log(TAG + "doPTZAction()");
            // -1 on failure; otherwise the station's result for the PTZ action with its parameter.
            ret = ((QVRStation)getQVRProSession().getExtraInfo(QVR_SDK)).doPTZAction(channel, ptzAction, actionParam, control);
        }
        catch(Exception e ){
            e.printStackTrace();
        }
        return ret;
    };

    public int gotoPTZPreset(QVRChannelEntry channel, String presetName, QtsHttpCancelController control){
        int ret = -1;
        try{
            DebugLog.log(TAG + "gotoPTZPreset()");
            // -1 on failure; otherwise the station's result for moving the channel to the named
            // preset.
            ret = ((QVRStation)getQVRProSession().getExtraInfo(QVR_SDK)).gotoPTZPreset(channel, presetName, control);
        }
        catch(Exception e ){
            e.printStackTrace();
        }
        return ret;
    };

    public Map<String, Object> doPTZAutoCruising(QVRChannelEntry channel, boolean bFlag, QtsHttpCancelController control){

        Map<String, Object> results = new HashMap<>();

        try{
            DebugLog.log(TAG + String.format("doPTZAutoCruising(%s)", bFlag?"enable":"disable"));
            // bFlag only chooses the logged word and is passed through. Failure gives the empty
            // map created above.
            results = ((QVRStation)getQVRProSession().getExtraInfo(QVR_SDK)).doPTZAutoCruising(channel, bFlag, control);
        }
        catch(Exception e ){
            e.printStackTrace();
        }
        return results;
    };

    public Map<String, Object> getPairStatusFromServer(QCL_Server server, QtsHttpCancelController control){
        Map<String, Object> resultsList = new HashMap<>();

        try{
            DebugLog.log(TAG + "getPairStatusFromServer()");
            // Checks for a missing station, so that case gives the empty map without an exception
            // being printed.
            QVRStation qvrStation = (QVRStation)getQVRProSession().getExtraInfo(QVR_SDK);
            if (qvrStation != null) {
                resultsList = qvrStation.getPairStatusFromServer(server, control);
            }
        }
        catch(Exception e ){
            e.printStackTrace();
        }
        return resultsList;
    };

    public Map<String, Object> removePairStatusFromServer(QCL_Server server, QtsHttpCancelController control){
        Map<String, Object> resultsList = new HashMap<>();

        try{
            DebugLog.log(TAG + "removePairStatusFromServer()");
            // Forwards to removePairFromServer; failure gives an empty map.
            resultsList = ((QVRStation)getQVRProSession().getExtraInfo(QVR_SDK)).removePairFromServer(server, control);
        }
        catch(Exception e ){
            e.printStackTrace();
        }
        return resultsList;
    };

    public Map<String, Object> updatePairStatusFromServer(QCL_Server server, QtsHttpCancelController control){
        Map<String, Object> resultsList = new HashMap<>();

        try{
            DebugLog.log(TAG + "updatePairStatusFromServer()");
            // getPairStatus() == 1 becomes the flag passed to updatePairFromServer. A null server
            // throws inside the try and gives the empty map.
            resultsList = ((QVRStation)getQVRProSession().getExtraInfo(QVR_SDK)).updatePairFromServer(server.getPairStatus() == 1, server, control);
        }
        catch(Exception e ){
            e.printStackTrace();
        }
        return resultsList;
    };

    public String queryLoginQID(QtsHttpCancelController control){
        try {
            DebugLog.log(TAG + "queryLoginQID()");
            QVRStation qvrStation = (QVRStation)getQVRProSession().getExtraInfo(QVR_SDK);
            // Stations where isQNE() is true use the QNE query and all others use the QTS query.
            // "" on any failure.
            if (qvrStation.isQNE()) {
                return qvrStation.queryQNELoginQID(control);
            } else {
                return qvrStation.queryQTSLoginQID(control);
            }
        }
        catch(Exception e ){
            e.printStackTrace();
        }
        return "";
    };

    public Map<String, Object> activateLicense(String licenseKey, QtsHttpCancelController control){
        Map<String, Object> map = new HashMap<String, Object>();
        try {
            DebugLog.log(TAG + "activateLicense()");
            // Returns the station's result map for the license key, or an empty map on failure.
            map = ((QVRStation)getQVRProSession().getExtraInfo(QVR_SDK)).activateLicense(licenseKey, control);
        }
        catch(Exception e ){
            e.printStackTrace();
        }
        return map;
    };

    public String getAudioOutToken(String channelGuid, QtsHttpCancelController control){
        try {
            DebugLog.log(TAG + "getAudioOutToken()");
            // "" on failure, otherwise the token the station returns for the channel.
            return ((QVRStation)getQVRProSession().getExtraInfo(QVR_SDK)).getAudioOutToken(channelGuid, control);
        }
        catch(Exception e ){
            e.printStackTrace();
        }
        return "";
    };

    public SysHealthInfo getSystemHealth(QtsHttpCancelController cancelController) {
        try {
            DebugLog.log(TAG + "getSystemHealth()");
            // null on failure instead of an empty object.
            return ((QVRStation)getQVRProSession().getExtraInfo(QVR_SDK)).getSystemHealth(cancelController);
        }
        catch(Exception e ){
            e.printStackTrace();
        }
        return null;
    }

    public Map<String, Object> getStorageHealth(QtsHttpCancelController cancelController) {
        try {
            DebugLog.log(TAG + "getSystemHealth()");
            // null on failure, like getSystemHealth.
            return ((QVRStation)getQVRProSession().getExtraInfo(QVR_SDK)).getStorageHealth(cancelController);
        }
        catch(Exception e ){
            e.printStackTrace();
        }
        return null;
    }

    public Map<String, Object> getQTSSystemInfo(QtsHttpCancelController control) {
        try {
            DebugLog.log(TAG + "getQTSSystemInfo()");
            // null on failure.
            return ((QVRStation)getQVRProSession().getExtraInfo(QVR_SDK)).getQTSSystemInfo(control);
        }
        catch(Exception e ){
            e.printStackTrace();
        }
        return null;
    }

    public Map<String, Object> enableShareLink(String channelUID, Map<String, String> param){
        Map<String, Object> map = new HashMap<>();
        try {
            DebugLog.log(TAG + "enableShareLinkStatus()");
            // The share-link methods below each forward one call and return an empty map on
            // failure.
            map = ((QVRStation)getQVRProSession().getExtraInfo(QVR_SDK)).enableShareLink(channelUID, param);
        }
        catch(Exception e ){
            e.printStackTrace();
        }
        return map;
    }

    public Map<String, Object> enableRTSPShareLink(String channelUID, Map<String, String> param){
        Map<String, Object> map = new HashMap<>();
        try {
            DebugLog.log(TAG + "enableRTSPShareLinkStatus()");
            map = ((QVRStation)getQVRProSession().getExtraInfo(QVR_SDK)).enableRTSPShareLink(channelUID, param);
        }
        catch(Exception e ){
            e.printStackTrace();
        }
        return map;
    }

    public Map<String, Object> disableShareLink(String channelUID){
        Map<String, Object> map = new HashMap<>();
        try {
            DebugLog.log(TAG + "disableShareLinkStatus()");
            map = ((QVRStation)getQVRProSession().getExtraInfo(QVR_SDK)).disableShareLink(channelUID);
        }
        catch(Exception e ){
            e.printStackTrace();
        }
        return map;
    }

    public Map<String, Object> disableRTSPShareLink(String channelUID){
        Map<String, Object> map = new HashMap<>();
        try {
            DebugLog.log(TAG + "disableRTSPShareLinkStatus()");
            map = ((QVRStation)getQVRProSession().getExtraInfo(QVR_SDK)).disableRTSPShareLink(channelUID);
        }
        catch(Exception e ){
            e.printStackTrace();
        }
        return map;
    }

    public Map<String, Object> getShareLinkStatus(String channelUID){
        Map<String, Object> map = new HashMap<>();
        try {
            DebugLog.log(TAG + "getShareLinkStatus()");
            // An empty map is also what a failure returns, so an empty result does not separate
            // "no status" from "request failed".
            map = ((QVRStation)getQVRProSession().getExtraInfo(QVR_SDK)).getShareLinkStatus(channelUID);
        }
        catch(Exception e ){
            e.printStackTrace();
        }
        return map;
    }

    public Map<String, Object> getRTSPShareLinkStatus(String channelUID){
        Map<String, Object> map = new HashMap<>();
        try {
            DebugLog.log(TAG + "getRTSPShareLinkStatus()");
            map = ((QVRStation)getQVRProSession().getExtraInfo(QVR_SDK)).getRTSPShareLinkStatus(channelUID);
        }
        catch(Exception e ){
            e.printStackTrace();
        }
        return map;
    }

    public Map<String, Integer> getShareChannelGUIDList(){
        Map<String, Integer> map = new HashMap<>();
        try {
            DebugLog.log(TAG + "getShareChannelGUIDList()");
            // Returns the station's map from channel GUID to value, or an empty map on failure.
            map = ((QVRStation)getQVRProSession().getExtraInfo(QVR_SDK)).getShareChannelGUIDList();
        }
        catch(Exception e ){
            e.printStackTrace();
        }
        return map;
    }


    public ArrayList<DiskInfo> getDiskHealth(QtsHttpCancelController control) {
        ArrayList<DiskInfo> list = new ArrayList<>();
        try {
            DebugLog.log(TAG + "getDiskHealth()");
            QVRStation qvrStation = (QVRStation)getQVRProSession().getExtraInfo(QVR_SDK);
            // Only stations where isQNE() is false report disks. For the others the empty list is
            // returned without a request.
            if (!qvrStation.isQNE()) {
                return qvrStation.getAllHDDData(control);
            }
        }
        catch(Exception e ){
            e.printStackTrace();
        }
        return list;
    }

    public boolean logout(){
        try {
            DebugLog.log(TAG + "logout()");
            // Uses the held session without any re-acquire when there is one, so logging out does
            // not log in first. getQVRProSession runs only when nothing is held.
            QCL_Session session = mQVRProSession != null ? mQVRProSession : getQVRProSession();
            QVRStation qvrStation = null;
            if (session != null) {
                qvrStation = (QVRStation) session.getExtraInfo(QVR_SDK);
            }
            if (qvrStation == null) {
                DebugLog.log(TAG + "logout(): no session to log out");
                return false;
            } else {
                qvrStation.logout();
                // Release the sessions of this server kept by the session manager.
                QBW_CommandResultController result = new QBW_CommandResultController();
                // Runs only after the station's logout returned normally. If that throws, the
                // catch below returns false and the manager's sessions stay.
                QBW_SessionManager.getSingletonObject().releaseAllSessions(mServer, result);
                return true;
            }
        }
        catch(Exception e ){
            e.printStackTrace();
        }
        return false;
    }

    private String resolveQidAccessToken(String qid) {
        if (qid == null || qid.isEmpty()) {
            return "";
        }
        try {
            // Looks up the stored credential of the QID through the credential model. A missing
            // credential throws and, like an empty QID, yields "", which both callers treat as no
            // usable credential (code 1028).
            return QnapCloud.Companion.getCredentialModel(mContext).getCredential(qid).getAccessToken();
        } catch (Exception e) {
            DebugLog.log(TAG + "resolveQidAccessToken failed: " + e.toString());
            return "";
        }
    }

    private String resolveQidUserId(QCL_Server server) {
        // Order of preference: the user ID looked up for the QID, then the one saved on the
        // server, then the QID itself, and finally "".
        String refreshedUserId = QCL_CloudUtil.getUserIdByQid(mContext, server.getQid());
        if (refreshedUserId != null && !refreshedUserId.isEmpty()) {
            return refreshedUserId;
        }
        if (server.getQidLoginUserId() != null && !server.getQidLoginUserId().isEmpty()) {
            return server.getQidLoginUserId();
        }
        return server.getQid() != null ? server.getQid() : "";
    }

    // Maps the server's access_token_ret value to the app's QID login error code.
    private int mapQnapIdAuthResult(String accessTokenRet) {
        int ret;
        try {
            // A value that is not a number parses as 0 and, like any value not listed, maps to
            // 1024. Example: "-13" gives 1026, "-4" gives 1029, and "x" gives 1024.
            ret = Integer.parseInt(accessTokenRet);
        } catch (NumberFormatException e) {
            ret = 0;
        }
        switch (ret) {
            case -4:
                return 1029;
            case -3:
                return 1028;
            case -14:
                return 1027;
            case -13:
                return 1026;
            case -12:
                return 1025;
            default:
                return 1024;
        }
    }

    /**
     * @brief Login to the QVR station, trying the addresses of the auth info in turn
     * @param authInfo: the login information for QVR Station
     * @param controller: use for record error code
     * @return session
     */
    @Override
    public QCL_Session login(QBW_AuthInfo authInfo, QBW_CommandResultController controller) {
        QCL_Server server = authInfo != null ? authInfo.getServer() : null;
        // A login for another server is handed to that server's cached instance, so logins for
        // different servers do not share mHttpServer, mHttpSystem, mQVRStation or mSession.
        QVRStationAPI target = loginTargetFor(server);
        if (target != this) {
            return target.login(authInfo, controller);
        }
        // Placeholder that every failure path returns. Only a successful attempt replaces it with
        // a session built from the login result.
        QCL_Session session = new QCL_Session();
        VlinkController1_1 vlinkController = authInfo.getVlinkController();
        QCL_Server oneServer = authInfo.getServer();
        QBW_LoginStatusListener loginListener = authInfo.getLoginStatusListener();
        // Ports tried for the current address, cleared for each item. The server object also
        // remembers tried address/port pairs across calls through isAlreadyTry and
        // addAlreadyTryAddress.
        HashMap<String, String> alreadyTryPort = new HashMap<String, String>();

        try{
            boolean bCertificateException = false;
            DebugLog.log(TAG + "login() server.getFWversion():" + oneServer.getFWversion());
            // noMAC stays true when the firmware version is empty or the server is a demo site.
            // Below it decides whether the device identity check runs and how a refused login is
            // reported.
            boolean noMAC = true;
            if(!oneServer.getFWversion().equals("") && !oneServer.getIsDemoSite())
                noMAC = false;
            String ServerPort = oneServer.getPort();
            DebugLog.log(TAG+ "login() IPInfoList size:" + authInfo.getIPInfoList().size());
            // Each item is one address to try, in list order. The loop ends at the first success,
            // at the first error that must stop the login, or at the end of the list.
            for(QCL_IPInfoItem item: authInfo.getIPInfoList()){
                // The continue flag is cleared for each item and set again each time the loop
                // moves on to the next one.
                controller.setContinueLogin(false);
                alreadyTryPort.clear();
                if(controller!= null && controller.isCancelled() == true)
                    return session;

                // Lower-cased so that the literal comparisons with the cloud link markers below
                // match.
                String connectAddr = item.getAddress().toLowerCase();
                int connectIPType = item.getConnectIPType();
                int connectionMethodType = item.getMyQNAPcloudLinkConnectType();
                String connectPort;
                DebugLog.log(TAG+ "login() connectAddr:" + connectAddr);
                DebugLog.log(TAG+ "login() connectType:" + connectIPType);

                // An item port below 1 falls back to the server's port. A port that is not a
                // number makes Integer.valueOf throw, and the outer catch turns that into code 2.
                connectPort = item.getPort();
                if(Integer.valueOf(connectPort).intValue()  < 1)
                    connectPort = oneServer.getPort();

                // Skip an address/port already tried, unless it is a LAN address (type 5).
                if(item.getOneTry() == false &&
                        oneServer.isAlreadyTry(connectAddr, connectPort) &&
                        connectIPType != 5)
                {
                    controller.setContinueLogin(true);
                    continue;
                }
                // Addresses that an earlier attempt recorded as unreachable (see recordFailure
                // below) are skipped unless the item is a one-try item.
                if (item.getOneTry() == false &&
                        NegativeReachabilityCache.getInstance().isRecentlyUnreachable(connectAddr, null)) {
                    DebugLog.log(TAG + "login() skipping recently-unreachable " + connectAddr);
                    controller.setContinueLogin(true);
                    continue;
                }

                if(loginListener != null){
                    // The listener first sees the raw address, with the retry marker shown as the
                    // plain cloud link marker. With debug logging on, a fixed loopback description
                    // is shown instead.
                    String tempConnectAddr = connectAddr.equals("my_qnap_cloud_link_retry") ? "my_qnap_cloud_link" : connectAddr;
                    if(DebugLog.getEnable() && (connectAddr.equals("my_qnap_cloud_link") ||
                            connectAddr.equals("my_qnap_cloud_link_retry")))
                        tempConnectAddr = "127.0.0.1 : prepare port mapping(Retry)";
                    loginListener.notifyConnectionTypeChange(QCL_BoxServerUtil.transferHostNameToIP(tempConnectAddr));
                }

                if(controller!= null && controller.isCancelled() == true)
                    return session;

                // myQNAPcloud Link connections go through the local port mapping.
                int loginMethod = 0;
                // Both markers connect to the loopback address. loginMethod becomes 6 when the
                // item's connect IP type is 5 and 5 otherwise; it is stored in the session and
                // lengthens the login timeout below.
                if(connectAddr.equals("my_qnap_cloud_link") ||
                        connectAddr.equals("my_qnap_cloud_link_retry")) {
                    connectAddr = "127.0.0.1";
                    if(connectIPType == 5)
                        loginMethod = 6;
                    else
                        loginMethod = 5;
                }
                if(loginListener != null && DebugLog.getEnable()) {
                    loginListener.notifyConnectionTypeChange(QCL_BoxServerUtil.transferHostNameToIP(connectAddr) + ":" + connectPort);
                }
                updateLoginStatusToUI(loginListener, connectAddr, connectPort, item.getMyQNAPcloudLinkVersion(), connectionMethodType);

                if(controller!= null && controller.isCancelled() == true)
                    return session;
                String cuid = oneServer.getCuid();
                boolean bSameNasConfirmSuccess = false;

                // A probe before login can mark the server as host type 32. That type then selects
                // the QNE station type for the system login and the token handling elsewhere in
                // this class.
                if (ListController.getIsQNEBeforeLogin(oneServer, connectAddr, connectPort, controller)) {
                    oneServer.setHostType(32L);
                }
                // The identity check runs when the firmware is known and the server is not a demo
                // site, or when the server has a QID.
                if(!noMAC || (oneServer.getQid() != null && !oneServer.getQid().isEmpty())) {
                    // With a stored CUID and check status 0, the device's CUID is fetched before
                    // login and compared case-insensitively. A different non-empty CUID means
                    // another device answered this address, so the item is skipped unless the
                    // break flag is set; an empty CUID from the device counts as no information.
                    if(cuid != null && !cuid.isEmpty() && item.getCheckCuidStatus() == 0) {
                        QCL_CuidInfo cuidInfo = ListController.getCuidBeforeLogin(oneServer, QCL_BoxServerUtil.transferHostNameToIP(connectAddr), loginMethod, connectPort, controller);
                        // A certificate error on an SSL server, or the redirect code 129, stops
                        // the whole login. The address is recorded on the controller for the step
                        // that follows.
                        if (controller.getErrorCode() == 41 &&
                                oneServer.getSSL().equals("1")) {
                            controller.setLastConnectionIP(connectAddr);
                            return session;
                        }

                        if(controller.getErrorCode() == 129) {
                            controller.setLastConnectionIP(connectAddr);
                            return session;
                        }

                        String strNasCuid = cuidInfo.getCuid();
                        if(!strNasCuid.isEmpty())
                        {
                            if(!cuid.equalsIgnoreCase(strNasCuid)) {
                                oneServer.setSameNasConfirmSuccess(false);
                                if(controller.getBreakFlag() == true)
                                    return session;
                                controller.setContinueLogin(true);
                                continue;//wait to try next
                            }
                            oneServer.setSameNasConfirmSuccess(true);
                            bSameNasConfirmSuccess = true;
                        }
                    }
                    else if((QCL_FirmwareParserUtil.validNASFWversion("4.0.0", oneServer.getFWversion()) ||
                            (oneServer.getFWversion().isEmpty() && oneServer.getQid() != null && !oneServer.getQid().isEmpty()))
                            && item.getCheckCuidStatus() == 1) {
                        // Check status 1 with firmware 4.0.0 or later, or with no firmware but a
                        // QID, counts the device as confirmed without fetching its CUID.
                        oneServer.setSameNasConfirmSuccess(true);
                        bSameNasConfirmSuccess = true;
                    }
                }

                DebugLog.log("[QNAP]---"+"==== setRequest start ==");
                // Result of this attempt: "1" success, "0" the login was refused or the station is
                // not enabled, "-1" a connection, certificate or protocol failure. The branches
                // after the attempt are chosen by this value.
                String logicalStatus = "0";
                if(!connectAddr.equals("")) {
                    // 20 s by default, raised to 60 s for cloud link connections through the
                    // loopback address.
                    int TimeOut = 20 *1000;
                    if(connectAddr.equals("127.0.0.1") && (loginMethod == 5 || loginMethod == 6))
                        TimeOut = 60 *1000;
                    // When the password is not remembered and the server has none, the password of
                    // this instance's last successful session is reused.
                    if(oneServer.getDoRememberPassword().equals("0") && oneServer.getPassword().length() == 0 && this.mSession != null)
                    {
                        if( this.mSession.getPassword() != null ){
                            oneServer.setPassword( this.mSession.getPassword() );
                        }
                    }

                    // Built from the resolved IP, the credentials, the SSL flag, the unique ID and
                    // the certificate-pass flag. A stored qtoken is attached only when the
                    // password is remembered and the qtoken is non-empty.
                    QtsHttpServerInfo serverInfo = new QtsHttpServerInfo(QCL_BoxServerUtil.transferHostNameToIP(connectAddr),
                            oneServer.getUsername(), oneServer.getPassword(), oneServer.isSSL(), "", oneServer.getUniqueID(), oneServer.isSslCertificatePass());
                    if(oneServer.getDoRememberPassword().equals("1")) {
                        if( oneServer.getQtoken().length() > 0 ){
                            serverInfo.setRemember(true);
                            serverInfo.setQtoken(oneServer.getQtoken());
                        }
                    }
                    mHttpServer = new QvrHttpServer(serverInfo, mContext);

                    try {
                        // The connect port is used for both the station and the system, on the SSL
                        // or the plain pair depending on the server.
                        if(oneServer.isSSL())
                        {
                            mHttpServer.setQVRStationSSLPortNum(Integer.valueOf(connectPort));
                            mHttpServer.setSystemSSLPortNum(Integer.valueOf(connectPort));
                        }
                        else
                        {
                            mHttpServer.setQVRStationPortNum(Integer.valueOf(connectPort));
                            mHttpServer.setSystemPortNum(Integer.valueOf(connectPort));
                        }

                        mHttpServer.setTimeout(TimeOut);

                        // For cloud link connections the client's public IP from the device
                        // connection info is sent as the forwarded address.
                        if( connectAddr.equalsIgnoreCase("127.0.0.1") && vlinkController!= null && vlinkController.getCloudDeviceConnectionInfo() != null ) {
                            String ip = vlinkController.getCloudDeviceConnectionInfo().getClientPublicIp();
                            mHttpServer.setXForwardIp(ip);
                            session.setXForwardIp(ip);
                        }

                        // The system login runs before the station login. It sets mHttpSystem and
                        // the controller's code, and it throws for certificate and forced two step
                        // errors, which the catches below handle.
                        initSystemLogin(mHttpServer, oneServer.getHostType() == 32L, oneServer, controller, mControl);
                        controller.setLastMyQNAPcloudLinkVersion(item.getMyQNAPcloudLinkVersion());
                        controller.setLastMyQNAPcloudLinkConnectType(item.getMyQNAPcloudLinkConnectType());
                        session.setMyQNAPcloudLinkVersion(item.getMyQNAPcloudLinkVersion());
                        session.setMyQNAPcloudLinkConnectType(item.getMyQNAPcloudLinkConnectType());

                        // A null mHttpSystem means the system login failed. Code 49, which
                        // initSystemLogin sets when the server asks for two step verification,
                        // returns at once. Code 2 clears the qtoken and retries as a NORMAL two
                        // step login; any other code returns.
                        if( mHttpSystem == null) {
                            controller.setLastConnectionIP(connectAddr);
                            controller.setLastConnectionPort(connectPort);
                            if(controller.getErrorCode() == 49)
                            {
                                controller.setErrorCode(49);
                                return session;
                            }
                            else if( controller.getErrorCode() == 2)
                            {
                                // The qtoken has been used by the server, delete it
                                mServer.setQtoken("");
                                return loginTwoStepVerification(authInfo, controller, TWO_STEP_VERIFY_BY_NORMAL);
                            }
                            else
                                return session;
                        }

                        // QID login profiles log in with the QID access token and user ID.
                        if (QidLoginHelper.isQidLoginProfile(oneServer)) {
                            String qidAccessToken = resolveQidAccessToken(oneServer.getQid());
                            String qidUserId = resolveQidUserId(oneServer);
                            // Without a credential the attempt ends at once with code 1028, the
                            // same code initSystemLogin uses for this case.
                            if (qidAccessToken.isEmpty() || qidUserId.isEmpty()) {
                                mQVRStation = null;
                                controller.setErrorCode(1028);
                                return session;
                            }
                            if (oneServer.getQidLoginUserId() == null || oneServer.getQidLoginUserId().isEmpty()) {
                                oneServer.setQidLoginUserId(qidUserId);
                            }
                            mHttpServer.loginWithQnapId(QtsHttpStationType.QTS_HTTP_STATION_TYPE_QVRPRO_STATION, qidAccessToken, qidUserId, mControl);
                        } else {
                            mHttpServer.login(QtsHttpStationType.QTS_HTTP_STATION_TYPE_QVRPRO_STATION, mControl);
                        }

                        // The station is opened only after a successful login, so any exception
                        // leaves mQVRStation null.
                        mQVRStation = (QVRStation)mHttpServer.openQVRStation();
                    }catch (QtsHttpForceTwoStepException e) {
                        DebugLog.log("[QNAP]---" + "==== setRequest start to get QtsHttpForceTwoStepException");
                        // A forced two step error ends the whole login with code 134. The catches
                        // below only set the code and logicalStatus and leave the decision to the
                        // code after the attempt.
                        mQVRStation = null;
                        controller.setErrorCode(134);
                        e.printStackTrace();
                        return session;
                    } catch (QtsHttpStationNotEnabledException e) {
                        DebugLog.log("[QNAP]---" + "==== setRequest start to get QtsHttpStationNotEnabledException");
                        mQVRStation = null;
                        // Station not enabled gets code 91 with status "0". After the catches it
                        // leads to a second system login that decides between codes 135, 49 and a
                        // two step retry.
                        controller.setErrorCode(91);
                        logicalStatus = "0";
                        e.printStackTrace();
                    }catch (QtsHttpSSLCertificateException e) {
                        DebugLog.log("[QNAP]---" + "==== setRequest start to get QtsHttpSSLCertificateException");
                        mQVRStation = null;
                        // Certificate errors count as a connection failure with code 41. After the
                        // loop they end the login with 41 when the server uses SSL and no later
                        // address succeeded.
                        controller.setErrorCode(41);
                        logicalStatus = "-1";
                        e.printStackTrace();
                    } catch (QtsHttpAuthorizationFailedException e) {
                        DebugLog.log("[QNAP]---" + "==== setRequest start to get QtsHttpAuthorizationFailedException");
                        mQVRStation = null;
                        controller.setErrorCode(3);
                        logicalStatus = "0";
                        e.printStackTrace();
                    }catch( QtsHttpResetAdminException e ){
                        DebugLog.log("[QNAP]---" + "==== setRequest start to get QtsHttpResetAdminException");
                        mQVRStation = null;
                        // A reset-admin answer is reported with the same code 3 and status "0" as
                        // a failed authorization.
                        controller.setErrorCode( 3 );
                        logicalStatus = "0";
                        e.printStackTrace();
                    }catch (QtsHttpParameterInvalidException e) {
                        DebugLog.log("[QNAP]---" + "==== setRequest start to get QtsHttpParameterInvalidException");
                        mQVRStation = null;
                        controller.setErrorCode(2);
                        logicalStatus = "-1";
                        e.printStackTrace();
                    }catch (QtsHttpForceSSLRedirectException e) {
                        DebugLog.log("[QNAP]---" + "==== setRequest start to get QtsHttpForceSSLRedirectException");
                        mQVRStation = null;
                        // 58 for a forced SSL redirect. Any other QtsHttpException, or any other
                        // exception, falls to code 2 with status "-1".
                        controller.setErrorCode(58);
                        logicalStatus = "-1";
                        e.printStackTrace();
                    }catch (QtsHttpQnapIdAuthorizationException e) {
                        // The QID credential was rejected by the server.
                        DebugLog.log("[QNAP]---" + "==== QID login rejected, access_token_ret=" + e.getAccessTokenRet());
                        mQVRStation = null;
                        // The server's access_token_ret is translated by mapQnapIdAuthResult into
                        // the 1024–1029 range.
                        controller.setErrorCode(mapQnapIdAuthResult(e.getAccessTokenRet()));
                        logicalStatus = "0";
                        e.printStackTrace();
                    }catch (QtsHttpException e) {
                        DebugLog.log("[QNAP]---" + "==== setRequest start to get QtsHttpException");
                        mQVRStation = null;
                        controller.setErrorCode(2);
                        logicalStatus = "-1";
                        e.printStackTrace();
                    }catch (Exception e) {
                        DebugLog.log("[QNAP]---" + "==== setRequest start to get Exception");
                        mQVRStation = null;
                        controller.setErrorCode(2);
                        logicalStatus = "-1";
                        e.printStackTrace();
                    }

                    // Only code 2 failures are recorded as unreachable, so credential and
                    // certificate errors do not block later tries of the same address.
                    if (mQVRStation == null) {
                        if (controller.getErrorCode() == 2) {
                            NegativeReachabilityCache.getInstance().recordFailure(connectAddr, null);
                        }
                    }

                    // 81 marks success only within this method; once the session is built it is
                    // replaced by 0.
                    if (mQVRStation != null) {
                        mQVRStationInfo = mQVRStation.getStationInformation();
                        controller.setErrorCode(81);
                        DebugLog.log("[QNAP]---mQVRStationInfo sid:" + SensitiveUrlSanitizer.describeSecret(mQVRStationInfo.getSid()));
                        logicalStatus = "1";
                    }
                    // The address is recorded as tried in the item's original form, not as the
                    // loopback address.
                    oneServer.addAlreadyTryAddress(item.getAddress(), connectPort);
                    alreadyTryPort.put(connectPort, connectPort);

                    DebugLog.log("[QNAP]---"+"==== setRequest start to result != null");
                    if( controller.getErrorCode() == 81 ){
                        DebugLog.log("[QNAP]---"+"==== setRequest result QCL_ErrorCode is ok");
                        logicalStatus = "1";
                    }
                    else if (controller.getErrorCode() == 91) {
                        // Station not enabled: the system login is repeated to see whether the
                        // system accepts the user. If it does, the login ends with 135; if not,
                        // the same code handling as after the first system login applies.
                        DebugLog.log("[QNAP]---Before call initSystemLogin() serverInfo hostName: " + serverInfo.getHostName());
                        initSystemLogin(mHttpServer, oneServer.getHostType() == 32L, oneServer, controller, mControl);

                        if( mHttpSystem == null ){
                            controller.setLastConnectionIP(connectAddr);
                            controller.setLastConnectionPort(connectPort);
                            if(controller.getErrorCode() == 49)
                            {
                                controller.setErrorCode(49);
                                return session;
                            }
                            else if( controller.getErrorCode() == 2)
                            {
                                // The qtoken has been used by the server, delete it
                                mServer.setQtoken("");
                                return loginTwoStepVerification(authInfo, controller, TWO_STEP_VERIFY_BY_NORMAL);
                            }
                            else
                                return session;
                        }
                        else
                        {
                            // The check is always true in this branch, so a station that is not
                            // enabled on a reachable system always ends with 135.
                            if( mHttpSystem != null ){
                                controller.setErrorCode(135);
                            }

                            controller.setLastConnectionIP(connectAddr);
                            controller.setLastConnectionPort(connectPort);
                            DebugLog.log("[QNAP]---"+"====Login Failed Station not enable or install===");
                            return session;
                        }
                    }
                    else if( controller.getErrorCode() == 3 || controller.getErrorCode() == 2 ){
                        // For code 3 or 2, the retry needs auto port on, an address that is not
                        // loopback, and a server port not yet tried, either in this item or for
                        // this address.
                        DebugLog.log("[QNAP]---"+"==== setRequest result QCL_ErrorCode is fail");
                        // Retry with the port the user entered
                        if(oneServer.isUseAutoPort() == true && !connectAddr.equals("127.0.0.1") &&
                                alreadyTryPort.get(ServerPort) == null && !oneServer.isAlreadyTry(connectAddr, ServerPort)) {
                            DebugLog.log("[QNAP]---"+"==== setRequest userInputPort:" + ServerPort);
                            if(!connectAddr.equals(""))
                            {
                                // Only the station port is set on this new server, and its login
                                // runs without a cancel controller.
                                QtsHttpServerInfo userInputServerInfo = new QtsHttpServerInfo(QCL_BoxServerUtil.transferHostNameToIP(connectAddr),
                                        oneServer.getUsername(), oneServer.getPassword(), oneServer.isSSL(), "");
                                mHttpServer = new QvrHttpServer(userInputServerInfo, mContext);
                                mHttpServer.setQVRStationPortNum(Integer.valueOf(ServerPort));
                                mHttpServer.setTimeout(TimeOut);
                                try {
                                    mHttpServer.login(QtsHttpStationType.QTS_HTTP_STATION_TYPE_QVRPRO_STATION, null);
                                    mQVRStation = (QVRStation) mHttpServer.openQVRStation();
                                }catch (QtsHttpStationNotEnabledException e) {
                                    DebugLog.log("[QNAP]---"+"==== setRequest start to get QtsHttpStationNotEnabledException");
                                    mQVRStation = null;
                                    controller.setErrorCode(91);
                                    logicalStatus = "0";
                                    DebugLog.log(e);
                                }catch (QtsHttpAuthorizationFailedException e) {
                                    DebugLog.log("[QNAP]---"+"==== setRequest start to get LOGIN_CONNECT_TO_SERVER_WRONG_USERNAME_OR_PASSWORD");
                                    mQVRStation = null;
                                    controller.setErrorCode(3);
                                    logicalStatus = "0";
                                    DebugLog.log(e);
                                }catch (QtsHttpException e) {
                                    DebugLog.log("[QNAP]---"+"==== setRequest start to get QtsHttpException");
                                    mQVRStation = null;
                                    controller.setErrorCode(2);
                                    logicalStatus = "-1";
                                    DebugLog.log(e);
                                }catch (Exception e) {
                                    DebugLog.log("[QNAP]---"+"==== setRequest start to get Exception");
                                    mQVRStation = null;
                                    controller.setErrorCode(2);
                                    logicalStatus = "-1";
                                    DebugLog.log(e);
                                }

                                if (mQVRStation != null) {
                                    mQVRStationInfo = mQVRStation.getStationInformation();
                                    controller.setErrorCode(81);
                                    logicalStatus = "1";
                                }
                                oneServer.addAlreadyTryAddress(item.getAddress(), ServerPort);
                                alreadyTryPort.put(ServerPort, ServerPort);
                                // From here on connectPort names the user's port, whether or not
                                // the retry worked, so the session and server records use it.
                                connectPort = ServerPort;
                            }
                        }
                    }
                }

                DebugLog.log("[QNAP]---login status:" + logicalStatus);
                // For an address that is not loopback and was refused with "0", an item marked to
                // use the user input port also tries a user port on the same HTTP server, provided
                // that port was not tried for this item.
                if(!connectAddr.equals("127.0.0.1") && Integer.parseInt(logicalStatus) == 0) {
                    DebugLog.log("[QNAP]---login fail and check use Auto Port or not!");
                    if(item.isUseUserInputPort() == true && (oneServer.getHostUseInputPortMode() == 0
                            || oneServer.getHostUseInputPortMode() == 1))
                    {
                        DebugLog.log("[QNAP]---login fail and not use auto port");
                        DebugLog.log("[QNAP]---login nextPriorityPort:"+oneServer.getUserInputExternalPort());
                        String userInputPort;
                        // Port type 1 selects the user's external port; any other type selects the
                        // internal one.
                        if(item.getPorttype() == 1)
                            userInputPort = oneServer.getUserInputExternalPort();
                        else
                            userInputPort = oneServer.getUserInputInternalPort();

                        DebugLog.log("[QNAP]---login port:"+userInputPort);
                        if(alreadyTryPort.get(userInputPort) == null) {
                            if(controller!= null && controller.isCancelled() == true)
                                return session;
                            if(loginListener != null && DebugLog.getEnable()) {
                                loginListener.notifyConnectionTypeChange(QCL_BoxServerUtil.transferHostNameToIP(connectAddr) + ":" + connectPort);
                            }
                            if(!connectAddr.equals("")) {
                                try {
                                    DebugLog.log("[QNAP]---Start to login use user input port");
                                    // Only the station port changes; the rest of mHttpServer is
                                    // reused from the attempt above.
                                    mHttpServer.setQVRStationPortNum(Integer.valueOf(userInputPort));
                                    mHttpServer.login(QtsHttpStationType.QTS_HTTP_STATION_TYPE_QVRPRO_STATION, null);
                                    mQVRStation = (QVRStation) mHttpServer.openQVRStation();
                                    // The port is recorded as tried only after a successful login,
                                    // because an exception skips these two lines.
                                    alreadyTryPort.put(userInputPort, userInputPort);
                                    oneServer.addAlreadyTryAddress(connectAddr, userInputPort);
                                }catch (QtsHttpAuthorizationFailedException e) {
                                    controller.setErrorCode(3);
                                    logicalStatus = "0";
                                    e.printStackTrace();
                                }catch (QtsHttpException e) {
                                    controller.setErrorCode(2);
                                    logicalStatus = "-1";
                                }catch (Exception e) {
                                    controller.setErrorCode(2);
                                    logicalStatus = "-1";
                                }

                                if (mQVRStation != null) {
                                    mQVRStationInfo = mQVRStation.getStationInformation();
                                    DebugLog.log("[QNAP]---mQVRStationInfo sid:" + SensitiveUrlSanitizer.describeSecret(mQVRStationInfo.getSid()));
                                    DebugLog.log("[QNAP]---mQVRLoginInfo port:"+userInputPort);
                                    logicalStatus = "1";
                                    connectPort = userInputPort;
                                }
                            }
                        }
                    }
                }

                DebugLog.log("[QNAP]---"+"==== setRequest end == status:" + logicalStatus);
                if( Integer.parseInt(logicalStatus) == 1 ) { //login success>

                    DebugLog.log("[QNAP]---"+"====Login success  Integer.parseInt(status)==1");
                    if (mHttpSystem == null) {
                        mHttpSystem = (QtsHttpSystem)mHttpServer.openSystem();
                    }
                    // The admin flag comes from the station information, where 1 means admin. The
                    // firmware version prefers the station's built-in version and falls back to
                    // the system's when that is empty.
                    boolean isAdmin = mQVRStationInfo.getIsAdmin() == 1;
                    String firmwareVer = mQVRStationInfo.getBuiltinFirmwareVersion();
                    if(firmwareVer.isEmpty()) {
                        if (mHttpSystem != null) {
                            firmwareVer = mHttpSystem.getFWversion();
                        }
                    }

                    String sid = mQVRStationInfo.getSid();
                    String appVersion = mQVRStationInfo.getAppVersion();

                    DebugLog.log("[QNAP]---"+"==== setRequest firmwareVersion:" + firmwareVer);
                    DebugLog.log("[QNAP]---"+"==== setRequest appVersion:" + appVersion);
                    DebugLog.log("[QNAP]---"+"==== setRequest sid:" + SensitiveUrlSanitizer.describeSecret(sid));

                    // getIPAddress(true) is tried first, and getIPAddress(false) only if it
                    // returns an empty string.
                    String clientLocalIpAddr = QCL_NetworkCheck.getIPAddress(true);
                    if(clientLocalIpAddr.equals(""))
                        clientLocalIpAddr = QCL_NetworkCheck.getIPAddress(false);

                    DebugLog.log("[QNAP]---"+"==== setRequest connectAddr:" + connectAddr);
                    // The session records the address actually used (the loopback address for
                    // cloud link) and the port that succeeded.
                    session = new QCL_Session(oneServer.getName(), connectAddr, oneServer.getUsername(),oneServer.getPassword(), isAdmin, sid, connectPort, oneServer.getSSL(), firmwareVer, clientLocalIpAddr);
                    // Stamped with uptime; verify renews the stamp on each successful check.
                    session.setVerifiedPeriod(SystemClock.uptimeMillis());
                    session.setLoginMethod(loginMethod);
                    if(vlinkController != null && vlinkController.getCloudDeviceConnectionInfo() != null){
                        DebugLog.log("[QNAP]---"+"==== setRequest vlinkController != null vlink id:" + vlinkController.getCloudDeviceConnectionInfo().getVlinkId());
                        session.setVlinkId(vlinkController.getCloudDeviceConnectionInfo().getVlinkId());
                    }
                    else{
                        DebugLog.log("[QNAP]---"+"==== setRequest vlinkController == null vlink id:" + oneServer.getVlinkId());
                        session.setVlinkId(oneServer.getVlinkId());
                    }
                    // The forwarding methods read these extras back: QVR_SDK holds the station
                    // that each of them casts, and "QVRStationInfo" holds its information.
                    session.setExtraInfo(QVR_SDK, mQVRStation);
                    session.setExtraInfo("QVRStationInfo", mQVRStationInfo);
                    String nasCuid = item.getCuid();
                    // With check status 0 the CUID is read again after login, and a null result
                    // counts as "". It is stored only when the server has no CUID yet, so a saved
                    // CUID is never overwritten here.
                    if(item.getCheckCuidStatus() == 0) {
                        QCL_CuidInfo cuidInfo = ListController.getCuidByAuthLogin(oneServer, QCL_BoxServerUtil.transferHostNameToIP(connectAddr), loginMethod, connectPort, controller);
                        nasCuid = cuidInfo != null ? cuidInfo.getCuid() : "";
                    }
                    DebugLog.log("0824cuid strNasCuid: " + nasCuid);
                    if(oneServer.getCuid() == null || oneServer.getCuid().isEmpty()) {
                        if(nasCuid != null && !nasCuid.isEmpty()) {
                            oneServer.setCuid(nasCuid);
                        }

                    }

                    // Model names come from the system. A TV remote server on a TAS device with an
                    // empty or default name takes the display model name as its name.
                    if(mHttpSystem != null) {
                        oneServer.setModelName(mHttpSystem.getModelName());
                        oneServer.setDisplayModelName(mHttpSystem.getDisPlayModelName());

                        if(oneServer.isTVRemoteServer() && QCL_BoxServerUtil.isTASDevice() && (oneServer.getName().isEmpty() || oneServer.getName().equals(QCL_BoxServerUtil.TAS_DEFAULT_MODULENAME))) {
                            oneServer.setName(mHttpSystem.getDisPlayModelName());
                        }
                    }

                    DebugLog.log("[QNAP]---"+"====Login success  (bCheckMAC0Success == true)==");
                    oneServer.setLastConnectAddr(connectAddr);
                    oneServer.setLastConnectType(item.getConnectIPType());
                    oneServer.setLastConnectPort(connectPort);
                    oneServer.setFWversoin(firmwareVer);
                    // A loopback connection always counts as a confirmed device, whatever the CUID
                    // check found.
                    if(connectAddr.equals("127.0.0.1")){
                        bSameNasConfirmSuccess = true;
                    }
                    oneServer.setSameNasConfirmSuccess(bSameNasConfirmSuccess);
                    DebugLog.log("[QNAP]---"+"====Login success  bSameNasConfirmSuccess:" + bSameNasConfirmSuccess);
                    // Ports reported by the cloud link connection overwrite the server's stored
                    // ports without any check of their value.
                    if(vlinkController != null && vlinkController.getCloudDeviceConnectionInfo() != null){
                        oneServer.setInternalHttpPort(vlinkController.getCloudDeviceConnectionInfo().getInternalPort());
                        oneServer.setInternalHttpsPort(vlinkController.getCloudDeviceConnectionInfo().getInternalSslPort());
                        oneServer.setExternalHttpPort(vlinkController.getCloudDeviceConnectionInfo().getExternalPort());
                        oneServer.setExternalHttpsPort(vlinkController.getCloudDeviceConnectionInfo().getExternalSslPort());
                    }
                    // System port: the internal HTTP port when it is known; otherwise, for a
                    // non-SSL server, the connect port, or SYSTEM_PORT_SSL_OFF for connect IP
                    // types 4 and 5. The SSL port below follows the same rule with
                    // SYSTEM_PORT_SSL_ON. Example: SSL "0", no internal port, type 4 and connect
                    // port 8080 give SYSTEM_PORT_SSL_OFF, not 8080.
                    if(oneServer.getInternalHttpPort() > 0){
                        oneServer.setSystemPort(Integer.toString(oneServer.getInternalHttpPort()));
                    }
                    else {
                        if (oneServer.getSSL().equals("0")) {

                            String sysPort = connectPort;
                            if(item.getConnectIPType() == 4 || item.getConnectIPType() == 5) {
                                sysPort = QCL_QNAPCommonResource.SYSTEM_PORT_SSL_OFF;
                            }

                            oneServer.setSystemPort(sysPort);
                        }
                    }

                    if(oneServer.getInternalHttpsPort() > 0){
                        oneServer.setSystemSSLPort(Integer.toString(oneServer.getInternalHttpsPort()));
                    }
                    else {
                        if (oneServer.getSSL().equals("1")) {

                            String sysPort = connectPort;
                            if(item.getConnectIPType() == 4 || item.getConnectIPType() == 5) {
                                sysPort = QCL_QNAPCommonResource.SYSTEM_PORT_SSL_ON;
                            }
                            oneServer.setSystemSSLPort(sysPort);
                        }
                    }

                    // After a successful login an SSL server is added to the certificate white
                    // list under its unique ID.
                    if(oneServer.getSSL().equals("1")) {
                        CertificateHelper.addWhiteList(oneServer.getUniqueID());
                    }

                    DebugLog.log(TAG + "server get uniqieID: " + oneServer.getUniqueID());
                    session.setServer(oneServer);
                    // A cancelled login still returns the built session, but it keeps its error
                    // code, the controller gets no system, and the session is not stored in
                    // mSession.
                    if(controller == null || !controller.isCancelled()) {
                        controller.setErrorCode(0);
                        controller.setQdkSystem(mHttpSystem);

                        mSession = session;

                        DebugLog.log("[QNAP]---"+"====Login SUCCESS===");
                        DebugLog.log(TAG + "Login SUCCES session serverHost:" + session.getServerHost());
                    }
                    return session;
                }// End login success>
                else if(Integer.parseInt(logicalStatus) == 0) {
                    if(controller != null) {
                        // Without firmware info (noMAC), a refused login is reported as code 3,
                        // and only addresses containing the host-name text tested here go on to
                        // the next item. With firmware info it is code 2, and the loop continues
                        // unless the break flag is set.
                        if(noMAC == true) {
                            controller.setErrorCode(3);
                            DebugLog.log("[QNAP]---" + "====Login fail WRONG_USERNAME_OR_PASSWORD===");
                            if (connectAddr.contains("myqnapcloud")) { //myqnapcloud user should continue try, when using user/pw login failed
                                controller.setContinueLogin(true);
                                continue;
                            }
                        }
                        else {
                            controller.setErrorCode(2);
                            DebugLog.log("[QNAP]---" + "====Login fail LOGIN_CONNECT_TO_SERVER_WRONG_USERNAME_OR_PASSWORD===");
                            if(controller.getBreakFlag() == false) {
                                DebugLog.log("QNAP---" + "====Login fail call continue===");
                                controller.setContinueLogin(true);
                                continue;//wait to try next
                            }
                        }
                    }
                }
                else {
                    // A certificate error on an SSL server is remembered, so that if no later
                    // address succeeds the login ends with 41 instead of the code 2 set here.
                    if(controller.getErrorCode() == 41 &&
                            oneServer.getSSL().equals("1")) {
                        bCertificateException = true;
                    }
                    controller.setErrorCode(2);
                    DebugLog.log("[QNAP]---"+"====Login fail LOGIN_CONNECT_TO_SERVER_FAILED===");
                    if(controller.getBreakFlag() == false) {
                        controller.setContinueLogin(true);
                        continue;//wait to try next
                    }
                }

                // A wrong password must not be retried on other addresses.
                if(!authInfo.isAutoTryNextMethod() || controller.getErrorCode() == 3) {
                    DebugLog.log("QNAP---" + "====Login fail getBreakFlag(SERVER_WRONG_USERNAME_OR_PASSWORD)");
                    controller.setContinueLogin(false);
                    return session;
                }
            }//end for
            // Reached only when every item was tried without success or an early stop.
            if(bCertificateException) {
                DebugLog.log("[QNAP]---" + "====Login fail LOGIN_CERTIFICATE_EXCEPTION===");
                controller.setErrorCode(41);
                controller.setContinueLogin(false);
                return session;
            }
            if(controller.getErrorCode() == 3) {
                controller.setContinueLogin(false);
            }
        }
        catch(Exception e){
            // Any unexpected exception, including a port that is not a number, ends the login with
            // code 2 unless it was cancelled.
            DebugLog.logE(e.toString());
            if(controller!= null && controller.isCancelled() == false) {
                controller.setErrorCode(2);
                controller.setContinueLogin(false);
            }
        }
        return session;
    }

    @Override
    public QCL_Session loginWithSystemSession(QCL_Session session, QBW_CommandResultController controller) {
        // Returns the given session unchanged; no request is made.
        DebugLog.log("Login with system session");
        return session;
    }

    /**
     * @brief asks the server for the state of a security login; once it passed (approved on the
     * other device), logs in with the approved security-login session as the second factor
     * @param authInfo: the login information for QVR Station
     * @param securityLoginInfo: session id and verify type of the security login, and the code the user typed
     * @param controller: use for record error code
     * @return session carrying the state under SecurityLoginFragment.KEY_SECURITY_LOGIN_INFO; null when the server did not answer
     */
    @Override
    public QCL_Session loginWithSecurityLogin(QBW_AuthInfo authInfo, QBW_SecurityLoginInfo securityLoginInfo, QBW_CommandResultController controller) {
        QCL_Server server = authInfo != null ? authInfo.getServer() : null;
        // Routed to the server's cached instance, the same way login is.
        QVRStationAPI target = loginTargetFor(server);
        if (target != this) {
            return target.loginWithSecurityLogin(authInfo, securityLoginInfo, controller);
        }
        // The check step sends the verify code the user typed. A null result means no answer or an
        // answer that could not be parsed.
        QBW_SecurityLoginInfo result = securityLoginRequest("check", securityLoginInfo.getVerifyType(), securityLoginInfo.getSessionId(),
                securityLoginInfo.getVerifyCode(), server, controller);
        if (result == null)
            return null;
        QCL_Session session = new QCL_Session();
        // auth_pass 1 means passed. The security-login session id becomes the controller's
        // security code, and the two step login of type CODE sends it.
        if (result.getAuthPass() == 1) {
            controller.setSecurityCode(result.getSessionId());
            session = loginTwoStepVerification(authInfo, controller, TWO_STEP_VERIFY_BY_CODE);
            // a failed login goes back to the fragment without the state, which hands it to checkLoginError
            if (session.getSid().isEmpty())
                return session;
        }
        // For any other auth_pass value (0 waiting, above 1 denied), an empty session carries the
        // state under KEY_SECURITY_LOGIN_INFO.
        session.setExtraInfo(SecurityLoginFragment.KEY_SECURITY_LOGIN_INFO, result);
        return session;
    }

    /**
     * @brief starts a security login of verifyMethod on the server at the controller's last connection address
     * @return session id, approve code or QR code and remaining seconds; null when the server did not answer
     */
    @Override
    public QBW_SecurityLoginInfo startSecurityLogin(int verifyMethod, QCL_Server server, QBW_CommandResultController controller) {
        // The start step sends an empty session id and an empty code.
        return securityLoginRequest("start", verifyMethod, "", "", server, controller);
    }

    /**
     * @brief ends the security login sid on the server
     * @return its last state; null when the server did not answer
     */
    @Override
    public QBW_SecurityLoginInfo cancelSecurityLogin(int securityLoginType, String sid, QCL_Server server, QBW_CommandResultController controller) {
        // The cancel step sends the given session id and an empty code.
        return securityLoginRequest("cancel", securityLoginType, sid, "", server, controller);
    }

    /**
     * @brief one step (start, check or cancel) of a security login on authLogin.cgi, sent as the
     * two step calls below send theirs
     * @return the answer's session id, approve code, QR code, remaining seconds, result (auth_pass
     * 0 waiting, 1 passed, above 1 denied) and error code (1 expired); null when there is no answer
     */
    private QBW_SecurityLoginInfo securityLoginRequest(String step, int verifyType, String sid, String verifyCode, QCL_Server server, QBW_CommandResultController controller) {
        if (server == null)
            return null;
        // Plain http unless the server's SSL flag is "1".
        boolean bHttp = server.getSSL().equals("1") ? false : true;
        try {
            // sid and verifyCode are URL-encoded. URLEncoder.encode throws on null, and the catch
            // below turns that into a null result.
            String destUrl = authLoginUrl(server, controller, "security_login=" + step
                    + "&verify_type=" + verifyType + "&session=" + URLEncoder.encode(sid, "UTF-8")
                    + "&vcode=" + URLEncoder.encode(verifyCode, "UTF-8"));

            DebugLog.log("destUrl: " + SensitiveUrlSanitizer.sanitize(destUrl));
            // loginMethod 0 selects the 30 s timeouts of setRequest.
            String response = setRequest(null, server, destUrl, bHttp, 0, controller);
            if (response.length() == 0)
                return null;
            CommonFunctions cmd = new CommonFunctions(response);
            QBW_SecurityLoginInfo info = new QBW_SecurityLoginInfo();
            info.setVerifyType(verifyType);
            // Each tag is read only when it is present. A missing session tag keeps the sid that
            // was sent, so a check or cancel still names its session.
            info.setSessionId(response.contains("<session>") ? cmd.getTagValue("session") : sid);
            info.setVerifyCode(cmd.getTagValue("verify_code"));
            // The QR code arrives Base64-encoded and is stored as bytes.
            if (response.contains("<qr_code>"))
                info.setQrCodeBytes(Base64.decode(cmd.getTagValue("qr_code"), Base64.DEFAULT));
            // A number tag that fails to parse throws, and the whole answer becomes null.
            if (response.contains("<remain>"))
                info.setRemain(Integer.parseInt(cmd.getTagValue("remain")));
            if (response.contains("<auth_pass>"))
                info.setAuthPass(Integer.parseInt(cmd.getTagValue("auth_pass")));
            if (response.contains("<error_code>"))
                info.setErrorCode(Integer.parseInt(cmd.getTagValue("error_code")));
            return info;
        }
        catch(Exception e){
            DebugLog.log(e);
        }
        return null;
    }

    /**
     * @brief authLogin.cgi at the controller's last connection address with query, then the user
     * name, password, remember flag and service keys, as the two step and security login calls send them
     */
    private String authLoginUrl(QCL_Server server, QBW_CommandResultController controller, String query) throws Exception {
        // The user name is URL-encoded and then passed through replaceBlank, while the password
        // goes through ezEncode instead of URL encoding.
        String user = CommonFunctions.replaceBlank(URLEncoder.encode(server.getUsername(), "UTF-8"));
        // The host is the controller's last connection address, so this URL is only meaningful
        // after login has recorded one.
        String connectAddr = QCL_BoxServerUtil.transferHostNameToIP(controller.getLastConnectionIP());
        return (server.getSSL().equals("1") ? "https://" : "http://") + connectAddr + ":" + controller.getLastConnectionPort()
                + "/cgi-bin/authLogin.cgi?" + query + "&user=" + user
                + "&pwd=" + QCL_PasswordEncode.ezEncode(server.getPassword())
                + "&remme=" + (server.getDoRememberPassword().equals("1") ? "1" : "0") + "&service=1&serviceKey=1";
    }

    private void initSystemLogin( QvrHttpServer server, boolean isQNE, QCL_Server origServer, QBW_CommandResultController controller, QtsHttpCancelController control ) throws Exception {
        DebugLog.log("[QNAP]---QVRStationAPI initSystemLogin()");

        try {
            // A profile that uses a QID on a server where isQNE is false logs into the system with
            // the QID token. All other cases use the normal credentials, with the QNE station type
            // when isQNE is true.
            if (!isQNE && QidLoginHelper.isQidLoginProfile(origServer)) {
                String qidAccessToken = resolveQidAccessToken(origServer.getQid());
                String qidUserId = resolveQidUserId(origServer);
                if (qidAccessToken.isEmpty() || qidUserId.isEmpty()) {
                    // No usable QID credential for this profile
                    controller.setErrorCode(1028);
                    mHttpSystem = null;
                    controller.setQdkSystem(mHttpSystem);
                    return;
                }
                if (origServer.getQidLoginUserId() == null || origServer.getQidLoginUserId().isEmpty()) {
                    origServer.setQidLoginUserId(qidUserId);
                }
                server.loginWithQnapId(QtsHttpStationType.QTS_HTTP_STATION_TYPE_SYSTEM, qidAccessToken, qidUserId, control);
            } else {
                QtsHttpStationType stationType = isQNE ? QtsHttpStationType.QTS_HTTP_STATION_TYPE_QNE : QtsHttpStationType.QTS_HTTP_STATION_TYPE_SYSTEM;
                server.login(stationType, control);
            }
            // On success mHttpSystem is set here and passed to the controller at the end; every
            // catch below sets it to null.
            mHttpSystem = (QtsHttpSystem) server.openSystem();
        } catch (QtsHttpQnapIdAuthorizationException e) {
            controller.setErrorCode(mapQnapIdAuthResult(e.getAccessTokenRet()));
            mHttpSystem = null;
            DebugLog.log(TAG + "initSystemLogin() QID rejected, access_token_ret=" + e.getAccessTokenRet());
        }catch (QtsHttpNeedTwoStepException e){
            // Code 49 makes login return so that two step verification can be asked for. The
            // server's available security-login types, the lost-phone flag and the emergency
            // counters are copied to the controller for that step.
            controller.setErrorCode(49);
            // A user with security login (approval, QR code, ...) gets the security-login page with these types.
            if (!e.getAuthTypes().isEmpty()) {
                QBW_SecurityLoginPrepare prepare = new QBW_SecurityLoginPrepare();
                prepare.last_auth_type = e.getLastAuthType();
                prepare.getAvailableTypeList().addAll(e.getAuthTypes());
                controller.setSecurityLoginPrepare(prepare);
            }
            controller.setLostPhone(e.getLostPhone());
            controller.setEmergencyTryCount(Integer.toString(e.getEmergencyTryCount()));
            controller.setEmergencyTryLimit(Integer.toString(e.getEmergencyTryLimit()));
            mHttpSystem = null;
            DebugLog.log("initSystemLogin() need LOGIN_NEED_TWO_STEP_VERIFICATION");
        }catch (QtsHttpNotAuthorizedException e){
            controller.setErrorCode(2);
            DebugLog.log("====Login fail LOGIN_CONNECT_TO_SERVER_FAILED===");
            mHttpSystem = null;
            DebugLog.log("initSystemLogin() QtsHttpNotAuthorizedException e:" + e);
        }catch(QtsHttpSSLCertificateException e){
            controller.setErrorCode(41);
            DebugLog.log("[QNAP]---" + "==== setRequest start to get QtsHttpSSLCertificateException");
            mHttpSystem = null;
            // Certificate and forced two step errors are rethrown after the code is set, so that
            // login's own catches end or classify the attempt. Every other failure is absorbed
            // here.
            throw e;
        }catch(QtsHttpForceTwoStepException e){
            DebugLog.log("[QNAP]---" + "==== setRequest start to get QtsHttpForceTwoStepException");
            controller.setErrorCode(134);
            mHttpSystem = null;
            throw e;
        }catch(QtsHttpForceSSLRedirectException e) {
            // A forced SSL redirect records code 129 together with the redirect address and port.
            controller.setErrorCode(129);
            controller.setRedirectIpAddress(e.getRedirectIPAddress());
            controller.setRedirectPort(e.getRedirectPort());
            DebugLog.log("[QNAP]---" + "==== setRequest start to get QtsHttpForceSSLRedirectException");
            mHttpSystem = null;
        }catch (Exception e){
            mHttpSystem = null;
            DebugLog.log("initSystemLogin() Exception e:" + e);
        }

        // Runs after success and after every absorbed failure, so the controller's system always
        // matches mHttpSystem. Rethrown errors skip this line.
        controller.setQdkSystem(mHttpSystem);
    }

    /**
     * @brief Two step verification
     * @param authInfo: the login information for QNAP Device
     * @param controller: use for record error code
     * @param twoStepVerifyType: type of two step verification
     * @return session
     */
    @Override
    public QCL_Session loginTwoStepVerification(QBW_AuthInfo authInfo, QBW_CommandResultController controller, int twoStepVerifyType) {
        QCL_Server server = authInfo != null ? authInfo.getServer() : null;
        // Routed to the server's cached instance, the same way login is.
        QVRStationAPI target = loginTargetFor(server);
        if (target != this) {
            return target.loginTwoStepVerification(authInfo, controller, twoStepVerifyType);
        }
        QCL_Session session = new QCL_Session();
        QCL_Server oneServer = authInfo.getServer();
        VlinkController1_1 vlinkController = authInfo.getVlinkController();
        // Uses the address and port that login recorded on the controller, not the auth info's
        // address list.
        String connectAddr = controller.getLastConnectionIP();
        String connectPort = controller.getLastConnectionPort();

        try{
            // Cloud link markers map to the loopback address, but loginMethod stays 0 on this
            // path.
            if (connectAddr.equalsIgnoreCase("my_qnap_cloud_link")||
                    connectAddr.equalsIgnoreCase("my_qnap_cloud_link_retry")) {
                connectAddr = "127.0.0.1";
            }

            // An empty address means no earlier attempt recorded one, so nothing is tried.
            if(connectAddr.equals(""))
                return session;
            else{
                QtsHttpServerInfo serverInfo = new QtsHttpServerInfo(QCL_BoxServerUtil.transferHostNameToIP(connectAddr),
                        oneServer.getUsername(), oneServer.getPassword(), oneServer.isSSL(), "", oneServer.getUniqueID(), oneServer.isSslCertificatePass());
                // The remember flag comes from the server; unlike login, no qtoken is attached.
                serverInfo.setRemember(oneServer.getDoRememberPassword().equals("1") ? true : false);
                mHttpServer = new QvrHttpServer(serverInfo, mContext);
                // Only the system port is set. The station on the same server is opened later
                // through openQVRStation.
                if(oneServer.isSSL()) {
                    mHttpServer.setSystemSSLPortNum(Integer.valueOf(connectPort));
                }
                else {
                    mHttpServer.setSystemPortNum(Integer.valueOf(connectPort));
                }
                // A verify string is set only for ANSWER and CODE; NORMAL logs in without one.
                if(twoStepVerifyType == TWO_STEP_VERIFY_BY_ANSWER)
                    mHttpServer.set2StepVerifyString(QtsHttpVerifyType.QTS_HTTP_VERIFY_TYPE_ANSWER, controller.getSecurityAnswer());
                else if(twoStepVerifyType == TWO_STEP_VERIFY_BY_CODE)
                    mHttpServer.set2StepVerifyString(QtsHttpVerifyType.QTS_HTTP_VERIFY_TYPE_CODE, controller.getSecurityCode());

                try {
                    if(twoStepVerifyType == TWO_STEP_VERIFY_BY_NORMAL)
                    {
                        mHttpServer.login(QtsHttpStationType.QTS_HTTP_STATION_TYPE_QVRPRO_STATION, new QtsHttpCancelController());
                    }
                    else
                        mHttpServer.loginBy2Step(QtsHttpStationType.QTS_HTTP_STATION_TYPE_QVRPRO_STATION, new QtsHttpCancelController());
                    mHttpSystem = (QtsHttpSystem)mHttpServer.openSystem();

                    // The qtoken the server issued is kept for the remember-password handling
                    // further down.
                    String remoteQtoken = mHttpSystem.getQtoken();
                    controller.setEmergencyTryCount(mHttpSystem.getEmergencyTryCount());
                    controller.setEmergencyTryLimit(mHttpSystem.getEmergencyTryLimit());
                    controller.setQdkSystem(mHttpSystem);
                    // Servers of host type 32 are checked against "1.0.0", all others against
                    // LOGIN_QVR_FW_LIMIT.
                    String minVersion = LOGIN_QVR_FW_LIMIT;
                    if(mServer.getHostType() == 32L)
                        minVersion = "1.0.0";
                    boolean isVersionOK = QCL_FirmwareParserUtil.validNASFWversion(minVersion, mHttpSystem.getSystemInfo().getFirmwareVersion());

                    if(!isVersionOK)
                    {
                        // A server with too old firmware has still been logged into, so a
                        // temporary session holding the opened station is logged out before code
                        // 11 is returned. That session has no server, so logout removes no cached
                        // instance; if opening the station throws, logout finds no station and
                        // only logs.
                        QCL_Session staleSession = new QCL_Session();
                        try {
                            staleSession.setExtraInfo(QVR_SDK, mHttpServer.openQVRStation());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        logout(staleSession, controller);
                        controller.setErrorCode(11);
                        DebugLog.log("====Login fail LOGIN_QVR_FW_LIMIT===");
                        return session;
                    }

                    String clientLocalIpAddr = QCL_NetworkCheck.getIPAddress(true);
                    if(clientLocalIpAddr.equals(""))
                        clientLocalIpAddr = QCL_NetworkCheck.getIPAddress(false);
                    // Here the admin flag and the sid come from the system, while login takes them
                    // from the station information.
                    session = new QCL_Session(oneServer.getName(), connectAddr, oneServer.getUsername(), oneServer.getPassword(), mHttpSystem.getIsAdmin().equals("1")?true:false,
                            mHttpSystem.getSid(), connectPort, oneServer.getSSL(), mHttpSystem.getSystemInfo().getFirmwareVersion(), clientLocalIpAddr);
                    session.setConnectiveType(QCL_NetworkCheck.getConnectiveType());
                    // A model name starting with "tgb", in any case, sets the session's to-go box
                    // flag and the server's QGenie flag; any other name clears both.
                    if(mHttpSystem.getSystemInfo().getDeviceModelName() != null && mHttpSystem.getSystemInfo().getDeviceModelName().toLowerCase().startsWith("tgb") )
                    {
                        session.setIsToGoBox(true);
                        oneServer.setIsQGenie(true);
                    } else {
                        session.setIsToGoBox(false);
                        oneServer.setIsQGenie(false);
                    }
                    session.setVerifiedPeriod(SystemClock.uptimeMillis());

                    // loginMethod is 0 on this path, even for a loopback connection.
                    session.setLoginMethod(0);
                    if(vlinkController != null && vlinkController.getCloudDeviceConnectionInfo() != null){
                        session.setVlinkId(vlinkController.getCloudDeviceConnectionInfo().getVlinkId());
                    }
                    else{
                        session.setVlinkId(oneServer.getVlinkId());
                    }
                    DebugLog.log("====loginTwoStepVerification Login success==");
                    oneServer.setLastConnectAddr(connectAddr);
                    oneServer.setLastConnectType(controller.getLastConnectIPType());
                    oneServer.setLastConnectPort(connectPort);
                    oneServer.cleanLoginRelatedList();
                    oneServer.setFWversoin(mHttpSystem.getSystemInfo().getFirmwareVersion());
                    oneServer.setModelName(mHttpSystem.getSystemInfo().getModelName());
                    oneServer.setInternalModelName(mHttpSystem.getSystemInfo().getInternalModelName());
                    oneServer.setDisplayModelName(mHttpSystem.getSystemInfo().getDisplayModelName());

                    DebugLog.log("qtoken: " + SensitiveUrlSanitizer.describeSecret(remoteQtoken));
                    // With remember on, a non-empty qtoken replaces the stored one and an empty
                    // one keeps it. With remember off the stored qtoken is cleared.
                    if(oneServer.getDoRememberPassword().equals("1")) {
                        if( remoteQtoken != null && remoteQtoken.length() > 0 ){
                            oneServer.setQtoken( remoteQtoken );
                        }
                    }else {
                        oneServer.setQtoken("");
                    }

                    if(session.getSSL().equals("https://")) {
                        oneServer.setHasSSLLoginPass(true);
                    }

                    oneServer.setSameNasConfirmSuccess(true);

                    // Only positive ports from the cloud link connection replace stored ones,
                    // whereas login copies them without a check.
                    if(vlinkController != null){
                        if(vlinkController.getCloudDeviceConnectionInfo().getInternalPort() > 0)
                            oneServer.setInternalHttpPort(vlinkController.getCloudDeviceConnectionInfo().getInternalPort());
                        if(vlinkController.getCloudDeviceConnectionInfo().getInternalSslPort() > 0)
                            oneServer.setInternalHttpsPort(vlinkController.getCloudDeviceConnectionInfo().getInternalSslPort());
                    }

                    if(vlinkController != null){
                        if(vlinkController.getCloudDeviceConnectionInfo().getExternalPort() > 0)
                            oneServer.setExternalHttpPort(vlinkController.getCloudDeviceConnectionInfo().getExternalPort());
                        if(vlinkController.getCloudDeviceConnectionInfo().getExternalSslPort() > 0)
                            oneServer.setExternalHttpsPort(vlinkController.getCloudDeviceConnectionInfo().getExternalSslPort());
                    }

                    // 2-step verify with http/https
                    if(oneServer.getInternalHttpPort() > 0) {
                        oneServer.setSystemPort(Integer.toString(oneServer.getInternalHttpPort()));
                    }
                    else {
                        // Here the loopback address, rather than the connect IP type used in
                        // login, selects the SYSTEM_PORT constants.
                        if (oneServer.getSSL().equals("0")) {
                            String sysPort = connectPort;
                            if (connectAddr.equals("127.0.0.1")) {
                                sysPort = QCL_QNAPCommonResource.SYSTEM_PORT_SSL_OFF;
                            }
                            oneServer.setSystemPort(sysPort);
                        }
                    }

                    // 2-step verify with http/https
                    if(oneServer.getInternalHttpsPort() > 0) {
                        oneServer.setSystemSSLPort(Integer.toString(oneServer.getInternalHttpsPort()));
                    }
                    else {
                        if (oneServer.getSSL().equals("1")) {
                            String sysPort = connectPort;
                            if (connectAddr.equals("127.0.0.1")) {
                                sysPort = QCL_QNAPCommonResource.SYSTEM_PORT_SSL_ON;
                            }
                            oneServer.setSystemSSLPort(sysPort);
                        }
                    }

                    if(oneServer.getSSL().equals("1")) {
                        CertificateHelper.addWhiteList(oneServer.getUniqueID());
                    }

                    session.setServer(oneServer);

                    // A cancelled login returns the session without the station attached and
                    // without storing it in mSession.
                    if(controller.isCancelled()) {
                        return session;
                    }

                    // 135 is set even on success when the system is open. The session's sid, not
                    // this code, is what loginWithSecurityLogin tests.
                    if( mHttpSystem != null ){
                        controller.setErrorCode(135);
                    }

                    // The station is opened last and stored in both extras, as in login. If it is
                    // null the session holds no station, and the forwarders then return their
                    // defaults.
                    if (mHttpServer != null) {
                        mQVRStation = (QVRStation) mHttpServer.openQVRStation();
                        if (mQVRStation != null) {
                            mQVRStationInfo = mQVRStation.getStationInformation();
                            session.setExtraInfo(QVR_SDK, mQVRStation);
                            session.setExtraInfo("QVRStationInfo", mQVRStationInfo);
                        }
                    }

                    mSession = session;
                    DebugLog.log("====Login SUCCESS===");

                } catch (QtsHttpNeedTwoStepException e) {
                    // A second factor that is still required records 49 and the counters, as
                    // initSystemLogin does, but no security-login types.
                    if( e != null ){
                        controller.setErrorCode(49);
                        controller.setLostPhone(e.getLostPhone());
                        controller.setEmergencyTryCount(Integer.toString(e.getEmergencyTryCount()));
                        controller.setEmergencyTryLimit(Integer.toString(e.getEmergencyTryLimit()));
                        DebugLog.log("====Login fail QtsHttpNeedTwoStepException===");
                    }
                }
                catch (QtsHttpNotAuthorizedException e) {
                    // On this path an unauthorized answer is code 3, while initSystemLogin maps
                    // the same exception to 2.
                    controller.setErrorCode(3);
                    DebugLog.log("====Login fail WRONG_USERNAME_OR_PASSWORD===");
                }
                catch (QtsHttpStationNotEnabledException e) {
                    controller.setErrorCode(135);
                }
                catch(Exception e)
                {
                    // Other failures are only printed; the controller keeps its previous code and
                    // the empty session is returned.
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return session;
    }

    @Override
    public int getQsyncSid(QCL_Session o, QBW_CommandResultController controller) {
        // No Qsync sid is obtained for this station; the result is always 0.
        return 0;
    }

    @Override
    public boolean qsyncLogout(QCL_Session session, QBW_CommandResultController controller) {
        // Qsync logout is not supported here and reports false without a request.
        return false;
    }

    @Override
    public boolean isInstallStationVolumeSelectable(QBW_CommandResultController controller) {
        // The install and enable methods below make no request and always return false.
        return false;
    }

    @Override
    public boolean installStation(Object volumeInfo, String appName, QBW_CommandResultController controller, QBW_ProgressUpdateCallback progressUpdateCallback) {
        return false;
    }

    @Override
    public boolean installStation(Object volumeInfo, String appName, QBW_CommandResultController controller, Handler progressUpdateCallback) {
        return false;
    }

    @Override
    public boolean enableStation(Object volumeInfo, QBW_CommandResultController controller, QBW_ProgressUpdateCallback progressUpdateCallback) {
        return false;
    }

    @Override
    public boolean enableStation(Object volumeInfo, QBW_CommandResultController controller, Handler progressUpdateCallback) {
        return false;
    }

    @Override
    public boolean logout(QCL_Session session, QBW_CommandResultController controller) {
        // Drop the cached per-server instance so the next login starts fresh.
        if (session != null && session.getServer() != null) {
            // The cached instance is removed before the station's logout, so it is dropped even if
            // that logout fails.
            String uid = session.getServer().getUniqueID();
            if (uid != null && !uid.isEmpty()) sLoginInstances.remove(uid);
        }
        DebugLog.log(TAG + "QVRStationAPI logout()");
        QVRStation qvrStation = (QVRStation) session.getExtraInfo(QVR_SDK);
        if(qvrStation != null){
            try {
                // True only when the station's logout returns without throwing. Unlike logout(),
                // the session manager's sessions are not released here.
                qvrStation.logout();
                return true;
            }
            catch (Exception e){
                e.printStackTrace();
                return false;
            }
        }
        else{
            DebugLog.log(TAG + "QVRStation is null, should qvrStation logout.");
            return false;
        }
    }

    /**
     * @brief verify login status of authentication of QNAP Device
     * @param session: session information for qvrStation, which include IP address, port, username, sid etc.
     * @param commandResultController: use for record error code
     * @return verify true/false means has login in success
     */
    @Override
    public boolean verify(QCL_Session session, QBW_CommandResultController commandResultController) {
        try{
            // Returns false with code 2 when there is no host, no response or an exception. Code 3
            // is set only when the server answered with authPassed other than 1.
            String serverHost = session.getServerHost();

            if(!TextUtils.isEmpty(serverHost)) {
                // The sid is appended unencoded. getSSL() supplies the scheme prefix, and
                // getPort() is appended directly after the host.
                String destUrl = session.getSSL() + serverHost + session.getPort() + "/cgi-bin/authLogin.cgi?sid=" + session.getSid();
                DebugLog.log("destUrl: " + SensitiveUrlSanitizer.sanitize(destUrl));
                String response;
                if(session.getSSL().equals("http://")) {
                    response = setRequest(session, null, destUrl, true, commandResultController);
                }else {
                    response = setRequest(session, null, destUrl, false, commandResultController);
                }
                DebugLog.log("response length: " + (response == null ? 0 : response.length()));

                if(response!= null && response.length() >0){
                    CommonFunctions cmd = new CommonFunctions(response.toString());
                    // A missing or non-numeric authPassed makes parseInt throw, which ends in code
                    // 2.
                    if (Integer.parseInt(cmd.getTagValue("authPassed")) == 1) {
                        session.setAdmin(cmd.getTagValue("isAdmin").equals("1")?true:false);
                        // A successful check renews the verified timestamp that login set.
                        session.setVerifiedPeriod(SystemClock.uptimeMillis());
                        if (commandResultController != null) {
                            commandResultController.setErrorCode(0);
                        }
                        return true;
                    }
                    else {
                        if(commandResultController != null) {
                            commandResultController.setErrorCode(3);
                        }
                    }
                    return false;
                }
            }
        }
        catch(Exception e){
            DebugLog.log(e);
        }
        if(commandResultController != null)
            commandResultController.setErrorCode(2);
        return false;
    }

    /*
     * @brief get station installation status
     * @param commandResultController: use for record error code
     * @return installation status
     */
    @Override
    public int getStationInstallStatus(QBW_CommandResultController commandResultController) {
        // There is no catch here: without a session the dereference throws to the caller.
        DebugLog.log(TAG + "setRuleInfo()");
        QVRStation qvrStation = (QVRStation)getQVRProSession().getExtraInfo(QVR_SDK);
        // 3 when the station reports a surveillance server, otherwise 4.
        boolean bInstall = qvrStation.isSurveillanceServer();
        if(bInstall)
        {
            return 3;
        }
        return 4;
    }

    /**
     * @brief enabling the web server is not supported
     * @return always false
     */
    @Override
    public boolean enableWebServer(Object target, QBW_CommandResultController controller) {
        DebugLog.log(TAG + "enableWebService()");
        return false;
    }

    @Override
    public boolean validateStationStatus(QCL_Session session, QBW_CommandResultController controller) {
        // Always reports the station as valid, without a request.
        return true;
    }

    /**
     * @brief ask the device to mail a security code for two step login
     * @param server: server information
     * @param commandResultController: use for record error code
     * @return the send_result value of the response, or 0
     */
    @Override
    public int sendSecurityCodeByMail(QCL_Server server, QBW_CommandResultController commandResultController) {

        // Builds the authLogin.cgi send_mail request by hand on the controller's last connection,
        // with force_to_check_2sv=1 and the remember flag.
        String rememberParam = "&remme=" + ((server.getDoRememberPassword().equals("1"))? "1":"0");
        String password = "&pwd=" + QCL_PasswordEncode.ezEncode(server.getPassword());
        String connectAddr = commandResultController.getLastConnectionIP();
        String connectPort = commandResultController.getLastConnectionPort();
        String httpType  = server.getSSL().equals("1") ? "https://" : "http://";
        boolean bHttp = server.getSSL().equals("1") ? false : true;
        String destUrl = "";
        if (server == null)
            return 0;
        try {
            String user = URLEncoder.encode(server.getUsername(), "UTF-8");
            user = CommonFunctions.replaceBlank(user);

            connectAddr = QCL_BoxServerUtil.transferHostNameToIP(connectAddr);
            destUrl = httpType + connectAddr + ":" + connectPort + "/cgi-bin/authLogin.cgi?send_mail=1" +
                            "&user=" + user + password
                            + "&service=1&serviceKey=1&force_to_check_2sv=1" + rememberParam;

            DebugLog.log("destUrl: " + SensitiveUrlSanitizer.sanitize(destUrl));
            // loginMethod 0 selects the 30 s timeouts.
            String response =  setRequest(null, server, destUrl, bHttp, 0, commandResultController);

            String result = "";
            if( response.length() > 0 ){
                CommonFunctions cmd = new CommonFunctions(response.toString());
                if( response.contains("send_result") )
                    result = cmd.getTagValue("send_result");

                // Missing emergency counters are stored on the controller as "0", so earlier
                // values are overwritten in every case.
                String emergencyTryCount = "0";
                if( response.contains("emergency_try_count") )
                    emergencyTryCount = cmd.getTagValue("emergency_try_count");

                String emergencyTryLimit = "0";
                if( response.contains("emergency_try_limit") )
                    emergencyTryLimit = cmd.getTagValue("emergency_try_limit");

                DebugLog.log(" sendSecurityCodeByMail emergencyTryCount:" + emergencyTryCount);
                DebugLog.log(" sendSecurityCodeByMail emergencyTryLimit:" + emergencyTryLimit);
                commandResultController.setEmergencyTryCount(emergencyTryCount);
                commandResultController.setEmergencyTryLimit(emergencyTryLimit);

                // send_result becomes the return value. If it is absent the result is 0, and a
                // value that is not a number throws and also gives 0.
                if( result != null && !result.isEmpty() )
                    return Integer.parseInt(result);
                else
                    return 0;
            }else {
                return 0;
            }
        }
        catch(Exception e){
            DebugLog.log(e);
        }
        return 0;
    }

    /**
     * @brief get the security question of the device, for two step login
     * @param server: server information
     * @param commandResultController: use for record error code
     * @return question text
     */
    @Override
    public String getSecurityQuestion(QCL_Server server, QBW_CommandResultController commandResultController) {
        boolean bHttp = server.getSSL().equals("1") ? false : true;

        if(server == null)
            return "";
        try{
            // force_to_check_2sv and the question language are appended after the common
            // authLogin.cgi parameters.
            String destUrl = authLoginUrl(server, commandResultController, "get_question=1")
                            + "&force_to_check_2sv=1"
                            + "&q_lang=" +
                            CommonFunctions.securityQuestionLanguageMapping();

            DebugLog.log("destUrl: " + SensitiveUrlSanitizer.sanitize(destUrl));
            String response =  setRequest(null, server, destUrl, bHttp, 0, commandResultController);

            if(response.length() > 0 ){
                CommonFunctions cmdFun = new CommonFunctions(response.toString());
                cmdFun.getTagValue("authPassed");  // this flag will be 0 since user not login yet.

                // Any number other than "4", including the "0" default used when the tag is
                // missing, returns the system question text, which is "" if that tag is absent
                // too.
                String questionNo = "0";
                if( response.contains("security_question_no") )
                    questionNo = cmdFun.getTagValue("security_question_no");

                String questionText = "";
                if( response.contains("security_question_text") )
                    questionText = cmdFun.getTagValue("security_question_text");

                String systemQuestionText = "";
                if( response.contains("system_question_text") )
                    systemQuestionText = cmdFun.getTagValue("system_question_text");

                // Question_no = 4, means custom question.
                if( questionNo.equalsIgnoreCase("4") )
                    return questionText;
                else
                    return systemQuestionText;
            }else {
                return "";
            }
        }
        catch(Exception e){
            DebugLog.log(e);
        }
        return "";
    }

    @Override
    public void updateQDKServerInfo(QCL_Session session) {
        // Pushes the session's current host, SSL flag and port into the stored station, so its
        // later requests go to that address. Sessions without a station are ignored.
        QVRStation qvrStation = (QVRStation)session.getExtraInfo(QVR_SDK);
        if(qvrStation != null) {
            String serverHost = session.getServerHost();
            qvrStation.updateHostNameAndPort(serverHost, session.getServer().isSSL(), session.getPortInt());
        }
    }

    public boolean isAdmin(QCL_Session session) {
        // Prefers the flag of the live system whenever a system login exists, even if the session
        // says otherwise. The session's flag is used only when mHttpSystem is null.
        if (mHttpSystem != null) {
            return isAdmin();
        }
        else if (session != null) {
            return session.isAdmin();
        }
        else {
            return false;
        }
    }

    public boolean isAdmin(){
        try {
            if(mHttpSystem != null){
                // "1" in any case means admin. A missing system or any exception gives false.
                return mHttpSystem.getIsAdmin().equalsIgnoreCase("1") ? true : false;
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    public Map<String, Object> patchViewInfo(QMatrixViewInfo matrixViewInfo){
        Map<String, Object> resultsList = new HashMap<String, Object>();
        try{
            DebugLog.log(TAG + "patchViewInfo()");
            // Forwards the view info and returns the station's result map, or an empty map on
            // failure.
            resultsList = ((QVRStation)getQVRProSession().getExtraInfo(QVR_SDK)).patchViewInfo(matrixViewInfo);
        }
        catch(Exception e ){
            e.printStackTrace();
        }
        return resultsList;
    };

    public Map<String, Object> getFaceProfileList(String faceId){
        Map<String, Object> resultsList = new HashMap<String, Object>();
        try{
            DebugLog.log(TAG + "getFaceProfileList()");
            // A QtsHttpException returns null, while any other exception returns the empty map.
            resultsList = ((QVRStation)getQVRProSession().getExtraInfo(QVR_SDK)).getFaceProfileList(faceId);
        }
        catch(QtsHttpException e ){
            return null;
        }
        catch(Exception e ){
            e.printStackTrace();
        }
        return resultsList;
    };

    public Map<String, Object> queryFaceProfile(String group, String id){
        Map<String, Object> resultsList = new HashMap<String, Object>();
        try{
            DebugLog.log(TAG + "queryFaceProfile()");
            // Forwards group and id to getFaceProfile; an empty map on failure.
            resultsList = ((QVRStation)getQVRProSession().getExtraInfo(QVR_SDK)).getFaceProfile(group, id);
        }
        catch(Exception e ){
            e.printStackTrace();
        }
        return resultsList;
    };

    public Map<String, Object> queryFaceProfileActivities(String group, String id){
        Map<String, Object> resultsList = new HashMap<String, Object>();
        try{
            DebugLog.log(TAG + "queryFaceProfileActivities()");
            // An empty map on failure, otherwise the station's activity map for the profile.
            resultsList = ((QVRStation)getQVRProSession().getExtraInfo(QVR_SDK)).getFaceProfileActivities(group, id);
        }
        catch(Exception e ){
            e.printStackTrace();
        }
        return resultsList;
    };

    public Map<String, Object> doFaceProfileAction(Map<String, Object> venishParms, String Action, String group, String id){
        Map<String, Object> resultsList = new HashMap<String, Object>();
        try{
            DebugLog.log(TAG + "DoFaceProfile()");
            // Parameters and action are passed through unchanged; an empty map on failure.
            resultsList = ((QVRStation)getQVRProSession().getExtraInfo(QVR_SDK)).doFaceProfileAction(venishParms, Action, group, id);
        }
        catch(Exception e ){
            e.printStackTrace();
        }
        return resultsList;
    };

    public Map<String, Object> FacePhotoUpload(String fileName, String geoPose){
        Map<String, Object> resultsList = new HashMap<>();
        try{
            DebugLog.log(TAG + "FacePhotoUpload()");
            // The file name and pose are passed through; an empty map on failure.
            resultsList = ((QVRStation)getQVRProSession().getExtraInfo(QVR_SDK)).FacePhotoUpload(fileName, geoPose);
        }
        catch(Exception e ){
            e.printStackTrace();
        }
        return resultsList;
    };

    public ArrayList getFaceProfileGroupList(String name){
        ArrayList resultsList = new ArrayList();
        try{
            DebugLog.log(TAG + "getFaceProfileGroupList()");
            // An empty list on failure, otherwise the station's group list for the name.
            resultsList = ((QVRStation)getQVRProSession().getExtraInfo(QVR_SDK)).getFaceProfileGroupList(name);
        }
        catch(Exception e ){
            e.printStackTrace();
        }
        return resultsList;
    };

    public ArrayList getRuleList(){
        ArrayList resultsList = new ArrayList();
        try{
            DebugLog.log(TAG + "getRuleList()");
            // An empty list on failure.
            resultsList = ((QVRStation)getQVRProSession().getExtraInfo(QVR_SDK)).getRuleList();
        }
        catch(Exception e ){
            e.printStackTrace();
        }
        return resultsList;
    };

    public boolean setRuleInfo(String ruleID, int isDelete, int isEnable, boolean isChangeName)
    {
        try {
            DebugLog.log(TAG + "setRuleInfo()");
            // false on any failure, including the case of no session.
            return ((QVRStation) getQVRProSession().getExtraInfo(QVR_SDK)).setRuleInfo(ruleID, isDelete, isEnable, isChangeName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public ArrayList<Map<String, Object>> getRuleOperation(){
        ArrayList<Map<String, Object>> resultsList = new ArrayList<>();
        try{
            DebugLog.log(TAG + "getRuleOperation()");
            // An empty list on failure.
            resultsList = ((QVRStation)getQVRProSession().getExtraInfo(QVR_SDK)).getRuleOperation();
        }
        catch(Exception e ){
            e.printStackTrace();
        }
        return resultsList;
    };

    public Map<String, Object> QueryAiMetaData(Map<String, Object> queryTable){
        Map<String, Object> resultsList = null;
        try{
            DebugLog.log(TAG + "QueryAiMetaData()");
            // Returns null on failure, unlike the neighbouring query methods that return an empty
            // map.
            resultsList = ((QVRStation)getQVRProSession().getExtraInfo(QVR_SDK)).QueryAiMetaData(queryTable);
        }
        catch(Exception e ){
            e.printStackTrace();
        }
        return resultsList;
    };

    public Map<String, Object> QueryIVAInfoTask(){
        Map<String, Object> resultsList = new HashMap<>();
        try{
            DebugLog.log(TAG + "QueryIVAInfoTask()");
            // The smart search and AI methods below each forward one call and return an empty map
            // on failure.
            resultsList = ((QVRStation)getQVRProSession().getExtraInfo(QVR_SDK)).QueryIVAInfoTask();
        }
        catch(Exception e ){
            e.printStackTrace();
        }
        return resultsList;
    };

    public Map<String, Object> QuerySmartSearchTask(){
        Map<String, Object> resultsList = new HashMap<>();
        try{
            DebugLog.log(TAG + "QuerySmartSearchTask()");
            resultsList = ((QVRStation)getQVRProSession().getExtraInfo(QVR_SDK)).QuerySmartSearchTask();
        }
        catch(Exception e ){
            e.printStackTrace();
        }
        return resultsList;
    };

    public Map<String, Object> QuerySmartSearchResult(String TaskId){
        Map<String, Object> resultsList = new HashMap<>();
        try{
            DebugLog.log(TAG + "QuerySmartSearchTaskResult()");
            resultsList = ((QVRStation)getQVRProSession().getExtraInfo(QVR_SDK)).QuerySmartSearchResult(TaskId);
        }
        catch(Exception e ){
            e.printStackTrace();
        }
        return resultsList;
    };

    public Map<String, Object> DoSmartSearchAction(String TaskId, String Action){
        Map<String, Object> resultsList = new HashMap<>();
        try{
            DebugLog.log(TAG + "DoSmartSearch()");
            resultsList = ((QVRStation)getQVRProSession().getExtraInfo(QVR_SDK)).DoSmartSearchAction(TaskId, Action);
        }
        catch(Exception e ){
            e.printStackTrace();
        }
        return resultsList;
    };

    public Map<String, Object> CreateSmartSearch(String json){
        Map<String, Object> resultsList = new HashMap<>();
        try{
            DebugLog.log(TAG + "CreateSmartSearch()");
            resultsList = ((QVRStation)getQVRProSession().getExtraInfo(QVR_SDK)).CreateSmartSearch(json);
        }
        catch(Exception e ){
            e.printStackTrace();
        }
        return resultsList;
    };

    public Map<String, Object> AiAskByPhoto(byte[] rawImage, String PromptContext){
        Map<String, Object> resultsList = new HashMap<>();
        try{
            DebugLog.log(TAG + "AiAskByPhoto()");
            resultsList = ((QVRStation)getQVRProSession().getExtraInfo(QVR_SDK)).AiAskByPhoto(rawImage, PromptContext);
        }
        catch(Exception e ){
            e.printStackTrace();
        }
        return resultsList;
    };

    public Map<String, Object> QueryFacePersonNameGroupList(String sidValue){
        Map<String, Object> resultsList = new HashMap<>();
        try{
            DebugLog.log(TAG + "QueryFacePersonNameGroupList()");
            resultsList = ((QVRStation)getQVRProSession().getExtraInfo(QVR_SDK)).QueryFacePersonNameGroupList(sidValue);
        }
        catch(Exception e ){
            e.printStackTrace();
        }
        return resultsList;
    };

    public Map<String, Object> getNatsToken(){
        Map<String, Object> resultsList = new HashMap<>();
        try{
            DebugLog.log(TAG + "getNatsToken()");
            // An empty map on failure, otherwise the station's token map.
            resultsList = ((QVRStation)getQVRProSession().getExtraInfo(QVR_SDK)).getNatsToken();
        }
        catch(Exception e ){
            e.printStackTrace();
        }
        return resultsList;
    };

    public String buildNatsWebsocketUrl(String host){
        try{
            // "" on failure, otherwise the URL the station builds for the given host.
            return ((QVRStation)getQVRProSession().getExtraInfo(QVR_SDK)).buildNatsWebsocketUrl(host);
        }
        catch(Exception e ){
            e.printStackTrace();
        }
        return "";
    };

    public String buildNatsTcpUrl(){
        try{
            // "" on failure.
            return ((QVRStation)getQVRProSession().getExtraInfo(QVR_SDK)).buildNatsTcpUrl();
        }
        catch(Exception e ){
            e.printStackTrace();
        }
        return "";
    };

    public Map<String, Object> IVACmd(String cmd, String serialNumber, String channelId, Map<String, Object> jsonData){
        Map<String, Object> resultsList = new HashMap<>();
        try{
            DebugLog.log(TAG + "IVACmd() cmd:" + cmd);
            // The command, serial number, channel and JSON data are passed through unchanged; an
            // empty map on failure.
            resultsList = ((QVRStation)getQVRProSession().getExtraInfo(QVR_SDK)).IVACmd(cmd, serialNumber, channelId, jsonData);
        }
        catch(Exception e ){
            e.printStackTrace();
        }
        return resultsList;
    };

    public String getFaceResultImageUri(String faceid,String FileName){
        String resultImageUri = "";
        try{
            DebugLog.log(TAG + "getFaceResultImageUri()");
            // "" on failure, otherwise the station's URI for the face result file.
            resultImageUri = ((QVRStation)getQVRProSession().getExtraInfo(QVR_SDK)).getFaceResultImageUri(faceid, FileName);
        }
        catch(Exception e ){
            e.printStackTrace();
        }
        return resultImageUri;
    };

    public String getIVAProfileImageUri(String profileid, String imageName,String imageSize){
        String ImageUri = "";
        try{
            DebugLog.log(TAG + "getIVAProfileImageUri()");
            // "" on failure.
            ImageUri = ((QVRStation)getQVRProSession().getExtraInfo(QVR_SDK)).getIVAProfileImageUri(profileid, imageName,imageSize);
        }
        catch(Exception e ){
            e.printStackTrace();
        }
        return ImageUri;
    };


    public String getFaceInsightProfileImageUri(String profileid, String imageName){
        String ImageUri = "";
        try{
            DebugLog.log(TAG + "getFaceInsightProfileImageUri()");
            // "" on failure.
            ImageUri = ((QVRStation)getQVRProSession().getExtraInfo(QVR_SDK)).getFaceInsightProfileImageUri(profileid, imageName);
        }
        catch(Exception e ){
            e.printStackTrace();
        }
        return ImageUri;
    };

    private void updateLoginStatusToUI( QBW_LoginStatusListener loginStatusListener, String connectAddr, String connectPort,
                                        int myQNAPcloudLinkVersion, int myQNAPcloudLinkConnectType){

        // Needs a listener, an address and a port; otherwise nothing is shown.
        if(loginStatusListener != null && !TextUtils.isEmpty(connectAddr) && !TextUtils.isEmpty(connectPort) && loginStatusListener != null) {

            try {
                // Show the myQNAPcloud Link connection type instead of the local address
                String mTempIP = connectAddr;
                // Cloud link markers and the loopback address are shown as the connection type
                // string built from the link version and connect type instead of an address. Every
                // value then goes through transferHostNameToIP before the listener gets it.
                if (mTempIP.equalsIgnoreCase("my_qnap_cloud_link") ||
                        mTempIP.equalsIgnoreCase("my_qnap_cloud_link_retry"))
                    mTempIP = "127.0.0.1";

                if (mTempIP.equalsIgnoreCase("127.0.0.1")) {
                    mTempIP = QCL_CloudLinkUtil.getConnectTypeDisplayString(myQNAPcloudLinkVersion, myQNAPcloudLinkConnectType);
                }

                mTempIP = QCL_BoxServerUtil.transferHostNameToIP(mTempIP);

                DebugLog.log("0916 display : " + mTempIP);

                loginStatusListener.notifyConnectionTypeChange(mTempIP);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
