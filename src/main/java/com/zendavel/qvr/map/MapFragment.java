/*
 * Shows the signed-in server's e-maps as a grid list that the user can search, sort and, in
 * multi-server mode, narrow to one server with filter chips. init finds the views, registers this
 * fragment with the service manager and asks for the map list. Each list update arrives through
 * notifyServerUpdate, which builds a new MapRecyclerViewAdapter from the current search text and
 * sort method, re-applies the server filter and refreshes the title row. A local topology
 * broadcast refreshes the chips and the list while a Center session is logged in. After an update,
 * handlePushNotification opens a map named by a home-screen shortcut intent.
 */
package com.zendavel.qvr.map;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zendavel.qvr.R;
import com.zendavel.qvr.common.CommonFunctions;
import com.zendavel.qvr.common.LargeScreenMode;
import com.zendavel.qvr.fcm.PushTarget;
import com.zendavel.qvr.main.MainNavigationDrawerActivity;
import com.zendavel.qvr.multiserver.ServerFilterChipsView;
import com.zendavel.qvr.multiserver.ServerSummaryBarView;
import com.zendavel.qvr.service.QVRMultiServerNotifyInterface;
import com.zendavel.qvr.uicomponent.QVR_BaseFragmentWithHeader;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Receives search text changes as the SearchView listener and server updates as a multi-server
 * notify listener; both paths end in a new or reloaded adapter followed by refreshTitleCount.
 */
public class MapFragment extends QVR_BaseFragmentWithHeader implements SearchView.OnQueryTextListener, QVRMultiServerNotifyInterface {
    public static final String NOTIFICATION_ACTION_SHORTCUT_OPEN_MAP = "Shortcut_Open_MAP";
    public static final String NOTIFICATION_MAP_ID ="MAP_ID";
    private SwipeRefreshLayout mSwipeRefreshLayout = null;
    private RecyclerView mMapRecyclerView = null;
    private ServerFilterChipsView mServerFilterChips = null;
    /**
     * Handle returned by wireForFragment; it is kept so that a second wiring or onDestroyView can
     * detach the earlier one.
     */
    private ServerFilterChipsView.WiringHandle mChipsWiring = null;
    private ServerSummaryBarView mServerSummaryBar = null;
    /**
     * Created once per view in registerCenterTopologyReceiver and unregistered and nulled in
     * onDestroyView, so a new view registers a fresh receiver.
     */
    private android.content.BroadcastReceiver mCenterTopologyReceiver;
    /**
     * Server chosen by chip. Null means no single server: the All chip in multi mode, or any
     * non-multi mode. In multi mode a null value turns on aggregated mode in
     * applyServerFilterMode.
     */
    private String mServerFilterId = null;
    private TextView mTextViewTitle = null;
    /**
     * Set when a swipe refresh starts a query and cleared when the list update or Center topology
     * broadcast arrives; it stops repeated swipes from sending overlapping queries.
     */
    private Boolean mIsRefreshing = false;
    private ImageButton mBtnSort = null;
    private View mLayoutTitle = null;
    private View mLayoutNoData = null;
    protected AlertDialog mPopMenuDialog = null;
    /**
     * The field initializer reads the inherited mQVRServiceManager, so that reference must already
     * be set when this subclass's initializers run.
     */
    protected int mSortMethod = mQVRServiceManager.getMapRecyclerViewSortMethod();
    /**
     * Content server at construction time; deinit saves mSortMethod only if the content server is
     * still this one.
     */
    protected final String mSortServerId = mQVRServiceManager.getContentServerID();
    /**
     * Search text passed to every new adapter; onQueryTextChange replaces it.
     */
    protected String mFilter ="";
    /**
     * Detaching the old wiring first keeps a repeated init from stacking chip callbacks, and the
     * topology receiver is registered at the same time.
     */
    private void wireServerFilterChips() {
        if (mServerFilterChips == null) return;
        if (mChipsWiring != null) mChipsWiring.detach();
        mChipsWiring = ServerFilterChipsView.wireForFragment(
                this, mQVRServiceManager.getAppModeController(), this::refreshServerFilterChips);
        registerCenterTopologyReceiver();
    }
    private void registerCenterTopologyReceiver() {
        // The null check on the receiver prevents a double registration, and the activity is
        // required to get a LocalBroadcastManager.
        if (mCenterTopologyReceiver != null || getActivity() == null) return;
        mCenterTopologyReceiver = new android.content.BroadcastReceiver() {
            @Override public void onReceive(android.content.Context context, android.content.Intent intent) {
                refreshServerFilterChips(mQVRServiceManager.getAppModeController().getCurrentMode());
                // Outside a Center session the broadcast only refreshes the chips and summary bar,
                // and the list is left alone.
                if (com.zendavel.qvr.center.CenterSessionStore.isLoggedIn()) {
                    if (mMapRecyclerView != null) {
                        MapRecyclerViewAdapter adapter = (MapRecyclerViewAdapter) mMapRecyclerView.getAdapter();
                        if (adapter != null) {
                            applyServerFilterMode(adapter);
                            adapter.reloadIfChanged();
                            refreshTitleCount(adapter);
                        }
                    }
                    // Opening a shortcut map is tried only while the fragment is resumed, with
                    // allowMissing false, so an unknown map keeps its extras for a later attempt.
                    if (isResumed()) {
                        handlePushNotification(false);
                    }
                    // A swipe refresh started during a Center session can end here rather than in
                    // notifyServerUpdate, so the loading dialog and spinner are cleared here as
                    // well.
                    if (mIsRefreshing) {
                        showLoadingDialog(false);
                        mSwipeRefreshLayout.setRefreshing(false);
                        mIsRefreshing = false;
                    }
                }
            }
        };
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(mCenterTopologyReceiver,
                        new android.content.IntentFilter("com.zendavel.qvr.center.TOPOLOGY_CHANGED"));
    }
    /**
     * The receiver and chip wiring are released before super so their callbacks cannot reach views
     * that are being destroyed.
     */
    @Override public void onDestroyView() {
        if (mCenterTopologyReceiver != null && getActivity() != null) {
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity())
                    .unregisterReceiver(mCenterTopologyReceiver);
            mCenterTopologyReceiver = null;
        }
        if (mChipsWiring != null) { mChipsWiring.detach(); mChipsWiring = null; }
        super.onDestroyView();
    }
    /**
     * Shows an aggregate status snapshot when a Center session is logged in or the mode is MULTI,
     * and hides it otherwise.
     */
    private void updateServerSummaryBar(com.zendavel.qvr.service.AppMode mode) {
        if (mServerSummaryBar == null) return;
        // Compact aggregate bar in multi-server mode OR when browsing a Center's NVRs.
        boolean show = com.zendavel.qvr.center.CenterSessionStore.isLoggedIn()
                || mode == com.zendavel.qvr.service.AppMode.MULTI;
        if (!show) {
            mServerSummaryBar.setVisibility(android.view.View.GONE);
            return;
        }
        mServerSummaryBar.setVisibility(android.view.View.VISIBLE);
        mServerSummaryBar.bind(com.zendavel.qvr.multiserver.ServerStatusAggregator.computeSnapshot());
    }
    /**
     * Asks the host drawer activity to switch to child function 3; nothing happens when the
     * fragment is hosted elsewhere.
     */
    private void openDashboard() {
        if (getActivity() instanceof com.zendavel.qvr.main.MainNavigationDrawerActivity) {
            com.zendavel.qvr.main.MainNavigationDrawerActivity host =
                    (com.zendavel.qvr.main.MainNavigationDrawerActivity) getActivity();
            host.switchChildFragmentByFunctionId(3);
        }
    }
    /**
     * The summary bar is updated first so that it stays current even when the layout has no chip
     * view. The three branches are Center session (chips hidden, filter cleared), MULTI (chips
     * shown) and any other mode (chips hidden, filter cleared).
     */
    private void refreshServerFilterChips(com.zendavel.qvr.service.AppMode mode) {
        updateServerSummaryBar(mode);
        if (mServerFilterChips == null) return;
        // Center mode hides the server picker.
        if (com.zendavel.qvr.center.CenterSessionStore.isLoggedIn()) {
            mServerFilterChips.setVisibility(android.view.View.GONE);
            mServerFilterId = null;
            return;
        } else if (mode == com.zendavel.qvr.service.AppMode.MULTI) {
            mServerFilterChips.setShowAllChip(true);
            mServerFilterChips.setChips(ServerFilterChipsView.chipsFromServiceManager());
            mServerFilterChips.setSelected(mServerFilterId);
            // A chip tap stores the server id. For a real server it also swaps the app context to
            // that server before filtering; the All chip passes null and skips the swap.
            mServerFilterChips.setListener(serverId -> {
                mServerFilterId = serverId;
                // Re-scope the app to the selected server.
                if (serverId != null) {
                    mQVRServiceManager.swapToExistingContext(serverId);
                }
                applyServerFilterMode((MapRecyclerViewAdapter) mMapRecyclerView.getAdapter());
            });
            mServerFilterChips.setVisibility(android.view.View.VISIBLE);
        } else {
            mServerFilterChips.setVisibility(android.view.View.GONE);
            mServerFilterId = null; // single mode shows all maps
        }

        // Re-apply filter to existing adapter without full re-init
        MapRecyclerViewAdapter adapter = (mMapRecyclerView != null)
                ? (MapRecyclerViewAdapter) mMapRecyclerView.getAdapter() : null;
        if (adapter != null) {
            adapter.reloadIfChanged();
        }
        applyServerFilterMode(adapter);
    }
    /**
     * Example: MULTI with mServerFilterId null gives aggregated true and filter null; MULTI with
     * "A" gives aggregated false and filter "A"; any other mode gives false and null, whatever id
     * is stored.
     */
    private void applyServerFilterMode(MapRecyclerViewAdapter adapter) {
        if (adapter == null) return;
        com.zendavel.qvr.service.AppModeController controller = mQVRServiceManager.getAppModeController();
        boolean multi = controller != null
                && controller.getCurrentMode() == com.zendavel.qvr.service.AppMode.MULTI;
        adapter.setAggregatedMode(multi && mServerFilterId == null);
        adapter.setServerFilter(multi ? mServerFilterId : null);
        refreshTitleCount(adapter);
    }
    /**
     * Runs after every filter or adapter change, because the item count drives the title text and
     * the visibility of the title row, sort button and no-data view.
     */
    private void refreshTitleCount(MapRecyclerViewAdapter adapter) {
        if (adapter == null || mTextViewTitle == null) return;
        int count = adapter.getItemCount();
        // Only a count of exactly 1 uses the singular string; 0 and every larger count go through
        // the NumberMaps format.
        mTextViewTitle.setText(count == 1
                ? getString(R.string.OneMap)
                : String.format(getString(R.string.NumberMaps), count));
        if (mLayoutTitle != null) {
            mLayoutTitle.setVisibility(
                    com.zendavel.qvr.multiserver.ServerFilterChipsView.titleRowVisible(count, isChipStripMode())
                            ? android.view.View.VISIBLE : android.view.View.GONE
            );
        }
        if (mBtnSort != null) {
            // INVISIBLE rather than GONE keeps the button's space in the title row when the list
            // is empty.
            mBtnSort.setVisibility(count > 0 ? android.view.View.VISIBLE : android.view.View.INVISIBLE);
        }
        if (mLayoutNoData != null) {
            mLayoutNoData.setVisibility(count == 0 ? android.view.View.VISIBLE : android.view.View.GONE);
        }
    }
    /**
     * Chip-strip mode is true during a Center session or in MULTI mode; titleRowVisible combines
     * it with the count.
     */
    private boolean isChipStripMode() {
        if (com.zendavel.qvr.center.CenterSessionStore.isLoggedIn()) {
            return true;
        }
        com.zendavel.qvr.service.AppModeController controller = mQVRServiceManager.getAppModeController();
        return controller != null
                && controller.getCurrentMode() == com.zendavel.qvr.service.AppMode.MULTI;
    }
    /**
     * Only the grid span is recomputed on rotation or resize; the adapter and its data stay as
     * they are.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mMapRecyclerView != null) {
            RecyclerView.LayoutManager layoutManager = mMapRecyclerView.getLayoutManager();
            if (layoutManager instanceof GridLayoutManager) {
                ((GridLayoutManager) layoutManager).setSpanCount(LargeScreenMode.secondaryGridSpan(getContext()));
            }
        }
    }

    /**
     * Returns true on every path. When the host drawer activity reports no login, it returns
     * before any views are bound or the listener is registered, and any exception is only printed.
     */
    @Override
    protected boolean init(ViewGroup viewGroup) {
        try {
            if(getActivity() instanceof MainNavigationDrawerActivity){
                MainNavigationDrawerActivity activity = (MainNavigationDrawerActivity)getActivity();
                activity.getToolbar().setBackgroundResource(R.mipmap.ic_navigation_bar_dark_prefix);
                activity.getToolbar().setNavigationIcon(R.mipmap.icon_nas_myqnapcloud_light);
                if (!activity.isLogin()) return true;
            }
            mLayoutTitle = viewGroup.findViewById(R.id.ll_title);
            mLayoutNoData = viewGroup.findViewById(R.id.ll_no_data);


            mServerFilterChips = viewGroup.findViewById(R.id.server_filter_chips);
            mServerSummaryBar = viewGroup.findViewById(R.id.server_status_bar);
            if (mServerSummaryBar != null) {
                mServerSummaryBar.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override public void onClick(android.view.View v) { openDashboard(); }
                });
            }
            // Wiring happens before the list exists, so refreshServerFilterChips must cope with a
            // null mMapRecyclerView and adapter.
            wireServerFilterChips();
            mSwipeRefreshLayout = viewGroup.findViewById(R.id.swipe_refresh_layout);

            mMapRecyclerView = viewGroup.findViewById(R.id.map_list);
            mMapRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), LargeScreenMode.secondaryGridSpan(getContext())));
            mMapRecyclerView.setAdapter(new MapRecyclerViewAdapter(getContext(), this, mFilter, mSortMethod));
            // The server filter is applied right after the adapter is created so that the first
            // layout already shows the chosen scope.
            applyServerFilterMode((MapRecyclerViewAdapter) mMapRecyclerView.getAdapter());
            mMapRecyclerView.setHasFixedSize(true);
            mMapRecyclerView.setItemAnimator(new DefaultItemAnimator());

            mTextViewTitle = viewGroup.findViewById(R.id.tvTitle);

            mBtnSort = viewGroup.findViewById(R.id.btn_sort);
            mBtnSort.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSortBtnClicked();
                }
            });

            MapRecyclerViewAdapter mapRecyclerViewAdapter = (MapRecyclerViewAdapter)mMapRecyclerView.getAdapter();
            if(mapRecyclerViewAdapter != null){
                mapRecyclerViewAdapter.notifyDataSetChanged();
                refreshTitleCount(mapRecyclerViewAdapter);
            }

            // Registers for server updates so that notifyServerUpdate receives the results of
            // queryEmapList; deinit removes the registration.
            mQVRServiceManager.registerListener(this, 12291);
            mSwipeRefreshLayout.setRefreshing(false);
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A search in progress is collapsed first so that the refreshed list is not
                    // shown under a stale filter.
                    if (mSearchView != null && !mSearchView.isIconified()) {
                        mMenuSearchItem.collapseActionView();
                    }
                    if(!mIsRefreshing){
                        // The swipe spinner is stopped at once and the loading dialog stands in
                        // for it until the update clears mIsRefreshing.
                        mSwipeRefreshLayout.setRefreshing(false);
                        showLoadingDialog(true);
                        mIsRefreshing = true;

                        //fetch new map list
                        mQVRServiceManager.queryEmapList();
                    }
                }
            });

            // Starts the first load; the adapter built above shows whatever the service manager
            // holds until the update arrives.
            mQVRServiceManager.queryEmapList();

        } catch (Exception e){
            e.printStackTrace();
        }
        return true;
    }

    /**
     * The sort is saved here only when the content server matches the one captured at
     * construction, so a server switch does not overwrite the other server's saved sort.
     */
    @Override
    protected void deinit() {
        if (Objects.equals(mSortServerId, mQVRServiceManager.getContentServerID())) {
            mQVRServiceManager.RememberMapRecyclerViewSortMethod(mSortMethod);
        }
        mQVRServiceManager.unregisterListener(this);
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.map);
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.map_fragment;
    }

    /**
     * Function id reported to the base class for this screen.
     */
    @Override
    protected int getCurrentFunction() {
        return 2;
    }

    /**
     * The title names the reporting server. Updates from a foreground server go to the full
     * rebuild; for a background server only ids 4096 and 8192 are handled, by reloading the
     * current adapter if its data differs, without touching the refresh state.
     */
    @Override
    public void notifyServerUpdate(int id, Object obj, String error,String title){
        if(!mQVRServiceManager.isBackgroundServer(title)) {
            notifyServerUpdate(id,obj,error);
        } else {
            // A background server reported a map list change; reload only if the data differs.
            if (id == 4096 || id == 8192) {
                MapRecyclerViewAdapter adapter = (mMapRecyclerView != null)
                        ? (MapRecyclerViewAdapter) mMapRecyclerView.getAdapter() : null;
                if (adapter != null && adapter.reloadIfChanged()) {
                    refreshTitleCount(adapter);
                }
            }
        }
    }

    /**
     * Id 3 only refreshes the event badge. Ids 4096 and 8192 rebuild the adapter from the current
     * filter and sort, re-scope it, end any refresh, and then try a pending shortcut with
     * allowMissing true because the list is now loaded.
     */
    @Override
    public void notifyServerUpdate(int id, Object obj, String error) {

        if (id == 3) {
            updateEventBadge();
        } else if (id == 4096 || id == 8192) {
            showLoadingDialog(false);
            mMapRecyclerView.setAdapter(new MapRecyclerViewAdapter(getContext(), this, mFilter, mSortMethod));
            MapRecyclerViewAdapter mapRecyclerViewAdapter = (MapRecyclerViewAdapter)mMapRecyclerView.getAdapter();
            applyServerFilterMode(mapRecyclerViewAdapter);
            if(mapRecyclerViewAdapter != null) {
                refreshTitleCount(mapRecyclerViewAdapter);
            }
            mSwipeRefreshLayout.setRefreshing(false);
            mIsRefreshing = false;
            handlePushNotification(true);
        }
    }

    /**
     * A shortcut launch's extras are removed from the activity intent whenever a map is clicked,
     * so a later handlePushNotification cannot reopen that map on its own.
     */
    public void OnMapClick(EmapInfo emapInfo){
        Intent newIntent = null;
        if(getActivity() != null)
        {
            newIntent = getActivity().getIntent();
        }
        if (newIntent != null &&
                NOTIFICATION_ACTION_SHORTCUT_OPEN_MAP.equals(newIntent.getStringExtra("Shortcut"))) {
            MainNavigationDrawerActivity.removePushExtras(newIntent);
        }
        if(emapInfo != null){

            try {
                Log.d("MapFragment", "Open Emap :" + emapInfo.getName());
                Intent intent = new Intent();
                intent.setClass(getActivity(), MapViewActivity.class);
                intent.putExtra("MAP_GUID", emapInfo.getGUID());
                // Request code 7 tags the MapViewActivity result as coming from this list.
                startActivityForResult(intent, 7);//from Map to MapView
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Looks up the map by its id and does nothing when the service manager does not know it.
     */
    public void OnMapClick(String emapInfoID){
        if(mQVRServiceManager.getEmap(emapInfoID) != null)
            OnMapClick(mQVRServiceManager.getEmap(emapInfoID));
    }

    /**
     * Every keystroke builds a new adapter with the new text and re-applies the server scope.
     * Returning false leaves the SearchView's default handling in place.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        mFilter = newText;
        mMapRecyclerView.setAdapter(new MapRecyclerViewAdapter(getContext(), this, mFilter, mSortMethod));
        applyServerFilterMode((MapRecyclerViewAdapter) mMapRecyclerView.getAdapter());
        MapRecyclerViewAdapter mapRecyclerViewAdapter = (MapRecyclerViewAdapter)mMapRecyclerView.getAdapter();
        if(mapRecyclerViewAdapter != null) {
            refreshTitleCount(mapRecyclerViewAdapter);
        }
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * Any open dialog is dismissed first so that only one popup is tracked in mPopMenuDialog.
     */
    protected void onSortBtnClicked(){
        try
        {
            if(mPopMenuDialog != null)
            {
                mPopMenuDialog.dismiss();
                mPopMenuDialog = null;
            }

            // The order of the options fixes the mapping of the clicked index to mSortMethod: 0 is
            // name ascending and 1 is name descending.
            ArrayList<String> options = new ArrayList<>();
            options.add(getString(R.string.sort_by_name_ascending));
            options.add(getString(R.string.sort_by_name_descending));

            mPopMenuDialog = showSortDialog(R.string.Sort_maps_by, options, mSortMethod,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try
                        {
                            mSortMethod = which;
                            mMapRecyclerView.setAdapter(new MapRecyclerViewAdapter(getContext(), MapFragment.this, mFilter, mSortMethod));
                            applyServerFilterMode((MapRecyclerViewAdapter) mMapRecyclerView.getAdapter());
                            // Saved right away, so the choice outlives the screen even though
                            // deinit's check may skip its own save.
                            mQVRServiceManager.RememberMapRecyclerViewSortMethod(mSortMethod);
                            mPopMenuDialog.dismiss();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            );
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The menu has one option, so any click adds the shortcut for the guid that opened the menu.
     */
    public void onMapMoreBtnClicked(final String guid) {
        try
        {
            if(mPopMenuDialog != null)
            {
                mPopMenuDialog.dismiss();
                mPopMenuDialog = null;
            }

            ArrayList<String> options = new ArrayList<>();
            options.add(getString(R.string.add_shortcut_to_desktop));

            mPopMenuDialog = createMoreMenuDialog(guid, options, -1 /*no default highlight*/, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    addShortcutToDesktop(guid);
                    mPopMenuDialog.dismiss();
                }
            });

            mPopMenuDialog.show();

        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Builds a launcher intent for the drawer activity whose extras (Shortcut, Server_ID, MAP_ID)
     * are the keys handlePushNotification reads back. Nothing is installed when the map is unknown
     * or there is no content server.
     */
    public void addShortcutToDesktop(String guid) {
        try
        {
            EmapInfo emapInfo = mQVRServiceManager.getEmap(guid);
            if(emapInfo != null)
            {
                String serverID = mQVRServiceManager.getContentServerID();
                if(serverID != null)
                {
                    Intent intent = new Intent(mQVRServiceManager.getContext(), com.zendavel.qvr.main.MainNavigationDrawerActivity.class);
                    // CLEAR_TOP means that launching from the shortcut reuses the drawer activity
                    // if it is already in the task rather than stacking a new one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setAction(Intent.ACTION_MAIN);
                    Bundle extras = new Bundle();
                    extras.putString("Shortcut", NOTIFICATION_ACTION_SHORTCUT_OPEN_MAP);
                    extras.putString("Server_ID", serverID);
                    extras.putString(NOTIFICATION_MAP_ID, guid);
                    intent.putExtras(extras);
                    // The shortcut id comes from the server id and the map GUID, so each map on
                    // each server gets its own shortcut.
                    CommonFunctions.installShortCut(mQVRServiceManager.getContext(), CommonFunctions.shortcutId(serverID, emapInfo.getGUID()), emapInfo.getName(), R.drawable.ic_shortcut_emap, intent);
                    Toast.makeText(mQVRServiceManager.getContext(), R.string.map_added_to_home_screen, Toast.LENGTH_SHORT).show();
                }
            }

        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Consumes a pending shortcut launch on the activity intent. An expired launch has its extras
     * removed and nothing opens. A launch meant for another server is left alone for later. An
     * unknown map is left alone too, unless allowMissing is true.
     */
    protected void handlePushNotification(boolean allowMissing) {
        try {
            android.content.Intent newIntent = (getActivity() != null) ? getActivity().getIntent() : null;
            if (newIntent != null && newIntent.getExtras() != null) {
                android.os.Bundle extras = newIntent.getExtras();
                if (NOTIFICATION_ACTION_SHORTCUT_OPEN_MAP.equals(extras.getString("Shortcut", ""))) {
                    if (com.zendavel.qvr.main.MainNavigationDrawerActivity.launchExpired(newIntent)) {
                        com.zendavel.qvr.main.MainNavigationDrawerActivity.removePushExtras(newIntent);
                        return;
                    }
                    String targetServerId = extras.getString("Server_ID");
                    String mapId = extras.getString(NOTIFICATION_MAP_ID, "");
                    // When this returns false the extras stay on the intent, so a later call made
                    // after the server context changes can still use them.
                    if (!PushTarget.shouldConsumeNow(false, targetServerId,
                            mQVRServiceManager.getContentServerID())) {
                        return;
                    }
                    EmapInfo emapInfo = mQVRServiceManager.getEmap(mapId);
                    // Example: called with allowMissing false before the list loads, an unknown
                    // map id keeps the extras. The same id after a list update, with allowMissing
                    // true, drops them and opens nothing.
                    if (emapInfo == null && !allowMissing) {
                        return;
                    }
                    com.zendavel.qvr.main.MainNavigationDrawerActivity.removePushExtras(newIntent);
                    if (emapInfo != null) OnMapClick(emapInfo);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
