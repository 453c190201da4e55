/*
 * Shared constants: activity request and result codes, menu item types, intent actions and extra
 * keys, flag values, mail folder names, handler message codes, and a few numeric limits. Values
 * repeat across groups, so a value is only meaningful when compared within its own group.
 */
package com.zendavel.qvr.common;

public class DefineValue {
    /**
     * Request codes run from 0 to 11 with no repeats; EVENT_SEARCH is 11 although it is listed
     * first.
     */
    public static final int REQUESTCODE_SYSTEMSETTING = 0;
    public static final int REQUESTCODE_EVENT_SEARCH = 11;
    public static final int REQUESTCODE_EDITSERVER = 1;
    public static final int REQUESTCODE_SERVERSEARCH = 2;
    public static final int REQUESTCODE_ADDSERVERMANUALLY = 3;
    public static final int REQUESTCODE_MAINNAVUFATIONDRAWER = 4;
    public static final int REQUESTCODE_LIVE = 5;
    public static final int REQUESTCODE_MULTI_CAMERA = 6;
    public  static  final  int REQUESTCODE_MAP = 7;
    public  static  final  int REQUESTCODE_VIEW = 8;
    public  static  final  int REQUESTCODE_QUERY_LOGS = 9;
    public  static  final  int REQUESTCODE_EXPORT = 10;

    public static final int MAIN_MENU_ITEM_TYPE_NAS_NAME = 0;
    public static final int MAIN_MENU_ITEM_TYPE_HOME = 1;


    public static final String INTENT_ACTION_SERVER_SEARCH = "action_server_search";
    public static final String INTENT_ACTION_SETTINGS = "action_settings";
    public static final String INTENT_ACTION_EDIT_SERVER = "action_edit_server";
    public static final String KEY_VALUE_LOGIN = "LOGIN";
    public static final String KEY_VALUE_SERVER = "server";
    public static final String KEY_VALUE_MENU_ID = "menu_id";
    public static final String KEY_VALUE_FUNCTION_ID = "function_id";
    public static final String KEY_VALUE_FILE_ITEM = "file_item";

    /**
     * KEY_ACTIVE and KEY_DEFAULT are both 1, and KEY_INACTIVE and KEY_UN_DEFAULT are both 0, so
     * these pairs cannot be told apart by value.
     */
    public static final int KEY_ACTIVE = 1;
    public static final int KEY_INACTIVE = 0;
    public static final int KEY_DEFAULT = 1;
    public static final int KEY_UN_DEFAULT = 0;
    public static final int UPDATE_OVERWRITE_POLICY_UPLOAD = 0;
    public static final int UPDATE_OVERWRITE_POLICY_DOWNLOAD = 1;

    public static final  int UPDATE_UNREAD_COUNT_ARCHIVED = 0;
    public static final  int UPDATE_UNREAD_COUNT_MOVE = 1;
    /**
     * The "others" case is -1, outside the 0 and 1 used by the two named cases.
     */
    public static final  int UPDATE_UNREAD_COUNT_OTHERS = -1;

    public static final int ACTION_INTENT_COMPOSE_EMAIL = 0;
    public static final int ACTION_INTENT_REPLY = 1;
    public static final int ACTION_INTENT_FORWARD = 2;
    public static final String MAIL_FOLDER_INBOX = "INBOX";
    public static final String MAIL_FOLDER_SENT = "Sent";
    public static final String MAIL_FOLDER_DRAFT = "Drafts";
    public static final String MAIL_FOLDER_TRASH = "Trash";
    public static final String MAIL_FOLDER_ARCHIVE = "Archived";
    public static final String MAIL_FOLDER_OTHER = "other";

    public static final int HANDLER_MESSAGE_NONE = 0;
    public static final int HANDLER_MESSAGE_SYNC_SHARE_PROFILE_TURN_ON = 1;
    public static final int HANDLER_MESSAGE_SYNC_SHARE_PROFILE_TURN_OFF = 2;

    public static final int QVR_ACTIVITY_RESULT_QRCODE_OK = 16;

    public static final int REQUEST_CODE_ADD_SMARTSEARCH_TASK = 32;

    public static final String REQUEST_FOCUS_CHANNEL = "FOCUS_CHANNEL_GUID";

    /**
     * 0xF01 equals 3841.
     */
    public static final int QVR_ACTIVITY_RESULT_SERVER_ERROR = 0xF01;
    /**
     * 30 * 60 gives 1800 seconds, which is thirty minutes.
     */
    public static final int VERIFY_SESSION_INTERVAL_IN_SECONDS = 30 * 60;
    public static final int CACHE_RECORDS_THRESHOLD = 500;
}
