package com.zendavel.qvr.face.live;

import static com.zendavel.qvr.log.StandInSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zendavel.qvr.R;
import com.zendavel.qvr.log.EventBadgeListActivity;
import com.zendavel.qvr.log.StandInSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.Socket;

import standin.server.StandInServer;

/**
 * Live face results: the stand-in NVR's face service publishes on a real nats-server (started here
 * on the NATS port the app dials, with the data file's token) and the event log's Face tab lists them.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceLiveTest {

    private Process mNats;

    @After
    public void tearDown() throws Exception {
        StandInSession.logout();
        if (mNats != null) {
            mNats.destroy();
            mNats.waitFor();
        }
    }

    private void startNats() throws Exception {
        mNats = new ProcessBuilder("/usr/sbin/nats-server", "-a", "127.0.0.1", "-p", "4222", "--auth", "standin-nats-token")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try (Socket s = new Socket("127.0.0.1", 4222)) {
                return;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(50);
            }
        }
    }

    @Test
    public void faceTabListsTheResultsPublishedOnNats() throws Exception {
        startNats();
        StandInSession.login();
        StandInServer.connectNats("nats://127.0.0.1:4222");

        EventBadgeListActivity activity = Robolectric.buildActivity(EventBadgeListActivity.class).setup().get();
        View faceTab = activity.findViewById(R.id.fl_log_type_face);
        waitFor(() -> faceTab.getVisibility() == View.VISIBLE, "the discovered face service");
        activity.findViewById(R.id.tv_log_type_face).performClick();

        StandInServer.pushFace();
        RecyclerView list = activity.findViewById(R.id.log_list);
        waitFor(() -> list.getAdapter() instanceof FaceLogRecyclerViewAdapter && list.getAdapter().getItemCount() > 0, "a live face result");
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        String name = ((TextView) list.getChildAt(0).findViewById(R.id.tvProfileName)).getText().toString();
        assertTrue(name, name.equals("Anna de Vries") || name.equals("Rob Jansen"));
    }
}
