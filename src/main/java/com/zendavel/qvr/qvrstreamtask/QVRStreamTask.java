/*
 * Fetches one live or playback video stream over HTTP(S), splits it into frame headers, decodes
 * them on a worker thread and draws the results on surface views. doInBackground claims the
 * playback session, builds the URL (through a center route or the station session), checks for a
 * 200 response and hands the body to parseStream. parseStream starts the decode and render
 * threads, then queues video headers into listFrames and decodes audio inline. The decode thread
 * takes headers from listFrames, either PTS-paced for live or gated by the catch-up check for
 * playback, and feeds FFMpegDecoder. The decoder calls notifyReceiveBitmap, which fills
 * mRenderQueue, and the render thread drains that queue onto every surface view. Both loops stop
 * only when bCanceledThread is set, and the lifecycle callbacks interrupt the threads and close
 * the decoders.
 */
package com.zendavel.qvr.qvrstreamtask;

import android.os.Build;
import android.util.Log;

import com.zendavel.qdk.qtshttp.QtsHttpSession;
import com.zendavel.qvr.async.StreamWorker;
import com.zendavel.qvr.common.CommonResource;
import com.zendavel.qvr.common.SensitiveUrlSanitizer;
import com.zendavel.qvr.decoder.Codec;
import com.zendavel.qvr.decoder.FFMpegDecoder;
import com.zendavel.qvr.decoder.QVRMediaFrameHeader;
import com.zendavel.qvr.decoder.QVRMediaRenderFrame;
import com.zendavel.qvr.fisheye.Dewarp;
import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;
import com.zendavel.qvr.qtshttp.qvrstation.QVRStation;
import com.zendavel.qvr.service.QVRServiceManager;
import com.zendavel.qvr.uicomponent.QVideoSurfaceView;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.HttpsURLConnection;

/**
 * Base stream task that fetches one QVR live/playback stream URL,
 * parses the binary frame protocol, decodes frames via
 * {@link FFMpegDecoder} on a background thread, and renders
 * decoded frames to {@link QVideoSurfaceView}s.
 */
public class QVRStreamTask extends StreamWorker implements FFMpegDecoder.FFMpegDecoderDelegate {

    public static final String TAG = "QVRStreamTask";

    /** Read buffer size for the stream socket. */
    private static final int SOCKET_READ_BUFFER = 64 * 1024;

    /**
     * Re-anchor the paced drain when a frame is more than this many ms overdue.
     */
    private static final long PACE_DRIFT_REANCHOR_MS = 2000;

    /**
     * Singleton that supplies the station and its session, the context for HTTPS setup, and the
     * user-action log publishing.
     */
    private QVRServiceManager mQVRServiceManager = QVRServiceManager.getInstance();
    private Object mCustomTAG = null;
    private boolean enableAudio = false;
    /**
     * Volatile because the task thread writes it while the decode and render threads poll it. Once
     * it is true, both loops leave at their next check.
     */
    private volatile boolean bCanceledThread = false;
    private final boolean bSupport265 = true;
    private boolean renderAudio = true;
    /**
     * Hardware decode request. It is read into each new Codec and into the video decoder when that
     * decoder is created. Large frames on some device models and the decoder's fallback callback
     * both clear it.
     */
    private boolean bHWDecodeEnable = false;
    /**
     * True when the device model name starts with "TAS". decodeFrame uses it to turn off hardware
     * decode for large non-q265 frames.
     */
    private final boolean bIsTAS = Build.MODEL.startsWith("TAS");

    /**
     * The render thread iterates this list under the list's own monitor. addSurfaceView and
     * clearSurfaceViewList lock the same monitor, so they wait while a frame is being drawn.
     */
    private ArrayList<QVideoSurfaceView> mSurfaceViewList = new ArrayList<>();
    private FFMpegDecoder ffmpegVideoDecoder = null;
    private FFMpegDecoder ffmpegAudioDecoder = null;

    /**
     * Queue between the parser thread, which adds parsed video headers, and the decode thread,
     * which removes them. Every access locks this list. The pacing and catch-up state is also
     * reset under the same lock.
     */
    protected final ArrayList<QVRMediaFrameHeader> listFrames = new ArrayList<>();
    /**
     * Decoded frames travel from the decoder callback to the render thread through this queue. It
     * is capped at MAX_RENDER_QUEUE_SIZE by evicting the oldest frame.
     */
    protected final ArrayList<QVRMediaRenderFrame> mRenderQueue = new ArrayList<>();
    private Thread mDecodeThread = null;
    private Thread mRenderThread = null;
    /**
     * Counts negative decode results since the last delivered bitmap. After 30 of them, each
     * further failure reports a decode error and cancels the task.
     */
    private int mErrorCount = 0;
    /**
     * Rebuilt from each decoded video frame's FCC. getMaxFrameCount reads it, so the queue limit
     * follows the most recent video codec.
     */
    private Codec mCodec = new Codec("");
    /** Track playback/live mode. */
    private boolean isPlayback = false;
    /**
     * Set by the first video frame that is queued. In playback it separates a normal end (empty
     * frame after data) from an error (empty frame before any data).
     */
    private boolean isGotFrame = false;
    /**
     * Stream selector. Values of 100 or more request qlive.cgi with resolution mStream % 100, so
     * 102 becomes resolution 2. Smaller values go to getstream.cgi as stream_id.
     */
    private int mStream = 0;
    /**
     * True while waiting for the next keyframe after the frame buffer
     * was cleared, so stale delta frames from the old GOP are discarded.
     */
    private boolean waitForKeyFrame = true;

    private long currentTime = 0;
    /**
     * Wall time at which the decode thread last dequeued a frame, or 0 before the first poll. The
     * 60 s stall check measures from this value.
     */
    private long mLastGotStreamTime = 0;

    /**
     * Start of the current 30 s statistics window, or 0 before the first frame. The bps value and
     * the render thread's frame interval are both measured from it.
     */
    protected long recordTime = 0;
    protected double  bps = 0;

    /**
     * Bytes counted in the current window, including each frame's header bytes.
     */
    protected long    dataSizeCount = 0;
    /**
     * Starts at 1 so the render thread's division by it can never be by zero. It resets to 1
     * whenever the window restarts.
     */
    protected long    fpsFrameCount = 1;

    /**
     * Set when the response is not 200. It stops onPostExecute from also sending notifyStreamEnd.
     */
    private boolean bError = false;
    private boolean bPlaybackEnd = false;
    /**
     * One-shot guard, so notifyStreamTooSlow fires at most once per task.
     */
    private boolean bSendTooSlow = false;
    /**
     * Updated by the decoder through notifyFisheyeChange and sent along with every stream info
     * report.
     */
    protected Dewarp.MountType mStreamFisheyeMountType = Dewarp.MountType.MT_UNKNOWN;
    /**
     * Full request URL, including the session id. Logs only show it through safeStreamUrl, and it
     * is also handed to each decoder.
     */
    private String mStrUrl = "";
    /**
     * Stays -1 until a response code is read, and also stays -1 if reading the code was
     * interrupted.
     */
    private int nResponseCode = -1;
    /**
     * Id of the thread that ran checkLocker. removeLocker only deletes a map entry holding this
     * id, so one task cannot release another task's claim on the same session.
     */
    protected long mThreadID = -1;
    /**
     * One-shot flag. PublishLogs clears it, so the log is published once, at the first rendered
     * frame.
     */
    protected boolean mNeedPublishLog = false;
    private int MAX_RENDER_QUEUE_SIZE = 2;
    /** PTS-paced buffer length in ms (0 = pacing disabled). See {@link #setPtsPacedBuffer}. */
    private volatile long mTargetBufferMs = 0;
    /**
     * Pacing anchor. While anchored, a frame with PTS p is due at mPaceWallAnchor + (p -
     * mPacePtsAnchor).
     */
    private boolean mPaceAnchored = false;
    private long mPaceWallAnchor = 0;
    private long mPacePtsAnchor = 0;
    /** Wall time (ms) at which the current pre-buffer accumulation started — 0 = not accumulating. */
    private long mPaceBufferingSinceMs = 0;
    /** True while the paced drain found the queue empty. */
    private boolean mPaceUnderrun = false;
    /** Detector for playback decode that can't keep up with the timeline — see {@link DecodeCatchUpGate}. */
    protected final DecodeCatchUpGate mCatchUp = new DecodeCatchUpGate();

    private final QVRChannelEntry mQVRChannelEntry;
    private QVRStreamTaskDelegate mDelegate;
    /**
     * Playback session id. The live constructor never sets it, so checkLocker and removeLocker do
     * nothing for live tasks.
     */
    private String mSessionPlayback;
    /**
     * Static lock and map shared by every task in the process. The map links a playback session id
     * to the thread id of the task fetching it.
     */
    protected static Lock mMapPlaybackSessionThreadLocker = new ReentrantLock();
    protected static Map<String, Long> mMapPlaybackSessionThread = new HashMap<>();

    /**
     * Callbacks run on whichever thread triggers them: the task thread, the parser, the decode
     * thread or the render thread. Implementations must handle being called off the main thread.
     */
    public interface QVRStreamTaskDelegate {
        public void notifyStreamEnd(QVRStreamTask task, boolean bCancelled);
        /**
         * Called from the render thread once per surface view for every rendered frame.
         */
        public void notifyStreamInfo(QVRChannelEntry qVRChannelEntry, int frameWidth, int frameHeight, long frameTime, float fps, double bps, Codec codec, Dewarp.MountType type, QVideoSurfaceView sv) ;
        public void notifyStreamAudio();
        /**
         * Sent once when the decode thread has found no frame for more than 60 s.
         */
        public void notifyStreamTooSlow(QVRChannelEntry qVRChannelEntry, QVRStreamTask task);

        public void notifyError(QVRChannelEntry qVRChannelEntry, QVRStreamTask task) throws Exception;
        /**
         * Sent for each AV1 video frame (qAV1 or wAV1), none of which are decoded.
         */
        public void notifySWUnSupported(QVRChannelEntry qVRChannelEntry, QVRStreamTask task);
        public void notifyHWUnSupported(QVRChannelEntry qVRChannelEntry, QVRStreamTask task);
        public void notifyImageTooBig(QVRChannelEntry qVRChannelEntry, QVRStreamTask task);

        public void notifySameSessionError(String session, QVRStreamTask task);
        /**
         * Sent once 30 decode failures have piled up without any bitmap in between. The task is
         * cancelled right after.
         */
        public void notifyDecodeError(QVRChannelEntry qVRChannelEntry, QVRStreamTask task);

        /** Playback decode falls behind the timeline. Default no-op. */
        default void notifyDecodeTooSlow(QVRChannelEntry qVRChannelEntry, QVRStreamTask task) {}

    }

    public QVRStreamTask(QVRChannelEntry collection, int nStream, boolean bEnableAudio, QVRStreamTaskDelegate delegate){
        super();
        mQVRChannelEntry = collection;
        int stream = nStream;
        // Indices of 100 or more are kept as given. A smaller index the channel lacks falls back
        // to 0, so asking for stream 2 on a channel without it gives stream 0.
        if(nStream >= 100) {
            stream = nStream;
        }else if(!mQVRChannelEntry.hasStream(stream)) {
            stream = 0;
        }
        mStream = stream;

        // Audio needs both the caller's request and the channel's audio authentication.
        enableAudio = bEnableAudio && mQVRChannelEntry.isAudioAuthentication();
        mDelegate = delegate;
        mStreamFisheyeMountType = Dewarp.MountType.MT_UNKNOWN;

        mNeedPublishLog = mQVRServiceManager.isSupportUserActionLog();
    }

    /**
     * Playback constructor. mStream stays 0, so playback tasks share the stream key suffix _0.
     */
    public QVRStreamTask(QVRChannelEntry collection, String session, boolean bEnableAudio, QVRStreamTaskDelegate delegate) {
        super();
        mQVRChannelEntry = collection;

        mSessionPlayback = session;
        enableAudio = bEnableAudio && mQVRChannelEntry.isAudioAuthentication();
        mDelegate = delegate;
        isPlayback = true;
        mStreamFisheyeMountType = Dewarp.MountType.MT_UNKNOWN;

        mNeedPublishLog = mQVRServiceManager.isSupportUserActionLog();
    }

    public int getResponseCode() {
        return nResponseCode;
    }

    /**
     * Takes effect at the next insert. With 0, each new frame is evicted right away and nothing is
     * rendered.
     */
    public void setMaxRenderQueueSize(int size) {
        MAX_RENDER_QUEUE_SIZE = size;
    }

    /**
     * Enables PTS-paced decoding for live streams.
     *
     * <p>When {@code bufferMs > 0} the decode loop first buffers frames spanning
     * {@code bufferMs} of frame time, then releases each frame once its PTS
     * ({@code QVRMediaFrameHeader.llTime}) is due against a wall-clock anchor.
     * {@code 0} disables pacing and frames are taken in FIFO order.
     */
    public void setPtsPacedBuffer(long bufferMs) {
        // Volatile because the decode thread reads it on every loop. Pacing applies only to live
        // tasks, because the decode loop ignores it when isPlayback is true.
        mTargetBufferMs = bufferMs;
    }

    /** Maximum time to accumulate the pre-buffer before releasing frames anyway. */
    private static final long PACE_PREBUFFER_TIMEOUT_MS = 4_000;

    /** Minimum number of queued frames for the pre-buffer to count as filled. */
    private static final int PACE_MIN_PREBUFFER_FRAMES = 2;

    /**
     * Pops the next frame when its PTS is due, else returns null so the caller
     * waits. Frames are held until the pre-buffer spans the target (or the
     * pre-buffer timeout passes), then paced against the anchor.
     *
     * @return the due frame, or null (wait).
     */
    private QVRMediaFrameHeader takePacedFrame() {
        // Holding the listFrames lock keeps parser inserts and CleanFrameBuffer resets from
        // interleaving with the anchor updates below.
        synchronized (listFrames) {
            if (listFrames.isEmpty()) {
                // Nothing to present: re-buffer from scratch at the next frame.
                mPaceAnchored = false;
                mPaceBufferingSinceMs = 0;
                // Tells the decode loop that the queue is empty rather than merely not due, so the
                // loop runs its stall detection.
                mPaceUnderrun = true;
                return null;
            }
            mPaceUnderrun = false;
            long pts = listFrames.get(0).llTime;
            long now = System.currentTimeMillis();
            if (!mPaceAnchored) {
                // Pre-buffer test. With a 500 ms target and queued PTS values 1000, 1040, …, 1520,
                // the span is 520 ms across at least 2 frames, so the anchor is set to (now,
                // 1000).
                long span = listFrames.get(listFrames.size() - 1).llTime - pts;
                if (mPaceBufferingSinceMs == 0) {
                    mPaceBufferingSinceMs = now;
                }
                boolean enough = span >= mTargetBufferMs && listFrames.size() >= PACE_MIN_PREBUFFER_FRAMES;
                // After 4 s of accumulating without reaching the target, the anchor is set anyway,
                // so a stream whose frames span less than bufferMs still plays.
                boolean timedOut = (now - mPaceBufferingSinceMs) > PACE_PREBUFFER_TIMEOUT_MS;
                if (!enough && !timedOut) {
                    return null; // still accumulating
                }
                mPaceAnchored = true;
                mPaceBufferingSinceMs = 0;
                mPaceWallAnchor = now;
                mPacePtsAnchor = pts;
            }
            // Frames without a timestamp or predating the anchor release immediately.
            if (pts <= 0 || pts < mPacePtsAnchor) {
                return listFrames.remove(0);
            }
            // With anchor (wall 10000, PTS 1000), a frame at PTS 1200 is due at 10200. At now =
            // 10150, wait is 50, so null is returned and the loop retries in 1 ms.
            long due = mPaceWallAnchor + (pts - mPacePtsAnchor);
            long wait = due - now;
            if (wait <= 0) {
                // Frame is far overdue: re-anchor so pacing resumes from now.
                if (wait < -PACE_DRIFT_REANCHOR_MS) {
                    mPaceWallAnchor = now;
                    mPacePtsAnchor = pts;
                }
                return listFrames.remove(0);
            }
            return null;
        }
    }

    public void setAudioEnable(boolean enable){
        try {
            // Affects only audio frames parsed after the change. The audio flag in a getstream.cgi
            // URL is fixed when the connection is made.
            enableAudio = enable && mQVRChannelEntry.isAudioAuthentication() ? true : false;
        }catch (Exception ignore){
            ignore.printStackTrace();
        }
    }
    public Object getCustomTAG() {
        return mCustomTAG;
    }

    public void setCustomTAG(Object mCustomTAG) {
        this.mCustomTAG = mCustomTAG;
    }

    public void setRenderAudio(boolean render){
        renderAudio = render;
    }
    public QVRChannelEntry getChannelInformation() {
        return mQVRChannelEntry;
    }

    /**
     * May be called from any thread. Already decoded frames in mRenderQueue are left alone and
     * still get rendered.
     */
    public void CleanFrameBuffer(){
        synchronized (listFrames) {
            listFrames.clear();
            waitForKeyFrame = true; // Force keyframe wait so stale deltas can't feed new decoder state
            // Re-anchor the paced drain on the next frame.
            mPaceAnchored = false;
            mPaceBufferingSinceMs = 0;
            // A reset drops frames, so judge the catch-up state from scratch.
            mCatchUp.reset();
        }
    }

    public void setHWDecodeEnable(boolean hw) {
        bHWDecodeEnable = hw;
    }

    public void setSurfaceViewList(ArrayList<QVideoSurfaceView> surfaceViews){
        // Stores the caller's list object, so later addSurfaceView and clearSurfaceViewList calls
        // change that same list.
        synchronized (mSurfaceViewList){
            mSurfaceViewList = surfaceViews;
        }
    }

    public ArrayList<QVideoSurfaceView> getSurfaceViewList() {
        return mSurfaceViewList;
    }

    public void addSurfaceView(QVideoSurfaceView sv) {
        synchronized (mSurfaceViewList) {
            // A null view is ignored.
            if(sv != null) {
                mSurfaceViewList.add(sv);
            }
        }
    }

    public void clearSurfaceViewList() {
        synchronized (mSurfaceViewList) {
            mSurfaceViewList.clear();
        }
    }
    public void setDelegate(QVRStreamTaskDelegate delegate){
        mDelegate = delegate;
    }

    public int getStreamIdx() {
        return mStream;
    }

    /**
     * Takes queued frames (paced or FIFO) and decodes them until the task is
     * cancelled, then closes the decoders.
     */
    protected Runnable DecodeRunnable = new Runnable() {
        // Runs on the thread started by startDecodeAndRenderThreads. Interrupting it only breaks a
        // sleep, because the InterruptedException is swallowed; the loop ends only when
        // bCanceledThread is set.
        @Override
        public void run(){
            while(true) {
                try {
                    if(bCanceledThread) {
                        break;
                    }
                    QVRMediaFrameHeader qVRMediaFrameHeader = null;
                    try {
                        // Paced path only for live tasks with a positive buffer target. Otherwise
                        // frames are taken in FIFO order.
                        if (mTargetBufferMs > 0 && !isPlayback) {
                            // Paced path (see setPtsPacedBuffer): null = nothing due yet,
                            // or the queue ran dry — in the latter case fall through to
                            // the stream-stall detection below.
                            qVRMediaFrameHeader = takePacedFrame();
                            // A null result while frames are still queued just means nothing is
                            // due yet. The loop waits 1 ms without touching the stall timer.
                            if (qVRMediaFrameHeader == null && !mPaceUnderrun) {
                                Thread.sleep(1);
                                continue;
                            }
                        } else {
                            synchronized (listFrames) {
                                if (listFrames.size() > 0)
                                    qVRMediaFrameHeader = listFrames.remove(0);
                            }
                        }
                        if (qVRMediaFrameHeader == null && !bCanceledThread) {
                            Thread.sleep(1);

                            long now = System.currentTimeMillis();
                            // Stall detection. If no frame ever arrives, the first empty poll
                            // seeds mLastGotStreamTime, and notifyStreamTooSlow fires about 60 s
                            // later.
                            long timeout = (mLastGotStreamTime > 0) ? (now - mLastGotStreamTime) : 0;
                            if (!bSendTooSlow && mLastGotStreamTime > 0 && timeout > 60000) {
                                bSendTooSlow = true;
                                if (mDelegate != null) {
                                    mDelegate.notifyStreamTooSlow(mQVRChannelEntry, QVRStreamTask.this);
                                    Log.d(TAG, "notifyStreamTooSlow Channel : " + (mQVRChannelEntry.getChannelOrder() + 1));
                                }
                            }
                            if (mLastGotStreamTime == 0) {
                                mLastGotStreamTime = now;
                            }
                            continue;
                        }
                        // The stall timer is reset for every dequeued frame, including ones the
                        // catch-up gate then drops.
                        mLastGotStreamTime = System.currentTimeMillis();
                        if (!acceptForDecode(qVRMediaFrameHeader)) {
                            continue; // stale playback frame — catch-up drop (see acceptForDecode)
                        }
                        onBeforeDecodeFrame(qVRMediaFrameHeader);
                        decodeFrame(qVRMediaFrameHeader);
                        // Counts every frame passed to decode, failed ones included. The render
                        // thread's fps estimate is based on this count.
                        fpsFrameCount++;

                    } catch (Exception e) {
                        // Exceptions from decoding or delegate calls are swallowed so the loop
                        // keeps running.
                        continue;
                    }
                } catch (Exception e) {

                }
            }

            // Closes both decoders on the decode thread after the loop exits. onPostExecute,
            // onCancelled and finalize also close them when they are still set.
            try {
                if(ffmpegVideoDecoder != null) {
                    ffmpegVideoDecoder.Close();
                    ffmpegVideoDecoder = null;
                }
                if(ffmpegAudioDecoder != null) {
                    ffmpegAudioDecoder.Close();
                    ffmpegAudioDecoder = null;
                }
            } catch (Exception e) {
            }
        }
    };
    /**
     * Drains the render queue, draws each decoded frame to every surface view
     * and reports the stream info to the delegate.
     */
    protected Runnable RenderRunnable = new Runnable() {

        // Runs on its own thread. Unlike the decode loop, an interrupt during the 1 ms sleep ends
        // this loop at once through the outer catch.
        @Override
        public void run() {
            try {
                while (!bCanceledThread) {
                    // Average frame interval since recordTime, used for the reported fps.
                    long frameTiming = (System.currentTimeMillis() - recordTime) / fpsFrameCount;
                    QVRMediaRenderFrame qVRMediaRenderFrame = null;
                    synchronized (mRenderQueue) {
                        if (mRenderQueue.size() > 0)
                            qVRMediaRenderFrame = mRenderQueue.remove(0);
                    }

                    if (qVRMediaRenderFrame != null) {
                        try {
                            if (mNeedPublishLog) {
                                // Publishes the user-action log once, at the first rendered frame,
                                // because PublishLogs clears mNeedPublishLog.
                                PublishLogs();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        synchronized (mSurfaceViewList){
                            try {
                                for (QVideoSurfaceView sv : mSurfaceViewList) {
                                    try {
                                        if (bCanceledThread) {
                                            break;
                                        }
                                        // Every view receives the same bitmap and timestamp. A
                                        // failure on one view is skipped so the remaining views
                                        // still draw.
                                        sv.setImageBitmap(qVRMediaRenderFrame.mImage , true, qVRMediaRenderFrame.llTime);
                                        if (mDelegate != null) {
                                            try {
                                                mDelegate.notifyStreamInfo(mQVRChannelEntry, qVRMediaRenderFrame.dwWidth, qVRMediaRenderFrame.dwHeight, qVRMediaRenderFrame.llTime, calculateFps(frameTiming) , bps, mCodec, mStreamFisheyeMountType, sv);
                                            } catch (Exception ignore) {}
                                        }

                                    }catch (Exception e) {
                                        continue;
                                    }
                                }
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                    }
                    Thread.sleep(1);
                }
            }catch (java.lang.InterruptedException e) {}
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected Void doInBackground(Void... params) {
        // For playback, a session already held by another task gets notifySameSessionError, and
        // this task returns without calling removeLocker, since the claim belongs to the other
        // task.
        boolean isAlreadyGetting = checkLocker();
        if (isAlreadyGetting) {
            Log.e(TAG , "notifySameSessionError " + mSessionPlayback);
            if(mDelegate != null) {
                mDelegate.notifySameSessionError(mSessionPlayback, this);
            }
            return null;
        }

        boolean hasException = false;
        URLConnection conn = null;
        try {
            // Gives the fetch thread display-level priority so reading the stream keeps up with
            // rendering.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);

            String url = null;

            // Center mode: resolve the stream URL through the autonomy serving this channel.
            if (com.zendavel.qvr.center.CenterSessionStore.isLoggedIn()) {
                com.zendavel.qvr.center.CenterSession centerSession = com.zendavel.qvr.center.CenterSessionStore.get();
                com.zendavel.qvr.center.CenterAutonomy target = null;
                if (isPlayback) {
                    target = com.zendavel.qvr.center.CenterPlaybackSessions.find(mSessionPlayback);
                    if (target == null && mQVRChannelEntry != null) {
                        target = com.zendavel.qvr.center.CenterTopology.findAutonomyByChannelGuid(mQVRChannelEntry.getGUID());
                    }
                } else if (mQVRChannelEntry != null) {
                    target = com.zendavel.qvr.center.CenterTopology.findAutonomyByChannelGuidAt(
                            mQVRChannelEntry.getGUID(), System.currentTimeMillis());
                }
                // Skip an unreachable autonomy and fall back to the home-server path.
                if (target != null && !com.zendavel.qvr.center.CenterTopology.isAutonomyReachable(target.key())) {
                    Log.d(TAG, "Center stream skipped, sub unreachable autonomy=" + target.key());
                    target = null;
                }
                // A center URL is built only when a target, a center session and its server are
                // all present. Otherwise url stays null and the station path is used.
                if (target != null && centerSession != null && centerSession.server != null) {
                    if (isPlayback) {
                        url = com.zendavel.qvr.center.CenterStreamUrls.playbackStream(
                                centerSession.server, target, mSessionPlayback);
                        Log.d(TAG, "Center playback URL " + SensitiveUrlSanitizer.sanitize(url));
                    } else {
                        // Same mapping as the direct URLs: 102 becomes resolution 2, and 1 stays
                        // 1.
                        int liveResolution = mStream >= 100 ? (mStream % 100) : mStream;
                        url = com.zendavel.qvr.center.CenterStreamUrls.liveStream(
                                centerSession.server, target,
                                mQVRChannelEntry.getGUID(), liveResolution);
                        Log.d(TAG, "Center live URL " + SensitiveUrlSanitizer.sanitize(url));
                    }
                }
            }
            // With a center URL, the station and its session become optional. The checks below
            // only abort when neither route is available.
            final boolean bUseCenter = url != null;

            String proto = "https";

            QVRStation qvrStation;
            // Uses the channel's parent server when it names one, and the default station
            // otherwise or when that lookup returns null.
            if (mQVRChannelEntry != null && mQVRChannelEntry.getParentServerUID() != null && !mQVRChannelEntry.getParentServerUID().isEmpty()) {
                qvrStation = mQVRServiceManager.getQVRStation(mQVRChannelEntry.getParentServerUID());
            }
            else {
                qvrStation = mQVRServiceManager.getQVRStation();
            }
            if (qvrStation == null) {
                qvrStation = mQVRServiceManager.getQVRStation();
            }

            // Returning here still triggers onPostExecute. Since bError is false and the task is
            // not cancelled, the delegate then receives notifyStreamEnd.
            if(qvrStation == null && !bUseCenter){
                removeLocker();
                return null;
            }

            QtsHttpSession session = null;
            if(qvrStation != null) {
                session = qvrStation.getSession();
            }
            if(session == null && !bUseCenter){
                removeLocker();
                return null;
            }
            if (!bUseCenter && !session.isSecureConnection()) {
                proto = "http";
            }
            int port = 0;
            if (!bUseCenter) {
                // Uses the SSL port for secure sessions and the plain port otherwise, matching the
                // protocol picked above.
                port = session.getPortNum();
                if (session.isSecureConnection()) {
                    port = session.getSSLPortNum();
                }
            }
            if (bUseCenter) {
                mStrUrl = url;
            } else if (!isPlayback) {
                if(mStream >= 100) {
                    // Live stream with index 100 or more goes through qlive.cgi with resolution =
                    // mStream % 100. Smaller indices go through getstream.cgi, which also carries
                    // the audio flag.
                    mStrUrl = String.format(Locale.US,  "%s://%s:%d/%s/apis/qlive.cgi?guid=%s&resolution=%d&%s=%s",
                            proto, session.getHostName(), port, qvrStation.getAPIRoot(), mQVRChannelEntry.getGUID(), mStream%100, qvrStation.getQAuthType(), session.getSID());
                }else {
                    mStrUrl = String.format(Locale.US, "%s://%s:%d/%s/streaming/getstream.cgi?%s=%s&ch_sid=%s&stream_id=%d&audio=%d&utc=1",
                            proto, session.getHostName(), port, qvrStation.getAPIRoot(), qvrStation.getQAuthType(), session.getSID(), mQVRChannelEntry.getGUID(), mStream, (enableAudio ? 1 : 0));
                }
            } else {
                // Playback streams the session given to the constructor through qplay.cgi.
                mStrUrl = String.format(Locale.US, "%s://%s:%d/%s/apis/qplay.cgi?ver=v1&cmd=get&session=%s&%s=%s",
                        proto, session.getHostName(), port, qvrStation.getAPIRoot(), mSessionPlayback, qvrStation.getQAuthType(), session.getSID());
            }

            Log.d(TAG , String.format("Start fetch %s stream thread %d", safeStreamUrl(), Thread.currentThread().getId()));

            conn = new URL(mStrUrl)
                    .openConnection();
            // Connection must open within 10 s. A read that stalls for 50 s fails with a timeout,
            // which ends the stream.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(50000);
            // Asks for identity encoding so the binary frame bytes arrive exactly as sent.
            conn.addRequestProperty("Cache-Control", "no-cache");
            conn.setRequestProperty("Content-Encoding", "identity");

            conn.setRequestProperty("Accept-Encoding","identity");

            conn.setRequestProperty("Accept-Encoding","identity");

            nResponseCode = -1;
            try {
                // HTTPS applies when the center URL opened an HttpsURLConnection or the station
                // session is secure. setConnectionPass configures the connection before
                // getResponseCode opens it.
                if ((bUseCenter && conn instanceof HttpsURLConnection) || (session != null && session.isSecureConnection())) {
                    CommonResource.setConnectionPass((HttpsURLConnection) conn, mQVRServiceManager.getContext());
                    nResponseCode = ((HttpsURLConnection) conn).getResponseCode();
                }else{
                    nResponseCode = ((HttpURLConnection) conn).getResponseCode();
                }
            } catch (InterruptedIOException e) {
            }

            if (nResponseCode == 200) {
                try {
                    // Blocks until the stream ends, fails or the task is cancelled. Decoding and
                    // rendering go on in their own threads meanwhile.
                    parseStream(conn.getInputStream());
                } catch (OutOfMemoryError ignore) {
                    Log.d(TAG, "parseStream: Out Of Memory Error");
                    System.gc();
                } catch (InterruptedIOException e) {
                    System.gc();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if(!isCancelled()) {
                    Log.e(TAG, "stream end : " + safeStreamUrl());
                }
            } else {
                // Marks the error so onPostExecute does not also send notifyStreamEnd.
                bError = true;
                if(mDelegate != null) {
                    mDelegate.notifyError(mQVRChannelEntry, this);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Link error : " + safeStreamUrl());
            hasException = true;
            e.printStackTrace();
        }

        if (hasException) {
            try {
                if(mDelegate != null) {
                    mDelegate.notifyError(mQVRChannelEntry, this);
                }
            } catch (Exception ignore) {
            }
        }
        if (conn instanceof HttpURLConnection) {
            ((HttpURLConnection) conn).disconnect();
        }
        // When the task was not cancelled, waits 1 s before setting bCanceledThread, so the decode
        // and render threads keep working through queued frames for that long.
        if(!isCancelled()) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ignore) { }
        }
        bCanceledThread = true;
        Log.d(TAG, String.format("End fetch stream %s thread %d", safeStreamUrl(), mThreadID));

        // Releases this task's playback session claim on every path that reached the fetch.
        removeLocker();
        return null;
    }

    protected void parseStream(InputStream stream) throws Exception , OutOfMemoryError {
        // Threads start before any frame is read, so decoding overlaps with parsing.
        startDecodeAndRenderThreads();
        if (stream != null) {
            // Playback responses start with two text lines and live responses with one. These must
            // be consumed before the binary frame headers begin.
            skipStreamPrefix(stream, (isPlayback()) ? 2 : 1);

            QVRMediaFrameHeader qVRMediaFrameHeader;
            // Wrapped only after the prefix is skipped, so the buffer starts exactly at the first
            // frame header.
            final DataInputStream dis = new DataInputStream(
                    new BufferedInputStream(stream, SOCKET_READ_BUFFER));

            while (!isCancelled()) {
                try {
                    qVRMediaFrameHeader = QVRMediaFrameHeader.readFrom(dis);
                } catch (EOFException eof) {
                    Log.d(TAG, "parseStream: stream closed");
                    return;
                } catch (IOException e) {
                    Log.e(TAG, "parseRawHeader Error");
                    mDelegate.notifyError(mQVRChannelEntry, this);
                    return;
                }

                // A header with no payload marks the end of playback, or an error if no frame came
                // before it. Live streams simply skip such headers.
                if (qVRMediaFrameHeader.FrameData == null) {
                    if (isPlayback) {
                        if (isGotFrame) {
                            bPlaybackEnd = true;
                            Log.e(TAG, "notifyStreamEnd");
                            mDelegate.notifyStreamEnd(this, isCancelled());
                            return;
                        } else {
                            Log.e(TAG, "notifyError");
                            mDelegate.notifyError(mQVRChannelEntry, this);
                            return;
                        }
                    }
                    continue;
                }

                // Frame payload plus the raw header bytes.
                updateStreamStats(qVRMediaFrameHeader.dwFrameSize + QVRMediaFrameHeader.HEADER_SIZE);

                enqueueFrame(qVRMediaFrameHeader);

                if (waitForKeyFrame && isPlayback) {
                    Log.d(TAG, String.format("waitForKeyFrame/Thread:%d Channel: %d Flag:%d timestamp: %d %s", Thread.currentThread().getId(), mQVRChannelEntry.getChannelOrder() + 1, qVRMediaFrameHeader.dwFlags, qVRMediaFrameHeader.llTime, mSessionPlayback));
                }
            }
        }
    }

    protected void decodeFrame(QVRMediaFrameHeader header) {
        // A header with an empty FCC is ignored.
        if(header == null || header.szFCC.isEmpty()){
            return;
        }
        String szFCC = header.szFCC;
        byte[] pBuffer;
        if(header.isVideoFrame()) {
            pBuffer = header.FrameData;
            if(!isCancelled()) {
                // AV1 frames are not decoded. The delegate is told on every such frame.
                if (szFCC.compareToIgnoreCase("qAV1") == 0 || szFCC.compareToIgnoreCase("wAV1") == 0) {
                    if (mDelegate != null) {
                        mDelegate.notifySWUnSupported(mQVRChannelEntry, this);
                    }
                }else{
                    mCodec = new Codec(szFCC,bHWDecodeEnable);
                    int nFill = 0;
                    try {
                        // On models whose name starts with "TAS", hardware decode is turned off
                        // for non-q265 frames over 1920x1080. It only matters before the video
                        // decoder is created, since that is where the flag is read.
                        if (bIsTAS &&
                                !szFCC.equalsIgnoreCase("q265")
                                && (header.dwWidth > 1920 || header.dwHeight > 1080)) {
                            Log.d(TAG, "Image Size = " + header.dwWidth + " x " + header.dwHeight);
                            bHWDecodeEnable = false;
                        }
                        // When the header reports reserved bytes, the frame data goes to Dewarp
                        // before decoding, which can change the fisheye mount type.
                        if (header.dwReserved > 0) {
                            Dewarp.ParseVideoFrameReservedData(header.FrameData);
                        }
                        // The video decoder is created lazily on the first video frame, with this
                        // task as its delegate. It is reused for all later frames.
                        if (ffmpegVideoDecoder == null) {
                            ffmpegVideoDecoder = new FFMpegDecoder(this, isPlayback, bHWDecodeEnable);
                            ffmpegVideoDecoder.setDecodeUrl(mStrUrl);
                            Log.d(TAG, "Channel " + (mQVRChannelEntry.getChannelOrder() + 1) + " ("
                                    + mQVRChannelEntry.getChannelName() + ") — FFmpeg decoder initialized (HWRequested="
                                    + bHWDecodeEnable + ", codec=" + szFCC + ") — the native log says whether HW actually opened");
                        }

                        // A negative return value counts as a decode failure. An exception leaves
                        // nFill at 0, so it is not counted.
                        nFill = ffmpegVideoDecoder.DecodeVideo(header);
                    } catch (OutOfMemoryError ignore) {
                        Log.d(TAG, "decodeFrame: Out Of Memory Error");
                    } catch (Exception e) {
                        Log.d(TAG, "Fourcc :" + szFCC);
                    }

                    if (nFill < 0) {
                        // If 30 failures have already piled up without a bitmap, the next failure
                        // notifies the delegate and cancels the task. The count restarts at 0
                        // whenever a bitmap arrives.
                        if (mErrorCount < 30) {
                            Log.d(TAG, "Error Count = " + mErrorCount);
                            ++mErrorCount;
                        } else {
                            Log.d(TAG, "notifyDecodeError : " + mErrorCount);
                            try {
                                if (mDelegate != null) {
                                    mDelegate.notifyDecodeError(mQVRChannelEntry, this);
                                }
                                cancel(true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }else {
            // Audio runs on the parser thread, because enqueueFrame calls decodeFrame directly.
            // Its decoder is created on first use, and only when renderAudio is on.
            try {
                pBuffer = header.FrameData;
                if (!isCancelled()) {
                    if (renderAudio) {
                        if (ffmpegAudioDecoder == null) {
                            ffmpegAudioDecoder = new FFMpegDecoder(this, isPlayback);
                            ffmpegAudioDecoder.setDecodeUrl(mStrUrl);
                        }

                        ffmpegAudioDecoder.DecodeAudio(pBuffer);

                        if (mDelegate != null) {
                            // Sent for every audio frame that is decoded.
                            mDelegate.notifyStreamAudio();
                        }
                    }
                }
            } catch (Exception ignore) { }
        }
    }

    @Override
    public void notifyReceiveBitmap(QVRMediaRenderFrame qVRMediaRenderFrame) {
        if(!isCancelled()) {
            try {
                if(qVRMediaRenderFrame.mImage != null) {
                    mErrorCount = 0;
                    synchronized (mRenderQueue) {
                        mRenderQueue.add(qVRMediaRenderFrame);
                        // When render can't keep up, evict the oldest queued frame.
                        if(mRenderQueue.size() > MAX_RENDER_QUEUE_SIZE) {
                            mRenderQueue.remove(0);
                        }
                    }
                }
            }catch (Exception e) { e.printStackTrace();}
        }
    }

    @Override
    public void notifyHWFallbackToSW() {
        Log.d(TAG, "Channel " + (mQVRChannelEntry.getChannelOrder() + 1) + " (" + mQVRChannelEntry.getChannelName()
                + ") — HW decode fell back to SW");
        // Later Codec objects, and any decoder created afterward, use software decode.
        bHWDecodeEnable = false;
        if (mDelegate != null) {
            mDelegate.notifyHWUnSupported(mQVRChannelEntry, this);
        }
    }

    @Override
    public void notifyFisheyeChange(Dewarp.MountType mt) {
        mStreamFisheyeMountType = mt;
    }

    // we want to know when the task completes.
    @Override
    protected void onPostExecute(Void aVoid) {
        // Sets bCanceledThread and interrupts both worker threads. notifyStreamEnd is sent here
        // only for an uncancelled task with no HTTP error whose playback end was not already
        // reported from parseStream.
        super.onPostExecute(aVoid);

        if(mDecodeThread != null){
            bCanceledThread = true;
            mDecodeThread.interrupt();
            mDecodeThread = null;
        }
        if(mRenderThread != null){
            mRenderThread.interrupt();
            mRenderThread = null;
        }

        if(!isCancelled()){
            if(mDelegate != null && bError == false && bPlaybackEnd == false) {
                mDelegate.notifyStreamEnd(this, isCancelled());
            }else{
                if(mDelegate != null && bError == false && bPlaybackEnd) {
                    try{
                        mDelegate.notifyError(mQVRChannelEntry, this);
                    }catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }

        // Closes the decoders on the main thread once the task is done.
        if(ffmpegVideoDecoder != null) {
            ffmpegVideoDecoder.Close();
            ffmpegVideoDecoder = null;
        }
        if(ffmpegAudioDecoder != null) {
            ffmpegAudioDecoder.Close();
            ffmpegAudioDecoder = null;
        }
    }

    @Override
    protected void onCancelled() {
        // Interrupts the threads without setting bCanceledThread. The decode loop keeps polling
        // until doInBackground sets the flag on its way out.
        if(mDecodeThread != null && !mDecodeThread.isInterrupted()) {
            mDecodeThread.interrupt();
            mDecodeThread = null;
        }
        if(mRenderThread != null && !mRenderThread.isInterrupted()) {
            mRenderThread.interrupt();
            mRenderThread = null;
        }

        if(ffmpegVideoDecoder != null) {
            ffmpegVideoDecoder.Close();
            ffmpegVideoDecoder = null;
        }

        if(ffmpegAudioDecoder != null) {
            ffmpegAudioDecoder.Close();
            ffmpegAudioDecoder = null;
        }
        super.onCancelled();
    }

    @Override
    protected void finalize() throws Throwable {
        // Sets the stop flag and turns off audio rendering before releasing the threads and
        // decoders.
        bCanceledThread = true;
        renderAudio = false;
        if(mDecodeThread != null) {
            mDecodeThread.interrupt();
            mDecodeThread = null;
        }
        if(mRenderThread != null) {
            mRenderThread.interrupt();
            mRenderThread = null;
        }

        if(ffmpegVideoDecoder != null) {
            ffmpegVideoDecoder.Close();
            ffmpegVideoDecoder = null;
        }
        if(ffmpegAudioDecoder != null) {
            ffmpegAudioDecoder.Close();
            ffmpegAudioDecoder = null;
        }

        try{
            System.gc();
        }catch(Exception e){e.printStackTrace();}
        super.finalize();
    }

    protected void startDecodeAndRenderThreads() {
        // Start threads that depend on stream data
        try{
            // Each thread is started only while its field is null, so repeated calls start nothing
            // new.
            if (mDecodeThread == null) {
                mDecodeThread = new Thread(DecodeRunnable);
                mDecodeThread.start();
            }
            if (mRenderThread == null) {
                mRenderThread = new Thread(RenderRunnable);
                mRenderThread.start();
            }
        }
        catch (Exception ignore) {

        } catch (OutOfMemoryError ignore) {
            Log.d(TAG, "startDecodeAndRenderThreads: Out Of Memory Error");
        }
    }


    /**
     * Reads one byte at a time from the raw stream, so no bytes past the last counted newline are
     * consumed. Empty lines count toward lineCount, and the loop stops early at end of stream or
     * on cancel.
     */
    protected void skipStreamPrefix(InputStream stream, int lineCount) throws Exception {
        byte[] oneByte = new byte[1];
        String ret = "";
        while(!isCancelled() && lineCount > 0 && stream.read(oneByte) != -1) {
            if (oneByte[0] == '\n') {
                if(ret.length() > 0) {
                    Log.d(TAG, String.format("parseStream: Ret = %s", ret));
                    ret = "";
                }
                lineCount--;
            } else {
                ret += (char) oneByte[0];
            }
        }
    }

    /**
     * Statistics use a 30 s window. 3,750,000 bytes over 10 s gives 3,750,000 × 8 / 10 = 3,000,000
     * bps. When the window rolls over, the count is cleared after this frame's bytes were added,
     * so the new window starts at zero.
     */
    protected void updateStreamStats(int frameByteCount) {
        dataSizeCount += frameByteCount;

        currentTime = System.currentTimeMillis();
        if (recordTime == 0) {
            recordTime = currentTime;
        } else if (currentTime - recordTime > 30 * 1000) {
            recordTime = currentTime;
            dataSizeCount = 0;
            fpsFrameCount = 1;
        }

        // Skips the bps update when no time has passed since recordTime, which would otherwise
        // divide by zero.
        if (currentTime > recordTime)
            bps = dataSizeCount * 8.0 / ((currentTime - recordTime) / 1000.0);
    }

    protected static void readFully(InputStream in, byte[] buf, int off, int len)
            throws Exception {
        // Loops over partial reads until len bytes land at buf[off..off+len). It throws
        // EOFException if the stream ends first.
        int done = 0;
        while (done < len) {
            int r = in.read(buf, off + done, len - done);
            if (r < 0) {
                throw new EOFException("Unexpected end of stream");
            }
            done += r;
        }
    }

    protected void enqueueFrame(QVRMediaFrameHeader qVRMediaFrameHeader) {
        if (qVRMediaFrameHeader == null) {
            return;
        }
        synchronized (listFrames) {
            // Frames parsed after cancellation are dropped.
            if (isCancelled()) {
                return;
            }
            //clean old buffer
            if (listFrames.size() > getMaxFrameCount()) {
                // Priority-evict: keep keyframes, drop non-keyframes to free space.
                int before = listFrames.size();
                Iterator<QVRMediaFrameHeader> iter = listFrames.iterator();
                while (iter.hasNext()) {
                    QVRMediaFrameHeader f = iter.next();
                    if (!f.isKeyFrame()) iter.remove();
                }
                int dropped = before - listFrames.size();
                // If only keyframes remain and still over limit, just clear all.
                if (listFrames.size() > getMaxFrameCount() * 3 / 4) {
                    listFrames.clear();
                    if (mQVRChannelEntry != null)
                        Log.d(TAG, "Channel : " + (mQVRChannelEntry.getChannelOrder() + 1)
                                + " Frame Queue is Full, Clean All (" + getMaxFrameCount() + ")");
                } else if (dropped > 0 && mQVRChannelEntry != null) {
                    Log.d(TAG, "Channel : " + (mQVRChannelEntry.getChannelOrder() + 1)
                            + " Frame Queue is Full, Dropped " + dropped + " non-key frames, kept "
                            + listFrames.size() + " key frames (" + getMaxFrameCount() + ")");
                }
                waitForKeyFrame = true;
            }
        }

        // Keyframe wait: skip frames until the first keyframe after a reset.
        if (waitForKeyFrame && qVRMediaFrameHeader.isKeyFrame()) {
            waitForKeyFrame = false;
        }

        // Video frames are dropped while still waiting for a keyframe. Audio frames bypass the
        // wait and are decoded at once when audio is enabled.
        if (!waitForKeyFrame && qVRMediaFrameHeader.isVideoFrame()) {
            synchronized (listFrames) {
                listFrames.add(qVRMediaFrameHeader);
                if (!isGotFrame) {
                    isGotFrame = true;
                    if (isPlayback) {
                        Log.d(TAG, String.format("Channel : %d Flag:%d First key frame timestamp: %d %s", mQVRChannelEntry.getChannelOrder() + 1, qVRMediaFrameHeader.dwFlags, qVRMediaFrameHeader.llTime, mSessionPlayback));
                    }
                }
            }
        } else if (qVRMediaFrameHeader.isAudioFrame() && enableAudio) {
            decodeFrame(qVRMediaFrameHeader);
        }
    }

    /**
     * Marks playback as ended and notifies the delegate.
     */
    protected void notifyPlaybackStreamEnd() {
        // Also read by isPlaybackEnd and onPostExecute, which then skips its own notifyStreamEnd.
        bPlaybackEnd = true;
        Log.e(TAG, "notifyStreamEnd (GOP)");
        if (mDelegate != null) {
            mDelegate.notifyStreamEnd(this, isCancelled());
        }
    }

    /**
     * Playback only: asks the catch-up gate whether this frame should still be
     * decoded, and reports to the delegate when decode lags the timeline.
     */
    private boolean acceptForDecode(QVRMediaFrameHeader header) {
        // Live tasks always accept. For playback, the gate receives the frame type, PTS, wall time
        // and the current queue depth.
        if (isPlayback && header != null) {
            int queued;
            synchronized (listFrames) {
                queued = listFrames.size();
            }
            boolean accept = mCatchUp.accept(header.isVideoFrame(), header.isKeyFrame(), header.llTime,
                    System.currentTimeMillis(), queued);
            // When the gate has a lag report ready, it is logged and the delegate receives
            // notifyDecodeTooSlow.
            if (mCatchUp.consumeLagReport()) {
                Log.d(TAG, "Channel " + (mQVRChannelEntry != null ? mQVRChannelEntry.getChannelOrder() + 1 : 0)
                        + " — playback decode is " + mCatchUp.lagMs() + " ms behind the timeline with "
                        + queued + " frames queued; dropping stale frames to catch up");
                if (mDelegate != null) {
                    mDelegate.notifyDecodeTooSlow(mQVRChannelEntry, this);
                }
            }
            return accept;
        }
        return true;
    }

    protected QVRChannelEntry getChannelEntry() {
        return mQVRChannelEntry;
    }

    public boolean isPlayback() {
        return isPlayback;
    }
    protected  int getMaxFrameCount() {
        // Limit depends on the codec of the last decoded video frame: 2048 for H.265 playback,
        // 1024 for H.265 live and 512 otherwise, including before any frame is decoded.
        if(mCodec.getCodec() == Codec.Type.H265 || mCodec.getCodec() == Codec.Type.H265PLUS){
            if(isPlayback()) {
                return 2048;
            }
            else {
                return 1024;
            }
        }else {
            return 512;
        }
    }
    protected boolean checkLocker() {
        boolean isAlreadyGetting = false;
        // Only playback tasks with a non-empty session id take part. The first task to register a
        // session wins, and any later task sees true.
        if(mSessionPlayback != null && mSessionPlayback.length() != 0) {
            mMapPlaybackSessionThreadLocker.lock();
            try{
                mThreadID = Thread.currentThread().getId();
                if (mMapPlaybackSessionThread.get(mSessionPlayback) == null) {
                    Log.d(TAG, "Stream " + mSessionPlayback + " put into locker:" + mThreadID);
                    mMapPlaybackSessionThread.put(mSessionPlayback, mThreadID);
                }else{
                    Log.d(TAG, "Stream " + mSessionPlayback + " already Getting:" + mMapPlaybackSessionThread.get(mSessionPlayback) + " (" + mThreadID + ")" );
                    isAlreadyGetting = true;
                }
            }catch(Exception e) {
                e.printStackTrace();
            }finally {
                mMapPlaybackSessionThreadLocker.unlock();
            }
        }
        return isAlreadyGetting;
    }

    protected void removeLocker() {
        if(mSessionPlayback != null && mSessionPlayback.length() > 0) {
            mMapPlaybackSessionThreadLocker.lock();
            try{
                // Removes the entry only when it still holds this task's thread id.
                if (mMapPlaybackSessionThread.get(mSessionPlayback) != null && mMapPlaybackSessionThread.get(mSessionPlayback) == mThreadID) {
                    Log.d(TAG, "Stream " + mSessionPlayback + " remove from locker:" + mThreadID);
                    mMapPlaybackSessionThread.remove(mSessionPlayback);
                }
            }catch(Exception e) {
                e.printStackTrace();
            }finally {
                mMapPlaybackSessionThreadLocker.unlock();
            }
        }
    }

    public boolean isPlaybackEnd() {
        // Live tasks always return false.
        if(isPlayback) {
            return bPlaybackEnd;
        }else{
            return false;
        }
    }

    public void PublishLogs() {
        if (!mNeedPublishLog) {
            return;
        }
        // Cleared first so the log is published only once per task.
        mNeedPublishLog = false;
        ArrayList<String> arrItems = new ArrayList<>();

        arrItems.add(mQVRServiceManager.getServer().getUsername());
        arrItems.add(String.format(Locale.getDefault(), "%d.%s", mQVRChannelEntry.getChannelOrder() + 1, mQVRChannelEntry.getChannelName()));
        // Publishes under one of two fixed event codes depending on playback or live mode, with
        // the user name and a "order.name" label for the channel.
        mQVRServiceManager.PublishLogs((isPlayback) ? 1073938438L : 1073938437L, mQVRChannelEntry.getGUID(), arrItems, null);
    }

    public static String getStreamTaskKey(String deviceID, int stream) {
        // Joins the device id and stream index, so device "G" with stream 2 gives "G_2".
        return deviceID + "_" + stream;
    }

    private String safeStreamUrl() {
        // Every URL logged by this class goes through this sanitizer.
        return SensitiveUrlSanitizer.sanitize(mStrUrl);
    }

    public String getStreamTaskKey() {
        if(mQVRChannelEntry != null) {
            // Without a channel the key is the empty string.
            return getStreamTaskKey(mQVRChannelEntry.getGUID(), mStream);
        }else{
            return "";
        }
    }

    private float calculateFps(long duration) {
        // A 40 ms interval gives 25 fps, and 10 ms would give 100, which is capped at 60. A zero
        // or negative interval gives 0.
        if(duration <= 0) {
            return 0;
        }
        float fps = 1000.0f /duration;
        if (fps > 60) {
            return 60;
        }
        return fps;
    }

    /**
     * Hook called once per dequeued header, before decode. Subclasses may override.
     */
    protected void onBeforeDecodeFrame(QVRMediaFrameHeader header) {
        // No-op by default.
    }

}
