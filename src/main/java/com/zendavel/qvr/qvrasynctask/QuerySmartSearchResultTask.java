/*
 * Fetches the result of one smart search task, given by taskID, from either the center service or
 * a station. doWork picks the source on each run: with an active center login it asks
 * CenterSmartSearchApi using the center autonomy id, otherwise the station API, and with neither
 * it returns null. onDone keeps a non-null result for getResult. onDone and onError both only
 * signal completion, so callers read the map through getResult afterwards.
 */
package com.zendavel.qvr.qvrasynctask;

import com.zendavel.qvr.async.QVRRequest;
import com.zendavel.qvr.async.QVRRequestCallback;
import com.zendavel.qvr.center.CenterSessionStore;
import com.zendavel.qvr.center.CenterSmartSearchApi;
import com.zendavel.qvr.common.QVRStationAPI;

import java.util.HashMap;
import java.util.Map;

public class QuerySmartSearchResultTask extends QVRRequest<Map<String, Object>> {
    /**
     * Empty until a non-null result arrives, so getResult returns an empty map, not null, after an
     * error or a null reply.
     */
    private Map<String, Object> mResult = new HashMap<>();
    private final QVRStationAPI mQVRStationAPI;
    private final QVRRequestCallback mCallback;
    private final String mTaskID;
    private final String mCenterAutonomyId;


    /**
     * The public constructor passes a null center id; onCenterSub passes a null station API.
     */
    private QuerySmartSearchResultTask(QVRStationAPI qvrStationAPI,
                                       String centerAutonomyId,
                                       QVRRequestCallback callback,
                                       String taskID) {
        mQVRStationAPI = qvrStationAPI;
        mCenterAutonomyId = centerAutonomyId;
        mCallback = callback;
        mTaskID = taskID;
    }

    public QuerySmartSearchResultTask(QVRStationAPI QVRStationAPI, QVRRequestCallback callback, String taskID) {
        this(QVRStationAPI, null, callback, taskID);
    }

    public static QuerySmartSearchResultTask onCenterSub(String centerAutonomyId, QVRRequestCallback callback, String taskID) {
        return new QuerySmartSearchResultTask(null, centerAutonomyId, callback, taskID);
    }

    @Override
    protected Map<String, Object> doWork() {
        // The login is checked when the task runs, not when it is built. While a center session is
        // active this branch is taken whichever constructor was used, and a task from the public
        // constructor then passes a null autonomy id.
        if (CenterSessionStore.isLoggedIn()) {
            return CenterSmartSearchApi.getResult(mCenterAutonomyId, mTaskID);
        }
        else if (mQVRStationAPI != null){
            return mQVRStationAPI.QuerySmartSearchResult(mTaskID);
        }
        else {
            return null;
        }
    }

    @Override
    protected void onDone(Map<String, Object> result) {
        if (result != null)
            mResult = result;
        if(mCallback != null){
            mCallback.notifyTaskComplete(this);
        }
    }

    @Override
    protected void onError(Exception e) {
        super.onError(e);
        if(mCallback != null){
            mCallback.notifyTaskComplete(this);
        }
    }

    public Map<String, Object> getResult(){
        return mResult;
    }
}
