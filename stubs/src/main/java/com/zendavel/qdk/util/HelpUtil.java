// Stand-in for the maker's QDK utilities (com.zendavel.qdk): version comparison.
package com.zendavel.qdk.util;

/**
 * Small helpers of the QDK library.
 */
public class HelpUtil {

    /**
     * Compares two dotted version strings number by number ("2.10.0" is newer than "2.9.1").
     * Returns a positive value when version is newer than base, 0 when equal, negative when older.
     */
    public static int compareAPPversion(String base, String version) {
        String[] a = split(base);
        String[] b = split(version);
        int n = Math.max(a.length, b.length);
        for (int i = 0; i < n; i++) {
            long x = i < a.length ? number(a[i]) : 0;
            long y = i < b.length ? number(b[i]) : 0;
            if (x != y) {
                return y > x ? 1 : -1;
            }
        }
        return 0;
    }

    private static String[] split(String v) {
        return v == null || v.trim().isEmpty() ? new String[0] : v.trim().split("\\.");
    }

    private static long number(String part) {
        StringBuilder digits = new StringBuilder();
        for (char c : part.toCharArray()) {
            if (!Character.isDigit(c)) {
                break;
            }
            digits.append(c);
        }
        try {
            return digits.length() == 0 ? 0 : Long.parseLong(digits.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
