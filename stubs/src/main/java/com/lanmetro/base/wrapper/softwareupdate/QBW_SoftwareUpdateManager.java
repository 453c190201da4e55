// Stand-in for the maker's login library (com.lanmetro.base.wrapper): the maker's software-update check (unavailable).
package com.lanmetro.base.wrapper.softwareupdate;

import android.content.Context;

import com.lanmetro.debugtools.DebugLog;

/**
 * Plain stand-in for the check of the maker's update service: the service is not available, so no
 * update is ever found or shown.
 */
public class QBW_SoftwareUpdateManager {
    private static boolean sAppInitLaunch = false;

    /** Marks this start of the app as a cold start. */
    public static void setAppInitLaunch() {
        sAppInitLaunch = true;
    }

    /** Asks the update service for a newer version; it is not available. */
    public static void getSoftwareUpdateStatus(Context context, String extra) {
        DebugLog.log("QBW_SoftwareUpdateManager: update service not available (cold start " + sAppInitLaunch + ")");
    }

    /** True when an update or new-feature page is showing: never. */
    public static boolean checkSoftwareUpdateOrNewFeatureIsShowing(Context context) {
        return false;
    }
}
