package com.zendavel.qvr.export;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The outcome of one export. Success is not a boolean: a run that wrote a file but could
 * not finish it is its own status, which is why {@link #isSaved()} is not a synonym for
 * {@code status == OK}.
 *
 * <p>An outcome may hold more than one file. The ordered list is kept in {@link #files};
 * {@link #uri} and {@link #filePath} point at the first.
 */
public final class ExportResult {

    public enum Status {
        /** Written in full. */
        OK,
        /** Written, but the file is not a complete recording. */
        OK_INCOMPLETE,
        /** Fell back to server export. */
        FELL_BACK_TO_SERVER,
        /** This clip cannot be exported. */
        UNSUPPORTED,
        /** Estimated size would not fit. */
        NO_SPACE,
        /**
         * Stopped by cancellation. It carries no file and no detail text.
         */
        CANCELLED,
        /** Failed; {@link #detail} says why. */
        ERROR
    }

    /** One file written by this outcome. */
    public static final class SavedFile {
        /**
         * Location of this one file. The outcome-level uri and filePath copy the first file's
         * values.
         */
        public final String uri;
        public final String filePath;
        public final long firstTsMs;
        public final long lastTsMs;
        public final long bytes;
        public final String videoCodec;
        public final String audioCodec;
        /** The audio track's format; zero where unknown or absent. */
        public final int audioSampleRate;
        public final int audioChannels;

        /** Audio format unknown or absent. */
        public SavedFile(String uri, String filePath, long firstTsMs, long lastTsMs, long bytes,
                         String videoCodec, String audioCodec) {
            this(uri, filePath, firstTsMs, lastTsMs, bytes, videoCodec, audioCodec, 0, 0);
        }

        public SavedFile(String uri, String filePath, long firstTsMs, long lastTsMs, long bytes,
                         String videoCodec, String audioCodec,
                         int audioSampleRate, int audioChannels) {
            this.uri = uri;
            this.filePath = filePath;
            this.firstTsMs = firstTsMs;
            this.lastTsMs = lastTsMs;
            this.bytes = bytes;
            this.videoCodec = videoCodec;
            this.audioCodec = audioCodec;
            this.audioSampleRate = audioSampleRate;
            this.audioChannels = audioChannels;
        }

        /** Coverage by timestamps, never negative. */
        public long durationMs() {
            // A reversed pair clamps to zero. For example, first 5000 and last 3000 give 0, not
            // -2000.
            return Math.max(0, lastTsMs - firstTsMs);
        }
    }

    /**
     * Use isSaved() rather than comparing with OK, because OK_INCOMPLETE also wrote a file.
     */
    public final Status status;
    /**
     * The first file written; a run with more files names them all in {@link #files}.
     * {@link #filePath} may be null.
     */
    public final String uri;
    public final String filePath;
    /**
     * For a multi-file outcome, firstTsMs is the first file's start. lastTsMs is the latest end
     * across all files, and bytes is their sum.
     */
    public final long firstTsMs;
    public final long lastTsMs;
    public final long bytes;
    /** Codec labels of the first file; null when no file was written. */
    public final String videoCodec;
    public final String audioCodec;

    /** All files written, in order. Empty when the result was built without files. */
    public final List<SavedFile> files;

    /** True when the export was saved without its embedded audio. */
    public final boolean audioOmitted;

    /** A detail line when nothing was saved (failure reason, fallback note, needed/free bytes). */
    public final String detail;
    /** Populated only with {@link Status#NO_SPACE}. */
    public final long neededBytes;
    /**
     * freeBytes is the free space measured when the NO_SPACE verdict was made.
     */
    public final long freeBytes;
    /** True when the written file was re-encoded rather than a stream copy. */
    public final boolean transcoded;

    /**
     * This constructor leaves files empty, transcoded false and audioOmitted false. A result built
     * here reports splitAtMs() as 0 even when uri is set.
     */
    public ExportResult(Status status, String uri, String filePath, long firstTsMs,
                        long lastTsMs, long bytes, String videoCodec, String audioCodec,
                        String detail, long neededBytes, long freeBytes) {
        this(status, uri, filePath, firstTsMs, lastTsMs, bytes, videoCodec, audioCodec,
                detail, neededBytes, freeBytes, false, false, Collections.emptyList());
    }

    private ExportResult(Status status, String uri, String filePath, long firstTsMs,
                         long lastTsMs, long bytes, String videoCodec, String audioCodec,
                         String detail, long neededBytes, long freeBytes,
                         boolean transcoded, boolean audioOmitted, List<SavedFile> files) {
        this.status = status;
        this.uri = uri;
        this.filePath = filePath;
        this.firstTsMs = firstTsMs;
        this.lastTsMs = lastTsMs;
        this.bytes = bytes;
        this.videoCodec = videoCodec;
        this.audioCodec = audioCodec;
        this.detail = detail;
        this.neededBytes = neededBytes;
        this.freeBytes = freeBytes;
        this.transcoded = transcoded;
        this.audioOmitted = audioOmitted;
        this.files = files;
    }

    /**
     * OK_INCOMPLETE counts as saved because a file exists on disk, even though it is not the whole
     * recording.
     */
    public boolean isSaved() {
        return status == Status.OK || status == Status.OK_INCOMPLETE;
    }

    /** First timestamp of the second file, or {@code 0} when the run produced one file. */
    public long splitAtMs() {
        // A result with one file or none has no split point.
        if (files.size() <= 1) return 0;
        return files.get(1).firstTsMs;
    }

    // ---- Factories -------------------------------------------------------------------

    public static ExportResult saved(boolean complete, String uri, String filePath,
                                     long firstTsMs, long lastTsMs, long bytes,
                                     String videoCodec, String audioCodec) {
        // The single-file form records the audio format as zero and never marks the file
        // transcoded or audio-omitted.
        return saved(complete,
                Collections.singletonList(new SavedFile(uri, filePath, firstTsMs,
                        lastTsMs, bytes, videoCodec, audioCodec)),
                false, false);
    }

    /**
     * @param complete     true when the files hold the whole recording
     * @param files        every file the run wrote, in order (non-empty)
     * @param transcoded   the files were re-encoded
     * @param audioOmitted the embedded audio was dropped
     */
    public static ExportResult saved(boolean complete, List<SavedFile> files,
                                     boolean transcoded, boolean audioOmitted) {
        // An empty list becomes ERROR, never a saved status without a file.
        if (files.isEmpty()) {
            return error("the export produced no file");
        }
        SavedFile primary = files.get(0);
        long total = 0;
        // Seeding with the first file's end and taking the maximum gives the latest end whatever
        // the order. For example, ends of 10000, 25000 and 18000 give 25000.
        long last = primary.lastTsMs;
        for (SavedFile file : files) {
            total += file.bytes;
            if (file.lastTsMs > last) last = file.lastTsMs;
        }
        // The list is copied before wrapping, so later changes to the caller's list do not reach
        // this result.
        return new ExportResult(complete ? Status.OK : Status.OK_INCOMPLETE,
                primary.uri, primary.filePath,
                primary.firstTsMs, last, total,
                primary.videoCodec, primary.audioCodec,
                null, 0, 0, transcoded, audioOmitted,
                Collections.unmodifiableList(new ArrayList<>(files)));
    }

    public static ExportResult fellBack(String detail) {
        return new ExportResult(Status.FELL_BACK_TO_SERVER, null, null, 0, 0, 0,
                null, null, detail, 0, 0, false, false, Collections.emptyList());
    }

    public static ExportResult unsupported(String detail) {
        return new ExportResult(Status.UNSUPPORTED, null, null, 0, 0, 0, null, null,
                detail, 0, 0, false, false, Collections.emptyList());
    }

    /** Predicted size would not fit the destination's free space. */
    public static ExportResult noSpace(long neededBytes, long freeBytes) {
        // For example, 500 needed and 300 free gives the detail "needs 500 free 300".
        return new ExportResult(Status.NO_SPACE, null, null, 0, 0, 0, null, null,
                "needs " + neededBytes + " free " + freeBytes,
                neededBytes, freeBytes, false, false, Collections.emptyList());
    }

    public static ExportResult cancelled() {
        return new ExportResult(Status.CANCELLED, null, null, 0, 0, 0, null, null, null,
                0, 0, false, false, Collections.emptyList());
    }

    public static ExportResult error(String detail) {
        return new ExportResult(Status.ERROR, null, null, 0, 0, 0, null, null, detail,
                0, 0, false, false, Collections.emptyList());
    }
}
