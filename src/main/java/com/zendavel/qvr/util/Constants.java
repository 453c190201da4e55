/*
 * Holds one static flag that defaults to false until assigned.
 */
package com.zendavel.qvr.util;

public class Constants {
    public static boolean HAS_SERVERLOGIN_PAGE;
}
