package com.zendavel.qvr.common;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.lanmetro.common.library.datastruct.QCL_Server;
import com.zendavel.qvr.R;
import com.zendavel.qvr.camera.CameraFragment;
import com.zendavel.qvr.camera.CameraListTest;
import com.zendavel.qvr.common.Fragment.SecurityLoginFragment;
import com.zendavel.qvr.log.StandInSession;
import com.zendavel.qvr.main.MainNavigationDrawerActivity;
import com.zendavel.qvr.menu.MenuFragment;
import com.zendavel.qvr.service.QVRServiceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import standin.server.StandInServer;

/**
 * Security login: a user who signs in by approval on another device ("keeper" of the stand-in)
 * logs in from the main screen, gets the security-login page with the code to approve, and is
 * logged in once the stand-in's other device approved it; as a passwordless user, after logging
 * out, also with the password left blank.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityLoginTest {

    @After
    public void tearDown() {
        StandInServer.stop();
    }

    /** The code to approve that the security-login page shows, "" while the page is not up. */
    private static String approveCode(MainNavigationDrawerActivity main) {
        Fragment f = main.getVisibleFragmentFromMainContainer();
        if (!(f instanceof SecurityLoginFragment) || f.getView() == null) return "";
        return ((TextView) f.getView().findViewById(com.lanmetro.base.ui.R.id.qbu_tvApproveCode)).getText().toString();
    }

    /** The main screen past the first run, on top of the app's task. */
    private static MainNavigationDrawerActivity openMain() {
        Context app = RuntimeEnvironment.getApplication();
        MainNavigationDrawerActivity main = StandInSession.openMain(null);
        // The app's task with the main screen on top, as the device reports it.
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        info.topActivity = main.getComponentName();
        shadowOf(task).setTaskInfo(info);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setAppTasks(Collections.singletonList(task));
        return main;
    }

    /**
     * keeper logs in by approval and logs out from the Menu tab; keeper is also passwordless: then a
     * second profile of the same server, its password not kept, logs in with the password left blank
     * by the approval page alone.
     */
    @Test
    public void approvalLogsInThenPasswordlessUserLogsInWithBlankPassword() throws Exception {
        int port = StandInServer.start(0);
        MainNavigationDrawerActivity main = openMain();
        QCL_Server server = StandInSession.savedServer(main, "Harbour", port, "keeper", "Lock-4410", true);
        QVRServiceManager manager = QVRServiceManager.getInstance();
        main.Login(server, 0);
        // The security-login page shows the code to approve on the other device.
        StandInSession.waitFor(() -> !approveCode(main).isEmpty(), "approve code");
        // The stand-in's other device approves; the polling page then finishes the login.
        StandInSession.waitFor(() -> manager.hasLoginSession(server.getUniqueID()), "login");

        // Log out from the Menu tab.
        CameraListTest.shown(main, CameraFragment.class).getView().findViewById(R.id.IDBTN_Menu).performClick();
        CameraListTest.shown(main, MenuFragment.class).getView().findViewById(R.id.iv_logout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandInSession.waitFor(() -> !manager.hasLoginSession(server.getUniqueID()), "logout");

        // The password is not kept: the credentials dialog comes up with it blank and is confirmed so.
        QCL_Server blank = StandInSession.savedServer(main, "Harbour 2", port, "keeper", "Lock-4410", false);
        main.Login(blank, 0);
        StandInSession.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok) != null, "credentials dialog");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        StandInSession.waitFor(() -> !approveCode(main).isEmpty(), "approve code again");
        StandInSession.waitFor(() -> manager.hasLoginSession(blank.getUniqueID()), "passwordless login");
    }
}
