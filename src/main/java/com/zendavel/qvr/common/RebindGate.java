package com.zendavel.qvr.common;

/**
 * Single-flight gate for server rebinds. Records the most recently accepted
 * server id; an equal id is already bound and must not rebuild state.
 * A different id is always accepted, ping-pong included.
 */
public final class RebindGate {
    private String last = null;

    /**
     * serverId must be non-null because equals is called on it. Since last starts null, the first
     * id is accepted.
     */
    public boolean accept(String serverId) {
        if (serverId.equals(last)) {
            return false;
        }
        last = serverId;
        return true;
    }

    public void invalidate() {
        last = null;
    }
}
