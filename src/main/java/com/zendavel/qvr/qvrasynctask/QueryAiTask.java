/*
 * Queries metadata through QueryAiMetaData with a map the caller builds, and extracts the nested
 * "ReturnStatus" map. Unlike the sibling tasks, the result here tells outcomes apart. Null means
 * no API object, no response or an error. An empty map means a response arrived without a map
 * under that key.
 */
package com.zendavel.qvr.qvrasynctask;

import com.zendavel.qvr.async.QVRRequest;
import com.zendavel.qvr.async.QVRRequestCallback;
import com.zendavel.qvr.common.QVRStationAPI;

import java.util.HashMap;
import java.util.Map;

public class QueryAiTask extends QVRRequest<Map<String, Object>> {
    private final QVRStationAPI mQVRStationAPI;
    private final QVRRequestCallback mCallback;
    private final Map<String, Object> mSpData;
    private Map<String, Object> mResult = null;

    public QueryAiTask(QVRStationAPI qvrStationAPI, Map<String, Object> mapSpData, QVRRequestCallback callback) {
        mQVRStationAPI = qvrStationAPI;
        mCallback = callback;
        mSpData = mapSpData;
    }

    @Override
    protected Map<String, Object> doWork() {
        if (mQVRStationAPI == null) {
            return null;
        }

        Map<String, Object> responseSPQuery = mQVRStationAPI.QueryAiMetaData(mSpData);
        if (responseSPQuery == null) {
            return null;
        }

        // instanceof is also false for null, so a missing key and a non-map value both give an
        // empty map. For example, a response whose ReturnStatus is a string yields {}.
        if (!(responseSPQuery.get("ReturnStatus") instanceof Map)) {
            return new HashMap<>();
        }
        Map<String, Object> metadataInfo = (Map<String, Object>) responseSPQuery.get("ReturnStatus");
        return metadataInfo;
    }

    @Override
    protected void onDone(Map<String, Object> object) {
        mResult = object;
        if (mCallback != null) {
            mCallback.notifyTaskComplete(this);
        }
    }

    @Override
    protected void onError(Exception e) {
        super.onError(e);
        mResult = null;
        if (mCallback != null) {
            mCallback.notifyTaskComplete(this);
        }
    }

    public Map<String, Object> getResult() {
        return mResult;
    }
}
