/*
 * Shows a searchable, sortable grid of views from the service manager, with a server filter chip
 * strip and a summary bar whose visibility depends on center login and app mode. init finds the
 * layout views, creates a ViewRecyclerViewAdapter from the current search text and sort method,
 * and asks for the view list. The result arrives through notifyServerUpdate, which builds a new
 * adapter. The search, sort, list-update and chip paths each replace or reload the adapter and
 * then call applyServerFilterMode, which pushes the chip selection into the adapter and refreshes
 * the title count. A pending shortcut or push intent is consumed by handlePushNotification after
 * the list loads or the center topology changes, and OnViewClick starts MultiViewActivity. The
 * topology receiver and the chip wiring are torn down in onDestroyView, and the service listener
 * is removed in deinit.
 */
package com.zendavel.qvr.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zendavel.qvr.R;
import com.zendavel.qvr.center.CenterSessionStore;
import com.zendavel.qvr.common.CommonFunctions;
import com.zendavel.qvr.common.LargeScreenMode;
import com.zendavel.qvr.fcm.PushTarget;
import com.zendavel.qvr.main.MainNavigationDrawerActivity;
import com.zendavel.qvr.multiserver.ServerFilterChipsView;
import com.zendavel.qvr.multiserver.ServerStatusAggregator;
import com.zendavel.qvr.multiserver.ServerSummaryBarView;
import com.zendavel.qvr.service.AppMode;
import com.zendavel.qvr.service.AppModeController;
import com.zendavel.qvr.service.QVRMultiServerNotifyInterface;
import com.zendavel.qvr.uicomponent.QMatrixViewInfo;
import com.zendavel.qvr.uicomponent.QVR_BaseFragmentWithHeader;

import java.util.ArrayList;
import java.util.Objects;

public class ViewFragment extends QVR_BaseFragmentWithHeader implements SearchView.OnQueryTextListener, QVRMultiServerNotifyInterface {
    /**
     * Extra key holding the target view ID. addShortcutToDesktop writes it and
     * handlePushNotification reads it.
     */
    public static final String NOTIFICATION_VIEW_ID = "VIEW_ID";
    /**
     * Value of the "Shortcut" extra that marks a launch meant to open one view. OnViewClick and
     * handlePushNotification check for it.
     */
    public static final String NOTIFICATION_ACTION_SHORTCUT_OPEN_VIEW = "Shortcut_Open_VIEW";
    private SwipeRefreshLayout mSwipeRefreshLayout = null;
    private RecyclerView mMapRecyclerView = null;
    private ServerFilterChipsView mServerFilterChips = null;
    private ServerFilterChipsView.WiringHandle mChipsWiring = null;
    private ServerSummaryBarView mServerSummaryBar = null;
    /**
     * Selected server chip. Null means no chip is selected, which in Multi mode makes the grid
     * aggregated. It is reset to null whenever the chip strip is hidden.
     */
    private String mServerFilterId = null;
    private TextView mTextViewTitle = null;
    /**
     * Blocks overlapping swipe refreshes. It is cleared by a list-update event, or by a topology
     * broadcast while logged in to the center.
     */
    private Boolean mIsRefreshing = false;
    private ImageButton mBtnSort = null;
    private View mLayoutTitle = null;
    private View mLayoutNoData = null;
    protected AlertDialog mPopMenuDialog = null;
    /**
     * Field initializer, so mQVRServiceManager must already be set when this fragment instance is
     * constructed.
     */
    protected int mSortMethod = mQVRServiceManager.getViewRecyclerViewSortMethod();
    /**
     * Content server at construction time. deinit compares it with the current server to decide
     * whether to save the sort method.
     */
    protected final String mSortServerId = mQVRServiceManager.getContentServerID();
    /**
     * Search text given to every new adapter. It starts empty, so the first adapter is unfiltered.
     */
    protected String mFilter = "";

    /** Wires the chip strip to app-mode changes. */
    private void wireServerFilterChips() {
        // Without a chip view in the layout, neither the wiring nor the topology receiver is set
        // up.
        if (mServerFilterChips == null) {
            return;
        }
        // Detaching the old handle keeps two wirings from staying active when init runs again on
        // the same fragment.
        if (mChipsWiring != null) {
            mChipsWiring.detach();
        }
        // refreshServerFilterChips is passed as the callback, so a mode change re-renders the
        // chips, the summary bar and the server filter.
        mChipsWiring = ServerFilterChipsView.wireForFragment(
                this,
                mQVRServiceManager.getAppModeController(),
                this::refreshServerFilterChips);

        // Re-render chips & grid whenever the center topology changes
        registerCenterTopologyReceiver();
    }

    /**
     * Null means not registered. registerCenterTopologyReceiver and onDestroyView use this to
     * register at most once and to unregister exactly once.
     */
    private BroadcastReceiver mCenterTopologyReceiver;

    private void registerCenterTopologyReceiver() {
        // Checks for an existing receiver so it is registered only once, and for an attached
        // activity because LocalBroadcastManager needs a context.
        if (mCenterTopologyReceiver == null && getActivity() != null) {
            mCenterTopologyReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Every topology broadcast re-renders the chips and the summary bar for the
                    // current mode, whether or not the user is logged in.
                    refreshServerFilterChips(mQVRServiceManager.getAppModeController().getCurrentMode());

                    // The grid reload, push handling and refresh cleanup below run only while
                    // logged in to the center.
                    if (CenterSessionStore.isLoggedIn()) {
                        if (mMapRecyclerView != null) {
                            ViewRecyclerViewAdapter adapter = (ViewRecyclerViewAdapter) mMapRecyclerView.getAdapter();
                            if (adapter != null) {
                                // Re-apply the aggregated-server filter for the current state
                                applyServerFilterMode(adapter);
                                adapter.reloadIfChanged();
                                refreshTitleCount(adapter);
                            }
                        }
                        // Runs only while the fragment is resumed. Passing false keeps the push
                        // extras when the target view is not found yet.
                        if (isResumed()) {
                            handlePushNotification(false);
                        }
                        // Ends a pending swipe refresh when the broadcast arrives during it,
                        // clearing the loading dialog, the spinner and the guard flag.
                        if (mIsRefreshing) {
                            showLoadingDialog(false);
                            mSwipeRefreshLayout.setRefreshing(false);
                            mIsRefreshing = false;
                        }
                    }
                }
            };
            // Registered on the local broadcast action named here. It must be unregistered in
            // onDestroyView before the views go away.
            LocalBroadcastManager.getInstance(getActivity())
                    .registerReceiver(mCenterTopologyReceiver,
                            new IntentFilter("com.zendavel.qvr.center.TOPOLOGY_CHANGED"));
        }
    }

    @Override
    public void onDestroyView() {
        // Unregisters and then nulls the field, so a later registerCenterTopologyReceiver call
        // registers a fresh receiver.
        if (mCenterTopologyReceiver != null && getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mCenterTopologyReceiver);
            mCenterTopologyReceiver = null;
        }
        // Detach the wiring before the chips view gets destroyed.
        if (mChipsWiring != null) {
            mChipsWiring.detach();
            mChipsWiring = null;
        }
        // The superclass is called last, after this fragment's listeners no longer point at its
        // views.
        super.onDestroyView();
    }

    /**
     * Server summary bar:
     * - not logged in to the center and not Multi → hidden
     * - otherwise → visible with aggregate counts
     */
    private void updateServerSummaryBar(AppMode mode) {
        if (mServerSummaryBar == null) {
            return;
        }
        // Traced cases: logged in in any mode shows the bar; not logged in in MULTI shows it; not
        // logged in in any other mode hides it.
        if (!CenterSessionStore.isLoggedIn()) {
            if (mode != AppMode.MULTI) {
                mServerSummaryBar.setVisibility(View.GONE);
                return;
            }
        }
        mServerSummaryBar.setVisibility(View.VISIBLE);
        // The snapshot is recomputed on every call, so each mode change or topology broadcast
        // shows current counts.
        mServerSummaryBar.bind(ServerStatusAggregator.computeSnapshot());
    }

    private void openDashboard() {
        // Only works when hosted by MainNavigationDrawerActivity. It switches to function ID 3 as
        // it stands.
        if (getActivity() instanceof MainNavigationDrawerActivity) {
            ((MainNavigationDrawerActivity) getActivity()).switchChildFragmentByFunctionId(3);
        }
    }

    private void refreshServerFilterChips(AppMode mode) {

        // The summary bar is updated first, so it stays current even when the layout has no chip
        // view.
        updateServerSummaryBar(mode);

        if (mServerFilterChips == null) {
            return;
        }
        // When logged in, it returns before the content reload below. The topology receiver
        // reloads the adapter itself in that state.
        if (CenterSessionStore.isLoggedIn()) {
            // The chip strip is not used while logged in to the center.
            mServerFilterChips.setVisibility(View.GONE);
            mServerFilterId = null;
            return;
        }
        // In Multi mode the chip list is rebuilt from the service manager, the previous selection
        // is restored, and the listener is replaced on each call.
        if (mode == AppMode.MULTI) {
            mServerFilterChips.setShowAllChip(true);
            mServerFilterChips.setChips(ServerFilterChipsView.chipsFromServiceManager());
            mServerFilterChips.setSelected(mServerFilterId);
            mServerFilterChips.setListener(newId -> {
                mServerFilterId = newId;
                // A null ID means "show all", which keeps the current content context. A concrete
                // ID switches the service manager to that server first.
                if (newId != null) {
                    mQVRServiceManager.swapToExistingContext(newId);
                }
                // Update the aggregated-mode flag for the current content adapter
                // after swapToExistingContext.
                applyServerFilterMode((ViewRecyclerViewAdapter) mMapRecyclerView.getAdapter());
            });
            mServerFilterChips.setVisibility(View.VISIBLE);
        } else {
            // Clearing the selection outside Multi mode means that returning to Multi starts in
            // aggregated mode.
            mServerFilterChips.setVisibility(View.GONE);
            mServerFilterId = null;
        }
        // Reload the content adapter if the content server changed
        ViewRecyclerViewAdapter contentAdapter = (mMapRecyclerView != null)
                ? (ViewRecyclerViewAdapter) mMapRecyclerView.getAdapter() : null;
        if (contentAdapter != null) {
            // reloadIfChanged re-reads the list only when the content changed, so a mode change
            // that keeps the same server does not rebind the grid.
            contentAdapter.reloadIfChanged();
        }
        // Runs even when the adapter is null. applyServerFilterMode then returns at once.
        applyServerFilterMode(contentAdapter);
    }

    /**
     * Push the current "aggregated-server vs. one-server" state into the given adapter.
     * In Multi mode with no server chip selected, every card is tagged with its source
     * server so the user can tell identically-named views apart. With a server chip
     * selected, only that server's views are shown.
     *
     * <p>Also refresh the page title's view count so it reflects the current filter
     * result instead of sticking at the previous value.
     */
    private void applyServerFilterMode(ViewRecyclerViewAdapter adapter) {
        // A null adapter is ignored. This happens before init has set one, or when the recycler
        // view is missing.
        if (adapter == null) return;
        AppModeController ctrl = mQVRServiceManager.getAppModeController();
        // False when the mode controller is missing, so that case acts like single-server mode.
        boolean isShareViewsCloudMode =
                ctrl != null && ctrl.getCurrentMode() == AppMode.MULTI;
        // Aggregated only in Multi mode with no server chip selected.
        boolean aggregated = isShareViewsCloudMode && mServerFilterId == null;
        adapter.setAggregatedMode(aggregated);
        // Outside Multi mode no server filter applies.
        adapter.setServerFilter(isShareViewsCloudMode ? mServerFilterId : null);
        // Every change to the filter changes the item count, so the title and the empty-state
        // views are refreshed here.
        refreshTitleCount(adapter);
    }

    /** Title: "N Views" / hide title row where not applicable. Shared by the bind, sort
     *  and server-filter paths. */
    private void refreshTitleCount(ViewRecyclerViewAdapter adapter) {
        // Needs both the adapter and the title view. Before init finds tvTitle, this does nothing.
        if (adapter == null || mTextViewTitle == null) return;
        int count = adapter.getItemCount();
        // A count of 1 uses the singular string. Any other count, including 0, fills NumberViews,
        // for example "5 Views" for five items.
        mTextViewTitle.setText(count == 1
                ? getString(R.string.OneView)
                : String.format(getString(R.string.NumberViews), count));
        if (mLayoutTitle != null) mLayoutTitle.setVisibility(
                ServerFilterChipsView.titleRowVisible(count, isChipStripMode()) ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE keeps the sort button's space in the title row when the list
        // is empty.
        if (mBtnSort != null) mBtnSort.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
        // The no-data layout shows only at exactly zero items after both the search and the server
        // filters.
        if (mLayoutNoData != null) mLayoutNoData.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
    }

    /** Mirrors the strip's "Visible" condition (center login, or Multi mode). */
    private boolean isChipStripMode() {
        // Returns true whenever logged in to the center, whatever the mode. Otherwise it uses the
        // same MULTI check as applyServerFilterMode.
        if (CenterSessionStore.isLoggedIn()) return true;
        AppModeController ctrl = mQVRServiceManager.getAppModeController();
        return ctrl != null && ctrl.getCurrentMode() == AppMode.MULTI;
    }

    /**
     * Update the grid span when the pane width changes (fold, unfold, rotation).
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the span from LargeScreenMode, and only when the layout manager is the
        // GridLayoutManager set in init.
        if (mMapRecyclerView != null) {
            RecyclerView.LayoutManager lm = mMapRecyclerView.getLayoutManager();
            if (lm instanceof GridLayoutManager) {
                ((GridLayoutManager) lm).setSpanCount(
                        LargeScreenMode.secondaryGridSpan(getContext()));
            }
        }
    }

    /**
     * Left empty because the grid span is already handled in onConfigurationChanged.
     */
    @Override
    protected void doConfigurationChanged(Configuration newConfig) {
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.view_fragment;
    }

    @Override
    protected int getCurrentFunction() {
        // Function ID 1 as it stands.
        return 1;
    }


    @Override
    protected boolean init(ViewGroup rootView) {
        // Returns true in every path, including early exit and caught exceptions, so callers
        // cannot tell a partial setup from a full one.
        try {
            if(getActivity() instanceof  MainNavigationDrawerActivity) {
                MainNavigationDrawerActivity MainActivity = (MainNavigationDrawerActivity) getActivity();
                MainActivity.getToolbar().setBackgroundResource(R.mipmap.ic_navigation_bar_dark_prefix);
                MainActivity.getToolbar().setNavigationIcon(R.mipmap.icon_nas_myqnapcloud_light);
                // Without login, only the toolbar is styled. Views, adapter, listener and refresh
                // stay unset and their fields remain null.
                if (!MainActivity.isLogin()){
                    return true;
                }
            }
            mLayoutTitle = rootView.findViewById(R.id.ll_title);
            mLayoutNoData = rootView.findViewById(R.id.ll_no_data);
            mServerFilterChips = rootView.findViewById(R.id.server_filter_chips);
            mServerSummaryBar = rootView.findViewById(R.id.server_status_bar);
            if (mServerSummaryBar != null) {
                mServerSummaryBar.setOnClickListener(v -> openDashboard());
            }
            // Wiring happens before mMapRecyclerView is assigned. refreshServerFilterChips
            // tolerates a null recycler view when it reloads.
            wireServerFilterChips();
            mSwipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);

            mMapRecyclerView = rootView.findViewById(R.id.view_list);

            GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(),
                    LargeScreenMode.secondaryGridSpan(getContext()));
            mMapRecyclerView.setLayoutManager(gridLayoutManager);
            // This first applyServerFilterMode call runs before mTextViewTitle is found, so its
            // title refresh is skipped. The refreshTitleCount call after tvTitle is found covers
            // it.
            mMapRecyclerView.setAdapter(new ViewRecyclerViewAdapter(getContext(), this, mFilter, mSortMethod));
            applyServerFilterMode((ViewRecyclerViewAdapter) mMapRecyclerView.getAdapter());
            mMapRecyclerView.setHasFixedSize(true);
            mMapRecyclerView.setItemAnimator(new DefaultItemAnimator());

            mTextViewTitle = rootView.findViewById(R.id.tvTitle);

            mBtnSort = rootView.findViewById(R.id.btn_sort);
            mBtnSort.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSortBtnClicked();
                }
            });

            ViewRecyclerViewAdapter viewRecyclerViewAdapter = (ViewRecyclerViewAdapter) mMapRecyclerView.getAdapter();
            if (viewRecyclerViewAdapter != null) {
                viewRecyclerViewAdapter.notifyDataSetChanged();
                // Set count based on current adapter (server filter and search filter
                // apply to the adapter).
                refreshTitleCount(viewRecyclerViewAdapter);
            }
            // Subscribes to notifyServerUpdate with mask 28675 as it stands. deinit removes the
            // subscription.
            mQVRServiceManager.registerListener(this, 28675);

            // swipe_to_refresh
            mSwipeRefreshLayout.setRefreshing(false);
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // search function should be cancelled when swipe to refresh is triggered
                    if (mSearchView != null && !mSearchView.isIconified()) {
                        mMenuSearchItem.collapseActionView();
                    }

                    // Allows only one refresh at a time. The swipe spinner is stopped at once, and
                    // the loading dialog stands in until a list-update event or a topology
                    // broadcast clears the flag.
                    if (!mIsRefreshing) {
                        mSwipeRefreshLayout.setRefreshing(false);
                        showLoadingDialog(true);
                        mIsRefreshing = true;
                        mQVRServiceManager.queryViewList();
                    }
                }
            });
            // Initial load. The list arrives later through notifyServerUpdate, not as a return
            // value.
            mQVRServiceManager.queryViewList();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    @Override
    protected void deinit() {
        // Persist the chosen sort method only when the server the user sorted on
        // is still the active content server.
        if (Objects.equals(mSortServerId, mQVRServiceManager.getContentServerID())) {
            mQVRServiceManager.RememberViewRecyclerViewSortMethod(mSortMethod);
        }
        // Unregisters after the sort save, matching the registration in init.
        mQVRServiceManager.unregisterListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.qvrview);
    }

    @Override
    public void notifyServerUpdate(int event, Object data, String message, String serverID) {
        // Updates from the foreground server go to the three-argument handler, which rebuilds the
        // adapter and handles push intents.
        if (!this.mQVRServiceManager.isBackgroundServer(serverID)) {
            notifyServerUpdate(event, data, message);
            return;
        }

        // Background-server updates only reload the existing adapter in place, with no dialog, no
        // refresh reset and no push handling.
        if (event == 12288 || event == 16384) {
            // Reload only when the view list actually changed, so the grid is not
            // re-bound needlessly.
            ViewRecyclerViewAdapter vma = (mMapRecyclerView != null)
                    ? (ViewRecyclerViewAdapter) mMapRecyclerView.getAdapter() : null;
            if (vma != null && vma.reloadIfChanged()) {
                refreshTitleCount(vma);
            }
        }
    }

    @Override
    public void notifyServerUpdate(int event, Object data, String message) {

        // Event 3 only updates the event badge and returns before any grid work.
        if (event == 3) {
            updateEventBadge();
            return;
        }

        // Events 12288 and 16384 end the loading dialog and rebuild the adapter from the current
        // search text and sort method, then re-apply the chip filter to it.
        if (event == 12288 || event == 16384) {
            showLoadingDialog(false);
            mMapRecyclerView.setAdapter(new ViewRecyclerViewAdapter(getContext(), this, mFilter, mSortMethod));
            ViewRecyclerViewAdapter viewRecyclerViewAdapter = (ViewRecyclerViewAdapter) mMapRecyclerView.getAdapter();
            applyServerFilterMode(viewRecyclerViewAdapter);
            if (viewRecyclerViewAdapter != null) {
                refreshTitleCount(viewRecyclerViewAdapter);
            }
            // Clears the refresh state so the next swipe can start a query.
            mSwipeRefreshLayout.setRefreshing(false);
            mIsRefreshing = false;

            // Passing true marks the list as fresh, so a push target that is still missing gets
            // its extras dropped rather than kept.
            handlePushNotification(true);
        }

    }

    public void OnViewClick(QMatrixViewInfo view) {
        // Remove push extras FIRST — before the non-null check — so notification data is
        // always stripped on tap, even if view is null at this moment.
        Intent callerIntent = (getActivity() != null) ? getActivity().getIntent() : null;
        if (callerIntent != null) {
            if (NOTIFICATION_ACTION_SHORTCUT_OPEN_VIEW.equals(callerIntent.getStringExtra("Shortcut"))) {
                MainNavigationDrawerActivity.removePushExtras(callerIntent);
            }
        }

        if(view != null) {
            try {
                Log.d("ViewFragment", "Open View :" + view.getName());
                Intent intent = new Intent();
                // Sends the clicked GUID together with the GUIDs of the adapter's current list, in
                // display order.
                intent.setClass(getActivity(), MultiViewActivity.class);
                intent.putExtra("VIEW_GUID", view.getGUID());
                ViewRecyclerViewAdapter viewRecyclerViewAdapter = (ViewRecyclerViewAdapter) mMapRecyclerView.getAdapter();
                if(viewRecyclerViewAdapter!=null) {
                    ArrayList<String> viewListArray = new ArrayList<>();
                    ArrayList<QMatrixViewInfo> viewList = viewRecyclerViewAdapter.getViewList();
                    // Source server of each view, keyed by GUID
                    Bundle serverIds = new Bundle();
                    for (QMatrixViewInfo tmpVi : viewList) {
                        viewListArray.add(tmpVi.getGUID());
                        String sid = viewRecyclerViewAdapter.serverIdOf(tmpVi.getGUID());
                        if (sid != null) {
                            serverIds.putString(tmpVi.getGUID(), sid);
                        }
                    }

                    intent.putExtra("VIEW_LIST", viewListArray);
                    if (!serverIds.isEmpty()) {
                        intent.putExtra("VIEW_SERVER_IDS", serverIds);
                    }
                }
                // Started with request code 8 as it stands.
                startActivityForResult(intent, 8);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void OnViewClick(String viewID) {
        // Opens only views the service manager can resolve. Unknown IDs are ignored without any
        // message.
        if (mQVRServiceManager.getView(viewID) != null) {
            QMatrixViewInfo viewInfo = mQVRServiceManager.getView(viewID);
            OnViewClick(viewInfo);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Returning false leaves submit handling to the SearchView. Filtering already happens in
        // onQueryTextChange.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Each keystroke builds a new adapter with the new text and the current sort, then
        // re-applies the chip filter, which also refreshes the title.
        mFilter = newText;
        mMapRecyclerView.setAdapter(new ViewRecyclerViewAdapter(getContext(), this, mFilter, mSortMethod));
        ViewRecyclerViewAdapter vra = (ViewRecyclerViewAdapter) mMapRecyclerView.getAdapter();
        applyServerFilterMode(vra);
        ViewRecyclerViewAdapter viewRecyclerViewAdapter = (ViewRecyclerViewAdapter) mMapRecyclerView.getAdapter();
        if (viewRecyclerViewAdapter != null) {
            refreshTitleCount(viewRecyclerViewAdapter);
        }
        return false;
    }

    protected void onSortBtnClicked() {
        try {
            // Dismisses any open sort or more-menu dialog first, since both share mPopMenuDialog
            // and only one should be open.
            if (mPopMenuDialog != null) {
                mPopMenuDialog.dismiss();
                mPopMenuDialog = null;
            }

            // The chosen index is stored directly as mSortMethod, so list order fixes the codes: 0
            // for name ascending, 1 for descending.
            ArrayList<String> popMenuItems = new ArrayList<>();
            popMenuItems.add(getString(R.string.sort_by_name_ascending));
            popMenuItems.add(getString(R.string.sort_by_name_descending));
            mPopMenuDialog = showSortDialog(
                    R.string.Sort_views_by,
                    popMenuItems,
                    mSortMethod,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                mSortMethod = which;
                                mMapRecyclerView.setAdapter(new ViewRecyclerViewAdapter(getContext(), ViewFragment.this, mFilter, mSortMethod));
                                applyServerFilterMode((ViewRecyclerViewAdapter) mMapRecyclerView.getAdapter());
                                // Saved at once and unconditionally. deinit may save it again, but
                                // only if the content server has not changed.
                                mQVRServiceManager.RememberViewRecyclerViewSortMethod(mSortMethod);
                                mPopMenuDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onViewMoreBtnClicked(final String viewID) {
        try {
            if (mPopMenuDialog != null) {
                mPopMenuDialog.dismiss();
                mPopMenuDialog = null;
            }

            // A single menu item, so any click runs addShortcutToDesktop. The -1 passes no
            // preselected item.
            ArrayList<String> popMenuItems = new ArrayList<>();
            popMenuItems.add(getString(R.string.add_shortcut_to_desktop));
            mPopMenuDialog = createMoreMenuDialog(
                    viewID,
                    popMenuItems,
                    -1,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface itemDialog, int i) {
                            addShortcutToDesktop(viewID);
                            mPopMenuDialog.dismiss();
                        }
                    });
            mPopMenuDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addShortcutToDesktop(String viewID) {
        try {
            QMatrixViewInfo viewInfo = mQVRServiceManager.getView(viewID);

            // Does nothing without a resolvable view or an active content server ID. No shortcut
            // and no toast are created in that case.
            if (viewInfo != null) {
                String contentServerID = mQVRServiceManager.getContentServerID();
                if (contentServerID == null) {
                    return;
                }

                // CLEAR_TOP brings back an existing main activity. The extras match the keys
                // handlePushNotification reads.
                Intent shortcutIntent = new Intent(mQVRServiceManager.getContext(), MainNavigationDrawerActivity.class);
                shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                shortcutIntent.setAction(Intent.ACTION_MAIN);
                Bundle bundle = new Bundle();
                bundle.putString("Shortcut", NOTIFICATION_ACTION_SHORTCUT_OPEN_VIEW);
                bundle.putString("Server_ID", contentServerID);
                bundle.putString(NOTIFICATION_VIEW_ID, viewID);
                shortcutIntent.putExtras(bundle);

                // The shortcut ID is built from both the server ID and the view ID.
                CommonFunctions.installShortCut(mQVRServiceManager.getContext(),
                        CommonFunctions.shortcutId(contentServerID, viewID),
                        viewInfo.getName(), R.drawable.ic_shortcut_view, shortcutIntent);

                Toast.makeText(mQVRServiceManager.getContext(), R.string.view_added_to_home_screen, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void handlePushNotification(boolean ViewListIsFresh) {
        try {
            Intent anIntent = (getActivity() != null) ? getActivity().getIntent() : null;
            Bundle pushBundle = (anIntent != null) ? anIntent.getExtras() : null;

            if (pushBundle != null) {
                // The empty default means intents without a "Shortcut" extra never match.
                String actionStr = pushBundle.getString("Shortcut", "");
                if (NOTIFICATION_ACTION_SHORTCUT_OPEN_VIEW.equals(actionStr)) {
                    // Drop a stale launch intent.
                    if (MainNavigationDrawerActivity.launchExpired(anIntent)) {
                        MainNavigationDrawerActivity.removePushExtras(anIntent);
                        return;
                    }
                    String pushServerId = pushBundle.getString("Server_ID");
                    String currentId    = mQVRServiceManager.getContentServerID();
                    // When shouldConsumeNow returns false, the extras stay on the intent for a
                    // later call, for example after the content server changes.
                    if (!PushTarget.shouldConsumeNow(false, pushServerId, currentId)) {
                        // Not for the current server — keep the data.
                        return;
                    }
                    String guidStr = pushBundle.getString(NOTIFICATION_VIEW_ID, "");
                    QMatrixViewInfo viewItem = mQVRServiceManager.getView(guidStr);
                    // A match needs both a resolved view and an exact GUID match with the
                    // requested ID.
                    boolean targetFound = (viewItem != null && guidStr.equals(viewItem.getGUID()));
                    // Found: strip the extras and open the view. Not found on a fresh list: strip
                    // them without opening. Not found on an older list, such as a topology
                    // broadcast: keep them.
                    if (targetFound || ViewListIsFresh) {
                        MainNavigationDrawerActivity.removePushExtras(anIntent);
                        if (targetFound) {
                            OnViewClick(viewItem);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
