/*
 * Recognizes three pairing schemes without regard to case and turns a URI into a list of
 * PairingServer entries. parse dispatches on the lowercased scheme. The single schemes read host,
 * port, the name query parameter and the userinfo from the URI itself. The multi scheme reads a
 * version number and a base64url-encoded JSON array of server objects. Every validation failure
 * raises PairingUrlException; only a version above the supported one carries
 * REASON_UNSUPPORTED_VERSION, and all others are generic. The class holds no state.
 */
package com.zendavel.qvr.pairing;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the three "surv*://" pairing URL schemes:
 *
 * <pre>
 * survs://[user[:pwd]@]host:port[?name=NAME]      // single, SSL
 * surv://[user[:pwd]@]host:port[?name=NAME]       // single, plain
 * survms://?v=1&servers=BASE64URL(JSON-array)     // multi
 * </pre>
 *
 * Error handling: single-server parsing throws {@link PairingUrlException}
 * if host or port is missing / invalid. Multi-server parsing throws
 * {@link PairingUrlException} on unknown version, empty base64, malformed
 * JSON, or sub-entries missing host/port. The parser never logs the
 * password; the UI layer decides how to surface it to the user.
 */
public final class PairingUrlParser {

    public static final String SCHEME_SSL = "survs";
    public static final String SCHEME_PLAIN = "surv";
    public static final String SCHEME_MULTI = "survms";

    /** Highest app-supported value of the {@code v} query parameter. */
    public static final int SUPPORTED_MULTI_VERSION = 1;

    private PairingUrlParser() { /* utility class */ }

    /**
     * Uses the same lowercase comparison as parse, so "SURVS" is accepted here and parsed as SSL.
     */
    public static boolean isPairingScheme(@Nullable String scheme) {
        if (scheme == null) return false;
        String s = scheme.toLowerCase();
        return SCHEME_SSL.equals(s) || SCHEME_PLAIN.equals(s) || SCHEME_MULTI.equals(s);
    }

    /**
     * Parse the supplied URI. Always returns at least one entry on success.
     *
     * @throws PairingUrlException on any malformed input.
     */
    @NonNull
    public static List<PairingServer> parse(@Nullable Uri uri) throws PairingUrlException {
        if (uri == null) throw new PairingUrlException("uri is null");
        String scheme = uri.getScheme();
        if (scheme == null) throw new PairingUrlException("missing scheme");
        switch (scheme.toLowerCase()) {
            case SCHEME_SSL:   return Collections.singletonList(parseSingle(uri, true));
            case SCHEME_PLAIN: return Collections.singletonList(parseSingle(uri, false));
            case SCHEME_MULTI: return parseMulti(uri);
            default:           throw new PairingUrlException("unknown scheme: " + scheme);
        }
    }

    @NonNull
    private static PairingServer parseSingle(@NonNull Uri uri, boolean ssl)
            throws PairingUrlException {
        String hostRaw = uri.getHost();
        int port = uri.getPort();
        if (TextUtils.isEmpty(hostRaw)) {
            throw new PairingUrlException("missing host");
        }
        if (port <= 0) {
            throw new PairingUrlException("missing or invalid port");
        }
        // Brackets are removed only after the emptiness check, so "[::1]" is stored as "::1".
        String host = stripIpv6Brackets(hostRaw);

        String name = uri.getQueryParameter("name");
        if (name == null) name = "";

        String username = null;
        String password = null;
        // The still-encoded userinfo is split at its first raw colon, so a %3A inside the username
        // does not split it. Example: "admin:p%3Aw" gives user "admin" and password "p:w". "admin"
        // alone leaves the password null, and no userinfo leaves both null.
        String userInfo = uri.getEncodedUserInfo();
        if (!TextUtils.isEmpty(userInfo)) {
            int colon = userInfo.indexOf(':');
            String uEnc = colon < 0 ? userInfo : userInfo.substring(0, colon);
            String pEnc = colon < 0 ? null : userInfo.substring(colon + 1);
            username = percentDecode(uEnc);
            password = pEnc != null ? percentDecode(pEnc) : null;
            if (username == null) username = "";
        }

        return new PairingServer(name, host, port, ssl, username, password);
    }

    @NonNull
    private static List<PairingServer> parseMulti(@NonNull Uri uri)
            throws PairingUrlException {
        String vStr = uri.getQueryParameter("v");
        // Any integer at or below SUPPORTED_MULTI_VERSION passes. A higher one gets the
        // unsupported-version reason, and text that is not a number gets the generic reason.
        if (TextUtils.isEmpty(vStr)) throw new PairingUrlException("missing v parameter");
        int v;
        try {
            v = Integer.parseInt(vStr);
        } catch (NumberFormatException e) {
            throw new PairingUrlException("invalid v: " + vStr);
        }
        if (v > SUPPORTED_MULTI_VERSION) {
            throw new PairingUrlException(
                    PairingUrlException.REASON_UNSUPPORTED_VERSION,
                    "unsupported survms version v=" + v);
        }

        String serversB64 = uri.getQueryParameter("servers");
        if (TextUtils.isEmpty(serversB64)) {
            throw new PairingUrlException("missing servers parameter");
        }

        byte[] decoded;
        try {
            // Expects the URL-safe alphabet with no padding or line breaks. Bad input raises
            // IllegalArgumentException, which is wrapped, and the bytes are then read as UTF-8.
            decoded = Base64.decode(serversB64, Base64.URL_SAFE | Base64.NO_PADDING
                    | Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            throw new PairingUrlException("invalid base64url payload", e);
        }
        String json = new String(decoded, StandardCharsets.UTF_8);

        JSONArray arr;
        try {
            arr = new JSONArray(json);
        } catch (JSONException e) {
            throw new PairingUrlException("invalid JSON array", e);
        }
        // Rejecting an empty array guarantees that parse never returns an empty list.
        if (arr.length() == 0) {
            throw new PairingUrlException("empty bundle");
        }

        List<PairingServer> out = new ArrayList<>(arr.length());
        for (int i = 0; i < arr.length(); i++) {
            // One entry that is not an object, or that lacks host or port, rejects the whole
            // bundle. No partial list is returned.
            JSONObject obj = arr.optJSONObject(i);
            if (obj == null) {
                throw new PairingUrlException("entry " + i + " is not a JSON object");
            }
            String hostRaw = obj.optString("host", "");
            // A missing port becomes -1, so it fails the port check below.
            int port = obj.optInt("port", -1);
            if (TextUtils.isEmpty(hostRaw) || port <= 0) {
                throw new PairingUrlException("entry " + i + " missing host/port");
            }
            String host = stripIpv6Brackets(hostRaw);
            boolean ssl = obj.optBoolean("ssl", false);
            String name = obj.optString("name", "");
            String user = obj.optString("user", "");
            String pwd = obj.optString("pwd", "");
            // Empty strings become null. A password is kept only when a user is present:
            // {"pwd":"x"} gives no credentials, and {"user":"a"} gives user "a" with a null
            // password.
            if (user.isEmpty()) user = null;
            if (user == null || pwd.isEmpty()) pwd = null;
            out.add(new PairingServer(name, host, port, ssl, user, pwd));
        }
        return out;
    }

    @NonNull
    private static String stripIpv6Brackets(@NonNull String host) {
        // Strips only when both brackets are present; "[::1" is returned unchanged.
        if (host.length() >= 2
                && host.charAt(0) == '['
                && host.charAt(host.length() - 1) == ']') {
            return host.substring(1, host.length() - 1);
        }
        return host;
    }

    /**
     * Decode a %XX-encoded URI component using UTF-8 via {@link URLDecoder}.
     * Returns {@code null} for {@code null} input.
     */
    @Nullable
    private static String percentDecode(@Nullable String s) {
        if (s == null) {
            return null;
        }
        try {
            // URLDecoder would turn '+' into a space, so a literal '+' is kept as '+' in the user
            // or password by encoding it first.
            return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always available through StandardCharsets, so this branch only satisfies
            // the checked exception.
            throw new AssertionError("UTF-8 must be supported", e);
        }
    }
}
