/*
 * Runs a NAS login for one selected server on a worker thread and turns the result into a dialog,
 * a fragment or a loginFinished call. NASLoginWithUDP and NASLoginWithTUTK store the caller's
 * listener in mLoginListener and pass the inner LoginServerStatusListener to the private NASLogin.
 * NASLogin builds or keeps a QBW_CommandResultController, starts mLoginThread and, when the
 * session call returns, switches on the error code. Dialog callbacks either loop back into
 * NASLogin through the doConnect* connectors or end the flow with a code such as LOGIN_CANCEL.
 * mSelServer, mNewSession, mCommandResultController and mLoginThread are shared by the workers and
 * the UI callbacks, and a UDP search on a parse HandlerThread can fill mNewIP, which the failure
 * path then offers in the IP-change dialog.
 */
package com.zendavel.qvr.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.zendavel.qvr.R;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.wrapper.loginmanager.QBW_AuthenticationAPI;
import com.lanmetro.base.wrapper.loginmanager.QBW_LoginStatusListener;
import com.lanmetro.base.wrapper.loginmanager.QBW_NASLoginHandler;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SessionManagerConfiguration;
import com.lanmetro.base.wrapper.utility.QBW_LoginHelper;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.search.udp.protocol.QCL_Protocols;
import com.lanmetro.common.library.search.udpsearch.QCL_PacketReceivedEvent;
import com.lanmetro.common.library.search.udpsearch.QCL_PacketReceivedEventParam;
import com.lanmetro.common.library.search.udpsearch.QCL_UDPControllPoint;
import com.lanmetro.debugtools.DebugLog;
import java.util.HashMap;
import java.util.Map;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import com.zendavel.qvr.common.Fragment.InputPasswordFragment;
import com.zendavel.qvr.common.Fragment.SecurityLoginFragment;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.base.wrapper.securitylogin.datastruct.QBW_SecurityLoginPrepare;
import com.lanmetro.common.library.util.QCL_AndroidDevice;
import com.lanmetro.common.library.util.QCL_ScreenUtil;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.CheckBox;
import com.lanmetro.common.library.util.QCL_CommonFunctions;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.common.library.login.QCL_CloudUtil;
import com.lanmetro.common.library.startupwizard.QCL_PrivacyUtil;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_ProbeUserInfo;
import com.lanmetro.common.library.datastruct.QCL_LoginUtil;
import android.content.ComponentName;
import android.content.Intent;
import com.zendavel.qvr.serverlogin.ConnectMethod;
import com.zendavel.qvr.serverlogin.ConnectionMethodChooser;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_QidController;
import android.widget.AdapterView;
import android.widget.Toast;
import com.lanmetro.debugtools.DebugToast;

/**
 * Drives a NAS login for one selected server and reports the outcome through loginFinished. It
 * also listens for UDP search replies from that server's MAC so that a changed LAN address can be
 * picked up. Create it with Builder, on a thread that has a Looper, because several Handler fields
 * are built with the no-argument constructor.
 *
 * Drives the NAS login prompts: certificate confirmation, password and security-login fragments,
 * and the two-step verification dialogs. Every dialog method casts mContext to Activity and posts
 * its UI work with runOnUiThread, so mContext must be an Activity before any of them runs.
 *
 * Drives the dialog steps of a NAS login after a problem: wrong credentials, failed connection,
 * changed IP, and re-entering username and password. Every dialog is built inside runOnUiThread,
 * so mContext must be an Activity. Each exit path reports through listener.loginFinished with a
 * result code and mCommandResultController.
 *
 * Runs one NAS login at a time on a worker thread and turns the result code into a dialog or a
 * loginFinished call on the given listener. Result 50 means success. Result 51 hands the session
 * back without a dialog.
 */
public class QVR_NASLoginHandler {

    /**
     * Result codes sent as the first argument of loginFinished. The caller compares against them
     * to decide what follows an attempt, for example opening an edit screen for the two
     * LOGIN_GOTO_EDIT codes or a sign-in page for LOGIN_FAIL_NEED_QID_WEBVIEW_LOGIN. Most dialogs
     * here end with one of them.
     */
    public static final int LOGIN_SUCCESS = 50;
    public static final int LOGIN_FAIL = 51;
    public static final int LOGIN_CANCEL = 52;
    public static final int LOGIN_GOTO_EDIT_UNKNOWN_ERROR = 53;
    public static final int LOGIN_GOTO_EDIT_USERPASSWORD_ERROR = 54;
    public static final int LOGIN_SAVE_ANYWAY = 55;
    public static final int LOGIN_FAIL_TOKEN_EXPIRED = 61;
    public static final int LOGIN_FAIL_NEED_QID_WEBVIEW_LOGIN = 60;
    public static final int LOGIN_FAIL_PASSWORD_EXPIRY = 71;


    /**
     * Values for mLaunchFrom, set through Builder.setLaunchBehavior. On a connection failure, 2
     * shows the edit-mode dialogs, 1 shows the app-login dialogs, and 3 reports LOGIN_FAIL with
     * mSelServer attached and no dialog. Any other value falls back to showConnectErrorDlg, or to
     * showUsernamePasswordErrorDlg for credential errors. Several branches compare against the
     * literals 2, 1 and 3 rather than these names.
     */
    public static final int FROM_APP_LOGIN = 1;
    public static final int FROM_EDIT_SERVER = 2;
    public static final int FROM_MANUAL_LOGIN = 3;

    /**
     * Every dialog path casts this to Activity and the fragment paths need a QBU_Toolbar.
     * release() sets it to null, and no dialog or resource lookup can run after that, because each
     * one dereferences it.
     */
    private Context mContext = null;
    /**
     * Session of the current attempt. NASLogin replaces it with an empty QCL_Session before the
     * worker starts, and the worker then overwrites it with what the session manager returns.
     * Cancel and failure callbacks report whatever the latest attempt left here, so a callback
     * from an older dialog can carry a newer attempt's session.
     */
    private QCL_Session mNewSession = null;
    /**
     * Inner listener that is handed to the session manager and to each connector. NASLogin creates
     * and registers a new instance for every attempt, so connectors built earlier keep an older
     * instance. That is harmless because every instance forwards to the same mLoginListener field.
     */
    private LoginServerStatusListener mNASLoginHandlerListener = new LoginServerStatusListener();

    /**
     * This field is static, so every new handler overwrites the value for all instances. The
     * certificate retry check reads it.
     *
     * Static, so this value is shared by every handler instance.
     */
    private static int buildOemType = 1;

    private QBW_LoginStatusListener mLoginStatusListener;
    private View mView = null;
    /**
     * Server of the current login. NASLogin, showSelectConnectDlg, NASLoginWithTUTK and the
     * cloud-list updates assign it. The connectors, the parse handler, the credential dialog and
     * most error dialogs read this field rather than their server argument, so it must be set
     * before any of them runs.
     */
    private QCL_Server mSelServer = null;
    /**
     * One controller is shared by this handler and by the fragments it creates. Error codes set on
     * it here, such as 2 and 49, are in place before the matching retry starts.
     *
     * Created once per handler and shared by every login attempt, so its cancel flag and error
     * code carry over between attempts until reset.
     */
    private QBW_CommandResultController mCommandResultController = new QBW_CommandResultController(true);
    /**
     * Handler on the parse HandlerThread. It is null while the thread is stopped, and during that
     * time fire() drops incoming packets instead of queueing them.
     */
    private Handler mParsePacketHandler = null;
    /**
     * Generation counter for the connection chooser. createConnectionDialog takes a new value for
     * each chooser it opens, and NASLogin increments it on every attempt. A chooser callback that
     * arrives after either of these compares unequal and is ignored.
     */
    private int mChooserEpoch = 0;
    /**
     * Given by the builder and passed to the session-manager configuration. sendSecurityCodeByMail
     * and getSecurityQuestion call it directly without a null check, so those two paths need the
     * builder to have set an API.
     */
    private QBW_AuthenticationAPI mAuthAPI = null;
    /**
     * Address given to NASLoginWithUDP or NASLoginWithTUTK. checkLoginError reuses it when code 74
     * restarts the UDP login. It stays null if neither entry point has run.
     */
    private QCL_IPInfoItem mIPInfoItem = null;

    /**
     * Copies the builder values, then initialises the session-manager singleton with this
     * handler's listener before starting the parse thread. buildOemType is static and the
     * singleton is shared, so creating another handler also changes these settings for any handler
     * made earlier.
     */
    private QVR_NASLoginHandler(Builder builder){
        mContext = builder.context;
        mAuthAPI = builder.authAPI;
        mLaunchFrom = builder.launchFrom;
        buildOemType = builder.buildOemType;
        supportRedirect = builder.supportRedirect;
        // The singleton receives the newest handler's authentication API, redirect flag and
        // listener here. Later, NASLogin replaces only the listener, through
        // setLoginStatusListener.
        QBW_SessionManager.getSingletonObject().init(new QBW_SessionManagerConfiguration.Builder(mContext)
                .setAuthenticationAPI(mAuthAPI)
                .setSupportRedirect(supportRedirect)
                .seLoginStatusListener(mNASLoginHandlerListener)
                .build());
        // Started at construction so that a UDP search begun by checkMACandUDP finds a parse
        // handler ready to receive packets.
        startParsePacketThread();
    }

    /**
     * Starts the parse thread and its handler when neither exists: on a new object, and again
     * after stopUDPthread has quit them.
     */
    private void startParsePacketThread() {
        // Both fields are tested because stopUDPthread clears both together. A call while the
        // thread is already running changes nothing.
        if (mParsePacketHandlerThread == null && mParsePacketHandler == null) {
            mParsePacketHandlerThread = new HandlerThread("SearchLocalServerParsePacketHandlerThread");
            mParsePacketHandlerThread.start();
            // The handler is bound to the new thread's Looper, so packets are parsed off the UI
            // thread. fire() delivers each packet here as msg.obj with what set to 0.
            mParsePacketHandler = new Handler(mParsePacketHandlerThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // A message without a parameter object, or without payload bytes, is ignored.
                    QCL_PacketReceivedEventParam args = (QCL_PacketReceivedEventParam) msg.obj;
                    if (args == null) {
                        return;
                    }
                    byte[] data = args.getByteArrayData();
                    if (data == null) {
                        return;
                    }
                    String localAddress = args.getLocalAddress();
                    String ip = localAddress.substring(localAddress.indexOf("/") + 1, localAddress.length());
                    // The reply's MAC is rewritten from dashes to colons before a case-insensitive
                    // comparison with the selected server's MAC0, so "00-11-22-AA-BB-CC" matches
                    // "00:11:22:aa:bb:cc". Replies from any other device return here.
                    String mac = QCL_Protocols.getCmdHeaderMacAddress(data).replaceAll("-", ":");
                    if (mSelServer.getMAC0().compareToIgnoreCase(mac) != 0) {
                        return;
                    }
                    // Both values are reset for every matching reply, so a reply from an already
                    // known address leaves no stale new IP for the failure path.
                    mNewIP = "";
                    mUseNewIP = false;
                    // The selected NAS answered; if the address is already known, the search can stop
                    for (Map.Entry<String, String> localip : mSelServer.getLocalIP().entrySet()) {
                        if (localip.getValue().equals(ip)) {
                            // Only the search stops here. The parse thread keeps running until
                            // stopUDPthread runs, either from the 30 s timeout or from a
                            // progress-dialog dismiss.
                            if (mUDPControllPoint != null) {
                                mUDPControllPoint.asyncStop();
                                mUDPControllPoint = null;
                            }
                            return;
                        }
                    }
                    // Otherwise remember the newly found address
                    mUseNewIP = true;
                    mNewIP = ip;
                    // Also stored on the shared controller, where any code holding that controller
                    // can read it. The failure path uses mNewIP itself to decide on the IP-change
                    // dialog.
                    if (mCommandResultController != null) {
                        mCommandResultController.setNewIP(mNewIP);
                    }
                    DebugLog.log("!!!!!! get new IP " + mNewIP);
                }
            };
        }
    }

    /**
     * Defaults: launch from FROM_APP_LOGIN, OEM type 1, no redirect support, and no authentication
     * API.
     *
     * Defaults are launchFrom 1, OEM type 1, no authentication API and redirect off. create()
     * hands this builder to the handler constructor.
     *
     * Defaults are launchFrom 1, OEM type 1, no redirect support and no authentication API unless
     * set.
     */
    public static class Builder{
        /**
         * The only required value. It becomes mContext, so it must be an Activity for the dialog
         * paths and a QBU_Toolbar for the password and security-login fragments.
         */
        private Context context;
        private QBW_AuthenticationAPI authAPI = null;
        private int launchFrom = FROM_APP_LOGIN;
        private int buildOemType = 1;
        boolean supportRedirect = false;

        public Builder(Context context){
            this.context = context;
        }

        public Builder setQBW_AuthenticationAPI(QBW_AuthenticationAPI api){
            this.authAPI = api;
            return this;
        }

        /**
         * Written into the static buildOemType when create() runs, so it applies to every handler
         * and not only the one being built. The certificate dialog sends cloud-link addresses to
         * doConnectTUTK only while this value is 1.
         */
        public Builder setOemType(int oemType){
            buildOemType = oemType;
            return this;
        }

        /**
         * Takes one of FROM_APP_LOGIN, FROM_EDIT_SERVER or FROM_MANUAL_LOGIN. Any other value
         * makes failures fall back to the generic dialogs.
         */
        public Builder setLaunchBehavior(int launchBehavior){
            this.launchFrom = launchBehavior;
            return this;
        }

        /**
         * Kept on the handler and also passed to the session-manager configuration when the
         * handler is constructed.
         */
        public Builder setSupportRedirect(boolean supportRedirect){
            this.supportRedirect = supportRedirect;
            return this;
        }

        /**
         * Each call builds a new handler, which starts its own parse thread and re-initialises the
         * shared session manager.
         */
        public QVR_NASLoginHandler create(){
            return new QVR_NASLoginHandler(this);
        }
    }


    /**
     * Only drops the context. It neither cancels the login nor stops the UDP search, which
     * cancel() and stopUDPthread() do separately.
     */
    public void release(){
        mContext = null;
    }

    /**
     * Marks the shared controller as cancelled and interrupts the worker. The worker checks the
     * flag after its session call returns and then exits without reporting. No LOGIN_CANCEL
     * reaches the listener from here; cancelInflightAndSurfaceLoginCancelled is the path that
     * reports one.
     */
    public void cancel(){
        try {
            // The isCancelled guard makes a repeated cancel a no-op on the controller.
            if (!mCommandResultController.isCancelled()) {
                mCommandResultController.cancel();
            }
            // The reference is cleared, so a second cancel does not interrupt the same thread
            // again.
            if (mLoginThread != null) {
                mLoginThread.interrupt();
                mLoginThread = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the current controller. Each non-direct NASLogin replaces that controller, so the
     * value always belongs to the newest attempt.
     */
    public int getErrorCode(){
        return mCommandResultController.getErrorCode();
    }

    /**
     * The worker sets this to mEndTime minus mStartTime on success and on failure, but not when
     * the attempt is cancelled.
     */
    public long getLoginProcessTime(){
        return mCommandResultController.getLoginProcessTime();
    }

    /**
     * Ends discovery and the parse thread. Both handler fields end up null, which lets
     * startParsePacketThread build them again later.
     */
    public void stopUDPthread(){
        if (mUDPControllPoint != null) {
            mUDPControllPoint.asyncStop();
            mUDPControllPoint = null;
        }
        if (mParsePacketHandler != null && mParsePacketHandlerThread != null) {
            mParsePacketHandler.removeCallbacks(mParsePacketHandlerThread);
            mParsePacketHandler = null;
            // Both fields are cleared before the Looper quits, so a packet arriving in the
            // meantime finds a null handler in fire() and is dropped.
            HandlerThread handlerThread = mParsePacketHandlerThread;
            mParsePacketHandlerThread = null;
            // Looper.quit() discards messages that are still queued, so packets not yet parsed are
            // lost.
            handlerThread.getLooper().quit();
        }
    }

    private static final String LOGIN_HOST_NAME_INFO = "host_name";
    private static final String LOGIN_METHOD = "login_method";
    /**
     * Message codes for mLoadingDialogHandler: 0 hides the transparent loading dialog and 1 shows
     * it.
     */
    private static final int LOADING_DIALOG_DISMISS = 0;
    private static final int LOADING_DIALOG_SHOW = 1;
    /**
     * Message codes for progressDialogHandler. SHOW and SEND_REQUEST both open the login dialog,
     * and DISMISS closes it and stops UDP discovery. Callers also send the raw values 1, 2 and 5.
     */
    private static final int PROGRESS_DIALOG_SHOW = 1;
    private static final int PROGRESS_DIALOG_DISMISS = 2;
    private static final int PROGRESS_DIALOG_SEND_REQUEST = 5;


    /**
     * Progress dialog with a Cancel button. progressDialogHandler creates it on the main thread.
     * NASLogin's workers close it with message 2, and the two-step and chooser paths dismiss it
     * directly before opening their own dialogs.
     */
    private AlertDialog mLoginDialog = null;

    /**
     * Thread whose Looper backs mParsePacketHandler. stopUDPthread quits it and nulls it.
     */
    private HandlerThread mParsePacketHandlerThread = null;

    /**
     * The caller's listener. Every LoginServerStatusListener method forwards here when it is
     * non-null, so with no caller listener set, results and notifications are dropped.
     */
    private QBW_LoginStatusListener mLoginListener = null;
    /**
     * Session returned by the latest two-step retry. checkLoginError decides success from its sid.
     */
    private QCL_Session mNewSessionTwoStepVerification = null;


    private EditText mUserNameEditText = null;
    private EditText mUserPasswordEditText = null;
    /**
     * At most one credential or two-step dialog is held here. Each builder dismisses the previous
     * one before it creates a new Dialog.
     */
    private Dialog mEditDialog = null;

    /**
     * The parse handler sets both when the selected NAS answers from an address missing from its
     * local list. The IP-change dialog's No button clears mUseNewIP. The failure path offers that
     * dialog only while mNewIP is non-empty.
     */
    boolean mUseNewIP = true;
    private String mNewIP = "";
    /**
     * Bound to the Looper of the constructing thread.
     *
     * The no-argument Handler binds to the Looper of the thread that builds this object, so the
     * UDP timeout below runs on that thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Maps list positions to connectors for ListViewLoginMethodsOnItemClickListener, which ignores
     * positions at or beyond its size. showSelectConnectDlg clears it each time the chooser opens.
     */
    private HashMap<Integer, QBW_NASLoginHandler.doSelectConnectType>
            mSelectMap = new HashMap<Integer, QBW_NASLoginHandler.doSelectConnectType>();


    /**
     * Message view of mLoginDialog. notifyConnectionTypeChange writes the readable connection type
     * into it while the attempt runs.
     */
    private TextView mTextViewConnectionType = null;

    /**
     * Wall-clock bounds of an attempt. NASLogin sets the start and the worker sets the end. Their
     * difference is stored as the login process time and passed to every analytics call.
     */
    private long mStartTime = 0;
    private long mEndTime = 0;

    /**
     * Filled by the worker only when it takes the no-address branch. The connectors pass it to
     * getConnetItem for manual-port items, so before that branch has run they pass an empty
     * string.
     */
    private String hostFullName = "";

    private int mLaunchFrom = FROM_APP_LOGIN;

    /**
     * Cleared before each result is handled. The default failure branch sets it when the worker's
     * controller reports 3. The Modify actions read it to choose between
     * LOGIN_GOTO_EDIT_USERPASSWORD_ERROR and LOGIN_GOTO_EDIT_UNKNOWN_ERROR.
     */
    private boolean mIsUserNamePasswordError = false;
    /**
     * The edit-mode error dialog. Its button handlers dismiss through this field, which is
     * assigned by create() before show(), so the field is set before any button can be clicked.
     */
    private AlertDialog mLoginErrorAlertDlg = null;


    /**
     * Set by NASLoginWithTUTK and copied by NASLogin into the new controller's break flag. A set
     * break flag makes the worker skip its retry with a verified session.
     */
    private boolean mLoginTryTutkOnly = false;

    private EditText mEditTextSecurityCode = null;
    private TextView mTextViewSecurityQuestion = null;
    private EditText mEditTextSecurityAnswer = null;
    /**
     * Question text that getSecurityQuestion fetches on a worker thread. The answer dialog formats
     * it into its prompt.
     */
    private String securityQuestion = "";
    private boolean isFirstTryTwoStep = true;

    /**
     * Progress-dialog text. NASLogin sets it to the preparing string. notifyConnectionTypeChange
     * stores the raw type here, so the same type sent twice in a row updates the UI only once.
     */
    private String lastDisplayMessage = "";

    boolean supportRedirect = false;

    /**
     * Fills the placeholder of the install-and-enable string with a fixed product list. The worker
     * shows the result for codes 13, 17, 20, 32, 51, 83, 84, 112, 135 and 136, and its dismissal
     * reports LOGIN_CANCEL.
     */
    public static String installSurveillanceServerMessage(Context context) {
        return context.getString(R.string.Install_and_enable_the_surveillance_server , "QVR Surveillance / QVR Pro / QVR Guard");
    }

	/**
	 * Posting this ends the UDP search and its parse thread.
	 *
	 * Ends UDP discovery once the 30 s window started in checkMACandUDP runs out, whether or not a
	 * packet arrived.
	 */
	private Runnable waitResultRunnable = new Runnable(){
		@Override
		public void run(){
            stopUDPthread();
	    }
	 };

	/**
	 * Holds the latest token-expired or cloud-server-error dialog so that it can be configured
	 * after create(). Each new dialog replaces the reference.
	 */
	private AlertDialog mQidSuggestLoginDialog = null;

	/**
	 * Cancel button of the progress dialog. It stops discovery and the worker and reports
	 * LOGIN_CANCEL through the current inner listener.
	 */
	private DialogInterface.OnClickListener loginCancelButtonListener = new DialogInterface.OnClickListener(){
		@Override
		public void onClick(DialogInterface dialog, int id)  {
			cancelInflightAndSurfaceLoginCancelled();
		}
	};

    /**
     * Shows a transparent loading dialog while the cloud-link status is still unknown. If the user
     * presses Back on it, it starts the deferred error thread.
     */
    private LoadingDialogHandler mLoadingDialogHandler = new LoadingDialogHandler();

    /**
     * Worker of the latest attempt. NASLogin, cancel and the two-step dialogs interrupt it. The
     * controller's cancel flag, checked right after the session call returns, is what keeps a
     * cancelled attempt from reporting a result.
     */
    private Thread mLoginThread = null;
    /**
     * The no-argument constructor binds this handler to the constructing thread's Looper. Because
     * of the main-thread check below, messages do nothing unless that thread is the main thread.
     */
    private Handler progressDialogHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (Looper.myLooper() == Looper.getMainLooper())
            {
                try {
                    getStationNameByPackageName();
                    // The show and send-request messages open the login dialog unless it shows; its
                    // Cancel cancels the login. The connection type label is its message.
                    if ((msg.what == PROGRESS_DIALOG_SHOW || msg.what == PROGRESS_DIALOG_SEND_REQUEST) && (mLoginDialog == null || !mLoginDialog.isShowing())) {
                        mLoginDialog = new AlertDialog.Builder(mContext).setMessage(lastDisplayMessage)
                                .setNegativeButton(R.string.cancel, loginCancelButtonListener).setCancelable(false).show();
                        // android.R.id.message is the AlertDialog's own message view, so later
                        // connection-type updates replace the text in place rather than building a
                        // new dialog.
                        mTextViewConnectionType = (TextView) mLoginDialog.findViewById(android.R.id.message);
                    }
                    // Dismissing also stops UDP discovery, so closing the progress dialog ends the
                    // 30 s search early.
                    if (msg.what == PROGRESS_DIALOG_DISMISS) {
                    	stopUDPthread();

                        if (mLoginDialog != null && mLoginDialog.isShowing() )
                        {
                            try
                            {
                                // The dismiss is skipped while the Activity is finishing.
                                // mLoginDialog is still nulled below, so the next show builds a
                                // fresh dialog.
                                if (!((Activity) mContext).isFinishing()) {
                                    mLoginDialog.dismiss();
                                }
                            } catch (Exception ex) {
                                DebugLog.log(ex);
                            }
                        }
                        mLoginDialog = null;
                    }
                }
                catch (Exception e)     {
                    DebugLog.log(e);
                }
            }
        }
    };

    /**
     * Current UDP search. checkMACandUDP replaces it, and stopUDPthread or a reply from a known
     * address stops it and clears it.
     */
    private QCL_UDPControllPoint mUDPControllPoint = null;
    /**
     * Hands each packet to the parse handler as message 0 so that parsing happens on the parse
     * thread. checkMACandUDP removes pending message 0 entries before a new search, so old packets
     * are not matched against the new one.
     */
    private QCL_PacketReceivedEvent mUDPPacketReceivedEvent = new QCL_PacketReceivedEvent() {
        @Override
        public void fire(QCL_PacketReceivedEventParam args) {
            if (args != null) {
                Message msg = Message.obtain();
                if (msg != null) {
                    msg.what = 0x00;
                    msg.obj = args;
                    if (mParsePacketHandler != null) {
                        mParsePacketHandler.sendMessage(msg);
                    }
                }
            }
        }
    };

    // what == 1 asks the error dialog to offer the QID option
    private Handler showErrorMessageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                boolean showQID = (msg.what == 1);
                // The worker passes the listener of its own attempt in msg.obj, so the dialog
                // reports through that listener.
                LoginServerStatusListener listener = (LoginServerStatusListener) msg.obj;
                // mLaunchFrom picks the dialog. Edit mode and app login each get their own
                // credential dialog, manual login reports LOGIN_FAIL with mSelServer attached, and
                // any other mode gets the generic dialog.
                if (mLaunchFrom == FROM_EDIT_SERVER) {
                    showEditModeUsernamePasswordErrorDlg(listener, mSelServer, showQID);
                    return;
                }
                if (mLaunchFrom == FROM_APP_LOGIN) {
                    showLoginUsernamePasswordErrorDlg(listener, mSelServer, showQID);
                    return;
                }
                if (mLaunchFrom == FROM_MANUAL_LOGIN) {
                    mNewSession.setServer(mSelServer);
                    listener.loginFinished(LOGIN_FAIL, mNewSession, mCommandResultController);
                    return;
                }
                showUsernamePasswordErrorDlg(listener, mSelServer, showQID);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Connector for automatic route choice. Unlike the other connectors it leaves the server's
     * first priority unchanged, and it hands NASLogin a fresh QCL_IPInfoItem rather than a typed
     * address.
     */
    private class doAutoConnect implements QBW_NASLoginHandler.doSelectConnectType{
        LoginServerStatusListener listener;
        public doAutoConnect(LoginServerStatusListener listener){
            this.listener = listener;
        }

        @Override
        public void connect(){
            NASLogin(listener, mSelServer, new QCL_IPInfoItem());
        }
    }

    /**
     * Connects through the myQNAPcloud link (TUTK) retry address.
     */
    private class doConnectTUTK implements QBW_NASLoginHandler.doSelectConnectType{
        LoginServerStatusListener listener;
        public doConnectTUTK(LoginServerStatusListener listener){
            this.listener = listener;
        }

        @Override
        public void connect(){
            // When the server remembers its first priority, the connector records 4, the same type
            // number its connect item carries. Each connector stores its own type number this way.
            if( mSelServer.isRememberLoginFirstPriority()){
                mSelServer.setLoginFirstPriority(4);
            }
            // The address is the fixed retry marker string, which the certificate dialog and
            // notifyConnectionTypeChange both recognise. The port is empty, and the port type is
            // derived from type 4.
            QCL_IPInfoItem connectAddr = new QCL_IPInfoItem("my_qnap_cloud_link_retry","",-1, 4,
                    QBW_LoginHelper.getPortType(4),true,false);

            NASLogin(listener, mSelServer, connectAddr);

            // Cleared only after NASLogin returns, because NASLogin copies the flag into the new
            // controller's break flag before it starts the worker.
            mLoginTryTutkOnly = false;
        }
    }

    private class doConnectHost implements QBW_NASLoginHandler.doSelectConnectType {
        String mConnectIP;
        LoginServerStatusListener listener;

        public doConnectHost(LoginServerStatusListener listener, String ip) {
            mConnectIP = ip;
            this.listener = listener;
        }

        @Override
        public void connect() {
            // Records 0 as the first priority. The null address makes NASLogin treat the attempt
            // as not direct, and the worker then takes its no-address branch.
            if (mSelServer.isRememberLoginFirstPriority()){
                mSelServer.setLoginFirstPriority(0);
            }
            NASLogin(listener, mSelServer, null);
        }
    }

    /**
     * Shows a one-button alert on the UI thread. When retFail is true, the button also reports
     * LOGIN_CANCEL, which ends the flow for the caller. When it is false, the dialog just closes
     * and the caller gets no result. A null or empty title leaves the dialog untitled.
     */
    private void alarmWithTitle(final LoginServerStatusListener listener, final String title, final String message, final int btnString, final boolean retFail,final View view){
        final LoginServerStatusListener loginServerStatusListener = listener;
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                if( title!=null && !title.isEmpty() ){
                    builder.setTitle(title);
                }
                builder.setMessage(message);
                builder.setPositiveButton(mContext.getResources().getString(btnString), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if( retFail == true ){
                            loginServerStatusListener.loginFinished(LOGIN_CANCEL, mNewSession,
                                    mCommandResultController);
                        }
                    }
                });
                AlertDialog mAlertDialog = builder.create();
                mAlertDialog.show();
            }
        });

    }

    private void alarm(LoginServerStatusListener listener, String message, int btnString, boolean retFail, View view)
    {
        alarmWithTitle(listener, "", message, btnString, retFail, view);
    }

    /**
     * Titled license alert. When retFail is set, dismissing it reports LOGIN_CANCEL.
     */
    private void alarmQtscloudLicenseInvailed(LoginServerStatusListener listener, boolean retFail, View view){
        alarmWithTitle(listener, mContext.getResources().getString(R.string.no_license_or_the_license_is_expired),
                mContext.getResources().getString(R.string.login_on_computer_to_check_the_license_status),
                R.string.dismiss, retFail, mView);

    }

    /**
     * Shown for code 129. Confirm turns SSL on for the server, saves it, tells the listener and
     * restarts the login from a new thread using the redirect that the controller recorded. Cancel
     * reports LOGIN_CANCEL.
     */
    protected void showForceSSLRedirectDlg(LoginServerStatusListener listener, QCL_Server server){
        final QCL_Server readyServer = server;
        final LoginServerStatusListener serverStatusListener = listener;
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {

                String title = getAppNameByPackageName();
                String message = mContext.getResources().getString(R.string.https_is_enable_on_your_nas);
                QBU_DialogManagerV2.showMessageDialog2(
                        mContext
                        , title
                        , message
                        , false
                        , ""
                        , null
                        , mContext.getResources().getString(R.string.ok)
                        , new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which){
                        // The in-memory server is changed first, so the saved copy and the object
                        // used for the retry both carry SSL "1".
                        readyServer.setSSL("1");
                        QBW_ServerController serverController = new QBW_ServerController(mContext);
                        serverController.updateServer(readyServer.getUniqueID(), readyServer);
                        if( serverStatusListener != null ){
                            serverStatusListener.updateServerAsForceSSL( readyServer );
                        }
                        // The server's already-connect list is cleared before the retry, as the
                        // certificate-confirm paths also do.
                        readyServer.cleanAlreadyConnectList();
                        // Read on the UI thread before the new thread starts, because the NASLogin
                        // below replaces mCommandResultController with a new controller.
                        final String redirect_ip = mCommandResultController.getRedirectIpAddress();
                        final String redirect_port = mCommandResultController.getRedirectPort();
                        new Thread(new Runnable(){
                            @Override
                            public void run(){
                                // A loopback redirect address sends the retry through
                                // doConnectTUTK instead of the redirect target.
                                if( redirect_ip.equalsIgnoreCase("127.0.0.1") ){
                                    new doConnectTUTK(
                                            mNASLoginHandlerListener
                                    )
                                            .connect();
                                    return;
                                }

                                // With automatic port, the redirect address and port become a
                                // type-8 item. With a manual port, the redirect is dropped and
                                // NASLogin gets null, so the server's own addresses are used.
                                if( readyServer.isUseAutoPort() ){
                                    QCL_IPInfoItem connectAddr = new QCL_IPInfoItem(
                                            redirect_ip
                                            , redirect_port
                                            ,
                                            -1, 8
                                            , QBW_LoginHelper.getPortType(8)
                                            , true
                                            , false
                                    );

                                    NASLogin(serverStatusListener, readyServer, connectAddr);
                                }else{
                                    NASLogin(serverStatusListener, readyServer, null);
                                }
                            }
                        }).start();
                    }
                }
                        , mContext.getResources().getString(R.string.cancel)
                        , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(serverStatusListener != null) {
                            serverStatusListener.loginFinished(LOGIN_CANCEL, mNewSession,
                                    mCommandResultController);
                        }
                    }
                });

            }
        });
    }

    /**
     * Confirm marks the certificate as passed, sets code 2 on the shared controller and routes the
     * retry by what connectAddress matches: a DDNS entry, the external IP, a cloud-link marker
     * (only when buildOemType is 1), a local IP or the host. If nothing matches, it falls back to
     * automatic choice. Cancel reports LOGIN_CANCEL.
     */
    protected void showVerifyCertificateConfirmDlgV2(LoginServerStatusListener listener,
                                        QCL_Server server,
                                        String message,
                                        String mConnectAddress){
        final QCL_Server readyServer = server;
        final String message3 = message;
        final String connectAddress = mConnectAddress;
        final LoginServerStatusListener serverStatusListener = listener;
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String title = getAppNameByPackageName();
                QBU_DialogManagerV2.showMessageDialog2(
                        mContext
                        , title
                        , message3
                        , false
                        , ""
                        , null
                        , mContext.getResources().getString(R.string.confirm)
                        , new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which){
                        mCommandResultController.setErrorCode(2);
                        readyServer.cleanAlreadyConnectList();
                        readyServer.setSslCertificatePass(true);
                        // The checks run in this order, so an address that is both a DDNS entry
                        // and the external IP takes the DDNS route.
                        if (readyServer.containsDDNS(connectAddress)) {
                            new doConnectDDNS(mNASLoginHandlerListener, connectAddress)
                                    .connect();
                            return;
                        }

                        if (connectAddress.equals(readyServer.getExternalIP()))
                        {
                            new doConnectExternal(mNASLoginHandlerListener, connectAddress)
                                    .connect();
                            return;
                        }

                        if ((connectAddress.equalsIgnoreCase("127.0.0.1") || (connectAddress.equalsIgnoreCase("my_qnap_cloud_link") || connectAddress.equalsIgnoreCase("my_qnap_cloud_link_retry"))) && buildOemType == 1)
                        {
                            new doConnectTUTK(mNASLoginHandlerListener)
                                    .connect();
                            return;
                        }

                        // An empty address skips the local-IP and host checks and falls through to
                        // doAutoConnect.
                        if (!connectAddress.isEmpty()) {
                            for (Map.Entry<String, String> localip: readyServer.getLocalIP().entrySet()) {
                                if (connectAddress.equals(localip.getValue())) {
                                    new doConnectLanIP(mNASLoginHandlerListener, connectAddress)
                                            .connect();
                                    return;
                                }
                            }

                            if (connectAddress.equals(readyServer.getHost())) {
                                new doConnectHost(mNASLoginHandlerListener, connectAddress)
                                        .connect();
                                return;
                            }
                        }

                        new doAutoConnect(mNASLoginHandlerListener).connect();
                        return;
                    }
                }
                        , mContext.getResources().getString(R.string.cancel)
                        , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(serverStatusListener != null) {
                            serverStatusListener.loginFinished(LOGIN_CANCEL, mNewSession,
                                    mCommandResultController);
                        }
                    }
                });

            }
        });
    }

    /**
     * Used for code 41. Confirm marks the certificate as passed and retries the address of the
     * failed attempt through the given listener. When there is no such address, it uses automatic
     * choice through the inner listener. Cancel reports LOGIN_CANCEL.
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
                                // Code 2 is set before the retry starts. NASLogin builds a fresh
                                // controller unless the address is a direct login, so the code
                                // stays in place only for a direct retry.
                                mCommandResultController.setErrorCode(2);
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
                                    listener.loginFinished(LOGIN_CANCEL, mNewSession, mCommandResultController);
                            }
                        });
            }
        });
    }

    /**
     * Replaces the context used by every later dialog, fragment and resource lookup. Dialogs that
     * are already built keep the context they were created with.
     */
    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * Does nothing unless the context is a QBU_Toolbar, and then no result is reported. The
     * fragment receives the API, the shared controller, the listener, the last address, this
     * handler and the connector, and the bundle carries the server and the verify-type data from
     * prepare.
     */
    protected void showSecurityLoginFragment(LoginServerStatusListener listener, QCL_Server server, QBW_SecurityLoginPrepare prepare, QBW_NASLoginHandler.doSelectConnectType doSleectTyp, QCL_IPInfoItem lastIp){
        if (!(mContext instanceof QBU_Toolbar))
            return;
        ((Activity)mContext).runOnUiThread(() -> {
            SecurityLoginFragment frag = new SecurityLoginFragment();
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

    /**
     * Same QBU_Toolbar requirement as the security-login fragment. The fragment gets the shared
     * controller, the listener, the last address, this handler and an optional connector so that
     * it can continue the login itself.
     */
    public void showInputPasswordFragment(LoginServerStatusListener listener, QBW_NASLoginHandler.doSelectConnectType doSleectTyp, QCL_Server server, QCL_IPInfoItem lastIp){
        if (!(mContext instanceof QBU_Toolbar))
            return;
        QBU_Toolbar toolbar = (QBU_Toolbar)mContext;
        toolbar.runOnUiThread(() -> {
            InputPasswordFragment frag = new InputPasswordFragment();
            frag.initSingletonInfo(mCommandResultController, listener, lastIp, this, doSleectTyp);
            Bundle bundle = new Bundle();
            bundle.putParcelable("server", server);
            frag.setArguments(bundle);
            toolbar.addFragmentToMainContainer(frag, true);
        });
    }

    /**
     * Shown for code 86. Confirm sets code 49 on the shared controller and opens the security-code
     * dialog. Cancel reports LOGIN_CANCEL. A theme of 0 makes the builder use the context's
     * default alert theme on devices without rounded UI support.
     */
    private void show2StepBeforeEnableInstallConfirmDlg(LoginServerStatusListener listener, QCL_Server server){
        ((Activity)mContext).runOnUiThread(()->{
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
                            listener.loginFinished(LOGIN_CANCEL, mNewSession, mCommandResultController);
                    }))
                    .create().show();
        });
    }

    /**
     * First stops the running attempt by cancelling the shared controller, interrupting the worker
     * and closing the progress dialog, so no result arrives while the code is being entered. Login
     * retries with verifyBy 1. Verify Another Way offers a code by email or the security question,
     * depending on getLostPhone.
     */
    protected void show2StepVerificationDlg(LoginServerStatusListener listener, QCL_Server server, String message) {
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


        if(isFirstTryTwoStep){
            isFirstTryTwoStep = false;
        }

        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {

                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.qbu_login_dialog_two_step_verification, null);
                TextView textview_title;

                // Replaces any earlier credential or two-step dialog, so mEditDialog never holds
                // two.
                if (mEditDialog != null) {
                    mEditDialog.dismiss();
                    mEditDialog = null;
                }
                mEditDialog = new Dialog(mContext);
                mEditDialog.setContentView(layout);
                mEditDialog.setTitle(mContext.getResources().getString(R.string.two_step_verification));
                mEditTextSecurityCode = (EditText) mEditDialog.findViewById(R.id.edittext_SecurityCodeInput);

                // The hint line is shown only for servers whose remember flag is exactly "1".
                if (server.getDoRememberPassword().equals("1")) {
                    textview_title = ((TextView) mEditDialog.findViewById(R.id.textview_security_hint));
                    textview_title.setVisibility(View.VISIBLE);
                } else {
                    textview_title = ((TextView) mEditDialog.findViewById(R.id.textview_security_hint));
                    textview_title.setVisibility(View.GONE);
                }

                // Tells the caller that a two-step prompt is open. The Login button sends false
                // once it has started the retry.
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

                        if (mEditTextSecurityCode != null) {
                            // An empty code is still sent to the server
                            if (!String.valueOf(mEditTextSecurityCode.getText()).isEmpty()) {
                                securityCodeString = String.valueOf(mEditTextSecurityCode.getText());
                            }
                        } else {
                            errorString += mContext.getResources().getString(R.string.failed_to_check_security_code) + "\n";
                            isPass = false;
                        }

                        // The retry runs on its own thread and shows the progress dialog through
                        // message 5. This dialog closes right after the retry is started.
                        if (isPass) {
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
                        // These defaults apply when either string does not parse. For example, a
                        // count of "3" with an unparsable limit gives 3 >= 99, which is false, so
                        // the other ways stay available.
                        int iEmergencyTryLimit = 99;

                        try {
                            iEmergencyTryCount = Integer.parseInt(mCommandResultController.getEmergencyTryCount());
                            iEmergencyTryLimit = Integer.parseInt(mCommandResultController.getEmergencyTryLimit());
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }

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
                            mEditDialog.dismiss();
                            getSecurityQuestion(listener, server, message);
                        }
                    }
                });

                // button still holds the Verify Another Way button here, and it is shown only for
                // lostPhone 1 or 2.
                int iLostPhone = mCommandResultController.getLostPhone();
                DebugLog.log("lostPhone = " + iLostPhone);
                if (iLostPhone == 1 || iLostPhone == 2) {
                    button.setVisibility(View.VISIBLE);
                } else {
                    button.setVisibility(View.GONE);
                }


                // Always visible. It opens the authenticator app, and setSecurtiyCode can later
                // fill the code field from outside.
                button = mEditDialog.findViewById((R.id.button_GetSecurityCode));
                button.setVisibility(View.VISIBLE);

                button.setOnClickListener(arg0 -> {
                    launchQnapAuthenticator();
                });


                // Cancel reports LOGIN_CANCEL. The shared controller was already cancelled when
                // this dialog opened.
                button = (Button) mEditDialog.findViewById(R.id.button_Cancel);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        QCL_ScreenUtil.hideSoftInput(mContext, mEditTextSecurityCode.getWindowToken());
                        if (null != listener)
                            listener.loginFinished(LOGIN_CANCEL, mNewSession, mCommandResultController);
                        mEditDialog.dismiss();
                    }
                });

                mEditDialog.show();

                try {
                    int iScreenWidth = QCL_ScreenUtil.getWindowWidth((Activity) mContext);
                    // Sets the width to 80 % of the window width with integer division, for
                    // example 1080 * 8 / 10 = 864 px. A failure is only logged, and the dialog
                    // keeps its default size.
                    int iTempWidth = (iScreenWidth * 8) / 10;
                    mEditDialog.getWindow().setLayout(iTempWidth, LayoutParams.WRAP_CONTENT);
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
        });
    }

    /**
     * Tears down the running attempt in the same way as the security-code dialog, then asks for
     * the answer to the question fetched by getSecurityQuestion. Login retries with verifyBy 0,
     * Back returns to the security-code dialog, and Cancel reports LOGIN_CANCEL.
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
                // The layout's text serves as the format string. A text of "Question: %s" with the
                // question "First school?" becomes "Question: First school?".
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

                        // The dialog closes before the input is read. The field reference stays
                        // usable after dismiss.
                        if (mEditDialog != null) {
                            mEditDialog.dismiss();
                        }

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

                        // verifyBy 0 makes the retry store the text as the security answer rather
                        // than as a code.
                        if (isPass) {
                            NASLoginWithTwoStepVerification(listener, serverNew, message,securityAnswerString, 0);
                        } else {
                            // Reached only when the answer view is missing. At the try limit the
                            // user is sent back to the security-code dialog; below it, a plain
                            // alert is shown.
                            int iEmergencyTryCount = Integer.parseInt(mCommandResultController.getEmergencyTryCount());
                            int iEmergencyTryLimit = Integer.parseInt(mCommandResultController.getEmergencyTryLimit());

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

                        if (null != listener)
                            listener.loginFinished(LOGIN_CANCEL, mNewSession, mCommandResultController);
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
	/**
	 * App-login variant. It lists Modify, plus QID sign-in when showQID is set. Modify reports
	 * LOGIN_GOTO_EDIT_USERPASSWORD_ERROR and sign-in reports LOGIN_FAIL_NEED_QID_WEBVIEW_LOGIN,
	 * each with a new session that holds the server. Back and cancel report LOGIN_CANCEL with
	 * mNewSession instead.
	 */
	protected void showLoginUsernamePasswordErrorDlg(final QVR_NASLoginHandler.LoginServerStatusListener listener, final QCL_Server server, final boolean showQID) {
		String errorMsg = showQID ? mContext.getResources().getString(R.string.incorrect_username_or_password_with_qid) + "<br>" + mContext.getResources().getString(R.string.what_is_qid) :
				mContext.getResources().getString(R.string.your_login_credentials_are_incorrect_or_your_account_is_no_longer_valid);
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				CharSequence[] itemQID = new CharSequence[]{mContext.getResources().getString(R.string.modifynasinfo)};
				CharSequence[] items = new CharSequence[]{mContext.getResources().getString(R.string.modifynasinfo),
					mContext.getResources().getString(R.string.qid_signin)};
				QBU_DialogManagerV2.showChoiceDialog(mContext, mContext.getResources().getString(R.string.connection_failure),
						errorMsg,showQID, showQID?items:itemQID, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The fresh session carries only the server, which gives the
								// caller enough to open the edit or sign-in screen for it.
								QCL_Session qclSession = new QCL_Session();
								qclSession.setServer(server);
								switch(which){
									case 0://NPA
										if (listener != null) {
											listener.loginFinished(LOGIN_GOTO_EDIT_USERPASSWORD_ERROR, qclSession, mCommandResultController);
										}
										break;
									case 1://QID
										if (listener != null) {
											listener.loginFinished(LOGIN_FAIL_NEED_QID_WEBVIEW_LOGIN, qclSession, mCommandResultController);
										}
										break;
								}
							}
						}, new DialogInterface.OnKeyListener() {
							@Override
							public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
								if (event.getAction() == KeyEvent.ACTION_UP
										&& keyCode == KeyEvent.KEYCODE_BACK) {
									dialog.dismiss();
									if (listener != null) {
										listener.loginFinished(LOGIN_CANCEL,
												mNewSession, mCommandResultController);
									}
									return true;
								}
								// Returning false leaves other keys to the dialog's own handling.
								return false;
							}
						}, false, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								if (listener != null) {
									listener.loginFinished(LOGIN_CANCEL,
											mNewSession, mCommandResultController);
								}
							}
						});
			}
		});
	}

	/**
	 * Generic failure dialog. The first item reopens the connection chooser and the second opens
	 * the in-place credential dialog. Back and cancel report LOGIN_CANCEL.
	 */
	protected void showConnectErrorDlg(final QVR_NASLoginHandler.LoginServerStatusListener listener, final QCL_Server serverNew) {
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				CharSequence[] items = new CharSequence[2];
				items[0] = mContext.getResources().getString(R.string.other_connection);
				items[1] = mContext.getResources().getString(R.string.edit_user_pwd);
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle(mContext.getResources().getString(R.string.connect_fail_recommend_you_use_other_connection));
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						dialog.dismiss();
						switch (item) {
							case 0:
								showSelectConnectDlg(listener, serverNew);
								break;
							case 1:
								showEditUserPsdDlg(listener, serverNew);
								break;
							default:
								break;
						}
					}
				});
				builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						DebugLog.log("onKey() called");
						if (event.getAction() == KeyEvent.ACTION_UP
								&& keyCode == KeyEvent.KEYCODE_BACK) {
							dialog.dismiss();
							if (listener != null) {
								listener.loginFinished(LOGIN_CANCEL,mNewSession, mCommandResultController);
							}
							return true;
						}
						return false;
					}
				});
				// A Back release is consumed by the key listener above, so this cancel path covers
				// the other ways the dialog can be cancelled, such as a touch outside it.
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
						if (listener != null) {
							listener.loginFinished(LOGIN_CANCEL,mNewSession, mCommandResultController);
						}
					}
				});
				try {
					AlertDialog alert = builder.create();
					alert.show();
				}
				catch (Exception e) {
					DebugLog.log("Exception: " + e.toString());
				}
			}
		});
	}

	/**
	 * Offers the address found by UDP discovery. Yes adds it to the server, clears the login lists
	 * and logs in to it directly. No clears mUseNewIP and either opens the chooser, when the
	 * server has more than one connect entry, or reports LOGIN_FAIL.
	 */
	protected void showIPchangeDlg(final QVR_NASLoginHandler.LoginServerStatusListener listener, final QCL_Server serverNew) {
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setMessage(String.format(mContext.getResources().getString(R.string.ip_change_detected_whether_to_connect_with_the_new_ip), mNewIP)).setPositiveButton(R.string.yes
						, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								if (mUseNewIP && !mNewIP.equals("")) {
									if (serverNew.isQGenie()) {
										// Servers where isQGenie() is true take the new address as
										// their external IP. Others get it as a local IP, keyed
										// and valued by itself, so the parse handler's value match
										// will recognise it next time.
										serverNew.setExternalIP(mNewIP);
									} else {
										serverNew.getLocalIP().put(mNewIP, mNewIP);
									}
								}
								serverNew.cleanLoginRelatedList();
								QCL_IPInfoItem connectAddr;
								// With a manual port, the item uses the user's external or
								// internal port and its last flag is true. With automatic port, it
								// uses the server's port and the flag is false. Servers where
								// isQGenie() is true use type 2 and the others use type 1.
								if (!mSelServer.isUseAutoPort()) {
									if (serverNew.isQGenie()) {
										connectAddr = new QCL_IPInfoItem(mNewIP, mSelServer.getUserInputExternalPort(), -1, 2, QBW_LoginHelper.getPortType(2), true, true);
									} else {
										connectAddr = new QCL_IPInfoItem(mNewIP, mSelServer.getUserInputInternalPort(), -1, 1, QBW_LoginHelper.getPortType(1), true, true);
									}
								} else {
									if (serverNew.isQGenie()) {
										connectAddr = new QCL_IPInfoItem(mNewIP, mSelServer.getPort(), -1, 2, QBW_LoginHelper.getPortType(2), true, false);
									} else {
										connectAddr = new QCL_IPInfoItem(mNewIP, mSelServer.getPort(), -1, 1, QBW_LoginHelper.getPortType(1), true, false);
									}
								}
								NASLogin(listener, serverNew, connectAddr);
							}
						}).setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								mUseNewIP = false;
								dialog.dismiss();
								if (serverNew.getConnectList().size() > 1) {
									showSelectConnectDlg(listener, serverNew);
								} else {
									listener.loginFinished(LOGIN_FAIL,mNewSession, mCommandResultController);
								}
							}
						});
				builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if (event.getAction() == KeyEvent.ACTION_UP
								&& keyCode == KeyEvent.KEYCODE_BACK) {
							dialog.dismiss();
							listener.loginFinished(LOGIN_CANCEL,mNewSession, mCommandResultController);
							return true;
						}
						return false;
					}
				});
				try {
					AlertDialog alert = builder.create();
					alert.show();
				}
				catch (Exception e) {
					DebugLog.log("Exception: " + e.toString());
				}
			}
		});
	}

	/**
	 * Chooser path. It builds a fresh inner listener, which forwards to the same mLoginListener,
	 * and hides the title. OK runs the chosen connector instead of a plain login.
	 */
	protected void showEditUserPsDlg(QBW_NASLoginHandler.doSelectConnectType selectConnectType) {
		showEditUserPsdDlg(new LoginServerStatusListener(), selectConnectType, mSelServer, false);
	}

	/**
	 * Error-dialog path. It is titled and has no connector, so OK logs in with automatic choice.
	 */
	protected void showEditUserPsdDlg(final QVR_NASLoginHandler.LoginServerStatusListener listener, final QCL_Server server) {
		showEditUserPsdDlg(listener, null, server, true);
	}

	/**
	 * The fields are filled from mSelServer and OK writes back to mSelServer. The server argument
	 * is not read, so mSelServer must already be the server being edited.
	 */
	protected void showEditUserPsdDlg(final QVR_NASLoginHandler.LoginServerStatusListener listener, final QBW_NASLoginHandler.doSelectConnectType selectConnectType, final QCL_Server server, final boolean showTitle) {
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				View layout = layoutInflater.inflate(R.layout.qbu_edit_user_pwd_dialog, null);

				if (mEditDialog != null) {
					mEditDialog.dismiss();
					mEditDialog = null;
				}

				mEditDialog = new Dialog(mContext);
				mEditDialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // No TitleBar
				mEditDialog.setContentView(layout);
				if(mEditDialog.getWindow() != null) {
					mEditDialog.getWindow().setBackgroundDrawableResource(R.drawable.round_dialog);
				}
				// region change style
				mUserNameEditText = (EditText) mEditDialog.findViewById(R.id.editText_username);
				mUserPasswordEditText = (EditText) mEditDialog.findViewById(R.id.editText_userpassword);
				// One specific app package changes the remember-me label text. Other packages keep
				// the layout's text.
				if (QCL_HelperUtil.getVlinkAppPackageName(mContext).equalsIgnoreCase("com.zendavel.qmanager")) {
					TextView rememberMeTextview = (TextView) mEditDialog.findViewById(R.id.textview_value_loginautomatically);
					if (rememberMeTextview != null)
						rememberMeTextview.setText(R.string.qbu_2sv_keep_me_logged_in);
				}
				Button btnOK = (Button) mEditDialog.findViewById(R.id.btn_ok);
				// Without a title, both the title view and its divider line are hidden.
				if (!showTitle) {
					TextView tvTitle = (TextView) mEditDialog.findViewById(R.id.title);
					View titleLine = mEditDialog.findViewById(R.id.titleLine);
					if (tvTitle != null)
						tvTitle.setVisibility(View.GONE);
					if (titleLine != null)
						titleLine.setVisibility(View.GONE);
				}
				final TextView showPassword = (TextView) mEditDialog.findViewById(R.id.showpassword_toggle);
				showPassword.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The label doubles as the state: while it reads the show string, the
						// password is masked, and each tap flips both. The cursor is then put back
						// at the end of the text.
						if (showPassword.getText().equals(mContext.getResources().getString(R.string.show))) {
							mUserPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
							showPassword.setText(R.string.hide);
						} else {
							mUserPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
							showPassword.setText(R.string.show);
						}
						mUserPasswordEditText.setSelection(mUserPasswordEditText.getText().length());
					}
				});
				final CheckBox checkBoxRememberPassword = (CheckBox) mEditDialog.findViewById(R.id.checkBox_RememberPassword);
				// Checked only when the stored flag is exactly "1".
				checkBoxRememberPassword.setChecked(mSelServer.getDoRememberPassword().equals("1") ? true : false);
				// endregion

				mUserPasswordEditText.setText("");
				// For wake-up devices, firmware 1.2.0 or later allows any username, older firmware
				// fixes the name to admin and disables the field, and unknown firmware fills in
				// admin but leaves it editable. For "1.1.5", compareVersion is below 0, so the
				// name is locked. Focus goes to whichever field still needs input.
				if (QCL_QNAPCommonResource.isQuWakeUpDevice(mSelServer)) {
					String strFWversion = mSelServer.getFWversion();
					if (!TextUtils.isEmpty(strFWversion)) {
						if (QCL_CommonFunctions.compareVersion(mSelServer.getFWversion(), "1.2.0") >= 0) {
							mUserNameEditText.setText(mSelServer.getUsername());
							mUserNameEditText.setEnabled(true);
							mUserNameEditText.requestFocus();
						} else {
							mUserNameEditText.setText("admin");
							mUserNameEditText.setEnabled(false);
							mUserPasswordEditText.requestFocus();
						}
					} else {
						mUserNameEditText.setText("admin");
						mUserNameEditText.setEnabled(true);
						mUserPasswordEditText.requestFocus();
					}
				} else {
					mUserNameEditText.setText(mSelServer.getUsername());
					if (mSelServer.getUsername() != null && !mSelServer.getUsername().isEmpty()) {
						mUserPasswordEditText.requestFocus();
					} else {
						mUserNameEditText.requestFocus();
					}
				}


				btnOK.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String username = "";
						String password = "";
						boolean loginInfoOK = true;
						String alarmMessage = "";

						// An empty username blocks the login. An empty password is accepted as "",
						// and only a missing password view blocks it.
						if (mUserNameEditText != null && String.valueOf(mUserNameEditText.getText()).length() > 0) {
							username = String.valueOf(mUserNameEditText.getText());
						} else {
							loginInfoOK = false;
							alarmMessage += mContext.getResources().getString(R.string.no_username) + "\n";
						}

						if (mUserPasswordEditText != null) {
							if (String.valueOf(mUserPasswordEditText.getText()).length() > 0) {
								password = String.valueOf(mUserPasswordEditText.getText());
							} else {
								password = "";
							}
						} else {
							loginInfoOK = false;
							alarmMessage += mContext.getResources().getString(R.string.no_password) + "\n";
						}

						// hide virtual keyboard
						QCL_ScreenUtil.hideSoftInput(mContext, mUserNameEditText.getWindowToken());
						mEditDialog.dismiss();
						if (loginInfoOK) {
							// The credentials go both to mSelServer, which the next login uses,
							// and to the stored copy. Only the in-memory server gets the remember
							// flag and PWUIShown.
							mSelServer.setUsername(username);
							mSelServer.setPassword(password);
							mSelServer.setPWUIShown(true);
							boolean rememberPassword = false;
							if (checkBoxRememberPassword != null) {
								rememberPassword = checkBoxRememberPassword.isChecked();
							}
							mSelServer.setRememberPassword(rememberPassword ? "1" : "0");
							// Update server list
							QBW_ServerController _serverController = new QBW_ServerController(mContext);
							// The stored server is looked up by unique ID and dereferenced
							// directly, so this path expects mSelServer to be saved already.
							QCL_Server curServer = _serverController.getServerByUniqueID(mSelServer.getUniqueID());
							curServer.setUsername(username);
							curServer.setPassword(password);
							_serverController.updateServer(mSelServer.getUniqueID(), curServer);
							if (mCommandResultController != null) {
								mCommandResultController.reset();
							}
							mSelServer.cleanLoginRelatedList();
							// With a connector from the chooser, the chosen route runs. Otherwise
							// NASLogin chooses automatically with an empty QCL_IPInfoItem.
							if (selectConnectType != null) {
								selectConnectType.connect();
							} else {  // by login behavior
								NASLogin(listener, mSelServer, new QCL_IPInfoItem());
							}
						} else {
							alarm(listener, alarmMessage, R.string.confirm, false, mView);
						}
					}
				});

				Button editCancelBtn = (Button) mEditDialog.findViewById(R.id.btn_cancel);
				editCancelBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// hide virtual keyboard
						QCL_ScreenUtil.hideSoftInput(mContext, mUserNameEditText.getWindowToken());
						// No cancel listener is set on this dialog, so closing it here reports
						// nothing. Only the Back key below reports LOGIN_CANCEL.
						mEditDialog.cancel();
					}
				});

				mEditDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if (event.getAction() == KeyEvent.ACTION_UP
								&& keyCode == KeyEvent.KEYCODE_BACK) {
							dialog.dismiss();
							listener.loginFinished(LOGIN_CANCEL,mNewSession, mCommandResultController);
							return true;
						}
						return false;
					}
				});
				mEditDialog.show();
			}
		});
	}

	/**
	 * Public entry point. It records the caller's listener, then opens the chooser with the inner
	 * listener.
	 */
	public void showSelectConnectDlg(QBW_LoginStatusListener loginStatusListener, QCL_Server server)
	{
		mLoginListener = loginStatusListener;
		showSelectConnectDlg(mNASLoginHandlerListener, server);
	}

	/**
	 * Clears mSelectMap and makes server the selected server before the chooser opens on the UI
	 * thread.
	 */
	protected void showSelectConnectDlg(final QVR_NASLoginHandler.LoginServerStatusListener listener, QCL_Server server) {
		mSelectMap.clear();
		mSelServer = server;

		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				createConnectionDialog();
			}
		});
	}	

	/**
	 * Yes reports LOGIN_FAIL_NEED_QID_WEBVIEW_LOGIN with a session that holds the server. No falls
	 * back to the launch-specific connection error, the same branch the worker's default path ends
	 * in.
	 */
	protected void showQidLoginConfirmDlg(final LoginServerStatusListener listener, final QCL_Server serverNew) {
		String errorMsg = mContext.getResources().getString(R.string.qid_suggest_to_login_message) + "<br>"
				+ mContext.getResources().getString(R.string.what_is_qid);
		((Activity)mContext).runOnUiThread(
				new Runnable() {
					public void run() {
						final CharSequence[] items = {mContext.getResources().getString(R.string.yes), mContext.getResources().getString(R.string.no)};
						QBU_DialogManagerV2.showChoiceDialog(mContext, 
								mContext.getResources().getString(R.string.connection_failure),
								errorMsg,
								true, items,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										QCL_Session session = new QCL_Session();
										session.setServer(serverNew);
										
										switch(which){
											case 0:
												if(listener != null){
													listener.loginFinished(LOGIN_FAIL_NEED_QID_WEBVIEW_LOGIN, session, mCommandResultController);
												}
												break;
											case 1:
												// The literals 2, 1 and 3 are FROM_EDIT_SERVER,
												// FROM_APP_LOGIN and FROM_MANUAL_LOGIN.
												if (mLaunchFrom == 2) {
													DebugLog.log("FROM_EDIT_SERVER");
													showEditModeConnectErrorDlg(listener, mSelServer);
												} else if (mLaunchFrom == 1) {
													DebugLog.log("FROM_APP_LOGIN");
													showAPPLoginConnectErrorDlg(listener, mSelServer);
												} else if (mLaunchFrom == 3) {
													DebugLog.log("FROM_MANUAL_LOGIN");
													mNewSession.setServer(mSelServer);
													listener.loginFinished(LOGIN_FAIL, mNewSession, mCommandResultController);
												} else {
													showConnectErrorDlg(listener, mSelServer);
												}												
												break;
										}										
									}
								},
								new DialogInterface.OnKeyListener() {								
									@Override
									public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
										if (event.getAction() == KeyEvent.ACTION_UP
												&& keyCode == KeyEvent.KEYCODE_BACK) {
											dialog.dismiss();
											if(listener != null){
												listener.loginFinished(LOGIN_CANCEL, mNewSession, mCommandResultController);
											}
											return true;
										}								
										return false;
									}
								},
								false,
								new DialogInterface.OnCancelListener() {									
									@Override
									public void onCancel(DialogInterface dialog) {
										if(listener != null){
											listener.loginFinished(LOGIN_CANCEL, mNewSession, mCommandResultController);
										}
									}
								}
   		            	);	
					}
				}
		);
	}
	
	/**
	 * The worker shows this for cloud error codes 9000001 and 1013001. OK reports
	 * LOGIN_FAIL_TOKEN_EXPIRED with a session that holds the server. Cancel falls back to the
	 * launch-specific connection error. The message is filled with the nickname found for
	 * mSelServer's QID.
	 */
	protected void showTokenExpiredConfirmDlg(final LoginServerStatusListener listener, final QCL_Server serverNew) {
		((Activity)mContext).runOnUiThread(
				new Runnable() {
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
						builder.setTitle(R.string.qid_expired);
						builder.setMessage(String.format(mContext.getResources().getString(R.string.qid_expired_message), QCL_CloudUtil.getNickInfo(mContext, mSelServer.getQid())));
						builder.setCancelable(true);
						builder.setPositiveButton(R.string.ok,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														dialog.dismiss();
														QCL_Session session = new QCL_Session();
														session.setServer(serverNew);
														if(listener != null){
															listener.loginFinished(LOGIN_FAIL_TOKEN_EXPIRED, session, mCommandResultController);
														}
													}
												});
						builder.setNegativeButton(R.string.cancel, 
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														dialog.dismiss();
														if (mLaunchFrom == 2) {
															DebugLog.log("(Robin)FROM_EDIT_SERVER");
															showEditModeConnectErrorDlg(listener, mSelServer);
														} else if (mLaunchFrom == 1) {
															DebugLog.log("(Robin)FROM_APP_LOGIN");
															showAPPLoginConnectErrorDlg(listener, mSelServer);
														} else if (mLaunchFrom == 3) {
															DebugLog.log("(Robin)FROM_MANUAL_LOGIN");
															mNewSession.setServer(mSelServer);
															listener.loginFinished(LOGIN_FAIL, mNewSession, mCommandResultController);
														} else {
															showConnectErrorDlg(listener, mSelServer);
														}
													}
												});
						// The dialog is kept in mQidSuggestLoginDialog, and a touch outside does
						// not close it.
						mQidSuggestLoginDialog = builder.create();
						mQidSuggestLoginDialog.setCanceledOnTouchOutside(false);
						mQidSuggestLoginDialog.show();
					}
				}
		);
	}
	
	/**
	 * The worker shows this for cloud error code 9000002. OK reports LOGIN_CANCEL with
	 * mNewSession.
	 */
	protected void showCloudServerErrorConfirmDlg(final LoginServerStatusListener listener, final QCL_Server serverNew) {
		((Activity)mContext).runOnUiThread(
				new Runnable() {
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
						builder.setTitle(R.string.qid_signin_failed_server_error);
						builder.setMessage(mContext.getResources().getString(R.string.qid_signin_failed_server_error_message));
						builder.setCancelable(true);
						builder.setPositiveButton(R.string.ok,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														dialog.dismiss();
														QCL_Session session = new QCL_Session();
														session.setServer(serverNew);
														if(listener != null){
															listener.loginFinished(LOGIN_CANCEL, mNewSession, mCommandResultController);
														}
													}
												});
						mQidSuggestLoginDialog = builder.create();
						mQidSuggestLoginDialog.setCanceledOnTouchOutside(false);
						mQidSuggestLoginDialog.show();
					}
				}
		);
	}
	
	
	/**
	 * App-login failure card. The other-connection entry reopens the chooser, and the modify entry
	 * reports one of the two edit codes depending on mIsUserNamePasswordError. Cancel, Back or a
	 * touch outside reports LOGIN_CANCEL through the cancel listener.
	 */
	protected void showAPPLoginConnectErrorDlg(final LoginServerStatusListener listener, final QCL_Server serverNew) {
		((Activity)mContext).runOnUiThread(
				new Runnable() {
					public void run() {
						try {
							final DialogInterface.OnClickListener onCancelClick = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									if(listener != null){
										listener.loginFinished(LOGIN_CANCEL, mNewSession, mCommandResultController);
									}
								}
							};
								
							LayoutInflater inflater = LayoutInflater.from(mContext);
							final View view = inflater.inflate(R.layout.dialog_connect_failed_choice, null);
							
							androidx.appcompat.app.AlertDialog.Builder builder = CommonFunctions.createAlertDialogV2(mContext);
							builder.setTitle(CommonFunctions.serverDisplayName(mContext, serverNew))
								   .setView(view)
								   .setNegativeButton(R.string.cancel, onCancelClick);

							builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									dialog.dismiss();
									if(listener != null){
										listener.loginFinished(LOGIN_CANCEL, mNewSession, mCommandResultController);
									}
								}
							});
							final androidx.appcompat.app.AlertDialog dlg = builder.create();
							
							
							View.OnClickListener onTouchClickListener = new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									dlg.dismiss();
									showSelectConnectDlg(listener, serverNew);
								}
							};

							// Both entries are looked up in the layout, and a missing view just
							// leaves that choice without a handler.
							View cfOtherContent = view.findViewById(R.id.IDCARD_CF_OTHER_CONNECTION);
							if(cfOtherContent != null){
								cfOtherContent.setOnClickListener(onTouchClickListener);
							}

							View cfModifyLayout= view.findViewById(R.id.IDCARD_CF_MODIFY);
							if(cfModifyLayout != null){
								cfModifyLayout.setOnClickListener(new View.OnClickListener() {	
									@Override
									public void onClick(View v) {
										dlg.dismiss();
										QCL_Session session = new QCL_Session();
										session.setServer(serverNew);
										if(listener != null){
											if (mIsUserNamePasswordError) {
												listener.loginFinished(LOGIN_GOTO_EDIT_USERPASSWORD_ERROR, session, mCommandResultController);
											} else {
												listener.loginFinished(LOGIN_GOTO_EDIT_UNKNOWN_ERROR, session, mCommandResultController);
											}
										}
									}
								});
							}

							
							dlg.setCanceledOnTouchOutside(true);
							dlg.show();
				        } catch (Exception ex) {
				        	DebugLog.log("Exception: " + ex.toString());
				        }
					}
				}
		);
	}
	
	
	/**
	 * Generic variant for other launch modes. Edit opens the in-place credential dialog instead of
	 * returning to the caller, and QID sign-in is added when showQID is set. Back and cancel
	 * report LOGIN_CANCEL.
	 */
	protected void showUsernamePasswordErrorDlg(final LoginServerStatusListener listener, final QCL_Server serverNew, final boolean showQID) {
		final CharSequence[] items = {mContext.getResources().getString(R.string.edit_user_pwd)};
		final CharSequence[] itemsQidLogin = {mContext.getResources().getString(R.string.edit_user_pwd), mContext.getResources().getString(R.string.qid_signin)};
		String msg = "";
		CharSequence[] displayItems = items;
		if (showQID) {
			msg = mContext.getResources().getString(R.string.incorrect_username_or_password_with_qid) + "<br>"
					+ mContext.getResources().getString(R.string.what_is_qid);
			displayItems = itemsQidLogin;
		} else {
			msg = mContext.getResources().getString(R.string.your_login_credentials_are_incorrect_or_your_account_is_no_longer_valid);
		}
		try {
			QBU_DialogManagerV2.showChoiceDialog(mContext, mContext.getResources().getString(R.string.connection_failure), 
					msg, showQID, 
					displayItems,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch(which) {
								case 0: // edit username/password
									showEditUserPsdDlg(listener, serverNew);
									break;
								case 1: // QID login
									QCL_Session session = new QCL_Session();
									session.setServer(serverNew);
									if (listener != null) {
										listener.loginFinished(LOGIN_FAIL_NEED_QID_WEBVIEW_LOGIN, session, mCommandResultController);
									}
									break;
							}
						}
					},
					new DialogInterface.OnKeyListener() {								
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							if (event.getAction() == KeyEvent.ACTION_UP
									&& keyCode == KeyEvent.KEYCODE_BACK) {
								dialog.dismiss();
								if(listener != null){
									listener.loginFinished(LOGIN_CANCEL, mNewSession, mCommandResultController);
								}
								return true;
							}								
							return false;
						}
					},
					false,
					new DialogInterface.OnCancelListener() {									
						@Override
						public void onCancel(DialogInterface dialog) {
							if(listener != null){
								listener.loginFinished(LOGIN_CANCEL, mNewSession, mCommandResultController);
							}
						}
					}
		   	);
		} catch (Exception ex) {
			DebugLog.log("Exception: " + ex.toString());
		}
	}
	
	/**
	 * Edit-mode variant. Item positions differ with and without QID, so the click switch is split
	 * on showQID: with QID, index 2 is save-anyway; without QID, index 1 is. The two packages
	 * tested below see no save-anyway item.
	 */
	protected void showEditModeUsernamePasswordErrorDlg(final LoginServerStatusListener listener, final QCL_Server serverNew, final boolean showQID) {
		final String appPackageName = QCL_HelperUtil.getVlinkAppPackageName(mContext);
		final CharSequence[] items = {mContext.getResources().getString(R.string.edit_this_connect)};
		final CharSequence[] itemsSaveAnyway = {mContext.getResources().getString(R.string.edit_this_connect), mContext.getResources().getString(R.string.save_this_connection)};
		final CharSequence[] itemsQidLogin = {mContext.getResources().getString(R.string.edit_this_connect), mContext.getResources().getString(R.string.qid_signin)};
		final CharSequence[] itemsQidLoginSaveAnyway = {mContext.getResources().getString(R.string.edit_this_connect), mContext.getResources().getString(R.string.qid_signin),
				mContext.getResources().getString(R.string.save_this_connection)};
		String msg;
		CharSequence[] displayItems;
		if (showQID) {
			msg = mContext.getResources().getString(R.string.incorrect_username_or_password_with_qid) + "<br>"
					+ mContext.getResources().getString(R.string.what_is_qid);
		} else {
			msg = mContext.getResources().getString(R.string.your_login_credentials_are_incorrect_or_your_account_is_no_longer_valid);
		}
		// One test uses the helper's package name and the other uses the context's own package
		// name.
		if (!appPackageName.equalsIgnoreCase("com.zendavel.qmail") &&
				!mContext.getPackageName().equalsIgnoreCase("com.zendavel.qsyncpro")) {
			if (showQID) {
				displayItems = itemsQidLoginSaveAnyway;
			} else {
				displayItems = itemsSaveAnyway;
			}
		} else {
			if (showQID) {
				displayItems = itemsQidLogin;
			} else {
				displayItems = items;
			}
		}
		
		QBU_DialogManagerV2.showChoiceDialog(mContext, mContext.getResources().getString(R.string.connection_failure),
				msg, showQID, 
				displayItems,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						QCL_Session session = new QCL_Session();
						session.setServer(serverNew);
						if (showQID) {
							switch (which) {
								case 0: // edit this connect
									if (listener != null){
										listener.loginFinished(LOGIN_GOTO_EDIT_USERPASSWORD_ERROR, session, mCommandResultController);
									}
									break;
								case 1: // QID login
									if (listener != null){
										listener.loginFinished(LOGIN_FAIL_NEED_QID_WEBVIEW_LOGIN, session, mCommandResultController);
									}
									break;
								case 2: // save this connection
									if (listener != null){
										listener.loginFinished(LOGIN_SAVE_ANYWAY, session, mCommandResultController);
									}
									break;
							}
						} else {
							switch (which) {
								case 0: // edit this connect
									if(listener != null){
										listener.loginFinished(LOGIN_GOTO_EDIT_USERPASSWORD_ERROR, session, mCommandResultController);
									}
									break;
								case 1: // save this connection
									if (listener != null){
										listener.loginFinished(LOGIN_SAVE_ANYWAY, session, mCommandResultController);
									}
									break;
							}
						}
					}
				},
				new DialogInterface.OnKeyListener() {								
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (event.getAction() == KeyEvent.ACTION_UP
							&& keyCode == KeyEvent.KEYCODE_BACK) {
						dialog.dismiss();
						if(listener != null){
							listener.loginFinished(LOGIN_CANCEL, mNewSession, mCommandResultController);
						}
						return true;
					}								
					return false;
				}
			},
			false,
			new DialogInterface.OnCancelListener() {									
				@Override
				public void onCancel(DialogInterface dialog) {
					if(listener != null){
						listener.loginFinished(LOGIN_CANCEL, mNewSession, mCommandResultController);
					}
				}
			}
		);
	}
	
	/**
	 * Edit-mode failure with a custom layout. The other-connection button is hidden, and Modify
	 * reports one of the two edit codes. Save-anyway reports LOGIN_SAVE_ANYWAY, except for the two
	 * packages tested, where the button is hidden.
	 */
	protected void showEditModeConnectErrorDlg(final LoginServerStatusListener listener, final QCL_Server serverNew) {
		((Activity)mContext).runOnUiThread(
				new Runnable() {
					public void run() {

						View layout = View.inflate(mContext, R.layout.qbu_widget_login_error_dialog, null);

						((TextView)  layout.findViewById(R.id.textView_error_info)).setText(R.string.str_connect_fail_recommend_you_use_other_connection);

						Button buttonUseOtherConnection = (Button) layout.findViewById(R.id.button_UseOtherConnection);
						buttonUseOtherConnection.setVisibility(View.GONE);

						Button buttonModify = (Button) layout.findViewById(R.id.button_Modify);
						buttonModify.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								mLoginErrorAlertDlg.dismiss();
								QCL_Session session = new QCL_Session();
								session.setServer(serverNew);
								if(listener != null){
									if (mIsUserNamePasswordError) {
										listener.loginFinished(LOGIN_GOTO_EDIT_USERPASSWORD_ERROR, session, mCommandResultController);
									} else {
										listener.loginFinished(LOGIN_GOTO_EDIT_UNKNOWN_ERROR, session, mCommandResultController);
									}
								}
							}
						});
						buttonModify.setText(R.string.edit_this_connect);
						
						final String appPachageName = QCL_HelperUtil.getVlinkAppPackageName(mContext);
						Button buttonSaveAnyway = (Button) layout.findViewById(R.id.button_Save_anyway);
						if (appPachageName.equalsIgnoreCase("com.zendavel.qmail")
								|| appPachageName.equalsIgnoreCase("com.zendavel.qsync")) {
							buttonSaveAnyway.setVisibility(View.GONE);
						} else {
							buttonSaveAnyway.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									mLoginErrorAlertDlg.dismiss();
									QCL_Session session = new QCL_Session();
									session.setServer(serverNew);
									if(listener != null){
										listener.loginFinished(LOGIN_SAVE_ANYWAY, session, mCommandResultController);
									}
								}
							});	
						}
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setTitle(R.string.connection_failure);
						// Not cancelable, so Back does not cancel the dialog. The key listener
						// handles Back itself, dismissing and reporting LOGIN_CANCEL.
						builder.setCancelable(false);
						builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
							
							@Override
							public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					        	DebugLog.log("onKey() called");
								if (keyCode == KeyEvent.KEYCODE_BACK) {
									dialog.dismiss();
									if(listener != null){
									listener.loginFinished(LOGIN_CANCEL, mNewSession, mCommandResultController);
									}
								}
								return false;
							}
						});
						builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
							
							@Override
							public void onCancel(DialogInterface dialog) {
								dialog.dismiss();
								listener.loginFinished(LOGIN_CANCEL, mNewSession, mCommandResultController);
							}
						});
                        try {
							mLoginErrorAlertDlg = builder.setView(layout).create();
							mLoginErrorAlertDlg.show();
				        } catch (Exception ex) {
				        	DebugLog.log("Exception: " + ex.toString());
				        }						
					}
				}
		);
	}
	
	/**
	 * Sends dismiss code 2, which also stops UDP discovery.
	 */
	public void disableProgressDialog() {
		progressDialogHandler.sendEmptyMessage(2);
	}


    public boolean progressDialogIsShowing() {
        boolean result = (mLoginDialog != null && mLoginDialog.isShowing());
        return result;
    }

    /**
     * Turns on remember-first-priority, so doConnectTUTK records type 4 on the server, and sets
     * the flag that gives this attempt's controller its break flag, so the verified-session retry
     * is skipped.
     */
    public void NASLoginWithTUTK(QBW_LoginStatusListener listener, QCL_Server server, QCL_IPInfoItem mQCL_IPInfoItem) {
        try {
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

    /**
     * The public forms record the caller's listener and address, then run the private form with
     * the inner listener.
     */
    public void NASLoginWithUDP(QBW_LoginStatusListener listener, QCL_Server server, QCL_IPInfoItem mQCL_IPInfoItem) {
        mLoginListener = listener;
        mIPInfoItem = mQCL_IPInfoItem;

        NASLoginWithUDP(mNASLoginHandlerListener, server, mQCL_IPInfoItem);
    }

    public void NASLoginWithUDP(QBW_LoginStatusListener listener, QCL_Server server, QCL_IPInfoItem mQCL_IPInfoItem, boolean isLoginAsync) {
        mLoginListener = listener;
        mIPInfoItem = mQCL_IPInfoItem;

        NASLoginWithUDP(mNASLoginHandlerListener, server, mQCL_IPInfoItem, isLoginAsync);
    }

    /**
     * The login starts first and discovery second, and the two run together. A reply that arrives
     * before the worker's failure handling turns the failure dialog into the IP-change dialog.
     */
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
     * Starts a search only when the server has a MAC, at least one local IP and the network type
     * is 2. Only the first local IP is taken, and only to decide whether to search; replies are
     * matched against all local IPs by the parse handler.
     */
    private void checkMACandUDP(QCL_Server server) {
        try {
            String localIP = "";
            if (!server.getMAC0().isEmpty()) {


                if (server.getLocalIP().size() > 0) {
                    for (Map.Entry<String, String> entry : server.getLocalIP().entrySet()) {
                        if (localIP.isEmpty()) {
                            localIP = entry.getValue();
                        }
                    }
                }
                if (!localIP.equals("") && QCL_NetworkCheck.getConnectiveType() == 2) {
                    // A previous search is stopped and its queued packets are dropped before a new
                    // one starts. The parse thread is rebuilt if stopUDPthread had ended it.
                    if (mUDPControllPoint != null)
                        mUDPControllPoint.asyncStop();
                    if (mParsePacketHandler != null) {
                        mParsePacketHandler.removeMessages(0);
                    }
                    startParsePacketThread();

                    mUDPControllPoint = new QCL_UDPControllPoint();
                    mUDPControllPoint.asyncStart(mUDPPacketReceivedEvent);
                    // 1000 * 30 ms is 30 s. The timeout is posted on mHandler, so it runs on the
                    // constructing thread's Looper.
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
     * Types 1, 2 and 7 count as explicit, and null or any other type does not. The cloud-link
     * fallbacks in the failure path are skipped for explicit addresses.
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

    /**
     * Retries the login of mSelServer with a code (verifyBy 1) or an answer (any other value) on a
     * new worker. It sets code 2, clears the cancel that the dialog set, calls the session
     * manager's two-step method, closes the progress dialog and passes the result to
     * checkLoginError with the fallback dialogs enabled.
     */
    public void NASLoginWithTwoStepVerification(final LoginServerStatusListener listener, final QCL_Server server, final String message, final String data, final int verifyBy) {
        progressDialogHandler.sendEmptyMessage(5);
        mCommandResultController.setCallByUi(true);

        mLoginThread = new Thread() {
            public void run() {
                mCommandResultController.resetCancel();
                mCommandResultController.setErrorCode(2);

                // 1: verification by authenticator security code, otherwise by security answer
                if (verifyBy == 1) {
                    mCommandResultController.setSecurityCode(data);
                } else {
                    mCommandResultController.setSecurityAnswer(data);
                }
                mCommandResultController.resetCancel();

                mNewSessionTwoStepVerification = QBW_SessionManager.getSingletonObject().acquireSessionTwoStepVerification(mSelServer, mCommandResultController, verifyBy);
                progressDialogHandler.sendEmptyMessage(2);
                // mStartTime is not reset here, so the recorded time runs from the start of the
                // first attempt to the end of the two-step retry.
                mEndTime = System.currentTimeMillis();
                checkLoginError(mNewSessionTwoStepVerification, listener, server, message, verifyBy, mCommandResultController, true);
            }
        };
        mLoginThread.start();
    }

    /**
     * Turns a two-step result into the next step. Success reports LOGIN_SUCCESS and records
     * analytics. Codes 40, 72, 120, 132, 769, 770 and the listed-package case of 11 show an alert
     * that reports LOGIN_CANCEL. 74 restarts the UDP login, and 49 reopens the code or question
     * dialog. Returns true when an error was handled. The controller parameter shadows the field.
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
        String errorMessage = QCL_PrivacyUtil.getLoginErrorResultString(mCommandResultController.getErrorCode());
        DebugLog.log("mNewSessionTwoStepVerification sid = " + (session != null ? SensitiveUrlSanitizer.describeSecret(session.getSid()) : null));
        // A non-empty sid counts as success whatever the error code is. The main worker also
        // requires code 0.
        if (session != null && session.getSid().length() > 0) {
            listener.loginFinished(LOGIN_SUCCESS, session, mCommandResultController);
            DebugLog.log("[Analysis] Login time: " + (mEndTime - mStartTime) + "ms");
            mCommandResultController.setLoginProcessTime(mEndTime - mStartTime);
            QCL_Server tmpServer;
            if (session.getServer() != null)
                tmpServer = session.getServer();
            else
                tmpServer = server;
            if (tmpServer != null)
                QCL_PrivacyUtil.addLoginProcessAnalytics(mContext, mStartTime, mEndTime, QCL_PrivacyUtil.getLogConnectType(QCL_PrivacyUtil.getIPConnectType(session.getServerHost()), session.getMyQNAPcloudLinkConnectType(), session.getMyQNAPcloudLinkVersion()), "Success", "", server.getUniqueID(), server.isUseAutoPort(), session.getFirmwareVersion(), tmpServer.getDisplayModelName(), "UI", server.isSSL(), session.getNASAppVersion(), server.getConnectMode());
        } else if (errorCode == 74) {
            // Code 74 starts a fresh login plus discovery with the address saved by the public
            // entry points. If no entry point has run, that address is null, and NASLogin treats a
            // null address as not direct.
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

            // Each listed package sets the minimum firmware shown in the message. Packages not
            // listed get LOGIN_FAIL with no dialog.
            if (isUnSupportCase) {
                String message_str = mContext.getResources().getString(R.string.only_support_nas_firmware_version_and_above);
                message_str = String.format(message_str, lowestVersion);
                alarm(listener, message_str, R.string.dismiss, true, mView);

            } else {
                listener.loginFinished(LOGIN_FAIL, mNewSession, mCommandResultController);
            }
            existError = true;
        } else if (errorCode == 49) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // For answers (verifyBy not 1), the try limit decides between returning to the
                    // code dialog and asking the question again. A wrong code always returns to
                    // the code dialog.
                    if (verifyBy != 1) {
                        if (Integer.parseInt(mCommandResultController.getEmergencyTryCount()) >= Integer.parseInt(mCommandResultController.getEmergencyTryLimit())) {
                            String dialogMessage = mContext.getResources().getString(R.string.have_reached_maximum);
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
            // With needPostToast false, other codes are left to the caller and false is returned.
            if (needPostToast) {
                if (mLaunchFrom == 2) {
                    showEditModeConnectErrorDlg(listener, mSelServer);
                } else if (mLaunchFrom == 1) {
                    showAPPLoginConnectErrorDlg(listener, mSelServer);
                } else if (mLaunchFrom == 3) {
                    mNewSession.setServer(mSelServer);
                    listener.loginFinished(LOGIN_FAIL, mNewSession, mCommandResultController);
                } else {
                    showConnectErrorDlg(listener, mSelServer);
                }
                existError = true;
            }
        }
        if (null != server && (session == null || session.getSid().length() <= 0)) {
            // "Login Error" is recorded as "Need Two Step". This entry is added for a failed login
            // whenever server is non-null.
            QCL_PrivacyUtil.addLoginProcessAnalytics(mContext, mStartTime, mEndTime, QCL_PrivacyUtil.getLogConnectType(QCL_PrivacyUtil.getIPConnectType(this.mCommandResultController.getLastConnectionIP()), this.mCommandResultController.getLastMyQNAPcloudLinkConnectType(), this.mCommandResultController.getLastMyQNAPcloudLinkVersion()), "Failure", errorMessage.equals("Login Error") ? "Need Two Step" : errorMessage, server.getUniqueID(), server.isUseAutoPort(), server.getFWversion(), server.getDisplayModelName(), "UI", server.isSSL(), "", server.getConnectMode());
        }
        return existError;
    }

    /**
     * Starts one attempt. On the calling thread it bumps the chooser epoch, shows the progress
     * dialog, cancels and interrupts any earlier attempt and resets the session and listener.
     * Unless the address is a direct login, it also replaces the controller. The worker then
     * acquires a session and dispatches on the result.
     */
    private void NASLogin(final LoginServerStatusListener handler, final QCL_Server server, final QCL_IPInfoItem connectAddr) {
        if (server == null) {
            return;
        }
        try {

            // Incrementing the epoch makes any callback from a chooser that is still open count as
            // stale.
            mChooserEpoch++;
            mStartTime = System.currentTimeMillis();
            lastDisplayMessage = mContext.getString(R.string.preparing);
            progressDialogHandler.sendEmptyMessage(1);
            // Cancelling the old controller makes the old worker return at its isCancelled check
            // instead of reporting. For a direct login the same controller is kept, and the new
            // worker clears the flag with resetCancel before continuing.
            mCommandResultController.cancel();
            if (this.mLoginThread != null) {
                this.mLoginThread.interrupt();
                this.mLoginThread = null;
            }
            mNewSession = new QCL_Session();
            // Registered for every attempt, so session-manager callbacks go to the newest
            // instance. All instances forward to mLoginListener.
            mNASLoginHandlerListener = new LoginServerStatusListener();
            QBW_SessionManager.getSingletonObject().setLoginStatusListener(mNASLoginHandlerListener);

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

                // Only the redirect target, the QNE flag and the break flag are copied to the new
                // controller. Everything else on the previous controller is left behind with it.
                this.mCommandResultController = new QBW_CommandResultController(true);
                mCommandResultController.setBreakFlag(mLoginTryTutkOnly);

                mCommandResultController.resetCancel();
                mCommandResultController.resetVlinkErrorCode();
                mCommandResultController.setRedirectIpAddress(redirectIpAddress);
                mCommandResultController.setRedirectPort(redirectPort);
                mCommandResultController.setQNE(qne);
            }

            this.mSelServer = server;
            // Empty unless the server has a cloud device name. It later decides whether the
            // failure path waits for the cloud-link status and whether it tries the cloud-device
            // fallback.
            final String cloudDeviceName = QCL_QNAPCommonResource.getDeviceNameFromServer(mSelServer);
            // A server with a cloud device name but no QID has its QID filled from the cloud
            // device list before the worker starts. That update can replace mSelServer with the
            // object the controller returns.
            if (mSelServer.getQid().isEmpty() && !cloudDeviceName.isEmpty()) {
                updateServerQidInfoFromCloudDeviceList();
            }
            this.mLoginThread = new Thread() {
                public void run() {

                    try {
                        // The worker keeps its own reference, so a later NASLogin that replaces
                        // the field does not change the cancel check or the retry of this attempt.
                        QBW_CommandResultController tmpCommandResultController = mCommandResultController;

                        if (mLoginListener != null) {
                            mLoginListener.notifyOnNasLoginStart(server, connectAddr);
                        }


                        // An address with text is used as given. Direct items continue an existing
                        // login, and other items start one for that address.
                        if (connectAddr != null && !connectAddr.getAddress().isEmpty()) {
                            if (connectAddr.isLoginDirect()) {
                                tmpCommandResultController.resetCancel();
                                tmpCommandResultController.resetVlinkErrorCode();
                                mNewSession = QBW_SessionManager.getSingletonObject().continueLogin(mSelServer, connectAddr, tmpCommandResultController);
                            } else {
                                mNewSession = QBW_SessionManager.getSingletonObject().acquireSession(mSelServer, connectAddr, tmpCommandResultController);
                            }
                            mEndTime = System.currentTimeMillis();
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
                                // The fallback asks the session manager for a session without a
                                // fixed address after turning on forced session verification,
                                // reusing the same controller.
                                tmpCommandResultController.setReturnNow(false);
                                QBW_SessionManager.getSingletonObject().setForceSessionVerify(true);
                                mNewSession = QBW_SessionManager.getSingletonObject().acquireSession(mSelServer, tmpCommandResultController, true);
                            }
                        } else {

                            hostFullName = QCL_QNAPCommonResource.getFullHostName(mSelServer);

                            if (QCL_QNAPCommonResource.checkIsDeviceName(hostFullName) == false &&
                                    mSelServer.getLocalIP().size() == 0 && mSelServer.getExternalIP().equals("") && mSelServer.getDdnsList().isEmpty()) {
                                QCL_IPInfoItem ipInfo;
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
                                // Otherwise the session manager chooses among the addresses the
                                // server already knows.
                                QBW_SessionManager.getSingletonObject().setForceSessionVerify(true);
                                mNewSession = QBW_SessionManager.getSingletonObject().acquireSession(mSelServer, tmpCommandResultController, true);
                            }
                        }

                        // Start and end notifications reach the caller only through
                        // mLoginListener.
                        if (mLoginListener != null) {
                            mLoginListener.notifyOnNasLoginEnd(server, connectAddr);
                        }

                        mEndTime = System.currentTimeMillis();

                        // A cancelled attempt records a Cancel analytics entry and returns without
                        // closing the progress dialog or calling the listener.
                        if (tmpCommandResultController.isCancelled()) {
                            QCL_PrivacyUtil.addLoginProcessAnalytics(mContext, mStartTime, mEndTime, QCL_PrivacyUtil.getLogConnectType(QCL_PrivacyUtil.getIPConnectType(mCommandResultController.getLastConnectionIP()), mCommandResultController.getLastMyQNAPcloudLinkConnectType(), mCommandResultController.getLastMyQNAPcloudLinkVersion()), "Failure", "Cancel", mSelServer.getUniqueID(), mSelServer.isUseAutoPort(), mSelServer.getFWversion(), mSelServer.getDisplayModelName(), "UI", mSelServer.isSSL(), "", mSelServer.getConnectMode());
                            return;
                        }

                        mIsUserNamePasswordError = false;

                        // The progress dialog closes before the result is handled, which also
                        // stops discovery. mNewIP keeps any address found up to this point.
                        progressDialogHandler.sendEmptyMessage(2);

                        // Success needs a sid and error code 0 on the current controller.
                        if (mNewSession != null && mNewSession.getSid().length() > 0 && mCommandResultController.getErrorCode() == 0) {
                            handler.loginFinished(LOGIN_SUCCESS, mNewSession, mCommandResultController);
                            DebugLog.log("[Analysis] Login time: " + (mEndTime - mStartTime) + "ms");
                            mCommandResultController.setLoginProcessTime(mEndTime - mStartTime);
                            QCL_Server mailServer = null;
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

                            // Code 41 after the certificate has already been accepted becomes the
                            // plain failure 2, so the certificate dialog is not shown a second
                            // time.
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
                            // Each case either reports a result directly or opens a dialog whose
                            // dismissal or choice reports one. Cases that call alarm with retFail
                            // true end with LOGIN_CANCEL.
                            switch (mCommandResultController.getErrorCode()) {

                                case 1:
                                    handler.loginFinished(LOGIN_FAIL, mNewSession, mCommandResultController);
                                    break;
                                case 3:
                                case 53: {
                                    // decides on the main thread whether the myQNAPcloud error or the plain error is shown
                                    Thread showErrorThread = new Thread() {
                                        @Override
                                        public void run() {
                                            super.run();
                                            // Message 0 hides the loading dialog, if one is
                                            // showing, before the error dialog is chosen.
                                            mLoadingDialogHandler.sendEmptyMessage(0);
                                            // what is 1 when the server has a cloud device name
                                            // and no QID, the cloud status is 1, the same-NAS
                                            // check has not passed and the address is not
                                            // explicit. A value of 1 makes the credential dialog
                                            // offer QID sign-in.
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
                                        // If the user presses Back on the loading dialog, the same
                                        // thread starts from there. A second start of one Thread
                                        // throws IllegalThreadStateException, and the loading
                                        // handler catches that on its side.
                                        mLoadingDialogHandler.setOnCanceledThread(showErrorThread);
                                        // Message 1 shows the transparent loading dialog while the
                                        // status is awaited.
                                        mLoadingDialogHandler.sendEmptyMessage(1);
                                    } else {
                                        showErrorThread.start();
                                    }
                                    break;
                                }
                                // Uses the same per-package minimum firmware table as the code 11
                                // branch of checkLoginError.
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
                                        handler.loginFinished(LOGIN_FAIL, mNewSession, mCommandResultController);
                                    }
                                    break;
                                }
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
                                    handler.loginFinished(LOGIN_FAIL, mNewSession, mCommandResultController);
                                    break;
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
                                case 41:
                                    strAlterMsg = mContext.getResources().getString(R.string.cannot_confirm_address_is_secure);
                                    // The failed address is passed on, so Confirm retries the same
                                    // route.
                                    showVerifyCertificateConfirmDlgV3(handler, mSelServer, strAlterMsg, connectAddr);
                                    break;
                                case 49:
                                    // When the controller carries a security-login prepare object,
                                    // the fragment flow is used. Otherwise the security-code
                                    // dialog opens.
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
                                    // The firmware check against 4.4.1 chooses which of the two
                                    // enable messages is shown. Both are filled with the app
                                    // label.
                                    String nas_fw = server.getFWversion();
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
                                    alarm(handler, strAlterMsg, R.string.dismiss, true, mView);
                                    break;
                                case 260:
                                    // Only one package receives LOGIN_FAIL_PASSWORD_EXPIRY. All
                                    // others see the generic connection error.
                                    if (strPkgName.equalsIgnoreCase("com.zendavel.qmanager")) {
                                        handler.loginFinished(LOGIN_FAIL_PASSWORD_EXPIRY, mNewSession, mCommandResultController);
                                    } else {
                                        showConnectErrorDlg(handler, mSelServer);
                                    }
                                    break;
                                case 261:
                                    // Users with passwordless login enabled get the security-login
                                    // fragment. Others get the password fragment, which is shown
                                    // only when the context is a QBU_Toolbar.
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
                                case 769:
                                case 770:
                                    strAlterMsg = mContext.getResources().getString(R.string.ha_station_status_invalid, mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()));
                                    // Unlike the other alerts here, dismissing this one reports no
                                    // result to the listener.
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

                                    // An address found by UDP discovery takes precedence over
                                    // every other failure dialog in this branch.
                                    if (!mNewIP.equals("")) {
                                        showIPchangeDlg(handler, mSelServer);
                                    } else {
                                        DebugLog.log("QCL_LoginResult.LOGIN_CONNECT_TO_SERVER_FAILED");
                                        // The cloud error codes select specific dialogs before the
                                        // cloud-device fallback and the launch-specific fallback
                                        // are tried.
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
                                            // A found device restarts the login and discovery with
                                            // an empty address through the inner listener.
                                            // Otherwise the QID sign-in suggestion is shown.
                                            if (foundDevice){
                                                NASLoginWithUDP(mNASLoginHandlerListener, mSelServer, new QCL_IPInfoItem(), true);
                                            } else {
                                                showQidLoginConfirmDlg(handler, mSelServer);
                                            }
                                        } else {
                                            if (mLaunchFrom == 2) {
                                                showEditModeConnectErrorDlg(handler, mSelServer);
                                            } else if (mLaunchFrom == 1) {
                                                showAPPLoginConnectErrorDlg(handler, mSelServer);
                                            } else if (mLaunchFrom == 3) {
                                                mNewSession.setServer(mSelServer);
                                                handler.loginFinished(LOGIN_FAIL, mNewSession, mCommandResultController);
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

    /**
     * Forwards only when the listener is this handler's inner type. Any other listener is ignored
     * and no login starts, so outside callers use NASLoginWithUDP or NASLoginWithTUTK instead.
     */
    public synchronized void NASLogin(QBW_LoginStatusListener listener, QCL_Server server, QCL_IPInfoItem connectAddr){
       if((listener instanceof LoginServerStatusListener)) {
            NASLogin((LoginServerStatusListener)listener, server, connectAddr);
        }
    }

    /**
     * Maps the app package to its display-name string. An unknown package gives an empty name,
     * which the certificate and SSL dialogs then use as their title.
     */
    private String getAppNameByPackageName() {
        String name = "";
        if(mContext  != null)
        {
            String packageName = QCL_HelperUtil.getVlinkAppPackageName(mContext);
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
		if (mLoginThread != null)
			mLoginThread.interrupt();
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
						final QBW_NASLoginHandler.doSelectConnectType chosen = new QBW_NASLoginHandler.doSelectConnectType() {
							@Override
							public void connect() {
								// The pick is saved only when the connection actually starts.
								// Cancelling the credential dialog leaves the stored server
								// unchanged, although applyPick has already changed the in-memory
								// copy.
								persistConnectionPick();
								realCallable.connect();
							}
						};

						// Any value other than "0" counts as remembered here, while the credential
						// dialog's checkbox treats only "1" as set. A missing username or an
						// unremembered password opens that dialog with the chosen connector.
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

					@Override
					public void onAutoPicked() {
					}
				});
	}

	/**
	 * Cancel any in-flight UDP discovery and login, then report the login as cancelled.
	 */
	private void cancelInflightAndSurfaceLoginCancelled() {
		stopUDPthread();
		if (mCommandResultController != null)
			mCommandResultController.cancel();
		if (mLoginThread != null)
			mLoginThread.interrupt();
		// The unfinished session is removed from the session manager before the cancel is
		// reported. The listener still receives the same object.
		if (mNewSession != null)
			QBW_SessionManager.getSingletonObject().removeSession(mNewSession);
		// Reported through the newest inner listener, which forwards to mLoginListener.
		mNASLoginHandlerListener.loginFinished(LOGIN_CANCEL, mNewSession,
				mCommandResultController);
	}

	/**
	 * Persist the chooser pick to the stored server. Failures are only logged.
	 */
	private void persistConnectionPick() {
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
        // Types 4 and 5 both build doConnectTUTK, which ignores the address. Type 3 and other
        // types have no case, so such a pick is reported as cancelled.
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

    /**
     * Runs on a new thread. It shows the progress dialog, asks the API to email a code, closes the
     * dialog and shows an alert with the outcome: 1 shows the sent message, 0 the failure message,
     * and any other value the disabled-service message. Dismissing that alert reports nothing.
     */
    public void sendSecurityCodeByMail() {
		new Thread() {
			@Override
			public void run() {
				progressDialogHandler.sendEmptyMessage(5);
				DebugLog.log("appPackageName = " + QCL_HelperUtil.getVlinkAppPackageName(mContext));
				mCommandResultController.resetCancel();
				int serverConnectType = mAuthAPI.sendSecurityCodeByMail(mSelServer, mCommandResultController);

				DebugLog.log("sendResult = " + serverConnectType);
				progressDialogHandler.sendEmptyMessage(2);
				int strId;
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

	/**
	 * On a new thread, a non-null question opens the answer dialog, and a null question shows a
	 * failure alert whose dismissal reports LOGIN_CANCEL. securityQuestion is written on this
	 * thread before the dialog reads it on the UI thread.
	 */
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

    /**
     * Opens the authenticator app by explicit component name. When it is not installed,
     * startActivity throws, and a message dialog is shown instead.
     */
    private void launchQnapAuthenticator(){
        if(mContext !=null) {
            Intent i = new Intent();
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

    /**
     * Fills the code field of the security-code dialog. If that dialog has not been built yet, the
     * call only logs.
     */
    public void setSecurtiyCode(String code){
        if(mEditTextSecurityCode != null){
            mEditTextSecurityCode.setText(code);
        }else{
            DebugLog.log("mEditTextSecurityCode = null");
        }
    }

    /**
     * Fills mSelServer's QID from a matching cloud device and saves the server. Returns true only
     * when the device list is non-empty and the QID ends up set. The controller's result replaces
     * mSelServer.
     */
    private boolean updateServerQidInfoFromCloudDeviceList(){
        QBW_QidController qidController = new QBW_QidController(mContext);
        boolean result = false;
        if(qidController.getCloudDeviceListCount() != 0){
            mSelServer = qidController.updateSimilarCloudDeviceQidInfoToServer(mSelServer);
            if(mSelServer.getQid() != null && !mSelServer.getQid().isEmpty()){
                QBW_ServerController serverController = new QBW_ServerController(mContext);
                serverController.updateServer(mSelServer.getUniqueID(), mSelServer);
                result = true;
            }
        }
        return result;
    }
    /**
     * Same as updateServerQidInfoFromCloudDeviceList but uses the controller's full device update.
     * A true result restarts the login in the failure path.
     */
    private boolean updateServerFromCloudDeviceList(){
        QBW_QidController qidController = new QBW_QidController(mContext);
        boolean result = false;
        if(qidController.getCloudDeviceListCount() != 0){
            mSelServer = qidController.updateSimilarCloudDeviceToServer(mSelServer);
            if(mSelServer.getQid() != null && !mSelServer.getQid().isEmpty()){
                QBW_ServerController serverController = new QBW_ServerController(mContext);
                serverController.updateServer(mSelServer.getUniqueID(), mSelServer);
                result = true;
            }
        }
        return result;
    }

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
     * Ignores taps at positions past mSelectMap. Here only "0" counts as an unremembered password,
     * and that case or an empty username goes through the credential dialog before the connector
     * runs.
     */
    class ListViewLoginMethodsOnItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (position < mSelectMap.size()) {
                if (mLoginDialog != null && mLoginDialog.isShowing()) {
                    mLoginDialog.dismiss();
                    mLoginDialog = null;
                }
                if (mSelServer.getDoRememberPassword().equals("0") || mSelServer.getUsername().isEmpty()){
                    showEditUserPsDlg(mSelectMap.get(position));
                }else {
                    DebugLog.log("mSelectMap.get(position).connect()");
                    mSelectMap.get(position).connect();
                }
            }
        }

    }

    /**
     * Type-1 connector. With a manual port it builds the item with getConnetItem and hostFullName;
     * with automatic port it uses the server's port. It records 1 as the first priority when the
     * server remembers one.
     */
    private class doConnectLanIP implements QBW_NASLoginHandler.doSelectConnectType {
        String connectIP = "";
        LoginServerStatusListener listener = null;

        public doConnectLanIP(LoginServerStatusListener listener, String connectIP) {
            this.connectIP = connectIP;
            this.listener = listener;
        }

        public void connect() {
            if(mSelServer.isRememberLoginFirstPriority())
                mSelServer.setLoginFirstPriority(1);
            QCL_IPInfoItem ipInfoItem;
            if (!mSelServer.isUseAutoPort()) {
                ipInfoItem = QCL_LoginUtil.getConnetItem(mSelServer, hostFullName, connectIP,true, 1, true);
            }else{
                ipInfoItem = new QCL_IPInfoItem(connectIP, mSelServer.getPort(), -1, 1, QBW_LoginHelper.getPortType(1), true, false);
            }
            NASLogin(listener, mSelServer, ipInfoItem);
        }
    }

    /**
     * Type-2 connector for the external address, built the same way as the LAN connector apart
     * from the type and the last getConnetItem flag.
     */
    private class doConnectExternal implements QBW_NASLoginHandler.doSelectConnectType {
        String connectIP = "";
        LoginServerStatusListener listener = null;

        public doConnectExternal(LoginServerStatusListener listener, String connectIP) {
            this.connectIP = connectIP;
            this.listener = listener;
        }

        public void connect() {
            if(mSelServer.isRememberLoginFirstPriority())
                mSelServer.setLoginFirstPriority(2);
            QCL_IPInfoItem ipInfoItem;
            if (!mSelServer.isUseAutoPort()) {
                ipInfoItem = QCL_LoginUtil.getConnetItem(mSelServer, hostFullName, connectIP, true,2, false);
            }else{
                ipInfoItem = new QCL_IPInfoItem(connectIP, mSelServer.getPort(), -1, 2, QBW_LoginHelper.getPortType(2),true, false);
            }

            NASLogin(listener, mSelServer, ipInfoItem);
        }
    }

    /**
     * Type-7 connector for a DDNS name. It builds the item in the same two ways and records 7 as
     * the first priority.
     */
    private class doConnectDDNS implements QBW_NASLoginHandler.doSelectConnectType {
        String mConnectIP = "";
        LoginServerStatusListener listener = null;

        public doConnectDDNS(LoginServerStatusListener listener, String mConnectIP) {
            this.mConnectIP = mConnectIP;
            this.listener = listener;
        }

        public void connect() {
            if(mSelServer.isRememberLoginFirstPriority())
                mSelServer.setLoginFirstPriority(7);
            QCL_IPInfoItem ipInfoItem;
            if (!mSelServer.isUseAutoPort()) {
                ipInfoItem = QCL_LoginUtil.getConnetItem(mSelServer, hostFullName, mConnectIP,true, 7, false);
            }else{
                ipInfoItem = new QCL_IPInfoItem(mConnectIP, mSelServer.getPort(), -1, 7, QBW_LoginHelper.getPortType(7), true, false);
            }
            NASLogin(listener, mSelServer, ipInfoItem);
        }
    }

    /**
     * Type-3 connector, built in the same way. buildSurvConnector has no case that creates it.
     */
    private class doConnectmyqnapcloud implements QBW_NASLoginHandler.doSelectConnectType {
        String connectIP = "";
        LoginServerStatusListener listener = null;

        public doConnectmyqnapcloud(LoginServerStatusListener listener, String connectIP) {
            this.connectIP = connectIP;
            this.listener = listener;
        }

        public void connect() {
            if(mSelServer.isRememberLoginFirstPriority())
                mSelServer.setLoginFirstPriority(3);
            QCL_IPInfoItem ipInfoItem;
            if (!mSelServer.isUseAutoPort()) {
                ipInfoItem = QCL_LoginUtil.getConnetItem(mSelServer, hostFullName, connectIP, true,3, false);
            }else{
                ipInfoItem = new QCL_IPInfoItem(connectIP, mSelServer.getPort(), -1, 3, QBW_LoginHelper.getPortType(3), true, false);
            }
            NASLogin(listener, mSelServer, ipInfoItem);
        }
    }

    /**
     * Bound to the constructing thread's Looper and acts only when that is the main thread. It
     * holds one transparent dialog and the thread to start if the user presses Back.
     */
    private class LoadingDialogHandler extends Handler {
        private Dialog loadingDialog = null;
        private Thread onCanceledThread = null;

        @Override
        public void handleMessage(Message msg) {
            if(Looper.myLooper() == Looper.getMainLooper()) {
                switch (msg.what) {
                    case 1:
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            break;
                        }
                        loadingDialog = QBU_DialogManagerV2.showTransparentDialog(mContext, false, true, "", new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                // Back starts the deferred thread at most once: the field is
                                // cleared in finally, so a later Back does nothing. A thread that
                                // has already started elsewhere is caught and skipped.
                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    if (onCanceledThread != null) {
                                        try {
                                            onCanceledThread.start();
                                        } catch (IllegalThreadStateException ex) {
                                        } finally {
                                            onCanceledThread = null;
                                        }
                                    }
                                }
                                return false;
                            }
                        });
                        if (loadingDialog != null) {
                            return;
                        }
                        // dialog could not be shown: fall through and reset state
                    case 0:
                        try {
                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                        } catch (Exception e) {
                            DebugLog.log(e);
                        }
                        // The reset also drops the deferred thread, so after message 0 hides the
                        // dialog, Back can no longer start that thread.
                        loadingDialog = null;
                        onCanceledThread = null;
                        break;
                    default:
                        break;
                }
            }
        }

        public void setOnCanceledThread(Thread onCanceledThread) {
            this.onCanceledThread = onCanceledThread;
        }
    }

    /**
     * Every callback forwards to mLoginListener. The connection-type and information callbacks
     * also show debug toasts on the UI thread, and the connection-type callback updates the
     * progress text.
     */
    public class LoginServerStatusListener implements QBW_LoginStatusListener {
        @Override
        public void notifyConnectionTypeChange(final String type) {
            // Compared with the raw previous type, so a repeated type skips the UI work.
            // lastDisplayMessage is updated even when type is null.
            if (!TextUtils.equals(lastDisplayMessage, type)) {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (type != null) {
                            // The retry marker is replaced first because the plain marker is its
                            // prefix. In the opposite order, "my_qnap_cloud_link_retry" would
                            // become the label followed by "_retry".
                            String localMessage = type.replace("my_qnap_cloud_link_retry", mContext.getString(R.string.str_connect_via_cloudlink));
                            localMessage = localMessage.replace("my_qnap_cloud_link", mContext.getString(R.string.str_connect_via_cloudlink));
                            if (mTextViewConnectionType != null) {
                                mTextViewConnectionType.setText(localMessage);
                            }
                            if (mLoginListener != null) {
                                mLoginListener.notifyConnectionTypeChange(localMessage);
                            }
                            DebugToast.show(mContext, localMessage, Toast.LENGTH_SHORT);
                        }
                    }
                });
            }
            lastDisplayMessage = type;
        }

        @Override
        public void sendInformation(final String msg) {
            try {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                            DebugToast.show(mContext, msg, Toast.LENGTH_SHORT);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void loginFinished(int ret, QCL_Session session, QBW_CommandResultController commandResultController) {
            if (mLoginListener != null) {
                mLoginListener.loginFinished(ret, session, commandResultController);
            }
        }

        @Override
        public void notifyTwoStepVerification(boolean isTwoStep) {
            if (mLoginListener != null) {
                mLoginListener.notifyTwoStepVerification(isTwoStep);
            }

        }

        @Override
        public void notifyOnNasLoginStart(QCL_Server myserver, QCL_IPInfoItem connectInfo) {
            if (mLoginListener != null) {
                mLoginListener.notifyOnNasLoginStart(myserver, connectInfo);
            }
        }

        @Override
        public void notifyOnNasLoginEnd(QCL_Server myserver, QCL_IPInfoItem connectInfo) {
            if (mLoginListener != null) {
                mLoginListener.notifyOnNasLoginEnd(myserver, connectInfo);
            }
        }

        @Override
        public void updateServerAsForceSSL(QCL_Server server) {
            if (mLoginListener != null) {
                mLoginListener.updateServerAsForceSSL(server);
            }
        }

        @Override
        public void notifyBatteryInfo(final String batteryLevel, final String chargeState){
            try {
                if (mLoginListener != null) {
                    mLoginListener.notifyBatteryInfo(batteryLevel, chargeState);
                }

                // A null or empty level counts as 0. A charge state other than "0" counts as
                // charging, and a null or empty state counts as not charging. A level that does
                // not parse is caught and logged below.
                int intBatteryLevel = 0;
                if (batteryLevel != null && !batteryLevel.equals(""))
                    intBatteryLevel = Integer.parseInt(batteryLevel);

                boolean isConnect = false;

                if (chargeState != null && !chargeState.equals(""))
                    isConnect = !chargeState.equals("0");

                if (!isConnect && mContext != null) {
                    // While not charging, levels 8 to 20 warn with the remaining percentage, and 7
                    // or below warn that copying and uploading are blocked. For example, "15"
                    // shows the first dialog and "5" the second. An empty level becomes 0 and also
                    // gets the second.
                    if (intBatteryLevel <= 20 && intBatteryLevel > 7) {
                        String title = mContext.getString(R.string.low_battery_please_connect_your_charger);
                        String message = String.format(mContext.getString(R.string.battery_remaining), batteryLevel);
                        QBU_DialogManagerV2.showMessageDialog(mContext, title, message);
                    } else if (intBatteryLevel <= 7) {
                        String title = mContext.getString(R.string.low_battery_please_connect_your_charger);
                        String message = mContext.getString(R.string.you_cannot_copy_or_upload_when_there_is_less_than_7_of_battery_remaining);
                        QBU_DialogManagerV2.showMessageDialog(mContext, title, message);
                    }
                }
            }catch (Exception e){
                DebugLog.log(e);
            }
        }
    }
}
