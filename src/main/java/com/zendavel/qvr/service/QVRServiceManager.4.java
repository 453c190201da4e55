package com.zendavel.qvr.service;
import com.zendavel.qvr.async.QVRRequestCallback;
import com.zendavel.qvr.async.SerialDispatcher;
import com.zendavel.qvr.center.CenterSessionStore;
import com.zendavel.qvr.center.CenterTopology;
import com.zendavel.qvr.common.QVRStationAPI;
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
import com.zendavel.qvr.qvrasynctask.QueryChannelListTask;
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
import com.zendavel.qvr.uicomponent.QMatrixViewInfo;
import com.lanmetro.common.library.datastruct.QCL_Server;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

/**
 * Every request is submitted to the single SerialDispatcher.sharedSession(). Most calls return
 * without notifying anyone when no station API is set.
 */
public class QVRServiceManager implements QueryChannelListTask.QueryChannelListInterface, QPangu.QPanguDelegate, QPangu.QPanguDependencyProvider, ServerConnectionContext.ServerEventReceiver, QVRRequestCallback {

    /**
     * Repeated user action log entries are filtered through this throttle, keyed per user, action
     * id and description.
     */
    protected final UserActionLogThrottle mUserActionLogThrottle = new UserActionLogThrottle();

    private final MultiServerConnectionManager mConnectionManager = new MultiServerConnectionManager();

    /**
     * Null means no active station. Every active-server launcher checks it first.
     */
    private QVRStationAPI mQVRStationAPI = null;
    /** Serialises concurrent face live starts. */
    private final Object mFaceLiveStartLock = new Object();

    // ==================================================================
    //  Task query launchers
    // ==================================================================

    public void querySystemHealth() {
        if (mQVRStationAPI == null) return;
        // Gated per task class; when beginQuery refuses, no task is created.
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
        // Set before executeOn() so the option is in place when the task runs.
        t.setShareAfterTaskEnd(shareAfterTaskEnd);
        t.executeOn(SerialDispatcher.sharedSession());
    }

    public void queryShareLinkStatus(String guid, boolean autologout, String command,
                                     QueryShareLinkStatusTask.QueryShareLinkStatusInterface callback) {
        if (mQVRStationAPI == null) return;
        QueryShareLinkStatusTask t = new QueryShareLinkStatusTask(mQVRStationAPI, guid,
                autologout, callback);
        // Set before executeOn() so the command is in place when the task runs.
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
        // Only this overload tells the listener about a missing station, by reporting a null list.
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
        // The result only says whether a task was launched, not whether the profile was found.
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
        // Checks run in order: a usable id, a center login, an autonomy for that id, then the
        // center's login server. Any miss yields null, and the caller drops the request.
        if (serverId == null || serverId.isEmpty()) return null;
        if (!CenterSessionStore.isLoggedIn()) return null;
        com.zendavel.qvr.center.CenterAutonomy autonomy =
                CenterTopology.findAutonomyById(serverId);
        // An id unknown to the center topology is not redirected to the center itself.
        if (autonomy == null) return null;                 // no fallback to center
        com.zendavel.qvr.center.CenterSession session = CenterSessionStore.get();
        com.lanmetro.common.library.datastruct.QCL_Server centerServer =
                (session != null) ? session.server : null;
        if (centerServer == null) return null;             // defensive
        return new com.zendavel.qvr.center.CenterFaceProfileTarget(
                centerServer, autonomy);
    }

    public void queryFaceProfileList(String serverId, String subjNameHint,
                                     QueryFaceProfileListTask.QueryFaceProfileListInterface listener) {
        // The server's own station connection wins over a center route. If neither exists the
        // request is only logged, and the listener is never called. This differs from the
        // single-argument overload, which reports null.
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
            // No station API is passed here. The only target the task gets is the center autonomy
            // from withCenter(), applied before executeOn().
            new QueryFaceProfileListTask(faceSubj(subjNameHint), null, listener)
                    .withCenter(t).executeOn(SerialDispatcher.sharedSession());
            return;
        }
        com.lanmetro.debugtools.DebugLog.log("faceCRUD list: no owning server for "
                + serverId + ", abort");
    }

    public boolean queryFaceProfile(String serverId, String subjNameHint, String profileId,
                                    QVRRequestCallback listener) {
        QVRStationAPI api = getStationAPI(serverId);
        if (api != null) {
            com.lanmetro.debugtools.DebugLog.log("faceCRUD get target=" + serverId
                    + " subj=" + faceSubj(subjNameHint));
            new QueryFaceProfileTask(profileId, faceSubj(subjNameHint), api, listener)
                    .executeOn(SerialDispatcher.sharedSession());
            // true means a task was dispatched; false means neither a station nor a center route
            // exists for serverId.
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
        // Services are scanned in list order and the first non-empty subjName wins. Null entries
        // and blank names are skipped.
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
        // Callers always get a non-null subject. "" means no face IVA service has been discovered
        // for the active server yet.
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
        // Returns silently when there is no station or the active server lacks user action log
        // support. The listener is not notified.
        if (mQVRStationAPI == null || !isSupportUserActionLog()) return;

        // One timestamp feeds both the throttle check and the published entry, so the logged time
        // is the time the throttle decision used.
        long currentTime = System.currentTimeMillis();

        // Only these two action ids skip the throttle and are always published. Every other id
        // passes through mUserActionLogThrottle.
        if (actionId != 1073938433L && actionId != 1073938434L) {
            QCL_Server server = getServer();
            String name = server == null ? "" : server.getUsername();
            // The throttle key is the user name, the action id and the description, e.g. "user
            // 42-Open view". The same description under another id, or from another user, is a
            // separate key. With no server the name is "", so the key starts with a space.
            String key = String.format(Locale.ENGLISH, "%s %d-%s", name, actionId, actionDesc);
            // A throttled entry is dropped without a task, so the listener is never called.
            if (!mUserActionLogThrottle.accept(key, currentTime)) return;
        }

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

    /**
     * Launches the same task as queryRuleOperation().
     */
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
        // The field is read once into a local, so the null check and the call see the same
        // station.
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
        // Resolution order: the center's own login server maps to a face-capable autonomy. Any
        // other id is looked up as an autonomy. Otherwise the active server's builder is used.
        if (serverId != null) {
            com.zendavel.qvr.center.CenterSession session =
                    com.zendavel.qvr.center.CenterSessionStore.get();
            // center autonomies are keyed by uniqueId; the center is the login server
            if (session != null && session.server != null
                    && serverId.equals(session.server.getUniqueID())) {
                com.zendavel.qvr.center.CenterAutonomy cAuto =
                        pickFaceCapableAutonomy();
                // With no face-capable autonomy, the center id still falls through to the autonomy
                // lookup by id.
                if (cAuto != null)
                    return buildCenterFaceResultImageUri(cAuto, facePicGUID, subName);
            }
            com.zendavel.qvr.center.CenterAutonomy cAuto =
                    com.zendavel.qvr.center.CenterTopology.findAutonomyById(serverId);
            if (cAuto != null)
                return buildCenterFaceResultImageUri(cAuto, facePicGUID, subName);
        }
        // Unlike the profile image variant, no per-server station lookup is made here before
        // falling back to the active server.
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
        com.zendavel.qvr.center.CenterSession session = com.zendavel.qvr.center.CenterSessionStore.get();
        // Without a center session there is no login server to route through, so no URI is built.
        if (session == null || session.server == null) return "";
        com.zendavel.qvr.center.CenterAutonomyRoute route =
                com.zendavel.qvr.center.CenterStreamUrls.resolveRoute(session.server, autonomy);
        // subName is URL-encoded as UTF-8 before it joins the query, e.g. "front door" becomes
        // "front+door". A null name becomes an empty sub_name parameter.
        if (subName != null) {
            try { subName = java.net.URLEncoder.encode(subName, "UTF-8"); }
            catch (java.io.UnsupportedEncodingException e) { /* keep the unencoded value */ }
        } else subName = "";
        // actionQuery is appended as given. Only sub_name is encoded here.
        String q = actionQuery + "&sub_name=" + subName;
        String path = "/open_ai/qvr_ai_cgi/iva/cmd";
        // The route signs the path and query together, so every parameter must be in q before this
        // call.
        String signed = route.cgiAuthed(path, q);
        // Callers always get a string. "" means no center session or no signed URI.
        return signed == null ? "" : signed;
    }

    /**
     * IVA profile image URI for a given profile id on the active server.
     */
    public String getIVAProfileImageUri(String facePicGUID, String subName, String postfix) {
        // The field is read once into a local, so the null check and the call see the same
        // station.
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
        // Resolution order: the center self via a face-capable autonomy, then an autonomy by id,
        // then the server's own station, then the active server.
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
            // Reached only when serverId is not a known center autonomy. A connected standalone
            // server builds the URI with its own station.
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
        // The field is read once into a local, so the null check and the call see the same
        // station.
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
        // The active id may be unset. startFaceLiveForServer ignores a null or empty id.
        startFaceLiveForServer(mConnectionManager.getActiveServerID());
    }

    /**
     * Start face live for the center when logged in to one, else for
     * every connected server.
     */
    public void startFaceLiveForAllConnectedServers()
    {
        // A center login takes precedence. Individually connected servers are not started in that
        // case.
        if (CenterSessionStore.isLoggedIn()) {
            startFaceLiveForCenter();
            return;
        }
        for (ServerConnectionContext ctx : mConnectionManager.getAllConnected()) {
            // Null contexts from the connection list are skipped.
            if (ctx == null) continue;
            startFaceLiveForServer(ctx.getServerUniqueID());
        }
    }

    /**
     * Start face live for the given server.
     */
    public void startFaceLiveForServer(String serverID)
    {
        // A null or empty id returns before the lock is taken. This covers an active server id
        // that is not set.
        if (serverID == null || serverID.isEmpty())
            return;

        // All face live starts, for any server, go through this one lock, so
        // startFaceLiveForServerOnce never runs concurrently with itself.
        synchronized (mFaceLiveStartLock) {
            startFaceLiveForServerOnce(serverID);
        }
    }

}
