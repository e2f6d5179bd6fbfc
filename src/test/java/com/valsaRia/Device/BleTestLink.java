/*
 * Connects the app's BluetoothLeService to one Hm10Device on a newly installed BleRadio and builds
 * a BleInstrDoer on the serial characteristic. The constructor registers the receiver before
 * connecting, waits for the services-discovered broadcast, then finds the characteristic and turns
 * on notifications. Data broadcasts fill responses and joined under one lock, which
 * getBleResponse, getWiFiResponse and resetBleResponse share. Task callbacks append to reports,
 * and waits run the main looper from the test thread. close unregisters the receiver and shuts the
 * radio down.
 */
package com.valsaRia.Device;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.Network.BluetoothLeService;
import com.standin.ble.BleRadio;
import com.standin.ble.Hm10Device;
import com.torvoto.commands.BleInstrDoer;
import com.valsaRia.BaseBleServiceActivity;
import com.valsaRia.Device.BleAsyncInterface.BleAsyncTaskCompleteListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Test support: the app's BluetoothLeService connected to a stand-in device, a BleInstrDoer on
 * its serial characteristic, and a listener that keeps the replies and records what tasks report.
 */
class BleTestLink implements BleAsyncTaskCompleteListener {

    final Application app = RuntimeEnvironment.getApplication();
    final BleRadio radio;
    final Hm10Device peripheral;
    final BleInstrDoer doer;
    /** "true Task" / "false Task" per onActionCommandsTaskComplete, "battery N" per onBattTaskComplete. */
    final List<String> reports = new CopyOnWriteArrayList<>();
    /**
     * Guarded, together with joined, by synchronizing on this list.
     */
    private final ArrayList<String> responses = new ArrayList<>();
    private final StringBuilder joined = new StringBuilder();
    /**
     * Written by the receiver and read by the await loop; volatile makes the write visible to the
     * reading thread.
     */
    private volatile boolean discovered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(intent.getAction())) {
                // Only a flag: the constructor reads the services itself once it sees this set.
                discovered = true;
            } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(intent.getAction())) {
                String data = intent.getStringExtra(BluetoothLeService.EXTRA_DATA);
                // Broadcasts without the extra are ignored.
                if (data != null) {
                    // Both buffers change under one lock, so a reader never sees one updated
                    // without the other.
                    synchronized (responses) {
                        responses.add(data);
                        joined.append(data);
                    }
                }
            }
        }
    };

    BleTestLink(Hm10Device peripheral, Device device) {
        this.peripheral = peripheral;
        radio = BleRadio.install(app);
        radio.add(peripheral);
        // Registered before connect, so no broadcast from the connection can be missed.
        app.registerReceiver(receiver, BaseBleServiceActivity.makeGattUpdateIntentFilter(), Context.RECEIVER_EXPORTED);
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        assertTrue(service.initialize());
        assertTrue(service.connect(peripheral.getAddress()));
        // The services list is read only after the discovery broadcast has arrived.
        await(() -> discovered);
        BluetoothGattCharacteristic serial = null;
        // Takes the last service that has the serial characteristic; if none has it, serial stays
        // null.
        for (BluetoothGattService s : service.getSupportedGattServices()) {
            if (s.getCharacteristic(BluetoothLeService.UUID_HM_RX_TX) != null) {
                serial = s.getCharacteristic(BluetoothLeService.UUID_HM_RX_TX);
            }
        }
        service.setCharacteristicNotification(serial, true);
        // The same characteristic is passed for both the write and the read side, and this link is
        // the doer's listener.
        doer = new BleInstrDoer(device, serial, serial, service, this);
    }

    /** Runs the main looper (broadcasts, step callbacks) until the condition holds. */
    void await(BooleanSupplier condition) {
        // A 20-second deadline; unlike a plain loop, it ends in a failed assertion instead of
        // hanging.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            // The deadline is checked after each idle, so a timeout fails the test with the
            // message timed out.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure.
                throw new AssertionError(e);
            }
        }
    }

    /** Keeps the main looper running for ms milliseconds (for anything sent late). */
    void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        // Reuses await with a time-only condition, so the looper keeps running for the whole span.
        await(() -> System.currentTimeMillis() >= end);
    }

    /** Waits for the next report and returns it. */
    String awaitReport() {
        // The size is counted before waiting, so a report already present does not count.
        int before = reports.size();
        await(() -> reports.size() > before);
        // Returns the first report added after the call; others added in the same idle fall below
        // the next call's starting size and are never returned.
        return reports.get(before);
    }

    void close() {
        app.unregisterReceiver(receiver);
        radio.shutdown();
    }

    @Override public void onBattTaskComplete(int result) { reports.add("battery " + result); }
    @Override public void onInsideTempTaskComplete(int result) { reports.add("temperature " + result); }
    @Override public void onConnectFailed() { reports.add("connect failed"); }
    @Override public void onActionCommandsTaskComplete(boolean ok, String task) { reports.add(ok + " " + task); }
    @Override public void onActionCommandsTaskComplete(boolean ok, String task, ArrayList<String> r) { reports.add(ok + " " + task + " " + r); }
    /**
     * Returns null; the link holds no Device of its own.
     */
    @Override public Device getDevice() { return null; }

    @Override
    public ArrayList<String> getBleResponse() {
        synchronized (responses) {
            // Returns a copy, so the caller can iterate it while new data arrives.
            return new ArrayList<>(responses);
        }
    }

    @Override
    public String getWiFiResponse() {
        synchronized (responses) {
            // All replies concatenated in arrival order.
            return joined.toString();
        }
    }

    @Override
    public void resetBleResponse() {
        synchronized (responses) {
            // Clears both buffers together, under the same lock the receiver uses.
            responses.clear();
            joined.setLength(0);
        }
    }
}
