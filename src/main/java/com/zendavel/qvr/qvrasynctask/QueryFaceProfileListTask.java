/*
 * Fetches the face-profile list as a raw map, from a center target or a station API, and hands it
 * straight to a listener that then gets the completion call. Unlike the group-list task it keeps
 * nothing for later reads: onDone forwards the result as it is, including null, and onError
 * forwards null. Listeners therefore test the map with isFailure, which treats null as failure.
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

public class QueryFaceProfileListTask extends QVRRequest<Map<String, Object>> {

    private final QVRStationAPI mQVRStationAPI;
    private final QueryFaceProfileListInterface mCallback;
    private final String mSubName;

    private Map<String, Object> mMapProfileList = new HashMap<>();
    private CenterFaceProfileTarget mCenter;

    public QueryFaceProfileListTask(String subName, QVRStationAPI QVRStationAPI, QueryFaceProfileListInterface callback)
    {
        mQVRStationAPI = QVRStationAPI;
        mCallback = callback;
        mSubName = subName;
    }

    public QueryFaceProfileListTask withCenter(CenterFaceProfileTarget center)
    {
        mCenter = center;
        return this;
    }

    @Override
    protected Map<String, Object> doWork() {

        // Set through withCenter before the task runs; a null sub name is sent as "" on this path
        // only.
        if ( mCenter != null )
        {
            QCL_Server server = mCenter.centerServer;
            CenterAutonomy sub = mCenter.autonomy;
            return CenterFaceProfileApi.getFaceProfileList(server, sub, mSubName != null ? mSubName:"");
        }

        if ( null == mQVRStationAPI )
            return null;
        return mQVRStationAPI.getFaceProfileList(mSubName);
    }

    // A result holding "profiles" succeeds; otherwise only an error_code of 0 counts as success.
    public static boolean isFailure(Map<String, Object> map)
    {
        if ( null == map )
            return true;

        // A "profiles" key decides success even when error_code holds a non-zero value.
        if ( map.containsKey("profiles") )
            return false;

        Object errorCode = map.get("error_code");
        if ( null == errorCode )
            return true;

        // String.valueOf lets numeric codes match: an Integer 0 gives "0" and a Double 0.0 gives
        // "0.0", both success, while -1 or a text such as "ok" counts as failure.
        String strErrorCode = String.valueOf(errorCode).trim();

        return !(("0".equals(strErrorCode)) || ("0.0".equals(strErrorCode)));
    }

    @Override
    protected void onDone(final Map<String, Object> result) {

        if ( null != mCallback )
        {
            // The list goes out before the completion call, so a listener that cleans up on
            // completion already has the data.
            mCallback.notifyFaceProfileList(result);
            mCallback.notifyTaskComplete(QueryFaceProfileListTask.this);
        }
    }

    @Override
    protected void onError(Exception e) {
        super.onError(e);

        if ( null != mCallback )
        {
            mCallback.notifyFaceProfileList(null);
            mCallback.notifyTaskComplete(QueryFaceProfileListTask.this);
        }
    }

    public static interface QueryFaceProfileListInterface extends QVRRequestCallback
    {
        void notifyFaceProfileList(Map<String, Object> result);
    }
}
