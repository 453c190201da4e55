package com.zendavel.qvr.service;

import android.content.Context;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_QidController;

/**
 * Global QBW_QidController manager.
 *
 * Ensures that all callers within the process share the same
 * QBW_QidController instance.
 */
public class QidControllerManager {
    private static QBW_QidController sQidController = null;

    /**
     * Get or create the global QidController singleton.
     *
     * @param context Application context
     * @return Global QidController instance
     */
    public static synchronized QBW_QidController getInstance(Context context) {
        // Lazy creation under the class lock. Only the context from the first call is kept; later
        // contexts are ignored.
        if (sQidController == null) {
            sQidController = new QBW_QidController(context);
        }
        return sQidController;
    }
}
