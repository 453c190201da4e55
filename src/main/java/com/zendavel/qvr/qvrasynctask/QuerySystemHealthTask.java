/*
 * Asks the station API for system health, passing the inherited mControl. The SysHealthInfo is
 * kept for getSystemHealth, and the callback hears only that the task has completed, on success or
 * error.
 */
package com.zendavel.qvr.qvrasynctask;

import com.zendavel.qdk.qtshttpapi.nassystem.SysHealthInfo;
import com.zendavel.qvr.async.QVRRequest;
import com.zendavel.qvr.async.QVRRequestCallback;
import com.zendavel.qvr.common.QVRStationAPI;

public class QuerySystemHealthTask extends QVRRequest<SysHealthInfo> {
    /**
     * Null until a non-null result arrives, so getSystemHealth returns null after an error, a
     * missing API or a null reply.
     */
    private SysHealthInfo mSystemHealth = null;
    private final QVRStationAPI mQVRStationAPI;
    private final QVRRequestCallback mCallback;

    public QuerySystemHealthTask(QVRStationAPI QVRStationAPI, QVRRequestCallback callback) {
        mQVRStationAPI = QVRStationAPI;
        mCallback = callback;
    }

    @Override
    protected SysHealthInfo doWork() {
        // With no API no request is made, and the result stays null.
        if (mQVRStationAPI == null)
            return null;
        else
            return mQVRStationAPI.getSystemHealth(mControl);
    }

    @Override
    protected void onDone(SysHealthInfo result) {
        if (result != null)
            mSystemHealth = result;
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

    public SysHealthInfo getSystemHealth(){
        return mSystemHealth;
    }
}
