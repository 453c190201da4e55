package com.zendavel.qvr.center;

import com.lanmetro.common.library.datastruct.QCL_Server;

/**
 * Resolved face-profile target — the recording-center server the management calls go to plus the
 * subordinate's autonomy state to route each call under.
 */
public final class CenterFaceProfileTarget {
    /** Recording center that hosts the face-profile endpoints. */
    public final QCL_Server centerServer;
    /** Autonomy state for the subordinate. */
    public final CenterAutonomy autonomy;

    /**
     * Both fields are stored as given with no null check, so either may be null.
     */
    public CenterFaceProfileTarget(QCL_Server centerServer, CenterAutonomy autonomy) {
        this.centerServer = centerServer;
        this.autonomy = autonomy;
    }
}
