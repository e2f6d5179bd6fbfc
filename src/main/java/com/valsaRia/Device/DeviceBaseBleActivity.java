/*
 * Drives the screen for one device: it reads the Device and Zone from the launching intent, picks
 * a transport mode from the device's connection state and name, and logs what that mode means.
 * Bluetooth use goes through init_setup_bluetooth, which binds BluetoothLeService and connects
 * selected_dev once the service is up. Nearby-service mode depends on NsdInit having created
 * mNsdHelper, since onResume and onPause only start and stop discovery on an existing helper.
 * onStop tears the helper down and nulls it, so NsdInit must run again before discovery can
 * resume.
 */
package com.valsaRia.Device;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.Network.BluetoothLeService;
import com.Network.NsdHelper;
import com.valsaRia.BaseBleServiceActivity;
import com.valsaRia.Device.NsdAsyncInterface.NsdAsyncInterface;
import com.valsaRia.Zone;
import com.valsaRia.ZoneContentsActivity;

public class DeviceBaseBleActivity extends BaseBleServiceActivity implements NsdAsyncInterface {

    public static final int TELE_MOD_BLUETOOTH = 0x1;
    public static final int TELE_MOD_WIFI = 0x2;
    public static final int TELE_MOD_DEMO = 0x3;
    public static final int TELE_MOD_NSD = 0x4;// auto discover the nearby server.

    /**
     * Stays 0 (no mode) when the device is neither connected nor cloud-reachable and its name has no "Demo", which lands
     * in the default branch of the switch in onCreate.
     */
    public int TELE_MOD_CURNT;

    private final String TAG = this.getClass().getSimpleName();
    public Device selected_dev;
    public Zone zone;

    //for zero configuration.
    public NsdHelper mNsdHelper;
    /**
     * Null until onNsdServiceResolved stores the resolved host's address here.
     */
    public String nsdServiceHostAddress;
    /*
     * Lifecycle functions
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Both extras must be present: selected_dev is dereferenced just below, and zone is
        // dereferenced in onBackPressed.
        selected_dev = (Device) getIntent().getSerializableExtra("Device");
        zone = (Zone) getIntent().getSerializableExtra("Zone");

        //judge the work mode.
        if (selected_dev.isConnected()) {
            // String.matches needs the whole name to fit, so "IGTST01" selects NSD while "MyIGTST"
            // stays on Bluetooth; a live connection is checked before the cloud flag.
            if (selected_dev.getName().matches("IGTST(.*)")) {
                TELE_MOD_CURNT = TELE_MOD_NSD;
            } else {
                TELE_MOD_CURNT = TELE_MOD_BLUETOOTH;
            }
        }
        else if (selected_dev.isCloudInternetConnected() == 1) TELE_MOD_CURNT = TELE_MOD_WIFI;

        // Checked last, so it overrides any earlier choice; a connected "IGTST Demo" ends in demo
        // mode, and the check is case-sensitive.
        if (selected_dev.getName().contains("Demo")) {
            TELE_MOD_CURNT = TELE_MOD_DEMO;
        }

        switch (TELE_MOD_CURNT) {
            case TELE_MOD_BLUETOOTH:
                Log.d(TAG, "onCreate : start bluetooth part");
                break;
            // A device that is not connected over BLE but is reached through the cloud (flag 1).
            case TELE_MOD_WIFI:
                Log.d(TAG, "onCreate : start wifi part");
                // With no network the user is warned and sent back to the zone list through
                // onBackPressed.
                if(!isNetworkAvailable()){
                    noInternetWarning();
                    onBackPressed();
                }
                break;
            case TELE_MOD_DEMO:
                Log.e(TAG, "onCreate: TELE_MOD_DEMO does nothing.");
                break;
            case TELE_MOD_NSD:
                Log.e(TAG,
                        "onCreate: TELE_MOD_NSD try search the nearby services, But the activity will do the init part.");
                break;
            default:
                Log.e(TAG, "onCreate : illegal TELE_MOD: " + TELE_MOD_CURNT);
                break;
        }

    }

    /*
     * Code to manage Service lifecycle.
     */
    @Override
    public void init_setup_bluetooth() {

        // A new connection object is built on each call; once bound, the service is initialized
        // and then asked to connect selected_dev.
        mServiceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                System.out.println("Service Connected");
                mBluetoothLeService =
                        ((BluetoothLeService.LocalBinder) iBinder).getService();
                if (!mBluetoothLeService.initialize()) {
                    Log.e(TAG, "Unable to initialize Bluetooth");
                    finish();
                }
                bleServiceConnectDevice(selected_dev);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                mBluetoothLeService = null;
                System.out.println("Server is disconnected!");
            }

            @Override
            public void onBindingDied(ComponentName name) {
                Log.e(TAG, "onBindingDied: ");
            }

            @Override
            public void onNullBinding(ComponentName name) {
                Log.e(TAG, "onNullBinding: ");
            }
        };
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        // These flags record that the service was bound and the GATT receiver registered.
        bolServiceBind = true;
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        bolReceiverRegistered = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (TELE_MOD_CURNT == TELE_MOD_NSD) {
            if (mNsdHelper != null) {
                mNsdHelper.stopDiscovery();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (TELE_MOD_CURNT == TELE_MOD_NSD) {
            if (mNsdHelper != null) {
                mNsdHelper.discoverServices();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Nulling the helper makes onResume skip discovery until NsdInit creates a new one.
        if ((TELE_MOD_CURNT == TELE_MOD_NSD)&(mNsdHelper !=null)) {
            mNsdHelper.tearDown();
            mNsdHelper = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // In Bluetooth mode the default back handling runs first; in every mode
        // ZoneContentsActivity is then started with the zone.
        if (TELE_MOD_CURNT == TELE_MOD_BLUETOOTH) {
            super.onBackPressed();
        }

        Intent intent = new Intent(this, ZoneContentsActivity.class);
        intent.putExtra("Zone", zone);
        System.out.println(zone.getZoneID() + " Zone ID.");
        startActivity(intent);
    }

    /**
     * Base version only logs, so a subclass that relies on cloud UI setup has to override it.
     */
    public void cloudUIModeInit() {
        Log.e(TAG, "cloudUIModeInit: shall be overwritten. If you see this, check code.");
    }

    private void noInternetWarning() {
        Toast.makeText(this,
                "iGloo can not detect Internet connection.\n" +
                        " Please ensure the Internet network is available \n" +
                        "And Internet premission is given to this app.",
                Toast.LENGTH_SHORT).show();
    }


    /**
     * Registers this activity as the listener, so the helper's callbacks arrive at the onNsd
     * methods below; call it before onResume for discovery to start there.
     */
    public void NsdInit(String serviceType) {
        mNsdHelper = new NsdHelper(mContext, serviceType, this);
        mNsdHelper.initializeNsd();
    }

    @Override
    public void onNsdServiceResolved() {
        Log.d(TAG, "onNsdServiceResolved: get the zero config service host address ");
        // Expects mNsdHelper to be non-null and to have a chosen service with a host; the string
        // form is what deviceViewAsyncTask takes as serviceHostAddress.
        nsdServiceHostAddress = mNsdHelper.getChosenServiceInfo().getHost().getHostAddress();
    }

    /**
     * Empty here; a subclass overrides it to set up the given mode.
     */
    public void init_setup_TELEMODE(int TELEMODE) {
    }

    /**
     * No-op in the base activity; subclasses override it to handle task results.
     */
    @Override
    public void onNsdServiceTaskCompleted(String NSDServeName, String[] NSDServeParas, int index) {

    }

    /**
     * No-op; nothing needs to happen here when discovery stops.
     */
    @Override
    public void onNsdServicesDiscoveryStopped() {
    }
}
