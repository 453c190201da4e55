package com.zendavel.qvr.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qvr.R;
import com.zendavel.qvr.analytics.QapAnalytics;
import com.zendavel.qvr.async.QVRRequestCallback;
import com.zendavel.qvr.camera.CameraViewActivity;
import com.zendavel.qvr.center.CenterSession;
import com.zendavel.qvr.center.CenterSessionStore;
import com.zendavel.qvr.center.CenterSourceData;
import com.zendavel.qvr.common.CommonFunctions;
import com.zendavel.qvr.common.CommonResource;
import com.zendavel.qvr.common.GlideComponent.GlideApp;
import com.zendavel.qvr.common.GlideComponent.StreamPreviewWrapper;
import com.zendavel.qvr.common.QVRStationAPI;
import com.zendavel.qvr.face.nats.IvaService;
import com.zendavel.qvr.face.search.MultiServerFaceSearchCoordinator;
import com.zendavel.qvr.qtshttp.qvrstation.QVRSourceData;
import com.zendavel.qvr.qvrasynctask.QueryChannelListTask;
import com.zendavel.qvr.serverlogin.LoginServerInfo;
import com.zendavel.qvr.singleview.activity.LivePlaybackActivity;
import com.zendavel.qvr.smartsearch.SmartSearchDetectionRegionFragment;
import com.zendavel.qvr.smartsearch.SmartSearchTaskFields;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_DomainIPList;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.glidelib.ssl.ServerUrlWrapper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class QVRServiceManager implements QueryChannelListTask.QueryChannelListInterface, QPangu.QPanguDelegate, QPangu.QPanguDependencyProvider, ServerConnectionContext.ServerEventReceiver, QVRRequestCallback {
    private Context mContext = null;
    private QBW_ServerController mServerController = null;
    private final MultiServerConnectionManager mConnectionManager = new MultiServerConnectionManager();
    private QVRSourceData mSource = null;

    /**
     * The index lookups below depend on the order of these lists.
     */
    public static final ArrayList<Integer> arrayListSmartSearchSensitivity = new ArrayList<Integer>(SmartSearchTaskFields.SENSITIVITY_VALUES);

    public static final ArrayList<Integer> arrayListSmartSearchSkipKeyFrames = new ArrayList<Integer>(SmartSearchTaskFields.SKIP_KEY_FRAME_LABELS);


    /**
     * Shared pool, also used for per-server keep-alive dispatch; a cached pool grows a thread per
     * concurrent task.
     */
    public static ExecutorService FULL_TASK_EXECUTOR = Executors.newCachedThreadPool();

    /**
     * Single daemon thread, so a pending keep-alive never holds the process open; the name marks
     * it in thread dumps.
     */
    private final ScheduledExecutorService mSessionKeepAliveExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "qvr-session-keep-alive");
        thread.setDaemon(true);
        return thread;
    });



    /**
     * Live snapshots use timestamp 0. On a failed load the callback receives a null bitmap with
     * the same camUID and object.
     */
    public void getCameraLiveCacheImage(final String camUID, final Object object, final GetCacheImageInterface callback) {
        try {


            prepareSnapshotURL(camUID, 0, new SnapshotURLCallback() {
                @Override
                public void onGetSnapshotURL(String snapshotUrl) {

                    GlideApp.with(getContext())
                            .asBitmap()
                            .load(new StreamPreviewWrapper(snapshotUrl))
                            .listener(new RequestListener<Bitmap>() {
                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {

                                    if (callback != null) {
                                        callback.notifyGetCacheImage(camUID, 0, null, object);
                                    }
                                    // Returning false leaves Glide's own failure handling in
                                    // place.
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {

                                    if (callback != null) {
                                        callback.notifyGetCacheImage(camUID, 0, resource, object);
                                    }
                                    return false;
                                }
                            }).submit();

                }
            });

        } catch (Exception e) {

            e.printStackTrace();

        }
    }

    public void getCameraPlaybackCacheImage(final String camUID, final long timestamp,  final Object object, final GetCacheImageInterface callback) {
        try {


            prepareSnapshotURL(camUID, timestamp, new SnapshotURLCallback() {
                @Override
                public void onGetSnapshotURL(String snapshotUrl) {

                    GlideApp.with(getContext())
                            .asBitmap()
                            .load(new StreamPreviewWrapper(snapshotUrl))
                            .listener(new RequestListener<Bitmap>() {
                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {

                                    // Callback exceptions are caught here so they do not propagate
                                    // into Glide's listener dispatch.
                                    try {
                                        if (callback != null) {
                                            callback.notifyGetCacheImage(camUID, timestamp, null, object);
                                        }
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                    }

                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {

                                    try {
                                        if (callback != null) {
                                            callback.notifyGetCacheImage(camUID, timestamp, resource, object);
                                        }
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                    }

                                    return false;
                                }
                            }).submit();

                }
            });

        } catch (Exception e) {

            e.printStackTrace();

        }
    }

    public void setUserDataCollectionEnabled(boolean enabled) {
        // Crashlytics is switched first, so an analytics failure below is only logged and does not
        // undo it.
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(enabled);
        try {
            QapAnalytics.get().onConsentChanged(enabled);
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    public Class<?> getSingleViewClass() {
        // Versions from 2.0.0 upward open LivePlaybackActivity; anything lower opens
        // CameraViewActivity.
        if (CommonFunctions.compareVersion(getApplicationVersionName(), "2.0.0") >= 0) {
            return LivePlaybackActivity.class;
        } else {
            return CameraViewActivity.class;
        }
    }

    /**
     * In center mode the center server's id is used unless source data carries its own serversID.
     * If mSource is null the exception is caught, and the wrapper gets an empty id and a null
     * third argument.
     */
    public ServerUrlWrapper getServerUrlWrapper(String url) {
        CenterSession cs = CenterSessionStore.get();
        if (cs != null && cs.server != null) {
            // 센터 모드.
            if (mSource == null || mSource.getSingleServersID() == null) {
                return new ServerUrlWrapper(cs.server.getUniqueID(), url, url, null);
            }
            // 소스 데이터도 있으면 그 serversID를 사용.
        }
        try {
            return new ServerUrlWrapper(mSource.getSingleServersID(), url, url, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ServerUrlWrapper("", url, null, null);
    }

    private final Object mSessionKeepAliveLock = new Object();
    private ScheduledFuture<?> mSessionKeepAliveFuture;

    public void startSurveillanceSessionKeepAlive() {
        synchronized (mSessionKeepAliveLock) {
            // Keeps start idempotent: a live schedule is left alone, while a finished or cancelled
            // one is replaced.
            if (mSessionKeepAliveFuture != null && !mSessionKeepAliveFuture.isDone()) {
                return;
            }
            // Runs the first check at once, then 60 s after each tick finishes (fixed delay, not
            // fixed rate), so a slow tick never overlaps the next one.
            mSessionKeepAliveFuture = mSessionKeepAliveExecutor.scheduleWithFixedDelay(
                    this::checkAllSurveillanceSessionsSafely,
                    0L,
                    60L,
                    TimeUnit.SECONDS
            );
        }

    }

    public void stopSurveillanceSessionKeepAlive() {
        synchronized (mSessionKeepAliveLock) {
            if (mSessionKeepAliveFuture != null) {
                // cancel(false) lets a tick that is already running finish; clearing the field
                // allows a later start to schedule again.
                mSessionKeepAliveFuture.cancel(false);
                mSessionKeepAliveFuture = null;
            }
        }
    }

    /**
     * The catch is required because scheduleWithFixedDelay silently stops all later runs once a
     * tick throws.
     */
    private void checkAllSurveillanceSessionsSafely() {
        try {
            checkAllSurveillanceSessions();
        } catch (RuntimeException e) {
            DebugLog.log("[QVRServiceManager] session keep-alive tick failed: " + e.getClass().getSimpleName());
        }
    }

    private void checkAllSurveillanceSessions() {
        // Center mode is skipped entirely; only per-server sessions are kept alive here.
        if (CenterSessionStore.isLoggedIn()) {
            return;
        }
        // Each server is checked on the shared pool, so one slow server delays neither the others
        // nor the scheduler thread.
        for (ServerConnectionContext server : mConnectionManager.getAll()) {
            if (server == null || server.getSession() == null) {
                continue;
            }
            try {
                FULL_TASK_EXECUTOR.execute(() -> checkSurveillanceSession(server));
            } catch (RuntimeException e) {
                DebugLog.log("[QVRServiceManager] cannot dispatch session keep-alive for " + server.getServerUniqueID());
            }
        }
    }

    private void checkSurveillanceSession(ServerConnectionContext server) {
        QVRStationAPI api = server.getStationAPI();
        if (api == null) {
            return;
        }
        try {
            QVRStationAPI.SessionCheckResult result = api.checkQVRProSessionNow();
            DebugLog.log("[QVRServiceManager] session keep-alive " + server.getServerUniqueID() + ": " + result);
            server.noteSessionCheck(result);
        } catch (RuntimeException e) {
            DebugLog.log("[QVRServiceManager] session keep-alive failed for " + server.getServerUniqueID()
                    + ": " + e.getClass().getSimpleName());
            server.noteSessionCheck(QVRStationAPI.SessionCheckResult.INDETERMINATE);
        }
    }

    public void checkQVRProSession() {
        try {
            // On the main looper the method re-runs itself on a new thread, so the session checks
            // never block the UI thread.
            if (Looper.getMainLooper() == Looper.myLooper()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        checkQVRProSession();
                    }
                }).start();
                return;
            }
            DebugLog.log("[QVRServiceManager] checkQVRProSession");
            checkAllSurveillanceSessionsSafely();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void setSmartSearchResult(Map<String, Object> map) {
        if (mSource != null) {
            mSource.setSmartSearchResult(map);
        }
    }

    public void setSmartSearchResult(String channelId, Map<String, Object> map) {

        // In center mode results are keyed per channel; otherwise channelId is ignored and the
        // single source holds one result.
        if(CenterSessionStore.isLoggedIn()) {
            CenterSourceData.setSmartSearchList(CenterSourceData.autonomyKeyForChannel(channelId), map);
        } else {
            setSmartSearchResult(map);
        }

    }

    public Map<String, Object> getSmartSearchResult() {
        try {
            if (mSource != null) {
                return mSource.getSmartSearchResult();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new HashMap<>();
    }

    public ArrayList<Map<String, Object>> getSmartSearchItems() {
        if (mSource != null) {

            return mSource.getSmartSearchItems();
        }
        return new ArrayList<>();
    }

    public ArrayList<Map<String, Object>> getSmartSearchItems(String channelId) {
        QVRSourceData source = sourceForChannel(channelId);
        if (source != null) {
            return source.getSmartSearchItems();
        }
        return new ArrayList<>();
    }

    public Map<String, Object> getSmartSearchItem(String uniqueId) {
        if (CenterSessionStore.isLoggedIn()) {
            return CenterSourceData.findSmartSearchItem(uniqueId);
        }
        if (mSource != null) {
            return mSource.getSmartSearchItem(uniqueId);
        }
        return new HashMap<>();
    }

    public Map<String, Object> getSmartSearchItem(String eventGuid, String uniqueId) {
        // The event lookup applies only outside center mode. An unknown event gives an empty map
        // and does not fall back to mSource.
        if (eventGuid != null && !CenterSessionStore.isLoggedIn()) {
            QVRSourceData source = getSourceDataForEvent(eventGuid);
            if (source != null) {
                return source.getSmartSearchItem(uniqueId);
            }
            return new HashMap<>();
        }
        return getSmartSearchItem(uniqueId);
    }

    public boolean isSmartSearchItemExist(String uniqueId) {
        Map<String, Object> map = getSmartSearchItem(uniqueId);
        if (map.size() <= 0) {
            return false;
        }
        return true;
    }

    @Override
    public void updateSmartSearchItem(Map<String, Object> map) {
        if (mSource != null) {
            mSource.updateSmartSearchItem(map);
        }
    }

    /**
     * The first key of mapSmartSearchResultType whose config has enabled == true wins, so that
     * map's iteration order decides between several enabled types. A non-Map config or a missing
     * "enabled" value throws, is caught, and yields the foreign-detection label.
     */
    public static String getSmartSearchItemType(Map<String, Object> results) {
        try {

            Iterator<String> iter = mapSmartSearchResultType.keySet().iterator();
            String key = "";
            while (iter.hasNext()) {
                key = iter.next();

                if (results.containsKey(key)) {
                    Map configs = (Map) results.get(key);
                    boolean enable = (Boolean) configs.get("enabled");

                    if (enable) {
                        return getInstance().getContext().getString(mapSmartSearchResultType.get(key));
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return getInstance().getContext().getString(R.string.foreign_detection);
    }

    public static String getSmartSearchStatusText(String status) {
        try {
            if (mapSmartSearchStatusText.containsKey(status)) {
                return getInstance().getContext().getString(mapSmartSearchStatusText.get(status));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Maps the raw level to a label: 1 ultra low, 3 low, 7 high, 9 and 10 ultra high. Every other
     * value, including 5, is medium.
     */
    public static int getSmartSearchSensitivityText(int sensitivity) {
        switch (sensitivity) {

            case 1:
                return R.string.ultra_low;
            case 3:
                return R.string.low;
            case 7:
                return R.string.high;
            case 9:
            case 10:
                return R.string.ultra_high;
            default:
                return R.string.medium;
        }
    }

    /**
     * Any out-of-range index, negative included, yields 5, which shows as medium.
     */
    public static int getSmartSearchSensitivityByIndex(int index) {
        try {
            return arrayListSmartSearchSensitivity.get(index);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 5;
    }

    /**
     * An out-of-range index yields an empty string rather than a value.
     */
    public static String getSmartSearchSkipKeyFrameByIndex(int index) {
        try {
            return String.valueOf(arrayListSmartSearchSkipKeyFrames.get(index));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }


    public void updateChannelOpenTimestamp(String channelGuid) {
        try {
            QCL_Server server = mServerController.getServer(mSource.getSingleServersID());

            Map<String, Integer> channelTimestamp;
            // The stored map is updated in place and written back. A null mSource or server throws
            // and is caught, so nothing is saved.
            if (server.getMetaData("PREFS_CHANNEL_LAST_OPEN_TIMESTAMP") != null) {
                channelTimestamp = (Map<String, Integer>) server.getMetaData("PREFS_CHANNEL_LAST_OPEN_TIMESTAMP");
            } else {
                channelTimestamp = new HashMap<>();
            }

            // Stored as int epoch seconds, e.g. 1,700,000,000,123 ms becomes 1,700,000,000.
            int timestamp = (int) (System.currentTimeMillis() / 1000);
            channelTimestamp.put(channelGuid, timestamp);
            server.setMetaData("PREFS_CHANNEL_LAST_OPEN_TIMESTAMP", channelTimestamp);
            mServerController.updateServer(server.getUniqueID(), server);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Map<String, Integer> getMapChannelOpenTimestamp() {
        try {
            QCL_Server server = mServerController.getServer(mSource.getSingleServersID());

            if (server.getMetaData("PREFS_CHANNEL_LAST_OPEN_TIMESTAMP") != null) {
                return (Map<String, Integer>) server.getMetaData("PREFS_CHANNEL_LAST_OPEN_TIMESTAMP");
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        return new HashMap<>();
    }

    public void applySuitLanguage() {
    }

    @Override
    public void setAccessRightPrototype(Map<String, Object> map) {
        try {
            if (mSource != null) {
                mSource.setAccessRightPrototype(map);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isSupportRealtimeTranscode(){
        return false;
    }

    /**
     * The domain query runs on its own thread. The same-NAS check is skipped once it has been
     * confirmed, and an empty message means no conflict was found.
     */
    public void updateServerDomainList(final QCL_Server server, final QVRStationAPI QVRProStationAPI, final QCL_Session session){
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try{
                        DebugLog.log("[QNAP]---getHostnameAndExternalIpAddress()");
                        QCL_DomainIPList domainList = QVRProStationAPI.queryDomainList(new QtsHttpCancelController());
                        if(domainList != null){
                            String message = "";
                            if(server != null && !server.isSameNasConfirmSuccess()){
                                message = QCL_QNAPCommonResource.checkIsSameNAS(mContext, server, domainList);
                            }
                            if(message.isEmpty()){
                                // On success the server list is refreshed on a further thread and
                                // the login info is written now. On conflict the user confirms
                                // through the warning dialog instead.
                                CommonResource.updateServerList updateServerList = new CommonResource.updateServerList(mContext, server, server, session, server.getUniqueID(),domainList);
                                new Thread(updateServerList).start();
                                LoginServerInfo.writeLoginServerInfo(mContext,server);

                            }else{

                                String title = mContext.getResources().getString(R.string.warning);
                                CommonResource.showLoginProcessConfirmDialog(mContext, title, message, server, server, session, server.getUniqueID(),domainList,1);

                            }
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    public void setRuleOperationList(ArrayList<Map<String, Object>> arrayList){
        try{
            if(mSource != null){
                mSource.setRuleOperationList(arrayList);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public ArrayList<String> get3rdPartyRuleActionChannelGUID(String mainChannelGuid){
        try{
            if(mSource !=null){
                return mSource.get3rdPartyRuleActionChannelGUID(mainChannelGuid);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return new ArrayList<>();

    }

    public void setQVREntry(String entryKey, Map<String, String> entryMap){

    }

    public Map<String, Object> getDefaultDetectionRegion(String guid){
        try {
            // The key must match the one in saveDefaultDetectionRegion. When nothing is stored or
            // the read fails, a freshly built default region is returned.
            Map<String, Object> map = (Map<String, Object>) getRememberFromServer(String.format("DetectionRegion-%s", guid));
            if (map != null) {
                return map;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return SmartSearchDetectionRegionFragment.initDetectionRegion(10, 10, false);
    }

    public void saveDefaultDetectionRegion(String guid, Map<String, Object> region){
        try {
            RememberToServer(String.format("DetectionRegion-%s", guid), region);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when every bit of flag is set in event, e.g. event 0b0110 with flag 0b0010 is
     * true, with flag 0b1010 false; flag 0 is always true.
     */
    public static boolean IsEventGroup(int event, int flag) {
        return (event & flag) == flag;
    }

    // The source cache is kept only outside center mode and when it holds at least one entry.
    static boolean shouldPersistSourceCache(boolean isCenterMode, int count) {
        return !isCenterMode && count > 0;
    }

    public interface QVRServiceManagerNotifyInterface {
        void notifyServerUpdate(int type, Object object, String serversID);
    }

    public interface TaskInterface {
        void notifyTaskComplete(Object object);
    }

    public static final class FaceServiceRef {
        public final String serverId;
        public final IvaService service;

        public FaceServiceRef(String serverId, IvaService service) {
            this.serverId = serverId;
            this.service = service;
        }
    }

    /**
     * The id and API are fixed at construction; face recognition is reported as supported for
     * every server wrapped here.
     */
    private static final class ServerContextHandle implements MultiServerFaceSearchCoordinator.ServerHandle {
        private final String mId;
        private final QVRStationAPI mApi;

        ServerContextHandle(String id, QVRStationAPI api) {
            this.mId = id;
            this.mApi = api;
        }

        @Override
        public String serverIdentifier() {
            return mId;
        }

        @Override
        public QVRStationAPI stationAPI() {
            return mApi;
        }

        @Override
        public boolean isSupportFaceRecognition() {
            return true;
        }
    }

}
