package com.zendavel.qvr.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;

import com.zendavel.qvr.R;
import com.lanmetro.base.wrapper.loginmanager.QBW_AuthenticationAPI;
import com.lanmetro.base.wrapper.loginmanager.QBW_LoginStatusListener;
import com.lanmetro.base.wrapper.loginmanager.QBW_NASLoginHandler;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.utility.QBW_LoginHelper;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.search.udpsearch.QCL_UDPControllPoint;
import com.lanmetro.common.library.startupwizard.QCL_PrivacyUtil;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;
import java.util.Map;

public class QVR_NASLoginHandler {
    private AlertDialog mLoginDialog = null;
    private Thread mLoginThread = null;
    private Handler mParsePacketHandler = null;
    /**
     * Created once per handler and shared by every login attempt, so its cancel flag and error
     * code carry over between attempts until reset.
     */
    private QBW_CommandResultController mCommandResultController = new QBW_CommandResultController(true);
    private View mView = null;
    private Context mContext = null;
    private QCL_Server mSelServer = null;
    private QCL_Session mNewSession = null;
    private QCL_Session mNewSessionTwoStepVerification = null;
    private LoginServerStatusListener mNASLoginHandlerListener = new LoginServerStatusListener();
    private QBW_LoginStatusListener mLoginListener = null;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds this object, so the
     * UDP timeout below runs on that thread.
     */
    private Handler mHandler = new Handler();
    private QCL_UDPControllPoint mUDPControllPoint = null;
    private long mStartTime = 0;
    private long mEndTime = 0;

    private QCL_IPInfoItem mIPInfoItem = null;
    private int mLaunchFrom = 1;
    private boolean mLoginTryTutkOnly = false;

    /**
     * Ends UDP discovery once the 30 s window started in checkMACandUDP runs out, whether or not a
     * packet arrived.
     */
    private Runnable waitResultRunnable = new Runnable() {
        @Override
        public void run() {
            stopUDPthread();
        }
    };

    public static class Builder {
        private Context context;
        private QBW_AuthenticationAPI authAPI = null;
        private int launchFrom = 1;
        private int buildOemType = 1;
        boolean supportRedirect = false;

        public Builder(Context context) {
            this.context = context;

        }

        public Builder setQBW_AuthenticationAPI(QBW_AuthenticationAPI authAPI) {
            this.authAPI = authAPI;
            return this;
        }

        public Builder setOemType(int buildOemType) {
            this.buildOemType = buildOemType;
            return this;
        }

        public Builder setLaunchBehavior(int launchFrom) {
            this.launchFrom = launchFrom;
            return this;
        }


        public Builder setSupportRedirect(boolean supportRedirect) {
            this.supportRedirect = supportRedirect;
            return this;
        }

        public QVR_NASLoginHandler create() {
            return new QVR_NASLoginHandler(this);
        }
    }

    private class doConnectTUTK implements QBW_NASLoginHandler.doSelectConnectType {
        LoginServerStatusListener listener;

        public doConnectTUTK(LoginServerStatusListener listener) {
            this.listener = listener;
        }

        /**
         * Uses the CloudLink connection type 4 as the only route. It becomes the server's first
         * priority only when the remember flag is set, which NASLoginWithTUTK always does
         * beforehand.
         */
        public void connect() {
            // 4: myQNAPcloud CloudLink connection
            if (mSelServer.isRememberLoginFirstPriority())
                mSelServer.setLoginFirstPriority(4);

            // Port -1 and an empty host are passed with connect type 4, so the address must come
            // from the CloudLink lookup, not from this item.
            QCL_IPInfoItem mQCL_IPInfoItem = new QCL_IPInfoItem("my_qnap_cloud_link_retry",
                    "", -1,
                    4,
                    QBW_LoginHelper.getPortType(4), true, false);

            NASLogin(listener, mSelServer, mQCL_IPInfoItem);
            // Cleared only after NASLogin returns, so the TUTK-only flag covers exactly this one
            // attempt.
            mLoginTryTutkOnly = false;
        }
    }


    public boolean progressDialogIsShowing() {
        boolean result = (mLoginDialog != null && mLoginDialog.isShowing());
        return result;
    }

    public void NASLoginWithTUTK(QBW_LoginStatusListener listener, QCL_Server server, QCL_IPInfoItem mQCL_IPInfoItem) {
        try {
            // Must be set before connect(), or doConnectTUTK leaves the stored login priority
            // unchanged.
            server.setRememberLoginFirstPriority(true);
            mSelServer = server;
            mLoginListener = listener;
            mIPInfoItem = mQCL_IPInfoItem;
            mLoginTryTutkOnly = true;
            new doConnectTUTK(mNASLoginHandlerListener).connect();
        } catch (Exception e) {
            DebugLog.log(e);
            if (mUDPControllPoint != null) {
                mUDPControllPoint.asyncStop();
            }
        }
    }

    public void NASLoginWithUDP(QBW_LoginStatusListener listener, QCL_Server server, QCL_IPInfoItem mQCL_IPInfoItem) {
        mLoginListener = listener;
        mIPInfoItem = mQCL_IPInfoItem;

        // The argument's static type is LoginServerStatusListener, so this resolves to the private
        // overload instead of calling itself. The caller's listener is kept in mLoginListener and
        // results pass through the internal listener first.
        NASLoginWithUDP(mNASLoginHandlerListener, server, mQCL_IPInfoItem);
    }

    public void NASLoginWithUDP(QBW_LoginStatusListener listener, QCL_Server server, QCL_IPInfoItem mQCL_IPInfoItem, boolean isLoginAsync) {
        mLoginListener = listener;
        mIPInfoItem = mQCL_IPInfoItem;

        NASLoginWithUDP(mNASLoginHandlerListener, server, mQCL_IPInfoItem, isLoginAsync);
    }

    private void NASLoginWithUDP(LoginServerStatusListener listener, QCL_Server server, QCL_IPInfoItem mQCL_IPInfoItem) {
        try {
            NASLogin(listener, server, mQCL_IPInfoItem);
            checkMACandUDP(server);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void NASLoginWithUDP(LoginServerStatusListener listener, QCL_Server server, QCL_IPInfoItem mQCL_IPInfoItem, boolean isLoginAsync) {
        try {
            NASLogin(listener, server, mQCL_IPInfoItem);
            checkMACandUDP(server);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts UDP discovery only when the server has a MAC0, at least one local IP, and
     * QCL_NetworkCheck reports connectivity type 2. Any other case leaves discovery untouched.
     */
    private void checkMACandUDP(QCL_Server server) {
        try {
            String localIP = "";
            if (!server.getMAC0().isEmpty()) {


                if (server.getLocalIP().size() > 0) {
                    // Keeps the first value the map's iteration yields. Later entries are ignored,
                    // so with several local IPs the choice follows the map's order.
                    for (Map.Entry<String, String> entry : server.getLocalIP().entrySet()) {
                        if (localIP.isEmpty()) {
                            localIP = entry.getValue();
                        }
                    }
                }
                if (!localIP.equals("") && QCL_NetworkCheck.getConnectiveType() == 2) {
                    // The previous control point is stopped and pending parse messages are dropped
                    // first, so only one discovery runs and stale packets aren't parsed for the
                    // new attempt.
                    if (mUDPControllPoint != null)
                        mUDPControllPoint.asyncStop();
                    if (mParsePacketHandler != null) {
                        mParsePacketHandler.removeMessages(0);
                    }

                    mUDPControllPoint = new QCL_UDPControllPoint();
                    mUDPControllPoint.asyncStart(mUDPPacketReceivedEvent);
                    // 1000 * 30 = 30000 ms before waitResultRunnable stops discovery.
                    mHandler.postDelayed(waitResultRunnable, 1000 * 30);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (mUDPControllPoint != null) {
                mUDPControllPoint.asyncStop();
            }
        }
    }

    /**
     * Null gives false. Only connect types 1, 2 and 7 count as explicit.
     */
    private boolean isExplicitDirectConnection(QCL_IPInfoItem mInfoItem) {
        if (mInfoItem == null)
            return false;
        else {
            if (mInfoItem.getConnectIPType() == 2 || mInfoItem.getConnectIPType() == 1 || mInfoItem.getConnectIPType() == 7)
                return true;
            else
                return false;
        }
    }

    public void NASLoginWithTwoStepVerification(final LoginServerStatusListener listener, final QCL_Server server, final String message, final String data, final int verifyBy) {
        // Sent on the caller's thread before the worker starts, so the progress state is already
        // posted when the request begins.
        progressDialogHandler.sendEmptyMessage(5);
        mCommandResultController.setCallByUi(true);

        mLoginThread = new Thread() {
            public void run() {
                mCommandResultController.resetCancel();
                // Error code 2 is the default. It remains if acquireSessionTwoStepVerification
                // sets nothing else.
                mCommandResultController.setErrorCode(2);

                // 1: verification by authenticator security code, otherwise by security answer
                if (verifyBy == 1) {
                    mCommandResultController.setSecurityCode(data);
                } else {
                    mCommandResultController.setSecurityAnswer(data);
                }
                mCommandResultController.resetCancel();

                // Blocking network call, which is why this runs on mLoginThread and not the UI
                // thread.
                mNewSessionTwoStepVerification = QBW_SessionManager.getSingletonObject().acquireSessionTwoStepVerification(mSelServer, mCommandResultController, verifyBy);
                progressDialogHandler.sendEmptyMessage(2);
                // mEndTime is taken after the request finishes. The login time logged and stored
                // in checkLoginError is mEndTime - mStartTime.
                mEndTime = System.currentTimeMillis();
                checkLoginError(mNewSessionTwoStepVerification, listener, server, message, verifyBy, mCommandResultController, true);
            }
        };
        mLoginThread.start();
    }

    /**
     * Returns true when an error was handled here. A failure that matches no code returns false
     * when needPostToast is false. This can run off the UI thread, and the error-49 branch casts
     * mContext to Activity, so the context must be an Activity.
     */
    public boolean checkLoginError(QCL_Session session, final LoginServerStatusListener listener, final QCL_Server server, final String message, final int verifyBy, final QBW_CommandResultController mCommandResultController, boolean needPostToast) {
        boolean existError = false;
        String currentApp = QCL_HelperUtil.getVlinkAppPackageName(mContext);
        // Code 770 is turned into 2 for every app except com.zendavel.qmanager, so the 769/770 branch
        // below sees 770 only in that app.
        if (mCommandResultController.getErrorCode() == 770 && !currentApp.equalsIgnoreCase("com.zendavel.qmanager")) {
            mCommandResultController.setErrorCode(2);
        }

        int errorCode = mCommandResultController.getErrorCode();
        // Taken after the 770 remap, so the message and the failure analytics use the remapped
        // code.
        String errorMessage = QCL_PrivacyUtil.getLoginErrorResultString(mCommandResultController.getErrorCode());
        // The sid goes through SensitiveUrlSanitizer, so the raw session id never reaches the log.
        DebugLog.log("mNewSessionTwoStepVerification sid = " + (session != null ? SensitiveUrlSanitizer.describeSecret(session.getSid()) : null));
        // Success needs a non-null session with a non-empty sid. Any error code is then ignored.
        if (session != null && session.getSid().length() > 0) {
            listener.loginFinished(50, session, mCommandResultController);
            DebugLog.log("[Analysis] Login time: " + (mEndTime - mStartTime) + "ms");
            mCommandResultController.setLoginProcessTime(mEndTime - mStartTime);
            QCL_Server tmpServer;
            // Prefers the server recorded on the session for the model name and falls back to the
            // passed-in server.
            if (session.getServer() != null)
                tmpServer = session.getServer();
            else
                tmpServer = server;
            if (tmpServer != null)
                QCL_PrivacyUtil.addLoginProcessAnalytics(mContext, mStartTime, mEndTime, QCL_PrivacyUtil.getLogConnectType(QCL_PrivacyUtil.getIPConnectType(session.getServerHost()), session.getMyQNAPcloudLinkConnectType(), session.getMyQNAPcloudLinkVersion()), "Success", "", server.getUniqueID(), server.isUseAutoPort(), session.getFirmwareVersion(), tmpServer.getDisplayModelName(), "UI", server.isSSL(), session.getNASAppVersion(), server.getConnectMode());
        } else if (errorCode == 74) {
            // Code 74 starts another login over the UDP path with the last selected server and IP
            // item.
            NASLoginWithUDP(listener, mSelServer, mIPInfoItem);
            existError = true;
        } else if (errorCode == 40) {
            String err = mContext.getResources().getString(R.string.str_isadmin_error);
            alarm(listener, err, R.string.dismiss, true, mView);
            existError = true;
        } else if (errorCode == 132) {
            alarmQtscloudLicenseInvailed(listener, true, mView);
            existError = true;
        } else if (errorCode == 769 || errorCode == 770) {
            String appName = mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()).toString();
            String err = mContext.getResources().getString(R.string.ha_station_status_invalid, appName);
            alarm(listener, err, R.string.dismiss, true, mView);
            existError = true;
        } else if (errorCode == 72) {
            String appName = mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()).toString();
            String err;
            // The firmware check against 4.4.1 picks which of the two "should be enabled" messages
            // to show.
            if (QCL_FirmwareParserUtil.validNASFWversion("4.4.1", server.getFWversion())) {
                err = String.format(mContext.getResources().getString(R.string.str_media_console_should_be_enabled), appName);
            } else {
                err = String.format(mContext.getResources().getString(R.string.str_media_Library_should_be_enabled), appName);
            }
            alarm(listener, err, R.string.dismiss, true, mView);
            existError = true;
        } else if (errorCode == 120) {
            String err;
            if (mCommandResultController.isAdminUser()) {
                err = String.format(mContext.getResources().getString(R.string.no_media_folder_admin), getStationNameByPackageName());
            } else {
                err = String.format(mContext.getResources().getString(R.string.no_media_folder_user), getStationNameByPackageName());
            }
            alarm(listener, err, R.string.dismiss, true, mView);
            existError = true;
        } else if (errorCode == 11) {
            boolean isUnSupportCase = false;
            String lowestVersion = "";

            if (currentApp.equalsIgnoreCase("com.zendavel.qmusic")) {
                lowestVersion = "4.0.0";
                isUnSupportCase = true;
            }

            if (currentApp.equalsIgnoreCase("com.zendavel.qvideo")) {
                lowestVersion = "4.1.0";
                isUnSupportCase = true;
            }

            if (currentApp.equalsIgnoreCase("com.zendavel.qphoto")) {
                lowestVersion = "4.0.0";
                isUnSupportCase = true;
            }
            if (currentApp.equalsIgnoreCase("com.zendavel.qmanager")) {
                lowestVersion = "4.0.0";
                isUnSupportCase = true;
            }
            if (currentApp.equalsIgnoreCase("com.zendavel.qmanagerhd")) {
                lowestVersion = "4.0.0";
                isUnSupportCase = true;
            }
            if (currentApp.equalsIgnoreCase("com.fujitsu.fujitsumanager")) {
                lowestVersion = "4.0.0";
                isUnSupportCase = true;
            }
            if (currentApp.equalsIgnoreCase("com.mynasapp.genericqmanager")) {
                lowestVersion = "3.8.0";
                isUnSupportCase = true;
            }
            if (currentApp.equalsIgnoreCase("com.zendavel.qmail")) {
                lowestVersion = "4.2.2";
                isUnSupportCase = true;
            }
            if (currentApp.equalsIgnoreCase("com.zendavel.com.qgetpro")) {
                lowestVersion = "4.2.0";
                isUnSupportCase = true;
            }

            if (isUnSupportCase) {
                String message_str = mContext.getResources().getString(R.string.only_support_nas_firmware_version_and_above);
                message_str = String.format(message_str, lowestVersion);
                alarm(listener, message_str, R.string.dismiss, true, mView);

            } else {
                // mNewSession is passed as is and may still be null here.
                listener.loginFinished(51, mNewSession, mCommandResultController);
            }
            existError = true;
        } else if (errorCode == 49) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (verifyBy != 1) {
                        // Both counters are strings parsed with Integer.parseInt. A non-numeric
                        // value throws NumberFormatException on the UI thread. Reaching the limit
                        // sends the user back to the main verification dialog instead of the
                        // question dialog.
                        if (Integer.parseInt(mCommandResultController.getEmergencyTryCount()) >= Integer.parseInt(mCommandResultController.getEmergencyTryLimit())) {
                            String dialogMessage = mContext.getResources().getString(R.string.have_reached_maximum);
                            // setCancelable(false) makes the user confirm, so the retry dialog
                            // always follows.
                            new AlertDialog.Builder(mContext).setMessage(dialogMessage).setPositiveButton(mContext.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    show2StepVerificationDlg(listener, server, message);
                                }
                            }).setCancelable(false).create().show();
                        } else {
                            String dialogMessage = mContext.getResources().getString(R.string.incorrect_answer);
                            new AlertDialog.Builder(mContext).setMessage(dialogMessage).setPositiveButton(mContext.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    show2StepVerificationQuestionDlg(listener, server, message);
                                }
                            }).setCancelable(false).create().show();
                        }
                    } else {
                        String dialogMessage = mContext.getResources().getString(R.string.incorrect_security_code_please_try_again);
                        new AlertDialog.Builder(mContext).setMessage(dialogMessage).setPositiveButton(mContext.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                show2StepVerificationDlg(listener, server, message);
                            }
                        }).setCancelable(false).create().show();
                    }
                }
            });
            existError = true;
        } else {
            // Without needPostToast an unmatched error shows nothing and the method returns false.
            if (needPostToast) {
                if (mLaunchFrom == 2) {
                    showEditModeConnectErrorDlg(listener, mSelServer);
                } else if (mLaunchFrom == 1) {
                    showAPPLoginConnectErrorDlg(listener, mSelServer);
                } else if (mLaunchFrom == 3) {
                    // Launch mode 3 hands the failure to the listener with result 51 instead of a
                    // dialog. mNewSession must be non-null here.
                    mNewSession.setServer(mSelServer);
                    listener.loginFinished(51, mNewSession, mCommandResultController);
                } else {
                    showConnectErrorDlg(listener, mSelServer);
                }
                existError = true;
            }
        }
        if (null != server) {
            // "Login Error" is recorded as "Need Two Step". This entry is added whenever server is
            // non-null.
            QCL_PrivacyUtil.addLoginProcessAnalytics(mContext, mStartTime, mEndTime, QCL_PrivacyUtil.getLogConnectType(QCL_PrivacyUtil.getIPConnectType(this.mCommandResultController.getLastConnectionIP()), this.mCommandResultController.getLastMyQNAPcloudLinkConnectType(), this.mCommandResultController.getLastMyQNAPcloudLinkVersion()), "Failure", errorMessage.equals("Login Error") ? "Need Two Step" : errorMessage, server.getUniqueID(), server.isUseAutoPort(), server.getFWversion(), server.getDisplayModelName(), "UI", server.isSSL(), "", server.getConnectMode());
        }
        return existError;
    }
}
