package com.zendavel.qvr.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-server counter that decides when consecutive auth rejections
 * should escalate to dropping the server. THRESHOLD consecutive hits on
 * the same host with no intervening reset is the signal.
 *
 * All state mutations are synchronized so concurrent callbacks don't lose
 * increments on the same host.
 */
public class SessionAuthTriage
{
    /**
     * With 3, the third rejection in a row returns true and clears the count, so a fourth starts
     * again at 1.
     */
    public static final int THRESHOLD = 3;

    private static final int AUTH_ACCESS_DENIED      = -1778384875;
    private static final int AUTH_SID_INVALID        = -1778384872;
    private static final int AUTH_SID_EXPIRED        = -1778384871;

    /**
     * The map is concurrent, but the read-increment-write in recordRejection relies on the method
     * lock to be atomic.
     */
    private final Map<String, Integer> mConsecutiveRejections = new ConcurrentHashMap<>();

    /**
     * @return true if this call pushed the count to THRESHOLD (the counter is
     *         then cleared). false if the count is still below threshold or
     *         hostUri was null.
     */
    public synchronized boolean recordRejection(String hostUri)
    {
        // A null host is never counted and never triggers escalation.
        if (hostUri == null)
        {
            return false;
        }
        int prev = mConsecutiveRejections.getOrDefault(hostUri, 0);
        int next = prev + 1;
        if (next >= THRESHOLD)
        {
            mConsecutiveRejections.remove(hostUri);
            return true;
        }
        mConsecutiveRejections.put(hostUri, next);
        return false;
    }

    /**
     * Reset the counter for the given host.
     */
    public synchronized void reset(String hostUri)
    {
        if (hostUri != null)
        {
            mConsecutiveRejections.remove(hostUri);
        }
    }

    /**
     * @return true if {@code resultCode} is one of the auth-rejection
     *         class of errors this counter tracks.
     */
    public static boolean isAuthRejectionCode(int resultCode)
    {
        return resultCode == AUTH_ACCESS_DENIED
            || resultCode == AUTH_SID_INVALID
            || resultCode == AUTH_SID_EXPIRED;
    }
}
