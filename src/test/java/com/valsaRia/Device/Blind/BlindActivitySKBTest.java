/*
 * Tests the Sky Smart screen over BLE and through a hub. It covers the on and off buttons, flame
 * arrows that repeat while held, and a target temperature that is sent only after a pause. It also
 * covers the timing settings page and its preferences, the battery message, and WiFi being enabled
 * again after a connection. Shared cases, such as a cancelled hold or a fire lost during a target
 * send, use helpers that the SSN and SSV tests call as well. Each BLE test connects first and
 * compares only the commands received after a count taken just before the action.
 */
package com.valsaRia.Device.Blind;

import static com.valsaRia.Device.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.PreferenceHelper;
import com.standin.ble.Hm10Device;
import com.valsaRia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** The Sky Smart screen, opened as BlindSKB.toDeviceActivity opens it. */
@RunWith(RobolectricTestRunner.class)
public class BlindActivitySKBTest {

    /**
     * Returns only once AT+TEMP? has been received, the screen reports a connection and
     * mIsProcessing is false.
     */
    private static BlindActivitySKB connected(Hm10Device fire) throws Exception {
        BlindActivitySKB screen = open(BlindActivitySKB.class, device(fire.getName(), "Blind", "Sky Smart", fire.getAddress(), true));
        waitFor(() -> fire.getReceived().contains("AT+TEMP?") && screen.getmIsConnected() && !screen.mIsProcessing);
        return screen;
    }

    @Test
    public void fireOnAndOffPressTheirOwnButtons() throws Exception {
        Hm10Device fire = bleDevice("SKB-0001", "A4:C1:38:00:03:01");
        BlindActivitySKB screen = connected(fire);

        // Counting first keeps the connect queries out of the check for the on press.
        int before = fire.getReceived().size();
        screen.onButtonOnClick(new View(screen));
        // Off is checked only after the screen is idle again, so the two presses are not
        // interleaved.
        waitFor(() -> since(fire, before).contains("AT+PIO21") && !screen.mIsProcessing);
        int afterOn = fire.getReceived().size();
        screen.offButtonOnClick(new View(screen));
        waitFor(() -> since(fire, afterOn).contains("AT+PIO31") && !screen.mIsProcessing);
    }

    @Test
    public void holdingTheFlameArrowsRepeatsUntilLifted() throws Exception {
        Hm10Device fire = bleDevice("SKB-0002", "A4:C1:38:00:03:02");
        BlindActivitySKB screen = connected(fire);
        // The flame button shows the arrow layout; the arrows are touched only after it is
        // visible.
        screen.flameButtonOnClick(new View(screen));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.up_down_arrow_layout).getVisibility());

        int before = fire.getReceived().size();
        touch(screen.findViewById(R.id.upArrow), MotionEvent.ACTION_DOWN);
        // Two or more AT+PIO21 while the arrow is held show that the press repeats rather than
        // firing once.
        waitWithClock(() -> Collections.frequency(since(fire, before), "AT+PIO21") >= 2);
        // Releasing first ends the repeat, so the down arrow's commands are not mixed with up
        // presses.
        touch(screen.findViewById(R.id.upArrow), MotionEvent.ACTION_UP);

        int afterUp = fire.getReceived().size();
        touch(screen.findViewById(R.id.downArrow), MotionEvent.ACTION_DOWN);
        waitWithClock(() -> since(fire, afterUp).contains("AT+PIO31"));
        touch(screen.findViewById(R.id.downArrow), MotionEvent.ACTION_UP);
    }

    @Test
    public void targetTemperatureSendsTheShownTargetAfterThePause() throws Exception {
        // Seeds the stored target before the screen opens so that the taps start from 47: up, up,
        // down gives 48.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("targetTemperature", "47").commit();
        Hm10Device fire = bleDevice("SKB-0003", "A4:C1:38:00:03:03");
        BlindActivitySKB screen = connected(fire);

        int before = fire.getReceived().size();
        screen.tempUpButtionOnClick(new View(screen));
        screen.tempUpButtionOnClick(new View(screen));
        screen.tempDownButtionOnClick(new View(screen));
        assertEquals("48", ((TextView) screen.findViewById(R.id.tvTargetTemp)).getText().toString());
        // The waiting overlay appears for the delayed send, and its hiding marks the end of the
        // send.
        waitWithClock(() -> screen.findViewById(R.id.waitingscreenLayout).getVisibility() == View.VISIBLE);
        waitWithClock(() -> screen.findViewById(R.id.waitingscreenLayout).getVisibility() == View.GONE);
        // 48 is three steps up from the lowest setting (46); only the last tap is sent.
        assertEquals(3, Collections.frequency(since(fire, before), "AT+PIO51"));
        // Once the send is over, the main target display shows the tapped value.
        assertEquals("48", ((TextView) screen.findViewById(R.id.targetTemperature)).getText().toString());
    }

    @Test
    public void aTargetSentToAFireThatGoesOutOfRangeStillEndsTheWait() throws Exception {
        Hm10Device fire = bleDevice("SKB-0007", "A4:C1:38:00:03:07");
        BlindActivitySKB screen = connected(fire);
        // One down tap is enough to start the delayed target send.
        screen.tempDownButtionOnClick(new View(screen));
        waitEndsWhenTheFireGoesAway(screen, fire);
    }

    @Test
    public void timingSettingsAreShownAndStored() throws Exception {
        Hm10Device fire = bleDevice("SKB-0004", "A4:C1:38:00:03:04");
        BlindActivitySKB screen = connected(fire);
        EditText inGroup = screen.findViewById(R.id.intervalInBetween);
        EditText betweenGroups = screen.findViewById(R.id.intervalBetweenGroups);

        screen.timingTestPageViewonClick(new View(screen));
        // With no stored timings, the page hints 80 and 300.
        assertEquals("80", inGroup.getHint().toString());
        assertEquals("300", betweenGroups.getHint().toString());
        inGroup.setText("90");
        betweenGroups.setText("250");
        // Set parses both fields as ints and stores them under their preference keys.
        screen.timingTestSetButtononClick(new View(screen));

        // The page is closed after a successful set.
        assertEquals(View.GONE, screen.findViewById(R.id.timingExperimentPage).getVisibility());
        assertEquals(90, PreferenceHelper.read("SKB IN PIO5", 0));
        assertEquals(250, PreferenceHelper.read("SKB BETWEEN PIO5 GROUP", 0));
    }

    @Test
    public void aBlankTimingFieldStoresNeither() throws Exception {
        Hm10Device fire = bleDevice("SKB-0005", "A4:C1:38:00:03:05");
        BlindActivitySKB screen = connected(fire);
        screen.timingTestPageViewonClick(new View(screen));
        ((EditText) screen.findViewById(R.id.intervalInBetween)).setText("90");
        screen.timingTestSetButtononClick(new View(screen));
        // Read with default 80, so it passes only if nothing was written under "SKB IN PIO5".
        assertEquals(80, PreferenceHelper.read("SKB IN PIO5", 80));
    }

    @Test
    public void batteryIconFollowsTheLevelTheSkbReports() throws Exception {
        Hm10Device fire = bleDevice("SKB-0006", "A4:C1:38:00:03:06");
        // The level is set before connecting, so the device reports 20 from the start.
        fire.setBattery(20);
        BlindActivitySKB screen = connected(fire);
        waitWithClock(() -> ((TextView) screen.findViewById(R.id.batteryMessage)).getText().toString().startsWith("Battery health is critical"));
        // Besides the message, the selected device holds a level under 60.
        assertTrue(screen.selected_blindSKB.getBattery_level() < 60);
    }

    @Test
    public void aCancelledHoldStopsRepeating() throws Exception {
        Hm10Device fire = bleDevice("SKB-0008", "A4:C1:38:00:03:08");
        cancelledHoldSendsNoMore(connected(fire), fire);
    }

    @Test
    public void inWifiModeTheTargetArrowLeavesTheScreenFree() throws Exception {
        hubAndGateway("HUB-G123456");
        targetArrowLeavesTheScreenFree(open(BlindActivitySKB.class, device("SKB-0010", "Blind", "Sky Smart", "A4:C1:38:00:03:10", false)));
    }

    @Test
    public void wifiIsOnAgainOnceTheSkbIsConnected() throws Exception {
        connected(bleDevice("SKB-0011", "A4:C1:38:00:03:11"));
        // Connecting over BLE must leave WifiManager reporting WiFi enabled.
        assertTrue(((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
    }
}
