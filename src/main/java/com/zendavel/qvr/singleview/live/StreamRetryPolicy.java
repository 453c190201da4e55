package com.zendavel.qvr.singleview.live;

/**
 * Exponential backoff manager for stream reconnection attempts.
 *
 * Delay sequence (doubling, capped):
 *   1s → 2s → 4s → 8s → 16s → 30s → 30s → …
 *
 * Usage:
 *   1. Create one instance per managed stream slot.
 *   2. Call {@link #onStreamStarted()} each time the stream starts
 *      successfully (resets the failure counter).
 *   3. Call {@link #onFailureGetDelayMs()} when a stream fails; use the
 *      returned delay before the next start attempt.
 *   4. Call {@link #reset()} to clear state for a clean run.
 */
public final class StreamRetryPolicy {

    public static final long BASE_DELAY_MS = 1_000L;
    public static final long MAX_DELAY_MS  = 30_000L;

    /**
     * Counts failures since the last start or reset, and sets the next shift.
     */
    private int consecutiveFailures = 0;

    /**
     * Called when a stream fails to start.
     * @return delay in milliseconds before the next reconnect attempt.
     */
    public long onFailureGetDelayMs() {
        // Clamp shift to avoid Long overflow at high attempt counts.
        int shift = Math.min(consecutiveFailures, 30);
        // With the shift capped at 30, 1000 << 30 is about 1.07e12 and still fits in a long.
        // Failures 0 to 5 give 1000, 2000, 4000, 8000, 16000 and 32000, and the last becomes 30000
        // after the cap.
        long delay = BASE_DELAY_MS << shift;
        // Incremented after the delay is computed, so the first failure returns BASE_DELAY_MS.
        consecutiveFailures++;
        return Math.min(delay, MAX_DELAY_MS);
    }

    /** Called when the stream starts successfully — resets the failure counter. */
    public void onStreamStarted() {
        consecutiveFailures = 0;
    }

    /** Clears the failure counter. */
    public void reset() {
        consecutiveFailures = 0;
    }

    /** Number of consecutive failures since last onStreamStarted()/reset(). */
    public int consecutiveFailures() {
        return consecutiveFailures;
    }
}
