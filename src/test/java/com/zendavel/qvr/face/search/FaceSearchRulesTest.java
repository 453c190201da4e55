/*
 * Pins the rules behind face search without a server. FaceTimeRange turns a preset index into a
 * [start, end] window. FaceQueryBuilder turns FaceSearchSettings, that window and the channel
 * GUIDs into a request map. FacePager decides when the next result page may load, and
 * FaceSearchTimestamps reads a row's time. Only FaceSearchSettingsRepository needs the Robolectric
 * application context, for its save and load round trip.
 */
package com.zendavel.qvr.face.search;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The rules face search rests on: time ranges and the query built from them, result paging and order. */
@RunWith(RobolectricTestRunner.class)
public class FaceSearchRulesTest {

    @Test
    public void timeRangesBuildTheQueryWindow() {
        long end = 1_800_000_000_000L;
        // Index 2 yields a four-hour window that ends at end: [end − 14,400,000, end].
        assertArrayEquals(new long[]{end - 4 * 3600_000L, end}, FaceTimeRange.window(2, end));
        // {0, 0} is the form for no bounds, used both for All and for the custom entry.
        assertArrayEquals("All is unbounded", new long[]{0, 0}, FaceTimeRange.window(FaceTimeRange.IDX_ALL, end));
        assertArrayEquals("the custom option is no preset", new long[]{0, 0}, FaceTimeRange.window(FaceTimeRange.IDX_SPECIFY, end));
        // One day, 86,400,000 ms, maps back to preset index 3.
        assertEquals(3, FaceTimeRange.indexOfMillis(86400_000L));

        FaceSearchSettings byKey = new FaceSearchSettings();
        byKey.mode = FaceSearchSettings.Mode.FILE_INDEX;
        byKey.keyword = "P1";
        // Times are sent as decimal strings; the keyword and the channels are sent as lists under
        // the keys checked below.
        Map<String, Object> q = FaceQueryBuilder.build(byKey, end - 3600_000L, end, List.of("guid-1"));
        assertEquals(String.valueOf(end - 3600_000L), q.get("start_time_stamp"));
        assertEquals(String.valueOf(end), q.get("end_time_stamp"));
        assertEquals(List.of("P1"), q.get("person_key"));
        assertEquals(List.of("guid-1"), q.get("channel_guid_list"));

        // an unbounded window sends no time, an end not after the start no end
        Map<String, Object> all = FaceQueryBuilder.build(byKey, 0, 0, Collections.emptyList());
        // A start and end of 0 drop both time keys, and an empty channel list drops
        // channel_guid_list.
        assertFalse(all.containsKey("start_time_stamp") || all.containsKey("end_time_stamp") || all.containsKey("channel_guid_list"));
        // An end equal to the start is not after it, so end_time_stamp is left out.
        assertFalse(FaceQueryBuilder.build(byKey, end, end, Collections.emptyList()).containsKey("end_time_stamp"));

        FaceSearchSettings stranger = new FaceSearchSettings();
        stranger.mode = FaceSearchSettings.Mode.STRANGER;
        stranger.strangerNum = "7";
        stranger.ageIndex = 2;
        // Stranger mode sends registered=false and the stranger number as a one-item list. Age
        // index 2 becomes the integer bounds 20 and 45.
        Map<String, Object> s = FaceQueryBuilder.build(stranger, 0, end, Collections.emptyList());
        assertEquals(false, s.get("registered"));
        assertEquals(List.of("7"), s.get("stranger_num"));
        assertEquals(20, s.get("start_age"));
        assertEquals(45, s.get("end_age"));
    }

    /**
     * Selected names and stranger ids must survive a save and load under the key "srv1"; the
     * builder then sends them as person_name and stranger_id.
     */
    @Test
    public void savedNameSearchRestoresItsStrangers() {
        FaceSearchSettings picked = new FaceSearchSettings();
        picked.selectedProfileNames.add("Anna de Vries");
        picked.selectedStrangerIds.addAll(List.of("7", "9"));
        FaceSearchSettingsRepository repo = new FaceSearchSettingsRepository(RuntimeEnvironment.getApplication());
        repo.save("srv1", picked);
        Map<String, Object> q = FaceQueryBuilder.build(repo.load("srv1"), 0, 0, Collections.emptyList());
        assertEquals(List.of("Anna de Vries"), q.get("person_name"));
        assertEquals(List.of("7", "9"), q.get("stranger_id"));
    }

    @Test
    public void resultPagingStopsAtShortPageCapOrFailureCooldown() {
        // Trace: 50 rows counted at the start, plus a full page of 50, plus a short page of 20,
        // gives the 120 checked below. beginLoad blocks a second load. A failure at t=1000 refuses
        // loads until 1000 + RETRY_COOLDOWN_MS.
        FacePager pager = new FacePager(50, 120);
        assertTrue(pager.shouldLoadNext(0));
        assertEquals(50, pager.nextStart());
        pager.beginLoad();
        assertFalse("one page at a time", pager.shouldLoadNext(0));
        pager.onPageFailed(1000);
        assertFalse("cool-down after a failed page", pager.shouldLoadNext(2000));
        assertTrue(pager.shouldLoadNext(1000 + FacePager.RETRY_COOLDOWN_MS));
        pager.beginLoad();
        pager.onPage(50, 120);
        assertTrue(pager.shouldLoadNext(10_000));
        pager.beginLoad();
        // 20 rows is less than the page size of 50, so the pager treats the stream as ended.
        pager.onPage(20, 0);
        assertEquals(120, pager.loaded());
        assertFalse("a short page ends the stream", pager.shouldLoadNext(10_000));

        FacePager big = new FacePager(50, 5000);
        // Starting from 50, 39 pages of 50 add 1950 rows and reach MAX_LOADED, after which no more
        // pages load.
        for (int i = 0; i < 39; i++) {
            big.beginLoad();
            big.onPage(50, 5000);
        }
        assertEquals(FacePager.MAX_LOADED, big.loaded());
        assertFalse("at most 2000 rows", big.shouldLoadNext(0));

        // Changing the sort direction resets the start to row 0 and lifts the cap, so loading can
        // begin again.
        assertEquals("ASC", big.toggleDir());
        assertEquals("a new order restarts at the first row", 0, big.nextStart());
        assertTrue(big.shouldLoadNext(0));
    }

    @Test
    public void resultsOrderByTheirTime() {
        Map<String, Object> row = new HashMap<>();
        row.put("timestamp", "1800000000000");
        // readMs accepts both numeric strings and longs; a value that does not parse yields 0.
        assertEquals(1_800_000_000_000L, FaceSearchTimestamps.readMs(row));
        row.put("timestamp", 1_700_000_000_000L);
        assertEquals(1_700_000_000_000L, FaceSearchTimestamps.readMs(row));
        row.put("timestamp", "soon");
        assertEquals(0, FaceSearchTimestamps.readMs(row));
    }
}
