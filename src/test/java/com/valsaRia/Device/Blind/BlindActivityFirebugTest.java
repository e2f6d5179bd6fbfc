/*
 * Tests the Firebug Series screen over both links. Over BLE, on and off must send fixed AT
 * commands, and on must send them in an exact order. When a hub is set up and the BLE flag is
 * false, the stop button is hidden and off is delivered to the gateway.
 */
package com.valsaRia.Device.Blind;

import static com.valsaRia.Device.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;

import android.view.View;

import com.standin.ble.Hm10Device;
import com.valsaRia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BlindActivityFirebugTest {

    @Test
    public void onAndOffDriveTheFirebugsPowerPin() throws Exception {
        Hm10Device fire = bleDevice("FBM-0001", "A4:C1:38:00:09:01");
        // Opened as Blind.toDeviceActivity opens a "Firebug Series" device.
        BlindActivityFirebug screen = open(BlindActivityFirebug.class, device("FBM-0001", "Blind", "Firebug Series", fire.getAddress(), true));
        // Connected means AT+TEMP? has reached the device, the screen is linked and it is no
        // longer processing.
        waitFor(() -> fire.getReceived().contains("AT+TEMP?") && screen.getmIsConnected() && !screen.mIsProcessing);

        int before = fire.getReceived().size();
        screen.onButtonOnClick(null);
        waitFor(() -> since(fire, before).size() >= 3 && !screen.mIsProcessing);
        // An exact list: a missing, extra or reordered command after the on press fails this
        // check.
        assertEquals(Arrays.asList("AT+PIO21", "AT+AFTC3FF", "AT+BEFC3FF"), since(fire, before));

        int afterOn = fire.getReceived().size();
        screen.offButtonOnClick(null);
        waitFor(() -> since(fire, afterOn).contains("AT+PIO20") && !screen.mIsProcessing);
    }

    @Test
    public void inWifiModeTheScreenOpensAndPowerGoesThroughTheHub() throws Exception {
        hubAndGateway("HUB-G555555");
        // The false flag opens the screen in hub mode, with no BLE device made for this address.
        BlindActivityFirebug screen = open(BlindActivityFirebug.class, device("FBM-0002", "Blind", "Firebug Series", "A4:C1:38:00:09:02", false));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.bBlindStopButton).getVisibility());
        screen.offButtonOnClick(null);
        // Passes once the gateway has an OFF for FBM-0002 under the hub's WiFi name.
        waitFor(() -> gatewayGot("WiFi_HUB-G_555555", "OFF", "FBM-0002"));
    }
}
