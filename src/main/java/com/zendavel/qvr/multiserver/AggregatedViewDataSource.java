package com.zendavel.qvr.multiserver;

import com.zendavel.qvr.qtshttp.qvrstation.QVRSourceData;
import com.zendavel.qvr.service.QVRServiceManager;
import com.zendavel.qvr.service.ServerConnectionContext;
import com.zendavel.qvr.uicomponent.QMatrixViewInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Read-only snapshot of all saved views (QMatrixViewInfo entries) across every
 * connected NAS server.
 *
 * Pattern mirrors {@link AggregatedCameraDataSource}: iterate all contexts,
 * pull from each context's in-memory {@link QVRSourceData#getViewList()},
 * tag each emitted view with its origin server, dedupe by GUID across
 * servers (same view shared across two NAS instances only shows once).
 */
public final class AggregatedViewDataSource {

    /**
     * Display record pairing a view with its source server. All fields are final.
     */
    public static final class Entry {
        public final String serverId;
        public final String serverName;
        public final QMatrixViewInfo view;

        public Entry(String serverId, String serverName, QMatrixViewInfo view) {
            this.serverId = serverId;
            this.serverName = serverName;
            this.view = view;
        }
    }

    public static List<Entry> snapshot() {
        return snapshot(null);
    }

    /**
     * Snapshot views restricted to a single server. {@code serverIdFilter}
     * null means "all servers" (mirrors {@link AggregatedCameraDataSource#snapshot(String)}).
     */
    public static List<Entry> snapshot(String serverIdFilter) {
        List<Entry> out = new ArrayList<>();
        // One GUID set covers all servers. The first server in context order keeps a shared view,
        // later copies are dropped, and views with a null GUID are always kept.
        Set<String> seen = new HashSet<>();
        QVRServiceManager mgr = QVRServiceManager.getInstance();
        for (ServerConnectionContext ctx : mgr.getAllServerContexts()) {
            String serverId = ctx.getServerUniqueID();
            // A null serverId never equals a non-null filter, so such contexts show up only when
            // no filter is given.
            if (serverIdFilter != null && !serverIdFilter.equals(serverId)) continue;
            QVRSourceData src = ctx.getSourceData();
            if (src == null) continue;
            Map<String, QMatrixViewInfo> views = src.getViewList();
            // A missing or empty view map skips the server before its name is even resolved.
            if (views == null || views.isEmpty()) continue;
            // Fall back to the serverId when the server name is unavailable.
            String serverName = (ctx.getServer() != null && ctx.getServer().getName() != null)
                    ? ctx.getServer().getName() : serverId;
            for (QMatrixViewInfo v : views.values()) {
                if (v == null) continue;
                String guid = v.getGUID();
                if (guid != null && !seen.add(guid)) continue;
                out.add(new Entry(serverId, serverName, v));
            }
        }
        return out;
    }

    public static int totalViewCount() {
        // Counts a full snapshot, so the total always matches snapshot() after GUID dedup.
        return snapshot(null).size();
    }
}
