/*
 * Stand-in for the maker's debug-tools toast (com.lanmetro.debugtools.DebugToast), written from its
 * callers: shows a toast only while debug toasts are switched on (internal debug builds).
 */
package com.lanmetro.debugtools;

import android.content.Context;
import android.widget.Toast;

public class DebugToast {
    private static boolean mEnable = false;

    /** Switches debug toasts on or off. */
    public static void setEnable(boolean enable) {
        mEnable = enable;
    }

    /** Whether debug toasts are on. */
    public static boolean getEnable() {
        return mEnable;
    }

    /** Shows the message as a toast when debug toasts are on. */
    public static void show(Context context, String msg, int duration) {
        if (mEnable && context != null)
            Toast.makeText(context, msg, duration).show();
    }
}
