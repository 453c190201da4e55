/*
 * Stand-in for the maker's cloud analytics library (com.lanmetro.qnapcloudanalyticslibrary):
 * thrown when the analytics cloud answers with an HTTP 5xx status.
 */
package com.lanmetro.qnapcloudanalyticslibrary.jsonhelper.exception;

public class QCA_CloudHttp5XxException extends Exception {
    public QCA_CloudHttp5XxException() {
        super("cloud answered HTTP 5xx");
    }
}
