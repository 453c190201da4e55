package com.zendavel.qvr.multiserver;

import static com.zendavel.qvr.camera.CameraListTest.await;
import static com.zendavel.qvr.camera.CameraListTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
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
 * the dashboard, both in face search's server picker); which saved server it makes active, and
 * which it restores behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class ColdStartRulesTest {

    @After
    public void tearDown() {
        StandInServer.stop();
    }

    @Test
    public void restartWithTwoServersBringsBothBack() throws Exception {
        int port = StandInServer.start(0);
        Context app = RuntimeEnvironment.getApplication();
        QCL_Server harbour = StandInSession.savedServer(app, "Harbour", port, "admin", "Harbour#1", true);
        QCL_Server dock = StandInSession.savedServer(app, "Dock", port, "admin", "Harbour#1", true);
        // what the last run left behind: Harbour logged in last, both connected
        QVRAppSettings.setLastLoginServer(app, harbour.getUniqueID());
        QVRAppSettings.persistMultiServerState(app, Arrays.asList(harbour.getUniqueID(), dock.getUniqueID()), false);
        MainNavigationDrawerActivity main = StandInSession.openMain(null);
        QVRServiceManager sm = QVRServiceManager.getInstance();
        await(() -> sm.getConnectedServerCount() == 2, "both servers restored");
        assertEquals(harbour.getUniqueID(), sm.getActiveServerID());

        // the dashboard: a server card each
        main.switchChildFragmentByFunctionId(3);
        ViewGroup cards = shown(main, DashboardFragment.class).getView().findViewById(R.id.ll_multi_server_cards);
        await(() -> cards.getChildCount() == 2 && labelled(cards, "Harbour") != null
                && labelled(cards, "Dock") != null, "server cards");

        // face search's server picker lists both; picking Dock binds the search to it
        FaceSearchActivity face = Robolectric.buildActivity(FaceSearchActivity.class,
                new Intent(app, FaceSearchActivity.class)).setup().get();
        face.findViewById(R.id.ll_server_selector).performClick();
        labelled(ShadowDialog.getLatestDialog().findViewById(R.id.list_servers), "Dock").performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Dock", ((TextView) face.findViewById(R.id.tv_server_name)).getText().toString());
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
