/*
 * Runs the event log screens against a StandInSession login. It covers a pushed event raising the
 * unread count and appearing only on the event tab, and QueryLogResultActivity filtered by time or
 * by camera. It also covers EventSearchActivity driven through EventSearchFragment's static
 * fields, and the instant player. SurveillanceEventFolder is tested as plain logic. The search
 * settings are static, so each search test calls forceResetSearchParameter before setting its own.
 */
package com.zendavel.qvr.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zendavel.qvr.R;
import com.zendavel.qvr.qtshttp.qvrstation.QVREventEntry;
import com.zendavel.qvr.service.QVRServiceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.server.StandInServer;

/** The event log against the stand-in NVR: live events, tabs, date filter, one camera, search, instant player. */
@RunWith(RobolectricTestRunner.class)
public class EventLogTest {

    /**
     * Channel GUIDs compared with each event's getRawChannelGuid.
     */
    private static final String MAIN_GATE = "3F2A0001-0C1E-4A5B-9D01-000000000001";
    private static final String LOADING_DOCK = "3F2A0003-0C1E-4A5B-9D01-000000000003";
    private QVRServiceManager mSM;

    @After
    public void tearDown() throws Exception {
        StandInSession.logout();
    }

    /** The camera names of the rows the list shows. */
    static List<String> rowNames(RecyclerView list) {
        List<String> names = new ArrayList<>();
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            names.add(((TextView) holder.itemView.findViewById(R.id.tvName)).getText().toString());
        }
        return names;
    }

    @Test
    public void pushedEventRaisesBadgeAndShowsOnEventTabOnly() throws Exception {
        mSM = StandInSession.login();
        // The baseline is read before the push, so any rise comes from that push.
        int unread = mSM.getUnReadEventCount();
        StandInServer.pushEvent();
        StandInSession.waitFor(() -> mSM.getUnReadEventCount() > unread, "the pushed event");

        EventBadgeListActivity activity = Robolectric.buildActivity(EventBadgeListActivity.class).setup().get();
        // Runs the UI work posted to the main looper, so the list is filled before it is read.
        ShadowLooper.idleMainLooper();
        RecyclerView list = activity.findViewById(R.id.log_list);
        assertTrue(rowNames(list).contains("Main Gate"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.im_log_type_event_dot).getVisibility());

        activity.findViewById(R.id.tv_log_type_system).performClick();
        ShadowLooper.idleMainLooper();
        // The system tab leaves the list empty, and the empty-state view shows in its place.
        assertEquals("a motion event is no system event", 0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_no_data).getVisibility());
    }

    @Test
    public void dateFilterShowsThatPeriodsLogs() throws Exception {
        mSM = StandInSession.login();
        long from = System.currentTimeMillis() - 2 * 3600_000L;
        // The start time is in milliseconds, while DURATION is in seconds: 2 × 3600.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QueryLogResultActivity.class)
                .putExtra(LogFragment.START_QUERY_TIME, from).putExtra(LogFragment.DURATION, 2 * 3600L);
        QueryLogResultActivity activity = Robolectric.buildActivity(QueryLogResultActivity.class, intent).setup().get();
        StandInSession.waitFor(() -> !activity.mLogFragment.getEventList().isEmpty(), "the period's logs");
        // the data file has six events in the last two hours (the server may have pushed more)
        assertTrue(activity.mLogFragment.getEventList().size() >= 6);
        for (QVREventEntry e : activity.mLogFragment.getEventList()) {
            assertTrue(e.GetEventTime() >= from);
        }
    }

    @Test
    public void singleViewShowsOneCamerasLogs() throws Exception {
        mSM = StandInSession.login();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QueryLogResultActivity.class)
                .putExtra(LogFragment.CHANNEL, MAIN_GATE);
        QueryLogResultActivity activity = Robolectric.buildActivity(QueryLogResultActivity.class, intent).setup().get();
        StandInSession.waitFor(() -> !activity.mLogFragment.getEventList().isEmpty(), "the camera's logs");
        // Advances the main looper by one second, so delayed UI work binds the rows before they
        // are read.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        List<String> names = rowNames(activity.findViewById(R.id.log_list));
        assertFalse(names.isEmpty());
        for (String name : names) assertEquals("Main Gate", name);
    }

    /** Runs the search form with the given parameters and returns the result rows' events. */
    private static List<QVREventEntry> search(EventSearchActivity activity) throws Exception {
        activity.findViewById(R.id.tv_search).performClick();
        StandInSession.waitFor(() -> activity.mFragment instanceof LogFragment, "search results");
        return ((LogFragment) activity.mFragment).getEventList();
    }

    @Test
    public void keywordSearchFindsThatCamerasEvents() throws Exception {
        mSM = StandInSession.login();
        EventSearchFragment.forceResetSearchParameter();
        EventSearchActivity activity = Robolectric.buildActivity(EventSearchActivity.class).setup().get();
        // The form's keyword field is set directly before the search button is clicked.
        EventSearchFragment form = (EventSearchFragment) activity.mFragment;
        form.mtvKeyword.setText("Loading Dock");
        // Starts the window a day back, with duration choice 7.
        EventSearchFragment.mStartDataPickerTime.setTimeInMillis(System.currentTimeMillis() - 24 * 3600_000L);
        EventSearchFragment.mSelectDuration = 7;
        List<QVREventEntry> found = search(activity);
        assertTrue(found.size() >= 3);
        for (QVREventEntry e : found) assertEquals(LOADING_DOCK, e.getRawChannelGuid());
    }

    @Test
    public void searchSendsEventTypesCamerasAndDurationAsTheServerFilters() throws Exception {
        mSM = StandInSession.login();
        EventSearchFragment.forceResetSearchParameter();
        EventSearchActivity activity = Robolectric.buildActivity(EventSearchActivity.class).setup().get();
        long start = System.currentTimeMillis() - 8 * 3600_000L;
        EventSearchFragment.mStartDataPickerTime.setTimeInMillis(start);
        EventSearchFragment.mSelectDuration = 5; // 8 hours
        // The filter lists use the same strings the form would store: a hex type id and a camera
        // GUID.
        EventSearchFragment.mSelectedType = new ArrayList<>(List.of("0x20010001"));
        EventSearchFragment.mSelectedResource = new ArrayList<>(List.of(MAIN_GATE));
        List<QVREventEntry> found = search(activity);
        assertTrue("motion on Main Gate in the last 8 h", found.size() >= 2);
        for (QVREventEntry e : found) {
            // The hex literal has the same value as the type string sent above.
            assertEquals(0x20010001, (int) e.getEventId());
            assertEquals(MAIN_GATE, e.getRawChannelGuid());
            assertTrue(e.GetEventTime() >= start);
        }

        // system types go as module ids (sub_type), not as event ids
        EventSearchFragment.forceResetSearchParameter();
        EventSearchActivity system = Robolectric.buildActivity(EventSearchActivity.class).setup().get();
        EventSearchFragment.mStartDataPickerTime.setTimeInMillis(System.currentTimeMillis() - 24 * 3600_000L);
        EventSearchFragment.mSelectDuration = 7;
        // mEventType 1 switches the form to system event types.
        EventSearchFragment.mEventType = 1;
        EventSearchFragment.mSelectedType = new ArrayList<>(List.of("0x2005"));
        found = search(system);
        // Exactly two system events match in that window.
        assertEquals(2, found.size());
        for (QVREventEntry e : found) assertTrue(e.isSystemEvent());
    }

    @Test
    public void tappedEventOpensInstantPlayerOnItsClip() throws Exception {
        mSM = StandInSession.login();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QueryLogResultActivity.class)
                .putExtra(LogFragment.CHANNEL, MAIN_GATE);
        QueryLogResultActivity activity = Robolectric.buildActivity(QueryLogResultActivity.class, intent).setup().get();
        StandInSession.waitFor(() -> !activity.mLogFragment.getEventList().isEmpty(), "the camera's logs");
        QVREventEntry event = activity.mLogFragment.getEventList().get(0);
        // The click adds the player fragment; idling the looper lets that take effect before the
        // fragment is looked up.
        activity.mLogFragment.OnEventClick(0, event);
        ShadowLooper.idleMainLooper();
        InstantPlayerFragment player = (InstantPlayerFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof InstantPlayerFragment).findFirst().orElseThrow();
        assertEquals("Main Gate", ((TextView) player.getView().findViewById(R.id.tvName)).getText().toString());
        player.getView().findViewById(R.id.im_play_button).performClick();
        // A non-empty session id means the server accepted the playback request.
        StandInSession.waitFor(() -> !player.mPlaybackSessionId.isEmpty(), "the 15 s playback session");
        // decoded frames of the recording (1920 wide; the event snapshot is at most 1280) move the
        // seek bar and the elapsed time
        StandInSession.waitFor(() -> player.mSeekbar.getProgress() > 0, "the clip's frames");
        assertEquals(1920, player.mVideoView.getImageBitmap().getWidth());
        int shown = player.mSeekbar.getProgress();
        // The progress must pass its last reading and the elapsed time must leave "00:00", which
        // shows that playback is moving.
        StandInSession.waitFor(() -> player.mSeekbar.getProgress() > shown
                && !"00:00".equals(player.mTvStart.getText().toString()), "the position moving on");
    }

    @Test
    public void consecutiveEventsFoldWithinFifteenSecondsOfTheirNeighbour() {
        List<QVREventEntry> events = new ArrayList<>();
        // newest first: a run at 40, 28, 14, 0 s on one camera (each within 15 s of the next),
        // another camera at 20 s, the same camera with other args at 10 s
        long[][] rows = {{40, 1}, {28, 1}, {20, 2}, {14, 1}, {10, 3}, {0, 1}};
        // In each row, the second value picks the variant: 2 means the other camera, 3 means
        // "Door" args, and anything else means "Gate" on MAIN_GATE.
        for (long[] row : rows) {
            Map<String, Object> p = new HashMap<>();
            p.put("channel_guid", row[1] == 2 ? "other-camera" : MAIN_GATE);
            p.put("event_id", "536936449");
            // date_time is in milliseconds: 1,000,000 plus the row's seconds × 1000.
            p.put("date_time", String.valueOf(1_000_000 + row[0] * 1000));
            p.put("args", new ArrayList<Object>(List.of(row[1] == 3 ? "Door" : "Gate")));
            QVREventEntry e = new QVREventEntry();
            e.setEventPrototype(p);
            events.add(e);
        }
        List<QVREventEntry> folded = SurveillanceEventFolder.fold(events);
        assertEquals(3, folded.size());
        assertEquals(1_040_000, folded.get(0).GetEventTime());
        assertEquals(4, folded.get(0).mergeCount);

        // 26 s apart is outside the window
        List<QVREventEntry> apart = SurveillanceEventFolder.fold(List.of(events.get(0), events.get(3)));
        assertEquals(2, apart.size());
    }
}
