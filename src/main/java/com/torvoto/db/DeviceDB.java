package com.torvoto.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.Toast;

import com.valsaRia.Device.Device;
import com.valsaRia.Device.WeatherHideTests.Weather;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The <code>{@link DeviceDB}</code> class is responsible to read and write device data to SQLite database
 * and does all the necessary operations to write, delete and update the data on the database. It internally uses the <code>{@link iGlooDBHelper}</code> class for database operations.
 * <p>
 * This class does not access and update the device state by connecting the hub and device, it fetches the cached data from the database.
 * </p>
 *
 */
public class DeviceDB {

    public static final String TAG = "DeviceDB";
    // Database fields
    private SQLiteDatabase database;
    private iGlooDBHelper dbHelper;
    /**
     * Column order is fixed: cursorToDevice and getDeviceLastAccess read by position, so index 9
     * must stay device_last_access and index 25 is_alexa_enabled.
     */
    private String[] allColumns =
            {"zone_id", "device_id",
                    "device_make", "device_name", "device_type",
                    "device_model", "device_state", "device_address",
                    "device_password", "device_last_access", "device_channel",
                    "device_description", "device_dealer", "device_cloud_connectivity",
                    "device_battery_level", "device_channel_1_name",
                    "is_device_channel_1", "device_channel_2_name", "is_device_channel_2",
                    "device_channel_3_name", "is_device_channel_3", "device_channel_4_name",
                    "is_device_channel_4", "device_channel_5_name", "is_device_channel_5",
                    "is_alexa_enabled",
            };

    /**
     * Default constructor to make the database reference
     *
     * @param context java context reference
     */
    public DeviceDB(Context context) {
        dbHelper = new iGlooDBHelper(context);
    }

    /**
     * Opens the database connection
     *
     * @throws SQLException throws exception if database can't open
     */
    public void open() throws SQLException {
        // Every query and update below uses this field, so open() must be called first or they
        // fail with a NullPointerException.
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Closes the database connection
     */
    public void close() {
        dbHelper.close();
    }


    /**
     * Creates a device on the database;
     * if the device type contains "Log Fire" also adds device on LogFireDB database.
     * <p>
     * <p>
     * <b>Algorithm:</b>
     * <br> 1. Get the contentValues object of the database and put each individual field
     * <br> 2. Inserts data to the database
     * <br> 3. Check if the insertion was successful.
     *
     * @param context       reference of caller class to give context to the <code>{@link LogFireDB} </code> class
     * @param id            device id used for the Log Fire record
     * @param zoneId        id of the zone the device belongs to
     * @param deviceType    Flame, Log Fire, Igloo, Switch, Sensor, Temperature, Weather etc
     * @param state         Initial state of the device When it is first added
     * @param deviceAddress HUB Address + Device Address
     * @param deviceChannel only for devices which has multiple channels
     * @param name          device Name
     * @return returns the row id of the created device, if device creation failed returns -1
     * @see DeviceDB#updateDeviceName(int deviceID, String deviceName)
     */
    public long createDevice(Context context, int id, int zoneId, String make,
                             String name, String deviceType, String model,
                             String state, String deviceAddress, String password, int deviceChannel,
                             String description, String deviceDealer, String channel1_name,
                             int isChannel1, String channel2_name, int isChannel2, String channel3_name,
                             int isChannel3, String channel4_name, int isChannel4, String channel5_name,
                             int isChannel5, boolean is_Alexa_enabled) {

        // Milliseconds since the epoch, stored as the initial last-access time.
        long lCurrentTime = new Date().getTime();

        ContentValues values = new ContentValues();

        values.put("zone_id", zoneId);
        values.put("device_make", make);
        values.put("device_name", name);
        values.put("device_type", deviceType);
        values.put("device_model", model);
        values.put("device_state", state);
        values.put("device_address", deviceAddress);
        values.put("device_password", password);
        values.put("device_last_access", lCurrentTime);
        values.put("device_channel", deviceChannel);

        values.put("device_description", description);
        values.put("device_dealer", deviceDealer);

        values.put("device_channel_1_name", channel1_name);
        values.put("is_device_channel_1", isChannel1);

        values.put("device_channel_2_name", channel2_name);
        values.put("is_device_channel_2", isChannel2);

        values.put("device_channel_3_name", channel3_name);
        values.put("is_device_channel_3", isChannel3);

        values.put("device_channel_4_name", channel4_name);
        values.put("is_device_channel_4", isChannel4);

        values.put("device_channel_5_name", channel5_name);
        values.put("is_device_channel_5", isChannel5);

        values.put("device_cloud_connectivity", "Off");
        values.put("device_battery_level", 100);

        values.put("is_alexa_enabled", is_Alexa_enabled ? 1 : 0);

        // device_id is not put here, so the database assigns it; the id parameter is used only for
        // the Log Fire row.
        long insertId = database.insert("devices", null, values);
        ContentValues loggedValues = new ContentValues(values);
        loggedValues.remove("device_password"); // the password stays out of the log
        System.out.println("SSS row = " + loggedValues.toString());
        System.out.println("Device created on row : " + insertId);
        // SQLiteDatabase.insert returns -1 on failure; only a successful device insert gets a
        // matching Log Fire row.
        if (insertId > -1) {

            if (deviceType.indexOf("Log Fire") > -1) {
                LogFireDB logFireDB = new LogFireDB(context);
                logFireDB.open();
                logFireDB.createLogFire(id);
                logFireDB.close();
            }

        } else {
            // Must run on a thread with a Looper, since Toast needs one.
            Toast.makeText(context, "Inserting Device DB failed",
                    Toast.LENGTH_SHORT).show();
        }

        return insertId;
    }

    /**
     * Updates the current device on database by new Device data
     *
     * @param mDevice device whose data is written to the row with its device id
     * @see DeviceDB#updateDeviceName(int deviceID, String deviceName)
     */
    public void updateDevice(Device mDevice) {
        ContentValues updatedValues = new ContentValues();

        updatedValues.put("device_make", mDevice.getDeviceMake());
        updatedValues.put("device_name", mDevice.getName());
        updatedValues.put("device_type", mDevice.getType());
        updatedValues.put("device_model", mDevice.getModel());
        updatedValues.put("device_state", mDevice.getState());
        updatedValues.put("device_address", mDevice.getDeviceAddress());
        updatedValues.put("device_password", mDevice.getPassword());
        updatedValues.put("device_channel", mDevice.getChannel());
        updatedValues.put("device_description", mDevice.getDescription());
        updatedValues.put("device_dealer", mDevice.getDealer());
        updatedValues.put("device_cloud_connectivity", mDevice.getIsCloudConnected());
        updatedValues.put("device_battery_level", mDevice.getBattery_level());

        // update returns the number of rows changed, never a negative value, so a missing device
        // logs success with zero rows.
        int rowsUpdated = database.update("devices", updatedValues, "device_id" + " = " + mDevice.getDeviceID(), null);
        if (rowsUpdated < 0) {
            Log.d(TAG, "updateDevice failed: " + rowsUpdated);
        } else
            Log.d(TAG, "updateDevice Successfully");
    }

    /**
     * Updates the current device on database by new Device weather data
     *
     * @param device            Device type
     */
    public void updateDeviceWeather(Device device) {
        ContentValues updatedValues = new ContentValues();

        updatedValues.put("device_state", device.getState());
        updatedValues.put("device_channel", device.getChannel());
        // Stored as text here, while createDevice stores a long; cursorToDevice reads it back
        // through getString and Long.valueOf, so either form parses.
        updatedValues.put("device_last_access", device.getLast_accessed()+"");
        updatedValues.put("device_description", device.getDescription());
        updatedValues.put("device_password", device.getPassword());
        updatedValues.put("device_name", device.getName());

        int rowsUpdated = database.update("devices", updatedValues, "device_id" + " = " + device.getDeviceID(), null);
        if (rowsUpdated < 0) {
            Log.d(TAG, "updateDeviceWeather failed: " + rowsUpdated);
        } else
            Log.d(TAG, "updateDeviceWeather Successfully updated channel");
    }

    /**
     * Updates the state of the device on database
     *
     * @param devID id to the device on database
     * @param state Device State
     */
    public void updateDeviceState(int devID, String state) {
        ContentValues updatedValues = new ContentValues(); //Key => value pair

        updatedValues.put("device_state", state);

        int rowsUpdated = database.update("devices", updatedValues, "device_id" + " = " + devID, null);
        if (rowsUpdated < 0) {
            Log.d(TAG, "updateDeviceChannel failed: " + rowsUpdated);
        } else
            Log.d(TAG, "updateDeviceChannel Successfully updated channel");
    }

    /**
     * Updates the channel of the device on database
     *
     * @param devID   id to the device on database
     * @param channel Device Channel
     */
    public void updateDeviceChannel(int devID, int channel) {
        ContentValues updatedValues = new ContentValues(); //Key => value pair

        updatedValues.put("device_channel", channel);

        int rowsUpdated = database.update("devices", updatedValues, "device_id" + " = " + devID, null);
        if (rowsUpdated < 0) {
            Log.d(TAG, "updateDeviceChannel failed: " + rowsUpdated);
        } else
            Log.d(TAG, "updateDeviceChannel Successfully updated channel");
    }

    /**
     * Updates the name and flag of one channel of the device on database
     *
     * @param devID         id to the device on database
     * @param isChannel     channel flag value
     * @param channelName   name of the channel
     * @param channelKey    switch key selecting the channel, "switchBtnChannel1" to "switchBtnChannel5"
     */
    public void updateDeviceChannelName(int devID, int isChannel, String channelName, String channelKey) {
        ContentValues updatedValues = new ContentValues(); //Key => value pair

        // An unmatched key leaves updatedValues empty.
        if("switchBtnChannel1".equals(channelKey)){
            updatedValues.put("device_channel_1_name", channelName);
            updatedValues.put("is_device_channel_1", isChannel);
        }
        if("switchBtnChannel2".equals(channelKey)){
            updatedValues.put("device_channel_2_name", channelName);
            updatedValues.put("is_device_channel_2", isChannel);
        }
        if("switchBtnChannel3".equals(channelKey)){
            updatedValues.put("device_channel_3_name", channelName);
            updatedValues.put("is_device_channel_3", isChannel);
        }
        if("switchBtnChannel4".equals(channelKey)){
            updatedValues.put("device_channel_4_name", channelName);
            updatedValues.put("is_device_channel_4", isChannel);
        }
        if("switchBtnChannel5".equals(channelKey)){
            updatedValues.put("device_channel_5_name", channelName);
            updatedValues.put("is_device_channel_5", isChannel);
        }

        int rowsUpdated = database.update("devices", updatedValues, "device_id" + " = " + devID, null);
        if (rowsUpdated < 0) {
            Log.d(TAG, "updateDeviceChannel failed: " + rowsUpdated);
        } else
            Log.d(TAG, "updateDeviceChannel Successfully updated channel");
    }

    /**
     * Updates the cloud connectivity status of the device on the database
     *
     * @param deviceId    id to the device on database
     * @param isConnected cloud connectivity status
     */
    public void updateDeviceCloudConnectivity(int deviceId, String isConnected) {
        ContentValues updatedValues = new ContentValues();
        updatedValues.put("device_cloud_connectivity", isConnected);

        int rowsUpdated = database.update("devices", updatedValues, "device_id" + " = " + deviceId, null);
        if (rowsUpdated < 0) {
            Log.d(TAG, "updateDeviceCloudConnectivity failed: " + rowsUpdated);
        } else
            Log.d(TAG, "updateDeviceCloudConnectivity Successfully updated cloud connectivity.");
    }

    /**
     * Updates whether Alexa is enabled for the device on the database
     *
     * @param deviceId id to the device on database
     * @param is_Alexa_enabled if Voice activation via Alexa is enabled in the device settings
     */
    public void setDeviceAlexaEnabled(int deviceId, boolean is_Alexa_enabled) {
        ContentValues updatedValues = new ContentValues();
        updatedValues.put("is_alexa_enabled", is_Alexa_enabled ? 1 : 0);

        int rowsUpdated = database.update("devices", updatedValues, "device_id" + " = " + deviceId, null);
        if (rowsUpdated < 0) {
            Log.d(TAG, "setDeviceAlexaEnabled failed: " + rowsUpdated);
        } else
            Log.d(TAG, "setDeviceAlexaEnabled Successfully updated IS_ALEXA_ENABLED");
    }

    /**
     * Sets the last access time of the device on database to the current time
     *
     * @param deviceId id to the device on database
     */
    public String updateDeviceCurrentTime(int deviceId) {
        long lCurrentTime = new Date().getTime();
        ContentValues updatedValues = new ContentValues();
        updatedValues.put("device_last_access", lCurrentTime);
        if (database.update("devices", updatedValues, "device_id" + " = " + deviceId, null) < 0)
            return "Update failed";
        else
            return "Successfully edited";
    }

    /**
     * Time in milliseconds of the last access to the device.
     *
     * @param deviceId id to the device on database
     * @return time in milliseconds of last access made to the Device, the current time if not found
     */
    public long getDeviceLastAccess(int deviceId) {
        long lastAccessed = new Date().getTime();
        Cursor cursor = database.query("devices",
                allColumns, "device_id" + "=" + deviceId, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // read the last access column
            lastAccessed = cursor.getLong(9);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        return lastAccessed;
    }

    /**
     * This would be useful to search device on the database table by device ID
     *
     * @param id Device id
     * @return Device Object with the device parameters initialized
     * and null if not found on the database
     */
    public Device getDevice(int id) {
        Device mDevice = null;
        Cursor cursor = database.query("devices",
                allColumns, "device_id" + "=" + id, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            mDevice = cursorToDevice(cursor);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        return mDevice;
    }

    public Device getDeviceByName(String name) {
        Device mDevice = null;
        // Only names whose text before the first "-" is exactly "HUB" are looked up; any other
        // name returns null without querying.
        String arr[] = name.split("-");
        if (arr[0].equals("HUB")) {
            Cursor cursor = database.query("devices",
                    allColumns, "device_name" + "=?", new String[]{name}, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                mDevice = cursorToDevice(cursor);
                cursor.moveToNext();
            }
            // Make sure to close the cursor
            cursor.close();
            return mDevice;
        }
        return mDevice;
    }

    public Device getHubByPrefix(String prefix) {
        Device mDevice = null;
        Cursor cursor = database.query("devices",
                allColumns, "device_name" + " LIKE ?", new String[]{prefix + "-%"}, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            mDevice = cursorToDevice(cursor);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        return mDevice;
    }

    /**
     * This would be useful to delete a specific device from the DB by device name(hub serial no)
     *
     * @param name hub serial number
     */
    public void deleteDeviceByName(String name) {
        System.out.println("Device deleted by name: " + name);
        String arr[] = name.split("-");
        if (arr[0].equals("HUB")) {
            String table = "devices";
            String whereClause = "device_name" + " = ?";
            database.delete(table, whereClause, new String[]{name});
            Log.d("dbtrace", (table + "," + "device_name = " + name));
        }
    }

    public void deleteHubByZone(int zoneID) {
        String table = "devices";
        // Deletes only the Hub row of the zone; other devices in the zone are kept.
        String whereClause = "zone_id" + "=" + zoneID + " and " + "device_type" + " == 'Hub'";
        database.delete(table, whereClause, null);
    }

    public Device getHubByZone(int zoneID) {
        Device mDevice = null;
        Cursor cursor = database.query("devices",
                allColumns, "zone_id" + "=" + zoneID + " and " + "device_type" + " == 'Hub'", null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            mDevice = cursorToDevice(cursor);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        return mDevice;
    }

    /**
     * This would be useful to delete a specific device from the DB
     *
     * @param mDevice object of the device class
     */
    public void deleteDevice(Device mDevice) {
        int id = mDevice.getDeviceID();
        System.out.println("Device deleted with id: " + id);
        String table = "devices";
        String whereClause = "device_id" + " = " + id;
        database.delete(table, whereClause, null);
        Log.d("dbtrace", (table + "," + whereClause));
    }

    /**
     * Updates the device description
     *
     * @param deviceId   id to the device on database
     * @param deviceName New description
     * @return number of rows updated
     */
    public int updateDeviceName(int deviceId, String deviceName) {
        ContentValues updatedValues = new ContentValues();
        updatedValues.put("device_description", deviceName);
        // Despite the name, this writes device_description, not device_name.
        return database.update("devices", updatedValues, "device_id" + " = " + deviceId, null);
    }

    /**
     * Returns all devices of the zone except hubs.
     *
     * @param zoneId id for the zone linked with the device
     * @return list of device Objects
     */
    public List<Device> getAllDevicesByZone(int zoneId) {
        List<Device> devices = new ArrayList<Device>();

        Cursor cursor = database.query("devices",
                allColumns, "zone_id" + "=" + zoneId + " and " + "device_type" + " != 'Hub'", null, null, null, null);
        System.out.println("Search all devices : " + zoneId);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // toChildrenType turns the generic Device into its subtype so callers can test with
            // instanceof.
            Device device = Device.toChildrenType(cursorToDevice(cursor));
            devices.add(device);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        return devices;
    }

    /**
     * Returns all devices of the zone except hubs and weather devices.
     *
     * @param zoneId id for the zone linked with the device
     * @return list of device Objects
     */

    public List<Device> getAllDevicesWithoutWeatherByZone(int zoneId) {
        List<Device> devices = new ArrayList<Device>();

        Cursor cursor = database.query("devices",
                allColumns, "zone_id" + "=" + zoneId + " and " + "device_type" + " != 'Hub'", null, null, null, null);
        System.out.println("Search all devices : " + zoneId);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Device device = Device.toChildrenType(cursorToDevice(cursor));
            // The Hub filter is in SQL, but Weather devices can only be recognised after
            // conversion, so they are skipped here.
            if (device instanceof Weather) {
                cursor.moveToNext();
                continue;
            }
            devices.add(device);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        return devices;
    }

    /**
     * Returns all devices stored on the database.
     *
     * @return list of device Objects
     */
    public List<Device> getAllDevices() {
        List<Device> devices = new ArrayList<Device>();
        Cursor cursor = database.query("devices", allColumns, null, null, null, null, null);
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            Device device = cursorToDevice(cursor);
            devices.add(device);
            cursor.moveToNext();
        }
        cursor.close();
        return devices;
    }

    /**
     * Every value is read as a string, so numbers become JSON strings; the cursor is closed on
     * return and cannot be reused.
     */
    public JSONArray cur2Json(Cursor cursor) {
        JSONArray resultSet = new JSONArray();

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            int totalColumn = cursor.getColumnCount();
            JSONObject rowObject = new JSONObject();

            for (int i = 0; i < totalColumn; i++) {
                if (cursor.getColumnName(i) != null)
                    try {
                        rowObject.put(cursor.getColumnName(i),
                                cursor.getString(i));
                    } catch (Exception e) {
                        // A failing column is logged and left out of that row object; the rest of
                        // the row is still added.
                        Log.d(TAG, e.getMessage());
                    }
            }
            resultSet.put(rowObject);
            cursor.moveToNext();
        }
        cursor.close();
        return resultSet;
    }



    /**
     * Builds a Device from the current row of the cursor.
     *
     * @param cursor         cursor positioned on a row of the devices table
     * @return mDevice Object created from the current cursors
     */
    private Device cursorToDevice(Cursor cursor) {

        Device mDevice;
        int zoneId = cursor.getInt(0);
        int deviceId = cursor.getInt(1);
        String deviceMake = cursor.getString(2);
        String name = cursor.getString(3);
        String deviceType = cursor.getString(4);
        String model = cursor.getString(5);
        String state = cursor.getString(6);
        String address = cursor.getString(7);
        String password = cursor.getString(8);
        String deviceLastAccess = cursor.getString(9);
        int channel = cursor.getInt(10);
        String description = cursor.getString(11);
        String deviceDealer = cursor.getString(12);

        String isDeviceCloudConnectivity = cursor.getString(13);
        int batteryLevel = cursor.getInt(14);

        String channel1_name = cursor.getString(15);
        int isChannel1 = cursor.getInt(16);
        String channel2_name = cursor.getString(17);
        int isChannel2 = cursor.getInt(18);
        String channel3_name = cursor.getString(19);
        int isChannel3 = cursor.getInt(20);
        String channel4_name = cursor.getString(21);
        int isChannel4 = cursor.getInt(22);
        String channel5_name = cursor.getString(23);
        int isChannel5 = cursor.getInt(24);

        int is_Alexa_enabled = cursor.getInt(25);

        mDevice = new Device(deviceMake, name, deviceType, model);

        mDevice.setDeviceMake(deviceMake);
        mDevice.setZoneID(zoneId);
        mDevice.setDeviceID(deviceId);
        mDevice.setState(state);
        mDevice.setDeviceAddress(address);
        mDevice.setPassword(password);
        // Throws NumberFormatException if device_last_access is null or not numeric.
        mDevice.setLast_accessed(Long.valueOf(deviceLastAccess));
        mDevice.setChannel(channel);
        mDevice.setDescription(description);
        mDevice.setDealer(deviceDealer);

        mDevice.setIsCloudConnected(isDeviceCloudConnectivity);
        mDevice.setBattery_level(batteryLevel);

//      set the multiple device name channels
        mDevice.setChannel1_name(channel1_name);
        mDevice.setIsChannel1(isChannel1);

        mDevice.setChannel2_name(channel2_name);
        mDevice.setIsChannel2(isChannel2);

        mDevice.setChannel3_name(channel3_name);
        mDevice.setIsChannel3(isChannel3);

        mDevice.setChannel4_name(channel4_name);
        mDevice.setIsChannel4(isChannel4);

        mDevice.setChannel5_name(channel5_name);
        mDevice.setIsChannel5(isChannel5);

        // Only the stored value 1 counts as enabled; any other value means disabled.
        mDevice.setIs_Alexa_enabled(is_Alexa_enabled == 1);

        return mDevice;
    }
    // end of cursorToDevice

    public ArrayList<Device> getAllDevicesWithoutWeatherByZoneAL(int zoneId) {

        ArrayList<Device> devices = new ArrayList<Device>();

        Cursor cursor = database.query("devices",
                allColumns, "zone_id" + "=" + zoneId + " and " + "device_type" + " != 'Hub'", null, null, null, null);
        System.out.println("Search all devices in zone NO. " + zoneId);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            Device mDevice = Device.toChildrenType(cursorToDevice(cursor));

            if (mDevice instanceof Weather) {
                cursor.moveToNext();
                continue;
            }
            devices.add(mDevice);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        return devices;
    }
}
