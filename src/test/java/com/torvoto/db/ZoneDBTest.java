/*
 * Tests ZoneDB. Zones created with an id are read back, a second zone with a taken id is refused,
 * and an update edits one zone in place. Deleting a zone removes the devices under it and leaves
 * other zones' devices alone. addDevice opens and closes its own DeviceDB, so devices can be
 * stored while ZoneDB is closed.
 */
package com.torvoto.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.valsaRia.Zone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ZoneDBTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Returns the new device's row id; each call opens and closes its own handle.
     */
    private static long addDevice(Context context, int zoneId, String name, String type) {
        DeviceDB deviceDB = new DeviceDB(context);
        deviceDB.open();
        long id = deviceDB.createDevice(context, 0, zoneId, "make", name, type, "model", "Off", "AA:BB", "pw", 1,
                "desc", "dealer", "Channel 1", 0, "Channel 2", 0, "Channel 3", 0, "Channel 4", 0, "Channel 5", 0, false);
        deviceDB.close();
        return id;
    }

    @Test
    public void createdAndEditedZonesAreReadBackAndATakenIdIsRefused() {
        ZoneDB zoneDB = new ZoneDB(context);
        zoneDB.open();
        zoneDB.createZone(1, "Home", "1 Main St", 45.5, -73.6);
        zoneDB.createZone(2, "Cabin", "Lake Rd", 46.1, -74.2);
        // createZone returns null when the id is already taken.
        assertNull(zoneDB.createZone(2, "Again", "Elsewhere", 0, 0));
        // updateZone returns the number of rows changed; the zone with id 2 is rewritten in place.
        assertEquals(1, zoneDB.updateZone(2, "Chalet", "Lake Rd 2", 46.2, -74.3));

        List<Zone> zones = zoneDB.getAllZones();
        zoneDB.close();
        assertEquals(2, zones.size());
        // The test relies on the list order: index 0 is Home and index 1 the renamed zone.
        assertEquals("Home", zones.get(0).getName());
        assertEquals(-73.6, zones.get(0).getLongitude(), 1e-9);
        assertEquals("Chalet", zones.get(1).getName());
        assertEquals("Lake Rd 2", zones.get(1).getLocation());
        assertEquals(46.2, zones.get(1).getLatitude(), 1e-9);
    }

    @Test
    public void deletingAZoneThroughZoneDBDeletesItsDevicesOnly() {
        ZoneDB zoneDB = new ZoneDB(context);
        zoneDB.open();
        // createZone returns the stored Zone, which is later passed to deleteZone.
        Zone home = zoneDB.createZone(1, "Home", "here", 0, 0);
        zoneDB.createZone(2, "Cabin", "there", 0, 0);
        zoneDB.close();
        addDevice(context, 1, "BEC-T1", "Blind");
        addDevice(context, 2, "BEC-T2", "Blind");

        zoneDB.open();
        // Only zone 1 and its device go; zone 2 keeps its device.
        zoneDB.deleteZone(home);
        assertEquals(1, zoneDB.getAllZones().size());
        zoneDB.close();

        DeviceDB deviceDB = new DeviceDB(context);
        deviceDB.open();
        assertEquals(0, deviceDB.getAllDevicesByZone(1).size());
        assertEquals(1, deviceDB.getAllDevicesByZone(2).size());
        deviceDB.close();
    }
}
