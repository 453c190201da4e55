// Stand-in for the maker's QDK HTTP library (com.zendavel.qdk): the password was right, a second factor is needed.
package com.zendavel.qdk.qtshttp.exception;

import java.util.ArrayList;

/**
 * The NAS accepted the password and asks for a second factor (security code or answer, or a
 * security login of one of the user's types: approval on another device, QR code, ...).
 */
public class QtsHttpNeedTwoStepException extends QtsHttpException {
    private final int mLostPhone;
    private final int mEmergencyTryCount;
    private final int mEmergencyTryLimit;
    private final int mLastAuthType;
    private final ArrayList<Integer> mAuthTypes;

    /** authTypes: the security-login types the user has (empty for none); lastAuthType: the one used last. */
    public QtsHttpNeedTwoStepException(int lostPhone, int emergencyTryCount, int emergencyTryLimit, int lastAuthType, ArrayList<Integer> authTypes) {
        super("two-step verification is needed");
        mLostPhone = lostPhone;
        mEmergencyTryCount = emergencyTryCount;
        mEmergencyTryLimit = emergencyTryLimit;
        mLastAuthType = lastAuthType;
        mAuthTypes = authTypes;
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

    /** Security-login type used last, 0 when the user has none. */
    public int getLastAuthType() {
        return mLastAuthType;
    }

    /** Security-login types the user has; empty for a plain security code or answer. */
    public ArrayList<Integer> getAuthTypes() {
        return mAuthTypes;
    }
}
