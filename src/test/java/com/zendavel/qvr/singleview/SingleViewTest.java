/*
 * Runs LivePlaybackActivity end to end under Robolectric. StandInSession logs in before each test
 * and out after. The tests cover live view, playback, PTZ, talk-back, snapshots, the date picker,
 * fullscreen swipes and the first-use guide. open starts the screen from the channel GUID, plus a
 * start time for playback. It keeps one ActivityController and destroys the previous screen first,
 * and logOut destroys the last one. Results are read from the video view's bitmap, the OSD
 * timestamp, the audio sample count of the shadowed AudioTrack, and what TestProbe reports the
 * server received. Waits go through StandInSession.waitFor, and touches are built as MotionEvents.
 */
package com.zendavel.qvr.singleview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.media.AudioTrack;
import android.hardware.SensorManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import com.zendavel.qvr.R;
import com.zendavel.qvr.export.ExportActivity;
import com.zendavel.qvr.smartsearch.SmartSearchActivity;
import com.zendavel.qvr.singleview.base.FlexSeerBarViewV2;
import com.zendavel.qvr.singleview.base.QAudioRecordProgressBar;
import com.zendavel.qvr.log.StandInSession;
import com.zendavel.qvr.service.QVRServiceManager;
import com.zendavel.qvr.singleview.activity.LivePlaybackActivity;
import com.zendavel.qvr.singleview.activity.LivePlaybackGuideActivity;
import com.zendavel.qvr.uicomponent.QVRCalendarView;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import standin.server.TestProbe;

/**
 * The single view's jobs against the stand-in NVR, from the camera's entry (LivePlaybackActivity
 * with the channel GUID, as the camera list opens it) through the native decoder stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SingleViewTest.CountingAudioTrack.class)
public class SingleViewTest {
    /**
     * GUIDs of three of the server's channels. The swipe test's CHANNEL_ORDER puts LOBBY right
     * after MAIN_GATE.
     */
    static final String MAIN_GATE = "3F2A0001-0C1E-4A5B-9D01-000000000001";
    static final String LOBBY = "3F2A0002-0C1E-4A5B-9D01-000000000002";
    static final String WAREHOUSE_360 = "3F2A0004-0C1E-4A5B-9D01-000000000004";
    /**
     * A day in milliseconds, 86,400,000. The trailing L makes the last multiplication long.
     */
    static final long DAY = 24 * 3600 * 1000L;

    /** Robolectric's AudioTrack, which also counts the 16-bit samples the app writes to it. */
    @Implements(AudioTrack.class)
    public static class CountingAudioTrack extends ShadowAudioTrack {
        /**
         * Static and atomic because the app writes audio from its own threads. The live test only
         * checks that the count grows past its earlier value, never that it is zero.
         */
        static final AtomicInteger sSamples = new AtomicInteger();

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            // Adds the size written rather than data.length, and reports all of it as written.
            sSamples.addAndGet(size);
            return size;
        }
    }

    /** When the test logged in; the stand-in's events count back from its start just after. */
    private long mLoginTime;

    @Before
    public void logIn() throws Exception {
        mLoginTime = System.currentTimeMillis();
        StandInSession.login();
    }

    private ActivityController<LivePlaybackActivity> mController;

    @After
    public void logOut() throws Exception {
        // Ends the last opened screen, in lifecycle order, before the session is logged out.
        if (mController != null)
            mController.pause().stop().destroy();
        StandInSession.logout();
    }

    private LivePlaybackActivity open(String guid, long playbackTime) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LivePlaybackActivity.class)
                .putExtra(LivePlaybackActivity.CHANNEL_GUID, guid);
        // A time of zero or less opens live view; a positive time becomes the playback start.
        if (playbackTime > 0)
            intent.putExtra(LivePlaybackActivity.PLAYBACK_START_TIME, playbackTime);
        return open(intent);
    }

    /** Opens the single view on the intent, closing the one opened before. */
    private LivePlaybackActivity open(Intent intent) {
        if (mController != null)
            mController.pause().stop().destroy();
        // visible() attaches the window so views are laid out, which the calendar and seek-bar
        // touches rely on.
        mController = Robolectric.buildActivity(LivePlaybackActivity.class, intent).setup().visible();
        return mController.get();
    }

    /** Taps the button, picks the row at position in its list dialog (of count rows) and applies. */
    private static void choose(LivePlaybackActivity activity, int button, int list, int count, int position) {
        activity.findViewById(button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView rows = dialog.findViewById(list);
        // Checks the row count first, so a wrong list fails before a click lands on the wrong row.
        assertEquals(count, rows.getCount());
        // Selects the row; only the positive button afterwards applies it.
        rows.performItemClick(null, position, position);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void press(View button, int action) {
        // Touches at (5, 5), inside the button's bounds.
        touch(button, action, 5, 5);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** The next activity of the class the screen started (skipping others), or null. */
    private static Intent started(android.app.Activity activity, Class<?> type) {
        // Consumes each started intent it passes over, so intents of other classes are lost to
        // later calls.
        for (Intent i; (i = Shadows.shadowOf(activity).getNextStartedActivity()) != null; )
            if (type.getName().equals(i.getComponent().getClassName()))
                return i;
        return null;
    }

    /** Opens the screen the intent starts, checks it stays open, and closes it. */
    private static <T extends android.app.Activity> void staysOpen(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        // Checked right after setup, so a screen that finishes during creation fails here.
        assertFalse(type.getSimpleName() + " closed at once", screen.get().isFinishing());
        screen.pause().stop().destroy();
    }

    /** Opens playback's date picker from its date row. */
    private static QVRCalendarView openDatePicker(LivePlaybackActivity activity) throws InterruptedException {
        activity.findViewById(R.id.llDate).performClick();
        QVRCalendarView calendar = ShadowDialog.getLatestDialog().findViewById(R.id.calendarView);
        // Waits for layout, since the cell sizes come from the calendar's width.
        StandInSession.waitFor(() -> calendar.getWidth() > 0, "calendar laid out");
        // Drawn once, as on screen: the calendar places its day cells when it draws.
        calendar.draw(new Canvas(Bitmap.createBitmap(calendar.getWidth(), calendar.getHeight(), Bitmap.Config.ARGB_8888)));
        return calendar;
    }

    /** Taps the day of the given time on the calendar, going back a month first if it lies there. */
    private static void tapDay(QVRCalendarView calendar, long time) {
        // Works in the manager's time zone, so the month and weekday line up with the calendar's.
        Calendar day = Calendar.getInstance(QVRServiceManager.getInstance().getTimeZone());
        day.setTime(calendar.getFirstDayOfCurrentMonth());
        int shownMonth = day.get(Calendar.MONTH);
        day.setTimeInMillis(time);
        // Steps back one month when the day falls outside the shown month; only one step back is
        // handled.
        if (day.get(Calendar.MONTH) != shownMonth)
            ShadowDialog.getLatestDialog().findViewById(R.id.btnLast).performClick();
        // The cell index counts from the first cell of the grid: day of month minus 1, plus the
        // first day's offset from Sunday. For example, the 10th of a month starting on a Tuesday
        // is cell 9 + 2 = 11.
        int cell = day.get(Calendar.DAY_OF_MONTH) - 1;
        day.set(Calendar.DAY_OF_MONTH, 1);
        cell += (day.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY);
        int w = calendar.getWidth() / 7, h = calendar.getHeightPerDay();
        // Grid row 0 is a header one day-height tall, hence cell / 7 + 1, and the tap lands at the
        // cell's centre. For cell 11 with w = 100 and h = 80: x = 4 × 100 + 50 = 450 and y = 2 ×
        // 80 + 40 = 200.
        float x = (cell % 7) * w + w / 2f, y = (cell / 7 + 1) * h + h / 2f;
        touch(calendar, MotionEvent.ACTION_DOWN, x, y);
        touch(calendar, MotionEvent.ACTION_UP, x, y);
    }

    @Test
    public void liveViewPlaysWithTimeNameAndSoundReconnectsAndSwitchesToTheSubStream() throws Exception {
        LivePlaybackActivity activity = open(MAIN_GATE, 0);
        QVideoSurfaceView video = activity.findViewById(R.id.VideoView);
        QOSDSurfaceViewV2 osd = activity.findViewById(R.id.VideoViewOSD);
        // A frame width of 1920 identifies the main stream; a width of 640 later marks the sub
        // stream.
        StandInSession.waitFor(() -> video.getImageBitmap() != null && video.getImageBitmap().getWidth() == 1920, "main stream");
        assertEquals("Main Gate", String.valueOf(activity.getSupportActionBar().getTitle()));
        // The live OSD time must be within 5 s of the device clock.
        StandInSession.waitFor(() -> Math.abs(osd.getTimestamp() - System.currentTimeMillis()) < 5000, "live time on the OSD");
        // Samples are counted from this point on, so earlier audio does not satisfy the wait.
        int played = CountingAudioTrack.sSamples.get();
        StandInSession.waitFor(() -> CountingAudioTrack.sSamples.get() > played, "live sound played");

        // Counts the live streams the server has opened for this channel. After dropLive cuts the
        // current one, a higher count means the app opened a new stream.
        int opened = TestProbe.liveStreams(MAIN_GATE);
        TestProbe.dropLive(MAIN_GATE);
        StandInSession.waitFor(() -> TestProbe.liveStreams(MAIN_GATE) > opened, "reconnected");
        // Only frames stamped after this moment can come from the new connection.
        long back = System.currentTimeMillis();
        StandInSession.waitFor(() -> osd.getTimestamp() > back, "frames after the reconnect");

        // The stream dialog has two rows, and row 1 is the sub stream.
        choose(activity, R.id.btnStream, R.id.lv_Stream, 2, 1);
        StandInSession.waitFor(() -> video.getImageBitmap() != null && video.getImageBitmap().getWidth() == 640, "sub stream");
    }

    @Test
    public void ptzZoomFocusPresetsAndCruisingReachTheCamera() throws Exception {
        LivePlaybackActivity activity = open(MAIN_GATE, 0);
        for (int button : new int[]{R.id.IDBTN_ZOOM_IN, R.id.IDBTN_FOCUS_NEAR}) {
            View view = activity.findViewById(button);
            // Maps each button to the direction that the server logs with start_move.
            String direction = button == R.id.IDBTN_ZOOM_IN ? "zoom_in" : "focus_near";
            // Down must start the move and up must stop it; waiting after each keeps the two
            // actions apart.
            press(view, MotionEvent.ACTION_DOWN);
            StandInSession.waitFor(() -> String.valueOf(TestProbe.ptz(MAIN_GATE).get("last_action"))
                    .equals("start_move direction=" + direction), direction);
            press(view, MotionEvent.ACTION_UP);
            StandInSession.waitFor(() -> String.valueOf(TestProbe.ptz(MAIN_GATE).get("last_action")).startsWith("stop_move"), "stop");
        }

        // The last of three presets, which the server reports as the position Car park.
        choose(activity, R.id.btnPreset, R.id.lv_preset, 3, 2);
        StandInSession.waitFor(() -> "Car park".equals(TestProbe.ptz(MAIN_GATE).get("position")), "preset");

        activity.findViewById(R.id.btnAutoCruising).performClick();
        StandInSession.waitFor(() -> Boolean.TRUE.equals(TestProbe.ptz(MAIN_GATE).get("cruising")), "auto cruising");
    }

    @Test
    public void ptzKeyPressedWhileAnotherIsHeldStopsBothOnRelease() throws Exception {
        LivePlaybackActivity activity = open(MAIN_GATE, 0);
        View home = activity.findViewById(R.id.IDBTN_HOME), autoFocus = activity.findViewById(R.id.IDBTN_FOCUS_AF);
        press(home, MotionEvent.ACTION_DOWN);
        StandInSession.waitFor(() -> "home".equals(TestProbe.ptz(MAIN_GATE).get("last_action")), "home");
        press(autoFocus, MotionEvent.ACTION_DOWN);
        StandInSession.waitFor(() -> "auto_focus".equals(TestProbe.ptz(MAIN_GATE).get("last_action")), "auto focus");
        // Both keys stay held for 300 ms before release, giving any repeated sending time to show.
        idle(300);
        press(autoFocus, MotionEvent.ACTION_UP);
        press(home, MotionEvent.ACTION_UP);
        // After both keys are released, a second of idling must send nothing new. A resent home
        // key would replace last_action.
        idle(1000);
        assertEquals("no key is resent after release", "auto_focus", TestProbe.ptz(MAIN_GATE).get("last_action"));
    }

    @Test
    public void playbackPlaysFromTheChosenTimeAndSpeedPausesSeeksAndJumpsToEvents() throws Exception {
        // Ten minutes back, within the recorded span.
        long start = System.currentTimeMillis() - 10 * 60 * 1000;
        LivePlaybackActivity activity = open(MAIN_GATE, start);
        QVideoSurfaceView video = activity.findViewById(R.id.VideoView);
        QOSDSurfaceViewV2 osd = activity.findViewById(R.id.VideoViewOSD);
        StandInSession.waitFor(() -> video.getImageBitmap() != null && osd.getTimestamp() > 0, "recorded frames");
        // Accepts a first frame from 1 s before to 1 min after the chosen start.
        assertTrue("plays from the chosen time: " + (osd.getTimestamp() - start),
                osd.getTimestamp() >= start - 1000 && osd.getTimestamp() < start + 60 * 1000);

        // The speed list holds eight rows; row 4 must show on the button as 2.0 X.
        choose(activity, R.id.btnSpeed, R.id.lv_speed, 8, 4);
        TextView speed = activity.findViewById(R.id.btnSpeed);
        StandInSession.waitFor(() -> speed.getText().toString().equals("2.0 X"), "speed 2.0 X");

        // Pause holds the picture; play goes on from there.
        View playPause = activity.findViewById(R.id.btnPlayPause);
        playPause.performClick();
        // The 300 ms pause lets any frame already in flight land before the held time is read.
        idle(300);
        long held = osd.getTimestamp();
        idle(1000);
        assertEquals("no frames while paused", held, osd.getTimestamp());
        playPause.performClick();
        StandInSession.waitFor(() -> osd.getTimestamp() > held, "playing again");

        // Paused (so no frame moves the timeline under the finger), a drag a quarter width to the
        // right plays from 90 min earlier (6 h a width).
        playPause.performClick();
        idle(300);
        FlexSeerBarViewV2 bar = activity.findViewById(R.id.seekbar);
        long before = bar.getPosition();
        // Starts a quarter of the way in and moves four steps of width / 16, a quarter width in
        // all. On a 1600 px bar that is from x = 400 to x = 800 in steps of 100.
        float x = bar.getWidth() / 4f, y = bar.getHeight() / 2f, step = bar.getWidth() / 16f;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++)
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 200, MotionEvent.ACTION_MOVE, x + i * step, y, 0));
        // The up event comes 1.5 s after the down, at the last move's x.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_UP, x + 4 * step, y, 0));
        // Allows 5 min either side of the expected time, 90 min before the position read before
        // the drag.
        StandInSession.waitFor(() -> Math.abs(osd.getTimestamp() - (before - 90 * 60 * 1000)) < 5 * 60 * 1000, "played from the dragged-to time");

        // The gate's motion events, 6 and 130 min before the recorder started, are alarm recordings.
        activity.findViewById(R.id.btnNextEvent).performClick();
        // From the dragged-to time, next event must land within a minute of login minus 7 min.
        // Previous event from there must land within a minute of login minus 131 min.
        StandInSession.waitFor(() -> Math.abs(osd.getTimestamp() - (mLoginTime - 7 * 60 * 1000)) < 60 * 1000, "next event");
        activity.findViewById(R.id.btnPreEvent).performClick();
        StandInSession.waitFor(() -> Math.abs(osd.getTimestamp() - (mLoginTime - 131 * 60 * 1000)) < 60 * 1000, "previous event");
    }

    /** Runs the main looper for the given time. */
    private static void idle(long ms) throws InterruptedException {
        // A wall-clock deadline, so the wait below turns true only once the time has passed.
        long until = System.currentTimeMillis() + ms;
        StandInSession.waitFor(() -> System.currentTimeMillis() >= until, ms + " ms");
    }

    @Test
    public void fisheyeCameraIsDewarpedOnItsMountType() throws Exception {
        LivePlaybackActivity activity = open(WAREHOUSE_360, 0);
        QVideoSurfaceView video = activity.findViewById(R.id.VideoView);
        StandInSession.waitFor(() -> video.getImageBitmap() != null, "fisheye frames");
        // The dewarp mode is checked only after fisheye frames arrive.
        StandInSession.waitFor(video::isDirectFisheyeMode, "dewarp");
        // The mount type's name is compared from its fourth character on, which must read CEILING.
        assertEquals("CEILING", video.getMountType().name().substring(3));
    }

    @Test
    public void talkBackRecordsAndUploadsToTheCamera() throws Exception {
        // RECORD_AUDIO is granted before the screen opens, so the microphone tap can start
        // recording.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        LivePlaybackActivity activity = open(MAIN_GATE, 0);
        View mic = activity.findViewById(R.id.btnMicrophone);
        QAudioRecordProgressBar bar = activity.findViewById(R.id.audio_record_control);
        // A tap (down then up) starts talk-back, and the second tap below ends it. The wait then
        // checks how many bytes reached the camera.
        press(mic, MotionEvent.ACTION_DOWN);
        press(mic, MotionEvent.ACTION_UP);
        StandInSession.waitFor(bar::isRecording, "recording");
        StandInSession.waitFor(() -> mic.isSelected(), "connected");
        // Records for 1.5 s before the second tap.
        Thread.sleep(1500);
        press(mic, MotionEvent.ACTION_DOWN);
        press(mic, MotionEvent.ACTION_UP);
        StandInSession.waitFor(() -> TestProbe.talkBackBytes(MAIN_GATE) > 16 * 1024, "audio uploaded");
    }

    @Test
    public void snapshotIsSavedAndToastedAndExportAndSmartSearchOpen() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.READ_MEDIA_VIDEO);
        // Robolectric reports no free space unless told; the app keeps 100 MB free.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        // A recording of the last 15:30 on the server's clock, an hour a 12-hour clock writes otherwise.
        Calendar afternoon = Calendar.getInstance(QVRServiceManager.getInstance().getTimeZone());
        afternoon.set(Calendar.HOUR_OF_DAY, 15);
        afternoon.set(Calendar.MINUTE, 30);
        // If today's 15:30 is still ahead or less than ten minutes past, yesterday's 15:30 is used
        // instead, so the start time has recording after it.
        if (afternoon.getTimeInMillis() > System.currentTimeMillis() - 10 * 60 * 1000)
            afternoon.add(Calendar.DATE, -1);
        LivePlaybackActivity activity = open(MAIN_GATE, afternoon.getTimeInMillis());
        QVideoSurfaceView video = activity.findViewById(R.id.VideoView);
        QOSDSurfaceViewV2 osd = activity.findViewById(R.id.VideoViewOSD);
        StandInSession.waitFor(() -> video.getImageBitmap().getWidth() == 1920 && osd.getTimestamp() > 0, "recorded frames");
        activity.findViewById(R.id.btnSnapshot).performClick();
        View toast = activity.findViewById(R.id.ll_toast_snapshot);
        StandInSession.waitFor(() -> toast.getVisibility() == View.VISIBLE, "saved-snapshot toast");
        // DCIM must hold exactly one file, the snapshot just taken.
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).listFiles();
        assertEquals(1, saved.length);
        assertEquals(1920, BitmapFactory.decodeFile(saved[0].getPath()).getWidth());
        ExifInterface exif = new ExifInterface(saved[0].getPath());
        assertTrue(exif.getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION).contains("Main Gate"));
        // The name carries the frame's time as its EXIF does, on the 24-hour clock.
        String taken = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
        assertTrue(taken, taken.contains(" 15:"));
        // The file name is channel-, the channel name, a dash, then the EXIF time with colons
        // turned into dashes and the space into an underscore. For example, Y:M:D 15:30:00 becomes
        // Y-M-D_15-30-00.
        assertEquals("channel-Main Gate-" + taken.replace(':', '-').replace(' ', '_') + ".jpg", saved[0].getName());

        // Export and smart search open their screens on this camera.
        activity.findViewById(R.id.btnExport).performClick();
        // started skips other activities the screen started earlier, such as the first-use guide.
        Intent export = started(activity, ExportActivity.class);
        assertEquals(MAIN_GATE, export.getStringExtra("CHANNEL_GUID"));
        staysOpen(ExportActivity.class, export);
        activity.findViewById(R.id.btnSmartSearch).performClick();
        Intent[] search = new Intent[1];
        // Smart search may start after the click returns, so its intent is polled for; the array
        // carries the match out of the lambda.
        StandInSession.waitFor(() -> (search[0] = started(activity, SmartSearchActivity.class)) != null, "smart search");
        assertEquals(MAIN_GATE, search[0].getStringExtra("Channel"));
        staysOpen(SmartSearchActivity.class, search[0]);
    }

    @Test
    public void liveViewShowsTheExportButtonOnlyToAUserWithTheExportRight() throws Exception {
        assertEquals(View.VISIBLE, open(MAIN_GATE, 0).findViewById(R.id.btnExport).getVisibility());
        // The guard may watch and play back but not export.
        StandInSession.logout();
        StandInSession.login("guard", "nightshift");
        assertEquals(View.GONE, open(MAIN_GATE, 0).findViewById(R.id.btnExport).getVisibility());
    }

    @Test
    public void turningToLandscapeGoesFullscreenAndASwipeOpensTheNextCameraSo() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added to the sensor manager's shadow before the screen opens, so it
        // exists when the activity looks for it.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Shadows.shadowOf(sensors).addSensor(accelerometer);
        // CHANNEL_ORDER gives the swipe its next camera, LOBBY after MAIN_GATE.
        LivePlaybackActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), LivePlaybackActivity.class)
                .putExtra(LivePlaybackActivity.CHANNEL_GUID, MAIN_GATE)
                .putExtra(LivePlaybackActivity.CHANNEL_ORDER, new ArrayList<>(List.of(MAIN_GATE, LOBBY))));
        // Gravity along the device's x axis: held on its side.
        Shadows.shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[]{9.8f, 0, 0}).build());
        StandInSession.waitFor(activity::isFullscreen, "fullscreen on turning");
        // Going fullscreen on turning also requests landscape orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        QVideoSurfaceView video = activity.findViewById(R.id.VideoView);
        StandInSession.waitFor(() -> video.getImageBitmap() != null, "fullscreen frames");
        long t = SystemClock.uptimeMillis();
        // A right-to-left swipe of 300 px over 20 ms starts the next camera in CHANNEL_ORDER.
        video.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 300, 0));
        video.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 250, 300, 0));
        video.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 300, 0));

        Intent next = started(activity, LivePlaybackActivity.class);
        assertEquals(LOBBY, next.getStringExtra(LivePlaybackActivity.CHANNEL_GUID));
        LivePlaybackActivity lobby = open(next);
        // The next camera's screen is fullscreen as soon as it opens, with no further sensor
        // event.
        assertTrue(lobby.isFullscreen());
        QVideoSurfaceView lobbyVideo = lobby.findViewById(R.id.VideoView);
        StandInSession.waitFor(() -> lobbyVideo.getImageBitmap() != null, "next camera's frames");
        // The fullscreen button takes the screen back out of fullscreen.
        lobby.findViewById(R.id.btnFullscreen).performClick();
        assertFalse(lobby.isFullscreen());
    }

    @Test
    public void datePickerMarksRecordingDaysAndMovesPlaybackToThePickedDay() throws Exception {
        long start = System.currentTimeMillis() - 10 * 60 * 1000;
        LivePlaybackActivity activity = open(MAIN_GATE, start);
        QOSDSurfaceViewV2 osd = activity.findViewById(R.id.VideoViewOSD);
        StandInSession.waitFor(() -> osd.getTimestamp() > 0, "recorded frames");
        QVRCalendarView calendar = openDatePicker(activity);
        // Waits for the recording days to load into the calendar, with today's day marked.
        StandInSession.waitFor(() -> !calendar.getEvents(start).isEmpty(), "today marked as recorded");
        // The stand-in NVR holds the last seven days of recordings.
        assertTrue(calendar.getEvents(start - 9 * DAY).isEmpty());

        long picked = start - 3 * DAY;
        // Three days back lies within the seven recorded days. It may fall in the previous month,
        // which tapDay handles.
        tapDay(calendar, picked);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button applies the day, and playback must move to within a minute of the
        // same time three days earlier.
        StandInSession.waitFor(() -> Math.abs(osd.getTimestamp() - picked) < 60 * 1000, "playback on the picked day");
    }

    @Test
    public void datePickerRefusesDaysOlderThanFourteenWithoutAPlaybackLicence() throws Exception {
        LivePlaybackActivity activity = open(MAIN_GATE, System.currentTimeMillis() - 10 * 60 * 1000);
        QVRCalendarView calendar = openDatePicker(activity);
        Date shown = calendar.getFirstDayOfCurrentMonth();
        // Thirty days back is past the fourteen-day limit; tapDay may first step back a month.
        tapDay(calendar, System.currentTimeMillis() - 30 * DAY);
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.tv_text);
        assertEquals(activity.getString(R.string.license_warrning), toast.getText().toString());
        assertEquals("the calendar goes back to the picked month", shown, calendar.getFirstDayOfCurrentMonth());
    }

    @Test
    public void firstUseGuideShowsItsPagesOnceAndNotAgain() throws Exception {
        LivePlaybackActivity activity = open(WAREHOUSE_360, 0);
        ActivityController<LivePlaybackGuideActivity> guide = Robolectric.buildActivity(LivePlaybackGuideActivity.class,
                started(activity, LivePlaybackGuideActivity.class)).setup();
        View singleView = guide.get().findViewById(R.id.cl_singleview), fisheye = guide.get().findViewById(R.id.cl_fisheye);
        assertEquals(View.VISIBLE, singleView.getVisibility());
        // Each tap moves the guide to its next page, and the tap on the last page finishes it.
        singleView.performClick();
        assertEquals(View.VISIBLE, fisheye.getVisibility());
        fisheye.performClick();
        assertTrue(guide.get().isFinishing());
        guide.pause().stop().destroy();

        // A second open must start no guide at all.
        assertNull(started(open(WAREHOUSE_360, 0), LivePlaybackGuideActivity.class));
    }
}
