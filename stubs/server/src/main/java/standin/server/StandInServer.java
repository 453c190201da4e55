/*
 * Stand-in for the surveillance server (NVR) the app talks to; no real one can be had here.
 * It commands no cameras: it answers the HTTP calls and the "pangu" websocket the app makes, as
 * the app's own code builds and parses them, from the state in nvr.json (see Data). Licence
 * activation always refuses. One port on 127.0.0.1 carries both HTTP (JDK HttpServer) and the
 * websocket (Java-WebSocket): a small front door looks at each connection's request head and
 * hands it to the one or the other. The same port number answers the LAN search over UDP
 * (udpPort()). startCenter(port) adds a Center managing this NVR (Center); it also answers HTTPS and
 * its websocket over TLS on centerSslPort() (a self-signed key made at start with the JDK's
 * keytool, kept for the run); sslPort() opens the same for the NVR. connectNats(url) puts its face service on a nats-server (FaceNats).
 *
 * Run by hand: see main(). Tests: int port = StandInServer.start(0); ... StandInServer.stop();
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** The stand-in NVR: start(port), stop(), and the login/session calls. */
public class StandInServer {

    /** One handler per area; each returns false for a path it does not own. */
    interface Api {
        boolean handle(Req r) throws Exception;
    }

    static volatile StandInServer sInstance;
    static volatile StandInServer sCenter;

    final Data mData;
    /** sid -> user name of every live session. */
    final Map<String, String> mSessions = new ConcurrentHashMap<>();
    /** remember-me token -> user name. */
    final Map<String, String> mQtokens = new ConcurrentHashMap<>();
    /** security-login session id -> {user name, approve code, start time (ms)}. */
    final Map<String, Object[]> mSecurityLogins = new ConcurrentHashMap<>();
    private final SecureRandom mRandom = new SecureRandom();
    private HttpServer mHttp;
    private Pangu mPangu;
    private ServerSocket mFront;
    /** The Center's TLS front door; an NVR's once sslPort() opened it, else null. */
    private ServerSocket mTlsFront;
    private static SSLContext sTls;
    private DatagramSocket mUdp;
    private final Api[] mApis;
    final Media mMedia;
    private final Areas mAreas;
    /** Set when this server is a Center. */
    final Center mCenter;
    volatile boolean mClosed;
    private FaceNats mFaceNats;

    /** An NVR (nvr == null) or a Center managing that NVR. */
    StandInServer(Data data, StandInServer nvr) {
        mData = data;
        mMedia = new Media(this);
        mAreas = new Areas(this);
        mCenter = nvr == null ? null : new Center(this, nvr);
        mApis = mCenter != null ? new Api[]{mCenter} : new Api[]{this::handleLogin, mMedia, mAreas, new Ai(this)};
    }

    /** Starts the NVR on 127.0.0.1 at port (0 = a free port) and returns the bound port. */
    public static synchronized int start(int port) throws IOException {
        if (sInstance != null) stop();
        StandInServer s = new StandInServer(Data.load(), null);
        s.open(port);
        sInstance = s;
        return s.mFront.getLocalPort();
    }

    /**
     * Starts a Center on 127.0.0.1 at port (0 = a free port) managing the running NVR (started on
     * a free port first when none runs) and returns the Center's port.
     */
    public static synchronized int startCenter(int port) throws IOException {
        if (sInstance == null) start(0);
        if (sCenter != null) sCenter.close();
        StandInServer c = new StandInServer(Data.load(), sInstance);
        c.open(port);
        sCenter = c;
        return c.mFront.getLocalPort();
    }

    /** The port the running Center answers HTTPS (and its websocket over TLS) on. */
    public static int centerSslPort() {
        return sCenter.mTlsFront.getLocalPort();
    }

    /** The port the running NVR answers HTTPS on (with the Center's self-signed key), opened on the first call. */
    public static synchronized int sslPort() throws IOException {
        StandInServer s = sInstance;
        if (s.mTlsFront == null) {
            s.mTlsFront = tls().getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress());
            daemon(() -> s.acceptLoop(s.mTlsFront), "standin-tls").start();
        }
        return s.mTlsFront.getLocalPort();
    }

    /** Pushes one realtime event to the connected apps now (the timer does so every event_push_seconds). */
    public static void pushEvent() {
        sInstance.mPangu.pushRealtimeEvent();
    }

    /** The running Center's access tokens reach their expiry now (their refresh tokens stay usable). */
    public static void expireCenterTokens() {
        sCenter.mCenter.expireTokens();
    }

    /** Publishes one face result of each face service on NATS now (the timer does so every event_push_seconds). */
    public static void pushFace() {
        sInstance.mFaceNats.publishFace();
    }

    /** Stops the running NVR and Center, if any. */
    public static synchronized void stop() {
        if (sCenter != null) sCenter.close();
        sCenter = null;
        if (sInstance != null) sInstance.close();
        sInstance = null;
    }

    /**
     * Serves the NVR's face recognition service on the nats-server at url (e.g.
     * "nats://127.0.0.1:4222", started with the data file's nats_token), until stop().
     */
    public static synchronized void connectNats(String url) throws Exception {
        if (sInstance == null) throw new IllegalStateException("start the NVR first");
        if (sInstance.mFaceNats != null) sInstance.mFaceNats.close();
        sInstance.mFaceNats = new FaceNats(sInstance.mData, url);
    }

    private void close() {
        mClosed = true;
        if (mFaceNats != null) mFaceNats.close();
        try { mFront.close(); } catch (IOException ignored) { }
        try { if (mTlsFront != null) mTlsFront.close(); } catch (IOException ignored) { }
        mUdp.close();
        mHttp.stop(0);
        try { mPangu.stop(500); } catch (Exception ignored) { }
    }

    /** The port the server answers on. */
    int port() {
        return mFront.getLocalPort();
    }

    Pangu pangu() {
        return mPangu;
    }

    Media media() {
        return mMedia;
    }

    Areas areas() {
        return mAreas;
    }

    /** The running server (tests read its state). */
    public static StandInServer get() {
        return sInstance;
    }

    /**
     * Runs the server until killed. Arguments: the NVR's port (default 8080), optionally the port
     * of a Center that manages it ("-" for none), and a nats-server URL for the face service.
     */
    public static void main(String[] args) throws Exception {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("stand-in NVR listening on 127.0.0.1:" + port);
        if (args.length > 1 && !args[1].equals("-")) {
            System.out.println("stand-in Center listening on 127.0.0.1:" + startCenter(Integer.parseInt(args[1]))
                    + ", HTTPS on " + centerSslPort());
        }
        if (args.length > 2) {
            connectNats(args[2]);
            System.out.println("face service on " + args[2]);
        }
        Thread.currentThread().join();
    }

    private void open(int port) throws IOException {
        InetAddress lo = InetAddress.getLoopbackAddress();
        mHttp = HttpServer.create(new InetSocketAddress(lo, 0), 50);
        mHttp.createContext("/", this::dispatch);
        mHttp.setExecutor(Executors.newCachedThreadPool(r -> daemon(r, "standin-http")));
        mHttp.start();
        mPangu = new Pangu(this, new InetSocketAddress(lo, 0));
        mPangu.startAndWait();
        mFront = new ServerSocket();
        mFront.setReuseAddress(true);
        mFront.bind(new InetSocketAddress(lo, port));
        daemon(() -> acceptLoop(mFront), "standin-front").start();
        if (mCenter != null) {
            mTlsFront = tls().getServerSocketFactory().createServerSocket(0, 50, lo);
            daemon(() -> acceptLoop(mTlsFront), "standin-tls").start();
        }
        // LAN search: UDP on the same port number when free, else on a free one (udpPort()).
        try {
            mUdp = new DatagramSocket(new InetSocketAddress(lo, mFront.getLocalPort()));
        } catch (IOException e) {
            mUdp = new DatagramSocket(new InetSocketAddress(lo, 0));
        }
        if (mCenter == null) daemon(this::answerSearches, "standin-udp").start();
    }

    /** The UDP port the LAN search is answered on. */
    public static int udpPort() {
        return sInstance == null ? -1 : sInstance.mUdp.getLocalPort();
    }

    /**
     * Answers each LAN search datagram ("NASD", version 1, command 0x01) with this server's
     * name, model and port: "NASD", 1, 0x81, MAC (6 bytes), 2 zero bytes, payload length (2 bytes,
     * big endian), then "key=value" lines.
     */
    private void answerSearches() {
        byte[] buf = new byte[2048];
        while (!mUdp.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                mUdp.receive(in);
                if (in.getLength() < 16 || buf[0] != 'N' || buf[1] != 'A' || buf[2] != 'S' || buf[3] != 'D'
                        || buf[4] != 1 || buf[5] != 0x01) {
                    continue;
                }
                String fields = "name=" + mData.str("name") + "\nmodel=" + mData.str("model")
                        + "\ndisplay_model=" + mData.str("display_model") + "\nfw_version=" + mData.str("os_ver")
                        + "\nport=" + port() + "\nssl_port=" + port() + "\nssl=0\ntype=nas\n";
                byte[] payload = fields.getBytes(StandardCharsets.UTF_8);
                byte[] out = new byte[16 + payload.length];
                System.arraycopy(new byte[]{'N', 'A', 'S', 'D', 1, (byte) 0x81}, 0, out, 0, 6);
                String[] mac = mData.str("mac").split(":");
                for (int i = 0; i < 6 && i < mac.length; i++) out[6 + i] = (byte) Integer.parseInt(mac[i], 16);
                out[14] = (byte) (payload.length >> 8);
                out[15] = (byte) payload.length;
                System.arraycopy(payload, 0, out, 16, payload.length);
                mUdp.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
            } catch (IOException e) {
                if (mUdp.isClosed()) return;
            }
        }
    }

    static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    /**
     * The TLS context of the Center's HTTPS port: a self-signed RSA key for 127.0.0.1, made once
     * per run by the JDK's keytool into a temporary PKCS12 file.
     */
    private static synchronized SSLContext tls() throws IOException {
        if (sTls != null) return sTls;
        Path dir = Files.createTempDirectory("standin-tls");
        Path store = dir.resolve("center.p12");
        char[] pass = "standin".toCharArray();
        try {
            Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "center", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", store.toString(), "-storepass", "standin", "-keypass", "standin")
                    .redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(store)) {
                ks.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            sTls = ctx;
            return ctx;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("no TLS key for the Center", e);
        } finally {
            Files.deleteIfExists(store);
            Files.deleteIfExists(dir);
        }
    }

    /** Hands each connection to the websocket server or the HTTP server by its request head. */
    private void acceptLoop(ServerSocket front) {
        while (!front.isClosed()) {
            try {
                Socket c = front.accept();
                daemon(() -> route(c), "standin-conn").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void route(Socket client) {
        try {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int b;
            while (head.size() < 65536 && (b = in.read()) != -1) {
                head.write(b);
                if (b == '\n' && head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) break;
            }
            String text = head.toString(StandardCharsets.ISO_8859_1).toLowerCase(Locale.ROOT);
            int target = text.contains("upgrade: websocket") ? mPangu.getPort() : mHttp.getAddress().getPort();
            Socket up = new Socket(InetAddress.getLoopbackAddress(), target);
            up.getOutputStream().write(head.toByteArray());
            up.getOutputStream().flush();
            daemon(() -> pump(up, client), "standin-pump").start();
            pump(client, up);
        } catch (IOException e) {
            try { client.close(); } catch (IOException ignored) { }
        }
    }

    private static void pump(Socket from, Socket to) {
        byte[] buf = new byte[65536];
        try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
        } finally {
            try { from.close(); } catch (IOException ignored) { }
            try { to.close(); } catch (IOException ignored) { }
        }
    }

    private void dispatch(HttpExchange ex) throws IOException {
        Req r = new Req(this, ex);
        try {
            for (Api api : mApis) {
                if (api.handle(r)) return;
            }
            r.json(404, Data.obj("error_code", 404, "error_message", "no such call: " + r.path));
        } catch (Exception e) {
            e.printStackTrace();
            try { r.json(500, Data.obj("error_code", 500, "error_message", String.valueOf(e))); } catch (Exception ignored) { }
        } finally {
            ex.close();
        }
    }

    /** A new random session id. */
    String newSid() {
        byte[] b = new byte[12];
        mRandom.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /** The user of a live session id, or null. */
    Map<String, Object> userOfSid(String sid) {
        String name = sid == null ? null : mSessions.get(sid);
        return name == null ? null : mData.user(name);
    }

    /** qvrentry, the QTS login/logout, check_sid, domain list, QID and licence activation. */
    private boolean handleLogin(Req r) throws Exception {
        switch (r.path) {
            case "/qvrentry":
                r.json(200, qvrEntry());
                return true;
            case "/cgi-bin/authLogin.cgi":
                r.xml(authLogin(r));
                return true;
            case "/cgi-bin/authLogout.cgi":
                if (r.sid() != null) mSessions.remove(r.sid());
                r.xml("<QDocRoot version=\"1.0\"><authLogout><![CDATA[1]]></authLogout></QDocRoot>");
                return true;
            case "/cgi-bin/userConfig.cgi":
                r.xml("<QDocRoot version=\"1.0\"><authPassed><![CDATA[" + (r.user() != null ? 1 : 0)
                        + "]]></authPassed></QDocRoot>");
                return true;
            case "/cgi-bin/filemanager/utilRequest.cgi":
                if (!r.requireUser()) return true;
                r.json(200, Data.obj("status", 1, "success", "true", "hostname", mData.str("name"),
                        "host_list", java.util.List.of(mData.str("name")), "ip_list", java.util.List.of("127.0.0.1")));
                return true;
            case "/cgi-bin/qid/qidRequest.cgi":
                // the QID the user signed in with on the server (data file "qid"), "" when none
                r.xml("<QDocRoot version=\"1.0\"><authPassed><![CDATA[" + (r.user() != null ? 1 : 0)
                        + "]]></authPassed><qid><![CDATA[" + (r.user() != null && r.user().get("qid") != null ? r.user().get("qid") : "")
                        + "]]></qid><result><![CDATA[0]]></result></QDocRoot>");
                return true;
            case "/cgi-bin/qid/qlicenseRequest.cgi":
                // The stand-in never activates a licence.
                r.json(200, Data.obj("code", -1, "message", "licence activation is not available on this server"));
                return true;
        }
        if (r.path.endsWith("/apis/user.cgi") && "check_sid".equals(r.param("act"))) {
            Map<String, Object> u = r.user();
            if (u == null) {
                r.json(401, Data.obj("valid", false, "success", false, "error_code", -1778384875, "error_message", "session is not valid"));
            } else {
                r.json(200, Data.obj("valid", true, "success", true, "error_code", 0, "user", u.get("name"),
                        "is_admin", Data.isAdmin(u)));
            }
            return true;
        }
        return false;
    }

    /** The public entry document the app reads before login. */
    Map<String, Object> qvrEntry() {
        return Data.obj("os", mData.str("os"), "os_ver", mData.str("os_ver"), "os_num", mData.str("os_num"),
                "fw_display_name", mData.str("fw_display_name"), "fw_web_ui_prefix", mData.str("fw_web_ui_prefix"),
                "fw_version", mData.str("fw_version"), "fw_build_date", mData.str("fw_build_date"),
                "server_model", mData.str("model"), "server_name", mData.str("name"));
    }

    /** cgi-bin/authLogin.cgi: password login, two-step verification, sid and qtoken checks. */
    private String authLogin(Req r) {
        String userName = r.param("user");
        if (userName == null || userName.isEmpty()) {
            // sid check only
            Map<String, Object> u = userOfSid(r.param("sid"));
            return authXml(u != null, r.param("sid"), u, "");
        }
        Map<String, Object> u = mData.user(userName);
        // a user with security login and the "passwordless" flag may send no password: the security login is then the check
        Map<String, Object> security = Data.map(u == null ? null : u.get("security_login"));
        boolean passwordless = u != null && Boolean.TRUE.equals(u.get("passwordless")) && !security.isEmpty();
        if ("1".equals(r.param("probe_user"))) {
            // asked before a login without password: does the user sign in without one, and by which types
            return "<QDocRoot version=\"1.0\"><passwordless><![CDATA[" + (passwordless ? 1 : 0) + "]]></passwordless>"
                    + (passwordless ? securityTypes(security) : "") + "</QDocRoot>";
        }
        boolean byToken = r.param("qtoken") != null && userName.equalsIgnoreCase(mQtokens.get(r.param("qtoken")));
        boolean noPassword = passwordless && (r.param("pwd") == null || r.param("pwd").isEmpty());
        if (u == null || (!byToken && !noPassword && !Data.passwordMatches(u, r.param("pwd")))) {
            return authXml(false, null, null, "<errorValue><![CDATA[-1]]></errorValue>");
        }
        if (!security.isEmpty() && !byToken) {
            if (r.param("security_login") != null) {
                return securityLogin(r, u, security);
            }
            // the second factor is a security-login session the other device approved
            Object[] approved = r.param("security_code") == null ? null : mSecurityLogins.get(r.param("security_code"));
            if (approved == null || !approved[0].equals(u.get("name")) || securityState(approved, security)[0] != 1) {
                return authXml(false, null, null, "<need_2sv><![CDATA[1]]></need_2sv>" + securityTypes(security));
            }
            mSecurityLogins.remove(r.param("security_code"));
        }
        Map<String, Object> twoStep = Data.map(u.get("two_step"));
        if (!twoStep.isEmpty() && !byToken) {
            String extra = "<lost_phone><![CDATA[" + Data.num(twoStep.get("lost_phone")) + "]]></lost_phone>"
                    + "<emergency_try_count><![CDATA[0]]></emergency_try_count>"
                    + "<emergency_try_limit><![CDATA[5]]></emergency_try_limit>";
            if ("1".equals(r.param("send_mail"))) {
                return authXml(false, null, null, "<need_2sv><![CDATA[1]]></need_2sv><send_result><![CDATA[1]]></send_result>" + extra);
            }
            if ("1".equals(r.param("get_question"))) {
                return authXml(false, null, null, "<need_2sv><![CDATA[1]]></need_2sv>"
                        + "<security_question_no><![CDATA[4]]></security_question_no>"
                        + "<security_question_text><![CDATA[" + twoStep.get("question") + "]]></security_question_text>" + extra);
            }
            String code = r.param("security_code");
            String answer = r.param("security_answer");
            boolean passed = (code != null && code.trim().equals(String.valueOf(twoStep.get("code"))))
                    || (answer != null && answer.trim().equalsIgnoreCase(String.valueOf(twoStep.get("answer"))));
            if (!passed) {
                String err = (code != null || answer != null) ? "<errorValue><![CDATA[-2]]></errorValue>" : "";
                return authXml(false, null, null, "<need_2sv><![CDATA[1]]></need_2sv>" + err + extra);
            }
        }
        String sid = newSid();
        mSessions.put(sid, String.valueOf(u.get("name")));
        String extra = "";
        if ("1".equals(r.param("remme"))) {
            String token = newSid();
            mQtokens.put(token, String.valueOf(u.get("name")));
            extra = "<qtoken><![CDATA[" + token + "]]></qtoken>";
        }
        return authXml(true, sid, u, extra);
    }

    /**
     * authLogin.cgi security_login=start|check|cancel for a user who signs in by approval on another
     * device (data "security_login"): start opens a security-login session with an approve code to
     * show, which the other device approves approve_after_seconds later; check answers its state
     * (auth_pass 0 waiting, 1 approved; error_code 1 once timeout_seconds ran out); cancel ends it.
     */
    private String securityLogin(Req r, Map<String, Object> u, Map<String, Object> security) {
        String step = r.param("security_login");
        String session = "start".equals(step) ? newSid() : String.valueOf(r.param("session"));
        Object[] login;
        if ("start".equals(step)) {
            login = new Object[]{u.get("name"), String.format("%02d", mRandom.nextInt(100)), System.currentTimeMillis()};
            mSecurityLogins.put(session, login);
        } else {
            login = mSecurityLogins.get(session);
            if (login == null || !login[0].equals(u.get("name"))) {
                return "<QDocRoot version=\"1.0\"><error_code><![CDATA[1]]></error_code></QDocRoot>";
            }
            if ("cancel".equals(step)) mSecurityLogins.remove(session);
        }
        long[] state = securityState(login, security);
        return "<QDocRoot version=\"1.0\"><session><![CDATA[" + session + "]]></session>"
                + "<verify_code><![CDATA[" + login[1] + "]]></verify_code>"
                + "<remain><![CDATA[" + state[1] + "]]></remain>"
                + "<auth_pass><![CDATA[" + state[0] + "]]></auth_pass>"
                + "<error_code><![CDATA[" + (state[1] <= 0 && state[0] != 1 ? 1 : 0) + "]]></error_code></QDocRoot>";
    }

    /** The security-login types of a user: last_auth_type and auth_type_list (comma-separated). */
    private static String securityTypes(Map<String, Object> security) {
        StringBuilder types = new StringBuilder();
        for (Object type : (java.util.List<?>) security.get("types")) {
            types.append(types.length() > 0 ? "," : "").append(Data.num(type));
        }
        return "<last_auth_type><![CDATA[" + Data.num(security.get("last_auth_type")) + "]]></last_auth_type>"
                + "<auth_type_list><![CDATA[" + types + "]]></auth_type_list>";
    }

    /** {auth_pass, seconds left} of a security-login session: approved once approve_after_seconds have passed. */
    private static long[] securityState(Object[] login, Map<String, Object> security) {
        long elapsed = (System.currentTimeMillis() - (Long) login[2]) / 1000;
        long remain = Math.max(0, Data.num(security.get("timeout_seconds")) - elapsed);
        boolean approved = elapsed >= Data.num(security.get("approve_after_seconds")) && remain > 0;
        return new long[]{approved ? 1 : 0, remain};
    }

    private String authXml(boolean passed, String sid, Map<String, Object> u, String extra) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><QDocRoot version=\"1.0\">");
        sb.append("<authPassed><![CDATA[").append(passed ? 1 : 0).append("]]></authPassed>");
        if (passed) {
            sb.append("<authSid><![CDATA[").append(sid).append("]]></authSid>")
              .append("<isAdmin><![CDATA[").append(Data.isAdmin(u) ? 1 : 0).append("]]></isAdmin>")
              .append("<username><![CDATA[").append(u.get("name")).append("]]></username>")
              .append("<groupname><![CDATA[").append(Data.isAdmin(u) ? "administrators" : "everyone").append("]]></groupname>");
        }
        sb.append("<hostname><![CDATA[").append(mData.str("name")).append("]]></hostname>")
          .append("<model><modelName><![CDATA[").append(mData.str("model")).append("]]></modelName>")
          .append("<displayModelName><![CDATA[").append(mData.str("display_model")).append("]]></displayModelName>")
          .append("<internalModelName><![CDATA[").append(mData.str("model")).append("]]></internalModelName></model>")
          .append("<firmware><version><![CDATA[").append(mData.str("os_ver")).append("]]></version>")
          .append("<number><![CDATA[").append(mData.str("os_num")).append("]]></number>")
          .append("<build><![CDATA[").append(mData.str("fw_build_date").replace("/", "")).append("]]></build></firmware>")
          .append("<webAccessPort><![CDATA[80]]></webAccessPort><is_booting><![CDATA[0]]></is_booting>")
          .append(extra).append("</QDocRoot>");
        return sb.toString();
    }

    /** One HTTP request: path below the server root, merged query/form parameters, user. */
    static class Req {
        final StandInServer srv;
        final HttpExchange ex;
        final String method;
        /** Path with the app root ("/qvrpro") taken off, e.g. "/apis/qplay.cgi". */
        final String path;
        final String rawPath;
        final Map<String, String> params = new LinkedHashMap<>();
        final byte[] body;

        Req(StandInServer srv, HttpExchange ex) throws IOException {
            this.srv = srv;
            this.ex = ex;
            method = ex.getRequestMethod();
            rawPath = ex.getRequestURI().getPath();
            String root = "/" + srv.mData.str("fw_web_ui_prefix");
            path = rawPath.startsWith(root + "/") ? rawPath.substring(root.length()) : rawPath;
            parse(ex.getRequestURI().getRawQuery());
            body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parse(new String(body, StandardCharsets.UTF_8));
            }
        }

        private void parse(String q) {
            if (q == null) return;
            for (String kv : q.split("&")) {
                if (kv.isEmpty()) continue;
                int i = kv.indexOf('=');
                String k = i < 0 ? kv : kv.substring(0, i);
                String v = i < 0 ? "" : kv.substring(i + 1);
                params.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }

        String param(String k) {
            return params.get(k);
        }

        /** The session id from sid=, qsauth_token= or an Authorization header. */
        String sid() {
            if (params.get("sid") != null) return params.get("sid");
            if (params.get("qsauth_token") != null) return params.get("qsauth_token");
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth != null && auth.contains(" ")) return auth.substring(auth.lastIndexOf(' ') + 1);
            return null;
        }

        Map<String, Object> user() {
            return srv.userOfSid(sid());
        }

        /** Answers 401 and returns false when the request carries no live session. */
        boolean requireUser() throws IOException {
            if (user() != null) return true;
            json(401, Data.obj("success", false, "error_code", -1778384875, "error_message", "session is not valid"));
            return false;
        }

        /** The body as form fields, whatever its declared type. */
        Map<String, String> form() {
            Map<String, String> out = new LinkedHashMap<>(params);
            for (String kv : bodyText().split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) out.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
            return out;
        }

        String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        Map<String, Object> bodyJson() {
            try {
                Map<String, Object> m = Data.GSON.fromJson(bodyText(), Map.class);
                return m == null ? new LinkedHashMap<>() : m;
            } catch (Exception e) {
                return new LinkedHashMap<>();
            }
        }

        void json(int status, Object o) throws IOException {
            send(status, "application/json; charset=utf-8", Data.GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
        }

        void xml(String s) throws IOException {
            send(200, "text/xml; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
        }

        void send(int status, String type, byte[] data) throws IOException {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
            if (data.length > 0) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(data);
                }
            }
        }
    }
}
