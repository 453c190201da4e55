package com.zendavel.qvr.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import com.zendavel.qvr.R;
import com.zendavel.qvr.async.QVRRequestCallback;
import com.zendavel.qvr.common.QVRStationAPI;
import com.zendavel.qvr.face.model.FaceLiveResult;
import com.zendavel.qvr.face.nats.FaceNatsCoordinator;
import com.zendavel.qvr.multiserver.RestoreLoginQueueManager;
import com.zendavel.qvr.multiserver.TwoStepVerificationQueueManager;
import com.zendavel.qvr.qtshttp.qvrstation.PanguFisheyeSupportTable;
import com.zendavel.qvr.qtshttp.qvrstation.QVRSourceData;
import com.zendavel.qvr.qvrasynctask.QueryChannelListTask;
import com.zendavel.qvr.smartsearch.SmartSearchTaskFields;
import com.zendavel.qvr.uicomponent.QMatrixViewInfo;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SessionManagerConfiguration;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;

/**
 * App-wide manager for settings, stored preferences, shared executors and server login. NoUILogin
 * reaches the shared instance through getInstance().
 */
public class QVRServiceManager implements QueryChannelListTask.QueryChannelListInterface, QPangu.QPanguDelegate, QPangu.QPanguDependencyProvider, ServerConnectionContext.ServerEventReceiver, QVRRequestCallback {
    private static final String TAG = "[QVRServiceManager] ";

    private static QVRAppSettings mAppSetting;

    /**
     * Receives the result of an asynchronous operation as a plain Object. acquireSession passes a
     * QCL_Session or null, and NoUILogin passes the prepared source data.
     */
    public static interface TaskInterface {
        public void notifyTaskComplete(Object object);
    }


    public static interface QVRServiceManagerNotifyInterface {

        public void notifyServerUpdate(int event, Object obj1, String obj2);
    }


    public static final long ACQUIRE_SESSION_WATCHDOG_MS = 35000L;
    public static final long INIT_TIME_INTERVAL = 3600000;
    public static final String KEY_SORT_METHOD_CAMERA_LIST = "KEY_SORT_METHOD_CAMERA_LIST";
    public static final String KEY_SORT_METHOD_MAP_LIST = "KEY_SORT_METHOD_MAP_LIST";
    public static final String KEY_SORT_METHOD_VIEW_LIST = "KEY_SORT_METHOD_VIEW_LIST";
    public static final String KEY_SORT_METHOD_SMART_SEARCH_LIST = "KEY_SORT_METHOD_SMART_SEARCH_LIST";
    public static final String KEY_SORT_METHOD_FACE_PROFILE_LIST = "KEY_SORT_METHOD_FACE_PROFILE_LIST";
    public static final String KEY_API_ROOT = "KEY_API_ROOT";
    public static final String KEY_CAMERA_LIST = "KEY_CAMERA_LIST";
    public static final String KEY_CHANNEL_PIN_LIST = "KEY_CHANNEL_PIN_LIST";
    public static final String KEY_SKIP_REMAINING_LICENSE_WARRNING = "skip_remaining_license_warrning";
    /**
     * These groups are small sequential integers, not bit flags. The values 1 to 6 share the low
     * bits used by the shifted groups below.
     */
    public static final int EVENT_GROUP_CHANNEL_INFO = 1;
    public static final int EVENT_GROUP_CHANNEL_INFO_UPDATE = 2;
    public static final int EVENT_GROUP_LOGS = 3;
    public static final int EVENT_GROUP_CHANNEL_PTZ = 4;
    public static final int EVENT_GROUP_CHANNEL_STATUS = 5;
    public static final int EVENT_GROUP_USER_ACCOUNT = 6;

    /**
     * Several groups below are OR-ed bit combinations, not single bits. For example, (1 << 13) |
     * (1 << 12) is 0x3000 = 12288, the same bits as EVENT_GROUP_MAP and EVENT_GROUP_MAP_UPDATE
     * together. EVENT_GROUP_FACE_LIVE is (1 << 14) | (1 << 13) = 0x6000 = 24576.
     */
    public static final int EVENT_GROUP_TIMELINE = (1 << 6);
    public static final int EVENT_GROUP_MAP = (1 << 12);
    public static final int EVENT_GROUP_MAP_UPDATE = (1 << 13);
    public static final int EVENT_GROUP_VIEW = (1 << 13) | (1 << 12);
    public static final int EVENT_GROUP_VIEW_UPDATE = (1 << 14);

    public static final int EVENT_GROUP_QUERY_LOGS = (1 << 16);
    public static final int EVENT_GROUP_ACCESS_RIGHT = (1 << 22);
    public static final int EVENT_GROUP_ACCOUNT_RIGHT = (1 << 23);
    public static final int EVENT_GROUP_ACTIVATE_LICENSE = (1 << 22) | (1 << 20);
    /**
     * (1 << 6) | (1 << 5) | (1 << 4) is 0x70 = 112, which contains both EVENT_GROUP_TIMEINFO
     * (0x60) and EVENT_GROUP_REC_LIST (0x50).
     */
    public static final int EVENT_GROUP_LICENSEINFO = (1 << 6) | (1 << 5) | (1 << 4);
    public static final int EVENT_GROUP_SERVERINFO = (1 << 7);
    public static final int EVENT_GROUP_FISHEYE_SUPPORT = (1 << 7) | (1 << 4);

    public static final int EVENT_GROUP_TIMEINFO = (1 << 6) | (1 << 5);
    public static final int EVENT_GROUP_REC_LIST = (1 << 6) | (1 << 4);
    public static final int EVENT_GROUP_GET_PLAYBACK_LIST = (1 << 5) | (1 << 4);
    public static final int EVENT_GROUP_PLAYBACK_SESSION = (1 << 5);
    public static final int EVENT_GROUP_PLAYBACK_COMMAND = (1 << 4);

    public static final int EVENT_GROUP_QUERY_SYSTEM_HEALTH = (1 << 20);
    public static final int EVENT_GROUP_SERVER_LOADING = (1 << 7) | (1 << 5);

    public static final int EVENT_GROUP_PANGU_ERROR = (1 << 8);
    public static final int EVENT_GROUP_PANGU_CONNECT = (1 << 9);
    public static final int EVENT_GROUP_PANGU_DISCONNECT = (1 << 10);
    /**
     * 0x90000000 has its top bit set, so as a Java int it is negative (-1879048192).
     */
    public static final int EVENT_GROUP_PANGU_COMMAND_ERROR = (0x90000000);
    public static final int EVENT_GROUP_IVA = (1 << 14) | (1 << 12);
    public static final int EVENT_GROUP_FACE_LIVE = (1 << 14) | (1 << 13);

    public static final String PREFS_SERVER_CACHE = "prefs_cache";
    public static final String PREFS_MULTI_CHANNEL_DISPLAY_TYPE = "prefs_multi_channel_display_mode";
    public static final String PREFS_MULTI_VIEW_DISPLAY_TYPE = "prefs_multi_view_display_mode";
    /**
     * A format pattern, not a key. %s must be filled in before it is used with SharedPreferences.
     */
    public static final String PREFS_CHANNEL_LIVE_STREAM = "prefs_channel_live_stream_%s";
    public static final String PREFS_MULTI_STREAM_MODE = "prefs_multi_stream_mode";
    public static final String PREFS_SEQUENTIAL_MODE = "prefs_sequential_mode";
    public static final String PREFS_DEMO_SITE = "prefs_demo_site";
    public static final String PREFS_DEMO_SITE_DIALOG_SHOWED = "prefs_demo_site_showed";
    public static final String PREFS_FIRST_LAUNCH_CAMERAVIEW = "prefs_first_launch_cameraview";
    public static final String PREFS_FIRST_LAUNCH_SINGLEVIEW = "prefs_first_launch_singleview";
    public static final String PREFS_FIRST_LAUNCH_FISHEYE = "prefs_first_launch_fisheye";
    public static final Integer METHOD_GET_PLAYBACK_IMAGE_GET_LIVE_IMAGE = 3;
    public static final Integer METHOD_GET_PLAYBACK_IMAGE_BY_QPLAY = 4;
    /**
     * Maps a smart search result type string to the string resource used to label it.
     */
    public static final Map<String, Integer> mapSmartSearchResultType = new HashMap<String, Integer>() {
        {
            put("foreground_detection", R.string.motion_search);
            put("missing_detection", R.string.missing_detection);
            put("foreign_detection", R.string.foreign_detection);
            put("tampering_detection", R.string.tampering_detection);
            put("smart_human_detection", R.string.human_detection);
            put("vehicle_detection", R.string.vehicle_search);
        }
    };
    public static final int SMART_SEARCH_TASK_STATUS_DONE = 2;
    public static final int SMART_SEARCH_TASK_STATUS_RUNNING = 1;
    public static final int SMART_SEARCH_TASK_STATUS_CANCELLED = 3;
    public static final int SMART_SEARCH_TASK_STATUS_FAILED = 4;
    public static final int SMART_SEARCH_TASK_STATUS_PENDING = 5;
    private static final String SMART_SEARCH_UPDATE_CENTER_SUB = "center_autonomy_id";

    /**
     * The status codes here and the texts in mapSmartSearchStatusText use the same five keys.
     * Adding a status means adding it to both maps.
     */
    public static final Map<String, Integer> mapSmartSearchTaskStatus = new HashMap<String, Integer>() {
        {
            put("done", SMART_SEARCH_TASK_STATUS_DONE);
            put("running", SMART_SEARCH_TASK_STATUS_RUNNING);
            put("cancelled", SMART_SEARCH_TASK_STATUS_CANCELLED);
            put("failed", SMART_SEARCH_TASK_STATUS_FAILED);
            put("pending", SMART_SEARCH_TASK_STATUS_PENDING);
        }
    };
    /**
     * Maps the same status keys as mapSmartSearchTaskStatus to the string resources shown for
     * them.
     */
    public static final Map<String, Integer> mapSmartSearchStatusText = new HashMap<String, Integer>() {
        {
            put("done", R.string.completed);
            put("running", R.string.processing);
            put("cancelled", R.string.cancelled);
            put("failed", R.string.failed);
            put("pending", R.string.waiting);
        }
    };
    /**
     * A copy of the field values, taken once when the class loads.
     */
    public static final ArrayList<Integer> arrayListSmartSearchSensitivity = new ArrayList<>(SmartSearchTaskFields.SENSITIVITY_VALUES);
    public static final ArrayList<Integer> arrayListSmartSearchSkipKeyFrames = new ArrayList<>(SmartSearchTaskFields.SKIP_KEY_FRAME_LABELS);
    /**
     * Single-thread executors run their tasks one at a time in submission order. The fixed pools
     * cap concurrency at 5, 20, 2 and 20 threads, while FULL_TASK_EXECUTOR creates threads without
     * a cap.
     */
    public static java.util.concurrent.ExecutorService SINGLE_TASK_EXECUTOR = Executors.newSingleThreadExecutor();
    public static java.util.concurrent.ExecutorService PLAYBACK_SINGLE_EXECUTOR = Executors.newSingleThreadExecutor();
    public static java.util.concurrent.ExecutorService LIMITED_TASK_EXECUTOR = Executors.newFixedThreadPool(5);
    public static java.util.concurrent.ExecutorService FULL_TASK_EXECUTOR = Executors.newCachedThreadPool();
    public static java.util.concurrent.ExecutorService SINGLE_PTZ_TASK_EXECUTOR = Executors.newSingleThreadExecutor();
    public static java.util.concurrent.ExecutorService STREAM_TASK_EXECUTOR = Executors.newFixedThreadPool(20);
    public static java.util.concurrent.ExecutorService SNAPSHOT_TASK_EXECUTOR = Executors.newFixedThreadPool(2);
    public static java.util.concurrent.ExecutorService LIVE_SNAPSHOT_TASK_EXECUTOR = Executors.newFixedThreadPool(20);

    private static QVRServiceManager sInstance = null;
    public static int MAX_EVENT_NUM = 99;
    private AppModeController mAppModeController;
    private volatile String mDetachedActiveServerID;
    public boolean isFistLoadThisPage = true;
    protected Map<String, Map<String, String>> mMapQVREntry = new HashMap<String, Map<String, String>>();
    protected final UserActionLogThrottle mUserActionLogThrottle = new UserActionLogThrottle();


    public PanguFisheyeSupportTable mPanguFisheyeSupportTable = new PanguFisheyeSupportTable();
    private Context mContext = null;
    private QBW_ServerController mServerController = null;
    private boolean mFirstQuery = true;
    private final MultiServerConnectionManager mConnectionManager = new MultiServerConnectionManager();
    public static final String ACTION_CONNECT_ATTEMPT_ABORTED = "com.zendavel.qvr.action.CONNECT_ATTEMPT_ABORTED";
    public static final String EXTRA_ABORTED_SERVER_ID = "aborted_server_id";
    public static final String FACE_LIVE_CMD_SERVICES = "FACE_SERVICES";
    public static final String FACE_LIVE_CMD_RESULT = "FACE_RESULT";
    private static final int FACE_BUFFER_LIMIT = 100;

    private QVRSourceData mSource = null;
    private volatile boolean mIsCachedData = false;
    private volatile String mCachedPreviewServerID = null;
    private volatile boolean mConnectAttemptAborted = false;
    private final java.util.concurrent.atomic.AtomicInteger mConnectAttempt = new java.util.concurrent.atomic.AtomicInteger();
    private QVRStationAPI mQVRStationAPI = null;
    private volatile QPangu mPangu = null;

    private final Object mSessionKeepAliveLock = new Object();
    /**
     * The keep-alive thread is a daemon, so a pending keep-alive task never keeps the process from
     * exiting.
     */
    private final java.util.concurrent.ScheduledExecutorService mSessionKeepAliveExecutor =
            java.util.concurrent.Executors.newSingleThreadScheduledExecutor(r -> {
                Thread thread = new Thread(r, "qvr-session-keep-alive");
                thread.setDaemon(true);
                return thread;
            });
    private ScheduledFuture<?> mSessionKeepAliveFuture;
    private static final long SESSION_KEEP_ALIVE_SECONDS = 60;
    private boolean mLowFpsWarningShown;

    protected long mLoginTimestamp = 0;
    private final Map<Integer, QMatrixViewInfo> mMatrixViewInfoMap = new HashMap<>();
    private final Map<QVRServiceManagerNotifyInterface, Integer> mListenerList = new HashMap<>();
    private final RestoreLoginQueueManager mRestoreLoginQueue = new RestoreLoginQueueManager();

    private final TwoStepVerificationQueueManager mTwoSvQueue = new TwoStepVerificationQueueManager();

    private final java.util.Map<Class<?>, Long> mQueriesInFlight = new java.util.concurrent.ConcurrentHashMap<>();

    static final long QUERY_IN_FLIGHT_STALE_MS = 60_000L;

    private final Map<String, FaceNatsCoordinator> mFaceNatsCoordinators = new java.util.concurrent.ConcurrentHashMap<>();

    private final Set<String> mFaceNatsReserving = java.util.concurrent.ConcurrentHashMap.newKeySet();

    private final Object mFaceLiveStartLock = new Object();

    private static final java.util.concurrent.ExecutorService FACE_COORDINATOR_EXECUTOR =
            java.util.concurrent.Executors.newSingleThreadExecutor();
    private final Map<String, LinkedList<FaceLiveResult>> mFaceLiveBuffer = new java.util.concurrent.ConcurrentHashMap<>();

    private final Map<String, QVRStationAPI> mPlaybackSessionApi = new java.util.concurrent.ConcurrentHashMap<>();

    private final java.util.concurrent.atomic.AtomicBoolean mAutoLoggedOutInBackground =
            new java.util.concurrent.atomic.AtomicBoolean(false);

    private final SessionAuthTriage mSessionAuthTriage = new SessionAuthTriage();

    private final ConcurrentHashMap<String, QVRSourceData> mPreparsedSourceCache = new ConcurrentHashMap<>();

    public boolean isEnableAutoLogin() {
        return this.getAppSetting().isEnableAutoLogin();
    }

    public boolean isMultiServerModeEnabled() {
        return this.getAppSetting().isMultiServerMode();
    }

    public int getAutoLogoutMinutes() {
        return this.getAppSetting().getAutoLogoutMinutes();
    }

    /**
     * Falls back to merging (true) if the settings cannot be read, instead of letting the
     * exception reach the caller.
     */
    public boolean isMergeConsecutiveEvents() {
        try {
            return this.getAppSetting().isMergeConsecutiveEvents();
        } catch (Exception e) {
            return true;
        }
    }

    public void setMergeConsecutiveEvents(boolean enable) {
        this.getAppSetting().setMergeConsecutiveEvents(enable);
    }

    public boolean isEnableEventPanel() {
        return this.getAppSetting().isEnableEventPanel();
    }

    public void setEnableEventPanel(boolean enable) {
        this.getAppSetting().setEnableEventPanel(enable);
    }

    public boolean isShowDeveloperMessages() {
        return this.getAppSetting().isShowDeveloperMessages();
    }

    public void setShowDeveloperMessages(boolean enable) {
        this.getAppSetting().setShowDeveloperMessages(enable);
    }

    /**
     * Reports false both when the key is missing and when preferences cannot be read.
     */
    public boolean isShowDemoSite() {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            return prefs.getBoolean(PREFS_DEMO_SITE, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void setShowDemoSite(boolean enable) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(PREFS_DEMO_SITE, enable);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * A missing key means first launch (true), but a failure while reading preferences, for
     * example with no context set, reports false.
     */
    public boolean isFirstLaunchCameraView() {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            return prefs.getBoolean(PREFS_FIRST_LAUNCH_CAMERAVIEW, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Changes are written with apply(), which updates the in-memory value at once and saves to
     * disk in the background. A failure is only printed.
     */
    public void setFirstLaunchCameraView(boolean enable) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(PREFS_FIRST_LAUNCH_CAMERAVIEW, enable);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isFirstLaunchSingleView() {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            return prefs.getBoolean(PREFS_FIRST_LAUNCH_SINGLEVIEW, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Only a non-null session leads to initQVRSource and a call to ti, which receives mSource. On
     * a timeout, a failed login or a null server, ti is never called.
     */
    public void NoUILogin(QCL_Server server, TaskInterface ti) {
        if (server != null) {
            try {
                QVRStationAPI qvrStationAPI = new QVRStationAPI(mContext, server);
                acquireSession(server, qvrStationAPI, new TaskInterface() {
                    @Override
                    public void notifyTaskComplete(Object object) {
                        if (object != null && (object instanceof QCL_Session)) {
                            QCL_Session session = (QCL_Session) object;
                            QVRServiceManager.getInstance().initQVRSource(server, session, qvrStationAPI);
                            if (null != ti)
                                ti.notifyTaskComplete(mSource);
                        }
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a new QVRStationAPI for server and delegates, with the same timeout and main-thread
     * delivery rules.
     */
    public void acquireSession(QCL_Server server, TaskInterface ti) {
        QVRStationAPI qvrStationAPI = new QVRStationAPI(mContext, server);
        acquireSession(server, qvrStationAPI, ti);
    }

    /**
     * Logs in to server on a background thread and reports to ti on the main thread. It reports a
     * QCL_Session, or null if the login failed or took longer than the watchdog. A null server
     * returns without ever calling ti. If setup throws before the watchdog is posted, ti is also
     * never called.
     */
    public void acquireSession(QCL_Server server, QVRStationAPI qvrStationAPI, TaskInterface ti) {
        if (server != null) {
            try {
                // Guarantees exactly-once delivery to TaskInterface.
                final java.util.concurrent.atomic.AtomicBoolean delivered =
                        new java.util.concurrent.atomic.AtomicBoolean(false);
                // The handler is bound to the main looper, so both the watchdog and the result
                // callback run on the main thread whatever thread calls acquireSession.
                final android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
                // Reports a null session if the login does not finish in time.
                final Runnable watchdog = new Runnable() {
                    @Override
                    public void run() {
                        if (delivered.compareAndSet(false, true)) {
                            DebugLog.log(TAG + "acquireSession watchdog fired for "
                                    + (server.getName() != null ? server.getName() : "?"));
                            if (null != ti) ti.notifyTaskComplete(null);
                        }
                    }
                };
                // The watchdog fires 35 s (ACQUIRE_SESSION_WATCHDOG_MS = 35000) after this call.
                // It must be posted before the login task starts, so a login that hangs still
                // reports back.
                mainHandler.postDelayed(watchdog, ACQUIRE_SESSION_WATCHDOG_MS);
                FULL_TASK_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        QCL_Session session = null;
                        try {
                            // The shared session manager is re-initialised with this call's API
                            // object and redirect support on every call, before the session is
                            // acquired.
                            QBW_SessionManager.getSingletonObject().init(
                                    new QBW_SessionManagerConfiguration.Builder(mContext)
                                            .setAuthenticationAPI(qvrStationAPI)
                                            .setSupportRedirect(true)
                                            .build()
                            );
                            QBW_CommandResultController commandResultController = new QBW_CommandResultController();
                            session = QBW_SessionManager.getSingletonObject().acquireSession(server, commandResultController);

                        } catch (Exception e) {
                            // A failed login falls through with a null session, which is reported
                            // to ti like a timeout.
                            DebugLog.log(TAG + "acquireSession failed: " + e);
                        }
                        // The server's cached command result is parsed here, off the main thread,
                        // only when a session was obtained. A parse failure is ignored and leaves
                        // the cache unchanged for that server.
                        if (null != session) {
                            try {
                                Object commandResultObj = server.getMetaData(QVRServiceManager.PREFS_SERVER_CACHE);
                                if (commandResultObj instanceof String) {
                                    String cResultStr = (String) commandResultObj;
                                    QVRSourceData cachedSource = QVRSourceData.formJsonString(cResultStr);
                                    if (cachedSource != null) {
                                        // The entry is keyed by the server's unique ID, so it
                                        // replaces any earlier parse for the same server.
                                        mPreparsedSourceCache.put(server.getUniqueID(), cachedSource);
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                        QCL_Session finalSession = session;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Cancels the pending watchdog so it cannot also fire once this
                                // result has been handled.
                                mainHandler.removeCallbacks(watchdog);
                                // Whichever of this post or the watchdog runs first wins the flag.
                                // The loser does nothing further, so ti sees exactly one result
                                // and always sees it on the main thread.
                                if (!delivered.compareAndSet(false, true)) {
                                    // The watchdog already reported null, so a session that
                                    // arrives late would otherwise stay open with no owner. Only a
                                    // session with a non-empty sid is released, and the release
                                    // runs on FULL_TASK_EXECUTOR rather than the main thread.
                                    if (finalSession != null && finalSession.getSid() != null && !finalSession.getSid().isEmpty()) {
                                        DebugLog.log(TAG + "acquireSession completed after watchdog — releasing late session");
                                        FULL_TASK_EXECUTOR.execute(() ->
                                                QBW_SessionManager.getSingletonObject()
                                                        .removeSession(finalSession));
                                    }
                                    return;
                                }
                                if (null != ti) ti.notifyTaskComplete(finalSession);
                            }
                        });
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setFirstLaunchSingleView(boolean enable) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(PREFS_FIRST_LAUNCH_SINGLEVIEW, enable);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isFirstLaunchFisheye() {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            return prefs.getBoolean(PREFS_FIRST_LAUNCH_FISHEYE, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void setPrefsFirstLaunchFisheye(boolean enable) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(PREFS_FIRST_LAUNCH_FISHEYE, enable);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isAlreadyShowDemoSiteDialog() {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            return prefs.getBoolean(PREFS_DEMO_SITE_DIALOG_SHOWED, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void setAlreadyShowDemoSiteDialog(boolean enable) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(PREFS_DEMO_SITE_DIALOG_SHOWED, enable);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setEnableAutoLogin(boolean enable) {
        this.getAppSetting().setEnableAutoLogin(enable);
    }

    public void setMultiServerModeEnabled(boolean enabled) {
        this.getAppSetting().setMultiServerMode(enabled);
    }

    public void setAutoLogoutMinutes(int minutes) {
        this.getAppSetting().setAutoLogoutMinutes(minutes);
    }

    /**
     * Forwarded unchanged to the connection manager.
     */
    public void setBackgroundKeepAlive(boolean enabled) {
        mConnectionManager.setBackgroundKeepAlive(enabled);
    }


    public int getSequencialTimeInterval() {
        return this.getAppSetting().getSequencialTimeInterval();
    }

    public void setSequencialTimeInterval(int interval) {
        this.getAppSetting().setSequencialTimeInterval(interval);
    }


}
