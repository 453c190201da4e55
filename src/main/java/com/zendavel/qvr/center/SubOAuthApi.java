package com.zendavel.qvr.center;

import android.content.Context;
import android.util.Log;

import com.zendavel.qvr.common.SensitiveUrlSanitizer;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.util.HttpRequestSSLUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Per-autonomy QNE OAuth password-grant login against
 * {@code <origin>/qne/oauth/token}. Username and password are caller-supplied
 * and not stored here.
 */
public final class SubOAuthApi {

    private SubOAuthApi() {
    }

    private static final String TAG = "SubOAuthApi";

    private static final int TIMEOUT_MS = 8_000;

    /** The raw QNE token pair returned by /qne/oauth/token. */
    public static final class TokenPair {
        public final String accessToken;
        public final String refreshToken;
        public final long expiresInSec;
        public TokenPair(String accessToken, String refreshToken, long expiresInSec) {
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
            this.expiresInSec = expiresInSec;
        }
    }

    /**
     * Run a password grant against the autonomy's QNE auth endpoint.
     *
     * @param server   the server row (used for the trust key and fallback origin)
     * @param autonomy the autonomy being logged into
     * @param username the operator username
     * @param password the operator password
     * @return the token pair on success, or {@code null} on any failure
     */
    public static TokenPair login(Context context, QCL_Server server,
                                  CenterAutonomy autonomy, String username, String password) {
        // The autonomy's own origin when known, else the server's center URL.
        String base = (autonomy.origin != null && !autonomy.origin.isEmpty())
                ? autonomy.origin
                : CenterStreamUrls.resolveCenterHostUrl(server);
        String url = base + "/qne/oauth/token";
        String body = "grant_type=password"
                + "&username=" + CenterJson.urlEncode(username)
                + "&password=" + CenterJson.urlEncode(password);

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            if (conn instanceof HttpsURLConnection) {
                // Trust comes from the per-key trust manager, which also checks the
                // hostname of a certificate that the system CAs vouch for.
                new HttpRequestSSLUtil(context,
                        CenterAutonomy.trustKey(server, autonomy, CenterEndpointOrigin.DIRECT))
                        .setConnectionInfo((HttpsURLConnection) conn);
            }
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");

            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.getBytes("UTF-8"));
            }
            int http = conn.getResponseCode();
            if (http != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "qne/oauth/token autonomy=" + autonomy.autonomyId
                        + " http=" + http);
                return null;
            }
            StringBuilder sb = new StringBuilder();
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = r.readLine()) != null) sb.append(line);
            }
            JSONObject obj = new JSONObject(sb.toString());
            String access = obj.optString("access_token", "");
            if (access.isEmpty()) {
                Log.w(TAG, "qne/oauth/token autonomy=" + autonomy.autonomyId
                        + " no access_token in response");
                return null;
            }
            String refresh = obj.optString("refresh_token", null);
            long expiresIn = obj.optLong("expires_in", 0);
            return new TokenPair(access, refresh, expiresIn);
        } catch (Exception e) {
            // Sanitize URL and error text before logging.
            Log.w(TAG, "qne/oauth/token autonomy=" + autonomy.autonomyId
                    + " failed: " + SensitiveUrlSanitizer.sanitize(url)
                    + " " + SensitiveUrlSanitizer.sanitize(String.valueOf(e)));
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
