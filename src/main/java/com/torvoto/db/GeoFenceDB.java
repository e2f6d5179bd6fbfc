package com.torvoto.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.valsaRia.GeoFence;

import java.util.ArrayList;
import java.util.List;

/**
 * The <code>{@link GeoFenceDB}</code> class is responsible to READ and WRITE GEO FENCE data to SQLite database
 * and does all the necessary operations to write, delete and update the data on the database. It internally uses the <code>{@link iGlooDBHelper}</code> class for database operations.
 * <p>
 * This class does not access and update the device state by connecting the hub and device, it fetches the cached data from the database.
 * </p>
 *
 */
public class GeoFenceDB {

    // Database fields
    private SQLiteDatabase database;
    private iGlooDBHelper dbHelper;
    /**
     * cursorToGeoFence reads by position, so this order must stay as it is; latitude is index 10
     * and longitude 11.
     */
    private String[] allColumns =
            {"_id",
                    "device_id", // index = 1
                    "geofence_name",
                    "is_geofence_open",
                    "geofence_open_upon_entry",
                    "geofence_open_mile",
                    "is_geofence_close",
                    "geofence_close_upon_entry",
                    "geofence_close_mile",
                    "geofence_location",
                    "geofence_latitude",
                    "geofence_longitude"
            };

    /**
     * Default constructor to make the database reference
     *
     * @param context java context reference
     */
    public GeoFenceDB(Context context) {
        dbHelper = new iGlooDBHelper(context);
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
     * Creates a geofence on the database
     * <p>
     * <p>
     * <b>Algorithm:</b>
     * <br> 1. Get the contentValues object of the database and put each individual field
     * <br> 2. Inserts data to the database
     *
     * @param fenceId id of the geofence row
     * @return the row id, -1 on failure
     */
    public long createGeofence(Context context, int fenceId, int deviceId, String geoFenceName,
                               int isGeoFenceOpen, String isGeoFenceOpenUponEntry, int geoFenceOpenMile,
                               int isGeoFenceClose, String isGeoFenceCloseUponEntry, int geoFenceCloseMile,
                               String mLocationName, double mLatitude, double mLongitude) {
        ContentValues values = new ContentValues();

        // The caller supplies _id explicitly, so a duplicate fenceId makes insert fail and return
        // -1.
        values.put("_id", fenceId);
        values.put("device_id", deviceId);
        values.put("geofence_name", geoFenceName);

        values.put("is_geofence_open", isGeoFenceOpen);
        values.put("geofence_open_upon_entry", isGeoFenceOpenUponEntry);
        values.put("geofence_open_mile", geoFenceOpenMile);

        values.put("is_geofence_close", isGeoFenceClose);
        values.put("geofence_close_upon_entry", isGeoFenceCloseUponEntry);
        values.put("geofence_close_mile", geoFenceCloseMile);

        values.put("geofence_location", mLocationName);
        values.put("geofence_latitude", mLatitude);
        values.put("geofence_longitude", mLongitude);

        return database.insert("geofences", null, values); //returns the row id
    }

    /**
     * Updates a geofence on the database
     *
     * @param fenceId id of the geofence row
     */
    public String updateGeoFence(int fenceId, String geoFenceName, int isGeoFenceOpen, String isGeoFenceOpenUponEntry,
                                 int geoFenceOpenMile, int isGeoFenceClose, String isGeoFenceCloseUponEntry,
                                 int geoFenceCloseMile, String mLocationName, double mLatitude, double mLongitude) {

        ContentValues updatedValues = new ContentValues();

        updatedValues.put("geofence_name", geoFenceName);

        updatedValues.put("is_geofence_open", isGeoFenceOpen);
        updatedValues.put("geofence_open_upon_entry", isGeoFenceOpenUponEntry);
        updatedValues.put("geofence_open_mile", geoFenceOpenMile);

        updatedValues.put("is_geofence_close", isGeoFenceClose);
        updatedValues.put("geofence_close_upon_entry", isGeoFenceCloseUponEntry);
        updatedValues.put("geofence_close_mile", geoFenceCloseMile);

        updatedValues.put("geofence_location", mLocationName);
        updatedValues.put("geofence_latitude", mLatitude);
        updatedValues.put("geofence_longitude", mLongitude);

        // update never returns a negative count, so a missing fenceId still reports "Successfully
        // edited".
        if (database.update("geofences", updatedValues, "_id" + " = " + fenceId, null) < 0)
            return "Update failed";
        else
            return "Successfully edited";
    }

    /**
     * This would be useful to delete a specific geofence from the DB
     *
     * @param geoFence object of the geofence class
     */
    public void deleteGeoFence(GeoFence geoFence) {
        int id = geoFence.getGeoFenceID();
        System.out.println("GeoFence deleted with id: " + id);
        database.delete("geofences", "_id" + " = " + id, null);
    }

    /**
     * Returns all geofences of the device.
     *
     * @param deviceId id of the device linked with the geofences
     * @return list of GeoFence Objects
     */
    public List<GeoFence> getAllGeofences(int deviceId) {
        List<GeoFence> geofences = new ArrayList<GeoFence>();

        // The eighth argument is the LIMIT; null means no limit, so every fence of the device is
        // returned in database order.
        Cursor cursor = database.query("geofences",
                allColumns, "device_id" + "=" + deviceId, null, null, null, null, null);

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {

            GeoFence fence = cursorToGeoFence(cursor);
            geofences.add(fence);
            cursor.moveToNext();
        }

        // make sure to close the cursor
        cursor.close();
        return geofences;
    }

    /**
     * Builds a GeoFence from the current row of the cursor.
     *
     * @return GeoFence Object
     */
    private GeoFence cursorToGeoFence(Cursor cursor) {

        GeoFence geoFence;
        int geoFenceId = cursor.getInt(0);  //_id
        int deviceId = cursor.getInt(1);  //device_id
        String geoFenceName = cursor.getString(2);
        // The flag and mile columns are parsed from text; a null or non-numeric value throws
        // NumberFormatException, which aborts the whole list.
        int isOpenOn = Integer.parseInt(cursor.getString(3));
        String openUponEntry = cursor.getString(4);
        int mileToOpen = Integer.parseInt(cursor.getString(5));
        int isCloseOn = Integer.parseInt(cursor.getString(6));
        String closeUponEntry = cursor.getString(7);
        int mileToClose = Integer.parseInt(cursor.getString(8));
        String mLocationString = cursor.getString(9);

        // The location is passed as a name only; the coordinates are set separately below from
        // columns 10 and 11.
        geoFence = new GeoFence(deviceId, geoFenceName, isOpenOn, openUponEntry, mileToOpen, isCloseOn, closeUponEntry, mileToClose, mLocationString);

        geoFence.setGeoFenceID(geoFenceId);
        geoFence.setDeviceID(deviceId);

        // set latitude and longitude values
        geoFence.setLatitude(cursor.getDouble(10));
        geoFence.setLongitude(cursor.getDouble(11));
        System.out.println(geoFence.getLocation());
        return geoFence;
    }
}
