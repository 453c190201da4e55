/*
 * Holds one export request as final fields: channel, stream, requested start and end in
 * milliseconds, method and output folder. durationMs() returns end minus start without checks, so
 * an end before the start gives a negative value.
 */
package com.zendavel.qvr.export;

public final class ExportRequest {

    public final String channelGuid;
    public final int streamId;
    public final long startMs;
    public final long endMs;
    public final ExportMethod method;
    public final String outputFolder;

    public ExportRequest(String channelGuid, int streamId,
                         long startMs, long endMs,
                         ExportMethod method, String outputFolder) {
        this.channelGuid = channelGuid;
        this.streamId = streamId;
        this.startMs = startMs;
        this.endMs = endMs;
        this.method = method;
        this.outputFolder = outputFolder;
    }

    public long durationMs() {
        return endMs - startMs;
    }
}
