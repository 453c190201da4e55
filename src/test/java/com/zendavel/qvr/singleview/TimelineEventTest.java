/*
 * Tests for the playback seek bar. The first test builds one channel's record list around a
 * pointer time and checks which block start the bar reports as the next and previous event. The
 * second lays the bar out at 1080 by 100 pixels, feeds it a fast leftward swipe, then steps the
 * main looper frame by frame to see where the fling settles. Record times are given in seconds,
 * while setPosition and getEventTime use milliseconds, hence each multiplication by 1000.
 */
package com.zendavel.qvr.singleview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.zendavel.qvr.singleview.base.FlexSeerBarViewV2;
import com.zendavel.qvr.uicomponent.RecBlock;
import com.zendavel.qvr.uicomponent.RecBlockRange;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;

/**
 * Previous/next event on the playback timeline: the nearest event of any recording type, normal
 * recording and other channels' records skipped, the block under the pointer not returned again.
 */
@RunWith(RobolectricTestRunner.class)
public class TimelineEventTest {

    @Test
    public void nextAndPreviousEventAreTheNearestOfAnyType() {
        String guid = "CH-1";
        long t = 1_700_000_000L; // seconds
        FlexSeerBarViewV2 bar = new FlexSeerBarViewV2(RuntimeEnvironment.getApplication());
        // Records count only when their channel matches this guid; the CH-2 block below tests
        // that.
        bar.setChannelGUID(guid);
        ArrayList<RecBlockRange> records = new ArrayList<>();
        // This regular block spans the pointer on both sides, and neither expected value comes
        // from it.
        records.add(new RecBlockRange(guid, 0, t - 3600, t + 3600, RecBlock.Recording_Type_Regular_Recording));
        // This alarm block covers the pointer, from t-50 to t+10, so neither t-50 nor t+10 may
        // come back.
        records.add(new RecBlockRange(guid, 0, t - 50, t + 10, RecBlock.Recording_Type_Alarm_Recording));
        records.add(new RecBlockRange(guid, 0, t + 300, t + 400, RecBlock.Recording_Type_Alarm_Recording));
        records.add(new RecBlockRange(guid, 0, t + 60, t + 90, RecBlock.Recording_Type_Edge_Recording));
        records.add(new RecBlockRange(guid, 0, t - 900, t - 800, RecBlock.Recording_Type_Edge_Recording));
        records.add(new RecBlockRange(guid, 0, t - 400, t - 390, RecBlock.Recording_Type_Alarm_Recording));
        // It starts at t+20, nearer than any CH-1 block, so the expected next value shows it is
        // skipped.
        records.add(new RecBlockRange("CH-2", 0, t + 20, t + 30, RecBlock.Recording_Type_Alarm_Recording));
        bar.setArrayListRecord(records);
        bar.setPosition(t * 1000);

        // After t, the candidates are the edge block at t+60 and the alarm at t+300, so t+60 wins.
        // Before t, the alarm at t-400 is nearer than the edge block at t-900.
        assertEquals((t + 60) * 1000, bar.getEventTime(true));
        assertEquals((t - 400) * 1000, bar.getEventTime(false));
    }

    @Test
    public void aFlingPastNowIsPulledBackToNowWhenItStops() {
        FlexSeerBarViewV2 bar = new FlexSeerBarViewV2(RuntimeEnvironment.getApplication());
        bar.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 1080, 100);
        // An hour back, so the drag alone stays in the past and only the fling can reach now.
        long start = System.currentTimeMillis() - 3600 * 1000L;
        bar.setPosition(start);
        // A quick swipe to the left: the drag stays an hour back, the fling runs on past now.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 3; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Every event shares downTime t, and x falls 30 px per 5 ms from 600 to 510, a 6 px/ms
            // flick with y fixed at 50.
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 5, action, 600 - i * 30, 50, 0));
        }
        // One animation frame each 10 ms, as the screen would run them.
        for (int i = 0; i < 500; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            // runOneTask runs a single queued main-looper task, so each clock step lets at most
            // one frame run; 500 steps cover 5 s.
            Shadows.shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // A leftward swipe moves the position forward in time; the next check allows it to end up
        // to 60 s past now.
        assertTrue("moved forward", bar.getPosition() > start);
        assertTrue("not left in the future: " + (bar.getPosition() - System.currentTimeMillis()),
                bar.getPosition() - System.currentTimeMillis() < 60 * 1000);
    }
}
