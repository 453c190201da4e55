/*
 * Hosts a LogFragment in the main container with up navigation enabled. initMainFrameControl
 * returns true only when creating and attaching the fragment succeeds; otherwise it prints the
 * exception and returns false. The remaining overrides use a listener flag of 0, always report the
 * network as available, leave back presses unhandled and ignore server updates.
 */
package com.zendavel.qvr.log;

import android.os.Bundle;

import com.zendavel.qvr.commonbase.BaseActionBarActivity;

public class EventBadgeListActivity extends BaseActionBarActivity{

    protected LogFragment mLogFragment = null;

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState){
        super.initMainFrameControl(savedInstanceState);
        try{
            mLogFragment = new LogFragment();
            replaceFragmentToMainContainer(mLogFragment);
            setActionBarDisplayHomeAsUpEnabled(true);
            return true;

        }catch (Exception e){
            e.printStackTrace();
        }

        return false;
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
    protected boolean processBackPressed() {
        return false;
    }

    @Override
    public void notifyServerUpdate(int nAction, Object object, String message) {
    }


    /**
     * Returns the wall-clock time in milliseconds; the catch path would leave it at 0.
     */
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
}
