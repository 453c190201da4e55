package com.zendavel.qvr.center;

import com.zendavel.qvr.log.StandInSession;
import android.content.Context;

import com.lanmetro.base.ui.activity.tutorial.QBU_Tutorial;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.startupwizard.QCL_PrivacyUtil;
import com.lanmetro.common.library.startupwizard.QCL_StartupWizardUtil;
import com.zendavel.qvr.main.MainNavigationDrawerActivity;
import com.zendavel.qvr.serverlogin.ServerServiceType;
import com.zendavel.qvr.serverlogin.ServiceTypeProber;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;

import static org.junit.Assert.assertTrue;

/** Center login at the app's cold start (a remembered Center server), its topology and realtime events, and logout. */
@RunWith(RobolectricTestRunner.class)
public class CenterLoginTest {

    @After
    public void tearDown() {
        StandInServer.stop();
    }

    private static boolean await(BooleanSupplier done, long seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            if (done.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return done.getAsBoolean();
    }

    @Test
    public void coldStartLogsInToTheCenterAndLogoutEndsIt() throws Exception {
        int port = StandInServer.startCenter(0);
        Context app = RuntimeEnvironment.getApplication();
        QBU_Tutorial.setFirstTimeRunMode(app, false);
        QCL_PrivacyUtil.setAlreadyCheckPrivacy(app, 1);
        QCL_StartupWizardUtil.setActionConfirmed(app, 2);
        QCL_Server s = StandInSession.savedServer(app, "Harbour-Center", port, "admin", "Harbour#1", true);
        ServiceTypeProber.cache(s.getUniqueID(), ServerServiceType.CENTER);

        MainNavigationDrawerActivity main = Robolectric.buildActivity(MainNavigationDrawerActivity.class).setup().get();
        assertTrue("center login", await(CenterSessionStore::isLoggedIn, 30));
        assertTrue("sub-server cameras", await(() -> !CenterTopology.getAutonomyList().isEmpty()
                && !CenterTopology.getChannelEntries(CenterTopology.getAutonomyList().get(0).key()).isEmpty(), 30));

        StandInServer.pushEvent();
        assertTrue("realtime event", await(() -> !CenterEventLog.snapshot().isEmpty(), 20));

        main.logoutByUser();
        assertTrue("logged out", await(() -> !CenterSessionStore.isLoggedIn()
                && CenterTopology.getAutonomyList().isEmpty() && CenterEventLog.snapshot().isEmpty(), 20));
    }
}
