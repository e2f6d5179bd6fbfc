/*
 * Scans for Bluetooth LE devices whose advertised name matches one of a fixed set of model
 * patterns, and opens an add-device screen for the first one found that is close enough and not
 * already saved in the current zone. onCreate reads the zone from the intent, loads that zone's
 * saved devices from DeviceDB, and checks location permission. The scan starts either right away
 * or from onRequestPermissionsResult, stops in onPause, and restarts in onResume. The shared
 * mScanning flag gates the scan callback, so a single qualifying device ends the search; the scan
 * also stops by itself after five minutes.
 */
package com.valsaRia.Kotlin

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.valsaRia.AddDeviceActivity
import com.valsaRia.BleTapAddDevice
import com.valsaRia.BleTapAddDeviceSpecial
import com.valsaRia.Device.Device
import com.valsaRia.R
import com.valsaRia.Zone
import com.valsaRia.ZonesActivity
import com.torvoto.db.DeviceDB

import java.util.regex.Pattern

class TapNGoActivity : Activity() {
    companion object {
        /**
         * Pattern.matches needs the whole name to match, and the trailing ".*" covers everything
         * after the prefix. The match is case sensitive, so "s44-1" matches nothing.
         */
        val WB2_I_FORMAT = "WB2-[I].*"
        val FBM_FORMAT = "FBM-.*"
        val S44_FORMAT = "S44-.*"
        val S23_FORMAT = "S23-.*"
        val B44_FORMAT = "B44-.*"
        val S42_FORMAT = "S42-.*"
        val MRT_FORMAT = "MRT-.*"
        val WEATHER_SMART_FORMAT = "WB2-.*"
        val SKB_FORMAT = "SKB-.*"
        val SSN_FORMAT = "SSN-.*"
        val MERTIK_FORMAT = "MKT-.*"
        val ECF_FORMAT = "ECF-.*"
        val SSV_FORMAT = "SSV-.*"
        /**
         * Filled once, on the first isDeviceCognized call. Its order decides which pattern is
         * returned: "WB2-I7" matches both WB2 patterns, but WB2_I_FORMAT is added first, so it is
         * the one returned.
         */
        private val designated_model_regex = ArrayList<String>()


        // Returns the first model pattern the name matches, or null if none does.
        fun isDeviceCognized(name: String): String? {
            // The list is filled only while empty, so repeated calls do not add the patterns
            // twice.
            if (designated_model_regex.isEmpty()) {
                designated_model_regex.add(WB2_I_FORMAT)
                designated_model_regex.add(WEATHER_SMART_FORMAT)
                designated_model_regex.add(FBM_FORMAT)
                designated_model_regex.add(S44_FORMAT)
                designated_model_regex.add(B44_FORMAT)
                designated_model_regex.add(S23_FORMAT)
                designated_model_regex.add(S42_FORMAT)
                designated_model_regex.add(MRT_FORMAT)
                designated_model_regex.add(SKB_FORMAT)
                designated_model_regex.add(SSN_FORMAT)
                designated_model_regex.add(MERTIK_FORMAT)
                designated_model_regex.add(ECF_FORMAT)
                designated_model_regex.add(SSV_FORMAT)
            }

            for (regex in designated_model_regex) {
                if (Pattern.matches(regex, name)) {
                    return regex
                }
            }
            return null
        }
    }

    /**
     * True from scanLeDevice(true) until a stop, the timeout, or the first qualifying device; the
     * scan callback ignores every result while it is false.
     */
    private var mScanning: Boolean = false
    private val MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 233

    private val SCAN_PERIOD: Long = 300000 //5 Minutes
    /**
     * Example: a device at -58 passes, while one at -61 is ignored but can still pass later if it
     * moves closer.
     */
    private val CUT_OFF = -60 //Meaning that the RSSI signal must be at least this to be found
    private lateinit var currentZone: Zone
    private lateinit var loadingScreen: RelativeLayout

    /**
     * Names of devices already saved in this zone; an advertised name that equals one of them
     * exactly is skipped.
     */
    private var devices = ArrayList<Device>()
    private val deviceDB = DeviceDB(this)

    /**
     * Resolved on first use. It is null when the device has no Bluetooth adapter, and the safe
     * calls in scanLeDevice then do nothing.
     */
    private val bluetoothAdapter: BluetoothAdapter? by lazy(LazyThreadSafetyMode.NONE) {
        val bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothManager.adapter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_tap_ngo)

        // The caller must put a Zone under "Zone"; without it the non-null cast throws.
        currentZone = intent.getSerializableExtra("Zone") as Zone

        deviceDB.open()
        Log.d("DB SSS", currentZone.zoneID.toString())

        // Read once here and not refreshed in onResume.
        devices = deviceDB.getAllDevicesWithoutWeatherByZoneAL(currentZone.zoneID)
        deviceDB.close()

        loadingScreen = findViewById(R.id.discovering)

        // Either starts the scan now or asks for permission, in which case the scan starts from
        // onRequestPermissionsResult.
        checkPermission()

        findViewById<Button>(R.id.manu_set).setOnClickListener {
            val intent = Intent(this, AddDeviceActivity::class.java)
            intent.putExtra("Zone", currentZone)
            startActivity(intent)
        }
    }

    /**
     * Results arrive off the main thread, so the body is moved to the UI thread, where the views
     * and mScanning are touched.
     */
    private val leScanCallback = BluetoothAdapter.LeScanCallback { device, rssi, scanRecord ->
        runOnUiThread(Runnable {
            if (!device.name.isNullOrEmpty()) {
                val regex: String? = isDeviceCognized(device.name)
                System.out.println("SSS?" + device.name + " RSSI=" + rssi)
                if (mScanning) {
                    if (!regex.isNullOrEmpty()) {
                        System.out.println("SSS>" + device.name + " RSSI=" + rssi)
                        // return@Runnable drops only this one result. A saved "S44-1" is skipped
                        // every time it advertises.
                        for (d in devices) {
                            if (device.name == d.name) {
                                return@Runnable
                            }
                        }
                        if (rssi >= CUT_OFF) {
                            loadingScreen.visibility = View.VISIBLE
                            viberate()
                            // Clearing the flag makes later results be ignored, although the
                            // adapter keeps scanning until onPause, which runs once the next
                            // screen opens.
                            mScanning = false
                            // The 600 ms delay lets the overlay and the vibration show before the
                            // screen changes.
                            Handler().postDelayed({
                                Log.i("tag", "This'll run 600 milliseconds later")
                                var intent: Intent
                                // BleTapAddDeviceSpecial is opened only when
                                // BleTapAddDevice.isConvertingFBMtoWB2I accepts the name.
                                if (BleTapAddDevice.isConvertingFBMtoWB2I(device.name)) {
                                    intent = Intent(this, BleTapAddDeviceSpecial::class.java)
                                } else {
                                    intent = Intent(this, BleTapAddDevice::class.java)
                                }
                                intent.putExtra("Zone", currentZone)
                                intent.putExtra("DeviceName", device.name)
                                intent.putExtra("DeviceAddress", device.address)
                                // Passes the matched pattern string, for example "S44-.*", not the
                                // name.
                                intent.putExtra("Regex", regex)
                                startActivity(intent)

                            }, 600)
                        }
                    }
                }
            }
        })
    }

    override fun onPause() {
        System.out.println("SSS IN onpause Front")
        // The scan is stopped whenever the activity leaves the foreground, so a result cannot
        // start a screen from the background; onResume starts it again.
        scanLeDevice(false)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Back on this screen (e.g. from an add screen): the overlay goes and the scan restarts.
        if (!mScanning && ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Because checkPermission already started a scan in onCreate when permission was
            // granted, mScanning is true on the first onResume and this block is skipped, so the
            // scan is not started twice.
            loadingScreen.visibility = View.GONE
            scanLeDevice(true)
        }
    }


    /**
     * Opens ZonesActivity explicitly, then finishes this screen through the default handling.
     */
    override fun onBackPressed() {
        startActivity(Intent(this, ZonesActivity::class.java))
        super.onBackPressed()
    }

    fun checkPermission() {
        if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // After an earlier refusal (a rationale should be shown) the permission is asked for
            // again, so the scan can still start once it is granted.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.ACCESS_FINE_LOCATION)) {

                ActivityCompat.requestPermissions(this,
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                        MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION)
            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                        MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION)

                // MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION is an
                // app-defined int constant. The callback method gets the
                // result of the request.
            }
        } else {
            System.out.println("SSS Permisson granted already")
            scanLeDevice(true)
        }
    }

    // Callback for accepting the Permission request.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only this screen's request code is handled. On denial nothing starts; a later onResume
        // starts the scan once the permission is granted.
        when (requestCode) {
            MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION -> {

                // An interrupted request delivers an empty result array, which is treated as not
                // granted.
                if ((grantResults.isNotEmpty()
                                && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    System.out.println("SSS PERMISSION GRANTED")
                    scanLeDevice(true)
                }
                return
            }
        }
    }


    /**
     * With true, it posts a stop SCAN_PERIOD after this call and starts scanning; with false, it
     * stops at once. Both paths keep mScanning in step with the adapter.
     */
    private fun scanLeDevice(enable: Boolean) {
        System.out.println("SSS Start scanning devices...")
        if (enable) {
            // Stops scanning after a pre-defined scan period.
            Handler().postDelayed({
                mScanning = false
                bluetoothAdapter?.stopLeScan(leScanCallback)
            }, SCAN_PERIOD)

            // The flag is set before startLeScan so that results arriving at once are accepted.
            mScanning = true
            bluetoothAdapter?.startLeScan(leScanCallback)
        } else {
            mScanning = false
            bluetoothAdapter?.stopLeScan(leScanCallback)
        }
    }

    /**
     * Gives a 300 ms buzz when a device is found, using VibrationEffect on API 26 and later.
     */
    fun viberate() {
        val v = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        if (Build.VERSION.SDK_INT >= 26) {
            v.vibrate(VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION")
            v.vibrate(300)
        }
    }

}
