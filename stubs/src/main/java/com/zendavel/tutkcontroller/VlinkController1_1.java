/*
 * Stand-in for the maker's CloudLink (myQNAPcloud Link) controller
 * (com.zendavel.tutkcontroller.VlinkController1_1). The maker's cloud can't be reached, so no
 * device lookup ever fills it: the searched device id and the QID access token are empty and
 * there is no connection info (callers then keep the ports they have).
 */
package com.zendavel.tutkcontroller;

import android.content.Context;

import com.lanmetro.common.library.login.QCL_CloudInfo;
import com.lanmetro.debugtools.DebugLog;
import com.zendavel.tutkcontroller.definevalue.CloudDeviceConnectionInfo;

public class VlinkController1_1 {

    public VlinkController1_1(Context context) {
    }

    /** The cloud device id of the device that was looked up ("" when none). */
    public String getSearchDeviceId() {
        return "";
    }

    /** The QID access token the lookup used ("" when none). */
    public String getAccessToken() {
        return "";
    }

    /** The device's ports as the cloud reported them; null when no lookup succeeded. */
    public CloudDeviceConnectionInfo getCloudDeviceConnectionInfo() {
        return null;
    }

    /** Signs the QID account out of the cloud; the cloud can't be reached, so nothing is sent. */
    public void signOutQid(QCL_CloudInfo cloudInfo, boolean waitForResult) {
        DebugLog.log("signOutQid " + (cloudInfo != null ? cloudInfo.getQid() : "") + ": cloud unavailable");
    }
}
