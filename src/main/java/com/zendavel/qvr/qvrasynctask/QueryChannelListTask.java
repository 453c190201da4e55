/*
 * Fetches the channel list through queryChannelList, passing the inherited mControl, and hands it
 * to a QueryChannelListInterface before signalling completion. Success and error both deliver a
 * list, so the listener always receives a non-null list, empty when nothing was fetched. The
 * isCenterQuery flag is false on every path here.
 */
package com.zendavel.qvr.qvrasynctask;

import com.zendavel.qvr.async.QVRRequest;
import com.zendavel.qvr.async.QVRRequestCallback;
import com.zendavel.qvr.common.QVRStationAPI;
import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;

import java.util.ArrayList;

public class QueryChannelListTask extends QVRRequest<ArrayList<QVRChannelEntry>> {
    private final QVRStationAPI mQVRStationAPI;
    private final QueryChannelListInterface mCallback;
    /**
     * Starts empty and is replaced only by a non-null fetch result; this is the list that onError
     * reports.
     */
    private ArrayList<QVRChannelEntry> mChannelList = new ArrayList<>();

    public QueryChannelListTask(QVRStationAPI qvrStationAPI, QueryChannelListInterface callback) {
        mQVRStationAPI = qvrStationAPI;
        mCallback = callback;
    }

    @Override
    protected ArrayList<QVRChannelEntry> doWork() {
        if (mQVRStationAPI == null) {
            return null;
        }
        return mQVRStationAPI.queryChannelList(mControl);
    }

    @Override
    protected void onDone(ArrayList<QVRChannelEntry> channelList) {
        if (channelList != null) {
            mChannelList = channelList;
        }

        if (mCallback != null) {
            // The list goes out before notifyTaskComplete, so a listener handling completion
            // already has the data.
            mCallback.notifyChannelList(mChannelList, false);
            mCallback.notifyTaskComplete(this);
        }
    }

    @Override
    protected void onError(Exception e) {
        super.onError(e);
        if (mCallback != null) {
            mCallback.notifyChannelList(mChannelList, false);
            mCallback.notifyTaskComplete(this);
        }
    }


    public interface QueryChannelListInterface extends QVRRequestCallback {
        void notifyChannelList(ArrayList<QVRChannelEntry> channelList, boolean isCenterQuery);
    }
}
