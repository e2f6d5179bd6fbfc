package com.torvoto.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.valsaRia.Schedule.ScheduleUnit;

import java.util.ArrayList;

/**
 * Reads and writes the schedule table: the schedules of a device channel, found by the device
 * name and channel.
 */
public class ScheduleDB {

    private SQLiteDatabase database;
    private iGlooDBHelper dbHelper;
    /**
     * The order here fixes the column indexes read in getAllSchedulesByDevice.
     */
    private String[] allColumns = {"schedule_id", "schedule_device_name", "schedule_device_channel",
            "schedule_hour", "schedule_minute", "schedule_onoff_state", "schedule_option_bits",
            "schedule_operation", "schedule_operation_2", "schedule_operation_3"};

    public ScheduleDB(Context context) {
        dbHelper = new iGlooDBHelper(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Stores a new schedule and gives the unit the id of its row.
     *
     * @return the new schedule id, -1 on failure
     */
    public long createSchedule(ScheduleUnit unit) {
        ContentValues values = toValues(unit);
        // Name and channel are written only on create. updateSchedule leaves them alone, so an
        // update never moves a schedule to another device.
        values.put("schedule_device_name", unit.getName());
        values.put("schedule_device_channel", unit.getChannel());
        // insert returns -1 on failure, and the unit's id is then left as it was.
        long id = database.insert("schedule", null, values);
        if (id != -1) {
            // The row id is narrowed to int, so ids above Integer.MAX_VALUE would wrap.
            unit.setSchedule_id((int) id);
        }
        return id;
    }

    /**
     * Writes an edited schedule (time, days, operations) back to its row.
     *
     * @return the number of rows changed (0 if the unit has no row)
     */
    public int updateSchedule(ScheduleUnit unit) {
        // This is matched by schedule_id only, so the unit must have come from createSchedule or a
        // read.
        return database.update("schedule", toValues(unit), "schedule_id = ?",
                new String[]{String.valueOf(unit.getSchedule_id())});
    }

    private static ContentValues toValues(ScheduleUnit unit) {
        ContentValues values = new ContentValues();
        values.put("schedule_hour", unit.getHourOfDay());
        values.put("schedule_minute", unit.getMinute());
        values.put("schedule_onoff_state", unit.getOnoff_state());
        values.put("schedule_option_bits", unit.getOption_bits());
        values.put("schedule_operation", unit.getOperation());
        values.put("schedule_operation_2", unit.getOperation2());
        values.put("schedule_operation_3", unit.getOperation3());
        return values;
    }

    /** The schedules of one channel of the named device, in the order they were created. */
    public ArrayList<ScheduleUnit> getAllSchedulesByDevice(String deviceName, int channel) {
        ArrayList<ScheduleUnit> schedules = new ArrayList<>();
        Cursor cursor = database.query("schedule", allColumns,
                "schedule_device_name = ? AND schedule_device_channel = ?",
                new String[]{deviceName, String.valueOf(channel)}, null, null, "schedule_id");
        while (cursor.moveToNext()) {
            // The constructor takes name, channel, hour and minute; the remaining columns are set
            // after it.
            ScheduleUnit unit = new ScheduleUnit(cursor.getString(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4));
            unit.setSchedule_id(cursor.getInt(0));
            unit.setOnoff_state(cursor.getInt(5));
            unit.setOption_bits(cursor.getInt(6));
            unit.setOperation(cursor.getString(7));
            unit.setOperation2(cursor.getString(8));
            unit.setOperation3(cursor.getString(9));
            schedules.add(unit);
        }
        cursor.close();
        return schedules;
    }
}
