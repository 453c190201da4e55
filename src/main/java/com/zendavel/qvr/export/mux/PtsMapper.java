package com.zendavel.qvr.export.mux;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps millisecond timestamps into a microsecond timeline relative to a base time, and
 * keeps the output strictly increasing per key.
 *
 * <p>Inputs are milliseconds; outputs are microseconds relative to the base.
 * {@link #monotonic(int, long)} guarantees that the values for one key never go backwards.</p>
 *
 * <p>This class is not thread-safe.</p>
 */
public final class PtsMapper {

    private final long mBaseMs;
    private final long mEndMs;
    /**
     * One last output is kept per key, so different keys keep independent timelines.
     */
    private final Map<Integer, Long> mLastUs = new HashMap<>(4);

    /**
     * @param base_ms the base time in milliseconds. Outputs are reported relative to it
     *     ({@code ts - base_ms}).
     * @param end_ms  the end time in milliseconds, or 0 or less for no end.
     */
    public PtsMapper(long base_ms, long end_ms) {
        this.mBaseMs = base_ms;
        this.mEndMs = end_ms;
    }

    /**
     * Returns the base-relative timestamp in microseconds for the given millisecond PTS.
     * The result is always monotonic for the given {@code key}.
     */
    public long toUs(int key, long ts_ms) {
        // For example, base 1000 ms and ts 1500 ms give 500000 us.
        return monotonic(key, (ts_ms - this.mBaseMs) * 1000L);
    }

    /**
     * Returns {@code ts_us}, clamped to at least 0 and to be strictly greater than the
     * previous PTS for {@code key}. Used when the caller already computed the relative
     * timestamp and only needs the monotonic guard.
     */
    public long monotonic(int key, long ts_us) {
        // Timestamps before the base become 0. Further ones then advance by 1 us each, giving 0,
        // 1, 2.
        long ts = Math.max(ts_us, 0L);
        Long last = this.mLastUs.get(key);
        if (last != null && ts <= last) {
            ts = last + 1L;
        }
        this.mLastUs.put(key, ts);
        return ts;
    }

    /**
     * Returns whether the given millisecond PTS is at or past the end time. Always false when
     * no end time is set.
     */
    public boolean afterEnd(long ts_ms) {
        // ts_ms is compared against the absolute end time, not against a base-relative one.
        return this.mEndMs > 0L && ts_ms >= this.mEndMs;
    }
}
