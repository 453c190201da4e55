// Stand-in for the maker's common library (com.lanmetro.common.library): whether runtime permissions must be asked.
package com.lanmetro.common.library.util;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/** Whether the app still has to ask for runtime permissions. */
public class QCL_CheckPermissionHelper {

    /** True when a permission the manifest requests is not granted yet. */
    public static boolean isNeedCheckAllPermission(Activity activity) {
        if (activity == null) {
            return false;
        }
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions == null) {
                return false;
            }
            for (String permission : info.requestedPermissions) {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return false;
    }
}
