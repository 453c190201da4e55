/*
 * Stand-in for the maker's CloudLink P2P library (com.zendavel.qnapcloudlinkp2p): the P2P
 * tunnel and its log recorder can't be had; recording is only switched on and off, and no
 * tunnel session is ever opened.
 */
package com.zendavel.qnapcloudlinkp2p;

import android.content.Context;

import com.lanmetro.common.library.login.myqnapcloudlink.QCL_CloudLinkConnectInfo;
import com.lanmetro.debugtools.DebugLog;

public class CloudAPIController {
    private static final CloudAPIController sInstance = new CloudAPIController();
    private boolean mRecordingLog = false;

    public static CloudAPIController getInstance() {
        return sInstance;
    }

    /** Starts recording the P2P library's log. */
    public void startRecordLog(Context context) {
        mRecordingLog = true;
        DebugLog.log("CloudLink log recording on (no P2P library)");
    }

    /** Stops recording the P2P library's log. */
    public void stopRecordLog() {
        mRecordingLog = false;
        DebugLog.log("CloudLink log recording off");
    }

    /**
     * Opens a P2P tunnel to the device's internal port; without the P2P library there is none,
     * so the answer is always null.
     */
    public QCL_CloudLinkConnectInfo getSession(Context context, String deviceId, String accessToken,
                                               int internalPort, String serverUid, boolean reuse) {
        DebugLog.log("CloudLink session for " + serverUid + " port " + internalPort + ": P2P unavailable");
        return null;
    }
}
