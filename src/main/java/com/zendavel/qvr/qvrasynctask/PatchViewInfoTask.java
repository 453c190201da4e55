/*
 * Sends a QMatrixViewInfo to the station through patchViewInfo and stores the response map for
 * reading after notifyTaskComplete. A missing API object or view info skips the call, and an error
 * leaves the stored map untouched.
 */
package com.zendavel.qvr.qvrasynctask;

import com.zendavel.qvr.async.QVRRequest;
import com.zendavel.qvr.async.QVRRequestCallback;
import com.zendavel.qvr.common.QVRStationAPI;
import com.zendavel.qvr.uicomponent.QMatrixViewInfo;

import java.util.HashMap;
import java.util.Map;

public class PatchViewInfoTask extends QVRRequest<Map<String, Object>> {
    private final QVRStationAPI mQVRStationAPI;
    private final QVRRequestCallback mCallback;
    private final QMatrixViewInfo mMatrixViewInfo;
    /**
     * Empty by default and overwritten only by a non-null response, so after a skipped call or an
     * error getResult yields an empty map, not null. The map alone does not tell those cases apart
     * from an empty reply.
     */
    private Map<String, Object> mResult = new HashMap<>();

    public PatchViewInfoTask(QMatrixViewInfo matrixViewInfo, QVRStationAPI qvrStationAPI, QVRRequestCallback callback) {
        mQVRStationAPI = qvrStationAPI;
        mCallback = callback;
        mMatrixViewInfo = matrixViewInfo;
    }

    @Override
    protected Map<String, Object> doWork() {
        if (mQVRStationAPI == null || mMatrixViewInfo == null) {
            return null;
        }

        return mQVRStationAPI.patchViewInfo(mMatrixViewInfo);
    }

    @Override
    protected void onDone(Map<String, Object> object) {
        if (object != null) {
            mResult = object;
        }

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

    public Map<String, Object> getResult() {
        return mResult;
    }
}
