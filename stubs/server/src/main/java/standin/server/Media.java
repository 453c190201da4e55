/*
 * Stand-in for the recorder's media side: snapshots (a generated JPEG showing the camera's name
 * and the time; a recorded one as a one-frame playback stream), the live stream (getstream.cgi,
 * qlive.cgi), playback sessions and their stream
 * (qplay.cgi open/play/pause/seek/speed/live/timecontrol/close/get/searchfile/snapshot/announce),
 * talk-back upload (putaudiostream.cgi) and recording download (camera/recordingfile).
 *
 * Stream format, as the app's QVRStreamTask and QVRMediaFrameHeader read it: text line(s), then
 * frames of a 56-byte little-endian header (FCC[4], flags (1 = key), width, height, time ms (8),
 * OSD[24], reserved size, payload size) and the payload: reserved camera data (a fisheye camera's
 * mount type as one int) then Annex-B data (no real picture: the stand-in decoder draws a plain
 * picture of the header's size); with audio=1 a live stream adds G.711 frames (width and height
 * 0) of silence. A live stream starts with one text line; it ends when the client goes away or
 * the camera's live streams are dropped (TestProbe.dropLive).
 * a playback stream with two. A playback session opened with gop_mode=1 sends GOPs instead:
 * a 76-byte header (int LE, the layout of the media-jni stand-in: 0 video-only flag, 4 video
 * frame count, 8 audio frame count, 12 video FCC, 16 width, 20 height, 24 first frame time ms (8),
 * 32 last frame time ms (8), 40 frame rate, 44 0, 48 audio FCC, 52 sample rate, 56 bits per
 * sample, 60 channels, 64 0, 68 data length, 72 status 0 default/1 open later/2 end) followed by
 * its frames, each with its 56-byte header; a header all zero but status 2 ends it.
 */
package standin.server;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import static standin.server.Data.num;
import static standin.server.Data.obj;

/** Snapshots, live and playback streams, talk-back and downloads of the stand-in NVR. */
@SuppressWarnings("unchecked")
class Media implements StandInServer.Api {

    static final int FPS = 10;
    static final int GOP_FRAMES = 10;

    private final StandInServer mSrv;
    private final Data mData;
    final Map<String, Session> mSessions = new ConcurrentHashMap<>();
    private final AtomicInteger mNextSession = new AtomicInteger(1);
    private final Map<String, String> mTalkTokens = new ConcurrentHashMap<>();
    /** Talk-back bytes received per camera. */
    final Map<String, Integer> mTalkBytes = new ConcurrentHashMap<>();
    /** Live streams opened per camera, and how often its open live streams were dropped. */
    final Map<String, Integer> mLiveOpened = new ConcurrentHashMap<>(), mLiveDrops = new ConcurrentHashMap<>();

    /** One playback session: where it plays and how. */
    static class Session {
        Map<String, Object> cam;
        int stream;
        boolean gop;
        volatile long posMs;
        volatile long endMs;
        volatile int speed = 10;
        volatile int direction = 0;
        volatile boolean paused = true;
        volatile boolean closed;
    }

    Media(StandInServer srv) {
        mSrv = srv;
        mData = srv.mData;
        System.setProperty("java.awt.headless", "true");
    }

    @Override
    public boolean handle(StandInServer.Req r) throws Exception {
        switch (r.path) {
            case "/apis/getliveimage.cgi":
                if (!r.requireUser()) return true;
                snapshot(r, r.param("guid"), r.param("image_ts"));
                return true;
            case "/streaming/getstream.cgi":
            case "/apis/qlive.cgi":
                if (!r.requireUser()) return true;
                live(r);
                return true;
            case "/apis/qplay.cgi":
                if (!r.requireUser()) return true;
                qplay(r);
                return true;
            case "/apis/putaudiostream.cgi":
                if (!r.requireUser()) return true;
                talkBack(r);
                return true;
        }
        if (r.path.startsWith("/camera/recordingfile/")) {
            if (!r.requireUser()) return true;
            download(r);
            return true;
        }
        return false;
    }

    /** Time in ms from a request value that may be seconds or ms; 0 when absent. */
    static long ms(String v) {
        long t = num(v);
        return t > 0 && t < 100000000000L ? t * 1000 : t;
    }

    private void snapshot(StandInServer.Req r, String guid, String ts) throws IOException {
        Map<String, Object> cam = mData.camera(guid);
        if (cam == null) {
            r.json(404, obj("error_code", -1, "error_message", "no such channel"));
            return;
        }
        List<Object> s = Data.stream(cam, 0);
        int w = (int) num(s.get(3)), h = (int) num(s.get(4));
        if (r.param("width") != null && r.param("height") != null) {
            w = (int) num(r.param("width"));
            h = (int) num(r.param("height"));
        } else if (w > 1280) {
            h = h * 1280 / w;
            w = 1280;
        }
        long t = ts == null ? System.currentTimeMillis() : ms(ts);
        r.send(200, "image/jpeg", jpeg(cam, Math.max(16, w), Math.max(16, h), t));
    }

    /** A JPEG of the given size: the camera's colour, its name and the time. */
    byte[] jpeg(Map<String, Object> cam, int w, int h, long t) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        int idx = mData.mCameras.indexOf(cam);
        g.setColor(Color.getHSBColor((idx * 0.13f) % 1f, 0.55f, 0.55f));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.getHSBColor((idx * 0.13f) % 1f, 0.35f, 0.8f));
        for (int x = 0; x < w; x += Math.max(8, w / 8)) g.drawLine(x, 0, x, h);
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            f.setTimeZone(mData.timeZone());
            g.setColor(Color.WHITE);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, h / 12)));
            g.drawString(String.valueOf(cam.get("name")), w / 20, h / 4);
            g.drawString(f.format(new Date(t)), w / 20, h / 4 + Math.max(12, h / 10));
        } catch (Throwable noFonts) {
            // A machine without fonts still gets the picture, without text.
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    /** The live stream: one text line, then frames at FPS until the client goes away. */
    private void live(StandInServer.Req r) throws IOException, InterruptedException {
        Map<String, Object> cam = mData.camera(r.param("ch_sid") != null ? r.param("ch_sid") : r.param("guid"));
        if (cam == null || num(cam.get("status")) != 0) {
            r.json(503, obj("error_code", -1, "error_message", cam == null ? "no such channel" : "camera offline"));
            return;
        }
        int streamId = (int) num(r.param("stream_id"));
        if (r.param("resolution") != null) {
            for (Object o : (List<Object>) cam.get("streams")) {
                if (num(((List<Object>) o).get(1)) == num(r.param("resolution"))) streamId = (int) num(((List<Object>) o).get(0));
            }
        }
        List<Object> s = Data.stream(cam, streamId);
        String guid = String.valueOf(cam.get("guid"));
        int drops = mLiveDrops.getOrDefault(guid, 0);
        mLiveOpened.merge(guid, 1, Integer::sum);
        r.ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        r.ex.sendResponseHeaders(200, 0);
        OutputStream out = r.ex.getResponseBody();
        try {
            out.write(("0 live " + cam.get("guid") + " stream=" + s.get(0) + "\n").getBytes(StandardCharsets.US_ASCII));
            boolean audio = "1".equals(r.param("audio")) && Boolean.TRUE.equals(Data.map(cam.get("audio")).get("recording"));
            for (int n = 0; !mSrv.mClosed && drops == mLiveDrops.getOrDefault(guid, 0); n++) {
                long now = System.currentTimeMillis();
                out.write(frame(cam, s, now, n % GOP_FRAMES == 0));
                if (audio) out.write(audioFrame(now));
                out.flush();
                Thread.sleep(1000 / FPS);
            }
        } catch (IOException clientGone) {
            // the player closed the stream
        }
    }

    /** One frame: 56-byte header and an Annex-B payload naming the camera and time. */
    static byte[] frame(Map<String, Object> cam, List<Object> stream, long t, boolean key) {
        String fcc = String.valueOf(stream.get(2));
        boolean hevc = fcc.contains("265");
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        byte[] sc = {0, 0, 0, 1};
        if (key) {
            p.writeBytes(sc);
            p.writeBytes(hevc ? new byte[]{0x40, 0x01, 0x0c, 0x01} : new byte[]{0x67, 0x42, 0x00, 0x1f});
            p.writeBytes(sc);
            p.writeBytes(hevc ? new byte[]{0x42, 0x01, 0x01, 0x01} : new byte[]{0x68, (byte) 0xce, 0x3c, (byte) 0x80});
            if (hevc) {
                p.writeBytes(sc);
                p.writeBytes(new byte[]{0x44, 0x01, (byte) 0xc1, 0x72});
            }
        }
        p.writeBytes(sc);
        p.writeBytes(hevc ? new byte[]{(byte) (key ? 0x26 : 0x02), 0x01} : new byte[]{(byte) (key ? 0x65 : 0x41)});
        p.writeBytes((cam.get("name") + " " + t).getBytes(StandardCharsets.UTF_8));
        // A fisheye camera's frames start with 4 reserved bytes: its mount type (int LE).
        Map<String, Object> fish = Data.map(cam.get("fisheye"));
        int reserved = fish.isEmpty() ? 0 : 4;
        byte[] frameData = p.toByteArray();
        byte[] payload = new byte[reserved + frameData.length];
        if (reserved > 0) ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN).putInt((int) num(fish.get("mount")));
        System.arraycopy(frameData, 0, payload, reserved, frameData.length);
        ByteBuffer b = ByteBuffer.allocate(56 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put(fourcc(fcc));
        b.putInt(key ? 1 : 0);
        b.putInt((int) num(stream.get(3)));
        b.putInt((int) num(stream.get(4)));
        b.putLong(t);
        byte[] osd = new byte[24];
        byte[] name = String.valueOf(cam.get("name")).getBytes(StandardCharsets.UTF_8);
        System.arraycopy(name, 0, osd, 0, Math.min(23, name.length));
        b.put(osd);
        b.putInt(reserved);
        b.putInt(payload.length);
        b.put(payload);
        return b.array();
    }

    /** 100 ms of G.711 A-law silence at 8 kHz: an audio frame (width and height 0). */
    static byte[] audioFrame(long t) {
        int size = 8000 / FPS;
        ByteBuffer b = ByteBuffer.allocate(56 + size).order(ByteOrder.LITTLE_ENDIAN);
        b.put(fourcc("G711")).putInt(1).putInt(0).putInt(0).putLong(t).put(new byte[24]).putInt(0).putInt(size);
        for (int i = 0; i < size; i++) b.put((byte) 0xD5);
        return b.array();
    }

    static byte[] fourcc(String s) {
        byte[] out = new byte[4];
        byte[] in = s.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(in, 0, out, 0, Math.min(4, in.length));
        return out;
    }

    /** One GOP: 76-byte header and its frames; null frames make the end-of-stream header. */
    static byte[] gop(Map<String, Object> cam, List<Object> stream, List<byte[]> frames, long start, long end) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (frames != null) for (byte[] f : frames) body.writeBytes(f);
        ByteBuffer b = ByteBuffer.allocate(76).order(ByteOrder.LITTLE_ENDIAN);
        if (frames != null) {
            b.putInt(1);
            b.putInt(frames.size());
            b.putInt(0);
            b.put(fourcc(String.valueOf(stream.get(2))));
            b.putInt((int) num(stream.get(3)));
            b.putInt((int) num(stream.get(4)));
            b.putLong(start);
            b.putLong(end);
            b.putInt(FPS);
            b.putInt(0);
            b.put(new byte[4]);
            b.putInt(0).putInt(0).putInt(0);
            b.putInt(0);
            b.putInt(body.size());
            b.putInt(0);
        } else {
            b.position(72);
            b.putInt(2);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(b.array());
        out.writeBytes(body.toByteArray());
        return out.toByteArray();
    }

    /** apis/qplay.cgi: the playback session and its commands. */
    private void qplay(StandInServer.Req r) throws Exception {
        String cmd = String.valueOf(r.param("cmd"));
        if (cmd.equals("open")) {
            Map<String, Object> cam = mData.camera(r.param("ch_sid"));
            if (cam == null) {
                r.send(200, "text/plain", "-1\nno such channel\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Session s = new Session();
            s.cam = cam;
            s.stream = (int) num(r.param("stream"));
            s.gop = num(r.param("gop_mode")) == 1;
            s.direction = (int) num(r.param("direction"));
            s.posMs = ms(r.param("start_time"));
            s.endMs = r.param("end_time") != null ? ms(r.param("end_time")) : 0;
            if (mData.recordings(cam, s.posMs, s.endMs > 0 ? s.endMs : System.currentTimeMillis()).isEmpty()) {
                r.send(200, "text/plain", "-1\nno recording from this time\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String id = "pb" + mNextSession.getAndIncrement();
            mSessions.put(id, s);
            r.send(200, "text/plain", ("0\n" + id + "\n").getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (cmd.equals("snapshot") || cmd.equals("announce")) {
            recordedPicture(r, mData.camera(r.param("ch_sid")), ms(r.param("start_time")));
            return;
        }
        if (cmd.equals("searchfile")) {
            searchFile(r);
            return;
        }
        Session s = mSessions.get(String.valueOf(r.param("session")));
        if (s == null) {
            r.send(200, "text/plain", "-1\nno such session\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        switch (cmd) {
            case "get":
                playbackStream(r, s);
                return;
            case "play": s.paused = false; break;
            case "pause": s.paused = true; break;
            case "seek": s.posMs = ms(r.param("seek_time")); break;
            case "speed": s.speed = (int) Math.max(1, Math.abs(num(r.param("speed")))); break; // tenths: 10 is 1.0X
            case "live": s.posMs = System.currentTimeMillis(); s.paused = false; break;
            case "next_frame": s.paused = true; s.posMs += 1000 / FPS; break;
            case "prev_frame": s.paused = true; s.posMs -= 1000 / FPS; break;
            case "timecontrol": break;
            case "close": s.closed = true; mSessions.remove(r.param("session")); break;
            default:
                r.send(200, "text/plain", ("-1\nunknown cmd " + cmd + "\n").getBytes(StandardCharsets.UTF_8));
                return;
        }
        r.send(200, "text/plain", "0\n".getBytes(StandardCharsets.UTF_8));
    }

    /** Recorded files of a channel from start_time: one per recorded interval. */
    private void searchFile(StandInServer.Req r) throws IOException {
        Map<String, Object> cam = mData.camera(r.param("ch_sid"));
        List<Object> files = new ArrayList<>();
        if (cam != null) {
            long from = ms(r.param("start_time"));
            long to = r.param("end_time") != null ? ms(r.param("end_time")) : from + 24L * 3600000;
            for (long[] rec : mData.recordings(cam, from, to)) {
                files.add(obj("start_time", rec[0] / 1000, "end_time", rec[1] / 1000,
                        "recording_type", Data.recordingType(cam), "stream", num(r.param("stream")),
                        "file_name", cam.get("guid") + "_" + rec[0] / 1000 + ".mp4",
                        "size", (rec[1] - rec[0]) / 1000 * 64 * 1024));
            }
        }
        r.json(200, obj("return", "0", "list", files));
    }

    /**
     * A recorded picture (qplay snapshot/announce), sent as the playback stream is read: two text
     * lines, the key frame of the main stream at that time and the end header.
     */
    private void recordedPicture(StandInServer.Req r, Map<String, Object> cam, long t) throws IOException {
        if (cam == null || mData.recordings(cam, t, t + 1).isEmpty()) {
            r.send(200, "text/plain", "-1\nno recording at this time\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(("0 picture " + cam.get("guid") + "\ntime=" + t + "\n").getBytes(StandardCharsets.US_ASCII));
        out.writeBytes(frame(cam, Data.stream(cam, 0), t, true));
        out.writeBytes(new byte[56]);
        r.send(200, "application/octet-stream", out.toByteArray());
    }

    /** The playback stream: two text lines, then frames (or GOPs) from the session's position. */
    private void playbackStream(StandInServer.Req r, Session s) throws IOException, InterruptedException {
        List<Object> st = Data.stream(s.cam, s.stream);
        r.ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        r.ex.sendResponseHeaders(200, 0);
        OutputStream out = r.ex.getResponseBody();
        try {
            out.write(("0 playback " + s.cam.get("guid") + "\nsession=" + r.param("session") + "\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            int n = 0;
            List<byte[]> gop = new ArrayList<>();
            long gopStart = 0;
            while (!s.closed && !mSrv.mClosed) {
                long end = s.endMs > 0 ? s.endMs : System.currentTimeMillis();
                if (s.posMs >= end || s.posMs <= 0) break;
                if (s.paused) {
                    Thread.sleep(50);
                    continue;
                }
                if (!mData.isRecordingAt(s.cam, s.posMs) && s.direction >= 0 && s.speed > 0) {
                    // Skip a gap to the next recording, or end when there is none.
                    List<long[]> next = mData.recordings(s.cam, s.posMs, end);
                    if (next.isEmpty()) break;
                    s.posMs = next.get(0)[0];
                    n = 0;
                }
                long t = s.posMs;
                boolean key = n % GOP_FRAMES == 0;
                byte[] f = frame(s.cam, st, t, key);
                if (s.gop) {
                    if (key && !gop.isEmpty()) {
                        out.write(gop(s.cam, st, gop, gopStart, t));
                        gop.clear();
                    }
                    if (gop.isEmpty()) gopStart = t;
                    gop.add(f);
                } else {
                    out.write(f);
                }
                out.flush();
                n++;
                s.posMs = t + (s.direction < 0 ? -1 : 1) * 1000L / FPS;
                // GOP mode (export) sends as fast as it can; frame mode keeps the play speed.
                if (!s.gop) Thread.sleep(Math.max(1, 1000 * 10 / FPS / s.speed));
            }
            if (s.gop) {
                if (!gop.isEmpty()) out.write(gop(s.cam, st, gop, gopStart, s.posMs));
                out.write(gop(s.cam, st, null, 0, 0));
            } else {
                out.write(new byte[56]);
            }
            out.flush();
        } catch (IOException clientGone) {
            // the player closed the stream
        }
    }

    /** Talk-back: a token, then audio uploads with that token. */
    private void talkBack(StandInServer.Req r) throws IOException {
        Map<String, Object> cam = mData.camera(r.param("guid"));
        if (cam == null || !Boolean.TRUE.equals(Data.map(cam.get("audio")).get("out"))) {
            r.json(200, obj("error_code", -1, "error_message", "no audio output on this channel"));
            return;
        }
        if (r.param("token") == null) {
            String token = mSrv.newSid();
            mTalkTokens.put(token, String.valueOf(cam.get("guid")));
            r.json(200, obj("error_code", 0, "token", token));
        } else if (String.valueOf(cam.get("guid")).equals(mTalkTokens.get(r.param("token")))) {
            mTalkBytes.merge(String.valueOf(cam.get("guid")), r.body.length, Integer::sum);
            r.json(200, obj("error_code", 0, "received", r.body.length));
        } else {
            r.json(200, obj("error_code", -1, "error_message", "token is not valid"));
        }
    }

    /** A recording as an MP4 file, or error 0xB1000004 when the range holds none. */
    private void download(StandInServer.Req r) throws IOException {
        String[] parts = r.path.split("/");
        Map<String, Object> cam = parts.length > 3 ? mData.camera(parts[3]) : null;
        long from = ms(r.param("start_time")), to = ms(r.param("end_time"));
        if (cam == null || mData.recordings(cam, from, to).isEmpty()) {
            r.json(200, obj("error_code", "0xB1000004", "error_message", "No recordings found"));
            return;
        }
        r.ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + cam.get("guid") + ".mp4\"");
        r.send(200, "video/mp4", Mp4.of(jpeg(cam, 640, 360, from), Math.max(1000, to - from)));
    }
}
