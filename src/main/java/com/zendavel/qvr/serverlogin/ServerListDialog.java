/*
 * Shows a full-screen list of saved servers and turns a tap or menu choice into a login. Connected
 * servers sit in a top section and the rest in a sortable list. Login runs an ordered chain of
 * checks: Center type, probing an unknown service type, leaving an active Center, multi-server
 * switch prompts, credential prompts and network. It then starts QVR_NASLoginHandler, whose
 * loginFinished posts to mLoginHandler to finish on the dialog's thread. Stale results are dropped
 * by comparing the service manager's connect-attempt id, and for Center flows the mCenterFlowGen
 * counter. init must run first, because it creates the view and AlertDialog that show, dismiss and
 * updateView act on.
 */
package com.zendavel.qvr.serverlogin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputEditText;
import com.zendavel.qvr.R;
import com.zendavel.qvr.center.CenterAutoConnect;
import com.zendavel.qvr.center.CenterSession;
import com.zendavel.qvr.center.CenterSessionStore;
import com.zendavel.qvr.center.CenterStreamUrls;
import com.zendavel.qvr.common.AuthLoginResultInfo;
import com.zendavel.qvr.common.BottomSheets;
import com.zendavel.qvr.common.CommonFunctions;
import com.zendavel.qvr.common.CommonResource;
import com.zendavel.qvr.common.GlideComponent.GlideApp;
import com.zendavel.qvr.common.QVRStationAPI;
import com.zendavel.qvr.common.QVR_NASLoginHandler;
import com.zendavel.qvr.common.SensitiveUrlSanitizer;
import com.zendavel.qvr.log.EventSearchFragment;
import com.zendavel.qvr.main.ChangeServerListAdapter;
import com.zendavel.qvr.main.MainNavigationDrawerActivity;
import com.zendavel.qvr.qtshttp.qvrstation.QVRStation;
import com.zendavel.qvr.service.AppMode;
import com.zendavel.qvr.service.AppModeController;
import com.zendavel.qvr.service.QVRAppSettings;
import com.zendavel.qvr.service.QVRServiceManager;
import com.zendavel.qvr.service.QidControllerManager;
import com.zendavel.qvr.service.ServerConnectionContext;
import com.zendavel.qvr.service.ServerControlManager;
import com.zendavel.tutkcontroller.VlinkController1_1;
import com.lanmetro.base.wrapper.loginmanager.QBW_LoginStatusListener;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_QidController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.qid.QBW_QidHelper;
import com.lanmetro.base.wrapper.qid.QBW_QidTokenExpireCallback;
import com.lanmetro.base.wrapper.utility.QBW_NetworkUtil;
import com.lanmetro.cerificate.CertificateHelper;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.common.library.util.QCL_ScreenUtil;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.debugtools.DebugToast;
import com.lanmetro.glidelib.svg.DeviceIconModelNameWrapper;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Extends the AppCompat AlertDialog.Builder so init can set the inflated content view and create
 * the dialog itself. It implements the adapter interface so the "more" button on each list row
 * comes back here through onMoreClick.
 */
public class ServerListDialog extends androidx.appcompat.app.AlertDialog.Builder implements ChangeServerListAdapter.AdapterInterface {
    /**
     * Request codes this class passes to launchActivityForResult: QID sign-in (0x0A), manual add
     * (0x0B), edit (0x0C) and LAN search (0x0D).
     */
    public static final int REQUEST_CODE_QID_LOGIN = 0x0A;
    public static final int REQUEST_CODE_ADD_SERVER = 0x0B;
    public static final int REQUEST_CODE_EDIT_SERVER = 0x0C;
    public static final int REQUEST_CODE_SEARCH_SEARCH = 0x0D;
    public static final int REQUEST_CODE_SETTING_PAGE = 0x64;
    /**
     * Result codes for ServerListDialogInterface.AfterShowDialog. The only one this class sends is
     * RESULT_LOGIN_SERVER, from mLoginHandler after a successful login.
     */
    public static final int RESULT_CODE_SWITCH_TO_MENU_FRAGMENT = 1000;
    public static final int RESULT_LOGIN_SERVER =  1001;
    public static final int RESULT_ADD_SERVER_BY_SEARCH = 1002;
    public static final int RESULT_ADD_SERVER_BY_QID = 1003;
    public static final int RESULT_MANUAL_ADD_SERVER = 1004;

    /**
     * Owner callback. On a successful login it gets RESULT_LOGIN_SERVER, a map with "LOGIN" set to
     * true and "server" set to the logged-in profile, and the alert dialog. The dialog is then
     * dismissed right after the call returns.
     */
    public interface ServerListDialogInterface {
        void AfterShowDialog(int resultCode, Map<String, Object> retMap, Dialog dialog);
    }

    /**
     * Profile store taken from ServerControlManager in init; used to read, update and delete saved
     * profiles and to build both list sections.
     */
    protected QBW_ServerController mServerController;
    protected View mViewContent;
    protected AlertDialog mAlertDialog;
    protected ServerListDialogInterface mServerListDialogInterface;
    /**
     * Set by the cancel button, the timeout runnable and the aborting login events. loginFinished
     * and mLoginHandler test it so a result that arrives after a cancel is thrown away. Login
     * resets it to false at the start of each handler run.
     */
    protected boolean mCancelLogin = false;
    /**
     * Replaced by a new handler on every non-Center Login. The cancel button, the timeout and
     * aborting events call cancel and disableProgressDialog on whichever one is current.
     */
    protected QVR_NASLoginHandler mNasLoginHandler = null;
    /**
     * Profile the QID sign-in was started for; handleQidLoginResult reads it when the sign-in
     * activity returns. It is null when sign-in was opened from the add-server menu.
     */
    protected QCL_Server mSignInQIDServer = null;
    protected Dialog mLoadingDialog = null;
    /**
     * Progress dialog shared by the Center and non-Center flows. showLoginProgressDialog replaces
     * it, and dismissLoginProgressDialog nulls it together with mLoginProgressStatus, so status
     * updates after a dismiss are skipped.
     */
    private Dialog mLoginProgressDialog = null;
    private TextView mLoginProgressStatus = null;
    // Set when the user cancels a Center login; volatile because the login callbacks read it.
    private volatile boolean mCenterLoginCancelled = false;
    /**
     * Bumped whenever a new Center login flow starts. Callbacks capture the
     * current value and drop their result if a newer flow has started since.
     */
    private int mCenterFlowGen = 0;
    /**
     * Connect-attempt id captured when a Center flow starts. showCenterLoginFailure uses it to
     * send an abort notice only if no newer attempt has begun since.
     */
    private int mCenterFlowAttempt;

    /**
     * Measured from the handler's latest start notification for an address, not from the start of
     * Login, because startLoginTimeout restarts it on every notifyOnNasLoginStart.
     */
    private static final long LOGIN_TIMEOUT_MS = 30000L;
    /**
     * Bound to the main looper, so the timeout runnable runs on the UI thread whichever thread
     * armed it.
     */
    private final Handler mLoginTimeoutHandler = new Handler(Looper.getMainLooper());
    /**
     * Listener of the running non-Center login. It is kept so the connection-method selector can
     * hand the same listener back to the handler, and later callbacks then still reach this
     * dialog's logic.
     */
    private QBW_LoginStatusListener mActiveLoginStatusListener = null;
    /**
     * Server of the running login. It names the timeout error and the abort notice, is replaced by
     * the handler's server on each start notification, and clearLoginTracking clears it.
     */
    private QCL_Server mPendingLoginServer = null;
    /**
     * Readable name of the connection method being tried. getConnectionFailureMessage appends it
     * to the failure text; it is cleared whenever a method is re-chosen or tracking ends.
     */
    private String mPendingConnectionMethodName = null;
    /**
     * Id from beginConnectAttempt for the latest Login call. The timeout compares it with the
     * service manager's newest attempt, so only the newest attempt shows an error and sends the
     * abort notice.
     */
    private int mConnectAttempt;
    /**
     * IDs with a background restore in flight. reconnectServer adds an ID before restoring and
     * removes it in the callback, so a repeated request for the same ID is ignored meanwhile.
     */
    private final Set<String> mReconnectingServerIDs = new HashSet<>();
    /**
     * Timeout body. It sets mCancelLogin before anything else so a result that arrives during or
     * after the teardown is dropped. It then stops the handler, closes the progress dialog and
     * puts back any active server that was detached for this switch.
     */
    private final Runnable mLoginTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Nothing to do if the login already ended or was cancelled, or the activity is gone.
            if (mCancelLogin || mActivity == null || mActivity.isFinishing()) {
                return;
            }
            mCancelLogin = true;
            if (mNasLoginHandler != null) {
                mNasLoginHandler.cancel();
                mNasLoginHandler.disableProgressDialog();
            }
            dismissLoginProgressDialog();
            restorePreviousActiveServer();
            // The error and the abort notice go out only while this is still the newest attempt.
            // An older attempt only tears down its UI and restores the detached server, and its
            // tracking fields are left to the newer attempt.
            if (mQVRServiceManager.isLatestConnectAttempt(mConnectAttempt)) {
                showMessageAlarm(getServerDisplayName(mPendingLoginServer), getConnectionFailureMessage());
                mQVRServiceManager.notifyConnectAttemptAborted(mActivity, mPendingLoginServer != null ? mPendingLoginServer.getUniqueID() : null);
                clearLoginTracking();
            }
        }
    };

    protected ListView mServerListView = null;
    protected SwipeRefreshLayout mSwipeRefreshLayout = null;
    protected MainNavigationDrawerActivity mActivity;
    /**
     * The active server as this dialog sees it. It is set by init, replaced by a successful login
     * or by an edit of the same ID, re-read from the store in updateView and nulled when that
     * profile is deleted.
     */
    protected QCL_Server mServer;
    protected QVRServiceManager mQVRServiceManager = QVRServiceManager.getInstance();
    /**
     * The "others" list behind the ListView: saved profiles minus those shown in the current
     * section, in ServerListOrder order. List positions from item clicks index this list directly.
     */
    protected ArrayList<QCL_Server> mServers = new ArrayList<>();
    // Function id to switch to after a successful Center login; 0 until set.
    private int mCenterLandingFunctionId = 0;

    /**
     * Uses the full-screen dialog style; the views, controller and dialog are created later in
     * init.
     */
    public ServerListDialog(MainNavigationDrawerActivity activity) {
        super(activity, R.style.QVRProServerListAlertDialogFullscreenStyleV2);
        mActivity = activity;
    }

    /**
     * Returns an empty string instead of throwing. showServerOptionDialog uses this same method
     * both to build option labels and to match the tapped one, so the two always agree.
     */
    protected String getString(int resId) {
        String ret = "";
        try {
            ret = mActivity.getResources().getString(resId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns 0, a fully transparent colour, if the lookup throws.
     */
    protected int getColor(int resId) {
        int ret = 0;
        try {
            ret = mActivity.getResources().getColor(resId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }

    /**
     * false hides rather than dismisses, so the dialog and its views stay alive for a later
     * show(true). It does nothing before init has created mAlertDialog.
     */
    public void show(boolean show) {
        if (mAlertDialog != null) {
            try {
                if (show)
                    mAlertDialog.show();
                else
                    mAlertDialog.hide();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void dismiss() {
        if (mAlertDialog != null) {
            try {
                mAlertDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected void onRefresh() {
    }

    /**
     * Inflates the layout and wires the refresh, cancel, add, sort and item-click controls. It
     * fills both sections, sets the view on this builder and creates the dialog. Any exception is
     * only printed, so the returned dialog may be null if setup failed part way.
     */
    public AlertDialog init(ServerListDialogInterface ServerListDialogInterface, QCL_Server Server) {
        try {
            mServer = Server;
            mServerListDialogInterface = ServerListDialogInterface;
            mServerController = ServerControlManager.getInstance(mActivity);
            // The loading dialog is created once here and reused by every showLoadingDialog call.
            mLoadingDialog = mActivity.createTransparentDialog(false, getString(R.string.loading), null);

            // getIdMainContentLayout lets a subclass supply another layout. That layout must still
            // contain every view ID looked up here and in updateView, or setup fails inside the
            // try.
            mViewContent = ((LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(this.getIdMainContentLayout(), null, false);
            mSwipeRefreshLayout = (mViewContent.findViewById(R.id.swipe_refresh_layout));
            mServerListView = (mViewContent.findViewById(R.id.lv_nas));
            mServerListView.setFastScrollEnabled(false);

            // Pull-to-refresh reloads cloud devices when QIDs are stored;
            // refreshServerListFromCloud stops the spinner on every path.
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refreshServerListFromCloud();
                }
            });
            // Filled before the dialog is created, so it opens already populated.
            updateView();

            mViewContent.findViewById(R.id.iv_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAlertDialog.dismiss();
                }
            });
            mViewContent.findViewById(R.id.ll_add_nas).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAddServerDialog();
                }
            });
            mViewContent.findViewById(R.id.iv_sort_others).setOnClickListener(v -> showServerSortMenu());
            // Positions index mServers, which updateView sorts before building the adapter, so a
            // position maps to the profile its row shows.
            mServerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        QCL_Server clickedServer = mServers.get(position);
                        Log.d("Change Nas", clickedServer.getName());
                        // QID profile without a cached service type: let the user
                        // pick which service this device exposes.
                        if (clickedServer != null
                                && clickedServer.getQid() != null
                                && !clickedServer.getQid().isEmpty()
                                && !ServiceTypeProber.isCached(clickedServer.getUniqueID())) {
                            showServiceTypeChooser(clickedServer, /* skipCredentialCheck */ false,
                                    /* ports */ null, /* detailedModelName */ null);
                            return;
                        }
                        Login(clickedServer);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Pads the top and bottom by the system-bar and display-cutout insets and keeps the
            // left and right padding from the layout. It returns CONSUMED so child views don't
            // apply the same insets again.
            ViewCompat.setOnApplyWindowInsetsListener(mViewContent, new OnApplyWindowInsetsListener() {
                @NonNull
                @Override
                public WindowInsetsCompat onApplyWindowInsets(@NonNull View view, @NonNull WindowInsetsCompat insets) {
                    Insets systemBarsAndCutout = insets.getInsets(
                            WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
                    view.setPadding(view.getPaddingLeft(), systemBarsAndCutout.top, view.getPaddingRight(), systemBarsAndCutout.bottom);
                    return WindowInsetsCompat.CONSUMED;
                }
            });

            this.setView(mViewContent);
            mAlertDialog = this.create();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mAlertDialog;
    }

    /**
     * Layout inflated by init. It is protected so a subclass can return another one that uses the
     * same view IDs.
     */
    protected int getIdMainContentLayout() {
        return R.layout.widget_server_login_v2;
    }

    /**
     * Called from rows in the "others" list. These open the menu in multi-server manager mode,
     * which can add pin/unpin; rows in the current section pass false instead.
     */
    @Override
    public void onMoreClick(QCL_Server server) {
        showServerOptionDialog(server, true);
    }

    /**
     * Builds the action list as localized labels and dispatches on the tapped label's text, not
     * its index. The labels added and the strings compared in the click listener must therefore
     * come from the same resources. Actions run on the stored profile fetched by ID rather than on
     * the row object.
     */
    protected void showServerOptionDialog(QCL_Server inputServer, boolean isMultiServerManagerMode) {
        if (inputServer != null) {
            try {
                ListView mListOption;
                ArrayList<String> options = new ArrayList<>();
                QCL_Server sel_server;
                View option_view;

                // Current means this is the same profile as mServer, compared by unique ID.
                boolean isCurrentServer = mServer != null
                        && inputServer.getUniqueID() != null
                        && inputServer.getUniqueID().equals(mServer.getUniqueID());
                sel_server = mServerController.getServer(inputServer.getUniqueID());
                // Connected means either a surveillance context for this ID or the Center session;
                // both get Logout instead of Login.
                boolean isConnectedServer = (mQVRServiceManager.isConnected(inputServer.getUniqueID())
                        || isCenterConnected(inputServer.getUniqueID()));
                // A connected server that isn't the current one is treated as locked and never
                // offered Delete.
                boolean isLockedConnectedServer = !isCurrentServer && isConnectedServer;

                // Example: for an unconnected, non-current server in manager mode the menu reads
                // Login, Pin (or Unpin), Edit, Delete. For the current server with a login session
                // it reads Logout, Edit.
                if (isConnectedServer)
                    options.add(getString(R.string.logout));
                else
                    options.add(getString(R.string.str_login));
                // Pin/unpin is offered only for servers that are not connected.
                if (isMultiServerManagerMode && !isConnectedServer) {
                    boolean pinned = ServerListOrder.isPinned(mActivity, inputServer.getUniqueID());
                    options.add(getString(pinned ? R.string.unpin : R.string.pin));
                }
                options.add(getString(R.string.edit));
                // No Delete for the logged-in current server or another connected server.
                if ((!isCurrentServer || !mQVRServiceManager.hasLoginSession(mServer.getUniqueID()))
                        && !isLockedConnectedServer)
                    options.add(getString(R.string.delete));

                final BottomSheetDialog dialog = new BottomSheetDialog(mActivity);
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);

                option_view = mActivity.getLayoutInflater().inflate(R.layout.widget_options, null);

                mListOption = option_view.findViewById(R.id.lv_list);
                ArrayAdapter mOptionAdapter = new ArrayAdapter(mActivity, R.layout.layout_no_radio_button_single_choose_item, R.id.textView1, options);
                mListOption.setAdapter(mOptionAdapter);
                mListOption.setItemsCanFocus(true);
                mListOption.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                mListOption.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1, int selIndex, long arg3) {
                        String sel = options.get(selIndex);
                        if (sel.equals(getString(R.string.logout))) {
                            showUnifiedLogoutConfirm(sel_server);
                        } else if (sel.equals(getString(R.string.str_login))) {
                            Login(sel_server);
                        } else if (sel.equals(getString(R.string.pin)) || sel.equals(getString(R.string.unpin))) {
                            // pinned is the new state: choosing Pin stores true, choosing Unpin
                            // stores false. updateView then re-sorts the list with that pin
                            // applied.
                            boolean pinned = sel.equals(getString(R.string.pin));
                            ServerListOrder.setPinned(mActivity, inputServer.getUniqueID(), pinned);
                            updateView();
                        } else if (sel.equals(getString(R.string.edit))) {
                            editServerInfo(sel_server, false);
                        } else if (sel.equals(getString(R.string.delete))) {
                            showDeleteServerConfirmAlarm(sel_server);
                        }
                        dialog.dismiss();
                    }
                });

                dialog.setContentView(option_view);
                // Opens the bottom sheet fully expanded so every option is visible without
                // dragging.
                BottomSheets.openExpanded(dialog);
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles the return from the QID sign-in started by signInQID. Result code 10 retries Login
     * with the stored copy of mSignInQIDServer. RESULT_OK only ends the activity's login progress,
     * and any other code reports the attempt as aborted. The list is refreshed afterwards in every
     * case, so devices added by sign-in appear.
     */
    public void handleQidLoginResult(int resultCode, Intent data) {
        try {
            DebugLog.log("[QNAP]---ServerLogin onActivityResult() QID result " + resultCode);
            if (resultCode == 10) {
                Login(mServerController.getServer(mSignInQIDServer.getUniqueID()));
            } else if (mSignInQIDServer != null && mActivity != null) {
                if (resultCode == Activity.RESULT_OK) {
                    mActivity.endLoginProgress();
                } else {
                    mQVRServiceManager.notifyConnectAttemptAborted(mActivity, mSignInQIDServer.getUniqueID());
                }
            }
            updateView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the result of the edit screen. Codes 3 and 2 both refresh after a delete, and 3
     * first logs out the connected session. Every other code needs the edited profile in the
     * "server" extra and returns early without it.
     */
    public void handleEditServerResult(int resultCode, Intent data) {
        try {
            QCL_Server server = (data == null) ? null : (QCL_Server) data.getParcelableExtra("server");

            if (resultCode == 3) {
                if (mQVRServiceManager.isConnected()) {
                    mQVRServiceManager.Logout(new QVRServiceManager.TaskInterface() {
                        public void notifyTaskComplete(Object result) {
                            updateView();
                        }
                    });
                } else {
                    updateView();
                }
                Log.d("Edit Server", "Server deleted, logged out");
            } else if (resultCode == 2) {
                updateView();
                Log.d("Edit Server", "Server deleted");
            } else if (server == null) {
                return;
            } else {
                // The profile is refreshed in the manager only when the edit kept the connection
                // settings. A missing "connection_changed" extra counts as changed, so no refresh
                // happens then.
                if (resultCode == Activity.RESULT_OK && !data.getBooleanExtra("connection_changed", true)) {
                    mQVRServiceManager.refreshServerProfile(server);
                }
                // Editing the active server replaces mServer. If its connection settings changed
                // while connected, the session is logged out so the next login uses the new
                // settings.
                if (resultCode == Activity.RESULT_OK && mServer != null && server.getUniqueID().equals(mServer.getUniqueID())) {
                    mServer = server;
                    if (data.getBooleanExtra("connection_changed", true) && mQVRServiceManager.isConnected()) {
                        QVRServiceManager.TaskInterface task = new QVRServiceManager.TaskInterface() {
                            @Override
                            public void notifyTaskComplete(Object result) {
                            }
                        };
                        mQVRServiceManager.Logout(task);
                    }
                }
                // Code 1 logs straight in when the service type is already cached or locked to
                // legacy surveillance, and probes which services the server offers otherwise.
                if (resultCode == 1) {
                    if (server == null || TextUtils.isEmpty(server.getUniqueID())
                            || ServiceTypeProber.isCached(server.getUniqueID())
                            || ServiceTypeProber.isLegacySurvLocked(server.getUniqueID())) {
                        Login(server);
                    } else {
                        probeAndLoginNewServer(server);
                    }
                }
                updateView();
                Log.d("Edit Server", "Result Code: " + resultCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The menu order is ascending, descending, then last opened. sortModes maps each menu index to
     * the stored mode value, and currentIndex maps back: stored mode 0, or any unknown value,
     * preselects index 2, and mode 2 preselects index 1.
     */
    private void showServerSortMenu() {
        try {
            ArrayList<String> sortModeNames = new ArrayList<>();
            sortModeNames.add(getString(R.string.sort_by_name_ascending));
            sortModeNames.add(getString(R.string.sort_by_name_descending));
            sortModeNames.add(getString(R.string.sort_by_last_opened_time_descending));
            final int[] sortModes = {1, 2, 0};
            int currentMode = ServerListOrder.getSortMode(mActivity);
            int currentIndex = (currentMode == 1) ? 0 : (currentMode == 2 ? 1 : 2);
            CommonFunctions.showSortDialog(mActivity, R.string.str_sort_by, sortModeNames, currentIndex, (dialog, which) -> {
                ServerListOrder.setSortMode(mActivity, sortModes[which]);
                updateView();
                dialog.dismiss();
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks only for the password of a profile that has a username but no saved password. The work
     * is posted to the UI thread so callers on any thread can use it.
     */
    protected void showInputPasswordDialog(final QCL_Server selServer) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    final Dialog viewInputPassword = new Dialog(mActivity);
                    final TextInputEditText mPasswordEt;
                    final SwitchCompat mKeepLoggedInSwitch;
                    final Button mLoginBtn;

                    viewInputPassword.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    viewInputPassword.setContentView(R.layout.widget_input_password);
                    viewInputPassword.setCancelable(false);

                    // The dialog takes the full screen width and half the height; for example, on
                    // a 1080×2400 display the window becomes 1080×1200.
                    Display display = mActivity.getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);

                    WindowManager.LayoutParams params = viewInputPassword.getWindow().getAttributes();
                    params.width = size.x;
                    params.height = (int) (size.y * 0.5);
                    viewInputPassword.getWindow().setAttributes(params);
                    mPasswordEt = (TextInputEditText) viewInputPassword.findViewById(R.id.tiet_input_password);
                    mKeepLoggedInSwitch = (SwitchCompat) viewInputPassword.findViewById(R.id.switch_keep_logged_in);
                    mLoginBtn = (Button) viewInputPassword.findViewById(R.id.btn_input_password_login);
                    ((TextView) viewInputPassword.findViewById(R.id.tv_username)).setText(selServer.getUsername());
                    // Going back hides the keyboard and aborts the attempt, which also puts back
                    // any active server detached for it.
                    viewInputPassword.findViewById(R.id.iv_input_password_back)
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    QCL_ScreenUtil.hideSoftInput(mActivity, mPasswordEt.getWindowToken());
                                    viewInputPassword.dismiss();
                                    abortAttempt(selServer.getUniqueID());
                                }
                            });
                    // The Login button is enabled only while the field holds text; its state
                    // before the first keystroke comes from the layout.
                    mPasswordEt.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            if (mLoginBtn != null) {
                                mLoginBtn.setEnabled(mPasswordEt.getText() != null && !TextUtils.isEmpty(mPasswordEt.getText().toString()));
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });
                    // Saves the password and the keep-logged-in flag ("1" or "0") to the profile
                    // first. It then retries Login with the credential check skipped, so this
                    // prompt does not come back for the same attempt.
                    mLoginBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String password = mPasswordEt.length() > 0 ? mPasswordEt.getText().toString() : "";
                            boolean keepLoggedIn = mKeepLoggedInSwitch.isChecked();

                            selServer.setPassword(password);
                            selServer.setRememberPassword(keepLoggedIn ? "1" : "0");
                            QCL_ScreenUtil.hideSoftInput(mActivity, mPasswordEt.getWindowToken());
                            mServerController.updateServer(selServer.getUniqueID(), selServer);
                            QCL_ScreenUtil.hideSoftInput(mActivity, mPasswordEt.getWindowToken());
                            viewInputPassword.dismiss();
                            Login(selServer, true);
                        }
                    });
                    viewInputPassword.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Asks for username and password together. Login calls it when the profile doesn't remember
     * its password or has no username, and beginCenterLogin calls it when either credential is
     * empty. The entered values and the remember flag are stored on the profile, then Login runs
     * again with the credential check skipped.
     */
    protected void showDialogIsRememberPasswordOFF(final QCL_Server selServer) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Dialog dialog = new Dialog(mActivity);

                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_username_or_password);
                dialog.setCancelable(false);
                if (dialog.getWindow() != null)
                    dialog.getWindow().setBackgroundDrawableResource(R.drawable.round_dialog);
                final EditText editTextUsername = (EditText) dialog.findViewById(R.id.editText_username);
                final EditText editTextUserPassword = (EditText) dialog.findViewById(R.id.editText_userpassword);
                final CheckBox checkBoxRememberPassword = (CheckBox) dialog.findViewById(R.id.checkBox_RememberPassword);
                final TextView showPassword = (TextView)dialog.findViewById(R.id.showpassword_toggle);
                // Switches the field between visible and masked by comparing the label text with
                // the Show string, swaps the label, and moves the cursor back to the end of the
                // text.
                showPassword.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (showPassword.getText().equals(mActivity.getString(R.string.show))) {
                            editTextUserPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                            showPassword.setText(R.string.hide);
                        } else {
                            editTextUserPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            showPassword.setText(R.string.show);
                        }
                        editTextUserPassword.setSelection(editTextUserPassword.getText().length());
                    }
                });

                final String username = selServer.getUsername();
                // The checkbox starts from the stored flag; only the exact string "1" counts as
                // remembered.
                final boolean isRememberPassword = selServer.getDoRememberPassword().equals("1");

                DebugLog.log("[QNAP]---isRememberPassword = " + isRememberPassword);

                editTextUsername.setText(username);
                checkBoxRememberPassword.setChecked(isRememberPassword);

                Button btnSure = (Button) dialog.findViewById(R.id.btn_ok);
                Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);

                btnSure.setText(getString(R.string.login));
                btnSure.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The username is trimmed and the password kept exactly as typed. Empty
                        // fields become empty strings.
                        String username = editTextUsername.length() > 0 ? editTextUsername.getText().toString().trim() : "";
                        String password = (editTextUserPassword != null && editTextUserPassword.length() > 0) ? editTextUserPassword.getText().toString() : "";
                        boolean isRememberPassword = checkBoxRememberPassword.isChecked();

                        selServer.setUsername(username);
                        selServer.setPassword(password);
                        selServer.setRememberPassword(isRememberPassword ? "1" : "0");
                        QCL_ScreenUtil.hideSoftInput(mActivity, editTextUsername.getWindowToken());
                        // The profile is saved before the retry, so Login and the handler read the
                        // new credentials from the store as well as from this object.
                        dialog.cancel();
                        mServerController.updateServer(selServer.getUniqueID(), selServer);
                        Login(selServer, true);
                    }
                });
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        QCL_ScreenUtil.hideSoftInput(mActivity, editTextUsername.getWindowToken());
                        // Cancel aborts the attempt, restoring any detached active server and
                        // notifying the service manager.
                        dialog.cancel();
                        abortAttempt(selServer.getUniqueID());
                    }
                });
                // QidLoginHelper decides how the QID button is presented. Its callback closes the
                // dialog, saves the profile and retries Login with the credential check skipped,
                // the same as the Login button.
                Button btnQid = dialog.findViewById(R.id.btn_login_with_qnap_id);
                QidLoginHelper.wireLoginButton(btnQid, selServer, new Runnable() {
                    @Override
                    public void run() {
                        QCL_ScreenUtil.hideSoftInput(mActivity, editTextUsername.getWindowToken());
                        dialog.cancel();
                        mServerController.updateServer(selServer.getUniqueID(), selServer);
                        Login(selServer, true);
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Reached from Login in multi-server mode when 7 or more servers are already connected. The
     * user can log out every other server, or detach the active one and connect alongside it.
     * Either way Login runs again through reloginAfter once the service manager finishes.
     */
    private void showSwitchOrKeepConnectedDialog(final QCL_Server selServer,
                                                 final boolean skipCheckNetworkAndAutoBackupAirSyn) {
        if (mActivity == null || mActivity.isFinishing() || selServer == null
                || TextUtils.isEmpty(selServer.getUniqueID())) {
            return;
        }
        androidx.appcompat.app.AlertDialog.Builder builder =
                CommonFunctions.createAlertDialogV2(mActivity);
        builder.setTitle(R.string.multi_server_switch_dialog_title)
                .setMessage(R.string.multi_server_switch_dialog_message)
                .setPositiveButton(R.string.multi_server_switch_btn_logout_others, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Replacing the others also clears the stored last-connected list in the
                        // background, so those servers stop being listed from it in the current
                        // section.
                        clearMultiIntentList();
                        mQVRServiceManager.logoutAllExcept(selServer.getUniqueID(),
                                reloginAfter(selServer, skipCheckNetworkAndAutoBackupAirSyn));
                    }
                })
                .setNegativeButton(R.string.multi_server_switch_btn_keep_connected, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mQVRServiceManager.detachActiveServerForSwitch(
                                reloginAfter(selServer, skipCheckNetworkAndAutoBackupAirSyn));
                    }
                })
                // Back-press / outside touch counts as declining the login.
                .setOnCancelListener(dialog -> onLoginDeclined(selServer));
        // Built with the shared V2 alert style; dismissing it by back press or an outside touch
        // goes through onLoginDeclined.
        builder.show();
    }

    /** Offers keeping the current server connected alongside {@code selServer} or replacing it. */
    private void showMultiServerOrReplaceDialog(final QCL_Server selServer,
                                                final boolean skipCheckNetworkAndAutoBackupAirSyn) {
        if (mActivity == null || mActivity.isFinishing() || selServer == null
                || TextUtils.isEmpty(selServer.getUniqueID())) {
            return;
        }
        // Reached from Login in multi-server mode when exactly 1 server is connected. The two
        // option cards in the inflated layout do the work, and the dialog's own button only
        // cancels.
        android.view.View body = android.view.LayoutInflater.from(mActivity)
                .inflate(R.layout.dialog_multi_server_choice, null);
        androidx.appcompat.app.AlertDialog.Builder builder =
                CommonFunctions.createAlertDialogV2(mActivity);
        builder.setTitle(R.string.multi_server_add_dialog_title)
                .setView(body)
                .setCancelable(true)
                .setNegativeButton(R.string.cancel,
                        (dialog, which) -> onLoginDeclined(selServer))
                .setOnCancelListener(dialog -> onLoginDeclined(selServer));
        // Hold a reference to dismiss on option tap before kicking off the follow-up login.
        androidx.appcompat.app.AlertDialog dialog = builder.create();
        // Option views are looked up defensively; if the layout lacks one, that choice simply
        // isn't offered.
        android.view.View optionMulti = body.findViewById(R.id.IDCARD_MS_MULTI);
        if (optionMulti != null) {
            optionMulti.setOnClickListener(v -> {
                dialog.dismiss();
                mQVRServiceManager.detachActiveServerForSwitch(
                        reloginAfter(selServer, skipCheckNetworkAndAutoBackupAirSyn));
            });
        }
        android.view.View optionReplace = body.findViewById(R.id.IDCARD_MS_REPLACE);
        if (optionReplace != null) {
            optionReplace.setOnClickListener(v -> {
                dialog.dismiss();
                clearMultiIntentList();
                mQVRServiceManager.logoutAllExcept(selServer.getUniqueID(),
                        reloginAfter(selServer, skipCheckNetworkAndAutoBackupAirSyn));
            });
        }
        dialog.show();
    }

    /** Clears the persisted list of last-connected servers in the background. */
    private void clearMultiIntentList() {
        if (mActivity == null) return;
        final Context appCtx = mActivity.getApplicationContext();
        QVRServiceManager.SINGLE_TASK_EXECUTOR.execute(
                () -> QVRAppSettings.clearLastConnectedServerIDs(appCtx));
    }

    /**
     * Continuation handed to the manager's logout and detach calls. When it runs, Login starts
     * over for the same server with a new attempt id and re-checks every branch against the
     * changed manager state. It is dropped if the activity is finishing or destroyed by then.
     */
    private QVRServiceManager.TaskInterface reloginAfter(final QCL_Server selServer,
                                                         final boolean skipCheckNetworkAndAutoBackupAirSyn) {
        return new QVRServiceManager.TaskInterface() {
            @Override
            public void notifyTaskComplete(Object result) {
                if (mActivity == null || mActivity.isFinishing() || mActivity.isDestroyed()) {
                    return;
                }
                Login(selServer, skipCheckNetworkAndAutoBackupAirSyn);
            }
        };
    }

    /**
     * Center login branch: re-enters the current Center, starts a fresh Center
     * login, or asks to log out the other servers first.
     */
    private void handleCenterLogin(final QCL_Server server) {
        if (mActivity != null) {
            // The activity's loading dialog is raised before any branch, so the screen shows
            // activity while the Center decision is made.
            mActivity.showLoadingDialog(false, null);
        }
        if (isCurrentCenter(server)) {
            enterCurrentCenter();
            return;
        }
        // Reaching this line means the selected server isn't the current Center. So any
        // surveillance session, or a Center session for another server, means other sessions must
        // be closed first.
        boolean survOccupied = mQVRServiceManager.hasSurveillanceSession()
                || CenterSessionStore.isLoggedIn();
        if (!survOccupied) {
            startCenterLoginFlow(server);
            return;
        }
        // Other sessions are active: ask to log them out first.
        showCenterLogoutOthersDialog(server);
    }

    /** Bumps the flow generation so late probe callbacks of an older flow are dropped. */
    private void startCenterLoginFlow(final QCL_Server server) {
        mCenterFlowGen++;
        final int gen = mCenterFlowGen;
        // Uses the attempt id that Login just began, so a later failure can check that it still
        // belongs to the newest attempt.
        mCenterFlowAttempt = mConnectAttempt;
        // A profile without a QID skips the endpoint probe and logs in with its stored host at
        // once.
        final boolean hasQid = (server != null) && server.getQid() != null && !server.getQid().isEmpty();
        if (!hasQid) {
            // No QID on profile: log in directly with the profile's own host.
            applyCenterSslPort(server, /* discoveredPort */ null);
            beginCenterLogin(server);
            return;
        }
        // Show the "Connecting to your server" progress dialog before the probe fires.
        mCenterLoginCancelled = false;
        showLoginProgressDialog(server, /* centerBranch */ true);
        updateLoginProgressStatus(R.string.connecting_to_server);
        // The probe looks for a reachable Center endpoint. Its callback is ignored once a newer
        // flow has bumped the generation, the activity is going away, or the user cancelled.
        ServiceTypeProber.probeReachableEndpoint(server, ServerServiceType.CENTER, reachable -> {
            if (gen != mCenterFlowGen
                    || mActivity == null || mActivity.isFinishing()
                    || mCenterLoginCancelled) {
                return;
            }
            if (reachable == null) {
                dismissLoginProgressDialog();
                DebugLog.logE("Center login: no reachable endpoint");
                showCenterLoginFailure(server);
                return;
            }
            // The probed host becomes both the host and the last-connect address, so the list row
            // shows it afterwards. The probed port then feeds the SSL port choice.
            server.setHost(reachable.host);
            server.setLastConnectAddr(reachable.host);
            applyCenterSslPort(server, reachable.port);
            updateLoginProgressStatus(R.string.authenticating);
            beginCenterLogin(server);
        });
    }

    /**
     * Center version of the connection-method selector. Either choice saves the profile and
     * restarts the whole Center flow. A cancel leaves the progress dialog and the running flow as
     * they are.
     */
    private void showCenterConnectionMethodChooser(final QCL_Server server) {
        ConnectionMethodChooser.show(mActivity, server, true, new ConnectionMethodChooser.Callback() {
            @Override
            public void onAutoPicked() {
                ConnectionMethodChooser.applyAutoPick(server);
                persistAndRestartCenterLogin(server);
            }

            @Override
            public void onMethodPicked(ConnectMethod method) {
                ConnectionMethodChooser.applyPick(server, method);
                persistAndRestartCenterLogin(server);
            }

            @Override
            public void onCancelled() {
            }
        });
    }

    /**
     * Saves without changing the list order, then marks the running flow cancelled and closes its
     * progress dialog so that flow's late callbacks are dropped. The restarted flow bumps the
     * generation and clears the cancel flag again when it shows its own progress dialog.
     */
    private void persistAndRestartCenterLogin(QCL_Server server) {
        QBW_ServerController controller = ServerControlManager.getInstance(mActivity);
        if (controller != null) {
            controller.updateServerNoChangeOrderToDB(server.getUniqueID(), server);
        }
        mCenterLoginCancelled = true;
        dismissLoginProgressDialog();
        startCenterLoginFlow(server);
    }

    /**
     * Posted to the UI thread so probe and login callbacks can call it from any thread. If the
     * dialog has been dismissed the label is null and the update is skipped.
     */
    private void updateLoginProgressStatus(int resId) {
        if (mActivity == null) return;
        mActivity.runOnUiThread(() -> {
            if (mLoginProgressStatus != null) {
                mLoginProgressStatus.setText(resId);
            }
        });
    }

    /**
     * True only when the stored Center session belongs to this profile's unique ID. A null server
     * or ID is never current.
     */
    private boolean isCurrentCenter(QCL_Server server) {
        if (server == null || server.getUniqueID() == null) return false;
        CenterSession s = CenterSessionStore.get();
        return s != null && s.getServerID() != null
                && server.getUniqueID().equals(s.getServerID());
    }

    /** Land on the Center function after an already-live Center session is re-selected. */
    private void enterCurrentCenter() {
        dismissAndEnterCamera();
    }

    /**
     * Function to switch to after a Center login. Stored as a field because the
     * login is asynchronous and its result arrives later.
     */
    public void setCenterLandingFunction(int functionId) {
        mCenterLandingFunctionId = functionId;
    }

    /** Dismiss the dialog then switch to the Center landing function. */
    private void dismissAndEnterCamera() {
        if (mAlertDialog != null) {
            try { mAlertDialog.dismiss(); } catch (Exception e) { e.printStackTrace(); }
        }
        // mActivity is declared as this class, so the check only fails when it is null. The
        // landing function id stays 0 unless setCenterLandingFunction was called earlier.
        if (mActivity instanceof MainNavigationDrawerActivity) {
            ((MainNavigationDrawerActivity) mActivity)
                    .switchChildFragmentByFunctionId(mCenterLandingFunctionId);
        }
    }

    /**
     * Drops pending launch extras for {@code server} and ends the login progress
     * so the user is not left with a stale "logging in" state.
     */
    private void onLoginDeclined(QCL_Server server) {
        if (mActivity != null && server != null) {
            // Both steps tolerate a missing server: launch extras are dropped only for a known
            // server, but the login progress always ends.
            mActivity.dropLaunchExtrasFor(server.getUniqueID());
        }
        if (mActivity != null) {
            mActivity.endLoginProgress();
        }
    }

    /** Asks to log out the other servers before logging in to the Center. */
    private void showCenterLogoutOthersDialog(final QCL_Server selServer) {
        if (mActivity == null || mActivity.isFinishing()) return;
        androidx.appcompat.app.AlertDialog.Builder builder =
                CommonFunctions.createAlertDialogV2(mActivity);
        builder.setTitle(R.string.center_login_logout_others_title)
                .setMessage(R.string.center_login_logout_others_message)
                .setPositiveButton(R.string.center_login_btn_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logoutAllThenBeginCenterLogin(selServer);
                    }
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> onLoginDeclined(selServer))
                .setOnCancelListener(dialog -> onLoginDeclined(selServer));
        builder.show();
    }

    /** Asks to leave the active Center before logging in to another server. */
    private void showCenterMustLogoutBeforeSurvDialog(final QCL_Server selServer,
                                                      final boolean skipCheckNetworkAndAutoBackupAirSyn) {
        if (mActivity == null || mActivity.isFinishing()) return;
        // A missing name becomes an empty string so the formatted message never shows "null".
        final String serverName = (selServer.getName() != null) ? selServer.getName() : "";
        androidx.appcompat.app.AlertDialog.Builder builder =
                CommonFunctions.createAlertDialogV2(mActivity);
        builder.setTitle(R.string.center_active_logout_required_title)
                .setMessage(mActivity.getString(R.string.center_active_logout_required_message, serverName))
                .setPositiveButton(R.string.center_active_logout_required_continue,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clear the Center auto-connect registry, then retry the login.
                                CenterAutoConnect.clearAndPurgeRegistry(mActivity);
                                updateView();
                                Login(selServer, skipCheckNetworkAndAutoBackupAirSyn);
                            }
                        })
                .setNegativeButton(R.string.cancel, (dialog, which) -> onLoginDeclined(selServer))
                .setOnCancelListener(dialog -> onLoginDeclined(selServer));
        builder.show();
    }

    /**
     * Offers to create a peer profile derived from {@code source}; the source
     * profile is untouched. "Don't ask again" marks the offer dismissed.
     */
    private void showMigrationOfferDialog(final QCL_Server source,
                                          final MigrationInfo opt) {
        if (mActivity == null || mActivity.isFinishing()) return;
        // The peer label falls back to the surveillance button text. The source label prefers the
        // firmware display name that mLoginHandler stores in metadata after a login, then the
        // profile name, then an empty string.
        String peerName = (opt.getPeerDisplayName() != null && !opt.getPeerDisplayName().isEmpty())
                ? opt.getPeerDisplayName()
                : mActivity.getString(R.string.service_type_chooser_btn_surveillance);
        Object metaModel = source.getMetaData("service_type_fw_display_name");
        String surv = (metaModel instanceof String && !((String) metaModel).isEmpty())
                ? (String) metaModel
                : (source.getName() != null ? source.getName() : "");

        final CheckBox dontAsk = new CheckBox(mActivity);
        dontAsk.setText(R.string.migration_offer_dont_ask);

        LinearLayout body = new LinearLayout(mActivity);
        body.setOrientation(LinearLayout.VERTICAL);
        // 20 dp converted to pixels; for example, density 2.0 gives 40 px padding on the sides and
        // 20 px on top.
        int pad = (int) (20 * mActivity.getResources().getDisplayMetrics().density);
        body.setPadding(pad, pad / 2, pad, 0);
        body.addView(dontAsk);

        // Create: builds the peer profile from the source. The toast and the list refresh appear
        // only when a profile was returned. The don't-ask box is honoured whichever button is
        // pressed.
        DialogInterface.OnClickListener leadIn = (dialog, which) -> {
            QBW_ServerController controller =
                    ServerControlManager.getInstance(mActivity);
            String sourceName = source.getName() != null ? source.getName() : "";
            String peerProductName = mActivity.getString(R.string.migration_peer_profile_name_suffix,
                    sourceName, peerName);
            if (MigrationPeerProfiles.createPeerProfile(
                    controller, source, opt.getPeerPrefix(), opt.getPeerDisplayName(),
                    peerProductName) != null) {
                Toast.makeText(mActivity,
                        mActivity.getString(R.string.migration_offer_created_toast, peerProductName),
                        Toast.LENGTH_LONG).show();
                updateView();
            }
            if (dontAsk.isChecked()) {
                MigrationDetector.markOfferDismissed(source, controller);
            }
        };
        CommonFunctions.createAlertDialogV2(mActivity)
                .setTitle(R.string.migration_offer_title)
                .setMessage(mActivity.getString(R.string.migration_offer_message, surv, peerName))
                .setView(body)
                .setPositiveButton(R.string.migration_offer_btn_create, leadIn)
                .setNegativeButton(R.string.migration_offer_btn_dismiss, (dialog, which) -> {
                    if (dontAsk.isChecked()) {
                        MigrationDetector.markOfferDismissed(
                                source, ServerControlManager.getInstance(mActivity));
                    }
                })
                .show();
    }

    /**
     * Asks to log out the conflicting server before connecting to {@code selServer}.
     */
    private void showMigrationMutualExclusionDialog(final QCL_Server selServer,
                                                    final String conflictServerUniqueId,
                                                    final boolean skipCheckNetworkAndAutoBackupAirSyn) {
        if (mActivity == null || mActivity.isFinishing()) return;
        // Conflict and target names fall back to empty strings, so the message formats even if the
        // conflicting profile is no longer known.
        QCL_Server conflict = mQVRServiceManager.getServer(conflictServerUniqueId);
        String conflictName = (conflict != null && conflict.getName() != null)
                ? conflict.getName() : "";
        String selName = (selServer.getName() != null) ? selServer.getName() : "";
        androidx.appcompat.app.AlertDialog.Builder builder =
                CommonFunctions.createAlertDialogV2(mActivity);
        builder.setTitle(R.string.migration_exclusion_title)
                .setMessage(mActivity.getString(R.string.migration_exclusion_message,
                        conflictName, selName))
                .setPositiveButton(R.string.migration_exclusion_btn_logout_connect,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the conflicting server is logged out; Login then retries
                                // the selected server from the start.
                                mQVRServiceManager.logoutServer(conflictServerUniqueId,
                                        reloginAfter(selServer, skipCheckNetworkAndAutoBackupAirSyn));
                            }
                        })
                .setNegativeButton(R.string.cancel, (dialog, which) -> onLoginDeclined(selServer))
                .setOnCancelListener(dialog -> onLoginDeclined(selServer));
        builder.show();
    }

    /**
     * Logs out all servers, then starts the Center login flow once the
     * logout has completed.
     */
    private void logoutAllThenBeginCenterLogin(final QCL_Server selServer) {
        mQVRServiceManager.logoutAllForCenterSwitch(
                new QVRServiceManager.TaskInterface() {
                    @Override
                    public void notifyTaskComplete(Object result) {
                        if (mActivity == null || mActivity.isFinishing()) return;
                        // Drop the disconnected contexts, the last-connected list and
                        // the Center auto-connect registry before the Center login.
                        mQVRServiceManager.purgeDisconnectedContexts();
                        QVRAppSettings.clearLastConnectedServerIDs(mActivity);
                        CenterAutoConnect.clearAndPurgeRegistry(mActivity);
                        updateView();
                        // Runs only after the logout completes and the registries are cleared. It
                        // starts a new Center flow generation, so callbacks of any earlier flow
                        // are dropped.
                        startCenterLoginFlow(selServer);
                    }
                });
    }

    /**
     * Performs the Center authentication. If either credential is missing it diverts to the
     * credential dialog. That dialog's Login(…, true) comes back here through the Center branch of
     * Login. The generation is captured after startCenterLoginFlow bumped it, and the same
     * staleness test is handed to loginAndAttach as its cancel check.
     */
    private void beginCenterLogin(final QCL_Server selServer) {
        if (mActivity == null || mActivity.isFinishing() || mActivity.isDestroyed()) return;
        if (TextUtils.isEmpty(selServer.getUsername())
                || TextUtils.isEmpty(selServer.getPassword())) {
            dismissLoginProgressDialog();
            showDialogIsRememberPasswordOFF(selServer);
            return;
        }
        // Callbacks of a superseded flow (gen changed) or a cancelled login are ignored.
        if (mLoginProgressDialog == null || !mLoginProgressDialog.isShowing()) {
            mCenterLoginCancelled = false;
            showLoginProgressDialog(selServer, /* centerBranch */ true);
        }
        updateLoginProgressStatus(R.string.authenticating);
        final String uid = selServer.getUniqueID();
        final int gen = mCenterFlowGen;
        CenterAutoConnect.loginAndAttach(
                mActivity, selServer,
                new CenterAutoConnect.LoginCallback() {
                    @Override
                    public void onSuccess() {
                        // A stale or cancelled success still closes the progress dialog but does
                        // nothing else.
                        if (gen != mCenterFlowGen
                                || mActivity == null || mActivity.isFinishing()
                                || mCenterLoginCancelled) {
                            dismissLoginProgressDialog();
                            return;
                        }
                        dismissLoginProgressDialog();
                        // The Center type is staged and then committed as cached, so later taps on
                        // this profile go straight to handleCenterLogin without probing.
                        ServiceTypeProber.setPending(uid, ServerServiceType.CENTER);
                        ServiceTypeProber.commitPending(uid);
                        Toast.makeText(mActivity,
                                R.string.center_login_success,
                                Toast.LENGTH_LONG).show();
                        dismissAndEnterCamera();
                    }

                    @Override
                    public void onFailure(String reason) {
                        // The dialog is closed on every failure, but the error appears only for
                        // the current, uncancelled flow.
                        dismissLoginProgressDialog();
                        DebugLog.logE("CenterAuthApi.login failed: " + reason);
                        if (gen != mCenterFlowGen
                                || mActivity == null || mActivity.isFinishing()
                                || mCenterLoginCancelled) return;
                        showCenterLoginFailure(selServer);
                    }
                },
                () -> gen != mCenterFlowGen || mCenterLoginCancelled);
    }


    /**
     * The error dialog is always shown, but the abort notice goes out only if no newer connect
     * attempt began after this Center flow started.
     */
    private void showCenterLoginFailure(QCL_Server selServer) {
        showMessageAlarm(getServerDisplayName(selServer), getString(R.string.str_connect_fail_recommend_you_use_other_connection));
        if (mQVRServiceManager.isLatestConnectAttempt(mCenterFlowAttempt)) {
            mQVRServiceManager.notifyConnectAttemptAborted(mActivity, selServer.getUniqueID());
        }
    }

    /**
     * Probes which services a new server exposes, then logs in with the single
     * found service or lets the user choose when both are available.
     */
    private void probeAndLoginNewServer(final QCL_Server selServer) {
        if (mActivity == null || mActivity.isFinishing()) return;
        // The modal detecting dialog stays up until the probe's callback closes it.
        showServiceProbeProgress();
        ServiceTypeProber.probeAsync(selServer,
                new ServiceTypeProber.Callback() {
                    @Override
                    public void onResult(EnumSet<ServerServiceType> types,
                                         Map<ServerServiceType, String> ports,
                                         String detailedModelName) {
                        dismissServiceProbeProgress();
                        // The probe dialog is closed before this check, so even a result that
                        // arrives after the activity finishes doesn't leave it open.
                        if (mActivity == null || mActivity.isFinishing()) return;
                        // Marked as probed before branching, so a later Login skips the probe for
                        // this profile even when no type ends up cached.
                        ServiceTypeProber.markProbed(selServer.getUniqueID());
                        boolean hasSurv = types.contains(ServerServiceType.SURVEILLANCE);
                        boolean hasCenter = types.contains(ServerServiceType.CENTER);
                        if (hasSurv && hasCenter) {
                            // Both services found: let the user choose.
                            showServiceTypeChooser(selServer,
                                    /* skipCredentialCheck */ false, ports, detailedModelName);
                            return;
                        }
                        // Single service: use it and apply its discovered port before login.
                        ServerServiceType chosen = hasCenter
                                ? ServerServiceType.CENTER
                                : ServerServiceType.SURVEILLANCE;
                        ServiceTypeProber.setPending(selServer.getUniqueID(), chosen);
                        // A missing port entry for the chosen type is ignored by
                        // applyDiscoveredPort. Login then reads the pending type staged here.
                        applyDiscoveredPort(selServer, ports.get(chosen));
                        Login(selServer);
                    }
                });
    }

    /**
     * Switches the profile to SSL on the resolved Center port. A QID profile
     * without a host gets its first LAN IP, or else its myQNAPcloud DDNS name.
     */
    private void applyCenterSslPort(QCL_Server server, String discoveredPort) {
        if (server == null) return;

        // resolveCenterSslPort combines the discovered port with the profile's ports. The result
        // is written below to the port and to both user-input slots.
        String chosenPort = CenterStreamUrls.resolveCenterSslPort(server, discoveredPort);

        String existingHost = server.getHost();
        // A host is filled in only for a QID profile that has none. A LAN IP wins over the cloud
        // DDNS name, and the host stays empty if neither exists.
        if (TextUtils.isEmpty(existingHost) && !TextUtils.isEmpty(server.getQid())) {
            String lanIp = pickFirstLanIp(server);
            String myQCDdns = pickMyQnapCloudDdns(server);
            String pick = !TextUtils.isEmpty(lanIp) ? lanIp : myQCDdns;
            if (!TextUtils.isEmpty(pick)) {
                server.setHost(pick);
            }
        }

        DebugLog.log("applyCenterSslPort uid=" + server.getUniqueID()
                + " host=" + server.getHost() + " (was " + existingHost + ")"
                + " chosenPort=" + chosenPort
                + " (internalHttps=" + server.getInternalHttpsPort()
                + " externalHttps=" + server.getExternalHttpsPort()
                + " systemSSL=" + server.getSystemSSLPort()
                + " discovered=" + discoveredPort + ")");
        // SSL is forced on because the port chosen here is an SSL port.
        server.setSSL("1");
        server.setPort(chosenPort);
        // Write both user-input port slots so either read order sees the Center port.
        server.setUserInputInternalPort(chosenPort);
        server.setUserInputExternalPort(chosenPort);
        // A failed save is only logged. The in-memory profile keeps the new values for the login
        // that follows.
        try {
            mQVRServiceManager.getServerController().updateServer(server.getUniqueID(), server);
        } catch (Exception e) {
            DebugLog.log("applyCenterSslPort: updateServer failed " + e);
        }
    }

    /**
     * Pick the first usable LAN IP from the server's local IP map. Skips
     * loopback, link-local and IPv6 addresses.
     */
    private static String pickFirstLanIp(QCL_Server server) {
        if (server == null) return null;
        HashMap<String, String> local = server.getLocalIP();
        if (local == null || local.isEmpty()) return null;
        for (String ip : local.values()) {
            if (ip == null || ip.isEmpty()) continue;
            if (ip.startsWith("127.")) continue;
            if (ip.startsWith("169.254.")) continue;
            if (ip.contains(":")) continue;  // IPv6
            return ip;
        }
        return null;
    }

    /**
     * Returns the first DDNS entry containing "myqnapcloud" or "mycloudnas";
     * null if none.
     */
    private static String pickMyQnapCloudDdns(QCL_Server server) {
        if (server == null) return null;
        ArrayList<String> ddnsList = server.getDdnsList();
        if (ddnsList == null) return null;
        for (String ddns : ddnsList) {
            if (ddns == null) continue;
            // Lowercased with Locale.US so the match doesn't depend on the device language; the
            // entry is returned in its original casing.
            String lower = ddns.toLowerCase(Locale.US);
            if (lower.contains("myqnapcloud") || lower.contains("mycloudnas")) {
                return ddns;
            }
        }
        return null;
    }

    /**
     * Apply a discovered port to the user-input internal port, and to the
     * external port when that one is empty. Does nothing when either slot
     * already holds the discovered port.
     */
    private void applyDiscoveredPort(QCL_Server server, String discoveredPort) {
        if (server == null || discoveredPort == null || discoveredPort.isEmpty()) return;
        // Example: internal "8080", external empty, discovered "443". Internal becomes 443 and
        // external is filled with 443 as well. Had external been "8443", it would stay 8443. Had
        // either slot already held 443, nothing would change.
        if (discoveredPort.equals(server.getUserInputInternalPort())
                || discoveredPort.equals(server.getUserInputExternalPort())) return;
        server.setUserInputInternalPort(discoveredPort);
        if (server.getUserInputExternalPort() == null
                || server.getUserInputExternalPort().isEmpty()) {
            server.setUserInputExternalPort(discoveredPort);
        }
        try {
            mQVRServiceManager.getServerController()
                    .updateServer(server.getUniqueID(), server);
        } catch (Exception e) {
            DebugLog.log("applyDiscoveredPort: updateServer failed " + e);
        }
    }


    /**
     * Modal "detecting service type" dialog shown while probeAsync runs; kept in a field so the
     * probe callback can close it.
     */
    private Dialog mServiceProbeDialog = null;

    /**
     * Any earlier instance is dismissed first, so at most one is open and the field always refers
     * to the visible one.
     */
    private void showServiceProbeProgress() {
        dismissServiceProbeProgress();
        if (mActivity == null || mActivity.isFinishing()) return;
        androidx.appcompat.app.AlertDialog.Builder progress =
                CommonFunctions.createAlertDialogV2(mActivity);
        progress.setMessage(R.string.service_type_detecting)
                .setCancelable(false);
        mServiceProbeDialog = progress.create();
        try { mServiceProbeDialog.show(); } catch (Exception e) { e.printStackTrace(); }
    }

    private void dismissServiceProbeProgress() {
        if (mServiceProbeDialog != null) {
            try { mServiceProbeDialog.dismiss(); } catch (Exception e) { e.printStackTrace(); }
            mServiceProbeDialog = null;
        }
    }

    /**
     * Lets the user choose between surveillance and Center for {@code selServer}.
     * The choice is staged via {@link ServiceTypeProber#setPending} and the login
     * then runs through {@link #Login(QCL_Server, boolean)}. {@code ports} may be
     * null; it is only used for port hints.
     *
     * @param detailedModelName model name used for the surveillance card title.
     */
    private void showServiceTypeChooser(final QCL_Server selServer,
                                        final boolean skipCheckNetworkAndAutoBackupAirSyn,
                                        final Map<ServerServiceType, String> ports,
                                        final String detailedModelName) {
        if (mActivity == null || mActivity.isFinishing()) {
            DebugLog.log("ServerListDialog: chooser skipped, mActivity null/finishing");
            return;
        }
        android.view.View body = android.view.LayoutInflater.from(mActivity)
                .inflate(R.layout.dialog_service_type_chooser, null);
        // The subtitle shows the profile name and host; missing values become empty strings.
        android.widget.TextView subtitle = body.findViewById(R.id.IDTV_CHOOSER_SUBTITLE);
        if (subtitle != null) {
            String name = (selServer.getName() != null) ? selServer.getName() : "";
            String host = (selServer.getHost() != null) ? selServer.getHost() : "";
            subtitle.setText(mActivity.getString(R.string.service_type_chooser_subtitle, name, host));
        }
        // Surveillance card title names the detected product.
        android.widget.TextView survTitle =
                body.findViewById(R.id.IDTV_CHOOSER_SURVEILLANCE_TITLE);
        if (survTitle != null) {
            survTitle.setText(
                    ServerServiceType.productName(
                            ServerServiceType.SURVEILLANCE, detailedModelName));
        }

        androidx.appcompat.app.AlertDialog.Builder builder =
                CommonFunctions.createAlertDialogV2(mActivity);
        builder.setTitle(R.string.service_type_chooser_title)
                .setView(body)
                .setCancelable(true)
                .setNegativeButton(R.string.cancel,
                        (dialog, which) -> onLoginDeclined(selServer))
                .setOnCancelListener(dialog -> onLoginDeclined(selServer));

        // The dialog is created before the option cards are wired, so each card's handler can
        // dismiss it before starting the login.
        androidx.appcompat.app.AlertDialog dialog = builder.create();
        android.view.View optionSurv = body.findViewById(R.id.IDCARD_CHOOSER_SURVEILLANCE);
        if (optionSurv != null) {
            // Surveillance: stages the type, applies the probed surveillance port when ports are
            // known, then calls Login, which reads the pending type before the cached one.
            optionSurv.setOnClickListener(v -> {
                DebugLog.log("ServerListDialog: chooser picked SURVEILLANCE");
                ServiceTypeProber.setPending(selServer.getUniqueID(),
                        ServerServiceType.SURVEILLANCE);
                if (ports != null) {
                    applyDiscoveredPort(selServer, ports.get(ServerServiceType.SURVEILLANCE));
                }
                dialog.dismiss();
                Login(selServer, skipCheckNetworkAndAutoBackupAirSyn);
            });
        }
        android.view.View optionCenter = body.findViewById(R.id.IDCARD_CHOOSER_CENTER);
        if (optionCenter != null) {
            // Center: stages the type and sets up the SSL port and host. Login then sees the
            // pending CENTER and goes to handleCenterLogin.
            optionCenter.setOnClickListener(v -> {
                DebugLog.log("ServerListDialog: chooser picked CENTER");
                ServiceTypeProber.setPending(selServer.getUniqueID(),
                        ServerServiceType.CENTER);
                // The discovered Center port is used only for SSL profiles.
                applyCenterSslPort(selServer,
                        ports != null && selServer.isSSL()
                                ? ports.get(ServerServiceType.CENTER)
                                : null);
                dialog.dismiss();
                Login(selServer, skipCheckNetworkAndAutoBackupAirSyn);
            });
        }
        DebugLog.log("ServerListDialog: chooser show()");
        dialog.show();
    }

    /** Logs in without skipping the credential check. */
    public void Login(final QCL_Server selServer) {
        Login(selServer, false);
    }

    /**
     * Runs an ordered chain of checks, each of which may hand off to a dialog, probe or logout and
     * return. The order is: Center type, unknown type, an active Center to leave, another active
     * server without a session for this one, missing credentials, and no network. Only then does
     * it show progress, build a QVRStationAPI and a fresh handler, and call NASLoginWithUDP. The
     * skip flag only bypasses the credential prompts; re-entries after a prompt set it.
     */
    public void Login(final QCL_Server selServer, final boolean skipCheckNetworkAndAutoBackupAirSyn) {
        try {
            // A new attempt id lets callbacks of earlier attempts be recognised as stale.
            mConnectAttempt = mQVRServiceManager.beginConnectAttempt();
            final int connectAttempt = mConnectAttempt;
            ServerServiceType serviceType = null;
            if (selServer != null && !TextUtils.isEmpty(selServer.getUniqueID())) {
                // A pending type staged by the chooser or the probe wins over the cached one.
                serviceType = ServiceTypeProber.getPending(selServer.getUniqueID());
                if (serviceType == null) {
                    serviceType = ServiceTypeProber.getCached(selServer.getUniqueID());
                }
            }
            if (serviceType == ServerServiceType.CENTER) {
                handleCenterLogin(selServer);
                return;
            }
            // Servers whose service type is still unknown are probed first.
            if (selServer != null
                    && !TextUtils.isEmpty(selServer.getUniqueID())
                    && !ServiceTypeProber.isCached(selServer.getUniqueID())
                    && !ServiceTypeProber.isProbed(selServer.getUniqueID())
                    && !ServiceTypeProber.isLegacySurvLocked(selServer.getUniqueID())) {
                probeAndLoginNewServer(selServer);
                return;
            }
            // An active Center must be left before logging in to another server.
            if (CenterSessionStore.isLoggedIn() && selServer != null
                    && !isCurrentCenter(selServer)) {
                showCenterMustLogoutBeforeSurvDialog(selServer, skipCheckNetworkAndAutoBackupAirSyn);
                return;
            }
            // Another server is active and this one has no session yet.
            if (mQVRServiceManager.getQVRStationAPI() != null
                    && !mQVRServiceManager.hasLoginSession(selServer.getUniqueID())) {
                int localAlreadyConnected = mQVRServiceManager.getConnectedServerCount();
                if (mQVRServiceManager.isMultiServerModeEnabled()) {
                    if (localAlreadyConnected >= 7) {
                        showSwitchOrKeepConnectedDialog(selServer, skipCheckNetworkAndAutoBackupAirSyn);
                    } else if (localAlreadyConnected == 1) {
                        showMultiServerOrReplaceDialog(selServer, skipCheckNetworkAndAutoBackupAirSyn);
                    } else {
                        mQVRServiceManager.detachActiveServerForSwitch(
                                reloginAfter(selServer, skipCheckNetworkAndAutoBackupAirSyn));
                    }
                } else {
                    if (localAlreadyConnected >= 1) {
                        mQVRServiceManager.logoutAllExcept(selServer.getUniqueID(),
                                reloginAfter(selServer, skipCheckNetworkAndAutoBackupAirSyn));
                    } else {
                        mQVRServiceManager.detachActiveServerForSwitch(
                                reloginAfter(selServer, skipCheckNetworkAndAutoBackupAirSyn));
                    }
                }
                return;
            }
            // QID login profiles never get the username and password prompts.
            if (!skipCheckNetworkAndAutoBackupAirSyn
                    && !QidLoginHelper.isQidLoginProfile(selServer)) {
                // A username without a password asks only for the password; remember-off or an
                // empty username asks for both.
                if (!selServer.getUsername().isEmpty() && selServer.getPassword().isEmpty()) {
                    //Input Password
                    showInputPasswordDialog(selServer);
                    return;
                } else if (!selServer.getDoRememberPassword().equals("1") || selServer.getUsername().isEmpty()) {
                    //Remember Password OFF or no username
                    showDialogIsRememberPasswordOFF(selServer);
                    return;
                }
            }
            // needCheckNetwork decides per profile whether a connectivity check is needed. A
            // failed check shows a toast and aborts the attempt.
            if (QBW_NetworkUtil.needCheckNetwork(selServer)) {
                if (!QCL_NetworkCheck.networkIsAvailable(mActivity)) {
                    Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
                    abortAttempt(selServer.getUniqueID());
                    return;
                }
            }

            if (mActivity == null) {
                Log.e("Login", "Server is null");
                return;
            }
            DebugLog.log("[QNAP]---Login selServer:" + selServer.getName());
            // Tracking is reset before the handler starts, because the pending server, method name
            // and cancel flag belong only to this attempt.
            showLoginProgressDialog(selServer);
            mPendingLoginServer = selServer;
            clearPendingConnectionMethodName();
            mCancelLogin = false;

            selServer.cleanAlreadyConnectList();
            selServer.cleanConnectList();

            if (mNasLoginHandler != null) {
                mNasLoginHandler = null;
            }

            QVRStationAPI temp_api = new QVRStationAPI(mActivity, selServer);

            // A new handler is built around this attempt's API object. The same temp_api later
            // travels to mLoginHandler through Message.obj, so session setup uses the object that
            // authenticated.
            mNasLoginHandler = new QVR_NASLoginHandler.Builder(mActivity).
                    setQBW_AuthenticationAPI(temp_api).
                    setSupportRedirect(true).
                    setLaunchBehavior(1).
                    create();

            QBW_LoginStatusListener templistener = new QBW_LoginStatusListener() {
                @Override
                public void notifyBatteryInfo(String batteryInfo, String model) {

                }

                @Override
                public void notifyOnNasLoginStart(QCL_Server server, QCL_IPInfoItem item) {
                    updatePendingConnectionMethodName(item);
                    startLoginTimeout(server);
                }

                @Override
                public void notifyOnNasLoginEnd(QCL_Server server, QCL_IPInfoItem item) {

                }

                @Override
                public void notifyConnectionTypeChange(String newConnectionType) {
                    mActivity.runOnUiThread(() -> {
                        if (mLoginProgressStatus != null) {
                            mLoginProgressStatus.setText(newConnectionType);
                        }
                    });
                }

                @Override
                public void notifyTwoStepVerification(boolean isenabled) {
                }

                @Override
                public void loginFinished(int event, QCL_Session inSession, QBW_CommandResultController container) {
                    cancelLoginTimeout();
                    DebugLog.log("[QNAP]---loginFinished() event:" + event);
                    EventSearchFragment.forceResetSearchParameter();
                    // Events 52-54 abort the attempt; 53 and 54 also open the server editor.
                    if (event == 52
                            || event == 53
                            || event == 54) {
                        // The abort notice names the pending server when one is set; otherwise it
                        // uses the server that Login was called with.
                        if (mQVRServiceManager.isLatestConnectAttempt(connectAttempt)) {
                            mQVRServiceManager.notifyConnectAttemptAborted(mActivity, mPendingLoginServer != null ? mPendingLoginServer.getUniqueID() : selServer.getUniqueID());
                        }
                        if (mNasLoginHandler != null) {
                            mNasLoginHandler.cancel();
                            mNasLoginHandler.disableProgressDialog();
                        }
                        dismissLoginProgressDialog();
                        // The cancel flag is set so the handler's remaining callbacks and any
                        // queued message for this attempt are ignored.
                        mCancelLogin = true;
                        restorePreviousActiveServer();
                        clearLoginTracking();
                        if (event == 53
                                || event == 54) {
                            Message m = new Message();
                            if (event == 53) {
                                m.what = 1;
                            } else {
                                m.what = 2;
                            }
                            DebugLog.log("[QNAP]---loginFinished() m.what:" + m.what);
                            editServerInfo(selServer, true);
                        }
                        return;
                    }
                    // Needs a QID sign-in: retry with the matching cloud device profile
                    // if it carries a QID, otherwise open the QID sign-in page.
                    if (event == 60) {
                        QBW_QidController qcc = QidControllerManager.getInstance(mActivity);
                        if (qcc != null && qcc.getCloudDeviceListCount() != 0) {
                            // Returns the profile merged with its matching cloud device. Only a
                            // QID on that result allows retrying Login directly; otherwise the QID
                            // sign-in opens for it.
                            QCL_Server newServer = qcc.updateSimilarCloudDeviceToServer(selServer);
                            if (newServer.getQid() != null && !newServer.getQid().isEmpty()) {
                                Login(newServer);
                            } else {
                                pauseLoginForQid();
                                signInQID(newServer, "");
                            }
                        } else {
                            pauseLoginForQid();
                            signInQID(selServer, "");
                        }
                        return;
                    }
                    // QID token problem: try to recover it, else sign in to that QID again.
                    if (event == 61) {
                        final String qid = selServer.getQid();
                        // Recovery is asynchronous. The retry checks the activity again because it
                        // may run after the dialog's activity has gone.
                        QidTokenRecovery.attempt(
                                mActivity, qid,
                                // On recovery: retry Login().
                                () -> {
                                    if (mActivity == null || mActivity.isFinishing()) return;
                                    Login(selServer);
                                },
                                // On failure: open the QID sign-in page.
                                () -> {
                                    pauseLoginForQid();
                                    signInQID(selServer, qid);
                                });
                        return;
                    }

                    // Reached for every other event, including failures. The session is stored
                    // globally and the profile saved; mLoginHandler then decides success from
                    // whether the session's sid is empty.
                    CommonResource.setSessionInfo(new QCL_Session(inSession));
                    DebugLog.log("[QNAP]---loginFinished mSession serverHost:" + inSession.getServerHost());
                    DebugLog.log("[QNAP]---loginFinished mServer Host:" + selServer.getHost());

                    ServerControlManager.getInstance(mActivity).updateServer(selServer.getUniqueID(), selServer);

                    // arg1 carries this attempt's id so mLoginHandler can tell whether a newer
                    // attempt has started. mServer is switched to the server before the message is
                    // posted.
                    if (!mCancelLogin) {
                        Message m = new Message();
                        m.what = 0;
                        m.arg1 = connectAttempt;
                        Bundle data = new Bundle();
                        data.putParcelable("server", selServer);
                        data.putParcelable("session", inSession);
                        m.setData(data);
                        m.obj = temp_api;
                        mServer = selServer;
                        // Posting moves the rest of the work onto the looper of the thread that
                        // constructed this dialog, where the dialogs and the list are touched.
                        mLoginHandler.sendMessage(m);
                    }
                }

                @Override
                public void updateServerAsForceSSL(QCL_Server inServer) {
                }

                @Override
                public void sendInformation(String str) {
                }
            };
            mActiveLoginStatusListener = templistener;
            // Starts from an empty QCL_IPInfoItem; progress then arrives through
            // notifyOnNasLoginStart and the outcome through loginFinished.
            mNasLoginHandler.NASLoginWithUDP(mActiveLoginStatusListener, selServer, new QCL_IPInfoItem());

        } catch (Exception e) {
            // Any exception during setup ends the attempt with a generic error and restores a
            // detached active server.
            DebugLog.log(e);
            clearLoginTracking();
            showMessageAlarm(getString(R.string.error), getString(R.string.str_connection_fail));
            if (selServer != null) {
                abortAttempt(selServer.getUniqueID());
            }
        }
    }

    private void showLoginProgressDialog(final QCL_Server selServer) {
        showLoginProgressDialog(selServer, /* centerBranch */ false);
    }

    /**
     * One progress dialog serves both branches; centerBranch only changes what the method-selector
     * and cancel buttons do. Any open one is replaced first, so mLoginProgressStatus always points
     * at the visible label.
     */
    private void showLoginProgressDialog(final QCL_Server selServer, boolean centerBranch) {
        dismissLoginProgressDialog();

        View contentView = LayoutInflater.from(mActivity).inflate(R.layout.dialog_qvr_login_progress, null);
        TextView connectTo = contentView.findViewById(R.id.text_connect_to);
        TextView status = contentView.findViewById(R.id.text_status);
        mLoginProgressStatus = status;
        if (mLoginProgressStatus != null) {
            mLoginProgressStatus.setText(R.string.connecting_to_server);
        }
        View selectMethod = contentView.findViewById(R.id.btn_select_connection_method);
        View cancel = contentView.findViewById(R.id.btn_cancel);

        // If the profile has no name, the "connect to" text uses the host.
        String serverName = selServer.getName();
        if (serverName == null || serverName.isEmpty()) {
            serverName = selServer.getHost();
        }
        connectTo.setText(mActivity.getString(R.string.connect_to, serverName));
        // Show the service type being connected to.
        TextView serviceTypeBadge = contentView.findViewById(R.id.login_service_type_badge);
        if (serviceTypeBadge != null) {
            ChangeServerListAdapter.applyServiceTypeBadge(serviceTypeBadge, selServer);
        }
        // The method selector appears only for profiles the helper says support choosing a method.
        boolean supportRetry = ConnectionMethodHelper.shouldShowConnectionMethodSelector(selServer);
        selectMethod.setVisibility(supportRetry ? View.VISIBLE : View.GONE);
        // Choosing another method stops the timeout and forgets the current method name. In the
        // non-Center case the handler's own selector reuses the saved listener, and its next start
        // notification arms a new timeout.
        selectMethod.setOnClickListener(v -> {
            cancelLoginTimeout();
            clearPendingConnectionMethodName();
            if (centerBranch) {
                showCenterConnectionMethodChooser(selServer);
            } else {
                if (mNasLoginHandler != null && mActiveLoginStatusListener != null) {
                    mNasLoginHandler.showSelectConnectDlg(mActiveLoginStatusListener, selServer);
                }
            }
        });
        // Cancel sets the cancel flags before tearing anything down, so callbacks that arrive
        // afterwards are ignored. The Center path sends the abort notice directly. The other path
        // uses abortAttempt, which also restores a detached active server.
        cancel.setOnClickListener(v -> {
            mCancelLogin = true;
            cancelLoginTimeout();
            if (mNasLoginHandler != null) {
                mNasLoginHandler.cancel();
                mNasLoginHandler.disableProgressDialog();
            }
            if (centerBranch) {
                // Pending Center login callbacks drop their result.
                mCenterLoginCancelled = true;
                mQVRServiceManager.notifyConnectAttemptAborted(mActivity, selServer.getUniqueID());
            } else {
                abortAttempt(selServer.getUniqueID());
            }
            dismissLoginProgressDialog();
            clearLoginTracking();
        });

        // Translucent with a transparent background and not cancellable by back or outside touch,
        // so only its own buttons or the login outcome close it.
        mLoginProgressDialog = new Dialog(mActivity, android.R.style.Theme_Translucent_NoTitleBar);
        mLoginProgressDialog.setContentView(contentView);
        if (mLoginProgressDialog.getWindow() != null) {
            mLoginProgressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        mLoginProgressDialog.setCanceledOnTouchOutside(false);
        mLoginProgressDialog.setCancelable(false);
        mLoginProgressDialog.show();

        ImageView progress = contentView.findViewById(R.id.im_progress);
        if (progress != null) {
            GlideApp.with(mActivity).load(R.drawable.ic_progress).into(progress);
        }
    }

    /**
     * Both fields are always nulled, even when the dialog wasn't showing, so later status updates
     * become no-ops.
     */
    private void dismissLoginProgressDialog() {
        if (mLoginProgressDialog != null && mLoginProgressDialog.isShowing()) {
            try {
                mLoginProgressDialog.dismiss();
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
        mLoginProgressDialog = null;
        mLoginProgressStatus = null;
    }

    /**
     * When called off the main thread it re-posts itself to the UI thread. There it shows a
     * non-cancelable alert with a single Confirm button.
     */
    protected void showMessageAlarm(final String title, final String mgs) {
        try {
            Looper myLooper = Looper.myLooper();
            Looper looper2 = Looper.getMainLooper();
            if (myLooper != looper2) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showMessageAlarm(title, mgs);
                    }
                });
            } else {
                androidx.appcompat.app.AlertDialog.Builder builder = CommonFunctions.createAlertDialogV2(mActivity);
                builder.setCancelable(false)
                        .setTitle(title)
                        .setMessage(mgs)
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create();

                builder.show();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showLoadingDialog(boolean isShow) {
        showLoadingDialog(isShow, null);
    }

    /**
     * Shows or hides the shared loading dialog; it does nothing once the activity is finishing.
     * The cancel button is visible only when a listener is given, and pressing it calls the
     * listener and then dismisses.
     */
    public void showLoadingDialog(boolean isShow, MainNavigationDrawerActivity.OnLoadingDialogListener onLoadingDialogListener) {
        try {
            if (!mActivity.isFinishing()) {
                if (mLoadingDialog != null) {
                    if (isShow) {
                        if (!mLoadingDialog.isShowing()) {
                            mLoadingDialog.show();
                            // The spinner image is loaded only when the dialog changes from hidden
                            // to showing.
                            GlideApp.with(mLoadingDialog.findViewById(R.id.im_progress))
                                    .load(R.drawable.ic_progress)
                                    .into((ImageView) mLoadingDialog.findViewById(R.id.im_progress));
                        }
                    } else {

                        if (mLoadingDialog.isShowing())
                            mLoadingDialog.dismiss();
                    }
                    if (mLoadingDialog.findViewById(R.id.btn_cancel) != null) {
                        mLoadingDialog.findViewById(R.id.btn_cancel).setVisibility(onLoadingDialogListener != null ? View.VISIBLE : View.INVISIBLE);
                        mLoadingDialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (onLoadingDialogListener != null) {
                                    onLoadingDialogListener.onCanceled();
                                    mLoadingDialog.dismiss();
                                }
                            }
                        });
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Bound to the looper of the thread that constructs the dialog; requireNonNull throws if that
     * thread has none. It receives the message posted by loginFinished and completes or fails the
     * non-Center login.
     */
    @SuppressLint("HandlerLeak")
    protected Handler mLoginHandler = new Handler(Objects.requireNonNull(Looper.myLooper())) {

        @Override
        public void handleMessage(Message msg) {
            try{
                super.handleMessage(msg);
                if (msg.getData() == null)
                    return;
                QCL_Session selSession = msg.getData().getParcelable("session");
                QCL_Server selServer = msg.getData().getParcelable("server");
                DebugLog.log("[QNAP]---handleMessage");

                // Progress and timeout are cleared for every outcome before branching.
                mNasLoginHandler.disableProgressDialog();
                dismissLoginProgressDialog();
                cancelLoginTimeout();

                if (mCancelLogin) {
                    DebugLog.log("[QNAP]---stopLogin");
                    mNasLoginHandler.cancel();
                } else if (selSession == null || selSession.getSid().equals("")) {
                    // A newer attempt has started: keep the current server state.
                    if (!mQVRServiceManager.isLatestConnectAttempt(msg.arg1)) {
                        restorePreviousActiveServer();
                    } else {
                        String errorString = "";
                        // Error code 1 shows the no-network text, 11 the minimum-firmware text
                        // formatted with 4.3.3, and anything else the generic text with the method
                        // name. Each case then aborts the attempt.
                        switch (mNasLoginHandler.getErrorCode()) {
                            case 1:
                                DebugLog.log("Can't access network");
                                errorString = mActivity.getResources().getString(R.string.noNetwork);
                                showMessageAlarm(selSession.getServerName(), errorString);
                                break;
                            case 11:
                                DebugLog.log("FW version error");
                                errorString = String.format(mActivity.getResources().getString(R.string.str_only_support_nas_firmware_version_and_above), "4.3.3");
                                showMessageAlarm(selSession.getServerName(), errorString);
                                break;
                            default:
                                DebugLog.log("Login failed, code=" + mNasLoginHandler.getErrorCode());
                                showMessageAlarm(selSession.getServerName(), getConnectionFailureMessage());
                        }
                        abortAttempt(selServer != null ? selServer.getUniqueID() : null);
                    }
                } else {
                    final QVRStationAPI mAPI = (QVRStationAPI) msg.obj;

                    DebugLog.log("[QNAP]---sid: " + SensitiveUrlSanitizer.describeSecret(selSession.getSid()));
                    DebugLog.log("[QNAP]---server host: " + selServer.getHost());

                    if (mAPI != null) {
                        // The auth result kept in the session's extras is copied into the API
                        // object before that object is used for setup.
                        mAPI.updateAuthLoginResultInfo((AuthLoginResultInfo) selSession.getExtraInfo("AuthLoginResultInfo"));
                    }

                    // Match the server with its cloud device entry.
                    if (selServer.getQid().isEmpty() && !QCL_QNAPCommonResource.getDeviceNameFromServer(selServer).isEmpty()) {
                        QBW_QidController mQidController = QidControllerManager.getInstance(mActivity);
                        if (mQidController != null && mQidController.getCloudDeviceListCount() != 0) {
                            selServer = mQidController.updateSimilarCloudDeviceToServer(selServer);
                            ServerControlManager.getInstance(mActivity).updateServer(selServer.getUniqueID(), selServer);
                        }
                    }

                    // Domain list and QVR source are set up with the same server, session and API
                    // object.
                    mQVRServiceManager.updateServerDomainList(selServer, mAPI, selSession);
                    mQVRServiceManager.initQVRSource(selServer, selSession, mAPI);

                    if (!mCancelLogin) {
                        String uniqueID = selServer.getUniqueID();
                        String modelName = null;
                        // Reads fw_display_name from the session's QVRStation extra. A missing
                        // extra, a non-string value or any exception leaves modelName null.
                        try {
                            Object extra = selSession != null ? selSession.getExtraInfo("QVRStation") : null;
                            if (extra instanceof QVRStation) {
                                Map<String, Object> qvrEntry = ((QVRStation) extra).getQVREntry();
                                if (qvrEntry != null) {
                                    Object mn = qvrEntry.get("fw_display_name");
                                    if (mn instanceof String) modelName = (String) mn;
                                }
                            }
                        } catch (Exception ignore) {}
                        // The firmware name is mapped to a service type and clamped to the
                        // surveillance family. The name is stored in metadata for the migration
                        // offer, and the type is cached only if it differs from the cached one.
                        // The pending type is cleared in both branches.
                        if (modelName != null && !modelName.isEmpty()) {
                            ServerServiceType f = ServerServiceType.clampToSurvFamily(
                                    ServerServiceType.fromDisplayName(modelName));
                            selServer.setMetaData("service_type_fw_display_name", modelName);
                            ServiceTypeProber.clearPending(uniqueID);
                            if (f != ServiceTypeProber.getCached(uniqueID)) {
                                ServiceTypeProber.cache(uniqueID, f);
                            }
                        } else {
                            ServiceTypeProber.clearPending(uniqueID);
                        }

                        // mServer was pointed at this login's profile in loginFinished, so this
                        // clears the new-server mark on that profile.
                        mServer.setIsNewServer(false);
                        ServerControlManager.getInstance(mActivity).updateServer(selServer.getUniqueID(), selServer);
                        // The success toast is skipped while debug toasts are enabled.
                        if (!DebugToast.getEnable()) {
                            Toast.makeText(mActivity,
                                    mActivity.getString(R.string.loginOK),
                                    Toast.LENGTH_SHORT).show();
                        }
                        if (mServerListDialogInterface != null) {
                            HashMap<String, Object> mReturnMap = new HashMap<>();
                            mReturnMap.put("LOGIN", true);
                            mReturnMap.put("server", selServer);
                            mServerListDialogInterface.AfterShowDialog(RESULT_LOGIN_SERVER, mReturnMap, mAlertDialog);
                            updateView();
                        }
                        // Dismissal follows the owner callback, so the owner receives the dialog
                        // while it is still open.
                        mAlertDialog.dismiss();
                    }
                }
                // Runs after every branch, including cancel and failure, and ends the timeout and
                // tracking for this attempt.
                clearLoginTracking();
            }catch (Exception e){
                e.printStackTrace();
            }
        }

    };

    /**
     * Ends the visible attempt before handing over to QID sign-in: it closes progress, restores a
     * detached server and clears tracking. The sign-in result continues in handleQidLoginResult.
     */
    private void pauseLoginForQid() {
        dismissLoginProgressDialog();
        restorePreviousActiveServer();
        clearLoginTracking();
    }

    /**
     * Restarts rather than stacks: the pending timeout is removed before the new one is posted, so
     * only one is ever queued.
     */
    private void startLoginTimeout(QCL_Server server) {
        mPendingLoginServer = server;
        cancelLoginTimeout();
        mLoginTimeoutHandler.postDelayed(mLoginTimeoutRunnable, LOGIN_TIMEOUT_MS);
    }

    private void cancelLoginTimeout() {
        mLoginTimeoutHandler.removeCallbacks(mLoginTimeoutRunnable);
    }

    private void clearPendingConnectionMethodName() {
        mPendingConnectionMethodName = null;
    }

    /**
     * Clears timeout, method name and pending server together; called whenever an attempt ends.
     */
    private void clearLoginTracking() {
        cancelLoginTimeout();
        clearPendingConnectionMethodName();
        mPendingLoginServer = null;
    }

    /**
     * A null item or an empty address clears the method name. For example, an item of type 5, or
     * one whose address is either cloud-link marker, is labelled with type 4's string.
     */
    private void updatePendingConnectionMethodName(QCL_IPInfoItem selIPItem) {
        if (selIPItem == null || TextUtils.isEmpty(selIPItem.getAddress())) {
            clearPendingConnectionMethodName();
            return;
        }

        int connectIPType = selIPItem.getConnectIPType();
        if (connectIPType == 5 || "my_qnap_cloud_link".equalsIgnoreCase(selIPItem.getAddress()) || "my_qnap_cloud_link_retry".equalsIgnoreCase(selIPItem.getAddress())) {
            connectIPType = 4;
        }

        mPendingConnectionMethodName = getString(ConnectionMethodHelper.getConnectionTypeStringRes(connectIPType));
    }

    /**
     * restoreDetachedActiveServer reports whether it put a server back; the list is refreshed only
     * in that case.
     */
    private void restorePreviousActiveServer() {
        if (mQVRServiceManager.restoreDetachedActiveServer()) {
            updateView();
        }
    }

    /**
     * Shared end of a declined or failed attempt: any detached active server is restored first,
     * then the service manager is notified.
     */
    protected void abortAttempt(String serverId) {
        restorePreviousActiveServer();
        mQVRServiceManager.notifyConnectAttemptAborted(mActivity, serverId);
    }

    /**
     * With a method name pending, the text is followed by a blank line, the connect-method label,
     * ": " and the name; otherwise the plain text is returned.
     */
    private String getConnectionFailureMessage() {
        String message = getString(R.string.str_connect_fail_recommend_you_use_other_connection);
        if (TextUtils.isEmpty(mPendingConnectionMethodName)) {
            return message;
        }
        return message + "\n\n" + getString(R.string.connect_method) + ": " + mPendingConnectionMethodName;
    }

    private String getServerDisplayName(QCL_Server server) {
        return CommonFunctions.serverDisplayName(mActivity, server);
    }

    /**
     * addNewServer false marks the intent as an edit action; true, used after login events 53 and
     * 54, leaves the intent without that action. Errors building the intent are rethrown
     * unchecked.
     */
    protected void editServerInfo(QCL_Server server, boolean addNewServer) {
        Intent intent;
        try {
            intent = EditServerActivity.createIntent(mActivity, server, false, 0);
            if (!addNewServer)
                intent.setAction("action_edit_server");
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        mActivity.launchActivityForResult(REQUEST_CODE_EDIT_SERVER, intent);
    }

    /**
     * The target server and assigned QID are added only when present. The server is remembered for
     * handleQidLoginResult before the activity starts.
     */
    public void signInQID(QCL_Server server, String deviceQid) {
        Intent QidIntent = new Intent();
        Bundle bundle = new Bundle();
        if (server != null) {
            bundle.putParcelable("targetServer", server);
        }
        if (deviceQid != null && !deviceQid.isEmpty()) {
            bundle.putString("assignedQid", deviceQid);
        }
        QidIntent.putExtras(bundle);
        QidIntent.setClass(mActivity, QidLoginActivity.class);
        mSignInQIDServer = server;
        mActivity.launchActivityForResult(REQUEST_CODE_QID_LOGIN, QidIntent);
    }

    /**
     * Logout chosen from the option menu. After confirmation the server is marked logged out in
     * the background. A Center session is logged out through the activity, as is the current
     * server. Another connected server is logged out here with a refresh on completion, and
     * anything else just refreshes.
     */
    private void showUnifiedLogoutConfirm(final QCL_Server logoutServer) {
        if (logoutServer == null || mActivity == null) return;
        final String logoutUid = logoutServer.getUniqueID();
        if (logoutUid == null) return;
        final String logoutName = logoutServer.getName() != null ? logoutServer.getName() : "";
        CommonFunctions.createAlertDialogV2(mActivity)
                .setMessage(String.format(getString(R.string.confirm_to_logout), logoutName))
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    if (mActivity == null || mActivity.isFinishing()) return;
                    // Remember that the user logged out of this server.
                    final Context appCtx =
                            mActivity.getApplicationContext();
                    QVRServiceManager.SINGLE_TASK_EXECUTOR.execute(
                            () -> QVRAppSettings.markServerLoggedOut(appCtx, logoutUid));
                    boolean logoutIsCurrent = mServer != null
                            && logoutUid.equals(mServer.getUniqueID());
                    boolean logoutIsConnected = mQVRServiceManager.isConnected(logoutUid);
                    if (isCenterConnected(logoutUid)) {
                        if (mAlertDialog != null) mAlertDialog.dismiss();
                        mActivity.logoutByUser();
                    } else if (logoutIsCurrent) {
                        if (mAlertDialog != null) mAlertDialog.dismiss();
                        mActivity.Logout(true, false);
                    } else if (logoutIsConnected) {
                        // Refresh once the logout has completed.
                        mQVRServiceManager.logoutServer(logoutUid,
                                new QVRServiceManager.TaskInterface() {
                                    @Override
                                    public void notifyTaskComplete(Object result) {
                                        updateView();
                                    }
                                });
                    } else {
                        updateView();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show();
    }

    /**
     * Restores a background server and falls back to a full Login if it is still not connected
     * afterwards. The ID is held in mReconnectingServerIDs until the callback runs, so a second
     * request for the same server is ignored meanwhile.
     */
    private void reconnectServer(final QCL_Server server) {
        if (server == null || mActivity == null) return;
        final String uniqueID = server.getUniqueID();
        if (uniqueID == null || !mReconnectingServerIDs.add(uniqueID)) return;
        mQVRServiceManager.restoreBackgroundServer(server, new QVRServiceManager.TaskInterface() {
            @Override
            public void notifyTaskComplete(Object result) {
                mReconnectingServerIDs.remove(uniqueID);
                if (mActivity == null || mActivity.isFinishing()) return;
                if (mQVRServiceManager.isConnected(uniqueID)) {
                    updateView();
                } else {
                    Login(server);
                }
            }
        });
    }

    /**
     * Three ways to add a server, chosen by index: 0 opens QID sign-in with no target server, 1
     * opens LAN search, and 2 opens manual entry on the edit screen with "addServer" set. Each
     * starts an activity for a result.
     */
    protected void showAddServerDialog() {
        try {
            String[] mMethods = {getString(R.string.str_by_myqnapcloud), getString(R.string.lan_search), getString(R.string.str_by_host)};

            final BottomSheetDialog dialog = new BottomSheetDialog(mActivity);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);

            View option_view = mActivity.getLayoutInflater().inflate(R.layout.widget_add_server, null);

            ListView mListOption = option_view.findViewById(R.id.lv_list);
            ArrayAdapter mOptionAdapter = new ArrayAdapter(mActivity, R.layout.layout_no_radio_button_single_choose_item, R.id.textView1, mMethods);
            mListOption.setAdapter(mOptionAdapter);
            mListOption.setItemsCanFocus(true);
            mListOption.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            mListOption.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int selIndex, long arg3) {
                    if (selIndex == 0) {
                        signInQID(null, "");
                    }
                    else if (selIndex == 1) {
                        Intent intent = new Intent();
                        intent.setClass(mActivity, SearchNasActivity.class);
                        intent.setAction("action_server_search");
                        mActivity.launchActivityForResult(REQUEST_CODE_SEARCH_SEARCH, intent);
                    }
                    else if (selIndex == 2) {
                        Intent intent = new Intent(mActivity, EditServerActivity.class);
                        intent.putExtra("addServer", true);
                        mActivity.launchActivityForResult(REQUEST_CODE_ADD_SERVER, intent);
                    }
                    dialog.dismiss();
                }
            });

            dialog.setContentView(option_view);
            BottomSheets.openExpanded(dialog);
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pair status is removed first on the UI thread. The certificate, the stored profile and the
     * saved settings are then removed on a worker thread, and the UI updates are posted back to
     * the main looper. The loading dialog covers the whole operation.
     */
    private void showDeleteServerConfirmAlarm(QCL_Server server) {
        ServerListDialog serverListDialog = this;
        android.app.AlertDialog deleteDialog = new android.app.AlertDialog.Builder(mActivity).setCancelable(false)
                .setTitle(server.getName())
                .setMessage(getString(R.string.confrimDelete))
                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        QCL_Server serverToBeDeleted = new QCL_Server(server);
                        mQVRServiceManager.removePairStatusFromServer(serverToBeDeleted, true, null);
                        showLoadingDialog(true);
                        Thread deleteThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                CertificateHelper.removeCertification(serverToBeDeleted.getUniqueID(), mActivity);
                                mServerController.deleteServer(serverToBeDeleted.getUniqueID());
                                // Drop the deleted profile from the saved app settings as well.
                                QVRAppSettings.onServerProfileDeleted(
                                        mActivity.getApplicationContext(),
                                        serverToBeDeleted.getUniqueID());
                                // Deleting the active server clears mServer. If it is also the
                                // activity's selected server, the activity logs out from the
                                // worker thread.
                                if (mServer != null && mServer.getUniqueID().compareToIgnoreCase(serverToBeDeleted.getUniqueID()) == 0) {
                                    mServer = null;
                                    if (mActivity.getSelServer()!= null && mActivity.getSelServer().getUniqueID().compareToIgnoreCase(serverToBeDeleted.getUniqueID()) == 0) {
                                        mActivity.Logout(false,true);
                                    }
                                }
                                Handler updateUiHandler = new Handler(Looper.getMainLooper());
                                updateUiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // With mServer gone, the activity logs out again from the
                                        // main thread and the current section and its titles are
                                        // hidden.
                                        if (mServer == null) {
                                            mActivity.Logout(true,true);
                                            mViewContent.findViewById(R.id.rl_current_nas).setVisibility(View.GONE);
                                            mViewContent.findViewById(R.id.tv_others).setVisibility(View.GONE);
                                            mViewContent.findViewById(R.id.tv_current_nas).setVisibility(View.GONE);
                                        }
                                        // Removes only the first entry with a matching ID,
                                        // case-insensitively. The break stops iteration right
                                        // after the removal, so the for-each loop never advances
                                        // over the modified list.
                                        for (QCL_Server listedServer : mServers) {
                                            if (listedServer.getUniqueID().compareToIgnoreCase(serverToBeDeleted.getUniqueID()) == 0) {
                                                mServers.remove(listedServer);
                                                break;
                                            }
                                        }
                                        Toast.makeText(mActivity, mActivity.getResources().getString(R.string.deleteDone), Toast.LENGTH_LONG).show();
                                        updateView();
                                        serverListDialog.showLoadingDialog(false);
                                    }
                                });

                            }
                        });
                        deleteThread.start();

                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        deleteDialog.show();
    }

    /**
     * Pull-to-refresh. With no QID controller, no stored QIDs or no network it just rebuilds the
     * list. Otherwise it refreshes cloud devices and expands QID profiles on a background thread,
     * then rebuilds on the UI thread. The spinner is stopped on every path.
     */
    private void refreshServerListFromCloud() {
        final QBW_QidController mServiceController = QidControllerManager.getInstance(mActivity);
        ArrayList<String> listQid = (mServiceController!=null)
                ? mServiceController.getQidListFromDB()
                : null;
        if (mServiceController == null || listQid == null || listQid.isEmpty()) {
            updateView();
            if (mSwipeRefreshLayout != null)
                mSwipeRefreshLayout.setRefreshing(false);
        } else {
            if(QCL_NetworkCheck.networkIsAvailable(mActivity)) {
                Thread refreshCloudDevicesThread = new Thread(() -> {
                    try {
                        // Token callbacks may arrive on other threads; each refresh is posted to
                        // the UI thread and skipped once the activity is finishing.
                        QBW_QidHelper.refreshCloudDevice(mServiceController, new VlinkController1_1(mActivity.getApplicationContext()), mActivity, new QBW_QidTokenExpireCallback() {
                            @Override
                            public void onQidSignIn(String targetQid) {
                                if (mActivity == null || mActivity.isFinishing()) {
                                    return;
                                }
                                mActivity.runOnUiThread(() -> updateView());
                            }

                            @Override
                            public void onRemoveQid() {
                                if (mActivity == null || mActivity.isFinishing()) {
                                    return;
                                }
                                mActivity.runOnUiThread(() -> updateView());
                            }
                        });
                        QidProfileExpander.expand(mActivity);
                    } catch (Exception e) {
                        DebugLog.log("refreshServerListFromCloud error " + e);
                    }
                    // Errors in the refresh are only logged, so the list is still rebuilt and the
                    // spinner stopped afterwards.
                    if (mActivity == null || mActivity.isFinishing()) return;
                    mActivity.runOnUiThread(() -> {
                        updateView();
                        if (mSwipeRefreshLayout != null) {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    });
                });
                refreshCloudDevicesThread.start();
            }else {
                updateView();
                if (mSwipeRefreshLayout != null)
                    mSwipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * Rebuilds both sections. The current section comes from bindCurrentServers, and the others
     * list holds every saved profile minus the IDs shown above, sorted by ServerListOrder. The "no
     * device" text shows only when there are no profiles and nothing connected.
     */
    public void updateView() {
        try {
            // mServer is re-read by its ID, so edits saved elsewhere show up here.
            if (mServer != null && mServerController.getServer(mServer.getID()) != null)
                mServer = mServerController.getServer(mServer.getID());
            Set<String> connectedServerIDs = bindCurrentServers();
            mServers.clear();
            mServerListView.setVisibility(View.INVISIBLE);
            ArrayList<QCL_Server> profileServers = mServerController.getServerList();
            int profileCount = profileServers.size();
            // Example: profiles A, B and C with A connected give a current section with A and a
            // list with B and C. profileCount was taken before this removal, so it still counts A.
            for (Iterator<QCL_Server> iterator = profileServers.iterator(); iterator.hasNext();) {
                QCL_Server server = iterator.next();
                if (server != null && server.getUniqueID() != null
                        && connectedServerIDs.contains(server.getUniqueID())) {
                    iterator.remove();
                }
            }
            mServers = profileServers;
            ServerListOrder.apply(mActivity, mServers);
            // A new adapter is built on each rebuild; this dialog is passed as the adapter's
            // callback for the "more" buttons.
            ChangeServerListAdapter mAdapter = new ChangeServerListAdapter(mActivity, mServers, this);
            mServerListView.setAdapter(mAdapter);
            mSwipeRefreshLayout.setRefreshing(false);
            mServerListView.setVisibility(View.VISIBLE);

            mViewContent.findViewById(R.id.tv_current_nas).setVisibility(connectedServerIDs.isEmpty() ? View.GONE : View.VISIBLE);
            mViewContent.findViewById(R.id.tv_others).setVisibility(mServers.isEmpty() ? View.GONE : View.VISIBLE);
            mViewContent.findViewById(R.id.iv_sort_others).setVisibility(mServers.isEmpty() ? View.GONE : View.VISIBLE);
            boolean hasAnyServer = profileCount > 0 || !connectedServerIDs.isEmpty();
            mViewContent.findViewById(R.id.tv_no_device).setVisibility(hasAnyServer ? View.GONE : View.VISIBLE);
            mViewContent.findViewById(R.id.rl_nas).setVisibility(hasAnyServer || !mServers.isEmpty()
                    ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the IDs placed in the current section, in display order. With live connections it
     * shows those, taking a Center profile from its session when the store lacks it. With none, it
     * shows the top-anchor server on its own, or else the last-connected servers as history.
     */
    private Set<String> bindCurrentServers() {
        Set<String> connectedServerIDs = new LinkedHashSet<>();
        ViewGroup currentContainer = mViewContent.findViewById(R.id.rl_current_nas);
        if (currentContainer == null) return connectedServerIDs;

        currentContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(mActivity);
        List<String> connectedServerIDList = mQVRServiceManager.getAllConnectedServerIDs();
        if (connectedServerIDList.size() >= 1) {
            for (String connectedServerID : connectedServerIDList) {
                if (connectedServerID == null || connectedServerIDs.contains(connectedServerID)) continue;
                QCL_Server connectedServer = mServerController.getServer(connectedServerID);
                // A connected ID missing from the profile store may belong to the Center session,
                // whose server is used instead. A server that is still null is skipped by
                // appendServerRow.
                if (connectedServer == null && isCenterConnected(connectedServerID)) {
                    CenterSession s = CenterSessionStore.get();
                    if (connectedServer == null && s != null) {
                        connectedServer = s.server;
                    }
                }
                appendServerRow(inflater, currentContainer, connectedServerIDs, connectedServer);
            }
        } else {
            QVRAppSettings appSetting = QVRServiceManager.getAppSetting();

            String topAnchorID = appSetting != null ? appSetting.getTopAnchorServerID() : "";
            boolean topAnchorShown = false;
            // 1) The top-anchor server, if it still exists, is shown alone.
            if (topAnchorID != null && !topAnchorID.isEmpty()) {
                QCL_Server topAnchorServer = mServerController.getServer(topAnchorID);
                if (topAnchorServer != null) {
                    appendServerRow(inflater, currentContainer, connectedServerIDs, topAnchorServer);
                    topAnchorShown = true;
                } else {
                    // A top anchor whose profile no longer exists is cleared in the background, so
                    // it isn't looked up again.
                    final Context appCtx =
                            mActivity.getApplicationContext();
                    QVRServiceManager.SINGLE_TASK_EXECUTOR.execute(
                            () -> QVRAppSettings.clearTopAnchor(appCtx));
                }
            }

            // 2) Otherwise, the servers connected last.
            if (!topAnchorShown && appSetting != null) {
                for (String lastConnectedServerID : appSetting.getLastConnectedServerIDs()) {
                    if (lastConnectedServerID == null || connectedServerIDs.contains(lastConnectedServerID)) continue;
                    QCL_Server lastConnectedServer = mServerController.getServer(lastConnectedServerID);
                    if (lastConnectedServer == null) continue;
                    appendServerRow(inflater, currentContainer, connectedServerIDs, lastConnectedServer);
                }
            }
        }

        TextView currentTitle = mViewContent.findViewById(R.id.tv_current_nas);
        if (currentTitle != null) {
            // The title reads "logged in" for two or more rows and "current" for one.
            currentTitle.setText(connectedServerIDs.size() > 1
                    ? R.string.section_logged_in
                    : R.string.current);
        }

        currentContainer.setVisibility(connectedServerIDs.isEmpty() ? View.GONE : View.VISIBLE);
        return connectedServerIDs;
    }

    /**
     * The set doubles as the duplicate check: add returns false for an ID already shown, so each
     * server gets at most one row and the caller's set stays complete.
     */
    private void appendServerRow(LayoutInflater inflater, ViewGroup currentContainer, Set<String> connectedServerIDs, QCL_Server server) {
        if (server == null || server.getUniqueID() == null || !connectedServerIDs.add(server.getUniqueID())) return;

        View child = inflater.inflate(R.layout.item_change_nas, currentContainer, false);
        bindServerRow(child, server);
        currentContainer.addView(child);
    }

    /**
     * True when the active Center session belongs to {@code uniqueID}.
     * The Center session is kept in {@link CenterSessionStore}, not in the
     * {@link QVRServiceManager} contexts.
     */
    private boolean isCenterConnected(String uniqueID) {
        if (uniqueID == null) return false;
        CenterSession s = CenterSessionStore.get();
        return s != null && uniqueID.equals(s.getServerID());
    }

    /** True when the service manager holds a connection context for this uID. */
    private boolean hasRegisteredContext(String uniqueID) {
        if (uniqueID == null) return false;
        for (ServerConnectionContext ctx
                : mQVRServiceManager.getAllServerContexts()) {
            if (ctx == null) continue;
            if (uniqueID.equals(ctx.getServerUniqueID())) return true;
        }
        return false;
    }

    /**
     * Fills one current-section row. A connected server shows its address in white. Otherwise the
     * dark-red status reads offline if the server has a registered context or is in the
     * last-connected list, and not logged in if not.
     */
    private void bindServerRow(View child, QCL_Server server) {
        String displayAddress = server.getLastConnectAddr();
        if (displayAddress == null || displayAddress.isEmpty()) {
            displayAddress = server.getHost();
        }
        // The address prefers the last connect address, then the host, and is then converted for
        // display of cloud-link addresses.
        displayAddress = CommonFunctions.toCloudLinkDisplayAddress(mActivity, displayAddress);
        TextView serverName = child.findViewById(R.id.IDTV_SERVER_NAME);
        if (serverName != null) {
            serverName.setText(server.getName());
        }

        // Connected means the current server while the manager is connected, any server with its
        // own live context, or the owner of the Center session.
        boolean isCurrent = (mServer != null && server.getUniqueID().equals(mServer.getUniqueID())
                && mQVRServiceManager.isConnected())
                || mQVRServiceManager.isConnected(server.getUniqueID())
                || isCenterConnected(server.getUniqueID());
        QVRAppSettings appSetting = QVRServiceManager.getAppSetting();
        boolean wasConnected = appSetting != null
                && appSetting.getLastConnectedServerIDs().contains(server.getUniqueID());
        boolean hasAnyContextHistory = !isCurrent
                && (hasRegisteredContext(server.getUniqueID()) || wasConnected);
        TextView ipAddress = child.findViewById(R.id.IDTV_HOST_IP);
        if (ipAddress != null) {
            ipAddress.setText(!isCurrent ? (hasAnyContextHistory
                    ? getString(R.string.multi_server_card_status_offline)
                    : getString(R.string.not_logged_in)) : displayAddress);
            ipAddress.setTextColor(isCurrent ? getColor(R.color.text_color_white) : getColor(R.color.qbu_dark_red));
        }

        TextView userName = child.findViewById(R.id.IDTV_USER_NAME);
        if (userName != null) {
            userName.setText(server.getUsername());
        }

        ImageView image = child.findViewById(R.id.IDIV_SERVER_ICON);
        if (image != null) {
            GlideApp.with(mActivity).load(new DeviceIconModelNameWrapper(server.getDisplayModelName().toLowerCase(Locale.ROOT),"")).into(image);
        }

        // Service-type badge for this row.
        ChangeServerListAdapter.bindServiceTypeBadge(child, server);

        ImageView icon = child.findViewById(R.id.IDIV_CLOUD_ICON);
        if (icon != null) {
            // Cloud belong type -1 clears the icon and 0 and 1 set the own and shared drawables;
            // any other value keeps the layout's icon.
            if (server.getCloudDeviceBelongType() == -1) {
                icon.setImageResource(0);
            } else if (server.getCloudDeviceBelongType() == 0) {
                icon.setImageResource(R.drawable.qbu_cloud_mine_nas);
            } else if (server.getCloudDeviceBelongType() == 1) {
                icon.setImageResource(R.drawable.qbu_cloud_share_nas);
            }
        }

        // Tap: the current server opens its cameras when the manager is connected. Another
        // connected server first swaps to its existing context and opens cameras if the swap
        // succeeds. Every other case logs in.
        child.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A connected server opens its cameras; otherwise log in.
                String activeUid = (mServer != null) ? mServer.getUniqueID() : null;
                if (server.getUniqueID().equals(activeUid)) {
                    if (mQVRServiceManager.isConnected()) {
                        mAlertDialog.dismiss();
                        openCameraOn(server);
                    } else {
                        Login(server);
                    }
                } else if (mQVRServiceManager.isConnected(server.getUniqueID())) {
                    if (mQVRServiceManager.swapToExistingContext(server.getUniqueID())) {
                        mAlertDialog.dismiss();
                        openCameraOn(server);
                    } else {
                        Login(server);
                    }
                } else {
                    Login(server);
                }
            }
        });
        View more = child.findViewById(R.id.im_more);
        if (more != null) {
            more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showServerOptionDialog(server, false);
                }
            });
        }
    }

    /**
     * Acts only in multi-server app mode, where it shows that server's cameras; in any other mode
     * it does nothing.
     */
    private void openCameraOn(QCL_Server server) {
        AppModeController appModeController = mQVRServiceManager.getAppModeController();
        if (appModeController != null && appModeController.getCurrentMode() == AppMode.MULTI) {
            mActivity.showCameraForServer(server.getUniqueID());
            return;
        }
    }
}
