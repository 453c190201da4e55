/*
 * Stand-in for the recorder's management calls, one area at a time: views, e-map images, logs,
 * dashboard figures (loading, storage, disks, health), camera status, share links, rules,
 * push pairing and PTZ. Each answer is computed from Data and the request.
 */
package standin.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static standin.server.Data.map;
import static standin.server.Data.num;
import static standin.server.Data.obj;

/** Management calls of the stand-in NVR. */
@SuppressWarnings("unchecked")
class Areas implements StandInServer.Api {

    private final StandInServer mSrv;
    private final Data mData;

    Areas(StandInServer srv) {
        mSrv = srv;
        mData = srv.mData;
    }

    /** guid -> {"http"|"rtsp" -> share state} of the share links set so far. */
    private final Map<String, Map<String, Map<String, Object>>> mShares = new ConcurrentHashMap<>();
    /** identify -> pairing of a device for push notifications. */
    private final Map<String, Map<String, Object>> mPairs = new ConcurrentHashMap<>();
    /** Client action logs written by the app (logs/surveillanceSystemClient). */
    private final List<Map<String, Object>> mClientLogs = new ArrayList<>();

    @Override
    public boolean handle(StandInServer.Req r) throws Exception {
        String p = r.path;
        boolean mine = p.equals("/apis/storage.cgi") || p.equals("/apis/disk.cgi") || p.equals("/apis/camera_status.cgi")
                || p.endsWith("sharelink_settings.cgi") || p.startsWith("/cfg/") || p.equals("/apis/rule_operation.cgi")
                || p.equals("/apis/push_notification.cgi") || p.startsWith("/management/") || p.startsWith("/ptz/v1/")
                || p.startsWith("/logs/") || p.equals("/apis/nats_config.cgi");
        if (!mine) return false;
        Map<String, Object> user = r.user();
        if (user == null && !p.equals("/logs/surveillanceSystemClient")) {
            r.requireUser();
            return true;
        }
        switch (p) {
            case "/apis/storage.cgi": r.json(200, storage()); return true;
            case "/apis/disk.cgi": r.json(200, obj("success", true, "disks", disks())); return true;
            case "/apis/camera_status.cgi": r.json(200, cameraList()); return true;
            case "/apis/sharelink_settings.cgi": r.json(200, share(r, "http")); return true;
            case "/apis/rtsp_sharelink_settings.cgi": r.json(200, share(r, "rtsp")); return true;
            case "/cfg/RuleList": r.json(200, obj("success", true, "rule_list", rules())); return true;
            case "/cfg/RuleInfo": setRule(r); return true;
            case "/apis/rule_operation.cgi": r.json(200, obj("success", true, "operation_list", ruleOperations())); return true;
            case "/apis/push_notification.cgi": r.json(200, push(r)); return true;
            case "/logs/logs": r.json(200, logs(r)); return true;
            case "/logs/surveillanceSystemClient": clientLog(r); return true;
            case "/apis/nats_config.cgi":
                // The token a test's nats-server is started with (data file "nats_token").
                r.json(200, obj("success", true, "ret_code", 0, "qvr-nats-token", mData.str("nats_token")));
                return true;
        }
        String[] parts = p.split("/");
        if (p.startsWith("/management/emaps/") && p.endsWith("/image")) {
            emapImage(r, parts[3]);
        } else if (p.startsWith("/management/views/")) {
            patchView(r, parts[3]);
        } else if (p.startsWith("/ptz/v1/channel_list/")) {
            ptz(r, parts);
        } else {
            r.json(404, obj("error_code", 404, "error_message", "no such call: " + p));
        }
        return true;
    }

    /** Storage spaces, disks, health and resource use (storage.cgi act=space_list). */
    private Map<String, Object> storage() {
        List<Object> spaces = new ArrayList<>();
        int noSpace = 0;
        boolean warn = false;
        for (Map<String, Object> s : mData.list("storage")) {
            long status = num(s.get("status"));
            if (status == 6 || status == 7) {
                warn = true;
                noSpace += ((List<Object>) s.get("cams")).size();
            }
            spaces.add(obj("space_name", s.get("name"), "name", s.get("name"), "path", s.get("path"),
                    "total_space", num(s.get("total_gb")) * 1024, "use_space", num(s.get("used_gb")) * 1024,
                    "space_status", status, "space_limit", num(s.get("limit")), "progress", 0,
                    "channel_count", ((List<Object>) s.get("cams")).size()));
        }
        for (Object d : disks()) warn |= !"normal".equals(((Map<String, Object>) d).get("health"));
        Map<String, Object> load = serverLoading(mData);
        Map<String, Object> system = obj("cpu_usage", load.get("cpu_usage"), "memory_usage", load.get("memory_usage"),
                "qvrpro_server", load.get("qvrpro_server"), "server_name", mData.str("name"), "model", mData.str("model"),
                "firmware", mData.str("os_ver"), "total_memory", num(mData.mServer.get("memory_mb")) + " MB");
        return obj("success", true, "space_list", spaces, "no_space_cameras", noSpace, "recording_status", warn ? 0 : 1,
                "sys_health", warn ? "warning" : mData.str("system_health"), "system", system, "disk_list", disks());
    }

    private List<Object> disks() {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> d : mData.list("disks")) {
            out.add(obj("slot", num(d.get("slot")), "model", d.get("model"), "capacity", num(d.get("size_gb")) + " GB",
                    "temperature", num(d.get("temp")), "disk_status", "present", "disk_status_raw", 0,
                    "health", d.get("health"), "health_raw", "normal".equals(d.get("health")) ? "OK" : "Warning"));
        }
        return out;
    }

    /** The camera list with each camera's share state (ones digit HTTP, tens digit RTSP). */
    private Map<String, Object> cameraList() {
        List<Object> list = new ArrayList<>();
        for (Object o : mSrv.pangu().channelList()) {
            Map<String, Object> ch = (Map<String, Object>) o;
            String guid = String.valueOf(ch.get("channel_guid"));
            ch.put("share_status", (isShared(guid, "rtsp") ? 10 : 0) + (isShared(guid, "http") ? 1 : 0));
            list.add(ch);
        }
        return obj("success", true, "channel_list", list);
    }

    private boolean isShared(String guid, String protocol) {
        Map<String, Object> s = mShares.getOrDefault(guid, Map.of()).get(protocol);
        return s != null && Boolean.TRUE.equals(s.get("shared"));
    }

    /** Share link status, enable and disable of one camera and protocol. */
    private Map<String, Object> share(StandInServer.Req r, String protocol) {
        String guid = String.valueOf(r.param("guid"));
        Map<String, Object> cam = mData.camera(guid);
        if (cam == null) return obj("success", false, "error_code", -1, "error_message", "no such channel");
        Map<String, Object> state = mShares.computeIfAbsent(guid, g -> new ConcurrentHashMap<>())
                .computeIfAbsent(protocol, k -> obj("shared", false, "stream_id", 0L, "enable_vcode", false, "vcode", "",
                        "path", newSharePath(protocol)));
        switch (String.valueOf(r.param("act"))) {
            case "enable":
                state.put("shared", true);
                if (r.param("stream_id") != null) state.put("stream_id", num(r.param("stream_id")));
                if (r.param("enable_vcode") != null) state.put("enable_vcode", "1".equals(r.param("enable_vcode")) || "true".equals(r.param("enable_vcode")));
                if (r.param("vcode") != null) state.put("vcode", r.param("vcode"));
                if ("1".equals(r.param("refresh"))) state.put("path", newSharePath(protocol));
                break;
            case "disable":
                state.put("shared", false);
                break;
            default:
                break;
        }
        List<Object> streams = new ArrayList<>();
        for (Object o : (List<Object>) cam.get("streams")) {
            List<Object> s = (List<Object>) o;
            streams.add(obj("stream_id", num(s.get(0)), "name", "Stream " + (num(s.get(0)) + 1),
                    "video_codec", String.valueOf(s.get(2)).contains("265") ? "H.265" : "H.264",
                    "resolution", num(s.get(3)) + "x" + num(s.get(4)), "fps", "15"));
        }
        Map<String, Object> out = new LinkedHashMap<>(state);
        String vcode = String.valueOf(state.get("vcode"));
        out.put("vcode", Base64.getEncoder().encodeToString(vcode.getBytes(StandardCharsets.UTF_8)));
        out.put("guid", guid);
        out.put("name", cam.get("name"));
        out.put("success", true);
        out.put("streams", streams);
        // Apart from the HTTP port, these network details are fixed: the SSL port is 443 and the
        // only local address is loopback. The recorder reports its own network settings instead.
        out.put("network_domains", obj("port", mSrv.port(), "sslPort", 443, "mycloudnas_hn", "",
                "external_ip", "", "local_ip_list", List.of("127.0.0.1")));
        return out;
    }

    private String newSharePath(String protocol) {
        return (protocol.equals("http") ? "/share/" : "/live/") + mSrv.newSid().substring(0, 12);
    }

    /** Rules as the rule list shows them. */
    private List<Object> rules() {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> rule : mData.list("rules")) {
            List<Object> guids = new ArrayList<>();
            for (Object c : (List<Object>) rule.get("cams")) guids.add(mData.mCameras.get((int) num(c)).get("guid"));
            out.add(obj("rule_id", String.valueOf(num(rule.get("id"))), "rule_name", rule.get("name"),
                    "name", rule.get("name"), "enabled", Boolean.TRUE.equals(rule.get("enabled")), "active", Boolean.TRUE.equals(rule.get("enabled")),
                    "event_id", String.valueOf(num(rule.get("event"))), "channel_guid_list", guids,
                    "action", rule.get("action")));
        }
        return out;
    }

    /** cfg/RuleInfo: delete, enable/disable or rename a rule. */
    private void setRule(StandInServer.Req r) throws Exception {
        Map<String, Object> body = r.bodyJson();
        String id = String.valueOf(body.getOrDefault("rule_id", r.param("rule_id")));
        List<Map<String, Object>> rules = mData.list("rules");
        synchronized (rules) {
            for (Map<String, Object> rule : rules) {
                if (!String.valueOf(num(rule.get("id"))).equals(id)) continue;
                if (num(body.get("delete")) == 1) {
                    rules.remove(rule);
                } else {
                    rule.put("enabled", num(body.get("enable")) == 1);
                    if (body.get("name") != null) rule.put("name", body.get("name"));
                }
                r.json(200, obj("success", true, "rule_id", id));
                return;
            }
        }
        r.json(404, obj("success", false, "error_code", -1, "error_message", "no such rule"));
    }

    /** Each active rule's event and recording action, as QVRSourceData reads the operation list. */
    private List<Object> ruleOperations() {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> rule : mData.list("rules")) {
            Map<String, Object> targets = new LinkedHashMap<>();
            for (Object c : (List<Object>) rule.get("cams")) targets.put(String.valueOf(num(c)), mData.mCameras.get((int) num(c)).get("guid"));
            out.add(obj("rule_id", String.valueOf(num(rule.get("id"))), "active", Boolean.TRUE.equals(rule.get("enabled")),
                    "event", List.of(obj("content", obj("event_profile", obj("ExternalEventName", rule.get("name"),
                            "EventId", String.valueOf(num(rule.get("event"))))))),
                    "action", List.of(obj("content", obj("action_profile", obj("ActionName",
                            "recording".equals(rule.get("action")) ? "RecordControl" : rule.get("action"), "TargetIds", targets))))));
        }
        return out;
    }

    /** push_notification.cgi: get the device list, pair (update) or remove this device. */
    private Map<String, Object> push(StandInServer.Req r) {
        Map<String, Object> body = r.bodyJson();
        String act = String.valueOf(body.getOrDefault("act", r.param("act")));
        String identify = String.valueOf(body.getOrDefault("identify", ""));
        switch (act) {
            case "update": {
                Map<String, Object> pair = mPairs.computeIfAbsent(identify, k -> obj("identify_key", k,
                        "pair_id", "pair-" + mSrv.newSid().substring(0, 10), "user", r.user().get("name")));
                pair.put("enabled", "1".equals(String.valueOf(body.get("enable"))) ? 1 : 0);
                pair.put("token", body.get("token"));
                return obj("success", true, "pair_id", pair.get("pair_id"));
            }
            case "remove":
                return obj("success", mPairs.remove(identify) != null);
            default:
                return obj("success", true, "list", new ArrayList<>(mPairs.values()));
        }
    }

    /** logs/logs: the day's events (log type 3) or the client logs (other types), newest first. */
    private Map<String, Object> logs(StandInServer.Req r) {
        int max = (int) Math.max(1, r.param("max_results") != null ? num(r.param("max_results")) : 100);
        long start = Media.ms(r.param("start_time")), end = Media.ms(r.param("end_time"));
        List<Object> items;
        String logType = r.param("_log_type") != null ? r.param("_log_type") : r.param("log_type");
        if (logType != null && num(logType) != 3) {
            synchronized (mClientLogs) {
                items = new ArrayList<>(mClientLogs);
            }
        } else {
            List<Object> ids = r.param("event_id") != null ? new ArrayList<>(List.of((Object[]) r.param("event_id").split(","))) : null;
            List<Object> guids = r.param("global_channel_id") != null ? new ArrayList<>(List.of((Object[]) r.param("global_channel_id").split(","))) : null;
            items = filterLogs(mData, mSrv.pangu(), start, end, null, ids, guids, Integer.MAX_VALUE);
            // system event types come as module ids (sub_type, e.g. 8197 = 0x2005 of 0x20050002)
            if (r.param("sub_type") != null) {
                List<Object> modules = List.of((Object[]) r.param("sub_type").split(","));
                items.removeIf(o -> !containsNum(modules, num(((Map<String, Object>) o).get("event_id")) >> 16));
            }
            String content = r.param("content");
            if (content != null && !content.isEmpty()) {
                items.removeIf(o -> !String.valueOf(((Map<String, Object>) o).get("content")).toLowerCase().contains(content.toLowerCase()));
            }
        }
        long from = num(r.param("start"));
        List<Object> page = new ArrayList<>();
        for (int i = (int) from; i < items.size() && page.size() < max; i++) page.add(items.get(i));
        return obj("success", true, "total", items.size(), "items", page);
    }

    /** logs/surveillanceSystemClient (PUT): one client action log line. */
    private void clientLog(StandInServer.Req r) throws Exception {
        if (r.user() == null) {
            r.requireUser();
            return;
        }
        Map<String, Object> body = r.bodyJson();
        Map<String, Object> entry = obj("log_id", String.valueOf(900000 + mClientLogs.size()),
                "event_id", String.valueOf(num(body.get("event_id"))), "date_time", String.valueOf(num(body.get("time"))),
                "channel_guid", body.get("channel_guid"), "args", body.get("args"), "source_name", r.user().get("name"),
                "content", "client action " + num(body.get("event_id")), "level", 0);
        synchronized (mClientLogs) {
            mClientLogs.add(0, entry);
        }
        r.json(200, obj("success", true));
    }

    private void emapImage(StandInServer.Req r, String guid) throws Exception {
        byte[] png = emapPng(guid);
        if (png == null) {
            r.json(404, obj("error_code", -1, "error_message", "no such e-map"));
        } else {
            r.send(200, "image/png", png);
        }
    }

    /** A plain PNG floor plan of an e-map with its name; null for an unknown e-map. */
    byte[] emapPng(String guid) throws Exception {
        for (Map<String, Object> e : mData.list("emaps")) {
            if (!guid.equalsIgnoreCase(String.valueOf(e.get("guid")))) continue;
            int w = 1024, h = 640;
            java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = img.createGraphics();
            g.setColor(new java.awt.Color(0xE8EEF2));
            g.fillRect(0, 0, w, h);
            g.setColor(new java.awt.Color(0x5B6B7A));
            g.setStroke(new java.awt.BasicStroke(6));
            g.drawRect(20, 20, w - 40, h - 40);
            g.drawLine(w / 2, 20, w / 2, h * 2 / 3);
            g.drawLine(20, h * 2 / 3, w - 20, h * 2 / 3);
            try {
                g.setFont(new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.BOLD, 36));
                g.drawString(String.valueOf(e.get("name")), 50, 80);
            } catch (Throwable noFonts) {
                // no text without fonts
            }
            g.dispose();
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            javax.imageio.ImageIO.write(img, "png", out);
            return out.toByteArray();
        }
        return null;
    }

    /** management/views/<guid>: PATCH (or POST with X-HTTP-Method-Override) stores the view. */
    private void patchView(StandInServer.Req r, String guid) throws Exception {
        List<Map<String, Object>> views = mData.list("views");
        synchronized (views) {
            for (int i = 0; i < views.size(); i++) {
                if (!guid.equalsIgnoreCase(String.valueOf(views.get(i).get("guid")))) continue;
                if (r.method.equals("GET")) {
                    r.json(200, views(mData).get(i));
                    return;
                }
                Map<String, Object> view = r.bodyJson();
                // The app sends the view wrapped as {"view_list": [view]} (QMatrixViewInfo.getViewInfoJsonString).
                if (view.get("view_list") instanceof List && !((List<Object>) view.get("view_list")).isEmpty()) {
                    view = map(((List<Object>) view.get("view_list")).get(0));
                }
                if (!(view.get("cell_list") instanceof List)) {
                    r.json(400, obj("result", false, "error_code", -1, "error_message", "view has no cell_list"));
                    return;
                }
                view.put("guid", views.get(i).get("guid"));
                views.set(i, view);
                r.json(200, obj("result", true, "guid", view.get("guid")));
                return;
            }
        }
        r.json(404, obj("result", false, "error_code", -1, "error_message", "no such view"));
    }

    /** PTZ actions, presets and auto-cruising of a camera that has PTZ. */
    private void ptz(StandInServer.Req r, String[] parts) throws Exception {
        // /ptz/v1/channel_list/<guid>/ptz/<action_list|preset_list|auto_cruising>/...
        Map<String, Object> cam = parts.length > 4 ? mData.camera(parts[4]) : null;
        Map<String, Object> ptz = cam == null ? Map.of() : map(cam.get("ptz"));
        if (ptz.isEmpty() || parts.length < 8) {
            r.json(400, obj("error_code", "0x80000001", "error_message", "channel has no PTZ"));
            return;
        }
        String kind = parts[6];
        if (kind.equals("preset_list")) {
            int preset = (int) num(parts[7]);
            List<Object> presets = (List<Object>) ptz.getOrDefault("presets", List.of());
            if (preset < 0 || preset >= presets.size()) {
                r.json(400, obj("error_code", "0x80000002", "error_message", "no such preset"));
                return;
            }
            // PTZ calls here only update the camera's ptz map (position, cruising, last action)
            // and no camera moves, unlike the recorder, which drives the camera.
            ptz.put("position", presets.get(preset));
        } else if (kind.equals("auto_cruising")) {
            ptz.put("cruising", "true".equals(parts[8]) || "true".equals(parts[7]));
        } else {
            // A continuous move names its direction in the body, e.g. "direction=focus_far".
            ptz.put("last_action", (parts[7] + " " + r.bodyText()).trim());
        }
        r.json(200, obj("error_code", "0x0", "success", true));
    }

    /** The views as the app's QMatrixViewInfo reads them: a grid of camera cells. */
    static List<Object> views(Data data) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> v : data.list("views")) {
            if (v.get("cell_list") != null) {
                out.add(v);
                continue;
            }
            int cols = (int) num(v.get("cols"));
            List<Object> cells = new ArrayList<>();
            int i = 0;
            for (Object c : (List<Object>) v.get("cams")) {
                Map<String, Object> cam = data.mCameras.get((int) num(c));
                cells.add(obj("cell_type", 1, "col", i % cols, "row", i / cols, "col_span", 1, "row_span", 1,
                        "versatile_prop", obj("channel_guid", cam.get("guid"), "auto_stream", true, "stream_idx", 0,
                                "keep_aspect_ratio", true)));
                i++;
            }
            out.add(obj("guid", v.get("guid"), "name", v.get("name"), "cols", num(v.get("cols")),
                    "rows", num(v.get("rows")), "cell_list", cells));
        }
        return out;
    }

    /** CPU and memory load, stepping through the data file's figures. */
    static Map<String, Object> serverLoading(Data data) {
        List<Object> cpu = (List<Object>) data.mServer.get("cpu_load");
        List<Object> mem = (List<Object>) data.mServer.get("memory_load");
        // Load figures step through the data file's lists every 5 s instead of measuring the
        // machine. For example, 12 s after start the step is 2, which picks the third entry modulo
        // the list size.
        int step = (int) ((System.currentTimeMillis() - data.mStartMs) / 5000);
        long c = num(cpu.get(step % cpu.size())), m = num(mem.get(step % mem.size()));
        long totalKb = num(data.mServer.get("memory_mb")) * 1024;
        Map<String, Object> loading = obj("cur_cpu_info", obj("idle_pcnt", String.valueOf(100.0 - c)),
                "cur_mem_info", obj("MemTotal", String.valueOf(totalKb), "MemAvailable", String.valueOf(totalKb * (100 - m) / 100)));
        return obj("cpu_usage", c + " %", "memory_usage", m + " %",
                "qvrpro_server", obj("server_loading", loading));
    }

    /**
     * The day's events inside [from, to] ms (0 = open), of the given channel indexes, event ids
     * and guids (null = all), newest first, at most max.
     */
    static List<Object> filterLogs(Data data, Pangu pangu, long from, long to, List<Object> channels,
                                   List<Object> eventIds, List<Object> guids, int max) {
        List<Map<String, Object>> events;
        synchronized (data.mEvents) {
            events = new ArrayList<>(data.mEvents);
        }
        events.sort((a, b) -> Long.compare(num(b.get("time")), num(a.get("time"))));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> ev : events) {
            long t = num(ev.get("time"));
            if (from > 0 && t < from || to > 0 && t > to) continue;
            if (channels != null && !channels.isEmpty() && !containsNum(channels, num(ev.get("cam")))) continue;
            if (eventIds != null && !eventIds.isEmpty() && !containsNum(eventIds, num(ev.get("id")))) continue;
            if (guids != null && !guids.isEmpty()
                    && !guids.contains(data.mCameras.get((int) num(ev.get("cam"))).get("guid"))) continue;
            out.add(pangu.logEntry(ev));
            if (out.size() >= max) break;
        }
        return out;
    }

    static boolean containsNum(List<Object> list, long v) {
        for (Object o : list) if (num(o) == v) return true;
        return false;
    }
}
