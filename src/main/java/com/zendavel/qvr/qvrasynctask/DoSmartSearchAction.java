/*
 * Runs a smart-search query through the given station API in the background and passes the task to
 * the callback when it finishes or fails; the reply is read through getResult.
 */
package com.zendavel.qvr.qvrasynctask;

import com.zendavel.qvr.async.QVRRequest;
import com.zendavel.qvr.async.QVRRequestCallback;
import com.zendavel.qvr.common.QVRStationAPI;

import java.util.HashMap;
import java.util.Map;

public class DoSmartSearchAction extends QVRRequest<Map<String, Object>> {
    private final QVRRequestCallback mCallback;
    private final QVRStationAPI mQVRStationAPI;
    private Map<String, Object> mResult = new HashMap<>();

    public DoSmartSearchAction(QVRStationAPI api, QVRRequestCallback callback) {
        this.mQVRStationAPI = api;
        this.mCallback = callback;
    }

    @Override
    protected Map<String, Object> doWork() {
        if (mQVRStationAPI == null) {
            return null;
        }
        return mQVRStationAPI.QuerySmartSearchTask();
    }

    @Override
    protected void onDone(Map<String, Object> result) {
        // A null API or a null reply keeps mResult as the empty map, so getResult never returns
        // null.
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
