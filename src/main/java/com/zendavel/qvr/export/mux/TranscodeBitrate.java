package com.zendavel.qvr.export.mux;

/**
 * Resolution tiered default bitrate for the transcode export path. Picks a target for the
 * chosen output dimensions, raised to 1.5 times the source bitrate when that is higher, and
 * clamped to [{@link #MIN_BPS}, {@link #MAX_BPS}].
 */
public final class TranscodeBitrate {

    public static final int MIN_BPS = 1_500_000;
    public static final int MAX_BPS = 40_000_000;

    private TranscodeBitrate() {
    }

    /**
     * @param outputWidth   chosen output width in pixels.
     * @param outputHeight  chosen output height in pixels.
     * @param sourceBitrate source stream bitrate in bps, or 0 if unknown.
     * @return target bitrate in bps.
     */
    public static int choose(int outputWidth, int outputHeight, long sourceBitrate) {
        long tier = tierFor(outputWidth, outputHeight);
        // For example, 1920x1080 with a 5 Mbps source takes the larger of 6 and 7.5 Mbps, so 7.5
        // Mbps. An unknown source (0) gives the tier alone.
        long out = (long) Math.max(tier, sourceBitrate > 0 ? sourceBitrate * 3L / 2L : 0L);
        if (out < MIN_BPS) {
            out = MIN_BPS;
        }
        if (out > MAX_BPS) {
            out = MAX_BPS;
        }
        // out was clamped to MAX_BPS above, so the int cast cannot overflow.
        return (int) out;
    }

    private static long tierFor(int w, int h) {
        // The shorter edge decides the tier, so portrait and landscape match. Zero or negative
        // sizes count as 1 and fall to the lowest tier.
        int shortEdge = Math.min(Math.max(w, 1), Math.max(h, 1));
        if (shortEdge >= 2160) return 16_000_000L;
        if (shortEdge >= 1440) return 10_000_000L;
        if (shortEdge >= 1080) return 6_000_000L;
        if (shortEdge >= 720)  return 3_000_000L;
        return 1_500_000L;
    }
}
