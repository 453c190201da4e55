/*
 * Background request that turns off one share link, identified by a GUID, over either the HTTP or
 * the RTSP station call. It marks the reply with the protocol used. Its callback gets a
 * pre-execute hook at construction time. After the request ends, whether it succeeded or failed,
 * the callback gets the result map, then a post-execute hook, then completion, in that order.
 */
package com.zendavel.qvr.qvrasynctask;

import com.zendavel.qvr.async.QVRRequest;
import com.zendavel.qvr.async.QVRRequestCallback;
import com.zendavel.qvr.common.QVRStationAPI;

import java.util.HashMap;
import java.util.Map;

public class DisableShareLinkTask extends QVRRequest<Map<String, Object>> {
    private final QVRStationAPI mQVRStationAPI;
    private final DisableShareLinkTaskInterface mCallback;
    private final String mGUID;
    private final boolean mIsHttp;
    private Map<String, Object> mResult = new HashMap<>();

    public DisableShareLinkTask(QVRStationAPI qvrStationAPI, String guid, boolean isHttp, DisableShareLinkTaskInterface callback) {
        mQVRStationAPI = qvrStationAPI;
        mCallback = callback;
        mGUID = guid;
        mIsHttp = isHttp;

        // onPreExecute fires during construction, before doWork, so the callback sees the task
        // before it runs.
        if(mCallback != null) {
            mCallback.onPreExecute(this);
        }
    }

    @Override
    protected Map<String, Object> doWork() {
        // An empty GUID skips the network call, and the callback later gets the empty starting
        // map.
        if(mQVRStationAPI == null || mGUID.isEmpty())
            return null;

        Map<String, Object> result = null;

        if(mIsHttp)
            result = mQVRStationAPI.disableShareLink(mGUID);
        else
            result = mQVRStationAPI.disableRTSPShareLink(mGUID);

        if(result != null) {
            // The protocol tag tells the callback which of the two disable calls produced this
            // reply.
            result.put("protocol", mIsHttp ? "http" : "rtsp");
        }

        return result;
    }

    @Override
    protected void onDone(Map<String, Object> result) {
        if(result != null) {
            mResult = result;
        }

        if(mCallback != null) {
            mCallback.notifyDisableShareLinkTask(mResult, this);
            mCallback.onPostExecute(this);
            mCallback.notifyTaskComplete(this);
        }
    }

    @Override
    protected void onError(Exception e) {
        super.onError(e);

        if(mCallback != null) {
            // On failure, the callback still gets mResult, which is the empty starting map unless
            // an earlier result replaced it.
            mCallback.notifyDisableShareLinkTask(mResult, this);
            mCallback.onPostExecute(this);
            mCallback.notifyTaskComplete(this);
        }
    }

    public interface DisableShareLinkTaskInterface extends QVRRequestCallback {
        void onPreExecute(DisableShareLinkTask task);
        void notifyDisableShareLinkTask(Map<String, Object> result, DisableShareLinkTask task);
        void onPostExecute(DisableShareLinkTask task);
    }
}
