/*
 * Collapses repeats of the same event into one list entry and writes the run length into
 * mergeCount. fold walks its input from the end, which for the adapter's newest-first list means
 * oldest first, and keeps its output newest first. For each entry, indexToFoldInto searches the
 * output for a matching earlier entry using isSameOccurrence and argsEqual.
 */
package com.zendavel.qvr.log;

import com.zendavel.qvr.qtshttp.qvrstation.QVREventEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Folding: consecutive events of the same (channelGuid, event_id, args)
 * within 15s collapse into one row. The most recent in the run becomes
 * the survivor, carrying the run's length in mergeCount.
 */
public final class SurveillanceEventFolder {

    public static final long WINDOW_MS = 15_000;

    private SurveillanceEventFolder() {}

    public static List<QVREventEntry> fold(List<QVREventEntry> events) {
        return fold(events, WINDOW_MS);
    }

    /**
     * Every non-null entry is first reset to a count of 1, since entries are changed in place and
     * reused across calls. Lists with fewer than two entries come back as a copy with nulls kept;
     * longer lists drop nulls.
     */
    static List<QVREventEntry> fold(List<QVREventEntry> events, long windowMs) {
        if (events == null) return new ArrayList<>();
        for (QVREventEntry e : events) {
            if (e != null) e.mergeCount = 1;
        }
        if (events.size() < 2) return new ArrayList<>(events);

        List<QVREventEntry> out = new ArrayList<>(events.size());
        for (int i = events.size() - 1; i >= 0; i--) {
            QVREventEntry ev = events.get(i);
            if (ev == null) continue;

            int foldIdx = indexToFoldInto(out, ev, windowMs);
            if (foldIdx < 0) {
                out.add(0, ev);
            } else {
                // The window chains from the latest member of a run. Entries at 0s, 10s and 20s
                // fold into the 20s entry with mergeCount 3, even though the first and last are
                // 20s apart.
                QVREventEntry survivor = out.remove(foldIdx);
                ev.mergeCount = survivor.mergeCount + 1;
                out.add(0, ev);
            }
        }
        return out;
    }

    /**
     * Scans stored newest first and stops once the gap exceeds the window, which relies on stored
     * staying newest first. Stored entries newer than ev give a negative gap and are skipped.
     */
    private static int indexToFoldInto(List<QVREventEntry> stored, QVREventEntry ev, long windowMs) {
        long evTs = ev.GetEventTime();
        for (int i = 0; i < stored.size(); i++) {
            QVREventEntry other = stored.get(i);
            long delta = evTs - other.GetEventTime();
            if (delta > windowMs) break;
            if (delta < 0) continue;
            if (isSameOccurrence(other, ev)) return i;
        }
        return -1;
    }

    private static boolean isSameOccurrence(QVREventEntry a, QVREventEntry b) {
        String ga = a.getRawChannelGuid();
        if (ga == null || !ga.equals(b.getRawChannelGuid())) return false;
        Integer ia = a.getEventId();
        if (ia == null || !ia.equals(b.getEventId())) return false;
        return argsEqual(a.getArgs(), b.getArgs());
    }

    /**
     * Compares elements by String.valueOf, so 1 and "1" match, and a null list equals an empty
     * one.
     */
    private static boolean argsEqual(List<Object> a, List<Object> b) {
        int sa = a != null ? a.size() : 0;
        int sb = b != null ? b.size() : 0;
        if (sa != sb) return false;
        for (int i = 0; i < sa; i++) {
            Object oa = a.get(i), ob = b.get(i);
            if (!Objects.equals(String.valueOf(oa), String.valueOf(ob))) return false;
        }
        return true;
    }
}
