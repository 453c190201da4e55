// Stand-in for the maker's QDK HTTP library (com.zendavel.qdk): status and body of one HTTP request.
package com.zendavel.qdk.qtshttp;

/**
 * The result of one request made by QtsHttpConnection.
 */
public class QtsHttpResponse {
    private final int mResponseCode;
    private final String mContent;

    public QtsHttpResponse(int responseCode, String content) {
        mResponseCode = responseCode;
        mContent = content;
    }

    /** HTTP status code of the answer. */
    public int getResponseCode() {
        return mResponseCode;
    }

    /** Body of the answer as text (UTF-8), empty when there was none. */
    public String getContent() {
        return mContent;
    }
}
