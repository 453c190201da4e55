// Stand-in for the maker's QDK HTTP library (com.zendavel.qdk): the NAS requires two-step verification to be set up first.
package com.zendavel.qdk.qtshttp.exception;

/** the NAS requires two-step verification to be set up first. */
public class QtsHttpForceTwoStepException extends QtsHttpException {
    public QtsHttpForceTwoStepException() {
        super("the NAS requires two-step verification to be set up first.");
    }
}
