package com.zendavel.qvr.center;

import com.lanmetro.debugtools.DebugLog;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Per-autonomy <em>winner cache</em> for the QVR Pro Center two-arm
 * race (DIRECT and PROXY).
 *
 * <p>A published winner is read back through {@link #peek}; callers that start
 * before a winner exists can wait for one with {@link #awaitWinner}. A winner
 * stays until it is overwritten by {@link #publish}, evicted by {@link #demote}
 * or dropped by {@link #clear()}.</p>
 */
public final class CenterEndpointCache {

    private static final String TAG = "CenterEndpointCache: ";

    /** The default upper bound for {@link #awaitWinner(String)}'s wait. */
    private static final long DEFAULT_AWAIT_MS = 1_500L;

    /** autonomyKey -> winning arm. */
    private static final ConcurrentHashMap<String, CenterEndpointOrigin> WINNERS =
            new ConcurrentHashMap<>();

    /** autonomyKey -> latch released when that key's winner is published.
     *  {@link #publish} and {@link #clear} count latches down to release waiters.
     *  See {@link #latchFor}. */
    private static final ConcurrentHashMap<String, CountDownLatch> LATCHES = new ConcurrentHashMap<>();

    private CenterEndpointCache() {}

    /** Publishes {@code origin} as the winner for {@code autonomyKey}, replacing any previous one. */
    public static void publish(String autonomyKey, CenterEndpointOrigin origin) {
        // Invalid input is ignored silently, and no waiting latch is released.
        if (autonomyKey == null || autonomyKey.isEmpty() || origin == null) return;
        CenterEndpointOrigin prev = WINNERS.put(autonomyKey, origin);
        // Enum identity compare. Logs only when the winner actually changes.
        if (prev != origin) {
            DebugLog.log(TAG + String.format(Locale.US, "winner key=%s origin=%s prev=%s",
                    autonomyKey, origin, prev));
        }
        // Wake any threads blocked in awaitWinner on this key.
        latchFor(autonomyKey).countDown();
    }

    /** Returns the cached winner for {@code autonomyKey}, or {@code null} when unraced/cleared. */
    public static CenterEndpointOrigin peek(String autonomyKey) {
        if (autonomyKey == null || autonomyKey.isEmpty()) return null;
        return WINNERS.get(autonomyKey);
    }

    /**
     * Bounded wait for {@code autonomyKey}'s winner to be published. Returns the
     * winner when it is already cached or published within {@code timeoutMs}, else
     * {@code null} (also on interrupt).
     */
    public static CenterEndpointOrigin awaitWinner(String autonomyKey, long timeoutMs) {
        if (autonomyKey == null || autonomyKey.isEmpty()) return null;
        // Fast path: an existing winner returns without creating a latch.
        CenterEndpointOrigin origin = WINNERS.get(autonomyKey);
        if (origin != null) return origin;
        CountDownLatch latch = latchFor(autonomyKey);
        boolean published;
        try {
            // Returns false on timeout, which maps to a null result.
            published = latch.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
        if (!published) return null;
        // Can still be null. clear empties WINNERS before releasing waiters, and a demote may have
        // removed the winner since.
        return WINNERS.get(autonomyKey);
    }

    /** {@link #awaitWinner(String, long)} with the default {@value #DEFAULT_AWAIT_MS}ms bound. */
    public static CenterEndpointOrigin awaitWinner(String autonomyKey) {
        return awaitWinner(autonomyKey, DEFAULT_AWAIT_MS);
    }

    /**
     * Evicts {@code origin} as the winner for {@code autonomyKey} only when it is
     * still the cached winner. A released latch for the key is replaced with a fresh one, so
     * later waiters block until the next {@link #publish}.
     */
    public static void demote(String autonomyKey, CenterEndpointOrigin origin) {
        if (autonomyKey == null || autonomyKey.isEmpty() || origin == null) return;
        if (WINNERS.remove(autonomyKey, origin)) {
            DebugLog.log(TAG + "demote key=" + autonomyKey + " origin=" + origin);
        }
        // Runs even when origin was not the winner. A latch that is still pending is kept, so its
        // waiters are released by the next publish; a released one is replaced with a fresh latch.
        LATCHES.compute(autonomyKey, (k, l) -> l != null && l.getCount() > 0 ? l : new CountDownLatch(1));
    }

    /** Drops every cached winner and releases every waiting {@link #awaitWinner}. */
    public static void clear() {
        int size = WINNERS.size();
        // Logs only when there is something to drop.
        if (size > 0 || !LATCHES.isEmpty()) {
            DebugLog.log(TAG + "clear winners=" + size);
        }
        WINNERS.clear();
        // Count down before removing, so threads blocked on these latches wake. They then read an
        // empty WINNERS and get null.
        for (CountDownLatch l : LATCHES.values()) l.countDown();
        LATCHES.clear();
    }

    /** The latch for {@code key}, created on demand (lock-free; a concurrent
     *  creator wins and the loser reuses the winner's latch). */
    private static CountDownLatch latchFor(String key) {
        CountDownLatch existing = LATCHES.get(key);
        if (existing != null) return existing;
        CountDownLatch fresh = new CountDownLatch(1);
        // putIfAbsent decides a concurrent creation: the first stored latch is the one everyone
        // shares.
        CountDownLatch raced = LATCHES.putIfAbsent(key, fresh);
        return raced != null ? raced : fresh;
    }
}
