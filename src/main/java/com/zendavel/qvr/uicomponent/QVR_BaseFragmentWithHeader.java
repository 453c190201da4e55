/*
 * Builds the shared frame for the app's main function screens: a bottom row of five function
 * buttons, with either a before-login page or the subclass's own content inside it, plus a header
 * menu holding search and an event-notification badge. onCreateView reads login, cached-data and
 * cold-start state from MainNavigationDrawerActivity and the QVRServiceManager singleton to choose
 * the content layout. Each button tap goes through onFunctionBtnClicked to the activity's fragment
 * switch. doCreateOptionsMenu stores the menu items in fields that onFunctionBtnClicked and
 * updateEventBadge read later. Most steps act only inside a MainNavigationDrawerActivity, and
 * exceptions are caught and printed.
 */
package com.zendavel.qvr.uicomponent;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentActivity;

import com.zendavel.qdk.util.HelpUtil;
import com.zendavel.qvr.R;
import com.zendavel.qvr.center.CenterSessionStore;
import com.zendavel.qvr.common.CommonFunctions;
import com.zendavel.qvr.main.MainNavigationDrawerActivity;
import com.zendavel.qvr.service.QVRServiceManager;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Subclasses must supply getCurrentFunction; this fragment registers itself as the header search
 * view's query listener.
 */
public abstract class QVR_BaseFragmentWithHeader extends QBU_BaseFragment implements QVRServiceManager.QVRServiceManagerNotifyInterface, SearchView.OnQueryTextListener {
    /**
     * Function ids for the bottom buttons; getCurrentFunction returns one of them and
     * MainNavigationDrawerActivity.switchChildFragmentByFunctionId receives them.
     */
    public static final int FUNCTION_CAMERA = 0;
    public static final int FUNCTION_VIEW = 1;
    public static final int FUNCTION_MAP = 2;
    public static final int FUNCTION_DASHBOARD = 3;
    public static final int FUNCTION_MENU = 4;

    /**
     * Maps each bottom-button view id to its function id. onCreateView iterates it to attach click
     * handlers, disable the current function's button and bold its label; it cannot be changed
     * after the static block.
     */
    protected static final Map<Integer, Integer> sMapButton;

    static {
        // Instantiate the new Map class
        Map<Integer, Integer> aMap = new HashMap<>();
        aMap.put(R.id.IDBTN_Camera, FUNCTION_CAMERA);
        aMap.put(R.id.IDBTN_View, FUNCTION_VIEW);
        aMap.put(R.id.IDBTN_Map, FUNCTION_MAP);
        aMap.put(R.id.IDBTN_Dashboard, FUNCTION_DASHBOARD);
        aMap.put(R.id.IDBTN_Menu, FUNCTION_MENU);
        sMapButton = Collections.unmodifiableMap(aMap);
    }

    /**
     * Service singleton consulted for connection, last server, cached-data, version and
     * unread-event state.
     */
    protected QVRServiceManager mQVRServiceManager = QVRServiceManager.getInstance();

    /**
     * Set by doCreateOptionsMenu and null until then, or while the user is not logged in;
     * updateEventBadge and onFunctionBtnClicked check for null before use.
     */
    protected MenuItem mMenuNotificationItem = null;
    protected MenuItem mMenuSearchItem = null;
    protected SearchView mSearchView = null;

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return true;
    }

    /**
     * Empty hook that subclasses may override.
     */
    protected void handlePushNotification() {

    }

    /**
     * Must return one of the FUNCTION_ constants. It decides which bottom button is disabled and
     * bold, whether a pending cold start applies (camera only) and whether the before-login page
     * is skipped (menu).
     */
    protected abstract int getCurrentFunction();


    /**
     * Subclasses return false to hide the search action in the header menu.
     */
    protected boolean isSupportSearch() {
        return true;
    }

    /**
     * Reports the back press as handled in every path, including after the catch. Inside the main
     * drawer activity while connected it asks the user to confirm logout; otherwise it finishes
     * the activity.
     */
    @Override
    public boolean processBackPressed() {
        try {
            if(getActivity() instanceof MainNavigationDrawerActivity && mQVRServiceManager.isConnected()) {
                ((MainNavigationDrawerActivity)getActivity()).showLogoutConfirmDlg();
            }
            else {
                getActivity().finish();
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    /**
     * On each resume, a screen the activity still counts as logged in is checked against both
     * session sources. If neither holds a session, the expired message is shown and the user is
     * logged out.
     */
    @Override
    public void onResume(){
        super.onResume();

        if (getActivity() instanceof MainNavigationDrawerActivity) {
            MainNavigationDrawerActivity mainNavigationDrawerActivity = ((MainNavigationDrawerActivity) getActivity());
            if (mainNavigationDrawerActivity.isLogin()) {
                // Empty branch: a live session from either source needs no action.
                if (QBW_SessionManager.getSingletonObject().isInited() || CenterSessionStore.isLoggedIn()) {

                }
                else {
                    Toast.makeText(mQVRServiceManager.getContext(), R.string.expired, Toast.LENGTH_LONG).show();
                    mainNavigationDrawerActivity.Logout(true, false);
                }
            }
        }
    }

    /**
     * True when onCreateView inflated the before-login page; also true before the first
     * onCreateView.
     */
    protected boolean bShowBeforeLogin = true;
    protected View mParentView = null;

    /**
     * Returns null when the content layout id is not positive or the content container or view is
     * missing. If a later step throws, it returns whatever mParentView holds by then.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            boolean isLogin = false;
            if(getActivity() instanceof MainNavigationDrawerActivity) {
                if(((MainNavigationDrawerActivity)getActivity()).isLogin()){
                    isLogin = true;
                }
            }
            boolean isCacheLogin = mQVRServiceManager.isCachedData();

            // A camera screen whose activity has a cold-start connect pending shows its real
            // content even before login. Example: not logged in, no cached data, camera function,
            // pending true gives the subclass layout.
            boolean bColdStartPending = false;
            if(getCurrentFunction() == FUNCTION_CAMERA && getActivity() instanceof MainNavigationDrawerActivity)
            {
                if(((MainNavigationDrawerActivity)getActivity()).isColdStartConnectPending()) {
                    bColdStartPending = true;
                }
            }

            boolean bUseBeforeLoginLayout = !isLogin && !isCacheLogin && !bColdStartPending && getCurrentFunction() != FUNCTION_MENU;

            // Subclasses return zero or less from getIdFragmentContentLayout to get no view at
            // all.
            int currentContentLayoutId = bUseBeforeLoginLayout ? R.layout.before_login_fragment : getIdFragmentContentLayout();
            if(currentContentLayoutId <= 0) {
                return null;
            }
            bShowBeforeLogin = currentContentLayoutId == R.layout.before_login_fragment;

            mParentView = inflater.inflate(R.layout.base_fragment_with_bottom_button, container, false);
            LinearLayout linearLayout = mParentView.findViewById(R.id.ll_buttons);
            // The weight is five when the View button is shown and four when it is gone, so the
            // visible buttons share the row evenly.
            linearLayout.setWeightSum(isSupportView()? 5 : 4);
            mParentView.findViewById(R.id.IDBTN_View).setVisibility(isSupportView()?View.VISIBLE:View.GONE);

            RelativeLayout contentContainer = mParentView.findViewById(R.id.IDLINEAR_MAIN_CLIENT_CONTAINER);
            if(contentContainer == null) return null;

            // With no root given, the layout's own root layout params are dropped, and addView
            // supplies default params for the container.
            View contentView = inflater.inflate(currentContentLayoutId, null);
            if(contentView == null) return null;

            contentContainer.addView(contentView);

            // Only layouts that define btnStartLogin get this handler. Login uses the last server
            // when one is known; otherwise the server list dialog is shown.
            if(contentView.findViewById(R.id.btnStartLogin) != null) {
                contentView.findViewById(R.id.btnStartLogin).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(getActivity() instanceof MainNavigationDrawerActivity) {
                            if (mQVRServiceManager.getLastLoginServer()!=null) {
                                ((MainNavigationDrawerActivity) getActivity()).Login(mQVRServiceManager.getLastLoginServer(), getCurrentFunction());
                            }
                            else {
                                ((MainNavigationDrawerActivity) getActivity()).showServerListDialog();
                            }
                        }
                    }
                });
            }

            // Every mapped id must exist in the frame layout. A missing view makes
            // setOnClickListener throw, and the catch then skips the remaining setup.
            for (final Map.Entry<Integer, Integer> entry : sMapButton.entrySet()) {
                View btnview = mParentView.findViewById(entry.getKey());
                btnview.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        onFunctionBtnClicked(entry.getValue());
                    }
                });
                // Returning false leaves the press and the click to the button, so only the click
                // listener above requests the function, once a tap and not for a cancelled touch.
                btnview.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return false;
                    }
                });
                // Disabling the current function's button and its direct children stops it from
                // reacting and lets the child views show their disabled state.
                if(getCurrentFunction() == entry.getValue()) {
                    btnview.setEnabled(false);
                    if(btnview instanceof ViewGroup) {
                        for(int index = 0; index < ((ViewGroup) btnview).getChildCount(); ++index) {
                            ((ViewGroup) btnview).getChildAt(index).setEnabled(false);
                        }
                    }

                }
            }
            // Each button view is cast to RelativeLayout. Only its direct TextView children are
            // styled: bold for the current function, normal for the rest.
            for (Map.Entry<Integer, Integer> entry : sMapButton.entrySet()) {
                RelativeLayout relativeLayout = (RelativeLayout) mParentView.findViewById(entry.getKey());
                for(int i = 0 ; i < relativeLayout.getChildCount(); i++){
                    if(relativeLayout.getChildAt(i) instanceof TextView){
                        ((TextView)relativeLayout.getChildAt(i)).setTypeface(null,
                                getCurrentFunction() == entry.getValue()?Typeface.BOLD:Typeface.NORMAL);
                    }
                }
            }


        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return mParentView;
    }

    /**
     * True when HelpUtil.compareAPPversion of the fixed version string against the app's version
     * name gives zero or more; this controls whether the View button is shown and how the row is
     * weighted.
     */
    protected boolean isSupportView(){
        return HelpUtil.compareAPPversion("1.5.0", mQVRServiceManager.getApplicationVersionName()) >= 0;
    }

    /**
     * Uses the two-argument form, so cancelling the dialog logs out.
     */
    protected void showLoadingDialog(boolean value) {
        showLoadingDialog(value, true);
    }

    /**
     * With showCancelButton, cancelling the dialog logs out through the activity; without it, no
     * listener is passed.
     */
    protected void showLoadingDialog(boolean value, boolean showCancelButton) {
        try {
            if (getActivity() instanceof MainNavigationDrawerActivity) {
                final MainNavigationDrawerActivity  mainNavigationDrawerActivity = (MainNavigationDrawerActivity) getActivity();

                if (showCancelButton) {
                    mainNavigationDrawerActivity.showLoadingDialog(value, new MainNavigationDrawerActivity.OnLoadingDialogListener() {
                        @Override
                        public void onCanceled() {
                            mainNavigationDrawerActivity.Logout(true, false);
                        }
                    });
                }
                else {
                    mainNavigationDrawerActivity.showLoadingDialog(value, null);
                }

            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the caller's own listener, or null, straight to the activity.
     */
    protected void showLoadingDialog(boolean value, MainNavigationDrawerActivity.OnLoadingDialogListener listener) {
        try {
            if(getActivity() instanceof  MainNavigationDrawerActivity) {
                ((MainNavigationDrawerActivity)getActivity()).showLoadingDialog(value, listener);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Collapses an expanded search view before the activity switches to the chosen function's
     * fragment.
     */
    protected void onFunctionBtnClicked(int Function) {
        try {
            if (mSearchView != null && !mSearchView.isIconified()) {
                mSearchView.setIconified(true);
            }
            if(getActivity() instanceof  MainNavigationDrawerActivity) {
                ((MainNavigationDrawerActivity)getActivity()).switchChildFragmentByFunctionId(Function);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Off the main thread, it reposts itself to the fragment view's queue and returns, and the
     * update is dropped if the fragment has no view. On the main thread, it writes the unread
     * event count into the notification icon's badge layer.
     */
    protected void updateEventBadge() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            View mainView = getView();
            if (mainView != null) {
                mainView.post(this::updateEventBadge);
            }

            return;
        }

        if (mMenuNotificationItem != null) {
            try {
                LayerDrawable icon = (LayerDrawable) mMenuNotificationItem.getIcon();

                Drawable badge = icon.findDrawableByLayerId(R.id.ic_badge);
                BadgeDrawableV2 badgeDrawable;
                // Reuses the badge layer when it is already a BadgeDrawableV2. Otherwise it hides
                // the layer found in the icon and builds a new BadgeDrawableV2 to put in its
                // place.
                if (badge != null && badge instanceof BadgeDrawableV2) {
                    badgeDrawable = (BadgeDrawableV2) badge;
                }
                else {
                    badge.setVisible(false, false);
                    badgeDrawable = new BadgeDrawableV2(getActivity());
                }
                // The count is shown as its decimal string; for example, 7 unread events gives
                // "7".
                badgeDrawable.setCount(String.valueOf(mQVRServiceManager.getUnReadEventCount()));
                // mutate gives this icon its own drawable state before the layer is replaced, so
                // other users of the same icon resource keep theirs.
                icon.mutate();
                icon.setDrawableByLayerId(R.id.ic_badge, badgeDrawable);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Skips the menu only when the main drawer activity reports no login. Otherwise it stores the
     * items, registers this fragment as the search listener, applies isSupportSearch and refreshes
     * the badge.
     */
    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        try {
            if(getActivity() instanceof  MainNavigationDrawerActivity && !((MainNavigationDrawerActivity)getActivity()).isLogin()) {
                return;
            }
            menuInflater.inflate(R.menu.header_with_action_fragment_menu, menu);
            mMenuSearchItem = menu.findItem(R.id.action_search);
            mMenuNotificationItem = menu.findItem(R.id.action_noticitation);
            mSearchView = (SearchView) mMenuSearchItem.getActionView();
            mSearchView.setOnQueryTextListener(this);
            if (mMenuSearchItem != null) {
                mMenuSearchItem.setVisible(isSupportSearch());;
            }
            updateEventBadge();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {

    }

    /**
     * Opens the log page for the notification item and returns false for every item.
     */
    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.action_noticitation){
            switchToLogPage();
        }
        return false;
    }

    protected void switchToLogPage() {
        FragmentActivity fragmentActivity = getActivity();
        if(fragmentActivity instanceof MainNavigationDrawerActivity) {
            ((MainNavigationDrawerActivity)fragmentActivity).switchToLogPage();
        }
    }
    /**
     * Delegates to CommonFunctions with this fragment's activity.
     */
    protected AlertDialog showSortDialog(int titleResId, ArrayList<String> sortAry, int checkedItem, DialogInterface.OnClickListener listener) {
        return CommonFunctions.showSortDialog(getActivity(), titleResId, sortAry, checkedItem, listener);
    }
    /**
     * Builds, but does not show, a single-choice list dialog that closes on back or on a touch
     * outside it; returns null if building throws.
     */
    protected AlertDialog createMoreMenuDialog(String  titleString, ArrayList<String> ary, int checkedItem,  DialogInterface.OnClickListener itemSelectedListener) {
        AlertDialog dialog = null;
        try {
            AlertDialog.Builder builder = CommonFunctions.createAlertDialogV2(getActivity());
            ArrayAdapter arrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.layout_choose_item, R.id.textView1, ary);
            builder.setSingleChoiceItems(arrayAdapter, checkedItem, itemSelectedListener);
            builder.setCancelable(true);
            dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return dialog;
    }

}
