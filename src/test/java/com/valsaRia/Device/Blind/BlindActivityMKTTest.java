/*
 * Checks which AT commands each Mertik Series button sends over BLE. The helper after records the
 * received count, runs a button, and waits for at least the expected number of new commands. It
 * then pauses, so that surplus commands are captured too and exact lists can be compared.
 */
package com.valsaRia.Device.Blind;

import static com.valsaRia.Device.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;

import android.view.View;

import com.standin.ble.Hm10Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BlindActivityMKTTest {

    /**
     * Set by openOverBle and read by after, so openOverBle must run first in each test.
     */
    private Hm10Device fire;

    /** Opened as BlindMKT.toDeviceActivity opens a "Mertik Series" fireplace. */
    private BlindActivityMKT openOverBle(String name) throws Exception {
        fire = bleDevice(name, "A4:C1:38:00:07:01");
        BlindActivityMKT screen = open(BlindActivityMKT.class, device(name, "Mertik", "Mertik Series", fire.getAddress(), true));
        // Unlike the other screens, this wait does not also require mIsProcessing to be false.
        waitFor(() -> fire.getReceived().contains("AT+TEMP?") && screen.getmIsConnected());
        return screen;
    }

    private List<String> after(Runnable button, int count) throws Exception {
        int before = fire.getReceived().size();
        button.run();
        waitFor(() -> since(fire, before).size() >= count);
        // Without this pause a surplus command still on its way would be missed; Thread.sleep
        // takes milliseconds, so this is a 600 ms margin.
        Thread.sleep(600);
        return since(fire, before);
    }

    @Test
    public void onAndOffPressThePowerButton() throws Exception {
        BlindActivityMKT screen = openOverBle("MKT-0001");
        // Four commands in this order for on, and only two for off.
        assertEquals(Arrays.asList("AT+PIO20", "AT+PIO30", "AT+PIO21", "AT+PIO31"), after(() -> screen.onButtonOnclick(new View(screen)), 4));
        assertEquals(Arrays.asList("AT+PIO20", "AT+PIO21"), after(() -> screen.offButtonOnclick(new View(screen)), 2));
    }

    @Test
    public void flameFanAndLightPagesSelectTheirModeOnTheRemote() throws Exception {
        BlindActivityMKT screen = openOverBle("MKT-0002");
        List<String> fan = after(() -> screen.fanButtonOnClick(new View(screen)), 8);
        // The fan page opens with the same two commands the flame page sends.
        assertEquals(Arrays.asList("AT+PIO30", "AT+PIO31"), fan.subList(0, 2));
        // Three AT+PIO50 presses appear among the eight fan commands.
        assertEquals(3, Collections.frequency(fan, "AT+PIO50"));
        // The light page is checked only by its count of AT+PIO50, two within six commands.
        assertEquals(2, Collections.frequency(after(() -> screen.lightButtoMKTnOnClick(new View(screen)), 6), "AT+PIO50"));
        assertEquals(Arrays.asList("AT+PIO30", "AT+PIO31"), after(() -> screen.flameButtonMKTOnClick(new View(screen)), 2));
    }
}
