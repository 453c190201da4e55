package com.zendavel.qvr.face.search;

import android.content.Context;

import com.zendavel.qvr.R;

import java.util.Locale;

/**
 * Shared definition of the face-search time-duration options: the preset
 * windows, their labels, and the trailing "specify time range" option.
 */
public final class FaceTimeRange {

    /** Preset count; the specify option is appended after the presets. */
    public static final int PRESET_COUNT = 6;

    /** Option count with the specify option appended. */
    public static final int OPTION_COUNT = PRESET_COUNT + 1;

    public static final int IDX_ALL = 0;
    public static final int IDX_SPECIFY = PRESET_COUNT;

    /**
     * Preset window length in SECONDS per option. {@code 0} = unbounded;
     * {@code -1} = the specify option (not a preset).
     */
    static final long[] SECONDS = {0, 3600, 4 * 3600, 86400, 7 * 86400, 30 * 86400, -1};

    /** Per-option string resource. */
    static final int[] LABEL_RES = {
            R.string.all,
            R.string.Within_num_hour,
            R.string.Within_num_hours,
            R.string.Within_num_day,
            R.string.Within_num_days,
            R.string.Within_num_days,
            R.string.specify_time_range,
    };

    /** Per-option format arg for the label templates; {@code null} = no arg. */
    static final String[] LABEL_ARG = {null, "1", "4", "1", "7", "30", null};

    /** Preset labels; {@code includeSpecify} appends the specify option. */
    public static String[] labels(Context context, boolean includeSpecify) {
        int n = includeSpecify ? OPTION_COUNT : PRESET_COUNT;
        String[] out = new String[n];
        for (int i = 0; i < n; i++) {
            out[i] = LABEL_ARG[i] == null
                    ? context.getString(LABEL_RES[i])
                    : String.format(Locale.US, context.getString(LABEL_RES[i]), LABEL_ARG[i]);
        }
        return out;
    }

    /** Preset length in millis ({@code 0} = unbounded or not a preset). */
    public static long millisAt(int index) {
        // For example, index 1 gives 3,600,000. The specify index and out-of-range indexes give 0,
        // the same as All.
        return isPreset(index) ? SECONDS[index] * 1000L : 0L;
    }

    /** Reverse lookup of a preset by its length in millis; unknown → {@link #IDX_ALL}. */
    public static int indexOfMillis(long millis) {
        for (int i = 0; i < PRESET_COUNT; i++) {
            // Index 0 matches 0 ms, so 0 and any unmatched length both yield IDX_ALL. For example,
            // 14,400,000 yields 2.
            if (SECONDS[i] * 1000L == millis) {
                return i;
            }
        }
        return IDX_ALL;
    }

    /**
     * Preset window ending at {@code endMs} as {@code {start, end}};
     * {@code {0,0}} when the option has no bounded window.
     */
    public static long[] window(int index, long endMs) {
        long span = isPreset(index) ? SECONDS[index] : 0L;
        // For example, index 3 with endMs 100,000,000 gives {13,600,000, 100,000,000}. All,
        // specify and invalid indexes give {0, 0}.
        return span > 0 ? new long[]{endMs - span * 1000L, endMs} : new long[]{0, 0};
    }

    public static boolean isPreset(int index) {
        return index >= 0 && index < PRESET_COUNT;
    }

    /** Returns {@code index} if it is within {@code [0, optionCount)}, else {@link #IDX_ALL}. */
    public static int sanitize(int index, int optionCount) {
        return (index >= 0 && index < optionCount) ? index : IDX_ALL;
    }

    private FaceTimeRange() {
    }
}
