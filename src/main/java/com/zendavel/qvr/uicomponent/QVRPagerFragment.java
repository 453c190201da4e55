/*
 * Shows one page of a camera grid and keeps one live stream task running per channel on that page.
 * The host first hands in the grid layout, page numbers and a surface delegate, and then init
 * binds the matrix view and updateStatus maps each cell index to its channel. Showing the page
 * posts a delayed restartStream, which stops every task and then starts one per distinct channel
 * GUID. Hiding or pausing the page calls stopStream. Stream callbacks from the tasks swap in error
 * images, count retries per channel and replace a failed task through restartStream(task). All
 * task bookkeeping goes through mQVRStreamTaskMap under its own lock.
 */
package com.zendavel.qvr.uicomponent;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.zendavel.qvr.R;
import com.zendavel.qvr.camera.MultiCameraActivity;
import com.zendavel.qvr.decoder.Codec;
import com.zendavel.qvr.fisheye.Dewarp;
import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;
import com.zendavel.qvr.qtshttp.qvrstation.QVRStreamEntry;
import com.zendavel.qvr.qvrstreamtask.QVRStreamTask;
import com.zendavel.qvr.service.GetCacheImageInterface;
import com.zendavel.qvr.service.QVRServiceManager;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class QVRPagerFragment extends QBU_BaseFragment implements QVRStreamTask.QVRStreamTaskDelegate {

    /**
     * Set only by setUserVisibleHint; onResume and getActionBarSubtitleString read it to decide
     * whether to start streaming or show the page title.
     */
    protected boolean isVisible = false;

    protected QMatrixView mMatrixView = null;
    protected QMatrixViewInfo mMatrixViewInfo = null;

    /**
     * Keyed by cell index in the matrix, filled by updateStatus, and walked by restartStream,
     * setScaleType, setFocused and setVideoWindowsVisible to reach each cell's surface view.
     */
    protected Map<Integer, QVRChannelEntry> mChannelEntryMap = new HashMap<Integer, QVRChannelEntry>();
    /**
     * Keyed by channel GUID, so two cells showing the same channel share one task; every read and
     * write is done while holding this map's lock.
     */
    protected Map<String, QVRStreamTask> mQVRStreamTaskMap = new HashMap<String, QVRStreamTask>();
    /**
     * Per channel GUID count of consecutive errors; stopStream clears it, so a full restart begins
     * counting again from zero.
     */
    protected Map<String, Integer> mMapReTryCount = new HashMap<String, Integer>();
    private Map<String, String> mServerNameCache = new HashMap<String, String>();

    /**
     * Stream index passed to every new QVRStreamTask; setMultiStreamMode and setNextStream rewrite
     * it before tasks are created.
     */
    protected int mStream = 102;

    protected int mPage = -1;
   	private static int MAX_RETRY_COUNT = 3;
   	protected int mTotalPages = 0;

    protected static QVRServiceManager mQVRServiceManager = QVRServiceManager.getInstance();
    private static final SimpleDateFormat mDateFormat = mQVRServiceManager.getSimpleDateFormatWithTimeZone("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    /**
     * One flag for the whole page, not per channel: any decoded frame sets it, and any error or
     * oversized image clears it.
     */
    protected boolean mGotFrame = false;

    //video scale type, use fit screen as default.
    protected QVideoSurfaceView.ScaleType mScaleType = QVideoSurfaceView.ScaleType.fitXY;

    QVideoSurfaceView.QSurfaceViewDelegateInterface mDelegate = null;       //Delegate handed to each video surface view

    @Override
    public String getActionBarTitleString() {
        return null;
    }

    @Override
    public String getActionBarSubtitleString() {
        // The page label such as "(1 / 5)" appears only while this page is the visible one, so
        // pages that are not visible return no subtitle.
        if (this.isVisible) {
            return getTitle();
        }
        return null;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return false;
    }

    @Override
    protected void doConfigurationChanged(Configuration config){

    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu){

    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    protected void deinit() {
        // Stops tasks before forgetting the cell-to-channel mapping; a later updateStatus has to
        // repopulate mChannelEntryMap before restartStream can start anything.
        stopStream();
        mChannelEntryMap.clear();
    }

    @Override
    public boolean processBackPressed() {
        return false;
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.qvr_pager_frame;
    }

    public void setDelegate(QVideoSurfaceView.QSurfaceViewDelegateInterface delegate){
            this.mDelegate = delegate;
    }

    public void setPage(int page, int totalPages) {
        // mPage is zero-based and getTitle adds one for display.
        mPage = page;
        mTotalPages = totalPages;
    }

    public void setMatrixViewInfo(QMatrixViewInfo mMatrixViewInfo) {
        // The layout can only be swapped before init has bound the matrix view, so this must be
        // called before the fragment's view is set up.
        if (mMatrixView != null) {
            return;
        }

        this.mMatrixViewInfo = mMatrixViewInfo;
    }

    @Override
    protected boolean init(ViewGroup layoutFragment) {
        mMatrixView = layoutFragment.findViewById(R.id.ID_MatrixView);

        // The stored display type is used as an ordinal of ScaleType, so a value outside the
        // enum's range makes this throw.
        mScaleType = QVideoSurfaceView.ScaleType.values()[mQVRServiceManager.getDisplayType()];

        updateStatus();

        return true;
    }

    public void setScaleType(QVideoSurfaceView.ScaleType scaleType){
        // Skips the per-view loop when nothing changes; mScaleType is still updated even if
        // applying it to a view throws.
        if(scaleType == mScaleType)
            return;
        try {
            for (Map.Entry<Integer, QVRChannelEntry> entry : mChannelEntryMap.entrySet()) {
                QVideoSurfaceView surfaceView = getSurfaceView(entry.getKey());
                if (surfaceView != null) {
                    surfaceView.setScaleType(scaleType);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        mScaleType = scaleType;
    }

    /**
     * typeIndex is an enum ordinal with the same range rule as in init.
     */
    public void setScaleType(int typeIndex){
        setScaleType(QVideoSurfaceView.ScaleType.values()[typeIndex]);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Becoming visible schedules a delayed restart, while becoming hidden hides the surfaces
        // and cancels tasks at once.
        if (getUserVisibleHint()) {
            this.isVisible = true;
            onShowing();
        } else {
            this.isVisible = false;
            setVideoWindowsVisible(false);
            stopStream();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fragment that resumes while not visible still has its tasks stopped, so only the
        // visible page streams.
        if (this.isVisible) {
            onShowing();
        } else {
            stopStream();
        }
    }

    @Override
    public void onPause() {
        // Tasks are cancelled before the base class pauses, so no callbacks arrive from a running
        // stream while the fragment is paused.
        stopStream();
        super.onPause();
    }

    @Override
    public void notifyImageTooBig(QVRChannelEntry channel, QVRStreamTask task) {
        mGotFrame = false;
    }

    @Override
    public void notifyHWUnSupported(QVRChannelEntry channel, QVRStreamTask task) {

    }

    @Override
    public void notifySWUnSupported(QVRChannelEntry channel, QVRStreamTask task) {

    }

    public void updateStatus() {
        // Without a layout there are no cells, so nothing is mapped and restartStream has no
        // channels to start.
        if (mMatrixViewInfo != null) {
            int channelCount = getChannelCountOnFrame();
            mMatrixView.LoadMatrixViewInfo(mMatrixViewInfo);
            for (int index = 0; index < channelCount; index++) {
                QMatrixCell cell = mMatrixViewInfo.getCell(index);
                // Channels are looked up by the GUID stored in each cell; a GUID the service
                // manager does not know leaves that cell hidden and unmapped.
                QVRChannelEntry channel = mQVRServiceManager.getChannel(cell.getChannelGUID());
                QVideoView videoView = getVideoView(index);
                if (channel != null) {
                    mChannelEntryMap.put(index, channel);
                    if (videoView != null) {
                        // 0: recording, 1: disconnected, otherwise error
                        switch (channel.getChannelRecordingStatusType()) {
                            case 0:
                                videoView.setResIcon(R.mipmap.ic_rec_recording_light_prefix);
                                break;
                            case 1:
                                videoView.setResIcon(R.mipmap.ic_rec_disconnected_dark_prefix);
                                break;
                            default:
                                videoView.setResIcon(R.mipmap.ic_rec_error_dark_prefix);
                                break;
                        }
                        // The surface gets the channel as its delegate parameter so that delegate
                        // callbacks can identify which channel the tap or event belongs to.
                        if(videoView.getVideoSurfaceView()!=null) {
                            videoView.getVideoSurfaceView().setDelegate(mDelegate);
                            videoView.getVideoSurfaceView().setDelegateParam(channel);
                        }
                    }
                } else {
                    if (videoView != null) {
                        videoView.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    public void onShowing() {
        // Restarting is deferred by postRestartStream's delay, so fast page swipes do not start
        // streams for pages that are only passed through.
        postRestartStream();
        refreshActionBarTitle();
    }

    public String getTitle() {
        try {
            // Example: mPage 2 and mTotalPages 7 build "(3 / 7)".
            String display = "";
            display += "(";
            display += (mPage + 1);
            display += " / ";
            display += mTotalPages;
            display += ")";
            return display;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public final QVideoSurfaceView getSurfaceView(int cellID) {
        // Both lookups return null until init has bound the matrix view, and callers check for
        // null before use.
        if (mMatrixView == null) {
            return null;
        } else {
            return mMatrixView.getVideoSurfaceView(cellID);
        }
    }

    public final QVideoView getVideoView(int cellID) {
        if (mMatrixView == null) {
            return null;
        } else {
            return mMatrixView.getVideoView(cellID);
        }
    }

    public void setVideoTitle(int cellID, String videoTitle) {
        if (mMatrixView != null) {
            mMatrixView.setVideoTitle(cellID, videoTitle);
        }
    }

    public int addChannelReTryCount(String channelGUID) {
        int count = 0;
        try {
            // Reads and increments under the map's lock; the first error for a GUID returns 1 and
            // the third returns 3, which reaches MAX_RETRY_COUNT.
            synchronized (mMapReTryCount) {
                if (mMapReTryCount.get(channelGUID) != null) {
                    count = mMapReTryCount.get(channelGUID).intValue();
                }
                count = count + 1;
                mMapReTryCount.put(channelGUID, count);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }


    /**
     * Removing the entry makes the next addChannelReTryCount start again at 1.
     */
    public void resetChannelReTryCount(String channelGUID) {
        try {
            synchronized (mMapReTryCount) {
                mMapReTryCount.remove(channelGUID);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public int getStream() {
        return mStream;
    }

    public void setStream(int stream) {
        mStream = stream;
    }


    public void setMultiStreamMode(int streamMode) {
        // Single-channel pages keep the current stream. Otherwise the mode and cell count choose
        // the index, e.g. mode 0 with 3 or 4 cells gives 101, mode 2 with 2 cells gives 101, and
        // any mode outside 0 to 2 gives 0.
        int channelCount = getChannelCountOnFrame();
        if (channelCount <= 1)
            return;
        if (streamMode == 0) {
            if (channelCount == 2) {
                mStream = 102;
            } else if (channelCount >= 3 && channelCount <= 4) {
                mStream = 101;
            } else {
                mStream = 100;
            }
        } else if (streamMode == 1) {
            if (channelCount >= 2 && channelCount <= 4) {
                mStream = 102;
            } else {
                mStream = 101;
            }
        } else if (streamMode == 2) {
            if (channelCount == 2) {
                mStream = 101;
            } else {
                mStream = 100;
            }
        } else {
            mStream = 0;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void notifyStreamInfo(QVRChannelEntry channel, final int width, final int height, long frames, final float framerate, double qa, Codec dataCodecType, Dewarp.MountType mountType, final QVideoSurfaceView videoSurfaceView) {
        // Any reported frame marks the page as having video. The OSD shows codec and rate text
        // only when stream details are enabled and the size is positive; otherwise it is blanked.
        // The status is then reset with setStatus(0, "").
        mGotFrame = true;
        if (videoSurfaceView != null) {
            try {
                String displayInfo = "";
                if (mQVRServiceManager.isShowStreamDetail()) {
                    if (width > 0 && height > 0) {
                        displayInfo = QVideoSurfaceView.genStreamInfoString(width, height, framerate, qa, dataCodecType, false);
                    }
                }
                videoSurfaceView.setOSDText(displayInfo);
                videoSurfaceView.setStatus(0, "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void notifyDecodeError(QVRChannelEntry channel, QVRStreamTask task) {
        // A decode failure replaces the task through restartStream(task) using the current
        // mStream, without touching the retry count.
        mGotFrame = false;
        restartStream(task);
    }

    @Override
    public void notifySameSessionError(String msg, QVRStreamTask task) {

    }

    @Override
    public void notifyStreamEnd(QVRStreamTask task, boolean isStopped) {
        // A task that ended because it was cancelled must not be restarted, or stopStream would be
        // undone.
        if (isStopped) {
            return;
        }
        // If no frame arrived before the end, each surface of the task shows why: a
        // denied-authorization image when live viewing is not authorized, otherwise a generic
        // error image.
        if (!mGotFrame) {
            try {
                for (QVideoSurfaceView videoSurfaceView : task.getSurfaceViewList()) {
                    if (task.getChannelInformation().isLiveAuthentication() == false) {
                        videoSurfaceView.setImageResource(R.drawable.ic_auth_deny_large);
                    } else {
                        videoSurfaceView.setImageResource(R.drawable.ic_channel_view_error);
                    }
                }
            } catch (Exception e) {
            }
        }

        restartStream(task);
    }

    @Override
    public void notifyError(QVRChannelEntry channel, QVRStreamTask task) throws Exception {
        try {
            mGotFrame = false;
            // Counts this error against the channel. From the third consecutive error onward
            // (MAX_RETRY_COUNT is 3) the surfaces show a disconnected image for authorized
            // channels or a denied-authorization image otherwise. Every error still leads to a
            // restart.
            int reTryCount = addChannelReTryCount(channel.getGUID());
            for (QVideoSurfaceView videoSurfaceView : task.getSurfaceViewList()) {
                if (videoSurfaceView != null) {
                    if (reTryCount >= MAX_RETRY_COUNT) {
                        Bitmap bitmap = BitmapFactory.decodeResource(getActivity().getResources(), channel.isLiveAuthentication() ? R.mipmap.ic_camera_disconnected_prefix : R.drawable.ic_auth_deny_large);
                        videoSurfaceView.setImageBitmap(bitmap);
                    }
                }
            }
            restartStream(task);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void notifyStreamTooSlow(QVRChannelEntry channel, QVRStreamTask task) {

    }

    @Override
    public void notifyStreamAudio() {

    }

    public void setNextStream(final QVRChannelEntry channelEntry) {
        try {
            if (channelEntry == null) {
                return;
            }
            // Only indexes below 100 are stepped down; 100 and above are left as they are.
            if (mStream >= 100) {
                return;
            }
            ArrayList<QVRStreamEntry> streamEntryList = channelEntry.getStreamEntries();
            // A channel with a single stream entry goes straight to index 100.
            if (channelEntry.getStreamEntries().size() == 1) {
                mStream = 100;
                return;
            }
            QVRStreamEntry[] streamEntries = streamEntryList.toArray(new QVRStreamEntry[0]);
            // Sorts from highest to lowest resolution, with equal resolutions ordered by their
            // display string, so the loop below meets lower resolutions last.
            Arrays.sort(streamEntries, new Comparator<QVRStreamEntry>() {
                @Override
                public int compare(QVRStreamEntry lhs, QVRStreamEntry rhs) {
                    if (lhs.getResolution() == rhs.getResolution()) {
                        return lhs.getResolutionDisplayString().compareTo(rhs.getResolutionDisplayString());
                    } else if (lhs.getResolution() > rhs.getResolution()) {
                        return -1;
                    }
                    return 1;
                }
            });
            int nextStreamIndex = mStream;
            // If no entry matches the current index, every entry with resolution under 5 counts as
            // lower.
            int maxResolution = 5;
            for (QVRStreamEntry entry : streamEntries) {
                if (entry.getStreamIndex() == mStream) {
                    maxResolution = entry.getResolution();
                    break;
                }
            }
            // Keeps the last entry with a strictly lower resolution, which after sorting is the
            // lowest one. Example: resolutions 3, 2 and 1 at indexes 0, 1 and 2 with mStream 0
            // give maxResolution 3 and nextStreamIndex 2.
            for (QVRStreamEntry entry : streamEntries) {
                if (entry.getResolution() <= maxResolution) {
                    if (maxResolution > entry.getResolution()) {
                        nextStreamIndex = entry.getStreamIndex();
                    }
                }
            }
            // When no lower entry exists, the index is unchanged and falls back to 100.
            if (mStream == nextStreamIndex) {
                mStream = 100;
            } else {
                mStream = nextStreamIndex;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void restartStream(QVRStreamTask task) {
        try {
            final QVRChannelEntry channel = task.getChannelInformation();
            synchronized (mQVRStreamTaskMap) {
                // Only a task still registered under its tag is replaced; a task already dropped
                // by stopStream is just cancelled below, so a stop is not undone by a late error.
                if (task.getCustomTAG() != null && mQVRStreamTaskMap.get(task.getCustomTAG()) != null) {
                    mQVRStreamTaskMap.remove(task.getCustomTAG());
                    // The old task's delegate is cleared and its surfaces are handed over before
                    // it is cancelled, so the fragment and the views are tied only to the new
                    // task.
                    task.setDelegate(null);
                    QVRStreamTask newTask = new QVRStreamTask(channel, mStream, true, this);
                    newTask.setSurfaceViewList(task.getSurfaceViewList());
                    task.clearSurfaceViewList();
                    newTask.setCustomTAG(task.getCustomTAG());
                    // Stored under the channel GUID; restartStream() sets the tag to that same
                    // GUID, so the tag removed above and the key used here match.
                    mQVRStreamTaskMap.put(channel.getGUID(), newTask);
                    boolean focused = false;
                    for (QVideoSurfaceView videoSurfaceView : newTask.getSurfaceViewList()) {
                        if (videoSurfaceView.isFocused()) {
                            focused = true;
                            break;
                        }
                    }
                    // Audio plays only if one of the inherited surfaces currently has focus.
                    newTask.setRenderAudio(focused);
                    newTask.executeOnExecutor(mQVRServiceManager.STREAM_TASK_EXECUTOR);
                }
            }
            // Cancelled whether or not it was replaced.
            task.cancel(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Created when the fragment is constructed, so the restart runnable runs on that thread's
     * looper.
     */
    protected Handler mHandler = new Handler();
    Runnable mRestartStreamRunnable = new Runnable() {
        @Override
        public void run() {
            restartStream();
        }
    };

    public void stopStream() {
        try {
            // A pending delayed restart is dropped first so it cannot start tasks right after this
            // stop.
            mHandler.removeCallbacks(mRestartStreamRunnable);
            synchronized (mQVRStreamTaskMap) {
                for (Map.Entry<String, QVRStreamTask> entry : mQVRStreamTaskMap.entrySet()) {
                    QVRStreamTask qvrStreamTask = entry.getValue();
                    // Each task is detached from this fragment and its views before cancelling,
                    // and the retry counts are reset with the map.
                    qvrStreamTask.setDelegate(null);
                    qvrStreamTask.clearSurfaceViewList();
                    qvrStreamTask.cancel(true);
                }
                mQVRStreamTaskMap.clear();
                mMapReTryCount.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void postRestartStream() {
        try {
            // Removing before posting means repeated calls start streams only once, 3000 ms after
            // the last call.
            mHandler.removeCallbacks(mRestartStreamRunnable);
            mHandler.postDelayed(mRestartStreamRunnable, 3000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void restartStream() {
        try {
            // Every start begins from an empty task map and zero retry counts.
            stopStream();
            try {
                int channelCount = getChannelCountOnFrame();
                // For multi-cell pages hosted in MultiCameraActivity, the activity's stream mode
                // picks mStream before any task is created.
                if (channelCount > 1) {
                    FragmentActivity activity = getActivity();
                    if (activity instanceof MultiCameraActivity) {
                        setMultiStreamMode(((MultiCameraActivity) activity).getMultiStreamMode());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            synchronized (mQVRStreamTaskMap) {
                for (Map.Entry<Integer, QVRChannelEntry> entry : mChannelEntryMap.entrySet()) {
                    QVRChannelEntry channel = entry.getValue();
                    final QVideoSurfaceView videoSurfaceView = getSurfaceView(entry.getKey());
                    if (videoSurfaceView != null && channel != null) {
                        FragmentActivity activity = getActivity();
                        // In MultiCameraActivity the activity replaces the delegate set by
                        // updateStatus, and the current scale type is reapplied.
                        if( (activity != null) && (activity instanceof MultiCameraActivity)){
                            videoSurfaceView.setDelegateParam(channel);
                            videoSurfaceView.setDelegate((MultiCameraActivity)activity);
                            videoSurfaceView.setScaleType(mScaleType);
                        }
                        if (channel.isLiveAuthentication() == true) {
                            try {
                                // Shows a cached still for the channel while the live stream
                                // connects; the callback only replaces the image when a bitmap
                                // came back.
                                mQVRServiceManager.getCameraLiveCacheImage(entry.getValue().getGUID(), null, new GetCacheImageInterface() {
                                    @Override
                                    public void notifyGetCacheImage(String channelGUID, long frames, Bitmap bitmap, Object obj) {
                                        if (bitmap != null) {
                                            videoSurfaceView.setImageBitmap(bitmap);
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Handle stream.
                            if (mQVRStreamTaskMap.get(channel.getGUID()) != null) {
                                // Re-use
                                QVRStreamTask qvrStreamTask = mQVRStreamTaskMap.get(channel.getGUID());
                                qvrStreamTask.addSurfaceView(videoSurfaceView);
                            } else {
                                // New
                                QVRStreamTask qvrStreamTask = new QVRStreamTask(channel, mStream, true, this);
                                qvrStreamTask.addSurfaceView(videoSurfaceView);
                                qvrStreamTask.setDelegate(this);
                                qvrStreamTask.executeOnExecutor(mQVRServiceManager.FULL_TASK_EXECUTOR);
                                // The tag equals the GUID so that restartStream(task) can find
                                // this task in the map later.
                                qvrStreamTask.setCustomTAG(channel.getGUID());
                                qvrStreamTask.setRenderAudio(videoSurfaceView.isFocused());
                                mQVRStreamTaskMap.put(channel.getGUID(), qvrStreamTask);
                            }
                        } else {
                            // Channels without live authorization get no task, only the
                            // denied-authorization image.
                            videoSurfaceView.setImageResource(R.drawable.ic_auth_deny_large);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /////////////////////////////////////////////////////////////////////

    public int getChannelCountOnFrame() {
        // Zero before a layout is set, which makes multi-stream selection, getMainChannel and
        // getSnapshot skip their work.
        if (mMatrixViewInfo == null) {
            return 0;
        }
        return mMatrixViewInfo.getCellCount();
    }


    public QVRChannelEntry getMainChannel() {
        try {
            // Defined only for single-cell pages; multi-cell pages return null.
            if (getChannelCountOnFrame() == 1) {
                String channelGUID = mMatrixViewInfo.getChannelGUIDFromCell(0);
                QVRChannelEntry channel = mQVRServiceManager.getChannel(channelGUID);
                return channel;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void setVideoWindowsVisible(boolean isVisible) {
        // Showing defers streaming through the delayed restart, while hiding stops at once and
        // also clears focus so no hidden surface keeps audio.
        if (isVisible) {
            postRestartStream();
        } else {
            stopStream();
        }
        for (Map.Entry<Integer, QVRChannelEntry> entry : mChannelEntryMap.entrySet()) {
            QVideoSurfaceView surfaceView = getSurfaceView(entry.getKey());
            if (surfaceView != null) {
                if (isVisible == false) {
                    surfaceView.setFocused(false);
                }
                surfaceView.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    public void setFocused(View focusedView) {
        // control surfaceViews.
        for (Map.Entry<Integer, QVRChannelEntry> entry : mChannelEntryMap.entrySet()) {
            try {
                QVideoSurfaceView surfaceView = getSurfaceView(entry.getKey());
                QVideoView videoView = getVideoView(entry.getKey());
                if (surfaceView != null && videoView != null) {
                    // Compares by identity: only the surface that is the given view gets focus,
                    // and all others lose it.
                    if (surfaceView == focusedView) {
                        surfaceView.setFocused(true);
                    } else {
                        surfaceView.setFocused(false);
                    }
                    videoView.invalidate();
                    videoView.forceLayout();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // control stream task.
        synchronized (mQVRStreamTaskMap) {
            for (Map.Entry<String, QVRStreamTask> entry : mQVRStreamTaskMap.entrySet()) {
                try {
                    QVRStreamTask qvrStreamTask = entry.getValue();
                    boolean focused = false;
                    // A task renders audio only when at least one of its surfaces is focused,
                    // matching the rule used when tasks are created.
                    for (QVideoSurfaceView surfaceView : qvrStreamTask.getSurfaceViewList()) {
                        if (surfaceView.isFocused()) {
                            focused = true;
                            break;
                        }
                    }
                    qvrStreamTask.setRenderAudio(focused);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    public Bitmap getSnapshot() {
        try {
            // A snapshot is only taken on a single-cell page after a frame has arrived; in every
            // other case it returns null.
            if (getChannelCountOnFrame() == 1) {
                if (mGotFrame) {
                    QVideoSurfaceView surfaceView = getSurfaceView(0);
                    Bitmap bitmap = surfaceView.getImageBitmap();
                    return bitmap;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
