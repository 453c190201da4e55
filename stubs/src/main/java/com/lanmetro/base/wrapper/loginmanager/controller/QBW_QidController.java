// Stand-in for the maker's login library (com.lanmetro.base.wrapper): cloud accounts (QID) and their device lists.
package com.lanmetro.base.wrapper.loginmanager.controller;

import android.content.Context;
import android.database.Cursor;

import com.lanmetro.common.library.database.QCL_QidInfoDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.login.QCL_CloudUtil;

import java.util.ArrayList;

/**
 * Plain stand-in for the cloud-account (QID) side of the server list: the accounts signed in on
 * this device and the device lists of the maker's cloud. Cloud sign-in is not available, so the
 * device lists are empty and profiles are returned unchanged.
 */
public class QBW_QidController {
    private final Context mContext;

    public QBW_QidController(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Number of devices in the cloud device lists: 0. */
    public int getCloudDeviceListCount() {
        return 0;
    }

    /** Cloud accounts signed in on this device. */
    public ArrayList<String> getQidListFromDB() {
        ArrayList<String> list = new ArrayList<>();
        QCL_QidInfoDatabaseManager db = new QCL_QidInfoDatabaseManager(mContext, QCL_CloudUtil.DB_NAME, null, QCL_CloudUtil.DB_VERSION);
        try (Cursor c = db.query()) {
            while (c.moveToNext()) {
                list.add(c.getString(0));
            }
        } finally {
            db.close();
        }
        return list;
    }

    /** The profile with the account data of a matching cloud device; unchanged (no device list). */
    public QCL_Server updateSimilarCloudDeviceToServer(QCL_Server server) {
        return server;
    }

    /** The profile with the account of a matching cloud device; unchanged (no device list). */
    public QCL_Server updateSimilarCloudDeviceQidInfoToServer(QCL_Server server) {
        return server;
    }
}
