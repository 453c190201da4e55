/*
 * Stand-in for the maker's cloud library (com.zendavel.cloud.QnapCloud, a Kotlin library: the
 * static Companion and the suspend-style getApi(qid, continuation) keep its Java face). The QID
 * credentials are those the app's QID sign-in keeps on the device (QnapCloudCredentialModel); the
 * maker's cloud itself can't be reached, so the API it hands out answers every call with an
 * error (QnapCloudApiWrapper).
 */
package com.zendavel.cloud;

import android.content.Context;

import kotlin.coroutines.Continuation;

public class QnapCloud {
    public static final Companion Companion = new Companion();

    private final Context mContext;

    public QnapCloud(Context context) {
        mContext = context;
    }

    /** The cloud API for the account (a suspend call that completes at once). */
    public Object getApi(String qid, Continuation<? super QnapCloudApiWrapper> continuation) {
        return new QnapCloudApiWrapper(mContext, qid);
    }

    /** Static members of the Kotlin class. */
    public static final class Companion {
        private QnapCloudCredentialModel mModel;

        /** The device's store of QID credentials. */
        public synchronized QnapCloudCredentialModel getCredentialModel(Context context) {
            if (mModel == null)
                mModel = new QnapCloudCredentialModel(context);
            return mModel;
        }
    }

    /** One QID account's stored credential. */
    public static class Credential {
        private final String mRefreshToken;
        private final String mAccessToken;
        private final String mRefreshBehavior;

        public Credential(String qid, String refreshToken, String accessToken, String refreshBehavior) {
            mRefreshToken = refreshToken;
            mAccessToken = accessToken;
            mRefreshBehavior = refreshBehavior;
        }

        /** Refresh token ("" when none). */
        public String getRefreshToken() {
            return mRefreshToken;
        }

        /** Access token ("" when none). */
        public String getAccessToken() {
            return mAccessToken;
        }

        /** How the token is refreshed ("default", "biometric"), null when never set. */
        public String getRefreshBehavior() {
            return mRefreshBehavior;
        }
    }
}
