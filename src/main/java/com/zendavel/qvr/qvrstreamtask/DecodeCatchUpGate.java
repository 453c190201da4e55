package com.zendavel.qvr.qvrstreamtask;

/**
 * Decides, frame by frame, whether a playback frame is still worth decoding. It follows the
 * frames' timeline against the wall clock from an anchor (the first video frame after a reset):
 * when decode falls more than {@link #MAX_LAG_MS} behind the timeline while frames pile up in the
 * queue, the stale non-key frames are dropped up to the next key frame, where the gate accepts
 * again, re-anchors and raises one lag report. A slow timeline (slow motion) alone never drops:
 * the queue must be backed up too. Audio frames and frames without a time always pass.
 */
public class DecodeCatchUpGate {
    /** How far decode may trail the timeline before frames are dropped. */
    static final long MAX_LAG_MS = 3000;
    /** Queued frames that show decode is not keeping up. */
    static final int MIN_QUEUED_FRAMES = 16;

    private boolean mAnchored = false;
    private long mWallAnchor = 0;
    private long mPtsAnchor = 0;
    private boolean mDropping = false;
    private boolean mLagReport = false;
    private long mLagMs = 0;

    /** Forgets the anchor and any catch-up in progress (after a seek or a cleared buffer). */
    public synchronized void reset() {
        mAnchored = false;
        mDropping = false;
        mLagReport = false;
        mLagMs = 0;
    }

    /**
     * True when the frame should be decoded.
     *
     * @param video  a video frame (audio always passes)
     * @param key    a key frame, where decoding can restart after drops
     * @param pts    the frame's time in ms (0 or less: no time, passes)
     * @param nowMs  the wall clock in ms
     * @param queued frames waiting behind this one
     */
    public synchronized boolean accept(boolean video, boolean key, long pts, long nowMs, int queued) {
        if (!video || pts <= 0)
            return true;
        if (!mAnchored) {
            anchor(pts, nowMs);
            return true;
        }
        if (mDropping) {
            if (!key)
                return false;
            // The key frame ends the catch-up: decoding restarts here, on a fresh anchor.
            mDropping = false;
            anchor(pts, nowMs);
            return true;
        }
        // Reverse playback runs the timeline backwards, so the distance is what counts.
        long lag = (nowMs - mWallAnchor) - Math.abs(pts - mPtsAnchor);
        if (lag > MAX_LAG_MS && queued >= MIN_QUEUED_FRAMES) {
            mLagMs = lag;
            mLagReport = true;
            if (key) {
                anchor(pts, nowMs);
                return true;
            }
            mDropping = true;
            return false;
        }
        return true;
    }

    /** True once after the gate started dropping frames; the report is then cleared. */
    public synchronized boolean consumeLagReport() {
        boolean report = mLagReport;
        mLagReport = false;
        return report;
    }

    /** How far decode trailed the timeline (ms) when the gate last started dropping. */
    public synchronized long lagMs() {
        return mLagMs;
    }

    private void anchor(long pts, long nowMs) {
        mAnchored = true;
        mWallAnchor = nowMs;
        mPtsAnchor = pts;
    }
}
