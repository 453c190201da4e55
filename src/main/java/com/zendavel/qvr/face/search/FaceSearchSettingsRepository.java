package com.zendavel.qvr.face.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

/**
 * Persists face-search input state per server in SharedPreferences, keyed by the
 * server identifier.
 * <p>
 * Values map 1:1 onto {@link FaceSearchSettings}; multi-valued string fields
 * (channels / profile names / stranger ids) are joined with an ASCII unit separator, and the
 * stored {@code mode} is an ordinal, decoded defensively.
 */
public class FaceSearchSettingsRepository {

    private static final String TAG = "FaceSearchSettings";
    private static final String PREFS_NAME = "qvr_face_search_settings";

    /** ASCII unit separator used to join list values. */
    private static final String DELIMITER = "\u001F";

    private final SharedPreferences mPrefs;

    public FaceSearchSettingsRepository(Context context) {
        // Application context only — safe to hold for the process lifetime.
        mPrefs = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Reads the saved settings for {@code serverIdentifier}. Never returns null: a
     * never-saved server or an empty identifier yields a fresh default object.
     */
    public FaceSearchSettings load(String serverIdentifier) {
        FaceSearchSettings s = new FaceSearchSettings();
        if (TextUtils.isEmpty(serverIdentifier)) {
            Log.w(TAG, "load() with empty serverIdentifier; returning defaults");
            return s;
        }
        // Keys take the form "<serverIdentifier>.<field>", e.g. "srv1.mode", and all servers share
        // one preferences file.
        String p = serverIdentifier + ".";

        // Both a missing key and an out-of-range stored ordinal yield NAME.
        s.mode = FaceSearchSettings.Mode.fromOrdinal(
                mPrefs.getInt(p + "mode", FaceSearchSettings.Mode.NAME.ordinal()));
        s.startTimeMs = mPrefs.getLong(p + "startTimeMs", 0L);
        s.endTimeMs = mPrefs.getLong(p + "endTimeMs", 0L);
        s.durationIndex = mPrefs.getInt(p + "durationIndex", 0);

        s.keyword = mPrefs.getString(p + "keyword", "");

        s.ageIndex = mPrefs.getInt(p + "ageIndex", -1);
        // save() writes a null gender through putString(key, null), which removes the key, so it
        // loads back as the null default.
        s.gender = mPrefs.getString(p + "gender", null);
        s.strangerNum = mPrefs.getString(p + "strangerNum", "");

        addAll(s.selectedChannelGuids, mPrefs.getString(p + "channels", ""));
        addAll(s.selectedProfileNames, mPrefs.getString(p + "profiles", ""));
        addAll(s.selectedStrangerIds, mPrefs.getString(p + "strangers", ""));
        return s;
    }

    /**
     * Persists {@code settings} for {@code serverIdentifier}. A no-op if the
     * identifier is empty. Writes with {@code apply()}.
     */
    public void save(String serverIdentifier, FaceSearchSettings settings) {
        if (TextUtils.isEmpty(serverIdentifier)) {
            Log.w(TAG, "save() with empty serverIdentifier; settings discarded");
            return;
        }
        String p = serverIdentifier + ".";
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so an immediate load() already sees the new values.
        mPrefs.edit()
                .putInt(p + "mode", settings.mode.ordinal())
                .putLong(p + "startTimeMs", settings.startTimeMs)
                .putLong(p + "endTimeMs", settings.endTimeMs)
                .putInt(p + "durationIndex", settings.durationIndex)
                .putString(p + "keyword", settings.keyword != null ? settings.keyword : "")
                .putInt(p + "ageIndex", settings.ageIndex)
                .putString(p + "gender", settings.gender)
                .putString(p + "strangerNum", settings.strangerNum != null ? settings.strangerNum : "")
                .putString(p + "channels", join(settings.selectedChannelGuids))
                .putString(p + "profiles", join(settings.selectedProfileNames))
                .putString(p + "strangers", join(settings.selectedStrangerIds))
                .apply();
    }

    private static String join(List<String> values) {
        // An empty list is stored as "", which addAll skips, so it restores as empty.
        if (values.isEmpty()) {
            return "";
        }
        return TextUtils.join(DELIMITER, values);
    }

    private static void addAll(List<String> target, String joined) {
        // A list holding only "" is also saved as "" and therefore restores as empty rather than
        // [""].
        if (TextUtils.isEmpty(joined)) {
            return;
        }
        // -1 limit keeps trailing empty tokens.
        target.addAll(Arrays.asList(joined.split(DELIMITER, -1)));
    }
}
