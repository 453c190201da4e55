/*
 * Hosts FaceProfileDetailFragment for the profile ID passed under "faceProfileID". It also reads
 * the optional target server and subject, using the extra keys from FaceProfileActivity. Its Edit
 * menu item opens FaceProfileEditActivity with the same ID. The target extras are forwarded only
 * when a server ID is set.
 */
package com.zendavel.qvr.faceprofile;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.zendavel.qvr.R;
import com.zendavel.qvr.commonbase.BaseActionBarActivity;

/**
 * Container Activity for FaceProfileDetailFragment
 */
public class FaceProfileDetailActivity extends BaseActionBarActivity {

    protected FaceProfileDetailFragment mFaceProfileDetailFragment = null;
    /**
     * Stays "" until `initMainFrameControl` reads the intent; the fragment reads it through
     * `getFaceProfileID`.
     */
    protected String mFaceProfileID = "";
    private String mTargetServerId = "";
    private String mTargetSubject = "";

    public String getTargetServerId() {
        return mTargetServerId;
    }

    public String getTargetSubject() {
        return mTargetSubject;
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        super.initMainFrameControl(savedInstanceState);
        try {
            mFaceProfileID = getIntent().getStringExtra("faceProfileID");
            // With no profile ID, the method returns false before any fragment is created.
            if (mFaceProfileID == null) {
                return false;
            }
            // A missing extra becomes "", matching how FaceProfileActivity reads the same keys.
            mTargetServerId = getIntent().hasExtra(FaceProfileActivity.EXTRA_TARGET_SERVER_ID)
                    ? getIntent().getStringExtra(FaceProfileActivity.EXTRA_TARGET_SERVER_ID) : "";
            mTargetSubject = getIntent().hasExtra(FaceProfileActivity.EXTRA_TARGET_SUBJECT)
                    ? getIntent().getStringExtra(FaceProfileActivity.EXTRA_TARGET_SUBJECT) : "";
            mFaceProfileDetailFragment = new FaceProfileDetailFragment();
            replaceFragmentToMainContainer(mFaceProfileDetailFragment);
            setActionBarDisplayHomeAsUpEnabled(true);

        } catch (Exception e) {
            // A failure here is printed, and the method still returns true.
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.faceprofiledetail_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuID = item.getItemId();
        if (menuID == R.id.action_edit) {
            Intent intent = new Intent(this, FaceProfileEditActivity.class);
            intent.putExtra("faceProfileID", mFaceProfileID);
            // Both target extras are forwarded only when the server ID is non-empty; the subject
            // goes along even if it is "".
            if (!mTargetServerId.isEmpty()) {
                intent.putExtra(FaceProfileActivity.EXTRA_TARGET_SERVER_ID, mTargetServerId);
                intent.putExtra(FaceProfileActivity.EXTRA_TARGET_SUBJECT, mTargetSubject);
            }
            startActivity(intent);
        }

        // Every item, including Edit, is still passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean processBackPressed() {
        return false;
    }

    @Override
    protected int getListenerFlag() {
        return 0;
    }

    @Override
    protected boolean checkNetworkAvailable() {
        return false;
    }

    @Override
    public void notifyServerUpdate(int i, Object o, String s) {

    }

    public String getFaceProfileID(){
        return mFaceProfileID;
    }
}
