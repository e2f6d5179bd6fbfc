/*
 * Checks the records counters: a fresh database reads a geofence number of 0, and zone, device and
 * geofence numbers set separately are still there after the database is closed and reopened.
 */
package com.torvoto.db;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecordDBTest {

    @Test
    public void theZoneDeviceAndGeofenceCountersAdvanceSeparatelyAndPersist() {
        RecordDB recordDB = new RecordDB(RuntimeEnvironment.getApplication());
        recordDB.open();
        // The counter row exists from creation, so a fresh database reads 0 without any update.
        assertEquals(0, recordDB.getGeofenceNumber());
        recordDB.updateZone(3);
        recordDB.updateDevice(7);
        recordDB.updateGeofence(2);
        recordDB.close();

        // The values are read after a reopen, so they must have been written to the database.
        recordDB.open();
        assertEquals(3, recordDB.getZoneNumber());
        assertEquals(7, recordDB.getDeviceNumber());
        assertEquals(2, recordDB.getGeofenceNumber());
        recordDB.close();
    }
}
