/*
 * Drives the control screen for a BlindWB2 device over Bluetooth LE, or over an IoT handler when
 * the inherited Wi-Fi mode flag is set. onCreate binds the views, wraps the selected device in a
 * BlindWB2 and loads the zone's devices from the database. onResume shows a waiting overlay until
 * the GATT service is found, which starts an inside-temperature task. Button handlers set
 * mIsProcessing and send a command through connectingOperationBle, and the completion callbacks
 * clear it through onConnected. Readouts received from the device set the power and light button
 * tints.
 */
package com.valsaRia.Device.Blind;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.PreferenceHelper;
import com.valsaRia.Device.Device;
import com.valsaRia.R;
import com.valsaRia.Schedule.SchedulesActivity;
import com.valsaRia.Zone;

import java.util.ArrayList;
import java.util.List;

public class BlindActivityWB2 extends DeviceScreenActivity {


    private final String TAG = "SSS" + getClass().getSimpleName();
    Zone zone;
    ImageButton upButton;
    ImageButton onButton;
    ImageButton offButton;
    ProgressBar pbUpButton;
    /**
     * Static so the static setInsideTemp can reach it; it holds whichever view the most recent
     * onCreate bound.
     */
    static TextView insideTemp;
    private TextView outsideTemp;
    ImageButton lightButton;
    private LinearLayout waitingscreenLayout;
    BlindWB2 selected_blind;
    private static final String UP = "UP";
    private static final String DOWN = "DOWN";
    private static final String STOP = "STOP";
    private Context mContext = this;
    private List<Device> devicess = new ArrayList<>();
    /**
     * Power and light state decoded from the last recognised readout in onBleGattDataReceived;
     * they feed setButtonColor.
     */
    private boolean isPowerOn=false;
    private boolean isLightOn=false;
    /**
     * Counts onCreate and onResume calls on this instance: a fresh launch reaches 2 at its first
     * onResume.
     */
    private int progressIndex=0;


    @Override
    protected void onCreateHelper() {
        setContentView(R.layout.activity_blind_wb2);
    }

    @Override
    public void onBleGattServiceDiscovered() {
        super.onBleGattServiceDiscovered();
        if (bleInstrDoer != null) {
            connectingOperationBle(Blind.Task_InsideTempCheck);
            waitingscreenLayout.setVisibility(View.GONE);
        } else {
            Log.e(TAG, "onBleGattServiceDiscovered : bleInstrDoer is null in activity of" + selected_blind.getName());
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // First increment; onResume adds the second, so a normal create-then-resume gives 2.
        progressIndex++;

        ImageView logo = (ImageView) findViewById(R.id.screenLogoId);
        tvTitle = (TextView) findViewById(R.id.blind_title);
        TextView outsideTempLabel = (TextView) findViewById(R.id.outsideTempLabel);
        TextView timerLabel = (TextView) findViewById(R.id.timerLabel);
        TextView geofenceLabel = (TextView) findViewById(R.id.geofenceLabel);
        TextView settingLabel = (TextView) findViewById(R.id.settingLabel);
        insideTemp = (TextView) findViewById(R.id.insideTemp);

        logo.setAlpha(100);
        final Typeface type = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-Regular.ttf");

        tvTitle.setTypeface(type);
        timerLabel.setTypeface(type);
        geofenceLabel.setTypeface(type);
        settingLabel.setTypeface(type);

        outsideTemp = (TextView) findViewById(R.id.outsideTemp);
        outsideTemp.setTypeface(type);
        settingLabel.setTypeface(type);
        outsideTempLabel.setTypeface(type);
        lightButton = (ImageButton) findViewById(R.id.lightButton);
        waitingscreenLayout = findViewById(R.id.waitingscreenLayout);
        tvTitle.setText(selected_dev.getDescription());
        upButton = (ImageButton) findViewById(R.id.bBlindUpButton);
        pbUpButton = (ProgressBar) findViewById(R.id.pbUpButton);
        onButton = (ImageButton) findViewById(R.id.bBlindOnButton);
        offButton = (ImageButton) findViewById(R.id.bBlindOffButton);

        int color = Color.argb(255, 28, 168, 255);
        // Tints the indeterminate spinner blue (alpha 255, RGB 28, 168, 255) using SRC_IN, so only
        // the drawn pixels take the colour.
        pbUpButton.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);

        selected_blind = new BlindWB2(selected_dev.getDeviceID(), selected_dev);
        // The launching intent must carry a Zone under "Zone", or getZoneID below throws on null.
        zone = (Zone) getIntent().getSerializableExtra("Zone");
        deviceDB.open();
        Log.d("test", "" + zone.getZoneID());
        devicess = deviceDB.getAllDevicesByZone(zone.getZoneID());
        deviceDB.close();

    }

    @Override
    protected void onResume() {
        super.onResume();
        progressIndex++;
        System.out.println("SSS The progress index = "+progressIndex +" 1: Resume only from background. 2: Via onCreate then resume");
        // Any resume other than the first after creation (for example returning from the
        // background, which gives 3) leaves the screen via onBackPressed.
        if(progressIndex!=2){
            onBackPressed();
        }
        // Turns Wi-Fi on whenever the screen resumes, if the service is available.
        final WifiManager wm = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm != null) {
            wm.setWifiEnabled(true);
        }

        // Stays visible until onBleGattServiceDiscovered hides it.
        waitingscreenLayout.setVisibility(View.VISIBLE);

        // The unit radio buttons default to Fahrenheit when the preference has never been written.
        if (PreferenceHelper.read("Is_Fahrenheit_Mode", true)) {
            rdbFah.setChecked(true);
        }else{
            rdbCel.setChecked(true);
        }

        // Wi-Fi mode replaces the BLE power and light buttons with the on/off buttons that
        // wifiModePowerButtonOnClick handles.
        if (isOnWifiMode) {
            findViewById(R.id.powerButtonLayout).setVisibility(View.GONE);
            findViewById(R.id.lightButtonLayout).setVisibility(View.GONE);
            findViewById(R.id.wifiOnButtonLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.wifiOffButtonLayout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.powerButtonLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.lightButtonLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.wifiOnButtonLayout).setVisibility(View.GONE);
            findViewById(R.id.wifiOffButtonLayout).setVisibility(View.GONE);
        }


    }

    @Override
    public void onBackPressed() {

        // Back first closes the settings panel and only leaves the screen when it is already
        // hidden.
        if (settingPage.getVisibility() == View.VISIBLE) {
            settingPage.setVisibility(View.GONE);
        } else
            super.onBackPressed();

    }

    public void bBlindUpButtonOnClick(View v) {
        Log.d(TAG, "bBlindUpButtonOnClick : start fading effect");


        // Sends UP only in Bluetooth mode, and only when connected and no other command is in
        // flight; otherwise the tap is ignored.
        if (TELE_MOD_CURNT == TELE_MOD_BLUETOOTH) {
            Log.d(TAG, "bBlindUpButtonOnClick : mIsConnected: " + getmIsConnected() + "; mIsProcessing: " + mIsProcessing);
                if (getmIsConnected() && !mIsProcessing) {
                onConnecting(pbUpButton);
                connectingOperationBle(UP);
            }
        }
    }




    public void bBlindOnButtonClick(View v) {
        final String methodName = new Object() {
        }.getClass().getEnclosingMethod().getName();
        Log.d(TAG, "method " + methodName + " is called");
        // Unlike the up and light buttons, this does not check the transport mode; in Wi-Fi mode
        // connectingOperationBle drops the command anyway.
        if (getmIsConnected() && !mIsProcessing) {
            onConnecting(pbUpButton);
            connectingOperationBle("ON");
        }
    }


    public  void bBlindOffButtonClick(View v){
        final String methodName = new Object() {
        }.getClass().getEnclosingMethod().getName();
        Log.d(TAG, "method " + methodName + " is called");
        if (getmIsConnected() && !mIsProcessing) {
            onConnecting(pbUpButton);
            connectingOperationBle("OFF");
        }
    }

    @Override
    public void onBattTaskComplete(int value) {
        // Only a battery value within 0–100 is saved to the database; any result still ends the
        // busy state.
        if (value >= 0 && value <= 100) {
            deviceDB.open();
            deviceDB.updateDevice(selected_blind);
            deviceDB.close();
        }
        onConnected();
    }

    @Override
    public void onInsideTempTaskComplete(int input) {
        onConnected();
    }

    @Override
    public void onActionCommandsTaskComplete(boolean result, String command) {
        System.out.println("SSS Task =" + command + " result = " + result);
        // Both outcomes clear the busy state so new commands are accepted; a failure also calls
        // bleFailureWarning.
        if (result) {
            onConnected();
        } else {
            onConnected();
            bleFailureWarning();
        }
    }

    public void bTimerButtonOnClick(View v) {
        final Intent i = new Intent(mContext, SchedulesActivity.class);
        i.putExtra("Zone", zone);
        i.putExtra("Device", new Device(selected_dev));
        // Unregisters the service before opening the schedules screen, passing it the zone and a
        // Device copy of the selected device.
        unRegisterService();
        mContext.startActivity(i);
    }

    //region IOT related methods
    private void internetCommandAlert(String powerOption) {

        // Quotes the command in the message, e.g. ON gives "ON" command sent to remote Via Wifi.;
        // pressing Ok runs this screen's back handling.
        final String display = "\"" + powerOption + "\" command sent to remote Via Wifi.";
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Wifi command sent");
        builder.setMessage(display);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                onBackPressed();
            }
        });

        builder.show();


    }
    //endregion

    @Override
    protected void connectingOperationBle(String cmd) {

        // In Wi-Fi mode every BLE command, including the temperature query at discovery, is
        // dropped here.
        if (isOnWifiMode) {
            Log.d(TAG, "connectingOperationBle: wifi mode Ignore Ble Commands");
            return;
        }

        Log.d(TAG, "connectingOperationBle , start do work");
        // The BlindWB2 object runs the named command with the inherited instruction runner and
        // completion listener.
        selected_blind.deviceViewAsyncTask(mContext, bleInstrDoer, bleAsyncTaskCompleteListener, cmd);
    }


    public void startProcessingUI() {
        super.startProcessingUI();
    }

    public void endProcessingUI() {
        super.endProcessingUI();
        // Ending the processing UI also clears the busy flag and hides the spinner.
        onConnected();
    }

    //terminate the loading icon view.
    @Override
    public void cloudUIModeInit() {
        onConnected();
    }


    private void onConnecting(ProgressBar pb) {
        // Marks a command in flight; button handlers check this flag before sending another
        // command.
        mIsProcessing = true;
    }

    protected void onConnected() {
        mIsProcessing = false;


        // Hides the up button's spinner.
        pbUpButton.setVisibility(View.INVISIBLE);

        System.out.println("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        System.out.println("testing"+"com.example.bluetooth.le.EXTRA_DATA");
    }

    @Override
    public void onBleGattDataReceived(String text) {
        super.onBleGattDataReceived(text);
        System.out.println("SSS Readout ="+text);
        // Readouts have the form power:light, for example "1Y:2N" means power on and light off.
        switch (text){
            case "1Y:2Y":
                isPowerOn = true;
                isLightOn = true;
                break;
            case "1N:2N":
                isPowerOn =false;
                isLightOn = false;
                break;
            case "1N:2Y":
                isPowerOn = false;
                isLightOn = true;
                break;
            case "1Y:2N":
                isPowerOn = true;
                isLightOn = false;
                break;
            default:
                // Any other text, such as a temperature reply, leaves the flags, the tints and
                // CHECK_Power_BTN_STATUS unchanged.
                return;
        }
        setButtonColor(isPowerOn, isLightOn);
        // The raw readout is kept on the blind object only when it was one of the four recognised
        // states.
        selected_blind.CHECK_Power_BTN_STATUS= text;
    }

    //region Light button related methods

    public void lightButtonOnClick(View v) {

        if (TELE_MOD_CURNT == TELE_MOD_BLUETOOTH) {
            Log.d(TAG, "lightButton : mIsConnected: " + getmIsConnected() + "; mIsProcessing: " + mIsProcessing);
            if (getmIsConnected()  && !mIsProcessing) {
                connectingOperationBle("LIGHT");
            }
        }

    }

    public void setButtonColor(boolean isPowerOn, boolean isLightOn){
        if(isPowerOn){
            // Colour 0 is fully transparent, so the button shows untinted; power on also starts
            // and shows the video view, while power off hides it.
            upButton.setColorFilter(0);
            videoview.start();
            videoview.setVisibility(View.VISIBLE);
        }else{
            upButton.setColorFilter(Color.GRAY);
            videoview.setVisibility(View.GONE);
        }
        if(isLightOn){
            lightButton.setColorFilter(0);
        }else{
            lightButton.setColorFilter(Color.GRAY);
        }
    }

    public static void setInsideTemp(float temp) {
        double value = temp;
        if (PreferenceHelper.read("Is_Fahrenheit_Mode",true)) {
            // Converts the Celsius reading when Fahrenheit mode is on (the default) and rounds up:
            // 21.3 gives 21.3 × 1.8 + 32 = 70.34, shown as 71; in Celsius mode 21.3 shows as 22.
            value = value * 1.8 + 32;
        }
        insideTemp.setText(String.valueOf((int)Math.ceil(value)));
    }

    public void wifiModePowerButtonOnClick(View view) {
        // Chooses the published message from the tapped view's ID; any other view publishes
        // nothing.
        if (view.getId() == R.id.wifiOnButton) {
            ioTHandler.publish("ON");
        } else if (view.getId() == R.id.wifiOffButton) {
            ioTHandler.publish("OFF");
        }
    }

    @Override
    public void bleFailureWarning() {

    }


}
