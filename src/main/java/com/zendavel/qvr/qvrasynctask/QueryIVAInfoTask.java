/*
 * Fetches IVA info as a map, either from a center sub-autonomy or from a station API. The public
 * constructor binds a station. onCenterSub leaves the station null and stores the autonomy ID,
 * which steers doWork to the center call while a center session is logged in. onDone keeps a
 * non-null result for getResult, and both onDone and onError call notifyTaskComplete.
 */
package com.zendavel.qvr.qvrasynctask;

import com.zendavel.qvr.async.QVRRequest;
import com.zendavel.qvr.async.QVRRequestCallback;
import com.zendavel.qvr.center.CenterSessionStore;
import com.zendavel.qvr.center.CenterSmartSearchApi;
import com.zendavel.qvr.common.QVRStationAPI;

import java.util.HashMap;
import java.util.Map;

public class QueryIVAInfoTask extends QVRRequest<Map<String, Object>> {

    private final QVRStationAPI mQVRStationAPI;
    private Map<String, Object> mResult = new HashMap<>();
    private final QVRRequestCallback mCallback;
    private final String mCenterAutonomyId;

    /**
     * Private so that only the two entry points below can set the station or the autonomy ID; each
     * of them leaves one of the two null.
     */
    private QueryIVAInfoTask(QVRStationAPI QVRStationAPI, String centerAutonomyId, QVRRequestCallback callback)
    {
        mQVRStationAPI = QVRStationAPI;
        mCenterAutonomyId = centerAutonomyId;
        mCallback = callback;
    }

    public QueryIVAInfoTask(QVRStationAPI QVRStationAPI, QVRRequestCallback callback) {
        this(QVRStationAPI, null, callback);
    }

    public static QueryIVAInfoTask onCenterSub(String centerAutonomyId, QVRRequestCallback callback) {
        return new QueryIVAInfoTask(null, centerAutonomyId, callback);
    }

    @Override
    protected Map<String, Object> doWork() {

        // A task from onCenterSub has no station API; it queries the center while logged in.
        // A task built with a station API always queries that station.
        if ( null == mQVRStationAPI && CenterSessionStore.isLoggedIn() )
        {
            return CenterSmartSearchApi.getIvaInfo(mCenterAutonomyId);
        }

        // Reached with a null station when no center session is logged in; the null result leaves
        // getResult at its empty map.
        if ( null == mQVRStationAPI )
            return null;
        return mQVRStationAPI.QueryIVAInfoTask();
    }

    @Override
    protected void onDone(Map<String, Object> result) {

        if ( null != result )
            mResult = result;

        if ( null != mCallback )
            mCallback.notifyTaskComplete(QueryIVAInfoTask.this);
    }

    @Override
    protected void onError(Exception e) {
        super.onError(e);

        if ( null != mCallback )
            mCallback.notifyTaskComplete(QueryIVAInfoTask.this);
    }

    public Map<String, Object> getResult()
    {
        return mResult;
    }

    /**
     * Returns null for a task built through the public constructor with a station API.
     */
    public String getCenterAutonomyId()
    {
        return mCenterAutonomyId;
    }
}
