/*
 * Holds at most one GATT connection, to the device whose address was last given to connect(), and
 * reports every connection change and incoming value as a broadcast rather than through return
 * values. A bound screen calls initialize() once and then connect(). After services are
 * discovered, it looks up the serial characteristic, turns its notifications on and writes text to
 * it. One callback object serves every connection this service opens, and the connection is
 * released once all clients have unbound.
 */
package com.Network;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

/**
 * GATT client for one HM-10 based device at a time. Screens bind to it, connect to a device by
 * its address and write to the module's serial characteristic; every event comes back to them as
 * a broadcast: connected, disconnected, services discovered, and each notification the device
 * sends (its text in EXTRA_DATA).
 */
public class BluetoothLeService extends Service {

    private static final String TAG = BluetoothLeService.class.getSimpleName();

    /**
     * Receivers filter on these action strings. BluetoothLeServiceESP32 declares the same strings,
     * so the action alone does not tell which service sent a broadcast.
     */
    public static final String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public static final String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";

    /** The HM-10 serial characteristic: the module sends and receives on the same one. */
    public static final UUID UUID_HM_RX_TX = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /**
     * The standard client configuration descriptor; setCharacteristicNotification writes it to
     * switch the device's notifications on or off.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * The address that mBluetoothGatt belongs to; connect() uses it to decide whether it can
     * reconnect the existing object instead of opening a new one.
     */
    private String mBluetoothDeviceAddress;
    private BluetoothGatt mBluetoothGatt;

    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have gone, so the connection is released here; the next client must connect
        // again.
        close();
        return super.onUnbind(intent);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Only the connected and disconnected states are reported. The status is logged but
            // does not change the outcome, so a failed attempt arrives as a plain disconnect.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "Connected to GATT server.");
                broadcastUpdate(ACTION_GATT_CONNECTED);
                // Discovery starts right after the connect broadcast, so receivers see CONNECTED
                // first and must wait for SERVICES_DISCOVERED before looking up characteristics.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, "Disconnected from GATT server, status " + status);
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery is only logged and no broadcast follows, so a waiting screen gets
            // no services.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications are broadcast without a status check, in the same form as successful
            // reads.
            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
        }
    };

    private void broadcastUpdate(String action) {
        sendBroadcast(new Intent(action));
    }

    private void broadcastUpdate(String action, BluetoothGattCharacteristic characteristic) {
        Intent intent = new Intent(action);
        byte[] data = characteristic.getValue();
        // A null or empty value still sends the broadcast, but without EXTRA_DATA, so receivers
        // must allow a missing extra. Bytes are decoded as UTF-8, so 0x4F 0x4B arrives as "OK".
        if (data != null && data.length > 0) {
            intent.putExtra(EXTRA_DATA, new String(data, StandardCharsets.UTF_8));
        }
        sendBroadcast(intent);
    }

    /** @return false when the phone has no Bluetooth adapter. */
    public boolean initialize() {
        // The manager is looked up once and kept; the adapter is fetched again on each call.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    /**
     * Starts connecting to the device; the outcome arrives as ACTION_GATT_CONNECTED (then
     * ACTION_GATT_SERVICES_DISCOVERED) or ACTION_GATT_DISCONNECTED.
     */
    public boolean connect(final String address) {
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // For the same address with a live GATT object, it reconnects in place and returns what
        // BluetoothGatt.connect() reports.
        if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
            Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
            return mBluetoothGatt.connect();
        }
        final BluetoothDevice device;
        try {
            device = mBluetoothAdapter.getRemoteDevice(address);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        // For a different address, the old GATT object is closed before it is replaced, so only
        // one client connection is held.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        // With autoConnect false, a direct attempt is made. The method returns true once the
        // attempt starts, not when it succeeds.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        mBluetoothDeviceAddress = address;
        return true;
    }

    public void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        // Keeps mBluetoothGatt and the address, so a later connect() to the same address reuses
        // them. The result arrives as ACTION_GATT_DISCONNECTED.
        mBluetoothGatt.disconnect();
    }

    /** Releases the connection; a later connect() starts a new one. */
    public void close() {
        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.close();
        // Clearing both fields makes the next connect() open a new GATT object, even for the same
        // address.
        mBluetoothGatt = null;
        mBluetoothDeviceAddress = null;
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        // Returns null before any connection or after close(). The list is only meaningful after
        // ACTION_GATT_SERVICES_DISCOVERED.
        if (mBluetoothGatt == null) return null;
        return mBluetoothGatt.getServices();
    }

    /** Writes the text to the characteristic (the module passes it on as one serial line). */
    public void sendStringCommand(BluetoothGattCharacteristic characteristic, String command) {
        // The value is set on the characteristic even when not connected; sendByteCommand then
        // skips the write. The characteristic and the command must be non-null.
        characteristic.setValue(command.getBytes(StandardCharsets.UTF_8));
        sendByteCommand(characteristic);
    }

    /** Writes the value already set on the characteristic. */
    public void sendByteCommand(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.writeCharacteristic(characteristic);
    }

    /** Turns the device's notifications on the characteristic on or off. */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        // The local switch only lets Android deliver notifications. The device starts sending them
        // once its configuration descriptor is written, and that write is skipped when the
        // characteristic has no such descriptor.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }
}
