/*
 * Hosts the privacy setting in a toolbar activity. On start it picks either the first-launch
 * consent fragment or the regular switch fragment. When it is destroyed, it copies the stored
 * privacy enable flag into QVRServiceManager's user data collection setting.
 */
package com.zendavel.qvr.privacy;

import android.os.Bundle;

import com.zendavel.qvr.service.QVRServiceManager;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.common.library.startupwizard.QCL_PrivacyUtil;

public class PrivacyActivity extends QBU_Toolbar {
    protected boolean isPrivacyFirstLaunch = false;
    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        // The key 1 matches the value the first-launch fragment passes to setAlreadyCheckPrivacy.
        isPrivacyFirstLaunch = QCL_PrivacyUtil.isAmyPrivacyFirstLaunch(this,1);
        if(isPrivacyFirstLaunch){
            replaceFragmentToMainContainer(new PrivacyFistLaunchFragment());
        }
        else{
            replaceFragmentToMainContainer(new PrivacyFragment());
        }
        setActionBarDisplayHomeAsUpEnabled(true);
        return true;
    }

    @Override
    protected boolean processBackPressed() {
        return false;
    }
    @Override
    protected void onDestroy(){
        // The flag is read when the screen closes, so a choice made in either fragment reaches the
        // service manager here.
        QVRServiceManager.getInstance().setUserDataCollectionEnabled(QCL_PrivacyUtil.isMyQNAPcloudPrivacyEnable(this));
        super.onDestroy();
    }
}
