/*
 * Base Android activity that binds a Bluetooth LE service, listens for its broadcasts, tracks
 * connection state and sends text commands to a device over GATT characteristics. Creating the
 * activity binds the service and registers the receiver, then checks the adapter and calls the
 * bluetoothServiceReady hook. Each broadcast action goes to one onBleGatt handler. Connect sets a
 * flag; disconnect reconnects while mIsProcessing is true; service discovery picks the write and
 * subscribe services; incoming data is appended to the response buffers. Commands go through
 * addIntoQueryManagementQueue, which runs one AsyncTask per command. A send turns a command into a
 * 4-byte length segment plus 20-character segments in queue, and only the head segment is ever
 * written.
 */
package com.obvatix;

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
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.valsaRia.Device.BleAsyncInterface.BleAsyncTaskCompleteListener;
import com.valsaRia.Device.Device;
import com.valsaRia.R;
import com.torvoto.commands.BleInstrDoer;
import com.torvoto.commands.HeatAndGloCommands;
import com.torvoto.db.DeviceDB;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Subclasses override the listener callbacks below; the versions here only log, return this
 * activity's state, or leave the screen.
 */
public class BaseBleServiceActivityESP32 extends AppCompatActivity implements BleAsyncTaskCompleteListener {

    public static final String GRILL_DECTECTOR = "Grill";
    public static final String PROBE1_DECTECTOR = "Probe 1";
    public static final String PROBE2_DECTECTOR = "Probe 2";

    public static final String NOT_AVAILABLE = "Not available";
    public static final String CURRENT_TEMPERATURE = "Current Temperature";
    public static final String TARGET_TEMPERATURE = "Target Temperature";
    private final String TAG = getClass().getSimpleName();
    /**
     * These flags mirror whether the receiver is registered and the service is bound. Checking
     * them keeps unregisterReceiver and unbindService from running twice; unregisterReceiver
     * throws IllegalArgumentException for a receiver that is not registered.
     */
    protected boolean bolReceiverRegistered;
    protected boolean bolServiceBind;
    public static final int REQUEST_ENABLE_BT = 1;
    public Context mContext = this;
    private final String LIST_NAME = "NAME";
    private final String LIST_UUID = "UUID";
    public Runnable runnable_insideT;
    /**
     * Set true by the GATT connected broadcast. Set false on a disconnect broadcast, in
     * bleServiceClose, and in onResume before reconnecting.
     */
    private boolean mIsConnected;
    /**
     * While true, a disconnect broadcast starts another connect attempt. While false, a disconnect
     * clears selected_dev instead.
     */
    public boolean mIsProcessing;
    /**
     * Counts reconnect attempts made from onBleGattDisconnect. It is reset to zero only when the
     * limit of 100 is reached.
     */
    private int bleConnectingAttemptsCount = 0;
    private int bleGetGattServiceAttemptsCount = 0;
    public boolean isRPCResponded;
    /**
     * These strings are case labels in QueryManagementAsyncTask.doInBackground, so they must stay
     * compile-time constants and distinct from each other.
     */
    public static final String SET_NOTIFICATION_READINGS = "Set up notification for readings";
    public static final String SET_NOTIFICATION_RPC_LENGTH = "Set up notification for RPC Length";
    public static final String REQUEST_MTU = "Request MTU";
    public static final String READ = "Read";
    public static final String SEND_COMMAND = "Command Set";


    // Customized BLE service
    public BluetoothAdapter mBluetoothAdapter;
    public ServiceConnection mServiceConnection;
    public BluetoothLeServiceESP32 mBluetoothLeServiceESP32;
    /**
     * A Handler created without a Looper binds to the constructing thread's looper, which is the
     * main thread for an activity.
     */
    public Handler controllerReadingHandler = new Handler();
    public Handler controllerSubscribeHandler = new Handler();

    /**
     * Both stay null until displayGattServices finds a service whose looked-up name matches the
     * write or subscribe model name.
     */
    public  BluetoothGattService mChosenServiceWrite, mChosenServiceSubscribe;
    private BluetoothGattCharacteristic mNotifyCharacteristic;

    private BluetoothGattCharacteristic mcharacteristicWritingCommand;    // It is for writing commands.

    /**
     * Holds each data broadcast's string in arrival order, while mStringBuilder holds the same
     * strings joined. resetBleResponse clears both.
     */
    private ArrayList<String> BleResponses = new ArrayList<>();

    private StringBuilder mStringBuilder = new StringBuilder();
    public Device selected_dev = null;

    public BleInstrDoer bleInstrDoer;
    public DeviceDB deviceDBDeviceList = new DeviceDB(this);


    /**
     * Segments waiting to be written. Index 0 is the segment being written or next to be written.
     */
    public ArrayList<BleCommandSegment> queue;
    /**
     * displayGattServices sets both to the same subscribe characteristic. Both being non-null is
     * the success test in onBleGattServiceDiscovered.
     */
    private BluetoothGattCharacteristic mcharacteristicTX;
    private BluetoothGattCharacteristic mcharacteristicRX;

    public BleAsyncTaskCompleteListener bleAsyncTaskCompleteListener = this;

    public BaseBleServiceActivityESP32() {
        this.queue = new ArrayList<BleCommandSegment>();
    }

    public boolean getmIsConnected() {
        return mIsConnected;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreateInit();
    }

    public void startProcessingUI() {
        mIsProcessing = true;
    }

    public void endProcessingUI() {
        mIsProcessing = false;
    }

    /**
     * bindService connects asynchronously, so bluetoothServiceReady(true) can run here before
     * onServiceConnected has set mBluetoothLeServiceESP32. Overrides must not assume the service
     * is bound yet.
     */
    public void onCreateInit() {
        Crashlytics.INSTANCE.d("", "SSS Initiate bluetooth in parent activity.");
        init_setup_bluetooth();
        bluetooth_checking();
    }

    /**
     * Safe to call more than once, because each step runs only while its flag says the receiver or
     * binding is still active.
     */
    public void unRegisterService() {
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
    protected void onPause() {
        super.onPause();
        // Only the screen in front acts on the Bluetooth broadcasts; onResume takes them again.
        if (bolReceiverRegistered) {
            unregisterReceiver(mGattUpdateReceiver);
            bolReceiverRegistered = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers the receiver again after onPause dropped it. On the first resume the flag is
        // already true from init_setup_bluetooth, so it is not registered twice.
        if (!bolReceiverRegistered) {
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
            bolReceiverRegistered = true;
        }

        // Resuming with a bound service and a chosen device starts a new connection. It also marks
        // processing so that a drop during the attempt triggers retries.
        if (mBluetoothLeServiceESP32 != null && selected_dev != null) {
            mIsConnected = false;
            bleServiceConnectDevice(selected_dev);
            startProcessingUI();
        }
    }

    @Override
    public void onBackPressed() {
        Crashlytics.INSTANCE.d("", "SSS onBackPressed is triggered.");
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy: in baseble esp32");
        // Warning, this will clean up previous BLE services including the one for broadcast receiver.
        unRegisterService();

        // The service reference is nulled after disconnect and close, so later calls that
        // dereference it without a null check would throw.
        if (mBluetoothLeServiceESP32 != null) {
            mBluetoothLeServiceESP32.disconnect();
            mBluetoothLeServiceESP32.close();
            mBluetoothLeServiceESP32 = null;
        }
    }


    // Network checking
    public boolean isNetworkAvailable() {
        // Returns true only when an active network exists and reports itself connected. It returns
        // false when there is no active network.
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    // Bluetooth Service functions

    public static IntentFilter makeGattUpdateIntentFilter() {
        // These four actions must match those broadcast by the service and the strings compared in
        // mGattUpdateReceiver.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    public void init_setup_bluetooth() {
        // If the bound service fails initialize, the activity finishes. onServiceDisconnected
        // nulls the reference, so the methods that check for null then skip their BLE calls.
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder service) {
                Crashlytics.INSTANCE.d("", "Service Connected");
                mBluetoothLeServiceESP32 = ((BluetoothLeServiceESP32.LocalBinder) service).getService();
                if (!mBluetoothLeServiceESP32.initialize()) {
                    Crashlytics.INSTANCE.e(TAG, "Unable to initialize Bluetooth");
                    finish();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                mBluetoothLeServiceESP32 = null;
                Crashlytics.INSTANCE.d("", "Server is disconnected!");
            }
        };
        Intent gattServiceIntent = new Intent(this, BluetoothLeServiceESP32.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        bolServiceBind = true;
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        bolReceiverRegistered = true;
    }


    public void bluetooth_checking() {
        // A missing adapter and a disabled adapter both lead to the enable request. The outcome
        // arrives in onActivityResult under REQUEST_ENABLE_BT.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // Bluetooth available.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            bluetoothServiceReady(true);
        } else {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
    }

    /**
     * Empty hook for subclasses. It gets true when the adapter is already enabled or the user
     * enables it, and false when the enable request returns any other result.
     */
    public void bluetoothServiceReady(boolean ready) {
    }


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == RESULT_OK) {
                Crashlytics.INSTANCE.e(TAG, "onActivityResult: Bluetooth enabled");
                bluetoothServiceReady(true);
            } else {
                Crashlytics.INSTANCE.e(TAG, "onActivityResult: Bluetooth is not ready");
                bluetoothServiceReady(false);
            }
        }
    }


    /**
     * Stores dev even when it is null. Processing is set before connecting so that a disconnect
     * during the attempt counts toward retries. A non-null dev needs mBluetoothLeServiceESP32 to
     * be bound, or connect throws NullPointerException.
     */
    public void bleServiceConnectDevice(Device dev) {
        Log.e(TAG, "bleServiceConnectDevice: ");
        selected_dev = dev;
        mIsProcessing = true;
        if (selected_dev != null) {
            String address = selected_dev.getDeviceAddress();
            boolean result = mBluetoothLeServiceESP32.connect(address);
            Crashlytics.INSTANCE.d("", "BaseBle " + "SSS bleServiceConnectDevice result = " + result + " SSS Address = " + address);
        }else {
            Log.e(TAG, "bleServiceConnectDevice: selected_dev=null");
        }
    }

    /**
     * Needs a bound service. mIsProcessing is left as it is, so a disconnect broadcast that
     * follows still starts a reconnect unless endProcessingUI ran first.
     */
    public void bleServiceClose(){
        mBluetoothLeServiceESP32.disconnect();
        mBluetoothLeServiceESP32.close();
        mIsConnected = false;
    }

    public void cleanSelectedDev() {
        selected_dev = null;
    }

    // BLE Gat Event Listeners

    public void onBleGattConnect() {
        Crashlytics.INSTANCE.d(TAG, "onBleGattConnect: ");
        mIsConnected = true;
    }

    /**
     * With processing on, each drop closes the GATT, reconnects and increments the count: the
     * first drop makes it 1 and the hundredth makes it 100. The next drop finds the count at 100,
     * resets it, clears processing and calls onConnectFailed. If close or connect throws, the
     * exception is logged and the count is not incremented.
     */
    public void onBleGattDisconnect() {
        Crashlytics.INSTANCE.e(TAG, "SSS onBleGattDisconnect:");
        mIsConnected = false;
        // This flag will allows us to use onBleGattDisconnect() function to exit
        if (mIsProcessing) {
            if (bleConnectingAttemptsCount < 100) {
                try {
                    mBluetoothLeServiceESP32.close();
                    Device dev = selected_dev;
                    // Turns WiFi on through the application context before each reconnect, when
                    // the WiFi manager is available.
                    WifiManager wifi = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    if (wifi != null) {
                        wifi.setWifiEnabled(true);
                    }

                    bleServiceConnectDevice(dev);

                    bleConnectingAttemptsCount++;
                    Crashlytics.INSTANCE.d("", "SSS ATEMPT CONNECTION FAILED " + bleConnectingAttemptsCount + " TIME");

                } catch (Exception e) {
                    Crashlytics.INSTANCE.e(TAG + " SSS ", "bluetoothLeService may be null.");
                }
            } else {
                mIsProcessing = false;
                bleConnectingAttemptsCount = 0;
                onConnectFailed();
                Crashlytics.INSTANCE.d("", "SSS AFTER onConnectFailed");
            }
        }
        // if after onConnectFailed() dialog being dismissed, the following message should be shown.
        else {
            cleanSelectedDev();
            Crashlytics.INSTANCE.d("", "SSS QUIT NORMALLY.");
        }

    }



    /**
     * Service lookup runs up to twice. If RX or TX is still null after the second pass, disconnect
     * raises a disconnect broadcast, which goes through the retry path in onBleGattDisconnect
     * while processing is on.
     */
    public void onBleGattServiceDiscovered() {
        if (mBluetoothLeServiceESP32 == null) {
            Crashlytics.INSTANCE.d("", "SSS onBleGattServiceDiscovered: Error mBluetoothLeService is null before calling");
            return;
        }
        displayGattServices(mBluetoothLeServiceESP32.getSupportedGattServices());

        if (mcharacteristicRX == null || mcharacteristicTX == null) {
            Crashlytics.INSTANCE.e(TAG, "onBleGattServiceDiscovered: Failed to get expected Gatt Service 1");
            // Will ask ble to grab it again.
            displayGattServices(mBluetoothLeServiceESP32.getSupportedGattServices());
        }else {
            Crashlytics.INSTANCE.d("", "SSS First attempt to grab service characteristic. OK");
        }

        if (mcharacteristicRX != null && mcharacteristicTX != null) {

        } else {
            Crashlytics.INSTANCE.e(TAG, "onBleGattServiceDiscovered: Failed to get expected Gatt Service 2");
            // Disconnect will cause disconnection
            mBluetoothLeServiceESP32.disconnect();
        }
    }

    public void unConnectableWarning() {
        Toast.makeText(this, "App could not HM 10 Serial characteristic. Please make sure you are connecting to the correct device \nOR try to quit and re-enter this app.",
                Toast.LENGTH_SHORT).show();
    }

    public void bleFailureWarning() {
        Toast.makeText(this, "Last Bluetooth command does not work succefully. Please try again.", Toast.LENGTH_SHORT).show();
    }

    public void onBleGattDataReceived(String data) {
        // The string may be null when the broadcast has no extra. StringBuilder.append then adds
        // the text "null" while the list stores null.
        BleResponses.add(data);
        // 'data' is the return of bluetooth command.

        mStringBuilder.append(data);  // responding data from soft access point is split by GATT.
    }



    /**
     * Runs on the main thread and sends each known action to its handler. Any other action is
     * ignored.
     */
    public final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                onBleGattConnect();
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                onBleGattDisconnect();
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                onBleGattServiceDiscovered();
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                onBleGattDataReceived(intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA"));
            }
        }
    };

    /**
     * A null service list returns at once and leaves the chosen services and characteristics as
     * they were.
     */
    private void displayGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null) {
            return;
        }
        String uuid;
        String unknownServiceString = getResources().getString(R.string.unknown_service);

        // Loops through available GATT Services.
        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
        // Each service UUID is looked up with the unknown-service string as fallback. Only the
        // subscribe and write matches change fields, and a later match of the same kind overwrites
        // an earlier one.
        for (BluetoothGattService gattService : gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<String, String>();
            uuid = gattService.getUuid().toString();
            currentServiceData.put(LIST_NAME, HeatAndGloCommands.lookup(uuid, unknownServiceString));
            if (HeatAndGloCommands.lookup(uuid, unknownServiceString).equals("HM 10 Serial")) {
                Crashlytics.INSTANCE.d("", "HM 10 Serial service");
            } else if (HeatAndGloCommands.lookup(uuid, unknownServiceString).equals(HeatAndGloCommands.MODEL_BROIL_KING_SUBSCRIBE)) {
                Crashlytics.INSTANCE.d("", "SSS Broil King Subscribe service");
                currentServiceData.put(LIST_UUID, uuid);
                gattServiceData.add(currentServiceData);
                gattService.getCharacteristics();
                mChosenServiceSubscribe = gattService;
                // getCharacteristic returns null when the service lacks that UUID. RX and TX then
                // stay null, and service discovery ends in a disconnect.
                mcharacteristicRX = mcharacteristicTX = gattService.getCharacteristic(BluetoothLeServiceESP32.UUID_CHARACTERISTIC_SUBSCRIBE);
                Crashlytics.INSTANCE.d("", TAG + " uuid type = B K Subscribe SSS displayGattServices: RX TX " + mcharacteristicRX + " " + mcharacteristicTX);
            } else if (HeatAndGloCommands.lookup(uuid, unknownServiceString).equals(HeatAndGloCommands.MODEL_BROIL_KING_WRITE)) {
                Crashlytics.INSTANCE.d("", "SSS Broil King WRITE service uuid");
                currentServiceData.put(LIST_UUID, uuid);
                gattServiceData.add(currentServiceData);
                gattService.getCharacteristics();
                mChosenServiceWrite = gattService;
            } else {
                Crashlytics.INSTANCE.d("", "Not a Serial, its uuid is  " + uuid);
            }
        }
    }

    /**
     * Returns the service's write result only when the characteristic allows writes and the
     * service is bound. Otherwise it returns true. gattService must hold the write-command
     * characteristic, or getProperties throws NullPointerException.
     */
    public boolean writingCommand(BluetoothGattService gattService, String command) {
        boolean output = true;
        final BluetoothGattCharacteristic characteristic =
                gattService.getCharacteristic(BluetoothLeServiceESP32.UUID_CHARACTERISTIC_WRITE_COMMAND);
        final int charaProp = characteristic.getProperties();

        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
            byte[] sendCommand = command.getBytes();
            if (mBluetoothLeServiceESP32 != null) {
                output = mBluetoothLeServiceESP32.writeCharacteristic2(characteristic, sendCommand);
                return output;
            } else {
                Crashlytics.INSTANCE.d("", "SSS BluetoothLeService has been closed. Not sending actual command.");
            }
        }
        // if command cannot be sent
        Crashlytics.INSTANCE.d("", "SSS Error: Return default value true.");
        return output;
    }

    /**
     * Enables notification only when the characteristic supports NOTIFY. A null service or missing
     * characteristic throws inside the outer try, and the stack trace is printed.
     */
    public void setUpNotifications(BluetoothGattService gattService, UUID UUID_CHARACTERISTIC) {
        try {
            final BluetoothGattCharacteristic characteristic =
                    gattService.getCharacteristic(UUID_CHARACTERISTIC);
            final int charaProp = characteristic.getProperties();
            if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                Crashlytics.INSTANCE.d("", "SSS ready to set notification");
                mNotifyCharacteristic = characteristic;
                try {
                    mBluetoothLeServiceESP32.setCharacteristicNotification(
                            characteristic, true);
                } catch (NullPointerException e) {
                    Crashlytics.INSTANCE.d("", "SSS Found bluetoothLeSevice is null.");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns early when the service is unbound. gattService must be non-null and contain the
     * characteristic, because neither is checked.
     */
    public void read(BluetoothGattService gattService, UUID UUID_CHARACTERISTIC) {
        if (mBluetoothLeServiceESP32 == null) {
            Crashlytics.INSTANCE.e(TAG, "SSSS read: mBluetoothLeService is null");
            return;
        }
        final BluetoothGattCharacteristic characteristic =
                gattService.getCharacteristic(UUID_CHARACTERISTIC);
        final int charaProp = characteristic.getProperties();
        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
            mBluetoothLeServiceESP32.readCharacteristic(characteristic);
        } else {
            Crashlytics.INSTANCE.e(TAG, "No read characteristic");

        }
    }

    // This is for parent activity override.
    @Override
    public void onBattTaskComplete(int result) {
        Crashlytics.INSTANCE.e(TAG, "onBattTaskComplete:  Parent method shall be overwritten. Check code");
    }

    // This is for parent activity override.
    @Override
    public void onInsideTempTaskComplete(int result) {
        Crashlytics.INSTANCE.e(TAG, "onInsideTempTaskComplete:  Parent method shall be overwritten. Check code");
    }

    // This is for parent activity override.
    @Override
    public void onConnectFailed() {
        Crashlytics.INSTANCE.d("", "SSS The mac address has been changed. Go back now.");
        quit();
    }

    /**
     * Calls the framework's back handling directly, so this class's onBackPressed log and any
     * subclass override of onBackPressed are skipped.
     */
    public void quit() {
        super.onBackPressed();
    }

    // This is for parent activity override.
    @Override
    public void onActionCommandsTaskComplete(boolean taskResult, String originalCommand) {
        Crashlytics.INSTANCE.e(TAG, "onActionCommandsTaskComplete:  Parent method shall be overwritten. check code.");
    }

    // This is for parent activity override.
    @Override
    public void onActionCommandsTaskComplete(boolean taskResult, String originalCommand, ArrayList<String> bleResponse) {
        Crashlytics.INSTANCE.e(TAG, "onActionCommandsTaskComplete:  Parent method shall be overwritten. check code.");
    }

    // This is for parent activity override.
    @Override
    public Device getDevice() {
        return selected_dev;
    }

    // This is for parent activity override.
    @Override
    public ArrayList<String> getBleResponse() {
        return BleResponses;
    }

    @Override
    public String getWiFiResponse() {
        return mStringBuilder.toString();
    }

    // This is for parent activity override.
    @Override
    public void resetBleResponse() {
        mStringBuilder.setLength(0);
        BleResponses.clear();
    }


    /**
     * Returns without queueing when the write service or the bound service is missing. Segments
     * are appended to queue, so any segments already there are written first.
     */
    protected void sendCommandSet(String command) {
        if (mChosenServiceWrite == null || mBluetoothLeServiceESP32 == null) {
            Crashlytics.INSTANCE.e(TAG, "sendCommandSet: essential services are null.");
            return;
        }
        // the first pkg is the length of the following pkgs
        int cmdLenth = command.getBytes(StandardCharsets.UTF_8).length;
        // The length goes out as its own 4-byte segment: the byte count of the command,
        // big-endian. A 45-byte command sends {0,0,0,45}, a 300-byte one {0,0,1,44}.
        byte[] serializedLength = new byte[]{(byte) (cmdLenth >> 24), (byte) (cmdLenth >> 16), (byte) (cmdLenth >> 8), (byte) cmdLenth};
        queue.add(new BleCommandSegment(mChosenServiceWrite.getCharacteristic(BluetoothLeServiceESP32.UUID_CHARACTERISTIC_DATA_LENGTH), serializedLength));
        // the rest of the batch have actual content

        String[] pkgs = splitToNChar(command, 20);
        for (String pkg : pkgs) {
            queue.add(new BleCommandSegment(mChosenServiceWrite.getCharacteristic(BluetoothLeServiceESP32.UUID_CHARACTERISTIC_WRITE_COMMAND), pkg.getBytes()));
        }
        sendCommandSegmentFromQueue();
    }

    public void sendCommandSegmentFromQueue() {
        // An empty queue only logs and returns.
        if (queue.size() == 0) {
            Crashlytics.INSTANCE.e(TAG, "sendCommandSegmentFromQueue: EMPTY QUEUE ERROR");
            return;
        }
        //Wait for previous segment to be finished
        if (queue.get(0).isExecuting()) {
            Crashlytics.INSTANCE.e(TAG, "sendCommandSegmentFromQueue: Working on something right now. Will come back to it");
            return;
        }
        //Send segment
        queue.get(0).setExecuting(true);
        BleCommandSegment bleCommandSegment = queue.get(0);
        BluetoothGattCharacteristic characteristic = bleCommandSegment.getCharacteristic();
        byte[] value = bleCommandSegment.getData();
        mBluetoothLeServiceESP32.writeCharacteristic2(characteristic, value);
    }

    /**
     * Splits "abcdefghijklmnopqrstuvwxy" (25 characters) with size 20 into "abcdefghijklmnopqrst"
     * and "uvwxy". Empty text gives an empty array, so an empty command queues only the length
     * segment {0,0,0,0}.
     */
    private String[] splitToNChar(String text, int size) {
        List<String> parts = new ArrayList<>();

        int length = text.length();
        for (int i = 0; i < length; i += size) {
            parts.add(text.substring(i, Math.min(length, i + size)));
        }
        return parts.toArray(new String[0]);
    }

    /**
     * The password command is queued before the SSID command, and the reboot command follows 13000
     * ms later. AsyncTask.execute runs tasks one at a time by default, so the two sends keep this
     * order. new Handler() needs a looper thread, such as the main thread.
     */
    public void sendWiFiInfo(String ssid, String password) {
        String passCommand = new BleCommandMaker().sendPass(password);
        addIntoQueryManagementQueue(passCommand, SEND_COMMAND);
        String ssidCommand = new BleCommandMaker().sendSSID(ssid);
        addIntoQueryManagementQueue(ssidCommand, SEND_COMMAND);
        Handler handler = new Handler();
        // Give the device time to take the credentials before rebooting it
        handler.postDelayed(() -> {
            Log.d(TAG, "Reboot");
            addIntoQueryManagementQueue(new BleCommandMaker().systemReboot(), SEND_COMMAND);
        }, 13000);
    }

    /**
     * A null command is dropped without starting a task. taskName is not checked here.
     */
    public void addIntoQueryManagementQueue(String bleCommand, String taskName) {
        if (bleCommand == null) {
              return;
        }
        new QueryManagementAsyncTask(bleCommand, taskName).execute();
    }


    public void ignoreClicks(View view) {
        Crashlytics.INSTANCE.d("", "SSS Ignoring clicks.l");

    }

    /**
     * Each task performs one BLE step on a background thread, then sleeps for interval
     * milliseconds, 20 by default. Because tasks run one after another, that sleep also delays the
     * next queued task.
     */
    private class QueryManagementAsyncTask extends AsyncTask<Void, Void, ArrayList<String>> {

        private int interval = 20;
        private String bleCommand;
        private String taskName;

        public QueryManagementAsyncTask(String command, String taskName) {
            this.bleCommand = command;
            this.taskName = taskName;
        }

        /**
         * Same as the two-argument constructor, but also sets the pause that follows the step.
         */
        public QueryManagementAsyncTask(String command, String taskName, int interval) {
            this.bleCommand = command;
            this.taskName = taskName;
            this.interval = interval;
        }

        @Override
        public String toString() {
            return "SSS QueryManagementAsyncTask{" +
                    "bleCommand='" + bleCommand + '\'' +
                    ", taskName='" + taskName + '\'' +
                    ", interval=" + interval +
                    '}';
        }

        @Override
        protected ArrayList<String> doInBackground(Void... voids) {
            ArrayList<String> responses = new ArrayList<>();
            try {
                // A switch on a null String throws NullPointerException. Only InterruptedException
                // is caught here, so taskName must be non-null.
                switch (taskName) {
                    case SEND_COMMAND:
                        Log.e(TAG, "doInBackground: Sending " + bleCommand );
                        sendCommandSet(bleCommand);
                        break;
                    case REQUEST_MTU:
                        if (mBluetoothLeServiceESP32 != null) {
                            // requestMtu only reports whether the request was started; the MTU
                            // actually agreed is reported through the service's GATT callback.
                            boolean success = mBluetoothLeServiceESP32.requestMtu(500);
                            Crashlytics.INSTANCE.d("", "SSS The result of changing mtu is " + success);
                        }
                        break;
                    case SET_NOTIFICATION_READINGS:
                        setUpNotifications(mChosenServiceSubscribe, BluetoothLeServiceESP32.UUID_CHARACTERISTIC_SUBSCRIBE);
                        break;
                    case SET_NOTIFICATION_RPC_LENGTH:
                        setUpNotifications(mChosenServiceWrite, BluetoothLeServiceESP32.UUID_CHARACTERISTIC_RPC);
                        break;
                    case READ:
                        // The READ step waits 300 ms before reading the write-command
                        // characteristic.
                        Thread.sleep(300);
                        read(mChosenServiceWrite, BluetoothLeServiceESP32.UUID_CHARACTERISTIC_WRITE_COMMAND);
                        break;
                    default:
                        Crashlytics.INSTANCE.d("", "Invalid task name. Do nothing.");
                }
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The returned list is always empty, and onPostExecute does nothing with it.
            return responses;
        }


        @Override
        protected void onPostExecute(ArrayList<String> aResponse) {
        }
    }
}
