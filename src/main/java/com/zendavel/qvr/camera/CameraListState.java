package com.zendavel.qvr.camera;

/**
 * The composed state of the camera-list screen, reduced from its boolean
 * inputs.
 */
enum CameraListState {

    /** A confirmed list: live rows. */
    LIVE_ROWS,

    /** A confirmed list with zero cameras: empty hint. */
    EMPTY,

    /** Updating over a cached baseline: rows shown read-only. */
    PREVIEW_UPDATING,

    /** Connecting with no baseline: skeleton. */
    CONNECTING_SKELETON,

    /** Error with a cached baseline: rows shown read-only. */
    FAILED_WITH_PREVIEW,

    /** Error with no baseline. */
    FAILED_NO_PREVIEW;

    /** Whether the adapter must be in read-only display mode. */
    boolean isReadOnly() {
        return this == PREVIEW_UPDATING
                || this == FAILED_WITH_PREVIEW;
    }

    /**
     * Reduce the boolean inputs to the matching state.
     *
     * @param listReady     the list is ready
     * @param failed        loading failed
     * @param updating      a refresh is in flight
     * @param hasBaseline   there are rows to show
     */
    static CameraListState of(boolean listReady, boolean failed,
                              boolean updating, boolean hasBaseline) {
        // listReady takes precedence over failed and updating, so a ready list never maps to a
        // failure state.
        if (listReady) {
            return hasBaseline ? LIVE_ROWS : EMPTY;
        }
        if (failed) {
            return hasBaseline ? FAILED_WITH_PREVIEW : FAILED_NO_PREVIEW;
        }
        // Without a refresh in flight, a baseline still gives the skeleton; for example (false,
        // false, false, true) yields CONNECTING_SKELETON.
        return (hasBaseline && updating)
                ? PREVIEW_UPDATING : CONNECTING_SKELETON;
    }
}
