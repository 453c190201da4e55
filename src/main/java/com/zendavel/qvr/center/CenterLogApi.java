package com.zendavel.qvr.center;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.QtsHttpConnection;
import com.zendavel.qdk.qtshttp.QtsHttpResponse;
import com.zendavel.qdk.qtshttp.QtsHttpSession;
import com.zendavel.qvr.common.CommonFunctions;
import com.zendavel.qvr.common.SensitiveUrlSanitizer;
import com.zendavel.qvr.qtshttp.qvrstation.QVREventEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client for the Multi-Centers unified log API:
 * {@code POST {centerHost}/qvrcenter/logs/logs?qvrcenter_token=...}. The response is a JSON
 * object whose {@code items[]} holds event prototypes, converted with
 * {@link QVREventEntry#setEventPrototype}/{@link QVREventEntry#isPermissible()}. Every returned
 * entry is tagged as a Center log.
 */
public final class CenterLogApi {

    private static final String TAG = "CenterLogApi: ";
    private static final int TIMEOUT_MS = 15_000;

    private CenterLogApi() {
    }

    /**
     * Synchronous log query — call on a background thread (it performs network I/O).
     * {@code start_time}, {@code end_time}, {@code content}, {@code event_id} and {@code sub_type}
     * are sent when present; {@code global_channel_id} is used as a final per-item filter.
     *
     * @param server      the Center account entry
     * @param accessToken the Center access token
     * @return parsed entries, or {@code null} on HTTP / network failure
     */
    public static ArrayList<QVREventEntry> queryLogs(QCL_Server server, String accessToken,
                                                     Map<String, String> params, int maxResults) {
        if (server == null) return null;
        if (accessToken == null || accessToken.isEmpty()) return null;
        String baseUrl = CenterStreamUrls.resolveCenterHostUrl(server);
        if (baseUrl == null || baseUrl.isEmpty()) return null;
        try {
            String jws = "QNAP_JWS " + accessToken;
            String encoded = URLEncoder.encode(jws, "UTF-8");
            String reqUrl = baseUrl + "/qvrcenter/logs/logs?qvrcenter_token=" + encoded;
            StringBuilder body = new StringBuilder();
            // A fixed first page, newest first. Paging is not exposed.
            body.append("col=local_center&sort_field=time&dir=DESC&start=0&mode=1");
            // maxResults is sent as given and caps the server reply before the channel filter
            // runs.
            body.append("&max_results=").append(maxResults);
            appendParam(body, params, "start_time");
            appendParam(body, params, "end_time");
            appendParam(body, params, "content");
            appendParam(body, params, "event_id");
            appendParam(body, params, "sub_type");

            URI targetUri = URI.create(reqUrl);
            QtsHttpSession session = new QtsHttpSession();
            session.setHostName(targetUri.getHost());
            session.setTimeOutMilliseconds(TIMEOUT_MS);
            session.setServerID(server.getUniqueID());
            session.setIsKeepCertificate(true);
            session.setSecureConnection("https".equalsIgnoreCase(targetUri.getScheme()));
            QtsHttpResponse resp = QtsHttpConnection.doPost(session, reqUrl, body.toString(),
                    new QtsHttpCancelController());
            int code = (resp != null) ? resp.getResponseCode() : -1;
            if (code < 200 || code >= 300) {
                DebugLog.log(TAG + "HTTP failure (code=" + code + ")");
                return null;
            }
            String json = (resp != null) ? resp.getContent() : null;
            if (json == null || json.isEmpty()) {
                DebugLog.log(TAG + "empty response (code=" + code + ")");
                return null;
            }
            ArrayList<QVREventEntry> parsed = parseLogItems(json);
            // global_channel_id is never sent to the server. Filtering happens here after
            // max_results, so fewer than maxResults entries can come back.
            String allowedChannel = (params != null) ? params.get("global_channel_id") : null;
            return onlyChannels(parsed, allowedChannel);
        } catch (Exception e) {
            DebugLog.log(TAG + "queryLogs error " + SensitiveUrlSanitizer.sanitize(String.valueOf(e)));
            return null;
        }
    }

    private static void appendParam(StringBuilder body, Map<String, String> params, String key) {
        if (params == null) return;
        String value = params.get(key);
        // Missing or empty values are left out. A present value is appended exactly as given, with
        // no encoding here.
        if (value != null && !value.isEmpty()) body.append('&').append(key).append('=').append(value);
    }

    static Set<String> channelScope(String channelIds) {
        Set<String> allowed = new HashSet<>();
        // Blank pieces and surrounding spaces are dropped: "3, 5,,7" gives {3, 5, 7}.
        if (channelIds != null) for (String id : channelIds.split(",")) { if (!id.trim().isEmpty()) allowed.add(id.trim()); }
        return allowed;
    }

    /** Per-item filter for a comma-separated channel id list. A null/empty scope is unrestricted. */
    static ArrayList<QVREventEntry> onlyChannels(ArrayList<QVREventEntry> items, String channelIds) {
        Set<String> allowed = channelScope(channelIds);
        // With no scope the same list instance comes back. A null list stays null.
        if (items == null || allowed.isEmpty()) return items;
        ArrayList<QVREventEntry> filtered = new ArrayList<>();
        for (QVREventEntry entry : items) if (entry != null && entry.isOnChannel(allowed)) filtered.add(entry);
        DebugLog.log(TAG + "channel scope " + allowed.size() + ": kept " + filtered.size()
                + "/" + items.size());
        return filtered;
    }

    /** Converts items[] into entries, tags every entry as Center-sourced and drops
     *  non-permissible entries. */
    private static ArrayList<QVREventEntry> parseLogItems(String json) {
        ArrayList<QVREventEntry> out = new ArrayList<>();
        try {
            JSONArray items = new JSONObject(json).optJSONArray("items");
            if (items == null) {
                DebugLog.log(TAG + "no items[] in response");
                return out;
            }
            for (int i = 0; i < items.length(); i++) {
                JSONObject proto = items.optJSONObject(i);
                if (proto == null) continue;
                QVREventEntry entry = new QVREventEntry();
                entry.setEventPrototype(CommonFunctions.jsonToMap(proto.toString()));
                // The receive time is the local parse time, not the event time.
                entry.setReceiveTime(System.currentTimeMillis());
                entry.setCenterLog(true);
                // Non-permissible entries are dropped, so the result can be shorter than items[].
                if (entry.isPermissible()) out.add(entry);
            }
            DebugLog.log(TAG + "parsed items=" + items.length() + " kept=" + out.size());
            return out;
        } catch (Exception e) {
            DebugLog.log(TAG + "parse error " + e);
            // A parse error returns the entries converted so far, not null. queryLogs then treats
            // the call as a success.
            return out;
        }
    }
}
