/*
 * Stand-in for the maker's CloudLink (myQNAPcloud Link) controller
 * (com.zendavel.tutkcontroller.VlinkController1_1). The maker's cloud can't be reached, so this
 * holds only what a device lookup would fill in: the searched device id, the QID access token
 * used for it and the device's connection info. Nothing fills them from the cloud here; callers
 * get empty values and no connection info.
 */
package com.zendavel.tutkcontroller;

import android.content.Context;

import com.lanmetro.common.library.login.QCL_CloudInfo;
import com.lanmetro.debugtools.DebugLog;
import com.zendavel.tutkcontroller.definevalue.CloudDeviceConnectionInfo;

public class VlinkController1_1 {
    private final Context mContext;
    private String mSearchDeviceId = "";
    private String mAccessToken = "";
    private CloudDeviceConnectionInfo mCloudDeviceConnectionInfo = null;

    public VlinkController1_1(Context context) {
        mContext = context;
    }

    /** The cloud device id of the device that was looked up ("" when none). */
    public String getSearchDeviceId() {
        return mSearchDeviceId;
    }

    /** Sets the cloud device id of the device looked up. */
    public void setSearchDeviceId(String deviceId) {
        mSearchDeviceId = deviceId == null ? "" : deviceId;
    }

    /** The QID access token the lookup used ("" when none). */
    public String getAccessToken() {
        return mAccessToken;
    }

    /** Sets the QID access token used for cloud calls. */
    public void setAccessToken(String accessToken) {
        mAccessToken = accessToken == null ? "" : accessToken;
    }

    /** The device's ports as the cloud reported them; null when no lookup succeeded. */
    public CloudDeviceConnectionInfo getCloudDeviceConnectionInfo() {
        return mCloudDeviceConnectionInfo;
    }

    /** Sets the device's connection info. */
    public void setCloudDeviceConnectionInfo(CloudDeviceConnectionInfo info) {
        mCloudDeviceConnectionInfo = info;
    }

    /**
     * Signs the QID account out of the cloud: the cloud can't be reached, so only the token this
     * controller holds is dropped.
     */
    public void signOutQid(QCL_CloudInfo cloudInfo, boolean waitForResult) {
        DebugLog.log("signOutQid " + (cloudInfo != null ? cloudInfo.getQid() : "") + ": cloud unavailable, local token dropped");
        mAccessToken = "";
    }
}
