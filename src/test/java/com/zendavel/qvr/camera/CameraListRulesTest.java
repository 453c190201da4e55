/*
 * Tests the camera list's static rules without a server or a screen. selectRows filters channel
 * entries by a case-insensitive name substring and an optional server. ChannelNameComparator
 * orders entries by name, ignoring case, in either direction. Entries are built directly, and
 * names() turns each result into a list of names for comparison.
 */
package com.zendavel.qvr.camera;

import static org.junit.Assert.assertEquals;

import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The camera list's own rules: name and server filter and the name sort. */
@RunWith(RobolectricTestRunner.class)
public class CameraListRulesTest {

    private static QVRChannelEntry channel(String server, int order, String name) {
        return new QVRChannelEntry(server, order, name);
    }

    private static List<String> names(List<QVRChannelEntry> list) {
        List<String> out = new ArrayList<>();
        for (QVRChannelEntry c : list) out.add(c.getChannelName());
        return out;
    }

    @Test
    public void nameFilterIgnoresCaseAndServerFilterNarrows() {
        // The trailing null entry checks that selectRows skips nulls. That is why an empty filter
        // yields three rows, not four.
        List<QVRChannelEntry> source = Arrays.asList(channel("A", 1, "Main Gate"), channel("A", 2, "Lobby"),
                channel("B", 3, "Back GATE"), null);
        // With a null server, "gate" matches "Main Gate" and "Back GATE" whatever their case, and
        // they keep their source order.
        assertEquals(Arrays.asList("Main Gate", "Back GATE"),
                names(CameraRecyclerViewAdapter.selectRows(source, -1, "gate", null)));
        assertEquals(Arrays.asList("Back GATE"), names(CameraRecyclerViewAdapter.selectRows(source, -1, "gate", "B")));
        assertEquals(3, CameraRecyclerViewAdapter.selectRows(source, -1, "", null).size());
        assertEquals(0, CameraRecyclerViewAdapter.selectRows(source, -1, "roof", null).size());
    }

    @Test
    public void nameSortIsCaseInsensitiveBothWays() {
        List<QVRChannelEntry> list = new ArrayList<>(Arrays.asList(channel("A", 1, "lobby"), channel("A", 2, "Dock"),
                channel("A", 3, "Main Gate")));
        list.sort(new CameraRecyclerViewAdapter.ChannelNameComparator(true));
        // Ascending order ignores case: "Dock" < "lobby" < "Main Gate". Plain String order would
        // put "lobby" last, because lower-case letters sort after upper-case ones.
        assertEquals(Arrays.asList("Dock", "lobby", "Main Gate"), names(list));
        list.sort(new CameraRecyclerViewAdapter.ChannelNameComparator(false));
        // With false, the same comparison runs in reverse.
        assertEquals(Arrays.asList("Main Gate", "lobby", "Dock"), names(list));
    }
}
