package com.obvatix;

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
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import static com.obvatix.BaseBleServiceActivityESP32.NOT_AVAILABLE;
import static com.obvatix.BaseBleServiceActivityESP32.READ;
import static com.obvatix.BaseBleServiceActivityESP32.SEND_COMMAND;
import static com.obvatix.BaseBleServiceActivityESP32.SET_NOTIFICATION_RPC_LENGTH;

/**
 * GATT client for the ESP32 hub. The hub takes JSON-RPC requests over GATT (Mongoose OS
 * rpc-gatts): the request's length goes to DATA_LENGTH, the request itself to WRITE_COMMAND in
 * pieces, and RPC notifies the length of the reply, which is read from WRITE_COMMAND. A second
 * service carries the hub's readings (SUBSCRIBE). Events reach the bound screen as the same
 * broadcasts BluetoothLeService sends (connected, disconnected, services discovered, data).
 * The screen that queued the pieces (commandScreen) gets its next piece written as soon as the
 * one before it has been written. Once the MTU is set, that screen subscribes to RPC and asks the
 * hub for its firmware version file (FS.Get, id 999); each reply length RPC notifies has it READ
 * the reply, which reaches it as ACTION_DATA_AVAILABLE.
 */
public class BluetoothLeServiceESP32 extends Service {

    private static final String TAG = BluetoothLeServiceESP32.class.getSimpleName();

    /**
     * These are the same strings BluetoothLeService uses, so one receiver serves either service.
     */
    public static final String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public static final String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";

    /** rpc-gatts "tx_ctl": the length in bytes of the request that follows (4 bytes, big-endian). */
    public static final UUID UUID_CHARACTERISTIC_DATA_LENGTH = UUID.fromString("5f6d4f53-5f52-5043-5f74-785f63746c5f");
    /** rpc-gatts "data": the request is written here, the reply read from here. */
    public static final UUID UUID_CHARACTERISTIC_WRITE_COMMAND = UUID.fromString("5f6d4f53-5f52-5043-5f64-6174615f5f5f");
    /** rpc-gatts "rx_ctl": notifies the length of a reply waiting in "data". */
    public static final UUID UUID_CHARACTERISTIC_RPC = UUID.fromString("5f6d4f53-5f52-5043-5f72-785f63746c5f");
    /** The readings characteristic of the subscribe service (HeatAndGloCommands names the service). */
    public static final UUID UUID_CHARACTERISTIC_SUBSCRIBE = UUID.fromString("0000ff11-0000-1000-8000-00805f9b34fb");
    /** The hub's file that the first request reads. */
    public static final String FIRMWARE_VERSION_FILE = "version.txt";
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** The screen whose command queue is being written (Dansons sets it once the services are found). */
    public BaseBleServiceActivityESP32 commandScreen;

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private String mBluetoothDeviceAddress;
    private BluetoothGatt mBluetoothGatt;
    /**
     * GATT callbacks arrive on another thread. The screen's queue is touched only through this
     * handler, on the main thread, where the screen also adds to it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public BluetoothLeServiceESP32 getService() {
            return BluetoothLeServiceESP32.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The last unbind closes the connection, and the next screen must connect again.
        close();
        return super.onUnbind(intent);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "Connected to GATT server.");
                broadcastUpdate(ACTION_GATT_CONNECTED);
                // Characteristics can be looked up only after ACTION_GATT_SERVICES_DISCOVERED.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, "Disconnected from GATT server, status " + status);
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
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
            // Read into a local once, so a change to commandScreen during the callback cannot mix
            // two screens.
            final BaseBleServiceActivityESP32 screen = commandScreen;
            // An RPC notification carries only the length of a waiting reply, so a READ of the
            // reply is queued instead. With no screen set, it is broadcast like any other
            // notification.
            if (screen != null && UUID_CHARACTERISTIC_RPC.equals(characteristic.getUuid())) {
                mainHandler.post(() -> screen.addIntoQueryManagementQueue(NOT_AVAILABLE, READ));
            } else {
                broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A failed write is only logged; the queue still advances to the next segment.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "onCharacteristicWrite status " + status + " on " + characteristic.getUuid());
            }
            final BaseBleServiceActivityESP32 screen = commandScreen;
            if (screen != null) {
                mainHandler.post(() -> sendNextSegment(screen));
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // The MTU answer starts the set-up even when its status is a failure. The RPC
            // subscription is queued first, so the version reply's length notification can arrive.
            Log.i(TAG, "MTU " + mtu + ", status " + status);
            final BaseBleServiceActivityESP32 screen = commandScreen;
            if (screen != null) {
                mainHandler.post(() -> {
                    screen.addIntoQueryManagementQueue(NOT_AVAILABLE, SET_NOTIFICATION_RPC_LENGTH);
                    screen.addIntoQueryManagementQueue(new BleCommandMaker().getFileContent(FIRMWARE_VERSION_FILE, 20), SEND_COMMAND);
                });
            }
        }
    };

    /** The segment being written is done: drop it from the screen's queue and write the next. */
    private static void sendNextSegment(BaseBleServiceActivityESP32 screen) {
        // If the head is not marked executing, this completion is not for a queued segment and the
        // queue stays as is.
        if (screen.queue.isEmpty() || !screen.queue.get(0).isExecuting()) {
            return;
        }
        screen.queue.remove(0);
        // Once the screen has lost the service, the remaining segments stay queued.
        if (!screen.queue.isEmpty() && screen.mBluetoothLeServiceESP32 != null) {
            screen.sendCommandSegmentFromQueue();
        }
    }

    private void broadcastUpdate(String action) {
        sendBroadcast(new Intent(action));
    }

    private void broadcastUpdate(String action, BluetoothGattCharacteristic characteristic) {
        Intent intent = new Intent(action);
        byte[] data = characteristic.getValue();
        // An empty value is broadcast without EXTRA_DATA, so receivers get null for it.
        if (data != null && data.length > 0) {
            intent.putExtra(EXTRA_DATA, new String(data, StandardCharsets.UTF_8));
        }
        sendBroadcast(intent);
    }

    /** @return false when the phone has no Bluetooth adapter. */
    public boolean initialize() {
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
     * Starts connecting to the hub; the outcome arrives as ACTION_GATT_CONNECTED (then
     * ACTION_GATT_SERVICES_DISCOVERED) or ACTION_GATT_DISCONNECTED.
     */
    public boolean connect(final String address) {
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // Same address with a live gatt reconnects on that object; any other address closes the
        // old one first.
        if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
            return mBluetoothGatt.connect();
        }
        final BluetoothDevice device;
        try {
            device = mBluetoothAdapter.getRemoteDevice(address);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        // With autoConnect false, this is a direct attempt rather than a wait for the hub to come
        // into range.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        mBluetoothDeviceAddress = address;
        return true;
    }

    public void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.disconnect();
    }

    /** Releases the connection; a later connect() starts a new one. */
    public void close() {
        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.close();
        mBluetoothGatt = null;
        mBluetoothDeviceAddress = null;
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        if (mBluetoothGatt == null) return null;
        return mBluetoothGatt.getServices();
    }

    /** Writes value to the characteristic; the write's end sends the queue's next segment. */
    public boolean writeCharacteristic2(BluetoothGattCharacteristic characteristic, byte[] value) {
        // On false nothing was written and no onCharacteristicWrite follows, so the queue does not
        // advance by itself.
        if (mBluetoothGatt == null || characteristic == null) {
            Log.w(TAG, "writeCharacteristic2: not connected or no characteristic");
            return false;
        }
        characteristic.setValue(value);
        return mBluetoothGatt.writeCharacteristic(characteristic);
    }

    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        // The reply arrives in onCharacteristicRead and is broadcast only on success.
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    /** Turns the hub's notifications on the characteristic on or off. */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        // This only enables local delivery; the descriptor write is what makes the hub notify.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            // The descriptor write is itself a GATT operation, and writes started before it
            // finishes are refused.
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    public boolean requestMtu(int mtu) {
        if (mBluetoothGatt == null) {
            return false;
        }
        // The answer arrives in onMtuChanged, which starts the screen's set-up. On false no answer
        // follows, so the set-up never runs. Each write carries at most the MTU minus 3 bytes: 185
        // leaves 182.
        return mBluetoothGatt.requestMtu(mtu);
    }
}
