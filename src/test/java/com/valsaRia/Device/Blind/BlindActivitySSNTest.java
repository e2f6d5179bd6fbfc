/*
 * Tests the SSN screen over BLE and through a hub. Connecting waits for AT+MPIO1BF. After that,
 * the set, mode, fire on/off and hold-to-repeat arrows are each judged by the commands received
 * after the action. With a SkySmartReceiver, the status is compared before and after a target is
 * tapped, so the receiver's own thermostat decides whether the fire is lit. Other tests cover the
 * battery extra passed to the Battery screen, SET routed to the gateway, and holds that are
 * cancelled or end when the screen closes.
 */
package com.valsaRia.Device.Blind;

import static com.valsaRia.Device.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import com.standin.ble.Hm10Device;
import com.standin.ble.SkySmartReceiver;
import com.valsaRia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** The SSN screen, opened as BlindSSN.toDeviceActivity opens it. */
@RunWith(RobolectricTestRunner.class)
public class BlindActivitySSNTest {

    /**
     * The device type string "SSN" selects this screen's setup, opened with the BLE flag true.
     */
    private static BlindActivitySSN connected(Hm10Device fire) throws Exception {
        BlindActivitySSN screen = open(BlindActivitySSN.class, device(fire.getName(), "Blind", "SSN", fire.getAddress(), true));
        // CHECK is sent as soon as the services are found.
        waitFor(() -> fire.getReceived().contains("AT+MPIO1BF") && screen.getmIsConnected() && !screen.mIsProcessing);
        return screen;
    }

    @Test
    public void setAndModePressTheirButtons() throws Exception {
        Hm10Device fire = bleDevice("SSN-0001", "A4:C1:38:00:04:01");
        BlindActivitySSN screen = connected(fire);

        // The count is taken before the tap so that only this button's commands are checked.
        int before = fire.getReceived().size();
        screen.setSSNOnClick(new View(screen));
        // Mode is tapped only once the screen is idle again after set.
        waitFor(() -> since(fire, before).contains("AT+PIO51") && !screen.mIsProcessing);
        int afterSet = fire.getReceived().size();
        screen.modeSSNOnClick(new View(screen));
        waitFor(() -> since(fire, afterSet).contains("AT+PIO41") && !screen.mIsProcessing);
    }

    @Test
    public void fireOnAndOffPressTheirOwnButtons() throws Exception {
        Hm10Device fire = bleDevice("SSN-0002", "A4:C1:38:00:04:02");
        BlindActivitySSN screen = connected(fire);

        int before = fire.getReceived().size();
        screen.onButtonOnClick(new View(screen));
        // AT+PIO21 for on; off is expected to send AT+PIO31.
        waitFor(() -> since(fire, before).contains("AT+PIO21") && !screen.mIsProcessing);
        int afterOn = fire.getReceived().size();
        screen.offButtonOnClick(new View(screen));
        waitFor(() -> since(fire, afterOn).contains("AT+PIO31") && !screen.mIsProcessing);
    }

    @Test
    public void holdingTheFlameArrowRepeatsUntilLifted() throws Exception {
        Hm10Device fire = bleDevice("SSN-0003", "A4:C1:38:00:04:03");
        BlindActivitySSN screen = connected(fire);

        int before = fire.getReceived().size();
        touch(screen.findViewById(R.id.upArrow), MotionEvent.ACTION_DOWN);
        // At least two AT+PIO21 while held show that the press repeats.
        waitWithClock(() -> Collections.frequency(since(fire, before), "AT+PIO21") >= 2);
        // Lifting the arrow ends the repeat before the down arrow is held.
        touch(screen.findViewById(R.id.upArrow), MotionEvent.ACTION_UP);
        int afterUp = fire.getReceived().size();
        touch(screen.findViewById(R.id.downArrow), MotionEvent.ACTION_DOWN);
        waitWithClock(() -> since(fire, afterUp).contains("AT+PIO31"));
        touch(screen.findViewById(R.id.downArrow), MotionEvent.ACTION_UP);
    }

    @Test
    public void checkShowsTheReceiversStateAndTheNextStatusItsNewTarget() throws Exception {
        // The receiver starts lit with an outside temperature of 30, and its room reading is set
        // to 20.
        SkySmartReceiver fire = near(new SkySmartReceiver("SSN-0001", "A4:C1:38:00:04:04").setFire(true).setOutsideTemperature(30));
        fire.setTemperature(20f);
        BlindActivitySSN screen = connected(fire);
        // Before any target is sent, the status shows 68, 30 and the fire lit.
        showsStatus(screen, "68", "30", true);
        // A target below the room's: the receiver's thermostat puts the fire out.
        tapTargetDownTo(screen, 47);
        // The outside value is unchanged; only the fire state follows the new target.
        showsStatus(screen, "68", "30", false);
        // The receiver kept the tapped 47, so the send reached it.
        assertEquals(47, fire.getTarget());
    }

    @Test
    public void aTargetSentToAFireThatGoesOutOfRangeStillEndsTheWait() throws Exception {
        SkySmartReceiver fire = near(new SkySmartReceiver("SSN-0008", "A4:C1:38:00:04:08").setOutsideTemperature(20));
        fire.setTemperature(20f);
        BlindActivitySSN screen = connected(fire);
        // The starting status is checked before the down tap begins a target send.
        showsStatus(screen, "68", "20", false);
        screen.tempDownButtionOnClick(new View(screen));
        waitEndsWhenTheFireGoesAway(screen, fire);
    }

    @Test
    public void batteryViewGetsTheLevelTheDeviceReported() throws Exception {
        Hm10Device fire = bleDevice("SSN-0006", "A4:C1:38:00:04:06");
        fire.setBattery(40);
        BlindActivitySSN screen = connected(fire);
        // The test waits for the device object to hold the reported 40, so the battery view opens
        // with that level.
        waitWithClock(() -> screen.selected_blindSSN.getBattery_level() == 40);
        screen.battCheckSSNOnClick(new View(screen));
        Intent battery = shadowOf(screen).getNextStartedActivity();
        assertEquals(Battery.class.getName(), battery.getComponent().getClassName());
        // The level travels as the int extra "Battery"; the default of -1 would show that the
        // extra is missing.
        assertEquals(40, battery.getIntExtra("Battery", -1));
    }

    @Test
    public void inWifiModeSetGoesThroughTheGateway() throws Exception {
        hubAndGateway("HUB-G123456");
        // The BLE flag is false, and hubAndGateway has already set up a hub.
        BlindActivitySSN screen = open(BlindActivitySSN.class, device("SSN-0007", "Blind", "SSN", "A4:C1:38:00:04:07", false));
        screen.setSSNOnClick(new View(screen));
        // Passes once the gateway holds SET for SSN-0007 under the hub's WiFi name.
        waitFor(() -> gatewayGot("WiFi_HUB-G_123456", "SET", "SSN-0007"));
    }

    @Test
    public void aCancelledHoldStopsRepeating() throws Exception {
        Hm10Device fire = bleDevice("SSN-0008", "A4:C1:38:00:04:08");
        // The screen is connected before the shared cancelled-hold check runs.
        cancelledHoldSendsNoMore(connected(fire), fire);
    }

    @Test
    public void aHoldEndsWhenTheScreenCloses() throws Exception {
        Hm10Device fire = bleDevice("SSN-0009", "A4:C1:38:00:04:09");
        // The helper receives the class and type string because it opens the screen itself.
        holdEndsWithTheScreen(BlindActivitySSN.class, "SSN", fire);
    }

    @Test
    public void inWifiModeTheTargetArrowLeavesTheScreenFree() throws Exception {
        hubAndGateway("HUB-G123456");
        // The hub-mode screen is passed straight to the check, without waiting for a connection.
        targetArrowLeavesTheScreenFree(open(BlindActivitySSN.class, device("SSN-0010", "Blind", "SSN", "A4:C1:38:00:04:10", false)));
    }
}
