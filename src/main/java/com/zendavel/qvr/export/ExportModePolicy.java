package com.zendavel.qvr.export;

/**
 * Per-segment passthrough/transcode decision for the client-side export path.
 *
 * <p>Tracks the mode of the current segment and answers, for runtime events:</p>
 * <ul>
 *   <li>{@link Event#VIDEO_FORMAT_CHANGED} → {@link Action#SPLIT_FILE}; the
 *       caller then calls {@link #beginSegment}.</li>
 *   <li>{@link Event#FIRST_GOP_UNSUPPORTED} → {@link Action#TRANSCODE_NOW} when
 *       not yet transcoding; a repeat gives up.</li>
 *   <li>{@link Event#TRANSCODE_FAILED} gives up.</li>
 * </ul>
 * Giving up yields {@link Action#FALLBACK_SERVER} while no segment has been
 * started, otherwise {@link Action#FINISH_INCOMPLETE}.
 * No Android types, no I/O.
 */
public final class ExportModePolicy {

    public enum Mode { PASSTHROUGH, TRANSCODE }

    public enum Event {
        /** The first GOP is not supported for passthrough. */
        FIRST_GOP_UNSUPPORTED,
        /** The video format changed. */
        VIDEO_FORMAT_CHANGED,
        /** A transcode attempt failed. */
        TRANSCODE_FAILED
    }

    public enum Action { NONE, TRANSCODE_NOW, SPLIT_FILE, FALLBACK_SERVER, FINISH_INCOMPLETE }

    private Mode mMode = Mode.PASSTHROUGH;
    private int mSegment = 0;

    public Mode mode() { return mMode; }

    public boolean isTranscoding() { return mMode == Mode.TRANSCODE; }

    /** 0-based index of the current segment. */
    public int segment() { return mSegment; }

    public boolean isFirstSegment() { return mSegment == 0; }

    /**
     * Records a runtime event for the current segment and returns what the
     * engine should do next.
     */
    public Action on(Event event) {
        switch (event) {
            case FIRST_GOP_UNSUPPORTED:
                // A second unsupported first GOP while already transcoding means transcoding
                // cannot help, so the policy gives up.
                if (mMode == Mode.TRANSCODE) return giveUp();
                mMode = Mode.TRANSCODE;
                return Action.TRANSCODE_NOW;
            case VIDEO_FORMAT_CHANGED:
                // Splitting does not change the mode or the counter; both change only when the
                // caller calls beginSegment.
                return Action.SPLIT_FILE;
            case TRANSCODE_FAILED:
            // Any event not handled above also gives up.
            default:
                return giveUp();
        }
    }

    /**
     * Starts the next segment with the mode decided by the caller and advances
     * the counter. Returns the mode the caller should configure the muxer for.
     */
    public Mode beginSegment(boolean copyable) {
        // The counter advances before the mode is set, so after any split a later give-up returns
        // FINISH_INCOMPLETE, not FALLBACK_SERVER.
        mSegment++;
        // This overrides a TRANSCODE mode set earlier by on().
        mMode = copyable ? Mode.PASSTHROUGH : Mode.TRANSCODE;
        return mMode;
    }

    private Action giveUp() {
        // Falling back to the server is offered only while still in segment 0.
        return mSegment == 0 ? Action.FALLBACK_SERVER : Action.FINISH_INCOMPLETE;
    }
}
