package com.zendavel.qvr.multiserver;

import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Queues servers that need two-step verification and presents them one at a
 * time: the next entry is only shown after the presenter reports the current
 * one as finished.
 */
public final class TwoStepVerificationQueueManager {

    private static final String TAG = "[TwoStepVerificationQueueManager] ";

    private final Deque<Pending> pending = new ArrayDeque<>();
    /**
     * True from taking an entry until the presenter calls onFinished, so at most one verification
     * is on screen at a time.
     */
    private boolean processing = false;
    private Presenter presenter;

    /** Shows the verification for a server and runs {@code onFinished} when done. */
    public interface Presenter {
        void present(QCL_Server server, Verification verification, Runnable onFinished);
    }

    /** Receives the result of a queued verification. */
    public interface Verification {
        void onResult(String resultData);
    }

    private static final class Pending {
        final QCL_Server server;
        final Verification verification;

        Pending(QCL_Server server, Verification verification) {
            this.server = server;
            this.verification = verification;
        }
    }

    public void setPresenter(Presenter presenter) {
        this.presenter = presenter;
        if (presenter != null) {
            tryDrain();
        }
    }

    /**
     * Enqueue 2SV continuation for {@code server}.
     */
    public void enqueue(QCL_Server server, Verification verification) {
        DebugLog.log(TAG + "enqueue 2SV for " + safeName(server));
        // Entries are kept in arrival order; enqueue does nothing else if something is already
        // being presented or no presenter is set.
        pending.add(new Pending(server, verification));
        tryDrain();
    }

    public int pendingCount() {
        return pending.size();
    }

    private void tryDrain() {
        // With no presenter, entries wait in the queue until setPresenter supplies a non-null one.
        if (processing || pending.isEmpty() || presenter == null) {
            return;
        }
        processing = true;
        // The entry leaves the queue before it is presented, so pendingCount does not include the
        // one on screen.
        Pending next = pending.pollFirst();
        DebugLog.log(TAG + "present 2SV " + safeName(next.server));
        presenter.present(next.server, next.verification, () -> {
            // The flag must be cleared before tryDrain, or the next entry is never taken. If the
            // presenter never runs onFinished, the queue stays blocked.
            processing = false;
            tryDrain();
        });
    }

    private static String safeName(QCL_Server server) {
        // Falls back to the unique ID when the name is missing, and to "?" when there is no server
        // at all.
        if (server == null || server.getName() == null) {
            return server != null ? server.getUniqueID() : "?";
        }
        return server.getName();
    }
}
