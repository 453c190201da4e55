package com.zendavel.qvr.serverlogin;

/**
 * Sub-steps of a single login attempt.
 */
public enum LoginProgressState {
    /**
     * Listed in the order one attempt moves through them.
     */
    CHECKING_NETWORK,
    CONNECTING,
    AUTHENTICATING,
    LOADING_DATA,
    COMPLETE,
}
