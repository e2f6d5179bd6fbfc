package com.valsaRia.Device;

import static com.valsaRia.Device.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.standin.ble.BleRadio;
import com.standin.ble.WifiHub;
import com.valsaRia.R;
import com.valsaRia.Zone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WifiControllerActivityTest {

    @Test
    public void theHubsNetworksAreListedAndSetUpOpensTheCredentialsScreen() throws Exception {
        WifiHub hub = BleRadio.install(app()).add(new WifiHub("HUB-G333333", "A4:C1:38:00:06:01"))
                .addNetwork("HomeNet", -45, "WPA2", "secret1")
                .addNetwork("Cafe", -70, "OPEN", "");
        // Opened as WifiController.toDeviceActivity opens it.
        WifiControllerActivity screen = open(WifiControllerActivity.class,
                new Device(new WifiController(7, device("HUB-G333333", "Hub", "default_make", hub.getAddress(), true))));
        ListAdapter networks = ((ListView) screen.findViewById(R.id.listViewHubNetworks)).getAdapter();
        waitFor(() -> networks.getCount() == 2 && !screen.mIsProcessing);
        assertEquals("HomeNet", networks.getItem(0));
        assertEquals("Cafe", networks.getItem(1));

        screen.findViewById(R.id.btnHubSetUp).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(WifiConnectionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(ZONE.getZoneID(), ((Zone) next.getSerializableExtra("Zone")).getZoneID());
    }
}
