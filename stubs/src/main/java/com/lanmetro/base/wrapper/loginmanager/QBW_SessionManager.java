// Stand-in for the maker's login library (com.lanmetro.base.wrapper): gets and keeps one session per server.
package com.lanmetro.base.wrapper.loginmanager;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_AuthInfo;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_ProbeUserInfo;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SecurityLoginInfo;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SessionManagerConfiguration;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_CommonFunctions;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.debugtools.DebugLog;
import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.QtsHttpConnection;
import com.zendavel.qdk.qtshttp.QtsHttpResponse;
import com.zendavel.qdk.qtshttp.QtsHttpSession;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.function.BiFunction;

/**
 * Gets sessions for server profiles by calling the configured station API (QBW_AuthenticationAPI)
 * with the addresses of the profile, and keeps the session of each server (by unique id) until it
 * is removed. A kept session is handed out again; with forced verification it is first checked on
 * the server, and forced login never reuses one. A login without password first asks the server
 * about the user (error 261, see probeUser).
 */
public class QBW_SessionManager {
    private static final QBW_SessionManager sInstance = new QBW_SessionManager();
    private static boolean sSupportQNELogin = false;
    private static boolean sSupportQuickChangeIp = false;

    private QBW_SessionManagerConfiguration mConfiguration;
    private QBW_LoginStatusListener mLoginStatusListener;
    private boolean mForceSessionVerify = false;
    private boolean mForceLogin = false;
    private final HashMap<String, QCL_Session> mSessions = new HashMap<>();

    public static QBW_SessionManager getSingletonObject() {
        return sInstance;
    }

    /** Allows logins to QNE hosts. */
    public static void setSupportQNELogin(boolean support) {
        sSupportQNELogin = support;
    }

    public static boolean isSupportQNELogin() {
        return sSupportQNELogin;
    }

    /** Allows a login to go on with a LAN address the LAN search found for the NAS. */
    public static void setSupportQuickChangeIp(boolean support) {
        sSupportQuickChangeIp = support;
    }

    public static boolean isSupportQuickChangeIp() {
        return sSupportQuickChangeIp;
    }

    /** Sets the station API and listener used by later logins. */
    public synchronized void init(QBW_SessionManagerConfiguration configuration) {
        mConfiguration = configuration;
        if (configuration != null && configuration.getLoginStatusListener() != null) {
            mLoginStatusListener = configuration.getLoginStatusListener();
        }
    }

    public synchronized boolean isInited() {
        return mConfiguration != null && mConfiguration.getAuthenticationAPI() != null;
    }

    /** Drops the configuration; init must be called again before the next login. */
    public synchronized void resetConfiguration() {
        mConfiguration = null;
    }

    public synchronized void setLoginStatusListener(QBW_LoginStatusListener listener) {
        mLoginStatusListener = listener;
    }

    /** When set, a kept session is checked on the server before it is handed out. */
    public synchronized void setForceSessionVerify(boolean force) {
        mForceSessionVerify = force;
    }

    /** When set, the next acquire logs in again instead of handing out a kept session. */
    public synchronized void setForceLogin(boolean force) {
        mForceLogin = force;
    }

    /** A session for server: the kept one, else a login over the profile's addresses. */
    public QCL_Session acquireSession(QCL_Server server, QBW_CommandResultController controller) {
        return acquireSession(server, controller, false);
    }

    /** Same as acquireSession(server, controller); with verify a kept session is checked first. */
    public QCL_Session acquireSession(QCL_Server server, QBW_CommandResultController controller, boolean verify) {
        QCL_Session kept = reusableSession(server, controller, verify);
        if (kept != null) {
            return kept;
        }
        return login(server, buildIPInfoList(server), controller);
    }

    /** A session for server logging in at the given address only (all addresses when it has none). */
    public QCL_Session acquireSession(QCL_Server server, QCL_IPInfoItem item, QBW_CommandResultController controller) {
        if (item == null || item.getAddress().isEmpty()) {
            return acquireSession(server, controller);
        }
        ArrayList<QCL_IPInfoItem> items = new ArrayList<>();
        items.add(item);
        return login(server, items, controller);
    }

    /** Goes on with a login at item, then at the profile's other addresses. */
    public QCL_Session continueLogin(QCL_Server server, QCL_IPInfoItem item, QBW_CommandResultController controller) {
        ArrayList<QCL_IPInfoItem> items = new ArrayList<>();
        if (item != null && !item.getAddress().isEmpty()) {
            items.add(item);
        }
        for (QCL_IPInfoItem other : buildIPInfoList(server)) {
            if (item == null || !other.getAddress().equalsIgnoreCase(item.getAddress())) {
                items.add(other);
            }
        }
        return login(server, items, controller);
    }

    /** Logs in again with the second factor of verifyBy (code or answer kept in the controller). */
    public QCL_Session acquireSessionTwoStepVerification(QCL_Server server, QBW_CommandResultController controller, int verifyBy) {
        return login(server, buildIPInfoList(server), controller,
                (api, auth) -> api.loginTwoStepVerification(auth, controller, verifyBy));
    }

    /** Asks the station API for the result of a security login (QR code, approval, ...). */
    public QCL_Session acquireSessionTwoStepVerification(QCL_Server server, QBW_CommandResultController controller, QBW_SecurityLoginInfo info) {
        return login(server, buildIPInfoList(server), controller,
                (api, auth) -> api.loginWithSecurityLogin(auth, info, controller));
    }

    /** Forgets session (and any kept copy with its sid). */
    public synchronized void removeSession(QCL_Session session) {
        if (session == null) {
            return;
        }
        Iterator<Map.Entry<String, QCL_Session>> it = mSessions.entrySet().iterator();
        while (it.hasNext()) {
            QCL_Session kept = it.next().getValue();
            if (kept == session || (!session.getSid().isEmpty() && session.getSid().equals(kept.getSid()))) {
                it.remove();
            }
        }
    }

    /** Forgets the session kept for server. */
    public synchronized void removeAllSession(QCL_Server server) {
        if (server != null) {
            mSessions.remove(server.getUniqueID());
        }
    }

    /** Forgets the session kept for server (after its logout). */
    public void releaseAllSessions(QCL_Server server, QBW_CommandResultController controller) {
        removeAllSession(server);
    }

    /** Forgets every kept session. */
    public synchronized void releaseAllSessions() {
        mSessions.clear();
    }

    /** The session kept for server, null when none. */
    public synchronized QCL_Session getSession(QCL_Server server) {
        return server != null ? mSessions.get(server.getUniqueID()) : null;
    }

    private QCL_Session reusableSession(QCL_Server server, QBW_CommandResultController controller, boolean verify) {
        QCL_Session kept;
        boolean check;
        synchronized (this) {
            if (mForceLogin) {
                return null;
            }
            kept = mSessions.get(server.getUniqueID());
            check = verify || mForceSessionVerify;
        }
        if (kept == null || !kept.isValid()) {
            return null;
        }
        QBW_AuthenticationAPI api = api(controller);
        if (check && (api == null || !api.verify(kept, controller))) {
            removeAllSession(server);
            return null;
        }
        if (controller != null) {
            controller.setErrorCode(0);
        }
        return kept;
    }

    private QCL_Session login(QCL_Server server, ArrayList<QCL_IPInfoItem> items, QBW_CommandResultController controller) {
        if (probeUser(server, items, controller)) {
            return new QCL_Session();
        }
        return login(server, items, controller, (api, auth) -> {
            if (controller != null && !items.isEmpty()) {
                controller.setLastConnectItem(items.get(0));
            }
            DebugLog.log("QBW_SessionManager login " + server.getUniqueID() + " over " + items.size() + " address(es)");
            return api.login(auth, controller);
        });
    }

    /**
     * A login without password (none kept, no remember-me token, not a cloud-account login) first
     * asks the server at the first address that answers whether the user signs in without one
     * (authLogin.cgi probe_user=1): error 261 with the answer (QBW_ProbeUserInfo: passwordless, and
     * then by which security-login types) and that address
     * as the last connect item. False when the login has a password or no address answered.
     */
    private boolean probeUser(QCL_Server server, ArrayList<QCL_IPInfoItem> items, QBW_CommandResultController controller) {
        if (controller == null || !server.getPassword().isEmpty() || !server.getQtoken().isEmpty() || server.getLoginMethod() == 2) {
            return false;
        }
        for (QCL_IPInfoItem item : items) {
            int port = Integer.parseInt(Integer.parseInt(item.getPort()) > 0 ? item.getPort() : server.getPort());
            QtsHttpSession session = new QtsHttpSession();
            session.setHostName(item.getAddress());
            session.setPortNum(port);
            session.setSSLPortNum(port);
            session.setSecureConnection(server.isSSL());
            session.setTimeOutMilliseconds(20 * 1000);
            session.setServerID(server.getUniqueID());
            session.setIsKeepCertificate(server.isSslCertificatePass());
            try {
                QtsHttpResponse response = QtsHttpConnection.setRequest(session, "cgi-bin/authLogin.cgi?user="
                        + URLEncoder.encode(server.getUsername(), "UTF-8") + "&probe_user=1", new QtsHttpCancelController());
                if (response != null && response.getResponseCode() == 200) {
                    QCL_CommonFunctions answer = new QCL_CommonFunctions(response.getContent());
                    String last = answer.getTagValue("last_auth_type");
                    controller.setProbeUserInfo(new QBW_ProbeUserInfo("1".equals(answer.getTagValue("passwordless")),
                            last.isEmpty() ? 0 : Integer.parseInt(last.trim()), answer.getTagIntList("auth_type_list")));
                    controller.setLastConnectItem(item);
                    controller.setErrorCode(261);
                    return true;
                }
            } catch (Exception e) {
                DebugLog.log("QBW_SessionManager user probe at " + item.getAddress() + ": " + e);
            }
        }
        return false;
    }

    /**
     * Logs in through the station API with call (given the API and the login data of items) and
     * keeps the session it gives; null when the manager is not initialised.
     */
    private QCL_Session login(QCL_Server server, ArrayList<QCL_IPInfoItem> items, QBW_CommandResultController controller,
                              BiFunction<QBW_AuthenticationAPI, QBW_AuthInfo, QCL_Session> call) {
        QBW_AuthenticationAPI api = api(controller);
        if (api == null) {
            return null;
        }
        QCL_Session session = call.apply(api, authInfo(server, items));
        keep(server, session, controller);
        return session;
    }

    private void keep(QCL_Server server, QCL_Session session, QBW_CommandResultController controller) {
        if (session != null && session.isValid() && (controller == null || !controller.isCancelled())) {
            synchronized (this) {
                mSessions.put(server.getUniqueID(), session);
                // the forced login has happened: later acquires may hand this session out
                mForceLogin = false;
            }
        }
    }

    private synchronized QBW_AuthenticationAPI api(QBW_CommandResultController controller) {
        if (mConfiguration == null || mConfiguration.getAuthenticationAPI() == null) {
            DebugLog.log("QBW_SessionManager: not initialised");
            if (controller != null) {
                controller.setErrorCode(2);
            }
            return null;
        }
        return mConfiguration.getAuthenticationAPI();
    }

    private synchronized QBW_AuthInfo authInfo(QCL_Server server, ArrayList<QCL_IPInfoItem> items) {
        return new QBW_AuthInfo(server, items, mLoginStatusListener, null, true);
    }

    /**
     * The addresses of a profile in the order a login tries them: the remembered first choice,
     * the host, the LAN addresses, the DDNS names, the external address.
     */
    public static ArrayList<QCL_IPInfoItem> buildIPInfoList(QCL_Server server) {
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        ArrayList<QCL_IPInfoItem> items = new ArrayList<>();
        boolean hasCuid = !server.getCuid().isEmpty();
        if (server.isRememberLoginFirstPriority() && !server.getLoginFirstPriorityAddress().isEmpty()) {
            addItem(items, seen, server, server.getLoginFirstPriorityAddress(), typeOf(server.getLoginFirstPriorityAddress()), -1);
        }
        addItem(items, seen, server, server.getHost(), typeOf(server.getHost()), -1);
        for (String ip : server.getLocalIP().values()) {
            addItem(items, seen, server, ip, 1, hasCuid ? 0 : -1);
        }
        for (String ddns : server.getDdnsList()) {
            addItem(items, seen, server, ddns, QCL_QNAPCommonResource.checkHasQNAPcloudName(ddns) ? 3 : 7, hasCuid ? 0 : -1);
        }
        addItem(items, seen, server, server.getExternalIP(), 2, hasCuid ? 0 : -1);
        return items;
    }

    private static int typeOf(String address) {
        if (QCL_QNAPCommonResource.checkIsLanIP(address)) return 1;
        if (QCL_QNAPCommonResource.checkHasQNAPcloudName(address)) return 3;
        if (QCL_QNAPCommonResource.checkIsDDNS(address)) return 7;
        if (QCL_QNAPCommonResource.isIPV4(address)) return 2;
        return 0;
    }

    private static void addItem(ArrayList<QCL_IPInfoItem> items, LinkedHashSet<String> seen, QCL_Server server,
                                String address, int type, int checkCuidStatus) {
        if (address == null || address.trim().isEmpty() || !seen.add(address.trim().toLowerCase())) {
            return;
        }
        String port = server.getPort();
        if (!server.isUseAutoPort()) {
            String input = type == 1 ? server.getUserInputInternalPort() : server.getUserInputExternalPort();
            if (!input.isEmpty()) {
                port = input;
            }
        }
        items.add(new QCL_IPInfoItem(address.trim(), port, checkCuidStatus, type, type == 1 ? 0 : 1, false, !server.isUseAutoPort()));
    }
}
