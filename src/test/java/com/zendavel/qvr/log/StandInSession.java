package com.zendavel.qvr.log;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import android.content.Intent;

import com.lanmetro.base.ui.activity.tutorial.QBU_Tutorial;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.startupwizard.QCL_PrivacyUtil;
import com.lanmetro.common.library.startupwizard.QCL_StartupWizardUtil;
import com.zendavel.qvr.main.MainNavigationDrawerActivity;
import com.zendavel.qvr.service.NegativeReachabilityCache;
import com.zendavel.qvr.service.QVRServiceManager;
import com.zendavel.qvr.service.ServerControlManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;

/**
 * Test helper (not a test): starts the stand-in NVR in-process and logs the app's service in to
 * it as the server list does (a stored profile, acquireSession, initQVRSource), then connects
 * the pangu socket as the main screen does and waits for the camera list.
 */
public final class StandInSession {

    /** Port of the running stand-in NVR. */
    public static int sPort;
    private static boolean sLoggedIn;

    private StandInSession() {}

    /** Logs in as admin; returns the service. */
    public static QVRServiceManager login() throws Exception {
        return login("admin", "Harbour#1");
    }

    /** Logs in as the given user of the stand-in NVR; returns the service. */
    public static QVRServiceManager login(String user, String password) throws Exception {
        int port = StandInServer.start(0);
        sPort = port;
        sLoggedIn = true;
        Context ctx = RuntimeEnvironment.getApplication();
        QCL_Server server = savedServer(ctx, "Harbour-NVR", port, user, password, false);
        QVRServiceManager sm = QVRServiceManager.getInstance();
        // Each test's server has a new port on 127.0.0.1: the stopped one before it made the
        // address look unreachable.
        NegativeReachabilityCache.getInstance().clear();
        // As in a new process: the previous test's logout left every later acquire forced to log
        // in again, which the login skips for an address it already tried.
        QBW_SessionManager.getSingletonObject().setForceLogin(false);
        final Object[] source = new Object[1];
        sm.NoUILogin(server, result -> source[0] = result);
        waitFor(() -> source[0] != null, "login");
        sm.DoPanguConnect();
        waitFor(() -> sm.getChannelCount() > 0, "camera list");
        return sm;
    }

    /**
     * Saves a profile of the stand-in server on 127.0.0.1 (plain HTTP, the given port for every
     * address) in the app's server store, as the server editor does; returns it with its unique id.
     */
    public static QCL_Server savedServer(Context ctx, String name, int port, String user, String password,
                                         boolean rememberPassword) {
        QCL_Server server = new QCL_Server();
        server.setName(name);
        server.setHost("127.0.0.1");
        server.setPort(String.valueOf(port));
        server.setSystemPort(String.valueOf(port));
        server.setSSL("0");
        server.setUseAutoPort(false);
        server.setUserInputInternalPort(String.valueOf(port));
        server.setUserInputExternalPort(String.valueOf(port));
        server.setUsername(user);
        server.setPassword(password);
        if (rememberPassword) server.setRememberPassword("1");
        ServerControlManager.getInstance(ctx).newServer(server);
        server.setUniqueID(ServerControlManager.getInstance(ctx).getLatestServerUniqueID());
        return server;
    }

    /**
     * Starts the main screen as after the first run (tutorial, privacy notice and start-up wizard
     * done), with the given launch intent or none.
     */
    public static MainNavigationDrawerActivity openMain(Intent launch) {
        Context app = RuntimeEnvironment.getApplication();
        QBU_Tutorial.setFirstTimeRunMode(app, false);
        QCL_PrivacyUtil.setAlreadyCheckPrivacy(app, 1);
        QCL_StartupWizardUtil.setActionConfirmed(app, 2);
        if (launch != null) launch.setClass(app, MainNavigationDrawerActivity.class);
        return Robolectric.buildActivity(MainNavigationDrawerActivity.class, launch).setup().get();
    }

    /** Logs the service out (as the settings' logout does) and stops the stand-in NVR. */
    public static void logout() throws InterruptedException {
        if (!sLoggedIn) return;
        sLoggedIn = false;
        boolean[] done = new boolean[1];
        QVRServiceManager.getInstance().Logout(result -> done[0] = true);
        idleUntil(() -> done[0]);
        StandInServer.stop();
    }

    /** The view of the list's row as the list binds it. */
    public static View row(RecyclerView list, int row) {
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, row);
        return holder.itemView;
    }

    /** Runs the main looper until the condition holds (30 s at most). */
    public static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        if (!idleUntil(condition)) throw new AssertionError("timed out waiting for " + what);
    }

    private static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
        return true;
    }
}
