// Stand-in for the maker's common library (com.lanmetro.common.library): firmware version checks.
package com.lanmetro.common.library.util;

import com.zendavel.qdk.util.HelpUtil;

/**
 * Firmware version checks.
 */
public class QCL_FirmwareParserUtil {

    /** True when firmware is known and at least minVersion. */
    public static boolean validNASFWversion(String minVersion, String firmware) {
        if (firmware == null || firmware.trim().isEmpty()) {
            return false;
        }
        return HelpUtil.compareAPPversion(minVersion, firmware) >= 0;
    }
}
