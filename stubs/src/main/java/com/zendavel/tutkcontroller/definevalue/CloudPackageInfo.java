/*
 * Stand-in for the maker's CloudLink library (com.zendavel.tutkcontroller): one app package
 * installed on a cloud device, as the device list of the maker's cloud describes it.
 */
package com.zendavel.tutkcontroller.definevalue;

public class CloudPackageInfo {
    private String mName = "";
    private String mDisplayName = "";
    private String mVersion = "";
    private String mStatus = "";

    public CloudPackageInfo(String name, String displayName, String version, String status) {
        mName = name;
        mDisplayName = displayName;
        mVersion = version;
        mStatus = status;
    }

    /** Package name, e.g. "QVRProServer". */
    public String getName() {
        return mName;
    }

    /** Name shown to the user. */
    public String getDisplayName() {
        return mDisplayName;
    }

    /** Version, e.g. "2.3.1". */
    public String getVersion() {
        return mVersion;
    }

    /** Status, e.g. "enabled" or "disabled"; may be empty. */
    public String getStatus() {
        return mStatus;
    }
}
