/*
 * Fetches QTS system info from a station API, passing the inherited mControl, and keeps it for
 * getQTSSystemInfo. The listener gets notifyTaskComplete after both success and error.
 */
package com.zendavel.qvr.qvrasynctask;

import com.zendavel.qvr.async.QVRRequest;
import com.zendavel.qvr.async.QVRRequestCallback;
import com.zendavel.qvr.common.QVRStationAPI;

import java.util.Map;

public class QueryQTSSystemInfoTask extends QVRRequest<Map<String, Object>> {

    private final QVRStationAPI mQVRStationAPI;
    private final QVRRequestCallback mCallback;

    /**
     * Unlike the other tasks this starts as null and is set only by a non-null result.
     * getQTSSystemInfo therefore returns null until a fetch succeeds, and stays null after an
     * error or when there is no station.
     */
    private Map<String, Object> mQTSSystemInfo = null;

    public QueryQTSSystemInfoTask(QVRStationAPI QVRStationAPI, QVRRequestCallback callback) {
        mQVRStationAPI = QVRStationAPI;
        mCallback = callback;
    }

    @Override
    protected Map<String, Object> doWork() {

        if ( null == mQVRStationAPI )
            return null;
        return mQVRStationAPI.getQTSSystemInfo(mControl);
    }

    @Override
    protected void onDone(Map<String, Object> result) {

        if ( null != result )
            mQTSSystemInfo = result;

        if ( null != mCallback ) {
            mCallback.notifyTaskComplete(QueryQTSSystemInfoTask.this);
        }
    }

    @Override
    protected void onError(Exception e) {
        super.onError(e);

        if ( null != mCallback ) {
            mCallback.notifyTaskComplete(QueryQTSSystemInfoTask.this);
        }
    }

    public Map<String, Object> getQTSSystemInfo()
    {
        return mQTSSystemInfo;
    }

}
