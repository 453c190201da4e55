package com.zendavel.qvr.export;

import java.io.IOException;

/**
 * Destination for one exported file, independent of the container it writes.
 *
 * <p>Lifecycle: {@link #setVideoFormat} and {@link #setAudioFormat}, then interleaved
 * {@link #writeVideo}/{@link #writeAudio}, then {@link #finish}, or {@link #abort} to
 * discard the output.
 */
public interface ExportSink {

    /**
     * @throws UnsupportedFormatException if the sink cannot carry this video format
     */
    void setVideoFormat(String fourcc, int w, int h,
                        byte[] csd, int csdOffset, int csdLength)
            throws UnsupportedFormatException;

    /**
     * @throws UnsupportedFormatException if the sink cannot carry this audio format
     */
    void setAudioFormat(String codec, int sampleRate, int channels, int bitsPerSample)
            throws UnsupportedFormatException;

    /** Encoded video sample. */
    void writeVideo(byte[] data, int offset, int length, long pts, boolean keyframe)
            throws IOException;

    /**
     * Encoded audio sample, interleaved with writeVideo between the format calls and finish().
     */
    void writeAudio(byte[] data, int offset, int length, long pts) throws IOException;

    /** Constrain what is kept to the range {@code startMs}..{@code endMs}. */
    void setRange(long startMs, long endMs);

    /**
     * Running total of output bytes, available before finish().
     */
    long bytesWritten();

    /**
     * Finalize the sink and report what was written.
     *
     * @throws IOException if the file cannot be finalized
     */
    Stats finish() throws IOException;

    /** Stop and discard partial output. */
    void abort();

    /** What {@link #finish} reports back. */
    final class Stats {
        /** The file's sample range. */
        public long firstTsMs;
        /**
         * lastTsMs is the end of that range.
         */
        public long lastTsMs;

        /**
         * Byte size and frame counts of the finished file. ExportResult.SavedFile carries the size
         * and codec labels onward.
         */
        public long bytes;
        public int videoFrames;
        public int audioFrames;
        public String videoCodec;
        public String audioCodec;
        /** True when the output was re-encoded rather than a stream copy. */
        public boolean transcoded;
        /** True when the embedded audio was left out of the file. */
        public boolean audioOmitted;
        /** The audio track's format. */
        public int audioSampleRate;
        public int audioChannels;
    }
}
