// Stand-in for the maker's QDK HTTP library (com.zendavel.qdk): the server refused the request parameters.
package com.zendavel.qdk.qtshttp.exception;

/** the server refused the request parameters. */
public class QtsHttpParameterInvalidException extends QtsHttpException {
    public QtsHttpParameterInvalidException() {
        super("the server refused the request parameters.");
    }
}
