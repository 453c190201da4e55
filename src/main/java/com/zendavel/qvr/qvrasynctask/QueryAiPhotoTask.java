/*
 * Sends JPEG photo bytes with a command ID to AiAskByPhoto and keeps the response map. The command
 * ID is kept alongside, so after notifyTaskComplete a listener can match the result to its request
 * through getCommandId.
 */
package com.zendavel.qvr.qvrasynctask;

import com.zendavel.qvr.async.QVRRequest;
import com.zendavel.qvr.async.QVRRequestCallback;
import com.zendavel.qvr.common.QVRStationAPI;

import java.util.HashMap;
import java.util.Map;

public class QueryAiPhotoTask extends QVRRequest<Map<String, Object>> {
    private final QVRStationAPI mQVRStationAPI;
    private final QVRRequestCallback mCallback;
    private final byte[] mPhotoJpeg;
    private final String mCommandId;
    /**
     * Replaced only by a non-null response, so getResult returns an empty map rather than null on
     * an error or a skipped call.
     */
    private Map<String, Object> mResult = new HashMap<>();

    public QueryAiPhotoTask(byte[] photoJpeg, String commandID, QVRStationAPI qvrStationAPI, QVRRequestCallback callback) {
        mQVRStationAPI = qvrStationAPI;
        mCallback = callback;
        mPhotoJpeg = photoJpeg;
        mCommandId = commandID;
    }

    @Override
    protected Map<String, Object> doWork() {
        // A null photo skips the request entirely; onDone then gets null and the result stays an
        // empty map.
        if (mQVRStationAPI == null || mPhotoJpeg == null) {
            return null;
        }

        return mQVRStationAPI.AiAskByPhoto(mPhotoJpeg, mCommandId);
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
    public String getCommandId() { return mCommandId; }
}
