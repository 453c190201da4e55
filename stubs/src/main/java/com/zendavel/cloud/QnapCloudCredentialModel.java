/*
 * Stand-in for the maker's cloud library (com.zendavel.cloud): the QID credentials (refresh
 * token, access token, refresh behavior) kept on the device, one entry per QID account, in shared
 * preferences.
 */
package com.zendavel.cloud;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class QnapCloudCredentialModel {
    private static final String PREFS = "zendavel_cloud_credential";
    private final SharedPreferences mPrefs;

    QnapCloudCredentialModel(Context context) {
        mPrefs = context.getApplicationContext() != null
                ? context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The stored credential of the account; empty tokens and a null behavior when none is stored. */
    public QnapCloud.Credential getCredential(String qid) {
        String json = qid == null ? null : mPrefs.getString(qid, null);
        if (json != null) {
            try {
                JSONObject o = new JSONObject(json);
                return new QnapCloud.Credential(qid, o.optString("refresh"), o.optString("access"),
                        o.has("behavior") ? o.optString("behavior") : null);
            } catch (JSONException ignored) {
                // an unreadable entry counts as none
            }
        }
        return new QnapCloud.Credential(qid, "", "", null);
    }

    /** Stores the tokens, keeping the account's stored refresh behavior. */
    public void setCloudCredential(String qid, String refreshToken, String accessToken) {
        setCloudCredential(qid, refreshToken, accessToken, getCredential(qid).getRefreshBehavior());
    }

    /** Stores the tokens and the refresh behavior ("default", "biometric"). */
    public void setCloudCredential(String qid, String refreshToken, String accessToken, String refreshBehavior) {
        if (qid == null)
            return;
        try {
            JSONObject o = new JSONObject();
            o.put("refresh", refreshToken == null ? "" : refreshToken);
            o.put("access", accessToken == null ? "" : accessToken);
            if (refreshBehavior != null)
                o.put("behavior", refreshBehavior);
            mPrefs.edit().putString(qid, o.toString()).apply();
        } catch (JSONException ignored) {
            // put with string values does not throw
        }
    }

    /** Blanks the account's tokens (its refresh behavior stays). */
    public void invalidateCloudCredential(String qid) {
        setCloudCredential(qid, "", "", getCredential(qid).getRefreshBehavior());
    }

    /** Forgets the account's credential. */
    public void removeCredential(String qid) {
        if (qid != null)
            mPrefs.edit().remove(qid).apply();
    }
}
