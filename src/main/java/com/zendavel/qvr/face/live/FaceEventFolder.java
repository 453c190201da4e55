package com.zendavel.qvr.face.live;

import com.zendavel.qvr.face.model.FaceLiveResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Folds repeats of the same face on the same channel into one row that carries a repeat
 * count ({@code mergeCount}) and the time of the first repeat ({@code firstTime}).
 */
public final class FaceEventFolder {

    /** A repeat of the same subject inside this window folds into its earlier row. */
    public static final long DEFAULT_WINDOW_MS = 60_000L;

    private FaceEventFolder() {}

    /**
     * Newest-first in, folded list out. {@code windowMs} is an upper bound on the gap between
     * a repeat and the newest repeat already folded, not a window in its own right, so merging
     * chains. {@code firstTime} reports the oldest repeat.
     */
    public static List<FaceLiveResult> fold(List<FaceLiveResult> source, long windowMs) {
        // A null or empty list comes back as a new list and never as the caller's list. A single
        // row goes through the loop below like any other, so it is given mergeCount and firstTime.
        if (source == null || source.isEmpty()) {
            return source == null ? new ArrayList<>() : new ArrayList<>(source);
        }
        // Walk oldest-first so each repeat looks back for an earlier row to fold into.
        List<FaceLiveResult> folded = new ArrayList<>(source.size());
        // Example with the default 60 s window: the same face at 0 s, 50 s and 100 s gives one row
        // with mergeCount 3 and firstTime 0. Each gap is checked against the newest folded repeat
        // (50 s and 50 s), not against the first one.
        for (int i = source.size() - 1; i >= 0; i--) {
            FaceLiveResult current = source.get(i);
            if (current == null) {
                continue;
            }
            int match = indexToFoldInto(folded, current, windowMs);
            if (match < 0) {
                FaceLiveResult solo = current.copyForMerge();
                solo.mergeCount = 1;
                solo.firstTime = current.time;
                // Each newer result is pushed to the front, so the folded list stays newest-first
                // without sorting.
                folded.add(0, solo);
                continue;
            }
            // Rebuild at the front so the folded list stays newest-first.
            FaceLiveResult earlier = folded.remove(match);
            FaceLiveResult repeat = current.copyForMerge();
            // This repeat leads; the earlier rows ride in as its count and origin.
            repeat.mergeCount = earlier.mergeCount + 1;
            // firstTime is carried over from the earlier row, so it stays at the oldest repeat
            // however long the chain gets.
            repeat.firstTime = earlier.firstTime;
            folded.add(0, repeat);
        }
        return folded;
    }

    public static List<FaceLiveResult> fold(List<FaceLiveResult> source) {
        return fold(source, DEFAULT_WINDOW_MS);
    }

    /**
     * The newest earlier row of the same face on the same channel within {@code windowMs},
     * or -1.
     */
    private static int indexToFoldInto(List<FaceLiveResult> folded, FaceLiveResult current,
                                       long windowMs) {
        // This needs folded to be newest-first by time. The early exit below would skip older
        // matches if it were not. The gap is measured from earlier.time, which is the latest
        // repeat folded into that row.
        for (int i = 0; i < folded.size(); i++) {
            FaceLiveResult earlier = folded.get(i);
            if (current.time - earlier.time > windowMs) {
                return -1; // newest-first: nothing from here on is closer
            }
            if (sameChannel(earlier, current) && isSameFace(earlier, current)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean sameChannel(FaceLiveResult a, FaceLiveResult b) {
        // A row with a null channelID never folds, not even with another null channel.
        return a.channelID != null && a.channelID.equals(b.channelID);
    }

    private static boolean isSameFace(FaceLiveResult earlier, FaceLiveResult current) {
        // Only the current row's registered flag picks the rule. The earlier row's flag is not
        // checked.
        if (current.registered) {
            if (notEmpty(current.profileID) && current.profileID.equals(earlier.profileID)) {
                return true;
            }
            // No matching profile id: fall back to the tracking number for unnamed rows.
            return isEmpty(earlier.profileName) && current.trackingNum > 0
                    && earlier.trackingNum == current.trackingNum;
        }
        // Unregistered faces fold when their stranger ordinals match.
        String ordinal = FaceRowFormat.strangerOrdinal(current.strangerNum);
        // A null ordinal never matches, so strangers without one always stay as separate rows.
        return ordinal != null && ordinal.equals(FaceRowFormat.strangerOrdinal(earlier.strangerNum));
    }

    private static boolean notEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
