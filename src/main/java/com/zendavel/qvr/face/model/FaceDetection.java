/*
 * Carries one face's box corners, an optional name and a recognition state, and derives a single
 * display label from them.
 */
package com.zendavel.qvr.face.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * One face within a live recognition result.
 */
public class FaceDetection {

    public enum RecognitionState {
        REGISTERED,
        STRANGER,
        UNKNOWN
    }

    public float normalizedMinX;
    public float normalizedMinY;
    public float normalizedMaxX;
    public float normalizedMaxY;
    @Nullable
    public String name;

    public RecognitionState state = RecognitionState.UNKNOWN;

    public FaceDetection() {
    }

    public FaceDetection(float normalizedMinX, float normalizedMinY,
                         float normalizedMaxX, float normalizedMaxY,
                         @Nullable String name, @Nullable RecognitionState state) {
        this.normalizedMinX = normalizedMinX;
        this.normalizedMinY = normalizedMinY;
        this.normalizedMaxX = normalizedMaxX;
        this.normalizedMaxY = normalizedMaxY;
        this.name = name;
        // A null state is replaced with UNKNOWN, so metadataLabel falls back to "Unknown" instead
        // of holding null.
        this.state = state != null ? state : RecognitionState.UNKNOWN;
    }

    /**
     * Resolve a single display label. Prefers the trimmed recognized name, then a
     * "Stranger" / "Unknown" fallback matching the state.
     */
    @NonNull
    public String metadataLabel() {
        // Whitespace-only names trim to empty and fall through to the state fallback; e.g. name "
        // " with state STRANGER yields "Stranger".
        String trimmed = name != null ? name.trim() : "";
        if (!trimmed.isEmpty()) {
            return trimmed;
        }
        // REGISTERED without a name also yields "Unknown", since only STRANGER has its own label.
        return state == RecognitionState.STRANGER ? "Stranger" : "Unknown";
    }
}
