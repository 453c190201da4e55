// Stand-in for the maker's common library (com.lanmetro.common.library): labels of cloud-link connections.
package com.lanmetro.common.library.login.myqnapcloudlink;

/** Labels of relayed (cloud-link) connections. */
public class QCL_CloudLinkUtil {

    /** Text shown for a relayed connection of the given relay version and kind. */
    public static String getConnectTypeDisplayString(int version, int connectType) {
        return connectType == 1 ? "Cloud link (LAN)" : "Cloud link (relay)";
    }
}
