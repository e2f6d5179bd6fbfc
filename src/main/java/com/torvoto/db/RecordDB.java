package com.torvoto.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

/**
 * The counters kept in the one-row records table: the last zone, device and geofence numbers
 * handed out. A new zone/device/geofence takes the stored number plus one, and the caller stores
 * that number back once the row is created.
 * <p>
 * iGlooDBHelper creates records with the zone and device counters only; the geofence counter
 * column (num_geofence) is added here the first time the table is opened without it.
 */
public class RecordDB {

    private SQLiteDatabase database;
    private iGlooDBHelper dbHelper;

    public RecordDB(Context context) {
        dbHelper = new iGlooDBHelper(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
        // This runs on every open. The column check keeps the ALTER to a single run, since adding
        // a column that exists fails.
        if (!hasColumn("num_geofence")) {
            // The default 0 makes the existing row read 0, so the first geofence gets 1.
            database.execSQL("ALTER TABLE records ADD COLUMN num_geofence integer default 0;");
        }
    }

    public void close() {
        dbHelper.close();
    }

    private boolean hasColumn(String column) {
        // table_info returns one row per column, with its name in "name".
        Cursor cursor = database.rawQuery("PRAGMA table_info(records)", null);
        try {
            int nameIndex = cursor.getColumnIndexOrThrow("name");
            while (cursor.moveToNext()) {
                if (column.equals(cursor.getString(nameIndex))) {
                    return true;
                }
            }
            return false;
        } finally {
            cursor.close();
        }
    }

    private int readCounter(String column) {
        Cursor cursor = database.query("records", new String[]{column}, null, null, null, null, null, "1");
        try {
            // An empty table reads as 0.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    private void writeCounter(String column, int number) {
        ContentValues values = new ContentValues();
        values.put(column, number);
        // With no WHERE clause every row is updated. On an empty table nothing is stored, and the
        // counter keeps reading 0.
        database.update("records", values, null, null);
    }

    public int getZoneNumber() {
        return readCounter("num_zone");
    }

    public void updateZone(int number) {
        writeCounter("num_zone", number);
    }

    public int getDeviceNumber() {
        return readCounter("num_device");
    }

    public void updateDevice(int number) {
        writeCounter("num_device", number);
    }

    public int getGeofenceNumber() {
        return readCounter("num_geofence");
    }

    public void updateGeofence(int number) {
        writeCounter("num_geofence", number);
    }
}
