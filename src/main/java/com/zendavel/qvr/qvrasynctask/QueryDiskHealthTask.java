/*
 * Fetches disk information through getDiskHealth, passing the inherited mControl, and keeps the
 * list so getDiskHealth can read it after notifyTaskComplete. The callback carries no data itself.
 */
package com.zendavel.qvr.qvrasynctask;

import com.zendavel.qdk.qtshttp.system.storagesnapshots.DiskInfo;
import com.zendavel.qvr.async.QVRRequest;
import com.zendavel.qvr.async.QVRRequestCallback;
import com.zendavel.qvr.common.QVRStationAPI;

import java.util.ArrayList;

public class QueryDiskHealthTask extends QVRRequest<ArrayList<DiskInfo>> {
    private final QVRStationAPI mQVRStationAPI;
    private final QVRRequestCallback mCallback;
    /**
     * Initialized empty and replaced only by a non-null response, so a missing API object, a null
     * reply and an error all leave an empty list, never null.
     */
    private ArrayList<DiskInfo> mHealthInfoList = new ArrayList<>();

    public QueryDiskHealthTask(QVRStationAPI qvrStationAPI, QVRRequestCallback callback) {
        mQVRStationAPI = qvrStationAPI;
        mCallback = callback;
    }

    @Override
    protected ArrayList<DiskInfo> doWork() {
        if (mQVRStationAPI == null) {
            return null;
        }

        return mQVRStationAPI.getDiskHealth(mControl);
    }

    @Override
    protected void onDone(ArrayList<DiskInfo> object) {
        if (object != null) {
            mHealthInfoList = object;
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

    public ArrayList<DiskInfo> getDiskHealth() {
        return mHealthInfoList;
    }
}
