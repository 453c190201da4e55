/*
 * Stand-in for the maker's cloud analytics library (com.lanmetro.qnapcloudanalyticslibrary):
 * tells whether the device is in mainland China (its cloud hosts differ there).
 */
package com.lanmetro.qnapcloudanalyticslibrary.jsonhelper.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class QCA_RegionUtil {

    /** True when the SIM or network country is China, or, with neither known, the locale's country is. */
    public static boolean isInChina(Context context) {
        if (context != null) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                String country = tm.getSimCountryIso();
                if (country == null || country.isEmpty())
                    country = tm.getNetworkCountryIso();
                if (country != null && !country.isEmpty())
                    return "cn".equalsIgnoreCase(country);
            }
        }
        return "CN".equalsIgnoreCase(Locale.getDefault().getCountry());
    }
}
