// Stand-in for the maker's common library (com.lanmetro.common.library): builds login address items.
package com.lanmetro.common.library.datastruct;

/**
 * Builds the address items a login tries.
 */
public class QCL_LoginUtil {

    /**
     * An item for address with the port the user typed for it: the internal port for a LAN
     * address, the external one otherwise (the server's port when none was typed).
     */
    public static QCL_IPInfoItem getConnetItem(QCL_Server server, String address, String displayAddress, boolean oneTry,
                                               int connectIPType, boolean isLanAddress) {
        String port = isLanAddress ? server.getUserInputInternalPort() : server.getUserInputExternalPort();
        if (port == null || port.isEmpty()) {
            port = server.getPort();
        }
        return new QCL_IPInfoItem(address, port, -1, connectIPType, isLanAddress ? 0 : 1, oneTry, true);
    }
}
