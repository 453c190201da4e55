/*
 * Shows the results of a log query over a time range. initMainFrameControl places a new
 * LogFragment in the main container, then reads START_TIME and DURATION from the launching intent
 * and calls queryLogsByDuration. That method sends the query through the service manager and hands
 * the returned command id to the fragment. A loading dialog is shown only when a non-empty command
 * id comes back.
 */
package com.zendavel.qvr.log;

import android.content.Intent;
import android.os.Bundle;

import com.zendavel.qvr.R;
import com.zendavel.qvr.commonbase.BaseActionBarActivity;

public class QueryLogResultActivity extends BaseActionBarActivity {
    protected LogFragment mLogFragment = null;

    public static long getCurrentTimestamp() {
        return System.currentTimeMillis();
    }

    @Override
    protected int getListenerFlag() {
        return 0;
    }

    @Override
    protected boolean checkNetworkAvailable() {
        return true;
    }

    @Override
    public void notifyServerUpdate(int id, Object object, String content) {
    }

    @Override
    protected boolean processBackPressed() {
        return false;
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        super.initMainFrameControl(savedInstanceState);
        boolean blResult = false;

        try {
            Intent intent = getIntent();

            // The fragment must exist before queryLogsByDuration runs, because that method passes
            // the command id to it.
            mLogFragment = new LogFragment();
            replaceFragmentToMainContainer(mLogFragment);
            setActionBarDisplayHomeAsUpEnabled(true);

            if (intent != null) {
                // DURATION is multiplied by 1000 before use, so DURATION 60 with START_TIME 1000
                // queries up to 61000. A missing DURATION defaults to 0, which makes the query end
                // at the current time.
                if (queryLogsByDuration(intent.getLongExtra("START_TIME", 0), intent.getLongExtra("DURATION", 0)*1000, 301600)) {
                    showLoadingDialog(true);
                }
                setActionBarTitle(getString(R.string.Search_Results));
                blResult = true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return blResult;
    }

    public boolean queryLogsByDuration(long from, long duration, int maxCount) {
        boolean result = false;
            try {
                long to;
                if (duration ==0) {
                    to = getCurrentTimestamp();
                } else {
                    to = from + duration;
                }
                // The fragment receives the command id even when it is null or empty; in that case
                // this method returns false and no loading dialog appears.
                String commandId = mQVRServiceManager.queryLogs(from, to, maxCount);
                mLogFragment.setQueryCommandId(commandId);
                if (commandId != null && commandId.isEmpty() == false) {
                    result = true;
                } else {
                    result = false;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

        return result;
    }
}
