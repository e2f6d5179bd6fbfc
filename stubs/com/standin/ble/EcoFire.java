// Stand-in for an Eco Fire ("ECF-..."): an HM-10 module (all of Hm10Device's AT commands) wired to
// the fire's receiver and its flame sensor. A pulse on PIO9 ("AT+PIO91" then "AT+PIO90") presses
// the receiver's on button and lights the flame, a pulse on PIOA its off button and puts the flame
// out; the receiver acts when the pulse ends. The flame sensor is on the module's analog input 5:
// "AT+ADC5?" reads LIT_VOLTS while the flame burns and OUT_VOLTS while it is out.
package com.standin.ble;

public class EcoFire extends Hm10Device {

    static final float LIT_VOLTS = 2.40f;
    static final float OUT_VOLTS = 0.10f;

    private boolean lit;

    /** An Eco Fire with its flame out. */
    public EcoFire(String name, String address) {
        super(name, address);
        setAdc('5', OUT_VOLTS);
    }

    public synchronized boolean isLit() {
        return lit;
    }

    @Override
    protected String onFall(char pin) {
        if (pin == '9' || pin == 'A') {
            lit = pin == '9';
            setAdc('5', lit ? LIT_VOLTS : OUT_VOLTS);
        }
        return null;
    }
}
