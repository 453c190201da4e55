package com.zendavel.qvr.face.search;

import java.util.Map;

/** Reads the time of a face search result row (Query_ai metadata). */
public final class FaceSearchTimestamps {

    private FaceSearchTimestamps() {
    }

    /** The row's "timestamp" in ms, stored as a Number or a numeric String; 0 when absent or invalid. */
    public static long readMs(Map<String, Object> row) {
        if (row == null) return 0;
        Object timestamp = row.get("timestamp");
        if (timestamp instanceof Number) {
            return ((Number) timestamp).longValue();
        }
        if (timestamp instanceof String) {
            try {
                return Long.parseLong(((String) timestamp).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }
}
