// Stand-in for the maker's login library (com.lanmetro.base.wrapper): port kinds and token refresh of a login.
package com.lanmetro.base.wrapper.utility;

import android.content.Context;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.zendavel.tutkcontroller.VlinkController1_1;

/**
 * Helpers of a login: which port kind an address kind uses, the port of a relayed connection and
 * the refresh of a cloud-account token.
 */
public class QBW_LoginHelper {

    /** Port kind of an address kind: 0 internal for LAN addresses (1), 1 external for the others. */
    public static int getPortType(int connectIPType) {
        return connectIPType == 1 ? 0 : 1;
    }

    /** The local port a relay maps the server to; the server's own port without a relay. */
    public static int getMappedInitPort(QCL_Server server, VlinkController1_1 vlinkController) {
        if (server.getMappedLocalPort() > 0) {
            return server.getMappedLocalPort();
        }
        try {
            return Integer.parseInt(server.getPort());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Refreshes a cloud-account (OAuth) token of the session. Cloud sign-in is not available here:
     * returns null and sets error 2.
     */
    public static QCL_Session oauthRefreshAccessToken(Context context, QCL_Session session, QBW_CommandResultController controller) {
        if (controller != null) {
            controller.setErrorCode(2);
        }
        return null;
    }
}
