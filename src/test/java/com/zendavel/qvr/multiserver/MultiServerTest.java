package com.zendavel.qvr.multiserver;

import com.zendavel.qvr.log.StandInSession;
import static com.zendavel.qvr.camera.CameraListTest.await;
import static com.zendavel.qvr.camera.CameraListTest.loginFromMain;
import static com.zendavel.qvr.camera.CameraListTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanmetro.common.library.datastruct.QCL_Server;
import com.zendavel.qvr.R;
import com.zendavel.qvr.camera.CameraFragment;
import com.zendavel.qvr.main.MainNavigationDrawerActivity;
import com.zendavel.qvr.service.QVRServiceManager;
import com.zendavel.qvr.service.ServerConnectionContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.server.StandInServer;

/**
 * Two servers at once: the stand-in NVR saved as a second profile logs in beside the first (the
 * server list's "keep connected"); the camera page's chips and summary bar show both, a chip tap
 * switches the active server, the multi-server screen shows both, and logout of all ends both
 * sessions on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiServerTest {

    @After
    public void tearDown() {
        StandInServer.stop();
    }

    @Test
    public void twoServersChipsSummarySwitchAndLogoutAll() throws Exception {
        MainNavigationDrawerActivity main = loginFromMain(0);
        QVRServiceManager sm = QVRServiceManager.getInstance();
        String first = sm.getActiveServerID();
        String port = sm.getServer().getPort();
        QCL_Server dock = StandInSession.savedServer(main, "Dock", Integer.parseInt(port), "admin", "Harbour#1", false);
        assertNotEquals(first, dock.getUniqueID());

        // the server list's "keep connected": the active server steps aside, the second logs in
        int firstSessions = sessions().size();
        Object[] done = new Object[2];
        sm.detachActiveServerForSwitch(r -> done[0] = Boolean.TRUE);
        sm.NoUILogin(dock, r -> done[1] = r);
        await(() -> done[0] != null && done[1] != null, "second login");
        sm.DoPanguConnect();
        await(() -> sm.getConnectedServerCount() == 2 && sm.getChannelCount() > 0, "both connected");
        assertEquals(dock.getUniqueID(), sm.getActiveServerID());
        assertTrue(sessions().size() > firstSessions);

        // the camera page: a chip per server and both counted available in the summary bar
        CameraFragment page = shown(main, CameraFragment.class);
        View root = page.getView();
        ServerFilterChipsView chips = root.findViewById(R.id.server_filter_chips);
        await(() -> chips.getVisibility() == View.VISIBLE && chip(chips, "Harbour") != null
                && chip(chips, "Dock") != null, "server chips");
        assertEquals(View.VISIBLE, root.findViewById(R.id.server_status_bar).getVisibility());
        assertEquals("2", ((TextView) root.findViewById(R.id.count_available)).getText().toString());

        // the multi-server screen (nothing in the app opens it) starts on the cameras, a chip per
        // server; both profiles are one NVR, so its cameras are listed once
        MultiServerActivity screen = Robolectric.buildActivity(MultiServerActivity.class).setup().get();
        ServerFilterChipsView screenChips = screen.findViewById(R.id.filter_chips);
        assertTrue(chip(screenChips, "Harbour") != null && chip(screenChips, "Dock") != null);
        assertEquals(7, ((RecyclerView) screen.findViewById(R.id.recycler_cameras)).getAdapter().getItemCount());

        // the first server's chip makes it the active one again, with its camera list
        chip(chips, "Harbour").performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(first, sm.getActiveServerID());
        assertEquals(first, sm.getServer().getUniqueID());
        await(() -> sm.getChannelCount() == 7, "the first server's cameras");

        // logout of all (as the settings' multi-server switch does) ends each server's session
        List<String> sids = new ArrayList<>();
        for (ServerConnectionContext c : sm.getAllServerContexts()) sids.add(c.getSession().getSid());
        assertEquals(2, sids.size());
        boolean[] out = new boolean[1];
        sm.logoutAllExcept(null, r -> out[0] = true);
        await(() -> out[0] && sm.getConnectedServerCount() == 0, "logout of all");
        assertFalse(sm.hasSurveillanceSession());
        for (String sid : sids) assertFalse(sessions().containsKey(sid));
    }

    /** The chip whose label holds the name, or null. */
    private static View chip(View v, String name) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(name)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View c = chip(((ViewGroup) v).getChildAt(i), name);
                if (c != null) return c;
            }
        }
        return null;
    }

    /** The stand-in NVR's open sessions. */
    private static Map<?, ?> sessions() throws Exception {
        Field inst = StandInServer.class.getDeclaredField("sInstance");
        inst.setAccessible(true);
        Field s = StandInServer.class.getDeclaredField("mSessions");
        s.setAccessible(true);
        return (Map<?, ?>) s.get(inst.get(null));
    }
}
