/*
 * Uploads one face photo, either through the Center face-profile API when withCenter was given a
 * target, or through the station API. withCenter must be called before the task runs, because
 * doWork reads mCenter only once. The reply is kept in mResult for the callback, which is notified
 * on both success and error and then reads getResult and getFilePath.
 */
package com.zendavel.qvr.qvrasynctask;

import com.zendavel.qvr.async.QVRRequest;
import com.zendavel.qvr.async.QVRRequestCallback;
import com.zendavel.qvr.common.QVRStationAPI;

import java.util.Map;

public class FacePhotoUploadTask extends QVRRequest<Map<String, Object>> {

    private final QVRStationAPI mQVRStationAPI;

    private final QVRRequestCallback mCallback;

    private final String mFilePath;

    private final String mSubName;

    /**
     * Stays null when the upload fails or returns nothing, so callers must check it before use.
     */
    private Map<String, Object> mResult = null;

    private com.zendavel.qvr.center.CenterFaceProfileTarget mCenter;

    public FacePhotoUploadTask(String path, String subName, QVRStationAPI qvrStationAPI, QVRRequestCallback callback) {
        mQVRStationAPI = qvrStationAPI;
        mCallback = callback;
        mFilePath = path;
        mSubName = subName;
    }

    /**
     * Routes the upload through Center when a target is provided; otherwise
     * falls back to the direct-device upload over the {@link QVRStationAPI} session.
     */
    public FacePhotoUploadTask withCenter(com.zendavel.qvr.center.CenterFaceProfileTarget center) {
        mCenter = center;
        return this;
    }

    @Override
    protected Map<String, Object> doWork() {
        // The Center route replaces null name and path with empty strings, while the station route
        // passes them unchanged.
        if (mCenter != null) {
            return com.zendavel.qvr.center.CenterFaceProfileApi.uploadImage(
                    mCenter.centerServer, mCenter.autonomy,
                    mSubName == null ? "" : mSubName,
                    mFilePath == null ? "" : mFilePath);
        }
        // Without a Center target or a station API there is nothing to call, and mResult stays
        // null.
        if (null == mQVRStationAPI) {
            return null;
        }

        return mQVRStationAPI.FacePhotoUpload(mFilePath, mSubName);
    }

    @Override
    protected void onDone(Map<String, Object> result) {
        if (null != result) {
            // A null reply does not overwrite mResult.
            mResult = result;
        }

        if (null != mCallback) {
            mCallback.notifyTaskComplete(this);
        }
    }

    @Override
    protected void onError(final Exception e)
    {
        super.onError(e);
        if (null != mCallback) {
            mCallback.notifyTaskComplete(this);
        }
    }



    public Map<String, Object> getResult()
    {
        return mResult;
    }


    public String getFilePath()
    {
        return mFilePath;
    }

}
