package com.lanmetro.base.wrapper.loginmanager.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanmetro.common.library.datastruct.QCL_Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

/** The stored server list: kept across controllers (app restarts), ordered by last use. */
@RunWith(RobolectricTestRunner.class)
public class QBW_ServerControllerTest {

    private static QCL_Server server(String name, String host) {
        QCL_Server s = new QCL_Server();
        s.setName(name);
        s.setHost(host);
        s.setUsername("admin");
        return s;
    }

    @Test
    public void addedServerSurvivesRestartAndUseMovesItToTop() {
        Context ctx = RuntimeEnvironment.getApplication();
        QBW_ServerController store = new QBW_ServerController(ctx);
        QCL_Server a = server("A", "127.0.0.1");
        HashMap<String, String> lan = new HashMap<>();
        lan.put("eth0", "10.0.0.5");
        a.setLocalIP(lan);
        assertTrue(store.newServer(a));
        assertTrue(store.newServer(server("B", "10.0.0.9")));
        assertFalse("the same id is not added twice", store.newServer(a));

        QBW_ServerController afterRestart = new QBW_ServerController(ctx);
        assertEquals(2, afterRestart.getSeverListCount());
        assertEquals("B", afterRestart.getServerList().get(0).getName());
        QCL_Server readBack = afterRestart.getServer(a.getUniqueID());
        assertEquals("127.0.0.1", readBack.getHost());
        assertEquals("10.0.0.5", readBack.getLocalIP().get("eth0"));

        readBack.setPassword("secret");
        afterRestart.updateServerNoChangeOrderToDB(readBack.getUniqueID(), readBack);
        assertEquals("B", afterRestart.getServerList().get(0).getName());
        afterRestart.updateServer(readBack.getUniqueID(), readBack);
        assertEquals(a.getUniqueID(), afterRestart.getLatestServerUniqueID());
        assertEquals("secret", afterRestart.getServer(a.getUniqueID()).getPassword());

        assertTrue(afterRestart.deleteServer(a.getUniqueID()));
        assertNull(new QBW_ServerController(ctx).getServer(a.getUniqueID()));
    }
}
