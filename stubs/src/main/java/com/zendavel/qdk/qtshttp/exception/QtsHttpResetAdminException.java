// Stand-in for the maker's QDK HTTP library (com.zendavel.qdk): the admin account must be reset before login.
package com.zendavel.qdk.qtshttp.exception;

/** the admin account must be reset before login. */
public class QtsHttpResetAdminException extends QtsHttpException {
    public QtsHttpResetAdminException() {
        super("the admin account must be reset before login.");
    }
}
