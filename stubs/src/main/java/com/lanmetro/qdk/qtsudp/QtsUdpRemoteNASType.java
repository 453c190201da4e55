// Stand-in for the maker's LAN search library (com.lanmetro.qdk.qtsudp): kind of device that answered a search.
package com.lanmetro.qdk.qtsudp;

/** Kinds of device that answer the LAN search. */
public enum QtsUdpRemoteNASType {
    QTS_UDP_NAS_TYPE_NAS,
    QTS_UDP_NAS_TYPE_QGENIE,
    QTS_UDP_NAS_TYPE_UNKNOWN;

    /** The kind named by an answer's "type" field. */
    public static QtsUdpRemoteNASType fromName(String name) {
        if ("nas".equalsIgnoreCase(name)) return QTS_UDP_NAS_TYPE_NAS;
        if ("qgenie".equalsIgnoreCase(name)) return QTS_UDP_NAS_TYPE_QGENIE;
        return QTS_UDP_NAS_TYPE_UNKNOWN;
    }
}
