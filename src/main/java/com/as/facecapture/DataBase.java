/*
 * Defines the SQLite schema for the single records table and hands out one shared open helper. The
 * table is created when the database file is first created, and again, if absent, every time the
 * database is opened. It is dropped and recreated whenever the stored schema version differs.
 */
package com.as.facecapture;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DataBase extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 1;
    private static final String databaseName = "Records";
    static final String TABLE_NAME = "records";
    static final String COLUMN_ID = "_id";
    static final String COLUMN_TIME = "time";
    static final String COLUMN_NAME = "name";
    static final String COLUMN_ERROR = "error";
    /**
     * time is declared DATETIME, but DataBaseHelper stores whole epoch seconds in it. DATETIME
     * gives the column numeric affinity, so the range comparisons are numeric.
     */
    static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
            COLUMN_ID + " INTEGER PRIMARY KEY, " +
            COLUMN_TIME + " DATETIME, " +
            COLUMN_NAME + " TEXT," +
            COLUMN_ERROR + " TEXT);";
    static final String DROP_TABLE_SQL = "DROP TABLE IF EXISTS " + TABLE_NAME;

    private static DataBase instance;

    private DataBase(Context context) {
        super(context, databaseName, null, DATABASE_VERSION);
    }

    public static DataBase getInstance(Context context) {
        if (instance == null) {
            // Keeping only the application context stops the singleton from holding on to the
            // caller's context.
            instance = new DataBase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_SQL);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // Running the IF NOT EXISTS create on every open restores the table if it was dropped and
        // not recreated.
        db.execSQL(CREATE_TABLE_SQL);
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion != newVersion) {
            // Any version change discards every stored record.
            db.execSQL(DROP_TABLE_SQL);
            db.execSQL(CREATE_TABLE_SQL);
            }
        }

}
