/*
 * Renders a dashboard in one of three shapes from shared state: a center session's server cards or
 * an in-place detail for one sub-autonomy, a multi-server card list or one drilled server, or the
 * single-server panels. Every path goes through renderDashboardState, which reads the center
 * session store, the app mode, mDrillServerId and mServerFilterId. Chip taps, card taps, back
 * presses and topology broadcasts only change those two ids and then re-render. onRefreshing
 * re-renders and, when one server is shown to an admin, starts health and loading queries whose
 * results return through notifyServerUpdate into the update methods. A Handler repeats
 * onRefreshing every 30 seconds between init or onResume and onStop, and nothing is drawn until
 * init has bound the views and set mViewsReady.
 */
package com.zendavel.qvr.dashboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.Group;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zendavel.qdk.qtshttp.system.storagesnapshots.DiskInfo;
import com.zendavel.qdk.qtshttpapi.nassystem.SysHealthInfo;
import com.zendavel.qdk.util.HelpUtil;
import com.zendavel.qvr.QVRApplication;
import com.zendavel.qvr.R;
import com.zendavel.qvr.camera.CameraRecyclerViewAdapter;
import com.zendavel.qvr.center.CenterAutonomy;
import com.zendavel.qvr.center.CenterSession;
import com.zendavel.qvr.center.CenterSessionStore;
import com.zendavel.qvr.center.CenterTopology;
import com.zendavel.qvr.common.CommonFunctions;
import com.zendavel.qvr.common.GlideComponent.GlideApp;
import com.zendavel.qvr.common.LargeScreenMode;
import com.zendavel.qvr.common.ServerCardChrome;
import com.zendavel.qvr.main.ChangeServerListAdapter;
import com.zendavel.qvr.main.MainNavigationDrawerActivity;
import com.zendavel.qvr.multiserver.ServerFilterChipsView;
import com.zendavel.qvr.multiserver.ServerInfoCardView;
import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;
import com.zendavel.qvr.qvrasynctask.QueryDiskHealthTask;
import com.zendavel.qvr.qvrasynctask.QueryQTSSystemInfoTask;
import com.zendavel.qvr.qvrasynctask.QueryStorageHealthTask;
import com.zendavel.qvr.qvrasynctask.QuerySystemHealthTask;
import com.zendavel.qvr.serverlogin.ServerServiceType;
import com.zendavel.qvr.service.AppMode;
import com.zendavel.qvr.service.AppModeController;
import com.zendavel.qvr.service.ServerConnectionContext;
import com.zendavel.qvr.uicomponent.QVR_BaseFragmentWithHeader;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.glidelib.svg.DeviceIconModelNameWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements OnTouchListener so the three camera-status rows can open a summary on ACTION_UP.
 * onTouch returns false, so it never consumes the event and the rows' own handling still runs.
 */
public class DashboardFragment extends QVR_BaseFragmentWithHeader implements View.OnTouchListener {
    /**
     * Used both for the first post in updateInfo and for each re-post in runnableUpdate, so a
     * refresh runs 30000 ms after start and then 30000 ms after each run.
     */
    protected static final long UPDATE_TIMER = 30000; // 30 sec
    protected SwipeRefreshLayout mSwipeRefreshLayout = null;
    /**
     * Set true only by the swipe listener just before it calls onRefreshing, which clears it at
     * its start.
     */
    protected Boolean mIsRefreshing = false;

    // Server filter chip strip above the dashboard.
    private ServerFilterChipsView mServerFilterChips = null;
    /**
     * Handle returned by ServerFilterChipsView.wireForFragment. It is kept so a second wiring can
     * detach the first one and onDestroyView can release it.
     */
    private ServerFilterChipsView.WiringHandle mChipsWiring = null;

    // Id of the server selected in the chip strip (null = all servers).
    private String mServerFilterId = null;

    /**
     * Id of the server whose detail is currently shown in place. Null = list mode.
     */
    private String mDrillServerId = null;

    /**
     * The {@link #mServerFilterId} held before the last drill-in, restored on back-out.
     */
    private String mFilterBeforeDrill = null;

    /**
     * Center-mode server cards list. Visible only while a center session exists and no
     * sub-autonomy detail is shown.
     */
    private RecyclerView mCenterServerCards = null;
    /**
     * Created only when the layout holds center_server_cards, so rebindCenterServerCards returns
     * early while either it or the list is null.
     */
    private CenterServerCardsAdapter mCenterCardsAdapter = null;
    /** Multi-mode list: one ServerInfoCardView per linked server. */
    private LinearLayout mMultiServerCards = null;
    /** True once init() has bound the views. */
    private boolean mViewsReady = false;
    /**
     * Set by onStop when the views were bound, so the next onResume refreshes the page.
     */
    private boolean mStoppedWhileVisible = false;

    /**
     * Re-binds the center surface when the center topology changes: the drilled
     * sub-autonomy detail, or the server cards list.
     */
    private final BroadcastReceiver mCenterTopologyReceiver = new BroadcastReceiver() {
        // Ignores broadcasts once the fragment is detached or the center session is gone;
        // otherwise redraws whichever center surface is showing.
        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (!DashboardFragment.this.isAdded() || CenterSessionStore.get() == null) {
                return;
            }
            if (mDrillServerId != null) {
                // Falls back to bindCenterDashboard() when the drilled entry left the topology.
                bindCenterSubAutonomyDetail(mDrillServerId);
            } else {
                // Rebuilds only the card rows. Unlike bindCenterDashboard, it leaves the
                // visibility of the single-server panels as it is.
                rebindCenterServerCards();
            }
        }
    };

    /**
     * ConstraintLayout group whose referenced ids name the admin-only views. applyAdminVisibility
     * walks those ids one by one instead of toggling the group.
     */
    protected Group mViewAdminGroup = null;
    protected ImageView mimNASIcon = null;
    protected TextView mtvIP = null;
    protected TextView mtvName = null;
    protected TextView mtvAccount = null;
    protected TextView mtvOS = null;
    protected TextView mtvProduct = null;

    /**
     * The three tappable status rows. updateChannelStatus and bindSubRecordingCard make each one
     * clickable only while its count is non-zero, and onTouch maps them to status 0, 1 and 2.
     */
    protected View mllRecording = null;
    protected View mllNonRecording = null;
    protected View mllError = null;
    protected TextView mtvCameraNumber = null;
    protected TextView mtvRecordingNum = null;
    protected TextView mtvNonRecordingNum = null;
    protected TextView mtvErrorNum = null;

    protected View mllLicense = null;
    protected ImageView mimLicense = null;
    protected TextView mtvLicense = null;

    /**
     * Declared as View but cast to ImageView whenever their visibility is set. Each arrow is
     * INVISIBLE, so it keeps its space, while its count is zero.
     */
    protected View mtvRecordingNext = null;
    protected View mtvNonRecordingNext = null;
    protected View mtvErrorNext = null;

    protected TextView mtvCPUValue = null;
    protected TextView mtvRamValue = null;
    protected TextView mtvSystemHealth = null;
    protected TextView mtvDiskHealth = null;
    /**
     * At most one summary dialog exists: showCameraSummaryDialog dismisses the previous one, and
     * deinit dismisses it on teardown.
     */
    protected AlertDialog mCameraSummaryDialog = null;

    protected RecyclerView mSpaceList = null;
    protected TextView mtvStorageOverviewHealth = null;
    /**
     * Both bars take tenths of a percent, so 42.5 % is set as 425.
     */
    protected ProgressBar mPbCPUValue = null;
    protected ProgressBar mPbRAMValue = null;
    /**
     * Storage data exposed through getStorageSpaceInfo to code given this fragment, such as
     * StorageSpaceRecyclerViewAdapter. updateStorageHealth and bindSubStorageCard replace the
     * whole map and then set a new adapter.
     */
    protected Map<String, Object> mStorageSpaceInfo = new HashMap<>();

    /**
     * new Handler() binds to the Looper of the thread that creates the fragment, so runnableUpdate
     * runs on that thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Reschedules itself after every run, even when onRefreshing throws, so only updateInfo(false)
     * ends the cycle.
     */
    protected Runnable runnableUpdate = new Runnable() {
        @Override
        public void run() {
            try {
                onRefreshing();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mHandler.postDelayed(this, UPDATE_TIMER);
        }
    };

    /**
     * Wires the chip strip to the app mode controller; mode changes call
     * {@link #refreshServerFilterChips(AppMode)}.
     */
    private void wireServerFilterChips() {
        if (mServerFilterChips == null) return;
        // Detaching the previous handle first keeps a repeated call from leaving an older wiring
        // active beside the new one.
        if (mChipsWiring != null) {
            mChipsWiring.detach();
        }
        // The callback receives each new AppMode and redraws the chips. The handle is released in
        // onDestroyView.
        mChipsWiring = ServerFilterChipsView.wireForFragment(
                this,
                mQVRServiceManager.getAppModeController(),
                this::refreshServerFilterChips);
    }

    /**
     * Renders the server filter chips: a live center session shows the sticky center chip
     * plus one chip per sub-autonomy; multi mode shows "All" plus all linked servers;
     * single mode hides the strip.
     */
    private void refreshServerFilterChips(AppMode mode) {
        if (mServerFilterChips == null) return;

        // A live center session takes priority over the mode argument, which is read only in the
        // branch after this block.
        if (CenterSessionStore.isLoggedIn()) {
            CenterSession session = CenterSessionStore.get();
            ServerFilterChipsView.Chip centerChip = null;
            if (session != null && session.server != null) {
                String centerId = session.server.getUniqueID();
                // Uses the host when the center server has no name.
                String centerLabel = session.server.getName() != null
                        ? session.server.getName() : session.server.getHost();
                centerChip = new ServerFilterChipsView.Chip(centerId, centerLabel, true);
            }
            java.util.List<ServerFilterChipsView.Chip> subChips = ServerFilterChipsView.chipsFromCenterTopology();

            mServerFilterChips.setCenterMode(true);
            mServerFilterChips.setShowAllChip(false);
            mServerFilterChips.setStickyLeadingChip(centerChip, true);
            mServerFilterChips.setChips(subChips);
            // On the first render with no selection, the center chip is selected, so the center
            // list starts scoped to the center. A later chip tap replaces this value.
            if (mServerFilterId == null && centerChip != null) {
                mServerFilterId = centerChip.id;
            }
            mServerFilterChips.setSelected(mServerFilterId);
            // Each tap stores the chosen id and then re-renders; rebindCenterServerCards reads
            // that id to decide which rows to build.
            mServerFilterChips.setListener(id -> {
                mServerFilterId = id;
                // Selecting a chip leaves the in-place detail.
                mDrillServerId = null;
                renderDashboardState();
            });
            // Hide the strip only when there is no chip at all.
            boolean emptyCenterPage = centerChip == null && subChips.isEmpty();
            mServerFilterChips.setVisibility(emptyCenterPage ? View.GONE : View.VISIBLE);
            // Renders at once so the page matches the new chips even if no tap follows.
            renderDashboardState();
            return;
        }

        // Outside a center session the strip returns to its normal form with no sticky center
        // chip.
        mServerFilterChips.setCenterMode(false);
        mServerFilterChips.setStickyLeadingChip(null, false);
        if (mode == AppMode.MULTI) {
            mServerFilterChips.setShowAllChip(true);
            mServerFilterChips.setChips(ServerFilterChipsView.chipsFromServiceManager());
            mServerFilterChips.setSelected(mServerFilterId);
            mServerFilterChips.setListener(id -> {
                mServerFilterId = id;
                mDrillServerId = null;
                renderDashboardState();
            });
            mServerFilterChips.setVisibility(View.VISIBLE);
            renderDashboardState();
        } else {
            // Single-server mode: no chip strip.
            mServerFilterChips.setVisibility(View.GONE);
            // Single mode clears both ids, so a later switch to multi mode starts from the full
            // card list with no detail open.
            mServerFilterId = null;
            mDrillServerId = null;
            renderDashboardState();
        }
    }

    @Override
    protected int getIdFragmentContentLayout() {
        // When HelpUtil.compareAPPversion of "2.2.0" against the running app version is zero or
        // more, the v2 layout is used. onTouch applies the same test to choose the summary
        // activity over the dialog.
        if (HelpUtil.compareAPPversion("2.2.0", QVRApplication.getVersion())>=0) {
            return R.layout.dashboard_fragment_v2;
        }
        return R.layout.dashboard_fragment;
    }

    /**
     * Binds the views, wires the chips, registers the topology receiver and the service listener,
     * then renders and starts the periodic refresh. Every path returns true, including the early
     * exit for a logged-out activity and a caught exception. On those paths mViewsReady is not
     * set, so renderDashboardState and onResume do nothing.
     */
    @Override
    protected boolean init(ViewGroup viewGroup) {
        try {
            if (getActivity() instanceof MainNavigationDrawerActivity) {
                MainNavigationDrawerActivity activity = (MainNavigationDrawerActivity) getActivity();
                activity.getToolbar().setBackgroundResource(R.mipmap.ic_navigation_bar_dark_prefix);
                activity.getToolbar().setNavigationIcon(R.mipmap.icon_nas_myqnapcloud_light);
                // Returns before any binding, receiver registration or timer start. deinit catches
                // the failed unregister that follows this exit.
                if (!activity.isLogin()) {
                    return true;
                }
            }

            mViewAdminGroup = viewGroup.findViewById(R.id.layout_admin_group);
            mSwipeRefreshLayout = viewGroup.findViewById(R.id.swipe_refresh_layout);

            mServerFilterChips = viewGroup.findViewById(R.id.server_filter_chips);
            // Center-mode server cards list; absent in layouts without it.
            mCenterServerCards = viewGroup.findViewById(R.id.center_server_cards);
            // The span comes from LargeScreenMode.secondaryGridSpan, the same span used by the
            // storage list and the summary dialog grid.
            if (mCenterServerCards != null) {
                mCenterCardsAdapter = new CenterServerCardsAdapter();
                mCenterServerCards.setLayoutManager(new GridLayoutManager(getContext(),
                        LargeScreenMode.secondaryGridSpan(getContext())));
                mCenterServerCards.setAdapter(mCenterCardsAdapter);
                // With no item animator, setRows swaps the cards without any change animation.
                mCenterServerCards.setItemAnimator(null);
                // The detail action and the card tap both drill in place by autonomy key with
                // swapContext false. A row without an autonomy, or with a null or empty key, is
                // ignored.
                mCenterCardsAdapter.setOnRowDetailListener(row -> {
                    if (row.autonomy != null) {
                        String key = row.autonomy.key();
                        if (key != null && !key.isEmpty()) {
                            openDetail(key, false);
                        }
                    }
                });
                // Card tap drills in place without swapping the server context.
                mCenterCardsAdapter.setOnRowClickListener(row -> {
                    if (row.autonomy != null) {
                        String key = row.autonomy.key();
                        if (key != null && !key.isEmpty()) {
                            openDetail(key, false);
                        }
                    }
                });
            }
            // Multi-mode server cards list.
            mMultiServerCards = viewGroup.findViewById(R.id.ll_multi_server_cards);
            // A mode callback that arrives before mViewsReady is set below draws nothing. The
            // first real render is the onRefreshing call at the end of init.
            wireServerFilterChips();
            Context appContext = getContext();
            if (appContext != null) {
                // Registered through the application context, and deinit unregisters through the
                // same context's LocalBroadcastManager instance.
                LocalBroadcastManager.getInstance(appContext.getApplicationContext())
                        .registerReceiver(mCenterTopologyReceiver, new IntentFilter(
                                "com.zendavel.qvr.center.TOPOLOGY_CHANGED"));
            }

            mtvName = viewGroup.findViewById(R.id.tv_name);
            mtvIP = viewGroup.findViewById(R.id.tv_ip);
            mtvAccount = viewGroup.findViewById(R.id.tv_account);
            mimNASIcon = viewGroup.findViewById(R.id.iv_nas_icon);
            mtvProduct = viewGroup.findViewById(R.id.tv_product);
            mtvOS = viewGroup.findViewById(R.id.tv_os);

            mllRecording = viewGroup.findViewById(R.id.ll_recording);
            mllError = viewGroup.findViewById(R.id.ll_error);
            mllNonRecording = viewGroup.findViewById(R.id.ll_none_recording);
            mtvCameraNumber = viewGroup.findViewById(R.id.tvCameraCount);
            String total_cameras;
            String str_tatal = "<b><big>$0</big></b>";
            // A count of exactly one uses the singular string. Every other count, including zero,
            // is formatted into the plural string.
            if (mQVRServiceManager.getChannelCount() == 1) {
                total_cameras = getString(R.string.total_1_camera);
            } else {
                total_cameras = String.format(getString(R.string.total_num_cameras), mQVRServiceManager.getChannelCount());
            }
            // $0 in the replacement is the whole match, so each run of digits is wrapped in bold
            // and big tags. For a count of 12, the 12 in the formatted text becomes
            // <b><big>12</big></b>, and Html.fromHtml then renders it.
            total_cameras = total_cameras.replaceAll("\\d{1,}", str_tatal);
            mtvCameraNumber.setText(Html.fromHtml(total_cameras, Html.FROM_HTML_MODE_COMPACT));
            mtvRecordingNum = viewGroup.findViewById(R.id.tvRecordingNum);
            mtvErrorNum = viewGroup.findViewById(R.id.tvErrorNum);
            mtvNonRecordingNum = viewGroup.findViewById(R.id.tv_none_recordingNum);
            mtvRecordingNext = viewGroup.findViewById(R.id.tvRecordingNext);
            mtvNonRecordingNext = viewGroup.findViewById(R.id.tv_none_recordingNext);
            mtvErrorNext = viewGroup.findViewById(R.id.tvErrorNext);

            mllLicense = viewGroup.findViewById(R.id.ll_license);
            mimLicense = viewGroup.findViewById(R.id.im_license);
            mtvLicense = viewGroup.findViewById(R.id.tv_license);

            mtvStorageOverviewHealth = viewGroup.findViewById(R.id.tv_StorageOverviewHealth);
            mSpaceList = viewGroup.findViewById(R.id.space_list);
            mSpaceList.setLayoutManager(new GridLayoutManager(getActivity(), LargeScreenMode.secondaryGridSpan(getContext())));
            StorageSpaceRecyclerViewAdapter storageSpaceRecyclerViewAdapter = new StorageSpaceRecyclerViewAdapter(getActivity(), this);
            mSpaceList.setAdapter(storageSpaceRecyclerViewAdapter);
            mSpaceList.setItemAnimator(new DefaultItemAnimator());

            // onTouch tells the three rows apart by view id.
            mllRecording.setOnTouchListener(this);
            mllError.setOnTouchListener(this);
            mllNonRecording.setOnTouchListener(this);

            mSwipeRefreshLayout.setRefreshing(false);
            mSwipeRefreshLayout.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            // The loading dialog is shown only while the flag is clear.
                            // onRefreshing hides it and clears the flag again right away.
                            if (!mIsRefreshing) {
                                showLoadingDialog(true, true);
                                mIsRefreshing = true;
                            }
                            onRefreshing();
                        }
                    }
            );

            mtvCPUValue = viewGroup.findViewById(R.id.tv_CPUValue);
            mtvRamValue = viewGroup.findViewById(R.id.tv_RAMValue);


            mPbCPUValue = viewGroup.findViewById(R.id.pb_CPUValue);
            mPbRAMValue = viewGroup.findViewById(R.id.pb_RAMValue);

            mtvSystemHealth = viewGroup.findViewById(R.id.tv_SystemHealth);
            mtvDiskHealth = viewGroup.findViewById(R.id.tv_DiskHealth);

            // Service callbacks arrive in notifyServerUpdate until deinit unregisters this
            // fragment.
            mQVRServiceManager.registerListener(this, 9437351);
            // Admin-only views are hidden unless one concrete server is shown to an admin user.
            applyAdminVisibility(viewGroup);

            // Set before onRefreshing because renderDashboardState returns while this flag is
            // false.
            mViewsReady = true;
            onRefreshing();
            // Starts the cycle. Its first run comes one UPDATE_TIMER after this call, not
            // immediately.
            updateInfo(true);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return true;
    }

    @Override
    public void onDestroyView() {
        // Only the chip wiring is released here. The receiver, service listener, timer and dialog
        // are released in deinit.
        if (mChipsWiring != null) {
            mChipsWiring.detach();
            mChipsWiring = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Nothing to refresh or restart when init left before binding the views.
        if (!mViewsReady) {
            return;
        }
        if (mStoppedWhileVisible) {
            mStoppedWhileVisible = false;
            // Returning from the background: refresh the page.
            onRefreshing();
        }
        // Restarts the timer stopped in onStop. updateInfo removes any pending post first, so this
        // call after init does not double the cycle.
        updateInfo(true);
    }

    @Override
    public void onStop() {
        // Remember that the views were bound so onResume can refresh.
        mStoppedWhileVisible = mViewsReady;
        // Stop the periodic refresh while in the background.
        updateInfo(false);
        // The timer is stopped before the base class stops.
        super.onStop();
    }

    /**
     * Undoes init. The ready flags are cleared first, so renderDashboardState ignores any later
     * call; then the timer stops, the dialog is dismissed, and the service listener and topology
     * receiver are unregistered.
     */
    @Override
    protected void deinit() {
        mViewsReady = false;
        mStoppedWhileVisible = false;
        // Stop the periodic refresh on teardown.
        updateInfo(false);
        if (mCameraSummaryDialog != null) {
            mCameraSummaryDialog.dismiss();
            mCameraSummaryDialog = null;
        }
        mQVRServiceManager.unregisterListener(this);
        Context appContext = getContext();
        if (appContext != null) {
            try {
                LocalBroadcastManager.getInstance(appContext.getApplicationContext())
                        .unregisterReceiver(mCenterTopologyReceiver);
            } catch (IllegalArgumentException ignored) {
                // registration may have been skipped on an early init() return
            }
        }
    }

    //================================ QVR_BaseFragmentWithHeader
    /**
     * Starts or stops the periodic dashboard refresh.
     */
    protected void updateInfo(boolean start) {
        // Always cancels first, so a start never leaves two pending posts and a stop needs no
        // extra state.
        mHandler.removeCallbacks(runnableUpdate);
        if (start) {
            mHandler.postDelayed(runnableUpdate, UPDATE_TIMER);
        }
    }

    @Override
    protected int getCurrentFunction() {
        return 3;
    }

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.dashboard);
    }

    @Override
    protected boolean isSupportSearch() {
        return false;
    }

    @Override
    protected void doConfigurationChanged(Configuration config) {

    }

    /**
     * Shows the admin group's referenced views only when one concrete server is shown to an admin;
     * center mode, the multi-mode list and non-admins get them GONE. Ids missing from the given
     * root are skipped. On QNE servers the system health panel is also hidden, whatever the admin
     * state.
     */
    private void applyAdminVisibility(View viewGroup) {
        if (mViewAdminGroup != null && viewGroup != null) {
            boolean isAdmin = isShowingSingleServerDetail() && mQVRServiceManager.isAdminUser();
            for (int viewId : mViewAdminGroup.getReferencedIds()) {
                try {
                    if (viewGroup.findViewById(viewId) != null) {
                        viewGroup.findViewById(viewId).setVisibility(isAdmin ? View.VISIBLE : View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (mQVRServiceManager.isQNE()) {
                View view = viewGroup.findViewById(R.id.ll_SystemHealth);
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Dispatches service callbacks by message code. One code re-applies admin visibility; others
     * refresh, hide the loading dialog, update the event badge or recount channels. Two codes
     * carry query results: a finished task, told apart by its class, or a raw resource map.
     */
    @Override
    public void notifyServerUpdate(int msgCode, Object object, String message) {
        if (msgCode == 8388608) {
            View viewGroup = getView();
            if (viewGroup != null) {
                applyAdminVisibility(viewGroup);
            }
        } else if (msgCode == 2) {
            onRefreshing();
            showLoadingDialog(false);
        } else if (msgCode == 1) {
            showLoadingDialog(false);
        } else if (msgCode == 3) {
            updateEventBadge();
        } else if (msgCode == 5) {
            updateChannelStatus();
        } else if (msgCode == 1048576) {
            // The task's class tells which query finished. A payload of any other type is ignored.
            if (object instanceof QuerySystemHealthTask) {
                QuerySystemHealthTask task = (QuerySystemHealthTask) object;
                updateSystemHealth(task.getSystemHealth());
            } else if (object instanceof QueryDiskHealthTask) {
                QueryDiskHealthTask task = (QueryDiskHealthTask) object;
                updateHarddiskHealth(task.getDiskHealth());
            } else if (object instanceof QueryStorageHealthTask) {
                QueryStorageHealthTask task = (QueryStorageHealthTask) object;
                updateStorageHealth(task.getStorageHealth());
            } else if (object instanceof QueryQTSSystemInfoTask) {
                QueryQTSSystemInfoTask task = (QueryQTSSystemInfoTask) object;
                updateResourceMonitor(task.getQTSSystemInfo());
            }
        } else if (msgCode == 160) {
            if (object instanceof Map) {
                // A non-map payload is dropped. A map goes to the same resource parser as the QTS
                // system info result.
                updateResourceMonitor((Map<String, Object>) object);
            }
        }
    }

    /**
     * Sorts the active server's channels into three buckets. Recording status 0 counts as
     * recording. Status 1 counts as not recording only when the connection icon type is non-zero.
     * Anything else counts as error, including status 1 with icon type 0. Example: (status, icon)
     * pairs (0,1), (1,2), (1,0) and (3,1) give 1 recording, 1 not recording and 2 errors. Null
     * entries are skipped, and a null list gives three zeros.
     */
    protected void updateChannelStatus() {
        int recording = 0;
        int none_recording = 0;
        int error = 0;
        List channels = mQVRServiceManager.getChannelList();
        if (channels != null) {
            for (QVRChannelEntry channel : (List<QVRChannelEntry>) channels) {
                if (channel == null) {
                    continue;
                }
                int recordingStatus = channel.getChannelRecordingStatusType();
                int iconType = channel.getChannelConnectionStatusIconType();
                if (recordingStatus == 0) {
                    recording++;
                } else if (recordingStatus == 1 && iconType != 0) {
                    none_recording++;
                } else {
                    error++;
                }
            }
        }
        // The total comes from getChannelCount, not the list, so it need not equal the sum of the
        // three buckets.
        if (mtvCameraNumber != null) {
            String total_cameras;
            String str_tatal = "<b><big>$0</big></b>";
            int channelCount = mQVRServiceManager.getChannelCount();
            if (channelCount == 1) {
                total_cameras = getString(R.string.total_1_camera);
            } else {
                total_cameras = String.format(getString(R.string.total_num_cameras), channelCount);
            }
            total_cameras = total_cameras.replaceAll("\\d{1,}", str_tatal);
            mtvCameraNumber.setText(Html.fromHtml(total_cameras, Html.FROM_HTML_MODE_COMPACT));
        }
        if (mtvRecordingNum != null) {
            mtvRecordingNum.setText(String.valueOf(recording));
        }
        if (mtvErrorNum != null) {
            mtvErrorNum.setText(String.valueOf(error));
        }
        if (mtvNonRecordingNum != null) {
            mtvNonRecordingNum.setText(String.valueOf(none_recording));
        }
        // A row with a count of zero is not clickable, and below its arrow is hidden.
        if (mllRecording != null) {
            mllRecording.setClickable(recording != 0);
        }
        if (mllNonRecording != null) {
            mllNonRecording.setClickable(none_recording != 0);
        }
        if (mllError != null) {
            mllError.setClickable(error != 0);
        }

        if (mtvRecordingNext != null) {
            ((ImageView) mtvRecordingNext).setVisibility(recording != 0 ? View.VISIBLE : View.INVISIBLE);
        }
        if (mtvNonRecordingNext != null) {
            ((ImageView) mtvNonRecordingNext).setVisibility(none_recording != 0 ? View.VISIBLE : View.INVISIBLE);
        }
        if (mtvErrorNext != null) {
            ((ImageView) mtvErrorNext).setVisibility(error != 0 ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * On ACTION_UP, maps the tapped row to a status index (0 recording, 1 not recording, 2 error).
     * It opens the summary activity or the dialog by the same version test used for the layout;
     * other actions and other views do nothing.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int id = v.getId();
            if (id == R.id.ll_recording) {
                if (HelpUtil.compareAPPversion("2.2.0", QVRApplication.getVersion())>=0) {
                    showCameraSummaryActivity(0);
                }else{
                    showCameraSummaryDialog(0);
                }
            } else if (id == R.id.ll_none_recording) {
                if (HelpUtil.compareAPPversion("2.2.0", QVRApplication.getVersion())>=0) {
                    showCameraSummaryActivity(1);
                }else{
                    showCameraSummaryDialog(1);
                }
            } else if (id == R.id.ll_error) {
                if (HelpUtil.compareAPPversion("2.2.0", QVRApplication.getVersion())>=0) {
                    showCameraSummaryActivity(2);
                }else{
                    showCameraSummaryDialog(2);
                }
            }
        }
        return false;
    }

    /**
     * Search is off for this screen (isSupportSearch returns false), so both query callbacks do
     * nothing and report the event as not handled.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    /**
     * Binds the single-server card from the active server. Does nothing while a center
     * session is live.
     */
    protected void rebindServerCard() {
        try {
            // Under a center session the identity card is filled by bindSubIdentityCard instead,
            // so this method leaves the views untouched.
            if (CenterSessionStore.isLoggedIn()) {
                return;
            }

            // Hides the center card list and shows the identity card.
            applyDashboardMode(false);

            //header
            QCL_Server server = mQVRServiceManager.getServer();
            // Uses the activity's selected server when the service manager has none.
            if (server == null && getActivity() instanceof MainNavigationDrawerActivity) {
                server = ((MainNavigationDrawerActivity) getActivity()).getSelServer();
            }
            if (server != null) {
                if (mtvName != null) {
                    mtvName.setText(mQVRServiceManager.getServerName());
                }
                if (mtvIP != null) {
                    mtvIP.setText(CommonFunctions.toCloudLinkDisplayAddress(getContext(), server.getHost()));
                }
                if (mtvAccount != null) {
                    mtvAccount.setText(server.getUsername());
                }
                if (mimNASIcon != null) {
                    // Lower-casing with Locale.ROOT keeps the icon lookup key the same whatever
                    // the device language.
                    GlideApp.with(DashboardFragment.this)
                            .load(new DeviceIconModelNameWrapper(server.getDisplayModelName().toLowerCase(Locale.ROOT), ""))
                            .into(mimNASIcon);
                }
            }

            if (mtvProduct != null) {
                ChangeServerListAdapter.applyServiceTypeBadge(mtvProduct,
                        ServerServiceType.fromDisplayName(mQVRServiceManager.getServerFwDisplayName()));
            }
            if (mtvOS != null) {
                String strOSName = mQVRServiceManager.getServerOS();
                // QVP is shown as QTS with version and OS number; QNE_QVP shows the server model
                // and version only; any other OS is upper-cased with version and number. Example:
                // OS qts, version 5.1 and number 2 give "QTS: 5.1.2", and a version tag 2.3 makes
                // it "2.3 · QTS: 5.1.2".
                if (strOSName.compareToIgnoreCase("QVP") == 0) {
                    strOSName = String.format("%s: %s.%s", "QTS", mQVRServiceManager.getServerOSVersion(), mQVRServiceManager.getServerOSNum());
                } else if (strOSName.compareToIgnoreCase("QNE_QVP") == 0) {
                    strOSName = String.format("%s: %s", mQVRServiceManager.getServerModel(), mQVRServiceManager.getServerOSVersion());
                } else {
                    strOSName = String.format("%s: %s.%s", strOSName.toUpperCase(), mQVRServiceManager.getServerOSVersion(), mQVRServiceManager.getServerOSNum());
                }
                // Meta line: "{version} · {os}".
                String versionTag = mQVRServiceManager.getServerVersion();
                if (versionTag != null && !versionTag.isEmpty()) {
                    strOSName = versionTag + " \u00b7 " + strOSName;
                }
                mtvOS.setText(strOSName);
            }

            // Needs an active gold license and an upper-cased OS name without QVP, so QVP and
            // QNE_QVP servers never show the license row.
            boolean showLicense = mQVRServiceManager.isGoldActived() && !mQVRServiceManager.getServerOS().toUpperCase().contains("QVP");

            if (mllLicense != null) {
                mllLicense.setVisibility(showLicense ? View.VISIBLE : View.GONE);
            }

            if (mimLicense != null) {
                mimLicense.setVisibility(showLicense ? View.VISIBLE : View.GONE);
            }
            if (mQVRServiceManager.isGoldActived()) {
                String strTrialType = mQVRServiceManager.getTrialType();
                String strLicense = getString(R.string.QVR_Pro_Gold);
                // Trial type "60" or "30" picks the matching trial label; any other value keeps
                // the plain gold label.
                if (strTrialType.compareTo("60") == 0) {
                    strLicense = getString(R.string.QVRPRO_TRIAL_60);
                } else if (strTrialType.compareTo("30") == 0) {
                    strLicense = getString(R.string.QVRPRO_TRIAL_30);
                }
                if (mtvLicense != null) {
                    mtvLicense.setText(strLicense);
                }
            }

            // Keep the chip selection synced with the active server.
            if (mServerFilterChips != null && server != null
                    && mServerFilterId != null) {
                // Runs only when a selection already exists, so an all-servers (null) filter stays
                // null and is not replaced by this server's id.
                mServerFilterId = server.getUniqueID();
                mServerFilterChips.setSelected(mServerFilterId);
            }

        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Center list mode: hides the single-server panels and shows the server cards list.
     */
    private void bindCenterDashboard() {
        // Hides each single-server panel by id instead of calling setSingleServerPanelsVisible;
        // the identity card is left to applyDashboardMode below.
        View viewGroup = getView();
        if (viewGroup != null) {
            View cardLLRecording = viewGroup.findViewById(R.id.card_camera_recording);
            View cardLLStorage = viewGroup.findViewById(R.id.card_storage);
            View cardLLResource = viewGroup.findViewById(R.id.card_resource);
            View cardLLSystemHealth = viewGroup.findViewById(R.id.ll_SystemHealth);
            View cardLLServerList = viewGroup.findViewById(R.id.ll_server_summary_list);
            if (cardLLRecording != null) cardLLRecording.setVisibility(View.GONE);
            if (cardLLStorage != null) cardLLStorage.setVisibility(View.GONE);
            if (cardLLResource != null) cardLLResource.setVisibility(View.GONE);
            if (cardLLSystemHealth != null) cardLLSystemHealth.setVisibility(View.GONE);
            if (cardLLServerList != null) cardLLServerList.setVisibility(View.GONE);
        }
        // The multi-mode list is hidden so only the center cards remain on the page.
        setMultiServerCardsVisible(false);
        applyDashboardMode(true);
        // Fills the rows after the mode switch has made the list visible.
        rebindCenterServerCards();
    }

    /**
     * List mode shows the center server cards and hides the identity card; detail mode
     * does the opposite.
     */
    private void applyDashboardMode(boolean list) {
        if (mCenterServerCards != null) {
            mCenterServerCards.setVisibility(list ? View.VISIBLE : View.GONE);
        }
        View viewGroup = getView();
        if (viewGroup != null) {
            // The identity card is found afresh on each call because it is not kept in a field.
            View cardLLIdentity = viewGroup.findViewById(R.id.card_identity);
            if (cardLLIdentity != null) {
                cardLLIdentity.setVisibility(list ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * In-place detail for one sub-autonomy: identity, recording, resource, storage and
     * system health panels from the center topology.
     */
    private void bindCenterSubAutonomyDetail(String uniqueID) {
        // Finds the autonomy by key with a linear scan of the topology. A missing entry or a lost
        // session clears both ids and falls back to the list, which is how a topology broadcast
        // copes with a removed entry.
        CenterSession session = CenterSessionStore.get();
        CenterAutonomy autonomy = null;
        for (CenterAutonomy candidate : CenterTopology.getAutonomyList()) {
            if (candidate != null && uniqueID.equals(candidate.key())) {
                autonomy = candidate;
                break;
            }
        }
        if (autonomy == null || session == null) {
            // Detail target disappeared from the topology — fall back to list mode.
            mServerFilterId = null;
            mDrillServerId = null;
            bindCenterDashboard();
            return;
        }

        // Switches to detail mode first: the center list is hidden and the identity card shown.
        applyDashboardMode(false);
        View viewGroup = getView();
        // Without a root view the panels cannot be found, so only the mode has changed.
        if (viewGroup == null) {
            return;
        }
        // Fetched once and shared by the four panel binders below.
        CenterTopology.AutonomyMetrics metrics = CenterTopology.getMetrics(uniqueID);

        bindSubIdentityCard(autonomy, session, metrics);

        bindSubRecordingCard(viewGroup, autonomy);
        bindSubResourceCard(viewGroup, metrics);
        bindSubStorageCard(viewGroup, autonomy, metrics);
        bindSubSystemHealthCard(viewGroup, autonomy, metrics);
    }

    /**
     * Identity card of a sub-autonomy; the account comes from the center session.
     */
    private void bindSubIdentityCard(CenterAutonomy autonomy, CenterSession session,
                                     CenterTopology.AutonomyMetrics metrics) {
        // Falls back to the autonomy key when the display name is null or empty.
        if (mtvName != null) {
            String title = (autonomy.displayName != null && !autonomy.displayName.isEmpty())
                    ? autonomy.displayName : autonomy.key();
            mtvName.setText(title);
        }
        if (mtvIP != null) {
            // Prefers origin, then address, then an empty string.
            String endpoint = (autonomy.origin != null && !autonomy.origin.isEmpty()) ? autonomy.origin
                    : (autonomy.address != null ? autonomy.address : "");
            mtvIP.setText(endpoint);
        }
        if (mtvAccount != null) {
            // The account is the center session's user name, or the center server's user name when
            // the session has none.
            mtvAccount.setText(session.username != null ? session.username : session.server.getUsername());
        }
        // The badge and the license rule below both use this service type, derived from the
        // autonomy's mode.
        ServerServiceType subType = ServerServiceType.fromAutonomyMode(autonomy.mode);
        if (mtvProduct != null) {
            ChangeServerListAdapter.applyServiceTypeBadge(mtvProduct, subType);
        }
        if (mtvOS != null) {
            // Meta line: "{firmware} · {model}".
            String fw = (autonomy.firmware != null && !autonomy.firmware.isEmpty())
                    ? autonomy.firmware : metrics.fwVersion;
            // Adds the separator only between two present parts. Firmware 3.0.1 with model M1
            // gives "3.0.1 · M1", and the model alone gives "M1".
            StringBuilder meta = new StringBuilder();
            if (fw != null && !fw.isEmpty()) {
                meta.append(fw);
            }
            if (autonomy.machineModel != null && !autonomy.machineModel.isEmpty()) {
                if (meta.length() > 0) meta.append(" \u00b7 ");
                meta.append(autonomy.machineModel);
            }
            mtvOS.setText(meta.toString());
        }
        // Gold is shown only for QVR_PRO sub-autonomies, and the trial labels from
        // rebindServerCard are never chosen here.
        boolean showLicense = (subType == ServerServiceType.QVR_PRO) && autonomy.isGoldActived();
        if (mllLicense != null) {
            mllLicense.setVisibility(showLicense ? View.VISIBLE : View.GONE);
        }
        if (mimLicense != null) {
            mimLicense.setVisibility(showLicense ? View.VISIBLE : View.GONE);
        }
        if (showLicense && mtvLicense != null) {
            mtvLicense.setText(R.string.QVR_Pro_Gold);
        }
        // The icon comes from the machine model, unlike the single-server card, which loads it
        // through Glide from the display model name.
        ServerCardChrome.loadModelIcon(mimNASIcon, autonomy.machineModel);
    }

    /**
     * Recording panel of a sub-autonomy, counted from its channel entries.
     */
    private void bindSubRecordingCard(View viewGroup, CenterAutonomy autonomy) {
        // Counts differently from updateChannelStatus. A living status of 1 counts as an error
        // before the recording flag is read; otherwise the flag decides between recording and not
        // recording. Example: entries (living 1, recording), (0, recording) and (0, not recording)
        // give 1 error, 1 recording and 1 not recording.
        View cardLLRecording = viewGroup.findViewById(R.id.card_camera_recording);
        if (cardLLRecording != null) {
            cardLLRecording.setVisibility(View.VISIBLE);
        }
        java.util.List<QVRChannelEntry> rows = CenterTopology.getChannelEntries(autonomy.key());
        int recording = 0;
        int notRecording = 0;
        int errors = 0;
        for (QVRChannelEntry row : rows) {
            if (row == null) continue;
            if (row.getLivingStatus() == 1) {
                errors++;
            } else if (row.getRecordingStatus()) {
                recording++;
            } else {
                notRecording++;
            }
        }
        if (mtvCameraNumber != null) {
            String total_cameras;
            String str_tatal = "<b><big>$0</big></b>";
            // The total is rows.size(), so null entries skipped by the loop still count toward it.
            int channelCount = rows.size();
            if (channelCount == 1) {
                total_cameras = getString(R.string.total_1_camera);
            } else {
                total_cameras = String.format(getString(R.string.total_num_cameras), channelCount);
            }
            total_cameras = total_cameras.replaceAll("\\d{1,}", str_tatal);
            mtvCameraNumber.setText(Html.fromHtml(total_cameras, Html.FROM_HTML_MODE_COMPACT));
        }
        if (mtvRecordingNum != null) mtvRecordingNum.setText(String.valueOf(recording));
        if (mtvNonRecordingNum != null) mtvNonRecordingNum.setText(String.valueOf(notRecording));
        if (mtvErrorNum != null) mtvErrorNum.setText(String.valueOf(errors));
        if (mllRecording != null) mllRecording.setClickable(recording != 0);
        if (mllNonRecording != null) mllNonRecording.setClickable(notRecording != 0);
        if (mllError != null) mllError.setClickable(errors != 0);
        if (mtvRecordingNext != null) {
            ((ImageView) mtvRecordingNext).setVisibility(recording != 0 ? View.VISIBLE : View.INVISIBLE);
        }
        if (mtvNonRecordingNext != null) {
            ((ImageView) mtvNonRecordingNext).setVisibility(notRecording != 0 ? View.VISIBLE : View.INVISIBLE);
        }
        if (mtvErrorNext != null) {
            ((ImageView) mtvErrorNext).setVisibility(errors != 0 ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Resource panel of a sub-autonomy, or GONE when no loading data is available.
     */
    private void bindSubResourceCard(View viewGroup, CenterTopology.AutonomyMetrics metrics) {
        View cardLLResource = viewGroup.findViewById(R.id.card_resource);
        if (cardLLResource == null) {
            return;
        }
        // Without loading data the whole card is hidden and its values are left as they were.
        if (!metrics.hasLoading()) {
            cardLLResource.setVisibility(View.GONE);
            return;
        }
        cardLLResource.setVisibility(View.VISIBLE);
        // A negative value means no reading. The CPU label and bar keep their old values, while
        // RAM shows an em dash. The bars take tenths of a percent.
        if (mtvCPUValue != null && metrics.cpuPercent >= 0f) {
            // For example, cpuPercent 37.6 shows "38%" and sets the bar to 376.
            mtvCPUValue.setText(Math.round(metrics.cpuPercent) + "%");
        }
        if (mtvRamValue != null) {
            // For example, memPercent 61.2 shows "61%" and the bar gets 612; a negative value
            // shows the dash and leaves the bar alone.
            float ram = metrics.memPercent();
            mtvRamValue.setText(ram >= 0f ? Math.round(ram) + "%" : "\u2014");
        }
        if (mPbCPUValue != null && metrics.cpuPercent >= 0f) {
            mPbCPUValue.setProgress(Math.round(metrics.cpuPercent * 10));
        }
        if (mPbRAMValue != null) {
            float ram = metrics.memPercent();
            if (ram >= 0f) {
                mPbRAMValue.setProgress(Math.round(ram * 10));
            }
        }
    }

    /**
     * Storage panel of a sub-autonomy, or GONE when no storage data is available.
     */
    private void bindSubStorageCard(View viewGroup, CenterAutonomy autonomy, CenterTopology.AutonomyMetrics metrics) {
        View cardLLStorage = viewGroup.findViewById(R.id.card_storage);
        if (cardLLStorage == null) {
            return;
        }
        if (!metrics.hasStorage()) {
            cardLLStorage.setVisibility(View.GONE);
            return;
        }
        cardLLStorage.setVisibility(View.VISIBLE);

        // Builds a map with the same two keys that updateStorageHealth reads, space_list and
        // recording_status.
        Map<String, Object> storageInfo = new HashMap<>();
        // Copy so the adapter never touches the topology's list.
        if (metrics.spaceList != null) {
            storageInfo.put("space_list", new ArrayList<Object>(metrics.spaceList));
        } else {
            storageInfo.put("space_list", new ArrayList<Object>());
        }
        // Matches updateStorageHealth, where 1 reads as good; a storage warning maps to 0, which
        // reads as error.
        storageInfo.put("recording_status", metrics.storageWarning ? 0 : 1);
        // The map is replaced before a new adapter is set below, the same order
        // updateStorageHealth uses.
        mStorageSpaceInfo = storageInfo;

        if (mtvStorageOverviewHealth != null) {
            mtvStorageOverviewHealth.setText(metrics.storageWarning
                    ? R.string.str_nas_sysinfo_health_error : R.string.str_nas_sysinfo_health_good);
            // Good uses plain white (0xFFFFFFFF); a warning uses the error color resource.
            mtvStorageOverviewHealth.setTextColor(metrics.storageWarning
                    ? getResources().getColor(R.color.color_nas_info_text_error) : 0xFFFFFFFF);
        }
        if (mSpaceList != null) {
            mSpaceList.setAdapter(new StorageSpaceRecyclerViewAdapter(getActivity(), this));
        }
    }

    /**
     * The panel is shown when any system health string, disk probe or warning exists. System
     * health reads warning if the autonomy or its storage warns, good if only probed, else "--".
     * Disk health reads "--" without a disk probe, warning when metrics flag it or the health
     * string equals disk_warning ignoring case, else good. The server summary list is hidden in
     * every case.
     */
    private void bindSubSystemHealthCard(View viewGroup, CenterAutonomy autonomy, CenterTopology.AutonomyMetrics metrics) {
        View cardLLSystemHealth = viewGroup.findViewById(R.id.ll_SystemHealth);
        if (cardLLSystemHealth == null) {
            return;
        }
        boolean sysProbed = autonomy.sysHealth != null && !autonomy.sysHealth.isEmpty();
        boolean diskProbed = metrics.diskProbed;
        boolean warning = autonomy.hasSysWarning() || metrics.storageWarning;
        // The panel is shown only when there is any health data.
        boolean anyProbe = sysProbed || diskProbed || metrics.storageWarning
                || autonomy.hasSysWarning();
        cardLLSystemHealth.setVisibility(anyProbe ? View.VISIBLE : View.GONE);
        if (anyProbe) {
            if (mtvSystemHealth != null) {
                if (warning) {
                    mtvSystemHealth.setText(R.string.str_nas_sysinfo_health_warning);
                    mtvSystemHealth.setTextColor(getResources().getColor(R.color.color_nas_info_text_warning));
                } else if (sysProbed) {
                    mtvSystemHealth.setText(R.string.str_nas_sysinfo_health_good);
                    mtvSystemHealth.setTextColor(0xFFFFFFFF);
                } else {
                    mtvSystemHealth.setText("--");
                    mtvSystemHealth.setTextColor(0xFFFFFFFF);
                }
            }
            if (mtvDiskHealth != null) {
                if (!diskProbed) {
                    mtvDiskHealth.setText("--");
                    mtvDiskHealth.setTextColor(0xFFFFFFFF);
                } else if (metrics.diskWarning || "disk_warning"
                        .equalsIgnoreCase(autonomy.sysHealth)) {
                    mtvDiskHealth.setText(R.string.str_nas_sysinfo_health_warning);
                    mtvDiskHealth.setTextColor(getResources().getColor(R.color.color_nas_info_text_warning));
                } else {
                    mtvDiskHealth.setText(R.string.str_nas_sysinfo_health_good);
                    mtvDiskHealth.setTextColor(0xFFFFFFFF);
                }
            }
        }
        View serverList = viewGroup.findViewById(R.id.ll_server_summary_list);
        if (serverList != null) {
            serverList.setVisibility(View.GONE);
        }
    }

    /**
     * Center server cards: the center card followed by every sub-autonomy, or only the
     * sub-autonomy selected in the chip strip.
     */
    private void rebindCenterServerCards() {
        // Without a list or adapter there is nothing to fill; a lost session clears the rows and
        // hides the list.
        if (mCenterServerCards == null || mCenterCardsAdapter == null) {
            return;
        }
        CenterSession session = CenterSessionStore.get();
        if (session == null) {
            mCenterServerCards.setVisibility(View.GONE);
            mCenterCardsAdapter.setRows(java.util.Collections.emptyList());
            return;
        }

        // Includes spares. The center card's total counts every entry in this list, nulls
        // included, while healthyCount skips null entries, offline entries and any healthStatus
        // other than 0. Example: four entries, one offline and two healthy online ones give the
        // center card 2 of 4.
        java.util.List<CenterAutonomy> orderedEntries = CenterTopology.getAutonomyListWithSpares();

        int healthyCount = 0;
        for (CenterAutonomy autonomy : orderedEntries) {
            if (autonomy == null) continue;
            if (CenterTopology.isAutonomyOffline(autonomy.key())) continue;
            if (autonomy.healthStatus == 0) {
                healthyCount++;
            }
        }

        String rootUniqueID = (session.server != null) ? session.server.getUniqueID() : null;
        // A null filter or the center's own id both count as the center being selected.
        boolean centerSelected = mServerFilterId == null
                || (rootUniqueID != null && mServerFilterId.equals(rootUniqueID));

        java.util.List<CenterServerCardsAdapter.Row> rows = new java.util.ArrayList<>();
        // A sub-autonomy selection scopes the list to that autonomy only.
        if (!centerSelected) {
            // Takes only the first entry whose key matches the filter.
            for (CenterAutonomy autonomy : orderedEntries) {
                if (autonomy != null && mServerFilterId.equals(autonomy.key())) {
                    rows.add(CenterServerCardsAdapter.Row.sub(autonomy));
                    break;
                }
            }
        }
        // Otherwise (or when the selection is not found) show the center card plus all entries.
        if (rows.isEmpty()) {
            // The center card leads the grid, followed by the sub rows in topology order, nulls
            // skipped.
            rows.add(CenterServerCardsAdapter.Row.center(session.server, session.username,
                    healthyCount, orderedEntries.size()));
            for (CenterAutonomy autonomy : orderedEntries) {
                if (autonomy == null) continue;
                rows.add(CenterServerCardsAdapter.Row.sub(autonomy));
            }
        }

        mCenterCardsAdapter.setRows(rows);
        // Shown even when only the center card exists, so an empty topology still lists the
        // center.
        mCenterServerCards.setVisibility(View.VISIBLE);
    }

    /**
     * Ends any pull-to-refresh state and redraws from current data. Then, only for one concrete
     * server and an admin user, it starts the queries whose results arrive through
     * notifyServerUpdate.
     */
    protected void onRefreshing() {
        showLoadingDialog(false);
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
        mIsRefreshing = false;

        renderDashboardState();

        // Server loading and health queries are single-server scope, admin only.
        if (isShowingSingleServerDetail() && mQVRServiceManager.isAdminUser()) {
            // Servers that support loading queries are asked for their load; the others are asked
            // for QTS system info, whose task result notifyServerUpdate passes to
            // updateResourceMonitor.
            if (mQVRServiceManager.isSupportServerLoading()) {
                mQVRServiceManager.queryServerLoading();
            } else {
                mQVRServiceManager.queryQTSSystemInfo();
            }

            mQVRServiceManager.querySystemHealth();
            mQVRServiceManager.queryDiskHealth();
            mQVRServiceManager.queryStorageHealth();
        }
    }

    private AppMode currentAppMode() {
        AppModeController controller = mQVRServiceManager.getAppModeController();
        // Without a controller the mode counts as SINGLE, so the single-server page is drawn.
        return controller != null ? controller.getCurrentMode() : AppMode.SINGLE;
    }

    /**
     * True while the dashboard shows one concrete server: always in single mode, in
     * multi mode only after drilling into a server, never in center mode.
     */
    private boolean isShowingSingleServerDetail() {
        if (CenterSessionStore.isLoggedIn()) {
            return false;
        }
        if (currentAppMode() == AppMode.MULTI) {
            return mDrillServerId != null;
        }
        return true;
    }

    /**
     * Renders the page for the current session: center list or center detail; multi-mode
     * cards list or drilled server; otherwise the single-server dashboard.
     */
    private void renderDashboardState() {
        if (!mViewsReady) {
            return;
        }
        // A center session takes priority over the app mode, whichever mode the controller
        // reports.
        if (CenterSessionStore.isLoggedIn()) {
            setMultiServerCardsVisible(false);
            if (mDrillServerId != null) {
                // The toolbar back arrow appears exactly when a detail is open, the same case in
                // which handleBackPressed acts.
                setToolbarBackArrow(true);
                bindCenterSubAutonomyDetail(mDrillServerId);
            } else {
                setToolbarBackArrow(false);
                bindCenterDashboard();
            }
            return;
        }
        // Multi mode uses the card list only while the chip strip is visible. A missing or hidden
        // strip falls through to the single-server page.
        if (currentAppMode() == AppMode.MULTI && mServerFilterChips != null
                && mServerFilterChips.getVisibility() == View.VISIBLE) {
            if (mDrillServerId != null) {
                setToolbarBackArrow(true);
                bindSingleServerDetail(); // draw the drilled server
            } else {
                setToolbarBackArrow(false);
                // The filter narrows the list to one server; the drill id stays null until a card
                // is tapped.
                bindMultiServerCards(mServerFilterId); // null = all servers
            }
        } else {
            setToolbarBackArrow(false);
            bindSingleServerDetail();
        }
    }

    private void setToolbarBackArrow(boolean show) {
        // Does nothing when the fragment is hosted by another activity.
        if (getActivity() instanceof MainNavigationDrawerActivity) {
            ((MainNavigationDrawerActivity) getActivity()).setDashboardDetailBackArrow(show);
        }
    }

    private void setMultiServerCardsVisible(boolean visible) {
        if (mMultiServerCards != null) {
            mMultiServerCards.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows or hides the single-server panels; the server summary list is always hidden.
     */
    private void setSingleServerPanelsVisible(boolean visible) {
        View viewGroup = getView();
        if (viewGroup == null) {
            return;
        }
        int vis = visible ? View.VISIBLE : View.GONE;
        // The identity card is included here, unlike the list in bindCenterDashboard.
        int[] panelIds = {
                R.id.card_identity,
                R.id.card_camera_recording,
                R.id.card_storage,
                R.id.card_resource,
                R.id.ll_SystemHealth,
        };
        for (int panelId : panelIds) {
            View panel = viewGroup.findViewById(panelId);
            if (panel != null) {
                panel.setVisibility(vis);
            }
        }
        // The summary list stays hidden in both directions.
        View serverList = viewGroup.findViewById(R.id.ll_server_summary_list);
        if (serverList != null) {
            serverList.setVisibility(View.GONE);
        }
    }

    /** Single-server dashboard: the server card and its panels. */
    private void bindSingleServerDetail() {
        // Admin visibility is applied after the panels are shown, so any panel the admin group
        // references ends in its admin state.
        setMultiServerCardsVisible(false);
        setSingleServerPanelsVisible(true);
        applyAdminVisibility(getView());
        rebindServerCard();
        // Rebinds the card first, then recounts the channels from the current service manager
        // data.
        updateChannelStatus();
    }

    /**
     * Multi-mode cards list: one ServerInfoCardView per server context, or only the one
     * matching the filter. Tapping a card drills into that server's dashboard.
     */
    private void bindMultiServerCards(String filterId) {
        setSingleServerPanelsVisible(false);
        if (mCenterServerCards != null) {
            mCenterServerCards.setVisibility(View.GONE);
        }
        if (mMultiServerCards == null) {
            return;
        }
        // All cards are rebuilt on each call; removing the old ones first keeps repeated renders
        // from stacking duplicates.
        mMultiServerCards.removeAllViews();
        Context context = getContext();
        if (context == null) {
            return;
        }

        // 6 dp above and below each card; at density 2.0 that is 12 px each.
        int spacingPx = (int) (getResources().getDisplayMetrics().density * 6);
        for (ServerConnectionContext each : mQVRServiceManager.getAllServerContexts()) {
            if (each == null) {
                continue;
            }
            final String serverId = each.getServerUniqueID();
            // A null filter keeps every context; otherwise only the matching server id is kept.
            if (filterId != null && !filterId.equals(serverId)) {
                continue;
            }
            ServerInfoCardView card = new ServerInfoCardView(context);
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            cardParams.topMargin = spacingPx;
            cardParams.bottomMargin = spacingPx;
            card.setLayoutParams(cardParams);
            // Viewing and reconnecting both drill with a context swap. The id comes from the loop
            // variable captured per card, not from the callback argument.
            card.setActionListener(new ServerInfoCardView.ActionListener() {
                @Override
                public void onViewDashboard(ServerConnectionContext ctx) {
                    openDetail(serverId, true);
                }

                @Override
                public void onReconnect(ServerConnectionContext ctx) {
                    openDetail(serverId, true);
                }
            });
            card.bind(each);
            mMultiServerCards.addView(card);
        }
        mMultiServerCards.setVisibility(View.VISIBLE);
    }

    /**
     * Drills into one server: remembers the previous filter for back-out, syncs the chip
     * selection, then either swaps to the server's existing context or renders in place.
     */
    private void openDetail(String sourceId, boolean swapContext) {
        if (sourceId == null || sourceId.isEmpty()) {
            return;
        }
        // Saved before both ids are overwritten, so handleBackPressed can restore the list filter.
        mFilterBeforeDrill = mServerFilterId;
        mDrillServerId = sourceId;
        mServerFilterId = sourceId;
        if (mServerFilterChips != null) {
            mServerFilterChips.setSelected(sourceId);
        }

        // If the swap succeeds, onRefreshing redraws and runs the queries for the new context.
        // Otherwise the page is redrawn in place; every center card tap takes this path because it
        // passes false.
        if (swapContext && mQVRServiceManager.swapToExistingContext(sourceId)) {
            onRefreshing();
            return;
        }
        renderDashboardState();
    }

    @Override
    public boolean processBackPressed() {
        // A back press first closes an open detail; only when none is open does the base class
        // handle it.
        if (handleBackPressed()) {
            return true;
        }
        return super.processBackPressed();
    }

    /**
     * Leaves the drilled detail and restores the pre-drill filter. Returns false when no
     * detail is shown.
     */
    public boolean handleBackPressed() {
        if (mDrillServerId == null) {
            return false;
        }
        mDrillServerId = null;
        // Restores the filter held before the drill, which may be null for all servers.
        mServerFilterId = mFilterBeforeDrill;
        mFilterBeforeDrill = null;
        // Chip selection follows the restored filter before the page is redrawn.
        if (mServerFilterChips != null) {
            mServerFilterChips.setSelected(mServerFilterId);
        }
        renderDashboardState();
        return true;
    }

    /**
     * Starts CameraSummaryActivity with the status index in the CameraStatus extra. Under a center
     * session with an open detail it also passes the autonomy id in AutonomyId. A failure to start
     * is only printed.
     */
    protected void showCameraSummaryActivity(int status) {
        try {
            Intent intent = new Intent();
            intent.setClass(getActivity(), CameraSummaryActivity.class);
            intent.putExtra("CameraStatus", status);
            // Limit the summary to the drilled sub-autonomy in center mode.
            String autonomyId = subAutonomyFilterId();
            if (autonomyId != null) {
                intent.putExtra("AutonomyId", autonomyId);
            }
            startActivityForResult(intent, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** The drilled server's id under a center session, else null. */
    private String subAutonomyFilterId() {
        // Outside a center session the summary is never scoped, even when a multi-mode server is
        // drilled.
        if (!CenterSessionStore.isLoggedIn()) {
            return null;
        }
        String drilled = mDrillServerId;
        return (drilled != null && !drilled.isEmpty()) ? drilled : null;
    }

    protected void showCameraSummaryDialog(int status) {
        try {
            // Any open dialog is dismissed first, so only one exists at a time.
            if (mCameraSummaryDialog != null) {
                mCameraSummaryDialog.dismiss();
                mCameraSummaryDialog = null;
            }
            AlertDialog.Builder builder = CommonFunctions.createAlertDialogV2(getActivity());
            builder.setTitle(R.string.summary);
            LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View viewGroup = layoutInflater.inflate(R.layout.widget_camera_summary_layout, null, false);
            RecyclerView channelList = viewGroup.findViewById(R.id.channel_list);
            // The adapter takes the status index from onTouch to pick which channels it lists, and
            // this fragment as a second argument.
            CameraRecyclerViewAdapter cameraRecyclerViewAdapter = new CameraRecyclerViewAdapter(getActivity(), this, status);
            // Limit the rows to the drilled sub-autonomy in center mode.
            String autonomyId = subAutonomyFilterId();
            if (autonomyId != null) {
                cameraRecyclerViewAdapter.setServerFilter(autonomyId);
            }
            channelList.setLayoutManager(new GridLayoutManager(getActivity(), LargeScreenMode.secondaryGridSpan(getContext())));
            channelList.setAdapter(cameraRecyclerViewAdapter);
            channelList.setItemAnimator(new DefaultItemAnimator());
            builder.setView(viewGroup);
            builder.setCancelable(true);
            builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            mCameraSummaryDialog = builder.create();
            mCameraSummaryDialog.setCanceledOnTouchOutside(true);
            // setMoreButtonInVisible is called only after the dialog is shown and its views exist.
            mCameraSummaryDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    cameraRecyclerViewAdapter.setMoreButtonInVisible();
                }
            });
            mCameraSummaryDialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Matches the status string by substring in the order good, warn, error, alert, so the first
     * match wins. A string with none of them leaves the label as it was, and a null info changes
     * nothing.
     */
    private void updateSystemHealth(SysHealthInfo info) {
        try {
            if (info != null && mtvSystemHealth != null) {
                if (info != null) {
                    if (info.getSysHealthStatus().contains("good")) {
                        mtvSystemHealth.setText(R.string.str_nas_sysinfo_health_good);
                        mtvSystemHealth.setTextColor(0xFFFFFFFF);
                    } else if (info.getSysHealthStatus().contains("warn")) {
                        mtvSystemHealth.setText(R.string.str_nas_sysinfo_health_warning);
                        mtvSystemHealth.setTextColor(getResources().getColor(R.color.color_nas_info_text_warning));
                    } else if (info.getSysHealthStatus().contains("error")) {
                        mtvSystemHealth.setText(R.string.str_nas_sysinfo_health_error);
                        mtvSystemHealth.setTextColor(getResources().getColor(R.color.color_nas_info_text_error));
                    } else if (info.getSysHealthStatus().contains("alert")) {
                        mtvSystemHealth.setText(R.string.str_nas_sysinfo_health_alert);
                        mtvSystemHealth.setTextColor(getResources().getColor(R.color.color_nas_info_text_alert));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Skips disks whose status string is "-5" and checks the rest. Any disk with health abnormal
     * shows the error label; otherwise any with health warning shows the warning label; otherwise
     * it shows good. Example: healths good, warning and abnormal give error. A null list leaves
     * the label unchanged, and an empty list shows good.
     */
    private void updateHarddiskHealth(ArrayList<DiskInfo> diskHealth) {
        if (mtvDiskHealth != null) {
            if (diskHealth != null) {
                boolean isGood = false;
                boolean isWarning = false;
                for (int i = 0; i < diskHealth.size(); i++) {
                    if (!diskHealth.get(i).getDisk_Status().equals("-5")) {
                        String health = diskHealth.get(i).getHealth();
                        if (health.equalsIgnoreCase("abnormal")) {
                            isWarning = true;
                        } else if (health.equalsIgnoreCase("warning")) {
                            isGood = true;
                        }
                    }
                }

                if (isWarning) {
                    mtvDiskHealth.setText(R.string.str_nas_sysinfo_health_error);
                    mtvDiskHealth.setTextColor(getResources().getColor(R.color.color_nas_info_text_error));
                } else if (isGood) {
                    mtvDiskHealth.setText(R.string.str_nas_sysinfo_health_warning);
                    mtvDiskHealth.setTextColor(getResources().getColor(R.color.color_nas_info_text_warning));
                } else {
                    mtvDiskHealth.setText(R.string.str_nas_sysinfo_health_good);
                    mtvDiskHealth.setTextColor(0xFFFFFFFF);
                }
            }
        }
    }

    private void updateStorageHealth(Map<String, Object> storageHealth) {
        // Stores the map first, so the adapter set at the end is paired with the new data.
        mStorageSpaceInfo = storageHealth;
        try {
            // A missing recording_status key keeps 0, which shows as error; only 1 shows good in
            // white.
            int recordingStatus = 0;
            if (mStorageSpaceInfo.containsKey("recording_status")) {
                recordingStatus = (int) mStorageSpaceInfo.get("recording_status");
            }
            mtvStorageOverviewHealth.setText(recordingStatus == 1 ? R.string.str_nas_sysinfo_health_good : R.string.str_nas_sysinfo_health_error);
            mtvStorageOverviewHealth.setTextColor(recordingStatus == 1 ? 0xFFFFFFFF : getResources().getColor(R.color.color_nas_info_text_error));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Runs even when the label update throws, because that catch only prints.
        mSpaceList.setAdapter(new StorageSpaceRecyclerViewAdapter(getActivity(), this));
    }

    /**
     * Starts from the cpu_usage and memory_usage strings, or "--" when a key is absent. If
     * qvrpro_server.server_loading is present, its readings replace those strings. Both labels are
     * written only at the end, so a parse failure in one block keeps that value's fallback while
     * the other still applies.
     */
    private void updateResourceMonitor(Map<String, Object> resourceMonitor) {
        if (resourceMonitor != null) {
            try {
                String cpuValue = "--";
                if (resourceMonitor.containsKey("cpu_usage")) {
                    cpuValue = (String) resourceMonitor.get("cpu_usage");
                }
                String memValue = "--";
                if (resourceMonitor.containsKey("memory_usage")) {
                    memValue = (String) resourceMonitor.get("memory_usage");
                }
                if (resourceMonitor != null) {
                    if (resourceMonitor.containsKey("qvrpro_server") && resourceMonitor.get("qvrpro_server") instanceof Map) {
                        Map<String, Object> serverMap = (Map<String, Object>) resourceMonitor.get("qvrpro_server");
                        if (serverMap.containsKey("server_loading") && serverMap.get("server_loading") instanceof Map) {
                            Map<String, Object> loadingMap = (Map<String, Object>) serverMap.get("server_loading");
                            if (loadingMap.containsKey("cur_cpu_info") && loadingMap.get("cur_cpu_info") instanceof Map) {
                                try {
                                    Map<String, String> CPUMap = (Map<String, String>) loadingMap.get("cur_cpu_info");
                                    if (CPUMap.containsKey("idle_pcnt") && CPUMap.get("idle_pcnt") instanceof String) {
                                        // CPU usage is 100 minus idle_pcnt: idle 87.5 gives 12.5,
                                        // a bar value of 125 and the label "12.5 %".
                                        double idleValue = Double.parseDouble(CPUMap.get("idle_pcnt"));
                                        double cpuUsage = 100.00 - idleValue;

                                        if (mPbCPUValue != null) {
                                            mPbCPUValue.setProgress((int) (cpuUsage * 10));
                                        }
                                        // Locale.US keeps a dot as the decimal separator whatever
                                        // the device locale.
                                        cpuValue = String.format(Locale.US, "%.1f %%", cpuUsage);
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }

                            if (loadingMap.containsKey("cur_mem_info") && loadingMap.get("cur_mem_info") instanceof Map) {
                                try {
                                    Map<String, String> MemoryMap = (Map<String, String>) loadingMap.get("cur_mem_info");
                                    int memTotal = Integer.parseInt(MemoryMap.get("MemTotal"));
                                    int memAvailable = Integer.parseInt(MemoryMap.get("MemAvailable"));
                                    // Usage is (MemTotal − MemAvailable) / MemTotal × 100. Total
                                    // 8000 and available 2000 give 75.0, a bar value of 750 and
                                    // the label "75.0 %".
                                    float memUsage = ((float) (memTotal - memAvailable) / (float) memTotal) * 100f;

                                    if (mPbRAMValue != null) {
                                        mPbRAMValue.setProgress((int) (memUsage * 10));
                                    }

                                    memValue = String.format(Locale.US, "%.1f %%", memUsage);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                }
                mtvCPUValue.setText(cpuValue);
                mtvRamValue.setText(memValue);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns the map itself, not a copy. updateStorageHealth and bindSubStorageCard replace it
     * rather than change it in place.
     */
    public Map<String, Object> getStorageSpaceInfo() {
        return mStorageSpaceInfo;
    }
}
