package com.zendavel.qvr.camera;

import static com.zendavel.qvr.camera.CameraListTest.loginFromMain;
import static com.zendavel.qvr.camera.CameraListTest.logout;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;
import com.zendavel.qvr.service.QVRServiceManager;
import com.zendavel.qvr.uicomponent.QMatrixViewInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The multi-camera grid of the seven cameras of the stand-in NVR, four a page. */
@RunWith(RobolectricTestRunner.class)
public class MultiCameraTest {

    @After
    public void tearDown() throws Exception {
        logout();
    }

    @Test
    public void gridShowsFourCamerasAPageAndPagesOn() throws Exception {
        loginFromMain(0);
        ArrayList<String> guids = new ArrayList<>();
        for (QVRChannelEntry c : QVRServiceManager.getInstance().getChannelList()) guids.add(c.getGUID());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MultiCameraActivity.class)
                .putExtra(MultiCameraActivity.VIEW_MODE, QMatrixViewInfo.TraditionalViewType_MOBILE_E4ch)
                .putStringArrayListExtra(MultiCameraActivity.CHANNEL_GUIDS, guids);
        MultiCameraActivity grid = Robolectric.buildActivity(MultiCameraActivity.class, intent).setup().get();
        assertEquals(4, grid.mMatrixView.getCellCount());
        assertEquals(2, grid.getPageCount());
        grid.SwipePage(true);
        Intent next = shadowOf(grid).getNextStartedActivity();
        assertEquals(1, next.getIntExtra(MultiCameraActivity.PAGE, -1));
        grid.SwipePage(false);
        assertEquals(1, shadowOf(grid).getNextStartedActivity().getIntExtra(MultiCameraActivity.PAGE, -1));
    }
}
