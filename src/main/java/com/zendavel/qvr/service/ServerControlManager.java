package com.zendavel.qvr.service;

import android.content.Context;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;

/**
 * 單一 QBW_ServerController 的 application-level 單例容器，
 * 讓各 component 共用同一 controller。
 */
public class ServerControlManager
{
    private static QBW_ServerController sServerController;

    /**
     * @return 這個 process 共用唯一的 {@link QBW_ServerController}。第一次呼叫時
     *     建立，後續呼叫回傳同一個實例。
     */
    public static synchronized QBW_ServerController getInstance(Context context)
    {
        // Created lazily on the first call; the context passed then is kept, and contexts passed
        // on later calls are ignored.
        if (sServerController == null)
        {
            sServerController = new QBW_ServerController(context);
        }
        return sServerController;
    }
}
