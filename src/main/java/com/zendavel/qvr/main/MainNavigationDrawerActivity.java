/*
 * Runs the app's main screen. A toolbar activity swaps camera, view, map, dashboard and menu
 * fragments in its main container by function id, and drives login, logout and connection feedback
 * around them. Launch intents (pairing links, launcher shortcuts, push taps) are turned into a
 * saved server plus a function id, then routed through doPushNotificationAction to a fragment
 * switch, a context swap or a full Login through a ServerListDialog. Service updates arrive in
 * notifyServerUpdate, which moves to the UI thread and shows errors, license warnings, the
 * reconnect subtitle or the give-up dialog. Static retry flags and a weak reference to the last
 * resumed instance let a give-up retry outlive the activity that started it. Saved-state flags
 * mark launch extras as spent, so a recreated activity does not replay them.
 */
package com.zendavel.qvr.main;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;
import com.neovisionaries.ws.client.WebSocketError;
import com.zendavel.helpdesk.QHL_CustomerPortal;
import com.zendavel.qvr.R;
import com.zendavel.qvr.about.AboutQVRWithCommActivity;
import com.zendavel.qvr.async.QVRRequest;
import com.zendavel.qvr.async.QVRRequestCallback;
import com.zendavel.qvr.async.SerialDispatcher;
import com.zendavel.qvr.camera.CameraFragment;
import com.zendavel.qvr.center.CenterAutoConnect;
import com.zendavel.qvr.center.CenterSessionStore;
import com.zendavel.qvr.center.CenterTopology;
import com.zendavel.qvr.common.CameraPermissionGuide;
import com.zendavel.qvr.common.CommonFunctions;
import com.zendavel.qvr.common.GlideComponent.GlideApp;
import com.zendavel.qvr.common.ListComparator;
import com.zendavel.qvr.common.QVR_NASLoginHandler;
import com.zendavel.qvr.commonbase.FragmentCallback;
import com.zendavel.qvr.dashboard.DashboardFragment;
import com.zendavel.qvr.faceprofile.FaceProfileActivity;
import com.zendavel.qvr.faceprofile.FaceProfileProviderSheet;
import com.zendavel.qvr.fcm.PushRoute;
import com.zendavel.qvr.fcm.PushTarget;
import com.zendavel.qvr.fcm.QVRProFCMListenerService;
import com.zendavel.qvr.license.QRCaptureActivity;
import com.zendavel.qvr.log.EventBadgeListActivity;
import com.zendavel.qvr.log.LogFragment;
import com.zendavel.qvr.map.MapFragment;
import com.zendavel.qvr.menu.MenuFragment;
import com.zendavel.qvr.multiserver.RestoreLoginQueueManager;
import com.zendavel.qvr.multiserver.ServerPicker;
import com.zendavel.qvr.multiserver.TwoStepVerificationQueueManager;
import com.zendavel.qvr.pairing.PairingUrlHandler;
import com.zendavel.qvr.pairing.PairingUrlParser;
import com.zendavel.qvr.privacy.PrivacyActivity;
import com.zendavel.qvr.qvrasynctask.ActivateLicenseTask;
import com.zendavel.qvr.qvrasynctask.DoPushNotificationTask;
import com.zendavel.qvr.qvrasynctask.QueryFaceProfileListTask;
import com.zendavel.qvr.qvrasynctask.QueryIVAInfoTask;
import com.zendavel.qvr.qvrasynctask.QueryLoginQIDTask;
import com.zendavel.qvr.rule.RuleListActivity;
import com.zendavel.qvr.serverlogin.EditServerActivity;
import com.zendavel.qvr.serverlogin.MigrationDetector;
import com.zendavel.qvr.serverlogin.MigrationPeerProfiles;
import com.zendavel.qvr.serverlogin.ServerListDialog;
import com.zendavel.qvr.serverlogin.ServerServiceType;
import com.zendavel.qvr.serverlogin.ServiceTypeProber;
import com.zendavel.qvr.service.PanguCommandErrors;
import com.zendavel.qvr.service.QPangu;
import com.zendavel.qvr.service.QVRAppSettings;
import com.zendavel.qvr.service.QVRServiceManager;
import com.zendavel.qvr.service.ServerConnectionContext;
import com.zendavel.qvr.service.ServerControlManager;
import com.zendavel.qvr.setting.SettingsWithCommActivity;
import com.zendavel.qvr.sharelink.ShareLinkActivity;
import com.zendavel.qvr.smartsearch.SmartSearchActivity;
import com.zendavel.qvr.startupwizard.StartupWizardActivity;
import com.zendavel.qvr.uicomponent.QVR_BaseFragmentWithHeader;
import com.zendavel.qvr.view.ViewFragment;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.base.ui.widget.dialog.QBU_RetryTransparentDialog;
import com.lanmetro.base.ui.widget.dialog.QBU_TransparentDialog;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.softwareupdate.QBW_SoftwareUpdateManager;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.startupwizard.QCL_PrivacyUtil;
import com.lanmetro.common.library.startupwizard.QCL_StartupWizardUtil;
import com.lanmetro.common.library.util.QCL_AndroidDevice;
import com.lanmetro.common.library.util.QCL_AndroidVersion;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * One instance serves as listener for service updates, face profile lists and request results, and
 * as presenter for the restore-login and two-step queues. onResume attaches it to both queues and
 * onPause detaches it. doLogin and Logout register it for updates; Logout, onDestroy and
 * showErrorDialogAndLogout unregister it.
 */
public class MainNavigationDrawerActivity extends QBU_Toolbar implements FragmentCallback, QVRServiceManager .QVRServiceManagerNotifyInterface, QueryFaceProfileListTask.QueryFaceProfileListInterface, QVRRequestCallback,
        RestoreLoginQueueManager.Presenter, TwoStepVerificationQueueManager.Presenter {

    /**
     * Counter shared by every instance. Each give-up retry takes the next value and Logout bumps
     * it, so a retry callback holding an older value returns without touching the UI or the
     * in-flight flag.
     */
    private static int sPanguRetryGeneration = 0;
    /**
     * Set when the give-up dialog's retry is pressed, and cleared by the matching callback or by
     * Logout. While it is true, notifyServerUpdate, onResume and showPanguGiveUpDialog do not show
     * the give-up dialog. Static, so it outlives a recreated activity.
     */
    private static boolean sPanguRetryInFlight = false;
    /**
     * Set in each onResume. retryHost uses it when the activity that started a retry is finishing
     * or destroyed. Held weakly so the static field does not keep a dead activity in memory.
     */
    private static WeakReference<MainNavigationDrawerActivity> sResumedInstance;
    /**
     * Default time after which the loading watchdog closes a loading dialog that no result
     * dismissed and shows the connect-failure toast.
     */
    public static final long LOADING_WATCHDOG_MS = 30_000L;
    /**
     * Longer watchdog used by launchFaceFeature while the face profile list loads: 50,000 ms
     * against the default 30,000 ms.
     */
    public static final long LOADING_WATCHDOG_FACE_MS = 50_000L;
    /**
     * A routed launch older than this limit (300,000 ms, five minutes of elapsedRealtime) counts
     * as expired. resolveLaunchTarget then strips its push extras instead of acting on it again.
     */
    static final long LAUNCH_EXTRA_TTL_MS = 300_000L;
    // Intent-extra bookkeeping keys for the launch payload
    private static final String EXTRA_LAUNCH_ROUTED_AT = "qvr_launch_routed_at";
    /**
     * onCreate and onNewIntent add this to the intent. In onCreate with saved state, an intent
     * lacking it has the saved spent flags applied to strip used extras. An intent carrying it
     * only gets mLaunchIntentReplaced restored.
     */
    private static final String EXTRA_INTENT_HELD = "qvr_intent_held";
    /**
     * Saved-state flag meaning the launch's shortcut featureParam was used or replaced; onCreate
     * then removes featureParam.
     */
    private static final String STATE_SHORTCUT_SPENT = "qvr_shortcut_spent";
    /**
     * Saved-state flag meaning the launch's push extras were used or replaced; onCreate then
     * removes them with removePushExtras.
     */
    private static final String STATE_PUSH_SPENT = "qvr_push_spent";
    /**
     * Item ids passed to onMenuItemClick; each one selects one switch branch there.
     */
    public static final int QVR_SM_ITEM_RULE_LIST = 1;
    public static final int QVR_SM_ITEM_SHARE_LINK = 2;
    public static final int QVR_SM_ITEM_FACE_SEARCH = 3;
    public static final int QVR_SM_ITEM_FACE_PROFILE = 4;
    public static final int QVR_SM_ITEM_SMART_SEARCH = 5;
    public static final int QVR_SM_ITEM_LICENSE = 6;
    public static final int QVR_SM_ITEM_LOGS = 7;

    /**
     * Migration item ids. The two switch ids share one branch, which logs into the linked peer
     * profile.
     */
    public static final int QVR_SM_ITEM_MIGRATION_ADD_LEGACY     = 8;
    public static final int QVR_SM_ITEM_MIGRATION_SWITCH_LEGACY  = 9;
    public static final int QVR_SM_ITEM_MIGRATION_SWITCH_NEW     = 10;
    public static final int QVR_SM_ITEM_MIGRATION_COMPLETE_HINT  = 11;
    /**
     * Ids of the fixed items, numbered from 100 so they stay apart from the feature ids above.
     */
    public static final int QVR_SM_ITEM_LOGOUT     = 100;
    public static final int QVR_SM_ITEM_SETTINGS   = 101;
    public static final int QVR_SM_ITEM_ABOUT      = 102;
    public static final int QVR_SM_ITEM_HELP_REQUEST      = 103;

    /**
     * Intent extra holding the target server's unique id. resolveLaunchTarget matches it
     * case-insensitively against saved servers, and handlePushNotification overwrites it with the
     * matched id.
     */
    public static final String NOTIFICATION_SERVER_ID = "Server_ID";
    public static final String NEED_HANDEL_PUBLISH_NOTIFICATION = "Need_Handle_Publish_Notification";
    /**
     * Intent extra key whose value names the shortcut action. resolveLaunchTarget maps it to a
     * function id, and its presence also decides the push spent flag in onSaveInstanceState.
     */
    public static final String NOTIFICATION_ACTION = "Shortcut";

    /**
     * Static, so shared across instances: set true at the end of main-frame setup and false in
     * onDestroy.
     */
    protected static boolean mActiveRunning = false;

    /**
     * Same value as the launcher-map key whose result goes to the server list's
     * handleEditServerResult.
     */
    public static final int REQUEST_CODE_SHOW_SERVER_LIST  = 11;

    /**
     * Three-state value for a permission outcome. afterCheckPermissions records only the first
     * answer, so a later change leaves the stored status as it was.
     */
    protected static final short GRANTED_STATUS_UNKNOWN = -1;
    protected static final short GRANTED_STATUS_FALSE = 0;
    protected static final short GRANTED_STATUS_TRUE = 1;
    /**
     * Request codes given to requestPermissions; onRequestPermissionsResult passes them back
     * unchanged to afterCheckPermissions.
     */
    protected static final short REQUEST_PERMISSION_CAMERA = 1;
    protected static final short REQUEST_PERMISSION_PUSH_NOTIFICATION = 2;

    private static final int MENU_ITEM_BASE_ID = 0;

    private final ListComparator mListCmp = new ListComparator(2);
    /**
     * Activity reference captured by the result lambdas and by launchActivityForResult.
     */
    protected Activity mActivity = this;
    /**
     * Resolved in a field initializer, so at construction time. resolveLaunchTarget reads the
     * saved server list from it.
     */
    protected QBW_ServerController mServerController = ServerControlManager.getInstance(this);

    /**
     * Created once in initMainFrameControl and reused by every showLoadingDialog call. It is null
     * before that, so showLoadingDialog leaves the dialog alone until then.
     */
    protected Dialog mLoadingDialog = null;
    /**
     * Only dismissed and cleared in this class, by showReconnectingHandler(false) and onDestroy.
     */
    protected Dialog mReconnectDialog = null;
    /**
     * Inline bar under the toolbar that shows connecting or reconnecting. It is looked up again
     * lazily in case initControl had not found it.
     */
    protected LinearProgressIndicator mLoadingProgressBar = null;
    /**
     * Main-thread handler created in onCreate and nulled in onDestroy;
     * scheduleUnreachableAutonomiesToast returns early while it is null.
     */
    private Handler mUnreachableHandler;
    /**
     * True while one debounced flush is queued, so further broadcasts in the window add no second
     * post.
     */
    private boolean mUnreachableFlushPending;
    private static final long UNREACHABLE_DEBOUNCE_MS = 500L;
    /**
     * Registered in onCreate and unregistered in onDestroy through LocalBroadcastManager. Each
     * broadcast only schedules a debounced toast.
     */
    private final BroadcastReceiver mUnreachableAutonomiesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            scheduleUnreachableAutonomiesToast();
        }
    };
    /**
     * Kept so that a new command notice cancels the one still on screen instead of queueing behind
     * it.
     */
    private Toast mCommandNoticeToast;

    private final QVRServiceManager mQVRServiceManager = QVRServiceManager.getInstance();
    /**
     * Becomes true when onNewIntent replaces the launch intent. It is saved across recreation and
     * forces both spent flags true, so the replaced launch's extras are not replayed.
     */
    private boolean mLaunchIntentReplaced = false;

    /**
     * Current give-up dialog. Kept so its showing state can be checked and it can be dismissed on
     * reconnect, resume, logout or destroy.
     */
    private Dialog mPanguGiveUpDialog;
    /**
     * Toolbar navigation handler built in initMainFrameControl; setDashboardDetailBackArrow puts
     * it back when the back arrow is hidden.
     */
    private View.OnClickListener mMainNavClickListener = null;

    /**
     * Collapses bursts of unreachable broadcasts into one toast. The first broadcast posts a flush
     * 500 ms later and later ones in that window return early. For example, broadcasts at 0, 100
     * and 400 ms give one toast at 500 ms listing every name queued by then.
     */
    private void scheduleUnreachableAutonomiesToast() {
        if (mUnreachableHandler == null) return;
        if (mUnreachableFlushPending) return;
        mUnreachableFlushPending = true;
        mUnreachableHandler.postDelayed(() -> {
            // Cleared before showing, so a broadcast arriving after the flush starts opens a new
            // window.
            mUnreachableFlushPending = false;
            showUnreachableAutonomiesToastIfPending();
        }, UNREACHABLE_DEBOUNCE_MS);
    }

    private void showUnreachableAutonomiesToastIfPending() {
        // The flush can run after the activity ends; nothing is shown then and the pending names
        // stay queued.
        if (isFinishing() || isDestroyed()) return;
        // Draining empties the shared list, so each name is shown once; an empty drain shows
        // nothing.
        java.util.List<String> names = CenterTopology.drainPendingUnreachableNames();
        if (names.isEmpty()) return;
        // Message layout: the lead line, one bulleted line per server name, then the no-proxy
        // line. Names a and b give lead, bullet a, bullet b, closing line.
        StringBuilder msg = new StringBuilder();
        msg.append(getString(R.string.center_unreachable_autonomies_lead));
        for (String name : names) {
            msg.append("\n  \u2022 ").append(name);
        }
        msg.append("\n").append(getString(R.string.center_unreachable_autonomies_no_proxy));
        // The application context keeps the long toast independent of this activity's window.
        Toast.makeText(getApplicationContext(), msg.toString(), Toast.LENGTH_LONG).show();
    }

    /**
     * Latch that lets only one error dialog and logout be in progress at a time; the posted logout
     * clears it after running.
     */
    private boolean mEndingLoginWithError = false;
    /**
     * Server the screen works with. initControl, doLogin and notifyServerUpdate set it, the last
     * one following the active server. It is cleared at the start of a server-list login result,
     * and by Logout when asked to reset.
     */
    protected QCL_Server mSelServer = null;
    protected ServerListDialog mServerListDialog = null;
    /**
     * Read from the service manager in doLogin and handed to the helpdesk and to activities opened
     * through startActivity(Class).
     */
    protected String mServerVersion = "";
    /**
     * True until the first update after a fresh connect finds a login session. While true, an
     * empty channel list ends the login with an error and the pair-status check has not run.
     * onResume logs out when this is false and the connection is not activated.
     */
    protected boolean mIsFirstLogin = true;
    protected boolean mIsAdmin = false;
    /**
     * Face activity to open once the profile list arrives. Cancel, the back key and the watchdog
     * clear it, so a late result opens nothing.
     */
    protected Class<?> mPendingFaceActivityClass = null;
    protected int mCameraPermissionGrantedStatus = GRANTED_STATUS_UNKNOWN;
    protected int mPushNotificationPermissionGrantedStatus = GRANTED_STATUS_UNKNOWN;
    /**
     * Last function id whose fragment was switched in. It is the default landing for a server-list
     * login and is reapplied after a cold-start Center login.
     */
    protected int mCurrentFunctionId = 0;
    /**
     * Result launchers keyed by request code; filled in initResultLauncherMap and used by
     * launchActivityForResult and by the settings item.
     */
    protected Map<Integer, ActivityResultLauncher<Intent>> mActivityResultLauncherMap = new HashMap<>();
    /**
     * Registers one launcher per request code. AndroidX requires registerForActivityResult before
     * the activity is STARTED, which is why onCreate calls this. Server-list handlers go through
     * serverListDialogForResult, so a result arriving with no dialog opens the list first.
     */
    protected void initResultLauncherMap() {
        try {
            // Code 10: a QID sign-in result, handed to the server list.
            mActivityResultLauncherMap.put(10, registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    (result) -> {serverListDialogForResult().handleQidLoginResult(result.getResultCode(), result.getData());}
            ));

            // Codes 11 and 12 both hand the edit-server result to the server list.
            mActivityResultLauncherMap.put(11, registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    (result) -> {serverListDialogForResult().handleEditServerResult(result.getResultCode(), result.getData());}
            ));

            // Code 13: the add-server choice. A search result is forwarded, with its data if any,
            // into EditServerActivity under code 11. A QID choice starts QID sign-in, and a manual
            // add opens an empty EditServerActivity. The list view is refreshed after every
            // result, cancels included.
            mActivityResultLauncherMap.put(13, registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    (result) -> {
                        if (result.getResultCode()==ServerListDialog.RESULT_ADD_SERVER_BY_SEARCH) {
                            Intent it = (result.getData() == null) ? (new Intent()) : (result.getData());
                            it.setClass(mActivity, EditServerActivity.class);
                            launchActivityForResult(11, it);
                        } else if (result.getResultCode()==ServerListDialog.RESULT_ADD_SERVER_BY_QID) {
                            serverListDialogForResult().signInQID(null, "");
                        } else if (result.getResultCode()==ServerListDialog.RESULT_MANUAL_ADD_SERVER) {
                            Intent it = new Intent(mActivity, EditServerActivity.class);
                            it.putExtra("addServer", true);
                            launchActivityForResult(11, it);
                        }
                        serverListDialogForResult().updateView();
                    }
            ));

            mActivityResultLauncherMap.put(12, registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    (result) -> {serverListDialogForResult().handleEditServerResult(result.getResultCode(), result.getData());}
            ));

            // Code 100: settings. Result 15 logs out, switches to the menu fragment and clears the
            // selected server; any other result does nothing.
            mActivityResultLauncherMap.put(100, registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (ActivityResult result) -> {
                switch (result.getResultCode()) {
                    case 15: {
                        Logout(true, true);
                    }
                    break;
                    default:
                        break;
                }
            }));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }


    /**
     * Registered in a field initializer, so during construction and before STARTED.
     * handleShowActivateLicense launches it with the QR scan options.
     */
    private final ActivityResultLauncher<ScanOptions> barcodeLauncher = registerForActivityResult(new ScanContract(),
            result -> {
            });

    private ServerListDialog serverListDialogForResult() {
        // Opens the server list when none exists, so result handlers always have a dialog to
        // report to.
        if (null==mServerListDialog)
            showServerListDialog();
        return mServerListDialog;
    }

    public void launchActivityForResult(int requestCode, Intent it) {
        // Codes with a registered launcher go through it. Any other code falls back to
        // startActivityForResult, whose result comes back in onActivityResult. Launch failures are
        // printed and dropped.
        try {
            if (mActivityResultLauncherMap.containsKey(requestCode)) {
                mActivityResultLauncherMap.get(requestCode).launch(it);
            }
            else
                mActivity.startActivityForResult(it, requestCode);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Switches on the result code, not the request code, so these branches run for any request
        // that ends with those results.
        switch(resultCode) {
            case 3841: {
                // Logs out and goes to the menu fragment while keeping the selected server.
                Logout(true, false);
            }
            break;
            case 16: {
                try {
                    // Expects SCAN_RESULT to be JSON such as {"license":{"key":"K"}}, which leads
                    // to the activation prompt for K with the QID extra. Text that is not JSON, or
                    // that lacks license or key, shows nothing.
                    String barCode = data.getStringExtra("SCAN_RESULT");
                    String qid = data.getStringExtra("QID");
                    try {
                        JSONObject barCodeJsonObject = new JSONObject(barCode);
                        if (barCodeJsonObject.has("license")) {
                            JSONObject license = barCodeJsonObject.getJSONObject("license");
                            if (license.has("key"))
                                showLicenseActivateDialog(license.getString("key"), qid);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }
    }

    protected void handleShowServerListResult(int resultCode, Map<String, Object> bundle)
    {
        try {
            switch (resultCode) {
                case 3841: {
                    DebugLog.log("[QNAP]---ServerList onActivityResult() DefineValue.QVR_ACTIVITY_RESULT_SERVER_ERROR");
                    Logout(true, false);
                }
                break;
                case ServerListDialog.RESULT_LOGIN_SERVER: {
                    // Cleared first, so it stays null when the bundle has no server; doLogin sets
                    // it otherwise.
                    mSelServer = null;
                    if (bundle != null) {
                        QCL_Server server = (QCL_Server) bundle.get("server");
                        // Starts from the current function and menu id -1, and bundle values
                        // override them unless they are -1. Example: function_id 2 with menu_id 5
                        // logs in, shows the map fragment, then runs menu item 5.
                        int functionID = mCurrentFunctionId;
                        if (server != null) {
                            if (bundle.containsKey("function_id") && (int) bundle.get("function_id") != -1) {
                                functionID = (int) bundle.get("function_id");
                            }
                            int menuID = -1;
                            if (bundle.containsKey("menu_id") && (int) bundle.get("menu_id") != -1) {
                                menuID = (int) bundle.get("menu_id");
                            }

                            DebugLog.log("ServerList onActivityResult() RESULT_LOGIN_SERVER : " + server.getHost());
                            // Read before doLogin changes the session set. Login always adds
                            // function_id, so its absence marks a pick from the plain server list.
                            // With other servers already connected, the camera fragment then opens
                            // filtered to the picked server.
                            boolean hasExistingSession = mQVRServiceManager.getConnectedServerCount() > 0
                                    && !bundle.containsKey("function_id");
                            doLogin(server, functionID, menuID);
                            if (hasExistingSession) {
                                showCameraForServer(server.getUniqueID());
                            }
                        }
                    }
                }
                break;
                case ServerListDialog.RESULT_CODE_SWITCH_TO_MENU_FRAGMENT: {
                    DebugLog.log("[QNAP]---ServerList onActivityResult() RESULT_EDIT_SERVER");
                    // Function 4 is the menu fragment.
                    switchChildFragmentByFunctionId(4);
                }
                break;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Marks the new intent as held and installs it, so later getIntent calls read its extras.
        // The replaced flag makes the old launch's extras count as spent on save. A pairing link
        // handled here stops shortcut and push handling.
        super.onNewIntent(intent);
        intent.putExtra(EXTRA_INTENT_HELD, true);
        setIntent(intent);
        mLaunchIntentReplaced = true;
        if (consumePairingIntentIfPresent()) return;
        if (isNeedHandleNotification()) {
            handlePushNotification();
        }
    }

    @Override
    protected void onDestroy()
    {
        // Releases in turn the service listener, both dialogs, the give-up dialog, both local
        // receivers, queued debounce work, then the running flag.
        try {
            mQVRServiceManager.unregisterListener(this);
            if(mLoadingDialog != null) {
                mLoadingDialog.dismiss();
                mLoadingDialog = null;
            }
            if(mReconnectDialog != null) {
                mReconnectDialog.dismiss();
                mReconnectDialog = null;
            }
            dismissPanguGiveUpDialog();
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mConnectAbortedReceiver);
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mUnreachableAutonomiesReceiver);
            } catch (IllegalArgumentException ignored) {}
            if (mUnreachableHandler != null) {
                // Drops any queued flush; nulling the handler also makes later schedule calls
                // return early.
                mUnreachableHandler.removeCallbacksAndMessages(null);
                mUnreachableHandler = null;
            }
            mUnreachableFlushPending = false;
            mActiveRunning = false;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        super.onDestroy();
    }

    protected void doLogin(QCL_Server server, int functionID){
        // Overload that runs no menu item after login.
        doLogin(server, functionID, -1);
    }

    protected void doLogin(QCL_Server server, int functionID, int menuID) {
        // A session counts as visible when the server has a login session and the connection is
        // activated or the active server is suspended. A visible session switches straight to the
        // function. Otherwise, with a login session, the connection is started; with other servers
        // connected, the current fragment stays.
        boolean sessionVisible = server != null
                && mQVRServiceManager.hasLoginSession(server.getUniqueID())
                && (mQVRServiceManager.isPanguActivated()
                        || mQVRServiceManager.isActiveSuspended());
        // A new connect makes the next update run the first-login checks in notifyServerUpdate.
        mIsFirstLogin = !sessionVisible;
        mSelServer = server;
        // Registered for service updates before the connect below, so the first update reaches
        // notifyServerUpdate. The admin flag and version are read at this point, for whatever
        // server is active.
        mQVRServiceManager.registerListener(this, -1873803277);
        mIsAdmin = mQVRServiceManager.isAdminUser();
        mServerVersion = mQVRServiceManager.getServerVersion();
        if(sessionVisible) {
            switchChildFragmentById(functionID);
            if(menuID != -1)
                onMenuItemClick(menuID);
        } else if(server != null) {
            boolean hasExistingSession = mQVRServiceManager.getConnectedServerCount() > 0;
            // The inline progress shows only when nothing is connected yet; a second server
            // connects without it.
            if(!hasExistingSession) showInlineConnectingProgress();
            if(server != null && mQVRServiceManager.hasLoginSession(server.getUniqueID()))
            {
                mQVRServiceManager.DoPanguConnect();
                // With no earlier connection the fragment is switched now; with one, the screen
                // stays where it was.
                if(!hasExistingSession) {
                    switchChildFragmentById(functionID);
                    if(menuID != -1)
                        onMenuItemClick(menuID);
                }
            }
        }
    }

    QVR_BaseFragmentWithHeader createChildFragment(int functionID) {
        // Maps function ids to new fragments: 0 camera, 1 view, 2 map, 3 dashboard, 4 menu. Any
        // other id gives null. Each call builds a fresh fragment.
        switch (functionID) {
            case 0:
                return new CameraFragment();
            case 1:
                return new ViewFragment();
            case 2:
                return new MapFragment();
            case 3:
                return new DashboardFragment();
            case 4:
                return new MenuFragment();
            default:
                return null;
        }
    }

    private void switchChildFragmentById(int functionID) {
        // An id with no fragment, such as 7, leaves both the screen and mCurrentFunctionId
        // unchanged.
        QVR_BaseFragmentWithHeader child = createChildFragment(functionID);
        if (null != child) {  // unknown ids have no child fragment
            mCurrentFunctionId = functionID;
            replaceFragmentToMainContainer(child, true);
        }
    }

    @Override
    public void backToMainFragment() {
        // Pops every fragment stacked on the main frame and hides the toolbar up arrow.
        popAllFragmentsBackStackFromParentFragment(mMainFrameFragment);
        setActionBarDisplayHomeAsUpEnabled(false);
    }

    public void onMenuItemClick(int index)
    {
        // Dispatches a menu item id to its feature; an id without a case does nothing.
        switch (index) {
            case QVR_SM_ITEM_RULE_LIST: {
            Intent it = new Intent();
            it.setClass(this, RuleListActivity.class);
                startActivity(it);
            }
            break;
            case QVR_SM_ITEM_SHARE_LINK: {
            Intent it = new Intent();
            it.setClass(this, ShareLinkActivity.class);
            startActivity(it);
            }
            break;
            case QVR_SM_ITEM_FACE_SEARCH: {
            }
            break;
            case QVR_SM_ITEM_FACE_PROFILE: {
                // A Center session opens face profiles directly. With no active server, the picker
                // swaps to the chosen context and the profile list is queried before opening. With
                // an active server, the provider sheet lets the user pick and opens through
                // openFaceProfile.
                if (CenterSessionStore.isLoggedIn()) {
                    startActivity(new Intent(this, FaceProfileActivity.class));
                    break;
                }
                String current = mQVRServiceManager.getActiveServerID();
                if (current == null || current.isEmpty()) {
                    ServerPicker.requireServer(this, selected -> {
                        mQVRServiceManager.swapToExistingContext(selected);
                        launchFaceFeature(FaceProfileActivity.class);
                    });
                } else {
                    FaceProfileProviderSheet.show(this, current, this::openFaceProfile);
                }
            }
            break;
            case QVR_SM_ITEM_SMART_SEARCH: {
                enterSmartSearchWithIVACheck();
            }
            break;
            case QVR_SM_ITEM_LICENSE: {
                // Camera permission comes first; afterCheckPermissions starts the QR flow when it
                // is granted.
                ArrayList<String> permissions = new ArrayList<String>();
                permissions.add(Manifest.permission.CAMERA);
                checkPermission(REQUEST_PERMISSION_CAMERA, permissions);
            }
            break;
            case QVR_SM_ITEM_LOGS:{
                switchToLogPage();
            }
            break;
            case QVR_SM_ITEM_MIGRATION_SWITCH_LEGACY:
            case QVR_SM_ITEM_MIGRATION_SWITCH_NEW:
                migrationSwitchToLinked();
                break;
            case QVR_SM_ITEM_MIGRATION_ADD_LEGACY:
                migrationAddLegacyProfile();
                break;
            case QVR_SM_ITEM_MIGRATION_COMPLETE_HINT:
                showMigrationCompletedHint();
                break;
            case QVR_SM_ITEM_LOGOUT:
                showLogoutConfirmDlg();
                break;
            case QVR_SM_ITEM_SETTINGS:
            {
                try {
                    Intent it = new Intent();
                    it.putExtra("GLOBAL_SETTING_PAGE", true);
                    it.setClass(this, SettingsWithCommActivity.class);
                    // Launched through code 100 so that a settings result of 15 can log out.
                    mActivityResultLauncherMap.get(100).launch(it);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
            case QVR_SM_ITEM_ABOUT:
                startActivity(AboutQVRWithCommActivity.class);
                break;
            case QVR_SM_ITEM_HELP_REQUEST: {
                // Server details go to the helpdesk only when a server is selected; the portal
                // starts either way.
                QHL_CustomerPortal helpdesk = new QHL_CustomerPortal(2);
                if (this.getSelServer() != null) {
                    helpdesk.setFirmware(this.getSelServer().getFWversion());
                    helpdesk.setNasDisplay(this.getSelServer().getDisplayModelName());
                    helpdesk.setNasModel(this.getSelServer().getModelName());
                    helpdesk.setStationName(helpdeskStationName());
                    helpdesk.setStationVersion(mServerVersion);
                }
                helpdesk.start(this);
            }
            break;
        }
    }

    private void migrationSwitchToLinked() {
        // Logs into the selected server's existing linked profile on function 0. Does nothing
        // without a selected server or a linked profile.
        QCL_Server legacy = getSelServer();
        if (legacy == null) return;
        QCL_Server linked = MigrationPeerProfiles.resolveExistingLinked(
                legacy, ServerControlManager.getInstance(this));
        if (linked != null) {
            Login(linked, 0);
        }
    }

    private void migrationAddLegacyProfile() {
        // Creates a peer profile for the selected server, stopping when the server yields no
        // candidate prefix. An empty candidate name falls back to the surveillance label, and a
        // null server name to empty text. A toast confirms only when a profile was created.
        QCL_Server linked = getSelServer();
        if (linked == null) return;
        QBW_ServerController controller = ServerControlManager.getInstance(this);
        String prefix = MigrationDetector.candidatePrefix(linked);
        if (prefix == null || prefix.isEmpty()) return;
        String candidateType = MigrationDetector.candidateName(linked);
        String typeDisplay = (candidateType != null && !candidateType.isEmpty())
                ? candidateType
                : getString(R.string.service_type_chooser_btn_surveillance);
        String nasDisplay = linked.getName() != null ? linked.getName() : "";
        // Example: server name Office and candidate Y are formatted into the suffix resource as
        // Office and Y.
        String peerName = getString(R.string.migration_peer_profile_name_suffix, nasDisplay, typeDisplay);
        String created = MigrationPeerProfiles.createPeerProfile(
                controller, linked, prefix, candidateType, peerName);
        if (created != null) {
            android.widget.Toast.makeText(this,
                    getString(R.string.migration_offer_created_toast, peerName),
                    android.widget.Toast.LENGTH_LONG).show();
        }
    }

    private void showMigrationCompletedHint() {
        // Informational dialog with a single OK that only closes it.
        AlertDialog.Builder builder = CommonFunctions.createAlertDialogV2(this);
        builder.setTitle(R.string.migration_complete_hint_title)
                .setMessage(R.string.migration_complete_hint_message)
                .setPositiveButton(R.string.ok, null);
        builder.show();
    }

    /**
     * Runs when a connect attempt aborts. It ends the inline connecting progress unless that shows
     * a reconnect, and trims the launch intent so the aborted launch is not retried. A null
     * aborted id counts as an abort of the cold-start auto-login server.
     */
    private final BroadcastReceiver mConnectAbortedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            endLoginProgress();
            Intent current = getIntent();
            if (current == null) return;
            String abortedServerId = intent.getStringExtra("aborted_server_id");
            QCL_Server coldStartServer = mQVRServiceManager.getColdStartLoginServer();
            boolean forAutoLoginServer = abortedServerId == null
                    || (coldStartServer != null
                        && abortedServerId.equals(coldStartServer.getUniqueID()));
            // The shortcut feature is dropped only while not logged in, and only when the abort
            // concerns the auto-login server.
            if (!isLogin() && forAutoLoginServer) {
                current.removeExtra("featureParam");
            }
            // Push extras go only when the push targets the aborted server and that server has no
            // live session; a push for server A survives an abort of server B.
            String pushServerId = current.getStringExtra("Server_ID");
            if (pushServerId != null && pushServerId.equals(abortedServerId)
                    && mQVRServiceManager.getLiveSession(pushServerId) == null) {
                removePushExtras(current);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The abort receiver and the spent-flag cleanup run before super.onCreate, so later reads
        // of the launch intent see only extras still unused.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mConnectAbortedReceiver,
                new IntentFilter("com.zendavel.qvr.action.CONNECT_ATTEMPT_ABORTED"));
        Intent restoring = getIntent();
        // With saved state, an intent not yet held has its spent shortcut and push extras removed.
        // A held intent keeps its extras and only has the replaced flag restored.
        if (savedInstanceState != null && restoring != null) {
            if (!restoring.hasExtra(EXTRA_INTENT_HELD)) {
                if (savedInstanceState.getBoolean(STATE_SHORTCUT_SPENT))
                    restoring.removeExtra("featureParam");
                if (savedInstanceState.getBoolean(STATE_PUSH_SPENT))
                    removePushExtras(restoring);
            } else {
                mLaunchIntentReplaced = savedInstanceState.getBoolean(STATE_LAUNCH_REPLACED);
            }
        }
        if (restoring != null) restoring.putExtra(EXTRA_INTENT_HELD, true);
        // Launchers are registered after super.onCreate, still before STARTED.
        super.onCreate(savedInstanceState);
        initResultLauncherMap();
        // The debounce handler exists before the unreachable receiver is registered, so no
        // broadcast finds it null.
        mUnreachableHandler = new Handler(Looper.getMainLooper());
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mUnreachableAutonomiesReceiver,
                new IntentFilter("com.zendavel.qvr.center.UNREACHABLE_AUTONOMIES"));
    }

    public static void removePushExtras(Intent current) {
        // Removes the push action extra and resets an openCamera action to empty, so
        // resolveLaunchTarget no longer sees a camera push. Also removes the server and pair ids;
        // featureParam and the routed-at stamp stay.
        current.removeExtra(NOTIFICATION_ACTION);
        if ("openCamera".equals(current.getAction()))
            current.setAction("");
        current.removeExtra(NOTIFICATION_SERVER_ID);
        current.removeExtra("pair_id");
    }

    /**
     * Saved-state key for mLaunchIntentReplaced.
     */
    private static final String STATE_LAUNCH_REPLACED = "qvr_launch_replaced";

    private void dropLaunchExtras(String loggedInServerId) {
        // Always removes featureParam. Push extras stay only when both ids are known and differ.
        // Logged in to A with a push for B keeps them; a push for A, or no logged-in id, removes
        // them.
        Intent current = getIntent();
        if (current == null) return;
        current.removeExtra("featureParam");
        String pushServerId = current.getStringExtra(NOTIFICATION_SERVER_ID);
        if (loggedInServerId != null && pushServerId != null
                && !pushServerId.equals(loggedInServerId)) return;
        removePushExtras(current);
    }

    public void dropLaunchExtrasFor(String serverId) {
        // Removes push extras only when the push names exactly this server; a null id or another
        // server leaves the intent alone.
        Intent current = getIntent();
        if (current == null || serverId == null) return;
        if (!serverId.equals(current.getStringExtra(NOTIFICATION_SERVER_ID))) return;
        removePushExtras(current);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Shortcut counts as spent when the intent was replaced or no featureParam remains. Push
        // counts as spent when the intent was replaced, is missing, has no action extra, or was
        // already routed. An unrouted push that still has its action extra is kept for the
        // recreated activity.
        outState.putBoolean(STATE_SHORTCUT_SPENT, mLaunchIntentReplaced || !isNeedHandleFeature());
        outState.putBoolean(STATE_PUSH_SPENT,
                mLaunchIntentReplaced || getIntent() == null ||
                        !getIntent().hasExtra(NOTIFICATION_ACTION) ||
                        getIntent().hasExtra(EXTRA_LAUNCH_ROUTED_AT));
        outState.putBoolean(STATE_LAUNCH_REPLACED, mLaunchIntentReplaced);
    }

    @Override
    protected boolean initControl() {
        // A base-class failure stops setup, and the progress bar is then not looked up.
        if( false == super.initControl() ) {
            return false;
        }
        mLoadingProgressBar = (LinearProgressIndicator) findViewById(R.id.load_progress);

        Intent it = getIntent();
        if(it != null){
            // A server passed in the intent wins. Without a session, its source is prepared and
            // its cached channel list loaded.
            if (it.getParcelableExtra("server") != null) {
                mSelServer = it.getParcelableExtra("server");
                if (!hasSessionFor(mSelServer)) {
                    mQVRServiceManager.initQVRSource(mSelServer, null);
                    mQVRServiceManager.loadCachedChannelList(mSelServer);
                }
            }
            DebugLog.log("MainNavigationDrawerActivity initControl() mLogin = " + isLogin());
        }
        if (mSelServer == null) {
            // hasSessionFor is also true under a Center login or any connection, so the active
            // server can be taken even without a session of its own.
            boolean hasSession = hasSessionFor(mQVRServiceManager.getServer());
            QCL_Server active = hasSession ? mQVRServiceManager.getServer() : null;
            // Falls back to the last logged-in server when no session applies.
            mSelServer = active != null ? active : mQVRServiceManager.getLastLoginServer();
            // Without a live session, prepare the source; the cached channel list is
            // loaded only for the cold-start auto-login server.
            if (mSelServer != null && !hasSession) {
                mQVRServiceManager.initQVRSource(mSelServer, null);
                QCL_Server auto = mQVRServiceManager.getColdStartLoginServer();
                if (auto != null && auto.getUniqueID() != null
                        && auto.getUniqueID().equals(mSelServer.getUniqueID()))
                    mQVRServiceManager.loadCachedChannelList(mSelServer);
            }
        }
        return true;
    }

    @Override
    public void onConfigurationChanged( Configuration newConfig ) {
        super.onConfigurationChanged( newConfig );
    }


    @Override
    protected boolean initMainFrameControl( Bundle savedInstanceState ) {
        try {
            // Draws the content under a transparent status bar.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            mMainNavClickListener = new View.OnClickListener() {
                // With the log fragment first among the main frame's children, navigation goes
                // back; otherwise it opens the server list.
                @Override
                public void onClick(View view) {
                    List<Fragment> backstack = mMainFrameFragment.getChildFragmentManager().getFragments();
                    if (!backstack.isEmpty() && backstack.get(0) instanceof LogFragment) {
                        backToMainFragment();
                    } else {
                        showServerListDialog();
                    }
                }
            };
            mToolbar.setNavigationOnClickListener(mMainNavClickListener);

            checkStartupWizard();
            // First-launch privacy notice, started after the startup wizard check.
            if(QCL_PrivacyUtil.isAmyPrivacyFirstLaunch( this, 1L ) ) {
                Intent it = new Intent();
                it.setClass(this, PrivacyActivity.class);
                startActivity(it);
            }
            // The back key on the loading dialog cancels it and clears any pending face feature.
            mLoadingDialog = createTransparentDialog(true, getResources().getString(R.string.loading), new LoadingHandlerKeyBackListener());

            // The camera fragment is shown before any login result.
            switchChildFragmentByFunctionId(0);

            mActiveRunning = true;
            // A pairing deep link takes precedence over shortcut and push launches.
            if (consumePairingIntentIfPresent()) return true;
            // A shortcut or push target is handled by handlePushNotification, after doLogin has
            // moved a logged-in screen to the target function. With no target and no login,
            // cold-start auto-login runs when the page is first loaded or a shortcut feature is
            // pending, auto-login is enabled and a server exists. Logged in with no target:
            // doLogin on function 0.
            LaunchTarget target = resolveLaunchTarget();
            if (null != target) {
                if (isLogin()) {
                    doLogin(mSelServer, target.functionId);
                }
                handlePushNotification();
            } else if (!this.isLogin()) {
                // Cold-start auto-login to the remembered server.
                QCL_Server autoLoginServer = mQVRServiceManager.getColdStartLoginServer();
                if ((this.mQVRServiceManager.isFistLoadThisPage || isNeedHandleFeature())
                        && this.mQVRServiceManager.isEnableAutoLogin()
                        && autoLoginServer != null) {
                    // A server cached as Center takes the Center path, which skips the server
                    // list; any other type goes through Login on function 0.
                    if (ServiceTypeProber.getCached(autoLoginServer.getUniqueID())
                            == ServerServiceType.CENTER) {
                        autoLoginCenterFromColdStart(autoLoginServer);
                    } else {
                        Login(autoLoginServer, 0);
                    }
                }
            } else {
                doLogin(mSelServer, 0);
            }
        } catch ( Exception ex ) {
            ex.printStackTrace();
        }

        // Returns true even after an exception, so base setup continues.
        return true;
    }

    public final QCL_Server getSelServer(){
        return mSelServer;
    }

    /**
     * Cold-start Center auto-login: logs in again and attaches the connection
     * without showing the server list.
     */
    public void autoLoginCenterFromColdStart(QCL_Server centerServer) {
        DebugLog.log("Cold-start Center: re-login " + (centerServer != null ? centerServer.getUniqueID() : "null"));
        // The attempt token lets a late failure tell whether a newer connect attempt has started.
        int attempt = mQVRServiceManager.beginConnectAttempt();
        CenterAutoConnect.loginAndAttach(this, centerServer,
                new CenterAutoConnect.LoginCallback() {
                    @Override
                    public void onSuccess() {
                        DebugLog.log("Cold-start Center: re-login ok");
                        // Switching to the current function rebuilds that fragment against the new
                        // session.
                        switchChildFragmentByFunctionId(mCurrentFunctionId);
                    }

                    @Override
                    public void onFailure(String message) {
                        DebugLog.log("Cold-start Center: re-login failed " + message);
                        // Clears the first-load flag, so later checks no longer expect an
                        // auto-login.
                        mQVRServiceManager.isFistLoadThisPage = false;
                        // Only the latest connect attempt reports the abort.
                        if (mQVRServiceManager.isLatestConnectAttempt(attempt)) {
                            mQVRServiceManager.notifyConnectAttemptAborted(MainNavigationDrawerActivity.this, null);
                        }
                    }
                },
                () -> CenterSessionStore.isLoggedIn() || mQVRServiceManager.isConnected());
    }

    @Override
    public void notifyTaskComplete(QVRRequest<?> request) {
        // Request id 6 is the QID query sent by startScanQRCode and by the license retry, and it
        // leads to the scanner. Push-pair tasks go to handlePairTask; other requests are ignored.
        if(request instanceof QueryLoginQIDTask && ((QueryLoginQIDTask) request).getRequestID() == 6) {
            handleShowActivateLicense((QueryLoginQIDTask) request);
        }
        else if(request instanceof DoPushNotificationTask) {
            handlePairTask((DoPushNotificationTask) request);
        }
    }

    @Override
    public void notifyFaceProfileList( Map<String, Object> faceProfileList)
    {
        // The loading dialog always closes. A list with a pending class opens that class, and no
        // list with a pending class shows a failure toast. A cleared pending class, after a cancel
        // or timeout, opens nothing.
        showLoadingDialog(false, null);
        if(faceProfileList != null && null != mPendingFaceActivityClass) {
            Intent it = new Intent();
            it.setClass(this, mPendingFaceActivityClass);
            startActivity(it);
        }
        else if(null != mPendingFaceActivityClass) {
            Toast.makeText(getApplicationContext(), R.string.Unable_to_connect_to_the_server, Toast.LENGTH_LONG).show();
        }
        mPendingFaceActivityClass = null;
    }

    @Override
    protected boolean processBackPressed()
    {
        // Back on the main screen asks to log out; returning true consumes the press.
        showLogoutConfirmDlg();
        return true;
    }

    public void setDashboardDetailBackArrow(boolean show) {
        // Without a toolbar nothing changes. Showing uses a mutated white-tinted arrow, so the
        // tint does not reach other users of the drawable, and back acts as the system back press.
        // Hiding restores the server icon and the main navigation handler.
        if (getToolbar() == null) return;
        if (show) {
            Drawable arrow = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back);
            if (arrow != null) {
                arrow = arrow.mutate();
                arrow.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                getToolbar().setNavigationIcon(arrow);
            }
            getToolbar().setNavigationOnClickListener(v -> onBackPressed());
        } else {
            getToolbar().setNavigationIcon(R.mipmap.icon_nas_myqnapcloud_light);
            getToolbar().setNavigationOnClickListener(mMainNavClickListener);
        }
    }

    @Override
    public void notifyServerUpdate(int nService, Object object, String param)
    {
        // Updates may come from any thread, so this re-posts itself to the UI thread and returns.
        if(Looper.getMainLooper().getThread() != Thread.currentThread()) {
            runOnUiThread(() -> notifyServerUpdate(nService, object, param));
            return ;
        }
        QCL_Server server = mQVRServiceManager.getServer();
        if(null != server) {
            // A different active server replaces mSelServer; a null active server leaves it as it
            // was.
            if (mSelServer == null || !server.getUniqueID().equals(mSelServer.getUniqueID())) {
                // Follow the active server.
                mSelServer = server;
            }
        }
        switch(nService)
        {
            case 1:
            case 2:
            case 4194304: {
                // Connection updates run checks in a fixed order. The reconnect subtitle clears
                // once the active connection is back. An error ends the login for a domain user
                // without the license level, for a guard not in take-over mode, or for a first
                // login with no channels. The give-up dialog shows if reconnecting stopped and no
                // retry runs, then the first login finishes.
                QPangu pangu = mQVRServiceManager.getPangu(null);
                // Clear the reconnect indicator once the active connection is back.
                if (mInlineIsReconnect && pangu != null && pangu.isConnected()) {
                    showReconnectingHandler(false);
                }
                if(mQVRServiceManager.isDomainUser() && !mQVRServiceManager.isGoldActived() && mQVRServiceManager.isQVRPro()){
                    showErrorDialogAndLogout(R.string.license_domain_wrrning);
                    return;
                }
                if(mQVRServiceManager.isGuard() && !mQVRServiceManager.isGuardInTakeOverMode()){
                    showErrorDialogAndLogout(R.string.warrning_guard);
                    return;
                }
                if(mQVRServiceManager.getChannelCount() == 0 && mIsFirstLogin){
                    if(mQVRServiceManager.isGuard()){
                        showErrorDialogAndLogout(R.string.warrning_guard);
                        return;
                    }
                    showErrorDialogAndLogout(String.format(getString(R.string.yours_nas_without_connecting_any_camera_please_go_to_qvr_pro_setting_page_to_set_it), mQVRServiceManager.getServerFwDisplayName()));
                    return;
                }
                if (pangu != null && pangu.hasGivenUp() && !sPanguRetryInFlight && !CenterSessionStore.isLoggedIn()) {
                    showReconnectingHandler(false);
                    showPanguGiveUpDialog();
                }
                if (mSelServer != null && mQVRServiceManager.hasLoginSession(mSelServer.getUniqueID()) && mIsFirstLogin) {
                    showLoadingDialog(false, null);
                    mIsFirstLogin = false;
                    // The pair condition reduces to: not a demo site, Play services present,
                    // unpair status other than 2, and no pair update pending at next login.
                    if (!mSelServer.getIsDemoSite() && QCL_AndroidDevice.isGooglePlayServicesAvailable(this)
                            && (mSelServer.getUnpairStatus() != 2 || mSelServer.isNeedToUpdatePairAtNextLogin())
                            && !mSelServer.isNeedToUpdatePairAtNextLogin()) {
                        // Queries pair status with this activity as callback; the result reaches
                        // handlePairTask through notifyTaskComplete.
                        mQVRServiceManager.getPairStatusFromServer(mQVRServiceManager.getServer(), true, this);
                    }
                }
            }
            break;
            case -1879048192:
                try {
                    // Command notices show as a toast that replaces the previous one, without
                    // logging out. A plain string ends the session with that error; any other
                    // payload does nothing.
                    if (object instanceof PanguCommandErrors.Notice) {
                        String text = ((PanguCommandErrors.Notice) object).message;
                        runOnUiThread(() -> {
                            if (mCommandNoticeToast != null) mCommandNoticeToast.cancel();
                            mCommandNoticeToast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG);
                            mCommandNoticeToast.show();
                        });
                        return;
                    }
                    if(null != object) {
                        if(object instanceof String) {
                            showErrorDialogAndLogout((String)object);
                            return;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 512:
                // The connection is back: the reconnect state and the give-up dialog clear, then
                // live face data starts if the server supports it.
                showReconnectingHandler(false);
                dismissPanguGiveUpDialog();
                if(mQVRServiceManager.isSupportFaceRecognition()) {
                    mQVRServiceManager.startFaceLiveForActiveServer();
                }
                break;
            case 256:
                // Connection lost. A given-up connection shows the give-up dialog. A refused
                // WebSocket upgrade turns reconnecting off and ends the session with the
                // initial-setup or install message; refusalAsksForInitialSetup picks one from
                // whether it ever connected and whether a station is known. Any other cause shows
                // the reconnecting subtitle while retries go on.
                if (object instanceof QPangu) {
                    QPangu g = (QPangu) object;
                    if (g.hasGivenUp()) {
                        showReconnectingHandler(false);
                        showPanguGiveUpDialog();
                        return;
                    }
                    // The server refused the WebSocket upgrade: stop reconnecting and explain why.
                    if (g.getCause() != null
                            && g.getCause().getError() == WebSocketError.NOT_SWITCHING_PROTOCOLS) {
                        g.setReconnect(false);
                        boolean provisioned = mQVRServiceManager.getQVRStation() != null;
                        boolean gated = QPangu.refusalAsksForInitialSetup(
                                g.hasEverConnected(), provisioned);
                        showErrorDialogAndLogout(gated
                                ? String.format(getString(R.string.You_must_first_complete_the_QVR_Pro_initial_installation_process),
                                    mQVRServiceManager.getServerFwDisplayName())
                                : QVR_NASLoginHandler.installSurveillanceServerMessage(this));
                        showReconnectingHandler(false);
                        return;
                    }

                    // Put error messages in android log, so we can study what we can do in the future
                    Log.e("Pangu", g.getCause() != null ? g.getCause().getMessage() : "(no cause)");

                    showReconnectingHandler(true);
                    return;
                }
                // A payload that is not a connection logs out.
                showReconnectingHandler(false);
                Logout(true, false);
                return;
            case 5242880:
            {
                // License activation result. Code 0 shows success with the license name. Any other
                // code shows its message, or the unknown-error text with the code, and offers
                // retry.
                if((null != object) && object instanceof ActivateLicenseTask) {
                    showLoadingDialog(false, null);
                    try {
                        if (((ActivateLicenseTask) object).getCode() == 0) {
                            String successInfo = String.format(getString(R.string.You_have_successfully_activated), ((ActivateLicenseTask)object).getLicenseName());
                            AlertDialog.Builder builder = CommonFunctions.createAlertDialog(this);
                            builder.setCancelable(false)
                                    .setTitle(R.string.info_item)
                                    .setMessage(successInfo)
                                    .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    }).create();
                            builder.show();
                        } else {
                            // Example: an empty message with code 5 gives the unknown-error text
                            // followed by (5).
                            String errorMsg = (((ActivateLicenseTask) object).getMessage().length() == 0) ? String.format("%s (%d)", getString(R.string.LICENSE_CENTER_UNKNOWN_ERROR), ((ActivateLicenseTask) object).getCode()) : ((ActivateLicenseTask) object).getMessage();
                            LayoutInflater inflater = getLayoutInflater();
                            View alertLayout = inflater.inflate(R.layout.layout_license_alert_dialog, null);
                            TextView tvMsg = alertLayout.findViewById(R.id.tvMessage);
                            // The message is rendered as HTML with clickable links.
                            tvMsg.setText(Html.fromHtml(errorMsg, Html.FROM_HTML_MODE_LEGACY));
                            tvMsg.setMovementMethod(LinkMovementMethod.getInstance());
                            AlertDialog.Builder builder = CommonFunctions.createAlertDialog(this);
                            builder.setCancelable(false)
                                    .setTitle(R.string.error)
                                    .setView(alertLayout)
                                    .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setNegativeButton(getResources().getString(R.string.retry), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Retry reopens loading, whose cancel logs out, and
                                            // queries the QID again with id 6, which leads back to
                                            // the scanner.
                                            showLoadingDialog(true, new OnLoadingDialogListener() {
                                                @Override
                                                public void onCanceled() {
                                                    Logout(true, false);
                                                }
                                            });
                                            mQVRServiceManager.queryLoginQID(MainNavigationDrawerActivity.this, 6);
                                        }
                                    }).create();
                            builder.show();
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }
            break;

            case 128:
                // Channel list is loading: advance the inline connecting subtitle.
                setInlineConnectingSubtitle(R.string.loading_channels);
                break;

            case 112:
                // Each check is independent, so up to four warnings can show in turn; every one
                // respects a same-day skip.
                if(mQVRServiceManager.isAertRemainingDays()) {
                    String licenseMsg = getString(R.string.license_remaining_warrning);
                    String msg = String.format(licenseMsg +"\n\n"+getString(R.string.to_extend_your_license), mQVRServiceManager.getMinRemainingDays(), getString(R.string.LicenseCenter));
                    showLicenseRemainingWarning(getString(R.string.your_license_will_expire_soon), msg);
                }
                if(mQVRServiceManager.isEmergency()) {
                    String msg = String.format("%s\n\n%s", String.format(getString(R.string.Licensing_error_contact_QNAP), getString(R.string.qbu_helpdesk)), getString(R.string.You_can_continue_using_the_product_during_the_additional_grace_period));
                    showLicenseRemainingWarning(getString(R.string.Licensing_Errors), msg);
                }
                if(mQVRServiceManager.isInGraceMode()){
                    String msg = String.format("%s\n\n%s",String.format(getString(R.string.Your_license_for_has_expired), mQVRServiceManager.getLicenseName(), getString(R.string.LicenseCenter) ), getString(R.string.You_can_continue_using_the_product_during_the_additional_grace_period));
                    showLicenseRemainingWarning(getString(R.string.LicenseExpired), msg);
                }
                if(!mQVRServiceManager.ApiCheckStatus()) {
                    String msg = getString(R.string.Internet_access_is_required_for_the_server);
                    showLicenseRemainingWarning(getString(R.string.Internet_Access_Required), msg);
                }
                break;
        }
    }

    protected void startScanQRCode() {
        // Loading with a cancel button. The QID result comes back through notifyTaskComplete to
        // handleShowActivateLicense.
        showLoadingDialog(true, mCancelableFeatureWait);
        mQVRServiceManager.queryLoginQID(this, 6);
    }

    protected void handleShowActivateLicense(QueryLoginQIDTask task) {
        try {
            // Closes the loading dialog, then scans only when the user has a QID; a null or empty
            // QID shows the sign-in requirement instead.
            showLoadingDialog(false, null);
            if (task.getLoginQID() != null && !task.getLoginQID().isEmpty()) {
                try {
                    ScanOptions options = new ScanOptions();
                    options.setCaptureActivity(QRCaptureActivity.class);
                    options.setDesiredBarcodeFormats(ScanOptions.QR_CODE);
                    options.setOrientationLocked(false);
                    options.setPrompt(getString(R.string.scan_QR_code_to_activate_license));
                    options.setCameraId(0);  // Use a specific camera of the device
                    options.setBeepEnabled(false);
                    options.setBarcodeImageEnabled(false);
                    // The QID rides along in the scan intent, so the activation prompt can name
                    // it.
                    options.addExtra("QID", task.getLoginQID());
                    barcodeLauncher.launch(options);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                AlertDialog.Builder builder = CommonFunctions.createAlertDialog(this);
                builder.setCancelable(false)
                        .setTitle(R.string.error)
                        .setMessage(R.string.Log_on_to_QTS_and_sign_in_to_myQNAPcloud_with_your_QID_before_you_continue)
                        .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }).create();
                builder.show();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }


    protected void handlePairTask(DoPushNotificationTask task)
    {
        // Asks to pair only for action 0 with pair status 0, and while the active server's unpair
        // status is not 2.
        try {
            QCL_Server server = mQVRServiceManager.getServer();
            if (task.getAction() == 0) {
                if (DoPushNotificationTask.getPairStatus(task) == 0) {
                    if (server.getUnpairStatus() != 2) {
                        showPairDialog();
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    protected void showPairDialog() {
        try {
            // Demo sites are not asked. Confirm requests the notification permission first on
            // Android 13 and later, and pairs directly otherwise. Cancel stores pair and unpair
            // status 2 and an empty pair id for this server, which keeps the first-login pair
            // check from asking again.
            if (null==mSelServer || !mSelServer.getIsDemoSite()) {
                AlertDialog.Builder builder = CommonFunctions.createAlertDialog(this);
                builder.setCancelable(false)
                        .setTitle(R.string.push_notification)
                        .setMessage((mSelServer.getUnpairStatus() == 0) ? R.string.receive_notifications_from_the_nas : R.string.Fail_to_check_push_service_Create_Pair_again)
                        .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (QCL_AndroidVersion.isTiramisuOrLatter()) {
                                    checkPushNotifyPermission();
                                } else {
                                    doPair();
                                }
                                dialog.dismiss();
                            }
                        }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        pairStatus = 2;
                        unpairStatus = 2;
                        mSelServer.setPairStatus(pairStatus);
                        mSelServer.setUnpairStatus(unpairStatus);
                        mSelServer.setPairID("");
                        mQVRServiceManager.getServerController().updateServerPairInfo(mSelServer.getUniqueID(), mSelServer);
                        dialog.dismiss();
                    }
                }).create();
                builder.show();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void showLogoutConfirmDlg() {
        showLogoutConfirmDlg(null);
    }

    public void showLogoutConfirmDlg(final Runnable afterLogout) {
        // OK records the logout before logoutByUser clears the active server, except for Center
        // sessions. afterLogout then runs right after logoutByUser returns, not from the service's
        // logout callback.
        AlertDialog.Builder builder = CommonFunctions.createAlertDialogV2(this);
        builder.setMessage(String.format(getString(R.string.confirm_to_logout), ""))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Remember before logout wipes the active server.
                        QCL_Server loggingOut = mQVRServiceManager.getServer();
                        if (!CenterSessionStore.isLoggedIn()
                                && loggingOut != null && loggingOut.getUniqueID() != null) {
                            QVRAppSettings.markServerLoggedOut(
                                    MainNavigationDrawerActivity.this, loggingOut.getUniqueID());
                        }
                        logoutByUser();
                        if (afterLogout != null) {
                            afterLogout.run();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
        builder.show();
    }

    public void logoutByUser() {
        // A Center logout also clears the saved Center registry and disconnected contexts.
        if (CenterSessionStore.isLoggedIn()) {
            CenterAutoConnect.clearAndPurgeRegistry(this);
            if (mQVRServiceManager != null) mQVRServiceManager.purgeDisconnectedContexts();
        }
        // Every user logout ends on the menu fragment and keeps the selected server.
        Logout(true, false);
    }

    private void showPanguGiveUpDialog() {
        // Hops to the UI thread. Then shows nothing when the activity is finishing, destroyed or
        // not yet started, while a retry runs, or while the dialog already shows.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showPanguGiveUpDialog();
                }
            });
            return;
        }
        if (isFinishing() || isDestroyed()
                || !getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            return;
        }
        // A retry in flight will show the dialog again itself if it fails.
        if (sPanguRetryInFlight) return;
        if (mPanguGiveUpDialog != null && mPanguGiveUpDialog.isShowing()) {
            return;
        }
        AlertDialog.Builder builder = CommonFunctions.createAlertDialogV2(this);
        // Not cancelable: the user must either retry or log out.
        builder.setCancelable(false);
        builder.setTitle(R.string.pangu_give_up_title)
                .setMessage(R.string.pangu_give_up_message)
                .setPositiveButton(R.string.pangu_give_up_btn_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Capture the retried server before reviving the others.
                        String retryServerID = mQVRServiceManager.getActiveServerID();
                        // The manager revives servers other than the active one; only the active
                        // one is relogged here and tracked by generation.
                        mQVRServiceManager.reviveGaveUpServersOtherThan(retryServerID);
                        final int generation = ++sPanguRetryGeneration;
                        sPanguRetryInFlight = true;
                        // The reconnecting subtitle stays up until the callback decides.
                        showReconnectingHandler(true);
                        mQVRServiceManager.reloginActiveServer(
                                new QVRServiceManager.TaskInterface() {
                                    @Override
                                    public void notifyTaskComplete(Object result) {
                                        // A newer retry or a logout superseded this one.
                                        if (generation != sPanguRetryGeneration) {
                                            return;
                                        }
                                        sPanguRetryInFlight = false;
                                        // The result goes to a live activity: this one, or the
                                        // last resumed one if this one was recreated.
                                        MainNavigationDrawerActivity host = retryHost(MainNavigationDrawerActivity.this);
                                        QPangu targetPangu;
                                        // An empty captured id means the active connection.
                                        // Otherwise the retried server's own context is used,
                                        // which may no longer be active.
                                        if (retryServerID.isEmpty()) {
                                            targetPangu = mQVRServiceManager.getPangu(null);
                                        } else {
                                            ServerConnectionContext targetContext = mQVRServiceManager.getServerContext(retryServerID);
                                            targetPangu = targetContext != null ? targetContext.getPangu() : null;
                                        }
                                        QPangu activePangu = mQVRServiceManager.getPangu(null);
                                        boolean succeeded = Boolean.TRUE.equals(result);
                                        // Success resets the retried connection's retry state and
                                        // reconnects it.
                                        if (targetPangu != null && succeeded)
                                            targetPangu.resetRetryAndReconnect();
                                        boolean targetStillActive = retryServerID.isEmpty()
                                                || retryServerID.equals(mQVRServiceManager.getActiveServerID());
                                        // Report the failure only while the retried server is still the active one.
                                        if (!succeeded && targetStillActive && targetPangu != null && targetPangu.hasGivenUp()) {
                                            Toast.makeText(getApplicationContext(), R.string.Unable_to_connect_to_the_server, Toast.LENGTH_LONG).show();
                                        }
                                        if (host != null) {
                                            // The subtitle clears unless the active connection is
                                            // still trying. A given-up active connection outside
                                            // Center brings the dialog back.
                                            if (activePangu == null || activePangu.isConnected() || !activePangu.isActivated() || activePangu.hasGivenUp())
                                                host.showReconnectingHandler(false);
                                            if (activePangu != null && activePangu.hasGivenUp() && !CenterSessionStore.isLoggedIn())
                                                host.showPanguGiveUpDialog();
                                        }
                                    }
                                });
                    }
                })
                .setNegativeButton(R.string.pangu_give_up_btn_logout, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Logout ends the session and goes to the menu fragment.
                        Logout(true, false);
                    }
                });
        // show() returns the dialog; keeping it allows the isShowing check and dismissal.
        mPanguGiveUpDialog = builder.show();
    }

    /**
     * Returns this activity while it is alive, otherwise the last resumed instance
     * if that one is alive, else null.
     */
    private static MainNavigationDrawerActivity retryHost(MainNavigationDrawerActivity self) {
        // Example: a retry started before a rotation finds this instance destroyed and reports to
        // the newly resumed one. With no live instance, the UI steps are skipped.
        if (!self.isFinishing() && !self.isDestroyed()) return self;
        MainNavigationDrawerActivity live =
                (sResumedInstance != null) ? sResumedInstance.get() : null;
        return (live != null && !live.isFinishing() && !live.isDestroyed()) ? live : null;
    }

    private void dismissPanguGiveUpDialog() {
        if (mPanguGiveUpDialog != null && mPanguGiveUpDialog.isShowing()) {
            mPanguGiveUpDialog.dismiss();
        }
        // Cleared even when it was not showing, so the next show builds a new dialog.
        mPanguGiveUpDialog = null;
    }

    protected void showErrorDialogAndLogout(int stringId) {
        showErrorDialogAndLogout(getString(stringId));
    }

    protected void showErrorDialogAndLogout(String msg) {
        try {
            // Hops to the UI thread first. Then, once per latch, it drops this server's launch
            // extras so the failed launch is not retried. It also stops updates so no second error
            // stacks up, queues the logout and shows the error.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showErrorDialogAndLogout(msg);
                    }
                });
                return;
            }
            if (!isFinishing() && !isDestroyed() && !mEndingLoginWithError) {
                mEndingLoginWithError = true;
                dropLaunchExtras(mSelServer != null ? mSelServer.getUniqueID() : null);
                mQVRServiceManager.unregisterListener(this);
                Handler handler = new Handler(Looper.getMainLooper());
                // Posted so the error dialog is shown before the logout switches fragments.
                handler.post(() -> {
                    // If the activity is already gone, only the service logs out.
                    if (isDestroyed()) {
                        mQVRServiceManager.Logout(result -> {});
                    } else {
                        Logout(true, false);
                    }
                    mEndingLoginWithError = false;
                });
                AlertDialog.Builder builder = CommonFunctions.createAlertDialog(this);
                builder.setCancelable(false)
                        .setTitle(R.string.error)
                        .setMessage(msg)
                        .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }).create();
                builder.show();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    protected void showLicenseActivateDialog(String key, final String qid){
        // Confirms activation of the scanned key for the named QID. Activate shows cancellable
        // loading and starts activation, whose result arrives in notifyServerUpdate as an
        // activation task.
        try {
            AlertDialog.Builder builder = CommonFunctions.createAlertDialog(this);
            builder.setCancelable(false)
                    .setMessage(String.format(getString(R.string.Do_you_want_to_activate_the_license_for_this_NAS_and_QID), qid))
                    .setPositiveButton(R.string.Activate, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            showLoadingDialog(true, mCancelableFeatureWait);
                            mQVRServiceManager.activateLicense(key);
                            dialog.dismiss();
                        }
                    }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).create();
            builder.show();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void openFaceProfile(String serverId, String profileId) {
        // Callback for the provider sheet; opens the chosen server's profile.
        startActivity(FaceProfileActivity.intentFor(this, serverId, profileId));
    }

    private void launchFaceFeature(Class<?> target) {
        // Waits on the longer watchdog; notifyFaceProfileList opens the class when the list
        // arrives.
        mPendingFaceActivityClass = target;
        showLoadingDialog(true, mCancelableFeatureWait, LOADING_WATCHDOG_FACE_MS);
        mQVRServiceManager.queryFaceProfileList(this);
    }

    public void showWarningDialog(String msg){
        // Hops to the UI thread; the warning only closes on confirm.
        try {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showWarningDialog(msg);
                    }
                });
                return;
            }
            AlertDialog.Builder builder = CommonFunctions.createAlertDialogV2(this);
            builder.setCancelable(false)
                    .setTitle(R.string.warning)
                    .setMessage(msg)
                    .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).create();
            builder.show();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void enterSmartSearchWithIVACheck() {
        // If Smart Search is already known to be available, it opens the picker, swaps to the
        // chosen context, starts Smart Search and refreshes IVA info. Without a station API it
        // warns. Otherwise it queries IVA info on the shared serial dispatcher behind a
        // cancellable loading dialog, then opens or warns.
        if (mQVRServiceManager.isSmartSearchAvailable()) {
            ServerPicker.requireServer(this, selected -> {
                mQVRServiceManager.swapToExistingContext(selected);
                Intent it = new Intent();
                it.setClass(this, SmartSearchActivity.class);
                startActivity(it);
                mQVRServiceManager.queryIVAInfo();
            });
            return;
        }
        if(mQVRServiceManager.getQVRStationAPI() == null){
            showWarningDialog(String.format(getString(R.string.install_and_start_s_with_the_administrator_account_first), "Smart Search"));
            return;
        }
        showLoadingDialog(true, mCancelableFeatureWait);
        new QueryIVAInfoTask(mQVRServiceManager.getQVRStationAPI(), new QVRRequestCallback() {
            @Override
            public void notifyTaskComplete(QVRRequest<?> request) {
                showLoadingDialog(false, null);
                mQVRServiceManager.setIVAInfo(((QueryIVAInfoTask)request).getResult());
                if (mQVRServiceManager.isSmartSearchAvailable()) {
                    ServerPicker.requireServer(MainNavigationDrawerActivity.this, selected -> {
                        mQVRServiceManager.swapToExistingContext(selected);
                        Intent it = new Intent();
                        it.setClass(MainNavigationDrawerActivity.this, SmartSearchActivity.class);
                        startActivity(it);
                    });
                } else {
                    showWarningDialog(String.format(getString(R.string.install_and_start_s_with_the_administrator_account_first), "Smart Search"));
                }
            }
        }).executeOn(SerialDispatcher.sharedSession());
    }

    /**
     * Ends the active session. If a server survives, the service callback adopts it, re-registers
     * for updates and shows the menu. Otherwise it shows the menu when asked, clears the reconnect
     * state and, when asked, the selected server. Example: Logout(true, true) with nothing left
     * gives the menu fragment and a null mSelServer.
     */
    public void Logout(final boolean needSwitchToMenuFragment, final boolean resetSelServer)
    {
        DebugLog.log("MainNavigationDrawerActivity Logout()");
        // Invalidate any give-up retry still in flight.
        sPanguRetryGeneration++;
        sPanguRetryInFlight = false;
        dismissPanguGiveUpDialog();
        if(mQVRServiceManager != null)
        {
            // Unregistered first, so updates during the logout do not reach this screen.
            mQVRServiceManager.unregisterListener(this);
            mQVRServiceManager.Logout(new QVRServiceManager.TaskInterface() {
                @Override
                public void notifyTaskComplete(Object result) {
                    QCL_Server server = mQVRServiceManager.getServer();
                    if (server != null) {
                        // Another session survives: switch to it.
                        mSelServer = server;
                        mQVRServiceManager.registerListener(MainNavigationDrawerActivity.this, -1873803277);
                        switchChildFragmentByFunctionId(4);
                        return;
                    }
                    if(needSwitchToMenuFragment) {
                        switchChildFragmentByFunctionId(4);
                    }
                    showReconnectingHandler(false);
                    if (resetSelServer) {
                        mSelServer = null;
                    }
                }
            });
        }
    }

    /**
     * True while a cold-start auto-login is expected but this instance is not logged in yet.
     */
    public boolean isColdStartConnectPending() {
        // Uses the same conditions that initMainFrameControl checks before starting the cold-start
        // auto-login.
        if (isLogin()) return false;
        if (mQVRServiceManager == null) return false;
        return (mQVRServiceManager.isFistLoadThisPage || isNeedHandleFeature())
                && mQVRServiceManager.isEnableAutoLogin()
                && mQVRServiceManager.getColdStartLoginServer() != null;
    }

    /**
     * A Center login or any connection counts as a session; otherwise the given
     * server must have a login session.
     */
    private boolean hasSessionFor(QCL_Server s) {
        if (CenterSessionStore.isLoggedIn() || mQVRServiceManager.isConnected()) return true;
        return s != null && mQVRServiceManager.hasLoginSession(s.getUniqueID());
    }

    public boolean isLogin() {
        // Outside Center, logged in means the selected server has a login session; no selected
        // server means not logged in.
        if (CenterSessionStore.isLoggedIn()) return true; // Center = real login
        if (mSelServer == null) return false;
        return mQVRServiceManager.hasLoginSession(mSelServer.getUniqueID());
    }

    public boolean isFirstLogin() {
        return mIsFirstLogin;
    }

    /** Shows the inline progress bar and the "connecting to server" toolbar subtitle. */
    protected void showInlineConnectingProgress() {
        if (isFinishing()) return;
        // Marked as a first connect, so endLoginProgress may hide it.
        mInlineIsReconnect = false;
        if (mLoadingProgressBar == null) {
            mLoadingProgressBar = (LinearProgressIndicator) findViewById(R.id.load_progress);
        }
        if (mLoadingProgressBar != null) mLoadingProgressBar.setVisibility(View.VISIBLE);
        if (mToolbar != null) {
            mToolbar.setSubtitleTextAppearance(this, R.style.qvr_ConnectingSubtitle);
            mToolbar.setSubtitle(getString(R.string.connecting_to_server));
        }
    }

    protected void hideInlineConnectingProgress() {
        // Hides whether or not a reconnect is showing; showLoadingDialog(false) also calls this.
        mInlineIsReconnect = false;
        if (mLoadingProgressBar != null) mLoadingProgressBar.setVisibility(View.GONE);
        if (mToolbar != null) mToolbar.setSubtitle(null);
    }

    /** Clears the inline connecting progress unless it shows a reconnect. */
    public void endLoginProgress() {
        if (!mInlineIsReconnect) {
            hideInlineConnectingProgress();
        }
    }

    /**
     * Updates the toolbar subtitle while the inline progress bar is visible; no-op otherwise.
     */
    protected void setInlineConnectingSubtitle(int messageRes) {
        if (mToolbar != null && mLoadingProgressBar != null
                && mLoadingProgressBar.getVisibility() == View.VISIBLE) {
            mToolbar.setSubtitle(getString(messageRes));
        }
    }

    public void showLoadingDialog(boolean bShow, final OnLoadingDialogListener onLoadingDialogListener) {
        // Uses the default 30,000 ms watchdog.
        showLoadingDialog(bShow, onLoadingDialogListener, LOADING_WATCHDOG_MS);
    }

    // Dismisses a loading dialog that no result ever closed.
    private final Handler mLoadingWatchdogHandler = new Handler(Looper.getMainLooper());
    private final Runnable mLoadingWatchdog = new Runnable() {
        @Override
        public void run() {
            try {
                // Acts only while the dialog still shows: it forgets the pending face feature,
                // closes the dialog and reports the failure.
                if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                    mPendingFaceActivityClass = null;
                    mLoadingDialog.dismiss();
                    Toast.makeText(getApplicationContext(), R.string.Unable_to_connect_to_the_server, Toast.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    public void showLoadingDialog(boolean bShow, final OnLoadingDialogListener onLoadingDialogListener, long watchdogMs) {
        try {
            // Every call cancels the watchdog, and showing re-arms it for watchdogMs. Example:
            // show with 50,000 ms, hide after 10,000 ms, and no timeout toast follows.
            mLoadingWatchdogHandler.removeCallbacks(mLoadingWatchdog);
            if (bShow) {
                mLoadingWatchdogHandler.postDelayed(mLoadingWatchdog, watchdogMs);
            }
            if (!bShow) {
                // Hiding also ends the inline connecting or reconnect progress.
                hideInlineConnectingProgress();
            }

            // The dialog is left alone while finishing, or before initMainFrameControl has created
            // it.
            if (!isFinishing() && mLoadingDialog != null) {
                if (bShow) {
                    if (!mLoadingDialog.isShowing()) {
                        mLoadingDialog.show();

                        // Restarts the spinner image each time the dialog appears.
                        GlideApp.with(mLoadingDialog.findViewById(R.id.im_progress)).load(R.drawable.ic_progress).into((ImageView) mLoadingDialog.findViewById(R.id.im_progress));
                    }
                } else {
                    if (mLoadingDialog.isShowing()) {
                        mLoadingDialog.dismiss();

                    }
                }
                if (mLoadingDialog.findViewById(R.id.btn_cancel) != null) {
                    // The cancel button shows only with a listener; a click calls the listener,
                    // then closes the dialog.
                    mLoadingDialog.findViewById(R.id.btn_cancel).setVisibility((onLoadingDialogListener != null) ? View.VISIBLE : View.INVISIBLE);
                    mLoadingDialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (onLoadingDialogListener != null) {
                                onLoadingDialogListener.onCanceled();
                                mLoadingDialog.dismiss();
                            }
                        }
                    });
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * True while the inline bar shows a reconnect. endLoginProgress leaves it up, while the hide
     * paths clear it.
     */
    private boolean mInlineIsReconnect = false;
    public void showReconnectingHandler(boolean bShow) {
        // Hops to the UI thread. Showing sets the reconnect subtitle unless finishing; hiding
        // clears the inline progress and any reconnect dialog.
        if(Looper.myLooper()!=Looper.getMainLooper()){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showReconnectingHandler(bShow);
                }
            });
            return;
        }
        if (bShow) {
            if (isFinishing()) return;
            // Inline progress bar plus "reconnecting to server" toolbar subtitle.
            mInlineIsReconnect = true;
            if (mLoadingProgressBar == null) {
                mLoadingProgressBar = (LinearProgressIndicator) findViewById(R.id.load_progress);
            }
            if (mLoadingProgressBar != null) mLoadingProgressBar.setVisibility(View.VISIBLE);
            if (mToolbar != null) {
                mToolbar.setSubtitleTextAppearance(this, R.style.qvr_ConnectingSubtitle);
                mToolbar.setSubtitle(getString(R.string.reconnecting_to_server));
            }
        } else {
            hideInlineConnectingProgress();
        }
        if(!bShow) {
            try {
                if ((mReconnectDialog != null) && mReconnectDialog.isShowing() && !isFinishing()) {
                    mReconnectDialog.dismiss();
                }
            }
            catch (Exception ex)
            {
                DebugLog.log(ex);
            }
            mReconnectDialog = null;
        }
    }

    public Dialog createReconnectingDialog(boolean canceledTouchOutside, final boolean cancelableByKeyBack, String retryMessage, final DialogInterface.OnKeyListener onKeyListener)
    {
        // Returns null off the UI thread. The dialog shows at once with an HTML message and a
        // spinner. When cancellable, back and the cancel button cancel it and report a back key to
        // onKeyListener.
        if(Looper.myLooper()!=Looper.getMainLooper()){
            DebugLog.log("Dialog should run on UI thread");
            return null;
        }
        final QBU_TransparentDialog dialog = new QBU_TransparentDialog(this, R.style.Theme_AppCompat_NoActionBar);
        try {
            dialog.setContentView(R.layout.widge_reconnecting_dialog);
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if(cancelableByKeyBack) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            dialog.cancel();
                            if (onKeyListener != null) {
                                onKeyListener.onKey(dialog, keyCode, event);
                            }
                        }
                    }
                    // Returning false leaves the dialog's own key handling in place.
                    return false;
                }
            });
            dialog.setCancelable(cancelableByKeyBack);

            TextView textView = (TextView)dialog.findViewById(R.id.load_wording);
            textView.setText(Html.fromHtml(retryMessage));

            if (dialog.findViewById(R.id.btn_cancel) != null) {

                dialog.findViewById(R.id.btn_cancel).setVisibility((cancelableByKeyBack) ? ImageView.VISIBLE : ImageView.GONE);
                dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                        if (onKeyListener != null) {
                            // A synthesized back key-down event, so the listener gets the same
                            // call as for a back press.
                            onKeyListener.onKey(dialog, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                        }
                    }
                });
            }
            GlideApp.with(dialog.findViewById(R.id.im_progress)).load(R.drawable.ic_progress).into((ImageView) dialog.findViewById(R.id.im_progress));

            dialog.show();
            ((QBU_TransparentDialog)dialog).setDialogCanceledOnTouchOutside(canceledTouchOutside);
        } catch (Exception e) {
            DebugLog.log(e);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    protected void startActivity(Class<?> c) {
        // Adds server firmware and model extras when a server is selected; station name and
        // version are always added.
        try {
            Intent it = new Intent();
            it.setClass(this, c);
            if (getSelServer() != null) {
                it.putExtra("firmware", getSelServer().getFWversion());
                it.putExtra("nasModel", getSelServer().getModelName());
                it.putExtra("nasDisplay", getSelServer().getDisplayModelName());
            }
            it.putExtra("stationName", helpdeskStationName());
            it.putExtra("stationVersion", mServerVersion);
            startActivity(it);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    // During a Center session the station name shown to the helpdesk is Center.
    private String helpdeskStationName() {
        if (CenterSessionStore.isLoggedIn()) return getString(R.string.service_type_chooser_btn_center);
        return mQVRServiceManager.getServerFwDisplayName();
    }

    public void switchChildFragmentByFunctionId(int functionId) {
        // Public entry to the private switch, for fragments and callbacks.
        switchChildFragmentById(functionId);
    }

    /**
     * One-shot server filter for the next camera fragment.
     */
    private String mCameraServerFilter;

    public void showCameraForServer(String serverId) {
        // Set before the switch, so the new camera fragment can take it.
        mCameraServerFilter = serverId;
        switchChildFragmentById(0);
    }

    public String takeCameraServerFilter() {
        // Returns the filter once; a second call returns null.
        String v = mCameraServerFilter;
        mCameraServerFilter = null;
        return v;
    }

    @Override
    protected void onResume()
    {
        super.onResume(); // Always call the superclass method first
        // Remembered for give-up retries started by an earlier instance.
        sResumedInstance = new java.lang.ref.WeakReference<>(this);
        // Servers the cold start could not log in again are shown while this screen shows.
        mQVRServiceManager.getRestoreLoginQueue().setPresenter(this);
        mQVRServiceManager.getTwoStepVerificationQueue().setPresenter(this);
        try {
            // After an automatic logout with nothing connected and no Center session, the server
            // list opens; the flag is consumed either way.
            if (mQVRServiceManager.consumeAutoLogoutFlag()
                    && !mQVRServiceManager.isConnected()
                    && !CenterSessionStore.isLoggedIn()) {
                showServerListDialog();
            }
            // Center session expired while away: tell the user and fall back to the
            // server list if nothing is connected.
            if (CenterSessionStore.consumeSessionExpiredFlag()
                    && !CenterSessionStore.isLoggedIn()) {
                Toast.makeText(getApplicationContext(), R.string.authenticationError, Toast.LENGTH_LONG).show();
                if (!mQVRServiceManager.isConnected()) {
                    showServerListDialog();
                }
            }
            // A login without an initialized session manager, outside Center, is treated as
            // expired and logged out.
            if (this.isLogin() && !QBW_SessionManager.getSingletonObject().isInited() && !CenterSessionStore.isLoggedIn()) {
                Toast.makeText(getApplicationContext(), R.string.expired, Toast.LENGTH_SHORT).show();
                Logout(true, false);
            }
            // No network while logged in shows the reconnecting subtitle.
            if (!QCL_NetworkCheck.isNetworkAvailable(this) && isLogin() && !CenterSessionStore.isLoggedIn()) {
                Log.d("Network", "Network is not Available");
                showReconnectingHandler(true);
            }
            // A finished first login whose connection is not activated, with no Center session and
            // no pending server switch, logs out.
            if (!mIsFirstLogin && !mQVRServiceManager.isPanguActivated() && !CenterSessionStore.isLoggedIn()
                    && !mQVRServiceManager.isActiveServerSwitchPending()) {
                Logout(true, false);
            }
            QPangu activePangu = mQVRServiceManager.getPangu(null);
            // A given-up active connection shows the dialog, or keeps the reconnecting subtitle
            // while a retry runs. Otherwise a stale give-up dialog is closed.
            if (activePangu != null && activePangu.hasGivenUp()) {
                if (!CenterSessionStore.isLoggedIn() && !sPanguRetryInFlight) {
                    showReconnectingHandler(false);
                    showPanguGiveUpDialog();
                } else if (sPanguRetryInFlight) {
                    showReconnectingHandler(true);
                }
            } else {
                dismissPanguGiveUpDialog();
            }
            if (isLogin()) {
                // The session check runs last, after any logout above.
                mQVRServiceManager.checkQVRProSession();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        // Presenters are cleared before pausing, so queued entries wait for the next resume.
        mQVRServiceManager.getRestoreLoginQueue().setPresenter(null);
        mQVRServiceManager.getTwoStepVerificationQueue().setPresenter(null);
        super.onPause();
    }

    /**
     * Shows a server the cold start could not log in again: a missing password through the server
     * list's credentials dialog, whose login restores the server beside the active one; an
     * unavailable QPKG as a message.
     */
    @Override
    public void present(RestoreLoginQueueManager.RestoreEntry entry, Runnable onDismissed) {
        // A missing password opens the credentials dialog. Every other reason shows the install
        // message, and onDismissed runs from its dismiss listener however the dialog closes.
        if (entry.reason == RestoreLoginQueueManager.Reason.MISSING_PASSWORD) {
            new RestoreCredentialsDialog(entry.server, onDismissed);
            return;
        }
        CommonFunctions.createAlertDialogV2(this)
                .setTitle(CommonFunctions.serverDisplayName(this, entry.server))
                .setMessage(QVR_NASLoginHandler.installSurveillanceServerMessage(this))
                .setPositiveButton(R.string.ok, null)
                .setOnDismissListener(dialog -> onDismissed.run())
                .show();
    }

    /** Asks for a server's two-step code in the two-step code dialog and hands it on. */
    @Override
    public void present(QCL_Server server, TwoStepVerificationQueueManager.Verification verification,
                        Runnable onFinished) {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.qbu_login_dialog_two_step_verification);
        dialog.setTitle(getString(R.string.two_step_verification) + " - "
                + CommonFunctions.serverDisplayName(this, server));
        // The hint shows only when the server's remember-password setting is "1".
        dialog.findViewById(R.id.textview_security_hint).setVisibility(
                "1".equals(server.getDoRememberPassword()) ? View.VISIBLE : View.GONE);
        // No other way to verify, nor the authenticator app, from here.
        dialog.findViewById(R.id.button_VerifyAnotherWay).setVisibility(View.GONE);
        dialog.findViewById(R.id.button_GetSecurityCode).setVisibility(View.GONE);
        TextView code = dialog.findViewById(R.id.edittext_SecurityCodeInput);
        // Login hands on the typed code and closes; cancel closes with no code. Both end in
        // dismissal, so onFinished runs from the dismiss listener.
        dialog.findViewById(R.id.button_Login).setOnClickListener(v -> {
            verification.onResult(code.getText().toString());
            dialog.dismiss();
        });
        dialog.findViewById(R.id.button_Cancel).setOnClickListener(v -> dialog.dismiss());
        dialog.setOnDismissListener(d -> onFinished.run());
        dialog.show();
    }

    /**
     * The server list's credentials dialog for a restore entry: its login restores the server
     * beside the active one; either way out of it ends the entry.
     */
    private final class RestoreCredentialsDialog extends ServerListDialog {
        /**
         * Ends the queue entry; it runs after a restore reports back or an attempt aborts.
         */
        private final Runnable mOnDismissed;

        RestoreCredentialsDialog(QCL_Server server, Runnable onDismissed) {
            super(MainNavigationDrawerActivity.this);
            // Points the inherited controller field at the shared server controller.
            mServerController = ServerControlManager.getInstance(MainNavigationDrawerActivity.this);
            mOnDismissed = onDismissed;
            // As the server list asks: the password alone when the user name is kept.
            if (!server.getUsername().isEmpty() && server.getPassword().isEmpty()) {
                showInputPasswordDialog(server);
            } else {
                showDialogIsRememberPasswordOFF(server);
            }
        }

        @Override
        public void Login(QCL_Server server, boolean skipCheckNetworkAndAutoBackupAirSyn) {
            // Restores the server beside the active one instead of doing a foreground login. The
            // entry ends when the restore reports back, whatever the result.
            mQVRServiceManager.restoreBackgroundServer(server, result -> mOnDismissed.run());
        }

        @Override
        protected void abortAttempt(String serverId) {
            // An aborted attempt also ends the entry.
            mOnDismissed.run();
        }
    }

    protected void checkPermission(int permissionID, ArrayList<String> arrayPermissionList) {
        // Collects the permissions not yet granted. If all are granted, the follow-up runs at once
        // as allowed. Otherwise only the missing ones are requested, and the answer arrives
        // through onRequestPermissionsResult.
        ArrayList<String> array = new ArrayList<String>();
        for(String permission: arrayPermissionList) {
            if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {

            }
            else {
                array.add(permission);
            }
        }
        if (array.size() == 0) {
            afterCheckPermissions(permissionID, array.size() == 0);
        }
        else {
            ActivityCompat.requestPermissions(this,
                    array.toArray(new String[0]),
                    permissionID );
        }
    }

    protected void afterCheckPermissions(int permissionID, boolean allowed) {
        // Returns while a software update or new-feature screen is showing.
        if (QBW_SoftwareUpdateManager.checkSoftwareUpdateOrNewFeatureIsShowing(this)) {
            return;
        }
        try {
            switch (permissionID) {
                case REQUEST_PERMISSION_CAMERA: {
                    // Only the first answer is recorded; each call still acts on the current one.
                    if (mCameraPermissionGrantedStatus == GRANTED_STATUS_UNKNOWN) {
                        mCameraPermissionGrantedStatus = allowed ? GRANTED_STATUS_TRUE : GRANTED_STATUS_FALSE;
                    }
                    if (allowed) {
                        // A granted camera starts the QR flow; a denied one shows the camera
                        // permission guide.
                        startScanQRCode();
                    } else {
                        CameraPermissionGuide.onCameraPermissionDenied(this, R.string.Applications_must_have_permission_to_access_for_scanning_QR_codes, null);
                    }
                }
                break;
                case REQUEST_PERMISSION_PUSH_NOTIFICATION: {
                    if (mPushNotificationPermissionGrantedStatus == GRANTED_STATUS_UNKNOWN) {
                        mPushNotificationPermissionGrantedStatus = allowed ? GRANTED_STATUS_TRUE : GRANTED_STATUS_FALSE;
                    }
                    if (allowed) {
                        // Granted notifications lead to pairing. Denied ones show a toast and a
                        // dialog that opens this app's system settings page.
                        doPair();
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.str_collection_no_permission, Toast.LENGTH_SHORT).show();
                        String settingTitle = getString(R.string.qbu_permission_denied_direct_to_setting_title);
                        String settingMsg = String.format(getString(R.string.qbu_permission_descr_notification), QCL_HelperUtil.getApplicationName(this));
                        final androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.QVRProAlertDialogStyleV2);
                        alertDialogBuilder
                                .setTitle(getString(R.string.qbu_permission_denied_direct_to_setting_title))
                                .setMessage(settingMsg)
                                .setPositiveButton(settingTitle, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int id) {
                                        Intent intent = new Intent( Settings.ACTION_APPLICATION_DETAILS_SETTINGS );
                                        Uri uri = Uri.fromParts( "package", getPackageName(), null );
                                        intent.setData( uri );
                                        startActivity(intent);
                                    }
                                })
                                .setNegativeButton(getString(R.string.cancel), null)
                                .show();
                    }
                }
                break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result counts. An empty result, as when the request is interrupted,
        // counts as denied.
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            afterCheckPermissions(requestCode, true);
        } else {
            afterCheckPermissions(requestCode, false);
        }
    }

    public void showLicenseRemainingWarning(String title, String message) {
        try {
            // Today as an eight-digit year-month-day string. A matching value stored on the server
            // skips every warning for the rest of that day.
            String today = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
            Object obj = mQVRServiceManager.getRememberFromServer("skip_remaining_license_warrning");
            if (obj != null && obj instanceof String && ((String) obj).equalsIgnoreCase(today)) {
                Log.d("License", "Skip license remaining warrning");
                return;
            }
            AlertDialog.Builder builder = CommonFunctions.createAlertDialogV2(this);
            builder.setCancelable(true)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(getResources().getString(R.string.str_close), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.Dont_remind_me_today), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Stores today on the server, so later warnings the same day return
                            // early.
                            mQVRServiceManager.RememberToServer("skip_remaining_license_warrning", today);
                            dialog.dismiss();
                        }
                    }).create();
            builder.show();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public Dialog createTransparentDialog(boolean cancelableByKeyBack, String text, final DialogInterface.OnKeyListener onKeyListener)
    {
        // Returns null off the UI thread. The dialog is built but not shown, and outside touches
        // never close it. When cancellable, the back key cancels it and is forwarded.
        if(Looper.getMainLooper().getThread() != Thread.currentThread()){
            DebugLog.log( "Dialog should run on UI thread" );
            return null;
        }

        QBU_RetryTransparentDialog dialog = new QBU_RetryTransparentDialog(this, R.style.Theme_AppCompat_NoActionBar);
        try {
            dialog.setContentView(R.layout.widge_transparent_dialog);
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if(cancelableByKeyBack) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            dialog.cancel();
                            if (onKeyListener != null) {
                                onKeyListener.onKey(dialog, keyCode, event);
                            }
                        }
                    }
                    return false;
                }
            });
            dialog.setCancelable(cancelableByKeyBack);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setTouchDismiss(false);
            TextView label = (TextView) dialog.findViewById(R.id.load_wording);
            label.setText(text);
            label.setTextColor(Color.WHITE);

        } catch (Exception e) {
            DebugLog.log( e );
        }

        return dialog;
    }

    public Dialog showTransparentDialog(boolean canceledTouchOutside, final boolean cancelableByKeyBack, String retryMessage, final DialogInterface.OnKeyListener onKeyListener)
    {
        // Same as createReconnectingDialog, except the message is plain text and the spinner loads
        // after show.
        if(Looper.myLooper()!=Looper.getMainLooper()){
            DebugLog.log("Dialog should run on UI thread");
            return null;
        }
        final QBU_TransparentDialog dialog = new QBU_TransparentDialog(this, R.style.Theme_AppCompat_NoActionBar);
        try {
            dialog.setContentView(R.layout.widge_transparent_dialog);
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if(cancelableByKeyBack) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            dialog.cancel();
                            if (onKeyListener != null) {
                                onKeyListener.onKey(dialog, keyCode, event);
                            }
                        }
                    }
                    return false;
                }
            });
            dialog.setCancelable(cancelableByKeyBack);

            if (dialog.findViewById(R.id.btn_cancel) != null) {

                dialog.findViewById(R.id.btn_cancel).setVisibility((cancelableByKeyBack) ? ImageView.VISIBLE : ImageView.GONE);
                dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                        if (onKeyListener != null) {
                            onKeyListener.onKey(dialog, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                        }
                    }
                });
            }
            TextView textView = (TextView)dialog.findViewById(R.id.load_wording);
            textView.setText(retryMessage);
            dialog.show();
            GlideApp.with(dialog.findViewById(R.id.im_progress)).load(R.drawable.ic_progress).into((ImageView)dialog.findViewById(R.id.im_progress));
            ((QBU_TransparentDialog)dialog).setDialogCanceledOnTouchOutside(canceledTouchOutside);
        } catch (Exception e) {
            DebugLog.log(e);
        }

        return dialog;
    }

    public void switchToLogPage() {
        try {
            // Opens the event badge list activity, not a log fragment.
            Intent it = new Intent(this, EventBadgeListActivity.class);
            startActivity(it);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected int getIdMainContainerView() {
        return R.id.content_container;
    }

    @Override
    protected int getIdMainContentLayout() {
        return R.layout.layout_main_fragment_with_more_control;
    }

    @Override
    public void onSwitchChildFragment(Fragment fragment) {
    }

    /**
     * Hands a pairing deep link in the current intent to PairingUrlHandler.
     * Returns true when it was handled.
     */
    private boolean consumePairingIntentIfPresent() {
        Intent intent = getIntent();
        if (intent == null) return false;
        Uri data = intent.getData();
        if (data == null) return false;
        // Only URIs in the pairing scheme reach the handler; its result decides whether the
        // callers skip shortcut and push handling.
        if (!PairingUrlParser.isPairingScheme(data.getScheme())) return false;
        return new PairingUrlHandler(this).tryHandle(intent);
    }

    private void releaseServerListDialog() {
        // Dismiss failures are ignored; at most one server list dialog is kept.
        if (mServerListDialog != null) {
            try { mServerListDialog.dismiss(); } catch (Exception ignored) { }
            mServerListDialog = null;
        }
    }

    public void showServerListDialog() {
        // Always builds a new dialog for the selected server. Its results reach
        // handleShowServerListResult without function_id.
        releaseServerListDialog();
        mServerListDialog = new ServerListDialog(this);
        mServerListDialog.init(new ServerListDialog.ServerListDialogInterface() {
            @Override
            public void AfterShowDialog(int resultCode, Map<String, Object> bundle, Dialog dialog) {
                handleShowServerListResult(resultCode, bundle);
            }
        }, mSelServer);
        mServerListDialog.show(true);
    }

    protected void checkPushNotifyPermission() {
        // Same permission path as the camera; the push branch of afterCheckPermissions pairs on
        // grant.
        ArrayList<String> permissions = new ArrayList<String>();
        permissions.add(Manifest.permission.POST_NOTIFICATIONS);
        checkPermission(REQUEST_PERMISSION_PUSH_NOTIFICATION, permissions);
    }

    protected void doPair() {
        // Marks both statuses 1 and asks the server to update pairing. The notification channel is
        // set up even with no selected server.
        unpairStatus = 1;
        try {
            if(mSelServer != null) {
                mSelServer.setUnpairStatus(1);
                mSelServer.setPairStatus(1);
                mQVRServiceManager.updatePairStatusFromServer(mSelServer, true, this);
            }
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            QVRProFCMListenerService.initChannel(notificationManager, this);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public boolean isSupportFaceProfile()
    {
        return mQVRServiceManager.isSupportFaceProfile();
    }

    private boolean checkStartupWizard()
    {
        // Opens the startup wizard when item 2 has a new action to confirm, and returns whether it
        // did.
        ArrayList<Integer> startupIdList = new ArrayList<Integer>();
        startupIdList.add(2);

        if(QCL_StartupWizardUtil.hasNewActionConfirm( this, startupIdList )) {
            Intent it = new Intent();
            it.putExtra("STARTUP_IS_INIT", true);
            it.setClass(this, StartupWizardActivity.class);
            startActivity(it);
            return true;
        }

        return false;
    }

    /**
     * Pair statuses written by the pair dialog's cancel and by doPair.
     */
    int pairStatus    =  0;
    int unpairStatus  =  0;

    /**
     * Cancel callback for showLoadingDialog; a non-null listener also makes the cancel button
     * visible.
     */
    public interface OnLoadingDialogListener {
        public void onCanceled();
    }

    /**
     * Cancel forgets the pending face class, so a late result opens nothing.
     */
    protected final OnLoadingDialogListener mCancelableFeatureWait = new OnLoadingDialogListener() {
        @Override
        public void onCanceled() {
            mPendingFaceActivityClass = null;
        }
    };


    /**
     * Forwarded listener of the loading dialog created in initMainFrameControl.
     */
    public class LoadingHandlerKeyBackListener implements DialogInterface.OnKeyListener {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Back key released: drop the pending feature and close the dialog.
            if((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP))
            {
                mPendingFaceActivityClass = null;
                dialog.dismiss();
            }
            return false;
        }
    } // End of class LoadingHandlerKeyBackListener

    /**
     * If the push notification runs on the same server, switches the main fragment to the corresponding function(e.g. Dashboard,...) directly.
     * Otherwise, logins to the server and then switches to the corresponding function.
     */
    protected void doPushNotificationAction(QCL_Server server, int functionID) {
        try {
            String targetID = server.getUniqueID();
            boolean loggedIn = CenterSessionStore.isLoggedIn();
            // The route comes from four facts: Center login, whether Center already shows this
            // server, a login session, and a live connection. Switch only changes the fragment.
            // Swap moves to the existing context and resumes through doLogin. Anything else, or a
            // failed swap, runs a full Login.
            PushRoute route = PushRoute.forPush(loggedIn,
                    loggedIn && targetID.equals(mQVRServiceManager.getContentServerID()),
                    mQVRServiceManager.hasLoginSession(targetID),
                    mQVRServiceManager.isConnected(targetID));
            DebugLog.log("handlePushNotification route " + route + " for " + targetID);

            switch (route) {
                case SWITCH_FRAGMENT:
                    switchChildFragmentByFunctionId(functionID);
                    return;
                case SWAP_THEN_RESUME:
                    if (mQVRServiceManager.swapToExistingContext(targetID)) {
                        doLogin(server, functionID);
                        return;
                    }
                    break;  // server vanished mid-flight → fall through to the full connect
                default:
                    break;
            }
            Login(server, functionID);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    static public Intent createIntent(Context context)
    {
        // CLEAR_TOP removes any activities above an existing instance in the task.
        final Intent it = new Intent();
        it.setClass(context, MainNavigationDrawerActivity.class);
        it.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return it;
    }

    private static final class LaunchTarget {
        /**
         * Resolved launch: the saved server to act on and the function id to land on.
         */
        final QCL_Server server;
        final int functionId;
        LaunchTarget(QCL_Server server, int functionId) {
            this.server = server;
            this.functionId = functionId;
        }
    }

    /**
     * True when the launch intent carries a launcher shortcut feature parameter.
     */
    protected boolean isNeedHandleFeature() {
        try {
            if (getIntent() !=null) {
                if(getIntent().getStringExtra("featureParam")!=null){
                    return true;
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
            e.printStackTrace();
        }
        return false;
    }

    public void Login(QCL_Server server, int functionID) {
        // Overload that runs no menu item after login.
        Login(server, functionID, -1);
    }

    public void Login(QCL_Server server, int functionID, int menuID) {
        // Clears the first-load flag, so cold-start checks stop expecting auto-login. The callback
        // adds function_id and any set menu_id, which tells handleShowServerListResult the login
        // came from here. Example: Login(s, 2, -1) lands on the map with no menu item.
        mQVRServiceManager.isFistLoadThisPage = false;
        releaseServerListDialog();
        mServerListDialog = new ServerListDialog(this);
        mServerListDialog.init(new ServerListDialog.ServerListDialogInterface() {
            @Override
            public void AfterShowDialog(int resultCode, Map<String, Object> bundle, Dialog dialog) {
                bundle.put("function_id", functionID);
                if(menuID != -1)
                    bundle.put("menu_id", menuID);
                handleShowServerListResult(resultCode, bundle);
            }
        }, server);
        showInlineConnectingProgress();
        mServerListDialog.setCenterLandingFunction(functionID);
        mServerListDialog.Login(server);
    }

    protected boolean isNeedHandleNotification() {
        // Not a pure check: resolving can strip expired or unmatched extras and show the
        // missing-server toast.
        return resolveLaunchTarget() != null;
    }

    private LaunchTarget resolveLaunchTarget() {
        // Checks run in order. No extras gives null, and an expired launch is stripped. An
        // openCamera action finds its server by pair id and lands on function 0. Otherwise the
        // action extra picks the function and the server id picks the server. Example:
        // Shortcut_Open_MAP with a saved id in any letter case gives that server on function 2.
        try {
            Intent it = getIntent();
            if (it == null || it.getExtras()== null){
                return null;
            }
            if (launchExpired(it)) {
                // An expired launch must not run its action again.
                removePushExtras(it);
                return null;
            }
            Bundle bundle = it.getExtras();
            ArrayList<QCL_Server> serverList = mServerController.getServerList();
            if ("openCamera".equals(it.getAction())) {
                QCL_Server target = PushTarget.findServerByPairId(
                        bundle.getString("pair_id"), serverList);
                if (target == null) {
                    removePushExtras(it);
                    return null;
                }
                return new LaunchTarget(target, 0);
            }
            // An unknown or absent action gives null and leaves the extras alone.
            String type = bundle.getString(NOTIFICATION_ACTION, "");
            int functionId;
            if (type.equals("Shortcut_Open_Camera")) {
                functionId = 0;
            } else if (type.equals("Shortcut_Open_MAP")) {
                functionId = 2;
            } else if (type.equals("Shortcut_Open_VIEW")) {
                functionId = 1;
            } else {
                return null;
            }
            String serverID = bundle.getString(NOTIFICATION_SERVER_ID);
            for (QCL_Server server : serverList) {
                if (server != null && server.getUniqueID().equalsIgnoreCase(serverID)) {
                    return new LaunchTarget(server, functionId);
                }
            }
            // No saved server matched, a missing id included. The user is told, and the push
            // extras are removed so this does not repeat.
            Toast.makeText(getApplicationContext(),
                    getString(R.string.server_not_exist_please_remove_shortcut),
                    Toast.LENGTH_SHORT).show();
            removePushExtras(it);
            return null;
        }
        catch (Exception ex) {
            DebugLog.log(ex);
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Handles a shortcut or push launch: Shortcut_Open_VIEW, Shortcut_Open_Camera, Shortcut_Open_MAP or openCamera.
     */
    protected void handlePushNotification() {
        LaunchTarget target = resolveLaunchTarget();
        // With no target, the action is reset so fragments built later do not act on it.
        if (target == null) {
            if (getIntent() != null) {
                //  reset action for next createFragment
                getIntent().setAction("");
            }
            return;
        }
        // Stamp the first routing time so launchExpired() can age this launch.
        if (getIntent().getLongExtra(EXTRA_LAUNCH_ROUTED_AT, 0L) <= 0L) {
            getIntent().putExtra(EXTRA_LAUNCH_ROUTED_AT, SystemClock.elapsedRealtime());
        }
        // Stores the saved server's exact id, so later case-sensitive comparisons by id find it.
        // Then the tapped notification is cleared and the launch is routed.
        getIntent().putExtra(NOTIFICATION_SERVER_ID, target.server.getUniqueID());
        cancelTappedNotification();
        doPushNotificationAction(target.server, target.functionId);
    }

    /** True when the launch was routed longer ago than LAUNCH_EXTRA_TTL_MS. */
    public static boolean launchExpired(Intent it) {
        // Delegates to PushTarget with the stored stamp (0 when never routed), the current
        // elapsedRealtime and the five-minute limit. A null intent is never expired.
        return it != null && com.zendavel.qvr.fcm.PushTarget.launchExpired(
                it.getLongExtra(EXTRA_LAUNCH_ROUTED_AT, 0L),
                SystemClock.elapsedRealtime(),
                LAUNCH_EXTRA_TTL_MS);
    }

    private void cancelTappedNotification() {
        try {
            // Id 0 means there is no notification to cancel.
            int notificationId = getIntent().getIntExtra("notification_id", 0);
            if (notificationId != 0) {
                android.app.NotificationManager manager =
                        (android.app.NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (manager != null) manager.cancel(notificationId);
            }
        }
        catch (Exception ex) {
            DebugLog.log(ex);
        }
    }

}
