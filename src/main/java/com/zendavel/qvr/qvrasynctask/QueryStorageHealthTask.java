/*
 * Asks the station API for storage health, passing the inherited mControl. The map is kept for
 * getStorageHealth, and the callback learns only that the task has finished, on success or error.
 */
package com.zendavel.qvr.qvrasynctask;

import com.zendavel.qvr.async.QVRRequest;
import com.zendavel.qvr.async.QVRRequestCallback;
import com.zendavel.qvr.common.QVRStationAPI;

import java.util.Map;

public class QueryStorageHealthTask extends QVRRequest<Map<String, Object>> {
    /**
     * Stays null until a non-null result arrives, so getStorageHealth returns null after an error,
     * a missing API or a null reply.
     */
    private Map<String, Object> mStorageHealth = null;
    private final QVRStationAPI mQVRStationAPI;
    private final QVRRequestCallback mCallback;

    public QueryStorageHealthTask(QVRStationAPI QVRStationAPI, QVRRequestCallback callback) {
        mQVRStationAPI = QVRStationAPI;
        mCallback = callback;
    }

    @Override
    protected Map<String, Object> doWork() {
        // Without an API the task returns null at once, and onDone leaves the field null.
        if (mQVRStationAPI == null)
            return null;
        else
            return mQVRStationAPI.getStorageHealth(mControl);
    }

    @Override
    protected void onDone(Map<String, Object> result) {
        if (result != null)
            mStorageHealth = result;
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

    public Map<String, Object> getStorageHealth(){
        return mStorageHealth;
    }
}
