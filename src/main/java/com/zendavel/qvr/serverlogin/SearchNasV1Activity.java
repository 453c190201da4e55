/*
 * Plugs this app's pages and flags into the QBW_SearchNas search screen and replaces its search
 * start with one that registers this activity as the controller's callback interface. A picked
 * device opens EditServerActivity under request code 0. onActivityResult then turns that page's
 * outcome into this activity's own result and closes it. The latest created instance is kept in
 * the static mInstance.
 */
package com.zendavel.qvr.serverlogin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;

import com.zendavel.deviceicon.QnapDeviceIcon;
import com.zendavel.deviceicon.imp.IDeviceIcon;
import com.zendavel.qvr.R;
import com.zendavel.qvr.about.AboutQVRWithCommActivity;
import com.zendavel.qvr.setting.SystemConfig;
import com.zendavel.qvr.startupwizard.StartupWizardActivity;
import com.lanmetro.base.wrapper.searchnas.QBW_SearchNas;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.qdk.qtsudp.QtsUdpRemoteNAS;
import com.lanmetro.qdk.qtsudp.udpsearch.QtsUdpSearchController;

import java.util.ArrayList;

public class SearchNasV1Activity extends QBW_SearchNas implements QtsUdpSearchController.QtsUdpSearchControllerInterface {

    public static final int REQUESTCODE_ADDSERVERFROMSERVERSEARCH = 0;
    public static final int REQUESTCODE_ADDSERVERMANUALLY = 1;
    public static final int RESULT_JUMP_TO_ADDMANUALLY = 2;
    public static SearchNasV1Activity mInstance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The status bar loses translucency and becomes transparent, and the layout-fullscreen
        // flag lets content draw beneath it.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        mInstance = this;
    }

    @Override
    protected Class<?> getAboutPageClass() {
        return AboutQVRWithCommActivity.class;
    }


    @Override
    protected Class<?> getServerEditPageClass() {
        return EditServerActivity.class;
    }

    @Override
    protected void onStart() {
        super.onStart();
        QnapDeviceIcon.observeDataChange(this, new IDeviceIcon.DataChangeCallback() {
            @Override
            public void onDeviceIconDataChanged() {
                com.lanmetro.debugtools.DebugLog.log("DeviceIcon DB changed!!");
                new Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mServerListAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    @Override
    protected void startToSearchServer() {
        DebugLog.log("startToSearchServer");
        try {
            // Uses the base class's handler and timeout. Setting the interface routes the
            // controller's callbacks, such as SkipThisDevice, to this activity.
            mSearchController = new QtsUdpSearchController(this, 3, 3, mMsgHandler);
            mSearchController.setQtsUdpSearchControllerInterface(this);
            mSearchController.startSearchNAS();
            // Message code 1 is queued to the base handler after TIMEOUT_SEARCH_SERVER, or sent at
            // once if the controller cannot be created or started.
            mMsgHandler.sendEmptyMessageDelayed(1, TIMEOUT_SEARCH_SERVER);
        } catch (Exception e) {
            DebugLog.log(e);
            mMsgHandler.sendEmptyMessage(1);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For the edit and manual-add pages (requests 0 and 1), 100 and RESULT_OK are forwarded
        // and the screen closes. RESULT_CANCELED (0) and any other code keep it open.
        if (requestCode == REQUESTCODE_ADDSERVERFROMSERVERSEARCH || requestCode == REQUESTCODE_ADDSERVERMANUALLY) {
            if (resultCode != 0) {
                if (resultCode == 100) {
                    setResult(100);
                    finish();
                } else {
                    if (resultCode == Activity.RESULT_OK) {
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                }
            }
        } else if (requestCode == 10) {
            // Request 10 with RESULT_OK (-1) sets SystemConfig.UPDATE_SERVERLIST and closes
            // without setting a result of its own.
            if (resultCode != 0) {
                if (resultCode == -1) {
                    SystemConfig.UPDATE_SERVERLIST = true;
                    finish();
                }
            }
        }
    }

    @Override
    protected Class<?> getRegionSettingPageClass() {
        return StartupWizardActivity.class;
    }

    /**
     * Instead of returning a result, opens the edit page for the server in add mode and waits
     * under request code 0, which onActivityResult handles as
     * REQUESTCODE_ADDSERVERFROMSERVERSEARCH.
     */
    @Override
    protected void goToEditNASPage(QCL_Server qclServer) {
        Intent intent = new Intent(this, getServerEditPageClass());
        QCL_Server editServer = qclServer == null ? null : qclServer;
        intent.putExtra("addServer", true);//for add or edit
        intent.putExtra("server", editServer);
        intent.putExtra("errorCode", 0);
        startActivityForResult(intent, 0);
    }

    @Override
    protected boolean isEndOfServiceApp() {
        return false;
    }

    @Override
    protected boolean isEndOfLifeApp() {
        return false;
    }

    @Override
    protected boolean isSupportScanDeviceQrCode() {
        return false;
    }

    @Override
    protected boolean isNeedQidLogin() {
        return false;
    }

    @Override
    protected Class<?> getQidLoginPageClass() {
        return QidLoginActivity.class;
    }

    /**
     * Null is returned for the NAS init page, the startup wizard page and the permission list.
     */
    @Override
    protected Class<?> getNasInitActivityClass() {
        return null;
    }

    @Override
    protected Class<?> getStartupWizardPageClass() {
        return null;
    }

    @Override
    protected ArrayList<Integer> getDynamicPermissionList() {
        return null;
    }

    @Override
    protected int getIDimgIcon() {
        return R.drawable.ic_about_qvr_pro_client;
    }

    @Override
    protected int getBottomBottonStateBackground() {
        return 0;
    }

    @Override
    protected int getServerStateBackground() {
        return 0;
    }

    /**
     * Returns false for every device.
     */
    @Override
    public boolean SkipThisDevice(QtsUdpRemoteNAS qtsUdpRemoteNAS) {
        return false;
    }

}
