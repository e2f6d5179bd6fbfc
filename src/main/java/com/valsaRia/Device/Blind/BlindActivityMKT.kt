/*
 * Runs a device screen over BLE with fan, light and flame pages that share one pair of up/down
 * arrows. isOnFlamePage decides what the arrows send: outside the flame page press and lift each
 * send a task, and on it only a lift sends a flame step. The mode buttons send fixed runs of arrow
 * and "Task set" tasks, and the thermostat dial sends its target as part of the task name. Replies
 * arrive in onActionCommandsTaskComplete, which shows the inside temperature and hides the loading
 * screen after a temperature task. The waiting screen covers the page from onResume until GATT
 * discovery or a timer hides it.
 */
package com.valsaRia.Device.Blind

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.PreferenceHelper
import com.dualcores.swagpoints.SwagPoints
import com.valsaRia.R
import com.torvoto.commands.BleInstructions

class BlindActivityMKT : DeviceScreenActivity() {
    lateinit var selected_blindMKT: BlindMKT
    /**
     * True only while the flame page is shown; it changes what the arrow listeners send.
     */
    var isOnFlamePage = false
    override fun onCreateHelper() {
        setContentView(R.layout.activity_blind_mkt);
    }

    override fun onBackPressed() {
        // Back first closes an open arrow page, shows the loading screen for 8 seconds and only
        // leaves the screen when the arrows are already hidden.
        if(findViewById<RelativeLayout>(R.id.up_down_arrow_layout).visibility == View.VISIBLE) {
            findViewById<RelativeLayout>(R.id.up_down_arrow_layout).visibility = View.GONE
            isOnFlamePage = false;
            showTimedLoadingScreen(8000)
        } else
        super.onBackPressed()
    }

    override fun onResume() {
        super.onResume()
        // Each resume hides the flame visuals and covers the page until GATT discovery hides the
        // waiting screen.
        findViewById<ImageView>(R.id.fireCenter).visibility = View.GONE
        videoview.stopPlayback()
        videoview.visibility = View.GONE
        waitingscreenLayout.visibility = View.VISIBLE
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built after super.onCreate; any connectingOperationBle call before this line would fail
        // on the unset lateinit.
        selected_blindMKT = BlindMKT(selected_dev.deviceID, selected_dev)

        //set up arrow touch
        findViewById<ImageView>(R.id.upArrow).setOnTouchListener { _, event ->
            if (!isOnFlamePage) {
                // Returning true below consumes ACTION_DOWN, which Android needs in order to
                // deliver the later ACTION_UP to this listener.
                if (event.action == MotionEvent.ACTION_DOWN) {
                    Log.e(TAG, "UP BUTTON PRESSED")
                    connectingOperationBle("Task up arrow pressed")
                } else if (event.action == MotionEvent.ACTION_UP) {
                    Log.e(TAG, "UP BUTTON LIFTED")
                    connectingOperationBle("Task up arrow lifted")
                }
            } else {
                if (event.action == MotionEvent.ACTION_UP) {
                    connectingOperationBle("TASK Flame up")
                }
            }
            true
        }

        // Mirrors the up arrow: press and lift tasks outside the flame page, and one flame-down
        // step on lift within it.
        findViewById<ImageView>(R.id.downArrow).setOnTouchListener { view, event ->
            if (!isOnFlamePage) {
                if (event.action == MotionEvent.ACTION_DOWN) {
                    Log.e(TAG, "DOWN BUTTON PRESSED")
                    connectingOperationBle("Task DOWN arrow pressed")
                } else if (event.action == MotionEvent.ACTION_UP) {

                    Log.e(TAG, "DOWN BUTTON LIFTED")
                    connectingOperationBle("Task DOWN arrow lifted")
                }
            } else {
                if (event.action == MotionEvent.ACTION_UP) {
                    connectingOperationBle("TASK Flame down")
                }
            }
            true
        }
        setUpDial()
    }
    override fun onBleGattServiceDiscovered() {
        super.onBleGattServiceDiscovered()
        if (null != bleInstrDoer) {
            connectingOperationBle("Task_InsideTempCheck")
            waitingscreenLayout.visibility = View.GONE

            // Turns the phone's Wi-Fi radio on once the BLE services are found.
            val wifiManager = mContext.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            wifiManager.isWifiEnabled = true
            setOutsideTemperature()
        }
    }

    override fun connectingOperationBle(task_index: String) {
        if (isOnWifiMode) {
            Log.d(TAG, "connectingOperationBle: wifi mode Ignore Ble Commands")
        } else {
            Log.d(TAG, "connectingOperationBle , start do work on task:$task_index")
            selected_blindMKT.deviceViewAsyncTask(mContext, bleInstrDoer, bleAsyncTaskCompleteListener, task_index)
        }
    }

    /**
     * Hides the flame visuals at once, before any reply; the command is skipped in wifi mode.
     */
    fun offButtonOnclick(v: View) {
        findViewById<ImageView>(R.id.fireCenter).visibility = View.GONE
        videoview.stopPlayback()
        videoview.visibility = View.GONE
        if(!isOnWifiMode)
        connectingOperationBle("OFF")
    }

    /**
     * Shows the flame visuals at once, without waiting for the device to confirm.
     */
    fun onButtonOnclick(v: View) {
        findViewById<ImageView>(R.id.fireCenter).visibility = View.VISIBLE
        videoview.start()
        videoview.visibility = View.VISIBLE
        if(!isOnWifiMode)
        connectingOperationBle("ON")
    }

    /**
     * Fan sends press, lift and three "Task set"; light sends the same with two "Task set", and
     * flame sends no "Task set" and shows no loading screen.
     */
    fun fanButtonOnClick(v: View) {
        isOnFlamePage = false
        showTimedLoadingScreen(3000)
        findViewById<RelativeLayout>(R.id.up_down_arrow_layout).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.modeIcon).setImageResource(R.drawable.mkt_fan_single_circle)
        findViewById<TextView>(R.id.pageTitle).text = "Fan"
        connectingOperationBle("Task up arrow pressed")
        connectingOperationBle("Task up arrow lifted")
        connectingOperationBle("Task set")
        connectingOperationBle("Task set")
        connectingOperationBle("Task set")
    }

    fun lightButtoMKTnOnClick(v: View) {
        isOnFlamePage = false
        showTimedLoadingScreen(3000)
        findViewById<ImageView>(R.id.modeIcon).setImageResource(R.drawable.mkt_light_no_circle)
        findViewById<TextView>(R.id.pageTitle).text = "Light"
        findViewById<RelativeLayout>(R.id.up_down_arrow_layout).visibility = View.VISIBLE
        connectingOperationBle("Task up arrow pressed")
        connectingOperationBle("Task up arrow lifted")
        connectingOperationBle("Task set")
        connectingOperationBle("Task set")
    }

    fun flameButtonMKTOnClick(v: View) {
        isOnFlamePage = true
        findViewById<RelativeLayout>(R.id.up_down_arrow_layout).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.modeIcon).setImageResource(R.drawable.mkt_fire_no_circle)
        findViewById<TextView>(R.id.pageTitle).text = "Flame"
        connectingOperationBle("Task up arrow pressed")
        connectingOperationBle("Task up arrow lifted")

    }

    /**
     * Each call posts its own hide after the given milliseconds, for example 3000 for the fan and
     * light pages.
     */
    fun showTimedLoadingScreen(delay: Long) {
        waitingscreenLayout.visibility = View.VISIBLE

        Handler().postDelayed({
            waitingscreenLayout.visibility = View.GONE
        }, delay)
    }

    /**
     * Fahrenheit is the default. For example 21.3 gives 21.3 × 1.8 + 32 = 70.34, shown as 71
     * because the value is always rounded up.
     */
    fun setInsideTemp(inside_temp: Float) {
        var insideTemp = inside_temp.toDouble()
        var isFahrenheit = PreferenceHelper.read("Is_Fahrenheit_Mode",true)
        if(isFahrenheit)
            insideTemp = ( insideTemp * 1.8 ) + 32
        findViewById<TextView>(R.id.insideTemp).text = (Math.ceil(insideTemp)).toInt().toString()
    }

    fun wifiModePowerButtonOnClick(view: View) {

    }


    /**
     * The inside temperature comes from the first reply entry only.
     */
    override fun onActionCommandsTaskComplete(result:Boolean, task_index: String, bleResponses: ArrayList<String>){
        if (task_index == "Task_InsideTempCheck") {
            Log.d(TAG, "ble response:" + bleResponses)
            setInsideTemp(BleInstructions.extractInsideTempValue(bleResponses[0]))
        }

        // Dial tasks are named "Task Temperature" plus the number, so contains matches any target
        // value.
        if(task_index.contains("Task Temperature")){
            waitingscreenLayout.visibility = View.GONE
        }

    }

    fun timerButtonOnClick(v: View) {
        dialogHandler.displayConfirmation("Feature to be activated soon","")

    }


    //setup dial for thermostat
    private fun setUpDial() {
        // Dragging only updates the label; the command is sent when the drag ends.
        findViewById<SwagPoints>(R.id.seekbar_point2).setOnSwagPointsChangeListener(object : SwagPoints.OnSwagPointsChangeListener {
            override fun onPointsChanged(swagPoints: SwagPoints, points: Int, fromUser: Boolean) {
                Log.d(TAG, "onPointsChanged: "+points)
                findViewById<TextView>(R.id.targetTempTextView).text = points.toString()
            }

            override fun onStartTrackingTouch(swagPoints: SwagPoints) {
                findViewById<ImageView>(R.id.fireCenter).visibility=View.GONE
            }

            override fun onStopTrackingTouch(swagPoints: SwagPoints) {
                // Read back from the label, which onPointsChanged keeps equal to the dial; 72
                // points sends "Task Temperature72", with no space.
                val temp = findViewById<TextView>(R.id.targetTempTextView).text.toString().toInt()
                Log.e(TAG, "onStopTrackingTouch: $temp")
                // Stays visible until the matching temperature reply hides it in
                // onActionCommandsTaskComplete.
                waitingscreenLayout.visibility = View.VISIBLE
                connectingOperationBle("Task Temperature" + temp)
            }


        })
    }



}
