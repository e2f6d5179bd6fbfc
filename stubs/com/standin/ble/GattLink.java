// Stand-in for one GATT connection between the phone and a device near it (see BleRadio). It
// sits between Robolectric's ShadowBluetoothGatt and the app's BluetoothGattCallback: what the
// app writes reaches the device (BlePeripheral.onWrite), what the device sends comes back as
// notifications, and every callback reaches the app on the radio thread a moment later, as the
// system's Bluetooth stack delivers it; none reaches it once the app has closed the BluetoothGatt.
package com.standin.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public final class GattLink {

    static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** The maximum notification payload at the default ATT MTU of 23. */
    public static final int NOTIFICATION_SIZE = 20;
    private static final int GATT_ERROR = 133;
    private static final int GATT_CONN_TIMEOUT = 8;

    private final BleRadio radio;
    private final BlePeripheral peripheral;
    private final BluetoothGatt gatt;
    private final ShadowBluetoothGatt shadow;
    private BluetoothGattCallback app;
    private volatile boolean connected;
    private final Set<UUID> notifying = ConcurrentHashMap.newKeySet();

    GattLink(BleRadio radio, BlePeripheral peripheral, BluetoothGatt gatt) {
        this.radio = radio;
        this.peripheral = peripheral;
        this.gatt = gatt;
        this.shadow = shadowOf(gatt);
    }

    /** Called for a new BluetoothGatt (connectGatt): offers the services and starts connecting. */
    void start() {
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Intercept());
        for (BluetoothGattService service : peripheral.buildServices()) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                if ((c.getProperties() & (BluetoothGattCharacteristic.PROPERTY_NOTIFY
                        | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
                    shadow.allowCharacteristicNotification(c);
                }
            }
        }
        peripheral.links.add(this);
        radio.air.schedule(this::tryConnect, BleRadio.LATENCY_MS, TimeUnit.MILLISECONDS);
    }

    /** Connected until either side ends it; the app closing its BluetoothGatt ends it too, as the phone's stack does. */
    public boolean isConnected() {
        if (connected && shadow.isClosed()) {
            connected = false;
            radio.air.execute(() -> peripheral.onDisconnected(this));
        }
        return connected;
    }

    public BlePeripheral getPeripheral() {
        return peripheral;
    }

    private void tryConnect() {
        if (peripheral.isPoweredOn()) {
            shadow.notifyConnection(peripheral.getAddress());
        } else {
            deliverLater(() -> app.onConnectionStateChange(gatt, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED),
                    BleRadio.CONNECT_TIMEOUT_MS);
        }
    }

    /** The device sends value to the phone as notifications of c, NOTIFICATION_SIZE bytes each. */
    public void notify(BluetoothGattCharacteristic c, byte[] value) {
        // Always splits into 20-byte pieces, whatever MTU onMtuChanged reported. Over a real link,
        // a larger MTU lets one notification carry up to MTU - 3 bytes.
        for (int start = 0; start < value.length; start += NOTIFICATION_SIZE) {
            final byte[] chunk = Arrays.copyOfRange(value, start, Math.min(value.length, start + NOTIFICATION_SIZE));
            deliverLater(() -> {
                if (!connected || !notifying.contains(c.getUuid())) return; // not subscribed: lost
                c.setValue(chunk);
                if (Build.VERSION.SDK_INT >= 33) {
                    app.onCharacteristicChanged(gatt, c, chunk);
                } else {
                    app.onCharacteristicChanged(gatt, c);
                }
            }, BleRadio.LATENCY_MS);
        }
    }

    /** The device went away: the phone sees the link time out. */
    void drop() {
        if (connected) {
            connected = false;
            radio.air.execute(() -> peripheral.onDisconnected(this));
            deliverLater(() -> app.onConnectionStateChange(gatt, GATT_CONN_TIMEOUT, BluetoothProfile.STATE_DISCONNECTED),
                    BleRadio.LATENCY_MS);
        }
    }

    private void deliverLater(Runnable r, long delayMs) {
        radio.air.schedule(() -> {
            if (!shadow.isClosed()) r.run();
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    /** Receives what ShadowBluetoothGatt reports and passes it on as the air and the device would. */
    private final class Intercept extends BluetoothGattCallback {
        /**
         * Callbacks not overridden here, such as descriptor reads, RSSI or PHY updates, fall to
         * BluetoothGattCallback's empty defaults and never reach the app. The phone's stack
         * delivers them.
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (!peripheral.isPoweredOn()) {
                    // gatt.connect() to a device that is not there: it times out.
                    deliverLater(() -> app.onConnectionStateChange(gatt, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED),
                            BleRadio.CONNECT_TIMEOUT_MS);
                    return;
                }
                if (!connected) {
                    connected = true;
                    notifying.clear();
                    radio.air.execute(() -> peripheral.onConnected(GattLink.this));
                }
                deliverLater(() -> app.onConnectionStateChange(gatt, status, newState), BleRadio.LATENCY_MS);
            } else if (connected) {
                connected = false;
                radio.air.execute(() -> peripheral.onDisconnected(GattLink.this));
                deliverLater(() -> app.onConnectionStateChange(gatt, status, newState), BleRadio.LATENCY_MS);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (connected) deliverLater(() -> app.onServicesDiscovered(gatt, status), BleRadio.LATENCY_MS);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (!connected) return;
            byte[] written = shadow.getLatestWrittenBytes();
            final byte[] value = written == null ? new byte[0] : written.clone();
            radio.air.execute(() -> peripheral.onWrite(GattLink.this, c, value));
            deliverLater(() -> app.onCharacteristicWrite(gatt, c, status), BleRadio.LATENCY_MS);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (!connected) return;
            byte[] value = shadow.getLatestWrittenBytes();
            if (CLIENT_CHARACTERISTIC_CONFIG.equals(d.getUuid()) && value != null && value.length > 0) {
                if ((value[0] & 0x03) != 0) {
                    notifying.add(d.getCharacteristic().getUuid());
                } else {
                    notifying.remove(d.getCharacteristic().getUuid());
                }
            }
            deliverLater(() -> app.onDescriptorWrite(gatt, d, status), BleRadio.LATENCY_MS);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            if (connected) deliverLater(() -> app.onCharacteristicRead(gatt, c, value, status), BleRadio.LATENCY_MS);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (connected) deliverLater(() -> app.onCharacteristicRead(gatt, c, status), BleRadio.LATENCY_MS);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            if (connected) deliverLater(() -> app.onMtuChanged(gatt, mtu, status), BleRadio.LATENCY_MS);
        }
    }
}
