/*
 * Controls the fire and LED light of one device over BLE, and keeps the flame video and saved
 * fireStatus in line with what the device reports. Every command goes through
 * connectingOperationBle, which drops it in wifi mode and otherwise hands the task name to
 * selected_blindECF. Replies come back in onActionCommandsTaskComplete, which sets isFireOn from
 * status or on/off readbacks; the on and off buttons read it to refuse a repeat action. After GATT
 * discovery a repeating poll asks for fire status and may also run the thermostat.
 */
package com.valsaRia.Device.Blind

import android.app.AlertDialog
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.Switch
import com.PreferenceHelper
import com.valsaRia.R

class BlindActivityECF : BlindActivity() {
    /**
     * Created in onCreateHelper; connectingOperationBle reads it, so that call cannot come first.
     */
    lateinit var selected_blindECF: BlindECF
    /**
     * Last known fire state, taken only from device replies; it gates the on and off buttons.
     */
    var isFireOn = false
    // Set while an on/off task is resent with the other pin pair.
    var isResent = false
    override fun onCreateHelper() {
        setContentView(R.layout.activity_blind_ecf)
        //set the device to the right type
        selected_blindECF = BlindECF(selected_dev.deviceID, selected_dev)


        //LED light toggle
        findViewById<LinearLayout>(R.id.lightToggleLayout).visibility = View.VISIBLE
        // Restored before the listener is attached, so restoring the saved state sends no command.
        findViewById<Switch>(R.id.switchLight).isChecked = PreferenceHelper.read("light ECF status", false)
        findViewById<Switch>(R.id.switchLight).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {

                //ON
                AlertDialog.Builder(this)
                    .setTitle("LED Light Indicator")
                    .setMessage("Led Light indicator is activated. Please remove the blue jumper on the receiver to activate the light. \n\nPlease Note: Led light indicator is best used with USB power only. Using LED light with batteries will decrease the battery life.")
                    .setPositiveButton(
                        "Ok"
                        ,null
                    )
                    .show()

                // The dialog is only a notice; the light command is sent at once, without waiting
                // for Ok.
                connectingOperationBle("Task LIGHT ON")
            } else {
                connectingOperationBle("Task LIGHT OFF")
            }
            // Saved whatever the command outcome, so the switch shows the user's last choice
            // rather than a device readback.
            PreferenceHelper.write("light ECF status", isChecked)
        }

    }

    private fun initiatePeriodicStatusCheck() {

        // Each run reposts itself to insideTemperatureHandler, so the status poll repeats every
        // timeInterval milliseconds.
        runnable_insideT = Runnable {
            // An unset preference counts as "on", so the thermostat runs by default.
            val thermoStat = mSharedPreference.getString("themoStat", "on")
            Log.v(TESTING, "the current thermostat status is $thermoStat")
            if (thermoStat == "on") {
                checkTemperature()
                turnOnThermostat()
            }


            connectingOperationBle("Task fire status")

            insideTemperatureHandler.postDelayed(runnable_insideT, timeInterval.toLong())
        }
        insideTemperatureHandler.postDelayed(runnable_insideT, timeInterval.toLong())
    }

    override fun onBleGattServiceDiscovered() {
        super.onSuperBleGattSerivceDiscovered()
        if (null != bleInstrDoer) {
            connectingOperationBle("Task_InsideTempCheck")
            connectingOperationBle("Task PIO31")
            onInsideTempTaskComplete(85)
            // The first fire status query is sent 1500 ms later, after the two tasks above are
            // queued.
            Handler().postDelayed({
                    connectingOperationBle("Task fire status")
            }, 1500)
            waitingscreenLayout.visibility = View.GONE
            initiatePeriodicStatusCheck()
        } else {
            Log.e(
                TAG,
                "onBleGattServiceDiscovered : bleInstrDoer is null in activity of" + selected_blind.name
            )
        }

    }

    override fun turnOffFireFlame() {
        mEdit.putString("fireStatus","off")
        mEdit.commit()
        videoview.visibility = View.GONE
        // A command goes out only over BLE, while connected and not processing; otherwise only the
        // video and the saved status change.
        if(!isOnWifiMode && getmIsConnected() && !mIsProcessing) {
            onConnecting(pbUpButton)
            connectingOperationBle("Task ECF fire OFF")
        }
    }

    /**
     * Changes only the view and saved status, with no command, so a status reply never sends a
     * command back.
     */
    fun turnOffFireFlameUIonly() {
        Log.d(TAG, "turn Off FireFlameUIonly")
        mEdit.putString("fireStatus","off")
        mEdit.commit()
        videoview.visibility = View.GONE

    }

    fun turnOnFireFlameUIonly() {
        Log.d(TAG, "turn ON FireFlameUIonly")
        videoview.start()
        videoview.visibility = View.VISIBLE

        mEdit.putString("fireStatus","on")
        mEdit.commit()

    }

    override fun turnOnFireFlame() {
        videoview.start()
        videoview.visibility = View.VISIBLE

        mEdit.putString("fireStatus","on")
        mEdit.commit()
        if(!isOnWifiMode && getmIsConnected() && !mIsProcessing) {
            onConnecting(pbUpButton)
            connectingOperationBle("Task ECF fire ON")
        }
    }

    override fun connectingOperationBle(task_index: String) {
        if (isOnWifiMode) {
            Log.d(TAG, "connectingOperationBle: wifi mode Ignore Ble Commands")
        } else {
            Log.d(
                TAG,
                "connectingOperationBle , start do work on task:$task_index"
            )
            // The same task name may be sent again from onActionCommandsTaskComplete when a
            // readback shows no change.
            selected_blindECF.deviceViewAsyncTask(
                mContext,
                bleInstrDoer,
                bleAsyncTaskCompleteListener,
                task_index
            )
        }
    }

    /**
     * Every reply entry is read as "label:value", with the text after the first colon parsed as a
     * number. For status, entry 0 holds the value; for on/off, entry 0 is the value before the
     * command and entry 3 the value after.
     */
    override fun onActionCommandsTaskComplete(result: Boolean,task_index: String,bleResponses: ArrayList<String>?) {
        onConnected()
        Log.v(TAG,"Task:"+task_index)
        // An unanswered task has no readout; the device has already reported it as failed.
        if (!result || bleResponses == null) return

        if(task_index=="Task fire status"){
            Log.v(TAG,bleResponses.toString())
            val onOffStat=bleResponses[0].split(":", limit = 2)[1].toDouble()
            Log.v(TAG,"The fire status is "+onOffStat)
            // Any value of 1 or more counts as on, so a reply "x:1.0" starts the flame video and
            // "x:0.0" hides it.
            if(onOffStat>=1) {
                turnOnFireFlameUIonly()
                isFireOn = true
            } else{
                turnOffFireFlameUIonly()
                isFireOn = false
            }
        }
        if(task_index=="Task ECF fire ON" || task_index=="Task ECF fire OFF")
        {
            Log.v(TAG,"ON OFF action response:"+bleResponses)
            val preONOFFStick=bleResponses[0].split(":", limit = 2)[1].toDouble()
            val afterONOFFStick=bleResponses[3].split(":", limit = 2)[1].toDouble()
            // An unchanged value means the command had no effect, so the flipped flag is toggled
            // and the same task is sent again, once: if it still has no effect, it is not resent.
            if(preONOFFStick==afterONOFFStick && !isResent){
               Log.d(TAG,"Flipping button status now")
                selected_blindECF.setFlipped(!selected_blindECF.isFlipped())
               isResent = true
               connectingOperationBle(task_index)
            } else {
               // Also reached when a resend still shows no change, so the flag is cleared and the
               // next command may retry once again.
               isResent = false
            }
            // Set from the value after the command, whether or not a resend was just queued.
            isFireOn = (afterONOFFStick >= 1)

        }

    }

    override fun onButtonOnClick(view: View?) {
        // Drops the tap when the fire is already known to be on, so no duplicate command is sent.
        if (isFireOn) {
            Log.e(TAG, "Fire is already on")
            return
        }
        super.onButtonOnClick(view)
    }

    override fun offButtonOnClick(view: View?) {
        if (!isFireOn) {
            Log.e(TAG, "Fire is already off")
            return
        }
        super.offButtonOnClick(view)
    }
}
