// Stand-in for the maker's common library (com.lanmetro.common.library): the automatic update-check setting.
package com.lanmetro.common.library.util;

import android.content.Context;

/** The user's setting for automatic update checks (kept in the app's preferences, on by default). */
public class QCL_SoftwareUpdateHelper {

    public static boolean isAutoSoftwareUpdateEnabled(Context context) {
        return context.getSharedPreferences("qcl_software_update", Context.MODE_PRIVATE).getBoolean("auto_check", true);
    }
}
