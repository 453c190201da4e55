package com.zendavel.qvr.service;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Per-server / per-endpoint "recently failed to reach" cache.
 *
 * <p>Records when a connection attempt to a server endpoint failed so later
 * callers can fail fast instead of probing again. The negative state expires
 * after {@code ttlMs}, after which the endpoint is treated as reachable again.
 *
 * <p>Entries are keyed by {@code serverId + "@" + endpointLabel}; a
 * {@code null} endpoint maps to {@code "default"}.
 */
public final class NegativeReachabilityCache {

    /**
     * Default TTL for a cached negative entry.
     */
    public static final long DEFAULT_TTL_MS = 30_000L;

    /**
     * Process-wide shared instance with the 30-second default TTL. Callers that need a different
     * TTL construct their own cache, which keeps separate entries.
     */
    private static final NegativeReachabilityCache INSTANCE = new NegativeReachabilityCache();

    public static NegativeReachabilityCache getInstance() {
        return INSTANCE;
    }

    /**
     * Value is the wall-clock time of the latest failure. A repeat failure overwrites it and
     * restarts the window. Access is guarded by the instance lock.
     */
    private final Map<String, Long> entries = new HashMap<>();
    private final long ttlMs;

    public NegativeReachabilityCache() {
        this(DEFAULT_TTL_MS);
    }

    public NegativeReachabilityCache(final long ttlMs) {
        this.ttlMs = ttlMs;
    }

    /**
     * Record that {@code serverId/endpoint} just failed to connect.
     */
    public synchronized void recordFailure(final String serverId, final String endpoint) {
        entries.put(key(serverId, endpoint), Long.valueOf(System.currentTimeMillis()));
    }

    /**
     * @return {@code true} iff the (serverId, endpoint) pair failed recently
     *         inside the TTL window; {@code false} otherwise. An expired entry
     *         is removed on lookup.
     */
    public synchronized boolean isRecentlyUnreachable(final String serverId, final String endpoint) {
        final Long ts = entries.get(key(serverId, endpoint));
        if (ts == null) {
            return false;
        }
        // Strictly greater, so an entry exactly ttlMs old still counts. With a 30000 ms TTL, a
        // failure at t=1000 is reported until t=31000 and cleared from t=31001.
        if (System.currentTimeMillis() - ts.longValue() > ttlMs) {
            entries.remove(key(serverId, endpoint));
            return false;
        }
        return true;
    }

    /**
     * Drop all entries that are older than the TTL.
     */
    public synchronized void purgeExpired() {
        final long now = System.currentTimeMillis();
        for (final Iterator<Map.Entry<String, Long>> it =
                entries.entrySet().iterator(); it.hasNext();) {
            // Removing through the iterator avoids ConcurrentModificationException while walking
            // the map.
            if (now - it.next().getValue().longValue() > ttlMs) {
                it.remove();
            }
        }
    }

    /** Remove all entries. */
    public synchronized void clear() {
        entries.clear();
    }

    private static String key(final String serverId, final String endpoint) {
        // A null endpoint and the literal "default" share one key. A null serverId becomes "null"
        // through string concatenation.
        return serverId + "@" + (endpoint == null ? "default" : endpoint);
    }
}
