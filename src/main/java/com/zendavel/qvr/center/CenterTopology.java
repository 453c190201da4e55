/*
 * Keeps process-wide static state for a center and its autonomies: the autonomy list, per-autonomy
 * channel entries, view and emap rows keyed by guid, metrics, capabilities, face-service data,
 * tokens, web UI prefixes and offline or recovering marks. Most writers build a new unmodifiable
 * snapshot or compare against the old value, and call notifyChanged only when something actually
 * differs. notifyChanged drops the lazily built guid index and, once attachBroadcastContext has
 * supplied a context, sends ACTION_TOPOLOGY_CHANGED so receivers re-read state. Readers take the
 * current snapshot without locking, and channel lookups follow the owner precedence that
 * getAllChannelEntries sets, with CenterFailover deciding which autonomies are spares. Unreachable
 * autonomies are deduplicated by lid and their names queued for drainPendingUnreachableNames,
 * while clear() resets everything here together with CenterSourceData and CenterFailover.
 */
package com.zendavel.qvr.center;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zendavel.qvr.map.EmapInfo;
import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;
import com.zendavel.qvr.uicomponent.QMatrixViewInfo;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;

import org.json.JSONObject;

public final class CenterTopology {

    /**
     * Sent by notifyChanged with no extras, so receivers must pull whatever they need from the
     * getters.
     */
    public static final String ACTION_TOPOLOGY_CHANGED =
            "com.zendavel.qvr.center.TOPOLOGY_CHANGED";

    /**
     * Sent by recordUnreachable the first time a lid is recorded; receivers collect the names
     * through drainPendingUnreachableNames.
     */
    public static final String ACTION_UNREACHABLE_AUTONOMIES =
            "com.zendavel.qvr.center.UNREACHABLE_AUTONOMIES";

    /**
     * Until a context is attached, state still updates but both broadcasts are skipped.
     */
    private static volatile Context sBroadcastContext;

    public static void attachBroadcastContext(Context context) {
        if (context != null) {
            // Only the application context is kept, so the static field does not hold on to a
            // shorter-lived context.
            sBroadcastContext = context.getApplicationContext();
        }
    }

    /**
     * Replaced whole with an unmodifiable list and never mutated in place, so readers can iterate
     * a snapshot without locking.
     */
    private static volatile List<CenterAutonomy> sAutonomyList = Collections.emptyList();

    /**
     * Keyed by autonomy id, the same id getAllChannelEntries looks up. Each value is an
     * unmodifiable list sorted by channel order.
     */
    private static final Map<String, List<QVRChannelEntry>> sEntries =
            new ConcurrentHashMap<>();

    /**
     * Immutable AutonomyMetrics per autonomy id, replaced only through updateMetrics.
     */
    private static final Map<String, AutonomyMetrics> sMetrics =
            new ConcurrentHashMap<>();

    /**
     * Autonomy id to category to value set; setCapabilities stores unmodifiable copies.
     */
    private static final Map<String, Map<String, Set<String>>> sCapabilities =
            new ConcurrentHashMap<>();

    private static final Map<String, FaceServiceCapability> sFaceServices =
            new ConcurrentHashMap<>();

    /**
     * Written by setSubToken, which sends no broadcast.
     */
    private static final Map<String, SubOAuthApi.TokenPair> sSubTokens =
            new ConcurrentHashMap<>();

    /**
     * Per-key overrides consulted first by getWebUiPrefix.
     */
    private static final Map<String, String> sWebUiPrefix =
            new ConcurrentHashMap<>();

    /**
     * Written only as a pair by setAutonomyProxyState.
     */
    private static volatile boolean sCenterHasAutonomyProxyCapability;
    private static volatile boolean sSupportAutonomyProxy;

    /**
     * Lids already reported. It is emptied only by clear(), so a lid is reported once until then.
     */
    private static final Set<String> sUnreachableNotifiedLids = ConcurrentHashMap.newKeySet();

    /**
     * Insertion order is kept and duplicate names are dropped. Compound operations lock on the set
     * itself, which is the monitor synchronizedSet uses.
     */
    private static final Set<String> sPendingUnreachableNames =
            Collections.synchronizedSet(new LinkedHashSet<>());

    public static final String CAP_SECTION_DISKCGI = "DISKCGI";
    public static final String CAP_CLIENT_ENABLED = "CLIENT_ENABLED";

    private CenterTopology() {}

    /**
     * Merges by key() into a copy: a deleted status removes the row, an unknown key is appended,
     * and a differing row (per sameAs) replaces the old one in place. Autonomies missing from
     * incoming are kept. Example: current [A,B], incoming [B' changed, C new, A deleted] gives
     * [A,B'], then [A,B',C], then [B',C]. The result is published and broadcast only if something
     * changed.
     */
    public static synchronized List<CenterAutonomy> mergeAutonomyList(List<CenterAutonomy> incoming) {
        // Null or empty input returns the current snapshot and also skips the lid purge below.
        if (incoming == null || incoming.isEmpty()) {
            return sAutonomyList;
        }
        List<CenterAutonomy> copy = new ArrayList<>(sAutonomyList);
        boolean changed = false;
        for (CenterAutonomy item : incoming) {
            // Without a key there is nothing to match on, so the item is ignored.
            if (item == null || item.key().isEmpty()) continue;
            int idx = -1;
            for (int i = 0, n = copy.size(); i < n; i++) {
                CenterAutonomy a = copy.get(i);
                if (a != null && a.key().equals(item.key())) {
                    idx = i;
                    break;
                }
            }
            if (item.healthStatus == CenterAutonomy.HEALTH_STATUS_DELETED) {
                // health status 20: drop the autonomy from the list
                if (idx >= 0) {
                    copy.remove(idx);
                    changed = true;
                }
                // A deleted item that is not already listed is never added.
                continue;
            }
            if (idx < 0) {
                copy.add(item);
                changed = true;
            } else if (!item.sameAs(copy.get(idx))) {
                copy.set(idx, item);
                changed = true;
            }
            if (item.isHealthy()) {
                // The offline mark is removed directly from the set, so this step alone sends no
                // broadcast.
                sOfflineAutonomies.remove(item.key());
            }
        }
        if (changed) {
            sAutonomyList = Collections.unmodifiableList(copy);
            notifyChanged();
        }
        // purge entries keyed by a lid that differs from the autonomy's key
        for (CenterAutonomy a : sAutonomyList) {
            if (a == null || a.autonomyLid == null || a.autonomyLid.isEmpty()
                    || a.autonomyLid.equals(a.key())) continue;
            if (sEntries.remove(a.autonomyLid) != null) {
                DebugLog.log("CenterTopology: purged lid-keyed ghost entries lid=" + a.autonomyLid
                        + " (key=" + a.key() + ")");
                notifyChanged();
            }
        }
        return sAutonomyList;
    }

    /**
     * Keyed by autonomy key(); entries leave through clearAutonomyOffline, a healthy merge or
     * clear().
     */
    private static final Set<String> sOfflineAutonomies = ConcurrentHashMap.newKeySet();

    private static final Set<String> sRecoveringAutonomies = ConcurrentHashMap.newKeySet();

    public static void markAutonomyOffline(String autonomyKey) {
        if (autonomyKey == null || autonomyKey.isEmpty()) return;
        // Set.add returns false for a repeat, so marking twice broadcasts once.
        if (sOfflineAutonomies.add(autonomyKey)) notifyChanged();
    }

    public static void clearAutonomyOffline(String autonomyKey) {
        if (autonomyKey == null || autonomyKey.isEmpty()) return;
        if (sOfflineAutonomies.remove(autonomyKey)) notifyChanged();
    }

    public static boolean isAutonomyOffline(String autonomyKey) {
        return autonomyKey != null && sOfflineAutonomies.contains(autonomyKey);
    }

    /**
     * The argument is matched against key(). An autonomy that is not listed counts as reachable; a
     * listed one must be supported, healthy and not marked offline.
     */
    public static boolean isAutonomyReachable(String autonomyId) {
        CenterAutonomy a = findAutonomyByKey(autonomyId);
        if (a == null) return true;
        return a.isSupported() && a.isHealthy() && !isAutonomyOffline(a.key());
    }

    // an autonomy we'd actually expect channel-inventory from; the sysWarning signal is ignored
    // here so an alive autonomy with warnings still counts.
    static boolean expectsInventory(CenterAutonomy a) {
        if (a == null || a.key() == null) return false;
        if (!a.isSupported()) return false;
        // Only the UNAVAILABLE bucket excludes an autonomy, so degraded buckets still expect
        // inventory.
        return CenterAutonomy.classifyHealth(a.healthStatus, isAutonomyOffline(a.key()), false)
                != CenterAutonomy.HealthBucket.UNAVAILABLE;
    }

    // null key/unknown autonomy → null.
    public static CenterAutonomy.HealthBucket autonomyBucket(String autonomyKey) {
        CenterAutonomy a = findAutonomyByKey(autonomyKey);
        if (a == null) return null;
        // Unlike expectsInventory, the real sysWarning flag feeds the classification here.
        return CenterAutonomy.classifyHealth(a.healthStatus, isAutonomyOffline(a.key()), a.hasSysWarning());
    }

    /**
     * Independent of the offline set; an autonomy can be in both.
     */
    public static void markAutonomyRecovering(String autonomyKey) {
        if (autonomyKey == null || autonomyKey.isEmpty()) return;
        if (sRecoveringAutonomies.add(autonomyKey)) notifyChanged();
    }

    public static void clearAutonomyRecovering(String autonomyKey) {
        if (autonomyKey == null || autonomyKey.isEmpty()) return;
        if (sRecoveringAutonomies.remove(autonomyKey)) notifyChanged();
    }

    public static boolean isAutonomyRecovering(String autonomyKey) {
        return autonomyKey != null && sRecoveringAutonomies.contains(autonomyKey);
    }

    /**
     * Lets code that changed channel state elsewhere drop the guid index and broadcast.
     */
    public static void notifyChannelStatusUpdated() {
        notifyChanged();
    }

    private static void notifyChanged() {
        // Nulling under the class lock means a buildGuidIndex already running (also
        // class-synchronized) finishes first and is then discarded, so the next lookup rebuilds
        // from current state.
        synchronized (CenterTopology.class) {
            sGuidIndex = null;
        }
        // The broadcast is sent outside the lock.
        Context ctx = sBroadcastContext;
        if (ctx == null) return;
        LocalBroadcastManager.getInstance(ctx)
                .sendBroadcast(new Intent(ACTION_TOPOLOGY_CHANGED));
    }

    /**
     * Spare autonomies are filtered out only while CenterFailover reports any spare ids; otherwise
     * the snapshot itself is returned.
     */
    public static List<CenterAutonomy> getAutonomyList() {
        List<CenterAutonomy> src = sAutonomyList;
        // fast path (no failover): return the snapshot as-is
        if (CenterFailover.status().spareIds.isEmpty()) return src;
        List<CenterAutonomy> out = new ArrayList<>(src.size());
        for (CenterAutonomy a : src) {
            // Null elements are kept as they are.
            if (a == null || !CenterFailover.isSpare(a.key())) out.add(a);
        }
        return Collections.unmodifiableList(out);
    }

    // includes spare entries; getAutonomyList() filters them out.
    public static List<CenterAutonomy> getAutonomyListWithSpares() {
        return sAutonomyList;
    }

    /**
     * Status prototypes that arrive before their autonomy's entries, keyed autonomy id, then guid;
     * setChannelEntries consumes them.
     */
    private static final Map<String, Map<String, Map<String, Object>>> sPendingChannelStatus =
            new ConcurrentHashMap<>();

    /**
     * A later stash for the same guid overwrites the earlier one.
     */
    public static void stashPendingChannelStatus(String autonomyId, String guid,
                                                  Map<String, Object> statusProto) {
        if (autonomyId == null || guid == null || statusProto == null) return;
        sPendingChannelStatus
                .computeIfAbsent(autonomyId, k -> new ConcurrentHashMap<>())
                .put(guid, statusProto);
    }

    /**
     * Null entries remove the cache and broadcast only if something was there. Otherwise stashed
     * prototypes are applied to matching entries, and the list is sorted by channel order and
     * stored unmodifiable. List.sort is stable, so ties keep input order.
     */
    public static void setChannelEntries(String autonomyId, List<QVRChannelEntry> entries) {
        if (autonomyId == null) return;
        if (entries == null) {
            if (sEntries.remove(autonomyId) == null) return; // was already absent
        } else {
            // The whole pending map for the id is taken, so stashed guids with no matching entry
            // are dropped.
            Map<String, Map<String, Object>> pending = sPendingChannelStatus.remove(autonomyId);
            if (pending != null) {
                for (QVRChannelEntry e : entries) {
                    Map<String, Object> proto = pending.get(e.getGUID());
                    // This mutates the caller's entry objects, not copies.
                    if (proto != null) e.setStatusPrototype(proto);
                }
            }
            List<QVRChannelEntry> sorted = new ArrayList<>(entries);
            sorted.sort(Comparator.comparingInt(QVRChannelEntry::getChannelOrder));
            List<QVRChannelEntry> frozen = Collections.unmodifiableList(sorted);
            // skip the broadcast+rebuild when an identical snapshot is replaced.
            List<QVRChannelEntry> prev = sEntries.put(autonomyId, frozen);
            // Element-wise equality against the previous list; a first store (prev null) always
            // broadcasts.
            if (frozen.equals(prev)) return;
        }
        notifyChanged();
    }

    // false if any autonomy expected to report inventory is missing from sEntries.
    public static boolean hasChannelInventoryForReachableSubs() {
        // Only autonomies that expectsInventory accepts must have entries.
        Set<String> expectedKeys = new HashSet<>();
        for (CenterAutonomy a : sAutonomyList) {
            if (expectsInventory(a)) expectedKeys.add(a.key());
        }
        // The total list size is passed so that an empty autonomy list reads as incomplete.
        return inventoryComplete(sAutonomyList.size(), expectedKeys, sEntries.keySet());
    }

    // package-private + pure: the gate's verdict separated from state.
    static boolean inventoryComplete(int allAutonomyCount, Set<String> expectedKeys,
                                     Set<String> entryIds) {
        // With no autonomies the gate is false even though no key is missing; with autonomies but
        // an empty expected set it is true. Example: 3 autonomies, expected {A,B}, entries {A}
        // gives false.
        if (allAutonomyCount == 0) return false;
        for (String key : expectedKeys) {
            if (!entryIds.contains(key)) return false;
        }
        return true;
    }

    // diagnostic summary of cached entries per key; keys not in the autonomy list are marked (orphan).
    public static String debugCacheSummary() {
        StringBuilder sb = new StringBuilder("entriesCache:");
        Set<String> reachable = new HashSet<>();
        for (CenterAutonomy a : sAutonomyList) if (a != null) reachable.add(a.key());
        int total = 0;
        for (Map.Entry<String, List<QVRChannelEntry>> e : sEntries.entrySet()) {
            int n = e.getValue() != null ? e.getValue().size() : 0;
            total += n;
            // Keys are cut to 8 characters. Example output: "entriesCache: abcd1234=12
            // zz(orphan)=3 total=15 keys=2".
            sb.append(' ').append(e.getKey(), 0, Math.min(8, e.getKey().length()))
              .append(reachable.contains(e.getKey()) ? "" : "(orphan)").append('=').append(n);
        }
        sb.append(" total=").append(total).append(" keys=").append(sEntries.size());
        return sb.toString();
    }

    /**
     * Never returns null; the list is the stored unmodifiable one.
     */
    public static List<QVRChannelEntry> getChannelEntries(String autonomyId) {
        if (autonomyId == null) return Collections.emptyList();
        List<QVRChannelEntry> l = sEntries.get(autonomyId);
        return l != null ? l : Collections.emptyList();
    }

    public static QVRChannelEntry findChannelEntry(String autonomyId, String guid) {
        if (autonomyId == null || guid == null) return null;
        for (QVRChannelEntry e : getChannelEntries(autonomyId)) {
            if (guid.equals(e.getGUID())) return e;
        }
        return null;
    }

    /**
     * Guid to raw row, in server order; replaced whole, never mutated.
     */
    private static volatile Map<String, Map<String, Object>> sViewMap = Collections.emptyMap();

    private static volatile Map<String, Map<String, Object>> sEmapMap = Collections.emptyMap();

    /**
     * Full replacement: rows without a guid are dropped and a repeated guid keeps its first
     * position with the last row.
     */
    public static void setViewList(List<?> viewMaps) {
        Map<String, Map<String, Object>> next = guidIndex(viewMaps);
        // Map equality compares contents, so an identical re-pull sends no broadcast.
        if (next.equals(sViewMap)) return;                  // re-pull of unchanged data
        sViewMap = Collections.unmodifiableMap(next);
        notifyChanged();
    }

    public static Map<String, Map<String, Object>> getViewMap() { return sViewMap; }

    public static void setEmapList(List<?> emapMaps) {
        Map<String, Map<String, Object>> next = guidIndex(emapMaps);
        if (next.equals(sEmapMap)) return;
        sEmapMap = Collections.unmodifiableMap(next);
        notifyChanged();
    }

    // incremental sync: rows are keyed by guid, so a delta row simply overwrites/adds,
    // a "retrieve":1 row removes, and untouched ids carry forward.
    public static void mergeViewDelta(List<?> viewMaps) {
        // Views do not carry names over; a delta row replaces its base row entirely.
        Map<String, Map<String, Object>> next = mergeDelta(sViewMap, viewMaps, false);
        if (next.equals(sViewMap)) return;                  // delta with no effect
        sViewMap = Collections.unmodifiableMap(next);
        notifyChanged();
    }

    public static void mergeEmapDelta(List<?> emapMaps) {
        // Emaps carry the old name over when the delta row lacks one.
        Map<String, Map<String, Object>> next = mergeDelta(sEmapMap, emapMaps, true);
        if (next.equals(sEmapMap)) return;
        sEmapMap = Collections.unmodifiableMap(next);
        notifyChanged();
    }

    // base + delta (keyed by guid) -> new map. "retrieve":1 removes the row; otherwise the delta
    // row wins entirely (view), except with carryName, where a missing or empty "name" carries
    // over from the base row.
    static LinkedHashMap<String, Map<String, Object>> mergeDelta(Map<String, Map<String, Object>> base,
                                                                 List<?> delta, boolean carryName) {
        // Starts from a copy so the published base map is never modified. LinkedHashMap keeps base
        // rows in place and appends new guids. Example with carryName: base g1={name:"Lobby",x:1},
        // delta {guid:g1,x:2,name:""} gives g1={name:"Lobby",x:2,guid:g1}; without carryName the
        // delta row is stored as-is.
        LinkedHashMap<String, Map<String, Object>> out = new LinkedHashMap<>(base);
        if (delta == null) return out;
        for (Object o : delta) {
            if (!(o instanceof Map)) continue;
            // Unchecked cast: row keys are assumed to be strings.
            Map<String, Object> raw = (Map<String, Object>) o;
            Object g = raw.get("guid");
            if (g == null) continue;                         // no row key -> nothing to apply
            String guid = String.valueOf(g);
            // Removing a guid that is not present has no effect.
            if (isRetrieved(raw)) { out.remove(guid); continue; }
            Map<String, Object> prev = out.get(guid);
            if (carryName && prev != null) {
                LinkedHashMap<String, Object> m = new LinkedHashMap<>(prev);
                m.putAll(raw);
                Object name = raw.get("name");
                // A name counts as missing when it is null, JSONObject.NULL or empty; it is
                // carried only if the base row has a name.
                if ((isAbsent(name) || String.valueOf(name).isEmpty()) && !isAbsent(prev.get("name"))) {
                    m.put("name", prev.get("name"));
                }
                out.put(guid, m);
            } else {
                // With no base row, or without carryName, the caller's delta map object itself is
                // stored.
                out.put(guid, raw);
            }
        }
        return out;
    }

    // true if any map carries a non-null "retrieve" key (1 = removed).
    static boolean anyCarriesRetrieve(List<?> maps) {
        if (maps == null) return false;
        for (Object o : maps) {
            // Any non-absent value counts here, not just 1.
            if (o instanceof Map && !isAbsent(((Map<?, ?>) o).get("retrieve"))) return true;
        }
        return false;
    }

    // "retrieve":1 = removed.
    private static boolean isRetrieved(Map<?, ?> row) {
        Object v = row.get("retrieve");
        // Only a Number whose int value is 1 counts; a string "1" does not remove the row.
        return v instanceof Number && ((Number) v).intValue() == 1;
    }

    /**
     * JSONObject.NULL, the JSON null sentinel, is treated like Java null.
     */
    private static boolean isAbsent(Object v) { return v == null || JSONObject.NULL.equals(v); }

    private static LinkedHashMap<String, Map<String, Object>> guidIndex(List<?> maps) {
        LinkedHashMap<String, Map<String, Object>> out = new LinkedHashMap<>();
        if (maps == null) return out;
        for (Object o : maps) {
            if (!(o instanceof Map)) continue;
            Map<?, ?> raw = (Map<?, ?>) o;
            Object g = raw.get("guid");
            // String.valueOf makes a numeric guid 7 become key "7".
            if (g != null) out.put(String.valueOf(g), (Map<String, Object>) raw);
        }
        return out;
    }

    public static Map<String, Map<String, Object>> getEmapMap() { return sEmapMap; }

    /**
     * Builds fresh EmapInfo objects on every call, in stored order.
     */
    public static Map<String, EmapInfo> toEmapInfoMap() {
        LinkedHashMap<String, EmapInfo> out = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Object>> e : sEmapMap.entrySet()) {
            out.put(e.getKey(), new EmapInfo(e.getValue()));
        }
        return out;
    }

    public static ArrayList<EmapInfo> toEmapInfoList() {
        ArrayList<EmapInfo> out = new ArrayList<>(sEmapMap.size());
        for (Map<String, Object> m : sEmapMap.values()) out.add(new EmapInfo(m));
        return out;
    }

    /**
     * Returns null when the guid is unknown, and a new object each call.
     */
    public static EmapInfo getEmapInfo(String guid) {
        Map<String, Object> m = sEmapMap.get(guid);
        return m != null ? new EmapInfo(m) : null;
    }

    public static Map<String, QMatrixViewInfo> toViewInfoMap() {
        LinkedHashMap<String, QMatrixViewInfo> out = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Object>> e : sViewMap.entrySet()) {
            // The value stored is whatever LoadMatrixViewInfo returns.
            out.put(e.getKey(), new QMatrixViewInfo().LoadMatrixViewInfo(e.getValue()));
        }
        return out;
    }

    public static ArrayList<QMatrixViewInfo> toViewInfoList() {
        ArrayList<QMatrixViewInfo> out = new ArrayList<>(sViewMap.size());
        for (Map<String, Object> m : sViewMap.values()) {
            out.add(new QMatrixViewInfo().LoadMatrixViewInfo(m));
        }
        return out;
    }

    public static QMatrixViewInfo getViewInfo(String guid) {
        Map<String, Object> m = sViewMap.get(guid);
        return m != null ? new QMatrixViewInfo().LoadMatrixViewInfo(m) : null;
    }

    /**
     * Collects entries in three passes, keeping the first entry for each guid. The first pass
     * takes listed non-spare autonomies in list order, the second takes cache keys with no listed
     * autonomy, and the third takes spares. Example: list [A,B], A={g1,g2}, B={g2,g3}, unlisted
     * X={g4}, spare S={g1,g5} gives [g1,g2,g3,g4,g5].
     */
    public static java.util.ArrayList<QVRChannelEntry> getAllChannelEntries() {
        java.util.ArrayList<QVRChannelEntry> result = new java.util.ArrayList<>();
        java.util.HashSet<String> seenAutonomyIds = new java.util.HashSet<>();
        java.util.HashSet<String> seenGuids = new java.util.HashSet<>();
        for (CenterAutonomy a : sAutonomyList) {
            if (a == null) continue;
            String id = a.autonomyId;
            // A repeated autonomyId is skipped; the id is recorded before the spare check, so a
            // listed spare is left to the last pass.
            if (id == null || !seenAutonomyIds.add(id)) continue;
            if (CenterFailover.isSpare(id)) continue;
            List<QVRChannelEntry> chs = sEntries.get(id);
            if (chs == null) continue;
            for (QVRChannelEntry e : chs) {
                if (e == null) continue;
                String guid = e.getGUID();
                // HashSet accepts null, so at most one null-guid entry is kept.
                if (seenGuids.add(guid)) result.add(e);
            }
        }
        // ConcurrentHashMap iteration order is unspecified, so precedence among unlisted keys is
        // not fixed.
        for (java.util.Map.Entry<String, List<QVRChannelEntry>> e : sEntries.entrySet()) {
            if (seenAutonomyIds.contains(e.getKey())) continue;
            if (CenterFailover.isSpare(e.getKey())) continue;
            if (e.getValue() == null) continue;
            for (QVRChannelEntry ce : e.getValue()) {
                if (ce == null) continue;
                String guid = ce.getGUID();
                if (seenGuids.add(guid)) result.add(ce);
            }
        }
        // spare-owned channels come last
        for (java.util.Map.Entry<String, List<QVRChannelEntry>> e : sEntries.entrySet()) {
            if (!CenterFailover.isSpare(e.getKey())) continue;
            if (e.getValue() == null) continue;
            for (QVRChannelEntry ce : e.getValue()) {
                if (ce == null) continue;
                if (seenGuids.add(ce.getGUID())) result.add(ce);
            }
        }
        return result;
    }

    public static QVRChannelEntry getChannelByGuid(String guid) {
        if (guid == null || guid.isEmpty()) return null;
        // The volatile is read once into a local so a concurrent reset cannot null it between the
        // check and the lookup.
        HashMap<String, QVRChannelEntry> idx = sGuidIndex;
        if (idx == null) idx = buildGuidIndex();
        return idx.get(guid);
    }

    /**
     * Null means stale. It is rebuilt on demand from getAllChannelEntries, so it follows the same
     * owner precedence.
     */
    private static volatile HashMap<String, QVRChannelEntry> sGuidIndex;

    private static synchronized HashMap<String, QVRChannelEntry> buildGuidIndex() {
        HashMap<String, QVRChannelEntry> idx = sGuidIndex;
        // Re-checked under the lock so that concurrent callers build the index once.
        if (idx != null) return idx;
        idx = new HashMap<>();
        for (QVRChannelEntry e : getAllChannelEntries()) {
            if (e != null && e.getGUID() != null) idx.put(e.getGUID(), e);
        }
        sGuidIndex = idx;
        return idx;
    }

    public static CenterAutonomy findAutonomyById(String autonomyId) {
        if (autonomyId == null) return null;
        for (CenterAutonomy a : sAutonomyList) {
            if (autonomyId.equals(a.autonomyId)) return a;
        }
        return null;
    }

    // matches on key(), unlike findAutonomyById which matches autonomyId.
    public static CenterAutonomy findAutonomyByKey(String key) {
        if (key == null || key.isEmpty()) return null;
        for (CenterAutonomy a : sAutonomyList) {
            if (a != null && key.equals(a.key())) return a;
        }
        return null;
    }

    /**
     * The first cache key holding the guid, in unspecified map order, decides the result. If no
     * listed autonomy has that id, null is returned without searching other keys.
     */
    public static CenterAutonomy findAutonomyByChannelGuid(String guid) {
        if (guid == null) return null;
        for (java.util.Map.Entry<String, List<QVRChannelEntry>> e : sEntries.entrySet()) {
            for (QVRChannelEntry ce : e.getValue()) {
                if (guid.equals(ce.getGUID())) {
                    return findAutonomyById(e.getKey());
                }
            }
        }
        return null;
    }

    /**
     * If CenterFailover reports a spare active for the owner at this epoch and that spare is
     * listed, the spare is returned with its origin pointed at the failover address; otherwise the
     * static owner is returned.
     */
    public static CenterAutonomy findAutonomyByChannelGuidAt(String guid, long epoch) {
        CenterAutonomy owner = findAutonomyByChannelGuid(guid);
        if (owner == null) return null;
        CenterFailover.SpareRef active = CenterFailover.spareAt(owner.key(), epoch);
        if (active != null) {
            CenterAutonomy spare = findAutonomyByKey(active.autonomyId);
            if (spare != null) return withFailoverAddress(spare, active);
        }
        return owner;
    }

    // priority-ordered owners: [time-aware owner, static primary]; the primary is added only
    // when its key differs from the first candidate.
    public static List<CenterAutonomy> resolveOwnerCandidates(String guid, long epoch) {
        List<CenterAutonomy> out = new ArrayList<>(2);
        CenterAutonomy timeAware = findAutonomyByChannelGuidAt(guid, epoch);
        if (timeAware != null) out.add(timeAware);
        CenterAutonomy primary = findAutonomyByChannelGuid(guid);
        // A null time-aware result means no owner was found at all, so the list is then empty.
        // Example: guid on A with spare S active gives [S', A]; with no failover it gives [A].
        if (primary != null && (out.isEmpty() || !primary.key().equals(out.get(0).key()))) out.add(primary);
        return out;
    }

    private static CenterAutonomy withFailoverAddress(CenterAutonomy base, CenterFailover.SpareRef s) {
        // An empty ip or a non-positive port leaves the base untouched.
        if (s.ip.isEmpty() || s.port <= 0) return base;
        boolean http = base.origin != null && base.origin.startsWith("http://");
        String origin = (http ? "http://" : "https://") + s.ip + ":" + s.port;
        if (origin.equals(base.origin)) return base;
        // Every field except origin is copied from the base.
        return new CenterAutonomy(base.autonomyId, base.autonomyLid, base.displayName,
                base.address, base.pathRoot, origin, base.mode, base.autonomySid, base.channelCount,
                base.healthStatus, base.isAdmin, base.sysHealth, base.autonomyToken, base.qneToken,
                base.osType, base.machineModel, base.firmware, base.license);
    }

    /**
     * Always stores the new value, but broadcasts and returns true only when it is new or differs
     * under FaceServiceCapability.equals.
     */
    public static boolean setFaceMetadata(String autonomyId, boolean hasFace, String natsPath) {
        if (autonomyId == null) return false;
        FaceServiceCapability newCap = new FaceServiceCapability(hasFace, natsPath);
        FaceServiceCapability prev = sFaceServices.put(autonomyId, newCap);
        boolean changed = prev == null || !prev.equals(newCap);
        if (changed) notifyChanged();
        return changed;
    }

    /**
     * True for any recorded entry, even one without face recognition.
     */
    public static boolean hasFaceMetadata(String autonomyId) {
        return autonomyId != null && sFaceServices.containsKey(autonomyId);
    }

    public static FaceServiceCapability getFaceMetadata(String autonomyId) {
        if (autonomyId == null) return FaceServiceCapability.NONE;
        FaceServiceCapability c = sFaceServices.get(autonomyId);
        // Unknown ids get the shared NONE value rather than null.
        return c != null ? c : FaceServiceCapability.NONE;
    }

    public static boolean hasAnyFaceCapableSub() {
        for (FaceServiceCapability c : sFaceServices.values()) {
            if (c != null && c.hasFaceRecognition) return true;
        }
        return false;
    }

    public static boolean hasAnyAdminSub() {
        // Uses the spare-filtered list, so admin rights on a spare do not count.
        for (CenterAutonomy a : getAutonomyList()) {
            if (a != null && a.isAdmin) return true;
        }
        return false;
    }

    public static void setSubToken(String autonomyId, SubOAuthApi.TokenPair tp) {
        if (autonomyId == null || tp == null) return;
        // Replaces any previous pair without broadcasting.
        sSubTokens.put(autonomyId, tp);
    }

    public static SubOAuthApi.TokenPair getSubToken(String autonomyId) {
        if (autonomyId == null) return null;
        return sSubTokens.get(autonomyId);
    }

    public static void setWebUiPrefix(String autonomyKey, String value) {
        if (autonomyKey == null || autonomyKey.isEmpty()) return;
        // A null or empty value removes the override.
        if (value == null || value.isEmpty()) sWebUiPrefix.remove(autonomyKey);
        else sWebUiPrefix.put(autonomyKey, value);
    }

    /**
     * With no override for the key, the autonomy's urlMode() is used; a null autonomy gets the
     * fixed default.
     */
    public static String getWebUiPrefix(CenterAutonomy sub) {
        if (sub == null) return "qvrpro";
        String v = sub.key() != null ? sWebUiPrefix.get(sub.key()) : null;
        if (v != null && !v.isEmpty()) return v;
        return sub.urlMode();
    }

    public static void setAutonomyProxyState(boolean centerCapable, boolean gate) {
        // Both flags are written together and broadcast only if either one differs.
        if (centerCapable == sCenterHasAutonomyProxyCapability && gate == sSupportAutonomyProxy) return;
        sCenterHasAutonomyProxyCapability = centerCapable;
        sSupportAutonomyProxy = gate;
        notifyChanged();
    }

    public static boolean centerHasAutonomyProxyCapability() { return sCenterHasAutonomyProxyCapability; }
    public static boolean supportAutonomyProxy()              { return sSupportAutonomyProxy; }

    // gated only to dedup repeats of the same unreachable lid.
    public static void recordUnreachable(String autonomyLid, String displayName) {
        if (autonomyLid == null || autonomyLid.isEmpty()) return;
        if (!sUnreachableNotifiedLids.add(autonomyLid)) return;
        // Falls back to the lid when there is no display name.
        String name = (displayName != null && !displayName.isEmpty()) ? displayName : autonomyLid;
        // Queued even when no context is attached, so a later drain still sees it.
        sPendingUnreachableNames.add(name);
        Context ctx = sBroadcastContext;
        if (ctx == null) return;
        LocalBroadcastManager.getInstance(ctx)
                .sendBroadcast(new Intent(ACTION_UNREACHABLE_AUTONOMIES));
    }

    // consumes the queue of pending names in insertion order.
    public static List<String> drainPendingUnreachableNames() {
        // Holding the set's own monitor makes the copy and the clear atomic with respect to add.
        synchronized (sPendingUnreachableNames) {
            if (sPendingUnreachableNames.isEmpty()) return Collections.emptyList();
            List<String> out = new ArrayList<>(sPendingUnreachableNames);
            sPendingUnreachableNames.clear();
            return out;
        }
    }

    /**
     * Order follows unspecified map iteration.
     */
    public static List<String> getFaceCapableSubIds() {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, FaceServiceCapability> e : sFaceServices.entrySet()) {
            if (e.getValue() != null && e.getValue().hasFaceRecognition) {
                out.add(e.getKey());
            }
        }
        return out;
    }

    private static final Map<String, ArrayList<?>> sFisheyeSupport = new ConcurrentHashMap<>();

    public static synchronized ArrayList<Object> recordFisheyeSupport(String subId, ArrayList<?> supports) {
        // The caller's list is stored as given, not copied; null arguments just skip the store.
        if (subId != null && supports != null) sFisheyeSupport.put(subId, supports);
        // Concatenates every stored list, keeping duplicates, in unspecified order. No broadcast
        // is sent.
        ArrayList<Object> merged = new ArrayList<>();
        for (ArrayList<?> list : sFisheyeSupport.values()) {
            merged.addAll(list);
        }
        return merged;
    }

    public static synchronized boolean clear() {
        // Computed before resetting. Fisheye, pending status, unreachable bookkeeping,
        // CenterSourceData and CenterFailover are not part of this check, so clearing only those
        // returns false without a broadcast.
        boolean wasNonEmpty = !sAutonomyList.isEmpty()
                || !sEntries.isEmpty()
                || !sViewMap.isEmpty()
                || !sEmapMap.isEmpty()
                || !sOfflineAutonomies.isEmpty()
                || !sRecoveringAutonomies.isEmpty()
                || !sMetrics.isEmpty()
                || !sCapabilities.isEmpty()
                || !sFaceServices.isEmpty()
                || !sSubTokens.isEmpty()
                || !sWebUiPrefix.isEmpty()
                || sCenterHasAutonomyProxyCapability
                || sSupportAutonomyProxy;
        sAutonomyList = Collections.emptyList();
        sEntries.clear();
        sViewMap = Collections.emptyMap();
        sEmapMap = Collections.emptyMap();
        sOfflineAutonomies.clear();
        sRecoveringAutonomies.clear();
        sMetrics.clear();
        sCapabilities.clear();
        CenterSourceData.clear();
        sFaceServices.clear();
        sSubTokens.clear();
        sWebUiPrefix.clear();
        sFisheyeSupport.clear();
        sPendingChannelStatus.clear();
        CenterFailover.clear();
        sCenterHasAutonomyProxyCapability = false;
        sSupportAutonomyProxy = false;
        sUnreachableNotifiedLids.clear();
        synchronized (sPendingUnreachableNames) {
            sPendingUnreachableNames.clear();
        }
        if (wasNonEmpty) notifyChanged();
        return wasNonEmpty;
    }

    public static AutonomyMetrics getMetrics(String autonomyId) {
        if (autonomyId == null) return AutonomyMetrics.EMPTY;
        AutonomyMetrics m = sMetrics.get(autonomyId);
        return m != null ? m : AutonomyMetrics.EMPTY;
    }

    /**
     * Mutators return the same instance when nothing changes, so the identity check below decides
     * whether to store and broadcast. The class lock serializes this read-modify-write.
     */
    private static synchronized void updateMetrics(String autonomyId,
                                       UnaryOperator<AutonomyMetrics> mutator) {
        if (autonomyId == null) return;
        AutonomyMetrics prev = sMetrics.getOrDefault(autonomyId, AutonomyMetrics.EMPTY);
        AutonomyMetrics next = mutator.apply(prev);
        if (next != prev) {
            sMetrics.put(autonomyId, next);
            notifyChanged();
        }
    }

    public static void updateMetricsEntry(String autonomyId, String fwDisplayName, String fwVersion) {
        updateMetrics(autonomyId, prev -> prev.withEntry(fwDisplayName, fwVersion));
    }

    public static void updateMetricsStorage(String autonomyId, long usedBytes, long totalBytes,
                                             boolean warning,
                                             List<Map<String, Object>> spaceSnapshot) {
        updateMetrics(autonomyId,
                prev -> prev.withStorage(usedBytes, totalBytes, warning, spaceSnapshot));
    }

    /**
     * The first call per id always produces a new instance because it sets diskProbed.
     */
    public static void updateMetricsDiskWarning(String autonomyId, boolean warning) {
        updateMetrics(autonomyId, prev -> prev.withDiskWarning(warning));
    }

    public static void updateMetricsLoading(String autonomyId, float cpuPercent,
                                             long memTotalKb, long memAvailableKb) {
        updateMetrics(autonomyId,
                prev -> prev.withLoading(cpuPercent, memTotalKb, memAvailableKb));
    }

    /**
     * Null or empty capabilities remove the stored map and return whether one existed, with no
     * broadcast in that case.
     */
    public static boolean setCapabilities(String autonomyId,
                                          Map<String, Set<String>> capabilities) {
        if (autonomyId == null) return false;
        if (capabilities == null || capabilities.isEmpty()) {
            return sCapabilities.remove(autonomyId) != null;
        }
        Map<String, Set<String>> copy = new HashMap<>(capabilities.size());
        for (Map.Entry<String, Set<String>> e : capabilities.entrySet()) {
            // Each value set is copied, so later changes to the caller's sets do not leak in.
            copy.put(e.getKey(),
                    Collections.unmodifiableSet(new HashSet<>(e.getValue())));
        }
        Map<String, Set<String>> prev = sCapabilities.put(autonomyId,
                Collections.unmodifiableMap(copy));
        // Compares contents with the previous map; the first store always counts as a change.
        boolean changed = !copy.equals(prev);
        if (changed) notifyChanged();
        return changed;
    }

    public static boolean hasCapability(String autonomyId, String category, String key) {
        if (autonomyId == null || category == null) return false;
        Map<String, Set<String>> byCat = sCapabilities.get(autonomyId);
        if (byCat == null) return false;
        Set<String> values = byCat.get(category);
        if (values == null) return false;
        // A null or empty key only asks whether the category is recorded.
        return key == null || key.isEmpty() || values.contains(key);
    }

    /**
     * Immutable; each with* method returns this when nothing changes, which updateMetrics relies
     * on to skip broadcasts.
     */
    public static final class AutonomyMetrics {
        /**
         * cpuPercent -1 and zero totals mark loading and storage as unknown; diskProbed starts
         * false.
         */
        public static final AutonomyMetrics EMPTY = new AutonomyMetrics(
                null, null, 0L, 0L, -1f, 0L, 0L, false, false, null, false);

        public final String fwDisplayName;
        public final String fwVersion;
        public final long storageUsedBytes;
        public final long storageTotalBytes;
        public final float cpuPercent;
        public final long memTotalKb;
        public final long memAvailableKb;
        public final boolean storageWarning;
        public final boolean diskWarning;
        public final List<Map<String, Object>> spaceList;
        /**
         * Becomes true once any disk-warning update has been applied.
         */
        public final boolean diskProbed;

        public AutonomyMetrics(String fwDisplayName, String fwVersion,
                        long storageUsedBytes, long storageTotalBytes,
                        float cpuPercent, long memTotalKb, long memAvailableKb,
                        boolean storageWarning, boolean diskWarning,
                        List<Map<String, Object>> spaceList, boolean diskProbed) {
            this.fwDisplayName = fwDisplayName;
            this.fwVersion = fwVersion;
            this.storageUsedBytes = storageUsedBytes;
            this.storageTotalBytes = storageTotalBytes;
            this.cpuPercent = cpuPercent;
            this.memTotalKb = memTotalKb;
            this.memAvailableKb = memAvailableKb;
            this.storageWarning = storageWarning;
            this.diskWarning = diskWarning;
            this.spaceList = spaceList;
            this.diskProbed = diskProbed;
        }

        public boolean hasEntry() {
            return fwDisplayName != null && !fwDisplayName.isEmpty();
        }

        public boolean hasStorage() {
            return storageTotalBytes > 0L;
        }

        public boolean hasLoading() {
            // Either figure being known is enough.
            return cpuPercent >= 0f || memTotalKb > 0L;
        }

        /**
         * Example: total 8000000 KB and available 2000000 KB gives 75.0; an unknown total returns
         * -1.
         */
        public float memPercent() {
            if (memTotalKb <= 0L) return -1f;
            return (memTotalKb - memAvailableKb) * 100f / memTotalKb;
        }

        AutonomyMetrics withEntry(String fwDisplayName, String fwVersion) {
            if (Objects.equals(fwDisplayName, this.fwDisplayName)
                    && Objects.equals(fwVersion, this.fwVersion)) {
                return this;
            }
            return new AutonomyMetrics(fwDisplayName, fwVersion,
                    storageUsedBytes, storageTotalBytes,
                    cpuPercent, memTotalKb, memAvailableKb, storageWarning, diskWarning,
                    spaceList, diskProbed);
        }

        AutonomyMetrics withStorage(long used, long total, boolean warning,
                                    List<Map<String, Object>> spaceList) {
            if (used == storageUsedBytes && total == storageTotalBytes
                    && warning == storageWarning
                    && Objects.equals(spaceList, this.spaceList)) {
                return this;
            }
            return new AutonomyMetrics(fwDisplayName, fwVersion,
                    used, total,
                    cpuPercent, memTotalKb, memAvailableKb, warning, diskWarning,
                    spaceList, diskProbed);
        }

        AutonomyMetrics withDiskWarning(boolean newDiskWarning) {
            // Returns this only if the warning is unchanged and a probe has already been recorded.
            if (newDiskWarning == diskWarning && diskProbed) return this;
            return new AutonomyMetrics(fwDisplayName, fwVersion,
                    storageUsedBytes, storageTotalBytes,
                    cpuPercent, memTotalKb, memAvailableKb, storageWarning, newDiskWarning,
                    spaceList, true);
        }

        AutonomyMetrics withLoading(float cpu, long memTotal, long memAvail) {
            // Float.compare treats NaN as equal to NaN, so a repeated NaN reading is not a change.
            if (Float.compare(cpu, cpuPercent) == 0
                    && memTotal == memTotalKb
                    && memAvail == memAvailableKb) {
                return this;
            }
            return new AutonomyMetrics(fwDisplayName, fwVersion,
                    storageUsedBytes, storageTotalBytes,
                    cpu, memTotal, memAvail, storageWarning, diskWarning,
                    spaceList, diskProbed);
        }
    }

    /**
     * Value type whose equals lets setFaceMetadata skip redundant broadcasts.
     */
    public static final class FaceServiceCapability {
        public static final FaceServiceCapability NONE = new FaceServiceCapability(false, null);

        public final boolean hasFaceRecognition;
        public final String natsWebsocketPath;

        public FaceServiceCapability(boolean hasFaceRecognition, String natsWebsocketPath) {
            this.hasFaceRecognition = hasFaceRecognition;
            this.natsWebsocketPath = natsWebsocketPath;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof FaceServiceCapability)) return false;
            FaceServiceCapability that = (FaceServiceCapability) o;
            if (this.hasFaceRecognition != that.hasFaceRecognition) return false;
            // Null-safe path comparison: two null paths are equal.
            return natsWebsocketPath == null
                    ? that.natsWebsocketPath == null
                    : natsWebsocketPath.equals(that.natsWebsocketPath);
        }

        @Override
        public int hashCode() {
            int h = hasFaceRecognition ? 1 : 0;
            // Uses the same two fields as equals, keeping hashCode consistent with it.
            return h * 31 + (natsWebsocketPath != null ? natsWebsocketPath.hashCode() : 0);
        }
    }
}
