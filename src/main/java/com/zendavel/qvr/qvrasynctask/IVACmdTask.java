/*
 * Sends one command through QVRStationAPI.IVACmd, identified by command, subject name and method
 * with a map body, and keeps the returned map. The callback carries no data. Once
 * notifyTaskComplete fires, a listener reads getResult and getCmd on the task, which lets one
 * shared callback tell commands apart.
 */
package com.zendavel.qvr.qvrasynctask;

import com.zendavel.qvr.async.QVRRequest;
import com.zendavel.qvr.async.QVRRequestCallback;
import com.zendavel.qvr.common.QVRStationAPI;

import java.util.HashMap;
import java.util.Map;

public class IVACmdTask extends QVRRequest<Map<String, Object>> {
    private final QVRStationAPI mQVRStationAPI;
    private final QVRRequestCallback mCallback;
    private final String mCmd;
    private final String mSubjectName;
    private final Map<String, Object> mBody;
    /**
     * Starts as an empty map and is replaced only by a non-null response, so getResult never
     * returns null, even after an error or with no API object.
     */
    private Map<String, Object> mResult = new HashMap<>();
    private final String mMethod;

    public IVACmdTask(String cmd, String subjectName, String method, Map<String, Object> body, QVRStationAPI qvrStationAPI, QVRRequestCallback callback) {
        mQVRStationAPI = qvrStationAPI;
        mCallback = callback;
        mCmd = cmd;
        mSubjectName = subjectName;
        mMethod = method;
        mBody = body;
    }

    @Override
    protected Map<String, Object> doWork() {
        if (mQVRStationAPI == null) {
            return null;
        }
        return mQVRStationAPI.IVACmd(mCmd, mSubjectName, mMethod, mBody);
    }

    @Override
    protected void onDone(Map<String, Object> s) {
        if (s != null) {
            mResult = s;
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

    public Map<String, Object> getResult() { return mResult; }
    public String getCmd() { return mCmd; }
}
