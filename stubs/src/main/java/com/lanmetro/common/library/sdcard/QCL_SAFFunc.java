// Stand-in for the maker's common library (com.lanmetro.common.library): storage roots.
package com.lanmetro.common.library.sdcard;

import android.os.Environment;

/** Storage roots. */
public class QCL_SAFFunc {

    /** Path of the device's shared (internal) storage. */
    public static String getInternalStorageRoot() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
