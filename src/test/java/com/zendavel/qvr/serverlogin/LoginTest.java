package com.zendavel.qvr.serverlogin;

import com.zendavel.qvr.log.StandInSession;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lanmetro.common.library.datastruct.QCL_Server;
import androidx.appcompat.app.AlertDialog;

import com.zendavel.qvr.R;
import com.zendavel.qvr.main.MainNavigationDrawerActivity;
import com.zendavel.qvr.service.QVRServiceManager;
import com.zendavel.qvr.service.ServerControlManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Logging in to the stand-in server from the main screen, and logging out. */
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

    /**
     * A server over HTTPS whose type is known from an earlier run (not probed now) shows the login
     * its self-signed certificate: the app asks, the user accepts and the login goes on; the next
     * login goes through without asking.
     */
    @Test
    public void acceptedCertificateLetsTheLoginsThrough() throws Exception {
        QCL_Server server = storedServer("admin", "Harbour#1");
        String ssl = String.valueOf(StandInServer.sslPort());
        server.setSSL("1");
        server.setSystemSSLPort(ssl);
        server.setUserInputInternalPort(ssl);
        server.setUserInputExternalPort(ssl);
        ServerControlManager.getInstance(mMain).updateServer(server.getUniqueID(), server);
        ServiceTypeProber.cache(server.getUniqueID(), ServerServiceType.SURVEILLANCE);
        QVRServiceManager manager = QVRServiceManager.getInstance();
        mMain.Login(server, 0);
        String ask = mMain.getString(R.string.cannot_confirm_address_is_secure);
        assertTrue(await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && showsText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ask), 20));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(await(() -> manager.hasLoginSession(server.getUniqueID()), 40));

        mMain.Logout(true, false);
        assertTrue(await(() -> !manager.hasLoginSession(server.getUniqueID()), 20));
        mMain.Login(ServerControlManager.getInstance(mMain).getServer(server.getUniqueID()), 0);
        assertTrue(await(() -> manager.hasLoginSession(server.getUniqueID()), 40));
    }
}
