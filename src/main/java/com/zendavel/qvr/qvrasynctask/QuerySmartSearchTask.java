/*
 * Fetches the list of smart search tasks from either the center service or a station. doWork
 * chooses on each run: with an active center login it asks CenterSmartSearchApi for the autonomy
 * id's task list, otherwise the station API, and with neither it returns null. onDone keeps a
 * non-null result, and both onDone and onError then only tell the callback the task is complete,
 * so the map is read through getResult.
 */
package com.zendavel.qvr.qvrasynctask;

import com.zendavel.qvr.async.QVRRequest;
import com.zendavel.qvr.async.QVRRequestCallback;
import com.zendavel.qvr.center.CenterSessionStore;
import com.zendavel.qvr.center.CenterSmartSearchApi;
import com.zendavel.qvr.common.QVRStationAPI;

import java.util.HashMap;
import java.util.Map;

public class QuerySmartSearchTask extends QVRRequest<Map<String, Object>> {
    /**
     * Empty map by default, so getResult never returns null, even after onError.
     */
    private Map<String, Object> mResult = new HashMap<>();
    private final QVRStationAPI mQVRStationAPI;
    private final QVRRequestCallback mCallback;
    private final String mCenterAutonomyId;

    /**
     * Only one source is filled in: the public constructor leaves the center id null, and
     * onCenterSub leaves the station API null.
     */
    private QuerySmartSearchTask(QVRStationAPI qvrStationAPI,
                                 String centerAutonomyId,
                                 QVRRequestCallback callback) {
        mQVRStationAPI = qvrStationAPI;
        mCenterAutonomyId = centerAutonomyId;
        mCallback = callback;
    }

    public QuerySmartSearchTask(QVRStationAPI QVRStationAPI, QVRRequestCallback callback) {
        this(QVRStationAPI, null, callback);
    }

    public static QuerySmartSearchTask onCenterSub(String centerAutonomyId, QVRRequestCallback callback) {
        return new QuerySmartSearchTask(null, centerAutonomyId, callback);
    }

    @Override
    protected Map<String, Object> doWork() {
        // The center branch is taken whenever a center session exists, even for a task built with
        // a station API.
        if (CenterSessionStore.isLoggedIn()) {
            return CenterSmartSearchApi.getTaskList(mCenterAutonomyId);
        }
        else if (mQVRStationAPI != null){
            return mQVRStationAPI.QuerySmartSearchTask();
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
