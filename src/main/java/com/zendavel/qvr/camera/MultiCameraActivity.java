/*
 * Shows several live camera channels at once in a paged grid and keeps one stream task per channel
 * running. Channels come from channelSource, which uses either the service's list or a GUID list
 * passed in the intent. changeViewMode fills the cells of the current page, and restartStream then
 * starts streams for those cells. Changing the layout or the page relaunches this activity with
 * the new settings in the intent instead of redrawing in place. Stream callbacks drive retries
 * through a per-channel failure count and a doubling delay, and a once-per-second handler advances
 * pages in sequential mode. mQVRStreamTaskMap is shared with those callbacks, and every access to
 * it takes its lock.
 */
package com.zendavel.qvr.camera;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.SwitchCompat;

import com.zendavel.qvr.R;
import com.zendavel.qvr.common.CommonFunctions;
import com.zendavel.qvr.commonbase.BaseActionBarActivity;
import com.zendavel.qvr.decoder.Codec;
import com.zendavel.qvr.fisheye.Dewarp;
import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;
import com.zendavel.qvr.qvrstreamtask.QVRStreamTask;
import com.zendavel.qvr.service.GetCacheImageInterface;
import com.zendavel.qvr.service.QPangu;
import com.zendavel.qvr.service.QVRServiceManager;
import com.zendavel.qvr.uicomponent.InstaDot.InstaDotView;
import com.zendavel.qvr.uicomponent.QMatrixView;
import com.zendavel.qvr.uicomponent.QMatrixViewInfo;
import com.zendavel.qvr.uicomponent.QVideoSurfaceView;
import com.zendavel.qvr.uicomponent.QVideoView;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MultiCameraActivity extends BaseActionBarActivity implements QVideoSurfaceView.QSurfaceViewDelegateInterface, QVRServiceManager.QVRServiceManagerNotifyInterface, QVRStreamTask.QVRStreamTaskDelegate {
    private static final String TAG = "MultiCameraActivity";
    /**
     * Intent extra keys read in initMainFrameControl and written again whenever this activity
     * relaunches itself for a new layout or page.
     */
    public static final String VIEW_MODE = "VIEW_MODE";
    public static final String SEQUENTIAL_MODE = "SEQUENTIAL_MODE";
    public static final String PAGE = "PAGE";
    public static final String FULLSCREEN = "FULLSCREEN";
    public static final String CHANNEL_GUIDS = "CHANNEL_GUIDS";

    protected QVRServiceManager mQVRServiceManager = QVRServiceManager.getInstance();
    /**
     * The order must match the item positions in the inflated options menu, because
     * updateLiveMoreMenu pairs each id with menu.getItem at the same index.
     */
    private static final int[] MoreMenuIds = new int[]{R.id.action_pause, R.id.action_viewmode, R.id.action_video_compression, R.id.action_displaymode, R.id.action_fullscreen};

    /**
     * Radio buttons of the layout dialog, in the order the dialog's visibility pass walks them;
     * each one is given its layout type as a tag when the dialog opens.
     */
    private static final int[] ViewModeBtnIds = new int[]{R.id.rb_viewmode2, R.id.rb_viewmode4, R.id.rb_viewmode6, R.id.rb_viewmode9, R.id.rb_viewmode12, R.id.rb_viewmode16};
    /**
     * Maps each layout radio button to the row that contains it, so a tap on the row can check the
     * button and a row can be hidden as a whole.
     */
    private static final Map<Integer, Integer> mViewModeMapping;

    static {
        Map<Integer, Integer> map = new HashMap<>();
        map.put(R.id.rb_viewmode2, R.id.ll_viewmode2);
        map.put(R.id.rb_viewmode4, R.id.ll_viewmode4);
        map.put(R.id.rb_viewmode6, R.id.ll_viewmode6);
        map.put(R.id.rb_viewmode9, R.id.ll_viewmode9);
        map.put(R.id.rb_viewmode12, R.id.ll_viewmode12);
        map.put(R.id.rb_viewmode16, R.id.ll_viewmode16);
        mViewModeMapping = Collections.unmodifiableMap(map);
    }

    // swipe gesture
    private static final int SWIPE_THRESHOLD = 100;
    /**
     * Fling speed in pixels per second that onFling requires, together with SWIPE_THRESHOLD pixels
     * of horizontal travel, before it counts a gesture as a page swipe.
     */
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;
    protected GestureDetector mGestureDetector;

    /**
     * Holds the open streaming-priority or display-mode dialog. SwipePage ignores swipes while it
     * shows, and each menu action dismisses it before opening another.
     */
    protected AlertDialog mPopMenuDialog = null;

    /**
     * Layout type of the grid, taken from the intent; its default cell count from the service sets
     * how many channels each page holds.
     */
    protected int mViewMode = QMatrixViewInfo.TraditionalViewType_MOBILE_E2ch;
    protected boolean mSequentialMode = false;
    protected boolean mPaused = false;
    protected QMatrixViewInfo mViewInfo = new QMatrixViewInfo();
    protected QMatrixView mMatrixView = null;
    protected InstaDotView mInstaDotView = null;
    /**
     * Maps a cell index on the current page to the channel shown there. changeViewMode fills it,
     * and restartStream, setFocused and applyDisplayMode walk it.
     */
    protected Map<Integer, QVRChannelEntry> mChannelEntryMap = new HashMap<>();
    /**
     * Running stream tasks keyed by channel GUID, which is also each task's custom tag. Every
     * access locks on the map itself.
     */
    protected Map<String, QVRStreamTask> mQVRStreamTaskMap = new HashMap<>();
    /**
     * Consecutive stream failures per channel GUID. notifyError raises the count, notifyStreamInfo
     * clears it, and restartStream(QVRStreamTask) uses it to pick the reconnect delay.
     */
    protected Map<String, Integer> mMapReTryCount = new HashMap<>();
    /**
     * Sequential page interval in milliseconds; initMainFrameControl replaces it with the interval
     * configured in the service.
     */
    protected long mTimer = 30000;
    protected long mLastSequentialTime = 0;
    protected int mDisplaymode = 1;
    /**
     * Zero-based page index. The -1 default is replaced by the intent's PAGE extra, which itself
     * defaults to 0.
     */
    protected int mCurrentPage = -1;
    protected int mMultiStreamMode = 0;
    /**
     * Optional GUID list from the intent. When it is non-empty, only these channels are shown, in
     * this order.
     */
    private ArrayList<String> mChannelGuids = null;

    /**
     * Bound to the thread that constructs the activity; it runs mSequentialRunnable.
     */
    protected Handler mSequentialHandler = new Handler();
    /**
     * Channel count taken at start; notifyServerUpdate closes the activity when the current count
     * differs from it.
     */
    protected int mCameraCount = 0;
    private Map<String, String> mServerNameCache = new HashMap<>();

    /**
     * A single flag shared by all channels: any stream info report sets it and errors clear it.
     * notifyStreamEnd shows a placeholder only while it is false.
     */
    protected boolean mGotFrame = false;

    /**
     * Builds a fresh list on every call. Without a GUID list it returns the service's list, or an
     * empty list in place of null. With a GUID list, aggregated entries replace local ones that
     * have the same GUID. The result follows the requested order, drops GUIDs that are not found
     * and repeats a GUID listed twice. Example: a request for [B, X, A] with local entries A and B
     * gives [B, A].
     */
    private java.util.ArrayList<QVRChannelEntry> channelSource() {
        java.util.ArrayList<QVRChannelEntry> local = mQVRServiceManager.getChannelList();
        if (mChannelGuids == null || mChannelGuids.isEmpty()) {
            return (local != null) ? local : new java.util.ArrayList<QVRChannelEntry>();
        }
        // Index by GUID across the local entries and, when not logged in to the
        // center, the aggregated cache; then keep the requested GUID order.
        java.util.Map<String, QVRChannelEntry> byGuid = new java.util.HashMap<String, QVRChannelEntry>();
        if (local != null) {
            for (QVRChannelEntry e : local) {
                if (e != null && e.getGUID() != null) byGuid.put(e.getGUID(), e);
            }
        }
        if (!com.zendavel.qvr.center.CenterSessionStore.isLoggedIn()) {
            for (com.zendavel.qvr.multiserver.AggregatedCameraDataSource.Entry a
                    : com.zendavel.qvr.multiserver.AggregatedCameraDataSource.snapshot(null)) {
                if (a.channel != null && a.channel.getGUID() != null) {
                    byGuid.put(a.channel.getGUID(), a.channel);
                }
            }
        }
        java.util.ArrayList<QVRChannelEntry> ordered =
                new java.util.ArrayList<QVRChannelEntry>(mChannelGuids.size());
        for (String guid : mChannelGuids) {
            QVRChannelEntry e = byGuid.get(guid);
            if (e != null) ordered.add(e);
        }
        return ordered;
    }

    /**
     * Rebuilds the whole channel list each time, so callers inside loops and listeners recompute
     * it on every call.
     */
    private int channelCount() {
        return channelSource().size();
    }

    /**
     * Returns null instead of throwing for an index outside the list; changeViewMode relies on
     * this to hide the cells past the last channel.
     */
    private QVRChannelEntry channelAt(int index) {
        java.util.ArrayList<QVRChannelEntry> all = channelSource();
        if (index < 0 || index >= all.size()) return null;
        return all.get(index);
    }

    /** Listens to channel updates, events, session loss and reconnects (3 | 256 | 512). */
    @Override
    protected int getListenerFlag() {
        return 771;
    }

    @Override
    protected int getIdMainContentLayout() {
        return R.layout.activity_multi_camera;
    }

    /**
     * Reads the layout, page, GUID list and fullscreen state from the intent and wires the pause
     * and show-toolbar buttons. It then builds the grid with a forced changeViewMode, so the grid
     * is filled in place rather than relaunched. Sequential mode is applied after mViewMode and
     * mTimer are set, because its page-count check depends on the layout. Exceptions are printed
     * and true is still returned.
     */
    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        super.initMainFrameControl(savedInstanceState);
        try {
            Intent intent = this.getIntent();
            mViewMode = intent.getIntExtra(VIEW_MODE, QMatrixViewInfo.TraditionalViewType_MOBILE_E2ch);
            mSequentialMode = intent.getBooleanExtra(SEQUENTIAL_MODE, false);
            mCurrentPage = intent.getIntExtra(PAGE, 0);
            mChannelGuids = intent.getStringArrayListExtra(CHANNEL_GUIDS);
            mMultiStreamMode = mQVRServiceManager.getMultiStreamMode();
            boolean fullScreen = intent.getBooleanExtra(FULLSCREEN, false);

            this.setFullscreen(fullScreen);

            this.setActionBarTitle(R.string.multi_channel_view);
            this.setActionBarDisplayHomeAsUpEnabled(true);
            mMatrixView = this.findViewById(R.id.ID_MatrixView);
            mInstaDotView = this.findViewById(R.id.InstaDotView);

            // Overlay play button shown while paused; tapping it resumes streaming.
            ImageButton btn = findViewById(R.id.btn_play_from_pause);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setPause(false);
                }
            });
            // Button shown only in fullscreen; tapping it brings the toolbar back.
            btn = findViewById(R.id.btn_show);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setFullscreen(false);
                }
            });
            changeViewMode(mViewMode, true);

            mTimer = mQVRServiceManager.getSequencialTimeInterval();
            this.setSequentialMode(mSequentialMode);

            // Snapshot that notifyServerUpdate compares against to detect removed cameras.
            mCameraCount = channelCount();
            mDisplaymode = mQVRServiceManager.getMultiChannelDisplayType();
            mGestureDetector = new GestureDetector(this, mGestureListener, null, true);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Streams and the sequential timer stop whenever the activity leaves the foreground. onResume
     * restarts the streams but does not turn sequential mode back on.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.stopStream();
        this.setSequentialMode(false);
    }

    /**
     * On the first resume this stops and recreates the tasks that the forced changeViewMode
     * already started during init.
     */
    @Override
    protected void onResume() {
        super.onResume();
        this.restartStream();
    }

    @Override
    protected void onDestroy() {
        // Pending sequential ticks are removed before the base class tears the activity down.
        this.setSequentialMode(false);
        try {
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Keeps the display awake while the grid is visible; onDestroy clears the flag again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        try {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Before closing, puts into the result, as FOCUS_CHANNEL_GUID, the GUID of the channel whose
     * list index equals the current layout's cell count. With 4 cells, that is the fifth channel.
     * When no such channel exists, no result is set.
     */
    @Override
    public void finish() {
        Intent intent = getIntent();
        try {
            QVRChannelEntry channel = channelAt(mQVRServiceManager.getDefaultMatrixViewInfoByType(mViewMode).getCellCount());
            if (channel != null) {
                intent.putExtra("FOCUS_CHANNEL_GUID", channel.getGUID());
                this.setResult(RESULT_OK, intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.finish();
    }

    @Override
    protected boolean processBackPressed() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.multicameraactivity_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Each action runs first, and the superclass still receives every item afterwards.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_pause:
                onPauseBtnClicked();
                break;
            case R.id.action_viewmode:
                onViewModeBtnClicked();
                break;
            case R.id.action_video_compression:
                onStreamSelectBtnClicked();
                break;
            case R.id.action_displaymode:
                onDisplaymodeSelectBtnClicked();
                break;
            case R.id.action_fullscreen:
                setFullscreen(true);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Refreshes titles and enabled states every time the menu is about to show, so the pause item
     * reflects mPaused.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        updateLiveMoreMenu(menu);
        return true;
    }

    /**
     * Short form of the method below; it relaunches the activity only when the layout type
     * actually changes.
     */
    protected void changeViewMode(int viewMode) {
        changeViewMode(viewMode, false);
    }

    /**
     * Without forceRefresh, a different layout relaunches this activity with CLEAR_TOP and request
     * code 6, then returns. The new instance starts at page 0 and leaves fullscreen, because
     * neither PAGE nor FULLSCREEN is passed. With forceRefresh, the method fills the grid for the
     * current page using mViewMode rather than viewMode, then starts the streams. A zero cell
     * count throws on the division and is caught, which leaves the grid unfilled.
     */
    protected void changeViewMode(int viewMode, boolean forceRefresh) {
        if (forceRefresh || viewMode != mViewMode) {
            try {
                if (!forceRefresh) {
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setClass(this, MultiCameraActivity.class);
                    intent.putExtra(VIEW_MODE, viewMode);
                    intent.putExtra(SEQUENTIAL_MODE, mSequentialMode);
                    if (mChannelGuids != null) {
                        intent.putStringArrayListExtra(CHANNEL_GUIDS, mChannelGuids);
                    }
                    startActivityForResult(intent, 6);
                    return;
                }

                String viewModeTitle;
                int pageNumber;
                // The page count is the ceiling of channels over cells. For 10 channels and 4
                // cells, 10 / 4 = 2, plus 1 for the remainder, gives 3 pages.
                int count = mQVRServiceManager.getDefaultMatrixViewInfoByType(mViewMode).getCellCount();
                pageNumber = channelCount() / count;
                if (channelCount() % count != 0) pageNumber++;

                mViewInfo = mQVRServiceManager.getDefaultMatrixViewInfoByType(mViewMode);
                if (mViewInfo != null) {
                    mMatrixView.LoadMatrixViewInfo(mViewInfo);

                    // Cell i on page p shows channel p * cells + i; with 4 cells, page 1 shows
                    // channels 4 to 7. Cells without a channel are hidden and left out of
                    // mChannelEntryMap, so no stream starts for them.
                    for (int i = 0; i < mViewInfo.getCellCount(); i++) {
                        QVRChannelEntry entry = channelAt(mCurrentPage * mViewInfo.getCellCount() + i);
                        QVideoView videoView = mMatrixView.getVideoView(i);
                        if (entry != null) {
                            mChannelEntryMap.put(i, entry);

                            if (videoView != null) {

                                // Status 0 selects the recording icon, status 1 the disconnected
                                // icon, and any other value the error icon.
                                int recStatus = entry.getChannelRecordingStatusType();
                                if(recStatus == 0) {
                                    videoView.setResIcon(R.mipmap.ic_rec_recording_light_prefix);
                                } else if(recStatus == 1){
                                    videoView.setResIcon(R.mipmap.ic_rec_disconnected_dark_prefix);
                                } else {
                                    videoView.setResIcon(R.mipmap.ic_rec_error_dark_prefix);
                                }

                                // Taps on this surface reach OnSingleTapUp with the channel GUID
                                // as the value.
                                if (videoView.getVideoSurfaceView() != null) {
                                    videoView.getVideoSurfaceView().setDelegate(this);
                                    videoView.getVideoSurfaceView().setDelegateParam(entry.getGUID());
                                    videoView.getVideoSurfaceView().setBackgroundColor(Color.rgb(56, 56, 56));
                                }

                                videoView.setTitleText(com.zendavel.qvr.multiserver.ServerDisplayNames.qualifyChannelTitle(
                                        entry.getChannelName(), entry.getParentServerUID()));
                                // Fisheye takes precedence over PTZ when a channel reports both.
                                if(entry.isFisheye()) {
                                    videoView.setCameraType(R.mipmap.ic_fisheye_status_landscape_prefix);
                                } else if(entry.isPTZSupport()) {
                                    videoView.setCameraType(R.mipmap.ic_ptz_status_landscape_prefix);
                                } else {
                                    videoView.setCameraType(R.mipmap.ic_camera_status_landscape_prefix);
                                }
                            }
                        } else {
                            if (videoView != null) videoView.setVisibility(View.INVISIBLE);
                        }
                    }

                    // The title shows the layout's cell count and, only when there are several
                    // pages, the one-based page number; page index 1 of 3 reads (2 / 3).
                    viewModeTitle = String.format(this.getString(R.string.NumberChannels), count);
                    if (pageNumber > 1)
                        viewModeTitle += " (" + (mCurrentPage + 1) + " / " + pageNumber + ")";
                    this.setActionBarTitle(viewModeTitle);
                    // The page dots use the same ceiling count that getPageCount returns.
                    mInstaDotView.setNumOfPages(getPageCount());
                    mInstaDotView.onPageChange(getPage());
                    this.restartStream();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Touches that reach the activity go to the gesture detector and are reported as consumed, so
     * a horizontal fling can change the page.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * These two accessors return null until the grid view has been found; callers skip any cell
     * that has no view.
     */
    public final QVideoSurfaceView getSurfaceView(int index) {
        if (mMatrixView == null) return null;
        return mMatrixView.getVideoSurfaceView(index);
    }

    public final QVideoView getVideoView(int index) {
        if (mMatrixView == null) return null;
        return mMatrixView.getVideoView(index);
    }

    /**
     * Matches menu items by position, not by id: item i is treated as MoreMenuIds[i]. While
     * paused, the view mode, stream priority and fullscreen items are disabled and the pause item
     * reads play. The stream priority item is visible only when the service supports real-time
     * transcoding. A failure on one item is printed and the remaining items are still updated.
     */
    protected void updateLiveMoreMenu(Menu menu) {
        if (menu != null) {
            try {
                for (int i = 0; i < MoreMenuIds.length; i++) {
                    try {
                        int menuItemId = MoreMenuIds[i];
                        MenuItem mItem = menu.getItem(i);
                        switch (menuItemId) {
                            case R.id.action_pause:
                                mItem.setTitle(mPaused ? getResources().getString(R.string.play) :getResources().getString(R.string.pause));
                                break;
                            case R.id.action_video_compression:
                                mItem.setTitle(getString(R.string.streaming_priority));
                                mItem.setEnabled(!mPaused);
                                mItem.setVisible(mQVRServiceManager.isSupportRealtimeTranscode());
                                break;

                            case R.id.action_viewmode:
                                mItem.setEnabled(!mPaused);
                                break;
                         case R.id.action_fullscreen:
                                mItem.setEnabled(!mPaused);
                                break;
                            default:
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

    public int getMultiStreamId(int multiStreamMode) {
        return 0;
    }

    public int getMultiStreamMode() {
        return mMultiStreamMode;
    }

    public int getDisplayMode() {
        return mDisplaymode;
    }

    protected void onPauseBtnClicked() {
        setPause(!mPaused);
    }

    /**
     * Pausing also ends sequential mode, shows the overlay play button and stops every stream.
     * Resuming hides the button and restarts the streams but leaves sequential mode off. mPaused
     * is assigned last.
     */
    protected void setPause(boolean pause) {
        if (pause) {
            setSequentialMode(false);
            showPlayButton(true);
            stopStream();
        } else {
            showPlayButton(false);
            restartStream();
        }
        mPaused = pause;
    }

    /**
     * Hides or shows the toolbar with a slide animation and swaps in the floating show button. It
     * also toggles only the system fullscreen flag on the decor view, keeping its other UI flags.
     * It returns false without changes when the toolbar already matches, and true otherwise.
     */
    protected boolean setFullscreen(boolean full) {
        try {
            // Nothing to do when the toolbar already matches the requested state.
            if ((mToolbar.getVisibility() == View.VISIBLE) != full || (mToolbar.getVisibility() == View.GONE) == full) {
                // Only a VISIBLE toolbar with full set to true, or a GONE toolbar with full set to
                // false, gets past this test; an INVISIBLE toolbar returns here for either
                // request.
                return false;
            }
            mToolbar.startAnimation(AnimationUtils.loadAnimation(this, full ? R.anim.slide_out_top : R.anim.slide_in_bottom));
            mToolbar.setVisibility(full ? View.GONE : View.VISIBLE);
            ImageButton btn = findViewById(R.id.btn_show);
            btn.setVisibility(full ? View.VISIBLE : View.GONE);

            View decorView = getWindow().getDecorView();
            int uiOptions = decorView.getSystemUiVisibility();
            if (full) { //FULLSCREEN
                uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            } else {
                uiOptions &= ~View.SYSTEM_UI_FLAG_FULLSCREEN;
            }
            decorView.setSystemUiVisibility(uiOptions);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return true;
    }

    /**
     * Any toolbar state other than VISIBLE, including INVISIBLE, counts as fullscreen; setPage
     * passes this state on to the relaunched activity.
     */
    protected boolean isFullscreen() {
        return (mToolbar.getVisibility() != View.VISIBLE);
    }

    /**
     * Opens the layout dialog, which has one radio button per layout and a sequential switch. The
     * current layout's button is pre-checked. Each button gets its layout type as a tag right
     * after the dialog is shown, in the same main-thread pass, so the tags are set before any
     * click can read them.
     */
    protected void onViewModeBtnClicked() {
        if (mPopMenuDialog != null) {
            mPopMenuDialog.dismiss();
            mPopMenuDialog = null;
        }

        AlertDialog.Builder adb = CommonFunctions.createAlertDialogV2(this);
        adb.setTitle(R.string.multi_channel_view);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final LinearLayout llWidgetViewMode = (LinearLayout) inflater.inflate(R.layout.widget_select_view_mode_layout, null, false);
        final SwitchCompat sequecialSwitch = llWidgetViewMode.findViewById(R.id.switch_sequential);
        final LinearLayout llSequential = llWidgetViewMode.findViewById(R.id.ll_sequential);
        sequecialSwitch.setChecked(this.mSequentialMode);
        adb.setView(llWidgetViewMode);
        adb.setCancelable(true);

        adb.setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                try {
                    for (int i = 0; i < ViewModeBtnIds.length; i++) {
                        View btn = llWidgetViewMode.findViewById(ViewModeBtnIds[i]);
                        // Buttons without a tag are skipped, and only the first checked button is
                        // used; choosing the current layout changes nothing.
                        if (btn != null && btn instanceof AppCompatRadioButton && btn.getTag() != null && ((AppCompatRadioButton) btn).isChecked()) {
                            changeViewMode((Integer) btn.getTag());
                            break;
                        }
                    }
                    // The new sequential state is applied to this instance. It is stored in the
                    // service only when the switch is enabled; the checked listener below enables
                    // the sequential row only for layouts with fewer cells than there are
                    // channels.
                    if (mSequentialMode != sequecialSwitch.isChecked()) {
                        setSequentialMode(sequecialSwitch.isChecked());
                        if (sequecialSwitch.isEnabled())
                            mQVRServiceManager.setSequentialMode(sequecialSwitch.isChecked());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });
        adb.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        final AlertDialog alertDialog = adb.show();
        alertDialog.setCanceledOnTouchOutside(true);

        AppCompatRadioButton rb_viewmode2ch = llWidgetViewMode.findViewById(R.id.rb_viewmode2);
        if (mViewMode == QMatrixViewInfo.TraditionalViewType_MOBILE_E2ch) rb_viewmode2ch.setChecked(true);
        rb_viewmode2ch.setTag(QMatrixViewInfo.TraditionalViewType_MOBILE_E2ch);
        AppCompatRadioButton rb_viewmode4ch = llWidgetViewMode.findViewById(R.id.rb_viewmode4);
        if (mViewMode == QMatrixViewInfo.TraditionalViewType_MOBILE_E4ch) rb_viewmode4ch.setChecked(true);
        rb_viewmode4ch.setTag(QMatrixViewInfo.TraditionalViewType_MOBILE_E4ch);
        AppCompatRadioButton rb_viewmode6ch = llWidgetViewMode.findViewById(R.id.rb_viewmode6);
        if (mViewMode == QMatrixViewInfo.TraditionalViewType_MOBILE_E6ch) rb_viewmode6ch.setChecked(true);
        rb_viewmode6ch.setTag(QMatrixViewInfo.TraditionalViewType_MOBILE_E6ch);
        AppCompatRadioButton rb_viewmode9ch = llWidgetViewMode.findViewById(R.id.rb_viewmode9);
        if (mViewMode == QMatrixViewInfo.TraditionalViewType_MOBILE_E9ch) rb_viewmode9ch.setChecked(true);
        rb_viewmode9ch.setTag(QMatrixViewInfo.TraditionalViewType_MOBILE_E9ch);
        AppCompatRadioButton rb_viewmode12ch = llWidgetViewMode.findViewById(R.id.rb_viewmode12);
        if (mViewMode == QMatrixViewInfo.TraditionalViewType_MOBILE_E12ch) rb_viewmode12ch.setChecked(true);
        rb_viewmode12ch.setTag(QMatrixViewInfo.TraditionalViewType_MOBILE_E12ch);
        AppCompatRadioButton rb_viewmode16ch = llWidgetViewMode.findViewById(R.id.rb_viewmode16);
        if (mViewMode == QMatrixViewInfo.TraditionalViewType_MOBILE_E16ch) rb_viewmode16ch.setChecked(true);
        rb_viewmode16ch.setTag(QMatrixViewInfo.TraditionalViewType_MOBILE_E16ch);

        // View modes are shown up to and including the first one with more cells than channels.
        boolean showViewMode = true;
        try {
            for (int i = 0; i < ViewModeBtnIds.length; i++) {
                final AppCompatRadioButton btn = llWidgetViewMode.findViewById(ViewModeBtnIds[i]);
                LinearLayout ll = llWidgetViewMode.findViewById(mViewModeMapping.get(ViewModeBtnIds[i]));

                // The tag set above is the layout type. Its default cell count decides whether
                // this row is visible and whether the sequential row is enabled.
                int count = mQVRServiceManager.getDefaultMatrixViewInfoByType((int) btn.getTag()).getCellCount();
                btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            // The buttons sit in separate rows, so checking one clears the others
                            // by hand.
                            for (int j = 0; j < ViewModeBtnIds.length; j++) {
                                if (buttonView.getId() != ViewModeBtnIds[j])
                                    ((AppCompatRadioButton) llWidgetViewMode.findViewById(ViewModeBtnIds[j])).setChecked(false);
                            }
                        }

                        // The sequential controls are enabled only when there are more channels
                        // than this layout has cells, that is, when the layout needs more than one
                        // page.
                        for (int i = 0; i < llSequential.getChildCount(); i++) {
                            View child = llSequential.getChildAt(i);
                            child.setEnabled(channelCount() > count);
                        }
                        llSequential.setEnabled(channelCount() > count);
                    }
                });
                // Tapping anywhere on the row checks its button, which fires the listener above.
                ll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        btn.setChecked(true);
                    }
                });

                ll.setVisibility(showViewMode ? View.VISIBLE : View.GONE);
                // For example, with 5 channels and rows of 2, 4, 6 and 9 cells: the 2-cell and
                // 4-cell rows show, the 6-cell row shows and then clears the flag because 5 < 6,
                // and the 9-cell row is hidden.
                if (channelCount() < count) {
                    showViewMode = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always removes the pending tick first, so repeated calls never stack timers. A request to
     * enable sequential mode with one page or fewer returns before the assignment, leaving
     * mSequentialMode unchanged. Any other enable restarts the interval from now and schedules the
     * first tick one second later.
     */
    private void setSequentialMode(boolean seqMode) {
        try {
            mSequentialHandler.removeCallbacks(mSequentialRunnable);
            if (seqMode && getPageCount() <= 1) return;
            mSequentialMode = seqMode;
            if (mSequentialMode) {
                mLastSequentialTime = System.currentTimeMillis();
                mSequentialHandler.postDelayed(mSequentialRunnable, 1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Also dismisses any open pop-up dialog before toggling the overlay button.
     */
    public void showPlayButton(boolean show) {
        if (mPopMenuDialog != null) {
            mPopMenuDialog.dismiss();
            mPopMenuDialog = null;
        }

        try {
            findViewById(R.id.btn_play_from_pause).setVisibility(show ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Changes page by relaunching this activity with CLEAR_TOP and request code 6, carrying the
     * layout, the sequential and fullscreen states and the GUID list. Pages outside 0 to pageCount
     * - 1 are ignored, and a zero cell count throws and is caught. Wrapping from the last page to
     * page 0 counts as moving to a lower page, so it uses the same slide as going back.
     */
    protected void setPage(int nPage) {
        try {
            int count = mQVRServiceManager.getDefaultMatrixViewInfoByType(mViewMode).getCellCount();
            // valid pages are 0 .. pageCount - 1
            int pageCount = (channelCount() / count) + (channelCount() % count == 0 ? 0 : 1);

            if (nPage >= 0 && nPage < pageCount) {
                try {
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setClass(this, MultiCameraActivity.class);
                    intent.putExtra(VIEW_MODE, mViewMode);
                    intent.putExtra(SEQUENTIAL_MODE, mSequentialMode);
                    intent.putExtra(PAGE, nPage);
                    intent.putExtra(FULLSCREEN, isFullscreen());
                    if (mChannelGuids != null) {
                        intent.putStringArrayListExtra(CHANNEL_GUIDS, mChannelGuids);
                    }
                    startActivityForResult(intent, 6);
                    if (mCurrentPage > nPage) {
                        overridePendingTransition(R.anim.swipe_left_start, R.anim.swipe_left_end);
                    } else {
                        overridePendingTransition(R.anim.swipe_right_start, R.anim.swipe_right_end);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the page that holds a channel: with 4 cells, a channel at list index 9 is on page 9 /
     * 4 = 2. A channel that is not in the list, matched by equals, falls back to page 0, as does a
     * failed lookup.
     */
    protected void setPage(QVRChannelEntry channelOrder) {
        int nPage = 0;
        int viewmode = 0;
        try {
            viewmode = this.mQVRServiceManager.getDefaultMatrixViewInfoByType(mViewMode).getCellCount();
            if (viewmode <= 0) return;
            QVRChannelEntry ce = channelOrder;
            int index = channelSource().indexOf(ce);
            if (index != -1) nPage = index / viewmode;
        } catch (Exception e) {
            e.printStackTrace();
        }

        setPage(nPage);
    }

    protected int getPage() {
        return mCurrentPage;
    }

    /**
     * Returns the ceiling of channels over cells, or 0 when the lookup or division fails. A result
     * of 0 makes the modulo in SwipePage throw, and SwipePage catches it.
     */
    protected int getPageCount() {
        try {
            int count = mQVRServiceManager.getDefaultMatrixViewInfoByType(mViewMode).getCellCount();
            return (channelCount() / count) + (channelCount() % count == 0 ? 0 : 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * The first tap on a surface focuses it, and a tap on the already-focused surface opens the
     * single-camera view for its GUID with request code 5. The single view opens only when the
     * service can resolve the GUID to a channel.
     */
    @Override
    public void OnSingleTapUp(View v, Object value) {
        try {
            if (v instanceof QVideoSurfaceView) {
                if (((QVideoSurfaceView) v).isFocused()) {
                    if (value instanceof String) {
                        try {
                            String guid = (String) value;

                            Intent intent = new Intent();
                            if (guid != null && mQVRServiceManager.getChannel(guid) != null) {
                                Class singleCameraActivityClass = mQVRServiceManager.getSingleViewClass();
                                intent.setClass(this, singleCameraActivityClass);
                                intent.putExtra("CHANNEL_GUID", guid);
                                startActivityForResult(intent, 5);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    setFocused(v);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Double taps are declined, so only single taps drive focus and navigation.
     */
    @Override
    public boolean AcceptDoubleTap(View v) {
        return false;
    }

    @Override
    public boolean AcceptSingleTapUp(View v) {
        return true;
    }

    @Override
    public void OnDoubleTap(View v, Object value) {
    }

    @Override
    public void UpdateScaleFactor(View v, float sf) {

    }

    /**
     * Focuses only the tapped surface among the current page's cells and shows the OSD only on
     * that cell. It then enables audio only for the stream tasks that feed a focused surface, so
     * the sound follows the focused cell.
     */
    public void setFocused(View v) {
        for (Map.Entry<Integer, QVRChannelEntry> entry : mChannelEntryMap.entrySet()) {
            try {
                QVideoSurfaceView sv = this.getSurfaceView(entry.getKey());
                QVideoView vv = this.getVideoView(entry.getKey());
                if (sv != null && vv != null) {
                    if (sv == v) {
                        sv.setFocused(true);
                    } else {
                        sv.setFocused(false);
                    }
                    vv.setVideoOSDViewVisible(sv.isFocused());

                    vv.invalidate();
                    vv.forceLayout();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Locks the task map, as every other access to it does.
        synchronized (mQVRStreamTaskMap) {
            for (Map.Entry<String, QVRStreamTask> entry : mQVRStreamTaskMap.entrySet()) {
                try {
                    QVRStreamTask streamTask = entry.getValue();
                    boolean renderAudio = false;
                    for (QVideoSurfaceView sv : streamTask.getSurfaceViewList()) {
                        if (sv.isFocused()) {
                            renderAudio = true;
                            break;
                        }
                    }
                    streamTask.setRenderAudio(renderAudio);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A rightward fling goes to the previous page and a leftward fling goes to the next page; both
     * directions wrap at the ends.
     */
    @Override
    public void onSwipeRight() {
        SwipePage(false);
    }

    @Override
    public void onSwipeLeft() {
        SwipePage(true);
    }

    /**
     * Lists four streaming priorities whose positions are the stored multi-stream mode, and
     * pre-checks the current mode. Choosing an entry records it, restarts all streams, saves the
     * mode in the service and closes the dialog.
     */
    private void onStreamSelectBtnClicked() {
        if (mPopMenuDialog != null) {
            mPopMenuDialog.dismiss();
            mPopMenuDialog = null;
        }

        int stream_id = -1;
        ArrayList<String> list = new ArrayList<String>();
        try {
            list.add(this.getString(R.string.optizimed));
            list.add(this.getString(R.string.higher_resolution));
            list.add(this.getString(R.string.lower_bandwidth));
            list.add(this.getString(R.string.str_original_quality));

            stream_id = mMultiStreamMode;
        } catch (NullPointerException np) {
            np.printStackTrace();
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.widget_stream_select, null, false);
        final TextView descView = view.findViewById(R.id.tv_desc);
        final ListView lvStream = view.findViewById(R.id.lv_Stream);
        descView.setText(R.string.videostream_detial);
        lvStream.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_single_choice, list.toArray(new String[list.size()])));
        lvStream.setItemsCanFocus(true);
        lvStream.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lvStream.setItemChecked(stream_id, true);

        AlertDialog.Builder adb = CommonFunctions.createAlertDialog(this);
        adb.setCancelable(true);
        adb.setTitle(getString(R.string.streaming_priority));
        adb.setNegativeButton(getResources().getText(R.string.cancel), null);
        adb.setView(view);

        mPopMenuDialog = adb.show();

        lvStream.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> lv, View v, int pos, long id) {
                // An ArrayAdapter's item id equals its position, so the mode is the chosen row
                // index, 0 to 3.
                mMultiStreamMode = (int) id;

                restartStream();
                mQVRServiceManager.setMultiStreamMode(mMultiStreamMode);

                mPopMenuDialog.dismiss();
                mPopMenuDialog = null;
            }
        });
    }

    /**
     * Offers three scaling options whose positions index into the QVideoSurfaceView.ScaleType
     * values. Picking one applies it to the current cells at once, without restarting the streams,
     * and saves it in the service.
     */
    private void onDisplaymodeSelectBtnClicked() {
        if (mPopMenuDialog != null) {
            mPopMenuDialog.dismiss();
            mPopMenuDialog = null;
        }

        ArrayList<String> list = new ArrayList<String>();
        try {
            list.add(this.getString(R.string.dm_fit_window));
            list.add(this.getString(R.string.dm_keep_ratio));
            list.add(this.getString(R.string.dm_origin_size));
        } catch (NullPointerException np) {
            np.printStackTrace();
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        AlertDialog.Builder adb = CommonFunctions.createAlertDialog(this);
        adb.setCancelable(true);
        adb.setTitle(getString(R.string.multi_channel_view));
        adb.setSingleChoiceItems(new ArrayAdapter<String>(this, R.layout.layout_single_choose_item, R.id.textView1, list), mDisplaymode, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mDisplaymode = which;
                applyDisplayMode();
                mQVRServiceManager.setMultiChannelDisplayType(mDisplaymode);

                mPopMenuDialog.dismiss();
                mPopMenuDialog = null;
            }
        });

        mPopMenuDialog = adb.show();
    }

    /**
     * Uses mDisplaymode as an ordinal, so it must stay below the number of ScaleType constants. An
     * out-of-range value throws on the first cell and is caught, which leaves every surface
     * unchanged.
     */
    private void applyDisplayMode() {
        try {
            for (Map.Entry<Integer, QVRChannelEntry> entry : mChannelEntryMap.entrySet()) {
                QVideoSurfaceView surfaceView = this.getSurfaceView(entry.getKey());
                if (surfaceView != null) {
                    QVideoSurfaceView.ScaleType legacyType = QVideoSurfaceView.ScaleType.values()[mDisplaymode];
                    surfaceView.setScaleType(legacyType);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected boolean checkNetworkAvailable() {
        return true;
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    /**
     * Handles service notifications by type. Type 2 closes the activity when any received channel
     * is flagged as retrieved, or when the channel count differs from the count taken at start.
     * Type 3 shows a short toast, and type 512 hides the reconnect dialog and restarts the
     * streams. Type 256 shows the reconnect dialog while a reconnect is still running; otherwise
     * it hides the dialog and closes the activity.
     */
    @Override
    public void notifyServerUpdate(int updateType, Object value, String serverUID) {
        try {
            if (updateType == 2) {
                if (value instanceof ArrayList<?>) {
                    // A channel flagged as retrieved means its camera was removed.
                    ArrayList<QVRChannelEntry> channels = (ArrayList<QVRChannelEntry>) value;
                    for (QVRChannelEntry entry : channels) {
                        if (entry.getRetrieve() == 1) {
                            Toast.makeText(getApplicationContext(), R.string.Camera_removed, Toast.LENGTH_LONG).show();
                            finish();
                            return;
                        }
                    }
                }

                // A changed channel count also means a camera was removed.
                if (mCameraCount != channelCount()) {
                    Toast.makeText(getApplicationContext(), R.string.Camera_removed, Toast.LENGTH_LONG).show();
                    finish();
                }
            } else if (updateType == 3) {
                Toast.makeText(this, String.format(Locale.getDefault(), "%d events notification", 1), Toast.LENGTH_SHORT).show();
            } else if (updateType == 512) {
                this.showReconnectDialog(false);
                restartStream();
            } else if (updateType == 256) {
                if (value instanceof QPangu) {
                    if (!((QPangu) value).isReconnectOver()) {
                        this.showReconnectDialog(true);
                        return;
                    }
                }
                this.showReconnectDialog(false);
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the page count before the modulo so that going back wraps. From page 0 of 3, (0 - 1 +
     * 3) % 3 = 2, and going forward from page 2 gives (2 + 1 + 3) % 3 = 0. Swipes are ignored
     * while mPopMenuDialog is showing.
     */
    protected void SwipePage(boolean next) {
        try {
            if (mPopMenuDialog == null || !mPopMenuDialog.isShowing()) {
                setPage((getPage() + (next ? 1 : -1) + getPageCount()) % getPageCount());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the count after incrementing it, so the first failure for a GUID returns 1.
     */
    public int addChannelReTryCount(String guid) {
        int retryCount = 0;
        try {
            synchronized (mMapReTryCount) {
                if (mMapReTryCount.get(guid) != null) {
                    retryCount = mMapReTryCount.get(guid);
                }
                mMapReTryCount.put(guid, ++retryCount);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retryCount;
    }

    /**
     * Called whenever a stream reports info, so the next failure starts again from the shortest
     * delay.
     */
    private void resetChannelReTryCount(String guid) {
        if (guid == null) return;
        synchronized (mMapReTryCount) {
            mMapReTryCount.remove(guid);
        }
    }

    /**
     * Returns 0 for a null or unknown GUID; streamRetryDelayMs treats 0 the same as one failure.
     */
    private int getChannelReTryCount(String guid) {
        if (guid == null) return 0;
        synchronized (mMapReTryCount) {
            Integer retryCount = mMapReTryCount.get(guid);
            return (retryCount != null) ? retryCount : 0;
        }
    }

    /**
     * notifyError stops retrying a channel once its count reaches this value, so the third
     * consecutive error is final.
     */
    private static int MAX_RETRY_COUNT = 3;

    // Reconnect backoff: 1s initially, doubling per consecutive failure, capped at 30s.
    private static final long RETRY_BASE_DELAY_MS = 1000L;
    private static final long RETRY_MAX_DELAY_MS = 30_000L;

    /**
     * Exponential reconnect delay for the {@code failures}-th consecutive
     * retry. failures=1 -> base (1s), each subsequent failure doubles the
     * delay up to {@link #RETRY_MAX_DELAY_MS}. Bounded shift prevents
     * overflow on pathological input.
     */
    private static long streamRetryDelayMs(int failures) {
        // Worked values: failures of 0 or 1 give a shift of 0 and 1000 ms, 3 gives 4000 ms, and 6
        // gives 32000 ms, which is capped to 30000 ms.
        int f = Math.max(0, Math.min(failures - 1, 30));
        long delay = RETRY_BASE_DELAY_MS << f;
        return Math.min(delay, RETRY_MAX_DELAY_MS);
    }

    /**
     * Ticks once a second while sequential mode is on. It moves to the next page once more than
     * mTimer milliseconds have passed since the last move, so with 30000 ms the page changes
     * within about a second after 30 s. The move relaunches the activity, and onPause on this
     * instance then removes the tick.
     */
    Runnable mSequentialRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Removing before re-posting keeps only one pending tick, even if the runnable had
                // been scheduled twice.
                mSequentialHandler.removeCallbacks(mSequentialRunnable);
                if (System.currentTimeMillis() - mLastSequentialTime > mTimer) {
                    SwipePage(true);
                    mLastSequentialTime = System.currentTimeMillis();
                }
                mSequentialHandler.postDelayed(this, 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Turns horizontal flings into page swipes; vertical flings, short flings and slow flings are
     * ignored.
     */
    public class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            try {
                float diffY = event2.getY() - event1.getY();
                float diffX = event2.getX() - event1.getX();
				/* Swipe Left/Right */
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD
                            && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                            Log.e(TAG, "onSwipeRight");
                            onSwipeRight();
                        } else {
                            Log.e(TAG, "onSwipeLeft");
                            onSwipeLeft();
                        }
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return super.onFling(event1, event2, velocityX, velocityY);
        }
    }

    /**
     * Created during field initialization, before initMainFrameControl builds the gesture detector
     * from it.
     */
    protected GestureDetector.OnGestureListener mGestureListener = new GestureListener();

    /**
     * Replaces a failed task with a new one for the same channel and stream index, moving its
     * surfaces across and keeping its tag. The new task starts only after the backoff for the
     * channel's current retry count, and only if no task for that GUID was registered in the
     * meantime; until then the GUID is absent from the map. stopStream drops the pending start.
     * The old task is cancelled even when it was no longer in the map.
     */
    protected void restartStream(QVRStreamTask streamTask) {
        try {
            QVRChannelEntry channel = streamTask.getChannelInformation();
            String channelGuid = (channel != null) ? channel.getGUID() : null;
            synchronized (mQVRStreamTaskMap) {
                if (streamTask.getCustomTAG() != null && mQVRStreamTaskMap.get(streamTask.getCustomTAG()) != null) {
                    mQVRStreamTaskMap.remove(streamTask.getCustomTAG());
                    streamTask.setDelegate(null);
                    QVRStreamTask newTask = new QVRStreamTask(channel, streamTask.getStreamIdx(), true, this);
                    newTask.setSurfaceViewList(streamTask.getSurfaceViewList());
                    // The surfaces are handed to the new task and taken off the old one, so only
                    // one task holds them.
                    streamTask.clearSurfaceViewList();

                    newTask.setCustomTAG(streamTask.getCustomTAG());
                    // Audio goes to the new task only if one of its surfaces is focused, matching
                    // what setFocused does.
                    boolean renderAudio = false;
                    for (QVideoSurfaceView sv : newTask.getSurfaceViewList()) {
                        if (sv.isFocused()) {
                            renderAudio = true;
                            break;
                        }
                    }
                    newTask.setRenderAudio(renderAudio);
                    newTask.setHWDecodeEnable(mQVRServiceManager.isEnableHWDecode());
                    // Start the new task after the backoff for this channel's retry count.
                    final String guid = channel.getGUID();
                    // Example: a second consecutive error waits 2000 ms. A decode error or a
                    // stream end does not raise the count, so it waits the delay for the current
                    // count.
                    long delayMs = streamRetryDelayMs(getChannelReTryCount(channelGuid));
                    mStreamRetryHandler.postDelayed(() -> {
                        synchronized (mQVRStreamTaskMap) {
                            // Skips the start when a task for this GUID is already registered, so
                            // two pending restarts cannot both start one.
                            if (mQVRStreamTaskMap.containsKey(guid)) return;
                            mQVRStreamTaskMap.put(guid, newTask);
                            newTask.executeOnExecutor(QVRServiceManager.STREAM_TASK_EXECUTOR);
                        }
                    }, delayMs);
                }
            }
            streamTask.cancel(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Main-thread handler that runs the delayed stream restarts.
    private final Handler mStreamRetryHandler =
            new Handler(Looper.getMainLooper());

    /**
     * Drops all pending delayed restarts first, so none can add a task back after the map is
     * cleared. Each task is detached from this activity and stripped of its surfaces before it is
     * cancelled, and then the map is emptied.
     */
    public void stopStream() {
        try {
            mStreamRetryHandler.removeCallbacksAndMessages(null);
            synchronized (mQVRStreamTaskMap) {
                for (Map.Entry<String, QVRStreamTask> entry : mQVRStreamTaskMap.entrySet()) {
                    QVRStreamTask streamTask = entry.getValue();
                    streamTask.setDelegate(null);
                    streamTask.clearSurfaceViewList();
                    streamTask.cancel(true);
                }
                mQVRStreamTaskMap.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops everything, then walks the current page's cells, giving each surface its channel GUID
     * for taps and the saved scale type. A channel with live permission gets a cached still from
     * the service and a stream task; a cell showing the same GUID reuses the existing task, and no
     * more than QMatrixView.MAX_SUPPORT_CHANNEL tasks are created. A channel without live
     * permission shows a no-permission image and gets no task.
     */
    public void restartStream() {
        try {
            stopStream();

            synchronized (mQVRStreamTaskMap) {
                for (Map.Entry<Integer, QVRChannelEntry> cellIndex : mChannelEntryMap.entrySet()) {
                    QVRChannelEntry channel = cellIndex.getValue();
                    QVideoSurfaceView surfaceView = this.getSurfaceView(cellIndex.getKey());
                    mViewInfo.getCell(cellIndex.getKey());
                    if (surfaceView != null && channel != null) {
                        surfaceView.setDelegateParam(channel.getGUID());
                        surfaceView.setDelegate(this);
                        QVideoSurfaceView.ScaleType legacyType = QVideoSurfaceView.ScaleType.values()[mDisplaymode];
                        surfaceView.setScaleType(legacyType);

                        if (channel.isLiveAuthentication()) {
                            try {
                                mQVRServiceManager.getCameraLiveCacheImage(cellIndex.getValue().getGUID(), null, new GetCacheImageInterface() {
                                    @Override
                                    public void notifyGetCacheImage(String strCameraGuid, long timestamp, Bitmap image, Object value) {
                                        // The cached image arrives through a callback and is drawn
                                        // only when it is non-null.
                                        if (image != null) {
                                            surfaceView.setImageBitmap(image);
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Counts tasks, not cells, so cells that reuse a task do not count
                            // toward the limit.
                            if (mQVRStreamTaskMap.size() < QMatrixView.MAX_SUPPORT_CHANNEL) {
                                if (mQVRStreamTaskMap.get(channel.getGUID()) != null) {
                                    mQVRStreamTaskMap.get(channel.getGUID()).addSurfaceView(surfaceView);
                                } else {
                                    // The task's stream index comes from getMultiStreamId for the
                                    // current mode.
                                    QVRStreamTask streamTask = new QVRStreamTask(channel, getMultiStreamId(mMultiStreamMode), true, this);
                                    streamTask.addSurfaceView(surfaceView);
                                    streamTask.setDelegate(this);
                                    streamTask.setHWDecodeEnable(mQVRServiceManager.isEnableHWDecode());
                                    streamTask.executeOnExecutor(QVRServiceManager.FULL_TASK_EXECUTOR);
                                    streamTask.setCustomTAG(channel.getGUID());
                                    streamTask.setRenderAudio(surfaceView.isFocused());
                                    mQVRStreamTaskMap.put(channel.getGUID(), streamTask);
                                }
                            }
                        } else {
                            surfaceView.setImageResource(R.drawable.ic_channel_no_permission);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each stream info report counts as a working stream: it sets mGotFrame and clears the
     * channel's retry count. The resolution, rate and codec line is written on the surface only
     * when the service's detail setting is on and both dimensions are positive; otherwise the OSD
     * text is emptied.
     */
    @Override
    public void notifyStreamInfo(QVRChannelEntry ce, int width, int height, long timestamp, float samplingRate, double kbps, Codec codec, Dewarp.MountType mountType, QVideoSurfaceView qvsv) {
        mGotFrame = true;

        if (ce != null) {
            resetChannelReTryCount(ce.getGUID());
        }

        if (qvsv != null) {
            try {
                String strStreamInfo = (mQVRServiceManager.isShowStreamDetail() && width > 0 && height > 0) ? QVideoSurfaceView.genStreamInfoString(width, height,
                        samplingRate, kbps, codec, codec.IsHWDecoder()) : "";
                qvsv.setOSDText(strStreamInfo);

                qvsv.setStatus(0, "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Raises the channel's retry count and restarts the task after the backoff. At MAX_RETRY_COUNT
     * it gives up instead: the surfaces get a disconnected image if the channel allows live view,
     * or an access-denied image otherwise, and the task is cancelled and removed. With the limit
     * of 3, the first and second errors restart after 1000 and 2000 ms, and the third is final. A
     * null channel throws and is caught.
     */
    @Override
    public void notifyError(QVRChannelEntry ce, QVRStreamTask streamTask) throws Exception {
        try {
            mGotFrame = false;
            int retryCount = addChannelReTryCount(ce.getGUID());
            for (QVideoSurfaceView v : streamTask.getSurfaceViewList()) {
                if (v != null) {
                    if (retryCount >= MAX_RETRY_COUNT) {
                        v.setImageBitmap(BitmapFactory.decodeResource(getResources(), ce.isLiveAuthentication()
                                ? R.mipmap.ic_camera_disconnected_prefix : R.drawable.ic_auth_deny_large));
                    }
                }
            }

            if (retryCount >= MAX_RETRY_COUNT) {
                streamTask.cancel(true);
                synchronized (mQVRStreamTaskMap) {
                    if (streamTask.getCustomTAG() != null) {
                        mQVRStreamTaskMap.remove(streamTask.getCustomTAG());
                    }
                }
            }
            else {
                restartStream(streamTask);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void notifySameSessionError(String guid, QVRStreamTask streamTask) {
    }

    /**
     * Only clears mGotFrame; the task is neither restarted nor removed here.
     */
    @Override
    public void notifyImageTooBig(QVRChannelEntry ce, QVRStreamTask streamTask) {
        mGotFrame = false;
    }

    @Override
    public void notifyStreamAudio() {

    }

    @Override
    public void notifyHWUnSupported(QVRChannelEntry ce, QVRStreamTask streamTask) {
        Log.d(TAG, "HW decode fell back to SW for channel: " + ce.getChannelOrder());
    }

    @Override
    public void notifySWUnSupported(QVRChannelEntry ce, QVRStreamTask streamTask) {

    }

    @Override
    public void notifyStreamTooSlow(QVRChannelEntry ce, QVRStreamTask streamTask) {

    }

    /**
     * Restarts without raising the retry count, so decode errors alone never reach
     * MAX_RETRY_COUNT.
     */
    @Override
    public void notifyDecodeError(QVRChannelEntry ce, QVRStreamTask streamTask) {
        mGotFrame = false;
        restartStream(streamTask);
    }

    /**
     * Ends reported with server set to true are ignored. For other ends, if no stream info has
     * arrived since the flag was last cleared anywhere on the grid, every surface of the task
     * shows a disconnected or no-permission image. The task then restarts with the current
     * backoff.
     */
    @Override
    public void notifyStreamEnd(QVRStreamTask task, boolean server) {
        if (server == false) {
            if (mGotFrame == false) {
                try {
                    for (QVideoSurfaceView v : task.getSurfaceViewList()) {
                        v.setImageResource(task.getChannelInformation().isLiveAuthentication() ? R.mipmap.ic_camera_disconnected_prefix : R.drawable.ic_channel_no_permission);
                    }
                } catch (Exception e) {
                }
            }
            restartStream(task);
        }
    }
}
