/*
 * Runs the base device screen, which can reach its device over BLE or through the zone's wifi
 * cloud hub. onCreate builds the views, reads the Zone from the intent, loads the zone's devices,
 * and lets setUpWifiFunctions choose wifi mode from the device's cloud flag and look up the zone's
 * hub. onCreateInit stores an id derived from the hub name under "hub id alexa", which the Google
 * Assistant registration and the cloud page read later. In BLE mode it turns phone WiFi off for
 * most device names before the base BLE setup, and onBleGattServiceDiscovered turns it back on.
 * The settings page, the timed reminder switch and the outside temperature from the zone's first
 * Weather device also live here.
 */
package com.valsaRia.Device.Blind

import android.content.Context
import android.content.pm.ActivityInfo
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.VideoView

import com.addAlexaSupport
import com.Login.AppHelper
import com.Login.AuthenticationCallBackInterface
import com.Login.fetchAuthStatusFromAllProviders
import com.PreferenceHelper
import com.android.volley.AuthFailureError
import com.android.volley.NetworkError
import com.android.volley.NoConnectionError
import com.android.volley.ParseError
import com.android.volley.Response
import com.android.volley.ServerError
import com.android.volley.TimeoutError
import com.obvatix.CloudModeAPI
import com.valsaRia.Device.Device
import com.valsaRia.Device.DeviceBaseBleActivity
import com.valsaRia.Device.WeatherHideTests.Weather
import com.valsaRia.R
import com.valsaRia.RestApiClient
import com.valsaRia.Zone
import com.torvoto.db.DeviceDB

import org.json.JSONObject

/*
The basic device activity class
Supports devices connected over BLE or over wifi (cloud hub)
* */
open class DeviceScreenActivity : DeviceBaseBleActivity(), AuthenticationCallBackInterface {

    /**
     * Set in onCreate to "SSS " plus the runtime class name, so each subclass logs under its own
     * tag.
     */
    lateinit var TAG: String
    lateinit var okBtnSetting: ImageButton
    lateinit var titleEditText:EditText
    protected lateinit var settingPage:RelativeLayout
    protected lateinit var demoStartRightCorner: ImageView
    protected lateinit var demoFinishLeftCorner: ImageView
    protected lateinit var tvTitle: TextView
    protected lateinit var videoview: VideoView
    open lateinit var rdbFah: RadioButton
    open lateinit var rdbCel: RadioButton
    lateinit var settingButton: ImageButton
    lateinit var cloudPage: RelativeLayout
    lateinit var okayButtonCloud: ImageButton
    lateinit var cloudIconSetting: ImageView
    protected lateinit var dialogHandler: DialogHandler
    /**
     * True only when the selected device's isCloudInternetConnected equals 1; setUpWifiFunctions
     * sets it and onCreateInit and onResume branch on it.
     */
    @JvmField var isOnWifiMode = false
    /**
     * The zone's hub from getHubByZone; null means the zone has no hub, which onCreateInit records
     * by writing "N/A".
     */
    @JvmField var device_hub: Device? = null
    lateinit var ioTHandler: IoTHandler
    lateinit var waitingscreenLayout: LinearLayout
    lateinit var hubIDTextView: TextView
    lateinit var btIdTextView: TextView
    /**
     * The zone's devices, loaded once in onCreate; setOutsideTemperature searches them for a
     * Weather entry.
     */
    protected var devicess: List<Device> = ArrayList()

    /**
     * Empty hook that subclasses can override.
     */
    protected open fun onConnected() {


    }

    /**
     * Empty here; settingPageOkOnClick calls it with "Task_InsideTempCheck", so a subclass must
     * override it for that request to do anything.
     */
    protected open fun connectingOperationBle(task_index:String){}

    /**
     * Order matters: tvTitle must be set before setUpWifiFunctions uses its text as the rename
     * hint, and zone must be set before both the device list and the hub lookup use zone.zoneID.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onCreateHelper()
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        TAG = "SSS " + javaClass.simpleName
        settingPage = findViewById(R.id.settingPage)
        demoStartRightCorner = findViewById(R.id.demoStartRightCorner)
        demoFinishLeftCorner = findViewById(R.id.demoFinishLeftCorner)
        tvTitle = findViewById(R.id.blind_title)
        tvTitle.setText(selected_dev.getDescription())
        // The launching intent must carry a Zone under "Zone"; otherwise the cast throws and the
        // screen cannot start.
        zone = intent.getSerializableExtra("Zone") as Zone
        deviceDB.open()
        devicess = deviceDB.getAllDevicesByZone(zone.zoneID)
        deviceDB.close()
        setUpTimedNotification()
        videoview = findViewById(R.id.videoView)
        val uri = Uri.parse("android.resource://" + packageName + "/" + R.raw.flame_video)
        videoview.setVideoURI(uri)
        rdbFah = findViewById(R.id.rdb_fahrenheit)
        rdbCel = findViewById(R.id.rdb_celsius)
        waitingscreenLayout = findViewById(R.id.waitingscreenLayout)
        setUpNotificationDemo()
        dialogHandler = DialogHandler(this)
        setUpWifiFunctions()

    }

    /**
     * Subclasses override this to inflate another layout, which must still hold every view id that
     * onCreate and setUpWifiFunctions look up.
     */
    protected open fun onCreateHelper(){
        setContentView(R.layout.activity_blind)

    }
    /**
     * Reads isOnWifiMode and device_hub, which setUpWifiFunctions fills in. Only the BLE branch
     * calls super.onCreateInit, so the wifi path never runs the base BLE setup.
     */
    override fun  onCreateInit(){
        var wifiManager =mContext.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // A hub id stored for another zone's hub does not apply to a zone without one.
        if(device_hub==null) PreferenceHelper.write("hub id alexa","N/A")
        if(isOnWifiMode){
            if(device_hub==null){
                dialogHandler.displayAlert("WIFI Hub Required", "There is no wifi hub available in this zone. Please set up your wifi hub in the device list page and try again.", "OK", "GO BACK")
                // With no hub, wifi mode cannot work, so the method stops after the alert and
                // stores nothing beyond "N/A".
                return
            }
            Log.d(TAG, "WIFI onCreateInit: hub ="+device_hub)
            // The hub name must be at least five characters long, or substring(0,5) throws. For a
            // name "ABCDEFGH": "ABCDE" + "_" + "FGH" gives "ABCDE_FGH", and dropping the first
            // four characters stores "E_FGH".
            var hubID = device_hub!!.getName()
            var hubName = hubID!!.substring(0,5)
            var hubPhrase = hubID!!.substring(5)
            hubID = hubName+"_"+hubPhrase
            hubID = hubID!!.substring(4)
            PreferenceHelper.write("hub id alexa",hubID)
        }else{
            // "SKB-SSN-01" leaves WiFi as it is; "SKB-02" and any name without "SKB-" turn it off.
            if(selected_dev!!.name!!.contains("SKB-")) {
                if(selected_dev!!.name!!.contains("SSN-")) {
                    Log.e(TAG, "onCreateInit: SKB not touching wifi")
                }else{
                    //turn WiFi off before connecting over BLE in onCreateInit
                    Log.e(TAG, "onCreateInit: not SKB SSN,"+selected_dev!!.name)
                    wifiManager.setWifiEnabled(false)
                }
            }else {
                Log.e(TAG, "onCreateInit: not SKB SSN,"+selected_dev!!.name)
                //turn WiFi off before connecting over BLE in onCreateInit
                wifiManager.setWifiEnabled(false)
            }
            // A BLE-mode device in a zone with a hub still stores the hub id, so Google Assistant
            // setup works without wifi mode.
            if(device_hub!=null){
                Log.d(TAG, "BLE onCreateInit: hub ="+device_hub)
                var hubID = device_hub!!.getName()
                var hubName = hubID!!.substring(0,5)
                var hubPhrase = hubID!!.substring(5)
                hubID = hubName+"_"+hubPhrase
                hubID = hubID!!.substring(4)
                PreferenceHelper.write("hub id alexa",hubID)
            }


            super.onCreateInit()
        }

    }

    override fun onResume() {
        super.onResume()
        // The temperature is filled in 3.5 s later; fetchAuthStatusFromAllProviders gets this
        // activity both as context and as its AuthenticationCallBackInterface.
        setOutsideTemperature()
        fetchAuthStatusFromAllProviders(this, this)
        // The hub status query runs only in wifi mode with a hub present, and is repeated on every
        // resume; it reports back to BlindActivity screens only.
        if(this.isOnWifiMode)
            if(device_hub!=null && this is BlindActivity) {
                CloudModeAPI.queryStatus(device_hub!!.getName(), this)

            }
    }

    open fun settingButtonOnClick(view: View){
        settingPage.visibility=View.VISIBLE
    }

    /**
     * Shows the saved reminder state and keeps the switch, its label and the "Timed notification"
     * preference in step.
     */
    fun setUpTimedNotification(){
        var switch = findViewById<Switch>(R.id.switch_notification)
        var isTimedNotificationOn = PreferenceHelper.read("Timed notification",false)
        // Set before the listener is attached, so restoring the saved state does not restart or
        // cancel the alarm.
        switch.isChecked = isTimedNotificationOn

        if(findViewById<Switch>(R.id.switch_notification).isChecked){
            findViewById<TextView>(R.id.notificationStatusTextView).text = "Notification: On"
        }
        else
            findViewById<TextView>(R.id.notificationStatusTextView).text = "Notification: Off"
        findViewById<Switch>(R.id.switch_notification).setOnCheckedChangeListener { compoundButton, isChecked ->
            if(isChecked){
                var alarm = TimerNotification(this)
                // Turning the switch on schedules the alarm one week ahead; turning it off cancels
                // it. The preference is written after either branch.
                alarm.startAlarm(TimerNotification.ONE_WEEK_IN_SEC)
                findViewById<TextView>(R.id.notificationStatusTextView).text = "Notification: On"
                DialogHandler.displayConfirmation(this, "Notification Enabled", "7 day Pilot on time notification is enabled.")
            }
            else{
                findViewById<TextView>(R.id.notificationStatusTextView).text = "Notification: Off"
                var alarm = TimerNotification(this)
                alarm.cancelAlarm()

            }
            PreferenceHelper.write("Timed notification",isChecked)

        }

    }

    /**
     * Hidden corner taps start a ten-second alarm or cancel it. They change only the label, not
     * the switch or the saved "Timed notification" preference.
     */
    fun setUpNotificationDemo(){
        demoStartRightCorner.setOnClickListener {
            System.out.println("SSS demoStartRightCorner on click")
            var alarm = TimerNotification(this)
            alarm.startAlarm(TimerNotification.TEN_SEC)
            findViewById<TextView>(R.id.notificationStatusTextView).text = "Notification: On"
            DialogHandler.displayConfirmation(this, "Notification Enabled", "7 day Pilot on time notification is enabled.")

        }
        demoFinishLeftCorner.setOnClickListener {
            System.out.println("SSS demoFinishLeftCorner on click")
            findViewById<TextView>(R.id.notificationStatusTextView).text = "Notification: Off"
            var alarm = TimerNotification(this)
            alarm.cancelAlarm()
        }
    }

    open fun googleAssistOnClick(view: View){
        Log.d(TAG, "googleAssistOnClick: ")
        dialogHandler.displayDialogGoogleAssist("Enable Device","Disable Device")
    }

    /**
     * Registers this device with Google Actions, using the hub id stored by onCreateInit and the
     * id from AppHelper.getCognitoSub.
     */
    open fun enableGoogleAssist(){

        val hubID=PreferenceHelper.read("hub id alexa","N/A")
        val cognitoID=AppHelper.getCognitoSub()
        // "N/A" is the default, also written for a zone without a hub, so it means no hub id is
        // stored for a hub in this zone.
        if(hubID=="N/A"){
            dialogHandler.displayDialog("Hub Connection","No hub is connected to this device_hub. Please set up the hub and try again.","OK","DO NOTHING")
            return
        }

        val bt_id = selected_dev.deviceAddress.replace(":", "")
        // A device address "AA:BB:CC" becomes "AABBCC" and the id "CONAABBCC".
        val googleID = "CON"+bt_id
        var restAPIclient = RestApiClient(this)

        // remove the first two characters of the hub id
        var hubIDTemp = hubID.substring(2)
        // A stored "E_FGH" is sent as "FGH", which is the hub name from its sixth character on.
        restAPIclient.addNewDeviceToGoogleActions(cognitoID,hubIDTemp,selected_dev.description,selected_dev.name, googleID, "valsaRia user email TBC", selected_dev.model)

    }

    /**
     * Removes the registration by device name; it needs no hub id.
     */
    open fun disableGoogleAssist(){
        val cognitoID=AppHelper.getCognitoSub()
        var restAPIclient = RestApiClient(this)
        restAPIclient.deleteExistingDevice(cognitoID, selected_dev.name)

    }

    /**
     * Fills in and shows the cloud info page.
     */
    open fun showCloudPage(){
        val bt_id = selected_dev.deviceAddress.replace(":", "")
        val hub_id = PreferenceHelper.read("hub id alexa", "N/A")
        var hub_id_tmp = hub_id.substring(2)
        // The "N/A" default cut by two characters becomes "A", so this leaves the hub field
        // unchanged when no hub id is stored.
        if(hub_id_tmp!="A")
            hubIDTextView.text = hub_id_tmp
        btIdTextView.text = bt_id

        cloudPage.visibility=View.VISIBLE
    }

    /**
     * Besides wiring the cloud page, this sets isOnWifiMode and device_hub, which onCreateInit and
     * onResume need.
     */
    open fun setUpWifiFunctions(){
        cloudIconSetting=findViewById(R.id.cloud)
        cloudIconSetting.setOnClickListener {
            showCloudPage()
        }
        okayButtonCloud = findViewById(R.id.btn_ok_setting_cloud)
        okayButtonCloud.setOnClickListener {
            cloudPage.visibility = View.GONE
        }

        isOnWifiMode = selected_dev.isCloudInternetConnected == 1

        settingPage = findViewById(R.id.settingPage)
        cloudPage = findViewById(R.id.cloudPage)


        dialogHandler = DialogHandler(this)

        titleEditText = findViewById(R.id.ed1)
        titleEditText.setHint(tvTitle.getText())

        hubIDTextView = findViewById(R.id.hubIdText)
        btIdTextView = findViewById(R.id.btIdTextView)
        deviceDB.open()
        // deviceDB is opened just for each query and closed right after, the same way as in
        // onCreate.
        device_hub = deviceDB.getHubByZone(zone.zoneID)
        deviceDB.close()
        ioTHandler =  IoTHandler(this)

    }

    /**
     * Applies the settings page: it renames the device when needed, saves the temperature unit,
     * then asks for a new inside-temperature reading behind a short waiting screen.
     */
    open fun settingPageOkOnClick(view: View?){
        var newTitle = titleEditText.text.toString()
        var dId = selected_dev.deviceID.toString()
        deviceDB.open()
        Log.v("SSS"," b4 The new title is " + newTitle+" with device_hub id ="+dId)

        // A rename happens only when the text differs from the current description and is not
        // empty. The screen and the in-memory device change only if updateDeviceName reports at
        // least one updated row.
        if(newTitle!= selected_dev.description){
            var newName = newTitle
            var len =  newName.length
            if (len>0){
                Log.v("SSS"," The new title is " + newTitle+" with id ="+dId+"len ="+len)
                if(deviceDB.updateDeviceName(dId.toInt(), newTitle)>0){
                    Log.d(TAG, "settingPageOkOnClick: Change name successful!")
                    tvTitle.setText(newTitle)
                    selected_dev.description = newTitle
                    selected_dev.description = newTitle

                }
            }else{
                Log.v("SSS", "nothing entered to rename device_hub.")
            }

        }

        deviceDB.close()
        // Saved every time OK is pressed. setOutsideTemperature reads it with a default of true,
        // so the display is Fahrenheit until Celsius is saved.
        PreferenceHelper.write("Is_Fahrenheit_Mode", rdbFah.isChecked)
        settingPage.visibility = View.GONE

        connectingOperationBle("Task_InsideTempCheck")
        waitingscreenLayout.visibility = View.VISIBLE
        // The waiting screen hides after a fixed 3000 ms, whether or not the BLE task has
        // answered.
        Handler().postDelayed(Runnable {
            waitingscreenLayout.visibility = View.GONE
        }, 3000)
    }

    override fun onBleGattServiceDiscovered() {
        super.onBleGattServiceDiscovered()
        var wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // WiFi is switched back on here for every name that onCreateInit turned it off for: all
        // but SKB names that also contain "SSN-".
        if(!selected_dev.name.contains("SKB-") || !selected_dev.name.contains("SSN-")){

            //turn WiFi back on once the BLE services are discovered
            wifiManager.setWifiEnabled(true)
        }
    }

    /**
     * Runs 3.5 s after the call. It updates only the first Weather device in devicess (the break
     * stops the loop) and does nothing if there is none.
     */
    open fun setOutsideTemperature(){
        Handler().postDelayed(Runnable{
            for(x in 0 until devicess.size) {
                if (devicess[x].type == "Weather") {
                    var obj = devicess[x] as Weather
                    obj.updateWeather(mContext, zone,
                            Response.Listener<JSONObject> { response ->
                                obj.saveWeather(mContext, response.toString())
                                // The unit is read when the response arrives, so a unit saved in
                                // the meantime is used.
                                if(PreferenceHelper.read("Is_Fahrenheit_Mode",true)){
                                    findViewById<TextView>(R.id.outsideTemp).text = obj.getWeatherFahrenheit()
                                }else{
                                    findViewById<TextView>(R.id.outsideTemp).text = obj.getWeatherDegree()
                                }
                            },
                            Response.ErrorListener { error ->
                                obj.saveUnavailableInfo(mContext)
                                Log.d(TAG, "setOutsideTemperature: FAIL weather")
                                Log.e(TAG, "######\nonErrorResponse: " + error)
                                // In Volley, NoConnectionError is a subclass of NetworkError, so
                                // it has to be matched here, before the NetworkError branch. Each
                                // branch only logs; saveUnavailableInfo has already run for every
                                // failure.
                                if (error is TimeoutError || error is NoConnectionError)
                                    Log.d(TAG, "setOutsideTemperature: timeout error")
                                else if (error is AuthFailureError)
                                    Log.d(TAG, "setOutsideTemperature: auth error")
                                else if (error is ServerError)
                                    Log.d(TAG, "setOutsideTemperature: server error")
                                else if (error is NetworkError)
                                    Log.d(TAG, "setOutsideTemperature: network error")
                                else if (error is ParseError)
                                    Log.d(TAG, "setOutsideTemperature: parse error")


                            }
                    )
                    break
                }
            }

        }, 3500)
    }

    /**
     * Saves the Alexa flag for the selected device in its own DeviceDB instance, then calls
     * addAlexaSupport with this activity.
     */
    open fun enableAlexa(status:Boolean){
        Log.d(TAG, "enableAlexa")
        var deviceDB = DeviceDB(applicationContext)
        deviceDB.open()
        deviceDB.setDeviceAlexaEnabled(selected_dev.deviceID,status)
        deviceDB.close()
        addAlexaSupport(this)
    }

    open fun alexaButtonOnClick(view:View?){
        Log.d(TAG, "alexaButtonOnClick: ")
        dialogHandler.alexaDialog()
    }

    /**
     * Only logs the tap.
     */
    open fun emptySpaceOnClick(view:View) {

        Log.d(TAG, "Empty space clicked.")
    }

}
