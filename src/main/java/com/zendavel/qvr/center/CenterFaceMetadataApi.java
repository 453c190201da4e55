package com.zendavel.qvr.center;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.QtsHttpConnection;
import com.zendavel.qdk.qtshttp.QtsHttpResponse;
import com.zendavel.qdk.qtshttp.QtsHttpSession;
import com.zendavel.qvr.common.CommonFunctions;
import com.zendavel.qvr.common.SensitiveUrlSanitizer;
import com.zendavel.qvr.face.search.FaceNameListParser;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Face metadata queries against the recording center.
 *
 * <p>Builds the {@code {"metadata": {…}}} POST body for {@code /qvrip/Metadata/Query_ai?…}
 * (person-key / person-name / stranger filters, the time / confidence / gender / channel scope
 * fields, and the start/limit paging), assembled with {@code org.json}.
 *
 * <p>When the response carries a {@code ReturnStatus} object, that object is returned as a
 * {@code Map}; otherwise the whole parsed response is returned.
 */
public final class CenterFaceMetadataApi {

    private static final String TAG = "CenterFaceMetadataApi: ";
    private static final int TIMEOUT_MS = 15000;
    private static final int DEFAULT_LIMIT = 99;

    private CenterFaceMetadataApi() {}

    /**
     * POST a face {@code Metadata/Query_ai} to the recording center.
     *
     * @param filters face-tagged params; recognized keys: {@code funcName},
     *        {@code user_name}, {@code limit}, {@code start_confidence} (+ {@code end_confidence}),
     *        {@code time_diff} OR {@code start_time_stamp}/{@code end_time_stamp}, {@code gender},
     *        {@code person_key} {@code List<String>}, {@code person_name} {@code List<String>},
     *        {@code stranger_*} ({@code List}), {@code registered} {@code Boolean},
     *        {@code start_age}/{@code end_age} ({@code int}), {@code channel_guid_list}
     *        {@code ArrayList<String>}, and the paging knobs {@code start} / {@code dir} (consumed
     *        by the URL, not the body).
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> queryFaceMetadata(QCL_Server cms, CenterAutonomy autonomy,
                                                        Map<String, Object> filters) {
        // Only an Integer counts here, so a Long or String "limit" falls back to DEFAULT_LIMIT.
        // The same limit goes into both the query string and the body, so the two always agree.
        int limit = filters.get("limit") instanceof Integer ? (Integer) filters.get("limit") : DEFAULT_LIMIT;
        int start = filters.get("start") instanceof Integer ? (Integer) filters.get("start") : 0;
        String dir = filters.get("dir") instanceof String ? (String) filters.get("dir") : "DESC";
        // Example: with start=0, limit=99 and no dir, the query is
        // "start=0&limit=99&sort_column=date&dir=DESC". dir is appended unencoded, so it must
        // already be URL-safe.
        String cgiQuery = "start=" + start + "&limit=" + limit + "&sort_column=date&dir=" + dir;
        String body = buildMetadataBody(filters, limit);
        return postWithFallback(cms, autonomy, "/qvrip/Metadata/Query_ai", cgiQuery, body);
    }

    /**
     * POST the face name-group lookup ({@code /qvrip/Metadata/query_face_person_name_group_list})
     * and return the parsed list. {@code person_name} is the seed name to resolve; null sends no
     * name filter. Returns null on failure.
     */
    public static List<String> queryPersonNameGroupList(QCL_Server cms, CenterAutonomy autonomy,
                                                        String personName) {
        // Empty cgi query; the body carries {metadata:{function_name,person_name}}.
        Map<String, Object> resp = postWithFallback(cms, autonomy,
                "/qvrip/Metadata/query_face_person_name_group_list", "", buildNameGroupBody(personName));
        // The parser receives whatever postWithFallback returns, which may be the ReturnStatus
        // object rather than the full reply.
        if (resp == null) return null;
        return FaceNameListParser.parse(resp);
    }

    /** Direct first; on a failed response, tunnel through the autonomy proxy. */
    private static Map<String, Object> postWithFallback(QCL_Server cms, CenterAutonomy autonomy,
                                                        String cgiPath, String cgiQuery, String body) {
        // Every null from the direct leg triggers the proxy retry: no auth param, an empty or
        // non-JSON reply, a parse failure or an exception. A parsed error status is non-null and
        // is returned as is.
        Map<String, Object> result = doPost(cms, autonomy, CenterEndpointOrigin.DIRECT, cgiPath, cgiQuery, body);
        if (result != null) return result;
        if (CenterStreamUrls.isAutonomyProxyApplicable(cms)) {
            return doPost(cms, autonomy, CenterEndpointOrigin.PROXY, cgiPath, cgiQuery, body);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> doPost(QCL_Server cms, CenterAutonomy autonomy,
                                              CenterEndpointOrigin origin, String cgiPath, String cgiQuery,
                                              String body) {
        CenterAutonomyRoute route = CenterStreamUrls.resolveRoute(cms, autonomy, origin);
        String url = route.cgiAuthed(cgiPath, cgiQuery);
        if (url == null) {
            DebugLog.log(TAG + "no auth param — skipping " + origin);
            return null;
        }
        try {
            URI uri = URI.create(url);
            QtsHttpSession session = new QtsHttpSession();
            session.setHostName(uri.getHost());
            session.setTimeOutMilliseconds(TIMEOUT_MS);
            session.setServerID(route.trustKey);
            session.setIsKeepCertificate(true);
            session.setSecureConnection("https".equalsIgnoreCase(uri.getScheme()));

            HashMap<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json;charset=UTF-8");

            QtsHttpResponse qResp = QtsHttpConnection.doPostDataGenerateByByte(
                    session, url, body, headers, new QtsHttpCancelController());
            // A missing response object is treated like an empty body. Code -1 in the log marks
            // that case.
            String response = (qResp != null) ? qResp.getContent() : null;
            int responseCode = (qResp != null) ? qResp.getResponseCode() : -1;
            if (response == null || response.isEmpty()) {
                DebugLog.log(TAG + "empty response via " + origin + " (code=" + responseCode + ")");
                return null;
            }
            // A reply that is not a JSON object/array (e.g. an HTML page) counts as a failure,
            // so the caller can fall back to the proxy tunnel.
            String trimmed = response.trim();
            if (!trimmed.startsWith("{") && !trimmed.startsWith("[")) {
                // Only the first 200 sanitized characters are logged, which keeps log lines
                // bounded.
                String sanitizedBody = SensitiveUrlSanitizer.sanitize(trimmed);
                DebugLog.log(TAG + "non-JSON via " + origin + " (code=" + responseCode
                        + ") url=" + SensitiveUrlSanitizer.sanitize(url)
                        + " body[0:200]=" + sanitizedBody.substring(0, Math.min(200, sanitizedBody.length())));
                return null;
            }
            Map<String, Object> root = CommonFunctions.jsonToMap(response);
            if (root == null) return null;
            Object status = root.get("ReturnStatus");
            // Callers see the ReturnStatus fields at the top level. A reply without ReturnStatus,
            // or whose ReturnStatus is not an object, is returned whole.
            return (status instanceof Map) ? (Map<String, Object>) status : root;
        } catch (Exception e) {
            DebugLog.log(TAG + "query error via " + origin + ": "
                    + SensitiveUrlSanitizer.sanitize(String.valueOf(e)));
            return null;
        }
    }

    /** Build {@code {"metadata": {…}}} from the filter map. */
    @SuppressWarnings("unchecked")
    private static String buildMetadataBody(Map<String, Object> filters, int limit) {
        // A wrong-typed value under any key that is cast below (a String cast or an Integer cast)
        // throws. The catch then sends an empty metadata object, not a partial body.
        try {
            JSONObject root = new JSONObject();
            JSONObject md = new JSONObject();
            // The value is sent under both keys. With org.json a null funcName removes the
            // mapping, so both keys are left out.
            md.put("funcName", (String) filters.get("funcName"));
            md.put("function_name", (String) filters.get("funcName"));
            if (filters.get("user_name") != null) {
                md.put("user_name", (String) filters.get("user_name"));
            }
            md.put("limit", limit);

            // end_confidence defaults to 100 so the field is always present.
            if (filters.get("start_confidence") != null) {
                md.put("start_confidence", (Integer) filters.get("start_confidence"));
            }
            // end_confidence is sent even when start_confidence is absent.
            md.put("end_confidence", filters.get("end_confidence") != null
                    ? (Integer) filters.get("end_confidence") : 100);

            // Time window — time_diff wins over the explicit start/end stamps.
            if (filters.get("time_diff") != null) {
                // Whenever time_diff is set, the start/end stamps are ignored even if present.
                md.put("time_diff", (String) filters.get("time_diff"));
            } else {
                if (filters.get("start_time_stamp") != null) {
                    md.put("start_time_stamp", (String) filters.get("start_time_stamp"));
                }
                if (filters.get("end_time_stamp") != null) {
                    md.put("end_time_stamp", (String) filters.get("end_time_stamp"));
                }
            }

            if (filters.get("gender") != null) {
                md.put("gender", (String) filters.get("gender"));
            }
            // A non-List value, including null, leaves the key out. An empty list is still sent as
            // [].
            putList(md, "person_key", filters.get("person_key"));
            putList(md, "person_name", filters.get("person_name"));
            putList(md, "stranger_id", filters.get("stranger_id"));
            putList(md, "stranger_num", filters.get("stranger_num"));

            // These instanceof checks skip a wrong-typed value quietly, unlike the casts above,
            // which abort the whole body.
            if (filters.get("registered") instanceof Boolean) {
                md.put("registered", (Boolean) filters.get("registered"));
            }
            if (filters.get("start_age") instanceof Integer) {
                md.put("start_age", (Integer) filters.get("start_age"));
            }
            if (filters.get("end_age") instanceof Integer) {
                md.put("end_age", (Integer) filters.get("end_age"));
            }

            // Only an ArrayList qualifies; other List types are dropped. An empty list sends no
            // channel filter at all.
            ArrayList<String> guids = (filters.get("channel_guid_list") instanceof ArrayList)
                    ? (ArrayList<String>) filters.get("channel_guid_list") : null;
            if (guids != null && !guids.isEmpty()) {
                JSONArray arr = new JSONArray();
                for (String g : guids) arr.put(g);
                md.put("channel_guid_list", arr);
            }

            root.put("metadata", md);
            return root.toString();
        } catch (Exception e) {
            DebugLog.log(TAG + "build body error " + e);
            // The fallback keeps the metadata envelope, so a well-formed request is still posted.
            return "{\"metadata\":{}}";
        }
    }

    private static void putList(JSONObject md, String key, Object value) throws JSONException {
        if (value instanceof List) {
            md.put(key, new JSONArray((List<?>) value));
        }
    }

    /** Build {@code {"metadata": {function_name, person_name?}}} for the name-group lookup. */
    private static String buildNameGroupBody(String personName) {
        try {
            JSONObject md = new JSONObject();
            md.put("function_name", "FaceRecognition");
            // Name-scoped lookup; null sends function_name only.
            if (personName != null) {
                // The name is sent as a one-element array, matching the list form of person_name
                // in the Query_ai body.
                md.put("person_name", new JSONArray().put(personName));
            }
            return new JSONObject().put("metadata", md).toString();
        } catch (Exception e) {
            DebugLog.log(TAG + "build name-group body error " + e);
            return "{\"metadata\":{\"function_name\":\"FaceRecognition\"}}";
        }
    }

}
