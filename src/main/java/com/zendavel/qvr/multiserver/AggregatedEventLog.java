package com.zendavel.qvr.multiserver;

import com.zendavel.qvr.qtshttp.qvrstation.QVREventEntry;
import com.zendavel.qvr.service.QVRServiceManager;
import com.zendavel.qvr.service.ServerConnectionContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Read-only multi-server event-log aggregator.
 *
 * Merges the event buffers of every connected NAS server, stamps each entry
 * with its origin server, and returns a single newest-first list.
 */
public final class AggregatedEventLog {

    /** Immutable display record — an event paired with its source server. */
    public static final class Entry {
        public final String serverId;
        public final String serverName;
        public final QVREventEntry event;

        Entry(String serverId, String serverName, QVREventEntry event) {
            this.serverId = serverId;
            this.serverName = serverName;
            this.event = event;
        }
    }

    /**
     * Snapshot every event from every connected server, newest-first.
     * The returned list is a fresh, sorted ArrayList safe to mutate.
     */
    public static List<Entry> snapshot() {
        return snapshot(null);
    }

    /**
     * Snapshot events restricted to a single server. {@code serverIdFilter}
     * null means "all servers".
     */
    public static List<Entry> snapshot(String serverIdFilter) {
        QVRServiceManager mgr = QVRServiceManager.getInstance();
        List<Entry> all = new ArrayList<>();
        for (ServerConnectionContext ctx : mgr.getAllServerContexts()) {
            // Unlike the other sources, contexts without a serverId are dropped even when no
            // filter is set.
            if (ctx == null || ctx.getServerUniqueID() == null) continue;
            if (serverIdFilter != null && !serverIdFilter.equals(ctx.getServerUniqueID())) continue;
            // Fall back to the serverId when the server name is unavailable.
            String serverName = (ctx.getServer() != null && ctx.getServer().getName() != null)
                    ? ctx.getServer().getName() : ctx.getServerUniqueID();
            for (QVREventEntry ev : ctx.getEventBufferSnapshot()) {
                // Null events are dropped here so the comparator can read event without a null
                // check.
                if (ev == null) continue;
                all.add(new Entry(ctx.getServerUniqueID(), serverName, ev));
            }
        }
        // Newest first. Two events with identical millisecond boundaries fall
        // back to insertion order (stable sort).
        Collections.sort(all, NEWEST_FIRST);
        return all;
    }

    /**
     * Descending by event time, so times 200 and 100 sort as 200 then 100. As a static final field
     * it is set at class initialization, before any outside call to snapshot runs.
     */
    private static final Comparator<Entry> NEWEST_FIRST = (a, b) ->
            Long.compare(b.event.GetEventTime(), a.event.GetEventTime());
}
