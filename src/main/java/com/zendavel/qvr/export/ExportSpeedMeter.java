package com.zendavel.qvr.export;

import java.util.ArrayDeque;

/**
 * Speed and ETA from the media-time cursor advancing against wall clock. Windowed so a
 * transient stall does not set the rate.
 *
 * <p>Takes both samples as call parameters; reads no player and no clock.
 */
public final class ExportSpeedMeter {

    /** Averaging window in wall time. */
    private static final long WINDOW_MS = 3_000;

    /**
     * Media duration that the ETA counts down towards.
     */
    private final long mTotalMs;
    /** {wall, mediaTimeMs} pairs inside the window, oldest first. */
    private final ArrayDeque<long[]> mWindow = new ArrayDeque<>();

    private float mSpeedX = 0f;        // current window rate, 1.0 = realtime
    private long mEtaMs = -1;            // remaining-export estimate
    /**
     * Reset to 0 on a stalled sample. The first sample after a stall can then never count as a
     * drop, so the ETA cannot rise on it.
     */
    private float mLastSpeedX = 0f;

    public ExportSpeedMeter(long totalDurationMs) {
        mTotalMs = totalDurationMs;
    }

    /**
     * Called once per sample.
     *
     * @param mediaTimeMs media time reached so far
     * @param nowMs       wall clock in ms
     */
    public void sample(long mediaTimeMs, long nowMs) {
        mWindow.addLast(new long[]{ nowMs, mediaTimeMs });
        // At least two entries are always kept, even past the window, so a rate still exists after
        // a long gap between samples.
        while (mWindow.size() > 2
                && nowMs - mWindow.peekFirst()[0] > WINDOW_MS) {
            mWindow.removeFirst();
        }
        long[] oldest = mWindow.peekFirst();
        long wallDelta = nowMs - oldest[0];
        long timeDelta = mediaTimeMs - oldest[1];
        // Zero when wall or media time did not advance. This covers a lone sample and a cursor
        // that moved backwards.
        mSpeedX = (wallDelta > 0 && timeDelta > 0)
                ? (float) timeDelta / (float) wallDelta : 0f;
        // A zero rate leaves the previous ETA in place.
        if (mSpeedX <= 0f) {
            mLastSpeedX = mSpeedX;
            return;
        }
        // For example, 60000 ms total, 20000 reached and a speed of 2.0 give 20000 ms.
        long rawEta = (long) (Math.max(0, mTotalMs - mediaTimeMs) / mSpeedX);
        // The ETA is only allowed to rise when the speed has fallen below half its last value.
        boolean speedDropped = mLastSpeedX > 0f && mSpeedX < mLastSpeedX * 0.5f;
        // If the last speed was 2.0 and the new one is 1.5, a higher raw ETA is ignored. A new
        // speed of 0.9 accepts it.
        mEtaMs = mEtaMs >= 0 && rawEta > mEtaMs && !speedDropped
                ? mEtaMs : rawEta;
        mLastSpeedX = mSpeedX;
    }

    /** Window-averaged processing rate, 1.0 = realtime; 0 until two in-window samples. */
    public float speedX() {
        return mSpeedX;
    }

    /** Ms until the export cursor reaches the end; -1 until the first usable sample. */
    public long etaMs() {
        return mEtaMs;
    }

}
