/*
 * Checks FaceProfileSaveOutcome, which compares the body sent with a failed edit save against the
 * profile read back afterwards. The face and profile helpers build maps in the server's shape:
 * name, key, description, a nested group object and a list of face objects. wasSaved judges the
 * fields, and facesLanded judges whether the sent face ids are stored, in any order.
 */
package com.zendavel.qvr.faceprofile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** What a failed edit save stored after all, told from the sent body and the profile read again. */
public class FaceProfileSaveOutcomeTest {

    private static Map<String, Object> face(String id) {
        Map<String, Object> f = new HashMap<>();
        f.put("face_id", id);
        return f;
    }

    /**
     * Every profile shares the key and description, so only the name, the group and the face ids
     * vary between cases.
     */
    private static Map<String, Object> profile(String name, String group, String... faces) {
        Map<String, Object> p = new HashMap<>();
        p.put("name", name);
        p.put("key", "P1");
        p.put("description", "Front desk");
        Map<String, Object> g = new HashMap<>();
        g.put("group_id", group);
        g.put("name", group);
        p.put("group", g);
        List<Object> list = new java.util.ArrayList<>();
        for (String f : faces) list.add(face(f));
        p.put("faces", list);
        return p;
    }

    @Test
    public void savedFieldsAndLandedFacesAreToldApart() {
        // The sent body carries a flat group_id instead of the nested group, so the comparison has
        // to match it against the stored group's id.
        Map<String, Object> sent = profile("Anna", "Staff", "f1", "up2");
        sent.remove("group");
        sent.put("group_id", "Staff");

        Map<String, Object> stored = profile("Anna", "Staff", "f1");
        assertTrue(FaceProfileSaveOutcome.wasSaved(sent, stored));
        assertFalse("the new photo did not land", FaceProfileSaveOutcome.facesLanded(sent, stored));
        // The same face ids in a different order still count as landed.
        assertTrue(FaceProfileSaveOutcome.facesLanded(sent, profile("Anna", "Staff", "up2", "f1")));

        // A changed name, a changed group or an empty read-back each mean the save did not take.
        assertFalse("old name still stored", FaceProfileSaveOutcome.wasSaved(sent, profile("Ann", "Staff", "f1")));
        assertFalse("old group still stored", FaceProfileSaveOutcome.wasSaved(sent, profile("Anna", "Visitors", "f1")));
        assertFalse("nothing read back", FaceProfileSaveOutcome.wasSaved(sent, new HashMap<>()));
    }
}
