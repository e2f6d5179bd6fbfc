package com.valsaRia.Device;

import static com.valsaRia.Device.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.standin.ble.BleRadio;
import com.standin.ble.WifiHub;
import com.torvoto.db.DeviceDB;
import com.valsaRia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WifiConnectionActivityTest {

    /** Opened as WifiControllerActivity's set-up button opens it: with the zone only. */
    private static WifiConnectionActivity openSetUp() {
        // The zone row must exist before the screen opens, because the chosen hub is later looked
        // up by this zone's ID.
        storeZone();
        Intent intent = new Intent(app(), WifiConnectionActivity.class).putExtra("Zone", ZONE);
        return Robolectric.buildActivity(WifiConnectionActivity.class, intent).setup().get();
    }

    /**
     * Returns null when no dialog has been shown yet, so the waits compare against null instead of
     * throwing.
     */
    private static String latestMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void theScanListsTheHubsAndTheCredentialsReachTheChosenHub() throws Exception {
        BleRadio radio = BleRadio.install(app());
        // An HM10 device advertises beside the hub, but only the hub is expected in the list.
        radio.add(new com.standin.ble.Hm10Device("HZN-0001", "A4:C1:38:00:05:01"));
        WifiHub hub = radio.add(new WifiHub("HUB-G222222", "A4:C1:38:00:05:02"))
                .addNetwork("HomeNet", -45, "WPA2", "secret1");
        WifiConnectionActivity screen = openSetUp();
        ListView hubs = screen.findViewById(R.id.listViewHub);
        // Waits for both the single list row and the bound BLE service, so the item click happens
        // only once the service exists.
        waitFor(() -> hubs.getAdapter().getCount() == 1 && screen.mBluetoothLeService != null);
        assertEquals("HUB-G222222", hubs.getAdapter().getItem(0));

        hubs.performItemClick(null, 0, 0);
        // Choosing a row is awaited through bleInstrDoer becoming non-null, and only then is the
        // zone's stored hub read.
        waitFor(() -> screen.bleInstrDoer != null);
        DeviceDB db = new DeviceDB(app());
        db.open();
        assertEquals("HUB-G222222", db.getHubByZone(ZONE.getZoneID()).getName());
        db.close();

        ((EditText) screen.findViewById(R.id.edtWifi)).setText("HomeNet");
        ((EditText) screen.findViewById(R.id.edtPassword)).setText("secret1");
        screen.findViewById(R.id.btnConnect).performClick();
        waitFor(() -> "You have successfully connected to your Wifi Hub.".equals(latestMessage()));
        assertEquals("HomeNet", hub.getWifiSsid());
        assertEquals("secret1", hub.getWifiPassword());
        assertTrue(hub.isJoined());
    }

    @Test
    public void connectBeforeAHubIsChosenAsksForOne() throws Exception {
        BleRadio.install(app());
        WifiConnectionActivity screen = openSetUp();
        ((EditText) screen.findViewById(R.id.edtWifi)).setText("HomeNet");
        ((EditText) screen.findViewById(R.id.edtPassword)).setText("secret1");
        // With no hub chosen, the click only shows a prompt. The button stays enabled and the
        // screen stays open.
        screen.findViewById(R.id.btnConnect).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Please choose a Wifi Hub to connect.", latestMessage());
        assertTrue(screen.findViewById(R.id.btnConnect).isEnabled());
        assertFalse(screen.isFinishing());
    }
}
