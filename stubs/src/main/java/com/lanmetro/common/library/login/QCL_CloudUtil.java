// Stand-in for the maker's common library (com.lanmetro.common.library): data of signed-in cloud accounts (QID).
package com.lanmetro.common.library.login;

import android.content.ContentValues;
import android.content.Context;

import com.lanmetro.common.library.database.QCL_QidInfoDatabaseManager;
import com.lanmetro.common.library.sdcard.QCL_File;

import java.io.File;

/**
 * Reads and writes the data of cloud accounts (QID) signed in on this device, kept in the
 * QCL_QidInfoDatabaseManager table. Cloud sign-in itself is not available in this build, so no
 * account is there unless one was written; the avatar has no address.
 */
public class QCL_CloudUtil {
    /** Database the app keeps its cloud accounts in. */
    public static final String DB_NAME = "qvr_db";
    public static final int DB_VERSION = 4;

    private static QCL_QidInfoDatabaseManager db(Context context) {
        return new QCL_QidInfoDatabaseManager(context, DB_NAME, null, DB_VERSION);
    }

    /** The stored data of account qid, null when it is not signed in. */
    public static ContentValues getQidInfoFromDB(Context context, String qid) {
        QCL_QidInfoDatabaseManager db = db(context);
        try {
            return db.get(qid != null ? qid : "");
        } finally {
            db.close();
        }
    }

    /** Stores the tokens and data of account qid (null values are left as they are). */
    public static void updateQidInfoIntoDB(Context context, String qid, String refreshToken, String accessToken,
                                           String nickName, String email, String userId, String avatarLink, String reserved,
                                           String registrationId, String tokenRefreshBehavior, boolean biometric) {
        ContentValues values = new ContentValues();
        putIfSet(values, "refresh_token", refreshToken);
        putIfSet(values, "access_token", accessToken);
        putIfSet(values, "nick_name", nickName);
        putIfSet(values, "email", email);
        putIfSet(values, "user_id", userId);
        putIfSet(values, "avatar_link", avatarLink);
        putIfSet(values, "registration_id", registrationId);
        putIfSet(values, "token_refresh_behavior", tokenRefreshBehavior);
        values.put("biometric", biometric ? "1" : "0");
        QCL_QidInfoDatabaseManager db = db(context);
        try {
            db.put(qid, values);
        } finally {
            db.close();
        }
    }

    private static void putIfSet(ContentValues values, String key, String value) {
        if (value != null) {
            values.put(key, value);
        }
    }

    private static String field(Context context, String qid, String key) {
        ContentValues values = getQidInfoFromDB(context, qid);
        String v = values != null ? values.getAsString(key) : null;
        return v != null ? v : "";
    }

    public static String getNickInfo(Context context, String qid) {
        String nick = field(context, qid, "nick_name");
        return nick.isEmpty() ? (qid != null ? qid : "") : nick;
    }

    public static String getEmailInfo(Context context, String qid) {
        return field(context, qid, "email");
    }

    public static String getUserIdByQid(Context context, String qid) {
        return field(context, qid, "user_id");
    }

    /** Address of the account's avatar picture, empty when unknown. */
    public static String getQIDAvatarLink(Context context, String qid) {
        return field(context, qid, "avatar_link");
    }

    /** Where the account's avatar picture is kept. */
    public static QCL_File getQIDIconPath(Context context, String qid) {
        File dir = new File(context.getFilesDir(), "qid_icons");
        dir.mkdirs();
        return new QCL_File(context, new File(dir, Integer.toHexString((qid != null ? qid : "").hashCode()) + ".png").getPath());
    }

    public static void deleteQidInfoFromDB(Context context, String qid) {
        QCL_QidInfoDatabaseManager db = db(context);
        try {
            db.delete(qid != null ? qid : "");
        } finally {
            db.close();
        }
    }

    /** Forgets the cloud device list of account qid; none is kept here. */
    public static void deleteCloudDeviceListFromDB(Context context, String qid) {
    }
}
