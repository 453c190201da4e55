package com.zendavel.qvr.multiserver;

import com.zendavel.qvr.map.EmapInfo;
import com.zendavel.qvr.qtshttp.qvrstation.QVRSourceData;
import com.zendavel.qvr.service.QVRServiceManager;
import com.zendavel.qvr.service.ServerConnectionContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Read-only snapshot of Event Maps across all connected NAS servers.
 * Mirrors {@link AggregatedViewDataSource}: aggregate the per-context in-memory
 * {@link QVRSourceData#getEmapList()}, tagged with the origin server.
 *
 * <p>{@link #nasIdentity} derives a per-NAS key from the server's CUID (else
 * {@code server:<id>}), and {@link #merge} dedups on that key plus the GUID so
 * one Event Map of a NAS is listed once.</p>
 */
public final class AggregatedEmapDataSource {

    /** Immutable display record — pairs an Event Map with its source server. */
    public static final class Entry {
        public final String serverId;
        public final String serverName;
        public final EmapInfo emap;

        public Entry(String serverId, String serverName, EmapInfo emap) {
            this.serverId = serverId;
            this.serverName = serverName;
            this.emap = emap;
        }
    }

    /** A context's identity plus its Event Map list (no static deps). */
    static final class Source {
        final String serverId;
        final String serverName;
        /** NAS identity key (cuid-based, or per-server fallback). */
        final String nas;
        final Map<String, EmapInfo> emaps;

        Source(String serverId, String serverName, String nas,
               Map<String, EmapInfo> emaps) {
            this.serverId = serverId;
            this.serverName = serverName;
            this.nas = nas;
            this.emaps = emaps;
        }
    }

    /** Snapshot every Event Map from every connected server. */
    public static List<Entry> snapshot() {
        return snapshot(null);
    }

    /**
     * Snapshot Event Maps restricted to a single server. {@code serverIdFilter}
     * null means "all servers" (mirrors {@link AggregatedViewDataSource#snapshot(String)}).
     */
    public static List<Entry> snapshot(String serverIdFilter) {
        // Sources are collected first so that merge works on plain inputs without touching the
        // service singleton.
        List<Source> sources = new ArrayList<>();
        QVRServiceManager mgr = QVRServiceManager.getInstance();
        for (ServerConnectionContext ctx : mgr.getAllServerContexts()) {
            String serverId = ctx.getServerUniqueID();
            if (serverIdFilter != null && !serverIdFilter.equals(serverId)) continue;
            QVRSourceData src = ctx.getSourceData();
            if (src == null) continue;
            String serverName = (ctx.getServer() != null && ctx.getServer().getName() != null)
                    ? ctx.getServer().getName() : serverId;
            // A null server gives a null CUID, so the key falls back to server:<serverId>.
            String nas = nasIdentity(ctx.getServer() != null ? ctx.getServer().getCuid() : null,
                    serverId);
            // getEmapList may return null; merge skips such sources rather than this loop dropping
            // them.
            sources.add(new Source(serverId, serverName, nas, src.getEmapList()));
        }
        return merge(sources);
    }

    /**
     * Pure aggregation: flatten the emap maps per source, deduped by NAS key and
     * GUID so one Event Map owned by a NAS is listed once even when several of its
     * profiles are connected. First occurrence wins for serverId/serverName. A null
     * {@code guid} is never deduped (mirrors the view/camera sources).
     */
    static List<Entry> merge(List<Source> sources) {
        List<Entry> out = new ArrayList<>();
        // Unlike the camera and view sources, the key is scoped by NAS. The same GUID under two
        // NAS keys is listed twice, while several profiles sharing one CUID list it once.
        Set<String> seen = new HashSet<>();
        for (Source s : sources) {
            if (s.emaps == null) continue;
            for (EmapInfo em : s.emaps.values()) {
                if (em == null) continue;
                String guid = em.getGUID();
                // The newline keeps the NAS key and the GUID apart, e.g. "cuid:abc\ng1". Distinct
                // pairs cannot join into the same string as long as the NAS key holds no newline.
                if (guid != null && !seen.add(s.nas + "\n" + guid)) continue;
                out.add(new Entry(s.serverId, s.serverName, em));
            }
        }
        return out;
    }

    /**
     * Identity for the NAS an event emap belongs to: {@code cuid:<cuid>} when the
     * server has a CUID, otherwise the per-profile key {@code server:<serverId>},
     * which is never merged across profiles.
     */
    static String nasIdentity(String cuid, String serverId) {
        // Lowercase so the dedup is case-insensitive.
        String k = (cuid == null) ? "" : cuid.trim();
        // Example: CUID " AbC " gives "cuid:abc". A null or whitespace-only CUID with serverId
        // "s1" gives "server:s1", which never merges with another profile.
        return k.isEmpty() ? ("server:" + serverId) : ("cuid:" + k.toLowerCase(java.util.Locale.ROOT));
    }

    /** Total Event Map count across all servers (deduped). */
    public static int totalEmapCount() {
        // Counts a full snapshot, so the total always agrees with snapshot(), including the
        // NAS+GUID dedup.
        return snapshot(null).size();
    }
}
