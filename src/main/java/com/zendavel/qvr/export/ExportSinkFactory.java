package com.zendavel.qvr.export;

import java.io.IOException;

/**
 * Produces fresh {@link ExportSink}s for a job, one per file written.
 */
public interface ExportSinkFactory {

    /**
     * Create the sink for the {@code clipIndex}-th clip of the job.
     *
     * @param clipIndex the clip's position in the job
     * @return a fresh sink
     * @throws IOException if the output cannot be allocated for this clip
     */
    ExportSink create(int clipIndex) throws IOException;

    /**
     * Create a sink that re-encodes its input at the given size and bitrate.
     *
     * @param clipIndex the clip's position in the job
     * @param width     the width requested for the output
     * @param height    the height requested for the output
     * @param bitrate   target video bitrate
     * @return a fresh transcoding sink
     * @throws IOException if the output cannot be allocated for this clip
     */
    ExportSink createTranscode(int clipIndex, int width, int height, long bitrate)
            throws IOException;
}
