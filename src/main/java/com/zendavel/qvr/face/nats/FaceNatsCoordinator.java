/*
 * Connects to a NATS server through a ladder of fallbacks, starts IVA service discovery, and
 * caches each discovered service by task id. For each subscribed task it creates one dispatcher on
 * the event, optional live and ping subjects, and forwards parsed face results to the Listener. It
 * publishes application pings on subscribe, on server ping requests, on a fixed keepalive timer,
 * and after reconnect or return to the foreground. Connect, subscribe, unsubscribe, rebuild and
 * teardown all run in order on the single mIO thread, while the keepalive runs on mScheduler. A
 * CLOSED connection event tears the connection down, reconnects with the last parameters and
 * replays every task subscription.
 */
package com.zendavel.qvr.face.nats;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendavel.qvr.common.QVRStationAPI;
import com.zendavel.qvr.common.SensitiveUrlSanitizer;
import com.zendavel.qvr.face.model.FaceLiveResult;
import com.zendavel.qvr.qtshttp.qvrstation.QVRSourceData;

import io.nats.client.Connection;
import io.nats.client.ConnectionListener;
import io.nats.client.Dispatcher;
import io.nats.client.Message;
import io.nats.client.MessageHandler;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Single-owner coordinator for IVA NATS discovery and per-task subscriptions.
 *
 * <p>Owns one {@link IvaServiceDiscovery} and one {@link FaceNatsClient}. Per-task
 * {@link Dispatcher} lifecycle is managed via {@link #subscribeFaceTask} /
 * {@link #unsubscribeFaceTask}.
 *
 * <p>Keepalive: a periodic ping (480s) is published per active subscription.
 */
public final class FaceNatsCoordinator {

  private static final String TAG = "FaceNatsCoordinator";

  /**
   * 480,000 ms is eight minutes, and the first tick fires one full interval after scheduling.
   */
  private static final long KEEPALIVE_INTERVAL_MS = 480_000L;
  /**
   * Minimum spacing per task between delivered non-live results. Example: a result at t=1000
   * passes, one at t=1150 is dropped because 150 < 200, and one at t=1250 passes.
   */
  private static final long DISPATCH_MIN_INTERVAL_MS = 200L;

  /**
   * onConnectFailed is raised from the mIO thread. onFaceLiveResult is raised from the handler of
   * the task's dispatcher, and it is suppressed once stopped.
   */
  public interface Listener {
    void onFaceServicesUpdated(@NonNull List<IvaService> services);
    void onFaceLiveResult(@NonNull FaceLiveResult result);
    void onConnectFailed(String reason);
  }

  private final QVRStationAPI mStationAPI;
  private final FaceNatsClient mClient;
  private final SSLContext mSslContext;
  private final Listener mListener;
  private final ProxyFallbackSupplier mProxyFallback;

  /**
   * Serializes all connection and subscription work, so mActiveSubs, mDiscovery and the keepalive
   * future are changed from this one thread.
   */
  private final ExecutorService mIO = Executors.newSingleThreadExecutor();
  /**
   * Used only for the keepalive timer, and stop() kills it with shutdownNow.
   */
  private final ScheduledExecutorService mScheduler =
      Executors.newSingleThreadScheduledExecutor();

  /**
   * Holds the latest discovery result keyed by task id, and cacheServices replaces its contents.
   */
  private final Map<String, IvaService> mServicesById = new ConcurrentHashMap<>();
  /**
   * Holds at most one TaskSubscription per task id.
   */
  private final Map<String, TaskSubscription> mActiveSubs = new ConcurrentHashMap<>();
  /**
   * Records the time of the last delivered non-live result per task, feeding the
   * DISPATCH_MIN_INTERVAL_MS throttle.
   */
  private final Map<String, Long> mLastDispatchAtMs = new ConcurrentHashMap<>();

  private ScheduledFuture<?> mKeepaliveFuture;
  private IvaServiceDiscovery mDiscovery;
  private volatile boolean mStopped;

  /** Last connect params (for CLOSED rebuild). */
  private volatile NatsConnectInfo mLastConnectInfo;
  /** TCP fallback override passed with the last connect params. */
  private volatile NatsConnectInfo mLastTcpFallback;
  /**
   * Ensures at most one rebuild is queued at a time. It is reset when the rebuild task ends or
   * cannot be queued.
   */
  private final AtomicBoolean mRebuildQueued = new AtomicBoolean(false);

  /** Supplies a proxy connect attempt after the direct legs fail. */
  public interface ProxyFallbackSupplier {
    /**
     * Returning null means no proxy leg is tried, and the direct failure is rethrown.
     */
    @Nullable
    ProxyAttempt build();
  }

  /**
   * Pairs the proxy connect parameters with their own SSL context, and both are handed unchanged
   * to FaceNatsClient.connect.
   */
  public static final class ProxyAttempt {
    public final NatsConnectInfo info;
    public final SSLContext sslContext;

    public ProxyAttempt(NatsConnectInfo info, SSLContext sslContext) {
      this.info = info;
      this.sslContext = sslContext;
    }
  }

  public FaceNatsCoordinator(QVRStationAPI stationAPI, FaceNatsClient client,
      SSLContext sslContext, Listener listener) {
    // Builds a coordinator without a proxy fallback.
    this(stationAPI, client, sslContext, null, listener);
  }

  public FaceNatsCoordinator(QVRStationAPI stationAPI, FaceNatsClient client,
      SSLContext sslContext, @Nullable ProxyFallbackSupplier proxyFallback, Listener listener) {
    mStationAPI = stationAPI;
    mClient = client;
    mSslContext = sslContext;
    mProxyFallback = proxyFallback;
    mListener = listener;
    // Routes client connection events to the rebuild and ping logic; stop() clears this so closing
    // the client cannot trigger a rebuild.
    mClient.setConnectionListener(this::onNatsConnectionEvent);
  }

  /**
   * Connect (with direct TCP/WS + proxy fallback ladder) and begin service discovery.
   */
  public void start(QVRSourceData sourceData, @Nullable String userName) {
    submitIO(() -> {
      // Token resolution runs on the mIO thread; a null result is reported as "No NATS token" with
      // no connect attempt.
      NatsConnectInfo info = NatsTokenLoader.resolveTransport(
          mStationAPI, sourceData, userName);
      if (info == null) {
        reportConnectFailed("No NATS token");
        return;
      }
      connectAndDiscover(info, null);
    });
  }

  /**
   * Entry point for callers that already resolved transport.
   * Provide a {@code tcpFallbackOverride} when failover from WebSocket to TCP must use custom URLs.
   */
  public void start(@NonNull NatsConnectInfo primary, @Nullable NatsConnectInfo tcpFallbackOverride) {
    submitIO(() -> connectAndDiscover(primary, tcpFallbackOverride));
  }

  /**
   * After stop() shuts mIO down, submit throws RejectedExecutionException and the task is silently
   * dropped.
   */
  private void submitIO(@NonNull Runnable task) {
    try {
      mIO.submit(task);
    } catch (RejectedExecutionException ignored) {
      // stop() already ran
    }
  }

  /**
   * The ladder tries the primary, waits 1 s, and tries the primary again. Next it tries a TCP leg,
   * taken from the override or derived from a WebSocket primary, and after that the proxy. Any
   * exception that escapes ends in onConnectFailed. Example: a WEBSOCKET primary fails twice, the
   * override is null, the station returns a TCP URL, and the TCP leg fails; tryProxyOrThrow then
   * either connects the proxy or rethrows the TCP exception.
   */
  private void connectAndDiscover(@NonNull NatsConnectInfo primary, @Nullable NatsConnectInfo tcpFallbackOverride) {
    if (mStopped) {
      return;
    }
    // Stored before any attempt, so a later rebuild can reuse these parameters even when this
    // connect fails.
    mLastConnectInfo = primary;
    mLastTcpFallback = tcpFallbackOverride;
    try {
      Log.d(TAG, "resolved transport=" + primary.transport()
          + " url=" + SensitiveUrlSanitizer.sanitize(primary.url()));
      try {
        mClient.connect(primary, mSslContext);
      } catch (Exception firstAttempt) {
        Log.w(TAG, "first NATS connect attempt failed, retrying once", firstAttempt);
        try {
          // An interrupt during the pause restores the interrupt flag and proceeds straight to the
          // second attempt.
          Thread.sleep(1_000L);
        } catch (InterruptedException interrupted) {
          Thread.currentThread().interrupt();
        }
        if (mStopped) {
          return;
        }
        try {
          mClient.connect(primary, mSslContext);
        } catch (Exception secondAttempt) {
          if (mStopped) {
            return;
          }
          // A caller-supplied override takes precedence over the derived station TCP URL.
          NatsConnectInfo fallback = tcpFallbackOverride != null
              ? tcpFallbackOverride
              : buildTcpFallbackIfApplicable(primary);
          if (fallback == null) {
            tryProxyOrThrow(secondAttempt);
          } else {
            Log.w(TAG, "WebSocket NATS unreachable, retrying TCP fallback "
                + SensitiveUrlSanitizer.sanitize(fallback.url()), secondAttempt);
            try {
              // The TCP leg is connected with a null SSL context.
              mClient.connect(fallback, null);
            } catch (Exception tcpAttempt) {
              tryProxyOrThrow(tcpAttempt);
            }
          }
        }
      }

      // A connect that returned without throwing but left no connection is treated as a failure.
      Connection nc = mClient.connection();
      if (nc == null) {
        throw new IllegalStateException("NATS connection unavailable");
      }
      // If stop() ran during the connect attempts, discovery is not started.
      if (!mStopped) {
        mDiscovery = new IvaServiceDiscovery(nc, new IvaServiceDiscovery.Listener() {
          @Override
          public void onServicesUpdated(List<IvaService> services) {
            if (mStopped) {
              return;
            }
            // Caching happens before notifying, so getFaceServices and later subscribeFaceTask
            // calls see the new list when the listener reacts.
            cacheServices(services);
            mListener.onFaceServicesUpdated(services);
          }
        });
        mDiscovery.start();
      }
    } catch (Exception e) {
      Log.w(TAG, "start failed", e);
      reportConnectFailed(e.getMessage() != null ? e.getMessage() : "unknown");
    }
  }

  /**
   * Failure reports are suppressed after stop().
   */
  private void reportConnectFailed(String reason) {
    if (mStopped) {
      return;
    }
    mListener.onConnectFailed(reason);
  }

  /**
   * The synchronized check makes repeat calls no-ops. Setting the flag first makes queued tasks
   * and callbacks bail out, and clearing the listener prevents a rebuild on close. The cleanup is
   * queued behind pending IO work, and shutdown() lets it run while accepting nothing new.
   */
  public synchronized void stop() {
    if (mStopped) {
      return;
    }
    mStopped = true;
    mClient.setConnectionListener(null);
    mScheduler.shutdownNow();
    try {
      mIO.submit(() -> {
        cancelKeepalive();
        for (TaskSubscription sub : new ArrayList<>(mActiveSubs.values())) {
          closeSubscription(sub);
        }
        mActiveSubs.clear();
        mLastDispatchAtMs.clear();
        if (mDiscovery != null) {
          mDiscovery.stop();
          mDiscovery = null;
        }
        mClient.close();
      });
    } catch (RejectedExecutionException ignored) {
      // shutdown race
    }
    mIO.shutdown();
  }

  /** Returns a snapshot of currently discovered face-recognition services. */
  public List<IvaService> getFaceServices() {
    // Returns a new list on each call, filtered by isFaceRecognition.
    List<IvaService> out = new ArrayList<>();
    for (IvaService svc : mServicesById.values()) {
      if (svc.isFaceRecognition()) {
        out.add(svc);
      }
    }
    return out;
  }

  /**
   * Subscribe to face events/live/ping for a task. An existing subscription for the
   * same task is kept; only the live subject is added to it when requested.
   */
  public void subscribeFaceTask(@NonNull String taskId, boolean includeLive) {
    // Does nothing if the task's service has not been discovered yet or there is no connection, so
    // callers must retry after onFaceServicesUpdated.
    submitIO(() -> {
      IvaService svc = mServicesById.get(taskId);
      Connection nc = mClient.connection();
      if (svc == null || nc == null) {
        return;
      }
      TaskSubscription existing = mActiveSubs.get(taskId);
      if (existing != null) {
        // An existing subscription can only gain the live subject here; passing false never
        // removes it (see unsubscribeFaceLiveOverlay). The ping announces live=true to the
        // service.
        if (includeLive && !existing.includesLive && existing.dispatcher != null) {
          existing.dispatcher.subscribe(svc.liveSubject());
          existing.includesLive = true;
          publishApplicationPing(nc, svc, true);
        }
        return;
      }
      TaskSubscription sub = new TaskSubscription(svc);
      sub.includesLive = includeLive;
      // One dispatcher per task means closing it drops all of that task's subjects at once.
      sub.dispatcher = nc.createDispatcher(new MessageHandler() {
        @Override
        public void onMessage(Message msg) {
          handleTaskMessage(svc, msg);
        }
      });
      sub.dispatcher.subscribe(svc.eventSubject());
      if (includeLive) {
        sub.dispatcher.subscribe(svc.liveSubject());
      }
      sub.dispatcher.subscribe(svc.pingSubject());

      // The ping tells the service which streams are wanted; "event" is always true.
      publishApplicationPing(nc, svc, includeLive);
      mActiveSubs.put(taskId, sub);
      // The keepalive timer starts with the first subscription.
      ensureKeepaliveScheduled();
    });
  }

  /**
   * Unsubscribe the live subject only, keeping event + ping for {@code taskId}.
   */
  public void unsubscribeFaceLiveOverlay(@NonNull String taskId) {
    submitIO(() -> {
      TaskSubscription sub = mActiveSubs.get(taskId);
      // Does nothing when the task has no subscription or live is already off. No ping is sent
      // here, so the next ping reports live=false.
      if (sub == null || sub.dispatcher == null || !sub.includesLive) {
        return;
      }
      IvaService svc = sub.service;
      try {
        sub.dispatcher.unsubscribe(svc.liveSubject());
      } catch (Exception e) {
        Log.w(TAG, "unsubscribe live failed for " + taskId, e);
      }
      // The flag is cleared even if the unsubscribe call threw.
      sub.includesLive = false;
    });
  }

  public void unsubscribeFaceTask(@NonNull String taskId) {
    submitIO(() -> {
      // Removing the last subscription cancels the keepalive, and the next subscribeFaceTask
      // reschedules it.
      TaskSubscription sub = mActiveSubs.remove(taskId);
      if (sub != null) {
        closeSubscription(sub);
        mLastDispatchAtMs.remove(taskId);
        if (mActiveSubs.isEmpty()) {
          cancelKeepalive();
        }
      }
    });
  }

  /**
   * Rethrows the original direct failure when stopped, when there is no supplier, or when the
   * supplier returns null. A failure of the proxy connect itself propagates as its own exception.
   */
  private void tryProxyOrThrow(@NonNull Exception directFailure) throws Exception {
    if (mStopped || mProxyFallback == null) {
      throw directFailure;
    }
    ProxyAttempt proxy = mProxyFallback.build();
    if (proxy == null) {
      throw directFailure;
    }
    Log.w(TAG, "direct NATS legs failed, retrying proxy fallback "
        + SensitiveUrlSanitizer.sanitize(proxy.info.url()), directFailure);
    mClient.connect(proxy.info, proxy.sslContext);
  }

  @Nullable
  private NatsConnectInfo buildTcpFallbackIfApplicable(@NonNull NatsConnectInfo primary) {
    // Only a WEBSOCKET primary gets a derived fallback, which uses the station TCP URL with the
    // primary's user and token. The result is null when no URL is available.
    if (primary.transport() != NatsConnectInfo.Transport.WEBSOCKET) {
      return null;
    }
    if (mStationAPI == null) {
      return null;
    }
    String tcp = mStationAPI.buildNatsTcpUrl();
    if (tcp == null || tcp.isEmpty()) {
      return null;
    }
    return new NatsConnectInfo(NatsConnectInfo.Transport.TCP, tcp, primary.user(), primary.token());
  }

  /**
   * putAll followed by retainAll keeps ids present in both lists mapped throughout the update.
   * Example: a cache of {a,b} updated with [b,c] becomes {a,b,c} and then {b,c}. For a duplicate
   * task id in the list, the last entry wins.
   */
  private void cacheServices(List<IvaService> services) {
    Map<String, IvaService> next = new HashMap<>();
    for (IvaService svc : services) {
      next.put(svc.taskId(), svc);
    }
    mServicesById.putAll(next);
    mServicesById.keySet().retainAll(next.keySet());
  }

  private void handleTaskMessage(@NonNull IvaService svc, @NonNull Message msg) {
    // Catching Throwable keeps any parse or listener failure inside this handler, where it is only
    // logged.
    try {
      if (mStopped) {
        return;
      }
      String subject = msg.getSubject();
      byte[] raw = msg.getData();

      if (subject.equals(svc.pingSubject())) {
        handlePingMessage(svc, raw);
        return;
      }

      // Null message data is parsed as an empty array, and a null parse result is dropped.
      FaceLiveResult live = NatsFaceEventParser.parseLive(subject,
          raw != null ? raw : new byte[0], svc);
      if (live == null) {
        return;
      }

      // Only non-live subjects are throttled per task; live frames are always delivered.
      if (!subject.equals(svc.liveSubject())) {
        long now = System.currentTimeMillis();
        Long last = mLastDispatchAtMs.get(svc.taskId());
        if (last != null && now - last < DISPATCH_MIN_INTERVAL_MS) {
          return;
        }
        mLastDispatchAtMs.put(svc.taskId(), now);
      }

      mListener.onFaceLiveResult(live);
    } catch (Throwable e) {
      Log.w(TAG, "handleTaskMessage failed for " + svc.taskId(), e);
    }
  }

  /**
   * A payload starting with "ping" is answered with the task's current live flag. This class's own
   * pings are JSON objects starting with "{", so they never trigger a reply loop. Text containing
   * "503" is only logged, and anything else is ignored.
   */
  private void handlePingMessage(@NonNull IvaService svc, @Nullable byte[] raw) {
    if (raw == null || raw.length == 0) {
      return;
    }
    String text = new String(raw, StandardCharsets.UTF_8).trim();
    if (text.startsWith("ping")) {
      Connection nc = mClient.connection();
      TaskSubscription sub = mActiveSubs.get(svc.taskId());
      if (nc != null && sub != null) {
        publishApplicationPing(nc, svc, sub.includesLive);
      }
      return;
    }
    if (text.contains("503")) {
      Log.d(TAG, "ping subject not ready (" + text + ") for " + svc.taskId());
    }
  }

  /**
   * The payload looks like {"provider_id":…,"service_id":…,"event":true,"live":false}. Publish
   * failures are only logged.
   */
  private void publishApplicationPing(@NonNull Connection nc,
      @NonNull IvaService svc, boolean live) {
    try {
      JSONObject json = new JSONObject();
      json.put("provider_id", svc.providerId);
      json.put("service_id", svc.serviceId);
      json.put("event", true);
      json.put("live", live);
      nc.publish(svc.pingSubject(), json.toString().getBytes(StandardCharsets.UTF_8));
    } catch (Exception e) {
      Log.w(TAG, "ping publish failed for " + svc.taskId(), e);
    }
  }

  private void ensureKeepaliveScheduled() {
    // Does nothing while a previous schedule is still active. Each tick queues a rebuild when the
    // client is disconnected and otherwise pings every active subscription.
    if (mKeepaliveFuture != null && !mKeepaliveFuture.isDone()) {
      return;
    }
    mKeepaliveFuture = mScheduler.scheduleAtFixedRate(new Runnable() {
      @Override
      public void run() {
        if (!mClient.isConnected()) {
          rebuildClosedConnection();
          return;
        }
        Connection nc = mClient.connection();
        if (nc == null) {
          return;
        }
        for (TaskSubscription sub : mActiveSubs.values()) {
          publishApplicationPing(nc, sub.service, sub.includesLive);
        }
      }
    }, KEEPALIVE_INTERVAL_MS, KEEPALIVE_INTERVAL_MS, TimeUnit.MILLISECONDS);
  }

  /**
   * Tear down and re-establish the NATS connection after a CLOSED event, then
   * restore per-task subscriptions.
   */
  private void rebuildClosedConnection() {
    final NatsConnectInfo info = mLastConnectInfo;
    if (info == null || mStopped) {
      return;
    }
    // A second caller sees true here and returns, so rebuilds never stack.
    if (!mRebuildQueued.compareAndSet(false, true)) {
      return;
    }
    try {
      mIO.submit(new Runnable() {
        @Override
        public void run() {
          try {
            // Rechecked on mIO because the connection may have recovered while this task waited.
            if (mStopped || mClient.isConnected()) {
              return;
            }
            Log.w(TAG, "NATS connection closed — rebuilding immediately");
            // Snapshots task id to live flag before teardown, so the subscriptions can be
            // recreated on the new connection.
            Map<String, Boolean> replay = new HashMap<>();
            for (TaskSubscription sub : mActiveSubs.values()) {
              replay.put(sub.service.taskId(), sub.includesLive);
            }
            mLastDispatchAtMs.clear();
            if (mDiscovery != null) {
              mDiscovery.stop();
              mDiscovery = null;
            }
            mClient.close();
            connectAndDiscover(info, mLastTcpFallback);
            // connectAndDiscover reports its own failure. mActiveSubs is kept, so a later
            // keepalive tick or foreground call can retry the replay.
            if (!mClient.isConnected()) {
              return;
            }
            // Cleared so subscribeFaceTask builds fresh dispatchers instead of upgrading the old
            // ones; those calls are queued behind this task on mIO.
            mActiveSubs.clear();
            for (Map.Entry<String, Boolean> entry : replay.entrySet()) {
              subscribeFaceTask(entry.getKey(), entry.getValue());
            }
          } finally {
            mRebuildQueued.set(false);
          }
        }
      });
    } catch (RejectedExecutionException ignored) {
      mRebuildQueued.set(false);
    }
  }

  /** Call from the host Activity when the app returns to the foreground. */
  public void onAppForeground() {
    // When disconnected, this queues a rebuild; when connected, it re-pings all subscriptions.
    if (mStopped) {
      return;
    }
    if (!mClient.isConnected()) {
      rebuildClosedConnection();
      return;
    }
    submitSubscriptionPings();
  }

  private void onNatsConnectionEvent(@NonNull Connection nc, ConnectionListener.Events event) {
    if (mStopped) {
      return;
    }
    // Only CLOSED triggers a rebuild, RECONNECTED and RESUBSCRIBED re-ping, and other events are
    // ignored.
    if (shouldRebuildForEvent(event, false)) {
      rebuildClosedConnection();
      return;
    }
    if (event == ConnectionListener.Events.RECONNECTED
        || event == ConnectionListener.Events.RESUBSCRIBED) {
      submitSubscriptionPings();
    }
  }

  private void submitSubscriptionPings() {
    // Skips quietly once stopped, and the ping work runs on mIO only if the client is still
    // connected then.
    if (mStopped || mIO.isShutdown()) {
      return;
    }
    try {
      mIO.submit(() -> {
        Connection nc = mClient.connection();
        if (nc == null || !mClient.isConnected()) {
          return;
        }
        Log.d(TAG, "foreground/reconnect ping subscriptions=" + mActiveSubs.size());
        for (TaskSubscription sub : mActiveSubs.values()) {
          publishApplicationPing(nc, sub.service, sub.includesLive);
        }
      });
    } catch (RejectedExecutionException ignored) {
      // stop() won the race
    }
  }

  /**
   * Returns true only for CLOSED while disconnectSuspended is false; this class always passes
   * false.
   */
  static boolean shouldRebuildForEvent(@NonNull ConnectionListener.Events event,
      boolean disconnectSuspended) {
    return !disconnectSuspended && event == ConnectionListener.Events.CLOSED;
  }

  /**
   * cancel(false) lets a tick that is already running finish.
   */
  private void cancelKeepalive() {
    if (mKeepaliveFuture != null) {
      mKeepaliveFuture.cancel(false);
      mKeepaliveFuture = null;
    }
  }

  /**
   * Does nothing without a connection or dispatcher. The dispatcher reference is cleared even if
   * closing it threw.
   */
  private void closeSubscription(@NonNull TaskSubscription sub) {
    Connection nc = mClient.connection();
    if (nc == null || sub.dispatcher == null) {
      return;
    }
    try {
      nc.closeDispatcher(sub.dispatcher);
    } catch (Exception e) {
      Log.w(TAG, "closeDispatcher failed for " + sub.service.taskId(), e);
    }
    sub.dispatcher = null;
  }

  /** Returns an unmodifiable copy of cached services. */
  public List<IvaService> getServices() {
    // Unlike getFaceServices, this includes every cached service.
    return Collections.unmodifiableList(new ArrayList<>(mServicesById.values()));
  }

  /**
   * The dispatcher and includesLive fields are changed by the mIO tasks; includesLive is also read
   * by ping replies and keepalive ticks.
   */
  private static final class TaskSubscription {
    final IvaService service;
    Dispatcher dispatcher;
    boolean includesLive;

    TaskSubscription(IvaService service) {
      this.service = service;
    }
  }
}
