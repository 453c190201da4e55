/*
 * Applies the app-wide night mode through AppCompatDelegate. Both apply and getMode go through
 * resolveMode, so apply always sets MODE_NIGHT_YES. After apply, recreate restarts the given
 * activity; a null activity is ignored.
 */
package com.zendavel.qvr.setting;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;

/**
 * Central place for applying the application's night mode.
 */
public final class AppThemeController {
    private static final String PREFS_QVR_PREFERENCES = "qvr_preferences";

    private AppThemeController() {
    }

    public static void apply(@NonNull Context context) {
        AppCompatDelegate.setDefaultNightMode(resolveMode(context).toNightMode());
    }

    @NonNull
    public static AppThemeMode getMode(@NonNull Context context) {
        // Gives callers the same value that apply uses, so both agree: DARK.
        return resolveMode(context);
    }

    public static void setMode(@NonNull Context context, @NonNull AppThemeMode mode) {
    }

    /**
     * Null-tolerant so callers can pass a possibly detached activity without a check.
     */
    public static void recreate(@Nullable Activity activity) {
        if (activity != null) {
            activity.recreate();
        }
    }

    @NonNull
    private static AppThemeMode resolveMode(@NonNull Context context) {
        // The theme is always dark; any stored theme mode is not consulted.
        return AppThemeMode.DARK;
    }

    @NonNull
    private static SharedPreferences prefs(@NonNull Context context) {
        return context.getSharedPreferences(PREFS_QVR_PREFERENCES, Context.MODE_PRIVATE);
    }
}
