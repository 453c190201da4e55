package com.zendavel.qvr.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.zendavel.qvr.common.SensitiveUrlSanitizer;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.qnapcloudanalyticslibrary.jsonhelper.controller.VlinkController1_1;
import com.lanmetro.qnapcloudanalyticslibrary.jsonhelper.util.QCA_AnalyticsHelper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * The HTTP layer of the analytics POST: OAuth2 client-credentials token acquisition and record submission
 * against the Vlink backend.
 *
 * <p>This layer sends, judges the answer and reports a {@link Verdict}; it re-authenticates and resends at
 * most once per post. The hosts come from {@link VlinkController1_1}; the OAuth app credentials are read
 * from {@code assets/Vlink_Info_1_1.txt}.</p>
 */
final class QapTransport {

    private static final String TAG = "[QapAnalytics] ";

    static final String PREFS = "qap_analytics";
    static final String PREF_TOKEN = "access_token";
    /** Record endpoint for the {@code qvr_client} collection. */
    static final String COLLECTION_PATH = "/v1/record/qvr_client";
    static final String TOKEN_PATH = "/oauth/token";
    static final int TIMEOUT_MS = 30000;

    /** A token refused within this time after it was obtained is not renewed again. */
    static final long FRESH_TOKEN_MS = 60_000L;

    private static final int MAX_ANSWER_CHARS = 64 * 1024;
    private static final String ASSET = "Vlink_Info_1_1.txt";

    enum Verdict {
        /** HTTP 2xx with body {@code code} 0: the server holds the record. */
        ACCEPTED,
        /** No answer or server-side trouble: keep the record, try again later. */
        RETRY,
        /** The record itself was rejected: resending cannot help. */
        REJECTED,
        /** The access token is not accepted: re-authenticate and resend once. */
        INVALID_TOKEN
    }

    private final Context mContext;
    private final VlinkController1_1 mHosts;
    private final String mClientId;
    private final String mClientSecret;
    private final String mAppVersion;
    private String mToken;
    /** When the current token was obtained in this process; 0 for one loaded from preferences. */
    private long mTokenAcquiredAtMs;

    QapTransport(Context context, String appVersion) {
        // The application context keeps this long-lived object from holding a shorter-lived one.
        mContext = context.getApplicationContext();
        mHosts = new VlinkController1_1(mContext);
        Map<String, String> asset = readAsset(mContext);
        // Build environment 3 is neither 2 nor 0, so both values are read under the app_ prefix,
        // as app_id and app_key.
        mClientId = credential(3, asset, "id");
        mClientSecret = credential(3, asset, "key");
        mAppVersion = appVersion;
        // The default keeps mToken non-null. A stored token is reused across processes, with
        // mTokenAcquiredAtMs left at 0.
        mToken = prefs().getString(PREF_TOKEN, "");
    }

    /** {@code true} when an analytics host and a client id are configured. */
    boolean available() {
        String host = mHosts.getAnalyticsDomain();
        return host != null && !host.isEmpty() && !mClientId.isEmpty();
    }

    /**
     * Delivers one envelope through the authenticate / send / judge pipeline.
     *
     * <p>When the token is refused, a new one is obtained and the envelope resent once, unless the refused
     * token was obtained less than {@link #FRESH_TOKEN_MS} ago.</p>
     */
    Verdict post(String json) {
        String host = mHosts.getAnalyticsDomain();
        if (host == null || host.isEmpty()) {
            // An absent host is judged REJECTED, not RETRY.
            return Verdict.REJECTED;
        }
        if (mToken.isEmpty() && !signIn()) {
            return Verdict.RETRY; // no token could be obtained: try again later.
        }
        Verdict verdict = send(host, json);
        if (verdict == Verdict.INVALID_TOKEN) {
            // A token loaded from preferences has acquisition time 0, so it always earns one
            // renewal and resend. A token issued under a minute ago, including one from the
            // sign-in just above, is not renewed, so a post signs in at most once.
            if (System.currentTimeMillis() - mTokenAcquiredAtMs < FRESH_TOKEN_MS) {
                return Verdict.REJECTED; // the token was just issued and still refused.
            }
            if (!signIn()) {
                return Verdict.RETRY;
            }
            verdict = send(host, json);
        }
        // A second refusal after renewal is final.
        return verdict == Verdict.INVALID_TOKEN ? Verdict.REJECTED : verdict;
    }

    /** Acquires and stores a fresh access token; {@code true} when a token is now held. */
    private boolean signIn() {
        String auth = mHosts.getAccountConnectionDomain();
        if (auth == null || auth.isEmpty() || mClientId.isEmpty()) {
            return false;
        }
        HttpURLConnection connection = null;
        try {
            connection = open("https://" + auth + TOKEN_PATH);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            qnapHeaders(connection);
            write(connection,
                    "grant_type=client_credentials"
                            + "&client_id=" + URLEncoder.encode(mClientId, "UTF-8")
                            + "&client_secret=" + URLEncoder.encode(mClientSecret, "UTF-8"));
            int code = connection.getResponseCode();
            // On 4xx or 5xx the error body is read. An empty or non-JSON body throws in the parser
            // and ends up as false.
            String token = new JSONObject(readAll(connection, code)).optString("access_token", "");
            DebugLog.log(TAG + "[AUTH] http=" + code + (token.isEmpty() ? " no token" : " token acquired"));
            if (token.isEmpty()) {
                return false;
            }
            mToken = token;
            mTokenAcquiredAtMs = System.currentTimeMillis();
            // Persisted so the next process starts with this token instead of signing in.
            prefs().edit().putString(PREF_TOKEN, token).apply();
            return true;
        } catch (Exception e) {
            DebugLog.log(TAG + "[AUTH] failed: " + e.getClass().getSimpleName());
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Verdict send(String host, String json) {
        HttpURLConnection connection = null;
        try {
            connection = open("https://" + host + COLLECTION_PATH);
            connection.setRequestProperty("Authorization", "Bearer " + mToken);
            connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            qnapHeaders(connection);
            write(connection, json);
            int code = connection.getResponseCode();
            String answer = readAll(connection, code);
            DebugLog.log(TAG + "[RECV] http=" + code + " " + SensitiveUrlSanitizer.sanitize(answer));
            return classify(code, answer);
        } catch (Exception e) {
            // No answer: radio off / server unreachable — retryable by definition.
            DebugLog.log(TAG + "[RECV] no answer: " + e);
            return Verdict.RETRY;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    static Verdict classify(int code, String answer) {
        int vlinkCode = -1;
        try {
            // A null or empty answer fails to parse and leaves vlinkCode at -1.
            vlinkCode = new JSONObject(answer == null ? "" : answer).optInt("code", -1);
        } catch (Exception ignored) {
            // A non-JSON answer is judged on the HTTP code alone.
        }
        if (code / 100 == 2 && vlinkCode == 0) {
            return Verdict.ACCEPTED;
        }
        // Either the backend's code 1013001 or a plain HTTP 401 means the token was refused.
        if (vlinkCode == 1013001 || code == 401) {
            return Verdict.INVALID_TOKEN;
        }
        if (code >= 500 || code == 0 || code == 429 || code == 408) {
            return Verdict.RETRY; // server-side trouble, throttling or timeout: try again later.
        }
        // Redirects, which open does not follow, also end up here unless their body carries code
        // 1013001.
        return Verdict.REJECTED;  // any other answer: the record was rejected, resending cannot help.
    }

    /** Adds the QNAP app, firmware, digest and model headers. */
    private void qnapHeaders(HttpURLConnection connection) {
        connection.setRequestProperty("X-QNAP-APP-VER", mAppVersion);
        connection.setRequestProperty("X-QNAP-APP-ID", mClientId);
        connection.setRequestProperty("X-QNAP-FIRMWARE",
                Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE);
        connection.setRequestProperty("X-QNAP-DIGEST", QCA_AnalyticsHelper.getEncodeAndroidId(mContext));
        connection.setRequestProperty("X-QNAP-MODEL", VlinkController1_1.getDeviceModelName());
    }

    private static HttpURLConnection open(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setUseCaches(false);
        connection.setInstanceFollowRedirects(false); // a redirect is judged as an answer, not followed
        connection.setDoOutput(true);
        return connection;
    }

    private static void write(HttpURLConnection connection, String body) throws Exception {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Must be set before getOutputStream. It sends a Content-Length and streams the body
        // without buffering it whole.
        connection.setFixedLengthStreamingMode(bytes.length);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(bytes);
        }
    }

    /** Reads the answer body — the error stream when the status is 4xx/5xx — bounded against hostile answers. */
    private static String readAll(HttpURLConnection connection, int code) throws Exception {
        // getInputStream throws for error statuses, so the stream is chosen by code.
        // getErrorStream may be null when there is no body.
        InputStream stream = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (stream == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            // Lines are joined without their line breaks. The cap is checked before each append,
            // so the result can exceed MAX_ANSWER_CHARS by up to one line.
            while ((line = reader.readLine()) != null && sb.length() < MAX_ANSWER_CHARS) {
                sb.append(line);
            }
        }
        return sb.toString();
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Parses {@code assets/Vlink_Info_1_1.txt} into a key/value map; empty when unreadable. */
    static Map<String, String> readAsset(Context context) {
        Map<String, String> out = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open(ASSET), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int eq = line.indexOf('=');
                // Skips lines without '=' and lines starting with it. Splitting at the first '='
                // lets values contain '='. Keys are lowercased, and a repeated key keeps its last
                // value.
                if (eq <= 0) {
                    continue;
                }
                out.put(line.substring(0, eq).trim().toLowerCase(Locale.US),
                        line.substring(eq + 1).trim());
            }
        } catch (Exception e) {
            DebugLog.log(TAG + "asset unreadable: " + e);
        }
        return out;
    }

    /**
     * The credential value for {@code suffix} ({@code id}/{@code key}): looked up under {@code app_alpha_}
     * when {@code buildEnv} is 2, {@code app_dev_} when it is 0, and {@code app_} otherwise; empty when
     * absent.
     */
    static String credential(int buildEnv, Map<String, String> asset, String suffix) {
        String prefix;
        if (buildEnv == 2) {
            prefix = "app_alpha_";
        } else if (buildEnv == 0) {
            prefix = "app_dev_";
        } else {
            prefix = "app_";
        }
        String value = asset.get(prefix + suffix);
        return value == null ? "" : value;
    }
}
