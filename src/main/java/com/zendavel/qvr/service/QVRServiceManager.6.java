package com.zendavel.qvr.service;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import com.zendavel.qdk.qtshttp.IQtsHttpTransferedProgressListener;
import com.zendavel.qvr.async.QVRRequestCallback;
import com.zendavel.qvr.async.SerialDispatcher;
import com.zendavel.qvr.center.CenterSession;
import com.zendavel.qvr.center.CenterSessionStore;
import com.zendavel.qvr.center.CenterStreamUrls;
import com.zendavel.qvr.common.QVRStationAPI;
import com.zendavel.qvr.common.SensitiveUrlSanitizer;
import com.zendavel.qvr.export.ExportByteProgress;
import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;
import com.zendavel.qvr.qtshttp.qvrstation.QVRStation;
import com.zendavel.qvr.qvrasynctask.ActivateLicenseTask;
import com.zendavel.qvr.qvrasynctask.CreateSmartSearchResultTask;
import com.zendavel.qvr.qvrasynctask.DoSmartSearchActionTask;
import com.zendavel.qvr.qvrasynctask.DownloadExportFileTask;
import com.zendavel.qvr.qvrasynctask.GetEmapImageUriTask;
import com.zendavel.qvr.qvrasynctask.QueryChannelListTask;
import com.zendavel.qvr.qvrasynctask.QueryLoginQIDTask;
import com.zendavel.qvr.qvrasynctask.QuerySmartSearchResultTask;
import com.zendavel.qvr.qvrplaybacktask.GetPlaybackFileListTask;
import com.zendavel.qvr.qvrplaybacktask.GetPlaybackSessionTask;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class QVRServiceManager implements QueryChannelListTask.QueryChannelListInterface, QPangu.QPanguDelegate, QPangu.QPanguDependencyProvider, ServerConnectionContext.ServerEventReceiver, QVRRequestCallback{

    /**
     * The cached pool has no thread limit, so it suits the blocking network work sent here (the
     * emap fetch and the snapshot URL building). The two snapshot pools are not final because
     * resetGetSnapshotPool swaps them out, so read the field each time instead of holding a
     * reference.
     */
    public static ExecutorService FULL_TASK_EXECUTOR = Executors.newCachedThreadPool();
    public static ExecutorService SNAPSHOT_TASK_EXECUTOR = Executors.newFixedThreadPool(2);
    public static ExecutorService LIVE_SNAPSHOT_TASK_EXECUTOR = Executors.newFixedThreadPool(20);

    private Context mContext = null;
    private final MultiServerConnectionManager mConnectionManager = new MultiServerConnectionManager();
    private QVRStationAPI mQVRStationAPI = null;

    /**
     * A ConcurrentHashMap rejects null keys and values, which is why registerPlaybackSessionApi
     * drops null input before calling put.
     */
    private final java.util.Map<String, QVRStationAPI> mPlaybackSessionApi = new java.util.concurrent.ConcurrentHashMap<>();

    // ---- Smart search ----

    public void DoSmartSearchAction(String searchID, String action, QVRRequestCallback callback) {
        // Center (sub) mode: route the round-trip to the search owner's sub.
        if (com.zendavel.qvr.center.CenterSessionStore.isLoggedIn()) {
            // The owner key is passed on even when no owner is found.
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
        if (!com.zendavel.qvr.center.CenterSessionStore.isLoggedIn()) {
            createSmartSearchTask(callback, smartSearchJobJSDN);
            return;
        }
        String autonomyKey = com.zendavel.qvr.center.CenterSourceData.autonomyKeyForChannel(channelGuid);
        CreateSmartSearchResultTask.onCenterSub(autonomyKey, callback, smartSearchJobJSDN)
                .executeOn(SerialDispatcher.sharedSession());
    }

    public void querySmartSearchResult(QVRChannelEntry entry, QVRRequestCallback callback, String serverId){
        if (com.zendavel.qvr.center.CenterSessionStore.isLoggedIn()) {
            // A null entry gives a null autonomy key.
            String autonomyKey = entry != null
                    ? com.zendavel.qvr.center.CenterSourceData.autonomyKeyForChannel(entry.getGUID())
                    : null;
            QuerySmartSearchResultTask.onCenterSub(autonomyKey, callback, serverId).execute();
            return;
        }
        // A null entry passes null to getQVRStationAPI.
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
        if (com.zendavel.qvr.center.CenterSessionStore.isLoggedIn()) {
            // Center mode passes a null API and skips the publish-log step below.
            DownloadExportFileTask task = new DownloadExportFileTask(
                    mContext, null, serverId, channelGUID, channelCode,
                    startTime, endTime, progressListener, callback, exportByteProgress);
            task.execute();
            return task;
        }
        // Callers must handle a null task when there is neither a Center login nor a station.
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
        // The channel order is zero-based and shown one-based: order 0 named "Lobby" is logged as
        // "1.Lobby".
        mArrayList.add(String.format(Locale.getDefault(),"%d.%s", getChannel(channelGUID).getChannelOrder()+1,getChannel(channelGUID).getChannelName()));
        mArrayList.add(dateFormat.format(startTime));
        mArrayList.add(dateFormat.format(endTime));
        PublishLogs(1073938433L, getChannel(channelGUID).getGUID(), mArrayList, this);
        return task;
    }

    // ---- Emap ----

    public void getEmapImageUri(String channelGUID, String imageHash, GetEmapImageUriTask.GetEmapImageUriTaskInterface callback){
        CenterSession currentCenterSession = CenterSessionStore.get();
        // The Center path needs a server and an access token. Without either, this falls through
        // to the station API, and returns with no callback if that API is null.
        if (currentCenterSession != null && currentCenterSession.server != null
                && currentCenterSession.getAccessToken() != null) {
            final CenterSession centerSession = currentCenterSession;
            final String capEmapGuid = channelGUID;
            final String capEmapHash = imageHash;
            final GetEmapImageUriTask.GetEmapImageUriTaskInterface capEmapCb = callback;
            // A cached file for this (guid, hash) is handed back as a file:// URI.
            File emapCacheFile = centerEmapCacheFile(channelGUID, imageHash);
            // File.length() is 0 when the file does not exist, so this single check covers both a
            // missing file and an empty one.
            if (canReuseCachedEmap(imageHash, emapCacheFile.length())) {
                final String capEmapCachedUri = Uri.fromFile(emapCacheFile).toString();
                // Even a cache hit is posted to the main looper, so the callback never runs inside
                // this call.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override public void run() {
                        if (capEmapCb != null) {
                            capEmapCb.notifyGetEmapImageUri(capEmapGuid, capEmapCachedUri);
                        }
                    }
                });
                return;
            }
            // The fetch blocks on the network, so it runs on the cached pool and not on the
            // caller's thread.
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

    public void getEmapImageUri(String serverId, String channelGUID, String imageHash, GetEmapImageUriTask.GetEmapImageUriTaskInterface callback){
        // A server other than the active one fetches through its own connection.
        if (serverId != null && !serverId.equals(getActiveServerID())) {
            ServerConnectionContext serverContext = getServerContext(serverId);
            QCL_Session session = serverContext != null ? serverContext.getSession() : null;
            // An invalid or missing session gives the task a null API.
            QVRStationAPI api = session != null && session.isValid() ? serverContext.getStationAPI() : null;
            new GetEmapImageUriTask(channelGUID, imageHash, api, callback)
                    .executeOn(SerialDispatcher.sharedSession());
            return;
        }
        getEmapImageUri(channelGUID, imageHash, callback);
    }

    /** Per-(guid, hash) emap cache file. */
    File centerEmapCacheFile(String channelGUID, String imageHash) {
        // A null or empty hash maps to "0", so the name stays well formed: guid "abc" with hash ""
        // gives "emap_abc_0.bin". canReuseCachedEmap never reuses such a file.
        String safeHash = (imageHash == null || imageHash.isEmpty()) ? "0" : imageHash;
        return new File(mContext.getCacheDir(), "emap_" + channelGUID + "_" + safeHash + ".bin");
    }

    /** Reuse requires a non-empty hash and a populated cached file. */
    static boolean canReuseCachedEmap(String imageHash, long cachedFileLength) {
        return imageHash != null && !imageHash.isEmpty() && cachedFileLength > 0;
    }

    private void fetchCenterEmapToCache(CenterSession session,
                                        String channelGUID, String imageHash,
                                        GetEmapImageUriTask.GetEmapImageUriTaskInterface callback) {
        String finalUri;
        try {
            // The token ends up in the query string and in the Authorization header, so every log
            // of this URL must go through SensitiveUrlSanitizer.
            String masterHost = com.zendavel.qvr.center.CenterStreamUrls.resolveCenterHostUrl(session.server);
            // The token goes both in the query string and in the Authorization header.
            String authToken = "QNAP_JWS " + session.getAccessToken();
            // URLEncoder turns the space in "QNAP_JWS tok" into "QNAP_JWS+tok", and the replace
            // makes that "QNAP_JWS%20tok". A '+' inside the token itself is already encoded as
            // %2B, so the replace only touches encoded spaces.
            String qsAuthEncoded = java.net.URLEncoder.encode(authToken, "UTF-8")
                    // URLEncoder encodes spaces as `+`; use `%20` instead.
                    .replace("+", "%20");
            // Without a hash, the current time in hex is used as request_id, so each such request
            // carries a different id.
            String requestId = (imageHash == null || imageHash.isEmpty())
                    ? Long.toHexString(System.currentTimeMillis()) : imageHash;
            String reqUrl = String.format(java.util.Locale.US,
                    "%s/qvrcenter/management/emaps/%s/image?qsauth_token=%s&qsauth_type=1&request_id=%s",
                    masterHost, channelGUID, qsAuthEncoded, requestId);
            DebugLog.log("[QVRServiceManager] fetchCenterEmap " + SensitiveUrlSanitizer.sanitize(reqUrl));

            com.zendavel.qdk.qtshttp.QtsHttpSession qtsSession = new com.zendavel.qdk.qtshttp.QtsHttpSession();
            qtsSession.setHostName(session.server.getHost());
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
            // The check is only that the first character is a double quote. An error page or a
            // JSON object fails here, and the log preview keeps at most 120 characters plus "...".
            if (!body.startsWith("\"")) {
                String preview = body.length() > 120 ? body.substring(0, 120) + "..." : body;
                throw new Exception("Center emap API returned non-quoted body: " + preview);
            }

            // Write to a tmp file and rename, so a reader never sees a truncated file.
            File cacheFile = centerEmapCacheFile(channelGUID, imageHash);
            File tmpFile = new File(cacheFile.getParentFile(), cacheFile.getName() + ".tmp");
            java.io.FileOutputStream fos = new java.io.FileOutputStream(tmpFile);
            try {
                // The body is written with its quotes still in place; the file holds the raw JSON
                // string literal.
                fos.write(body.getBytes("UTF-8"));
                fos.flush();
            } finally {
                fos.close();
            }
            // If the rename fails, the temp file is deleted and the fetch counts as failed, so a
            // later call fetches again.
            if (!tmpFile.renameTo(cacheFile)) {
                //noinspection ResultOfMethodCallIgnored
                tmpFile.delete();
                throw new Exception("Center emap cache publish failed: " + cacheFile.getName());
            }
            finalUri = Uri.fromFile(cacheFile).toString();
        } catch (Exception e) {
            DebugLog.log("[QVRServiceManager] fetchCenterEmap failed: " + e);
            // Failure is reported as an empty string, never null, and the callback still runs.
            finalUri = "";
        }

        final String finalUri1 = finalUri;
        // Every outcome, success or failure, reaches the callback on the main thread.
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
        try {
            synchronized(this) {
                // shutdown() lets tasks already queued on the old pools finish, while new
                // submissions go to the fresh pools. The sizes, 2 and 20, match the field
                // initializers.
                SNAPSHOT_TASK_EXECUTOR.shutdown();
                SNAPSHOT_TASK_EXECUTOR = Executors.newFixedThreadPool(2);
                LIVE_SNAPSHOT_TASK_EXECUTOR.shutdown();
                LIVE_SNAPSHOT_TASK_EXECUTOR = Executors.newFixedThreadPool(20);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getFaceProfileImageUri(String serverId, String moduleUID, String profile_id, String face_id, SnapshotURLCallback callback) {
        if(callback == null){
            return;
        }
        if (serverId != null && !serverId.isEmpty()) {
            // Only returns the url by callback
            String destUrl = "";
            // A null module is treated as empty. Empty uses the station's face-insight endpoint,
            // and non-empty uses the IVA endpoint.
            moduleUID = moduleUID == null ? "" : moduleUID;
            try {
                // If no station API is found for an empty module, the IVA path runs with an empty
                // module.
                QVRStationAPI api = moduleUID.isEmpty() ? getStationAPI(serverId) : null;
                destUrl = api != null
                        ? api.getFaceInsightProfileImageUri(profile_id, face_id)
                        : getIVAProfileImageUri(serverId, profile_id, moduleUID, face_id);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Unlike the other overload, the callback runs on the calling thread, and gets "" if
            // building the URL threw.
            callback.onGetSnapshotURL(destUrl);
            return;
        }
        getFaceProfileImageUri(profile_id, face_id, callback);
    }

    // Fallback without a server id: uses the current station.
    public void getFaceProfileImageUri(String profile_id, String face_id, final SnapshotURLCallback callback) {
        if(callback == null){
            return;
        }
        // On the main thread the call re-runs itself on a new thread, because building the URL may
        // block.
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
                if(qvrStation == null){
                    // With no station the callback is never invoked.
                    return;
                }
                // With a resolved subject the IVA endpoint is used, otherwise the face image endpoint.
                String subject = resolveFaceSubject();
                String destUrl;
                if (!subject.isEmpty()) {
                    destUrl = qvrStation.getIVAProfileImageUri(profile_id, subject, face_id);
                } else {
                    destUrl = qvrStation.getFaceImageUri(profile_id, face_id);
                }
                DebugLog.log("[QVRServiceManager]" + " getFaceProfileImageUri destUrl:" + SensitiveUrlSanitizer.sanitize(destUrl));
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

    // Only returns the url by callback
    public void prepareSnapshotURL(final String channelGUID, final long timestamp, final SnapshotURLCallback callback) {
        // A single timestamp becomes a 5-second window: 1000 gives the range 1000 to 6000.
        prepareSnapshotURL(channelGUID, timestamp, timestamp + 5000, callback);
    }

    public void prepareSnapshotURL(final String channelGUID, final long startTime, final long endTime, final SnapshotURLCallback callback) {
        // A suggest mode of -1 falls to the default branch, so the mode is chosen from the elapsed
        // time.
        prepareSnapshotURL(channelGUID, startTime, endTime, -1, callback);
    }
    public void prepareSnapshotURL(final String channelGUID, final long startTime, final long endTime, final int suggestMode, final SnapshotURLCallback callback) {
        if(callback == null){
            return;
        }
        // The main thread is moved to the cached pool; the work on the worker thread may block.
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
                    // A startTime of 0 or below means live, and the topology lookup then uses the
                    // current time.
                    long refTs = startTime > 0
                            ? startTime
                            : System.currentTimeMillis();
                    com.zendavel.qvr.center.CenterAutonomy a =
                            com.zendavel.qvr.center.CenterTopology.findAutonomyByChannelGuidAt(channelGUID, refTs);
                    CenterSession ses =
                            com.zendavel.qvr.center.CenterSessionStore.get();
                    // Only an autonomy that was found but is unreachable gets an empty URL. If no
                    // autonomy was found, the call falls through to the station path.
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
                    if (a != null && ses != null && ses.server != null) {
                        final String aUrlCenter;
                        if (startTime <= 0) {
                            aUrlCenter = CenterStreamUrls.liveStream(ses.server, a, channelGUID, 0);
                        } else {
                            // Mode 2 forces tick mode, mode 1 disables it; otherwise
                            // tick mode is used for times older than 15 seconds.
                            long elapsed = System.currentTimeMillis() - startTime;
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
                // When no station matches the channel, the callback is never invoked.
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
        // This overload passes 1 as minPTSInterval.
        getPlaybackSession(guid, decodedFormat, decodedSize, resolution, timeTick, 1);
    }

    /**
     * Remembers the API a playback session was set up with, keyed by the
     * caller-provided correlation id.
     */
    void registerPlaybackSessionApi(String correlationId, QVRStationAPI qvrStationAPI) {
        // Null or empty ids and a null API are ignored. A second put with the same id replaces the
        // earlier API.
        if (correlationId == null || correlationId.isEmpty() || qvrStationAPI == null) {
            return;
        }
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
        // Center mode stops here, so no NVR ids are mixed into the list.
        if (centerTop != null && centerTop.getServerID() != null) {
            ids.add(centerTop.getServerID());
            return ids;
        }

        // Active server first.
        String active = mConnectionManager.getActiveServerID();
        // The active id is listed only while it still has a connection context.
        if (active != null && mConnectionManager.getContext(active) != null) {
            ids.add(active);
        }
        for (ServerConnectionContext ctx : mConnectionManager.getAll()) {
            if (ctx == null) continue;
            String id = ctx.getServerUniqueID();
            // The contains check skips the active id already added first, along with any repeated
            // id.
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
        Context ctx = mContext;
        if (ctx == null) return;
        // The list is taken on the calling thread before the handoff, so the write reflects the
        // state at the time of the call.
        final java.util.List<String> snapshot = getAllRegisteredServerIDs();
        FULL_TASK_EXECUTOR.execute(() -> {
            QVRAppSettings.persistMultiServerState(ctx, snapshot, isMultiServerMode);
        });
    }

    public void getPlaybackSession(String guid, int decodedFormat, int decodedSize, int resolution, long timeTick, int minPTSInterval) {
        // The call goes ahead when either a station API or a Center login is present.
        if (mQVRStationAPI == null && !com.zendavel.qvr.center.CenterSessionStore.isLoggedIn()) {
            return;
        }
        try {
            // "hh" is a 12-hour clock with no AM/PM, so 01:00 and 13:00 log the same; this only
            // affects the log line.
            SimpleDateFormat format = getSimpleDateFormatWithTimeZone("hh:mm:ss");
            DebugLog.log("[QNAP]---" + String.format("getPlaybackSession() Start : %s", format.format(timeTick)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        GetPlaybackSessionTask mGetPlyaBackTask = new GetPlaybackSessionTask(guid, decodedFormat, decodedSize, resolution, timeTick, minPTSInterval,
                apiForChannel(getChannel(guid)), this);
        mGetPlyaBackTask.execute();
    }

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

    public void getPlaybackFileList(String guid, int page, int limit, long startDate, long endDate) {
        if (mQVRStationAPI == null && !com.zendavel.qvr.center.CenterSessionStore.isLoggedIn()) {
            return;
        }
        new GetPlaybackFileListTask(guid, page, limit, startDate, endDate,
                apiForChannel(getChannel(guid)), this).execute();
    }

    public void sendPlaybackCommand(String guid, String command) {
        // An empty string is passed as the third argument.
        sendPlaybackCommand(guid, command, "");
    }

}
