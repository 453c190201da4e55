package com.zendavel.qvr.singleview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.exifinterface.media.ExifInterface;

import java.io.File;

import com.zendavel.qvr.R;
import com.zendavel.qvr.singleview.base.QAudioRecordProgressBar;
import com.zendavel.qvr.log.StandInSession;
import com.zendavel.qvr.singleview.activity.LivePlaybackActivity;
import com.zendavel.qvr.singleview.base.QOSDSurfaceViewV2;
import com.zendavel.qvr.uicomponent.QVideoSurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import standin.server.TestProbe;

/**
 * The single view's jobs against the stand-in NVR, from the camera's entry (LivePlaybackActivity
 * with the channel GUID, as the camera list opens it) through the native decoder stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SingleViewTest {
    static final String MAIN_GATE = "3F2A0001-0C1E-4A5B-9D01-000000000001";
    static final String WAREHOUSE_360 = "3F2A0004-0C1E-4A5B-9D01-000000000004";

    @Before
    public void logIn() throws Exception {
        StandInSession.login();
    }

    private ActivityController<LivePlaybackActivity> mController;

    @After
    public void logOut() throws Exception {
        if (mController != null)
            mController.pause().stop().destroy();
        StandInSession.logout();
    }

    private LivePlaybackActivity open(String guid, long playbackTime) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LivePlaybackActivity.class)
                .putExtra(LivePlaybackActivity.CHANNEL_GUID, guid);
        if (playbackTime > 0)
            intent.putExtra(LivePlaybackActivity.PLAYBACK_START_TIME, playbackTime);
        mController = Robolectric.buildActivity(LivePlaybackActivity.class, intent).setup().visible();
        return mController.get();
    }

    private static void press(View button, int action) {
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 5, 5, 0));
    }

    @Test
    public void liveViewPlaysTheStreamAndSwitchesToTheSubStream() throws Exception {
        LivePlaybackActivity activity = open(MAIN_GATE, 0);
        QVideoSurfaceView video = activity.findViewById(R.id.VideoView);
        StandInSession.waitFor(() -> video.getImageBitmap() != null && video.getImageBitmap().getWidth() == 1920, "main stream");

        activity.findViewById(R.id.btnStream).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView streams = dialog.findViewById(R.id.lv_Stream);
        assertEquals(2, streams.getCount());
        streams.performItemClick(null, 1, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandInSession.waitFor(() -> video.getImageBitmap() != null && video.getImageBitmap().getWidth() == 640, "sub stream");
    }

    @Test
    public void ptzButtonsPresetsAndCruisingReachTheCamera() throws Exception {
        LivePlaybackActivity activity = open(MAIN_GATE, 0);
        View zoomIn = activity.findViewById(R.id.IDBTN_ZOOM_IN);
        press(zoomIn, MotionEvent.ACTION_DOWN);
        StandInSession.waitFor(() -> String.valueOf(TestProbe.ptz(MAIN_GATE).get("last_action")).contains("zoom_in")
                || String.valueOf(TestProbe.ptz(MAIN_GATE).get("last_action")).contains("move"), "zoom in");
        press(zoomIn, MotionEvent.ACTION_UP);

        activity.findViewById(R.id.btnPreset).performClick();
        AlertDialog presets = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = presets.findViewById(R.id.lv_preset);
        assertEquals(3, list.getCount());
        list.performItemClick(null, 2, 2);
        presets.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandInSession.waitFor(() -> "Car park".equals(TestProbe.ptz(MAIN_GATE).get("position")), "preset");

        activity.findViewById(R.id.btnAutoCruising).performClick();
        StandInSession.waitFor(() -> Boolean.TRUE.equals(TestProbe.ptz(MAIN_GATE).get("cruising")), "auto cruising");
    }

    @Test
    public void playbackPlaysTheRecordingFromTheChosenTimeAtTheChosenSpeed() throws Exception {
        long start = System.currentTimeMillis() - 10 * 60 * 1000;
        LivePlaybackActivity activity = open(MAIN_GATE, start);
        QVideoSurfaceView video = activity.findViewById(R.id.VideoView);
        QOSDSurfaceViewV2 osd = activity.findViewById(R.id.VideoViewOSD);
        StandInSession.waitFor(() -> video.getImageBitmap() != null && osd.getTimestamp() > 0, "recorded frames");
        assertTrue("plays from the chosen time: " + (osd.getTimestamp() - start),
                osd.getTimestamp() >= start - 1000 && osd.getTimestamp() < start + 60 * 1000);

        activity.findViewById(R.id.btnSpeed).performClick();
        AlertDialog speeds = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = speeds.findViewById(R.id.lv_speed);
        assertEquals(8, list.getCount());
        list.performItemClick(null, 4, 4);
        speeds.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView speed = activity.findViewById(R.id.btnSpeed);
        StandInSession.waitFor(() -> speed.getText().toString().equals("2.0 X"), "speed 2.0 X");
    }

    @Test
    public void fisheyeCameraIsDewarpedOnItsMountType() throws Exception {
        LivePlaybackActivity activity = open(WAREHOUSE_360, 0);
        QVideoSurfaceView video = activity.findViewById(R.id.VideoView);
        StandInSession.waitFor(() -> video.getImageBitmap() != null, "fisheye frames");
        StandInSession.waitFor(video::isDirectFisheyeMode, "dewarp");
        assertEquals("CEILING", video.getMountType().name().substring(3));
    }

    @Test
    public void talkBackRecordsAndUploadsToTheCamera() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        LivePlaybackActivity activity = open(MAIN_GATE, 0);
        View mic = activity.findViewById(R.id.btnMicrophone);
        QAudioRecordProgressBar bar = activity.findViewById(R.id.audio_record_control);
        press(mic, MotionEvent.ACTION_DOWN);
        press(mic, MotionEvent.ACTION_UP);
        StandInSession.waitFor(bar::isRecording, "recording");
        StandInSession.waitFor(() -> mic.isSelected(), "connected");
        Thread.sleep(1500);
        press(mic, MotionEvent.ACTION_DOWN);
        press(mic, MotionEvent.ACTION_UP);
        StandInSession.waitFor(() -> TestProbe.talkBackBytes(MAIN_GATE) > 16 * 1024, "audio uploaded");
    }

    @Test
    public void snapshotFromTheLiveViewIsSavedAndToasted() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.READ_MEDIA_VIDEO);
        // Robolectric reports no free space unless told; the app keeps 100 MB free.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        LivePlaybackActivity activity = open(MAIN_GATE, 0);
        QVideoSurfaceView video = activity.findViewById(R.id.VideoView);
        StandInSession.waitFor(() -> video.getImageBitmap().getWidth() == 1920, "live frames");
        activity.findViewById(R.id.btnSnapshot).performClick();
        View toast = activity.findViewById(R.id.ll_toast_snapshot);
        StandInSession.waitFor(() -> toast.getVisibility() == View.VISIBLE, "saved-snapshot toast");
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName(), saved[0].getName().startsWith("channel-Main Gate-"));
        assertEquals(1920, BitmapFactory.decodeFile(saved[0].getPath()).getWidth());
        assertTrue(new ExifInterface(saved[0].getPath()).getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION).contains("Main Gate"));
    }
}
