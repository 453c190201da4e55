package com.zendavel.qvr.multiserver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Auto-login recovery queue.
 *
 * <p>Failed auto-logins are enqueued as {@link RestoreEntry} items and handed
 * to a {@link Presenter} one at a time. The next entry is only presented once
 * the current one has been dismissed, so modals appear sequentially rather
 * than stacked.
 */
public final class RestoreLoginQueueManager {

    private static final String TAG = "[RestoreLoginQueueManager] ";

    public enum Reason {
        MISSING_PASSWORD,
        QPKG_UNAVAILABLE,
    }

    /** Describes one entry sitting in the auto-login failure queue. */
    public static final class RestoreEntry {
        public final QCL_Server server;
        public final Reason reason;
        /** Optional detail. May be null. */
        @Nullable public final String detail;

        public RestoreEntry(@NonNull QCL_Server server,
                            @NonNull Reason reason,
                            @Nullable String detail) {
            this.server = server;
            this.reason = reason;
            this.detail = detail;
        }
    }

    /**
     * Callback the UI layer implements. {@code present} should display
     * the modal and invoke {@code onDismissed} once the user finishes
     * with this entry — the manager will then walk to the next entry in
     * the queue. {@code onDismissed} must be called exactly once,
     * otherwise the queue stalls.
     */
    public interface Presenter {
        void present(@NonNull RestoreEntry entry, @NonNull Runnable onDismissed);
    }

    /**
     * Entries are presented in FIFO order; processing is true while one entry is on screen and not
     * yet dismissed.
     */
    private final Deque<RestoreEntry> pending = new ArrayDeque<>();
    @Nullable private Presenter presenter;
    private boolean processing = false;

    /**
     * Passing null only stops new entries from being presented; an entry already shown still
     * finishes through its own callback.
     */
    public void setPresenter(@Nullable Presenter p) {
        this.presenter = p;
        if (p != null) tryDrain();
    }

    /**
     * Enqueue an auto-login failure. Safe to call before a presenter is
     * registered — entries pile up and drain once a presenter is set.
     * The optional {@code detail} string is carried on the entry; pass
     * {@code null} to omit.
     */
    public void enqueueLogin(@NonNull QCL_Server server, @NonNull Reason reason) {
        enqueueLogin(server, reason, null);
    }

    public void enqueueLogin(@NonNull QCL_Server server,
                             @NonNull Reason reason,
                             @Nullable String detail) {
        DebugLog.log(TAG + "enqueue " + reason + " " + safeName(server)
                + (detail != null ? " (" + detail + ")" : ""));
        pending.add(new RestoreEntry(server, reason, detail));
        tryDrain();
    }

    /**
     * Excludes the entry currently on screen, since it was already removed from the deque.
     */
    public int pendingCount() {
        return pending.size();
    }

    private void tryDrain() {
        // Keeps modals sequential: entries enqueued while one is showing, even from inside
        // present, just wait in the deque.
        if (processing) return;
        if (pending.isEmpty()) return;
        if (presenter == null) return;
        processing = true;
        RestoreEntry next = pending.pollFirst();
        DebugLog.log(TAG + "present " + next.reason + " " + safeName(next.server));
        // If the presenter calls this synchronously, draining recurses once per entry. A second
        // call while a later entry is showing clears processing, and two modals can then be shown
        // at once.
        presenter.present(next, () -> {
            processing = false;
            tryDrain();
        });
    }

    @NonNull
    private static String safeName(@Nullable QCL_Server s) {
        // Falls back to the unique ID when the name is null, and to "?" when there is no server.
        if (s == null) return "?";
        return s.getName() != null ? s.getName() : s.getUniqueID();
    }
}
