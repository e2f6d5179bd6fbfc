/*
 * Device screen for the SSV model. It turns arrow holds, flame buttons and temperature taps into
 * text commands. When isOnWifiMode is set they go out by ioTHandler.publish; otherwise they go
 * through selected_blindSSV's BLE task, but only when connected and not processing. BLE replies
 * come into onBleGattDataReceived, are parsed into a four-number status and drawn by
 * onStatusUpdate. flameFunctionHandler runs the repeating arrow loop and targetTempHandler
 * debounces target changes. When the temperature-set task completes, the waiting screen is hidden
 * and a fresh CHECK is sent.
 */
package com.valsaRia.Device.Blind

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.valsaRia.R

class BlindActivitySSV : BlindActivity() {

    /**
     * lateinit and assigned in onCreateHelper, so any read before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var selected_blindSSV: BlindSSV
    /**
     * Local target value shown at start and moved by one per arrow tap.
     */
    var initiatedTargetTemp = 72
    var targetTempHandler = Handler()
    var flameFunctionHandler = Handler()

    /**
     * Empty overrides: the base screen's thermostat and preference steps do nothing on this
     * screen.
     */
    override fun checkTemperature() {}

    override fun initiateSharePreference() {}

    override fun turnOnThermostat() {}

    override fun turnOnThermostatManual() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Relies on onCreateHelper having run during super.onCreate, since selected_blindSSV is
        // lateinit.
        selected_blind = selected_blindSSV
        findViewById<TextView>(R.id.targetTemperature).setText("" + initiatedTargetTemp)

        val upButton: ImageView = findViewById(R.id.upArrow)
        upButton.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                Log.e(TAG, "UP BUTTON PRESSED")
                // Nothing is sent at press time; the first command goes out after 1000 ms, so a
                // tap shorter than a second sends nothing.
                refreshCommands(1000, "TASK Flame up")
            } else if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                Log.e(TAG, "UP BUTTON LIFTED")
                // Lifted or cancelled: clears every callback on the shared flame handler, which
                // also stops a loop started by the other arrow.
                flameFunctionHandler.removeCallbacksAndMessages(null);
            }
            // Returning true consumes the touch so the later ACTION_UP reaches this listener.
            true
        }

        val downButton: ImageView = findViewById(R.id.downArrow)
        downButton.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                Log.e(TAG, "Down BUTTON PRESSED")
                refreshCommands(1000, "TASK Flame down")
            } else if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                Log.e(TAG, "Down BUTTON LIFTED")
                flameFunctionHandler.removeCallbacksAndMessages(null);
            }
            true
        }

        findViewById<ImageButton>(R.id.flame_hi_btn).setOnClickListener { onButtonOnClick(it) }
        findViewById<ImageButton>(R.id.flame_lo_btn).setOnClickListener { offButtonOnClick(it) }
    }

    override fun onBleGattServiceDiscovered() {
        super.onBleGattServiceDiscovered()
        // Asks for status as soon as BLE services are ready, so the temperatures fill in without
        // user action.
        checkTemperatureSSV()
    }

    private  fun checkTemperatureSSV(){
        Log.e("SSV checkTemperature","")
        // With neither wifi mode nor an idle BLE connection, the request is dropped silently.
        if (isOnWifiMode) {
            ioTHandler.publish("CHECK")
        } else if (getmIsConnected() && !mIsProcessing) {
            connectingOperationBle("CHECK")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // A hold still running when the screen goes away ends with it.
        flameFunctionHandler.removeCallbacksAndMessages(null)
    }

    override fun onCreateHelper() {
        setContentView(R.layout.activity_blind_ssv)
        selected_blindSSV = BlindSSV(selected_dev.deviceID, selected_dev)
    }

    override fun onBackPressed() {

        // Back first closes the arrow overlay, then the timing page, and only after both are gone
        // leaves the screen.
        if (findViewById<RelativeLayout>(R.id.up_down_arrow_layout).visibility == View.VISIBLE) {
            findViewById<RelativeLayout>(R.id.up_down_arrow_layout).visibility =
                View.GONE
            return
        } else if (findViewById<RelativeLayout>(R.id.timingExperimentPage).visibility == View.VISIBLE) {
            findViewById<RelativeLayout>(R.id.timingExperimentPage).visibility =
                View.GONE
            return
        }
        super.onBackPressed()
    }

    // Re-sends the task every `delay` ms until the handler's callbacks are removed
    private fun refreshCommands(delay: Long, task_index: String) {
        val handler = flameFunctionHandler

        // Each ACTION_DOWN posts a new loop on the shared handler. The runnable reposts itself
        // after every send, so it repeats until removeCallbacksAndMessages clears it. In wifi mode
        // connectingOperationBle returns early, so the loop keeps reposting without sending
        // anything.
        handler.postDelayed(object : Runnable {
            override fun run() {
                connectingOperationBle(task_index)
                handler.postDelayed(this, delay)
            }
        }, delay)
    }


    override fun turnOffFireFlame() {
        // commit writes synchronously, so the stored fireStatus is current before the command goes
        // out.
        mEdit.putString("fireStatus", "off")
        mEdit.commit()

        videoview.visibility = View.GONE;

        Log.v(TESTING, "FIRE!")


        if (isOnWifiMode) {
            ioTHandler.publish("OFF")
        } else if (getmIsConnected() && !mIsProcessing) {
            // The progress indicator is shown only on the BLE path; the publish path shows none.
            onConnecting(pbUpButton)
            connectingOperationBle("OFF")

        }
    }

    override fun turnOnFireFlame() {
        videoview.start();
        videoview.visibility = View.VISIBLE;
        mEdit.putString("fireStatus", "on")
        mEdit.commit()

        if (isOnWifiMode) {
            ioTHandler.publish("ON")
        } else if (getmIsConnected() && !mIsProcessing) {
            onConnecting(pbUpButton)
            connectingOperationBle("ON")

        }

    }


    fun setSSVOnClick(view: View) {
        if (isOnWifiMode) {
            ioTHandler.publish("SET")
        } else if (getmIsConnected() && !mIsProcessing) {
            connectingOperationBle("SET")

        }
    }

    fun modeSSVOnClick(view: View) {
        if (isOnWifiMode) {
            ioTHandler.publish("MODE")
        } else if (getmIsConnected() && !mIsProcessing) {
            connectingOperationBle("MODE")

        }
    }

    fun battCheckSSVOnClick(view: View) {
        var intent = Intent(this, Battery::class.java)
        // Hands the battery level held by selected_blindSSV to the Battery screen as an extra.
        intent.putExtra("Battery", selected_blindSSV.battery_level)
        startActivity(intent)
    }

    override fun tempUpButtionOnClick(view: View) {
        // As on the base screen, the target is not set over the hub (the arrows are greyed).
        if (isOnWifiMode) return
        initiatedTargetTemp += 1
        setTargetTemperatureUp()
        setTargetTempBackEnd()
    }

    override fun tempDownButtionOnClick(view: View) {
        // As on the base screen, the target is not set over the hub (the arrows are greyed).
        if (isOnWifiMode) return
        initiatedTargetTemp -= 1
        setTargetTemperatureDown()
        setTargetTempBackEnd()
    }

    fun setTargetTempBackEnd() {
        findViewById<TextView>(R.id.targetTemperature).visibility = View.VISIBLE
        findViewById<TextView>(R.id.targetTemperature).text = targetTemp.text
        // Debounce: each tap cancels the pending send, so only the value left 3 s after the last
        // tap is sent. For example, three quick taps produce one command.
        targetTempHandler.removeCallbacksAndMessages(null);
        val currentTemp: Int =
            findViewById<TextView>(R.id.insideTemp).text.toString().toInt()
        // Both texts must hold plain integers, or toInt throws. The sent value is offset from
        // RESET_TEMP: a target equal to RESET_TEMP sends 1, and one degree above sends 2.
        val tempDiff: Int =
            findViewById<TextView>(R.id.targetTemperature).text.toString()
                .toInt() - RESET_TEMP + 1

        targetTempHandler.postDelayed({
            Log.i("tag", "This'll run 3000 milliseconds later")
            // The waiting screen stays up until onActionCommandsTaskComplete sees the temperature
            // task finish.
            waitingscreenLayout.visibility = View.VISIBLE
            connectingOperationBle("TASK TEMPERATURE SET SSV$tempDiff");
        }, 3000L)
    }

     override fun connectingOperationBle(task_index: String) {
        // Every BLE command path passes through here, so wifi mode blocks all of them in one
        // place.
        if (isOnWifiMode) {
            Log.d(TAG, "connectingOperationBle: wifi mode Ignore Ble Commands")
            return
        }

        Log.d(TAG, "connectingOperationBle , start do work on task:$task_index")
        selected_blindSSV.deviceViewAsyncTask(
            mContext,
            bleInstrDoer,
            bleAsyncTaskCompleteListener,
            task_index
        )
    }

    override fun onBleGattDataReceived(string_extra_data: String?) {
        super.onBleGattDataReceived(string_extra_data)
        Log.d(TAG, "onBleGattDataReceived: data=$string_extra_data")
        if (string_extra_data != null) {
            Log.d(TAG, "onBleGattDataReceived: length=${string_extra_data.length}")
        }
        // Status frames look like "[85, 16, 70, 65]". The brackets are cut off, the rest is split
        // on commas and non-digits are stripped, giving ["85","16","70","65"]. Only lists with
        // exactly four values go on to onStatusUpdate.
        if (!string_extra_data.isNullOrEmpty()) {
            if(string_extra_data!=null && string_extra_data.length>3) {
                val patternBytes = """\[[0-9 ,]*\]""".toRegex()
                if (string_extra_data.matches(patternBytes)) {
                    var statusValues =
                        string_extra_data.subSequence(1, string_extra_data.length - 1).split(",")
                            .map { it.replace("""[^0-9]""".toRegex(), "") }
                    if (statusValues.size == 4) {
                        onStatusUpdate(statusValues)
                    }
                }

                val patternBitMap =
                    """OK\+Get:\d*$""".toRegex()
                if (string_extra_data.matches(patternBitMap)) {
                    var dataString = """\d*$""".toRegex().find(string_extra_data)
                    var dataInt = dataString?.value?.toInt()
                }
            }
        }
    }

    private fun onStatusUpdate(data: List<String>) {
        Log.d(TAG, "onStatusUpdate: data= $data")
        // Frames whose first value isn't "85" are ignored.
        if (data[0] != "85") {
            return
        }

        Log.d(TAG, "onStatusUpdate: data[2] ${data[2]}")
        // Power state: 0 or 1 lights the off button, 16 or 17 lights the on button, and any other
        // value leaves both images as they were.
        if(data[1]=="0" || data[1]== "1"){
            Log.d(TAG, "onStatusUpdate: data[1] ${data[1]}")
            onButton.setImageResource(R.drawable.off_button_grey)
            offButton.setImageResource(R.drawable.on_button)
        }
        if(data[1]=="16" || data[1]== "17"){
            onButton.setImageResource(R.drawable.on_button)
            offButton.setImageResource(R.drawable.off_button_grey)
        }


        findViewById<TextView>(R.id.insideTemp).text = data[2]
        // Target and inside temperature are both set from the reported value.
        findViewById<TextView>(R.id.targetTemperature).text = data[2]
        outsideTemp.text = data[3]
    }

    override fun onActionCommandsTaskComplete(result: Boolean, task_index: String?) {
        super.onActionCommandsTaskComplete(result, task_index)
        Log.e("SSV", "SSS Task-$task_index is now complete:$result")

        if (task_index != null) {
            // Matched by substring because the command text carries the changing tempDiff suffix.
            if (task_index.contains("TASK TEMPERATURE SET SSV")) {
                waitingscreenLayout.visibility = View.GONE
                checkTemperatureSSV()
            } else {
                println("SSS Not temp task skb")
            }
        }
    }

}
