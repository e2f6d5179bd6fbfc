package com.valsaRia.BTtask;

import android.bluetooth.BluetoothDevice;

import com.valsaRia.Device.Device;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen that scans for its devices: it gives the lists that a scan fills and compares, and is
 * told when the scan is over.
 */
public interface OnBTScanCompleteListener {

    void onBTScanComplete();

    /**
     * Filled by the scan and compared with getDBDevices to tell which stored devices are near.
     */
    ArrayList<BluetoothDevice> getBleDevices();

    List<Device> getDBDevices();

    Device getDevice();

    void setProcesing(boolean isProcessing);
}
