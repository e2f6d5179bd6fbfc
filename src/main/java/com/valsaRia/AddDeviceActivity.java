package com.valsaRia;

import android.bluetooth.BluetoothAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.valsaRia.Device.Device;

import java.util.Locale;

/**
 * "Manual set": a device added by hand (extra "Zone"). The person types the device's name and
 * Bluetooth address as printed on it, picks the model, and the device is stored under the zone
 * as a tapped one is.
 */
public class AddDeviceActivity extends BleTapAddDevice {

    @Override
    protected void onCreateHelper() {
        setContentView(R.layout.activity_add_device);
    }

    @Override
    protected void addDevice() {
        // The address is upper-cased because checkBluetoothAddress accepts only upper-case hex, as
        // in "00:11:22:AA:BB:CC".
        deviceName = ((TextView) findViewById(R.id.deviceNameText)).getText().toString().trim();
        deviceAddress = ((TextView) findViewById(R.id.deviceAddressText)).getText().toString().trim()
                .toUpperCase(Locale.ROOT);
        // The name must map to a known device type; it is checked before the address.
        if (Device.decideTypeByName(deviceName) == null) {
            Toast.makeText(this, R.string.add_device_unknown_name, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!BluetoothAdapter.checkBluetoothAddress(deviceAddress)) {
            Toast.makeText(this, R.string.add_device_bad_address, Toast.LENGTH_SHORT).show();
            return;
        }
        // A model the person typed is kept. Otherwise the model is taken from the name, or left
        // blank when the name gives none.
        if (mDeviceModel.getText().length() == 0) {
            mDeviceModel.setText(Device.getModelName(deviceName).orElse(""));
        }
        // deviceName and deviceAddress are set and checked before the shared add path runs.
        super.addDevice();
    }
}
