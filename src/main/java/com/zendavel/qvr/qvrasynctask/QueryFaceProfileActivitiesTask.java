/*
 * Fetches activity data for one face profile from one of two sources. If withCenter has set a
 * target before the task runs, doWork calls CenterFaceProfileApi with that target's server and
 * autonomy values; otherwise it falls back to the station API. Either way the response map is
 * stored for getResult, and getFaceProfileID lets a listener match it to its request after
 * notifyTaskComplete.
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

public class QueryFaceProfileActivitiesTask extends QVRRequest<Map<String, Object>> {
    private final QVRStationAPI mQVRStationAPI;
    private final QVRRequestCallback mCallback;
    private final String mFaceProfileID;
    private final String mSubName;
    /**
     * Not final because withCenter sets it after construction; doWork reads it, so it must be set
     * before the work starts.
     */
    private CenterFaceProfileTarget mCenter;
    private Map<String, Object> mResult = new HashMap<>();

    public QueryFaceProfileActivitiesTask(String faceProfileID, String subName, QVRStationAPI qvrStationAPI, QVRRequestCallback callback) {
        mQVRStationAPI = qvrStationAPI;
        mCallback = callback;
        mFaceProfileID = faceProfileID;
        mSubName = subName;
    }

    /**
     * Returns this so the call can be chained onto the constructor, as in new
     * QueryFaceProfileActivitiesTask(id, sub, api, cb).withCenter(target).
     */
    public QueryFaceProfileActivitiesTask withCenter(CenterFaceProfileTarget center) {
        this.mCenter = center;
        return this;
    }

    @Override
    protected Map<String, Object> doWork() {
        if (mCenter != null) {
            QCL_Server centerServer = mCenter.centerServer;
            CenterAutonomy autonomy = mCenter.autonomy;
            // The center path substitutes "" for a null sub-name, while the station path below
            // passes it through unchanged.
            return CenterFaceProfileApi.getFaceProfileActivities(centerServer,
                    autonomy,
                    mFaceProfileID,
                    mSubName != null ? mSubName : "");
        }
        if (mQVRStationAPI == null) {
            return null;
        }
        return mQVRStationAPI.queryFaceProfileActivities(mFaceProfileID, mSubName);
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

    public String getFaceProfileID() {
        return mFaceProfileID;
    }

}
