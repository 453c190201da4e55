// Stand-in for the maker's login library (com.lanmetro.base.wrapper): refresh of cloud accounts (QID).
package com.lanmetro.base.wrapper.qid;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_QidController;
import com.lanmetro.debugtools.DebugLog;
import com.zendavel.tutkcontroller.VlinkController1_1;

import java.util.UUID;

/**
 * Plain stand-in for the refresh of cloud accounts and their device lists: the maker's cloud is
 * not available, so there is nothing to refresh.
 */
public class QBW_QidHelper {

    /** Refreshes every signed-in account on a thread; the cloud is not available, nothing to do. */
    public static void updateAllQIDInfoByThread(Context context) {
        DebugLog.log("QBW_QidHelper: cloud accounts are not available, no refresh");
    }

    /** Refreshes the cloud device lists of the signed-in accounts; none can be fetched. */
    public static void refreshCloudDevice(QBW_QidController controller, VlinkController1_1 vlinkController, Activity activity,
                                          QBW_QidTokenExpireCallback callback) {
        DebugLog.log("QBW_QidHelper: cloud device lists are not available");
    }

    /** A stable id of this device and account, used to register biometric sign-in. */
    public static String getBiometricUUID(Context context, String qid) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return UUID.nameUUIDFromBytes(((androidId != null ? androidId : "") + "/" + (qid != null ? qid : "")).getBytes()).toString();
    }
}
