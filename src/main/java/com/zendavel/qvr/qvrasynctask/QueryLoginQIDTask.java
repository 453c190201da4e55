/*
 * Asks a station API for the login QID, passing the inherited mControl, and keeps the answer for
 * the listener. The listener gets notifyTaskComplete after both success and error. getRequestID
 * hands back the ID given to the constructor, so a caller can match the finished task to its
 * request.
 */
package com.zendavel.qvr.qvrasynctask;

import com.zendavel.qvr.async.QVRRequest;
import com.zendavel.qvr.async.QVRRequestCallback;
import com.zendavel.qvr.common.QVRStationAPI;

public class QueryLoginQIDTask extends QVRRequest<String> {

    private final QVRStationAPI mQVRStationAPI;
    private final QVRRequestCallback mCallback;
    private final int mRequestID;
    /**
     * Stays "" when the station is null, the call returns null or an error occurs, so getLoginQID
     * never returns null.
     */
    private String mLoginQID = "";

    public QueryLoginQIDTask(QVRStationAPI QVRStationAPI, QVRRequestCallback callback, int requestID)
    {
        mQVRStationAPI = QVRStationAPI;
        mCallback = callback;
        mRequestID = requestID;
    }

    @Override
    protected String doWork() {
        if ( null == mQVRStationAPI )
            return null;
        return mQVRStationAPI.queryLoginQID(mControl);
    }

    @Override
    protected void onDone(String result) {

        if ( null != result )
            mLoginQID = result;

        if ( null != mCallback )
            mCallback.notifyTaskComplete(QueryLoginQIDTask.this);

    }

    @Override
    protected void onError(Exception e) {
        super.onError(e);

        if ( null != mCallback )
            mCallback.notifyTaskComplete(QueryLoginQIDTask.this);
    }

    public String getLoginQID()
    {
        return mLoginQID;
    }
    public int getRequestID()
    {
        return mRequestID;
    }
}
