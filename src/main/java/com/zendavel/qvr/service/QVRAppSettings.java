package com.zendavel.qvr.service;

import android.content.Context;

import com.google.gson.Gson;
import com.zendavel.qvr.common.CommonFunctions;
import com.zendavel.qvr.common.ThumbnailFileCache;
import com.zendavel.qvr.serverlogin.ServerListOrder;
import com.lanmetro.debugtools.DebugLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Serialized by Gson to settings/settings.json. Field names are the JSON keys, so renaming a field
 * loses its stored value on the next load.
 */
public class QVRAppSettings
{
    /**
     * These int constants are stored in the file as-is. Changing a value reinterprets settings
     * already saved.
     */
    public static final int MAX_RESOLUTION_4K               = 0;
    public static final int MAX_RESOLUTION_FULLHD           = 1;

    public static final int DISPLAY_TYPE_FILL               = 0;
    public static final int DISPLAY_TYPE_FITXY              = 1;
    public static final int DISPLAY_TYPE_ORIGINAL           = 2;

    public static final int ALERT_TYPE_SILENT               = 0;
    public static final int ALERT_TYPE_RINGTONE             = 1;
    public static final int ALERT_TYPE_VIBRATE              = 2;
    public static final int ALERT_TYPE_RINGTONE_VIBRATE     = 3;

    private boolean         mAutoLogin              = true;
    private boolean         mMultiServerMode        = true;
    private int             mAutoLogoutMinutes      = 10;
    private String          mLastLoginServer        = "";
    // UUID of the server the user most recently signed out of.
    private String          mLastLogoutServer       = "";
    // Server UUIDs connected in the last Multi-Server session, persisted so
    // they survive an app restart. See getLastConnectedServerIDs.
    private List<String>    mLastConnectedServerIDs = new ArrayList<>();
    // UUID of the server chosen as Multi-Server top-anchor; at most one ID.
    // Persisted so the anchor survives an app restart.
    private String          mTopAnchorServerID      = "";

    private int             mAlertType              = ALERT_TYPE_SILENT;
    private boolean         mShowStreamDetail       = false;
    private boolean         mShowServerName         = false;
    private int             mDisplayType            = DISPLAY_TYPE_FITXY;
    private int             mResolution             = MAX_RESOLUTION_4K;
    private int             mSequentialTimeInterval = 10000;

    //enable HW decode
    private boolean         mEnableHWDecode  =  false;

    //enable Audio
    private boolean         mEnableAudio     =   false;

    //enable event navigation panel
    private boolean         mEnableEventPanel   =   true;

    //enable merging of consecutive events
    private boolean         mMergeConsecutiveEvents = true;

    //enable swipe channel
    private boolean          mEnableSwipeChannel    = true;

    //enable walkie talkie mode
    private boolean          mEnableWalkieTalkieMode = false;

    //Time line scale
    private float           mTimeLineScale = 1.0f;

    // Precise snapshot mode
    private boolean         mEnablePreciseSnapshot = true;

    // Has the precise-snapshot default been applied (one-time)?
    private boolean         mPreciseSnapshotDefaultApplied = false;

    private boolean         mShowDeveloperMessages = false;



    public static QVRAppSettings getAppSettings(Context context)
    {
        QVRAppSettings  settings = null;
        try {
            String filePath = context.getExternalFilesDir("settings").getAbsolutePath() + "/settings.json";
            if(new File(filePath).exists()) {
                Gson gson = new Gson();
                FileInputStream fileInput = new FileInputStream(filePath);
                InputStreamReader isr = new InputStreamReader(fileInput);
                BufferedReader bufferedReader =new BufferedReader(isr);
                StringBuilder sb = new StringBuilder();
                String line;
                // Lines are joined without separators. This is harmless for JSON, since line
                // breaks there are only whitespace.
                try {
                    while ((line = bufferedReader.readLine()) != null) {
                        sb.append(line);
                    }
                } finally {
                    bufferedReader.close();
                }
                // Gson returns null for empty input. That case falls through to the default
                // instance below.
                settings = gson.fromJson(sb.toString(), QVRAppSettings.class);
                if(null != settings){
                    // Runs on every load but acts only once. The applied flag becomes persistent
                    // at the next save.
                    settings.applyPreciseSnapshotDefaultMigration();
                    return settings;
                }
            }
        } catch (Exception e) {
            // Any read or parse failure yields a fresh default instance. The unreadable file stays
            // on disk until a save replaces it.
            DebugLog.log(e);
            e.printStackTrace();
        }

        // Also reached when settings.json does not exist yet.
        return new QVRAppSettings();

    }

    public static void saveAppSettings(QVRAppSettings settings, Context context)
    {
        try {
            // Low storage is only logged; the write is still attempted.
            if(!CommonFunctions.checkStorageSize()){
                DebugLog.log("Not enough storage size");
            }
            if(null != settings){
                Gson gson = new Gson();
                String jsonString = gson.toJson(settings);
                String filePath = context.getExternalFilesDir("settings").getAbsolutePath() + "/settings.json";
                // Write to a temp file first, then rename over the settings file.
                File tmpFile = File.createTempFile("settings", ".json.tmp", new File(filePath).getParentFile());
                FileOutputStream outputStream = new FileOutputStream(tmpFile);
                // String.getBytes uses the platform charset, which is UTF-8 on Android.
                try {
                    outputStream.write(jsonString.getBytes());
                } catch (Exception e) {
                    try {
                        outputStream.close();
                    } finally {
                        tmpFile.delete();
                    }
                    throw e;
                }
                outputStream.close();
                // The temp file sits in the settings directory, so the rename stays on one file
                // system. On failure the temp file is deleted, so failed saves don't pile up.
                if (!tmpFile.renameTo(new File(filePath))) {
                    DebugLog.log("saveAppSettings: atomic rename failed for " + filePath);
                    tmpFile.delete();
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
            e.printStackTrace();
        }
    }

    public int getSequencialTimeInterval() {
        return mSequentialTimeInterval;
    }

    /**
     * Instance setters change memory only. Nothing reaches disk until saveAppSettings runs.
     */
    public void setSequencialTimeInterval(int sequentialTimeInterval) {
        mSequentialTimeInterval = sequentialTimeInterval;
    }

    public int getResolution() {
        return mResolution;
    }

    public void setResolution(int resolution) {
        mResolution = resolution;
    }

    public boolean isEnableAutoLogin() {
        return mAutoLogin;
    }

    public void setEnableAutoLogin(boolean enableAutoLogin) {
        mAutoLogin = enableAutoLogin;
    }

    public boolean isMultiServerMode() {
        return mMultiServerMode;
    }

    public void setMultiServerMode(boolean multiServerMode) {
        mMultiServerMode = multiServerMode;
    }

    public int getAutoLogoutMinutes() {
        return mAutoLogoutMinutes;
    }

    public void setAutoLogoutMinutes(int autoLogoutMinutes) {
        mAutoLogoutMinutes = autoLogoutMinutes;
    }

    /**
     * Reads the same field as getDisplayType.
     */
    public int getMultiChannelDisplayType() {
        return mDisplayType;
    }

    public void setShowDeveloperMessages(boolean showDeveloperMessages) {
        mShowDeveloperMessages = showDeveloperMessages;
    }
    public boolean isShowDeveloperMessages() {
        return mShowDeveloperMessages;
    }

    public boolean isEnableAudio() {
        return mEnableAudio;
    }
    public void setEnableAudio(boolean enableAudio) {
        mEnableAudio = enableAudio;
    }

    public boolean isMergeConsecutiveEvents() {
        return mMergeConsecutiveEvents;
    }
    public void setMergeConsecutiveEvents(boolean enableMerge) {
        mMergeConsecutiveEvents = enableMerge;
    }

    public boolean isEnableEventPanel() {
        return mEnableEventPanel;
    }
    public void setEnableEventPanel(boolean enableEvent) {mEnableEventPanel = enableEvent;}

    public boolean isEnableHWDecode() {return mEnableHWDecode;}
    public void setEnableHWDecode(boolean enableHW) { mEnableHWDecode = enableHW;}

    public boolean isEnablePreciseSnapshot() {return mEnablePreciseSnapshot;}
    public void setEnablePreciseSnapshot(boolean enable){
        mEnablePreciseSnapshot = enable;
        // User has explicitly chosen a value → stop forcing the default.
        mPreciseSnapshotDefaultApplied = true;
    }

    /**
     * One-time forced migration of the precise-snapshot preference.
     *
     * Gson leaves deserialised primitives at their Java defaults when the file
     * does not mention the field, so a legacy settings.json yields
     * {@code false} for the applied flag → precise mode is turned on exactly
     * once and the flag is set.
     */
    void applyPreciseSnapshotDefaultMigration() {
        if (!mPreciseSnapshotDefaultApplied) {
            mEnablePreciseSnapshot = true;
            mPreciseSnapshotDefaultApplied = true;
        }
    }

    /**
     * 0:Silent
     * 1:Ringtone
     * 2:Vibrate
     * 3:Ringtone + Vibrate
     */
    public int getAlertType() {
        return mAlertType;
    }
    public void setAlertType(int alertType) {
        mAlertType = alertType;
    }

    public boolean isShowStreamDetail() {
        return mShowStreamDetail;
    }
    public void setShowStreamDetail(boolean showStreamDetail) {
        mShowStreamDetail = showStreamDetail;
    }

    public boolean isShowServerName() {
        return mShowServerName;
    }
    public void setShowServerName(boolean showServerName) {
        mShowServerName = showServerName;
    }


    /**
     * 0:Fill
     * 1:FitXY
     * 2:Original Size
     */
    public int getDisplayType() {
        return mDisplayType;
    }
    public void setDisplayType(int displayType) {
        mDisplayType = displayType;
    }


    public String getLastLoginServer() {
        return mLastLoginServer;
    }

    public void setLastLoginServer(String lastLoginServer) {
        mLastLoginServer = lastLoginServer;
    }

    public String getLastLogoutServer() {
        // A JSON null in the file can leave the field null. Callers always receive a string
        // instead.
        return mLastLogoutServer != null ? mLastLogoutServer : "";
    }

    public void setLastLogoutServer(String lastLogoutServer) {
        mLastLogoutServer = lastLogoutServer != null ? lastLogoutServer : "";
    }

    /**
     * Record that the user signed in to the server with the given UUID.
     * Also clears a prior logout record for the same server. Saves only
     * when something changed.
     */
    public static synchronized void setLastLoginServer(final Context context,
                                                       final String serverUUID) {
        if ((context == null) || (serverUUID == null) || serverUUID.isEmpty()) {
            return;
        }
        try {
            // Static writers act on the shared settings object from QVRServiceManager, not on a
            // caller's instance. The class lock serializes them.
            final QVRAppSettings appSetting = QVRServiceManager.getAppSetting();
            if (appSetting == null) {
                return;
            }
            boolean changed = false;
            // Calling equals on serverUUID keeps a null stored value from throwing; it just
            // compares unequal.
            if (!serverUUID.equals(appSetting.getLastLoginServer())) {
                appSetting.setLastLoginServer(serverUUID);
                changed = true;
            }
            // Consume any prior logout record for the same server.
            if (serverUUID.equals(appSetting.getLastLogoutServer())) {
                appSetting.setLastLogoutServer("");
                changed = true;
            }
            // One save covers both the login and logout changes.
            if (changed) {
                saveAppSettings(appSetting, context);
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Record that the user signed out of the server with the given UUID.
     * Cleared again by {@link #setLastLoginServer(Context, String)} for the
     * same server. No-op if the UUID is already the last logout.
     */
    public static synchronized void setLastLogoutServer(final Context context,
                                                        final String serverUUID) {
        if ((context == null) || (serverUUID == null) || serverUUID.isEmpty()) {
            return;
        }
        try {
            final QVRAppSettings appSetting = QVRServiceManager.getAppSetting();
            if (appSetting == null) {
                return;
            }
            // Skips a disk write when the same server is already recorded.
            if (serverUUID.equals(appSetting.getLastLogoutServer())) {
                return;
            }
            appSetting.setLastLogoutServer(serverUUID);
            saveAppSettings(appSetting, context);
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Mark a server as logged out: remove it from lastConnectedServerIDs
     * and record it as the last logout server.
     */
    public static void markServerLoggedOut(final Context context, final String serverUUID) {
        if (context == null || serverUUID == null || serverUUID.isEmpty()) {
            return;
        }
        // Two independent single-field writers; each no-ops on its own
        // precondition.
        removeFromLastConnectedServerIDs(context, serverUUID);
        // Each call takes the class lock separately, so another static writer may run between the
        // two updates.
        setLastLogoutServer(context, serverUUID);
    }

    /**
     * Server UUIDs connected in the last Multi-Server session.
     *
     * <p>Never returns null — callers can iterate without a
     * null-check.
     */
    public List<String> getLastConnectedServerIDs() {
        // A JSON null in the file would leave this field null. Note the live list is returned, not
        // a copy; changing it changes the settings directly.
        if (mLastConnectedServerIDs == null) {
            mLastConnectedServerIDs = new ArrayList<>();
        }
        return mLastConnectedServerIDs;
    }

    /**
     * Replace the persisted list with a copy of the given one, keeping at
     * most 8 distinct, non-empty IDs.
     */
    public void setLastConnectedServerIDs(final List<String> serverIDs) {
        // Null and empty input both reset to a fresh empty list.
        if (serverIDs == null || serverIDs.isEmpty()) {
            mLastConnectedServerIDs = new ArrayList<>();
            return;
        }
        // LinkedHashSet keeps insertion order and drops duplicates.
        final LinkedHashSet<String> normalized = new LinkedHashSet<>();
        for (String serverID : serverIDs) {
            if (serverID == null || serverID.isEmpty()) {
                continue;
            }
            normalized.add(serverID);
            // The cap is checked after adding, and duplicates and empty IDs do not count toward
            // it. Ten distinct IDs keep only the first 8.
            if (normalized.size() >= 8) {
                break;
            }
        }
        // A new list, so later changes to the caller's list or the set don't touch the stored one.
        mLastConnectedServerIDs = new ArrayList<>(normalized);
    }

    /**
     * Persist the Multi-Server connected set.
     *
     * <ul>
     *   <li>{@code serverIds.size() >= 2} → persist the set (write only if it
     *       differs from the current persisted value).</li>
     *   <li>{@code serverIds.size() < 2} and {@code clearOnEmpty == true} →
     *       clear the persisted set (write only if it is currently non-empty).</li>
     *   <li>{@code serverIds.size() < 2} and {@code clearOnEmpty == false} → no-op.</li>
     * </ul>
     */
    public static synchronized void persistMultiServerState(final Context context,
                                                            final List<String> serverIds,
                                                            final boolean clearOnEmpty) {
        if (context == null) {
            return;
        }
        try {
            final QVRAppSettings s = QVRServiceManager.getAppSetting();
            if (s == null) {
                return;
            }
            // before is the live list. The setter replaces the field rather than mutating it, so
            // before still holds the old contents for the comparison.
            final List<String> before = s.getLastConnectedServerIDs();
            if (serverIds != null && serverIds.size() >= 2) {
                s.setLastConnectedServerIDs(new ArrayList<>(serverIds));
                // The comparison uses the normalized value, so input [A, B, B] against stored [A,
                // B] causes no write. List.equals is order-sensitive, so [B, A] is a change and is
                // saved.
                if (before.equals(s.getLastConnectedServerIDs())) {
                    return;     // set unchanged — no write
                }
            } else if (clearOnEmpty) {
                if (before.isEmpty()) {
                    return;     // already empty — no write
                }
                s.setLastConnectedServerIDs(Collections.emptyList());
            } else {
                return;         // fewer than 2 IDs and no clear requested — no-op
            }
            saveAppSettings(s, context);
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Empty the Multi-Server connected set in memory and on disk.
     * Idempotent: no-op if the set is already empty.
     */
    public static synchronized void clearLastConnectedServerIDs(
            final Context context) {
        if (context == null) {
            return;
        }
        try {
            final QVRAppSettings s = QVRServiceManager.getAppSetting();
            if (s == null) {
                return;
            }
            if (s.getLastConnectedServerIDs().isEmpty()) {
                return;
            }
            s.setLastConnectedServerIDs(Collections.emptyList());
            saveAppSettings(s, context);
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Return the UUID of the server pinned as Multi-Server top-anchor,
     * or empty string when no anchor is set.
     */
    public String getTopAnchorServerID() {
        return mTopAnchorServerID != null ? mTopAnchorServerID : "";
    }

    public void setTopAnchorServerID(final String serverUUID) {
        mTopAnchorServerID = serverUUID != null ? serverUUID : "";
    }

    /**
     * Set the top-anchor to the given server UUID. Idempotent: no-op
     * if already set to the same ID. Does not validate membership
     * in lastConnectedServerIDs.
     */
    public static synchronized void setTopAnchor(final Context context,
                                                  final String serverUUID) {
        if ((context == null) || (serverUUID == null) || serverUUID.isEmpty()) {
            return;
        }
        try {
            final QVRAppSettings s = QVRServiceManager.getAppSetting();
            if (s == null) {
                return;
            }
            if (serverUUID.equals(s.getTopAnchorServerID())) {
                return;
            }
            s.setTopAnchorServerID(serverUUID);
            saveAppSettings(s, context);
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Clear the top-anchor only if it currently points at
     * {@code serverUUID}.
     */
    public static synchronized void clearTopAnchorIfMatches(final Context context,
                                                             final String serverUUID) {
        if ((context == null) || (serverUUID == null) || serverUUID.isEmpty()) {
            return;
        }
        try {
            final QVRAppSettings s = QVRServiceManager.getAppSetting();
            if (s == null) {
                return;
            }
            if (!serverUUID.equals(s.getTopAnchorServerID())) {
                return;
            }
            s.setTopAnchorServerID("");
            saveAppSettings(s, context);
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /** Unconditional clear of the top-anchor. */
    public static synchronized void clearTopAnchor(final Context context) {
        if (context == null) {
            return;
        }
        try {
            final QVRAppSettings s = QVRServiceManager.getAppSetting();
            if (s == null) {
                return;
            }
            // The getter never returns null, so isEmpty is always safe here.
            if (s.getTopAnchorServerID().isEmpty()) {
                return;
            }
            s.setTopAnchorServerID("");
            saveAppSettings(s, context);
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Drop one server UUID from the persisted lastConnectedServerIDs.
     * No-op if the ID isn't present; otherwise saves immediately.
     */
    public static synchronized void removeFromLastConnectedServerIDs(
            final Context context, final String serverUUID) {
        if ((context == null) || (serverUUID == null) || serverUUID.isEmpty()) {
            return;
        }
        try {
            final QVRAppSettings s = QVRServiceManager.getAppSetting();
            if (s == null) {
                return;
            }
            // Works on a copy because the getter returns the live list. Storing through the setter
            // also re-applies normalization. remove(Object) drops only the first match; the setter
            // keeps IDs distinct, so that is enough.
            final List<String> current = new ArrayList<>(s.getLastConnectedServerIDs());
            if (current.remove(serverUUID)) {
                s.setLastConnectedServerIDs(current);
                saveAppSettings(s, context);
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Per-server cleanup after a server profile is deleted: removes it from
     * lastConnectedServerIDs, clears a matching top-anchor, updates the
     * server list order and clears its cached thumbnails.
     *
     * <p>All work runs on the shared {@code SINGLE_TASK_EXECUTOR}.
     */
    public static void onServerProfileDeleted(final Context context,
                                               final String serverUUID) {
        if ((context == null) || (serverUUID == null) || serverUUID.isEmpty()) {
            return;
        }
        // Runs asynchronously, and this method returns before any cleanup happens. The steps run
        // in order on one executor thread, each taking its own lock.
        QVRServiceManager.SINGLE_TASK_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // A single try covers all four steps. An exception in one step skips the steps
                // after it.
                try {
                    QVRAppSettings.removeFromLastConnectedServerIDs(context, serverUUID);
                    QVRAppSettings.clearTopAnchorIfMatches(context, serverUUID);
                    ServerListOrder.onServerDeleted(context, serverUUID);
                    ThumbnailFileCache.clearServerThumbnails(context, serverUUID);
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
        });
    }

    public boolean isEnableSwipeChannel() {
        return mEnableSwipeChannel;
    }
    public void setEnableSwipeChannel(boolean swipe) { mEnableSwipeChannel = swipe;}

    public boolean isEnableWalkieTalkieMode() { return mEnableWalkieTalkieMode;}
    public void setEnableWalkieTalkieMode(boolean mic) {mEnableWalkieTalkieMode = mic;}

    public void setTimeLineScale(float oldSettingValue) {this.mTimeLineScale = oldSettingValue;}

    public float getTimeLineScale() {return mTimeLineScale;}
}
