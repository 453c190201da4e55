package com.zendavel.qvr.singleview;

import static org.junit.Assert.assertEquals;

import com.zendavel.qvr.singleview.base.FlexSeerBarViewV2;
import com.zendavel.qvr.uicomponent.RecBlock;
import com.zendavel.qvr.uicomponent.RecBlockRange;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * Previous/next event on the playback timeline: the nearest event of any recording type, normal
 * recording and other channels' records skipped, the block under the pointer not returned again.
 */
@RunWith(RobolectricTestRunner.class)
public class TimelineEventTest {

    @Test
    public void nextAndPreviousEventAreTheNearestOfAnyType() {
        String guid = "CH-1";
        long t = 1_700_000_000L; // seconds
        FlexSeerBarViewV2 bar = new FlexSeerBarViewV2(RuntimeEnvironment.getApplication());
        bar.setChannelGUID(guid);
        ArrayList<RecBlockRange> records = new ArrayList<>();
        records.add(new RecBlockRange(guid, 0, t - 3600, t + 3600, RecBlock.Recording_Type_Regular_Recording));
        records.add(new RecBlockRange(guid, 0, t - 50, t + 10, RecBlock.Recording_Type_Alarm_Recording));
        records.add(new RecBlockRange(guid, 0, t + 300, t + 400, RecBlock.Recording_Type_Alarm_Recording));
        records.add(new RecBlockRange(guid, 0, t + 60, t + 90, RecBlock.Recording_Type_Edge_Recording));
        records.add(new RecBlockRange(guid, 0, t - 900, t - 800, RecBlock.Recording_Type_Edge_Recording));
        records.add(new RecBlockRange(guid, 0, t - 400, t - 390, RecBlock.Recording_Type_Alarm_Recording));
        records.add(new RecBlockRange("CH-2", 0, t + 20, t + 30, RecBlock.Recording_Type_Alarm_Recording));
        bar.setArrayListRecord(records);
        bar.setPosition(t * 1000);

        assertEquals((t + 60) * 1000, bar.getEventTime(true));
        assertEquals((t - 400) * 1000, bar.getEventTime(false));
    }
}
