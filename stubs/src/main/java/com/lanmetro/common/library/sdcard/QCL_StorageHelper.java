// Stand-in for the maker's common library (com.lanmetro.common.library): storage checks.
package com.lanmetro.common.library.sdcard;

import java.io.File;

/** Storage checks. */
public class QCL_StorageHelper {

    /** True when path is a directory this app may write to. */
    public static boolean canWrite(String path) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        File dir = new File(path);
        return dir.isDirectory() && dir.canWrite();
    }
}
