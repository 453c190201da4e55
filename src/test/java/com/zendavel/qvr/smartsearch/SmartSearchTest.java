package com.zendavel.qvr.smartsearch;

import static com.zendavel.qvr.log.StandInSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.zendavel.qvr.R;
import com.zendavel.qvr.log.StandInSession;
import com.zendavel.qvr.qvrasynctask.CreateSmartSearchResultTask;
import com.zendavel.qvr.service.QVRServiceManager;
import com.zendavel.qvr.singleview.activity.LivePlaybackActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Smart search against the stand-in NVR: adding a task, its list, its actions, its completion. */
@RunWith(RobolectricTestRunner.class)
public class SmartSearchTest {

    private static final String GATE = "3F2A0001-0C1E-4A5B-9D01-000000000001";

    @After
    public void tearDown() throws Exception {
        StandInSession.logout();
    }

    private static Activity listScreen() {
        Application app = RuntimeEnvironment.getApplication();
        return Robolectric.buildActivity(SmartSearchActivity.class,
                new Intent(app, SmartSearchActivity.class).putExtra("Channel", GATE)).setup().get();
    }

    /** The list's row views, laid out. */
    private static View row(RecyclerView list, int index) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(index);
    }

    /** The row position of a task, once the list has laid its rows out. */
    private static int position(RecyclerView list, String taskId) {
        row(list, 0);
        return ((SmartSearchRecyclerViewAdapter) list.getAdapter()).getTaskPosition(taskId);
    }

    /** Whether the laid-out list shows a row for the task. */
    private static boolean shows(RecyclerView list, String taskId) {
        row(list, 0);
        return ((SmartSearchRecyclerViewAdapter) list.getAdapter()).isTaskIDExist(taskId);
    }

    /** Picks an entry of the single-choice dialog showing now. */
    private static void choose(int index) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, index, index);
    }

    @Test
    public void addedTaskRunsToDoneWithNotificationAndOpensInPlayback() throws Exception {
        QVRServiceManager sm = StandInSession.login();
        Application app = RuntimeEnvironment.getApplication();

        // The form: the full-screen region editor selects the whole grid, then the task is sent.
        Activity form = Robolectric.buildActivity(SmartSearchAddTaskActivity.class,
                new Intent(app, SmartSearchAddTaskActivity.class).putExtra("Channel", GATE)).setup().get();
        form.findViewById(R.id.btn_fullview).performClick();
        ShadowActivity.IntentForResult editorRequest = shadowOf(form).getNextStartedActivityForResult();
        Activity editor = Robolectric.buildActivity(SmartSearchDetectionRegionActivity.class,
                editorRequest.intent).setup().get();
        editor.findViewById(R.id.btn_select_all).performClick();
        editor.findViewById(R.id.btn_cancel).performClick();
        shadowOf(form).receiveResult(editorRequest.intent, shadowOf(editor).getResultCode(),
                shadowOf(editor).getResultIntent());
        assertTrue(form.findViewById(R.id.tv_search).isEnabled());
        form.findViewById(R.id.tv_search).performClick();
        waitFor(form::isFinishing, "the task to be created");
        String taskId = shadowOf(form).getResultIntent().getStringExtra("task_id");

        // The list shows the running task; the server's progress reaches done and a notification.
        Activity list = listScreen();
        RecyclerView rv = list.findViewById(R.id.smart_search_list);
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 1, "the task list");
        assertEquals("1 " + app.getString(R.string.items),
                ((TextView) list.findViewById(R.id.tvTitle)).getText().toString());
        // The form's default type is motion, and the row names it from the task's settings.
        assertEquals(app.getString(R.string.motion_search),
                ((TextView) row(rv, 0).findViewById(R.id.tvType)).getText().toString());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty(), "the completion notification");
        waitFor(() -> "done".equals(sm.getSmartSearchItem(taskId).get("status")), "the list to show it done");

        // The done task (the gate's motion 6 minutes ago) opens its results in playback.
        row(rv, 0).performClick();
        Intent playback = shadowOf(list).getNextStartedActivity();
        assertEquals(LivePlaybackActivity.class.getName(), playback.getComponent().getClassName());
        assertEquals(taskId, playback.getStringExtra("SMART_SEARCH_ITEM"));
        assertEquals(GATE, playback.getStringExtra("CHANNEL_GUID"));
        Activity player = Robolectric.buildActivity(LivePlaybackActivity.class, playback).setup().get();
        waitFor(() -> {
            RecyclerView results = player.findViewById(R.id.smart_search_result_list);
            return results != null && results.getAdapter() != null && results.getAdapter().getItemCount() == 1;
        }, "the task's result listed in playback");
    }

    @Test
    public void regionEditorOpensWhenItsSnapshotFileIsGone() throws Exception {
        StandInSession.login();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, SmartSearchDetectionRegionActivity.class)
                .putExtra("channel_guid", GATE).putExtra("image_file_name", "gone.jpg");
        Activity editor = Robolectric.buildActivity(SmartSearchDetectionRegionActivity.class, intent).setup().get();
        // The grid is drawn without the snapshot, and the editor's buttons are there.
        assertNotNull(editor.findViewById(R.id.btn_select_all));
    }

    /** Creates a task through the service as the form does; returns its id. */
    private static String create(QVRServiceManager sm) throws Exception {
        long now = System.currentTimeMillis();
        String body = "{\"user\":\"admin\",\"channel_id\":\"" + GATE + "\",\"start_time\":" + (now - 3600000L)
                + ",\"end_time\":" + now + ","
                + "\"roi\":{\"type\":\"grid\",\"column_num\":10,\"row_num\":10,\"items\":[[0,0]]}}";
        String[] id = new String[1];
        sm.createSmartSearchTask(r -> id[0] = String.valueOf(
                ((CreateSmartSearchResultTask) r).getResult().get("task_id")), body, GATE);
        waitFor(() -> id[0] != null, "a task");
        return id[0];
    }

    /** Opens the row menu of a task and picks the entry with this label. */
    private static void act(RecyclerView rv, String taskId, int label) {
        row(rv, position(rv, taskId)).findViewById(R.id.iv_more).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String text = RuntimeEnvironment.getApplication().getString(label);
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
            if (text.equals(String.valueOf(dialog.getListView().getAdapter().getItem(i)))) {
                choose(i);
                return;
            }
        }
        throw new AssertionError("no " + text + " in the menu of " + taskId);
    }

    private static Object status(QVRServiceManager sm, String taskId) {
        return sm.getSmartSearchItem(taskId).get("status");
    }

    @Test
    public void listSortsFiltersAndCancelsRetriesDeletes() throws Exception {
        QVRServiceManager sm = StandInSession.login();
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<SmartSearchActivity> screen = Robolectric.buildActivity(SmartSearchActivity.class,
                new Intent(app, SmartSearchActivity.class).putExtra("Channel", GATE)).setup();
        RecyclerView rv = screen.get().findViewById(R.id.smart_search_list);
        waitFor(() -> rv.getAdapter() != null, "the empty list");
        // Two tasks added meanwhile (as the add form does) show when the screen comes back.
        String older = create(sm);
        Thread.sleep(5);
        String newer = create(sm);
        screen.pause().resume();
        Activity list = screen.get();
        waitFor(() -> rv.getAdapter().getItemCount() == 2, "two tasks");

        // A running task's menu cancels it.
        act(rv, older, R.string.cancel);
        waitFor(() -> "cancelled".equals(status(sm, older)), "the task cancelled");

        // Created date ascending puts the older task first, descending last.
        list.findViewById(R.id.btn_sort).performClick();
        choose(0);
        assertEquals(0, position(rv, older));
        list.findViewById(R.id.btn_sort).performClick();
        choose(1);
        assertEquals(1, position(rv, older));

        // The cancelled filter keeps that row alone; retry runs it again and it leaves the filter.
        list.findViewById(R.id.btn_filter).performClick();
        choose(QVRServiceManager.SMART_SEARCH_TASK_STATUS_CANCELLED);
        assertEquals(1, rv.getAdapter().getItemCount());
        act(rv, older, R.string.retry);
        waitFor(() -> "running".equals(status(sm, older)) && rv.getAdapter().getItemCount() == 0, "the task retried");

        // Back to all: cancel it again, then delete it.
        list.findViewById(R.id.btn_filter).performClick();
        choose(0);
        assertEquals(2, rv.getAdapter().getItemCount());
        act(rv, older, R.string.cancel);
        waitFor(() -> "cancelled".equals(status(sm, older)), "cancelled again");
        act(rv, older, R.string.delete);
        waitFor(() -> rv.getAdapter().getItemCount() == 1, "the task deleted");
        assertTrue(shows(rv, newer));
        assertFalse(shows(rv, older));
    }
}
