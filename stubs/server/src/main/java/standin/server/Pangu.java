/*
 * Stand-in for the recorder's live notification websocket ("pangu", sub-protocol
 * notify-protocol) at /<root>/pangu/. Each command the app sends,
 * {"server":{"notice_reason":{type,action,command_id,sid,input}}}, is answered with
 * {"server":{"notice_reason":{type,action,command_id},"<key>":{...}}}, computed from Data and the
 * command's fields; every event_push_seconds a realtime event (a log entry and the channel
 * status) is pushed to every open socket.
 */
package standin.server;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import static standin.server.Data.list;
import static standin.server.Data.map;
import static standin.server.Data.num;
import static standin.server.Data.obj;

/** The pangu websocket of the stand-in NVR. */
@SuppressWarnings("unchecked")
class Pangu extends WebSocketServer {

    /** Auth rejection the app treats as "session over". */
    static final int ERR_SID = -1778384875;

    private final StandInServer mSrv;
    private final Data mData;
    private final CountDownLatch mStarted = new CountDownLatch(1);
    private final ScheduledExecutorService mTimer = Executors.newSingleThreadScheduledExecutor(
            r -> StandInServer.daemon(r, "standin-pangu-push"));
    private int mPushCount = 0;

    Pangu(StandInServer srv, InetSocketAddress address) {
        super(address, Collections.singletonList(new Draft_6455(Collections.emptyList(),
                List.<IProtocol>of(new Protocol("notify-protocol"), new Protocol("")))));
        mSrv = srv;
        mData = srv.mData;
        setReuseAddr(true);
        setDaemon(true);
    }

    void startAndWait() {
        start();
        try {
            mStarted.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) { }
        long every = Math.max(5, num(mData.mServer.get("event_push_seconds")));
        mTimer.scheduleAtFixedRate(this::pushRealtimeEvent, every, every, TimeUnit.SECONDS);
    }

    @Override
    public void stop(int timeout) throws InterruptedException {
        mTimer.shutdownNow();
        super.stop(timeout);
    }

    @Override
    public void onStart() {
        mStarted.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String root = mSrv.mCenter != null ? "/qvrcenter/pangu" : "/" + mData.str("fw_web_ui_prefix") + "/pangu";
        if (!handshake.getResourceDescriptor().startsWith(root)) {
            conn.close(1008, "no such socket");
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) { }

    @Override
    public void onError(WebSocket conn, Exception ex) { }

    @Override
    public void onMessage(WebSocket conn, String text) {
        try {
            Map<String, Object> nr = map(map(map(Data.GSON.fromJson(text, Map.class)).get("server")).get("notice_reason"));
            int type = (int) num(nr.get("type"));
            int action = (int) num(nr.get("action"));
            // The command id goes back as it came (a string from the NVR client, a number from the Center's).
            Object cid = nr.getOrDefault("command_id", "");
            Map<String, Object> input = map(nr.get("input"));
            String sid = String.valueOf(nr.get("sid"));
            Map<String, Object> user = mSrv.mCenter != null ? mSrv.mCenter.userOfToken(sid) : mSrv.userOfSid(sid);
            if (user == null) {
                send(conn, -1, 0, cid, "error", obj("error_code", mSrv.mCenter != null ? Center.ERR_TOKEN : ERR_SID,
                        "error_message", "session is not valid"));
                return;
            }
            answer(conn, type, action, cid, input, user);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void answer(WebSocket c, int type, int action, Object cid, Map<String, Object> in, Map<String, Object> user) {
        if (mSrv.mCenter != null && type == 23) {
            send(c, 23, action, cid, "autonomy_list", mSrv.mCenter.autonomyList(user));
            return;
        }
        if (mSrv.mCenter != null && type == 3) {
            send(c, 3, action, cid, "autonomy_information", mSrv.mCenter.autonomyInformation());
            return;
        }
        switch (type) {
            case 0:
                send(c, 0, 0, cid, "notice_capability_list", capabilities());
                break;
            case 3:
                send(c, 3, 0, cid, "channel_information", obj("channel_list", channelList()));
                break;
            case 5:
                send(c, 5, 5000, cid, "user_added_resource", obj("view", obj("view_list", Areas.views(mData))));
                break;
            case 7:
                send(c, 7, 7000, cid, "user_added_resource", obj("emap", obj("emap_list", emaps())));
                break;
            case 10:
                send(c, 10, 0, cid, "access_right", accessRight(user));
                break;
            case 12:
                if (action == 12001) {
                    send(c, 12, 12001, cid, "system_information", obj("server", Areas.serverLoading(mData)));
                } else {
                    send(c, 12, 0, cid, "system_information", obj("server", serverInfo()));
                }
                break;
            case 15:
                send(c, 15, 15001, cid, "realtime_event", obj("log_list", queryLogs(in)));
                break;
            case 17:
                send(c, 17, 0, cid, "system_information", obj("time_information", obj(
                        "timezone_path", mData.str("timezone_path"), "time_zone", mData.str("time_zone"),
                        "daylight_saving", true, "server_gmt_time", System.currentTimeMillis() / 1000)));
                break;
            case 18:
                send(c, 18, 0, cid, "system_information", obj("fisheye_support", fisheyeSupport()));
                break;
            case 19:
                send(c, 19, action, cid, "long_response_data", obj("timeline_info_list", timeline(in)));
                break;
            case 20:
                send(c, 20, 0, cid, "long_response_data", obj("ptz_list", ptzList()));
                break;
            case 21:
                send(c, 21, 0, cid, "realtime_event", obj("channel_status_list", channelStatus()));
                break;
            case 22:
                send(c, 22, 0, cid, "long_response_data", obj("calendar_list", calendar(in)));
                break;
            case 27:
                send(c, 27, 0, cid, "system_information", obj("license_information", licence()));
                break;
            default:
                send(c, -1, 0, cid, "error", obj("error_code", -1, "error_message", "type " + type + " not served"));
        }
    }

    private void send(WebSocket c, int type, int action, Object cid, String key, Object payload) {
        Map<String, Object> server = new LinkedHashMap<>();
        server.put("notice_reason", obj("type", type, "action", action, "command_id", cid));
        server.put(key, payload);
        if (c.isOpen()) c.send(Data.GSON.toJson(obj("server", server)));
    }

    /** Sends a notice of this type and action, with a new command id, to every open socket. */
    void broadcast(int type, int action, String key, Object payload) {
        for (WebSocket c : getConnections()) send(c, type, action, "push" + System.nanoTime(), key, payload);
    }

    /** Sends a notice answering the app's command id to every open socket. */
    void broadcast(int type, int action, String commandId, String key, Object payload) {
        for (WebSocket c : getConnections()) send(c, type, action, commandId, key, payload);
    }

    private List<Object> capabilities() {
        int[][] caps = {{0, 0}, {3, 0}, {5, 5000}, {7, 7000}, {8, 8001, 8020}, {10, 0}, {12, 0, 12001},
                {15, 15001}, {17, 0}, {18, 0}, {19, 0}, {20, 0}, {21, 0}, {22, 0}, {27, 0}};
        List<Object> out = new ArrayList<>();
        for (int[] cap : caps) {
            List<Integer> actions = new ArrayList<>();
            for (int i = 1; i < cap.length; i++) actions.add(cap[i]);
            out.add(obj("type", cap[0], "action", actions));
        }
        return out;
    }

    /** The channel list entries as the app's QVRChannelEntry reads them. */
    List<Object> channelList() {
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < mData.mCameras.size(); i++) {
            Map<String, Object> cam = mData.mCameras.get(i);
            List<Object> streams = new ArrayList<>();
            for (Object o : (List<Object>) cam.get("streams")) {
                List<Object> s = (List<Object>) o;
                streams.add(obj("stream_id", s.get(0), "video_resolution", s.get(1), "video_fcc", s.get(2),
                        "width", s.get(3), "height", s.get(4), "fps", 15));
            }
            String mode = String.valueOf(cam.get("recording"));
            Map<String, Object> ch = obj("channel_index", i, "channel_name", cam.get("name"),
                    "channel_guid", cam.get("guid"), "guid", cam.get("guid"), "ip", cam.get("ip"),
                    "manufacturer", obj("brand", cam.get("brand"), "model", cam.get("model"),
                            "umsid", "" + cam.get("brand") + cam.get("model"), "umsid_undefined", 0),
                    "multi_stream_ret", 0,
                    "stream_info", obj("multi_stream_list", streams, "main_stream", obj("video_codec_id", Data.stream(cam, 0).get(0))),
                    "recording_status", obj("schedule_rec_enabled", mode.equals("schedule"),
                            "alarm_rec_enabled", mode.equals("alarm") || mode.equals("schedule"),
                            "manual_rec_enabled", mode.equals("manual")),
                    "retrieve", 0);
            Map<String, Object> audio = map(cam.get("audio"));
            ch.put("audio", obj("audio_recording_support", Boolean.TRUE.equals(audio.get("recording")),
                    "audio_out_support", Boolean.TRUE.equals(audio.get("out")), "audio_out_format", num(audio.get("format"))));
            Map<String, Object> fish = map(cam.get("fisheye"));
            ch.put("fisheye", obj("fisheye_type", fish.isEmpty() ? -1 : num(fish.get("type")), "mount_type", num(fish.get("mount"))));
            Map<String, Object> ptz = map(cam.get("ptz"));
            if (!ptz.isEmpty()) {
                List<Object> cruise = new ArrayList<>();
                for (Object p : (List<Object>) ptz.getOrDefault("cruise", new ArrayList<>())) {
                    cruise.add(obj("preset_index", num(p)));
                }
                ch.put("auto_cruising", obj("enabled", Boolean.TRUE.equals(ptz.get("cruising")), "auto_cruising_list", cruise));
            }
            out.add(ch);
        }
        return out;
    }

    /** Live status of each channel, from the camera's status code and recording mode. */
    List<Object> channelStatus() {
        List<Object> out = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (Map<String, Object> cam : mData.mCameras) {
            List<Object> living = new ArrayList<>();
            for (Object o : (List<Object>) cam.get("streams")) {
                living.add(obj("idx", ((List<Object>) o).get(0), "connection_status", num(cam.get("status"))));
            }
            boolean online = num(cam.get("status")) == 0;
            String mode = String.valueOf(cam.get("recording"));
            boolean rec = online && mData.isRecordingAt(cam, now);
            out.add(obj("channel_guid", cam.get("guid"), "living_status", living,
                    "recording_status", obj("schedule_rec_in_process", rec && mode.equals("schedule"),
                            "alarm_rec_in_process", rec && mode.equals("alarm"),
                            "manual_rec_in_process", rec && mode.equals("manual"))));
        }
        return out;
    }

    /** PTZ abilities; preset names base64 encoded as the app decodes them. */
    List<Object> ptzList() {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> cam : mData.mCameras) {
            Map<String, Object> ptz = map(cam.get("ptz"));
            List<Object> names = new ArrayList<>();
            for (Object n : (List<Object>) ptz.getOrDefault("presets", new ArrayList<>())) {
                names.add(java.util.Base64.getEncoder().encodeToString(String.valueOf(n).getBytes(java.nio.charset.StandardCharsets.UTF_8)));
            }
            out.add(obj("channel_guid", cam.get("guid"), "ptz_support", !ptz.isEmpty(),
                    "ptz_capability", num(ptz.get("capability")),
                    "ptz_preset_info", obj("preset_number", names.size(), "preset_name_list", names)));
        }
        return out;
    }

    /** Rights of a user: admins have all, others lack what their "deny" list names. */
    Map<String, Object> accessRight(Map<String, Object> user) {
        boolean admin = Data.isAdmin(user);
        List<Object> deny = (List<Object>) user.getOrDefault("deny", new ArrayList<>());
        List<Object> channels = new ArrayList<>();
        for (Map<String, Object> cam : mData.mCameras) {
            Map<String, Object> r = obj("channel_guid", cam.get("guid"));
            for (String k : new String[]{"video", "audio", "ptz", "playback", "export", "alarm", "bookmark"}) {
                r.put(k, admin || !deny.contains(k));
            }
            channels.add(r);
        }
        List<Object> emaps = new ArrayList<>();
        for (Map<String, Object> e : mData.list("emaps")) emaps.add(obj("emap_guid", e.get("guid"), "permission", true));
        return obj("account", obj("user_name", user.get("name"), "is_domain_user", false,
                        "group", admin ? List.of("administrators") : List.of("everyone")),
                "management_right", obj("log", true, "rule", admin, "camera", admin, "system", admin),
                "channel_right_list", channels, "emap_right_list", emaps);
    }

    /** E-maps with their icons; an icon [-n, x, y] links the n-th e-map. */
    List<Object> emaps() {
        List<Object> out = new ArrayList<>();
        List<Map<String, Object>> maps = mData.list("emaps");
        for (Map<String, Object> e : maps) {
            List<Object> icons = new ArrayList<>();
            int n = 0;
            for (Object o : (List<Object>) e.get("icons")) {
                List<Object> icon = (List<Object>) o;
                long ref = num(icon.get(0));
                Map<String, Object> prop = ref >= 0
                        ? obj("channel_guid", mData.mCameras.get((int) ref).get("guid"))
                        : obj("emap_guid", maps.get((int) (-ref - 1)).get("guid"));
                icons.add(obj("icon_guid", e.get("guid") + "-" + (n++), "icon_type", ref >= 0 ? 0 : 1,
                        "x", ((Number) icon.get(1)).doubleValue(), "y", ((Number) icon.get(2)).doubleValue(),
                        "versatile_prop", prop));
            }
            out.add(obj("guid", e.get("guid"), "name", e.get("name"), "description", e.get("description"),
                    "image_format", "png", "image_md5", Integer.toHexString(String.valueOf(e.get("name")).hashCode()),
                    "retrieve", 0, "icon_list", icons));
        }
        return out;
    }

    /** Server information as QVRSourceData reads it. */
    Map<String, Object> serverInfo() {
        Map<String, Object> services = obj(
                "ai_search", obj("functions", List.of(obj("name", "SmartSearch", "status", "enable",
                        "capability", List.of("motion_search_by_roi")))),
                "metadata", obj("functions", List.of(obj("name", "FaceRecognition", "status", "enable"))));
        Map<String, Object> qvr = obj("version", mData.str("fw_version"), "build", mData.str("fw_build_date"),
                "internal_name", mData.str("internal_name"), "guard_status", "",
                "server_name", mData.str("name"), "model", mData.str("model"),
                "ui_capability", obj("SHRLINK", obj("UI_ENABLED_CAMHTTP", true, "UI_ENABLED_CAMRTSP", true)),
                "client_capability", obj("DISKCGI", obj("CLIENT_ENABLED", true), "GRECF", obj("CLIENT_ENABLED", true)),
                "services", services);
        return obj("qvrpro_server", qvr, "qts", obj("server_name", mData.str("name"),
                "model", mData.str("model"), "version", mData.str("os_ver")));
    }

    /** Licence state from the data file; the stand-in grants nothing beyond it. */
    Map<String, Object> licence() {
        Map<String, Object> l = map(mData.mRoot.get("licence"));
        return obj("license_name", l.get("name"), "actived_channel", num(l.get("channels")),
                "is_gold_actived", Boolean.TRUE.equals(l.get("gold")),
                "is_playback_actived", Boolean.TRUE.equals(l.get("playback")),
                "trial_type", String.valueOf(l.getOrDefault("trial", "")),
                "min_remaining_days", num(l.get("remaining_days")), "min_alert_day", 30,
                "is_emergency_mode", false, "is_emergency_expired", false, "is_in_grace_mode", false,
                "api_check_status", "success");
    }

    /** The fisheye models of this server's cameras: one size row each, with the fields and number types the app reads (x, y, ratio decimal; w, h, v, latitude whole). */
    Map<String, Object> fisheyeSupport() {
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> cam : mData.mCameras) {
            if (map(cam.get("fisheye")).isEmpty()) continue;
            list.add(obj("brand_id", cam.get("brand"), "model_list", List.of(obj("model_id", cam.get("model"),
                    "size_list", List.of(obj("w", 2048, "h", 2048, "x", 1024.0, "y", 1024.0, "ratio", 1.0, "v", 1, "latitude", 90))))));
        }
        return obj("default_camera_list", list);
    }

    /** One event of the day's log as the app's QVREventEntry reads it. */
    Map<String, Object> logEntry(Map<String, Object> ev) {
        int idx = (int) num(ev.get("cam"));
        Map<String, Object> cam = mData.mCameras.get(idx);
        long t = num(ev.get("time"));
        List<Object> args = List.of(cam.get("name"));
        List<Map<String, Object>> faces = mData.list("face_profiles");
        if (ev.get("person") != null && !faces.isEmpty()) {
            Map<String, Object> p = faces.get((int) num(ev.get("person")) % faces.size());
            args = List.of(p.get("name"), p.get("group"), cam.get("name"));
        }
        return obj("log_id", String.valueOf(ev.get("log_id")), "event_id", String.valueOf(num(ev.get("id"))),
                "date_time", String.valueOf(t), "UTC_time", String.valueOf(t),
                "channel_guid", cam.get("guid"), "global_channel_id", cam.get("guid"), "channel_idx", idx,
                "source_name", cam.get("name"), "level", 1, "args", args,
                "content", cam.get("name") + ": event " + ev.get("id"),
                "act_recording_info", obj("channel_idx", List.of(idx)));
    }

    /** Log query (type 15): the day's events filtered by time, channel and event id, newest first. */
    List<Object> queryLogs(Map<String, Object> in) {
        return Areas.filterLogs(mData, this, num(in.get("start_time")), num(in.get("end_time")),
                (List<Object>) in.get("channel_index"), (List<Object>) in.get("event_id"), null,
                (int) Math.max(1, num(in.getOrDefault("max_results", 100))));
    }

    /** Recorded intervals of one channel (type 19). */
    List<Object> timeline(Map<String, Object> in) {
        Map<String, Object> cam = mData.camera(String.valueOf(in.get("channel_guid")));
        List<Object> out = new ArrayList<>();
        if (cam == null) return out;
        List<Object> intervals = new ArrayList<>();
        // A scheduled camera's alarm recordings come as their own intervals (regular | alarm).
        List<long[]> alarms = mData.ruleRecordings(cam, num(in.get("start_time")), num(in.get("end_time")));
        List<long[]> all = mData.recordings(cam, num(in.get("start_time")), num(in.get("end_time")));
        all.addAll(alarms);
        for (long[] r : all) {
            intervals.add(obj("start_time", String.valueOf(r[0]), "end_time", String.valueOf(r[1]),
                    "type", Data.recordingType(cam) | (alarms.contains(r) ? 0x01 : 0),
                    "stream_id", num(in.get("stream_id"))));
        }
        out.add(obj("channel_guid", cam.get("guid"), "interval_list", intervals));
        return out;
    }

    /** Days with recordings of one channel (type 22), in the server's time zone. */
    List<Object> calendar(Map<String, Object> in) {
        Map<String, Object> cam = mData.camera(String.valueOf(in.get("channel_guid")));
        List<Object> out = new ArrayList<>();
        if (cam == null) return out;
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        day.setTimeZone(mData.timeZone());
        Map<String, Object> days = new LinkedHashMap<>();
        for (long[] r : mData.recordings(cam, num(in.get("start_time")), num(in.get("end_time")))) {
            for (long t = r[0]; t <= r[1]; t += 3600000L) days.put(day.format(new Date(t)), "");
            days.put(day.format(new Date(r[1])), "");
        }
        List<Object> recs = new ArrayList<>();
        for (String d : days.keySet()) recs.add(obj("date", d, "type", Data.recordingType(cam)));
        out.add(obj("channel_guid", cam.get("guid"), "rec_list", recs));
        return out;
    }

    /** Pushes a new event of a listed kind from the next camera, and the channel status. */
    void pushRealtimeEvent() {
        try {
            if (getConnections().isEmpty()) return;
            List<Object> kinds = (List<Object>) mData.mRoot.getOrDefault("push_events", List.of("0x20010001"));
            int n = mPushCount++;
            Map<String, Object> ev;
            synchronized (mData.mEvents) {
                ev = obj("cam", (long) (n % mData.mCameras.size()), "id", kinds.get(n % kinds.size()),
                        "time", System.currentTimeMillis(), "log_id", 5000L + n);
                mData.mEvents.add(ev);
            }
            Map<String, Object> rt = obj("log_list", List.of(logEntry(ev)), "channel_status_list", channelStatus());
            String text = Data.GSON.toJson(obj("server", obj("realtime_event", rt)));
            for (WebSocket c : getConnections()) {
                if (c.isOpen()) c.send(text);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
