package com.zendavel.qvr.export;

/**
 * Progress sink for byte-stream fetch paths.
 */
public interface ExportByteProgress {
    /**
     * Called whenever downloaded-byte count changes.
     *
     * @param bytesWritten bytes written so far.
     * @param bytesTotal   total expected bytes.
     */
    void onBytes(long bytesWritten, long bytesTotal);
}
