/*
 * Stores a zone and one multi-channel blind, adds one geofence for that device and reads it back
 * field by field. It then deletes the zone through ZoneDB and expects the device's geofences to be
 * gone. The geofence handle stays open across the zone deletion, and the final read goes through
 * that same handle.
 */
package com.torvoto.db;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.valsaRia.GeoFence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GeoFenceDBTest {

    @Test
    public void aDevicesGeofencesAreReadBackAndDeletedWithIt() {
        Context context = RuntimeEnvironment.getApplication();
        ZoneDB zoneDB = new ZoneDB(context);
        zoneDB.open();
        zoneDB.createZone(1, "Home", "here", 0, 0);
        zoneDB.close();
        DeviceDB deviceDB = new DeviceDB(context);
        deviceDB.open();
        // The row id is cast to int, the type createGeofence and getAllGeofences take.
        int deviceId = (int) deviceDB.createDevice(context, 0, 1, "make", "BND-M1", "Blind MultiChannel", "model", "Off",
                "AA:BB", "pw", 1, "desc", "dealer", "Channel 1", 0, "Channel 2", 0, "Channel 3", 0, "Channel 4", 0,
                "Channel 5", 0, false);
        deviceDB.close();

        GeoFenceDB geoFenceDB = new GeoFenceDB(context);
        geoFenceDB.open();
        // The asserts below tie 1, Upon Entry, 2, Upon Exit, 5 and -73.6 to their getters.
        geoFenceDB.createGeofence(context, 1, deviceId, "Channel 1", 1, "Upon Entry", 2, 0, "Upon Exit", 5,
                "default", 45.5, -73.6);
        List<GeoFence> fences = geoFenceDB.getAllGeofences(deviceId);
        assertEquals(1, fences.size());
        GeoFence fence = fences.get(0);
        // The id passed in is the id read back.
        assertEquals(1, fence.getGeoFenceID());
        assertEquals("Channel 1", fence.getName());
        assertEquals(1, fence.getIsGeofenceOpen());
        assertEquals("Upon Entry", fence.getGeofenceOpenUponEntry());
        assertEquals(2, fence.getGeofenceOpenMile());
        assertEquals("Upon Exit", fence.getGeofenceCloseUponEntry());
        assertEquals(5, fence.getGeofenceCloseMile());
        // Doubles are compared within a tolerance.
        assertEquals(-73.6, fence.getLongitude(), 1e-9);

        zoneDB.open();
        // A new Zone object carrying id 1, the id of the stored zone.
        zoneDB.deleteZone(new com.valsaRia.Zone(1, "Home", "here", 0, 0));
        zoneDB.close();
        // No rows are left: deleting the zone took its device, and the device's geofences with it.
        assertEquals(0, geoFenceDB.getAllGeofences(deviceId).size());
        geoFenceDB.close();
    }
}
