/*
 * Tests ThermostatOptionDB and the ThermostatOption values it holds. The first test reads a
 * thermostat by name and finds a unit of -1 before anything is set. It then saves new settings and
 * compares a second read field by field. The second test works on an option in memory only: a
 * register read and a cloud reply each set its values, and a cloud reply that is not JSON changes
 * nothing.
 */
package com.torvoto.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valsaRia.Device.Thermostat.ThermostatOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThermostatOptionDBTest {

    @Test
    public void aNewThermostatHasNoUnitYetAndItsSavedOptionIsReadBack() {
        ThermostatOptionDB optionDB = new ThermostatOptionDB(RuntimeEnvironment.getApplication());
        optionDB.open();
        // An unknown name still yields an option object; its unit of -1 means no unit has been
        // chosen yet.
        ThermostatOption option = optionDB.getThermostatOptionBasedOnName("IGTST-1");
        assertEquals(-1, option.getUnit());

        option.setUnit(1);
        option.setTemp_mode(2);
        option.setSet_temp(22.5f);
        option.setCustom_mode("thermo_eco");
        option.getCustom_modes_set().setCustom_modes("thermo_eco", 2);
        // Exactly one row is updated.
        assertEquals(1, optionDB.updateThermostatOption(option));

        ThermostatOption read = optionDB.getThermostatOptionBasedOnName("IGTST-1");
        optionDB.close();
        assertEquals(option.getThermostat_id(), read.getThermostat_id());
        // Unit 1 reads back as Celsius.
        assertTrue(read.isUnitCelsius());
        assertEquals(2, read.getTemp_mode());
        assertEquals(22.5f, read.getSettingTemp(), 1e-6);
        // The value given to setSet_temp is read back through both getSettingTemp and
        // getSet_temp_heat.
        assertEquals(22.5f, read.getSet_temp_heat(), 1e-6);
        // The set point is split for display: 22.5 gives the whole part 22 and the fraction .5
        // followed by a degree sign.
        assertEquals("22", read.getSettingTempStr());
        assertEquals(".5°", read.getSettingTempFractionStr());
        assertEquals("thermo_eco", read.getCustom_mode());
        // The custom modes set is compared through its JSON, not as objects.
        assertEquals(option.getCustom_modes_set_json(), read.getCustom_modes_set_json());
    }

    @Test
    public void registerReadsUpdateTheOptionAndACloudErrorLeavesItAsItWas() {
        ThermostatOptionDB optionDB = new ThermostatOptionDB(RuntimeEnvironment.getApplication());
        optionDB.open();
        ThermostatOption option = optionDB.getThermostatOptionBasedOnName("IGTST-2");
        // The database is closed here; every update below changes only the in-memory option.
        optionDB.close();
        option.setUnit(1);

        // heating coil, cooling coil, mode, fan, room °C, room °F, set point (SMT-770 raw values)
        option.updateVal("read all register values", new String[]{"read setting temperature", "1", "0", "3", "1", "215", "707", "44"});
        assertTrue(option.getIsHeating());
        assertFalse(option.getIsCooling());
        assertEquals(3, option.getTemp_mode());
        assertFalse(option.isFanModeAuto());
        assertEquals(21.5f, option.getLast_temp(), 1e-6);
        assertEquals(22f, option.getSet_temp_manual(), 1e-6);

        // The cloud reply is JSON with a state list of address and value pairs: address 1 with
        // value 2 gives mode 2, and address 14 with value 40 gives a set point of 20.
        option.updateValCloud("read all register values", "{\"state\":[{\"addr\":1,\"val\":2},{\"addr\":14,\"val\":40}],\"created_at\":\"now\"}");
        assertEquals(2, option.getTemp_mode());
        assertEquals(20f, option.getSettingTemp(), 1e-6);

        // A reply that does not parse leaves mode and set point as the previous reply set them.
        option.updateValCloud("read all register values", "cloud error");
        assertEquals(2, option.getTemp_mode());
        assertEquals(20f, option.getSettingTemp(), 1e-6);
    }
}
