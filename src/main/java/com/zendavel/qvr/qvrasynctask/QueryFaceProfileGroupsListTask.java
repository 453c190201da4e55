/*
 * Fetches the face-profile group list in the background and keeps it for the callback to read. The
 * list comes from a center target set through withCenter, or else from a station API. doWork picks
 * the source and onDone stores a non-null result. Both onDone and onError then call
 * notifyTaskComplete, so the listener learns of the end either way and reads getArrayGroups.
 * withCenter must be called before the task runs for the center path to be taken.
 */
package com.zendavel.qvr.qvrasynctask;

import com.zendavel.qvr.async.QVRRequest;
import com.zendavel.qvr.async.QVRRequestCallback;
import com.zendavel.qvr.center.CenterAutonomy;
import com.zendavel.qvr.center.CenterFaceProfileApi;
import com.zendavel.qvr.center.CenterFaceProfileTarget;
import com.zendavel.qvr.common.QVRStationAPI;
import com.lanmetro.common.library.datastruct.QCL_Server;

import java.util.ArrayList;
import java.util.Map;

public class QueryFaceProfileGroupsListTask extends QVRRequest<ArrayList<Map<String, Object>>> {

    private final QVRStationAPI mQVRStationAPI;
    private final QVRRequestCallback mCallback;
    private final String mSubName;

    /**
     * Starts empty and is replaced only by a non-null result, so getArrayGroups never returns
     * null; after a failure it still holds the empty list.
     */
    private ArrayList<Map<String, Object>> mArrayGroups = new ArrayList<>();
    private CenterFaceProfileTarget mCenter;

    public QueryFaceProfileGroupsListTask(String subName,  QVRStationAPI QVRStationAPI, QVRRequestCallback callback)
    {
        mQVRStationAPI = QVRStationAPI;
        mCallback = callback;
        mSubName = subName;
    }

    public QueryFaceProfileGroupsListTask withCenter(CenterFaceProfileTarget center)
    {
        mCenter = center;
        return this;
    }

    @Override
    protected ArrayList<Map<String, Object>> doWork() {

        // The center path wins even when a station API was also given. A null sub name becomes ""
        // here, while the station path below passes it unchanged.
        if ( mCenter != null )
        {
            QCL_Server server = mCenter.centerServer;
            CenterAutonomy sub = mCenter.autonomy;
            return CenterFaceProfileApi.getFaceProfileGroupList(server, sub, mSubName != null ? mSubName:"");
        }

        if ( null == mQVRStationAPI )
            return null;
        return mQVRStationAPI.getFaceProfileGroupList(mSubName);

    }

    @Override
    protected void onDone(ArrayList<Map<String, Object>> result) {

        if ( null != result )
            mArrayGroups = result;

        if ( null != mCallback )
            mCallback.notifyTaskComplete(QueryFaceProfileGroupsListTask.this);
    }

    @Override
    protected void onError(Exception e) {
        super.onError(e);

        if ( null != mCallback )
            mCallback.notifyTaskComplete(QueryFaceProfileGroupsListTask.this);
    }

    public ArrayList<Map<String, Object>> getArrayGroups()
    {
        return mArrayGroups;
    }
}
