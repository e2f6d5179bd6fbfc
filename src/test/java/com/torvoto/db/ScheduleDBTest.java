/*
 * Saves two schedules under one device name on channels 0 and 1, edits the first one's time, then
 * reads back channel 0 only. The read-back unit must carry the saved id, the edited hour and
 * minute, both chosen days and both operation strings.
 */
package com.torvoto.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valsaRia.Schedule.ScheduleUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ScheduleDBTest {

    @Test
    public void aSavedAndEditedScheduleIsReadBackForItsDeviceChannelOnly() {
        ScheduleDB scheduleDB = new ScheduleDB(RuntimeEnvironment.getApplication());
        scheduleDB.open();
        ScheduleUnit heat = new ScheduleUnit("IGTST-1", 0, 6, 30);
        heat.setOption_bit("isMonday", true);
        heat.setOption_bit("isFriday", true);
        heat.setOperation("HEAT");
        heat.setOperation2("21°");
        // The returned id is later compared with the id of the unit read back.
        long id = scheduleDB.createSchedule(heat);
        scheduleDB.createSchedule(new ScheduleUnit("IGTST-1", 1, 7, 0));

        heat.setHourOfDay(6);
        heat.setMinute(45);
        // updateSchedule returns the number of rows changed: exactly one.
        assertEquals(1, scheduleDB.updateSchedule(heat));

        // The channel 1 schedule is filtered out, so only the edited one comes back.
        ArrayList<ScheduleUnit> read = scheduleDB.getAllSchedulesByDevice("IGTST-1", 0);
        scheduleDB.close();

        assertEquals(1, read.size());
        ScheduleUnit unit = read.get(0);
        assertEquals(id, unit.getSchedule_id());
        assertEquals(6, unit.getHourOfDay());
        assertEquals(45, unit.getMinute());
        assertTrue(unit.getOption_bit("isMonday") && unit.getOption_bit("isFriday"));
        assertEquals(2, unit.getScheduleUnitMinuteList().size());
        assertEquals("HEAT", unit.getOperation());
        // The degree sign survives the round trip through the database.
        assertEquals("21°", unit.getOperation2());
    }
}
