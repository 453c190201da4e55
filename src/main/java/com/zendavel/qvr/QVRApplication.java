/*
 * Sets up process-wide services when the application starts, and tracks whether any of its
 * activities is visible so it can drive server connections. onCreate initialises session
 * management, logging, a crash handler, the TLS provider, HTTP properties, caches and settings,
 * then registers activity lifecycle callbacks. Those callbacks feed an AppVisibility counter. On a
 * real foreground entry they cancel any pending auto-logout and resume connections. On a real
 * background they either keep connections alive for the configured minutes and then log out, or
 * suspend them at once. The static context, instance and version accessors return values that
 * onCreate assigns.
 */
package com.zendavel.qvr;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.bumptech.glide.Glide;
import com.zendavel.deviceicon.QnapDeviceIcon;
import com.zendavel.qnapcloudlinkp2p.CloudAPIController;
import com.zendavel.qvr.async.QVRRequest;
import com.zendavel.qvr.common.CertificateStore;
import com.zendavel.qvr.common.CommonResource;
import com.zendavel.qvr.common.GlideComponent.GlideApp;
import com.zendavel.qvr.common.QVRStationAPI;
import com.zendavel.qvr.common.SanitizingLogStream;
import com.zendavel.qvr.decoder.FFMpegDecoder;
import com.zendavel.qvr.fcm.PushTarget;
import com.zendavel.qvr.fcm.QVRProFCMListenerService;
import com.zendavel.qvr.multiserver.MultiServerColdStartScanner;
import com.zendavel.qvr.serverlogin.QidSurveillancePackageEvaluator;
import com.zendavel.qvr.serverlogin.ServiceTypeProber;
import com.zendavel.qvr.service.BackgroundKeepAliveService;
import com.zendavel.qvr.service.QVRServiceManager;
import com.zendavel.qvr.service.ServerControlManager;
import com.zendavel.qvr.setting.SystemConfig;
import com.zendavel.tutkcontroller.VlinkController1_1;
import com.zendavel.tutkcontroller.util.ParserHelper;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.cloud.QBW_CloudLinkInfoManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SessionManagerConfiguration;
import com.lanmetro.base.wrapper.qid.QBW_QidHelper;
import com.lanmetro.base.wrapper.softwareupdate.QBW_SoftwareUpdateManager;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.startupwizard.QCL_NewPrivacyUtil;
import com.lanmetro.common.library.startupwizard.QCL_PrivacyUtil;
import com.lanmetro.common.library.startupwizard.QCL_RegionUtil;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.common.library.util.QCL_SoftwareUpdateHelper;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.debugtools.DebugToast;
import com.lanmetro.debugtools.LogReporter;

import java.security.Security;
import java.util.ArrayList;
import java.util.TimeZone;

import org.conscrypt.Conscrypt;

public class QVRApplication extends MultiDexApplication {

    static final String TAG = "QVRApplication";
    /**
     * Holds "1.0.0" until onCreate replaces it with the package versionName; it keeps the default
     * if the package lookup throws.
     */
    private static String mVersion = "1.0.0";
    /**
     * Assigned early in onCreate, so getQVRApplicationContext returns null for any caller that
     * runs before then.
     */
    private static Context mApplicationContext;
    private static String APPLICATION_ID;
    protected VlinkController1_1 mVlinkController;
    protected static QVRApplication mQVRApplicationInstance;
    /**
     * Captured once at construction; the auto-logout runnable and the lifecycle callbacks all act
     * on this same singleton.
     */
    private final QVRServiceManager mQVRServiceManager = QVRServiceManager.getInstance();
    /**
     * The no-argument constructor binds to the Looper of the thread that initialises this class;
     * auto-logout, recreation settling, memory clearing and delayed analytics init all run on it.
     */
    private static final Handler mHandler = new Handler();
    /**
     * Posted by onAppBackgrounded after the keep-alive window and removed on the next foreground
     * entry. The completion callback does not branch on success, so keep-alive and the background
     * service are torn down whether or not the logout succeeded.
     */
    private final Runnable mAutoLogoutRunnable = () -> {
        DebugLog.log("[QVRApp] backgrounded " + mQVRServiceManager.getAutoLogoutMinutes()
                + " min — logging out all servers to save power");
        mQVRServiceManager.logoutAllForPowerSaving(success -> {
            mQVRServiceManager.stopSurveillanceSessionKeepAlive();
            mQVRServiceManager.setBackgroundKeepAlive(false);
            BackgroundKeepAliveService.stop(QVRApplication.this);
        });
    };

    /**
     * Configures the session manager singleton with a station API built over an empty QCL_Server
     * and with redirect support. Any exception is only logged, so onCreate carries on even if this
     * setup fails.
     */
    private void eagerInitSessionManager() {
        try {
            QBW_SessionManager.getSingletonObject().init(new QBW_SessionManagerConfiguration.Builder(this)
                    .setAuthenticationAPI(new QVRStationAPI(this, new QCL_Server()))
                    .setSupportRedirect(true)
                    .build());
        } catch (Exception e) {
            Log.e("QVRApplication", "eagerInitSessionManager failed", e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Installed before the try block, so it runs even when later setup throws.
        SanitizingLogStream.install();
        try {
            // Assigned first so getInstance already returns this object for any code that onCreate
            // calls below.
            mQVRApplicationInstance = this;
            Log.i("QVRApplication", "onCreate");
            mApplicationContext = this.getApplicationContext();
            eagerInitSessionManager();
            // The legacy surveillance-lock migration runs off the main thread.
            ServiceTypeProber.attachPrefsContext(mApplicationContext);
            // Comes after attachPrefsContext because the background task starts by asking
            // ServiceTypeProber whether the migration was already done.
            applyLegacySurvLockMigration();
            // A cloud device passes the filter only when evaluateAndCache returns a non-empty
            // result for it.
            ParserHelper.setCloudDeviceFilter(info ->
                    !QidSurveillancePackageEvaluator.evaluateAndCache(info).isEmpty());
            // Conscrypt goes in at provider position 1 only on API 29 or lower with pages of at
            // most 4096 bytes; for example, an API 30 device or one with 16 KB pages keeps the
            // system provider order.
            if (Build.VERSION.SDK_INT <= 29 && Os.sysconf(OsConstants._SC_PAGESIZE) <= 4096) {
                Security.insertProviderAt(Conscrypt.newProvider(), 1);
            }
            QCL_QNAPCommonResource.updateMyqnapcloudDefString(getApplicationContext());
            // Tests the FLAG_DEBUGGABLE bit of the installed app; a debuggable build turns on
            // DebugLog and DebugToast and skips the privacy-based data-collection setting below.
            SystemConfig.ENABLE_INTERNAL_DEBUG_MODE =  (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
            DebugLog.setEnable(getApplicationContext(), SystemConfig.ENABLE_INTERNAL_DEBUG_MODE);
            DebugToast.setEnable(SystemConfig.ENABLE_INTERNAL_DEBUG_MODE);
            if(!SystemConfig.ENABLE_INTERNAL_DEBUG_MODE) {// Outside internal debug mode, follow the myQNAPcloud privacy setting
                QVRServiceManager.getInstance().setUserDataCollectionEnabled(QCL_PrivacyUtil.isMyQNAPcloudPrivacyEnable(this));
            }
            // Has its own try block because the outer catch handles only NameNotFoundException;
            // any other exception thrown here would otherwise leave onCreate.
            try {
                CertificateStore.restore(mApplicationContext, ServerControlManager.getInstance(mApplicationContext));
            } catch (Exception e) {
                Log.e("QVRApplication", "certificate store restore failed", e);
            }

            // Log uncaught exceptions, then pass them on to the original handler
            final Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
            // The previous default handler is read before being replaced, so each crash is logged
            // here and then forwarded to it; the null check covers the case where there was no
            // previous handler.
            Thread.setDefaultUncaughtExceptionHandler(
                    new Thread.UncaughtExceptionHandler() {
                        @Override
                        public void uncaughtException(Thread t, Throwable e) {
                            System.out.println("You crashed thread " + t.getName());
                            System.out.println("Exception was: " + e.toString());
                            DebugLog.log(e);
                            e.printStackTrace();
                            if (defaultUncaughtExceptionHandler != null) {
                                defaultUncaughtExceptionHandler.uncaughtException(t, e);
                            }
                        }
                    });

            // getPackageInfo is the source of the NameNotFoundException the outer catch handles.
            // If it throws, everything from here to the end of the try is skipped, but
            // CommonResource.init and the update check after the try still run.
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            mVersion = pInfo.versionName;
            DebugLog.log("QVR Pro Client version name: " + mVersion);
            DebugLog.log("QVR Pro Client version code: " + pInfo.versionCode);
            TimeZone tz = TimeZone.getDefault();
            DebugLog.log("Device Timezone: " + tz.getID() + " isDST: " + tz.useDaylightTime());
            // Turns off HTTP connection reuse for the platform HTTP stack; the next line puts the
            // app's version name in front of the existing agent string. For example, version "1.2"
            // with previous agent "A" gives "... Android 1.2 / A".
            System.setProperty("http.keepAlive", "false");
            System.setProperty("http.agent", String.format("QVR Pro Client Android %s / %s", mVersion, System.getProperty("http.agent")));

            // The GL ES version string is parsed into a number only so it can be logged.
            double glesVersion = Double.parseDouble(((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getDeviceConfigurationInfo().getGlEsVersion());
            DebugLog.log("OpenGL ES Version: " + glesVersion);

            QBW_CloudLinkInfoManager.getInstance().init(getApplicationContext());

            mQVRServiceManager.setContext(getApplicationContext());
            // The callback object keeps its own visibility counter, a flag for the one-time scan
            // and the background timestamp; all three live only as long as this registration.
            registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
                final AppVisibility visibility = new AppVisibility();
                // Ensures the multi-server cold-start scan runs only on the first foreground entry
                // of the process.
                boolean coldStartScanned = false;
                // SystemClock.elapsedRealtime() when the app last went to background;
                // -1 = not backgrounded since the last foreground entry.
                long backgroundedAtElapsedMs = -1L;

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    // Runs for every activity at creation, before it is first started.
                    com.zendavel.qvr.common.LargeScreenMode.applyLandscapeLock(activity);
                }

                @Override
                public void onActivityStarted(Activity activity) {
                    // Goes on only when this is the first started activity and not the restart of
                    // one recreated by a configuration change.
                    if (!visibility.onStarted()) return;
                    // For example, backgrounded at 10000 ms and started again at 70000 ms gives a
                    // gap of 60000 ms. With no recorded background (-1) the gap is 0, and Math.max
                    // keeps it from going negative.
                    long backgroundGapMs = backgroundedAtElapsedMs >= 0L
                            ? Math.max(0L, android.os.SystemClock.elapsedRealtime() - backgroundedAtElapsedMs)
                            : 0L;
                    // Reset so that a later foreground entry with no background recorded in
                    // between reports a gap of 0.
                    backgroundedAtElapsedMs = -1L;
                    DebugLog.log("[QVRApp] foreground — resuming multi-server connections");
                    // Removing the pending logout comes before resuming connections, so a logout
                    // scheduled during the background window cannot fire after the user has
                    // returned.
                    mHandler.removeCallbacks(mAutoLogoutRunnable);
                    mQVRServiceManager.setBackgroundKeepAlive(false);
                    BackgroundKeepAliveService.stop(getApplicationContext());
                    // Receives the background duration computed above.
                    com.zendavel.qvr.center.CenterSessionStore.onAppForeground(backgroundGapMs);
                    mQVRServiceManager.startSurveillanceSessionKeepAlive();
                    mQVRServiceManager.resumeAllConnections();
                    mQVRServiceManager.onAppForeground();
                    com.zendavel.qvr.analytics.QapAnalytics.get().onAppForeground();
                    if (!coldStartScanned) {
                        coldStartScanned = true;
                        String fgId = null;
                        try {
                            // Reads the pair_id and Server_ID extras from the launching intent and
                            // matches them against the saved server list. If the intent has no
                            // extras or anything throws, fgId stays null and the scan still runs.
                            Intent intent = activity.getIntent();
                            Bundle extras = (intent != null) ? intent.getExtras() : null;
                            if (extras != null) {
                                fgId = PushTarget.foregroundServerId(intent.getAction(),
                                        extras.getString("pair_id"), extras.getString("Server_ID"),
                                        ServerControlManager.getInstance(getApplicationContext()).getServerList());
                            }
                        } catch (Exception e) {
                            DebugLog.log(e);
                        }
                        // Receives the restore-login and two-step verification queues from the
                        // service manager, plus the server chosen from the push intent, if any.
                        new MultiServerColdStartScanner().scan(
                                getApplicationContext(),
                                mQVRServiceManager.getRestoreLoginQueue(),
                                mQVRServiceManager.getTwoStepVerificationQueue(),
                                fgId);
                    }
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    // onStopped returns true only when the last started activity stops for a
                    // reason other than a configuration change.
                    if (visibility.onStopped(activity.isChangingConfigurations())) {
                        onAppBackgrounded();
                        return;
                    }
                    // After a configuration change AppVisibility is left in recreating mode. The
                    // posted check runs after the current message: if a recreated activity has
                    // started by then, onStarted has already cleared the flag and settleRecreation
                    // returns false; otherwise this counts as a real background.
                    if (activity.isChangingConfigurations()) {
                        // Configuration change: settle later if no activity has been started again.
                        mHandler.post(() -> {
                            if (visibility.settleRecreation()) onAppBackgrounded();
                        });
                    }
                }

                private void onAppBackgrounded() {
                    // Recorded so the next foreground entry can compute how long the app was away.
                    backgroundedAtElapsedMs = android.os.SystemClock.elapsedRealtime();
                    // A positive value opens a keep-alive window; zero or a negative value
                    // suspends at once. For example, 5 minutes schedules the logout after 5 *
                    // 60000 = 300000 ms.
                    int minutes = mQVRServiceManager.getAutoLogoutMinutes();
                    if (minutes > 0) {
                        // Keep-alive window: connections stay up until the auto-logout runs.
                        DebugLog.log("[QVRApp] background — keep-alive window " + minutes
                                + " min, connections stay up");
                        mQVRServiceManager.setBackgroundKeepAlive(true);
                        BackgroundKeepAliveService.start(getApplicationContext());
                        // The long literal makes the product a long, so a large minute count
                        // cannot overflow int arithmetic.
                        mHandler.postDelayed(mAutoLogoutRunnable, minutes * 60_000L);
                    } else {
                        DebugLog.log("[QVRApp] background — suspending multi-server connections");
                        // Without a keep-alive window, the session keep-alive stops before
                        // connections are suspended.
                        mQVRServiceManager.stopSurveillanceSessionKeepAlive();
                        mQVRServiceManager.suspendAllConnections();
                    }
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    // Intentionally empty — all connection lifecycle managed by onActivityStarted/Stopped
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    // Intentionally empty — all connection lifecycle managed by onActivityStarted/Stopped
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                }

                @Override
                public void onActivityDestroyed(Activity activity) {

                }
            });

            // The returned singleton is not used here; the call only obtains it.
            QBW_SessionManager.getSingletonObject();
            QnapDeviceIcon.initContext(this);
            QnapDeviceIcon.setColorStyle("light");
            // Sets the context again, this time with the application object itself rather than
            // getApplicationContext() as earlier.
            QVRServiceManager.getInstance().setContext(this);
            // Warm up the FCM token early.
            QVRProFCMListenerService.warmUpToken(this);
            QVRServiceManager.getInstance().loadAppSetting();
            QnapDeviceIcon.setChina(QCL_RegionUtil.isInChina(this));
            QVRServiceManager.getInstance().LoadViewInfo();
            // Analytics init waits 3000 ms on mHandler; a failure is only logged and does not
            // reach the outer catch.
            mHandler.postDelayed(() -> {
                try {
                    com.zendavel.qvr.analytics.QapAnalytics.get().init(this);
                } catch (Exception e) {
                    Log.e("QVRApplication", "QAP analytics init failed", e);
                }
            }, 3000);

            QBW_SessionManager.setSupportQNELogin(true);
            QBW_SessionManager.setSupportQuickChangeIp(true);
            // Only after the user accepts does a LogReporter listener get registered. It starts or
            // stops cloud log recording when the setting changes, and after logs are cleaned it
            // starts recording again if the reporter is still enabled.
            QCL_NewPrivacyUtil.setUserAcceptListener(this, (isAccept) -> {
                if (isAccept) {
                    LogReporter.setStateChangeListener(new LogReporter.StateChangeListener() {
                        @Override
                        public void onSettingChange(boolean enabled) {
                            if (enabled)
                                CloudAPIController.getInstance().startRecordLog(QVRApplication.this);
                            else
                                CloudAPIController.getInstance().stopRecordLog();
                        }

                        @Override
                        public void onAfterCleanLog() {
                            if (LogReporter.getLogReorterEnabled(QVRApplication.this))
                                CloudAPIController.getInstance().startRecordLog(QVRApplication.this);
                        }
                    });
                }
            });
            QBW_QidHelper.updateAllQIDInfoByThread(this);

            FFMpegDecoder.mContext = getApplicationContext();
            cleanGlideCache();
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Deletes the notification channel whose ID is the R.string.notification text on every
            // start.
            nm.deleteNotificationChannel(getString(R.string.notification));
            com.zendavel.qvr.setting.AppThemeController.apply(getApplicationContext());
            QnapDeviceIcon.checkUpdate(2);
            mVlinkController = new VlinkController1_1(this);

            // Uses the same page-size and API-level test as the earlier provider check, here to
            // log which branch applies.
            long pageSize = Os.sysconf(OsConstants._SC_PAGESIZE);
            DebugLog.log("pageSize = " + pageSize);
            if (Build.VERSION.SDK_INT <= 29 && pageSize <= 4096) {
                Security.insertProviderAt(Conscrypt.newProvider(), 1);
                DebugLog.log("Conscrypt provider loaded (v2.5.3)");
            } else {
                DebugLog.log("Skip Conscrypt: system provider already TLS 1.3 / or 16KB page-size");
            }
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.log(e);
        }
        // Runs after the try block, so it happens even when the package lookup failed.
        DebugLog.log("init CommonResource");
        CommonResource.init();
        // The update status is requested only when automatic software update is enabled for this
        // app.
        if(QCL_SoftwareUpdateHelper.isAutoSoftwareUpdateEnabled(this)) {
            QBW_SoftwareUpdateManager.setAppInitLaunch();
            QBW_SoftwareUpdateManager.getSoftwareUpdateStatus(this, "");
        }
    }

    // One-time migration: hands the IDs of saved servers without a QID to
    // ServiceTypeProber.lockLegacyServersOnce, off the main thread.
    private void applyLegacySurvLockMigration() {
        // Runs on FULL_TASK_EXECUTOR. It returns early if the migration is done or if the
        // controller or server list is null, and skips null entries and servers with a non-empty
        // QID. For example, servers with QIDs "x", null and "" give the IDs of the last two. An
        // empty ID list is still passed on.
        QVRServiceManager.FULL_TASK_EXECUTOR.execute(() -> {
            try {
                if (ServiceTypeProber.isLegacyLockMigrationDone()) return;
                QBW_ServerController sc = ServerControlManager.getInstance(mApplicationContext);
                if (sc == null) return;
                ArrayList<QCL_Server> servers = sc.getServerList();
                if (servers == null) return;
                ArrayList<String> ids = new ArrayList<>(servers.size());
                for (QCL_Server s : servers) {
                    if (s == null) continue;
                    final String qid = s.getQid();
                    if (qid != null && !qid.isEmpty()) continue;
                    ids.add(s.getUniqueID());
                }
                ServiceTypeProber.lockLegacyServersOnce(ids);
            } catch (Exception e) {
                DebugLog.log(e);
            }
        });
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Comes after super.attachBaseContext so the base context is set before the extra dex
        // files are installed.
        MultiDex.install(this);
    }

    /**
     * Returns the versionName read in onCreate, or "1.0.0" before that or if the lookup failed.
     */
    public static String getVersion() {
        return mVersion;
    }

    @Override
    public void onTerminate() {
        Log.i("QVRApplication", "onTerminate");
        super.onTerminate();
    }


    /**
     * Glide clears disk caches off the main thread and memory caches on it, so the work is split
     * by the calling thread. On the main thread, disk clearing goes to a QVRRequest task and
     * memory is cleared directly. On any other thread, memory clearing is posted to mHandler and
     * disk caches are cleared on the current thread. Both the GlideApp and Glide instances are
     * cleared, and exceptions are only printed.
     */
    public void cleanGlideCache(){
        try {
            boolean isMainThread =  Thread.currentThread()==Looper.getMainLooper().getThread();
            if(isMainThread) {
                QVRRequest<Void> task = new QVRRequest<Void>() {

                    @Override
                    protected Void doWork() {
                        GlideApp.get(QVRApplication.this).clearDiskCache();
                        Glide.get(QVRApplication.this).clearDiskCache();
                        return null;
                    }

                    @Override
                    protected void onDone(Void returnValue) {
                    }
                };
                task.execute();

                Glide.get(this).clearMemory();
                GlideApp.get(this).clearMemory();
            }
            else {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Glide.get(QVRApplication.this).clearMemory();
                        GlideApp.get(QVRApplication.this).clearMemory();
                    }
                });
                GlideApp.get(this).clearDiskCache();
                Glide.get(this).clearDiskCache();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null until onCreate has assigned the application context.
     */
    public static Context getQVRApplicationContext(){
        return mApplicationContext;
    }

    /**
     * Returns null until onCreate has assigned the instance.
     */
    public static QVRApplication getInstance(){
        return mQVRApplicationInstance;
    }
}
