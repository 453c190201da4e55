/*
 * Enables a share link for one channel over HTTP or RTSP and reports the server's reply to the
 * caller. The constructor fires onPreExecute right away. doWork calls the station API matching
 * mIsHttp and tags the reply with its protocol. onDone and onError then call
 * notifyEnableShareLinkTask, onPostExecute and notifyTaskComplete in that order. The caller's flag
 * for sharing after the task ends travels with the task.
 */
package com.zendavel.qvr.qvrasynctask;

import com.zendavel.qvr.async.QVRRequest;
import com.zendavel.qvr.async.QVRRequestCallback;
import com.zendavel.qvr.common.QVRStationAPI;

import java.util.HashMap;
import java.util.Map;

public class EnableShareLinkTask extends QVRRequest<Map<String, Object>> {

    private final QVRStationAPI mQVRStationAPI;

    private final EnableShareLinkTaskInterface mCallback;

    private final String mGUID;

    private final boolean mIsHttp;

    private final Map<String, String> mParams;
    /**
     * Starts as an empty map, so the callback never receives null, even after an error or a null
     * reply.
     */
    private Map<String, Object> mResult = new HashMap<>();

    private boolean mIsShareAfterTaskEnd = false;

    public boolean isShareAfterTaskEnd()
    {
        return mIsShareAfterTaskEnd;
    }

    public String getGUID()
    {
        return mGUID;
    }

    public void setShareAfterTaskEnd(boolean isShareAfterTaskEnd)
    {
        this.mIsShareAfterTaskEnd = isShareAfterTaskEnd;
    }

    public EnableShareLinkTask(QVRStationAPI qvrStationAPI, String GUID, boolean isHttp, Map<String, String> params, EnableShareLinkTaskInterface callback) {

        mQVRStationAPI = qvrStationAPI;
        mCallback = callback;

        mGUID = GUID;
        mIsHttp = isHttp;
        mParams = params;
        if (null != mCallback) {
            // Runs on the thread that builds the task, before the task is started.
            mCallback.onPreExecute(this);
        }
    }

    @Override
    protected Map<String, Object> doWork() {
        // No API object or an empty GUID yields a null result, and onDone then keeps the empty
        // map.
        if (null == mQVRStationAPI || mGUID.isEmpty()) {
            return null;
        }

        Map<String, Object> result =  mIsHttp ? mQVRStationAPI.enableShareLink(mGUID, mParams) : mQVRStationAPI.enableRTSPShareLink(mGUID, mParams);
        if (null != result) {
            // The protocol key lets one handler tell an HTTP link from an RTSP one.
            result.put("protocol", (mIsHttp) ? "http" : "rtsp");
        }

        return result;
    }

    @Override
    protected void onDone(Map<String, Object> result) {
        if (null != result) {
            mResult = result;
        }

        if (null != mCallback) {
            // The data arrives first, then onPostExecute, then the generic completion signal.
            mCallback.notifyEnableShareLinkTask(mResult, this);
            mCallback.onPostExecute(this);
            mCallback.notifyTaskComplete(this);
        }
    }

    @Override
    protected void onError(final Exception e)
    {
        super.onError(e);
        if (null != mCallback) {
            // On error mResult is usually still the empty map, so handlers must cope with missing
            // keys.
            mCallback.notifyEnableShareLinkTask(mResult, this);
            mCallback.onPostExecute(this);
            mCallback.notifyTaskComplete(this);
        }
    }

    public interface EnableShareLinkTaskInterface extends QVRRequestCallback {
        void onPreExecute(EnableShareLinkTask task);
        void onPostExecute(EnableShareLinkTask task);
        void notifyEnableShareLinkTask(Map<String, Object> data, EnableShareLinkTask task);
    }
}
