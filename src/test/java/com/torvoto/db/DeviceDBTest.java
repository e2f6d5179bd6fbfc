/*
 * Tests DeviceDB on the Robolectric application's database. addDevice stores a device in the given
 * zone with the given name and type, Alexa enabled and a description built from the name. A zone
 * row is stored first in each test because devices are kept under a zone. The tests check the zone
 * listing, renaming one channel by a key built at run time, and that createDevice's printed output
 * shows the name but not the password.
 */
package com.torvoto.db;

import static com.valsaRia.Device.ScreenTestSupport.storeZone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valsaRia.Device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceDBTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Passes 0 as the id argument and returns createDevice's result, which the tests use as the
     * row id; channel 1 is flagged 1, channels 2 to 5 are flagged 0.
     */
    private static long addDevice(DeviceDB deviceDB, Context context, int zoneId, String name, String type) {
        return deviceDB.createDevice(context, 0, zoneId, "make", name, type, "model", "Off", "AA:BB", "pw", 1,
                "desc " + name, "dealer", "Channel 1", 1, "Channel 2", 0, "Channel 3", 0, "Channel 4", 0, "Channel 5", 0, true);
    }

    @Test
    public void aZonesDeviceListHoldsItsDevicesButNotItsWeatherOrHub() {
        ZoneDB zoneDB = new ZoneDB(context);
        zoneDB.open();
        zoneDB.createZone(1, "Home", "here", 0, 0);
        zoneDB.close();

        DeviceDB deviceDB = new DeviceDB(context);
        deviceDB.open();
        long blindId = addDevice(deviceDB, context, 1, "BEC-T1", "Blind");
        addDevice(deviceDB, context, 1, "here", "Weather");
        addDevice(deviceDB, context, 1, "HUB-12", "Hub");
        // Of the three rows, the Weather and the Hub are left out, so only the blind comes back.
        List<Device> devices = deviceDB.getAllDevicesWithoutWeatherByZone(1);
        deviceDB.close();

        assertEquals(1, devices.size());
        Device blind = devices.get(0);
        // The device id read back equals the value createDevice returned, not the 0 that was
        // passed in.
        assertEquals(blindId, blind.getDeviceID());
        assertEquals("BEC-T1", blind.getName());
        assertEquals("desc BEC-T1", blind.getDescription());
        assertEquals(1, blind.getZoneID());
        assertTrue(blind.isIs_Alexa_enabled());
    }

    @Test
    public void aChannelIsRenamedByAKeyBuiltAtRunTime() {
        // Stores a zone first, as the devices table needs a zone row.
        storeZone();
        DeviceDB deviceDB = new DeviceDB(context);
        deviceDB.open();
        int id = (int) addDevice(deviceDB, context, 1, "BMC-T1", "Blind");
        int channel = 2;
        // The column is picked from this string, so switchBtnChannel2 renames channel 2 and sets
        // its flag to the 1 passed here.
        deviceDB.updateDeviceChannelName(id, 1, "Patio door", "switchBtnChannel" + channel);
        Device blind = deviceDB.getDevice(id);
        deviceDB.close();

        assertEquals("Patio door", blind.getChannel2_name());
        assertEquals(1, blind.getIsChannel2());
    }

    @Test
    public void aNewDevicesPasswordStaysOutOfTheLog() {
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        storeZone();
        DeviceDB deviceDB = new DeviceDB(context);
        deviceDB.open();
        // stdout is captured only around createDevice; autoflush sends each println straight into
        // the buffer.
        System.setOut(new PrintStream(log, true));
        try {
            addDevice(deviceDB, context, 1, "WB2-I0001", "Blind");
        } finally {
            // Restored in finally so that a failing createDevice does not leave System.out
            // redirected for later tests.
            System.setOut(out);
            deviceDB.close();
        }
        // The captured text is the failure message, so a failure shows what was printed.
        assertTrue(log.toString(), log.toString().contains("device_name=WB2-I0001"));
        // pw is the password addDevice passes; =pw would show up if it were printed as a key=value
        // field.
        assertFalse(log.toString().contains("=pw"));
    }
}
