package com.zendavel.qvr.async;

import androidx.annotation.NonNull;

/**
 * Notified when a {@link QVRRequest} completes.
 */
public interface QVRRequestCallback {

    /**
     * Receives the completed request itself, so one callback can serve several requests.
     */
    void notifyTaskComplete(@NonNull QVRRequest<?> request);
}
