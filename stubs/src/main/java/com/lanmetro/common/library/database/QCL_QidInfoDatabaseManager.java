// Stand-in for the maker's common library (com.lanmetro.common.library): the table of signed-in cloud accounts.
package com.lanmetro.common.library.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The table of cloud accounts (QID) signed in on this device. Cloud sign-in is not available in
 * this build, so the table stays empty unless an account is written by QCL_CloudUtil.
 */
public class QCL_QidInfoDatabaseManager extends SQLiteOpenHelper {
    public static final String TABLE = "qid_info";
    public static final String[] COLUMNS = {"qid", "refresh_token", "access_token", "nick_name", "email", "user_id",
            "avatar_link", "qid_site", "registration_id", "token_refresh_behavior", "biometric"};

    public QCL_QidInfoDatabaseManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + TABLE + " (qid TEXT PRIMARY KEY");
        for (int i = 1; i < COLUMNS.length; i++) {
            sql.append(", ").append(COLUMNS[i]).append(" TEXT");
        }
        db.execSQL(sql.append(")").toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    /** All signed-in accounts. */
    public Cursor query() {
        return getReadableDatabase().query(TABLE, COLUMNS, null, null, null, null, null);
    }

    /** The account qid as values, null when it is not signed in. */
    public ContentValues get(String qid) {
        try (Cursor c = getReadableDatabase().query(TABLE, COLUMNS, "qid=?", new String[]{qid}, null, null, null)) {
            if (!c.moveToFirst()) {
                return null;
            }
            ContentValues values = new ContentValues();
            for (int i = 0; i < COLUMNS.length; i++) {
                values.put(COLUMNS[i], c.getString(i));
            }
            return values;
        }
    }

    /** Writes (adds or replaces) the non-null values of account qid. */
    public void put(String qid, ContentValues values) {
        SQLiteDatabase db = getWritableDatabase();
        values.put("qid", qid);
        if (db.update(TABLE, values, "qid=?", new String[]{qid}) == 0) {
            db.insert(TABLE, null, values);
        }
    }

    /** Removes account qid. */
    public void delete(String qid) {
        getWritableDatabase().delete(TABLE, "qid=?", new String[]{qid});
    }
}
