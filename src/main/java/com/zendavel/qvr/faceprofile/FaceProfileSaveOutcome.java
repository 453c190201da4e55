package com.zendavel.qvr.faceprofile;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * After a failed edit save the profile is read again; this tells from the sent body and the profile
 * the server now holds what was stored after all.
 */
public final class FaceProfileSaveOutcome {

    private FaceProfileSaveOutcome() {
    }

    /** True when the profile's name, key, description and group are those that were sent. */
    public static boolean wasSaved(Map<String, Object> sent, Map<String, Object> profile) {
        if (sent == null || profile == null || profile.isEmpty()) return false;
        for (String field : new String[]{"name", "key", "description"}) {
            if (sent.containsKey(field) && !text(sent.get(field)).equals(text(profile.get(field)))) return false;
        }
        String group = text(sent.get("group_id"));
        return group.isEmpty() || group.equals(groupId(profile));
    }

    /** True when the profile holds exactly the faces that were sent. */
    public static boolean facesLanded(Map<String, Object> sent, Map<String, Object> profile) {
        if (sent == null || profile == null) return false;
        return Objects.equals(faceIds(sent.get("faces")), faceIds(profile.get("faces")));
    }

    /** The profile's group id: "group_id", else the group object's "group_id" or "id". */
    private static String groupId(Map<String, Object> profile) {
        if (profile.get("group_id") != null) return text(profile.get("group_id"));
        Object group = profile.get("group");
        if (!(group instanceof Map)) return "";
        Map<?, ?> g = (Map<?, ?>) group;
        return text(g.get("group_id") != null ? g.get("group_id") : g.get("id"));
    }

    private static Set<String> faceIds(Object faces) {
        Set<String> ids = new HashSet<>();
        if (!(faces instanceof List)) return ids;
        for (Object face : (List<?>) faces) {
            if (face instanceof Map && ((Map<?, ?>) face).get("face_id") != null) {
                ids.add(text(((Map<?, ?>) face).get("face_id")));
            }
        }
        return ids;
    }

    private static String text(Object o) {
        return o == null ? "" : o.toString().trim();
    }
}
