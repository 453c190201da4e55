/*
 * Base for single-channel live and playback fragments. It builds a header with Live and Playback
 * tab buttons above a content layout that the subclass supplies, and sends tab clicks to a host
 * interface that swaps child fragments. It holds the shared stream state: a stream task guarded by
 * a lock, plus video, OSD and seek bar views. That stream is torn down in deinit, after
 * unregistering from the service manager. Snapshot and export run only after afterCheckPermissions
 * records a per-resume permission status and calls the action again. Export results, permission
 * prompts, toasts, dialogs and the Smart Search launch are also handled here.
 */
package com.zendavel.qvr.singleview.base;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.permissionx.guolindev.PermissionX;
import com.zendavel.qvr.R;
import com.zendavel.qvr.async.QVRRequest;
import com.zendavel.qvr.async.QVRRequestCallback;
import com.zendavel.qvr.async.SerialDispatcher;
import com.zendavel.qvr.center.CenterSessionStore;
import com.zendavel.qvr.center.CenterSourceData;
import com.zendavel.qvr.common.CommonFunctions;
import com.zendavel.qvr.common.QVRStationAPI;
import com.zendavel.qvr.common.SnapshotMetadata;
import com.zendavel.qvr.export.ExportActivity;
import com.zendavel.qvr.fisheye.Dewarp;
import com.zendavel.qvr.fisheye.PTZParam;
import com.zendavel.qvr.log.QueryLogResultActivity;
import com.zendavel.qvr.main.MainNavigationDrawerActivity;
import com.zendavel.qvr.multiserver.ServerDisplayNames;
import com.zendavel.qvr.pip.PipActivity;
import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;
import com.zendavel.qvr.qvrasynctask.QueryIVAInfoTask;
import com.zendavel.qvr.qvrstreamtask.QVRStreamTask;
import com.zendavel.qvr.service.QVRServiceManager;
import com.zendavel.qvr.singleview.activity.LivePlaybackActivity;
import com.zendavel.qvr.smartsearch.SmartSearchActivity;
import com.zendavel.qvr.uicomponent.BadgeDrawableV2;
import com.zendavel.qvr.uicomponent.QVideoSurfaceView;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.permission.QBU_PermissionCallbacks;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermission;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermissionCallback;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicRequestAllPermissionResult;
import com.lanmetro.common.library.util.QCL_CheckPermissionHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class BaseFragmentWithHeader extends QBU_BaseFragment implements QVRServiceManager.QVRServiceManagerNotifyInterface, QBU_PermissionCallbacks, QVRStreamTask.QVRStreamTaskDelegate, QVRRequestCallback {


    /**
     * Function ids used as the values of sMapButton and compared with getCurrentFunction();
     * isLiveMode() is true only for FUNCTION_LIVE.
     */
    public static final int FUNCTION_LIVE = 0;
    public static final int FUNCTION_PLAYBACK = 1;

    /**
     * Maps each header button view id to the function it selects. onCreateView walks this map to
     * wire click listeners and to mark the current function's button as selected. It is wrapped as
     * unmodifiable, so the pairs set in the static block are the only ones.
     */
    protected static final Map<Integer, Integer> sMapButton;
    static {
        final Map<Integer, Integer> map = new HashMap<>();
        map.put(R.id.IDBTN_LIVE, FUNCTION_LIVE);
        map.put(R.id.IDBTN_PLAYBACK, FUNCTION_PLAYBACK);
        sMapButton = Collections.unmodifiableMap(map);
    }
    /**
     * Request codes passed to checkPermission and then to afterCheckPermissions and
     * showAppSettingsDialog. SMART_SEARCH_EXPORT has no case in showAppSettingsDialog, so it gets
     * the generic settings message.
     */
    protected static final short REQUEST_PERMISSION_MICROPHONE = 0;
    protected static final short REQUEST_PERMISSION_SNAPSHOT = 1;
    protected static final short REQUEST_PERMISSION_EXPORT = 2;
    protected static final short REQUEST_PERMISSION_SMART_SEARCH_EXPORT = 3;

    /**
     * Tri-state permission values. The status fields below use the same numbers as literals (-1,
     * 1, 0) rather than these constants.
     */
    protected static final short GRANTED_STATUS_UNKNOWN = -1;
    protected static final short GRANTED_STATUS_TRUE = 1;
    protected static final short GRANTED_STATUS_FALSE = 0;


    protected QVRServiceManager mQVRServiceManager = QVRServiceManager.getInstance();
    protected QVRChannelEntry mChannel;
    protected View mFunctionButtons;

    protected Handler mReconnectHandler = null;

    protected MenuItem mMenuNotificationItem = null;

    /**
     * Each status starts unknown and onResume sets it back to unknown. The next snapshot or export
     * therefore records a fresh answer, for example after the user changed the permission in
     * system settings.
     */
    protected int mMicrophonePermissionGrantedStatus = -1;
    protected int mSharePermissionGrantedStatus = -1;
    protected int mSnapshotPermissionGrantedStatus = -1;
    protected int mExportPermissionGrantedStatus = -1;
    /**
     * Serialises access to mStreamTask. stopStream holds it while detaching, cancelling and
     * clearing the task.
     */
    protected Lock mStreamTaskLocker =  new ReentrantLock();
    /**
     * When set, and the service manager holds at least one item for this id, isSmartSearchMode()
     * is true and the header buttons are hidden.
     */
    protected String mSmartSearchItemTaskID = null;

    /**
     * Set only by firstCheckAllPermission when a full check is started. While non-null, system
     * permission results are forwarded to it instead of showing the settings snackbar.
     */
    protected QBU_DynamicPermission qbuDynamicPermission = null;

    //Live fragment properties
    protected final SimpleDateFormat mDateFormat = mQVRServiceManager.getSimpleDateFormatWithTimeZone("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
    /**
     * Camera folder resolved in onCreateView. Snapshots are saved into it and it is passed to the
     * export activity.
     */
    protected String mOutputFolder;
    /**
     * Snapshot toast container found in onCreateView. setToastSnapshot and the snapshot click
     * handler show and hide it.
     */
    protected LinearLayout mToastSnapshot = null;

    protected RelativeLayout mMainView = null;
    /**
     * A non-zero flag makes onCreateView register this fragment with the service manager under
     * that flag; 0 skips registration.
     */
    protected abstract int getListenerFlag();

    protected QVideoSurfaceView mVideoView = null;
    protected QOSDSurfaceViewV2 mVideoOSDView = null;
    protected FlexSeerBarViewV2 mSeekBarView = null;

    protected Map<Integer, View> mMapButtons = new HashMap<>();

    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment. It
     * drives the once-per-second snapshot toast polling.
     */
    protected Handler mHandler = new Handler();
    /**
     * Milliseconds the snapshot toast stays up. Because the check runs once per second, it hides
     * between five and about six seconds after it appears.
     */
    protected final int mTimer = 5000;

    //Snapshot
    protected long mShowSnapshotToastTime = 0L;

    /**
     * Host callback that receives tab switches. It is null until initFragment runs, and while
     * null, tab clicks do nothing.
     */
    protected BaseFragmentWithHeaderInterface mBaseFragmentWithHeaderInterface = null;

    protected QVRStreamTask mStreamTask  = null;
    /**
     * Read when the fragment is constructed and read again in initFragment, so a setting changed
     * in between is picked up.
     */
    protected boolean mHWDecode = mQVRServiceManager.isEnableHWDecode();
    protected boolean mGotStream = false;
    /**
     * Stream properties start as an unknown mount type and a 0×0 frame until stream data fills
     * them in.
     */
    protected Dewarp.MountType mStreamFisheyeMountType = Dewarp.MountType.MT_UNKNOWN;
    protected int nStreamFrameWidth = 0;
    protected int nStreamFrameHeight = 0;
    protected ImageButton mBtnFullscreen = null;
    protected PTZParam mFisheyePTZParam = null;

    /**
     * Returns the video view's current PTZ, or a new default PTZParam when there is no view. The
     * value stored by setFisheyePTZ is not read here.
     */
    public PTZParam getFisheyePTZ()
    {
        if (mVideoView != null)
        {
            return mVideoView.GetPTZ();
        }
        return new PTZParam();
    }

    public void setFisheyePTZ(PTZParam mFisheyePTZParam) {
        this.mFisheyePTZParam = mFisheyePTZParam;
    }

    /**
     * Implemented by the host. It receives a FUNCTION_* id and replaces the child fragment.
     */
    public interface BaseFragmentWithHeaderInterface{
        void switchChildFragmentByFunctionId(int funcId);
    }

    /**
     * Auto-hide poll for the snapshot toast. Each run first removes any pending copy of itself. It
     * then hides the toast once more than mTimer ms have passed since mShowSnapshotToastTime, or
     * otherwise runs again one second later. Example: the toast is shown at 0 ms, and checks at 1
     * s to 5 s keep polling because 5000 is not greater than 5000. The check at 6 s hides it.
     */
    Runnable mShowSnapshotToastRunnable = new Runnable() {
        @Override
        public void run() {
            try {

                // Removing itself first means at most one copy stays queued, even if
                // setToastSnapshot posted another.
                mHandler.removeCallbacks(mShowSnapshotToastRunnable);
                if (System.currentTimeMillis() - mShowSnapshotToastTime > mTimer) {
                    setToastSnapshot(false);
                } else {
                    mHandler.postDelayed(this, 1000);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Binds the channel and host callback. Header visibility and most actions read mChannel, so
     * this is expected before the view is built.
     */
    public void initFragment(QVRChannelEntry channel, BaseFragmentWithHeaderInterface baseFragmentWithHeaderInterface) {
        mChannel = channel;
        mBaseFragmentWithHeaderInterface = baseFragmentWithHeaderInterface;
        mHWDecode = mQVRServiceManager.isEnableHWDecode();
    }

    @Override
    public String getActionBarTitleString() {
        // With no channel bound, the action bar shows the app name.
        if (mChannel == null)
            return getString(R.string.app_name);

        return qualifiedChannelName();
    }

    /**
     * Builds the channel name qualified with its parent server UID through ServerDisplayNames. It
     * needs mChannel to be non-null.
     */
    protected String qualifiedChannelName() {
        return ServerDisplayNames.qualifyChannelTitle(mChannel.getChannelName(), mChannel.getParentServerUID());
    }

    @Override
    public void onResume() {
        super.onResume();
        mMicrophonePermissionGrantedStatus = -1;
        mSharePermissionGrantedStatus = -1;
        mSnapshotPermissionGrantedStatus = -1;
        mExportPermissionGrantedStatus = -1;
    }

    /**
     * Inflates a portrait or landscape shell, sizes and shows the tab buttons by channel
     * authorisation, and adds the subclass content into the main container. It then wires the tab,
     * fullscreen and back buttons and registers for service notifications. Any exception is caught
     * and printed, and whatever root view was built so far is returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView=null;
        try {
            mOutputFolder = CommonFunctions.getCameraFolder(getActivity());
            int layoutContentId = getIdFragmentContentLayout();
            // A subclass that returns no valid content layout id gets no view at all.
            if (layoutContentId <= 0)
                return null;

            //Root view
            int layoutId =  isLandscape()
                    ? R.layout.single_view_base_fragment_with_header_button_land
                    : R.layout.single_view_base_fragment_with_header_button;

            rootView = inflater.inflate(layoutId, container, false);

            //Header container
            LinearLayout nav = rootView.findViewById(R.id.ll_header);
            // The weight sum equals the number of visible tabs. With live and playback both
            // authorised it is 2, so each tab takes half. With neither it is 0.
            int navWeightSum=0;
            if(isChannelLiveAuth()){
                navWeightSum++;
            }
            if(isChannelPlaybackAuth()){
                navWeightSum++;
            }
            nav.setWeightSum(navWeightSum);

            mFunctionButtons = rootView.findViewById(R.id.IDLINEAR_HEADER_CONTAINER);
            // INVISIBLE rather than GONE, so the header keeps its space while in Smart Search mode
            // or vault mode.
            if (isSmartSearchMode() || mQVRServiceManager.isVault())
                mFunctionButtons.setVisibility(View.INVISIBLE);

            rootView.findViewById(R.id.IDBTN_LIVE).setVisibility(isChannelLiveAuth() ? View.VISIBLE:View.GONE);
            rootView.findViewById(R.id.IDBTN_PLAYBACK).setVisibility(isChannelPlaybackAuth() ? View.VISIBLE:View.GONE);

            //Main container
            mMainView = rootView.findViewById(R.id.IDLINEAR_MAIN_CLIENT_CONTAINER);

            // A shell without the main container makes the method return null and drop the
            // inflated root.
            if (mMainView == null)
                return null;

            //Inflate main content view
            View contentView = inflater.inflate(layoutContentId, null);
            if(contentView == null)
                return null;

            //Add main content
            mMainView.addView(contentView);

            mToastSnapshot = rootView.findViewById(R.id.ll_toast_snapshot);

            // For each mapped button: a click passes its function id on, and the button for the
            // current function gets the selected state, white bold text. All other buttons get the
            // normal colour and typeface.
            for (Map.Entry<Integer, Integer> entry : sMapButton.entrySet()) {
                Button btn = rootView.findViewById(entry.getKey());
                if (btn == null)
                    continue;
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onFunctionBtnClicked(entry.getValue());
                    }
                });

                // getCurrentFunction() returns an int, so the Integer value is unboxed for this
                // comparison.
                boolean isSelected = getCurrentFunction() == entry.getValue();
                btn.setSelected(isSelected);

                if (isSelected)
                    btn.setTextColor(Color.WHITE);
                else
                    btn.setTextColor(getResources().getColor(R.color.qvr_on_surface));

                btn.setTypeface(isSelected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            }

            // Only some layouts have a fullscreen button. It switches orientation only when the
            // host is a LivePlaybackActivity.
            if (rootView.findViewById(R.id.btnFullscreen) != null) {
                mBtnFullscreen = rootView.findViewById(R.id.btnFullscreen);
                mBtnFullscreen.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getActivity() instanceof LivePlaybackActivity) {
                            LivePlaybackActivity activity = (LivePlaybackActivity)getActivity();
                            activity.switchLayoutOrientation();
                        }
                    }
                });
            }

            if (rootView.findViewById(R.id.btnBack) != null) {
                ImageButton backBtn = rootView.findViewById(R.id.btnBack);
                backBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity().finish();
                    }
                });
            }

            // This registration is undone by unregisterListener in deinit.
            if (getListenerFlag() != 0)
                mQVRServiceManager.registerListener(this, getListenerFlag());

        }catch (Exception e){
            e.printStackTrace();
        }

        return rootView;
    }

    /**
     * Empty; request results reach this fragment only through subclasses that override it.
     */
    @Override
    public void notifyTaskComplete(QVRRequest<?> request) {

    }

    @Override
    public boolean processBackPressed() {
        // Returns false, so the back press is not consumed here.
        return false;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return true;
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {

    }

    /**
     * Unregisters first so no service notifications arrive while stopStream tears down the task.
     */
    @Override
    protected void deinit() {
        mQVRServiceManager.unregisterListener(this);
        stopStream();
    }

    /**
     * The notification item must be cached before updateEventBagde runs, because the badge is
     * drawn into that item's layered icon.
     */
    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        try {

            inflater.inflate(R.menu.header_with_action_singleview_fragment_menu, menu);
            PipActivity.setupMenuItem(menu);
            mMenuNotificationItem = menu.findItem(R.id.action_noticitation);
            updateEventBagde();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the notification and picture-in-picture actions. It returns false in every case,
     * including the handled ones.
     */
    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_noticitation:
                switchToLogPage();
                break;
            case R.id.action_pip:
                if (mChannel != null && getActivity() != null) {
                    PipActivity.launch(getActivity(), mChannel.getGUID(), mChannel.isAudioAuthentication());
                    // Launches PiP with the channel GUID and audio flag, then sends this
                    // activity's task to the background.
                    getActivity().moveTaskToBack(true);
                }
                break;
        }

        return false;
    }


    /**
     * Sends message 1 to show and 2 to hide. It does nothing while mReconnectHandler is null.
     */
    public void showReconnectingHandler(boolean show) {
        if (mReconnectHandler != null) {
            mReconnectHandler.sendEmptyMessage(show ? 1 : 2);
        }
    }

    /**
     * Reuses the badge layer if it is already a BadgeDrawableV2, or otherwise hides that layer and
     * puts in a new one. It then writes the channel's unread event count into it. mutate() keeps
     * the change off drawable state shared with other users of the icon. Any failure, such as no
     * cached menu item yet, is caught and printed.
     */
    protected void updateEventBagde() {
        try {
            LayerDrawable icon = (LayerDrawable) mMenuNotificationItem.getIcon();
            Drawable badge = icon.findDrawableByLayerId(R.id.ic_badge);
            BadgeDrawableV2 reuse = null;
            if (badge != null && badge instanceof BadgeDrawableV2) {
                reuse = (BadgeDrawableV2) badge;
            } else {
                badge.setVisible(false, false);
                reuse = new BadgeDrawableV2(getActivity());
            }
            reuse.setCount(String.valueOf(mQVRServiceManager.getUnReadEventCount(mChannel.getGUID())));
            icon.mutate();
            icon.setDrawableByLayerId(R.id.ic_badge, reuse);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when a task id is set and the service manager returns at least one item for it.
     */
    protected boolean isSmartSearchMode() {
        if (mSmartSearchItemTaskID != null) {
            return mQVRServiceManager.getSmartSearchItem(mSmartSearchItemTaskID).size() > 0;
        }
        return false;
    }

    protected boolean isChannelPlaybackAuth() {
        return mChannel != null && mChannel.isPlaybackAuthentication();
    }

    protected boolean isChannelLiveAuth(){
        return mChannel != null && mChannel.isLiveAuthentication();
    }

    /**
     * Export is allowed when export authorisation is granted, or when the server does not support
     * export authorisation at all. For example, isSupportExportAuthentication() false gives true
     * whatever the granted flag is.
     */
    public boolean isChannelExportAuth(){
        Log.d("BaseFragmentWithHeader", "isSupportExportAuthentication:" + mChannel.isSupportExportAuthentication() + " isExportAuthentication " + mChannel.isExportAuthentication());
        return mChannel != null && (mChannel.isExportAuthentication() || !mChannel.isSupportExportAuthentication());
    }

    /**
     * Needs both service-level export support for the channel and the authorisation check above.
     */
    public boolean isChannelExportable(){
        return (mQVRServiceManager.isSupportExport(mChannel) && isChannelExportAuth());
    }

    protected boolean isLiveMode() {
        return getCurrentFunction() == FUNCTION_LIVE;
    }

    public abstract boolean isFullscreen();
    public abstract boolean isLandscape();

    public abstract int getCurrentFunction();

    /**
     * Acts only when hosted by MainNavigationDrawerActivity. Cancelling the loading dialog logs
     * out through that activity.
     */
    protected void showLoadingDialog(boolean isShow) {
        try {
            if (getActivity() instanceof MainNavigationDrawerActivity) {
                MainNavigationDrawerActivity mainNavigationDrawerActivity = (MainNavigationDrawerActivity) getActivity();
                mainNavigationDrawerActivity.showLoadingDialog(isShow, new MainNavigationDrawerActivity.OnLoadingDialogListener() {
                    @Override
                    public void onCanceled() {
                        mainNavigationDrawerActivity.Logout(true, false);
                    }
                });
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    protected abstract ArrayList<Integer> getActionButtonIdList();
    protected abstract void doButtonAction(int buttonId);

    /**
     * Wall-clock milliseconds. onExportBtnClicked uses it as the reference time for live export.
     */
    public static long getCurrentTimestamp() {
        return System.currentTimeMillis();
    }

    /**
     * Does nothing if asked to show while already VISIBLE or to hide while already GONE. Showing
     * fades in from alpha 0, stamps the time and starts the one-second poll. Hiding slides the
     * toast left by its own width while fading out, and at the end sets GONE and resets the
     * translation so the next show starts in place.
     */
    protected void setToastSnapshot(boolean isShow) {
        try {
            if (mToastSnapshot == null)
                return;

            if ((mToastSnapshot.getVisibility() == View.VISIBLE && isShow) || (mToastSnapshot.getVisibility() == View.GONE && !isShow))
                return;

            if (isShow) {
                mToastSnapshot.setAlpha(0);
                mToastSnapshot.setVisibility(View.VISIBLE);
                // ViewPropertyAnimator keeps its listener between animations. Clearing it stops an
                // earlier hide listener from setting GONE at the end of this fade-in.
                mToastSnapshot.animate().alpha(1).setListener(null);
                mShowSnapshotToastTime = System.currentTimeMillis();
                mHandler.postDelayed(mShowSnapshotToastRunnable, 1000);
            } else {
                mToastSnapshot.animate().translationX(-mToastSnapshot.getWidth()).alpha(0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        mToastSnapshot.setVisibility(View.GONE);
                        mToastSnapshot.setTranslationX(0);
                    }
                });
                // Stops the pending poll so it cannot call setToastSnapshot(false) again after the
                // hide.
                mHandler.removeCallbacks(mShowSnapshotToastRunnable);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public abstract void OnSingleTapUp(View obj, Object view);

    /**
     * Clicking the tab that is already current, or clicking with no host callback, is ignored.
     */
    protected void onFunctionBtnClicked(int functionId) {
        try {
            if (functionId == getCurrentFunction() || mBaseFragmentWithHeaderInterface == null)
                return;
            mBaseFragmentWithHeaderInterface.switchChildFragmentByFunctionId(functionId);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Resolves the string resource and hands it to the String overload. A bad id is caught and
     * printed.
     */
    protected void showToast(int resId) {
        try {
            showToast(getString(resId));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Shows a custom toast whose text is parsed as HTML. It is built with the service manager's
     * context, and is skipped when the activity is gone or finishing.
     */
    protected void showToast(String msg) {
        try{
            if (getActivity() != null && !getActivity().isFinishing()) {
                Log.d("showToast", msg);
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View toastView = inflater.inflate(R.layout.toast_text, null, false);

                Toast toast = new Toast(mQVRServiceManager.getContext());
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setView(toastView);

                TextView text = toastView.findViewById(R.id.tv_text);
                text.setText(Html.fromHtml(msg));
                toast.show();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Default is no names. Subclasses can override to add face names to the snapshot metadata.
     */
    protected List<String> getSnapshotFaceNames() {
        return Collections.emptyList();
    }

    protected void onSnapshotBtnClicked() {
        try {
            // Snapshot permission must already be granted
            if (mSnapshotPermissionGrantedStatus != 1 ) {
                showPermissionDeniedDialog(String.format(getString(R.string.Applications_must_have_permission_to_access_saving_data_snapshots_and_exported_recordings), getString(R.string.Photos)));
                return;
            }

            // The OSD timestamp is in milliseconds; it is divided by 1000 to get seconds and
            // formatted in the server time zone. It is read once, so that the name, the EXIF time
            // and the log carry the same second while the video plays on.
            long osdSeconds = mVideoOSDView.getTimestamp() / 1000;
            String ts = CommonFunctions.GMTSecondsToDateTimeString(osdSeconds, "yyyy-MM-dd_HH-mm-ss", mQVRServiceManager.getTimeZone());
            // resId starts as the failure message and changes only after a successful save, so it
            // also serves as the success flag below.
            int resId = R.string.save_bitmap_fail;
            Bitmap bmpShare = null;

            if (mVideoView != null) {
                try {
                    bmpShare = mVideoView.getImageBitmap();
                    if (bmpShare != null && mChannel != null) {
                        // File name "channel-<name>-<ts>.jpg", where ts uses dashes and an
                        // underscore, so no colons appear in the name.
                        final String fn = String.format(Locale.getDefault(), "channel-%s-%s.jpg", mChannel.getChannelName(), ts);
                        // Metadata gets the app name, resolved server name, channel name, the same
                        // OSD second in colon-separated date form, and any face names.
                        Map<String,String> customAttributes = SnapshotMetadata.build(getString(R.string.app_name),
                                ServerDisplayNames.resolveForRecord(mChannel.getParentServerUID()),
                                mChannel.getChannelName(),
                                CommonFunctions.GMTSecondsToDateTimeString(osdSeconds,
                                        "yyyy:MM:dd HH:mm:ss", mQVRServiceManager.getTimeZone()),
                                getSnapshotFaceNames());
                        // Saves at quality 100 with the metadata. Only a true result switches
                        // resId to the success message.
                        if (CommonFunctions.savePicture(getActivity(), mOutputFolder, fn, bmpShare, false, 100, customAttributes)) {
                            resId = R.string.Screenshot_saved_to_album_Tap_to_share;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // On success the captured bitmap becomes the toast thumbnail, and tapping the toast
            // shares it. On any failure only a text toast appears.
            if (bmpShare != null && resId == R.string.Screenshot_saved_to_album_Tap_to_share) {
                final Bitmap bmpTmp = bmpShare;
                ((ImageView)mToastSnapshot.findViewById(R.id.im_snapshot)).setImageBitmap(bmpTmp);
                mToastSnapshot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // A tap hides the toast at once, without the slide animation, opens a
                            // share chooser for the bitmap, and cancels the auto-hide poll.
                            view.setVisibility(View.GONE);
                            if (bmpTmp != null) {
                                Intent intent = CommonFunctions.sharePicture(getActivity(), bmpTmp);
                                if (intent != null) {
                                    startActivity(Intent.createChooser(intent, getResources().getText(R.string.share)));
                                } else {
                                    showToast(R.string.save_bitmap_fail);
                                }
                            }
                            mHandler.removeCallbacks(mShowSnapshotToastRunnable);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
                setToastSnapshot(true);

                // Log arguments are the server user name, the channel's 1-based order and name,
                // and the OSD time. For example, order 0 and name "Door" give "1.Door".
                ArrayList<String> list = new ArrayList<>();
                list.add(mQVRServiceManager.getServer().getUsername());
                list.add(String.format(Locale.getDefault(), "%d.%s", mChannel.getChannelOrder() + 1, mChannel.getChannelName()));
                list.add(CommonFunctions.GMTSecondsToDateTimeString(osdSeconds, "yyyy-MM-dd HH:mm:ss", mQVRServiceManager.getTimeZone()));
                // Published with a fixed event code and the channel GUID.
                mQVRServiceManager.PublishLogs(1073938434L, mChannel.getGUID(), list, null);
            } else {
                showToast(resId);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Needs the export status to already be 1, which afterCheckPermissions sets. It then opens
     * ExportActivity with the channel GUID, a start time and the output folder.
     */
    public void onExportBtnClicked() {
        try {

            //Export permission must already be granted
            if (mExportPermissionGrantedStatus != 1 ) {
                showPermissionDeniedDialog(String.format(getString(R.string.Applications_must_have_permission_to_access_saving_data_snapshots_and_exported_recordings), getString(R.string.Storage)));
                return;
            }

            Intent intent = new Intent();
            intent.setClass(getActivity(), ExportActivity.class);
            intent.putExtra("CHANNEL_GUID", mChannel.getGUID());

            long st = 0L;
            // Live starts 60,000 ms before now. Playback starts 30,000 ms before the seek bar
            // position, so a position of 100000 gives 70000.
            if (isLiveMode()) {
                st = getCurrentTimestamp() - 60000;
            } else {
                st = mSeekBarView.getPosition() - 30000;
            }

            intent.putExtra("START_TIME", st);
            intent.putExtra("OUTPUT_FOLDER", mOutputFolder);
            // Request code 10 is matched in onActivityResult to show the completion dialog.
            startActivityForResult(intent, 10);
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // For an OK export result, a missing "Continue" extra counts as true and a missing path
        // becomes "". A false Continue adds the incomplete-video note to the message.
        if (requestCode == 10) {
            boolean isContinue = ((data != null) ? data.getBooleanExtra("Continue", true) : true);
            String path = (data != null && data.getStringExtra("FilePath") != null ? data.getStringExtra("FilePath") : "");

            if (resultCode == Activity.RESULT_OK) {
                String message = getString(R.string.export_complete);
                if (!isContinue) {
                    message += "\n\n";
                    message += getString(R.string.The_exported_video_is_incomplete);
                }

                showExportMessage(message, path);
            }
        } else if (resultCode == -500) {
            getActivity().finish();
        }
    }


    /**
     * Under the lock, it removes the delegate first so a cancelled task stops calling back into
     * this fragment. It then clears the task's surfaces, cancels it with interruption and drops
     * the reference. mGotStream is reset even when there is no task, so a repeat call only clears
     * that flag.
     */
    public void stopStream() {
        Log.d("BaseFragmentWithHeader", "stopStream Thread:" + Thread.currentThread().getId());
        mStreamTaskLocker.lock();
        try {

            if (mStreamTask != null) {
                mStreamTask.setDelegate(null);
                mStreamTask.clearSurfaceViewList();

                mStreamTask.cancel(true);
                mStreamTask = null;
            }
            mGotStream = false;

        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            mStreamTaskLocker.unlock();
        }
    }

    protected void showExportMessage(final String message, final String filePath) {
        try {
            // Off the main thread, the dialog is posted to the UI thread by calling this method
            // again there.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showExportMessage(message, filePath);
                    }
                });
                return;
            }

            AlertDialog.Builder builder = CommonFunctions.createAlertDialogV2(getActivity());
            builder.setCancelable(false)
                    .setMessage(message)
                    .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.Browse, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Browse opens the exported file path as "video/mp4" in a viewer
                            // activity.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(filePath));
                            intent.setDataAndType(Uri.parse(filePath), "video/mp4");
                            startActivity(intent);
                            dialog.dismiss();
                        }
                    })
                    .create();
            builder.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }



    /**
     * Collects the permissions not yet granted. If any remain, the system dialog is requested
     * through the host activity. This method calls afterCheckPermissions only when nothing is
     * missing, including for an empty list, and then with granted set to true.
     */
    protected void checkPermission(int requestCode, ArrayList<String> permissionList) {
        // Query permission status.
        ArrayList<String> requirePermission = new ArrayList<>();
        for (String s : permissionList) {
            if (ContextCompat.checkSelfPermission(getActivity(), s) != PackageManager.PERMISSION_GRANTED) {
                requirePermission.add(s);
            }
        }


        if (requirePermission.size() != 0) {
            ActivityCompat.requestPermissions(getActivity(), requirePermission.toArray(new String[0]), requestCode);
        } else {
            afterCheckPermissions(requestCode, requirePermission.size() == 0);
            return;
        }
    }

    /**
     * Records the status only while it is unknown, so the first answer holds until onResume resets
     * it. Snapshot and export then run their action again, and the action checks that status
     * itself. A denial also shows the settings snackbar. The smart-search export code only records
     * its status.
     */
    protected void afterCheckPermissions(int requestCode, boolean isGranted) {
        try {
            if (requestCode == REQUEST_PERMISSION_SNAPSHOT) {
                if (mSnapshotPermissionGrantedStatus == -1) {
                    mSnapshotPermissionGrantedStatus = (isGranted ? 1 : 0);
                }
                onSnapshotBtnClicked();
            } else if (requestCode == REQUEST_PERMISSION_EXPORT) {
                if (mExportPermissionGrantedStatus == -1) {
                    mExportPermissionGrantedStatus = (isGranted ? 1 : 0);
                }
                onExportBtnClicked();
            } else if (requestCode == REQUEST_PERMISSION_SMART_SEARCH_EXPORT) {
                if (mExportPermissionGrantedStatus == -1) {
                    mExportPermissionGrantedStatus = (isGranted ? 1 : 0);
                }
            }

            if (!isGranted) {
                showAppSettingsDialog(requestCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only logs; granted results need no further handling here.
     */
    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        Log.d("BaseFragmentWithHeader", "onPermissionsGranted:" + requestCode);
    }

    /**
     * Forwards the denial to the active dynamic permission helper, if one exists.
     */
    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        Log.d("BaseFragmentWithHeader", "onPermissionsDenied:" + requestCode);
        if (qbuDynamicPermission != null) {
            qbuDynamicPermission.onPermissionsDenied(requestCode, perms);
        }
    }

    /**
     * Same check with no result callback.
     */
    public boolean firstCheckAllPermission(ArrayList<Integer> permissionFlagList) {
        return firstCheckAllPermission(permissionFlagList, null);
    }

    /**
     * Returns true only when a full dynamic permission check was started, and that check then
     * reports through result. An empty or null list, or no full check needed, reports granted at
     * once and returns false. If an exception is thrown, it returns false and result may never be
     * called.
     */
    public boolean firstCheckAllPermission(ArrayList<Integer> permissionFlagList, final QBU_DynamicRequestAllPermissionResult result) {
        try {
            if (permissionFlagList != null && permissionFlagList.size() > 0) {
                if (QCL_CheckPermissionHelper.isNeedCheckAllPermission(getActivity())) {
                    qbuDynamicPermission = new QBU_DynamicPermission(this, new QBU_DynamicPermissionCallback() {
                        @Override
                        public void onPermissionsGranted() {
                            if (result != null)
                                result.onRequestFinished(true);
                        }

                        @Override
                        public void onPermissionsDenied(ArrayList<Integer> permissionFlagList) {
                            if (result != null)
                                result.onRequestFinished(false);
                        }
                    });
                    qbuDynamicPermission.checkPermission(permissionFlagList);
                    return true;
                } else {
                    if (result != null)
                        result.onRequestFinished(true);
                    return false;
                }
            } else {
                if (result != null)
                    result.onRequestFinished(true);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * With a dynamic helper active, the permissions are requested again through PermissionX so its
     * granted and denied lists can be passed to the helper. Otherwise every result must be
     * granted, and an empty array counts as granted. Any denial shows the settings snackbar.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (qbuDynamicPermission != null) {
            PermissionX.init(this)
                    .permissions(permissions)
                    .request((allGranted, grantedList, deniedList) -> {
                        if (allGranted) {
                            qbuDynamicPermission.onPermissionsGranted(requestCode, grantedList);
                        } else {
                            qbuDynamicPermission.onPermissionsDenied(requestCode, deniedList);
                        }
                    });
        } else {
            boolean isGranted = true;
            for (int i = 0; i < grantResults.length; i++) {
                isGranted = isGranted && (grantResults[i] == PackageManager.PERMISSION_GRANTED);
            }
            if (!isGranted) {
                showAppSettingsDialog(requestCode);
            }
        }
    }

    /**
     * Starts with a generic message naming the app label. The microphone, snapshot and export
     * codes swap in specific messages. The snackbar is anchored to mMainView, its OK action opens
     * this app's details settings page, and up to 10 lines are allowed so long messages are not
     * cut off.
     */
    public void showAppSettingsDialog(int requestCode) {
        try{

            String message = String.format(
                    getActivity().getString(R.string.qbu_permission_denied_direct_to_setting_msg),
                    getActivity().getString(getActivity().getApplicationContext().getApplicationInfo().labelRes));
            switch (requestCode) {
                case REQUEST_PERMISSION_MICROPHONE:
                    message = String.format(getString(R.string.Applications_must_have_permission_to_access_for_two_way_talk), getString(R.string.Microphone));
                    break;
                case REQUEST_PERMISSION_SNAPSHOT:
                    message = String.format(getString(R.string.Applications_must_have_permission_to_access_saving_data_snapshots_and_exported_recordings), getString(R.string.Photos));
                    break;
                case REQUEST_PERMISSION_EXPORT:
                    message = String.format(getString(R.string.Applications_must_have_permission_to_access_saving_data_snapshots_and_exported_recordings), getString(R.string.Storage));
                    break;
            }

            Snackbar snackbar = Snackbar.make(mMainView, message, Snackbar.LENGTH_LONG)
                    .setAction(R.string.ok, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", getActivity().getPackageName(), null));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }

                    });

                TextView sbmsg = (TextView)snackbar.getView().findViewById(R.id.snackbar_text);
                sbmsg.setMaxLines(10);
                snackbar.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Recording status 0 picks the recording icon, 1 picks the disconnected icon and any other
     * value the error icon. Each has a fullscreen variant and a normal one.
     */
    protected void updateChannelStatus(){
        try {
            if (mVideoOSDView != null) {
                int recordingStatus = mChannel.getChannelRecordingStatusType();
                if (recordingStatus == 0) {
                    mVideoOSDView.setResIcon(isFullscreen() ? R.mipmap.ic_rec_fullscreen_prefix : R.mipmap.ic_rec_recording_light_prefix);
                } else if (recordingStatus == 1) {
                    mVideoOSDView.setResIcon(isFullscreen() ? R.mipmap.ic_rec_disconnected_fullscreen_prefix : R.mipmap.ic_rec_disconnected_dark_prefix);
                } else {
                    mVideoOSDView.setResIcon(isFullscreen() ? R.mipmap.ic_rec_error_fullscreen_prefix : R.mipmap.ic_rec_error_dark_prefix);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Fisheye is checked before PTZ, so a fisheye channel that also supports PTZ shows the fisheye
     * icon.
     */
    protected void updateCameraTypeIcon(){
        try {
            if (mChannel.isFisheye()) {
                mVideoOSDView.setCameraType(isFullscreen() ? R.mipmap.ic_fisheye_status_landscape_prefix : R.mipmap.ic_fisheye_status_prefix);
            } else if (mChannel.isPTZSupport()) {
                mVideoOSDView.setCameraType(isFullscreen() ? R.mipmap.ic_ptz_status_landscape_prefix : R.mipmap.ic_ptz_status_prefix);
            } else {
                mVideoOSDView.setCameraType(isFullscreen() ? R.mipmap.ic_camera_status_landscape_prefix : R.mipmap.ic_camera_status_prefix);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public abstract void restartStream();

    /**
     * The settings title is used both as the dialog title and as the positive button, which opens
     * this app's details settings page. Cancel only closes the dialog.
     */
    protected void showPermissionDeniedDialog(String message){
        String title = getString(R.string.qbu_permission_denied_direct_to_setting_title);
        try{
            new AlertDialog.Builder(getActivity(), R.style.QVRProAlertDialogStyleV2).setTitle(getString(R.string.qbu_permission_denied_direct_to_setting_title))
                    .setMessage(message)
                    .setPositiveButton(title, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            getActivity().startActivity(intent);
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), null).show();
            }catch (Exception e){
                e.printStackTrace();
            }
    }

    /**
     * Opens the event log for this channel with request code 9. onActivityResult treats code 9
     * only through its -500 check.
     */
    protected void switchToLogPage() {
        try {

            Intent intent = new Intent();
            intent.setClass(getActivity(), QueryLogResultActivity.class);
            intent.putExtra("CHANNEL", mChannel.getGUID());
            startActivityForResult(intent, 9);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * On the main thread it shows a non-cancelable warning. Otherwise it re-posts itself to the UI
     * thread, and does nothing if the fragment has no activity.
     */
    public void showWarningDialog(final String message) {
        try {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                AlertDialog.Builder builder = CommonFunctions.createAlertDialogV2(getActivity());
                builder.setCancelable(false)
                        .setTitle(R.string.warning)
                        .setMessage(message)
                        .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create();
                builder.show();
            } else {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showWarningDialog(message);
                        }
                    });
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * If Smart Search is already available for the channel, it opens SmartSearchActivity and also
     * refreshes the IVA info. Otherwise it runs a query task and decides in the callback. A
     * signed-in center session looks the channel up by its autonomy key; otherwise it uses the
     * station API of the channel's parent server. If no task can be built, a warning is shown
     * instead.
     */
    protected void onSmartSearchBtnClicked(){
        try {

            if (getActivity() != null && mQVRServiceManager.isSmartSearchAvailable(mChannel)) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), SmartSearchActivity.class);
                intent.putExtra("Channel", mChannel.getGUID());
                intent.putExtra("isFromPlayback", !isLiveMode());
                startActivity(intent);
                mQVRServiceManager.queryIVAInfo(mChannel);
            } else {
                QVRRequestCallback queryIVACallback = new QVRRequestCallback()
                {

                    @Override
                    public void notifyTaskComplete(QVRRequest<?> request) {
                        showLoadingDialog(false);
                        // The callback treats the finished request as the QueryIVAInfoTask it was
                        // given to, and stores its result before checking availability again.
                        mQVRServiceManager.setIVAInfo(mChannel, ((QueryIVAInfoTask) request).getResult());
                        if (getActivity() != null && mQVRServiceManager.isSmartSearchAvailable(mChannel))
                        {
                            Intent intent = new Intent();
                            intent.setClass(getActivity(), SmartSearchActivity.class);
                            intent.putExtra("Channel", mChannel.getGUID());
                            intent.putExtra("isFromPlayback", !isLiveMode());
                            startActivity(intent);
                        } else {
                            showWarningDialog(String.format(getString(R.string.install_and_start_s_with_the_administrator_account_first), "Smart Search"));
                        }
                    }
                };

                QueryIVAInfoTask queryIVAInfoTask = null;
                if (CenterSessionStore.isLoggedIn()) {
                    String autonomyKey = mChannel != null ? CenterSourceData.autonomyKeyForChannel(mChannel.getGUID()) : null;
                    if (autonomyKey != null)
                        queryIVAInfoTask = QueryIVAInfoTask.onCenterSub(autonomyKey, queryIVACallback);
                } else {
                    QVRStationAPI qvrAPI = mQVRServiceManager.getQVRStationAPI(mChannel != null ? mChannel.getParentServerUID() : null);
                    if (qvrAPI != null)
                        queryIVAInfoTask = new QueryIVAInfoTask(qvrAPI, queryIVACallback);
                }

                // The loading dialog stays up until the callback hides it. The task runs on the
                // shared serial dispatcher session.
                if(getActivity() != null && queryIVAInfoTask != null) {
                    showLoadingDialog(true);
                    queryIVAInfoTask.executeOn(SerialDispatcher.sharedSession());
                } else {
                    showWarningDialog(String.format(getString(R.string.install_and_start_s_with_the_administrator_account_first), "Smart Search"));
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
