// Stand-in for the maker's QDK HTTP library (com.zendavel.qdk): there is no logged-in session for the request.
package com.zendavel.qdk.qtshttp.exception;

/** there is no logged-in session for the request. */
public class QtsHttpNotAuthorizedException extends QtsHttpException {
    public QtsHttpNotAuthorizedException() {
        super("there is no logged-in session for the request.");
    }
}
