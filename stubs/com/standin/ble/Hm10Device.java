// Stand-in for a device built on an HM-10 BLE serial module (the HZN toggles, Heat & Glo log
// fires, the blinds and fireplace remotes): one service 0xFFE0 whose characteristic 0xFFE1 carries
// the serial line both ways. It answers the module's AT commands from its state, as the module
// does: "AT+PIO<p><v>" drives output pin p (2-9, A, B) -> "OK+PIO<p>:<v>"; "AT+PIO<p>?" ->
// "OK+PIO<p>:<v>"; "AT+MPIO<hex>" drives all ten outputs (bit 0 = PIO2 ... bit 9 = PIOB) ->
// "OK+Set:<hex>"; "AT+AFTC<hex>" / "AT+BEFC<hex>" set the outputs taken after a connection is
// made / before one (at power-up and after a disconnect) -> "OK+Set:<hex>"; "AT+MPIO?",
// "AT+AFTC?", "AT+BEFC?" -> "OK+Get:<hex>"; "AT+BATT?" -> "OK+Get:<000-100>" (battery %);
// "AT+TEMP?" -> "OK+Get:<ddd.dd>" (degrees C); "AT+ADC<p>?" -> "OK+ADC<p>:<v.vv>" (volts on the
// pin); "AT+NAME?" -> "OK+NAME:<name>". A device named "WB2-..." (Weather Smart) also has its
// controller's two outputs, 1 = power and 2 = light: "1Y", "1N", "1Y2N", ... set them and
// "AT+DATA?" reads them, each answered "1Y:2N" style. Anything else is answered "ERROR".
// Replies go out as notifications of 0xFFE1 (20 bytes each) once the phone has subscribed. A kind
// with a device wired to the outputs (EcoFire, SkySmartReceiver, StarTrekController) acts in onFall.
package com.standin.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Hm10Device extends BlePeripheral {

    public static final UUID SERIAL_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID SERIAL_CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

    private static final String PINS = "23456789AB";
    private static final Pattern PIO_SET = Pattern.compile("AT\\+PIO([2-9AB])([01])");
    private static final Pattern PIO_GET = Pattern.compile("AT\\+PIO([2-9AB])\\?");
    private static final Pattern MASK_SET = Pattern.compile("AT\\+(MPIO|AFTC|BEFC)([0-3][0-9A-F]{2})");
    private static final Pattern MASK_GET = Pattern.compile("AT\\+(MPIO|AFTC|BEFC)\\?");
    private static final Pattern ADC_GET = Pattern.compile("AT\\+ADC([2-9AB])\\?");
    private static final Pattern CONTROLLER_SET = Pattern.compile("1([YN])(?:2([YN]))?");

    private int outputs;
    private int afterConnection;
    private int beforeConnection;
    /**
     * Battery and temperature keep these fixed values until a test sets them. A real module
     * measures both.
     */
    private int battery = 100;
    private float temperature = 21.5f;
    private final float[] adc = new float[PINS.length()];
    private boolean power;
    private boolean light;
    private final List<String> received = new ArrayList<>();

    public Hm10Device(String name, String address) {
        super(name, address);
    }

    // ---- state, as a person or the device's own hardware changes it ----

    /** @param pin '2'..'9', 'A', 'B' */
    public synchronized boolean getOutput(char pin) {
        return (outputs >> PINS.indexOf(pin) & 1) == 1;
    }

    public synchronized int getOutputs() {
        return outputs;
    }

    public synchronized int getAfterConnection() {
        return afterConnection;
    }

    public synchronized int getBeforeConnection() {
        return beforeConnection;
    }

    public synchronized int getBattery() {
        return battery;
    }

    /**
     * There is no range check here: 150 is answered "OK+Get:150" and 1000 "OK+Get:1000", though a
     * real module reports only 000 to 100.
     */
    public synchronized void setBattery(int percent) {
        battery = percent;
    }

    public synchronized float getTemperature() {
        return temperature;
    }

    public synchronized void setTemperature(float celsius) {
        temperature = celsius;
    }

    public synchronized void setAdc(char pin, float volts) {
        adc[PINS.indexOf(pin)] = volts;
    }

    public synchronized boolean isControllerPowerOn() {
        return power;
    }

    public synchronized boolean isControllerLightOn() {
        return light;
    }

    /** Every line the device has received, in order. */
    public synchronized List<String> getReceived() {
        return new ArrayList<>(received);
    }

    /** Whether it has the Weather Smart controller behind the module. */
    protected boolean hasController() {
        return getName().startsWith("WB2-");
    }

    // ---- GATT ----

    @Override
    protected List<BluetoothGattService> buildServices() {
        BluetoothGattService service = new BluetoothGattService(SERIAL_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic serial = new BluetoothGattCharacteristic(SERIAL_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        serial.addDescriptor(new BluetoothGattDescriptor(GattLink.CLIENT_CHARACTERISTIC_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(serial);
        return Collections.singletonList(service);
    }

    @Override
    protected List<UUID> advertisedServices() {
        return Collections.singletonList(SERIAL_SERVICE);
    }

    @Override
    protected synchronized void onPowerOn() {
        outputs = beforeConnection;
    }

    @Override
    protected synchronized void onConnected(GattLink link) {
        outputs = afterConnection;
    }

    @Override
    protected synchronized void onDisconnected(GattLink link) {
        outputs = beforeConnection;
    }

    @Override
    protected void onWrite(GattLink link, BluetoothGattCharacteristic c, byte[] value) {
        if (!SERIAL_CHARACTERISTIC.equals(c.getUuid())) return;
        String line = new String(value, StandardCharsets.UTF_8).trim();
        String reply;
        List<String> behind = new ArrayList<>();
        synchronized (this) {
            received.add(line);
            int before = outputs;
            reply = answer(line);
            for (int i = 0; i < PINS.length(); i++) {
                String text = ((before & ~outputs) >> i & 1) == 1 ? onFall(PINS.charAt(i)) : null;
                if (text != null) behind.add(text);
            }
        }
        if (reply != null) {
            send(link, c, reply);
        }
        for (String text : behind) {
            send(link, c, text);
        }
    }

    /**
     * Output pin fell from 1 to 0: what the device wired behind the module does then (a press of
     * an active-low button, the end of an active-high pulse); runs with the device locked.
     * @return the text that device sends the phone over the serial line, or null for none.
     */
    protected String onFall(char pin) {
        return null;
    }

    /** The outputs the module holds before and after a connection, as AT+BEFC and AT+AFTC set them. */
    protected synchronized void setIdleOutputs(int mask) {
        outputs = afterConnection = beforeConnection = mask;
    }

    /** Sends text to the phone over the serial characteristic. */
    protected void send(GattLink link, BluetoothGattCharacteristic c, String text) {
        link.notify(c, text.getBytes(StandardCharsets.UTF_8));
    }

    /** @return the module's answer to one line written by the phone, or null for none. */
    protected String answer(String line) {
        Matcher m;
        if ((m = PIO_SET.matcher(line)).matches()) {
            int bit = 1 << PINS.indexOf(m.group(1).charAt(0));
            outputs = m.group(2).equals("1") ? outputs | bit : outputs & ~bit;
            return "OK+PIO" + m.group(1) + ":" + m.group(2);
        }
        if ((m = PIO_GET.matcher(line)).matches()) {
            return "OK+PIO" + m.group(1) + ":" + (getOutput(m.group(1).charAt(0)) ? "1" : "0");
        }
        if ((m = MASK_SET.matcher(line)).matches()) {
            int mask = Integer.parseInt(m.group(2), 16);
            switch (m.group(1)) {
                case "MPIO": outputs = mask; break;
                case "AFTC": afterConnection = mask; break;
                default: beforeConnection = mask; break;
            }
            return "OK+Set:" + m.group(2);
        }
        if ((m = MASK_GET.matcher(line)).matches()) {
            int mask = m.group(1).equals("MPIO") ? outputs
                    : m.group(1).equals("AFTC") ? afterConnection : beforeConnection;
            return "OK+Get:" + String.format(Locale.ROOT, "%03X", mask);
        }
        if ((m = ADC_GET.matcher(line)).matches()) {
            return "OK+ADC" + m.group(1) + ":" + String.format(Locale.ROOT, "%.2f", adc[PINS.indexOf(m.group(1).charAt(0))]);
        }
        switch (line) {
            case "AT+BATT?":
                return "OK+Get:" + String.format(Locale.ROOT, "%03d", battery);
            case "AT+TEMP?":
                return "OK+Get:" + String.format(Locale.ROOT, "%06.2f", temperature);
            case "AT+NAME?":
                return "OK+NAME:" + getName();
            default:
                break;
        }
        if (hasController()) {
            if ((m = CONTROLLER_SET.matcher(line)).matches()) {
                power = m.group(1).equals("Y");
                if (m.group(2) != null) light = m.group(2).equals("Y");
                return controllerState();
            }
            if (line.equals("AT+DATA?")) {
                return controllerState();
            }
        }
        return "ERROR";
    }

    private String controllerState() {
        return "1" + (power ? "Y" : "N") + ":2" + (light ? "Y" : "N");
    }
}
