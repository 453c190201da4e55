/*
 * Stand-in for the maker's CloudLink library (com.zendavel.tutkcontroller): one device of a QID
 * account's cloud device list.
 */
package com.zendavel.tutkcontroller.definevalue;

import java.util.ArrayList;
import java.util.List;

public class CloudDeviceInfo {
    private String mDeviceId = "";
    private String mDisplayModelName = "";
    private List<CloudPackageInfo> mPackages = new ArrayList<>();

    public CloudDeviceInfo(String deviceId, String displayModelName, List<CloudPackageInfo> packages) {
        mDeviceId = deviceId;
        mDisplayModelName = displayModelName;
        if (packages != null)
            mPackages = packages;
    }

    /** The cloud's id of the device. */
    public String getDeviceId() {
        return mDeviceId;
    }

    /** Model name shown to the user. */
    public String getDisplayModelName() {
        return mDisplayModelName;
    }

    /** Packages installed on the device. */
    public List<CloudPackageInfo> getPackages() {
        return mPackages;
    }
}
