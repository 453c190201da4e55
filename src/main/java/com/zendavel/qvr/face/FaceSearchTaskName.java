package com.zendavel.qvr.face;

import com.zendavel.qvr.face.nats.IvaService;

/**
 * Resolves the display name of a face search result's task: the result's own task name if
 * present, otherwise the name of the service matching the result's provider id (preferring
 * the one on the same channel, else the only match).
 */
final class FaceSearchTaskName {
    private FaceSearchTaskName() {
    }

    static String of(String faceResultTaskName,
                     String providerId,
                     String channelGuid,
                     Iterable<IvaService> services) {
        // The literal text "null" counts as no task name.
        if (faceResultTaskName != null
                && !faceResultTaskName.isEmpty()
                && !"null".equals(faceResultTaskName)) {
            return faceResultTaskName;
        }
        if (providerId == null || providerId.isEmpty()) return "";
        IvaService fallback = null;
        int matches = 0;
        // services must not be null, but null entries in it are skipped.
        for (IvaService s : services) {
            if (s == null || !providerId.equals(s.providerId)) continue;
            // A service on the same channel (compared case-insensitively) wins at once, even if
            // other matches exist.
            if (channelGuid != null && !channelGuid.isEmpty()
                    && channelGuid.equalsIgnoreCase(s.channelGuid)) {
                return s.displayName();
            }
            fallback = s;
            matches++;
        }
        // Several matches on other channels are ambiguous, so they give "", as zero matches do.
        // With exactly one match, fallback is set.
        return matches == 1 ? fallback.displayName() : "";
    }
}
