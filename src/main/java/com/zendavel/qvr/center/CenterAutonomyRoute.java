package com.zendavel.qvr.center;

import com.lanmetro.common.library.datastruct.QCL_Server;

/**
 * Routed path for one autonomy: base URLs plus the chosen origin,
 * trust key and auth query parameter. All fields are immutable.
 */
public final class CenterAutonomyRoute {

    /** Source autonomy. */
    public final CenterAutonomy autonomy;

    /** Origin of the route (DIRECT / PROXY). */
    public final CenterEndpointOrigin origin;

    /** Base URL for HTTP requests. */
    public final String httpBase;

    /** Base URL for WebSocket requests. */
    public final String wsBase;

    /** Cert-pinning key for this route. */
    public final String trustKey;

    /** Auth query parameter, or null when no credential is available. */
    public final String authParam;

    /**
     * Package-private, so routes are only built within com.zendavel.qvr.center.
     */
    CenterAutonomyRoute(CenterAutonomy autonomy,
                         CenterEndpointOrigin origin,
                         String httpBase,
                         String wsBase,
                         String trustKey,
                         String authParam) {
        this.autonomy = autonomy;
        this.origin = origin;
        this.httpBase = httpBase;
        this.wsBase = wsBase;
        this.trustKey = trustKey;
        this.authParam = authParam;
    }

    // ─── CGI URL builders ──────────────────────────────────────

    /** Bare {@code httpBase + "/" + path} (path leading slash optional). */
    public String cgi(String cgiPath) {
        // A null or empty path returns httpBase with no trailing slash.
        if (cgiPath == null || cgiPath.isEmpty()) return httpBase;
        // Example: "apis/x" and "/apis/x" both give httpBase + "/apis/x".
        String pre = cgiPath.startsWith("/") ? "" : "/";
        return httpBase + pre + cgiPath;
    }

    /**
     * {@code cgi(path)} + {@code ?authParam} + optional {@code &extra}.
     * Returns {@code null} when authParam is null.
     */
    public String cgiAuthed(String cgiPath, String extraQuery) {
        // With no credential there is no URL, and fetchCgi then sends nothing.
        if (authParam == null) return null;
        StringBuilder sb = new StringBuilder(cgi(cgiPath));
        // authParam and extraQuery are appended as given, with no encoding.
        sb.append('?').append(authParam);
        if (extraQuery != null && !extraQuery.isEmpty()) {
            sb.append('&').append(extraQuery);
        }
        return sb.toString();
    }

    /** {@code wsBase + "/pangu/"} — caller appends query suffix. */
    public String pangu() { return wsBase + "/pangu/"; }

    /** {@code wsBase + "/" + suffix} for raw WS routes (suffix leading slash optional). */
    public String ws(String suffix) {
        // Example: "a" and "/a" both give wsBase + "/a". Null or empty gives wsBase + "/".
        if (suffix == null || suffix.isEmpty()) return wsBase + "/";
        return suffix.startsWith("/") ? (wsBase + suffix) : (wsBase + "/" + suffix);
    }

    public boolean isProxied() { return origin == CenterEndpointOrigin.PROXY; }

    /** Forwards to {@link CenterStreamUrls#resolveRoute} for an explicit origin. */
    public static CenterAutonomyRoute forOrigin(QCL_Server center,
                                                  CenterAutonomy autonomy,
                                                  CenterEndpointOrigin origin) {
        return CenterStreamUrls.resolveRoute(center, autonomy, origin);
    }
}
