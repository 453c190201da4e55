// Stand-in for the maker's common library (com.lanmetro.common.library): which startup-wizard pages were confirmed.
package com.lanmetro.common.library.startupwizard;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

/** Which startup-wizard pages the user has confirmed (kept in the app's preferences). */
public class QCL_StartupWizardUtil {
    private static final String PREFS = "qcl_startup_wizard";

    /** True when one of the pages has not been confirmed yet. */
    public static boolean hasNewActionConfirm(Context context, ArrayList<Integer> pageIds) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        for (Integer id : pageIds) {
            if (!prefs.getBoolean("confirmed_" + id, false)) {
                return true;
            }
        }
        return false;
    }

    /** Records that page id was confirmed. */
    public static void setActionConfirmed(Context context, int id) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("confirmed_" + id, true).apply();
    }
}
