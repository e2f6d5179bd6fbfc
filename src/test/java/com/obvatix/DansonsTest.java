/*
 * Drives the Dansons hub set-up screen against a BleRadio holding an ESP32 hub that has two
 * networks, with the phone's Wi-Fi scan faked to show the same two. Screens are chained the way
 * the app opens them: opened() takes the next started activity of a given class, puts the opener
 * in the background and builds the new screen. waitFor() moves the main looper's clock until a
 * condition holds. The hub records each request it receives, so the tests count FS.Get and
 * SetWiFiCredentials requests to check how often, and in what order, the screen talks to it. The
 * longest test follows a fireplace from being added over BLE to being switched on through the
 * cloud gateway once the hub has joined a network.
 */
package com.obvatix;

import static com.valsaRia.Device.ScreenTestSupport.gatewayGot;
import static com.valsaRia.Device.ScreenTestSupport.signedInAtGateway;
import static com.valsaRia.Device.ScreenTestSupport.storeZone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;

import com.PreferenceHelper;
import com.standin.ble.BleRadio;
import com.standin.ble.Esp32Hub;
import com.standin.ble.Hm10Device;
import com.torvoto.db.DeviceDB;
import com.valsaRia.BleTapAddDeviceSpecial;
import com.valsaRia.Device.Blind.BlindActivity;
import com.valsaRia.Device.Device;
import com.valsaRia.Kotlin.TapNGoActivity;
import com.valsaRia.R;
import com.valsaRia.Zone;
import com.valsaRia.ZoneContentsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowScanResult;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Dansons gives the ESP32 hub near the phone its Wi-Fi network over BLE and stores the hub. */
@RunWith(RobolectricTestRunner.class)
public class DansonsTest {

    /**
     * Zone id 3 is used both for the stored zone row and for every intent's Zone extra.
     */
    private static final Zone ZONE = new Zone(3, "Patio", "Toronto", 43.65, -79.38);
    private final Application app = RuntimeEnvironment.getApplication();
    private BleRadio radio;
    private Esp32Hub hub;

    @Before
    public void setUp() {
        // Gives PreferenceHelper the application context before any screen reads preferences.
        PreferenceHelper.init(app);
        radio = BleRadio.install(app);
        storeZone(ZONE);
        // The hub is given two networks with their passwords, and the tests send one of these
        // pairs.
        hub = radio.add(new Esp32Hub("HUB-G123456", "A4:C1:38:00:07:01"))
                .addNetwork("HomeNet", "secret1").addNetwork("Garage", "garage-door-7");
        // The 2.4 GHz networks the phone sees, strongest first.
        List<ScanResult> seen = new ArrayList<>();
        // 2437 and 2462 MHz are channels 6 and 11, and -40 dBm is the stronger signal.
        seen.add(ShadowScanResult.newInstance("HomeNet", "00:11:22:33:44:55", "[WPA2-PSK]", -40, 2437));
        seen.add(ShadowScanResult.newInstance("Garage", "00:11:22:33:44:66", "[WPA2-PSK]", -60, 2462));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(seen);
    }

    @After
    public void tearDown() {
        radio.shutdown();
    }

    /** Runs the main looper, its clock moving on, until the condition holds. */
    private static void waitFor(BooleanSupplier condition) {
        // Uses a 30-second real-time deadline. Each round moves looper time 10 ms and sleeps 5 ms
        // so work on other threads can progress.
        long end = System.currentTimeMillis() + 30000;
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

    /** The screen that {@code from} opened last, in front, {@code from} going to the background. */
    private static <A extends Activity> ActivityController<A> opened(ActivityController<?> from, Class<A> screen) {
        Intent next;
        do {
            // Skips started activities of other classes. If the queue runs out, next is null and
            // the loop throws.
            next = shadowOf(from.get()).getNextStartedActivity();
        } while (!screen.getName().equals(next.getComponent().getClassName()));
        // The opener is paused and stopped before the new screen is built, as when one activity
        // covers another.
        from.pause().stop();
        return Robolectric.buildActivity(screen, next).setup();
    }

    private static boolean loading(Dansons screen) {
        // The loading view stays visible from creation until the hub answers.
        return screen.findViewById(R.id.loadingScreen).getVisibility() == View.VISIBLE;
    }

    /** The zone's "Wi-Fi hub set-up", ready once the hub's reply has cleared the loading screen. */
    private static ActivityController<Dansons> hubSetUp(ActivityController<ZoneContentsActivity> zone) {
        // addWifi is the zone screen's button that starts Dansons.
        zone.get().findViewById(R.id.addWifi).performClick();
        ActivityController<Dansons> setUp = opened(zone, Dansons.class);
        waitFor(() -> !loading(setUp.get()));
        return setUp;
    }

    private static void send(Dansons screen, String ssid, String password) {
        Spinner networks = screen.findViewById(R.id.wifiList);
        // Selects the spinner row whose text is ssid; getPosition gives -1 for a name not in the
        // adapter.
        networks.setSelection(((ArrayAdapter<String>) networks.getAdapter()).getPosition(ssid));
        ((EditText) screen.findViewById(R.id.editTextWifiPassword)).setText(password);
        screen.findViewById(R.id.wifiOkayButton).performClick();
    }

    /** Dansons as ZoneContentsActivity.addWifiOnClick opens it. */
    private Dansons openedFromTheZone() {
        Intent intent = new Intent(app, Dansons.class).putExtra("Zone", ZONE)
                .putExtra("Device", new Device("default_make", "S44-0009", "Blind", "S44 Series"));
        // setup() runs create, start and resume, so the screen starts talking to the hub at once.
        return Robolectric.buildActivity(Dansons.class, intent).setup().get();
    }

    @Test
    public void theLoadingScreenClearsOnTheHubsReply() {
        Dansons screen = openedFromTheZone();
        assertTrue(loading(screen));
        waitFor(() -> !loading(screen));
        // The first request the hub recorded is the FS.Get query that the loading screen waits on.
        assertTrue(hub.getRequests().get(0).contains("\"FS.Get\""));
    }

    @Test
    public void theHubJoinsTheChosenNetworkAndAFireOutOfRangeThenTurnsOnThroughIt() throws Exception {
        signedInAtGateway();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A new zone has no device: the fireplace is added by holding it near the phone.
        Hm10Device fire = radio.add(new Hm10Device("WB2-I0001", "A4:C1:38:00:07:02"));
        // A strong signal stands for the fire being held near the phone.
        fire.setRssi(-50);
        ActivityController<ZoneContentsActivity> empty = Robolectric.buildActivity(ZoneContentsActivity.class,
                new Intent(app, ZoneContentsActivity.class).putExtra("Zone", ZONE)).setup();
        ActivityController<TapNGoActivity> scan = opened(empty, TapNGoActivity.class);
        // Waits until the scan screen starts its next activity, the add screen for the fire it
        // found.
        waitFor(() -> shadowOf(scan.get()).peekNextStartedActivity() != null);
        ActivityController<BleTapAddDeviceSpecial> add = opened(scan, BleTapAddDeviceSpecial.class);
        add.get().findViewById(R.id.model1).performClick(); // valsaRia Series
        add.get().findViewById(R.id.addDeviceButton).performClick();
        ActivityController<ZoneContentsActivity> zone = opened(add, ZoneContentsActivity.class);
        // With the fire removed from the radio, it can later be reached only through the hub and
        // gateway.
        radio.remove(fire);

        // An empty password leaves the set-up without sending anything.
        ActivityController<Dansons> setUp = hubSetUp(zone);
        // The password field is still empty here.
        setUp.get().findViewById(R.id.wifiOkayButton).performClick();
        assertTrue(setUp.get().isFinishing());
        setUp.pause().stop().destroy();
        // Only this visit's FS.Get reached the hub; no credentials were sent.
        assertEquals(1, hub.getRequests().size());

        zone.restart().resume(); // it opens a fresh copy of itself
        zone = opened(zone, ZoneContentsActivity.class);
        setUp = hubSetUp(zone);
        send(setUp.get(), "Garage", "garage-door-7");
        waitFor(hub::isJoined);
        assertEquals("Garage", hub.getWifiSsid());
        // Requests 0 and 1 are the two visits' FS.Get queries, so the credentials are request 2.
        assertTrue(hub.getRequests().get(2).contains("\"SetWiFiCredentials\"")); // after each visit's FS.Get
        DeviceDB db = new DeviceDB(app);
        db.open();
        // The hub is stored for the zone under its advertised name.
        assertEquals("HUB-G123456", db.getHubByZone(ZONE.getZoneID()).getName());
        db.close();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21)); // the set-up leaves by itself
        assertTrue(setUp.get().isFinishing());
        setUp.pause().stop().destroy();

        zone.restart().resume();
        ActivityController<ZoneContentsActivity> back = opened(zone, ZoneContentsActivity.class);
        waitFor(() -> back.get().getDBDevices().get(0).isCloudInternetConnected() == 1); // not heard over BLE
        GridView tiles = back.get().findViewById(R.id.lists);
        // Taps the first tile, the fire, then lets 600 ms of looper time pass so the fire's screen
        // can be started.
        tiles.performItemClick(tiles.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        BlindActivity fireScreen = opened(back, BlindActivity.class).get();
        // The gateway answers for the hub, which is on line since it joined: the waiting screen goes.
        waitFor(() -> fireScreen.findViewById(R.id.waitingscreenLayout).getVisibility() == View.GONE);
        // Switches the fire on; the gateway must then receive ON for WB2-I0001 under the hub's
        // thing name.
        fireScreen.onButtonOnClick(null);
        waitFor(() -> gatewayGot("WiFi_HUB-G_123456", "ON", "WB2-I0001"));
    }

    @Test
    public void backInFrontTheScreenAsksTheHubOnceAndSetsItUp() {
        ActivityController<Dansons> setUp = Robolectric.buildActivity(Dansons.class, new Intent(app, Dansons.class)
                .putExtra("Zone", ZONE).putExtra("Device", new Device("default_make", "S44-0009", "Blind", "S44 Series"))).setup();
        waitFor(() -> !loading(setUp.get()));
        setUp.pause().stop().restart().resume(); // Home, then back to the set-up: it connects again
        waitFor(() -> !loading(setUp.get()));
        send(setUp.get(), "HomeNet", "secret1");
        waitFor(hub::isJoined);
        assertEquals(2, hub.getRequests().stream().filter(r -> r.contains("\"FS.Get\"")).count()); // one a visit
    }

    @Test
    public void aRequestLongerThan127BytesStillReachesTheHub() {
        // The password is 68 characters, so the request carrying it along with the SSID exceeds
        // 127 bytes.
        String password = "correct-horse-battery-staple-correct-horse-battery-staple-0123456789";
        Dansons screen = openedFromTheZone();
        waitFor(() -> !loading(screen));
        send(screen, "HomeNet", password);
        waitFor(() -> hub.getWifiPassword() != null);
        // The hub received the whole password, so the long request arrived in full.
        assertEquals(password, hub.getWifiPassword());
    }
}
