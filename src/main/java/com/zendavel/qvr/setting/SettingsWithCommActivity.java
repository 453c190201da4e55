/*
 * Shows a SettingsFragment in the main container and passes account activity results on to it.
 * initMainFrameControl creates the fragment and keeps it in mSettingsFragment, and
 * onActivityResult depends on that reference. For sign-out results it hands the returned account
 * info and keep flag to signoutQidAccount. For login results it refreshes the fragment's icon and
 * account UI when a SettingsFragment is visible, then shows a debug toast based on the result
 * code.
 */
package com.zendavel.qvr.setting;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zendavel.qvr.commonbase.BaseActionBarActivity;
import com.lanmetro.debugtools.DebugToast;

public class SettingsWithCommActivity extends BaseActionBarActivity {
    protected SettingsFragment mSettingsFragment = null;
    @Override
    protected int getListenerFlag() {
        return 0;
    }

    @Override
    protected boolean checkNetworkAvailable() {
        return false;
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        super.initMainFrameControl(savedInstanceState);
        mSettingsFragment = new SettingsFragment();
        replaceFragmentToMainContainer(mSettingsFragment);
        setActionBarDisplayHomeAsUpEnabled(true);
        return true;
    }

    @Override
    protected boolean processBackPressed() {
        return false;
    }

    @Override
    public void notifyServerUpdate(int updateType, Object updateObject, String errMsg) {}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 17: QID sign-out result, 16: QID login result
        if (requestCode == 17) {
            try {
                if (data != null) {
                    boolean keep = data.getBooleanExtra("KEEP_LOGOUT_DEVICE", false);
                    // A missing KEEP_LOGOUT_DEVICE extra means false. Any exception thrown here is
                    // only printed and the result is dropped.
                    mSettingsFragment.signoutQidAccount(data.getStringExtra("ACCOUNT_INFO"), keep);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == 16) {
            Fragment fragment = getVisibleFragmentFromMainContainer();
            if (fragment != null && fragment instanceof SettingsFragment) {
                // The refresh goes through the stored reference, not through the visible fragment
                // found above, which is only used to confirm a settings screen is showing.
                if (mSettingsFragment != null) {
                    mSettingsFragment.getQidIconThread();
                    mSettingsFragment.updateQidAccountUI();
                }
            }
            // The toast is shown whether or not the fragment was refreshed. Any result code other
            // than RESULT_OK counts as a failure, including a cancel.
            if (resultCode == RESULT_OK) {
                DebugToast.show(this, "QID Login Success!", Toast.LENGTH_LONG);
            } else
                DebugToast.show(this, "QID Login Failed!", Toast.LENGTH_LONG);
        }
    }

}
