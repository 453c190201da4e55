/*
 * Tells the user what to do after a camera permission request was refused, and calls the optional
 * onDismissed callback on each path it takes. If the activity is gone, it only calls back. If the
 * system says a rationale may be shown, meaning the permission can still be requested, it shows a
 * toast. Otherwise it shows a dialog whose OK button opens this app's settings page, and the
 * callback runs when that dialog is dismissed.
 */
package com.zendavel.qvr.common;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.zendavel.qvr.R;
import com.lanmetro.common.library.util.QCL_HelperUtil;

public final class CameraPermissionGuide {
    private CameraPermissionGuide() {}

    public static void onCameraPermissionDenied(Activity act, Runnable onDismissed) {
        onCameraPermissionDenied(act, R.string.Applications_must_have_permission_to_access_for_taking_photos, onDismissed);
    }

    public static void onCameraPermissionDenied(Activity act, int bodyResId, Runnable onDismissed) {
        // A finishing or destroyed activity cannot host a dialog, so the callback runs at once and
        // nothing is shown.
        if (act == null || act.isFinishing() || act.isDestroyed()) {
            done(onDismissed);
            return;
        }
        // Any '#' characters are stripped from the feature label before it is substituted into the
        // body string's format argument.
        String feature = act.getString(R.string.PhotoCamera).replace("#", "");
        String body = String.format(act.getString(bodyResId), feature);
        // shouldShowRequestPermissionRationale returns false after the user chose not to be asked
        // again, so that case falls through to the settings dialog.
        boolean canAskAgain = ActivityCompat.shouldShowRequestPermissionRationale(act, Manifest.permission.CAMERA);
        if (canAskAgain) {
            Toast.makeText(act.getApplicationContext(), body, Toast.LENGTH_SHORT).show();
            done(onDismissed);
            return;
        }
        String where = String.format(act.getString(R.string.qbu_permission_denied_direct_to_setting_msg),
                QCL_HelperUtil.getApplicationName(act));
        try {
            // The dismiss listener, not the buttons, runs the callback, so OK, Cancel and
            // back-press each end in one call.
            CommonFunctions.createAlertDialogV2(act)
                    .setTitle(R.string.qbu_permission_denied_direct_to_setting_title)
                    .setMessage(body + "\n\n" + where)
                    .setPositiveButton(R.string.ok, (d, w) -> openAppSettings(act))
                    .setNegativeButton(R.string.cancel, null)
                    .setOnDismissListener(d -> done(onDismissed))
                    .show();
        } catch (Exception e) {
            // If building or showing the dialog throws, the callback still runs, so the caller is
            // not left waiting.
            e.printStackTrace();
            done(onDismissed);
        }
    }

    private static void openAppSettings(Activity act) {
        try {
            // Targets the system details page for this package. If no activity can handle it, the
            // failure is logged and ignored.
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", act.getPackageName(), null));
            act.startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void done(Runnable r) {
        // A null callback is allowed and is simply skipped.
        if (r != null) r.run();
    }
}
