package com.zendavel.qvr.face.live;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.zendavel.qvr.R;

import java.util.EnumMap;
import java.util.Map;

/**
 * Which info fields are shown under a face, separately for registered and unregistered faces.
 * Toggles are persisted in shared preferences; any toggle without a stored value uses its default.
 */
public final class FaceRowFields {

    /**
     * The toggles, one preference key each. [registered] + [field] identify the row the toggle
     * controls; [defaultOn] is its initial state; [labelRes] is its display label.
     */
    public enum Option {
        /**
         * Each constant's name() is its preference key. Renaming a constant orphans its stored
         * value, which then falls back to defaultOn.
         */
        REG_SIMILARITY(true, FaceRowFormat.Field.SIMILARITY, true, R.string.face_label_confidence),
        REG_PROFILE_KEY(true, FaceRowFormat.Field.PROFILE_KEY, true, R.string.profile_key),
        REG_GROUP(true, FaceRowFormat.Field.GROUP, true, R.string.face_label_group),
        REG_MASK(true, FaceRowFormat.Field.MASK, false, R.string.face_label_mask),
        REG_EMOTION(true, FaceRowFormat.Field.EMOTION, false, R.string.face_label_emotion),
        UNREG_SIMILARITY(false, FaceRowFormat.Field.SIMILARITY, true, R.string.face_label_confidence),
        UNREG_GENDER(false, FaceRowFormat.Field.GENDER, true, R.string.face_label_gender),
        UNREG_AGE(false, FaceRowFormat.Field.AGE, true, R.string.age),
        UNREG_MASK(false, FaceRowFormat.Field.MASK, false, R.string.face_label_mask),
        UNREG_EMOTION(false, FaceRowFormat.Field.EMOTION, false, R.string.face_label_emotion);

        public final boolean registered;
        @NonNull public final FaceRowFormat.Field field;
        public final boolean defaultOn;
        @StringRes public final int labelRes;

        Option(boolean registered,
               @NonNull FaceRowFormat.Field field,
               boolean defaultOn,
               @StringRes int labelRes) {
            this.registered = registered;
            this.field = field;
            this.defaultOn = defaultOn;
            this.labelRes = labelRes;
        }
    }

    /**
     * Changing this file name makes every toggle fall back to its default.
     */
    private static final String PREFS_NAME = "qvr_face_row_fields";

    /** Toggles set on this instance; missing entries fall back to the option's default. */
    private final Map<Option, Boolean> mState = new EnumMap<>(Option.class);

    /** Every toggle at its default. */
    @NonNull
    public static FaceRowFields defaults() {
        return new FaceRowFields();
    }

    /** Toggles as last persisted; anything never stored falls back to its default. */
    @NonNull
    public static FaceRowFields load(@NonNull Context context) {
        FaceRowFields fields = new FaceRowFields();
        SharedPreferences prefs = prefs(context);
        for (Option option : Option.values()) {
            // Every option gets an entry, so isOn on a loaded instance never needs the default
            // fallback.
            fields.mState.put(option, prefs.getBoolean(option.name(), option.defaultOn));
        }
        return fields;
    }

    /** Persists one toggle; the write is applied asynchronously. */
    public static void store(@NonNull Context context, @NonNull Option option, boolean visible) {
        // This only writes preferences. No in-memory FaceRowFields instance changes, so callers
        // pair it with set.
        prefs(context).edit().putBoolean(option.name(), visible).apply();
    }

    public boolean isOn(@NonNull Option option) {
        Boolean on = mState.get(option);
        return on != null ? on : option.defaultOn;
    }

    public void set(@NonNull Option option, boolean visible) {
        mState.put(option, visible);
    }

    /**
     * The toggle for the given field in the registered or unregistered section, or null when the
     * field has no toggle.
     */
    @Nullable
    public static Option optionFor(boolean registered, @NonNull FaceRowFormat.Field field) {
        // Each registered and field pair appears at most once in Option, so the first match is the
        // only match. For example, registered with GENDER has no toggle and returns null.
        for (Option option : Option.values()) {
            if (option.registered == registered && option.field == field) {
                return option;
            }
        }
        return null;
    }

    /** Convenience for rows that gate in place — {@code true} for a field with no toggle. */
    public boolean isOn(boolean registered, @NonNull FaceRowFormat.Field field) {
        Option option = optionFor(registered, field);
        // A field without a toggle is always shown. For example, AGE for a registered face is
        // shown.
        return option == null || isOn(option);
    }

    @NonNull
    private static SharedPreferences prefs(@NonNull Context context) {
        // The application context avoids tying the preferences lookup to a short-lived activity.
        return context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
