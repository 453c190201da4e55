// Stand-in for the maker's QDK HTTP library (com.zendavel.qdk): the server certificate was not accepted.
package com.zendavel.qdk.qtshttp.exception;

/** the server certificate was not accepted. */
public class QtsHttpSSLCertificateException extends QtsHttpException {
    public QtsHttpSSLCertificateException() {
        super("the server certificate was not accepted.");
    }
}
