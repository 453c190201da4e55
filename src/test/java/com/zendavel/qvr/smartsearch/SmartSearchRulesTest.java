/*
 * Unit tests of smart-search rules, calling static helpers and a source object directly with no
 * screen. They cover the detection-region grid the add-task form builds and checks for emptiness,
 * and the skipped-key-frame choice mapped to the value sent and back. They also check how a
 * source's server and IVA info decide whether smart search is offered.
 */
package com.zendavel.qvr.smartsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.zendavel.qvr.qtshttp.qvrstation.QVRSourceData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Rules a smart-search task is sent with: the region grid and the skipped-frame value. */
@RunWith(RobolectricTestRunner.class)
public class SmartSearchRulesTest {

    @Test
    public void regionGridListsColumnRowCellsAndSurvivesTheEditorsJson() {
        // With true, every cell of the 10 by 10 grid is selected, giving 100 [column, row] pairs
        // with rows running fastest. So index = column*10 + row: 9 gives [0, 9] and 99 gives [9,
        // 9].
        Map<String, Object> full = SmartSearchAddTaskFragment.initDetectionRegion(10, 10, true);
        List<List<Integer>> items = (List<List<Integer>>) ((Map<String, Object>) full.get("roi")).get("items");
        assertEquals(100, items.size());
        assertEquals(List.of(0, 9), items.get(9));
        assertEquals(List.of(9, 9), items.get(99));
        assertFalse(SmartSearchAddTaskFragment.isDetectionRegionEmpty(full));

        // The full-screen editor hands the region back as JSON; Gson reads it into lists of Doubles.
        Map<String, Object> back = new Gson().fromJson(new Gson().toJson(full), Map.class);
        // The emptiness check must also read the Double-valued lists that come back from the JSON
        // round trip.
        assertFalse(SmartSearchAddTaskFragment.isDetectionRegionEmpty(back));
        assertTrue(SmartSearchAddTaskFragment.isDetectionRegionEmpty(
                SmartSearchAddTaskFragment.initDetectionRegion(10, 10, false)));
        // A null region counts as empty rather than throwing.
        assertTrue(SmartSearchAddTaskFragment.isDetectionRegionEmpty(null));
    }

    @Test
    public void skippedKeyFramesGoOutAsLabelPlusOne() {
        // Index 4 goes out as 6, while index 7 yields the same 1 as index 0.
        assertEquals(1, SmartSearchTaskFields.skipKeyFrameIndexToWireValue(0));
        assertEquals(6, SmartSearchTaskFields.skipKeyFrameIndexToWireValue(4));
        assertEquals(1, SmartSearchTaskFields.skipKeyFrameIndexToWireValue(7));
        // The reverse mapping: wire value 6 means 5 frames skipped, and a non-number such as "x"
        // gives 0.
        assertEquals(5, SmartSearchTaskFields.skipKeyFrameSkippedCount(6L));
        assertEquals(0, SmartSearchTaskFields.skipKeyFrameSkippedCount("x"));
    }

    @Test
    public void smartSearchIsOfferedWhenItIsNotTheServersFirstFunction() {
        // Map.of and List.of are immutable, so these are copied into HashMap and ArrayList to
        // allow the later put.
        Map<String, Object> faceSearch = new HashMap<>(Map.of("name", "FaceSearch", "status", "enable",
                "capability", new ArrayList<>(List.of("face_search"))));
        Map<String, Object> smartSearch = new HashMap<>(Map.of("name", "SmartSearch", "status", "enable",
                "capability", new ArrayList<>(List.of("motion_search_by_roi"))));
        Map<String, Object> aiSearch = new HashMap<>(Map.of("functions", new ArrayList<>(List.of(faceSearch, smartSearch))));
        Map<String, Object> server = new HashMap<>(Map.of("version", "2.3.0", "services", Map.of("ai_search", aiSearch)));
        QVRSourceData source = new QVRSourceData("nvr");
        // The server map sits under qvrpro_server, with ai_search inside its services, and
        // FaceSearch listed before SmartSearch.
        source.setServerInfo(new HashMap<>(Map.of("qvrpro_server", server)));
        source.setIVAInfo(new HashMap<>(Map.of("registered", true, "license", true, "cayin_enabled", true)));
        assertTrue(source.isSmartSearchAvailable());
        assertTrue(source.isSupportSmartSearch());

        // The region search needs its capability on the SmartSearch function itself.
        smartSearch.put("capability", new ArrayList<>(List.of("object_search")));
        // Swapping motion_search_by_roi for object_search turns support off, even though the
        // function still has status enable.
        assertFalse(source.isSupportSmartSearch());
    }
}
