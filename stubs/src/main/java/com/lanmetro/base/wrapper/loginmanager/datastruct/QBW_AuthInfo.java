// Stand-in for the maker's login library (com.lanmetro.base.wrapper): what the station API logs in with.
package com.lanmetro.base.wrapper.loginmanager.datastruct;

import com.lanmetro.base.wrapper.loginmanager.QBW_LoginStatusListener;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.zendavel.tutkcontroller.VlinkController1_1;

import java.util.ArrayList;

/**
 * The server profile to log in to, the addresses to try in turn and who to tell about progress.
 */
public class QBW_AuthInfo {
    private final QCL_Server mServer;
    private final ArrayList<QCL_IPInfoItem> mIPInfoList;
    private final QBW_LoginStatusListener mLoginStatusListener;
    private final VlinkController1_1 mVlinkController;
    private final boolean mAutoTryNextMethod;

    public QBW_AuthInfo(QCL_Server server, ArrayList<QCL_IPInfoItem> ipInfoList, QBW_LoginStatusListener listener,
                        VlinkController1_1 vlinkController, boolean autoTryNextMethod) {
        mServer = server;
        mIPInfoList = ipInfoList != null ? ipInfoList : new ArrayList<>();
        mLoginStatusListener = listener;
        mVlinkController = vlinkController;
        mAutoTryNextMethod = autoTryNextMethod;
    }

    public QCL_Server getServer() { return mServer; }
    public ArrayList<QCL_IPInfoItem> getIPInfoList() { return mIPInfoList; }
    public QBW_LoginStatusListener getLoginStatusListener() { return mLoginStatusListener; }
    /** The cloud-link connection of the login; null (the cloud link is not available here). */
    public VlinkController1_1 getVlinkController() { return mVlinkController; }
    /** True when a failed address moves the login on to the next one. */
    public boolean isAutoTryNextMethod() { return mAutoTryNextMethod; }
}
