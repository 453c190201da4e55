/*
 * Singleton hub for surveillance-server work. It covers settings and preference flags, per-server
 * metadata, login and logout, server queries, image and snapshot URLs, playback, PTZ, smart
 * search, face live results and event alerts. The active server's state sits in mSource,
 * mQVRStationAPI and mPangu, while each signed-in server also has a ServerConnectionContext in
 * mConnectionManager; swapToExistingContext and detachActiveServerForSwitch move state between the
 * two. Under a Center login, most getters and queries route through CenterSessionStore and
 * CenterTopology instead. A login runs acquireSession, then initQVRSource, then DoPanguConnect;
 * socket replies arrive in onServerPanguUpdate, which updates source data and calls
 * dispatchToListeners. setContext must run first, since most paths read mContext.
 */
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
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.zendavel.qvr.center.CenterSessionStore;
import com.zendavel.qvr.common.GlideComponent.StreamPreviewWrapper;
import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;
import com.zendavel.qvr.singleview.base.FlexSeerBarViewV2;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import android.os.SystemClock;
import android.util.Log;
import com.zendavel.qvr.async.SerialDispatcher;
import com.zendavel.qvr.center.CenterAutonomy;
import com.zendavel.qvr.center.CenterAutonomyPangu;
import com.zendavel.qvr.center.CenterFailover;
import com.zendavel.qvr.center.CenterFailoverApi;
import com.zendavel.qvr.center.CenterLogApi;
import com.zendavel.qvr.center.CenterPangu;
import com.zendavel.qvr.center.CenterSession;
import com.zendavel.qvr.center.CenterSourceData;
import com.zendavel.qvr.center.CenterTopology;
import com.zendavel.qvr.map.EmapInfo;
import com.zendavel.qvr.qtshttp.qvrstation.QVREventEntry;
import com.zendavel.qvr.qvrasynctask.QueryIVAInfoTask;
import com.zendavel.qvr.qvrasynctask.QueryLogsTask;
import java.util.UUID;
import java.util.function.Consumer;
import com.zendavel.qvr.face.nats.IvaService;
import com.zendavel.qvr.qvrasynctask.DisableShareLinkTask;
import com.zendavel.qvr.qvrasynctask.DoFaceProfileActionTask;
import com.zendavel.qvr.qvrasynctask.EnableShareLinkTask;
import com.zendavel.qvr.qvrasynctask.FacePhotoUploadTask;
import com.zendavel.qvr.qvrasynctask.IVACmdTask;
import com.zendavel.qvr.qvrasynctask.PatchViewInfoTask;
import com.zendavel.qvr.qvrasynctask.PublishLogsTask;
import com.zendavel.qvr.qvrasynctask.QueryAiPhotoTask;
import com.zendavel.qvr.qvrasynctask.QueryAiTask;
import com.zendavel.qvr.qvrasynctask.QueryDiskHealthTask;
import com.zendavel.qvr.qvrasynctask.QueryFaceProfileActivitiesTask;
import com.zendavel.qvr.qvrasynctask.QueryFaceProfileGroupsListTask;
import com.zendavel.qvr.qvrasynctask.QueryFaceProfileListTask;
import com.zendavel.qvr.qvrasynctask.QueryFaceProfileTask;
import com.zendavel.qvr.qvrasynctask.QueryQTSSystemInfoTask;
import com.zendavel.qvr.qvrasynctask.QueryRuleListTask;
import com.zendavel.qvr.qvrasynctask.QueryRuleOperationTask;
import com.zendavel.qvr.qvrasynctask.QueryShareChannelGUIDListTask;
import com.zendavel.qvr.qvrasynctask.QueryShareLinkStatusTask;
import com.zendavel.qvr.qvrasynctask.QueryStorageHealthTask;
import com.zendavel.qvr.qvrasynctask.QuerySystemHealthTask;
import com.zendavel.qvr.qvrasynctask.SetRuleInfoTask;
import com.zendavel.qvr.center.CenterEndpointOrigin;
import com.zendavel.qvr.center.CenterFaceNats;
import com.zendavel.qvr.center.CenterStreamUrls;
import com.zendavel.qvr.face.FaceChannelScope;
import com.zendavel.qvr.face.nats.FaceNatsClient;
import com.zendavel.qvr.face.nats.NatsConnectInfo;
import com.zendavel.qvr.face.search.FaceSubjectResolver;
import com.zendavel.qvr.face.search.MultiServerFaceSearchCoordinator;
import com.zendavel.qvr.qvrasynctask.QuerySmartSearchTask;
import java.util.Collections;
import java.util.LinkedHashMap;
import javax.net.ssl.SSLContext;
import android.net.Uri;
import com.zendavel.qdk.qtshttp.IQtsHttpTransferedProgressListener;
import com.zendavel.qvr.common.SensitiveUrlSanitizer;
import com.zendavel.qvr.export.ExportByteProgress;
import com.zendavel.qvr.qtshttp.qvrstation.QVRStation;
import com.zendavel.qvr.qvrasynctask.ActivateLicenseTask;
import com.zendavel.qvr.qvrasynctask.CreateSmartSearchResultTask;
import com.zendavel.qvr.qvrasynctask.DoSmartSearchActionTask;
import com.zendavel.qvr.qvrasynctask.DownloadExportFileTask;
import com.zendavel.qvr.qvrasynctask.GetEmapImageUriTask;
import com.zendavel.qvr.qvrasynctask.QueryLoginQIDTask;
import com.zendavel.qvr.qvrasynctask.QuerySmartSearchResultTask;
import com.zendavel.qvr.qvrplaybacktask.GetPlaybackFileListTask;
import com.zendavel.qvr.qvrplaybacktask.GetPlaybackSessionTask;
import java.io.File;
import com.zendavel.qvr.async.QVRRequest;
import com.zendavel.qvr.qvrasynctask.DoPushNotificationTask;
import com.zendavel.qvr.qvrasynctask.QVRServiceLogoutTask;
import com.zendavel.qvr.qvrplaybacktask.SendSessionCommandTask;
import com.zendavel.qvr.smartsearch.SmartSearchCompletionNotifier;
import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qvr.center.CenterPtz;
import com.zendavel.qvr.qvrasynctask.DoPTZActionTask;
import com.zendavel.qvr.qvrasynctask.DoPTZAutoCrusingTask;
import com.zendavel.qvr.qvrasynctask.GotoPTZPresetTask;
import com.zendavel.qvr.uicomponent.RecBlock;
import com.zendavel.qvr.uicomponent.RecBlockRange;
import com.neovisionaries.ws.client.WebSocketError;
import com.lanmetro.util.HttpRequestSSLUtil;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Vibrator;
import android.provider.Settings;
import com.zendavel.qvr.common.CommonFunctions;
import com.zendavel.qvr.fcm.QVRProFCMListenerService;
import com.zendavel.qvr.qtshttp.qvrstation.QVRStreamEntry;
import java.io.IOException;
import org.json.JSONObject;
import android.graphics.Bitmap;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zendavel.qvr.analytics.QapAnalytics;
import com.zendavel.qvr.camera.CameraViewActivity;
import com.zendavel.qvr.common.CommonResource;
import com.zendavel.qvr.common.GlideComponent.GlideApp;
import com.zendavel.qvr.serverlogin.LoginServerInfo;
import com.zendavel.qvr.singleview.activity.LivePlaybackActivity;
import com.zendavel.qvr.smartsearch.SmartSearchDetectionRegionFragment;
import com.lanmetro.common.library.datastruct.QCL_DomainIPList;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.glidelib.ssl.ServerUrlWrapper;
import java.util.Iterator;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * App-wide manager for settings, stored preferences, shared executors and server login. NoUILogin
 * reaches the shared instance through getInstance().
 *
 * Every request is submitted to the single SerialDispatcher.sharedSession(). Most calls return
 * without notifying anyone when no station API is set.
 *
 * Keeps at most one face NATS coordinator per source id (a direct server id or a Center sub
 * autonomy id) and buffers each source's recent live face results.
 *
 * Tracks the active surveillance server, with its shared station API and QPangu, plus background
 * servers held as contexts in the connection manager, alongside the center session.
 *
 * Central access point for the connected server. Most getters prefer mSource when it has a QVR
 * entry, then fall back to the station API, then to a fixed default.
 */
public class QVRServiceManager implements QueryChannelListTask.QueryChannelListInterface, QPangu.QPanguDelegate, QPangu.QPanguDependencyProvider, ServerConnectionContext.ServerEventReceiver, QVRRequestCallback {
    private static final String TAG = "[QVRServiceManager] ";

    /**
     * Static, so every caller sees the same object. getAppSetting builds a default one on first
     * use, and loadAppSetting replaces it with the stored settings once setContext runs. Most
     * setters here change only this in-memory object, and nothing reaches storage until
     * saveAppSetting writes it back.
     */
    private static QVRAppSettings mAppSetting;

    /**
     * One-method completion callback whose argument depends on the caller. NoUILogin passes the
     * new source data, acquireSession a QCL_Session or null, restoreBackgroundServer null or the
     * login's result controller, and the logout and detach paths null.
     */
    public static interface TaskInterface {
        public void notifyTaskComplete(Object object);
    }


    /**
     * Listener kept in mListenerList with the group id given at registration. Each event carries
     * one of the EVENT_GROUP values, a payload object and a tag string, such as a button style, a
     * face payload kind or the JSON of a command error.
     */
    public static interface QVRServiceManagerNotifyInterface {

        public void notifyServerUpdate(int event, Object obj1, String obj2);
    }


    /**
     * 35 000 ms, 35 seconds: after this long, acquireSession's watchdog hands its caller a null
     * session. reloginActiveServer waits the same 35 000 ms, written there as a literal.
     */
    public static final long ACQUIRE_SESSION_WATCHDOG_MS = 35000L;
    /**
     * 3 600 000 ms, one hour.
     */
    public static final long INIT_TIME_INTERVAL = 3600000;
    /**
     * Keys for values stored in a server's metadata through RememberToServer. The sort-method
     * getters read them back and fall back to a fixed default when the value is missing or is not
     * an Integer.
     */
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
     * Groups 1 to 6 are plain ordinals, not single bits. IsEventGroup tests (event & flag) ==
     * flag, so an ordinal matches any flag whose bits it holds: IsEventGroup(3, 1) and
     * IsEventGroup(5, 4) are both true.
     */
    public static final int EVENT_GROUP_CHANNEL_INFO = 1;
    public static final int EVENT_GROUP_CHANNEL_INFO_UPDATE = 2;
    public static final int EVENT_GROUP_LOGS = 3;
    public static final int EVENT_GROUP_CHANNEL_PTZ = 4;
    public static final int EVENT_GROUP_CHANNEL_STATUS = 5;
    public static final int EVENT_GROUP_USER_ACCOUNT = 6;

    /**
     * The groups from here on are bit masks, and some share bits. TIMELINE is 64, TIMEINFO is 96
     * and REC_LIST is 80, so an event of 96 or 80 also passes IsEventGroup(event,
     * EVENT_GROUP_TIMELINE). The dispatch calls further down pass these values as written-out
     * literals, such as 4096 for MAP.
     */
    public static final int EVENT_GROUP_TIMELINE = (1 << 6);
    public static final int EVENT_GROUP_MAP = (1 << 12);
    public static final int EVENT_GROUP_MAP_UPDATE = (1 << 13);
    /**
     * 4096 | 8192 = 12288, the value notifyViewList sends for an unfinished view list; 16384,
     * VIEW_UPDATE, marks the finished one.
     */
    public static final int EVENT_GROUP_VIEW = (1 << 13) | (1 << 12);
    public static final int EVENT_GROUP_VIEW_UPDATE = (1 << 14);

    /**
     * 65536, sent by notifyQueryLogs with the filtered query-log replies.
     */
    public static final int EVENT_GROUP_QUERY_LOGS = (1 << 16);
    /**
     * 4194304 is sent with access-right channel lists and 8388608 with account info.
     */
    public static final int EVENT_GROUP_ACCESS_RIGHT = (1 << 22);
    public static final int EVENT_GROUP_ACCOUNT_RIGHT = (1 << 23);
    /**
     * (1 << 22) | (1 << 20) = 5242880, which notifyTaskComplete writes as 5 << 20 for a finished
     * license activation.
     */
    public static final int EVENT_GROUP_ACTIVATE_LICENSE = (1 << 22) | (1 << 20);
    /**
     * 64 + 32 + 16 = 112, the value onServerPanguUpdate receives with license info and
     * notifyLicenseInfo sends on.
     */
    public static final int EVENT_GROUP_LICENSEINFO = (1 << 6) | (1 << 5) | (1 << 4);
    /**
     * 128, server info; onServerPanguUpdate also starts license, IVA and face live follow-ups when
     * it arrives.
     */
    public static final int EVENT_GROUP_SERVERINFO = (1 << 7);
    /**
     * 128 + 16 = 144, the fisheye support list.
     */
    public static final int EVENT_GROUP_FISHEYE_SUPPORT = (1 << 7) | (1 << 4);

    /**
     * 96 carries a time-zone string and 80 a recording list.
     */
    public static final int EVENT_GROUP_TIMEINFO = (1 << 6) | (1 << 5);
    public static final int EVENT_GROUP_REC_LIST = (1 << 6) | (1 << 4);
    /**
     * 48, 32 and 16: notifyTaskComplete sets 0x30, 0x20 and 0x10 for the playback file list,
     * playback session and playback command tasks.
     */
    public static final int EVENT_GROUP_GET_PLAYBACK_LIST = (1 << 5) | (1 << 4);
    public static final int EVENT_GROUP_PLAYBACK_SESSION = (1 << 5);
    public static final int EVENT_GROUP_PLAYBACK_COMMAND = (1 << 4);

    /**
     * 1 << 20 = 0x00100000, shared by the four health and system-info query tasks in
     * notifyTaskComplete.
     */
    public static final int EVENT_GROUP_QUERY_SYSTEM_HEALTH = (1 << 20);
    /**
     * 128 + 32 = 160, server loading replies.
     */
    public static final int EVENT_GROUP_SERVER_LOADING = (1 << 7) | (1 << 5);

    /**
     * 256, 512 and 1024 are the connect-error, connected and disconnected signals that the
     * onServer callbacks pass to notifyPanguStatus.
     */
    public static final int EVENT_GROUP_PANGU_ERROR = (1 << 8);
    public static final int EVENT_GROUP_PANGU_CONNECT = (1 << 9);
    public static final int EVENT_GROUP_PANGU_DISCONNECT = (1 << 10);
    /**
     * 0x90000000 is negative as an int, -1879048192, the literal that onServerPanguUpdate and
     * notifyPanguCommandError use. It marks raw command errors from the socket as well as the
     * notices sent on to listeners.
     */
    public static final int EVENT_GROUP_PANGU_COMMAND_ERROR = (0x90000000);
    /**
     * 16384 + 4096 = 20480 for IVA updates; 16384 + 8192 = 24576 for face live, where the tag
     * FACE_SERVICES or FACE_RESULT tells a service list from a single result.
     */
    public static final int EVENT_GROUP_IVA = (1 << 14) | (1 << 12);
    public static final int EVENT_GROUP_FACE_LIVE = (1 << 14) | (1 << 13);

    /**
     * Metadata key that holds the source data as JSON. acquireSession and loadCachedChannelList
     * read it using the inline string, and notifyChannelList and persistSourceCacheIfWorthwhile
     * write it.
     */
    public static final String PREFS_SERVER_CACHE = "prefs_cache";
    public static final String PREFS_MULTI_CHANNEL_DISPLAY_TYPE = "prefs_multi_channel_display_mode";
    public static final String PREFS_MULTI_VIEW_DISPLAY_TYPE = "prefs_multi_view_display_mode";
    /**
     * Format string: the channel GUID replaces %s, giving one metadata key per channel for
     * setChannelStreamPref and getChannelLiveStreamPref.
     */
    public static final String PREFS_CHANNEL_LIVE_STREAM = "prefs_channel_live_stream_%s";
    /**
     * Metadata key for setMultiStreamMode; getMultiStreamMode returns 3 when it is absent.
     */
    public static final String PREFS_MULTI_STREAM_MODE = "prefs_multi_stream_mode";
    public static final String PREFS_SEQUENTIAL_MODE = "prefs_sequential_mode";
    /**
     * Keys in the default SharedPreferences, read and written by the boolean flag accessors below.
     */
    public static final String PREFS_DEMO_SITE = "prefs_demo_site";
    public static final String PREFS_DEMO_SITE_DIALOG_SHOWED = "prefs_demo_site_showed";
    public static final String PREFS_FIRST_LAUNCH_CAMERAVIEW = "prefs_first_launch_cameraview";
    public static final String PREFS_FIRST_LAUNCH_SINGLEVIEW = "prefs_first_launch_singleview";
    public static final String PREFS_FIRST_LAUNCH_FISHEYE = "prefs_first_launch_fisheye";
    public static final Integer METHOD_GET_PLAYBACK_IMAGE_GET_LIVE_IMAGE = 3;
    public static final Integer METHOD_GET_PLAYBACK_IMAGE_BY_QPLAY = 4;
    /**
     * Maps a detection key in a smart search result to its label resource. getSmartSearchItemType
     * walks these keys in HashMap order, so when more than one detection is enabled, the label
     * picked depends on that order.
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
    /**
     * Numeric task states; server status strings are turned into them through
     * mapSmartSearchTaskStatus.
     */
    public static final int SMART_SEARCH_TASK_STATUS_DONE = 2;
    public static final int SMART_SEARCH_TASK_STATUS_RUNNING = 1;
    public static final int SMART_SEARCH_TASK_STATUS_CANCELLED = 3;
    public static final int SMART_SEARCH_TASK_STATUS_FAILED = 4;
    public static final int SMART_SEARCH_TASK_STATUS_PENDING = 5;
    /**
     * Key that notifyCenterSmartSearchProgress adds to each forwarded IVA map and
     * isSmartSearchUpdateFor compares; both methods write the string inline.
     */
    private static final String SMART_SEARCH_UPDATE_CENTER_SUB = "center_autonomy_id";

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
     * Status string to label resource; getSmartSearchStatusText returns "" for a status missing
     * here.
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
     *
     * The index lookups below depend on the order of these lists.
     */
    public static final ArrayList<Integer> arrayListSmartSearchSensitivity = new ArrayList<>(SmartSearchTaskFields.SENSITIVITY_VALUES);
    public static final ArrayList<Integer> arrayListSmartSearchSkipKeyFrames = new ArrayList<>(SmartSearchTaskFields.SKIP_KEY_FRAME_LABELS);
    /**
     * Single-thread executors run their tasks one at a time in submission order. The fixed pools
     * cap concurrency at 5, 20, 2 and 20 threads, while FULL_TASK_EXECUTOR creates threads without
     * a cap.
     *
     * Shared across the process: tasks submitted here run one at a time, in order.
     *
     * Shared by all instances. It runs cache writes one after another, off the caller's thread.
     */
    public static java.util.concurrent.ExecutorService SINGLE_TASK_EXECUTOR = Executors.newSingleThreadExecutor();
    public static java.util.concurrent.ExecutorService PLAYBACK_SINGLE_EXECUTOR = Executors.newSingleThreadExecutor();
    public static java.util.concurrent.ExecutorService LIMITED_TASK_EXECUTOR = Executors.newFixedThreadPool(5);
    /**
     * An unbounded cached pool shared by every task started here and handed out through
     * getTaskExecutor.
     *
     * The cached pool has no thread limit, so it suits the blocking network work sent here (the
     * emap fetch and the snapshot URL building). The two snapshot pools are not final because
     * resetGetSnapshotPool swaps them out, so read the field each time instead of holding a
     * reference.
     *
     * Shared pool, also used for per-server keep-alive dispatch; a cached pool grows a thread per
     * concurrent task.
     */
    public static java.util.concurrent.ExecutorService FULL_TASK_EXECUTOR = Executors.newCachedThreadPool();
    public static java.util.concurrent.ExecutorService SINGLE_PTZ_TASK_EXECUTOR = Executors.newSingleThreadExecutor();
    public static java.util.concurrent.ExecutorService STREAM_TASK_EXECUTOR = Executors.newFixedThreadPool(20);
    public static java.util.concurrent.ExecutorService SNAPSHOT_TASK_EXECUTOR = Executors.newFixedThreadPool(2);
    public static java.util.concurrent.ExecutorService LIVE_SNAPSHOT_TASK_EXECUTOR = Executors.newFixedThreadPool(20);

    /**
     * Created by the first getInstance call, with no lock. The constructor sets nothing up, so
     * setContext has to follow before settings, preferences or servers are used.
     */
    private static QVRServiceManager sInstance = null;
    /**
     * Per-server cap on buffered events, passed to appendEvents by notifyLogs.
     */
    public static int MAX_EVENT_NUM = 99;
    /**
     * Created once, in the first setContext call, and shared with the connection manager;
     * evaluateAppMode feeds it the signed-in server count.
     */
    private AppModeController mAppModeController;
    /**
     * Id of the server whose active slot detachActiveServerForSwitch released.
     * restoreDetachedActiveServer and isActiveServerSwitchPending read it, and
     * swapToExistingContext and initQVRSource clear it.
     */
    private volatile String mDetachedActiveServerID;
    public boolean isFistLoadThisPage = true;
    protected Map<String, Map<String, String>> mMapQVREntry = new HashMap<String, Map<String, String>>();
    /**
     * Decides in PublishLogs whether a repeated log key may be sent now.
     */
    protected final UserActionLogThrottle mUserActionLogThrottle = new UserActionLogThrottle();


    /**
     * Replaced as a whole by each fisheye list, from type 144 replies or onCenterFisheyeSupport;
     * GetFisheyeDewarpSetting reads it.
     */
    public PanguFisheyeSupportTable mPanguFisheyeSupportTable = new PanguFisheyeSupportTable();
    private Context mContext = null;
    /**
     * Set in setContext; server lookups and metadata writes go through it.
     */
    private QBW_ServerController mServerController = null;
    /**
     * True after login, detach and logout. While it is true, partial channel lists skip
     * notifyChannelList, and the first access-right reply queries the PTZ list and clears the flag
     * instead of re-sending the channel list.
     */
    private boolean mFirstQuery = true;
    /**
     * Holds every server context and the active pointer, and routes each dispatched event to the
     * listeners it picks.
     */
    private final MultiServerConnectionManager mConnectionManager = new MultiServerConnectionManager();
    /**
     * notifyConnectAttemptAborted broadcasts this action with the aborted id under
     * EXTRA_ABORTED_SERVER_ID, writing both strings inline.
     */
    public static final String ACTION_CONNECT_ATTEMPT_ABORTED = "com.zendavel.qvr.action.CONNECT_ATTEMPT_ABORTED";
    public static final String EXTRA_ABORTED_SERVER_ID = "aborted_server_id";
    /**
     * Tag strings sent with face live events of group 24576.
     */
    public static final String FACE_LIVE_CMD_SERVICES = "FACE_SERVICES";
    public static final String FACE_LIVE_CMD_RESULT = "FACE_RESULT";
    /**
     * 100; appendFaceLiveBuffer trims with MAX_FACE_LIVE_BUFFER, which is also 100.
     */
    private static final int FACE_BUFFER_LIMIT = 100;

    /**
     * Source data of the active server. Most getters read it directly, and swapToExistingContext
     * stores it in the outgoing context and loads the target's.
     */
    private QVRSourceData mSource = null;
    /**
     * True while mSource's channel list came from the stored cache rather than from the server.
     *
     * These volatile flags are read across threads. They are reset only when the active
     * server delivers a channel list.
     */
    private volatile boolean mIsCachedData = false;
    /**
     * Server whose cached channel list is on show. initQVRSource keeps the preview only for that
     * same server and clears this id when another server logs in.
     */
    private volatile String mCachedPreviewServerID = null;
    /**
     * Set by notifyConnectAttemptAborted and cleared by beginConnectAttempt, or when the active
     * server delivers a live channel list.
     */
    private volatile boolean mConnectAttemptAborted = false;
    /**
     * Generation counter that beginConnectAttempt increments.
     */
    private final java.util.concurrent.atomic.AtomicInteger mConnectAttempt = new java.util.concurrent.atomic.AtomicInteger();
    /**
     * Station API of the active server. Null means no active server, and most query methods return
     * at once.
     */
    private QVRStationAPI mQVRStationAPI = null;
    /**
     * Volatile and replaced from several threads, so readers copy it to a local before testing and
     * calling it.
     */
    private volatile QPangu mPangu = null;

    private final Object mSessionKeepAliveLock = new Object();
    /**
     * The keep-alive thread is a daemon, so a pending keep-alive task never keeps the process from
     * exiting.
     *
     * Single daemon thread, so a pending keep-alive never holds the process open; the name marks
     * it in thread dumps.
     */
    private final java.util.concurrent.ScheduledExecutorService mSessionKeepAliveExecutor =
            java.util.concurrent.Executors.newSingleThreadScheduledExecutor(r -> {
                Thread thread = new Thread(r, "qvr-session-keep-alive");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * Handle of the scheduled keep-alive; read and replaced only under mSessionKeepAliveLock.
     */
    private ScheduledFuture<?> mSessionKeepAliveFuture;
    /**
     * 60 seconds; startSurveillanceSessionKeepAlive passes the same 60 as a literal.
     */
    private static final long SESSION_KEEP_ALIVE_SECONDS = 60;
    /**
     * Kept only in memory, so it resets when the process restarts.
     */
    private boolean mLowFpsWarningShown;

    /**
     * Set by DoPanguConnect and handed to appendEvents with each event batch.
     */
    protected long mLoginTimestamp = 0;
    /**
     * View layouts keyed by their type and filled by LoadViewInfo; a later asset of the same type
     * replaces an earlier one.
     */
    private final Map<Integer, QMatrixViewInfo> mMatrixViewInfoMap = new HashMap<>();
    /**
     * Listener to group id. Every access synchronizes on this map, and dispatchToListeners passes
     * a copy on to the router.
     */
    private final Map<QVRServiceManagerNotifyInterface, Integer> mListenerList = new HashMap<>();
    /**
     * Queues handed out through their getters; this class only holds them.
     */
    private final RestoreLoginQueueManager mRestoreLoginQueue = new RestoreLoginQueueManager();

    private final TwoStepVerificationQueueManager mTwoSvQueue = new TwoStepVerificationQueueManager();

    /**
     * Query task class to the elapsedRealtime at which it started. beginQuery throttles on it,
     * notifyTaskComplete removes the finished task's class, and swapToExistingContext and Logout
     * clear every entry.
     */
    private final java.util.Map<Class<?>, Long> mQueriesInFlight = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * 60 000 ms; beginQuery throttles with QUERY_THROTTLE_MS, which is also 60 000 ms.
     */
    static final long QUERY_IN_FLIGHT_STALE_MS = 60_000L;

    // Face NATS coordinators keyed by server.
    private final Map<String, FaceNatsCoordinator> mFaceNatsCoordinators = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Center autonomy ids whose coordinator is being built. add returns false for an id already
     * here, so a second start for the same sub returns at once; the finally block in
     * startFaceLiveForCenterSub removes the id.
     */
    private final Set<String> mFaceNatsReserving = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** Serialises concurrent face live starts. */
    private final Object mFaceLiveStartLock = new Object();

    /**
     * One background thread, so Center token fetches and coordinator setups run one after another,
     * off the caller's thread.
     */
    private static final java.util.concurrent.ExecutorService FACE_COORDINATOR_EXECUTOR =
            java.util.concurrent.Executors.newSingleThreadExecutor();
    /**
     * Recent face results per source id, newest first. Each list is guarded by synchronizing on
     * the list itself.
     */
    private final Map<String, LinkedList<FaceLiveResult>> mFaceLiveBuffer = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * A ConcurrentHashMap rejects null keys and values, which is why registerPlaybackSessionApi
     * drops null input before calling put.
     *
     * Maps a playback session ID to the station API of its server, so commands reach that server
     * and not only the active one.
     */
    private final Map<String, QVRStationAPI> mPlaybackSessionApi = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Set by logoutAllForPowerSaving when there was anything to log out; consumeAutoLogoutFlag
     * reads and clears it in one step.
     */
    private final java.util.concurrent.atomic.AtomicBoolean mAutoLoggedOutInBackground =
            new java.util.concurrent.atomic.AtomicBoolean(false);

    /**
     * Tracks auth rejections per server. onServerConnected resets a server's entry, and
     * onServerPanguUpdate ends the session once the triage confirms a rejection.
     */
    private final SessionAuthTriage mSessionAuthTriage = new SessionAuthTriage();

    // Source data parsed ahead of time, keyed by server unique ID.
    private final ConcurrentHashMap<String, QVRSourceData> mPreparsedSourceCache = new ConcurrentHashMap<>();

    /**
     * The settings accessors below read and write the shared QVRAppSettings. Only setTimeLineScale
     * and setEnablePreciseSnapshot also call saveAppSetting; the other setters change memory until
     * something saves.
     */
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
     * Returns true when the settings read throws, so events merge by default.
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
     * Default SharedPreferences need mContext; any exception, such as one from a missing context,
     * is printed and read as false.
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

    /**
     * apply() writes to disk asynchronously, while later reads see the new value at once.
     */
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
     * A missing key reads as true, meaning first launch, but an exception reads as false.
     * isFirstLaunchSingleView and isFirstLaunchFisheye follow the same rule.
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
     * Logs in with no UI. It builds a new station API for the server, gets a session from
     * acquireSession, then runs initQVRSource with that API, after which ti receives the fresh
     * source data. A null server, a failed login or the watchdog's null session leaves ti
     * uncalled.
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
                            // getInstance() is this same singleton, so the logged-in server
                            // becomes the active one here.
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
     * Builds a fresh station API for the server on each call.
     */
    public void acquireSession(QCL_Server server, TaskInterface ti) {
        QVRStationAPI qvrStationAPI = new QVRStationAPI(mContext, server);
        acquireSession(server, qvrStationAPI, ti);
    }

    /**
     * Uses a new result controller the caller never sees, so the reason for a failed login is not
     * available through this overload.
     */
    public void acquireSession(QCL_Server server, QVRStationAPI qvrStationAPI, TaskInterface ti) {
        acquireSession(server, qvrStationAPI, new QBW_CommandResultController(), ti);
    }

    /** Same, with the login's result controller, whose error code tells why a login failed. */
    public void acquireSession(QCL_Server server, QVRStationAPI qvrStationAPI,
                               QBW_CommandResultController commandResultController, TaskInterface ti) {
        // A null server returns at once and ti is never called.
        if (server != null) {
            try {
                // Guarantees exactly-once delivery to TaskInterface.
                final java.util.concurrent.atomic.AtomicBoolean delivered =
                        new java.util.concurrent.atomic.AtomicBoolean(false);
                // The watchdog and the result both run on the main looper, so delivery happens
                // there whichever arrives first.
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
                // Posted before the login work is queued, so a login that blocks past 35 s still
                // yields exactly one null delivery.
                mainHandler.postDelayed(watchdog, ACQUIRE_SESSION_WATCHDOG_MS);
                // The login blocks on network I/O, so it runs on the unbounded pool.
                FULL_TASK_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        QCL_Session session = null;
                        try {
                            // The session manager is a singleton; each call reconfigures it with
                            // this call's API before asking it for the session.
                            QBW_SessionManager.getSingletonObject().init(
                                    new QBW_SessionManagerConfiguration.Builder(mContext)
                                            .setAuthenticationAPI(qvrStationAPI)
                                            .setSupportRedirect(true)
                                            .build()
                            );
                            session = QBW_SessionManager.getSingletonObject().acquireSession(server, commandResultController);

                        } catch (Exception e) {
                            DebugLog.log(TAG + "acquireSession failed: " + e);
                        }
                        // After a successful login, the server's cached source JSON is parsed off
                        // the main thread and parked under the server's unique id; initQVRSource
                        // takes it and starts from it. A parse failure is ignored and leaves
                        // nothing parked.
                        if (null != session) {
                            try {
                                Object commandResultObj = server.getMetaData(QVRServiceManager.PREFS_SERVER_CACHE);
                                if (commandResultObj instanceof String) {
                                    String cResultStr = (String) commandResultObj;
                                    QVRSourceData cachedSource = QVRSourceData.formJsonString(cResultStr);
                                    if (cachedSource != null) {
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
                                // Cancels the pending watchdog; if the watchdog already ran, the
                                // compareAndSet below fails.
                                mainHandler.removeCallbacks(watchdog);
                                // The watchdog has already reported null to the caller. A late
                                // session with a non-empty sid is removed on the executor, so no
                                // session stays open that the caller never received.
                                if (!delivered.compareAndSet(false, true)) {
                                    if (finalSession != null && finalSession.getSid() != null && !finalSession.getSid().isEmpty()) {
                                        DebugLog.log(TAG + "acquireSession completed after watchdog — releasing late session");
                                        FULL_TASK_EXECUTOR.execute(() ->
                                                QBW_SessionManager.getSingletonObject()
                                                        .removeSession(finalSession));
                                    }
                                    return;
                                }
                                // First and only delivery: ti gets the session, or null when the
                                // login failed or threw.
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
     * Forwarded to the connection manager, which decides what background contexts do; this class
     * keeps no copy.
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


    public boolean isConnectAttemptAborted() { return mConnectAttemptAborted; }

    /**
     * Marks the current attempt aborted and broadcasts the aborted server id locally. With a null
     * context only the flag is set, and no receiver is told.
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

    /**
     * Clears the abort flag and returns a new generation number. A caller keeps it and checks
     * isLatestConnectAttempt when its result arrives: if attempts 1 and 2 both start, attempt 1's
     * late result sees 2 != 1 and can drop itself.
     */
    public int beginConnectAttempt() {
        clearConnectAttemptAborted();
        return mConnectAttempt.incrementAndGet();
    }

    public boolean isLatestConnectAttempt(int myGeneration) {
        return myGeneration == mConnectAttempt.get();
    }

    /**
     * Values outside 1.0 to FlexSeerBarViewV2.MAX_SCALE_MODE fall back to 1.0, and NaN fails both
     * comparisons and also becomes 1.0. A stored 0.5, for example, reads as 1.0.
     */
    public float getTimeLineScale() {
        float scale = getAppSetting().getTimeLineScale();
        if (!(scale >= 1.0f && scale <= FlexSeerBarViewV2.MAX_SCALE_MODE)) {
            scale = 1.0f;
        }
        return scale;
    }

    /**
     * Saved to storage at once, unlike most other settings.
     */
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

    /**
     * Precise mode applies only when the setting is on and the event time is positive; an event
     * time of 0 gives a plain wrapper for the server.
     */
    public StreamPreviewWrapper buildEventSnapshotWrapper(String serverUniqueID, long eventTimeMs) {
        StreamPreviewWrapper wrapper = new StreamPreviewWrapper(serverUniqueID);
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

    /**
     * Falls back to the app setting's display type when the key is missing or the read throws.
     */
    public int getMultiChannelDisplayType() {
        int mode;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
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

    /**
     * Writes under the same string as PREFS_MULTI_VIEW_DISPLAY_TYPE.
     */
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

    /**
     * Null ids return null before the connection manager is asked.
     */
    private ServerConnectionContext eventBufferContextFor(String serverUniqueID) {
        if (serverUniqueID == null) {
            return null;
        }
        return mConnectionManager.getContext(serverUniqueID);
    }

    private ServerConnectionContext activeEventBufferContext() {
        return mConnectionManager.getActiveContext();
    }
    /**
     * Check-then-create with no lock; the instance holds no state until setContext runs.
     */
    public static QVRServiceManager getInstance() {
        if (sInstance == null) {
            sInstance = new QVRServiceManager();
        }
        return sInstance;
    }

    /**
     * Static and lazy: before loadAppSetting has run, this returns a default-built settings
     * object, not the stored one.
     */
    public static QVRAppSettings getAppSetting() {
        if (mAppSetting == null) {
            mAppSetting = new QVRAppSettings();
        }
        return mAppSetting;
    }

    /**
     * Must run before most other calls, since preferences, assets, the server controller and
     * message strings all need mContext. Each call re-inits the server controller and reloads
     * settings from storage, dropping unsaved in-memory changes; the mode controller is created
     * only on the first call.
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
        // Null ids, and ids with no registered context, are refused and the active state is left
        // untouched.
        if (targetServerID == null) return false;
        ServerConnectionContext target = mConnectionManager.getContext(targetServerID);
        if (target == null) return false;

        // Already active: nothing is saved, restored, re-dispatched or re-queried.
        if (targetServerID.equals(mConnectionManager.getActiveServerID())) {
            return true;
        }

        ServerConnectionContext previous = mConnectionManager.getActiveContext();
        // The live fields go into the outgoing context first, since they may have changed since it
        // was last stored.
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
        // Throttle markers belong to the previous server; clearing them lets the target's health
        // and IVA queries start at once.
        mQueriesInFlight.clear();
        mConnectionManager.setActiveServer(targetServerID);
        // Swapping in a server ends any pending detach, so restoreDetachedActiveServer will not
        // act on it later.
        mDetachedActiveServerID = null;

        // The connected count may not change, but the mode is evaluated again for the new active
        // server.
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
                // 2 is EVENT_GROUP_CHANNEL_INFO_UPDATE, the finished-list event; the empty tag
                // matches what notifyChannelList sends.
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

    /**
     * True only when the active context is suspended and was connected when it was suspended; a
     * context that never connected does not count.
     */
    public boolean isActiveSuspended() {
        ServerConnectionContext ctx = mConnectionManager.getActiveContext();
        return ctx != null && ctx.isSuspended() && ctx.wasConnectedBeforeSuspend();
    }

    /**
     * Reconnect is turned off before the asynchronous disconnect, so the socket does not try to
     * come back; the contexts are then suspended as a group. resumeAllConnections reads mPangu
     * back from the active context.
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
        // The API is captured once, so a swap during the relogin does not change which server is
        // logged in again.
        final QVRStationAPI api = mQVRStationAPI;
        final Handler mainHandler =
                new Handler(Looper.getMainLooper());
        final AtomicBoolean callbackFired =
                new AtomicBoolean(false);

        if (api == null) {
            // Even with no API, the false result is posted to the main looper rather than called
            // in place.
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
        // 35 000 ms, the same wait as ACQUIRE_SESSION_WATCHDOG_MS.
        mainHandler.postDelayed(watchdog, 35_000L);

        FULL_TASK_EXECUTOR.execute(() -> {
            // Blocks on the network, hence the executor.
            boolean result = api.reacquireSession();
            DebugLog.log("[QVRServiceManager] reloginActiveServer -> " + result);
            mainHandler.post(() -> {
                mainHandler.removeCallbacks(watchdog);
                // Whichever of result and watchdog wins the compareAndSet is the only callback. If
                // the watchdog fires at 35 s and reacquireSession returns true at 40 s, the
                // callback gets false and never true.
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
        // The handler runs each revive on the main thread.
        Handler handler =
                new Handler(Looper.getMainLooper());
        for (ServerConnectionContext ctx : mConnectionManager.getAll()) {
            if (Objects.equals(ctx.getServerUniqueID(), excludeServerID)) continue;
            // Only contexts that have given up are retried; live ones are left as they are.
            if (!ctx.hasGivenUp()) continue;
            QVRStationAPI api = ctx.getStationAPI();
            FULL_TASK_EXECUTOR.execute(() -> {
                // With no API the relogin counts as failed, yet reviveIfGaveUp still runs
                // afterwards, whatever reloginOK is.
                boolean reloginOK = api != null && api.reacquireSession();
                DebugLog.log("[QVRServiceManager] retry relogin "
                        + ctx.getServerUniqueID() + " -> " + reloginOK);
                handler.post(() -> ctx.reviveIfGaveUp("retry"));
            });
        }
    }

    /**
     * Resumes every context with this as event receiver, then points mPangu at the active
     * context's pangu; with no active context, mPangu keeps its current value.
     */
    public void resumeAllConnections() {
        mConnectionManager.resumeAllForForeground(mContext, this);

        ServerConnectionContext active = mConnectionManager.getActiveContext();
        if (active != null) {
            mPangu = active.getPangu();
        }
    }

    /**
     * Forwards the app-foreground signal to every registered face NATS
     * coordinator, then starts face live for all connected servers.
     */
    public void onAppForeground() {
        // A copy of the values, since coordinators may be added or removed while this loop runs.
        List<FaceNatsCoordinator> handles = new ArrayList<>(mFaceNatsCoordinators.values());
        for (FaceNatsCoordinator coordinator : handles) {
            if (coordinator != null) coordinator.onAppForeground();
        }
        // Servers that already have a coordinator return early in startFaceLiveForServerOnce, so
        // only missing ones start.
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

    /** Folder of the snapshot files written by the snapshot task (cacheDir/snapshot), made on first use. */
    public String getSnapshotCache() {
        // mContext must be set. A failed mkdirs is not checked, so the path is returned either
        // way.
        File dir = new File(mContext.getCacheDir(), "snapshot");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /**
     * Replaces the in-memory settings with the stored ones.
     */
    public void loadAppSetting() {
        mAppSetting = QVRAppSettings.getAppSettings(mContext);
    }

    /**
     * Without a context nothing is written and the call does nothing.
     */
    public void saveAppSetting() {
        if (mContext != null) {
            QVRAppSettings.saveAppSettings(getAppSetting(), mContext);
        }
    }

    /**
     * The first group id for a listener wins: registering it again under another id keeps the
     * first one until unregisterListener removes it.
     */
    public void registerListener(QVRServiceManagerNotifyInterface listener, Integer groupid) {
        synchronized (mListenerList) {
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
        // The formatter uses the default locale and getTimeZone(), so under a Center login dates
        // show in the device's zone.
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
     * Falls back to getTimeZone() when the id is null or empty, the server is unknown, it has no
     * source data, or the lookup throws.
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
     * Example: with centerLoggedIn false and a source whose zone came from a type 96 reply, that
     * zone is returned; with centerLoggedIn true, or a null source, the device default is.
     */
    static TimeZone displayTimeZone(boolean centerLoggedIn, QVRSourceData source) {
        if (centerLoggedIn || source == null) {
            return TimeZone.getDefault();
        }
        return source.getTimeZone();
    }


    // load default view xml
    public void LoadViewInfo() {
        // Rebuilds the map from scratch: every asset under viewXML is read whole, parsed and
        // stored by its type. A file that fails to read or parse is skipped, and the others still
        // load.
        try {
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
                            // The asset path is kept so loadMatrixViewInfoByType can parse a fresh
                            // copy later.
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
     * Parses the type's asset again, so the caller gets its own object to change. An unknown type
     * makes getFileName throw on null, and the catch returns null.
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



    /**
     * Shows stored channels before the live list arrives. A missing, empty, unparseable or
     * zero-channel cache logs and returns without touching any state.
     */
    public void loadCachedChannelList(QCL_Server server) {
        try {
            if (server == null) {
                DebugLog.log("[QVRServiceManager] loadCachedChannelList: no server");
                return;
            }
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
                // An existing source is reused, so its other fields stay and only the channel list
                // is replaced.
                if (mSource == null) {
                    mSource = new QVRSourceData(server);
                }
                // Marks the preview and remembers its server, so initQVRSource can keep these
                // channels only if that same server logs in.
                mIsCachedData = true;
                mCachedPreviewServerID = server.getUniqueID();
                mSource.setChannelList(cachedChannels, false);
                // 1 is EVENT_GROUP_CHANNEL_INFO, the unfinished-list event. It goes out under the
                // active server id, whichever server the cache came from.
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

    /**
     * Makes server the active one: fresh or pre-parsed source data with the session, the station
     * API, and a new context registered and marked active. Returns false for a null server or any
     * exception.
     */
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
                    // Taken, not just read, so each stored parse is used at most once; when
                    // present it replaces the empty source built just above.
                    QVRSourceData prefetched = mPreparsedSourceCache.remove(server.getUniqueID());
                    if (prefetched != null) mSource = prefetched;
                } catch (Exception e) { e.printStackTrace(); }
                mSource.setSession(session);
                // Use the passed api when given, otherwise create one if none exists yet.
                if (api != null) {
                    // When no API is passed, an existing one is kept even if it belongs to another
                    // server; callers that switch servers pass their own.
                    mQVRStationAPI = api;
                } else if (mQVRStationAPI == null) {
                    mQVRStationAPI = new QVRStationAPI(mContext, server);
                }
                // Only restore preview channels if the preview was for THIS server.
                // If mCachedPreviewServerID is null or different, discard preview data.
                boolean previewMatchesThisServer = (mCachedPreviewServerID != null && mCachedPreviewServerID.equals(server.getUniqueID()));
                // Example: server A's cache was previewed and A logs in, so its 40 cached channels
                // stay on show. If B logs in instead, the preview is dropped and B starts with an
                // empty list.
                if (wasPreview && previewMatchesThisServer && preservedChannels != null && !preservedChannels.isEmpty()) {
                    mSource.setChannelList(preservedChannels, false);
                    mIsCachedData = true;
                } else if (wasPreview && !previewMatchesThisServer) {
                    mCachedPreviewServerID = null;
                }
                // Playback session ids map to earlier APIs; after a login they would send commands
                // through an API of the previous login.
                mPlaybackSessionApi.clear();

                String serverID = server.getUniqueID();
                // A new context is built on every call and stands for this login; addContext
                // registers it under the server id.
                ServerConnectionContext ctx = new ServerConnectionContext(serverID, server);
                ctx.setSourceData(mSource);
                ctx.setStationAPI(mQVRStationAPI);
                ctx.setSession(session);
                ctx.setCachedData(mIsCachedData);
                ctx.setEventReceiver(this);

                // Drop the previous active server's QPangu reference.
                synchronized (this) {
                    if (mConnectionManager.getActiveServerID() != null) {
                        // The new context gets its own pangu later, when DoPanguConnect calls
                        // createPangu.
                        mPangu = null;
                    }
                }

                mConnectionManager.addContext(ctx);
                mConnectionManager.setActiveServer(serverID);

                mDetachedActiveServerID = null;
                // Only logins with a session are remembered as last login and persisted; a null
                // session skips both.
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
        return false;
    }

    /**
     * 60 000 ms between starts of the same query class.
     */
    private static final long QUERY_THROTTLE_MS = 60_000L;


    /**
     * The active server answers from mSource, even if its context is disconnected, while other
     * servers answer only while connected. Null or empty ids give null.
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


    /**
     * Only the active source counts; a background server with a session still returns false here.
     */
    public boolean hasLoginSession(String serverID) {
        return mSource != null && mSource.isSameServer(serverID) && mSource.hasSession();
    }


    public boolean hasLiveInventory() {
        ServerConnectionContext active = mConnectionManager.getActiveContext();
        return active != null && active.hasLiveInventory();
    }


    /**
     * Center sessions never report cached data.
     */
    public boolean isCachedData() {
        if (CenterSessionStore.isLoggedIn()) {
            return false;
        }
        return mIsCachedData;
    }


    @Override
    public ArrayList<QVRChannelEntry> getChannelList() {
        // Under a Center login the list spans all autonomies; otherwise it is the active source's
        // list, or null without a source.
        if (CenterSessionStore.isLoggedIn()) {
            return CenterTopology.getAllChannelEntries();
        }
        return (mSource != null) ? mSource.getChannelList() : null;
    }

    /**
     * Looks only at the context; for the active server, that is the source initQVRSource or
     * swapToExistingContext last stored there.
     */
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
     * Empty string, not null, when no server is active.
     */
    public String getActiveServerID() {
        String id = mConnectionManager.getActiveServerID();
        return id != null ? id : "";
    }

    /**
     * Under a Center login the content server is the Center login server from the controller, so
     * remembered preferences land there.
     */
    private QCL_Server getContentServer() {
        CenterSession cSession = CenterSessionStore.get();
        if (CenterSessionStore.isLoggedIn() && cSession != null && cSession.getServerID() != null) {
            return (mServerController != null) ? mServerController.getServer(cSession.getServerID()) : null;
        }
        return getServer();
    }

    /**
     * Same choice as getContentServer, returning only the id; RememberToServer(key, value) writes
     * to this server.
     */
    public String getContentServerID() {
        CenterSession cSession = CenterSessionStore.get();
        if (CenterSessionStore.isLoggedIn() && cSession != null && cSession.getServerID() != null) {
            return cSession.getServerID();
        }
        QCL_Server server = getServer();
        return (server != null) ? server.getUniqueID() : null;
    }

    /**
     * True for a registered server that is not the active one; the active id, unknown ids and null
     * give false.
     */
    public boolean isBackgroundServer(String serverID) {
        return serverID != null && !serverID.equals(mConnectionManager.getActiveServerID())
                && mConnectionManager.getContext(serverID) != null;
    }

    public int getChannelCount() {
        ArrayList<QVRChannelEntry> channelList = getChannelList();
        return (channelList != null) ? channelList.size() : 0;
    }

    /**
     * A negative index passes the size check, then get throws and the catch returns null. Index 5
     * on a 3-channel list fails the check and also returns null.
     */
    public QVRChannelEntry getChannel(int channelIdx) {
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
        // Search order is the Center topology under a Center login, then the active source, then
        // every context's source, so a GUID on a background server is still found. Null or empty
        // GUIDs give null.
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

    /**
     * Only the named server's context is searched; unknown servers give null.
     */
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

    /**
     * A new list of the source map's values, in that map's order; under a Center login the
     * topology builds it.
     */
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
     * Never returns null: an unknown GUID or a missing source gives an empty QMatrixViewInfo.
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


    /**
     * Any Center login counts as connected; otherwise the active pangu's socket state decides.
     */
    public boolean isConnected() {
        try {
            if (CenterSessionStore.isLoggedIn()) return true;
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
     * Synchronized on this, like destoryPangu, so creation and teardown do not interleave. Without
     * an API nothing happens, and an existing pangu is torn down first, so the active slot never
     * holds two.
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
                // Bound to the active context, which also receives its events, so socket events
                // come back tagged with that server.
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


    /**
     * Reconnect is turned off before the asynchronous disconnect, then the active context drops
     * its reference as well.
     */
    public void destoryPangu() {
        synchronized (this) {
            if (mPangu == null) {
                return;
            }
            mPangu.setReconnect(false);
            mPangu.disconnectAsynchronously();
            mPangu = null;
            ServerConnectionContext active = mConnectionManager.getActiveContext();
            if (active != null) {
                active.setPangu(null);
            }
        }
    }


    /**
     * A Center inventory request goes out whenever a Center pangu exists, then the station path
     * runs if there is an API. With androidPlatForm false, a QueryChannelListTask reports back
     * through notifyChannelList; with true, the active pangu asks over its socket.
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
    /**
     * The queries below need both an API and a pangu, and return silently otherwise.
     */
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

    /**
     * The Center request is sent even when the station path below has nothing to do.
     */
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

    /**
     * Returns the pangu's request id, or "" when no API or pangu exists. Negative times are
     * clamped to 0 for both the log line and the query, so a startTime of -5 becomes 0.
     */
    public String queryLogs(long startTime, long endTime, int eventType) {
        if (mQVRStationAPI == null) {
            Log.e("queryLogs", "mQVRStationAPI is null");
            return "";
        }
        QPangu pangu = mPangu;
        if (pangu == null) {
            Log.e("queryLogs", "mPangu is null");
            return "";
        }

        SimpleDateFormat dateFormat = getSimpleDateFormatWithTimeZone("yyyy/MM/dd HH:mm:ss");
        DebugLog.log("[QNAP]---" + String.format("queryLogs(%d) With start time : %s end time %s", eventType, dateFormat.format(Math.max(startTime, 0L)), dateFormat.format(Math.max(endTime, 0L))));
        return pangu.queryLogs(Math.max(startTime, 0L), Math.max(endTime, 0L), eventType, QVREventEntry.getQueryFilter());
    }

    /**
     * Runs on the channel's own server pangu, so a background server's channel is queried there.
     */
    public String queryLogs(QVRChannelEntry channelEntry, long startTime, long endTime, int eventType, ArrayList<Integer>eventlevel) {

        QPangu pangu = panguForChannel(channelEntry);
        if (pangu == null) {
            return "";
        }

        SimpleDateFormat dateFormat = getSimpleDateFormatWithTimeZone("yyyy/MM/dd HH:mm:ss");
        DebugLog.log("[QNAP]---" + String.format("Channel %s queryLogs(%d) With start time : %s end time %s", channelEntry.getChannelName(), eventType, dateFormat.format(Math.max(startTime, 0L)), dateFormat.format(Math.max(endTime, 0L))));
        return pangu.queryLogs(channelEntry, Math.max(startTime, 0L), Math.max(endTime, 0L), eventType, eventlevel);
    }

    /**
     * Returns a Runnable that cancels delivery, or null when nothing started. With a Center login
     * the logs are fetched on the executor, up to 2000 entries, tagged with the Center server id
     * and posted to the main thread; a Center session without a server or token gets null results
     * at once.
     */
    public Runnable queryLogs(Map<String, String> queryParams,
                              QueryLogsTask.QueryLogsInterface callback) {
        if (CenterSessionStore.isLoggedIn()) {
            CenterSession cSession = CenterSessionStore.get();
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
            FULL_TASK_EXECUTOR.execute(() -> {
                ArrayList<QVREventEntry> logs = CenterLogApi.queryLogs(server, accessToken, queryParams, 2000);
                if (logs != null) {
                    String uniqueID = server.getUniqueID();
                    for (QVREventEntry e : logs) {
                        if (e != null) e.setSourceServerID(uniqueID);
                    }
                }
                new Handler(Looper.getMainLooper()).post(() -> {
                    // Cancelling only stops this delivery; by now the fetch itself has already
                    // run.
                    if (cancelled.get() || callback == null) return;
                    callback.notifyQueryLogs(null, logs);
                    callback.notifyTaskComplete(null);
                });
            });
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
        // The station path runs on the shared session dispatcher, and the task's own cancel is
        // returned.
        task.executeOn(SerialDispatcher.sharedSession());
        return task::cancel;
    }

    /**
     * A fresh random id ties together the replies of every autonomy queried for this range.
     */
    public void queryChannelTimeline(String channelGuid, long startTime, long endTime) {
        String requestId = UUID.randomUUID().toString();
        if (queryCenterChannelTimeline(channelGuid, startTime, endTime, requestId)) {
            return;
        }
        QPangu pangu = panguForChannel(getChannel(channelGuid));
        if (pangu != null) {
            pangu.queryChannelTimeline(channelGuid, startTime, endTime);
        }
    }

    /**
     * The caller supplies the id, so it can match the replies to its own request.
     */
    public void queryChannelTimeline(String channelGuid, long startTime, long endTime, String uuid) {
        if (queryCenterChannelTimeline(channelGuid, startTime, endTime, uuid)) {
            return;
        }
        QPangu pangu = panguForChannel(getChannel(channelGuid));
        if (pangu != null) {
            pangu.queryChannelTimeline(channelGuid, startTime, endTime, uuid);
        }
    }

    /**
     * Null when the channel has no owning autonomy or that autonomy has no pangu.
     */
    private CenterAutonomyPangu centerPanguForChannel(String channelGuid) {
        CenterAutonomy auto = CenterTopology.findAutonomyByChannelGuid(channelGuid);
        return auto == null ? null : CenterSessionStore.getAutonomyPangu(auto.autonomyId);
    }

    /**
     * Returns false only without a Center login. With one it always returns true, so the station
     * path is skipped even when the channel has no autonomy.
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
            // When the failover history is ready, the whole query runs again with the same request
            // id.
            CenterFailoverApi.ensureHistoryRange(cSession.server, auto.key(),
                    startTime, endTime,
                    () -> queryCenterChannelTimeline(channelGuid, startTime, endTime, requestId));
        }

        // Failover: query each spare's autonomy for the ranges it took over.
        for (CenterFailover.Takeover t : CenterFailover.takeoversOverlapping(auto.key(), startTime, endTime)) {
            // Each takeover that overlaps the range is asked too, so spans served by a spare show
            // up in the result.
            if (t.spare == null) continue;
            CenterAutonomyPangu spare = CenterSessionStore.getAutonomyPangu(t.spare.autonomyId);
            if (spare != null) {
                spare.queryChannelTimeline(channelGuid, startTime, endTime, requestId);
            }
        }
        return true;
    }

    /**
     * Under a Center login only the owning autonomy is asked; failover spares are not asked,
     * unlike the timeline query.
     */
    public void queryChannelRecDays(String channelGuid, long startTime, long endTime, int recType) {
        if (CenterSessionStore.isLoggedIn()) {
            CenterAutonomyPangu pangu = centerPanguForChannel(channelGuid);
            if (pangu == null) {
                return;
            }
            pangu.queryChannelRecDays(channelGuid, startTime, endTime, recType);
            return;
        }
        QPangu pangu = panguForChannel(getChannel(channelGuid));
        if (pangu == null) {
            return;
        }
        pangu.queryChannelRecDays(channelGuid, startTime, endTime, recType);
    }

    /**
     * Calls fn for each autonomy pangu; returns true under any Center login, even with none, so
     * callers skip the station path.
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
     * Example: last start 1000 with a throttle of 60 000 ms. At now 61 000 the gap is exactly 60
     * 000, so the query may start; at 60 999 it may not. A null last start always passes.
     */
    static boolean queryMayStart(Long lastStartedMs, long nowMs, long throttleMs) {
        return lastStartedMs == null || nowMs - lastStartedMs >= throttleMs;
    }

    /**
     * Stamps the start time on success. notifyTaskComplete removes the stamp when the task
     * finishes, so the throttle only holds back a query whose task has not reported back within 60
     * s.
     */
    private boolean beginQuery(Class<?> queryClass) {
        long now = SystemClock.elapsedRealtime();
        if (!queryMayStart(mQueriesInFlight.get(queryClass), now, QUERY_THROTTLE_MS)) {
            return false;
        }
        mQueriesInFlight.put(queryClass, now);
        return true;
    }

    /**
     * Throttled per class, so a second call within 60 s of an unfinished one is dropped.
     */
    public void queryIVAInfo() {
        if (mQVRStationAPI == null || !beginQuery(QueryIVAInfoTask.class)) {
            return;
        }
        new QueryIVAInfoTask(mQVRStationAPI, this).executeOn(SerialDispatcher.sharedSession());
    }

    /**
     * Without a Center login this is the active-server query; with one it targets the channel's
     * autonomy and is not throttled. No channel or no autonomy means no query.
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

    // ==================================================================
    //  Task query launchers
    // ==================================================================

    public void querySystemHealth() {
        // Each health query class has its own throttle entry, so these four do not hold each other
        // back.
        if (mQVRStationAPI == null) return;
        if (!beginQuery(QuerySystemHealthTask.class)) return;
        new QuerySystemHealthTask(mQVRStationAPI, this)
                .executeOn(SerialDispatcher.sharedSession());
    }

    public void queryDiskHealth() {
        if (mQVRStationAPI == null) return;
        if (!beginQuery(QueryDiskHealthTask.class)) return;
        new QueryDiskHealthTask(mQVRStationAPI, this)
                .executeOn(SerialDispatcher.sharedSession());
    }

    public void queryStorageHealth() {
        if (mQVRStationAPI == null) return;
        if (!beginQuery(QueryStorageHealthTask.class)) return;
        new QueryStorageHealthTask(mQVRStationAPI, this)
                .executeOn(SerialDispatcher.sharedSession());
    }

    public void queryQTSSystemInfo() {
        if (mQVRStationAPI == null) return;
        if (!beginQuery(QueryQTSSystemInfoTask.class)) return;
        new QueryQTSSystemInfoTask(mQVRStationAPI, this)
                .executeOn(SerialDispatcher.sharedSession());
    }

    // ==================================================================
    //  Share link
    // ==================================================================

    public void disableShareLink(String guid, boolean forceCloseChannel,
                                 DisableShareLinkTask.DisableShareLinkTaskInterface callback) {
        // The share-link calls below use the active server's API and return silently without one.
        if (mQVRStationAPI == null) return;
        new DisableShareLinkTask(mQVRStationAPI, guid, forceCloseChannel, callback)
                .executeOn(SerialDispatcher.sharedSession());
    }

    public void EnableShareLink(String guid, boolean multiChannel,
                                Map<String, String> oldShareLinkMap,
                                boolean shareAfterTaskEnd,
                                EnableShareLinkTask.EnableShareLinkTaskInterface callback) {
        if (mQVRStationAPI == null) return;
        EnableShareLinkTask t = new EnableShareLinkTask(mQVRStationAPI, guid, multiChannel,
                oldShareLinkMap, callback);
        t.setShareAfterTaskEnd(shareAfterTaskEnd);
        t.executeOn(SerialDispatcher.sharedSession());
    }

    public void queryShareLinkStatus(String guid, boolean autologout, String command,
                                     QueryShareLinkStatusTask.QueryShareLinkStatusInterface callback) {
        if (mQVRStationAPI == null) return;
        QueryShareLinkStatusTask t = new QueryShareLinkStatusTask(mQVRStationAPI, guid,
                autologout, callback);
        t.setCommand(command);
        t.executeOn(SerialDispatcher.sharedSession());
    }

    public void queryShareChannelGUIDList(
            QueryShareChannelGUIDListTask.QueryShareChannelGUIDListInterface callback) {
        if (mQVRStationAPI == null) return;
        new QueryShareChannelGUIDListTask(mQVRStationAPI, callback)
                .executeOn(SerialDispatcher.sharedSession());
    }

    // ==================================================================
    //  View info / matrix
    // ==================================================================

    public void patchViewInfo(QMatrixViewInfo info, QVRRequestCallback listener) {
        // listener gets the task's outcome; with no API it is never called.
        if (mQVRStationAPI == null) return;
        new PatchViewInfoTask(info, mQVRStationAPI, listener)
                .executeOn(SerialDispatcher.sharedSession());
    }

    // ==================================================================
    //  Face IVA
    //
    //  The face IVA subject name is resolved from the face IVA service
    //  list of the active server. See resolveFaceSubject() below.
    // ==================================================================

    /**
     * Query the face profile list of the active server. The listener
     * receives null when no station is connected.
     */
    public void queryFaceProfileList(QueryFaceProfileListTask.QueryFaceProfileListInterface listener) {
        // The only face call here that tells the listener when no station exists; the others
        // return silently. The subject comes from the active server's discovered services and may
        // be "".
        if (mQVRStationAPI == null) {
            if (listener != null) listener.notifyFaceProfileList(null);
            return;
        }
        new QueryFaceProfileListTask(
                resolveFaceSubject(), mQVRStationAPI, listener)
                .executeOn(SerialDispatcher.sharedSession());
    }

    /** Face profile single */
    public boolean queryFaceProfile(String profileId, QVRRequestCallback listener) {
        // Returns whether the request was queued.
        if (mQVRStationAPI == null) return false;
        new QueryFaceProfileTask(profileId, resolveFaceSubject(), mQVRStationAPI, listener)
                .executeOn(SerialDispatcher.sharedSession());
        return true;
    }

    /** Face profile activities */
    public void queryFaceProfileActivities(String profileId, QVRRequestCallback listener) {
        if (mQVRStationAPI == null) return;
        new QueryFaceProfileActivitiesTask(profileId, resolveFaceSubject(), mQVRStationAPI, listener)
                .executeOn(SerialDispatcher.sharedSession());
    }

    /** Runs the given action on a single face profile of the active server. */
    public void doFaceProfileAction(Map<String, Object> actionInfo, String profileId,
                                    String action, QVRRequestCallback listener) {
        if (mQVRStationAPI == null) return;
        new DoFaceProfileActionTask(actionInfo, profileId, action,
                resolveFaceSubject(), mQVRStationAPI, listener)
                .executeOn(SerialDispatcher.sharedSession());
    }

    /** Face group profiles */
    public void queryFaceProfileGroupList(QVRRequestCallback listener) {
        if (mQVRStationAPI == null) return;
        new QueryFaceProfileGroupsListTask(resolveFaceSubject(), mQVRStationAPI, listener)
                .executeOn(SerialDispatcher.sharedSession());
    }

    /** Face photo upload */
    public void uploadFacePhoto(String filePath, QVRRequestCallback listener) {
        if (mQVRStationAPI == null) return;
        new FacePhotoUploadTask(filePath, resolveFaceSubject(),
                mQVRStationAPI, listener)
                .executeOn(SerialDispatcher.sharedSession());
    }

    /** Null subject name -> "". */
    private static String faceSubj(String s) { return (s == null) ? "" : s; }

    /**
     * Resolves a center autonomy target for face requests addressed to a
     * server that has no station connection of its own.
     */
    private com.zendavel.qvr.center.CenterFaceProfileTarget centerTargetFor(String serverId) {
        // Null unless a Center session exists and serverId names an autonomy in its topology; the
        // result pairs the Center login server with that autonomy.
        if (serverId == null || serverId.isEmpty()) return null;
        if (!CenterSessionStore.isLoggedIn()) return null;
        com.zendavel.qvr.center.CenterAutonomy autonomy =
                CenterTopology.findAutonomyById(serverId);
        if (autonomy == null) return null;                 // no fallback to center
        com.zendavel.qvr.center.CenterSession session = CenterSessionStore.get();
        com.lanmetro.common.library.datastruct.QCL_Server centerServer =
                (session != null) ? session.server : null;
        if (centerServer == null) return null;             // defensive
        return new com.zendavel.qvr.center.CenterFaceProfileTarget(
                centerServer, autonomy);
    }

    /**
     * Tries the server's own station API first, then a Center autonomy with a null API. When
     * neither exists, only a log line is written and the listener is never called.
     */
    public void queryFaceProfileList(String serverId, String subjNameHint,
                                     QueryFaceProfileListTask.QueryFaceProfileListInterface listener) {
        QVRStationAPI api = getStationAPI(serverId);
        if (api != null) {
            com.lanmetro.debugtools.DebugLog.log("faceCRUD list target=" + serverId
                    + " subj=" + faceSubj(subjNameHint));
            new QueryFaceProfileListTask(faceSubj(subjNameHint), api, listener)
                    .executeOn(SerialDispatcher.sharedSession());
            return;
        }
        com.zendavel.qvr.center.CenterFaceProfileTarget t = centerTargetFor(serverId);
        if (t != null) {
            com.lanmetro.debugtools.DebugLog.log("faceCRUD list target=center:" + serverId
                    + " subj=" + faceSubj(subjNameHint));
            new QueryFaceProfileListTask(faceSubj(subjNameHint), null, listener)
                    .withCenter(t).executeOn(SerialDispatcher.sharedSession());
            return;
        }
        com.lanmetro.debugtools.DebugLog.log("faceCRUD list: no owning server for "
                + serverId + ", abort");
    }

    /**
     * Returns true when either route queued a request, false when neither applied.
     */
    public boolean queryFaceProfile(String serverId, String subjNameHint, String profileId,
                                    QVRRequestCallback listener) {
        QVRStationAPI api = getStationAPI(serverId);
        if (api != null) {
            com.lanmetro.debugtools.DebugLog.log("faceCRUD get target=" + serverId
                    + " subj=" + faceSubj(subjNameHint));
            new QueryFaceProfileTask(profileId, faceSubj(subjNameHint), api, listener)
                    .executeOn(SerialDispatcher.sharedSession());
            return true;
        }
        com.zendavel.qvr.center.CenterFaceProfileTarget t = centerTargetFor(serverId);
        if (t != null) {
            com.lanmetro.debugtools.DebugLog.log("faceCRUD get target=center:" + serverId
                    + " subj=" + faceSubj(subjNameHint));
            new QueryFaceProfileTask(profileId, faceSubj(subjNameHint), null, listener)
                    .withCenter(t).executeOn(SerialDispatcher.sharedSession());
            return true;
        }
        com.lanmetro.debugtools.DebugLog.log("faceCRUD get: no owning server for "
                + serverId + ", abort");
        return false;
    }

    public void queryFaceProfileActivities(String serverId, String subjNameHint,
                                           String profileId, QVRRequestCallback listener) {
        QVRStationAPI api = getStationAPI(serverId);
        if (api != null) {
            com.lanmetro.debugtools.DebugLog.log("faceCRUD activities target=" + serverId
                    + " subj=" + faceSubj(subjNameHint));
            new QueryFaceProfileActivitiesTask(profileId, faceSubj(subjNameHint), api, listener)
                    .executeOn(SerialDispatcher.sharedSession());
            return;
        }
        com.zendavel.qvr.center.CenterFaceProfileTarget t = centerTargetFor(serverId);
        if (t != null) {
            com.lanmetro.debugtools.DebugLog.log("faceCRUD activities target=center:"
                    + serverId + " subj=" + faceSubj(subjNameHint));
            new QueryFaceProfileActivitiesTask(profileId, faceSubj(subjNameHint), null, listener)
                    .withCenter(t).executeOn(SerialDispatcher.sharedSession());
            return;
        }
        com.lanmetro.debugtools.DebugLog.log("faceCRUD activities: no owning server for "
                + serverId + ", abort");
    }

    public void doFaceProfileAction(String serverId, String subjNameHint,
                                    Map<String, Object> actionInfo, String profileId,
                                    String action, QVRRequestCallback listener) {
        QVRStationAPI api = getStationAPI(serverId);
        if (api != null) {
            com.lanmetro.debugtools.DebugLog.log("faceCRUD action=" + action
                    + " target=" + serverId + " subj=" + faceSubj(subjNameHint));
            new DoFaceProfileActionTask(actionInfo, profileId, action,
                    faceSubj(subjNameHint), api, listener)
                    .executeOn(SerialDispatcher.sharedSession());
            return;
        }
        com.zendavel.qvr.center.CenterFaceProfileTarget t = centerTargetFor(serverId);
        if (t != null) {
            com.lanmetro.debugtools.DebugLog.log("faceCRUD action=" + action
                    + " target=center:" + serverId + " subj=" + faceSubj(subjNameHint));
            new DoFaceProfileActionTask(actionInfo, profileId, action,
                    faceSubj(subjNameHint), null, listener)
                    .withCenter(t).executeOn(SerialDispatcher.sharedSession());
            return;
        }
        com.lanmetro.debugtools.DebugLog.log("faceCRUD action=" + action
                + ": no owning server for " + serverId + ", abort");
    }

    public void queryFaceProfileGroupList(String serverId, String subjNameHint,
                                          QVRRequestCallback listener) {
        QVRStationAPI api = getStationAPI(serverId);
        if (api != null) {
            com.lanmetro.debugtools.DebugLog.log("faceCRUD groups target=" + serverId
                    + " subj=" + faceSubj(subjNameHint));
            new QueryFaceProfileGroupsListTask(faceSubj(subjNameHint), api, listener)
                    .executeOn(SerialDispatcher.sharedSession());
            return;
        }
        com.zendavel.qvr.center.CenterFaceProfileTarget t = centerTargetFor(serverId);
        if (t != null) {
            com.lanmetro.debugtools.DebugLog.log("faceCRUD groups target=center:" + serverId
                    + " subj=" + faceSubj(subjNameHint));
            new QueryFaceProfileGroupsListTask(faceSubj(subjNameHint), null, listener)
                    .withCenter(t).executeOn(SerialDispatcher.sharedSession());
            return;
        }
        com.lanmetro.debugtools.DebugLog.log("faceCRUD groups: no owning server for "
                + serverId + ", abort");
    }

    public void uploadFacePhoto(String serverId, String subjNameHint, String filePath,
                                QVRRequestCallback listener) {
        QVRStationAPI api = getStationAPI(serverId);
        if (api != null) {
            com.lanmetro.debugtools.DebugLog.log("faceCRUD upload target=" + serverId
                    + " subj=" + faceSubj(subjNameHint));
            new FacePhotoUploadTask(filePath, faceSubj(subjNameHint), api, listener)
                    .executeOn(SerialDispatcher.sharedSession());
            return;
        }
        com.zendavel.qvr.center.CenterFaceProfileTarget t = centerTargetFor(serverId);
        if (t != null) {
            com.lanmetro.debugtools.DebugLog.log("faceCRUD upload target=center:" + serverId
                    + " subj=" + faceSubj(subjNameHint));
            new FacePhotoUploadTask(filePath, faceSubj(subjNameHint), null, listener)
                    .withCenter(t).executeOn(SerialDispatcher.sharedSession());
            return;
        }
        com.lanmetro.debugtools.DebugLog.log("faceCRUD upload: no owning server for "
                + serverId + ", abort");
    }

    /**
     * Returns the first non-empty subjName among the face IVA services of
     * the active server, or "" when none has been discovered yet.
     */
    private String resolveFaceSubject() {
        // Takes the first service of the active server with a non-empty subject. Before the
        // coordinator has discovered services the list is empty and "" comes back; a Throwable
        // from the lookup is logged and also yields "".
        try {
            for (IvaService svc : getFaceServicesForActiveServer()) {
                if (svc == null) continue;
                if (svc.subjName == null || svc.subjName.isEmpty()) continue;
                return svc.subjName;
            }
        } catch (Throwable t) {
            com.lanmetro.debugtools.DebugLog.log("resolveFaceSubject: " + t);
        }
        // Empty string rather than null.
        com.lanmetro.debugtools.DebugLog.log(
                "resolveFaceSubject: no face IVA service discovered yet for active server");
        return "";
    }

    // ==================================================================
    //  User action logs
    //
    //  Only sent when isSupportUserActionLog() holds for the active
    //  server. Apart from two action ids, repeated entries are throttled.
    // ==================================================================

    public void PublishLogs(long actionId, String actionDesc, ArrayList<String> logData,
                            QVRRequestCallback listener) {
        // No API, or a server without user action log support, drops the entry silently.
        if (mQVRStationAPI == null || !isSupportUserActionLog()) return;

        long currentTime = System.currentTimeMillis();

        // These two action ids bypass the throttle; downloadExportFile sends the first one.
        if (actionId != 1073938433L && actionId != 1073938434L) {
            QCL_Server server = getServer();
            String name = server == null ? "" : server.getUsername();
            // Key example: user "ops", id 7 and description "open" give "ops 7-open". The English
            // locale keeps the digits ASCII.
            String key = String.format(Locale.ENGLISH, "%s %d-%s", name, actionId, actionDesc);
            // A key the throttle rejects is dropped, not queued.
            if (!mUserActionLogThrottle.accept(key, currentTime)) return;
        }

        // The same millisecond time that fed the throttle stamps the entry.
        new PublishLogsTask(actionId, currentTime, actionDesc, logData,
                mQVRStationAPI, listener)
                .executeOn(SerialDispatcher.sharedSession());
    }

    // ==================================================================
    //  Rule / schedule rule operations
    // ==================================================================

    public void queryRuleList(QueryRuleListTask.QueryRuleListInterface listener) {
        if (mQVRStationAPI == null) return;
        new QueryRuleListTask(mQVRStationAPI, listener)
                .executeOn(SerialDispatcher.sharedSession());
    }

    /**
     * Queues the same task that queryRuleOperationTask queues below.
     */
    public void queryRuleOperation(QueryRuleOperationTask.QueryRuleListInterface listener) {
        if (mQVRStationAPI == null) return;
        new QueryRuleOperationTask(mQVRStationAPI, listener)
                .executeOn(SerialDispatcher.sharedSession());
    }

    public void setRuleInfo(String ruleId, int startTime, int endTime,
                            boolean ruleEnabled, QVRRequestCallback listener) {
        if (mQVRStationAPI == null) return;
        new SetRuleInfoTask(mQVRStationAPI, ruleId, startTime, endTime, ruleEnabled, listener)
                .executeOn(SerialDispatcher.sharedSession());
    }

    public void queryRuleOperationTask(QueryRuleOperationTask.QueryRuleListInterface listener) {
        if (mQVRStationAPI == null) return;
        new QueryRuleOperationTask(mQVRStationAPI, listener)
                .executeOn(SerialDispatcher.sharedSession());
    }

    // ==================================================================
    //  AI
    // ==================================================================

    public void queryAiMetaData(Map<String, Object> data, QVRRequestCallback listener) {
        if (mQVRStationAPI == null) return;
        new QueryAiTask(mQVRStationAPI, data, listener)
                .executeOn(SerialDispatcher.sharedSession());
    }

    /**
     * The picture bytes go to the task as given.
     */
    public void queryAiPhoto(byte[] pictureData, String srcEnum, QVRRequestCallback listener) {
        if (mQVRStationAPI == null) return;
        new QueryAiPhotoTask(pictureData, srcEnum, mQVRStationAPI, listener)
                .executeOn(SerialDispatcher.sharedSession());
    }

    public void invokeIVACmd(String ivaCmd, String arg, String arg2,
                             Map<String, Object> arg3, QVRRequestCallback data) {
        if (mQVRStationAPI == null) return;
        new IVACmdTask(ivaCmd, arg, arg2, arg3, mQVRStationAPI, data)
                .executeOn(SerialDispatcher.sharedSession());
    }

    /**
     * Face result image URI for a given result id on the active server.
     */
    public String getFaceResultImageUri(String facePicGUID, String subName) {
        // Uses the active server only; no API gives "".
        QVRStationAPI api = mQVRStationAPI;
        if (api == null) return "";
        return api.getFaceResultImageUri(facePicGUID, subName);
    }

    /**
     * Per-server overload: targets a center autonomy in center mode,
     * else defers to the active server builder.
     */
    public String getFaceResultImageUri(String serverId, String facePicGUID,
                                        String subName) {
        // Picks a builder: for the Center login server's own id, the first face-capable sub; for
        // an autonomy id, that autonomy; otherwise the active server's station. A null serverId
        // goes straight to the active server.
        if (serverId != null) {
            com.zendavel.qvr.center.CenterSession session =
                    com.zendavel.qvr.center.CenterSessionStore.get();
            // center autonomies are keyed by uniqueId; the center is the login server
            if (session != null && session.server != null
                    && serverId.equals(session.server.getUniqueID())) {
                com.zendavel.qvr.center.CenterAutonomy cAuto =
                        pickFaceCapableAutonomy();
                if (cAuto != null)
                    return buildCenterFaceResultImageUri(cAuto, facePicGUID, subName);
            }
            com.zendavel.qvr.center.CenterAutonomy cAuto =
                    com.zendavel.qvr.center.CenterTopology.findAutonomyById(serverId);
            if (cAuto != null)
                return buildCenterFaceResultImageUri(cAuto, facePicGUID, subName);
        }
        return getFaceResultImageUri(facePicGUID, subName);
    }

    /** Result image URI on the autonomy's IVA channel. */
    private String buildCenterFaceResultImageUri(
            com.zendavel.qvr.center.CenterAutonomy autonomy, String resultId, String subName) {
        return buildCenterIvaCgiUri(autonomy,
                "act=get_result_image&result_id=" + (resultId == null ? "" : resultId), subName);
    }

    /** Shared open_ai iva channel builder for autonomy-targeted QTS image URIs. */
    private String buildCenterIvaCgiUri(
            com.zendavel.qvr.center.CenterAutonomy autonomy, String actionQuery, String subName) {
        // Returns "" without a Center session. The subject is URL-encoded, so "face task" becomes
        // "face+task"; the route then signs the path and query, and a null signature gives "".
        com.zendavel.qvr.center.CenterSession session = com.zendavel.qvr.center.CenterSessionStore.get();
        if (session == null || session.server == null) return "";
        com.zendavel.qvr.center.CenterAutonomyRoute route =
                com.zendavel.qvr.center.CenterStreamUrls.resolveRoute(session.server, autonomy);
        if (subName != null) {
            try { subName = java.net.URLEncoder.encode(subName, "UTF-8"); }
            catch (java.io.UnsupportedEncodingException e) { /* keep the unencoded value */ }
        } else subName = "";
        // Example query: act=get_result_image&result_id=r1&sub_name=s1.
        String q = actionQuery + "&sub_name=" + subName;
        String path = "/open_ai/qvr_ai_cgi/iva/cmd";
        String signed = route.cgiAuthed(path, q);
        return signed == null ? "" : signed;
    }

    /**
     * IVA profile image URI for a given profile id on the active server.
     */
    public String getIVAProfileImageUri(String facePicGUID, String subName, String postfix) {
        QVRStationAPI api = mQVRStationAPI;
        if (api == null) return "";
        return api.getIVAProfileImageUri(facePicGUID, subName, postfix);
    }

    /**
     * Per-server overload: in center mode the profile image URI is built
     * against the autonomy, else against the server's own station, and
     * finally against the active server.
     */
    public String getIVAProfileImageUri(String serverId, String facePicGUID,
                                        String subName, String postfix) {
        // Same order as getFaceResultImageUri, with one more step, the server's own station,
        // between the autonomy lookup and the active-server fallback.
        if (serverId != null) {
            // Center self is one of its own autonomies -> center route.
            com.zendavel.qvr.center.CenterSession session =
                    com.zendavel.qvr.center.CenterSessionStore.get();
            // center autonomies are keyed by uniqueId; the center is the login server
            if (session != null && session.server != null
                    && serverId.equals(session.server.getUniqueID())) {
                com.zendavel.qvr.center.CenterAutonomy self =
                        pickFaceCapableAutonomy();
                if (self != null)
                    return buildCenterFaceProfileImageUri(self, facePicGUID, subName);
            }
            com.zendavel.qvr.center.CenterAutonomy cAuto =
                    com.zendavel.qvr.center.CenterTopology.findAutonomyById(serverId);
            if (cAuto != null) {
                return buildCenterFaceProfileImageUri(cAuto, facePicGUID, subName);
            }
            QVRStationAPI perServer = getStationAPI(serverId);
            if (perServer != null) {
                return perServer.getIVAProfileImageUri(facePicGUID, subName, postfix);
            }
        }
        return getIVAProfileImageUri(facePicGUID, subName, postfix);
    }

    /** Profile image URI on the autonomy's IVA channel. */
    private String buildCenterFaceProfileImageUri(
            com.zendavel.qvr.center.CenterAutonomy autonomy,
            String profileId, String subName) {
        return buildCenterIvaCgiUri(autonomy,
                "act=get_profile_image&profile_id=" + (profileId == null ? "" : profileId), subName);
    }

    /**
     * Face Insight profile image URI on the active server.
     */
    public String getFaceInsightProfileImageUri(String facePicGUID, String subName) {
        QVRStationAPI api = mQVRStationAPI;
        if (api == null) return "";
        return api.getFaceInsightProfileImageUri(facePicGUID, subName);
    }

    // ==================================================================
    //  Face live start
    // ==================================================================

    /**
     * Kick off the face live stream for the active server only.
     * Convenience wrapper around {@link #startFaceLiveForServer(String)}.
     */
    public void startFaceLiveForActiveServer()
    {
        // A null active id is ignored by startFaceLiveForServer.
        startFaceLiveForServer(mConnectionManager.getActiveServerID());
    }

    /**
     * Start face live for the center when logged in to one, else for
     * every connected server.
     */
    public void startFaceLiveForAllConnectedServers()
    {
        // Under a Center login only the Center subs start; directly connected servers are not
        // started by this call.
        if (CenterSessionStore.isLoggedIn()) {
            startFaceLiveForCenter();
            return;
        }
        for (ServerConnectionContext ctx : mConnectionManager.getAllConnected()) {
            if (ctx == null) continue;
            startFaceLiveForServer(ctx.getServerUniqueID());
        }
    }

    /**
     * Start face live for the given server.
     */
    public void startFaceLiveForServer(String serverID)
    {
        // The lock keeps the check-then-put in startFaceLiveForServerOnce from running twice at
        // once for the same id.
        if (serverID == null || serverID.isEmpty())
            return;

        synchronized (mFaceLiveStartLock) {
            startFaceLiveForServerOnce(serverID);
        }
    }

    /**
     * Pairs a face service with the source id it came from.
     */
    public static final class FaceServiceRef {
        public final String serverId;
        public final IvaService service;

        public FaceServiceRef(String serverId, IvaService service) {
            this.serverId = serverId;
            this.service = service;
        }
    }
    /**
     * Cap on each source's face result buffer.
     */
    private static final int MAX_FACE_LIVE_BUFFER = 100;

    /**
     * Builds and starts one coordinator for a directly connected server, or hands an unknown id to
     * the Center startup. It needs an API, source data and a non-empty username; any missing one
     * returns with nothing registered.
     */
    private void startFaceLiveForServerOnce(String fixedServerID) {
        if (mFaceNatsCoordinators.containsKey(fixedServerID)) {
            return;
        }
        final String serverId = fixedServerID;
        ServerConnectionContext ctx = mConnectionManager.getContext(serverId);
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
        if (username.isEmpty()) return;

        FaceNatsClient natsClient = ctx.newFaceNats();
        SSLContext ssl = buildFaceNatsSslContext(serverId);

        // A one-slot holder lets the listener reach the coordinator, which does not yet exist when
        // the listener is built.
        final FaceNatsCoordinator[] holder = new FaceNatsCoordinator[1];
        holder[0] = new FaceNatsCoordinator(api, natsClient, ssl, new FaceNatsCoordinator.Listener() {
            @Override
            public void onFaceServicesUpdated(java.util.List<IvaService> faceServices) {
                // Drop events from a source that is no longer active.
                if (!isActiveFaceSource(serverId)) return;
                // Subscribe every discovered face task by its task id.
                FaceNatsCoordinator coordinator = holder[0];
                // Every discovered task is subscribed without overlay, then listeners receive the
                // whole list.
                if (coordinator != null) {
                    for (IvaService svc : faceServices) {
                        coordinator.subscribeFaceTask(svc.taskId(), false);
                    }
                }
                // 24576 is EVENT_GROUP_FACE_LIVE; the tag tells a service list from a result.
                dispatchToListeners(serverId, 24576, faceServices, "FACE_SERVICES");
            }

            @Override
            public void onFaceLiveResult(FaceLiveResult result) {
                // Ignore inactive sources and channels outside this server's authorized scope.
                if (!isActiveFaceSource(serverId)
                        || !FaceChannelScope.isChannelAuthorized(serverId, result.channelID)) return;
                // Results are stamped with their server, so merged buffers keep their origin.
                result.sourceServerID = serverId;
                // Results without an id are still dispatched but are not buffered.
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
        // Registered before the teardown hook is attached, so a teardown that fires at once finds
        // and removes it.
        mFaceNatsCoordinators.put(serverId, coordinator);

        // Start only if the teardown hook was attached and the context is still the current one.
        if (!ctx.attachFaceNatsTeardown(natsClient,
                () -> retireFaceLiveCoordinator(serverId, coordinator, false))
                || mConnectionManager.getContext(serverId) != ctx) {
            // A refused hook, or a context replaced meanwhile, retires this coordinator before it
            // ever starts.
            retireFaceLiveCoordinator(serverId, coordinator, false);
            return;
        }
        // Starts with this context's source data and the server's username.
        coordinator.start(source, username);
    }

    // ===== Center-routed face NATS =====

    /**
     * Starts face live for every face-capable Center sub.
     */
    public void startFaceLiveForCenter() {
        // Needs a Center session with a server; each face-capable sub is then started on its own.
        CenterSession cs = CenterSessionStore.get();
        if (cs == null || cs.server == null) return;
        for (String key : CenterTopology.getFaceCapableSubIds()) {
            startFaceLiveForCenterSub(key);
        }
    }

    /**
     * Returns early when the sub is unknown, lacks face recognition, already has a coordinator or
     * is already being set up. The reservation is released when the background setup ends, whether
     * it succeeded or not.
     */
    private void startFaceLiveForCenterSub(String autonomyId) {
        CenterSession cs = CenterSessionStore.get();
        if (cs == null || cs.server == null) return;
        final CenterAutonomy autonomy = CenterTopology.findAutonomyById(autonomyId);
        if (autonomy == null) return;
        CenterTopology.FaceServiceCapability fc = CenterTopology.getFaceMetadata(autonomyId);
        if (!fc.hasFaceRecognition) return;
        if (mFaceNatsCoordinators.containsKey(autonomyId)) return;
        if (!mFaceNatsReserving.add(autonomyId)) return;  // another connect in flight

        final QCL_Server server = cs.server;
        // Null credentials become "", which ensureSubOAuthToken treats as no credentials.
        final String username = server.getUsername() != null ? server.getUsername() : "";
        final String password = server.getPassword() != null ? server.getPassword() : "";
        final Context context = mContext;

        // Token fetch and login block, so run them serially off the caller's thread.
        FACE_COORDINATOR_EXECUTOR.execute(() -> {
            try {
                wireCenterSubCoordinator(autonomyId, server, autonomy, fc, username, password, context);
            } finally {
                mFaceNatsReserving.remove(autonomyId);
            }
        });
    }

    /** Runs off the caller's thread: resolve the sub's NATS token, then start a coordinator. */
    private void wireCenterSubCoordinator(final String autonomyId, final QCL_Server server,
                                          final CenterAutonomy autonomy,
                                          CenterTopology.FaceServiceCapability fc,
                                          String username, String password, Context context) {

        // The sub token may be null; it is still passed on to the NATS token fetch.
        String subToken = ensureSubOAuthToken(context, server, autonomy, autonomyId, username, password);

        boolean directByOwnAddr = CenterFaceNats.subHasOwnAddress(server, autonomy);
        boolean proxyAvailable = CenterStreamUrls.isAutonomyProxyApplicable(server);
        CenterEndpointOrigin natsOrigin = null;
        String natsToken = null;
        // A sub with its own address tries direct first and proxy second, if proxies apply.
        // Otherwise one attempt is made, through the proxy when it applies and directly when it
        // does not.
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
        // No token by any route: nothing is registered, and the caller's finally releases the
        // reservation.
        if (natsToken == null) {
            Log.w("[QVRServiceManager] ", "Center face NATS: token fetch failed for " + autonomyId
                    + " (ownAddr=" + directByOwnAddr + ")");
            return;
        }

        NatsConnectInfo coordInfo = null;
        SSLContext coordCtx = null;
        // Direct origin prefers a WebSocket with its own trust context; without one it tries plain
        // direct TCP with no custom SSL context.
        if (natsOrigin == CenterEndpointOrigin.DIRECT) {
            coordInfo = CenterFaceNats.directWebSocket(server, autonomy, fc.natsWebsocketPath, natsToken);
            if (coordInfo != null) {
                coordCtx = buildFaceNatsSslContext(CenterAutonomy.trustKey(server, autonomy, CenterEndpointOrigin.DIRECT));
            } else {
                // No direct WebSocket endpoint: fall back to direct TCP without a custom SSL context.
                NatsConnectInfo tcp = CenterFaceNats.directTcp(autonomy, natsToken);
                if (tcp != null) {
                    coordInfo = tcp;
                    coordCtx = null;
                }
            }
        }
        // A route that gave no connect info ends at the Center proxy WebSocket, trusted with the
        // Center server's key.
        if (coordInfo == null) {
            // Fall back to the Center proxy WebSocket.
            coordInfo = CenterFaceNats.proxyWebSocket(server, autonomy, fc.natsWebsocketPath, natsToken);
            coordCtx = buildFaceNatsSslContext(server.getUniqueID());
        }
        final NatsConnectInfo finalCoordInfo = coordInfo;
        final SSLContext finalCoordCtx = coordCtx;
        // Proxy endpoint the coordinator can fall back to.
        final String finalNatsToken = natsToken;
        // Each call builds a new proxy attempt from the same token, so the coordinator can switch
        // to the proxy after a direct failure.
        FaceNatsCoordinator.ProxyFallbackSupplier natsProxyRefresh = () -> new FaceNatsCoordinator.ProxyAttempt(
                CenterFaceNats.proxyWebSocket(server, autonomy, fc.natsWebsocketPath, finalNatsToken),
                buildFaceNatsSslContext(server.getUniqueID()));
        // Client named after the autonomy id.
        final FaceNatsClient natsClient = new FaceNatsClient("center-" + autonomyId);
        final FaceNatsCoordinator[] holder = new FaceNatsCoordinator[1];
        // No station API: Center coordinators get connect info and the proxy supplier instead.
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
                // Center face events go out under the active server id, or the Center server id,
                // not the autonomy id.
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
        // Registered before start, as in the direct path, so a connect failure can retire it.
        mFaceNatsCoordinators.put(autonomyId, coord);
        // No username is passed; the connect info already holds the token.
        coord.start(finalCoordInfo, null);
    }

    /** Autonomy's own token → cached sub token → fresh OAuth login. Null on failure. */
    private String ensureSubOAuthToken(Context context, QCL_Server server, CenterAutonomy autonomy,
                                       String autonomyId, String username, String password) {
        // Order: the autonomy's own token, then a cached sub token, then a fresh login with the
        // Center credentials. Empty credentials or a failed login give null, and a fresh token is
        // cached for next time.
        if (autonomy.qneToken != null && !autonomy.qneToken.isEmpty()) return autonomy.qneToken;
        com.zendavel.qvr.center.SubOAuthApi.TokenPair cached = CenterTopology.getSubToken(autonomyId);
        if (cached != null) return cached.accessToken;
        if (username.isEmpty() || password.isEmpty()) return null;
        com.zendavel.qvr.center.SubOAuthApi.TokenPair minted = com.zendavel.qvr.center.SubOAuthApi.login(context, server, autonomy, username, password);
        if (minted == null) return null;
        CenterTopology.setSubToken(autonomyId, minted);
        return minted.accessToken;
    }

    /** Center dispatch id: the active server id, else the Center server's uniqueID. */
    private String centerDispatchId() {
        // Active server id when one exists, else the Center server's id, else "".
        String active = mConnectionManager.getActiveServerID();
        if (active != null) return active;
        CenterSession cs = CenterSessionStore.get();
        return (cs != null && cs.server != null && cs.server.getUniqueID() != null)
                ? cs.server.getUniqueID() : "";
    }

    /** First face-capable Center sub's autonomy, or null. */
    private CenterAutonomy pickFaceCapableAutonomy() {
        // Returns the first sub, in getFaceCapableSubIds order, that resolves to an autonomy.
        for (String key : CenterTopology.getFaceCapableSubIds()) {
            CenterAutonomy a = CenterTopology.findAutonomyById(key);
            if (a != null) return a;
        }
        return null;
    }

    /** SSL for the coordinator's WebSocket(S) NATS, delegated to CenterTrust. */
    private SSLContext buildFaceNatsSslContext(String serverId) {
        // Trust is looked up per server id or trust key, with the context built from mContext.
        return com.zendavel.qvr.center.CenterTrust.buildWsContext(mContext, serverId);
    }

    /**
     * putIfAbsent settles a race between two threads creating the list: the loser adopts the
     * winner's list. Results are pushed at the head and the tail trimmed, so the 101st result
     * drops the oldest.
     */
    private void appendFaceLiveBuffer(String serverId, FaceLiveResult r) {
        java.util.LinkedList<FaceLiveResult> buf = mFaceLiveBuffer.get(serverId);
        if (buf == null) {
            buf = new java.util.LinkedList<>();
            java.util.LinkedList<FaceLiveResult> existing =
                    mFaceLiveBuffer.putIfAbsent(serverId, buf);
            if (existing != null) buf = existing;
        }
        synchronized (buf) {
            buf.addFirst(r);
            while (buf.size() > MAX_FACE_LIVE_BUFFER) buf.removeLast();
        }
    }

    /** Cross-server snapshot of buffered results; inactive source ids are excluded. */
    public java.util.List<FaceLiveResult> getAllBufferedFaceResults() {
        // Each list is copied under its own lock, then all are sorted newest first by time.
        java.util.List<FaceLiveResult> all = new java.util.ArrayList<>();
        for (java.util.Map.Entry<String, java.util.LinkedList<FaceLiveResult>> e : mFaceLiveBuffer.entrySet()) {
            if (e.getValue() == null || !isActiveFaceSource(e.getKey())) continue;
            synchronized (e.getValue()) { all.addAll(e.getValue()); }
        }
        // newest first
        java.util.Collections.sort(all, (a, b) -> Long.compare(b.time, a.time));
        return all;
    }

    /**
     * A source counts while it has a context, or while a Center session has an autonomy with that
     * id; results and services of anything else are hidden.
     */
    private boolean isActiveFaceSource(String serverId) {
        if (serverId == null || serverId.isEmpty()) return false;
        if (mConnectionManager.getContext(serverId) != null) return true;
        return com.zendavel.qvr.center.CenterSessionStore.isLoggedIn()
                && CenterTopology.findAutonomyById(serverId) != null;
    }

    /** Stop only the exact coordinator instance that observed the failure. */
    private void retireFaceLiveCoordinator(String serverId, FaceNatsCoordinator coordinator,
                                           boolean clearBuffer) {
        // remove(key, value) drops the entry only while it still maps to this instance, so a late
        // failure from a replaced coordinator leaves the newer one in place. The buffer is cleared
        // only on that match and when asked; stop runs either way.
        if (coordinator == null) return;
        if (mFaceNatsCoordinators.remove(serverId, coordinator) && clearBuffer) {
            mFaceLiveBuffer.remove(serverId);
        }
        try {
            coordinator.stop();
        } catch (Exception ignored) {
        }
    }

    /** Tears down the coordinator when a server disconnects / is removed. */
    public void stopFaceLiveForServer(String serverID) {
        // Removes whichever coordinator is registered, stops it and drops the buffer; stop
        // failures are ignored.
        if (serverID == null) {
            return;
        }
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
        // A copy of the keys, since stopFaceLiveForServer removes entries during the loop.
        for (String id : new java.util.ArrayList<>(mFaceNatsCoordinators.keySet())) {
            stopFaceLiveForServer(id);
        }
        // Buffers without a coordinator are cleared too.
        mFaceLiveBuffer.clear();
    }

    /**
     * Ids without a connection context are Center subs or leftovers; those are stopped, while
     * direct servers keep running.
     */
    public void stopCenterFaceLive() {
        for (String id : new java.util.ArrayList<>(mFaceNatsCoordinators.keySet())) {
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

    /**
     * An empty list, never null, for null or unknown ids.
     */
    public java.util.List<IvaService> getFaceServicesForServer(String serverID) {
        if (serverID == null) return java.util.Collections.emptyList();
        FaceNatsCoordinator c = mFaceNatsCoordinators.get(serverID);
        return c != null ? c.getFaceServices() : java.util.Collections.emptyList();
    }

    /** All IVA services of active sources, one per subject name. */
    public List<IvaService> getAllIvaServices() {
        // All services, face or not, of active sources; the first service seen per subject is
        // kept, and later ones with the same subject are skipped.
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

    /**
     * Filtered from the subject-deduplicated list, so two servers with one subject yield one
     * entry.
     */
    public List<IvaService> getAllFaceServices() {
        List<IvaService> faceServices = new ArrayList<>();
        for (IvaService svc : getAllIvaServices()) {
            if (svc.isFaceRecognition()) {
                faceServices.add(svc);
            }
        }
        return faceServices;
    }

    /**
     * Pairs of provider id and subject from all face services go to FaceSubjectResolver; a null or
     * empty provider id gives "".
     */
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
        // Keyed by server id plus subject, so the same subject on two servers stays as two refs.
        Map<String, FaceServiceRef> refs = new LinkedHashMap<>();
        for (Map.Entry<String, FaceNatsCoordinator> e : mFaceNatsCoordinators.entrySet()) {
            String serverId = e.getKey();
            if (e.getValue() == null || !isActiveFaceSource(serverId)) continue;
            for (IvaService svc : e.getValue().getFaceServices()) {
                if (svc != null && svc.subjName != null && !svc.subjName.isEmpty()) {
                    // The NUL separator keeps ("a", "bc") and ("ab", "c") apart.
                    String key = serverId + "\0" + svc.subjName;
                    if (!refs.containsKey(key)) {
                        refs.put(key, new FaceServiceRef(serverId, svc));
                    }
                }
            }
        }
        return new ArrayList<>(refs.values());
    }

    /**
     * True when any active source's face services hold at least one face task.
     */
    public boolean hasAnyDiscoveredFaceTask() {
        for (Map.Entry<String, FaceNatsCoordinator> e : mFaceNatsCoordinators.entrySet()) {
            if (e.getValue() != null && isActiveFaceSource(e.getKey())
                    && IvaService.hasFaceTask(e.getValue().getFaceServices())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A face-capable Center sub counts under a Center login; otherwise only connected contexts are
     * checked.
     */
    public boolean hasAnyFaceCapableServer() {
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

    /**
     * Handles for connected, face-capable contexts that have an API and a non-empty server id.
     */
    public List<MultiServerFaceSearchCoordinator.ServerHandle> getFaceCapableServerHandles() {
        List<MultiServerFaceSearchCoordinator.ServerHandle> handles = new ArrayList<>();
        for (ServerConnectionContext ctx : mConnectionManager.getAllConnected()) {
            if (ctx == null || !ctx.isSupportFaceRecognition()) continue;
            QVRStationAPI api = ctx.getStationAPI();
            if (api == null) continue;
            String uniqueID = ctx.getServer() != null ? ctx.getServer().getUniqueID() : "";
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
        if (mQVRStationAPI == null) return;
        new QuerySmartSearchTask(mQVRStationAPI, callback).executeOn(SerialDispatcher.sharedSession());
    }

    /** Routes through the channel's Center sub when logged in to Center, else the station API. */
    public void querySmartSearchTask(String channelId, QVRRequestCallback callback) {
        // Under a Center login the task targets the channel's autonomy.
        if (!CenterSessionStore.isLoggedIn()) {
            querySmartSearchTask(callback);
            return;
        }
        QuerySmartSearchTask.onCenterSub(CenterSourceData.autonomyKeyForChannel(channelId), callback)
                .executeOn(SerialDispatcher.sharedSession());
    }

    /**
     * Built only for contexts already found face-capable, so it reports support unconditionally.
     */
    private static final class ServerContextHandle implements MultiServerFaceSearchCoordinator.ServerHandle {
        private final String mId;
        private final QVRStationAPI mApi;

        ServerContextHandle(String id, QVRStationAPI api) {
            mId = id;
            mApi = api;
        }
        @Override public String serverIdentifier() { return mId; }
        @Override public boolean isSupportFaceRecognition() { return true; }
        @Override public QVRStationAPI stationAPI() { return mApi; }
    }

    // ---- Smart search ----

    public void DoSmartSearchAction(String searchID, String action, QVRRequestCallback callback) {
        // Center (sub) mode: route the round-trip to the search owner's sub.
        if (com.zendavel.qvr.center.CenterSessionStore.isLoggedIn()) {
            // Under a Center login the request goes to the autonomy that owns the search, even
            // without an active API.
            String ownerKey = com.zendavel.qvr.center.CenterSourceData.findSmartSearchOwner(searchID);
            DoSmartSearchActionTask.onCenterSub(ownerKey, callback, searchID, action)
                    .executeOn(SerialDispatcher.sharedSession());
            return;
        }
        if(mQVRStationAPI == null){
            return;
        }
        new DoSmartSearchActionTask(mQVRStationAPI, callback, searchID, action)
                .executeOn(SerialDispatcher.sharedSession());
    }

    public void createSmartSearchTask(QVRRequestCallback callback, String smartSearchJobJSDN){
        if(mQVRStationAPI == null){
            return;
        }
        new CreateSmartSearchResultTask(mQVRStationAPI, callback, smartSearchJobJSDN).executeOn(SerialDispatcher.sharedSession());
    }

    /** Autonomy-aware overload for Center (sub) mode. */
    public void createSmartSearchTask(QVRRequestCallback callback, String smartSearchJobJSDN, String channelGuid){
        // Outside Center mode the channel is ignored and the active server's API is used.
        if (!com.zendavel.qvr.center.CenterSessionStore.isLoggedIn()) {
            createSmartSearchTask(callback, smartSearchJobJSDN);
            return;
        }
        String autonomyKey = com.zendavel.qvr.center.CenterSourceData.autonomyKeyForChannel(channelGuid);
        CreateSmartSearchResultTask.onCenterSub(autonomyKey, callback, smartSearchJobJSDN)
                .executeOn(SerialDispatcher.sharedSession());
    }

    /**
     * Both paths run through execute(), not the shared dispatcher. Outside Center mode the API is
     * the channel's server's, falling back to the active API; no channel gives the active API.
     */
    public void querySmartSearchResult(QVRChannelEntry entry, QVRRequestCallback callback, String serverId){
        if (com.zendavel.qvr.center.CenterSessionStore.isLoggedIn()) {
            String autonomyKey = entry != null
                    ? com.zendavel.qvr.center.CenterSourceData.autonomyKeyForChannel(entry.getGUID())
                    : null;
            QuerySmartSearchResultTask.onCenterSub(autonomyKey, callback, serverId).execute();
            return;
        }
        QVRStationAPI api = getQVRStationAPI(entry != null ? entry.getParentServerUID() : null);
        new QuerySmartSearchResultTask(api, callback, serverId).execute();
    }

    // ---- Login QID ----

    public void queryLoginQID(QVRRequestCallback callback, int delay){
        if(mQVRStationAPI == null){
            return;
        }
        new QueryLoginQIDTask(mQVRStationAPI, callback, delay)
                .executeOn(SerialDispatcher.sharedSession());
    }

    // ---- License activation ----

    public void activateLicense(String key){
        // The task reports back to this, and notifyTaskComplete dispatches it under the license
        // activation group.
        if(mQVRStationAPI == null){
            return;
        }
        ActivateLicenseTask task = new ActivateLicenseTask(mContext, mQVRStationAPI, this);
        task.setKey(key);
        task.executeOn(SerialDispatcher.sharedSession());
    }

    // ---- Export ----

    public DownloadExportFileTask downloadExportFile(String serverId, String channelGUID, int channelCode, long startTime, long endTime,
                                                     IQtsHttpTransferedProgressListener progressListener, QVRRequestCallback callback){
        return downloadExportFile(serverId, channelGUID, channelCode, startTime, endTime, progressListener, callback, null);
    }

    public DownloadExportFileTask downloadExportFile(String serverId, String channelGUID, int channelCode, long startTime, long endTime,
                                                     IQtsHttpTransferedProgressListener progressListener, QVRRequestCallback callback,
                                                     ExportByteProgress exportByteProgress){
        // Center mode: no station API is passed, and the task is built from the server id and
        // channel alone.
        if (com.zendavel.qvr.center.CenterSessionStore.isLoggedIn()) {
            DownloadExportFileTask task = new DownloadExportFileTask(
                    mContext, null, serverId, channelGUID, channelCode,
                    startTime, endTime, progressListener, callback, exportByteProgress);
            task.execute();
            return task;
        }
        // Outside Center mode an active API is required, but the export itself uses the channel's
        // server API.
        if(mQVRStationAPI == null) {
            return null;
        }
        DownloadExportFileTask task = new DownloadExportFileTask(mContext, apiForChannel(getChannel(channelGUID)),
                serverId, channelGUID, channelCode, startTime, endTime, progressListener, callback, exportByteProgress);
        task.execute();
        // Publish Logs
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ArrayList<String> mArrayList = new ArrayList<>();
        mArrayList.add(getServer().getUsername());
        // The channel label is its order plus one, then the name: order 0 with name "Gate" gives
        // "1.Gate".
        mArrayList.add(String.format(Locale.getDefault(),"%d.%s", getChannel(channelGUID).getChannelOrder()+1,getChannel(channelGUID).getChannelName()));
        mArrayList.add(dateFormat.format(startTime));
        mArrayList.add(dateFormat.format(endTime));
        // Reports the export as a user action with the channel GUID as description; this id
        // bypasses the throttle.
        PublishLogs(1073938433L, getChannel(channelGUID).getGUID(), mArrayList, this);
        return task;
    }

    // ---- Emap ----

    public void getEmapImageUri(String channelGUID, String imageHash, GetEmapImageUriTask.GetEmapImageUriTaskInterface callback){
        // With a Center session and token, the id is used as the emap id in the Center URL and the
        // image is cached on disk; otherwise the active station's task handles it.
        CenterSession currentCenterSession = CenterSessionStore.get();
        if (currentCenterSession != null && currentCenterSession.server != null
                && currentCenterSession.getAccessToken() != null) {
            final CenterSession centerSession = currentCenterSession;
            final String capEmapGuid = channelGUID;
            final String capEmapHash = imageHash;
            final GetEmapImageUriTask.GetEmapImageUriTaskInterface capEmapCb = callback;
            // A cached file for this (guid, hash) is handed back as a file:// URI.
            File emapCacheFile = centerEmapCacheFile(channelGUID, imageHash);
            // A cached file for a known hash is reused without a request; the callback still runs
            // on the main thread.
            if (canReuseCachedEmap(imageHash, emapCacheFile.length())) {
                final String capEmapCachedUri = Uri.fromFile(emapCacheFile).toString();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override public void run() {
                        if (capEmapCb != null) {
                            capEmapCb.notifyGetEmapImageUri(capEmapGuid, capEmapCachedUri);
                        }
                    }
                });
                return;
            }
            // Blocking fetch, so it runs on the unbounded pool.
            FULL_TASK_EXECUTOR.execute(new Runnable() {
                @Override public void run() {
                    fetchCenterEmapToCache(centerSession, capEmapGuid, capEmapHash, capEmapCb);
                }
            });
            return;
        }
        if (mQVRStationAPI == null) return;
        new GetEmapImageUriTask(channelGUID, imageHash, mQVRStationAPI, callback)
                .executeOn(SerialDispatcher.sharedSession());
    }

    /**
     * For a non-active server the task runs with that server's API, or with a null API when it has
     * no valid session. The active server, and null ids, take the path above.
     */
    public void getEmapImageUri(String serverId, String channelGUID, String imageHash, GetEmapImageUriTask.GetEmapImageUriTaskInterface callback){
        // A server other than the active one fetches through its own connection.
        if (serverId != null && !serverId.equals(getActiveServerID())) {
            ServerConnectionContext serverContext = getServerContext(serverId);
            QCL_Session session = serverContext != null ? serverContext.getSession() : null;
            QVRStationAPI api = session != null && session.isValid() ? serverContext.getStationAPI() : null;
            new GetEmapImageUriTask(channelGUID, imageHash, api, callback)
                    .executeOn(SerialDispatcher.sharedSession());
            return;
        }
        getEmapImageUri(channelGUID, imageHash, callback);
    }

    /** Per-(guid, hash) emap cache file. */
    File centerEmapCacheFile(String channelGUID, String imageHash) {
        // Example: GUID e1 and hash ab give emap_e1_ab.bin in the cache folder; an empty hash
        // gives emap_e1_0.bin.
        String safeHash = (imageHash == null || imageHash.isEmpty()) ? "0" : imageHash;
        return new File(mContext.getCacheDir(), "emap_" + channelGUID + "_" + safeHash + ".bin");
    }

    /** Reuse requires a non-empty hash and a populated cached file. */
    static boolean canReuseCachedEmap(String imageHash, long cachedFileLength) {
        // Example: hash ab with length 2048 is reused. A null or empty hash never is, and neither
        // is a length of 0, which File.length also returns for a missing file.
        return imageHash != null && !imageHash.isEmpty() && cachedFileLength > 0;
    }

    private void fetchCenterEmapToCache(CenterSession session,
                                        String channelGUID, String imageHash,
                                        GetEmapImageUriTask.GetEmapImageUriTaskInterface callback) {
        // Fetches with the Center token, writes the body to the per-(guid, hash) file and posts a
        // file URI, or "" on any failure, to the main thread.
        String finalUri;
        try {
            String masterHost = com.zendavel.qvr.center.CenterStreamUrls.resolveCenterHostUrl(session.server);
            // The token goes both in the query string and in the Authorization header.
            String authToken = "QNAP_JWS " + session.getAccessToken();
            String qsAuthEncoded = java.net.URLEncoder.encode(authToken, "UTF-8")
                    // URLEncoder encodes spaces as `+`; use `%20` instead.
                    .replace("+", "%20");
            // Without a hash, the current time in hex serves as the request id.
            String requestId = (imageHash == null || imageHash.isEmpty())
                    ? Long.toHexString(System.currentTimeMillis()) : imageHash;
            String reqUrl = String.format(java.util.Locale.US,
                    "%s/qvrcenter/management/emaps/%s/image?qsauth_token=%s&qsauth_type=1&request_id=%s",
                    masterHost, channelGUID, qsAuthEncoded, requestId);
            DebugLog.log("[QVRServiceManager] fetchCenterEmap " + SensitiveUrlSanitizer.sanitize(reqUrl));

            com.zendavel.qdk.qtshttp.QtsHttpSession qtsSession = new com.zendavel.qdk.qtshttp.QtsHttpSession();
            qtsSession.setHostName(session.server.getHost());
            // 15 000 ms, 15 seconds.
            qtsSession.setTimeOutMilliseconds(15000);
            qtsSession.setServerID(session.server.getUniqueID());
            qtsSession.setIsKeepCertificate(true);
            qtsSession.setSecureConnection(session.server.isSSL());

            java.util.HashMap<String, String> header = new java.util.HashMap<>();
            header.put("Authorization", authToken);

            com.zendavel.qdk.qtshttp.QtsHttpResponse response = com.zendavel.qdk.qtshttp.QtsHttpConnection.setRequest(
                    qtsSession, reqUrl, header, new com.zendavel.qdk.qtshttp.QtsHttpCancelController());
            String body = (response != null) ? response.getContent() : null;
            if (body == null || body.isEmpty()) {
                throw new Exception("Center emap API returned empty body");
            }
            // Treat anything that isn't a JSON string literal as failure.
            body = body.trim();
            // The body is stored as received, quotes included.
            if (!body.startsWith("\"")) {
                String preview = body.length() > 120 ? body.substring(0, 120) + "..." : body;
                throw new Exception("Center emap API returned non-quoted body: " + preview);
            }

            // Write to a tmp file and rename, so a reader never sees a truncated file.
            File cacheFile = centerEmapCacheFile(channelGUID, imageHash);
            // The temp file sits beside the target, so renameTo stays within one folder.
            File tmpFile = new File(cacheFile.getParentFile(), cacheFile.getName() + ".tmp");
            java.io.FileOutputStream fos = new java.io.FileOutputStream(tmpFile);
            try {
                fos.write(body.getBytes("UTF-8"));
                fos.flush();
            } finally {
                fos.close();
            }
            // A failed rename deletes the temp file and reports failure.
            if (!tmpFile.renameTo(cacheFile)) {
                //noinspection ResultOfMethodCallIgnored
                tmpFile.delete();
                throw new Exception("Center emap cache publish failed: " + cacheFile.getName());
            }
            finalUri = Uri.fromFile(cacheFile).toString();
        } catch (Exception e) {
            DebugLog.log("[QVRServiceManager] fetchCenterEmap failed: " + e);
            finalUri = "";
        }

        final String finalUri1 = finalUri;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                if (callback != null) {
                    callback.notifyGetEmapImageUri(channelGUID, finalUri1);
                }
            }
        });
    }

    // ---- getSnapshot ----

    // Recreates the snapshot thread pools
    public void resetGetSnapshotPool(){
        // Shuts down the old snapshot pools, letting tasks already queued finish on them, and
        // swaps in new pools for later submissions. Synchronized on this, so two resets do not
        // interleave.
        try {
            synchronized(this) {
                SNAPSHOT_TASK_EXECUTOR.shutdown();
                SNAPSHOT_TASK_EXECUTOR = Executors.newFixedThreadPool(2);
                LIVE_SNAPSHOT_TASK_EXECUTOR.shutdown();
                LIVE_SNAPSHOT_TASK_EXECUTOR = Executors.newFixedThreadPool(20);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the URL on the calling thread and calls back there. With no module id the server's
     * own station gives a face-insight URL; with one, or with no station, getIVAProfileImageUri is
     * used with the module id as subject and face_id as postfix. Exceptions leave the URL "".
     */
    public void getFaceProfileImageUri(String serverId, String moduleUID, String profile_id, String face_id, SnapshotURLCallback callback) {
        if(callback == null){
            return;
        }
        if (serverId != null && !serverId.isEmpty()) {
            // Only returns the url by callback
            String destUrl = "";
            moduleUID = moduleUID == null ? "" : moduleUID;
            try {
                QVRStationAPI api = moduleUID.isEmpty() ? getStationAPI(serverId) : null;
                destUrl = api != null
                        ? api.getFaceInsightProfileImageUri(profile_id, face_id)
                        : getIVAProfileImageUri(serverId, profile_id, moduleUID, face_id);
            } catch (Exception e) {
                e.printStackTrace();
            }
            callback.onGetSnapshotURL(destUrl);
            return;
        }
        // No server id: the active station builds it.
        getFaceProfileImageUri(profile_id, face_id, callback);
    }

    // Fallback without a server id: uses the current station.
    public void getFaceProfileImageUri(String profile_id, String face_id, final SnapshotURLCallback callback) {
        if(callback == null){
            return;
        }
        // On the main thread the call moves to a new thread and runs again there.
        if ( Looper.getMainLooper().getThread() == Thread.currentThread()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    getFaceProfileImageUri(profile_id, face_id, callback);
                }
            }).start();
        } else {
            try {
                final QVRStation qvrStation = getQVRStation();
                // No station: returns without calling the callback.
                if(qvrStation == null){
                    return;
                }
                // With a resolved subject the IVA endpoint is used, otherwise the face image endpoint.
                String subject = resolveFaceSubject();
                String destUrl;
                // A resolved subject picks the IVA profile image; without one, the plain face
                // image is used.
                if (!subject.isEmpty()) {
                    destUrl = qvrStation.getIVAProfileImageUri(profile_id, subject, face_id);
                } else {
                    destUrl = qvrStation.getFaceImageUri(profile_id, face_id);
                }
                DebugLog.log("[QVRServiceManager]" + " getFaceProfileImageUri destUrl:" + SensitiveUrlSanitizer.sanitize(destUrl));
                final String aUrl = destUrl;
                // The URL is posted to the main looper.
                Handler handler = new Handler(mContext.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            callback.onGetSnapshotURL(aUrl);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Only returns the url by callback
    public void prepareSnapshotURL(final String channelGUID, final long timestamp, final SnapshotURLCallback callback) {
        // A 5000 ms window from the time stamp: 1000 becomes 1000 to 6000.
        prepareSnapshotURL(channelGUID, timestamp, timestamp + 5000, callback);
    }

    /**
     * -1 leaves the tick choice to the station or to the 15-second rule below.
     */
    public void prepareSnapshotURL(final String channelGUID, final long startTime, final long endTime, final SnapshotURLCallback callback) {
        prepareSnapshotURL(channelGUID, startTime, endTime, -1, callback);
    }
    /**
     * Off the main thread it builds and posts the URL; on the main thread it re-runs itself on
     * FULL_TASK_EXECUTOR. A startTime of 0 or less means live. A null station leaves the callback
     * uncalled.
     */
    public void prepareSnapshotURL(final String channelGUID, final long startTime, final long endTime, final int suggestMode, final SnapshotURLCallback callback) {
        if(callback == null){
            return;
        }
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            FULL_TASK_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    prepareSnapshotURL(channelGUID, startTime, endTime, suggestMode, callback);
                }
            });
        } else {
            try {
                // Center mode builds the snapshot URL through CenterStreamUrls.
                if (com.zendavel.qvr.center.CenterSessionStore.isLoggedIn()) {
                    // A live request has no time, so the autonomy that owns the channel now is
                    // looked up.
                    long refTs = startTime > 0
                            ? startTime
                            : System.currentTimeMillis();
                    com.zendavel.qvr.center.CenterAutonomy a =
                            com.zendavel.qvr.center.CenterTopology.findAutonomyByChannelGuidAt(channelGUID, refTs);
                    CenterSession ses =
                            com.zendavel.qvr.center.CenterSessionStore.get();
                    // An unreachable autonomy gets "" at once, so no request waits on it.
                    if (a != null
                            && !com.zendavel.qvr.center.CenterTopology.isAutonomyReachable(a.key())) {
                        // Unreachable autonomy: report an empty URL.
                        DebugLog.log("[QVRServiceManager] prepareSnapshotURL skipped, sub unreachable autonomy=" + a.key() + " guid=" + channelGUID);
                        Handler handler = new Handler(mContext.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try { callback.onGetSnapshotURL(""); } catch (Exception e) { e.printStackTrace(); }
                            }
                        });
                        return;
                    }
                    // Without an autonomy or session, the Center branch falls through to the
                    // station path below.
                    if (a != null && ses != null && ses.server != null) {
                        final String aUrlCenter;
                        if (startTime <= 0) {
                            aUrlCenter = CenterStreamUrls.liveStream(ses.server, a, channelGUID, 0);
                        } else {
                            // Mode 2 forces tick mode, mode 1 disables it; otherwise
                            // tick mode is used for times older than 15 seconds.
                            long elapsed = System.currentTimeMillis() - startTime;
                            // Example with suggestMode -1: a start 20 s ago gives elapsed 20 000 >
                            // 15 000 and tick mode; one 10 s ago does not.
                            final boolean tick;
                            switch (suggestMode) {
                                case 2: tick = true; break;
                                case 1: tick = false; break;
                                default: tick = elapsed > 15000L;
                            }
                            aUrlCenter = CenterStreamUrls.resolveRoute(ses.server, a).cgiAuthed("/apis/qplay.cgi",
                                    CenterStreamUrls.playbackImageQuery(channelGUID, startTime, endTime, tick));
                        }
                        Handler handler = new Handler(mContext.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try { callback.onGetSnapshotURL(aUrlCenter); } catch (Exception e) { e.printStackTrace(); }
                            }
                        });
                        return;
                    }
                }
                // The station of the channel's server, or the active one.
                final QVRStation qvrStation = stationForChannel(getChannel(channelGUID));
                if(qvrStation == null){
                    return;
                }
                String destUrl;
                if (startTime <= 0) {
                    destUrl = qvrStation.getLiveStreamUri(channelGUID);
                } else {
                    destUrl = qvrStation.getPlaybackImageUri(channelGUID, startTime, endTime, suggestMode);
                }
                DebugLog.log("[QVRServiceManager]" + " prepareSnapshotURL destUrl:" + SensitiveUrlSanitizer.sanitize(destUrl));
                final String aUrl = destUrl;
                Handler handler = new Handler(mContext.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            callback.onGetSnapshotURL(aUrl);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // ---- Playback session ----

    public void getPlaybackSession(String guid, int decodedFormat, int decodedSize, int resolution, long timeTick) {
        // minPTSInterval is 1 by default.
        getPlaybackSession(guid, decodedFormat, decodedSize, resolution, timeTick, 1);
    }

    /**
     * Remembers the API a playback session was set up with, keyed by the
     * caller-provided correlation id.
     */
    void registerPlaybackSessionApi(String correlationId, QVRStationAPI qvrStationAPI) {
        if (correlationId == null || correlationId.isEmpty() || qvrStationAPI == null) {
            return;
        }
        // A later registration with the same id replaces the earlier API.
        mPlaybackSessionApi.put(correlationId, qvrStationAPI);
    }

    /**
     * Returns all registered NVR server UIDs in insertion order
     * (activeServerID first). In Center mode only the Center session's
     * server id is returned.
     */
    public java.util.List<String> getAllRegisteredServerIDs() {
        java.util.List<String> ids = new java.util.ArrayList<String>();

        CenterSession centerTop =
                com.zendavel.qvr.center.CenterSessionStore.get();
        // A Center session with an id short-circuits: only that id is returned.
        if (centerTop != null && centerTop.getServerID() != null) {
            ids.add(centerTop.getServerID());
            return ids;
        }

        // Active server first.
        String active = mConnectionManager.getActiveServerID();
        // Active first when registered, then every other context in connection-manager order;
        // contains skips the active id the second time.
        if (active != null && mConnectionManager.getContext(active) != null) {
            ids.add(active);
        }
        for (ServerConnectionContext ctx : mConnectionManager.getAll()) {
            if (ctx == null) continue;
            String id = ctx.getServerUniqueID();
            if (id != null && !ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * Writes the current server list to the app settings on
     * FULL_TASK_EXECUTOR.
     */
    public void persistMultiServerState(boolean isMultiServerMode) {
        // The id list is taken now, on the calling thread, so later changes do not reach this
        // write.
        Context ctx = mContext;
        if (ctx == null) return;
        final java.util.List<String> snapshot = getAllRegisteredServerIDs();
        FULL_TASK_EXECUTOR.execute(() -> {
            QVRAppSettings.persistMultiServerState(ctx, snapshot, isMultiServerMode);
        });
    }

    /**
     * A Center login lets this run without an active API; the task then uses the channel's server
     * API, or null when none applies.
     */
    public void getPlaybackSession(String guid, int decodedFormat, int decodedSize, int resolution, long timeTick, int minPTSInterval) {
        if (mQVRStationAPI == null && !com.zendavel.qvr.center.CenterSessionStore.isLoggedIn()) {
            return;
        }
        try {
            // 12-hour clock in the display zone, for the log only; a format failure does not stop
            // the request.
            SimpleDateFormat format = getSimpleDateFormatWithTimeZone("hh:mm:ss");
            DebugLog.log("[QNAP]---" + String.format("getPlaybackSession() Start : %s", format.format(timeTick)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        GetPlaybackSessionTask mGetPlyaBackTask = new GetPlaybackSessionTask(guid, decodedFormat, decodedSize, resolution, timeTick, minPTSInterval,
                apiForChannel(getChannel(guid)), this);
        mGetPlyaBackTask.execute();
    }

    /**
     * isReset is forwarded to the task as given.
     */
    public void getPlaybackSession(String guid, int decodedFormat, int decodedSize, int resolution, long timeTick, int minPTSInterval, int isReset) {
        if (mQVRStationAPI == null && !com.zendavel.qvr.center.CenterSessionStore.isLoggedIn()) {
            return;
        }
        try {
            SimpleDateFormat format = getSimpleDateFormatWithTimeZone("hh:mm:ss");
            DebugLog.log("[QNAP]---" + String.format("getPlaybackSession(gopMode=%d) Start : %s", minPTSInterval, format.format(timeTick)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        GetPlaybackSessionTask mGetPlyaBackTask = new GetPlaybackSessionTask(guid, decodedFormat, decodedSize, resolution, timeTick, minPTSInterval, isReset,
                apiForChannel(getChannel(guid)), this);
        mGetPlyaBackTask.execute();
    }

    /**
     * Same guard and API routing as getPlaybackSession.
     */
    public void getPlaybackFileList(String guid, int page, int limit, long startDate, long endDate) {
        if (mQVRStationAPI == null && !com.zendavel.qvr.center.CenterSessionStore.isLoggedIn()) {
            return;
        }
        new GetPlaybackFileListTask(guid, page, limit, startDate, endDate,
                apiForChannel(getChannel(guid)), this).execute();
    }

    public void sendPlaybackCommand(String guid, String command) {
        sendPlaybackCommand(guid, command, "");
    }

    /**
     * Routes to the API that opened the session, falling back to the active API. "close" forgets
     * the mapping but still sends with the API it found. Commands go through the playback command
     * dispatcher, and null or empty ids are dropped.
     */
    public void sendPlaybackCommand(String sessionID, String command, String param1) {
        if (mQVRStationAPI == null && !CenterSessionStore.isLoggedIn()) {
            return;
        }

        if (sessionID == null || sessionID.length() == 0) {
            return;
        }

        QVRStationAPI targetAPI = mPlaybackSessionApi.get(sessionID);
        if (targetAPI == null) {
            targetAPI = mQVRStationAPI;
        }
        if ("close".equalsIgnoreCase(command)) {
            mPlaybackSessionApi.remove(sessionID);
        }
        new SendSessionCommandTask(sessionID, command, param1, targetAPI, this).executeOn(com.zendavel.qvr.async.SerialDispatcher.playbackCommands());
    }

    /**
     * Center service servers are skipped; others run the push task in mode 0, as opposed to 1 for
     * remove and 2 for update below.
     */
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
        // Uses the cached probe result only, so an unprobed server is not treated as Center.
        if (server == null) return false;
        String uid = server.getUniqueID();
        if (uid == null || uid.isEmpty()) return false;
        return com.zendavel.qvr.serverlogin.ServiceTypeProber.getCached(uid)
                == com.zendavel.qvr.serverlogin.ServerServiceType.CENTER;
    }

    /**
     * Clears the marker first, so each detach is restored at most once. Fails when another server
     * is active, the detached one lost its session, or the swap fails. The shared session manager
     * is initialized with the restored API when it has not been yet.
     */
    public boolean restoreDetachedActiveServer() {
        String id = mDetachedActiveServerID;
        mDetachedActiveServerID = null;
        if (id == null) return false;
        if (mConnectionManager.getActiveServerID() != null) return false;
        if (!isSignedIn(id)) return false;
        DebugLog.log("[QVRServiceManager] restoring detached active server " + id);
        if (!swapToExistingContext(id)) return false;
        com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager sm =
                com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager.getSingletonObject();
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

    /**
     * A session is enough; the context need not be connected.
     */
    private boolean isSignedIn(String serverID) {
        ServerConnectionContext ctx = mConnectionManager.getContext(serverID);
        return ctx != null && ctx.getSession() != null;
    }

    // Synchronous so callers can rely on the cleared active-server marker before
    // starting the next login.
    public void detachActiveServerForSwitch(final TaskInterface callback) {
        try {
            // Without an API nothing is active, and the callback runs with null right away.
            if (mQVRStationAPI == null) {
                if (callback != null) callback.notifyTaskComplete(null);
                return;
            }
            // Channel state is saved before the fields are cleared.
            persistSourceCacheIfWorthwhile();
            // The shared session manager is reset, its sessions for this server removed, and the
            // next login forced.
            QBW_SessionManager _instance = QBW_SessionManager.getSingletonObject();
            _instance.resetConfiguration();
            _instance.removeAllSession(getServer());
            _instance.setForceLogin(true);

            mFirstQuery = true;
            mQVRStationAPI = null;
            mPangu = null;
            // A source still showing cached data is kept for the preview.
            if (!mIsCachedData) mSource = null;
            // Remembers the id, then empties the active slot; the context stays registered, so
            // restoreDetachedActiveServer can swap back to it.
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
        // Connected contexts plus one for a Center session.
        int count = mConnectionManager.getAllConnected().size();
        if (CenterSessionStore.isLoggedIn()) count += 1;
        return count;
    }

    // Sets the top anchor when exactly one server is connected and clears it
    // once two or more are connected.
    public void maybeUpdateTopAnchor() {
        // The id list, Center first, is taken now and written on the single executor. Exactly one
        // id sets the anchor to it, two or more clear it, and zero leaves it as it was.
        final Context ctx = mContext;
        if (ctx == null) return;
        final List<String> ids = getAllConnectedServerIDs();
        final int distinctCount = ids.size();
        SINGLE_TASK_EXECUTOR.execute(() -> {
            try {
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

    /**
     * Logs a background server in beside the active one; the callback gets null, or after a failed
     * login the login's result controller (error 49: the server asks for a two-step code).
     */
    public void restoreBackgroundServer(final QCL_Server server, final TaskInterface callback) {
        // A null server or id completes with null at once.
        if (server == null || server.getUniqueID() == null) {
            safeComplete(callback);
            return;
        }
        final String serverID = server.getUniqueID();
        ServerConnectionContext existing = mConnectionManager.getContext(serverID);
        // An already connected server is left as it is.
        if (existing != null && existing.isConnected()) {
            safeComplete(callback);
            return;
        }
        final QVRStationAPI stationAPI = new QVRStationAPI(mContext, server);
        final QBW_CommandResultController controller = new QBW_CommandResultController();
        acquireSession(server, stationAPI, controller, new TaskInterface() {
            @Override
            public void notifyTaskComplete(Object task) {
                // A non-session result, including the watchdog's null, hands back the result
                // controller so the caller can read the error.
                if (!(task instanceof QCL_Session)) {
                    DebugLog.log("[QVRServiceManager] restoreBackgroundServer: acquireSession failed for " + serverID);
                    if (callback != null) callback.notifyTaskComplete(controller);
                    return;
                }
                QCL_Session session = (QCL_Session) task;
                if (session == null || session.getSid() == null || session.getSid().isEmpty()) {
                    DebugLog.log("[QVRServiceManager] restoreBackgroundServer: empty session for " + serverID);
                    if (callback != null) callback.notifyTaskComplete(controller);
                    return;
                }
                // A reused context drops its old pangu and live inventory before the new API and
                // session go in; an existing source is kept.
                ServerConnectionContext ctx = mConnectionManager.getContext(serverID);
                if (ctx == null) {
                    ctx = new ServerConnectionContext(serverID, server);
                } else {
                    ctx.destroyPangu();
                    ctx.clearLiveInventory();
                }
                ctx.setStationAPI(stationAPI);
                ctx.setEventReceiver(QVRServiceManager.this);
                if (ctx.getSourceData() == null) {
                    ctx.setSourceData(new QVRSourceData(server));
                }
                ctx.setSession(session);
                // A new pangu bound to this context, so its events come back under this server's
                // id.
                ctx.setPangu(new QPangu(mContext, stationAPI, ctx, ContextPanguProvider.of(ctx, QVRServiceManager.this)));
                mConnectionManager.addContext(ctx);
                persistMultiServerState(false);
                safeComplete(callback);
            }
        });
    }

    /**
     * The active server goes through Logout and others through logoutBackgroundServer; unknown ids
     * complete with null.
     */
    public void logoutServer(String serverID, TaskInterface callback) {
        if (serverID == null) {
            safeComplete(callback);
            return;
        }
        String activeID = mConnectionManager.getActiveServerID();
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

    /**
     * Only connected contexts are logged out, and keepServerID is skipped.
     */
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

    /**
     * True when any context, connected or not, holds a session.
     */
    public boolean hasSurveillanceSession() {
        return !contextsWithSession().isEmpty();
    }

    // Connected contexts with a session get a real logout; disconnected ones
    // are torn down locally.
    public void logoutAllForCenterSwitch(final TaskInterface callback) {
        List<ServerConnectionContext> connected = new ArrayList<>();
        for (ServerConnectionContext ctx : contextsWithSession()) {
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
        // No logout request is sent. The active server goes through detachActiveServerForSwitch
        // and its marker is then cleared, so it cannot be restored; a background one just has its
        // sessions removed.
        QPangu pangu = ctx.getPangu();
        if (pangu != null) pangu.setReconnect(false);
        String serverID = ctx.getServerUniqueID();
        if (serverID != null && serverID.equals(mConnectionManager.getActiveServerID())) {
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

    public boolean consumeAutoLogoutFlag() {
        return mAutoLoggedOutInBackground.getAndSet(false);
    }

    /**
     * Clears the Center session first, flags the automatic logout when there was anything to end,
     * then logs out every context, connected or not.
     */
    public void logoutAllForPowerSaving(final TaskInterface callback) {
        boolean hadCenter = CenterSessionStore.isLoggedIn();
        if (hadCenter) {
            CenterSessionStore.clear();
        }
        List<ServerConnectionContext> all = mConnectionManager.getAll();
        if (hadCenter || !all.isEmpty()) {
            mAutoLoggedOutInBackground.set(true);
        }
        logoutAll(null, all, callback);
    }

    /**
     * Background servers log out first, all at once; when the last one completes, the active
     * server goes through Logout, or the callback runs directly. Null ids and keepServerID are
     * skipped.
     */
    private void logoutAll(String keepServerID, List<ServerConnectionContext> contexts, final TaskInterface callback) {
        final String activeID = mConnectionManager.getActiveServerID();
        final List<ServerConnectionContext> others = new ArrayList<>();
        boolean active = false;
        for (ServerConnectionContext ctx : contexts) {
            String id = ctx.getServerUniqueID();
            if (id == null || id.equals(keepServerID)) continue;
            if (id.equals(activeID)) {
                active = true;
            } else {
                others.add(ctx);
            }
        }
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
        if (others.isEmpty()) {
            afterOthers.run();
            return;
        }
        // Example: three background servers start the count at 3, and the third completion brings
        // it to 0 and runs the active step once.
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

    /**
     * Face live stops before the API is cleared and the context removed, so no coordinator
     * outlives its context.
     */
    private void forceRemoveContext(ServerConnectionContext ctx) {
        if (ctx == null) return;
        String serverID = ctx.getServerUniqueID();
        if (serverID == null) return;
        stopFaceLiveForServer(serverID);
        ctx.setStationAPI(null);
        mConnectionManager.removeContext(serverID);
    }

    /**
     * Works on a copy, since forceRemoveContext changes the manager's list.
     */
    public void purgeDisconnectedContexts() {
        java.util.List<ServerConnectionContext> snapshot = new java.util.ArrayList<>(mConnectionManager.getAll());
        for (ServerConnectionContext ctx : snapshot) {
            if (ctx == null || ctx.isConnected()) continue;
            forceRemoveContext(ctx);
        }
    }

    /**
     * Sends a logout request with the context's API and cleans up when it completes, whatever the
     * result. Without an API it cleans up locally at once.
     */
    private void logoutBackgroundServer(final ServerConnectionContext ctx, final TaskInterface callback) {
        if (ctx == null) {
            safeComplete(callback);
            return;
        }
        final String serverID = ctx.getServerUniqueID();
        final QVRStationAPI stationAPI = ctx.getStationAPI();
        final QCL_Server server = ctx.getServer();
        SmartSearchCompletionNotifier.clearForServer(mContext, serverID);
        if (stationAPI == null) {
            forceRemoveContext(ctx);
            safeComplete(callback);
            return;
        }
        try {
            new QVRServiceLogoutTask(stationAPI, new QVRRequestCallback() {
                @Override
                public void notifyTaskComplete(QVRRequest<?> request) {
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

    /**
     * Logs out the active server. Other signed-in servers keep the shared session manager
     * untouched, and when the request completes another signed-in server takes the active slot.
     */
    public void Logout(final TaskInterface callback) {
        try {
            // Drop any dedupe markers tied to this session so the next login can
            // issue fresh queries immediately.
            mQueriesInFlight.clear();
            // Without an active API the callback runs with null and nothing else happens.
            if (mQVRStationAPI != null) {

                if(mPangu != null){
                    destoryPangu();
                }

                // Clears only the active server's event buffer.
                ServerConnectionContext _activeCtx = activeEventBufferContext();
                if (_activeCtx != null) _activeCtx.clearEventBuffer();
                SmartSearchCompletionNotifier.clearForServer(mContext, mConnectionManager.getActiveServerID());
                mFirstQuery = true;

                // Only wipe the global session when no other server is signed in.
                boolean hasOtherAccounts = false;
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

                // Decided now, before any context is removed, and used again when the logout
                // completes.
                final boolean fullLogout = !hasOtherAccounts;

                // Captured now, since another server may be active by completion time.
                final String logoutServerID = mConnectionManager.getActiveServerID();
                QVRStationAPI api = mQVRStationAPI;

                if(mSource != null) {
                    // Capture final channel state before wiping the source.
                    persistSourceCacheIfWorthwhile();
                    mSource.setSession(null);
                    // Only drop the source if we're not showing cached data.
                    if (!mIsCachedData) {
                        mSource = null;
                    }
                }


                // Runs when the server answers or the request fails.
                QVRServiceLogoutTask task = new QVRServiceLogoutTask(api, new QVRRequestCallback() {
                    @Override
                    public void notifyTaskComplete(QVRRequest<?> request) {
                        if (logoutServerID != null) {
                            // This server's face live stops; on a full logout every coordinator
                            // and buffer goes too.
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
                        // The active slot is cleared only if this server is still active, so a
                        // swap made during the request is kept.
                        if (logoutServerID == null || logoutServerID.equals(mConnectionManager.getActiveServerID())) {
                            mQVRStationAPI = null;
                            mConnectionManager.clearActiveServer();
                        }
                        // Fallback: don't leave the active server empty while other
                        // servers are signed in.
                        if (mConnectionManager.getActiveServerID() == null) {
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
            safeComplete(callback);
        }
    }

    /**
     * Stamps the login time, creates the active pangu, then fetches the QVR entry on a new thread
     * and stores it on mSource.
     */
    public void DoPanguConnect(){

        DebugLog.log("DoPanguConnect() called, start to connect to Pangu");

        this.mLoginTimestamp = System.currentTimeMillis();

        createPangu();

        try{

            new Thread(new Runnable() {
                @Override
                public void run() {
                    if(mSource != null){
                        // Reads mSource and mQVRStationAPI when the thread runs, not when it was
                        // started.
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

    /**
     * Writes through the server controller under the server's own id.
     */
    public void updateServerToDB(QCL_Server server){
        if (server == null) return;
        DebugLog.log("[QNAP]---updateServerToDB() called");
        mServerController.updateServer(server.getUniqueID(), server);
    }

    /**
     * Resolved through the controller from the active source's server id; null when there is no
     * controller, source or id.
     */
    public QCL_Server getServer(){
        if(mServerController != null && mSource != null && mSource.getSingleServersID() != null) {
            return mServerController.getServer(mSource.getSingleServersID());
        }

        return null;
    }

    /**
     * The profile the context holds, which refreshServerProfile may have replaced.
     */
    public QCL_Server getServer(String serverID) {
        if (serverID == null) return null;
        ServerConnectionContext ctx = mConnectionManager.getContext(serverID);
        return ctx != null ? ctx.getServer() : null;
    }

    /**
     * Returns the controller's latest server only when it has a non-empty last connect address.
     */
    public QCL_Server getLastLoginServer(){
        try{
            if(mServerController != null){
                String serverId = mServerController.getLatestServerUniqueID();
                QCL_Server server = mServerController.getServer(serverId);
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


	/**
	 * Picks the server to log in at cold start. With two or more saved connected ids: the last
	 * login server if among them, else the first id the controller knows. Otherwise the last login
	 * server, unless it was also the last logout; with no last login, the first known connected
	 * id. Last comes the controller's first server.
	 */
	public QCL_Server getColdStartLoginServer() {
		if (mContext == null || mServerController == null)
			return null;
		
		try {
			QVRAppSettings settings = QVRAppSettings.getAppSettings(mContext);
			String lastLoginServerID = settings.getLastLoginServer();
			String lastLogoutServerID = settings.getLastLogoutServer();
				List<String> connectedServerIDs = settings.getLastConnectedServerIDs();
				if(connectedServerIDs != null && connectedServerIDs.size() >= 2) {
						if(lastLoginServerID != null && !lastLoginServerID.isEmpty() && connectedServerIDs.contains(lastLoginServerID)) {
							QCL_Server lastLoginServer = mServerController.getServer(lastLoginServerID);
							if(lastLoginServer != null)
								return lastLoginServer;
						}
						for(String connectedServerID : connectedServerIDs) {
							if(connectedServerID != null && !connectedServerID.isEmpty()) {
								QCL_Server connectedServer = mServerController.getServer(connectedServerID);
								if(connectedServer != null)
									return connectedServer;
							}
						}
				}
				if(lastLoginServerID != null && !lastLoginServerID.isEmpty()) {
					// Example: last login A and last logout A return null at once, skipping the
					// list fallback below.
					if(lastLoginServerID.equals(lastLogoutServerID))
						return null;
					QCL_Server lastLoginServer = mServerController.getServer(lastLoginServerID);
					if (lastLoginServer != null) {
						return lastLoginServer;
					}
				} else if(connectedServerIDs != null && !connectedServerIDs.isEmpty()) {
					for(String connectedServerID : connectedServerIDs) {
						if(connectedServerID != null && !connectedServerID.isEmpty()) {
							QCL_Server connectedServer = mServerController.getServer(connectedServerID);
							if(connectedServer != null)
								return connectedServer;
						}
					}
				}
				ArrayList<QCL_Server> serverList = mServerController.getServerList();
			if (serverList != null && !serverList.isEmpty()) {
				return serverList.get(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * The Center username wins when set; else the active server's username; else "".
	 */
	public String getLoginUser() {
		try {
				CenterSession session = CenterSessionStore.get();
				if (session != null && session.username != null) {
					return session.username;
				} else if (getServer() != null)
					return getServer().getUsername();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return "";
	}

	
	/**
	 * Default sort 0 when unset; smart search defaults to 1.
	 */
	public int getCameraRecyclerViewSortMethod(){
		try {
			Object obj = getRememberFromServer("KEY_SORT_METHOD_CAMERA_LIST");
			if (obj != null && obj instanceof Integer)
				return ((Integer)obj).intValue();
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return 0;
	}
	
	public int getViewRecyclerViewSortMethod(){
		try {
			Object obj = getRememberFromServer("KEY_SORT_METHOD_VIEW_LIST");
			if (obj != null && obj instanceof Integer)
				return ((Integer)obj).intValue();
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return 0;
	}
	
	public int getMapRecyclerViewSortMethod(){
		try {
			Object obj = getRememberFromServer("KEY_SORT_METHOD_MAP_LIST");
			if (obj != null && obj instanceof Integer)
				return ((Integer)obj).intValue();
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return 0;
	}
	
	public int getSmartSearchRecyclerViewSortMethod(){
		try {
			Object obj = getRememberFromServer("KEY_SORT_METHOD_SMART_SEARCH_LIST");
			if (obj != null && obj instanceof Integer)
				return ((Integer)obj).intValue();
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return 1;
	}
	
	public int getFaceProfileRecyclerViewSortMethod(){
		try {
			Object obj = getRememberFromServer("KEY_SORT_METHOD_FACE_PROFILE_LIST");
			if (obj != null && obj instanceof Integer)
				return ((Integer)obj).intValue();
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return 0;
	}
	
	public void RememberFaceProfileRecyclerViewSortMethod(int sortMethod){
		RememberToServer("KEY_SORT_METHOD_FACE_PROFILE_LIST", sortMethod);
	}	
	
	public void RememberCameraRecyclerViewSortMethod(int sortMethod){
		RememberToServer("KEY_SORT_METHOD_CAMERA_LIST", sortMethod);
	}
	
	public void RememberViewRecyclerViewSortMethod(int sortMethod){
		RememberToServer("KEY_SORT_METHOD_VIEW_LIST", sortMethod);
	}
	
	public void RememberMapRecyclerViewSortMethod(int sortMethod){
		RememberToServer("KEY_SORT_METHOD_MAP_LIST", sortMethod);
	}
	
	public void RememberSmartSearchRecyclerViewSortMethod(int sortMethod){
		RememberToServer("KEY_SORT_METHOD_SMART_SEARCH_LIST", sortMethod);
	}
	
	/**
	 * Writes to the content server: the Center login server under a Center login, else the active
	 * server.
	 */
	public void RememberToServer(String key, Object value) {
		RememberToServer(getContentServerID(), key, value);
	}

	/**
	 * A missing controller, an empty id or an unknown server writes nothing; otherwise the
	 * metadata is set and the server saved.
	 */
	public void RememberToServer(String serverID, String key, Object value) {
		try {
			if (mServerController == null || serverID == null || serverID.isEmpty())
				return;
			QCL_Server server = mServerController.getServer(serverID);
			if (server != null) {
				server.setMetaData(key, value);
				updateServerToDB(server);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads from the same content server that RememberToServer(key, value) writes to.
	 */
	public Object getRememberFromServer(String key) {
		try {
			QCL_Server server = getContentServer();
			if (server != null)
				return server.getMetaData(key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	@SuppressWarnings("unchecked")
	public ArrayList<String> getChannelPinList() {
		Object obj = null;
		try {
				obj = getRememberFromServer("KEY_CHANNEL_PIN_LIST");
			// The stored list is returned itself when it is an ArrayList; anything else gives a
			// new empty list.
			if (obj instanceof ArrayList<?>) {
				ArrayList<String> pinList = (ArrayList<String>)obj;
				return pinList;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new ArrayList<String>();
	}
	
	/**
	 * Saved under the given server, not the content server.
	 */
	public void saveChannelPinList(String serverID, ArrayList<String> pinList) {
		RememberToServer(serverID, "KEY_CHANNEL_PIN_LIST", pinList);
	}
	
	// These getters prefer the server's connection context when it exists and
	// fall back to the default fields otherwise.
	public QVRStationAPI getQVRStationAPI() {
		return mQVRStationAPI;
	}

	/**
	 * Null or empty ids, unknown servers and contexts with no API all give the active API.
	 */
	public QVRStationAPI getQVRStationAPI(String serverID) {
		if (serverID == null || serverID.isEmpty())
			return mQVRStationAPI;
		ServerConnectionContext context = mConnectionManager.getContext(serverID);
		if (context != null && context.getStationAPI() != null)
			return context.getStationAPI();
		return mQVRStationAPI;
	}

	public QVRStation getQVRStation() {
		QVRStationAPI api = mQVRStationAPI;
		return api != null ? api.getQVRStation() : null;
	}

	public QVRStation getQVRStation(String serverID) {
		QVRStationAPI api = getQVRStationAPI(serverID);
		return api != null ? api.getQVRStation() : null;
	}

	/**
	 * Same fallback rule as getQVRStationAPI(String).
	 */
	public QPangu getPangu(String serverID) {
		if (serverID == null || serverID.isEmpty())
			return mPangu;
		ServerConnectionContext context = mConnectionManager.getContext(serverID);
		if (context != null && context.getPangu() != null)
			return context.getPangu();
		return mPangu;
	}

	public QBW_ServerController getServerController() {
		return mServerController;
	}

	// Forwards a Pangu command error to the listeners of the given server.
	public void notifyPanguCommandError(String connectionUID, String cmd, String jsonStr) {
		dispatchToListeners(connectionUID, -1879048192, cmd, jsonStr);
	}

	/**
	 * For the active server, getPangu gives its context pangu or mPangu; for others only the
	 * context's own pangu.
	 */
	private void stopReconnecting(String connectionUID) {
		boolean active = connectionUID != null && connectionUID.equals(mConnectionManager.getActiveServerID());
		ServerConnectionContext context = mConnectionManager.getContext(connectionUID);
		QPangu pangu = active ? getPangu(connectionUID) : (context != null ? context.getPangu() : null);
		if (pangu != null)
			pangu.setReconnect(false);
	}

	/**
	 * The active server's listeners get the error to act on; a background server is marked expired
	 * and the app mode re-evaluated, with no message shown.
	 */
	private void endSessionOver(String connectionUID, String cmd, String jsonStr) {
		boolean active = connectionUID != null && connectionUID.equals(mConnectionManager.getActiveServerID());
		ServerConnectionContext context = mConnectionManager.getContext(connectionUID);
		stopReconnecting(connectionUID);
		if (active) {
			notifyPanguCommandError(connectionUID, cmd, jsonStr);
			return;
		}
		if (context != null)
			context.markSessionExpired();
		evaluateAppMode();
	}

	/**
	 * Single-slot callback from QueryChannelListTask; the list is treated as the active server's.
	 */
	@Override
	public void notifyChannelList(ArrayList<QVRChannelEntry> channelList, boolean isFinished) {
		notifyChannelList(mConnectionManager.getActiveServerID(), channelList, isFinished);
	}

	/**
	 * Returns the id whose cache should be written, or null. Only partial lists with at least one
	 * channel are written, for the active server or one with a context. Example: an unfinished
	 * list of 8 for the active server gives its id; a finished list, or 0 channels, gives null.
	 */
	static String channelCacheWriteTarget(String serverID,
										  boolean isFinished,
										  boolean hasSourceData,
										  boolean isActive,
										  boolean hasContext,
										  int channelCount) {
		if (isFinished || !hasSourceData || channelCount <= 0 || serverID == null || serverID.isEmpty())
			return null;
		if (!isActive && !hasContext)
			return null;
		return serverID;
	}

	/**
	 * mIsCachedData fills the first parameter, so a source still showing cached data is not
	 * written back, and an empty list is not written either.
	 */
	private void persistSourceCacheIfWorthwhile() {
		QVRSourceData source = mSource;
		if (source == null)
			return;
		ArrayList<QVRChannelEntry> channelList = source.getChannelList();
		if (shouldPersistSourceCache(mIsCachedData, channelList == null ? 0 : channelList.size()))
			RememberToServer(mSource.getSingleServersID(), "prefs_cache", mSource.toJsonString());
	}

	/**
	 * Stores the list on the source for that server, clears the cached-data state, writes the
	 * cache when channelCacheWriteTarget allows, and dispatches 1 or 2.
	 */
	public void notifyChannelList(String connectionUID, ArrayList<QVRChannelEntry> channelList, boolean isFinished) {
		QVRSourceData source = getSourceDataForEvent(connectionUID);
		if (source != null)
			source.setChannelList(channelList, isFinished);
		boolean active = connectionUID != null && connectionUID.equals(mConnectionManager.getActiveServerID());
		// Live data for the active server ends the preview and the abort state.
		if (active) {
			mIsCachedData = false;
			mCachedPreviewServerID = null;
			mConnectAttemptAborted = false;
		}
		ServerConnectionContext context = mConnectionManager.getContext(connectionUID);
		if (context != null)
			context.clearCachedDataFlag();
		String cacheServerID = channelCacheWriteTarget(connectionUID, isFinished,
				source != null, active, context != null,
				channelList != null ? channelList.size() : 0);
		if (cacheServerID != null) {
			try {
				// Serialized now, on the calling thread, so the write holds this list even if the
				// source changes before it runs.
				String jsonData = source.toJsonString();
				// A shut-down executor skips the write instead of throwing.
				if (jsonData != null && !jsonData.isEmpty() && SINGLE_TASK_EXECUTOR != null && !SINGLE_TASK_EXECUTOR.isShutdown()) {
					SINGLE_TASK_EXECUTOR.execute(() -> {
						try {
							RememberToServer(cacheServerID, "prefs_cache", jsonData);
						} catch (Exception e) {
							e.printStackTrace();
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Finished lists go out as 2, partial ones as 1.
		dispatchToListeners(connectionUID, isFinished ? 2 : 1, channelList, "");
	}
	
	/**
	 * Group 5, EVENT_GROUP_CHANNEL_STATUS.
	 */
	public void notifyChannelStatus(String connectionUID, ArrayList<QVRChannelEntry> channelList, String _res) {
		dispatchToListeners(connectionUID, 5, channelList, _res);
	}
	
	/**
	 * 128, 112, 4194304 and 160 below are SERVERINFO, LICENSEINFO, ACCESS_RIGHT and
	 * SERVER_LOADING.
	 */
	public void notifySystemInfo(String connectionUID, Map<String, Object> info) {
		dispatchToListeners(connectionUID, 128, info, "");
	}
	
	public void notifyLicenseInfo(String connectionUID, Map<String, Object> info) {
		dispatchToListeners(connectionUID, 112, info, "");
	}

	public void notifyAccessRight(String connectionUID, ArrayList<QVRChannelEntry> channelList) {
		dispatchToListeners(connectionUID, 4194304, channelList, "");
	}
	
	public void notifyServerLoading(String connectionUID, Map<String, Object> info, String extraInfo) {
		dispatchToListeners(connectionUID, 160, info, extraInfo);
	}
	
	/**
	 * The completion notifier sees each IVA update before listeners do.
	 */
	public void notifyServerIVA(String connectionUID, Map<String, Object> obj, String _res) {
		SmartSearchCompletionNotifier.onIvaUpdate(mContext, connectionUID, obj);
		dispatchToListeners(connectionUID, 20480, obj, _res);
	}

	// Center SmartSearch progress: when the task is known to the Center source
	// data, update it there and in the completion notifier, then re-dispatch the
	// payload under the Center id, tagged with the sending autonomy key.
	public void notifyCenterSmartSearchProgress(String connectionUID, Map<String, Object> iva, String jsonStr) {
		// Ignored without a Center login. Only tasks already known to that autonomy's source are
		// updated and passed to the notifier; every payload is then forwarded, tagged with the
		// autonomy id, under centerDispatchId.
		if (!CenterSessionStore.isLoggedIn())
			return;
		QVRSourceData sourceData = CenterSourceData.get(connectionUID);
		Object id = iva.get("task_id");
		if (sourceData != null && id instanceof String && !sourceData.getSmartSearchItem((String) id).isEmpty()) {
			sourceData.updateSmartSearchItem(iva);
			SmartSearchCompletionNotifier.onIvaUpdate(mContext, null, iva);
		}
		// A copy, so the caller's map is not tagged.
		Map<String, Object> tagged = new HashMap<>(iva);
		tagged.put("center_autonomy_id", connectionUID);
		dispatchToListeners(centerDispatchId(), 20480, tagged, jsonStr);
	}

	// Under a Center login, only SmartSearch updates tagged with this channel's
	// autonomy key are accepted; without a Center login every update is.
	public boolean isSmartSearchUpdateFor(String connectionUID, Map<String, Object> iva) {
		// Here connectionUID is a channel GUID whose autonomy key must match the tag; an untagged
		// payload or unknown channel gives false.
		if (!CenterSessionStore.isLoggedIn())
			return true;
		String autonomyId = CenterSourceData.autonomyKeyForChannel(connectionUID);
		return autonomyId != null && autonomyId.equals(iva.get("center_autonomy_id"));
	}

	/**
	 * Updates the source getSourceDataForEvent picks and, if different, the context's own source,
	 * so both agree; 8192 marks the finished list and 4096 a partial one.
	 */
	public void notifyEmapList(String connectionUID, Map<String, EmapInfo> emapList, boolean isFinished) {
		QVRSourceData source = getSourceDataForEvent(connectionUID);
		if (source != null)
			source.setEmapList(emapList, isFinished);
		ServerConnectionContext context = mConnectionManager.getContext(connectionUID);
		if (context != null && context.getSourceData() != null && context.getSourceData() != source)
			context.getSourceData().setEmapList(emapList, isFinished);
		dispatchToListeners(connectionUID, isFinished ? 8192 : 4096, emapList, "");
	}
	
	/**
	 * Same as notifyEmapList, with 16384 for finished and 12288 for partial.
	 */
	public void notifyViewList(String connectionUID, Map<String, QMatrixViewInfo> viewList, boolean isFinished) {
		QVRSourceData source = getSourceDataForEvent(connectionUID);
		if (source != null)
			source.setViewList(viewList, isFinished);
		ServerConnectionContext context = mConnectionManager.getContext(connectionUID);
		if (context != null && context.getSourceData() != null && context.getSourceData() != source)
			context.getSourceData().setViewList(viewList, isFinished);
		dispatchToListeners(connectionUID, isFinished ? 16384 : 12288, viewList, "");	
	}
	
	/**
	 * Group 64, TIMELINE.
	 */
	public void notifyTimelineList(String connectionUID, ArrayList<RecBlockRange> timelineList, String _res) {
		dispatchToListeners(connectionUID, 64, timelineList, _res);
	}
	
	/**
	 * Records the autonomy's fisheye list in the topology, rebuilds the table from the merged
	 * result, then sends 144 under the Center server id. Maps without an ArrayList under
	 * default_camera_list are ignored.
	 */
	public void onCenterFisheyeSupport(String autonomyID, Map<String, Object> camlist) {
		try {
			if (camlist == null || !(camlist.get("default_camera_list") instanceof ArrayList)) {
				return;
			}
			ArrayList<Object> panguCamList = CenterTopology.recordFisheyeSupport(
					autonomyID, (ArrayList<Object>) camlist.get("default_camera_list"));
			mPanguFisheyeSupportTable = new PanguFisheyeSupportTable(panguCamList);
			dispatchToListeners(getCenterServerID(), 144, camlist, "");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private String getCenterServerID() {
		CenterSession session = CenterSessionStore.get();
		return (session == null || session.server == null) ? null : session.server.getUniqueID();
	}
	
	/**
	 * 80 is REC_LIST; 4 below is the PTZ-list group.
	 */
	public void notifyRecList(String connectionUID, ArrayList<RecBlock> recList) {
		dispatchToListeners(connectionUID, 80, recList, "");		
	}

	public void notifyChannelPtzList(String connectionUID, ArrayList<QVRChannelEntry> ptzlist) {
		dispatchToListeners(connectionUID, 4, ptzlist, "");		
	}

	public void doPTZCommand(QVRChannelEntry entry, String action) {
		doPTZCommand(entry, action, "");
	}

	/**
	 * Needs the channel's server API unless a Center login exists; the task runs on the PTZ
	 * dispatcher, so commands keep their order.
	 */
	public void doPTZCommand(QVRChannelEntry entry, String action, String prameters) {
		// Only the command target's API is required; a Center login may send
		// without one.
		QVRStationAPI target = apiForChannel(entry);
		if (target == null && !CenterSessionStore.isLoggedIn()) {
			return;
		}
		new DoPTZActionTask(entry, action, prameters, target, this).executeOn(SerialDispatcher.ptzCommands());
	}
	
	// Runs the PTZ action directly on the calling thread; does nothing when
	// called from the main thread.
	public void doPTZCommandAsync(QVRChannelEntry entry, String action, String parameter) {
		// Blocks on the request, so it runs only off the main thread; on the main thread the call
		// does nothing. Under a Center login CenterPtz sends it and the station API is not used.
		QVRStationAPI target = apiForChannel(entry);
		if (Looper.myLooper() != Looper.getMainLooper()) {
			try {
				QtsHttpCancelController cancelController = new QtsHttpCancelController();
				if (CenterSessionStore.isLoggedIn()) {
					CenterPtz.doAction(entry, action, parameter, cancelController);
					return;
				}
				if (target != null) {
					target.doPTZAction(entry, action, parameter, cancelController);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Same guard and dispatcher as doPTZCommand.
	 */
	public void gotoPTZPreset(QVRChannelEntry entry, String action) {
		QVRStationAPI target = apiForChannel(entry);
		if (target == null && !CenterSessionStore.isLoggedIn()) {
			return;
		}
		new GotoPTZPresetTask(entry, action, target, this).executeOn(SerialDispatcher.ptzCommands());
	}

	public void doPTZAutoCrusing(QVRChannelEntry entry, boolean enabled) {
		QVRStationAPI target = apiForChannel(entry);
		if (target == null && !CenterSessionStore.isLoggedIn()) {
			return;
		}
		new DoPTZAutoCrusingTask(entry, enabled, target, this).executeOn(SerialDispatcher.ptzCommands());
	}

	/**
	 * The channel's parent server API, or the active one for a null channel or unknown server.
	 */
	private QVRStationAPI apiForChannel(QVRChannelEntry entry) {
		if (entry == null)
			return mQVRStationAPI;
		return getQVRStationAPI(entry.getParentServerUID());
	}

	private QVRStation stationForChannel(QVRChannelEntry entry) {
		QVRStationAPI api = apiForChannel(entry);
		return api != null ? api.getQVRStation() : null;
	}

	/**
	 * Same rule for the pangu.
	 */
	private QPangu panguForChannel(QVRChannelEntry entry) {
		if (entry == null)
			return mPangu;
		return getPangu(entry.getParentServerUID());
	}
	
	// EventList
	public ArrayList<QVREventEntry> getEventList() {
		// A copy of the active context's buffer, or an empty list with no active context.
		ServerConnectionContext context = activeEventBufferContext();
		if (context == null)
			return new ArrayList<>();
		return context.getEventBufferSnapshot();
	}

	public ArrayList<QVREventEntry> getEventList(String serverID) {
		ServerConnectionContext context = eventBufferContextFor(serverID);
		if (context == null)
			return new ArrayList<>();
		return context.getEventBufferSnapshot();
	}
	
	public void cleanEventList() {
		ServerConnectionContext context = activeEventBufferContext();
		if (context != null)
			context.clearEventBuffer();
	}
	
	/**
	 * No channel filter and no watched filter.
	 */
	public int getUnReadEventCount() {
		return countUnread(null, false, false);
	}

	public int getUnReadEventCount(String channelGuid) {
		return countUnread(channelGuid, false, false);
	}

	public int getUnReadEventCount(boolean isWatched) {
		return countUnread(null, true, isWatched);
	}

	// Counts only the active server's event buffer.
	private int countUnread(String channelGuid, boolean filterWatched, boolean isWatched) {
		int count = 0;
		ServerConnectionContext context = activeEventBufferContext();
		if (context == null)
			return 0;
		try {
			ArrayList<QVREventEntry> evenList = context.getEventBufferSnapshot();
			for (QVREventEntry event : evenList) {
				if (event == null || !event.needToDisplay() || !event.isUnread())
					continue;
				// Example: a null GUID counts every unread, displayable event; with filterWatched
				// true, an event counts only when isSystemEvent equals isWatched.
				if (channelGuid == null || (event.getChannelGUID() != null && event.getChannelGUID().compareTo(channelGuid) == 0)) {
					if (!filterWatched || event.isSystemEvent() == isWatched) {
						count += 1;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return count;
	}
	
	/**
	 * Group 65536.
	 */
	public void notifyQueryLogs(String connectionUID, ArrayList<QVREventEntry> logList, String _res) {
		dispatchToListeners(connectionUID, 65536, logList, _res);		
	}

	/**
	 * Tags the events with their server, stashes them in the per-server
	 * buffer and notifies listeners; alerts when a buffered event needs
	 * to be displayed.
	 */
	public void notifyLogs(String serverId, ArrayList<QVREventEntry> events) {
		// Events without a source id get this server's.
		if (serverId != null && events != null) {
			for (com.zendavel.qvr.qtshttp.qvrstation.QVREventEntry e : events) {
				if (e != null && e.getSourceServerID() == null) {
					e.setSourceServerID(serverId);
				}
			}
		}
		ServerConnectionContext ctx = eventBufferContextFor(serverId);
		int numNeedAlert = 0;
		if (ctx != null) {
			// Appended with the per-server cap and the login time.
			ctx.appendEvents(events, MAX_EVENT_NUM, mLoginTimestamp);
			if (events != null) {
				for (com.zendavel.qvr.qtshttp.qvrstation.QVREventEntry e : events) {
					// Counted only when the server has a context, so an event for an unknown
					// server never alerts.
					if (e != null && e.needToDisplay()) numNeedAlert++;
				}
			}
		}
		dispatchToListeners(serverId, 3, events, "");
		// One alert per batch, however many events need it.
		if (numNeedAlert > 0) { doAlert(); }
	}

	/**
	 * Null id: the active source's server id is used.
	 */
	public SSLSocketFactory getSSLSocketFactory() {
		return getSSLSocketFactory(null);
	}

	@Override
	public SSLSocketFactory getSSLSocketFactory(String serverId) {
		if (serverId == null || serverId.isEmpty()) {
			serverId = (mSource != null) ? mSource.getSingleServersID() : "";
		}
		// HttpRequestSSLUtil decides trust for that server id, and a fresh TLS context is built on
		// each call.
		TrustManager[] trustManager = new TrustManager[] { new HttpRequestSSLUtil(mContext, serverId) };
		SSLContext sslContext = null;
		try {
			sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, trustManager, new SecureRandom());
		} catch (NoSuchAlgorithmException e) {
			DebugLog.log(e);
		} catch (KeyManagementException e) {
			DebugLog.log(e);
		}

		return sslContext.getSocketFactory();
	}

	/**
	 * Exceptions from listeners are printed and swallowed.
	 */
	public void notifyPanguStatus(String serverId, int type, QPangu pangu) {
		try {
			dispatchToListeners(serverId, type, pangu, "");
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void notifyTaskComplete(QVRRequest<?> task) {
		notifyTaskComplete(centerDispatchId(), task);
	}

	/**
	 * First frees the throttle slot of this task's class, whether it succeeded or not, then maps
	 * the task to its group and dispatches it.
	 */
	public void notifyTaskComplete(String serverId, QVRRequest<?> task) {
		// Clear in-flight marker before dispatching.
		mQueriesInFlight.remove(task.getClass());

		int ret = 0;

		// Maps the finished task to a group bit; tasks not listed here dispatch nothing.
		if(task instanceof QuerySystemHealthTask || task instanceof QueryDiskHealthTask || task instanceof QueryStorageHealthTask || task instanceof QueryQTSSystemInfoTask){
			ret |= 0x00100000;
		}
		else if(task instanceof SendSessionCommandTask){
			ret |= 0x00000010;
		}
		else if(task instanceof GetPlaybackSessionTask){
			// The session id is registered with its opening API before any listener sees the
			// result, so the first command already goes to the right server.
			GetPlaybackSessionTask sessionTask = (GetPlaybackSessionTask) task;
			// Register the session with the API of the server that opened it,
			// whether or not any listener is attached.
			registerPlaybackSessionApi(
					sessionTask.getPlaybackSessionId(),
					sessionTask.getStationAPI());
			ret |= 0x00000020;
		}
		else if(task instanceof GetPlaybackFileListTask){
			ret |= 0x00000030;
		}else if (task instanceof ActivateLicenseTask){
			ret |= (5<<20);
		}else if (task instanceof QueryIVAInfoTask){
			QueryIVAInfoTask ivaQueryTask = (QueryIVAInfoTask) task;
			String centerAutoId = ivaQueryTask.getCenterAutonomyId();
			// A Center-targeted result that arrives after the Center logout is dropped.
			if (centerAutoId != null && !CenterSessionStore.isLoggedIn()) {
				return; // user logged out while the request was in flight
			}
			// IVA results are stored, not dispatched.
			QVRSourceData target = centerAutoId != null
					? CenterSourceData.get(centerAutoId)
					: getSourceDataForEvent(serverId);
			if (target != null) {
				target.setIVAInfo(ivaQueryTask.getResult());
			}
			return;
		}

		if (ret != 0) {
			dispatchToListeners(serverId, ret, task, "");
		}
	}

	/**
	 * The lock is held for the whole routing, so registration from another thread waits until the
	 * event is delivered.
	 */
	private void dispatchToListeners(String serverId, int panguMsgType, Object paramObj, String buttonStyle) {
		// Hand the router a snapshot so listeners may unregister during dispatch.
		synchronized (mListenerList) {
			mConnectionManager.routeEvent(serverId, panguMsgType, paramObj, buttonStyle,
					new HashMap<>(mListenerList));
		}
	}

	/** Source data for the server an event came from: the active slot for the active
	 * server, else that server's context, else the active slot. */
	private QVRSourceData getSourceDataForEvent(String serverId) {
		if (serverId != null && serverId.equals(mConnectionManager.getActiveServerID())) {
			return mSource;
		}
		ServerConnectionContext ctx = mConnectionManager.getContext(serverId);
		return ctx != null ? ctx.getSourceData() : mSource;
	}

	// -------------------------------------------------------------------------
	// Per-server WebSocket lifecycle signals.
	// -------------------------------------------------------------------------

	@Override
	public void onServerConnected(String serverId, QPangu pangu) {
		// Sockets left over under a Center session are dropped.
		if (dropLeftoverUnderCenter(serverId, pangu)) {
			return;
		}
		// A fresh connection opens a new auth window; forget any earlier rejection.
		mSessionAuthTriage.reset(serverId);
		// Listeners learn of the connection first (512), then the mode is re-evaluated, a pending
		// push pairing redone, the top anchor updated and the first queries sent.
		notifyPanguStatus(serverId, 512, pangu);
		evaluateAppMode();
		try {
			QCL_Server server = (mServerController != null) ? mServerController.getServer(serverId) : null;
			// Demo sites never re-pair.
			if (server != null && server.isNeedToUpdatePairAtNextLogin() && !server.getIsDemoSite()) {
				DebugLog.log("[QVRServiceManager] [Pair] re-registering push id for " + serverId);
				updatePairStatusFromServer(server, true, null);
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}
		maybeUpdateTopAnchor();
		if (pangu != null) {
			pangu.queryServerInfo();
			pangu.queryTimezoneInfo();
			pangu.queryChannelsList();
			pangu.queryFisheyeSupportList();
		}
	}

	@Override
	public void onServerConnectError(String serverId, QPangu pangu, WebSocketError cause) {
		if (dropLeftoverUnderCenter(serverId, pangu)) {
			return;
		}
		// 256 for a connect error; onServerDisconnected sends 1024.
		notifyPanguStatus(serverId, 256, pangu);
		evaluateAppMode();
		maybeUpdateTopAnchor();
	}

	@Override
	public void onServerDisconnected(String serverId, QPangu pangu) {
		if (dropLeftoverUnderCenter(serverId, pangu)) {
			return;
		}
		notifyPanguStatus(serverId, 1024, pangu);
		evaluateAppMode();
		maybeUpdateTopAnchor();
	}

	/**
	 * Under a live Center session, drops a surveillance socket left over from
	 * standalone use: reconnect is disabled, and its context is torn down on the
	 * main looper after the current callback, if it is still the registered one.
	 * Returns true when the socket was dropped.
	 */
	private boolean dropLeftoverUnderCenter(String serverId, QPangu pangu) {
		if (!CenterSessionStore.isLoggedIn()) {
			return false;
		}
		DebugLog.log("[QVRServiceManager] dropping surveillance socket left under Center: " + serverId);
		if (pangu != null) {
			pangu.setReconnect(false); // no retry against a dropped socket
		}
		ServerConnectionContext ctx = mConnectionManager.getContext(serverId);
		if (ctx != null) {
			new Handler(Looper.getMainLooper()).post(() -> {
				// Runs after the current callback; the identity check skips a context replaced in
				// the meantime.
				if (mConnectionManager.getContext(serverId) == ctx) {
					tearDownLocally(ctx);
				}
			});
		} else if (pangu != null) {
			// No context to tear down; disconnect the socket itself.
			pangu.disconnectAsynchronously();
		}
		return true;
	}

	/**
	 * Re-evaluates the app mode from the current connected-server count.
	 */
	private void evaluateAppMode() {
		if (mAppModeController != null) {
			mAppModeController.evaluateMode(getConnectedServerCount());
		}
	}

	/**
	 * Public entry point to re-evaluate the app mode.
	 */
	public void maybeReevaluateAppMode() {
		evaluateAppMode();
	}

	@Override
	public void onServerPanguUpdate(String serverId, int panguMsgType, Object paramObj, String buttonStyle) {
		// Source for this server, used by most branches below.
		QVRSourceData serverSource = getSourceDataForEvent(serverId);

		// -1879048192 is 0x90000000, EVENT_GROUP_PANGU_COMMAND_ERROR.
		if (panguMsgType == -1879048192) {
			// Server-reported command/auth failure; the message and the handling
			// both key off the numeric error code.
			try {
				Map errInfo = (Map)paramObj;
				int errorCode = 0;
				if (errInfo.containsKey("error_code") && errInfo.get("error_code") instanceof Integer) {
					//伺服器有可能回錯誤代碼為一個已經解好的integer
					errorCode = (Integer) errInfo.get("error_code");

				}else if (errInfo.containsKey("error_code") && errInfo.get("error_code") instanceof String) {
					//伺服器有可能回錯誤代碼為一個沒解過的String
					//需要自行解碼
					String errCodeTmpStr = (String)errInfo.get("error_code");
					// Example: "0x1F" parses as 31 and "42" as 42; "0xFFFFFFFF" parses as
					// 4294967295 and becomes -1 after the int cast. A parse failure leaves 0.
					try {
						//Long解出來有機會比較大，再Cast成integer
						errorCode = (int) (errCodeTmpStr.startsWith("0x") ? (Long.parseLong(errCodeTmpStr.substring(2), 16)):(Long.parseLong(errCodeTmpStr, 10)));
					}catch(Exception e1) {
						e1.printStackTrace();
					}
				}

				// Auth rejection: stop reconnecting, and end the session once the
				// triage confirms the rejection.
				if (SessionAuthTriage.isAuthRejectionCode(errorCode)) {
					stopReconnecting(serverId);
					// recordRejection returns true once the triage confirms; until then only
					// reconnect is stopped.
					if (mSessionAuthTriage.recordRejection(serverId)) {
						String msg = mContext.getString(R.string.authenticationError);
						endSessionOver(serverId, msg, buttonStyle);
					}
					return;
				}

				// Map the numeric code to the user-facing message and whether it is suppressed.
				String panguErrorMsg;
				boolean onlyShowLog;
				switch(errorCode) {
					case -1778384869:
						panguErrorMsg = mContext.getString(R.string.license_domain_wrrning);
						onlyShowLog = false;
						break;
					case -1778384710:
					case -1778384707:
						panguErrorMsg = String.format("%s (0x%08X)", mContext.getString(R.string.The_maximum_number_of_connections), errorCode);
						onlyShowLog = false;
						break;
					case -1778384706:
						panguErrorMsg = String.format("%s (0x%08X)",
								String.format(mContext.getString(R.string.Your_account_requires_advanced_verification),
										getServerFwDisplayName()),
										errorCode);
						onlyShowLog = false;
						break;
					case -1778383608:
					case -1778383096:
					case -1778381050:
						panguErrorMsg = String.format("%s (0x%08X)", mContext.getString(R.string.system_is_busy), errorCode);
						onlyShowLog = false;
						break;
					case -1778379515:
						//需要隱藏的錯誤型態
						onlyShowLog = false;
						// The empty message skips all handling below.
						panguErrorMsg = "";
						break;
					default:
						panguErrorMsg = String.format("%s (0x%08X)", mContext.getString(R.string.An_unexpected_error_has_occurred), errorCode);
						// Unexpected failures are shown only in developer mode.
						onlyShowLog = !isShowDeveloperMessages();
						break;
				}

				// The handling keys off the error code, not the message text;
				// suppressed messages do nothing.
				if (!"".equals(panguErrorMsg) && !onlyShowLog) {
					// Handling depends on the code alone: SIGN_OUT ends the session, NOTICE
					// reaches only the active server's listeners, and anything else does nothing.
					switch (PanguCommandErrors.handlingOf(errorCode)) {
						case SIGN_OUT:
							endSessionOver(serverId, panguErrorMsg, buttonStyle);
							break;
						case NOTICE:
							// Only the active server shows the notice.
							boolean active = serverId != null && serverId.equals(mConnectionManager.getActiveServerID());
							if (active) {
								dispatchToListeners(serverId, -1879048192, new PanguCommandErrors.Notice(panguErrorMsg), buttonStyle);
							}
							break;
						default:
							break;
					}
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
		} else if(panguMsgType == 1 && paramObj instanceof ArrayList) {
			try {
				// Type 1 is a channel list; it is stored on the resolved source and on the
				// context's own source when that is a different object.
				ArrayList payload = (ArrayList) paramObj;
				// Store the channel list on the source resolved for this server.
				if (serverSource != null) {
					serverSource.setChannelList(payload, false);
				}
				ServerConnectionContext ctxForgo = mConnectionManager.getContext(serverId);
				if (ctxForgo != null && ctxForgo.getSourceData() != null && ctxForgo.getSourceData() != serverSource) {
					ctxForgo.getSourceData().setChannelList(payload, false);
				}
				if (ctxForgo != null) {
					// Marks that the live channel list arrived for this server.
					ctxForgo.markLiveInventoryDelivered();
				}

				// A non-active server queries through its own pangu; the active
				// server (or an untracked one) uses the shared query path.
				QPangu ctxPangu = (ctxForgo != null
						&& !serverId.equals(mConnectionManager.getActiveServerID()))
						? ctxForgo.getPangu() : null;

				// Background servers ask for emaps and views on their own pangu; the active
				// server, or an unknown one, uses the active-slot queries.
				if (ctxPangu != null) {
					ctxPangu.queryEmapList();
					ctxPangu.queryViewList();
				} else if (ctxForgo == null || serverId.equals(mConnectionManager.getActiveServerID())) {
					queryEmapList();
					queryViewList();
				}

				// An empty list goes straight to listeners as the access-right event; otherwise
				// rights and statuses are queried, and the list is re-sent only after the first
				// access-right reply.
				if(null == payload||payload.size() == 0){
					notifyAccessRight(serverId, (ArrayList)paramObj);
				}else{
					queryAccessRight();
					queryChannelsStatus();
					if(true != mFirstQuery){
						notifyChannelList(serverId, (ArrayList)paramObj, false);
					}
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
		}

		// Type 2 is the finished list; it is stored as finished and access rights are queried
		// again.
		if(panguMsgType == 2 && paramObj instanceof ArrayList) {
			if (serverSource != null) {
				serverSource.setChannelList((ArrayList) paramObj, true);
			}
			queryAccessRight();
		}

		if(panguMsgType == 5 && paramObj instanceof ArrayList) {
			notifyChannelStatus(serverId, (ArrayList)paramObj, buttonStyle);
		}else if(panguMsgType == 4194304 && paramObj instanceof ArrayList) {
			// The first access-right reply asks for PTZ and ends the first-query phase; later ones
			// re-send the channel list as finished. Listeners get the access rights either way.
			if(true != mFirstQuery){
				notifyChannelList(serverId, (ArrayList)paramObj, true);
			}else{
				queryChannelPTZList();
				mFirstQuery = false;
			}
			notifyAccessRight(serverId, (ArrayList)paramObj);
		}else if(panguMsgType == 6 && paramObj instanceof Map) {
			// Account info reply: dropped when its server is neither the active
			// server nor tracked by a per-server context; otherwise stored and
			// forwarded to listeners.
			boolean proceed = !(serverId != null
					&& !serverId.equals(mConnectionManager.getActiveServerID())
					&& mConnectionManager.getContext(serverId) == null);
			if (serverSource != null && proceed) {
				serverSource.setAccountInfo((Map)paramObj);
				dispatchToListeners(serverId, 8388608, paramObj, buttonStyle);
			}
		}else if(panguMsgType == 4 && paramObj instanceof ArrayList) {
			notifyChannelList(serverId, (ArrayList)paramObj, false);
		}else if(panguMsgType == 65536 && paramObj instanceof ArrayList) {
			ArrayList<QVREventEntry> filtered = new ArrayList<QVREventEntry>();
			for(QVREventEntry e: (ArrayList<QVREventEntry>)paramObj) {
				if(e.needToDisplay()) { filtered.add(e); }
			}
			notifyQueryLogs(serverId, filtered, buttonStyle);
		}else if(panguMsgType == 3 && paramObj instanceof ArrayList) {
			// Per-server buffer + per-server UI dispatch (notifyLogs handles both).
			ArrayList<QVREventEntry> filtered = new ArrayList<QVREventEntry>();
			for(QVREventEntry e: (ArrayList<QVREventEntry>)paramObj) {
				if(e.needToDisplay()) { filtered.add(e); }
			}
			notifyLogs(serverId, filtered);
		}else if(panguMsgType == 4096 && paramObj instanceof Map) {
			notifyEmapList(serverId, (Map)paramObj, false);
		}else if(panguMsgType == 8192 && paramObj instanceof Map) {
			notifyEmapList(serverId, (Map)paramObj, true);
		}else if(panguMsgType == 12288 && paramObj instanceof Map) {
			notifyViewList(serverId, (Map)paramObj, false);
		}else if(panguMsgType == 16384 && paramObj instanceof Map) {
			notifyViewList(serverId, (Map)paramObj, true);
		}else if(panguMsgType == 64 && paramObj instanceof ArrayList) {
			notifyTimelineList(serverId, (ArrayList)paramObj, buttonStyle);
		}else if(panguMsgType == 80 && paramObj instanceof ArrayList) {
			notifyRecList(serverId, (ArrayList)paramObj);
		}else if(panguMsgType == 96 && paramObj instanceof String) {
			try{
				String tmpZoneStr = (String) paramObj;
				if (serverSource != null) {
					serverSource.setTimeZone(tmpZoneStr);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}else if(panguMsgType == 112 && paramObj instanceof Map) {
			try{
				if (serverSource != null) {
					serverSource.setLicenseInfo((Map)paramObj);
				}
				notifyLicenseInfo(serverId, (Map)paramObj);
			}catch(Exception e){
				e.printStackTrace();
			}
		}else if(panguMsgType == 128 && paramObj instanceof Map) {
			try{
				if (serverSource != null) {
					serverSource.setServerInfo((Map)paramObj);
				}
				// The license query goes through the answering server's pangu,
				// falling back to the shared one.
				ServerConnectionContext serverInfoCtx = mConnectionManager.getContext(serverId);
				// The license follow-up goes through the answering server's pangu, or mPangu when
				// there is no context.
				QPangu followUpPangu = (serverInfoCtx != null)
						? serverInfoCtx.getPangu() : mPangu;
				if (followUpPangu != null) {
					followUpPangu.queryLicenseInfo();
				}
				// The IVA query goes to the active server and is throttled.
				queryIVAInfo();
				notifySystemInfo(serverId, (Map)paramObj);
				// Face live starts once the server info shows face support; repeats return early.
				if (serverSource != null && serverSource.isSupportFaceRecognition()) {
					startFaceLiveForServer(serverId);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}else if(panguMsgType == 160 && paramObj instanceof Map) {
			try{
				notifyServerLoading(serverId, (Map)paramObj, buttonStyle);
			}catch(Exception e){
				e.printStackTrace();
			}
		}else if(panguMsgType == 20480 && paramObj instanceof Map) {
			try{
				notifyServerIVA(serverId, (Map)paramObj, buttonStyle);
			}catch(Exception e){
				e.printStackTrace();
			}
		}else if(panguMsgType == 144 && paramObj instanceof Map) {
			try{
				Map tmpMap = (Map)paramObj;
				// A list under default_camera_list replaces the fisheye table; other maps are
				// ignored.
				if(true == tmpMap.containsKey("default_camera_list") && tmpMap.get("default_camera_list") instanceof ArrayList) {
					mPanguFisheyeSupportTable = new PanguFisheyeSupportTable((ArrayList)tmpMap.get("default_camera_list"));
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	// Single-slot QPanguDelegate callbacks are routed to the active server.

	@Override
	public void onConnected(QPangu pangu) {
		onServerConnected(mConnectionManager.getActiveServerID(), pangu);
	}

	@Override
	public void onConnectError(QPangu pangu, WebSocketError cause) {
		onServerConnectError(mConnectionManager.getActiveServerID(), pangu, cause);
	}

	@Override
	public void onDisconnected(QPangu pangu) {
		onServerDisconnected(mConnectionManager.getActiveServerID(), pangu);
	}

	@Override
	public void onPanguUpdate(int panguMsgType, Object paramObj, String buttonStyle) {
		onServerPanguUpdate(mConnectionManager.getActiveServerID(), panguMsgType, paramObj, buttonStyle);
	}

	public PanguFisheyeSupportTable.FisheyeSize GetFisheyeDewarpSetting(String serverid, int mechType, int channelNum) {
		return mPanguFisheyeSupportTable.GetFisheyeDewarpSetting(serverid, mechType, channelNum);
	}

	/**
	 * Fixed fallback "1.0.0" without a source or on error.
	 */
	public String getServerVersion() {
		try{
			if(mSource != null){
				return mSource.getServerVersion();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return "1.0.0";
	}

	public boolean isGuard() {
		try{
			if(mSource != null){
				return mSource.isGuard();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}

	public boolean isGuardInTakeOverMode() {
		try{
			if(mSource != null){
				return mSource.isGuardInTakeOverMode();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Source data first when it has a QVR entry, then the station, else false; the root is
	 * compared ignoring case.
	 */
	public boolean isQVRPro(){
		try{
			if(mSource != null && mSource.hasQVREntry()){
				return mSource.getAPIRoot().equalsIgnoreCase("qvrpro");
			}else if(mQVRStationAPI != null && mQVRStationAPI.getQVRStation() != null){
				return mQVRStationAPI.getQVRStation().getAPIRoot().equalsIgnoreCase("qvrpro");
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean isElite(){
		try{
			if(mSource != null && mSource.hasQVREntry()){
				return mSource.isElite();
			}else if(mQVRStationAPI != null && mQVRStationAPI.getQVRStation() != null){
				return mQVRStationAPI.getQVRStation().getAPIRoot().equalsIgnoreCase("qvrelite");
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Never true under a Center login.
	 */
	public boolean isVault() {
		try{
			// Never reported as a vault under a Center session.
			if (CenterSessionStore.isLoggedIn()) {
				return false;
			}
			if(mSource != null && mSource.hasQVREntry()){
				return mSource.isVault();
			}else if(mQVRStationAPI != null && mQVRStationAPI.getQVRStation() != null){
				return mQVRStationAPI.getQVRStation().getAPIRoot().equalsIgnoreCase("qvrrecordingvault");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}

	public boolean isQNE() {
		try {
			if(mSource != null && mSource.hasQVREntry()){
				return mSource.isQNE();
			}else if(mQVRStationAPI != null && mQVRStationAPI.getQVRStation() != null){
				return mQVRStationAPI.getQVRStation().isQNE();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

    // get Station Type display name
    public String getStationType() {
        // A fixed default name when neither source nor station can tell.
        String name = "QVR Pro";
        try {
            if (mSource != null && mSource.hasQVREntry()) {
                name = mSource.getFWDisplayName();
            } else if (mQVRStationAPI != null && mQVRStationAPI.getQVRStation() != null) {
                name = mQVRStationAPI.getQVRStation().getFWDisplayName();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return name;
    }

    @Override
    public String getAPIRoot() {
        // Fixed default root when neither source nor station can tell.
        String result = "qvrpro";
        try {
            if (mSource != null && mSource.hasQVREntry()) {
                result = mSource.getAPIRoot();
            } else if (mQVRStationAPI != null && mQVRStationAPI.getQVRStation() != null) {
                result = mQVRStationAPI.getQVRStation().getAPIRoot();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public String getQAuthType() {
        // "sid" unless the source or station says otherwise.
        String result = "sid";
        try {
            if (mSource != null && mSource.hasQVREntry()) {
                result = mSource.getQAuthType();
            } else if (mQVRStationAPI != null && mQVRStationAPI.getQVRStation() != null) {
                result = mQVRStationAPI.getQVRStation().getQAuthType();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public String getServerOS() {
        String os = "QTS";
        try {
            if (mSource != null && mSource.hasQVREntry()) {
                os = mSource.getServerOS();
            } else if (mQVRStationAPI != null && mQVRStationAPI.getQVRStation() != null) {
                // Upper-cased with the root locale, on the station path only.
                os = mQVRStationAPI.getQVRStation().getServerOS().toUpperCase(Locale.ROOT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return os;
    }

    public String getServerFwDisplayName(){
        String name = "QVR Pro";
        try {
            if (mSource != null && mSource.hasQVREntry()) {
                name = mSource.getServerFwDisplayName();
            } else if (mQVRStationAPI != null && mQVRStationAPI.getQVRStation() != null) {
                name = mQVRStationAPI.getQVRStation().getServerFwDisplayName();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return name;
    }

    public String getServerModel() {
        // Only the source provides a model; "--" otherwise.
        String model = "--";
        try {
            if (mSource != null && mSource.hasQVREntry()) {
                model = mSource.getServerModel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return model;
    }

    public String getServerFwBuildDate(){
        String date = "--";
        try {
            if (mSource != null && mSource.hasQVREntry()) {
                date = mSource.getServerFwBuildDate();
            } else if (mQVRStationAPI != null && mQVRStationAPI.getQVRStation() != null) {
                date = mQVRStationAPI.getQVRStation().getServerFwBuildDate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }

    public String getServerOSVersion(){
        String version = "";
        try {
            if (mSource != null && mSource.hasQVREntry()) {
                version = mSource.getServerOSVersion();
            } else if (mQVRStationAPI != null && mQVRStationAPI.getQVRStation() != null) {
                version = mQVRStationAPI.getQVRStation().getServerOSVersion();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    public String getServerOSNum(){
        String verNum = "";
        try {
            if (mSource != null && mSource.hasQVREntry()) {
                verNum = mSource.getServerOSNum();
            } else if (mQVRStationAPI != null && mQVRStationAPI.getQVRStation() != null) {
                verNum = mQVRStationAPI.getQVRStation().getServerOSNum();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return verNum;
    }

    public boolean isSupportFaceRecognition() {
        boolean result = false;
        try {
            // Any face-capable Center sub counts under a Center login; otherwise the active source
            // decides.
            if (CenterSessionStore.isLoggedIn() && CenterTopology.hasAnyFaceCapableSub()) {
                return true;
            } else if (mSource != null) {
                result = mSource.isSupportFaceRecognition();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean isSupportFaceProfile() {
        boolean result = false;
        try {
            if (mSource != null) {
                result = mSource.isSupportFaceProfile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Needs an app version below 2.0.0, a transport (HTTP or RTSP), and either a server of 1.1.0
     * or later or isElite(); (A && !E) || E reduces to A || E. Example: app 1.9.0 with server
     * 1.0.0 and isElite() false gives false.
     */
    public boolean isSupportShareLink() {
        return CommonFunctions.compareVersion(getApplicationVersionName(), "2.0.0") < 0 &&
                (CommonFunctions.compareVersion(getServerVersion(), "1.1.0") >= 0 &&
                !isElite()
                || isElite()) &&
                (isSupportShareLinkViaHTTP() || isSupporShareLinkViaRTSP());
    }

    public boolean isSupportShareLinkViaHTTP() {
        boolean result = false;
        try {
            if (mSource != null)
                result = mSource.isSupportShareLinkViaHTTP();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean isSupporShareLinkViaRTSP() {
        boolean result = false;
        try {
            if (mSource != null)
                result = mSource.isSupporShareLinkViaRTSP();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean isSupportSmartSearch() {
        boolean result = false;
        try {
            if (mSource != null)
                result = mSource.isSupportSmartSearch();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean isSmartSearchAvailable() {
        boolean result = false;
        try {
            if (mSource != null) {
                result = mSource.isSmartSearchAvailable();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public void setIVAInfo(Map<String, Object> metaData) {
        try {
            if (mSource != null) {
                mSource.setIVAInfo(metaData);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // When logged in to the center, each channel resolves to the source of its own server.
    private QVRSourceData sourceForChannel(String guid) {
        // Under a Center login each channel maps to its own autonomy's source, which may be null.
        if (CenterSessionStore.isLoggedIn()) {
            return CenterSourceData.forChannel(guid);
        }
        return mSource;
    }

    /*
     API : Per-channel setting.
     */
    public boolean isSupportSmartSearch(QVRChannelEntry entry) {
        String channelGuid = null;
        if (entry != null) {
            channelGuid = entry.getGUID();
        }
        QVRSourceData sourceData = sourceForChannel(channelGuid);
        boolean result = sourceData != null && sourceData.isSupportSmartSearch();
        return result;
    }

    /*
     API : Per-channel setting.
     */
    public boolean isSmartSearchAvailable(QVRChannelEntry entry) {
        String channelGuid = null;
        if (entry != null) {
            channelGuid = entry.getGUID();
        }
        QVRSourceData sourceData = sourceForChannel(channelGuid);
        boolean result = sourceData != null && sourceData.isSmartSearchAvailable();
        return result;
    }

    /*
    API : Per-channel setting.
    */
    public void setIVAInfo(QVRChannelEntry entry, Map<String, Object> metaData) {
        String channelGuid = null;
        if (entry != null) {
            channelGuid = entry.getGUID();
        }
        QVRSourceData sourceData = sourceForChannel(channelGuid);
        if (sourceData != null) {
            sourceData.setIVAInfo(metaData);
        }
    }

    public boolean isSupportUserActionLog() {
        boolean result = false;
        try {
            if (mSource != null)
                result = mSource.isSupportUserActionLog();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean isSupportExport() {
        boolean result = false;
        try {
            if (mSource != null)
                result = mSource.isSupportExport();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /*
    API : Per-channel setting.
     */
    public boolean isSupportExport(QVRChannelEntry entry) {
        String channelGuid = null;
        if(entry != null){
            channelGuid = entry.getGUID();
        }
        QVRSourceData qvrSourceData = sourceForChannel(channelGuid);
        return (qvrSourceData != null && qvrSourceData.isSupportExport());
    }

    // alert type 1: sound, 2: vibration, 3: sound and vibration
    public void doAlert() {
        try {
            // 1 plays the notification sound, 2 vibrates, 3 does both; other values do nothing.
            int alertType = getAppSetting().getAlertType();
            if (alertType == 1) {

                Uri defaultRingtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                MediaPlayer mp = new MediaPlayer();
                try {
                    mp.setDataSource(mContext, defaultRingtone);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Plays on the notification stream, and the player releases itself when done.
                mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                try {
                    mp.prepare();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mp.setOnCompletionListener(player -> player.release());
                mp.start();

            } else if (alertType == 2) {

                Vibrator v = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
                // wait 100 ms, vibrate 400 ms, twice, no repeat
                long[] pattern = {100, 400, 100, 400};
                // -1 means no repeat.
                v.vibrate(pattern, -1);

            } else if (alertType == 3) {
                Uri defaultRingtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                MediaPlayer mp = new MediaPlayer();
                try {
                    mp.setDataSource(mContext, defaultRingtone);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                try {
                    mp.prepare();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mp.setOnCompletionListener(player -> player.release());
                mp.start();

                Vibrator v = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
                // wait 100 ms, vibrate 400 ms, twice, no repeat
                long[] pattern = {100, 400, 100, 400};
                v.vibrate(pattern, -1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getIdentify() {
        if (mContext == null)
            return "";
        // Read from preferences; "" without a context or on error.
        String identify = "";
        try {
            identify = QVRProFCMListenerService.getTokenFromPrefs(mContext);
            DebugLog.log("[QVRServiceManager] identify length : " + identify.length());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return identify;
    }

    public String getPropertyIdentifyId() {
        if (mContext == null)
            return "";
        final SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
        // The first call stores ANDROID_ID under fcm_identify_id with commit(), so later calls
        // return the stored value.
        String identifyId = prefs.getString("fcm_identify_id", "");
        if (identifyId.isEmpty()) {
            try {
                SharedPreferences.Editor editor = prefs.edit();
                identifyId = Settings.Secure.getString(mContext.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                editor.putString("fcm_identify_id", identifyId);
                editor.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        DebugLog.log("[QVRServiceManager] PROPERTY_IDENTIFY_ID on app :" + identifyId);
        return identifyId;
    }

    public int getAppVersion() {
        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    public String getApplicationVersionName() {
        if (mContext == null)
            return "";
        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public String getServerName(String serverId) {
        String serverName = "";
        try {
            if (this.getServerController() != null) {
                QCL_Server server = this.getServerController().getServer(serverId);
                if (server != null) {
                    serverName = server.getName();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return serverName;
    }

    public int getMinRemainingDays() {
        if (mSource != null) {
            return mSource.getMinRemainingDays();
        } else {
            return 0;
        }
    }

    public boolean isAertRemainingDays() {
        if (mSource == null) {
            return false;
        }

        // Example: 5 days left with an alert at 7 gives true; 10 left gives false; 0 left, or no
        // alert threshold, gives false.
        boolean result = false;
        if (mSource.getMinRemainingDays() > 0) {
            if (mSource.getAlertRemainingDays() > 0) {
                if (mSource.getMinRemainingDays() <= mSource.getAlertRemainingDays()) {
                    result = true;
                } else {
                    result = false;
                }
            }
        }

        return result;
    }

    public boolean isEmergency() {
        if (CenterSessionStore.isLoggedIn()) {
            return false;
        }
        // Emergency counts only while not expired, and never under a Center login.
        if (mSource != null && mSource.isEmergencyMode() && !mSource.isEmergencyExpired()) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isInGraceMode() {
        if (CenterSessionStore.isLoggedIn()) {
            return false;
        }
        if (mSource != null) {
            return mSource.isInGraceMode();
        } else {
            return false;
        }
    }

    public boolean ApiCheckStatus() {
        if (CenterSessionStore.isLoggedIn()) {
            // A Center login always passes the check.
            return true;
        }
        if (mSource != null) {
            return mSource.ApiCheckStatus();
        } else {
            return true;
        }
    }

    public String getLicenseName() {
        if (mSource != null) {
            return mSource.getLicenseName();
        } else {
            return "";
        }
    }

    public boolean isGoldActived() {
        if (mSource != null) {
            return mSource.isGoldActived();
        } else {
            return false;
        }
    }

    public boolean isPlaybackActived() {
        if (mSource != null) {
            return mSource.isPlaybackActived();
        } else {
            return false;
        }
    }

    public String getServerName() {
        String serverName = "";
        try {
            // Falls back to the controller's name when the source has none; a missing server
            // throws and "" comes back.
            if (mSource != null && !mSource.getServerName().isEmpty()) {
                serverName = mSource.getServerName();
            } else {
                serverName = this.getServer().getName();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return serverName;
    }


    public boolean isDomainUser() {
        if (mSource != null) {
            return mSource.isDomainUser();
        } else {
            return false;
        }
    }

    public String getTrialType() {
        if (mSource != null) {
            return mSource.getTrialType();
        } else {
            return "";
        }
    }

    public Boolean isTrialType() {
        // An empty trial type means a paid license.
        if (getTrialType().length() != 0) { //trial
            return true;
        } else { //paid
            return false;
        }
    }


    public long getMinPlaybackTime() {
        long rightNow = System.currentTimeMillis();
        // Gold lifts the limit, so 0 allows any time; otherwise 14 days back, 1 209 600 000 ms.
        if (this.isGoldActived())
            return 0;
        else {
            // 14 days back
            return (rightNow - (14L * 24 * 60 * 60 * 1000));
        }
    }

    public boolean isOverPlayback(final long playbackTime) {
        long rightNow = System.currentTimeMillis();
        // With playback licensed nothing is too old; otherwise anything older than 14 days is.
        if (this.isPlaybackActived())
            return false;
        else {
            // older than 14 days
            return (playbackTime < (rightNow - (14L * 24 * 60 * 60 * 1000)));
        }
    }

    public boolean isPanguCommandSupported(final int channelGUID, final int panguCmd) {
        // False without an API or pangu.
        if (mQVRStationAPI == null) {
            return false;
        }
        QPangu pangu = mPangu;
        if (pangu == null) {
            return false;
        }
        return pangu.isPanguCommandSupported(channelGUID, panguCmd);
    }

    public boolean isSupportServerLoading() {
        QPangu pangu = mPangu;
        if (pangu == null) {
            return false;
        }
        return pangu.isPanguCommandSupported(12, 12001);
    }

    private static String streamToString(InputStream is) {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
        String line;
        StringBuilder result = new StringBuilder();
        try {
            // Each line is kept with a trailing newline; a read error returns what was read so
            // far.
            while ((line = bufferedReader.readLine()) != null) {
                result.append(line).append("\n");
            }
        } catch (IOException e) {
        } finally {
            try {
                bufferedReader.close();
            } catch (IOException e) {
            }
        }
        return result.toString();
    }

    public ArrayList<QCL_Server> getDemoSiteList() {
        ArrayList<QCL_Server> demoSiteList = new ArrayList<>();
        try {
            // Only when the demo flag is set; sites come from the raw demo JSON's demos array with
            // fixed login settings. Any error returns the sites built so far.
            if (this.isShowDemoSite()) {
                InputStream inputStream = mContext.getResources().openRawResource(com.zendavel.qvr.R.raw.demo);
                JSONObject jsonObject = new JSONObject(streamToString(inputStream));
                Map<String, Object> data = CommonFunctions.jsonToMap(jsonObject);

                if (data.containsKey("demos")) {
                    ArrayList<Map<String, Object>> sites = (ArrayList) data.get("demos");

                    for (int i = 0; i < sites.size(); i++) {
                        Map<String, Object> site = sites.get(i);

                        String demoName = (String) site.get("name");
                        String demoHost = (String) site.get("host");

                        QCL_Server server = new QCL_Server();
                        server.setName(demoName);
                        server.setHost(demoHost);
                        server.setIsDemoSite(true);
                        server.setSSL("1");
                        server.setUsername("demo_user");
                        server.setPassword("DEMO_PASSWORD_PLACEHOLDER");
                        demoSiteList.add(server);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return demoSiteList;
    }


    public boolean isAdminUser() {
        boolean result = false;
        try {
            if (mSource != null) {
                // The source decides when present, using the active API; otherwise the API alone
                // does, given null.
                result = mSource.isAdmin(mQVRStationAPI);
            } else if (mQVRStationAPI != null) {
                result = mQVRStationAPI.isAdmin(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;

    }


    public void setSequentialMode(boolean sequentialMode) {
        try {
            if (this.getServer() != null) {
                QCL_Server server = this.getServer();
                server.setMetaData("prefs_sequential_mode", sequentialMode);
                // Saved through a freshly fetched controller for the context.
                ServerControlManager.getInstance(mContext).updateServer(server.getUniqueID(), server);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean getSequentialMode() {
        boolean result = false;
        try {
            if (this.getServer() != null && this.getServer().getMetaData("prefs_sequential_mode") != null)
                result = (Boolean) this.getServer().getMetaData("prefs_sequential_mode");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public void setMultiStreamMode(int gridStreamID) {
        try {
            if (this.getServer() != null) {
                QCL_Server server = this.getServer();
                server.setMetaData("prefs_multi_stream_mode", gridStreamID);
                ServerControlManager.getInstance(mContext).updateServer(server.getUniqueID(), server);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getMultiStreamMode() {
        // 3 when unset.
        int result = 3;
        try {
            if (this.getServer() != null && this.getServer().getMetaData("prefs_multi_stream_mode") != null)
                result = (Integer) this.getServer().getMetaData("prefs_multi_stream_mode");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public void setChannelStreamPref(QVRChannelEntry channelEntry, int streamID) {
        try {
            if (this.getServer() != null) {
                QCL_Server server = this.getServer();
                server.setMetaData(String.format("prefs_channel_live_stream_%s", channelEntry.getGUID()), streamID);
                ServerControlManager.getInstance(mContext).updateServer(server.getUniqueID(), server);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getChannelLiveStreamPref(QVRChannelEntry channelEntry) {
        try {
            if (this.getServer() != null &&
                    this.getServer().getMetaData(String.format("prefs_channel_live_stream_%s", channelEntry.getGUID())) != null) {
                int streamID = (Integer) this.getServer().getMetaData(String.format("prefs_channel_live_stream_%s", channelEntry.getGUID()));
                // Example: stored 2 on a channel with streams 1 and 2 gives 2; stored 5 on it
                // gives 0; stored 150 passes through as 150; stored 0 gives 0.
                if (streamID <= 100) { // must match one of the channel's stream indexes
                    if (streamID == 0) {
                        return 0;
                    } else {
                        for (QVRStreamEntry entry : channelEntry.getStreamEntries()) {
                            if (streamID == entry.getStreamIndex()) {
                                return streamID;
                            }
                        }
                    }
                    return 0;
                } else {
                    return streamID;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }



    public void getCameraLiveCacheImage(final String camUID, final Object object, final GetCacheImageInterface callback) {
        try {


            // Timestamp 0 asks for the live URL; with no station no URL comes and the callback
            // never runs.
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
                                        // Failure reports a null bitmap with time 0.
                                        callback.notifyGetCacheImage(camUID, 0, null, object);
                                    }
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


            // Same as the live version, with the time carried through to the callback.
            prepareSnapshotURL(camUID, timestamp, new SnapshotURLCallback() {
                @Override
                public void onGetSnapshotURL(String snapshotUrl) {

                    GlideApp.with(getContext())
                            .asBitmap()
                            .load(new StreamPreviewWrapper(snapshotUrl))
                            .listener(new RequestListener<Bitmap>() {
                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {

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
        // Crash collection always changes; an analytics failure is only logged.
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(enabled);
        try {
            QapAnalytics.get().onConsentChanged(enabled);
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    public Class<?> getSingleViewClass() {
        // App versions 2.0.0 and up use the combined live and playback screen.
        if (CommonFunctions.compareVersion(getApplicationVersionName(), "2.0.0") >= 0) {
            return LivePlaybackActivity.class;
        } else {
            return CameraViewActivity.class;
        }
    }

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
            // Any source with an id, Center or not, uses that id; a null source throws and falls
            // to an empty id with no second URL.
            return new ServerUrlWrapper(mSource.getSingleServersID(), url, url, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ServerUrlWrapper("", url, null, null);
    }

    public void startSurveillanceSessionKeepAlive() {
        synchronized (mSessionKeepAliveLock) {
            // A running schedule is kept; only a finished or missing one is replaced.
            if (mSessionKeepAliveFuture != null && !mSessionKeepAliveFuture.isDone()) {
                return;
            }
            // First tick at once, then 60 s after each tick ends.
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
                // cancel(false) lets a running tick finish.
                mSessionKeepAliveFuture.cancel(false);
                mSessionKeepAliveFuture = null;
            }
        }
    }

    private void checkAllSurveillanceSessionsSafely() {
        try {
            // Catching here keeps the schedule alive, since scheduleWithFixedDelay stops repeating
            // after a run throws.
            checkAllSurveillanceSessions();
        } catch (RuntimeException e) {
            DebugLog.log("[QVRServiceManager] session keep-alive tick failed: " + e.getClass().getSimpleName());
        }
    }

    private void checkAllSurveillanceSessions() {
        // Center logins skip the check.
        if (CenterSessionStore.isLoggedIn()) {
            return;
        }
        for (ServerConnectionContext server : mConnectionManager.getAll()) {
            if (server == null || server.getSession() == null) {
                continue;
            }
            try {
                // Each check runs on the pool, so one slow server does not hold up the single
                // keep-alive thread.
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
            // Blocking check; a RuntimeException is recorded as INDETERMINATE.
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
            // Re-runs off the main thread.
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

        // Under a Center login the result goes to the channel's autonomy source.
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
        // Center logins search all autonomies by id.
        if (CenterSessionStore.isLoggedIn()) {
            return CenterSourceData.findSmartSearchItem(uniqueId);
        }
        if (mSource != null) {
            return mSource.getSmartSearchItem(uniqueId);
        }
        return new HashMap<>();
    }

    public Map<String, Object> getSmartSearchItem(String eventGuid, String uniqueId) {
        // The first argument is treated as a server id by getSourceDataForEvent; an unknown one
        // falls to the active source.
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
        // An empty map means missing.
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

    public static String getSmartSearchItemType(Map<String, Object> results) {
        try {

            // An enabled config needs a Boolean under enabled; a missing one throws and ends in
            // the default label.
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
        // Foreign detection label when nothing is enabled or parsing fails.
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

    public static int getSmartSearchSensitivityText(int sensitivity) {
        // 1 ultra low, 3 low, 7 high, 9 and 10 ultra high; any other value, 5 included, is medium.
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

    public static int getSmartSearchSensitivityByIndex(int index) {
        try {
            // An index out of range gives 5.
            return arrayListSmartSearchSensitivity.get(index);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 5;
    }

    public static String getSmartSearchSkipKeyFrameByIndex(int index) {
        try {
            // "" for a bad index.
            return String.valueOf(arrayListSmartSearchSkipKeyFrames.get(index));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }


    public void updateChannelOpenTimestamp(String channelGuid) {
        try {
            // Throws, caught below, without a source or server.
            QCL_Server server = mServerController.getServer(mSource.getSingleServersID());

            Map<String, Integer> channelTimestamp;
            if (server.getMetaData("PREFS_CHANNEL_LAST_OPEN_TIMESTAMP") != null) {
                channelTimestamp = (Map<String, Integer>) server.getMetaData("PREFS_CHANNEL_LAST_OPEN_TIMESTAMP");
            } else {
                channelTimestamp = new HashMap<>();
            }

            // Seconds since the epoch, cast to int.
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

    public void updateServerDomainList(final QCL_Server server, final QVRStationAPI QVRProStationAPI, final QCL_Session session){
        try {
            // Runs on a new thread. With a domain list, an unconfirmed server is compared first;
            // no message means the server list and login info are updated, while a message opens a
            // confirmation dialog.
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
            // Stored per GUID under DetectionRegion-<guid>; missing gives a fresh 10 by 10 region.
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

    public static boolean IsEventGroup(int event, int flag) {
        // Example: IsEventGroup(96, 64) is true, since 96 & 64 = 64; IsEventGroup(64, 96) is
        // false, since 64 & 96 = 64, not 96.
        return (event & flag) == flag;
    }

    // The source cache is kept only outside center mode and when it holds at least one entry.
    static boolean shouldPersistSourceCache(boolean isCenterMode, int count) {
        // Example: (false, 8) is true; (true, 8) and (false, 0) are false.
        return !isCenterMode && count > 0;
    }
}
