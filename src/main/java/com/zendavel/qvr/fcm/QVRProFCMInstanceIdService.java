/*
 * Caches the Firebase instance ID token in the app's default shared preferences. When Firebase
 * reports a refreshed token, onTokenRefresh stores it. getTokenFromPrefs returns the cached value;
 * only when that value is empty does it fetch the current token from Firebase and cache it. Both
 * helpers catch and print any exception instead of throwing it.
 */
package com.zendavel.qvr.fcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.lanmetro.debugtools.DebugLog;

public class QVRProFCMInstanceIdService extends FirebaseInstanceIdService {
    public static final String TAG = "[QVR Pro][InstanceID Service] -- ";

    /**
     * Preference key under which both helpers store and read the token string.
     */
    public static final String PREFS_FCM = "fcm_registration_id";
    public static final String PREFS_IDENTIFY_ID = "fcm_identify_id";


    @Override
    public void onCreate() {
        super.onCreate();
        DebugLog.log(TAG + "onCreate");
    }

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        DebugLog.log(TAG + "Token:" + refreshedToken);
        // Overwrites the cached token, so later getTokenFromPrefs calls return the new value
        // without asking Firebase.
        saveTokenToPrefs(this, refreshedToken);
    }

    public static void saveTokenToPrefs(final Context _context,
                                        final String _token)
    {
        try{
            final SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(_context).edit();
            preferencesEditor.putString(PREFS_FCM, _token);

            // apply writes asynchronously, so this returns before the value reaches disk.
            preferencesEditor.apply();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static String getTokenFromPrefs(final Context _context)
    {
        String token = "";
        try {
            token = PreferenceManager.getDefaultSharedPreferences(_context)
                    .getString(PREFS_FCM, "");

            // No cached token yet: fetch it from Firebase and cache it
            if (token.isEmpty())
            {
                token = FirebaseInstanceId.getInstance().getToken();
                QVRProFCMInstanceIdService.saveTokenToPrefs(_context, token);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // After an exception, this returns whatever token held when it was thrown, starting from
        // the empty string.
        return token;
    }
}
