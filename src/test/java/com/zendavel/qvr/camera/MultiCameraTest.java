/*
 * Tests MultiCameraActivity's grid against the seven channels of the NVR that loginFromMain
 * starts. openGrid logs in, collects every channel GUID and launches the activity in the four-cell
 * mobile layout. The tests then check paging, reloading the layout, replacing a failed stream and
 * the event toast. They read the activity's fields mMatrixView and mQVRStreamTaskMap directly.
 * tearDown logs out and stops the server after each test, so every test starts from a fresh login.
 */
package com.zendavel.qvr.camera;

import static com.zendavel.qvr.camera.CameraListTest.loginFromMain;
import static com.zendavel.qvr.camera.CameraListTest.logout;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;
import com.zendavel.qvr.qvrstreamtask.QVRStreamTask;
import com.zendavel.qvr.service.QVRServiceManager;
import com.zendavel.qvr.uicomponent.QMatrixViewInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/** The multi-camera grid of the seven cameras of the stand-in NVR, four a page. */
@RunWith(RobolectricTestRunner.class)
public class MultiCameraTest {

    @After
    public void tearDown() throws Exception {
        // logout waits for the service's logout callback before stopping the server; without it
        // the singleton QVRServiceManager would stay connected into the next test.
        logout();
    }

    /** Logs in and opens the four-camera grid on every camera of the server. */
    private MultiCameraActivity openGrid() throws Exception {
        loginFromMain(0);
        ArrayList<String> guids = new ArrayList<>();
        // Every channel GUID of the logged-in session goes into the intent, all seven.
        for (QVRChannelEntry c : QVRServiceManager.getInstance().getChannelList()) guids.add(c.getGUID());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MultiCameraActivity.class)
                .putExtra(MultiCameraActivity.VIEW_MODE, QMatrixViewInfo.TraditionalViewType_MOBILE_E4ch)
                .putStringArrayListExtra(MultiCameraActivity.CHANNEL_GUIDS, guids);
        // setup() runs the activity through its creation and resume, so the grid is built before
        // any assertion runs.
        return Robolectric.buildActivity(MultiCameraActivity.class, intent).setup().get();
    }

    @Test
    public void gridShowsFourCamerasAPageAndPagesOn() throws Exception {
        MultiCameraActivity grid = openGrid();
        assertEquals(4, grid.mMatrixView.getCellCount());
        // Seven cameras at four a page give ceil(7 / 4) = 2 pages.
        assertEquals(2, grid.getPageCount());
        // Paging starts a new activity carrying the target page, rather than scrolling in place.
        grid.SwipePage(true);
        Intent next = shadowOf(grid).getNextStartedActivity();
        assertEquals(1, next.getIntExtra(MultiCameraActivity.PAGE, -1));
        // One direction goes to the next page and the other wraps to the last. With two pages,
        // both land on page 1.
        grid.SwipePage(false);
        assertEquals(1, shadowOf(grid).getNextStartedActivity().getIntExtra(MultiCameraActivity.PAGE, -1));
    }

    @Test
    public void aGridLoadedAgainHoldsOnlyItsOwnCells() throws Exception {
        MultiCameraActivity grid = openGrid();
        // Loading the same four-cell layout again must replace the cells, not add to them. After
        // layout the matrix holds exactly four children, not eight.
        grid.changeViewMode(QMatrixViewInfo.TraditionalViewType_MOBILE_E4ch, true);
        // Laying the matrix out gives its cells a size, so their visibility is meaningful.
        CameraListTest.layout(grid.mMatrixView);
        assertEquals(4, grid.mMatrixView.getChildCount());
        assertEquals(View.VISIBLE, grid.getVideoView(0).getVisibility());
    }

    @Test
    public void aFailedStreamIsReplacedAndAnEventNoticeShows() throws Exception {
        MultiCameraActivity grid = openGrid();

        // A stream that fails is replaced by a new one for its camera after the retry delay.
        String guid = QVRServiceManager.getInstance().getChannelList().get(0).getGUID();
        QVRStreamTask failed = grid.mQVRStreamTaskMap.get(guid);
        assertNotNull(failed);
        // Calling restartStream directly acts as a stream failure for this camera.
        grid.restartStream(failed);
        // Two seconds of looper time lets the retry delay pass.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNotNull(grid.mQVRStreamTaskMap.get(guid));
        // A new task must now be stored under the camera's GUID; assertNotSame shows the failed
        // one was not simply kept.
        assertNotSame(failed, grid.mQVRStreamTaskMap.get(guid));

        // An event notice from the service shows a toast.
        grid.notifyServerUpdate(3, null, null);
        // The toast text is compared verbatim, including its count of one.
        assertEquals("1 events notification", ShadowToast.getTextOfLatestToast());
    }
}
