/*
 * Holds URL templates and fixed command words for requests to a QVR server, each meant to be
 * filled with String.format. Most templates start at "://", so the caller must put a scheme in
 * front, and take host, port and often an API root segment as their first placeholders. A "%s=%s"
 * pair is a query parameter whose name and value both come from the caller. Because String.format
 * fills placeholders strictly in order, arguments must follow each template's exact layout. A
 * missing argument throws MissingFormatArgumentException, and a non-integer value for %d throws
 * IllegalFormatConversionException.
 */
package com.zendavel.qvr.qtshttp.qvrstation;

public class HTTPRequestConfig {

    /**
     * Three parts joined with no separator between the first two and a colon before the third, so
     * the first argument has to carry its own "://" if one is wanted.
     */
    public static final String HOSTNAME_PORT = "%s%s:%s";
    /**
     * A charset name that the standard Java encoding APIs accept.
     */
    public static final String ENC = "UTF-8";
    public static final String QVR_COMMAND_GET_QVRENTRY = "://%s:%s/qvrentry";
    /**
     * Arguments in order are host, port, root, parameter name, parameter value, start (%d), limit
     * (%d) and sort direction; the sort column is fixed to date.
     */
    public static final String QVR_COMMAND_AI_QUERY = "://%s:%s/%s/qvrip/Metadata/Query_ai?%s=%s&start=%d&limit=%d&sort_column=date&dir=%s";
    public static final String QVR_COMMAND_AI_ASK_NAME = "://%s:%s/%s/open_ai/qvr_ai_cgi/search/name?%s=%s";
    public static final String QVR_COMMAND_AI_ASK_PHOTO = "://%s:%s/%s/open_ai/qvr_ai_cgi/search/photo?%s=%s";
    public static final String QVR_COMMAND_GET_QVRCENTERENTRY = "://%s:%s/qvrcenterentry";
    public static final String QVR_PANGU = "://%s:%s/%s/pangu/";
    /**
     * Has no root segment, so it takes host, port and one parameter pair.
     */
    public static final String QVR_COMMAND_ACTIVATE_LICENSE = "://%s:%s/cgi-bin/qid/qlicenseRequest.cgi?%s=%s";
    public static final String QVR_COMMAND_VERITY_SID = "://%s:%s/%s/apis/user.cgi?%s=%s&act=check_sid";
    /**
     * Uses a fixed path with no root placeholder, like the other face templates.
     */
    public static final String QVR_COMMAND_FACE_PHOTO_UPLOAD = "://%s:%s/qvrfaceinsight/apis/face/profiles/upload/local?%s=%s";

    public static final String QVR_COMMAND_IVA_CMD = "://%s:%s/%s/open_ai/qvr_ai_cgi/iva/cmd?%s=%s";

    /**
     * Unlike the "://" templates, the first %s must be a full base that already includes the
     * scheme; the same holds for the next two.
     */
    public static final String QTS_GET_QID = "%s/cgi-bin/qid/qidRequest.cgi?sid=%s";
    public static final String QNE_GET_QID = "%s/qcloud/v1/user/me";
    public static final String QTS_GET_DOMAIN_LIST = "%s/cgi-bin/filemanager/utilRequest.cgi?func=get_domain_ip_list&sid=%s";
    public static final String QVR_COMMAND_GET_CAMERA_LIST = "://%s:%s/%s/apis/camera_status.cgi?%s=%s&act=list";
    /**
     * Ten arguments: host, port, root, parameter pair, sort field, direction, then log type, max
     * results and start time as integers; start is fixed at 0.
     */
    public static final String QVR_COMMAND_GET_LOGS = "://%s:%s/%s/logs/logs?%s=%s&sort_field=%s&dir=%s&_log_type=%d&start=0&max_results=%d&start_time=%d";
    /**
     * Carries only a token and no caller-named parameter pair.
     */
    public static final String QVR_COMMAND_PUT_LOGS = "://%s:%s/%s/logs/surveillanceSystemClient?qsauth_type=0&qsauth_token=%s";

    //Face Insight
    public static final String QVR_COMMAND_FACE_GET_PROFILE_LIST = "://%s:%s/qvrfaceinsight/apis/face/profiles?%s=%s";
    /**
     * The profile id comes before the parameter pair, as the path segment after profiles/.
     */
    public static final String QVR_COMMAND_FACE_GET_PROFILE = "://%s:%s/qvrfaceinsight/apis/face/profiles/%s?%s=%s";
    /**
     * No slash precedes the %s after "profiles", so the caller passes either "" for the collection
     * or "/" plus an id for one profile.
     */
    public static final String QVR_COMMAND_FACE_PROFILE = "://%s:%s/qvrfaceinsight/apis/face/profiles%s?%s=%s";
    /**
     * Takes the profile id and then the image id before the parameter pair.
     */
    public static final String QVR_COMMAND_FACE_PROFILE_IMAGE_NATIVE = "://%s:%s/qvrfaceinsight/apis/face/profiles/%s/images/%s?%s=%s";
    public static final String QVR_COMMAND_FACE_PROFILE_GROUP_LIST = "://%s:%s/qvrfaceinsight/apis/face/groups?%s=%s";
    public static final String QVR_COMMAND_FACE_GET_PROFILE_ACTIVITIES_INFO = "://%s:%s/qvrfaceinsight/apis/face/profiles/%s/info?%s=%s&task_type=live";
    public static final String QVR_COMMAND_FACE_GET_PROFILE_ACTIVITIES = "://%s:%s/qvrfaceinsight/apis/face/profiles/%s/activities?%s=%s";

    //Video Snapshot
    public static final String QVR_COMMAND_GET_LIVE_IMAGE = "://%s:%s/%s/apis/getliveimage.cgi?%s=%s&guid=%s";
    /**
     * Identical to the live-image template plus an image_ts value, which adds one more argument.
     */
    public static final String QVR_COMMAND_GET_PLAYBACK_IMAGE = "://%s:%s/%s/apis/getliveimage.cgi?%s=%s&guid=%s&image_ts=%s";

    //Rtsp Audio Out
    public static final String QVR_COMMAND_GET_AUDIO_OUT_TOKEN = "://%s:%s/%s/apis/putaudiostream.cgi?%s=%s&guid=%s";
    /**
     * Adds token and ts to the token-request template, so the token from that request has to be
     * obtained first.
     */
    public static final String QVR_COMMAND_UPLOAD_AUDIO_OUT_DATA = "://%s:%s/%s/apis/putaudiostream.cgi?%s=%s&guid=%s&token=%s&ts=%s";

    //Playback
    public static final String QVR_COMMAND_GET_PLAYBACK_FILE_LIST = "://%s:%s/%s/apis/qplay.cgi?%s=%s&ver=v1&cmd=searchfile&ch_sid=%s&recording_type=%d&data_type=%d&start_time=%d";
    /**
     * cmd is one of the QVR_PLAYBACK_SESSION_CTRL words and session is the session id returned
     * when opening.
     */
    public static final String QVR_COMMAND_SEND_PLAYBACK_COMMAND = "://%s:%s/%s/apis/qplay.cgi?%s=%s&ver=v1&cmd=%s&session=%s";
    /**
     * Thirteen arguments. The six after ch_sid (recording type, data type, start time, gop mode,
     * direction, stream) and alarm stream are all integers.
     */
    public static final String QVR_COMMAND_GET_PLAYBACK_SESSION = "://%s:%s/%s/apis/qplay.cgi?%s=%s&ver=v1&cmd=open&ch_sid=%s&query_type=0&recording_type=%d&data_type=%d&start_time=%d&gop_mode=%d&direction=%d&stream=%d&alarm_stream=%d&etime_mode=1&ch_type=0";
    /**
     * Same as the session template with one more integer, the end time, appended last.
     */
    public static final String QVR_COMMAND_GET_PLAYBACK_SESSION_RANGE = "://%s:%s/%s/apis/qplay.cgi?%s=%s&ver=v1&cmd=open&ch_sid=%s&query_type=0&recording_type=%d&data_type=%d&start_time=%d&gop_mode=%d&direction=%d&stream=%d&alarm_stream=%d&etime_mode=1&ch_type=0&end_time=%d";
    /**
     * Here the parameter pair comes after ver and cmd. Start and end are %s, so any value type is
     * accepted, while recording, stream and data types are fixed.
     */
    public static final String QVR_COMMAND_GET_PLAYBACK_SNAPSHOT_IMAGE = "://%s:%s/%s/apis/qplay.cgi?ver=v1&cmd=snapshot&%s=%s&ch_sid=%s&start_time=%s&end_time=%s&recording_type=0&stream=255&ch_type=0&data_type=1&etime_mode=1";
    public static final String QVR_COMMAND_GET_PLAYBACK_EVENT_IMAGE = "://%s:%s/%s/apis/qplay.cgi?ver=v1&cmd=announce&%s=%s&ch_sid=%s&start_time=%s&end_time=%s&recording_type=0&stream=255&ch_type=0&data_type=1&etime_mode=1";

    //Share Link
    public static final String QVR_COMMAND_GET_SHARE_LINK_STATUS = "://%s:%s/%s/apis/sharelink_settings.cgi?%s=%s&act=show_share_status&guid=%s&qsauth_type=0&qsauth_token=%s";
    public static final String QVR_COMMAND_ENABLE_SHARE_LINK = "://%s:%s/%s/apis/sharelink_settings.cgi?%s=%s&act=enable&guid=%s&qsauth_type=0&qsauth_token=%s";
    public static final String QVR_COMMAND_DISABLE_SHARE_LINK = "://%s:%s/%s/apis/sharelink_settings.cgi?%s=%s&act=disable&guid=%s&qsauth_type=0&qsauth_token=%s";
    public static final String QVR_COMMAND_GET_RTSP_SHARE_LINK_STATUS = "://%s:%s/%s/apis/rtsp_sharelink_settings.cgi?%s=%s&act=show_share_status&guid=%s&qsauth_type=0&qsauth_token=%s";
    public static final String QVR_COMMAND_ENABLE_RTSP_SHARE_LINK = "://%s:%s/%s/apis/rtsp_sharelink_settings.cgi?%s=%s&act=enable&guid=%s&qsauth_type=0&qsauth_token=%s";
    public static final String QVR_COMMAND_DISABLE_RTSP_SHARE_LINK = "://%s:%s/%s/apis/rtsp_sharelink_settings.cgi?%s=%s&act=disable&guid=%s&qsauth_type=0&qsauth_token=%s";
    public static final String QVR_COMMAND_GET_SHARE_CAMERA_LIST = "://%s:%s/%s/apis/camera_status.cgi?%s=%s&act=list&qsauth_type=0&qsauth_token=%s";

    //Map
    public static final String QVR_COMMAND_GET_MAP_IMAGE = "://%s:%s/%s/management/emaps/%s/image?%s=%s&request_id=%s";

    //View
    public static final String QVR_COMMAND_VIEW_INFO = "://%s:%s/%s/management/views/%s?request_id=%d&%s=%s";

    //Push Notification
    public static final String QVR_COMMAND_PUSH_NOTIFICATION_ACTION = "://%s:%s/%s/apis/push_notification.cgi?%s=%s";

    //PTZ
    public static final String QVR_COMMAND_PTZ_ACTION = "://%s:%s/%s/ptz/v1/channel_list/%s/ptz/action_list/%s/invoke?%s=%s%s";
    /**
     * Takes channel and preset ids as path segments before the parameter pair.
     */
    public static final String QVR_COMMAND_PTZ_GOTO_PRESET = "://%s:%s/%s/ptz/v1/channel_list/%s/ptz/preset_list/%s/action_list/goto/invoke?%s=%s";
    public static final String QVR_COMMAND_PTZ_AUTOCRUISING = "://%s:%s/%s/ptz/v1/channel_list/%s/ptz/auto_cruising/action_list/%s/invoke?%s=%s";

    //Rule
    public static final String QVR_COMMAND_GET_RULE_LIST = "://%s:%s/%s/cfg/RuleList?%s=%s";
    public static final String QVR_COMMAND_SET_RULE_INFO = "://%s:%s/%s/cfg/RuleInfo?%s=%s";
    public static final String QVR_COMMAND_GET_RULE_OPERATION = "://%s:%s/%s/apis/rule_operation.cgi?%s=%s";


    //storage
    public static final String QVR_COMMAND_STORAGE = "://%s:%s/%s/apis/storage.cgi?%s=%s&act=space_list";

    //Smart Search
    public static final String QVR_COMMAND_SMART_SEARCH_QUERY = "://%s:%s/%s/apis/smartSearch.cgi?%s=%s&act=getTaskList";
    public static final String QVR_COMMAND_SMART_SEARCH_QUERY_RESULT = "://%s:%s/%s/apis/smartSearch.cgi?%s=%s&act=getResult&id=%s";
    /**
     * Both image templates reuse the iva/cmd path with a fixed act; the profile variant needs one
     * extra face_id argument.
     */
    public static final String QVR_COMMAND_IVA_RESULT_IMAGE = "://%s:%s/%s/open_ai/qvr_ai_cgi/iva/cmd?%s=%s&act=get_result_image&result_id=%s&sub_name=%s";
    public static final String QVR_COMMAND_IVA_PROFILE_IMAGE = "://%s:%s/%s/open_ai/qvr_ai_cgi/iva/cmd?%s=%s&act=get_profile_image&profile_id=%s&sub_name=%s&face_id=%s";

    /**
     * Here the task id comes before the act word, which the caller supplies.
     */
    public static final String QVR_COMMAND_SMART_SEARCH_ACTION = "://%s:%s/%s/apis/smartSearch.cgi?%s=%s&id=%s&act=%s";
    public static final String QVR_COMMAND_IVA_INFO_QUERY = "://%s:%s/%s/apis/smartSearch.cgi?%s=%s&act=getIvaInfo";
    public static final String QVR_COMMAND_SMART_SEARCH_CREATE = "://%s:%s/%s/apis/smartSearch.cgi?%s=%s&act=createTask";

    //NATS
    public static final String QVR_COMMAND_NATS_TOKEN = "://%s:%s/%s/apis/nats_config.cgi?%s=%s&act=get_security_token";

    //PTZ command
    public static final String PTZ_COMMAND_HOME = "home";
    public static final String PTZ_COMMAND_LEFT = "left";
    public static final String PTZ_COMMAND_RIGHT = "right";
    public static final String PTZ_COMMAND_UP = "up";
    public static final String PTZ_COMMAND_DOWN = "down";
    public static final String PTZ_COMMAND_UPLEFT = "up_left";
    public static final String PTZ_COMMAND_DOWNLEFT = "down_left";
    public static final String PTZ_COMMAND_UPRIGHT = "up_right";
    public static final String PTZ_COMMAND_DOWNRIGHT = "down_right";
    public static final String PTZ_COMMAND_START_MOVE = "start_move";
    public static final String PTZ_COMMAND_END_MOVE = "stop_move";
    public static final String PTZ_COMMAND_ZOOM_IN = "zoom_in";
    public static final String PTZ_COMMAND_ZOOM_OUT = "zoom_out";
    public static final String PTZ_COMMAND_FOCUS_NEAR = "focus_near";
    public static final String PTZ_COMMAND_FOCUS_FAR = "focus_far";
    public static final String PTZ_COMMAND_AUTO_FOCUS = "auto_focus";

    //Playback command
    public static final String QVR_PLAYBACK_SESSION_CTRL_PLAY = "play";
    public static final String QVR_PLAYBACK_SESSION_CTRL_PAUSE = "pause";
    public static final String QVR_PLAYBACK_SESSION_CTRL_SEEK = "seek";
    public static final String QVR_PLAYBACK_SESSION_CTRL_NEXT = "next_frame";
    public static final String QVR_PLAYBACK_SESSION_CTRL_PREV = "prev_frame";
    public static final String QVR_PLAYBACK_SESSION_CTRL_LIVE = "live";
    public static final String QVR_PLAYBACK_SESSION_CTRL_TIMECONTROL = "timecontrol";
    /**
     * Each PARAM_FORMAT template begins with "&", so it can be appended after a URL that already
     * has a query, such as the session=%s tail of the send-command template; all take one integer.
     */
    public static final String QVR_PLAYBACK_SESSION_CTRL_PARAM_FORMAT_SEEK = "&seek_time=%d";
    public static final String QVR_PLAYBACK_SESSION_CTRL_PARAM_FORMAT_TIMECONTROL = "&enable=%d";
    public static final String QVR_PLAYBACK_SESSION_CTRL_SPEED = "speed";
    public static final String QVR_PLAYBACK_SESSION_CTRL_OPEN = "open";
    public static final String QVR_PLAYBACK_SESSION_CTRL_CLOSE = "close";
    public static final String QVR_PLAYBACK_SESSION_CTRL_PARAM_FORMAT_SPEED = "&speed=%d";

    /**
     * No leading slash and no scheme, so the caller must join it to a base that ends in "/".
     */
    public static final String QTS_COMMAND_LOGOUT = "cgi-bin/authLogout.cgi";
    /**
     * The sid is the only placeholder, and the func value is fixed.
     */
    public static final String QTS_COMMAND_KEEPALIVE = "cgi-bin/userConfig.cgi?func=0887&sid=%s";
}
