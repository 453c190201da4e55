package com.zendavel.qvr.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zendavel.qvr.R;
import com.zendavel.qvr.common.Fragment.InputPasswordFragment;
import com.zendavel.qvr.common.Fragment.SecurityLoginFragment;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.wrapper.loginmanager.QBW_AuthenticationAPI;
import com.lanmetro.base.wrapper.loginmanager.QBW_NASLoginHandler;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.securitylogin.datastruct.QBW_SecurityLoginPrepare;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_AndroidDevice;
import com.lanmetro.common.library.util.QCL_ScreenUtil;
import com.lanmetro.debugtools.DebugLog;

/**
 * Drives the NAS login prompts: certificate confirmation, password and security-login fragments,
 * and the two-step verification dialogs. Every dialog method casts mContext to Activity and posts
 * its UI work with runOnUiThread, so mContext must be an Activity before any of them runs.
 */
public class QVR_NASLoginHandler {
    private AlertDialog mLoginDialog = null;
    private Thread mLoginThread = null;
    /**
     * One controller is shared by this handler and by the fragments it creates. Error codes set on
     * it here, such as 2 and 49, are in place before the matching retry starts.
     */
    private QBW_CommandResultController mCommandResultController = new QBW_CommandResultController(true);
    private View mView = null;
    private Context mContext = null;
    private QCL_Session mNewSession = null;
    private LoginServerStatusListener mNASLoginHandlerListener = new LoginServerStatusListener();
    private Dialog mEditDialog = null;
    private QBW_AuthenticationAPI mAuthAPI = null;
    private EditText mEditTextSecurityCode = null;
    private TextView mTextViewSecurityQuestion = null;
    private EditText mEditTextSecurityAnswer = null;
    /**
     * Formatted into the security-question dialog text. If nothing assigns it first, the question
     * shows as an empty string.
     */
    private String securityQuestion = "";
    /**
     * Set to false the first time the verification dialog is requested. No shown code sets it back
     * to true.
     */
    private boolean isFirstTryTwoStep = true;

    public static class Builder {
        private QBW_AuthenticationAPI authAPI = null;
        private int launchFrom = 1;
        private int buildOemType = 1;
        boolean supportRedirect = false;
        private Context context;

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

    /**
     * Retries the login with a new QCL_IPInfoItem, so no previous address is passed.
     */
    private class doAutoConnect implements QBW_NASLoginHandler.doSelectConnectType {
        LoginServerStatusListener listener;
        public doAutoConnect(LoginServerStatusListener listener) {
            this.listener = listener;
        }

        @Override
        public void connect() {
            NASLogin(listener, mSelServer, new QCL_IPInfoItem());
        }
    }

    /**
     * On confirm, the certificate is marked as passed and the login is retried. The retry reuses
     * lastIp when one is given, and otherwise auto-connects. On cancel, the listener gets result
     * 52, the same code every cancel path in this class reports.
     */
    protected void showVerifyCertificateConfirmDlgV3(LoginServerStatusListener listener, QCL_Server server, String message, QCL_IPInfoItem lastIp){
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String appName = getAppNameByPackageName();
                QBU_DialogManagerV2.showMessageDialog2(mContext, appName, message, false, "", null,
                        mContext.getResources().getString(R.string.confirm),
                        new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mCommandResultController.setErrorCode(2);
                                // Both server flags must be set before NASLogin runs so that the
                                // retry sees them.
                                server.cleanAlreadyConnectList();
                                server.setSslCertificatePass(true);
                                if (lastIp != null)
                                    NASLogin(listener, server, lastIp);
                                else
                                    new doAutoConnect(mNASLoginHandlerListener).connect();
                            }
                        },
                        mContext.getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (null != listener)
                                    listener.loginFinished(52, mNewSession, mCommandResultController);
                            }
                        });
            }
        });
    }

    /**
     * Must be an Activity for the dialog methods. The fragment methods also require a QBU_Toolbar.
     */
    public void setContext(Context context) {
        mContext = context;
    }

    protected void showSecurityLoginFragment(LoginServerStatusListener listener, QCL_Server server, QBW_SecurityLoginPrepare prepare, QBW_NASLoginHandler.doSelectConnectType doSleectTyp, QCL_IPInfoItem lastIp){
        // Returns without calling the listener when the context cannot host fragments, so the
        // caller gets no login result from this path.
        if (!(mContext instanceof QBU_Toolbar))
            return;
        ((Activity)mContext).runOnUiThread(() -> {
            SecurityLoginFragment frag = new SecurityLoginFragment();
            // The fragment gets this handler and the shared controller. The bundle keys below are
            // the names the fragment reads its arguments by.
            frag.initSingletonInfo(mAuthAPI, mCommandResultController, listener, lastIp, this, doSleectTyp);
            Bundle bundle = new Bundle();
            bundle.putParcelable("server", server);
            bundle.putInt("LastVerifyType", prepare.last_auth_type);
            bundle.putIntegerArrayList("EnabledVerifyList", prepare.getAvailableTypeList());
            bundle.putBoolean("EnabledPasswordLess", prepare.needPasswordLess);
            frag.setArguments(bundle);
            ((QBU_Toolbar)mContext).addFragmentToMainContainer(frag, true);
        });
    }

    public void showInputPasswordFragment(LoginServerStatusListener listener, QBW_NASLoginHandler.doSelectConnectType doSleectTyp, QCL_Server server, QCL_IPInfoItem lastIp){
        if (!(mContext instanceof QBU_Toolbar))
            return;
        QBU_Toolbar toolbar = (QBU_Toolbar)mContext;
        toolbar.runOnUiThread(() -> {
            // The InputPasswordFragment path reports through the same shared controller and
            // listener as the security-login path.
            InputPasswordFragment frag = new InputPasswordFragment();
            frag.initSingletonInfo(mCommandResultController, listener, lastIp, this, doSleectTyp);
            Bundle bundle = new Bundle();
            bundle.putParcelable("server", server);
            frag.setArguments(bundle);
            toolbar.addFragmentToMainContainer(frag, true);
        });
    }

    /**
     * Asks for confirmation before two-step verification. Confirm sets error code 49 and opens the
     * code dialog with an empty message. Cancel reports 52.
     */
    private void show2StepBeforeEnableInstallConfirmDlg(LoginServerStatusListener listener, QCL_Server server){
        ((Activity)mContext).runOnUiThread(()->{
            // A theme id of 0 makes AlertDialog.Builder use the default alert dialog theme.
            new AlertDialog.Builder(mContext, QCL_AndroidDevice.isSupportUiRounded()? R.style.qbu_round_corners_dialog : 0)
                    .setTitle(mContext.getResources().getString(R.string.two_step_verification))
                    .setMessage(String.format(mContext.getResources().getString(R.string.confirm_two_step_enable_install_station_msg), getStationNameByPackageName()))
                    .setPositiveButton(mContext.getResources().getString(R.string.confirm), (dialogInterface, i) -> {
                        mCommandResultController.setErrorCode(49);
                        show2StepVerificationDlg(listener, server, "");
                        dialogInterface.dismiss();
                    })
                    .setNegativeButton(mContext.getResources().getString(R.string.cancel), ((dialogInterface, i) -> {
                        dialogInterface.dismiss();
                        if (null != listener)
                            listener.loginFinished(52, mNewSession, mCommandResultController);
                    }))
                    .create().show();
        });
    }

    /**
     * Shows the security-code dialog. Before the UI work is posted, any running command is
     * cancelled, the login thread is interrupted and the progress dialog is closed, all on the
     * caller's thread.
     */
    protected void show2StepVerificationDlg(LoginServerStatusListener listener, QCL_Server server, String message) {
        if (mCommandResultController != null) {
            mCommandResultController.cancel();
        }

        if (mLoginThread != null) {
            mLoginThread.interrupt();
        }

        // The reference is cleared only when the dialog is showing. A hidden login dialog stays
        // referenced.
        if (mLoginDialog != null) {
            if (mLoginDialog.isShowing()) {
                mLoginDialog.dismiss();
                mLoginDialog = null;
            }
        }


        if(isFirstTryTwoStep){
            isFirstTryTwoStep = false;
        }

        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {

                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.qbu_login_dialog_two_step_verification, null);
                TextView textview_title;

                // Only one verification dialog exists at a time. A code or question dialog already
                // open is replaced.
                if (mEditDialog != null) {
                    mEditDialog.dismiss();
                    mEditDialog = null;
                }
                mEditDialog = new Dialog(mContext);
                mEditDialog.setContentView(layout);
                mEditDialog.setTitle(mContext.getResources().getString(R.string.two_step_verification));
                mEditTextSecurityCode = (EditText) mEditDialog.findViewById(R.id.edittext_SecurityCodeInput);

                // The hint is shown only when the server's remember-password value is exactly "1".
                if (server.getDoRememberPassword().equals("1")) {
                    textview_title = ((TextView) mEditDialog.findViewById(R.id.textview_security_hint));
                    textview_title.setVisibility(View.VISIBLE);
                } else {
                    textview_title = ((TextView) mEditDialog.findViewById(R.id.textview_security_hint));
                    textview_title.setVisibility(View.GONE);
                }

                // The listener is told verification started. It is told it ended only after Login
                // is pressed.
                if (listener != null) {
                    listener.notifyTwoStepVerification(true);
                }

                Button button = (Button) mEditDialog.findViewById(R.id.button_Login);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        String errorString = "";
                        boolean isPass = true;
                        String securityCodeString = "";

                        // An empty code is still sent to the server.
                        if (mEditTextSecurityCode != null) {
                            // An empty code is still sent to the server
                            if (!String.valueOf(mEditTextSecurityCode.getText()).isEmpty()) {
                                securityCodeString = String.valueOf(mEditTextSecurityCode.getText());
                            }
                        } else {
                            errorString += mContext.getResources().getString(R.string.failed_to_check_security_code) + "\n";
                            isPass = false;
                        }

                        if (isPass) {
                            // The last argument is 1 for a security code. The question dialog
                            // passes 0 for an answer.
                            NASLoginWithTwoStepVerification(listener, server, message, securityCodeString, 1);
                        } else {
                            alarm(listener, errorString, R.string.confirm, false, mView);
                        }
                        QCL_ScreenUtil.hideSoftInput(mContext, mEditTextSecurityCode.getWindowToken());
                        mEditDialog.dismiss();
                        if (listener != null) {
                            listener.notifyTwoStepVerification(false);
                        }
                    }
                });
                button = (Button) mEditDialog.findViewById(R.id.button_VerifyAnotherWay);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        String errorString = "";
                        int iEmergencyTryCount = 0;
                        // These defaults apply when parsing fails. If the count fails to parse,
                        // the limit stays 99 and the count stays 0, so the attempt is allowed.
                        // Example: count "3" with limit "3" gives the reached-maximum message.
                        int iEmergencyTryLimit = 99;

                        try {
                            iEmergencyTryCount = Integer.parseInt(mCommandResultController.getEmergencyTryCount());
                            iEmergencyTryLimit = Integer.parseInt(mCommandResultController.getEmergencyTryLimit());
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }

                        // The try limit is checked before the lost-phone mode. Mode 1 offers a
                        // mailed code, mode 2 opens the security question, and any other value
                        // does nothing here.
                        if (iEmergencyTryCount >= iEmergencyTryLimit) {
                            errorString = mContext.getResources().getString(R.string.have_reached_maximum);
                            alarm(listener, errorString, R.string.confirm, false, mView);
                        } else if (mCommandResultController.getLostPhone() == 1) {
                            DebugLog.log("sendSecurityCodeByMail");
                            new AlertDialog.Builder(mContext).
                                    setMessage(mContext.getResources().getString(R.string.are_you_sure_that_you_want_to_email_a_security_code)).
                                    setCancelable(false).
                                    setPositiveButton(mContext.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            sendSecurityCodeByMail();
                                            dialog.dismiss();
                                        }
                                    }).
                                    setNegativeButton(mContext.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).create().show();
                        } else if (mCommandResultController.getLostPhone() == 2) {
                            // This dialog is closed before the question is requested, so that flow
                            // starts with no verification dialog open.
                            mEditDialog.dismiss();
                            getSecurityQuestion(listener, server, message);
                        }
                    }
                });

                // The variable button still holds the verify-another-way button here. It is
                // visible only for lost-phone modes 1 and 2, matching the branches handled above.
                int iLostPhone = mCommandResultController.getLostPhone();
                DebugLog.log("lostPhone = " + iLostPhone);
                if (iLostPhone == 1 || iLostPhone == 2) {
                    button.setVisibility(View.VISIBLE);
                } else {
                    button.setVisibility(View.GONE);
                }


                // The get-code button is always visible and opens the authenticator app.
                button = mEditDialog.findViewById((R.id.button_GetSecurityCode));
                button.setVisibility(View.VISIBLE);

                button.setOnClickListener(arg0 -> {
                    launchQnapAuthenticator();
                });


                button = (Button) mEditDialog.findViewById(R.id.button_Cancel);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        QCL_ScreenUtil.hideSoftInput(mContext, mEditTextSecurityCode.getWindowToken());
                        // Cancel reports result 52 and closes the dialog without calling
                        // notifyTwoStepVerification(false).
                        if (null != listener)
                            listener.loginFinished(52, mNewSession, mCommandResultController);
                        mEditDialog.dismiss();
                    }
                });

                mEditDialog.show();

                // Sizes the dialog to 80% of the window width, for example 1080 px gives 864 px.
                // This must run after show(). Failures are only logged, and the dialog stays at
                // its default size.
                try {
                    int iScreenWidth = QCL_ScreenUtil.getWindowWidth((Activity) mContext);
                    int iTempWidth = (iScreenWidth * 8) / 10;
                    mEditDialog.getWindow().setLayout(iTempWidth, LayoutParams.WRAP_CONTENT);
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
        });
    }

    /**
     * Shows the security-question dialog. It does the same teardown of the running command, login
     * thread and progress dialog as the code dialog.
     */
    protected void show2StepVerificationQuestionDlg(LoginServerStatusListener listener, QCL_Server serverNew, String message) {
        if (mCommandResultController != null) {
            mCommandResultController.cancel();
        }

        if (mLoginThread != null) {
            mLoginThread.interrupt();
        }

        if (mLoginDialog != null) {
            if (mLoginDialog.isShowing()) {
                mLoginDialog.dismiss();
                mLoginDialog = null;
            }
        }

        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {

                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.qbu_login_dialog_two_step_verification_security_answer, null);

                if (mEditDialog != null) {
                    mEditDialog.dismiss();
                    mEditDialog = null;
                }
                mEditDialog = new Dialog(mContext);
                mEditDialog.setContentView(layout);

                mEditDialog.setTitle(mContext.getResources().getString(R.string.two_step_verification));
                mTextViewSecurityQuestion = (TextView) mEditDialog.findViewById(R.id.textview_security_question);

                DebugLog.log("securityQuestion = " + securityQuestion);
                String questionString = mTextViewSecurityQuestion.getText().toString();
                // The layout text is the format string, so it needs one placeholder for the
                // question. String.format ignores extra arguments when there is none.
                questionString = String.format(questionString, securityQuestion);
                if (mTextViewSecurityQuestion != null) {
                    mTextViewSecurityQuestion.setText(questionString);
                }

                mEditTextSecurityAnswer = (EditText) mEditDialog.findViewById(R.id.edittext_SecurityAnswerInput);

                Button button = (Button) mEditDialog.findViewById(R.id.button_Login);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        String errorString = "";
                        boolean isPass = true;
                        String securityAnswerString = "";

                        // The dialog is dismissed before the answer is checked. On the error path,
                        // only the alert or the reached-maximum dialog remains.
                        if (mEditDialog != null) {
                            mEditDialog.dismiss();
                        }

                        // An empty answer is still sent to the server.
                        if (mEditTextSecurityAnswer != null) {
                            // An empty answer is still sent to the server
                            if (String.valueOf(mEditTextSecurityAnswer.getText()).length() > 0) {
                                securityAnswerString = String.valueOf(mEditTextSecurityAnswer.getText());
                            }
                        } else {
                            errorString += mContext.getResources().getString(R.string.failed_to_check_security_answer) + "\n";
                            isPass = false;
                        }

                        QCL_ScreenUtil.hideSoftInput(mContext, mEditTextSecurityAnswer.getWindowToken());

                        if (isPass) {
                            NASLoginWithTwoStepVerification(listener, serverNew, message,securityAnswerString, 0);
                        } else {
                            int iEmergencyTryCount = Integer.parseInt(mCommandResultController.getEmergencyTryCount());
                            int iEmergencyTryLimit = Integer.parseInt(mCommandResultController.getEmergencyTryLimit());

                            // Once the try limit is reached, confirming the message returns to the
                            // security-code dialog rather than ending the login.
                            if (iEmergencyTryCount >= iEmergencyTryLimit) {
                                errorString = mContext.getResources().getString(R.string.have_reached_maximum);
                                new AlertDialog.Builder(mContext).
                                        setMessage(errorString).
                                        setPositiveButton(mContext.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                show2StepVerificationDlg(listener, serverNew, message);
                                                dialog.dismiss();
                                            }
                                        }).
                                        setCancelable(false).create().show();
                            } else {
                                alarm(listener, errorString, R.string.confirm, false, mView);
                            }
                        }
                    }
                });

                // Back reopens the code dialog, which repeats the command cancel, thread interrupt
                // and progress-dialog teardown.
                button = (Button) mEditDialog.findViewById(R.id.button_Back);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        if (mEditDialog != null) {
                            mEditDialog.dismiss();
                        }

                        show2StepVerificationDlg(listener, serverNew, message);
                    }
                });

                button = (Button) mEditDialog.findViewById(R.id.button_Cancel);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        QCL_ScreenUtil.hideSoftInput(mContext, mEditTextSecurityAnswer.getWindowToken());

                        // Cancel ends the login with result 52, as the code dialog's cancel does.
                        if (null != listener)
                            listener.loginFinished(52, mNewSession, mCommandResultController);
                        if (mEditDialog != null) {
                            mEditDialog.dismiss();
                        }
                    }
                });


                mEditDialog.show();

                try {
                    int iScreenWidth = QCL_ScreenUtil.getWindowWidth((Activity) mContext);
                    int iTempWidth = (iScreenWidth * 8) / 10;
                    mEditDialog.getWindow().setLayout(iTempWidth, LayoutParams.WRAP_CONTENT);
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
        });
    }

}
