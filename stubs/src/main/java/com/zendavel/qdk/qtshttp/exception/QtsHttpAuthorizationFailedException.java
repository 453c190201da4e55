// Stand-in for the maker's QDK HTTP library (com.zendavel.qdk): the user name or password was refused.
package com.zendavel.qdk.qtshttp.exception;

/** the user name or password was refused. */
public class QtsHttpAuthorizationFailedException extends QtsHttpException {
    public QtsHttpAuthorizationFailedException() {
        super("the user name or password was refused.");
    }
}
