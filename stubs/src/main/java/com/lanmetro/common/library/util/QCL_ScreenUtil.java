// Stand-in for the maker's common library (com.lanmetro.common.library): screen and keyboard helpers.
package com.lanmetro.common.library.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.inputmethod.InputMethodManager;

/** Screen and soft keyboard helpers. */
public class QCL_ScreenUtil {

    /** Hides the soft keyboard shown for the window of token. */
    public static void hideSoftInput(Context context, IBinder token) {
        if (context == null || token == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(token, 0);
        }
    }

    /** Width of the activity's display in pixels. */
    public static int getWindowWidth(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    /** True when the screen is in landscape orientation. */
    public static boolean isLandscapeMode(Context context) {
        return context != null && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
