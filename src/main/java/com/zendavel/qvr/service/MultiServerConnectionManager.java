/*
 * Tracks one ServerConnectionContext per server unique ID, remembers which one is active, and
 * feeds the mode controller the connected count after each add, remove, foreground resume and
 * shutdown. Adding a context tears down any earlier one for the same ID, then enforces the
 * concurrent-connection cap by tearing down the least recently active non-active server. A daemon
 * scheduler, started once more than one context exists, runs idle checks, and routeEvent fans
 * server events out to listeners depending on whether the source counts as active.
 */
package com.zendavel.qvr.service;

import android.content.Context;

import com.zendavel.qvr.center.CenterSession;
import com.zendavel.qvr.center.CenterSessionStore;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Manages connection lifecycle for multiple servers. Owns connection limits,
 * idle timeout, and active server tracking.
 */
class MultiServerConnectionManager {

    private static final String TAG = "[MultiServerConnectionManager] ";

    /**
     * Keyed by getServerUniqueID(); a torn-down context stays here until removeContext or
     * shutdown, so map size and connected count can differ.
     */
    private final ConcurrentHashMap<String, ServerConnectionContext> contexts = new ConcurrentHashMap<>();
    /**
     * Null when no server is active; setActiveServer accepts only IDs already in the map.
     */
    private volatile String activeServerID;
    private final ConnectionPolicy policy;
    private ScheduledExecutorService scheduler;
    private ScheduledFuture<?> idleCheckFuture;
    /**
     * When true, idle checks return at once without inspecting any context.
     */
    private volatile boolean backgroundKeepAlive;
    // Drives the INTRO/SINGLE/MULTI UI mode; re-evaluated whenever the set of
    // contexts changes.
    private AppModeController appModeController;

    MultiServerConnectionManager(ConnectionPolicy policy) {
        this.policy = policy;
    }

    MultiServerConnectionManager() {
        this(new ConnectionPolicy());
    }

    /** Install the app-wide mode controller. */
    void setAppModeController(AppModeController controller) {
        this.appModeController = controller;
        notifyModeChanged();  // Seed mode from any contexts already present.
    }

    private void notifyModeChanged() {
        AppModeController controller = appModeController;
        if (controller != null) {
            // Counts only contexts whose isConnected() is true; the controller fires listeners
            // only when the count or mode changes, so calling this with nothing changed is
            // harmless.
            controller.evaluateMode(getAllConnected().size());
        }
    }

    void addContext(ServerConnectionContext ctx) {
        if (ctx == null || ctx.getServerUniqueID() == null) {
            return;
        }
        // put returns the earlier mapping; the identity check stops re-adding the same object from
        // destroying it.
        ServerConnectionContext prev = contexts.put(ctx.getServerUniqueID(), ctx);
        if (prev != null && prev != ctx) {
            // Replacing an existing context for the same server — detach its
            // Pangu delegate so the old instance no longer dispatches events.
            QPangu prevPangu = prev.getPangu();
            if (prevPangu != null) {
                prevPangu.detachDelegate();
            }
            prev.destroyPangu();
        }
        // The cap is applied after insertion, so the newly added server can itself be chosen for
        // teardown if it is the least recently active and not active.
        enforceMaxConnections();
        ensureIdleMonitorStarted();
        notifyModeChanged();
    }

    void removeContext(String serverUniqueID) {
        if (serverUniqueID == null) return;
        ServerConnectionContext ctx = contexts.remove(serverUniqueID);
        if (ctx != null) {
            ctx.destroyPangu();
        }
        // The active ID is cleared even when no context was stored under it.
        if (serverUniqueID.equals(activeServerID)) {
            activeServerID = null;
        }
        notifyModeChanged();
    }

    ServerConnectionContext getContext(String serverUniqueID) {
        if (serverUniqueID == null) return null;
        return contexts.get(serverUniqueID);
    }

    ServerConnectionContext getActiveContext() {
        String activeID = activeServerID;
        if (activeID == null) return null;
        return contexts.get(activeID);
    }

    void setActiveServer(String serverUniqueID) {
        if (serverUniqueID == null) return;
        if (!contexts.containsKey(serverUniqueID)) {
            DebugLog.log(TAG + "setActiveServer: unknown server ID " + serverUniqueID);
            return;
        }
        activeServerID = serverUniqueID;
    }

    /**
     * Builds a new list per call from the map's weakly consistent view, so concurrent adds or
     * removes may or may not be reflected.
     */
    List<ServerConnectionContext> getAllConnected() {
        List<ServerConnectionContext> result = new ArrayList<>();
        for (ServerConnectionContext ctx : contexts.values()) {
            if (ctx.isConnected()) {
                result.add(ctx);
            }
        }
        return result;
    }

    List<ServerConnectionContext> getAll() {
        return new ArrayList<>(contexts.values());
    }

    String getActiveServerID() {
        return activeServerID;
    }

    void clearActiveServer() {
        activeServerID = null;
    }

    /**
     * If we exceed maxConcurrentConnections, disconnect the LRU server
     * (least recently used, excluding active).
     */
    private void enforceMaxConnections() {
        // Cheap check on total contexts first; only past the cap is the connected subset counted.
        // With the default cap of 8, a ninth connected server triggers one teardown.
        if (contexts.size() <= policy.maxConcurrentConnections) {
            return;
        }
        List<ServerConnectionContext> connected = getAllConnected();
        if (connected.size() <= policy.maxConcurrentConnections) {
            return;
        }
        ServerConnectionContext lru = null;
        long oldestTimestamp = Long.MAX_VALUE;
        // Example: connected timestamps 500, 200 and 200 with the first active: the active one is
        // skipped and the first 200 met in iteration order wins, because the comparison is strict.
        for (ServerConnectionContext ctx : connected) {
            if (ctx.getServerUniqueID().equals(activeServerID)) {
                continue;
            }
            if (ctx.getLastActivityTimestamp() < oldestTimestamp) {
                oldestTimestamp = ctx.getLastActivityTimestamp();
                lru = ctx;
            }
        }
        if (lru != null) {
            DebugLog.log(TAG + "Max connections exceeded, disconnecting LRU server: "
                    + lru.getServerUniqueID());
            // The cache is saved before destroyPangu; the context stays in the map, so one server
            // at most is torn down per call.
            lru.saveCacheToServerMetadata();
            lru.destroyPangu();
        }
    }

    private void ensureIdleMonitorStarted() {
        // Started at most once; later calls return here until shutdown resets the future.
        if (idleCheckFuture != null) {
            return;
        }
        // A lone server does not start the monitor.
        if (contexts.size() <= 1) {
            return;
        }
        if (scheduler == null) {
            scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "MultiServerIdleCheck");
                t.setDaemon(true);
                return t;
            });
        }
        // A third of the idle timeout, but never under 30 seconds: the default 300000 ms gives
        // 100000 ms, while 60000 ms would give 30000 ms.
        long checkIntervalMs = Math.max(policy.idleTimeoutMs / 3, 30000);
        idleCheckFuture = scheduler.scheduleAtFixedRate(() -> {
            try {
                // Exceptions are caught because scheduleAtFixedRate suppresses every later run
                // once a run throws.
                checkIdleConnections();
            } catch (Exception e) {
                DebugLog.log(TAG + "Idle check error: " + e.getMessage());
            }
        }, checkIntervalMs, checkIntervalMs, TimeUnit.MILLISECONDS);
    }

    void setBackgroundKeepAlive(boolean keepAlive) {
        this.backgroundKeepAlive = keepAlive;
    }

    /**
     * Decides whether an idle connection should be disconnected.
     * Idle reaping is currently disabled: this always returns false.
     */
    static boolean shouldReapIdleConnection(boolean isConnected, boolean isActive,
                                            long idleMs, long idleTimeoutMs) {
        return false;
    }

    private void checkIdleConnections() {
        if (backgroundKeepAlive) {
            return;
        }
        long now = System.currentTimeMillis();
        for (Map.Entry<String, ServerConnectionContext> entry : contexts.entrySet()) {
            String uid = entry.getKey();
            ServerConnectionContext ctx = entry.getValue();
            // The active server and disconnected contexts are skipped before the reap decision is
            // consulted.
            if (uid.equals(activeServerID)) {
                continue;
            }
            if (!ctx.isConnected()) {
                continue;
            }
            long idleMs = now - ctx.getLastActivityTimestamp();
            // Idle time runs from the context's last activity timestamp to the wall clock; a reap
            // saves the cache first, as in enforceMaxConnections.
            if (shouldReapIdleConnection(ctx.isConnected(),
                    uid.equals(activeServerID), idleMs, policy.idleTimeoutMs)) {
                DebugLog.log(TAG + "Idle timeout for server: " + uid + " (idle " + idleMs / 1000 + "s)");
                ctx.saveCacheToServerMetadata();
                ctx.destroyPangu();
            }
        }
    }

    void routeEvent(String serverID, int event, Object o, String param,
                    Map<QVRServiceManager.QVRServiceManagerNotifyInterface, Integer> listeners) {
        // A null serverID counts as not active, so only multi-server listeners receive it, with a
        // null ID.
        boolean isActive = (serverID != null && serverID.equals(activeServerID));
        // Events from the server held by the current CenterSession are also
        // delivered as if they came from the active server.
        if (!isActive && serverID != null) {
            // Events from the current CenterSession's server also reach single-server listeners
            // even when another server is active.
            CenterSession session = CenterSessionStore.get();
            if (session != null && session.server != null && serverID.equals(session.server.getUniqueID())) {
                isActive = true;
            }
        }
        for (Map.Entry<QVRServiceManager.QVRServiceManagerNotifyInterface, Integer> entry : listeners.entrySet()) {
            QVRServiceManager.QVRServiceManagerNotifyInterface listener = entry.getKey();
            int listenEvent = entry.getValue();
            // Each listener's registered value decides through IsEventGroup whether this event
            // concerns it; the rest are skipped.
            if (!QVRServiceManager.IsEventGroup(listenEvent, event)) {
                continue;
            }
            // Isolate listener failure: a listener throwing must not take down
            // the thread dispatching events. Contain it to this listener.
            try {
                // Active events reach every matching listener, multi-server ones with the source
                // ID; other events reach only QVRMultiServerNotifyInterface listeners.
                if (isActive) {
                    if (listener instanceof QVRMultiServerNotifyInterface) {
                        ((QVRMultiServerNotifyInterface) listener).notifyServerUpdate(event, o, param, serverID);
                    } else {
                        listener.notifyServerUpdate(event, o, param);
                    }
                } else {
                    if (listener instanceof QVRMultiServerNotifyInterface) {
                        ((QVRMultiServerNotifyInterface) listener).notifyServerUpdate(event, o, param, serverID);
                    }
                }
            } catch (RuntimeException rte) {
                DebugLog.log(TAG + "listener " + listener.getClass().getName()
                        + " threw on group 0x" + Integer.toHexString(event) + ": " + rte);
                rte.printStackTrace();
            }
        }
    }

    /**
     * Background: suspend every server context without destroying it.
     */
    void suspendAllForBackground() {
        DebugLog.log(TAG + "suspendAllForBackground n=" + contexts.size());
        // Suspension keeps contexts in the map and does not notify the mode controller;
        // resumeAllForForeground re-evaluates instead.
        for (ServerConnectionContext ctx : contexts.values()) {
            ctx.suspend();
        }
    }

    /**
     * Foreground: resume every server context and re-evaluate the app mode.
     */
    void resumeAllForForeground(Context context, QPangu.QPanguDependencyProvider dependencyProvider) {
        DebugLog.log(TAG + "resumeAllForForeground n=" + contexts.size());
        for (ServerConnectionContext ctx : contexts.values()) {
            ctx.resume(context, dependencyProvider);
        }
        notifyModeChanged();
    }

    void shutdown() {
        if (idleCheckFuture != null) {
            // Cancel without interrupting a running check, then stop the scheduler; both fields
            // are nulled so a later addContext can start a fresh monitor.
            idleCheckFuture.cancel(false);
            idleCheckFuture = null;
        }
        if (scheduler != null) {
            scheduler.shutdown();
            scheduler = null;
        }
        for (ServerConnectionContext ctx : contexts.values()) {
            ctx.destroyPangu();
        }
        contexts.clear();
        activeServerID = null;
        // With the map emptied this reports zero, moving the controller to INTRO unless it is in a
        // restore window.
        notifyModeChanged();
    }

    static class ConnectionPolicy {
        final int maxConcurrentConnections;
        final long idleTimeoutMs;

        ConnectionPolicy() {
            // Defaults: the cap is AppModeController.MAX_MULTI_SERVER_COUNT (8) and the idle
            // timeout 300000 ms, five minutes.
            this(AppModeController.MAX_MULTI_SERVER_COUNT, 300_000);
        }

        ConnectionPolicy(int maxConcurrentConnections, long idleTimeoutMs) {
            this.maxConcurrentConnections = maxConcurrentConnections;
            this.idleTimeoutMs = idleTimeoutMs;
        }
    }
}
