package com.zendavel.qvr.center;

import com.zendavel.qvr.qtshttp.qvrstation.QVREventEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * In-memory QVR Pro Center event buffer holding the newest {@value #MAX_EVENTS}
 * events, deduplicated by log id and event time.
 */
public final class CenterEventLog {

    private static final int MAX_EVENTS = 200;
    /**
     * Guarded by the class lock. Every access goes through a synchronized method.
     */
    private static final ArrayList<QVREventEntry> sBuffer = new ArrayList<>();

    private static final Comparator<QVREventEntry> NEWEST_FIRST = (a, b) -> Long.compare(b.GetEventTime(), a.GetEventTime());

    private CenterEventLog() {}

    public static synchronized void add(List<QVREventEntry> events) {
        if (events == null || events.isEmpty()) return;

        for (QVREventEntry entry : events) {
            if (entry == null) continue;
            boolean duplicate = false;
            for (QVREventEntry existing : sBuffer) {
                // Entries are the same only when both log id and event time match.
                if (existing.GetLogId() == entry.GetLogId() && existing.GetEventTime() == entry.GetEventTime()) {
                    duplicate = true;
                    break;
                }
            }
            // Added at once, so duplicates within the same incoming list are caught too.
            if (!duplicate) sBuffer.add(entry);
        }

        // Newest first; the sort is stable, so equal times keep their order. The trim that follows
        // drops the oldest beyond 200.
        Collections.sort(sBuffer, NEWEST_FIRST);

        // Keep only the newest MAX_EVENTS entries.
        while (sBuffer.size() > MAX_EVENTS) sBuffer.remove(sBuffer.size() - 1);
    }

    /** Returns a defensive copy of the buffer. Entries themselves are shared. */
    public static synchronized ArrayList<QVREventEntry> snapshot() {
        return new ArrayList<>(sBuffer);
    }

    public static synchronized void clear() {
        sBuffer.clear();
    }
}
