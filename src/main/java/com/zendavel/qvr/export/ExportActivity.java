/*
 * Hosts an ExportFragment in the main container with up navigation, and reacts to server
 * notifications. Event 512 only hides the reconnect dialog. Event 256 keeps the dialog showing
 * while a QPangu reconnect is still running; otherwise it hides the dialog and closes the
 * activity.
 */
package com.zendavel.qvr.export;

import android.os.Bundle;

import com.zendavel.qvr.commonbase.BaseActionBarActivity;
import com.zendavel.qvr.service.QPangu;

public class ExportActivity extends BaseActionBarActivity {
    public static final int RESULT_EXPORT_HANDLED = 2;
    protected ExportFragment mExportFragment = null;

    @Override
    protected int getListenerFlag() {
        return 768;
    }

    @Override
    protected boolean checkNetworkAvailable() {
        return true;
    }

    @Override
    protected boolean processBackPressed() {
        return false;
    }

    @Override
    public void notifyServerUpdate(int event, Object content, String msg) {
        if (event == 512) {
            this.showReconnectDialog(false);
        }

        if (event == 256) {
            if (content != null && content instanceof QPangu) {
                QPangu mQPangu = (QPangu) content;
                // Once the reconnect is over, its flag is cleared before the activity finishes.
                if (mQPangu.isReconnectOver()) {
                    mQPangu.setReconnect(false);
                } else {
                    this.showReconnectDialog(true);
                    // Returning here keeps the activity open while the reconnect continues.
                    return;
                }
            }
            // Reached when the reconnect is over or when content is not a QPangu, null included.
            this.showReconnectDialog(false);
            finish();
        }
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        // Base setup runs before the fragment is installed; its return value is ignored and this
        // always returns true.
        super.initMainFrameControl(savedInstanceState);
        mExportFragment = new ExportFragment();
        replaceFragmentToMainContainer(mExportFragment);
        setActionBarDisplayHomeAsUpEnabled(true);
        return true;
    }
}
