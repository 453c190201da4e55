/*
 * Fetches a map of share-channel GUIDs to integer values from a station API and passes it to
 * notifyShareChannelGUIDList. It then calls notifyTaskComplete, both after success and after
 * error.
 */
package com.zendavel.qvr.qvrasynctask;

import com.zendavel.qvr.async.QVRRequest;
import com.zendavel.qvr.async.QVRRequestCallback;
import com.zendavel.qvr.common.QVRStationAPI;

import java.util.HashMap;
import java.util.Map;

public class QueryShareChannelGUIDListTask extends QVRRequest<Map<String, Integer>> {

    private final QVRStationAPI mQVRStationAPI;
    private final QueryShareChannelGUIDListInterface mCallback;
    /**
     * Starts empty and is replaced only by a non-null result, so the listener always gets a
     * non-null map. After an error or with no station it is the empty map, the same as for a
     * station that reports no channels.
     */
    private Map<String, Integer> mResult = new HashMap<>();

    public QueryShareChannelGUIDListTask(QVRStationAPI QVRStationAPI, QueryShareChannelGUIDListInterface callback)
    {
        mQVRStationAPI = QVRStationAPI;
        mCallback = callback;
    }

    @Override
    protected Map<String, Integer> doWork() {

        if ( null == mQVRStationAPI )
            return null;
        return mQVRStationAPI.getShareChannelGUIDList();
    }

    @Override
    protected void onDone(Map<String, Integer> result) {

        if ( null != result )
            mResult = result;

        if ( null != mCallback ) {
            // The map goes out before the completion call, so a listener that releases the task on
            // completion has already received it.
            mCallback.notifyShareChannelGUIDList(mResult);
            mCallback.notifyTaskComplete(QueryShareChannelGUIDListTask.this);
        }
    }

    @Override
    protected void onError(Exception e) {
        super.onError(e);

        if ( null != mCallback ) {
            mCallback.notifyShareChannelGUIDList(mResult);
            mCallback.notifyTaskComplete(QueryShareChannelGUIDListTask.this);
        }
    }

    public interface QueryShareChannelGUIDListInterface extends QVRRequestCallback
    {
        void notifyShareChannelGUIDList(Map<String, Integer> result);
    }
}
