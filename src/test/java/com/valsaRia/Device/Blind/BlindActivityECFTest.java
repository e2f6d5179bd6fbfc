package com.valsaRia.Device.Blind;

import static com.valsaRia.Device.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Switch;

import com.PreferenceHelper;
import com.standin.ble.Hm10Device;
import com.valsaRia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The Eco Fire screen, opened as BlindECF.toDeviceActivity opens it. */
@RunWith(RobolectricTestRunner.class)
public class BlindActivityECFTest {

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

        int before = fire.getReceived().size();
        light.setChecked(true);
        waitFor(() -> since(fire, before).contains("AT+AFTC100"));
        assertTrue(PreferenceHelper.read("light ECF status", false));

        int afterOn = fire.getReceived().size();
        light.setChecked(false);
        waitFor(() -> since(fire, afterOn).contains("AT+AFTC000"));
        assertEquals(false, PreferenceHelper.read("light ECF status", true));
    }

    @Test
    public void fireOnPressesTheReceiverButtonBetweenTwoReadings() throws Exception {
        Hm10Device fire = bleDevice("ECF-0002", "A4:C1:38:00:02:02");
        fire.setAdc('5', 0f);
        BlindActivityECF screen = connected(fire);
        waitFor(() -> !screen.isFireOn() && !screen.mIsProcessing);

        int before = fire.getReceived().size();
        screen.onButtonOnClick(new View(screen));
        waitFor(() -> {
            List<String> sent = since(fire, before);
            return sent.contains("AT+PIOA1") || sent.contains("AT+PIO91");
        });
        assertEquals("AT+ADC5?", since(fire, before).get(0));
        // The receiver lights the fire, so the second reading differs and the press is not repeated.
        fire.setAdc('5', 1.5f);
        waitFor(() -> screen.isFireOn() && !screen.mIsProcessing);
    }
}
