/*
 * Keeps one BLE link per screen alive across the activity lifecycle. The order is the subclass's
 * onCreate, then onPostCreate and onCreateInit, which binds the service, registers the receiver
 * and checks the adapter; the adapter's answer reaches bluetoothServiceReady either at once or
 * through onActivityResult. A connect request sets mIsProcessing, so the disconnect broadcasts
 * that follow drive retries up to a limit, and a services-discovered broadcast creates
 * bleInstrDoer. The reply list and the joined string share one lock; only onBleGattDataReceived
 * fills them and only resetBleResponse empties them.
 */
package com.valsaRia;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.CONFIG;
import com.Network.BluetoothLeService;
import com.torvoto.commands.BleInstrDoer;
import com.torvoto.commands.HeatAndGloCommands;
import com.torvoto.db.DeviceDB;
import com.valsaRia.Device.BleAsyncInterface.BleAsyncTaskCompleteListener;
import com.valsaRia.Device.Device;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the screens that talk to an HM-10 based device: binds BluetoothLeService, checks that
 * Bluetooth is on (then bluetoothServiceReady, where a screen starts its scan), connects to the
 * screen's device, and hands the service's broadcasts to the onBleGatt* members. Once the
 * module's serial characteristic is found it makes the BleInstrDoer that the device classes send
 * their commands with; the replies are kept here for it (getBleResponse / getWiFiResponse).
 * onCreateInit runs after the subclass's onCreate has finished.
 */
public class BaseBleServiceActivity extends AppCompatActivity implements BleAsyncTaskCompleteListener {

    /**
     * Evaluated per instance, so the log lines carry the concrete screen's class name.
     */
    private final String TAG = getClass().getSimpleName();
    /**
     * Request code for the system's enable-Bluetooth prompt; onActivityResult matches on it.
     */
    public static final int REQUEST_ENABLE_BT = 1;

    /**
     * unregisterReceiver and unbindService throw IllegalArgumentException when nothing is
     * registered or bound, so each register, unregister, bind and unbind here updates these flags.
     */
    protected boolean bolReceiverRegistered;
    protected boolean bolServiceBind;
    public Context mContext = this;
    private boolean mIsConnected;
    /**
     * Set by a connect request and cleared when the retry limit is reached or by endProcessingUI;
     * it decides whether a disconnect is retried or makes the screen forget the selected device.
     */
    public boolean mIsProcessing;
    /**
     * Retries made since the last give-up; it is reset only when the limit is reached.
     */
    private int bleConnectingAttemptsCount = 0;
    private boolean initDone;

    public BluetoothAdapter mBluetoothAdapter;
    public ServiceConnection mServiceConnection;
    public BluetoothLeService mBluetoothLeService;

    private BluetoothGattCharacteristic mcharacteristicTX;
    private BluetoothGattCharacteristic mcharacteristicRX;

    /**
     * Guarded by synchronizing on this list, and that lock also covers joinedResponses.
     */
    private final ArrayList<String> BleResponses = new ArrayList<>();
    private final StringBuilder joinedResponses = new StringBuilder();
    public Device selected_dev = null;

    public BleInstrDoer bleInstrDoer;
    public DeviceDB deviceDB = new DeviceDB(this);
    /**
     * Passed to each new BleInstrDoer; a subclass may point it elsewhere before services are
     * discovered.
     */
    public BleAsyncTaskCompleteListener bleAsyncTaskCompleteListener = this;

    /**
     * True from the connected broadcast until a disconnect broadcast or bleServiceClose.
     */
    public boolean getmIsConnected() {
        return mIsConnected;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Here the subclass's onCreate has set up everything that onCreateInit uses.
        if (!initDone) {
            // Set before the call so that a second onPostCreate on the same instance does not bind
            // the service twice.
            initDone = true;
            onCreateInit();
        }
    }

    public void startProcessingUI() {
        mIsProcessing = true;
    }

    public void endProcessingUI() {
        mIsProcessing = false;
    }

    public void onCreateInit() {
        // mBluetoothLeService stays null until onServiceConnected runs, and that callback is
        // asynchronous to the adapter check and to bluetoothServiceReady.
        init_setup_bluetooth();
        bluetooth_checking();
    }

    public void unRegisterService() {
        // Each release is guarded by its flag, so calling this again, or after onPause, does not
        // throw.
        if (mGattUpdateReceiver != null && bolReceiverRegistered) {
            unregisterReceiver(mGattUpdateReceiver);
            bolReceiverRegistered = false;
        }
        if (bolServiceBind) {
            unbindService(mServiceConnection);
            bolServiceBind = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume init_setup_bluetooth has already registered the receiver, so the
        // flag prevents a second registration.
        if (!bolReceiverRegistered) {
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
            bolReceiverRegistered = true;
        }
        // A device chosen earlier is connected again when the screen comes back.
        if (mBluetoothLeService != null && selected_dev != null && !mIsConnected) {
            bleServiceConnectDevice(selected_dev);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the screen in front acts on the Bluetooth broadcasts; onResume takes them again.
        if (bolReceiverRegistered) {
            unregisterReceiver(mGattUpdateReceiver);
            bolReceiverRegistered = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver and the binding are released first; the service is then disconnected and
        // closed, and the reference is dropped.
        unRegisterService();
        if (mBluetoothLeService != null) {
            mBluetoothLeService.disconnect();
            mBluetoothLeService.close();
            mBluetoothLeService = null;
        }
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A null active network, or one that is not yet connected, gives false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        return intentFilter;
    }

    public void init_setup_bluetooth() {
        // bleServiceConnectDevice dereferences mBluetoothLeService without a check, so it needs
        // this callback to have run first.
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder service) {
                mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
                // A service that cannot initialise Bluetooth closes the screen.
                if (!mBluetoothLeService.initialize()) {
                    Log.e(TAG, "Unable to initialize Bluetooth");
                    finish();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                mBluetoothLeService = null;
            }
        };
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        bolServiceBind = true;
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        bolReceiverRegistered = true;
    }

    public void bluetooth_checking() {
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            bluetoothServiceReady(true);
        } else {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
    }

    /** Bluetooth is on (or could not be turned on); screens that scan start here. */
    public void bluetoothServiceReady(boolean ready) {
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ENABLE_BT) {
            // Declining the prompt gives bluetoothServiceReady(false).
            bluetoothServiceReady(resultCode == RESULT_OK);
        }
    }

    public void bleServiceConnectDevice(Device dev) {
        // The device is kept so that onResume and the disconnect retries reconnect to the latest
        // choice.
        selected_dev = dev;
        // While processing, a disconnect counts as a failed attempt and is retried.
        mIsProcessing = true;
        if (selected_dev != null) {
            boolean result = mBluetoothLeService.connect(selected_dev.getDeviceAddress());
            Log.d(TAG, "bleServiceConnectDevice: " + selected_dev.getDeviceAddress() + " " + result);
        } else {
            Log.e(TAG, "bleServiceConnectDevice: selected_dev=null");
        }
    }

    public void bleServiceClose() {
        // Clears mIsConnected at once instead of waiting for a broadcast; selected_dev and
        // mIsProcessing are left as they are.
        mBluetoothLeService.disconnect();
        mBluetoothLeService.close();
        mIsConnected = false;
    }

    public void cleanSelectedDev() {
        selected_dev = null;
    }

    // BLE GATT events

    public void onBleGattConnect() {
        mIsConnected = true;
    }

    public void onBleGattDisconnect() {
        mIsConnected = false;
        if (mIsProcessing) {
            // With a limit of 3, counts 0, 1 and 2 each retry, raising the count to 1, 2 and 3;
            // the fourth disconnect finds 3, gives up and calls onConnectFailed.
            if (bleConnectingAttemptsCount < CONFIG.ATTEMPTS_LIMITS.BLE_CONNECTTING_ATTEMPTS_LIMIT) {
                // The old connection is closed before the same address is requested again.
                mBluetoothLeService.close();
                WifiManager wifi = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifi != null) {
                    wifi.setWifiEnabled(true);
                }
                bleServiceConnectDevice(selected_dev);
                bleConnectingAttemptsCount++;
                Log.d(TAG, "reconnect attempt " + bleConnectingAttemptsCount);
            } else {
                mIsProcessing = false;
                // Reset before reporting, so a later connect starts with the full number of
                // retries.
                bleConnectingAttemptsCount = 0;
                onConnectFailed();
            }
        } else {
            // An idle disconnect forgets the device, so onResume does not reconnect it.
            cleanSelectedDev();
        }
    }

    public void onBleGattServiceDiscovered() {
        // A broadcast can arrive after onServiceDisconnected has set the service to null.
        if (mBluetoothLeService == null) {
            return;
        }
        findSerialCharacteristic(mBluetoothLeService.getSupportedGattServices());
        if (mcharacteristicRX != null && mcharacteristicTX != null) {
            // Subscribed before the first command, so its reply is not lost.
            mBluetoothLeService.setCharacteristicNotification(mcharacteristicRX, true);
            // Each discovery replaces the previous BleInstrDoer with one bound to the currently
            // selected device.
            bleInstrDoer = new BleInstrDoer(selected_dev, mcharacteristicTX, mcharacteristicRX,
                    mBluetoothLeService, bleAsyncTaskCompleteListener);
        } else {
            Log.e(TAG, "onBleGattServiceDiscovered: no HM 10 serial characteristic");
            unConnectableWarning();
            // If a disconnected broadcast follows while mIsProcessing is still set,
            // onBleGattDisconnect treats it as a failed attempt and retries.
            mBluetoothLeService.disconnect();
        }
    }

    private void findSerialCharacteristic(List<BluetoothGattService> gattServices) {
        // Cleared first, so a device without the characteristic never keeps the previous
        // connection's characteristics.
        mcharacteristicTX = mcharacteristicRX = null;
        if (gattServices == null) {
            return;
        }
        String unknownServiceString = getResources().getString(R.string.unknown_service);
        for (BluetoothGattService gattService : gattServices) {
            // The name is used only for the log.
            String name = HeatAndGloCommands.lookup(gattService.getUuid().toString(), unknownServiceString);
            Log.d(TAG, "service " + gattService.getUuid() + ": " + name);
            BluetoothGattCharacteristic serial = gattService.getCharacteristic(BluetoothLeService.UUID_HM_RX_TX);
            if (serial != null) {
                // The module sends and receives on the same characteristic.
                mcharacteristicTX = mcharacteristicRX = serial;
                // The first service that has the characteristic wins, and later services are not
                // examined.
                return;
            }
        }
    }

    public void unConnectableWarning() {
        Toast.makeText(this, R.string.ble_no_serial_characteristic, Toast.LENGTH_SHORT).show();
    }

    public void bleFailureWarning() {
        Toast.makeText(this, R.string.ble_command_failed, Toast.LENGTH_SHORT).show();
    }

    /** Each notification is kept as one entry and appended to the joined reply. */
    public void onBleGattDataReceived(String data) {
        if (data == null) {
            return;
        }
        // Notifications "AB" then "CD" give the list ["AB", "CD"] and the joined string "ABCD".
        synchronized (BleResponses) {
            BleResponses.add(data);
            joinedResponses.append(data);
        }
    }

    public final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        // Runs on the main thread; actions other than the four in makeGattUpdateIntentFilter are
        // ignored.
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
                onBleGattConnect();
            } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                onBleGattDisconnect();
            } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                onBleGattServiceDiscovered();
            } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
                onBleGattDataReceived(intent.getStringExtra(BluetoothLeService.EXTRA_DATA));
            }
        }
    };

    // BleAsyncTaskCompleteListener: the screens override what they use.

    @Override
    public void onBattTaskComplete(int result) {
        Log.d(TAG, "onBattTaskComplete: " + result);
    }

    @Override
    public void onInsideTempTaskComplete(int result) {
        Log.d(TAG, "onInsideTempTaskComplete: " + result);
    }

    @Override
    public void onConnectFailed() {
        // A long toast is shown, then the screen goes back.
        Toast.makeText(this, R.string.ble_connect_failed, Toast.LENGTH_LONG).show();
        quit();
    }

    private void quit() {
        // Calling super bypasses any onBackPressed override in a subclass, so the screen goes back
        // without the subclass's own back handling.
        super.onBackPressed();
    }

    @Override
    public void onActionCommandsTaskComplete(boolean taskResult, String originalCommand) {
        Log.d(TAG, "onActionCommandsTaskComplete: " + originalCommand + " " + taskResult);
    }

    @Override
    public void onActionCommandsTaskComplete(boolean taskResult, String originalCommand, ArrayList<String> bleResponse) {
        Log.d(TAG, "onActionCommandsTaskComplete: " + originalCommand + " " + taskResult + " " + bleResponse);
    }

    @Override
    public Device getDevice() {
        return selected_dev;
    }

    @Override
    public ArrayList<String> getBleResponse() {
        synchronized (BleResponses) {
            // Returns a copy, so the caller can iterate it while more notifications arrive.
            return new ArrayList<>(BleResponses);
        }
    }

    @Override
    public String getWiFiResponse() {
        synchronized (BleResponses) {
            return joinedResponses.toString();
        }
    }

    @Override
    public void resetBleResponse() {
        synchronized (BleResponses) {
            // Both are cleared under the lock, so getBleResponse and getWiFiResponse stay in step.
            joinedResponses.setLength(0);
            BleResponses.clear();
        }
    }
}
