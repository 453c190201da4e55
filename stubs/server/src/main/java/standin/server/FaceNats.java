/*
 * Stand-in for the recorder's face recognition service on its NATS bus: connected to a real
 * nats-server (started by the run or test that needs it, with the data file's nats_token), it
 * answers "show.subject" with one face recognition service per camera that has face events, and
 * publishes a face result on the service's event subject, and its box on the live subject, every
 * event_push_seconds, naming the data file's face profiles in turn. It recognises nothing.
 */
package standin.server;

import io.nats.client.Connection;
import io.nats.client.Dispatcher;
import io.nats.client.Nats;
import io.nats.client.Options;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import static standin.server.Data.num;
import static standin.server.Data.obj;

/** The face service of the stand-in NVR on NATS. */
class FaceNats {

    private final Data mData;
    private final Connection mNats;
    private final ScheduledExecutorService mTimer = Executors.newSingleThreadScheduledExecutor(
            r -> StandInServer.daemon(r, "standin-face-nats"));
    private int mCount = 0;

    /** Connects to the nats-server at url with the data file's token and starts serving. */
    FaceNats(Data data, String url) throws Exception {
        mData = data;
        mNats = Nats.connect(new Options.Builder().server(url).token(data.str("nats_token").toCharArray())
                .connectionTimeout(Duration.ofSeconds(5)).build());
        Dispatcher d = mNats.createDispatcher(msg -> {
            if (msg.getReplyTo() != null) {
                mNats.publish(msg.getReplyTo(), Data.GSON.toJson(obj("iva_info_list", services())).getBytes(StandardCharsets.UTF_8));
            }
        });
        d.subscribe("show.subject");
        long every = Math.max(5, num(data.mServer.get("event_push_seconds")));
        mTimer.scheduleAtFixedRate(this::publishFace, every, every, TimeUnit.SECONDS);
    }

    /** One face recognition service per camera that has face events: "a.FaceRecognition.p1.s<index>". */
    List<Object> services() {
        Map<Long, Object> out = new LinkedHashMap<>();
        for (Map<String, Object> ev : new ArrayList<>(mData.mEvents)) {
            if (num(ev.get("id")) != Ai.FACE_EVENT) continue;
            long idx = num(ev.get("cam"));
            out.put(idx, obj("subj_name", "a.FaceRecognition.p1.s" + idx, "type", "FaceRecognition",
                    "channel_guid", mData.mCameras.get((int) idx).get("guid"),
                    "data", obj("app_name", "FaceRecognition", "ai_service_name", "Face recognition",
                            "app_display_name", "Face recognition", "version", mData.str("fw_version"),
                            "address", "", "hardware_info", mData.str("model"), "status", "enable")));
        }
        return new ArrayList<>(out.values());
    }

    /** Publishes each service's next face result on its event subject, and the face's box on its live one. */
    void publishFace() {
        try {
            List<Map<String, Object>> profiles = mData.list("face_profiles");
            if (profiles.isEmpty()) return;
            for (Object o : services()) {
                Map<String, Object> svc = Data.map(o);
                Map<String, Object> p = profiles.get(mCount % profiles.size());
                String serviceId = String.valueOf(svc.get("subj_name")).split("\\.")[3];
                Map<String, Object> result = obj("result_id", "live" + (mCount++), "channel_sid", svc.get("channel_guid"),
                        "registered", true, "profile_id", p.get("id"), "profile_name", p.get("name"),
                        "profile_key", p.get("id"), "time", System.currentTimeMillis(), "tracking_num", mCount,
                        "alive_time", 2, "rect", List.of(obj("x", 0.40, "y", 0.25), obj("x", 0.60, "y", 0.25),
                                obj("x", 0.60, "y", 0.55), obj("x", 0.40, "y", 0.55)));
                mNats.publish("task.p1.event." + serviceId, Data.GSON.toJson(result).getBytes(StandardCharsets.UTF_8));
                // A live frame carries the box for the overlay; the result itself is the event.
                result.remove("result_id");
                mNats.publish("task.p1.live." + serviceId, Data.GSON.toJson(result).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void close() {
        mTimer.shutdownNow();
        try {
            mNats.close();
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }
}
