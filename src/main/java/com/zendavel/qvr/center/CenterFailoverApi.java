package com.zendavel.qvr.center;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.QtsHttpConnection;
import com.zendavel.qdk.qtshttp.QtsHttpResponse;
import com.zendavel.qdk.qtshttp.QtsHttpSession;
import com.zendavel.qvr.common.SensitiveUrlSanitizer;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

import java.net.URI;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Network fetch for Multi-Centers failover state. Kept separate from {@link CenterFailover}
 * (pure data).
 *
 * <p>refresh():
 * <ul>
 *   <li>Gates get_status to at most once per {@link #STATUS_MIN_INTERVAL_MS}.</li>
 *   <li>After a status fetch it queries history for the active autonomy_ids discovered from
 *       status {@code group_status[].active_server_list[]} over a default window.</li>
 * </ul>
 *
 * <p>All fetches run on a background executor; results are published into {@link CenterFailover}.
 */
public final class CenterFailoverApi {
    private static final String TAG = "CenterFailoverApi: ";
    private static final int TIMEOUT_MS = 15_000;
    /** Minimum interval between refresh() runs. */
    private static final long STATUS_MIN_INTERVAL_MS = 30_000L;

    private CenterFailoverApi() {
    }

    // Background workers so the caller is never blocked by the network.
    private static final ExecutorService EXECUTOR =
            Executors.newFixedThreadPool(2, r -> {
                Thread t = new Thread(r, "CenterFailoverFetch");
                // Daemon threads, so pending fetches do not keep the process alive.
                t.setDaemon(true);
                return t;
            });

    private static volatile long sLastStatusFetchMs = 0;
    /** Current fetched history window bounds per active autonomy_id. */
    private static final Map<String, long[]> sFetchedWindow = new ConcurrentHashMap<>();
    private static final Set<String> IN_FLIGHT = ConcurrentHashMap.newKeySet();

    /**
     * Refresh failover status + history for this Center. Returns immediately; refresh runs on a
     * background worker and never blocks the caller. Runs at most once per
     * {@link #STATUS_MIN_INTERVAL_MS}.
     *
     * <p>Fire-and-forget: there is no completion callback. A detail-page window is
     * fetched by {@link #ensureHistoryRange}.
     */
    public static void refresh(QCL_Server server, List<CenterAutonomy> centerList) {
        if (server == null) return;
        long now = System.currentTimeMillis();
        // The first call always runs because the timestamp starts at 0. It is stamped before the
        // work is submitted, so a failed fetch still blocks retries for 30 s: a call at t=0 fails,
        // and calls before t=30 000 ms return at once.
        if (now - sLastStatusFetchMs < STATUS_MIN_INTERVAL_MS) return;
        sLastStatusFetchMs = now;
        EXECUTOR.submit(() -> {
            try {
                refreshBlocking(server, centerList);
            } catch (Exception e) {
                DebugLog.log(TAG + "refresh error " + e);
            }
        });
    }

    private static void refreshBlocking(QCL_Server server, List<CenterAutonomy> centerList) {
        String statusJson = get(server, "/qvrcenter/failover/get_status", null);
        // A failed request keeps the previous snapshot. A body that does not parse publishes
        // EMPTY_STATUS.
        if (statusJson == null) return;  // keep last good state on failure
        CenterFailover.Status status = CenterFailover.parseStatus(statusJson);
        CenterFailover.publishStatus(status);
        if (status.isEmpty()) {
            DebugLog.log(TAG + "no failover groups on this Center");
            return;
        }
        DebugLog.log(TAG + "spares=" + status.spareIds.size()
                + " ongoingTakeovers=" + status.ongoing.size()
                + " protectedActives=" + status.failoverGroupActiveIds.size());

        // Query history for every failover-group active that is in the given Center list
        // (or every one when no list is given); each query writes into CenterFailover.
        long[] defaultWindow = defaultWindowSec();
        for (String activeId : status.failoverGroupActiveIds) {
            // A null centerList means every tracked active. An empty list means none.
            if (centerList != null && !containsKey(centerList, activeId)) continue;
            long[] prevWindow = sFetchedWindow.get(activeId);
            long startSec = (prevWindow != null) ? Math.min(prevWindow[0], defaultWindow[0]) : defaultWindow[0];
            long endSec = (prevWindow != null) ? Math.max(prevWindow[1], defaultWindow[1]) : defaultWindow[1];
            fetchHistory(server, activeId, startSec, endSec);
        }
    }

    /**
     * Lazy range fetch: fetches history for {@code activeId} when [fromMs, toMs] is not within the
     * already fetched window, widening it. {@code onChanged} runs when the takeover count changed.
     */
    public static void ensureHistoryRange(QCL_Server server, String activeId,
                                          long fromMs, long toMs, Runnable onChanged) {
        if (server == null || activeId == null || activeId.isEmpty()) return;
        // Only actives of enabled groups in the current status are fetched. Before the first
        // status publish nothing is.
        if (!CenterFailover.status().failoverGroupActiveIds.contains(activeId)) return;
        long fromSec = Math.min(fromMs, toMs) / 1000;
        long toSec = Math.max(fromMs, toMs) / 1000;
        long[] prevWindow = sFetchedWindow.get(activeId);
        // An already covered range returns without a fetch, so onChanged is not called.
        if (prevWindow != null && fromSec >= prevWindow[0] && toSec <= prevWindow[1]) return;
        // The new request is the union with the previous window. Previous [100, 200] and request
        // [150, 300] fetch [100, 300].
        long startSec = (prevWindow != null) ? Math.min(prevWindow[0], fromSec) : fromSec;
        long endSec = (prevWindow != null) ? Math.max(prevWindow[1], toSec) : toSec;
        EXECUTOR.submit(() -> {
            try {
                // onChanged runs on an executor thread, not the caller's.
                if (fetchHistory(server, activeId, startSec, endSec) && onChanged != null) {
                    onChanged.run();
                }
            } catch (Exception e) {
                DebugLog.log(TAG + "ensureHistoryRange error " + e);
            }
        });
    }

    /**
     * Fetch history for one active autonomy_id, replace its cached takeovers, and record the
     * queried range bounds. Returns true only when the takeover count changed.
     */
    private static boolean fetchHistory(QCL_Server server, String activeId,
                                        long startSec, long endSec) {
        // A second request for the same id while one is running returns false and records no
        // window.
        if (!IN_FLIGHT.add(activeId)) return false;  // already fetching this activeId
        try {
            String query;
            try {
                query = "autonomy_id=" + URLEncoder.encode(activeId, "UTF-8")
                        + "&start_time=" + startSec + "&end_time=" + endSec;
            } catch (Exception e) {
                return false;
            }
            String historyJson = get(server, "/qvrcenter/failover/get_history", query);
            if (historyJson == null) return false;  // keep last cached
            List<CenterFailover.Takeover> takeovers = CenterFailover.parseHistory(historyJson);
            int prevCount = CenterFailover.takeoverCount(activeId);
            CenterFailover.publishHistory(activeId, takeovers);
            // The window is recorded only after a response arrives. It replaces the previous
            // bounds rather than merging with them; callers pass a range that already covers the
            // previous window.
            sFetchedWindow.put(activeId, new long[]{startSec, endSec});
            if (!takeovers.isEmpty()) {
                DebugLog.log(TAG + "history active=" + activeId + " takeovers=" + takeovers.size());
                for (CenterFailover.Takeover t : takeovers) {
                    DebugLog.log(TAG + "  takeover spare=" + t.spare.autonomyId + " "
                            + t.spare.ip + ":" + t.spare.port
                            + " startSec=" + t.startSec + " endSec=" + t.endSec);
                }
            }
            // Change is judged by count only. A changed list of the same size returns false.
            return takeovers.size() != prevCount;
        } finally {
            IN_FLIGHT.remove(activeId);
        }
    }

    /** Default window: local day [-1 d .. +1 d], end inclusive, in epoch seconds. */
    static long[] defaultWindowSec() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // From local midnight today, one day back: yesterday at 00:00:00.
        cal.add(Calendar.DAY_OF_MONTH, -1);
        long start = cal.getTimeInMillis() / 1000;

        // +2 days from yesterday lands on tomorrow, so the window spans three local days and ends
        // at 23:59:59.
        cal.add(Calendar.DAY_OF_MONTH, 2);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        long end = cal.getTimeInMillis() / 1000;
        return new long[]{start, end};
    }

    private static boolean containsKey(List<CenterAutonomy> centerList, String autonomyId) {
        for (CenterAutonomy c : centerList) {
            if (c != null && autonomyId.equals(c.key())) return true;
        }
        return false;
    }

    /** GET {apiPath}?qvrcenter_token=...{&extra} against the Center host. Returns body or null. */
    private static String get(QCL_Server server, String apiPath, String extraQuery) {
        CenterSession session = CenterSessionStore.get();
        String accessToken = (session != null && session.token != null)
                ? session.token.accessToken : null;
        // No session token means no request. Callers treat this like a network failure and keep
        // cached state.
        if (accessToken == null || accessToken.isEmpty()) return null;
        String baseUrl = CenterStreamUrls.resolveCenterHostUrl(server);
        if (baseUrl == null || baseUrl.isEmpty()) return null;
        try {
            String jws = "QNAP_JWS " + accessToken;
            // The token is sent as the URL-encoded query value "QNAP_JWS <token>".
            String encoded = URLEncoder.encode(jws, "UTF-8");
            StringBuilder sb = new StringBuilder(baseUrl);
            sb.append(apiPath).append("?qvrcenter_token=").append(encoded);
            if (extraQuery != null && !extraQuery.isEmpty()) sb.append('&').append(extraQuery);
            String url = sb.toString();

            URI targetUri = URI.create(url);
            QtsHttpSession qtsSession = new QtsHttpSession();
            qtsSession.setHostName(targetUri.getHost());
            qtsSession.setTimeOutMilliseconds(TIMEOUT_MS);
            qtsSession.setServerID(server.getUniqueID());
            qtsSession.setIsKeepCertificate(true);
            qtsSession.setSecureConnection("https".equalsIgnoreCase(targetUri.getScheme()));
            QtsHttpResponse resp = QtsHttpConnection.setRequest(qtsSession, url, new QtsHttpCancelController());
            int code = (resp != null) ? resp.getResponseCode() : -1;
            String body = (resp != null) ? resp.getContent() : null;
            if (code < 200 || code >= 300) {
                DebugLog.log(TAG + apiPath + " error response (code=" + code + ")");
                return null;
            }
            if (body == null || body.isEmpty()) {
                DebugLog.log(TAG + apiPath + " empty response (code=" + code + ")");
                return null;
            }
            return body;
        } catch (Exception e) {
            // The exception text can include the request URL with its token, so it is sanitized
            // before logging.
            DebugLog.log(TAG + apiPath + " error " + SensitiveUrlSanitizer.sanitize(String.valueOf(e)));
            return null;
        }
    }

    /** Clear throttle, fetched windows and in-flight markers. */
    public static void reset() {
        // Only fetch bookkeeping is reset. Published CenterFailover data stays until
        // CenterFailover.clear().
        sLastStatusFetchMs = 0;
        sFetchedWindow.clear();
        IN_FLIGHT.clear();
    }
}
