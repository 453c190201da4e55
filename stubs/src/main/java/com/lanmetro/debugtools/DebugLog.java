/*
 * Stand-in for the maker's debug-tools library (com.lanmetro.debugtools.DebugLog), written from its
 * callers: writes each message to the Android log (tag "DebugLog", prefixed by the calling class and
 * method) and, while debug mode or the log reporter (LogReporter) is on, appends it to the log
 * file the develop screen shares.
 */
package com.lanmetro.debugtools;

import android.content.Context;
import android.util.Log;

public class DebugLog {
    private static final String TAG = "DebugLog";
    private static boolean mEnable = false;
    private static Context mContext = null;

    /** Turns debug mode on or off and keeps the application context for the log file. */
    public static void setEnable(Context context, boolean enable) {
        if (context != null)
            mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mEnable = enable;
    }

    /** Whether debug mode is on. */
    public static boolean getEnable() {
        return mEnable;
    }

    /** Whether debug mode is on; {@code defaultValue} answers when it was never set up. */
    public static boolean isEnableDebugMode(Context context, boolean defaultValue) {
        if (mContext == null && context == null)
            return defaultValue;
        return mEnable;
    }

    /** Logs a message at debug level. */
    public static void log(String msg) {
        String line = caller() + String.valueOf(msg);
        Log.d(TAG, line);
        LogReporter.append(mContext, "D", line);
    }

    /** Logs a throwable with its stack trace. */
    public static void log(Throwable e) {
        String line = caller() + Log.getStackTraceString(e);
        Log.w(TAG, line);
        LogReporter.append(mContext, "W", line);
    }

    /** Logs a message at error level. */
    public static void logE(String msg) {
        String line = caller() + String.valueOf(msg);
        Log.e(TAG, line);
        LogReporter.append(mContext, "E", line);
    }

    /** "Class.method(): " of the code that called the log method. */
    private static String caller() {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        for (StackTraceElement el : stack) {
            if (!el.getClassName().equals(DebugLog.class.getName())) {
                String cls = el.getClassName();
                return cls.substring(cls.lastIndexOf('.') + 1) + "." + el.getMethodName() + "(): ";
            }
        }
        return "";
    }
}
