// Stand-in for the maker's common library (com.lanmetro.common.library): a shareable URI of a file.
package com.lanmetro.common.library.sdcard;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/** Shareable URIs of files. */
public class QCL_Uri {

    /**
     * A URI other apps may read for file: a content URI of the app's file provider
     * ("<package>.fileprovider") when there is one, else a file URI.
     */
    public static Uri fromFile(File file, Activity activity, Intent intent) {
        try {
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
            if (intent != null) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            return uri;
        } catch (Exception e) {
            return Uri.fromFile(file);
        }
    }

    /** uri itself, readable by the app the intent starts. */
    public static Uri fromUri(Uri uri, android.content.Context context, Intent intent) {
        if (intent != null) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        return uri;
    }
}
