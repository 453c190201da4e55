package com.zendavel.qvr.export;

/**
 * Thrown by {@link ExportSink#setVideoFormat} / {@link ExportSink#setAudioFormat} when
 * the sink can't carry a stream format.
 */
public class UnsupportedFormatException extends Exception {
    /**
     * Checked and not an IOException, so format refusals stay distinct from write failures.
     */
    public UnsupportedFormatException(String msg) {
        super(msg);
    }
}
