package com.zendavel.qvr.center;

import android.content.Context;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.zendavel.qvr.common.CommonFunctions;
import com.zendavel.qvr.common.SensitiveUrlSanitizer;
import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;
import com.zendavel.qvr.serverlogin.ServerServiceType;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Center WebSocket client against {@code <center>/qvrcenter/pangu/}. On connect it
 * queries the autonomy list, channel inventory, view list, e-map list and server
 * information, and feeds the replies into {@link CenterTopology}.
 * Reconnection is handled by the base class.
 */
public class CenterPangu extends CenterPanguBase
{
    private static final String TAG = "CenterPangu: ";
    public static final String CAP_SECTION_AUTONOMY_PROXY = "AUTONOMYPROXY";

    // ===== wire constants (notice_reason type / action values) ==========
    public static final int ACTION_CHANNEL_LIST_QUERY  = 0;
    /**
     * Shares the value 0 with ACTION_CHANNEL_LIST_QUERY, which the autonomy list query also uses.
     */
    public static final int ACTION_SERVER_INFO_BASE    = 0;      // system_information query
    public static final int TYPE_CHANNEL_LIST          = 3;
    public static final int TYPE_CUSTOM_VIEW_LIST      = 5;
    public static final int TYPE_EMAP                 = 7;
    public static final int TYPE_AUTONOMY_LIST         = 23;    // 0x17
    public static final int TYPE_SERVER_INFO           = 12;

    /** Center error_code (0x9600001D) reported when the Center token has expired. */
    private static final long CENTER_TOKEN_EXPIRED = 0x9600001DL;

    /**
     * One-shot guard so {@code autonomy_information} processing only emits the first channel's
     * unparsed object once per process.
     */
    private static final AtomicBoolean sLoggedSamplePrototype = new AtomicBoolean(false);

    // ===== non-volatile config (set once at construction) ================
    private final QCL_Server mServer;
    private final Listener mListener;

    // ===== mutable state =================================================
    private volatile String mAuthHeader;

    public CenterPangu(Context context, QCL_Server server, String authHeader, Listener listener)
    {
        super(context);
        mServer = server;
        // Prepend QNAP_JWS prefix here so all WS query builders can use mAuthHeader directly.
        // callers pass the bare token string
        mAuthHeader = "QNAP_JWS " + authHeader;
        mListener = listener;
    }

    /** Update token; callers pass the bare token. */
    public void setAccessToken(String token)
    {
        mAuthHeader = "QNAP_JWS " + token;
    }

    @Override protected String panguUrl()            { return CenterStreamUrls.resolveCenterHostWs(mServer) + "/qvrcenter/pangu/"; }
    @Override protected QCL_Server tlsServer()       { return mServer; }
    @Override protected String tag()                 { return TAG; }

    @Override
    protected void refreshForegroundSubscriptions() {
        // Sent on every connect, so each reconnect re-fetches all five lists. Replies can arrive
        // in any order, which resolveAutonomyKey tolerates.
        requestAutonomyList();          // TYPE_AUTONOMY_LIST (23)
        requestChannelInventory();      // TYPE_CHANNEL_LIST (3)
        requestViewList();              // TYPE_CUSTOM_VIEW_LIST (5), action 5000
        requestEmapList();              // TYPE_EMAP (7), action 7000
        requestServerInfoBase();        // TYPE_SERVER_INFO (12)
    }


    @Override
    protected void populateAuth(JSONObject record) throws Exception {
        // Both sid and token carry the full "QNAP_JWS <token>" string, not the bare token.
        record.put("sid", mAuthHeader);
        record.put("token", mAuthHeader);
        record.put("qsauth_type", 1);
    }

    /**
     * Kick off a TYPE_AUTONOMY_LIST query. Center replies with
     * {@code autonomy_list} carrying per-autonomy sid/token/mode.
     */
    public void requestAutonomyList()
    {
        sendNoticeReason(TYPE_AUTONOMY_LIST, ACTION_CHANNEL_LIST_QUERY);
    }

    /**
     * Kick off a TYPE_CHANNEL_LIST query. The reply may carry
     * {@code autonomy_information.autonomy_list[].channel_list}, which
     * {@link #applyAggregatedChannelInventory} commits into {@link CenterTopology}
     * keyed by each autonomy's key.
     */
    public void requestChannelInventory()
    {
        sendNoticeReason(TYPE_CHANNEL_LIST, ACTION_CHANNEL_LIST_QUERY);
    }

    /**
     * Kick off a TYPE_CUSTOM_VIEW_LIST (5) query.
     *
     * <p>Center replies with {@code user_added_resource.view} carrying {@code view_list}.
     */
    public void requestViewList()
    {
        // Action 5000 marks the reply as a full list (see applyUserAddedResource).
        sendNoticeReason(TYPE_CUSTOM_VIEW_LIST, 5000);
    }

    /** Kick off a TYPE_EMAP query. See {@link #requestViewList()} for shape. */
    public void requestEmapList()
    {
        // Action 7000 marks the reply as a full list (see applyUserAddedResource).
        sendNoticeReason(TYPE_EMAP, 7000);
    }

    /**
     * Kick off a TYPE_SERVER_INFO query.
     */
    public void requestServerInfoBase()
    {
        sendNoticeReason(TYPE_SERVER_INFO, ACTION_SERVER_INFO_BASE);
    }


    // ===== listener interface ============================================

    public interface Listener
    {
        /** Called on connection OPEN. */
        void onCenterPanguConnected();
        /**
         * Called on connection close / error; reconnection is scheduled internally.
         * The cause is null for a regular disconnect.
         */
        void onCenterPanguDisconnected(Throwable cause);
        /**
         * Merged autonomy snapshot from pangu.
         */
        void onAutonomyList(List<CenterAutonomy> autonomies);
    }

    @Override
    public void onConnected(WebSocket ws, Map<String, List<String>> headers)
    {
        // Callbacks from a socket that is no longer current are dropped. Otherwise a replaced
        // connection could refresh state or notify twice.
        if (!isCurrentSocket(ws)) return;
        DebugLog.log(TAG + "onConnected");
        // Resets the backoff before the listener and queries run, so a failure during them starts
        // from the first retry delay.
        resetReconnectAttempts();
        CenterSessionStore.onPanguConnected();

        if (mListener != null) {
            mListener.onCenterPanguConnected();
        }
        refreshForegroundSubscriptions();
    }

    @Override
    public void onDisconnected(WebSocket ws,
                                WebSocketFrame serverCloseFrame,
                                WebSocketFrame clientCloseFrame,
                                boolean closedByServer)
    {
        // Disconnect and connect errors both go through resetSocket. Only an accepted socket
        // notifies the listener and schedules a reconnect.
        if (!resetSocket(ws)) return;
        DebugLog.log(TAG + "onDisconnected closedByServer=" + closedByServer);
        if (mListener != null) {
            mListener.onCenterPanguDisconnected(null);
        }
        scheduleReconnect();
    }

    @Override
    public void onConnectError(WebSocket ws, WebSocketException cause)
    {
        if (!resetSocket(ws)) return;
        DebugLog.log(TAG + "onConnectError " + cause);
        if (mListener != null) {
            mListener.onCenterPanguDisconnected(cause);
        }
        scheduleReconnect();
    }

    @Override
    public void onTextMessage(WebSocket ws, String text)
    {
        if (!isCurrentSocket(ws)) return;
        try {
            DebugLog.log(TAG + "recv " + (text != null ? text.length() : 0) + " bytes");

            java.util.Map<String, Object> payload = CommonFunctions.jsonToMap(text);
            if (payload == null) return;

            Object serverObj = payload.get("server");
            if (serverObj instanceof java.util.Map) {
                java.util.Map<?, ?> server = (java.util.Map<?, ?>) serverObj;

                // Center token expired — recover immediately.
                if (isTokenExpiredError(server)) {
                    DebugLog.log(TAG + "server rejected Center token — recover immediately");
                    CenterSessionStore.onTokenRejected();
                    return;
                }

                // Realtime log frames are fully handled by the base class.
                if (consumeRealtimeLog(server)) {
                    return;
                }

                // Center client_capability toggle for the autonomy proxy.
                applyCenterClientCapability(server);

                // Aggregated channel inventory under autonomy_information.
                if (applyAggregatedChannelInventory(server)) return;

                // Query-response wrapper: autonomy_list on server.
                Object listObj = server.get("autonomy_list");
                // Order matters: a direct autonomy_list wins, then user_added_resource, then an
                // autonomy_list nested under long_response_data.
                if (listObj instanceof List) {
                    deliverAutonomyList((List<?>) listObj);
                } else if (applyUserAddedResource(server)) {
                    // The userAdded wrapper carries view_list or emap_list directly.
                } else {
                    // Some responses nest the autonomy_list under long_response_data.
                    Object longResp = server.get("long_response_data");
                    if (longResp instanceof java.util.Map) {
                        java.util.Map<?, ?> longMap = (java.util.Map<?, ?>) longResp;
                        Object nested = longMap.get("autonomy_list");
                        if (nested instanceof List) {
                            deliverAutonomyList((List<?>) nested);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any parse failure is logged and swallowed so one bad frame does not end the
            // connection. The exception text is sanitized before logging.
            DebugLog.log(TAG + "parse error " + SensitiveUrlSanitizer.sanitize(String.valueOf(e)));
        }
    }

    /**
     * Apply a {@code user_added_resource.view} or {@code .emap} payload into
     * {@link CenterTopology}. By default the list is MERGED as a delta.
     *
     * <p>A sibling {@code notice_reason.action} of 5000 (views) or 7000 (e-maps)
     * marks a full list that REPLACES the prior one. A 5000 view list is still merged
     * when any of its rows carries retrieve data.
     *
     * @return true if a {@code view_list} or {@code emap_list} was found and applied.
     */
    static boolean applyUserAddedResource(java.util.Map<?, ?> server)
    {
        Object userAdded = server.get("user_added_resource");
        if (!(userAdded instanceof java.util.Map)) return false;
        Object noticeObj = server.get("notice_reason");
        // With no numeric notice_reason.action, both lists are merged as deltas.
        Integer action = null;
        if (noticeObj instanceof java.util.Map) {
            Object a = ((java.util.Map<?, ?>) noticeObj).get("action");
            if (a instanceof Number) action = ((Number) a).intValue();
        }

        java.util.Map<?, ?> um = (java.util.Map<?, ?>) userAdded;
        Object viewObj = um.get("view");
        // The view branch is tested before emap and returns at once. If a frame carries both, only
        // the view list is applied.
        if (viewObj instanceof java.util.Map) {
            Object vl = ((java.util.Map<?, ?>) viewObj).get("view_list");
            if (vl instanceof List) {
                List<?> listCopy = (List<?>) vl;
                // A 5000 view list replaces the stored views only when no row carries retrieve
                // data. If any row does, even a 5000 reply is merged as a delta.
                final boolean fullSnapshot = action != null && action == 5000
                        && !CenterTopology.anyCarriesRetrieve(listCopy);
                if (fullSnapshot) CenterTopology.setViewList(listCopy);
                else              CenterTopology.mergeViewDelta(listCopy);
                DebugLog.log(TAG + "view_list " + (fullSnapshot ? "full" : "delta")
                        + " size=" + listCopy.size());
                return true;
            }
        }
        Object emapObj = um.get("emap");
        if (emapObj instanceof java.util.Map) {
            Object el = ((java.util.Map<?, ?>) emapObj).get("emap_list");
            if (el instanceof List) {
                List<?> listCopy = (List<?>) el;
                // Unlike views, an e-map reply with action 7000 always replaces the stored list.
                // When the action is missing or any other value, the list is merged.
                final boolean fullSnapshot = action != null && action == 7000;
                if (fullSnapshot) CenterTopology.setEmapList(listCopy);
                else              CenterTopology.mergeEmapDelta(listCopy);
                DebugLog.log(TAG + "emap_list " + (fullSnapshot ? "full" : "delta")
                        + " size=" + listCopy.size());
                return true;
            }
        }
        return false;
    }

    /**
     * @return true when the server block carries Center error_code 0x9600001D
     *         (token expired).
     */
    static boolean isTokenExpiredError(java.util.Map<?, ?> server)
    {
        if (server == null) return false;
        Object error = server.get("error");
        if (!(error instanceof java.util.Map)) return false;
        Long code = parseUnsignedErrorCode(((java.util.Map<?, ?>) error).get("error_code"));
        return code != null && code == CENTER_TOKEN_EXPIRED;
    }

    /**
     * Parse an error code as an unsigned 32-bit value. Strings are read as hex when
     * prefixed with 0x, when they contain hex letters, or when they are 8 digits long.
     */
    private static Long parseUnsignedErrorCode(Object raw)
    {
        if (raw == null) return null;
        if (raw instanceof Number) {
            // Center may send the code as a signed 32-bit int. The mask maps -1778384867 to
            // 2516582429, which equals 0x9600001D, so both forms match CENTER_TOKEN_EXPIRED.
            return ((Number) raw).longValue() & 0xFFFFFFFFL;
        }
        String s = String.valueOf(raw).trim();
        if (s.isEmpty()) return null;
        try {
            if (s.startsWith("0x") || s.startsWith("0X")) {
                return Long.parseLong(s.substring(2), 16) & 0xFFFFFFFFL;
            }
            // A string is read as hex when it has a hex letter or is exactly 8 characters, so
            // "9600001D" gives 0x9600001D, and "12345678" is also taken as hex (0x12345678), not
            // decimal. "255" falls through to decimal.
            if (s.matches("[0-9a-fA-F]+") && (s.matches(".*[a-fA-F].*") || s.length() == 8)) {
                return Long.parseLong(s, 16) & 0xFFFFFFFFL;
            }
            // A decimal string is also masked to 32 bits, so "-1" becomes 0xFFFFFFFF. Any text
            // that does not parse, including a bare "0x", ends in the catch and yields null.
            return Long.parseLong(s) & 0xFFFFFFFFL;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Aggregated channel inventory parser.
     *
     * <p>Payload shape:
     * <pre>
     * server.autonomy_information.autonomy_list[] (or under long_response_data) = [
     *   { autonomy_id, autonomy_lid, ...,
     *     channel_list: [ { channel_guid, channel_name, ... }, ... ]
     *   },
     * ]
     * </pre>
     * Only the channel inventory is taken here; it is pushed into
     * {@link CenterTopology} keyed by the autonomy's already-known key.
     *
     * @return true if an {@code autonomy_list} was found and processed.
     */
    @SuppressWarnings("unchecked")
    private boolean applyAggregatedChannelInventory(java.util.Map<?, ?> server)
    {
        java.util.Map<?, ?> ai = findAutonomyInformation(server);
        if (ai == null) return false;

        Object al = ai.get("autonomy_list");
        if (!(al instanceof List)) return false;

        int totalAutonomies = 0;
        int totalChannels = 0;
        int skippedNoKey = 0;
        for (Object autObj : (List<?>) al) {
            if (!(autObj instanceof java.util.Map)) continue;
            java.util.Map<?, ?> aMap = (java.util.Map<?, ?>) autObj;

            String autonomyLid = CenterJson.asString(aMap.get("autonomy_lid"));
            String autonomyId  = CenterJson.asString(aMap.get("autonomy_id"));

            // Match the entry already known to CenterTopology by autonomy_id or autonomy_lid.
            String key = resolveAutonomyKey(autonomyId, autonomyLid);
            // A null or empty key means neither id nor lid was usable. These are counted as
            // skipped; a missing channel_list is not counted.
            if (key == null || key.isEmpty()) {
                skippedNoKey++;
                continue;
            }

            Object cl = aMap.get("channel_list");
            if (!(cl instanceof List)) continue;

            List<QVRChannelEntry> built = new ArrayList<>(((List<?>) cl).size());
            int idx = 0;
            for (Object chObj : (List<?>) cl) {
                if (!(chObj instanceof java.util.Map)) continue;
                @SuppressWarnings("unchecked") java.util.Map<String, Object> cMap = (java.util.Map<String, Object>) chObj;
                String name = CenterJson.asString(cMap.get("channel_name"));
                String guid = CenterJson.asString(cMap.get("channel_guid"));
                int guidIdx = CenterJson.channelIndexFromGuid(guid);
                // The index comes from the GUID when that yields 0 or more. Otherwise it is the
                // entry's position among map rows: a third map row whose GUID gives -1 gets index
                // 2. idx counts every map row, whichever index was used.
                int index = guidIdx >= 0 ? guidIdx : idx;
                idx++;

                QVRChannelEntry entry = new QVRChannelEntry(key, index, name, cMap);
                // Carry over the status prototype of the previously stored entry
                QVRChannelEntry previous = CenterTopology.findChannelEntry(key, entry.getGUID());
                if (previous != null) {
                    entry.setStatusPrototype(previous.getStatusPrototype());
                }
                built.add(entry);
            }
            // This replaces the whole channel list for this key. An empty channel_list clears it.
            // An autonomy with no channel_list, or one absent from the payload, keeps its old
            // entries.
            CenterTopology.setChannelEntries(key, built);
            totalAutonomies++;
            totalChannels += built.size();
            // Log unhealthy subs for triage.
            CenterAutonomy merged = CenterTopology.findAutonomyByKey(key);
            if (merged != null && !merged.isHealthy()) {
                DebugLog.log(TAG + "unreachable sub in aggregated inventory key=" + key
                        + " health=" + merged.healthStatus
                        + " channels=" + built.size());
            }
        }
        DebugLog.log(TAG + "autonomy_information committed: autonomies=" + totalAutonomies
                + " channels=" + totalChannels
                + (skippedNoKey > 0 ? " skipped=" + skippedNoKey : ""));

        // One-shot DEBUG: dump the first channel object found so unparsed fields can be inspected.
        if (sLoggedSamplePrototype.compareAndSet(false, true)) {
            outer:
            for (Object autObj : (List<?>) al) {
                if (!(autObj instanceof java.util.Map)) continue;
                Object cl = ((java.util.Map<?, ?>) autObj).get("channel_list");
                if (!(cl instanceof List)) continue;
                for (Object chObj : (List<?>) cl) {
                    if (chObj instanceof java.util.Map) {
                        DebugLog.log(TAG + "sample channel prototype: " + chObj);
                        break outer;
                    }
                }
            }
        }

        // Returns true even when every entry was skipped for lack of a key. The frame is still
        // treated as consumed.
        return true;
    }

    /** Probe the two known shapes where Center nests {@code autonomy_information}. */
    private static java.util.Map<?, ?> findAutonomyInformation(java.util.Map<?, ?> server)
    {
        Object topLevel = server.get("autonomy_information");
        if (topLevel instanceof java.util.Map) return (java.util.Map<?, ?>) topLevel;
        Object longResp = server.get("long_response_data");
        if (longResp instanceof java.util.Map) {
            Object nested = ((java.util.Map<?, ?>) longResp).get("autonomy_information");
            if (nested instanceof java.util.Map) return (java.util.Map<?, ?>) nested;
        }
        return null;
    }

    /**
     * Resolve the autonomy key the channel inventory should be stored under.
     *
     * <p>Strategy: first try matching by autonomy_id on any known sub (preferred),
     * then fall back to autonomy_lid match, then fall back to the raw autonomy_id,
     * or autonomy_lid when no id is given.
     */
    private static String resolveAutonomyKey(String autonomyId, String autonomyLid)
    {
        // Every entry is checked by autonomy_id before any is checked by lid. An id match on one
        // sub wins over a lid match on another.
        List<CenterAutonomy> snapshot = CenterTopology.getAutonomyListWithSpares();
        if (autonomyId != null && !autonomyId.isEmpty()) {
            for (CenterAutonomy a : snapshot) {
                if (autonomyId.equals(a.autonomyId)) return a.key();
            }
        }
        if (autonomyLid != null && !autonomyLid.isEmpty()) {
            for (CenterAutonomy a : snapshot) {
                if (autonomyLid.equals(a.autonomyLid)) return a.key();
            }
        }
        // No known match — use the raw id.
        if (autonomyId != null && !autonomyId.isEmpty()) return autonomyId;
        return autonomyLid;
    }

    /**
     * Cache the Center autonomy proxy capability from {@code client_capability}.
     */
    private void applyCenterClientCapability(java.util.Map<?, ?> server)
    {
        java.util.Map<?, ?> clientCapability = findCenterClientCapability(server);
        // Frames without client_capability leave the stored proxy state unchanged. Only a frame
        // that carries it can turn the proxy off.
        if (clientCapability == null) return;

        boolean hasCapability = false;
        boolean autonomyProxy = false;
        Object autonomySection = clientCapability.get(CAP_SECTION_AUTONOMY_PROXY);
        // The capability counts as present whenever the section is a map. CLIENT_ENABLED must be a
        // real Boolean true; a string "true" leaves the proxy disabled.
        if (autonomySection instanceof java.util.Map) {
            hasCapability = true;
            java.util.Map<?, ?> autonomyMap = (java.util.Map<?, ?>) autonomySection;
            Object enabled = autonomyMap.get("CLIENT_ENABLED");
            autonomyProxy = enabled instanceof Boolean && (Boolean) enabled;
        }

        // changed only decides whether to log. The state is written every time.
        boolean changed = hasCapability != CenterTopology.centerHasAutonomyProxyCapability()
                || autonomyProxy != CenterTopology.supportAutonomyProxy();
        if (changed) {
            DebugLog.log(TAG + "[AutonomyProxy] Center capability detected: centerHasKey=" + hasCapability
                    + " enabled=" + autonomyProxy);
        }
        CenterTopology.setAutonomyProxyState(hasCapability, autonomyProxy);
    }

    /**
     * Search order is system_information.server.qvrpro_server.client_capability, then
     * system_information.server.client_capability, then the same search under long_response_data,
     * one nesting level per call.
     */
    private static java.util.Map<?, ?> findCenterClientCapability(java.util.Map<?, ?> server)
    {
        Object systemInfo = server.get("system_information");
        if (systemInfo instanceof java.util.Map) {
            Object centerServer = ((java.util.Map<?, ?>) systemInfo).get("server");
            if (centerServer instanceof java.util.Map) {
                java.util.Map<?, ?> centerServerMap = (java.util.Map<?, ?>) centerServer;
                Object qvrProServer = centerServerMap.get("qvrpro_server");
                if (qvrProServer instanceof java.util.Map) {
                    Object capability = ((java.util.Map<?, ?>) qvrProServer).get("client_capability");
                    if (capability instanceof java.util.Map) return (java.util.Map<?, ?>) capability;
                }
                Object capability = centerServerMap.get("client_capability");
                if (capability instanceof java.util.Map) return (java.util.Map<?, ?>) capability;
            }
        }

        Object longResp = server.get("long_response_data");
        if (longResp instanceof java.util.Map) {
            return findCenterClientCapability((java.util.Map<?, ?>) longResp);
        }
        return null;
    }

    // ===== parsing helpers ===============================================
    /**
     * Convert the raw autonomy_list entries into typed snapshots, merge them into
     * {@link CenterTopology} and notify the listener.
     */
    private void deliverAutonomyList(List<?> rawList)
    {
        List<CenterAutonomy> parsed = new ArrayList<>(rawList.size());
        for (Object o : rawList) {
            CenterAutonomy a = toAutonomy(o);
            if (a != null) parsed.add(a);
        }
        // The listener, metrics and failover all receive the merged list, which may hold
        // autonomies absent from this reply.
        List<CenterAutonomy> merged = CenterTopology.mergeAutonomyList(parsed);
        DebugLog.log(TAG + "autonomy_list size=" + parsed.size()
                + " merged=" + merged.size());
        // Fetch per-autonomy metrics.
        CenterAutonomyMetrics.fetchAll(mServer, merged);
        // Refresh failover information.
        CenterFailoverApi.refresh(mServer, merged);
        if (mListener != null) mListener.onAutonomyList(merged);
    }

    private static CenterAutonomy toAutonomy(Object obj)
    {
        if (!(obj instanceof java.util.Map)) return null;
        java.util.Map<?, ?> m = (java.util.Map<?, ?>) obj;
        String id        = CenterJson.asString(m.get("autonomy_id"));
        String lid       = CenterJson.asString(m.get("autonomy_lid"));
        // Display name: autonomy_lname, then machine_name, then lid, then id.
        String name      = CenterJson.firstNonEmpty(
                CenterJson.asString(m.get("autonomy_lname")),
                CenterJson.asString(m.get("machine_name")),
                lid, id);
        String autoUrl   = CenterJson.asString(m.get("autonomy_address"));
        URI autoUri      = parseUri(autoUrl);
        String autoPath  = extractPath(autoUri);
        String origin    = extractOrigin(autoUri);
        String mode      = CenterJson.asString(m.get("autonomy_mode"));
        String sid       = CenterJson.asString(m.get("autonomy_sid"));
        String token     = CenterJson.asString(m.get("autonomy_token"));
        String qneToken  = CenterJson.asString(m.get("qne_token"));
        String osType    = CenterJson.asString(m.get("os_type"));
        int    channels  = CenterJson.asInt(m.get("autonomy_ch_num"));
        int    health    = CenterJson.asInt(m.get("autonomy_health_status"));
        boolean isAdmin  = CenterJson.asBool(m.get("is_admin"));
        String sysHealth = CenterJson.asString(m.get("sys_health"));
        String modelName = CenterJson.asString(m.get("machine_model"));
        String qutsVer   = CenterJson.asString(m.get("autonomy_firmware"));
        int    issueNum  = CenterJson.asInt(m.get("autonomy_license"));
        // An entry is dropped only when both id and lid are null. An incomplete identity below is
        // logged but still returned.
        if (id == null && lid == null) return null;
        // An UNKNOWN service type is tolerated when the base mode is qvr_51. Such an entry logs no
        // incomplete-identity line.
        if (modelName == null || modelName.isEmpty()
                || qutsVer  == null || qutsVer.isEmpty()
                || (com.zendavel.qvr.serverlogin.ServerServiceType
                        .fromAutonomyMode(mode)
                        == com.zendavel.qvr.serverlogin.ServerServiceType.UNKNOWN
                    && !"qvr_51".equals(CenterAutonomy.baseMode(mode)))) {
            DebugLog.log(TAG + "autonomy identity incomplete id=" + id
                    + " mode=" + mode + " model=" + modelName
                    + " fw=" + qutsVer + " lic=" + issueNum);
        }
        return new CenterAutonomy(id, lid, name, autoUrl, autoPath, origin, mode,
                sid, channels, health, isAdmin, sysHealth, token, qneToken, osType,
                modelName, qutsVer, issueNum);
    }

    private static URI parseUri(String url)
    {
        if (url == null || url.isEmpty()) return null;
        // URI.create throws on bad syntax. That is turned into null, so path and origin become
        // empty strings.
        try { return URI.create(url); }
        catch (Exception ignored) { return null; }
    }

    private static String extractPath(URI uri)
    {
        if (uri == null) return "";
        String path = uri.getRawPath();
        if (path == null) return "";
        // Strip trailing slash for stable concatenation with relative paths.
        if (path.endsWith("/")) {
            // Only one trailing slash is removed: "/" becomes "" and "/a//" becomes "/a/".
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    private static String extractOrigin(URI uri)
    {
        if (uri == null) return "";
        String scheme = uri.getScheme();
        String host   = uri.getHost();
        int    port   = uri.getPort();
        if (scheme == null || host == null) return "";
        if (port < 0) {
            port = "https".equalsIgnoreCase(scheme) ? 443 : 80;
        }
        return scheme + "://" + host + ":" + port;
    }
}
