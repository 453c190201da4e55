package com.zendavel.qvr.face.nats;

import com.zendavel.qvr.common.QVRStationAPI;
import com.zendavel.qvr.qtshttp.qvrstation.QVRSourceData;

import java.util.Map;

/**
 * Loads the NATS token from the station API and resolves whether the app
 * should connect over TCP or WebSocket.
 *
 * <ul>
 *   <li><b>WebSocket</b> — used when the source announces a WebSocket path and
 *       {@link QVRStationAPI#buildNatsWebsocketUrl(String)} builds a URL for it.</li>
 *   <li><b>TCP</b> — otherwise, with the URL from
 *       {@link QVRStationAPI#buildNatsTcpUrl()}.</li>
 * </ul>
 */
public final class NatsTokenLoader {

    private NatsTokenLoader() {}

    /**
     * Read the NATS access token and resolve the connection target. Returns
     * null when no token is available.
     */
    public static NatsConnectInfo resolveTransport(QVRStationAPI api, QVRSourceData source, String userHash) {
        String token = extractToken(api.getNatsToken());
        // Without a token, no transport is resolved and the caller gets null.
        if (token == null) return null;

        String pathValue = source.getNatsWebsocketPath();
        // WebSocket is used only when a path is announced and a non-empty URL builds from it.
        // Otherwise TCP is used.
        if (pathValue != null && !pathValue.isEmpty()) {
            String wsUrl = api.buildNatsWebsocketUrl(pathValue);
            if (wsUrl != null && !wsUrl.isEmpty()) {
                return new NatsConnectInfo(NatsConnectInfo.Transport.WEBSOCKET, wsUrl, userHash, token);
            }
        }

        String tcpUrl = api.buildNatsTcpUrl();
        // The TCP URL is passed through unchecked.
        return new NatsConnectInfo(NatsConnectInfo.Transport.TCP, tcpUrl, userHash, token);
    }

    /** Pull the token out of the result map, trying {@code qvr-nats-token} then {@code nats_token}. */
    private static String extractToken(Map<String, Object> nats) {
        if (nats == null || nats.isEmpty()) return null;
        // qvr-nats-token wins over nats_token when both are present.
        Object direct = nats.get("qvr-nats-token");
        if (direct == null) direct = nats.get("nats_token");
        if (direct == null) return null;
        // Non-string values are converted to text. A whitespace-only token counts as missing.
        String token = String.valueOf(direct).trim();
        return token.isEmpty() ? null : token;
    }
}
