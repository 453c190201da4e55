/*
 * Fetches the share-link status for one GUID, using the station's HTTP or RTSP query as chosen by
 * the isHttp flag, and adds a "protocol" entry of "http" or "rtsp" to the returned map. doWork
 * runs the query. onDone keeps a non-null result, then tells the callback the status and that the
 * task is complete. onError sends the same two notices with whatever mResult holds, which is an
 * empty map if no result was ever kept.
 */
package com.zendavel.qvr.qvrasynctask;

import com.zendavel.qvr.async.QVRRequest;
import com.zendavel.qvr.async.QVRRequestCallback;
import com.zendavel.qvr.common.QVRStationAPI;

import java.util.HashMap;
import java.util.Map;

public class QueryShareLinkStatusTask extends QVRRequest<Map<String, Object>> {
    public interface QueryShareLinkStatusInterface extends QVRRequestCallback {
        void notifyShareLinkStatus(Map<String, Object> result, QueryShareLinkStatusTask task);
    }

    /**
     * Starts as an empty map, so notifyShareLinkStatus gets a map rather than null after an error
     * or a null query result.
     */
    private Map<String, Object> mResult = new HashMap<>();
    private final QVRStationAPI mQVRStationAPI;
    private final QueryShareLinkStatusInterface mCallback;
    private final String mGUID;
    private final boolean mIsHttp;
    private String mCommand = "";

    public QueryShareLinkStatusTask(QVRStationAPI QVRStationAPI, String GUID, boolean isHttp, QueryShareLinkStatusInterface callback) {
        mQVRStationAPI = QVRStationAPI;
        mCallback = callback;
        mGUID = GUID;
        mIsHttp = isHttp;
    }

    @Override
    protected Map<String, Object> doWork() {
        // With no API, or a null or empty GUID, no query is made, and onDone reports the empty
        // map.
        if (mQVRStationAPI == null || mGUID == null || mGUID.isEmpty())
            return null;
        else {
            Map<String, Object> res = mIsHttp ? mQVRStationAPI.getShareLinkStatus(mGUID) : mQVRStationAPI.getRTSPShareLinkStatus(mGUID);
            // The tag is added only to a real map; a null reply passes through unchanged.
            if (res != null)
                res.put("protocol", mIsHttp ? "http" : "rtsp");
            return res;
        }
    }

    @Override
    protected void onDone(Map<String, Object> result) {
        // A null result keeps the existing map instead of overwriting it with null.
        if (result != null)
            mResult = result;
        if(mCallback != null){
            // The status notice comes before the completion notice here and in onError.
            mCallback.notifyShareLinkStatus(mResult, this);
            mCallback.notifyTaskComplete(this);
        }
    }

    @Override
    protected void onError(Exception e) {
        super.onError(e);
        if(mCallback != null){
            mCallback.notifyShareLinkStatus(mResult, this);
            mCallback.notifyTaskComplete(this);
        }
    }

    public String getCommand() {
        return mCommand;
    }

    public void setCommand(String command) {
        mCommand = command;
    }
}
