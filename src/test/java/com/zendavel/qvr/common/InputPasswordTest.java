package com.zendavel.qvr.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.zendavel.qvr.R;
import com.zendavel.qvr.common.Fragment.InputPasswordFragment;
import com.zendavel.qvr.log.StandInSession;
import com.zendavel.qvr.main.MainNavigationDrawerActivity;
import com.zendavel.qvr.service.QVRServiceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.server.StandInServer;

/**
 * A login without password: the login library asks the server about the user (error 261), and a
 * user who needs a password gets the password page, whose password logs in and is kept.
 */
@RunWith(RobolectricTestRunner.class)
public class InputPasswordTest {

    @After
    public void tearDown() {
        StandInServer.stop();
    }

    @Test
    public void loginWithoutPasswordAsksForItAndKeepsIt() throws Exception {
        int port = StandInServer.start(0);
        MainNavigationDrawerActivity main = StandInSession.openMain(null);
        // The password is not kept: the login first asks for user name and password.
        QCL_Server server = StandInSession.savedServer(main, "Harbour", port, "admin", "Harbour#1", false);
        main.Login(server, 0);
        StandInSession.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.editText_userpassword) != null, "credentials dialog");
        // Left blank, the login goes on with the user and no password.
        Dialog credentials = ShadowDialog.getLatestDialog();
        assertEquals("", ((EditText) credentials.findViewById(R.id.editText_userpassword)).getText().toString());
        credentials.findViewById(R.id.btn_ok).performClick();
        StandInSession.waitFor(() -> main.getVisibleFragmentFromMainContainer() instanceof InputPasswordFragment
                && main.getVisibleFragmentFromMainContainer().getView() != null, "password page");

        View page = main.getVisibleFragmentFromMainContainer().getView();
        ((EditText) page.findViewById(com.lanmetro.base.ui.R.id.qbu_etPassword)).setText("Harbour#1");
        ((CompoundButton) page.findViewById(com.lanmetro.base.ui.R.id.qbu_swKeepLoggedIn)).setChecked(true);
        page.findViewById(com.lanmetro.base.ui.R.id.qbu_btnLogin).performClick();
        StandInSession.waitFor(() -> QVRServiceManager.getInstance().hasLoginSession(server.getUniqueID()), "login");
        assertEquals("Harbour#1", new QBW_ServerController(main).getServerByUniqueID(server.getUniqueID()).getPassword());
    }
}
