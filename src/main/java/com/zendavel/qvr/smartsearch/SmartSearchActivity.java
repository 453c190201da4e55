/*
 * Hosts the smart-search screen by installing a new SmartSearchFragment in the main container and
 * enabling the action bar up button. It asks for no server updates (flag 0) and ignores any that
 * arrive. It also reports the network as available and leaves back presses unhandled.
 */
package com.zendavel.qvr.smartsearch;

import android.os.Bundle;

import com.zendavel.qvr.commonbase.BaseActionBarActivity;

public class SmartSearchActivity extends BaseActionBarActivity {
    protected SmartSearchFragment mSmartSearchFragment = null;

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        super.initMainFrameControl(savedInstanceState);
        mSmartSearchFragment = new SmartSearchFragment();
        replaceFragmentToMainContainer(mSmartSearchFragment);
        setActionBarDisplayHomeAsUpEnabled(true);
        return true;
    }

    @Override
    public void notifyServerUpdate(int updateType, Object updateObject, String serverID) {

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
    protected boolean processBackPressed() {
        return false;
    }
}
