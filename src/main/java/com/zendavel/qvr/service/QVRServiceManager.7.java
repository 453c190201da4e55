package com.zendavel.qvr.service;

import android.content.Context;
import com.zendavel.qvr.async.QVRRequest;
import com.zendavel.qvr.async.QVRRequestCallback;
import com.zendavel.qvr.center.CenterSession;
import com.zendavel.qvr.center.CenterSessionStore;
import com.zendavel.qvr.common.QVRStationAPI;
import com.zendavel.qvr.qtshttp.qvrstation.QVRSourceData;
import com.zendavel.qvr.qvrasynctask.DoPushNotificationTask;
import com.zendavel.qvr.qvrasynctask.QVRServiceLogoutTask;
import com.zendavel.qvr.qvrasynctask.QueryChannelListTask;
import com.zendavel.qvr.qvrplaybacktask.SendSessionCommandTask;
import com.zendavel.qvr.smartsearch.SmartSearchCompletionNotifier;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Tracks the active surveillance server, with its shared station API and QPangu, plus background
 * servers held as contexts in the connection manager, alongside the center session.
 */
public class QVRServiceManager implements
        QueryChannelListTask.QueryChannelListInterface,
        QPangu.QPanguDelegate,
        QPangu.QPanguDependencyProvider,
        ServerConnectionContext.ServerEventReceiver,
        QVRRequestCallback {

    /**
     * Shared across the process: tasks submitted here run one at a time, in order.
     */
    public static ExecutorService SINGLE_TASK_EXECUTOR = Executors.newSingleThreadExecutor();
    protected long mLoginTimestamp = 0L;
    private Context mContext = null;
    private QBW_ServerController mServerController = null;
    private boolean mFirstQuery = true;
    private final MultiServerConnectionManager mConnectionManager = new MultiServerConnectionManager();
    private QVRSourceData mSource = null;

    private volatile boolean mIsCachedData = false;
    private QVRStationAPI mQVRStationAPI = null;
    private volatile QPangu mPangu = null;

    /**
     * Keyed by query task class. Logout clears it so a new login is not held back by markers from
     * the old session.
     */
    private final Map<Class<?>, Long> mQueriesInFlight = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Maps a playback session ID to the station API of its server, so commands reach that server
     * and not only the active one.
     */
    private final Map<String, QVRStationAPI> mPlaybackSessionApi = new java.util.concurrent.ConcurrentHashMap<>();

    public interface TaskInterface {
        void notifyTaskComplete(Object task);
    }

    public void sendPlaybackCommand(String sessionID, String command, String param1) {
        // Proceeds when either a station API is set or a center session is signed in.
        if (mQVRStationAPI == null && !CenterSessionStore.isLoggedIn()) {
            return;
        }

        if (sessionID == null || sessionID.length() == 0) {
            return;
        }

        // Commands go to the API recorded for this playback session. If none is recorded, they go
        // to the active server's API.
        QVRStationAPI targetAPI = mPlaybackSessionApi.get(sessionID);
        if (targetAPI == null) {
            targetAPI = mQVRStationAPI;
        }
        // A close command drops the session mapping but is still sent to the API looked up above.
        if ("close".equalsIgnoreCase(command)) {
            mPlaybackSessionApi.remove(sessionID);
        }
        // The serial dispatcher keeps commands for all sessions in submission order.
        new SendSessionCommandTask(sessionID, command, param1, targetAPI, this).executeOn(com.zendavel.qvr.async.SerialDispatcher.playbackCommands());
    }

    public void getPairStatusFromServer(QCL_Server server, boolean isretry, QVRRequestCallback listener) {
        if (server == null) {
            return;
        }
        if (isCenterServiceServer(server)) {
            DebugLog.log("[Pair] skip getPairStatus (Center service): " + server.getUniqueID());
            return;
        }
        DoPushNotificationTask task = new DoPushNotificationTask(server, listener, 0, isretry);
        task.execute();
    }

    public void removePairStatusFromServer(QCL_Server server, boolean isretry, QVRRequestCallback listener) {
        if (server == null) {
            return;
        }
        if (isCenterServiceServer(server)) {
            DebugLog.log("[Pair] skip removePairStatus (Center service): " + server.getUniqueID());
            return;
        }
        DoPushNotificationTask task = new DoPushNotificationTask(server, listener, 1, isretry);
        task.execute();
    }

    public void updatePairStatusFromServer(QCL_Server server, boolean isretry, QVRRequestCallback listener) {
        if (server == null) {
            return;
        }
        if (isCenterServiceServer(server)) {
            DebugLog.log("[Pair] skip updatePairStatus (Center service): " + server.getUniqueID());
            return;
        }
        DoPushNotificationTask task = new DoPushNotificationTask(server, listener, 2, isretry);
        task.execute();
    }

    /**
     * True when the cached service type of the server is Center; pair/push
     * requests are skipped for such servers.
     */
    private static boolean isCenterServiceServer(QCL_Server server) {
        if (server == null) return false;
        String uid = server.getUniqueID();
        if (uid == null || uid.isEmpty()) return false;
        // Servers with no cached type, or any type other than CENTER, count as non-Center and get
        // pair requests.
        return com.zendavel.qvr.serverlogin.ServiceTypeProber.getCached(uid)
                == com.zendavel.qvr.serverlogin.ServerServiceType.CENTER;
    }

    /**
     * ID of the active server set aside by detachActiveServerForSwitch, consumed once by
     * restoreDetachedActiveServer.
     */
    private volatile String mDetachedActiveServerID;

    public boolean restoreDetachedActiveServer() {
        // Read and cleared at once: the marker is one-shot and is gone even when the restore below
        // fails.
        String id = mDetachedActiveServerID;
        mDetachedActiveServerID = null;
        if (id == null) return false;
        // Another server already holds the active slot, so the detached one stays in the
        // background.
        if (mConnectionManager.getActiveServerID() != null) return false;
        if (!isSignedIn(id)) return false;
        DebugLog.log("[QVRServiceManager] restoring detached active server " + id);
        if (!swapToExistingContext(id)) return false;
        com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager sm =
                com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager.getSingletonObject();
        // Detaching reset the session manager's configuration. It is set up again with the
        // restored API only when nothing else has done so.
        if (!sm.isInited() && mQVRStationAPI != null && mContext != null) {
            sm.init(new com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SessionManagerConfiguration.Builder(mContext)
                    .setAuthenticationAPI(mQVRStationAPI)
                    .setSupportRedirect(true)
                    .build());
        }
        return true;
    }

    // True while a detached active server is still signed in and no other
    // server has taken the active slot yet.
    public boolean isActiveServerSwitchPending() {
        String id = mDetachedActiveServerID;
        return id != null
                && mConnectionManager.getActiveServerID() == null
                && isSignedIn(id);
    }

    // Replaces the cached server profile on the matching context.
    public void refreshServerProfile(QCL_Server server) {
        if (server == null) return;
        ServerConnectionContext ctx = mConnectionManager.getContext(server.getUniqueID());
        if (ctx != null) ctx.setServer(server);
    }

    private boolean isSignedIn(String serverID) {
        ServerConnectionContext ctx = mConnectionManager.getContext(serverID);
        return ctx != null && ctx.getSession() != null;
    }

    // Synchronous so callers can rely on the cleared active-server marker before
    // starting the next login.
    public void detachActiveServerForSwitch(final TaskInterface callback) {
        try {
            if (mQVRStationAPI == null) {
                if (callback != null) callback.notifyTaskComplete(null);
                return;
            }
            // Runs before the source is dropped, while its channel state is still available.
            persistSourceCacheIfWorthwhile();
            QBW_SessionManager _instance = QBW_SessionManager.getSingletonObject();
            _instance.resetConfiguration();
            _instance.removeAllSession(getServer());
            _instance.setForceLogin(true);

            mFirstQuery = true;
            mQVRStationAPI = null;
            mPangu = null;
            // Source data shown from cache survives the detach. Otherwise it is dropped along with
            // the API.
            if (!mIsCachedData) mSource = null;
            // The active ID must be read before clearActiveServer, or there would be nothing to
            // record.
            mDetachedActiveServerID = mConnectionManager.getActiveServerID();
            mConnectionManager.clearActiveServer();
            evaluateAppMode();
            if (callback != null) callback.notifyTaskComplete(null);
        } catch (Exception e) {
            DebugLog.log(e);
            if (callback != null) callback.notifyTaskComplete(null);
        }
    }

    // Signed-in count over surveillance servers plus the center session.
    public int getConnectedServerCount() {
        int count = mConnectionManager.getAllConnected().size();
        // The center session counts as one more server on top of the connected contexts.
        if (CenterSessionStore.isLoggedIn()) count += 1;
        return count;
    }

    // Sets the top anchor when exactly one server is connected and clears it
    // once two or more are connected.
    public void maybeUpdateTopAnchor() {
        final Context ctx = mContext;
        if (ctx == null) return;
        // The IDs are taken on the calling thread. The settings write runs later on the shared
        // single-thread executor, in order with other work queued there.
        final List<String> ids = getAllConnectedServerIDs();
        final int distinctCount = ids.size();
        SINGLE_TASK_EXECUTOR.execute(() -> {
            try {
                // With no connected server neither branch runs, and the stored anchor is left as
                // is.
                if (distinctCount == 1) {
                    QVRAppSettings.setTopAnchor(ctx, ids.get(0));
                } else if (distinctCount >= 2) {
                    QVRAppSettings.clearTopAnchor(ctx);
                }
            } catch (Exception e) {
                DebugLog.log(e);
            }
        });
    }

    // Enumerates all signed-in serverIDs: the center session first, then the
    // connected contexts.
    public List<String> getAllConnectedServerIDs() {
        List<String> result = new ArrayList<>();
        CenterSession center = CenterSessionStore.get();
        if (center != null && center.getServerID() != null) {
            result.add(center.getServerID());
        }
        for (ServerConnectionContext ctx : mConnectionManager.getAllConnected()) {
            if (ctx == null) continue;
            String id = ctx.getServerUniqueID();
            if (id != null) result.add(id);
        }
        return result;
    }

    public void restoreBackgroundServer(final QCL_Server server, final TaskInterface callback) {
        if (server == null || server.getUniqueID() == null) {
            safeComplete(callback);
            return;
        }
        final String serverID = server.getUniqueID();
        ServerConnectionContext existing = mConnectionManager.getContext(serverID);
        // An already connected context is left alone and no second login is made.
        if (existing != null && existing.isConnected()) {
            safeComplete(callback);
            return;
        }
        // Each background server gets its own station API, separate from the shared active one.
        final QVRStationAPI stationAPI = new QVRStationAPI(mContext, server);
        acquireSession(server, stationAPI, new TaskInterface() {
            @Override
            public void notifyTaskComplete(Object task) {
                // Any result other than a session, including null, counts as a failed login. The
                // callback still fires.
                if (!(task instanceof QCL_Session)) {
                    DebugLog.log("[QVRServiceManager] restoreBackgroundServer: acquireSession failed for " + serverID);
                    safeComplete(callback);
                    return;
                }
                QCL_Session session = (QCL_Session) task;
                if (session == null || session.getSid() == null || session.getSid().isEmpty()) {
                    DebugLog.log("[QVRServiceManager] restoreBackgroundServer: empty session for " + serverID);
                    safeComplete(callback);
                    return;
                }
                ServerConnectionContext ctx = mConnectionManager.getContext(serverID);
                if (ctx == null) {
                    ctx = new ServerConnectionContext(serverID, server);
                } else {
                    ctx.destroyPangu();
                    ctx.clearLiveInventory();
                }
                ctx.setStationAPI(stationAPI);
                ctx.setEventReceiver(QVRServiceManager.this);
                // Existing source data is kept; a fresh one is made only when the context has
                // none.
                if (ctx.getSourceData() == null) {
                    ctx.setSourceData(new QVRSourceData(server));
                }
                // QPangu is built from this context, so API, receiver, source and session are set
                // first. The context is added to the manager only once it is complete.
                ctx.setSession(session);
                ctx.setPangu(new QPangu(mContext, stationAPI, ctx, ContextPanguProvider.of(ctx, QVRServiceManager.this)));
                mConnectionManager.addContext(ctx);
                persistMultiServerState(false);
                safeComplete(callback);
            }
        });
    }

    public void logoutServer(String serverID, TaskInterface callback) {
        if (serverID == null) {
            safeComplete(callback);
            return;
        }
        String activeID = mConnectionManager.getActiveServerID();
        // The active server goes through Logout, which also clears the shared API and picks a
        // fallback active server.
        if (serverID.equals(activeID)) {
            Logout(callback);
            return;
        }
        ServerConnectionContext ctx = mConnectionManager.getContext(serverID);
        if (ctx == null) {
            safeComplete(callback);
            return;
        }
        logoutBackgroundServer(ctx, callback);
    }

    public void logoutAllExcept(String keepServerID, final TaskInterface callback) {
        logoutAll(keepServerID, mConnectionManager.getAllConnected(), callback);
    }

    private List<ServerConnectionContext> contextsWithSession() {
        List<ServerConnectionContext> ctxs = new ArrayList<>();
        for (ServerConnectionContext ctx : mConnectionManager.getAll()) {
            if (ctx != null && ctx.getSession() != null) {
                ctxs.add(ctx);
            }
        }
        return ctxs;
    }

    public boolean hasSurveillanceSession() {
        return !contextsWithSession().isEmpty();
    }

    // Connected contexts with a session get a real logout; disconnected ones
    // are torn down locally.
    public void logoutAllForCenterSwitch(final TaskInterface callback) {
        List<ServerConnectionContext> connected = new ArrayList<>();
        for (ServerConnectionContext ctx : contextsWithSession()) {
            // Only reachable servers get a logout request. The rest are removed locally without
            // one.
            if (ctx.isConnected()) {
                connected.add(ctx);
            } else {
                tearDownLocally(ctx);
            }
        }
        logoutAll(null, connected, callback);
    }

    // Best-effort local teardown for a context whose server is not reachable.
    // No logout request: abort reconnect, drop the session, release the
    // active-server slot, then fall through to the shared map cleanup.
    private void tearDownLocally(ServerConnectionContext ctx) {
        QPangu pangu = ctx.getPangu();
        // Reconnect is switched off first so the unreachable server is not retried while its
        // context is torn down.
        if (pangu != null) pangu.setReconnect(false);
        String serverID = ctx.getServerUniqueID();
        if (serverID != null && serverID.equals(mConnectionManager.getActiveServerID())) {
            // detachActiveServerForSwitch records this server as detached. The marker is cleared
            // right after so restoreDetachedActiveServer cannot bring back a server that is being
            // removed.
            detachActiveServerForSwitch(null);
            mDetachedActiveServerID = null;
        } else if (ctx.getServer() != null) {
            QBW_SessionManager.getSingletonObject().removeAllSession(ctx.getServer());
        }
        SmartSearchCompletionNotifier.clearForServer(mContext, serverID);
        forceRemoveContext(ctx);
        evaluateAppMode();
        maybeUpdateTopAnchor();
    }

    private final java.util.concurrent.atomic.AtomicBoolean mAutoLoggedOutInBackground =
            new java.util.concurrent.atomic.AtomicBoolean(false);

    public boolean consumeAutoLogoutFlag() {
        // Returns true once per automatic logout and resets the flag.
        return mAutoLoggedOutInBackground.getAndSet(false);
    }

    public void logoutAllForPowerSaving(final TaskInterface callback) {
        boolean hadCenter = CenterSessionStore.isLoggedIn();
        if (hadCenter) {
            // The center session is cleared synchronously, before any surveillance logout starts.
            CenterSessionStore.clear();
        }
        List<ServerConnectionContext> all = mConnectionManager.getAll();
        // The flag is raised only when something was actually signed in.
        if (hadCenter || !all.isEmpty()) {
            mAutoLoggedOutInBackground.set(true);
        }
        logoutAll(null, all, callback);
    }

    private void logoutAll(String keepServerID, List<ServerConnectionContext> contexts, final TaskInterface callback) {
        final String activeID = mConnectionManager.getActiveServerID();
        final List<ServerConnectionContext> others = new ArrayList<>();
        boolean active = false;
        for (ServerConnectionContext ctx : contexts) {
            String id = ctx.getServerUniqueID();
            // Contexts without an ID, and the kept server, are skipped and stay signed in.
            if (id == null || id.equals(keepServerID)) continue;
            if (id.equals(activeID)) {
                active = true;
            } else {
                others.add(ctx);
            }
        }
        // The active server is logged out last, after every other logout has finished. By then
        // those contexts are removed, so Logout finds no other accounts and wipes the global
        // session, and its fallback cannot pick a server that is itself being logged out.
        final boolean logoutActive = active;
        final Runnable afterOthers = new Runnable() {
            @Override
            public void run() {
                if (logoutActive) {
                    Logout(callback);
                } else {
                    safeComplete(callback);
                }
            }
        };
        // With no others the counter would never reach zero, so the follow-up runs directly.
        if (others.isEmpty()) {
            afterOthers.run();
            return;
        }
        // Every path of logoutBackgroundServer calls its callback exactly once. The last one to
        // finish runs afterOthers, on whichever thread that is.
        final AtomicInteger pending = new AtomicInteger(others.size());
        TaskInterface joiner = new TaskInterface() {
            @Override
            public void notifyTaskComplete(Object task) {
                if (pending.decrementAndGet() == 0) {
                    afterOthers.run();
                }
            }
        };
        for (ServerConnectionContext ctx : others) {
            logoutBackgroundServer(ctx, joiner);
        }
    }

    private static void safeComplete(TaskInterface callback) {
        if (callback != null) callback.notifyTaskComplete(null);
    }

    private void forceRemoveContext(ServerConnectionContext ctx) {
        if (ctx == null) return;
        String serverID = ctx.getServerUniqueID();
        if (serverID == null) return;
        // Face live for the server is stopped before its API is detached and the context removed.
        stopFaceLiveForServer(serverID);
        ctx.setStationAPI(null);
        mConnectionManager.removeContext(serverID);
    }

    public void purgeDisconnectedContexts() {
        // Iterates over a copy because forceRemoveContext removes entries from the manager.
        java.util.List<ServerConnectionContext> snapshot = new java.util.ArrayList<>(mConnectionManager.getAll());
        for (ServerConnectionContext ctx : snapshot) {
            if (ctx == null || ctx.isConnected()) continue;
            forceRemoveContext(ctx);
        }
    }

    private void logoutBackgroundServer(final ServerConnectionContext ctx, final TaskInterface callback) {
        if (ctx == null) {
            safeComplete(callback);
            return;
        }
        final String serverID = ctx.getServerUniqueID();
        final QVRStationAPI stationAPI = ctx.getStationAPI();
        final QCL_Server server = ctx.getServer();
        // Smart search notifications for the server are cleared up front, whatever the logout
        // outcome.
        SmartSearchCompletionNotifier.clearForServer(mContext, serverID);
        // Without an API no logout request can be sent, so the context is only removed locally.
        if (stationAPI == null) {
            forceRemoveContext(ctx);
            safeComplete(callback);
            return;
        }
        try {
            new QVRServiceLogoutTask(stationAPI, new QVRRequestCallback() {
                @Override
                public void notifyTaskComplete(QVRRequest<?> request) {
                    // The request result is not inspected. Session and context are dropped whether
                    // or not the server confirmed.
                    if (server != null) {
                        QBW_SessionManager.getSingletonObject().removeAllSession(server);
                    }
                    forceRemoveContext(ctx);
                    safeComplete(callback);
                }
            }).execute();
        } catch (Throwable t) {
            // A scheduling failure must not escape; fall back to local cleanup.
            DebugLog.log("logoutBackgroundServer scheduling failed for " + serverID + ": " + t);
            forceRemoveContext(ctx);
            safeComplete(callback);
        }
    }

    public void Logout(final TaskInterface callback) {
        try {
            // Drop any dedupe markers tied to this session so the next login can
            // issue fresh queries immediately.
            mQueriesInFlight.clear();
            if (mQVRStationAPI != null) {

                if(mPangu != null){
                    destoryPangu();
                }

                ServerConnectionContext _activeCtx = activeEventBufferContext();
                if (_activeCtx != null) _activeCtx.clearEventBuffer();
                SmartSearchCompletionNotifier.clearForServer(mContext, mConnectionManager.getActiveServerID());
                mFirstQuery = true;

                // Only wipe the global session when no other server is signed in.
                boolean hasOtherAccounts = false;
                // Only connected contexts other than the active one count as other accounts.
                for (ServerConnectionContext otherCtx : mConnectionManager.getAllConnected()) {
                    if (otherCtx == null) continue;
                    String otherID = otherCtx.getServerUniqueID();
                    if (otherID != null && !otherID.equals(mConnectionManager.getActiveServerID())) {
                        hasOtherAccounts = true;
                        break;
                    }
                }
                if (!hasOtherAccounts) {
                    // Reset configuration
                    QBW_SessionManager _instance = QBW_SessionManager.getSingletonObject();
                    _instance.resetConfiguration();

                    // Remove session
                    _instance.removeAllSession(getServer());

                    // Trigger force login
                    _instance.setForceLogin(true);
                }

                // Decides in the callback whether all face live streams stop or only this
                // server's.
                final boolean fullLogout = !hasOtherAccounts;

                // Captured now because the callback runs later, when the active ID and the shared
                // API may already point elsewhere.
                final String logoutServerID = mConnectionManager.getActiveServerID();
                QVRStationAPI api = mQVRStationAPI;

                if(mSource != null) {
                    // Capture final channel state before wiping the source.
                    persistSourceCacheIfWorthwhile();
                    // The session is detached from the source even when cached data keeps the
                    // source alive.
                    mSource.setSession(null);
                    // Only drop the source if we're not showing cached data.
                    if (!mIsCachedData) {
                        mSource = null;
                    }
                }


                QVRServiceLogoutTask task = new QVRServiceLogoutTask(api, new QVRRequestCallback() {
                    @Override
                    public void notifyTaskComplete(QVRRequest<?> request) {
                        if (logoutServerID != null) {
                            stopFaceLiveForServer(logoutServerID);
                            if (fullLogout) {
                                stopAllFaceLive();
                            }
                            ServerConnectionContext stale = mConnectionManager.getContext(logoutServerID);
                            if (stale != null) {
                                stale.setStationAPI(null);
                                mConnectionManager.removeContext(logoutServerID);
                            }
                        }
                        // The async logout may finish after another server has become active. The
                        // active slot and shared API are cleared only if they still belong to the
                        // server logged out here, or if no server was recorded.
                        if (logoutServerID == null || logoutServerID.equals(mConnectionManager.getActiveServerID())) {
                            mQVRStationAPI = null;
                            mConnectionManager.clearActiveServer();
                        }
                        // Fallback: don't leave the active server empty while other
                        // servers are signed in.
                        if (mConnectionManager.getActiveServerID() == null) {
                            // The first other signed-in context becomes active. The loop stops
                            // after one attempt even if the swap fails.
                            for (ServerConnectionContext fb : mConnectionManager.getAll()) {
                                if (fb == null) continue;
                                String fbID = fb.getServerUniqueID();
                                if (fbID == null || fbID.equals(logoutServerID)) continue;
                                if (isSignedIn(fbID)) {
                                    swapToExistingContext(fbID);
                                    break;
                                }
                            }
                        }
                        if (callback != null) {
                            callback.notifyTaskComplete(null);
                        }
                    }
                });
                task.execute();
            }else{
                if (callback != null) {
                    callback.notifyTaskComplete(null);
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
            // Any failure still completes the callback, so callers waiting on logout are not left
            // hanging.
            safeComplete(callback);
        }
    }

    public void DoPanguConnect(){

        DebugLog.log("DoPanguConnect() called, start to connect to Pangu");

        // The login timestamp is set before QPangu is created.
        this.mLoginTimestamp = System.currentTimeMillis();

        createPangu();

        try{

            // The QVR entry is copied into the source on a separate thread, off the caller's
            // thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if(mSource != null){
                        mSource.setQVREntry(mQVRStationAPI.getQVRStation().getQVREntry());
                    }
                }
            }).start();
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    public long getLoginTimestamp(){
        return mLoginTimestamp;
    }

    public void updateServerToDB(QCL_Server server){
        if (server == null) return;
        DebugLog.log("[QNAP]---updateServerToDB() called");
        mServerController.updateServer(server.getUniqueID(), server);
    }

    public QCL_Server getServer(){
        // Looks the server up in the controller by the source's single server ID.
        // getServer(String) instead returns the copy held by the connection context, which
        // refreshServerProfile replaces.
        if(mServerController != null && mSource != null && mSource.getSingleServersID() != null) {
            return mServerController.getServer(mSource.getSingleServersID());
        }

        return null;
    }

    public QCL_Server getServer(String serverID) {
        if (serverID == null) return null;
        ServerConnectionContext ctx = mConnectionManager.getContext(serverID);
        return ctx != null ? ctx.getServer() : null;
    }

    public QCL_Server getLastLoginServer(){
        try{
            if(mServerController != null){
                String serverId = mServerController.getLatestServerUniqueID();
                QCL_Server server = mServerController.getServer(serverId);
                // A stored server with no last connect address counts as no last login.
                if(server != null && server.getLastConnectAddr() != null && !server.getLastConnectAddr().isEmpty()){
                    return server;
                }else{
                    return null;
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return null;
    }
}
