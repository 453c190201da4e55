package com.zendavel.qvr.qvrasynctask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.ScanOptions;
import com.zendavel.qvr.license.QRCaptureActivity;
import com.zendavel.qvr.log.StandInSession;
import com.zendavel.qvr.service.QVRServiceManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** Licence activation by QR against the stand-in NVR, whose licence server always refuses. */
@RunWith(RobolectricTestRunner.class)
public class LicenseActivationTest {

    @After
    public void tearDown() throws Exception {
        StandInSession.logout();
    }

    @Test
    public void scannedKeyIsSentAndTheRefusalShown() throws Exception {
        QVRServiceManager sm = StandInSession.login();
        // the scan starts from the signed-in QID (request id 6)
        QueryLoginQIDTask[] qid = new QueryLoginQIDTask[1];
        sm.queryLoginQID(request -> qid[0] = (QueryLoginQIDTask) request, 6);
        StandInSession.waitFor(() -> qid[0] != null, "the QID");
        assertEquals("admin@harbour.example", qid[0].getLoginQID());

        // the scanner, opened as the main screen opens it, hands back code 16 with the text and QID
        ScanOptions options = new ScanOptions();
        options.setCaptureActivity(QRCaptureActivity.class);
        options.addExtra("QID", qid[0].getLoginQID());
        Intent scan = options.createScanIntent(RuntimeEnvironment.getApplication());
        QRCaptureActivity scanner = Robolectric.buildActivity(QRCaptureActivity.class, scan).setup().get();
        scanner.onCaptureResult(new BarcodeResult(new Result("{\"license\":{\"key\":\"QVR-1234-5678\"}}", null, null, BarcodeFormat.QR_CODE), null));
        assertEquals(16, shadowOf(scanner).getResultCode());
        Intent result = shadowOf(scanner).getResultIntent();
        assertEquals("admin@harbour.example", result.getStringExtra("QID"));
        String key = new JSONObject(result.getStringExtra("SCAN_RESULT")).getJSONObject("license").getString("key");

        // the key goes to the server; the reply reaches the main screen's listener as 5242880
        ActivateLicenseTask[] done = new ActivateLicenseTask[1];
        sm.registerListener((event, obj, text) -> {
            if (obj instanceof ActivateLicenseTask) done[0] = (ActivateLicenseTask) obj;
        }, 5242880);
        sm.activateLicense(key);
        StandInSession.waitFor(() -> done[0] != null, "the activation reply");
        assertTrue(done[0].getCode() != 0);
        assertTrue(done[0].getMessage(), done[0].getMessage().startsWith("licence activation is not available"));
    }
}
