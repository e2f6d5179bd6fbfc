/*
 * Runs one Bluetooth LE command on behalf of a home-screen widget and reports progress and results
 * in the widget's status text. onStartCommand checks the widget and device ids from the start
 * intent, loads the device from DeviceDB, arms a 15-second stop timer, binds to BluetoothLeService
 * and registers a receiver for its GATT broadcasts. From then on that receiver drives the flow:
 * connect, then service discovery, which finds the serial characteristic, builds a BleInstrDoer
 * and, for the task "ON", hands it to a Blind task. The Blind task's completion callback updates
 * the widget and closes the link. Stopping, whether by the timer or by a failed check, unbinds and
 * unregisters in onDestroy.
 */
package com;

import android.app.Service;
import android.appwidget.AppWidgetManager;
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
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.Network.BluetoothLeService;
import com.valsaRia.Device.BleAsyncInterface.BleAsyncTaskCompleteListener;
import com.valsaRia.Device.Blind.Blind;
import com.valsaRia.Device.Device;
import com.valsaRia.R;
import com.torvoto.commands.BleInstrDoer;
import com.torvoto.commands.HeatAndGloCommands;
import com.torvoto.db.DeviceDB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Also acts as the BleAsyncTaskCompleteListener for BleInstrDoer and Blind, so the replies
 * gathered by the receiver are read back through getBleResponse and getWiFiResponse.
 */
public class AppWidgetBleService extends Service implements BleAsyncTaskCompleteListener {
    public final String TAG = "SSS " + getClass().getSimpleName();
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeService mBluetoothLeService;
    /**
     * Set by the connect broadcast and cleared by the disconnect broadcast or by bleServiceClose.
     */
    private boolean mIsConnected;
    /**
     * Filled by displayGattServices; TX and RX are both looked up by UUID_HM_RX_TX, so they hold
     * the same characteristic.
     */
    private BluetoothGattCharacteristic mcharacteristicTX;
    private BluetoothGattCharacteristic mcharacteristicRX;
    private Context context;

    /**
     * These two flags let unRegisterService undo only what init_setup_bluetooth did, because
     * unregistering a receiver that is not registered throws.
     */
    private boolean bolReceiverRegistered;
    private boolean bolServiceBind = false;


    /**
     * Holds the same object as this, so the two BleInstrDoer constructions in
     * onBleGattServiceDiscovered get the same listener.
     */
    public BleAsyncTaskCompleteListener bleAsyncTaskCompleteListener = this;

    public BleInstrDoer bleInstrDoer;


    /**
     * Counts the reconnects made by onBleGattDisconnect and is set back to 0 only once the limit
     * is reached.
     */
    private int bleConnectingAttemptsCount = 0;
    private int bleGetGattServiceAttemptsCount = 0;
    /**
     * Set to true as soon as a connect is requested; while it stays true, every disconnect is
     * treated as a failed connection and retried.
     */
    public boolean mIsProcessing;
    /**
     * One entry per ACTION_DATA_AVAILABLE payload, while mStringBuilder holds the same payloads
     * joined into one string; resetBleResponse empties both.
     */
    private ArrayList<String> BleResponses = new ArrayList<>();

    private StringBuilder mStringBuilder = new StringBuilder();

    private ServiceConnection mServiceConnection;

    private Intent intent;
    public Device selected_dev = null;
    /**
     * Written on each start; updateWidget targets this id.
     */
    private int widgetId = -999;
    public DeviceDB deviceDB;

    @Override

    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }
    @Override
    public void onCreate() {
        super.onCreate();
    }

    public boolean getmIsConnected(){
        return mIsConnected;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Kept so that bluetooth_checking, displayGattServices and the Toasts have a Context.
        context = this;
        this.intent = intent;

        // -999 is the "missing" default; any negative id is treated as absent, as is the null
        // intent of a restart by the system after it killed the service.
        widgetId = intent == null ? -999 : intent.getIntExtra(CONFIG.INTENT_TYPES.WIDGET_ID, -999);
        if(widgetId < 0) {
            Log.e(TAG, "No widget id available");
            // Each failed check stops the service and returns at once.
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        // The intent is non-null here, since a null intent gave widgetId -999 and returned above.
        int device_id = intent.getIntExtra(CONFIG.INTENT_TYPES.DEVICE_ID, -1);
        if(device_id < 0){
            Log.e(TAG, "No device linked with widget id of " + widgetId);
            updateWidget("Error: No device linked with selected widget.");
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        // The database is opened and closed around the single lookup.
        deviceDB = new DeviceDB(context);
        deviceDB.open();
        selected_dev = deviceDB.getDevice(device_id);
        deviceDB.close();
        Log.d(TAG, "WidgetBleHandler: selected dev="+selected_dev);
        if (selected_dev == null) {
            Log.e(TAG,"No device found with device id ="+device_id );
            updateWidget("Error No device found with device id =" + device_id);
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        // Each start posts its own timer, and stopSelf() with no start id stops the service even
        // if another start came later.
        Handler handler = new Handler();
        //stop after 15 seconds
        handler.postDelayed(() -> {
            Log.i(TAG, "Stop service by timer...");
            stopSelf();
        }, 15000);

        // Binding is asynchronous, so this status text appears well before any command result
        // replaces it.
        execute();
        updateWidget("Sending Commands...");
        // For current target SDKs the base method returns START_STICKY, which is why a restart can
        // deliver the null intent handled above.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: Stop service");
        // Runs on every stop, including the timer and the early returns in onStartCommand.
        unRegisterService();
    }



    public void execute(){
        Log.d(TAG, "execute: ");
        onCreateInit();


    }

    public void onCreateInit(){
        init_setup_bluetooth();
        bluetooth_checking();
    }

    /**
     * The connection callback fires later on the main thread; only then does the BLE connect
     * start, using selected_dev loaded in onStartCommand.
     */
    public void init_setup_bluetooth(){
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // We have bind the service with Server
                System.out.println("Service Connected");

                // The cast to LocalBinder only works because BluetoothLeService runs in this same
                // process.
                mBluetoothLeService = ((BluetoothLeService.LocalBinder) iBinder).getService();
                if (!mBluetoothLeService.initialize()) {
                    Log.e(TAG, "Unable to initialize Bluetooth");
                    stopSelf();
                }

                // Sets mIsProcessing, so from here on a disconnect takes the retry path.
                bleServiceConnectDevice(selected_dev);


            }  // end of onServiceConnected

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                mBluetoothLeService = null;
                System.out.println("Server is disconnected!");
            }

        }; //new ServiceConnection

        Intent ble_service_intent = new Intent(this, BluetoothLeService.class);
        bindService(ble_service_intent, mServiceConnection, BIND_AUTO_CREATE);
        bolServiceBind = true;
        // Registration happens right after bindService, so the receiver is in place before any
        // connect can broadcast.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        bolReceiverRegistered = true;
    }

    public void bluetooth_checking(){
        final BluetoothManager bluetoothManager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

    }


    /**
     * Scans every discovered service for the HM serial RX/TX characteristic. A service without it
     * leaves both fields as they are.
     */
    private void displayGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null) return;
        String uuid = null;
        // The looked-up names go only to the console and into a local list.
        String unknownServiceString = context.getResources().getString(R.string.unknown_service);
        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();

        for (BluetoothGattService gattService : gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<String, String>();
            uuid = gattService.getUuid().toString();
            currentServiceData.put("NAME", HeatAndGloCommands.lookup(uuid, unknownServiceString));
            if (HeatAndGloCommands.lookup(uuid, unknownServiceString) == "HM 10 Serial") {
                System.out.println("HM 10 Serial");
            } else System.out.println("Not a Serial");
            currentServiceData.put("UUID", uuid);
            gattServiceData.add(currentServiceData);

            // If several services carry the characteristic, the last one in the list wins.
            if (gattService.getCharacteristic(BluetoothLeService.UUID_HM_RX_TX) != null) {
                mcharacteristicTX = gattService.getCharacteristic(BluetoothLeService.UUID_HM_RX_TX);
                mcharacteristicRX = gattService.getCharacteristic(BluetoothLeService.UUID_HM_RX_TX);
            }
        } //for


    }



    /**
     * Only broadcasts with exactly these four actions reach mGattUpdateReceiver; onReceive
     * compares against the same strings.
     */
    public static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");

        return intentFilter;
    }



    /**
     * A null device skips the connect but still sets mIsProcessing.
     */
    public void bleServiceConnectDevice(Device device){
        selected_dev = device;
        mIsProcessing = true;
        if(selected_dev != null) {
            mBluetoothLeService.connect(selected_dev.getDeviceAddress());
        }

    }

    /**
     * mIsConnected is cleared right away instead of waiting for the disconnect broadcast.
     */
    public void bleServiceClose(){
        mBluetoothLeService.disconnect();
        mBluetoothLeService.close();
        mIsConnected = false;
    }


    public void cleanSelectedDev() {
        selected_dev = null;
    }

    /*Event Handling*/
    public void onBleGattConnect(){
        Log.d(TAG, "onBleGattConnect: ");
        mIsConnected = true;
    }

    /**
     * With the limit of 100, the first 100 failed attempts each close and reconnect, raising the
     * count from 0 to 100. The next disconnect shows the toast with "100 times" and sets the count
     * back to 0.
     */
    public void onBleGattDisconnect(){
        Log.d(TAG, "onBleGattDisconnect:");
        mIsConnected = false;

        //for case of : Connection failed.
        if(mIsProcessing){
            if(bleConnectingAttemptsCount < CONFIG.ATTEMPTS_LIMITS.BLE_CONNECTTING_ATTEMPTS_LIMIT) {
                // The old GATT handle is closed before reconnecting so that each attempt starts
                // from a fresh connection.
                mBluetoothLeService.close();
                bleServiceConnectDevice(selected_dev);
                bleConnectingAttemptsCount++;
            }
            else{
                String message = "Attempt to connect target device " + bleConnectingAttemptsCount + " times and all failed.\nPlease check the bluetooth device\nOR quit and reenter this app.";
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                mIsProcessing = false;
                bleConnectingAttemptsCount = 0;
                Log.e(TAG, "Connection failed.");
            }
        }
        else{
            //normal disconnect
            cleanSelectedDev();
        }
    }

    /**
     * Called once the service broadcasts discovery; RX notifications are switched on before any
     * command is sent.
     */
    public void onBleGattServiceDiscovered(){
        displayGattServices(mBluetoothLeService.getSupportedGattServices());
        if(mcharacteristicRX != null && mcharacteristicTX != null) {
            mBluetoothLeService.setCharacteristicNotification(mcharacteristicRX, true); // before the first command, so its reply is not lost
            bleInstrDoer = new BleInstrDoer(selected_dev, this.mcharacteristicTX, this.mcharacteristicRX, this.mBluetoothLeService, bleAsyncTaskCompleteListener);
        }
        else{
            Log.e(TAG, "onBleGattServiceDiscovered: Failed to get expected Gatt Service 1");
            // Scans the same service list a second time before giving up.
            displayGattServices(mBluetoothLeService.getSupportedGattServices());
            if(mcharacteristicRX != null && mcharacteristicTX != null) {
                bleInstrDoer = new BleInstrDoer(selected_dev, this.mcharacteristicTX, this.mcharacteristicRX, this.mBluetoothLeService, this);
            }
            else{
                Log.e(TAG, "onBleGattServiceDiscovered: Failed to get expected Gatt Service 2");
                // Gives up on this connection when neither scan finds the characteristic.
                mBluetoothLeService.disconnect();
            }
        }

        //do job
        if(bleInstrDoer != null) {
            // Reads the start intent saved in onStartCommand, not the broadcast intent.
            String task = intent.getStringExtra(CONFIG.INTENT_TYPES.TASK);

            // Any task other than "ON" leaves the connection open with nothing sent until the
            // 15-second timer stops the service.
            if (task != null && task.equals("ON")) {
                try {
                    // An exception while starting the Blind task stops the service at once.
                    connectingOperationBle(task);
                } catch (Exception e) {
                    e.printStackTrace();
                    stopSelf();
                }

            }
        }
    }

    public void bleFailureWarning(){
        String message = "Last Bluetooth command does not work succefully. Please try again.";
        Toast.makeText( context, message, Toast.LENGTH_SHORT).show();

    }

    /**
     * Replies pile up until resetBleResponse is called.
     */
    public void onBleGattDataReceived(String data){
        BleResponses.add(data);

        mStringBuilder.append(data);

    }

    public void startProcessingUI(){
        mIsProcessing = true;
    }

    public void endProcessingUI(){
        mIsProcessing = false;
    }

    /**
     * Routes each GATT broadcast to its handler; any other action is only logged.
     */
    public final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.e(TAG, "onReceive: Action: "+ action);

            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                onBleGattConnect();
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                onBleGattDisconnect();
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                onBleGattServiceDiscovered();
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                Log.d("BaseBle DATA_AVAILABLE:", intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA"));
                onBleGattDataReceived(intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA"));
            }
        }
    };

    @Override
    public void onInsideTempTaskComplete(int temperature) {

    }

    @Override
    public void onBattTaskComplete(int batt) {

    }

    /**
     * This variant closes the link without touching the widget text.
     */
    @Override
    public void onActionCommandsTaskComplete(boolean isSucc, String taskName) {
        Log.d(TAG, "onActionCommandsTaskComplete: task name="+taskName+" result ="+isSucc);
        bleServiceClose();
    }


    @Override
    public void onActionCommandsTaskComplete(boolean isSucc, String taskName, ArrayList<String> outcome) {
        Log.d(TAG, "onActionCommandsTaskComplete: task name="+taskName+" result ="+outcome);
        // Widget text is the outcome list's toString, for example "[OK]"; null when the device did not answer.
        updateWidget(outcome != null ? outcome.toString() : taskName + ": no reply from the device");
        bleServiceClose();
    }

    @Override
    public void onConnectFailed() {

    }

    @Override
    public Device getDevice() {
        return selected_dev;
    }

    @Override
    public ArrayList<String> getBleResponse() {
        return BleResponses;
    }

    /**
     * The concatenation of every BLE payload since the last reset.
     */
    @Override
    public String getWiFiResponse() {
        return mStringBuilder.toString();
    }




    @Override
    public void resetBleResponse() {
        mStringBuilder.setLength(0);
        BleResponses.clear();

    }

    /**
     * The Blind is built from the selected device's id and record; this service is passed both as
     * the Context and as the listener that receives the result.
     */
    protected void connectingOperationBle(String taskName) {
        Log.d(TAG, "connectingOperationBle , start task-"+taskName);
        Blind blind = new Blind(selected_dev.getDeviceID(), selected_dev);
        blind.deviceViewAsyncTask(this, bleInstrDoer, this, taskName);

    }



    /**
     * A partial update changes only the widget_status text and leaves the rest of the widget's
     * layout as it was.
     */
    public void updateWidget(String msg){
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.i_flame_widget);
        views.setTextViewText(R.id.widget_status, msg);
        AppWidgetManager.getInstance(this).partiallyUpdateAppWidget(widgetId, views);
    }

    /**
     * Each flag is cleared after its undo, so a second call does nothing.
     */
    public void unRegisterService(){
        if (mGattUpdateReceiver != null && bolReceiverRegistered) {
            unregisterReceiver(mGattUpdateReceiver);
            bolReceiverRegistered = false;
        }

        if(bolServiceBind)
        {
            unbindService(mServiceConnection);
            bolServiceBind = false;
        }
    }
}
