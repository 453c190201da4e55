package com.zendavel.qvr.fcm;

import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

/** Pure helpers for resolving push targets and parsing push payload fields. */
public final class PushTarget {

    private PushTarget() { }

    /** Finds the server whose pairID matches, case-insensitive; null/empty-safe. */
    public static QCL_Server findServerByPairId(final String pairId, final List<QCL_Server> servers) {
        if (pairId == null || pairId.isEmpty() || servers == null) return null;
        for (final QCL_Server s : servers) {
            if (s == null) continue;
            final String p = s.getPairID();
            // Servers with a null or empty pairID never match.
            if (p != null && !p.isEmpty() && p.equalsIgnoreCase(pairId)) return s;
        }
        return null;
    }

    /** First element of a JSON array of channel indexes; -1 if missing, empty or unparsable. Never throws. */
    public static int parseChannelIndex(final String channelIdList) {
        if (channelIdList == null || channelIdList.isEmpty()) return -1;
        try {
            final JSONArray arr = new JSONArray(channelIdList);
            if (arr.length() == 0) return -1;
            // A first element that cannot be read as an int gives -1.
            return arr.optInt(0, -1);
        } catch (Exception e) {
            return -1;
        }
    }

    /** Converts an event time in seconds to milliseconds; 0 if missing or unparsable. */
    public static long parseEventTimeMs(final String eventTimeSeconds) {
        if (eventTimeSeconds == null || eventTimeSeconds.isEmpty()) return 0L;
        try {
            // For example, "90" gives 90000. Negative values are accepted as they are.
            return Long.parseLong(eventTimeSeconds, 10) * 1000L;
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /** The channel entry whose channel order equals the index; null for a negative index or empty list. */
    public static QVRChannelEntry resolveChannel(final int idx, final List<QVRChannelEntry> entries) {
        if (entries == null || entries.isEmpty() || idx < 0) return null;
        // Matches on channel order, not list position, and the first match wins.
        for (final QVRChannelEntry e : entries) { if (e != null && e.getChannelOrder() == idx) return e; }
        return null;
    }

    /**
     * The unique id of the server a push is routed to: matched by pairID for
     * openCamera, else by uniqueID (case-insensitive).
     */
    public static String foregroundServerId(final String pushType,
                                            final String pullChatServerPairId,
                                            final String serverUniqueId,
                                            final List<QCL_Server> servers) {
        if (servers == null) return null;
        // For openCamera only the pull-chat pairID is used, and serverUniqueId is ignored.
        if ("openCamera".equals(pushType)) {
            final QCL_Server byPair = findServerByPairId(pullChatServerPairId, servers);
            return byPair != null ? byPair.getUniqueID() : null;
        }
        if (serverUniqueId != null && !serverUniqueId.isEmpty()) {
            for (final QCL_Server s : servers) {
                if (s == null) continue;
                final String uid = s.getUniqueID();
                // Returns the server's own uid with its stored casing, not the argument.
                if (uid != null && uid.equalsIgnoreCase(serverUniqueId)) return uid;
            }
        }
        return null;
    }

    /**
     * True when not yet consumed and the non-empty key equals the connecting server id.
     */
    public static boolean shouldConsumeNow(final boolean reason2Consumed,
                                           final String bodyLocKey,
                                           final String connectingServerId) {
        if (reason2Consumed) return false;
        if (bodyLocKey == null || bodyLocKey.isEmpty()) return false;
        // The comparison is case-sensitive, unlike the server lookups above. A null
        // connectingServerId gives false.
        return bodyLocKey.equals(connectingServerId);
    }

    /**
     * Servers that have a non-empty pairID or a pair status of 1.
     */
    public static List<QCL_Server> pairedServers(final List<QCL_Server> servers) {
        final List<QCL_Server> out = new ArrayList<>();
        if (servers == null) return out;
        for (final QCL_Server s : servers) {
            if (s == null) continue;
            final String p = s.getPairID();
            // Either condition alone is enough.
            if ((p != null && !p.isEmpty()) || s.getPairStatus() == 1) out.add(s);
        }
        return out;
    }

    /**
     * Notification group id formatted as {@code "<group>_<index>"}; a null group becomes "".
     */
    public static String notificationGroupId(final String defaultNotificationGroupId, final int serverIndex) {
        // Locale.US keeps %d in ASCII digits. For example, ("grp", 2) gives "grp_2".
        return String.format(Locale.US, "%s_%d",
                defaultNotificationGroupId == null ? "" : defaultNotificationGroupId, serverIndex);
    }

    /**
     * True when a launch time is set ({@code launchedAtMs > 0}) and the current time is before it
     * or more than {@code windowMs} after it.
     */
    public static boolean launchExpired(final long launchedAtMs, final long nowMs, final long windowMs) {
        // A launchedAtMs of 0 or below never expires. A clock before the launch time counts as
        // expired. For example, with launch 10000 and window 5000, now 15000 is not expired, but
        // 15001 and 9999 are.
        return launchedAtMs > 0 && (nowMs < launchedAtMs || (nowMs - launchedAtMs) > windowMs);
    }

    /**
     * True when the app is not running, the push opens a popup, and the menu is not yet consumed.
     */
    public static boolean shortcutWaitsForCamera(final boolean isRunning,
                                                 final boolean isPopOpenPush,
                                                 final boolean menuConsumed) {
        return !isRunning && isPopOpenPush && !menuConsumed;
    }
}
