package com.zendavel.qvr.smartsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

/** Rules a smart-search task is sent with: the region grid and the skipped-frame value. */
@RunWith(RobolectricTestRunner.class)
public class SmartSearchRulesTest {

    @Test
    public void regionGridListsColumnRowCellsAndSurvivesTheEditorsJson() {
        Map<String, Object> full = SmartSearchAddTaskFragment.initDetectionRegion(10, 10, true);
        List<List<Integer>> items = (List<List<Integer>>) ((Map<String, Object>) full.get("roi")).get("items");
        assertEquals(100, items.size());
        assertEquals(List.of(0, 9), items.get(9));
        assertEquals(List.of(9, 9), items.get(99));
        assertFalse(SmartSearchAddTaskFragment.isDetectionRegionEmpty(full));

        // The full-screen editor hands the region back as JSON; Gson reads it into lists of Doubles.
        Map<String, Object> back = new Gson().fromJson(new Gson().toJson(full), Map.class);
        assertFalse(SmartSearchAddTaskFragment.isDetectionRegionEmpty(back));
        assertTrue(SmartSearchAddTaskFragment.isDetectionRegionEmpty(
                SmartSearchAddTaskFragment.initDetectionRegion(10, 10, false)));
        assertTrue(SmartSearchAddTaskFragment.isDetectionRegionEmpty(null));
    }

    @Test
    public void skippedKeyFramesGoOutAsLabelPlusOne() {
        assertEquals(1, SmartSearchTaskFields.skipKeyFrameIndexToWireValue(0));
        assertEquals(6, SmartSearchTaskFields.skipKeyFrameIndexToWireValue(4));
        assertEquals(1, SmartSearchTaskFields.skipKeyFrameIndexToWireValue(7));
        assertEquals(5, SmartSearchTaskFields.skipKeyFrameSkippedCount(6L));
        assertEquals(0, SmartSearchTaskFields.skipKeyFrameSkippedCount("x"));
    }
}
