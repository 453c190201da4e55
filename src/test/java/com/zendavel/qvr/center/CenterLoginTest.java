package com.zendavel.qvr.center;

import com.zendavel.qvr.log.StandInSession;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lanmetro.common.library.datastruct.QCL_Server;
import androidx.recyclerview.widget.RecyclerView;

import com.zendavel.qvr.R;
import com.zendavel.qvr.camera.CameraFragment;
import com.zendavel.qvr.camera.CameraListTest;
import com.zendavel.qvr.dashboard.DashboardFragment;
import com.zendavel.qvr.dashboard.DashboardTest;
import com.zendavel.qvr.log.EventBadgeListActivity;
import com.zendavel.qvr.log.EventSearchActivity;
import com.zendavel.qvr.log.EventSearchFragment;
import com.zendavel.qvr.log.LogFragment;
import com.zendavel.qvr.main.MainNavigationDrawerActivity;
import com.zendavel.qvr.map.MapFragment;
import com.zendavel.qvr.serverlogin.ServerServiceType;
import com.zendavel.qvr.serverlogin.ServiceTypeProber;
import com.zendavel.qvr.service.ServerControlManager;
import com.zendavel.qvr.singleview.activity.LivePlaybackActivity;
import com.zendavel.qvr.singleview.base.QOSDSurfaceViewV2;
import com.zendavel.qvr.view.ViewFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.server.StandInServer;
import standin.server.TestProbe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Center login at the app's cold start (a remembered Center server), its topology on the camera,
 * view and map pages, token refresh, dashboard cards, events, a sub-server's camera, and logout.
 */
@RunWith(RobolectricTestRunner.class)
public class CenterLoginTest {
    static final String MAIN_GATE = "3F2A0001-0C1E-4A5B-9D01-000000000001";
    private MainNavigationDrawerActivity mMain;
    private QCL_Server mCenter;

    /** A remembered Center server: the main screen's cold start logs in and the sub-server's cameras arrive. */
    @Before
    public void coldStart() throws Exception {
        int port = StandInServer.startCenter(0);
        QCL_Server s = StandInSession.savedServer(RuntimeEnvironment.getApplication(), "Harbour-Center", port, "admin", "Harbour#1", true);
        ServiceTypeProber.cache(s.getUniqueID(), ServerServiceType.CENTER);
        mCenter = s;
        mMain = StandInSession.openMain(null);
        StandInSession.waitFor(CenterSessionStore::isLoggedIn, "center login");
        StandInSession.waitFor(() -> !CenterTopology.getAutonomyList().isEmpty()
                && !CenterTopology.getChannelEntries(CenterTopology.getAutonomyList().get(0).key()).isEmpty(), "sub-server cameras");
    }

    @After
    public void tearDown() throws Exception {
        if (CenterSessionStore.isLoggedIn()) mMain.logoutByUser();
        StandInSession.waitFor(() -> !CenterSessionStore.isLoggedIn(), "logout");
        StandInServer.stop();
    }

    @Test
    public void dashboardCardsEventsAndLogout() throws Exception {
        // the dashboard: a card each for the Center, its sub-server and the failover spare
        mMain.switchChildFragmentByFunctionId(3);
        View dashboard = CameraListTest.shown(mMain, DashboardFragment.class).getView();
        RecyclerView cards = dashboard.findViewById(R.id.center_server_cards);
        StandInSession.waitFor(() -> cards.getAdapter() != null && cards.getAdapter().getItemCount() == 3,
                "Center, sub-server and spare cards");
        // a tap on the sub-server's card opens its detail: the load bars fill the shares beside them
        StandInSession.row(cards, 1).performClick();
        TextView ram = dashboard.findViewById(R.id.tv_RAMValue);
        StandInSession.waitFor(() -> dashboard.findViewById(R.id.card_resource).getVisibility() == View.VISIBLE
                && ram.getText().toString().endsWith("%"), "the sub-server's load");
        DashboardTest.assertBarShowsLabel(dashboard, R.id.pb_CPUValue, R.id.tv_CPUValue);
        DashboardTest.assertBarShowsLabel(dashboard, R.id.pb_RAMValue, R.id.tv_RAMValue);

        // a sub-server's event: realtime in the event list, and found by the Center's event search
        EventSearchFragment.forceResetSearchParameter();
        EventSearchActivity search = Robolectric.buildActivity(EventSearchActivity.class).setup().get();
        StandInServer.pushEvent();
        StandInSession.waitFor(() -> !CenterEventLog.snapshot().isEmpty(), "realtime event");
        EventBadgeListActivity badges = Robolectric.buildActivity(EventBadgeListActivity.class).setup().get();
        RecyclerView events = badges.findViewById(R.id.log_list);
        StandInSession.waitFor(() -> events.getAdapter().getItemCount() > 0, "event row");
        assertEquals("Main Gate", ((TextView) StandInSession.row(events, 0).findViewById(R.id.tvName)).getText().toString());
        search.findViewById(R.id.tv_search).performClick();
        StandInSession.waitFor(() -> found(search) != null && !found(search).getEventList().isEmpty(), "Center log search");
        assertTrue(found(search).getEventList().get(0).isCenterLog());
        assertEquals(MAIN_GATE, found(search).getEventList().get(0).getRawChannelGuid());

        mMain.logoutByUser();
        StandInSession.waitFor(() -> !CenterSessionStore.isLoggedIn()
                && CenterTopology.getAutonomyList().isEmpty() && CenterEventLog.snapshot().isEmpty(), "logged out");
    }

    @Test
    public void subServerCamerasViewsAndMapsOnTheirPagesWithTheTokenRefreshedOnExpiry() throws Exception {
        View page = CameraListTest.shown(mMain, CameraFragment.class).getView();
        RecyclerView cameras = page.findViewById(R.id.channel_list);
        StandInSession.waitFor(() -> cameras.getAdapter().getItemCount() == 7, "the sub-server's cameras");
        // the summary bar counts the sub-server, not its failover spare (the Center's failover status)
        TextView available = page.findViewById(R.id.count_available);
        StandInSession.waitFor(() -> "1".equals(available.getText().toString()), "one available sub-server");
        // the Center's token expires: the view page's query meets the rejection and the app refreshes it
        String expired = CenterSessionStore.get().getAccessToken();
        StandInServer.expireCenterTokens();
        mMain.switchChildFragmentByFunctionId(1);
        RecyclerView views = CameraListTest.shown(mMain, ViewFragment.class).getView().findViewById(R.id.view_list);
        StandInSession.waitFor(() -> views.getAdapter().getItemCount() == 3, "the Center's views");
        StandInSession.waitFor(() -> !expired.equals(CenterSessionStore.get().getAccessToken()), "token refresh");
        assertEquals(Boolean.TRUE, CenterAuthApi.validateTokenDetailed(CenterSessionStore.get().server,
                CenterSessionStore.get().getAccessToken()));
        mMain.switchChildFragmentByFunctionId(2);
        RecyclerView maps = CameraListTest.shown(mMain, MapFragment.class).getView().findViewById(R.id.map_list);
        StandInSession.waitFor(() -> maps.getAdapter().getItemCount() == 2, "the Center's e-maps");
    }

    /**
     * Logged out, the user taps the Center in the main screen's server list: the list switches it
     * to HTTPS on its SSL port, the login keeps the Center's certificate for its pangu socket, and
     * the camera page lists the sub-server's cameras.
     */
    @Test
    public void serverListLogsInToTheCenterOverHttps() throws Exception {
        mMain.logoutByUser();
        StandInSession.waitFor(() -> !CenterSessionStore.isLoggedIn(), "logout");
        // the profile names the Center's SSL port (its self-signed certificate was never stored)
        mCenter.setSystemSSLPort(String.valueOf(StandInServer.centerSslPort()));
        ServerControlManager.getInstance(mMain).updateServer(mCenter.getUniqueID(), mCenter);

        // the main screen's server list: the Center, logged out, is its current server's row
        mMain.showServerListDialog();
        ViewGroup current = ShadowDialog.getLatestDialog().findViewById(R.id.rl_current_nas);
        View row = current.getChildAt(0);
        assertEquals("Harbour-Center", ((TextView) row.findViewById(R.id.IDTV_SERVER_NAME)).getText().toString());
        row.performClick();
        StandInSession.waitFor(CenterSessionStore::isLoggedIn, "Center login from the server list");
        assertTrue(CenterSessionStore.get().server.isSSL());
        RecyclerView cameras = CameraListTest.shown(mMain, CameraFragment.class).getView().findViewById(R.id.channel_list);
        StandInSession.waitFor(() -> cameras.getAdapter().getItemCount() == 7, "the sub-server's cameras");
    }

    /** The search's result page (in its main frame), or null. */
    private static LogFragment found(EventSearchActivity search) {
        for (Fragment frame : search.getSupportFragmentManager().getFragments()) {
            for (Fragment f : frame.getChildFragmentManager().getFragments()) if (f instanceof LogFragment) return (LogFragment) f;
        }
        return null;
    }

    @Test
    public void subServerCameraPlaysLiveAndPlaybackAndTakesPtz() throws Exception {
        LivePlaybackActivity live = open(0);
        QOSDSurfaceViewV2 liveOsd = live.findViewById(R.id.VideoViewOSD);
        StandInSession.waitFor(() -> liveOsd.getTimestamp() > System.currentTimeMillis() - 60000, "live frames");
        View zoomIn = live.findViewById(R.id.IDBTN_ZOOM_IN);
        press(zoomIn, MotionEvent.ACTION_DOWN);
        StandInSession.waitFor(() -> TestProbe.ptz(MAIN_GATE).get("last_action") != null, "PTZ on the sub-server");
        press(zoomIn, MotionEvent.ACTION_UP);

        long start = System.currentTimeMillis() - 10 * 60 * 1000;
        LivePlaybackActivity playback = open(start);
        QOSDSurfaceViewV2 osd = playback.findViewById(R.id.VideoViewOSD);
        StandInSession.waitFor(() -> osd.getTimestamp() >= start - 1000 && osd.getTimestamp() < start + 60000, "recorded frames");
    }

    private static LivePlaybackActivity open(long playbackTime) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LivePlaybackActivity.class)
                .putExtra(LivePlaybackActivity.CHANNEL_GUID, MAIN_GATE);
        if (playbackTime > 0) intent.putExtra(LivePlaybackActivity.PLAYBACK_START_TIME, playbackTime);
        return Robolectric.buildActivity(LivePlaybackActivity.class, intent).setup().visible().get();
    }

    private static void press(View button, int action) {
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 5, 5, 0));
    }
}
