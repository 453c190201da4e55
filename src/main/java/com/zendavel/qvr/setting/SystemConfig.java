/*
 * Holds app-wide static settings: a debug switch and log tag, a server-list update flag, the
 * user-agent name, and the shared-preferences file name with its key names.
 */
package com.zendavel.qvr.setting;

public class SystemConfig {
    public static boolean ENABLE_INTERNAL_DEBUG_MODE = false;
    public static final String TAG = "[QNAP]---";

    public static boolean UPDATE_SERVERLIST = false;
    public static String appUserAgentName = "QVRProClientAndroid";

    public static final String PREFERENCES_NAME = "qvr_preferences";
    public static final String PREFERENCES_SECOND_LAUNCH = "second_launch";
    public static final String PREFERENCES_NO_SERVERLOGIN_PAGE = "serverlogin_page";
    public static final String PREFERENCES_APP_THEME_MODE= "app_theme_mode";
}
