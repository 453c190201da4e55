/*
 * Shows on a month calendar the days that have recordings for one channel. queryChannelTimeline
 * clears the old marks and asks the shared service manager for three kinds of recording days.
 * Replies come to notifyServerUpdate as type 80 lists. Those replies are sorted into three maps
 * keyed by time, and renewEvent redraws every mark from all three maps. updateEvent must be called
 * with true before replies are received.
 */
package com.zendavel.qvr.uicomponent;

import android.content.Context;
import android.util.AttributeSet;

import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.github.sundeepk.compactcalendarview.domain.Event;
import com.zendavel.qvr.service.QVRServiceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class QVRCalendarView extends CompactCalendarView implements QVRServiceManager.QVRServiceManagerNotifyInterface {
    /**
     * One service manager shared by every instance of this view.
     */
    protected static QVRServiceManager mQVRServiceManager = QVRServiceManager.getInstance();
    Map<String, RecBlock> mMapNormalRecList = new HashMap<>();
    Map<String, RecBlock> mMapAlarmRecList = new HashMap<>();
    Map<String, RecBlock> mMapEdgeRecList = new HashMap<>();

    public QVRCalendarView(Context context) {
        super(context);
    }

    public QVRCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QVRCalendarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Scrolls the calendar to the month before the shown one. */
    public void showPreviousMonth() {
        scrollLeft();
    }

    /** Scrolls the calendar to the month after the shown one. */
    public void showNextMonth() {
        scrollRight();
    }

    /**
     * Registering for notify type 80 is what lets notifyServerUpdate receive recording-day lists;
     * false stops them.
     */
    public void updateEvent(boolean hasEvent) {
        if(hasEvent)
            mQVRServiceManager.registerListener(this, 80);
        else
            mQVRServiceManager.unregisterListener(this);
    }
    /**
     * Clears the maps and the calendar first, so marks from a previous channel or range never mix
     * with the new results.
     */
    public void queryChannelTimeline(String channelGuid, long timeStampStart, long timeStampEnd) {
        mMapNormalRecList.clear();
        mMapAlarmRecList.clear();
        mMapEdgeRecList.clear();
        renewEvent();
        // The three queries differ only in the last argument. notifyServerUpdate files type 4 as
        // normal and 16 as edge, and type 1 falls into the alarm map.
        mQVRServiceManager.queryChannelRecDays(channelGuid, timeStampStart, timeStampEnd, 4 );
        mQVRServiceManager.queryChannelRecDays(channelGuid, timeStampStart, timeStampEnd, 1 );
        mQVRServiceManager.queryChannelRecDays(channelGuid, timeStampStart, timeStampEnd, 16 );
    }

    @Override
    public void notifyServerUpdate(final int notifyType, final Object notifyData, String filter) {
        if (notifyType == 80) {
            try {
                // Assumes type 80 data is a list of RecBlock; anything else throws and is only
                // logged.
                ArrayList<RecBlock> recBlockArrayList = ((ArrayList<RecBlock>) notifyData);
                if (recBlockArrayList.size() == 0) {
                    return;
                }

                // type 4: normal, type 16: edge, other: alarm
                for (RecBlock rec : recBlockArrayList) {
                    // Blocks are keyed by time, so a later block with the same time replaces the
                    // earlier one. The maps are cleared when a new timeline is queried.
                    if (rec.getType() == 4)
                        mMapNormalRecList.put(String.valueOf(rec.getTime()), rec);
                    else if (rec.getType() == 16)
                        mMapEdgeRecList.put(String.valueOf(rec.getTime()), rec);
                    else
                        mMapAlarmRecList.put(String.valueOf(rec.getTime()), rec);
                }
                // Rebuilds the whole calendar, not just the new blocks, so each reply redraws all
                // three maps.
                renewEvent();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Gathers one Event per stored block, taking its colour and time, from the normal, alarm and
     * edge maps in that order. It then replaces everything shown. Empty maps leave a blank
     * calendar.
     */
    public void renewEvent()     {
        try {
            ArrayList<Event> listEvent = new ArrayList<Event>();

            for (Map.Entry<String, RecBlock> entry : mMapNormalRecList.entrySet()) {
                listEvent.add(new Event(entry.getValue().getColor(), entry.getValue().getTime()));
            }

            for (Map.Entry<String, RecBlock> entry : mMapAlarmRecList.entrySet()) {
                listEvent.add(new Event(entry.getValue().getColor(), entry.getValue().getTime()));
            }

            for (Map.Entry<String, RecBlock> entry : mMapEdgeRecList.entrySet()) {
                listEvent.add(new Event(entry.getValue().getColor(), entry.getValue().getTime()));
            }

            removeAllEvents();
            addEvents(listEvent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
