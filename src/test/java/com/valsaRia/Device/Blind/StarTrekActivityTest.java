package com.valsaRia.Device.Blind;

import static com.valsaRia.Device.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.WindowManager;

import com.standin.ble.StarTrekController;
import com.valsaRia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StarTrekActivityTest {

    private StarTrekController fire;

    /** Opened as Blind.toDeviceActivity opens a Star-Trek fireplace. */
    private StarTrekActivity openOverBle(String name) throws Exception {
        fire = near(new StarTrekController(name, "A4:C1:38:00:04:01"));
        StarTrekActivity screen = open(StarTrekActivity.class, device(name, "Blind", "Star-Trek", fire.getAddress(), true));
        waitFor(() -> fire.getReceived().contains("AT+TEMP?") && screen.getmIsConnected() && !screen.mIsProcessing);
        return screen;
    }

    private List<String> level(StarTrekActivity screen, Runnable page, int button) throws Exception {
        page.run();
        int before = fire.getReceived().size();
        // The index picks flameLevel0 to flameLevel3; the count is taken after the page switch, so
        // only the level click's commands are returned.
        screen.findViewById(new int[]{R.id.flameLevel0, R.id.flameLevel1, R.id.flameLevel2, R.id.flameLevel3}[button]).performClick();
        // The wait ends when PIO51 appears, which is the last command of the flame level sequence.
        waitFor(() -> since(fire, before).contains("AT+PIO51") && !screen.mIsProcessing);
        return since(fire, before);
    }

    /** The first read-out ends the wait; the power button turns the controller on, then off. */
    private void powerPressesShowTheFireOnThenOff(String name) throws Exception {
        StarTrekActivity screen = openOverBle(name);
        // The waiting layout hides after the first read-out; a zero FLAG_NOT_TOUCHABLE bit then
        // shows the window takes touches again.
        waitWithClock(() -> screen.findViewById(R.id.waitingscreenLayout).getVisibility() == View.GONE);
        assertEquals(0, screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        int before = fire.getReceived().size();
        screen.powerButtonOnClick(null);
        // On the first read-out that shows the fire on, the screen steps the thermostat through
        // its three modes to learn which one is on.
        waitWithClock(() -> fire.isFireOn() && Collections.frequency(since(fire, before), "AT+PIO31") == 3 && !screen.mIsProcessing);
        // While the fire is on, the flame buttons are visible; after the second press they turn
        // INVISIBLE rather than GONE.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.flameButtonGroup).getVisibility());

        screen.powerButtonOnClick(null);
        waitWithClock(() -> !fire.isFireOn() && !screen.mIsProcessing);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.flameButtonGroup).getVisibility());
    }

    @Test
    public void anS44ShowsItsFireOnThenOff() throws Exception {
        powerPressesShowTheFireOnThenOff("S44-0001");
    }

    @Test
    public void aB44ShowsItsFireOnThenOff() throws Exception {
        powerPressesShowTheFireOnThenOff("B44-0002");
    }

    @Test
    public void flameLevelHoldsTheLevelPin() throws Exception {
        StarTrekActivity screen = openOverBle("S44-0002");
        // Level 3 on the flame page sends a PIO4 press and release, then a PIO5 press and release.
        assertEquals(Arrays.asList("AT+PIO40", "AT+PIO41", "AT+PIO50", "AT+PIO51"),
                level(screen, () -> screen.starTrekFlameButtonOnClick(null), 3));
    }

    @Test
    public void fanLevelFirstSelectsTheFan() throws Exception {
        StarTrekActivity screen = openOverBle("S44-0003");
        List<String> sent = level(screen, () -> screen.starTrekFanButtonOnClick(null), 2);
        // The fan page sends PIO60 exactly once, and the PIO61 that follows it goes out before the
        // level's PIO40.
        assertEquals(1, Collections.frequency(sent, "AT+PIO60"));
        assertTrue(sent.indexOf("AT+PIO61") < sent.indexOf("AT+PIO40"));
    }

    @Test
    public void lightLevelFirstSelectsTheLight() throws Exception {
        StarTrekActivity screen = openOverBle("S44-0004");
        List<String> sent = level(screen, () -> screen.starTrekLightButtonOnClick(null), 1);
        // The light page sends PIO60 twice, once more than the fan page.
        assertEquals(2, Collections.frequency(sent, "AT+PIO60"));
    }

    @Test
    public void inWifiModeTheOnAndOffButtonsPublishOnAndOff() throws Exception {
        hubAndGateway("HUB-G654321");
        StarTrekActivity screen = open(StarTrekActivity.class, device("S44-0006", "Blind", "Star-Trek", "A4:C1:38:00:04:06", false));
        // In WiFi mode the on button layout is already shown before anything is clicked.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.wifiOnButtonLayout).getVisibility());
        screen.findViewById(R.id.wifiOnButton).performClick();
        waitFor(() -> gatewayGot("WiFi_HUB-G_654321", "ON", "S44-0006"));
        screen.findViewById(R.id.wifiOffButton).performClick();
        waitFor(() -> gatewayGot("WiFi_HUB-G_654321", "OFF", "S44-0006"));
    }
}
