/*
 * Tests the Eco Fire screen by opening it for a BLE device, working its controls, and checking
 * three things: which AT commands the device received, what the screen shows, and what is stored
 * in preferences. Every test first goes through connected, so its checks start from a linked, idle
 * screen. To compare commands, a test takes the received-list size before an action and then looks
 * only at what arrived after that size. The on/off tests also ask the EcoFire whether it is lit,
 * which shows the effect on the device side as well as the screen's own flags.
 */
package com.valsaRia.Device.Blind;

import static com.valsaRia.Device.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Switch;

import com.PreferenceHelper;
import com.standin.ble.BleRadio;
import com.standin.ble.EcoFire;
import com.standin.ble.Hm10Device;
import com.valsaRia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** The Eco Fire screen, opened as BlindECF.toDeviceActivity opens it. */
@RunWith(RobolectricTestRunner.class)
public class BlindActivityECFTest {

    /**
     * Opens the screen with the BLE flag true and returns once three things hold: AT+ADC5? has
     * reached the device, the screen reports a connection, and mIsProcessing is false. Acting
     * earlier would mix the test's commands with those of the connect sequence.
     */
    private static BlindActivityECF connected(Hm10Device fire) throws Exception {
        BlindActivityECF screen = open(BlindActivityECF.class, device(fire.getName(), "Eco Fire", "Eco Fire Series", fire.getAddress(), true));
        waitWithClock(() -> fire.getReceived().contains("AT+ADC5?") && screen.getmIsConnected() && !screen.mIsProcessing);
        return screen;
    }

    @Test
    public void lightSwitchSetsTheIndicatorAndIsRemembered() throws Exception {
        Hm10Device fire = bleDevice("ECF-0001", "A4:C1:38:00:02:01");
        BlindActivityECF screen = connected(fire);
        Switch light = screen.findViewById(R.id.switchLight);

        // The size is taken before the tap so that since() sees only what this toggle sent, not
        // the connect queries.
        int before = fire.getReceived().size();
        light.setChecked(true);
        waitFor(() -> since(fire, before).contains("AT+AFTC100"));
        // The read defaults to false, so it passes only if true was actually written under "light
        // ECF status".
        assertTrue(PreferenceHelper.read("light ECF status", false));

        int afterOn = fire.getReceived().size();
        light.setChecked(false);
        waitFor(() -> since(fire, afterOn).contains("AT+AFTC000"));
        // Here the default is true, so false comes back only when false was really stored, not
        // because the key is missing.
        assertEquals(false, PreferenceHelper.read("light ECF status", true));
    }

    @Test
    public void onAndOffEachPressTheReceiverOnceAndTheFlameShows() throws Exception {
        EcoFire fire = near(new EcoFire("ECF-0001", "A4:C1:38:00:02:02"));
        BlindActivityECF screen = connected(fire);
        View flame = screen.findViewById(R.id.videoView);

        screen.findViewById(R.id.bBlindUpButton).performClick();
        // Waits until three things agree: the screen's fire state, its idle flag and the flame
        // view.
        waitWithClock(() -> screen.isFireOn() && !screen.mIsProcessing && flame.getVisibility() == View.VISIBLE);
        assertTrue(fire.isLit());

        screen.findViewById(R.id.offButton).performClick();
        waitWithClock(() -> !screen.isFireOn() && !screen.mIsProcessing && flame.getVisibility() == View.GONE);
        assertFalse(fire.isLit());
        // Each press must appear exactly once over the whole on/off cycle; a retry or a double
        // send would make a count of 2.
        assertEquals(1, Collections.frequency(fire.getReceived(), "AT+PIO91"));
        assertEquals(1, Collections.frequency(fire.getReceived(), "AT+PIOA1"));
    }

    @Test
    public void aFireThatDoesNotAnswerIsTriedWithTheOtherPinsOnceOnly() throws Exception {
        // An HM-10 with no receiver behind it: the flame sensor never changes.
        Hm10Device fire = bleDevice("ECF-0003", "A4:C1:38:00:02:03");
        BlindActivityECF screen = connected(fire);
        screen.findViewById(R.id.bBlindUpButton).performClick();
        waitWithClock(() -> fire.getReceived().contains("AT+PIOA1"));
        // After AT+PIOA1 arrives, the clock runs on so that any further retry would already have
        // been sent when the counts are checked.
        settleWithClock(5000);
        assertEquals(1, Collections.frequency(fire.getReceived(), "AT+PIO91"));
        assertEquals(1, Collections.frequency(fire.getReceived(), "AT+PIOA1"));
    }

    @Test
    public void aFireLostWhileSwitchingOnIsReportedAsAFailedCommand() throws Exception {
        EcoFire fire = near(new EcoFire("ECF-0004", "A4:C1:38:00:02:04"));
        BlindActivityECF screen = connected(fire);
        int before = fire.getReceived().size();
        screen.findViewById(R.id.bBlindUpButton).performClick();
        waitWithClock(() -> since(fire, before).contains("AT+ADC5?"));
        // The device is taken off the radio after the AT+ADC5? that follows the on press, so that
        // query is never answered.
        BleRadio.get().remove(fire);
        // The unanswered command is reported as failed, and the screen goes on.
        waitWithClock(() -> screen.getString(R.string.ble_command_failed).equals(ShadowToast.getTextOfLatestToast()));
    }
}
