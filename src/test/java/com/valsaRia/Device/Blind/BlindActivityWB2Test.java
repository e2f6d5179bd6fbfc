package com.valsaRia.Device.Blind;

import static com.valsaRia.Device.ScreenTestSupport.*;
import static org.junit.Assert.assertFalse;

import com.standin.ble.Hm10Device;
import com.valsaRia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlindActivityWB2Test {

    private Hm10Device fire;

    /** Opened as BlindWB2.toDeviceActivity opens a Weather Smart fireplace. */
    private BlindActivityWB2 openOverBle(String name) throws Exception {
        fire = bleDevice(name, "A4:C1:38:00:08:01");
        BlindActivityWB2 screen = open(BlindActivityWB2.class, device(name, "Weather Smart", "Weather Smart", fire.getAddress(), true));
        // The screen counts as ready once the data query has gone out, the link is up and no
        // command is running.
        waitFor(() -> fire.getReceived().contains("AT+DATA?") && screen.getmIsConnected() && !screen.mIsProcessing);
        return screen;
    }

    @Test
    public void onAndOffSwitchTheControllersPower() throws Exception {
        BlindActivityWB2 screen = openOverBle("WB2-0001");
        screen.bBlindOnButtonClick(null);
        // The wait checks the device's own power state rather than a command list, so it tests the
        // effect, whatever commands produce it.
        waitFor(() -> fire.isControllerPowerOn() && !screen.mIsProcessing);
        screen.bBlindOffButtonClick(null);
        waitFor(() -> !fire.isControllerPowerOn() && !screen.mIsProcessing);
    }

    @Test
    public void theLightButtonSwitchesTheLight() throws Exception {
        BlindActivityWB2 screen = openOverBle("WB2-0002");
        // The light starts off, so the later wait proves that the button switched it on.
        assertFalse(fire.isControllerLightOn());
        screen.lightButtonOnClick(null);
        waitFor(() -> fire.isControllerLightOn() && !screen.mIsProcessing);
    }

    @Test
    public void inWifiModeTheOnAndOffButtonsPublishOnAndOff() throws Exception {
        hubAndGateway("HUB-G444444");
        BlindActivityWB2 screen = open(BlindActivityWB2.class, device("WB2-0003", "Weather Smart", "Weather Smart", "A4:C1:38:00:08:03", false));
        // In WiFi mode the buttons are clicked through their views, not by calling handler
        // methods.
        screen.findViewById(R.id.wifiOnButton).performClick();
        waitFor(() -> gatewayGot("WiFi_HUB-G_444444", "ON", "WB2-0003"));
        screen.findViewById(R.id.wifiOffButton).performClick();
        waitFor(() -> gatewayGot("WiFi_HUB-G_444444", "OFF", "WB2-0003"));
    }
}
