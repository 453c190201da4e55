/*
 * Builds the menu screen: a card for the current or last-used server, a grid of action items, and
 * fixed login/logout, setting, about and helpdesk rows. refreshLayout redraws all of it and must
 * run on the main thread, so it reposts itself from other threads. It is triggered by init,
 * onResume, service-manager events, center topology broadcasts and server chip selection. Each
 * redraw rebuilds mListActionId through updateMenuItem, and MenuItemRecyclerViewAdapter reads that
 * list by position. Clicks go to MainNavigationDrawerActivity.onMenuItemClick as integer ids. The
 * broadcast receiver and chip wiring are released in onDestroyView, and the service listener in
 * deinit.
 */
package com.zendavel.qvr.menu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendavel.qvr.R;
import com.zendavel.qvr.center.CenterSession;
import com.zendavel.qvr.center.CenterSessionStore;
import com.zendavel.qvr.common.CommonFunctions;
import com.zendavel.qvr.common.GlideComponent.GlideApp;
import com.zendavel.qvr.main.ChangeServerListAdapter;
import com.zendavel.qvr.main.MainNavigationDrawerActivity;
import com.zendavel.qvr.multiserver.ServerFilterChipsView;
import com.zendavel.qvr.service.AppMode;
import com.zendavel.qvr.service.QVRServiceManager;
import com.zendavel.qvr.uicomponent.QVR_BaseFragmentWithHeader;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.glidelib.svg.DeviceIconModelNameWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MenuFragment extends QVR_BaseFragmentWithHeader {
    protected QVRServiceManager mQVRServiceManager = QVRServiceManager.getInstance();
    /**
     * Each entry maps "icon" and "title" to values and "actionId" to the id sent on click. The
     * adapter reads this same list by position, so insertion order is display order.
     */
    protected ArrayList<Map<String, Object>> mListActionId = new ArrayList<Map<String, Object>>();
    private RecyclerView mMenuItemRecyclerView = null;
    protected View mContainerView = null;
    // Listens for center topology changes so the menu can refresh.
    private BroadcastReceiver mCenterTopologyReceiver = null;

    // Last rendered center/face state, used to skip redundant re-layouts.
    private String mRenderedCenterState = "";

    // Server filter chips card, shown only in multi-server mode.
    private ServerFilterChipsView mServerFilterChips = null;
    /**
     * Handle for the chip strip's subscription to the app mode controller. It is kept so it can be
     * detached before each rewiring and when the view is destroyed.
     */
    private ServerFilterChipsView.WiringHandle mChipsWiring = null;

    @Override
    public void notifyServerUpdate(int iServerUniqueID, Object serverInfo, String detail) {
        // These four values sum to 8390272 (8388608 + 1024 + 512 + 128), the mask passed to
        // registerListener in refreshLayout. Every handled event performs the same full redraw.
        switch (iServerUniqueID) {
            case 128:
                refreshLayout();
            break;
            case 1024:
            case 512:
                refreshLayout();
                break;
            case 8388608:
                refreshLayout();
                break;
        }
    }

    @Override
    protected boolean init(ViewGroup container) {
        try {
            mContainerView = container;
            refreshLayout();

            // init can run more than once per fragment, so any earlier receiver is removed first
            // to avoid stacking duplicate registrations.
            if (mCenterTopologyReceiver != null) {
                LocalBroadcastManager
                        .getInstance(getActivity()).unregisterReceiver(mCenterTopologyReceiver);
            }
            mCenterTopologyReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent i) {
                    // Only re-layout when the center/active visibility state actually changed.
                    if (!centerMenuState().equals(mRenderedCenterState)) {
                        refreshLayout();
                    }
                }
            };
            LocalBroadcastManager
                    .getInstance(getActivity())
                    .registerReceiver(mCenterTopologyReceiver,
                            new IntentFilter("com.zendavel.qvr.center.TOPOLOGY_CHANGED"));

            Toolbar toolbar = null;
            if (getActivity() instanceof MainNavigationDrawerActivity) {
                toolbar = ((MainNavigationDrawerActivity) getActivity()).getToolbar();
            }
            // The toolbar styling applies only when the host is a MainNavigationDrawerActivity
            // that supplies a toolbar. Otherwise it is skipped and init still returns true.
            if(toolbar!=null) {
                toolbar.setNavigationIcon(R.mipmap.icon_nas_myqnapcloud_light);
                toolbar.setBackgroundResource(R.mipmap.ic_navigation_bar_dark_prefix);
            }

            return true;
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
        // Reached only when an exception was caught above; it reports a failed init to the base
        // class.
        return false;

    }

    @Override
    public void onDestroyView() {
        // Detaching here stops mode changes from calling refreshServerFilterChips after the chip
        // view is gone.
        if (mChipsWiring != null) {
            mChipsWiring.detach();
            mChipsWiring = null;
        }
        // The receiver is only unregistered while an activity is attached, because
        // LocalBroadcastManager needs that context.
        if (mCenterTopologyReceiver != null && getActivity() != null) {
            LocalBroadcastManager
                    .getInstance(getActivity()).unregisterReceiver(mCenterTopologyReceiver);
            mCenterTopologyReceiver = null;
        }
        super.onDestroyView();
    }

    private String centerMenuState() {
        // Yields a string such as "true:false": center login first, then whether any connected
        // server supports faces. Comparing these strings is how the topology receiver decides if a
        // redraw is needed.
        return CenterSessionStore.isLoggedIn() + ":" + mQVRServiceManager.hasAnyFaceCapableServer();
    }

    @Override
    protected void deinit() {
        // Removes the listener that refreshLayout registers with the mask 8390272.
        this.mQVRServiceManager .unregisterListener(this);

    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {

    }

    @Override
    protected int getCurrentFunction() {
        return 4;
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.menu_fragment;
    }

    @Override
    protected boolean isSupportSearch() {
        return false;
    }


    @Override
    public String getActionBarTitleString() {
        return getString(R.string.main_page_menu);
    }


    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }



    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    /**
     * Forwards the id unchanged. A non-drawer host ignores the click.
     */
    public void onMenuItemSelected(int actionId)
    {
        try {
            if (getActivity() instanceof MainNavigationDrawerActivity) {
                ((MainNavigationDrawerActivity)getActivity()).onMenuItemClick(actionId);

            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    public ArrayList<Map<String, Object>> getListActionId()
    {
        return mListActionId;
    }

    /**
     * Items are appended, so call order decides grid order. Duplicate action ids are not rejected.
     */
    public void AddMenuItem(int actionId, int iconId, String title)
    {
        try {
            Map<String, Object> item = new HashMap<String, Object>();
            item.put("icon", iconId);
            item.put("title", title);
            item.put("actionId", actionId);
            mListActionId.add(item);
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void RemoveMenuItem(int actionId)
    {
        try {

            // Only the first entry with a matching id is removed, and the loop stops there.
            // Casting a missing "actionId" throws, which the catch below absorbs.
            for (int i = 0; i < mListActionId.size(); i++) {
                if ((Integer) mListActionId.get(i).get("actionId") == actionId) {
                    mListActionId.remove(i);
                    break;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void updateMenuItem() {


        try {
            // The list is cleared before each rebuild. When the service is not connected, it stays
            // empty and the menu container is hidden below.
            mListActionId.clear();

            if(mQVRServiceManager.isConnected()) {
                if(!CenterSessionStore.isLoggedIn()) {
                    buildActiveServerMenuItems();
                } else {
                    if (mQVRServiceManager.hasAnyFaceCapableServer()) {
                        AddMenuItem(4,
                                R.mipmap.ic_face_dearch, getString(R.string.qvr_face_profile));
                    }
                }
            }
            // Uses one column for zero or one item and two columns for more: size 0 gives max(1,
            // min(2, 0)) = 1, and size 5 gives 2.
            mMenuItemRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), Math.max(1, Math.min(2, mListActionId.size()))));
            // A new adapter is created on every rebuild. It reads mListActionId live, so its item
            // count matches the list just built.
            mMenuItemRecyclerView.setAdapter(new MenuItemRecyclerViewAdapter(getContext(), this));

            //hide menu item container
            if (mContainerView != null) {
                View menuContainer = mContainerView.findViewById(R.id.ll_menu);
                if (menuContainer != null) {
                    // This runs after refreshLayout has set ll_menu from the connection state. An
                    // empty list therefore hides the container even while connected.
                    menuContainer.setVisibility(mListActionId.isEmpty() ? View.GONE : View.VISIBLE);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void buildActiveServerMenuItems() {
        // For an admin on a server that supports share links and where isQNE is false, items are
        // added in order 2, 1, 6, 5, 4. That makes five items in a two-column grid.
        if(mQVRServiceManager.isAdminUser()) {

            if (mQVRServiceManager.isSupportShareLink()) {
                AddMenuItem(2, R.mipmap.ic_sidemenu_share_dark_prefix, getString(R.string.Sharing_Channel));
            }

            AddMenuItem(1, R.mipmap.ic_sidemenu_event_dark_prefix, getString(R.string.Event_rule_list));

            if(!mQVRServiceManager.isQNE()) {
                AddMenuItem(6, R.mipmap.ic_sidemenu_license_dark_prefix, getString(R.string.Activate_License));
            }


        }

        if(!mQVRServiceManager.isQNE()) {
            AddMenuItem(5, R.mipmap.ic_sidemenu_smartsearch_dark_prefix, getString(R.string.smart_search));
        }
        // Face profile (id 4) is added for every connected, non-center session, whatever the
        // user's role.
        AddMenuItem(4,
                R.mipmap.ic_face_dearch, getString(R.string.qvr_face_profile));
        buildMigrationMenuItems();
    }

    /**
     * Hook for migration menu items; currently adds nothing.
     */
    private void buildMigrationMenuItems() {
        // intentional no-op
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws on each resume so server and login changes made on other screens show up.
        refreshLayout();
    }

    public void refreshLayout(){
        try {

            // All view work happens on the main thread. Any other thread goes to runOnUiThread
            // below, which calls this method again.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                final MainNavigationDrawerActivity activity = (MainNavigationDrawerActivity)getActivity();
                if(activity == null){
                    return;
                }

                // Recorded before anything else is drawn, so the topology receiver compares
                // against the state this redraw used.
                mRenderedCenterState = centerMenuState();

                // Hide the NAS card only when there is neither a center login nor a last-login server.
                boolean hasServerIdentity = CenterSessionStore.isLoggedIn()
                        || mQVRServiceManager.getLastLoginServer() != null;
                mContainerView.findViewById(R.id.cl_nas_info)
                        .setVisibility(hasServerIdentity ? View.VISIBLE : View.GONE);

                TextView cameraName = (TextView) mContainerView.findViewById(R.id.tv_name);
                TextView cameraIP = (TextView) mContainerView.findViewById(R.id.tv_ip);
                TextView cameraAccount = (TextView) mContainerView.findViewById(R.id.tv_account);
                ImageView nasIcon = (ImageView) mContainerView.findViewById(R.id.iv_nas_icon);
                TextView productInfo = (TextView) mContainerView.findViewById(R.id.tv_product);
                TextView osInfo = (TextView) mContainerView.findViewById(R.id.tv_os);

                CenterSession centerSession = CenterSessionStore.get();
                boolean centerActive = centerSession != null && centerSession.server != null;

                // The name covers both a live service connection and an active center session. It
                // decides the menu container, the green/red status dot and the logout/login icon.
                final boolean connecting =
                        mQVRServiceManager.isConnected() || centerActive;
                mContainerView.findViewById(R.id.ll_menu).setVisibility(connecting ? View.VISIBLE : View.GONE);
                ((ImageView) mContainerView.findViewById(R.id.iv_connecting_status)).setImageResource(connecting ? R.drawable.color_green : R.drawable.color_red);

                // Center takes precedence over a direct connection. With neither, the IP line
                // shows a red "not logged in" text and the product and OS lines are cleared.
                if (centerActive) {
                    productInfo.setText(getString(R.string.service_type_chooser_btn_center));
                    osInfo.setText("");
                } else if (mQVRServiceManager.isConnected()) {
                    productInfo.setText(String.format("%s: %s (%s)", mQVRServiceManager.getServerFwDisplayName(), mQVRServiceManager.getServerVersion(), mQVRServiceManager.getServerFwBuildDate()));
                    osInfo.setText(String.format("%s: %s.%s", mQVRServiceManager.getServerOS(), mQVRServiceManager.getServerOSVersion(), mQVRServiceManager.getServerOSNum()));
                } else {
                    cameraIP.setText(Html.fromHtml(String.format( "<font color='RED'>%s</font>", getString(R.string.not_logged_in)), Html.FROM_HTML_MODE_LEGACY));
                    productInfo.setText("");
                    osInfo.setText("");
                }



                if(getActivity() instanceof  MainNavigationDrawerActivity) {

                    QCL_Server server = null;
                    String loginName = null;
                    CharSequence lastlink = null;
                    if(centerActive){
                        server = centerSession.server;
                        // Prefer the center session's account name over the server record's.
                        loginName = (centerSession.username != null)
                                ? centerSession.username
                                : server.getUsername();
                    } else {
                        // Without a center session, the current server is used, falling back to
                        // the last login server. That lets the card describe a server even while
                        // disconnected.
                        server = mQVRServiceManager.getServer() != null
                                ? mQVRServiceManager.getServer() : mQVRServiceManager.getLastLoginServer();
                    }

                    if(server!=null) {
                        String lastConnectAddr = server.getLastConnectAddr();
                        if(lastConnectAddr!=null && !lastConnectAddr.isEmpty()) {
                            lastlink = CommonFunctions.toCloudLinkDisplayAddress(getContext(), lastConnectAddr);
                        }
                        // finalLink stays null when the server has no last connect address.
                        CharSequence finalLink = lastlink;
                        cameraName.setText(server.getName());


                        if(centerActive){
                            // A center session falls back to the formatted host when there is no
                            // last connect address.
                            cameraIP.setText(finalLink==null?CommonFunctions.toCloudLinkDisplayAddress(getContext(), server.getHost()): finalLink);

                        } else {
                            boolean loggedIn = mQVRServiceManager.hasLoginSession(server.getUniqueID());
                            if ( loggedIn) {
                                cameraIP.setText(finalLink);
                            } else {
                                cameraIP.setText(Html.fromHtml(String.format("<font color='RED'>%s</font>", getString(R.string.not_logged_in)), Html.FROM_HTML_MODE_LEGACY));
                            }
                        }
                        String finalLoginName = loginName;
                        // loginName is set only in the center branch. Other cases always show the
                        // server record's username.
                        cameraAccount.setText(finalLoginName ==null?server.getUsername(): finalLoginName);
                        if(nasIcon != null && server.getDisplayModelName()!=null) {
                            GlideApp.with(this)
                                    .load(new DeviceIconModelNameWrapper(server.getDisplayModelName().toLowerCase(java.util.Locale.ROOT), ""))
                                    .into(nasIcon);
                        }
                        ImageView cloudIconView = (ImageView) mContainerView.findViewById(R.id.iv_nas_cloud_icon);
                        if (cloudIconView != null) {
                            int belongType = server.getCloudDeviceBelongType();
                            // Belong type 0 shows the "mine" cloud icon and 1 shows the "share"
                            // icon. Any other value hides the icon.
                            if (belongType == 0) {
                                cloudIconView.setImageResource(R.drawable.qbu_cloud_mine_nas);
                                cloudIconView.setVisibility(View.VISIBLE);
                            } else if (belongType == 1) {
                                cloudIconView.setImageResource(R.drawable.qbu_cloud_share_nas);
                                cloudIconView.setVisibility(View.VISIBLE);
                            } else {
                                cloudIconView.setVisibility(View.GONE);
                            }
                        }
                        // Service-type badge.
                        TextView badge = (TextView)
                                mContainerView.findViewById(R.id.tv_service_type_badge);
                        if (badge != null) {
                            ChangeServerListAdapter.applyServiceTypeBadge(badge, server);
                        }
                    }


                }

                // Event mask matching the cases handled in notifyServerUpdate.
                mQVRServiceManager.registerListener(this, 8390272);
                // This must be assigned before updateMenuItem, which sets the layout manager and
                // adapter on it.
                mMenuItemRecyclerView = (RecyclerView) mContainerView.findViewById(R.id.menu_list);

                ((ImageView) mContainerView.findViewById(R.id.iv_logout)).setImageResource(connecting ?R.mipmap.icon_leave_teamfloder_dark: R.mipmap.icon_login_dark);

                // Three cases apply, in this order: a center login asks for logout confirmation
                // and then opens the server list; a live connection sends id 100; otherwise the
                // last login server is logged into again, or the server list opens when there is
                // none.
                mContainerView.findViewById(R.id.iv_logout).setOnClickListener(view -> {
                    if (CenterSessionStore.isLoggedIn()) {
                        activity.showLogoutConfirmDlg(activity::showServerListDialog);
                    }
                    else if (mQVRServiceManager.isConnected()) {
                        activity.onMenuItemClick(100);
                    }
                    else
                    {
                        if(mQVRServiceManager.getLastLoginServer() != null) {
                            activity.Login(mQVRServiceManager.getLastLoginServer(), 0);
                        }
                        else if (getActivity() instanceof MainNavigationDrawerActivity) {
                            ((MainNavigationDrawerActivity)getActivity()).showServerListDialog();
                        }
                    }
                });


                mContainerView.findViewById(R.id.ll_setting).setOnClickListener(view -> {
                    if (getActivity() instanceof MainNavigationDrawerActivity) {
                        ((MainNavigationDrawerActivity)getActivity()).onMenuItemClick(101);
                    }
                });

                mContainerView.findViewById(R.id.ll_about).setOnClickListener(view -> {
                    if (getActivity() instanceof MainNavigationDrawerActivity) {
                        ((MainNavigationDrawerActivity)getActivity()).onMenuItemClick(102);
                    }
                });
                mContainerView.findViewById(R.id.ll_helpdesk).setOnClickListener(view -> {
                    if (getActivity() instanceof MainNavigationDrawerActivity) {
                        ((MainNavigationDrawerActivity)getActivity()).onMenuItemClick(103);
                    }
                });

                updateMenuItem();

                // Runs on every redraw. wireServerFilterChips replaces the previous subscription
                // instead of adding another.
                wireServerFilterChips();

                return;
            }
            // getActivity() is read when the method is called, before the repost.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshLayout();
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Wires the optional {@link ServerFilterChipsView} card of menu_fragment
     * to the app mode controller, replacing any previous wiring.
     */
    private void wireServerFilterChips() {
        if (mContainerView == null) return;
        mServerFilterChips = mContainerView.findViewById(R.id.server_filter_chips);
        // The chip card is optional in the layout. Without it, no wiring is made and
        // refreshServerFilterChips returns at once.
        if (mServerFilterChips == null) return;

        // Detach the previous wiring subscription.
        if (mChipsWiring != null) {
            mChipsWiring.detach();
            mChipsWiring = null;
        }

        // refreshServerFilterChips becomes the callback that receives each AppMode from the
        // controller.
        mChipsWiring = ServerFilterChipsView.wireForFragment(
                /*hostFragment*/  this,
                mQVRServiceManager.getAppModeController(),
                this::refreshServerFilterChips);
    }

    /**
     * Reconciles the chip strip with the app mode. In MULTI: repopulates the
     * chips, selects {@link QVRServiceManager#getServer()} and shows the strip.
     * Otherwise hides it.
     */
    private void refreshServerFilterChips(AppMode mode) {
        if (mServerFilterChips == null) return;
        if (mode == AppMode.MULTI) {
            mServerFilterChips.setShowAllChip(false);
            mServerFilterChips.setChips(
                    ServerFilterChipsView.chipsFromServiceManager());
            QCL_Server h = mQVRServiceManager.getServer();
            // The current server is preselected only when one exists. Otherwise no chip is marked.
            if (h != null) mServerFilterChips.setSelected(h.getUniqueID());
            mServerFilterChips.setListener(uniqueId -> {
                // A null id and a swap that returns false both leave the screen as it is. Only a
                // successful context swap redraws the whole menu.
                if (uniqueId == null) return;
                if (mQVRServiceManager.swapToExistingContext(uniqueId)) {
                    refreshLayout();
                }
            });
            mServerFilterChips.setVisibility(View.VISIBLE);
        } else {
            mServerFilterChips.setVisibility(View.GONE);
        }
    }
}
