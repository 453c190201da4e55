package com.zendavel.qvr.export;

/**
 * Tracks which part of the requested range the replay stream actually delivered.
 */
public final class ExportRangeTracker {

    /**
     * Status values for decide(). Any status other than these first two is treated as end of
     * stream.
     */
    public static final int GHS_DEFAULT = 0;
    public static final int GHS_OPEN_LATER = 1;
    public static final int GHS_EOS = 2;

    /** A result ending within this of the requested end still counts as complete. */
    private static final long INCOMPLETE_TOLERANCE_MS = 1000;

    /** What to do with the stream after a status and timestamp. */
    public enum Decision {
        CONTINUE,
        STOP_EOS,
        STOP_OPEN_LATER,
        /** The timestamp reached the end of the requested range. */
        STOP_END,
    }

    private final long mStartMs, mEndMs;

    /**
     * -1 means nothing has been kept yet.
     */
    private long mFirstTsMs = -1;
    private long mLastKeptTsMs = -1;

    public ExportRangeTracker(long startMs, long endMs) {
        mStartMs = startMs;
        mEndMs = endMs;
    }

    /**
     * The status is checked before the timestamp. A negative timestamp never stops the stream.
     */
    public Decision decide(int status, long firstTsMs) {
        if (status == GHS_OPEN_LATER)
            return Decision.STOP_OPEN_LATER;

        if (status != GHS_DEFAULT)
            return Decision.STOP_EOS;

        // The end is exclusive: a timestamp exactly at mEndMs stops.
        if (firstTsMs >= 0 && firstTsMs >= mEndMs)
            return Decision.STOP_END;

        return Decision.CONTINUE;
    }

    /** @return true when the timestamp lies before the end of the range */
    public boolean keep(long firstTsMs) {
        if (firstTsMs >= mEndMs)
            return false;

        // Keeps the minimum and maximum, so timestamps may arrive out of order.
        if (mFirstTsMs < 0 || firstTsMs < mFirstTsMs)
            mFirstTsMs = firstTsMs;
        if (firstTsMs > mLastKeptTsMs)
            mLastKeptTsMs = firstTsMs;
        return true;
    }

    public long firstTsMs() {
        // Returns 0 when nothing was kept.
        return mFirstTsMs < 0 ? 0 : mFirstTsMs;
    }

    public long lastKeptTsMs() {
        return mLastKeptTsMs < 0 ? 0 : mLastKeptTsMs;
    }

    /** Ends at what actually arrived, not at what was requested. */
    public long fetchedMs() {
        if (mLastKeptTsMs < 0)
            return 0;
        // For example, start 10000, end 70000 and last kept 45000 give 35000.
        long end = Math.min(mLastKeptTsMs, mEndMs);
        return Math.max(0, end - mStartMs);
    }

    public boolean isIncomplete() {
        // For example, with an end of 60000, a last kept timestamp of 59000 counts as complete and
        // 58999 as incomplete. Keeping nothing is always incomplete.
        return mLastKeptTsMs < 0 || mLastKeptTsMs < mEndMs - INCOMPLETE_TOLERANCE_MS;
    }
}
