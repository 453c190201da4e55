/*
 * Shows a ShareLinkFragment in the main container with an up arrow in the action bar. It returns
 * fixed answers to the base activity's hooks and ignores server updates. Unlike the settings
 * screen, its checkNetworkAvailable hook returns true.
 */
package com.zendavel.qvr.sharelink;

import android.os.Bundle;

import com.zendavel.qvr.commonbase.BaseActionBarActivity;

public class ShareLinkActivity  extends BaseActionBarActivity {
    protected ShareLinkFragment mShareLinkFragment = null;
    @Override
    protected int getListenerFlag() {
        return 0;
    }

    @Override
    protected boolean checkNetworkAvailable() {
        return true;
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        super.initMainFrameControl(savedInstanceState);
        mShareLinkFragment = new ShareLinkFragment();
        replaceFragmentToMainContainer(mShareLinkFragment);
        setActionBarDisplayHomeAsUpEnabled(true);
        return true;
    }

    @Override
    protected boolean processBackPressed() {
        return false;
    }
    @Override
    public void notifyServerUpdate(int updateType, Object updateObject, String errMsg) {}
}
