/*
 * Opens the helper's database directly and checks its schema with raw SQL. A new database has
 * exactly one records row. A device row inserted without the optional columns gets Off cloud
 * connectivity and a battery level of 100 from column defaults, and deleting its zone cascades to
 * the device.
 */
package com.torvoto.db;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class iGlooDBHelperTest {

    /**
     * Reads the first column of the first row as an int; try-with-resources closes the cursor.
     */
    private static int count(SQLiteDatabase db, String sql) {
        try (Cursor c = db.rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void newDatabaseHasOneCounterRowAndDeletingAZoneCascadesToItsDevices() {
        // getWritableDatabase creates the schema on first use, including the records row counted
        // next.
        SQLiteDatabase db = new iGlooDBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        assertEquals(1, count(db, "select count(*) from records"));
        db.execSQL("insert into zones(_id, zone_name, zone_location) values (1, 'Home', 'Here')");
        // Columns left out of the insert take their defaults, which the two asserts below check.
        db.execSQL("insert into devices(zone_id, device_make, device_name, device_type, device_model,"
                + " device_state, device_address, device_dealer) values (1, 'm', 'n', 'Toggle', 'T', 'Off', 'a', 'd')");
        assertEquals("Off", queryString(db, "select device_cloud_connectivity from devices"));
        assertEquals(100, count(db, "select device_battery_level from devices"));
        db.execSQL("delete from zones where _id = 1");
        // A count of 0 shows the delete of the zone cascaded to the devices table.
        assertEquals(0, count(db, "select count(*) from devices"));
        db.close();
    }

    /**
     * Same as count, but reads the value as a string.
     */
    private static String queryString(SQLiteDatabase db, String sql) {
        try (Cursor c = db.rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }
}
