// Stand-in for the maker's common library (com.lanmetro.common.library): helpers for the maker's TV box (absent here).
package com.lanmetro.common.library.boxremoteserver;

/**
 * Helpers for the maker's TV box. The app never runs on such a box here, so host names are used as
 * they are.
 */
public class QCL_BoxServerUtil {
    /** Name a box shows for itself before it has one. */
    public static final String TAS_DEFAULT_MODULENAME = "TAS";

    /** False: this device is not the maker's TV box. */
    public static boolean isTASDevice() {
        return false;
    }

    /** The address to connect to for host: the host itself (box-local names do not occur). */
    public static String transferHostNameToIP(String host) {
        return host != null ? host : "";
    }
}
