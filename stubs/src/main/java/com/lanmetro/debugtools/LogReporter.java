/*
 * Stand-in for the maker's debug-tools log reporter (com.lanmetro.debugtools.LogReporter), written
 * from its callers: while debug mode (DebugLog.setEnable) or log recording is on, DebugLog lines
 * are appended to a log file in the app's files folder; zipLogger packs that file for the develop
 * screen's "send log".
 */
package com.lanmetro.debugtools;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LogReporter {
    private static final String TAG = "LogReporter";
    private static final String PREFS = "lanmetro_debugtools";
    private static final String KEY_ENABLED = "log_reporter_enabled";
    private static final String LOG_DIR = "debuglog";
    private static final String LOG_FILE = "debug_log.txt";

    /** Told when the recording setting changes and after the log has been cleaned. */
    public interface StateChangeListener {
        void onSettingChange(boolean enabled);

        void onAfterCleanLog();
    }

    private static StateChangeListener mListener = null;

    /** Sets the listener told about setting changes and log cleaning. */
    public static void setStateChangeListener(StateChangeListener listener) {
        mListener = listener;
    }

    /** Whether the user has switched log recording on (a setting of the maker's develop page). */
    public static boolean getLogReorterEnabled(Context context) {
        if (context == null)
            return false;
        return prefs(context).getBoolean(KEY_ENABLED, false);
    }

    /** Whether a non-empty log file exists. */
    public static boolean isExistLoggerFile(Context context) {
        File file = getLoggerFile(context);
        return file.exists() && file.length() > 0;
    }

    /** Packs the log file into a zip in the cache folder; null when there is no log or it fails. */
    public static Uri zipLogger(Context context) {
        synchronized (LogReporter.class) {
            File log = getLoggerFile(context);
            if (!log.exists())
                return null;
            File zip = new File(context.getCacheDir(), "debug_log_"
                    + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".zip");
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
                 InputStream in = new FileInputStream(log)) {
                out.putNextEntry(new ZipEntry(log.getName()));
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0)
                    out.write(buf, 0, n);
                out.closeEntry();
            } catch (IOException e) {
                Log.w(TAG, "zipLogger failed", e);
                zip.delete();
                return null;
            }
            return Uri.fromFile(zip);
        }
    }

    /** Appends one DebugLog line to the log file while debug mode or recording is on. */
    static void append(Context context, String level, String line) {
        if (context == null || !(DebugLog.getEnable() || getLogReorterEnabled(context)))
            return;
        synchronized (LogReporter.class) {
            File file = getLoggerFile(context);
            file.getParentFile().mkdirs();
            try (FileWriter writer = new FileWriter(file, true)) {
                writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                        + " " + level + " " + line + "\n");
            } catch (IOException e) {
                Log.w(TAG, "append failed", e);
            }
        }
    }

    private static File getLoggerFile(Context context) {
        return new File(new File(context.getFilesDir(), LOG_DIR), LOG_FILE);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
