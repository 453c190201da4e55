package com.zendavel.qvr.face.search;

import java.util.List;

/**
 * Resolves a human-readable name for a search keyword from {@code [id, name]}
 * rows. Kept free of Android types.
 */
public final class FaceSubjectResolver {

    private FaceSubjectResolver() {
        // Utility class — not instantiable.
    }

    /**
     * @param cameras row pairs {@code [id, name]}; either field may be null
     * @param keyword the keyword to resolve
     * @return the name of the row whose id equals the keyword, else the first name
     *         containing the keyword, else ""
     */
    public static String resolve(List<String[]> cameras, String keyword) {
        if (keyword == null || keyword.isEmpty() || cameras == null) {
            return "";
        }
        // 1. Exact id match (index 0).
        for (String[] row : cameras) {
            // Null rows and rows shorter than two entries are skipped in both passes.
            if (row != null && row.length >= 2 && keyword.equals(row[0])) {
                String name = row[1];
                // An id match with a null or empty name does not end the search. Later rows and
                // the substring pass still run.
                if (name != null && !name.isEmpty()) {
                    return row[1];
                }
            }
        }
        // 2. Fallback: keyword contained in a name (plain substring, no regex).
        for (String[] row : cameras) {
            // The match is case-sensitive, and the first matching row in list order wins.
            if (row != null && row.length >= 2 && row[1] != null && row[1].contains(keyword)) {
                return row[1];
            }
        }
        return "";
    }
}
