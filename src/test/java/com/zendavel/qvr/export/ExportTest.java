package com.zendavel.qvr.export;

import static com.zendavel.qvr.log.StandInSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zendavel.qvr.R;
import com.zendavel.qvr.log.StandInSession;
import com.zendavel.qvr.uicomponent.RecBlockRange;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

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
        // 30 * 60000 is 1,800,000 ms, so the export starts half an hour before now; the folder
        // goes in as a path string.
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
        // A folder of its own, so after the export exactly one file can be expected in it.
        folder.mkdirs();
        Activity screen = Robolectric.buildActivity(ExportActivity.class, exportIntent(GATE, folder)).setup().get();
        // With no length chosen yet, the screen offers one minute.
        assertEquals(app.getString(R.string.one_minute),
                ((TextView) screen.findViewById(R.id.tvDuration)).getText().toString());
        // The size estimate for a minute of the camera's stream against the free space.
        assertTrue(((TextView) screen.findViewById(R.id.tvEstimate)).getText().toString().contains("free"));

        // The export button opens the progress dialog, which is the latest dialog right after the
        // click.
        screen.findViewById(R.id.tv_export).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        TextView stage = progress.findViewById(R.id.tv_stage);
        // contentEquals compares against whatever CharSequence the stage view holds.
        waitFor(() -> app.getString(R.string.export_complete).contentEquals(stage.getText()), "the export to complete");
        // The result sums up the saved file (range, length, size).
        assertTrue(((TextView) progress.findViewById(R.id.tv_secondary)).getText().length() > 0);
        // The export is the only file in the folder, and it must not be empty.
        File[] files = folder.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].length() > 0);
    }

    @Test
    public void thePhoneMethodChosenOnTheScreenWritesAnMp4OfTheRecording() throws Exception {
        StandInSession.login();
        Application app = RuntimeEnvironment.getApplication();
        File folder = app.getCacheDir();
        // The phone has room for the clip: 100 MB free where the estimate and the export look.
        ShadowStatFs.registerStats(folder, 25600, 25600, 25600);
        // Same room under the public DCIM folder. At Robolectric's 4096-byte block, 25,600 blocks
        // come to 104,857,600 bytes for total, free and available alike.
        ShadowStatFs.registerStats(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), 25600, 25600, 25600);
        Activity screen = Robolectric.buildActivity(ExportActivity.class, exportIntent(GATE, folder)).setup().get();
        TextView method = screen.findViewById(R.id.tvMethod);
        // With no saved method, the screen starts on the server method.
        assertEquals(app.getString(R.string.export_method_server), method.getText().toString());

        // The method row opens the method dialog; the second choice is the MP4 made on the phone.
        method.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position and id 1 select the second entry; the clicked view can be null here.
        dialog.getListView().performItemClick(null, 1, 1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(); // the dialog's buttons answer through the main looper
        // Once the confirm has run, the method row names the phone method.
        assertEquals(app.getString(R.string.export_method_client), method.getText().toString());

        screen.findViewById(R.id.tv_export).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        TextView stage = progress.findViewById(R.id.tv_stage);
        waitFor(() -> app.getString(R.string.export_complete).contentEquals(stage.getText()), "the export to complete");
        // On Android 10 and later the MP4 is a video row under DCIM; tapping the result's preview plays it.
        progress.findViewById(R.id.cv_preview).performClick();
        // The preview tap starts a viewing activity, which the shadow captures instead of
        // launching; its type and Uri point at the MP4.
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals("video/mp4", view.getType());
        // A fragmented MP4 whose samples are the recording's frames (they carry the camera's name).
        String mp4;
        try (InputStream in = app.getContentResolver().openInputStream(view.getData())) {
            // ISO-8859-1 maps every byte to one char, so string indices match byte offsets. Chars
            // 4 to 8 are then the type of the first box, after its 4-byte size.
            mp4 = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
        assertEquals("ftyp", mp4.substring(4, 8));
        // moof boxes alongside moov mark the fragmented layout, and mdat holds the samples.
        assertTrue(mp4.contains("moov") && mp4.contains("moof") && mp4.contains("mdat"));
        assertTrue(mp4.contains("Main Gate "));

        // The next export screen starts from the saved method.
        Activity next = Robolectric.buildActivity(ExportActivity.class, exportIntent(GATE, folder)).setup().get();
        assertEquals(app.getString(R.string.export_method_client),
                ((TextView) next.findViewById(R.id.tvMethod)).getText().toString());
    }

    @Test
    public void anExportCancelledBeforeTheTimelineAnswersDoesNotStart() throws Exception {
        StandInSession.login();
        File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cancelled");
        folder.mkdirs();
        ExportActivity screen = Robolectric.buildActivity(ExportActivity.class, exportIntent(GATE, folder)).setup().get();
        // Starts the export and cancels in its dialog before any timeline reply.
        screen.findViewById(R.id.tv_export).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
        // The timeline's answer to the cancelled export comes in afterwards.
        screen.mExportFragment.notifyServerUpdate(64, new ArrayList<RecBlockRange>(), "QueryExport");
        // Neither the file download task nor the GOP task may exist after the cancel.
        assertNull(screen.mExportFragment.mDownloadExportFileTask);
        assertNull(screen.mExportFragment.mGopExportTask);
    }

    @Test
    public void anUnknownChannelLeavesTheScreenWithoutThrowing() throws Exception {
        StandInSession.login();
        File folder = RuntimeEnvironment.getApplication().getCacheDir();
        Activity screen = Robolectric.buildActivity(ExportActivity.class, exportIntent("no-such-camera", folder)).setup().get();
        // Either outcome passes, the screen finishing or staying up with its export button; the
        // test fails only if building the activity throws.
        assertTrue(screen.isFinishing() || screen.findViewById(R.id.tv_export) != null);
    }
}
