package com.zendavel.qvr.map;

import static com.zendavel.qvr.camera.CameraListTest.await;
import static com.zendavel.qvr.camera.CameraListTest.loginFromMain;
import static com.zendavel.qvr.camera.CameraListTest.logout;
import static com.zendavel.qvr.camera.CameraListTest.shown;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zendavel.qvr.R;
import com.zendavel.qvr.service.QVRServiceManager;
import com.zendavel.qvr.singleview.activity.LivePlaybackActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The e-map page and the e-map viewer against the stand-in NVR. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
    private static final String GROUND_FLOOR = "E3A10001-55AA-4C3D-B0E0-000000000021";
    private static final String GATE = "3F2A0001-0C1E-4A5B-9D01-000000000001";

    @After
    public void tearDown() throws Exception {
        logout();
    }

    /**
     * Logs in from the main screen, opening the given function, and returns its page once the
     * page's list (listId) shows the given number of rows.
     */
    public static <T extends Fragment> T pageWithRows(int function, Class<T> page, int listId, int rows)
            throws Exception {
        // loginFromMain opens the main screen on the given function and logs in; await then polls
        // until the list has an adapter with exactly that many rows, failing with a message such
        // as "2 rows".
        T shown = shown(loginFromMain(function), page);
        RecyclerView list = shown.getView().findViewById(listId);
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows, rows + " rows");
        return shown;
    }

    @Test
    public void mapOpensWithItsCamerasAndACameraIconOpensTheCamera() throws Exception {
        MapFragment page = pageWithRows(2, MapFragment.class, R.id.map_list, 2);

        QVRServiceManager sm = QVRServiceManager.getInstance();
        EmapInfo map = sm.getEmap(GROUND_FLOOR);
        assertEquals(4, map.getIconList().size());
        // The map tap starts the viewer with the map's GUID in the MAP_GUID extra; that intent
        // then builds the viewer.
        page.OnMapClick(map);
        Intent open = shadowOf(page.requireActivity()).getNextStartedActivity();
        assertEquals(GROUND_FLOOR, open.getStringExtra("MAP_GUID"));

        MapViewActivity viewer = Robolectric.buildActivity(MapViewActivity.class, open).setup().get();
        // Tapping the gate's icon puts the camera's name in the title, and the action then opens
        // live playback with the same GUID in CHANNEL_GUID.
        viewer.OnUpdateTapIcon(0, GATE, null);
        assertEquals("1.Main Gate", ((TextView) viewer.findViewById(R.id.tv_title)).getText().toString());
        viewer.OnActionClick();
        Intent camera = shadowOf(viewer).getNextStartedActivity();
        assertEquals(LivePlaybackActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals(GATE, camera.getStringExtra("CHANNEL_GUID"));
    }
}
