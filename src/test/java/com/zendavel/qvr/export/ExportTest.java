package com.zendavel.qvr.export;

import static com.zendavel.qvr.log.StandInSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.zendavel.qvr.R;
import com.zendavel.qvr.log.StandInSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Export of a recording from its screen against the stand-in NVR. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {

    private static final String GATE = "3F2A0001-0C1E-4A5B-9D01-000000000001";

    @After
    public void tearDown() throws Exception {
        StandInSession.logout();
    }

    private static Intent exportIntent(String channel, File folder) {
        Application app = RuntimeEnvironment.getApplication();
        return new Intent(app, ExportActivity.class)
                .putExtra(ExportFragment.CHANNEL_GUID, channel)
                .putExtra(ExportFragment.START_TIME, System.currentTimeMillis() - 30 * 60000L)
                .putExtra(ExportFragment.OUTPUT_FOLDER, folder.getPath());
    }

    @Test
    public void exportsTheServerRecordingWithProgressAndSavesTheFile() throws Exception {
        StandInSession.login();
        Application app = RuntimeEnvironment.getApplication();
        File folder = new File(app.getCacheDir(), "export");
        folder.mkdirs();
        Activity screen = Robolectric.buildActivity(ExportActivity.class, exportIntent(GATE, folder)).setup().get();
        assertEquals(app.getString(R.string.one_minute),
                ((TextView) screen.findViewById(R.id.tvDuration)).getText().toString());
        // The size estimate for a minute of the camera's stream against the free space.
        assertTrue(((TextView) screen.findViewById(R.id.tvEstimate)).getText().toString().contains("free"));

        screen.findViewById(R.id.tv_export).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        TextView stage = progress.findViewById(R.id.tv_stage);
        waitFor(() -> app.getString(R.string.export_complete).contentEquals(stage.getText()), "the export to complete");
        // The result sums up the saved file (range, length, size).
        assertTrue(((TextView) progress.findViewById(R.id.tv_secondary)).getText().length() > 0);
        File[] files = folder.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].length() > 0);
    }

    @Test
    public void anUnknownChannelLeavesTheScreenWithoutThrowing() throws Exception {
        StandInSession.login();
        File folder = RuntimeEnvironment.getApplication().getCacheDir();
        Activity screen = Robolectric.buildActivity(ExportActivity.class, exportIntent("no-such-camera", folder)).setup().get();
        assertTrue(screen.isFinishing() || screen.findViewById(R.id.tv_export) != null);
    }
}
