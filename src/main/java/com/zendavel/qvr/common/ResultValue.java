/*
 * Shared integer result codes. The customer results use the same values as Android's
 * Activity.RESULT_CANCELED (0), RESULT_FIRST_USER (1) and RESULT_OK (-1). S_OK also equals 0 and
 * E_FAILED also equals -1, so a check must know which group a code belongs to.
 */
package com.zendavel.qvr.common;

public class ResultValue {
	// define customer result
	public static final int RESULT_CUSTOMER_CANCELED = 0;
	public static final int RESULT_CUSTOMER_FIRST_USER = 1;
	public static final int RESULT_CUSTOMER_OK = -1;
	public static final int RESULT_CUSTOMER_LOGIN_IMMEDIATELY = 100;

	// define api return
	public final static int S_OK = 0;
	/**
	 * A positive success code, so a test for "== S_OK" rejects it, while a test for ">= 0" accepts
	 * it.
	 */
	public final static int S_OK_APPVERSION_SUPPORT = 1;

	// define Error code
	public final static int E_FAILED = -1;
	/**
	 * The error codes run consecutively from -1 to -17, each negative.
	 */
	public final static int E_NO_CONSTRUCT = -2;
	public final static int E_PERMISSION_ERROR = -3;
	public final static int E_CONNECTION_FAIL = -4;
	public final static int E_NETWORK_DISCONNECTED = -5;
	public final static int E_PARAMETER_INVALID = -6;
	public final static int E_CANCELLED = -7;
	public final static int E_NO_ENABLE_STATION = -8;
	public final static int E_CONTROLLER_IS_NULL = -9;
	public final static int E_NOT_SYSTEM_ADMIN_USER = -10;
	public final static int E_NO_ENABLE_WEB = -11;

	public final static int E_FIRMWARE_NOT_SUPPORTED = -12;
	public final static int E_APPVERSION_GREATER_THAN_MAXVERSION = -13;
	public final static int E_APPVERSION_NOT_SUPPORT = -14;
    public final static int E_OUTOF_MAX_NUMBER = -15;
    public final static int E_FOLDER_PATH_NO_WRITE_PERMISSION = -16;
    public final static int E_EMAIL_FAILED = -17;
}
