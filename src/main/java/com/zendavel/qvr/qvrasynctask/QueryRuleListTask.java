/*
 * Fetches the rule list from a station API as raw maps and hands it to a listener through
 * notifyRuleList. notifyTaskComplete follows, on both success and error.
 */
package com.zendavel.qvr.qvrasynctask;

import com.zendavel.qvr.async.QVRRequest;
import com.zendavel.qvr.async.QVRRequestCallback;
import com.zendavel.qvr.common.QVRStationAPI;

import java.util.ArrayList;
import java.util.Map;

public class QueryRuleListTask extends QVRRequest<ArrayList<Map>> {

    private final QVRStationAPI mQVRStationAPI;
    private final QueryRuleListInterface mCallback;
    /**
     * Starts empty and is replaced only by a non-null result. onError passes this field as it
     * stands, so after an error, a null result or a missing station the listener gets an empty
     * list, never null. It cannot tell that case from a station with no rules.
     */
    private ArrayList<Map> mArrayListRules = new ArrayList<>();

    public QueryRuleListTask(QVRStationAPI QVRStationAPI, QueryRuleListInterface callback)
    {
        mQVRStationAPI = QVRStationAPI;
        mCallback = callback;
    }

    @Override
    protected ArrayList<Map> doWork() {
        if ( null == mQVRStationAPI )
            return null;
        return mQVRStationAPI.getRuleList();
    }

    @Override
    protected void onDone(ArrayList<Map> result) {

        if ( null != result )
            mArrayListRules = result;

        if ( null != mCallback ) {
            mCallback.notifyRuleList(mArrayListRules);
            mCallback.notifyTaskComplete(QueryRuleListTask.this);
        }
    }

    @Override
    protected void onError(Exception e) {
        super.onError(e);

        if ( null != mCallback ) {
            mCallback.notifyRuleList(mArrayListRules);
            mCallback.notifyTaskComplete(QueryRuleListTask.this);
        }
    }

    public static interface QueryRuleListInterface extends QVRRequestCallback
    {
        void notifyRuleList(ArrayList<Map> arrayListRules);
    }
}
