package com.valsaRia;

import static com.valsaRia.Device.ScreenTestSupport.opened;
import static com.valsaRia.Device.ScreenTestSupport.signedInFromLauncher;
import static com.valsaRia.Device.ScreenTestSupport.storeZone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ServerURLs;
import com.amplifyframework.core.Amplify;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.standin.StandInServer;
import com.standin.ble.BleRadio;
import com.torvoto.db.DeviceDB;
import com.torvoto.db.GeoFenceDB;
import com.torvoto.db.RecordDB;
import com.valsaRia.Device.Device;
import com.valsaRia.Device.Thermostat.ThermostatActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;
import java.util.function.Supplier;

/** A device's geofences: opened from the thermostat, created on the map, listed, edited; a missing choice or empty field. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ZonesTest.AddressBook.class)
public class GeofenceTest {

    /**
     * Volatile because the handler may set it on a worker thread while the test thread reads it
     * after each test.
     */
    private static volatile Throwable crashed;
    private Context context;

    @Before
    public void setUp() throws Exception {
        crashed = null;
        // Replaces the default handler so that an exception on any thread is recorded and fails
        // the test.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashed = e);
        ServerURLs.base = StandInServer.start();
        context = RuntimeEnvironment.getApplication();
        // Location is granted by default, and the last test denies it again for itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The address book is static and shared across tests, so it is cleared before the two
        // places are added.
        ZonesTest.AddressBook.BOOK.clear();
        ZonesTest.AddressBook.add("1 Harbour St, Sydney", "Sydney", -33.8610, 151.2100);
        ZonesTest.AddressBook.add("10 Queen St W, Toronto", "Toronto", 43.6525, -79.3830);
    }

    @After
    public void noThreadCrashed() {
        // Shuts down the BLE radio if a test installed one, then signs out so the next test starts
        // with no one signed in.
        if (BleRadio.get() != null) BleRadio.get().shutdown();
        Amplify.Auth.signOut(() -> { }, e -> { }); // later tests start with no one signed in
        // Checked last, so the cleanup above has already run even when a thread crashed.
        assertNull(crashed);
    }

    /**
     * Polls up to 250 times. Each round idles the main looper for 50 ms of clock time, then sleeps
     * 20 ms of real time. It returns the first value that is neither null nor false, so a Boolean
     * supplier waits for true, and it throws if none arrives.
     */
    private static <T> T await(Supplier<T> value) {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            T v = value.get();
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        throw new AssertionError("timed out");
    }

    /** A device of a new zone, as the device screens hand it on. */
    private Device device(String name) {
        // Stores zone 1 in Toronto, then creates a device with ID 7 in that zone.
        storeZone(new Zone(1, "Cabin", "Toronto", 43.6525, -79.3830));
        DeviceDB deviceDB = new DeviceDB(context);
        deviceDB.open();
        long id = deviceDB.createDevice(context, 7, 1, "HeatnGlo", name, "Blind MultiChannel", "", "Off", "Unknown", "",
                0, name, "dealer", "Channel 1", 0, "Channel 2", 0, "Channel 3", 0, "Channel 4", 0, "Channel 5", 0, false);
        // The device is reloaded by the row ID that createDevice returned, cast to int.
        Device device = deviceDB.getDevice((int) id);
        deviceDB.close();
        RecordDB records = new RecordDB(context);
        records.open();
        // Sets the device counter to 7, which the first test checks is unchanged after a geofence
        // is saved.
        records.updateDevice(7);
        records.close();
        return device;
    }

    private List<GeoFence> geofences(Device device) {
        GeoFenceDB db = new GeoFenceDB(context);
        db.open();
        List<GeoFence> all = db.getAllGeofences(device.getDeviceID());
        db.close();
        return all;
    }

    private GeofenceCreationActivity open(Device device, GeoFence geoFence) {
        Intent intent = new Intent(context, GeofenceCreationActivity.class).putExtra("selected_dev", device);
        // The device always goes in as selected_dev. A GeoFence extra is added only when an
        // existing geofence is edited.
        if (geoFence != null) intent.putExtra("GeoFence", geoFence);
        GeofenceCreationActivity screen = Robolectric.buildActivity(GeofenceCreationActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle(); // the map is ready and the location client connected
        return screen;
    }

    private static LatLng camera(GeofenceCreationActivity screen) {
        // Reads the map camera's current target, which the tests compare with the place the lookup
        // returned.
        return screen.googleMap.getCameraPosition().target;
    }

    @Test
    public void aGeofenceIsPlacedOnTheMapAndSavedWithItsOptions() {
        // The phone is placed in Sydney before the form opens, so the my-location button finds it
        // there.
        ZonesTest.phoneIsAt(-33.8610, 151.2100);
        Device blind = device("BND-M0001");
        GeofenceCreationActivity screen = open(blind, null);
        // The channel section shows for this device, whose name begins with the BND-M prefix.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.geofenceRelatative).getVisibility());

        // The map's my-location button: the lookup names the place, the camera goes there.
        MapFragment map = (MapFragment) screen.getFragmentManager().findFragmentById(R.id.map);
        // The button is found by its tag inside the map fragment's view.
        map.getView().findViewWithTag("GoogleMapMyLocationButton").performClick();
        await(() -> "Sydney".equals(screen.location));
        assertEquals(-33.8610, camera(screen).latitude, 1e-6);

        ((EditText) screen.findViewById(R.id.geofenceDeviceChannel)).setText("Channel 2");
        ((CheckBox) screen.findViewById(R.id.openCheckBox)).setChecked(true);
        ((RadioButton) screen.findViewById(R.id.uponEntryRadio)).setChecked(true);
        ((EditText) screen.findViewById(R.id.openMile)).setText("2");
        ((CheckBox) screen.findViewById(R.id.closeCheckBox)).setChecked(true);
        ((RadioButton) screen.findViewById(R.id.closeUponExitRadio)).setChecked(true);
        ((EditText) screen.findViewById(R.id.closeMile)).setText("3");
        screen.findViewById(R.id.saveBtn).performClick();

        // get(0) reads the first row stored for the device.
        GeoFence saved = geofences(blind).get(0);
        assertEquals("Channel 2", saved.getName());
        // The open and close checkboxes are stored as 1, the radio choices as their labels, and
        // the typed miles as integers.
        assertEquals(1, saved.getIsGeofenceOpen());
        assertEquals("Upon Entry", saved.getGeofenceOpenUponEntry());
        assertEquals(2, saved.getGeofenceOpenMile());
        assertEquals(1, saved.getIsGeofenceClose());
        assertEquals("Upon Exit", saved.getGeofenceCloseUponEntry());
        assertEquals(3, saved.getGeofenceCloseMile());
        assertEquals("Sydney", saved.getLocation());
        assertEquals(-33.8610, saved.getLatitude(), 1e-6);
        assertEquals(151.2100, saved.getLongitude(), 1e-6);
        // The geofence counter advances, the device counter stays.
        RecordDB records = new RecordDB(context);
        records.open();
        assertEquals(1, records.getGeofenceNumber());
        assertEquals(7, records.getDeviceNumber());
        records.close();
        Intent next = shadowOf(screen).getNextStartedActivity();
        // After the save, the form starts the list screen for the same device.
        assertEquals(GeoFenceActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(blind.getDeviceID(), ((Device) next.getSerializableExtra("selected_dev")).getDeviceID());
    }

    @Test
    public void aTypedAddressMovesTheGeofence() {
        Device blind = device("BND-M0001");
        GeofenceCreationActivity screen = open(blind, null);
        EditText address = screen.findViewById(R.id.fullAddressValue);
        address.setText("10 Queen St W, Toronto");
        // The DONE editor action on the address field starts the lookup, and the test waits for
        // screen.location to change.
        address.onEditorAction(EditorInfo.IME_ACTION_DONE);
        await(() -> "Toronto".equals(screen.location));
        assertEquals(43.6525, camera(screen).latitude, 1e-6);
        // The camera target is saved as the geofence position, together with the place name from
        // the lookup.
        screen.findViewById(R.id.saveBtn).performClick();

        GeoFence saved = geofences(blind).get(0);
        assertEquals(43.6525, saved.getLatitude(), 1e-6);
        assertEquals(-79.3830, saved.getLongitude(), 1e-6);
        assertEquals("Toronto", saved.getLocation());
    }

    @Test
    public void theThermostatsGeofenceButtonListsItsGeofencesAndAnEditKeepsThePosition() throws Exception {
        BleRadio.install(RuntimeEnvironment.getApplication()); // the phone's Bluetooth; the thermostat is out of its reach
        ZonesTest.phoneIsAt(-33.8610, 151.2100);
        // An address containing System.nanoTime keeps this account distinct from any earlier one.
        ZonesActivity zones = signedInFromLauncher("geo" + System.nanoTime() + "@mail.example", "Right#123");
        zones = ZonesTest.addZone(zones, "Cottage", "10 Queen St W, Toronto", "Toronto");
        // Adds a zone through the ZonesTest helpers, then opens the thermostat added to the first
        // zone.
        ThermostatActivity thermostat = ZonesTest.addedThermostat(ZonesTest.openZone(zones, 0));
        thermostat.findViewById(R.id.thermostat_ib_geofence).performClick();
        GeoFenceActivity list = opened(thermostat, GeoFenceActivity.class);
        Device device = (Device) list.getIntent().getSerializableExtra("selected_dev");
        // The list receives the thermostat TST-0001 as its device.
        assertEquals("TST-0001", device.getName());

        // The add button: the form, placed at the phone's position, saved with an open distance.
        list.findViewById(R.id.addNewGeofence).performClick();
        GeofenceCreationActivity form = opened(list, GeofenceCreationActivity.class);
        // The form starts at the phone's Sydney position because no address was typed.
        await(() -> "Sydney".equals(form.location));
        ((CheckBox) form.findViewById(R.id.openCheckBox)).setChecked(true);
        ((RadioButton) form.findViewById(R.id.uponEntryRadio)).setChecked(true);
        ((EditText) form.findViewById(R.id.openMile)).setText("2");
        form.findViewById(R.id.saveBtn).performClick();

        // Saving opens a new list screen, whose first row shows the saved geofence.
        list = opened(form, GeoFenceActivity.class);
        ListView rows = list.findViewById(R.id.geofenceList);
        View row = rows.getChildAt(0);
        // No channel name was typed, so the row's name is "default".
        assertEquals("default", ((TextView) row.findViewById(R.id.geofenceName)).getText().toString());
        assertEquals("Sydney", ((TextView) row.findViewById(R.id.geofenceLocation)).getText().toString());

        // A tap on the row opens it for editing; a new distance keeps the direction and position.
        rows.performItemClick(row, 0, 0);
        GeofenceCreationActivity edit = opened(list, GeofenceCreationActivity.class);
        assertEquals("Edit GeoFence", ((TextView) edit.findViewById(R.id.headerTitle)).getText().toString());
        // The edit form opens with the saved direction, Upon Entry, already checked.
        assertEquals(R.id.uponEntryRadio, ((RadioGroup) edit.findViewById(R.id.openUponRadio)).getCheckedRadioButtonId());
        ((EditText) edit.findViewById(R.id.openMile)).setText("5");
        edit.findViewById(R.id.saveBtn).performClick();

        // The edit updates the same row, so the device still has exactly one geofence.
        List<GeoFence> saved = geofences(device);
        assertEquals(1, saved.size());
        assertEquals(5, saved.get(0).getGeofenceOpenMile());
        assertEquals("Upon Entry", saved.get(0).getGeofenceOpenUponEntry());
        assertEquals("Sydney", saved.get(0).getLocation());
        assertEquals(-33.8610, saved.get(0).getLatitude(), 1e-6);
        assertEquals(151.2100, saved.get(0).getLongitude(), 1e-6);
    }

    @Test
    public void aMissingChoiceOrEmptyFieldKeepsThePreviousValue() {
        Device fan = device("Fan"); // a name shorter than the "BND-M" prefix
        GeofenceCreationActivity screen = open(fan, null);
        // GONE here, because the device name does not begin with the prefix.
        assertEquals(View.GONE, screen.findViewById(R.id.geofenceRelatative).getVisibility());
        ((CheckBox) screen.findViewById(R.id.openCheckBox)).setChecked(true);
        screen.findViewById(R.id.saveBtn).performClick(); // no direction chosen, no miles typed

        // With no direction chosen and no miles typed, open is still stored as 1, the direction as
        // null and the miles as 0.
        GeoFence saved = geofences(fan).get(0);
        assertEquals("default", saved.getName());
        assertEquals(1, saved.getIsGeofenceOpen());
        assertNull(saved.getGeofenceOpenUponEntry());
        assertEquals(0, saved.getGeofenceOpenMile());

        // It opens for editing with no direction chosen.
        GeofenceCreationActivity edit = open(fan, saved);
        // A null stored direction leaves the radio group unchecked, which reads as -1.
        assertEquals(-1, ((RadioGroup) edit.findViewById(R.id.openUponRadio)).getCheckedRadioButtonId());
    }

    @Test
    public void aSavedFormClosesAndTheMyLocationButtonMovesAnEditedGeofenceToThePhone() {
        ZonesTest.phoneIsAt(43.6525, -79.3830);
        Device blind = device("BND-M0001");
        GeofenceCreationActivity form = open(blind, null);
        // The new geofence is first saved at the phone's Toronto position.
        await(() -> "Toronto".equals(form.location));
        form.findViewById(R.id.saveBtn).performClick();
        assertTrue(form.isFinishing()); // its databases are closed: it is not returned to

        // The phone moves to Sydney before the edit opens, so the my-location button finds the new
        // position.
        ZonesTest.phoneIsAt(-33.8610, 151.2100);
        GeofenceCreationActivity edit = open(blind, geofences(blind).get(0));
        MapFragment map = (MapFragment) edit.getFragmentManager().findFragmentById(R.id.map);
        map.getView().findViewWithTag("GoogleMapMyLocationButton").performClick();
        await(() -> "Sydney".equals(edit.location));
        edit.findViewById(R.id.saveBtn).performClick();

        // The edit replaced Toronto's name and coordinates with Sydney's.
        GeoFence saved = geofences(blind).get(0);
        assertEquals("Sydney", saved.getLocation());
        assertEquals(-33.8610, saved.getLatitude(), 1e-6);
        assertEquals(151.2100, saved.getLongitude(), 1e-6);
    }

    @Test
    public void aFormOpenedWithoutLocationPermissionAsksForItAndTakesATypedAddress() {
        // With location denied before the form opens, the form requests ACCESS_FINE_LOCATION.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Device blind = device("BND-M0001");
        GeofenceCreationActivity screen = open(blind, null);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        EditText address = screen.findViewById(R.id.fullAddressValue);
        address.setText("10 Queen St W, Toronto");
        address.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The typed address still places the geofence without location access.
        await(() -> "Toronto".equals(screen.location));
        screen.findViewById(R.id.saveBtn).performClick();
        assertEquals(43.6525, geofences(blind).get(0).getLatitude(), 1e-6);
    }
}
