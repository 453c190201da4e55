// Stand-in for the maker's QDK HTTP library (com.zendavel.qdk): which service a QtsHttpServer logs in to.
package com.zendavel.qdk.qtshttp;

/** Services a QtsHttpServer can log in to. */
public enum QtsHttpStationType {
    QTS_HTTP_STATION_TYPE_SYSTEM,
    QTS_HTTP_STATION_TYPE_QNE,
    QTS_HTTP_STATION_TYPE_QVRPRO_STATION
}
