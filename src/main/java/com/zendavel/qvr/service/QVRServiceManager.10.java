package com.zendavel.qvr.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;
import com.zendavel.qvr.async.QVRRequestCallback;
import com.zendavel.qvr.center.CenterSessionStore;
import com.zendavel.qvr.center.CenterSourceData;
import com.zendavel.qvr.center.CenterTopology;
import com.zendavel.qvr.common.CommonFunctions;
import com.zendavel.qvr.common.QVRStationAPI;
import com.zendavel.qvr.fcm.QVRProFCMListenerService;
import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;
import com.zendavel.qvr.qtshttp.qvrstation.QVRSourceData;
import com.zendavel.qvr.qtshttp.qvrstation.QVRStreamEntry;
import com.zendavel.qvr.qvrasynctask.QueryChannelListTask;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Central access point for the connected server. Most getters prefer mSource when it has a QVR
 * entry, then fall back to the station API, then to a fixed default.
 */
public class QVRServiceManager implements QueryChannelListTask.QueryChannelListInterface, QPangu.QPanguDelegate, QPangu.QPanguDependencyProvider, ServerConnectionContext.ServerEventReceiver, QVRRequestCallback {

    private Context mContext = null;

    private QVRSourceData mSource = null;

    private QVRStationAPI mQVRStationAPI = null;

    /**
     * Volatile because other threads replace it; callers copy it to a local before use.
     */
    private volatile QPangu mPangu = null;

    // get Station Type display name
    public String getStationType() {
        // Any exception from either source leaves the default in place, so callers never get an
        // exception here.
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
                // Only the station branch is upper-cased, with Locale.ROOT so the result does not
                // depend on the device language.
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
        // Unlike its siblings, there is no station API fallback; without a QVR entry the result is
        // "--".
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
            // A center login with any face-capable sub-server answers true before mSource is
            // consulted.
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
     * The && inside the parentheses binds tighter than ||, so the middle clause reduces to "server
     * at least 1.1.0, or Elite". The app must also be below 2.0.0, and HTTP or RTSP sharing must
     * be present. Example: app 1.9.0 with a non-Elite server at 1.0.5 gives false.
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
        // Types other than 1, 2 and 3 do nothing. Any failure is swallowed, so an alert can pass
        // silently.
        try {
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
                // Setup failures above are only logged; if prepare fails, start throws
                // IllegalStateException and the outer catch absorbs it.
                mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                try {
                    mp.prepare();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mp.start();

            } else if (alertType == 2) {

                Vibrator v = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
                // wait 100 ms, vibrate 400 ms, twice, no repeat
                long[] pattern = {100, 400, 100, 400};
                // A repeat index of -1 plays the pattern once; the first element is the delay
                // before vibrating.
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
        String identify = "";
        try {
            // Only the token length is logged, never the token. If the stored token is null the
            // log line throws, and null is returned rather than "".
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
        // ANDROID_ID is read once and cached under this key, so later calls return the stored
        // value. commit writes synchronously before returning. If the lookup throws, "" is
        // returned and nothing is stored.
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

    /**
     * Any failure, including a null context, gives 0.
     */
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

    /**
     * True only when both counts are positive and the remaining days have reached the alert
     * threshold. Example: 5 remaining with an alert at 7 gives true; 0 remaining gives false
     * whatever the alert value.
     */
    public boolean isAertRemainingDays() {
        if (mSource == null) {
            return false;
        }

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
        // A center login always reports not in emergency, not in grace mode, and ApiCheckStatus
        // true.
        if (CenterSessionStore.isLoggedIn()) {
            return false;
        }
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
            return true;
        }
        // Without a source the check passes, unlike the license getters, which default to false or
        // "".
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
            // An empty name from the source falls through to the stored server's name; a null
            // server ends in the catch and returns "".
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

    /**
     * A non-empty trial type means trial, empty means paid.
     */
    public Boolean isTrialType() {
        if (getTrialType().length() != 0) { //trial
            return true;
        } else { //paid
            return false;
        }
    }


    /**
     * Gold returns 0, meaning no lower bound; otherwise the bound is now minus 14 days,
     * 1,209,600,000 ms. The 14L literal keeps the product in long arithmetic.
     */
    public long getMinPlaybackTime() {
        long rightNow = System.currentTimeMillis();
        if (this.isGoldActived())
            return 0;
        else {
            // 14 days back
            return (rightNow - (14L * 24 * 60 * 60 * 1000));
        }
    }

    /**
     * Gated by the playback flag rather than the Gold flag used in getMinPlaybackTime. A time
     * exactly on the 14-day boundary is not over.
     */
    public boolean isOverPlayback(final long playbackTime) {
        long rightNow = System.currentTimeMillis();
        if (this.isPlaybackActived())
            return false;
        else {
            // older than 14 days
            return (playbackTime < (rightNow - (14L * 24 * 60 * 60 * 1000)));
        }
    }

    public boolean isPanguCommandSupported(final int channelGUID, final int panguCmd) {
        if (mQVRStationAPI == null) {
            return false;
        }
        // mPangu is read once into a local, so a concurrent reset to null between the check and
        // the call cannot throw. Without a station API the answer is always false.
        QPangu pangu = mPangu;
        if (pangu == null) {
            return false;
        }
        return pangu.isPanguCommandSupported(channelGUID, panguCmd);
    }

    public boolean isSupportServerLoading() {
        // Same single read of mPangu, but unlike isPanguCommandSupported this does not require
        // mQVRStationAPI.
        QPangu pangu = mPangu;
        if (pangu == null) {
            return false;
        }
        return pangu.isPanguCommandSupported(12, 12001);
    }

    /**
     * readLine drops line terminators, so each line gets "\n" back and the result always ends with
     * one. An IOException ends the read, keeping what was read so far.
     */
    private static String streamToString(InputStream is) {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
        String line;
        StringBuilder result = new StringBuilder();
        try {
            while ((line = bufferedReader.readLine()) != null) {
                result.append(line).append("\n");
            }
        } catch (IOException e) {
        }
        return result.toString();
    }

    /**
     * Returns an empty list when demo sites are hidden or the resource has no "demos" key. An
     * exception mid-loop keeps the sites added before it.
     */
    public ArrayList<QCL_Server> getDemoSiteList() {
        ArrayList<QCL_Server> demoSiteList = new ArrayList<>();
        try {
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
                        // Every demo site is added with SSL on and the shared demo credentials.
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
                // The source receives the station API so it can use it in its own check.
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
            // The value is set on the server object and then saved through updateServer under its
            // unique ID; a null server changes nothing.
            if (this.getServer() != null) {
                QCL_Server server = this.getServer();
                server.setMetaData("prefs_sequential_mode", sequentialMode);
                ServerControlManager.getInstance(mContext).updateServer(server.getUniqueID(), server);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean getSequentialMode() {
        boolean result = false;
        try {
            // A value of another type throws ClassCastException, which is caught and gives false.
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
        // 3 is the default when no value has been stored.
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
                // One key per channel GUID, e.g. GUID "abc" gives "prefs_channel_live_stream_abc".
                // A null entry throws and is caught, so nothing is stored.
                server.setMetaData(String.format("prefs_channel_live_stream_%s", channelEntry.getGUID()), streamID);
                ServerControlManager.getInstance(mContext).updateServer(server.getUniqueID(), server);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stored IDs up to 100 must still match one of this channel's stream indexes, and 0 passes
     * through; a stale one falls back to 0. IDs above 100 are returned unchecked. Example: a
     * stored 2 on a channel whose streams are 0 and 1 yields 0. A missing key, a null entry or a
     * non-Integer value also yields 0.
     */
    public int getChannelLiveStreamPref(QVRChannelEntry channelEntry) {
        try {
            if (this.getServer() != null &&
                    this.getServer().getMetaData(String.format("prefs_channel_live_stream_%s", channelEntry.getGUID())) != null) {
                int streamID = (Integer) this.getServer().getMetaData(String.format("prefs_channel_live_stream_%s", channelEntry.getGUID()));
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

}
