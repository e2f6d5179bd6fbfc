/*
 * Robolectric tests of zones: creating one from a typed or looked-up address, listing and editing
 * it, deleting it with its devices, and opening its device grid. In the grid, tiles show BLE or
 * cloud reach, and a tap drives a toggle over BLE or opens a thermostat screen. The AddressBook
 * shadow answers every Geocoder call from one shared map keyed by address line, and phoneIsAt
 * feeds a GPS fix to the LocationManager shadow. Each test starts StandInServer, grants location,
 * and records any uncaught exception from another thread so that noThreadCrashed can fail the test
 * afterwards. Zones and devices are either made through the screens or written straight into
 * ZoneDB, DeviceDB and RecordDB by zoneWith.
 */
package com.valsaRia;

import static com.valsaRia.Device.ScreenTestSupport.opened;
import static com.valsaRia.Device.ScreenTestSupport.signedInFromLauncher;
import static com.valsaRia.Device.ScreenTestSupport.waitWithClock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ServerURLs;
import com.amplifyframework.core.Amplify;
import com.daimajia.swipe.SwipeLayout;
import com.google.android.gms.maps.MapFragment;
import com.standin.StandInServer;
import com.standin.ble.BleRadio;
import com.standin.ble.Hm10Device;
import com.torvoto.db.DeviceDB;
import com.torvoto.db.RecordDB;
import com.torvoto.db.ZoneDB;
import com.valsaRia.Device.Device;
import com.valsaRia.Device.Thermostat.ThermostatActivity;
import com.valsaRia.Kotlin.TapNGoActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

/** Zones: created, listed, edited, opened (device tiles, tile taps) and deleted. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ZonesTest.AddressBook.class)
public class ZonesTest {

    /**
     * The platform geocoder for these tests: a small address book (Robolectric's own shadow keeps
     * its answers per Geocoder instance, and the code makes a new one for each lookup).
     */
    @Implements(Geocoder.class)
    public static class AddressBook {
        /**
         * Static, so every Geocoder instance shares it. setUp clears it, so entries never carry
         * over from one test to the next.
         */
        static final Map<String, Address> BOOK = new HashMap<>();

        /**
         * Stores the address under its exact address line and replaces any earlier entry with the
         * same line.
         */
        static Address add(String line, String locality, double lat, double lon) {
            Address a = new Address(Locale.getDefault());
            a.setAddressLine(0, line);
            a.setLocality(locality);
            a.setLatitude(lat);
            a.setLongitude(lon);
            BOOK.put(line, a);
            return a;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            // Exact key match only: any other text, even with different case or spacing, gives an
            // empty list. max is ignored, and at most one address comes back.
            List<Address> found = new ArrayList<>();
            if (BOOK.containsKey(name)) found.add(BOOK.get(name));
            return found;
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            // Returns every entry within 1e-4 degrees in both latitude and longitude, about 11 m
            // north to south. For example, a fix at -33.8610, 151.2100 finds the Sydney entry. max
            // is ignored.
            List<Address> found = new ArrayList<>();
            for (Address a : BOOK.values()) {
                if (Math.abs(a.getLatitude() - lat) < 1e-4 && Math.abs(a.getLongitude() - lon) < 1e-4) found.add(a);
            }
            return found;
        }
    }

    private static volatile Throwable crashed;
    private Context context;

    @Before
    public void setUp() throws Exception {
        crashed = null;
        // This handler covers every thread in the JVM, so an exception on a lookup or scan thread
        // is caught here and not lost.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashed = e);
        ServerURLs.base = StandInServer.start();
        context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AddressBook.BOOK.clear();
        // Only these two lines resolve. A fix at Sydney's coordinates reverse-resolves to the
        // locality "Sydney".
        AddressBook.add("1 Harbour St, Sydney", "Sydney", -33.8610, 151.2100);
        AddressBook.add("10 Queen St W, Toronto", "Toronto", 43.6525, -79.3830);
    }

    @After
    public void noThreadCrashed() {
        if (BleRadio.get() != null) BleRadio.get().shutdown();
        // Both callbacks are empty, so a failed sign-out is ignored.
        Amplify.Auth.signOut(() -> { }, e -> { }); // later tests start with no one signed in
        // Checked after cleanup, so a background crash fails the test even when all its asserts
        // passed.
        assertNull(crashed);
    }

    /** Runs the main looper until the value is there (lookups and scans run on their own threads). */
    private static <T> T await(Supplier<T> value) {
        // Up to 300 rounds of 50 ms looper time plus a 20 ms sleep. Returns the first value that
        // is neither null nor Boolean.FALSE, so a Boolean condition waits until true and a lookup
        // waits until non-null; after that it throws "timed out".
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            T v = value.get();
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        throw new AssertionError("timed out");
    }

    /**
     * The fix is timestamped now and handed to the LocationManager shadow through
     * simulateLocation.
     */
    static void phoneIsAt(double lat, double lon) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lon);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
    }

    private List<Zone> zones() {
        ZoneDB db = new ZoneDB(context);
        db.open();
        List<Zone> all = db.getAllZones();
        db.close();
        return all;
    }

    private Zone zoneWith(String name, Object[]... devices) {
        RecordDB records = new RecordDB(context);
        records.open();
        // The zone id is the next value of RecordDB's zone counter. The counter is written back
        // after the zone is created, so a later zone gets a new id.
        int zoneId = records.getZoneNumber() + 1;
        ZoneDB zoneDB = new ZoneDB(context);
        zoneDB.open();
        // These coordinates equal the Toronto book entry, so a reverse lookup of this zone finds
        // "Toronto".
        Zone zone = zoneDB.createZone(zoneId, name, "Toronto", 43.6525, -79.3830);
        zoneDB.close();
        records.updateZone(zoneId);
        DeviceDB deviceDB = new DeviceDB(context);
        deviceDB.open();
        // Each row holds name, type, model and address in that order; the other createDevice
        // arguments are the same for every device.
        for (Object[] d : devices) { // name, type, model, address
            // Read after the previous updateDevice, so each device's id is one above the one
            // before.
            int id = records.getDeviceNumber() + 1;
            deviceDB.createDevice(context, id, zoneId, "HeatnGlo", (String) d[0], (String) d[1], (String) d[2], "Off",
                    (String) d[3], "", 0, (String) d[0], "dealer", "Channel 1", 0, "Channel 2", 0,
                    "Channel 3", 0, "Channel 4", 0, "Channel 5", 0, false);
            records.updateDevice(id);
        }
        deviceDB.close();
        records.close();
        return zone;
    }

    private List<Device> devicesOf(Zone zone) {
        DeviceDB db = new DeviceDB(context);
        db.open();
        List<Device> all = db.getAllDevicesByZone(zone.getZoneID());
        db.close();
        return all;
    }

    private static void save(ZoneCreationActivity screen) {
        screen.findViewById(R.id.saveButton).performClick();
    }

    /** The zone list's add button, a name and a typed address, Save: the zone list it goes back to. */
    static ZonesActivity addZone(ZonesActivity list, String name, String address, String place) throws InterruptedException {
        // The creation screen first looks up the phone's own place and must show "Sydney", so
        // callers put the phone at Sydney with phoneIsAt first.
        list.findViewById(R.id.addNewZone).performClick();
        ZoneCreationActivity screen = opened(list, ZoneCreationActivity.class);
        // The phone's position is looked up into the location fields.
        await(() -> ((EditText) screen.findViewById(R.id.zoneLocationValue)).getText().toString().equals("Sydney"));

        ((EditText) screen.findViewById(R.id.zoneNameValue)).setText(name);
        EditText fullAddress = screen.findViewById(R.id.fullAddressValue);
        fullAddress.setText(address);
        // The done action on the address field triggers the forward lookup, and the location field
        // then shows that entry's locality, place.
        fullAddress.onEditorAction(EditorInfo.IME_ACTION_DONE);
        await(() -> ((EditText) screen.findViewById(R.id.zoneLocationValue)).getText().toString().equals(place));
        save(screen);
        // After the save, the creation screen opens the zone list, which is handed back.
        return opened(screen, ZonesActivity.class);
    }

    @Test
    public void aNewZoneTakesTheTypedAddressAndGetsItsWeather() throws Exception {
        // The phone is in Sydney, but the typed Toronto address wins: the locality and coordinates
        // both come from the Toronto entry.
        phoneIsAt(-33.8610, 151.2100);
        addZone(Robolectric.buildActivity(ZonesActivity.class).setup().get(), "Cottage", "10 Queen St W, Toronto", "Toronto");

        Zone zone = zones().get(0);
        assertEquals("Cottage", zone.getName());
        assertEquals("Toronto", zone.getLocation());
        assertEquals(43.6525, zone.getLatitude(), 1e-6);
        assertEquals(-79.3830, zone.getLongitude(), 1e-6);
        List<Device> devices = devicesOf(zone);
        // A new zone starts with exactly one device, of type Weather.
        assertEquals(1, devices.size());
        assertEquals("Weather", devices.get(0).getType());
    }

    @Test
    public void anEmptyNameSavesTheDefaultName() {
        // Opened with no intent extras, this is a new zone; an empty name is saved as "Home".
        ZoneCreationActivity screen = Robolectric.buildActivity(ZoneCreationActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) screen.findViewById(R.id.zoneNameValue)).setText("");
        save(screen);
        assertEquals("Home", zones().get(0).getName());
    }

    @Test
    public void zonesAreListedAndAnEditKeepsThePosition() {
        zoneWith("Cabin");
        ZonesActivity list = Robolectric.buildActivity(ZonesActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rows = list.findViewById(R.id.zoneList);
        View row = rows.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Cabin", ((TextView) row.findViewById(R.id.zoneName)).getText().toString());

        row.findViewById(R.id.zoneEdit).performClick();
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertEquals(ZoneCreationActivity.class.getName(), edit.getComponent().getClassName());
        ZoneCreationActivity screen = Robolectric.buildActivity(ZoneCreationActivity.class, edit).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Opened with the edit intent, the header reads "Edit Zone".
        assertEquals("Edit Zone", ((TextView) screen.findViewById(R.id.headerTitle)).getText().toString());
        ((EditText) screen.findViewById(R.id.zoneNameValue)).setText("Lake cabin");
        save(screen);

        Zone zone = zones().get(0);
        assertEquals("Lake cabin", zone.getName());
        // Only the name changed; the coordinates are still the ones zoneWith wrote.
        assertEquals(43.6525, zone.getLatitude(), 1e-6);
        assertEquals(-79.3830, zone.getLongitude(), 1e-6);
    }

    @Test
    public void aSwipedZoneIsDeletedWithItsDevices() {
        Zone zone = zoneWith("Cabin", new Object[]{"HZN-0001", "Toggle", "Horizon", "A4:C1:38:00:00:01"});
        ZonesActivity list = Robolectric.buildActivity(ZonesActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rows = list.findViewById(R.id.zoneList);
        View row = rows.findViewHolderForAdapterPosition(0).itemView;
        ((SwipeLayout) row.findViewById(R.id.swipe)).open();
        row.findViewById(R.id.tvDelete).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(zones().isEmpty());
        assertTrue(devicesOf(zone).isEmpty());
        // The list's adapter drops the row as well, not only the database entries.
        assertEquals(0, rows.getAdapter().getItemCount());
    }

    /** The tile of the device at the grid position, once the BLE scan has marked it. */
    private static View tile(GridView grid, int position) {
        // getChildAt counts only visible children, so the adapter position is offset by the first
        // visible position.
        return grid.getChildAt(position - grid.getFirstVisiblePosition());
    }

    private static int imageOf(View tile, int id) {
        // Reads back the resource id the ImageView's drawable was created from, so the checks
        // compare R.drawable ids.
        return shadowOf(((ImageView) tile.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void anOpenedZoneShowsTilesAndATapDrivesTheDeviceOrOpensItsScreen() {
        BleRadio radio = BleRadio.install(RuntimeEnvironment.getApplication());
        Hm10Device toggle = radio.add(new Hm10Device("HZN-0001", "A4:C1:38:00:00:01"));
        // Of the four devices, weather gets no tile. That leaves HZN-0001 at position 0, the
        // thermostat at 1, and HZN-0002 with an "Unknown" address at 2.
        Zone zone = zoneWith("Cabin",
                new Object[]{"HZN-0001", "Toggle", "Horizon", "A4:C1:38:00:00:01"},
                new Object[]{"TST-0001", "Thermostat", "Thermostat", "Unknown"},
                new Object[]{"Toronto", "Weather", "", "Unknown"},
                new Object[]{"HZN-0002", "Toggle", "Horizon", "Unknown"});
        Intent open = new Intent(context, ZoneContentsActivity.class).putExtra("Zone", zone);
        ZoneContentsActivity screen = Robolectric.buildActivity(ZoneContentsActivity.class, open).setup().get();
        GridView grid = screen.findViewById(R.id.lists);
        assertEquals(3, grid.getAdapter().getCount()); // the weather is no tile
        assertEquals("Cabin", ((TextView) screen.findViewById(R.id.headerTitle)).getText().toString());

        // The scan finds the toggle (BLE mark, blue dot); the thermostat is marked as reachable
        // over the cloud (Wi-Fi mark, silver dot). Both show a full battery.
        await(() -> screen.getDBDevices().get(1).isCloudInternetConnected() == 1);
        // One more second of looper time lets posted tile updates run before the images are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(R.drawable.dot_blue, imageOf(tile(grid, 0), R.id.indicator));
        assertEquals(View.VISIBLE, tile(grid, 0).findViewById(R.id.img_ble_type).getVisibility());
        assertEquals(R.drawable.img_battery_100_white, imageOf(tile(grid, 0), R.id.img_battery_level));
        assertEquals(R.drawable.dot_silver, imageOf(tile(grid, 1), R.id.indicator));
        assertEquals(R.drawable.wifiimg, imageOf(tile(grid, 1), R.id.img_ble_type));

        // A tap on the toggle presses its power button over BLE, also after a tap on a toggle with
        // no address (which does nothing).
        grid.performItemClick(tile(grid, 2), 2, 2);
        // The tap on the address-less toggle leaves output 'B' off.
        assertTrue(!toggle.getOutput('B'));
        grid.performItemClick(tile(grid, 0), 0, 0);
        // Both the press on 'B' and the closed link are waited for together.
        await(() -> toggle.getOutput('B') && !toggle.isConnected()); // pressed, and the task has closed the link

        // A tap on the thermostat (reachable over the cloud) opens its screen with the zone's weather.
        grid.performItemClick(tile(grid, 1), 1, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent next;
        // Other screens may be started as well; intents are dropped until ThermostatActivity's,
        // and next ends as null if it never came.
        do {
            next = shadowOf(screen).getNextStartedActivity();
        } while (next != null && !ThermostatActivity.class.getName().equals(next.getComponent().getClassName()));
        assertNotNull(next);
        // The zone's weather device is passed along as the "Weather" extra.
        assertEquals("Weather", ((Device) next.getSerializableExtra("Weather")).getType());
    }

    /** A tap on the zone's row in the list: its device grid. */
    static ZoneContentsActivity openZone(ZonesActivity list, int position) throws InterruptedException {
        RecyclerView rows = list.findViewById(R.id.zoneList);
        ((SwipeLayout) rows.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.swipe)).getSurfaceView().performClick();
        return opened(list, ZoneContentsActivity.class);
    }

    /**
     * TapNGo's manual add of a thermostat to the empty zone; after the grid's 10 s scan it is
     * reached over the cloud, and a tap on its tile opens its screen.
     */
    static ThermostatActivity addedThermostat(ZoneContentsActivity zone) throws InterruptedException {
        // TapNGo's manual button leads to AddDeviceActivity, whose add button returns to the zone
        // grid.
        TapNGoActivity tapNGo = opened(zone, TapNGoActivity.class);
        tapNGo.findViewById(R.id.manu_set).performClick();
        AddDeviceActivity add = opened(tapNGo, AddDeviceActivity.class);
        ((EditText) add.findViewById(R.id.deviceNameText)).setText("TST-0001");
        ((EditText) add.findViewById(R.id.deviceAddressText)).setText("A4:C1:38:00:00:31");
        add.findViewById(R.id.addDeviceButton).performClick();

        ZoneContentsActivity grid = opened(add, ZoneContentsActivity.class);
        // get(0) and tile 0 assume that the thermostat is the grid's first device.
        waitWithClock(() -> grid.getDBDevices().get(0).isCloudInternetConnected() == 1);
        GridView tiles = grid.findViewById(R.id.lists);
        tiles.performItemClick(tile(tiles, 0), 0, 0);
        return opened(grid, ThermostatActivity.class);
    }

    @Test
    public void anOpenedZoneGetsTheWeatherOfItsPlaceAndItsThermostatShowsIt() throws Exception {
        BleRadio.install(RuntimeEnvironment.getApplication()); // the phone's Bluetooth; the thermostat is out of its reach
        phoneIsAt(-33.8610, 151.2100);
        // A new address on every run, through nanoTime, keeps sign-up from hitting an existing
        // account.
        ZonesActivity list = signedInFromLauncher("zones" + System.nanoTime() + "@mail.example", "Right#123");
        // Both calls run with the phone at Sydney, as addZone needs. Cottage becomes row 0 and
        // Beach row 1, which is the order opened below.
        list = addZone(addZone(list, "Cottage", "10 Queen St W, Toronto", "Toronto"), "Beach", "1 Harbour St, Sydney", "Sydney");

        // The empty cottage's grid asks the weather server for Toronto; the thermostat added by hand shows it.
        ZoneContentsActivity cottage = openZone(list, 0);
        await(() -> "light rain".equals(cottage.getZoneWeather().getDescription()));
        // The thermostat screen then shows this state "4" as "4°".
        assertEquals("4", cottage.getZoneWeather().getState());
        ThermostatActivity thermostat = addedThermostat(cottage);
        assertEquals("4°", ((TextView) thermostat.findViewById(R.id.thermostat_tv_weather_temp)).getText().toString());

        // The beach's grid gets Sydney's.
        ZoneContentsActivity beach = openZone(list, 1);
        await(() -> "few clouds".equals(beach.getZoneWeather().getDescription()));
        assertEquals("24", beach.getZoneWeather().getState());
    }

    @Test
    public void aNewZoneOpenedWithoutLocationPermissionTakesATypedAddressAndItsFormCloses() throws Exception {
        // With location denied, the creation screen requests it on opening, and the test goes on
        // without granting it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ZonesActivity list = Robolectric.buildActivity(ZonesActivity.class).setup().get();
        list.findViewById(R.id.addNewZone).performClick();
        ZoneCreationActivity screen = opened(list, ZoneCreationActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);

        EditText fullAddress = screen.findViewById(R.id.fullAddressValue);
        fullAddress.setText("10 Queen St W, Toronto");
        fullAddress.onEditorAction(EditorInfo.IME_ACTION_DONE);
        await(() -> ((EditText) screen.findViewById(R.id.zoneLocationValue)).getText().toString().equals("Toronto"));
        save(screen);
        assertTrue(screen.isFinishing()); // its databases are closed: it is not returned to
        // The coordinates come from the typed Toronto entry.
        assertEquals(43.6525, zones().get(0).getLatitude(), 1e-6);
    }

    @Test
    public void theMyLocationButtonMovesAnEditedZoneToThePhone() throws Exception {
        zoneWith("Cabin");
        ZonesActivity list = Robolectric.buildActivity(ZonesActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rows = list.findViewById(R.id.zoneList);
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.zoneEdit).performClick();
        ZoneCreationActivity screen = opened(list, ZoneCreationActivity.class);
        shadowOf(Looper.getMainLooper()).idle();

        // The phone moves to Sydney only after the edit screen is open, so the zone's place can
        // come only from the my-location button.
        phoneIsAt(-33.8610, 151.2100);
        MapFragment map = (MapFragment) screen.getFragmentManager().findFragmentById(R.id.map);
        // The button is found by its view tag inside the map fragment's view.
        map.getView().findViewWithTag("GoogleMapMyLocationButton").performClick();
        await(() -> ((EditText) screen.findViewById(R.id.zoneLocationValue)).getText().toString().equals("Sydney"));
        save(screen);

        Zone zone = zones().get(0);
        assertEquals("Sydney", zone.getLocation());
        assertEquals(-33.8610, zone.getLatitude(), 1e-6);
        assertEquals(151.2100, zone.getLongitude(), 1e-6);
    }

    @Test
    public void anOpenedZoneLeftAndReturnedToIsReplacedByOneFreshCopy() {
        BleRadio.install(RuntimeEnvironment.getApplication());
        Zone zone = zoneWith("Cabin", new Object[]{"TST-0001", "Thermostat", "Thermostat", "Unknown"});
        Intent open = new Intent(context, ZoneContentsActivity.class).putExtra("Zone", zone);
        ActivityController<ZoneContentsActivity> screen = Robolectric.buildActivity(ZoneContentsActivity.class, open).setup();

        screen.pause().stop().restart().resume(); // the user leaves the app and comes back
        // Coming back, the screen starts a copy of itself for the same zone and finishes itself.
        Intent copy = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(ZoneContentsActivity.class.getName(), copy.getComponent().getClassName());
        assertEquals(zone.getZoneID(), ((Zone) copy.getSerializableExtra("Zone")).getZoneID());
        assertTrue(screen.get().isFinishing());
        await(() -> screen.get().getDBDevices().get(0).isCloudInternetConnected() == 1); // its scan has ended
    }
}
