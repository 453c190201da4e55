/*
 * Stand-in for the maker's cloud library (com.zendavel.cloud): the cloud API of one QID account.
 * The maker's cloud can't be reached, so each call completes at once with
 * CloudResult.Error("cloud unavailable"); the callers then keep the stored credential and fall
 * back to the web sign-in, as they do when the cloud is offline.
 */
package com.zendavel.cloud;

import android.content.Context;

import kotlin.Pair;
import kotlin.coroutines.Continuation;

public class QnapCloudApiWrapper {
    static final String UNAVAILABLE = "cloud unavailable";

    private final CredentialApi mCredential;

    QnapCloudApiWrapper(Context context, String qid) {
        mCredential = new CredentialApi();
    }

    /** The credential (token) calls. */
    public CredentialApi getCredential() {
        return mCredential;
    }

    /** Token calls of the cloud; suspend calls that complete at once. */
    public static class CredentialApi {

        /** Exchanges a refresh token for (refresh token, access token). */
        public Object refreshToken(String refreshToken,
                                   Continuation<? super CloudResult<Pair<String, String>>> continuation) {
            return new CloudResult.Error<Pair<String, String>>(UNAVAILABLE);
        }

        /** Registers the device for biometric sign-in; answers the registration id. */
        public Object getDeviceBiometricsRegistrationId(String accessToken, String deviceId,
                                                        Continuation<? super CloudResult<String>> continuation) {
            return new CloudResult.Error<String>(UNAVAILABLE);
        }

        /** Exchanges a biometric registration for (refresh token, access token). */
        public Object exchangeBiometricToken(String accessToken, String deviceId, String registrationId,
                                             Continuation<? super CloudResult<Pair<String, String>>> continuation) {
            return new CloudResult.Error<Pair<String, String>>(UNAVAILABLE);
        }
    }
}
