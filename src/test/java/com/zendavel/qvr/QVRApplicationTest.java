/*
 * Checks under Robolectric that the application built from the manifest is QVRApplication and that
 * its start, with no login, leaves the QVRServiceManager singleton bound to that application, in
 * intro mode and with the built-in grid layouts loaded.
 */
package com.zendavel.qvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zendavel.qvr.service.AppMode;
import com.zendavel.qvr.service.QVRServiceManager;
import com.zendavel.qvr.uicomponent.QMatrixViewInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start: QVRApplication.onCreate runs offline and readies the service manager. */
@RunWith(RobolectricTestRunner.class)
public class QVRApplicationTest {

    @Test
    public void startReadiesServiceManager() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof QVRApplication);
        QVRServiceManager manager = QVRServiceManager.getInstance();
        assertSame(app, manager.getContext());
        // A fresh start with no login is expected to sit in INTRO mode.
        assertEquals(AppMode.INTRO, manager.getAppModeController().getCurrentMode());
        // The four-channel mobile grid must report four cells; a count of zero would mean the
        // built-in layouts were not loaded.
        assertEquals("built-in grids loaded", 4,
                manager.getDefaultMatrixViewInfoByType(QMatrixViewInfo.TraditionalViewType_MOBILE_E4ch).getCellCount());
    }
}
