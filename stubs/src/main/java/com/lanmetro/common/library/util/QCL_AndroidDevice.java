// Stand-in for the maker's common library (com.lanmetro.common.library): device capability checks.
package com.lanmetro.common.library.util;

import android.content.Context;
import android.os.Build;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/** Device capability checks. */
public class QCL_AndroidDevice {

    /** True when Google Play services are installed and usable (needed for push notifications). */
    public static boolean isGooglePlayServicesAvailable(Context context) {
        try {
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
        } catch (Throwable t) {
            return false;
        }
    }

    /** True on the maker's robot device (its model name says so). */
    public static boolean isKoibotDevice() {
        return Build.MODEL != null && Build.MODEL.toLowerCase().contains("koibot");
    }

    /** True when dialogs may use the rounded-corner style (Android 12 and later). */
    public static boolean isSupportUiRounded() {
        return Build.VERSION.SDK_INT >= 31;
    }
}
