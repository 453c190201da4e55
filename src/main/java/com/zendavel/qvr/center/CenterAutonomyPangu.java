/*
 * Keeps one WebSocket session open to a single autonomy behind a Center server. It authenticates
 * with the credential that the autonomy's mode selects and re-reads the session token on every
 * auth. A successful connect clears the offline mark, opens a status-recovery window, sends the
 * initial read requests and starts a 5-second server-loading poll. A disconnect or connect error
 * stops the poll and schedules a reconnect, which healthy autonomies only are allowed to make.
 * Each text frame from the current socket is parsed into maps and passed through a fixed series of
 * extractors, whose results go into CenterTopology, CenterSourceData or QVRServiceManager, with
 * most UI-facing notifications posted to the main thread. The loading poll and the recovery timers
 * share one static scheduler, and the recovery counters are guarded by this object's monitor.
 */
package com.zendavel.qvr.center;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.zendavel.qvr.common.CommonFunctions;
import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;
import com.zendavel.qvr.service.QVRServiceManager;
import com.zendavel.qvr.uicomponent.RecBlock;
import com.zendavel.qvr.uicomponent.RecBlockRange;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * WebSocket client to one autonomy's {@code /pangu}.
 *
 * <p>Handles connect/disconnect/reconnect, authentication, {@code qvrpro_server}/
 * {@code client_capability}/{@code services} receive, channel-list and channel-status
 * retrieval, playback meta queries, smart-search progress and server-loading polling.</p>
 */
public class CenterAutonomyPangu extends CenterPanguBase {

    /**
     * Prefix for every DebugLog line; the trailing colon and space are part of it, and tag()
     * returns it unchanged.
     */
    private static final String TAG = "CenterAutonomyPangu: ";

    /** Default notice_reason.action for read requests. */
    public static final int ACTION_SERVER_INFO_BASE = 0;

    /**
     * Server-info notice type; it is sent with action 0 for base info and with
     * ACTION_SERVER_LOADING_QUERY for the loading poll.
     */
    public static final int TYPE_SERVER_INFO = 12;
    /**
     * Channel-list notice type; incoming channel lists are read from
     * channel_information.channel_list in onTextMessage.
     */
    public static final int TYPE_CHANNEL_LIST = 3;
    /** Channel-status request. action=0 → realtime_event.channel_status_list[]. */
    public static final int TYPE_CHANNEL_STATUS_LIST = 21;
    /** server_loading query action. */
    public static final int ACTION_SERVER_LOADING_QUERY = 12001;

    /** Playback: timeline query. */
    public static final int TYPE_TIMELINE_LIST = 19;
    /** Playback: daily calendar query. */
    public static final int TYPE_CALENDAR_INFO = 22;

    /** Fisheye model support list. */
    public static final int TYPE_FISHEYE_SUPPORT_LIST = 18;

    /** PTZ prototype list (remote PTZ via Center). */
    public static final int TYPE_PTZ_LIST = 20;

    /**
     * Upper bound, in milliseconds, that panguUrl blocks its calling thread while waiting for an
     * endpoint winner.
     */
    private static final long ENDPOINT_AWAIT_MS = 1500L;
    /**
     * Period of the server-loading poll; the first query goes out with no initial delay.
     */
    private static final long SERVER_LOADING_INTERVAL_SECONDS = 5;
    /**
     * Delay before the single status re-request that follows the first snapshot of a recovery
     * window.
     */
    private static final long STATUS_RECOVERY_RECHECK_MS = 1500L;
    /**
     * Length of a recovery window; if two non-empty snapshots have not arrived by then, the
     * timeout task closes the window anyway.
     */
    private static final long STATUS_RECOVERY_TIMEOUT_MS = 10_000L;

    /**
     * One scheduler shared by every instance for the loading poll and the recovery timers, so
     * tasks from different autonomies queue on the same two threads; they are daemon threads, so
     * they never keep the process alive on their own.
     */
    private static final ScheduledExecutorService LOADING_EXECUTOR =
            Executors.newScheduledThreadPool(2, r -> {
                Thread t = new Thread(r, "CenterAutonomyLoading");
                t.setDaemon(true);
                return t;
            });

    /**
     * Callbacks for the owner of this pangu. Every call site checks mListener for null first, so a
     * null listener is accepted. The callbacks run on the thread that delivered the WebSocket
     * event, not on the main thread.
     */
    public interface Listener {
        /**
         * Merged autonomy-scoped and QVR-Pro-normalized channel list.
         *
         * @param qvrProChannels adapter entries built from the same channel list.
         */
        void onChannelList(CenterAutonomyPangu pangu, List<CenterChannel> channels,
                           List<QVRChannelEntry> qvrProChannels);

        /**
         * Fired after the offline mark is cleared and the recovery window is opened, but before
         * the initial requests are sent.
         */
        void onConnected(CenterAutonomyPangu pangu);

        /**
         * The cause is null for an ordinary close and is the WebSocketException for a failed
         * connect.
         */
        void onDisconnected(CenterAutonomyPangu pangu, Throwable cause);
    }

    /**
     * Center server that routes and TLS are resolved against; its unique id tags playback
     * notifications, and that id becomes null when this field is null.
     */
    private final QCL_Server mCenterServer;
    private final Listener mListener;

    /**
     * Latest autonomy snapshot; volatile because updateAutonomy swaps it while socket and
     * scheduler threads read it.
     */
    private volatile CenterAutonomy mAutonomy;
    /**
     * Limits the missing-credential warning to once; a credential change in updateAutonomy re-arms
     * it.
     */
    private volatile boolean mNoCredentialWarned;
    /**
     * Incremented by each beginStatusRecovery call. Scheduled recovery tasks capture this value
     * and do nothing once it has moved on, so timers from an older window cannot close a newer
     * one. Guarded by this object's monitor.
     */
    private int mStatusRecoveryGeneration;
    /**
     * Non-empty status snapshots still needed to close the current window: 2 when a window opens,
     * 0 when no window is open.
     */
    private int mStatusRecoverySnapshotsRemaining;
    private ScheduledFuture<?> mStatusRecoveryRecheckTask;
    private ScheduledFuture<?> mStatusRecoveryTimeoutTask;
    /**
     * Handle of the fixed-rate loading poll, null while no poll runs; it is touched only inside
     * the synchronized start and stop methods.
     */
    private ScheduledFuture<?> mLoadingTask;

    /**
     * The autonomy becomes the initial snapshot, which panguUrl and every socket callback
     * dereference, so it must not be null; the listener may be null.
     */
    public CenterAutonomyPangu(Context context, QCL_Server centerServer,
                               CenterAutonomy autonomy, Listener listener) {
        super(context);
        this.mCenterServer = centerServer;
        this.mAutonomy = autonomy;
        this.mListener = listener;
    }

    /**
     * Returns the current snapshot, which can differ from the constructor argument after
     * updateAutonomy has run.
     */
    public CenterAutonomy getAutonomy() {
        return mAutonomy;
    }

    /**
     * Recomputes the URL on every call rather than caching it, so a reconnect after a route change
     * or an endpoint demotion picks up the latest winner.
     */
    @Override
    @NonNull
    protected String panguUrl() {
        // Await (bounded) the perceived-winner so a not-yet-probed autonomy does not connect
        // direct-then-flip endpoints. On timeout degrade to DIRECT, never null.
        CenterEndpointOrigin winner = CenterEndpointCache.awaitWinner(mAutonomy.key(), ENDPOINT_AWAIT_MS);
        if (winner == null) {
            winner = CenterEndpointOrigin.DIRECT;
        }
        DebugLog.log(TAG + "panguUrl autonomy=" + mAutonomy.autonomyId + " origin=" + winner);
        // Combines the Center server, the current snapshot and the chosen origin into a route and
        // takes that route's pangu URL.
        return CenterStreamUrls.resolveRoute(mCenterServer, mAutonomy, winner).pangu();
    }

    /**
     * TLS settings come from the Center server object, not from the autonomy's own address.
     */
    @Nullable
    @Override
    protected QCL_Server tlsServer() {
        return mCenterServer;
    }

    /** Trust key of this autonomy's resolved route. */
    @Nullable
    @Override
    protected String tlsCacheKey() {
        // Resolves the route without the awaited winner that panguUrl passes, so this call never
        // blocks on the endpoint cache.
        return CenterStreamUrls.resolveRoute(mCenterServer, mAutonomy).trustKey;
    }

    @NonNull
    @Override
    protected String tag() {
        return TAG;
    }

    /**
     * Re-sends channel status, channel list, base server info and the smart-search subscription;
     * unlike onConnected, it neither queries fisheye support nor restarts the loading poll.
     */
    @Override
    protected void refreshForegroundSubscriptions() {
        requestChannelStatus();
        requestChannelList();
        requestServerInfoBase();
        subscribeSmartSearchProgress();
    }

    /**
     * The exception is rethrown after logging, so a failed auth still reaches the caller; the
     * warning goes to the platform log rather than DebugLog.
     */
    @Override
    protected void populateAuth(@NonNull JSONObject params) throws Exception {
        try {
            // Read the *current* session bearer at call time so a token that expired after
            // the pangu was built is not replayed.
            fillAuth(params, mAutonomy, currentCenterAccessToken());
        } catch (IllegalStateException e) {
            if (!mNoCredentialWarned) {
                mNoCredentialWarned = true;
                android.util.Log.w("CenterAutonomyPangu", e.getMessage());
            }
            throw e;
        }
    }

    /** Auth fields for one autonomy (single credential: {@code qsauth_type} per mode). */
    static void fillAuth(@NonNull JSONObject params, @NonNull CenterAutonomy autonomy,
                         @Nullable String centerAccessToken) throws Exception {
        // A null autonomy resolves to an empty credential, so the exception below is thrown before
        // autonomy is dereferenced further down.
        String sid = resolvePanguCredential(autonomy, centerAccessToken);
        if (sid.isEmpty()) {
            // The message records lengths only, with -1 for null, so the credential values
            // themselves never reach the log.
            throw new IllegalStateException("no credential for autonomy="
                    + (autonomy != null ? autonomy.autonomyId : "null")
                    + " mode=" + (autonomy != null ? autonomy.mode : "null")
                    + " os_type=" + (autonomy != null ? autonomy.osType : "null")
                    + " sidLen=" + credentialLength(autonomy != null ? autonomy.autonomySid : null)
                    + " qneTokenLen=" + credentialLength(autonomy != null ? autonomy.qneToken : null)
                    + " centerTokenLen=" + credentialLength(centerAccessToken));
        }
        // Reached only with a non-empty credential, and sid is set for every mode before the
        // mode-specific fields are added.
        params.put("sid", sid);
        // Centralized: the credential also goes into token with qsauth_type 1.
        // QNE credentials use qsauth_type 3; otherwise only sid is sent.
        if (autonomy.isCentralized()) {
            params.put("token", sid);
            params.put("qsauth_type", 1);
        } else if (autonomy.hasQneCredential()) {
            params.put("qsauth_type", 3);
        }
    }

    /**
     * Returns -1 for null so that a missing value can be told apart from an empty one, which
     * reports 0.
     */
    private static int credentialLength(@Nullable String value) {
        return value == null ? -1 : value.length();
    }

    /**
     * Apply a refreshed autonomy snapshot. A route change (address/path/mode/LID/origin) forces
     * a reconnect. Credential-only updates swap the in-memory auth material in place without
     * reconnecting.
     */
    void updateAutonomy(@Nullable CenterAutonomy updated) {
        // Updates that lack an id or carry another autonomy's id are ignored, as are updates
        // arriving before any snapshot exists, so a pangu never switches to a different autonomy.
        if (updated == null || updated.autonomyId == null) {
            return;
        }
        CenterAutonomy previous = mAutonomy;
        if (previous == null || !updated.autonomyId.equals(previous.autonomyId)) {
            return;
        }
        // Computed against the old snapshot, before mAutonomy is replaced.
        boolean routeChanged = shouldReconnectForAutonomyUpdate(previous, updated);
        // Resolved from the old snapshot with the current session token; comparing it with the new
        // snapshot's result catches a mode change as well as the raw field changes checked below.
        String oldCredential = resolvePanguCredential(previous, currentCenterAccessToken());
        // Publish the new auth material before any reconnect.
        mAutonomy = updated;
        String newCredential = resolvePanguCredential(updated, currentCenterAccessToken());
        // Example: if only qneToken changes, the resolved credentials may still match, but the raw
        // field comparison makes credentialChanged true and re-arms the warning.
        boolean credentialChanged = !java.util.Objects.equals(oldCredential, newCredential)
                || !java.util.Objects.equals(previous.autonomySid, updated.autonomySid)
                || !java.util.Objects.equals(previous.autonomyToken, updated.autonomyToken)
                || !java.util.Objects.equals(previous.qneToken, updated.qneToken);
        if (credentialChanged) {
            // Re-arm the one-shot missing-credential warning.
            mNoCredentialWarned = false;
        }
        // A route change returns here, so the credential log line is skipped even when credentials
        // also changed; the new credentials still apply, because mAutonomy was already replaced.
        if (routeChanged) {
            DebugLog.log(TAG + "route updated autonomy=" + updated.autonomyId + " — reconnect");
            // The window opens before the reconnect starts, so the status snapshots after it count
            // toward the window.
            beginStatusRecovery();
            onAppForeground(true);
            return;
        }
        if (credentialChanged) {
            DebugLog.log(TAG + "credential updated autonomy=" + updated.autonomyId
                    + " — applied in place");
        }
    }

    @Nullable
    private String currentCenterAccessToken() {
        CenterSession session = CenterSessionStore.get();
        if (session != null && session.token != null) {
            return session.token.accessToken;
        }
        return null;
    }

    /**
     * Resolve the one credential that goes into the common PanGu sid field.
     * Centralized mode uses the Center bearer (with the QNAP_JWS scheme), then the autonomy
     * token; otherwise, or when neither is available, the autonomy's sub-credential.
     */
    @NonNull
    static String resolvePanguCredential(@Nullable CenterAutonomy autonomy,
                                         @Nullable String centerAccessToken) {
        // Example: a centralized autonomy with session token abc yields abc with the scheme prefix
        // and a space in front, and a token that already has the prefix is used as is. An empty or
        // null token falls through to autonomyToken; if that is empty too, subCredential() is
        // used, as for a non-centralized autonomy.
        if (autonomy != null && autonomy.isCentralized()) {
            if (centerAccessToken != null && !centerAccessToken.isEmpty()) {
                return centerAccessToken.startsWith("QNAP_JWS ")
                        ? centerAccessToken
                        : "QNAP_JWS " + centerAccessToken;
            }
            if (autonomy.autonomyToken != null && !autonomy.autonomyToken.isEmpty()) {
                return autonomy.autonomyToken;
            }
        }
        // A null autonomy gives the empty string, never null, which fillAuth treats as no
        // credential.
        return autonomy != null ? autonomy.subCredential() : "";
    }

    /** Route-defining fields that {@link #updateAutonomy} may change (credentials are not included). */
    private static boolean sameRoute(@NonNull CenterAutonomy a, @NonNull CenterAutonomy b) {
        // A difference in any of these five fields counts as a route change; two nulls compare
        // equal, so snapshots that both lack a field still match.
        return java.util.Objects.equals(a.autonomyLid, b.autonomyLid)
                && java.util.Objects.equals(a.address, b.address)
                && java.util.Objects.equals(a.pathRoot, b.pathRoot)
                && java.util.Objects.equals(a.origin, b.origin)
                && java.util.Objects.equals(a.mode, b.mode);
    }

    /**
     * Whether an autonomy update changes the PanGu route and therefore needs a reconnect.
     * Credential-only refreshes return false; their token/sid are read lazily by
     * {@link #populateAuth(JSONObject)} on the next auth or reconnect.
     */
    static boolean shouldReconnectForAutonomyUpdate(
            @Nullable CenterAutonomy previous, @Nullable CenterAutonomy updated) {
        // A null on either side returns false, so a missing snapshot never triggers a reconnect.
        return previous != null && updated != null && !sameRoute(previous, updated);
    }

    /** Request the channel list. Reply arrives async; see {@link Listener}. */
    public void requestChannelList() {
        // Each request is a notice_reason with a type and an action; replies are handled in
        // onTextMessage, and nothing is returned here.
        sendNoticeReason(TYPE_CHANNEL_LIST, ACTION_SERVER_INFO_BASE);
    }

    /**
     * Request channel status. Reply arrives async at
     * {@code realtime_event.channel_status_list[]} (or a top-level {@code channel_status_list}).
     */
    public void requestChannelStatus() {
        // Also sent after every channel list arrives and by the recovery recheck, so its replies
        // are what drive the recovery snapshot count.
        sendNoticeReason(TYPE_CHANNEL_STATUS_LIST, ACTION_SERVER_INFO_BASE);
    }

    /** server_loading query (action 12001). */
    public void requestServerLoading() {
        // Invoked by the loading poll on a shared scheduler thread, not on the socket thread.
        sendNoticeReason(TYPE_SERVER_INFO, ACTION_SERVER_LOADING_QUERY);
    }

    /** Request base server info. */
    public void requestServerInfoBase() {
        sendNoticeReason(TYPE_SERVER_INFO, ACTION_SERVER_INFO_BASE);
    }

    /** Subscribe to smart-search progress pushes (notice type 8). */
    public void subscribeSmartSearchProgress() {
        // The type value 8 is matched again in smartSearchProgress, together with action 8020.
        sendNoticeReason(8, ACTION_SERVER_INFO_BASE);
    }

    /** Request the recording timeline of one channel for the given time range. */
    public void queryChannelTimeline(String channelGuid, long startTimeMs, long endTimeMs, String commandId) {
        // Both times are sent as decimal strings of the millisecond arguments. consumeTimeline
        // reads the reply's notice_reason.command_id to group blocks, and errors from building the
        // JSON are logged and swallowed, so the caller gets no failure signal.
        try {
            JSONObject longRequest = new JSONObject();
            longRequest.put("type", 5);
            longRequest.put("stream_id", 0);
            longRequest.put("start_time", String.valueOf(startTimeMs));
            longRequest.put("end_time", String.valueOf(endTimeMs));
            longRequest.put("channel_guid", channelGuid);
            sendNoticeReason(TYPE_TIMELINE_LIST, 0, longRequest, commandId);
        } catch (Exception e) {
            DebugLog.log(TAG + "queryChannelTimeline error " + e);
        }
    }

    /** Request the channel's daily recording calendar for the given range. */
    public void queryChannelRecDays(String channelGuid, long recDateStart, long recDateEnd, int recType) {
        // recType is passed through as the request's type; no command id is attached, and
        // consumeCalendar uses none.
        try {
            JSONObject calendarInfo = new JSONObject();
            calendarInfo.put("type", recType);
            calendarInfo.put("stream_id", 0);
            calendarInfo.put("start_time", String.valueOf(recDateStart));
            calendarInfo.put("end_time", String.valueOf(recDateEnd));
            calendarInfo.put("channel_guid", channelGuid);
            sendNoticeReason(TYPE_CALENDAR_INFO, 0, calendarInfo, null);
        } catch (Exception e) {
            DebugLog.log(TAG + "queryChannelRecDays error " + e);
        }
    }

    /** Request fisheye model support list, result arrives at system_information.fisheye_support. */
    public void queryFisheyeSupportList() {
        // Sent once on each connect; the reply is posted to QVRServiceManager from
        // consumePlaybackMeta.
        sendNoticeReason(TYPE_FISHEYE_SUPPORT_LIST, ACTION_SERVER_INFO_BASE);
    }

    /** Request PTZ prototype list, result arrives at long_response_data.ptz_list. */
    public void queryChannelPtzList() {
        // Sent after each channel list, so PTZ prototypes attach to entries the topology already
        // knows.
        sendNoticeReason(TYPE_PTZ_LIST, ACTION_SERVER_INFO_BASE);
    }

    @Override
    public void onConnected(@NonNull WebSocket ws,
                            @Nullable java.util.Map<String, java.util.List<String>> headers) {
        // Callbacks from an older socket are dropped, so a late event cannot reset the state of
        // the current connection.
        if (!isCurrentSocket(ws)) {
            return;
        }
        DebugLog.log(TAG + "onConnected autonomy=" + mAutonomy.autonomyId);
        resetReconnectAttempts();
        CenterTopology.clearAutonomyOffline(mAutonomy.autonomyId);
        // Opened before the requests below so that the status replies they lead to count as
        // snapshots; channel status itself is requested only once the channel list arrives in
        // onTextMessage.
        beginStatusRecovery();
        if (mListener != null) {
            mListener.onConnected(this);
        }
        requestChannelList();
        requestServerInfoBase();
        subscribeSmartSearchProgress();
        queryFisheyeSupportList();
        // The start method cancels any earlier poll first, so repeated connects never leave two
        // pollers running.
        startServerLoadingPoll();
    }

    @Override
    public void onDisconnected(@NonNull WebSocket ws, @Nullable WebSocketFrame c,
                               @Nullable WebSocketFrame s, boolean closedByServer) {
        // A false return means ws is not the socket this object tracks, and the event is ignored.
        if (!resetSocket(ws)) {
            return;
        }
        DebugLog.log(TAG + "onDisconnected autonomy=" + mAutonomy.autonomyId + " closedByServer=" + closedByServer);
        // Stopped first, so no further loading queries are scheduled while the socket is down.
        stopServerLoadingPoll();
        if (mListener != null) {
            // A null cause tells the listener that this was a close, not a connect error.
            mListener.onDisconnected(this, null);
        }
        scheduleReconnect();
    }

    @Override
    public void onConnectError(@NonNull WebSocket ws, @NonNull WebSocketException cause) {
        if (!resetSocket(ws)) {
            return;
        }
        DebugLog.log(TAG + "onConnectError autonomy=" + mAutonomy.autonomyId
                + " health=" + mAutonomy.healthStatus + " " + cause);
        stopServerLoadingPoll();
        // The offline mark set here is cleared again by onConnected after a later successful
        // connect.
        CenterTopology.markAutonomyOffline(mAutonomy.autonomyId);
        // Connect failure demotes the cached winning endpoint and triggers a re-probe.
        String key = mAutonomy.key();
        // Only an endpoint cached as the winner is demoted and re-probed; the re-probe runs
        // asynchronously and does not delay the reconnect scheduling below.
        CenterEndpointOrigin dead = CenterEndpointCache.peek(key);
        if (dead != null) {
            CenterEndpointCache.demote(key, dead);
            CenterAutonomyMetrics.reprobeAsync(mCenterServer, mAutonomy);
        }
        if (mListener != null) {
            mListener.onDisconnected(this, cause);
        }
        scheduleReconnect();
    }

    @Override
    protected boolean shouldReconnect() {
        // The base-class conditions are checked first; the health check can only narrow them
        // further, and a reconnect skipped for health is logged.
        if (!super.shouldReconnect()) {
            return false;
        }
        // Only healthy autonomies auto-reconnect.
        if (!mAutonomy.isHealthy()) {
            DebugLog.log(TAG + "skip reconnect autonomy=" + mAutonomy.autonomyId + " health=" + mAutonomy.healthStatus);
            return false;
        }
        return true;
    }

    @Override
    public void onTextMessage(@NonNull WebSocket ws, @NonNull String text) {
        if (!isCurrentSocket(ws)) {
            return;
        }
        // Any exception below is caught at the end and logged, so one malformed frame does not
        // stop later frames from being handled.
        try {
            // Logs the text length only, never the payload.
            DebugLog.log(TAG + "recv " + (text != null ? text.length() : 0) + " bytes");
            java.util.Map<String, Object> root = CommonFunctions.jsonToMap(text);
            if (root == null) {
                return;
            }
            // Every payload handled below lives under the top-level server object; frames without
            // one are ignored.
            Object serverObj = root.get("server");
            if (!(serverObj instanceof java.util.Map)) {
                return;
            }
            java.util.Map<?, ?> server = (java.util.Map<?, ?>) serverObj;

            List<?> channels = extractChannelList(server);
            if (channels != null) {
                List<CenterChannel> out = new ArrayList<>(channels.size());
                List<QVRChannelEntry> qvrPro = new ArrayList<>(channels.size());
                // Counts kept channels only. Example: guids whose index parses as -1, 5 and -1 get
                // channel ids 0, 5 and 2, because the counter advances for every kept channel,
                // including those whose id came from the guid.
                int fallbackIndex = 0;
                for (Object c : channels) {
                    CenterChannel channel = toChannel(c);
                    // toChannel returns null for items that are not maps and for items with no
                    // guid field, so those are left out of both lists.
                    if (channel == null) continue;
                    out.add(channel);
                    // toChannel accepts maps only, so every kept channel passes this check and
                    // both lists stay the same length.
                    if (c instanceof java.util.Map) {
                        @SuppressWarnings("unchecked")
                        java.util.Map<String, Object> raw = (java.util.Map<String, Object>) c;
                        int channelId = CenterJson.channelIndexFromGuid(channel.guid);
                        if (channelId < 0) channelId = fallbackIndex;
                        fallbackIndex++;
                        qvrPro.add(new QVRChannelEntry(
                                mAutonomy.autonomyId, channelId, channel.name, raw));
                    }
                }
                DebugLog.log(TAG + "channel_list autonomy=" + mAutonomy.autonomyId + " size=" + out.size());
                if (mListener != null) {
                    // The listener runs on the socket thread that delivered the frame, not on the
                    // main thread.
                    mListener.onChannelList(this, out, qvrPro);
                }
                // New channel list — request status and the PTZ prototype list.
                requestChannelStatus();
                queryChannelPtzList();
            }

            // channel_status_list — push (realtime_event) or query reply (top-level).
            List<?> statusList = extractChannelStatusList(server);
            // Handled after the channel list, so a frame carrying both applies statuses to entries
            // that may have just been registered by the listener.
            if (statusList != null) {
                applyChannelStatusList(statusList);
            }

            // Each consumer reads its own keys, so one frame can feed several of them.
            consumeRealtimeLog(server);
            consumePlaybackMeta(server);
            consumeSmartSearchProgress(server);

            // system_information.server.qvrpro_server — identity + device readings.
            java.util.Map<?, ?> qvrproServer = findQvrproServerNode(server);
            if (qvrproServer != null) {
                // The key is captured on the socket thread, before the post, rather than read
                // later on the main thread.
                final String autonomyKey = mAutonomy.key();
                postToMain(() -> {
                    // Apply only while the Center session is still logged in.
                    if (CenterSessionStore.isLoggedIn()) {
                        CenterSourceData.applyServerInfo(autonomyKey, qvrproServer);
                    }
                });
                // A loading map nested inside qvrpro_server is applied here; because this branch
                // returns, findServerLoadingNode is not consulted for such frames.
                java.util.Map<?, ?> loading = asLoadingMap(qvrproServer.get("server_loading"));
                if (loading != null) {
                    applyServerLoading(loading);
                }
                // client_capability: firmware's capability answer for this autonomy.
                Object capability = qvrproServer.get("client_capability");
                if (capability instanceof java.util.Map) {
                    applyClientCapability((java.util.Map<?, ?>) capability);
                }
                // services tree → FaceRecognition presence + NATS websocket path.
                Object services = qvrproServer.get("services");
                if (services instanceof java.util.Map) {
                    applyServices((java.util.Map<?, ?>) services);
                }
                return;
            }

            // Without a qvrpro_server node, look for a standalone server_loading payload.
            java.util.Map<?, ?> loading = findServerLoadingNode(server);
            if (loading != null) {
                applyServerLoading(loading);
            }
        } catch (Exception e) {
            // The exception text goes through SensitiveUrlSanitizer before it is logged.
            DebugLog.log(TAG + "parse error " + com.zendavel.qvr.common.SensitiveUrlSanitizer.sanitize(String.valueOf(e)));
        }
    }

    /**
     * Dispatch playback meta responses — {@code timeline_info_list}, {@code calendar_list},
     * {@code ptz_list} (under long_response_data) and {@code fisheye_support} (under
     * system_information) — via the {@link QVRServiceManager} functions.
     */
    private void consumePlaybackMeta(@NonNull java.util.Map<?, ?> server) {
        // Empty when the frame has no notice_reason or command_id; timeline blocks are then
        // accumulated under the empty key.
        final String commandId = readCommandId(server);

        // Only one level of long_response_data is read here, unlike the recursive finders used for
        // channel lists and status.
        java.util.Map<?, ?> longRsp = CenterJson.asMap(server.get("long_response_data"));
        if (longRsp != null) {
            Object timelineList = longRsp.get("timeline_info_list");
            if (timelineList instanceof List) {
                consumeTimeline((List<?>) timelineList, commandId);
            }
            Object calendarList = longRsp.get("calendar_list");
            if (calendarList instanceof List) {
                consumeCalendar((List<?>) calendarList);
            }
            Object ptzList = longRsp.get("ptz_list");
            if (ptzList instanceof List) {
                consumePtzList((List<?>) ptzList);
            }
        }

        java.util.Map<?, ?> systemInfo = CenterJson.asMap(server.get("system_information"));
        if (systemInfo != null) {
            Object fisheye = systemInfo.get("fisheye_support");
            if (fisheye instanceof java.util.Map) {
                @SuppressWarnings("unchecked") final java.util.Map<String, Object> fisheyeMap = (java.util.Map<String, Object>) fisheye;
                // mAutonomy is read when the runnable runs on the main thread, not when the frame
                // arrived.
                postToMain(() -> QVRServiceManager.getInstance().onCenterFisheyeSupport(
                        mAutonomy.autonomyId, fisheyeMap));
            }
        }
    }

    /**
     * Surface remote smart-search progress. Only notice_reason.type=8 plus action=8020
     * with an {@code iva_info} object carrying a task_id is consumed here.
     */
    private void consumeSmartSearchProgress(@NonNull java.util.Map<?, ?> server) {
        // Null for anything other than a progress push with a non-empty task_id, so other type-8
        // frames are dropped without a log line.
        java.util.Map<String, Object> progress = smartSearchProgress(server);
        if (progress == null) {
            return;
        }
        final String autonomyKey = mAutonomy.key();
        final String commandId = readCommandId(server);
        DebugLog.log(TAG + "iva_info autonomy=" + autonomyKey
                + " task=" + progress.get("task_id") + " status=" + progress.get("status"));
        // The map handed over is the parsed frame's own iva_info object, together with the command
        // id read from the same frame.
        postToMain(() -> QVRServiceManager.getInstance()
                .notifyCenterSmartSearchProgress(autonomyKey, progress, commandId));
    }

    @Nullable
    static java.util.Map<String, Object> smartSearchProgress(@NonNull java.util.Map<?, ?> server) {
        // Both type and action must match; a missing or different value in either returns null.
        java.util.Map<?, ?> noticeReason = CenterJson.asMap(server.get("notice_reason"));
        if (noticeReason == null
                || CenterJson.asLong(noticeReason.get("type")) != 8L
                || CenterJson.asLong(noticeReason.get("action")) != 8020L) {
            return null;
        }
        Object ivaInfo = server.get("iva_info");
        if (!(ivaInfo instanceof java.util.Map)) {
            return null;
        }
        @SuppressWarnings("unchecked")
        java.util.Map<String, Object> progress = (java.util.Map<String, Object>) ivaInfo;
        Object taskId = progress.get("task_id");
        // A task_id that is not a String, such as a number, is rejected just like a missing one.
        return taskId instanceof String && !((String) taskId).isEmpty() ? progress : null;
    }

    /** Post to the main thread. */
    private static void postToMain(@NonNull Runnable r) {
        // A new main-looper Handler is made for each call; posted runnables run later, in the
        // order they were posted.
        new android.os.Handler(android.os.Looper.getMainLooper()).post(r);
    }

    /** Merge each channel's timeline blocks under the command id and pass them to the UI. */
    private void consumeTimeline(@NonNull List<?> timelineInfoList, @NonNull String commandId) {
        // Null when no Center server is set, and that null is passed on to notifyTimelineList.
        final String qServerId = mCenterServer != null ? mCenterServer.getUniqueID() : null;
        for (Object infoObj : timelineInfoList) {
            java.util.Map<?, ?> info = CenterJson.asMap(infoObj);
            if (info == null) continue;
            String channelGuid = CenterJson.asString(info.get("channel_guid"));
            Object intervals = info.get("interval_list");
            // An entry without a guid, or whose interval_list is not a list, is skipped as a
            // whole.
            if (channelGuid == null || channelGuid.isEmpty() || !(intervals instanceof List)) continue;

            ArrayList<RecBlockRange> parsed = new ArrayList<>();
            for (Object o : (List<?>) intervals) {
                java.util.Map<?, ?> iv = CenterJson.asMap(o);
                if (iv == null) continue;
                try {
                    // Wire times are divided by 1000, so a start_time of "5000000" becomes 5000.
                    // An interval whose fields fail to parse is dropped without a log line.
                    long startMs = Long.parseLong(String.valueOf(iv.get("start_time"))) / 1000L;
                    long endMs = Long.parseLong(String.valueOf(iv.get("end_time"))) / 1000L;
                    int type = (int) CenterJson.asLong(iv.get("type"));
                    int streamId = (int) CenterJson.asLong(iv.get("stream_id"));
                    parsed.add(new RecBlockRange(channelGuid, streamId, startMs, endMs, type));
                } catch (Exception ignored) {
                }
            }
            DebugLog.log(TAG + "timeline autonomy=" + mAutonomy.autonomyId
                    + " guid=" + channelGuid + " blocks=" + parsed.size());
            // What gets posted is the list returned by CenterTimelineMerge.accumulate for this
            // commandId, not the parsed blocks alone.
            ArrayList<RecBlockRange> complete = CenterTimelineMerge.accumulate(commandId, parsed);
            // One notification is posted for each channel entry in the reply.
            postToMain(() -> QVRServiceManager.getInstance()
                    .notifyTimelineList(qServerId, complete, commandId));
        }
    }

    /** Dispatch each channel's rec_list to notifyRecList(serverId, List<RecBlock>). */
    private void consumeCalendar(@NonNull List<?> calendarList) {
        final String qServerId = mCenterServer != null ? mCenterServer.getUniqueID() : null;
        // The yyyy-MM-dd formatter carries the manager's time zone, so each parsed day becomes
        // that zone's midnight in epoch milliseconds.
        java.text.SimpleDateFormat dateFormat = QVRServiceManager.getInstance()
                .getSimpleDateFormatWithTimeZone("yyyy-MM-dd");
        for (Object calObj : calendarList) {
            java.util.Map<?, ?> cal = CenterJson.asMap(calObj);
            if (cal == null) continue;
            String channelGuid = CenterJson.asString(cal.get("channel_guid"));
            Object recList = cal.get("rec_list");
            if (channelGuid == null || channelGuid.isEmpty() || !(recList instanceof List)) continue;

            ArrayList<RecBlock> parsed = new ArrayList<>();
            for (Object o : (List<?>) recList) {
                java.util.Map<?, ?> r = CenterJson.asMap(o);
                if (r == null) continue;
                try {
                    String dateStr = CenterJson.asString(r.get("date"));
                    int type = (int) CenterJson.asLong(r.get("type"));
                    // A null or unparsable date throws into the catch below, and that day is
                    // skipped.
                    java.util.Date date = dateFormat.parse(dateStr);
                    if (date != null) {
                        parsed.add(new RecBlock(date.getTime(), type));
                    }
                } catch (Exception ignored) {
                }
            }
            DebugLog.log(TAG + "calendar autonomy=" + mAutonomy.autonomyId
                    + " guid=" + channelGuid + " days=" + parsed.size());
            // The channel guid is not passed on; each channel gets its own post carrying only the
            // server id and that channel's day list.
            postToMain(() -> QVRServiceManager.getInstance().notifyRecList(qServerId, parsed));
        }
    }

    /**
     * Dispatch each channel's ptz_list entry to QVRChannelEntry.setPTZPrototype.
     * Locates the channel entry by channel_guid.
     */
    private void consumePtzList(@NonNull List<?> ptzList) {
        // Entries are updated in place on the socket thread; only the summary notification goes to
        // the main thread.
        int updated = 0;
        for (Object ptzObj : ptzList) {
            @SuppressWarnings("unchecked") java.util.Map<String, Object> ptz = (java.util.Map<String, Object>) CenterJson.asMap(ptzObj);
            if (ptz == null) continue;
            String channelGuid = CenterJson.asString(ptz.get("channel_guid"));
            if (channelGuid == null || channelGuid.isEmpty()) continue;
            // Channels not yet in the topology are skipped here, not stashed the way channel
            // statuses are.
            QVRChannelEntry entry = CenterTopology.findChannelEntry(
                    mAutonomy.autonomyId, channelGuid);
            if (entry != null) {
                entry.setPTZPrototype(ptz);
                updated++;
            }
        }
        DebugLog.log(TAG + "ptz_list autonomy=" + mAutonomy.autonomyId + " updated=" + updated);
        // Nothing is posted when no entry matched; otherwise a single notification carries the
        // manager's full channel list.
        if (updated > 0) {
            final String qId = mCenterServer != null ? mCenterServer.getUniqueID() : null;
            postToMain(() -> {
                QVRServiceManager m = QVRServiceManager.getInstance();
                m.notifyChannelPtzList(qId, m.getChannelList());
            });
        }
    }

    /** command_id as String, or "" when missing. */
    @NonNull
    private static String readCommandId(@NonNull java.util.Map<?, ?> server) {
        // Numeric ids go through String.valueOf, so a command_id of 42 becomes "42".
        java.util.Map<?, ?> noticeReason = CenterJson.asMap(server.get("notice_reason"));
        if (noticeReason == null) {
            return "";
        }
        Object commandId = noticeReason.get("command_id");
        return commandId != null ? String.valueOf(commandId) : "";
    }

    /**
     * Locate {@code system_information.server.qvrpro_server}; also unwrap when it is nested
     * under long_response_data.
     */
    @Nullable
    private static java.util.Map<?, ?> findQvrproServerNode(@NonNull java.util.Map<?, ?> root) {
        // Checks system_information.server.qvrpro_server at this level first, then repeats the
        // lookup inside long_response_data, recursing as deep as that key nests.
        Object sysInfo = root.get("system_information");
        if (sysInfo instanceof java.util.Map) {
            Object server = ((java.util.Map<?, ?>) sysInfo).get("server");
            if (server instanceof java.util.Map) {
                Object node = ((java.util.Map<?, ?>) server).get("qvrpro_server");
                if (node instanceof java.util.Map) return (java.util.Map<?, ?>) node;
            }
        }
        Object longRsp = root.get("long_response_data");
        if (longRsp instanceof java.util.Map) {
            return findQvrproServerNode((java.util.Map<?, ?>) longRsp);
        }
        return null;
    }

    /**
     * Bridge firmware {@code client_capability} answers into the topology capability set:
     * each section keeps only the tokens whose value is {@code true}; empty sections are dropped.
     */
    private void applyClientCapability(@NonNull java.util.Map<?, ?> clientCapability) {
        // Example: {"DISKCGI": {"CLIENT_ENABLED": true, "X": false}, "Y": {"Z": false}} becomes
        // {"DISKCGI": ["CLIENT_ENABLED"]}. Only a Boolean true counts, so the string "true" is
        // ignored.
        java.util.Map<String, java.util.Set<String>> normalized = new java.util.HashMap<>();
        for (java.util.Map.Entry<?, ?> section : clientCapability.entrySet()) {
            if (!(section.getKey() instanceof String) || !(section.getValue() instanceof java.util.Map)) {
                continue;
            }
            java.util.Set<String> tokens = new java.util.HashSet<>();
            for (java.util.Map.Entry<?, ?> token : ((java.util.Map<?, ?>) section.getValue()).entrySet()) {
                if (!(token.getKey() instanceof String)) {
                    continue;
                }
                Object value = token.getValue();
                if (value instanceof Boolean && (Boolean) value) {
                    tokens.add((String) token.getKey());
                }
            }
            if (tokens.isEmpty()) {
                continue;
            }
            normalized.put((String) section.getKey(), tokens);
        }
        // When setCapabilities returns false, nothing is logged and no disk probes are fetched.
        if (!CenterTopology.setCapabilities(mAutonomy.autonomyId, normalized)) {
            return;
        }
        DebugLog.log(TAG + "client_capability autonomy=" + mAutonomy.autonomyId
                + " sections=" + normalized.keySet());
        // DISKCGI CLIENT_ENABLED: fetch disk probes for this autonomy.
        if (CenterTopology.hasCapability(mAutonomy.autonomyId, "DISKCGI", "CLIENT_ENABLED")) {
            CenterAutonomyMetrics.fetchDiskProbes(mCenterServer, mAutonomy);
        }
    }

    /**
     * Bridge firmware {@code services} tree into the topology metadata cache: presence of
     * {@code metadata.functions[name=="FaceRecognition"]} gates face recognition, and
     * {@code nats.functions[name=="websocket"].path} is the NATS websocket path.
     */
    private void applyServices(@NonNull java.util.Map<?, ?> services) {
        // A pangu that is no longer the registered one for this autonomy must not overwrite
        // its replacement's cache.
        if (CenterSessionStore.getAutonomyPangu(mAutonomy.autonomyId) != this) {
            return;
        }
        // True only when some metadata.functions entry has a name exactly equal to
        // FaceRecognition.
        boolean frs = hasMetadataFunction(services, "FaceRecognition");
        String natsWsPath = readNatsWebsocketPath(services);
        // Logging and the face-live start happen only when setFaceMetadata returns true; a false
        // face flag never stops anything here.
        if (CenterTopology.setFaceMetadata(mAutonomy.autonomyId, frs, natsWsPath)) {
            DebugLog.log(TAG + "services autonomy=" + mAutonomy.autonomyId
                    + " face=" + frs + " natsWsPath=" + natsWsPath);
            if (frs) {
                QVRServiceManager.getInstance().startFaceLiveForCenter();
            }
        }
    }

    /**
     * Returns false when metadata or its functions list is missing or of the wrong type; name
     * matching is exact and case-sensitive.
     */
    private static boolean hasMetadataFunction(@NonNull java.util.Map<?, ?> services, @NonNull String name) {
        Object metadata = services.get("metadata");
        if (!(metadata instanceof java.util.Map)) {
            return false;
        }
        Object functions = ((java.util.Map<?, ?>) metadata).get("functions");
        if (!(functions instanceof List)) {
            return false;
        }
        for (Object function : (List<?>) functions) {
            if (!(function instanceof java.util.Map)) {
                continue;
            }
            Object functionName = ((java.util.Map<?, ?>) function).get("name");
            if (functionName instanceof String && name.equals(functionName)) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    private static String readNatsWebsocketPath(@NonNull java.util.Map<?, ?> services) {
        // The first websocket entry that is neither disabled nor uninstalled and has a non-empty
        // path wins; an entry with no status counts as enabled.
        Object nats = services.get("nats");
        if (!(nats instanceof java.util.Map)) {
            return null;
        }
        Object functions = ((java.util.Map<?, ?>) nats).get("functions");
        if (!(functions instanceof List)) {
            return null;
        }
        for (Object function : (List<?>) functions) {
            if (!(function instanceof java.util.Map)) {
                continue;
            }
            java.util.Map<?, ?> fn = (java.util.Map<?, ?>) function;
            Object name = fn.get("name");
            if (!(name instanceof String) || !"websocket".equals(name)) {
                continue;
            }
            // The status check ignores case, so Disable and UNINSTALL are skipped as well.
            Object status = fn.get("status");
            if (status instanceof String && ("disable".equalsIgnoreCase((String) status)
                    || "uninstall".equalsIgnoreCase((String) status))) {
                continue;
            }
            Object path = fn.get("path");
            if (path instanceof String && !((String) path).isEmpty()) {
                return (String) path;
            }
        }
        return null;
    }

    /**
     * Find the server_loading map across message shapes — a direct {@code server_loading} key,
     * system_information.server_loading, or system_information itself — recursing into
     * long_response_data.
     */
    @Nullable
    private static java.util.Map<?, ?> findServerLoadingNode(@NonNull java.util.Map<?, ?> root) {
        // Lookup order at each level is a direct server_loading key, then
        // system_information.server_loading, then system_information itself if it carries the
        // readings; only after that is long_response_data searched.
        java.util.Map<?, ?> direct = asLoadingMap(root.get("server_loading"));
        if (direct != null) return direct;
        Object sysInfo = root.get("system_information");
        if (sysInfo instanceof java.util.Map) {
            java.util.Map<?, ?> si = (java.util.Map<?, ?>) sysInfo;
            java.util.Map<?, ?> nested = asLoadingMap(si.get("server_loading"));
            if (nested != null) return nested;
            if (asLoadingMap(si) != null) return si;
        }
        Object longRsp = root.get("long_response_data");
        if (longRsp instanceof java.util.Map) {
            return findServerLoadingNode((java.util.Map<?, ?>) longRsp);
        }
        return null;
    }

    /** A usable loading map = it actually carries cur_cpu_info or cur_mem_info. */
    @Nullable
    private static java.util.Map<?, ?> asLoadingMap(@Nullable Object node) {
        // Either sub-map is enough; a node whose cur_cpu_info is a string and that has no
        // cur_mem_info map is rejected.
        return (node instanceof java.util.Map)
                && (((java.util.Map<?, ?>) node).get("cur_cpu_info") instanceof java.util.Map
                    || ((java.util.Map<?, ?>) node).get("cur_mem_info") instanceof java.util.Map)
                ? (java.util.Map<?, ?>) node : null;
    }

    /** Write cpu%/mem into this autonomy's topology metrics. */
    private void applyServerLoading(@NonNull java.util.Map<?, ?> loading) {
        Object cpu = loading.get("cur_cpu_info");
        Object mem = loading.get("cur_mem_info");
        // -1 marks an unknown CPU value. Example: an idle_pcnt of "73.5" gives 26.5, while an
        // unparsable idle value leaves -1.
        float cpuPct = -1f;
        if (cpu instanceof java.util.Map) {
            Object idle = ((java.util.Map<?, ?>) cpu).get("idle_pcnt");
            if (idle != null) {
                try {
                    cpuPct = 100f - Float.parseFloat(String.valueOf(idle));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        // Zero marks unknown memory; how a missing or non-numeric field reads is up to
        // CenterJson.asLong.
        long memTotalKb = 0;
        long memAvailKb = 0;
        if (mem instanceof java.util.Map) {
            java.util.Map<?, ?> m = (java.util.Map<?, ?>) mem;
            memTotalKb = CenterJson.asLong(m.get("MemTotal"));
            memAvailKb = CenterJson.asLong(m.get("MemAvailable"));
        }
        // Skipped only when both readings are unknown; a valid CPU value with no memory still
        // updates the metrics, passing zeros for memory.
        if (cpuPct < 0 && memTotalKb <= 0) {
            return;
        }
        DebugLog.log(TAG + "server_loading autonomy=" + mAutonomy.autonomyId
                + " cpu=" + cpuPct + "% memTotalKb=" + memTotalKb + " memAvailKb=" + memAvailKb);
        CenterTopology.updateMetricsLoading(mAutonomy.autonomyId, cpuPct, memTotalKb, memAvailKb);
    }

    // ---- helpers -------------------------------------------------------------

    /** Polls server_loading every 5 s; started on connect, stopped on disconnect/error. */
    private synchronized void startServerLoadingPoll() {
        stopServerLoadingPoll();
        // Zero initial delay sends the first query at once, then every 5 seconds; at a fixed rate,
        // a slow run delays the next one but never overlaps it.
        mLoadingTask = LOADING_EXECUTOR.scheduleAtFixedRate(
                this::requestServerLoading, 0, SERVER_LOADING_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    private synchronized void stopServerLoadingPoll() {
        ScheduledFuture<?> task = mLoadingTask;
        if (task != null) {
            // cancel(false) lets a query that is already running finish.
            task.cancel(false);
            mLoadingTask = null;
        }
    }

    @Override
    public synchronized void disconnect() {
        // Stops the poll and closes any recovery window, clearing the recovering mark, before the
        // base class tears down the socket; holding the monitor keeps recovery timers from acting
        // between these steps.
        stopServerLoadingPoll();
        finishStatusRecoveryLocked();
        super.disconnect();
    }

    /**
     * Extract the channel-status list from {@code realtime_event.channel_status_list[]}, a
     * top-level {@code channel_status_list}, or the same inside long_response_data.
     * Returns null when absent.
     */
    @Nullable
    private static List<?> extractChannelStatusList(@NonNull java.util.Map<?, ?> root) {
        // Lookup order is realtime_event.channel_status_list, then a top-level list, then the same
        // search inside long_response_data.
        Object realtimeEvent = root.get("realtime_event");
        if (realtimeEvent instanceof java.util.Map) {
            Object ldr = ((java.util.Map<?, ?>) realtimeEvent).get("channel_status_list");
            if (ldr instanceof List) return (List<?>) ldr;
        }
        Object direct = root.get("channel_status_list");
        if (direct instanceof List) return (List<?>) direct;
        Object longRsp = root.get("long_response_data");
        if (longRsp instanceof java.util.Map) {
            return extractChannelStatusList((java.util.Map<?, ?>) longRsp);
        }
        return null;
    }

    /**
     * Apply each channel-status object to the matching live channel entry, keyed by
     * {@code channel_guid} / {@code guid}. Statuses that arrive before the channel list was
     * applied are stashed per channel in {@link CenterTopology}.
     */
    private void applyChannelStatusList(@NonNull List<?> channelStatusList) {
        // Counts matched entries; missSample keeps the first guid that had no entry, for the log
        // only.
        int updated = 0;
        String missSample = null;
        for (Object item : channelStatusList) {
            if (!(item instanceof java.util.Map)) continue;
            @SuppressWarnings("unchecked") java.util.Map<String, Object> status = (java.util.Map<String, Object>) item;
            // channel_guid takes precedence over guid when both are present.
            String guid = CenterJson.asString(
                    CenterJson.firstNonNull(status.get("channel_guid"), status.get("guid")));
            if (guid == null || guid.isEmpty()) continue;
            QVRChannelEntry entry =
                    CenterTopology.findChannelEntry(mAutonomy.autonomyId, guid);
            if (entry != null) {
                entry.setStatusPrototype(status);
                updated++;
            } else {
                // No entry for this channel yet — stash the status.
                CenterTopology.stashPendingChannelStatus(mAutonomy.autonomyId, guid, status);
                if (missSample == null) missSample = guid;
            }
        }
        DebugLog.log(TAG + "channel_status_list autonomy=" + mAutonomy.autonomyId
                + " updated=" + updated
                + (missSample != null
                ? " missSample=" + missSample
                  + " cachedEntries=" + CenterTopology.getChannelEntries(mAutonomy.autonomyId).size()
                : ""));
        // Listeners are notified once per list, and only when at least one live entry changed.
        if (updated > 0) {
            CenterTopology.notifyChannelStatusUpdated();
        }
        // Any non-empty list counts as a recovery snapshot, even if every status was stashed
        // rather than applied; an empty list does not count.
        if (!channelStatusList.isEmpty()) {
            onStatusRecoverySnapshot();
        }
    }

    /**
     * Start a status-recovery window: it ends after two non-empty status snapshots or after
     * the timeout, whichever comes first.
     */
    synchronized void beginStatusRecovery() {
        // Trace: a window opens with 2 snapshots remaining and a 10 s timeout. The first non-empty
        // status list drops the count to 1 and schedules a status re-request 1.5 s later. The
        // reply drops it to 0, which closes the window and cancels both timers. If replies stop
        // coming, the timeout closes the window instead.
        final int generation = ++mStatusRecoveryGeneration;
        mStatusRecoverySnapshotsRemaining = 2;
        // Earlier timers are cancelled here, and the new generation value turns any that already
        // started into no-ops.
        cancelStatusRecoveryTasksLocked();
        CenterTopology.markAutonomyRecovering(mAutonomy.autonomyId);
        mStatusRecoveryTimeoutTask = LOADING_EXECUTOR.schedule(() ->
                finishStatusRecovery(generation, "timeout"),
                STATUS_RECOVERY_TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }

    private void onStatusRecoverySnapshot() {
        final int generation;
        synchronized (this) {
            // With no open window, snapshots are ignored.
            if (mStatusRecoverySnapshotsRemaining <= 0) {
                return;
            }
            generation = mStatusRecoveryGeneration;
            mStatusRecoverySnapshotsRemaining--;
            if (mStatusRecoverySnapshotsRemaining == 0) {
                finishStatusRecoveryLocked();
                DebugLog.log(TAG + "status recovery verified autonomy=" + mAutonomy.autonomyId);
                return;
            }
            if (mStatusRecoveryRecheckTask != null) {
                mStatusRecoveryRecheckTask.cancel(false);
            }
            // The recheck runs once on the shared scheduler; it checks the generation and the
            // remaining count under the lock, but sends the request after releasing it.
            mStatusRecoveryRecheckTask = LOADING_EXECUTOR.schedule(() -> {
                synchronized (CenterAutonomyPangu.this) {
                    if (generation != mStatusRecoveryGeneration
                            || mStatusRecoverySnapshotsRemaining <= 0) {
                        return;
                    }
                }
                DebugLog.log(TAG + "status recovery recheck autonomy=" + mAutonomy.autonomyId);
                requestChannelStatus();
            }, STATUS_RECOVERY_RECHECK_MS, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Run by the timeout task; a stale generation or an already closed window makes it a no-op, so
     * the log line appears only when the timeout really closed the window.
     */
    private void finishStatusRecovery(int generation, @NonNull String reason) {
        synchronized (this) {
            if (generation != mStatusRecoveryGeneration
                    || mStatusRecoverySnapshotsRemaining <= 0) {
                return;
            }
            finishStatusRecoveryLocked();
        }
        DebugLog.log(TAG + "status recovery " + reason + " autonomy=" + mAutonomy.autonomyId);
    }

    /**
     * Must be called with the monitor held; it closes the window, cancels both timers and clears
     * the recovering mark that beginStatusRecovery set.
     */
    private void finishStatusRecoveryLocked() {
        mStatusRecoverySnapshotsRemaining = 0;
        cancelStatusRecoveryTasksLocked();
        CenterTopology.clearAutonomyRecovering(mAutonomy.autonomyId);
    }

    /**
     * cancel(false) does not interrupt a task that is already running; such tasks check the
     * generation and the remaining count themselves.
     */
    private void cancelStatusRecoveryTasksLocked() {
        if (mStatusRecoveryRecheckTask != null) {
            mStatusRecoveryRecheckTask.cancel(false);
            mStatusRecoveryRecheckTask = null;
        }
        if (mStatusRecoveryTimeoutTask != null) {
            mStatusRecoveryTimeoutTask.cancel(false);
            mStatusRecoveryTimeoutTask = null;
        }
    }

    /**
     * Looks for channel_information.channel_list at this level, then inside long_response_data
     * recursively; returns null when neither has a list.
     */
    @Nullable
    private static List<?> extractChannelList(@NonNull java.util.Map<?, ?> root) {
        // server.channel_information.channel_list
        Object ci = root.get("channel_information");
        if (ci instanceof java.util.Map) {
            Object list = ((java.util.Map<?, ?>) ci).get("channel_list");
            if (list instanceof List) return (List<?>) list;
        }
        Object longRsp = root.get("long_response_data");
        if (longRsp instanceof java.util.Map) {
            return extractChannelList((java.util.Map<?, ?>) longRsp);
        }
        return null;
    }

    @Nullable
    private CenterChannel toChannel(@NonNull Object o) {
        // The guid falls back from channel_guid to guid to channel_id; an item with a missing or
        // empty guid is dropped.
        if (!(o instanceof java.util.Map)) return null;
        java.util.Map<?, ?> m = (java.util.Map<?, ?>) o;
        String guid = CenterJson.asString(
                CenterJson.firstNonNull(m.get("channel_guid"), m.get("guid"), m.get("channel_id")));
        if (guid == null || guid.isEmpty()) return null;
        // The name falls back to the guid itself when neither name field is present.
        String name = CenterJson.asString(
                CenterJson.firstNonNull(m.get("channel_name"), m.get("name"), guid));
        // The channel is tagged with the autonomy id of the current snapshot.
        return new CenterChannel(mAutonomy.autonomyId, guid, name);
    }
}
