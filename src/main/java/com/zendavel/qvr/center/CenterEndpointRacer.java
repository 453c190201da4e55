package com.zendavel.qvr.center;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.QtsHttpConnection;
import com.zendavel.qdk.qtshttp.QtsHttpResponse;
import com.zendavel.qdk.qtshttp.QtsHttpSession;
import com.zendavel.qvr.common.CommonFunctions;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

import java.net.URI;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Races the DIRECT and PROXY arms of a QVR Pro Center autonomy on its
 * {@code qvrentry} probe and publishes the winner to {@link CenterEndpointCache}.
 *
 * <p>Both arms probe in parallel. A DIRECT success within
 * {@link #DIRECT_PRIORITY_WINDOW_MS} wins outright. Otherwise a PROXY success is
 * published; a DIRECT success arriving later still publishes DIRECT over it.
 * When PROXY fails too, the race waits for DIRECT up to its own timeout.</p>
 */
public final class CenterEndpointRacer {

    private static final String TAG = "CenterEndpointRacer: ";

    /** DIRECT wins on any success inside this window. */
    private static final int DIRECT_PRIORITY_WINDOW_MS = 15_000;

    /**
     * runRace's three waits sum to 15 + 15 + 35 = 65 s. Each arm's HTTP timeout usually releases
     * its latch sooner.
     */
    private static final int TIMEOUT_MS = 35_000;
    private static final int TIMEOUT_MS_DIRECT = TIMEOUT_MS;
    private static final int TIMEOUT_MS_PROXY = DIRECT_PRIORITY_WINDOW_MS;

    /** Daemon thread pool for the race legs (up to 32 threads, idle ones exit after 30 s). */
    private static final ExecutorService RACE_EXECUTOR = new ThreadPoolExecutor(
            0, 32, 30, TimeUnit.SECONDS, new SynchronousQueue<>(), r -> {
                Thread t = new Thread(r, "CenterEndpointRacer");
                // Daemon, so an unfinished probe never keeps the JVM alive.
                t.setDaemon(true);
                return t;
            });

    private CenterEndpointRacer() {}

    /** The race verdict: the winning arm, its {@code qvrentry} body and latency. */
    public static final class Result {
        public final CenterEndpointOrigin origin;
        public final String body;
        public final long latencyMs;

        Result(CenterEndpointOrigin origin, String body, long latencyMs) {
            this.origin = origin;
            this.body = body;
            this.latencyMs = latencyMs;
        }
    }

    /**
     * Probes the autonomy's {@code qvrentry} and publishes the winning arm into
     * {@link CenterEndpointCache}. Races both arms when they are distinct and the
     * proxy applies; otherwise probes DIRECT alone.
     *
     * @return the winning arm, or {@code null} if neither answered
     */
    public static Result raceQvrEntry(QCL_Server server, CenterAutonomy autonomy) {
        if (server == null || autonomy == null || autonomy.key().isEmpty()) return null;
        // Falls back to DIRECT alone when the arms coincide, the proxy does not apply, or there is
        // no autonomyLid.
        if (!CenterEndpointOrigin.isRaceable(server, autonomy)
                || !CenterStreamUrls.isAutonomyProxyApplicable(server)
                || autonomy.autonomyLid == null || autonomy.autonomyLid.isEmpty()) {
            // No distinct proxy arm to race: probe DIRECT alone.
            return runSingle(server, autonomy, CenterEndpointOrigin.DIRECT);
        }
        return runRace(server, autonomy);
    }

    /** One probe of {@code origin}; publishes it as the winner on success. */
    private static Result runSingle(QCL_Server server, CenterAutonomy autonomy,
                                    CenterEndpointOrigin origin) {
        QtsHttpCancelController cancel = new QtsHttpCancelController();
        long start = System.nanoTime();
        String body = probe(server, autonomy, origin, cancel);
        long latency = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
        if (body == null) {
            DebugLog.log(TAG + String.format(Locale.US, "single-path miss autonomy=%s origin=%s after=%dms",
                    autonomy.autonomyId, origin, latency));
            return null;
        }
        // The prefix is stored before publishing, so a thread woken by the publish already finds
        // it.
        primeWebUiPrefixFromBody(autonomy, body);
        CenterEndpointCache.publish(autonomy.key(), origin);
        DebugLog.log(TAG + String.format(Locale.US, "single-path winner autonomy=%s origin=%s ms=%d",
                autonomy.autonomyId, origin, latency));
        return new Result(origin, body, latency);
    }

    /** Parallel DIRECT/PROXY probe (see the class doc). */
    private static Result runRace(QCL_Server server, CenterAutonomy autonomy) {
        final QtsHttpCancelController cancelDirect = new QtsHttpCancelController();
        final QtsHttpCancelController cancelProxy = new QtsHttpCancelController();
        final CountDownLatch directDone = new CountDownLatch(1);
        final CountDownLatch proxyDone = new CountDownLatch(1);
        // The main thread reads these references, not the latches, to decide. The latches only
        // signal completion.
        final AtomicReference<Result> directOk = new AtomicReference<>();
        final AtomicReference<Result> proxyOk = new AtomicReference<>();
        final AtomicReference<CenterEndpointOrigin> winner = new AtomicReference<>();
        final long raceStart = System.nanoTime();

        RACE_EXECUTOR.submit(() -> {
            // Catch Throwable so the latch is always counted down.
            try {
                String body = probe(server, autonomy, CenterEndpointOrigin.DIRECT, cancelDirect);
                if (body != null) {
                    long ms = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - raceStart);
                    directOk.set(new Result(CenterEndpointOrigin.DIRECT, body, ms));
                    primeWebUiPrefixFromBody(autonomy, body);
                    // An unconditional set lets DIRECT override PROXY. The main thread's
                    // compareAndSet(null, PROXY) then fails and skips publishing PROXY.
                    CenterEndpointOrigin prev = winner.getAndSet(CenterEndpointOrigin.DIRECT);
                    CenterEndpointCache.publish(autonomy.key(), CenterEndpointOrigin.DIRECT);
                    // prev == PROXY means DIRECT replaces an already published PROXY winner.
                    DebugLog.log(TAG + String.format(Locale.US, "winner autonomy=%s origin=DIRECT ms=%d%s",
                            autonomy.autonomyId, ms,
                            prev == CenterEndpointOrigin.PROXY
                                    ? " (late recovery — priority restored over PROXY)" : ""));
                    // DIRECT won; stop the proxy probe.
                    cancelProxy.setCancel();
                }
            } catch (Throwable e) {
                // Errors after a cancel are expected and are not logged.
                if (!cancelDirect.isCancelled()) {
                    DebugLog.log(TAG + "arm error autonomy=" + autonomy.autonomyId
                            + " origin=DIRECT " + e);
                }
            } finally {
                // Always counted down, so the main thread's await never sits out its full bound
                // after this leg ends.
                directDone.countDown();
            }
        });

        RACE_EXECUTOR.submit(() -> {
            try {
                String body = probe(server, autonomy, CenterEndpointOrigin.PROXY, cancelProxy);
                if (body != null) {
                    long ms = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - raceStart);
                    proxyOk.set(new Result(CenterEndpointOrigin.PROXY, body, ms));
                }
            } catch (Throwable e) {
                if (!cancelProxy.isCancelled()) {
                    DebugLog.log(TAG + "arm error autonomy=" + autonomy.autonomyId
                            + " origin=PROXY " + e);
                }
            } finally {
                proxyDone.countDown();
            }
        });

        try {
            // directFinished is false when DIRECT was still probing at 15 s.
            boolean directFinished = directDone.await(DIRECT_PRIORITY_WINDOW_MS, TimeUnit.MILLISECONDS);
            Result directNow = directOk.get();
            // DIRECT succeeded inside the window. It has already published itself and cancelled
            // PROXY.
            if (directNow != null) return directNow;

            // The await's return value is ignored; proxyOk alone decides.
            proxyDone.await(TIMEOUT_MS_PROXY, TimeUnit.MILLISECONDS);
            Result proxyNow = proxyOk.get();
            if (proxyNow != null) {
                // PROXY is published only if DIRECT has not claimed the win.
                if (winner.compareAndSet(null, CenterEndpointOrigin.PROXY)) {
                    primeWebUiPrefixFromBody(autonomy, proxyNow.body);
                    CenterEndpointCache.publish(autonomy.key(), CenterEndpointOrigin.PROXY);
                    DebugLog.log(TAG + String.format(Locale.US,
                            "winner autonomy=%s origin=PROXY ms=%d%s",
                            autonomy.autonomyId, proxyNow.latencyMs,
                            directFinished ? " (DIRECT failed)" : " (provisional — DIRECT still probing)"));
                }
                // DIRECT may have succeeded during the proxy wait. Prefer it.
                if (directOk.get() != null) return directOk.get();
                // DIRECT may still be running here and can later publish itself over PROXY.
                return proxyNow;
            }

            // No PROXY win — keep the direct leg alive to its own ceiling.
            directDone.await(TIMEOUT_MS_DIRECT, TimeUnit.MILLISECONDS);
            Result directLate = directOk.get();
            if (directLate == null) {
                // Both legs are cancelled so any probe still in flight stops.
                cancelDirect.setCancel();
                cancelProxy.setCancel();
                DebugLog.log(TAG + String.format(Locale.US,
                        "race fail autonomy=%s after=%dms (both probes failed)",
                        autonomy.autonomyId, TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - raceStart)));
            }
            // Null when neither arm produced a body.
            return directLate;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            cancelDirect.setCancel();
            cancelProxy.setCancel();
            // Interrupt status is restored. The best result so far is returned, DIRECT preferred.
            return directOk.get() != null ? directOk.get() : proxyOk.get();
        }
    }

    /** Reads {@code fw_web_ui_prefix} from the qvrentry body and stores it in
     *  {@link CenterTopology}; an unparseable body is ignored. */
    private static void primeWebUiPrefixFromBody(CenterAutonomy autonomy, String body) {
        if (autonomy == null || autonomy.key() == null || autonomy.key().isEmpty()) return;
        if (body == null || body.isEmpty()) return;
        try {
            Map<String, Object> json = CommonFunctions.jsonToMap(body);
            if (json == null) return;
            // Only a non-empty string is stored. Otherwise any previously stored prefix stays.
            String wui = CenterJson.asString(json.get("fw_web_ui_prefix"));
            if (wui != null && !wui.isEmpty()) {
                CenterTopology.setWebUiPrefix(autonomy.key(), wui);
            }
        } catch (Throwable t) {
            // best-effort: leave the prefix unset
        }
    }

    /** One probe of {@code autonomyOriginHttp(..,origin)+"/qvrentry"};
     *  returns the body on a non-empty response, else {@code null}. */
    private static String probe(QCL_Server server, CenterAutonomy autonomy,
                                CenterEndpointOrigin origin, QtsHttpCancelController cancel) {
        String url = CenterStreamUrls.autonomyOriginHttp(server, autonomy, origin)
                + "/qvrentry";
        // PROXY gets 15 s and DIRECT 35 s.
        int timeoutMs = origin == CenterEndpointOrigin.PROXY
                ? TIMEOUT_MS_PROXY : TIMEOUT_MS_DIRECT;
        try {
            QtsHttpSession session = CenterCgi.newSession(URI.create(url),
                    CenterAutonomy.trustKey(server, autonomy, origin), timeoutMs);
            QtsHttpResponse response = QtsHttpConnection.setRequest(session, url, cancel);
            String body = (response != null) ? response.getContent() : null;
            // The status code is not checked. Any non-empty body counts as a success, and an empty
            // one as a miss.
            return (body != null && !body.isEmpty()) ? body : null;
        } catch (Exception e) {
            if (!cancel.isCancelled()) {
                DebugLog.log(TAG + "probe error autonomy=" + autonomy.autonomyId
                        + " origin=" + origin + " " + e);
            }
            return null;
        }
    }
}
