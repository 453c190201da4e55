package com.zendavel.qvr.center;

import com.lanmetro.common.library.datastruct.QCL_Server;
import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.List;

import standin.server.StandInServer;

import static com.zendavel.qvr.log.StandInSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Playback routing during a failover: which sub-server serves a channel at a given time. */
@RunWith(RobolectricTestRunner.class)
public class CenterFailoverTest {

    @After
    public void tearDown() {
        CenterSessionStore.clear();
        CenterFailover.clear();
    }

    /** The ids of the candidates, each with its origin, in the order playback tries them. */
    private static String owners(long epochMs) {
        StringBuilder b = new StringBuilder();
        for (CenterAutonomy a : CenterTopology.resolveOwnerCandidates("g1", epochMs)) {
            b.append(a.key()).append('@').append(a.origin).append(' ');
        }
        return b.toString().trim();
    }

    @Test
    public void playbackGoesToTheSpareThatServedTheChannelAtThatTime() {
        CenterTopology.mergeAutonomyList(List.of(
                new CenterAutonomy("A1", "1", "main", "", "/qvrpro", "http://127.0.0.1:8080", "qvr_pro", "s", 1, 0, true),
                new CenterAutonomy("A2", "2", "spare", "", "/qvrpro", "http://127.0.0.1:8081", "qvr_pro", "s", 0, 0, true)));
        // Only A1 lists channel g1, so without failover data A1 is the sole candidate.
        CenterTopology.setChannelEntries("A1", List.of(
                new QVRChannelEntry("A1", 1, "Gate", Collections.singletonMap("guid", "g1"))));
        // History times are whole seconds, so now is taken in seconds and scaled back to
        // milliseconds for owners.
        long now = System.currentTimeMillis() / 1000;
        assertEquals("A1@http://127.0.0.1:8080", owners(now * 1000));

        // A takeover that ended ten minutes ago: its time goes to the spare at its failover address.
        CenterFailover.publishStatus(CenterFailover.parseStatus("{\"group_status\":[{\"group_enabled\":true,"
                + "\"active_server_list\":[{\"autonomy_id\":\"A1\",\"takeover\":false}],"
                + "\"spare_server_list\":[{\"autonomy_id\":\"A2\",\"takeover\":false}]}]}"));
        CenterFailover.publishHistory("A1", CenterFailover.parseHistory("{\"datas\":[{\"active_autonomy_id\":\"A1\","
                + "\"failover_history\":[{\"takeover\":true,\"spare_autonomy_id\":\"A2\",\"spare_server_ipaddr\":\"127.0.0.2\","
                + "\"spare_server_port\":9000,\"start_time\":" + (now - 3600) + ",\"end_time\":" + (now - 600) + "}]}]}"));
        // now-1800 lies inside the window, so the spare comes first and the active server stays
        // second as a fallback.
        assertEquals("A2@http://127.0.0.2:9000 A1@http://127.0.0.1:8080", owners((now - 1800) * 1000));
        // now-300 is after end_time and now-7200 is before start_time, so both fall back to A1
        // alone.
        assertEquals("A1@http://127.0.0.1:8080", owners((now - 300) * 1000));
        assertEquals("A1@http://127.0.0.1:8080", owners((now - 7200) * 1000));

        // A takeover going on now, reported by the spare's side only, routes the present to the spare.
        CenterFailover.publishStatus(CenterFailover.parseStatus("{\"group_status\":[{\"group_enabled\":true,"
                + "\"active_server_list\":[{\"autonomy_id\":\"A1\",\"takeover\":false}],"
                + "\"spare_server_list\":[{\"autonomy_id\":\"A2\",\"takeover\":true,\"active_autonomy_id\":\"A1\","
                + "\"server_ipaddr\":\"127.0.0.1\",\"server_port\":8081}]}]}"));
        assertEquals("A2@http://127.0.0.1:8081 A1@http://127.0.0.1:8080", owners(now * 1000));
        // A past time inside the history window still uses the history's address, not the one from
        // the live status.
        assertEquals("A2@http://127.0.0.2:9000 A1@http://127.0.0.1:8080", owners((now - 1800) * 1000));
    }

    /** True once the app's log holds a line with the text. */
    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag("DebugLog").stream().anyMatch(l -> l.msg.contains(text));
    }

    @Test
    public void aRejectedStatusRequestKeepsTheLastFailoverState() throws Exception {
        try {
            int port = StandInServer.startCenter(0);
            QCL_Server s = new QCL_Server();
            s.setHost("127.0.0.1");
            s.setPort(String.valueOf(port));
            s.setUserInputInternalPort(String.valueOf(port));
            s.setSSL("0");
            // The session must be stored before refresh, since the failover request needs its
            // token.
            CenterSessionStore.set(new CenterSession(s, CenterAuthApi.login(s, "admin", "Harbour#1"), "admin"));
            // The refresh completes asynchronously, so waitFor polls until A2 is reported as a
            // spare.
            CenterFailoverApi.refresh(s, null);
            waitFor(() -> CenterFailover.isSpare("A2"), "the failover status");

            // The token expires: the next status request is refused, and the spare stays a spare.
            StandInServer.expireCenterTokens();
            CenterFailoverApi.reset();
            CenterFailoverApi.refresh(s, null);
            // The refusal may surface as either log line, so the wait accepts both before checking
            // that the earlier state survived.
            waitFor(() -> logged("get_status error response") || logged("no failover groups"), "the refused request");
            assertTrue(CenterFailover.isSpare("A2"));
        } finally {
            StandInServer.stop();
        }
    }
}
