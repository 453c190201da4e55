package com.zendavel.qvr.center;

import com.zendavel.qvr.service.QVRServiceManager;
import com.zendavel.qvr.smartsearch.SmartSearchCompletionNotifier;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Process-wide login session for Center mode.
 *
 * <p>Holds the current {@link CenterSession} and the process-wide {@link CenterPangu}, owns the
 * 60s keep-alive that validates the Center token and refreshes it on demand, and
 * exposes session accessors.</p>
 */
public final class CenterSessionStore
{
    private static final String TAG = "CenterSessionStore: ";

    /** Keep-alive tick period. */
    private static final long KEEP_ALIVE_INTERVAL_SECONDS = 60L;

    // Time spent in the background after which returning to the foreground forces the pangus
    // to reconnect instead of reusing their existing connections.
    static final long FOREGROUND_FORCE_RECONNECT_MS = 60_000L;

    /** Refresh the access token 4 minutes before expiry. */
    private static final long REFRESH_LEAD_SECONDS = 240L;

    /** How often to re-request the autonomy list. */
    private static final long AUTONOMY_REFRESH_INTERVAL_SECONDS = 60L;

    /**
     * Three ticks in a row where validate_token rejects the token and recovery also fails end the
     * session. Indeterminate answers and successful recoveries do not count.
     */
    private static final int MAX_REFRESH_FAILURES = 3;

    // One pangu per autonomy, keyed by the autonomy id (CenterAutonomyPangu.getAutonomy().autonomyId).
    private static final ConcurrentHashMap<String, CenterAutonomyPangu> sAutonomyPangus = new ConcurrentHashMap<>();

    /** Register a per-autonomy pangu. Defensive no-op if the store is not active or autonomyId is missing. */
    public static synchronized void addAutonomyPangu(CenterAutonomyPangu pangu)
    {
        if (pangu == null || pangu.getAutonomy() == null) return;
        // Checked before the autonomy id, so a pangu offered after logout is disconnected even
        // when its id is missing.
        if (get() == null) {
            // Center session is gone: a pangu registered now could never be used, so drop it.
            try { pangu.disconnect(); } catch (Exception ignored) {}
            return;
        }
        String aid = pangu.getAutonomy().autonomyId;
        if (aid == null || aid.isEmpty()) return;
        // Replacing goes through removeAutonomyPangu, which also drops this autonomy's channel
        // entries and offline tracker. The new pangu therefore starts with an empty channel list
        // for it. Check, remove and put run together under the class lock.
        if (sAutonomyPangus.containsKey(aid)) {
            // Replacing: tear down the old pangu so its connection doesn't leak
            // (mirrors the explicit .disconnect() setPangu does for the process-wide Center pangu).
            removeAutonomyPangu(aid);
        }
        sAutonomyPangus.put(aid, pangu);
    }

    /** Per-autonomy pangu by autonomy id, or null. */
    public static CenterAutonomyPangu getAutonomyPangu(String autonomyId)
    {
        if (autonomyId == null) return null;
        return sAutonomyPangus.get(autonomyId);
    }

    /**
     * Fully remove an autonomy that has left the tree. Disconnects its pangu and drops its
     * channel entries and offline tracker, so a removed autonomy never lingers as a
     * phantom/offline node.
     *
     * <p>Distinct from {@link #suspendAutonomyPangu}: that path keeps the autonomy's records and
     * only disconnects the pangu.</p>
     */
    public static void removeAutonomyPangu(String autonomyId)
    {
        if (autonomyId == null) return;
        CenterAutonomyPangu pangu = sAutonomyPangus.remove(autonomyId);
        if (pangu != null) {
            try { pangu.disconnect(); } catch (Exception ignored) {}
        }
        CenterTopology.setChannelEntries(autonomyId, null);
        CenterTopology.clearAutonomyOffline(autonomyId);
    }

    /**
     * Tear down a still-existing autonomy's connection without removing it from the tree.
     * Disconnects the pangu and drops it from the live map, but intentionally does NOT touch
     * channel entries or the offline tracker.
     */
    public static void suspendAutonomyPangu(String autonomyId)
    {
        if (autonomyId == null) return;
        CenterAutonomyPangu pangu = sAutonomyPangus.remove(autonomyId);
        if (pangu != null) {
            try { pangu.disconnect(); } catch (Exception ignored) {}
        }
    }

    /** The currently-active autonomy ids (for cleanup/logging). */
    public static Set<String> getAutonomyPanguIds()
    {
        // Returns a copy, so callers may add or remove pangus while iterating the result.
        return new HashSet<>(sAutonomyPangus.keySet());
    }

    private static volatile CenterSession sCurrent;
    private static volatile CenterPangu sPangu;

    /**
     * The executor and task handles are only changed from methods holding the class lock.
     */
    private static ScheduledExecutorService sKeepAliveExecutor;
    private static ScheduledFuture<?> sKeepAliveTask;
    private static ScheduledFuture<?> sImmediateValidationTask;
    private static final AtomicBoolean sRefreshing = new AtomicBoolean(false);
    private static final AtomicBoolean sValidating = new AtomicBoolean(false);
    private static volatile int sConsecutiveRefreshFailures = 0;

    /**
     * Set when the store terminates the session because token recovery failed
     * {@link #MAX_REFRESH_FAILURES} times in a row; read via {@link #consumeSessionExpiredFlag}.
     */
    private static final AtomicBoolean sSessionExpiredFlag = new AtomicBoolean(false);

    /**
     * @return true exactly once after a store-driven session termination (recovery failure exhaustion),
     *         consuming/clearing the flag; false otherwise.
     */
    public static boolean consumeSessionExpiredFlag() {
        return sSessionExpiredFlag.getAndSet(false);
    }

    private CenterSessionStore() {}

    /** Store the new session and start the 60s keep-alive. */
    public static synchronized void set(CenterSession session)
    {
        // The session must be stored before scheduling, because scheduleImmediateValidation
        // snapshots sCurrent and does nothing when it is null.
        sCurrent = session;
        sConsecutiveRefreshFailures = 0;
        // A new login clears a pending "expired" signal from the previous session.
        sSessionExpiredFlag.set(false);
        startKeepAlive();
        startAutonomyRefresh();
        scheduleImmediateValidation();
        notifyAnchorChanged();
    }

    public static CenterSession get()
    {
        return sCurrent;
    }

    /**
     * Set the Center Pangu. Ensures only one CenterPangu exists: if there is already one set,
     * disconnect it before replacing.
     */
    public static synchronized void setPangu(CenterPangu pangu)
    {
        // Setting the same instance again does not disconnect it.
        if (sPangu != null && sPangu != pangu) {
            try {
                sPangu.disconnect();
            } catch (Exception ignored) { }
        }
        sPangu = pangu;
    }

    public static CenterPangu getPangu()
    {
        return sPangu;
    }

    /** Drop session, stop keep-alive, disconnect pangu (logout). */
    public static synchronized void clear()
    {
        // Captured before sCurrent is nulled below; it decides the channel-status notification.
        boolean hadSession = sCurrent != null;
        // cancel(false) does not interrupt a tick already running. That tick sees sCurrent change
        // and stops at its next snapshot check.
        stopKeepAlive();
        stopImmediateValidation();
        stopAutonomyRefresh();
        // Disconnect every per-autonomy pangu on logout.
        for (CenterAutonomyPangu p : sAutonomyPangus.values()) {
            try { p.disconnect(); } catch (Exception ignored) { }
        }
        sAutonomyPangus.clear();
        if (sPangu != null) {
            try {
                sPangu.disconnect();
            } catch (Exception ignored) { }
            sPangu = null;
        }
        sCurrent = null;
        sConsecutiveRefreshFailures = 0;
        // Clear the autonomy/channel map so no stale tree survives logout; notify the
        // channel-status listeners here when a session existed and the topology did not.
        if (!CenterTopology.clear() && hadSession) {
            CenterTopology.notifyChannelStatusUpdated();
        }
        CenterFailoverApi.reset();
        CenterTimelineMerge.clear();
        CenterPlaybackSessions.clear();
        CenterEndpointCache.clear();
        CenterEventLog.clear();
        // Release the Center face live connection.
        try {
            QVRServiceManager manager = QVRServiceManager.getInstance();
            if (manager != null) {
                manager.stopCenterFaceLive();
            }
            // Drop the smart-search completion entries.
            if (manager != null) {
                SmartSearchCompletionNotifier.clearForServer(manager.getContext(), null);
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        // Runs last, so the anchor and app mode are recomputed against a fully cleared store.
        notifyAnchorChanged();
    }

    /**
     * Recompute the top anchor and re-evaluate the app mode after a login-state change
     * ({@link #set} / {@link #clear}).
     */
    private static void notifyAnchorChanged()
    {
        try {
            QVRServiceManager m = QVRServiceManager.getInstance();
            if (m != null) {
                m.maybeUpdateTopAnchor();
                m.maybeReevaluateAppMode();
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    public static boolean isLoggedIn()
    {
        return sCurrent != null;
    }

    /** Validate the token once shortly after login. */
    private static final long INITIAL_VALIDATION_DELAY_SECONDS = 1L;

    private static void scheduleImmediateValidation()
    {
        scheduleImmediateValidation(INITIAL_VALIDATION_DELAY_SECONDS, "post-login");
    }

    public static void onAppForeground()
    {
        // Zero background time never reaches FOREGROUND_FORCE_RECONNECT_MS, so this overload never
        // forces a reconnect.
        onAppForeground(0);
    }

    public static void onAppForeground(long backgroundMs)
    {
        // One validation for the session, not one per pangu.
        scheduleImmediateValidation(0L, "app foreground");

        // Decide once, even though pangus are iterated separately.
        boolean forceReconnect = shouldForceForegroundReconnect(backgroundMs);

        // Read the volatile once so a concurrent setPangu cannot swap it between the null check
        // and the call.
        CenterPangu sc = sPangu;
        if (sc != null) sc.onAppForeground(forceReconnect);
        for (CenterAutonomyPangu ap : sAutonomyPangus.values()) {
            if (ap == null || ap.getAutonomy() == null) continue;
            // Recovery begins before the offline entry is cleared and before the pangu reconnects.
            if (forceReconnect) ap.beginStatusRecovery();
            // Drop any outage recorded during backgrounding before the fresh status lands.
            CenterTopology.clearAutonomyOffline(ap.getAutonomy().autonomyId);
            ap.onAppForeground(forceReconnect);
        }
    }

    public static void onPanguConnected()
    {
        scheduleImmediateValidation(0L, "pangu connected");
    }

    public static void onTokenRejected()
    {
        scheduleImmediateValidation(0L, "server token rejection");
    }

    /**
     * The snapshot binds the task to this session: if set or clear replaces it before the task
     * runs, the task does nothing. Any pending immediate validation is cancelled first, so a burst
     * of triggers (foreground, connect, rejection) collapses into one run.
     */
    private static synchronized void scheduleImmediateValidation(
            long delaySeconds, String reason)
    {
        final CenterSession snapshot = sCurrent;
        if (snapshot == null) {
            return;
        }
        stopImmediateValidation();
        DebugLog.log("CenterSessionStore: schedule immediate validation: " + reason);
        sImmediateValidationTask = ensureExecutor().schedule(
                () -> runValidationSafely(snapshot),
                delaySeconds, TimeUnit.SECONDS);
    }

    /** Start the periodic keep-alive task (single-thread daemon scheduler). */
    private static void startKeepAlive()
    {
        stopKeepAlive();
        // The first periodic tick comes only after 60s; the immediate validation scheduled in set
        // covers the start.
        sKeepAliveTask = ensureExecutor().scheduleAtFixedRate(
                CenterSessionStore::runCurrentValidationSafely,
                KEEP_ALIVE_INTERVAL_SECONDS,
                KEEP_ALIVE_INTERVAL_SECONDS,
                TimeUnit.SECONDS);
    }

    private static ScheduledExecutorService ensureExecutor()
    {
        if (sKeepAliveExecutor == null) {
            // Daemon thread, so the scheduler never keeps the process alive. It is created once
            // and reused across logins; clear only cancels tasks.
            sKeepAliveExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "CenterKeepAlive");
                t.setDaemon(true);
                return t;
            });
        }
        return sKeepAliveExecutor;
    }

    private static void stopKeepAlive()
    {
        if (sKeepAliveTask != null) {
            sKeepAliveTask.cancel(false);
            sKeepAliveTask = null;
        }
    }

    private static void stopImmediateValidation()
    {
        if (sImmediateValidationTask != null) {
            sImmediateValidationTask.cancel(false);
            sImmediateValidationTask = null;
        }
    }

    private static void runCurrentValidationSafely()
    {
        runValidationSafely(sCurrent);
    }

    private static void runValidationSafely(CenterSession snapshot)
    {
        // Drops runs queued for a session that has since been replaced or cleared.
        if (snapshot == null || sCurrent != snapshot) {
            return;
        }
        // Only one validation tick runs at a time, so there is one recovery owner.
        if (!sValidating.compareAndSet(false, true)) {
            DebugLog.log("CenterSessionStore: validation already in flight, skip");
            return;
        }
        try {
            pingValidateToken(snapshot);
        } catch (Exception e) {
            DebugLog.log("CenterSessionStore: validation tick error — keep scheduler alive " + e);
        } finally {
            sValidating.set(false);
        }
    }

    /**
     * One token-validation tick: a proactive refresh inside the
     * T−{@value #REFRESH_LEAD_SECONDS}s window, then a {@code validate_token} check. On rejection
     * the token is recovered by refresh or credential re-login; after
     * {@link #MAX_REFRESH_FAILURES} consecutive failures the session is terminated.
     */
    private static void pingValidateToken(CenterSession snapshot)
    {
        if (snapshot == null || sCurrent != snapshot) return;
        String token = snapshot.getAccessToken();
        if (token == null || token.isEmpty()) return;
        RefreshResult refreshResult = RefreshResult.NOT_ATTEMPTED;

        // Proactive refresh — only inside the refresh window.
        if (isInRefreshWindow(snapshot)) {
            // Used only for the log line. Zero when no token data exists.
            long expiresSec = snapshot.token != null ? snapshot.token.expiresAtSec : 0L;
            DebugLog.log("CenterSessionStore: proactive refresh, expiry in "
                    + (expiresSec - nowSec()) + "s");
            refreshResult = tryRefresh(snapshot);
            if (refreshResult == RefreshResult.SUCCESS) {
                // The next tick validates the new token, so this tick makes no validate_token
                // call.
                return;   // refreshed; the new token validates next tick
            }
            // The refresh may have blocked while the session was cleared or replaced.
            if (sCurrent != snapshot) {
                return;
            }
        }

        // Token validity via the validate_token endpoint.
        Boolean valid = CenterAuthApi.validateTokenDetailed(snapshot.server, token);
        // Same re-check after the network call, so a stale answer never touches the counter or the
        // new session.
        if (sCurrent != snapshot) {
            return;
        }

        if (Boolean.TRUE.equals(valid)) {
            sConsecutiveRefreshFailures = 0;
            DebugLog.log("CenterSessionStore: validate_token ping ok");
        } else if (valid == null) {
            // Indeterminate answer: skip this tick, the next tick is the retry; no failure counted.
            DebugLog.log("CenterSessionStore: validate_token indeterminate — skip (no failure counted)");
        } else {
            DebugLog.log("CenterSessionStore: validate_token rejected → recover (refresh / credential re-login)");
            // The result of the proactive refresh is passed on so the same tick does not try a
            // second refresh.
            if (tryRecoverToken(snapshot, refreshResult)) {
                sConsecutiveRefreshFailures = 0;
            } else if (sCurrent == snapshot) {
                sConsecutiveRefreshFailures++;
                DebugLog.log("CenterSessionStore: refresh failure " + sConsecutiveRefreshFailures
                        + "/" + MAX_REFRESH_FAILURES);
                // Example: the counter goes 1, 2, 3 on three rejected ticks, and on the third the
                // session ends. Any ok tick in between resets it to 0.
                if (sConsecutiveRefreshFailures >= MAX_REFRESH_FAILURES
                        && sCurrent == snapshot) {
                    DebugLog.log("CenterSessionStore: max refresh failures reached "
                            + "— terminate session");
                    // Set before clear, which never resets it, so listeners reacting to the logout
                    // can already consume it.
                    sSessionExpiredFlag.set(true);
                    clear();
                }
            }
        }
    }

    private static long nowSec() {
        return System.currentTimeMillis() / 1000;
    }

    /** True once the session entered the T−{@value #REFRESH_LEAD_SECONDS}s refresh window. */
    private static boolean isInRefreshWindow(CenterSession snapshot) {
        // An unset or non-positive expiry never opens the window, so such sessions get no
        // proactive refresh.
        if (snapshot == null || snapshot.token == null || snapshot.token.expiresAtSec <= 0) return false;
        // Example: expiresAtSec 10,000 opens the window at 9,760, i.e. 240s before expiry.
        return nowSec() >= snapshot.token.expiresAtSec - REFRESH_LEAD_SECONDS;
    }

    /**
     * Refresh the session with its refresh_token. Guarded against concurrent attempts via
     * {@link #sRefreshing}. On success the session is replaced, the new access token is handed
     * to the Center pangu and the failure counter resets. On failure no side effect is applied
     * here — the caller decides whether to fall back to a credential re-login or increment
     * the failure counter.
     *
     * @return {@link RefreshResult#SUCCESS} on success, {@link RefreshResult#WINDOW_CLOSED}
     *         when the server does not accept a refresh yet, {@link RefreshResult#IN_FLIGHT}
     *         when another refresh is running, {@link RefreshResult#FAILED} otherwise.
     */
    private static RefreshResult tryRefresh(CenterSession snapshot) {
        if (snapshot == null || snapshot.token == null
                || snapshot.token.refreshToken == null || snapshot.token.refreshToken.isEmpty()) {
            DebugLog.log("CenterSessionStore: refresh skipped — no refresh_token on session");
            return RefreshResult.FAILED;
        }
        if (!sRefreshing.compareAndSet(false, true)) {
            DebugLog.log("CenterSessionStore: refresh already in flight, skip");
            return RefreshResult.IN_FLIGHT;
        }
        try {
            CenterTokenResponse refreshed =
                    CenterAuthApi.refresh(snapshot.server, snapshot.token.refreshToken);
            // Compare-and-replace under the same lock as set and clear, so a logout during the
            // network call cannot be overwritten.
            synchronized (CenterSessionStore.class) {
                if (sCurrent != snapshot) {
                    DebugLog.log("CenterSessionStore: refresh ok but session changed, drop result");
                    return RefreshResult.FAILED;
                }
                // Server and username carry over from the old session; only the token data
                // changes.
                sCurrent = new CenterSession(snapshot.server, refreshed, snapshot.username);
                sConsecutiveRefreshFailures = 0;
                if (sPangu != null) {
                    sPangu.setAccessToken(refreshed.accessToken);
                }
            }
            DebugLog.log("CenterSessionStore: refresh ok, new expiresAt="
                    + refreshed.expiresAtSec
                    + " (lifetime " + (refreshed.expiresAtSec - nowSec()) + "s)");
            // Called outside the lock so the pangu request does not hold the class lock.
            propagateCenterTokenUpdate();
            return RefreshResult.SUCCESS;
        } catch (CenterAuthApi.RefreshWindowClosedException e) {
            DebugLog.log("CenterSessionStore: refresh window not open yet — wait for next tick");
            return RefreshResult.WINDOW_CLOSED;
        } catch (Exception e) {
            DebugLog.log("CenterSessionStore: refresh error " + e);
            return RefreshResult.FAILED;
        } finally {
            sRefreshing.set(false);
        }
    }

    /** Outcome of a {@link #tryRefresh} attempt — see that method for semantics. */
    private enum RefreshResult { NOT_ATTEMPTED, SUCCESS, WINDOW_CLOSED, FAILED, IN_FLIGHT }

    /**
     * Recover from a rejected token: try a refresh if not already done this tick, then a
     * credential re-login as the last resort. Returns true when the session was recovered
     * (or a refresh is already in flight). Caller increments the failure counter on false.
     */
    private static boolean tryRecoverToken(
            CenterSession snapshot,
            RefreshResult refreshResult) {
        // Another refresh owns recovery; treating this as success keeps the counter from rising
        // for this tick.
        if (refreshResult == RefreshResult.IN_FLIGHT) {
            return true;
        }
        // A refresh already tried this tick (FAILED or WINDOW_CLOSED) is not repeated.
        if (refreshResult == RefreshResult.NOT_ATTEMPTED) {
            if (tryRefresh(snapshot) == RefreshResult.SUCCESS) {
                return true;
            }
        }
        if (sCurrent != snapshot) {
            return false;
        }
        return tryCredentialLogin(snapshot);
    }

    /**
     * Credential re-login fallback when the refresh has failed. Uses the username and password
     * saved on the session's server entry; when no password is saved, this fails fast.
     */
    private static boolean tryCredentialLogin(CenterSession snapshot) {
        if (snapshot == null || snapshot.server == null) {
            return false;
        }
        // Credentials come from the saved server entry, not from the session's username field.
        QCL_Server savedServer = snapshot.server;
        String username = savedServer.getUsername();
        String password = savedServer.getPassword();
        if (username == null || username.isEmpty()
                || password == null || password.isEmpty()) {
            DebugLog.log("CenterSessionStore: credential re-login skipped — no saved password");
            return false;
        }
        try {
            CenterTokenResponse reloginToken =
                    CenterAuthApi.login(savedServer, username, password);
            synchronized (CenterSessionStore.class) {
                if (sCurrent != snapshot) {
                    DebugLog.log("CenterSessionStore: credential re-login ok but session changed, drop");
                    return false;
                }
                // The failure counter is not reset here; the caller resets it when this returns
                // true.
                sCurrent = new CenterSession(savedServer, reloginToken, username);
                if (sPangu != null) {
                    sPangu.setAccessToken(reloginToken.accessToken);
                }
            }
            DebugLog.log("CenterSessionStore: credential re-login ok, new expiresAt="
                    + reloginToken.expiresAtSec);
            propagateCenterTokenUpdate();
            return true;
        } catch (Exception e) {
            DebugLog.log("CenterSessionStore: credential re-login failed " + e);
            return false;
        }
    }

    // ── Periodic autonomy-list refresh ──────
    private static ScheduledFuture<?> sAutonomyRefreshTask;

    /** Every 60s re-request the autonomy list from the Center pangu. */
    private static void startAutonomyRefresh()
    {
        stopAutonomyRefresh(); // no stacking
        sAutonomyRefreshTask = ensureExecutor().scheduleAtFixedRate(
                CenterSessionStore::refreshAutonomyList,
                AUTONOMY_REFRESH_INTERVAL_SECONDS,
                AUTONOMY_REFRESH_INTERVAL_SECONDS,
                TimeUnit.SECONDS);
    }

    /** Re-request the autonomy list after the Center token changed. */
    private static void propagateCenterTokenUpdate()
    {
        CenterPangu pangu = sPangu;
        if (pangu != null) pangu.requestAutonomyList();
    }

    private static void stopAutonomyRefresh()
    {
        if (sAutonomyRefreshTask != null) {
            sAutonomyRefreshTask.cancel(false);
            sAutonomyRefreshTask = null;
        }
    }

    private static void refreshAutonomyList()
    {
        // The task may still fire once after clear, because cancel(false) does not stop a run
        // already started.
        if (sCurrent == null) return; // session already cleared
        CenterPangu pangu = sPangu;
        if (pangu == null) return;    // Pangu not connected yet
        DebugLog.log("CenterSessionStore: refresh autonomy_list (Type 23)");
        try {
            pangu.requestAutonomyList();
        } catch (Exception e) {
            DebugLog.log("CenterSessionStore: refresh error " + e);
        }
    }

    static boolean shouldForceForegroundReconnect(long backgroundMs)
    {
        // The boundary counts: exactly 60,000 ms forces the reconnect.
        return backgroundMs >= FOREGROUND_FORCE_RECONNECT_MS;
    }
}
