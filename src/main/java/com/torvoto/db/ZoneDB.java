package com.torvoto.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.valsaRia.Zone;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the zones table. Deleting a zone deletes its devices too (the devices table
 * references zones ON DELETE CASCADE, and iGlooDBHelper switches foreign keys on).
 */
public class ZoneDB {

    private SQLiteDatabase database;
    private iGlooDBHelper dbHelper;
    /**
     * The order here matches the Zone constructor arguments in getAllZones.
     */
    private String[] allColumns = {"_id", "zone_name", "zone_location", "zone_latitude", "zone_longitude"};

    public ZoneDB(Context context) {
        dbHelper = new iGlooDBHelper(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Inserts a zone under the given id.
     *
     * @return the new zone, or null if the row could not be inserted (e.g. the id is taken)
     */
    public Zone createZone(int zoneID, String name, String location, double latitude, double longitude) {
        ContentValues values = new ContentValues();
        // The id is supplied rather than generated, so a taken id makes the insert fail.
        values.put("_id", zoneID);
        values.put("zone_name", name);
        values.put("zone_location", location);
        values.put("zone_latitude", latitude);
        values.put("zone_longitude", longitude);
        // insert reports failure as -1 rather than throwing.
        if (database.insert("zones", null, values) == -1) {
            return null;
        }
        // The returned zone is built from the arguments, not read back from the row.
        return new Zone(zoneID, name, location, latitude, longitude);
    }

    /**
     * @return the number of rows changed (0 if there is no zone with that id)
     */
    public int updateZone(int zoneID, String name, String location, double latitude, double longitude) {
        ContentValues values = new ContentValues();
        values.put("zone_name", name);
        values.put("zone_location", location);
        values.put("zone_latitude", latitude);
        values.put("zone_longitude", longitude);
        return database.update("zones", values, "_id = ?", new String[]{String.valueOf(zoneID)});
    }

    public void deleteZone(Zone zone) {
        // The zone is deleted by id alone; an id with no row changes nothing.
        database.delete("zones", "_id = ?", new String[]{String.valueOf(zone.getZoneID())});
    }

    public List<Zone> getAllZones() {
        List<Zone> zones = new ArrayList<>();
        // Zones are returned in ascending id order.
        Cursor cursor = database.query("zones", allColumns, null, null, null, null, "_id");
        while (cursor.moveToNext()) {
            zones.add(new Zone(cursor.getInt(0), cursor.getString(1), cursor.getString(2),
                    cursor.getDouble(3), cursor.getDouble(4)));
        }
        cursor.close();
        return zones;
    }
}
