package com.zendavel.qvr.export;

/**
 * Export file-size estimate and the no-space decisions built on it. Pure arithmetic: no
 * Android, no I/O.
 */
public final class StorageEstimator {

    private StorageEstimator() {
    }

    /** Overshoot applied to the raw bitrate x duration size: 115/100. */
    private static final long ESTIMATE_NUMERATOR = 115;
    private static final long ESTIMATE_DENOMINATOR = 100;

    /** Headroom kept free after writing, so the file never lands the volume exactly full. */
    public static final long HEADROOM_BYTES = 200L << 20;

    /** Tightening factor for the mid-write re-check: 11/10. */
    private static final long REVISE_NUMERATOR = 11;
    private static final long REVISE_DENOMINATOR = 10;

    /**
     * Estimated file size for the span, or {@code 0} if it cannot be sized.
     */
    public static long estimateBytes(long bitrateBps, long durationMs) {
        if (bitrateBps <= 0 || durationMs <= 0) {
            return 0;
        }
        // For example, 4,000,000 bps over 60,000 ms gives 30,000,000 bytes, and 115/100 of that is
        // 34,500,000.
        return bitrateBps * durationMs / 8000 * ESTIMATE_NUMERATOR / ESTIMATE_DENOMINATOR;
    }

    /** Bitrate to assume when none is known, by the larger of the two dimensions. */
    public static long fallbackBitrateBps(int w, int h) {
        int px = Math.max(w, h);
        // Only the longer side matters, so 1920x1080 and 1080x1920 both get 4 Mbps.
        if (px >= 3840) return 8_000_000L;
        if (px >= 2560) return 6_000_000L;
        if (px >= 1920) return 4_000_000L;
        if (px >= 1280) return 2_000_000L;
        return 1_000_000L;
    }


    /** Is there {@code estimate + HEADROOM_BYTES} free at all? */
    public static Verdict preflight(long freeBytes, long estimateBytes) {
        // Headroom is 200 MiB (209,715,200 bytes). A 34,500,000-byte estimate needs at least
        // 244,215,200 free.
        return freeBytes >= estimateBytes + HEADROOM_BYTES ? Verdict.OK : Verdict.NO_SPACE;
    }

    /**
     * Can the projected remainder still be written into {@code freeBytes}?
     */
    public static Verdict revise(long outBytes, long doneMs, long remainingMs, long freeBytes) {
        // Unlike preflight, this check adds no headroom.
        if (doneMs <= 0) return Verdict.OK;  // no observed rate yet
        return remainingBytes(outBytes, doneMs, remainingMs) <= freeBytes
                ? Verdict.OK : Verdict.NO_SPACE;
    }

    /** Observed rate projected over what remains, tightened. */
    public static long remainingBytes(long outBytes, long doneMs, long remainingMs) {
        if (doneMs <= 0 || remainingMs <= 0) return 0;
        // Multiplying before dividing keeps precision. For example, 50,000,000 bytes in 60,000 ms
        // with 120,000 ms left gives 100,000,000, and 11/10 of that is 110,000,000.
        return outBytes * remainingMs / doneMs * REVISE_NUMERATOR / REVISE_DENOMINATOR;
    }

    public enum Verdict { OK, NO_SPACE }
}
