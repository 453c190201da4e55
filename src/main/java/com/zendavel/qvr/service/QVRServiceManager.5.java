package com.zendavel.qvr.service;

import android.content.Context;
import android.util.Log;
import com.zendavel.qvr.async.QVRRequestCallback;
import com.zendavel.qvr.async.SerialDispatcher;
import com.zendavel.qvr.center.CenterAutonomy;
import com.zendavel.qvr.center.CenterEndpointOrigin;
import com.zendavel.qvr.center.CenterFaceNats;
import com.zendavel.qvr.center.CenterSession;
import com.zendavel.qvr.center.CenterSessionStore;
import com.zendavel.qvr.center.CenterSourceData;
import com.zendavel.qvr.center.CenterStreamUrls;
import com.zendavel.qvr.center.CenterTopology;
import com.zendavel.qvr.common.QVRStationAPI;
import com.zendavel.qvr.face.FaceChannelScope;
import com.zendavel.qvr.face.model.FaceLiveResult;
import com.zendavel.qvr.face.nats.FaceNatsClient;
import com.zendavel.qvr.face.nats.FaceNatsCoordinator;
import com.zendavel.qvr.face.nats.IvaService;
import com.zendavel.qvr.face.nats.NatsConnectInfo;
import com.zendavel.qvr.face.search.FaceSubjectResolver;
import com.zendavel.qvr.face.search.MultiServerFaceSearchCoordinator;
import com.zendavel.qvr.qtshttp.qvrstation.QVRSourceData;
import com.zendavel.qvr.qvrasynctask.QueryChannelListTask;
import com.zendavel.qvr.qvrasynctask.QuerySmartSearchTask;
import com.lanmetro.common.library.datastruct.QCL_Server;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

/**
 * Keeps at most one face NATS coordinator per source id (a direct server id or a Center sub
 * autonomy id) and buffers each source's recent live face results.
 */
public class QVRServiceManager implements QueryChannelListTask.QueryChannelListInterface, QPangu.QPanguDelegate, QPangu.QPanguDependencyProvider, ServerConnectionContext.ServerEventReceiver, QVRRequestCallback {

    /**
     * Shared by all instances; Center sub wiring runs one task at a time, in submission order, so
     * one slow token fetch or login delays the rest.
     */
    private final static ExecutorService FACE_COORDINATOR_EXECUTOR =
            Executors.newSingleThreadExecutor();

    /**
     * Pairs a face service with the source id it was discovered on, since the same subject name
     * can appear on several sources.
     */
    public static final class FaceServiceRef {
        public final String serverId;
        public final IvaService service;

        public FaceServiceRef(String serverId, IvaService service) {
            this.serverId = serverId;
            this.service = service;
        }
    }

    private Context mContext = null;

    private final MultiServerConnectionManager mConnectionManager = new MultiServerConnectionManager();

    private QVRStationAPI mQVRStationAPI = null;
    private final Map<String, FaceNatsCoordinator> mFaceNatsCoordinators =
            new ConcurrentHashMap<>();
    /**
     * Autonomy ids whose Center wiring is queued or running; it blocks a second wiring before the
     * coordinator is in the map.
     */
    private final Set<String> mFaceNatsReserving = ConcurrentHashMap.newKeySet();

    private final Map<String, java.util.LinkedList<FaceLiveResult>> mFaceLiveBuffer =
            new ConcurrentHashMap<>();
    /**
     * Cap per source id, not across all sources.
     */
    private static final int MAX_FACE_LIVE_BUFFER = 100;

    private void startFaceLiveForServerOnce(String fixedServerID) {
        // An existing coordinator for this id is left running; this call never replaces it.
        if (mFaceNatsCoordinators.containsKey(fixedServerID)) {
            return;
        }
        final String serverId = fixedServerID;
        ServerConnectionContext ctx = mConnectionManager.getContext(serverId);
        // Ids with no direct connection context are treated as Center subs, and all face-capable
        // subs are started, not only this id.
        if (ctx == null) {
            // Not a directly connected server: hand over to the Center startup.
            if (com.zendavel.qvr.center.CenterSessionStore.isLoggedIn()) {
                startFaceLiveForCenter();
            }
            return;
        }
        QVRStationAPI api = ctx.getStationAPI();
        QVRSourceData source = ctx.getSourceData();
        if (api == null || source == null) return;
        QCL_Server server = ctx.getServer();
        String username = server != null ? server.getUsername() : "";
        // A null server also yields an empty username, so no coordinator is created without a
        // login name.
        if (username.isEmpty()) return;

        FaceNatsClient natsClient = ctx.newFaceNats();
        SSLContext ssl = buildFaceNatsSslContext(serverId);

        // The listener is built before the coordinator exists, so it reaches its coordinator
        // through this one-slot array; callbacks check for null in case they fire before
        // assignment.
        final FaceNatsCoordinator[] holder = new FaceNatsCoordinator[1];
        holder[0] = new FaceNatsCoordinator(api, natsClient, ssl, new FaceNatsCoordinator.Listener() {
            @Override
            public void onFaceServicesUpdated(java.util.List<IvaService> faceServices) {
                // Drop events from a source that is no longer active.
                if (!isActiveFaceSource(serverId)) return;
                // Subscribe every discovered face task by its task id.
                FaceNatsCoordinator coordinator = holder[0];
                if (coordinator != null) {
                    for (IvaService svc : faceServices) {
                        coordinator.subscribeFaceTask(svc.taskId(), false);
                    }
                }
                dispatchToListeners(serverId, 24576, faceServices, "FACE_SERVICES");
            }

            @Override
            public void onFaceLiveResult(FaceLiveResult result) {
                // Ignore inactive sources and channels outside this server's authorized scope.
                if (!isActiveFaceSource(serverId)
                        || !FaceChannelScope.isChannelAuthorized(serverId, result.channelID)) return;
                // Tagged before buffering so the merged snapshot can tell results from different
                // sources apart.
                result.sourceServerID = serverId;
                // Results without a result id are still dispatched but never buffered.
                if (result.resultID != null && !result.resultID.isEmpty()) {
                    appendFaceLiveBuffer(serverId, result);
                }
                dispatchToListeners(serverId, 24576, result, "FACE_RESULT");
            }

            @Override
            public void onConnectFailed(String message) {
                Log.w("[QVRServiceManager] ", "Face NATS connect failed for " + serverId + ": " + message);
                // Retire only this coordinator instance.
                retireFaceLiveCoordinator(serverId, holder[0], true);
            }
        });
        FaceNatsCoordinator coordinator = holder[0];
        // Registered before the teardown hook is attached, so every retire path can find and
        // remove this exact instance.
        mFaceNatsCoordinators.put(serverId, coordinator);

        // Start only if the teardown hook was attached and the context is still the current one.
        if (!ctx.attachFaceNatsTeardown(natsClient,
                () -> retireFaceLiveCoordinator(serverId, coordinator, false))
                || mConnectionManager.getContext(serverId) != ctx) {
            // Retired without clearing the buffer: the connection was replaced or refused the
            // hook, not the NATS link.
            retireFaceLiveCoordinator(serverId, coordinator, false);
            return;
        }
        coordinator.start(source, username);
    }

    // ===== Center-routed face NATS =====

    /**
     * Starts face live for every face-capable Center sub.
     */
    public void startFaceLiveForCenter() {
        CenterSession cs = CenterSessionStore.get();
        if (cs == null || cs.server == null) return;
        for (String key : CenterTopology.getFaceCapableSubIds()) {
            startFaceLiveForCenterSub(key);
        }
    }

    private void startFaceLiveForCenterSub(String autonomyId) {
        CenterSession cs = CenterSessionStore.get();
        if (cs == null || cs.server == null) return;
        final CenterAutonomy autonomy = CenterTopology.findAutonomyById(autonomyId);
        if (autonomy == null) return;
        CenterTopology.FaceServiceCapability fc = CenterTopology.getFaceMetadata(autonomyId);
        if (!fc.hasFaceRecognition) return;
        if (mFaceNatsCoordinators.containsKey(autonomyId)) return;
        // add returns false while another wiring for this id is pending; together with the map
        // check this keeps one coordinator per autonomy.
        if (!mFaceNatsReserving.add(autonomyId)) return;  // another connect in flight

        final QCL_Server server = cs.server;
        final String username = server.getUsername() != null ? server.getUsername() : "";
        final String password = server.getPassword() != null ? server.getPassword() : "";
        final Context context = mContext;

        // Token fetch and login block, so run them serially off the caller's thread.
        FACE_COORDINATOR_EXECUTOR.execute(() -> {
            try {
                wireCenterSubCoordinator(autonomyId, server, autonomy, fc, username, password, context);
            } finally {
                // Released even when wiring returns early or throws, so a later call can retry.
                mFaceNatsReserving.remove(autonomyId);
            }
        });
    }

    /** Runs off the caller's thread: resolve the sub's NATS token, then start a coordinator. */
    private void wireCenterSubCoordinator(final String autonomyId, final QCL_Server server,
                                          final CenterAutonomy autonomy,
                                          CenterTopology.FaceServiceCapability fc,
                                          String username, String password, Context context) {

        // May be null; the NATS token fetch is still attempted with it.
        String subToken = ensureSubOAuthToken(context, server, autonomy, autonomyId, username, password);

        boolean directByOwnAddr = CenterFaceNats.subHasOwnAddress(server, autonomy);
        boolean proxyAvailable = CenterStreamUrls.isAutonomyProxyApplicable(server);
        CenterEndpointOrigin natsOrigin = null;
        String natsToken = null;
        // A sub with its own address tries a direct token first and a proxy token only if that
        // fails and the proxy applies; otherwise a single fetch uses the proxy when applicable,
        // else direct.
        if (directByOwnAddr) {
            natsOrigin = CenterEndpointOrigin.DIRECT;
            natsToken = CenterFaceNats.fetchNatsToken(context, server, autonomy, subToken, natsOrigin);
            if (natsToken == null && proxyAvailable) {
                natsOrigin = CenterEndpointOrigin.PROXY;
                natsToken = CenterFaceNats.fetchNatsToken(context, server, autonomy, subToken, natsOrigin);
            }
        } else {
            natsOrigin = proxyAvailable ? CenterEndpointOrigin.PROXY : CenterEndpointOrigin.DIRECT;
            natsToken = CenterFaceNats.fetchNatsToken(context, server, autonomy, subToken, natsOrigin);
        }
        if (natsToken == null) {
            Log.w("[QVRServiceManager] ", "Center face NATS: token fetch failed for " + autonomyId
                    + " (ownAddr=" + directByOwnAddr + ")");
            return;
        }

        NatsConnectInfo coordInfo = null;
        SSLContext coordCtx = null;
        // Only a direct origin tries direct endpoints; a proxy origin goes straight to the proxy
        // WebSocket below.
        if (natsOrigin == CenterEndpointOrigin.DIRECT) {
            coordInfo = CenterFaceNats.directWebSocket(server, autonomy, fc.natsWebsocketPath, natsToken);
            if (coordInfo != null) {
                coordCtx = buildFaceNatsSslContext(CenterAutonomy.trustKey(server, autonomy, CenterEndpointOrigin.DIRECT));
            } else {
                // No direct WebSocket endpoint: fall back to direct TCP without a custom SSL context.
                NatsConnectInfo tcp = CenterFaceNats.directTcp(autonomy, natsToken);
                // When both direct endpoints are missing, coordInfo stays null and the proxy
                // WebSocket is used with the token fetched for the direct origin.
                if (tcp != null) {
                    coordInfo = tcp;
                    coordCtx = null;
                }
            }
        }
        if (coordInfo == null) {
            // Fall back to the Center proxy WebSocket.
            coordInfo = CenterFaceNats.proxyWebSocket(server, autonomy, fc.natsWebsocketPath, natsToken);
            // Proxy connections trust the Center server's unique id, while direct WebSocket trust
            // uses the sub's direct trust key.
            coordCtx = buildFaceNatsSslContext(server.getUniqueID());
        }
        final NatsConnectInfo finalCoordInfo = coordInfo;
        final SSLContext finalCoordCtx = coordCtx;
        // Proxy endpoint the coordinator can fall back to.
        final String finalNatsToken = natsToken;
        // Each call builds a fresh proxy endpoint and SSL context, but the NATS token is the one
        // captured here.
        FaceNatsCoordinator.ProxyFallbackSupplier natsProxyRefresh = () -> new FaceNatsCoordinator.ProxyAttempt(
                CenterFaceNats.proxyWebSocket(server, autonomy, fc.natsWebsocketPath, finalNatsToken),
                buildFaceNatsSslContext(server.getUniqueID()));
        final FaceNatsClient natsClient = new FaceNatsClient("center-" + autonomyId);
        final FaceNatsCoordinator[] holder = new FaceNatsCoordinator[1];
        // Center coordinators have no station API; they connect with the resolved endpoint and no
        // username.
        holder[0] = new FaceNatsCoordinator(null, natsClient, finalCoordCtx,
                natsProxyRefresh, new FaceNatsCoordinator.Listener() {
            @Override
            public void onFaceServicesUpdated(java.util.List<IvaService> svcs) {
                // Drop events from a source that is no longer active.
                if (!isActiveFaceSource(autonomyId)) return;
                // Subscribe every discovered face task by its task id.
                FaceNatsCoordinator coordinator = holder[0];
                if (coordinator != null) {
                    for (IvaService svc : svcs) {
                        coordinator.subscribeFaceTask(svc.taskId(), false);
                    }
                }
                // Center events are dispatched under the Center dispatch id, while buffering and
                // authorization use the autonomy id.
                dispatchToListeners(centerDispatchId(), 24576, svcs, "FACE_SERVICES");
            }
            @Override
            public void onFaceLiveResult(FaceLiveResult result) {
                // Ignore inactive sources and channels outside this sub's authorized scope.
                if (!isActiveFaceSource(autonomyId)
                        || !FaceChannelScope.isChannelAuthorized(autonomyId, result.channelID)) return;
                result.sourceServerID = autonomyId;
                if (result.resultID != null && !result.resultID.isEmpty()) {
                    appendFaceLiveBuffer(autonomyId, result);
                }
                dispatchToListeners(centerDispatchId(), 24576, result, "FACE_RESULT");
            }
            @Override
            public void onConnectFailed(String message) {
                Log.w("[QVRServiceManager] ", "Center face NATS connect failed for " + autonomyId + ": " + message);
                retireFaceLiveCoordinator(autonomyId, holder[0], true);
            }
        });
        FaceNatsCoordinator coord = holder[0];
        mFaceNatsCoordinators.put(autonomyId, coord);
        coord.start(finalCoordInfo, null);
    }

    /** Autonomy's own token → cached sub token → fresh OAuth login. Null on failure. */
    private String ensureSubOAuthToken(Context context, QCL_Server server, CenterAutonomy autonomy,
                                       String autonomyId, String username, String password) {
        // Order: the autonomy's own token, then the cached sub token, then a fresh login whose
        // pair is cached for later calls.
        if (autonomy.qneToken != null && !autonomy.qneToken.isEmpty()) return autonomy.qneToken;
        com.zendavel.qvr.center.SubOAuthApi.TokenPair cached = CenterTopology.getSubToken(autonomyId);
        if (cached != null) return cached.accessToken;
        // Credentials were normalized from null to empty, so a missing one skips the login and
        // yields null.
        if (username.isEmpty() || password.isEmpty()) return null;
        com.zendavel.qvr.center.SubOAuthApi.TokenPair minted = com.zendavel.qvr.center.SubOAuthApi.login(context, server, autonomy, username, password);
        if (minted == null) return null;
        CenterTopology.setSubToken(autonomyId, minted);
        return minted.accessToken;
    }

    /** Center dispatch id: the active server id, else the Center server's uniqueID. */
    private String centerDispatchId() {
        String active = mConnectionManager.getActiveServerID();
        if (active != null) return active;
        CenterSession cs = CenterSessionStore.get();
        // Empty string when there is no active server and no Center server id.
        return (cs != null && cs.server != null && cs.server.getUniqueID() != null)
                ? cs.server.getUniqueID() : "";
    }

    /** First face-capable Center sub's autonomy, or null. */
    private CenterAutonomy pickFaceCapableAutonomy() {
        for (String key : CenterTopology.getFaceCapableSubIds()) {
            CenterAutonomy a = CenterTopology.findAutonomyById(key);
            if (a != null) return a;
        }
        return null;
    }

    /** SSL for the coordinator's WebSocket(S) NATS, delegated to CenterTrust. */
    private SSLContext buildFaceNatsSslContext(String serverId) {
        return com.zendavel.qvr.center.CenterTrust.buildWsContext(mContext, serverId);
    }

    private void appendFaceLiveBuffer(String serverId, FaceLiveResult r) {
        java.util.LinkedList<FaceLiveResult> buf = mFaceLiveBuffer.get(serverId);
        // Two threads can create a buffer for the same id at once; putIfAbsent makes the loser
        // adopt the winner's list so no result lands in a discarded list.
        if (buf == null) {
            buf = new java.util.LinkedList<>();
            java.util.LinkedList<FaceLiveResult> existing =
                    mFaceLiveBuffer.putIfAbsent(serverId, buf);
            if (existing != null) buf = existing;
        }
        synchronized (buf) {
            // Newest first; with 100 results stored, adding one drops the oldest.
            buf.addFirst(r);
            while (buf.size() > MAX_FACE_LIVE_BUFFER) buf.removeLast();
        }
    }

    /** Cross-server snapshot of buffered results; inactive source ids are excluded. */
    public java.util.List<FaceLiveResult> getAllBufferedFaceResults() {
        java.util.List<FaceLiveResult> all = new java.util.ArrayList<>();
        for (java.util.Map.Entry<String, java.util.LinkedList<FaceLiveResult>> e : mFaceLiveBuffer.entrySet()) {
            // Buffers of inactive sources are skipped but stay in the map until stopped.
            if (e.getValue() == null || !isActiveFaceSource(e.getKey())) continue;
            synchronized (e.getValue()) { all.addAll(e.getValue()); }
        }
        // newest first
        java.util.Collections.sort(all, (a, b) -> Long.compare(b.time, a.time));
        return all;
    }

    private boolean isActiveFaceSource(String serverId) {
        if (serverId == null || serverId.isEmpty()) return false;
        // Active means a direct connection context exists, or a Center login exists and the id is
        // a known autonomy.
        if (mConnectionManager.getContext(serverId) != null) return true;
        return com.zendavel.qvr.center.CenterSessionStore.isLoggedIn()
                && CenterTopology.findAutonomyById(serverId) != null;
    }

    /** Stop only the exact coordinator instance that observed the failure. */
    private void retireFaceLiveCoordinator(String serverId, FaceNatsCoordinator coordinator,
                                           boolean clearBuffer) {
        if (coordinator == null) return;
        // Two-argument remove only drops the entry if it still maps to this instance, so a newer
        // coordinator for the same id survives; the buffer is cleared only in that case.
        if (mFaceNatsCoordinators.remove(serverId, coordinator) && clearBuffer) {
            mFaceLiveBuffer.remove(serverId);
        }
        try {
            // Stopped even when it was no longer registered, so a stale instance never keeps
            // running.
            coordinator.stop();
        } catch (Exception ignored) {
        }
    }

    /** Tears down the coordinator when a server disconnects / is removed. */
    public void stopFaceLiveForServer(String serverID) {
        if (serverID == null) {
            return;
        }
        // Removes whatever instance is registered, and clears the buffer even when none was.
        FaceNatsCoordinator c = mFaceNatsCoordinators.remove(serverID);
        if (c != null) {
            try {
                c.stop();
            } catch (Exception ignored) {
            }
        }
        mFaceLiveBuffer.remove(serverID);
    }

    public void stopAllFaceLive() {
        // Iterates a snapshot of ids because each stop removes its entry.
        for (String id : new java.util.ArrayList<>(mFaceNatsCoordinators.keySet())) {
            stopFaceLiveForServer(id);
        }
        // Also drops buffers whose id has no coordinator.
        mFaceLiveBuffer.clear();
    }

    public void stopCenterFaceLive() {
        for (String id : new java.util.ArrayList<>(mFaceNatsCoordinators.keySet())) {
            // Center coordinators are those whose id has no direct connection context.
            if (mConnectionManager.getContext(id) == null) {
                stopFaceLiveForServer(id);
            }
        }
    }

    public void unsubscribeFaceLiveOverlay(String serverId, String overlayTaskOrChannelId) {
        if (serverId == null) return;
        FaceNatsCoordinator c = mFaceNatsCoordinators.get(serverId);
        if (c != null) c.unsubscribeFaceLiveOverlay(overlayTaskOrChannelId);
    }

    public java.util.List<IvaService> getFaceServicesForActiveServer() {
        String activeID = mConnectionManager.getActiveServerID();
        return getFaceServicesForServer(activeID);
    }

    public java.util.List<IvaService> getFaceServicesForServer(String serverID) {
        if (serverID == null) return java.util.Collections.emptyList();
        FaceNatsCoordinator c = mFaceNatsCoordinators.get(serverID);
        return c != null ? c.getFaceServices() : java.util.Collections.emptyList();
    }

    /** All IVA services of active sources, one per subject name. */
    public List<IvaService> getAllIvaServices() {
        // Keeps the first service seen per subject; map iteration order is not fixed, so which
        // source wins a duplicate subject is not fixed either.
        Map<String, IvaService> bySubject = new LinkedHashMap<>();
        for (Map.Entry<String, FaceNatsCoordinator> e : mFaceNatsCoordinators.entrySet()) {
            if (e.getValue() == null || !isActiveFaceSource(e.getKey())) continue;
            for (IvaService svc : e.getValue().getServices()) {
                if (svc != null && svc.subjName != null && !svc.subjName.isEmpty()
                        && !bySubject.containsKey(svc.subjName)) {
                    bySubject.put(svc.subjName, svc);
                }
            }
        }
        return new ArrayList<>(bySubject.values());
    }

    public List<IvaService> getAllFaceServices() {
        List<IvaService> faceServices = new ArrayList<>();
        for (IvaService svc : getAllIvaServices()) {
            if (svc.isFaceRecognition()) {
                faceServices.add(svc);
            }
        }
        return faceServices;
    }

    public String resolveFaceSubjectForProvider(String providerId) {
        if (providerId == null || providerId.isEmpty()) return "";
        List<String[]> pairs = new ArrayList<>();
        for (IvaService svc : getAllFaceServices()) {
            if (svc != null) {
                pairs.add(new String[]{svc.providerId, svc.subjName});
            }
        }
        return FaceSubjectResolver.resolve(pairs, providerId);
    }

    /** Face services of active sources, one per (server id, subject name). */
    public List<FaceServiceRef> getAllFaceServiceRefs() {
        Map<String, FaceServiceRef> refs = new LinkedHashMap<>();
        for (Map.Entry<String, FaceNatsCoordinator> e : mFaceNatsCoordinators.entrySet()) {
            String serverId = e.getKey();
            if (e.getValue() == null || !isActiveFaceSource(serverId)) continue;
            for (IvaService svc : e.getValue().getFaceServices()) {
                if (svc != null && svc.subjName != null && !svc.subjName.isEmpty()) {
                    // The NUL separator keeps pairs distinct, e.g. "a"+"bc" and "ab"+"c" give
                    // different keys.
                    String key = serverId + "\0" + svc.subjName;
                    if (!refs.containsKey(key)) {
                        refs.put(key, new FaceServiceRef(serverId, svc));
                    }
                }
            }
        }
        return new ArrayList<>(refs.values());
    }

    public boolean hasAnyDiscoveredFaceTask() {
        for (Map.Entry<String, FaceNatsCoordinator> e : mFaceNatsCoordinators.entrySet()) {
            if (e.getValue() != null && isActiveFaceSource(e.getKey())
                    && IvaService.hasFaceTask(e.getValue().getFaceServices())) {
                return true;
            }
        }
        return false;
    }

    public boolean hasAnyFaceCapableServer() {
        // A logged-in Center with a face-capable sub is enough, even with no direct server
        // connected.
        if (CenterSessionStore.isLoggedIn() && CenterTopology.hasAnyFaceCapableSub()) return true;
        for (ServerConnectionContext ctx : mConnectionManager.getAllConnected()) {
            if (ctx != null && ctx.isSupportFaceRecognition()) return true;
        }
        return false;
    }

    public void subscribeFaceTask(String serverId, String taskId, boolean overlay) {
        if (serverId == null) return;
        FaceNatsCoordinator c = mFaceNatsCoordinators.get(serverId);
        if (c != null) c.subscribeFaceTask(taskId, overlay);
    }

    public List<MultiServerFaceSearchCoordinator.ServerHandle> getFaceCapableServerHandles() {
        List<MultiServerFaceSearchCoordinator.ServerHandle> handles = new ArrayList<>();
        for (ServerConnectionContext ctx : mConnectionManager.getAllConnected()) {
            if (ctx == null || !ctx.isSupportFaceRecognition()) continue;
            QVRStationAPI api = ctx.getStationAPI();
            if (api == null) continue;
            String uniqueID = ctx.getServer() != null ? ctx.getServer().getUniqueID() : "";
            // Contexts without a server unique id are skipped since the handle needs an
            // identifier.
            if (uniqueID.isEmpty()) continue;
            handles.add(new ServerContextHandle(uniqueID, api));
        }
        return handles;
    }

    public void unsubscribeFaceTask(String serverId, String taskId) {
        if (serverId == null) return;
        FaceNatsCoordinator c = mFaceNatsCoordinators.get(serverId);
        if (c != null) c.unsubscribeFaceTask(taskId);
    }

    public void querySmartSearchTask(QVRRequestCallback callback) {
        // Without a station API the callback is never invoked.
        if (mQVRStationAPI == null) return;
        new QuerySmartSearchTask(mQVRStationAPI, callback).executeOn(SerialDispatcher.sharedSession());
    }

    /** Routes through the channel's Center sub when logged in to Center, else the station API. */
    public void querySmartSearchTask(String channelId, QVRRequestCallback callback) {
        if (!CenterSessionStore.isLoggedIn()) {
            querySmartSearchTask(callback);
            return;
        }
        // When logged in to Center the request goes to the sub that owns the channel, not the
        // station API.
        QuerySmartSearchTask.onCenterSub(CenterSourceData.autonomyKeyForChannel(channelId), callback)
                .executeOn(SerialDispatcher.sharedSession());
    }

    private static final class ServerContextHandle implements MultiServerFaceSearchCoordinator.ServerHandle {
        private final String mId;
        private final QVRStationAPI mApi;

        ServerContextHandle(String id, QVRStationAPI api) {
            mId = id;
            mApi = api;
        }
        @Override public String serverIdentifier() { return mId; }
        /**
         * Only face-capable contexts are wrapped, so this is always true.
         */
        @Override public boolean isSupportFaceRecognition() { return true; }
        @Override public QVRStationAPI stationAPI() { return mApi; }
    }

}
