package com.zendavel.qvr.face.nats;

import io.nats.client.Connection;
import io.nats.client.Dispatcher;
import io.nats.client.Message;
import io.nats.client.MessageHandler;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tracks the list of running IVA tasks and dispatches it to a listener.
 *
 * <ul>
 *   <li>{@code update.subject} — change notification. Each message triggers a
 *       fresh {@code show.subject} request.</li>
 *   <li>{@code show.subject} (request / reply) — returns
 *       {@code {"iva_info_list": [...]}}; both the initial fetch and every
 *       {@code update.subject}-triggered refresh go through here.</li>
 * </ul>
 */
public final class IvaServiceDiscovery {

    private static final String TAG = "IvaServiceDiscovery";

    /** Timeout for one {@code show.subject} request. */
    private static final Duration RPC_TIMEOUT = Duration.ofSeconds(15);

    private static final String UPDATE_SUBJECT = "update.subject";
    private static final String SHOW_SUBJECT = "show.subject";
    /** Payload sent with every {@code show.subject} request. */
    private static final String SHOW_PAYLOAD = "show subject";

    /**
     * Retries after a failed initial {@code show.subject} request, with a
     * fixed pause between attempts.
     */
    private static final int INITIAL_DISCOVERY_RETRIES = 2;
    /**
     * With 2 retries there are at most 3 attempts. The worst case blocks the caller for 3 × 15 s +
     * 2 × 1.5 s = 48 s.
     */
    private static final long RETRY_BACKOFF_MS = 1500L;

    /** Receives the parsed task list. */
    public interface Listener {
        void onServicesUpdated(List<IvaService> services);
    }

    private final Connection mConnection;
    private final Listener mListener;

    /**
     * Non-null exactly while started. start() and stop() use it as the started flag.
     */
    private Dispatcher mDispatcher;

    public IvaServiceDiscovery(Connection connection, Listener listener) {
        mConnection = connection;
        mListener = listener;
    }

    /** Open the {@code update.subject} subscription and run the initial
     * fetch (with retries) on the caller's thread. The listener gets the
     * populated task list via {@link Listener#onServicesUpdated}. */
    public void start() {
        // A second start() while started is a no-op, so no duplicate subscription is made.
        if (mDispatcher != null) return;

        mDispatcher = mConnection.createDispatcher(new MessageHandler() {
            @Override
            public void onMessage(Message msg) {
                // The update payload is ignored. Every notification refetches the full list.
                if (UPDATE_SUBJECT.equals(msg.getSubject())) {
                    // Runs on the dispatcher thread and blocks it for up to RPC_TIMEOUT, so later
                    // updates on this dispatcher wait.
                    requestServiceList();
                }
            }
        });
        // Subscribing before the initial fetch means a change announced during that fetch still
        // triggers a refresh.
        mDispatcher.subscribe(UPDATE_SUBJECT);

        requestServiceListWithRetry(INITIAL_DISCOVERY_RETRIES);
    }

    /** Initial-discovery wrapper that retries on failure. Runs on the
     * caller's thread and sleeps between attempts. */
    private void requestServiceListWithRetry(int retriesRemaining) {
        // Success only means a reply arrived. An unreadable reply still counts and delivers an
        // empty list.
        if (requestServiceList()) return;
        if (retriesRemaining <= 0) {
            android.util.Log.w(TAG, "show.subject discovery gave up after "
                    + "all retries");
            return;
        }
        android.util.Log.d(TAG, "show.subject retrying, attempts left="
                + retriesRemaining);
        try {
            Thread.sleep(RETRY_BACKOFF_MS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and stops retrying.
            Thread.currentThread().interrupt();
            return;
        }
        requestServiceListWithRetry(retriesRemaining - 1);
    }

    /** Close the subscription. Safe to call before {@link #start()}. */
    public void stop() {
        if (mDispatcher == null) return;
        try {
            mConnection.closeDispatcher(mDispatcher);
        } catch (Exception e) {
            android.util.Log.w(TAG, "closeDispatcher failed", e);
        }
        // Cleared even when closing failed, so a later start() can create a fresh dispatcher.
        mDispatcher = null;
    }

    /**
     * Issue a one-shot {@code show.subject} request and dispatch the result
     * to the listener.
     *
     * @return true when a reply arrived within {@link #RPC_TIMEOUT},
     *         false otherwise. */
    public boolean requestServiceList() {
        try {
            Message reply = mConnection.request(SHOW_SUBJECT,
                    SHOW_PAYLOAD.getBytes(StandardCharsets.UTF_8),
                    RPC_TIMEOUT);
            // A null reply is treated as a timeout.
            if (reply == null) {
                android.util.Log.w(TAG, "show.subject timed out after " + RPC_TIMEOUT);
                return false;
            }
            // decode() never throws. A malformed payload reaches the listener as an empty list.
            List<IvaService> services = decode(reply.getData());
            // A listener exception is logged and swallowed, so a delivered reply still returns
            // true and does not trigger retries.
            try {
                mListener.onServicesUpdated(services);
            } catch (Throwable t) {
                android.util.Log.w(TAG, "onServicesUpdated listener threw", t);
            }
            return true;
        } catch (InterruptedException e) {
            // Restore the interrupt flag so the retry loop bails out.
            Thread.currentThread().interrupt();
            return false;
        } catch (Throwable t) {
            android.util.Log.w(TAG, "show.subject request failed", t);
            return false;
        }
    }

    private static List<IvaService> decode(byte[] data) {
        List<IvaService> result = new ArrayList<>();
        // A null or empty payload yields an empty list, not null.
        if (data == null || data.length == 0) return result;
        try {
            JSONObject root = new JSONObject(
                    new String(data, StandardCharsets.UTF_8));
            JSONArray tasks = root.optJSONArray("iva_info_list");
            if (tasks == null) return result;
            for (int i = 0; i < tasks.length(); i++) {
                JSONObject item = tasks.optJSONObject(i);
                // Non-object array items are skipped, and entries parse() rejects are dropped.
                if (item == null) continue;
                IvaService svc = IvaService.parse(item);
                if (svc != null) result.add(svc);
            }
        } catch (Throwable t) {
            // Entries added before the failure are still returned.
            android.util.Log.w(TAG, "decode iva_info_list failed", t);
        }
        return result;
    }
}
