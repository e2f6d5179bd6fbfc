/*
 * Activity that pairs a Wi-Fi hub over BLE with a zone and sends it the chosen Wi-Fi credentials.
 * onCreate reads the Zone, fills the network spinner and starts the base class's Bluetooth check.
 * Once bluetoothServiceReady reports true, a scan picks the first device whose name contains
 * HUB-G, stores it in selected_dev and connects. After service discovery an MTU request is queued,
 * and firmware-version replies hide the loading screen. okayButtonClicked sends the credentials,
 * saves the hub for the zone and starts a 20-second timer that ends in quit(). isTimerTicking is
 * shared by the button, the timer and the data callback.
 */
package com.obvatix

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.PreferenceHelper
import com.valsaRia.Device.Device
import com.valsaRia.R
import com.valsaRia.Zone
import com.torvoto.db.DeviceDB
import com.torvoto.db.RecordDB
import kotlin.properties.Delegates
import org.json.JSONObject

open class Dansons : DeviceBaseBleActivityESP32() {
    /**
     * Subclasses can override this to inflate another layout, but that layout must still contain
     * wifiList, loadingScreen, editTextWifiPassword and hubIDTextView, which this class looks up.
     */
    protected open fun onCreateUILinker(){
        setContentView(R.layout.device_screen_activity)
    }
    /**
     * Built from the runtime class, so subclasses log under their own name.
     */
    var TAG = "SSS " + this.javaClass.simpleName
    var isOldFirmware = false
    /**
     * True from credential submission until the timer finishes; while true, firmware-version
     * replies leave the loading screen visible.
     */
    var isTimerTicking : Boolean = false
    var countDownTimer: CountDownTimer? = null
    var progressIndex = 0
    /**
     * Delegates.notNull throws IllegalStateException if this is read before onCreate assigns it.
     */
    var GREY_COLOUR_ID by Delegates.notNull<Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The launching intent must carry a Zone under "Zone"; saveHubToDb later uses its zoneID.
        zone = intent.getSerializableExtra("Zone") as Zone
        GREY_COLOUR_ID = getColor(R.color.schedule_dark_grey)
        progressIndex++

        onCreateUILinker()

        // Must follow onCreateUILinker, because buildSpinner finds the spinner in the inflated
        // layout.
        buildSpinner(this)

        switchToBluetoothMode()
    }

    /**
     * Does not call super, so the base implementation is replaced by a log line.
     */
    override fun onCreateInit() {
        Crashlytics.d("", "Disable parent class functionalities")
    }

    override fun onPause() {
        super.onPause()
        Crashlytics.e(TAG, "onPause: is here")
        // The ?. call does nothing when no ESP32 service is bound.
        mBluetoothLeServiceESP32?.stopSelf()
    }
    override fun onResume() {
        super.onResume()
        // Shown on every resume; it is hidden again only by a firmware-version reply that arrives
        // while no timer is running.
        findViewById<View>(R.id.loadingScreen).visibility = View.VISIBLE
    }

    override fun onBleGattServiceDiscovered() {
        super.onBleGattServiceDiscovered()
        Crashlytics.d("","SSS Bluetooth is discovered. Ready to send command? ")
        mBluetoothLeServiceESP32?.commandScreen = this
        // commandScreen is set with a safe call before this check, so a missing service skips both
        // it and the MTU request.
        if (mBluetoothLeServiceESP32 == null) {
            return
        }

        // NOT_AVAILABLE is the payload slot; the REQUEST_MTU type tells the queue what to do.
        addIntoQueryManagementQueue(NOT_AVAILABLE, REQUEST_MTU)
    }


    override fun onBleGattDataReceived(string_extra_data : String) {
        super.onBleGattDataReceived(string_extra_data)
        Crashlytics.d(TAG, "onBleGattDataReceived##: $string_extra_data")

        try {

            // Data must be JSON with an integer "id"; anything else throws JSONException, which
            // the empty catch swallows, so such data is ignored.
            val jsonObj = JSONObject(string_extra_data)
            val id = jsonObj.getInt("id")

            if(id == FS_GET_FW_VERSION){
                // runOnUiThread posts the view change to the main thread, or runs it at once when
                // already there.
                runOnUiThread {
                    if(isTimerTicking) return@runOnUiThread
                    val loadingScreen = findViewById<View>(R.id.loadingScreen)
                    loadingScreen.visibility = View.GONE
                }
            }

        } catch (e: java.lang.Exception) {
        }




    }

    open fun onBleConnected(){

    }


    open fun emptySpaceOnClick(view: View?) {
        Crashlytics.d("", "SSS Setting page empty space clicked.")
    }

    fun okayButtonClicked(v: View) {
        closeKeyboard()

        // Falls back to "" when the spinner has no selection, for example when no 2.4 GHz network
        // was found.
        val ssid: String = if((findViewById<Spinner>(R.id.wifiList)).selectedItem != null){
            (findViewById<Spinner>(R.id.wifiList)).selectedItem.toString()
        }else{
            ""
        }

        val password: String = findViewById<EditText>(R.id.editTextWifiPassword).text.toString()

        // Both fields are required; if either is empty nothing is sent and the screen goes back.
        if (!ssid.isEmpty() && !password.isEmpty()) {
            Crashlytics.d("", "$TAG SSS wifi credential entered.")
            PreferenceHelper.write("Wifi_SSID", ssid)
            PreferenceHelper.write("Wifi_Password", password)
            Crashlytics.d(TAG, "SSS sending Normalizer.Form ssid = $ssid")
            addIntoQueryManagementQueue(BleCommandMaker().setWiFiCredentials(ssid, password), SEND_COMMAND)

            // Set before the loading screen is shown, so a firmware reply arriving now cannot hide
            // it.
            isTimerTicking = true
            PopupHandler(this)
                .displayAlert("Wifi Set Up Initiated", "Please wait while your grill is connecting to your WiFi network. The loading screen will appear and once the process is completed you will be taken to the device screen. You can click on the tile to re enter your grill.", "OK", PopupHandler.TASK_DO_NOTHING)
            findViewById<View>(R.id.loadingScreen).visibility = View.VISIBLE

            // selected_dev holds the hub chosen by the scan callback.
            val name: String = selected_dev.getName()
            val address : String = selected_dev.getDeviceAddress()
            saveHubToDb(name, address)


            // Runs 20000 ms with 1000 ms ticks; onTick only logs, so millisUntilFinished 14999
            // logs 14 seconds.
            countDownTimer = object : CountDownTimer(20000, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    Crashlytics.d("", "SSS isTimerticking = $isTimerTicking ,seconds remaining: " + millisUntilFinished / 1000)
                }

                // Clearing the flag comes first; an exception from quit() is printed and not
                // rethrown.
                override fun onFinish() {
                    isTimerTicking = false
                    Crashlytics.d("", "$TAG SSS delay finishes. isTimerTicking = $isTimerTicking")
                    try {
                        quit()

                    }catch (e : Exception){
                        e.printStackTrace()
                    }
                }
            }.start()
        } else {
            Crashlytics.d("", "$TAG SSS Wifi credential is not available yet.")
            onBackPressed()
        }
    }

    fun switchToBluetoothMode() {
        Crashlytics.e("SSS", "Wifi is not available. Trying to connect via BLE")

        bluetooth_checking()
    }


    /**
     * Does nothing when no view has focus, since there is no window token to hide the keyboard
     * from.
     */
    private fun closeKeyboard() {
        // this will give us the view which is currently focus in this layout
        val view = this.currentFocus
        if (view != null) {
            val inputMethodManager = this.getSystemService(
                INPUT_METHOD_SERVICE
            ) as InputMethodManager?
            inputMethodManager?.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }



    private fun buildSpinner(activity: Activity) {
        // Arrives already sorted by signal strength and limited to 2.4 GHz with non-empty names.
        val wifiList = WiFiScanFilterTool.get2400GzWiFi(activity)
        val spinner = activity.findViewById<Spinner>(R.id.wifiList)

        //if ssid is duplicated, only add first item into spinner
        val wifiNameList = ArrayList<String>()
        // Keeps the first occurrence of each name, so ["Home", "Home", "Cafe"] becomes ["Home",
        // "Cafe"].
        for (wifi in wifiList) {
            if (!wifiNameList.contains(wifi.SSID)) {
                wifiNameList.add(wifi.SSID)
            }
        }

        val adapter = ArrayAdapter(activity, R.layout.custom_spinner_wifi, wifiNameList)
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown)
        spinner.setAdapter(adapter)
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View?,
                position: Int,
                id: Long
            ) {
                Crashlytics.e("Spinner Tool", "onCreate the final selected item is: ${spinner.selectedItem}")
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }
        // Preselects the first entry, which is the strongest network after sorting.
        spinner.setSelection(0)
    }


    //Ble Scanner
    //Stops scanning after 8 seconds.
    private fun scanLeDevice(enable: Boolean) {
        // With enable true, a stop is posted 8000 ms ahead and the scan then starts; false stops
        // it at once.
        if (enable) {
            Handler().postDelayed({
                mBluetoothAdapter!!.stopLeScan(mLeScanCallback)
            }, 8000)
            mBluetoothAdapter!!.startLeScan(mLeScanCallback)
        } else {
            mBluetoothAdapter!!.stopLeScan(mLeScanCallback)
        }
    }

    /**
     * Devices with no name are skipped; the first name containing HUB-G stops the scan and starts
     * the connection.
     */
    private val mLeScanCallback =
        BluetoothAdapter.LeScanCallback { device, rssi, scanRecord ->
            if(device.name == null) return@LeScanCallback
            //filter hub by specific name
            if(device.name.contains("HUB-G")){
                // Takes the six characters at indices 5 to 10, which are the ones after the prefix
                // when the name starts with HUB-G; the name needs at least 11 characters.
                val uniqueName = device.name.slice(5..10)
                val awsThingName = "WiFi_HUB-G_$uniqueName"

                Log.e(TAG,"aws thing name : $awsThingName")

                Log.d(TAG, "Found ble >" + device.name + " with mac address=" + device.address)

                selected_dev.setName(device.name)
                selected_dev.setDeviceAddress(device.address)

                // Views may only be touched on the main thread, so the name is posted there.
                runOnUiThread { findViewById<TextView>(R.id.hubIDTextView).setText(device.name) }

                stopScan() //stop ble scanning

                init_setup_bluetooth() //connect bluetooth
            }
        }

    private fun stopScan() {
        mBluetoothAdapter!!.stopLeScan(mLeScanCallback)
        println("SSS Scanning finishes")
    }

    /**
     * Only a true value starts an 8-second scan; false leaves everything as it is.
     */
    override fun bluetoothServiceReady(isReady: Boolean) {
        if(isReady) scanLeDevice(true)
    }

    /**
     * Returns the hub read back by name, which can be null if creation failed. With deviceNumber
     * 4, the hub is created as device 5 and the counter is updated to 5.
     */
    private fun saveHubToDb(hubName: String, address: String): Device? {
        val db = RecordDB(mContext)
        db.open()
        val dbDevice = DeviceDB(mContext)
        dbDevice.open()
        // Removing any row with this name first keeps a re-paired hub from appearing twice.
        dbDevice.deleteDeviceByName(hubName)

        // only one hub per zone: drop the zone's previous hub before binding this one
        dbDevice.deleteHubByZone(zone.zoneID)
        val deviceNumber = db.deviceNumber


        // The remaining fields take fixed defaults, including five channels named Channel 1 to
        // Channel 5, each set to 0.
        val id = dbDevice.createDevice(applicationContext, deviceNumber+1, zone.zoneID,
                "default_make", hubName, "Hub",
                "default_make", "Off", address,
                "default_password", 0,
                "default_make", "default_make", "Channel 1", 0, "Channel 2", 0, "Channel 3", 0, "Channel 4", 0, "Channel 5", 0, false)
        // A negative id means the insert failed; the counter is then left unchanged.
        if (id > -1) {
            db.updateDevice(deviceNumber + 1)
        } else {
            Log.e(TAG, "saveHubToDb: SSS FAIL TO CREATE DEVICE, ID = $id")
        }
        System.out.println("SSS ID = $id")
        val hub = dbDevice.getDeviceByName(hubName)
        dbDevice.close()
        db.close()
        return hub
    }
}
