package com.user.derekpoon.wifilogger;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link SQLiteAssetHelper} is used so that the database loads from
 * the assets folder directly instead of creating the tables programmatically.
 */
class DatabaseOpenHelper extends SQLiteAssetHelper {

    /**
     * SQLiteAssetHelper uses this to decide when to upgrade the database copied from assets.
     */
    private static final int DATABASE_VERSION = 1; // increase the number when update
    private static final String DATABASE_NAME = "WifiLogger.db";
    private static final String TABLE_NAME = "log";

    private static final String KEY_SSID = "SSID";
    private static final String KEY_IP = "IP";
    private static final String KEY_BSSID = "BSSID";
    private static final String KEY_LONGITUDE = "Longitude";
    private static final String KEY_LATITUDE = "Latitude";
    private static final String KEY_ALTITUDE = "Altitude";
    private static final String KEY_START_TIME = "StartTime";
    private static final String KEY_END_TIME = "EndTime";
    private static final String KEY_UPLINK = "UplinkLoad";
    private static final String KEY_DOWNLINK = "DownlinkLoad";

    DatabaseOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    /**
     * Add an entry in the database
     * @param logEntry The object that contains the time, location and internet usage data.
     */
    long addEntry(LogEntry logEntry) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_SSID, logEntry.getSSID());
        values.put(KEY_START_TIME, logEntry.getStartTime());
        values.put(KEY_IP, logEntry.getIp());
        values.put(KEY_BSSID, logEntry.getBSSID());
        values.put(KEY_LONGITUDE, logEntry.getLongitude());
        values.put(KEY_LATITUDE, logEntry.getLatitude());
        values.put(KEY_ALTITUDE, logEntry.getAltitude());

        // Returns the new row id, or -1 if the insert fails.
        long id = db.insert(TABLE_NAME, null, values);
        db.close();

        return id;

    }

    /**
     * Get an entry according to the start time
     * @param startTime the start time of the record
     * @return The object that contains the time, location and internet usage data.
     */
    LogEntry getEntry(long startTime) {

        SQLiteDatabase db = this.getReadableDatabase();

        // StartTime is the lookup key; rows that share a start time all match.
        Cursor cursor = db.query(TABLE_NAME, null, KEY_START_TIME + "=?",
                new String[] {String.valueOf(startTime)}, null, null,
                null, null);

        LogEntry data = new LogEntry();

        if (cursor != null && cursor.getCount() > 0) {
            // When several rows match, the last one returned is used.
            cursor.moveToLast();
            // Column indices assume the table order SSID, StartTime, EndTime, IP, BSSID,
            // UplinkLoad, DownlinkLoad, Longitude, Latitude, Altitude.
            data.setSSID(cursor.getString(0));
            data.setStartTime(cursor.getLong(1));
            data.setEndTime(cursor.getLong(2));
            data.setIp(cursor.getString(3));
            data.setBSSID(cursor.getString(4));
            data.setUpLink(cursor.getLong(5));
            data.setDownLink(cursor.getLong(6));
            data.setLongitude(cursor.getDouble(7));
            data.setLatitude(cursor.getDouble(8));
            data.setAltitude(cursor.getDouble(9));
        } else {
            // Callers test for this SSID to learn that no row was found; the other fields stay at
            // their defaults.
            data.setSSID(Background.INVALID_ID);
        }
        if (cursor != null)
            cursor.close();
        db.close();

        return data;
    }

    /**
     * Delete the entries whose start time lies in the given range
     * @param startTime The start time of the first record
     * @param endTime The start time of the last record
     * @return The result of the deletion
     */
    private int deleteLogEntry(long startTime, long endTime) {

        SQLiteDatabase db = this.getWritableDatabase();

        // BETWEEN includes both ends, so both boundary records are deleted as well as any row
        // whose start time falls between them.
        int result = db.delete(TABLE_NAME, KEY_START_TIME + " BETWEEN ? AND ? ",
                new String[] {String.valueOf(startTime), String.valueOf(endTime)});

        db.close();
        return result;
    }

    /**
     * Delete an entry according to its row number in the database
     * @param start The start row number of the record to be deleted
     * @param end The end row number of the record to be deleted
     * @return The result of the deletion
     */
    int deleteLogByRow(int start, int end) {

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(TABLE_NAME, new String[] {KEY_START_TIME},
                null,null,null,null,
                null, null);

        // Position start - 1 turns the 1-based row number into the 0-based cursor position.
        cursor.moveToPosition(start - 1);
        long startTime = cursor.getLong(0);
        cursor.moveToPosition(end - 1);
        long endTime = cursor.getLong(0);

        cursor.close();
        db.close();

        return deleteLogEntry(startTime, endTime);
    }

    /**
     * Update a database when wifi disconnected
     * @param startTime The start time of the record
     * @param endTime The end time of the record (now)
     * @param upLink the amount of upload data.
     * @param downLink the amount of download data.
     * @return The result of the update.
     */
    int updateLogEntry(long startTime, long endTime, long upLink, long downLink) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        // EndTime stays 0 until this runs, and the count methods use 0 to mean the record is still
        // open.
        values.put(KEY_END_TIME, endTime);
        values.put(KEY_UPLINK, upLink);
        values.put(KEY_DOWNLINK, downLink);

        // Returns the number of rows changed; 0 means no record had this start time.
        int result = db.update(TABLE_NAME, values, KEY_START_TIME + "=?",
                new String[] {String.valueOf(startTime)});
        db.close();
        return result;
    }

    /**
     * Get the number of records, not counting the latest one if it is still open.
     * @return the number of finished records
     */
    int getCountOfOldRecord() {

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, new String[] {KEY_END_TIME},
                null, null, null, null,
                null);
        int count = cursor.getCount();
        boolean result = cursor.moveToLast();
        // An EndTime of 0 on the last row means the current connection is still open, so it is
        // left out of the count.
        if (result && cursor.getLong(0) == 0) { // the latest one is null, don't delete that
            count--;
        }
        cursor.close();
        db.close();

        return (count);

    }

    /**
     * Get the number of records in database
     * @param validRecordsOnly {@code true}  only valid records get counted (endTime != 0)<br/>
     *                         {@code false} count both invalid and valid records.
     * @return the number of records counted
     */
    int getCount(boolean validRecordsOnly) {

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cur;
        if (validRecordsOnly) {
            // EndTime > 0 keeps only closed records; the other branch uses StartTime > 0 to count
            // all of them.
            cur = db.query(TABLE_NAME, new String[]{KEY_START_TIME},
                    KEY_END_TIME + "> 0", null, null, null,
                    null);
        } else {
            cur = db.query(TABLE_NAME, new String[]{KEY_START_TIME},
                    KEY_START_TIME + "> 0", null, null, null,
                    null);
        }
        int count = 0;
        // An empty result returns 0.
        if (cur != null && cur.getCount() > 0) {
            count = cur.getCount();
        }
        if (cur != null)
            cur.close();

        db.close();
        return count;
    }

    /**
     * Find records from start to end inclusively
     * @param start the index (starts from 1) of the list (the database should be presorted)
     * @param end the index of the list
     * @return a list of data from start to end
     */
    List<LogEntry> getEntryByRow(int start, int end) {

        long startTime = getStartTimeByRow(start);
        long endTime = getStartTimeByRow(end);

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(TABLE_NAME, null, KEY_START_TIME + " BETWEEN ? AND ? ",
                new String[] {String.valueOf(startTime), String.valueOf(endTime)},
                null,null,null,
                null);

        List<LogEntry> logEntryList = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {
                LogEntry logEntry = new LogEntry();
                logEntry.setSSID(cursor.getString(0));
                logEntry.setStartTime(cursor.getLong(1));
                logEntry.setEndTime(cursor.getLong(2));
                logEntry.setIp(cursor.getString(3));
                logEntry.setBSSID(cursor.getString(4));
                logEntry.setUpLink(cursor.getLong(5));
                logEntry.setDownLink(cursor.getLong(6));
                logEntry.setLongitude(cursor.getDouble(7));
                logEntry.setLatitude(cursor.getDouble(8));
                logEntry.setAltitude(cursor.getDouble(9));
                logEntryList.add(logEntry);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return logEntryList;

    }

    /**
     * Get the start time in milliseconds according to the row number
     * @param index the row number that is required
     * @return the start time of the index
     */
    private long getStartTimeByRow(int index) {
        SQLiteDatabase db = this.getReadableDatabase();

        // No ORDER BY is given, so the row position depends on the table's natural order.
        Cursor cursor = db.query(TABLE_NAME, new String[] {KEY_START_TIME},
                null,null,null,null,
                null, null);

        cursor.moveToPosition(index - 1);

        long time = cursor.getLong(0);

        cursor.close();
        db.close();

        return time;

    }

    /**
     * Get all entries in the table
     * @return list of entry in the table
     */
    List<LogEntry> getAllEntry() {

        List<LogEntry> logEntryList = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM " + TABLE_NAME;
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                LogEntry logEntry = new LogEntry();
                logEntry.setSSID(cursor.getString(0));
                logEntry.setStartTime(cursor.getLong(1));
                logEntry.setEndTime(cursor.getLong(2));
                logEntry.setIp(cursor.getString(3));
                logEntry.setBSSID(cursor.getString(4));
                logEntry.setUpLink(cursor.getLong(5));
                logEntry.setDownLink(cursor.getLong(6));
                logEntry.setLongitude(cursor.getDouble(7));
                logEntry.setLatitude(cursor.getDouble(8));
                logEntry.setAltitude(cursor.getDouble(9));
                logEntryList.add(logEntry);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return logEntryList;
    }
}
