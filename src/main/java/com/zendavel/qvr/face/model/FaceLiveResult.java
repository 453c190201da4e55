package com.zendavel.qvr.face.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One face-recognition detection event.
 */
public class FaceLiveResult {

    /** Sentinel {@link #time} value meaning "no timestamp". */
    public static final long TIME_UNSET = 0L;

    @Nullable public String resultID;
    @Nullable public String subject;       // full subject the message arrived on
    @Nullable public String channelID;
    @Nullable public String taskName;
    @Nullable public String ivaName;
    @Nullable public String sourceServerID;

    @Nullable public String profileID;
    @Nullable public String profileName;
    @Nullable public String profileKey;
    @Nullable public String profileGroup;
    public boolean registered;
    @Nullable public String strangerNum;

    @Nullable public String confidence;
    @Nullable public String age;
    @Nullable public String gender;
    @Nullable public String emotion;
    @Nullable public String mask;

    @Nullable public List<FaceDetection> detections;

    public long time = TIME_UNSET;         // 0L = unset
    public int trackingNum;
    public int aliveTime;

    /**
     * Earliest detection time covered by this result; {@link #time} is the latest.
     * {@link #copyForMerge()} fills it from {@link #time} when it is still {@link #TIME_UNSET}.
     */
    public long firstTime = TIME_UNSET;

    @Nullable public byte[] imageData;
    @Nullable public String json;          // full raw JSON body

    /** Number of producer detections folded into this result. 1 means the result covers a
     *  single detection. */
    public int mergeCount = 1;

    @NonNull
    public List<FaceDetection> getDetections() {
        // When unset, this returns the immutable empty list, and adding to it throws. Use
        // addDetection instead. When set, the live list is returned, not a copy.
        return detections != null ? detections : Collections.emptyList();
    }

    public void addDetection(@NonNull FaceDetection d) {
        // The list is allocated lazily on the first add.
        if (detections == null) detections = new ArrayList<>(2);
        detections.add(d);
    }

    public boolean hasTime() {
        // A real timestamp of exactly 0 cannot be told apart from unset.
        return time != TIME_UNSET;
    }

    /**
     * Shallow copy for use during a merge pass. Shares the string fields and the
     * detections/imageData/json references with the source; scalar fields copy by value.
     */
    @NonNull
    public FaceLiveResult copyForMerge() {
        FaceLiveResult r = new FaceLiveResult();
        r.resultID       = resultID;
        r.subject        = subject;
        r.channelID      = channelID;
        r.taskName       = taskName;
        r.ivaName        = ivaName;
        r.sourceServerID = sourceServerID;
        r.profileID      = profileID;
        r.profileName    = profileName;
        r.profileKey     = profileKey;
        r.profileGroup   = profileGroup;
        r.registered     = registered;
        r.strangerNum    = strangerNum;
        r.confidence     = confidence;
        r.age            = age;
        r.gender         = gender;
        r.emotion        = emotion;
        r.mask           = mask;
        r.time           = time;
        // Only the copy gets the filled value. For example, time=500 with firstTime unset gives a
        // copy with firstTime=500, while the source keeps 0.
        r.firstTime      = firstTime != TIME_UNSET ? firstTime : time;
        r.trackingNum    = trackingNum;
        r.aliveTime      = aliveTime;
        // The list is shared. addDetection on the copy also changes the source's list unless
        // detections was null, in which case the copy allocates its own.
        r.detections     = detections;
        r.imageData      = imageData;
        r.json           = json;
        // The count is carried over, not reset to 1, so a copy of an already merged result keeps
        // its total.
        r.mergeCount     = mergeCount;
        return r;
    }
}
