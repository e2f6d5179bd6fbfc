package com.valsaRia.Device;

import static com.valsaRia.Device.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.standin.ble.BleRadio;
import com.standin.ble.WifiHub;
import com.valsaRia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WifiControllerActivityTest {

    @Test
    public void theHubsNetworksAreListedAndSetUpSendsTheHubItCameFromItsNetwork() throws Exception {
        storeZone();
        BleRadio radio = BleRadio.install(app());
        // This second hub has no networks; it only makes the later scan list two hubs.
        radio.add(new WifiHub("HUB-G444444", "A4:C1:38:00:06:02"));
        WifiHub hub = radio.add(new WifiHub("HUB-G333333", "A4:C1:38:00:06:01"))
                .addNetwork("HomeNet", -45, "WPA2", "secret1")
                .addNetwork("Cafe", -70, "OPEN", "");
        // Opened as WifiController.toDeviceActivity opens it.
        Intent open = new Intent(app(), WifiControllerActivity.class).putExtra("Zone", ZONE).putExtra("Device",
                new Device(new WifiController(7, device("HUB-G333333", "Hub", "default_make", hub.getAddress(), true))));
        ActivityController<WifiControllerActivity> controller = Robolectric.buildActivity(WifiControllerActivity.class, open).setup();
        WifiControllerActivity screen = controller.get();
        ListAdapter networks = ((ListView) screen.findViewById(R.id.listViewHubNetworks)).getAdapter();
        // Waits until both networks are listed and mIsProcessing is false, so the set-up click is
        // not made while the screen is still busy.
        waitFor(() -> networks.getCount() == 2 && !screen.mIsProcessing);
        assertEquals("HomeNet", networks.getItem(0));
        assertEquals("Cafe", networks.getItem(1));

        screen.findViewById(R.id.btnHubSetUp).performClick();
        // The button's effect is read as the next started activity, which is then built by hand
        // because Robolectric does not launch it.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(WifiConnectionActivity.class.getName(), next.getComponent().getClassName());
        // The controller is paused and stopped before the set-up screen is built, following the
        // same order as a real switch between screens.
        controller.pause().stop();
        WifiConnectionActivity setUp = Robolectric.buildActivity(WifiConnectionActivity.class, next).setup().get();
        ListView hubs = setUp.findViewById(R.id.listViewHub);
        // The controller let go of the hub, so it advertises again and is listed beside the other one.
        waitFor(() -> hubs.getAdapter().getCount() == 2);
        // Scan order is not fixed, so the row is found by name. For example, if row 0 is
        // HUB-G444444, the position becomes 1.
        int position = "HUB-G333333".equals(hubs.getAdapter().getItem(0)) ? 0 : 1;
        assertEquals("HUB-G333333", hubs.getAdapter().getItem(position));

        hubs.performItemClick(null, position, position);
        waitFor(() -> setUp.bleInstrDoer != null);
        ((EditText) setUp.findViewById(R.id.edtWifi)).setText("HomeNet");
        ((EditText) setUp.findViewById(R.id.edtPassword)).setText("secret1");
        setUp.findViewById(R.id.btnConnect).performClick();
        waitFor(hub::isJoined);
        assertEquals("HomeNet", hub.getWifiSsid());
        assertEquals("secret1", hub.getWifiPassword());
    }
}
