/*
 * Holds the URL templates for the device's unauthenticated CGI endpoints used during initial
 * setup, Wi-Fi setup, status polling and admin account reset. Every template begins with "://", so
 * a same-package caller adds the scheme in front and fills the template with String.format. The
 * first two %s are always host and port. Any further %s are request-specific values, which
 * String.format inserts verbatim with no URL encoding.
 */
package com.zendavel.qdk.qtshttp.cgiunauth;

/**
 * Holds only package-private constants, so only classes in this package can read them.
 */
public class CgiUnAuthRequestConfig {

    static final String COMMAND_CHANGE_PASSWORD = "://%s:%s/cgi-bin/change_password.cgi?";

    ///////////////////////////////////////////////////////////////
    ////////////////////NAS Initialization/////////////////////////
    ///////////////////////////////////////////////////////////////

    static final String SYSTEM = "://%s:%s/";
    /**
     * Base cgi-bin path. Unlike the command templates, it carries no query string.
     */
    static final String SYSTEM_BASE = "://%s:%s/cgi-bin/";
    /**
     * The third %s is spliced directly between "quick" and ".properties", so the argument becomes
     * part of the file name rather than a query value.
     */
    static final String COMMAND_GET_NAS_INIT_MULTIPLE_LANGUAGE = "://%s:%s/cgi-bin/quick/html/bundle/quick%s.properties";
    static final String COMMAND_GET_NAS_INIT_TERMS_OF_USE = "://%s:%s/cgi-bin/quick/quick.cgi?todo=get_tou_html&lang=%s";
    static final String COMMAND_GET_NAS_INIT_TERMS_OF_USE_STATIC = "://%s:%s/v3_menu/statement/tou/%s.html";
    /**
     * Takes four arguments in order: host, port, ssid, ifname.
     */
    static final String COMMAND_CHECK_SSID_AUTH = "://%s:%s/cgi-bin/quick/quick.cgi?todo=get_ssid_auth&func=wireless&ssid=%s&ifname=%s";

    static final String COMMAND_GET_NAS_INIT_DISK_INFO = "://%s:%s/cgi-bin/quick/quick.cgi?todo=get_diskinfo";
    static final String COMMAND_GET_NAS_INIT_DISK_LIST="://%s:%s/cgi-bin/quick/quick.cgi?todo=quick_storage_get_disk_list";

    /**
     * The account name and password travel as query parameters, so they appear verbatim in the
     * formatted URL.
     */
    static final String COMMAND_SET_NAS_INIT_ACCOUNT = "://%s:%s/cgi-bin/quick/quick.cgi?todo=set_password&administrator_user=%s&administrator_passwd=%s";

    //Server name and network (DHCP)
    static final String COMMAND_SET_NAS_INIT_SERVER_NAME = "://%s:%s/cgi-bin/quick/quick.cgi?todo=set_serverinfo&SERVER_NAME=%s";
    /**
     * Needs only host and port because LAN_USAGE is fixed to DHCP.
     */
    static final String COMMAND_SET_NAS_INIT_DHCP = "://%s:%s/cgi-bin/quick/quick.cgi?todo=set_networkinfo&LAN_USAGE=DHCP";

    //Time Zone
    static final String COMMAND_SET_NAS_INIT_TIME_INFO = "://%s:%s/cgi-bin/quick/quick.cgi?todo=set_timeinfo&time_mode=3&TIMEZONE=%s&SPECIFIC_SERVER=%s";
    /**
     * Takes nine arguments: host, port, TIMEZONE, then YEAR, MONTH, DAY, HOUR, MINUTE and SECOND
     * in that order. time_mode is fixed at 1, unlike the time_mode=3 template above.
     */
    static final String COMMAND_SET_NAS_INIT_TIME_INFO_MANUALLY = "://%s:%s/cgi-bin/quick/quick.cgi?todo=set_timeinfo&time_mode=1&TIMEZONE=%s&YEAR=%s&MONTH=%s&DAY=%s&HOUR=%s&MINUTE=%s&SECOND=%s";

    //Firmware update
    static final String COMMAND_SET_NAS_INIT_FIRMWARE_UPDATE = "://%s:%s/cgi-bin/quick/quick.cgi?todo=set_auto_update&type=%s&h=%s&m=%s&week_day=%s&d=%s&v3_action_mode=%s";


    // Wi-Fi
    static final String COMMAND_SET_WIFI_CONFIG = "://%s:%s/cgi-bin/quick/quick.cgi?func=wireless&todo=set_wifi_config";
    /**
     * Like the other wireless templates except the status query, it takes only host and port.
     */
    static final String COMMAND_UPLOAD_WIFI_CERT = "://%s:%s/cgi-bin/quick/quick.cgi?func=wireless&todo=upload_wifi_cert";
    static final String COMMAND_GET_WIFI_STATUS = "://%s:%s/cgi-bin/quick/quick.cgi?func=wireless&todo=get_wifi_status&ifname=%s";

    static final String COMMAND_GET_CAN_NAS_INIT = "://%s:%s/cgi-bin/QTS.cgi";
    static final String COMMAND_GET_NAS_INIT_GET_ALL= "://%s:%s/cgi-bin/quick/quick.cgi?todo=get_all";
    static final String COMMAND_GET_NAS_INIT_APPLY_STATUS = "://%s:%s/cgi-bin/quick/quick.cgi?todo=get_apply_status";
    static final String COMMAND_GET_NAS_INIT_STEP_STATUS = "://%s:%s/cgi-bin/quick/quick.cgi?todo=get_step_status";

    static final String COMMAND_SET_NAS_INIT_QUICK_INSTALL = "://%s:%s/cgi-bin/quick/quick.cgi?todo=do_quick";



    //Get Write Permission
    static final String COMMAND_GET_WRITE_PERMISSION = "://%s:%s/cgi-bin/priv/privWizard.cgi?wiz_func=get_write_permission&user=%s&pwd=%s&username=%s";
    static final String COMMAND_RESET_EDIT_ADM_PWD = "://%s:%s/cgi-bin/priv/privWizard.cgi?&&wiz_func=reset_edit_adm_pwd";
    /**
     * Takes four arguments: host, port, user, pwd.
     */
    static final String COMMAND_RESET_GET_ADMINISTRATOR_ACCOUNT = "://%s:%s/cgi-bin/priv/privWizard.cgi?&wiz_func=reset_get_administrator_account&user=%s&pwd=%s";
    static final String COMMAND_RESET_CREATE_ACCOUNT_DISABLE_ADMIN = "://%s:%s/cgi-bin/priv/privWizard.cgi?wiz_func=reset_create_account_disable_admin";

}
