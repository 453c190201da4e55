// Stand-in for the maker's QDK HTTP library (com.zendavel.qdk): API version of the system login.
package com.zendavel.qdk.qtshttp.system;

/** API versions of the NAS system service. */
public enum QtsHttpSystemApiVersion {
    QTS_HTTP_SYSTEM_API_V1
}
