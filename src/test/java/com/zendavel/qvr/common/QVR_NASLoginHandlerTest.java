package com.zendavel.qvr.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;

import com.lanmetro.base.wrapper.loginmanager.QBW_LoginStatusListener;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.zendavel.qvr.qtshttp.qvrstation.QVRStation;
import com.zendavel.qvr.service.QVRServiceManagerLoginTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.server.StandInServer;

/**
 * A login as the server list starts it: QVR_NASLoginHandler, QVRStationAPI, QvrHttpServer and
 * QVRStation against the stand-in server, reported through loginFinished, with the handler's
 * login dialog shown while it runs.
 */
@RunWith(RobolectricTestRunner.class)
public class QVR_NASLoginHandlerTest {

    @After
    public void tearDown() {
        StandInServer.stop();
    }

    /** Starts a login and returns {result code, session} once loginFinished was called. */
    private static Object[] login(String user, String password) throws Exception {
        int port = StandInServer.start(0);
        // A bare Activity serves as the handler's context and hosts its dialogs.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        QCL_Server server = QVRServiceManagerLoginTest.server(port, user, password);

        // Index 0 holds the result code and index 1 the session. While result[0] is null,
        // loginFinished has not been called.
        final Object[] result = new Object[2];
        QBW_LoginStatusListener listener = new QBW_LoginStatusListener() {
            @Override public void notifyConnectionTypeChange(String type) { }
            @Override public void loginFinished(int ret, QCL_Session session, QBW_CommandResultController controller) {
                result[0] = ret;
                result[1] = session;
            }
            @Override public void notifyTwoStepVerification(boolean isTwoStep) { }
            @Override public void notifyOnNasLoginStart(QCL_Server s, QCL_IPInfoItem item) { }
            @Override public void notifyOnNasLoginEnd(QCL_Server s, QCL_IPInfoItem item) { }
            @Override public void notifyBatteryInfo(String level, String state) { }
        };
        QVR_NASLoginHandler handler = new QVR_NASLoginHandler.Builder(activity)
                .setQBW_AuthenticationAPI(new QVRStationAPI(activity, server))
                .setSupportRedirect(true)
                .setLaunchBehavior(1)
                .create();
        handler.NASLoginWithUDP(listener, server, new QCL_IPInfoItem());
        // The loop runs at most 300 rounds of 50 ms, about 15 seconds, and stops as soon as a
        // result arrives.
        for (int i = 0; i < 300 && result[0] == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The handler is cancelled before the assertions, so it is cancelled even if loginFinished
        // never came.
        handler.cancel();
        assertTrue("loginFinished called", result[0] != null);
        // the handler's own login dialog was shown while the login ran, and closed after it
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The handler's login dialog is the framework AlertDialog, which is distinct from the
        // androidx AlertDialog used for the wrong-password prompt.
        assertTrue("login dialog shown", dialog instanceof AlertDialog);
        assertFalse("login dialog closed", dialog.isShowing());
        return result;
    }

    @Test
    public void loginReachesStandInServer() throws Exception {
        Object[] result = login("admin", "Harbour#1");
        assertEquals(QVR_NASLoginHandler.LOGIN_SUCCESS, result[0]);
        QCL_Session session = (QCL_Session) result[1];
        // A successful session carries the QVRStation object in its extra info under the QVR_SDK
        // key.
        assertTrue(session.getExtraInfo(QVRStationAPI.QVR_SDK) instanceof QVRStation);
    }

    /** Back on the wrong-password dialog closes it and ends the login as cancelled, once. */
    @Test
    public void backOnWrongPasswordDialogCancelsLoginOnce() throws Exception {
        int port = StandInServer.start(0);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The wrong password makes the server refuse the login, which brings up the wrong-password
        // dialog.
        QCL_Server server = QVRServiceManagerLoginTest.server(port, "admin", "Wrong#1");
        // Every call to loginFinished is recorded, so a duplicate call would show up in the final
        // check.
        List<Integer> results = new ArrayList<>();
        QBW_LoginStatusListener listener = new QBW_LoginStatusListener() {
            @Override public void notifyConnectionTypeChange(String type) { }
            @Override public void loginFinished(int ret, QCL_Session session, QBW_CommandResultController controller) {
                results.add(ret);
            }
            @Override public void notifyTwoStepVerification(boolean isTwoStep) { }
            @Override public void notifyOnNasLoginStart(QCL_Server s, QCL_IPInfoItem item) { }
            @Override public void notifyOnNasLoginEnd(QCL_Server s, QCL_IPInfoItem item) { }
            @Override public void notifyBatteryInfo(String level, String state) { }
        };
        QVR_NASLoginHandler handler = new QVR_NASLoginHandler.Builder(activity)
                .setQBW_AuthenticationAPI(new QVRStationAPI(activity, server))
                .setLaunchBehavior(1)
                .create();
        handler.NASLoginWithUDP(listener, server, new QCL_IPInfoItem());
        // The loop waits for a shown androidx AlertDialog, which skips past the framework
        // AlertDialog the handler shows while logging in.
        for (int i = 0; i < 300 && !(ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("wrong-password dialog shown", dialog instanceof androidx.appcompat.app.AlertDialog && dialog.isShowing());
        // The back key is sent as a down and up pair, as a real key press produces.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Idling the looper lets the dialog's dismissal and the handler's reaction run before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        // The list must hold exactly one element: a second call or a different code fails the
        // test.
        assertEquals(Collections.singletonList(52), results);
        assertFalse("dialog closed", dialog.isShowing());
    }
}
