/*
 * Saves one server's login details to a private SharedPreferences file, reads them back as
 * ContentValues with a default for each missing key, and clears the file. The KEY_ constants name
 * both the preference entries and the ContentValues keys, so a value written under a key is read
 * back under that same key.
 */
package com.zendavel.qvr.serverlogin;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;

public class LoginServerInfo {
    private static final String SHAREDPREFERENCENAME = "loginserver_info";

    public static final String KEY_ID = "id";
    public static final String KEY_SERVERNAME = "name";
    public static final String KEY_SERVERHOSTIP = "hostip";
    public static final String KEY_SERVERPORT = "port";
    public static final String KEY_SERVERINTERNETIP = "internetip";
    public static final String KEY_LOGINID = "login_id";
    public static final String KEY_LOGINPASSWORD = "login_password";
    public static final String KEY_REMEMBERPASSWORD = "remember_password";
    public static final String KEY_SSLLOGIN = "ssl_login";

    public static void writeLoginServerInfo(Context context, QCL_Server server) {
        SharedPreferences settings = context.getSharedPreferences(SHAREDPREFERENCENAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        Log.i("setting null", "result:" + (editor == null));
        // The port string is parsed to an int, so a non-numeric port throws NumberFormatException
        // before anything is committed. The remember-password and SSL flags become true only when
        // the server's string is exactly "1". commit() writes synchronously.
        editor.putString(KEY_ID, server.getUniqueID())
                .putString(KEY_SERVERNAME, server.getName())
                .putString(KEY_SERVERHOSTIP, server.getHost())
                .putString(KEY_SERVERINTERNETIP, server.getExternalIP())
                .putInt(KEY_SERVERPORT, Integer.parseInt(server.getPort()))
                .putString(KEY_LOGINID, server.getUsername())
                .putString(KEY_LOGINPASSWORD, server.getPassword())
                .putBoolean(KEY_REMEMBERPASSWORD, server.getDoRememberPassword().equals("1"))
                .putBoolean(KEY_SSLLOGIN, server.getSSL().equals("1"))
                .commit();
    }

    public static ContentValues readLoginServerInfo(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SHAREDPREFERENCENAME, Context.MODE_PRIVATE);
        ContentValues server = new ContentValues();
        // Missing keys fall back to empty strings, the SSL-off system port, remember-password true
        // and SSL false. After resetLoginServerInfo, every value comes back as one of these
        // defaults.
        server.put(KEY_ID, settings.getString(KEY_ID, ""));
        server.put(KEY_SERVERNAME, settings.getString(KEY_SERVERNAME, ""));
        server.put(KEY_SERVERHOSTIP, settings.getString(KEY_SERVERHOSTIP, ""));
        server.put(KEY_SERVERINTERNETIP, settings.getString(KEY_SERVERINTERNETIP, ""));
        server.put(KEY_SERVERPORT, settings.getInt(KEY_SERVERPORT, QCL_QNAPCommonResource.SYSTEM_PORT_SSL_OFF_INT));
        server.put(KEY_LOGINID, settings.getString(KEY_LOGINID, ""));
        server.put(KEY_LOGINPASSWORD, settings.getString(KEY_LOGINPASSWORD, ""));
        server.put(KEY_REMEMBERPASSWORD, settings.getBoolean(KEY_REMEMBERPASSWORD, true));
        server.put(KEY_SSLLOGIN, settings.getBoolean(KEY_SSLLOGIN, false));
        return server;
    }

    public static void resetLoginServerInfo(Context context) {
        // Removes every key in this preference file, not only the ones writeLoginServerInfo sets.
        context.getSharedPreferences(SHAREDPREFERENCENAME, Context.MODE_PRIVATE)
                .edit()
                .clear()
                .commit();
    }
}
