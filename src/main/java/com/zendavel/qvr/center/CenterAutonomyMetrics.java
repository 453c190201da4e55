package com.zendavel.qvr.center;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.QtsHttpConnection;
import com.zendavel.qdk.qtshttp.QtsHttpResponse;
import com.zendavel.qdk.qtshttp.QtsHttpSession;
import com.zendavel.qvr.common.CommonFunctions;
import com.zendavel.qvr.common.SensitiveUrlSanitizer;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Per-autonomy active probes: the qvrentry endpoint race (fw_display_name +
 * fw_version + fw_web_ui_prefix) and the storage / disk CGI probes.
 *
 * <p>{@link #fetchAll} only probes autonomies for which
 * {@link CenterAutonomy#isSupported()} and {@link CenterAutonomy#isHealthy()}
 * both hold.
 *
 * <p>Tolerant: a failure leaves the metrics fields as-is.
 */
public final class CenterAutonomyMetrics {

    private static final String TAG = "CenterAutonomyMetrics: ";
    /**
     * Per-request timeout of 15 s. It is the only bound, since the cancel controller in doGet is
     * never kept.
     */
    private static final int TIMEOUT_MS = 15_000;

    // Small dedicated pool of daemon threads for the probes.
    private static final ExecutorService EXECUTOR =
            Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "CenterMetricsFetch");
                t.setDaemon(true);
                return t;
            });

    // De-dupe in-flight probes per autonomy.
    private static final Set<String> IN_FLIGHT = ConcurrentHashMap.newKeySet();

    private CenterAutonomyMetrics() {}

    /**
     * Trigger probes for every supported+healthy autonomy. Safe to call
     * repeatedly; per-autonomy outstanding probes are de-duped.
     */
    public static void fetchAll(final QCL_Server center, final List<CenterAutonomy> autonomies) {
        if (center == null || autonomies == null) return;
        for (final CenterAutonomy a : autonomies) {
            // A null id is skipped because the id is the IN_FLIGHT key.
            if (a == null || a.autonomyId == null) continue;
            if (!a.isSupported()) continue;
            if (!a.isHealthy()) continue;
            // add returns false while a probe for this id is still queued or running.
            if (!IN_FLIGHT.add(a.autonomyId)) continue;
            EXECUTOR.submit(() -> {
                // The key is removed in finally, so a probe that throws does not block later ones.
                try { fetchQVREntry(center, a); }
                finally { IN_FLIGHT.remove(a.autonomyId); }
            });
        }
    }

    /**
     * Re-fire the qvrentry probe for a single autonomy. Bypasses the
     * IN_FLIGHT de-dupe.
     */
    public static void reprobeAsync(final QCL_Server center, final CenterAutonomy autonomy) {
        if (center == null || autonomy == null || autonomy.autonomyId == null) return;
        // This adds no IN_FLIGHT entry, so it may run alongside a probe started by fetchAll.
        EXECUTOR.submit(() -> fetchQVREntry(center, autonomy));
    }

    /**
     * Disk probes — storage.cgi space_list + disk.cgi get_disk_info, each on
     * its own task. Metrics-only; failure leaves the fields at their current
     * value.
     */
    public static void fetchDiskProbes(final QCL_Server center, final CenterAutonomy autonomy) {
        if (center == null || autonomy == null || autonomy.autonomyId == null) return;
        // Two independent tasks that may finish in either order. One failing does not stop the
        // other.
        EXECUTOR.submit(() -> fetchStorageSpace(center, autonomy));
        EXECUTOR.submit(() -> fetchDiskInfo(center, autonomy));
    }

    private static void fetchQVREntry(QCL_Server center, CenterAutonomy a) {
        try {
            // Race direct vs proxy endpoints.
            CenterEndpointRacer.Result r = CenterEndpointRacer.raceQvrEntry(center, a);
            if (r == null) {
                DebugLog.log(TAG + "qvrentry race failed autonomy=" + a.autonomyId);
                // With autonomy proxy support on, a failed race is not recorded as unreachable.
                if (CenterTopology.supportAutonomyProxy()) return;
                // The label falls back to key() when displayName is null or empty.
                String label = (a.displayName != null && !a.displayName.isEmpty())
                        ? a.displayName : a.key();
                CenterTopology.recordUnreachable(a.key(), label);
                return;
            }
            Map<String, Object> map = CommonFunctions.jsonToMap(r.body);
            // An unparsable body updates nothing and does not mark the autonomy unreachable.
            if (map == null) return;
            String disp = CenterJson.asString(map.get("fw_display_name"));
            String ver = CenterJson.asString(map.get("fw_version"));
            String prefix = CenterJson.asString(map.get("fw_web_ui_prefix"));
            DebugLog.log(TAG + "qvrentry autonomy=" + a.autonomyId
                    + " fw=" + disp + " v=" + ver + " prefix=" + prefix
                    + " origin=" + r.origin + " ms=" + r.latencyMs);
            // Metrics are keyed by autonomyId, but the prefix uses key(), which can fall back to
            // the lid.
            CenterTopology.updateMetricsEntry(a.autonomyId, disp, ver);
            CenterTopology.setWebUiPrefix(a.key(), prefix);
        } catch (Exception e) {
            DebugLog.log(TAG + "qvrentry error autonomy=" + a.autonomyId
                    + " " + SensitiveUrlSanitizer.sanitize(String.valueOf(e)));
        }
    }

    /**
     * storage.cgi ?act=space_list — sums used / total bytes over all spaces
     * and raises a warning on space_status 6/7, usage above space_limit
     * percent, or cameras without space.
     */
    @SuppressWarnings("unchecked")
    private static void fetchStorageSpace(QCL_Server center, CenterAutonomy a) {
        Map<String, Object> resp = fetchCgi(center, a, "storage.cgi", "space_list");
        if (resp == null) return;
        Object list = resp.get("space_list");
        long totalB = 0, usedB = 0;
        boolean warn = false;
        List<Map<String, Object>> raw = null;
        if (list instanceof List) {
            List<Object> l = (List<Object>) list;
            raw = new ArrayList<>(l.size());
            for (Object o : l) {
                if (!(o instanceof Map)) continue;
                Map<String, Object> m = (Map<String, Object>) o;
                raw.add(m);
                // total_space is in MiB. Example: 2048 becomes 2,147,483,648 bytes.
                long t = CenterJson.asLong(m.get("total_space")) * 1_048_576L;
                long u = CenterJson.asLong(m.get("use_space"));
                int st = CenterJson.asInt(m.get("space_status"));
                int limit = CenterJson.asInt(m.get("space_limit"));
                totalB += t;
                // use_space is also MiB, scaled the same way to bytes.
                usedB += u * 1_048_576L;
                if (st == 6 || st == 7) warn = true;
                // Both must be positive, which also keeps the division by t from dividing by zero.
                if (t > 0 && limit > 0) {
                    // Integer percent. Example: 900 of 1000 MiB gives 90, which warns at limit 85.
                    // 85.9% truncates to 85 and does not warn.
                    long usedPct = (u * 100L * 1_048_576L) / t;
                    if (usedPct > limit) warn = true;
                }
            }
        }
        // Read even when space_list is missing or not a list.
        int noSpaceCamCount = CenterJson.asInt(resp.get("no_space_cameras"));
        if (noSpaceCamCount > 0) warn = true;
        DebugLog.log(TAG + "storage autonomy=" + a.autonomyId + " used=" + usedB
                + " total=" + totalB + " warn=" + warn + " rows=" + (raw != null ? raw.size() : 0));
        // raw is null when space_list was not a list, and empty when it held no maps.
        CenterTopology.updateMetricsStorage(a.autonomyId, usedB, totalB, warn, raw);
    }

    /**
     * disk.cgi ?act=get_disk_info — disk warning classification. Disks with
     * disk_status "empty" or disk_status_raw -5 / 9 are skipped; any other
     * disk warns when:
     *   disk_status non-empty && != "present"
     *   disk_status_raw < 0 && != -5, or == 18
     *   health_raw (fallback health) non-empty && != "OK"/"0"
     */
    @SuppressWarnings("unchecked")
    private static void fetchDiskInfo(QCL_Server center, CenterAutonomy a) {
        Map<String, Object> resp = fetchCgi(center, a, "disk.cgi", "get_disk_info");
        if (resp == null) return;
        boolean warn = false;
        Object dl = resp.get("disks");
        if (dl instanceof List) {
            for (Object o : (List<Object>) dl) {
                if (!(o instanceof Map)) continue;
                Map<String, Object> m = (Map<String, Object>) o;
                String status = CenterJson.asString(m.get("disk_status"));
                int statusRaw = CenterJson.asInt(m.get("disk_status_raw"));
                // Skipped entries never raise a warning.
                if ("empty".equalsIgnoreCase(status) || statusRaw == -5 || statusRaw == 9) continue;
                String hr = CenterJson.asString(m.get("health_raw"));
                // health is used only when health_raw is null or empty.
                if (hr == null || hr.isEmpty()) hr = CenterJson.asString(m.get("health"));
                boolean statusBad = status != null && !status.isEmpty()
                        && !"present".equalsIgnoreCase(status);
                // && binds tighter than ||: (statusRaw < 0 && statusRaw != -5) || statusRaw == 18.
                boolean rawBad = statusRaw < 0 && statusRaw != -5 || statusRaw == 18;
                boolean hrBad = hr != null && !hr.isEmpty()
                        && !"OK".equalsIgnoreCase(hr) && !"0".equals(hr);
                // Stops at the first bad disk. warn stays false when disks is missing or every
                // entry was skipped.
                if (statusBad || rawBad || hrBad) { warn = true; break; }
            }
        }
        DebugLog.log(TAG + "disk autonomy=" + a.autonomyId + " warn=" + warn);
        CenterTopology.updateMetricsDiskWarning(a.autonomyId, warn);
    }

    /** GET <routed base>/apis/{cgi}?<authParam>&act={act} through the
     *  autonomy's resolved route → parsed JSON map, or null when there is no
     *  auth, the request fails, or success is false. */
    private static Map<String, Object> fetchCgi(QCL_Server center, CenterAutonomy a,
                                                 String cgi, String act) {
        // The route is resolved on every call, so each probe uses the current origin and auth.
        CenterAutonomyRoute route = CenterStreamUrls.resolveRoute(center, a);
        String url = route.cgiAuthed("/apis/" + cgi, "act=" + act);
        // A null URL means the route has no authParam, so no request is sent.
        if (url == null) return null;
        try {
            QtsHttpResponse resp = doGet(route, url);
            String body = (resp != null) ? resp.getContent() : null;
            if (body == null) return null;
            Map<String, Object> map = CommonFunctions.jsonToMap(body);
            if (map == null) return null;
            Object success = map.get("success");
            // Only an explicit Boolean false rejects. A missing or non-Boolean success passes
            // through.
            if (success instanceof Boolean && !((Boolean) success)) {
                Object err = map.get("error_code");
                DebugLog.log(TAG + cgi + " rejected autonomy=" + a.autonomyId + " error=" + err);
                return null;
            }
            return map;
        } catch (Exception e) {
            DebugLog.log(TAG + cgi + " error autonomy=" + a.autonomyId + " "
                    + SensitiveUrlSanitizer.sanitize(String.valueOf(e)));
            return null;
        }
    }

    private static QtsHttpResponse doGet(CenterAutonomyRoute route, String url) throws Exception {
        URI uri = URI.create(url);
        QtsHttpSession session = new QtsHttpSession();
        session.setHostName(uri.getHost());
        session.setTimeOutMilliseconds(TIMEOUT_MS);
        // Certificate is keyed by the route's trust key.
        session.setServerID(route.trustKey);
        session.setIsKeepCertificate(true);
        // Secure connection follows the URL scheme.
        session.setSecureConnection(
                "https".equalsIgnoreCase(uri.getScheme()));
        // A fresh cancel controller is created and not kept, so this request cannot be cancelled
        // from outside.
        return QtsHttpConnection.setRequest(session, url, new QtsHttpCancelController());
    }
}
