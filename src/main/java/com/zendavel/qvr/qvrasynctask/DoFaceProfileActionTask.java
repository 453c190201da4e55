/*
 * Background request that runs a named action on a face profile, either through the center
 * face-profile API or through the station API. withCenter picks the center path and must be called
 * before the request runs, because doWork checks mCenter first. The reply map is kept for
 * getResult after the callback is told the request is done.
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

public class DoFaceProfileActionTask extends QVRRequest<Map<String, Object>> {
    private final QVRStationAPI mQVRStationAPI;
    private final QVRRequestCallback mCallback;
    private final Map<String, Object> mFaceProfile;
    private final String mFaceProfileID;
    private final String mAction;
    private final String mSubName;
    private CenterFaceProfileTarget mCenter;
    /**
     * Starts as null rather than an empty map, so getResult returns null when no reply arrived or
     * the request failed.
     */
    private Map<String, Object> mResult = null;

    public DoFaceProfileActionTask(Map<String, Object> faceProfile, String faceProfileId, String action, String subName, QVRStationAPI api, QVRRequestCallback callback) {
        mQVRStationAPI = api;
        mCallback = callback;
        mFaceProfile = faceProfile;
        mFaceProfileID = faceProfileId;
        mAction = action;
        mSubName = subName;
    }

    /**
     * Returns this so it can be chained straight after the constructor. Setting a target makes
     * doWork skip the station API completely.
     */
    public DoFaceProfileActionTask withCenter(CenterFaceProfileTarget centerFaceProfile) {
        mCenter = centerFaceProfile;
        return this;
    }

    @Override
    protected Map<String, Object> doWork() {
        if(mCenter != null) {
            QCL_Server centerServer = mCenter.centerServer;
            CenterAutonomy centerAutonomy = mCenter.autonomy;
            // On the center path, a null profile becomes an empty map and a null id, action or
            // sub-name becomes "", so the center call never receives null arguments.
            return CenterFaceProfileApi.doFaceProfileAction(centerServer, centerAutonomy, mFaceProfile == null ? new HashMap<>() : mFaceProfile, mFaceProfileID == null ? "" : mFaceProfileID, mAction == null ? "" : mAction, mSubName == null ? "" : mSubName);
        }

        if (mQVRStationAPI == null)
            return null;
        // On the station path, the arguments are passed as given, including any nulls.
        return mQVRStationAPI.doFaceProfileAction(mFaceProfile, mFaceProfileID, mAction, mSubName);
    }

    @Override
    protected void onDone(Map<String, Object> result) {
        if (result != null) {
            mResult = result;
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
}
