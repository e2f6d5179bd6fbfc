/*
 * Drives a device screen that works as a thermostat for a flame, reaching the device over BLE or,
 * in Wi-Fi mode, through an IoT publish and an HTTP POST. Once the BLE service is discovered it
 * requests a temperature reading and schedules a battery check and its display. It then polls
 * every timeInterval ms, and while the stored "themoStat" flag is "on" it compares the shown
 * inside and target temperatures and switches the flame (a video view plus a device command) on or
 * off. Thermostat, flame and target state live in default SharedPreferences behind the shared
 * mEdit editor, while the display unit lives in PreferenceHelper under "Is_Fahrenheit_Mode". The
 * busy flag mIsProcessing is set by onConnecting and cleared by onConnected, and checkTemperature
 * and fireControlCommand skip BLE work while it is set.
 */
package com.valsaRia.Device.Blind;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.Network.MyVolley;
import com.PreferenceHelper;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.valsaRia.Device.Device;
import com.valsaRia.R;
import com.valsaRia.Schedule.SchedulesActivity;
import com.valsaRia.Zone;

import java.util.HashMap;
import java.util.Map;

public class BlindActivity extends DeviceScreenActivity {


    /**
     * Alias of the activity, used wherever a Context is needed, including inside anonymous
     * listeners.
     */
    protected Context mContext = this;
    protected final String TESTING = "BLINDX";
    protected static final String UP = "UP", DOWN = "DOWN", STOP = "STOP";
    //declare UI


    protected final int DifferenceOfTemperature = 2;

    /**
     * Polling period in milliseconds for the inside-temperature loop started in
     * onBleGattServiceDiscovered; each run reschedules itself with this delay.
     */
    protected final int timeInterval = 3000;


    ImageButton upButton, tempUpButton, tempDownButton;
    ImageButton onButton, offButton;
    ImageView themoStatButton;

    /**
     * Static so the static setInsideTemp can write to them; they hold the views of the most
     * recently created instance, assigned in onCreate.
     */
    static TextView insideTemp, targetTemp;
    ImageView batteryButton;


    /**
     * Runs the repeating temperature poll; onPause removes runnable_insideT from it outside Wi-Fi
     * mode.
     */
    Handler insideTemperatureHandler = new Handler();

    /**
     * Holds the poll task so it can both reschedule itself and be removed; it stays null until the
     * BLE service is discovered.
     */
    Runnable runnable_insideT;

    ProgressBar pbUpButton;

    TextView outsideTemp;

    //Add Shared Preference
    protected SharedPreferences mSharedPreference;

    /**
     * One editor shared by every writer in this class; each change is followed by commit, which
     * writes synchronously.
     */
    protected SharedPreferences.Editor mEdit;

    /**
     * Last inside temperature read by the thermostat methods, already converted to Fahrenheit.
     */
    private int roomTemperature;

    Blind selected_blind;


    // Schedules delayed tasks
    Handler handler = new Handler();
    LinearLayout batteryInfoLayout;
    /**
     * Text for the battery panel when the level reported by the blind is below 60.
     */
    private String battery_replacement_message = "Battery health is critical.\n 2 x AAA alkaline batteries are required.";
    ImageView battery_image;
    TextView battery_message;

    /**
     * Bounds for the target temperature: setTargetTemperatureDown stops at RESET_TEMP and
     * setTargetTemperatureUp at MAX_TEMP, in whatever unit is shown.
     */
    final int RESET_TEMP=46;
    final int MAX_TEMP=99;


    /**
     * Sets activity_blind as this screen's content view through the superclass hook.
     */
    @Override
    protected void onCreateHelper() {
        setContentView(R.layout.activity_blind);
    }

    /**
     * Binds views, applies the Roboto font, wraps selected_dev in a Blind and loads thermostat
     * state. initiateSharePreference must run after targetTemp, themoStatButton and the
     * temperature buttons are bound, because it sets their images and colours.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ImageView screenLogo = findViewById(R.id.screenLogoId);
        tvTitle = findViewById(R.id.blind_title);
        outsideTemp = findViewById(R.id.outsideTemp);
        TextView outsideTempLable = findViewById(R.id.outsideTempLabel);
        TextView onLabel = findViewById(R.id.onLabel);
        TextView offLabel = findViewById(R.id.settingLabel);
        insideTemp = findViewById(R.id.insideTemp);
        targetTemp = findViewById(R.id.tvTargetTemp);
        screenLogo.setAlpha(100);
        Typeface myTypeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-Regular.ttf");
        tvTitle.setTypeface(myTypeface);
        onLabel.setTypeface(myTypeface);
        offLabel.setTypeface(myTypeface);
        outsideTemp.setTypeface(myTypeface);
        offLabel.setTypeface(myTypeface);
        outsideTempLable.setTypeface(myTypeface);
        upButton = findViewById(R.id.bBlindUpButton);
        pbUpButton = findViewById(R.id.pbUpButton);
        tempUpButton = findViewById(R.id.tempUpButton);
        tempDownButton = findViewById(R.id.tempDownButton);
        onButton = findViewById(R.id.bBlindUpButton);
        offButton = findViewById(R.id.offButton);
        themoStatButton = findViewById(R.id.thermoMode);
        batteryButton = findViewById(R.id.batteryButton);
        int color = Color.argb(255, 28, 168, 255);
        pbUpButton.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);

        // Every BLE task, POST parameter set and battery read on this screen goes through this
        // wrapper.
        selected_blind = new Blind(selected_dev.getDeviceID(), selected_dev);


        mSharedPreference = PreferenceManager.getDefaultSharedPreferences(this);
        mEdit = mSharedPreference.edit();

        // -404 marks that no room reading has been taken yet.
        roomTemperature = -404;

        initiateSharePreference();

        batteryInfoLayout = findViewById(R.id.batteryInfoPageLayout);
        battery_image = findViewById(R.id.battery_image);
        battery_message = findViewById(R.id.batteryMessage);
    }

    /**
     * In Wi-Fi mode, greys out the temperature, battery and thermostat controls; their click
     * handlers also return early in that mode.
     */
    @Override
    public void onCreateInit() {
        super.onCreateInit();
        if (isOnWifiMode) {
            tempUpButton.setImageResource(R.drawable.ios_up_grey);
            tempDownButton.setImageResource(R.drawable.ios_down_grey);
            batteryButton.setColorFilter(Color.DKGRAY);
            themoStatButton.setColorFilter(Color.DKGRAY);
        }
    }


    /**
     * Hides the battery panel and shows the waiting screen, which stays up until
     * onBleGattServiceDiscovered hides it. It then sets the unit radio buttons from the stored
     * flag, defaulting to Fahrenheit.
     */
    @Override
    public void onResume() {
        super.onResume();
        batteryInfoLayout.setVisibility(View.GONE);
        waitingscreenLayout.setVisibility(View.VISIBLE);

        if(PreferenceHelper.read("Is_Fahrenheit_Mode", true))
            rdbFah.setChecked(true);
        else
            rdbCel.setChecked(true);


    }


    /**
     * Stops the temperature poll only outside Wi-Fi mode, then saves the unit radio choice so
     * onResume and the conversions read it back.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (isOnWifiMode) {
            Log.d(TAG, "via onPause: ");
        } else {
            insideTemperatureHandler.removeCallbacks(runnable_insideT);
        }

            PreferenceHelper.write("Is_Fahrenheit_Mode", rdbFah.isChecked());
    }


    /**
     * Back first closes whichever overlay is open, checked in the order cloud page, battery panel,
     * settings page, and leaves the screen only when none is visible; the OK button of the Wi-Fi
     * alert relies on this.
     */
    @Override
    public void onBackPressed() {

        Log.d(TAG, "onBackPressed: ");
        if (cloudPage.getVisibility() == View.VISIBLE) {
            cloudPage.setVisibility(View.GONE);
            return;
        }
        if(batteryInfoLayout.getVisibility() == View.VISIBLE)
        {
            batteryInfoLayout.setVisibility(View.GONE);
            return;
        }
        if(settingPage.getVisibility() == View.VISIBLE)
        {
            settingPage.setVisibility(View.GONE);
            return;
        }

        super.onBackPressed();
    }


    /**
     * Runs only the superclass discovery handling, without the task scheduling of the override
     * below.
     */
    public void onSuperBleGattSerivceDiscovered()
    {
        super.onBleGattServiceDiscovered();
    }
    /**
     * After discovery, queues a timed sequence: an inside-temperature request now, a battery check
     * at 1 s, the battery display at 6 s and the repeating thermostat poll every timeInterval ms.
     * The display reads getBattery_level 5 s after the check was sent.
     */
    @Override
    public void onBleGattServiceDiscovered() {
        super.onBleGattServiceDiscovered();
        if (bleInstrDoer != null) {
            connectingOperationBle("Task_InsideTempCheck");
            // Calling the completion handler directly runs onConnected, leaving mIsProcessing
            // false and the spinner hidden; the value passed is ignored there.
            onInsideTempTaskComplete(0x55);

            final String taskName = getIntent().getStringExtra("TASK NAME");

            // An intent extra "TASK NAME" equal to "ON" sends the ON task right after the
            // temperature request; any other value is ignored.
            if (taskName != null) {
                if (taskName.equals("ON")) {
                    connectingOperationBle(taskName);
                }
            }
                handler.postDelayed(() -> {
                connectingOperationBle("Task_BattCheck");
                Log.v("BBB", "Battery Checking request sent.");
                }, 1000);

            handler.postDelayed(new Runnable() {
                public void run() {
                    Log.v("BBB", "The battery level is "+selected_blind.getBattery_level());
                    // Levels below 60 switch both the toolbar icon and the battery panel to the
                    // low state; the separate Battery screen uses 75 instead.
                    if(selected_blind.getBattery_level() < 60)
                    {
                        batteryButton.setImageResource(R.drawable.battery_low);
                        battery_image.setImageResource(R.drawable.battery_low);
                        battery_message.setText(battery_replacement_message);
                    }
                    else
                    {
                        batteryButton.setImageResource(R.drawable.battery_good);
                        battery_image.setImageResource(R.drawable.battery_good);
                        battery_message.setText("Battery health is good.");
                    }
                }
            }, 6000);
            // The waiting screen is hidden at once, not after the delayed tasks finish.
            waitingscreenLayout.setVisibility(View.GONE);
            // The poll reads "themoStat" on every run, so toggling the thermostat button takes
            // effect at the next tick; it reschedules itself unconditionally until onPause removes
            // it.
            insideTemperatureHandler.postDelayed(runnable_insideT = new Runnable() {

                @Override
                public void run() {
                    String ThemoStat = mSharedPreference.getString("themoStat", "on");

                    Log.v(TESTING, "the current thermostat status is " + ThemoStat);
                            if (ThemoStat.equals("on")) {
                                checkTemperature();
                                turnOnThermostat();
                            }
                    insideTemperatureHandler.postDelayed(runnable_insideT, timeInterval);


                }
            }, timeInterval);
        } else {
            Log.e(TAG, "onBleGattServiceDiscovered : bleInstrDoer is null in activity of" + selected_blind.getName());
        }
    }


    /**
     * Writes the blind record to the device database only for a level within 0 to 100, then clears
     * the busy state in every case.
     */
    @Override
    public void onBattTaskComplete(int battery_level) {
        if (battery_level >= 0 && battery_level <= 100) {
            deviceDB.open();
            deviceDB.updateDevice(selected_blind);
            deviceDB.close();

        }
        onConnected();
    }


    /**
     * Only clears the busy state; roomTemp is not used here.
     */
    @Override
    public void onInsideTempTaskComplete(int roomTemp) {
        onConnected();
    }


    /**
     * Both outcomes clear the busy state; a failure also shows the BLE warning.
     */
    @Override
    public void onActionCommandsTaskComplete(boolean ok, String command) {
        if (ok) {
            onConnected();
        } else {
            onConnected();
            bleFailureWarning();

        }

    }


    /**
     * Opens the schedules screen with the zone and a new Device built from selected_dev,
     * unregistering the service before leaving this screen.
     */
    public void bTimerButtonOnClick(View view) {

        Intent intent = new Intent(mContext, SchedulesActivity.class);
        intent.putExtra("Zone", zone);
        intent.putExtra("Device", new Device(selected_dev));
        unRegisterService();
        mContext.startActivity(intent);
    }

    /**
     * Opens ThermoPopupActivity for a result with request code 1.
     */
    public void bGeoFenceButtonOnClick(View view) {


            startActivityForResult(new Intent(mContext, ThermoPopupActivity.class), 1);


       }


    /**
     * Sends a command over HTTP: marks the screen busy, builds form parameters from the command
     * and POSTs them to the server URI through the shared Volley queue. Success clears busy and
     * shows the sent-command alert; failure clears busy after a toast.
     */
    public void connectingOperationInternet(final String command) {
        onConnecting(pbUpButton);
        final HashMap<String, String> getParams = selected_blind.commandToPostParas(command);
        Log.d(TAG, "getParams: " + getParams.toString());
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Device.getServerDBUri().toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        onConnected();
                        internetCommandAlert(command);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Reaching this listener clears the busy state; the failure is told by the toast.
                if (error != null) {
                    Toast.makeText(mContext, "Network Operation failed. Please check Internet connection", Toast.LENGTH_SHORT).show();
                    Log.e(TAG, "onErrorResponse: " + error.getMessage());
                }


                Log.e(TAG, "onErrorResponse: volley: " + error.getMessage());
                onConnected();
            }
        }) {
            // Volley sends this map as the form body of the POST.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return getParams;
            }
        };
        //adding our stringrequest to queue
        MyVolley.getInstance(BlindActivity.this).addToRequestQueue(stringRequest);
    }

    /**
     * Confirms a Wi-Fi command; pressing OK runs onBackPressed, which closes an open overlay or
     * leaves the screen.
     */
    private void internetCommandAlert(final String msg) {
        String alertMessage = "\"" + msg + "\"" + " command sent to remote Via Wifi.";
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Wifi command sent");
        builder.setMessage(alertMessage);

        // add a button
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onBackPressed();
            }
        });

        // create and show the alert dialog
        builder.show();
    }

    /**
     * In Wi-Fi mode every BLE task is dropped here, so callers need no mode check of their own;
     * otherwise the task runs through the Blind's async task with this activity's BLE helper and
     * completion listener.
     */
    @Override
    protected void connectingOperationBle(String taskName) {
        if (isOnWifiMode) {
            Log.d(TAG, "connectingOperationBle: wifi mode Ignore Ble Commands");
            return;
        }
        Log.d(TAG, "connectingOperationBle , start do work");
                selected_blind.deviceViewAsyncTask(mContext,
                        bleInstrDoer,
                        bleAsyncTaskCompleteListener,
                        taskName);
    }


    /**
     * Automatic thermostat rule, run from the poll: both temperatures are compared in Fahrenheit
     * with a dead band of DifferenceOfTemperature (2), and the flame change is posted 500 ms
     * later. Example: room 72 and target 69 with the flame on gives 69 < 70, so the flame goes
     * off; target 75 with the flame off gives 75 > 74, so it goes on; targets 71 to 73 change
     * nothing.
     */
    public void turnOnThermostat() {

        // Both views must hold plain integers, because Integer.parseInt throws on anything else.
        roomTemperature = Integer.parseInt(insideTemp.getText().toString());
        int myTargetTemperatue = Integer.parseInt(targetTemp.getText().toString());
        String firestatus = mSharedPreference.getString("fireStatus", "on");

        // In Celsius mode both values are converted and truncated, e.g. 22 °C becomes 71 °F.
        if(!PreferenceHelper.read("Is_Fahrenheit_Mode", true)) {
            roomTemperature = celsiusToFahrenheit(roomTemperature);
            myTargetTemperatue = celsiusToFahrenheit(myTargetTemperatue);
        }

        if (myTargetTemperatue < roomTemperature - DifferenceOfTemperature
                && firestatus.equals("on")) {
            handler.postDelayed(new Runnable() {
                public void run() {

                    turnOffFireFlame();
                    Log.v(TESTING, "turnOnThermostat(): turning off fire");

                }
            }, 500);
        } else if (myTargetTemperatue > roomTemperature + DifferenceOfTemperature
                && firestatus.equals("off")) {
            handler.postDelayed(new Runnable() {
                public void run() {

                    turnOnFireFlame();
                    Log.v(TESTING, "turnOnThermostat():turn on on fire");

                }
            }, 500);
        } else {

            Log.v(TESTING, "Received temp NOT IN RANGE");
        }


    }

    /**
     * Same rule as turnOnThermostat, but it switches the flame at once; the target up and down
     * buttons use it.
     */
    public void turnOnThermostatManual() {

        roomTemperature = Integer.parseInt(insideTemp.getText().toString());
        int myTargetTemperatue = Integer.parseInt(targetTemp.getText().toString());
        String firestatus = mSharedPreference.getString("fireStatus", "on");

        if(!PreferenceHelper.read("Is_Fahrenheit_Mode", true)) {
            roomTemperature = celsiusToFahrenheit(roomTemperature);
            myTargetTemperatue = celsiusToFahrenheit(myTargetTemperatue);
        }

        if (myTargetTemperatue < roomTemperature - DifferenceOfTemperature
                && firestatus.equals("on")) {

                    turnOffFireFlame();
                    Log.v(TESTING, "turnOnThermostat(): turning off fire");


        } else if (myTargetTemperatue > roomTemperature + DifferenceOfTemperature
                && firestatus.equals("off")) {

                    turnOnFireFlame();
                    Log.v(TESTING, "turnOnThermostat():turn on on fire");



        } else {

            Log.v(TESTING, "Received temp NOT IN RANGE");
        }


    }



    /**
     * Clears the busy state after the superclass ends its processing UI.
     */
    @Override
    public void endProcessingUI()
    {
        super.endProcessingUI();
        onConnected();
    }
    /**
     * Entering cloud mode only clears the busy state; the superclass version is not called.
     */
    @Override
    public void cloudUIModeInit()
    {
        onConnected();
    }
    /**
     * Marks the screen busy, so checkTemperature and fireControlCommand skip BLE work and, in BLE
     * mode, the flame methods ignore requests until onConnected runs.
     */
    protected void onConnecting(ProgressBar pbUpButton) {
        mIsProcessing = true;
        upButton.setImageResource(R.drawable.on_button);

    }


    /**
     * Clears the busy flag and hides the spinner; every completion path calls it, on success or
     * failure.
     */
    @Override
    public void onConnected() {
        mIsProcessing = false;
        pbUpButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Raises the target by one, capped at MAX_TEMP, applies the thermostat rule immediately, and
     * stores the thermostat as on with its active look; does nothing in Wi-Fi mode.
     */
    public void tempUpButtionOnClick(View view) {

        if (isOnWifiMode)
            return;

        setTargetTemperatureUp();
        turnOnThermostatManual();
        themoStatButton.setImageResource(R.drawable.themo_blue);
        tempUpButton.setImageResource(R.drawable.ios_up);
        tempDownButton.setImageResource(R.drawable.ios_down);
        targetTemp.setTextColor(getResources().getColor(R.color.thermostatModeCool));
        mEdit.putString("themoStat", "on");
        mEdit.commit();
    }

    /**
     * Mirror of tempUpButtionOnClick: lowers the target by one, down to RESET_TEMP.
     */
    public void tempDownButtionOnClick(View view) {
        if (isOnWifiMode)
            return;

        setTargetTemperatureDown();
        turnOnThermostatManual();
        themoStatButton.setImageResource(R.drawable.themo_blue);
        tempUpButton.setImageResource(R.drawable.ios_up);
        tempDownButton.setImageResource(R.drawable.ios_down);
        targetTemp.setTextColor(getResources().getColor(R.color.thermostatModeCool));
        mEdit.putString("themoStat", "on");
        mEdit.commit();

    }

    /**
     * Takes a Celsius reading, converts it to Fahrenheit when that mode is on, and rounds up for
     * display: 21.2 °C shows as 71 (70.16 rounded up), or as 22 in Celsius mode. It writes to the
     * static view, so an instance's onCreate must have run first.
     */
    public static void setInsideTemp(float temp) {
        double display_temp = temp;

        if(PreferenceHelper.read("Is_Fahrenheit_Mode", true)) {
            display_temp = display_temp * 1.8 + 32.0;
        }
        insideTemp.setText(String.valueOf((int) Math.ceil(display_temp)));
        System.out.println("SSS inside temperature is " + insideTemp.getText());

    }

    /**
     * Adds one unless the target is already at MAX_TEMP (99 stays 99), then saves the new value as
     * "targetTemperature", which initiateSharePreference reads on the next creation.
     */
    public void setTargetTemperatureUp() {
        int temp = Integer.parseInt(targetTemp.getText().toString().trim());

        String targetTemperatureUp = String.valueOf(temp < MAX_TEMP ? temp + 1 : MAX_TEMP);
        targetTemp.setText(targetTemperatureUp);

        mEdit.putString("targetTemperature", targetTemperatureUp);
        mEdit.commit();


    }

    /**
     * Subtracts one only above RESET_TEMP, so 46 stays 46 and any lower value is raised to 46.
     */
    public void setTargetTemperatureDown() {

        int temp = Integer.parseInt(targetTemp.getText().toString().trim());

        String targetTemperatureDown = String.valueOf(temp > RESET_TEMP ? temp - 1 : RESET_TEMP);
        targetTemp.setText(targetTemperatureDown);

        mEdit.putString("targetTemperature", targetTemperatureDown);
        mEdit.commit();


    }

    /**
     * Loads the stored target and reconciles its unit. "isFahrenheitMode" in SharedPreferences
     * records the unit of the stored target, while PreferenceHelper's "Is_Fahrenheit_Mode" is the
     * unit to show. When they differ, the target is converted, shown and saved together with the
     * new unit, e.g. a stored 24 °C becomes 75 °F.
     */
    public void initiateSharePreference() {

        boolean isFahrenheitMode = mSharedPreference.getBoolean("isFahrenheitMode", true);
        if(PreferenceHelper.read("Is_Fahrenheit_Mode",true))
        {
            if (isFahrenheitMode) {

                String myTargetTemperature = mSharedPreference.getString("targetTemperature", "75");
                targetTemp.setText(myTargetTemperature);

            } else {

                String targetTemperaturetheTransformed = String.valueOf(celsiusToFahrenheit(Integer.parseInt(mSharedPreference.getString("targetTemperature", "24"))));
                targetTemp.setText(targetTemperaturetheTransformed);
                mEdit.putString("targetTemperature", targetTemperaturetheTransformed);
                mEdit.putBoolean("isFahrenheitMode", PreferenceHelper.read("Is_Fahrenheit_Mode",true));
                mEdit.commit();
            }

        }
        else
        {
            // Example: a stored 75 °F becomes 23 °C, because fahrenheitToCelsius truncates 23.9.
            if (isFahrenheitMode) {

                String targetTemperatureTheTransformed = String.valueOf(fahrenheitToCelsius(Integer.parseInt(mSharedPreference.getString("targetTemperature", "75"))));
                targetTemp.setText(targetTemperatureTheTransformed);
                mEdit.putBoolean("isFahrenheitMode", PreferenceHelper.read("Is_Fahrenheit_Mode",true));
                mEdit.putString("targetTemperature", targetTemperatureTheTransformed);
                mEdit.commit();

            } else {

                String myTargetTemperature = mSharedPreference.getString("targetTemperature", "24");
                targetTemp.setText(myTargetTemperature);

            }

        }



        // Each creation resets the thermostat and flame flags to off before they are read back
        // below, so the screen opens with greyed controls and the flame video hidden.
        mEdit.putString("themoStat", "off");
        mEdit.putString("fireStatus", "off");
        mEdit.commit();

        String firestatus = mSharedPreference.getString("fireStatus", "on");
        String themostat = mSharedPreference.getString("themoStat", "on");
        if (themostat.equals("on")) {

            themoStatButton.setImageResource(R.drawable.themo_blue);
            tempUpButton.setImageResource(R.drawable.ios_up);
            tempDownButton.setImageResource(R.drawable.ios_down);
            targetTemp.setTextColor(getResources().getColor(R.color.thermostatModeCool));

        } else {

            themoStatButton.setImageResource(R.drawable.themo_grey);
            tempUpButton.setImageResource(R.drawable.ios_up_grey);
            tempDownButton.setImageResource(R.drawable.ios_down_grey);
            targetTemp.setTextColor(getResources().getColor(R.color.thermostatModeOff));
        }
        if (firestatus.equals("on")) {
            videoview.setVisibility(View.VISIBLE);
            videoview.start();
        } else {
            videoview.setVisibility(View.GONE);
        }


    }

    public void toastOnScreen(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();

    }


    /**
     * The on and off buttons switch the flame directly, without the thermostat rule.
     */
    public void onButtonOnClick(View view) {

        Log.v(TESTING, "on button click!");
        turnOnFireFlame();

    }


    public void offButtonOnClick(View view) {
        Log.v(TESTING, "offButtonOnClick: ");
        turnOffFireFlame();
    }

    /**
     * Toggles the stored "themoStat" flag that the poll reads, with a matching icon and colour;
     * any value other than on or off only shows an error toast.
     */
    public void themoStatButtonOnClick(View view) {

        if (isOnWifiMode)
            return;

        String themostat = mSharedPreference.getString("themoStat", "on");
        if (themostat.equals("on")) {
            themoStatButton.setImageResource(R.drawable.themo_grey);
            tempUpButton.setImageResource(R.drawable.ios_up_grey);
            tempDownButton.setImageResource(R.drawable.ios_down_grey);
            targetTemp.setTextColor(getResources().getColor(R.color.thermostatModeOff));
            mEdit.putString("themoStat", "off");
            mEdit.commit();
            Log.v(TESTING, "off command sent : thermostat =" + mSharedPreference.getString("themoStat", "on"));


        } else if (themostat.equals("off")) {
            themoStatButton.setImageResource(R.drawable.themo_blue);
            tempUpButton.setImageResource(R.drawable.ios_up);
            tempDownButton.setImageResource(R.drawable.ios_down);
            targetTemp.setTextColor(getResources().getColor(R.color.thermostatModeCool));
            mEdit.putString("themoStat", "on");
            mEdit.commit();
            Log.v(TESTING, "on command sent : thermostat =" + mSharedPreference.getString("themoStat", "on"));


        } else {
            toastOnScreen("Something wrong with shared preference!");
        }


    }


    public void turnOffFireFlame() {
        // A change that fireControlCommand would drop (BLE link busy) leaves the shown and stored
        // status as it is, so they keep matching the device.
        if (TELE_MOD_CURNT == TELE_MOD_BLUETOOTH && mIsProcessing) return;

        // Hides the flame video and sends the command, then saves the new status that the
        // thermostat rule compares against.
        videoview.setVisibility(View.GONE);
        fireControlCommand();
        mEdit.putString("fireStatus", "off");
        mEdit.commit();


    }

    public void turnOnFireFlame() {
        if (TELE_MOD_CURNT == TELE_MOD_BLUETOOTH && mIsProcessing) return;

        // Same busy guard as turnOffFireFlame; it starts and shows the flame video before sending
        // the command.
        videoview.start();
        videoview.setVisibility(View.VISIBLE);
        fireControlCommand();
        mEdit.putString("fireStatus", "on");
        mEdit.commit();


    }


    /**
     * Sends the same "ON" command whether the flame is being turned on or off. Over BLE it needs a
     * live connection and a clear busy flag, and it marks the screen busy before sending; in Wi-Fi
     * mode it publishes through ioTHandler; in any other state nothing is sent.
     */
    public void fireControlCommand() {
        Log.v(TESTING, "FIRE!");


            // mode 1: BLE
            if (TELE_MOD_CURNT == TELE_MOD_BLUETOOTH) {
                if (getmIsConnected())
                    if (!mIsProcessing) {
                        onConnecting(pbUpButton);
                        connectingOperationBle("ON");
                    }
            } else if (isOnWifiMode) {
                ioTHandler.publish("ON");
            }


    }

    /**
     * Requests an inside-temperature reading over BLE only when connected and not busy, and marks
     * the screen busy first, so overlapping polls are skipped until a completion handler clears
     * it.
     */
    public void checkTemperature() {
        //if new operation is already started ignore
        if (TELE_MOD_CURNT == TELE_MOD_BLUETOOTH) {
            if (getmIsConnected() && !mIsProcessing) {
                onConnecting(pbUpButton);

                connectingOperationBle("Task_InsideTempCheck");
            }
        }
    }

    /**
     * Shows the battery panel, whose image and text are set by the 6 s task after discovery; back
     * or cancel hides it.
     */
    public void batteryButtonOnClick(View view) {
        if (isOnWifiMode)
            return;

        batteryInfoLayout.setVisibility(View.VISIBLE);
    }

    public void cancelInBatteryInfoButtonOnClick(View view) {
        batteryInfoLayout.setVisibility(View.GONE);
    }


    /**
     * Truncates toward zero: 24 gives 75 (75.2) and 22 gives 71 (71.6).
     */
    public int celsiusToFahrenheit(int temp)
    {
        return (int)(temp * 1.8 + 32.0);
    }


    /**
     * Truncates toward zero: 75 gives 23 (23.9) and 32 gives 0.
     */
    public int fahrenheitToCelsius(int temp)
    {
        return (int)((temp - 32) * (5.0 / 9));
    }



}
