/*
 * Stores one device per advertised name through DeviceDB, reads the zone's rows back and checks
 * which Device class each row is loaded as. It also checks that Device.decideTypeByName and
 * decideBattTypeByName pick the narrower of two overlapping name prefixes.
 */
package com.valsaRia.Device;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.torvoto.db.DeviceDB;
import com.valsaRia.Device.Blind.Blind;
import com.valsaRia.Device.Blind.BlindMKT;
import com.valsaRia.Device.Blind.BlindMultiChannel;
import com.valsaRia.Device.Blind.BlindWB2;
import com.valsaRia.Device.Thermostat.Thermostat;
import com.valsaRia.Zone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/** A device stored under the type its advertised name gives comes back from DeviceDB as its class. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTypeTest {

    /**
     * Robolectric gives each test a fresh application, so the databases opened through this
     * context start empty for every test.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void eachStoredDeviceLoadsAsTheClassItsNameDecides() {
        // Holds one name for each class asserted below except the MKT blind, which is stored
        // separately with its type given explicitly.
        String[] names = {"HZN-0001", "HZN-Z001", "H&G-1", "TST-01", "HUB-G123456", "BEC-D001", "BEC-A001", "WB2-X01"};
        // The zone row must exist before any device row that refers to zone 1 is created.
        ScreenTestSupport.storeZone(new Zone(1, "Home", "here", 0, 0));
        DeviceDB deviceDB = new DeviceDB(context);
        deviceDB.open();
        for (String name : names) {
            // Each row's type string is whatever decideTypeByName returns for that name, so the
            // loaded class depends on the name alone.
            deviceDB.createDevice(context, 0, 1, "make", name, Device.decideTypeByName(name), "model", "Off",
                    "A4:C1:38:00:00:01", "pw", 1, "desc", "dealer", "", 0, "", 0, "", 0, "", 0, "", 0, false);
        }
        // This row bypasses decideTypeByName and passes a fixed type and model, so BlindMKT is
        // chosen from those stored values rather than from the name.
        deviceDB.createDevice(context, 0, 1, "make", "MKT-01", "Mertik", "Mertik Series", "Off",
                "A4:C1:38:00:00:02", "pw", 1, "desc", "dealer", "", 0, "", 0, "", 0, "", 0, "", 0, false);
        // Keyed by name because the order in which getAllDevicesByZone returns rows is not relied
        // on; every name here is distinct, so no entry is overwritten.
        Map<String, Device> byName = new HashMap<>();
        for (Device d : deviceDB.getAllDevicesByZone(1)) {
            byName.put(d.getName(), d);
        }
        deviceDB.close();

        assertEquals(Toggle.class, byName.get("HZN-0001").getClass());
        assertEquals(ToggleMomentary.class, byName.get("HZN-Z001").getClass());
        assertEquals(LogFire.class, byName.get("H&G-1").getClass());
        assertEquals(Thermostat.class, byName.get("TST-01").getClass());
        assertEquals(WifiController.class, byName.get("HUB-G123456").getClass());
        assertEquals(BlindMultiChannel.class, byName.get("BEC-D001").getClass());
        assertEquals(Blind.class, byName.get("BEC-A001").getClass());
        assertEquals(BlindWB2.class, byName.get("WB2-X01").getClass());
        assertEquals(BlindMKT.class, byName.get("MKT-01").getClass());
        // the channel count comes from the model's name (a BEC-D remote has 4 channels)
        assertEquals(4, ((BlindMultiChannel) byName.get("BEC-D001")).getChannel_num());
    }

    @Test
    public void theNarrowerNamePatternWins() {
        // "HZN-Z001" also starts with "HZN-", so the Z-prefixed case has to be tested before the
        // general one or it would come back as plain Toggle.
        assertEquals("Toggle Momentary", Device.decideTypeByName("HZN-Z001"));
        assertEquals("Toggle", Device.decideTypeByName("HZN-0001"));
        assertEquals("A CR 2032 COIN CELL BATTERY", Device.decideBattTypeByName("BEC-U001"));
        assertEquals("A CR 2430 COIN CELL BATTERY", Device.decideBattTypeByName("BEC-A001"));
    }
}
