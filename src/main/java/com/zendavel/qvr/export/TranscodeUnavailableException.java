package com.zendavel.qvr.export;

import java.io.IOException;

/**
 * Signals that transcoding is not available.
 */
public class TranscodeUnavailableException extends IOException {

    /**
     * Being an IOException, it can leave ExportSinkFactory.createTranscode through its declared
     * throws clause.
     */
    public TranscodeUnavailableException(String msg) {
        super(msg);
    }
}
