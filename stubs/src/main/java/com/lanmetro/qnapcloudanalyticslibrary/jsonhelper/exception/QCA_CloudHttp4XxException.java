/*
 * Stand-in for the maker's cloud analytics library (com.lanmetro.qnapcloudanalyticslibrary):
 * thrown when the analytics cloud answers with an HTTP 4xx status.
 */
package com.lanmetro.qnapcloudanalyticslibrary.jsonhelper.exception;

public class QCA_CloudHttp4XxException extends Exception {
    public QCA_CloudHttp4XxException() {
        super("cloud answered HTTP 4xx");
    }
}
