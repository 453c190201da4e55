// Stand-in for the maker's QDK HTTP library (com.zendavel.qdk): how a two-step login is answered.
package com.zendavel.qdk.qtshttp;

/** The second factor sent with a two-step login: a security code or a security answer. */
public enum QtsHttpVerifyType {
    QTS_HTTP_VERIFY_TYPE_CODE,
    QTS_HTTP_VERIFY_TYPE_ANSWER
}
