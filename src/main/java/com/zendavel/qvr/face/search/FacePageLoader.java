package com.zendavel.qvr.face.search;

import com.zendavel.qvr.async.QVRRequest;
import com.zendavel.qvr.async.SerialDispatcher;
import com.zendavel.qvr.center.CenterAutonomy;
import com.zendavel.qvr.center.CenterAutonomyFaceTask;
import com.zendavel.qvr.center.CenterSession;
import com.zendavel.qvr.center.CenterSessionStore;
import com.zendavel.qvr.center.CenterTopology;
import com.zendavel.qvr.common.QVRStationAPI;
import com.zendavel.qvr.qvrasynctask.QueryAiTask;
import com.zendavel.qvr.service.QVRServiceManager;
import com.lanmetro.common.library.datastruct.QCL_Server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds and dispatches one page of a face-search result query.
 * <p>
 * Dispatch goes through the Center session when the server identifier is a
 * Center autonomy key, otherwise through the server's station API. The response
 * is decoded here: {@code extra.metadatalist} → rows and {@code extra.count} →
 * total.
 */
public final class FacePageLoader {

    private FacePageLoader() { }

    /**
     * Decoded outcome of one page.
     */
    public interface PageCallback {
        /**
         * @param rows  this page's metadatalist ({@code null} when the response was null)
         * @param total the reported total from {@code extra.count} (0 if absent)
         */
        void onPage(List<Map<String, Object>> rows, long total);
    }

    /**
     * Dispatch one page for {@code params}.
     *
     * @return the dispatched request, or {@code null} when it could not be sent
     */
    public static QVRRequest<?> load(QVRServiceManager serviceManager,
                                     String serverIdentifier,
                                     Map<String, Object> params,
                                     PageCallback callback) {
        // An empty identifier can match neither an autonomy nor a station, so nothing is
        // dispatched.
        if (serverIdentifier == null || serverIdentifier.isEmpty()) {
            return null;
        }

        // The Center lookup runs first, so a key that names an autonomy never takes the station
        // API path.
        CenterAutonomy autonomy = CenterTopology.findAutonomyByKey(serverIdentifier);
        if (autonomy != null) {
            CenterSession centerSession = CenterSessionStore.get();
            QCL_Server session = centerSession != null ? centerSession.server : null;
            if (session == null) {
                return null;   // no Center session to route through
            }
            // Rows on this path are tagged with autonomy.key(), not with the identifier passed in.
            final String key = autonomy.key();
            // A null result reaches the callback as null rows with a total of 0, so it can be told
            // apart from an empty page.
            CenterAutonomyFaceTask task = new CenterAutonomyFaceTask(session, autonomy, params,
                    result -> callback.onPage(result == null ? null : extractRows(result, key),
                            extractCount(result)));
            task.executeOn(SerialDispatcher.sharedSession());
            return task;
        }

        QVRStationAPI api = serviceManager.getStationAPI(serverIdentifier);
        if (api == null) {
            return null;   // no station binding and not a Center autonomy
        }
        final String serverId = serverIdentifier;
        QueryAiTask task = new QueryAiTask(api, params, req -> {
            Map<String, Object> result = ((QueryAiTask) req).getResult();
            // Same null handling as the Center path: null rows and a total of 0.
            callback.onPage(result == null ? null : extractRows(result, serverId), extractCount(result));
        });
        task.executeOn(SerialDispatcher.sharedSession());
        return task;
    }

    // -------- response decoding --------

    /** {extra: {metadatalist: [ {...row}, ... ]}} → rows, tagged with the server id. */
    public static List<Map<String, Object>> extractRows(Map<String, Object> result, String serverIdentifier) {
        List<Map<String, Object>> rows = new ArrayList<>();
        if (result == null) {
            return rows;
        }
        Object extra = result.get("extra");
        Object list = (extra instanceof Map) ? ((Map<?, ?>) extra).get("metadatalist") : null;
        if (list instanceof List<?>) {
            for (Object o : (List<?>) list) {
                if (o instanceof Map) {
                    // Rows are the response's own maps and are changed in place. The tag key is
                    // the same string as
                    // MultiServerFaceSearchCoordinator.META_KEY_SERVER_IDENTIFIER.
                    Map<String, Object> row = (Map<String, Object>) o;
                    if (serverIdentifier != null) {
                        row.put("_face_server_id", serverIdentifier);   // per-row attribution
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /** {extra: {count: N}} → N (0 if absent). */
    public static long extractCount(Map<String, Object> result) {
        if (result == null) {
            return 0L;
        }
        Object extra = result.get("extra");
        Object c = (extra instanceof Map) ? ((Map<?, ?>) extra).get("count") : null;
        // Any Number is accepted and truncated by longValue, e.g. 12.0 gives 12. A count sent as a
        // string yields 0.
        return (c instanceof Number) ? ((Number) c).longValue() : 0L;
    }
}
