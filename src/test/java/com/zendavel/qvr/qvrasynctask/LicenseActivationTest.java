package com.zendavel.qvr.qvrasynctask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.zendavel.qvr.R;
import com.zendavel.qvr.camera.CameraListTest;
import com.zendavel.qvr.license.QRCaptureActivity;
import com.zendavel.qvr.log.StandInSession;
import com.zendavel.qvr.main.MainNavigationDrawerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.server.StandInServer;

/** Licence activation by QR from the Menu page, against the stand-in NVR, whose licence server always refuses. */
@RunWith(RobolectricTestRunner.class)
public class LicenseActivationTest {

    @After
    public void tearDown() {
        StandInServer.stop();
    }

    @Test
    public void scannedKeyIsSentAndTheRefusalShown() throws Exception {
        MainNavigationDrawerActivity main = CameraListTest.loginFromMain(4);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main.onMenuItemClick(MainNavigationDrawerActivity.QVR_SM_ITEM_LICENSE);

        // the QID lookup opens the scanner with the signed-in QID
        ShadowActivity.IntentForResult[] scan = new ShadowActivity.IntentForResult[1];
        StandInSession.waitFor(() -> (scan[0] = shadowOf(main).peekNextStartedActivityForResult()) != null, "the scanner");
        assertEquals(QRCaptureActivity.class.getName(), scan[0].intent.getComponent().getClassName());
        assertEquals("admin@harbour.example", scan[0].intent.getStringExtra("QID"));

        // the scanner reads a licence QR code and hands it back
        QRCaptureActivity scanner = Robolectric.buildActivity(QRCaptureActivity.class, scan[0].intent).setup().get();
        scanner.onCaptureResult(new BarcodeResult(new Result("{\"license\":{\"key\":\"QVR-1234-5678\"}}", null, null, BarcodeFormat.QR_CODE), null));
        shadowOf(main).receiveResult(scan[0].intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());

        // confirm: the key goes to the server, which refuses; its message is shown
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) confirm.findViewById(android.R.id.message)).getText().toString().contains("admin@harbour.example"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandInSession.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage) != null, "the refusal");
        Dialog refusal = ShadowDialog.getLatestDialog();
        String text = ((TextView) refusal.findViewById(R.id.tvMessage)).getText().toString();
        assertTrue(text, text.startsWith("licence activation is not available"));
    }
}
