/*
 * Stand-in server, test side: what the running NVR was asked to do, for tests that drive the app
 * and check that its calls reached the recorder (PTZ moves, presets, auto-cruising, talk-back).
 */
package standin.server;

import java.util.Map;

/** Read-only looks at the running stand-in NVR's state. */
public final class TestProbe {
    private TestProbe() {
    }

    /**
     * The PTZ state of a camera: "last_action" (the last action invoked and its body, e.g.
     * "start_move direction=zoom_in"), "position" (the preset gone to), "cruising"
     * (auto-cruising on); empty for a camera without PTZ.
     */
    public static Map<String, Object> ptz(String guid) {
        Map<String, Object> cam = StandInServer.get().mData.camera(guid);
        return cam == null ? Map.of() : Data.map(cam.get("ptz"));
    }

    /** Bytes of talk-back audio the camera received (uploads that ended). */
    public static int talkBackBytes(String guid) {
        return StandInServer.get().mMedia.mTalkBytes.getOrDefault(guid, 0);
    }

    /** Live streams of the camera opened so far. */
    public static int liveStreams(String guid) {
        return StandInServer.get().mMedia.mLiveOpened.getOrDefault(guid, 0);
    }

    /** Ends the camera's open live streams, as a recorder does when it loses the camera. */
    public static void dropLive(String guid) {
        StandInServer.get().mMedia.mLiveDrops.merge(guid, 1, Integer::sum);
    }
}
