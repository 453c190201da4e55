/*
 * Shows EventSearchFragment under a cancellable loading dialog and receives the results of
 * QueryLogsTask through notifyQueryLogs. A non-null result replaces the search fragment with a
 * LogFragment holding the entries and retitles the action bar; a null result shows a
 * connection-error toast instead. Whatever cancel callback was last registered through
 * setActiveQueryCancel runs at most once, when the loading dialog is cancelled.
 */
package com.zendavel.qvr.log;

import android.os.Bundle;

import com.zendavel.qvr.R;
import com.zendavel.qvr.async.QVRRequest;
import com.zendavel.qvr.commonbase.BaseActionBarActivity;
import com.zendavel.qvr.qtshttp.qvrstation.QVREventEntry;
import com.zendavel.qvr.qvrasynctask.QueryLogsTask;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;

import java.util.ArrayList;

public class EventSearchActivity extends BaseActionBarActivity implements QueryLogsTask.QueryLogsInterface{

    protected QBU_BaseFragment mFragment = null;
    private Runnable mActiveQueryCancel = null;

    public void setActiveQueryCancel(Runnable callback)
    {
        mActiveQueryCancel = callback;
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState){
        super.initMainFrameControl(savedInstanceState);
        try{

            setActionBarTitle(getString(R.string.search));
            mLoadingDialog = this.createTransparentDialog(true, getResources().getString(R.string.loading), null);
            // Cancelling the dialog runs the currently registered query-cancel callback.
            mLoadingDialog.setOnCancelListener( dialog -> cancelActiveQuery());

            mFragment = new EventSearchFragment();
            replaceFragmentToMainContainer(mFragment);
            setActionBarDisplayHomeAsUpEnabled(true);

        }catch (Exception e){
            e.printStackTrace();
        }

        // Returns true even when setup threw, unlike the badge list activity.
        return true;
    }

    private void cancelActiveQuery()
    {
        Runnable cancel = mActiveQueryCancel;
        // The field is cleared before running, so a second cancel does nothing, and an exception
        // from the callback is only printed.
        mActiveQueryCancel = null;

        if ( cancel != null )
        {
            try {
                cancel.run();
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected int getListenerFlag() {
        return 0;
    }

    @Override
    protected boolean checkNetworkAvailable(){
        return true;
    }

    @Override
    public void notifyTaskComplete(QVRRequest<?> request) {
    }

    @Override
    protected boolean processBackPressed() {
        return false;
    }

    @Override
    public void notifyServerUpdate(int nAction, Object object, String message) {
    }

    public static long getCurrentTimestamp (){
        long currentTs = 0L;

        try {
            long currentTimeInMs = System.currentTimeMillis();
            currentTs = currentTimeInMs;

        }catch (Exception e)
        {
            e.printStackTrace();
        }

        return currentTs;
    }

    @Override
    public void notifyQueryLogs(QueryLogsTask task, ArrayList<QVREventEntry> entrys) {
        // The loading dialog is hidden whether the query succeeded or failed.
        showLoadingDialog(false);

        try {
            if(entrys != null){
                // Reaching 2000 or more entries only adds a toast; the full list is still shown.
                if (entrys.size() >= 2000) {
                    showToast(getString(R.string.query_log_max));
                }
                mFragment = new LogFragment();
                ((LogFragment) mFragment).setEventEntryArrayList(entrys);
                replaceFragmentToMainContainer(mFragment);
                setActionBarDisplayHomeAsUpEnabled(true);
                setActionBarTitle(getString(R.string.search_result));
            }else{
                // A null entry list is reported as being unable to connect to the server.
                showToast(getString(R.string.Unable_to_connect_to_the_server));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
