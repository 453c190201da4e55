package com.zendavel.qvr.service;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanmetro.debugtools.DebugLog;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Centralized INTRO / SINGLE / MULTI mode state machine for the app.
 *
 * Mode is derived from the number of connected servers:
 *
 *   - INTRO  : zero servers.
 *   - SINGLE : exactly one connected server.
 *   - MULTI  : two or more connected servers.
 *
 * Threading: evaluateMode() is synchronized and safe to call from any thread.
 * Listener callbacks fire synchronously on the calling thread — register
 * listeners that marshal to their own UI thread (e.g. Activity.runOnUiThread)
 * if they touch views.
 */
public final class AppModeController {

    private static final String TAG = "[AppModeController] ";

    /** Listener for mode transitions. */
    public interface ModeChangeListener {
        void onAppModeChanged(AppMode oldMode, AppMode newMode);
    }

    /** Listener fired whenever the connected-server count changes, even if the mode does not. */
    public interface ConnectedSetListener {
        void onConnectedSetChanged(int connectedCount);
    }

    /** LocalBroadcast action posted whenever the mode changes. */
    public static final String ACTION_APP_MODE_CHANGED = "com.zendavel.qvr.service.action.APP_MODE_CHANGED";
    public static final String EXTRA_OLD_MODE = "oldMode";
    public static final String EXTRA_NEW_MODE = "newMode";

    /** Server count at which the UI may warn. */
    public static final int MULTI_SERVER_WARN_THRESHOLD = 7;
    /** Maximum number of concurrently connected servers. */
    public static final int MAX_MULTI_SERVER_COUNT = 8;

    private final Context appContext;
    /**
     * Copy-on-write lists let dispatch iterate a snapshot while a listener adds or removes itself
     * inside its callback, without a ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<ModeChangeListener> listeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<ConnectedSetListener> connectedSetListeners = new CopyOnWriteArrayList<>();
    private volatile AppMode currentMode = AppMode.INTRO;
    /** Suppresses evaluation while a session restore is in progress. */
    private volatile boolean restoring = false;
    /** Last-evaluated connected count, used to decide whether the set changed even if mode did not. */
    private volatile int lastConnectedCount = 0;

    public AppModeController(Context context) {
        // Only the application context is kept, so a caller's Activity is not retained. With a
        // null context, listeners still fire but no broadcast is sent.
        this.appContext = (context == null) ? null : context.getApplicationContext();
    }

    public AppMode getCurrentMode() {
        return currentMode;
    }

    public boolean isRestoring() {
        return restoring;
    }

    /** Enter the restore suppression window. */
    public void beginRestore() {
        restoring = true;
    }

    /** Leave the restore window and evaluate the mode once from the now-known connected count. */
    public void endRestore(int connectedCount) {
        // Cleared before evaluating, otherwise evaluateMode would return at once. Counts passed in
        // during the window are dropped, not queued, so the caller must pass the final count here.
        restoring = false;
        evaluateMode(connectedCount);
    }

    public void addListener(ModeChangeListener listener) {
        // addIfAbsent means registering the same listener twice still gives one callback per
        // change.
        listeners.addIfAbsent(listener);
    }

    public void removeListener(ModeChangeListener listener) {
        listeners.remove(listener);
    }

    public void addConnectedSetListener(ConnectedSetListener listener) {
        connectedSetListeners.addIfAbsent(listener);
    }

    public void removeConnectedSetListener(ConnectedSetListener listener) {
        connectedSetListeners.remove(listener);
    }

    /**
     * Re-derive the mode from the connected-server count; notify listeners and
     * broadcast the change iff the mode actually transitions. Always fires
     * connected-set listeners when the count moves (even within the same mode,
     * e.g. 2 -> 3 stays MULTI).
     *
     * @param connectedServerCount count of currently connected servers
     */
    public synchronized void evaluateMode(int connectedServerCount) {
        if (restoring) return;  // Restore is running; endRestore() re-evaluates once at the end.
        final AppMode newMode;
        // Zero and negative counts both map to INTRO.
        if (connectedServerCount <= 0) newMode = AppMode.INTRO;
        else if (connectedServerCount == 1) newMode = AppMode.SINGLE;
        else newMode = AppMode.MULTI;

        // The stored count starts at 0, so a first evaluation with zero servers notifies no set
        // listener. Negative counts are stored as given, so -1 counts as a change from 0 even
        // though the mode stays INTRO.
        if (lastConnectedCount != connectedServerCount) {
            lastConnectedCount = connectedServerCount;
            for (ConnectedSetListener csl : connectedSetListeners) {
                try { csl.onConnectedSetChanged(connectedServerCount); }
                catch (Exception e) { DebugLog.log(TAG + "set listener threw " + e.getMessage()); }
            }
        }

        final AppMode oldMode = currentMode;
        // Same mode means no mode listener and no broadcast. Set listeners above may still have
        // fired, e.g. on 2 -> 3.
        if (oldMode == newMode) return;
        currentMode = newMode;
        DebugLog.log(TAG + "mode " + oldMode + " -> " + newMode + " (loggedInServerCount=" + connectedServerCount + ")");
        for (ModeChangeListener l : listeners) {
            try { l.onAppModeChanged(oldMode, newMode); }
            catch (Exception e) { DebugLog.log(TAG + "listener threw " + e.getMessage()); }
        }
        if (appContext != null) {
            Intent intent = new Intent(ACTION_APP_MODE_CHANGED);
            intent.putExtra(EXTRA_OLD_MODE, oldMode.name());
            intent.putExtra(EXTRA_NEW_MODE, newMode.name());
            // Sent while the lock is held, after all in-process mode listeners have run.
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
        }
    }
}
