/*
 * Shows one saved view as a grid of cells (live video channels, maps and web pages) and lets the
 * user pause, resize, change stream quality, save changes and fling to the neighbouring view in a
 * supplied list. initMainFrameControl reads the intent extras and calls updateStatus, which binds
 * every cell and records each video cell whose channel exists in mChannelEntryMap under its cell
 * index. restartStream turns that map into stream tasks keyed by channel and stream index and kept
 * in mQVRStreamTaskMap, which is always touched under its own lock. Stream-task callbacks replace
 * a single task through restartStream(task), while onPause/onResume and an hourly timer stop or
 * rebuild all of them. Stream choices mark the view modified, and saving goes through
 * patchViewInfo, whose completion arrives in notifyTaskComplete.
 */
package com.zendavel.qvr.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.zendavel.qvr.R;
import com.zendavel.qvr.async.QVRRequest;
import com.zendavel.qvr.async.QVRRequestCallback;
import com.zendavel.qvr.center.CenterSessionStore;
import com.zendavel.qvr.center.CenterTopology;
import com.zendavel.qvr.common.CommonFunctions;
import com.zendavel.qvr.commonbase.BaseActionBarActivity;
import com.zendavel.qvr.decoder.Codec;
import com.zendavel.qvr.fisheye.Dewarp;
import com.zendavel.qvr.map.EmapInfo;
import com.zendavel.qvr.map.MapViewActivity;
import com.zendavel.qvr.multiserver.ServerDisplayNames;
import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;
import com.zendavel.qvr.qtshttp.qvrstation.QVRStreamEntry;
import com.zendavel.qvr.qvrasynctask.PatchViewInfoTask;
import com.zendavel.qvr.qvrstreamtask.QVRStreamTask;
import com.zendavel.qvr.service.GetCacheImageInterface;
import com.zendavel.qvr.service.QPangu;
import com.zendavel.qvr.service.QVRServiceManager;
import com.zendavel.qvr.uicomponent.QEmapMiniView;
import com.zendavel.qvr.uicomponent.QEmapView;
import com.zendavel.qvr.uicomponent.QMatrixCell;
import com.zendavel.qvr.uicomponent.QMatrixView;
import com.zendavel.qvr.uicomponent.QMatrixViewInfo;
import com.zendavel.qvr.uicomponent.QVideoSurfaceView;
import com.zendavel.qvr.uicomponent.QVideoView;
import com.lanmetro.debugtools.DebugLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MultiViewActivity extends BaseActionBarActivity implements QVideoSurfaceView.QSurfaceViewDelegateInterface, QVRServiceManager.QVRServiceManagerNotifyInterface, QVRStreamTask.QVRStreamTaskDelegate, QVRRequestCallback, QEmapMiniView.QEmapMiniViewDelegateInterface {

    /**
     * Intent extra keys read in initMainFrameControl and written again by setPage, so a page swipe
     * hands the same view list, server map and fullscreen state to the next instance.
     */
    public static final String VIEW_GUID = "VIEW_GUID";
    public static final String FULLSCREEN = "FULLSCREEN";
    public static final String VIEW_LIST = "VIEW_LIST";
    public static final String VIEW_SERVER_IDS = "VIEW_SERVER_IDS";

    //swipe gesture thresholds
    private static final int SWIPE_THRESHOLD = 100;
    /**
     * onFling needs both limits exceeded: more than 100 pixels of horizontal travel and a
     * horizontal speed above 100 pixels per second.
     */
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;
    /**
     * updateMoreMenu pairs entry i of this array with menu.getItem(i), so this order has to match
     * the item order in the inflated menu resource or titles and visibility are applied to the
     * wrong items.
     */
    private static final int[] MoreMenuIds = new int[] {
            R.id.action_pause ,
            R.id.action_displaymode,
            R.id.action_fullscreen,
            R.id.action_stream,
            R.id.action_save,
    };
    /**
     * notifyError compares a channel's running failure count with this; from the third failure on
     * the surface shows an error picture, though the stream is restarted each time.
     */
    private static int MAX_RETRY_COUNT = 3;
    protected GestureDetector mGestureDetector;
    protected QVRServiceManager mQVRServiceManager = QVRServiceManager.getInstance();
    protected AlertDialog mPopMenuDialog = null;
    protected boolean mPaused = false;
    /**
     * Replaced in initMainFrameControl by the view the service manager returns for the VIEW_GUID
     * extra; updateStatus does nothing and returns false when that lookup gives null.
     */
    protected QMatrixViewInfo mViewInfo = new QMatrixViewInfo();
    protected QMatrixView mMatrixView = null;
    /**
     * Keyed by cell index and filled only for video cells whose channel was found; restartStream,
     * setFocused, applyDisplayMode and showStreamSelect all iterate or look up through it.
     */
    protected Map<Integer, QVRChannelEntry> mChannelEntryMap = new HashMap<>();
    /**
     * Keyed by the stream task key of channel GUID and stream index, so one task can feed several
     * surface views; every read and write is wrapped in synchronized on this map.
     */
    protected Map<String, QVRStreamTask> mQVRStreamTaskMap = new HashMap<>();
    /**
     * Failure counts per channel GUID, increased by addChannelReTryCount; nothing in this class
     * lowers them.
     */
    protected Map<String, Integer> mMapReTryCount = new HashMap<>();
    /**
     * Used as an index into QVideoSurfaceView.ScaleType.values() and as the preselected row of the
     * display mode dialog.
     */
    protected int mDisplayMode = mQVRServiceManager.getDisplayType();
    /**
     * One flag shared by all stream tasks: any notifyStreamInfo sets it, error callbacks clear it,
     * and notifyStreamEnd reads it to decide whether to paint an error image.
     */
    protected boolean mGotFrame = false;
    /**
     * -1 means no cell is focused; showStreamSelect then finds no channel and asks the user to tap
     * one.
     */
    protected int mFocusCell = -1;//default focus on a fake place;
    protected AlertDialog mMessageDialog = null;
    /**
     * Set only when a stream choice really changes the cell; it shows the Save menu item and makes
     * the back key ask before leaving.
     */
    protected boolean mModified = false;
    /**
     * Set when the user chooses to save from the back-key dialog, so notifyTaskComplete closes the
     * activity after a successful save.
     */
    protected boolean bFinish = false;
    private final SimpleDateFormat mDateFormat = mQVRServiceManager.getSimpleDateFormatWithTimeZone("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    //swipe page
    protected ArrayList<String> mViewOrderList = new ArrayList<>();
    /**
     * Maps a view GUID to the server id that serverForPage hands to swapToExistingContext before
     * the view on that page is opened.
     */
    protected HashMap<String, String> mViewServerIds = new HashMap<>();
    /**
     * Index of this view within mViewOrderList, or -1 when it is not listed; with -1 and four
     * views, a forward swipe computes (-1 + 1 + 4) % 4 = 0 and a backward one (-1 - 1 + 4) % 4 =
     * 2.
     */
    protected int mCurrentPage = -1;
    protected GestureDetector.OnGestureListener mGestureListener = new GestureListener();
    /**
     * Created while the activity is constructed, on the main thread, so RestartStreamTask is
     * posted to and runs on that thread's looper.
     */
    protected Handler handler = new Handler();
    /**
     * 1000 * 60 * 60 = 3,600,000 milliseconds, the delay between periodic stream rebuilds.
     */
    protected final long ONE_HOUR = 1000*60*60;

    /**
     * Runs one hour after the timer was last armed: checks the session, rebuilds every stream and
     * re-arms itself, so it repeats hourly until stopRestartStreamTimer removes it in onPause or
     * onDestroy.
     */
    protected Runnable RestartStreamTask = new Runnable() {
        @Override
        public void run() {
            try {
                Log.d("MultiViewActivity", "Idle too long, restartStreamTask executed ");
                mQVRServiceManager.checkQVRProSession();
                restartStream();
                startRestartStreamTimer(); //run again
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Removing any pending copy first keeps at most one scheduled run, even though both onResume
     * and the runnable itself call this.
     */
    protected void startRestartStreamTimer() {
        try {
            handler.removeCallbacks(RestartStreamTask);
            handler.postDelayed(RestartStreamTask, ONE_HOUR);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void stopRestartStreamTimer() {
        try {
            handler.removeCallbacks(RestartStreamTask);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected boolean checkNetworkAvailable() {
        return true;
    }

    @Override
    protected int getListenerFlag() {
        return 17155;
    }

    @Override
    protected int getIdMainContentLayout() {
        return R.layout.activity_multi_view;
    }

    /**
     * Order matters: the intent must be read and mViewInfo set before updateStatus binds the
     * cells; exceptions are logged and the method then returns true.
     */
    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        super.initMainFrameControl(savedInstanceState);
        try {
            mGestureDetector = new GestureDetector(this, mGestureListener, null, true);
            Intent data = getIntent();
            // Looks up the view by the GUID passed in the intent; the result may be null for an
            // unknown GUID.
            mViewInfo = mQVRServiceManager.getView(data.getStringExtra(VIEW_GUID));
            mViewOrderList = data.hasExtra(VIEW_LIST) ? data.getStringArrayListExtra(VIEW_LIST) : new ArrayList<>();
            // The server ids arrive as a Bundle of strings and are copied into mViewServerIds
            // under the same keys.
            Bundle extra = data.getBundleExtra(VIEW_SERVER_IDS);
            if (extra != null) {
                for (String key : extra.keySet()) {
                    mViewServerIds.put(key, extra.getString(key));
                }
            }
            // Finds this view's place in the swipe list; mCurrentPage keeps -1 when the GUID is
            // not in the list.
            for (String key : mViewOrderList) {
                if (key.compareTo(mViewInfo.getGUID()) == 0) {
                    mCurrentPage = mViewOrderList.indexOf(key);
                    break;
                }
            }
            if (mViewInfo != null) {
                // Auto rotation is switched off on the view object shown here.
                mViewInfo.setAutoRoate(false);
            }

            // The fullscreen extra lets a page swipe open the next view in the same mode as the
            // current one.
            setFullscreen(data.getBooleanExtra(FULLSCREEN, false));

            setActionBarTitle(R.string.qvrview);
            setActionBarDisplayHomeAsUpEnabled(true);

            ImageButton btnPlaybutton = findViewById(R.id.btn_play_from_pause);
            // The overlay play button shown while paused resumes streaming through
            // setPause(false).
            btnPlaybutton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    setPause(false);
                }
            });

            ImageButton btnShow = findViewById(R.id.btn_show);
            // btn_show is visible only in fullscreen mode, and tapping it brings the toolbar back.
            btnShow.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    setFullscreen(false);
                }
            });

            mMatrixView = findViewById(R.id.ID_MatrixView);
            // The result of binding the cells becomes the result of this method, so a missing view
            // reports false.
            return updateStatus();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Loads the grid layout, binds each cell by its type, then starts the streams and publishes a
     * usage log; returns true only when a view is present and no step throws.
     */
    public boolean updateStatus() {
        if (mViewInfo != null) {
            try {
                mMatrixView.LoadMatrixViewInfo(mViewInfo);
                for (int i = 0; i < mViewInfo.getCellCount(); i++) {
                    QMatrixCell cell = mViewInfo.getCell(i);
                    // Only cells whose channel is found are stored in mChannelEntryMap, so
                    // restartStream later streams exactly these cells.
                    if (QMatrixViewInfo.isVideo(cell.getType())) {
                        QVRChannelEntry channel = mQVRServiceManager.getChannel(cell.getChannelGUID());
                        QVideoView videoView = (QVideoView) mMatrixView.getVideoView(i);
                        if (channel != null) {
                            mChannelEntryMap.put(i, channel);
                            // With a center login and the channel's parent server unreachable, the
                            // cell shows an error icon and picture; it stays in mChannelEntryMap,
                            // so restartStream still sets its delegate and may start a stream for
                            // it.
                            if (videoView != null && CenterSessionStore.isLoggedIn()
                                    && !CenterTopology.isAutonomyReachable(channel.getParentServerUID())) {
                                videoView.setVisibility(View.VISIBLE);
                                videoView.setTitleText(ServerDisplayNames.qualifyChannelTitle(channel.getChannelName(), channel.getParentServerUID()));
                                videoView.setResIcon(R.mipmap.ic_rec_error_dark_prefix);
                                if (videoView.getVideoSurfaceView() != null) {
                                    videoView.getVideoSurfaceView().setImageResource(R.drawable.ic_channel_view_error);
                                }
                            } else if (videoView != null) {
                                // Recording status 0 gives the recording icon, 1 the disconnected
                                // icon and every other value the error icon.
                                int fobbide = channel.getChannelRecordingStatusType();
                                if (fobbide == 0) {
                                    videoView.setResIcon(R.mipmap.ic_rec_recording_light_prefix);
                                } else if (fobbide == 1) {
                                    videoView.setResIcon(R.mipmap.ic_rec_disconnected_dark_prefix);
                                } else {
                                    videoView.setResIcon(R.mipmap.ic_rec_error_dark_prefix);
                                }
                                if (videoView.getVideoSurfaceView() != null) {
                                    // The cell becomes the surface's delegate parameter, which
                                    // OnSingleTapUp and notifyStreamInfo read back to know which
                                    // cell was tapped or is streaming.
                                    videoView.getVideoSurfaceView().setDelegate(this);
                                    videoView.getVideoSurfaceView().setDelegateParam(cell);
                                    videoView.getVideoSurfaceView().setBackgroundColor(Color.rgb(56, 56, 56));
                                    // The cell's saved digital zoom rectangle is reapplied so the
                                    // view opens at the zoom it was saved with.
                                    videoView.getVideoSurfaceView().setDigitalZoom(
                                            cell.getDigitalZoomWidth(),
                                            cell.getDigitalZoomHeight(),
                                            cell.getDigitalZoomX(),
                                            cell.getDigitalZoomY());
                                }
                                videoView.setTitleText(ServerDisplayNames.qualifyChannelTitle(channel.getChannelName(), channel.getParentServerUID()));
                                // A fisheye channel gets the fisheye icon even if it also supports
                                // PTZ.
                                if (channel.isFisheye()) {
                                    videoView.setCameraType(R.mipmap.ic_fisheye_status_landscape_prefix);
                                } else if (channel.isPTZSupport()) {
                                    videoView.setCameraType(R.mipmap.ic_ptz_status_landscape_prefix);
                                } else {
                                    videoView.setCameraType(R.mipmap.ic_camera_status_landscape_prefix);
                                }
                            }
                        } else if (videoView != null) {
                            // A missing channel hides the video view and leaves the cell out of
                            // mChannelEntryMap, so no stream is opened for it.
                            videoView.setVisibility(View.INVISIBLE);
                        }
                    } else if (cell.getType() == QMatrixViewInfo.CELL_TYPE_EMAP) {
                        View childView = mMatrixView.getChildView(i);
                        if (childView instanceof FrameLayout) {
                            QEmapView emapView = childView.findViewWithTag("emap_view");
                            if (emapView != null) {
                                EmapInfo emapInfo = mQVRServiceManager.getEmap(cell.getEmapGUID());
                                if (emapInfo != null) {
                                    emapView.LoadEmapInfo(emapInfo);
                                }
                            }
                        } else if (childView instanceof QEmapMiniView) {
                            EmapInfo emapInfo = mQVRServiceManager.getEmap(cell.getEmapGUID());
                            if (emapInfo != null) {
                                ((QEmapMiniView) childView).setEmapInfo(emapInfo);
                            }
                            ((QEmapMiniView) childView).setDelegate(this);
                        } else if (childView instanceof QEmapView) {
                            EmapInfo emapInfo = mQVRServiceManager.getEmap(cell.getEmapGUID());
                            if (emapInfo != null) {
                                ((QEmapView) childView).LoadEmapInfo(emapInfo);
                            }
                        }
                    } else if (cell.getType() == QMatrixViewInfo.CELL_WEB_BROWSER) {
                        View childView = mMatrixView.getChildView(i);
                        if (childView instanceof WebView) {
                            ((WebView) childView).loadUrl(cell.getWebBrowserURL());
                            ((WebView) childView).setEnabled(!cell.getVersatilePropBooleanValue("displayOnly"));
                        }
                    }

                }
                setActionBarTitle(mViewInfo.getName());
                setActionBarSubtitle(mViewInfo.getTag());
                // Streams start only after every cell is bound, because restartStream walks
                // mChannelEntryMap and reads each cell's settings.
                restartStream();

                // Warns when the view has more cells than the grid supports or a cell type it
                // cannot show; restartStream also limits live tasks to MAX_SUPPORT_CHANNEL.
                if (mViewInfo.getCellCount() > QMatrixView.MAX_SUPPORT_CHANNEL || mViewInfo.hasUnsupportCell()) {
                    showSnackbar(getString(R.string.Too_much_camera));
                }

                PublishLog();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

    }

    @Override
    protected void onDestroy() {

        try {
            stopRestartStreamTimer();
            // Undoes the keep-screen-on flag added in onStart.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        // Streams and the hourly timer run only while the activity is resumed: onPause stops both
        // and onResume starts both again.
        stopRestartStreamTimer();
        this.stopStream();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startRestartStreamTimer();
        this.restartStream();
    }

    @Override
    protected boolean processBackPressed() {
        // With unsaved changes the back key is consumed and a dialog offers OK, which saves and
        // finishes once the save succeeds, or Cancel, which queries the view list and finishes
        // without saving; returning false lets the base class handle back.
        if (mModified) {
            AlertDialog.Builder builder = CommonFunctions.createAlertDialogV2(this);
            builder.setMessage(R.string.are_you_sure_to_leave_and_saving)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    bFinish = true;
                                    onBtnSave();
                                }
                            })
                    .setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    mQVRServiceManager.queryViewList();
                                    finish();
                                }
                            });

            builder.show();
            return true;
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.multiviewactivity_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Every item also falls through to the superclass, whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_pause:
                onPauseBtnClicked();
                break;
            case R.id.action_displaymode:
                onDisplaymodeSelectBtnClicked();
                break;
            case R.id.action_stream:
                showStreamSelect();
                break;
            case R.id.action_fullscreen:
                setFullscreen(true);
                break;
            case R.id.action_save:
                onBtnSave();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is about to be shown, so pause, fullscreen and save items
        // reflect the current state; returning true lets the menu display.
        updateMoreMenu(menu);
        return true;
    }

    /**
     * Returns null before the matrix view is found, which callers in this class check for.
     */
    public final QVideoSurfaceView getSurfaceView(int index) {

        if (mMatrixView == null) {
            return null;
        }
        return mMatrixView.getVideoSurfaceView(index);

    }

    public final QVideoView getVideoView(int index) {

        if (mMatrixView == null) {
            return null;
        }
        return mMatrixView.getVideoView(index);

    }

    /**
     * The pause item reads "play" while paused, fullscreen is disabled while paused, and save is
     * visible only when modified; each index has its own try so a menu with fewer items than
     * MoreMenuIds, where getItem throws, still updates the items before it.
     */
    protected void updateMoreMenu(Menu moreMenu) {
        if (moreMenu != null) {
            try {
                for (int i = 0; i < MoreMenuIds.length; ++i) {
                    try {
                        int itemId = MoreMenuIds[i];
                        MenuItem item = moreMenu.getItem(i);
                        switch (itemId) {
                            case R.id.action_pause:
                                item.setTitle(mPaused ? (getResources().getString(R.string.play)) : getResources().getString(R.string.pause));
                                break;
                            case R.id.action_fullscreen:
                                item.setEnabled(!mPaused);
                                break;
                            case R.id.action_stream:
                                item.setVisible(true);
                                break;
                            case R.id.action_save:
                                item.setVisible(mModified);
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected void onPauseBtnClicked() {
        setPause(!mPaused);
    }

    /**
     * Pausing shows the play overlay and stops every stream; resuming hides it and rebuilds them;
     * mPaused changes only after those calls return without throwing.
     */
    protected void setPause(boolean pause) {
        try {
            if (pause) {
                showPlayButton(true);
                stopStream();
            } else {
                showPlayButton(false);
                restartStream();
            }
            mPaused = pause;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A toolbar that is GONE or INVISIBLE counts as fullscreen.
     */
    protected boolean isFullscreen() {
        return mToolbar.getVisibility() != View.VISIBLE;
    }

    /**
     * Returns false without change when already in the requested state: a VISIBLE toolbar with
     * fullscreen false, or a GONE toolbar with fullscreen true; otherwise it animates the toolbar,
     * swaps btn_show and toggles the system fullscreen flag, returning true even if a step throws.
     */
    protected boolean setFullscreen(boolean fullscreen) {
        try {
            if (((mToolbar.getVisibility() == View.VISIBLE) == !fullscreen) || ((mToolbar.getVisibility() == View.GONE) == fullscreen))
                return false;
            Animation animation = AnimationUtils.loadAnimation(this, fullscreen ? R.anim.slide_out_top : R.anim.slide_in_bottom);
            mToolbar.startAnimation(animation);
            mToolbar.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
            ImageButton btnShow = findViewById(R.id.btn_show);
            btnShow.setVisibility(fullscreen ? View.VISIBLE : View.GONE);
            View decorView = getWindow().getDecorView();
            int uiOption = decorView.getSystemUiVisibility();
            // Only the SYSTEM_UI_FLAG_FULLSCREEN bit is set or cleared; the other system UI bits
            // in uiOption are kept as they were.
            uiOption = fullscreen ? uiOption | View.SYSTEM_UI_FLAG_FULLSCREEN : uiOption & ~View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOption);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Any open display mode dialog is dismissed first, so it cannot stay over the play button.
     */
    public void showPlayButton(boolean show) {
        if (mPopMenuDialog != null) {
            mPopMenuDialog.dismiss();
            mPopMenuDialog = null;
        }

        try {
            ImageButton btnPlaybutton = findViewById(R.id.btn_play_from_pause);
            btnPlaybutton.setVisibility(show ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            DebugLog.log(e);
        }

    }

    @Override
    public void OnDoubleTap(View view, Object oParam) {
    }

    /**
     * A tap on an unfocused surface only focuses it; a tap on the already focused surface opens
     * the single-channel view for its cell with request code 5.
     */
    @Override
    public void OnSingleTapUp(View view, Object oParam) {
        try {
            if (view instanceof QVideoSurfaceView) {
                if (((QVideoSurfaceView) view).isFocused()) {
                    if (oParam instanceof QMatrixCell) { // start single view
                        try {
                            QMatrixCell _cell = (QMatrixCell) oParam;
                            Intent intent = new Intent();
                            if (_cell != null && mQVRServiceManager.getChannel(_cell.getChannelGUID()) != null) {
                                // Only cells whose channel exists are listed, and
                                // CHANNEL_ORDER_INDEX is the tapped cell's place in that list.
                                ArrayList<String> guidList = new ArrayList<>();
                                for (int i = 0; i < mViewInfo.getCellCount(); i++) {
                                    QMatrixCell cell = mViewInfo.getCell(i);
                                    if (cell != null && cell.getChannelGUID() != null && mQVRServiceManager.getChannel(cell.getChannelGUID()) != null) {
                                        guidList.add(cell.getChannelGUID());
                                    }
                                    // The index is recorded after the tapped cell's own channel is
                                    // added: cells A, B without a channel and C, tapping C, give
                                    // the list [A, C] and index 1.
                                    if (_cell.getGUID().compareTo(cell.getGUID()) == 0) {
                                        intent.putExtra("CHANNEL_ORDER_INDEX", guidList.size() - 1);
                                    }
                                }
                                // The single view activity class is supplied by the service
                                // manager.
                                intent.setClass(this, mQVRServiceManager.getSingleViewClass());
                                intent.putExtra("CHANNEL_GUID", _cell.getChannelGUID());
                                intent.putExtra("CHANNEL_ORDER", guidList);
                                startActivityForResult(intent, 5);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    setFocused(view);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean AcceptDoubleTap(View view) {
        return false;
    }

    @Override
    public boolean AcceptSingleTapUp(View view) {
        return true;
    }

    /**
     * Focuses the surface that equals view and unfocuses every other channel surface, showing the
     * OSD only on the focused one; mFocusCell becomes that cell's index or -1 when no surface
     * matched.
     */
    public void setFocused(View view) {
        mFocusCell = -1;
        for (Map.Entry<Integer, QVRChannelEntry> entry : mChannelEntryMap.entrySet()) {
            try {
                QVideoSurfaceView surfaceView = getSurfaceView(entry.getKey());
                QVideoView videoView = getVideoView(entry.getKey());
                if (surfaceView != null && videoView != null) {
                    if (surfaceView == view) {
                        surfaceView.setFocused(true);
                        mFocusCell = entry.getKey();
                    } else {
                        surfaceView.setFocused(false);
                    }
                    videoView.setVideoOSDViewVisible(surfaceView.isFocused());
                    videoView.invalidate();
                    videoView.forceLayout();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A task may feed several surfaces, so its audio is turned on when any of them is focused
        // and off otherwise.
        synchronized (mQVRStreamTaskMap) {
            for (Map.Entry<String, QVRStreamTask> entry : mQVRStreamTaskMap.entrySet()) {
                try {
                    QVRStreamTask task = entry.getValue();
                    boolean focus = false;
                    for (QVideoSurfaceView surfaceView : task.getSurfaceViewList()) {
                        if (surfaceView.isFocused()) {
                            focus = true;
                            break;
                        }
                    }
                    task.setRenderAudio(focus);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void UpdateScaleFactor(View view, float scaleFactor) {
    }

    /**
     * A right swipe moves to the previous view and a left swipe to the next; with zero or one view
     * in the list nothing happens.
     */
    @Override
    public void onSwipeRight() {
        if (mViewOrderList.size() <= 1) {
            return;
        }
        SwipePage(false);
        this.overridePendingTransition(R.anim.swipe_left_start, R.anim.swipe_left_end);
    }

    @Override
    public void onSwipeLeft() {
        if (mViewOrderList.size() <= 1) {
            return;
        }
        SwipePage(true);
        this.overridePendingTransition(R.anim.swipe_right_start, R.anim.swipe_right_end);
    }

    /**
     * Type 2 closes the activity at the first listed channel whose retrieve value is 1; type 512
     * hides the reconnect dialog and rebuilds streams; type 256 keeps a reconnect dialog while the
     * QPangu extra says reconnecting is not over and otherwise closes.
     */
    @Override
    public void notifyServerUpdate(int subType, Object extra, String stringExtra) {
        try {
            switch (subType) {
                case 2: { // channels updated
                    if (extra instanceof ArrayList<?>) {
                        ArrayList<QVRChannelEntry> list = (ArrayList<QVRChannelEntry>) extra;
                        for (QVRChannelEntry entry :
                                list) {
                            if (entry.getRetrieve() == 1) {
                                Toast.makeText(getApplicationContext(), R.string.Camera_removed, Toast.LENGTH_LONG).show();
                                finish();
                                return;
                            }
                        }
                    }
                    PublishLog();
                }
                break;
                case 512: { // reconnected
                    showReconnectDialog(false);
                    restartStream();
                }
                break;
                case 256: { // session expired
                    if (extra instanceof QPangu) {
                        if (((QPangu) extra).isReconnectOver() == false) {
                            showReconnectDialog(true);
                            break;
                        }
                    }
                    showReconnectDialog(false);
                    finish();
                }
                break;
                case 3: { // events
                    int count = 1;
                    final String message = String.format(Locale.getDefault(), "%d events notification", count);
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                }
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces one failing task only when its tag is still in the map, so a task already dropped
     * by stopStream or an earlier restart is not revived; the new task inherits its surfaces, tag,
     * stream index and audio focus and runs on STREAM_TASK_EXECUTOR.
     */
    protected void restartStream(QVRStreamTask task) {
        try {
            QVRChannelEntry entry = task.getChannelInformation();
            synchronized (mQVRStreamTaskMap) {
                if (task.getCustomTAG() != null && mQVRStreamTaskMap.get(task.getCustomTAG()) != null) {
                    mQVRStreamTaskMap.remove(task.getCustomTAG());
                    task.setDelegate(null);
                    QVRStreamTask new_task = new QVRStreamTask(entry, task.getStreamIdx(), true, this);
                    new_task.setSurfaceViewList(task.getSurfaceViewList());
                    task.clearSurfaceViewList();
                    new_task.setCustomTAG(task.getCustomTAG());
                    // The replacement keeps a render queue of one.
                    new_task.setMaxRenderQueueSize(1);
                    boolean focus = false;
                    for (QVideoSurfaceView surfaceView : new_task.getSurfaceViewList()) {
                        if (surfaceView.isFocused()) {
                            focus = true;
                            break;
                        }
                    }
                    new_task.setRenderAudio(focus);
                    new_task.setHWDecodeEnable(mQVRServiceManager.isEnableHWDecode());

                    mQVRStreamTaskMap.put((String) new_task.getCustomTAG(), new_task);
                    new_task.executeOnExecutor(QVRServiceManager.STREAM_TASK_EXECUTOR);
                }
            }
            // The old task is cancelled in every case, even when it was no longer in the map.
            task.cancel(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each task is detached from this activity and its surfaces before being cancelled; the map is
     * cleared after the loop because removing entries while iterating its entry set would throw
     * ConcurrentModificationException.
     */
    public void stopStream() {
        try {
            synchronized (mQVRStreamTaskMap) {
                for (Map.Entry<String, QVRStreamTask> entry : mQVRStreamTaskMap.entrySet()) {
                    QVRStreamTask task = entry.getValue();
                    task.setDelegate(null);
                    task.clearSurfaceViewList();
                    task.cancel(true);
                }
                mQVRStreamTaskMap.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops every task, then for each channel cell sets its scale type and either shows a deny
     * image or starts streaming, sharing one task among cells that ask for the same channel and
     * stream index.
     */
    public void restartStream() {
        try {
            stopStream();
            synchronized (mQVRStreamTaskMap) {
                for (Map.Entry<Integer, QVRChannelEntry> entry : mChannelEntryMap.entrySet()) {
                    QVRChannelEntry info = entry.getValue();
                    final QVideoSurfaceView videoSurfaceView = getSurfaceView(entry.getKey());
                    final QMatrixCell qMatrixCell = mViewInfo.getCell(entry.getKey());
                    if (videoSurfaceView != null && info != null) {
                        videoSurfaceView.setDelegateParam(qMatrixCell);
                        videoSurfaceView.setDelegate(this);

                        // A cell scale type of 1 gives fill, any other value except -1 gives
                        // fitXY, and -1 falls back to the global display type.
                        if (qMatrixCell.getScaleType() != -1) {
                            videoSurfaceView.setScaleType(
                                    (qMatrixCell.getScaleType() == 1) ? QVideoSurfaceView.ScaleType.fill : QVideoSurfaceView.ScaleType.fitXY);
                        } else {
                            videoSurfaceView.setScaleType(QVideoSurfaceView.ScaleType.values()[mQVRServiceManager.getDisplayType()]);
                        }

                        if (info.isLiveAuthentication()) {
                            try {
                                // A cached still is shown while the stream starts.
                                mQVRServiceManager.getCameraLiveCacheImage(entry.getValue().getGUID(), null, new GetCacheImageInterface() {
                                    @Override
                                    public void notifyGetCacheImage(String guid, long timeStamp, Bitmap bitmap, Object tag) {
                                        if (bitmap != null) {
                                            videoSurfaceView.setImageBitmap(bitmap);
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The limit counts tasks, not cells; cells past it keep the cached
                            // still without a stream, and cells joining an existing task do not
                            // grow the map.
                            if (mQVRStreamTaskMap.size() < QMatrixView.MAX_SUPPORT_CHANNEL) { // limit the number of concurrent streams
                                int streamIdx = qMatrixCell.getStreamIdx();

                                if (qMatrixCell.getAutoStream()) {
                                    try {
                                        // For colSpan 2, rowSpan 1 and a surface height of 300:
                                        // width 600, height 300, target sqrt(360000 + 90000) ≈
                                        // 670.8, passed as 670; any exception keeps the cell's
                                        // fixed stream index.
                                        double width = qMatrixCell.getColSpan() * videoSurfaceView.getHeight();
                                        double height = qMatrixCell.getRowSpan() * videoSurfaceView.getHeight();
                                        double target_h = Math.sqrt(Math.pow(width, 2) + Math.pow(height, 2));
                                        streamIdx = info.getAutoSelectStreamId((int) target_h);
                                    } catch (Exception e) {
                                        streamIdx = qMatrixCell.getStreamIdx();
                                    }

                                }
                                // A task with the same channel and stream index gets this surface
                                // added, so two cells showing the same stream share one decoder
                                // task.
                                if (mQVRStreamTaskMap.get(QVRStreamTask.getStreamTaskKey(info.getGUID(), streamIdx)) != null) {
                                    mQVRStreamTaskMap.get(QVRStreamTask.getStreamTaskKey(info.getGUID(), streamIdx)).addSurfaceView(videoSurfaceView);
                                } else {
                                    QVRStreamTask task = new QVRStreamTask(info, streamIdx, true, this);
                                    task.addSurfaceView(videoSurfaceView);
                                    task.setDelegate(this);
                                    task.setHWDecodeEnable(mQVRServiceManager.isEnableHWDecode());
                                    task.executeOnExecutor(QVRServiceManager.FULL_TASK_EXECUTOR);
                                    // The tag is the stream task key, which restartStream(task)
                                    // later uses to find and replace this task.
                                    task.setCustomTAG(task.getStreamTaskKey());
                                    task.setRenderAudio(videoSurfaceView.isFocused());
                                    mQVRStreamTaskMap.put(task.getStreamTaskKey(), task);
                                }
                            }

                        } else {
                            // Channels without live authentication get the deny image and no
                            // stream.
                            videoSurfaceView.setImageResource(R.drawable.ic_auth_deny_large);
                        }
                    }

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any stream report marks that a frame arrived; the OSD text is filled only when stream
     * details are enabled and i and j are both positive, and empty otherwise.
     */
    @Override
    public void notifyStreamInfo(QVRChannelEntry qvrChannelEntry, int i, int j, long l, float f, double d, Codec codec, Dewarp.MountType mountType, QVideoSurfaceView surfaceView) {
        mGotFrame = true;
        if (surfaceView != null) {
            try {
                surfaceView.setOSDText(mQVRServiceManager.isShowStreamDetail() ? ((i > 0 && j > 0) ? QVideoSurfaceView.genStreamInfoString(i, j, f, d, codec, codec.IsHWDecoder()) : "") : "");
                surfaceView.setStatus(0, "");
                if (surfaceView.getDelegateParam() != null && surfaceView.getDelegateParam() instanceof QMatrixCell) {
                    QMatrixCell cell = (QMatrixCell) surfaceView.getDelegateParam();
                    // Fisheye settings are reapplied only when the reported mount type differs
                    // from the surface's current one, using the pan, tilt and zoom saved in the
                    // cell.
                    if (cell.isFisheye() && mountType != surfaceView.getMountType()) {
                        surfaceView.setFisheyeDirectMode(qvrChannelEntry.getUMSID(), mountType, i, j);
                        surfaceView.setFisheyeInitPTZ(cell.getFisheyePan(), cell.getFisheyeTilt(), cell.getFisheyeZoom());
                        surfaceView.SetAbsolutePTZ(cell.getFisheyePan(), cell.getFisheyeTilt(), cell.getFisheyeZoom());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Counts the failure for the channel; from the third failure on each of the task's surfaces
     * shows the channel error picture, or the deny picture when live authentication is missing,
     * and the task is restarted each time.
     */
    @Override
    public void notifyError(QVRChannelEntry qvrChannelEntry, QVRStreamTask task) throws Exception {
        try {
            mGotFrame = false;
            int nReTryCount = addChannelReTryCount(qvrChannelEntry.getGUID());
            for (QVideoSurfaceView surfaceView : task.getSurfaceViewList()) {
                if (surfaceView != null) {
                    if (nReTryCount >= MAX_RETRY_COUNT) {
                        surfaceView.setImageBitmap(BitmapFactory.decodeResource(getResources(), qvrChannelEntry.isLiveAuthentication() ? R.drawable.ic_channel_view_error : R.drawable.ic_auth_deny_large));
                    }
                }
            }
            restartStream(task);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decode errors restart the task without adding to the failure count.
     */
    @Override
    public void notifyDecodeError(QVRChannelEntry qvrChannelEntry, QVRStreamTask task) {
        mGotFrame = false;
        restartStream(task);
    }

    /**
     * The session is checked before the slow task is replaced.
     */
    @Override
    public void notifyStreamTooSlow(QVRChannelEntry qvrChannelEntry, QVRStreamTask task) {
        try {
            mQVRServiceManager.checkQVRProSession();
            mGotFrame = false;
            restartStream(task);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only clears the frame flag; the task keeps running.
     */
    @Override
    public void notifyImageTooBig(QVRChannelEntry qvrChannelEntry, QVRStreamTask task) {
        mGotFrame = false;
    }

    @Override
    public void notifySameSessionError(String parentUUID, QVRStreamTask task) {
    }

    /**
     * Ends from a destroyed task are ignored; otherwise an error picture is painted when no frame
     * has arrived since the last error, and the task is restarted.
     */
    @Override
    public void notifyStreamEnd(QVRStreamTask task, boolean isDestroyed) {
        if (isDestroyed)
            return;
        if (!mGotFrame) {
            try {
                for (QVideoSurfaceView surfaceView : task.getSurfaceViewList()) {
                    surfaceView.setImageResource(task.getChannelInformation().isLiveAuthentication() ? R.drawable.ic_channel_view_error : R.drawable.ic_auth_deny_large);
                }
            } catch (Exception e) {

            }
        }
        restartStream(task);
    }

    @Override
    public void notifyHWUnSupported(QVRChannelEntry qvrChannelEntry, QVRStreamTask task) {
        Log.d("MultiViewActivity", "HW decode fell back to SW for channel: " + qvrChannelEntry.getChannelOrder());
    }

    @Override
    public void notifySWUnSupported(QVRChannelEntry qvrChannelEntry, QVRStreamTask task) {
    }

    /**
     * Returns the count after adding one, so the first call for a GUID returns 1 and the third
     * returns 3.
     */
    public int addChannelReTryCount(String channelGUID) {
        int nRet = 0;
        try {
            synchronized (mMapReTryCount) {
                if (mMapReTryCount.get(channelGUID) != null) {
                    nRet = mMapReTryCount.get(channelGUID);
                }
                mMapReTryCount.put(channelGUID, ++nRet);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return nRet;
    }

    @Override
    public void notifyStreamAudio() {
    }

    /**
     * Shows three display modes with the current one preselected; choosing one applies it to every
     * channel surface, stores it through setMultiViewDisplayType and closes the dialog.
     */
    private void onDisplaymodeSelectBtnClicked() {

        if (mPopMenuDialog != null) {
            mPopMenuDialog.dismiss();
            mPopMenuDialog = null;
        }

        List<String> displayModeList = new ArrayList<>();
        try {
            // The row position chosen becomes the ScaleType index in applyDisplayMode, so these
            // strings must follow the order of QVideoSurfaceView.ScaleType.values().
            displayModeList.add(getString(R.string.dm_fit_window));
            displayModeList.add(getString(R.string.dm_keep_ratio));
            displayModeList.add(getString(R.string.dm_origin_size));
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        AlertDialog.Builder builder = CommonFunctions.createAlertDialogV2(this);
        builder.setCancelable(true);
        builder.setTitle(getString(R.string.display_mode));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.layout_single_choose_item, R.id.textView1, displayModeList);
        builder.setSingleChoiceItems(adapter, mDisplayMode, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mDisplayMode = which;
                applyDisplayMode();
                mQVRServiceManager.setMultiViewDisplayType(mDisplayMode);
                mPopMenuDialog.dismiss();
                mPopMenuDialog = null;
            }
        });
        builder.setNegativeButton(getResources().getText(R.string.cancel), null);
        mPopMenuDialog = builder.show();
    }

    /**
     * Applies the chosen mode to all channel surfaces, over any per-cell scale type.
     */
    private void applyDisplayMode() {
        try {
            for (Map.Entry<Integer, QVRChannelEntry> entry : mChannelEntryMap.entrySet()) {
                final QVideoSurfaceView surfaceView = getSurfaceView(entry.getKey());
                if (surfaceView != null && surfaceView instanceof QVideoSurfaceView) {
                    surfaceView.setScaleType(QVideoSurfaceView.ScaleType.values()[mDisplayMode]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only PatchViewInfoTask results are handled; a missing or false "result" shows a failure
     * toast and leaves mModified and bFinish set, so a later successful save still finishes.
     */
    @Override
    public void notifyTaskComplete(QVRRequest<?> request) {
        if (request instanceof PatchViewInfoTask) {
            showLoadingDialog(false);
            Map<String, Object> result = ((PatchViewInfoTask) request).getResult();
            if (result.get("result") != null &&
                    (Boolean) result.get("result")) {
                mModified = false;
                Toast.makeText(getApplicationContext(), R.string.saved, Toast.LENGTH_SHORT).show();
                if (bFinish) {
                    mQVRServiceManager.queryViewList();
                    bFinish = false;
                    finish();
                }
            } else {
                Toast.makeText(getApplicationContext(), R.string.failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Runs only with a view and server support for user action logs, sending the user name and
     * view name with this view's GUID.
     */
    protected void PublishLog() {
        try {
            if (mViewInfo != null
                    && mQVRServiceManager.isSupportUserActionLog()
            ) {
                ArrayList<String> args = new ArrayList<>();
                args.add(mQVRServiceManager.getServer().getUsername());
                args.add(mViewInfo.getName());
                mQVRServiceManager.PublishLogs(1073938436L, mViewInfo.getGUID(), args, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the map view for the tapped map's GUID with request code 7.
     */
    @Override
    public void OnEmapMiniViewSingleTapUp(QEmapMiniView emapMiniView, EmapInfo emapInfo, Object qmatrixCell)
    {
        try {
            Intent EmapIntent = new Intent();
            EmapIntent.setClass(MultiViewActivity.this, MapViewActivity.class);
            EmapIntent.putExtra("MAP_GUID", emapInfo.getGUID());
            startActivityForResult(EmapIntent, 7);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs a focused channel cell; it lists an auto quality row first, mapped to the value 100,
     * followed by the channel's streams sorted by resolution from high to low and, at equal
     * resolution, by codec name.
     */
    private void showStreamSelect() {
        final QVRChannelEntry entry = mChannelEntryMap.get(mFocusCell);
        if (entry == null) {
            Toast.makeText(getApplicationContext(), R.string.tap_on_any_channel_to_edit_stream_settings, Toast.LENGTH_SHORT).show();
            return;
        }
        final QMatrixCell cellInfo = mViewInfo.getCell(mFocusCell);
        final List<String> steamList = new ArrayList<String>();
        int defaultId = -1;
        final Map<Integer, Integer> mapSelectedStream = new HashMap<>();
        try {
            List<QVRStreamEntry> streamEntries = entry.getStreamEntries();
            QVRStreamEntry[] items = streamEntries.toArray(new QVRStreamEntry[0]);
            Arrays.sort(items, new Comparator<QVRStreamEntry>() {
                @Override
                public int compare(QVRStreamEntry l, QVRStreamEntry r) {
                    if (l.getResolution() == r.getResolution())
                        return l.getCodec().getDisplayName().compareTo(r.getCodec().getDisplayName());
                    else if (l.getResolution() > r.getResolution())
                        return -1;
                    else
                        return 1;
                }
            });
            if (items.length > 0) {
                QVideoSurfaceView surfaceView = getSurfaceView(mFocusCell);
                double width = cellInfo.getColSpan() * surfaceView.getHeight();
                double height = cellInfo.getRowSpan() * surfaceView.getHeight();
                double target_h = Math.sqrt(Math.pow(width, 2) + Math.pow(height, 2));
                int autoSelectStream = entry.getAutoSelectStreamId((int) target_h);
                mapSelectedStream.put(mapSelectedStream.size(), 100);//100=auto quality
                // The number shown in brackets is the auto-selected stream id plus one.
                steamList.add(String.format(Locale.US, "%s (%d)", getResources().getString(R.string.str_auto_quality), autoSelectStream + 1));
                for (QVRStreamEntry stream : items) {
                    String codecName = stream.getCodec().getDisplayName();
                    // Each row position maps to a real stream index; labels number the streams
                    // from 1, because steamList.size() is read after the auto row is added.
                    mapSelectedStream.put(mapSelectedStream.size(), stream.getStreamIndex());
                    steamList.add(String.format(Locale.US, "%d: %s %s", steamList.size(), codecName, stream.getResolutionDisplayString()));
                }
            } else {
                // A channel with no stream entries gets a single Default row mapped to stream
                // index 0.
                mapSelectedStream.put(mapSelectedStream.size(), 0);
                steamList.add(getResources().getString(R.string.Default));
            }

            // Preselection: row 0 for auto, else the row holding the cell's stream index, else the
            // main stream's row, else row 0.
            if (cellInfo.getAutoStream()) {
                defaultId = 0;
            } else {
                for (Map.Entry<Integer, Integer> s : mapSelectedStream.entrySet()) {
                    if (cellInfo.getStreamIdx() == s.getValue()) {
                        defaultId = s.getKey();
                        break;
                    }
                }
                if (defaultId == -1) {
                    for (Map.Entry<Integer, Integer> s : mapSelectedStream.entrySet()) {
                        if (entry.getMainStream() != null && entry.getMainStream().getStreamIndex() == s.getValue()) {
                            defaultId = s.getKey();
                            break;
                        }
                    }
                }
                if (defaultId == -1) {
                    defaultId = 0;
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.widget_stream_select_v2, null, false);
        TextView textDesc = contentView.findViewById(R.id.tv_desc);
        final ListView lv_Stream = contentView.findViewById(R.id.lv_Stream);
        textDesc.setText(R.string.videostream_detial);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.layout_single_choose_item, R.id.textView1, steamList.toArray(new String[steamList.size()]));
        lv_Stream.setAdapter(adapter);
        lv_Stream.setItemsCanFocus(true);
        lv_Stream.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lv_Stream.setItemChecked(defaultId, true);
        // The list's tag holds the chosen row; it starts at the preselected row and the item click
        // listener updates it, since ArrayAdapter item ids equal positions.
        lv_Stream.setTag(defaultId);

        AlertDialog.Builder builder = CommonFunctions.createAlertDialogV2(this);
        builder.setCancelable(true);
        builder.setTitle(entry.getChannelName());
        builder.setNegativeButton(getResources().getText(R.string.cancel), null);
        builder.setPositiveButton(R.string.apply,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            int selectedItem = (Integer) lv_Stream.getTag();
                            int streamId = mapSelectedStream.get(selectedItem);
                            // mModified is set only when the auto flag or the stream index really
                            // changes; all streams are then rebuilt so the new choice takes
                            // effect.
                            if (streamId == 100) {
                                if (!cellInfo.getAutoStream())
                                    mModified = true;
                                cellInfo.setAutoStream(true);
                            } else {
                                if (cellInfo.getAutoStream())
                                    mModified = true;
                                cellInfo.setAutoStream(false);
                                if (cellInfo.getStreamIdx() != streamId)
                                    mModified = true;
                                cellInfo.setStreamIdx(streamId);
                            }
                            restartStream();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        mMessageDialog.dismiss();
                        mMessageDialog = null;
                    }
                });
        builder.setView(contentView);
        mMessageDialog = builder.show();

        lv_Stream.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int arg2, long arg3) {
                lv_Stream.setTag((int) arg3);
                Log.d("MultiViewActivity", "stream id:" + String.valueOf(mapSelectedStream.get((int) arg3)));
            }
        });
    }

    /**
     * The loading dialog stays up until notifyTaskComplete receives the PatchViewInfoTask result.
     */
    protected void onBtnSave() {
        showLoadingDialog(true);
        mQVRServiceManager.patchViewInfo(mViewInfo, this);
    }

    /**
     * Ignored while the display mode dialog is showing; adding nCount keeps the index
     * non-negative, so with four views page 0 backward gives (0 - 1 + 4) % 4 = 3 and page 3
     * forward gives 0.
     */
    protected void SwipePage(boolean forward) {
        try {
            if (mPopMenuDialog == null || !mPopMenuDialog.isShowing()) {
                int nCount = mViewOrderList.size();
                setPage((getPage() + (forward ? 1 : -1) + nCount) % nCount);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches to the target view's server context when one is known, then opens it in a new
     * instance of this activity with request code 8, passing the list, the original server bundle
     * and the current fullscreen state.
     */
    protected void setPage(int pageIndex) {
        try {
            if (pageIndex >= 0 && pageIndex < mViewOrderList.size()) {
                String server = serverForPage(mViewServerIds, mViewOrderList, pageIndex);
                if (server != null) {
                    mQVRServiceManager.swapToExistingContext(server);
                }
                QMatrixViewInfo view = mQVRServiceManager.getView(mViewOrderList.get(pageIndex));
                Log.d("ViewFragment", "Open View :" + view.getName());
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setClass(MultiViewActivity.this, MultiViewActivity.class);
                intent.putExtra(VIEW_GUID, view.getGUID());
                intent.putExtra(VIEW_LIST, mViewOrderList);
                intent.putExtra(VIEW_SERVER_IDS, getIntent().getBundleExtra(VIEW_SERVER_IDS));
                intent.putExtra(FULLSCREEN, this.isFullscreen());
                startActivityForResult(intent, 8);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected int getPage() {
        return mCurrentPage;
    }

    /**
     * Returns null when either input is null, the position is out of range or the view has no
     * server entry; with viewOrder [a, b] and {b: s1}, position 1 gives s1.
     */
    static String serverForPage(Map<String, String> serversById, List<String> viewOrder, int position) {
        if (serversById != null && viewOrder != null && position >= 0 && position < viewOrder.size()) {
            return serversById.get(viewOrder.get(position));
        }

        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch that reaches the activity goes to the gesture detector and is reported as
        // handled.
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    public class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Claims every down event so the gesture stays with this listener.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                               float velocityX, float velocityY) {
            try {
                if (mViewOrderList.size() <= 1) {
                    return super.onFling(e1, e2, velocityX, velocityY);
                }
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // Only mostly horizontal flings count: from x 500 to 300 with 40 pixels of
                // vertical travel gives diffX -200, a left swipe, which opens the next view.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                            Log.e("MultiViewActivity", "onSwipeRight");
                            onSwipeRight();
                        } else {
                            Log.e("MultiViewActivity", "onSwipeLeft");
                            onSwipeLeft();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }
}
