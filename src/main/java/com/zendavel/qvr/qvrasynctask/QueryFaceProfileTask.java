/*
 * Fetches one face profile by ID, from a center target when withCenter was called before the run,
 * else from a station API. doWork picks the source and onDone stores a non-null result. Both
 * onDone and onError call notifyTaskComplete, after which the listener reads getResult.
 * getFaceProfileID returns the ID the task was built with, so one listener serving several tasks
 * can tell which profile a result belongs to.
 */
package com.zendavel.qvr.qvrasynctask;

import com.zendavel.qvr.async.QVRRequest;
import com.zendavel.qvr.async.QVRRequestCallback;
import com.zendavel.qvr.center.CenterAutonomy;
import com.zendavel.qvr.center.CenterFaceProfileApi;
import com.zendavel.qvr.center.CenterFaceProfileTarget;
import com.zendavel.qvr.common.QVRStationAPI;
import com.lanmetro.common.library.datastruct.QCL_Server;

import java.util.HashMap;
import java.util.Map;

public class QueryFaceProfileTask extends QVRRequest<Map<String, Object>> {

    private final QVRStationAPI mQVRStationAPI;
    private final QVRRequestCallback mCallback;
    private final String mFaceProfileID;
    private final String mSubName;

    private CenterFaceProfileTarget mCenter;
    /**
     * Starts as an empty map and is replaced only by a non-null result, so getResult never returns
     * null; an empty map means nothing was fetched.
     */
    private Map<String, Object> mResult = new HashMap<>();

    public QueryFaceProfileTask(String faceProfileID, String subName, QVRStationAPI QVRStationAPI, QVRRequestCallback callback)
    {
        mQVRStationAPI = QVRStationAPI;
        mCallback = callback;
        mFaceProfileID = faceProfileID;
        mSubName = subName;
    }

    public QueryFaceProfileTask withCenter(CenterFaceProfileTarget center)
    {
        mCenter = center;
        return this;
    }

    @Override
    protected Map<String, Object> doWork() {

        if ( mCenter != null )
        {
            QCL_Server server = mCenter.centerServer;
            CenterAutonomy sub = mCenter.autonomy;
            // The profile ID is passed as given on both paths; only the sub name turns into ""
            // when null, and only here.
            return CenterFaceProfileApi.getFaceProfile(server, sub, mFaceProfileID, mSubName != null ? mSubName:"");
        }

        if ( null == mQVRStationAPI )
            return null;
        return mQVRStationAPI.queryFaceProfile(mFaceProfileID, mSubName);
    }

    @Override
    protected void onDone(Map<String, Object> result) {

        if ( null != result )
            mResult = result;

        if ( null != mCallback )
            mCallback.notifyTaskComplete(QueryFaceProfileTask.this);
    }

    @Override
    protected void onError(Exception e) {
        super.onError(e);

        if ( null != mCallback )
            mCallback.notifyTaskComplete(QueryFaceProfileTask.this);
    }

    public Map<String, Object> getResult()
    {
        return mResult;
    }

    public String getFaceProfileID()
    {
        return mFaceProfileID;
    }
}
