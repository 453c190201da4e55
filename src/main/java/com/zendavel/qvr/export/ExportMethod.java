package com.zendavel.qvr.export;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Which engine produces the exported file.
 *
 * <p>Persisted to {@link SharedPreferences} as the enum {@code name()}.</p>
 */
public enum ExportMethod {
    SERVER_FILE,
    CLIENT_MP4;

    private static final String PREFS = "qvr_export";
    private static final String KEY = "export_method";

    /** Returns the saved method, defaulting to {@link #SERVER_FILE}. */
    public static ExportMethod load(Context context) {
        String name = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, SERVER_FILE.name());
        // An unknown stored name falls back to SERVER_FILE rather than throwing as valueOf would.
        for (ExportMethod m : values()) {
            if (m.name().equals(name)) return m;
        }
        return SERVER_FILE;
    }

    public static void save(Context context, ExportMethod method) {
        SharedPreferences prefs =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // apply() writes to disk asynchronously, but a load() right afterwards already sees the
        // new value.
        prefs.edit().putString(KEY, method.name()).apply();
    }
}
