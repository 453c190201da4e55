// Stand-in for the maker's QDK HTTP library (com.zendavel.qdk): the password was right, a second factor is needed.
package com.zendavel.qdk.qtshttp.exception;

/**
 * The NAS accepted the password and asks for a second factor (security code or answer).
 */
public class QtsHttpNeedTwoStepException extends QtsHttpException {
    private final int mLostPhone;
    private final int mEmergencyTryCount;
    private final int mEmergencyTryLimit;

    public QtsHttpNeedTwoStepException(int lostPhone, int emergencyTryCount, int emergencyTryLimit) {
        super("two-step verification is needed");
        mLostPhone = lostPhone;
        mEmergencyTryCount = emergencyTryCount;
        mEmergencyTryLimit = emergencyTryLimit;
    }

    /** 0: code by app, 1: the user lost the phone (code by mail), 2: security question. */
    public int getLostPhone() {
        return mLostPhone;
    }

    public int getEmergencyTryCount() {
        return mEmergencyTryCount;
    }

    public int getEmergencyTryLimit() {
        return mEmergencyTryLimit;
    }
}
