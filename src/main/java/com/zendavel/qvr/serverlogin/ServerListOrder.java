package com.zendavel.qvr.serverlogin;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanmetro.common.library.datastruct.QCL_Server;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Persists the server-list ordering chosen by the user. Composed of:
 * <ul>
 *   <li>Pinned server uids (kept at the top of the list)</li>
 *   <li>Sort mode (last-opened / alpha asc / alpha desc)</li>
 * </ul>
 *
 * <p>Pure client-side; stored in the "server_list_order" SharedPreferences file.</p>
 */
public final class ServerListOrder {

    /** Default: keep the incoming list order (no explicit reorder). */
    public static final int SORT_LAST_OPENED = 0;

    /** Alphabetical ascending. Locale-aware. */
    public static final int SORT_NAME_ASC = 1;

    /** Alphabetical descending. Locale-aware. */
    public static final int SORT_NAME_DESC = 2;

    private static final String PREFS = "server_list_order";
    private static final String KEY_SORT_MODE = "sort_mode";
    private static final String KEY_PINNED_IDS = "pinned_server_ids";

    private ServerListOrder() {
        // static-only
    }

    private static SharedPreferences prefs(Context context) {
        // The application context is used, so callers holding different contexts all reach the
        // same preferences file.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static int getSortMode(Context context) {
        return prefs(context).getInt(KEY_SORT_MODE, SORT_LAST_OPENED);
    }

    public static void setSortMode(Context context, int mode) {
        prefs(context).edit().putInt(KEY_SORT_MODE, mode).apply();
    }

    public static Set<String> getPinnedIds(Context context) {
        // Copy so callers can mutate safely (Android contract is to NOT mutate the returned set).
        return new HashSet<>(prefs(context).getStringSet(KEY_PINNED_IDS, Collections.emptySet()));
    }

    public static boolean isPinned(Context context, String serverUid) {
        if (serverUid == null) return false;
        // This only reads the stored set and never mutates it, so no copy is needed here.
        Set<String> ids = prefs(context).getStringSet(KEY_PINNED_IDS, Collections.emptySet());
        return ids.contains(serverUid);
    }

    public static void setPinned(Context context, String serverUid, boolean pinned) {
        if (serverUid == null || serverUid.isEmpty()) return;
        // This edits the copy from getPinnedIds and stores it as a new set, so the set Android
        // returned is never modified.
        Set<String> ids = getPinnedIds(context);
        if (pinned) ids.add(serverUid);
        else ids.remove(serverUid);
        prefs(context).edit().putStringSet(KEY_PINNED_IDS, ids).apply();
    }

    /**
     * Unpins the deleted server so orphan entries don't accumulate.
     */
    public static void onServerDeleted(Context context, String serverUid) {
        // A null or empty uid is ignored by setPinned, so this does nothing for it.
        setPinned(context, serverUid, false);
    }

    /**
     * Apply the user's chosen order to the in-memory server list. The whole list is sorted by
     * the active sort mode first, then pinned servers are moved ahead of the rest, keeping the
     * sorted order within each group.
     */
    public static void apply(Context context, List<QCL_Server> servers) {
        apply(servers, getPinnedIds(context), getSortMode(context));
    }

    /** Testable seam: pure reorder with explicit pin set + sort mode and no Android dependency. */
    static void apply(List<QCL_Server> servers, Set<String> pinnedIds, int mode) {
        // A null list, an empty list or a single entry has nothing to reorder.
        if (servers == null || servers.size() < 2) return;

        // Step 1 — apply sort to the whole list (only changes order for non-last-opened modes).
        if (mode == SORT_NAME_ASC || mode == SORT_NAME_DESC) {
            final Collator coll = Collator.getInstance();
            // SECONDARY strength ignores case but keeps accent differences, so "nas" and "NAS"
            // compare equal. Because Collections.sort is stable, equal names keep their incoming
            // order.
            coll.setStrength(Collator.SECONDARY);
            Comparator<QCL_Server> byName = (a, b) -> {
                // A null name sorts as the empty string. It comes first in ascending order and
                // last in descending order.
                String na = a.getName() != null ? a.getName() : "";
                String nb = b.getName() != null ? b.getName() : "";
                return coll.compare(na, nb);
            };
            Collections.sort(servers, mode == SORT_NAME_ASC ? byName : Collections.reverseOrder(byName));
        }

        // With no pins, the sorted order is final.
        if (pinnedIds == null || pinnedIds.isEmpty()) return;

        // Step 2 — stable partition: pinned first, non-pinned second. Preserves the post-sort
        // ordering within each partition.
        List<QCL_Server> pinned = new ArrayList<>();
        List<QCL_Server> rest = new ArrayList<>();
        for (QCL_Server s : servers) {
            // Null entries are kept and go into the non-pinned group.
            if (s != null && pinnedIds.contains(s.getUniqueID())) pinned.add(s);
            else rest.add(s);
        }
        // The list is rewritten in place so the caller's list reference sees the new order. The
        // list must therefore be mutable.
        servers.clear();
        servers.addAll(pinned);
        servers.addAll(rest);
    }
}
