package com.zendavel.qvr;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.zendavel.qvrproclient";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "flavorPublish";

  public static final int VERSION_CODE = 261028;

  public static final String VERSION_NAME = "2.9.0";

  public static final boolean ENHANCEMENT_VIEW_ENABLED = true;

  public static final boolean ENHANCEMENT_MAP_ENABLED = false;

  public static final boolean USE_GOP_PLAYBACK = false;

  public static final boolean PRECISE_SNAPSHOT_SETTING_ENABLED = true;

  public static final boolean MIGRATION_DETECTION_ENABLED = false;

  public static final boolean EXPORT_CLIENT_MUX_ENABLED = false;

  public static final boolean APPEARANCE_THEME_MODE_ENABLED = false;

  public static final boolean PIP_ENABLED = false;

  public static final boolean AV1_DECODE_ENABLED = false;

  public static final boolean SUPPORT_QID_BIOMETRIC_AUTH = true;

  public static final String app_id = "YOUR_APP_ID";

  public static final String QVR_CENTER_CLIENT_ID = "YOUR_CLIENT_ID";

  public static final String QVR_CENTER_CLIENT_SECRET = "YOUR_CLIENT_SECRET";
}
