package com.zendavel.qvr.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.zendavel.qvr.R;
import com.zendavel.qvr.serverlogin.ConnectMethod;
import com.zendavel.qvr.serverlogin.ConnectionMethodChooser;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.wrapper.loginmanager.QBW_AuthenticationAPI;
import com.lanmetro.base.wrapper.loginmanager.QBW_LoginStatusListener;
import com.lanmetro.base.wrapper.loginmanager.QBW_NASLoginHandler;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_QidController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.utility.QBW_LoginHelper;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.debugtools.DebugLog;

public class QVR_NASLoginHandler {

    /**
     * Static, so this value is shared by every handler instance.
     */
    private static int buildOemType = 1;
    private AlertDialog mLoginDialog = null;
    private Thread mLoginThread = null;
    private QBW_CommandResultController mCommandResultController = new QBW_CommandResultController(true);
    private View mView = null;
    private Context mContext = null;
    private QCL_Server mSelServer = null;
    private QCL_Session mNewSession = null;
    private LoginServerStatusListener mNASLoginHandlerListener = new LoginServerStatusListener();
    /**
     * Bumped each time a chooser is shown. Only callbacks holding the latest value may act, so a
     * late pick or cancel from a replaced dialog cannot start or abort a login.
     */
    private int mChooserEpoch = 0;

    private QBW_AuthenticationAPI mAuthAPI = null;
    private EditText mEditTextSecurityCode = null;
    private String securityQuestion = "";

    boolean supportRedirect = false;

    /**
     * Connects through the myQNAPcloud link (TUTK) retry address.
     */
    private class doConnectTUTK implements QBW_NASLoginHandler.doSelectConnectType{
        LoginServerStatusListener listener = null;
        public doConnectTUTK(LoginServerStatusListener listener){
            this.listener = listener;
        }
        @Override
        public void connect() {

            // The first priority is overwritten only when the server asks to remember it. Type 4
            // matches the TUTK case in buildSurvConnector.
            if(mSelServer.isRememberLoginFirstPriority())
                mSelServer.setLoginFirstPriority(4);
            // The same type 4 is used for both the address type and the port type, so the retry
            // address stays consistent with the chosen method.
            QCL_IPInfoItem myQnapCloudLinkInfo = new QCL_IPInfoItem("my_qnap_cloud_link_retry", "", -1, 4, QBW_LoginHelper.getPortType(4), true, false);
            NASLogin(listener, mSelServer, myQnapCloudLinkInfo);
            // This is reset only after NASLogin returns, so it remains set while that call runs.
            mLoginTryTutkOnly = false;
        }
    }

    private class doConnectHost implements QBW_NASLoginHandler.doSelectConnectType{
        String mConnectIP;
        LoginServerStatusListener listener = null;
        public doConnectHost(LoginServerStatusListener listener, String connectIP){
            mConnectIP = connectIP;
            this.listener = listener;
        }
        @Override
        public void connect() {
            if(mSelServer.isRememberLoginFirstPriority())
                mSelServer.setLoginFirstPriority(0);
            // A null address is passed, so NASLogin uses the server's own settings rather than an
            // explicit address.
            NASLogin(listener, mSelServer, null);
        }
    }

    /**
     * The cast picks the private overload that takes a LoginServerStatusListener, so this is not
     * recursion. Any other listener type is ignored without starting a login.
     */
    public synchronized void NASLogin(QBW_LoginStatusListener listener, QCL_Server server, QCL_IPInfoItem connectAddr){
       if((listener instanceof LoginServerStatusListener)) {
            NASLogin((LoginServerStatusListener)listener, server, connectAddr);
        }
    }

    private String getAppNameByPackageName() {
        String name = "";
        if(mContext  != null)
        {
            String packageName = QCL_HelperUtil.getVlinkAppPackageName(mContext);
            // Matching ignores case. An unlisted package, or a null context, yields an empty name.
            if (packageName.equalsIgnoreCase("com.zendavel.qfile")) {
                name = mContext.getResources().getString(R.string.qfile);
            } else if (packageName.equalsIgnoreCase("com.zendavel.qfilehd")) {
                name = mContext.getResources().getString(R.string.qfilehd);
            } else if (packageName.equalsIgnoreCase("com.fujitsu.nasexplorer")) {
                name = mContext.getResources().getString(R.string.qfile_fuijitsu);
            } else if (packageName.equalsIgnoreCase("com.mynasapp.genericqfile")) {
                name = mContext.getResources().getString(R.string.qfile_generic);
            } else if (packageName.equalsIgnoreCase("com.zendavel.qmusic")) {
                name = mContext.getResources().getString(R.string.qmusic);
            } else if (packageName.equalsIgnoreCase("com.zendavel.qphoto")) {
                name = mContext.getResources().getString(R.string.qphoto);
            } else if (packageName.equalsIgnoreCase("com.zendavel.qmanager")) {
                name = mContext.getResources().getString(R.string.qmanager);
            } else if (packageName.equalsIgnoreCase("com.fujitsu.fujitsumanager")) {
                name = mContext.getResources().getString(R.string.qmanager_fuijitsu);
            } else if (packageName.equalsIgnoreCase("com.mynasapp.genericqmanager")) {
                name = mContext.getResources().getString(R.string.qmanager_generic);
            } else if (packageName.equalsIgnoreCase("com.zendavel.qremote")) {
                name = mContext.getResources().getString(R.string.qremote);
            } else if (packageName.equalsIgnoreCase("com.zendavel.qphotohd")) {
                name = mContext.getResources().getString(R.string.qphotohd);
            } else if (packageName.equalsIgnoreCase("com.zendavel.qvideo")) {
                name = mContext.getResources().getString(R.string.qvideo);
            } else if (packageName.equalsIgnoreCase("com.zendavel.qsync")) {
                name = mContext.getResources().getString(R.string.qsync);
            } else if (packageName.equalsIgnoreCase("com.zendavel.qmail")) {
                name = mContext.getResources().getString(R.string.qmailclient);
            } else if (packageName.equalsIgnoreCase("com.zendavel.com.qgetpro")) {
                name = mContext.getResources().getString(R.string.qget);
            }
        }
        return name;
    }

    private String getStationNameByPackageName(){
        return QCL_HelperUtil.getStationNameByPackageName(mContext);
    }
    private void createConnectionDialog() {

		// Clear any prior in-flight state before showing a fresh chooser.
		if (mCommandResultController != null)
			mCommandResultController.cancel();
		// Interrupting only signals the thread. It does not wait for the thread to stop.
		if (mLoginThread != null)
			mLoginThread.interrupt();
		// The dialog reference is cleared only when the dialog was showing.
		if (mLoginDialog != null && mLoginDialog.isShowing()) {
			mLoginDialog.dismiss();
			mLoginDialog = null;
		}

		// The chooser needs an Activity to host its UI.
		if (!(mContext instanceof Activity)) {
			return;
		}
		// Capture the dialog generation so callbacks from an outdated chooser are ignored.
		final int chooserEpoch = ++mChooserEpoch;
		Activity hostActivity = (Activity) mContext;
		ConnectionMethodChooser.show(hostActivity, mSelServer, false,
				new ConnectionMethodChooser.Callback() {
					@Override
					public void onMethodPicked(ConnectMethod method) {
						if (chooserEpoch != mChooserEpoch) {
							DebugLog.log("createConnectionDialog: stale onMethodPicked (epoch "
									+ chooserEpoch + " != " + mChooserEpoch + "); ignoring");
							return;
						}
						if (mSelServer == null) {
							DebugLog.log("createConnectionDialog: mSelServer null at confirm");
							cancelInflightAndSurfaceLoginCancelled();
							return;
						}
						// An unrecognised connectType is surfaced as a cancellation.
						final QBW_NASLoginHandler.doSelectConnectType realCallable = buildSurvConnector(method);
						if (realCallable == null) {
							DebugLog.log("createConnectionDialog: unrecognised connectType=" + method.getConnectType());
							cancelInflightAndSurfaceLoginCancelled();
							return;
						}

						final ConnectMethod finalMethod = method;
						// Apply the pick to the cached server before the credential check reads it.
						ConnectionMethodChooser.applyPick(mSelServer, finalMethod);
						// The wrapper persists the pick before connecting, so the stored server
						// records the chosen method even if the login then fails.
						final QBW_NASLoginHandler.doSelectConnectType chosen = new QBW_NASLoginHandler.doSelectConnectType() {
							@Override
							public void connect() {
								persistConnectionPick();
								realCallable.connect();
							}
						};

						// A remember-password value of "0", or an empty username, sends the user
						// through the credential dialog first. Only a remembered password together
						// with a username connects straight away.
						boolean userRemembered = !mSelServer.getDoRememberPassword().equals("0");
						boolean hasUsername = !mSelServer.getUsername().isEmpty();
						if (!userRemembered || !hasUsername) {
							showEditUserPsDlg(chosen);
						} else {
							DebugLog.log("createConnectionDialog: invoking " + finalMethod);
							chosen.connect();
						}
					}

					@Override
					public void onCancelled() {
						if (chooserEpoch != mChooserEpoch) {
							DebugLog.log("createConnectionDialog: stale onCancelled (epoch "
									+ chooserEpoch + " != " + mChooserEpoch + "); ignoring");
							return;
						}
						cancelInflightAndSurfaceLoginCancelled();
					}

					// An auto pick takes no action here and is not checked against the epoch.
					@Override
					public void onAutoPicked() {
					}
				});
	}

	/**
	 * Cancel any in-flight UDP discovery and login, then report the login as cancelled.
	 */
	private void cancelInflightAndSurfaceLoginCancelled() {
		// Discovery, the command controller and the login thread are stopped before the result is
		// reported, so nothing in flight can report after the cancellation.
		stopUDPthread();
		if (mCommandResultController != null)
			mCommandResultController.cancel();
		if (mLoginThread != null)
			mLoginThread.interrupt();
		if (mNewSession != null)
			QBW_SessionManager.getSingletonObject().removeSession(mNewSession);
		// The session is reported even though it was just removed from the session manager, and it
		// may be null.
		mNASLoginHandlerListener.loginFinished(52, mNewSession,
				mCommandResultController);
	}

	/**
	 * Persist the chooser pick to the stored server. Failures are only logged.
	 */
	private void persistConnectionPick() {
		// A missing server skips persisting. Exceptions are logged and swallowed so the connect
		// still runs.
		if (mSelServer == null)
			return;
		try {
			QBW_ServerController serverController = new QBW_ServerController(mContext);
			serverController.updateServer(mSelServer.getUniqueID(), mSelServer);
		} catch (Exception e) {
			DebugLog.log("createConnectionDialog: persist failed " + e);
		}
	}

    /**
     * Map the connect type of the picked {@link ConnectMethod} to a connector, or null if unknown.
     */
    private QBW_NASLoginHandler.doSelectConnectType buildSurvConnector(
            ConnectMethod connectMethod) {
        if (connectMethod == null)
            return null;
        // Types 4 and 5 share the TUTK connector. Any other type gives null, which the chooser
        // callback reports as a cancellation.
        switch (connectMethod.getConnectType()) {
            case 0:
                return new doConnectHost(mNASLoginHandlerListener, connectMethod.getAddress());
            case 1:
                return new doConnectLanIP(mNASLoginHandlerListener, connectMethod.getAddress());
            case 2:
                return new doConnectExternal(mNASLoginHandlerListener, connectMethod.getAddress());
            case 4:
            case 5:
                return new doConnectTUTK(mNASLoginHandlerListener);
            case 7:
                return new doConnectDDNS(mNASLoginHandlerListener, connectMethod.getAddress());
            default:
                return null;
        }
    }

    public void sendSecurityCodeByMail() {
		new Thread() {
			@Override
			public void run() {
				// Message 5 is sent before the blocking call and message 2 after it, whatever the
				// result.
				progressDialogHandler.sendEmptyMessage(5);
				DebugLog.log("appPackageName = " + QCL_HelperUtil.getVlinkAppPackageName(mContext));
				// Clears any earlier cancel on the shared controller. Without this, a previous
				// cancellation would abort this request.
				mCommandResultController.resetCancel();
				int serverConnectType = mAuthAPI.sendSecurityCodeByMail(mSelServer, mCommandResultController);

				DebugLog.log("sendResult = " + serverConnectType);
				progressDialogHandler.sendEmptyMessage(2);
				int strId;
				// A result of 1 means the code was sent and 0 means sending failed. Any other
				// value is shown as the email service being disabled.
				if (serverConnectType == 1)
					strId = R.string.a_security_code_has_been_emailed_to_you;
				else if (serverConnectType == 0)
					strId = R.string.failed_to_email_the_security_code;
				else
					strId = R.string.the_email_notification_service_is_currently_disabled;

				String message = mContext.getString(strId);
				alarm(mNASLoginHandlerListener, message, R.string.confirm, false, mView);
			}
		}.start();
	}

	public void getSecurityQuestion(LoginServerStatusListener statusListener, QCL_Server server, String message){
        DebugLog.log("getSecurityQuestion");
        new Thread(){
            @Override
            public void run() {
                int serverConnectType = -1;
                progressDialogHandler.sendEmptyMessage(5);
                DebugLog.log("appPackageName = "+QCL_HelperUtil.getVlinkAppPackageName(mContext));
                mCommandResultController.resetCancel();
                securityQuestion = mAuthAPI.getSecurityQuestion(mSelServer, mCommandResultController);

                // Only null counts as failure. Any non-null question, even an empty one, opens the
                // question dialog.
                if(securityQuestion != null){
                    serverConnectType = 0;
                }else {
                    serverConnectType = 1;
                }

                progressDialogHandler.sendEmptyMessage(2);
                if(serverConnectType == 0){
                    show2StepVerificationQuestionDlg(statusListener, server, message);
                }else if(serverConnectType == 1){
                    String failMessage = mContext.getResources().getString(R.string.failed_to_get_security_question);
                    alarm(mNASLoginHandlerListener, failMessage, R.string.confirm, true, mView);
                }
            }
        }.start();
    }

    private void launchQnapAuthenticator(){
        // With no context, nothing happens.
        if(mContext !=null) {
            Intent i = new Intent();
            // The explicit component fails to start if that app is absent. The exception is caught
            // and shown as a message dialog.
            i.setComponent(new ComponentName("com.zendavel.qnapauthenticator", "com.zendavel.qnapauthenticator.OTP.ui.OTPActivity"));
            try {
                mContext.startActivity(i);
            }catch (Exception ex){
                String Msg  = mContext.getString(R.string.failed_open_qnap_authenticator);
                QBU_DialogManagerV2.showMessageDialog(mContext,"",Msg,R.string.ok,null);
                DebugLog.log(ex);
            }
        }
    }

    public void setSecurtiyCode(String code){
        // A code arriving before the field exists is logged and dropped.
        if(mEditTextSecurityCode != null){
            mEditTextSecurityCode.setText(code);
        }else{
            DebugLog.log("mEditTextSecurityCode = null");
        }
    }

    private boolean updateServerQidInfoFromCloudDeviceList(){
        QBW_QidController qidController = new QBW_QidController(mContext);
        boolean result = false;
        // An empty cloud device list returns false and leaves the server unchanged.
        if(qidController.getCloudDeviceListCount() != 0){
            // mSelServer is replaced by the returned object. It is written back to storage only
            // when that object has a non-empty qid.
            mSelServer = qidController.updateSimilarCloudDeviceQidInfoToServer(mSelServer);
            if(mSelServer.getQid() != null && !mSelServer.getQid().isEmpty()){
                QBW_ServerController serverController = new QBW_ServerController(mContext);
                serverController.updateServer(mSelServer.getUniqueID(), mSelServer);
                result = true;
            }
        }
        return result;
    }
    private boolean updateServerFromCloudDeviceList(){
        QBW_QidController qidController = new QBW_QidController(mContext);
        boolean result = false;
        if(qidController.getCloudDeviceListCount() != 0){
            mSelServer = qidController.updateSimilarCloudDeviceToServer(mSelServer);
            // Same rule as the qid variant: the update is persisted, and true returned, only with
            // a non-empty qid.
            if(mSelServer.getQid() != null && !mSelServer.getQid().isEmpty()){
                QBW_ServerController serverController = new QBW_ServerController(mContext);
                serverController.updateServer(mSelServer.getUniqueID(), mSelServer);
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns true only for the listed model type codes. Any other value, including an unknown
     * one, gives false.
     */
    private boolean isStationNotEnableInstall(int modelType) {
        return modelType == 13  || modelType == 14  || modelType == 15  || modelType == 17  ||
                modelType == 18  || modelType == 19  || modelType == 36  || modelType == 97  ||
                modelType == 20  || modelType == 21  || modelType == 22  || modelType == 37  ||
                modelType == 98  || modelType == 32  || modelType == 33  || modelType == 35  ||
                modelType == 34  || modelType == 87  || modelType == 83  || modelType == 82  ||
                modelType == 81  || modelType == 89  || modelType == 84  || modelType == 85  ||
                modelType == 43  || modelType == 42  || modelType == 88  || modelType == 51  ||
                modelType == 101 || modelType == 515 || modelType == 100 || modelType == 99  ||
                modelType == 144 || modelType == 145;
    }

    /**
     * Defaults are launchFrom 1, OEM type 1, no redirect support and no authentication API unless
     * set.
     */
    public static class Builder{
        private Context context;
        private QBW_AuthenticationAPI authAPI = null;

        private int launchFrom = 1;

        private int buildOemType = 1;
        boolean supportRedirect = false;

        public Builder(Context context){
            this.context = context;
        }

        public Builder setQBW_AuthenticationAPI(QBW_AuthenticationAPI authAPI){
            this.authAPI = authAPI;
            return this;
        }

        public Builder setOemType(int buildOemType){
            this.buildOemType = buildOemType;
            return this;
        }

        public Builder setLaunchBehavior(int launchFrom){
            this.launchFrom = launchFrom;
            return this;
        }

        public Builder setSupportRedirect(boolean supportRedirect){
            this.supportRedirect = supportRedirect;
            return this;
        }

        public QVR_NASLoginHandler create(){
            return new QVR_NASLoginHandler(this);
        }
    }
}
