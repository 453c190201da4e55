package com.zendavel.qvr.export;

import android.content.Context;
import android.util.Log;

import com.zendavel.qdk.qtshttp.QtsHttpSession;
import com.zendavel.qvr.center.CenterAutonomy;
import com.zendavel.qvr.center.CenterPlaybackSessions;
import com.zendavel.qvr.center.CenterSession;
import com.zendavel.qvr.center.CenterSessionStore;
import com.zendavel.qvr.center.CenterStreamUrls;
import com.zendavel.qvr.center.CenterTopology;
import com.zendavel.qvr.common.CommonResource;
import com.zendavel.qvr.common.SensitiveUrlSanitizer;
import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;
import com.zendavel.qvr.qtshttp.qvrstation.QVRStation;
import com.zendavel.qvr.service.QVRServiceManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

/**
 * Resolve the export stream URL for a recording channel and open it: decides between a
 * Center playback URL and the station-local {@code qplay.cgi} one.
 */
public final class ExportStreamUrl {

    private static final String TAG = "ExportStreamUrl";

    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 50_000;

    private ExportStreamUrl() {
    }

    /**
     * Resolve the URL for the open session and open a connection to it: the Center playback
     * URL when Center is logged in and the autonomy is reachable, otherwise the station-local
     * {@code qplay.cgi?cmd=get&session=} endpoint.
     *
     * @param entry      the channel (carries the parent server for the station-local host)
     * @param sessionId  the opened export session id
     * @param appContext context passed to the SSL connection setup
     * @return a connected {@code HttpURLConnection} that answered HTTP 200
     * @throws IOException when the URL cannot be built or the stream does not answer HTTP 200
     */
    public static HttpURLConnection open(QVRChannelEntry entry, String sessionId, Context appContext)
            throws IOException {
        // Center is tried first. A null URL means the station-local path is used.
        String url = centerUrl(entry, sessionId);
        boolean centerMode = (url != null);
        QtsHttpSession session = null;
        if (!centerMode) {
            QVRStation station = stationFor(entry);
            if (station == null) {
                throw new IOException("no station for the export channel");
            }
            session = station.getSession();
            if (session == null) {
                throw new IOException("no session for the export channel");
            }
            // Scheme and port both follow isSecureConnection, so they always agree.
            String scheme = session.isSecureConnection() ? "https" : "http";
            int port = session.isSecureConnection()
                    ? session.getSSLPortNum() : session.getPortNum();
            // Locale.US keeps the port digits ASCII whatever the device locale.
            url = String.format(Locale.US,
                    "%s://%s:%d/%s/apis/qplay.cgi?ver=v1&cmd=get&session=%s&%s=%s",
                    scheme, session.getHostName(), port,
                    station.getAPIRoot(), sessionId, station.getQAuthType(), session.getSID());
        }
        // Sanitized before logging because the station URL carries the session SID in its query.
        Log.d(TAG, "Export stream " + SensitiveUrlSanitizer.sanitize(url));
        URLConnection urlConnection = new URL(url).openConnection();
        urlConnection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        urlConnection.setReadTimeout(READ_TIMEOUT_MS);
        urlConnection.addRequestProperty("Cache-Control", "no-cache");
        // Ask for the body unencoded.
        urlConnection.setRequestProperty("Accept-Encoding", "identity");
        // Center URLs and secure station sessions go through the SSL setup.
        int code;
        // On the station path, session is non-null here because open() throws earlier otherwise.
        // On the Center path, the short-circuit keeps session from being read.
        if (centerMode || session.isSecureConnection()) {
            HttpsURLConnection sslConnection = (HttpsURLConnection) urlConnection;
            CommonResource.setConnectionPass(sslConnection, appContext);
            // getResponseCode() sends the request and waits for the status line.
            code = sslConnection.getResponseCode();
        } else {
            code = ((HttpURLConnection) urlConnection).getResponseCode();
        }
        // On any status other than 200 the connection is closed before throwing, so the caller
        // only ever receives a connection that answered 200.
        if (code != HttpURLConnection.HTTP_OK) {
            ((HttpURLConnection) urlConnection).disconnect();
            throw new IOException("qplay cmd=get answered HTTP " + code);
        }
        return (HttpURLConnection) urlConnection;
    }

    /**
     * The Center playback URL for the open session, or null when the station-local path must
     * be used: Center not logged in, no server, the autonomy unknown, or the autonomy
     * unreachable.
     */
    private static String centerUrl(QVRChannelEntry entry, String sessionId) {
        if (!CenterSessionStore.isLoggedIn()) return null;
        CenterSession cs = CenterSessionStore.get();
        if (cs == null || cs.server == null) return null;
        CenterAutonomy autonomy = CenterPlaybackSessions.find(sessionId);
        // An autonomy registered for the playback session wins. The channel GUID lookup is only a
        // fallback.
        if (autonomy == null && entry != null) autonomy = CenterTopology.findAutonomyByChannelGuid(entry.getGUID());
        if (autonomy == null) return null;
        // An unreachable autonomy falls back to the station-local URL instead of failing the
        // export.
        if (!CenterTopology.isAutonomyReachable(autonomy.key())) {
            Log.d(TAG, "Center export skipped, sub unreachable autonomy=" + autonomy.key());
            return null;
        }
        return CenterStreamUrls.playbackStream(cs.server, autonomy, sessionId);
    }

    /** The channel's parent server when set and found, else the default station. */
    private static QVRStation stationFor(QVRChannelEntry entry) {
        QVRServiceManager svc = QVRServiceManager.getInstance();
        String parentUID = (entry != null) ? entry.getParentServerUID() : null;
        // An empty parent UID is treated like no parent.
        QVRStation station = (parentUID != null && !parentUID.isEmpty())
                ? svc.getQVRStation(parentUID) : svc.getQVRStation();
        // An unknown parent UID falls back to the default station. That can still be null, which
        // open() reports as an IOException.
        return station != null ? station : svc.getQVRStation();
    }
}
