/*
 * Calls logout on the supplied QVRStationAPI and then reports completion to the callback, whether
 * logout returned or threw. With a null API object nothing is logged out, but completion is still
 * reported.
 */
package com.zendavel.qvr.qvrasynctask;

import com.zendavel.qvr.async.QVRRequest;
import com.zendavel.qvr.async.QVRRequestCallback;
import com.zendavel.qvr.common.QVRStationAPI;

public class QVRServiceLogoutTask extends QVRRequest<Void> {
    private final QVRStationAPI mQVRStationAPI;
    private final QVRRequestCallback mCallback;

    public QVRServiceLogoutTask(QVRStationAPI qvrStationAPI, QVRRequestCallback callback) {
        mQVRStationAPI = qvrStationAPI;
        mCallback = callback;
    }

    @Override
    protected Void doWork() {
        if (mQVRStationAPI != null) {
            mQVRStationAPI.logout();
        }
        return null;
    }

    @Override
    protected void onDone(Void v) {
        if (mCallback != null) {
            mCallback.notifyTaskComplete(this);
        }
    }

    @Override
    protected void onError(Exception e) {
        super.onError(e);
        if (mCallback != null) {
            mCallback.notifyTaskComplete(this);
        }
    }
}
