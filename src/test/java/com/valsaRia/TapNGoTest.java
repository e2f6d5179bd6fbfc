/*
 * Robolectric tests of TapNGoActivity's BLE scan and of the add screens it leads to.
 * BleRadio.install gives the app a radio whose Hm10Device entries and signal strengths the tests
 * set. Each test starts with location permission granted and ZONE stored, and shuts the radio down
 * afterwards. A near device that is not yet stored makes the scan start BleTapAddDevice, or
 * BleTapAddDeviceSpecial for a WB2-I name. The add screen then writes the device under the zone in
 * DeviceDB and raises RecordDB's device counter. Other tests cover far and already-added devices,
 * a scan restart on resume, and a permission granted after an earlier refusal.
 */
package com.valsaRia;

import static com.valsaRia.Device.ScreenTestSupport.storeZone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.standin.ble.BleRadio;
import com.standin.ble.Hm10Device;
import com.torvoto.db.DeviceDB;
import com.torvoto.db.RecordDB;
import com.valsaRia.Device.Device;
import com.valsaRia.Kotlin.TapNGoActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** TapNGo finds a device held near the phone; the add screens store it under the zone. */
@RunWith(RobolectricTestRunner.class)
public class TapNGoTest {

    private static final Zone ZONE = new Zone(1, "Home", "Toronto", 43.65, -79.38);
    private final Application app = RuntimeEnvironment.getApplication();
    private BleRadio radio;

    @Before
    public void setUp() {
        // Granted first so that a permission request does not hold up the scan; the last test
        // takes it back.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        radio = BleRadio.install(app);
        // ZONE is in the database before any screen opens, so devices saved under its id can be
        // read back.
        storeZone(ZONE);
    }

    @After
    public void tearDown() {
        // @After runs even when a test fails, so the radio is always shut down.
        radio.shutdown();
    }

    /** Runs the main looper (its clock moving on) until the condition holds. */
    private static void waitFor(BooleanSupplier condition) {
        // Bounded by wall time, 20 s, rather than a round count. Each round moves the looper clock
        // 10 ms so delayed posts fire, then sleeps 5 ms so other threads can work. The assert
        // fails with "timed out" once the bound passes.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private ActivityController<TapNGoActivity> openTapNGo() {
        Intent intent = new Intent(app, TapNGoActivity.class).putExtra("Zone", ZONE);
        return Robolectric.buildActivity(TapNGoActivity.class, intent).setup();
    }

    /**
     * Goes through all of ZONE's devices and keeps the last one whose name matches; returns null
     * if none does.
     */
    private Device stored(String name) {
        DeviceDB db = new DeviceDB(app);
        db.open();
        Device found = null;
        for (Device d : db.getAllDevicesByZone(ZONE.getZoneID())) {
            if (d.getName().equals(name)) {
                found = d;
            }
        }
        db.close();
        return found;
    }

    /**
     * Read before and after an add, so the test can check that the counter grows by exactly one.
     */
    private int deviceCounter() {
        RecordDB db = new RecordDB(app);
        db.open();
        int n = db.getDeviceNumber();
        db.close();
        return n;
    }

    @Test
    public void aNearDeviceIsAddedWithItsModelUnderTheZone() {
        // A signal of -50 is strong enough to be taken.
        radio.add(new Hm10Device("S44-0001", "A4:C1:38:00:06:01")).setRssi(-50);
        TapNGoActivity scan = openTapNGo().get();
        // peek leaves the intent queued, so the next line can take it.
        waitFor(() -> shadowOf(scan).peekNextStartedActivity() != null);
        Intent found = shadowOf(scan).getNextStartedActivity();
        assertEquals(BleTapAddDevice.class.getName(), found.getComponent().getClassName());
        assertEquals("A4:C1:38:00:06:01", found.getStringExtra("DeviceAddress"));

        int counter = deviceCounter();
        // Built from the very intent the scan started, so the "DeviceAddress" extra reaches the
        // add screen.
        BleTapAddDevice add = Robolectric.buildActivity(BleTapAddDevice.class, found).setup().get();
        assertEquals("S44 Series", ((TextView) add.findViewById(R.id.deviceModel)).getText().toString());
        ((EditText) add.findViewById(R.id.deviceDescription)).setText("Living room");
        add.findViewById(R.id.addDeviceButton).performClick();

        Device d = stored("S44-0001");
        assertEquals(ZONE.getZoneID(), d.getZoneID());
        assertEquals("S44 Series", d.getModel());
        assertEquals("Blind", d.getType());
        assertEquals("A4:C1:38:00:06:01", d.getDeviceAddress());
        assertEquals("Living room", d.getDescription());
        // The add must raise the device counter by exactly one.
        assertEquals(counter + 1, deviceCounter());
        // After saving, the add screen goes on to the zone's contents.
        assertEquals(ZoneContentsActivity.class.getName(),
                shadowOf(add).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void farAndAlreadyAddedDevicesAreSkippedAndAWb2IGoesToTheSpecialScreen() {
        // S44-0002 is saved before the scan, so it is skipped even at a strong -40 because it is
        // already added. S23-0003 at -75 is skipped as too weak.
        BleTapAddDevice.saveDevice(app, ZONE, "S44-0002", "A4:C1:38:00:06:02", "S44 Series", "Kitchen");
        radio.add(new Hm10Device("S44-0002", "A4:C1:38:00:06:02")).setRssi(-40);
        radio.add(new Hm10Device("S23-0003", "A4:C1:38:00:06:03")).setRssi(-75);
        TapNGoActivity scan = openTapNGo().get();
        // Lets 600 ms of wall time pass with the looper running; in that time neither device may
        // start a screen, and the discovering view must be gone.
        long until = System.currentTimeMillis() + 600;
        waitFor(() -> System.currentTimeMillis() > until);
        assertNull(shadowOf(scan).peekNextStartedActivity());
        assertEquals(View.GONE, scan.findViewById(R.id.discovering).getVisibility());

        // A device added mid-scan is still found. Its WB2-I name leads to the special add screen,
        // with the name passed as "DeviceName".
        radio.add(new Hm10Device("WB2-I0004", "A4:C1:38:00:06:04")).setRssi(-55);
        waitFor(() -> shadowOf(scan).peekNextStartedActivity() != null);
        Intent found = shadowOf(scan).getNextStartedActivity();
        assertEquals(BleTapAddDeviceSpecial.class.getName(), found.getComponent().getClassName());
        assertEquals("WB2-I0004", found.getStringExtra("DeviceName"));
    }

    @Test
    public void theScanStartsAgainWhenTheScreenComesBack() {
        // No setRssi is called here, and the device is still taken.
        Hm10Device first = radio.add(new Hm10Device("S42-0005", "A4:C1:38:00:06:05"));
        ActivityController<TapNGoActivity> controller = openTapNGo();
        TapNGoActivity scan = controller.get();
        waitFor(() -> shadowOf(scan).peekNextStartedActivity() != null);
        // Removes the first start from the queue, so the next wait sees only a new one.
        shadowOf(scan).getNextStartedActivity();

        // With the devices swapped, only a scan run again after resume can report S42-0006.
        radio.remove(first);
        radio.add(new Hm10Device("S42-0006", "A4:C1:38:00:06:06"));
        controller.pause().resume();
        // Right after resume the discovering view is GONE, yet the wait below still finds the new
        // device.
        assertEquals(View.GONE, scan.findViewById(R.id.discovering).getVisibility());
        waitFor(() -> shadowOf(scan).peekNextStartedActivity() != null);
        Intent found = shadowOf(scan).getNextStartedActivity();
        assertNotNull(found);
        assertEquals("S42-0006", found.getStringExtra("DeviceName"));
    }

    @Test
    public void afterAnEarlierRefusalThePermissionIsAskedForAgainAndTheScanStartsOnceGranted() {
        // A denied permission with the rationale flag set is the state left after an earlier
        // refusal.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        radio.add(new Hm10Device("S44-0007", "A4:C1:38:00:06:07")).setRssi(-50);
        TapNGoActivity scan = openTapNGo().get();
        // Opening the screen must request fine location.
        ShadowActivity.PermissionsRequest asked = shadowOf(scan).getLastRequestedPermission();
        assertNotNull(asked);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);

        // The user allows it this time (the system's permission screen closes).
        shadowOf(scan).clearNextStartedActivities();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The recorded request is answered by hand with its own code and a granted result. The
        // grant above also makes later permission checks pass, and the scan then finds S44-0007.
        scan.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> shadowOf(scan).peekNextStartedActivity() != null);
        assertEquals("S44-0007", shadowOf(scan).getNextStartedActivity().getStringExtra("DeviceName"));
    }
}
