package com.valsaRia.Device.Blind;

import static com.valsaRia.Device.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ServerURLs;
import com.standin.StandInServer;
import com.standin.ble.BleRadio;
import com.standin.ble.Hm10Device;
import com.valsaRia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BlindMultiChannelActivityTest {

    private Hm10Device remote;

    private BlindMultiChannelActivity openOverBle() throws Exception {
        // channel_arr is static; clearing it keeps channels from an earlier test out of this
        // screen.
        BlindMultiChannel.channel_arr.clear();
        remote = bleDevice("BEC-D0001", "A4:C1:38:00:02:01");
        BlindMultiChannelActivity screen = open(BlindMultiChannelActivity.class,
                device("BEC-D0001", "Blind MultiChannel", "Becker", remote.getAddress(), true));
        // Waits for the instruction doer to exist as well as for the link, since the buttons send
        // through it.
        waitFor(() -> screen.bleInstrDoer != null && screen.getmIsConnected() && !screen.mIsProcessing);
        return screen;
    }

    private void press(BlindMultiChannelActivity screen, Runnable button, String... expected) throws Exception {
        int before = remote.getReceived().size();
        button.run();
        // The wait needs at least as many commands as expected and an idle screen; the exact
        // compare then fails on any extra command too.
        waitFor(() -> since(remote, before).size() >= expected.length && !screen.mIsProcessing);
        assertEquals(Arrays.asList(expected), since(remote, before));
    }

    @Test
    public void upDownAndStopPressTheirRemoteButtons() throws Exception {
        BlindMultiChannelActivity screen = openOverBle();
        press(screen, () -> screen.bBlindUpButtonOnClick(null), "AT+PIO20", "AT+PIO21");
        press(screen, () -> screen.bBlindDownButtonOnClick(null), "AT+PIO40", "AT+PIO41");
        press(screen, () -> screen.bBlindStopButtonOnClick(null), "AT+PIO30", "AT+PIO31");
    }

    @Test
    public void aChosenChannelIsSelectedOnTheRemoteBeforeTheNextMove() throws Exception {
        BlindMultiChannelActivity screen = openOverBle();
        // Channel 2 is chosen through its view; idling the main looper runs the work the click
        // posted before the next press.
        screen.bBlindChannelBtnOnClick(screen.findViewById(R.id.imgChannel2));
        shadowOf(Looper.getMainLooper()).idle();
        // With channel 2 chosen, the up press is preceded by one PIO7 press and release and then
        // two PIO5 presses and releases.
        press(screen, () -> screen.bBlindUpButtonOnClick(null),
                "AT+PIO70", "AT+PIO71", "AT+PIO50", "AT+PIO51", "AT+PIO50", "AT+PIO51", "AT+PIO20", "AT+PIO21");
    }

    @Test
    public void setChannelReadsTheRemoteAndFreesTheButtons() throws Exception {
        BlindMultiChannelActivity screen = openOverBle();
        screen.setButtonOnClick(null);
        // The busy flag is already set when setButtonOnClick returns, so the other buttons are
        // locked at once.
        assertTrue(screen.mIsProcessing);
        waitFor(() -> !screen.mIsProcessing);
        assertTrue(screen.isAlreadySet());
        // Once the channel is set, a plain stop press must again send only its own press and
        // release.
        press(screen, () -> screen.bBlindStopButtonOnClick(null), "AT+PIO30", "AT+PIO31");
    }

    @Test
    public void inWifiModeUpIsFiledForTheHub() throws Exception {
        ServerURLs.base = StandInServer.start();
        BleRadio.install(app());
        BlindMultiChannelActivity screen = open(BlindMultiChannelActivity.class,
                device("BEC-D0002", "Blind MultiChannel", "Becker", "A4:C1:38:00:02:02", false));
        // A device opened with the BLE flag false must end up in WiFi mode.
        assertEquals(com.valsaRia.Device.DeviceBaseBleActivity.TELE_MOD_WIFI, screen.TELE_MOD_CURNT);
        screen.bBlindUpButtonOnClick(null);
        // The hub file is looked up under BC1D0002, not under the device name.
        waitFor(() -> StandInServer.hubFile("BC1D0002", "CMDS.JSON") != null && answered("Up"));
        assertTrue(StandInServer.hubFile("BC1D0002", "CMDS.JSON").contains("\"Up\""));
    }

    @Test
    public void inWifiModeTheFiledMoveExpectsTheRepliesTheRemoteGives() throws Exception {
        ServerURLs.base = StandInServer.start();
        BleRadio.install(app());
        BlindMultiChannelActivity screen = open(BlindMultiChannelActivity.class,
                device("BEC-D0003", "Blind MultiChannel", "Becker", "A4:C1:38:00:02:03", false));
        screen.bBlindDownButtonOnClick(null);
        waitFor(() -> StandInServer.hubFile("BC1D0003", "CMDS.JSON") != null && answered("Down"));
        String filed = StandInServer.hubFile("BC1D0003", "CMDS.JSON");
        // The filed down move carries both replies the remote gives, for the press and for the
        // release.
        assertTrue(filed.contains("OK+PIO4:0") && filed.contains("OK+PIO4:1"));
    }

    @Test
    public void theDemoRemoteOpensWithItsFiveChannels() {
        BlindMultiChannel.channel_arr.clear();
        BlindMultiChannelActivity screen = open(BlindMultiChannelActivity.class,
                device("Demo Blind multi-channel", "Demo", "Demo", "Unknown", false));
        // The demo remote shows five channel views: the fifth is visible and the sixth is gone.
        assertEquals(android.view.View.VISIBLE, screen.findViewById(R.id.imgChannel5).getVisibility());
        assertEquals(android.view.View.GONE, screen.findViewById(R.id.imgChannel6).getVisibility());
    }

    @Test
    public void inWifiModeACommandThatCannotBeFiledIsNotShownAsSent() throws Exception {
        ServerURLs.base = StandInServer.start();
        // A stopped server makes filing fail, so the toast appears and no answer for Up is
        // recorded.
        StandInServer.stop();
        BleRadio.install(app());
        BlindMultiChannelActivity screen = open(BlindMultiChannelActivity.class,
                device("BEC-D0004", "Blind MultiChannel", "Becker", "A4:C1:38:00:02:04", false));
        screen.bBlindUpButtonOnClick(null);
        waitFor(() -> "Network Operation failed. Please check Internet connection".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(answered("Up"));
    }
}
