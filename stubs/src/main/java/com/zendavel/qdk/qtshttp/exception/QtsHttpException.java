// Stand-in for the maker's QDK HTTP library (com.zendavel.qdk): base of the login/request failures.
package com.zendavel.qdk.qtshttp.exception;

/** A request to the NAS failed. */
public class QtsHttpException extends Exception {
    public QtsHttpException() {
        super();
    }

    public QtsHttpException(String message) {
        super(message);
    }
}
