package com.zendavel.qvr.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.neovisionaries.ws.client.WebSocketError;
import com.zendavel.qvr.common.QVRStationAPI;
import com.zendavel.qvr.face.nats.FaceNatsClient;
import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;
import com.zendavel.qvr.qtshttp.qvrstation.QVREventEntry;
import com.zendavel.qvr.qtshttp.qvrstation.QVRSourceData;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 單 server 的連線上下文 — 包含該 server 所有 per-server 狀態的容器
 *
 * 管理的狀態：
 * - CORE: server, session, stationAPI, sourceData, pangu, isCachedData, state
 * - EVENT: eventBuffer
 */
public class ServerConnectionContext
        implements QPangu.QPanguDelegate {

    private static final String TAG = "[ServerConnectionContext] ";

    // Shared handler — stateListeners fire on the main thread.
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    // ==================== Connection State Machine ====================

    public enum ConnectionState {
        IDLE,           // 初始狀態，無操作
        CONNECTING,     // 正在連線
        CONNECTED,      // 已連線，可正常通訊
        DISCONNECTED,   // Server 離線/斷線
        RECONNECTING,   // 重新連線中
        ERROR           // 連線錯誤（session 過期、WebSocket error 等）
    }

    // Package-private receiver of this context's Pangu callbacks.
    interface ServerEventReceiver {
        void onServerPanguUpdate(String serverUniqueId, int opcode, Object object, String message);
        void onServerConnected(String serverUniqueId, QPangu pangu);
        void onServerConnectError(String serverUniqueId, QPangu pangu, WebSocketError error);
        void onServerDisconnected(String serverUniqueId, QPangu pangu);
    }

    /**
     * External observer of per-server connection state. Unlike the single
     * {@link ServerEventReceiver} above, any number of listeners may be
     * registered; they are notified on the main thread.
     */
    public interface StateChangeListener {
        void onStateChanged(String serverUniqueId, ConnectionState state);
    }

    // 常量
    private static final Comparator<QVREventEntry> NEWEST_FIRST =
            (l, r) -> Long.compare(r.GetEventTime(), l.GetEventTime());

    private final String serverUniqueID;
    private QCL_Server server;

    private volatile QVRStationAPI stationAPI;

    // Per-host session handle, kept up to date by the sessionRefreshListener below.
    private volatile QCL_Session session;
    private volatile QPangu pangu;
    private volatile QVRSourceData sourceData;

    // Cache state
    private volatile boolean isCachedData;
    /**
     * Separate from isCachedData: it is set only by markLiveInventoryDelivered and cleared only by
     * clearLiveInventory, never by the cache methods here.
     */
    private volatile boolean liveInventoryDelivered;

    // Facial-recognition client owned by this context, destroyed together with the live Pangu.
    private FaceNatsClient faceNats;
    // Teardown registered by the FR view for the current faceNats client.
    private Runnable faceNatsTeardown;

    // Connection state
    private volatile ConnectionState state;
    /**
     * Starts at construction and is bumped in onConnected and onPanguUpdate, so it means "last
     * heard from", not "last connected".
     */
    private volatile long lastActivityTimestamp;
    private ServerEventReceiver eventReceiver;

    // CopyOnWriteArrayList so add/remove can't race the main-thread fan-out.
    private final java.util.concurrent.CopyOnWriteArrayList<StateChangeListener> stateListeners =
            new java.util.concurrent.CopyOnWriteArrayList<>();

    /**
     * Kept in a field so setStationAPI always registers and replaces this same listener instance.
     */
    private final com.zendavel.qvr.common.QVRStationAPI.SessionRefreshListener sessionRefreshListener =
            this::onSessionRefreshed;

    // Background power lifecycle: set by suspend(), cleared by resume().
    // wasConnectedBeforeSuspend/everConnectedBeforeSuspend carry the Pangu's
    // lifecycle facts across the teardown so resume can rebuild it.
    private volatile boolean suspended;
    private volatile boolean wasConnectedBeforeSuspend;
    private volatile boolean everConnectedBeforeSuspend;

    // ==================== Event 狀態 ====================

    private final ArrayList<QVREventEntry> eventBuffer = new ArrayList<>();

    // ==================== Constructor ====================

    public ServerConnectionContext(String serverUniqueID, QCL_Server server) {
        this.serverUniqueID = serverUniqueID;
        this.server = server;
        this.state = ConnectionState.IDLE;
        this.isCachedData = false;
        this.lastActivityTimestamp = System.currentTimeMillis();
    }

    // ==================== Accessors ====================

    public String getServerUniqueID() {
        return serverUniqueID;
    }

    public QCL_Server getServer() {
        return server;
    }

    public void setServer(QCL_Server server) {
        this.server = server;
    }

    public QVRSourceData getSourceData() {
        return sourceData;
    }

    public void setSourceData(QVRSourceData sourceData) {
        this.sourceData = sourceData;
    }

    // No source data means no support.
    public boolean isSupportFaceRecognition() {
        return sourceData != null && sourceData.isSupportFaceRecognition();
    }

    public boolean isSupportFaceProfile() {
        return sourceData != null && sourceData.isSupportFaceProfile();
    }

    public QPangu getPangu() {
        return pangu;
    }

    /**
     * Package-private setter; refreshes the Pangu's authentication when a
     * session is already held.
     */
    void setPangu(QPangu pangu) {
        this.pangu = pangu;
        // Not synchronized, unlike createPangu. Authentication is refreshed only once a session is
        // held; without one the Pangu is stored untouched.
        if (pangu != null && session != null) {
            pangu.refreshAuthentication();
        }
    }

    public QVRStationAPI getStationAPI() {
        return stationAPI;
    }

    public synchronized void setStationAPI(QVRStationAPI stationAPI) {
        // Detach from the replaced API first, so its later refreshes no longer rewrite this
        // context's session. Passing the same instance again skips the detach and just
        // re-registers.
        if (this.stationAPI != null && this.stationAPI != stationAPI) {
            this.stationAPI.setSessionRefreshListener(null);
        }
        this.stationAPI = stationAPI;
        if (stationAPI != null) {
            stationAPI.setSessionRefreshListener(sessionRefreshListener);
        }
    }

    public QCL_Session getSession() {
        return session;
    }

    /**
     * Store a per-host session handle and pass it on to the source data.
     */
    public void setSession(QCL_Session session) {
        this.session = session;
        if (sourceData != null) {
            sourceData.setSession(session);
        }
    }

    // Called by the station API when its session has been refreshed.
    private synchronized void onSessionRefreshed(QCL_Session next) {
        // A null refresh is ignored and the previous session is kept.
        if (next == null) {
            return;
        }
        // The new session is stored and handed to sourceData before the Pangu re-authenticates.
        this.session = next;
        if (sourceData != null) {
            sourceData.setSession(next);
        }
        if (pangu != null) {
            pangu.refreshAuthentication();
        }
        DebugLog.log(TAG + "authentication refreshed for " + serverUniqueID);
    }

    public boolean isCachedData() {
        return isCachedData;
    }

    public boolean hasLiveInventory() {
        return liveInventoryDelivered;
    }

    public void markLiveInventoryDelivered() {
        liveInventoryDelivered = true;
    }

    public void clearLiveInventory() {
        liveInventoryDelivered = false;
    }

    public void setCachedData(boolean cachedData) {
        this.isCachedData = cachedData;
    }

    public ConnectionState getState() {
        return state;
    }

    public long getLastActivityTimestamp() {
        return lastActivityTimestamp;
    }

    public void setEventReceiver(ServerEventReceiver eventReceiver) {
        this.eventReceiver = eventReceiver;
    }

    // ==================== State Listener ====================

    /**
     * Subscribe to per-server state changes.
     */
    public void addStateChangeListener(StateChangeListener listener) {
        if (listener != null) {
            stateListeners.addIfAbsent(listener);
        }
    }

    public void removeStateChangeListener(StateChangeListener listener) {
        if (listener != null) {
            stateListeners.remove(listener);
        }
    }

    /**
     * Set connection state and notify any registered {@link StateChangeListener}
     * on the main looper via {@link #MAIN_HANDLER}.
     */
    private void setState(ConnectionState newState) {
        // Null and repeats of the current state are ignored, so listeners only see actual
        // transitions.
        if (newState == null || newState == state) return;
        state = newState;
        if (!stateListeners.isEmpty()) {
            // Delivery is posted, so the state may have moved on by the time it runs. Listeners
            // get the captured newState, not getState(), and any listener added before the post
            // runs is included.
            MAIN_HANDLER.post(() -> {
                for (StateChangeListener l : stateListeners) {
                    try {
                        // A listener that throws is logged and does not stop the remaining
                        // listeners.
                        l.onStateChanged(serverUniqueID, newState);
                    } catch (Exception e) {
                        DebugLog.log(TAG + "stateListener error: " + e.getMessage());
                    }
                }
            });
        }
    }

    // ==================== Event 操作 ====================

    /**
     * 追加事件到 event buffer（依據最後已讀時間標記 isUnRead，按時間降序排列）
     *
     * @param events       要追加的事件列表
     * @param maxEventLine 最大事件數量限制
     * @param lastReadTime 最後已讀時間戳
     */
    public synchronized void appendEvents(List<QVREventEntry> events, int maxEventLine, long lastReadTime) {
        if (events == null || events.isEmpty()) return;

        for (QVREventEntry entry : events) {
            if (entry == null || !entry.needToDisplay()) {
                continue;
            }
            // Only events strictly newer than lastReadTime are unread; an event stamped exactly at
            // lastReadTime counts as read.
            entry.setUnRead(entry.GetEventTime() > lastReadTime);
            eventBuffer.add(entry);
        }

        // The whole buffer is re-sorted on each call, so earlier and new entries interleave by
        // time.
        Collections.sort(eventBuffer, NEWEST_FIRST);

        // Trimming from the tail drops the oldest events. With 95 buffered, 10 new and
        // maxEventLine 100, the 5 oldest go; a maxEventLine of 0 or less empties the buffer.
        while (eventBuffer.size() > maxEventLine) {
            eventBuffer.remove(eventBuffer.size() - 1);
        }
    }

    /**
     * Return a shallow snapshot of the event buffer
     */
    public synchronized ArrayList<QVREventEntry> getEventBufferSnapshot() {
        return new ArrayList<>(eventBuffer);
    }

    // Package-private: returns the live internal list reference, not a copy.
    synchronized ArrayList<QVREventEntry> getEventBufferDirect() {
        // The lock is released on return, so callers that iterate or change this list must
        // synchronize on this context themselves.
        return eventBuffer;
    }

    /**
     * Clear the event buffer
     */
    public synchronized void clearEventBuffer() {
        eventBuffer.clear();
    }

    // ==================== Pangu 連線管理 ====================

    /**
     * 建立 QPangu 長連線。若已有舊的 pangu 會先 destroy。
     * Caller 需在呼叫前準備好 stationAPI。
     */
    public void createPangu(android.content.Context context,
                            QPangu.QPanguDependencyProvider dependencyProvider) {
        synchronized (this) {
            // Without a station API nothing happens: any old Pangu is kept and the state is
            // unchanged.
            if (stationAPI == null) return;

            if (pangu != null) {
                // Reentrant call: the state goes DISCONNECTED then CONNECTING, and the old face
                // client's teardown runs while this lock is still held.
                destroyPangu();
            }
            setState(ConnectionState.CONNECTING);

            // The new instance replaces the old one, so late callbacks from the old Pangu are
            // treated as stale.
            pangu = new QPangu(context, stationAPI, this, ContextPanguProvider.of(this, dependencyProvider));
        }
    }

    /**
     * 停用此 server 對應的 QPangu 長連線並清除相關 state。
     */
    public void destroyPangu() {
        // Tear down the facial-recognition client together with the live Pangu,
        // outside the lock.
        destroyFaceNats();
        synchronized (this) {
            if (pangu == null) {
                return;
            }
            // Reconnect is switched off before disconnecting so the discarded Pangu does not
            // reopen its socket.
            pangu.setReconnect(false);
            pangu.disconnectAsynchronously();

            // Once pangu is null, isStale treats late callbacks from the old Pangu as stale, so
            // they cannot change state.
            pangu = null;
            setState(ConnectionState.DISCONNECTED);
        }
    }

    /**
     * Whether the live Pangu's WebSocket is currently open.
     */
    boolean isConnected() {
        QPangu p = pangu;
        return p != null && p.isConnected();
    }

    // ==================== Background power lifecycle ====================

    /**
     * Whether this context held a Pangu when last suspended.
     */
    public boolean wasConnectedBeforeSuspend() {
        return wasConnectedBeforeSuspend;
    }

    /**
     * Whether this context is currently suspended (background). Cleared by
     * {@link #resume}.
     */
    public boolean isSuspended() {
        return suspended;
    }

    /**
     * Background: snapshot the Pangu's lifecycle facts THEN tear it down.
     *
     * <p>Idempotent via {@link #suspended}: a repeat call while already suspended
     * is a no-op, so the snapshot taken on first entry is not overwritten after
     * {@code pangu} was nulled.
     */
    public synchronized void suspend() {
        if (suspended) return;
        // Both facts must be read before pangu is nulled below; resume rebuilds from them.
        wasConnectedBeforeSuspend = (pangu != null);
        everConnectedBeforeSuspend = (pangu != null) && pangu.hasEverConnected();
        suspended = true;
        // Unlike destroyPangu, this leaves the face client in place and reports RECONNECTING
        // rather than DISCONNECTED.
        if (wasConnectedBeforeSuspend) {
            DebugLog.log(TAG + "suspend " + serverUniqueID
                    + " wsOpen=" + isConnected());
            pangu.setReconnect(false);
            pangu.disconnectAsynchronously();
            pangu = null;
            setState(ConnectionState.RECONNECTING);
        }
    }

    /**
     * Foreground: clear {@link #suspended} and rebuild the Pangu if one was held
     * when suspended. When not suspended, only revives a Pangu that has given up.
     */
    public synchronized void resume(android.content.Context context,
                                    QPangu.QPanguDependencyProvider dependencyProvider) {
        // When not suspended, resume only revives a Pangu that has given up.
        if (!suspended) {
            reviveIfGaveUp("resume");
            return;
        }
        suspended = false;
        // Without a station API, suspension is cleared but no Pangu is rebuilt and the state stays
        // RECONNECTING.
        if (wasConnectedBeforeSuspend && stationAPI != null) {
            DebugLog.log(TAG + "resume " + serverUniqueID + " — reconnecting Pangu");
            setState(ConnectionState.RECONNECTING);
            // everConnectedBeforeSuspend carries the old Pangu's has-connected fact into the new
            // instance.
            pangu = new QPangu(context, stationAPI, this, ContextPanguProvider.of(this, dependencyProvider),
                    everConnectedBeforeSuspend);
        }
    }

    /** Whether the held Pangu has given up. */
    boolean hasGivenUp() {
        QPangu p = pangu;
        return p != null && p.hasGivenUp();
    }

    /**
     * Revive a gave-up Pangu by resetting its retries and reconnecting (no-op otherwise).
     */
    synchronized void reviveIfGaveUp(String callerTag) {
        QPangu p = pangu;
        if (p != null && p.hasGivenUp()) {
            DebugLog.log(TAG + callerTag + " " + serverUniqueID + " — reviving gave-up Pangu");
            p.resetRetryAndReconnect();
        }
    }

    /**
     * Whether the held Pangu has activated.
     */
    boolean isPanguActivated() {
        QPangu p = pangu;
        return p != null && p.isActivated();
    }

    /**
     * Create a new facial-recognition client owned by this context, replacing and
     * closing any previous one (after running its registered teardown).
     */
    public FaceNatsClient newFaceNats() {
        // Built before taking the lock, so client construction never runs under this monitor.
        FaceNatsClient fresh = new FaceNatsClient(getServerUniqueID());
        // Swap under the lock, then tear down the old client outside it.
        FaceNatsClient previous;
        Runnable previousTeardown;
        synchronized (this) {
            previous = faceNats;
            previousTeardown = faceNatsTeardown;
            faceNats = fresh;
            // The old teardown belongs to the old client. The new client needs its own teardown
            // through attachFaceNatsTeardown.
            faceNatsTeardown = null;
        }
        // The previous client is closed even if its teardown throws.
        try {
            if (previousTeardown != null) {
                previousTeardown.run();
            }
        } finally {
            if (previous != null) {
                previous.closeAsync();
            }
        }
        return fresh;
    }

    /** Tear down the facial-recognition client, if held: runs its registered
     *  teardown first, then closes it. */
    public void destroyFaceNats() {
        // Same swap-then-teardown order as newFaceNats; with no client held this is a no-op.
        FaceNatsClient previous;
        Runnable previousTeardown;
        synchronized (this) {
            previous = faceNats;
            previousTeardown = faceNatsTeardown;
            faceNats = null;
            faceNatsTeardown = null;
        }
        try {
            if (previousTeardown != null) {
                previousTeardown.run();
            }
        } finally {
            if (previous != null) {
                previous.closeAsync();
            }
        }
    }

    /** Register the teardown for {@code client}. Returns false if {@code client}
     *  is no longer this context's current FR client. */
    synchronized boolean attachFaceNatsTeardown(FaceNatsClient client, Runnable teardown) {
        // Identity check: a teardown for a client that was already replaced or destroyed is
        // rejected, not attached to the current one.
        if (faceNats != client) {
            return false;
        }
        faceNatsTeardown = teardown;
        return true;
    }

    // ==================== Cache Loading ====================

    /**
     * 從 server metadata 載入 cached channel list（快速顯示用）
     */
    public void loadCachedChannelList() {
        try {
            if (server == null || sourceData == null) return;

            Object cachedObj = server.getMetaData("prefs_cache");
            // The instanceof test already rejects null; any metadata value that is not a String is
            // ignored.
            if (cachedObj == null || !(cachedObj instanceof String)) {
                return;
            }

            String cachedJson = (String) cachedObj;
            if (cachedJson.isEmpty()) {
                return;
            }

            QVRSourceData cachedData = QVRSourceData.formJsonString(cachedJson);
            if (cachedData == null) {
                return;
            }

            ArrayList<com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry> cachedChannels =
                    cachedData.getChannelList();
            if (cachedChannels != null && !cachedChannels.isEmpty()) {
                // Only a non-empty cached list marks the data as cached and replaces the channel
                // list.
                isCachedData = true;
                sourceData.setChannelList(cachedChannels, false);
            }

        } catch (Exception e) {
            // Any exception is logged and swallowed.
            DebugLog.log(TAG + "loadCachedChannelList error: " + e.getMessage());
        }
    }

    /**
     * 清除 cached data 標記
     */
    public void clearCachedDataFlag() {
        isCachedData = false;
    }

    /**
     * Persist the current sourceData to the server metadata, when
     * {@link QVRServiceManager#shouldPersistSourceCache} allows it.
     */
    public void saveCacheToServerMetadata() {
        try {
            if (sourceData == null || server == null) return;
            java.util.ArrayList<com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry> list =
                    sourceData.getChannelList();
            // A null channel list is passed as size 0.
            if (!QVRServiceManager.shouldPersistSourceCache(isCachedData, list == null ? 0 : list.size()))
                return;
            String json = sourceData.toJsonString();
            // The same JSON is written to the local server object and through RememberToServer
            // under the same key.
            server.setMetaData("prefs_cache", json);
            QVRServiceManager.getInstance().RememberToServer(serverUniqueID, "prefs_cache", json);
        } catch (Exception e) {
            DebugLog.log(TAG + "saveCacheToServerMetadata error: " + e.getMessage());
        }
    }

    // ==================== QVRStationAPI — session 過期處理 ====================

    /**
     * Mark this server session as expired by moving the state to ERROR.
     */
    public void markSessionExpired() {
        setState(ConnectionState.ERROR);
    }

    /** Consecutive indeterminate session checks before a connected socket is
     *  dropped. See {@link #noteSessionCheck}. */
    static final int UNREACHABLE_CHECKS_BEFORE_DROP = 2;

    /** Next consecutive-unreachable count given the last check's result: reset on
     *  VALID/REFRESHED, incremented on INDETERMINATE, unchanged otherwise. */
    static int nextUnreachableStreak(int current, QVRStationAPI.SessionCheckResult result) {
        // A null result leaves the streak unchanged.
        if (result == null) {
            return current;
        }
        switch (result) {
            case VALID:
            case REFRESHED:
                return 0;
            case INDETERMINATE:
                return current + 1;
            default:
                return current;
        }
    }

    /**
     * Record one session-check outcome; after {@link #UNREACHABLE_CHECKS_BEFORE_DROP}
     * consecutive unreachable checks while the Pangu socket still reports connected,
     * the socket is dropped and the streak reset.
     */
    public synchronized void noteSessionCheck(com.zendavel.qvr.common.QVRStationAPI
            .SessionCheckResult result) {
        // With the threshold at 2, two INDETERMINATE checks in a row reach 2 and drop a connected
        // socket. A VALID or REFRESHED check in between resets the count to 0.
        unreachableStreak = nextUnreachableStreak(unreachableStreak, result);
        if (unreachableStreak < UNREACHABLE_CHECKS_BEFORE_DROP) {
            return;
        }
        QPangu p = pangu;
        // If the socket is already closed, the streak is kept rather than reset, so the next check
        // that finds it connected drops it at once.
        if (p == null || !p.isConnected()) {
            return;
        }
        DebugLog.log(TAG + serverUniqueID + " unreachable for " + unreachableStreak
                + " session checks — dropping socket");
        unreachableStreak = 0;
        // Only the socket is dropped; unlike destroyPangu, the Pangu's reconnect setting is left
        // as it is.
        p.disconnect();
    }

    /** Consecutive indeterminate session checks, updated by noteSessionCheck. */
    private int unreachableStreak;

    // ==================== QPanguDelegate ====================

    @Override
    public void onConnected(QPangu pangu) {
        // Callbacks from a replaced Pangu are dropped before they touch the state or the receiver.
        if (isStale(pangu)) return;
        setState(ConnectionState.CONNECTED);
        lastActivityTimestamp = System.currentTimeMillis();
        if (eventReceiver != null) {
            eventReceiver.onServerConnected(serverUniqueID, pangu);
        }
    }

    @Override
    public void onConnectError(QPangu pangu, WebSocketError cause) {
        if (isStale(pangu)) return;
        setState(ConnectionState.ERROR);
        if (eventReceiver != null) {
            eventReceiver.onServerConnectError(serverUniqueID, pangu, cause);
        }
    }

    @Override
    public void onDisconnected(QPangu pangu) {
        if (isStale(pangu)) return;
        setState(ConnectionState.DISCONNECTED);
        if (eventReceiver != null) {
            eventReceiver.onServerDisconnected(serverUniqueID, pangu);
        }
    }

    /**
     * A callback is stale when it comes from a Pangu that is no longer the
     * context's current one; such callbacks change neither state nor the receiver.
     */
    private boolean isStale(QPangu pangu) {
        QPangu current = this.pangu;
        // A null argument never counts as stale; with no current Pangu, any other Pangu is stale.
        return pangu != null && pangu != current;
    }

    @Override
    public void onPanguUpdate(int status, Object data, String msgBody) {
        // There is no staleness check here, so updates from any Pangu refresh the activity time
        // and reach the receiver.
        lastActivityTimestamp = System.currentTimeMillis();
        if (eventReceiver != null) {
            eventReceiver.onServerPanguUpdate(serverUniqueID, status, data, msgBody);
        }
    }
}
