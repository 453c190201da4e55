/*
 * Fetches the name groups that match a keyword through QueryFacePersonNameGroupList and turns the
 * raw reply into a list of strings with FaceNameListParser. It hands that list to its own
 * Callback. Unlike the sibling tasks, it keeps no result and never calls notifyTaskComplete, so
 * the Callback is the only signal.
 */
package com.zendavel.qvr.qvrasynctask;

import com.zendavel.qvr.async.QVRRequest;
import com.zendavel.qvr.common.QVRStationAPI;
import com.zendavel.qvr.face.search.FaceNameListParser;

import java.util.List;

public class QueryFacePersonNameGroupListTask extends QVRRequest<List<String>> {
    private final QVRStationAPI mQVRStationAPI;
    private final Callback mCallback;
    private final String mKeyword;

    public QueryFacePersonNameGroupListTask(String keyword, QVRStationAPI qvrStationAPI, Callback callback) {
        mQVRStationAPI = qvrStationAPI;
        mCallback = callback;
        mKeyword = keyword;
    }

    @Override
    protected List<String> doWork() {
        if (mQVRStationAPI == null) {
            return null;
        }

        return FaceNameListParser.parse(mQVRStationAPI.QueryFacePersonNameGroupList(mKeyword));
    }

    @Override
    protected void onDone(List<String> names) {
        if (mCallback != null) {
            mCallback.onResult(names);
        }
    }

    @Override
    protected void onError(Exception e) {
        super.onError(e);
        if (mCallback != null) {
            // An error reports null, the same value onDone passes when no API object was supplied.
            mCallback.onResult(null);
        }
    }

    public interface Callback {
        void onResult(List<String> names);
    }
}
