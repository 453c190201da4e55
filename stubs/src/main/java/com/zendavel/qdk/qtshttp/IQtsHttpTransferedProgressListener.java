// Stand-in for the maker's QDK HTTP library (com.zendavel.qdk): progress callback of a transfer.
package com.zendavel.qdk.qtshttp;

/** Told the progress of a running transfer. */
public interface IQtsHttpTransferedProgressListener {
    void onProgress(long progress);
}
