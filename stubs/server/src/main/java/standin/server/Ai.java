/*
 * Stand-in for the recorder's analytics services: smart search (apis/smartSearch.cgi), face
 * profiles (qvrfaceinsight/apis/face/...), face search in the metadata (qvrip/Metadata/Query_ai),
 * name and photo queries (open_ai/qvr_ai_cgi/search/...) and the IVA command and images
 * (open_ai/qvr_ai_cgi/iva/cmd). It recognises nothing: motion found by a smart search is the day's
 * events of the camera in the task's range, and a face sighting is an event with a "person".
 */
package standin.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static standin.server.Data.map;
import static standin.server.Data.num;
import static standin.server.Data.obj;

/** Smart search, face profiles and face search of the stand-in NVR. */
@SuppressWarnings("unchecked")
class Ai implements StandInServer.Api {

    /** Event id of "face recognition detected". */
    static final long FACE_EVENT = 0x30010001L;
    /** How long an analysis takes, in ms. */
    static final long ANALYSIS_MS = 6000;

    private final StandInServer mSrv;
    private final Data mData;
    private final Map<String, Map<String, Object>> mTasks = new ConcurrentHashMap<>();
    private final AtomicInteger mNextId = new AtomicInteger(1);

    Ai(StandInServer srv) {
        mSrv = srv;
        mData = srv.mData;
        mTimer.scheduleAtFixedRate(this::pushProgress, 1, 1, TimeUnit.SECONDS);
    }

    private final ScheduledExecutorService mTimer = Executors.newSingleThreadScheduledExecutor(
            r -> StandInServer.daemon(r, "standin-smart-search"));

    /** Pushes each running task's progress (pangu type 8, action 8020), and once its end. */
    private void pushProgress() {
        try {
            if (mSrv.mClosed) {
                mTimer.shutdownNow();
                return;
            }
            for (Map<String, Object> t : mTasks.values()) {
                if (!"running".equals(t.get("state"))) continue;
                Map<String, Object> state = taskState(t);
                if ("done".equals(state.get("status"))) t.put("state", "done");
                mSrv.pangu().broadcast(8, 8020, "iva_info", state);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean handle(StandInServer.Req r) throws Exception {
        String p = r.path;
        boolean mine = p.equals("/apis/smartSearch.cgi") || p.startsWith("/qvrfaceinsight/")
                || p.startsWith("/qvrip/Metadata/") || p.startsWith("/open_ai/qvr_ai_cgi/");
        if (!mine) return false;
        if (!r.requireUser()) return true;
        if (p.equals("/apis/smartSearch.cgi")) {
            smartSearch(r);
        } else if (p.startsWith("/qvrfaceinsight/apis/face/")) {
            face(r, p.substring("/qvrfaceinsight/apis/face/".length()).split("/"));
        } else if (p.startsWith("/qvrip/Metadata/")) {
            // The reply's extra sits in ReturnStatus, as the app's QueryAiTask reads it.
            r.json(200, obj("success", true, "ReturnStatus", faceSearch(r.bodyJson(), r)));
        } else if (p.equals("/open_ai/qvr_ai_cgi/search/name")) {
            // The names holding the typed person_name (any case), or all without one.
            String typed = r.param("person_name") != null ? r.param("person_name").toLowerCase() : "";
            List<Object> names = new ArrayList<>();
            for (Map<String, Object> prof : profiles()) {
                if (String.valueOf(prof.get("name")).toLowerCase().contains(typed)) names.add(prof.get("name"));
            }
            r.json(200, obj("ReturnStatus", obj("code", 0, "extra", obj("person_name_list", names))));
        } else if (p.equals("/open_ai/qvr_ai_cgi/search/photo")) {
            photoSearch(r);
        } else if (p.equals("/open_ai/qvr_ai_cgi/iva/cmd")) {
            iva(r);
        } else {
            r.json(404, obj("error_code", 404, "error_message", "no such call: " + p));
        }
        return true;
    }

    /** smartSearch.cgi: IVA info, task list, results, create, and actions on a task. */
    private void smartSearch(StandInServer.Req r) throws Exception {
        String act = String.valueOf(r.param("act"));
        String id = r.param("id");
        switch (act) {
            case "getIvaInfo":
                // The reply always claims the service is registered, licensed and enabled,
                // whatever the data holds; the recorder reports these from its actual license and
                // service state.
                r.json(200, obj("success", true, "registered", true, "license", true, "cayin_enabled", true,
                        "services", List.of(obj("name", "SmartSearch", "status", "enable"))));
                return;
            case "getTaskList": {
                List<Object> items = new ArrayList<>();
                for (Map<String, Object> t : mTasks.values()) items.add(taskState(t));
                r.json(200, obj("success", true, "items", items));
                return;
            }
            case "getResult": {
                Map<String, Object> t = mTasks.get(String.valueOf(id));
                if (t == null) {
                    r.json(200, obj("success", false, "error_code", -1, "error_message", "no such task"));
                    return;
                }
                r.json(200, obj("success", true, "task_id", id, "items", taskResults(t)));
                return;
            }
            case "createTask": {
                Map<String, Object> body = r.bodyJson();
                Map<String, Object> cam = mData.camera(String.valueOf(body.get("channel_id")));
                if (cam == null) {
                    r.json(200, obj("success", false, "error_code", -1, "error_message", "no such channel"));
                    return;
                }
                String taskId = "ss" + mNextId.getAndIncrement();
                body.put("task_id", taskId);
                body.put("created", System.currentTimeMillis());
                body.put("state", "running");
                mTasks.put(taskId, body);
                r.json(200, obj("success", true, "task_id", taskId));
                return;
            }
            default:
                break;
        }
        Map<String, Object> t = id == null ? null : mTasks.get(id);
        if (t == null) {
            r.json(200, obj("success", false, "error_code", -1, "error_message", "no such task"));
            return;
        }
        if (act.equals("deleteTask")) mTasks.remove(id);
        else if (act.equals("cancelTask")) t.put("state", "cancelled");
        else if (act.equals("retryTask")) {
            t.put("created", System.currentTimeMillis());
            t.put("state", "running");
        }
        r.json(200, obj("success", true, "task_id", id));
    }

    /**
     * A task as the list shows it: the settings it was created with (detection types, sensitivity,
     * region) and analysing progress that grows with time until done.
     */
    private Map<String, Object> taskState(Map<String, Object> t) {
        long elapsed = System.currentTimeMillis() - num(t.get("created"));
        String state = String.valueOf(t.get("state"));
        // Progress comes from wall-clock time alone, not from the length of the range. At 3000 ms
        // after creation it is 50, and from 6000 ms a running task is done, whereas the recorder's
        // progress follows its analysis of the recorded video.
        int progress = (int) Math.min(100, elapsed * 100 / ANALYSIS_MS);
        if (state.equals("running") && progress >= 100) state = "done";
        Map<String, Object> out = new LinkedHashMap<>(t);
        out.remove("created");
        out.remove("state");
        // The creation time goes out as epoch ms: the task list sorts it as a number.
        out.putAll(obj("task_id", t.get("task_id"), "status", state, "progress", progress,
                "channel_id", t.get("channel_id"), "start_time", num(t.get("start_time")), "end_time", num(t.get("end_time")),
                "create_time", num(t.get("created")), "user", t.get("user"),
                "result_num", state.equals("done") ? taskResults(t).size() : 0, "failure_code", 0));
        return out;
    }

    /** Motion found by a task: the camera's events inside its range, 5 s before to 10 s after. */
    private List<Object> taskResults(Map<String, Object> t) {
        List<Object> out = new ArrayList<>();
        int idx = mData.cameraIndex(String.valueOf(t.get("channel_id")));
        long from = num(t.get("start_time")), to = num(t.get("end_time"));
        synchronized (mData.mEvents) {
            for (Map<String, Object> ev : mData.mEvents) {
                long at = num(ev.get("time"));
                if (num(ev.get("cam")) == idx && at >= from && at <= to) {
                    // Each matching event yields a fixed window from 5 s before to 10 s after it,
                    // not a span of motion measured in the video.
                    out.add(obj("start_time", at - 5000, "end_time", at + 10000));
                }
            }
        }
        return out;
    }

    List<Map<String, Object>> profiles() {
        return mData.list("face_profiles");
    }

    Map<String, Object> profile(String id) {
        for (Map<String, Object> p : profiles()) if (String.valueOf(p.get("id")).equals(id)) return p;
        return null;
    }

    /** A profile as the face screens read it. */
    private Map<String, Object> profileJson(Map<String, Object> p) {
        List<Object> faces = new ArrayList<>();
        for (Object f : (List<Object>) p.getOrDefault("faces", List.of(p.get("id") + "-f1"))) {
            faces.add(obj("face_id", f, "face_key", f, "source", "server",
                    "face_postion", obj("x", 0.25, "y", 0.2, "w", 0.5, "h", 0.6)));
        }
        return obj("profile_id", p.get("id"), "id", p.get("id"), "name", p.get("name"), "key", p.getOrDefault("key", p.get("id")),
                "group", obj("group_id", p.get("group"), "name", p.get("group")),
                "group_id", p.get("group"), "description", p.getOrDefault("description", ""),
                "create_time", p.getOrDefault("create_time", "2026/01/05 09:00:00"), "faces", faces);
    }

    /** Face profiles: list, one, info/activities, images, groups, upload, create/change/delete. */
    private void face(StandInServer.Req r, String[] parts) throws Exception {
        if (parts[0].equals("groups")) {
            Map<String, Long> counts = new LinkedHashMap<>();
            for (Map<String, Object> p : profiles()) counts.merge(String.valueOf(p.get("group")), 1L, Long::sum);
            List<Object> groups = new ArrayList<>();
            for (Map.Entry<String, Long> g : counts.entrySet()) {
                if (r.param("name") == null || g.getKey().contains(r.param("name"))) {
                    groups.add(obj("group_id", g.getKey(), "name", g.getKey(), "count", g.getValue()));
                }
            }
            r.json(200, obj("success", true, "groups", groups));
            return;
        }
        if (parts.length >= 3 && parts[1].equals("upload")) {
            String faceId = "up" + mNextId.getAndIncrement();
            // The uploaded image is never read: each upload returns one face in a fixed box,
            // whereas the recorder locates the face in the photo.
            r.json(200, obj("success", true, "error_code", 0, "faces", List.of(obj("face_id", faceId, "face_key", faceId, "source", "local",
                    "face_postion", obj("x", 0.3, "y", 0.2, "w", 0.4, "h", 0.5)))));
            return;
        }
        String id = parts.length > 1 ? parts[1] : "";
        String method = r.ex.getRequestHeaders().getFirst("X-HTTP-Method-Override") != null
                ? r.ex.getRequestHeaders().getFirst("X-HTTP-Method-Override") : r.method;
        List<Map<String, Object>> profiles = profiles();
        if (id.isEmpty()) {
            if (method.equals("POST")) {
                Map<String, Object> body = r.bodyJson();
                Map<String, Object> p = obj("id", "P" + (100 + mNextId.getAndIncrement()), "name", body.getOrDefault("name", ""),
                        "key", body.getOrDefault("key", ""),
                        "group", body.getOrDefault("group_id", r.param("group") != null ? r.param("group") : "Staff"),
                        "description", body.getOrDefault("description", ""), "faces", faceIds(body),
                        "create_time", faceTime(System.currentTimeMillis()));
                synchronized (profiles) {
                    profiles.add(p);
                }
                r.json(200, saved(p));
                return;
            }
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> p : profiles) {
                if (r.param("group") == null || r.param("group").equals(p.get("group"))) list.add(profileJson(p));
            }
            r.json(200, obj("success", true, "profiles", list));
            return;
        }
        Map<String, Object> p = profile(id);
        if (p == null) {
            r.json(404, obj("success", false, "error_code", -1, "error_message", "no such profile"));
            return;
        }
        if (parts.length > 2 && parts[2].equals("images")) {
            // The profile image is drawn from the profile's name on each request instead of being
            // a stored face photo.
            r.send(200, "image/jpeg", mSrv.media().jpeg(obj("name", p.get("name")), 240, 300, System.currentTimeMillis()));
            return;
        }
        if (parts.length > 2 && (parts[2].equals("info") || parts[2].equals("activities"))) {
            List<Object> seen = sightings(String.valueOf(p.get("name")));
            List<Object> tasks = new ArrayList<>();
            if (!seen.isEmpty()) {
                tasks.add(obj("task_type", "live", "first", faceTime(num(((Map<String, Object>) seen.get(seen.size() - 1)).get("timestamp"))),
                        "last", faceTime(num(((Map<String, Object>) seen.get(0)).get("timestamp")))));
            }
            r.json(200, obj("success", true, "info", obj("count", seen.size(), "tasks", tasks), "activities", seen));
            return;
        }
        switch (method) {
            case "DELETE":
                synchronized (profiles) {
                    profiles.remove(p);
                }
                r.json(200, obj("success", true));
                return;
            case "PUT":
            case "PATCH": {
                Map<String, Object> body = r.bodyJson();
                for (String k : new String[]{"name", "key", "description"}) if (body.get(k) != null) p.put(k, body.get(k));
                if (body.get("group_id") != null && !String.valueOf(body.get("group_id")).isEmpty()) p.put("group", body.get("group_id"));
                if (body.get("faces") instanceof List) p.put("faces", faceIds(body));
                r.json(200, saved(p));
                return;
            }
            default:
                r.json(200, profileJson(p));
        }
    }

    /** A time as the profile screens show it, in the server's zone. */
    private String faceTime(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        f.setTimeZone(mData.timeZone());
        return f.format(new Date(ms));
    }

    /** Reply to a create or change: the profile with error code 0. */
    private Map<String, Object> saved(Map<String, Object> p) {
        Map<String, Object> out = profileJson(p);
        out.put("error_code", 0);
        out.put("error_message", "");
        return out;
    }

    private static List<Object> faceIds(Map<String, Object> body) {
        List<Object> ids = new ArrayList<>();
        for (Object f : (List<Object>) body.getOrDefault("faces", List.of())) {
            Object id = map(f).get("face_id");
            if (id != null) ids.add(id);
        }
        return ids;
    }

    /** Sightings of a person: the face events naming them, newest first. */
    private List<Object> sightings(String person) {
        List<Object> out = new ArrayList<>();
        for (Object row : sightings()) {
            if (!Boolean.TRUE.equals(map(row).get("registered"))) continue;
            if (person == null || person.isEmpty() || person.equals(map(row).get("person_name"))) out.add(row);
        }
        return out;
    }

    /** Every face sighting, registered (a "person") or not (a "stranger" number), newest first. */
    private List<Object> sightings() {
        List<Object> out = new ArrayList<>();
        synchronized (mData.mEvents) {
            for (Map<String, Object> ev : mData.mEvents) {
                if (num(ev.get("id")) != FACE_EVENT) continue;
                if (ev.get("person") != null) {
                    // The event's person number picks a profile by position, modulo the profile
                    // count; for example, person 4 with 3 profiles gives the second profile.
                    // Nothing is recognised from a face.
                    out.add(faceRow(ev, profiles().get((int) num(ev.get("person")) % Math.max(1, profiles().size()))));
                } else if (ev.get("stranger") != null) {
                    out.add(strangerRow(ev));
                }
            }
        }
        out.sort((a, b) -> Long.compare(num(((Map<String, Object>) b).get("timestamp")), num(((Map<String, Object>) a).get("timestamp"))));
        return out;
    }

    private Map<String, Object> faceRow(Map<String, Object> ev, Map<String, Object> p) {
        Map<String, Object> cam = mData.mCameras.get((int) num(ev.get("cam")));
        return obj("resultId", "r" + ev.get("log_id"), "channel_sid", cam.get("guid"), "channel_name", cam.get("name"),
                "timestamp", num(ev.get("time")), "person_id", p.get("id"), "person_key", p.getOrDefault("key", p.get("id")),
                "person_name", p.get("name"), "profile_id", p.get("id"), "profile_name", p.get("name"),
                "group_name", p.get("group"), "gender", "", "stranger_num", "", "provider_id", "p1",
                "task_name", "Face recognition", "registered", true);
    }

    /** A sighting of an unregistered face. */
    private Map<String, Object> strangerRow(Map<String, Object> ev) {
        Map<String, Object> cam = mData.mCameras.get((int) num(ev.get("cam")));
        String num = String.valueOf(num(ev.get("stranger")));
        return obj("resultId", "r" + ev.get("log_id"), "channel_sid", cam.get("guid"), "channel_name", cam.get("name"),
                "timestamp", num(ev.get("time")), "stranger_id", "S" + num, "stranger_num", num, "gender", "male",
                "age", 35, "provider_id", "p1", "task_name", "Face recognition", "registered", false);
    }

    /** The query's values of a field sent as a list or a single value; empty when not sent. */
    private static List<String> values(Map<String, Object> q, String field) {
        List<String> out = new ArrayList<>();
        Object v = q.get(field);
        if (v instanceof List) for (Object o : (List<Object>) v) out.add(String.valueOf(o));
        else if (v != null && !String.valueOf(v).isEmpty()) out.add(String.valueOf(v));
        return out;
    }

    /**
     * Query_ai: face sightings in the query's range and cameras, of the named persons, profile keys,
     * unregistered ids or numbers (or only unregistered ones), paged.
     */
    private Map<String, Object> faceSearch(Map<String, Object> query, StandInServer.Req r) {
        Map<String, Object> q = query.get("metadata") instanceof Map ? map(query.get("metadata")) : query;
        long from = num(q.getOrDefault("start_time_stamp", q.get("start_time")));
        long to = num(q.getOrDefault("end_time_stamp", q.get("end_time")));
        List<String> names = values(q, "person_name"), keys = values(q, "person_key"), cams = values(q, "channel_guid_list");
        List<String> strangerIds = values(q, "stranger_id"), strangerNums = values(q, "stranger_num");
        boolean onlyStrangers = "false".equals(String.valueOf(q.get("registered")));
        List<Object> rows = sightings();
        rows.removeIf(o -> {
            Map<String, Object> row = (Map<String, Object>) o;
            long t = num(row.get("timestamp"));
            boolean registered = Boolean.TRUE.equals(row.get("registered"));
            if (from > 0 && t < Media.ms(String.valueOf(from)) || to > 0 && t > Media.ms(String.valueOf(to))) return true;
            if (!cams.isEmpty() && !cams.contains(String.valueOf(row.get("channel_sid")))) return true;
            if (onlyStrangers && registered) return true;
            if (!strangerNums.isEmpty() && !strangerNums.contains(String.valueOf(row.get("stranger_num")))) return true;
            if (!keys.isEmpty() && !keys.contains(String.valueOf(row.get("person_key")))) return true;
            // Names and unregistered ids together: a row matching either is kept.
            if (names.isEmpty() && strangerIds.isEmpty()) return false;
            return !names.contains(String.valueOf(row.get("person_name"))) && !strangerIds.contains(String.valueOf(row.get("stranger_id")));
        });
        if ("ASC".equalsIgnoreCase(r.param("dir"))) java.util.Collections.reverse(rows);
        int start = (int) num(r.param("start")), limit = (int) Math.max(1, r.param("limit") != null ? num(r.param("limit")) : 50);
        List<Object> page = new ArrayList<>();
        for (int i = start; i < rows.size() && page.size() < limit; i++) page.add(rows.get(i));
        return obj("success", true, "extra", obj("count", rows.size(), "metadatalist", page));
    }

    /**
     * search/photo: acknowledges the photo, then pushes the match on the pangu socket (type 8,
     * action 8001, the upload's "prompt" as command id). Any photo is taken to show the first profile.
     */
    private void photoSearch(StandInServer.Req r) throws Exception {
        String raw = new String(r.body, java.nio.charset.StandardCharsets.ISO_8859_1);
        int at = raw.indexOf("name=\"json\"");
        String prompt = "";
        if (at >= 0) {
            int s = raw.indexOf("\r\n\r\n", at) + 4;
            prompt = String.valueOf(map(Data.GSON.fromJson(raw.substring(s, raw.indexOf("\r\n--", s)), Map.class)).getOrDefault("prompt", ""));
        }
        r.json(200, obj("success", true, "error_message", ""));
        List<Object> found = new ArrayList<>();
        if (!profiles().isEmpty()) found.add(obj("type", "registered", "profile_name", profiles().get(0).get("name")));
        String cmdId = prompt;
        mTimer.schedule(() -> mSrv.pangu().broadcast(8, 8001, cmdId, "iva_info",
                obj("error_code", 0, "error_message", "", "profiles", found)), 300, TimeUnit.MILLISECONDS);
    }

    /** iva/cmd: result and profile images (GET), and commands (POST) answered with their state. */
    private void iva(StandInServer.Req r) throws Exception {
        String act = r.param("act");
        if ("get_result_image".equals(act) || "get_profile_image".equals(act)) {
            Map<String, Object> p = profile(String.valueOf(r.param("profile_id")));
            String label = p != null ? String.valueOf(p.get("name")) : String.valueOf(r.param("result_id"));
            r.send(200, "image/jpeg", mSrv.media().jpeg(obj("name", label), 240, 300, System.currentTimeMillis()));
            return;
        }
        Map<String, Object> env = r.bodyJson();
        String cmd = String.valueOf(env.get("cmd"));
        if (cmd.contains("profile")) {
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> p : profiles()) list.add(profileJson(p));
            r.json(200, obj("success", true, "cmd", cmd, "profiles", list, "data", obj("profiles", list)));
        } else {
            // Other commands are answered with success and their channel_id, but they change
            // nothing.
            r.json(200, obj("success", true, "cmd", cmd, "data", obj("channel_id", env.get("channel_id"))));
        }
    }
}
