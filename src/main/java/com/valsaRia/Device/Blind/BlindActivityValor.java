/*
 * Drives a fireplace-style device screen. Its buttons send ON, OFF, UP, DOWN and STOP commands
 * either over Bluetooth through connectingOperationBle or, in Wi-Fi mode, through an ioTHandler
 * publish or a Volley POST. Each power press changes the flame image, button images and video at
 * once and blocks touch behind a countdown overlay. On Bluetooth it later calls checkingStatus,
 * which sends FIRE_STATUS and redraws the UI from the static firevalue two seconds after that.
 * onConnecting and onConnected set and clear mIsProcessing around each operation, and the
 * Bluetooth handlers check that flag before sending. The isFireOn flag turns a power press that
 * matches the current state into a no-op.
 */
package com.valsaRia.Device.Blind;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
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
import com.valsaRia.Zone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Uses shared members of DeviceScreenActivity, such as selected_dev, deviceDB, videoview,
 * ioTHandler and the telemetry mode values.
 */
public class BlindActivityValor extends DeviceScreenActivity {
    private final String TAG = this.getClass().getSimpleName();
    private Context mContext = this;
    private static final String OFF = "OFF";
    private static final String ON = "ON";
    private static final String UP = "UP";
    private static final String DOWN = "DOWN";
    private static final String STOP = "STOP";
    TextView outsideTemp, thermoCouple, waitingscreenTextView;
    /**
     * Static so the static setInsideTemp can write to it, which means it holds the view of
     * whichever instance last ran onCreate.
     */
    static TextView insideTemp;
    ImageButton upButton, downButton, stopButton, onButton, offButton;
    /**
     * Built in onCreate from selected_dev. Every Bluetooth and HTTP command in this class goes
     * through this object.
     */
    BlindValor selected_blind;
    LinearLayout waitingLayoutMRT;
    ProgressBar pbStopButton, pbOnButton, pbOffButton;
    private List<Device> devicess = new ArrayList<Device>();
    Zone zone;
    /**
     * Holds the delayed UP and DOWN resends. removeCallbacksAndMessages(null) on it cancels every
     * pending resend at once, in either direction.
     */
    Handler handler = new Handler();
    Handler handlerOnOff = new Handler();
    @Override
    protected void onCreateHelper() {
        // The view IDs looked up in onCreate must exist in this layout.
        setContentView(R.layout.activity_blind_valor);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView logoImageView = findViewById(R.id.screenLogoId);
        waitingscreenTextView = (TextView) findViewById(R.id.waitingscreenTextView);
        waitingLayoutMRT = (LinearLayout) findViewById(R.id.waitingscreenLayout_mrt);
        outsideTemp = (TextView) findViewById(R.id.outsideTemp);
        TextView outsideTempLabel = (TextView) findViewById(R.id.outsideTempLabel);
        TextView timerLabel = (TextView) findViewById(R.id.timerLabel);
        TextView geofenceLabel = (TextView) findViewById(R.id.geofenceLabel);
        TextView settingLabel = (TextView) findViewById(R.id.settingLabel);
        insideTemp = (TextView) findViewById(R.id.insideTempTextView);
        // ImageView.setAlpha(int) takes a value from 0 to 255, so 100 makes the logo about 39
        // percent opaque.
        logoImageView.setAlpha(100);

        Typeface roboto = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-Regular.ttf");
        tvTitle.setTypeface(roboto);
        timerLabel.setTypeface(roboto);
        outsideTemp.setTypeface(roboto);
        settingLabel.setTypeface(roboto);
        outsideTempLabel.setTypeface(roboto);


        upButton = (ImageButton) findViewById(R.id.bBlindUpButton);
        stopButton = (ImageButton) findViewById(R.id.bBlindStopButton);
        downButton = (ImageButton) findViewById(R.id.bBlindDownButton);
        onButton = (ImageButton) findViewById(R.id.bPowerButtonOn);
        offButton = (ImageButton) findViewById(R.id.bPowerButtonOff);
        pbStopButton = (ProgressBar) findViewById(R.id.pbStopButton);
        pbOnButton = (ProgressBar) findViewById(R.id.pbPowerButtonOn);
        pbOffButton = (ProgressBar) findViewById(R.id.pbPowerButtonOff);

        //change elepsing color
        int color = Color.argb(255,28,168,255);
        // Tints the three spinners an opaque blue. SRC_IN colors only the drawable's existing
        // pixels.
        pbStopButton.getIndeterminateDrawable().setColorFilter(
                color, android.graphics.PorterDuff.Mode.SRC_IN);
        pbOnButton.getIndeterminateDrawable().setColorFilter(
                color, android.graphics.PorterDuff.Mode.SRC_IN);
        pbOffButton.getIndeterminateDrawable().setColorFilter(
                color, android.graphics.PorterDuff.Mode.SRC_IN);


        // Created before any command can be sent, since every connectingOperation method reads
        // selected_blind.
        selected_blind = new BlindValor(selected_dev.getDeviceID(), selected_dev);

        Intent intent = getIntent();
        // The starting Intent must carry a serialized Zone under the key "Zone", because its ID is
        // read straight away.
        zone = (Zone) intent.getSerializableExtra("Zone");
        // The database is opened only for this single zone query and closed right after it.
        deviceDB.open();
        Log.d("test", String.valueOf(zone.getZoneID()));
        devicess = deviceDB.getAllDevicesByZone(zone.getZoneID());
        deviceDB.close();

        // Wi-Fi mode clears the processing flag and hides the stop button at once. Bluetooth mode
        // stays in the processing state until the GATT discovery callback runs its checks.
        if (TELE_MOD_CURNT == TELE_MOD_WIFI) {
            cloudUIModeInit();
        } else if (TELE_MOD_CURNT == TELE_MOD_BLUETOOTH) {
            onConnecting();
        }

        thermoCouple = (TextView) findViewById(R.id.thermoCoupleTextView);
        Switch switch_thermocouple = (Switch) findViewById(R.id.switch_thermocouple);
        // When switched on, it shows the value firevalue had at the moment of the toggle, for
        // example 2.5 as "2.5". The text is not refreshed while the switch stays on.
        switch_thermocouple.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                thermoCouple.setText(firevalue+"");
            } else {
                thermoCouple.setText("Show Thermocouple");
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request code 1, the returned color name picks the stop button icon. An unknown name
        // or a missing extra leaves the icon unchanged.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                String thermoStateBtnClickStatus = data.getStringExtra("thermoStateBtnClickStatus");
                if (thermoStateBtnClickStatus != null) {
                    if (thermoStateBtnClickStatus.equals("blue")) {
                        stopButton.setImageResource(R.drawable.blue_thermo_icon);
                    } else if (thermoStateBtnClickStatus.equals("orange")) {
                        stopButton.setImageResource(R.drawable.orange_thermo_icon);
                    } else if (thermoStateBtnClickStatus.equals("green")) {
                        stopButton.setImageResource(R.drawable.green_thermo_icon);
                    } else if (thermoStateBtnClickStatus.equals("red")) {
                        stopButton.setImageResource(R.drawable.red_thermo_icon);
                    }
                }
            }
        }
    }
    /**
     * Has no assignment in this class beyond its start value of 0. checkingStatus treats 2 or more
     * as on and 1.5 or less as off.
     */
    public static float firevalue = 0;
    /**
     * Set ahead of any device reply by the power buttons and corrected by checkingStatus. It makes
     * a repeated press in the same state do nothing.
     */
    private boolean isFireOn=false;
    /**
     * In Bluetooth mode the press does nothing unless the device is connected and idle. Otherwise
     * the UI switches to on before the device answers, touch is blocked for 40 seconds, and after
     * 30 seconds checkingStatus queries the device and may revert the UI. Wi-Fi mode publishes
     * through ioTHandler and runs the same countdown but schedules no status check.
     */
    public void bPowerButtonOnClick(View view) {
        if(isFireOn){
            System.out.println("SSS Fire is already on. Ignore the click");
            return;
        }
        Log.d(TAG, "bPowerButtonOnClick : start fading effect");
        if (TELE_MOD_CURNT == TELE_MOD_BLUETOOTH) {
            Log.d(TAG, "bPowerButtonOnClick : mIsConnected: " + getmIsConnected() + "; mIsProcessing: " + mIsProcessing);
            if (getmIsConnected() && !mIsProcessing) {
                System.out.println("fire value2=" + firevalue);
                // update UI for Valor
                stopButton.setImageResource(R.drawable.flame_blue_valor);
                onButton.setImageResource(R.drawable.on_button_valor);
                offButton.setImageResource(R.drawable.off_button_grey_valor);
                videoview.start();
                videoview.setVisibility(View.VISIBLE);
                isFireOn=true;
                // send command
                onConnecting();
                connectingOperationBle(ON);
                // Ticks every second for 40 seconds. FLAG_NOT_TOUCHABLE is set again on each tick
                // and cleared only in onFinish. With 12500 ms left the text shows 12 seconds,
                // because the integer division truncates.
                new CountDownTimer(40000, 1000) {
                    public void onTick(long millisUntilFinished) {
                        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        waitingLayoutMRT.setVisibility(View.VISIBLE);
                        waitingscreenTextView.setText("Ignition sequence enabled.. please wait " + millisUntilFinished / 1000 + " seconds");
                    }

                    public void onFinish() {
                        waitingLayoutMRT.setVisibility(View.GONE);
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    }
                }.start();
                // Fires 10 seconds before the countdown ends, so the status query and its UI
                // update happen while the overlay still blocks touch.
                new Handler().postDelayed(() -> {
                    checkingStatus();
                }, 30000);
            }
        } else if (isOnWifiMode) {
            // update UI for Valor
            stopButton.setImageResource(R.drawable.flame_blue_valor);
            onButton.setImageResource(R.drawable.on_button_valor);
            offButton.setImageResource(R.drawable.off_button_grey_valor);
            videoview.start();
            videoview.setVisibility(View.VISIBLE);
            isFireOn=true;
            // send command
            ioTHandler.publish(ON);
            new CountDownTimer(40000, 1000) {
                public void onTick(long millisUntilFinished) {
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    waitingLayoutMRT.setVisibility(View.VISIBLE);
                    waitingscreenTextView.setText("Ignition sequence enabled.. please wait " + millisUntilFinished / 1000 + " seconds");
                }

                public void onFinish() {
                    waitingLayoutMRT.setVisibility(View.GONE);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                }
            }.start();
        }
    }

    /**
     * Follows the power-on path but with a 60 second lock and a status check at 50 seconds. On
     * Bluetooth it first cancels any pending UP or DOWN resend and sends that direction once more
     * before OFF.
     */
    public void bPowerButtonOffClick(View view) {
        if(!isFireOn){
            System.out.println("SSS Fire is already off. Ignore the click");
            return;
        }
        Log.d(TAG, "bPowerButtonOffClick : start fading effect");
        if (TELE_MOD_CURNT == TELE_MOD_BLUETOOTH) {
            Log.d(TAG, "bPowerButtonOffClick : mIsConnected: " + getmIsConnected() + "; mIsProcessing: " + mIsProcessing);
            if (getmIsConnected() && !mIsProcessing) {
                onConnecting();
                // Reads the static BlindValor fields attempt_id and attempt_id_up. Because
                // attempt_id is checked first, only DOWN is sent when both equal 1.
                if (BlindValor.attempt_id == 1) {
                    handler.removeCallbacksAndMessages(null);
                    connectingOperationBle(DOWN);
                } else if (BlindValor.attempt_id_up == 1) {
                    handler.removeCallbacksAndMessages(null);
                    connectingOperationBle(UP);
                }
                // update UI for Valor
                stopButton.setImageResource(R.drawable.flame_grey_valor);
                // The on and off images swap places, so the off button now shows the active image.
                onButton.setImageResource(R.drawable.off_button_grey_valor);
                offButton.setImageResource(R.drawable.on_button_valor);
                videoview.setVisibility(View.GONE);
                isFireOn=false;
                // send command
                connectingOperationBle(OFF);
                new CountDownTimer(60000, 1000) {
                    public void onTick(long millisUntilFinished) {
                        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        waitingLayoutMRT.setVisibility(View.VISIBLE);
                        waitingscreenTextView.setText("Fireplace is shutting down...please wait " + millisUntilFinished / 1000 + " seconds");
                    }

                    public void onFinish() {
                        waitingLayoutMRT.setVisibility(View.GONE);
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    }
                }.start();
                // Runs 10 seconds before the 60 second overlay ends.
                new Handler().postDelayed(() -> {
                    checkingStatus();
                }, 50000);
            }
        } else if (isOnWifiMode) {
            // update UI for Valor
            stopButton.setImageResource(R.drawable.flame_grey_valor);
            onButton.setImageResource(R.drawable.off_button_grey_valor);
            offButton.setImageResource(R.drawable.on_button_valor);
            videoview.setVisibility(View.GONE);
            isFireOn=false;
            // send command
            ioTHandler.publish(OFF);
            new CountDownTimer(60000, 1000) {
                public void onTick(long millisUntilFinished) {
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    waitingLayoutMRT.setVisibility(View.VISIBLE);
                    waitingscreenTextView.setText("Fireplace is shutting down...please wait " + millisUntilFinished / 1000 + " seconds");
                }

                public void onFinish() {
                    waitingLayoutMRT.setVisibility(View.GONE);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                }
            }.start();
        }
    }

    /**
     * Each press sends UP once. If BlindValor.attempt_id_up reads 1 right after that send, one
     * more UP is posted 10 seconds later. If it reads 0, every pending post on handler is
     * cancelled, including DOWN resends.
     */
    public void bBlindUpButtonOnClick(View view) {
        Log.d(TAG, "bBlindUpButtonOnClick : start fading effect");
        if (TELE_MOD_CURNT == TELE_MOD_BLUETOOTH) {
            Log.d(TAG, "bBlindUpButtonOnClick : mIsConnected: " + getmIsConnected() + "; mIsProcessing: " + mIsProcessing);
            if (getmIsConnected() && !mIsProcessing) {
                connectingOperationBle(UP);
                if (BlindValor.attempt_id_up == 1) {
                    handler.postDelayed(() -> connectingOperationBle(UP), 10000);
                } else if (BlindValor.attempt_id_up == 0) {
                    handler.removeCallbacksAndMessages(null);
                }
            }
        } else if (TELE_MOD_CURNT == TELE_MOD_WIFI) {
            // Wi-Fi mode posts over HTTP using BlindValor's own UP constant, not this class's
            // string.
            connectingOperationInternet(BlindValor.UP);
        }
    }

    /**
     * Works like the up button but with DOWN and attempt_id, and without logging. A value of 1
     * posts one extra DOWN after 10 seconds.
     */
    public void bBlindDownButtonOnClick(View view) {
        if (TELE_MOD_CURNT == TELE_MOD_BLUETOOTH) {
            if (getmIsConnected() && !mIsProcessing) {
                connectingOperationBle(DOWN);
                if (BlindValor.attempt_id == 1) {
                    handler.postDelayed(() -> connectingOperationBle(DOWN), 10000);
                } else if (BlindValor.attempt_id == 0) {
                    handler.removeCallbacksAndMessages(null);
                }
            }
        } else if (TELE_MOD_CURNT == TELE_MOD_WIFI) {
            connectingOperationInternet(BlindValor.DOWN);
        }
    }

    /**
     * Acts only in Bluetooth mode; in Wi-Fi mode cloudUIModeInit has already hidden this button.
     */
    public void bBlindStopButtonOnClick(View view) {
        if (TELE_MOD_CURNT == TELE_MOD_BLUETOOTH) {
            if (getmIsConnected() && !mIsProcessing) {
                onConnecting();
                connectingOperationBle(STOP);
            }
        }
    }

    @Override
    public void onBleGattServiceDiscovered() {
        super.onBleGattServiceDiscovered();
        // Right after discovery it queues an inside-temperature task and a fire status check. It
        // then calls onInsideTempTaskComplete(85) directly, which only runs onConnected, so the
        // processing flag is cleared without waiting for a device reply.
        if (bleInstrDoer != null) {
            Log.v("BBB", "BLE DISCOVERED IN valor");
            connectingOperationBle("Task_InsideTempCheck");
            checkingStatus();
            onInsideTempTaskComplete(85);
        }else {
            Log.e(TAG, "onBleGattServiceDiscovered : bleInstrDoer is null in activity of" + selected_blind.getName());
        }
        // Hides the waiting screen that onResume shows, whether or not bleInstrDoer exists.
        waitingscreenLayout.setVisibility(View.GONE);
    }

    @Override
    public void onBleGattDataReceived(String data) {
        // Adds only a log line after the superclass handling.
        super.onBleGattDataReceived(data);
        System.out.println("SSS Data>"+data);
    }
    /**
     * Sends FIRE_STATUS and reads firevalue 2 seconds later, so firevalue must be updated within
     * that window or the old value is used. For example, 2.4 sets the on UI, 1.2 sets the off UI,
     * and 1.8 falls between the thresholds and changes nothing.
     */
    public void checkingStatus(){
        connectingOperationBle("FIRE_STATUS");
        new Handler().postDelayed(() -> {
            System.out.println("SSS fire value2=" + firevalue);
            if(firevalue>=2){
                stopButton.setImageResource(R.drawable.flame_blue_valor);
                onButton.setImageResource(R.drawable.on_button_valor);
                offButton.setImageResource(R.drawable.off_button_grey_valor);
                videoview.start();
                videoview.setVisibility(View.VISIBLE);
                isFireOn=true;
            }else if(firevalue <=1.5){
                isFireOn=false;
                stopButton.setImageResource(R.drawable.flame_grey_valor);
                onButton.setImageResource(R.drawable.off_button_grey_valor);
                offButton.setImageResource(R.drawable.on_button_valor);
                videoview.setVisibility(View.GONE);
            }
        },2000);
    }

    @Override
    public void onBattTaskComplete(int batt) {
        // An out-of-range battery value skips the database write, but onConnected runs either way.
        if (batt >= 0 && batt <= 100) {
            deviceDB.open();
            deviceDB.updateDevice(selected_blind);
            deviceDB.close();
        }
        onConnected();
    }

    @Override
    public void onInsideTempTaskComplete(int temp) {
        // The temperature value is not used; completion only ends the processing state.
        onConnected();
    }

    @Override
    public void onActionCommandsTaskComplete(boolean isFinished, String errorResult) {
        // Both outcomes end processing, and only a failure also shows the BLE warning. errorResult
        // is not read.
        if (isFinished) {
            onConnected();
        } else {
            onConnected();
            bleFailureWarning();
        }
    }

    /**
     * Builds POST form fields from the command through the blind and sends them to
     * Device.getServerDBUri() through the shared Volley queue. On success it shows a dialog that
     * closes the screen, and both success and error call onConnected.
     */
    public void connectingOperationInternet(final String command) {
        final HashMap postParas = selected_blind.commandToPostParas(command);
        Log.d(TAG, "getParams: " + postParas.toString());
        StringRequest postRequest = new StringRequest(Request.Method.POST, Device.getServerDBUri().toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        onConnected();
                        internetCommandAlert(command);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // error
                        if (error != null) {
                            Toast.makeText(mContext, "Network Operation failed. Please check Internet connection", Toast.LENGTH_SHORT).show();
                            Log.e(TAG, "onErrorResponse: " + error.getMessage());
                        }
                        Log.e(TAG, "onErrorResponse: volley: " + error.getMessage());
                        onConnected();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley calls this when it encodes the body. The map was captured when the
                // request was built, so it holds the fields for this command.
                return postParas;
            }
        };
        MyVolley.getInstance(this).addToRequestQueue(postRequest);
    }

    /**
     * For command UP the message reads "UP" command sent to remote Via Wifi. Pressing Ok runs
     * onBackPressed, so the screen closes after each successful Wi-Fi command.
     */
    private void internetCommandAlert(String command) {
        String message = "\"" + command + "\" command sent to remote Via Wifi.";

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Wifi command sent");
        builder.setMessage(message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onBackPressed();
            }
        });
        builder.show();
    }

    @Override
    protected void connectingOperationBle(String command) {
        // Lets the button handlers and checkingStatus call this in any mode. In Wi-Fi mode every
        // BLE command, FIRE_STATUS included, is dropped.
        if (isOnWifiMode) {
            Log.d(TAG, "connectingOperationBle: wifi mode Ignore Ble Commands");
            return;
        }
        Log.d(TAG, "connectingOperationBle , start do work");
        // Runs the command asynchronously with bleInstrDoer and delivers the result to
        // bleAsyncTaskCompleteListener.
        selected_blind.deviceViewAsyncTask(mContext, bleInstrDoer, bleAsyncTaskCompleteListener,
                command);

    }

    @Override
    public void startProcessingUI() {
        super.startProcessingUI();
        onConnecting();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shown on every resume. In this class it is hidden only in onBleGattServiceDiscovered.
        waitingscreenLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void endProcessingUI() {
        super.endProcessingUI();
        onConnected();
    }

    @Override
    public void cloudUIModeInit() {
        // Clears the processing flag and hides the stop button. INVISIBLE keeps the button's
        // layout space.
        onConnected();
        stopButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Marks work in progress so the Bluetooth handlers ignore presses, and tints the up and down
     * arrows. onConnected clears the flag but does not restore these images.
     */
    private void onConnecting() {
        mIsProcessing = true;
        upButton.setImageResource(R.drawable.ic_blind_up_blue_valor);
        downButton.setImageResource(R.drawable.ic_blind_down_blue_valor);
    }

    @Override
    protected void onConnected() {
        // Ends processing, hides all three spinners, and then turns Wi-Fi on through WifiManager
        // every time it runs.
        mIsProcessing = false;
        pbStopButton.setVisibility(View.INVISIBLE);
        pbOnButton.setVisibility(View.INVISIBLE);
        pbOffButton.setVisibility(View.INVISIBLE);
        WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
    }

    /**
     * Converts the input from Celsius to Fahrenheit when the preference is on (it defaults to on),
     * then rounds up. For example, 21.3 becomes 70.34 and is shown as 71, and with the preference
     * off it is shown as 22. insideTemp must already have been set by onCreate.
     */
    public static void setInsideTemp(float temp) {
        double localtemp = temp;
        if (PreferenceHelper.read("Is_Fahrenheit_Mode", true).booleanValue()){
            localtemp = localtemp * 1.80000 + 32.00000;
        }
        insideTemp.setText(String.valueOf((int) Math.ceil(localtemp)));
    }
}
