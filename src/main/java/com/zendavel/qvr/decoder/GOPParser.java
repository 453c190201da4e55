/*
 * Exposes native GOP parsing from media-jni, which the static block loads when the class is first
 * used.
 */
package com.zendavel.qvr.decoder;

public class GOPParser {
    public static final int GOP_HDR_SIZE = 76;

    public static final int GHS_DEFAULT = 0;
    public static final int GHS_OPEN_LATER = 1;
    public static final int GHS_EOS = 2;

    static {
        System.loadLibrary("media-jni");
    }

    public static native int[] parseGOPHeader(byte[] data);
    public static native byte[][] parseGOP(byte[] data);
}
