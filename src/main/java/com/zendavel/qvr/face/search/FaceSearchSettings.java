package com.zendavel.qvr.face.search;

import java.util.ArrayList;
import java.util.List;

/**
 * Per-server face-search input state: the selected mode plus its mode-specific
 * filters. Persisted by {@link FaceSearchSettingsRepository}. Carries no Android
 * types.
 */
public class FaceSearchSettings {

    public enum Mode {
        /**
         * Modes are persisted by ordinal, so reordering or inserting constants changes what stored
         * settings decode to.
         */
        NAME, FILE_INDEX, STRANGER, PHOTO;

        /** Safe by-ordinal lookup — falls back to {@link #NAME} for unknown stored values. */
        public static Mode fromOrdinal(int ordinal) {
            Mode[] values = values();
            // For example, a stored 7 or -1 decodes to NAME rather than throwing.
            if (ordinal < 0 || ordinal >= values.length) {
                return NAME;
            }
            return values[ordinal];
        }
    }

    /** {@link #gender} wire values. */
    public static final String GENDER_MALE = "male";
    public static final String GENDER_FEMALE = "female";

    public Mode mode = Mode.NAME;

    /** Window start epoch millis. 0 = unbounded. */
    public long startTimeMs;

    /** Window end epoch millis. */
    public long endTimeMs;

    /** Selected channel GUIDs. Empty = no channel selection. */
    public final List<String> selectedChannelGuids = new ArrayList<>();

    public boolean hasChannelSelection() {
        return !selectedChannelGuids.isEmpty();
    }

    /**
     * With the default start of 0, this is always false, whatever the end.
     */
    public boolean hasTimeRange() {
        // A range needs a positive start and an end after it.
        return startTimeMs > 0 && endTimeMs > startTimeMs;
    }

    /** Index of the selected time-duration option. */
    public int durationIndex;

    // ---- NAME: selected person names ----
    public final List<String> selectedProfileNames = new ArrayList<>();

    // ---- NAME: stranger ids ----
    public final List<String> selectedStrangerIds = new ArrayList<>();

    // ---- FILE_INDEX: keyword ----
    public String keyword = "";

    // ---- STRANGER ----
    /** Age bucket index (-1 = none). Mapped to a [start,end] year range at build time. */
    public int ageIndex = -1;
    /** gender wire value: {@link #GENDER_MALE} / {@link #GENDER_FEMALE}; null = any. */
    public String gender;
    /** Specific stranger number (stranger_num filter). */
    public String strangerNum = "";

}
