package com.zendavel.qvr.dashboard;

import static com.zendavel.qvr.camera.CameraListTest.await;
import static com.zendavel.qvr.camera.CameraListTest.loginFromMain;
import static com.zendavel.qvr.camera.CameraListTest.logout;
import static com.zendavel.qvr.camera.CameraListTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zendavel.qvr.R;
import com.zendavel.qvr.main.MainNavigationDrawerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/** The dashboard of an admin against the stand-in NVR, and its camera summary. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    @After
    public void tearDown() throws Exception {
        // Ends the session the test opened, so the next test starts from its own login.
        logout();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Asserts that the bar fills the share that the percentage beside it gives (within a tenth). */
    public static void assertBarShowsLabel(View root, int bar, int label) {
        ProgressBar pb = root.findViewById(bar);
        // The label reads like "42.5 %": the percent sign and spaces are stripped before parsing.
        float shown = Float.parseFloat(text(root, label).replace("%", "").trim());
        // The bar's share is progress times 100 over max, so progress 425 of max 1000 gives 42.5
        // and passes. The label text doubles as the failure message.
        assertEquals(text(root, label), shown, pb.getProgress() * 100f / pb.getMax(), 0.11f);
    }

    @Test
    public void adminSeesHealthStorageLoadAndTheCameraSummary() throws Exception {
        MainNavigationDrawerActivity main = loginFromMain(3);
        DashboardFragment page = shown(main, DashboardFragment.class);
        View root = page.getView();
        RecyclerView spaces = root.findViewById(R.id.space_list);
        // One of the two disks warns, so the host and the disks report a warning.
        await(() -> main.getString(R.string.str_nas_sysinfo_health_warning).equals(text(root, R.id.tv_SystemHealth))
                && main.getString(R.string.str_nas_sysinfo_health_warning).equals(text(root, R.id.tv_DiskHealth))
                && spaces.getAdapter() != null && spaces.getAdapter().getItemCount() > 0
                && text(root, R.id.tv_CPUValue).contains("%"), "health, disks, storage and load");
        // Only checked after the wait, once the space list has rows.
        assertEquals(View.VISIBLE, root.findViewById(R.id.card_storage).getVisibility());
        assertBarShowsLabel(root, R.id.pb_CPUValue, R.id.tv_CPUValue);
        assertBarShowsLabel(root, R.id.pb_RAMValue, R.id.tv_RAMValue);

        // The three counts are read as the page shows them. They must add up to seven with at
        // least one in error, which the tap below needs.
        int recording = Integer.parseInt(text(root, R.id.tvRecordingNum));
        int stopped = Integer.parseInt(text(root, R.id.tv_none_recordingNum));
        int errors = Integer.parseInt(text(root, R.id.tvErrorNum));
        assertEquals(7, recording + stopped + errors);
        assertTrue(errors > 0);

        // A tap on the error row lists the cameras in error.
        View errorRow = root.findViewById(R.id.ll_error);
        long now = SystemClock.uptimeMillis();
        // The page is its own touch listener, so the test calls onTouch directly with a bare
        // ACTION_UP at the origin instead of a click. The summary activity it starts is read back
        // from the shadow.
        page.onTouch(errorRow, MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        Intent summary = shadowOf(main).getNextStartedActivity();
        // The error row sends 2 as the status; -1 here would mean the extra is missing.
        assertEquals(2, summary.getIntExtra("CameraStatus", -1));
        CameraSummaryActivity list = Robolectric.buildActivity(CameraSummaryActivity.class, summary).setup().get();
        // The title is the error string followed by the dashboard's error count in parentheses.
        assertEquals(main.getString(R.string.error) + " (" + errors + ")", text(list.getWindow().getDecorView(), R.id.tvTitle));
    }

    @Test
    public void aStorageRowShowsTheUsedShareOfSizesNotInWholeGigabytes() {
        // Inflated with no parent, so the view holder runs without any list or adapter.
        View row = LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.layout_item_storage_space_view, null, false);
        Map<String, Object> space = new HashMap<>();
        space.put("space_name", "Recording Space 1");
        // 1000 used of 1500 is 66.67 %. The row shows 66 in both its text and its bar, so the
        // share is cut down to a whole number rather than rounded to 67.
        space.put("use_space", 1000);
        space.put("total_space", 1500);
        new StorageSpaceRecyclerViewAdapter.SpaceTextViewHolder(row).setSpaceInfo(0, space);
        assertEquals("66 %", text(row, R.id.tv_space_progress));
        assertEquals(66, ((ProgressBar) row.findViewById(R.id.pb_space)).getProgress());
    }
}
