/*
 * Keeps one stored option row per thermostat name in the thermostat_option table. open must be
 * called before any other method. A lookup finds the row by name, or creates it with only the name
 * and a unit of −1 and then reads it back. The ThermostatOption that comes back carries the row
 * id, and updateThermostatOption later writes all its settings to the row with that id.
 */
package com.torvoto.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.valsaRia.Device.Thermostat.ThermostatOption;

/**
 * Reads and writes the thermostat_option table: one row per thermostat, found by its name.
 */
public class ThermostatOptionDB {

    private SQLiteDatabase database;
    private iGlooDBHelper dbHelper;
    /**
     * The index of each column in this array is the cursor index findByName reads, so both must
     * change together.
     */
    private String[] allColumns = {"thermostat_id", "thermostat_name", "thermostat_mode", "thermostat_fan",
            "thermostat_last_temp", "thermostat_set_temp_heat", "thermostat_set_temp_cool", "thermostat_unit",
            "thermostat_set_temp_manual", "thermostat_fav_mode", "thermostat_custom_mode_set"};

    public ThermostatOptionDB(Context context) {
        dbHelper = new iGlooDBHelper(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * The stored option of the named thermostat. A thermostat seen for the first time gets a new
     * row whose unit is -1 (not chosen yet), so the caller decides the unit.
     */
    public ThermostatOption getThermostatOptionBasedOnName(String name) {
        ThermostatOption option = findByName(name);
        if (option == null) {
            ContentValues values = new ContentValues();
            values.put("thermostat_name", name);
            values.put("thermostat_unit", -1);
            // The insert sets only the name and unit; reading the row back picks up the id the
            // database assigned. If the insert fails, the second lookup also finds nothing and
            // null is returned.
            database.insert("thermostat_option", null, values);
            option = findByName(name);
        }
        return option;
    }

    private ThermostatOption findByName(String name) {
        ThermostatOption option = null;
        Cursor cursor = database.query("thermostat_option", allColumns, "thermostat_name = ?",
                new String[]{name}, null, null, "thermostat_id", "1");
        if (cursor.moveToFirst()) {
            option = new ThermostatOption(cursor.getInt(0), cursor.getString(1), cursor.getInt(2), cursor.getInt(3),
                    cursor.getFloat(4), cursor.getFloat(5), cursor.getFloat(6), cursor.getInt(7),
                    cursor.getFloat(8), cursor.getString(9), cursor.getString(10));
        }
        cursor.close();
        return option;
    }

    /**
     * @return the number of rows changed (0 if the option's row no longer exists)
     */
    public int updateThermostatOption(ThermostatOption option) {
        ContentValues values = new ContentValues();
        values.put("thermostat_mode", option.getTemp_mode());
        values.put("thermostat_fan", option.getFan_mode());
        values.put("thermostat_last_temp", option.getLast_temp());
        values.put("thermostat_set_temp_heat", option.getSet_temp_heat());
        values.put("thermostat_set_temp_cool", option.getSet_temp_cool());
        values.put("thermostat_unit", option.getUnit());
        values.put("thermostat_set_temp_manual", option.getSet_temp_manual());
        // The thermostat_fav_mode column holds the option's custom mode.
        values.put("thermostat_fav_mode", option.getCustom_mode());
        values.put("thermostat_custom_mode_set", option.getCustom_modes_set_json());
        // The row is found by id, not by name, and the id and name are never rewritten here.
        return database.update("thermostat_option", values, "thermostat_id = ?",
                new String[]{String.valueOf(option.getThermostat_id())});
    }
}
