/*
 * Keeps one process-wide wake lock that turns the screen on. acquire drops any lock still held,
 * then takes a full wake lock that wakes the device, keeps the screen on briefly after release,
 * and expires on its own after five seconds. release drops the lock and clears the shared field.
 * Any exception in either method is logged and ignored.
 */
package com.zendavel.qvr.common;

import android.content.Context;
import android.os.PowerManager;

import com.lanmetro.debugtools.DebugLog;

public abstract class WakeLocker {

    private static final String WAKE_LOCKER_TAG = "[WakeLocker]----";
    /**
     * Shared by both methods; null before the first acquire and after release.
     */
    private static PowerManager.WakeLock wakeLock;

    public static void acquire(Context context) {
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }

            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm == null)
                return;

            wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "WakeLocker");

            DebugLog.log(WAKE_LOCKER_TAG + "acquire called timeout 5 seconds");
            wakeLock.acquire(5 * 1000);
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    public static void release() {
        try {
            if(wakeLock != null)
                wakeLock.release();
            wakeLock = null;
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }
}
