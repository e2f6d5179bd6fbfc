// Stand-in for the Bluetooth LE devices around the phone (fireplaces, toggles, blinds, the Wi-Fi
// hub) and the air between them and the phone, built on Robolectric's Bluetooth shadows. The
// phone's Bluetooth is switched on; every device added here advertises its name (legacy
// startLeScan callbacks and BluetoothLeScanner scans both see it), accepts GATT connections to
// its address (ShadowBluetoothDevice's connection interceptor hands each new BluetoothGatt to a
// GattLink) and answers what is written to it as the device would, from its own state.
// Everything the devices send reaches the app on the radio thread, a few milliseconds later, as
// the system's Bluetooth stack would deliver it; scan results reach the main thread, as the
// system's do, while that scan runs and the device is on (one taken out of range is seen no more).
// Nothing reaches a BluetoothGatt once it is closed.
//
// Use (a test, or the start, inside Robolectric):
//   BleRadio radio = BleRadio.install(RuntimeEnvironment.getApplication());
//   Hm10Device toggle = radio.add(new Hm10Device("HZN-0001", "A4:C1:38:00:00:01"));
//   WifiHub hub = radio.add(new WifiHub("HUB-G123456", "A4:C1:38:00:00:02"));
// Hm10Device's kinds (EcoFire, SkySmartReceiver, StarTrekController, WifiHub) are added alike.
// A device of another kind is a subclass of BlePeripheral (its own GATT services) added the same
// way. install() also has Robolectric bind the app's services as the system does: created on the
// first bindService, onUnbind and destroyed once the last client unbinds.
package com.standin.ble;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class BleRadio {

    /** Time a packet takes through the air and the phone's stack, in milliseconds. */
    static final long LATENCY_MS = 5;
    /** Advertising interval of every device, in milliseconds. */
    static final long ADVERTISING_INTERVAL_MS = 100;
    /** A connection attempt to a device that does not answer fails after this (status 133). */
    static final long CONNECT_TIMEOUT_MS = 1000;

    private static BleRadio current;

    final Application app;
    final BluetoothAdapter adapter;
    final ScheduledExecutorService air;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<BlePeripheral> peripherals = new CopyOnWriteArrayList<>();

    private BleRadio(Application app) {
        this.app = app;
        this.adapter = ((BluetoothManager) app.getSystemService(BluetoothManager.class)).getAdapter();
        this.air = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "ble-radio");
            t.setDaemon(true);
            return t;
        });
    }

    /** Switches the phone's Bluetooth on and starts an empty air; replaces an earlier one. */
    public static synchronized BleRadio install(Application app) {
        if (current != null) {
            current.shutdown();
        }
        current = new BleRadio(app);
        shadowOf(current.adapter).setEnabled(true);
        System.setProperty("robolectric.bindRealServices", "true");
        current.air.scheduleWithFixedDelay(current::advertise, 0, ADVERTISING_INTERVAL_MS, TimeUnit.MILLISECONDS);
        return current;
    }

    /** The radio installed last, or null. */
    public static synchronized BleRadio get() {
        return current;
    }

    /** Stops the air: no more advertising, replies or connection events. */
    public void shutdown() {
        air.shutdownNow();
    }

    /** Puts a device (switched on) in range of the phone. */
    public <T extends BlePeripheral> T add(T peripheral) {
        BluetoothDevice device = adapter.getRemoteDevice(peripheral.getAddress());
        shadowOf(device).setName(peripheral.getName());
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setGattConnectionInterceptor(gatt -> new GattLink(this, peripheral, gatt).start());
        peripheral.attach(this, device);
        peripherals.add(peripheral);
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
            ((ShadowBluetoothLeScanner) shadowOf(scanner)).addScanResult(scanResult(peripheral));
        }
        return peripheral;
    }

    /** Takes a device out of range: it drops its connections and is no longer seen. */
    public void remove(BlePeripheral peripheral) {
        peripheral.powerOff();
        peripherals.remove(peripheral);
    }

    public List<BlePeripheral> getPeripherals() {
        return new ArrayList<>(peripherals);
    }

    private ScanResult scanResult(BlePeripheral p) {
        return new ScanResult(p.device, ScanRecord.parseFromBytes(p.advertisingData()), p.getRssi(),
                SystemClock.elapsedRealtimeNanos());
    }

    private void advertise() {
        List<BluetoothAdapter.LeScanCallback> legacy = new ArrayList<>();
        List<ScanCallback> modern = new ArrayList<>();
        List<List<ScanFilter>> filters = new ArrayList<>();
        try {
            legacy.addAll(shadowOf(adapter).getLeScanCallbacks());
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner != null) {
                for (ShadowBluetoothLeScanner.ScanParams params : ((ShadowBluetoothLeScanner) shadowOf(scanner)).getActiveScans()) {
                    if (params.scanCallback() != null) {
                        modern.add(params.scanCallback());
                        filters.add(params.scanFilters());
                    }
                }
            }
        } catch (ConcurrentModificationException e) {
            return; // the app is starting or stopping a scan right now; the next interval sees it
        }
        for (BlePeripheral p : peripherals) {
            // An HM-10 stops advertising while a phone is connected to it.
            if (!p.isPoweredOn() || p.isConnected()) continue;
            int rssi = p.getRssi();
            byte[] data = p.advertisingData();
            for (BluetoothAdapter.LeScanCallback cb : legacy) {
                main.post(() -> {
                    if (p.isPoweredOn() && shadowOf(adapter).getLeScanCallbacks().contains(cb)) cb.onLeScan(p.device, rssi, data);
                });
            }
            ScanResult result = scanResult(p);
            for (int i = 0; i < modern.size(); i++) {
                if (matches(filters.get(i), result)) {
                    ScanCallback cb = modern.get(i);
                    main.post(() -> {
                        // The scan's ScanSettings are ignored: every advertisement arrives as
                        // CALLBACK_TYPE_ALL_MATCHES. Android instead honours a first-match or
                        // match-lost callback type, or a report delay, asked for in the settings.
                        if (p.isPoweredOn() && scanning(cb)) cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                    });
                }
            }
        }
    }

    /** Whether the app's BluetoothLeScanner scan with this callback still runs. */
    private boolean scanning(ScanCallback cb) {
        for (ShadowBluetoothLeScanner.ScanParams params : ((ShadowBluetoothLeScanner) shadowOf(adapter.getBluetoothLeScanner())).getActiveScans()) {
            if (params.scanCallback() == cb) return true;
        }
        return false;
    }

    private static boolean matches(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty()) return true;
        for (ScanFilter f : filters) {
            if (f.matches(result)) return true;
        }
        return false;
    }
}
