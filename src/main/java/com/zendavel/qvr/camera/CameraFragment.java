/*
 * Shows the camera grid for the connected server or servers and keeps it in step with the current
 * app mode, server chip, search text and sort choice. Service-manager callbacks
 * (notifyServerUpdate) and two local broadcasts bring in channel inventory and connect failures.
 * Each change is fed through applyServerFilterMode, refreshTitleCount and refreshListState, which
 * turn the flags mInventoryDelivered and mAttemptFailed, the cached-data flag and the item count
 * into a CameraListState that drives the skeleton, the empty state, the banner and whether
 * controls are enabled. Tapping a camera or choosing a multi-view mode starts the viewer
 * activities, and their results scroll the grid back to the focused camera. Deferred push,
 * shortcut and voice-feature launches are retried from init, from inventory events and from Center
 * topology reloads until they can be consumed. onDestroyView cancels posted work and unregisters
 * receivers, and deinit saves the sort choice and unregisters the service listener.
 */
package com.zendavel.qvr.camera;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zendavel.qdk.util.HelpUtil;
import com.zendavel.qvr.QVRApplication;
import com.zendavel.qvr.R;
import com.zendavel.qvr.center.CenterAutonomy;
import com.zendavel.qvr.center.CenterSessionStore;
import com.zendavel.qvr.center.CenterTopology;
import com.zendavel.qvr.common.CommonFunctions;
import com.zendavel.qvr.common.LargeScreenMode;
import com.zendavel.qvr.fcm.PushTarget;
import com.zendavel.qvr.main.MainNavigationDrawerActivity;
import com.zendavel.qvr.multiserver.ServerFilterChipsView;
import com.zendavel.qvr.multiserver.ServerStatusAggregator;
import com.zendavel.qvr.multiserver.ServerSummaryBarView;
import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;
import com.zendavel.qvr.serverlogin.ServerServiceType;
import com.zendavel.qvr.serverlogin.ServiceTypeProber;
import com.zendavel.qvr.service.AppMode;
import com.zendavel.qvr.service.AppModeController;
import com.zendavel.qvr.uicomponent.QMatrixViewInfo;
import com.zendavel.qvr.uicomponent.QVR_BaseFragmentWithHeader;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Most view fields stay null until init finds them, and init can return before doing so, which is
 * why nearly every helper checks its views for null first. Shared state lives in fields: the chip
 * selection, the search text and the sort index are read each time an adapter is rebuilt.
 */
public class CameraFragment extends QVR_BaseFragmentWithHeader {

    // ----- Push-to-camera deep-link extras -----------------
    /** Notification payload extra carrying the camera index in the server's channel list. */
    public static final String NOTIFICATION_CAMERA_INDEX = "camera_index";
    /** Notification payload extra carrying the playback start time. */
    public static final String NOTIFICATION_CAMERA_TIME = "camera_time";

    ///////////////////////////////////////////////////
    /// QVR common
    ///////////////////////////////////////////////////
    private SwipeRefreshLayout mSwipeRefreshLayout = null;
    /**
     * Its adapter is replaced on sort changes, pin changes and activity results, so each method
     * reads the adapter from here at call time instead of keeping its own reference.
     */
    private RecyclerView mCameraRecyclerView = null;
    private TextView mTextViewTitle = null;

    ///////////////////////////////////////////////////
    /// UI components
    ///////////////////////////////////////////////////
    // Server filter chip strip (Center and multi-server). Null id == "All".
    private ServerFilterChipsView mServerFilterChips = null;
    /**
     * Handle returned by ServerFilterChipsView.wireForFragment; it is detached before any rewiring
     * and in onDestroyView, so at most one mode binding stays live.
     */
    private ServerFilterChipsView.WiringHandle mChipsWiring = null;
    private ServerSummaryBarView mServerSummaryBar = null;
    /**
     * Set by chip taps and by an applied pending selection; cleared when the app leaves
     * multi-server mode outside a Center session. applyServerFilterMode and selectedChipBucket
     * both read it.
     */
    private String mServerFilterId = null;
    // Server picked before this fragment was shown; applied to the filter only once that server
    // is connected.
    private String mPendingServerFilterId = null;
    // Coalesce bursty Center topology broadcasts so switch/reconnect events cause one camera list rebuild.
    private static final long TOPOLOGY_RELOAD_DEBOUNCE_MS = 300L;
    /**
     * Bound to the main looper so the debounced reload touches views on the UI thread even though
     * the broadcast that schedules it may come from elsewhere.
     */
    private final android.os.Handler mTopologyReloadHandler =
            new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Each broadcast removes this runnable and posts a new one, so three broadcasts 100 ms apart
     * lead to a single reload 300 ms after the last one.
     */
    private Runnable mPendingTopologyReload = null;
    // Handler for the camera-list state UI (skeleton + state banner) and the search-filter debounce.
    private final android.os.Handler mStateHandler =
            new android.os.Handler(android.os.Looper.getMainLooper());
    // Debounced search-filter apply — null when no keystroke is pending.
    private Runnable mPendingSearchFilter = null;
    /**
     * Example: typing "g", "ga" and "gar" within 200 ms of each other cancels the first two posts,
     * and the filter runs once with "gar".
     */
    private static final long SEARCH_FILTER_DEBOUNCE_MS = 200L;

    ///////////////////////////////////////////////////
    /// Local resource
    ///////////////////////////////////////////////////
    private Boolean mIsRefreshing = false;
    /**
     * The view-mode and sort buttons are hidden when the list is empty and dimmed in read-only
     * states.
     */
    private ImageButton mBtnViewMode = null;
    private ImageButton mBtnSort = null;
    private View mLayoutTitle = null;
    /**
     * Shown only for the EMPTY and FAILED_NO_PREVIEW states; refreshListState sets its title and
     * hint text.
     */
    private View mLayoutNoData = null;
    private TextView mTvNoDataHint = null;
    private TextView mTvNoDataTitle = null;
    // Camera-list state banner above the grid + the loading skeleton.
    private View mStateBanner = null;
    /**
     * Hidden whenever the banner is shown without text, so an action-only banner has no dot.
     */
    private View mStateBannerDot = null;
    private TextView mStateBannerText = null;
    private TextView mStateBannerAction = null;
    /**
     * buildSkeleton fills this only when it is a LinearLayout; any other view type is left as
     * inflated.
     */
    private View mSkeleton = null;
    // In-screen state axes feeding CameraListState: inventory was delivered, or a connect
    // attempt ended in failure.
    private boolean mInventoryDelivered = false;
    /**
     * Set by markAttemptFailed; cleared when live (not cached) inventory arrives, when a Center
     * reload finds reachable inventory, or when the banner retry is tapped.
     */
    private boolean mAttemptFailed = false;
    /**
     * Registered together with the topology receiver and released with it in onDestroyView.
     */
    private BroadcastReceiver mConnectAbortedReceiver = null;
    /**
     * At most one menu is tracked: each menu opener dismisses and drops the previous dialog before
     * creating its own.
     */
    protected AlertDialog mPopMenuDialog = null;
    /**
     * Index of the sort-dialog item last chosen, passed unchanged to every new
     * CameraRecyclerViewAdapter; initialised from the service manager when the fragment is built.
     */
    protected int mSortMethod = mQVRServiceManager.getCameraRecyclerViewSortMethod();
    /**
     * Content server at construction time; deinit saves mSortMethod only if the content server is
     * still this one, so a sort chosen for one server is not stored after a switch to another.
     */
    protected final String mSortServerId = mQVRServiceManager.getContentServerID();
    /**
     * Current search text; the empty string means no filter, and onQueryTextChange turns a null
     * query into it.
     */
    protected String mFilter = "";

    /**
     * Order matters: the view-mode dialog shows rows in this order, hides every row after the
     * first one whose cell count is above the channel count, and checks index 0 by default.
     */
    private static final int[] ViewModeBtnIds = {
            R.id.rb_viewmode2,
            R.id.rb_viewmode4,
            R.id.rb_viewmode6,
            R.id.rb_viewmode9,
            R.id.rb_viewmode12,
            R.id.rb_viewmode16
    };

    /**
     * Extra key written by addShortcutToDesktop and read back by handlePushNotification to find
     * the camera GUID.
     */
    public static final String NOTIFICATION_CAMERA_ID = "Camera_ID";
    /**
     * Value of the "Shortcut" extra; dropWaitingShortcut compares against the same literal.
     */
    public static final String NOTIFICATION_ACTION_SHORTCUT_OPEN_CAMERA = "Shortcut_Open_Camera";
    /**
     * Maps each view-mode radio button id to its row layout so a tap anywhere on the row can check
     * that button.
     */
    private static final Map<Integer, Integer> mViewModeMapping;

    static {
        Map<Integer, Integer> aMap = new HashMap<>();
        aMap.put(R.id.rb_viewmode2, R.id.ll_viewmode2);
        aMap.put(R.id.rb_viewmode4, R.id.ll_viewmode4);
        aMap.put(R.id.rb_viewmode6, R.id.ll_viewmode6);
        aMap.put(R.id.rb_viewmode9, R.id.ll_viewmode9);
        aMap.put(R.id.rb_viewmode12, R.id.ll_viewmode12);
        aMap.put(R.id.rb_viewmode16, R.id.ll_viewmode16);
        mViewModeMapping = Collections.unmodifiableMap(aMap);
    }

    // ----- Server filter chips (Center + Basic) --------------------------------------

    /**
     * Wires the shared {@link ServerFilterChipsView} to the app mode so a mode change rebuilds
     * the strip, and registers the topology / connect-abort receivers.
     */
    private void wireServerFilterChips() {
        // Without a chip strip in the layout nothing is wired, and the topology and connect-abort
        // receivers are not registered either, since this is the only place that registers them.
        if (mServerFilterChips == null) return;
        // Detaching first keeps a second call from leaving two mode listeners that would both
        // rebuild the strip.
        if (mChipsWiring != null) {
            mChipsWiring.detach();
        }
        // refreshServerFilterChips is passed as the callback that receives the newly entered mode.
        mChipsWiring = ServerFilterChipsView.wireForFragment(this,
                mQVRServiceManager.getAppModeController(), this::refreshServerFilterChips);
        // Safe to repeat: registration is skipped while a receiver is already held.
        registerCenterTopologyReceiver();
    }

    private void registerCenterTopologyReceiver() {
        // A held receiver means both receivers are already registered; without an activity there
        // is no context for LocalBroadcastManager.
        if (mCenterTopologyReceiver != null || getActivity() == null) {
            return;
        }
        mCenterTopologyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The chips are rebuilt at once on every broadcast; only the heavier camera-list
                // reload is debounced.
                refreshServerFilterChips(mQVRServiceManager.getAppModeController().getCurrentMode());
                // Outside a Center session a topology broadcast only refreshes the chips and the
                // summary bar.
                if (CenterSessionStore.isLoggedIn()) {
                    if (mPendingTopologyReload != null) {
                        mTopologyReloadHandler.removeCallbacks(mPendingTopologyReload);
                    }
                    mPendingTopologyReload = () -> runCenterTopologyReload();
                    mTopologyReloadHandler.postDelayed(mPendingTopologyReload, TOPOLOGY_RELOAD_DEBOUNCE_MS);
                }
            }
        };
        // Local broadcasts stay inside the app process; onDestroyView unregisters this receiver.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mCenterTopologyReceiver,
                new IntentFilter("com.zendavel.qvr.center.TOPOLOGY_CHANGED"));
        // A connect attempt that aborts marks the list state as failed.
        mConnectAbortedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // markAttemptFailed posts to the main thread, so the flag and the repaint happen
                // on the UI thread.
                markAttemptFailed();
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mConnectAbortedReceiver,
                new IntentFilter("com.zendavel.qvr.action.CONNECT_ATTEMPT_ABORTED"));
    }

    /**
     * Null until registerCenterTopologyReceiver runs and again after onDestroyView; it doubles as
     * the "receivers registered" marker.
     */
    private BroadcastReceiver mCenterTopologyReceiver;

    /**
     * Debounced body of the topology broadcast: refreshes the inventory flags, reapplies the chip
     * filter, reloads the adapter, repaints title and state, ends an outstanding pull-to-refresh
     * and retries a pending launch.
     */
    private void runCenterTopologyReload() {
        // The session can end during the 300 ms debounce, in which case the reload is skipped.
        if (!CenterSessionStore.isLoggedIn()) {
            return;
        }
        RecyclerView recyclerView = mCameraRecyclerView;
        if (recyclerView == null) {
            return;
        }
        // The cast holds because every adapter this fragment sets is a CameraRecyclerViewAdapter.
        CameraRecyclerViewAdapter adapter = (CameraRecyclerViewAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            // Live inventory arrived: the inventory axis clears a stale failure.
            if (CenterTopology.hasChannelInventoryForReachableSubs()) {
                mInventoryDelivered = true;
                mAttemptFailed = false;
            }
            // The filter mode is set before reload so the rebuilt list already honours the
            // selected chip.
            applyServerFilterMode(adapter);
            adapter.reload(true);
            refreshTitleCount(adapter);
            refreshListState(adapter);
        }
        // A pull-to-refresh in a Center session can finish here: the loading dialog is hidden, the
        // spinner stopped and the flag cleared so the next swipe can query again.
        if (mIsRefreshing) {
            showLoadingDialog(false, true);
            mSwipeRefreshLayout.setRefreshing(false);
            mIsRefreshing = false;
        }
        // A reload can make the Center topology visible after startup; retry a pending launch.
        if (isResumed()) {
            handlePendingLaunch(false);
        }
    }

    @Override
    public void onDestroyView() {
        // Removing the pending reload keeps it from running against views that are being torn
        // down.
        if (mPendingTopologyReload != null) {
            mTopologyReloadHandler.removeCallbacks(mPendingTopologyReload);
            mPendingTopologyReload = null;
        }
        // Cancel the search-filter debounce + any pending state work so no callback touches
        // the recycled views.
        mPendingSearchFilter = null;
        // Clears every runnable on this handler, including the debounced search and posts from
        // markAttemptFailed and refreshListState.
        mStateHandler.removeCallbacksAndMessages(null);
        // An activity is needed to reach LocalBroadcastManager; the field is nulled so
        // registerCenterTopologyReceiver can register again for a new view.
        if (mCenterTopologyReceiver != null && getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mCenterTopologyReceiver);
            mCenterTopologyReceiver = null;
        }
        if (mConnectAbortedReceiver != null && getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mConnectAbortedReceiver);
            mConnectAbortedReceiver = null;
        }
        // Detaching stops mode changes from calling refreshServerFilterChips on destroyed views.
        if (mChipsWiring != null) {
            mChipsWiring.detach();
            mChipsWiring = null;
        }
        // The base class is torn down after this fragment's own cleanup.
        super.onDestroyView();
    }

    /** Center: narrow the (already-downloaded) list to one sub-server. Null = All (aggregate). */
    private void applyServerFilterMode(CameraRecyclerViewAdapter adapter) {
        // A null adapter is ignored, so callers may pass whatever getAdapter returns.
        if (adapter == null) {
            return;
        }
        // In a Center session the list is never aggregated; the chip id (null for All) is the only
        // filter.
        if (CenterSessionStore.isLoggedIn()) {
            adapter.setAggregatedMode(false);
            adapter.setServerFilter(mServerFilterId);
            refreshTitleCount(adapter);
            return;
        }
        // A null controller counts as not multi-server.
        AppModeController c = mQVRServiceManager.getAppModeController();
        boolean multiServer = c != null && c.getCurrentMode() == AppMode.MULTI;
        // Multi-server with no chip selected shows every connected server; a selected chip is
        // just a server filter.
        adapter.setAggregatedMode(multiServer && mServerFilterId == null);
        // Example: in MULTI mode with chip "A" the list is not aggregated and is filtered to "A";
        // in MULTI with All it is aggregated and unfiltered; in any other mode it is neither, even
        // if a chip id is still held.
        adapter.setServerFilter(multiServer ? mServerFilterId : null);
        refreshTitleCount(adapter);
    }

    /** Update the "N channel(s)" title and the title-row controls. */
    private void refreshTitleCount(CameraRecyclerViewAdapter adapter) {
        // Skipped until init has found the title view, which happens after the adapter is first
        // set.
        if (adapter == null || mTextViewTitle == null) {
            return;
        }
        // Count of items the adapter currently shows, so chip and search filters are reflected.
        int n = adapter.getItemCount();
        // Example: n = 1 uses the singular string; n = 0 or n = 5 formats the plural string with
        // that number.
        mTextViewTitle.setText((n == 1)
                ? getString(R.string.OneChannel)
                : String.format(getString(R.string.NumberChannels), n));
        if (mLayoutTitle != null) {
            // The title row rule depends on both the count and whether the chip strip is in use;
            // ServerFilterChipsView.titleRowVisible decides it.
            boolean chips = isChipStripMode();
            mLayoutTitle.setVisibility(ServerFilterChipsView.titleRowVisible(n, chips)
                    ? View.VISIBLE : View.GONE);
        }
        // Hide the view-mode / sort buttons while there are zero cameras; INVISIBLE keeps the
        // layout from jumping.
        if (mBtnViewMode != null) {
            mBtnViewMode.setVisibility(n > 0 ? View.VISIBLE : View.INVISIBLE);
        }
        if (mBtnSort != null) {
            mBtnSort.setVisibility(n > 0 ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * True in a Center session or in multi-server mode, the same two cases in which
     * refreshServerFilterChips shows a strip.
     */
    private boolean isChipStripMode() {
        if (CenterSessionStore.isLoggedIn()) {
            return true;
        }
        AppModeController c = mQVRServiceManager.getAppModeController();
        return c != null && c.getCurrentMode() == AppMode.MULTI;
    }

    // ----- State-aware empty / loading states ----------------------
    // Camera-list axes, instead of always showing "no cameras available":
    //   1. LOADING       — no inventory delivered and no attempt resolved → skeleton.
    //   2. EMPTY         — inventory delivered, zero channels            → no-cameras empty state.
    //   3. OFFLINE/READ-ONLY — connect aborted or cached data shown      → disabled controls + banner.

    /** Skeleton rows of cards, one column per grid span. */
    private void buildSkeleton() {
        // A local copy keeps the checks and the use on the same reference.
        View skeleton = mSkeleton;
        if (skeleton == null || !(skeleton instanceof LinearLayout)) {
            return;
        }
        LinearLayout container = (LinearLayout) skeleton;
        // Clearing first lets the skeleton be rebuilt without stacking old rows.
        container.removeAllViews();
        // Span is clamped to at least 1; example: a span of 3 gives 4 rows of 3 placeholder cards,
        // a span of 1 gives 6 single-card rows.
        int columns = Math.max(1, LargeScreenMode.cameraGridSpan(getContext()));
        int rows = (columns == 1) ? 6 : 4;
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        for (int r = 0; r < rows; r++) {
            LinearLayout row = new LinearLayout(container.getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            for (int c = 0; c < columns; c++) {
                View item = inflater.inflate(R.layout.layout_item_camera_skeleton, row, false);
                // Zero width with weight 1 makes every placeholder in a row take an equal share of
                // the width.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                item.setLayoutParams(lp);
                row.addView(item);
            }
            container.addView(row);
        }
    }

    /** Called when a connect attempt aborts or the connection fails; repaints on the main thread. */
    private void markAttemptFailed() {
        // The flag is set inside the post, so it changes only on the main thread; it stays set
        // even when there is no list to repaint.
        mStateHandler.post(() -> {
            mAttemptFailed = true;
            RecyclerView recyclerView = mCameraRecyclerView;
            if (recyclerView == null) {
                return;
            }
            refreshListState((CameraRecyclerViewAdapter) recyclerView.getAdapter());
        });
    }

    /**
     * Derive and paint the camera-list state (see {@link CameraListState}).
     * Off the main thread, the work is re-posted to the main thread.
     */
    private void refreshListState(final CameraRecyclerViewAdapter adapter) {
        // A null adapter means there is nothing to paint; the state is not derived.
        if (adapter == null) {
            return;
        }
        // Off the main thread the work is re-posted, and the posted task reads the adapter from
        // the RecyclerView again instead of using the argument.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mStateHandler.post(() -> {
                RecyclerView rv = mCameraRecyclerView;
                if (rv == null) {
                    return;
                }
                refreshListState((CameraRecyclerViewAdapter) rv.getAdapter());
            });
            return;
        }
        // Either a failure seen by this fragment or an aborted attempt recorded in the service
        // manager counts as failed, so clearing one alone does not clear the failed state.
        boolean failedAxis = mAttemptFailed || mQVRServiceManager.isConnectAttemptAborted();
        // The four axes are: live inventory seen, failed, cached data shown, and whether the
        // filtered list has any items.
        CameraListState state = CameraListState.of(
                mInventoryDelivered,
                failedAxis,
                mQVRServiceManager.isCachedData(),
                adapter.getItemCount() > 0);

        // Offline / cached data = visible but disabled controls (read-only state).
        adapter.setCachedMode(state.isReadOnly());
        // Read-only disables swipe refresh, search, sort, view mode and item taps together.
        setControlsEnabled(!state.isReadOnly());

        // The skeleton is visible only while connecting; every other state hides it.
        if (mSkeleton != null) {
            mSkeleton.setVisibility(state == CameraListState.CONNECTING_SKELETON
                    ? View.VISIBLE : View.GONE);
        }
        // Both the empty list and a failure with nothing to preview use the same no-data layout,
        // with different texts.
        boolean showEmpty = state == CameraListState.EMPTY
                || state == CameraListState.FAILED_NO_PREVIEW;
        if (mLayoutNoData != null) {
            mLayoutNoData.setVisibility(showEmpty ? View.VISIBLE : View.GONE);
        }
        if (showEmpty) {
            // Example: FAILED_NO_PREVIEW shows the connect-failure title with the server-offline
            // hint; EMPTY shows "no cameras" with a hint chosen from the selected chip's health
            // bucket (null when All is selected or outside Center).
            boolean unreachable = state == CameraListState.FAILED_NO_PREVIEW;
            if (mTvNoDataTitle != null) {
                mTvNoDataTitle.setText(unreachable
                        ? R.string.Unable_to_connect_to_the_server
                        : R.string.no_cameras_available);
            }
            if (mTvNoDataHint != null) {
                mTvNoDataHint.setText(unreachable
                        ? R.string.empty_list_server_offline
                        : EmptyListHint.forBucket(selectedChipBucket()));
            }
        }
        // The banner is painted on every state change, including ones that hide it.
        applyStateBanner(state);
    }

    /** Paint the camera-list state banner; EMPTY / quiet states hide it. */
    private void applyStateBanner(CameraListState state) {
        // Layouts without a banner view skip banner painting.
        if (mStateBanner == null) {
            return;
        }
        // Updating and connecting use the secondary text colour and no action; both failed states
        // show the retry action.
        switch (state) {
            case PREVIEW_UPDATING:
                showStateBanner(R.drawable.ic_summary_dot_updating,
                        R.string.camera_preview_banner_updating,
                        R.color.qvr_on_surface_secondary, false);
                break;
            case CONNECTING_SKELETON:
                showStateBanner(R.drawable.ic_summary_dot_checking,
                        R.string.connecting_to_server,
                        R.color.qvr_on_surface_secondary, false);
                break;
            case FAILED_WITH_PREVIEW:
                showStateBanner(R.drawable.ic_summary_dot_offline,
                        R.string.Unable_to_connect_to_the_server,
                        R.color.qvr_on_surface, true);
                break;
            case FAILED_NO_PREVIEW:
                // The empty state carries the message; the banner shows only the action.
                showStateBanner(R.drawable.ic_summary_dot_offline, 0,
                        R.color.qvr_on_surface, true);
                break;
            case EMPTY:
            // Any state not listed above also hides the banner.
            default:
                mStateBanner.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * A textRes of 0 marks an action-only banner: the dot is hidden and the text cleared, but the
     * colour is still applied.
     */
    private void showStateBanner(int dotRes, int textRes, int textColorRes, boolean showAction) {
        mStateBanner.setVisibility(View.VISIBLE);
        if (mStateBannerDot != null) {
            // The dot background is set even when the dot is hidden, so it is ready if the same
            // banner later shows text.
            mStateBannerDot.setVisibility(textRes == 0 ? View.GONE : View.VISIBLE);
            mStateBannerDot.setBackgroundResource(dotRes);
        }
        if (mStateBannerText != null) {
            // 0 is the no-text marker, so the text is cleared instead of being looked up as a
            // resource.
            if (textRes == 0) {
                mStateBannerText.setText("");
            } else {
                mStateBannerText.setText(textRes);
            }
            mStateBannerText.setTextColor(
                    ContextCompat.getColor(mStateBannerText.getContext(), textColorRes));
        }
        // The action view is the retry button wired in init to onStateBannerActionClicked.
        if (mStateBannerAction != null) {
            mStateBannerAction.setVisibility(showAction ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Banner action: retry the connection to the cold-start (or last) login server, or show the
     * server list when there is none.
     */
    private void onStateBannerActionClicked() {
        // Retry relies on the drawer activity's login methods, so nothing happens under any other
        // host.
        if (!(getActivity() instanceof MainNavigationDrawerActivity)) {
            return;
        }
        MainNavigationDrawerActivity mainAct = (MainNavigationDrawerActivity) getActivity();
        // The cold-start server is preferred; the last login server is the fallback.
        QCL_Server lastServer = mQVRServiceManager.getColdStartLoginServer();
        if (lastServer == null) {
            lastServer = mQVRServiceManager.getLastLoginServer();
        }
        // User-initiated retry: let the connect below set the failure state afresh.
        mAttemptFailed = false;
        // The service manager's abort flag is cleared too, because refreshListState treats either
        // flag as failed.
        mQVRServiceManager.clearConnectAttemptAborted();
        // Repainting now removes the failure banner and empty state before the new connect attempt
        // reports back.
        refreshListState(mCameraRecyclerView == null ? null
                : (CameraRecyclerViewAdapter) mCameraRecyclerView.getAdapter());
        // With no known server the user picks one from the server list instead.
        if (lastServer == null) {
            mainAct.showServerListDialog();
            return;
        }
        // The cached probe result chooses between Center auto-login and a normal login;
        // getCurrentFunction supplies 0 for the normal path.
        if (ServiceTypeProber.getCached(lastServer.getUniqueID()) == ServerServiceType.CENTER) {
            mainAct.autoLoginCenterFromColdStart(lastServer);
        } else {
            mainAct.Login(lastServer, getCurrentFunction());
        }
    }

    /** The selected non-All chip's health bucket, for the filtered-empty hint. */
    private CenterAutonomy.HealthBucket selectedChipBucket() {
        // Health buckets exist only for Center sub-servers, so outside a session there is no
        // bucket.
        if (!CenterSessionStore.isLoggedIn()) {
            return null;
        }
        String key = mServerFilterId;
        if (key == null) {
            return null; // All chip selected
        }
        // Linear scan of the topology for the selected key; the first match is classified, and a
        // key no longer in the topology yields null.
        for (CenterAutonomy autonomy : CenterTopology.getAutonomyList()) {
            if (autonomy != null && key.equals(autonomy.key())) {
                // Health status and the offline check both come from the topology; the third
                // argument is fixed at false.
                return CenterAutonomy.classifyHealth(autonomy.healthStatus,
                        CenterTopology.isAutonomyOffline(autonomy.key()), false);
            }
        }
        return null;
    }

    /** Keep the summary bar aligned with the same mode/login state as the chip strip. */
    private void updateServerSummaryBar(AppMode mode) {
        // Layouts without a summary bar skip this.
        if (mServerSummaryBar == null) {
            return;
        }
        // The bar is shown only in a Center session or multi-server mode, the same cases as the
        // chip strip.
        if (!CenterSessionStore.isLoggedIn() && mode != AppMode.MULTI) {
            mServerSummaryBar.setVisibility(View.GONE);
            return;
        }
        mServerSummaryBar.setVisibility(View.VISIBLE);
        // A fresh snapshot is computed on every call, so each mode change or topology broadcast
        // rebinds current totals.
        mServerSummaryBar.bind(ServerStatusAggregator.computeSnapshot());
    }

    /** Switch to the Dashboard child fragment. */
    private void openDashboard() {
        // Function id 3 is the same id handleFeatureIntent uses for the dashboard feature.
        if (getActivity() instanceof MainNavigationDrawerActivity) {
            ((MainNavigationDrawerActivity) getActivity()).switchChildFragmentByFunctionId(3);
        }
    }

    /**
     * Rebuild the per-mode chip strip. Center mode: read the topology. Multi mode: read the
     * ServiceManager's sessions. Otherwise the strip is hidden.
     *
     * @param mode the mode just entered
     */
    private void refreshServerFilterChips(AppMode mode) {
        // The summary bar is updated first, even when the layout has no chip strip.
        updateServerSummaryBar(mode);
        if (mServerFilterChips == null) return;
        // The Center branch returns early, so the multi-server pending-selection logic below never
        // runs in a Center session.
        if (CenterSessionStore.isLoggedIn()) {
            // Center: "All" + one chip per sub-server.
            List<ServerFilterChipsView.Chip> chips = ServerFilterChipsView.chipsFromCenterTopology();
            mServerFilterChips.setCenterMode(true);
            mServerFilterChips.setShowAllChip(true);
            mServerFilterChips.setChips(chips);
            mServerFilterChips.setSelected(mServerFilterId);
            // In Center mode aggregation is already off from applyServerFilterMode, so a tap only
            // changes the server filter.
            mServerFilterChips.setListener(uid -> {
                mServerFilterId = uid;
                CameraRecyclerViewAdapter a = (CameraRecyclerViewAdapter) mCameraRecyclerView.getAdapter();
                if (a == null) return;
                a.setServerFilter(uid);
                refreshTitleCount(a);
                refreshListState(a);
                // Scrolling to the top keeps the view from sitting on a stale offset after the
                // list shrinks or grows.
                mCameraRecyclerView.scrollToPosition(0);
            });
            // A topology that yields no chips hides the strip.
            mServerFilterChips.setVisibility(chips.isEmpty() ? View.GONE : View.VISIBLE);
            return;
        }
        mServerFilterChips.setCenterMode(false);
        // Leaving multi-server mode drops the chip selection, so a later single-server list is
        // unfiltered.
        if (mode != AppMode.MULTI) {
            mServerFilterChips.setVisibility(View.GONE);
            mServerFilterId = null;
            return;
        }
        mServerFilterChips.setShowAllChip(true);
        List<ServerFilterChipsView.Chip> chips = ServerFilterChipsView.chipsFromServiceManager();
        mServerFilterChips.setChips(chips);
        // Drop a pending server that is not the active one; otherwise apply it once connected.
        if (mPendingServerFilterId != null
                && !mPendingServerFilterId.equals(mQVRServiceManager.getActiveServerID())) {
            // Example: pending "B" while "A" is active is dropped; pending "A" with "A" active and
            // connected is applied; pending "A" active but not yet connected is kept for a later
            // call from a mode change or topology broadcast.
            mPendingServerFilterId = null;
        } else if (mPendingServerFilterId != null
                && mQVRServiceManager.isConnected(mPendingServerFilterId)) {
            // The pending choice becomes the real filter and is cleared, so it is applied only
            // once.
            mServerFilterId = mPendingServerFilterId;
            mPendingServerFilterId = null;
            if (mCameraRecyclerView != null) {
                CameraRecyclerViewAdapter prevAdapter = (CameraRecyclerViewAdapter) mCameraRecyclerView.getAdapter();
                applyServerFilterMode(prevAdapter);
                refreshListState(prevAdapter);
                mCameraRecyclerView.scrollToPosition(0);
            }
        }
        // Selection is set after the pending logic so the strip reflects an applied pending
        // server.
        mServerFilterChips.setSelected(mServerFilterId);
        // A tap overrides any pending selection and reapplies both aggregation and filter.
        mServerFilterChips.setListener(uid -> {
            mServerFilterId = uid;
            mPendingServerFilterId = null;
            CameraRecyclerViewAdapter a = (CameraRecyclerViewAdapter) mCameraRecyclerView.getAdapter();
            applyServerFilterMode(a);
            refreshListState(a);
            mCameraRecyclerView.scrollToPosition(0);
            // A manually selected server joins its already-connected context.
            if (uid != null) {
                // Choosing All keeps the current context; a specific server swaps to its existing
                // connection.
                mQVRServiceManager.swapToExistingContext(uid);
            }
        });
        mServerFilterChips.setVisibility(View.VISIBLE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only the grid span is recalculated on a configuration change, using the same
        // LargeScreenMode rule as init.
        super.onConfigurationChanged(newConfig);
        if (mCameraRecyclerView != null) {
            RecyclerView.LayoutManager layoutManager = mCameraRecyclerView.getLayoutManager();
            if (layoutManager instanceof GridLayoutManager) {
                ((GridLayoutManager) layoutManager).setSpanCount(LargeScreenMode.cameraGridSpan(getContext()));
            }
        }
    }

    @Override
    protected boolean init(ViewGroup rootView) {
        try {
            if(getActivity() instanceof MainNavigationDrawerActivity){
                final MainNavigationDrawerActivity act = ((MainNavigationDrawerActivity) getActivity());
                // Capture the picked server before the login gate below.
                mPendingServerFilterId = act.takeCameraServerFilter();
                // If the toolbar is not there yet, styling is retried once, after the root view's
                // next layout pass.
                Toolbar toolbar = act.getToolbar();
                if(toolbar!=null) {
                    toolbar.setBackgroundResource(R.mipmap.ic_navigation_bar_dark_prefix);
                    toolbar.setNavigationIcon(R.mipmap.icon_nas_myqnapcloud_light);
                }else{
                    rootView.post(() -> {
                        Toolbar childToolbar = act.getToolbar();
                        if(childToolbar!=null) {
                            childToolbar.setBackgroundResource(R.mipmap.ic_navigation_bar_dark_prefix);
                            childToolbar.setNavigationIcon(R.mipmap.icon_nas_myqnapcloud_light);
                        }
                    });
                }

                // With no login, no cached data and no pending cold-start connect, init stops
                // before any view is found, leaving the fields null.
                if(!act.isLogin() && !mQVRServiceManager.isCachedData() && !act.isColdStartConnectPending()){
                    return true;
                }
            }

            mLayoutTitle = rootView.findViewById(R.id.ll_title);
            mLayoutNoData = rootView.findViewById(R.id.ll_no_data);
            mTvNoDataHint = rootView.findViewById(R.id.tv_no_data_hint);
            mTvNoDataTitle = rootView.findViewById(R.id.tv_no_data_title);
            // State banner above the grid + the loading skeleton.
            mStateBanner = rootView.findViewById(R.id.camera_state_banner);
            mStateBannerDot = rootView.findViewById(R.id.v_state_banner_dot);
            mStateBannerText = rootView.findViewById(R.id.tv_state_banner);
            mStateBannerAction = rootView.findViewById(R.id.btn_state_banner_action);
            mSkeleton = rootView.findViewById(R.id.ll_skeleton);
            buildSkeleton();
            if (mStateBannerAction != null) {
                mStateBannerAction.setOnClickListener(v -> onStateBannerActionClicked());
            }
            // Already-live inventory counts as delivered, so the first state paint skips the
            // skeleton.
            if (mQVRServiceManager.getChannelList() != null && !mQVRServiceManager.getChannelList().isEmpty() && !mQVRServiceManager.isCachedData()) {
                // Returning to an already-live inventory: handle a pending launch right away.
                mInventoryDelivered = true;
                // Posting lets the launch run after init has finished building the views.
                rootView.post(() -> handlePendingLaunch(false));
            } else if (CenterSessionStore.isLoggedIn() && isNeedHandleFeature()) {
                rootView.post(() -> handlePendingLaunch(false));
            }

            mServerFilterChips = rootView.findViewById(R.id.server_filter_chips);
            mServerSummaryBar = rootView.findViewById(R.id.server_status_bar);
            if(mServerSummaryBar != null) {
                mServerSummaryBar.setOnClickListener(v -> openDashboard());
            }
            // Chips are wired before the RecyclerView is found; the chip listeners read it only
            // when tapped.
            wireServerFilterChips();
            mSwipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
            mCameraRecyclerView = rootView.findViewById(R.id.channel_list);

            // Grid span comes from LargeScreenMode and is updated again in onConfigurationChanged.
            mCameraRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(),
                    LargeScreenMode.cameraGridSpan(getContext())));
            // The adapter starts with the current search text and sort index; the chip filter is
            // applied right after it is attached.
            CameraRecyclerViewAdapter adapter = new CameraRecyclerViewAdapter(getContext(), this, mFilter, mSortMethod);
            mCameraRecyclerView.setAdapter(adapter);
            applyServerFilterMode(adapter);
            mCameraRecyclerView.setHasFixedSize(true);
            mCameraRecyclerView.setItemAnimator(new DefaultItemAnimator());

            mTextViewTitle = rootView.findViewById(R.id.tvTitle);
            mBtnSort = rootView.findViewById(R.id.btn_sort);
            mBtnViewMode = rootView.findViewById(R.id.btn_viewmode);
            mBtnViewMode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onViewModeBtnClicked();
                }
            });
            mBtnSort.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSortBtnClicked();
                }
            });

            // Title count and state are painted only now because the title view and buttons are
            // found just above.
            CameraRecyclerViewAdapter adapter2 = (CameraRecyclerViewAdapter) mCameraRecyclerView.getAdapter();
            if (adapter2 != null) {
                refreshTitleCount(adapter2);
                refreshListState(adapter2);
            }
            // deinit undoes this registration.
            mQVRServiceManager.registerListener(this, 4195591);

            // Pull-to-refresh closes an open search, swaps the spinner for the loading dialog and
            // queries channels once; mIsRefreshing blocks a second query until notifyServerUpdate
            // or runCenterTopologyReload clears it.
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    if (mSearchView != null && !mSearchView.isIconified()) {
                        mMenuSearchItem.collapseActionView();
                    }

                    if (!mIsRefreshing) {
                        mSwipeRefreshLayout.setRefreshing(false);
                        showLoadingDialog(true, true);
                        mIsRefreshing = true;
                        mQVRServiceManager.queryChannelList(true);
                    }
                }
            });
        } catch (Exception ex) {
            // A failure partway through leaves later views unset; init still returns true.
            ex.printStackTrace();
        }

        return true;
    }

    @Override
    protected void deinit() {
        // Objects.equals also matches when both ids are null.
        if (Objects.equals(mSortServerId, mQVRServiceManager.getContentServerID())) {
            mQVRServiceManager.RememberCameraRecyclerViewSortMethod(mSortMethod);
        }
        // After this the fragment receives no more notifyServerUpdate calls.
        mQVRServiceManager.unregisterListener(this);
    }

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.camera);
    }

    @Override
    public void notifyServerUpdate(int eventID, Object resultData, String serverID) {
        // These two events only mark the failure and skip all inventory handling.
        if (eventID == 256 || eventID == 1024) {
            // Connection failed or was lost.
            markAttemptFailed();
            return;
        }
        // All three ids take the same inventory path; only id 2 changes the reload argument below.
        if (eventID == 1 || eventID == 4194304 || eventID == 2) {
            // Channel inventory arrived (live or cached).
            final boolean isCached = mQVRServiceManager.isCachedData();
            // Cached inventory does not mark delivery or clear a failure, so the read-only and
            // failed states can persist over cached data.
            if (!isCached) {
                mInventoryDelivered = true;
                mAttemptFailed = false;
            }
            // Without a context there is no fragment to update; the flags above are still set.
            final Context context = getContext();
            if (context == null) {
                return;
            }
            CameraRecyclerViewAdapter adapter = (CameraRecyclerViewAdapter) mCameraRecyclerView.getAdapter();
            // A missing adapter is created and given its filter mode before it is attached.
            if (adapter == null) {
                adapter = new CameraRecyclerViewAdapter(context, this, mFilter, mSortMethod);
                applyServerFilterMode(adapter);
                mCameraRecyclerView.setAdapter(adapter);
            } else {
                applyServerFilterMode(adapter);
                // The reload argument is true only for event 2.
                adapter.reload(eventID == 2);
            }
            refreshTitleCount(adapter);
            refreshListState(adapter);
            // The spinner is stopped only for live data, while the loading dialog and refresh flag
            // are reset for both kinds.
            if (!isCached) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
            mIsRefreshing = false;
            showLoadingDialog(false, true);
            // Posted so the pending launch runs after this update finishes, with foreground set to
            // true.
            mStateHandler.post(() -> handlePendingLaunch(true));
        } else if (eventID == 5) {
            CameraRecyclerViewAdapter adapter = (CameraRecyclerViewAdapter) mCameraRecyclerView.getAdapter();
            if (adapter != null) {
                // Event 5 reloads in place without touching state flags or the title.
                adapter.reload(true);
            }
        } else if (eventID == 3) {
            // Event 3 only refreshes the event badge.
            updateEventBadge();
        }
    }

    /**
     * Enabled controls have full opacity; disabled ones are dimmed to 0.4 but stay visible.
     */
    public void setControlsEnabled(boolean enabled) {
        float alpha = enabled ? 1.0f : 0.4f;

        // Disable/enable swipe refresh
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setEnabled(enabled);
        }

        // Disable/enable search button
        if (mMenuSearchItem != null) {
            mMenuSearchItem.setEnabled(enabled);
            // Ensure the underlying view also reflects visual state
            View actionView = mMenuSearchItem.getActionView();
            if (actionView != null) {
                actionView.setAlpha(alpha);
            }
        }

        // Disable/enable sort button
        if (mBtnSort != null) {
            mBtnSort.setEnabled(enabled);
            mBtnSort.setAlpha(alpha);
        }

        // Disable/enable viewmode button
        if (mBtnViewMode != null) {
            mBtnViewMode.setEnabled(enabled);
            mBtnViewMode.setAlpha(alpha);
        }

        // Disable/enable item clicks in RecyclerView
        CameraRecyclerViewAdapter adapter = (CameraRecyclerViewAdapter) mCameraRecyclerView.getAdapter();
        // Item taps are blocked in the adapter, so the grid still scrolls in read-only mode.
        if (adapter != null) {
            adapter.setInteractionEnabled(enabled);
        }
    }

    /** A manual camera tap drops a still-waiting shortcut launch. */
    private void dropWaitingShortcut() {
        // Only a shortcut launch is dropped; other push extras on the intent are left alone.
        Activity act = getActivity();
        if (act != null && act.getIntent() != null &&
                "Shortcut_Open_Camera".equals(act.getIntent().getStringExtra("Shortcut"))) {
            MainNavigationDrawerActivity.removePushExtras(act.getIntent());
        }
    }

    /**
     * Opens the single-camera viewer for a GUID, with an optional start time and the adapter's
     * current channel order; a manual tap first drops any waiting shortcut so it will not open
     * later.
     */
    public void OnItemClick(String channelGUID, long recordingTime) {
        dropWaitingShortcut();
        try {
            QVRChannelEntry ch = mQVRServiceManager.getChannel(channelGUID);
            // An unknown GUID opens nothing.
            if (ch != null) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), mQVRServiceManager.getSingleViewClass());
                intent.putExtra("CHANNEL_GUID", channelGUID);
                // Seek the playback start only when a time was supplied.
                if (recordingTime > 0)
                    intent.putExtra("PLAYBACK_START_TIME", recordingTime);
                // Channel order is optional: if collecting it fails, the viewer still starts
                // without it.
                try {
                    ArrayList<String> list = new ArrayList<>();
                    for (QVRChannelEntry channelinfo : ((CameraRecyclerViewAdapter) mCameraRecyclerView.getAdapter()).getChannelList()) {
                        list.add(channelinfo.getGUID());
                    }
                    intent.putExtra("CHANNEL_ORDER", list);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Request code 5 is matched in onActivityResult to read the focused channel back.
                startActivityForResult(intent, 5);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the view mode, the sequential flag and the GUIDs currently displayed, so chip and
     * search filters carry over into the multi view.
     */
    public void openMultiCameraActivity(int nViewMode, boolean isSequential){
        try{
            Intent intent = new Intent();
            intent.setClass(getActivity(), MultiCameraActivity.class);
            intent.putExtra("VIEW_MODE", nViewMode);
            intent.putExtra("SEQUENTIAL_MODE", isSequential);
            CameraRecyclerViewAdapter adapter = (CameraRecyclerViewAdapter) mCameraRecyclerView.getAdapter();
            if (adapter != null) {
                intent.putStringArrayListExtra("CHANNEL_GUIDS", adapter.getDisplayedChannelGuids());
            }
            //use for req code.
            startActivityForResult(intent, 6);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (requestCode == 6) {
                if (data != null && data.getStringExtra("FOCUS_CHANNEL_GUID") != null) {
                    selectCamera(data.getStringExtra("FOCUS_CHANNEL_GUID"));
                }
            } else if (requestCode == 5) {
                // An empty focus channel means there is nothing to scroll to.
                if(CameraViewActivity.mFocusChannel.length() > 0)
                    selectCamera(CameraViewActivity.mFocusChannel);
            }
            if (mCameraRecyclerView != null) {
                // A new adapter picks up channel changes made while the viewer was open, and the
                // chip filter and state are applied again.
                mCameraRecyclerView.setAdapter(new CameraRecyclerViewAdapter(getContext(),this,mFilter, mSortMethod));
                applyServerFilterMode((CameraRecyclerViewAdapter) mCameraRecyclerView.getAdapter());
                refreshListState((CameraRecyclerViewAdapter) mCameraRecyclerView.getAdapter());
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    @Override
    public boolean onQueryTextChange(String query) {
        final CameraFragment fragment = CameraFragment.this;
        if (query == null) {
            query = "";
        }
        fragment.mFilter = query;
        // Cancel any pending apply so the list rebuild doesn't run for intermediate keystrokes.
        if (mPendingSearchFilter != null) {
            mStateHandler.removeCallbacks(mPendingSearchFilter);
            mPendingSearchFilter = null;
        }
        // An empty query skips the debounce so the full list returns without delay.
        if (fragment.mFilter.isEmpty()) {
            // Clearing the query restores the full list immediately.
            applySearchFilter();
            return false;
        }
        // Debounce the per-keystroke list rebuild.
        mPendingSearchFilter = this::applySearchFilter;
        // Only the last keystroke within 200 ms leads to a rebuild.
        mStateHandler.postDelayed(mPendingSearchFilter, SEARCH_FILTER_DEBOUNCE_MS);
        return false;
    }

    /** Apply the current search query to the channel list (debounced — see onQueryTextChange). */
    private void applySearchFilter() {
        // Clearing the marker first means a later keystroke does not try to remove a runnable that
        // has already run.
        mPendingSearchFilter = null;
        RecyclerView recyclerView = mCameraRecyclerView;
        if (recyclerView == null) {
            return;
        }
        CameraRecyclerViewAdapter adapter = (CameraRecyclerViewAdapter) recyclerView.getAdapter();
        // With no adapter, a new one is built already carrying mFilter, so setFilter is not needed
        // on that path.
        if (adapter == null) {
            adapter = new CameraRecyclerViewAdapter(getContext(), this, mFilter, mSortMethod);
            mCameraRecyclerView.setAdapter(adapter);
            applyServerFilterMode(adapter);
        } else {
            adapter.setFilter(mFilter);
        }
        refreshTitleCount(adapter);
        refreshListState(adapter);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting does nothing extra, since filtering already follows each change in text.
        return false;
    }

    /**
     * Scrolls to the GUID's position in the current adapter; a position of -1 is logged but not
     * scrolled to, and a null adapter ends in the caught exception.
     */
    protected void selectCamera(final String guid) {
        try {
            CameraRecyclerViewAdapter adapter = (CameraRecyclerViewAdapter) mCameraRecyclerView.getAdapter();
            int idx = adapter.getChannelPosition(guid);
            if (idx >= 0) {
                mCameraRecyclerView.scrollToPosition(idx);
            }
            Log.d("SelectCamera", "scrollToPosition : " + idx);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the multi-view dialog: one row per mode, visible up to the first mode larger than the
     * channel count, plus a sequential switch enabled only when there are more channels than the
     * chosen mode's cells.
     */
    protected void onViewModeBtnClicked() {
        if (mPopMenuDialog != null) {
            mPopMenuDialog.dismiss();
            mPopMenuDialog = null;
        }

        final AlertDialog.Builder builder = CommonFunctions.createAlertDialog(getActivity());
        builder.setTitle(getResources().getString(R.string.multi_channel_view));
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final LinearLayout llWidgetViewMode = (LinearLayout) inflater.inflate(R.layout.widget_select_view_mode_layout, null, false);
        final SwitchCompat sequecialSwitch = llWidgetViewMode.findViewById(R.id.switch_sequential);
        final ImageView sequentialIcon = llWidgetViewMode.findViewById(R.id.im_sequential);
        final LinearLayout llSequential = llWidgetViewMode.findViewById(R.id.ll_sequential);
        // The switch starts from the stored sequential setting.
        sequecialSwitch.setChecked(mQVRServiceManager.getSequentialMode());
        builder.setView(llWidgetViewMode);
        builder.setCancelable(true);

        // Apply opens the first checked button with a tag; the sequential setting is saved only
        // when the switch is enabled, but its checked state is always passed on.
        builder.setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    for (int i = 0; i < ViewModeBtnIds.length; i++) {
                        View v = llWidgetViewMode.findViewById(ViewModeBtnIds[i]);
                        if (v != null && v instanceof AppCompatRadioButton && v.getTag() != null && ((AppCompatRadioButton) v).isChecked()) {
                            if (sequecialSwitch.isEnabled()) {
                                mQVRServiceManager.setSequentialMode(sequecialSwitch.isChecked());
                            }
                            openMultiCameraActivity((Integer) v.getTag(), sequecialSwitch.isChecked());
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Tags are set after show(); Apply reads them only when clicked, by which time they are
        // set.
        AlertDialog dialog = builder.show();
        dialog.setCanceledOnTouchOutside(true);

        // Each radio button carries its view type as tag.
        AppCompatRadioButton viewModeBtn1 = llWidgetViewMode.findViewById(R.id.rb_viewmode2);
        // Each tag is a QMatrixViewInfo type constant, later used both to look up the cell count
        // and as VIEW_MODE.
        viewModeBtn1.setTag(QMatrixViewInfo.TraditionalViewType_MOBILE_E2ch);
        AppCompatRadioButton viewModeBtn2 = llWidgetViewMode.findViewById(R.id.rb_viewmode4);
        viewModeBtn2.setTag(QMatrixViewInfo.TraditionalViewType_MOBILE_E4ch);
        AppCompatRadioButton viewModeBtn3 = llWidgetViewMode.findViewById(R.id.rb_viewmode6);
        viewModeBtn3.setTag(QMatrixViewInfo.TraditionalViewType_MOBILE_E6ch);
        AppCompatRadioButton viewModeBtn4 = llWidgetViewMode.findViewById(R.id.rb_viewmode9);
        viewModeBtn4.setTag(QMatrixViewInfo.TraditionalViewType_MOBILE_E9ch);
        AppCompatRadioButton viewModeBtn5 = llWidgetViewMode.findViewById(R.id.rb_viewmode12);
        viewModeBtn5.setTag(QMatrixViewInfo.TraditionalViewType_MOBILE_E12ch);
        AppCompatRadioButton viewModeBtn6 = llWidgetViewMode.findViewById(R.id.rb_viewmode16);
        viewModeBtn6.setTag(QMatrixViewInfo.TraditionalViewType_MOBILE_E16ch);

        try {
            // Modes are shown up to the first one with more cells than channels.
            boolean isShowViewmodeBtn = true;
            // Row visibility is set before the count check, so the first mode larger than the
            // channel count still shows; example: with 5 channels and cell counts 2, 4, 6, 9, 12,
            // 16, the rows for 2, 4 and 6 show and the rest hide.
            for (int i = 0; i < ViewModeBtnIds.length; i++) {
                final AppCompatRadioButton btnChoose = llWidgetViewMode.findViewById(ViewModeBtnIds[i]);
                final LinearLayout llChose = llWidgetViewMode.findViewById(mViewModeMapping.get(ViewModeBtnIds[i]));
                // The cell count comes from the default matrix info for the button's type.
                QMatrixViewInfo info = mQVRServiceManager.getDefaultMatrixViewInfoByType((Integer) btnChoose.getTag());
                final int matrix = info.getCellCount();
                // The buttons sit in separate rows, so this listener does the radio-group work:
                // checking one unchecks the others, then the sequential row is enabled for the new
                // mode.
                btnChoose.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        if (b) {
                            for (int i = 0; i < ViewModeBtnIds.length; i++) {
                                if (compoundButton.getId() != ViewModeBtnIds[i]) {
                                    AppCompatRadioButton otherBtnChoose = llWidgetViewMode.findViewById(ViewModeBtnIds[i]);
                                    otherBtnChoose.setChecked(false);
                                }
                            }
                        }

                        for (int i = 0; i < llSequential.getChildCount(); i++) {
                            // Example: 4 channels with a 4-cell mode disables the sequential
                            // controls; 9 channels with the same mode enables them.
                            llSequential.getChildAt(i).setEnabled(mQVRServiceManager.getChannelCount() > matrix);
                        }
                    }
                });

                //use row click event to trigger radio button checked change
                llChose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        btnChoose.setChecked(true);
                    }
                });
                llChose.setVisibility(isShowViewmodeBtn ? View.VISIBLE : View.GONE);
                // Strict comparison: a channel count equal to the cell count keeps the next mode
                // visible.
                if (mQVRServiceManager.getChannelCount() < matrix) {
                    isShowViewmodeBtn = false;
                }
            }

            // Checking the first mode fires its listener, which sets the sequential row's enabled
            // state for the initial view.
            AppCompatRadioButton viewModeBtnDefault = llWidgetViewMode.findViewById(ViewModeBtnIds[0]);
            viewModeBtnDefault.setChecked(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Offers three sort items, plus a fourth when HelpUtil.compareAPPversion gives a non-negative
     * result for "2.6.0" against the app version.
     */
    protected void onSortBtnClicked() {
        try {
            if (mPopMenuDialog != null) {
                mPopMenuDialog.dismiss();
                mPopMenuDialog = null;
            }

            ArrayList<String> itemList = new ArrayList<>();
            itemList.add(getString(R.string.sort_by_channel));
            itemList.add(getString(R.string.sort_by_name_ascending));
            itemList.add(getString(R.string.sort_by_name_descending));

            if (HelpUtil.compareAPPversion("2.6.0", QVRApplication.getVersion()) >= 0) {
                itemList.add(getString(R.string.sort_by_last_opened_time_descending));
            }

            // The current index is passed as the preselected item.
            mPopMenuDialog = showSortDialog(R.string.Sort_channels_by, itemList, mSortMethod,  new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // The dialog index becomes the sort method; the list is rebuilt with it
                        // and the choice is saved right away, without waiting for deinit.
                        mSortMethod  = which;
                        mCameraRecyclerView.setAdapter(new CameraRecyclerViewAdapter(getContext(),CameraFragment.this, mFilter, mSortMethod));
                        applyServerFilterMode((CameraRecyclerViewAdapter) mCameraRecyclerView.getAdapter());
                        mQVRServiceManager.RememberCameraRecyclerViewSortMethod(mSortMethod);
                        mPopMenuDialog.dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Menu item 0 adds a home-screen shortcut; item 1 pins or unpins the camera, labelled by its
     * current pin state.
     */
    public void onChannelMoreBtnClicked(final String guid) {
        try {
            if (mPopMenuDialog != null) {
                mPopMenuDialog.dismiss();
                mPopMenuDialog = null;
            }

            final ArrayList<String> itemList = new ArrayList<>();
            itemList.add(getString(R.string.add_shortcut_to_desktop));

            // The pin list and server id are captured when the menu opens, so the save goes to the
            // server that was current at that time.
            final ArrayList<String> channelPinList = mQVRServiceManager.getChannelPinList();
            final String saveServerId = mQVRServiceManager.getContentServerID();
            if (channelPinList.contains(guid)) {
                itemList.add(getString(R.string.unpin));
            } else {
                itemList.add(getString(R.string.pin));
            }

            mPopMenuDialog = createMoreMenuDialog(guid, itemList, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (i == 0) {   //add shortcut to desktop
                        addShortcutToDesktop(guid);
                    } else if (i == 1) {
                        // Toggling: a pinned GUID is removed, an unpinned one added.
                        if (channelPinList.contains(guid)) {
                            channelPinList.remove(guid);
                        } else {
                            channelPinList.add(guid);
                        }

                        mQVRServiceManager.saveChannelPinList(saveServerId, channelPinList);

                        // A new adapter is built so the changed pin list is reflected in the grid.
                        mCameraRecyclerView.setAdapter(new CameraRecyclerViewAdapter(getContext(), CameraFragment.this, mFilter, mSortMethod));
                        applyServerFilterMode((CameraRecyclerViewAdapter) mCameraRecyclerView.getAdapter());
                    }

                    mPopMenuDialog.dismiss();
                }
            });

            mPopMenuDialog.show();
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    //#region add shortcut
    public void addShortcutToDesktop(String guid) {
        // Builds a launch intent for the drawer activity carrying the shortcut action, server id
        // and camera GUID, which handlePushNotification later reads; nothing is created for an
        // unknown channel or without a content server.
        try {
            QVRChannelEntry ch = mQVRServiceManager.getChannel(guid);
            if (ch != null) {
                String serverId = mQVRServiceManager.getContentServerID();
                if (serverId != null) {
                    Intent shortcutIntent = new Intent(mQVRServiceManager.getContext(), MainNavigationDrawerActivity.class);
                    // CLEAR_TOP with SINGLE_TOP brings an existing drawer activity forward instead
                    // of stacking a new one.
                    shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    shortcutIntent.setAction(Intent.ACTION_MAIN);
                    Bundle msgBundle = new Bundle();
                    msgBundle.putString("Shortcut", NOTIFICATION_ACTION_SHORTCUT_OPEN_CAMERA);
                    msgBundle.putString("Server_ID", serverId);

                    msgBundle.putString(NOTIFICATION_CAMERA_ID, guid);
                    shortcutIntent.putExtras(msgBundle);

                    // The shortcut id is built from server id and GUID, so the same camera on the
                    // same server always gets the same id.
                    CommonFunctions.installShortCut(mQVRServiceManager.getContext(), CommonFunctions.shortcutId(serverId, guid), ch.getChannelName(), R.drawable.ic_shortcut_camera, shortcutIntent);
                    Toast.makeText(mQVRServiceManager.getContext(), R.string.camera_added_to_home_screen, Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }
    //#endregion

    public QMatrixViewInfo getViewMatrixInfo(){
        // Always loads the single-channel matrix layout.
        return mQVRServiceManager.loadMatrixViewInfoByType(QMatrixViewInfo.TraditionalViewType_MOBILE_E1ch);
    }

    @Override
    protected void handlePushNotification(){
        if(getActivity() != null && getActivity().getIntent() != null && getActivity().getIntent().getExtras() != null){
            final Intent launchIntent = getActivity().getIntent();
            Bundle msgBundle = launchIntent.getExtras();
            String action = msgBundle.getString("Shortcut", "");
            // Any expired launch that carries a Shortcut action is dropped without being handled.
            if (!action.isEmpty()
                    && com.zendavel.qvr.main.MainNavigationDrawerActivity.launchExpired(launchIntent)) {
                com.zendavel.qvr.main.MainNavigationDrawerActivity.removePushExtras(launchIntent);
                return;
            }
            if(action.equals(NOTIFICATION_ACTION_SHORTCUT_OPEN_CAMERA)){
                //open camera
                String cameraID = msgBundle.getString(NOTIFICATION_CAMERA_ID, "");
                QVRChannelEntry targetChannel = mQVRServiceManager.getChannel(cameraID);
                final boolean centerLoggedIn = CenterSessionStore.isLoggedIn();
                // The shortcut's Server_ID is compared with the content server, with cached data
                // passed as false.
                final boolean shouldConsumeNow = PushTarget.shouldConsumeNow(
                        false,
                        msgBundle.getString("Server_ID"),
                        mQVRServiceManager.getContentServerID());
                // Even on the right server, the shortcut waits while
                // PushTarget.shortcutWaitsForCamera says the camera must still be found.
                final boolean waitForCenterCamera = shouldConsumeNow
                        && PushTarget.shortcutWaitsForCamera(
                                targetChannel != null,
                                centerLoggedIn,
                                CenterTopology.hasChannelInventoryForReachableSubs());
                if (!shouldConsumeNow || waitForCenterCamera) {
                    return;
                }
                // Extras are removed before opening so a later retry will not open the camera a
                // second time.
                com.zendavel.qvr.main.MainNavigationDrawerActivity.removePushExtras(launchIntent);
                // A time of 0 opens the camera without a playback start.
                OnItemClick(cameraID, 0L);
            } else if (action.equals("openCamera")) {
                String notifyServerID = msgBundle.getString("Server_ID");

                // The notification is matched against the active server, and the cached-data flag
                // is passed in.
                if (!PushTarget.shouldConsumeNow(
                        mQVRServiceManager.isCachedData(),
                        notifyServerID,
                        mQVRServiceManager.getActiveServerID())) return;

                // Extras are removed before the camera is resolved, so a notification whose index
                // does not resolve is dropped, not retried.
                com.zendavel.qvr.main.MainNavigationDrawerActivity.removePushExtras(launchIntent);

                // Resolve the camera by its index in the notifying server's channel list.
                final int camIndex = msgBundle.getInt(NOTIFICATION_CAMERA_INDEX, -1);

                // A missing index extra defaults to -1 and is resolved against the notifying
                // server's own channel list.
                QVRChannelEntry entry = PushTarget.resolveChannel(
                        camIndex, mQVRServiceManager.getChannelList(notifyServerID));
                if (entry != null) {
                    // The playback start defaults to 0 when the notification carries no time.
                    OnItemClick(entry.getGUID(), msgBundle.getLong(NOTIFICATION_CAMERA_TIME, 0L));
                }
            }
        }
    }

    /**
     * Run a deferred launch: a pending feature intent, or else a pending push/shortcut once
     * inventory is available.
     */
    private void handlePendingLaunch(final boolean foreground) {
        // A voice-feature extra takes priority over push extras; the feature runs when inventory
        // has just arrived (foreground), when this is not a first login, or in a Center session.
        // Push extras are handled only in a Center session or with live inventory.
        final boolean centerLoggedIn = CenterSessionStore.isLoggedIn();
        if (isNeedHandleFeature()) {
            FragmentActivity activity = getActivity();
            final boolean untrackedLaunch = activity instanceof MainNavigationDrawerActivity
                    && !((MainNavigationDrawerActivity) activity).isFirstLogin();
            if (foreground || untrackedLaunch || centerLoggedIn) {
                handleFeatureIntent();
            }
        } else if (centerLoggedIn || mQVRServiceManager.hasLiveInventory()) {
            handlePushNotification();
        }
    }

    /** Whether the launch intent carries a pending "featureParam". */
    protected boolean isNeedHandleFeature() {
        // Any failure, such as a host that is not the drawer activity, counts as no pending
        // feature.
        try {
            Intent intent = ((MainNavigationDrawerActivity) getActivity()).getIntent();
            if (intent != null && intent.getStringExtra("featureParam") != null) {
                return true;
            }
        } catch (Exception e) {
            DebugLog.log(e);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Consume the voice-command "featureParam" extra:
     *   dashboard    → Dashboard
     *   event_rule   → event rule list (admin only, not under Center)
     *   notification → log page
     * and drop unknown values.
     */
    protected void handleFeatureIntent() {
        // Only a logged-in drawer activity consumes the extra; when not logged in the extra stays
        // for a later call.
        if (isNeedHandleFeature()) {
            try {
                if (getActivity() instanceof MainNavigationDrawerActivity) {
                    MainNavigationDrawerActivity mnda = ((MainNavigationDrawerActivity) getActivity());
                    if (mnda != null && mnda.isLogin()) {
                        String feature = mnda.getIntent().getStringExtra("featureParam");
                        DebugLog.log("Open From Voice Command = " + feature);
                        try {
                            if (feature == null || feature.isEmpty()) {
                                DebugLog.log("Empty featureParam; shortcut dropped");
                            } else if (feature.compareToIgnoreCase(getString(R.string.dashboard)) == 0 ||
                                    feature.compareToIgnoreCase("dashboard") == 0) {
                                mnda.switchChildFragmentByFunctionId(3);
                            } else if (feature.compareToIgnoreCase(getString(R.string.Event_rule_list)) == 0 ||
                                    feature.compareToIgnoreCase("event_rule") == 0) {
                                // In a Center session the event rule list is refused before the
                                // admin check.
                                if (CenterSessionStore.isLoggedIn()) {
                                    Toast.makeText(mnda,
                                            getString(R.string.center_feature_unavailable,
                                                    getString(R.string.Event_rule_list)),
                                            Toast.LENGTH_LONG).show();
                                } else if (!mQVRServiceManager.isAdminUser()) {
                                    Toast.makeText(mnda,
                                            getString(R.string.user_no_permission, getString(R.string.Event_rule_list)),
                                            Toast.LENGTH_LONG).show();
                                } else {
                                    mnda.onMenuItemClick(1);
                                }
                            } else if (feature.compareToIgnoreCase(getString(R.string.notification)) == 0 ||
                                    feature.compareToIgnoreCase("notification") == 0) {
                                switchToLogPage();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The extra is removed after any attempt, including empty or unknown
                        // values, so each feature request is handled at most once.
                        Intent intent = mnda.getIntent();
                        intent.removeExtra("featureParam");
                        ((MainNavigationDrawerActivity) getActivity()).setIntent(intent);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {

    }

    @Override
    protected int getCurrentFunction() {
        // This value is passed to Login by the banner retry.
        return 0;
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.camera_fragment;
    }
}
