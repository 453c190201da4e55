/*
 * Maps each theme choice to the AppCompatDelegate night-mode constant that setDefaultNightMode
 * expects.
 */
package com.zendavel.qvr.setting;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;

/**
 * Application-wide theme selection.
 */
public enum AppThemeMode {
    AUTO(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM),
    LIGHT(AppCompatDelegate.MODE_NIGHT_NO),
    DARK(AppCompatDelegate.MODE_NIGHT_YES);

    private final int nightMode;

    AppThemeMode(int nightMode) {
        this.nightMode = nightMode;
    }

    public int toNightMode() {
        return nightMode;
    }

    @NonNull
    public static AppThemeMode fromPrefValue(@Nullable String value, @NonNull AppThemeMode fallback) {
        if (value == null) {
            return fallback;
        }
        try {
            return AppThemeMode.valueOf(value);
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }
}
