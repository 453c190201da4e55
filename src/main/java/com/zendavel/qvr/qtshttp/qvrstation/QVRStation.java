package com.zendavel.qvr.qtshttp.qvrstation;

import android.content.Context;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.QtsHttpConnection;
import com.zendavel.qdk.qtshttp.QtsHttpResponse;
import com.zendavel.qdk.qtshttp.QtsHttpServerInfo;
import com.zendavel.qdk.qtshttp.QtsHttpSession;
import com.zendavel.qdk.qtshttp.QtsHttpVerifyType;
import com.zendavel.qdk.qtshttp.system.QtsHttpSystem;
import com.zendavel.qdk.qtshttp.system.storagesnapshots.DiskInfo;
import com.zendavel.qdk.qtshttpapi.nassystem.SysHealthInfo;
import com.zendavel.qvr.common.CommonFunctions;
import com.zendavel.qvr.common.SensitiveUrlSanitizer;
import com.zendavel.qvr.fcm.QVRProFCMListenerService;
import com.zendavel.qvr.service.QVRServiceManager;
import com.zendavel.qvr.uicomponent.QMatrixViewInfo;
import com.lanmetro.common.library.datastruct.QCL_DomainIPList;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

/**
 * Client of the surveillance station (QVR Pro, Elite, Guard, Recording Vault) on one QTS or QNE
 * host. The login itself is the host's system login (QtsHttpSystem); on top of it the station
 * reads its entry (/qvrentry: web UI prefix, OS, firmware names) and offers every station call the
 * app makes, each built from a template of HTTPRequestConfig and sent with the session of this
 * station. Replies are JSON objects handed to the callers as maps, except where noted.
 */
public class QVRStation extends QtsHttpSystem implements IQtsHttpQVRStation {
    private static final String TAG = "[QVRStation] ";
    private static final String DEFAULT_API_ROOT = "qvrpro";
    /** The NATS server's own TCP port, used when the station announces no websocket path. */
    private static final int NATS_TCP_PORT = 4222;

    /** Result of a check of the stored credential against the server. */
    public enum SidVerdict {
        /** The server accepted the credential. */
        VALID,
        /** The server answered and refused the credential. */
        REJECTED,
        /** The server's certificate is no longer trusted, so the credential must not be sent. */
        UNTRUSTED,
        /** No answer (network error, cancelled, unreadable reply). */
        UNKNOWN
    }

    private final QVRStationInfo mStationInfo = new QVRStationInfo();
    private Map<String, Object> mQVREntry = new HashMap<>();
    private String mApiRootOverride = null;

    public QVRStation(QtsHttpServerInfo serverInfo, int portNum, int sslPortNum, String agentName, int timeOutMilliseconds, Context context) {
        super(serverInfo, portNum, sslPortNum, agentName, timeOutMilliseconds, context);
    }

    // ---------------------------------------------------------------------------------------
    // Login, entry and session
    // ---------------------------------------------------------------------------------------

    /** Uses this web UI prefix instead of the one the entry announces; null keeps the entry's. */
    public void setApiRootOverride(String path) {
        mApiRootOverride = (path != null && !path.isEmpty()) ? path : null;
    }

    /**
     * Reads /qvrentry. Without an answer the entry stays empty, isSurveillanceServer() is false
     * and the login that follows ends with QtsHttpStationNotEnabledException.
     */
    public void fetchQVREntry() {
        try {
            String url = scheme() + String.format(Locale.US, HTTPRequestConfig.QVR_COMMAND_GET_QVRENTRY, host(), port());
            String content = get(url, new QtsHttpCancelController());
            if (content != null && !content.trim().isEmpty()) {
                mQVREntry = CommonFunctions.jsonToMap(content.trim());
            }
        } catch (Exception e) {
            DebugLog.log(TAG + "fetchQVREntry failed: " + SensitiveUrlSanitizer.sanitize(String.valueOf(e)));
        }
    }

    /** Logs in with user and password (system login), then fills the station information. */
    @Override
    public void login(QtsHttpCancelController cancelController) throws Exception {
        super.login(cancelController);
        afterLogin();
    }

    /** Logs in with a QID access token and user id, then fills the station information. */
    @Override
    public void loginWithQnapId(String qnapID, String password, QtsHttpCancelController cancelController) throws Exception {
        super.loginWithQnapId(qnapID, password, cancelController);
        afterLogin();
    }

    /** Logs in with the answer or code of two-step verification. */
    @Override
    public void loginBy2Step(QtsHttpVerifyType verifyType, String verifyString, QtsHttpCancelController cancelController) throws Exception {
        super.loginBy2Step(verifyType, verifyString, cancelController);
        afterLogin();
    }

    private void afterLogin() {
        mStationInfo.setSid(getSid());
        mStationInfo.setUserName(mServerInfo.getUsername());
        mStationInfo.setIsAdmin("1".equals(getIsAdmin()) ? 1 : 0);
        mStationInfo.setBuiltinFirmwareVersion(getFWversion() != null ? getFWversion() : "");
        mStationInfo.setModelName(getModelName() != null ? getModelName() : "");
        mStationInfo.setDisplayModelName(getDisPlayModelName() != null ? getDisPlayModelName() : "");
        mStationInfo.setHostName(host());
        Object version = mQVREntry.get("fw_version");
        if (version != null) {
            mStationInfo.setAppVersion(String.valueOf(version));
        }
    }

    @Override
    public QVRStationInfo getStationInformation() {
        return mStationInfo;
    }

    /** Points the session at another address of the same server (after a change of IP). */
    public void updateHostNameAndPort(String hostName, boolean isSSL, int port) {
        mSession.setHostName(hostName);
        mSession.setSecureConnection(isSSL);
        if (isSSL) {
            mSession.setSSLPortNum(port);
        } else {
            mSession.setPortNum(port);
        }
    }

    /** The parsed /qvrentry reply (empty before fetchQVREntry or when the host gave none). */
    public Map<String, Object> getQVREntry() {
        return mQVREntry;
    }

    /** A surveillance station answers /qvrentry with its web UI prefix. */
    public boolean isSurveillanceServer() {
        return mQVREntry.containsKey("fw_web_ui_prefix");
    }

    /** True when the API root comes from the override or the entry, not from the default. */
    public boolean knowsAPIRoot() {
        return mApiRootOverride != null || mQVREntry.get("fw_web_ui_prefix") instanceof String;
    }

    /** The web UI prefix of the station: override, else the entry's, else "qvrpro". */
    public String getAPIRoot() {
        if (mApiRootOverride != null) {
            return mApiRootOverride;
        }
        Object root = mQVREntry.get("fw_web_ui_prefix");
        return root instanceof String ? (String) root : DEFAULT_API_ROOT;
    }

    /** True on a QNE host (entry "os" names qne). */
    public boolean isQNE() {
        Object os = mQVREntry.get("os");
        return os instanceof String && ((String) os).contains("qne");
    }

    /** The key of the credential in a query: the QNE token pair, else "sid". */
    public String getQAuthType() {
        return isQNE() ? "qsauth_type=3&qsauth_token" : "sid";
    }

    public String getFWDisplayName() {
        return entryString("fw_display_name", "QVRPro");
    }

    public String getServerOS() {
        return entryString("os", "qts");
    }

    public String getServerFwDisplayName() {
        return entryString("fw_display_name", "QVR Pro");
    }

    public String getServerFwBuildDate() {
        return entryString("fw_build_date", "--");
    }

    public String getServerOSVersion() {
        return entryString("os_ver", "--");
    }

    public String getServerOSNum() {
        return entryString("os_num", "--");
    }

    // ---------------------------------------------------------------------------------------
    // Credential checks
    // ---------------------------------------------------------------------------------------

    /**
     * Asks the station whether the sid is still valid (user.cgi act=check_sid). TRUE or FALSE
     * from the reply's "success", FALSE on 401/403, null when there is no usable answer.
     */
    public Boolean checkSidValidity(QtsHttpCancelController cancelController) {
        try {
            Reply reply = send("GET", stationUrl(HTTPRequestConfig.QVR_COMMAND_VERITY_SID), null, null, cancelController);
            if (reply.code == 401 || reply.code == 403) {
                return Boolean.FALSE;
            }
            if (reply.code != 200 || reply.body == null || reply.body.trim().isEmpty()) {
                return null;
            }
            JSONObject json = new JSONObject(reply.body.trim());
            return json.has("success") ? json.optBoolean("success") : null;
        } catch (Exception e) {
            DebugLog.log(TAG + "checkSidValidity: " + SensitiveUrlSanitizer.sanitize(String.valueOf(e)));
            return null;
        }
    }

    /** checkSidValidity as a verdict; a refused certificate gives UNTRUSTED. */
    public SidVerdict checkSidVerdict(QtsHttpCancelController cancelController) {
        try {
            Reply reply = send("GET", stationUrl(HTTPRequestConfig.QVR_COMMAND_VERITY_SID), null, null, cancelController);
            if (reply.code == 401 || reply.code == 403) {
                return SidVerdict.REJECTED;
            }
            if (reply.code != 200 || reply.body == null) {
                return SidVerdict.UNKNOWN;
            }
            JSONObject json = new JSONObject(reply.body.trim());
            if (!json.has("success")) {
                return SidVerdict.UNKNOWN;
            }
            return json.optBoolean("success") ? SidVerdict.VALID : SidVerdict.REJECTED;
        } catch (SSLException e) {
            return SidVerdict.UNTRUSTED;
        } catch (Exception e) {
            return SidVerdict.UNKNOWN;
        }
    }

    /** Checks the sid with the host's system login (authLogin.cgi?sid=): authPassed 1 or 0. */
    public SidVerdict systemSidVerdict(QtsHttpCancelController cancelController) {
        try {
            Reply reply = send("GET", baseUrl() + "/cgi-bin/authLogin.cgi?sid=" + enc(mSession.getSID()), null, null, cancelController);
            if (reply.code != 200 || reply.body == null || !reply.body.contains("authPassed")) {
                return SidVerdict.UNKNOWN;
            }
            String passed = new CommonFunctions(reply.body).getTagValue("authPassed");
            return "1".equals(passed) ? SidVerdict.VALID : SidVerdict.REJECTED;
        } catch (SSLException e) {
            return SidVerdict.UNTRUSTED;
        } catch (Exception e) {
            return SidVerdict.UNKNOWN;
        }
    }

    /** Checks the QNE access token (qcloud/v1/user/me with the bearer token). */
    public SidVerdict qneTokenVerdict(QtsHttpCancelController cancelController) {
        try {
            Reply reply = send("GET", String.format(Locale.US, HTTPRequestConfig.QNE_GET_QID, baseUrl()), null, bearer(), cancelController);
            if (reply.code == 200) {
                return SidVerdict.VALID;
            }
            return (reply.code == 401 || reply.code == 403) ? SidVerdict.REJECTED : SidVerdict.UNKNOWN;
        } catch (SSLException e) {
            return SidVerdict.UNTRUSTED;
        } catch (Exception e) {
            return SidVerdict.UNKNOWN;
        }
    }

    /** True when the QNE access token is accepted. */
    public boolean isQneOauthValid(QtsHttpCancelController cancelController) {
        return qneTokenVerdict(cancelController) == SidVerdict.VALID;
    }

    // ---------------------------------------------------------------------------------------
    // Host (QTS/QNE) calls
    // ---------------------------------------------------------------------------------------

    /** The host's domain and IP list (filemanager utilRequest.cgi func=get_domain_ip_list). */
    public QCL_DomainIPList queryDomainList(QtsHttpCancelController cancelController) throws Exception {
        String url = String.format(Locale.US, HTTPRequestConfig.QTS_GET_DOMAIN_LIST, baseUrl(), enc(mSession.getSID()));
        String content = get(url, cancelController);
        QCL_DomainIPList list = new QCL_DomainIPList();
        if (content == null || content.trim().isEmpty()) {
            return list;
        }
        JSONObject json = new JSONObject(content.trim());
        list.setLanIPs(stringList(json.optJSONArray("ip_list")));
        list.setDdnsList(stringList(json.optJSONArray("domain_list")));
        return list;
    }

    /** The QID the QTS host is signed in with (qid/qidRequest.cgi), "" when none. */
    public String queryQTSLoginQID(QtsHttpCancelController cancelController) throws Exception {
        String content = get(String.format(Locale.US, HTTPRequestConfig.QTS_GET_QID, baseUrl(), enc(mSession.getSID())), cancelController);
        if (content == null || !content.contains("qid")) {
            return "";
        }
        String qid = new CommonFunctions(content).getTagValue("qid");
        return qid != null ? qid : "";
    }

    /** The QID of the QNE account (qcloud/v1/user/me, "qid" of the reply), "" when none. */
    public String queryQNELoginQID(QtsHttpCancelController cancelController) throws Exception {
        Reply reply = send("GET", String.format(Locale.US, HTTPRequestConfig.QNE_GET_QID, baseUrl()), null, bearer(), cancelController);
        if (reply.code != 200 || reply.body == null || reply.body.trim().isEmpty()) {
            return "";
        }
        return new JSONObject(reply.body.trim()).optString("qid", "");
    }

    /** Health of the host: the station's storage.cgi reply "sys_health" ("good", "warn", ...). */
    public SysHealthInfo getSystemHealth(QtsHttpCancelController cancelController) throws Exception {
        Map<String, Object> storage = getStorageHealth(cancelController);
        SysHealthInfo info = new SysHealthInfo();
        Object status = storage != null ? storage.get("sys_health") : null;
        info.setSysHealthStatus(status != null ? String.valueOf(status) : "");
        return info;
    }

    /** Storage of the station (storage.cgi act=space_list). */
    public Map<String, Object> getStorageHealth(QtsHttpCancelController cancelController) throws Exception {
        return getJson(stationUrl(HTTPRequestConfig.QVR_COMMAND_STORAGE), cancelController);
    }

    /** Resource use of the host (the storage.cgi reply's "system" object). */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getQTSSystemInfo(QtsHttpCancelController cancelController) throws Exception {
        Map<String, Object> storage = getStorageHealth(cancelController);
        Object system = storage != null ? storage.get("system") : null;
        return system instanceof Map ? (Map<String, Object>) system : new HashMap<String, Object>();
    }

    /** The disks of the host, from the storage.cgi reply's "disk_list". */
    @SuppressWarnings("unchecked")
    public ArrayList<DiskInfo> getAllHDDData(QtsHttpCancelController cancelController) throws Exception {
        ArrayList<DiskInfo> disks = new ArrayList<>();
        Map<String, Object> storage = getStorageHealth(cancelController);
        Object list = storage != null ? storage.get("disk_list") : null;
        if (list instanceof List) {
            for (Object item : (List<Object>) list) {
                if (item instanceof Map) {
                    Map<String, Object> disk = (Map<String, Object>) item;
                    DiskInfo info = new DiskInfo();
                    info.setDisk_Status(String.valueOf(disk.get("disk_status")));
                    info.setHealth(String.valueOf(disk.get("health")));
                    disks.add(info);
                }
            }
        }
        return disks;
    }

    /** Activates a licence key on the host (qid/qlicenseRequest.cgi); the reply as a map. */
    public Map<String, Object> activateLicense(String licenseKey, QtsHttpCancelController cancelController) throws Exception {
        String url = scheme() + String.format(Locale.US, HTTPRequestConfig.QVR_COMMAND_ACTIVATE_LICENSE, host(), port(), getQAuthType(), enc(mSession.getSID()))
                + "&act=activate&license_key=" + enc(licenseKey);
        return getJson(url, cancelController);
    }

    // ---------------------------------------------------------------------------------------
    // Cameras and logs
    // ---------------------------------------------------------------------------------------

    /** The station's cameras (camera_status.cgi act=list, array "channel_list"). */
    public ArrayList<QVRChannelEntry> queryChannelList(QtsHttpCancelController cancelController) throws Exception {
        ArrayList<QVRChannelEntry> channels = new ArrayList<>();
        String content = get(stationUrl(HTTPRequestConfig.QVR_COMMAND_GET_CAMERA_LIST), cancelController);
        if (content == null || content.trim().isEmpty()) {
            return channels;
        }
        JSONArray list = new JSONObject(content.trim()).optJSONArray("channel_list");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item == null || item.optString("channel_guid", "").isEmpty()) {
                continue;
            }
            channels.add(new QVRChannelEntry(mSession.getServerID(), item.optInt("channel_index", -1),
                    item.optString("channel_name", ""), CommonFunctions.jsonToMap(item)));
        }
        return channels;
    }

    /** Logs of one log type since a time (logs/logs, newest first, at most 100). */
    public ArrayList<QVREventEntry> queryLogs(int logType, long timeStampFrom, QtsHttpCancelController cancelController) throws Exception {
        String url = scheme() + String.format(Locale.US, HTTPRequestConfig.QVR_COMMAND_GET_LOGS, host(), port(), getAPIRoot(),
                getQAuthType(), enc(mSession.getSID()), "time", "DESC", logType, 100, timeStampFrom);
        return parseLogs(get(url, cancelController));
    }

    /** Logs matching the given query fields (start_time, end_time, content, event_id, ...). */
    public ArrayList<QVREventEntry> queryLogs(Map<String, String> queries, QtsHttpCancelController cancelController) throws Exception {
        StringBuilder url = new StringBuilder(baseUrl()).append('/').append(getAPIRoot()).append("/logs/logs?")
                .append(authPair());
        Map<String, String> params = new HashMap<>();
        params.put("sort_field", "time");
        params.put("dir", "DESC");
        params.put("start", "0");
        if (queries != null) {
            params.putAll(queries);
        }
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (param.getValue() != null && !param.getValue().isEmpty()) {
                url.append('&').append(enc(param.getKey())).append('=').append(enc(param.getValue()));
            }
        }
        return parseLogs(get(url.toString(), cancelController));
    }

    private ArrayList<QVREventEntry> parseLogs(String content) throws Exception {
        ArrayList<QVREventEntry> logs = new ArrayList<>();
        if (content == null || content.trim().isEmpty()) {
            return logs;
        }
        JSONArray items = new JSONObject(content.trim()).optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) {
                continue;
            }
            QVREventEntry entry = new QVREventEntry();
            entry.setEventPrototype(CommonFunctions.jsonToMap(item));
            entry.setReceiveTime(System.currentTimeMillis());
            logs.add(entry);
        }
        return logs;
    }

    /**
     * Writes a client log line (logs/surveillanceSystemClient, PUT) for the event id with the
     * channel and arguments. Returns "" when the station took it, else the reason.
     */
    public String PublishLogs(long eventId, long eventTime, String channelId, ArrayList<String> args, QtsHttpCancelController cancelController) throws Exception {
        String url = scheme() + String.format(Locale.US, HTTPRequestConfig.QVR_COMMAND_PUT_LOGS, host(), port(), getAPIRoot(), enc(mSession.getSID()));
        JSONObject body = new JSONObject();
        body.put("event_id", eventId);
        body.put("time", eventTime);
        body.put("channel_guid", channelId != null ? channelId : "");
        body.put("args", new JSONArray(args != null ? args : new ArrayList<String>()));
        Reply reply = send("PUT", url, body.toString(), null, cancelController);
        return reply.code >= 200 && reply.code < 300 ? "" : ("HTTP " + reply.code);
    }

    // ---------------------------------------------------------------------------------------
    // Image and stream addresses
    // ---------------------------------------------------------------------------------------

    /** Live picture of a camera (getliveimage.cgi). */
    public String getLiveImageUri(String channelGuid) {
        return stationUrl(HTTPRequestConfig.QVR_COMMAND_GET_LIVE_IMAGE, enc(channelGuid));
    }

    /** Recorded picture of a camera at a time (getliveimage.cgi with image_ts). */
    public String getPlaybackImageUri(String channelGuid, long imageTime) {
        return stationUrl(HTTPRequestConfig.QVR_COMMAND_GET_PLAYBACK_IMAGE, enc(channelGuid), String.valueOf(imageTime));
    }

    /** Recorded picture at a time, as a snapshot or announce request chosen by suggestMode. */
    public String getPlaybackImageUri(String channelGuid, long startTime, int suggestMode) {
        return getPlaybackImageUri(channelGuid, startTime, startTime, suggestMode);
    }

    /**
     * Recorded picture in [startTime, endTime] (qplay.cgi). Mode 2 asks for the snapshot, mode 1
     * for the announce picture; otherwise times older than 15 s use the snapshot.
     */
    public String getPlaybackImageUri(String channelGuid, long startTime, long endTime, int suggestMode) {
        boolean snapshot;
        switch (suggestMode) {
            case 2: snapshot = true; break;
            case 1: snapshot = false; break;
            default: snapshot = System.currentTimeMillis() - startTime > 15000L;
        }
        return stationUrl(snapshot ? HTTPRequestConfig.QVR_COMMAND_GET_PLAYBACK_SNAPSHOT_IMAGE
                : HTTPRequestConfig.QVR_COMMAND_GET_PLAYBACK_EVENT_IMAGE, enc(channelGuid), String.valueOf(startTime), String.valueOf(endTime));
    }

    /** Live stream 0 of a camera (getstream.cgi); its first frame serves as live picture. */
    public String getLiveStreamUri(String channelGuid) {
        return String.format(Locale.US, "%s/%s/streaming/getstream.cgi?ch_sid=%s&stream_id=0&%s",
                baseUrl(), getAPIRoot(), enc(channelGuid), authPair());
    }

    /** Picture of an e-map. */
    public String getEmapImageUri(String emapGuid, String size) {
        return scheme() + String.format(Locale.US, HTTPRequestConfig.QVR_COMMAND_GET_MAP_IMAGE, host(), port(), getAPIRoot(),
                enc(emapGuid), getQAuthType(), enc(mSession.getSID()), String.valueOf(System.currentTimeMillis()))
                + (size != null && !size.isEmpty() ? "&size=" + enc(size) : "");
    }

    /** Picture of a face profile (face insight). */
    public String getFaceImageUri(String profileId, String faceId) {
        return faceUrl(HTTPRequestConfig.QVR_COMMAND_FACE_PROFILE_IMAGE_NATIVE, enc(profileId), enc(faceId));
    }

    /** Picture of a face profile as stored by the face insight service. */
    public String getFaceInsightProfileImageUri(String profileId, String imageName) {
        return faceUrl(HTTPRequestConfig.QVR_COMMAND_FACE_PROFILE_IMAGE_NATIVE, enc(profileId), enc(imageName));
    }

    /** Picture of a face profile through the IVA service of the subject. */
    public String getIVAProfileImageUri(String profileId, String subjectName, String faceId) {
        return stationUrl(HTTPRequestConfig.QVR_COMMAND_IVA_PROFILE_IMAGE, enc(profileId), enc(subjectName), enc(faceId));
    }

    /** Picture of a recognised face (IVA result image). */
    public String getFaceResultImageUri(String resultId, String subName) {
        return stationUrl(HTTPRequestConfig.QVR_COMMAND_IVA_RESULT_IMAGE, enc(resultId), enc(subName));
    }

    // ---------------------------------------------------------------------------------------
    // Playback
    // ---------------------------------------------------------------------------------------

    /** Opens a playback session; "" when the station gave none. */
    public String getPlaybackSession(String channelGuid, int recordingType, int dataType, int stream, long startTime, int direction, QtsHttpCancelController cancelController) throws Exception {
        return getPlaybackSession(channelGuid, recordingType, dataType, stream, startTime, 0, direction, 0L, cancelController);
    }

    /** Opens a playback session in a GOP mode; "" when the station gave none. */
    public String getPlaybackSession(String channelGuid, int recordingType, int dataType, int stream, long startTime, int gopMode, int direction, QtsHttpCancelController cancelController) throws Exception {
        return getPlaybackSession(channelGuid, recordingType, dataType, stream, startTime, gopMode, direction, 0L, cancelController);
    }

    /**
     * Opens a playback session (qplay.cgi cmd=open), bounded by endTime when positive. The reply
     * is the status on its first line ("0" = opened) and the session id on the second.
     */
    public String getPlaybackSession(String channelGuid, int recordingType, int dataType, int stream, long startTime, int gopMode, int direction, long endTime, QtsHttpCancelController cancelController) throws Exception {
        String url = endTime > 0
                ? stationUrl(HTTPRequestConfig.QVR_COMMAND_GET_PLAYBACK_SESSION_RANGE, enc(channelGuid), recordingType, dataType, startTime, gopMode, direction, stream, stream, endTime)
                : stationUrl(HTTPRequestConfig.QVR_COMMAND_GET_PLAYBACK_SESSION, enc(channelGuid), recordingType, dataType, startTime, gopMode, direction, stream, stream);
        String content = get(url, cancelController);
        if (content == null) {
            return "";
        }
        String[] lines = content.trim().split("\n");
        if (lines.length <= 1 || !lines[0].trim().equals("0")) {
            return "";
        }
        return lines[1].trim();
    }

    /** The recording blocks of a camera in a range (qplay.cgi cmd=searchfile, array "list"). */
    public ArrayList<QVRPlaybackFileEntry> getPlaybackFileList(String channelGuid, int recordingType, int dataType, long startTime, long endTime, QtsHttpCancelController cancelController) throws Exception {
        String url = stationUrl(HTTPRequestConfig.QVR_COMMAND_GET_PLAYBACK_FILE_LIST, enc(channelGuid), recordingType, dataType, startTime)
                + (endTime > 0 ? "&end_time=" + endTime : "");
        ArrayList<QVRPlaybackFileEntry> files = new ArrayList<>();
        String content = get(url, cancelController);
        if (content == null || content.trim().isEmpty()) {
            return files;
        }
        JSONObject json = new JSONObject(content.trim());
        JSONArray list = json.optJSONArray("list");
        if (!"0".equals(json.optString("return")) || list == null) {
            return files;
        }
        for (int i = 0; i < list.length(); i++) {
            QVRPlaybackFileEntry entry = new QVRPlaybackFileEntry();
            entry.setFilePrototype(CommonFunctions.jsonToMap(list.getJSONObject(i)));
            files.add(entry);
        }
        return files;
    }

    /**
     * Sends a command (play, pause, seek, speed, close, ...) to a playback session; param is
     * appended as given (e.g. "&seek_time=1000"). 0 when the station took it, else its status or
     * -1 without an answer.
     */
    public int sendSessionCommandTask(String session, String action, String param, QtsHttpCancelController cancelController) throws Exception {
        String url = stationUrl(HTTPRequestConfig.QVR_COMMAND_SEND_PLAYBACK_COMMAND, enc(action), enc(session)) + (param != null ? param : "");
        Reply reply = send("GET", url, null, null, cancelController);
        if (reply.code != 200 || reply.body == null) {
            return -1;
        }
        String status = reply.body.trim().split("\n")[0].trim();
        try {
            return Integer.parseInt(status);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** A token for talk-back audio to a camera (putaudiostream.cgi, reply "token"). */
    public String getAudioOutToken(String channelGuid, QtsHttpCancelController cancelController) throws Exception {
        Map<String, Object> reply = getJson(stationUrl(HTTPRequestConfig.QVR_COMMAND_GET_AUDIO_OUT_TOKEN, enc(channelGuid)), cancelController);
        Object token = reply.get("token");
        return token != null ? String.valueOf(token) : "";
    }

    // ---------------------------------------------------------------------------------------
    // PTZ
    // ---------------------------------------------------------------------------------------

    /** Invokes a PTZ action (PUT, param as body); 0 when taken, -1 otherwise. */
    public int doPTZAction(QVRChannelEntry channel, String action, String param, QtsHttpCancelController cancelController) throws Exception {
        String url = scheme() + String.format(Locale.US, HTTPRequestConfig.QVR_COMMAND_PTZ_ACTION, host(), port(), getAPIRoot(),
                enc(channel.getGUID()), enc(action), getQAuthType(), enc(mSession.getSID()), "");
        Reply reply = send("PUT", url, param != null && !param.isEmpty() ? param : null, null, cancelController);
        return reply.code >= 200 && reply.code < 300 ? 0 : -1;
    }

    /** Moves a PTZ camera to a preset; 0 when taken, -1 otherwise. */
    public int gotoPTZPreset(QVRChannelEntry channel, String presetId, QtsHttpCancelController cancelController) throws Exception {
        String url = scheme() + String.format(Locale.US, HTTPRequestConfig.QVR_COMMAND_PTZ_GOTO_PRESET, host(), port(), getAPIRoot(),
                enc(channel.getGUID()), enc(presetId), getQAuthType(), enc(mSession.getSID()));
        Reply reply = send("PUT", url, null, null, cancelController);
        return reply.code >= 200 && reply.code < 300 ? 0 : -1;
    }

    /** Starts or stops auto-cruising; the reply as a map (its "error_code" on failure). */
    public Map<String, Object> doPTZAutoCruising(QVRChannelEntry channel, boolean enable, QtsHttpCancelController cancelController) throws Exception {
        String url = scheme() + String.format(Locale.US, HTTPRequestConfig.QVR_COMMAND_PTZ_AUTOCRUISING, host(), port(), getAPIRoot(),
                enc(channel.getGUID()), enable ? "true" : "false", getQAuthType(), enc(mSession.getSID()));
        return toMap(send("PUT", url, null, null, cancelController).body);
    }

    // ---------------------------------------------------------------------------------------
    // Push pairing, share links, views, rules
    // ---------------------------------------------------------------------------------------

    /** Pairing of this device for push notifications (push_notification.cgi act=get). */
    public Map<String, Object> getPairStatusFromServer(QCL_Server server, QtsHttpCancelController cancelController) throws Exception {
        return pushAction("get", server, null, cancelController);
    }

    /** Removes the pairing of this device. */
    public Map<String, Object> removePairFromServer(QCL_Server server, QtsHttpCancelController cancelController) throws Exception {
        return pushAction("remove", server, null, cancelController);
    }

    /** Pairs (enable) or keeps unpaired (disable) this device for push notifications. */
    public Map<String, Object> updatePairFromServer(boolean enable, QCL_Server server, QtsHttpCancelController cancelController) throws Exception {
        return pushAction("update", server, enable ? "1" : "0", cancelController);
    }

    private Map<String, Object> pushAction(String act, QCL_Server server, String enable, QtsHttpCancelController cancelController) throws Exception {
        JSONObject body = new JSONObject();
        body.put("act", act);
        body.put("pair_id", server != null && server.getPairID() != null ? server.getPairID() : "");
        body.put("identify", QVRServiceManager.getInstance().getIdentify());
        body.put("token", QVRProFCMListenerService.getTokenFromPrefs(mContext));
        if (enable != null) {
            body.put("enable", enable);
        }
        Reply reply = send("POST", stationUrl(HTTPRequestConfig.QVR_COMMAND_PUSH_NOTIFICATION_ACTION), body.toString(), null, cancelController);
        return toMap(reply.body);
    }

    public Map<String, Object> getShareLinkStatus(String channelGuid) throws Exception {
        return getJson(shareUrl(HTTPRequestConfig.QVR_COMMAND_GET_SHARE_LINK_STATUS, channelGuid), new QtsHttpCancelController());
    }

    public Map<String, Object> getRTSPShareLinkStatus(String channelGuid) throws Exception {
        return getJson(shareUrl(HTTPRequestConfig.QVR_COMMAND_GET_RTSP_SHARE_LINK_STATUS, channelGuid), new QtsHttpCancelController());
    }

    /** Enables the share link of a camera with the given settings (query fields). */
    public Map<String, Object> enableShareLink(String channelGuid, Map<String, String> param) throws Exception {
        return getJson(shareUrl(HTTPRequestConfig.QVR_COMMAND_ENABLE_SHARE_LINK, channelGuid) + query(param), new QtsHttpCancelController());
    }

    public Map<String, Object> enableRTSPShareLink(String channelGuid, Map<String, String> param) throws Exception {
        return getJson(shareUrl(HTTPRequestConfig.QVR_COMMAND_ENABLE_RTSP_SHARE_LINK, channelGuid) + query(param), new QtsHttpCancelController());
    }

    public Map<String, Object> disableShareLink(String channelGuid) throws Exception {
        return getJson(shareUrl(HTTPRequestConfig.QVR_COMMAND_DISABLE_SHARE_LINK, channelGuid), new QtsHttpCancelController());
    }

    public Map<String, Object> disableRTSPShareLink(String channelGuid) throws Exception {
        return getJson(shareUrl(HTTPRequestConfig.QVR_COMMAND_DISABLE_RTSP_SHARE_LINK, channelGuid), new QtsHttpCancelController());
    }

    /**
     * Cameras with a share link: guid to share state, from the camera list's "channel_list"
     * items ("channel_guid", "share_status").
     */
    public Map<String, Integer> getShareChannelGUIDList() throws Exception {
        Map<String, Integer> guids = new HashMap<>();
        String url = scheme() + String.format(Locale.US, HTTPRequestConfig.QVR_COMMAND_GET_SHARE_CAMERA_LIST, host(), port(), getAPIRoot(),
                getQAuthType(), enc(mSession.getSID()), enc(mSession.getSID()));
        String content = get(url, new QtsHttpCancelController());
        JSONArray list = content != null && !content.trim().isEmpty() ? new JSONObject(content.trim()).optJSONArray("channel_list") : null;
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item != null && !item.optString("channel_guid", "").isEmpty()) {
                guids.put(item.optString("channel_guid"), item.optInt("share_status", 0));
            }
        }
        return guids;
    }

    /** Saves a changed view (PATCH management/views/guid with the view's JSON). */
    public Map<String, Object> patchViewInfo(QMatrixViewInfo viewInfo) throws Exception {
        String url = scheme() + String.format(Locale.US, HTTPRequestConfig.QVR_COMMAND_VIEW_INFO, host(), port(), getAPIRoot(),
                enc(viewInfo.getGUID()), System.currentTimeMillis(), getQAuthType(), enc(mSession.getSID()));
        return toMap(send("PATCH", url, viewInfo.getViewInfoJsonString(), null, new QtsHttpCancelController()).body);
    }

    /** The event rules (cfg/RuleList, array "rule_list"). */
    public ArrayList getRuleList() throws Exception {
        Map<String, Object> reply = getJson(stationUrl(HTTPRequestConfig.QVR_COMMAND_GET_RULE_LIST), new QtsHttpCancelController());
        Object list = reply.get("rule_list");
        return list instanceof List ? new ArrayList((List) list) : new ArrayList();
    }

    /** Deletes, enables/disables or renames a rule (cfg/RuleInfo, POST); true when taken. */
    public boolean setRuleInfo(String ruleId, int isDelete, int isEnable, boolean isChangeName) throws Exception {
        JSONObject body = new JSONObject();
        body.put("rule_id", ruleId);
        body.put("delete", isDelete);
        body.put("enable", isEnable);
        body.put("change_name", isChangeName);
        Reply reply = send("POST", stationUrl(HTTPRequestConfig.QVR_COMMAND_SET_RULE_INFO), body.toString(), null, new QtsHttpCancelController());
        return reply.code >= 200 && reply.code < 300;
    }

    /** The actions a rule can take (rule_operation.cgi, array "operation_list"). */
    @SuppressWarnings("unchecked")
    public ArrayList<Map<String, Object>> getRuleOperation() throws Exception {
        Map<String, Object> reply = getJson(stationUrl(HTTPRequestConfig.QVR_COMMAND_GET_RULE_OPERATION), new QtsHttpCancelController());
        ArrayList<Map<String, Object>> operations = new ArrayList<>();
        Object list = reply.get("operation_list");
        if (list instanceof List) {
            for (Object item : (List<Object>) list) {
                if (item instanceof Map) {
                    operations.add((Map<String, Object>) item);
                }
            }
        }
        return operations;
    }

    // ---------------------------------------------------------------------------------------
    // Face insight, IVA, smart search, NATS
    // ---------------------------------------------------------------------------------------

    /** The face profiles of the face service the subject names (the station has one). */
    public Map<String, Object> getFaceProfileList(String subject) throws Exception {
        return getJson(faceUrl(HTTPRequestConfig.QVR_COMMAND_FACE_PROFILE, ""), new QtsHttpCancelController());
    }

    /** One face profile; the subject names the face service (the station has one). */
    public Map<String, Object> getFaceProfile(String id, String subject) throws Exception {
        return getJson(faceUrl(HTTPRequestConfig.QVR_COMMAND_FACE_GET_PROFILE, enc(id)), new QtsHttpCancelController());
    }

    /** The live activities of a face profile; the subject names the face service. */
    public Map<String, Object> getFaceProfileActivities(String id, String subject) throws Exception {
        return getJson(faceUrl(HTTPRequestConfig.QVR_COMMAND_FACE_GET_PROFILE_ACTIVITIES_INFO, enc(id)), new QtsHttpCancelController());
    }

    /**
     * Creates ("POST"), changes ("PUT"/"PATCH") or deletes ("DELETE") a face profile; the
     * parameters are sent as JSON.
     */
    public Map<String, Object> doFaceProfileAction(Map<String, Object> params, String id, String action, String subject) throws Exception {
        String path = id != null && !id.isEmpty() ? "/" + enc(id) : "";
        String method = action != null ? action.toUpperCase(Locale.ROOT) : "POST";
        String body = params != null ? new JSONObject(params).toString() : null;
        Reply reply = send(method, faceUrl(HTTPRequestConfig.QVR_COMMAND_FACE_PROFILE, path), body, null, new QtsHttpCancelController());
        return toMap(reply.body);
    }

    /** Uploads a face picture file with its pose data (upload/local, multipart). */
    public Map<String, Object> FacePhotoUpload(String fileName, String geoPose) throws Exception {
        byte[] image = readFile(fileName);
        return doUploadFace(mSession, faceUrl(HTTPRequestConfig.QVR_COMMAND_FACE_PHOTO_UPLOAD), image,
                geoPose != null ? geoPose : "{}", new QtsHttpCancelController());
    }

    /** The face profile groups of the face service the subject names (the station has one). */
    public ArrayList getFaceProfileGroupList(String subject) throws Exception {
        String url = faceUrl(HTTPRequestConfig.QVR_COMMAND_FACE_PROFILE_GROUP_LIST);
        Object list = getJson(url, new QtsHttpCancelController()).get("groups");
        return list instanceof List ? new ArrayList((List) list) : new ArrayList();
    }

    /** Searches AI metadata (qvrip/Metadata/Query_ai) with the query fields. */
    public Map<String, Object> QueryAiMetaData(Map<String, Object> queryTable) throws Exception {
        int start = intOf(queryTable, "start", 0);
        int limit = intOf(queryTable, "limit", 50);
        String dir = queryTable != null && queryTable.get("dir") != null ? String.valueOf(queryTable.get("dir")) : "DESC";
        String url = scheme() + String.format(Locale.US, HTTPRequestConfig.QVR_COMMAND_AI_QUERY, host(), port(), getAPIRoot(),
                getQAuthType(), enc(mSession.getSID()), start, limit, enc(dir));
        JSONObject body = queryTable != null ? new JSONObject(queryTable) : new JSONObject();
        return toMap(send("POST", url, body.toString(), null, new QtsHttpCancelController()).body);
    }

    /** Asks the AI service about a photo with a prompt (search/photo, multipart). */
    public Map<String, Object> AiAskByPhoto(byte[] rawImage, String promptContext) throws Exception {
        JSONObject json = new JSONObject();
        json.put("prompt", promptContext != null ? promptContext : "");
        return doUploadFace(mSession, stationUrl(HTTPRequestConfig.QVR_COMMAND_AI_ASK_PHOTO), rawImage, json.toString(), new QtsHttpCancelController());
    }

    /** Person names and groups known to the AI service (search/name) that hold the typed name. */
    public Map<String, Object> QueryFacePersonNameGroupList(String personName) throws Exception {
        String url = scheme() + String.format(Locale.US, HTTPRequestConfig.QVR_COMMAND_AI_ASK_NAME, host(), port(), getAPIRoot(), getQAuthType(),
                enc(mSession.getSID())) + (personName != null && !personName.isEmpty() ? "&person_name=" + enc(personName) : "");
        return getJson(url, new QtsHttpCancelController());
    }

    /** Sends an IVA command to a service of a camera (iva/cmd, JSON envelope). */
    public Map<String, Object> IVACmd(String cmd, String serialNumber, String channelId, Map<String, Object> jsonData) throws Exception {
        JSONObject env = new JSONObject();
        env.put("cmd", cmd);
        env.put("subject_name", serialNumber);
        env.put("channel_id", channelId);
        env.put("body", jsonData != null ? new JSONObject(jsonData) : new JSONObject());
        return toMap(send("POST", stationUrl(HTTPRequestConfig.QVR_COMMAND_IVA_CMD), env.toString(), null, new QtsHttpCancelController()).body);
    }

    /** The IVA services and their state (smartSearch.cgi act=getIvaInfo). */
    public Map<String, Object> QueryIVAInfoTask() throws Exception {
        return getJson(stationUrl(HTTPRequestConfig.QVR_COMMAND_IVA_INFO_QUERY), new QtsHttpCancelController());
    }

    /** The smart-search tasks (act=getTaskList). */
    public Map<String, Object> QuerySmartSearchTask() throws Exception {
        return getJson(stationUrl(HTTPRequestConfig.QVR_COMMAND_SMART_SEARCH_QUERY), new QtsHttpCancelController());
    }

    /** The results of a smart-search task (act=getResult). */
    public Map<String, Object> QuerySmartSearchResult(String taskId) throws Exception {
        return getJson(stationUrl(HTTPRequestConfig.QVR_COMMAND_SMART_SEARCH_QUERY_RESULT, enc(taskId)), new QtsHttpCancelController());
    }

    /** Runs an action (start, stop, delete, ...) on a smart-search task. */
    public Map<String, Object> DoSmartSearchAction(String taskId, String action) throws Exception {
        return getJson(stationUrl(HTTPRequestConfig.QVR_COMMAND_SMART_SEARCH_ACTION, enc(taskId), enc(action)), new QtsHttpCancelController());
    }

    /** Creates a smart-search task from its JSON. */
    public Map<String, Object> CreateSmartSearch(String json) throws Exception {
        return toMap(send("POST", stationUrl(HTTPRequestConfig.QVR_COMMAND_SMART_SEARCH_CREATE), json, null, new QtsHttpCancelController()).body);
    }

    /** The NATS security token (nats_config.cgi act=get_security_token). */
    public Map<String, Object> getNatsToken() throws Exception {
        return getJson(stationUrl(HTTPRequestConfig.QVR_COMMAND_NATS_TOKEN), new QtsHttpCancelController());
    }

    /** The NATS websocket address for the path the station announces. */
    public String buildNatsWebsocketUrl(String path) {
        String p = path.startsWith("/") ? path : "/" + path;
        return (mSession.isSecureConnection() ? "wss" : "ws") + "://" + host() + ":" + port() + p;
    }

    /** The NATS TCP address on the station's host. */
    public String buildNatsTcpUrl() {
        return "nats://" + host() + ":" + NATS_TCP_PORT;
    }

    /**
     * Posts a picture (multipart/form-data: "file" as image/jpeg, "json" as text) to url and
     * returns the JSON reply as a map, null without a reply.
     */
    public static Map<String, Object> doUploadFace(QtsHttpSession session, String url, byte[] image, String jsonContent, QtsHttpCancelController cancelController) throws Exception {
        String boundary = "----qvr" + Long.toHexString(System.nanoTime());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"json\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write((jsonContent != null ? jsonContent : "{}").getBytes(StandardCharsets.UTF_8));
        body.write(("\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"face.jpg\"\r\n"
                + "Content-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        if (image != null) {
            body.write(image);
        }
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        Reply reply = send(session, "POST", url, body.toByteArray(), "multipart/form-data; boundary=" + boundary, null, "", cancelController);
        return reply.body != null && !reply.body.trim().isEmpty() ? CommonFunctions.jsonToMap(reply.body.trim()) : null;
    }

    // ---------------------------------------------------------------------------------------
    // Requests
    // ---------------------------------------------------------------------------------------

    /** Status code and body of one request; code -1 without an answer. */
    private static final class Reply {
        final int code;
        final String body;

        Reply(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    private String scheme() {
        return mSession.isSecureConnection() ? "https" : "http";
    }

    private String host() {
        return mSession.getHostName();
    }

    private int port() {
        return mSession.isSecureConnection() ? mSession.getSSLPortNum() : mSession.getPortNum();
    }

    private String baseUrl() {
        return scheme() + "://" + host() + ":" + port();
    }

    private String authPair() {
        return getQAuthType() + "=" + enc(mSession.getSID());
    }

    private HashMap<String, String> bearer() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + mSession.getSID());
        return headers;
    }

    /** A station template ("://host:port/root/...?key=value..." then the given arguments). */
    private String stationUrl(String template, Object... args) {
        Object[] all = new Object[5 + args.length];
        all[0] = host();
        all[1] = port();
        all[2] = getAPIRoot();
        all[3] = getQAuthType();
        all[4] = enc(mSession.getSID());
        System.arraycopy(args, 0, all, 5, args.length);
        return scheme() + String.format(Locale.US, template, all);
    }

    /** A face insight template ("://host:port/qvrfaceinsight/...", path arguments, then the credential). */
    private String faceUrl(String template, Object... args) {
        Object[] all = new Object[4 + args.length];
        all[0] = host();
        all[1] = port();
        System.arraycopy(args, 0, all, 2, args.length);
        all[2 + args.length] = getQAuthType();
        all[3 + args.length] = enc(mSession.getSID());
        return scheme() + String.format(Locale.US, template, all);
    }

    /** A share-link template: guid, then the sid again as qsauth_token. */
    private String shareUrl(String template, String channelGuid) {
        return stationUrl(template, enc(channelGuid), enc(mSession.getSID()));
    }

    private static String query(Map<String, String> params) {
        StringBuilder query = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                query.append('&').append(enc(param.getKey())).append('=').append(enc(param.getValue()));
            }
        }
        return query.toString();
    }

    private String get(String url, QtsHttpCancelController cancelController) throws Exception {
        QtsHttpResponse response = QtsHttpConnection.setRequest(mSession, url, cancelController);
        return response != null ? response.getContent() : null;
    }

    private Map<String, Object> getJson(String url, QtsHttpCancelController cancelController) throws Exception {
        return toMap(get(url, cancelController));
    }

    private Reply send(String method, String url, String body, Map<String, String> headers, QtsHttpCancelController cancelController) throws Exception {
        return send(mSession, method, url, body != null ? body.getBytes(StandardCharsets.UTF_8) : null,
                "application/json;charset=UTF-8", headers, mXForwardIp, cancelController);
    }

    /**
     * One request with any method. HTTPS goes through the certificate handling of the session's
     * server (QtsHttpConnection.setSSLConnectionInfo). An SSL failure is thrown to the caller.
     */
    private static Reply send(QtsHttpSession session, String method, String url, byte[] body, String contentType,
                              Map<String, String> headers, String xForwardIp, QtsHttpCancelController cancelController) throws Exception {
        if (cancelController != null && cancelController.isCancelled()) {
            return new Reply(-1, null);
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (conn instanceof HttpsURLConnection) {
                QtsHttpConnection.setSSLConnectionInfo((HttpsURLConnection) conn, session.getServerID(), session.isKeepCertificate());
            }
            int timeout = session.getTimeOutMilliseconds() > 0 ? session.getTimeOutMilliseconds() : 30000;
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            if ("PATCH".equals(method)) {
                conn.setRequestMethod("POST");
                conn.setRequestProperty("X-HTTP-Method-Override", "PATCH");
            } else {
                conn.setRequestMethod(method);
            }
            if (xForwardIp != null && !xForwardIp.isEmpty()) {
                conn.setRequestProperty("X-Forwarded-For", xForwardIp);
            }
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }
            }
            int code = conn.getResponseCode();
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String text = in != null ? new String(readAll(in), StandardCharsets.UTF_8) : "";
            return new Reply(code, text);
        } catch (SSLException e) {
            throw e;
        } catch (Exception e) {
            DebugLog.log(TAG + method + " " + SensitiveUrlSanitizer.sanitize(url) + ": " + SensitiveUrlSanitizer.sanitize(String.valueOf(e)));
            return new Reply(-1, null);
        } finally {
            conn.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static byte[] readFile(String fileName) throws Exception {
        return readAll(new FileInputStream(new File(fileName)));
    }

    private static Map<String, Object> toMap(String content) throws Exception {
        if (content == null || content.trim().isEmpty() || !content.trim().startsWith("{")) {
            return new HashMap<>();
        }
        return CommonFunctions.jsonToMap(content.trim());
    }

    private static ArrayList<String> stringList(JSONArray array) {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    private String entryString(String key, String fallback) {
        Object value = mQVREntry.get(key);
        return value instanceof String ? (String) value : fallback;
    }

    private static int intOf(Map<String, Object> map, String key, int fallback) {
        Object value = map != null ? map.get(key) : null;
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return value != null ? Integer.parseInt(String.valueOf(value)) : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String enc(String value) {
        try {
            return URLEncoder.encode(value != null ? value : "", "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
