// Stand-in for the maker's common library (com.lanmetro.common.library): the region the app serves.
package com.lanmetro.common.library.startupwizard;

import android.content.Context;

import java.util.Locale;

/** The region the app serves (it picks the cloud sites). */
public class QCL_RegionUtil {
    private static final String PREFS = "qcl_region";

    /** True when the chosen region (or, without a choice, the device's country) is China. */
    public static boolean isInChina(Context context) {
        String region = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("region", "");
        if (region.isEmpty()) {
            region = Locale.getDefault().getCountry();
        }
        return "CN".equalsIgnoreCase(region);
    }
}
