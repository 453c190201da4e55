package com.zendavel.qvr.service;

import java.util.HashMap;
import java.util.Map;

/**
 * Client-side rate limit for user_action_log publishes: at most one accepted
 * publish per key within WINDOW_MS. The first event in the window goes
 * through; later ones inside the window are rejected.
 *
 * Thread-safe: all state mutations synchronized on `this`.
 */
public final class UserActionLogThrottle {

    /**
     * 60 × 60 × 1000 = 3,600,000 ms, one hour.
     */
    public static final long WINDOW_MS = 60L * 60L * 1000L;

    private final Map<String, Long> mLastPublished = new HashMap<>();

    /**
     * @return true if this key has not published inside the last WINDOW_MS and
     *         is now claimed for the given timestampMs; false if a publish
     *         already happened inside the window.
     */
    public synchronized boolean accept(String key, long timestampMs) {
        Long last = mLastPublished.get(key);
        // The absolute difference also rejects a timestamp up to an hour earlier than the last
        // accepted one. Rejected calls leave the stored time unchanged, so the window runs from
        // the last accepted publish.
        if (last != null && Math.abs(timestampMs - last) < WINDOW_MS) {
            return false;
        }
        mLastPublished.put(key, timestampMs);
        return true;
    }
}
