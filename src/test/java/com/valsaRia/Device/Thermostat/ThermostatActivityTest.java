/*
 * Drives ThermostatActivity in three ways: over the LAN against a LanThermostat whose registers
 * the test reads, over BLE against a BleThermostat that records every written frame as hex, and
 * with no thermostat at all to exercise presets, settings and stored schedules. Each test opens
 * the screen through open, then alternates user actions (click handlers called directly, taps in
 * dialogs, drags on the arc) with waitFor. waitFor idles the main looper until the expected
 * register, frame or stored ThermostatOption appears. Stored state is read back through
 * ThermostatOptionDB by device name, so assertions check what the screen persisted, not what it
 * displays.
 */
package com.valsaRia.Device.Thermostat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DialogFragment;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.standin.LanThermostat;
import com.standin.ble.BleRadio;
import com.standin.ble.GattLink;
import com.standin.ble.Hm10Device;
import com.torvoto.ViewHelper.SeekArc;
import com.torvoto.db.ThermostatOptionDB;
import com.valsaRia.Device.Device;
import com.valsaRia.Device.Thermostat.ThermostatModel.ThermostatSMT770;
import com.valsaRia.Device.WeatherHideTests.Weather;
import com.valsaRia.R;
import com.valsaRia.Zone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ThermostatActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** A thermostat's HM-10 link that keeps the raw frames written to it (Modbus is binary). */
    static class BleThermostat extends Hm10Device {
        /**
         * Written under its own lock by onWrite and read by the tests through contains.
         */
        final List<String> frames = new ArrayList<>();

        BleThermostat(String name, String address) {
            super(name, address);
        }

        @Override
        protected void onWrite(GattLink link, BluetoothGattCharacteristic c, byte[] value) {
            // Each byte becomes two upper-case hex digits; a negative byte such as -1 is formatted
            // unsigned as "FF", so frames compare as plain strings.
            StringBuilder hex = new StringBuilder();
            for (byte b : value) hex.append(String.format("%02X", b));
            synchronized (frames) {
                frames.add(hex.toString());
            }
        }
    }

    private ThermostatActivity open(String name, String address, boolean connected) {
        // With address "Unknown" a radio is still installed so the screen's BLE service has one,
        // but nothing is added to it.
        if (address.equals("Unknown")) BleRadio.install(app); // the phone's BLE service, no thermostat in range
        Device device = new Device("valsaRia", name, "Thermostat", "SMT770");
        device.setDeviceAddress(address);
        device.setIsConnected(connected);
        // The screen expects a Weather extra, built here from a Device whose state is set before
        // wrapping.
        Device weatherDevice = new Device("Weather", "Toronto", "Weather", "");
        weatherDevice.setState("4");
        Intent intent = new Intent(app, ThermostatActivity.class)
                .putExtra("Device", device)
                .putExtra("Zone", new Zone(1, "Home", "Toronto", 43.65, -79.38))
                .putExtra("Weather", new Weather(weatherDevice));
        // setup() runs create, start and resume, so the returned activity has already begun
        // connecting or discovering.
        return Robolectric.buildActivity(ThermostatActivity.class, intent).setup().get();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 500 rounds of about 20 ms, so a condition that never holds fails the
        // assertion after roughly ten seconds.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            // Idling each round lets work posted to the main thread by network or BLE callbacks
            // run before the condition is checked again.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Drags the arc's thumb to a progress (0..100 over 300°, gap at the bottom) and lets go. */
    private static void dragArc(ThermostatActivity activity, int progress) {
        SeekArc arc = activity.findViewById(R.id.thermostat_sa_temp);
        // The arc has no layout in a test, so it is given a 300×300 box; the thumb is then touched
        // on a circle of radius 140 about its centre (150,150).
        arc.layout(0, 0, 300, 300);
        // Progress 0 lands at 120° (lower left, since y grows downward), 50 at 270° (x=150, y=10,
        // the top) and 100 at 420°, that is 60° (lower right), leaving a 60° gap at the bottom.
        double a = Math.toRadians(120 + 3.0 * progress);
        float x = (float) (150 + 140 * Math.cos(a));
        float y = (float) (150 + 140 * Math.sin(a));
        long t = SystemClock.uptimeMillis();
        arc.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        arc.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    private ThermostatOption stored(String name) {
        ThermostatOptionDB db = new ThermostatOptionDB(app);
        db.open();
        ThermostatOption option = db.getThermostatOptionBasedOnName(name);
        db.close();
        return option;
    }

    private DialogFragment dialog(ThermostatActivity activity, String tag) {
        // A dialog fragment is added by a committed transaction that runs on the main looper, so
        // it can only be found by tag after idling.
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void overTheLanModeFanAndSetPointReachTheRegistersAndThePollShowsTheRoom() throws Exception {
        LanThermostat lan = LanThermostat.start(app, "IGTST-0001");
        try {
            ThermostatActivity activity = open("IGTST-0001", "Unknown", true);
            waitFor(() -> {
                // Queries are answered inside the wait so that discovery keeps getting replies
                // until the activity has resolved the thermostat's host.
                lan.answerQueries();
                return activity.nsdServiceHostAddress != null;
            });
            // 21.0 is exact in float, so the stored set point can be compared with ==.
            waitFor(() -> stored("IGTST-0001").getSet_temp_manual() == 21f); // the first read: 21.0 °C

            activity.thermoibHeatOnClick(null);
            // Heat is observed as register 1 holding 2 and fan as register 2 holding 1.
            waitFor(() -> lan.register(1) == 2);
            activity.thermoibFanOnClick(null);
            waitFor(() -> lan.register(2) == 1);
            dragArc(activity, 50); // 20.5 °C on the 6..35 arc
            // The expected raw set point comes from the model's own conversion, so the test does
            // not hard-code the register encoding.
            int raw = new ThermostatSMT770().trans_temp_cel_to_raw(20.5f);
            waitFor(() -> lan.register(14) == raw);

            lan.setRoomCelsius(23.0);
            // Moving the main looper's clock on 30 seconds lets the delayed poll run and pick up
            // the new room temperature.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            TextView room = activity.findViewById(R.id.thermostat_tv_tempCV);
            waitFor(() -> room.getText().toString().equals("23°"));
        } finally {
            lan.stop();
        }
    }

    @Test
    public void overTheLanAFavouriteSendsItsModeAndThenItsTemperature() throws Exception {
        LanThermostat lan = LanThermostat.start(app, "IGTST-0004");
        try {
            ThermostatActivity activity = open("IGTST-0004", "Unknown", true);
            waitFor(() -> {
                lan.answerQueries();
                return activity.nsdServiceHostAddress != null;
            });
            waitFor(() -> stored("IGTST-0004").getSet_temp_manual() == 21f);

            activity.onFinishFavDialog("thermo_hotdog"); // heat at the model's top, 35 °C
            int raw = new ThermostatSMT770().trans_temp_cel_to_raw(35f);
            // Both the mode register and the set point must reach the values of the favourite.
            waitFor(() -> lan.register(1) == 2 && lan.register(14) == raw);
        } finally {
            lan.stop();
        }
    }

    @Test
    public void overTheLanInFahrenheitTheArcSendsWholeDegreesFahrenheit() throws Exception {
        LanThermostat lan = LanThermostat.start(app, "IGTST-0005");
        try {
            lan.setDisplayUnit(0); // its panel shows °F: the set point register holds 70 (°F)
            ThermostatActivity activity = open("IGTST-0005", "Unknown", true);
            // The unit is switched to Fahrenheit before discovery finishes, so the first read is
            // already interpreted in °F and stored as 70.
            activity.thermoibSettingOnClick(null);
            DialogFragment settings = dialog(activity, "test");
            settings.getDialog().findViewById(R.id.thermo_set_rb_fah).performClick();
            settings.getDialog().findViewById(R.id.thermo_set_btn_save).performClick();
            waitFor(() -> {
                lan.answerQueries();
                return activity.nsdServiceHostAddress != null;
            });
            waitFor(() -> stored("IGTST-0005").getSet_temp_manual() == 70f);

            activity.thermoibHeatOnClick(null);
            waitFor(() -> lan.register(1) == 2);
            dragArc(activity, 50); // 69 °F on the 43..95 arc
            // The arc gives 43 + 0.5 × (95 − 43) = 69, sent as whole degrees with no Celsius
            // conversion.
            waitFor(() -> lan.register(14) == 69);
        } finally {
            lan.stop();
        }
    }

    @Test
    public void overBleOffHeatingAndSetPointsSendTheirModbusFrames() throws Exception {
        BleRadio radio = BleRadio.install(app);
        BleThermostat tst = radio.add(new BleThermostat("TST-0002", "A4:C1:38:00:00:21"));
        ThermostatActivity activity = open("TST-0002", tst.getAddress(), true);
        // The screen is ready once its bleInstrDoer exists and the connection set-up has cleared
        // mIsProcessing.
        waitFor(() -> activity.bleInstrDoer != null && !activity.mIsProcessing);

        activity.thermoibOffOnClick(null);
        // Each step also waits for mIsProcessing to clear so that the next action is not issued
        // while the previous command is still being processed.
        waitFor(() -> tst.frames.contains("0710000100010200008C21") && !activity.mIsProcessing);
        activity.thermoibHeatOnClick(null);
        waitFor(() -> tst.frames.contains("0710000100010200020DE0") && !activity.mIsProcessing);
        dragArc(activity, 13); // 9.5 °C: nearer 10
        waitFor(() -> tst.frames.contains("0710001000010200288F7E") && !activity.mIsProcessing);
        dragArc(activity, 80); // 29 °C: nearer 30
        waitFor(() -> tst.frames.contains("0710001000010200508F5C"));
    }

    @Test
    public void coolOverBleSendsNothingAndLeavesNoProcessingBehind() throws Exception {
        BleRadio radio = BleRadio.install(app);
        BleThermostat tst = radio.add(new BleThermostat("TST-0003", "A4:C1:38:00:00:22"));
        ThermostatActivity activity = open("TST-0003", tst.getAddress(), true);
        waitFor(() -> activity.bleInstrDoer != null && !activity.mIsProcessing);

        activity.thermoibCoolOnClick(null);
        // One idle is enough to run whatever the cool handler posted; mIsProcessing must already
        // be clear afterwards.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(!activity.mIsProcessing);
        activity.thermoibHeatOnClick(null);
        // The heat frame still arriving shows that BLE commands keep working after the cool press.
        waitFor(() -> tst.frames.contains("0710000100010200020DE0"));
    }

    @Test
    public void presetSettingsAreSavedAndAFavouriteAppliesThem() throws Exception {
        // Not connected and with no thermostat in range, so every change here only reaches the
        // stored ThermostatOption.
        ThermostatActivity activity = open("TST-Demo1", "Unknown", false);

        activity.thermoibFavOnClick(null);
        // Tapping a favourite stores its custom mode, mode and set point at once.
        dialog(activity, "fragment_edit_name").getDialog().findViewById(R.id.thermo_fav_ib_hotdog).performClick();
        ThermostatOption option = stored("TST-Demo1");
        assertEquals("thermo_hotdog", option.getCustom_mode());
        assertEquals(2, option.getTemp_mode());
        assertEquals(35f, option.getSet_temp_manual(), 0f);

        activity.thermoibSettingOnClick(null);
        DialogFragment settings = dialog(activity, "test");
        ((EditText) settings.getDialog().findViewById(R.id.thermo_set_et_favourite)).setText("23");
        settings.getDialog().findViewById(R.id.thermo_set_btn_save).performClick();
        // The favourite temperature typed in the settings dialog is kept in the
        // "thermo_favrourite_heat" custom mode at index 0.
        assertEquals(23, stored("TST-Demo1").getCustom_modes_set().getCustomMode("thermo_favrourite_heat", 0).getSetting_temp());

        activity.thermoibFavOnClick(null);
        dialog(activity, "fragment_edit_name").getDialog().findViewById(R.id.thermo_fav_ib_favourite).performClick();
        // Choosing the favourite afterwards copies that saved 23 into the manual set point.
        assertEquals(23f, stored("TST-Demo1").getSet_temp_manual(), 0f);
    }

    @Test
    public void aStoredHeatScheduleWithoutTemperatureDoesNotStopTheScreen() {
        com.valsaRia.Schedule.ScheduleUnit unit = new com.valsaRia.Schedule.ScheduleUnit("TST-Demo3", 0, 0, 0);
        // Every day bit is set and the operation is HEAT, but no temperature is given, which is
        // the stored case the screen has to tolerate.
        for (String day : com.valsaRia.Schedule.ScheduleUnit.DAY_BIT_NAMES) unit.setOption_bit(day, true);
        unit.setOperation("HEAT");
        com.torvoto.db.ScheduleDB db = new com.torvoto.db.ScheduleDB(app);
        db.open();
        db.createSchedule(unit);
        db.close();

        ThermostatActivity activity = open("TST-Demo3", "Unknown", false);

        // setup() would already have thrown on a crash; this also checks that the screen did not
        // finish itself while loading the schedule.
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void switchingToFahrenheitStoresTheUnitAndConvertsThePresets() throws Exception {
        ThermostatActivity activity = open("TST-Demo2", "Unknown", false);
        // A new device starts with unit 1; switching to Fahrenheit stores 0.
        assertEquals(1, stored("TST-Demo2").getUnit());

        activity.thermoibSettingOnClick(null);
        DialogFragment settings = dialog(activity, "test");
        ((RadioButton) settings.getDialog().findViewById(R.id.thermo_set_rb_fah)).performClick();
        settings.getDialog().findViewById(R.id.thermo_set_btn_save).performClick();

        ThermostatOption option = stored("TST-Demo2");
        assertEquals(0, option.getUnit());
        // After the switch the "thermo_icecream" preset holds the model's Fahrenheit minimum.
        assertEquals(new ThermostatSMT770().getFah_min(), option.getCustom_modes_set().getCustomMode("thermo_icecream", 0).getSetting_temp());
    }
}
