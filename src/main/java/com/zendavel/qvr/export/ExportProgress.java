package com.zendavel.qvr.export;

/**
 * Snapshot of an ongoing client-side export.
 *
 * <p>Time values are in milliseconds of footage.</p>
 */
public final class ExportProgress {

    public enum Stage {
        CONNECTING,
        COPYING,
        CONVERTING,
        FINALIZING,
        DONE,
        FAILED
    }

    /** Current phase of the export. */
    public final Stage stage;

    /** Footage milliseconds processed so far. */
    public final long fetchedMs;

    /** Total footage milliseconds to export. */
    public final long totalMs;

    /** Bytes written so far. */
    public final long bytesWritten;

    /** Expected total bytes, or -1 when not known. */
    public final long bytesTotal;

    /** Processing speed relative to real time. */
    public final float speedX;

    /** Estimated milliseconds remaining, or -1 when not known. */
    public final long etaMs;

    public ExportProgress(Stage stage, long fetchedMs, long totalMs, long bytesWritten,
                          long bytesTotal, float speedX, long etaMs) {
        this.stage = stage;
        this.fetchedMs = fetchedMs;
        this.totalMs = totalMs;
        this.bytesWritten = bytesWritten;
        this.bytesTotal = bytesTotal;
        this.speedX = speedX;
        this.etaMs = etaMs;
    }

    public static ExportProgress connecting(long totalMs) {
        return new ExportProgress(Stage.CONNECTING, 0, totalMs, 0, -1, 0, -1);
    }

    public static ExportProgress copying(long fetchedMs, long totalMs, long bytesWritten,
                                         float speedX, long etaMs) {
        return new ExportProgress(Stage.COPYING, fetchedMs, totalMs, bytesWritten, -1, speedX, etaMs);
    }

    public static ExportProgress converting(long fetchedMs, long totalMs, long bytesWritten,
                                            float speedX, long etaMs) {
        return new ExportProgress(Stage.CONVERTING, fetchedMs, totalMs, bytesWritten, -1, speedX, etaMs);
    }

    /**
     * Progress snapshot for a byte-driven download; the bar is driven by the
     * byte ratio.
     */
    public static ExportProgress downloading(long bytesWritten, long bytesTotal, long totalMs) {
        // Speed is 0 and the ETA is -1 because only byte counts are known.
        return new ExportProgress(Stage.COPYING, 0, totalMs, bytesWritten, bytesTotal, 0, -1);
    }

    public static ExportProgress finalizing(long totalMs, long bytesWritten) {
        // Sets fetchedMs to totalMs and the ETA to 0, since all footage has been processed.
        return new ExportProgress(Stage.FINALIZING, totalMs, totalMs, bytesWritten, -1, 0, 0);
    }

    /** Fraction complete in {@code [0,1]}, or -1 when indeterminate. */
    public float fraction() {
        // FINALIZING and DONE report full even when totals are zero or unknown.
        if (stage == Stage.DONE || stage == Stage.FINALIZING) return 1f;
        // Prefer time-based progress when we have it.
        if (totalMs > 0 && fetchedMs > 0) {
            // Clamps overshoot, e.g. 61000 of 60000 ms gives 1, while 30000 of 60000 gives 0.5.
            return Math.min(1f, fetchedMs / (float) totalMs);
        }
        // Fall back to byte-based progress.
        if (bytesTotal > 0 && bytesWritten > 0) {
            return Math.min(1f, bytesWritten / (float) bytesTotal);
        }
        // -1 is returned for connecting() and for any state with nothing measurable.
        return -1f;
    }
}
