package com.zendavel.qvr.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.zendavel.qvr.R;
import com.lanmetro.debugtools.DebugLog;

/**
 * Responsive layout and orientation decisions based on screen size.
 */
public final class LargeScreenMode {
    /** ActivityInfo configChanges flag for "screen layout". */
    private static final int CONFIG_SCREEN_LAYOUT = 0x100;

    /** Sentinel from {@link #orientationFor} for "leave the requested orientation untouched". */
    public static final int ORIENTATION_UNCHANGED = Integer.MIN_VALUE;

    private LargeScreenMode() {
    }

    /**
     * Reads a resource flag, so the answer follows the resource qualifiers of the current
     * configuration. A null context counts as a phone.
     */
    public static boolean isLargeScreen(Context context) {
        if (context == null) {
            return false;
        }
        return context.getResources().getBoolean(R.bool.qvr_large_screen);
    }

    /** Column span of the camera grid; 1 when there is no context. */
    public static int cameraGridSpan(Context context) {
        if (context == null) {
            return 1;
        }
        return context.getResources().getInteger(R.integer.qvr_camera_grid_span);
    }

    /** Column span of secondary lists; 1 when there is no context. */
    public static int secondaryGridSpan(Context context) {
        if (context == null) {
            return 1;
        }
        return context.getResources().getInteger(R.integer.qvr_secondary_grid_span);
    }

    /**
     * Forces landscape on large screens only; phones keep free rotation. An activity
     * that fixes its own orientation in the manifest is left untouched.
     */
    public static void applyLandscapeLock(Activity activity) {
        if (activity == null) {
            return;
        }
        // Every failure is logged and swallowed. A missing ActivityInfo or any other error leaves
        // the orientation as it was instead of crashing the activity.
        try {
            PackageManager pm = activity.getPackageManager();
            ActivityInfo activityInfo = pm.getActivityInfo(activity.getComponentName(), 0);
            int orientation = orientationFor(isLargeScreen(activity),
                    activityInfo.screenOrientation, activityInfo.configChanges);
            // On a phone this applies UNSPECIFIED, which clears a lock set earlier.
            if (orientation != ORIENTATION_UNCHANGED) {
                activity.setRequestedOrientation(orientation);
            }
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.log("[LargeScreenMode] no ActivityInfo for " + activity.getComponentName());
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Pure decision helper: phones stay free-rotation, large screens are forced landscape,
     * and an activity with a fixed orientation or handling screen layout changes itself is
     * left untouched.
     */
    public static int orientationFor(boolean largeScreen, int activityScreenOrientation, int activityConfigChanges) {
        // Checks run in this order: a fixed orientation wins, then screen layout handling, and
        // only then screen size. Example: a large screen with UNSPECIFIED and configChanges 0
        // gives SENSOR_LANDSCAPE.
        if (activityScreenOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            return ORIENTATION_UNCHANGED;
        }
        if ((activityConfigChanges & CONFIG_SCREEN_LAYOUT) != 0) {
            return ORIENTATION_UNCHANGED;
        }
        return largeScreen ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }
}
