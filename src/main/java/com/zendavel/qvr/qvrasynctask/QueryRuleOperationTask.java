/*
 * Fetches rule operations from a station API and reports them through notifyRuleList and then
 * notifyTaskComplete, on success and on error alike. A null result or an error leaves the list at
 * its initial empty value, so the listener always receives a non-null list.
 */
package com.zendavel.qvr.qvrasynctask;

import com.zendavel.qvr.async.QVRRequest;
import com.zendavel.qvr.async.QVRRequestCallback;
import com.zendavel.qvr.common.QVRStationAPI;

import java.util.ArrayList;
import java.util.Map;

public class QueryRuleOperationTask extends QVRRequest<ArrayList<Map<String, Object>>> {

    private final QVRStationAPI mQVRStationAPI;
    private final QueryRuleListInterface mCallback;
    private ArrayList<Map<String, Object>> mArrayListRules = new ArrayList<>();

    public QueryRuleOperationTask(QVRStationAPI QVRStationAPI, QueryRuleListInterface callback)
    {
        mQVRStationAPI = QVRStationAPI;
        mCallback = callback;
    }

    @Override
    protected ArrayList<Map<String, Object>> doWork() {
        if ( null == mQVRStationAPI )
            return null;
        return mQVRStationAPI.getRuleOperation();
    }

    @Override
    protected void onDone(ArrayList<Map<String, Object>> result) {

        if ( null != result )
            mArrayListRules = result;

        if ( null != mCallback ) {
            mCallback.notifyRuleList(mArrayListRules);
            mCallback.notifyTaskComplete(QueryRuleOperationTask.this);
        }
    }

    @Override
    protected void onError(Exception e) {
        super.onError(e);

        if ( null != mCallback ) {
            mCallback.notifyRuleList(mArrayListRules);
            mCallback.notifyTaskComplete(QueryRuleOperationTask.this);
        }
    }

    /**
     * Distinct from the interface of the same simple name in QueryRuleListTask. Both
     * notifyRuleList methods erase to notifyRuleList(ArrayList), so one class cannot implement
     * both.
     */
    public static interface QueryRuleListInterface extends QVRRequestCallback
    {
        void notifyRuleList(ArrayList<Map<String, Object>> arrayListRules);
    }
}
