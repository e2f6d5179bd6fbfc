/*
 * Checks CloudChecking against StandInServer. setUp points ServerURLs.base at the started server,
 * builds the zone screen and stores zone 1 so that devices can be created under it. Each test
 * stores one Log Fire through logFire and runs CloudChecking on the returned list. It blocks on
 * the task's result, then reads the device's state and burner level back from the databases
 * through stateAndBurner.
 */
package com.torvoto.asynctask;

import static com.valsaRia.Device.ScreenTestSupport.storeZone;
import static org.junit.Assert.assertEquals;

import com.ServerURLs;
import com.standin.StandInServer;
import com.torvoto.db.DeviceDB;
import com.torvoto.db.LogFireDB;
import com.valsaRia.Device.Device;
import com.valsaRia.ZoneContentsActivity;
import com.valsaRia.Zone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.TimeUnit;

/** The zone screen's cloud check: a Log Fire takes the power state and burner level its cloud file reports. */
@RunWith(RobolectricTestRunner.class)
public class CloudCheckingTest {
    private ZoneContentsActivity zoneScreen;
    private DeviceDB deviceDB;
    private LogFireDB logFireDB;

    @Before
    public void setUp() throws Exception {
        // Done before the screen and the task exist; the test with a stored cloud state depends on
        // the task reaching this server.
        ServerURLs.base = StandInServer.start();
        // get() without setup() leaves the lifecycle unrun; the activity serves only as the
        // Context for the databases and the task.
        zoneScreen = Robolectric.buildActivity(ZoneContentsActivity.class).get();
        deviceDB = new DeviceDB(zoneScreen);
        logFireDB = new LogFireDB(zoneScreen);
        storeZone(new Zone(1, "Home", "here", 0, 0));
    }

    private List<Device> logFire(int id, String make) {
        deviceDB.open();
        // The device is stored as Off, the value the no-cloud-file test expects to survive the
        // task.
        deviceDB.createDevice(zoneScreen, id, 1, make, "H&G-" + id, "Log Fire", "model", "Off", "AA:BB:CC:DD:EE:0" + id,
                "pw", 0, "desc", "dealer", "Channel 1", 0, "Channel 2", 0, "Channel 3", 0, "Channel 4", 0,
                "Channel 5", 0, false);
        // The helper stores a single device, so this list holds just that Log Fire, in the form
        // the task takes.
        List<Device> devices = deviceDB.getAllDevicesWithoutWeatherByZone(1);
        deviceDB.close();
        return devices;
    }

    private String[] stateAndBurner(int id) {
        deviceDB.open();
        logFireDB.open();
        // Both values are read from freshly opened handles, so the asserts see what the task wrote
        // to the database rather than the Device objects in the list.
        String[] r = {deviceDB.getDevice(id).getState(), String.valueOf(logFireDB.getDevice(id).getBurnerLevel())};
        logFireDB.close();
        deviceDB.close();
        return r;
    }

    @Test
    public void takesThePowerStateAndBurnerLevelFromTheDeviceCloud() throws Exception {
        List<Device> devices = logFire(1, "LF 7");
        StandInServer.putDeviceState("LF 7", "PWOYESBLV005");

        // The timed get waits for the background work and turns a hang into a TimeoutException
        // instead of a stuck test.
        new CloudChecking(zoneScreen).execute(devices).get(10, TimeUnit.SECONDS);

        assertEquals("On", stateAndBurner(1)[0]);
        assertEquals("5", stateAndBurner(1)[1]);
    }

    @Test
    public void aDeviceWithNoCloudFileKeepsItsState() throws Exception {
        // the zone's first device: the database gives it id 1, and createDevice gives its Log Fire row the same id
        List<Device> devices = logFire(1, "LF-unknown");

        new CloudChecking(zoneScreen).execute(devices).get(10, TimeUnit.SECONDS);

        assertEquals("Off", stateAndBurner(1)[0]);
        // Nothing in this test sets the burner level, so 20 is the level the Log Fire row has
        // straight after createDevice.
        assertEquals("20", stateAndBurner(1)[1]);
    }
}
