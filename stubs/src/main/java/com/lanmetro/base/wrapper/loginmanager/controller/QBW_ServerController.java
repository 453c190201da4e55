// Stand-in for the maker's login library (com.lanmetro.base.wrapper): the server list stored on the device.
package com.lanmetro.base.wrapper.loginmanager.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

/**
 * The server list, stored in an SQLite database of the app (one row per profile, the profile as
 * JSON). The list is ordered by last use: adding or updating a profile moves it to the top,
 * the "NoChangeOrder" and partial updates keep its place.
 */
public class QBW_ServerController {
    static final String DB_NAME = "qbw_server_list.db";
    private static final String TABLE = "server";
    private static final String COL_ID = "unique_id";
    private static final String COL_QID = "qid";
    private static final String COL_ORDER = "sort_order";
    private static final String COL_JSON = "profile";

    private final DbHelper mHelper;

    public QBW_ServerController(Context context) {
        mHelper = DbHelper.get(context);
    }

    /** Opens the database (created on first use). */
    public void init() {
        mHelper.getWritableDatabase();
    }

    /** The profile with this unique id, null when there is none. */
    public QCL_Server getServer(String uniqueID) {
        if (uniqueID == null || uniqueID.isEmpty()) {
            return null;
        }
        ArrayList<QCL_Server> list = query(COL_ID + "=?", new String[]{uniqueID});
        return list.isEmpty() ? null : list.get(0);
    }

    public QCL_Server getServerByUniqueID(String uniqueID) {
        return getServer(uniqueID);
    }

    /** All profiles, the most recently used first. */
    public ArrayList<QCL_Server> getServerList() {
        return query(null, null);
    }

    /** The profiles bound to the cloud account qid. */
    public ArrayList<QCL_Server> getServerList(String qid) {
        return getServerList(qid, true);
    }

    /** The profiles bound to qid; devices shared with the account only when includeShared. */
    public ArrayList<QCL_Server> getServerList(String qid, boolean includeShared) {
        ArrayList<QCL_Server> list = query(COL_QID + "=?", new String[]{qid != null ? qid : ""});
        if (!includeShared) {
            ArrayList<QCL_Server> own = new ArrayList<>();
            for (QCL_Server s : list) {
                if (s.getCloudDeviceBelongType() != 1) {
                    own.add(s);
                }
            }
            return own;
        }
        return list;
    }

    /** Number of stored profiles (spelled as the app calls it). */
    public int getSeverListCount() {
        SQLiteDatabase db = mHelper.getReadableDatabase();
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + TABLE, null)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    /** Unique id of the most recently used profile, empty when the list is empty. */
    public String getLatestServerUniqueID() {
        ArrayList<QCL_Server> list = getServerList();
        return list.isEmpty() ? "" : list.get(0).getUniqueID();
    }

    /** Adds a profile at the top (a new unique id when it has none); false when the id is taken. */
    public boolean newServer(QCL_Server server) {
        if (server.getUniqueID().isEmpty()) {
            server.setUniqueID(QCL_HelperUtil.generateServerUUID());
        }
        return newServerWithUUID(server, server.getUniqueID());
    }

    /** Adds a profile at the top under uniqueID; false when the id is taken. */
    public boolean newServerWithUUID(QCL_Server server, String uniqueID) {
        server.setUniqueID(uniqueID);
        if (getServer(uniqueID) != null) {
            return false;
        }
        return write(server, true);
    }

    /** Stores the profile under uniqueID and moves it to the top (adds it when new). */
    public boolean updateServer(String uniqueID, QCL_Server server) {
        server.setUniqueID(uniqueID);
        return write(server, true);
    }

    /** Stores the profile under uniqueID, keeping its place in the list. */
    public boolean updateServerNoChangeOrderToDB(String uniqueID, QCL_Server server) {
        server.setUniqueID(uniqueID);
        return write(server, getServer(uniqueID) == null);
    }

    /** Stores the addresses the NAS reported (LAN IPs, DDNS names, external IP, ports) into the stored profile. */
    public boolean updateServerDomainList(String uniqueID, QCL_Server server) {
        QCL_Server stored = getServer(uniqueID);
        if (stored == null) {
            return false;
        }
        stored.setLocalIP(server.getLocalIP());
        stored.setAllDdnsToList(server.getDdnsList());
        stored.setExternalIP(server.getExternalIP());
        stored.setDeviceName(server.getDeviceName());
        stored.setInternalHttpPort(server.getInternalHttpPort());
        stored.setInternalHttpsPort(server.getInternalHttpsPort());
        stored.setExternalHttpPort(server.getExternalHttpPort());
        stored.setExternalHttpsPort(server.getExternalHttpsPort());
        return write(stored, false);
    }

    /** Stores the push-pairing state of server into the stored profile. */
    public boolean updateServerPairInfo(String uniqueID, QCL_Server server) {
        QCL_Server stored = getServer(uniqueID);
        if (stored == null) {
            return false;
        }
        stored.setPairID(server.getPairID());
        stored.setPairStatus(server.getPairStatus());
        stored.setUnpairStatus(server.getUnpairStatus());
        stored.setNeedToUpdatePairAtNextLogin(server.isNeedToUpdatePairAtNextLogin());
        return write(stored, false);
    }

    /** Removes the profile; false when there was none. */
    public boolean deleteServer(String uniqueID) {
        return mHelper.getWritableDatabase().delete(TABLE, COL_ID + "=?", new String[]{uniqueID != null ? uniqueID : ""}) > 0;
    }

    /** Removes every profile bound to the cloud account qid. */
    public void deleteServerByQid(String qid) {
        if (qid == null || qid.isEmpty()) {
            return;
        }
        mHelper.getWritableDatabase().delete(TABLE, COL_QID + "=?", new String[]{qid});
    }

    private boolean write(QCL_Server server, boolean toTop) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COL_ID, server.getUniqueID());
        values.put(COL_QID, server.getQid());
        values.put(COL_JSON, server.toJson());
        db.beginTransaction();
        try {
            if (toTop) {
                long top = 0;
                try (Cursor c = db.rawQuery("SELECT MAX(" + COL_ORDER + ") FROM " + TABLE, null)) {
                    if (c.moveToFirst() && !c.isNull(0)) {
                        top = c.getLong(0);
                    }
                }
                values.put(COL_ORDER, top + 1);
            }
            int updated = db.update(TABLE, values, COL_ID + "=?", new String[]{server.getUniqueID()});
            if (updated == 0) {
                if (!values.containsKey(COL_ORDER)) {
                    values.put(COL_ORDER, 0);
                }
                db.insertOrThrow(TABLE, null, values);
            }
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            DebugLog.log(e);
            return false;
        } finally {
            db.endTransaction();
        }
    }

    private ArrayList<QCL_Server> query(String selection, String[] args) {
        ArrayList<QCL_Server> list = new ArrayList<>();
        SQLiteDatabase db = mHelper.getReadableDatabase();
        try (Cursor c = db.query(TABLE, new String[]{COL_JSON}, selection, args, null, null, COL_ORDER + " DESC")) {
            while (c.moveToNext()) {
                try {
                    list.add(QCL_Server.fromJson(c.getString(0)));
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
        }
        return list;
    }

    /** One database helper per process. */
    static class DbHelper extends SQLiteOpenHelper {
        private static DbHelper sInstance;

        static synchronized DbHelper get(Context context) {
            Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            if (sInstance == null || sInstance.mContext != app) {
                sInstance = new DbHelper(app);
            }
            return sInstance;
        }

        private final Context mContext;

        private DbHelper(Context context) {
            super(context, DB_NAME, null, 1);
            mContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (" + COL_ID + " TEXT PRIMARY KEY, " + COL_QID + " TEXT, "
                    + COL_ORDER + " INTEGER NOT NULL DEFAULT 0, " + COL_JSON + " TEXT NOT NULL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
