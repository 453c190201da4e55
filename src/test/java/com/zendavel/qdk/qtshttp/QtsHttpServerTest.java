package com.zendavel.qdk.qtshttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.fail;

import com.zendavel.qdk.qtshttp.exception.QtsHttpNotAuthorizedException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpNeedTwoStepException;
import com.zendavel.qdk.qtshttp.system.QtsHttpSystem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.StandInServer;

/** The NAS login exchange (authLogin.cgi) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class QtsHttpServerTest {

    @After
    public void tearDown() {
        StandInServer.stop();
    }

    private static QtsHttpServer server(int port, String user, String password, boolean remember) throws Exception {
        QtsHttpServerInfo info = new QtsHttpServerInfo("127.0.0.1", user, password, false, "");
        info.setRemember(remember);
        QtsHttpServer server = new QtsHttpServer(info, RuntimeEnvironment.getApplication());
        server.setSystemPortNum(port);
        server.setTimeout(5000);
        return server;
    }

    @Test
    public void loginGivesSessionAndRefusesWrongPassword() throws Exception {
        int port = StandInServer.start(0);
        QtsHttpServer ok = server(port, "admin", "Harbour#1", true);
        ok.login(QtsHttpStationType.QTS_HTTP_STATION_TYPE_SYSTEM, new QtsHttpCancelController());
        QtsHttpSystem system = ok.openSystem();
        assertFalse(system.getSid().isEmpty());
        assertEquals("1", system.getIsAdmin());
        assertEquals("NVR-8C", system.getModelName());
        assertFalse("remember-me gives a token", system.getQtoken().isEmpty());

        // A refused password leaves the system un-logged; a refused remember-me token throws.
        QtsHttpServer wrong = server(port, "admin", "nope", false);
        wrong.login(QtsHttpStationType.QTS_HTTP_STATION_TYPE_SYSTEM, new QtsHttpCancelController());
        assertFalse(wrong.openSystem().isLogin());
        QtsHttpServerInfo staleInfo = new QtsHttpServerInfo("127.0.0.1", "admin", "nope", false, "");
        staleInfo.setQtoken("used-token");
        QtsHttpServer stale = new QtsHttpServer(staleInfo, RuntimeEnvironment.getApplication());
        stale.setSystemPortNum(port);
        assertThrows(QtsHttpNotAuthorizedException.class,
                () -> stale.login(QtsHttpStationType.QTS_HTTP_STATION_TYPE_SYSTEM, new QtsHttpCancelController()));
    }

    @Test
    public void twoStepUserNeedsTheCode() throws Exception {
        int port = StandInServer.start(0);
        QtsHttpServer officer = server(port, "officer", "Tide-2026", false);
        try {
            officer.login(QtsHttpStationType.QTS_HTTP_STATION_TYPE_SYSTEM, new QtsHttpCancelController());
            fail("two-step verification expected");
        } catch (QtsHttpNeedTwoStepException e) {
            assertEquals(5, e.getEmergencyTryLimit());
        }
        officer.set2StepVerifyString(QtsHttpVerifyType.QTS_HTTP_VERIFY_TYPE_CODE, "000000");
        assertThrows(QtsHttpNeedTwoStepException.class,
                () -> officer.loginBy2Step(QtsHttpStationType.QTS_HTTP_STATION_TYPE_SYSTEM, new QtsHttpCancelController()));
        officer.set2StepVerifyString(QtsHttpVerifyType.QTS_HTTP_VERIFY_TYPE_CODE, "482913");
        officer.loginBy2Step(QtsHttpStationType.QTS_HTTP_STATION_TYPE_SYSTEM, new QtsHttpCancelController());
        assertFalse(officer.openSystem().getSid().isEmpty());
    }
}
