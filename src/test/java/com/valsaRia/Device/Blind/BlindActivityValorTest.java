package com.valsaRia.Device.Blind;

import static com.valsaRia.Device.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ServerURLs;
import com.standin.StandInServer;
import com.standin.ble.Hm10Device;
import com.valsaRia.Device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BlindActivityValorTest {

    private Hm10Device fire;

    /** Opened as BlindValor.toDeviceActivity opens it, then ready once the status read is done. */
    private BlindActivityValor openOverBle(String name) throws Exception {
        // The attempt counters are static, so they outlive a single test; zeroing them makes every
        // open start from the same count.
        BlindValor.attempt_id = 0;
        BlindValor.attempt_id_up = 0;
        fire = bleDevice(name, "A4:C1:38:00:03:01");
        BlindActivityValor screen = open(BlindActivityValor.class, device(name, "Valor", "Valor Series", fire.getAddress(), true));
        // Ready means three things at once: the status read was sent, the screen reports a
        // connection, and it is not busy. Clicking earlier could mix the click's commands with the
        // opening traffic.
        waitFor(() -> fire.getReceived().contains("AT+ADC7?") && screen.getmIsConnected() && !screen.mIsProcessing);
        return screen;
    }

    @Test
    public void powerOnThenOffRunsTheIgnitionAndShutdownPresses() throws Exception {
        BlindActivityValor screen = openOverBle("MRT-0001");
        // Received count before the click; since() is read from here on, so the opening commands
        // stay out of the comparison.
        int before = fire.getReceived().size();
        screen.bPowerButtonOnClick(null);
        // Waiting for at least four commands and an idle screen keeps the exact-list assert from
        // running on a partial sequence.
        waitFor(() -> since(fire, before).size() >= 4 && !screen.mIsProcessing);
        assertEquals(Arrays.asList("AT+PIO81", "AT+PIOA1", "AT+PIO80", "AT+PIOA0"), since(fire, before));

        int afterOn = fire.getReceived().size();
        screen.bPowerButtonOffClick(null);
        waitFor(() -> since(fire, afterOn).contains("AT+PIO51") && !screen.mIsProcessing);
        // Power off sends six commands and ends with PIO51, which is why the wait above keys on
        // that command.
        assertEquals(Arrays.asList("AT+PIO80", "AT+PIO90", "AT+PIOA0", "AT+PIO91", "AT+PIO90", "AT+PIO51"), since(fire, afterOn));
    }

    @Test
    public void upDownAndStopPressTheBlindButtons() throws Exception {
        BlindActivityValor screen = openOverBle("MRT-0002");
        // The expected presses come from the constants of a BlindValor built over the screen's own
        // selected device.
        BlindValor valor = new BlindValor(0, screen.selected_dev);
        Runnable[] buttons = {() -> screen.bBlindUpButtonOnClick(null),
                () -> screen.bBlindDownButtonOnClick(null), () -> screen.bBlindStopButtonOnClick(null)};
        String[] presses = {valor.UP_BUTTON_DOWN, valor.DOWN_BUTTON_DOWN, valor.STOP_BUTTON_DOWN};
        for (int i = 0; i < buttons.length; i++) {
            int before = fire.getReceived().size();
            String press = presses[i];
            buttons[i].run();
            // up and down do not lock the screen, so the press itself is waited for
            waitFor(() -> since(fire, before).contains(press) && !screen.mIsProcessing);
        }
    }

    @Test
    public void inWifiModePowerGoesThroughTheZonesHub() throws Exception {
        hubAndGateway("HUB-G123456");
        BlindActivityValor screen = open(BlindActivityValor.class, device("MRT-0003", "Valor", "Valor Series", "A4:C1:38:00:03:03", false));
        screen.bPowerButtonOnClick(null);
        waitFor(() -> gatewayGot("WiFi_HUB-G_123456", "ON", "MRT-0003"));
        screen.bPowerButtonOffClick(null);
        waitFor(() -> gatewayGot("WiFi_HUB-G_123456", "OFF", "MRT-0003"));
    }

    @Test
    public void inWifiModeTheBlindButtonsFileTheUpAndDownCommands() throws Exception {
        ServerURLs.base = StandInServer.start();
        Device dev = device("MRT-0004", "Valor", "Valor Series", "A4:C1:38:00:03:04", false);
        BlindActivityValor screen = open(BlindActivityValor.class, dev);
        screen.bBlindUpButtonOnClick(null);
        // String.valueOf turns a file not yet written (null) into the text "null", so the wait
        // keeps polling instead of throwing.
        waitFor(() -> String.valueOf(StandInServer.hubFile("MRT-0004", "CMDS.JSON")).contains("\"Up\"") && answered("Up"));
        screen.bBlindDownButtonOnClick(null);
        waitFor(() -> String.valueOf(StandInServer.hubFile("MRT-0004", "CMDS.JSON")).contains("\"Down\"") && answered("Down"));
    }

    @Test
    public void inWifiModeACommandThatCannotBeFiledIsNotShownAsSent() throws Exception {
        ServerURLs.base = StandInServer.start();
        // Starting and then stopping the server leaves a base URL that no longer answers, so
        // filing the command fails.
        StandInServer.stop();
        BlindActivityValor screen = open(BlindActivityValor.class, device("MRT-0005", "Valor", "Valor Series", "A4:C1:38:00:03:05", false));
        screen.bBlindUpButtonOnClick(null);
        waitFor(() -> "Network Operation failed. Please check Internet connection".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure toast, no answer for Up may be recorded.
        assertFalse(answered("Up"));
    }
}
