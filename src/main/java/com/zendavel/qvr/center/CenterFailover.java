package com.zendavel.qvr.center;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Immutable snapshot of the current Center failover state, plus helpers to answer
 * "which Center actually recorded this event at this time?".
 *
 * <p>Data sources (both on the Center-host failover module):
 * <ul>
 *   <li>{@code GET /qvrcenter/failover/get_status} → {@code group_status[]}
 *       — who the spares are and which Centers are currently taken over.</li>
 *   <li>{@code GET /qvrcenter/failover/get_history?autonomy_id=&start_time=&end_time=}
 *       → {@code datas[].failover_history[]} — per active autonomy_id, the time ranges
 *       during which it was served by a spare.</li>
 * </ul>
 *
 * <p><b>Time axis:</b> get_history timestamps are <b>epoch seconds</b>. All overlap helpers
 * here accept <b>epoch milliseconds</b> and convert internally; raw range fields are epoch seconds.
 *
 * <p>Pure data + parsing (no network / no UI). The network fetch is in
 * {@code CenterFailoverApi}.
 */
public final class CenterFailover {

    /** A spare Center and how to reach it. */
    public static final class SpareRef {
        public final String autonomyId;
        public final String ip;
        public final int port;

        public SpareRef(String autonomyId, String ip, int port) {
            // Null ids and IPs become "" so later equals() and isEmpty() checks on autonomyId
            // never hit null.
            this.autonomyId = (autonomyId != null) ? autonomyId : "";
            this.ip = (ip != null) ? ip : "";
            this.port = port;
        }

        @Override
        public String toString() {
            return "SpareRef{" + autonomyId + " " + ip + ":" + port + "}";
        }
    }

    /** One takeover window: {@code activeAutonomyId} was served by {@code spare} during
     *  [startSec, endSec] (epoch seconds). endSec &lt;= 0 means still in progress. */
    public static final class Takeover {
        public final String activeAutonomyId;
        public final SpareRef spare;
        public final long startSec;
        public final long endSec; // <= 0 = ongoing

        public Takeover(String activeAutonomyId, SpareRef spare, long startSec, long endSec) {
            this.activeAutonomyId = (activeAutonomyId != null) ? activeAutonomyId : "";
            this.spare = spare;
            this.startSec = startSec;
            this.endSec = endSec;
        }

        /** True if the instant {@code epochSec} falls within this takeover window. */
        public boolean covers(long epochSec) {
            // Both ends are inclusive: with startSec 100 and endSec 200, covers(200) is true and
            // covers(201) is false. Any endSec of 0 or below, including a missing end_time parsed
            // as 0, counts as still running.
            return epochSec >= startSec && (endSec <= 0 || epochSec <= endSec);
        }

        /** True if this takeover window overlaps [fromSec, toSec] (both epoch seconds).
         *  An open-ended takeover (endSec &lt;= 0) overlaps any range ending at or after its start. */
        public boolean overlaps(long fromSec, long toSec) {
            // Closed-interval test. Window [100, 200] overlaps [200, 300] but not [201, 300]. A
            // window that starts after toSec is rejected even if it is open-ended.
            if (startSec > toSec) return false;
            return endSec <= 0 || endSec >= fromSec;
        }

        @Override
        public String toString() {
            return "Takeover{active=" + activeAutonomyId + " " + spare + " "
                    + startSec + "-" + endSec + "}";
        }
    }

    /** Empty status — no failover groups / no takeovers. Safe fallback and initial value. */
    public static final Status EMPTY_STATUS = new Status(
            new LinkedHashSet<String>(),
            new LinkedHashMap<String, SpareRef>(),
            new LinkedHashSet<String>());

    /** Immutable failover status snapshot. */
    public static final class Status {
        /** All spare autonomy_ids. */
        public final Set<String> spareIds;
        /** active autonomy_id → the spare currently serving it (only the ongoing takeovers). */
        public final Map<String, SpareRef> ongoing;
        /** active members of enabled failover groups (group_status[].active_server_list[]).
         *  These are the Centers get_history is fetched for. */
        public final Set<String> failoverGroupActiveIds;

        /**
         * The unmodifiable wrappers are views of the given collections, so the caller must not
         * change them after handing them over.
         */
        Status(Set<String> spareIds,
               Map<String, SpareRef> ongoing,
               Set<String> failoverGroupActiveIds) {
            this.spareIds = Collections.unmodifiableSet(spareIds);
            this.ongoing = Collections.unmodifiableMap(ongoing);
            this.failoverGroupActiveIds = Collections.unmodifiableSet(failoverGroupActiveIds);
        }

        public boolean isEmpty() {
            return spareIds.isEmpty() && ongoing.isEmpty() && failoverGroupActiveIds.isEmpty();
        }
    }

    // ---- live state (single volatile snapshot) ----
    private static volatile Status sStatus = EMPTY_STATUS;
    // active autonomy_id → its takeover windows; callers filter by range.
    private static final Map<String, List<Takeover>> sHistory = new ConcurrentHashMap<>();

    private CenterFailover() {
    }

    public static void publishStatus(Status status) {
        // Null becomes EMPTY_STATUS so readers can use status() fields without a null check.
        sStatus = (status != null) ? status : EMPTY_STATUS;
    }

    public static Status status() {
        return sStatus;
    }

    public static void publishHistory(String activeAutonomyId, List<Takeover> takeovers) {
        if (activeAutonomyId == null || activeAutonomyId.isEmpty()) {
            return;
        }
        if (takeovers == null || takeovers.isEmpty()) {
            // An empty result drops the entry, so takeoverCount returns 0 and spareAt falls back
            // to the live ongoing map.
            sHistory.remove(activeAutonomyId);
        } else {
            // Copied before storing, so later changes to the caller's list do not show up here and
            // readers can iterate without locking.
            sHistory.put(activeAutonomyId, Collections.unmodifiableList(new ArrayList<Takeover>(takeovers)));
        }
    }

    /** Reset all state. */
    public static void clear() {
        sStatus = EMPTY_STATUS;
        sHistory.clear();
    }

    /** Number of takeovers recorded for {@code activeAutonomyId}. */
    public static int takeoverCount(String activeAutonomyId) {
        if (activeAutonomyId == null) return 0;
        List<Takeover> list = sHistory.get(activeAutonomyId);
        return (list != null) ? list.size() : 0;
    }

    /** True if {@code autonomyId} is a spare Center. */
    public static boolean isSpare(String autonomyId) {
        return autonomyId != null && !autonomyId.isEmpty() && sStatus.spareIds.contains(autonomyId);
    }

    /**
     * The spare that served {@code activeAutonomyId} at the instant {@code epochMs}, or
     * the spare currently serving it if no recorded takeover covers that time, or
     * {@code null} if neither exists.
     */
    public static SpareRef spareAt(String activeAutonomyId, long epochMs) {
        if (activeAutonomyId == null || activeAutonomyId.isEmpty()) return null;
        // Integer division truncates toward zero: 1_700_000_000_999 ms gives second 1_700_000_000.
        long sec = epochMs / 1000;
        List<Takeover> list = sHistory.get(activeAutonomyId);
        if (list != null) {
            // The first covering window in list order wins. That order is the order of the
            // get_history response.
            for (Takeover t : list) {
                if (t.covers(sec)) {
                    return t.spare;
                }
            }
        }
        // Fallback: if currently ongoing with no matching range (e.g. history not yet fetched),
        // still attribute to the current spare.
        return sStatus.ongoing.get(activeAutonomyId);
    }

    /**
     * Takeover windows of {@code activeAutonomyId} that overlap the requested range
     * [fromMs, toMs] (epoch ms). Adds a synthetic takeover spanning the range for the
     * currently ongoing spare when no record for that spare is already included.
     */
    public static List<Takeover> takeoversOverlapping(String activeAutonomyId, long fromMs, long toMs) {
        List<Takeover> out = new ArrayList<>();
        if (activeAutonomyId == null || activeAutonomyId.isEmpty()) return out;
        // Reversed bounds are accepted. fromMs 5000 and toMs 2000 give the range [2, 5] seconds.
        long fromSec = Math.min(fromMs, toMs) / 1000;
        long toSec   = Math.max(fromMs, toMs) / 1000;

        List<Takeover> cumulative = sHistory.get(activeAutonomyId);
        if (cumulative != null) {
            for (Takeover t : cumulative) {
                if (t.overlaps(fromSec, toSec)) out.add(t);
            }
        }

        // Re-inject the live ongoing takeover when no record from the same spare is already present.
        SpareRef ongoingSpare = sStatus.ongoing.get(activeAutonomyId);
        // The synthetic entry uses the requested range as its window, not the real takeover start.
        // Its spare matches the live status only by autonomyId.
        if (ongoingSpare != null && !containsSpare(out, ongoingSpare.autonomyId)) {
            // This entry is only in the returned list and is never stored in sHistory.
            out.add(new Takeover(activeAutonomyId, ongoingSpare, fromSec, toSec));
        }
        return out;
    }

    private static boolean containsSpare(List<Takeover> list, String spareAutonomyId) {
        for (Takeover t : list) {
            // spare may be null for Takeovers built directly. autonomyId is never null because
            // SpareRef maps null to "".
            if (t.spare != null && t.spare.autonomyId.equals(spareAutonomyId)) return true;
        }
        return false;
    }

    // ====================================================================
    // Parsing (pure; no Android/network)
    // ====================================================================

    /**
     * Parse {@code get_status} JSON into a {@link Status}.
     * Returns {@link #EMPTY_STATUS} on malformed input or when there are no failover groups.
     */
    public static Status parseStatus(String json) {
        Set<String> spareIds = new LinkedHashSet<>();
        Map<String, SpareRef> ongoing = new LinkedHashMap<>();
        Set<String> failoverGroupActiveIds = new LinkedHashSet<>();
        if (json == null || json.isEmpty()) return EMPTY_STATUS;
        try {
            JSONObject root = new JSONObject(json);
            JSONArray groups = root.optJSONArray("group_status");
            if (groups == null) return EMPTY_STATUS;
            for (int i = 0; i < groups.length(); i++) {
                JSONObject g = groups.optJSONObject(i);
                if (g == null) continue;
                // A missing group_enabled counts as disabled. Actives of disabled groups are not
                // tracked for history, but their takeover flag still fills ongoing.
                boolean groupEnabled = g.optBoolean("group_enabled", false);
                JSONArray active = g.optJSONArray("active_server_list");
                if (active != null) for (int j = 0; j < active.length(); j++) {
                    JSONObject a = active.optJSONObject(j);
                    if (a == null) continue;
                    String activeId = a.optString("autonomy_id", "");
                    if (activeId.isEmpty()) continue;
                    // Only actives of enabled groups are tracked.
                    if (groupEnabled) {
                        failoverGroupActiveIds.add(activeId);
                    }
                    if (a.optBoolean("takeover", false)) {
                        SpareRef spare = new SpareRef(a.optString("spare_autonomy_id", ""),
                                a.optString("spare_server_ipaddr", ""),
                                a.optInt("spare_server_port", 0));
                        // A takeover with no spare id is dropped, because it cannot be attributed.
                        if (!spare.autonomyId.isEmpty()) ongoing.put(activeId, spare);
                    }
                }
                JSONArray spares = g.optJSONArray("spare_server_list");
                if (spares != null) for (int j = 0; j < spares.length(); j++) {
                    JSONObject s = spares.optJSONObject(j);
                    if (s == null) continue;
                    String spareId = s.optString("autonomy_id", "");
                    if (spareId.isEmpty()) continue;
                    spareIds.add(spareId);
                    // A spare whose takeover=true IS serving right now → record the ongoing side
                    // unless an active entry already carried the spare link.
                    if (s.optBoolean("takeover", false)) {
                        String activeId = s.optString("active_autonomy_id", "");
                        // Within a group the active entries are read first, so their spare link
                        // wins over the spare-side record.
                        if (!activeId.isEmpty() && !ongoing.containsKey(activeId)) {
                            ongoing.put(activeId, new SpareRef(spareId,
                                    s.optString("server_ipaddr", ""), s.optInt("server_port", 0)));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any parse error discards everything collected so far, never a partial Status.
            return EMPTY_STATUS;
        }
        if (spareIds.isEmpty() && ongoing.isEmpty() && failoverGroupActiveIds.isEmpty()) {
            // Input that parsed but yielded nothing returns the shared EMPTY_STATUS, so isEmpty()
            // and identity checks agree.
            return EMPTY_STATUS;
        }
        return new Status(spareIds, ongoing, failoverGroupActiveIds);
    }

    /**
     * Parse {@code get_history} JSON into the flat list of takeovers
     * ({@code datas[].failover_history[]} where takeover==true).
     * Empty list on malformed input.
     */
    public static List<Takeover> parseHistory(String json) {
        List<Takeover> out = new ArrayList<>();
        if (json == null || json.isEmpty()) return out;
        try {
            JSONObject root = new JSONObject(json);
            JSONArray datas = root.optJSONArray("datas");
            if (datas == null) return out;
            for (int i = 0; i < datas.length(); i++) {
                JSONObject d = datas.optJSONObject(i);
                if (d == null) continue;
                // A missing active id gives "". The takeovers are still kept, because
                // publishHistory files them under the caller's id, not this field.
                String activeId = d.optString("active_autonomy_id", "");
                JSONArray hist = d.optJSONArray("failover_history");
                if (hist == null) continue;
                for (int j = 0; j < hist.length(); j++) {
                    JSONObject h = hist.optJSONObject(j);
                    // Only entries flagged takeover=true are windows served by a spare. All others
                    // are skipped.
                    if (h == null || !h.optBoolean("takeover", false)) continue;
                    String spareId = h.optString("spare_autonomy_id", "");
                    if (spareId.isEmpty()) continue;
                    out.add(new Takeover(activeId,
                            new SpareRef(spareId,
                                    h.optString("spare_server_ipaddr", ""),
                                    h.optInt("spare_server_port", 0)),
                            h.optLong("start_time", 0L),
                            h.optLong("end_time", 0L)));
                }
            }
        } catch (Exception e) {
            // A fresh empty list is returned, not the partial out, so one bad item never publishes
            // half a history.
            return new ArrayList<>();
        }
        return out;
    }
}
