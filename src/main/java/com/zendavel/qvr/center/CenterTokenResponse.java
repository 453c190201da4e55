package com.zendavel.qvr.center;

/** OAuth token material. */
public final class CenterTokenResponse {

    public final String accessToken;
    public final String refreshToken;
    /** Token type reported by the server. */
    public final String tokenType;
    /** Time in seconds at which {@link #accessToken} expires. */
    public final long expiresAtSec;

    public CenterTokenResponse(String accessToken, String refreshToken,
                               String tokenType, long expiresAtSec) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.tokenType = tokenType;
        this.expiresAtSec = expiresAtSec;
    }
}
