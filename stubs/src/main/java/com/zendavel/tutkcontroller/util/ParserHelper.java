/*
 * Stand-in for the maker's CloudLink library (com.zendavel.tutkcontroller): holds the filter the
 * app sets to decide which devices of a QID's cloud device list are kept (the stand-in cloud
 * lists no devices, so it is never applied).
 */
package com.zendavel.tutkcontroller.util;

import com.zendavel.tutkcontroller.definevalue.CloudDeviceInfo;

public class ParserHelper {

    /** Decides whether a cloud device is kept in the device list. */
    public interface CloudDeviceFilter {
        boolean accept(CloudDeviceInfo info);
    }

    private static CloudDeviceFilter sCloudDeviceFilter = null;

    /** Sets the filter applied to the cloud device list (null keeps every device). */
    public static void setCloudDeviceFilter(CloudDeviceFilter filter) {
        sCloudDeviceFilter = filter;
    }
}
