package com.zendavel.qvr.center;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Lenient readers for the Center's JSON, parsed into plain maps, lists, strings, numbers and
 * booleans: a missing or mistyped value reads as null, 0, false or an empty map instead of
 * throwing, since the Center's answers vary between versions.
 */
public final class CenterJson {

    private CenterJson() {
    }

    /** The value as a string: null stays null, a number or boolean gives its text. */
    public static String asString(Object o) {
        if (o == null) return null;
        if (o instanceof String) return (String) o;
        if (o instanceof Double || o instanceof Float) {
            double d = ((Number) o).doubleValue();
            if (d == Math.rint(d) && !Double.isInfinite(d)) return String.valueOf((long) d);
        }
        return String.valueOf(o);
    }

    /** The value as a long: a number, or a string holding one; 0 otherwise. */
    public static long asLong(Object o) {
        if (o instanceof Number) return ((Number) o).longValue();
        if (o instanceof String) {
            String s = ((String) o).trim();
            try {
                return Long.parseLong(s);
            } catch (NumberFormatException e) {
                try {
                    return (long) Double.parseDouble(s);
                } catch (NumberFormatException e2) {
                    return 0L;
                }
            }
        }
        if (o instanceof Boolean) return ((Boolean) o) ? 1L : 0L;
        return 0L;
    }

    /** The value as an int (see {@link #asLong(Object)}). */
    public static int asInt(Object o) {
        return (int) asLong(o);
    }

    /** The value as a boolean: true, a non-zero number, or "true"/"1". */
    public static boolean asBool(Object o) {
        if (o instanceof Boolean) return (Boolean) o;
        if (o instanceof Number) return ((Number) o).doubleValue() != 0;
        if (o instanceof String) {
            String s = ((String) o).trim();
            return "true".equalsIgnoreCase(s) || "1".equals(s);
        }
        return false;
    }

    /** The value as a map: the map itself, or an empty map for anything else. */
    public static Map<?, ?> asMap(Object o) {
        if (o instanceof Map) return (Map<?, ?>) o;
        return java.util.Collections.emptyMap();
    }

    /** The first argument that is not null, or null. */
    public static Object firstNonNull(Object... values) {
        if (values == null) return null;
        for (Object v : values) {
            if (v != null) return v;
        }
        return null;
    }

    /** The first argument that is neither null nor empty, or "". */
    public static String firstNonEmpty(String... values) {
        if (values == null) return "";
        for (String v : values) {
            if (v != null && !v.isEmpty()) return v;
        }
        return "";
    }

    /** The string URL-encoded as UTF-8 ("" for null). */
    public static String urlEncode(String s) {
        if (s == null) return "";
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    /**
     * The 0-based channel index a channel GUID carries in its last group (the 1-based channel
     * number in hex, e.g. "...-000000000003" is index 2), or -1 when the GUID has no such number.
     */
    public static int channelIndexFromGuid(String guid) {
        if (guid == null) return -1;
        int dash = guid.lastIndexOf('-');
        String last = guid.substring(dash + 1).trim();
        if (last.isEmpty() || dash < 0) return -1;
        try {
            long n = Long.parseLong(last, 16);
            return n >= 1 && n <= Integer.MAX_VALUE ? (int) (n - 1) : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
