package com.zendavel.qvr.export.mux;

import java.util.ArrayDeque;

/**
 * FIFO of the PTS values fed to an encoder, popped as the matching output buffers arrive.
 *
 * <p>Output PTS values are kept strictly increasing. An underflow (more outputs than queued
 * inputs) is recovered by emitting PTS {@code +1us} past the previous output PTS.</p>
 *
 * <p>The FIFO is capped at 64 pending entries; when full, the oldest pending entry is
 * dropped rather than throwing.</p>
 *
 * <p>Not thread-safe.</p>
 */
public final class PtsFifo {

    // Cap on the pending PTS list.
    private static final int MAX_PENDING = 64;

    private final ArrayDeque<Long> mPending = new ArrayDeque<>();
    private long mLastUs = -1L;
    private int mDropped = 0;
    private int mUnderflows = 0;

    /**
     * Records an input PTS that is about to be paired with an encoder input buffer.
     */
    public void push(long pts_us) {
        // When full, the oldest entry is discarded so later outputs pair with newer inputs.
        // dropped() counts these.
        while (mPending.size() >= MAX_PENDING) {
            mPending.poll();
            mDropped++;
        }
        mPending.add(pts_us);
    }

    /**
     * Resolves the next output PTS. Returns the oldest pending input PTS when present.
     * Otherwise synthesizes a PTS {@code +1us} past the last assigned one. The result is
     * always greater than the previous one.
     */
    public long pop() {
        Long pts = mPending.poll();
        long outPts;
        if (pts == null) {
            mUnderflows++;
            // mLastUs starts at -1, so an underflow before any output yields 0.
            outPts = mLastUs + 1L;
        } else {
            outPts = pts;
        }
        // Also covers a queued input PTS that is not above the last output, for example one
        // repeated or pushed out of order.
        if (outPts <= mLastUs) {
            // Keep the output strictly increasing.
            outPts = mLastUs + 1L;
        }
        mLastUs = outPts;
        return outPts;
    }

    public int pending() {
        return mPending.size();
    }

    public int dropped() {
        return mDropped;
    }

    public int underflows() {
        return mUnderflows;
    }
}
