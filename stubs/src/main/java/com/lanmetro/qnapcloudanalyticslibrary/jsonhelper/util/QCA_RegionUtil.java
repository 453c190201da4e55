/*
 * Stand-in for the maker's cloud analytics library (com.lanmetro.qnapcloudanalyticslibrary):
 * tells whether the app serves mainland China (its cloud hosts differ there). The answer is the
 * common library's region (QCL_RegionUtil: the chosen region, else the device's country).
 */
package com.lanmetro.qnapcloudanalyticslibrary.jsonhelper.util;

import android.content.Context;

import com.lanmetro.common.library.startupwizard.QCL_RegionUtil;

import java.util.Locale;

public class QCA_RegionUtil {

    /** True when the app's region is China (the locale's country without a context). */
    public static boolean isInChina(Context context) {
        if (context == null)
            return "CN".equalsIgnoreCase(Locale.getDefault().getCountry());
        return QCL_RegionUtil.isInChina(context);
    }
}
