/*
 * Opens an ESP32 set-up screen for the device and zone passed in the launching intent, then binds
 * BluetoothLeServiceESP32 and connects to that device once the binding delivers the service.
 * onCreate must fill selected_dev before the connection callback runs, because the callback
 * connects to whatever selected_dev holds at that moment. The GATT update receiver is registered
 * at most once, guarded by the inherited bolReceiverRegistered flag.
 */
package com.obvatix;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.valsaRia.Device.Device;
import com.valsaRia.Zone;

/**
 * Base of the ESP32 set-up screens: the device they were opened for (the "Device" extra, in
 * selected_dev) and its zone. Binding the ESP32 service connects to selected_dev as soon as the
 * service is there.
 */
public class DeviceBaseBleActivityESP32 extends BaseBleServiceActivityESP32 {

    private final String TAG = getClass().getSimpleName();
    public Zone zone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both extras are read after super.onCreate; when the intent lacks one, the matching field
        // stays null.
        selected_dev = (Device) getIntent().getSerializableExtra("Device");
        zone = (Zone) getIntent().getSerializableExtra("Zone");
    }

    @Override
    public void init_setup_bluetooth() {
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder service) {
                // The cast holds only for the LocalBinder that BluetoothLeServiceESP32 returns,
                // which means a binding within the same process.
                mBluetoothLeServiceESP32 = ((BluetoothLeServiceESP32.LocalBinder) service).getService();
                // When initialisation fails, the screen closes before any connection attempt.
                if (!mBluetoothLeServiceESP32.initialize()) {
                    Log.e(TAG, "Unable to initialize Bluetooth");
                    finish();
                    return;
                }
                bleServiceConnectDevice(selected_dev);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                mBluetoothLeServiceESP32 = null;
            }
        };
        bindService(new Intent(this, BluetoothLeServiceESP32.class), mServiceConnection, BIND_AUTO_CREATE);
        // Set as soon as the bind is requested, before onServiceConnected has run.
        bolServiceBind = true;
        // Keeps a repeated setup call from registering the same receiver a second time.
        if (!bolReceiverRegistered) {
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
            bolReceiverRegistered = true;
        }
    }
}
