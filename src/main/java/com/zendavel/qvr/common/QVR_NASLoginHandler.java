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

/**
 * Drives a NAS login for one selected server and reports the outcome through loginFinished. It
 * also listens for UDP search replies from that server's MAC so that a changed LAN address can be
 * picked up. Create it with Builder, on a thread that has a Looper, because several Handler fields
 * are built with the no-argument constructor.
 */
public class QVR_NASLoginHandler {

    /**
     * Result codes passed as the first argument of loginFinished. The values are not contiguous:
     * 60 comes before 61 and then 71.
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
     * Launch source; showErrorMessageHandler uses it to choose how a login failure is presented.
     */
    public static final int FROM_APP_LOGIN = 1;
    public static final int FROM_EDIT_SERVER = 2;
    public static final int FROM_MANUAL_LOGIN = 3;

    private Context mContext = null;
    private QCL_Session mNewSession = null;
    private LoginServerStatusListener mNASLoginHandlerListener = new LoginServerStatusListener();

    /**
     * This field is static, so every new handler overwrites the value for all instances. The
     * certificate retry check reads it.
     */
    private static int buildOemType = 1;

    private QBW_LoginStatusListener mLoginStatusListener;
    private View mView = null;
    private QCL_Server mSelServer = null;
    private QBW_CommandResultController mCommandResultController = new QBW_CommandResultController(true);
    private Handler mParsePacketHandler = null;
    private int mChooserEpoch = 0;
    private QBW_AuthenticationAPI mAuthAPI = null;
    private QCL_IPInfoItem mIPInfoItem = null;

    private QVR_NASLoginHandler(Builder builder){
        mContext = builder.context;
        mAuthAPI = builder.authAPI;
        mLaunchFrom = builder.launchFrom;
        buildOemType = builder.buildOemType;
        supportRedirect = builder.supportRedirect;
        QBW_SessionManager.getSingletonObject().init(new QBW_SessionManagerConfiguration.Builder(mContext)
                .setAuthenticationAPI(mAuthAPI)
                .setSupportRedirect(supportRedirect)
                .seLoginStatusListener(mNASLoginHandlerListener)
                .build());
        // Instance field initializers run before this body, so on a new object both fields are
        // null and the parse thread is always started here.
        if (mParsePacketHandlerThread == null && mParsePacketHandler == null) {
            mParsePacketHandlerThread = new HandlerThread("SearchLocalServerParsePacketHandlerThread");
            mParsePacketHandlerThread.start();
            mParsePacketHandler = new Handler(mParsePacketHandlerThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // msg.obj is the event parameter that mUDPPacketReceivedEvent.fire queued.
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
                    // The header MAC uses dashes, for example "00-08-9B-AA-BB-CC". It becomes
                    // "00:08:9B:AA:BB:CC" so it can be compared with getMAC0, ignoring case.
                    String mac = QCL_Protocols.getCmdHeaderMacAddress(data).replaceAll("-", ":");
                    // Replies from any other device are dropped. mSelServer must be set before
                    // packets arrive, because this runs on the parse thread.
                    if (mSelServer.getMAC0().compareToIgnoreCase(mac) != 0) {
                        return;
                    }
                    // Reset before checking, so a known address leaves no stale new IP behind.
                    mNewIP = "";
                    mUseNewIP = false;
                    // The selected NAS answered; if the address is already known, the search can stop
                    for (Map.Entry<String, String> localip : mSelServer.getLocalIP().entrySet()) {
                        if (localip.getValue().equals(ip)) {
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
                    // The controller is given the address so the login can use it.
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
     */
    public static class Builder{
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

        public Builder setOemType(int oemType){
            buildOemType = oemType;
            return this;
        }

        public Builder setLaunchBehavior(int launchBehavior){
            this.launchFrom = launchBehavior;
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


    /**
     * Only the context is cleared. Later calls that cast or use mContext must not follow.
     */
    public void release(){
        mContext = null;
    }

    /**
     * The controller is cancelled at most once. The login thread is interrupted and dropped, and
     * any exception is printed and swallowed.
     */
    public void cancel(){
        try {
            if (!mCommandResultController.isCancelled()) {
                mCommandResultController.cancel();
            }
            if (mLoginThread != null) {
                mLoginThread.interrupt();
                mLoginThread = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getErrorCode(){
        return mCommandResultController.getErrorCode();
    }

    public long getLoginProcessTime(){
        return mCommandResultController.getLoginProcessTime();
    }

    /**
     * The search is stopped before the looper quits, so no new packets are raised. Clearing
     * mParsePacketHandler first makes fire() drop late packets. Quitting the looper discards any
     * packets still queued. A second call does nothing because both fields are already null.
     */
    public void stopUDPthread(){
        if (mUDPControllPoint != null) {
            mUDPControllPoint.asyncStop();
            mUDPControllPoint = null;
        }
        if (mParsePacketHandler != null && mParsePacketHandlerThread != null) {
            mParsePacketHandler.removeCallbacks(mParsePacketHandlerThread);
            mParsePacketHandler = null;
            HandlerThread handlerThread = mParsePacketHandlerThread;
            mParsePacketHandlerThread = null;
            handlerThread.getLooper().quit();
        }
    }

    private static final String LOGIN_HOST_NAME_INFO = "host_name";
    private static final String LOGIN_METHOD = "login_method";
    private static final int LOADING_DIALOG_DISMISS = 0;
    private static final int LOADING_DIALOG_SHOW = 1;
    private static final int PROGRESS_DIALOG_SHOW = 1;
    private static final int PROGRESS_DIALOG_DISMISS = 2;
    private static final int PROGRESS_DIALOG_SEND_REQUEST = 5;


    private AlertDialog mLoginDialog = null;

    private HandlerThread mParsePacketHandlerThread = null;

    private QBW_LoginStatusListener mLoginListener = null;
    private QCL_Session mNewSessionTwoStepVerification = null;


    private EditText mUserNameEditText = null;
    private EditText mUserPasswordEditText = null;
    private Dialog mEditDialog = null;

    boolean mUseNewIP = true;
    private String mNewIP = "";
    /**
     * Bound to the Looper of the constructing thread.
     */
    private Handler mHandler = new Handler();

    private HashMap<Integer, QBW_NASLoginHandler.doSelectConnectType>
            mSelectMap = new HashMap<Integer, QBW_NASLoginHandler.doSelectConnectType>();


    private TextView mTextViewConnectionType = null;

    private long mStartTime = 0;
    private long mEndTime = 0;

    private String hostFullName = "";

    private int mLaunchFrom = FROM_APP_LOGIN;

    private boolean mIsUserNamePasswordError = false;
    private AlertDialog mLoginErrorAlertDlg = null;


    private boolean mLoginTryTutkOnly = false;

    private EditText mEditTextSecurityCode = null;
    private TextView mTextViewSecurityQuestion = null;
    private EditText mEditTextSecurityAnswer = null;
    private String securityQuestion = "";
    private boolean isFirstTryTwoStep = true;

    private String lastDisplayMessage = "";

    boolean supportRedirect = false;

    /**
     * Fills the string resource's placeholder with the list of surveillance server names.
     */
    public static String installSurveillanceServerMessage(Context context) {
        return context.getString(R.string.Install_and_enable_the_surveillance_server , "QVR Surveillance / QVR Pro / QVR Guard");
    }

	/**
	 * Posting this ends the UDP search and its parse thread.
	 */
	private Runnable waitResultRunnable = new Runnable(){
		@Override
		public void run(){
            stopUDPthread();
	    }
	 };

	private AlertDialog mQidSuggestLoginDialog = null;

	private DialogInterface.OnClickListener loginCancelButtonListener = new DialogInterface.OnClickListener(){
		@Override
		public void onClick(DialogInterface dialog, int id)  {
			cancelInflightAndSurfaceLoginCancelled();
		}
	};

    private LoadingDialogHandler mLoadingDialogHandler = new LoadingDialogHandler();

    private Thread mLoginThread = null;
    private Handler progressDialogHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages handled off the main looper are ignored, because dialogs may only be
            // touched on the main thread.
            if (Looper.myLooper() == Looper.getMainLooper())
            {
                try {
                    getStationNameByPackageName();
                    // Only the dismiss request is acted on here.
                    if (msg.what == PROGRESS_DIALOG_DISMISS) {
                    	stopUDPthread();

                        if (mLoginDialog != null && mLoginDialog.isShowing() )
                        {
                            try
                            {
                                // mContext must be an Activity; otherwise the cast throws, and the
                                // exception is logged. The reference is cleared whether or not the
                                // dismiss happened.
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

    private QCL_UDPControllPoint mUDPControllPoint = null;
    private QCL_PacketReceivedEvent mUDPPacketReceivedEvent = new QCL_PacketReceivedEvent() {
        @Override
        public void fire(QCL_PacketReceivedEventParam args) {
            if (args != null) {
                Message msg = Message.obtain();
                if (msg != null) {
                    // The parse handler does not check what; only obj is used.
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
                LoginServerStatusListener listener = (LoginServerStatusListener) msg.obj;
                // The launch source picks the reaction. An unrecognised value falls through to the
                // generic dialog.
                if (mLaunchFrom == FROM_EDIT_SERVER) {
                    showEditModeUsernamePasswordErrorDlg(listener, mSelServer, showQID);
                    return;
                }
                if (mLaunchFrom == FROM_APP_LOGIN) {
                    showLoginUsernamePasswordErrorDlg(listener, mSelServer, showQID);
                    return;
                }
                // Manual login reports LOGIN_FAIL straight to the listener with no dialog.
                // mNewSession must be non-null here.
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

    private class doAutoConnect implements QBW_NASLoginHandler.doSelectConnectType{
        LoginServerStatusListener listener;
        public doAutoConnect(LoginServerStatusListener listener){
            this.listener = listener;
        }

        @Override
        public void connect(){
            // An empty address item is passed, so the attempt starts with no preset address.
            NASLogin(listener, mSelServer, new QCL_IPInfoItem());
        }
    }

    private class doConnectTUTK implements QBW_NASLoginHandler.doSelectConnectType{
        LoginServerStatusListener listener;
        public doConnectTUTK(LoginServerStatusListener listener){
            this.listener = listener;
        }

        @Override
        public void connect(){
            // The first-priority value is overwritten only when the server remembers it.
            if( mSelServer.isRememberLoginFirstPriority()){
                mSelServer.setLoginFirstPriority(4);
            }
            // Uses the same "my_qnap_cloud_link_retry" label that the certificate retry checks
            // for. Confirming a certificate on this path therefore routes back here.
            QCL_IPInfoItem connectAddr = new QCL_IPInfoItem("my_qnap_cloud_link_retry","",-1, 4,
                    QBW_LoginHelper.getPortType(4),true,false);

            NASLogin(listener, mSelServer, connectAddr);

            // Cleared once NASLogin returns.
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
            // The first-priority value is overwritten only when the server remembers it.
            if (mSelServer.isRememberLoginFirstPriority()){
                mSelServer.setLoginFirstPriority(0);
            }
            NASLogin(listener, mSelServer, null);
        }
    }

    /**
     * Always builds the dialog on the UI thread. A null or empty title is left off. When retFail
     * is set, pressing the button reports LOGIN_CANCEL.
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

    private void alarmQtscloudLicenseInvailed(LoginServerStatusListener listener, boolean retFail, View view){
        alarmWithTitle(listener, mContext.getResources().getString(R.string.no_license_or_the_license_is_expired),
                mContext.getResources().getString(R.string.login_on_computer_to_check_the_license_status),
                R.string.dismiss, retFail, mView);

    }

    /**
     * OK turns SSL on and saves the server before telling the listener. The retry then starts from
     * a cleared connect list. The retry runs on a new thread so the login does not block the UI
     * thread. The redirect address and port are read at click time, before that thread starts.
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
                        readyServer.setSSL("1");
                        QBW_ServerController serverController = new QBW_ServerController(mContext);
                        serverController.updateServer(readyServer.getUniqueID(), readyServer);
                        if( serverStatusListener != null ){
                            serverStatusListener.updateServerAsForceSSL( readyServer );
                        }
                        readyServer.cleanAlreadyConnectList();
                        final String redirect_ip = mCommandResultController.getRedirectIpAddress();
                        final String redirect_port = mCommandResultController.getRedirectPort();
                        new Thread(new Runnable(){
                            @Override
                            public void run(){
                                // A loopback redirect is retried through the cloud-link path
                                // rather than as a direct address.
                                if( redirect_ip.equalsIgnoreCase("127.0.0.1") ){
                                    new doConnectTUTK(
                                            mNASLoginHandlerListener
                                    )
                                            .connect();
                                    return;
                                }

                                // Only auto-port servers try the redirect address and port
                                // directly.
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
     * Confirm accepts the certificate and retries through the route matching the address that
     * failed. The checks run in order and the first match wins. An address equal to the external
     * IP is retried as external even if it is also a LAN IP.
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
                        // The already-connected list is cleared so the retry does not skip
                        // addresses that failed before.
                        readyServer.cleanAlreadyConnectList();
                        readyServer.setSslCertificatePass(true);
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

                        // Cloud-link addresses use doConnectTUTK only when buildOemType is 1. With
                        // other types they fall through to the remaining checks.
                        if ((connectAddress.equalsIgnoreCase("127.0.0.1") || (connectAddress.equalsIgnoreCase("my_qnap_cloud_link") || connectAddress.equalsIgnoreCase("my_qnap_cloud_link_retry"))) && buildOemType == 1)
                        {
                            new doConnectTUTK(mNASLoginHandlerListener)
                                    .connect();
                            return;
                        }

                        // An empty address skips the LAN and host checks and ends in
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
}
