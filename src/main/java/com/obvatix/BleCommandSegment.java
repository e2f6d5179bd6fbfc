package com.obvatix;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * One GATT write waiting in BaseBleServiceActivityESP32's queue: the characteristic, the bytes,
 * and whether it is being written now.
 */
public class BleCommandSegment {

    private final BluetoothGattCharacteristic characteristic;
    private final byte[] data;
    /**
     * The head of the queue is dropped after a write completes only while this is true, so a
     * completion for an unqueued write leaves the queue alone.
     */
    private boolean executing;

    public BleCommandSegment(BluetoothGattCharacteristic characteristic, byte[] data) {
        this.characteristic = characteristic;
        this.data = data;
    }

    public BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }

    public byte[] getData() {
        return data;
    }

    public boolean isExecuting() {
        return executing;
    }

    public void setExecuting(boolean executing) {
        this.executing = executing;
    }
}
