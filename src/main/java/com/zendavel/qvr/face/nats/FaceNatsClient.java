package com.zendavel.qvr.face.nats;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendavel.qvr.common.SensitiveUrlSanitizer;

import io.nats.client.Connection;
import io.nats.client.ConnectionListener;
import io.nats.client.ErrorListener;
import io.nats.client.Nats;
import io.nats.client.Options;

import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

public final class FaceNatsClient {

    private static final String TAG = "FaceNatsClient";

    private static final Duration PING_INTERVAL    = Duration.ofMinutes(2);
    private static final Duration CONNECT_TIMEOUT  = Duration.ofSeconds(10);

    /**
     * Worker pool for {@link #closeAsync()} calls, since {@link Connection#close()} can block.
     * Daemon threads so pending closes don't keep the process alive.
     */
    private static final ExecutorService CLOSER = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "FaceNats-close");
        t.setDaemon(true);
        return t;
    });

    private final String mServerIdentifier;
    /**
     * Volatile so isConnected() and connection() can read it without the lock. Writes happen only
     * under this monitor.
     */
    @Nullable private volatile Connection mConnection;

    @Nullable private volatile ConnectionListener mConnectionListener;

    /**
     * Monotonic connect token. {@link #connect(NatsConnectInfo, SSLContext)} bumps this and
     * captures the new value before opening the socket; closing bumps it too. When the socket
     * returns, the connect can tell whether it was superseded while blocked inside
     * {@code Nats.connect(...)} and then discards the socket instead of caching it.
     */
    private long mGeneration;

    public FaceNatsClient(@NonNull String serverIdentifier) {
        mServerIdentifier = serverIdentifier;
    }

    /** Optional observer for connection events. */
    public void setConnectionListener(@Nullable ConnectionListener listener) {
        mConnectionListener = listener;
    }

    public boolean isConnected() {
        Connection c = mConnection;
        // A connection that is reconnecting or closed reports false.
        return c != null && c.getStatus() == Connection.Status.CONNECTED;
    }

    @Nullable
    public Connection connection() {
        return mConnection;
    }

    /**
     * Open a TCP/TLS (NATS) or WSS connection per {@link NatsConnectInfo}.
     *
     * @param sslContext used only when {@code info.transport() == WEBSOCKET}; ignored otherwise.
     */
    public void connect(@NonNull NatsConnectInfo info, @Nullable SSLContext sslContext)
            throws IOException, InterruptedException {
        // Bump the generation and claim the slot before connecting so any concurrent close
        // or later connect() supersedes us.
        final long myGeneration;
        final Connection priorConnection;
        // The generation is bumped and the slot cleared in one locked step, so close() or another
        // connect() racing with this call sees a consistent state.
        synchronized (this) {
            myGeneration = ++mGeneration;
            priorConnection = mConnection;
            mConnection = null;
        }
        // Close the prior session synchronously before opening the new one.
        closeQuietly(priorConnection);

        // Only WebSocket connections use the SSLContext.
        if (info.transport() != NatsConnectInfo.Transport.WEBSOCKET) {
            // Clearing this keeps it out of the options and makes the log show false for
            // non-WebSocket transports.
            sslContext = null;
        }

        Options.Builder b = new Options.Builder()
                .server(info.url())
                .token(info.token().toCharArray())
                .pingInterval(PING_INTERVAL)
                .connectionTimeout(CONNECT_TIMEOUT)
                .connectionName("qvr-face-" + mServerIdentifier)
                // Bounded auto-reconnect.
                .maxReconnects(5)
                .reconnectWait(Duration.ofSeconds(2))
                .connectionListener((c, evt) -> {
                    Log.d(TAG, "NATS state [" + mServerIdentifier + "]: " + evt);
                    // The listener is read once into a local, so a concurrent
                    // setConnectionListener(null) cannot cause a null call between the check and
                    // the call.
                    ConnectionListener l = mConnectionListener;
                    if (l != null) l.connectionEvent(c, evt);
                })
                .errorListener(new ErrorListener() {
                    @Override public void errorOccurred(Connection c, String error) {
                        Log.w(TAG, "NATS error [" + mServerIdentifier + "]: " + error);
                    }
                    @Override public void exceptionOccurred(Connection c, Exception e) {
                        Log.w(TAG, "NATS exception [" + mServerIdentifier + "]", e);
                    }
                })
                .oldRequestStyle();

        if (info.transport() == NatsConnectInfo.Transport.WEBSOCKET) {
            // Carry the URL's path and query into the WebSocket upgrade request.
            if (sslContext != null) b.sslContext(sslContext);
            String wsPath = extractWsPath(info.url());
            // A root path needs no interceptor. extractWsPath returns "/" for an empty path and
            // null when the URL fails to parse; either way the default request line is used.
            if (wsPath != null && !wsPath.isEmpty() && !"/".equals(wsPath)) {
                final String finalWsPath = wsPath;
                b.httpRequestInterceptor(req -> req.uri(finalWsPath));
            }
        }
        Options opts = b.build();

        Log.d(TAG, "connect " + mServerIdentifier + " url=" + SensitiveUrlSanitizer.sanitize(info.url())
                + " transport=" + info.transport()
                + " sslContext=" + (sslContext != null));

        // This blocks without holding the lock, up to the connect timeout, so close() can run
        // meanwhile. If it throws, the generation is still bumped and no connection is cached.
        Connection conn = Nats.connect(opts);
        // Only publish the connection if our generation is still current. A superseded connect
        // discards what we just opened instead of caching it.
        synchronized (this) {
            // A mismatch means close() or a later connect() ran while this one was blocked.
            if (myGeneration == mGeneration) {
                mConnection = conn;
                return;
            }
        }
        // The close happens outside the lock. The throw makes the caller see failure instead of a
        // silent success with nothing cached.
        closeQuietly(conn);
        throw new IOException("NATS connect for " + mServerIdentifier + " superseded");
    }

    /**
     * Synchronously close the live connection, if any. Blocking.
     */
    public void close() {
        closeQuietly(drop());
    }

    /**
     * Detach the live connection and schedule its close on {@link #CLOSER}, so the caller
     * isn't blocked by {@link Connection#close()}.
     */
    public void closeAsync() {
        Connection conn = drop();
        if (conn != null) {
            CLOSER.execute(() -> closeQuietly(conn));
        }
    }

    /**
     * The bump and the clear are done under the same monitor as connect(), so a racing connect
     * cannot publish its socket after this point.
     */
    private synchronized Connection drop() {
        // Bump the generation first so any in-flight connect that's still blocking inside
        // Nats.connect(...) sees it was superseded and discards its socket instead of caching it.
        mGeneration++;
        Connection conn = mConnection;
        mConnection = null;
        return conn;
    }

    @Nullable
    private static String extractWsPath(@NonNull String url) {
        try {
            // URI.create throws IllegalArgumentException on a malformed URL. The catch turns that
            // into null, which means no interceptor.
            URI u = URI.create(url);
            String path = u.getRawPath();
            String query = u.getRawQuery();
            if (path == null || path.isEmpty()) path = "/";
            // Raw forms keep percent-encoding intact. For example, path "/ws" and query "k=1" give
            // "/ws?k=1".
            if (query != null) path = path + "?" + query;
            return path;
        } catch (Exception e) {
            return null;
        }
    }

    private void closeQuietly(@Nullable Connection conn) {
        if (conn == null) return;
        try {
            // Exceptions, including interruption, are logged and swallowed, so close() and
            // closeAsync() never throw.
            conn.close();
        } catch (Exception e) {
            Log.w(TAG, "close failed for " + mServerIdentifier, e);
        }
    }
}
