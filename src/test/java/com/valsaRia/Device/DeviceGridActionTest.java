package com.valsaRia.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.standin.ble.Hm10Device;
import com.valsaRia.Device.Blind.Blind;
import com.valsaRia.Device.Blind.BlindMKT;
import com.valsaRia.Device.Blind.BlindMultiChannel;
import com.valsaRia.Device.Blind.BlindSSN;
import com.valsaRia.Device.Blind.BlindWB2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * Each device family's grid action, run against the stand-in BLE device: the commands it sends
 * and what it reports through the listener.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceGridActionTest {

    private BleTestLink link;

    private <T extends Device> T connect(String name, Class<T> type) {
        // The subclass comes from decideTypeByName and toChildrenType, so a name of the wrong
        // family gives another subclass and the cast in connect throws ClassCastException.
        Device device = Device.toChildrenType(new Device("make", name, Device.decideTypeByName(name), "model"));
        Hm10Device peripheral = new Hm10Device(name, "A4:C1:38:00:00:01");
        device.setDeviceAddress(peripheral.getAddress());
        // The link is kept in a field so tearDown can close it even when an assert fails.
        link = new BleTestLink(peripheral, device);
        return type.cast(device);
    }

    @After
    public void tearDown() {
        // The link is still null when a test fails before making one.
        if (link != null) link.close();
    }

    @Test
    public void aToggleTapSwitchesThePowerPinToTheOtherStateAndKeepsIt() {
        Toggle toggle = connect("HZN-0001", Toggle.class);

        toggle.onGridClickAsynctask(link.app, link.doer, link);
        assertEquals("true Task_ZoneCont_Click", link.awaitReport());
        // The first tap on a fresh peripheral turns output B on and sets both connection masks to
        // 0x3FF.
        assertTrue(link.peripheral.getOutput('B'));
        assertEquals(0x3FF, link.peripheral.getAfterConnection());
        assertEquals(0x3FF, link.peripheral.getBeforeConnection());

        toggle.onGridClickAsynctask(link.app, link.doer, link);
        assertEquals("true Task_ZoneCont_Click", link.awaitReport());
        // The second tap switches B off and clears the after-connection mask to 0; two taps give
        // exactly two reports.
        assertFalse(link.peripheral.getOutput('B'));
        assertEquals(0, link.peripheral.getAfterConnection());
        assertEquals(2, link.reports.size());
    }

    @Test
    public void aToggleMomentaryTapPressesAndReleasesThePowerButton() {
        ToggleMomentary toggle = connect("HZN-Z001", ToggleMomentary.class);

        toggle.onGridClickAsynctask(link.app, link.doer, link);

        assertEquals("true Task_ZoneCont_Click", link.awaitReport());
        assertEquals(Arrays.asList("AT+PIOB0", "AT+PIOB1"), link.peripheral.getReceived());
    }

    @Test
    public void aLogFireTapPressesPowerTwiceSwitchesOnAndReadsTheBattery() {
        LogFire logFire = connect("H&G-1", LogFire.class);
        link.peripheral.setBattery(90);

        logFire.onGridClickAsynctask(link.app, link.doer, link);

        assertEquals("true Task_ZoneCont_Click", link.awaitReport());
        assertEquals("On", logFire.getState());
        assertEquals(90, logFire.getBattery_level());
        // Ten commands go out before the presses; entries 10 to 14 are two power press-and-release
        // pairs followed by the battery query.
        assertEquals(Arrays.asList("AT+PIO20", "AT+PIO21", "AT+PIO20", "AT+PIO21", "AT+BATT?"),
                link.peripheral.getReceived().subList(10, 15));
    }

    @Test
    public void aBlindsUpDownAndStopEachPressAndReleaseTheirButton() {
        BlindMultiChannel blind = connect("BEC-D001", BlindMultiChannel.class);

        blind.deviceViewAsyncTask(link.app, link.doer, link, BlindMultiChannel.TASK_IDX_UP);
        assertEquals("true UP", link.awaitReport());
        blind.deviceViewAsyncTask(link.app, link.doer, link, BlindMultiChannel.TASK_IDX_DOWN);
        assertEquals("true DOWN", link.awaitReport());
        blind.deviceViewAsyncTask(link.app, link.doer, link, BlindMultiChannel.TASK_IDX_STOP);
        assertEquals("true STOP", link.awaitReport());

        assertEquals(Arrays.asList("AT+PIO20", "AT+PIO21", "AT+PIO40", "AT+PIO41", "AT+PIO30", "AT+PIO31"),
                link.peripheral.getReceived());
    }

    @Test
    public void theBatteryCheckReportsTheLevelTheDeviceGivesAndNothingElse() {
        BlindMultiChannel blind = connect("BEC-D001", BlindMultiChannel.class);
        link.peripheral.setBattery(83);

        blind.deviceViewAsyncTask(link.app, link.doer, link, Device.TASK_IDX_BATTCHECK);

        assertEquals("battery 83", link.awaitReport());
        // After settle(500) the list still holds one report and the peripheral got only the
        // battery query, so the check sends and reports nothing more.
        link.settle(500);
        assertEquals(83, blind.getBattery_level());
        assertEquals(Arrays.asList("AT+BATT?"), link.peripheral.getReceived());
        assertEquals(1, link.reports.size());
    }

    @Test
    public void aSkySmartCheckReportsCheck() {
        BlindSSN fire = connect("SSN-0001", BlindSSN.class);
        fire.deviceViewAsyncTask(link.app, link.doer, link, Blind.TASK_IDX_CHECK);
        assertEquals("true CHECK", link.awaitReport());
    }

    @Test
    public void aMertikOnReportsOn() {
        // A Mertik is told by its model ("Mertik Series"), as the device list stores it.
        BlindMKT fire = (BlindMKT) Device.toChildrenType(new Device("make", "MKT-0001", "Mertik", "Mertik Series"));
        // Unlike connect, this test sets no device address on the device.
        link = new BleTestLink(new Hm10Device("MKT-0001", "A4:C1:38:00:00:01"), fire);
        fire.deviceViewAsyncTask(link.app, link.doer, link, "ON");
        assertEquals("true ON", link.awaitReport());
    }

    @Test
    public void aWeatherSmartUpWithAKnownStatusReportsUp() {
        BlindWB2 fire = connect("WB2-0001", BlindWB2.class);
        // STOP runs first so the device has a known status; UP then reports UP and leaves the
        // controller powered.
        fire.deviceViewAsyncTask(link.app, link.doer, link, BlindWB2.TASK_IDX_STOP);
        assertEquals("true STOP", link.awaitReport());
        fire.deviceViewAsyncTask(link.app, link.doer, link, BlindWB2.TASK_IDX_UP);
        assertEquals("true UP", link.awaitReport());
        assertTrue(link.peripheral.isControllerPowerOn());
    }

    @Test
    public void aWeatherSmartLightBeforeAnyStatusSendsTheDownPressInstead() {
        BlindWB2 fire = connect("WB2-0001", BlindWB2.class);
        // With no status read yet, the light task reports DOWN and sends the PIO4 press and
        // release instead.
        fire.deviceViewAsyncTask(link.app, link.doer, link, BlindWB2.TASK_LIGHT);
        assertEquals("true DOWN", link.awaitReport());
        assertEquals(Arrays.asList("AT+PIO40", "AT+PIO41"), link.peripheral.getReceived());
    }
}
