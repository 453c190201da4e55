package com.zendavel.qvr.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zendavel.qvr.async.QVRRequest;
import com.zendavel.qvr.center.CenterSessionStore;
import com.zendavel.qvr.center.CenterTopology;
import com.zendavel.qvr.qtshttp.qvrstation.QVRSourceData;
import com.zendavel.qvr.serverlogin.ServerServiceType;
import com.zendavel.qvr.service.AppModeController;
import com.zendavel.qvr.service.QVRMultiServerNotifyInterface;
import com.zendavel.qvr.service.QVRServiceManager;
import com.zendavel.qvr.service.ServerConnectionContext;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.startupwizard.QCL_PrivacyUtil;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.qnapcloudanalyticslibrary.jsonhelper.util.QCA_AnalyticsHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * QapAnalytics Entry point for QAP usage analytics.
 *  The singleton gates on the opt-in per lifecycle call, queues records,
 *  and the sweep uploads or retries them.
 */
public final class QapAnalytics implements QVRMultiServerNotifyInterface, AppModeController.ConnectedSetListener {

    /** Notification groups registered with QVRServiceManager. */
    static final int LISTEN_GROUPS = 28673;

    private static final String TAG = "[QapAnalytics] ";
    static final String QUEUE_FILE = "qap_analytics_queue.json";

    /** Interval of the periodic sweep timer. */
    static final long SWEEP_INTERVAL_MS = 3_600_000L;
    /** Per-batch record cap. */
    static final int SWEEP_BATCH_SIZE = 50;
    /** Back-off after an upload that failed without being rejected. */
    static final long RETRY_BACK_OFF_MS = 300_000L;
    /** Cool-down after the service rejects a batch. */
    static final long REJECTION_COOL_DOWN_MS = 3_600_000L;
    /** After this many refusals of the same leading record the batch is dropped. */
    static final int MAX_REFUSALS_PER_BATCH = 3;

    static final long PERIODIC_UPLOAD_INTERVAL_MS = 86_400_000L;

    /** Grace period before the held login records are flushed. */
    static final long LOGIN_AI_GRACE_MS = 10_000L;
    /** Hard cap: flush login records anyway after this long. */
    static final long LOGIN_FLUSH_TIMEOUT_MS = 300_000L;
    /** Delay before a connected count of zero is treated as a logout. */
    static final long LOGOUT_DEBOUNCE_MS = 30_000L;

    /** Delay before initialising the singleton. */
    static public final long INIT_DELAY_MS = 3_000L;
    private static QapAnalytics sInstance;

    /** Execute {@code r} on the main thread, swallowing exceptions. */
    private void post(Runnable r) {
        // Exceptions are logged rather than rethrown, so one failing task cannot crash the main
        // looper.
        mMain.post(() -> guard(r));
    }

    public static synchronized QapAnalytics get() {
        if (sInstance == null) {
            sInstance = new QapAnalytics();
        }
        return sInstance;
    }

    private QapAnalytics() {
    }

    private static void guard(Runnable r) {
        try {
            r.run();
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    // ---- opt-in / lifecycle gate ----
    private boolean mCollecting;

    // ---- wiring (built once, on the main thread) ----
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private Context mContext;
    private QapQueue mQueue;
    private QapTransport mTransport;
    private JSONObject mContextJson;
    private boolean mInitialized;

    // ---- session / AI gating ----
    private boolean mSessionActive;     // logged-in state that drives login reports
    private boolean mAiObserved;        // FACE_SERVICES fired since the session began
    private boolean mPendingLoginFlush; // login records tentatively held for AI/inventory
    private boolean mGraceArmed;        // the grace timer has been posted for it
    private boolean mPeriodicArmed;     // the 24h loop is running for this session

    // ---- Readiness inventory ----
    private final Set<String> mReady = new HashSet<>();

    // ---- sweep state (main-thread) ----
    private boolean mSweepInFlight;
    private long mNotBeforeMs;
    private JSONObject mRefusedHead;
    private int mHeadRefusals;
    private int mLastConnectedCount;

    // ---- service authorisation (main-thread) ----
    /** true once any upload has been ACCEPTED in this start; a REJECTED before that means not authorised. */
    private boolean mAcceptedOnce;
    /** true for this start after the very first batch is refused: stay off until the next start. */
    private boolean mUnauthorized;

    /** Hourly retry of the leftover queue. */
    private final Runnable mSweepTick = new Runnable() {
        @Override
        public void run() {
            guard(QapAnalytics.this::sweep);
            // Re-posts itself even when the sweep throws, because guard swallows the exception.
            mMain.postDelayed(this, SWEEP_INTERVAL_MS);
        }
    };

    private final Runnable mPeriodicTick = new Runnable() {
        @Override
        public void run() {
            guard(QapAnalytics.this::periodicUpload);
            if (mPeriodicArmed) {
                mMain.postDelayed(this, PERIODIC_UPLOAD_INTERVAL_MS);
            }
        }
    };

    private final Runnable mLoginGrace = () -> guard(QapAnalytics.this::flushLoginRecords);
    private final Runnable mLoginWatchdog = () -> guard(() -> {
        DebugLog.log(TAG + "Login-flush watchdog fired, forcing flush");
        flushLoginRecords();
    });

    private final Runnable mLogoutDebounce = () -> guard(() -> {
        // Only treat as a real logout if still zero and we were logged in.
        if (mLastConnectedCount == 0 && mSessionActive) {
            mSessionActive = false;
            onLogout();
        }
    });

    private final BroadcastReceiver mTopologyChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            guard(QapAnalytics.this::tryFlushLoginRecords);
        }
    };

    /**
     * One-time wiring; starts collecting if the analytics service is available
     * and consent is given.
     */
    public void init(Context context) {
        // All state here is main-thread only, so a call from another thread re-posts itself to the
        // main looper.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mMain.post(() -> init(context));
            return;
        }
        // Guards against registering the listeners and the receiver twice.
        if (mInitialized) return;
        mContext = context.getApplicationContext();
        mQueue = new QapQueue(new java.io.File(mContext.getFilesDir(), QUEUE_FILE));
        mContextJson = buildContext(mContext);
        mTransport = new QapTransport(mContext, mContextJson.optString("app_version", ""));

        // Session-independent registrations, so the next login is still observed.
        QVRServiceManager mgr = QVRServiceManager.getInstance();
        mgr.registerListener(this, LISTEN_GROUPS);
        AppModeController app = mgr.getAppModeController();
        if (app != null) {
            app.addConnectedSetListener(this);
        }
        LocalBroadcastManager.getInstance(mContext).registerReceiver(
                mTopologyChanged, new IntentFilter("com.zendavel.qvr.center.TOPOLOGY_CHANGED"));
        mLastConnectedCount = mgr.getConnectedServerCount();
        // Seeds the session state so a process started while already connected counts as logged in
        // without a connected-set callback.
        mSessionActive = mLastConnectedCount > 0;
        mInitialized = true;
        DebugLog.log(TAG + "Initialized, queued=" + mQueue.size());
        if (!mTransport.available()) {
            DebugLog.log(TAG + "No analytics service on this cloud site, collection dormant");
            return;
        }
        if (!consentGiven()) {
            // Records left from a launch made while consent was given are discarded when consent
            // is now off.
            mQueue.clear();
            DebugLog.log(TAG + "Opt-in disabled at startup, collection dormant");
            return;
        }

        startCollecting();
    }

    /**
     * Apply a consent change. Starts collection on a false->true edge, stops it
     * and drops the queue on a true->false edge.
     */
    public void onConsentChanged(boolean enabled) {
        post(() -> {
            // Ignored before init, because init reads consent itself. Repeating the current state
            // is a no-op.
            if (!mInitialized || enabled == mCollecting) return;
            DebugLog.log(TAG + "[OptIn] user toggled analytics opt-in to " + (enabled ? "ON" : "OFF"));
            if (enabled) {
                if (!mTransport.available()) {
                    DebugLog.log(TAG + "No analytics service on this cloud site, collection stays dormant");
                    return;
                }
                startCollecting();
            } else {
                stopCollecting();
            }
        });
    }

    /** Called when the app comes to the foreground; tries a sweep. */
    public void onAppForeground() {
        post(this::sweep);
    }

    private void startCollecting() {
        if (mUnauthorized) {
            DebugLog.log(TAG + "Not authorised at this start; collection stays off until the next start");
            return;
        }
        // mCollecting must be true before onAppLaunch and onLogin, because enqueue drops records
        // unless collecting.
        mCollecting = true;
        // A fresh start ignores any back-off left over from an earlier collecting period.
        mNotBeforeMs = 0;
        // Removed first so repeated starts leave exactly one hourly tick pending.
        mMain.removeCallbacks(mSweepTick);
        mMain.postDelayed(mSweepTick, SWEEP_INTERVAL_MS);
        onAppLaunch();
        if (loggedIn()) {
            onLogin();
        }
        // Usually a no-op, because the enqueue above has already started a sweep. It still covers
        // records queued in earlier launches when nothing new was enqueued.
        sweep();
    }

    /** Tear down timers and drop the whole queue. */
    private void stopCollecting() {
        mCollecting = false;
        mMain.removeCallbacks(mSweepTick);
        mMain.removeCallbacks(mPeriodicTick);
        mPeriodicArmed = false;
        cancelPendingLoginFlush();
        mQueue.clear();
        DebugLog.log(TAG + "Collection stopped; queue purged");
    }

    /** Whether the user has enabled the privacy opt-in. */
    private boolean consentGiven() {
        return mContext != null && QCL_PrivacyUtil.isMyQNAPcloudPrivacyEnable(mContext);
    }

    /** Re-checks consent while collecting; stops collection if it has been withdrawn. */
    private boolean stillConsenting() {
        if (!mCollecting) return false;
        if (consentGiven()) return true;
        DebugLog.log(TAG + "[OptIn] toggle is off");
        stopCollecting();
        return false;
    }

    /** Currently logged into the service, from the authoritative connection set. */
    private boolean loggedIn() {
        return mSessionActive;
    }

    /** Profile records for the launch-only burst. */
    private void onAppLaunch() {
        DebugLog.log(TAG + "onAppLaunch");
        enqueue(profileRecords(System.currentTimeMillis()));
    }

    @Override
    public void onConnectedSetChanged(int size) {
        post(() -> {
            if (!mInitialized) return;
            int previous = mLastConnectedCount;
            mLastConnectedCount = size;
            if (size == 0) {
                if (mSessionActive) {
                    // Debounce: treat as logout only after a delay, so a
                    // b2b disconnect followed by an immediate reconnect is not a logout.
                    mMain.removeCallbacks(mLogoutDebounce);
                    mMain.postDelayed(mLogoutDebounce, LOGOUT_DEBOUNCE_MS);
                }
            } else {
                // Non-zero result cancels any pending logout.
                mMain.removeCallbacks(mLogoutDebounce);
                if (!mSessionActive) {
                    mSessionActive = true;
                    onLogin();
                } else if (previous > 0 && size > previous && !mPendingLoginFlush) {
                    // More servers connected: report as a new login.
                    onLogin();
                }
            }
        });
    }

    /** A new login session begins: enqueues profiles, holds the login records, arms the periodic upload. */
    private void onLogin() {
        if (!mCollecting) return;
        DebugLog.log(TAG + "onLogin");
        // Profile records are pushed eagerly, not tied to the hold.
        enqueue(profileRecords(System.currentTimeMillis()));
        // Clears the grace and watchdog timers of any earlier hold before starting this one, so
        // the old timers cannot flush the new session early.
        cancelPendingLoginFlush();
        mPendingLoginFlush = true;
        // The watchdog forces a flush after 5 minutes even if inventory or FACE_SERVICES never
        // becomes ready.
        mMain.postDelayed(mLoginWatchdog, LOGIN_FLUSH_TIMEOUT_MS);
        tryFlushLoginRecords();
        // Armed once per session. Only onLogout or stopCollecting clears it, so repeated logins
        // keep a single daily loop.
        if (!mPeriodicArmed) {
            mPeriodicArmed = true;
            mMain.postDelayed(mPeriodicTick, PERIODIC_UPLOAD_INTERVAL_MS);
        }
    }

    /**
     * The caller has already cleared mSessionActive. The queue and collection stay untouched; only
     * session gating is reset.
     */
    private void onLogout() {
        DebugLog.log(TAG + "onLogout");
        mMain.removeCallbacks(mPeriodicTick);
        mPeriodicArmed = false;
        cancelPendingLoginFlush();
        mAiObserved = false;
        mReady.clear();
    }

    /** Daily upload of profile records, plus session records while logged in. */
    private void periodicUpload() {
        long now = System.currentTimeMillis();
        List<JSONObject> batch = profileRecords(now);
        if (loggedIn()) {
            batch.addAll(sessionRecords(now));
        }
        enqueue(batch);
    }

    // QVRMultiServerNotifyInterface
    @Override
    public void notifyServerUpdate(int action, Object obj, String scKey, String serverId) {
        // 24576: service update, 12288: view data, 4096: emap data, 1: other server update
        final boolean ai = action == 24576 && "FACE_SERVICES".equals(scKey);
        // Filtering runs on the notifying thread. Only accepted groups post to the main thread,
        // where the state is changed.
        if (!ai && action != 12288
                && action != 4096
                && action != 1) {
            return; // not a group analytics reports on
        }
        post(() -> {
            if (ai) {
                mAiObserved = true;
            } else if (action == 12288 && serverId != null) {
                mReady.add("view:" + serverId);
            } else if (action == 4096 && serverId != null) {
                mReady.add("emap:" + serverId);
            }
            // Re-check whether the held login records can be flushed.
            if (mPendingLoginFlush) tryFlushLoginRecords();
        });
    }

    @Override
    public void notifyServerUpdate(int action, Object obj, String scKey) {
    }

    /**
     * Arms the grace timer for the held login records once the inventory is ready
     * and, on face-capable servers, FACE_SERVICES has been observed.
     */
    private void tryFlushLoginRecords() {
        // mGraceArmed keeps later notifications from re-posting the grace timer. Once armed, the
        // 10 s grace fires regardless of further events.
        if (!mPendingLoginFlush || mGraceArmed || !inventoryReady()) {
            return;
        }
        // Servers that cannot run face services do not wait for FACE_SERVICES.
        if (!mAiObserved && QVRServiceManager.getInstance().hasAnyFaceCapableServer()) {
            return; // face-capable server but FACE_SERVICES not yet seen
        }
        mGraceArmed = true;
        mMain.postDelayed(mLoginGrace, LOGIN_AI_GRACE_MS);
    }

    /**
     * Per-subsidiary (per-E2E-tunnel) readiness.
     */
    private boolean inventoryReady() {
        QVRServiceManager mgr = QVRServiceManager.getInstance();
        if (CenterSessionStore.isLoggedIn()) {
            return CenterTopology.hasChannelInventoryForReachableSubs();
        }
        // B2B: every connected subsidiary must be channel-ready.
        List<String> serverIds = mgr.getAllConnectedServerIDs();
        // With no connected server IDs there is nothing to report, so inventory counts as not
        // ready.
        if (serverIds == null || serverIds.isEmpty()) {
            return false;
        }
        for (String serverId : serverIds) {
            ServerConnectionContext ctx = mgr.getServerContext(serverId);
            // Servers without a context are skipped. If every ID is skipped, inventory counts as
            // ready.
            if (ctx == null) continue; // no live E2E link to wait on
            QVRSourceData sd = ctx.getSourceData();
            // Either a notification seen during this session or data already in the source data
            // satisfies readiness.
            boolean views = mReady.contains("view:" + serverId) || !isEmpty(sd == null ? null : sd.getViewList());
            boolean emaps = mReady.contains("emap:" + serverId) || !isEmpty(sd == null ? null : sd.getEmapList());
            if (!ctx.hasLiveInventory() || !views || !emaps) {
                return false;
            }
        }
        return true;
    }

    /** Releases the held login records once and enqueues them. */
    private void flushLoginRecords() {
        // Both the grace timer and the watchdog can reach here. The first call clears the hold, so
        // later calls return.
        if (!mPendingLoginFlush) return;
        cancelPendingLoginFlush();
        // The hold is cancelled before this check, so records held across a logout or an opt-out
        // are dropped, not kept.
        if (!mCollecting || !loggedIn()) return;
        List<JSONObject> batch = sessionRecords(System.currentTimeMillis());
        DebugLog.log(TAG + "Flushing login records: aiObserved=" + mAiObserved
                + " inventoryReady=" + inventoryReady() + " connected=" + mLastConnectedCount
                + " center=" + CenterSessionStore.isLoggedIn() + " " + batch);
        enqueue(batch);
    }

    private void cancelPendingLoginFlush() {
        mPendingLoginFlush = false;
        mGraceArmed = false;
        mMain.removeCallbacks(mLoginGrace);
        mMain.removeCallbacks(mLoginWatchdog);
    }

    // ---- Record building ----

    private List<JSONObject> profileRecords(long nowMs) {
        List<String> serverTypes = new ArrayList<>();
        // A failure reading the server list still yields both profile records, with whatever types
        // were collected.
        try {
            QBW_ServerController sc = QVRServiceManager.getInstance().getServerController();
            List<QCL_Server> servers = sc == null ? null : sc.getServerList();
            if (servers != null) {
                for (QCL_Server s : servers) {
                    if (s == null) continue;
                    serverTypes.add(QapRecords.profileType(
                            ServerServiceType.displayType(s)));
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        List<JSONObject> out = new ArrayList<>();
        // Profile records always carry a count of 0 and an empty group list, whatever the
        // connected state.
        out.add(QapRecords.serverInfo(serverTypes, 0, nowMs));
        out.add(QapRecords.groupInfo(new ArrayList<>(), nowMs));
        return out;
    }

    private List<JSONObject> sessionRecords(long nowMs) {
        QVRServiceManager mgr = QVRServiceManager.getInstance();
        boolean center = CenterSessionStore.isLoggedIn();
        QapRecords.Counts c = sessionCounts(mgr, center);

        String serverType;
        if (center) {
            serverType = "QVR Center";
        } else {
            QCL_Server active = mgr.getServer();
            serverType = QapRecords.profileType(ServerServiceType.displayType(active));
        }

        List<String> groupTypes = new ArrayList<>();
        if (center) {
            for (com.zendavel.qvr.center.CenterAutonomy za
                    : CenterTopology.getAutonomyList()) {
                if (za != null) groupTypes.add(QapRecords.autonomyType(za.mode));
            }
        } else {
            // B2B: server_type_list — one profileType per connected subsidiary.
            List<String> ids = mgr.getAllConnectedServerIDs();
            if (ids != null) {
                for (String id : ids) {
                    groupTypes.add(QapRecords.profileType(
                            ServerServiceType.displayType(mgr.getServer(id))));
                }
            }
            // Guarantees at least one group type when no subsidiary is connected.
            if (groupTypes.isEmpty()) groupTypes.add(serverType);
        }

        List<String> aiTypes = new ArrayList<>();
        for (com.zendavel.qvr.face.nats.IvaService iva : mgr.getAllIvaServices()) {
            if (iva != null) aiTypes.add(iva.type);
        }

        List<JSONObject> out = new ArrayList<>();
        out.add(QapRecords.loginServerInfo(serverType, c, nowMs));
        out.add(QapRecords.loginGroupInfo(groupTypes, c, nowMs));
        out.add(QapRecords.aiTaskInfo(aiTypes, nowMs));
        return out;
    }

    private static QapRecords.Counts sessionCounts(QVRServiceManager mgr, boolean center) {
        int viewCount, channelCount, emapCount;
        if (center) {
            viewCount = size(mgr.getViewList());
            channelCount = size(mgr.getChannelList());
            emapCount = size(mgr.getEmapList());
        } else {
            List<String> ids = mgr.getAllConnectedServerIDs();
            viewCount = emapCount = channelCount = 0;
            if (ids != null) {
                for (String id : ids) {
                    channelCount += size(mgr.getChannelList(id));
                    ServerConnectionContext ctx = mgr.getServerContext(id);
                    QVRSourceData sd = ctx == null ? null : ctx.getSourceData();
                    if (sd != null) {
                        viewCount += size(sd.getViewList());
                        emapCount += size(sd.getEmapList());
                    }
                }
            }
        }
        // The channel count fills two of the four Counts fields.
        return new QapRecords.Counts(viewCount, channelCount, emapCount, channelCount);
    }

    private static int size(java.util.Collection<?> c) {
        return c == null ? 0 : c.size();
    }

    private static int size(java.util.Map<?, ?> m) {
        return m == null ? 0 : m.size();
    }

    private static boolean isEmpty(java.util.Map<?, ?> m) {
        return m == null || m.isEmpty();
    }

    private static JSONObject buildContext(Context context) {
        String appVersion = "";
        try {
            android.content.pm.PackageInfo pi = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            appVersion = pi != null && pi.versionName != null ? pi.versionName : "";
        } catch (Exception e) {
            DebugLog.log(e);
        }
        // Build.SOC_MODEL exists only from API 31; older devices report Build.HARDWARE.
        String device = android.os.Build.VERSION.SDK_INT >= 31
                ? android.os.Build.SOC_MODEL
                : Build.HARDWARE;
        String androidId = "";
        try {
            androidId = QCA_AnalyticsHelper.getEncodeAndroidId(context);
        } catch (Exception e) {
            DebugLog.log(e);
        }
        // Every field is non-null. Version or ID lookups that fail fall back to empty strings, so
        // the context can always be built.
        return QapRecords.context("Android", "Android", nonNull(Build.VERSION.RELEASE), nonNull(device), "", appVersion,
                nonNull(Build.MANUFACTURER) + " " + nonNull(Build.MODEL), nonNull(androidId), QapRecords.languageTag(Locale.getDefault()));
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    // ---- enqueue + sweep ----

    /**
     * Append a pre-built record batch to the cross-launch queue and try to flush.
     */
    private void enqueue(List<JSONObject> records) {
        // stillConsenting may itself call stopCollecting and purge the queue. An empty batch is
        // never written.
        if (!stillConsenting() || records.isEmpty()) return;
        mQueue.add(records);
        DebugLog.log(TAG + "Enqueued " + records.size() + " records, queued=" + mQueue.size());
        sweep();
    }

    /**
     * Upload the oldest batch off the main thread and remove it only on ACCEPTED.
     * Gates, in order: initialized, stillConsenting, not-in-flight, queue non-empty,
     * retry back-off window, network available.
     */
    private void sweep() {
        // Only one upload may be outstanding. Calls made while a sweep is in flight return at once
        // and rely on the chained post or the hourly tick.
        if (!mInitialized || !stillConsenting() || mSweepInFlight) return;
        List<JSONObject> batch = mQueue.peek(SWEEP_BATCH_SIZE);
        if (batch.isEmpty()) return;
        // The queue is peeked before the back-off check, so an empty queue returns without logging
        // a deferral.
        if (System.currentTimeMillis() < mNotBeforeMs) {
            DebugLog.log(TAG + "Sweep deferred (backing off), queued=" + mQueue.size());
            return;
        }
        if (!com.lanmetro.qnapcloudanalyticslibrary.jsonhelper.util.QCA_NetworkCheck.isNetworkAvailable(mContext)) {
            DebugLog.log(TAG + "Sweep deferred (offline), queued=" + mQueue.size());
            return;
        }
        JSONObject payloadObj = new JSONObject();
        try {
            payloadObj.put("context", mContextJson);
            payloadObj.put("records", new JSONArray(batch));
        } catch (Exception e) {
            DebugLog.log(e);
            return;
        }
        String payload = payloadObj.toString();
        DebugLog.log(TAG + "Sweep start, batch: " + batch.size());
        // Set only after every early return, so a failed build of the payload never leaves the
        // flag stuck.
        mSweepInFlight = true;
        DebugLog.log(TAG + "[SEND] qvr_client payload: " + payload);

        new QVRRequest<QapTransport.Verdict>() {
            @Override
            protected QapTransport.Verdict doWork() {
                return mTransport.post(payload);
            }

            @Override
            protected void onDone(QapTransport.Verdict verdict) {
                finishSweep(batch, verdict);
            }

            @Override
            protected void onError(Exception e) {
                super.onError(e);
                finishSweep(batch, null);
            }
        }.execute();
    }

    /**
     * Runs on the main thread after every upload attempt. mSweepInFlight is cleared before the
     * mCollecting check, so a later startCollecting can sweep again even if collection stopped
     * while the request was out.
     */
    private void finishSweep(List<JSONObject> batch, QapTransport.Verdict verdict) {
        mSweepInFlight = false;
        if (!mCollecting) return; // toggle flipped off mid-flight; queue was cleared
        long now = System.currentTimeMillis();
        if (verdict == QapTransport.Verdict.ACCEPTED) {
            mQueue.remove(batch);
            mAcceptedOnce = true;
            mNotBeforeMs = 0;
            mRefusedHead = null;
            DebugLog.log(TAG + "Sweep success, uploaded " + batch.size()
                    + " records, queued=" + mQueue.size());
            // Each accepted batch chains the next one through a fresh post. For example, 120
            // queued records go out as 50, 50 and 20.
            if (mQueue.size() > 0) {
                mMain.post(this::sweep); // next batch, staying on the main thread
            }
        } else if (verdict == QapTransport.Verdict.REJECTED && !mAcceptedOnce) {
            // The very first batch of this start was refused: not authorised.
            // Shut collection down for the rest of the process (no further uploads,
            // no retries). The next process restart retries from scratch.
            mUnauthorized = true;
            DebugLog.log(TAG + "Not authorised: the service refused the first batch of"
                    + " this start; no usage data is collected or sent until the next start");
            stopCollecting();
        } else if (verdict == QapTransport.Verdict.REJECTED) {
            mNotBeforeMs = now + REJECTION_COOL_DOWN_MS;
            JSONObject head = batch.get(0);
            // The head is compared by reference, so the count only grows while peek keeps
            // returning the same JSONObject instance. Any other head restarts the count at 1.
            mHeadRefusals = (head == mRefusedHead) ? mHeadRefusals + 1 : 1;
            mRefusedHead = head;
            // With a limit of 3 and a one-hour cool-down, a head refused at T is retried no
            // earlier than T+1h and T+2h. The third refusal removes the batch instead of keeping
            // it.
            if (mHeadRefusals >= MAX_REFUSALS_PER_BATCH) {
                mQueue.remove(batch);
                mRefusedHead = null;
                DebugLog.log(TAG + "Sweep dropped " + batch.size()
                        + " records refused 3 times, queued=" + mQueue.size());
            } else {
                DebugLog.log(TAG + "Sweep retained " + batch.size()
                        + " records for retry (REJECTED)");
            }
        } else {
            mNotBeforeMs = now + RETRY_BACK_OFF_MS;
            DebugLog.log(TAG + "Sweep retained " + batch.size()
                    + " records for retry (" + verdict + ")");
        }
    }
}
