/*
 * Wraps the records table in static methods that are synchronized on the class and insert, delete,
 * list and step through records by day. They share one lazily opened writable connection held in
 * static fields. Each method opens it on first need, and if that fails it returns false or 0, or
 * leaves the result list unchanged. Times are stored as whole epoch seconds while callers pass
 * milliseconds, and the day queries treat the given millisecond value as the start of a 24-hour
 * window. The list queries fill a caller-supplied list with rows of id, time, name, error and a
 * trailing "0".
 */
package com.as.facecapture;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

class DataBaseHelper {

    /**
     * dataBase and database are cleared together when opening fails, so the next call retries from
     * the start.
     */
    private static DataBase dataBase;
    private static SQLiteDatabase database;

    static synchronized void openDatabase() {
        try {
            if (dataBase == null) {
                dataBase = DataBase.getInstance(App.getContext());
            }

            if (database == null) {
                // getWritableDatabase creates or upgrades the file through the DataBase callbacks,
                // which can throw into the catch below.
                database = dataBase.getWritableDatabase();
                if (database == null)
                    Log.e("com.as.facecapture", "DataBase.Start: getWritableDatabase");
            }
        } catch (Exception e) {
            Log.e("com.as.facecapture", "DataBase.Start: " + e);

            // On any failure the helper is closed and both fields are cleared. This leaves
            // database null, so callers report failure and do not use a half-open connection.
            SQLiteOpenHelper helper = dataBase;
            if (helper != null) {
                try {
                    helper.close();
                } catch (Exception eClose) {
                    Log.e("com.as.facecapture", "DataBase.Start: " + eClose);
                }
            }
            dataBase = null;
            database = null;
        }
    }

    static synchronized Boolean addRecord(long timeMillis, String name, String error) {
        // Every method starts with this open-on-demand check and returns its failure value if the
        // connection still cannot be opened.
        if (database == null) {
            openDatabase();
            if (database == null)
                return false;
        }

        try {
            ContentValues values = new ContentValues();
            // Milliseconds are truncated to seconds. For example, 1,700,000,123,456 ms is stored
            // as 1,700,000,123.
            values.put(DataBase.COLUMN_TIME, TimeUnit.MILLISECONDS.toSeconds(timeMillis));
            values.put(DataBase.COLUMN_NAME, name);
            values.put(DataBase.COLUMN_ERROR, error);
            long result = database.insert(DataBase.TABLE_NAME, null, values);
            // insert returns -1 when the row could not be written.
            if (result != -1) {
                return true;
            }
            return false;
        } catch (Exception e) {
            Log.e("com.as.facecapture", "DataBase.AddRecord: " + e);
        }
        return false;
    }

    static synchronized void deleteAll() {
        if (database == null) {
            openDatabase();
            if (database == null)
                return;
        }

        try {
            // Empties the table by dropping and recreating it. If the create fails,
            // DataBase.onOpen recreates the table on a later open.
            database.execSQL(DataBase.DROP_TABLE_SQL);
            database.execSQL(DataBase.CREATE_TABLE_SQL);
        } catch (Exception e) {
            Log.e("com.as.facecapture", "DataBase.DeleteAll: " + e);
        }
    }

    static synchronized Boolean deleteRecord(String id) {
        if (database == null) {
            openDatabase();
            if (database == null)
                return false;
        }

        try {
            // The id is bound as a parameter. A count of zero, as for an id that is already gone,
            // gives false.
            int count = database.delete(DataBase.TABLE_NAME, DataBase.COLUMN_ID + "=?", new String[]{id});
            return count > 0;
        } catch (Exception e) {
            Log.e("com.as.facecapture", "DataBase.DeleteRecord: " + e);
        }
        return false;
    }

    // Returns the start (local midnight, in millis) of the first day after the given one that has records, or 0.
    @SuppressLint("Range")
    static synchronized long getNextDay(long timeMillis) {
        if (database == null) {
            openDatabase();
            if (database == null)
                return 0;
        }
        try {
            // This expects timeMillis to be a day start. Adding 86,400 s and subtracting 1 with a
            // strict > selects the first record at or after the next day start. For example,
            // 1,700,006,400 gives a threshold of 1,700,092,799, so 1,700,092,800 matches.
            long nextDaySeconds = TimeUnit.DAYS.toSeconds(1L) + TimeUnit.MILLISECONDS.toSeconds(timeMillis) - 1;
            String rawQuery = "SELECT " + DataBase.COLUMN_TIME + " FROM " + DataBase.TABLE_NAME + " WHERE " + DataBase.COLUMN_TIME + " > " + nextDaySeconds + " ORDER BY " + DataBase.COLUMN_TIME + " ASC LIMIT 1";
            Cursor cursor = database.rawQuery(rawQuery, null);
            if (cursor != null) {
                long date = 0;
                if (cursor.moveToFirst()) {
                    long time = cursor.getInt(cursor.getColumnIndex(DataBase.COLUMN_TIME));
                    long zoneOffset = UtilsApp.getTimeZoneOffset(time, TimeZone.getDefault(), TimeZone.getTimeZone("UTC"));
                    // Subtracting the offset, truncating to whole days and adding the offset back
                    // gives the day start. With an offset of 0 and a record at 1,700,050,000 s,
                    // toDays gives 19,676 and the result is 1,700,006,400,000 ms.
                    date = zoneOffset + TimeUnit.DAYS.toMillis(TimeUnit.MILLISECONDS.toDays(TimeUnit.SECONDS.toMillis(time) - zoneOffset));
                }

                cursor.close();
                return date;
            }
        } catch (Exception e) {
            Log.e("com.as.facecapture", "DataBase.GetNextDay: " + e);
        }
        return 0;
    }

    @SuppressLint("Range")
    static synchronized void getOlder(long timeSeconds, List<List<String>> resultData) {
        if (database == null) {
            openDatabase();
            if (database == null)
                return;
        }

        try {
            // Rows come back oldest first. The strict < leaves out a record stamped exactly at the
            // cutoff second.
            String rawQuery = "SELECT * FROM " + DataBase.TABLE_NAME + " WHERE " + DataBase.COLUMN_TIME + " < " + timeSeconds + " ORDER BY " + DataBase.COLUMN_TIME + " ASC";
            Cursor cursor = database.rawQuery(rawQuery, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        List<String> record = new ArrayList<>();
                        // Each row becomes id, time, name, error, "0" in that order. AutoDelete
                        // reads index 0 as the row id and index 2 as the file name.
                        record.add(cursor.getString(cursor.getColumnIndex(DataBase.COLUMN_ID)));
                        record.add(cursor.getString(cursor.getColumnIndex(DataBase.COLUMN_TIME)));
                        record.add(cursor.getString(cursor.getColumnIndex(DataBase.COLUMN_NAME)));
                        record.add(cursor.getString(cursor.getColumnIndex(DataBase.COLUMN_ERROR)));
                        record.add("0");
                        resultData.add(record);
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            // An exception partway through the scan leaves the rows already added in resultData.
            Log.e("com.as.facecapture", "DataBase.GetOlder: " + e);
        }
    }

    // Returns the start (local midnight, in millis) of the last day before the given one that has records, or 0.
    @SuppressLint("Range")
    static synchronized long getPrevDay(long timeMillis) {
        if (database == null) {
            openDatabase();
            if (database == null)
                return 0;
        }

        try {
            // The strict < leaves out a record at exactly timeMillis. When timeMillis is a day
            // start, the match is therefore the latest record of an earlier day.
            String rawQuery = "SELECT " + DataBase.COLUMN_TIME + " FROM " + DataBase.TABLE_NAME + " WHERE " + DataBase.COLUMN_TIME + " < " + TimeUnit.MILLISECONDS.toSeconds(timeMillis) + " ORDER BY " + DataBase.COLUMN_TIME + " DESC LIMIT 1";
            Cursor cursor = database.rawQuery(rawQuery, null);

            if (cursor != null) {
                long date = 0;

                if (cursor.moveToFirst()) {
                    long time = cursor.getInt(cursor.getColumnIndex(DataBase.COLUMN_TIME));
                    long zoneOffset = UtilsApp.getTimeZoneOffset(time, TimeZone.getDefault(), TimeZone.getTimeZone("UTC"));
                    // This is the same day flooring as in getNextDay. With an offset of 0, a
                    // record at 1,699,999,999 s gives 19,675 days and a result of
                    // 1,699,920,000,000 ms.
                    long rawDate = TimeUnit.MILLISECONDS.toDays(TimeUnit.SECONDS.toMillis(time) - zoneOffset);
                    date = TimeUnit.DAYS.toMillis(rawDate) + zoneOffset;
                }

                cursor.close();
                return date;
            }
        } catch (Exception e) {
            Log.e("com.as.facecapture", "DataBase.GetPrevDay: " + e);
        }
        return 0;
    }

    @SuppressLint("Range")
    static synchronized void getRecords(long timeMillis, List<List<String>> resultData) {
        if (database == null) {
            openDatabase();
            if (database == null)
                return;
        }

        try {
            long startDaySeconds = TimeUnit.MILLISECONDS.toSeconds(timeMillis);
            // The window always spans 86,400 s from the given start, newest first. For example,
            // 1,700,006,400,000 ms covers 1,700,006,400 through 1,700,092,799 s.
            long endDaySeconds = TimeUnit.MILLISECONDS.toSeconds(timeMillis) + TimeUnit.DAYS.toSeconds(1L);
            String rawQuery = "SELECT * FROM " + DataBase.TABLE_NAME + " WHERE " + DataBase.COLUMN_TIME + " >= " + startDaySeconds + " AND " + DataBase.COLUMN_TIME + " < " + endDaySeconds + " ORDER BY " + DataBase.COLUMN_TIME + " DESC";
            Cursor cursor = database.rawQuery(rawQuery, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        List<String> record = new ArrayList<>();
                        record.add(cursor.getString(cursor.getColumnIndex(DataBase.COLUMN_ID)));
                        record.add(cursor.getString(cursor.getColumnIndex(DataBase.COLUMN_TIME)));
                        record.add(cursor.getString(cursor.getColumnIndex(DataBase.COLUMN_NAME)));
                        record.add(cursor.getString(cursor.getColumnIndex(DataBase.COLUMN_ERROR)));
                        record.add("0");
                        resultData.add(record);
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            Log.e("com.as.facecapture", "DataBase.GetRecords: " + e);
        }
    }

    static synchronized Boolean haveCurrentDay(long timeMillis) {
        if (database == null) {
            openDatabase();
            if (database == null)
                return false;
        }

        try {
            long startDaySeconds = TimeUnit.MILLISECONDS.toSeconds(timeMillis);
            long endDaySeconds = TimeUnit.MILLISECONDS.toSeconds(timeMillis) + TimeUnit.DAYS.toSeconds(1L);
            // This uses the same window as getRecords. LIMIT 1 makes the count 0 or 1, because
            // only whether a row exists matters.
            String rawQuery = "SELECT " + DataBase.COLUMN_TIME + " FROM " + DataBase.TABLE_NAME + " WHERE " + DataBase.COLUMN_TIME + " >= " + startDaySeconds + " AND " + DataBase.COLUMN_TIME + " < " + endDaySeconds + " LIMIT 1";
            Cursor cursor = database.rawQuery(rawQuery, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.close();
                    return true;
                }
                cursor.close();
            }
        } catch (Exception e) {
            Log.e("com.as.facecapture", "DataBase.HaveCurrentDay: " + e);
        }
        // false also covers a database that cannot be opened and a failed query.
        return false;
    }
}
