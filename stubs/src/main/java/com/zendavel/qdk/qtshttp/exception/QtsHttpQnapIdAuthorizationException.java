// Stand-in for the maker's QDK HTTP library (com.zendavel.qdk): a cloud-account (QID) login was refused.
package com.zendavel.qdk.qtshttp.exception;

/**
 * A login with a cloud account token was refused; carries the server's access_token_ret value.
 */
public class QtsHttpQnapIdAuthorizationException extends QtsHttpException {
    private final String mAccessTokenRet;

    public QtsHttpQnapIdAuthorizationException(String accessTokenRet) {
        super("cloud account login refused: " + accessTokenRet);
        mAccessTokenRet = accessTokenRet != null ? accessTokenRet : "";
    }

    public String getAccessTokenRet() {
        return mAccessTokenRet;
    }
}
