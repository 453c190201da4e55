package com.zendavel.qvr.smartsearch;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Pure value/label helpers for the smart-search task add/edit form. */
public final class SmartSearchTaskFields {

    private SmartSearchTaskFields() {
    }

    // "Skip every Nth frame" dropdown: 0 = process every frame, n = process every (n+1)th
    // frame. The wire value is the label + 1, so 1 = process every frame.
    public static final List<Integer> SKIP_KEY_FRAME_LABELS =
            Collections.unmodifiableList(Arrays.asList(0, 1, 2, 3, 5, 10, 20));
    public static final int SKIP_KEY_FRAME_NONE = 1; // wire value: process every frame

    public static final List<Integer> SENSITIVITY_VALUES =
            Collections.unmodifiableList(Arrays.asList(1, 3, 5, 7, 10));

    /** Spinner index to wire value (label + 1). */
    public static int skipKeyFrameIndexToWireValue(int labelIndex) {
        if (labelIndex < 0 || labelIndex >= SKIP_KEY_FRAME_LABELS.size()) return SKIP_KEY_FRAME_NONE;
        // Out-of-range indexes, including -1, give 1 (every frame). Index 3 maps to label 3, which
        // is sent as 4.
        return SKIP_KEY_FRAME_LABELS.get(labelIndex) + 1;
    }

    /** Wire value (1-based) to the number of skipped frames, for display.
     *  Value 1 (process every frame) means nothing is skipped. */
    public static int skipKeyFrameSkippedCount(Object sensitivityValue) {
        long value = asLong(sensitivityValue, SKIP_KEY_FRAME_NONE);
        // Wire value 6 gives 5 skipped frames. Values 1, 0, negatives and unparsable input all
        // give 0.
        return value <= SKIP_KEY_FRAME_NONE ? 0 : (int) (value - SKIP_KEY_FRAME_NONE);
    }

    /** Error code, read as an unsigned 32-bit value, to a hex string such as "0x80000408".
     *  Empty when 0, so a success is not shown as an error. */
    public static String formatFailureCode(Object lastErrCode) {
        // The mask reads a negative int as unsigned. For example, -2147482616 becomes
        // "0x80000408". Null or unparsable input gives "".
        long code = asLong(lastErrCode, 0) & 0xFFFFFFFFL;
        return code == 0 ? "" : String.format(Locale.US, "0x%X", code);
    }

    /**
     * Numbers are truncated by longValue(), so 2.7 becomes 2. Strings are trimmed and then parsed.
     * Null, non-numeric text and other types give the fallback.
     */
    private static long asLong(Object value, long fallback) {
        if (value instanceof Number) return ((Number) value).longValue();
        if (value instanceof String) {
            try {
                return Long.parseLong(((String) value).trim());
            } catch (NumberFormatException ignored) {
            }
        }
        return fallback;
    }
}
