/*
 * Reduces a channel entry to the values a camera row draws from, so that two snapshots of the same
 * channel can be compared by value, for example to tell whether a row needs to be redrawn. The
 * from factory reads the channel's getters and adds a reachability flag derived from the center
 * session and topology. The two of overloads build a detail from explicit values, with the shorter
 * one defaulting to reachable. The equals and hashCode methods cover all seven fields, so a change
 * in any one of them, including reachability alone, makes two details unequal.
 */
package com.zendavel.qvr.camera;

import com.zendavel.qvr.center.CenterSessionStore;
import com.zendavel.qvr.center.CenterTopology;
import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;

import java.util.Objects;

/**
 * The render-relevant projection of a {@link QVRChannelEntry}, compared by
 * value.
 */
final class CameraDisplayDetail {

    final int order;
    final String name;
    final int recordingType;
    final int connectionIconType;
    final boolean liveAuthentication;
    final int statusString;
    /**
     * True only when a center login is active and the channel's parent server is reported as not
     * reachable; false in every other case.
     */
    final boolean unreachable;

    private CameraDisplayDetail(int order, String name, int recordingType,
                                int connectionIconType, boolean liveAuthentication,
                                int statusString, boolean unreachable) {
        this.order = order;
        this.name = name;
        this.recordingType = recordingType;
        this.connectionIconType = connectionIconType;
        this.liveAuthentication = liveAuthentication;
        this.statusString = statusString;
        this.unreachable = unreachable;
    }

    /** Fresh projection; consults the center topology for reachability. */
    static CameraDisplayDetail from(QVRChannelEntry channel) {
        return of(channel.getChannelOrder(),
                channel.getChannelName(),
                channel.getChannelRecordingStatusType(),
                channel.getChannelConnectionStatusIconType(),
                channel.isLiveAuthentication(),
                channel.getChannelStatusString(),
                isUnreachable(channel));
    }

    // When logged in to a center, a camera whose parent server is not
    // reachable is marked unreachable.
    private static boolean isUnreachable(QVRChannelEntry channel) {
        // Without a center login, the topology is never consulted and every camera counts as
        // reachable.
        if (!CenterSessionStore.isLoggedIn()) return false;
        return !CenterTopology.isAutonomyReachable(
                channel.getParentServerUID());
    }

    /** Builds a reachable detail from explicit values. */
    static CameraDisplayDetail of(int order, String name, int recordingType,
                                  int connectionIconType, boolean liveAuthentication,
                                  int statusString) {
        // Delegates with unreachable fixed to false, so details built this way never carry the
        // unreachable mark.
        return of(order, name, recordingType, connectionIconType,
                liveAuthentication, statusString, false);
    }

    static CameraDisplayDetail of(int order, String name, int recordingType,
                                  int connectionIconType,
                                  boolean liveAuthentication, int statusString,
                                  boolean unreachable) {
        return new CameraDisplayDetail(order, name, recordingType,
                connectionIconType, liveAuthentication, statusString,
                unreachable);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CameraDisplayDetail)) return false;
        CameraDisplayDetail that = (CameraDisplayDetail) o;
        // The name is compared with Objects.equals, so two details whose names are both null still
        // match; every other field is a primitive compared with ==.
        return order == that.order
                && recordingType == that.recordingType
                && connectionIconType == that.connectionIconType
                && liveAuthentication == that.liveAuthentication
                && statusString == that.statusString
                && unreachable == that.unreachable
                && Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, which keeps equal details in the same
        // hash bucket.
        return Objects.hash(order, name, recordingType, connectionIconType,
                liveAuthentication, statusString, unreachable);
    }
}
