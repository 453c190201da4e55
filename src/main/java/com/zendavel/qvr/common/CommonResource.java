/*
 * Static helpers shared by the app's screens: a process-wide session slot, a network check, a
 * login confirmation dialog and two HTTPS connection setup helpers. showLoginProcessConfirmDialog
 * builds a non-cancelable dialog on the UI thread with three buttons. "Keep" starts an
 * updateServerList thread, which merges the new domain, port and cloud connection data into the
 * stored server record and saves it. The other two buttons reopen MainNavigationDrawerActivity
 * with ACTION_TRY_TUTK or ACTION_LOGOUT. The updateServerList thread runs apart from the UI, and
 * its only outward signals are the saved records and the SystemConfig.UPDATE_SERVERLIST flag.
 */
package com.zendavel.qvr.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zendavel.qvr.R;
import com.zendavel.qvr.main.MainNavigationDrawerActivity;
import com.zendavel.qvr.service.QidControllerManager;
import com.zendavel.qvr.setting.SystemConfig;
import com.zendavel.tutkcontroller.VlinkController1_1;
import com.lanmetro.base.wrapper.loginmanager.cloud.QBW_CloudLinkInfoManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_QidController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_VlinkInfoConfiguration;
import com.lanmetro.base.wrapper.utility.QBW_NetworkUtil;
import com.lanmetro.common.library.datastruct.QCL_DomainIPList;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.util.HttpRequestSSLUtil;

import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

public class CommonResource {

    public static final String QVR_PRO_CLIENT_AGENT_NAME = "QVR_PRO_Client_ANDROID";

    /**
     * Value of gotoWhichActivity that opens MainNavigationDrawerActivity from the confirm dialog
     */
    public  static final  int GOTO_SERVER_LOGIN = 1;
    /**
     * Intent actions set on the MainNavigationDrawerActivity intent: the dialog's cloud link
     * button sends ACTION_TRY_TUTK and its logout button sends ACTION_LOGOUT.
     */
    public static final String ACTION_TRY_TUTK = "connecttutk";
    public static final String ACTION_QID_LOGIN = "qidlogin";
    public static final String ACTION_LOGOUT = "logout";
    public static final int DEFAULT_PAGE_SIZE = 100;

    protected static SharedPreferences mSharedPreferences;
    /**
     * One session for the whole process: setSessionInfo replaces it, and getSessionInfo returns
     * the last value stored, or null before any call.
     */
    private static QCL_Session mSession;

    private static final String TAG = "CommonResource -";
    /**
     * Holds the most recently created confirm dialog; each call to showLoginProcessConfirmDialog
     * overwrites it, while the button handlers dismiss their own dialog through dlgHolder.
     */
    private static AlertDialog isTheSameNASAlertDlg = null;

    public static void setSessionInfo(QCL_Session updateSession) {
        mSession = updateSession;
    }

    public static QCL_Session getSessionInfo() {
        return mSession;
    }

    /**
     * Does no setup and always reports success.
     */
    public static boolean init() {
        return true;
    }

    /**
     * Skips the probe and returns true only when a server is given and needCheckNetwork says no
     * check is needed; a null server always falls through to the real connectivity test on the
     * context.
     */
    public static boolean checkNetworkAvailable(Context Ct, QCL_Server selServer) {

        if (selServer != null && QBW_NetworkUtil.needCheckNetwork(selServer) == false) {
            return true;
        } else {
            return QBW_NetworkUtil.networkIsAvailable(Ct);
        }
    }


    /**
     * ct must be an Activity: it is cast to run on the UI thread and to check isFinishing. A
     * failed cast is caught below and only logged, so no dialog appears. The server, session, ID
     * and domain arguments are used only if the user presses the keep button.
     */
    public static void showLoginProcessConfirmDialog(final Context ct,
                                                     final String title,
                                                     final String message,
                                                     final QCL_Server updateServer,
                                                     final QCL_Server oldServer,
                                                     final QCL_Session updateSession,
                                                     final String updateServerID,
                                                     final QCL_DomainIPList newDomains,
                                                     final int gotoWhichActivity
    ) {
        if (ct != null) {
            try {
                ((Activity) ct).runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (ct.getApplicationContext() != null) {
                            View dialogView = View.inflate(ct, R.layout.qbu_widget_login_error_dialog, null);

                            ((TextView) dialogView.findViewById(R.id.textView_error_info)).setText(message);
                            // A one-slot array is used because the click listeners are created
                            // before the dialog exists and anonymous classes need an effectively
                            // final holder; it is filled just before show().
                            final AlertDialog[] dlgHolder = new AlertDialog[1];
                            // Keep: dismisses the dialog and starts a background thread;
                            // updateServer becomes the record to write and oldServer is the source
                            // of the values copied over (vlink ID, port, host type, tokens).
                            Button keepOwn = dialogView.findViewById(R.id.button_UseOtherConnection);
                            keepOwn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dlgHolder[0].dismiss();
                                    (new Thread(new updateServerList(ct, updateServer, oldServer, updateSession, updateServerID, newDomains))).start();
                                }
                            });
                            keepOwn.setText(R.string.keep);

                            Button modify = dialogView.findViewById(R.id.button_Modify);
                            // The cloud link option is offered only with a session whose vlink ID
                            // is non-empty; otherwise the button is removed from the layout.
                            if (null == updateSession || updateSession.getVlinkId().equals("")) {
                                modify.setVisibility(View.GONE);
                            } else {
                                modify.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dlgHolder[0].dismiss();
                                        // Navigation happens only for GOTO_SERVER_LOGIN; any other
                                        // gotoWhichActivity value just closes the dialog.
                                        if (gotoWhichActivity == CommonResource.GOTO_SERVER_LOGIN) {
                                            Intent intent = MainNavigationDrawerActivity.createIntent(ct);
                                            intent.setAction(ACTION_TRY_TUTK);
                                            ct.startActivity(intent);
                                        }
                                    }
                                });
                                modify.setText(R.string.use_cloudlink_to_connect);
                            }

                            // This button is relabelled as logout; for GOTO_SERVER_LOGIN it
                            // reopens the main screen with ACTION_LOGOUT.
                            Button SaveAnyway = dialogView.findViewById(R.id.button_Save_anyway);
                            SaveAnyway.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dlgHolder[0].dismiss();
                                    if (gotoWhichActivity == CommonResource.GOTO_SERVER_LOGIN) {
                                        Intent intent = MainNavigationDrawerActivity.createIntent(ct);
                                        intent.setAction(ACTION_LOGOUT);
                                        ct.startActivity(intent);
                                    }
                                }
                            });
                            SaveAnyway.setText(R.string.logout);

                            AlertDialog.Builder builder = null;
                            // A finishing activity gets no dialog, and the listeners prepared
                            // above are dropped with the unused view.
                            try {
                                if (((Activity) ct).isFinishing()) {
                                    return;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            builder = new AlertDialog.Builder(ct);
                            builder.setTitle(title);
                            // Not cancelable, so the dialog closes only through one of the three
                            // buttons.
                            builder.setCancelable(false);
                            isTheSameNASAlertDlg = builder.setView(dialogView).create();
                            // This must be set before show() so that a click always finds a dialog
                            // to dismiss.
                            dlgHolder[0] = isTheSameNASAlertDlg;
                            isTheSameNASAlertDlg.show();
                        }
                    }

                });
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
    }

    /**
     * Runnable run on a worker thread by the keep button. It mutates the server passed as
     * serverNew and saves it under ServerID. selServer must be non-null, because run reads from it
     * unconditionally; any exception is logged and ends the run with only the earlier saves done.
     */
    public static class updateServerList implements Runnable {

        Context context;
        QCL_Server server;
        QCL_Session session;
        String ServerID;
        QCL_DomainIPList domains;
        QCL_Server selServer;

        public updateServerList(Context context, QCL_Server serverNew, QCL_Server selectServer, QCL_Session serverSession, String UniqueID, QCL_DomainIPList context_domains) {
            this.context = context;
            this.server = serverNew;
            this.session = serverSession;
            this.ServerID = UniqueID;
            this.domains = context_domains;
            this.selServer = selectServer;
        }

        /**
         * Copies the pair ID, pair status, unpair status and need-update flag from the stored
         * record onto this.server, so the updateServer calls that follow keep them. The presence
         * check uses the ServerID argument, while the copied values are read from the record keyed
         * by selServer's unique ID; exceptions are only logged.
         */
        public void getPairStatusFromDB(QBW_ServerController serverController, String ServerID) {
            DebugLog.log("---- getPairStatusFromDB work ----");
            try {
                if (serverController != null) {
                    if (serverController.getServer(ServerID) != null) {
                        this.server.setPairID(serverController.getServer(this.selServer.getUniqueID()).getPairID());
                        this.server.setPairStatus(serverController.getServer(this.selServer.getUniqueID()).getPairStatus());
                        this.server.setUnpairStatus(serverController.getServer(this.selServer.getUniqueID()).getUnpairStatus());
                        this.server.setNeedToUpdatePairAtNextLogin(serverController.getServer(this.selServer.getUniqueID()).isNeedToUpdatePairAtNextLogin());
                        DebugLog.log("---- getPairStatusFromDB done ----");
                    }
                }
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }

        @Override
        public void run() {
            try {
                QBW_ServerController serverController = new QBW_ServerController(this.context);
                // With no domain list, the address and port fields of server stay as passed in.
                if (this.domains != null) {
                    String deviceName;
                    // Prefers the explicit cloud device name and otherwise derives one from the
                    // cloud NAS host name.
                    if (!TextUtils.isEmpty(this.domains.getMyqnapcloudDeviceName())) {
                        deviceName = this.domains.getMyqnapcloudDeviceName();
                    } else {
                        deviceName = QCL_QNAPCommonResource.getDeviceNameFromMyqnapcloudDDNS(this.domains.getMyCloudNas());
                    }
                    this.server.setDeviceName(deviceName);

                    // Each LAN IP maps to itself; a null list yields an empty map, so setLocalIP
                    // always receives a map.
                    HashMap<String, String> hmLocalIP = new HashMap<String, String>();
                    ArrayList<String> lanIPList = this.domains.getLanIPs();
                    if (null != lanIPList) {
                        for (String LanIP : lanIPList) {
                            hmLocalIP.put(LanIP, LanIP);
                        }
                    }
                    this.server.setLocalIP(hmLocalIP);

                    ArrayList<String> ddns_list = this.domains.getDdnsList();
                    if (null == ddns_list) {
                        ddns_list = new ArrayList<String>();
                    }

                    // The cloud NAS host, when present, is appended to the DDNS list so it is
                    // stored with the other DDNS names.
                    if (!TextUtils.isEmpty(this.domains.getMyCloudNas())) {
                        ddns_list.add(this.domains.getMyCloudNas());
                    }

                    this.server.setAllDdnsToList(ddns_list);

                    this.server.setExternalIP(this.domains.getExtIP());
                    // Each of the four ports is parsed only when the string is non-empty; for
                    // example "8080" becomes 8080, while "80a" throws NumberFormatException, which
                    // is logged, and the previous port value stays.
                    String port = this.domains.getInnerPort();
                    if (!TextUtils.isEmpty(port)) {
                        try {
                            this.server.setInternalHttpPort(Integer.parseInt(port));
                        } catch (NumberFormatException e) {
                            DebugLog.log(e);
                        }
                    }

                    port = this.domains.getInnerPortSsl();
                    if (!TextUtils.isEmpty(port)) {
                        try {
                            this.server.setInternalHttpsPort(Integer.parseInt(port));
                        } catch (NumberFormatException e) {
                            DebugLog.log(e);
                        }
                    }

                    port = this.domains.getExternalPort();
                    if (!TextUtils.isEmpty(port)) {
                        try {
                            this.server.setExternalHttpPort(Integer.parseInt(port));
                        } catch (NumberFormatException e) {
                            DebugLog.log(e);
                        }
                    }

                    port = this.domains.getExternalPortSsl();
                    if (!TextUtils.isEmpty(port)) {
                        try {
                            this.server.setExternalHttpsPort(Integer.parseInt(port));
                        } catch (NumberFormatException e) {
                            DebugLog.log(e);
                        }
                    }
                }

                // The vlink ID and mapped local port come from the selected server; the password
                // is copied only when a session was given.
                this.server.setUnknownDomainIP(false);
                this.server.setVlinkId(selServer.getVlinkId());
                this.server.setMappedLocalPort(selServer.getMappedLocalPort());
                if (null != this.session) {
                    this.server.setPassword(this.session.getPassword());
                }
                this.server.updateModifiedTime();

                // First save: marks the confirmation as successful and restores pair status before
                // saving, so the record is stored even if the cloud lookup below fails.
                this.server.setSameNasConfirmSuccess(true);
                getPairStatusFromDB(serverController, this.ServerID);
                serverController.updateServer(this.ServerID, this.server);

                // Asks the cloud link manager for connection info about this server with no login
                // listener; each returned port overrides the parsed one only when positive, so a
                // reported internal port of 0 keeps the value from the domain list.
                VlinkController1_1 vlinkController = QBW_CloudLinkInfoManager.getInstance().getVlinkInfo(new QBW_VlinkInfoConfiguration.Builder()
                        .setServer(this.server)
                        .setLoginStatusListener(null)
                        .setContext(context)
                        .build(), new QBW_CommandResultController(), true);
                if (vlinkController != null) {
                    if (vlinkController.getCloudDeviceConnectionInfo().getInternalPort() > 0)
                        this.server.setInternalHttpPort(vlinkController.getCloudDeviceConnectionInfo().getInternalPort());

                    if (vlinkController.getCloudDeviceConnectionInfo().getInternalSslPort() > 0)
                        this.server.setInternalHttpsPort(vlinkController.getCloudDeviceConnectionInfo().getInternalSslPort());

                    if (vlinkController.getCloudDeviceConnectionInfo().getExternalPort() > 0)
                        this.server.setExternalHttpPort(vlinkController.getCloudDeviceConnectionInfo().getExternalPort());

                    if (vlinkController.getCloudDeviceConnectionInfo().getExternalSslPort() > 0)
                        this.server.setExternalHttpsPort(vlinkController.getCloudDeviceConnectionInfo().getExternalSslPort());
                }


                // The system port strings mirror the internal ports when positive; for example, an
                // internal HTTP port of 8080 gives "8080".
                if (this.server.getInternalHttpPort() > 0) {
                    this.server.setSystemPort(Integer.toString(this.server.getInternalHttpPort()));
                }

                if (this.server.getInternalHttpsPort() > 0) {
                    this.server.setSystemSSLPort(Integer.toString(this.server.getInternalHttpsPort()));
                }

                this.server.setHostType(selServer.getHostType());
                // Tokens are carried over only when the selected server's remember-password value
                // is "1"; any other value clears the OAuth info.
                if (selServer.getDoRememberPassword().equals("1")) {
                    this.server.setOauth_accessToken(selServer.getOauth_accessToken());
                    this.server.setOauth_refreshToken(selServer.getOauth_refreshToken());
                    this.server.setOauth_tokenType(selServer.getOauth_tokenType());
                } else {
                    this.server.resetOauthInfo();
                }
                this.server.updateModifiedTime();

                // Second save with the cloud ports, host type and tokens; pair status is re-read
                // first, then the domain list is saved, then the shared update flag is set.
                getPairStatusFromDB(serverController, this.ServerID);
                serverController.updateServer(this.ServerID, this.server);

                serverController.updateServerDomainList(this.ServerID, this.server);

                SystemConfig.UPDATE_SERVERLIST = true;

                // With no Qid but a known device name, and a QID controller holding at least one
                // cloud device, the server is replaced by the matched result and saved under that
                // server's own unique ID, which can differ from ServerID.
                if ((this.server.getQid().isEmpty()) && (!QCL_QNAPCommonResource.getDeviceNameFromServer(this.server).isEmpty())) {
                    QBW_QidController qidController;
                    qidController = QidControllerManager.getInstance(context);
                    if (qidController != null && qidController.getCloudDeviceListCount() != 0) {
                        this.server = qidController.updateSimilarCloudDeviceToServer(this.server);
                        getPairStatusFromDB(serverController, this.server.getUniqueID());
                        serverController.updateServer(this.server.getUniqueID(), this.server);
                    }

                }
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
    }

    /**
     * Applies the SSL settings built for the given ip and domain verification flag to the
     * connection; failures are only logged, and the caller continues with the connection as it is.
     */
    public static void setConnectionInfo(HttpsURLConnection connection, String ip, boolean isVerifyDomain, Context context) {
        try {
            HttpRequestSSLUtil myX509 = new HttpRequestSSLUtil(context, ip, isVerifyDomain);
            myX509.setConnectionInfo(connection);
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Same as setConnectionInfo, but with an empty ip, verification on, and the verifier state set
     * to 0 before the settings are applied.
     */
    public static void setConnectionPass(HttpsURLConnection connection, Context context) {
        try {
            HttpRequestSSLUtil myX509 = new HttpRequestSSLUtil(context, "", true);
            myX509.setVerifierState(0);
            myX509.setConnectionInfo(connection);
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }
}
