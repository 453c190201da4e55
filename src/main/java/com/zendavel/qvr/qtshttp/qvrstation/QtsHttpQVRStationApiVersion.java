/*
 * Two values separate an unrecognised station API version from version one.
 */
package com.zendavel.qvr.qtshttp.qvrstation;

public enum QtsHttpQVRStationApiVersion {
    QTS_HTTP_QVR_STATION_API_VERSION_UNKNOW,
    QTS_HTTP_QVR_STATION_API_V1;
}
