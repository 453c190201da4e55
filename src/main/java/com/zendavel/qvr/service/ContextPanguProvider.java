/*
 * Adapts a shared dependency provider to one server: SSL sockets and the task executor come from
 * the wrapped shared provider, while date formats, the API root, channels, e-maps and access-right
 * or smart-search updates are answered from the bound ServerConnectionContext. Instances are built
 * only through of(), which keeps a single wrapper layer around the shared provider. Each method
 * reads the context's source data at call time, so answers follow whatever data the context holds
 * when asked.
 */
package com.zendavel.qvr.service;

import com.zendavel.qvr.map.EmapInfo;
import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;
import com.zendavel.qvr.qtshttp.qvrstation.QVRSourceData;
import com.zendavel.qvr.qtshttp.qvrstation.QVRStation;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.SSLSocketFactory;

/**
 * Per-server {@link QPangu.QPanguDependencyProvider} that resolves the APIRoot, time zone,
 * channels and e-maps from the server's own {@link ServerConnectionContext}, while
 * delegating the SSL socket factory and task executor to the shared provider.
 */
final class ContextPanguProvider implements QPangu.QPanguDependencyProvider {
    /**
     * The server whose session and source data answer per-server queries; fixed for the wrapper's
     * lifetime.
     */
    private final ServerConnectionContext ctx;
    private final QPangu.QPanguDependencyProvider shared;

    private ContextPanguProvider(ServerConnectionContext ctx, QPangu.QPanguDependencyProvider shared) {
        this.ctx = ctx;
        this.shared = shared;
    }

    static QPangu.QPanguDependencyProvider of(ServerConnectionContext ctx, QPangu.QPanguDependencyProvider old) {
        // Identity comparison: rebinding the same context object returns the existing wrapper, so
        // repeated calls allocate nothing.
        if (old instanceof ContextPanguProvider && ((ContextPanguProvider) old).ctx == ctx) {
            return old; // already bound to this context
        }
        // Rewrapping a provider bound to server A for server B takes A's shared provider, so B
        // delegates straight to it rather than through A.
        QPangu.QPanguDependencyProvider base = (old instanceof ContextPanguProvider)
                ? ((ContextPanguProvider) old).shared : old; // never nest
        return new ContextPanguProvider(ctx, base);
    }

    @Override public SSLSocketFactory getSSLSocketFactory(String host) { return shared.getSSLSocketFactory(host); }
    @Override public ExecutorService getTaskExecutor() { return shared.getTaskExecutor(); }

    @Override
    public SimpleDateFormat getSimpleDateFormatWithTimeZone(String pattern) {
        QVRSourceData sd = ctx.getSourceData();
        // A new SimpleDateFormat is built per call in the server's own zone; with no known zone
        // the shared provider decides the zone.
        if (sd != null && sd.hasTimeZone()) {
            SimpleDateFormat f = new SimpleDateFormat(pattern);
            f.setTimeZone(sd.getTimeZone());
            return f;
        }
        return shared.getSimpleDateFormatWithTimeZone(pattern);
    }

    @Override
    public String getAPIRoot() {
        // Preference 1 — the QVRStation stored on this context's session.
        QCL_Session sess = ctx.getSession();
        Object st = (sess != null) ? sess.getExtraInfo("QVRStation") : null;
        // The session's station wins only when it reports a known API root; otherwise the source
        // data is tried next.
        if (st instanceof QVRStation && ((QVRStation) st).knowsAPIRoot()) {
            return ((QVRStation) st).getAPIRoot();
        }
        // Preference 2 — the per-server source data.
        QVRSourceData sd = ctx.getSourceData();
        if (sd != null && sd.hasQVREntry()) {
            return sd.getAPIRoot();
        }
        // Last resort: the app-wide value, logged so the fallback is visible.
        DebugLog.log("[ContextPanguProvider] no prefix of its own for "
                + ctx.getServerUniqueID() + ", using the app-wide one");
        return shared.getAPIRoot();
    }

    @Override
    public QVRChannelEntry getChannel(String channelName) {
        QVRSourceData sd = ctx.getSourceData();
        // Channel, channel-list and e-map lookups return null when the context has no source data,
        // with no fallback to the shared provider.
        return (sd != null) ? sd.getChannel(channelName) : null;
    }

    @Override
    public ArrayList<QVRChannelEntry> getChannelList() {
        QVRSourceData sd = ctx.getSourceData();
        return (sd != null) ? sd.getChannelList() : null;
    }

    @Override
    public EmapInfo getEmap(String emapName) {
        QVRSourceData sd = ctx.getSourceData();
        return (sd != null) ? sd.getEmap(emapName) : null;
    }

    @Override
    public void setAccessRightPrototype(Map<String, Object> accessRight) {
        QVRSourceData sd = ctx.getSourceData();
        // Writes go only to this server's source data and are dropped when it has none.
        if (sd != null) sd.setAccessRightPrototype(accessRight);
    }

    @Override
    public void updateSmartSearchItem(Map<String, Object> map) {
        QVRSourceData sd = ctx.getSourceData();
        if (sd != null) sd.updateSmartSearchItem(map);
    }
}
