package com.zendavel.qvr.service;

/**
 * Classifies error codes Pangu returns from the HTTP layer and tells the
 * caller how to react to each of them.
 *
 * <ul>
 *   <li>{@code -1778379515} ({@code EC_TPV_HTTP_CMD_NOT_MATCH}) — ignored.</li>
 *   <li>{@code -1778384869} ({@code MT_IS_CONNECTED_NOT_VALIDATE}) — sign out.</li>
 *   <li>{@code -1778384706} ({@code MT_GET_PROXY_INITINFO_ERROR}) — sign out.</li>
 *   <li>Any other code — show a notice.</li>
 * </ul>
 */
public final class PanguCommandErrors {

    private static final int EC_TPV_HTTP_CMD_NOT_MATCH        = -1778379515;
    private static final int MT_IS_CONNECTED_NOT_VALIDATE     = -1778384869;
    private static final int MT_GET_PROXY_INITINFO_ERROR      = -1778384706;

    private PanguCommandErrors() {}

    /** How the caller should react to this code. */
    public enum Handling {
        /** No reaction needed. */
        IGNORE,
        /** Don't sign out; surface a non-fatal notice. */
        NOTICE,
        /** The caller should sign out to reset state. */
        SIGN_OUT
    }

    /**
     * Classify a number pangu returns from an HTTP-command failure.
     */
    static Handling handlingOf(final int code) {
        // Any code without its own case falls through to NOTICE. A newly seen code shows a notice
        // until it is listed here.
        switch (code) {
            case MT_IS_CONNECTED_NOT_VALIDATE:
            case MT_GET_PROXY_INITINFO_ERROR:
                return Handling.SIGN_OUT;
            // Listed separately because this is the only code that needs no reaction at all.
            case EC_TPV_HTTP_CMD_NOT_MATCH:
                return Handling.IGNORE;
            default:
                return Handling.NOTICE;
        }
    }

    /**
     * Notice message for the UI.
     */
    public static final class Notice {
        /**
         * Message is fixed at construction. The constructor is package-private, so only this
         * package creates notices.
         */
        public final String message;
        Notice(final String message) { this.message = message; }
    }
}
