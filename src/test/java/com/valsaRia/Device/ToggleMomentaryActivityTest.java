/*
 * Presses the momentary toggle's button over BLE and checks the exact commands that follow the
 * connection set-up. It then checks the output and after-connection state the device ends in.
 */
package com.valsaRia.Device;

import static com.valsaRia.Device.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.standin.ble.Hm10Device;
import com.torvoto.commands.BleInstructions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ToggleMomentaryActivityTest {

    @Test
    public void aPressKeepsTheOutputsThenPressesAndReleasesThePowerPin() throws Exception {
        Hm10Device toggle = bleDevice("HZN-Z0001", "A4:C1:38:00:01:01");
        ToggleMomentaryActivity screen = open(ToggleMomentaryActivity.class,
                device("HZN-Z0001", "Toggle Momentary", "HZN", toggle.getAddress(), true));
        // The connection set-up sends commands of its own, so their count is taken once it has
        // finished.
        waitFor(() -> screen.bleInstrDoer != null && !screen.mIsProcessing);
        int before = toggle.getReceived().size();

        screen.onClickToggleButton(null);
        waitFor(() -> !screen.mIsProcessing);

        // The order matters: both keep-setting commands come before the power pin is pressed and
        // then released.
        assertEquals(Arrays.asList(BleInstructions.HZN.BLE_KEEP_SETTING_AFTC_1, BleInstructions.HZN.BLE_KEEP_SETTING_BEFC_1,
                BleInstructions.HZN.POWER_BUTTON_DOWN, BleInstructions.HZN.POWER_BUTTON_UP), since(toggle, before));
        assertTrue(toggle.getOutput('B'));
        // After the press, output B is on and the after-connection value reads 0x3FF, which is
        // 1023.
        assertEquals(0x3FF, toggle.getAfterConnection());
    }
}
