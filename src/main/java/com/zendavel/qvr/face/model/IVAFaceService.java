package com.zendavel.qvr.face.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * One IVA service entry.
 */
@SuppressWarnings("unused")
public class IVAFaceService {

    public static final String TYPE_FACE_RECOGNITION = "FaceRecognition";

    @Nullable public String subject;
    @Nullable public String type;        // semantic type, e.g. "FaceRecognition"
    @Nullable public String channelID;
    @Nullable public String taskID;      // fallback for serviceID()
    @Nullable public String provider;    // fallback for providerID()
    @Nullable public String version;

    public IVAFaceService() {
    }

    public IVAFaceService(@Nullable String subject, @Nullable String type,
                          @Nullable String channelID, @Nullable String taskID,
                          @Nullable String provider, @Nullable String version) {
        this.subject = subject;
        this.type = type;
        this.channelID = channelID;
        this.taskID = taskID;
        this.provider = provider;
        this.version = version;
    }

    /** Provider id: segment 2 of the subject, else {@link #provider}. */
    @NonNull
    public String providerID() {
        return subjectSegmentOrFallback(2, provider);
    }

    /** Service id: segment 3 of the subject, else {@link #taskID}. */
    @NonNull
    public String serviceID() {
        return subjectSegmentOrFallback(3, taskID);
    }

    /** Dot-separated segment {@code index} of the subject; an empty segment yields the fallback. */
    @NonNull
    private String subjectSegmentOrFallback(int index, @Nullable String fallback) {
        // Segments are counted from 0. For "a.b.c.d", index 2 gives "c" and index 3 gives "d". For
        // "a.b", index 2 runs out of dots and gives the fallback.
        if (subject != null) {
            int start = 0;
            for (int i = 0; i <= index; i++) {
                int dot = subject.indexOf('.', start);
                if (i == index) {
                    // The segment is empty between two adjacent dots. For example, "a.b..d" at
                    // index 2 gives the fallback.
                    if (dot == start || start == subject.length()) break;
                    return dot < 0 ? subject.substring(start) : subject.substring(start, dot);
                }
                if (dot < 0) break;
                start = dot + 1;
            }
        }
        // The result is never null. A null fallback becomes "".
        return fallback != null ? fallback : "";
    }
}
