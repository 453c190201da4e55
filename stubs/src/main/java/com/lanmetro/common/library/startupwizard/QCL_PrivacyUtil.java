// Stand-in for the maker's common library (com.lanmetro.common.library): the user's data-collection consent and login analytics.
package com.lanmetro.common.library.startupwizard;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.debugtools.DebugLog;

/**
 * The user's consent to data collection (kept in the app's preferences) and the login records
 * collected with it. The records are only logged; the analytics upload service is not available.
 */
public class QCL_PrivacyUtil {
    private static final String PREFS = "qcl_privacy";
    private static final String KEY_CHECKED_VERSION = "checked_version";
    private static final String KEY_ENABLED = "enabled";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** True when the privacy page of this version has not been seen yet. */
    public static boolean isAmyPrivacyFirstLaunch(Context context, long version) {
        return prefs(context).getLong(KEY_CHECKED_VERSION, 0) < version;
    }

    /** Records that the privacy page of this version was seen. */
    public static void setAlreadyCheckPrivacy(Context context, long version) {
        prefs(context).edit().putLong(KEY_CHECKED_VERSION, version).apply();
    }

    /** True when the user agreed to data collection. */
    public static boolean isMyQNAPcloudPrivacyEnable(Context context) {
        return prefs(context).getInt(KEY_ENABLED, 0) == 1;
    }

    /** Stores the user's choice (1 agree, 0 not) and tells the accept listener. */
    public static void setPrivacyEnableStatus(Context context, int status) {
        prefs(context).edit().putInt(KEY_ENABLED, status).apply();
        QCL_NewPrivacyUtil.notifyUserAccept(status == 1);
    }

    /** Kind of an address for the records: 1 LAN, 2 internet address, 0 other. */
    public static int getIPConnectType(String ip) {
        if (QCL_QNAPCommonResource.checkIsLanIP(ip)) {
            return 1;
        }
        return QCL_QNAPCommonResource.isIPV4(ip) ? 2 : 0;
    }

    /** Label of a connection for the records. */
    public static String getLogConnectType(int ipConnectType, int cloudLinkConnectType, int cloudLinkVersion) {
        switch (ipConnectType) {
            case 1:
                return "LAN";
            case 2:
                return "WAN";
            default:
                return cloudLinkVersion > 0 ? "CloudLink" : "Host";
        }
    }

    /** Text of a login result code for the records. */
    public static String getLoginErrorResultString(int errorCode) {
        return errorCode == 0 ? "" : "Error " + errorCode;
    }

    /** Records one login attempt when the user agreed to data collection (logged only). */
    public static void addLoginProcessAnalytics(Context context, long startTime, long endTime, String connectType, String result,
                                                String reason, String serverId, boolean autoPort, String firmware, String model,
                                                String from, boolean ssl, String appVersion, int connectMode) {
        if (context == null || !isMyQNAPcloudPrivacyEnable(context)) {
            return;
        }
        DebugLog.log("login record: " + result + " " + reason + " via " + connectType + " in " + (endTime - startTime) + " ms");
    }
}
