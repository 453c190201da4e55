package com.zendavel.qvr.multiserver;

import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;
import com.zendavel.qvr.qtshttp.qvrstation.QVRSourceData;
import com.zendavel.qvr.service.QVRServiceManager;
import com.zendavel.qvr.service.ServerConnectionContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Read-only snapshot of all channels across every connected NAS server.
 *
 * Each {@link ServerConnectionContext} already holds its channel list in memory.
 * This class simply aggregates those in-memory lists tagged by origin server.
 *
 * Deduplication: channels are identified by {@code GUID}. When two servers
 * expose a channel with the same GUID, the first occurrence wins.
 */
public final class AggregatedCameraDataSource {

    /** Immutable display record — pairs a channel with its source server. */
    public static final class Entry {
        public final String serverId;
        public final String serverName;
        public final QVRChannelEntry channel;

        public Entry(String serverId, String serverName, QVRChannelEntry channel) {
            this.serverId = serverId;
            this.serverName = serverName;
            this.channel = channel;
        }
    }

    /**
     * Snapshot every channel from every connected server. Returned list is a
     * fresh ArrayList safe to mutate / sort by the caller.
     */
    public static List<Entry> snapshot() {
        return snapshot(null);
    }

    /**
     * Snapshot channels restricted to a single server. {@code serverIdFilter}
     * null means "all servers".
     */
    public static List<Entry> snapshot(String serverIdFilter) {
        // seenGuids spans all servers, so a channel whose GUID was already seen on an earlier
        // server is dropped from later ones. The order of getAllServerContexts decides which
        // server keeps it.
        List<Entry> out = new ArrayList<>();
        Set<String> seenGuids = new HashSet<>();
        QVRServiceManager mgr = QVRServiceManager.getInstance();
        for (ServerConnectionContext ctx : mgr.getAllServerContexts()) {
            String serverId = ctx.getServerUniqueID();
            // A null serverId never equals a non-null filter, so such contexts appear only in the
            // unfiltered snapshot.
            if (serverIdFilter != null && !serverIdFilter.equals(serverId)) continue;
            QVRSourceData src = ctx.getSourceData();
            if (src == null) continue;
            // Last-known-good fallback: if no live channel list is present yet,
            // populate sourceData from the cached channel list.
            ArrayList<QVRChannelEntry> channels = src.getChannelList();
            // The cache is skipped when the context already holds cached data, so a cached but
            // empty list is not reloaded on every snapshot call.
            if ((channels == null || channels.isEmpty()) && !ctx.isCachedData()) {
                ctx.loadCachedChannelList();
                channels = src.getChannelList();
            }
            if (channels == null || channels.isEmpty()) continue;
            // Fall back to the serverId when the server name is unavailable.
            String serverName = (ctx.getServer() != null && ctx.getServer().getName() != null)
                    ? ctx.getServer().getName() : serverId;
            for (QVRChannelEntry ch : channels) {
                if (ch == null) continue;
                String guid = ch.getGUID();
                // Channels with a null GUID are never deduped and are always emitted.
                if (guid != null && !seenGuids.add(guid)) continue;
                out.add(new Entry(serverId, serverName, ch));
            }
        }
        return out;
    }

    /** Total channel count across all servers (deduped by GUID). */
    public static int totalChannelCount() {
        // Builds a full snapshot only to count it, so the total always matches snapshot(), GUID
        // dedup included.
        return snapshot(null).size();
    }
}
