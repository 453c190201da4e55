package com.zendavel.qvr.common;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Resolves snapshot targets into a de-duplicated channel list:
 *
 *  - camera -> the camera id itself;
 *  - view   -> every camera id of the view;
 *  - emap   -> every camera id on the map.
 */
public final class SourceChannels {
    private SourceChannels() {}

    public static final int TYPE_CAMERA = 0;
    public static final int TYPE_EMAP = 1;
    public static final int TYPE_VIEW = 2;

    /** Camera ids of a view or emap (order kept); empty/null when unknown. */
    public interface Lookup {
        /**
         * Lookup is only called for view and emap types, so it may be null when every call uses
         * another type.
         */
        List<String> camerasInView(String viewId);
        List<String> camerasInEmap(String emapId);
    }

    /**
     * Returns a new mutable list that is never null. Order is by first occurrence: views with
     * cameras [c1,c2] and [c2,c3] give [c1,c2,c3].
     */
    public static ArrayList<String> expand(int type, List<String> ids, Lookup lookup) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        if (ids == null) return new ArrayList<>(result);
        for (String id : ids) {
            if (id == null || id.isEmpty()) continue;
            if (type == TYPE_VIEW) addAll(result, lookup.camerasInView(id));
            else if (type == TYPE_EMAP) addAll(result, lookup.camerasInEmap(id));
            else result.add(id);
        }
        return new ArrayList<>(result);
    }

    private static void addAll(LinkedHashSet<String> result, List<String> ids) {
        if (ids == null) return;
        for (String id : ids) {
            if (id != null && !id.isEmpty()) result.add(id);
        }
    }
}
