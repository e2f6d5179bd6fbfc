package com.obvatix;

import static com.valsaRia.Device.ScreenTestSupport.storeZone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;

import com.PreferenceHelper;
import com.standin.ble.BleRadio;
import com.standin.ble.Esp32Hub;
import com.torvoto.db.DeviceDB;
import com.valsaRia.Device.Device;
import com.valsaRia.R;
import com.valsaRia.Zone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Dansons gives the ESP32 hub near the phone its Wi-Fi network over BLE and stores the hub. */
@RunWith(RobolectricTestRunner.class)
public class DansonsTest {

    private static final Zone ZONE = new Zone(3, "Patio", "Toronto", 43.65, -79.38);
    private final Application app = RuntimeEnvironment.getApplication();
    private BleRadio radio;

    @Before
    public void setUp() {
        PreferenceHelper.init(app);
        radio = BleRadio.install(app);
        storeZone(ZONE);
    }

    @After
    public void tearDown() {
        radio.shutdown();
    }

    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The hub in range with one network, the phone seeing that network; Dansons sends it. */
    private Esp32Hub setUpHub(String ssid, String password) {
        Esp32Hub hub = radio.add(new Esp32Hub("HUB-G123456", "A4:C1:38:00:07:01")).addNetwork(ssid, password);
        List<ScanResult> seen = new ArrayList<>();
        seen.add(ShadowScanResult.newInstance(ssid, "00:11:22:33:44:55", "[WPA2-PSK]", -40, 2437));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(seen);

        Intent intent = new Intent(app, Dansons.class).putExtra("Zone", ZONE)
                .putExtra("Device", new Device("default_make", "HZN-0001", "Toggle", ""));
        Dansons screen = Robolectric.buildActivity(Dansons.class, intent).setup().get();
        waitFor(() -> screen.mChosenServiceWrite != null);
        ((EditText) screen.findViewById(R.id.editTextWifiPassword)).setText(password);
        screen.findViewById(R.id.wifiOkayButton).performClick();
        waitFor(() -> hub.getWifiSsid() != null);
        return hub;
    }

    @Test
    public void theHubReceivesItsNetworkAndItsHubRowIsStored() {
        Esp32Hub hub = setUpHub("HomeNet", "secret1");
        assertEquals("HomeNet", hub.getWifiSsid());
        assertEquals("secret1", hub.getWifiPassword());
        assertTrue(hub.isJoined());

        DeviceDB db = new DeviceDB(app);
        db.open();
        Device row = db.getHubByZone(ZONE.getZoneID());
        db.close();
        assertEquals("HUB-G123456", row.getName());
        assertEquals("Hub", row.getType());
        assertEquals("A4:C1:38:00:07:01", row.getDeviceAddress());
    }

    @Test
    public void aRequestLongerThan127BytesStillReachesTheHub() {
        String password = "correct-horse-battery-staple-correct-horse-battery-staple-0123456789";
        Esp32Hub hub = setUpHub("HomeNet", password);
        assertEquals(password, hub.getWifiPassword());
        assertTrue(hub.isJoined());
    }
}
