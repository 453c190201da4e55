/*
 * Drives a two-step verification page on top of a base security-login fragment. It asks an
 * authentication API to start a verification of the chosen type on a worker thread, shows the
 * returned QR code, approve code or question, and runs a one-second countdown on the main thread.
 * Depending on the type, the result is either polled every three seconds or fetched once with the
 * code the user typed. A pass hands the session to the login listener and closes the page, while a
 * timeout or cancel stops the timers and steps back. initSingletonInfo must supply the
 * collaborators first, because the start, cancel and status paths do nothing while they are null.
 */
package com.zendavel.qvr.common.Fragment;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.zendavel.qvr.common.QVR_NASLoginHandler;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.base.ui.widget.securitylogin.QBU_SecurityLoginFragment;
import com.lanmetro.base.wrapper.loginmanager.QBW_AuthenticationAPI;
import com.lanmetro.base.wrapper.loginmanager.QBW_NASLoginHandler;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SecurityLoginInfo;
import com.lanmetro.base.wrapper.securitylogin.QBW_VerifyAnotherWayFragment;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.common.library.util.QCL_NetworkCheck;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class SecurityLoginFragment extends QBU_SecurityLoginFragment {
    /**
     * Key under which a session's extra info carries the verification result that both the polling
     * and the one-shot checks read.
     */
    public static final String KEY_SECURITY_LOGIN_INFO = "SECURITY_LOGIN_INFO";
    /**
     * What mBackPressHandler receives; only this code makes it press back a second time when the
     * fragment is hidden.
     */
    private final int BACK_WHEN_TIME_OUT = 0; // time out or cancel
    private final int BACK_WHEN_SUCCESS = 1;
    private QBW_AuthenticationAPI mAuthAPI;
    private QBW_CommandResultController mCommandResultController;
    private QVR_NASLoginHandler.LoginServerStatusListener mLoginServerListener;

    /**
     * Connect callback that doAuthLogin falls back to when no IP item was supplied.
     */
    private QBW_NASLoginHandler.doSelectConnectType mSelectConnectType = null;


    private QVR_NASLoginHandler                 mNasLoginHandler;
    /**
     * Set from the start result; cancelSecurityLogin contacts the server only while this is
     * non-empty.
     */
    private String mSessionId;
    /**
     * Lowered once per countdown tick, replaced by positive remain values from the server, and
     * restored across recreation minus the time spent away.
     */
    private int mRemainTime = OTP_REMAIN_TIME;
    /**
     * Non-null while a polling task is scheduled; getLoginStatus starts a new poll only when this
     * is null or cancelled.
     */
    private ScheduledFuture mCheckRequestFuture = null;
    private ScheduledExecutorService mCheckRequestExecutor = null;
    /**
     * Kept so that cancelSecurityLogin can shut it down and make the start result be dropped.
     */
    private ExecutorService mStartExecutor = null;

    private Handler mBackPressHandler = null;
    /**
     * Back-press code waiting for onResume; -1 means none is pending.
     */
    private int mDelayBackPressType = -1;
    /**
     * Polling ticks skip their request while this is false.
     */
    private boolean isForeground = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pressing back can throw IllegalStateException once the activity has saved its state. The
        // first failure is stored for onResume to replay, and later ones retry after 500 ms.
        mBackPressHandler = new Handler(msg -> {
            try {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                    if ((msg.what == BACK_WHEN_TIME_OUT) && isHidden()) {
                        getActivity().onBackPressed();
                    }
                }
            }catch (IllegalStateException e){
                if (mDelayBackPressType == (-1)) {
                    mDelayBackPressType = msg.what;
                } else {
                    mBackPressHandler.sendEmptyMessageDelayed(msg.what, 500);
                }
            }
            return true;
        });
    }

    @Override
    public void startSecurityLogin() {
        // Nothing happens until initSingletonInfo has supplied the API and controller and a server
        // is set.
        if (mAuthAPI != null && mServer != null && mCommandResultController != null) {
            mCommandResultController.resetCancelRelatedFlag();
            // Results are posted through this main-looper handler because the UI calls must run on
            // the main thread.
            Handler handler = new Handler(Looper.getMainLooper());
            showProgressInPage(true);
            updateUI(true,false);
            updateActionUI(true,false);

            // A new single-thread executor for each start, stored so that a cancel can shut it
            // down.
            ExecutorService executor = Executors.newSingleThreadScheduledExecutor();
            mStartExecutor = executor;
            executor.execute(() -> {
                QBW_SecurityLoginInfo result = null;
                switch (mLastVerifyType) {

                    // These types send no start request here, so result stays null and updateUI
                    // only resets their countdown.
                    case 1:
                    case 64:
                    case 128:
                        break;
                    case 160:
                        // -------------------QUESTION-------------------
                        result = new QBW_SecurityLoginInfo();
                        // For type 160 only the question text is fetched and placed on a new info
                        // object.
                        String strQuestion = mAuthAPI.getSecurityQuestion(mServer, mCommandResultController);
                        result.setQuestion(strQuestion);
                        break;
                    case 240:
                        // Login Directly
                        result = null;
                        break;
                    default:
                        if (mSecurityLoginItem != null) {
                            // The supplied item's address and port are given to the controller
                            // before the start request is sent.
                            mCommandResultController.setLastConnectionIP(mSecurityLoginItem.getAddress());
                            mCommandResultController.setLastConnectionPort(mSecurityLoginItem.getPort());
                        }
                        result = mAuthAPI.startSecurityLogin(mLastVerifyType, mServer, mCommandResultController);
                        break;
                }
                // --------------------Common-------------------
                if (result != null)
                    mSessionId = result.getSessionId();

                // A cancel that arrives while the request is running shuts this executor down, so
                // the result is dropped and the UI is left alone.
                if (executor != null && !executor.isShutdown()) {
                    final QBW_SecurityLoginInfo finalResult = result;
                    handler.post(() -> {
                        updateUI(finalResult);
                        showProgressInPage(false);
                        updateUI(false,false);
                        updateActionUI(false,false);
                        // Types that need status checks begin polling right after the start result
                        // is shown.
                        if (isNeedCheckLoginStatusType(mLastVerifyType)) {
                            getLoginStatus();
                        }
                    });
                }
                // Lets the single worker thread end once this task finishes.
                executor.shutdown();
            });
        }
    }

    @Override
    public void cancelSecurityLogin() {
        // Shutting down the start executor makes any in-flight start result be discarded, as
        // checked in startSecurityLogin.
        if (mStartExecutor != null) {
            mStartExecutor.shutdown();
            mStartExecutor = null;
        }
        cancelTimerPooling();
        if (mAuthAPI != null && mServer != null && mCommandResultController != null && !TextUtils.isEmpty(mSessionId)) {
            // The server-side cancel runs on a throwaway thread; shutdown still lets the submitted
            // task complete.
            ScheduledExecutorService e = Executors.newSingleThreadScheduledExecutor();
            e.execute(() -> mAuthAPI.cancelSecurityLogin(mLastVerifyType, mSessionId, mServer, mCommandResultController));
            e.shutdown();
        }
    }


    @Override
    protected void startCountDownTimer() {
        // Type 240 logs in directly, so it has no countdown.
        if (mLastVerifyType != 240) {
            // Clearing pending ticks first keeps a single tick chain; two chains would count down
            // twice per second.
            mCountDownTimeHandler.removeMessages(0);
            mCountDownTimeHandler.sendEmptyMessage(0);
        }
    }

    @Override
    public void getLoginStatus() {
        if (QCL_NetworkCheck.networkIsAvailable(getActivity()) && mAuthAPI != null && mServer != null && mCommandResultController != null) {
            QBW_SecurityLoginInfo securityLoginInfo = null;
            // Type 240 skips verification and logs in with the typed password.
            if (mLastVerifyType == 240) {
                doAuthLogin();
                return;
            }else if(mLastVerifyType == 160){
                // For the question type a try limit is enforced; for example, a try count of "3"
                // against a limit of "3" shows the try-limit failure and sends nothing.
                // securityLoginInfo stays null on this path.
                if(!TextUtils.isEmpty(mCommandResultController.getEmergencyTryCount())
                        && !TextUtils.isEmpty(mCommandResultController.getEmergencyTryLimit())){
                    int currentTryCount = Integer.parseInt(mCommandResultController.getEmergencyTryCount());
                    int tryCountLimit = Integer.parseInt(mCommandResultController.getEmergencyTryLimit());
                    if(currentTryCount>=tryCountLimit){
                        showTryLimitFailed();
                        return;
                    }
                }
            }else {
                // Other types send the stored session id and the verify type with the check.
                securityLoginInfo = new QBW_SecurityLoginInfo();
                securityLoginInfo.setSessionId(mSessionId);
                securityLoginInfo.setVerifyType(mLastVerifyType);
            }

            if (isNeedCheckLoginStatusType(mLastVerifyType)) {
                if (mCheckRequestFuture == null || mCheckRequestFuture.isCancelled()) {
                    pollingVerifyResult(securityLoginInfo);
                }
            } else {
                // Types without polling get a single check, with a progress dialog shown until the
                // result is posted.
                showProgressDialog(true);
                getVerifyResult(securityLoginInfo);
            }
        }
    }

    private static final int OTP_REMAIN_TIME = 180;// seconds
    private static final int SEND_EMAIL_REMAIN_TIME = 300;// seconds

    @Override
    public void onResume() {
        super.onResume();
        isForeground = true;
        if (mDelayBackPressType != -1) {
            mBackPressHandler.sendEmptyMessageDelayed(mDelayBackPressType, 500);
            mDelayBackPressType = -1;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isForeground = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Example: a page saved with 120 s left and recreated 45 s later resumes at 75 s. The
        // adjusted value is in place before super.onViewCreated runs.
        if (savedInstanceState != null) {
            mSessionId = savedInstanceState.getString("securityLoginSessionId");
            mRemainTime = savedInstanceState.getInt("remainTime");
            long saveTime = savedInstanceState.getLong("saveInstanceStateTime");
            long currentTime = System.currentTimeMillis();
            long pauseDuration = (currentTime - saveTime) / 1000;
            //CountDown spend remain second count
            mRemainTime = mRemainTime - (int) pauseDuration;
        }
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("securityLoginSessionId", mSessionId);
        outState.putInt("remainTime", mRemainTime);
        // The wall-clock save time lets onViewCreated subtract how long the page was gone.
        outState.putLong("saveInstanceStateTime", System.currentTimeMillis());
    }

    private void doAuthLogin() {
        QBW_ServerController serversController;
        QCL_Server localServer;
        // A null text field is treated as an empty password.
        String password = mPasswordEt.getText() == null ? "" : mPasswordEt.getText().toString();
        mServer.setPassword(password);
        mServer.setPWUIShown(true);
        // Stored as "1" or "0" according to the keep-logged-in switch.
        mServer.setRememberPassword(String.valueOf((mKeepLoggedInSwitch.isChecked()) ? "1" : "0"));

        serversController = new QBW_ServerController(mContext);
        // The stored copy of the server gets the same username and password, so the saved record
        // matches this login attempt.
        localServer = serversController.getServerByUniqueID(mServer.getUniqueID());
        localServer.setUsername(mServer.getUsername());
        localServer.setPassword(password);
        serversController.updateServer(mServer.getUniqueID(), localServer);
        if (mCommandResultController != null) {
            mCommandResultController.resetCancelRelatedFlag();
        }
        mServer.cleanLoginRelatedList();
        // Login Directly
        // Start Login the NAS

        if (mSecurityLoginItem != null) {
            // There are three routes: through the supplied IP item marked as a direct login, else
            // through the connect callback, else through an empty IP item.
            mSecurityLoginItem.setLoginDirect(true);
            mNasLoginHandler.setContext(getActivity());
            mNasLoginHandler.NASLogin(mLoginServerListener, mServer, mSecurityLoginItem);
        } else if (mSelectConnectType != null) {
            mSelectConnectType.connect();
        } else {
            mNasLoginHandler.setContext(getActivity());
            QCL_IPInfoItem localIP = new QCL_IPInfoItem();
            mNasLoginHandler.NASLogin(mLoginServerListener, mServer, localIP);
        }

    }

    /**
     * The first check runs immediately and then one runs every 3 s. A fixed delay means a slow
     * request pushes the next one back instead of overlapping it.
     */
    private void pollingVerifyResult(QBW_SecurityLoginInfo info) {
        Handler handler = new Handler(Looper.getMainLooper());
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        mCheckRequestExecutor = executor;
        mCheckRequestFuture = executor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                // Ticks while the page is paused send nothing but keep the schedule alive.
                if (!isForeground) {
                    return;
                }
                // The code is cleared so that the request only asks for the current status.
                info.setVerifyCode("");
                QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSessionTwoStepVerification(mServer, mCommandResultController, info);
                QBW_SecurityLoginInfo resultInfo = (session == null) ? null : ((QBW_SecurityLoginInfo) session.getExtraInfo(KEY_SECURITY_LOGIN_INFO));
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (resultInfo == null) {
                            // When the login handler recognises a login error, the controller is
                            // cancelled. The next countdown tick sees that and ends the page
                            // through remainTimeEnd.
                            if (mNasLoginHandler.checkLoginError(session, mLoginServerListener, mServer, "", -1, mCommandResultController, false)) {
                                mCommandResultController.cancel();
                                return;
                            }
                        } else {
                            // A positive remain value from the server replaces the local count, so
                            // the timer stays in step with the server.
                            if (resultInfo.getRemain() > 0) {
                                mRemainTime = resultInfo.getRemain();
                                updateTime(mRemainTime);
                            }

                            // authPass 1 means passed and above 1 means denied. With authPass 0,
                            // errorCode 1 ends the wait, and any other errorCode waits for the
                            // next tick.
                            if (resultInfo.getAuthPass() == 1) {
                                verifySuccess(session);
                            } else if (resultInfo.getAuthPass() > 1) {
                                showVerifyDenied();
                            } else if (resultInfo.getErrorCode() == 1) {
                                remainTimeEnd();
                            }
                        }
                    }
                });
            }
        }, 0, 3, TimeUnit.SECONDS);
    }

    /**
     * Sends one check with the typed code on a background thread and posts the outcome to the main
     * thread.
     */
    private void getVerifyResult(QBW_SecurityLoginInfo info) {
        Handler handler = new Handler(Looper.getMainLooper());
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                int authPass = 0;
                QCL_Session session;
                QBW_SecurityLoginInfo loginInfo = null;
                // The answer is handed to the controller instead of to info, so info is not read
                // on this path.
                if (mLastVerifyType == 160) {
                    mCommandResultController.setSecurityAnswer(getInputCode());
                    session = QBW_SessionManager.getSingletonObject().acquireSessionTwoStepVerification(mServer, mCommandResultController, 0);
                    //security answer passes when the session has a sid.
                    boolean isSecure = session != null;
                    String objSid = "";
                    if (isSecure) {
                        objSid = session.getSid();
                    }
                    if (!TextUtils.isEmpty(objSid)) {
                        authPass = 1;
                    }
                } else {
                    // The typed code travels on info. authPass stays 0, which counts as a failure,
                    // when no session or extra info comes back.
                    info.setVerifyCode(getInputCode());
                    session = QBW_SessionManager.getSingletonObject().acquireSessionTwoStepVerification(mServer, mCommandResultController, info);
                    loginInfo = session != null ? ((QBW_SecurityLoginInfo) session.getExtraInfo(KEY_SECURITY_LOGIN_INFO)) : null;
                    if (loginInfo != null) {
                        authPass = loginInfo.getAuthPass();
                    }
                }
                int finalAuthPass = authPass;
                QCL_Session finalSession = session;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (finalAuthPass == 1) {
                            verifySuccess(finalSession);
                        } else {
                            verifyFail(finalSession);
                        }
                        showProgressDialog(false);
                    }
                });
            }
        });
        // Shutting down right after execute still lets the submitted check finish.
        executor.shutdown();
    }

    /**
     * If the login handler recognises the failure as a login error, the controller is cancelled.
     * Any other failure is left to the base class's verifyFail.
     */
    protected void verifyFail(QCL_Session session){

        if(mNasLoginHandler.checkLoginError(session, mLoginServerListener, mServer, "", -1, mCommandResultController,false)){
            mCommandResultController.cancel();
            return;
        }else {
            super.verifyFail();
        }

    }

    @Override
    protected void gotoAnotherWayFragment() {
        // Opens the alternative-method page with the server and the enabled method list, but only
        // when the hosting activity is a QBU_Toolbar.
        QBW_VerifyAnotherWayFragment fragment = new QBW_VerifyAnotherWayFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("server", mServer);
        bundle.putIntegerArrayList("EnabledVerifyList", mEnabledVerifyList);
        fragment.setArguments(bundle);
        if (getActivity() instanceof QBU_Toolbar) {
            ((QBU_Toolbar) getActivity()).addFragmentToMainContainer(fragment, true);
        }
    }

    /**
     * Must be called before startSecurityLogin; it only stores the collaborators in fields.
     */
    public void initSingletonInfo(QBW_AuthenticationAPI authAPI, QBW_CommandResultController resultController, QVR_NASLoginHandler.LoginServerStatusListener loginServerListener, QCL_IPInfoItem item, QVR_NASLoginHandler nasLoginHandler, QBW_NASLoginHandler.doSelectConnectType selectConnectType) {
        mAuthAPI = authAPI;
        mCommandResultController = resultController;
        mLoginServerListener = loginServerListener;
        mSecurityLoginItem = item;
        mNasLoginHandler = nasLoginHandler;
        mSelectConnectType = selectConnectType;
    }

    /**
     * Shows the start result and restarts the countdown. The remain value from info is applied
     * first, then types 64, 128 and 160 are forced to 300 s and type 1 to 180 s.
     */
    private void updateUI(QBW_SecurityLoginInfo info) {
        // Clearing pending ticks first keeps one tick chain running after the restart.
        mCountDownTimeHandler.removeMessages(0);
        if (info != null) {
            mRemainTime = info.getRemain();
        }
        switch (mLastVerifyType) {
            case 2:
            case 16:
                if (info != null && info.getQrCodeBytes() != null && info.getQrCodeBytes().length > 0) {
                    updateQrCode(info.getQrCodeBytes());
                }
                mCountDownTimeHandler.sendEmptyMessage(0);
                break;
            case 4:
            case 32:
                if (info != null) {
                    updateApproveCode(info.getVerifyCode());
                }
                mCountDownTimeHandler.sendEmptyMessage(0);
                break;
            case 240:
                break;
            case 64:
            case 128:
                mRemainTime = SEND_EMAIL_REMAIN_TIME;
                mCountDownTimeHandler.sendEmptyMessage(0);
                break;
            case 160:
                mRemainTime = SEND_EMAIL_REMAIN_TIME;
                if (info != null)
                    updateQuestion(info.getQuestion());
                mCountDownTimeHandler.sendEmptyMessage(0);
                break;
            case 1:
                mRemainTime = OTP_REMAIN_TIME;
                mCountDownTimeHandler.sendEmptyMessage(0);
                break;
            default:
                mCountDownTimeHandler.sendEmptyMessage(0);
                break;
        }
    }

    /**
     * Delivers a passed session on the main thread. It may re-post itself until a specific
     * foreground activity has gone, and only then reports the login.
     */
    private final Handler verifySuccessHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.obj instanceof QCL_Session) {
                // When the helper reports the fixed package name, the page closes and the result
                // is reported at once.
                if (QCL_HelperUtil.getVlinkAppPackageName(mContext).equalsIgnoreCase("com.zendavel.qnapauthenticator")) {
                    //Everything fine, app is authenticator, just close it.
                    // The back press is queued before the login result, so it closes this page and
                    // not the page the result then shows.
                    mBackPressHandler.sendEmptyMessage(BACK_WHEN_SUCCESS); //verify success need to back
                    mLoginServerListener.loginFinished(50, (QCL_Session) msg.obj, mCommandResultController);
                    // Messages built with new Message() have what 0, so this also clears any
                    // delayed re-posts still queued.
                    verifySuccessHandler.removeMessages(0);
                } else {
                    //Need to check app is on foreground, otherwise, will switch back to authenticator. Thus, delay to close.
                    if (getTopActivityName().equalsIgnoreCase("com.zendavel.qnapauthenticator.otherapp.VerifyOtherAppActivity")) {
                        Message result_msg = new Message();
                        result_msg.obj = msg.obj;
                        verifySuccessHandler.sendMessageDelayed(result_msg, 500);
                    } else {
                        mBackPressHandler.sendEmptyMessage(BACK_WHEN_SUCCESS); //verify success need to back
                        mLoginServerListener.loginFinished(50, (QCL_Session) msg.obj, mCommandResultController);
                        verifySuccessHandler.removeMessages(0);
                    }
                }
            }
            return true;
        }
    });

    /**
     * Countdown tick that reschedules itself each second until the time runs out or the controller
     * is cancelled.
     */
    private final Handler mCountDownTimeHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            // A missing or cancelled controller ends the countdown and leaves the page.
            if (mCommandResultController == null || mCommandResultController.isCancelled()) {
                remainTimeEnd();
                return true;
            }

            // Example: at 1 the tick shows 0 and schedules one more, and the next tick reaches -1
            // and ends. A 180 s start therefore takes 181 ticks.
            mRemainTime--;
            if (mRemainTime < 0) {
                remainTimeEnd();
            } else {
                // Under 60 s left, the action area is updated with its second flag set to true.
                if (mRemainTime < 60) {
                    updateActionUI(false,true);
                }
                updateTime(mRemainTime);
                mCountDownTimeHandler.sendEmptyMessageDelayed(0, 1000);
            }
            return true;
        }
    });

    private void verifySuccess(QCL_Session obj) {
        // Without a session and a listener a pass is ignored.
        if (obj != null && mLoginServerListener != null) {
            setLastVerifyType(mLastVerifyType);
            Message msg = new Message();
            msg.obj = obj;
            verifySuccessHandler.sendMessage(msg);
            //Do not attempt to call cancel security login for non 2 SL flow
            if (!isNeedCheckLoginStatusType(mLastVerifyType))
                cancelTimerPooling();
            else
                cancelSecurityLogin();
        }
    }

    /**
     * Cancels the attempt, then presses back at once only if this activity is on top. Otherwise
     * the press waits for onResume.
     */
    private void remainTimeEnd() {
        cancelSecurityLogin();
        if (getActivity() != null) {
            if (getTopActivityName().equalsIgnoreCase(getActivity().getComponentName().getClassName())) {
                mBackPressHandler.sendEmptyMessage(BACK_WHEN_TIME_OUT);
            } else {
                mDelayBackPressType = BACK_WHEN_TIME_OUT;
            }
        }
    }

    private void cancelTimerPooling() {
        mCountDownTimeHandler.removeMessages(0);
        if (mCheckRequestFuture != null) {
            // cancel(true) interrupts a poll that is running, and nulling the fields lets
            // getLoginStatus schedule a new one.
            mCheckRequestFuture.cancel(true);
            mCheckRequestFuture = null;
        }
        if (mCheckRequestExecutor != null) {
            mCheckRequestExecutor.shutdown();
            mCheckRequestExecutor = null;
        }
    }

    /**
     * Reads the class name of the top activity in the first of this app's tasks. Both the success
     * path and the timeout path compare against it.
     */
    private String getTopActivityName() {
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        return activityManager.getAppTasks().get(0).getTaskInfo().topActivity.getClassName();
    }
}
