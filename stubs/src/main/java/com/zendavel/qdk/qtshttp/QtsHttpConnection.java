// Stand-in for the maker's QDK HTTP library (com.zendavel.qdk): plain HttpURLConnection requests to the NAS.
package com.zendavel.qdk.qtshttp;

import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.util.HttpRequestSSLUtil;
import com.zendavel.qdk.qtshttp.exception.QtsHttpException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpSSLCertificateException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

/**
 * HTTP(S) requests made with a session's host, port, agent and timeout; a cancel controller can
 * stop a request in flight.
 */
public class QtsHttpConnection {

    /** GET of url (absolute, or a path below the session's base URL). */
    public static QtsHttpResponse setRequest(QtsHttpSession session, String url, QtsHttpCancelController cancel) throws Exception {
        return request(session, url, "GET", null, null, cancel);
    }

    /** GET with extra request headers. */
    public static QtsHttpResponse setRequest(QtsHttpSession session, String url, HashMap<String, String> headers, QtsHttpCancelController cancel) throws Exception {
        return request(session, url, "GET", null, headers, cancel);
    }

    /** POST of a form payload. */
    public static QtsHttpResponse setRequest(QtsHttpSession session, String url, String payload, QtsHttpCancelController cancel) throws Exception {
        return request(session, url, "POST", payload, setContentType(false), cancel);
    }

    /** POST of a body; JSON when it looks like JSON, else a form. */
    public static QtsHttpResponse doPost(QtsHttpSession session, String url, String body, QtsHttpCancelController cancel) throws Exception {
        return request(session, url, "POST", body, setContentType(looksLikeJson(body)), cancel);
    }

    /** POST of a body with extra request headers. */
    public static QtsHttpResponse doPost(QtsHttpSession session, String url, String body, HashMap<String, String> headers, QtsHttpCancelController cancel) throws Exception {
        HashMap<String, String> all = setContentType(looksLikeJson(body));
        if (headers != null) {
            all.putAll(headers);
        }
        return request(session, url, "POST", body, all, cancel);
    }

    /** POST of a body sent as raw bytes with the given headers. */
    public static QtsHttpResponse doPostDataGenerateByByte(QtsHttpSession session, String url, String body, HashMap<String, String> headers, QtsHttpCancelController cancel) throws Exception {
        return request(session, url, "POST", body, headers, cancel);
    }

    /** Content-Type header: JSON when isJson, else a URL-encoded form. */
    public static HashMap<String, String> setContentType(boolean isJson) {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", isJson ? "application/json; charset=utf-8" : "application/x-www-form-urlencoded; charset=utf-8");
        return headers;
    }

    /**
     * Certificate handling of an HTTPS connection: with keepCertificate the certificate the server
     * presents passes and, unless the system's CAs vouch for it, is kept for this server id (as
     * HttpRequestSSLUtil keeps an accepted one); otherwise the platform's checks apply.
     */
    public static void setSSLConnectionInfo(HttpsURLConnection connection, String serverID, boolean keepCertificate) {
        if (connection == null || !keepCertificate) {
            return;
        }
        try {
            new HttpRequestSSLUtil(null, serverID, true).setConnectionInfo(connection);
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /** Full URL of a request: url itself when absolute, else below the session's base URL. */
    public static String buildUrl(QtsHttpSession session, String url) {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        return session.getBaseUrl() + (url.startsWith("/") ? "" : "/") + url;
    }

    private static boolean looksLikeJson(String body) {
        String t = body != null ? body.trim() : "";
        return t.startsWith("{") || t.startsWith("[");
    }

    private static QtsHttpResponse request(QtsHttpSession session, String url, String method, String body,
                                           Map<String, String> headers, QtsHttpCancelController cancel) throws Exception {
        if (cancel != null && cancel.isCancelled()) {
            return null;
        }
        String fullUrl = buildUrl(session, url);
        HttpURLConnection conn = (HttpURLConnection) new URL(fullUrl).openConnection();
        if (conn instanceof HttpsURLConnection) {
            setSSLConnectionInfo((HttpsURLConnection) conn, session.getServerID(), session.isKeepCertificate());
        }
        if (cancel != null) {
            cancel.setConnection(conn);
        }
        try {
            conn.setConnectTimeout(session.getTimeOutMilliseconds());
            conn.setReadTimeout(session.getTimeOutMilliseconds());
            conn.setRequestMethod(method);
            if (!session.getAgentName().isEmpty()) {
                conn.setRequestProperty("User-Agent", session.getAgentName());
            }
            if (headers != null) {
                for (Map.Entry<String, String> h : headers.entrySet()) {
                    conn.setRequestProperty(h.getKey(), h.getValue());
                }
            }
            if (body != null) {
                byte[] data = body.getBytes(StandardCharsets.UTF_8);
                conn.setDoOutput(true);
                conn.setFixedLengthStreamingMode(data.length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(data);
                }
            }
            int code = conn.getResponseCode();
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String content = in != null ? readAll(in) : "";
            return new QtsHttpResponse(code, content);
        } catch (SSLException e) {
            DebugLog.log("QtsHttpConnection SSL failure: " + e);
            throw new QtsHttpSSLCertificateException();
        } catch (IOException e) {
            if (cancel != null && cancel.isCancelled()) {
                return null;
            }
            throw new QtsHttpException(e.toString());
        } finally {
            if (cancel != null) {
                cancel.setConnection(null);
            }
            conn.disconnect();
        }
    }

    /** Reads a stream to its end as UTF-8 text and closes it. */
    public static String readAll(InputStream in) throws IOException {
        try (InputStream is = in) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = is.read(chunk)) > 0) {
                buffer.write(chunk, 0, n);
            }
            return buffer.toString("UTF-8");
        }
    }
}
