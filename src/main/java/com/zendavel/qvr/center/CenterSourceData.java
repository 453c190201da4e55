/*
 * Keeps one lazily created QVRSourceData per autonomy key and routes channel, server-info and
 * smart-search lookups to it. A channel maps to its autonomy through the topology's parent server
 * UID. Server info is cut down to its map-valued services and client_capability entries before
 * being merged. Setting one autonomy's smart-search list empties the lists of all other cached
 * autonomies.
 */
package com.zendavel.qvr.center;

import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;
import com.zendavel.qvr.qtshttp.qvrstation.QVRSourceData;

import java.util.HashMap;
import java.util.Map;

/**
 * Center-mode capability cache keyed per autonomy. Picks the right autonomy's QVRSourceData
 * by channel guid, and narrows server info to just the fields the callers consult
 * ({@code services} / {@code client_capability}). Smart-search snapshots are kept in memory only.
 */
public final class CenterSourceData
{
    private CenterSourceData()
    {
    }

    // Only the server-info fields callers consult.
    private static final String[] SERVER_INFO_KEYS = {"services", "client_capability"};

    private static final Map<String, QVRSourceData> sByAutonomy = new HashMap<>();

    /**
     * A null key yields null; any other key creates an empty entry on first use, so later calls
     * return the same instance.
     */
    public static synchronized QVRSourceData get(String autonomyKey)
    {
        if (autonomyKey == null) {
            return null;
        }
        QVRSourceData source = sByAutonomy.get(autonomyKey);
        if (source == null) {
            source = new QVRSourceData(autonomyKey);
            sByAutonomy.put(autonomyKey, source);
        }
        return source;
    }

    public static String autonomyKeyForChannel(String channelGuid)
    {
        QVRChannelEntry channel = CenterTopology.getChannelByGuid(channelGuid);
        // An unknown guid gives null, and forChannel then gets null back from get.
        return channel != null ? channel.getParentServerUID() : null;
    }

    public static QVRSourceData forChannel(String channelGuid)
    {
        return get(autonomyKeyForChannel(channelGuid));
    }

    public static void applyServerInfo(String autonomyKey, Map<?, ?> platformServerInfo)
    {
        if (autonomyKey == null || platformServerInfo == null) {
            return;
        }
        Map<String, Object> slice = new HashMap<>();
        for (String key : SERVER_INFO_KEYS) {
            Object value = platformServerInfo.get(key);
            // Entries that are missing or not maps are skipped: {"services": {...},
            // "client_capability": "x"} keeps only services.
            if (value instanceof Map) {
                slice.put(key, value);
            }
        }
        // If nothing is kept, the method returns before get runs, so no cache entry is created for
        // the key.
        if (slice.isEmpty()) {
            return;
        }
        QVRSourceData source = get(autonomyKey);
        if (source != null) {
            source.mergeServerInfoSlice(slice);
        }
    }

    public static synchronized void setSmartSearchList(
            String autonomyKey,
            Map<String, Object> smartSearchList)
    {
        for (Map.Entry<String, QVRSourceData> entry : sByAutonomy.entrySet()) {
            // With a null key, every cached list is emptied and get(null) stores nothing.
            if (!entry.getKey().equals(autonomyKey)) {
                entry.getValue().setSmartSearchResult(new HashMap<String, Object>());
            }
        }
        QVRSourceData source = get(autonomyKey);
        if (source != null) {
            source.setSmartSearchResult(smartSearchList);
        }
    }

    public static synchronized String findSmartSearchOwner(String smartSearchKey)
    {
        if (smartSearchKey == null) {
            return null;
        }
        for (Map.Entry<String, QVRSourceData> entry : sByAutonomy.entrySet()) {
            // Returns the first owner found in HashMap iteration order.
            if (!entry.getValue().getSmartSearchItem(smartSearchKey).isEmpty()) {
                return entry.getKey();
            }
        }
        return null;
    }

    public static Map<String, Object> findSmartSearchItem(String smartSearchKey)
    {
        // When no owner is found, get(null) returns null and an empty map comes back instead.
        QVRSourceData source = get(findSmartSearchOwner(smartSearchKey));
        return source != null
                ? source.getSmartSearchItem(smartSearchKey)
                : new HashMap<String, Object>();
    }

    public static synchronized void clear()
    {
        sByAutonomy.clear();
    }
}
