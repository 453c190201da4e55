/*
 * Stand-in for the maker's cloud library (com.zendavel.cloud): the QID credentials (refresh
 * token, access token, refresh behavior) kept on the device. They are the tokens of the QID
 * accounts the app's QID sign-in stores (QCL_CloudUtil's account table), so a sign-in made
 * through the app's QID screen is the credential reported here.
 */
package com.zendavel.cloud;

import android.content.ContentValues;
import android.content.Context;

import com.lanmetro.common.library.login.QCL_CloudUtil;

public class QnapCloudCredentialModel {
    private final Context mContext;

    QnapCloudCredentialModel(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** The stored credential of the account; empty tokens and a null behavior when none is stored. */
    public QnapCloud.Credential getCredential(String qid) {
        ContentValues v = qid == null ? null : QCL_CloudUtil.getQidInfoFromDB(mContext, qid);
        if (v == null)
            return new QnapCloud.Credential(qid, "", "", null);
        String behavior = v.getAsString("token_refresh_behavior");
        return new QnapCloud.Credential(qid, orEmpty(v.getAsString("refresh_token")),
                orEmpty(v.getAsString("access_token")), behavior == null || behavior.isEmpty() ? null : behavior);
    }

    /** Stores the tokens, keeping the account's stored refresh behavior. */
    public void setCloudCredential(String qid, String refreshToken, String accessToken) {
        setCloudCredential(qid, refreshToken, accessToken, null);
    }

    /** Stores the tokens and the refresh behavior ("default", "biometric"; null keeps the stored one). */
    public void setCloudCredential(String qid, String refreshToken, String accessToken, String refreshBehavior) {
        if (qid == null)
            return;
        ContentValues v = QCL_CloudUtil.getQidInfoFromDB(mContext, qid);
        boolean biometric = v != null && "1".equals(v.getAsString("biometric"));
        QCL_CloudUtil.updateQidInfoIntoDB(mContext, qid, orEmpty(refreshToken), orEmpty(accessToken),
                null, null, null, null, null, null, refreshBehavior, biometric);
    }

    /** Blanks the account's tokens (its refresh behavior stays). */
    public void invalidateCloudCredential(String qid) {
        if (QCL_CloudUtil.getQidInfoFromDB(mContext, qid) != null)
            setCloudCredential(qid, "", "", null);
    }

    /** Forgets the account's credential (tokens and refresh behavior); the account entry itself stays. */
    public void removeCredential(String qid) {
        if (QCL_CloudUtil.getQidInfoFromDB(mContext, qid) != null)
            setCloudCredential(qid, "", "", "");
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }
}
