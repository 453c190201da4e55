package com.zendavel.qvr.common;

import java.util.regex.Pattern;

/**
 * Redacts credentials carried in URLs and request bodies before anything is
 * written to the log stream.
 *
 * <p>The patterns are deliberately limited to <em>known</em> secret parameter
 * keywords rather than masking every key or value, so the rest of the logged
 * context stays readable.
 */
public final class SensitiveUrlSanitizer {

    /** Secret parameter keywords, as a regex alternation. */
    private static final String KEYS = "[\\w-]*token|sid|auth_sid|autonomy_sid|session|pwd|passwd|password|vcode|security_answer|security_code|client_secret|license_key";

    /**
     * {@code key=value} pair after a query, fragment or parameter separator,
     * case-insensitively. {@code [\w-]*token} matches any key ending in "token";
     * an optional {@code QNAP_JWS} prefix on the value is masked along with it.
     */
    private static final Pattern SENSITIVE_QUERY_VALUE = Pattern.compile(
            "(?i)([?&#;](?:" + KEYS + ")=)(?:QNAP_JWS(?:%20|\\+|\\s))?[^&#\\s\"]*");

    /**
     * {@code "key": "value"} pair in a JSON body, case-insensitively and after JSON
     * whitespace. The value branch accepts escaped quotes and a value cut off at the
     * end of a line.
     */
    private static final Pattern SENSITIVE_JSON_VALUE = Pattern.compile(
            "(?im)(\"(?:" + KEYS + ")\"\\s*:\\s*)\"[^\"\\\\\\r\\n]*+(?:\\\\.[^\"\\\\\\r\\n]*+)*+\\\\?(?:\"|$)");

    private SensitiveUrlSanitizer() {
    }

    public static String sanitize(String text) {
        if (text == null) {
            return null;
        }
        // Query pairs are masked first, then JSON pairs. The separator directly before the key is
        // required, so "?user=a&sid=x1&id=2" becomes "?user=a&sid=***&id=2", while "?mysid=x1" is
        // left as is. That is why auth_sid is listed separately.
        String sanitized = SENSITIVE_QUERY_VALUE.matcher(text).replaceAll("$1***");
        // The whole quoted value is replaced, escapes included: {"password": "a\"b"} becomes
        // {"password": "***"}.
        return SENSITIVE_JSON_VALUE.matcher(sanitized).replaceAll("$1\"***\"");
    }

    /**
     * Presence-and-size form of a secret for labelled diagnostic lines:
     * {@code present(len=N)} or {@code empty}, so a secret is summarised rather
     * than reproduced.
     */
    public static String describeSecret(String secret) {
        // Null and empty produce the same text, so the two cannot be told apart in the log.
        if (secret == null || secret.isEmpty()) {
            return "empty";
        }
        return "present(len=" + secret.length() + ")";
    }
}
