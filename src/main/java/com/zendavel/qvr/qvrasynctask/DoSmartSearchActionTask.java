package com.zendavel.qvr.qvrasynctask;

import com.zendavel.qvr.async.QVRRequest;
import com.zendavel.qvr.async.QVRRequestCallback;
import com.zendavel.qvr.center.CenterSessionStore;
import com.zendavel.qvr.center.CenterSmartSearchApi;
import com.zendavel.qvr.common.QVRStationAPI;

import java.util.HashMap;
import java.util.Map;

/**
 *  Async task to do a smart search action.
 */
public class DoSmartSearchActionTask extends QVRRequest<Map<String, Object>> {
    private final String mCenterAutonomyId; // null on NAS branch
    private final QVRRequestCallback mCallback;
    private final QVRStationAPI mQVRStationAPI;
    private final String mTaskID;
    private final String mAction;
    private Map<String, Object> mResult = new HashMap<>();

    /**
     * The public entry points set only one of api and centerAutonomyId; the other is null.
     */
    private DoSmartSearchActionTask(QVRStationAPI api, String centerAutonomyId, QVRRequestCallback callback, String taskID, String action) {
        this.mQVRStationAPI = api;
        this.mCenterAutonomyId = centerAutonomyId;
        this.mCallback = callback;
        this.mTaskID = taskID;
        this.mAction = action;
    }

    /** NAS-side constructor. Always uses the given NAS API at doWork() time. */
    public DoSmartSearchActionTask(QVRStationAPI api, QVRRequestCallback callback, String taskID, String action) {
        this(api, null, callback, taskID, action);
    }

    /** Centre-side factory — has no NAS API (uses CenterSmartSearchApi). */
    public static DoSmartSearchActionTask onCenterSub(String centerAutonomyId, QVRRequestCallback callback, String taskID, String action) {
        return new DoSmartSearchActionTask(null, centerAutonomyId, callback, taskID, action);
    }

    @Override
    protected Map<String, Object> doWork() {
        // The centre login is checked when the task runs, not when it is built. Only a task made
        // with onCenterSub takes this path, and only while a centre session exists.
        if (mCenterAutonomyId != null && CenterSessionStore.isLoggedIn()) {
            return CenterSmartSearchApi.doAction(mCenterAutonomyId, mTaskID, mAction);
        }
        // Tasks from onCenterSub have no NAS API, so without a centre session they return null and
        // mResult stays empty.
        if (mQVRStationAPI == null) {
            return null;
        }
        return mQVRStationAPI.DoSmartSearchAction(mTaskID,mAction);
    }

    @Override
    protected void onDone(Map<String, Object> result) {
        if (result != null) {
            mResult = result;
        }
        if (mCallback != null) {
            mCallback.notifyTaskComplete(this);
        }
    }

    @Override
    protected void onError(Exception error) {
        super.onError(error);
        if (mCallback != null) {
            mCallback.notifyTaskComplete(this);
        }
    }

    public Map<String, Object> getResult() {
        return mResult;
    }
}
