/*
 * Checks that face results published over NATS reach two screens: the event log's Face tab and a
 * camera's single-view strip. Each test first launches a local nats-server process and waits until
 * its port accepts connections. It then logs in and has StandInServer join that bus, so the app
 * can find the face service there. Each StandInServer.pushFace call publishes one result, and the
 * tests poll with waitFor until the screen shows it. tearDown undoes this in reverse: it closes
 * the single view and the probe, logs out by the route that was used, then ends the server
 * process.
 */
package com.zendavel.qvr.face.live;

import static com.zendavel.qvr.camera.CameraListTest.layout;
import static com.zendavel.qvr.camera.CameraListTest.loginFromMain;
import static com.zendavel.qvr.camera.CameraListTest.shown;
import static com.zendavel.qvr.log.StandInSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.zendavel.qvr.R;
import com.zendavel.qvr.camera.CameraFragment;
import com.zendavel.qvr.camera.CameraListTest;
import com.zendavel.qvr.camera.CameraRecyclerViewAdapter;
import com.zendavel.qvr.face.model.FaceLiveResult;
import com.zendavel.qvr.log.EventBadgeListActivity;
import com.zendavel.qvr.log.StandInSession;
import com.zendavel.qvr.main.MainNavigationDrawerActivity;
import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;
import com.zendavel.qvr.singleview.activity.LivePlaybackActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import io.nats.client.Connection;
import io.nats.client.Nats;
import io.nats.client.Options;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.server.StandInServer;

/**
 * Live face results: the stand-in NVR's face service publishes on a real nats-server (started here
 * on the NATS port the app dials, with the data file's token); the event log's Face tab and a camera's
 * single view list them.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceLiveTest {

    /**
     * The nats-server child process. It is null until startNats runs, so tearDown skips it in any
     * test that never starts one.
     */
    private Process mNats;
    /** A client of the test's own on the bus (null when none). */
    private Connection mProbe;
    /**
     * Kept so tearDown can take the single view through pause, stop and destroy before the session
     * and the bus go away.
     */
    private ActivityController<LivePlaybackActivity> mSingleView;
    /** Logged in through the main screen rather than StandInSession. */
    private boolean mFromMain;

    @After
    public void tearDown() throws Exception {
        if (mSingleView != null) mSingleView.pause().stop().destroy();
        if (mProbe != null) mProbe.close();
        // A login through the main screen also needs CameraListTest.logout; StandInSession.logout
        // runs in every case.
        if (mFromMain) CameraListTest.logout();
        StandInSession.logout();
        if (mNats != null) {
            // waitFor blocks until the process has exited, so port 4222 is free again for the next
            // test's startNats.
            mNats.destroy();
            mNats.waitFor();
        }
    }

    /**
     * Starts nats-server on loopback port 4222 with token auth, with its output discarded so a
     * full pipe cannot stall it. It then polls with a plain TCP connect every 50 ms until one
     * succeeds, and throws the last connect error once 10 s have passed.
     */
    private void startNats() throws Exception {
        mNats = new ProcessBuilder("/usr/sbin/nats-server", "-a", "127.0.0.1", "-p", "4222", "--auth", "standin-nats-token")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try (Socket s = new Socket("127.0.0.1", 4222)) {
                // One successful connect is enough; try-with-resources closes the socket and the
                // method returns.
                return;
            } catch (Exception e) {
                // Failures before the 10 s deadline only mean the server is still starting, so the
                // loop sleeps and tries again.
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(50);
            }
        }
    }

    /**
     * Logs in, joins StandInServer to the bus and opens the event log. It waits for the Face tab
     * to appear and selects it, publishes one face, and then reads the first row of the face list.
     */
    @Test
    public void faceTabListsTheResultsPublishedOnNats() throws Exception {
        startNats();
        StandInSession.login();
        StandInServer.connectNats("nats://127.0.0.1:4222");

        EventBadgeListActivity activity = Robolectric.buildActivity(EventBadgeListActivity.class).setup().get();
        View faceTab = activity.findViewById(R.id.fl_log_type_face);
        // The Face tab becomes visible only once the app has discovered the face service; clicking
        // it earlier would act on a hidden tab.
        waitFor(() -> faceTab.getVisibility() == View.VISIBLE, "the discovered face service");
        activity.findViewById(R.id.tv_log_type_face).performClick();

        StandInServer.pushFace();
        RecyclerView list = activity.findViewById(R.id.log_list);
        // Both conditions are needed: the list must have switched to the face adapter, and that
        // adapter must hold at least one pushed result.
        waitFor(() -> list.getAdapter() instanceof FaceLogRecyclerViewAdapter && list.getAdapter().getItemCount() > 0, "a live face result");
        // No layout pass has made child views here, so the list is measured and laid out at
        // 1080×1920 before its first row is read.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        String name = ((TextView) list.getChildAt(0).findViewById(R.id.tvProfileName)).getText().toString();
        // Either of the two profiles may be the one pushed, so the first row's name may match
        // either.
        assertTrue(name, name.equals("Anna de Vries") || name.equals("Rob Jansen"));
    }

    /**
     * Logs in through the main screen and opens the Lobby camera's single view. A probe client on
     * the bus waits for the app to ask for live results. The test then pushes three faces, each
     * spaced to stay under the event limit, and checks that none is listed twice.
     */
    @Test
    public void singleViewStripListsTheLiveFacesOfItsCamera() throws Exception {
        startNats();
        // Set before logging in, so tearDown also runs CameraListTest.logout if the login fails
        // partway.
        mFromMain = true;
        MainNavigationDrawerActivity main = loginFromMain(0);
        StandInServer.connectNats("nats://127.0.0.1:4222");
        // the app's ping asking the face service for live results, heard on the bus
        AtomicBoolean liveAsked = new AtomicBoolean();
        // The probe authenticates with the same token that nats-server was started with.
        mProbe = Nats.connect(new Options.Builder().server("nats://127.0.0.1:4222").token("standin-nats-token".toCharArray()).build());
        // compareAndSet(false, …) latches: once a ping containing "live":true has been seen, later
        // pings without it cannot clear the flag.
        mProbe.createDispatcher(m -> liveAsked.compareAndSet(false,
                new String(m.getData(), StandardCharsets.UTF_8).contains("\"live\":true"))).subscribe("task.*.ping.*");

        // Lobby from the camera list
        RecyclerView cameras = shown(main, CameraFragment.class).getView().findViewById(R.id.channel_list);
        // The camera list counts as loaded only when it holds exactly seven rows.
        waitFor(() -> cameras.getAdapter() != null && cameras.getAdapter().getItemCount() == 7, "the camera list");
        // Laying out the list is what lets findViewHolderForAdapterPosition below return a holder
        // instead of null.
        layout(cameras);
        List<QVRChannelEntry> channels = ((CameraRecyclerViewAdapter) cameras.getAdapter()).getChannelList();
        // Linear search for the channel named "Lobby". If no channel has that name, get throws
        // IndexOutOfBoundsException and the test fails.
        int lobby = 0;
        while (!"Lobby".equals(channels.get(lobby).getChannelName())) lobby++;
        cameras.findViewHolderForAdapterPosition(lobby).itemView.performClick();
        // The row click only records an intent; the test builds LivePlaybackActivity from that
        // intent and makes it visible.
        mSingleView = Robolectric.buildActivity(LivePlaybackActivity.class, Shadows.shadowOf(main).getNextStartedActivity()).setup().visible();

        View faceButton = mSingleView.get().findViewById(R.id.btnFaceAi);
        waitFor(() -> faceButton.getVisibility() == View.VISIBLE, "the face button");
        faceButton.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the probe's latch, so faces are pushed only after the app has asked for them.
        waitFor(liveAsked::get, "the live subscription");

        // three faces, each after the app's limit of five face events a second per task
        RecyclerView strip = mSingleView.get().findViewById(R.id.FaceLiveResultPanel);
        // Before each push, the loop waits just over 250 ms, which is longer than the 200 ms that
        // five events a second allow. Three pushes therefore span at least 750 ms. The check uses
        // >= i because the timer may add extra faces.
        for (int i = 1; i <= 3; i++) {
            long shown = System.currentTimeMillis();
            waitFor(() -> System.currentTimeMillis() - shown > 250, "the event limit");
            StandInServer.pushFace();
            // An effectively final copy of i for the lambda.
            int faces = i;
            waitFor(() -> strip.getAdapter().getItemCount() >= faces, "face " + i + " in the strip");
        }
        // Waits a further second after the last push, so any late duplicate delivery arrives
        // before the check.
        long last = System.currentTimeMillis();
        waitFor(() -> System.currentTimeMillis() - last > 1000, "any later copy");
        // each face once (the stand-in's own timer may have added one)
        Set<String> ids = new HashSet<>();
        // HashSet.add returns false for a resultID already seen, which fails the test with that
        // id.
        for (FaceLiveResult r : ((FaceLiveResultRecyclerViewAdapter) strip.getAdapter()).snapshot()) {
            assertTrue("listed twice: " + r.resultID, ids.add(r.resultID));
        }
        // More than three results are allowed, for faces added by the timer.
        assertTrue(ids.size() >= 3);
        assertEquals(View.VISIBLE, strip.getVisibility());
    }
}
