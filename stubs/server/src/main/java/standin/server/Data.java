/*
 * Stand-in for the recorder's own database: the state of the stand-in NVR, loaded from
 * nvr.json beside this class (server, users, cameras, views, e-maps, rules, storage, events).
 * Replies are built from this state and the request; nothing is canned.
 */
package standin.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/** The stand-in server's state, read from its data file. */
@SuppressWarnings("unchecked")
public class Data {

    /** Integers stay integers in and out, so the app's (Integer) casts hold. */
    public static final Gson GSON = new GsonBuilder().disableHtmlEscaping()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    final Map<String, Object> mRoot;
    final Map<String, Object> mServer;
    final List<Map<String, Object>> mCameras;
    final List<Map<String, Object>> mEvents = new ArrayList<>();
    /** When the data was loaded; event times count back from here. */
    final long mStartMs = System.currentTimeMillis();

    Data(Map<String, Object> root) {
        mRoot = root;
        mServer = map(root.get("server"));
        mCameras = list(root.get("cameras"));
        long logId = 1000;
        for (Map<String, Object> e : list(root.get("events"))) {
            Map<String, Object> ev = new LinkedHashMap<>(e);
            ev.put("time", mStartMs - num(e.get("ago_min")) * 60000L);
            ev.put("log_id", logId++);
            mEvents.add(ev);
        }
    }

    /** Loads the data file shipped beside this class. */
    static Data load() {
        try (InputStream in = Data.class.getResourceAsStream("nvr.json")) {
            Map<String, Object> root = GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
                    new TypeToken<Map<String, Object>>() { }.getType());
            return new Data(root);
        } catch (Exception e) {
            throw new IllegalStateException("cannot read nvr.json", e);
        }
    }

    String str(String key) {
        Object v = mServer.get(key);
        return v == null ? "" : String.valueOf(v);
    }

    TimeZone timeZone() {
        return TimeZone.getTimeZone(str("timezone_path"));
    }

    List<Map<String, Object>> list(String key) {
        return list(mRoot.get(key));
    }

    /** The user of this name, or null. */
    Map<String, Object> user(String name) {
        for (Map<String, Object> u : list("users")) {
            if (String.valueOf(u.get("name")).equalsIgnoreCase(name)) return u;
        }
        return null;
    }

    /** True when the sent password matches, sent plain or base64 encoded. */
    static boolean passwordMatches(Map<String, Object> user, String sent) {
        if (user == null || sent == null) return false;
        String pw = String.valueOf(user.get("password"));
        if (pw.equals(sent)) return true;
        try {
            return pw.equals(new String(Base64.getDecoder().decode(sent.trim()), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    static boolean isAdmin(Map<String, Object> user) {
        return user != null && Boolean.TRUE.equals(user.get("admin"));
    }

    /** The camera of this guid, or null. */
    Map<String, Object> camera(String guid) {
        for (Map<String, Object> c : mCameras) {
            if (String.valueOf(c.get("guid")).equalsIgnoreCase(guid)) return c;
        }
        return null;
    }

    int cameraIndex(String guid) {
        Map<String, Object> c = camera(guid);
        return c == null ? -1 : mCameras.indexOf(c);
    }

    /** [stream id, resolution code, fourcc, width, height] of a camera's stream, or its first. */
    static List<Object> stream(Map<String, Object> cam, int streamId) {
        List<Object> first = null;
        for (Object o : list(cam.get("streams"))) {
            List<Object> s = (List<Object>) o;
            if (first == null) first = s;
            if (num(s.get(0)) == streamId) return s;
        }
        return first;
    }

    /** Whether a camera records at time t (ms): schedule/manual always, alarm near its events. */
    boolean isRecordingAt(Map<String, Object> cam, long t) {
        String mode = String.valueOf(cam.get("recording"));
        if (mode.equals("schedule") || mode.equals("manual")) return true;
        if (mode.equals("alarm")) {
            int idx = mCameras.indexOf(cam);
            for (Map<String, Object> e : mEvents) {
                long et = num(e.get("time"));
                if (num(e.get("cam")) == idx && t >= et - 60000 && t <= et + 120000) return true;
            }
        }
        return false;
    }

    /** RecBlock type of a camera's recording: regular 0x04, alarm 0x01, manual 0x08. */
    static int recordingType(Map<String, Object> cam) {
        switch (String.valueOf(cam.get("recording"))) {
            case "alarm": return 0x01;
            case "manual": return 0x08;
            default: return 0x04;
        }
    }

    /** Recorded intervals [start, end] (ms) of a camera inside [from, to], earliest first. */
    List<long[]> recordings(Map<String, Object> cam, long from, long to) {
        List<long[]> out = new ArrayList<>();
        String mode = String.valueOf(cam.get("recording"));
        long since = mStartMs - 7L * 24 * 3600000;
        long now = System.currentTimeMillis();
        if (mode.equals("schedule") || mode.equals("manual")) {
            long s = Math.max(from, since), e = Math.min(to, now);
            if (s < e) out.add(new long[]{s, e});
        } else if (mode.equals("alarm")) {
            int idx = mCameras.indexOf(cam);
            for (Map<String, Object> ev : mEvents) {
                long et = num(ev.get("time"));
                long s = Math.max(from, et - 60000), e = Math.min(to, Math.min(now, et + 120000));
                if (num(ev.get("cam")) == idx && s < e) out.add(new long[]{s, e});
            }
        }
        out.sort((a, b) -> Long.compare(a[0], b[0]));
        return out;
    }

    /**
     * Alarm recordings [start, end] (ms) of a camera on top of its schedule inside [from, to]: a
     * minute before to two after each of its events that an enabled rule records on.
     */
    List<long[]> ruleRecordings(Map<String, Object> cam, long from, long to) {
        List<long[]> out = new ArrayList<>();
        long idx = mCameras.indexOf(cam), now = System.currentTimeMillis();
        for (Map<String, Object> rule : list(mRoot.get("rules"))) {
            if (!"recording".equals(rule.get("action")) || !Boolean.TRUE.equals(rule.get("enabled"))
                    || ((List<Object>) rule.get("cams")).stream().noneMatch(c -> num(c) == idx)) continue;
            synchronized (mEvents) {
                for (Map<String, Object> ev : mEvents) {
                    long et = num(ev.get("time"));
                    long s = Math.max(from, et - 60000), e = Math.min(to, Math.min(now, et + 120000));
                    if (num(ev.get("cam")) == idx && num(ev.get("id")) == num(rule.get("event")) && s < e) {
                        out.add(new long[]{s, e});
                    }
                }
            }
        }
        return out;
    }

    static Map<String, Object> map(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    static List<Map<String, Object>> list(Object o) {
        return o instanceof List ? (List<Map<String, Object>>) o : new ArrayList<>();
    }

    static long num(Object o) {
        if (o instanceof Number) return ((Number) o).longValue();
        try {
            String s = String.valueOf(o).trim();
            return s.startsWith("0x") ? Long.parseLong(s.substring(2), 16) : Long.parseLong(s);
        } catch (Exception e) {
            return 0;
        }
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(String.valueOf(kv[i]), kv[i + 1]);
        return m;
    }
}
