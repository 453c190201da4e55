/*
 * Shows a face result's detail screen by placing a new FaceResultDetailFragment in the main
 * container and turning on up navigation. The other overrides return false or 0 and ignore server
 * updates.
 */
package com.zendavel.qvr.face.detail;

import android.os.Bundle;

import com.zendavel.qvr.commonbase.BaseActionBarActivity;

/** Standalone full-screen host for the face-result detail fragment. */
public class FaceResultDetailActivity extends BaseActionBarActivity {

    protected FaceResultDetailFragment mFragment;

    @Override
    protected boolean processBackPressed() {
        return false;
    }

    @Override
    protected boolean checkNetworkAvailable() {
        return false;
    }

    @Override
    protected int getListenerFlag() {
        return 0;
    }

    @Override
    public void notifyServerUpdate(int message, Object extra, String serverIdentifier) {
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        super.initMainFrameControl(savedInstanceState);
        // The fragment gets no arguments; it reads this activity's intent extras in onViewCreated,
        // so the face_detail_* extras must be on the intent that starts this activity.
        mFragment = new FaceResultDetailFragment();
        replaceFragmentToMainContainer(mFragment);
        setActionBarDisplayHomeAsUpEnabled(true);
        return true;
    }
}
