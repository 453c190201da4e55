/*
 * Decides whether two server entries differ in any setting that changes how a connection is made:
 * host, SSL, credentials, login method, connect mode and port settings.
 */
package com.zendavel.qvr.serverlogin;

import com.lanmetro.common.library.datastruct.QCL_Server;

import java.util.Objects;

final class ServerConnectionSettings {
    private ServerConnectionSettings() {
    }

    /**
     * Both servers must be non-null; null fields compare equal through Objects.equals. The port
     * group is reached only when both auto-port flags match, so checking the second flag covers
     * both. Example: auto port on both with ports 8080 and 443 gives false, while auto port on one
     * side only gives true.
     */
    static boolean differ(
            QCL_Server firstServer,
            QCL_Server secondServer) {
        // Skip id, name and other not relative attributes
        return !Objects.equals(firstServer.getHost(), secondServer.getHost()) ||
                !Objects.equals(firstServer.getSSL(), secondServer.getSSL()) ||
                !Objects.equals(firstServer.getUsername(), secondServer.getUsername()) ||
                !Objects.equals(firstServer.getPassword(), secondServer.getPassword()) ||
                firstServer.getLoginMethod() != secondServer.getLoginMethod() ||
                firstServer.getConnectMode() != secondServer.getConnectMode() ||
                // When auto port is used, the port values are not compared.
                firstServer.isUseAutoPort() != secondServer.isUseAutoPort() ||
                !secondServer.isUseAutoPort() &&
                        (!Objects.equals(firstServer.getPort(), secondServer.getPort()) ||
                                !Objects.equals(firstServer.getUserInputInternalPort(), secondServer.getUserInputInternalPort()) ||
                                !Objects.equals(firstServer.getUserInputExternalPort(),
                                        secondServer.getUserInputExternalPort()) ||
                                firstServer.getHostUseInputPortMode() != secondServer.getHostUseInputPortMode());
    }
}
