/*
 * Sends smart-search (IVA) CGI requests to the autonomy found by key and turns each JSON reply
 * into a map. The read queries go through the shared get helper and CenterCgi.get, while doAction
 * and createTask call CenterCgi.once, with createTask passing the JSON as the request body. Every
 * reply passes through parse, so callers get null for a missing, empty or unparsable answer.
 */
package com.zendavel.qvr.center;

import com.zendavel.qvr.common.CommonFunctions;
import com.lanmetro.debugtools.DebugLog;

import java.util.Map;

/**
 * Center mode proxy for IVA commands ({@code smartSearch.cgi}).
 */
public final class CenterSmartSearchApi
{
    private static final String TAG = "CenterSmartSearchApi: ";
    static final String CGI = "/apis/smartSearch.cgi";

    private CenterSmartSearchApi()
    {
    }

    public static Map<String, Object> getIvaInfo(String autonomyKey)
    {
        return get(autonomyKey, "act=getIvaInfo");
    }

    public static Map<String, Object> getTaskList(String autonomyKey)
    {
        return get(autonomyKey, "act=getTaskList");
    }

    public static Map<String, Object> getResult(String autonomyKey, String taskId)
    {
        return get(autonomyKey, resultQuery(taskId));
    }

    public static Map<String, Object> doAction(String autonomyKey, String taskId, String action)
    {
        String query = actionQuery(taskId, action);
        // The autonomy lookup result is passed on without the null check that get performs.
        CenterAutonomy autonomy = CenterTopology.findAutonomyByKey(autonomyKey);
        return parse(query, CenterCgi.once(autonomy, CGI, query, null));
    }

    public static Map<String, Object> createTask(String autonomyKey, String json)
    {
        String query = "act=createTask";
        CenterAutonomy autonomy = CenterTopology.findAutonomyByKey(autonomyKey);
        return parse(query, CenterCgi.once(autonomy, CGI, query, json));
    }

    static String resultQuery(String taskId)
    {
        // The task id is URL-encoded, so an id containing & or = cannot split the query into extra
        // parameters.
        return "act=getResult&id=" + CenterJson.urlEncode(taskId);
    }

    static String actionQuery(String taskId, String action)
    {
        // The id comes before act here, the reverse of the order in resultQuery, and both values
        // are encoded.
        return "id=" + CenterJson.urlEncode(taskId) + "&act=" + CenterJson.urlEncode(action);
    }

    private static Map<String, Object> get(String autonomyKey, String query)
    {
        CenterAutonomy autonomy = CenterTopology.findAutonomyByKey(autonomyKey);
        // An unknown key returns null without sending any request.
        if (autonomy == null) return null;
        return parse(query, CenterCgi.get(autonomy, CGI, query, null));
    }

    private static Map<String, Object> parse(String query, CenterCgi.Result result)
    {
        if (result == null || result.body == null || result.body.isEmpty()) {
            // A null result is logged with code -1.
            DebugLog.log(TAG + query + " no answer (code=" + (result != null ? result.code : -1) + ")");
            return null;
        }
        try {
            return CommonFunctions.jsonToMap(result.body);
        } catch (Exception e) {
            DebugLog.log(TAG + query + " unparsable answer (code=" + result.code + ")");
            return null;
        }
    }
}
