package com.zendavel.qvr.center;

import com.lanmetro.common.library.datastruct.QCL_Server;

import java.util.Locale;

/**
 * The two HTTP arms of a QVR Pro Center autonomy endpoint: the autonomy's own
 * origin (DIRECT) and the center host (PROXY). {@link CenterEndpointRacer}
 * decides between them and publishes the winner to {@link CenterEndpointCache}.
 */
public enum CenterEndpointOrigin {
    /** The autonomy's own origin. */
    DIRECT,
    /** The center host. */
    PROXY;

    /**
     * Bare HTTP origin for this arm of {@code autonomy}.
     * DIRECT resolves to the autonomy's origin when known;
     * otherwise, and for PROXY, to
     * {@link CenterStreamUrls#resolveCenterHostUrl(QCL_Server)} — the center host.
     */
    public String httpOrigin(QCL_Server server, CenterAutonomy autonomy) {
        // DIRECT falls back to the center host when the origin is null or empty. Both arms then
        // resolve to the same URL.
        if (this == DIRECT && autonomy != null && autonomy.origin != null && !autonomy.origin.isEmpty()) {
            return autonomy.origin;
        }
        return CenterStreamUrls.resolveCenterHostUrl(server);
    }

    /** {@link #httpOrigin} with the scheme swapped for its ws{s} peer. */
    public String wsOrigin(QCL_Server server, CenterAutonomy autonomy) {
        String http = httpOrigin(server, autonomy);
        if (http.startsWith("https://")) return "wss://" + http.substring("https://".length());
        if (http.startsWith("http://")) return "ws://" + http.substring("http://".length());
        // The scheme match is case-sensitive. Any other prefix is returned unchanged.
        return http;
    }

    /**
     * Whether the DIRECT and PROXY arms are different endpoints worth racing:
     * false when the autonomy has no origin or its origin is the center host itself.
     */
    public static boolean isRaceable(QCL_Server server, CenterAutonomy autonomy) {
        if (autonomy == null || autonomy.origin == null || autonomy.origin.isEmpty()) return false;
        String centerHttp = CenterStreamUrls.resolveCenterHostUrl(server);
        // The comparison is exact apart from case, so differing ports or a trailing slash count as
        // distinct endpoints.
        return !autonomy.origin.equalsIgnoreCase(centerHttp);
    }

    @Override
    public String toString() {
        // Lowercase for log text, e.g. "direct".
        return name().toLowerCase(Locale.US);
    }
}
