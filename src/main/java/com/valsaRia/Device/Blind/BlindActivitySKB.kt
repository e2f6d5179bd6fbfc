/*
 * Screen for the SKB blind device that turns button presses into text task commands. Over BLE each
 * command goes through connectingOperationBle to a BlindSKB built in onCreateHelper. In wifi mode
 * only the flame on and off reach the device, published through ioTHandler, and every BLE command
 * is dropped. Holding an arrow resends a flame task once a second on flameFunctionHandler until
 * release. Target changes are debounced on targetTempHandler for three seconds and show a waiting
 * screen that onActionCommandsTaskComplete hides again. Back closes the arrow panel and then the
 * timing page, which stores two integers in PreferenceHelper, before it leaves the screen.
 */
package com.valsaRia.Device.Blind

import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.MotionEvent
import android.view.View
import com.PreferenceHelper
import com.valsaRia.R
import kotlinx.android.synthetic.main.activity_blind_skb.*

class BlindActivitySKB: BlindActivity() {
    // Assigned only in onCreateHelper, yet read right after super.onCreate, so that call must
    // already have run onCreateHelper or the lateinit read throws.
    lateinit var selected_blindSKB: BlindSKB
    // Local copy of the target; the up and down buttons change it by one. The temperature task
    // sends the shown target instead, so 72 becomes "TASK TEMPERATURE SKB72".
    var initiatedTargetTemp = 72
    // Debounce timer for sending the target; at most one send is pending, because each change
    // clears it before posting.
    var targetTempHandler = Handler()
    // Shared by both arrow buttons, so releasing either arrow cancels every pending flame repeat.
    var flameFunctionHandler = Handler()

    // Left empty, so the base screen's temperature check and thermostat start do nothing on this
    // device.
    override fun checkTemperature() {
    }
    override fun turnOnThermostat() {
    }

    override fun turnOnThermostatManual() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.e("BlindActivitySKB", "onCreate")
        // The inherited battery check reads selected_blind, so it is the device the tasks run on.
        selected_blind = selected_blindSKB

        targetTemperature.text="" + initiatedTargetTemp

        upArrow.setOnTouchListener( object : View.OnTouchListener{
            override fun onTouch(p0: View?, event: MotionEvent?): Boolean {
                // The first send comes one second after the press, so a hold of 2.5 s sends the
                // task twice, at 1 s and 2 s.
                if (event!!.getAction() == MotionEvent.ACTION_DOWN) {
                    Log.e(TAG, "UP BUTTON PRESSED");
                    refreshCommands(1000, "TASK Flame up");

                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    Log.e(TAG, "UP BUTTON LIFTED");
                    // Ends the repeat started on ACTION_DOWN, also when the gesture is cancelled
                    // (ACTION_CANCEL) instead of lifted.
                    flameFunctionHandler.removeCallbacksAndMessages(null);
                }
                // Returning true on ACTION_DOWN is what lets this listener receive the later
                // ACTION_UP or ACTION_CANCEL of the same gesture.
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

    override fun onCreateHelper() {
        setContentView(R.layout.activity_blind_skb)
        selected_blindSKB=BlindSKB(selected_dev.deviceID, selected_dev)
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
        // it. A second ACTION_DOWN without a lift starts a second, parallel chain, and the same
        // removal ends both.
        flameFunctionHandler.postDelayed(object : Runnable {
            override fun run() {
                connectingOperationBle(task_index)
                flameFunctionHandler.postDelayed(this, fireFunctionRepeatTime)
            }
        }, fireFunctionRepeatTime)
    }
    override fun turnOffFireFlame() {
        // The status is saved with commit, which writes synchronously, and the video is hidden
        // before any send. Both therefore change even when neither branch below sends anything, as
        // when BLE is not connected or is busy.
        mEdit.putString("fireStatus", "off")
        mEdit.commit()
        videoview.visibility = View.GONE
        Log.v(TESTING, "FIRE!")
        if (isOnWifiMode) {
            ioTHandler.publish("OFF")
        } else if (getmIsConnected() && !mIsProcessing) {
            onConnecting(pbUpButton)
            connectingOperationBle("OFF")
        }
    }

    override fun turnOnFireFlame() {
        // Mirrors turnOffFireFlame: the video plays and the saved status flips to on whether or
        // not a command goes out.
        videoview.start()
        videoview.setVisibility(View.VISIBLE)
        mEdit.putString("fireStatus", "on")
        mEdit.commit()
        if (isOnWifiMode) {
            ioTHandler.publish("ON")
        } else if (getmIsConnected() && !mIsProcessing) {
            onConnecting(pbUpButton)
            connectingOperationBle("ON")
        }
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
        // Clearing the pending send first makes this a debounce. Taps at 0, 1 and 2 s send one
        // task at 5 s, and that task carries whatever targetTemperature shows at that moment.
        targetTempHandler.removeCallbacksAndMessages(null)
        targetTempHandler.postDelayed({
            Log.i("tag", "This'll run 3000 milliseconds later");

            // The waiting screen stays up until onActionCommandsTaskComplete receives a task name
            // containing TASK TEMPERATURE SKB.
            waitingscreenLayout.visibility=View.VISIBLE
            connectingOperationBle("TASK TEMPERATURE SKB"+targetTemperature.text )
        }, (3000).toLong())
    }

    override fun connectingOperationBle(task_index:String) {
        // In wifi mode every call returns here, so a held arrow keeps ticking without sending
        // anything.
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
        selected_blindSKB.deviceViewAsyncTask(
            mContext,
            bleInstrDoer,
            bleAsyncTaskCompleteListener,
            task_index
        )

    }

    override fun onActionCommandsTaskComplete(result: Boolean, task_index: String?) {
        super.onActionCommandsTaskComplete(result, task_index)
        println("SSS Task-$task_index is now complete:$result")
        // The screen is hidden whether result is true or false; a null task name leaves it as it
        // is.
        if (task_index != null) {
            if (task_index.contains("TASK TEMPERATURE SKB")){
                waitingscreenLayout.visibility=View.GONE
            }
            else{
                println("SSS Not temp task skb")
            }
        }


    }

    fun flameButtonOnClick(v: View) {
        up_down_arrow_layout.visibility=View.VISIBLE
    }
    fun timingTestPageViewonClick(v:View){
        timingExperimentPage.visibility=View.VISIBLE
        // Stored values are shown as hints rather than as text, with 80 and 300 as the fallbacks
        // when nothing is stored.
        intervalInBetween.hint=PreferenceHelper.read("SKB IN PIO5",80).toString()
        intervalBetweenGroups.hint=PreferenceHelper.read("SKB BETWEEN PIO5 GROUP", 300).toString()

    }

    fun timingTestSetButtononClick(v: View){
        timingExperimentPage.visibility=View.GONE
        try {
            // Both fields are parsed before either is written. An empty or non-integer entry in
            // either one makes toInt throw, so nothing is saved, and the page is already hidden by
            // then.
            val time1=intervalInBetween.text.toString().toInt()
            val time2=intervalBetweenGroups.text.toString().toInt()
            PreferenceHelper.write("SKB IN PIO5", time1);
            PreferenceHelper.write("SKB BETWEEN PIO5 GROUP", time2)
        }
        catch (e:Exception){
            Log.e(TAG, "Exception found when reading from text view.")
            println(e.message)
        }

    }
}
