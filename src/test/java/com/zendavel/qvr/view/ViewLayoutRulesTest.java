/*
 * Tests that turn a hand-built view map, shaped like the server's layout JSON, into a
 * QMatrixViewInfo and back. mixedView mixes a camera, an emap and a web cell with a folder cell
 * and an unknown type. The tests check which cells load and in what order, and that the grid size
 * comes from cell positions instead of the given cols and rows. They also check that a save keeps
 * every cell with the edited stream settings, and how a channel picks a stream by cell width.
 */
package com.zendavel.qvr.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;
import com.zendavel.qvr.qtshttp.qvrstation.QVRStreamEntry;
import com.zendavel.qvr.uicomponent.QMatrixViewInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A view's layout as the server sends it: cell kinds, grid size, and what a save writes back. */
@RunWith(RobolectricTestRunner.class)
public class ViewLayoutRulesTest {

    /**
     * Builds a one-by-one cell whose guid is derived from its column and row; versatile_prop is
     * left out when prop is null.
     */
    private static Map<String, Object> cell(int type, int col, int row, Map<String, Object> prop) {
        Map<String, Object> c = new HashMap<>();
        c.put("cell_type", type);
        c.put("col", col);
        c.put("row", row);
        c.put("col_span", 1);
        c.put("row_span", 1);
        c.put("guid", "cell-" + col + "-" + row);
        if (prop != null) c.put("versatile_prop", prop);
        return c;
    }

    /**
     * Reads kv as key, value pairs. Keys must be Strings, and an odd count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    private static Map<String, Object> prop(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, Object> mixedView() {
        Map<String, Object> view = new HashMap<>();
        view.put("guid", "V1");
        view.put("name", "Lobby wall");
        // Negative sizes that no real grid has, so the 2 by 2 checked below can only come from the
        // cells.
        view.put("cols", -9999);
        view.put("rows", -9999);
        // The list is out of order: type 8 at column 1, row 1 comes first, and types 9 and 20
        // share column 0, row 1.
        view.put("cell_list", new ArrayList<>(Arrays.asList(
                cell(8, 1, 1, prop("url", "http://127.0.0.1/status")),
                cell(1, 0, 0, prop("channel_guid", "CAM-1", "auto_stream", true, "stream_idx", 0)),
                cell(3, 1, 0, prop("emap_guid", "MAP-1")),
                cell(9, 0, 1, prop("is_folder", true)),
                cell(20, 0, 1, prop()))));
        return view;
    }

    @Test
    public void cellsLoadRowByRowAndGridComesFromCells() {
        QMatrixViewInfo info = QMatrixViewInfo.LoadMatrixViewInfoFromJsonMap(mixedView());
        // Only types 1, 3 and 8 load, in row order: camera at (0,0), emap at (1,0), web at (1,1).
        // The highest column and row are 1, which gives 2 by 2.
        assertEquals(3, info.getCellCount());
        assertEquals(2, info.getCols());
        assertEquals(2, info.getRows());
        assertEquals("CAM-1", info.getCell(0).getChannelGUID());
        assertEquals("MAP-1", info.getCell(1).getEmapGUID());
        assertEquals("http://127.0.0.1/status", info.getCell(2).getWebBrowserURL());
        assertTrue(QMatrixViewInfo.isVideo(info.getCell(0).getType()));
        // The skipped folder and type 20 cells are expected to raise this flag.
        assertTrue(info.hasUnsupportCell());
    }

    @Test
    public void saveWritesChangedStreamAndKeepsCellsItCannotShow() throws Exception {
        QMatrixViewInfo info = QMatrixViewInfo.LoadMatrixViewInfoFromJsonMap(mixedView());
        // Cell 0 is the camera cell, per the load order checked above.
        info.setStreamIdxToCell(0, 2);
        info.setAutoStreamToCell(0, false);
        JSONObject view = new JSONObject(info.getViewInfoJsonString()).getJSONArray("view_list").getJSONObject(0);
        List<Integer> types = new ArrayList<>();
        JSONObject camera = null;
        for (int i = 0; i < view.getJSONArray("cell_list").length(); i++) {
            JSONObject c = view.getJSONArray("cell_list").getJSONObject(i);
            types.add(c.getInt("cell_type"));
            // Keeps the camera cell so its props can be checked; the expected type list holds
            // exactly one type 1.
            if (c.getInt("cell_type") == 1) camera = c;
        }
        // All five cells are written back, including the two that did not load, so a save drops
        // none of them.
        assertEquals(Arrays.asList(1, 3, 8, 9, 20), types);
        assertEquals(2, camera.getJSONObject("versatile_prop").getInt("stream_idx"));
        assertEquals(false, camera.getJSONObject("versatile_prop").getBoolean("auto_stream"));
        assertEquals("V1", view.getString("guid"));
    }

    @Test
    public void autoStreamCellTakesTheStreamNearestItsSize() {
        QVRChannelEntry channel = new QVRChannelEntry("A", 1, "Lobby");
        // Entries 0, 1 and 2 are added with third arguments 5, 3 and 4.
        channel.getStreamEntries().add(new QVRStreamEntry(0, null, 5));
        channel.getStreamEntries().add(new QVRStreamEntry(1, null, 3));
        channel.getStreamEntries().add(new QVRStreamEntry(2, null, 4));
        // The messages name the stream each width should get; entry 0 is picked for neither width.
        assertEquals("a 640-wide cell takes the VGA stream", 1, channel.getAutoSelectStreamId(640));
        assertEquals("a 1000-wide cell takes the 720p stream", 2, channel.getAutoSelectStreamId(1000));
    }
}
