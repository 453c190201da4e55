// Stand-in for the maker's common library (com.lanmetro.common.library): a file of the app's storage.
package com.lanmetro.common.library.sdcard;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * A file given by its path; writes go through getOutputStream.
 */
public class QCL_File extends File {

    public QCL_File(Context context, String path) {
        super(path);
    }

    /** Stream that writes (or appends to) the file. */
    public OutputStream getOutputStream(boolean append) throws FileNotFoundException {
        return new FileOutputStream(this, append);
    }
}
