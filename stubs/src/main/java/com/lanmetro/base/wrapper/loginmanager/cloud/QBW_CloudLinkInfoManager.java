// Stand-in for the maker's login library (com.lanmetro.base.wrapper): the maker's cloud-link lookup (unavailable here).
package com.lanmetro.base.wrapper.loginmanager.cloud;

import android.content.Context;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_VlinkInfoConfiguration;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.zendavel.tutkcontroller.VlinkController1_1;

import java.util.ArrayList;

/**
 * Plain stand-in for the lookup of a device's cloud-link relay: the maker's cloud is not
 * available, so no lookup finds a relay.
 */
public class QBW_CloudLinkInfoManager {
    private static final QBW_CloudLinkInfoManager sInstance = new QBW_CloudLinkInfoManager();

    public static QBW_CloudLinkInfoManager getInstance() {
        return sInstance;
    }

    public void init(Context context) {
    }

    /** The relay connection of the configured server: none (null); the controller gets error 2. */
    public VlinkController1_1 getVlinkInfo(QBW_VlinkInfoConfiguration configuration, QBW_CommandResultController controller, boolean forceRefresh) {
        if (controller != null) {
            controller.setErrorCode(2);
        }
        return null;
    }

    /** Forgets cached relay data of the servers; there is none. */
    public void clearServerCloudLinkInfoByQid(ArrayList<QCL_Server> servers) {
    }
}
