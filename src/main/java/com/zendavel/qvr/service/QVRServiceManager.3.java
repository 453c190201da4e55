package com.zendavel.qvr.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import com.zendavel.qvr.async.QVRRequestCallback;
import com.zendavel.qvr.async.SerialDispatcher;
import com.zendavel.qvr.center.CenterAutonomy;
import com.zendavel.qvr.center.CenterAutonomyPangu;
import com.zendavel.qvr.center.CenterFailover;
import com.zendavel.qvr.center.CenterFailoverApi;
import com.zendavel.qvr.center.CenterLogApi;
import com.zendavel.qvr.center.CenterPangu;
import com.zendavel.qvr.center.CenterSession;
import com.zendavel.qvr.center.CenterSessionStore;
import com.zendavel.qvr.center.CenterSourceData;
import com.zendavel.qvr.center.CenterTopology;
import com.zendavel.qvr.common.QVRStationAPI;
import com.zendavel.qvr.map.EmapInfo;
import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;
import com.zendavel.qvr.qtshttp.qvrstation.QVREventEntry;
import com.zendavel.qvr.qtshttp.qvrstation.QVRSourceData;
import com.zendavel.qvr.qvrasynctask.QueryChannelListTask;
import com.zendavel.qvr.qvrasynctask.QueryIVAInfoTask;
import com.zendavel.qvr.qvrasynctask.QueryLogsTask;
import com.zendavel.qvr.uicomponent.QMatrixViewInfo;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

public class QVRServiceManager implements QueryChannelListTask.QueryChannelListInterface, QPangu.QPanguDelegate, QPangu.QPanguDependencyProvider, ServerConnectionContext.ServerEventReceiver, QVRRequestCallback {

    private static final long QUERY_THROTTLE_MS = 60_000L;

    /**
     * An unbounded cached pool shared by every task started here and handed out through
     * getTaskExecutor.
     */
    public static ExecutorService FULL_TASK_EXECUTOR = Executors.newCachedThreadPool();

    private Context mContext = null;
    private QBW_ServerController mServerController = null;

    private final MultiServerConnectionManager mConnectionManager = new MultiServerConnectionManager();
    private QVRSourceData mSource = null;
    private volatile boolean mIsCachedData = false;

    private QVRStationAPI mQVRStationAPI = null;
    private volatile QPangu mPangu = null;

    private final Map<Class<?>, Long> mQueriesInFlight = new ConcurrentHashMap<>();


    /**
     * The active server's session comes from mSource, even if its context is not marked connected.
     * Background servers need a connected context. Null or empty IDs give null.
     */
    public QCL_Session getLiveSession(String serverID) {
        if (serverID == null || serverID.isEmpty()) return null;

        if (serverID.equals(mConnectionManager.getActiveServerID())) {
            if (mSource != null && mSource.hasSession()) {
                return mSource.getSession();
            }
            return null;
        }
        ServerConnectionContext ctx = mConnectionManager.getContext(serverID);
        if (ctx != null && ctx.isConnected() && ctx.getSourceData() != null) {
            return ctx.getSourceData().getSession();
        }
        return null;
    }


    public boolean hasLoginSession(String serverID) {
        return mSource != null && mSource.isSameServer(serverID) && mSource.hasSession();
    }


    public boolean hasLiveInventory() {
        ServerConnectionContext active = mConnectionManager.getActiveContext();
        return active != null && active.hasLiveInventory();
    }


    public boolean isCachedData() {
        // Data is never reported as cached while a center login is active.
        if (CenterSessionStore.isLoggedIn()) {
            return false;
        }
        return mIsCachedData;
    }


    @Override
    public ArrayList<QVRChannelEntry> getChannelList() {
        if (CenterSessionStore.isLoggedIn()) {
            return CenterTopology.getAllChannelEntries();
        }
        return (mSource != null) ? mSource.getChannelList() : null;
    }

    public ArrayList<QVRChannelEntry> getChannelList(String serverID) {
        if (serverID == null) return null;
        ServerConnectionContext ctx = mConnectionManager.getContext(serverID);
        if (ctx != null && ctx.getSourceData() != null) {
            return ctx.getSourceData().getChannelList();
        }
        return null;
    }

    public QVRStationAPI getStationAPI(String serverID) {
        if (serverID == null) return null;
        ServerConnectionContext ctx = mConnectionManager.getContext(serverID);
        return (ctx != null) ? ctx.getStationAPI() : null;
    }

    /**
     * Returns an empty string, never null, when no server is active.
     */
    public String getActiveServerID() {
        String id = mConnectionManager.getActiveServerID();
        return id != null ? id : "";
    }

    /**
     * In center mode the server is looked up by the center session's server ID, and is null when
     * no controller is set.
     */
    private QCL_Server getContentServer() {
        CenterSession cSession = CenterSessionStore.get();
        if (CenterSessionStore.isLoggedIn() && cSession != null && cSession.getServerID() != null) {
            return (mServerController != null) ? mServerController.getServer(cSession.getServerID()) : null;
        }
        return getServer();
    }

    public String getContentServerID() {
        CenterSession cSession = CenterSessionStore.get();
        if (CenterSessionStore.isLoggedIn() && cSession != null && cSession.getServerID() != null) {
            return cSession.getServerID();
        }
        QCL_Server server = getServer();
        return (server != null) ? server.getUniqueID() : null;
    }

    /**
     * True only for a known server that is not the active one.
     */
    public boolean isBackgroundServer(String serverID) {
        return serverID != null && !serverID.equals(mConnectionManager.getActiveServerID())
                && mConnectionManager.getContext(serverID) != null;
    }

    public int getChannelCount() {
        ArrayList<QVRChannelEntry> channelList = getChannelList();
        return (channelList != null) ? channelList.size() : 0;
    }

    public QVRChannelEntry getChannel(int channelIdx) {
        // A negative index makes get throw; the exception is caught and null is returned.
        try {
            ArrayList<QVRChannelEntry> channelList = getChannelList();
            if (channelList != null && channelIdx < channelList.size() && channelList.get(channelIdx) != null) {
                return channelList.get(channelIdx);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public QVRChannelEntry getChannel(String channelGuid) {
        try {
            if (channelGuid != null && channelGuid.length() > 0) {
                if (CenterSessionStore.isLoggedIn()) {
                    QVRChannelEntry ce = CenterTopology.getChannelByGuid(channelGuid);
                    if (ce != null) return ce;
                }
                QVRChannelEntry ce = (mSource != null) ? mSource.getChannel(channelGuid) : null;
                if (ce != null) {
                    return ce;
                }
                for (ServerConnectionContext ctx : mConnectionManager.getAll()) {
                    if (ctx != null && ctx.getSourceData() != null) {
                        ce = ctx.getSourceData().getChannel(channelGuid);
                        if (ce != null) return ce;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public QVRChannelEntry getChannel(String serverID, String channelGuid) {
        try {
            if (serverID != null && channelGuid != null &&
                    !channelGuid.isEmpty()) {
                ServerConnectionContext ctx = mConnectionManager.getContext(serverID);
                if (ctx != null && ctx.getSourceData() != null) {
                    return ctx.getSourceData().getChannel(channelGuid);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public ArrayList<EmapInfo> getEmapList() {
        if (CenterSessionStore.isLoggedIn()) {
            return CenterTopology.toEmapInfoList();
        }
        ArrayList<EmapInfo> emapList = new ArrayList<>();
        if (mSource != null) {
            Map<String, EmapInfo> sourceMapList = mSource.getEmapList();
            for (Map.Entry<String, EmapInfo> entry : sourceMapList.entrySet()) {
                EmapInfo emapInfo = entry.getValue();
                emapList.add(emapInfo);
            }
        }
        return emapList;
    }

    public Map<String, EmapInfo> getEmapMapList() {
        if (CenterSessionStore.isLoggedIn()) {
            return CenterTopology.toEmapInfoMap();
        }
        Map<String, EmapInfo> emapMapList = new HashMap<>();
        return (mSource != null) ? mSource.getEmapList() : emapMapList;
    }

    @Override
    public EmapInfo getEmap(String emapGuid) {
        if (CenterSessionStore.isLoggedIn()) {
            return CenterTopology.getEmapInfo(emapGuid);
        }
        try {
            return (mSource != null) ? mSource.getEmap(emapGuid) : null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public ArrayList<QMatrixViewInfo> getViewList() {
        if (CenterSessionStore.isLoggedIn()) {
            return CenterTopology.toViewInfoList();
        }
        ArrayList<QMatrixViewInfo> viewList = new ArrayList<>();
        if (mSource != null) {
            Map<String, QMatrixViewInfo> sourceViewList = mSource.getViewList();
            for (Map.Entry<String, QMatrixViewInfo> entry : sourceViewList.entrySet()) {
                QMatrixViewInfo viewInfo = entry.getValue();
                viewList.add(viewInfo);
            }
        }
        return viewList;
    }

    public Map<String, QMatrixViewInfo> getViewMapList() {
        if (CenterSessionStore.isLoggedIn()) {
            return CenterTopology.toViewInfoMap();
        }
        Map<String, QMatrixViewInfo> emapMapList = new HashMap<>();
        return (mSource != null) ? mSource.getViewList() : emapMapList;
    }

    /**
     * Never returns null: an unknown GUID or a lookup failure yields an empty QMatrixViewInfo.
     */
    public QMatrixViewInfo getView(String viewGuid) {
        if (CenterSessionStore.isLoggedIn()) {
            QMatrixViewInfo view = CenterTopology.getViewInfo(viewGuid);
            if (view != null) {
                return view;
            }
            return new QMatrixViewInfo();
        }
        QMatrixViewInfo viewInfo = new QMatrixViewInfo();
        try {
            if (mSource != null) {
                viewInfo = mSource.getView(viewGuid);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ((viewInfo != null) ? viewInfo : new QMatrixViewInfo());
    }


    public boolean isConnected() {
        try {
            // A center login counts as connected whether or not a local Pangu exists.
            if (CenterSessionStore.isLoggedIn()) return true;
            // mPangu is volatile and is replaced under the lock, so readers copy it to a local
            // once before the null check and the call.
            QPangu pangu = mPangu;
            return (pangu != null) ? pangu.isConnected() : false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean isConnected(String serverID) {
        if (serverID == null) return false;
        ServerConnectionContext ctx = mConnectionManager.getContext(serverID);
        return ctx != null && ctx.isConnected();
    }


    public boolean isPanguActivated() {
        QPangu pangu = mPangu;
        return pangu != null && pangu.isActivated();
    }

    /**
     * Keeps a single Pangu: any existing one is torn down before the new one is built. Nothing is
     * created until the station API is set. With an active server context, the Pangu is bound to
     * it, and this manager becomes that context's event receiver.
     */
    public void createPangu() {
        synchronized (this) {
            if (mQVRStationAPI == null) {
                return;
            }
            if (mPangu != null) {
                destoryPangu();
            }
            // Multi-server: bind Pangu to the active server's context.
            ServerConnectionContext active = mConnectionManager.getActiveContext();
            if (active != null) {
                mPangu = new QPangu(mContext, mQVRStationAPI, active,
                        ContextPanguProvider.of(active, this));
                active.setPangu(mPangu);
                active.setEventReceiver(this);
            } else {
                // Fallback when there is no active server context
                mPangu = new QPangu(mContext, mQVRStationAPI, this, this);
            }
        }
    }

    @Override
    public ExecutorService getTaskExecutor() {
        return FULL_TASK_EXECUTOR;
    }


    public void destoryPangu() {
        synchronized (this) {
            if (mPangu == null) {
                return;
            }
            // Reconnect is turned off before the disconnect so the instance being dropped does not
            // reconnect on its own.
            mPangu.setReconnect(false);
            mPangu.disconnectAsynchronously();
            mPangu = null;
            ServerConnectionContext active = mConnectionManager.getActiveContext();
            // Clears the active context's reference so it does not keep using the Pangu that was
            // torn down.
            if (active != null) {
                active.setPangu(null);
            }
        }
    }


    /**
     * The center inventory request is made in addition to the local query, not instead of it. The
     * local query also runs whenever the station API is set. With androidPlatForm false, a
     * QueryChannelListTask reports back to this manager.
     */
    public void queryChannelList(boolean androidPlatForm) {
        CenterPangu cp = CenterSessionStore.getPangu();
        if (cp != null) {
            cp.requestChannelInventory();
        }
        if (mQVRStationAPI == null) {
            return;
        }
        if (!androidPlatForm) {
            new QueryChannelListTask(mQVRStationAPI, this).execute();
        } else {
            QPangu pangu = mPangu;
            if (pangu != null) {
                pangu.queryChannelsList();
            }
        }
    }
    public void queryTimezoneInfo() {
        if (mQVRStationAPI == null || mPangu == null) {
            return;
        }
        mPangu.queryTimezoneInfo();
    }

    public void queryLicenseInfo() {
        if (mQVRStationAPI == null || mPangu == null) {
            return;
        }
        mPangu.queryLicenseInfo();
    }

    public void queryEmapList() {
        CenterPangu cp = CenterSessionStore.getPangu();
        if (cp != null) {
            cp.requestEmapList();
        }
        if (mQVRStationAPI == null || mPangu == null) {
            return;
        }
        mPangu.queryEmapList();
    }

    public void queryViewList() {
        CenterPangu cp = CenterSessionStore.getPangu();
        if (cp != null) {
            cp.requestViewList();
        }
        if (mQVRStationAPI == null || mPangu == null) {
            return;
        }
        mPangu.queryViewList();
    }

    public String queryLogs(long startTime, long endTime, int eventType) {
        if (mQVRStationAPI == null) {
            Log.e("queryLogs", "mQVRStationAPI is null");
            // Returns an empty string rather than null when no API or Pangu is available.
            return "";
        }
        QPangu pangu = mPangu;
        if (pangu == null) {
            Log.e("queryLogs", "mPangu is null");
            return "";
        }

        SimpleDateFormat dateFormat = getSimpleDateFormatWithTimeZone("yyyy/MM/dd HH:mm:ss");
        // Negative times are clamped to 0 both for the log line and for the query.
        DebugLog.log("[QNAP]---" + String.format("queryLogs(%d) With start time : %s end time %s", eventType, dateFormat.format(Math.max(startTime, 0L)), dateFormat.format(Math.max(endTime, 0L))));
        return pangu.queryLogs(Math.max(startTime, 0L), Math.max(endTime, 0L), eventType, QVREventEntry.getQueryFilter());
    }

    public String queryLogs(QVRChannelEntry channelEntry, long startTime, long endTime, int eventType, ArrayList<Integer>eventlevel) {

        QPangu pangu = panguForChannel(channelEntry);
        if (pangu == null) {
            return "";
        }

        SimpleDateFormat dateFormat = getSimpleDateFormatWithTimeZone("yyyy/MM/dd HH:mm:ss");
        DebugLog.log("[QNAP]---" + String.format("Channel %s queryLogs(%d) With start time : %s end time %s", channelEntry.getChannelName(), eventType, dateFormat.format(Math.max(startTime, 0L)), dateFormat.format(Math.max(endTime, 0L))));
        return pangu.queryLogs(channelEntry, Math.max(startTime, 0L), Math.max(endTime, 0L), eventType, eventlevel);
    }

    public Runnable queryLogs(Map<String, String> queryParams,
                              QueryLogsTask.QueryLogsInterface callback) {
        if (CenterSessionStore.isLoggedIn()) {
            CenterSession cSession = CenterSessionStore.get();
            // Without a usable center session or token, the callback fires synchronously with null
            // logs and this returns null. Callers must accept a null canceller.
            if (cSession == null || cSession.server == null || cSession.getAccessToken() == null) {
                if (callback != null) {
                    callback.notifyQueryLogs(null, null);
                    callback.notifyTaskComplete(null);
                }
                return null;
            }
            QCL_Server server = cSession.server;
            String accessToken = cSession.getAccessToken();
            AtomicBoolean cancelled = new AtomicBoolean(false);
            // The center query runs off the main thread, and its result is delivered on the main
            // looper. Every returned entry is tagged with the center server's unique ID so callers
            // can tell where it came from.
            FULL_TASK_EXECUTOR.execute(() -> {
                ArrayList<QVREventEntry> logs = CenterLogApi.queryLogs(server, accessToken, queryParams, 2000);
                if (logs != null) {
                    String uniqueID = server.getUniqueID();
                    for (QVREventEntry e : logs) {
                        if (e != null) e.setSourceServerID(uniqueID);
                    }
                }
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (cancelled.get() || callback == null) return;
                    callback.notifyQueryLogs(null, logs);
                    callback.notifyTaskComplete(null);
                });
            });
            // Cancelling only sets the flag checked before the callback runs. The network request
            // still completes, but its result is then dropped.
            return () -> cancelled.set(true);
        }
        if (mQVRStationAPI == null) {
            if (callback != null) {
                callback.notifyQueryLogs(null, null);
                callback.notifyTaskComplete(null);
            }
            return null;
        }
        QueryLogsTask task = new QueryLogsTask(queryParams, mQVRStationAPI, callback);
        // Local log queries go through the shared serial session dispatcher, so they run one after
        // another with the other tasks queued there.
        task.executeOn(SerialDispatcher.sharedSession());
        return task::cancel;
    }

    public void queryChannelTimeline(String channelGuid, long startTime, long endTime) {
        // A fresh request ID is used only by the center path. The local Pangu call does not take
        // it.
        String requestId = UUID.randomUUID().toString();
        if (queryCenterChannelTimeline(channelGuid, startTime, endTime, requestId)) {
            return;
        }
        QPangu pangu = panguForChannel(getChannel(channelGuid));
        if (pangu != null) {
            pangu.queryChannelTimeline(channelGuid, startTime, endTime);
        }
    }

    public void queryChannelTimeline(String channelGuid, long startTime, long endTime, String uuid) {
        if (queryCenterChannelTimeline(channelGuid, startTime, endTime, uuid)) {
            return;
        }
        QPangu pangu = panguForChannel(getChannel(channelGuid));
        if (pangu != null) {
            pangu.queryChannelTimeline(channelGuid, startTime, endTime, uuid);
        }
    }

    private CenterAutonomyPangu centerPanguForChannel(String channelGuid) {
        CenterAutonomy auto = CenterTopology.findAutonomyByChannelGuid(channelGuid);
        return auto == null ? null : CenterSessionStore.getAutonomyPangu(auto.autonomyId);
    }

    /**
     * Returns true whenever a center login is active, even when no autonomy owns the channel, so
     * callers never fall back to the local Pangu in center mode. All queries here share requestId,
     * so replies from the home autonomy, the retry and the spares can be matched to one request.
     */
    private boolean queryCenterChannelTimeline(String channelGuid, long startTime, long endTime,
                                               String requestId) {
        if (!CenterSessionStore.isLoggedIn()) {
            return false;
        }
        CenterAutonomy auto = CenterTopology.findAutonomyByChannelGuid(channelGuid);
        if (auto == null) {
            return true;
        }

        // Query the autonomy that owns the channel.
        CenterAutonomyPangu home = CenterSessionStore.getAutonomyPangu(auto.autonomyId);
        if (home != null) {
            home.queryChannelTimeline(channelGuid, startTime, endTime, requestId);
        }

        // Failover: make sure the history for this range is available, then query again.
        CenterSession cSession = CenterSessionStore.get();
        if (cSession != null && cSession.server != null) {
            // Once the history range is ensured, the callback runs this whole method again with
            // the same requestId, so the home autonomy and the spares are queried a second time.
            CenterFailoverApi.ensureHistoryRange(cSession.server, auto.key(),
                    startTime, endTime,
                    () -> queryCenterChannelTimeline(channelGuid, startTime, endTime, requestId));
        }

        // Failover: query each spare's autonomy for the ranges it took over.
        for (CenterFailover.Takeover t : CenterFailover.takeoversOverlapping(auto.key(), startTime, endTime)) {
            if (t.spare == null) continue;
            CenterAutonomyPangu spare = CenterSessionStore.getAutonomyPangu(t.spare.autonomyId);
            if (spare != null) {
                spare.queryChannelTimeline(channelGuid, startTime, endTime, requestId);
            }
        }
        return true;
    }

    /**
     * In center mode, a channel without an owning autonomy Pangu is silently skipped, with no
     * local fallback.
     */
    public void queryChannelRecDays(String channelGuid, long startTime, long endTime, int utcOffset) {
        if (CenterSessionStore.isLoggedIn()) {
            CenterAutonomyPangu pangu = centerPanguForChannel(channelGuid);
            if (pangu == null) {
                return;
            }
            pangu.queryChannelRecDays(channelGuid, startTime, endTime, utcOffset);
            return;
        }
        QPangu pangu = panguForChannel(getChannel(channelGuid));
        if (pangu == null) {
            return;
        }
        pangu.queryChannelRecDays(channelGuid, startTime, endTime, utcOffset);
    }

    /**
     * Returns true whenever center mode is active, even when no autonomy Pangu exists. Callers
     * then skip the local Pangu entirely.
     */
    private boolean forEachCenterAutonomyPangu(Consumer<CenterAutonomyPangu> fn) {
        if (!CenterSessionStore.isLoggedIn()) return false;
        for (String autoId : CenterSessionStore.getAutonomyPanguIds()) {
            CenterAutonomyPangu p = CenterSessionStore.getAutonomyPangu(autoId);
            if (p != null) fn.accept(p);
        }
        return true;
    }

    public void queryChannelPTZList() {
        if (forEachCenterAutonomyPangu(CenterAutonomyPangu::queryChannelPtzList)) {
            return;
        }
        if (mQVRStationAPI == null || mPangu == null) {
            return;
        }

        mPangu.queryChannelsPTZList();
    }

    public void queryAccessRight() {
        if (mQVRStationAPI == null || mPangu == null) {
            return;
        }
        mPangu.queryAccessRight();
    }

    public void queryChannelsStatus() {
        if (mQVRStationAPI == null || mPangu == null) {
            return;
        }
        mPangu.queryChannelsStatus();
    }

    public void queryFisheyeSupportList() {
        if (forEachCenterAutonomyPangu(CenterAutonomyPangu::queryFisheyeSupportList)) {
            return;
        }
        if (mQVRStationAPI == null || mPangu == null) {
            return;
        }
        mPangu.queryFisheyeSupportList();
    }

    public void queryServerLoading() {
        if (mQVRStationAPI == null || mPangu == null) {
            return;
        }
        mPangu.queryServerLoading();
    }

    /**
     * Returns true when the class has no recorded start, or when at least throttleMs has passed
     * since it. With the 60 s throttle, a start at 10_000 blocks until 70_000: 69_999 gives false
     * and 70_000 gives true.
     */
    static boolean queryMayStart(Long lastStartedMs, long nowMs, long throttleMs) {
        return lastStartedMs == null || nowMs - lastStartedMs >= throttleMs;
    }

    /**
     * Records the start time per query class, so the same query runs at most once per
     * QUERY_THROTTLE_MS window. The recorded time is a start time, not a completion, so a slow
     * query does not block a repeat any longer.
     */
    private boolean beginQuery(Class<?> queryClass) {
        // Uses elapsedRealtime, which keeps counting through deep sleep and ignores wall-clock
        // changes, so a clock adjustment cannot shorten or lengthen the throttle.
        long now = SystemClock.elapsedRealtime();
        if (!queryMayStart(mQueriesInFlight.get(queryClass), now, QUERY_THROTTLE_MS)) {
            return false;
        }
        mQueriesInFlight.put(queryClass, now);
        return true;
    }

    public void queryIVAInfo() {
        if (mQVRStationAPI == null || !beginQuery(QueryIVAInfoTask.class)) {
            return;
        }
        new QueryIVAInfoTask(mQVRStationAPI, this).executeOn(SerialDispatcher.sharedSession());
    }

    /**
     * Outside center mode this falls through to the throttled local query. In center mode it is
     * not throttled here, and a null entry or a channel with no autonomy key does nothing.
     */
    public void queryIVAInfo(QVRChannelEntry channelEntry) {
        if (!CenterSessionStore.isLoggedIn()) {
            queryIVAInfo();
            return;
        }
        String autoKey = (channelEntry != null)
                ? CenterSourceData.autonomyKeyForChannel(channelEntry.getGUID())
                : null;
        if (autoKey == null) return;
        QueryIVAInfoTask.onCenterSub(autoKey, this).executeOn(SerialDispatcher.sharedSession());
    }

}
