// Stand-in for one Bluetooth LE device near the phone (see BleRadio): its name, address and
// signal, whether it is switched on, the GATT services it offers, and what it does with what the
// phone writes to it. A device kind is a subclass: Hm10Device (the HM-10 serial module of the
// fireplaces, toggles and blinds), WifiHub; another kind (e.g. the ESP32 hub's RPC services)
// overrides buildServices and onWrite the same way.
package com.standin.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BlePeripheral {

    private final String name;
    private final String address;
    private volatile int rssi = -60;
    private volatile boolean poweredOn = true;
    final List<GattLink> links = new CopyOnWriteArrayList<>();
    BleRadio radio;
    BluetoothDevice device;

    /** @param address upper-case, "AA:BB:CC:DD:EE:FF" */
    protected BlePeripheral(String name, String address) {
        this.name = name;
        this.address = address;
    }

    void attach(BleRadio radio, BluetoothDevice device) {
        this.radio = radio;
        this.device = device;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public boolean isPoweredOn() {
        return poweredOn;
    }

    /** True while a phone is connected to it. */
    public boolean isConnected() {
        for (GattLink link : links) {
            if (link.isConnected()) return true;
        }
        return false;
    }

    /** Switches the device off (or takes it out of range): its links drop, it stops advertising. */
    public void powerOff() {
        poweredOn = false;
        for (GattLink link : links) {
            link.drop();
        }
    }

    public void powerOn() {
        poweredOn = true;
        onPowerOn();
    }

    /** The services a new connection discovers; built afresh for each connection. */
    protected abstract List<BluetoothGattService> buildServices();

    /** The phone wrote value to characteristic over link (runs on the radio thread). */
    protected abstract void onWrite(GattLink link, BluetoothGattCharacteristic characteristic, byte[] value);

    protected void onPowerOn() {
    }

    /** A phone connected (runs on the radio thread). */
    protected void onConnected(GattLink link) {
    }

    /** A phone disconnected or the link was lost (runs on the radio thread). */
    protected void onDisconnected(GattLink link) {
    }

    /** The 16-bit service UUIDs it advertises. */
    protected List<UUID> advertisedServices() {
        return java.util.Collections.emptyList();
    }

    /** Advertising data: flags, complete local name, 16-bit service UUIDs. */
    byte[] advertisingData() {
        // The length is not limited here, unlike a legacy advertisement, which holds at most 31
        // bytes, so a long name is never cut short.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        out.write(n.length + 1);
        out.write(0x09);
        out.write(n, 0, n.length);
        List<UUID> uuids = advertisedServices();
        if (!uuids.isEmpty()) {
            out.write(uuids.size() * 2 + 1);
            out.write(0x03);
            for (UUID u : uuids) {
                int short16 = (int) ((u.getMostSignificantBits() >>> 32) & 0xFFFF);
                out.write(short16 & 0xFF);
                out.write((short16 >> 8) & 0xFF);
            }
        }
        return out.toByteArray();
    }
}
