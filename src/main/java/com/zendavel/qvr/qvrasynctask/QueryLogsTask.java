/*
 * Queries station logs with the caller's parameter map and tags entries that lack a source server
 * with the current session's server ID. doWork runs the query and the tagging. onDone passes the
 * list to notifyQueryLogs and then calls notifyTaskComplete, and onError does the same with a null
 * list. Listeners therefore see null both for errors and for a missing station.
 */
package com.zendavel.qvr.qvrasynctask;

import com.zendavel.qvr.async.QVRRequest;
import com.zendavel.qvr.async.QVRRequestCallback;
import com.zendavel.qvr.common.QVRStationAPI;
import com.zendavel.qvr.qtshttp.qvrstation.QVREventEntry;

import java.util.ArrayList;
import java.util.Map;

public class QueryLogsTask extends QVRRequest<ArrayList<QVREventEntry>> {

    private final QVRStationAPI mQVRStationAPI;
    private final QueryLogsInterface mCallback;
    private final Map<String, String> mParam;
    private ArrayList<QVREventEntry> mLoglList = new ArrayList<>();

    public QueryLogsTask(Map<String, String> param, QVRStationAPI QVRStationAPI, QueryLogsInterface callback)
    {
        mQVRStationAPI = QVRStationAPI;
        mCallback = callback;
        mParam = param;
    }

    @Override
    protected ArrayList<QVREventEntry> doWork() {
        String sid = null;
        if ( null == mQVRStationAPI )
            return null;
        ArrayList<QVREventEntry> logList = mQVRStationAPI.queryLogs(mParam, mControl);
        if ( logList != null ) {
            // Any exception while reading the session is swallowed and leaves sid null, so the
            // list is returned untagged rather than failing the query.
            try {
                sid = mQVRStationAPI.getQVRStation().getSession().getServerID();
            } catch ( Exception ex ) { }
            // Entries without a source server are tagged with the current server's ID
            if ( sid != null && ! sid.isEmpty() ) {
                // Entries that already name a source server keep it, and null entries are skipped.
                for ( QVREventEntry ee : logList )
                    if ( ee != null && ee.getSourceServerID() == null )
                        ee.setSourceServerID(sid);
            }
        }
        return logList;
    }

    @Override
    protected void onDone(ArrayList<QVREventEntry> result) {

        if ( null != mCallback ) {
            // The task itself is passed so a listener running several log queries can tell which
            // one answered.
            mCallback.notifyQueryLogs(QueryLogsTask.this, result);
            mCallback.notifyTaskComplete(QueryLogsTask.this);
        }
    }

    @Override
    protected void onError(Exception e) {
        super.onError(e);
        
        if ( null != mCallback ) {
            mCallback.notifyQueryLogs(QueryLogsTask.this, null);
            mCallback.notifyTaskComplete(QueryLogsTask.this);
        }
    }

    public static interface QueryLogsInterface extends QVRRequestCallback
    {
        void notifyQueryLogs(QueryLogsTask task, ArrayList<QVREventEntry> loglList);
    }
}
