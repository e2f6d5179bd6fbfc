/*
 * Screen for the SSN blind device that sends text commands and shows the status the device reports
 * back. In wifi mode commands are published through ioTHandler. Over BLE they go through
 * connectingOperationBle to a BlindSSN built in onCreateHelper, and the CHECK, SET, MODE and flame
 * handlers take that route only when connected and not already processing. A CHECK goes out after
 * GATT service discovery and again after each completed temperature set. Bracketed lists of four
 * numbers received over GATT update the on/off images and the three temperature fields. Arrow
 * holds repeat flame tasks once a second, and target changes are debounced for three seconds
 * before a set task carrying an offset is sent.
 */
package com.valsaRia.Device.Blind

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.MotionEvent
import android.view.View
import com.valsaRia.R
import kotlinx.android.synthetic.main.activity_blind_ssn.*

class BlindActivitySSN :BlindActivity(){
    // Assigned only in onCreateHelper and read right after super.onCreate, so that call must
    // already have run it or the lateinit read throws.
    lateinit var selected_blindSSN: BlindSSN
    var initiatedTargetTemp = 72
    // Debounce timer for the set task; at most one send is pending, because each change clears it
    // first.
    var targetTempHandler = Handler()
    // Shared by both arrows, so releasing either arrow, or destroying the screen, cancels every
    // pending flame repeat.
    var flameFunctionHandler = Handler()
    // These base-class hooks are left empty; the temperature is requested with CHECK through
    // checkTemperatureSSN instead.
    override fun checkTemperature() {
    }
    override fun turnOnThermostat() {
    }

    override fun onBleGattServiceDiscovered() {
        super.onBleGattServiceDiscovered()

        // Asks for a CHECK as soon as the GATT services are found. If BLE is busy or not connected
        // at that moment, nothing is sent and no retry is scheduled.
        checkTemperatureSSN()

    }

    private fun checkTemperatureSSN(){
        Log.e("SSN checkTemperature", "")
        if (isOnWifiMode){
            ioTHandler.publish("CHECK")
        }
        else{
            if (getmIsConnected() && !mIsProcessing) {
                connectingOperationBle("CHECK")
            }
        }
    }

    override fun turnOnThermostatManual() {
    }
    // Empty, so the base class's preference setup is skipped for this device.
    override fun initiateSharePreference() {
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        selected_blind = selected_blindSSN

        targetTemperature.text="" + initiatedTargetTemp
        upArrow.setOnTouchListener( object : View.OnTouchListener{
            override fun onTouch(p0: View?, event: MotionEvent?): Boolean {
                // The first send comes one second after the press. Returning true below keeps the
                // later ACTION_UP or ACTION_CANCEL of this gesture coming to this listener.
                if (event!!.getAction() == MotionEvent.ACTION_DOWN) {
                    Log.e(TAG, "UP BUTTON PRESSED");
                    refreshCommands(1000, "TASK Flame up");

                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    Log.e(TAG, "UP BUTTON LIFTED");
                    // Ends the repeat started on ACTION_DOWN, also when the gesture is cancelled
                    // instead of lifted.
                    flameFunctionHandler.removeCallbacksAndMessages(null);
                }
                return true;
            }

        })
        downArrow.setOnTouchListener( object : View.OnTouchListener{
            override fun onTouch(p0: View?, event: MotionEvent?): Boolean {
                if (event!!.getAction() == MotionEvent.ACTION_DOWN) {
                    Log.e(TAG, "Down BUTTON PRESSED");
                    refreshCommands(1000, "TASK Flame down");

                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    Log.e(TAG, "Down BUTTON LIFTED");
                    flameFunctionHandler.removeCallbacksAndMessages(null);
                }
                return true;
            }

        })

    }

    override fun onDestroy() {
        super.onDestroy()
        // A hold still running when the screen goes away ends with it.
        flameFunctionHandler.removeCallbacksAndMessages(null)
    }

    override fun onCreateHelper() {
        setContentView(R.layout.activity_blind_ssn)
        selected_blindSSN=BlindSSN(selected_dev.deviceID, selected_dev)
    }

    override fun onBackPressed() {
        // Back closes the open overlay first, the arrow panel before the timing page, and leaves
        // the screen only when neither is visible.
        if (up_down_arrow_layout.visibility==View.VISIBLE){
            up_down_arrow_layout.visibility=View.GONE
        }
        else if (timingExperimentPage.visibility==View.VISIBLE) {
            timingExperimentPage.visibility=View.GONE
        }
        else{
            super.onBackPressed()
        }
    }

    // Repeats the task at the given interval until the handler's callbacks are removed
    private  fun refreshCommands(fireFunctionRepeatTime:Long, task_index:String){
        // The runnable re-posts itself after each send, so only removeCallbacksAndMessages stops
        // it. A second press without a lift starts a parallel chain, and the same removal ends
        // both.
        flameFunctionHandler.postDelayed(object : Runnable {
            override fun run() {
                connectingOperationBle(task_index)
                flameFunctionHandler.postDelayed(this, fireFunctionRepeatTime)
            }
        }, fireFunctionRepeatTime)
    }

    override fun turnOffFireFlame() {
        // The status is saved synchronously with commit and the video is hidden before any send,
        // so both change even when nothing goes out over BLE.
        mEdit.putString("fireStatus", "off")
        mEdit.commit()
        videoview.visibility = View.GONE
        Log.v(TESTING, "FIRE!")
        if (!isOnWifiMode) {
            if (getmIsConnected() && !mIsProcessing) {
                onConnecting(pbUpButton)
                connectingOperationBle("OFF")
            }
        } else {
            ioTHandler.publish("OFF")
        }
    }

    override fun turnOnFireFlame() {
        videoview.start()
        videoview.visibility = View.VISIBLE
        mEdit.putString("fireStatus", "on")
        mEdit.commit()
        if (isOnWifiMode) {
            ioTHandler.publish("ON")
        } else if (getmIsConnected() && !mIsProcessing) {
            onConnecting(pbUpButton)
            connectingOperationBle("ON")
        }
    }


    // Routes like checkTemperatureSSN: wifi publishes, BLE sends only when connected and idle, and
    // otherwise the press is dropped.
    fun setSSNOnClick(v:View?){
        if (isOnWifiMode){
            ioTHandler.publish("SET")
        }
        else{
            if (getmIsConnected() && !mIsProcessing) {
                connectingOperationBle("SET")
            }
        }
    }

    fun modeSSNOnClick(v:View?){
        if (isOnWifiMode){
            ioTHandler.publish("MODE")
        }
        else{
            if (getmIsConnected() && !mIsProcessing) {
                connectingOperationBle("MODE")
            }
        }
    }

    fun battCheckSSNOnClick(v:View?){
        val intent = Intent(this, Battery::class.java)
        // Passes battery_level as it stands on the BlindSSN at the moment of the press.
        intent.putExtra("Battery",selected_blindSSN.battery_level)
        startActivity(intent)
    }
    override fun tempUpButtionOnClick(v: View?) {
        // As on the base screen, the target is not set over the hub (the arrows are greyed).
        if (isOnWifiMode) return
        initiatedTargetTemp=initiatedTargetTemp+1
        setTargetTemperatureUp()
        setTargetTempBackEnd()

    }

    override fun tempDownButtionOnClick(v: View?) {
        // As on the base screen, the target is not set over the hub (the arrows are greyed).
        if (isOnWifiMode) return
        initiatedTargetTemp=initiatedTargetTemp-1
        setTargetTemperatureDown()
        setTargetTempBackEnd()

    }

    fun setTargetTempBackEnd(){
        targetTemperature.visibility=View.VISIBLE
        targetTemperature.text = targetTemp.text
        targetTempHandler.removeCallbacksAndMessages(null)
        val temp=insideTemp.text.toString().toInt()
        // targetTemperature must hold a plain integer here, or toInt throws before anything is
        // posted. A status update writes the device's value into this field.
        val target=targetTemperature.text.toString().toInt()
        // Offset of the shown target from the reset temperature, sent with the task
        val diff=target-RESET_TEMP+1

        // Posted 3 s after the last change. If the shown target equals RESET_TEMP, the task is
        // TASK TEMPERATURE SET SSN1; one degree above gives SSN2 and one below gives SSN0. diff is
        // fixed at tap time, so later text changes don't alter it.
        targetTempHandler.postDelayed({
            Log.i("tag", "This'll run 3000 milliseconds later");

            waitingscreenLayout.visibility=View.VISIBLE
            connectingOperationBle("TASK TEMPERATURE SET SSN"+diff)
        }, (3000).toLong())
    }

    override fun connectingOperationBle(task_index:String) {
        // In wifi mode every call returns here, so held arrows and the debounced set send nothing.
        if (isOnWifiMode) {
            Log.d(
                TAG, "connectingOperationBle: wifi mode " +
                        "Ignore Ble Commands"
            )
            return
        }
        Log.d(
            TAG, "connectingOperationBle , " +
                    "start do work on task:$task_index"
        )
        selected_blindSSN.deviceViewAsyncTask(
            mContext,
            bleInstrDoer,
            bleAsyncTaskCompleteListener,
            task_index
        )

    }

    override fun onBleGattDataReceived(string_extra_data: String?) {
        super.onBleGattDataReceived(string_extra_data)
        Log.d(TAG,"onBleGattDataReceived: data="+string_extra_data)
        string_extra_data?.length?.let { Log.d(TAG,"onBleGattDataReceived: length="+it) }

        // Only strings longer than three characters are parsed. The first pattern must match the
        // whole string, such as [85, 16, 70, 55], which becomes 85, 16, 70 and 55 once the
        // brackets are cut and non-digits are dropped from each part.
        if(!string_extra_data.isNullOrEmpty() && string_extra_data.length > 3){
            if(Regex("""\[[0-9 ,]*\]""").matches(string_extra_data)){
                val modifiedData = string_extra_data.substring(1, string_extra_data.length-1)
                val dec_arr = modifiedData.split(",").map { it.replace("[^0-9]".toRegex(),"") }
                // Only exactly four comma-separated parts go on. An empty part, as in [85,,70,55],
                // still counts and arrives as an empty string.
                if(dec_arr.size == 4){
                    onStatusUpdate(dec_arr)
                }
            }
            if(Regex("""OK\+Get:\d*$""").matches(string_extra_data)){
                val s = Regex("""\d*$""").find(string_extra_data,0)
                if( s!= null) {
                    val level = s.value.toInt()
                }
            }
        }
    }
    private fun onStatusUpdate(data: List<String>){
        Log.d(TAG,"onStatusUpdate: data= $data")
        // Any list whose first part isn't 85 is ignored in full.
        if(data[0] != "85"){
            return
        }
        Log.d(TAG,"onStatusUpdate: data[2] ${data[2]}")

        // A 0 or 1 in the second part swaps the two button images compared with the 16 or 17 case.
        // Any other value leaves the images as they are, and the temperatures below are still
        // written.
        if(data[1] == "0" || data[1] == "1"){
            Log.d(TAG,"onStatusUpdate: data[1] ${data[1]}")
            onButton.setImageResource(R.drawable.off_button_grey)
            offButton.setImageResource(R.drawable.on_button)
        }
        if(data[1] == "16" || data[1] == "17"){
            onButton.setImageResource(R.drawable.on_button)
            offButton.setImageResource(R.drawable.off_button_grey)
        }
        // Inside and target both take the third part. A status that arrives during the 3 s
        // debounce overwrites the target just shown on screen, while the pending task keeps its
        // diff.
        insideTemp.text = data[2]
        targetTemperature.text = data[2]
        outsideTemp.text = data[3]

    }

    override fun onActionCommandsTaskComplete(result: Boolean, task_index: String?) {
        super.onActionCommandsTaskComplete(result, task_index)
        Log.e("SSN", "SSS Task-$task_index is now complete:$result")
        // Hides the waiting screen on success or failure, then asks for a fresh CHECK after the
        // set; a null task name does neither.
        if (task_index != null) {
            if (task_index.contains("TASK TEMPERATURE SET SSN")){
                waitingscreenLayout.visibility=View.GONE
                checkTemperatureSSN()
            }
            else{
                println("SSS Not temp task skb")
            }
        }
    }

}
