package com.zendavel.qvr.face.search;

import com.zendavel.qvr.async.QVRRequest;
import com.zendavel.qvr.async.QVRRequestCallback;
import com.zendavel.qvr.common.QVRStationAPI;
import com.zendavel.qvr.face.FaceChannelScope;
import com.zendavel.qvr.qvrasynctask.QueryAiTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fans one face-search query out to every face-capable server and merges the
 * results into a single time-sorted list.
 * <p>
 * The channel scope is resolved per server through {@link FaceChannelScope}; a
 * server with no scope is skipped. Each hit row is tagged with its source server
 * under {@link #META_KEY_SERVER_IDENTIFIER}.
 */
public final class MultiServerFaceSearchCoordinator {

    /** A queryable server. */
    public interface ServerHandle {
        String serverIdentifier();
        QVRStationAPI stationAPI();
        boolean isSupportFaceRecognition();        // only capable servers are queried
    }

    /** How the merged result is delivered. */
    public interface Callback {
        void onNoEligibleServers();                // no face-capable server to query
        void onMergedResults(List<Map<String, Object>> results); // time-desc; each row carries META_KEY_SERVER_IDENTIFIER
    }

    /** Per-result attribution key: which server a hit came from. */
    public static final String META_KEY_SERVER_IDENTIFIER = "_face_server_id";

    /** Time-descending: latest first. */
    private static final Comparator<Map<String, Object>> BY_TIME_DESC = new Comparator<Map<String, Object>>() {
        @Override
        public int compare(Map<String, Object> a, Map<String, Object> b) {
            // The arguments are reversed (b before a) so the latest rows sort first.
            return Long.compare(FaceSearchTimestamps.readMs(b), FaceSearchTimestamps.readMs(a));
        }
    };

    private final List<ServerHandle> mServers;
    private final List<Map<String, Object>> mMerged =
            Collections.synchronizedList(new ArrayList<Map<String, Object>>()); // worker threads append
    private final AtomicInteger mPending = new AtomicInteger();
    private Callback mCallback;
    /**
     * The flag is never cleared, so an instance runs at most one search and the next search needs
     * a new instance.
     */
    private boolean mDispatched;                        // a second search is ignored

    public MultiServerFaceSearchCoordinator(List<? extends ServerHandle> servers) {
        // The caller's list is copied, so later changes to it do not affect dispatch.
        mServers = new ArrayList<>(servers);
    }

    /** The servers {@link #search} would dispatch to (non-null and face-capable). */
    public List<ServerHandle> filterFaceCapable() {
        List<ServerHandle> capable = new ArrayList<>();
        for (ServerHandle s : mServers) {
            if (s != null && s.isSupportFaceRecognition()) {
                capable.add(s);
            }
        }
        return capable;
    }

    /**
     * Fan the query out and deliver a single merged, time-sorted list via {@code callback}.
     * Every server — skipped, completed or failed — counts down, so the merge fires once
     * all have finished.
     */
    public void search(final FaceSearchSettings settings, long timeStart, long timeEnd, final Callback callback) {
        // Single-shot: the pending count and merged rows are per request.
        if (mDispatched) {
            return;
        }
        mDispatched = true;
        mCallback = callback;
        List<ServerHandle> capable = filterFaceCapable();
        if (capable.isEmpty()) {
            // The callback is cleared before notifying, so no merged delivery can follow this one.
            mCallback = null;
            callback.onNoEligibleServers();
            return;
        }
        // The count covers every capable server before any dispatch, so an early completion cannot
        // reach zero while servers remain undispatched.
        mPending.set(capable.size());

        for (final ServerHandle server : capable) {
            final String identifier = server.serverIdentifier();
            // Only a null scope skips the server. An empty list is still dispatched, and the
            // builder then sends no channel filter.
            ArrayList<String> channelGuids = FaceChannelScope.scopeForSelection(identifier, settings.selectedChannelGuids);
            if (channelGuids == null) {
                // No scope for this server: skip it, but still count down.
                if (mPending.decrementAndGet() == 0) {
                    deliverMerged();
                }
                continue;
            }
            Map<String, Object> params = FaceQueryBuilder.build(settings, timeStart, timeEnd, channelGuids);
            try {
                new QueryAiTask(server.stationAPI(), params, new QVRRequestCallback() {
                    @Override
                    public void notifyTaskComplete(QVRRequest<?> req) {
                        // Rows are absorbed before the decrement, so this server's hits are in
                        // mMerged before the final countdown triggers delivery.
                        absorb(identifier, req);
                        if (mPending.decrementAndGet() == 0) {
                            deliverMerged();
                        }
                    }
                }).execute();
            } catch (Exception e) {
                // Dispatch failed: count down so the merge does not hang.
                if (mPending.decrementAndGet() == 0) {
                    deliverMerged();
                }
            }
        }
    }

    /** Appends the hit rows ({@code extra.metadatalist}) of one response, tagged with their server. */
    private void absorb(String identifier, QVRRequest<?> req) {
        if (!(req instanceof QueryAiTask)) {
            return;
        }
        // A null or malformed result adds no rows, but the caller still counts the server down.
        Map<String, Object> result = ((QueryAiTask) req).getResult();
        Object extra = result != null ? result.get("extra") : null;
        Object metadatalist = (extra instanceof Map) ? ((Map<?, ?>) extra).get("metadatalist") : null;
        if (!(metadatalist instanceof List)) {
            return;
        }
        for (Object o : (List<?>) metadatalist) {
            if (!(o instanceof Map)) {
                continue;
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> row = (Map<String, Object>) o;
            // The row is changed in place, and the identifier replaces any value already under
            // this key.
            row.put(META_KEY_SERVER_IDENTIFIER, identifier);   // per-result attribution
            mMerged.add(row);
        }
    }

    /** Sorts a snapshot of the merged rows in the background and delivers it once. */
    private void deliverMerged() {
        new QVRRequest<List<Map<String, Object>>>() {
            @Override
            protected List<Map<String, Object>> doWork() {
                List<Map<String, Object>> merged;
                // Copying under the list's own lock keeps a late append from breaking the
                // iteration.
                synchronized (mMerged) {
                    merged = new ArrayList<>(mMerged);
                }
                // Only the copy is sorted; mMerged keeps arrival order.
                Collections.sort(merged, BY_TIME_DESC);
                return merged;
            }

            @Override
            protected void onDone(List<Map<String, Object>> merged) {
                Callback cb = mCallback;   // read + clear together so delivery stays single-shot
                mCallback = null;
                if (cb != null) {
                    // A null from doWork is delivered as an empty list, so the callback never
                    // receives null.
                    cb.onMergedResults(merged != null ? merged : new ArrayList<Map<String, Object>>());
                }
            }
        }.execute();
    }
}
