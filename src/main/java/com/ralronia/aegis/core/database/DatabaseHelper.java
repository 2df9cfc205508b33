package com.ralronia.aegis.core.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralronia.aegis.core.util.VdoUtils;

/**
 * Helper class for accessing the sqlite database
 */
public final class DatabaseHelper extends SQLiteOpenHelper {
    /** DB name */
    private static final String DB_NAME = "vdo_offline.db";
    /** DB version
     * 1. base tables
     * 2. sessions table
     * 3. auto_resume table
     * 4. deletion_entry table and last_played_at column in auto_resume table
     * */
    private static final int DB_VERSION = 4;

    /**
     * This declares last_played_at as INTEGER, while onCreate declares it TEXT. A database
     * upgraded from version 3 therefore has a different declared column type than one created
     * fresh at version 4.
     */
    private String upgradeSql = "ALTER TABLE auto_resume ADD COLUMN last_played_at INTEGER";

    public DatabaseHelper(Context context) {
        // SQLiteOpenHelper compares DB_VERSION with the version stored in the file on first open.
        // It then calls onCreate for a new file or onUpgrade for an older one. A null factory uses
        // the default cursor factory.
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Executes the SQL required for creating database tables
     * @param db the database to create tables in
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // This builds the complete version-4 schema directly, so a new install runs no upgrade
        // steps. Any schema change must be made both here and in onUpgrade.
        VdoUtils.logDebug("db", "create");
        // offline_vdos table
        db.execSQL("CREATE TABLE offline_vdos" +
                " (_id INTEGER PRIMARY KEY," +
                "mediaId TEXT,filePath TEXT," +
                "mtype TEXT,manifest TEXT," +
                "posters TEXT,title TEXT," +
                "description TEXT,durationMs INTEGER," +
                "cancelled INTEGER,deleted INTEGER," +
                "downloadStatus INTEGER,dlspec TEXT," +
                "dlIdentifiers TEXT,status INTEGER," +
                "reason INTEGER,error TEXT," +
                "mobileReso INTEGER,keyId TEXT," +
                "extras TEXT,totalSize INTEGER," +
                "bytesDownloaded INTEGER,downloadPercent INTEGER," +
                "lastModTime TEXT,log TEXT )");
        // vdo_queue table
        db.execSQL("CREATE TABLE vdo_queue" +
                " (_id INTEGER PRIMARY KEY," +
                "mediaId TEXT,cancelled INTEGER," +
                "deleted INTEGER,dlspec TEXT," +
                "timeAdded TEXT,extras TEXT )");
        // sessions table
        db.execSQL("CREATE TABLE sessions (_id INTEGER PRIMARY KEY,mediaId TEXT," +
                "sessionId TEXT, UNIQUE(mediaId) )");

        // auto_resume table
        db.execSQL("CREATE TABLE auto_resume"
                + " (_id INTEGER PRIMARY KEY,"
                + "mediaId TEXT,position TEXT,"
                + "last_played_at TEXT, UNIQUE(mediaId) )");

        // deletion_entry table
        db.execSQL("CREATE TABLE deletion_entry"
                + " (_id INTEGER PRIMARY KEY,mediaId TEXT," +
                "canDelete INTEGER, UNIQUE(mediaId) )");
    }

    /**
     * Update the database tables from dbVersion oldVersion to newVersion
     * @param db database to update
     * @param oldVersion from version
     * @param newVersion to  version
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        VdoUtils.logDebug("db", "upgrade");
        // The branches test exact old versions, so at most one runs. Each one takes its version
        // straight to 4. Raising DB_VERSION means extending every branch and adding one for
        // version 4.
        if (oldVersion == 3) {
            // from version 3 to version 4: create deletion_entry table and add last_played_at column
            db.execSQL("CREATE TABLE deletion_entry (_id INTEGER PRIMARY KEY,mediaId TEXT,canDelete INTEGER, UNIQUE(mediaId) )");
            // Version 3 already has auto_resume but without last_played_at, so the column is added
            // rather than the table recreated.
            db.execSQL(this.upgradeSql);
        }
        if (oldVersion == 2) {
            // from version 2 to version 4: create deletion_entry and auto_resume tables
            db.execSQL("CREATE TABLE deletion_entry (_id INTEGER PRIMARY KEY,mediaId TEXT,canDelete INTEGER, UNIQUE(mediaId) )");
            db.execSQL("CREATE TABLE auto_resume"
                + " (_id INTEGER PRIMARY KEY,"
                + "mediaId TEXT,position TEXT,"
                + "last_played_at TEXT, UNIQUE(mediaId) )");
        }
        if (oldVersion == 1) {
            // from version 1 to version 4: create deletion_entry, auto_resume and sessions tables
            db.execSQL("CREATE TABLE deletion_entry (_id INTEGER PRIMARY KEY,mediaId TEXT,canDelete INTEGER, UNIQUE(mediaId) )");
            db.execSQL("CREATE TABLE auto_resume"
                    + " (_id INTEGER PRIMARY KEY,"
                    + "mediaId TEXT,position TEXT,"
                    + "last_played_at TEXT, UNIQUE(mediaId) )");
            // sessions was added in version 2, so only version 1 lacks it.
            db.execSQL("CREATE TABLE sessions (_id INTEGER PRIMARY KEY,mediaId TEXT,sessionId TEXT, UNIQUE(mediaId) )");
        }
    }
}
