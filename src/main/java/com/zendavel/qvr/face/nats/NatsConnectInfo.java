/*
 * Immutable holder for one resolved NATS connection target, keeping the transport kind, URL, user
 * and token together for the caller that opens the connection.
 */
package com.zendavel.qvr.face.nats;

/**
 * Resolved NATS connection target — transport, URL and credentials.
 */
public final class NatsConnectInfo {

    public enum Transport {
        /** Plain TCP connection. */
        TCP,
        /** WebSocket connection. */
        WEBSOCKET
    }

    private final Transport transport;
    private final String url;
    private final String user;
    private final String token;

    public NatsConnectInfo(Transport transport, String url,
                           String user, String token) {
        this.transport = transport;
        this.url = url;
        // A null user or token is stored as an empty string, so those accessors never return null;
        // transport and url are kept exactly as passed.
        this.user = user == null ? "" : user;
        this.token = token == null ? "" : token;
    }

    public Transport transport() { return transport; }
    public String url() { return url; }
    public String user() { return user; }
    public String token() { return token; }
}
