/*
 * Hosts FaceProfileFragment and passes it an optional target server ID and subject. `intentFor`
 * puts both values into the launch intent, turning null into "". `initMainFrameControl` reads them
 * back before creating the fragment, using "" for a missing extra, so the fragment can get them
 * from the getters.
 */
package com.zendavel.qvr.faceprofile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zendavel.qvr.commonbase.BaseActionBarActivity;

/**
 * Container Activity for FaceProfileFragment
 */
public class FaceProfileActivity extends BaseActionBarActivity {

    public static final String EXTRA_TARGET_SERVER_ID = "target_server_id";
    public static final String EXTRA_TARGET_SUBJECT = "target_subject";

    protected FaceProfileFragment mFaceProfileFragment = null;

    /**
     * Stays "" when the launch intent carries no server ID extra.
     */
    private String mTargetServerId = "";
    private String mTargetSubject = "";

    public String getTargetServerId() {
        return mTargetServerId;
    }

    public String getTargetSubject() {
        return mTargetSubject;
    }

    public static Intent intentFor(Context context, String targetServerId, String targetSubject) {
        Intent intent = new Intent(context, FaceProfileActivity.class);
        // Null is replaced by "" so the reader gets a string rather than null when the intent
        // comes from here.
        intent.putExtra(EXTRA_TARGET_SERVER_ID, targetServerId == null ? "" : targetServerId);
        intent.putExtra(EXTRA_TARGET_SUBJECT, targetSubject == null ? "" : targetSubject);
        return intent;
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        super.initMainFrameControl(savedInstanceState);
        if (getIntent() != null) {
            // Read before the fragment is created, so the fragment can find the values through the
            // getters.
            mTargetServerId = getIntent().hasExtra(EXTRA_TARGET_SERVER_ID) ? getIntent().getStringExtra(EXTRA_TARGET_SERVER_ID) : "";
            mTargetSubject = getIntent().hasExtra(EXTRA_TARGET_SUBJECT) ? getIntent().getStringExtra(EXTRA_TARGET_SUBJECT) : "";
        }
        mFaceProfileFragment = new FaceProfileFragment();
        // A new fragment is created on every call and replaces whatever is in the main container.
        replaceFragmentToMainContainer(mFaceProfileFragment);
        setActionBarDisplayHomeAsUpEnabled(true);
        return true;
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
    protected boolean processBackPressed() {
        return false;
    }

    @Override
    public void notifyServerUpdate(int i, Object o, String s) {

    }
}
