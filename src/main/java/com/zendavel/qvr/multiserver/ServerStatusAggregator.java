package com.zendavel.qvr.multiserver;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.zendavel.qvr.center.CenterAutonomy;
import com.zendavel.qvr.center.CenterSessionStore;
import com.zendavel.qvr.center.CenterTopology;
import com.zendavel.qvr.service.QVRServiceManager;
import com.zendavel.qvr.service.ServerConnectionContext;

import java.util.List;
import java.util.function.Predicate;

/**
 * Tally of server statuses for the summary bar.
 *
 * <p>Counts each {@link ServerConnectionContext} the manager holds,
 * bucketed by its {@link ServerConnectionContext.ConnectionState}.
 * In a Center session the autonomies are counted by health instead.</p>
 *
 * <h3>Bucket mapping</h3>
 * <ul>
 *   <li>{@code CONNECTED} → {@link Snapshot#available}</li>
 *   <li>{@code RECONNECTING} • {@code CONNECTING} with a session
 *       attached → {@link Snapshot#reconnecting}</li>
 *   <li>{@code DISCONNECTED} • {@code ERROR} with a session
 *       → {@link Snapshot#unavailable}</li>
 *   <li>Pre-session states ({@code IDLE}, {@code CONNECTING}
 *       without session) are not counted.</li>
 * </ul>
 */
public final class ServerStatusAggregator {

    public static final class Snapshot {
        public static final Snapshot EMPTY = new Snapshot(0, 0, 0, 0, 0);

        public final int available;
        public final int unavailable;
        public final int reconnecting;
        // Center-only transient columns. Always 0 outside a Center session.
        public final int updating;
        public final int checking;

        public Snapshot(int available, int unavailable, int reconnecting, int updating, int checking) {
            this.available = available;
            this.unavailable = unavailable;
            this.reconnecting = reconnecting;
            this.updating = updating;
            this.checking = checking;
        }
    }

    private final MutableLiveData<Snapshot> liveData = new MutableLiveData<>(Snapshot.EMPTY);

    public LiveData<Snapshot> getLiveData() {
        return liveData;
    }

    /** Re-tally and post the result to {@link #getLiveData()}. */
    public void refresh() {
        liveData.postValue(computeSnapshot());
    }

    /**
     * Tally the current state. Pure function over current state; does not
     * depend on having observed it before.
     */
    public static Snapshot computeSnapshot() {
        // Center session: bucket by Center autonomy health instead of the
        // connection-state rules.
        if (CenterSessionStore.isLoggedIn()) {
            return computeCenterSnapshot();
        }
        int available = 0;
        int unavailable = 0;
        int reconnecting = 0;
        for (ServerConnectionContext ctx : QVRServiceManager.getInstance().getAllServerContexts()) {
            ServerConnectionContext.ConnectionState state = ctx.getState();
            boolean hasSession = ctx.getSession() != null;
            switch (classify(state, hasSession)) {
                case AVAILABLE:     available++;    break;
                case UNAVAILABLE:   unavailable++;  break;
                case RECONNECTING:  reconnecting++; break;
                case NONE:
                default:
                    break; // pre-session states intentionally uncounted
            }
        }
        return new Snapshot(available, unavailable, reconnecting, 0, 0);
    }

    /** Which Snapshot column a {@code (state, hasSession)} pair lands in. */
    enum Bucket { AVAILABLE, UNAVAILABLE, RECONNECTING, NONE }

    /**
     * Pure rule that decides which Snapshot bucket a connection state
     * counts toward.
     *
     * <ul>
     *   <li>{@code CONNECTED} → {@link Bucket#AVAILABLE}</li>
     *   <li>{@code RECONNECTING} → {@link Bucket#RECONNECTING}</li>
     *   <li>{@code CONNECTING} with session → {@link Bucket#RECONNECTING};
     *       without a session {@link Bucket#NONE}</li>
     *   <li>{@code DISCONNECTED} / {@code ERROR} with session →
     *       {@link Bucket#UNAVAILABLE}; without a session {@link Bucket#NONE}</li>
     *   <li>{@code IDLE} and any other case → {@link Bucket#NONE}</li>
     * </ul>
     */
    static Bucket classify(ServerConnectionContext.ConnectionState state, boolean hasSession) {
        switch (state) {
            case CONNECTED:
                return Bucket.AVAILABLE;
            case RECONNECTING:
                return Bucket.RECONNECTING;
            case CONNECTING:
                return hasSession ? Bucket.RECONNECTING : Bucket.NONE;
            case DISCONNECTED:
            case ERROR:
                return hasSession ? Bucket.UNAVAILABLE : Bucket.NONE;
            case IDLE:
            default:
                return Bucket.NONE;
        }
    }

    /**
     * Center-mode tally: every supported autonomy is classified by its Center health:
     * <ul>
     *   <li>{@code available}   = AVAILABLE + WARNING,</li>
     *   <li>{@code unavailable} = every other health state,</li>
     *   <li>{@code reconnecting} = 0,</li>
     *   <li>{@code updating}    = UPDATING,</li>
     *   <li>{@code checking}    = CHECKING.</li>
     * </ul>
     * Unsupported autonomies are uncounted.
     */
    private static Snapshot computeCenterSnapshot() {
        return classifyCenterAutonomies(CenterTopology.getAutonomyList(),
                CenterTopology::isAutonomyOffline);
    }

    /**
     * Pure classifier behind {@link #computeCenterSnapshot()}: bucket a list of autonomies
     * by health, with the offline check injected as a predicate. Unsupported autonomies
     * are uncounted.
     */
    static Snapshot classifyCenterAutonomies(List<CenterAutonomy> autonomies,
                                             Predicate<String> isOffline) {
        int available = 0, unavailable = 0, updating = 0, checking = 0;
        for (CenterAutonomy ca : autonomies) {
            if (ca == null || !ca.isSupported()) continue;
            String key = ca.key();
            boolean offline = isOffline.test(key);
            switch (CenterAutonomy.classifyHealth(ca.healthStatus, offline, false)) {
                case CHECKING:   checking++;     break;
                case UPDATING:   updating++;     break;
                case AVAILABLE:
                case WARNING:     available++;   break;
                default:           unavailable++; break;
            }
        }
        return new Snapshot(available, unavailable, 0, updating, checking);
    }
}
