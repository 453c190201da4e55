/*
 * Stand-in for the maker's certificate library (com.lanmetro.cerificate): the database table of
 * accepted server certificates (one row per accepted certificate; rows are not unique per id).
 */
package com.lanmetro.cerificate;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.List;

public class CertificateController extends SQLiteOpenHelper {
    private static final String DB_NAME = "ssl_certificate.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "certificate";
    private static final String COL_UID = "server_uid";
    private static final String COL_CERT = "certificate";

    public CertificateController(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_UID + " TEXT NOT NULL, " + COL_CERT + " BLOB NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Every stored row, in insertion order. */
    public List<SslCertification> getCertificationListFromDB() {
        List<SslCertification> list = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query(TABLE, new String[]{COL_UID, COL_CERT},
                null, null, null, null, "_id")) {
            while (c.moveToNext())
                list.add(new SslCertification(c.getString(0), c.getBlob(1)));
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return list;
    }

    /** Deletes every row stored under the id. */
    public void deleteCertificationFromDB(String serverUid) {
        getWritableDatabase().delete(TABLE, COL_UID + "=?", new String[]{serverUid});
    }

    /** Adds one row. */
    public void newCertificateToDB(SslCertification certification) {
        ContentValues values = new ContentValues();
        values.put(COL_UID, certification.getServerUid());
        values.put(COL_CERT, certification.getEncoded());
        getWritableDatabase().insert(TABLE, null, values);
    }
}
