package com.zendavel.qvr.export.mux;

/**
 * Keeps encoded audio on the recording's timeline: counts the frames fed to the encoder from
 * the first row's time (the anchor) and plans, for each new row, the silence that fills a gap
 * before it or the frames to drop where it overlaps audio already encoded.
 */
final class AudioClock {

    /** Gaps and overlaps up to this many milliseconds are jitter and left alone. */
    static final int TOLERANCE_MS = 20;

    private final int mRate;
    private boolean mAnchored;
    private long mAnchorMs;
    private long mPosition;

    AudioClock(int rate) {
        mRate = Math.max(1, rate);
    }

    /** What to do before encoding a row of {@code frames} frames stamped {@code ptsMs}. */
    Plan plan(long ptsMs, int frames) {
        if (!mAnchored) {
            // Audio already fed (a silent frame) counts from the first row's time.
            mAnchored = true;
            mAnchorMs = ptsMs - mPosition * 1000 / mRate;
            return new Plan(0, 0);
        }
        long expected = (ptsMs - mAnchorMs) * mRate / 1000;
        long diff = expected - mPosition;
        long tolerance = (long) mRate * TOLERANCE_MS / 1000;
        if (diff > tolerance) {
            return new Plan((int) Math.min(diff, Integer.MAX_VALUE), 0);
        }
        if (-diff > tolerance) {
            return new Plan(0, (int) Math.min(-diff, Integer.MAX_VALUE));
        }
        return new Plan(0, 0);
    }

    /** Counts {@code frames} frames as fed to the encoder. */
    void advance(int frames) {
        if (frames > 0) {
            mPosition += frames;
        }
    }

    boolean isAnchored() {
        return mAnchored;
    }

    /** The recording time, in ms, of the clock's position 0. */
    long anchorMs() {
        return mAnchorMs;
    }

    /** Duration of the frames fed so far, in microseconds. */
    long positionUs() {
        return mPosition * 1_000_000L / mRate;
    }

    /** Silence to feed before a row, and frames to drop from its front. */
    static final class Plan {
        final int silenceFrames;
        final int dropFrames;

        Plan(int silenceFrames, int dropFrames) {
            this.silenceFrames = silenceFrames;
            this.dropFrames = dropFrames;
        }
    }
}
