// Stand-in for the maker's QDK HTTP library (com.zendavel.qdk): cancel flag shared by a request and its caller.
package com.zendavel.qdk.qtshttp;

import java.net.HttpURLConnection;

/**
 * Cancel flag handed to a request; cancelling also disconnects the connection in flight.
 */
public class QtsHttpCancelController {
    private volatile boolean mCancelled = false;
    private volatile HttpURLConnection mConnection = null;

    /** Marks the request as cancelled and drops its open connection. */
    public void setCancel() {
        mCancelled = true;
        HttpURLConnection conn = mConnection;
        if (conn != null) {
            conn.disconnect();
        }
    }

    /** True once setCancel was called. */
    public boolean isCancelled() {
        return mCancelled;
    }

    /** Clears the flag so the controller can be used again. */
    public void reset() {
        mCancelled = false;
    }

    /** The connection a running request registers, so that setCancel can drop it. */
    void setConnection(HttpURLConnection connection) {
        mConnection = connection;
    }
}
