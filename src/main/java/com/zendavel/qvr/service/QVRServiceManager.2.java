package com.zendavel.qvr.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.zendavel.qvr.async.QVRRequestCallback;
import com.zendavel.qvr.center.CenterSessionStore;
import com.zendavel.qvr.common.GlideComponent.StreamPreviewWrapper;
import com.zendavel.qvr.common.QVRStationAPI;
import com.zendavel.qvr.face.nats.FaceNatsCoordinator;
import com.zendavel.qvr.multiserver.RestoreLoginQueueManager;
import com.zendavel.qvr.multiserver.TwoStepVerificationQueueManager;
import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;
import com.zendavel.qvr.qtshttp.qvrstation.QVRSourceData;
import com.zendavel.qvr.qvrasynctask.QueryChannelListTask;
import com.zendavel.qvr.singleview.base.FlexSeerBarViewV2;
import com.zendavel.qvr.uicomponent.QMatrixViewInfo;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class QVRServiceManager implements QueryChannelListTask.QueryChannelListInterface, QPangu.QPanguDelegate, QPangu.QPanguDependencyProvider, ServerConnectionContext.ServerEventReceiver, QVRRequestCallback {

    public static ExecutorService FULL_TASK_EXECUTOR = Executors.newCachedThreadPool();

    public interface QVRServiceManagerNotifyInterface {
        void notifyServerUpdate(int type, Object group, String serverUniqueId);
    }

    public interface TaskInterface {
        void notifyTaskComplete(Object obj);
    }

    private Context mContext = null;
    private QBW_ServerController mServerController = null;
    private AppModeController mAppModeController;
    private final MultiServerConnectionManager mConnectionManager = new MultiServerConnectionManager();
    private QVRSourceData mSource = null;
    /**
     * True while mSource's channel list came from the stored cache rather than from the server.
     */
    private volatile boolean mIsCachedData = false;
    private volatile String mCachedPreviewServerID = null;

    private volatile boolean mConnectAttemptAborted = false;


    public boolean isConnectAttemptAborted() { return mConnectAttemptAborted; }

    /**
     * The flag is set even when ctx is null. Only the local broadcast depends on ctx.
     */
    public void notifyConnectAttemptAborted(Context ctx, String serverUniqueID) {
        mConnectAttemptAborted = true;
        if (ctx != null) {
            LocalBroadcastManager.getInstance(ctx).sendBroadcast(
                    new Intent("com.zendavel.qvr.action.CONNECT_ATTEMPT_ABORTED")
                            .putExtra("aborted_server_id",
                                    serverUniqueID));
        }
    }

    public void clearConnectAttemptAborted() { mConnectAttemptAborted = false; }


    private final AtomicInteger mConnectAttempt =
            new AtomicInteger();

    /**
     * Each new attempt clears the abort flag and gets a higher generation number. A caller holding
     * generation 3 is stale once another attempt has made it 4.
     */
    public int beginConnectAttempt() {
        clearConnectAttemptAborted();
        return mConnectAttempt.incrementAndGet();
    }

    /**
     * Only the most recent beginConnectAttempt result matches. Earlier attempts should drop their
     * results when this is false.
     */
    public boolean isLatestConnectAttempt(int myGeneration) {
        return myGeneration == mConnectAttempt.get();
    }


    private QVRStationAPI mQVRStationAPI = null;
    private volatile QPangu mPangu = null;
    private static QVRAppSettings mAppSetting = null;
    private boolean mLowFpsWarningShown = false;

    private final Map<Integer, QMatrixViewInfo> mMatrixViewInfoMap = new HashMap<>();

    private final Map<QVRServiceManagerNotifyInterface, Integer> mListenerList = new HashMap<>();

    private final RestoreLoginQueueManager mRestoreLoginQueue = new RestoreLoginQueueManager();
    private final TwoStepVerificationQueueManager mTwoSvQueue = new TwoStepVerificationQueueManager();

    private final Map<Class<?>, Long> mQueriesInFlight = new ConcurrentHashMap<>();

    // Face NATS coordinators keyed by server.
    private final Map<String, FaceNatsCoordinator> mFaceNatsCoordinators = new ConcurrentHashMap<>();

    private final Map<String, QVRStationAPI> mPlaybackSessionApi = new ConcurrentHashMap<>();

    // Source data parsed ahead of time, keyed by server unique ID.
    private final ConcurrentHashMap<String, QVRSourceData> mPreparsedSourceCache = new ConcurrentHashMap<>();

    private volatile String mDetachedActiveServerID = null;

    public float getTimeLineScale() {
        float scale = getAppSetting().getTimeLineScale();
        // Anything outside [1, MAX_SCALE_MODE] falls back to 1.0. NaN also fails both comparisons
        // and becomes 1.0.
        if (!(scale >= 1.0f && scale <= FlexSeerBarViewV2.MAX_SCALE_MODE)) {
            scale = 1.0f;
        }
        return scale;
    }

    public void setTimeLineScale(float scale) {
        getAppSetting().setTimeLineScale(scale);
        saveAppSetting();
    }

    public boolean isEnableHWDecode() {
        return getAppSetting().isEnableHWDecode();
    }

    public void setEnableHWDecode(boolean isEnable) {
        getAppSetting().setEnableHWDecode(isEnable);
    }

    public boolean isEnablePreciseSnapshot() {
        return getAppSetting().isEnablePreciseSnapshot();
    }

    public void setEnablePreciseSnapshot(boolean isEnable) {
        getAppSetting().setEnablePreciseSnapshot(isEnable);
        saveAppSetting();
    }

    public StreamPreviewWrapper buildEventSnapshotWrapper(String serverUniqueID, long eventTimeMs) {
        StreamPreviewWrapper wrapper = new StreamPreviewWrapper(serverUniqueID);
        // Precise snapshots need both the setting and a positive event time. A time of 0 or less
        // gives the plain wrapper.
        if (isEnablePreciseSnapshot() && eventTimeMs > 0L) {
            wrapper.enablePreciseSnapshot(eventTimeMs);
        }
        return wrapper;
    }

    public int getAlertType() {
        return getAppSetting().getAlertType();
    }

    public void setAlertType(int type) {
        getAppSetting().setAlertType(type);
    }

    public boolean isShowStreamDetail() {
        return getAppSetting().isShowStreamDetail();
    }

    public void setShowStreamDetail(boolean isShow) {
        getAppSetting().setShowStreamDetail(isShow);
    }

    public boolean isEnableSwipeChannel() {
        return getAppSetting().isEnableSwipeChannel();
    }

    public void setEnableSwipeChannel(boolean isEnabled) {
        getAppSetting().setEnableSwipeChannel(isEnabled);
    }

    public boolean isEnableWalkieTalkieMode() {
        return getAppSetting().isEnableWalkieTalkieMode();
    }

    public void setEnableWalkieTalkieMode(boolean isEnabled) {
        getAppSetting().setEnableWalkieTalkieMode(isEnabled);
    }

    public boolean isLowFpsWarningShown() {
        return mLowFpsWarningShown;
    }

    public void setLowFpsWarningShown(boolean isShow) {
        mLowFpsWarningShown = isShow;
    }

    public int getDisplayType() {
        return getAppSetting().getDisplayType();
    }

    public void setDisplayType(int type) {
        getAppSetting().setDisplayType(type);
    }

    public int getMultiChannelDisplayType() {
        int mode;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            // If the key was never written, or reading preferences throws, the general display
            // type is used.
            mode = prefs.getInt("prefs_multi_channel_display_mode", getDisplayType());
        } catch (Exception e) {
            e.printStackTrace();
            mode = getDisplayType();
        }
        return mode;
    }

    public void setMultiChannelDisplayType(int type) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("prefs_multi_channel_display_mode", type);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setMultiViewDisplayType(int type) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("prefs_multi_view_display_mode", type);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ServerConnectionContext eventBufferContextFor(String serverUniqueID) {
        if (serverUniqueID == null) {
            return null;
        }
        return mConnectionManager.getContext(serverUniqueID);
    }

    private ServerConnectionContext activeEventBufferContext() {
        return mConnectionManager.getActiveContext();
    }

    private static QVRServiceManager sInstance = null;
    public static QVRServiceManager getInstance() {
        if (sInstance == null) {
            sInstance = new QVRServiceManager();
        }
        return sInstance;
    }

    /**
     * Returns an empty settings object until loadAppSetting replaces it with the stored one.
     */
    public static QVRAppSettings getAppSetting() {
        if (mAppSetting == null) {
            mAppSetting = new QVRAppSettings();
        }
        return mAppSetting;
    }

    /**
     * The app mode controller is created only on the first call, but settings are reloaded on
     * every call.
     */
    public void setContext(Context con) {
        mContext = con;
        mServerController = ServerControlManager.getInstance(mContext);
        mServerController.init();

        if (mAppModeController == null) {
            mAppModeController = new AppModeController(mContext);
            mConnectionManager.setAppModeController(mAppModeController);
        }

        loadAppSetting();
    }

    public AppModeController getAppModeController() {
        return mAppModeController;
    }

    public List<ServerConnectionContext> getAllServerContexts() {
        return mConnectionManager.getAll();
    }

    public ServerConnectionContext getServerContext(String serverUniqueId) {
        return mConnectionManager.getContext(serverUniqueId);
    }

    /**
     * Flips the active server to one whose {@link ServerConnectionContext}
     * already exists in the connection manager. Saves the previous active
     * context's source/api/pangu/cache flag, restores the target's, and flips
     * the active pointer. Returns {@code false} if the target server is not
     * registered.
     */
    public boolean swapToExistingContext(String targetServerID) {
        if (targetServerID == null) return false;
        ServerConnectionContext target = mConnectionManager.getContext(targetServerID);
        if (target == null) return false;

        // Already active: returns true without re-dispatching channels or re-querying the server.
        if (targetServerID.equals(mConnectionManager.getActiveServerID())) {
            return true;
        }

        // The outgoing server's live fields must be written back into its context before they are
        // overwritten below. Otherwise its source, api and pangu would be lost.
        ServerConnectionContext previous = mConnectionManager.getActiveContext();
        if (previous != null && !previous.getServerUniqueID().equals(targetServerID)) {
            previous.setSourceData(mSource);
            previous.setStationAPI(mQVRStationAPI);
            previous.setPangu(mPangu);
            previous.setCachedData(mIsCachedData);
        }

        mSource = target.getSourceData();
        mQVRStationAPI = target.getStationAPI();
        mPangu = target.getPangu();
        mIsCachedData = target.isCachedData();
        // Queries in flight belong to the previous server. They are cleared so they cannot hold
        // back queries for the target.
        mQueriesInFlight.clear();
        mConnectionManager.setActiveServer(targetServerID);
        mDetachedActiveServerID = null;

        evaluateAppMode();

        if (mContext != null) {
            QVRAppSettings.setLastLoginServer(mContext, targetServerID);
        }

        DebugLog.log("[QVRServiceManager] swapToExistingContext -> " + targetServerID);

        // Re-fire a channel-list update so receivers re-bind their cells to
        // the restored source.
        if (mSource != null) {
            ArrayList<QVRChannelEntry> channels =
                    mSource.getChannelList();
            if (channels != null) {
                // Type 2 with the restored channel list and an empty string, the same listener
                // path used for live channel updates.
                dispatchToListeners(targetServerID, 2,
                        channels, "");
            }
        }
        // Refresh server info, timezone and channels for the restored server.
        if (mPangu != null) {
            mPangu.queryServerInfo();
            mPangu.queryTimezoneInfo();
            mPangu.queryChannelsList();
        }
        return true;
    }

    public boolean isActiveSuspended() {
        ServerConnectionContext ctx = mConnectionManager.getActiveContext();
        return ctx != null && ctx.isSuspended() && ctx.wasConnectedBeforeSuspend();
    }

    /**
     * The legacy mPangu has reconnect turned off before it disconnects, and is then cleared.
     * resumeAllConnections reads it back from the active context.
     */
    public void suspendAllConnections() {
        if (mPangu != null) {
            DebugLog.log("[QVRServiceManager] suspendAllConnections — clearing legacy mPangu");
            mPangu.setReconnect(false);
            mPangu.disconnectAsynchronously();
            mPangu = null;
        }
        mConnectionManager.suspendAllForBackground();
    }

    /**
     * Re-logs-in the active server's session via {@code QVRStationAPI.reacquireSession()}
     * and invokes {@code callback} on the main thread with the result.
     *
     * Always posts {@code callback} to the main thread, even on the fast-fail
     * paths (no active api, or watchdog timeout).
     */
    public void reloginActiveServer(TaskInterface callback) {
        // The api is read once, so a server swap during the relogin does not change which session
        // is reacquired.
        final QVRStationAPI api = mQVRStationAPI;
        final Handler mainHandler =
                new Handler(Looper.getMainLooper());
        // Shared by the watchdog and the result post so the callback runs exactly once. Whichever
        // of the two wins compareAndSet reports, and the other is dropped.
        final AtomicBoolean callbackFired =
                new AtomicBoolean(false);

        if (api == null) {
            mainHandler.post(() -> {
                if (callback != null) callback.notifyTaskComplete(false);
            });
            return;
        }

        // Reports failure if the relogin has not finished in time.
        final Runnable watchdog = () -> {
            if (callbackFired.compareAndSet(false, true)) {
                DebugLog.log("[QVRServiceManager] reloginActiveServer watchdog fired");
                if (callback != null) callback.notifyTaskComplete(false);
            }
        };
        // Watchdog reports false after 35 s (35_000 ms) if reacquireSession has not returned. A
        // late result is then discarded by the flag.
        mainHandler.postDelayed(watchdog, 35_000L);

        FULL_TASK_EXECUTOR.execute(() -> {
            boolean result = api.reacquireSession();
            DebugLog.log("[QVRServiceManager] reloginActiveServer -> " + result);
            mainHandler.post(() -> {
                // Removing the watchdog is not enough on its own, since it may already have run.
                // The compareAndSet below still guards the second call.
                mainHandler.removeCallbacks(watchdog);
                if (callbackFired.compareAndSet(false, true) && callback != null) {
                    callback.notifyTaskComplete(result);
                }
            });
        });
    }

    /**
     * Re-attempts relogin for every server context that has given up, except
     * the excluded one. Each relogin runs on the task executor; the context is
     * revived on the main thread afterwards.
     */
    public void reviveGaveUpServersOtherThan(String excludeServerID) {
        Handler handler =
                new Handler(Looper.getMainLooper());
        for (ServerConnectionContext ctx : mConnectionManager.getAll()) {
            // Objects.equals lets a null exclude ID match only contexts whose ID is also null.
            if (Objects.equals(ctx.getServerUniqueID(), excludeServerID)) continue;
            if (!ctx.hasGivenUp()) continue;
            QVRStationAPI api = ctx.getStationAPI();
            FULL_TASK_EXECUTOR.execute(() -> {
                // A missing api counts as a failed relogin. reviveIfGaveUp is posted to the main
                // thread whether or not the relogin succeeded.
                boolean reloginOK = api != null && api.reacquireSession();
                DebugLog.log("[QVRServiceManager] retry relogin "
                        + ctx.getServerUniqueID() + " -> " + reloginOK);
                handler.post(() -> ctx.reviveIfGaveUp("retry"));
            });
        }
    }

    public void resumeAllConnections() {
        mConnectionManager.resumeAllForForeground(mContext, this);

        ServerConnectionContext active = mConnectionManager.getActiveContext();
        if (active != null) {
            // With no active context, mPangu keeps its current value, which is null after
            // suspendAllConnections.
            mPangu = active.getPangu();
        }
    }

    /**
     * Forwards the app-foreground signal to every registered face NATS
     * coordinator, then starts face live for all connected servers.
     */
    public void onAppForeground() {
        // Iterates over a snapshot of the coordinators, so registrations made during the loop do
        // not affect this pass.
        List<FaceNatsCoordinator> handles = new ArrayList<>(mFaceNatsCoordinators.values());
        for (FaceNatsCoordinator coordinator : handles) {
            if (coordinator != null) coordinator.onAppForeground();
        }
        startFaceLiveForAllConnectedServers();
    }

    public RestoreLoginQueueManager getRestoreLoginQueue() {
        return mRestoreLoginQueue;
    }

    public TwoStepVerificationQueueManager getTwoStepVerificationQueue() {
        return mTwoSvQueue;
    }

    public Context getContext() {
        return mContext;
    }

    public void loadAppSetting() {
        mAppSetting = QVRAppSettings.getAppSettings(mContext);
    }

    public void saveAppSetting() {
        if (mContext != null) {
            QVRAppSettings.saveAppSettings(getAppSetting(), mContext);
        }
    }

    public void registerListener(QVRServiceManagerNotifyInterface listener, Integer groupid) {
        synchronized (mListenerList) {
            // The first registration wins. Registering the same listener again does not change its
            // group.
            if (!mListenerList.containsKey(listener)) {
                mListenerList.put(listener, groupid);
            }
        }
    }

    public void unregisterListener(QVRServiceManagerNotifyInterface listener) {
        synchronized (mListenerList) {
            mListenerList.remove(listener);
        }
    }

    @Override
    public SimpleDateFormat getSimpleDateFormatWithTimeZone(String dateFormal) {
        // A new formatter per call, because SimpleDateFormat instances are not thread-safe. This
        // overload uses the default locale.
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormal);
        formatter.setTimeZone( getTimeZone());
        return formatter;
    }

    public SimpleDateFormat getSimpleDateFormatWithTimeZone(String dateFormal, Locale locale) {
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormal, locale);
        formatter.setTimeZone( getTimeZone());
        return formatter;
    }


    /**
     * A null or empty uid, an unknown server, a server without source data, or any exception falls
     * back to the active time zone.
     */
    public TimeZone getTimeZone(String uid) {
        try {
            if (uid != null && !uid.isEmpty()) {
                // Per-server time zone when the server's source data is known.
                ServerConnectionContext ctx = getServerContext(uid);
                if (ctx != null && ctx.getSourceData() != null) {
                    return ctx.getSourceData().getTimeZone();
                }
            }
        } catch (Exception ignored) {
            // Fall through to the default time zone path.
        }
        return getTimeZone();
    }

    public TimeZone getTimeZone() {
        // Device time zone while logged in to the center, otherwise the active source's.
        try {
            return displayTimeZone( CenterSessionStore.isLoggedIn(), mSource);
        } catch (Exception e) {
            return TimeZone.getDefault();
        }
    }


    /**
     * Center login takes precedence over any source time zone. With no source, the device zone is
     * used too.
     */
    static TimeZone displayTimeZone(boolean centerLoggedIn, QVRSourceData source) {
        if (centerLoggedIn || source == null) {
            return TimeZone.getDefault();
        }
        return source.getTimeZone();
    }


    // load default view xml
    public void LoadViewInfo() {
        try {
            // The map is cleared first, so if listing the assets fails it stays empty. A failure
            // in one file skips only that file.
            mMatrixViewInfoMap.clear();
            String[] files = mContext.getAssets().list("viewXML");
            if (files.length != 0) {
                for (String file : files) {
                    try {
                        InputStream is = mContext.getAssets().open("viewXML/" + file);
                        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                        StringBuilder sBuilder = new StringBuilder();
                        String readLine;
                        while ((readLine = reader.readLine()) != null) {
                            sBuilder.append(readLine).append("\n");
                        }
                        reader.close();
                        is.close();

                        QMatrixViewInfo info = QMatrixViewInfo.LoadMatrixViewInfoFromXML(sBuilder.toString());
                        if (info != null) {
                            info.setFileName("viewXML/" + file);
                            // Keyed by view type, so a later file of the same type replaces an
                            // earlier one.
                            mMatrixViewInfoMap.put(info.getType(), info);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public QMatrixViewInfo getDefaultMatrixViewInfoByType(int type) {
        QMatrixViewInfo matrixViewInfo = null;
        try {
            matrixViewInfo = mMatrixViewInfoMap.get(type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return matrixViewInfo;
    }

    /**
     * Parses the asset again and returns a new instance, not the one held in the map. An unknown
     * type throws inside the try and returns null.
     */
    public QMatrixViewInfo loadMatrixViewInfoByType(int type) {
        QMatrixViewInfo matrixViewInfo = null;
        try {
            matrixViewInfo = getDefaultMatrixViewInfoByType(type);
            InputStream is = mContext.getAssets().open(matrixViewInfo.getFileName());
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sBuilder = new StringBuilder();
            String readLine;
            while ((readLine = reader.readLine()) != null) {
                sBuilder.append(readLine).append("\n");
            }
            reader.close();
            is.close();

            matrixViewInfo = QMatrixViewInfo.LoadMatrixViewInfoFromXML(sBuilder.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return matrixViewInfo;
    }



    public void loadCachedChannelList(QCL_Server server) {
        try {
            if (server == null) {
                DebugLog.log("[QVRServiceManager] loadCachedChannelList: no server");
                return;
            }
            // A preview is applied only when the cache is a non-empty string that parses to at
            // least one channel. Every other case just logs and returns.
            Object metadata = server.getMetaData("prefs_cache");
            if (metadata != null && metadata instanceof String) {
                String chListCache = (String) metadata;
                if (chListCache.isEmpty()) {
                    DebugLog.log("[QVRServiceManager] loadCachedChannelList: cache blob empty");
                    return;
                }
                QVRSourceData cachedSource = QVRSourceData.formJsonString(chListCache);
                if (cachedSource == null) {
                    DebugLog.log("[QVRServiceManager] loadCachedChannelList: cache unparseable, len=" + chListCache.length());
                    return;
                }
                ArrayList<QVRChannelEntry> cachedChannels = cachedSource.getChannelList();
                if (cachedChannels == null || cachedChannels.isEmpty()) {
                    DebugLog.log("[QVRServiceManager] loadCachedChannelList: cache holds 0 channels, len=" + chListCache.length());
                    return;
                }
                DebugLog.log("[QVRServiceManager] loadCachedChannelList: previewing " + cachedChannels.size() + " cached channels for " + server.getUniqueID());
                if (mSource == null) {
                    // An existing mSource is reused and only its channel list is replaced.
                    mSource = new QVRSourceData(server);
                }
                // Marks the channel list as cached and records which server it came from.
                // initQVRSource uses both to decide whether to keep it.
                mIsCachedData = true;
                mCachedPreviewServerID = server.getUniqueID();
                mSource.setChannelList(cachedChannels, false);
                dispatchToListeners(mConnectionManager.getActiveServerID(), 1, cachedChannels, ""); // preview UI renders immediately
            } else {
                DebugLog.log("[QVRServiceManager] loadCachedChannelList: no cache stored for " + server.getUniqueID());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean initQVRSource(QCL_Server server, QCL_Session session) {
        return initQVRSource(server, session, null);
    }

    public boolean initQVRSource(QCL_Server server, QCL_Session session, QVRStationAPI api) {
        try {
            // Snapshot the preview state before resetting the source.
            boolean wasPreview = mIsCachedData;
            ArrayList<QVRChannelEntry> preservedChannels =
                    (mIsCachedData && mSource != null)
                            ? mSource.getChannelList()
                            : null;

            mSource = null;
            mIsCachedData = false;
            if (server != null) {
                mSource = new QVRSourceData(server);
                try {
                    // A pre-parsed source is used at most once: removing it means a later login
                    // for the same server starts from a fresh QVRSourceData.
                    QVRSourceData prefetched = mPreparsedSourceCache.remove(server.getUniqueID());
                    if (prefetched != null) mSource = prefetched;
                } catch (Exception e) { e.printStackTrace(); }
                mSource.setSession(session);
                // Use the passed api when given, otherwise create one if none exists yet.
                if (api != null) {
                    mQVRStationAPI = api;
                } else if (mQVRStationAPI == null) {
                    mQVRStationAPI = new QVRStationAPI(mContext, server);
                }
                // Only restore preview channels if the preview was for THIS server.
                // If mCachedPreviewServerID is null or different, discard preview data.
                boolean previewMatchesThisServer = (mCachedPreviewServerID != null && mCachedPreviewServerID.equals(server.getUniqueID()));
                // Cached channels survive only for the same server and only if non-empty. A
                // preview for another server clears mCachedPreviewServerID instead.
                if (wasPreview && previewMatchesThisServer && preservedChannels != null && !preservedChannels.isEmpty()) {
                    mSource.setChannelList(preservedChannels, false);
                    mIsCachedData = true;
                } else if (wasPreview && !previewMatchesThisServer) {
                    mCachedPreviewServerID = null;
                }
                // Playback session APIs are cleared on every init, so none outlive the previous
                // source.
                mPlaybackSessionApi.clear();

                String serverID = server.getUniqueID();
                ServerConnectionContext ctx = new ServerConnectionContext(serverID, server);
                ctx.setSourceData(mSource);
                ctx.setStationAPI(mQVRStationAPI);
                ctx.setSession(session);
                ctx.setCachedData(mIsCachedData);
                ctx.setEventReceiver(this);

                // Drop the previous active server's QPangu reference.
                synchronized (this) {
                    // mPangu is dropped only when another server was active. With no active server
                    // it is left as is.
                    if (mConnectionManager.getActiveServerID() != null) {
                        mPangu = null;
                    }
                }

                mConnectionManager.addContext(ctx);
                mConnectionManager.setActiveServer(serverID);

                mDetachedActiveServerID = null;
                // The last-login server and multi-server state are saved only when a session and
                // context exist. A session-less init still registers and activates the context.
                if (session != null) {
                    if (mContext != null) {
                        QVRAppSettings.setLastLoginServer(mContext, serverID);
                        persistMultiServerState(false);
                    }
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns false when server is null or any step throws. In the throwing case mSource may
        // be left partly set.
        return false;
    }

}
