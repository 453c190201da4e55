package com.zendavel.qvr.center;

import com.lanmetro.common.library.datastruct.QCL_Server;

import java.util.Locale;

/**
 * Stream URL builders for live and playback requests.
 *
 * <p>Every live / playback URL is a CGI URL built on the autonomy route
 * (origin + path root) and carries an auth parameter (centralised QVR Center
 * token, QNE token or autonomy sid). The query builders return only the
 * query part; the caller hands it to the route.
 */
public final class CenterStreamUrls {

    private CenterStreamUrls() {
    }

    // =====================================================================
    // Live.
    // =====================================================================

    /** Live stream: {@code <route>/streaming/getstream.cgi
     *  ?ch_sid=&stream_id=&<auth>}. */
    public static String liveStream(QCL_Server server, CenterAutonomy autonomy,
                                    String chSid, int streamId) {
        return resolveRoute(server, autonomy).cgiAuthed("/streaming/getstream.cgi",
                "ch_sid=" + CenterJson.urlEncode(chSid) + "&stream_id=" + streamId);
    }

    // =====================================================================
    // Playback -- /apis/qplay.cgi queries.
    // =====================================================================

    /** {@code ?ver=v1&cmd=open&...} query that opens a playback session. */
    public static String playbackOpenQuery(String chSid, int recordingType, int dataType,
                                            long startTime, int gopMode, int direction) {
        return playbackOpenQuery(chSid, recordingType, dataType, startTime, gopMode, direction, 0L);
    }

    /** {@code ?ver=v1&cmd=open&...} query; a positive end time adds {@code end_time}. */
    public static String playbackOpenQuery(String chSid, int recordingType, int dataType,
                                            long startTime, int gopMode, int direction, long endTime) {
        return "ver=v1&cmd=open"
                + "&ch_sid=" + CenterJson.urlEncode(chSid)
                + "&query_type=0"
                + "&recording_type=" + recordingType
                + "&data_type=" + dataType
                + "&start_time=" + startTime
                + "&gop_mode=" + gopMode
                + "&direction=" + direction
                + "&stream=255&alarm_stream=255&etime_mode=1&ch_type=0"
                + (endTime > 0 ? ("&end_time=" + endTime) : "");
    }

    /** Control command on an opened session; {@code extraParams} is appended
     *  as is (null = nothing). */
    public static String playbackCommandQuery(String sessionId, String cmd, String extraParams) {
        return "ver=v1&cmd=" + CenterJson.urlEncode(cmd)
                + "&session=" + CenterJson.urlEncode(sessionId)
                + (extraParams == null ? "" : extraParams);
    }

    /** Recording block list of one channel from startTime; a positive
     *  endTime bounds the range. */
    public static String playbackSearchFileQuery(String chSid, int recordingType, int dataType,
                                                 long startTime, long endTime) {
        return "ver=v1&cmd=searchfile"
                + "&ch_sid=" + CenterJson.urlEncode(chSid)
                + "&recording_type=" + recordingType
                + "&data_type=" + dataType
                + "&start_time=" + startTime
                + (endTime > 0 ? ("&end_time=" + endTime) : "");
    }

    /** Image query in [startTime,endTime]: snapshot or announce. */
    public static String playbackImageQuery(String chSid, long startTime, long endTime,
                                            boolean snapshot) {
        return "ver=v1&cmd=" + (snapshot ? "snapshot" : "announce")
                + "&ch_sid=" + CenterJson.urlEncode(chSid)
                + "&start_time=" + startTime
                + "&end_time=" + endTime
                + "&recording_type=0&stream=255&ch_type=0&data_type=1&etime_mode=1";
    }

    /** Playback stream URL of an opened session on the autonomy route. */
    public static String playbackStream(QCL_Server server, CenterAutonomy autonomy,
                                        String sessionId) {
        return resolveRoute(server, autonomy).cgiAuthed(QPLAY_CGI,
                "ver=v1&cmd=get&session=" + CenterJson.urlEncode(sessionId));
    }

    // =====================================================================
    // Base URL and autonomy relative path.
    // =====================================================================

    /** Autonomy origin + request-path root for the cached origin. */
    public static String baseUrl(QCL_Server server, CenterAutonomy autonomy) {
        return baseUrl(server, autonomy, resolveOrigin(autonomy));
    }

    /** Autonomy origin + request-path root for the selected origin. */
    public static String baseUrl(QCL_Server server, CenterAutonomy autonomy,
                                 CenterEndpointOrigin origin) {
        return autonomyOriginHttp(server, autonomy, origin) + autonomyPath(autonomy, origin);
    }

    /** Autonomy request-path root for the cached origin. */
    public static String autonomyPath(CenterAutonomy autonomy) {
        return autonomyPath(autonomy, resolveOrigin(autonomy));
    }

    /** Autonomy request-path root for the selected origin. PROXY uses the
     *  host web UI prefix; otherwise the autonomy's path root, or
     *  "/" + url_mode when it has none. */
    public static String autonomyPath(CenterAutonomy autonomy, CenterEndpointOrigin origin) {
        if (origin == CenterEndpointOrigin.PROXY) {
            return "/" + CenterTopology.getWebUiPrefix(autonomy);
        }
        if (autonomy.pathRoot != null && !autonomy.pathRoot.isEmpty()) {
            return autonomy.pathRoot;
        }
        return "/" + autonomy.urlMode();
    }

    // =====================================================================
    // Origin.
    // =====================================================================

    /** Autonomy HTTP origin for the cached origin. */
    public static String autonomyOriginHttp(QCL_Server server, CenterAutonomy autonomy) {
        return autonomyOriginHttp(server, autonomy, resolveOrigin(autonomy));
    }

    /** Autonomy HTTP origin for the selected origin; PROXY appends the
     *  autonomy lid segment when applicable. */
    public static String autonomyOriginHttp(QCL_Server server, CenterAutonomy autonomy,
                                            CenterEndpointOrigin origin) {
        if (origin == null) {
            origin = resolveOrigin(autonomy);
        }
        String realIpOrigin = origin.httpOrigin(server, autonomy);
        if (origin == CenterEndpointOrigin.PROXY) {
            String lidSegment = lidProxySegment(server, autonomy);
            if (lidSegment != null) {
                return realIpOrigin + lidSegment;
            }
        }
        return realIpOrigin;
    }

    /** Autonomy WebSocket origin for the cached origin. */
    public static String autonomyOriginWs(QCL_Server server, CenterAutonomy autonomy) {
        return autonomyOriginWs(server, autonomy, resolveOrigin(autonomy));
    }

    /** Autonomy WebSocket origin for the selected origin. */
    public static String autonomyOriginWs(QCL_Server server, CenterAutonomy autonomy,
                                          CenterEndpointOrigin origin) {
        if (origin == null) {
            origin = resolveOrigin(autonomy);
        }
        String realIpOrigin = origin.wsOrigin(server, autonomy);
        if (origin == CenterEndpointOrigin.PROXY) {
            String lidSegment = lidProxySegment(server, autonomy);
            if (lidSegment != null) {
                return realIpOrigin + lidSegment;
            }
        }
        return realIpOrigin;
    }

    private static String lidProxySegment(QCL_Server server, CenterAutonomy autonomy) {
        if (autonomy == null || autonomy.autonomyLid == null || autonomy.autonomyLid.isEmpty()) {
            return null;
        }
        if (!isAutonomyProxyApplicable(server)) {
            return null;
        }
        return "/qvrcenter/autonomies/" + autonomy.autonomyLid;
    }

    /** Endpoint origin for an autonomy, taken from the endpoint cache;
     *  DIRECT when there is no autonomy or nothing is cached. */
    private static CenterEndpointOrigin resolveOrigin(CenterAutonomy autonomy) {
        if (autonomy == null) {
            return CenterEndpointOrigin.DIRECT;
        }
        CenterEndpointOrigin cached = CenterEndpointCache.peek(autonomy.key());
        return cached != null ? cached : CenterEndpointOrigin.DIRECT;
    }

    /** Host proxy requires a Center login, a server, and a Center host that
     *  is not a myqnapcloud relay. */
    public static boolean isAutonomyProxyApplicable(QCL_Server server) {
        if (!CenterSessionStore.isLoggedIn()) return false;
        if (server == null) return false;
        String host = server.getHost();
        return host == null || !host.toLowerCase(Locale.US).contains("myqnapcloud");
    }

    /** Build a route object for one (server, autonomy, origin) pair.
     *  Null origin = resolve from the cache. */
    public static CenterAutonomyRoute resolveRoute(QCL_Server server, CenterAutonomy autonomy) {
        return resolveRoute(server, autonomy, resolveOrigin(autonomy));
    }

    public static CenterAutonomyRoute resolveRoute(QCL_Server server, CenterAutonomy autonomy,
                                                   CenterEndpointOrigin origin) {
        CenterEndpointOrigin resolvedOrigin = (origin == null)
                ? resolveOrigin(autonomy) : origin;
        return new CenterAutonomyRoute(
                autonomy,
                resolvedOrigin,
                autonomyOriginHttp(server, autonomy, resolvedOrigin) + autonomyPath(autonomy, resolvedOrigin),
                autonomyOriginWs(server, autonomy, resolvedOrigin) + autonomyPath(autonomy, resolvedOrigin),
                CenterAutonomy.trustKey(server, autonomy, resolvedOrigin),
                centralizedAuthParam(autonomy));
    }

    // =====================================================================
    // Auth parameter.
    // =====================================================================

    /**
     * Auth parameter for stream / qplay URLs. Centralised (or no autonomy):
     * {@code qvrcenter_token=QNAP_JWS <token>} from {@link CenterSessionStore},
     * falling back to a carried autonomy sid. Otherwise the QNE token when the
     * autonomy has one, else the autonomy sid.
     */
    public static String centralizedAuthParam(CenterAutonomy autonomy) {
        boolean hasSid = autonomy != null && autonomy.autonomySid != null && !autonomy.autonomySid.isEmpty();
        if (autonomy == null || autonomy.isCentralized()) {
            CenterSession s = CenterSessionStore.get();
            if (s != null && s.token != null && s.token.accessToken != null && !s.token.accessToken.isEmpty()) {
                return "qvrcenter_token=" + CenterJson.urlEncode("QNAP_JWS " + s.token.accessToken);
            }
            if (hasSid) return "sid=" + CenterJson.urlEncode(autonomy.autonomySid);
            return null;
        }
        // Non-centralised autonomy: QNE token first, then sid.
        if (autonomy.hasQneCredential()) {
            return "qsauth_type=3&qsauth_token=" + CenterJson.urlEncode(autonomy.qneToken);
        }
        if (hasSid) return "sid=" + CenterJson.urlEncode(autonomy.autonomySid);
        return null;
    }

    // =====================================================================
    // Endpoint resolution.
    // =====================================================================

    /** Service origin: {@code http(s)://<host>:<port>}. */
    public static String resolveCenterHostUrl(QCL_Server server) {
        return centerHostBase(server, false);
    }

    /** Service origin for WebSocket: same host:port, ws(s) scheme. */
    public static String resolveCenterHostWs(QCL_Server server) {
        return centerHostBase(server, true);
    }

    /** The QVR Center service port: the user-entered internal port when set,
     *  else the server port. */
    static String resolveCenterPort(QCL_Server server) {
        String override = server.getUserInputInternalPort();
        if (override != null && !override.isEmpty()) return override;
        return server.getPort();
    }

    /**
     * HTTPS port: the first usable of the fallback port, the center port (SSL
     * servers only), the internal and external HTTPS ports and the system SSL
     * port; "443" when none is set.
     */
    public static String resolveCenterSslPort(QCL_Server server, String fallbackPort) {
        String[] candidates = {
                fallbackPort,
                server.isSSL() ? resolveCenterPort(server) : null,
                httpsPortString(server.getInternalHttpsPort()),
                httpsPortString(server.getExternalHttpsPort()),
                server.getSystemSSLPort()
        };
        for (String c : candidates) {
            if (c != null && !c.isEmpty() && !"-1".equals(c)) return c;
        }
        return "443";
    }

    private static String httpsPortString(int port) {
        return port > 0 ? Integer.toString(port) : null;
    }

    private static String centerHostBase(QCL_Server server, boolean ws) {
        String scheme = server.isSSL()
                ? (ws ? "wss" : "https")
                : (ws ? "ws" : "http");
        return String.format(Locale.US, "%s://%s:%s", scheme, server.getHost(),
                resolveCenterPort(server));
    }

    public static final String QPLAY_CGI = "/apis/qplay.cgi";
}
