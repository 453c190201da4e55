package com.zendavel.qvr.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import com.zendavel.qvr.R;
import com.zendavel.qvr.main.SplashActivity;
import com.lanmetro.debugtools.DebugLog;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Foreground service that keeps server connections alive while the app is in the
 * background by holding a CPU wake lock and a Wi-Fi lock, shown with a single
 * low-priority ongoing notification.
 *
 * Lifecycle:
 *   - start(ctx): starts the foreground service, which acquires the locks.
 *   - stop(ctx): ends the keep-alive window early.
 */
public class BackgroundKeepAliveService extends Service {

    private static final String TAG = "BgKeepAliveService";
    private static final String CHANNEL_ID = "qvr_background_keepalive";
    private static final int NOTIFICATION_ID = 19265;

    private PowerManager.WakeLock mWakeLock;
    private WifiManager.WifiLock mWifiLock;

    /**
     * Set when a start request is accepted. Cleared on stop, on refusal to enter the foreground,
     * and on timeout. Because stop() uses getAndSet, repeated stops send at most one stop command.
     */
    private static final AtomicBoolean sActive = new AtomicBoolean(false);

    private static final String ACTION_STOP = "com.zendavel.qvr.service.action.KEEPALIVE_STOP";  // Sent via startService to end the window early; see onStartCommand.

    /**
     * Begin a keep-alive window. Safe to call from any thread.
     */
    public static void start(Context ctx) {
        Intent intent = new Intent(ctx.getApplicationContext(), BackgroundKeepAliveService.class);
        // The start may be refused by the system; catch broadly so the caller
        // never sees an uncaught exception.
        try {
            ContextCompat.startForegroundService(ctx.getApplicationContext(), intent);
            // Set only after the start call returns. A refused start leaves the flag false, so a
            // later stop() sends nothing.
            sActive.set(true);
        } catch (Exception e) {
            DebugLog.log(TAG + " startForegroundService blocked: " + e);
        }
    }

    /** End the window early. Safe to call from any thread. */
    public static void stop(Context ctx) {
        // The stop is delivered as a start command carrying ACTION_STOP, so that
        // onStartCommand() removes the foreground state and stops the service.
        if (sActive.getAndSet(false)) {
            Intent intent = new Intent(ctx.getApplicationContext(), BackgroundKeepAliveService.class)
                    .setAction(ACTION_STOP);
            try {
                ctx.getApplicationContext().startService(intent);
            } catch (Exception e) {
                DebugLog.log(TAG + " stop via start-command failed: " + e);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If entering the foreground is refused, stop without acquiring any locks.
        if (!startForegroundInternal()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            DebugLog.log(TAG + " stop command — releasing keep-alive window");
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }
        // Safe to run on every start command: existing locks are reused and never acquired twice.
        acquireLocks();
        DebugLog.log(TAG + " started — holding connections + Wi-Fi for keep-alive window");
        return START_NOT_STICKY;
    }

    private boolean startForegroundInternal() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel is created only if it is absent, so repeated starts do not recreate it.
        if (nm != null && nm.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.auto_logout),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            nm.createNotificationChannel(channel);
        }

        Intent launch = new Intent(this, SplashActivity.class);
        // FLAG_IMMUTABLE is required for PendingIntents from Android 12 on. Request code 0 with
        // UPDATE_CURRENT reuses one PendingIntent across starts.
        PendingIntent pi = PendingIntent.getActivity(this, 0, launch,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.keeping_servers_connected))
                .setContentIntent(pi)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .build();

        // Entering the foreground may be denied by the system; treat any exception as a refusal.
        try {
            ServiceCompat.startForeground(this, NOTIFICATION_ID, notification,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                            ? ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                            : 0);
            return true;
        } catch (Exception e) {
            DebugLog.log(TAG + " startForeground denied: " + e);
            // Cleared so that a later stop() sends nothing to a service that never entered the
            // foreground.
            sActive.set(false);
            return false;
        }
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        // The system's time limit for this foreground service type was reached:
        // release everything, clear the active flag and stop cleanly.
        DebugLog.log(TAG + " dataSync budget exhausted (fgsType=" + fgsType + ") — stopping keep-alive early");
        sActive.set(false);
        releaseLocks();
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private void acquireLocks() {
        try {
            if (mWakeLock == null) {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                // Wake locks are reference-counted by default. The isHeld guard keeps the count at
                // one, so the single release in releaseLocks balances it.
                mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "QVRPro:BgKeepAlive");
            }
            if (!mWakeLock.isHeld()) {
                mWakeLock.acquire();
            }

            if (mWifiLock == null) {
                WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // Created once and reused, like the wake lock, so repeated start commands do not
                // allocate new locks.
                mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "QVRPro:BgKeepAlive");
            }
            if (!mWifiLock.isHeld()) {
                mWifiLock.acquire();
            }
        } catch (Exception e) {
            DebugLog.log(TAG + " lock acquire failed: " + e);
        }
    }

    private void releaseLocks() {
        try {
            if (mWakeLock != null && mWakeLock.isHeld()) mWakeLock.release();
            if (mWifiLock != null && mWifiLock.isHeld()) mWifiLock.release();
        } catch (Exception e) {
            DebugLog.log(TAG + " lock release failed: " + e);
        }
    }

    @Override
    public void onDestroy() {
        // Also released here, so the locks are dropped on every path that ends in normal
        // destruction, not only on the stop command or timeout.
        releaseLocks();
        DebugLog.log(TAG + " stopped — released connections keep-alive locks");
        super.onDestroy();
    }
}
