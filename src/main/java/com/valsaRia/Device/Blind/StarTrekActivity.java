/*
 * Runs a fireplace control screen that talks to the device over BLE or, in Wi-Fi mode, through
 * ioTHandler. Commands go out through connectingOperationBle to
 * selected_blind.initiateStarTrekCommand. Status read-outs come back through
 * onBleGattDataReceived, which routes them to whenPowerIsOn or whenPowerIsOff to redraw power,
 * thermostat and flame state. The inherited mIsProcessing flag is the shared busy gate:
 * onConnecting sets it before each command and onConnected or onActionCommandsTaskComplete clears
 * it, and most buttons refuse to act while it is set. currentThermostatMode and captureIndex carry
 * the thermostat mode between clicks and read-outs.
 */
package com.valsaRia.Device.Blind;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.PreferenceHelper;
import com.dualcores.swagpoints.SwagPoints;
import com.valsaRia.Device.Device;
import com.valsaRia.R;
import com.valsaRia.Zone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Leans on inherited state from DeviceScreenActivity: selected_dev, deviceDB, TELE_MOD_CURNT,
 * isOnWifiMode, mIsProcessing, bleInstrDoer, videoview, ioTHandler and mContext are all used here
 * without being declared.
 */
public class StarTrekActivity extends DeviceScreenActivity {

    private Blind selected_blind;
    private Zone zone;
    private List<Device> devicess = new ArrayList<Device>();
    public static final String TESTING = "SSS";
    /**
     * Log tag made of the TESTING marker plus the runtime class name, so subclasses log under
     * their own name.
     */
    private final String TAG = TESTING+" "+this.getClass().getSimpleName();


    private LinearLayout waitingscreenLayout;
    private boolean isModuleOn = false;
    private boolean isModuleLoading = false;
    private boolean isModuleOnSplitFire = false;
    private boolean isModuleOnAux = false;

    TextView outsideTemp;
    /**
     * Static so that the static setInsideTemp can reach it; it holds the view of the most recently
     * created instance and is null until onCreate assigns it.
     */
    private static TextView insideTemp;
    TextView tvTitle;

    /**
     * Last sensor reading converted to Fahrenheit, kept whatever unit is shown on screen.
     */
    private static double insideSensorTemperature;

    private TextView flameLevelTitle;
    private  ImageView flame;
    /**
     * Per-function on/off flags keyed by name; "power" is the only key read back, in
     * powerButtonOnClick, and the turn on/off UI methods keep it in step.
     */
    private HashMap<String, Boolean> status = new HashMap<String, Boolean>();
    private ImageView powerButton;
    private ImageView flameButton;
    private ImageView fanButton;
    private ImageView auxButton;
    private ImageView lightButton;
    private ImageView splitFlowButton;

    private RelativeLayout functionOnOffLayout;
    private ImageView functionOnButton;
    private ImageView functionOffButton;
    private ImageView thermoButton;

    private RelativeLayout auxButtonGroup;
    private RelativeLayout flameButtonGroup;
    private RelativeLayout fanButtonGroup;
    private RelativeLayout lightButtonGroup;
    private RelativeLayout thermoButtonGroup;
    private RelativeLayout splitFlowButtonGroup;

    private RelativeLayout flameLevels_Layout;
    private LinearLayout levelPageLayout;
    private RelativeLayout thermostatModePage;

    /**
     * Groups shown and hidden together by turnOnFireFlameUI and turnOffFireFlameUI.
     */
    private ArrayList<RelativeLayout> functionButtonGroups = new ArrayList<RelativeLayout>();
    private RelativeLayout settingPage;
    private String device_name_prefix;

    /**
     * Number of upcoming read-outs that onBleGattDataReceived discards; powerButtonOnClick sets it
     * to 2 so that read-outs from the old state do not undo the optimistic UI change.
     */
    private int ignoreIndex = 0;
    private boolean isPerformingCommand;
    private ArrayList<ImageView> flameLevelButtons = new ArrayList<ImageView>();

    /**
     * Count of "OK+PIO3:0" read-outs since a mode capture began; whenPowerIsOn turns it into a
     * mode number.
     */
    private int captureIndex;
    /**
     * True while a thermostat capture cycle started by whenPowerIsOn is waiting for a thermo-on
     * read-out.
     */
    private boolean isCaptureStart;
    /**
     * Set when the module is first seen powered on, so that only the first read-out after power-on
     * decides whether a capture cycle is needed.
     */
    private boolean isFirstReadOut;

    /**
     * Thermostat mode: 0 off, 1 on, 2 smart, and -1 until a read-out or button sets it. The
     * mode-switch arithmetic assumes the values wrap modulo 3.
     */
    private int currentThermostatMode = -1;
    /**
     * Exact read-out strings, after semicolons are stripped, that B44 devices send for thermo-on
     * and power-off; they are compared whole with contains on the list, not as substrings.
     */
    private ArrayList<String> B44_THERMO_ON_READOUT = new ArrayList<String>();
    private ArrayList<String> B44_Power_Off_READOUT = new ArrayList<String>();
    private TextView targetTempTextView;
    private SwagPoints swagPointsMain;

    ArrayList<ImageView> meauFunctions = new ArrayList< ImageView >();
    /**
     * Index-aligned with meauFunctions (fan, light, aux, split flow); meaufunctionsOnDisplay uses
     * one index for both lists, so the two must keep the same order and size.
     */
    ArrayList<RelativeLayout> optionalButtonGroups=new ArrayList< RelativeLayout>();
    String ON="ON";
    String OFF="Off";


    @Override
    protected void onCreateHelper() {
        // Chooses this screen's layout; the superclass calls it, so every findViewById in onCreate
        // depends on it running first.
        setContentView(R.layout.activity_star_track);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locks the screen to portrait, so a rotation does not recreate the activity and reset the
        // capture state.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Log.d(TAG, "onCreate: ");

        // creating a hashmap to manipulate button colors and click state
        status.put("flame", false);
        status.put("fan", false);
        status.put("light", false);
        status.put("aux", false);
        status.put("power", false);
        status.put("thermo", false);
        status.put("split flow", false);

        B44_THERMO_ON_READOUT.add("11:20002000");
        B44_THERMO_ON_READOUT.add("11:2000200");
        B44_THERMO_ON_READOUT.add("10:2000200");
        B44_THERMO_ON_READOUT.add("10:20002000");

        B44_Power_Off_READOUT.add("00:21212121");
        B44_Power_Off_READOUT.add("11:20212121");
        B44_Power_Off_READOUT.add("11:21202121");
        B44_Power_Off_READOUT.add("11:21212021");
        B44_Power_Off_READOUT.add("11:21212120");


        outsideTemp = (TextView) findViewById(R.id.outsideTemp);
        insideTemp = (TextView) findViewById(R.id.insideTemp);

        settingPage = (RelativeLayout) findViewById(R.id.settingPage);
        settingPage.setVisibility(View.GONE);

        waitingscreenLayout = (LinearLayout) findViewById(R.id.waitingscreenLayout);

        tvTitle = (TextView) findViewById(R.id.blind_title);
        // selected_dev is filled by the superclass before this point; its description becomes the
        // screen title.
        tvTitle.setText(selected_dev.getDescription());

        flame = (ImageView) findViewById(R.id.flame);
        powerButton = (ImageView) findViewById(R.id.powerButton);
        auxButton = (ImageView) findViewById(R.id.auxButton);
        thermoButton = (ImageView) findViewById(R.id.thermoButton);
        flameButton = (ImageView) findViewById(R.id.flameButton);
        fanButton = (ImageView) findViewById(R.id.fanButton);
        lightButton = (ImageView) findViewById(R.id.lightButton);

        auxButtonGroup = (RelativeLayout) findViewById(R.id.auxButtonGroup);
        flameButtonGroup = (RelativeLayout) findViewById(R.id.flameButtonGroup);
        fanButtonGroup = (RelativeLayout) findViewById(R.id.fanButtonGroup);
        lightButtonGroup = (RelativeLayout) findViewById(R.id.lightButtonGroup);

        thermoButtonGroup = (RelativeLayout) findViewById(R.id.thermoButtonGroup);
        splitFlowButtonGroup = (RelativeLayout) findViewById(R.id.splitFlowButtonGroup);

        // All six function groups; the power UI toggles them together.
        functionButtonGroups.add(auxButtonGroup);
        functionButtonGroups.add(flameButtonGroup);
        functionButtonGroups.add(lightButtonGroup);
        functionButtonGroups.add(thermoButtonGroup);
        functionButtonGroups.add(splitFlowButtonGroup);
        functionButtonGroups.add(fanButtonGroup);

        // Order must match the four settings icons added to meauFunctions below, index for index.
        optionalButtonGroups.add(fanButtonGroup);
        optionalButtonGroups.add(lightButtonGroup);
        optionalButtonGroups.add(auxButtonGroup);
        optionalButtonGroups.add(splitFlowButtonGroup);

        flameLevels_Layout = (RelativeLayout) findViewById(R.id.flame_level_linearlayout_star_trek);
        functionOnOffLayout = (RelativeLayout) findViewById(R.id.functionOnOffLayout);

        // Wraps the selected device; all BLE commands go through this object.
        selected_blind = new Blind(selected_dev.getDeviceID(), selected_dev);
        // Requires a Zone extra in the launching intent; a missing extra leaves zone null and the
        // next line throws.
        zone = (Zone) getIntent().getSerializableExtra("Zone");
        deviceDB.open();
        Log.d(TESTING, String.valueOf(zone.getZoneID()));
        devicess = deviceDB.getAllDevicesByZone(zone.getZoneID());
        deviceDB.close();

        // Model prefix is the text before the first dash, e.g. "B44-2" gives "B44"; it picks the
        // read-out parsing rules, and a name with no dash yields the whole name.
        device_name_prefix = selected_blind.getName().split("-")[0];
        Log.d(TAG, "onCreate: device name prefix is " + device_name_prefix);

        // In BLE mode onConnecting marks the screen busy, so buttons show the busy alert until
        // onBleGattServiceDiscovered calls onConnected.
        if (TELE_MOD_CURNT == TELE_MOD_WIFI) cloudUIModeInit();
        else if (TELE_MOD_CURNT == TELE_MOD_BLUETOOTH)  onConnecting();

        // Starts from the off look; the first read-out switches it to on if the device says so.
        turnOffFireFlameUI();

        // Seven shared level buttons whose list index is the level number sent, 0 to 6; the last
        // one (flameLevelh) sends 6.
        flameLevelButtons.add((ImageView) findViewById(R.id.flameLevel0));
        flameLevelButtons.add((ImageView) findViewById(R.id.flameLevel1));
        flameLevelButtons.add((ImageView) findViewById(R.id.flameLevel2));
        flameLevelButtons.add((ImageView) findViewById(R.id.flameLevel3));
        flameLevelButtons.add((ImageView) findViewById(R.id.flameLevel4));
        flameLevelButtons.add((ImageView) findViewById(R.id.flameLevel5));
        flameLevelButtons.add((ImageView) findViewById(R.id.flameLevelh));

        flameLevelTitle = (TextView) findViewById(R.id.flameLevelTitle);
        functionOnButton = (ImageView) findViewById(R.id.functionOnButton);
        functionOffButton = (ImageView) findViewById(R.id.functionOffButton);

        levelPageLayout = (LinearLayout) findViewById(R.id.levelPageLayout);
        thermostatModePage = (RelativeLayout) findViewById(R.id.thermostatModesPage);
        splitFlowButton = (ImageView) findViewById(R.id.splitFlowButton);
        // Must run before any renderDial or clearMiddleRowLayout, which use the dial and
        // target-temperature views it looks up.
        setUpDial();

        meauFunctions.add( (ImageView) findViewById(R.id.fanIconSettings) );
        meauFunctions.add( (ImageView) findViewById(R.id.lightIconSettings) );
        meauFunctions.add( (ImageView) findViewById(R.id.auxIconSettings) );
        meauFunctions.add( (ImageView) findViewById(R.id.splitFlowIconSettings) );
        // Applies the stored function count before any taps, hiding the optional groups that are
        // not enabled.
        meaufunctionsOnDisplay();

        for(int i=0;i<meauFunctions.size();i++)
        {
            // Each settings icon stores a count: fan 1, light 2, aux 3, split flow 4. Tapping
            // light writes 2, so fan and light show. When the icon's description matches ON, 0 is
            // written instead, hiding all four optional groups.
            meauFunctions.get(i).setOnClickListener(v -> {
                int meauFunctionNumber=0;
                if(v.getId()==R.id.fanIconSettings) meauFunctionNumber=1;
                if(v.getId()==R.id.lightIconSettings) meauFunctionNumber=2;
                if(v.getId()==R.id.auxIconSettings) meauFunctionNumber=3;
                if(v.getId()==R.id.splitFlowIconSettings) meauFunctionNumber=4;
                PreferenceHelper.write("NUMBER_FUNCTION_ST", v.getContentDescription()==ON? 0: meauFunctionNumber);
                // invoke update UI setting
                meaufunctionsOnDisplay(); /// update after press functional button
            });
        }



    }

    @Override
    protected void onResume() {
        super.onResume();

        // BLE mode turns Wi-Fi off and blocks all touches with FLAG_NOT_TOUCHABLE; the flag is
        // cleared only when whenPowerIsOn or whenPowerIsOff sees isModuleLoading.
        WifiManager wifiManager =(WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if(!isOnWifiMode) // ble
        {
            wifiManager.setWifiEnabled(false);
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
        else {
            // Wi-Fi mode needs Wi-Fi on and swaps the BLE power and thermostat controls for the
            // two Wi-Fi power buttons that wifiModePowerButtonOnClick handles.
            wifiManager.setWifiEnabled(true);

            // hide those unused or hard-command mode
            findViewById(R.id.bottomRow1).setVisibility(View.GONE);
            findViewById(R.id.powerButtonGroups).setVisibility(View.GONE);
            findViewById(R.id.thermoButtonGroup).setVisibility(View.GONE);
            findViewById(R.id.splitFlowButtonGroup).setVisibility(View.GONE);

            // show wifi mode power buttons
            findViewById(R.id.wifiOnButtonLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.wifiOffButtonLayout).setVisibility(View.VISIBLE);
        }


        // ready for moduel at start
        waitingscreenLayout.setVisibility(View.VISIBLE);
        // Resets command state each time the screen returns; isModuleLoading makes the next
        // handled read-out hide the waiting screen.
        ignoreIndex = 0;
        isPerformingCommand = false;
        isModuleLoading = true;

        functionOnOffLayout.setVisibility(View.GONE);
        isPerformingCommand = false;

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Closes any open level, on/off or thermostat page so the screen comes back to the main
        // view.
        if (flameLevels_Layout.getVisibility() == View.VISIBLE) {
            flameLevels_Layout.setVisibility(View.GONE);
            levelPageLayout.setVisibility(View.GONE);
            functionOnOffLayout.setVisibility(View.GONE);
            thermostatModePage.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes one layer at a time: settings first, then the level/thermostat pages, and
        // only then leaves the activity.
        if (settingPage.getVisibility() == View.VISIBLE) {
            settingPage.setVisibility(View.GONE);
        } else if (flameLevels_Layout.getVisibility() == View.VISIBLE) {
            flameLevels_Layout.setVisibility(View.GONE);
            levelPageLayout.setVisibility(View.GONE);
            functionOnOffLayout.setVisibility(View.GONE);
            thermostatModePage.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onBleGattServiceDiscovered() {
        super.onBleGattServiceDiscovered();

        // Without a BLE command helper no command can be sent, so the busy flag stays set and
        // buttons keep showing the busy alert.
        if (bleInstrDoer != null) {
            System.out.println(TESTING + " BLE is discovered.");
            onConnected(); //stop loading
            // Asks for the inside temperature first; connectingOperationBle marks the screen busy
            // again until that task completes.
            connectingOperationBle("Task_InsideTempCheck");
        } else
            Log.e(TAG, "onBleGattServiceDiscovered : bleInstrDoer is null in activity of" + selected_blind.getName());

    }

    /**
     * Sends the "ON" task only when connected and idle; powerButtonOnClick uses it for both
     * directions, so the device handles the toggle.
     */
    public void fireOnCommand() {
        Log.v(TESTING, "FIRE ON!");
        if (TELE_MOD_CURNT == TELE_MOD_BLUETOOTH) {
            Log.d(TAG, "fireOnCommand : mIsConnected: " + getmIsConnected() + "; mIsProcessing: " + mIsProcessing);
            if (getmIsConnected() && !mIsProcessing) {
                Log.d(TAG, "fireOnCommand: Sending command ON");
                System.out.println(selected_blind.toString());
                connectingOperationBle("ON");
            } else {
                Log.d(TAG, "fireOnCommand: SOMETHING wrong with IsProcessing");
            }
        } else {  //means this shouldnt appear
            System.out.println(TESTING + " TELE_MOD_CURNT is not BLE");
        }

    }

    @Override
    protected void connectingOperationBle(String task) {
        // Wi-Fi mode drops every BLE task here, so callers that check only TELE_MOD_CURNT still
        // send nothing.
        if (isOnWifiMode) {
            Log.d(TAG, "connectingOperationBle: wifi mode. Ignore Ble Commands");
            return;
        }
        onConnecting();
        Log.v(TESTING, "connectingOperationBle , start do work FOR " + task);

        // currentThermostatMode is passed along with each task, so the same task name can be built
        // differently per mode.
        selected_blind.initiateStarTrekCommand( currentThermostatMode ,mContext, bleInstrDoer, bleAsyncTaskCompleteListener, task);

    }

    public static void setInsideTemp(float temperature) {
        // Converts Celsius to Fahrenheit: 20.0 gives 1.8 × 20 + 32 = 68.0.
        double internalInFahrenheit = 1.8 * temperature + 32.0;
        insideSensorTemperature = internalInFahrenheit;
        Log.v("BLINDX", "Received temp from sensor:" + insideSensorTemperature);
        // Shows Fahrenheit unless the preference is false, then rounds up: 20.3 °C gives 68.54 °F
        // and displays 69.
        double correctedInsideTemp =  PreferenceHelper.read("Is_Fahrenheit_Mode", true).booleanValue() ? internalInFahrenheit : temperature;
        insideTemp.setText(String.valueOf((int)Math.ceil(correctedInsideTemp)));
    }


    @Override
    protected void onConnected() {
        mIsProcessing = false;
    }

    private void onConnecting() {
        mIsProcessing = true;
    }

    @Override
    public void onActionCommandsTaskComplete(boolean taskResultIsOk, String task) {
        Log.d(TAG, "onActionCommandsTaskComplete: is called " + task);

        // Completion of the three-step thermostat task used for mode capture clears
        // isPerformingCommand.
        if(task.equals("STAR-TREK TASK Thermostat button 3")) isPerformingCommand=false;

        // Either result ends the busy state; a failure also shows the BLE warning.
        if (taskResultIsOk) {
            onConnected();  //stop loading
        } else {
            onConnected();   //stop loading
            bleFailureWarning();
        }

    }

    /**
     * show the fireplace as turned off and hide the function buttons
     */
    public void turnOffFireFlameUI() {
        Log.d(TAG, "turnOffFireFlameUI: ");
        flame.setBackgroundResource(R.drawable.flame_center);
        videoview.setVisibility(View.GONE);
        powerButton.setImageResource(R.drawable.off_button_grey);
        status.put("power", false);
        // INVISIBLE rather than GONE keeps the layout spacing when the function groups disappear.
        for (RelativeLayout rl : functionButtonGroups) rl.setVisibility(View.INVISIBLE);
    }

    public void turnOnFireFlameUI() {
        Log.d(TAG, "turnOnFireFlameUI: ");
        flame.setBackgroundResource(R.drawable.flame_red_s);
        videoview.start();
        videoview.setVisibility(View.VISIBLE);
        powerButton.setImageResource(R.drawable.st_on_button);
        status.put("power", true);
        // Shows every function group, then re-applies the stored count so optional groups stay
        // hidden unless enabled.
        for (RelativeLayout rl : functionButtonGroups) {
            rl.setVisibility(View.VISIBLE);
            meaufunctionsOnDisplay();
        }
    }

    /**
     * light the fire as button called
     *
     * @param view view
     */
    public void powerButtonOnClick(View view) {

        // Busy guard shared by most buttons: while a command runs, only the alert is shown and
        // nothing is sent.
        if (mIsProcessing) {
            displayAlert("Performing Commands", "valsaRia is currently performing a command. It will be ready shortly. Please try again later.", "OK", "DO NOTHING");
            return;
        }

        // The UI flips first, based on the "power" flag, before the command goes out.
        if (status.get("power")) {
            turnOffFireFlameUI();
        } else {
            turnOnFireFlameUI();
        }
        fireOnCommand();
        // Skip the next two read-outs so the old power state does not flip the UI back.
        ignoreIndex = 2;
    }

    public void splitFireButtonOnClick(View view) {

        if (mIsProcessing) {
            displayAlert("Performing Commands", "valsaRia is currently performing a command. It will be ready shortly. Please try again later.", "OK", "DO NOTHING");
            return;
        }
        // Aux and split fire share the on/off page, so exactly one flag is set to tell
        // functionOnButtonOnClick which task to send.
        isModuleOnAux = false;
        isModuleOnSplitFire = true;
        flameLevelTitle.setText("Split Fire");
        clearMeauLayouts();
        flameLevels_Layout.setVisibility(View.VISIBLE);
        functionOnOffLayout.setVisibility(View.VISIBLE);
    }

    public void auxButtonOnClick(View view) {
        if (mIsProcessing) {
            displayAlert("Performing Commands", "valsaRia is currently performing a command. It will be ready shortly. Please try again later.", "OK", "DO NOTHING");
            return;
        }
        Log.d(TAG, "auxButtonOnClick: ");
        isModuleOnAux = true;
        isModuleOnSplitFire = false;
        flameLevelTitle.setText("Auxiliary");
        clearMeauLayouts();
        flameLevels_Layout.setVisibility(View.VISIBLE);
        functionOnOffLayout.setVisibility(View.VISIBLE);
    }

    public void functionOnButtonOnClick(View view) {
        Log.d(TAG, "functionOnButtonOnClick: ");
        // The status digit depends on the thermostat mode: on is 3 in mode 1 and 1 otherwise, so
        // in mode 1 the task becomes "STAR-TREK TASK Split fire 3".
        if (isModuleOnSplitFire) {
            if (currentThermostatMode == 1) {
                setActivityOnOff("STAR-TREK TASK Split fire ", 3);
            } else {
                setActivityOnOff("STAR-TREK TASK Split fire ", 1);
            }
            splitFlowButton.setColorFilter(Color.TRANSPARENT);
        }
        if (isModuleOnAux) {

            if (currentThermostatMode == 1) {
                setActivityOnOff("STAR-TREK TASK AUX ", 3);
            } else {
                setActivityOnOff("STAR-TREK TASK AUX ", 1);
            }
            auxButton.setColorFilter(Color.TRANSPARENT);
        }

    }

    public void functionOffButtonOnClick(View view) {
        Log.d(TAG, "functionOffButtonOnClick: ");
        // Off mirrors on: 2 in thermostat mode 1, otherwise 0.
        if (isModuleOnSplitFire) {
            if (currentThermostatMode == 1) {
                setActivityOnOff("STAR-TREK TASK Split fire ", 2);
            } else {
                setActivityOnOff("STAR-TREK TASK Split fire ", 0);
            }
            // Grey marks the function as off; functionOnButtonOnClick clears the filter back to
            // transparent.
            splitFlowButton.setColorFilter(Color.GRAY);
        }
        if (isModuleOnAux) {

            if (currentThermostatMode == 1) {
                setActivityOnOff("STAR-TREK TASK AUX ", 2);
            } else {
                setActivityOnOff("STAR-TREK TASK AUX ", 0);
            }
            auxButton.setColorFilter(Color.GRAY);
        }
    }


    /**
     * Called from the dial when a drag ends; the value is sent as two digits, e.g. 7 becomes "07"
     * and 72 stays "72".
     */
    public void adjustTargetTemperature(int temperature) {
        if (mIsProcessing) {
            displayAlert("Performing Commands", "valsaRia is currently performing a command. It will be ready shortly. Please try again later.", "OK", "DO NOTHING");
            return;
        }
        if (TELE_MOD_CURNT == TELE_MOD_BLUETOOTH) {
            Log.d(TAG, "fireOnCommand : mIsConnected: " + getmIsConnected() + "; mIsProcessing: " + mIsProcessing);
            if (getmIsConnected() && !mIsProcessing) {
                connectingOperationBle("STAR-TREK TASK TEMPERATURE " + String.format("%02d", temperature));
            } else {
                Log.d(TAG, "fireOnCommand: SOMETHING wrong with IsProcessing,set");
            }
        } else {  //means this shouldnt appear
            System.out.println(TESTING + " TELE_MOD_CURNT is not BLE");
        }
    }

    public void starTrekLightButtonOnClick(View view) {


        if (mIsProcessing) {
            displayAlert("Performing Commands", "valsaRia is currently performing a command. It will be ready shortly. Please try again later.", "OK", "DO NOTHING");
            return;
        }

        // Unlike the fan and flame buttons, this hides only the on/off page and leaves the
        // thermostat page as it is.
        functionOnOffLayout.setVisibility(View.GONE);
        levelPageLayout.setVisibility(View.VISIBLE);
        flameLevelTitle.setText("Light Level");

        // The seven level buttons are shared by the light, fan and flame pages; each page rebinds
        // their listeners, so the page opened last decides which task a tap sends.
        for (int i = 0; i < 7; i++) {
            int finalI = i;
            flameLevelButtons.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    System.out.println(TESTING + " Clicking button light number " + finalI);
                    setActivityLevel("STAR-TREK TASK Change LIGHT level to ", finalI);
                    lightButton.setColorFilter(Color.TRANSPARENT);
                }
            });

        }


        flameLevels_Layout.setVisibility(View.VISIBLE);
    }

    @Override
    public void settingButtonOnClick(View view) {
        Log.d(TAG, "settingButtonOnClick: ");

        if (mIsProcessing) {
            displayAlert("Performing Commands", "valsaRia is currently performing a command. It will be ready shortly. Please try again later.", "OK", "DO NOTHING");
            return;
        }

        clearMeauLayouts();
        settingPage.setVisibility(View.VISIBLE);
    }

    public void starTrekFanButtonOnClick(View view) {


        if (mIsProcessing) {
            displayAlert("Performing Commands", "valsaRia is currently performing a command. It will be ready shortly. Please try again later.", "OK", "DO NOTHING");
            return;
        }
        clearMeauLayouts();
        levelPageLayout.setVisibility(View.VISIBLE);
        flameLevelTitle.setText("Fan Level");
        for (int i = 0; i < 7; i++) {
            int finalI = i;
            flameLevelButtons.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    System.out.println(TESTING + " Clicking button fan number " + finalI);
                    setActivityLevel("STAR-TREK TASK Change FAN level to ", finalI);
                    fanButton.setColorFilter(Color.TRANSPARENT);
                }
            });
        }

        flameLevels_Layout.setVisibility(View.VISIBLE);
    }

    public void starTrekFlameButtonOnClick(View view) {

        // Flame levels are refused in smart mode (2), where switchThermoMode also hides the flame
        // group.
        if (currentThermostatMode == 2) {
            Log.e(TAG, "flameLevelTaskOnStart: Found thermo mode SMART calling flame task");
            return;
        }
        if (mIsProcessing) {
            displayAlert("Performing Commands", "valsaRia is currently performing a command. It will be ready shortly. Please try again later.", "OK", "DO NOTHING");
            return;
        }
        flameLevelTitle.setText(R.string.flame_level_title);
        clearMeauLayouts();
        levelPageLayout.setVisibility(View.VISIBLE);

        for (int i = 0; i < 7; i++) {
            int finalI = i;
            flameLevelButtons.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    System.out.println(TESTING + " Clicking flame button number " + finalI);
                    setActivityLevel("STAR-TREK TASK Change FLAME level to ", finalI);
                    flameButton.setColorFilter(Color.TRANSPARENT);
                }
            });
        }

        flameLevels_Layout.setVisibility(View.VISIBLE);
    }


    public void thermostatButtonOnClick(View view) {

        if (mIsProcessing) {
            displayAlert("Performing Commands", "valsaRia is currently performing a command. It will be ready shortly. Please try again later.", "OK", "DO NOTHING");
            return;
        }
        Log.d(TAG, "thermostatButtonOnClick: ");
        flameLevelTitle.setText("Thermostat Mode");
        clearMeauLayouts();
        // Shows the off/on/smart page; the thermo*ButtonOnClick handlers below do the switching.
        thermostatModePage.setVisibility(View.VISIBLE);

        flameLevels_Layout.setVisibility(View.VISIBLE);
    }

    public void thermoOffButtonOnClick(View view) {

        // switch from current thermo to OFF
        thermoButton.setColorFilter(Color.GRAY);
        // Mode switching is done as button presses that cycle modes modulo 3; to reach off, the
        // presses are (3 − current) % 3. From on (1) that is 2, and from off it is 0, which
        // switchThermoMode rejects.
        switchThermoMode((3 - currentThermostatMode) % 3, 0);
        clearMeauLayouts();
        clearMiddleRowLayout();
        currentThermostatMode = 0;
        flame.setVisibility(View.VISIBLE);

    }

    public void thermoOnButtonOnClick(View view) {

        thermoButton.setColorFilter(Color.TRANSPARENT);
        // Presses to reach on: (3 − current + 1) % 3. From off that is 1, from smart (2) it is 2,
        // and from the unknown −1 it is 5 % 3 = 2.
        switchThermoMode((3 - currentThermostatMode + 1) % 3, 1);
        clearMeauLayouts();
        clearMiddleRowLayout();
        currentThermostatMode = 1;

        // On and smart show the target-temperature dial instead of the flame image.
        renderDial();
    }


    private void renderDial() {
        targetTempTextView.setVisibility(View.VISIBLE);
        swagPointsMain.setVisibility(View.VISIBLE);
        // The dash is a placeholder until the dial reports a value.
        targetTempTextView.setText("--");
    }

    public void thermoSmartButtonOnClick(View view) {

        thermoButton.setColorFilter(Color.TRANSPARENT);
        // Presses to reach smart: (3 − current + 2) % 3, e.g. from off that is 2 and from on it is
        // 1.
        switchThermoMode((3 - currentThermostatMode + 2) % 3, 2);
        clearMeauLayouts();
        clearMiddleRowLayout();

        currentThermostatMode = 2;
        renderDial();
    }

    /**
     * Hides every overlay page; most buttons call it first so only one page is open at a time.
     */
    public void clearMeauLayouts() {
        flameLevels_Layout.setVisibility(View.GONE);
        thermostatModePage.setVisibility(View.GONE);
        levelPageLayout.setVisibility(View.GONE);
        functionOnOffLayout.setVisibility(View.GONE);

    }

    /**
     * Clears the middle row; each caller then shows either the flame or the dial.
     */
    private void clearMiddleRowLayout() {
        flame.setVisibility(View.GONE);
        targetTempTextView.setText("");
        swagPointsMain.setVisibility(View.GONE);
        targetTempTextView.setVisibility(View.GONE);

    }

    /**
     * send a level command for the given task
     *
     * @param task task prefix
     * @param level level
     */
    public void setActivityLevel(String task, int level) {
        Log.v(TESTING, "FIRE ON!");
        if (TELE_MOD_CURNT == TELE_MOD_BLUETOOTH) {
            Log.d(TAG, "fireOnCommand : mIsConnected: " + getmIsConnected() + "; mIsProcessing: " + mIsProcessing);
            if (getmIsConnected() && !mIsProcessing) {
                Log.d(TAG, "fireOnCommand: Sending command ON");
                System.out.println(selected_blind.toString());
                // The level is appended to the task prefix, e.g. "STAR-TREK TASK Change FAN level
                // to " with 3 gives "STAR-TREK TASK Change FAN level to 3".
                connectingOperationBle(task + level);
                waitingscreenLayout.setVisibility(View.VISIBLE);
                Log.d(TAG, "run: Loading STARTS.");
                clearMeauLayouts();
                // The waiting screen hides after a fixed 15 seconds, whether or not the task has
                // completed.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "run: Loading finishes.");
                        waitingscreenLayout.setVisibility(View.GONE);
                    }
                }, 15 * 1000);

            } else {
                Log.d(TAG, "fireOnCommand: SOMETHING wrong with IsProcessing,setActivityLevel");
            }
        } else {  //means this shouldnt appear
            System.out.println(TESTING + " TELE_MOD_CURNT is not BLE");
        }

    }

    public void setActivityOnOff(String task, int newStatus) {
        Log.d(TAG, "setActivityOnOff: task = " + task + " | new status = " + newStatus);
        if (TELE_MOD_CURNT == TELE_MOD_BLUETOOTH) {
            Log.d(TAG, "fireOnCommand : mIsConnected: " + getmIsConnected() + "; mIsProcessing: " + mIsProcessing);
            if (getmIsConnected() && !mIsProcessing) {
                Log.d(TAG, "fireOnCommand: Sending command for task " + task);
                // The status digit is appended to the task name, e.g. "STAR-TREK TASK AUX " with 0
                // gives "STAR-TREK TASK AUX 0".
                connectingOperationBle(task + newStatus);
                clearMeauLayouts();
                waitingscreenLayout.setVisibility(View.VISIBLE);
                Log.d(TAG, "run: Loading STARTS.");

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "run: Loading finishes.");
                        waitingscreenLayout.setVisibility(View.GONE);
                    }
                }, 15 * 1000);

            } else {
                Log.d(TAG, "fireOnCommand: SOMETHING wrong with IsProcessing,set function on off");
            }
        } else {  //means this shouldnt appear
            System.out.println(TESTING + " TELE_MOD_CURNT is not BLE");
        }
    }

    public void displayAlert(String title, String message, String yes, String no) {
        // Single-button alert used as the busy notice; only the positive button is added.
        new AlertDialog.Builder(StarTrekActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle(title).setMessage(message)
                .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        System.out.println(TESTING + " Yes button clicked.");
                    }
                }).setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true for every key stops the dialog from handling keys itself; Back is
                // passed to the activity's onBackPressed instead.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    onBackPressed();
                }
                return true;

            }
        })
                .show();
    }

    private void whenPowerIsOn(String readOut) {
        // Only the off-to-on change redraws the UI and arms isFirstReadOut, so later on read-outs
        // leave the UI alone.
        if (!isModuleOn) {
            turnOnFireFlameUI();   ///fake the ui
            isModuleOn = true;
            isFirstReadOut = true;
        }

        // S-series devices signal thermo-on by this substring inside the read-out.
        if (device_name_prefix.equals("S44") || device_name_prefix.equals("S42") || device_name_prefix.equals("S23")) {
            if (readOut.contains("32103210")) {
                // If the very first read-out already shows thermo-on, the mode is taken as on and
                // no capture cycle starts.
                if (isFirstReadOut) {
                    Log.d(TAG, "First read out shows mode is on ");
                    isCaptureStart = false;
                    currentThermostatMode = 1;
                    isFirstReadOut = false;
                }
                if (isCaptureStart) {
                    // Turns the number of "OK+PIO3:0" read-outs counted during the cycle into a
                    // mode: 1 gives 0, 2 gives 2 and 3 gives (3 − 3 + 1) % 3 = 1.
                    currentThermostatMode = (3 - captureIndex + 1) % 3;
                    isCaptureStart = false;
                    clearMiddleRowLayout();

                    if (currentThermostatMode > 0) {
                        thermoButton.setColorFilter(Color.TRANSPARENT);
                        targetTempTextView.setVisibility(View.VISIBLE);
                        swagPointsMain.setVisibility(View.VISIBLE);
                        targetTempTextView.setText("--");
                    } else {
                        thermoButton.setColorFilter(Color.GRAY);
                        flame.setVisibility(View.VISIBLE);
                    }
                    // Smart mode hides the flame controls, matching what switchThermoMode does.
                    if (currentThermostatMode == 2)
                        flameButtonGroup.setVisibility(View.INVISIBLE);
                }
            }
        }


        if (device_name_prefix.equals("B44")) {
            // The B44 branch repeats the S-series logic but matches whole read-outs against the
            // B44 list.
            if (B44_THERMO_ON_READOUT.contains(readOut)) {
                if (isFirstReadOut) {
                    Log.d(TAG, "First read out shows mode is on ");
                    isCaptureStart = false;
                    currentThermostatMode = 1;
                    isFirstReadOut = false;
                }
                if (isCaptureStart) {
                    currentThermostatMode = (3 - captureIndex + 1) % 3;
                    isCaptureStart = false;
                    clearMiddleRowLayout();

                    if (currentThermostatMode > 0) {
                        thermoButton.setColorFilter(Color.TRANSPARENT);
                        targetTempTextView.setVisibility(View.VISIBLE);
                        swagPointsMain.setVisibility(View.VISIBLE);
                        targetTempTextView.setText("--");
                    } else {
                        thermoButton.setColorFilter(Color.GRAY);
                        flame.setVisibility(View.VISIBLE);
                    }
                    if (currentThermostatMode == 2)
                        flameButtonGroup.setVisibility(View.INVISIBLE);
                }
            }
        }

        // Still set only when the first read-out did not match thermo-on. A capture starts: the
        // counter resets and, 800 ms later, three thermostat presses are sent. Each press's
        // "OK+PIO3:0" raises captureIndex until a thermo-on read-out fixes the mode.
        if (isFirstReadOut) {
            Log.d(TAG, "First read out shows thermo mode is NOT on ");
            isFirstReadOut = false;
            captureIndex = 0;
            isCaptureStart = true;

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A target of −1 leaves the flame group visible; the send is skipped if a
                    // command is still running at that moment.
                    switchThermoMode(3, -1);
                }
            }, 800);
        }

        // The first handled read-out ends the start-up wait by hiding the waiting screen and
        // allowing touches again.
        if (isModuleLoading) {
            waitingscreenLayout.setVisibility(View.GONE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            isModuleLoading = false;
        }
    }

    private void whenPowerIsOff() {
        // Redraws the off UI only on an on-to-off change.
        if (isModuleOn) {
            turnOffFireFlameUI();
            isModuleOn = false;
        }
        if (isModuleLoading) {
            waitingscreenLayout.setVisibility(View.GONE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            isModuleLoading = false;
        }
    }

    /*
      S44 / S42 / S23 read-outs:
      --"00:" - off
      --"11:" - on
      B44 read-outs are matched against B44_Power_Off_READOUT and B44_THERMO_ON_READOUT.
    */
    @Override
    public void onBleGattDataReceived(final String value) {
        // "OK+PIO3:0" read-outs are counted before the ignore check, so they still count toward a
        // capture even while power read-outs are being skipped.
        super.onBleGattDataReceived(value);

        // check read out  OK+PIO3:0
        if (value.contains("OK+PIO3:0")) captureIndex++;

        // skip read-outs while a status change settles
        if (ignoreIndex > 0) {
            ignoreIndex--;
            Log.d(TAG, "Waitting for ignore index.");
            return;
        }

        // Semicolons are stripped so the read-out can be compared with the B44 lists and prefix
        // substrings.
        String readOut = value.replaceAll("[;]","");
        Log.d(TAG,"FFF" + "onBleGattDataReceived>" + readOut);

        if (device_name_prefix.equals("B44")) {
            // Off patterns are checked first because some, like "11:20212121", also contain the
            // "11:" that would otherwise mean on.
            if (B44_Power_Off_READOUT.contains(readOut)) {
                Log.d(TAG, "onBleGattDataReceived: Found B44 and the power is off." + readOut);
                whenPowerIsOff();

                return;
            } else if (readOut.contains("10:") || readOut.contains("11:") || readOut.contains("00:2020")){
                Log.d(TAG, "onBleGattDataReceived: Found B44 and the power is on." + readOut);
                whenPowerIsOn(readOut);
                return;
            }
        }

        if (device_name_prefix.equals("S44") || device_name_prefix.equals("S42") || device_name_prefix.equals("S23")) {
            // S-series: "11:" means on and "00:" means off.
            if (readOut.contains("11:")) {
                whenPowerIsOn(readOut);

            } else if (readOut.contains("00:")) {
                whenPowerIsOff();
            }
            // S44/S42/S23 read-outs never reach the unidentified-read-out log, even when they match
            // neither prefix.
            return;
        }

        // Reached for unknown prefixes and for B44 read-outs matching no pattern.
        Log.e(TAG, "onBleGattDataReceived: Unable to identify read out" + readOut);
    }

    public void switchThermoMode(int modeChangeDiff, int targetMode) {
        // A difference of 0 means the target mode is already current, and no command is sent.
        if (modeChangeDiff <= 0) {
            Log.e(TAG, "switchThermoMode: The mode difference is <=0. " +
                    "Current = " + currentThermostatMode + " vs modeDiff = " + modeChangeDiff);
            return;
        }

        if (TELE_MOD_CURNT == TELE_MOD_BLUETOOTH) {
            Log.d(TAG, "fireOnCommand : mIsConnected: " + getmIsConnected() + "; mIsProcessing: " + mIsProcessing);
            if (getmIsConnected() && !mIsProcessing) {
                // Sends the press count, e.g. "STAR-TREK TASK Thermostat button 2"; the count 3
                // used for capture has its completion clear isPerformingCommand.
                connectingOperationBle("STAR-TREK TASK Thermostat button " + modeChangeDiff);

                Log.d(TAG, "switchThermoMode: The targetMode = " + targetMode);
                // The flame group's visibility is set only when the command is actually sent.
                if (targetMode == 2) {
                    flameButtonGroup.setVisibility(View.INVISIBLE);
                } else {
                    flameButtonGroup.setVisibility(View.VISIBLE);
                }
            } else {
                Log.d(TAG, "fireOnCommand: SOMETHING wrong with IsProcessing,thermo switch");
            }
        } else {  //means this shouldnt appear
            System.out.println(TESTING + " TELE_MOD_CURNT is not BLE");
        }
    }


    public void setUpDial() {
        // Looks up the dial and the target-temperature text; later handlers use both.
        swagPointsMain = (SwagPoints) findViewById(R.id.swagPointsMain);
        targetTempTextView = (TextView) findViewById(R.id.currentTemperatureTextView);

        swagPointsMain.setOnSwagPointsChangeListener(new SwagPoints.OnSwagPointsChangeListener() {
            @Override
            public void onPointsChanged(SwagPoints swagPoints, int points, boolean fromUser) {
                Log.d(TAG, "onPointsChanged: " + points);
                // The text view holds the dial value, which is what onStopTrackingTouch later
                // reads and sends.
                targetTempTextView.setText(Integer.toString(points));

            }

            @Override
            public void onStartTrackingTouch(SwagPoints swagPoints) {

            }

            @Override
            public void onStopTrackingTouch(SwagPoints swagPoints) {
                // Parses the shown number instead of keeping the last points value, so the text
                // and the sent temperature stay the same.
                int temperature = Integer.parseInt((String) targetTempTextView.getText());
                Log.d(TAG, "onStopTrackingTouch: " + temperature);
                adjustTargetTemperature(temperature);
            }

        });
    }

    protected void meaufunctionsOnDisplay() {
        // Wi-Fi mode has no optional function groups, so the stored count is ignored.
        if(isOnWifiMode)
        {
            Log.d(TAG, "meaufunctionsOnDisplay: no meaufunctions in wifi mode");
            return;
        }

        // Stored count of enabled optional functions, 0 to 4, written by the settings icon
        // listeners; it defaults to 0.
        int meaufunction_num=PreferenceHelper.read("NUMBER_FUNCTION_ST",0);
        Log.d(TAG, "meaufunctionsOnDisplay: number enabled ="+meaufunction_num);
        for(int i=0;i<meauFunctions.size();i++)
        {
            Log.d(TAG, "meaufunctionsOnDisplay: i="+i );
            meauFunctions.get(i).setColorFilter(getColor(R.color.schedule_dark_grey));
            meauFunctions.get(i).setContentDescription(OFF);
            // Every icon and group is reset to off first, then the first count entries are turned
            // back on. A count of 3 enables fan, light and aux.
            optionalButtonGroups.get(i).setVisibility(View.INVISIBLE);

            if(i<meaufunction_num)
            {
                meauFunctions.get(i).setColorFilter(getColor(R.color.Transparent));
                meauFunctions.get(i).setContentDescription(ON);
                optionalButtonGroups.get(i).setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Wi-Fi power buttons publish "ON" or "OFF" through ioTHandler instead of the BLE task path;
     * any other view id sends nothing.
     */
    public void wifiModePowerButtonOnClick(View view) {

        // invoke WIFI power button function
        if(view.getId()==R.id.wifiOnButton)  ioTHandler.publish("ON");
        else if(view.getId()==R.id.wifiOffButton) ioTHandler.publish("OFF");
    }

}
