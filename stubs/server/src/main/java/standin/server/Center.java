/*
 * Stand-in for the "Center" server that manages several recorders: its entry (/qvrcenterentry),
 * OAuth-style tokens (/qvrcenter/auth/...), event log search, failover status, e-map images and its
 * pangu websocket (/qvrcenter/pangu/, answered by Pangu in Center mode). It manages one recorder
 * and its failover spare: the stand-in NVR running in the same process serves both, reached
 * directly at its own port with a session the Center opens there for the signed-in user.
 */
package standin.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static standin.server.Data.num;
import static standin.server.Data.obj;

/** The Center calls of the stand-in. */
class Center implements StandInServer.Api {

    /** Token lifetime, in seconds. */
    static final long TOKEN_SECONDS = 3600;

    private final StandInServer mSrv;
    private final StandInServer mNvr;
    /** Error code of a request with an unknown or expired Center token. */
    static final int ERR_TOKEN = -1778384867;

    /** access token -> user name; refresh token -> user name. */
    private final Map<String, String> mTokens = new ConcurrentHashMap<>();
    /** access token -> when it expires (epoch s). */
    private final Map<String, Long> mExpiry = new ConcurrentHashMap<>();
    private final Map<String, String> mRefresh = new ConcurrentHashMap<>();
    /** user name -> session the Center holds on the NVR for that user. */
    private final Map<String, String> mNvrSids = new ConcurrentHashMap<>();

    Center(StandInServer srv, StandInServer nvr) {
        mSrv = srv;
        mNvr = nvr;
    }

    /** The user of a token, given bare or as "QNAP_JWS <token>"; null when unknown. */
    Map<String, Object> userOfToken(String token) {
        if (token == null) return null;
        String t = token.trim();
        if (t.startsWith("QNAP_JWS")) t = t.substring("QNAP_JWS".length()).trim();
        String name = mTokens.get(t);
        boolean live = mExpiry.getOrDefault(t, 0L) > System.currentTimeMillis() / 1000;
        return name == null || !live ? null : mSrv.mData.user(name);
    }

    /** Every access token given out so far reaches its expiry now. */
    void expireTokens() {
        mExpiry.replaceAll((t, at) -> 0L);
    }

    private Map<String, Object> userOf(StandInServer.Req r) {
        String auth = r.ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null) return userOfToken(auth);
        if (r.param("qvrcenter_token") != null) return userOfToken(r.param("qvrcenter_token"));
        return userOfToken(r.param("qsauth_token"));
    }

    @Override
    public boolean handle(StandInServer.Req r) throws Exception {
        String p = r.rawPath;
        if (p.equals("/qvrcenterentry")) {
            Data d = mSrv.mData;
            r.json(200, obj("os", d.str("os"), "fw_display_name", "Surveillance Center", "fw_web_ui_prefix", "qvrcenter",
                    "fw_version", d.str("fw_version"), "server_model", d.str("model"), "server_name", d.str("name") + "-Center"));
            return true;
        }
        if (!p.startsWith("/qvrcenter/")) return false;
        if (p.equals("/qvrcenter/auth/token")) {
            token(r);
            return true;
        }
        Map<String, Object> user = userOf(r);
        if (user == null) {
            r.json(401, obj("error_code", ERR_TOKEN, "error_description", "token is not valid"));
            return true;
        }
        switch (p) {
            case "/qvrcenter/auth/v1/validate_token":
                r.json(200, obj("valid", true, "user", user.get("name")));
                return true;
            case "/qvrcenter/auth/v1/invalidate_token": {
                String auth = String.valueOf(r.ex.getRequestHeaders().getFirst("Authorization"));
                mTokens.remove(auth.replace("QNAP_JWS", "").trim());
                r.json(200, obj("success", true));
                return true;
            }
            case "/qvrcenter/logs/logs": {
                Map<String, String> f = r.form();
                int max = (int) Math.max(1, f.get("max_results") != null ? num(f.get("max_results")) : 2000);
                List<Object> ids = f.get("event_id") != null && !f.get("event_id").isEmpty()
                        ? new ArrayList<>(List.of((Object[]) f.get("event_id").split(","))) : null;
                List<Object> items = Areas.filterLogs(mNvr.mData, mNvr.pangu(), Media.ms(f.get("start_time")),
                        Media.ms(f.get("end_time")), null, ids, null, max);
                String content = f.get("content");
                if (content != null && !content.isEmpty()) {
                    items.removeIf(o -> !String.valueOf(((Map<?, ?>) o).get("content")).toLowerCase().contains(content.toLowerCase()));
                }
                r.json(200, obj("success", true, "total", items.size(), "items", items));
                return true;
            }
            case "/qvrcenter/failover/get_status":
                r.json(200, failoverStatus());
                return true;
            case "/qvrcenter/failover/get_history":
                r.json(200, obj("success", true, "datas", List.of()));
                return true;
        }
        if (p.startsWith("/qvrcenter/management/emaps/") && p.endsWith("/image")) {
            // The Center sends the picture as a JSON string of its base64 text.
            byte[] png = mNvr.areas().emapPng(p.split("/")[4]);
            if (png == null) {
                r.json(404, obj("error_code", -1, "error_message", "no such e-map"));
            } else {
                r.send(200, "application/json", ("\"" + Base64.getEncoder().encodeToString(png) + "\"").getBytes(StandardCharsets.US_ASCII));
            }
            return true;
        }
        r.json(404, obj("error_code", 404, "error_message", "no such call: " + p));
        return true;
    }

    /** auth/token: password grant (password base64 encoded) or refresh grant. */
    private void token(StandInServer.Req r) throws Exception {
        Map<String, String> form = r.form();
        String user;
        if ("refresh_token".equals(form.get("grant_type"))) {
            user = mRefresh.remove(String.valueOf(form.get("refresh_token")));
            if (user == null) {
                r.json(400, obj("error", "invalid_grant", "error_description", "refresh token is not valid"));
                return;
            }
        } else {
            Map<String, Object> u = mSrv.mData.user(String.valueOf(form.get("username")));
            if (u == null || !Data.passwordMatches(u, form.get("password"))) {
                r.json(401, obj("error", "invalid_grant", "error_description", "wrong user name or password"));
                return;
            }
            user = String.valueOf(u.get("name"));
        }
        String access = mSrv.newSid() + mSrv.newSid();
        String refresh = mSrv.newSid();
        long expiresAt = System.currentTimeMillis() / 1000 + TOKEN_SECONDS;
        mTokens.put(access, user);
        mExpiry.put(access, expiresAt);
        mRefresh.put(refresh, user);
        r.json(200, obj("access_token", access, "refresh_token", refresh, "token_type", "QNAP_JWS",
                "expires_at", expiresAt));
    }

    /**
     * The recorders this Center manages, for a user: the stand-in NVR (A1) and a failover spare
     * (A2, served by the same NVR, no cameras of its own) that takes over A1 when it fails.
     */
    List<Object> autonomyList(Map<String, Object> user) {
        String name = String.valueOf(user.get("name"));
        String sid = mNvrSids.computeIfAbsent(name, n -> {
            String s = mNvr.newSid();
            mNvr.mSessions.put(s, n);
            return s;
        });
        if (!mNvr.mSessions.containsKey(sid)) mNvr.mSessions.put(sid, name);
        Data d = mNvr.mData;
        return List.of(autonomy(user, sid, "A1", d.str("name"), d.mCameras.size()),
                autonomy(user, sid, "A2", d.str("name") + "-Spare", 0));
    }

    private Map<String, Object> autonomy(Map<String, Object> user, String sid, String id, String name, int cameras) {
        Data d = mNvr.mData;
        return obj("autonomy_id", id, "autonomy_lid", id.substring(1), "autonomy_lname", name,
                "machine_name", name, "machine_model", d.str("model"), "autonomy_firmware", d.str("os_ver"),
                "autonomy_address", "http://127.0.0.1:" + mNvr.port() + "/" + d.str("fw_web_ui_prefix"),
                "autonomy_mode", "qvr_pro", "autonomy_sid", sid, "autonomy_token", "", "qne_token", "",
                "os_type", d.str("os"), "autonomy_ch_num", cameras, "autonomy_health_status", 0,
                "is_admin", Data.isAdmin(user), "sys_health", d.str("system_health"),
                "autonomy_license", Boolean.TRUE.equals(Data.map(d.mRoot.get("licence")).get("gold")) ? 1 : 0);
    }

    /** failover/get_status: one enabled group, A1 active and A2 its spare, no takeover going on. */
    private Map<String, Object> failoverStatus() {
        return obj("success", true, "group_status", List.of(obj("group_enabled", true,
                "active_server_list", List.of(obj("autonomy_id", "A1", "takeover", false, "spare_autonomy_id", "A2",
                        "spare_server_ipaddr", "127.0.0.1", "spare_server_port", mNvr.port())),
                "spare_server_list", List.of(obj("autonomy_id", "A2", "takeover", false, "active_autonomy_id", "A1",
                        "server_ipaddr", "127.0.0.1", "server_port", mNvr.port())))));
    }

    /** The channel inventory of every managed recorder (the spare has none). */
    Map<String, Object> autonomyInformation() {
        return obj("autonomy_list", List.of(obj("autonomy_id", "A1", "autonomy_lid", "1",
                "channel_list", mNvr.pangu().channelList()),
                obj("autonomy_id", "A2", "autonomy_lid", "2", "channel_list", List.of())));
    }
}
