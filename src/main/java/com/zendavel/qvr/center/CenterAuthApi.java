package com.zendavel.qvr.center;

import android.util.Base64;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.QtsHttpConnection;
import com.zendavel.qdk.qtshttp.QtsHttpResponse;
import com.zendavel.qdk.qtshttp.QtsHttpSession;
import com.zendavel.qvr.common.CommonFunctions;
import com.zendavel.qvr.common.SensitiveUrlSanitizer;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;

/**
 * POST helpers for QVR Center authentication endpoints.
 *
 * <ul>
 *   <li>{@code POST /qvrcenter/auth/token} — password grant or refresh_token grant.</li>
 *   <li>{@code POST /qvrcenter/auth/v1/validate_token} — 2xx if the token is still valid.</li>
 *   <li>{@code POST /qvrcenter/auth/v1/invalidate_token} — best-effort revocation.</li>
 * </ul>
 *
 * <p>Network calls block the calling thread; callers must run them off the main thread.
 */
public final class CenterAuthApi {

    /**
     * Every log line starts with this prefix so the class's entries can be filtered together.
     */
    private static final String TAG = "CenterAuthApi: ";

    /** Connection timeout used by all center auth calls. */
    private static final int TIMEOUT_MS = 15000;

    /** Default token lifetime when the server omits {@code expires_at}. */
    private static final long DEFAULT_TOKEN_LIFETIME_SECONDS = 3600L;

    // Per-endpoint paths.
    private static final String PATH_TOKEN = "/qvrcenter/auth/token";
    private static final String PATH_VALIDATE_TOKEN = "/qvrcenter/auth/v1/validate_token";
    private static final String PATH_INVALIDATE_TOKEN = "/qvrcenter/auth/v1/invalidate_token";


    private CenterAuthApi() { /* utility */ }

    /**
     * Parses a token endpoint response body into a Map. Throws
     * {@link IllegalStateException} when the body is not valid JSON.
     */
    static Map<String, Object> parseTokenBody(String body) {
        try {
            // The parser's message goes through SensitiveUrlSanitizer because the exception text
            // can reach the UI through LoginCallback.onFailure.
            return CommonFunctions.jsonToMap(body);
        } catch (JSONException e) {
            throw new IllegalStateException("Center token response unreadable: "
                    + SensitiveUrlSanitizer.sanitize(e.getMessage()));
        }
    }

    /**
     * Trade password credentials for a Center access/refresh token pair.
     * Blocks the calling thread. Throws on empty body, unparseable JSON, or a
     * response without an access token.
     *
     * @param server  top-level Center {@link QCL_Server}
     * @param username Center username
     * @param plaintextPwd password as supplied by the user
     * @return parsed {@link CenterTokenResponse}
     * @throws Exception any I/O, JSON, or HTTP error — caller decides how to surface
     */
    public static CenterTokenResponse login(QCL_Server server, String username, String plaintextPwd) throws Exception {
        String url = buildBaseUrl(server) + PATH_TOKEN;
        // The password is sent base64-encoded (Base64.NO_WRAP) in the form body.
        String pwdB64 = Base64.encodeToString(plaintextPwd.getBytes("UTF-8"), Base64.NO_WRAP);
        // Every value is URL-encoded, including the base64 password. Base64 can contain '+', '/'
        // and '=', and form decoding would otherwise turn a '+' into a space.
        String body = "grant_type=password"
                + "&client_id=" + URLEncoder.encode("YOUR_CLIENT_ID", "UTF-8")
                + "&client_secret=" + URLEncoder.encode("YOUR_CLIENT_SECRET", "UTF-8")
                + "&username=" + URLEncoder.encode(username, "UTF-8")
                + "&password=" + URLEncoder.encode(pwdB64, "UTF-8");

        QtsHttpSession session = new QtsHttpSession();
        session.setHostName(server.getHost());
        session.setTimeOutMilliseconds(TIMEOUT_MS);
        session.setServerID(server.getUniqueID());
        session.setIsKeepCertificate(true);
        session.setSecureConnection(server.isSSL());

        // Only the sanitized URL is logged; the body holding username and password is never
        // logged.
        DebugLog.log(TAG + "login POST " + SensitiveUrlSanitizer.sanitize(url));
        QtsHttpResponse resp = QtsHttpConnection.doPost(session, url, body, new QtsHttpCancelController());
        // A null response or null content fails before parsing, so parseTokenBody never receives
        // null from here.
        if (resp == null || resp.getContent() == null) {
            throw new IllegalStateException("Empty response from Center auth endpoint");
        }
        Map<String, Object> jobj = parseTokenBody(resp.getContent());
        if (jobj == null || !jobj.containsKey("access_token")) {
            // String.valueOf gives the text "null" when error_description is absent, e.g. "Center
            // login failed: null".
            String desc = jobj != null ? String.valueOf(jobj.get("error_description"))
                    : SensitiveUrlSanitizer.sanitize(resp.getContent());
            throw new IllegalStateException("Center login failed: " + desc);
        }
        // A password grant has no earlier refresh token, so a response without refresh_token
        // leaves it null.
        return parseTokenResponse(jobj, null);
    }

    /**
     * Submit a refresh-token grant. Blocks the calling thread.
     */
    public static CenterTokenResponse refresh(QCL_Server server, String refreshToken) throws Exception {
        if (server == null) throw new IllegalArgumentException("server == null");
        if (refreshToken == null || refreshToken.isEmpty()) {
            throw new IllegalArgumentException("refresh_token is empty");
        }
        String url = buildBaseUrl(server) + PATH_TOKEN;
        String body = "grant_type=refresh_token"
                + "&client_id=" + URLEncoder.encode("YOUR_CLIENT_ID", "UTF-8")
                + "&client_secret=" + URLEncoder.encode("YOUR_CLIENT_SECRET", "UTF-8")
                + "&refresh_token=" + URLEncoder.encode(refreshToken, "UTF-8");

        QtsHttpSession session = new QtsHttpSession();
        session.setHostName(server.getHost());
        session.setTimeOutMilliseconds(TIMEOUT_MS);
        session.setServerID(server.getUniqueID());
        session.setIsKeepCertificate(true);
        session.setSecureConnection(server.isSSL());

        DebugLog.log(TAG + "refresh POST " + SensitiveUrlSanitizer.sanitize(url));
        QtsHttpResponse resp = QtsHttpConnection.doPost(session, url, body, new QtsHttpCancelController());
        if (resp == null || resp.getContent() == null) {
            throw new IllegalStateException("Empty response from Center refresh endpoint");
        }
        Map<String, Object> jobj = parseTokenBody(resp.getContent());
        if (jobj == null || !jobj.containsKey("access_token")) {
            String desc = jobj != null ? String.valueOf(jobj.get("error_description"))
                    : SensitiveUrlSanitizer.sanitize(resp.getContent());
            // A refresh-window rejection surfaces as a distinct exception.
            if (desc != null && desc.toLowerCase(Locale.US).contains("refresh window")) {
                // Callers can catch this type separately from the generic IllegalStateException
                // below.
                throw new RefreshWindowClosedException(desc);
            }
            throw new IllegalStateException("Center refresh failed: " + desc);
        }
        // The current refresh token is the fallback, so a server that does not rotate refresh
        // tokens keeps the one already in use.
        return parseTokenResponse(jobj, refreshToken);
    }

    /**
     * Thrown when Center rejects a {@code refresh_token} grant because the
     * request falls outside the server-side refresh window.
     */
    public static class RefreshWindowClosedException extends Exception {
        public RefreshWindowClosedException(String message) { super(message); }
    }

    /**
     * Builds a {@link CenterTokenResponse} from an already-decoded JSON map.
     * {@code refreshFallback} is the value to keep when the server omits
     * {@code refresh_token}.
     */
    static CenterTokenResponse parseTokenResponse(Map<String, Object> jobj, String refreshFallback) {
        if (jobj == null) throw new IllegalStateException("Center token response is empty");
        String access = nonEmptyString(jobj.get("access_token"));
        if (access == null) throw new IllegalStateException("Center token response has empty access_token");
        String refresh = nonEmptyString(jobj.get("refresh_token"));
        // The fallback may itself be null, as it is after a password login.
        if (refresh == null) refresh = refreshFallback;
        String type = nonEmptyString(jobj.get("token_type"));
        // This default matches the "QNAP_JWS " prefix used in the Authorization headers below.
        if (type == null) type = "QNAP_JWS";
        long expAt = CenterJson.asLong(jobj.get("expires_at"));
        // expires_at is epoch seconds. A missing, zero or negative value becomes now plus one
        // hour, e.g. now = 1000 s gives 4600 s.
        if (expAt <= 0L) expAt = (System.currentTimeMillis() / 1000L) + DEFAULT_TOKEN_LIFETIME_SECONDS;
        return new CenterTokenResponse(access, refresh, type, expAt);
    }

    /**
     * Coerce a Map value that should be a non-empty string. Returns null for
     * null, empty strings, and the literal "null".
     */
    private static String nonEmptyString(Object v) {
        if (v == null) return null;
        // Non-string values are stringified and trimmed, so "  abc " becomes "abc" and
        // whitespace-only counts as empty.
        String s = String.valueOf(v).trim();
        // The text "null", in any case, is treated as absent, as a stringified JSON null would be.
        if (s.isEmpty() || "null".equalsIgnoreCase(s)) return null;
        return s;
    }

    /**
     * Server-side validation. Returns true only on 2xx; rejection and
     * indeterminate results both return false. Blocks the calling thread.
     */
    public static boolean validateToken(QCL_Server server, String accessToken) {
        Boolean r = validateTokenDetailed(server, accessToken);
        return Boolean.TRUE.equals(r);
    }

    /**
     * Tri-state validation. Rejection (401/403) returns FALSE; transport failure
     * or any other status is indeterminate and returns null.
     */
    public static Boolean validateTokenDetailed(QCL_Server server, String accessToken) {
        // Missing input is a definite rejection (FALSE), not indeterminate (null), so no network
        // call is made.
        if (server == null || accessToken == null || accessToken.isEmpty()) return Boolean.FALSE;
        String url = buildBaseUrl(server) + PATH_VALIDATE_TOKEN;
        HashMap<String, String> headers = new HashMap<>();
        // The token travels only in this header; the POST body is empty.
        headers.put("Authorization", "QNAP_JWS " + accessToken);
        try {
            QtsHttpSession session = newSession(server);
            QtsHttpResponse resp = QtsHttpConnection.doPost(session, url, "", headers, new QtsHttpCancelController());
            // A null response maps to -1, which classifies as indeterminate.
            return classifyValidateResponse(resp != null ? resp.getResponseCode() : -1);
        } catch (Exception e) {
            // Network failure: indeterminate.
            DebugLog.log(TAG + "validate_token indeterminate " + e);
            return null;
        }
    }

    /**
     * Map a validate_token HTTP status to the tri-state result: 2xx →
     * TRUE, 401/403 → FALSE, anything else (notably -1 transport failure) →
     * null (indeterminate).
     */
    public static Boolean classifyValidateResponse(int code) {
        // Only 200..299 is TRUE. Other codes such as 404, 500 or a redirect are null, not FALSE,
        // so callers do not discard a token on an ambiguous result.
        if (code >= 200 && code < 300) return Boolean.TRUE;
        if (code == 401 || code == 403) return Boolean.FALSE;
        return null;
    }

    /** Fire-and-forget revocation call; the result is only logged. */
    public static void invalidateToken(QCL_Server server, String accessToken) {
        // Without a server or token there is nothing to revoke, and the call returns silently.
        if (server == null || accessToken == null || accessToken.isEmpty()) return;
        String url = buildBaseUrl(server) + PATH_INVALIDATE_TOKEN;
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", "QNAP_JWS " + accessToken);
        try {
            QtsHttpSession session = newSession(server);
            QtsHttpResponse resp = QtsHttpConnection.doPost(session, url, "", headers, new QtsHttpCancelController());
            // The status is only logged; there is no retry and no error reaches the caller.
            DebugLog.log(TAG + "invalidate_token HTTP " +
                    (resp != null ? resp.getResponseCode() : -1));
        } catch (Exception e) {
            DebugLog.log(TAG + "invalidate_token error " + e);
        }
    }

    /** Base URL of the Center host. */
    private static String buildBaseUrl(QCL_Server server) {
        return CenterStreamUrls.resolveCenterHostUrl(server);
    }

    private static QtsHttpSession newSession(QCL_Server server) {
        QtsHttpSession session = new QtsHttpSession();
        session.setHostName(server.getHost());
        session.setTimeOutMilliseconds(TIMEOUT_MS);
        session.setServerID(server.getUniqueID());
        session.setIsKeepCertificate(true);
        session.setSecureConnection(server.isSSL());
        return session;
    }
}
