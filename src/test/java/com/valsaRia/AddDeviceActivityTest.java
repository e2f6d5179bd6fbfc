/*
 * Fills AddDeviceActivity's name and address fields, clicks add and checks what was stored under
 * the zone. fill starts the screen with the zone as its Zone extra and runs the full lifecycle so
 * the fields exist. stored scans the zone's devices by name and returns the last match, or null.
 * An accepted entry is stored and finishes the screen; a refused one leaves the screen open and
 * stores nothing.
 */
package com.valsaRia;

import static com.valsaRia.Device.ScreenTestSupport.storeZone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.torvoto.db.DeviceDB;
import com.valsaRia.Device.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** "Manual set": a device whose name and address are typed in is stored under the zone. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceActivityTest {

    /**
     * Passed to the screen and stored in setUp; the stored device's zone id is checked against it.
     */
    private static final Zone ZONE = new Zone(2, "Cottage", "Muskoka", 45.0, -79.3);
    private final Application app = RuntimeEnvironment.getApplication();

    /** Devices are stored under a zone row (the table's foreign key), as the app always has one. */
    @Before
    public void setUp() {
        storeZone(ZONE);
    }

    private AddDeviceActivity fill(String name, String address) {
        // Putting a Zone in an Intent extra requires it to be Serializable or Parcelable.
        Intent intent = new Intent(app, AddDeviceActivity.class).putExtra("Zone", ZONE);
        AddDeviceActivity screen = Robolectric.buildActivity(AddDeviceActivity.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.deviceNameText)).setText(name);
        ((EditText) screen.findViewById(R.id.deviceAddressText)).setText(address);
        screen.findViewById(R.id.addDeviceButton).performClick();
        return screen;
    }

    private Device stored(String name) {
        DeviceDB db = new DeviceDB(app);
        db.open();
        Device found = null;
        // Keeps the last device with that name; stays null when none matches.
        for (Device d : db.getAllDevicesByZone(ZONE.getZoneID())) {
            if (d.getName().equals(name)) {
                found = d;
            }
        }
        db.close();
        return found;
    }

    @Test
    public void aDeviceAddedByHandIsStored() {
        // The address is typed in lower case.
        AddDeviceActivity screen = fill("FBM-0007", "a4:c1:38:00:06:07");
        Device d = stored("FBM-0007");
        assertEquals(ZONE.getZoneID(), d.getZoneID());
        // It is stored upper-cased.
        assertEquals("A4:C1:38:00:06:07", d.getDeviceAddress());
        // Only a name and an address were typed, so model and type are derived from the name.
        assertEquals("Firebug Series", d.getModel());
        assertEquals("Blind", d.getType());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anUnknownNameOrABadAddressIsNotStored() {
        // XYZ-0008 is refused even though its address is well formed.
        assertFalse(fill("XYZ-0008", "A4:C1:38:00:06:08").isFinishing());
        assertNull(stored("XYZ-0008"));
        // Here the name is accepted form, but the address has a four-digit group, so the entry is
        // refused.
        assertFalse(fill("HZN-0009", "A4:C1:38:0006:09").isFinishing());
        assertNull(stored("HZN-0009"));
    }
}
