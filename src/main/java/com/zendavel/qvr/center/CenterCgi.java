package com.zendavel.qvr.center;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.QtsHttpConnection;
import com.zendavel.qdk.qtshttp.QtsHttpResponse;
import com.zendavel.qdk.qtshttp.QtsHttpSession;
import com.zendavel.qvr.common.SensitiveUrlSanitizer;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

import java.net.URI;

/**
 * Authenticated transport for CMS/Center CGI calls. {@link #request} tries the
 * cached {@link CenterEndpointCache} winner first, then the other arm, and
 * publishes the other arm when only it succeeds.
 */
public final class CenterCgi {

    /**
     * Applied to each arm separately, so a call that fails over can take about twice this before
     * returning.
     */
    public static final int DEFAULT_TIMEOUT_MS = 30_000;

    /** Outcome of one CGI call — HTTP status plus body. */
    public static final class Result {
        public final int code;
        public final String body;
        /** The route that produced this result. */
        public final CenterAutonomyRoute route;
        Result(int code, String body, CenterAutonomyRoute route) {
            this.code = code;
            this.body = body;
            this.route = route;
        }
        /**
         * Stricter than isUsable, which also accepts 3xx. A code of -1 (transport failure) is
         * never OK.
         */
        public boolean isHttpOk() { return code >= 200 && code < 300; }
    }

    private CenterCgi() {}

    /** Authed GET, winner-first with failover to the other arm. */
    public static Result get(CenterAutonomy autonomy, String cgiName, String params,
                             QtsHttpCancelController cancel) {
        return request(autonomy, cgiName, params, null, cancel, DEFAULT_TIMEOUT_MS);
    }

    /**
     * The retrying CGI transport. Sends {@code payload} when it is non-null, else
     * a plain GET. Tries the cached winner (DIRECT when none), then the other arm
     * unless cancelled; publishes the other arm when only it succeeds.
     *
     * @param payload request payload (null = plain GET)
     * @return the usable result, else the first arm's result when non-null, else the
     *         second arm's; null when there is no session or autonomy
     */
    public static Result request(CenterAutonomy autonomy, String cgiName, String params,
                                 String payload, QtsHttpCancelController cancel, int timeoutMs) {
        CenterSession session = CenterSessionStore.get();
        if (autonomy == null || session == null || session.server == null) return null;
        // A caller's controller is shared by both arms, so cancelling it also stops failover.
        // Without one, a private controller is made so the cancel check below always has one to
        // read.
        QtsHttpCancelController owned = (cancel != null) ? cancel : new QtsHttpCancelController();
        CenterEndpointOrigin cached = CenterEndpointCache.peek(autonomy.key());
        CenterEndpointOrigin first = (cached != null) ? cached : CenterEndpointOrigin.DIRECT;
        // The second arm is always the one the first is not. With no cached winner, DIRECT goes
        // first.
        CenterEndpointOrigin second = (first == CenterEndpointOrigin.DIRECT)
                ? CenterEndpointOrigin.PROXY : CenterEndpointOrigin.DIRECT;

        Result result = attempt(session.server, autonomy, first, cgiName, params, payload, null, owned, timeoutMs);
        // A cancelled first arm returns its result as is. The other arm is not tried.
        if (isUsable(result) || owned.isCancelled()) return result;
        Result backup = attempt(session.server, autonomy, second, cgiName, params, payload, null, owned, timeoutMs);
        if (isUsable(backup)) {
            DebugLog.log("CenterCgi: failover " + first + " -> " + second + " for "
                    + autonomy.key() + " (" + cgiName + ")");
            // The cache is written only when the second arm alone succeeds. A first-arm success
            // never publishes, even when nothing was cached.
            CenterEndpointCache.publish(autonomy.key(), second);
            return backup;
        }
        // result is null when the first route had no URL. The backup may be null too.
        return (result != null) ? result : backup;
    }

    /**
     * Single-shot POST (no failover) to the cached winner (DIRECT when none).
     */
    public static Result once(CenterAutonomy autonomy, String cgiName, String params,
                              String postBody) {
        CenterSession session = CenterSessionStore.get();
        if (autonomy == null || session == null || session.server == null) return null;
        CenterEndpointOrigin cached = CenterEndpointCache.peek(autonomy.key());
        CenterEndpointOrigin origin = (cached != null) ? cached : CenterEndpointOrigin.DIRECT;
        // Always a POST, since postBody wins over payload in attempt. Never fails over and never
        // publishes a winner.
        return attempt(session.server, autonomy, origin, cgiName, params, null, postBody,
                new QtsHttpCancelController(), DEFAULT_TIMEOUT_MS);
    }

    /**
     * One arm of the call. POSTs {@code postBody} when it is non-null, else sends
     * {@code payload} if given, else a plain GET. Returns null when the route yields
     * no URL; {@code code=-1} on a null response or a transport error.
     */
    private static Result attempt(QCL_Server server, CenterAutonomy autonomy, CenterEndpointOrigin origin,
                                  String cgiName, String params, String payload, String postBody,
                                  QtsHttpCancelController cancel, int timeoutMs) {
        CenterAutonomyRoute route = CenterStreamUrls.resolveRoute(server, autonomy, origin);
        String url = route.cgiAuthed(cgiName, params);
        // A null return means this route has no URL, unlike -1, which means the send failed.
        // isUsable rejects both.
        if (url == null) return null; // no URL for this CGI on this route
        try {
            QtsHttpSession session = newSession(URI.create(url), route.trustKey, timeoutMs);
            QtsHttpResponse response;
            // postBody takes precedence over payload when both are given.
            if (postBody != null) {
                response = QtsHttpConnection.doPostDataGenerateByByte(session, url, postBody,
                        QtsHttpConnection.setContentType(false), cancel);
            } else if (payload != null) {
                response = QtsHttpConnection.setRequest(session, url, payload, cancel);
            } else {
                response = QtsHttpConnection.setRequest(session, url, cancel);
            }
            if (response == null) return new Result(-1, null, route);
            return new Result(response.getResponseCode(), response.getContent(), route);
        } catch (Exception e) {
            DebugLog.log("CenterCgi: " + origin + " " + cgiName + " error "
                    + SensitiveUrlSanitizer.sanitize(String.valueOf(e)));
            return new Result(-1, null, route);
        }
    }

    /** Center session targeting the given URL's host. */
    public static QtsHttpSession newSession(URI uri, String trustKey, int timeoutMs) {
        QtsHttpSession session = new QtsHttpSession();
        session.setHostName(uri.getHost());
        session.setTimeOutMilliseconds(timeoutMs);
        session.setServerID(trustKey);
        session.setIsKeepCertificate(true);
        // Only a case-insensitive "https" scheme selects a secure connection. Any other scheme
        // goes plain.
        session.setSecureConnection("https".equalsIgnoreCase(uri.getScheme()));
        session.setAgentName("QVRProClient");
        return session;
    }

    /** A 2xx or 3xx result counts as a usable answer from that arm. */
    private static boolean isUsable(Result result) {
        // 3xx counts as usable here, unlike Result.isHttpOk. Null and -1 results never do.
        return (result != null) && result.code >= 200 && result.code < 400;
    }

}
