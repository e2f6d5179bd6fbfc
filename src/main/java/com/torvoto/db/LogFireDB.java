package com.torvoto.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import com.valsaRia.Device.Device;
import com.valsaRia.Device.LogFire;

/**
 * The <code>{@link LogFireDB}</code> class is responsible to READ and WRITE Log Fire device data to SQLite database
 * and does all the necessary operations to write, delete and update the data on the database. It internally uses the <code>{@link iGlooDBHelper}</code> class for database operations.
 * <p>
 * This class does not access and update the device state by connecting the hub and device, it fetches the cached data from the database.
 * </p>
 *
 */
public class LogFireDB {
    // Database fields
    private SQLiteDatabase database;
    private Context context;
    private iGlooDBHelper dbHelper;

    private String[] allColumns = { "device_id",
            "flame_level",
            "burner_level",
            "fan_level"
    };

    /**
     * Default constructor to make the database reference
     * @param context java context reference
     */
    public LogFireDB(Context context) {
        dbHelper = new iGlooDBHelper(context);
        this.context = context;
    }

    /**
     * Opens the database connection
     *
     * @throws SQLException throws exception if database can't open
     */
    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Closes the database connection
     */
    public void close() {
        dbHelper.close();
    }

    /**
     * Creates a log fire on the database
     * <p>
     * <p>
     * <b>Algorithm:</b>
     * <br> 1. Get the contentValues object of the database and put each individual field
     * <br> 2. Inserts data to the database
     *
     * @param deviceId Log Fire device ID
     */
    public long createLogFire(int deviceId) {
        ContentValues values = new ContentValues();
        values.put("device_id", deviceId);
        // Only device_id is written; the level columns take whatever defaults the table defines.
        long insertId = database.insert("logfire", null, values);
        System.out.println("Device created on row : " + insertId);
        return insertId;
    }

    /**
     * Updates a Log Fire on the database
     * <p>
     * <p>
     * <b>Algorithm:</b>
     * <br> 1. Get the contentValues object of the database and put each individual field
     * <br> 2. Updates the row of the device on the database
     *
     * @param logFire Log Fire model to be updated on the database
     */
    public String updateDevice(LogFire logFire){
        ContentValues newValues = new ContentValues();
        newValues.put("device_id", logFire.getId());
        newValues.put("flame_level", logFire.getFlameLevel());
        newValues.put("burner_level", logFire.getBurnerLevel());
        newValues.put("fan_level", logFire.getFanLevel());
        // device_id is also rewritten with the same value as in the WHERE clause, so the row key
        // does not change; a missing row still returns "Successfully updated".
        if (database.update("logfire", newValues, "device_id" + " = "
                + logFire.getId(), null)<0)
            return "Update failed";
        else
            return "Successfully updated";
    }

    /**
     * This would be useful to search device on the database table by device ID
     * @param deviceId Device ID
     *
     * @return Device Object with the device parameters initialized
     * and null if not found on the database
     */
    public LogFire getDevice(int deviceId) {
        LogFire mDeviceLogFire = null;
        Cursor cursor = database.query("logfire",
                allColumns, "device_id"+ "=" + deviceId, null,
                null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            mDeviceLogFire = cursorToLogFire(cursor);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        return mDeviceLogFire;
    }

    /**
     * Builds a LogFire from the current row of the cursor and its device.
     *
     * @return LogFire Object, null if the device is not found
     */
    private LogFire cursorToLogFire(Cursor cursor) {
        LogFire logFire = null;
        int deviceId = cursor.getInt(0);
        int flameLevel = cursor.getInt(1);
        int burnerLevel = cursor.getInt(2);
        int fanLevel = cursor.getInt(3);

        // Each row opens its own DeviceDB, so a LogFire is returned only while its device row
        // still exists.
        DeviceDB deviceDB = new DeviceDB(context);
        deviceDB.open();
        Device flame = deviceDB.getDevice(deviceId);
        deviceDB.close();

        if (flame == null){
            // show() is never called, so no message appears; the row is just dropped and getDevice
            // returns null.
            Toast.makeText(context, "No Device Found for Log Fire with ID : "
                    + deviceId, Toast.LENGTH_SHORT);
            return null;
        }

        logFire = new LogFire(deviceId, flame);
        logFire.setFlameLevel(flameLevel);
        logFire.setBurnerLevel(burnerLevel);
        logFire.setFanLevel(fanLevel);

        return  logFire;
    }
}
