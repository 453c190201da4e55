package com.zendavel.qvr.serverlogin;

import com.zendavel.qvr.log.StandInSession;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ListView;

import com.lanmetro.common.library.datastruct.QCL_Server;
import androidx.appcompat.app.AlertDialog;

import com.zendavel.qvr.R;
import com.zendavel.qvr.main.MainNavigationDrawerActivity;
import com.zendavel.qvr.service.QVRServiceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Logging in to the stand-in server from the main screen, logging out, and the LAN search. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private int mPort;
    private MainNavigationDrawerActivity mMain;

    @Before
    public void setUp() throws Exception {
        mPort = StandInServer.start(0);
        mMain = StandInSession.openMain(null);
    }

    @After
    public void tearDown() {
        StandInServer.stop();
    }

    /** Runs the main looper until the condition holds or the time is up. */
    private static boolean await(BooleanSupplier done, long seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            if (done.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return done.getAsBoolean();
    }

    private QCL_Server storedServer(String user, String password) {
        return StandInSession.savedServer(mMain, "Harbour", mPort, user, password, true);
    }

    @Test
    public void goodPasswordLogsInAndLogoutEndsTheSession() throws Exception {
        QCL_Server server = storedServer("admin", "Harbour#1");
        QVRServiceManager manager = QVRServiceManager.getInstance();
        mMain.Login(server, 0);
        // Logged in, connected, and the main screen's server has its cameras.
        assertTrue(await(() -> manager.hasLoginSession(server.getUniqueID()) && manager.isConnected()
                && manager.getChannelCount() > 0, 40));
        assertEquals(ServerServiceType.SURVEILLANCE, ServiceTypeProber.getCached(server.getUniqueID()));

        mMain.Logout(true, false);
        assertTrue(await(() -> !manager.hasLoginSession(server.getUniqueID()), 20));
    }

    /** The dialog shown last, when it is showing and holds a view with this id. */
    private static boolean dialogWith(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && d.findViewById(id) != null;
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        QCL_Server server = storedServer("admin", "wrong");
        mMain.Login(server, 0);
        assertTrue(await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 20));
        assertFalse(QVRServiceManager.getInstance().hasLoginSession(server.getUniqueID()));
        // The user-name/password error (code 3), not the empty "connect failed" one.
        assertTrue(showsText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                mMain.getString(R.string.your_login_credentials_are_incorrect_or_your_account_is_no_longer_valid)));
    }

    /** True when the view or one of its children is a TextView showing this text. */
    private static boolean showsText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void twoStepVerificationLogsInWithTheCode() throws Exception {
        QCL_Server server = storedServer("officer", "Tide-2026");
        QVRServiceManager manager = QVRServiceManager.getInstance();
        mMain.Login(server, 0);
        assertTrue(await(() -> dialogWith(R.id.edittext_SecurityCodeInput), 20));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edittext_SecurityCodeInput)).setText("482913");
        dialog.findViewById(R.id.button_Login).performClick();
        assertTrue(await(() -> manager.hasLoginSession(server.getUniqueID()), 40));
    }

    @Test
    public void lanSearchFindsTheServerAndHandsItToTheEditor() throws Exception {
        System.setProperty("qcl.udp.search.hosts", "127.0.0.1");
        System.setProperty("qcl.udp.search.port", String.valueOf(StandInServer.udpPort()));
        try {
            ActivityController<SearchNasActivity> c = Robolectric.buildActivity(SearchNasActivity.class).setup();
            SearchNasActivity search = c.get();
            ListView list = search.findViewById(R.id.serverListView);
            assertTrue(await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 15));
            shadowOf(list).performItemClick(0);
            ShadowActivity result = shadowOf(search);
            assertEquals(ServerListDialog.RESULT_ADD_SERVER_BY_SEARCH, result.getResultCode());
            Intent data = result.getResultIntent();
            QCL_Server found = data.getParcelableExtra("server");
            assertEquals("127.0.0.1", found.getHost());
            assertTrue(data.getBooleanExtra("addServer", false));
        } finally {
            System.clearProperty("qcl.udp.search.hosts");
            System.clearProperty("qcl.udp.search.port");
        }
    }
}
