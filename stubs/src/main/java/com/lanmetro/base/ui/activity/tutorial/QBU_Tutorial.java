package com.lanmetro.base.ui.activity.tutorial;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the maker's UI library class QBU_Tutorial: keeps whether the app runs for the first
 * time, i.e. the tutorial's Start has not been tapped yet (stored in the app's preferences).
 */
public class QBU_Tutorial {
    private static final String PREFS = "qbu_tutorial";
    private static final String KEY_FIRST_TIME_RUN = "first_time_run";

    /** True until the tutorial was finished once with its Start button. */
    public static boolean isFirstTimeRunMode(Context context) {
        if (context == null) {
            return false;
        }
        return prefs(context).getBoolean(KEY_FIRST_TIME_RUN, true);
    }

    /** Stores whether the next start is still a first run. */
    public static void setFirstTimeRunMode(Context context, boolean firstTime) {
        prefs(context).edit().putBoolean(KEY_FIRST_TIME_RUN, firstTime).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
