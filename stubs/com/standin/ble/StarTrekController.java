// Stand-in for a Star Trek fireplace controller ("S44-", "S42-", "S23-", "B44-...") behind an HM-10
// module (all of Hm10Device's AT commands). The module's outputs are wired to the controller's
// active-low buttons, held high while idle: PIO2 power, PIO3 thermostat (its mode steps 0 off ->
// 1 on -> 2 smart -> 0, while the fire is on); the controller acts when a button is pressed (its pin
// falls). The module sends a read-out of the controller's state every READ_OUT_INTERVAL_MS while a
// phone is connected, and at once when a press changes it: "11:" while the fire is on, "00:" while
// it is off, then the controller's eight indicator digits. An S44, S42 or S23 shows "32103210"
// while its thermostat is on and "00000000" otherwise; a B44 shows "21212121" while off,
// "20002000" while on under its thermostat and "20202020" while on without it.
package com.standin.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class StarTrekController extends Hm10Device {

    static final long READ_OUT_INTERVAL_MS = 1000;

    private boolean on;
    private int thermostatMode;
    /** The serial characteristic of the last connection (one phone at a time). */
    private volatile BluetoothGattCharacteristic serial;

    /** A controller with its fire off and its thermostat off. */
    public StarTrekController(String name, String address) {
        super(name, address);
        setIdleOutputs(0x3FF);
    }

    public synchronized boolean isFireOn() {
        return on;
    }

    synchronized String readOut() {
        String digits;
        if (getName().startsWith("B44-")) {
            digits = !on ? "21212121" : thermostatMode == 1 ? "20002000" : "20202020";
        } else {
            digits = on && thermostatMode == 1 ? "32103210" : "00000000";
        }
        return (on ? "11:" : "00:") + digits;
    }

    @Override
    protected List<BluetoothGattService> buildServices() {
        List<BluetoothGattService> services = super.buildServices();
        serial = services.get(0).getCharacteristic(SERIAL_CHARACTERISTIC);
        return services;
    }

    @Override
    protected void onConnected(GattLink link) {
        super.onConnected(link);
        BluetoothGattCharacteristic c = serial;
        ScheduledFuture<?>[] readOuts = new ScheduledFuture<?>[1];
        readOuts[0] = radio.air.scheduleWithFixedDelay(() -> {
            if (link.isConnected()) {
                send(link, c, readOut());
            } else {
                readOuts[0].cancel(false);
            }
        }, READ_OUT_INTERVAL_MS, READ_OUT_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    @Override
    protected String onFall(char pin) {
        if (pin == '2') {
            on = !on;
        } else if (pin == '3' && on) {
            thermostatMode = (thermostatMode + 1) % 3;
        } else {
            return null;
        }
        return readOut();
    }
}
