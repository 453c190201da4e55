// Stand-in for the maker's QDK HTTP library (com.zendavel.qdk): the station is not installed or not enabled on the NAS.
package com.zendavel.qdk.qtshttp.exception;

/** the station is not installed or not enabled on the NAS. */
public class QtsHttpStationNotEnabledException extends QtsHttpException {
    public QtsHttpStationNotEnabledException() {
        super("the station is not installed or not enabled on the NAS.");
    }
}
