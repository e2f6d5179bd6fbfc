/*
 * Shows the devices of one zone in a grid and sends a tap on a device to its control screen, over
 * Bluetooth LE or the cloud depending on how that device can be reached. The zone arrives as a
 * serializable "Zone" intent extra, and its devices, minus the weather device, come from the local
 * database into the list that backs the grid adapter. A separate background task refreshes the
 * weather device. When the base class reports the Bluetooth service ready, a background scan marks
 * each device whose address it sees as connected and gives every other device the cloud flag, then
 * redraws the grid. The mIsProcessing flag gates the Bluetooth path of a tap, and for the "Toggle"
 * and "Log Fire" types that path continues through onBleGattServiceDiscovered and
 * onActionCommandsTaskComplete.
 */
package com.valsaRia;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.CONFIG;
import com.Login.AuthenticationCallBackInterface;
import com.Login.AuthenticatorKt;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obvatix.Dansons;
import com.valsaRia.BTtask.OnBTScanCompleteListener;
import com.valsaRia.Device.Device;
import com.valsaRia.Device.WeatherHideTests.Weather;
import com.valsaRia.Kotlin.TapNGoActivity;
import com.torvoto.adapters.DeviceListAdapter;
import com.torvoto.asynctask.CloudChecking;
import com.torvoto.db.DeviceDB;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Receives Bluetooth scan-complete and authentication callbacks and relies on the base activity
 * for the GATT connection, the adapter and the instruction task objects.
 */
public class ZoneContentsActivity extends BaseBleServiceActivity implements AuthenticationCallBackInterface, OnBTScanCompleteListener {

    private final String TAG = ZoneContentsActivity.class.getSimpleName();

    /**
     * Passed as the activity argument to toDeviceActivity from inside anonymous listeners and
     * runnables, where this would refer to the listener instead.
     */
    private ZoneContentsActivity thisActivity = this;
    public static boolean cloud_Connectivity;
    /**
     * Holds the CloudChecking task that onCreate starts over the loaded device list.
     */
    private CloudChecking cloudCheck;
    private Zone zone;
    private GridView list;
    /**
     * putDevice replaces this list with the database result, and the grid adapter is built on that
     * list. Scan results are set on these same Device objects, so they appear after
     * notifyDataSetChanged, and grid positions index into it.
     */
    private List<Device> devices = new ArrayList<>();
    private DeviceDB deviceDB;
    private DeviceListAdapter deviceAdapter;
    private Context context = this;
    private ProgressBar pbProtection;

    /**
     * True during the one-second startup guard and from a tap until the tap's work resets it.
     * While it is true, a tap only goes ahead if the device has the cloud flag or is a weather
     * device on a test phone.
     */
    private boolean mIsProcessing = false;
    /**
     * Set when the add-device button is tapped.
     */
    boolean clicked = false;

    private Device selected_dev;

    /**
     * Filled by the LE scan callback, which appends a device and its first RSSI together, only the
     * first time that device is seen.
     */
    private ArrayList<BluetoothDevice> ble_devices = new ArrayList<>();
    private ArrayList<Integer> ble_devices_rssi = new ArrayList<>();

    /**
     * scanHandler posts the scan start. The two handlers below are cleared on a tap, on the
     * context menu, on pause and on back.
     */
    private Handler scanHandler = new Handler();
    Handler updateDevHandler = new Handler();
    Handler runUpdate = new Handler();
    private Runnable updateData = new Runnable() {
        @Override
        public void run() {
            if (!mIsProcessing) {
            }

        }
    };
    /**
     * Reloaded on each tap that animates a tile.
     */
    Animation fadingEffects;

    /**
     * Public hook to redraw the grid after Device objects have been changed elsewhere.
     */
    public void notifyDeviceChanges() {
        deviceAdapter.notifyDataSetChanged();
    }

    /**
     * Order matters here: list and deviceDB must be assigned before putDevice, which opens the
     * database and sets the grid adapter. The cloud check is started only after putDevice, so it
     * receives the loaded list and not the empty initial one.
     */
    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);


        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_zone_contents);

        // Turns Wi-Fi on every time the screen is created. mContext comes from the base class.
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);

        /* Getting the zone object to access to the device with the same zone_id */
        Intent intent = getIntent();
        // The zone extra is required: getName and getZoneID are called on it without a null check.
        zone = (Zone) intent.getSerializableExtra("Zone");

        Typeface typeFace = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");

        TextView header = (TextView) findViewById(R.id.headerTitle);
        ImageButton addNewDevice = (ImageButton) findViewById(R.id.addNewDevice);

        header.setText(zone.getName());
        header.setTypeface(typeFace);

        deviceDB = new DeviceDB(context);

        /* Initializing the GridView */
        list = (GridView) findViewById(R.id.lists);

        pbProtection = (ProgressBar) findViewById(R.id.pbProtection);

        // Fills devices and attaches the adapter. If the zone has no devices, this also starts the
        // add-device screen.
        putDevice();

        /* updating the weather */
        new updateWeatherTask().execute();

        /* Setting up the listener of the devices */
        list.setOnItemClickListener(item_listener);

        // The add button opens TapNGoActivity for this zone.
        addNewDevice.setOnClickListener(addNewDeviceButtonClicked);

        /* Context menu options for the devices */
        registerForContextMenu(list);

        (cloudCheck = new CloudChecking(this)).execute(devices);

        // Startup guard: onScreenProtection sets mIsProcessing and shows the spinner, and 1000 ms
        // later endScreenProtection clears both. A device reachable only over Bluetooth therefore
        // cannot be opened in the first second.
        final Handler handler = new Handler();
        onScreenProtection();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                endScreenProtection();
            }
        }, 1000);
        // permitAll lifts StrictMode's disk and network checks on the main thread, so the database
        // reads done here on the UI thread are not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        deviceDB.open();
        deviceDB.getAllDevices();
        deviceDB.close();

    }

    /**
     * Sets clicked and opens TapNGoActivity with the current zone so a new device can be added to
     * it.
     */
    View.OnClickListener addNewDeviceButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            clicked = true;
            Intent intent = new Intent(context, TapNGoActivity.class);
            intent.putExtra("Zone", zone);
            context.startActivity(intent);
        }
    };

    /**
     * True only when CONFIG.MOBILE_INFO.UUID equals one of three fixed values. On those phones a
     * weather device opens even when it is unreachable.
     */
    private boolean checkIfWeatherTestDevice() {
        return CONFIG.MOBILE_INFO.UUID.equals("c90095d6db8a776c") ||
                CONFIG.MOBILE_INFO.UUID.equals("fb1beebf615e368e") ||
                CONFIG.MOBILE_INFO.UUID.equals("4b114e3413c29f27") ;
    }

    AdapterView.OnItemClickListener item_listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            /* In case the device is reachable neither over bluetooth nor over the cloud, return from this function */
            selected_dev = devices.get(position);

            // A tap goes ahead if any of three cases holds: BLE-connected and not busy, a cloud
            // flag of 1, or a weather device on a test phone. For example, a device seen by the
            // scan while mIsProcessing is true, with cloud flag 0, returns here. A device the scan
            // missed has cloud flag 1 and goes ahead even while busy.
            if (!((selected_dev.isConnected() && !mIsProcessing) || selected_dev.isCloudInternetConnected() == 1 || (selected_dev.getType().equals("Weather") && checkIfWeatherTestDevice())))
                return;

            // Drops pending posts on both handlers before this screen hands off to a device.
            runUpdate.removeCallbacksAndMessages(null);
            updateDevHandler.removeCallbacksAndMessages(null);

            // Set before the switch. The Demo branch, and the Toggle and Log Fire branches when
            // the address is unknown, clear it again right away.
            mIsProcessing = true;

            // Dispatches on the exact, case-sensitive type string stored for the device.
            switch (selected_dev.getType()) {
                // Only demo devices whose name contains "Blind multi-channel" open a screen,
                // through a BlindMultiChannel built from the device's id and the device itself. No
                // BLE link is made, so the flag is cleared right away.
                case "Demo":
                    if (selected_dev.getName().contains("Blind multi-channel")) {
                        new com.valsaRia.Device.Blind.BlindMultiChannel(selected_dev.getDeviceID(), selected_dev).toDeviceActivity(context, thisActivity, zone);
                    }
                    mIsProcessing = false;
                    break;

                // Starts a 500 ms fade on the tile, releases the BLE service registration and
                // opens the device screen at once.
                case "Switch":
                    fadingEffects = AnimationUtils.loadAnimation(context, R.anim.fade);
                    selected_dev.animationEffects(fadingEffects, 500);

                    unRegisterService();
                    selected_dev.toDeviceActivity(context, thisActivity, zone);
                    break;

                // Opens the weather screen directly after releasing the BLE service registration,
                // with no animation.
                case "Weather":
                    unRegisterService();
                    selected_dev.toDeviceActivity(context, thisActivity, zone);
                    break;

                // "Unknown" marks a device with no Bluetooth address. Otherwise the spinner shows,
                // the base class connects, and the work continues in onBleGattServiceDiscovered.
                // mIsProcessing stays true until onActionCommandsTaskComplete.
                case "Toggle":
                    if (!selected_dev.getDeviceAddress().equals("Unknown")) {
                        selected_dev.showPBConnecting();
                        bleServiceConnectDevice(selected_dev);
                    } else mIsProcessing = false;
                    break;

                // Same connect path as "Toggle", but an unknown address is also logged as an
                // error.
                case "Log Fire":
                    if (!selected_dev.getDeviceAddress().equals("Unknown")) {
                        selected_dev.showPBConnecting();
                        bleServiceConnectDevice(selected_dev);
                    } else {
                        mIsProcessing = false;
                        Log.e(TAG, "onItemClick :" + selected_dev.getName() + " that device has an address issue.");
                    }
                    break;

                // Any other type. Both branches below run the same steps and differ only in their
                // log text.
                default:
                    Log.d(TAG, "onItemClick: SSS IN Default case");
                    if (selected_dev.isCloudInternetConnected() != 1) {
                        unRegisterService();
                        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

                        mIsProcessing = true;
                        fadingEffects = AnimationUtils.loadAnimation(context, R.anim.fade);
                        // setFillAfter keeps the tile in its faded state after the animation ends.
                        fadingEffects.setFillAfter(true);
                        fadingEffects.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                Log.e(TAG, "onAnimationStart: ");
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                Log.e(TAG, "onAnimationEnd: ");
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        // The device screen opens 500 ms later, matching the 500 ms fade, so the
                        // animation plays before the screen changes.
                        final Handler handlerAnim = new Handler();
                        handlerAnim.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                Log.d(TAG, "run: SSS if section device = " + selected_dev.toString());
                                selected_dev.toDeviceActivity(context, thisActivity, zone);
                            }
                        }, 500);

                        // Starts the fade now; the posted runnable above fires when it ends.
                        selected_dev.animationEffects(fadingEffects, 500);
                    } else {
                        unRegisterService();
                        mIsProcessing = true;
                        fadingEffects = AnimationUtils.loadAnimation(context, R.anim.fade);
                        fadingEffects.setFillAfter(true);
                        fadingEffects.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                Log.e(TAG, "onAnimationStart: ");
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                Log.e(TAG, "onAnimationEnd: ");
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        final Handler handlerAnim = new Handler();
                        // Same 500 ms delay as the other branch, so the fade finishes before the
                        // device screen opens.
                        handlerAnim.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                Log.d(TAG, "run: SSS else section device = " + selected_dev.toString());
                                selected_dev.toDeviceActivity(context, thisActivity, zone);
                            }
                        }, 500);
                        selected_dev.animationEffects(fadingEffects, 500);
                    }
                    break;
            }
        }
    };


    /**
     * Asks every sign-in provider for its status on each resume. The result arrives in
     * onAuthenticatedAfterFetch, which is empty here.
     */
    @Override
    public void onResume() {
        super.onResume();

        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

        AuthenticatorKt.fetchAuthStatusFromAllProviders(ZoneContentsActivity.this, this);

    }

    /**
     * Starting the same intent again opens a fresh copy of this screen whenever it restarts; this
     * copy finishes, so the copies do not pile up on the back stack.
     */
    public void onRestart() {
        super.onRestart();
        // getIntent still carries the "Zone" extra, so the new copy rebuilds the grid for the same
        // zone and rereads the database.
        Intent intent = getIntent();
        startActivity(intent);
        finish();
    }


    /**
     * Uses reflection to switch mobile data: it reads the private mService field of
     * ConnectivityManager, finds setMobileDataEnabled(boolean) declared on that object's own
     * class, and invokes it. Any exception, such as a missing field or method, is only printed,
     * and the call then has no effect.
     */
    public void mobiledataenable(boolean enabled) {
        try {
            final ConnectivityManager conman = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            final Class<?> connectivityManagerClass = Class.forName(conman.getClass().getName());
            final Field field = connectivityManagerClass.getDeclaredField("mService");
            field.setAccessible(true);
            final Object iConnectivityManager = field.get(conman);
            final Class<?> iConnectivityManagerClass = Class
                    .forName(iConnectivityManager.getClass().getName());
            final Method method = iConnectivityManagerClass.getDeclaredMethod(
                    "setMobileDataEnabled", Boolean.TYPE);
            method.setAccessible(true);
            method.invoke(iConnectivityManager, enabled);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The menu is built from context_device_menu, then items are enabled or disabled for the
     * long-pressed device. The adapter's row id is used as an index into devices.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.context_device_menu, menu);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Device device = devices.get((int) info.id);
        String type = device.getType();

        //If the device ought to be cloud-connected according to its type
        boolean shouldBeCloudConnected = false;
        // A device counts as cloud-capable only if its type equals an entry in
        // CONFIG.WIFIABLE_DEVICE_TYPES.
        for (String wifiType :
                CONFIG.WIFIABLE_DEVICE_TYPES) {
            if (type.equals(wifiType)) {
                shouldBeCloudConnected = true;
                break;
            }
        }

        // Non-cloud types get both cloud items disabled. For cloud types, only the action matching
        // the current state is disabled: a state of "On" disables turn-on and leaves turn-off, and
        // any other value does the reverse.
        if (!shouldBeCloudConnected) {
            menu.findItem(R.id.turnOnCloud).setEnabled(false);
            menu.findItem(R.id.turnOffCloud).setEnabled(false);
        } else {
            if (device.getIsCloudConnected().equals("On"))
                menu.findItem(R.id.turnOnCloud).setEnabled(false);
            else
                menu.findItem(R.id.turnOffCloud).setEnabled(false);
        }

        Log.e(TAG, "onCreateContextMenu: type: " + type);
        // Timers are offered only for the types "Blind MultiChannel", "Blind" and "Thermostat".
        if (type.equals("Blind MultiChannel") || type.equals("Blind") || type.equals("Thermostat")) {
            menu.findItem(R.id.AddTimer).setEnabled(true);
        } else {
            menu.findItem(R.id.AddTimer).setEnabled(false);
        }

        runUpdate.removeCallbacksAndMessages(null);
        updateDevHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Loads the zone's devices without its weather row and builds the grid adapter on that list.
     * The cast assumes the database returns an ArrayList.
     */
    private void putDevice() {
        deviceDB.open();
        devices = deviceDB.getAllDevicesWithoutWeatherByZone(zone.getZoneID());
        deviceDB.close();

        // An empty zone sends the user to the add-device screen, but this screen still goes on to
        // build its empty grid.
        if (devices.size() == 0) {
            Intent intent = new Intent(this, TapNGoActivity.class);
            intent.putExtra("Zone", zone);
            startActivity(intent);
        }

        deviceAdapter = new DeviceListAdapter(this, getApplicationContext(), (ArrayList<Device>) devices, zone);

        // Devices with no known address are shown as not connected from the start.
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getDeviceAddress().equals("Unknown"))
                devices.get(i).setIsConnected(false);
        }

        list.setAdapter(deviceAdapter);
        deviceAdapter.notifyDataSetChanged();

    }

    // *************************** GATT SERVICE CALLS *************************** //


    @Override
    public void onBleGattConnect() {
        super.onBleGattConnect();
    }

    @Override
    public void onBleGattDisconnect() {
        super.onBleGattDisconnect();
    }

    @Override
    public void onBleGattDataReceived(String readLine) {
        super.onBleGattDataReceived(readLine);

    }

    /**
     * Once GATT services are found, the tapped device runs its own task through the base class's
     * instruction object. The result arrives in onActionCommandsTaskComplete. selected_dev must
     * already be set by a tap.
     */
    @Override
    public void onBleGattServiceDiscovered() {
        super.onBleGattServiceDiscovered();
        Log.d(TAG, "onReceive: selected_dev" + selected_dev.getName());

        selected_dev.onGridClickAsynctask(context, bleInstrDoer, bleAsyncTaskCompleteListener);

    }

    /**
     * On success, the device's new state is saved to the database, the grid is redrawn, the flag
     * is cleared, the BLE link is closed and the selection is cleared. On failure, the state is
     * not saved and selected_dev is kept, but the spinner, flag and link are reset the same way.
     */
    @Override
    public void onActionCommandsTaskComplete(boolean success, String errorMsg) {
        if (success) {

            deviceDB.open();
            deviceDB.updateDevice(selected_dev);
            deviceDB.close();
            selected_dev.closePBConnecting();
            deviceAdapter.notifyDataSetChanged();
            mIsProcessing = false;
            bleServiceClose();
            cleanSelectedDev();

        } else {
            Toast.makeText(context, "Action Task failed, selected_dev:" + selected_dev.getName(), Toast.LENGTH_SHORT).show();
            selected_dev.closePBConnecting();
            mIsProcessing = false;
            bleServiceClose();
        }
    }

    //Update the device adapter
    @Override
    public void onBTScanComplete() {
        deviceAdapter.notifyDataSetChanged();
    }

    /**
     * These getters expose this screen's lists and selection to the BLE base class and its tasks.
     */
    @Override
    public ArrayList<BluetoothDevice> getBleDevices() {
        return ble_devices;
    }

    @Override
    public List<Device> getDBDevices() {
        return devices;
    }

    @Override
    public Device getDevice() {
        return selected_dev;
    }

    /**
     * Lets the base class or its tasks set or clear the flag that gates taps.
     */
    @Override
    public void setProcesing(boolean isProcessing) {
        this.mIsProcessing = isProcessing;
    }

    /**
     * Posts the scan start on scanHandler. A post still pending when onPause or onBackPressed
     * clears that handler never runs.
     */
    @Override
    public void bluetoothServiceReady(boolean isBluetoothAvailable) {
        if (isBluetoothAvailable) {
            scanHandler.post(scanLeBackground);
        } else
            Toast.makeText(context, "Bluetooth service not available. \n" + "Please check if you allowed this app access the bluetooth service.", Toast.LENGTH_LONG).show();

    }

    /**
     * Runs on the UI thread after the scan. Each device whose address matches a found device is
     * marked connected. Any device still not connected gets cloud flag 1, including ones with an
     * "Unknown" address. Example: A seen and B not seen leaves A connected and B with cloud flag
     * 1.
     */
    private void connecting_devices() {
        /* Checking if the devices found is belong to the user. */
        /* Checking all the available devices to see if they are already connected to the user */
        for (int i = 0; i < devices.size(); i++) {
            for (int j = 0; j < ble_devices.size(); j++) {
                if (devices.get(i).getDeviceAddress().equals(ble_devices.get(j).getAddress())) {
                    devices.get(i).setIsConnected(true);
                }
            }
            if (!devices.get(i).isConnected()) {
                System.out.println("SSS Setting not found device to wifi mode");
                devices.get(i).setIsCloudInternetConnected(1);
            }
        }

        deviceAdapter.notifyDataSetChanged();
    }

    /**
     * Opens Dansons with the zone and a new Device built from the first one in the list, so the
     * list must not be empty.
     */
    public void addWifiOnClick(View v) {
        Intent intent = new Intent(mContext, Dansons.class);
        intent.putExtra("Zone", zone);
        intent.putExtra("Device", new Device(devices.get(0)));
        startActivity(intent);
    }

    ///****** BLE SECTION ********//
    private boolean mScanning;

    private scanLeDeviceTask scanLeTask;

    /**
     * Runs the weather lookup, which reads the database, off the main thread. The request's
     * listeners then save the result and redraw the grid.
     */
    class updateWeatherTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Refreshes the zone's Weather row (left out of the grid's list). Both the response and
            // the error path save a result and redraw the grid, so a failed request shows as unavailable.
            final Weather zoneWeather = getZoneWeather();
            // A zone with no weather device sends no request.
            if (zoneWeather != null) {
                zoneWeather.updateWeather(context, zone, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        zoneWeather.saveWeather(context, response.toString());
                        deviceAdapter.notifyDataSetChanged();

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        zoneWeather.saveUnavailableInfo(context);
                        deviceAdapter.notifyDataSetChanged();

                    }
                });

            }
            return null;
        }
    }

    /**
     * Results are moved to the UI thread before touching the shared lists. indexOf relies on
     * BluetoothDevice.equals, which compares addresses, so each device is stored once with the
     * RSSI from its first sighting.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ble_devices.indexOf(device) < 0) {
                                ble_devices.add(device);
                                ble_devices_rssi.add(rssi);
                            }
                        }
                    });
                }
            };

    /**
     * A true parameter scans for up to ten seconds and matches results to devices. A false
     * parameter only stops the scan.
     */
    private class scanLeDeviceTask extends AsyncTask<Boolean, Void, Void> {
        BluetoothLeScanner leScanner;

        @Override
        protected Void doInBackground(Boolean... params) {
            // Every device starts as not connected. not_found counts only devices whose type is
            // not in NoBluetoohSupDev and whose address is known, so those are the devices the
            // loop waits for.
            if (params[0]) {
                mScanning = true;
                ble_devices.clear();
                int not_found = 0;
                for (Device device : devices) {
                    if ((!Device.NoBluetoohSupDev.contains(device.getType()) && !device.getDeviceAddress().equals("Unknown"))) {
                        device.setIsConnected(false);
                        ++not_found;
                    } else
                        device.setIsConnected(false);
                }

                mBluetoothAdapter.startLeScan(mLeScanCallback);
                Log.d(TAG, "doInBackground : scanLeDevice start scan");
                // Up to ten polls, one second apart. Each poll matches not-yet-connected devices
                // to found addresses, marks them connected, clears their cloud flag, copies the
                // RSSI at the same index and decrements not_found. Example: with three awaited
                // devices, two seen in the first second and the third in the third second, the
                // loop exits after the third poll.
                for (int i = 0; i < 10; i++) {
                    try {
                        Thread.sleep(1000);
                        int j;
                        for (Device device : devices) {
                            if (device.isConnected() == false && ble_devices.size() != 0) {
                                for (j = 0; j < ble_devices.size(); j++) {
                                    if (device.getDeviceAddress().equals(ble_devices.get(j).getAddress())) {
                                        Log.e(TAG, "SSSdoInBackground: BLE:" + device.getName());

                                        Log.e(TAG, "SSSdoInBackground: BLE:" + device.getDeviceAddress());

                                        device.setIsConnected(true);
                                        device.setIsCloudInternetConnected(0);
                                        System.out.println("SSS Device :" + device.toString());


                                        device.setRssi(ble_devices_rssi.get(j));
                                        not_found--;
                                        break;
                                    }
                                }
                            }
                        }
                        if (not_found == 0) {
                            System.out.println("SSS FOUND ALL EXIT LOOP");
                            break;
                        }

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
                mScanning = false;

                // Stops the scan whether all devices were found or the ten polls ran out.
                if (mBluetoothAdapter != null)
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
            } else {
                mScanning = false;
                // The stop-only request calls stopLeScan only when the recorded API level is 22 or
                // lower.
                if (CONFIG.MOBILE_INFO.API_VERSION <= 22)
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }

            return null;
        }

        /**
         * Runs only if the task was not cancelled. After the cancel in onBackPressed,
         * connecting_devices is skipped and no cloud flags are set.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            connecting_devices();
        }

        @Override
        protected void onCancelled() {
        }


    }

    /**
     * Creates a new task on each run, since an AsyncTask can be executed only once.
     */
    private Runnable scanLeBackground = new Runnable() {

        @Override
        public void run() {
            scanLeTask = new scanLeDeviceTask();
            scanLeTask.execute(new Boolean[]{true});
        }
    };

    /**
     * Shows the spinner and holds mIsProcessing true until endScreenProtection.
     */
    private void onScreenProtection() {
        mIsProcessing = true;
        pbProtection.setVisibility(View.VISIBLE);
    }

    private void endScreenProtection() {
        mIsProcessing = false;
        pbProtection.setVisibility(View.GONE);
    }

    /**
     * When the top task belongs to another app, Wi-Fi is switched on. Clearing all three handlers
     * drops any scan start that has not run yet.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (isApplicationSentToBackground(this)) {
            WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            wifiManager.setWifiEnabled(true);
        }

        updateDevHandler.removeCallbacksAndMessages(null);
        runUpdate.removeCallbacksAndMessages(null);
        scanHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Returns true only when the top activity of the first running task is in another package. An
     * empty task list returns false.
     */
    public boolean isApplicationSentToBackground(final Context context) {
        final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (!topActivity.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * super finishes this screen, then ZonesActivity is started explicitly. A running scan is
     * cancelled without interrupting its sleep, so it ends after its current poll.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = new Intent(this, ZonesActivity.class);
        updateDevHandler.removeCallbacksAndMessages(null);
        runUpdate.removeCallbacksAndMessages(null);
        scanHandler.removeCallbacksAndMessages(null);

        if (scanLeTask != null && scanLeTask.getStatus().equals(AsyncTask.Status.RUNNING))
            scanLeTask.cancel(false);

        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public List<Device> getDevices() {
        return this.devices;
    }

    /** The zone's weather (its "Weather" device, left out of the grid), or null if it has none. */
    public Weather getZoneWeather() {
        DeviceDB deviceDB = new DeviceDB(context); // its own connection: the weather task calls this off the main thread
        deviceDB.open();
        // Unlike putDevice's query, this one includes the weather row, and the first device of the
        // Weather class is returned.
        List<Device> zoneDevices = deviceDB.getAllDevicesByZone(zone.getZoneID());
        deviceDB.close();
        for (Device device : zoneDevices) {
            if (device instanceof Weather) {
                return (Weather) device;
            }
        }
        return null;
    }

    @Override
    public void onAuthenticatedAfterFetch() {
    }
}
