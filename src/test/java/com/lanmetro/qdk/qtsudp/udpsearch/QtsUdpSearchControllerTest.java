package com.lanmetro.qdk.qtsudp.udpsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lanmetro.common.library.search.udp.protocol.QCL_Protocols;
import com.lanmetro.qdk.qtsudp.QtsUdpRemoteNAS;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import standin.server.StandInServer;

/** The LAN search against the stand-in server, and answers that are no search answers. */
@RunWith(RobolectricTestRunner.class)
public class QtsUdpSearchControllerTest {

    @After
    public void tearDown() {
        StandInServer.stop();
        System.clearProperty("qcl.udp.search.hosts");
        System.clearProperty("qcl.udp.search.port");
    }

    @Test
    @SuppressWarnings("unchecked")
    public void searchListsTheServerThatAnswers() throws Exception {
        int port = StandInServer.start(0);
        System.setProperty("qcl.udp.search.hosts", "127.0.0.1");
        System.setProperty("qcl.udp.search.port", String.valueOf(StandInServer.udpPort()));
        AtomicReference<ArrayList<QtsUdpRemoteNAS>> found = new AtomicReference<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                found.set((ArrayList<QtsUdpRemoteNAS>) msg.obj);
            }
        };
        QtsUdpSearchController search = new QtsUdpSearchController(null, 1, 1, 0, handler);
        search.startSearchNAS();
        for (int i = 0; i < 50 && found.get() == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        search.stopSearchNAS();
        assertEquals(1, found.get().size());
        QtsUdpRemoteNAS nas = found.get().get(0);
        assertEquals("127.0.0.1", nas.getIPAddress());
        assertEquals("Harbour-NVR", nas.getName());
        assertEquals(String.valueOf(port), nas.getPort());
        assertEquals("00:1B:44:11:3A:B7", nas.getMacAddress());
    }

    @Test
    public void onlyWholeAnswersAreRead() {
        assertNull("a search is no answer", QtsUdpRemoteNAS.fromAnswer(QCL_Protocols.buildSearchPacket(), "10.0.0.1"));
        byte[] answer = QCL_Protocols.buildAnswerPacket(new byte[]{1, 2, 3, 4, 5, 6}, java.util.Map.of("name", "nas1"));
        assertEquals("01-02-03-04-05-06", QCL_Protocols.getCmdHeaderMacAddress(answer));
        assertNull("a cut answer is dropped", QtsUdpRemoteNAS.fromAnswer(java.util.Arrays.copyOf(answer, answer.length - 2), "10.0.0.1"));
        assertTrue(QtsUdpRemoteNAS.fromAnswer(answer, "10.0.0.1").getName().equals("nas1"));
    }
}
