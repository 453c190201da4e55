// Stand-in for the maker's QDK HTTP library (com.zendavel.qdk): the NAS only accepts HTTPS logins, at another address.
package com.zendavel.qdk.qtshttp.exception;

/**
 * The NAS refuses plain HTTP and names the HTTPS address and port to use instead.
 */
public class QtsHttpForceSSLRedirectException extends QtsHttpException {
    private final String mRedirectIPAddress;
    private final String mRedirectPort;

    public QtsHttpForceSSLRedirectException(String redirectIPAddress, String redirectPort) {
        super("the NAS requires HTTPS");
        mRedirectIPAddress = redirectIPAddress != null ? redirectIPAddress : "";
        mRedirectPort = redirectPort != null ? redirectPort : "";
    }

    public String getRedirectIPAddress() {
        return mRedirectIPAddress;
    }

    public String getRedirectPort() {
        return mRedirectPort;
    }
}
