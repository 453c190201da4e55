package com.zendavel.qvr.face.search;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Extracts the person name list ({@code extra.person_name_list}) from a face
 * response, looking inside {@code ReturnStatus} when it is present.
 */
public final class FaceNameListParser {

    private FaceNameListParser() { }

    public static List<String> parse(Map<String, Object> result) {
        List<String> names = new ArrayList<>();
        if (result == null) {
            return names;
        }
        Object rs = result.get("ReturnStatus");
        // Without a Map-valued ReturnStatus, the top-level map itself is searched for extra.
        Map<?, ?> returnStatus = (rs instanceof Map) ? (Map<?, ?>) rs : result;
        Object extra = returnStatus.get("extra");
        Object list = (extra instanceof Map) ? ((Map<?, ?>) extra).get("person_name_list") : null;
        if (list instanceof List<?>) {
            for (Object o : (List<?>) list) {
                // Null entries are dropped. Any other element is kept as its String.valueOf form,
                // so numbers come back as text.
                if (o != null) {
                    names.add(String.valueOf(o));
                }
            }
        }
        return names;
    }
}
