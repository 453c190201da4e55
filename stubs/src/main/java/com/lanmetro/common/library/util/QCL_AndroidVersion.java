// Stand-in for the maker's common library (com.lanmetro.common.library): Android version checks.
package com.lanmetro.common.library.util;

import android.os.Build;

/** Android version checks. */
public class QCL_AndroidVersion {

    /** True on Android 13 (API 33) or later. */
    public static boolean isTiramisuOrLatter() {
        return Build.VERSION.SDK_INT >= 33;
    }
}
