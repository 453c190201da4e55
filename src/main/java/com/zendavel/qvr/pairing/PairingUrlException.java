package com.zendavel.qvr.pairing;

import androidx.annotation.Nullable;

/**
 * Parsing failure for a surv*:// pairing URL.
 */
public class PairingUrlException extends Exception {

    /** Generic parsing problem (malformed input, missing fields, ...). */
    public static final String REASON_GENERIC = "GENERIC";

    /** {@code survms} bundle with a version this app does not understand. */
    public static final String REASON_UNSUPPORTED_VERSION = "UNSUPPORTED_VERSION";

    /**
     * Fixed at construction. The one-argument and cause constructors always set REASON_GENERIC.
     */
    private final String reason;

    public PairingUrlException(String message) {
        super(message);
        this.reason = REASON_GENERIC;
    }

    /**
     * The reason comes first and the message second. Both are Strings, so swapping them still
     * compiles.
     */
    public PairingUrlException(String reason, String message) {
        super(message);
        this.reason = reason;
    }

    public PairingUrlException(String message, Throwable cause) {
        super(message, cause);
        this.reason = REASON_GENERIC;
    }

    /** One of the {@code REASON_*} constants so callers can map to localized text. */
    @Nullable
    public String getReason() {
        return reason;
    }
}
