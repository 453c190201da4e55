package com.zendavel.qvr.center;

import android.content.Context;
import android.util.Log;

import com.zendavel.qvr.common.SensitiveUrlSanitizer;
import com.zendavel.qvr.face.nats.NatsConnectInfo;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.util.HttpRequestSSLUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Transport helpers for the center face NATS seek: connect-info resolution (direct TCP, direct
 * WebSocket, proxy WebSocket) and the NATS token fetch from {@code nats_config.cgi}.
 *
 * <p>Performs blocking network I/O; never call on the main thread.
 */
public final class CenterFaceNats {

    private static final String TAG = "CenterFaceNats";

    /** QVR NATS TCP port on the sub. */
    static final int TCP_NATS_PORT = 10274;

    /**
     * The timeout applies separately to connect and to read.
     */
    private static final int FETCH_TIMEOUT_MS = 5000;

    private CenterFaceNats() {}

    /**
     * Fetch the NATS JWT from {@code <base>/apis/nats_config.cgi?act=get_security_token}. On the
     * proxy leg the authed CGI URL is used; on the direct leg it tries the autonomy sid, then the
     * qsauth token. Returns {@code qvr-nats-token} or null.
     *
     * @param origin which leg this token call rides — {@link CenterEndpointOrigin#DIRECT} for the
     *        non-tunneled arm (pinned on the sub's autonomy trust key) or
     *        {@link CenterEndpointOrigin#PROXY} for the tunneled arm (pinned on the CMS).
     */
    public static String fetchNatsToken(Context context, QCL_Server cms, CenterAutonomy au,
                                        String qsauthToken, CenterEndpointOrigin origin) {
        CenterAutonomyRoute route = CenterStreamUrls.resolveRoute(cms, au, origin);
        // The proxy leg uses only the route's own auth param, with no sid or qsauth fallback.
        if (origin == CenterEndpointOrigin.PROXY) {
            String url = route.cgiAuthed("/apis/nats_config.cgi", "act=get_security_token");
            if (url == null) return null;
            return doFetchToken(context, cms, au, url, origin);
        }
        // route.cgi gives a URL without credentials; one is appended below. Example:
        // "…/apis/nats_config.cgi?act=get_security_token&sid=<encoded sid>".
        String base = route.cgi("/apis/nats_config.cgi") + "?act=get_security_token";
        // The direct leg tries the sid first. A null result (non-200, nonzero ret_code, empty
        // token or exception) falls through to the qsauth token.
        if (au.autonomySid != null && !au.autonomySid.isEmpty()) {
            String t = doFetchToken(context, cms, au, base + "&sid=" + CenterJson.urlEncode(au.autonomySid), origin);
            if (t != null) return t;
        }
        if (qsauthToken != null && !qsauthToken.isEmpty()) {
            // The qsauth attempt is the last one; its result is returned even when it is null.
            return doFetchToken(context, cms, au, base + "&qsauth_token=" + CenterJson.urlEncode(qsauthToken)
                    + "&qsauth_type=3", origin);
        }
        return null;
    }

    /**
     * Direct NATS-over-TCP connect info on {@link #TCP_NATS_PORT} at the host of the autonomy
     * origin; null when that host can't be determined.
     */
    public static NatsConnectInfo directTcp(CenterAutonomy au, String deviceStableName) {
        String tunHost = hostOf(au.origin);
        if (tunHost == null) return null;
        return new NatsConnectInfo(NatsConnectInfo.Transport.TCP, "nats://" + tunHost + ":" + TCP_NATS_PORT, "",
                deviceStableName);
    }

    /**
     * Direct NATS-over-WebSocket connect info on the direct route; null when no path is given or
     * the route yields no WebSocket URL.
     */
    public static NatsConnectInfo directWebSocket(QCL_Server cms, CenterAutonomy au,
                                                  String natsWsPath, String deviceStableName) {
        if (natsWsPath == null || natsWsPath.isEmpty()) return null;
        String ws = CenterStreamUrls.resolveRoute(cms, au, CenterEndpointOrigin.DIRECT).ws(natsWsPath);
        if (ws == null || ws.isEmpty()) return null;
        return new NatsConnectInfo(NatsConnectInfo.Transport.WEBSOCKET, ws, "", deviceStableName);
    }

    /**
     * True when this sub has its own address (its direct origin host differs from the CMS host),
     * false when both hosts match or either is unknown.
     */
    public static boolean subHasOwnAddress(QCL_Server cms, CenterAutonomy au) {
        try {
            // Hosts are compared case-insensitively and ports are ignored. The same host on a
            // different port counts as not having its own address.
            String subHost = URI.create(CenterStreamUrls.autonomyOriginWs(cms, au, CenterEndpointOrigin.DIRECT)).getHost();
            String cmsHost = cms.getHost();
            return subHost != null && cmsHost != null && !subHost.equalsIgnoreCase(cmsHost);
        } catch (Exception e) {
            return true;  // can't tell — assume reachable
        }
    }

    /**
     * Proxy-routed NATS-over-WebSocket connect info; the path defaults to {@code nats}.
     */
    public static NatsConnectInfo proxyWebSocket(QCL_Server cms, CenterAutonomy au,
                                                 String natsWsPath, String deviceStableName) {
        // Unlike directWebSocket, this never returns null for a missing path.
        String path = (natsWsPath == null || natsWsPath.isEmpty()) ? "nats" : natsWsPath;
        CenterAutonomyRoute route = CenterStreamUrls.resolveRoute(cms, au, CenterEndpointOrigin.PROXY);
        return new NatsConnectInfo(NatsConnectInfo.Transport.WEBSOCKET, route.ws(path), "", deviceStableName);
    }

    private static String doFetchToken(Context context, QCL_Server cms, CenterAutonomy au,
                                       String url, CenterEndpointOrigin origin) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            if (conn instanceof HttpsURLConnection) {
                // Trust comes from the per-key trust manager, which also checks the
                // hostname of a certificate that the system CAs vouch for.
                new HttpRequestSSLUtil(context, trustKeyFor(cms, au, origin))
                        .setConnectionInfo((HttpsURLConnection) conn);
            }
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(FETCH_TIMEOUT_MS);
            conn.setReadTimeout(FETCH_TIMEOUT_MS);
            int responseCode = conn.getResponseCode();
            // Only 200 is accepted; for any other code the body is never read.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "nats_config.cgi[" + origin + "] http=" + responseCode + " url="
                        + SensitiveUrlSanitizer.sanitize(url));
                return null;
            }
            StringBuilder sb = new StringBuilder();
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = r.readLine()) != null) sb.append(line);
            }
            JSONObject json = new JSONObject(sb.toString());
            // A missing ret_code counts as a failure through the -1 default.
            if (json.optInt("ret_code", -1) != 0) {
                Log.w(TAG, "nats_config.cgi[" + origin + "] body=" + SensitiveUrlSanitizer.sanitize(sb.toString()));
                return null;
            }
            String token = json.optString("qvr-nats-token", "");
            // An empty or missing token maps to null, so callers have a single failure value.
            return token.isEmpty() ? null : token;
        } catch (Exception e) {
            Log.w(TAG, "nats_config.cgi[" + origin + "] failed: " + SensitiveUrlSanitizer.sanitize(url) + " "
                    + SensitiveUrlSanitizer.sanitize(String.valueOf(e)));
            return null;
        } finally {
            // This runs on every path, including the early returns.
            if (conn != null) conn.disconnect();
        }
    }

    private static String hostOf(String url) {
        if (url == null || url.isEmpty()) return null;
        try {
            String h = URI.create(url).getHost();
            // A URI with no host gives null rather than an empty string.
            return (h == null || h.isEmpty()) ? null : h;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Trust key for the nats_config.cgi token fetch: the CMS unique id on the
     * proxy-tunneled leg, the sub's autonomy trust key on the direct leg.
     */
    private static String trustKeyFor(QCL_Server cms, CenterAutonomy au, CenterEndpointOrigin origin) {
        // The proxy leg pins on the CMS unique id, the direct leg on the sub's autonomy trust key.
        // The key must belong to the same leg the URL was built for.
        return (origin == CenterEndpointOrigin.PROXY)
                ? cms.getUniqueID()
                : CenterAutonomy.trustKey(cms, au, CenterEndpointOrigin.DIRECT);
    }
}
