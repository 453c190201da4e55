/*
 * Opens a view from the views list page and checks the intent that the click starts. It then
 * builds MultiViewActivity from that intent and checks the view type of each of the three cells.
 * Next it changes cell 0's stream, saves through the menu and waits for the saved toast. Finally
 * it asks the server for the view list again and polls until the refreshed view holds the change.
 * The QVRServiceManager singleton is the state shared by the page, the activity and the final
 * check.
 */
package com.zendavel.qvr.view;

import static com.zendavel.qvr.camera.CameraListTest.await;
import static com.zendavel.qvr.camera.CameraListTest.logout;
import static com.zendavel.qvr.map.MapTest.pageWithRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.zendavel.qvr.R;
import com.zendavel.qvr.service.QVRServiceManager;
import com.zendavel.qvr.uicomponent.QEmapMiniView;
import com.zendavel.qvr.uicomponent.QMatrixViewInfo;
import com.zendavel.qvr.uicomponent.QVideoView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The views page and a view's layout against the stand-in NVR, and saving a changed view. */
@RunWith(RobolectricTestRunner.class)
public class ViewTest {
    private static final String CONTROL_ROOM = "B1E50003-7D2C-4F00-8A11-00000000000C";

    @After
    public void tearDown() throws Exception {
        logout();
    }

    @Test
    public void viewOpensWithItsCellsAndAChangedStreamIsSaved() throws Exception {
        ViewFragment page = pageWithRows(1, ViewFragment.class, R.id.view_list, 3);

        QVRServiceManager sm = QVRServiceManager.getInstance();
        page.OnViewClick(sm.getView(CONTROL_ROOM));
        Intent open = shadowOf(page.requireActivity()).getNextStartedActivity();
        assertEquals(CONTROL_ROOM, open.getStringExtra("VIEW_GUID"));
        assertEquals(3, open.getStringArrayListExtra("VIEW_LIST").size());

        MultiViewActivity view = Robolectric.buildActivity(MultiViewActivity.class, open).setup().get();
        assertEquals(3, view.mMatrixView.getCellCount());
        assertTrue(view.mMatrixView.getChildView(0) instanceof QVideoView);
        assertTrue(view.mMatrixView.getChildView(1) instanceof QEmapMiniView);
        assertTrue(view.mMatrixView.getChildView(2) instanceof WebView);

        // A changed stream of the camera cell is saved on the server.
        view.mViewInfo.setAutoStreamToCell(0, false);
        view.mViewInfo.setStreamIdxToCell(0, 1);
        // The test polls for the saved toast instead of asserting it at once, and it re-queries
        // the view list only after the toast appears.
        shadowOf(view).clickMenuItem(R.id.action_save);
        await(() -> view.getString(R.string.saved).equals(String.valueOf(ShadowToast.getTextOfLatestToast())), "saved");
        sm.queryViewList();
        // This polls until the refreshed list arrives, and passes only when cell 0 shows index 1
        // with auto stream off.
        await(() -> {
            QMatrixViewInfo saved = sm.getView(CONTROL_ROOM);
            return saved != null && saved.getCell(0).getStreamIdx() == 1 && !saved.getCell(0).getAutoStream();
        }, "the saved view from the server");
    }
}
