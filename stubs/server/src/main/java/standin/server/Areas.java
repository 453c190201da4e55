/*
 * Stand-in for the recorder's management calls, one area at a time: views, e-map images, logs,
 * dashboard figures (loading, storage, disks, health), camera status, share links, rules,
 * push pairing and PTZ. Each answer is computed from Data and the request.
 */
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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

    @Override
    public boolean handle(StandInServer.Req r) throws Exception {
        return false;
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
