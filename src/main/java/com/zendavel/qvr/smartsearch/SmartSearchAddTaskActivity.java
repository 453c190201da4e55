/*
 * Hosts the smart-search add-task screen by installing a SmartSearchAddTaskFragment, and uses
 * server updates to drive a reconnect dialog. Update type 512 only hides the dialog. Type 256
 * keeps the dialog up while a QPangu server is still reconnecting. Once reconnecting is over, or
 * when no server object comes with the update, it hides the dialog and closes the screen.
 */
package com.zendavel.qvr.smartsearch;

import android.os.Bundle;

import com.zendavel.qvr.commonbase.BaseActionBarActivity;
import com.zendavel.qvr.service.QPangu;

public class SmartSearchAddTaskActivity extends BaseActionBarActivity {
    protected SmartSearchAddTaskFragment mSmartSearchAddTaskFragment = null;

    @Override
    public void notifyServerUpdate(int updateType, Object updateObject, String serverID) {
        if (updateType == 512){
            showReconnectDialog(false);
        }
        if (updateType == 256) {
            if(updateObject != null && updateObject instanceof QPangu){
                QPangu qvrServer = (QPangu) updateObject;
                // Clearing the server's reconnect flag comes before the dialog is hidden and the
                // activity finishes.
                if(qvrServer.isReconnectOver()){
                    qvrServer.setReconnect(false);
                    showReconnectDialog(false);
                    finish();
                }else{
                    showReconnectDialog(true);
                }
            }else{
                showReconnectDialog(false);
                finish();
            }
        }
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        super.initMainFrameControl(savedInstanceState);
        mSmartSearchAddTaskFragment = new SmartSearchAddTaskFragment();
        replaceFragmentToMainContainer(mSmartSearchAddTaskFragment);
        setActionBarDisplayHomeAsUpEnabled(true);
        return true;
    }

    @Override
    protected int getListenerFlag() {
        // Combines the two update types handled in notifyServerUpdate into one mask, 256 | 512 =
        // 768.
        return 256 | 512;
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
