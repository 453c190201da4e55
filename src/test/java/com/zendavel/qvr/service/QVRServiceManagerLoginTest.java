/*
 * Exercises QVRServiceManager's login paths against a StandInServer that each test starts on its
 * own port and tearDown stops. server builds an unsaved QCL_Server profile. login calls
 * acquireSession and polls until its callback has fired. The tests then check three things: the
 * station stored on the returned session, the outcome of a wrong password, and the
 * NoUILogin-then-DoPanguConnect path that fills the manager's channel list. Every wait idles the
 * Robolectric main looper between sleeps, so work posted to it gets a chance to run.
 */
package com.zendavel.qvr.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qvr.common.QVRStationAPI;
import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;
import com.zendavel.qvr.qtshttp.qvrstation.QVRStation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import standin.server.StandInServer;

/**
 * A login from the service manager reaches the stand-in server through QVRStationAPI,
 * QvrHttpServer and QVRStation, and the station it gives answers the camera list.
 */
@RunWith(RobolectricTestRunner.class)
public class QVRServiceManagerLoginTest {

    @After
    public void tearDown() {
        // Each test starts its own server, so stopping it here keeps one test's server from
        // outliving that test.
        StandInServer.stop();
    }

    /** A server profile (not saved) of the stand-in NVR on port with the user's login. */
    public static QCL_Server server(int port, String user, String password) {
        QCL_Server server = new QCL_Server();
        // The ID joins user and password, so profiles built with different logins never share an
        // ID.
        server.setUniqueID("stand-in-" + user + "-" + password);
        server.setName("Stand-in NVR");
        server.setHost("127.0.0.1");
        server.setPort(String.valueOf(port));
        // SSL is off, stored as the string "0" that the profile takes.
        server.setSSL("0");
        server.setUsername(user);
        server.setPassword(password);
        return server;
    }

    /** Runs acquireSession and waits (idling the main looper) for its one result. */
    private static Object login(QCL_Server server) throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        // A lambda cannot assign a local variable, so the flag lives in a one-element array that
        // the loop below reads.
        final boolean[] done = {false};
        QVRServiceManager.getInstance().acquireSession(server, object -> {
            result.set(object);
            done[0] = true;
        });
        // Polls up to 300 times at 50 ms each, about 15 s in all. Each round idles the main looper
        // so that callbacks posted there can run.
        for (int i = 0; i < 300 && !done[0]; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails here, rather than returning null, when no result arrived in time.
        assertTrue("acquireSession reported", done[0]);
        return result.get();
    }

    @Test
    public void loginGivesStationThatListsCameras() throws Exception {
        // start(0) returns the port this test then puts in the profile.
        int port = StandInServer.start(0);
        Object result = login(server(port, "admin", "Harbour#1"));
        assertTrue(result instanceof QCL_Session);
        QCL_Session session = (QCL_Session) result;
        assertFalse(session.getSid().isEmpty());
        // The station sits on the session as extra info under QVR_SDK, and the rest of the test
        // talks to it directly.
        QVRStation station = (QVRStation) session.getExtraInfo(QVRStationAPI.QVR_SDK);
        assertNotNull(station);
        assertTrue(station.isSurveillanceServer());
        assertEquals("qvrpro", station.getAPIRoot());
        // Each call gets a fresh cancel controller; checkSidVerdict asks the server about the
        // session's ID.
        assertEquals(QVRStation.SidVerdict.VALID, station.checkSidVerdict(new QtsHttpCancelController()));

        ArrayList<QVRChannelEntry> cameras = station.queryChannelList(new QtsHttpCancelController());
        // The server lists seven channels with Main Gate first, and the last test waits for the
        // same count.
        assertEquals(7, cameras.size());
        assertEquals("Main Gate", cameras.get(0).getChannelName());

        station.logout();
        // The same SID check after logout must come back REJECTED, showing that logout reached the
        // server.
        assertEquals(QVRStation.SidVerdict.REJECTED, station.checkSidVerdict(new QtsHttpCancelController()));
    }

    @Test
    public void wrongPasswordGivesNoSession() throws Exception {
        int port = StandInServer.start(0);
        Object result = login(server(port, "admin", "wrong"));
        // No result at all, or a session that reports itself invalid, both count as a failed
        // login. The cast runs only when result is not null.
        assertTrue(result == null || !((QCL_Session) result).isValid());
    }

    @Test
    public void activeServerConnectsAndGetsItsCameras() throws Exception {
        int port = StandInServer.start(0);
        QCL_Server server = server(port, "admin", "Harbour#1");
        // Gives this profile an ID different from the ones server() builds.
        server.setUniqueID("stand-in-pangu");
        QVRServiceManager manager = QVRServiceManager.getInstance();
        final boolean[] ready = {false};
        // NoUILogin reports once the source is active, and DoPanguConnect is called only after
        // that.
        manager.NoUILogin(server, source -> ready[0] = true);
        for (int i = 0; i < 300 && !ready[0]; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("source made active", ready[0]);
        manager.DoPanguConnect();
        // Up to 400 rounds, about 20 s, until the list exists and holds all seven cameras. Until
        // then it can be null or only partly filled.
        for (int i = 0; i < 400 && (manager.getChannelList() == null || manager.getChannelList().size() < 7); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(manager.isConnected());
        assertEquals(7, manager.getChannelList().size());
    }
}
