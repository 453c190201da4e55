package com.zendavel.qvr.multiserver;

import static com.zendavel.qvr.camera.CameraListTest.await;
import static com.zendavel.qvr.camera.CameraListTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lanmetro.common.library.datastruct.QCL_Server;
import com.zendavel.qvr.R;
import com.zendavel.qvr.dashboard.DashboardFragment;
import com.zendavel.qvr.face.FaceSearchActivity;
import com.zendavel.qvr.log.StandInSession;
import com.zendavel.qvr.main.MainNavigationDrawerActivity;
import com.zendavel.qvr.service.QVRAppSettings;
import com.zendavel.qvr.service.QVRServiceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.server.StandInServer;

/**
 * The cold start with two servers connected at the last exit brings both back (server cards on
 * the dashboard, both in face search's server picker), and asks on the main screen for what the
 * second server lacks (its password, a two-step code) before connecting it; which saved server it
 * makes active, and which it restores behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class ColdStartRulesTest {

    /** As before a new start: every server logged out, and the main screen's first load not yet run. */
    @After
    public void tearDown() throws Exception {
        QVRServiceManager sm = QVRServiceManager.getInstance();
        boolean[] out = new boolean[1];
        sm.logoutAllExcept(null, r -> out[0] = true);
        await(() -> out[0], "logout of all");
        sm.isFistLoadThisPage = true;
        StandInServer.stop();
    }

    /**
     * What the last run left behind: Harbour (admin, kept password) logged in last and Dock with
     * the given login, both connected; returns Dock's profile.
     */
    private static QCL_Server keptPair(String dockUser, String dockPassword, boolean keepPassword) throws Exception {
        int port = StandInServer.start(0);
        Context app = RuntimeEnvironment.getApplication();
        QCL_Server harbour = StandInSession.savedServer(app, "Harbour", port, "admin", "Harbour#1", true);
        QCL_Server dock = StandInSession.savedServer(app, "Dock", port, dockUser, dockPassword, keepPassword);
        QVRAppSettings.setLastLoginServer(app, harbour.getUniqueID());
        QVRAppSettings.persistMultiServerState(app, Arrays.asList(harbour.getUniqueID(), dock.getUniqueID()), false);
        return dock;
    }

    @Test
    public void restartWithTwoServersBringsBothBack() throws Exception {
        keptPair("admin", "Harbour#1", true);
        MainNavigationDrawerActivity main = StandInSession.openMain(null);
        QVRServiceManager sm = QVRServiceManager.getInstance();
        await(() -> sm.getConnectedServerCount() == 2, "both servers restored");
        assertEquals("Harbour", sm.getServer().getName());

        // the dashboard: a server card each
        main.switchChildFragmentByFunctionId(3);
        ViewGroup cards = shown(main, DashboardFragment.class).getView().findViewById(R.id.ll_multi_server_cards);
        await(() -> cards.getChildCount() == 2 && labelled(cards, "Harbour") != null
                && labelled(cards, "Dock") != null, "server cards");

        // face search's server picker lists both; picking Dock binds the search to it
        FaceSearchActivity face = Robolectric.buildActivity(FaceSearchActivity.class,
                new Intent(main, FaceSearchActivity.class)).setup().get();
        face.findViewById(R.id.ll_server_selector).performClick();
        labelled(ShadowDialog.getLatestDialog().findViewById(R.id.list_servers), "Dock").performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Dock", ((TextView) face.findViewById(R.id.tv_server_name)).getText().toString());
    }

    @Test
    public void restartAsksForTheMissingPasswordAndConnects() throws Exception {
        // the server list's password dialog, once the active server is back
        answerAndConnect(keptPair("admin", "", false), R.id.tiet_input_password, "Harbour#1",
                R.id.btn_input_password_login);
    }

    @Test
    public void restartAsksForTheTwoStepCodeAndConnects() throws Exception {
        answerAndConnect(keptPair("officer", "Tide-2026", true), R.id.edittext_SecurityCodeInput, "482913",
                R.id.button_Login);
    }

    /**
     * Opens the main screen, waits for the dialog with the field, types the text there and taps the
     * button: Dock then connects beside the active Harbour.
     */
    private static void answerAndConnect(QCL_Server dock, int field, String text, int button) throws Exception {
        StandInSession.openMain(null);
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(field) != null, "the dialog");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(field)).setText(text);
        dialog.findViewById(button).performClick();
        QVRServiceManager sm = QVRServiceManager.getInstance();
        await(() -> sm.isConnected(dock.getUniqueID()) && sm.getConnectedServerCount() == 2, "Dock restored");
        assertEquals("Harbour", sm.getServer().getName());
    }

    /** The text view whose text holds the name, or null. */
    private static View labelled(View v, String name) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(name)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = labelled(((ViewGroup) v).getChildAt(i), name);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void activePickAndBackgroundQueue() {
        List<String> saved = Arrays.asList("A", "B", "C", "D");
        Set<String> withCreds = new HashSet<>(Arrays.asList("A", "B", "C"));
        // the pin wins when it has credentials, then the last login if still saved, then the first
        assertEquals("C", MultiServerColdStartScanner.pickActive(saved, "B", "C", withCreds::contains));
        assertEquals("B", MultiServerColdStartScanner.pickActive(saved, "B", "D", withCreds::contains));
        assertEquals("A", MultiServerColdStartScanner.pickActive(saved, "Z", null, withCreds::contains));
        assertNull(MultiServerColdStartScanner.pickActive(saved, "B", null, id -> false));

        // the servers connected at the last exit, minus the active one and the excluded (a Center)
        Set<String> connected = new HashSet<>(Arrays.asList("D", "C", "B"));
        assertEquals(Arrays.asList("B"),
                MultiServerColdStartScanner.queueBehind(saved, connected, "C", "D"::equals));
    }
}
