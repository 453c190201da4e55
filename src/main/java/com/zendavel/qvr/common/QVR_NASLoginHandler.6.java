package com.zendavel.qvr.common;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.zendavel.qvr.R;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.wrapper.loginmanager.QBW_LoginStatusListener;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_ProbeUserInfo;
import com.lanmetro.base.wrapper.securitylogin.datastruct.QBW_SecurityLoginPrepare;
import com.lanmetro.base.wrapper.utility.QBW_LoginHelper;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_LoginUtil;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.startupwizard.QCL_PrivacyUtil;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.debugtools.DebugLog;

/**
 * Runs one NAS login at a time on a worker thread and turns the result code into a dialog or a
 * loginFinished call on the given listener. Result 50 means success. Result 51 hands the session
 * back without a dialog.
 */
public class QVR_NASLoginHandler {

    private Thread mLoginThread = null;
    private QBW_CommandResultController mCommandResultController = new QBW_CommandResultController(true);
    private View mView = null;
    private Context mContext = null;
    private QCL_Server mSelServer = null;
    private QCL_Session mNewSession = null;
    private LoginServerStatusListener mNASLoginHandlerListener = new LoginServerStatusListener();
    private QBW_LoginStatusListener mLoginListener = null;
    private String mNewIP = "";
    private int mChooserEpoch = 0;
    private long mStartTime = 0;
    private long mEndTime = 0;
    private String hostFullName = "";
    private int mLaunchFrom = 1;
    private boolean mIsUserNamePasswordError = false;
    private boolean mLoginTryTutkOnly = false;

    private String lastDisplayMessage = "";

    private LoadingDialogHandler mLoadingDialogHandler = new LoadingDialogHandler();

    /**
     * Does nothing when server is null. Otherwise it abandons any attempt still running, shows
     * progress and starts a new worker. A null connectAddr or an empty address lets the session
     * manager or the host name pick the address. A direct item continues an earlier login on the
     * existing controller.
     */
    private void NASLogin(final LoginServerStatusListener handler, final QCL_Server server, final QCL_IPInfoItem connectAddr) {
        if (server == null) {
            return;
        }
        try {

            // Advanced on every call, including calls whose attempt is later cancelled or
            // replaced.
            mChooserEpoch++;
            mStartTime = System.currentTimeMillis();
            lastDisplayMessage = mContext.getString(R.string.preparing);
            // Progress message 1 is sent here on the calling thread. The worker sends 2 only after
            // a login that was not cancelled.
            progressDialogHandler.sendEmptyMessage(1);
            // Cancelling comes before the thread interrupt. The old worker holds its own reference
            // to this controller, so the cancel flag is what makes it return without reporting.
            // Replacing the field would not stop it.
            mCommandResultController.cancel();
            if (this.mLoginThread != null) {
                this.mLoginThread.interrupt();
                this.mLoginThread = null;
            }
            // A fresh session and listener for each attempt, so a replaced attempt cannot leave
            // its sid or callbacks on this one.
            mNewSession = new QCL_Session();
            mNASLoginHandlerListener = new LoginServerStatusListener();
            QBW_SessionManager.getSingletonObject().setLoginStatusListener(mNASLoginHandlerListener);

            // The redirect values are read from the old, cancelled controller before it is
            // replaced just below. Moving the replacement above this block would always carry
            // empty values.
            if (connectAddr == null || !connectAddr.isLoginDirect()) {
                String redirectIpAddress = "";
                String redirectPort = "";
                boolean qne = false;
                // the redirect target is carried over only for SSL logins with automatic port
                if (mCommandResultController.getRedirectIpAddress() != null && mCommandResultController.getRedirectPort() != null && server.getSSL().equals("1") && server.isUseAutoPort()) {
                    redirectIpAddress = mCommandResultController.getRedirectIpAddress();
                    redirectPort = mCommandResultController.getRedirectPort();
                    qne = mCommandResultController.isQNE();
                }

                this.mCommandResultController = new QBW_CommandResultController(true);
                // When the break flag is set, the worker skips the verified retry.
                mCommandResultController.setBreakFlag(mLoginTryTutkOnly);

                mCommandResultController.resetCancel();
                mCommandResultController.resetVlinkErrorCode();
                mCommandResultController.setRedirectIpAddress(redirectIpAddress);
                mCommandResultController.setRedirectPort(redirectPort);
                mCommandResultController.setQNE(qne);
            }

            this.mSelServer = server;
            // Computed once on the calling thread. The worker uses it later to pick the
            // cloud-related error paths.
            final String cloudDeviceName = QCL_QNAPCommonResource.getDeviceNameFromServer(mSelServer);
            // With no qid but a cloud device name, the qid is refreshed from the device list
            // before the worker starts.
            if (mSelServer.getQid().isEmpty() && !cloudDeviceName.isEmpty()) {
                updateServerQidInfoFromCloudDeviceList();
            }
            this.mLoginThread = new Thread() {
                public void run() {

                    try {
                        // A snapshot of this attempt's controller. A later NASLogin replaces the
                        // field but not this local, so the cancel checks below stay tied to this
                        // attempt.
                        QBW_CommandResultController tmpCommandResultController = mCommandResultController;

                        if (mLoginListener != null) {
                            mLoginListener.notifyOnNasLoginStart(server, connectAddr);
                        }


                        if (connectAddr != null && !connectAddr.getAddress().isEmpty()) {
                            // A direct item reuses the controller cancelled at the start of
                            // NASLogin. Its cancel and error state must be reset before
                            // continueLogin, or the attempt would read as cancelled at once.
                            if (connectAddr.isLoginDirect()) {
                                tmpCommandResultController.resetCancel();
                                tmpCommandResultController.resetVlinkErrorCode();
                                mNewSession = QBW_SessionManager.getSingletonObject().continueLogin(mSelServer, connectAddr, tmpCommandResultController);
                            } else {
                                mNewSession = QBW_SessionManager.getSingletonObject().acquireSession(mSelServer, connectAddr, tmpCommandResultController);
                            }
                            mEndTime = System.currentTimeMillis();
                            // On cancel this records a "Cancel" failure and returns before
                            // notifyOnNasLoginEnd. The progress is not dismissed and the handler
                            // is not called.
                            if (tmpCommandResultController.isCancelled()) {
                                QCL_PrivacyUtil.addLoginProcessAnalytics(mContext, mStartTime, mEndTime, QCL_PrivacyUtil.getLogConnectType(QCL_PrivacyUtil.getIPConnectType(mCommandResultController.getLastConnectionIP()), mCommandResultController.getLastMyQNAPcloudLinkConnectType(), mCommandResultController.getLastMyQNAPcloudLinkVersion()), "Failure", "Cancel", mSelServer.getUniqueID(), mSelServer.isUseAutoPort(), mSelServer.getFWversion(), mSelServer.getDisplayModelName(), "UI", mSelServer.isSSL(), "", mSelServer.getConnectMode());
                                return;
                            }

                            // retry with a verified session unless the error is one a retry cannot solve
                            if (tmpCommandResultController.getErrorCode() != 20 && tmpCommandResultController.getErrorCode() != 21
                                    && tmpCommandResultController.getErrorCode() != 37 && tmpCommandResultController.getErrorCode() != 98
                                    && tmpCommandResultController.getErrorCode() != 32 && tmpCommandResultController.getErrorCode() != 33
                                    && tmpCommandResultController.getErrorCode() != 35 && tmpCommandResultController.getErrorCode() != 87
                                    && tmpCommandResultController.getErrorCode() != 17 && tmpCommandResultController.getErrorCode() != 18
                                    && tmpCommandResultController.getErrorCode() != 36 && tmpCommandResultController.getErrorCode() != 97
                                    && tmpCommandResultController.getErrorCode() != 23 && tmpCommandResultController.getErrorCode() != 24
                                    && tmpCommandResultController.getErrorCode() != 40 && tmpCommandResultController.getErrorCode() != 41
                                    && tmpCommandResultController.getErrorCode() != 129 && tmpCommandResultController.getErrorCode() != 49
                                    && tmpCommandResultController.getErrorCode() != 86 && tmpCommandResultController.getErrorCode() != 72
                                    && tmpCommandResultController.getErrorCode() != 84 && tmpCommandResultController.getErrorCode() != 85
                                    && tmpCommandResultController.getErrorCode() != 43 && tmpCommandResultController.getErrorCode() != 88
                                    && tmpCommandResultController.getErrorCode() != 89 && tmpCommandResultController.getErrorCode() != 83
                                    && tmpCommandResultController.getErrorCode() != 82 && tmpCommandResultController.getErrorCode() != 81
                                    && tmpCommandResultController.getErrorCode() != 99 && tmpCommandResultController.getErrorCode() != 51
                                    && tmpCommandResultController.getErrorCode() != 101 && tmpCommandResultController.getErrorCode() != 515
                                    && tmpCommandResultController.getErrorCode() != 100 && tmpCommandResultController.getErrorCode() != 112
                                    && tmpCommandResultController.getErrorCode() != 113 && tmpCommandResultController.getErrorCode() != 135
                                    && tmpCommandResultController.getErrorCode() != 136 && tmpCommandResultController.getErrorCode() != 115
                                    && tmpCommandResultController.getErrorCode() != 63 && tmpCommandResultController.getErrorCode() != 144
                                    && tmpCommandResultController.getErrorCode() != 145 && tmpCommandResultController.getErrorCode() != 120
                                    && tmpCommandResultController.getErrorCode() != 259 && tmpCommandResultController.getErrorCode() != 261
                                    && tmpCommandResultController.getErrorCode() != 769 && tmpCommandResultController.getErrorCode() != 770
                                    && tmpCommandResultController.getErrorCode() != 260 && !tmpCommandResultController.getBreakFlag()
                                    && !connectAddr.isLoginDirect()
                                    && (mNewSession == null || mNewSession.getSid().length() <= 0)) {
                                // The same controller is reused for the retry, so its return-now
                                // flag is cleared first. The retry passes no address item and
                                // leaves the choice to the session manager.
                                tmpCommandResultController.setReturnNow(false);
                                // Set on the session manager singleton and not cleared in this
                                // class, so it also applies to later calls.
                                QBW_SessionManager.getSingletonObject().setForceSessionVerify(true);
                                mNewSession = QBW_SessionManager.getSingletonObject().acquireSession(mSelServer, tmpCommandResultController, true);
                            }
                        } else {

                            // No usable connect address was given, so the login works from the
                            // server's full host name.
                            hostFullName = QCL_QNAPCommonResource.getFullHostName(mSelServer);

                            // A single address item is built from the host name only when it is
                            // not a device name and the server has no local IPs, external IP or
                            // DDNS entries. Otherwise the session manager picks with forced
                            // verification.
                            if (QCL_QNAPCommonResource.checkIsDeviceName(hostFullName) == false &&
                                    mSelServer.getLocalIP().size() == 0 && mSelServer.getExternalIP().equals("") && mSelServer.getDdnsList().isEmpty()) {
                                QCL_IPInfoItem ipInfo;
                                // Type 7 is used for DDNS hosts, 1 for LAN IPs with auto port, and
                                // 0 for anything else. With a manual port, getConnetItem is used
                                // instead, with the last flag false only for DDNS.
                                if (QCL_QNAPCommonResource.checkIsDDNS(hostFullName)) {
                                    if (mSelServer.isUseAutoPort() == false) {
                                        ipInfo = QCL_LoginUtil.getConnetItem(mSelServer, hostFullName, hostFullName, true, 7, false);
                                    } else {
                                        ipInfo = new QCL_IPInfoItem(hostFullName, mSelServer.getPort(), -1, 7, QBW_LoginHelper.getPortType(7), true, false);
                                    }
                                } else if (QCL_QNAPCommonResource.checkIsLanIP(hostFullName)) {
                                    if (mSelServer.isUseAutoPort() == false) {
                                        ipInfo = QCL_LoginUtil.getConnetItem(mSelServer, hostFullName, hostFullName, true, 0, true);
                                    } else {
                                        ipInfo = new QCL_IPInfoItem(hostFullName, mSelServer.getPort(), -1, 1, QBW_LoginHelper.getPortType(1), true, false);
                                    }
                                } else {
                                    if (mSelServer.isUseAutoPort() == false) {
                                        ipInfo = QCL_LoginUtil.getConnetItem(mSelServer, hostFullName, hostFullName, true, 0, true);
                                    } else {
                                        ipInfo = new QCL_IPInfoItem(hostFullName, mSelServer.getPort(), -1, 0, QBW_LoginHelper.getPortType(0), true, false);
                                    }
                                }

                                mNewSession = QBW_SessionManager.getSingletonObject().acquireSession(mSelServer, ipInfo, tmpCommandResultController);
                            } else {
                                QBW_SessionManager.getSingletonObject().setForceSessionVerify(true);
                                mNewSession = QBW_SessionManager.getSingletonObject().acquireSession(mSelServer, tmpCommandResultController, true);
                            }
                        }

                        // This is called before the cancel check below, so a cancel arriving now
                        // still produces an end notification.
                        if (mLoginListener != null) {
                            mLoginListener.notifyOnNasLoginEnd(server, connectAddr);
                        }

                        mEndTime = System.currentTimeMillis();

                        if (tmpCommandResultController.isCancelled()) {
                            QCL_PrivacyUtil.addLoginProcessAnalytics(mContext, mStartTime, mEndTime, QCL_PrivacyUtil.getLogConnectType(QCL_PrivacyUtil.getIPConnectType(mCommandResultController.getLastConnectionIP()), mCommandResultController.getLastMyQNAPcloudLinkConnectType(), mCommandResultController.getLastMyQNAPcloudLinkVersion()), "Failure", "Cancel", mSelServer.getUniqueID(), mSelServer.isUseAutoPort(), mSelServer.getFWversion(), mSelServer.getDisplayModelName(), "UI", mSelServer.isSSL(), "", mSelServer.getConnectMode());
                            return;
                        }

                        mIsUserNamePasswordError = false;

                        // Progress is dismissed before any result dialog or callback.
                        progressDialogHandler.sendEmptyMessage(2);

                        // Success needs a session, a non-empty sid and error 0 on the current
                        // controller. A sid without error 0 still takes the failure branch.
                        if (mNewSession != null && mNewSession.getSid().length() > 0 && mCommandResultController.getErrorCode() == 0) {
                            handler.loginFinished(50, mNewSession, mCommandResultController);
                            DebugLog.log("[Analysis] Login time: " + (mEndTime - mStartTime) + "ms");
                            // Stored in milliseconds. For example, a start of 1000 and an end of
                            // 3500 give 2500.
                            mCommandResultController.setLoginProcessTime(mEndTime - mStartTime);
                            QCL_Server mailServer = null;
                            // Analytics prefer the server the session resolved to and fall back to
                            // the selected server.
                            if (mNewSession.getServer() != null) {
                                mailServer = mNewSession.getServer();
                            } else {
                                mailServer = mSelServer;
                            }
                            if (mailServer != null) {
                                QCL_PrivacyUtil.addLoginProcessAnalytics(mContext, mStartTime, mEndTime, QCL_PrivacyUtil.getLogConnectType(QCL_PrivacyUtil.getIPConnectType(mNewSession.getServerHost()), mNewSession.getMyQNAPcloudLinkConnectType(), mNewSession.getMyQNAPcloudLinkVersion()), "Success", "", mailServer.getUniqueID(), mailServer.isUseAutoPort(), mailServer.getFWversion(), mailServer.getDisplayModelName(), "UI", mailServer.isSSL(), mNewSession.getNASAppVersion(), mailServer.getConnectMode());
                            }
                        } else {
                            DebugLog.log("[Analysis] Login time failed: " + (mEndTime - mStartTime) + "ms");
                            mCommandResultController.setLoginProcessTime(mEndTime - mStartTime);
                            String strPkgName = QCL_HelperUtil.getVlinkAppPackageName(mContext);
                            String strongName = getAppNameByPackageName();

                            // Code 41 becomes 2 when the certificate has already passed. The
                            // certificate dialog then appears only for servers not yet confirmed.
                            if (mCommandResultController.getErrorCode() == 41 && mSelServer.isSslCertificatePass()) {
                                mCommandResultController.setErrorCode(2);
                            }
                            if (mSelServer != null && mCommandResultController != null) {
                                String resultString = QCL_PrivacyUtil.getLoginErrorResultString(mCommandResultController.getErrorCode());
                                QCL_PrivacyUtil.addLoginProcessAnalytics(mContext, mStartTime, mEndTime, QCL_PrivacyUtil.getLogConnectType(QCL_PrivacyUtil.getIPConnectType(mCommandResultController.getLastConnectionIP()), mCommandResultController.getLastMyQNAPcloudLinkConnectType(), mCommandResultController.getLastMyQNAPcloudLinkVersion()), "Failure", resultString, mSelServer.getUniqueID(), mSelServer.isUseAutoPort(), mSelServer.getFWversion(), mSelServer.getDisplayModelName(), "UI", mSelServer.isSSL(), "", mSelServer.getConnectMode());
                            }

                            // only the management app handles error 770 itself, the others treat it as a connect failure
                            if (mCommandResultController.getErrorCode() == 770 && !strPkgName.equalsIgnoreCase("com.zendavel.qmanager")) {
                                mCommandResultController.setErrorCode(2);
                            }

                            String strAlterMsg;
                            // The switch sees the code after the rewrites above. Codes not listed
                            // fall to default.
                            switch (mCommandResultController.getErrorCode()) {

                                // Codes 1 and 16 go to the handler as result 51 with no dialog.
                                case 1:
                                    handler.loginFinished(51, mNewSession, mCommandResultController);
                                    break;
                                case 3:
                                case 53: {
                                    // decides on the main thread whether the myQNAPcloud error or the plain error is shown
                                    Thread showErrorThread = new Thread() {
                                        @Override
                                        public void run() {
                                            super.run();
                                            // Loading message 0 is sent before the result is
                                            // posted. It pairs with the 1 sent when the wait below
                                            // is armed.
                                            mLoadingDialogHandler.sendEmptyMessage(0);
                                            int what = !TextUtils.isEmpty(cloudDeviceName)
                                                    && mCommandResultController.getCloudWithVlinkStatus() == 1
                                                    && TextUtils.isEmpty(mSelServer.getQid())
                                                    && !mSelServer.isSameNasConfirmSuccess()
                                                    && !isExplicitDirectConnection(connectAddr)
                                                    ? 1 : 0;
                                            Message message = new Message();
                                            message.what = what;
                                            message.obj = handler;
                                            showErrorMessageHandler.sendMessage(message);
                                        }
                                    };
                                    if (!TextUtils.isEmpty(cloudDeviceName) && mCommandResultController.getCloudWithVlinkStatus() == 0 && !mSelServer.isSameNasConfirmSuccess()) {
                                        // wait until the myQNAPcloud link status is known
                                        mCommandResultController.setAfterVlinkStatusInitedThread(showErrorThread);
                                        // The same Thread object is registered for both the
                                        // status-ready path and the cancel path. A Thread can be
                                        // started only once and a second start throws
                                        // IllegalThreadStateException, so only one of the two may
                                        // run it.
                                        mLoadingDialogHandler.setOnCanceledThread(showErrorThread);
                                        mLoadingDialogHandler.sendEmptyMessage(1);
                                    } else {
                                        showErrorThread.start();
                                    }
                                    break;
                                }
                                // Picks the minimum firmware by package name. The names are
                                // distinct, so at most one matches. For the video package the
                                // message is formatted with "4.1.0". Unlisted packages get result
                                // 51 with no dialog.
                                case 11: {
                                    String minFwVersion = "";
                                    boolean isLimitedApp = false;
                                    if (strPkgName.equalsIgnoreCase("com.zendavel.qmusic")) {
                                        minFwVersion = "4.0.0";
                                        isLimitedApp = true;
                                    }
                                    if (strPkgName.equalsIgnoreCase("com.zendavel.qvideo")) {
                                        minFwVersion = "4.1.0";
                                        isLimitedApp = true;
                                    }
                                    if (strPkgName.equalsIgnoreCase("com.zendavel.qphoto")) {
                                        minFwVersion = "4.0.0";
                                        isLimitedApp = true;
                                    }
                                    if (strPkgName.equalsIgnoreCase("com.zendavel.qmanager")) {
                                        minFwVersion = "4.0.0";
                                        isLimitedApp = true;
                                    }
                                    if (strPkgName.equalsIgnoreCase("com.zendavel.qmanagerhd")) {
                                        minFwVersion = "4.0.0";
                                        isLimitedApp = true;
                                    }
                                    if (strPkgName.equalsIgnoreCase("com.fujitsu.fujitsumanager")) {
                                        minFwVersion = "4.0.0";
                                        isLimitedApp = true;
                                    }
                                    if (strPkgName.equalsIgnoreCase("com.mynasapp.genericqmanager")) {
                                        minFwVersion = "3.8.0";
                                        isLimitedApp = true;
                                    }
                                    if (strPkgName.equalsIgnoreCase("com.zendavel.qmail")) {
                                        minFwVersion = "4.2.2";
                                        isLimitedApp = true;
                                    }
                                    if (strPkgName.equalsIgnoreCase("com.zendavel.com.qgetpro")) {
                                        minFwVersion = "4.2.0";
                                        isLimitedApp = true;
                                    }
                                    if (isLimitedApp) {
                                        strAlterMsg = String.format(mContext.getResources().getString(R.string.only_support_nas_firmware_version_and_above), minFwVersion);
                                        alarm(handler, strAlterMsg, R.string.dismiss, true, mView);
                                    } else {
                                        handler.loginFinished(51, mNewSession, mCommandResultController);
                                    }
                                    break;
                                }
                                // This group shows the install-surveillance-server message.
                                case 13:
                                case 17:
                                case 20:
                                case 32:
                                case 51:
                                case 83:
                                case 84:
                                case 112:
                                case 135:
                                case 136:
                                    strAlterMsg = installSurveillanceServerMessage(mContext);
                                    alarm(handler, strAlterMsg, R.string.dismiss, true, mView);
                                    break;
                                // This group shows the not-enabled or not-admin message, formatted
                                // with the station name for this package.
                                case 14:
                                case 18:
                                case 21:
                                case 515:
                                case 33:
                                case 82:
                                case 85:
                                case 101:
                                case 113:
                                    strAlterMsg = String.format(mContext.getResources().getString(R.string.station_not_enable_user_is_not_admin), getStationNameByPackageName());
                                    alarm(handler, strAlterMsg, R.string.dismiss, true, mView);
                                    break;
                                // This group shows the no-permission message, formatted with the
                                // station name.
                                case 15:
                                case 19:
                                case 22:
                                case 34:
                                case 42:
                                case 114:
                                    strAlterMsg = String.format(mContext.getResources().getString(R.string.user_no_permission), getStationNameByPackageName());
                                    alarm(handler, strAlterMsg, R.string.dismiss, true, mView);
                                    break;
                                case 16:
                                    handler.loginFinished(51, mNewSession, mCommandResultController);
                                    break;
                                // Code 23 closes the progress and shows nothing. The handler is
                                // not called.
                                case 23:
                                    break;
                                case 24:
                                    strAlterMsg = mContext.getResources().getString(R.string.web_server_is_disable);
                                    alarm(handler, strAlterMsg, R.string.dismiss, true, mView);
                                    break;
                                case 25:
                                    strAlterMsg = String.format(mContext.getResources().getString(R.string.please_update_the_app_to_the_latest_version), strongName);
                                    alarm(handler, strAlterMsg, R.string.dismiss, true, mView);
                                    break;
                                // This group shares one admin-error message.
                                case 35:
                                case 36:
                                case 37:
                                case 40:
                                case 43:
                                case 63:
                                case 81:
                                case 87:
                                case 88:
                                case 89:
                                case 97:
                                case 98:
                                case 99:
                                case 100:
                                case 115:
                                    strAlterMsg = mContext.getResources().getString(R.string.str_isadmin_error);
                                    alarm(handler, strAlterMsg, R.string.dismiss, true, mView);
                                    break;
                                // Reached only when the certificate has not passed, because the
                                // earlier rewrite turns a passed 41 into 2.
                                case 41:
                                    strAlterMsg = mContext.getResources().getString(R.string.cannot_confirm_address_is_secure);
                                    showVerifyCertificateConfirmDlgV3(handler, mSelServer, strAlterMsg, connectAddr);
                                    break;
                                // Uses the security-login fragment when prepare data exists.
                                // Otherwise it falls back to the two-step dialog with an empty
                                // code.
                                case 49:
                                    if (mCommandResultController.getSecurityLoginPrepare() != null) {
                                        showSecurityLoginFragment(handler, mSelServer, mCommandResultController.getSecurityLoginPrepare(), null, mCommandResultController.getLastConnectItem());
                                    } else {
                                        show2StepVerificationDlg(handler, mSelServer, "");
                                    }
                                    break;
                                case 52:
                                    strAlterMsg = mContext.getResources().getString(R.string.you_are_not_a_qsync_user);
                                    alarm(handler, strAlterMsg, R.string.dismiss, true, mView);
                                    break;
                                case 54:
                                    strAlterMsg = mContext.getResources().getString(R.string.failed_to_initialize);
                                    alarm(handler, strAlterMsg, R.string.str_dismiss, true, mView);
                                    break;
                                case 55:
                                    strAlterMsg = mContext.getResources().getString(R.string.failed_to_access_the_nas_home_folder);
                                    alarm(handler, strAlterMsg, R.string.str_dismiss, true, mView);
                                    break;
                                case 56:
                                    strAlterMsg = mContext.getResources().getString(R.string.this_device_is_blocked_by_the_nas_administrator);
                                    alarm(handler, strAlterMsg, R.string.str_dismiss, true, mView);
                                    break;
                                case 57:
                                    strAlterMsg = mContext.getResources().getString(R.string.this_device_is_wiped_by_the_nas_administrator);
                                    alarm(handler, strAlterMsg, R.string.str_dismiss, true, mView);
                                    break;
                                case 58:
                                    strAlterMsg = mContext.getResources().getString(R.string.force_ssl_redirect);
                                    alarm(handler, strAlterMsg, R.string.str_dismiss, true, mView);
                                    break;
                                case 59:
                                    strAlterMsg = mContext.getResources().getString(R.string.qsync_is_not_compatible_with_the_firmware);
                                    alarm(handler, strAlterMsg, R.string.str_dismiss, true, mView);
                                    break;
                                case 60:
                                    strAlterMsg = mContext.getResources().getString(R.string.your_nas_account_authentication_failed);
                                    alarm(handler, strAlterMsg, R.string.str_dismiss, true, mView);
                                    break;
                                case 61:
                                    strAlterMsg = mContext.getResources().getString(R.string.the_qsync_client_is_not_compatible_with_the_firmware_of_the_nas, "4.3.4");
                                    alarm(handler, strAlterMsg, R.string.str_dismiss, true, mView);
                                    break;
                                case 72:
                                    String format;
                                    // server is the same object assigned to mSelServer when the
                                    // login started.
                                    String nas_fw = server.getFWversion();
                                    // Chooses between the media-console message and the
                                    // media-library message by checking the NAS firmware against
                                    // "4.4.1". Both messages are formatted with the app's label.
                                    if (QCL_FirmwareParserUtil.validNASFWversion("4.4.1", nas_fw)) {
                                        format = mContext.getResources().getString(R.string.str_media_console_should_be_enabled);
                                        format = String.format(format, mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()));
                                    } else {
                                        format = mContext.getResources().getString(R.string.str_media_Library_should_be_enabled);
                                        format = String.format(format, mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()));
                                    }
                                    alarm(handler, format, R.string.dismiss, true, mView);
                                    break;
                                case 73:
                                    strAlterMsg = String.format(mContext.getResources().getString(R.string.only_support_nas_firmware_version_and_above), "1.1.2");
                                    alarm(handler, strAlterMsg, R.string.dismiss, true, mView);
                                    break;
                                case 86:
                                    show2StepBeforeEnableInstallConfirmDlg(handler, mSelServer);
                                    break;
                                case 120:
                                    if (mCommandResultController.isAdminUser()) {
                                        strAlterMsg = String.format(mContext.getResources().getString(R.string.no_media_folder_admin), getStationNameByPackageName());
                                    } else {
                                        strAlterMsg = String.format(mContext.getResources().getString(R.string.no_media_folder_user), getStationNameByPackageName());
                                    }
                                    alarm(handler, strAlterMsg, R.string.dismiss, true, mView);
                                    break;
                                case 129:
                                    showForceSSLRedirectDlg(handler, mSelServer);
                                    break;
                                case 130:
                                    strAlterMsg = mContext.getResources().getString(R.string.you_do_not_have_the_correct_permission_storage_full);
                                    alarm(handler, strAlterMsg, R.string.dismiss, true, mView);
                                    break;
                                case 131:
                                    strAlterMsg = mContext.getResources().getString(R.string.qsyncpro_is_not_compatible_with_the_firmware);
                                    alarm(handler, strAlterMsg, R.string.str_dismiss, true, mView);
                                    break;
                                case 132:
                                    alarmQtscloudLicenseInvailed(handler, true, mView);
                                    break;
                                case 133:
                                    strAlterMsg = mContext.getResources().getString(R.string.hbs_is_working);
                                    alarm(handler, strAlterMsg, R.string.dismiss, true, mView);
                                    break;
                                case 134:
                                    strAlterMsg = mContext.getResources().getString(R.string.login_should_setup_two_step_login);
                                    alarm(handler, strAlterMsg, R.string.ok, true, mView);
                                    break;
                                case 144:
                                case 145:
                                    strAlterMsg = mContext.getResources().getString(R.string.str_filestation_not_activated_warning_msg);
                                    strAlterMsg = mContext.getResources().getString(R.string.hbs_is_working);
                                    alarm(handler, strAlterMsg, R.string.dismiss, true, mView);
                                    break;
                                // The management app gets result 71. Other apps get the generic
                                // connect-error dialog.
                                case 260:
                                    if (strPkgName.equalsIgnoreCase("com.zendavel.qmanager")) {
                                        handler.loginFinished(71, mNewSession, mCommandResultController);
                                    } else {
                                        showConnectErrorDlg(handler, mSelServer);
                                    }
                                    break;
                                // Passwordless accounts get the security-login fragment built from
                                // the probe info. Otherwise the password fragment appears only
                                // when the context is a QBU_Toolbar. With any other context
                                // nothing is shown and the handler is not called.
                                case 261:
                                    QBW_ProbeUserInfo probeUserInfo = mCommandResultController.getProbeUserInfo();
                                    QCL_IPInfoItem connectItem = mCommandResultController.getLastConnectItem();
                                    if (probeUserInfo != null && probeUserInfo.isPasswordlessEnable()) {
                                        showSecurityLoginFragment(handler, mSelServer, new QBW_SecurityLoginPrepare(probeUserInfo), null, connectItem);
                                    } else {
                                        if (mContext instanceof QBU_Toolbar) {
                                            showInputPasswordFragment(handler, null, mSelServer, connectItem);
                                        }
                                    }
                                    break;
                                // The dialog only dismisses itself. The handler is never told the
                                // login ended.
                                case 769:
                                case 770:
                                    strAlterMsg = mContext.getResources().getString(R.string.ha_station_status_invalid, mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()));
                                    QBU_DialogManagerV2.showMessageDialog(mContext, "", strAlterMsg, R.string.str_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                        }
                                    });
                                    break;
                                default:

                                    if (tmpCommandResultController.getErrorCode() == 3) {
                                        mIsUserNamePasswordError = true;
                                    }

                                    // A non-empty mNewIP takes precedence over every other failure
                                    // dialog below.
                                    if (!mNewIP.equals("")) {
                                        showIPchangeDlg(handler, mSelServer);
                                    } else {
                                        DebugLog.log("QCL_LoginResult.LOGIN_CONNECT_TO_SERVER_FAILED");
                                        // Cloud-link codes 9000001 and 1013001 lead to the
                                        // token-expired dialog, and 9000002 to the cloud-server
                                        // error dialog.
                                        if (mCommandResultController.getVlinkErrorCode() == 9000001
                                                || mCommandResultController.getVlinkErrorCode() == 1013001
                                                ) {
                                            showTokenExpiredConfirmDlg(handler, mSelServer);
                                        } else if (mCommandResultController.getVlinkErrorCode() == 9000002) {
                                            showCloudServerErrorConfirmDlg(handler, mSelServer);
                                        } else if (TextUtils.isEmpty(cloudDeviceName) == false && mCommandResultController.getCloudWithVlinkStatus() == 1 && mSelServer.getQid().isEmpty() && !isExplicitDirectConnection(connectAddr)) {
                                            DebugLog.log("(Robin)QCL_LoginResult.LOGIN_CONNECT_TO_SERVER_FAILED: is myQNAPcloud");

                                            //update qid and try myQNAPcloud login again
                                            boolean foundDevice = updateServerFromCloudDeviceList();
                                            if (foundDevice){
                                                // Restarts the login from this worker thread with an
                                                // empty address item. It passes the current
                                                // listener, not the handler given to this call, so
                                                // results go to that listener.
                                                NASLoginWithUDP(mNASLoginHandlerListener, mSelServer, new QCL_IPInfoItem(), true);
                                            } else {
                                                showQidLoginConfirmDlg(handler, mSelServer);
                                            }
                                        } else {
                                            // mLaunchFrom picks the failure UI: 2 for edit mode, 1
                                            // (the default) for app login, and 3 returns the
                                            // session with the server set as result 51. Other
                                            // values get the generic connect-error dialog.
                                            if (mLaunchFrom == 2) {
                                                showEditModeConnectErrorDlg(handler, mSelServer);
                                            } else if (mLaunchFrom == 1) {
                                                showAPPLoginConnectErrorDlg(handler, mSelServer);
                                            } else if (mLaunchFrom == 3) {
                                                mNewSession.setServer(mSelServer);
                                                handler.loginFinished(51, mNewSession, mCommandResultController);
                                            } else {
                                                showConnectErrorDlg(handler, mSelServer);
                                            }
                                        }
                                    }
                                    break;
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            this.mLoginThread.start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
