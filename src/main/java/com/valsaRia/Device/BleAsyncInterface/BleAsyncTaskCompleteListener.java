package com.valsaRia.Device.BleAsyncInterface;

import com.valsaRia.Device.Device;

import java.util.ArrayList;

/**
 * Receives the outcome of a BLE task run by BleInstrDoer and the device classes, and holds the
 * replies that arrive from the device: each notification as one list entry, and all of them
 * joined into one string (a reply longer than one notification, such as the hub's Wi-Fi list).
 */
public interface BleAsyncTaskCompleteListener {

    void onBattTaskComplete(int result);

    void onInsideTempTaskComplete(int result);

    void onConnectFailed();

    void onActionCommandsTaskComplete(boolean taskResult, String originalCommand);

    void onActionCommandsTaskComplete(boolean taskResult, String originalCommand, ArrayList<String> bleResponse);

    Device getDevice();

    /** Every reply received since the last reset, one entry per notification. */
    ArrayList<String> getBleResponse();

    /** The replies received since the last reset, joined in arrival order. */
    String getWiFiResponse();

    /**
     * Clears the list and the joined string together; do this before a command whose reply must be
     * read on its own.
     */
    void resetBleResponse();
}
