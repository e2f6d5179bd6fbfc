// Stand-in for a Sky Smart fireplace ("SSN-...", "SSV-..."): an HM-10 module (all of Hm10Device's
// AT commands) whose outputs are wired to the receiver's active-low buttons, held high while idle:
// PIO2 on (and flame up), PIO3 off (and flame down), PIO4 mode (the target down to its lowest,
// LOWEST_TARGET), PIO5 set (the target one degree up), PIO8 check. The receiver acts when a button
// is pressed (its pin falls). ON and OFF switch the fire by hand; MODE and SET put it under its
// thermostat, which keeps the fire lit while the inside temperature is below the target. CHECK
// makes the receiver send its status over the serial line: "[85, <flags>, <inside>, <outside>]",
// flags 16 while the fire burns plus 1 under the thermostat, temperatures in whole degrees F (the
// inside one is the module's own sensor, AT+TEMP?).
package com.standin.ble;

import java.util.Locale;

public class SkySmartReceiver extends Hm10Device {

    static final int LOWEST_TARGET = 45;

    private boolean fire;
    private boolean thermostat;
    private int target = 72;
    private int outside = 40;

    /** A receiver with its fire off, by hand. */
    public SkySmartReceiver(String name, String address) {
        super(name, address);
        setIdleOutputs(0x3FF);
    }

    /** The fire switched on or off at the fireplace, by hand. */
    public synchronized SkySmartReceiver setFire(boolean on) {
        fire = on;
        thermostat = false;
        return this;
    }

    public synchronized SkySmartReceiver setOutsideTemperature(int fahrenheit) {
        outside = fahrenheit;
        return this;
    }

    public synchronized int getTarget() {
        return target;
    }

    public synchronized boolean isFireOn() {
        return thermostat ? inside() < target : fire;
    }

    private int inside() {
        return Math.round(getTemperature() * 1.8f + 32);
    }

    @Override
    protected String onFall(char pin) {
        switch (pin) {
            case '2': case '3':
                setFire(pin == '2');
                return null;
            case '4': case '5':
                target = pin == '4' ? LOWEST_TARGET : target + 1;
                thermostat = true;
                return null;
            case '8':
                return String.format(Locale.ROOT, "[85, %d, %d, %d]",
                        (isFireOn() ? 16 : 0) + (thermostat ? 1 : 0), inside(), outside);
            default:
                return null;
        }
    }
}
