/*
 * Runs the control screen for one thermostat. It loads the device's stored ThermostatOption and
 * shows it on a seek arc, a three-arc DecoView gauge, mode and fan buttons, a favourite icon and a
 * schedule icon. It sends changes to the device over the link named by the inherited
 * TELE_MOD_CURNT. Most handlers edit the shared option, redraw through updateView, save to
 * ThermostatOptionDB and then send, so the screen and database run ahead of the device. Replies
 * arrive through NSD, messenger, Volley or BLE callbacks, which overwrite the option, save it and
 * redraw. In NSD mode a Handler polls every register every 30 seconds, and a favourite is sent as
 * a mode message followed by a temperature message, chained through current_complex_task.
 */
package com.valsaRia.Device.Thermostat;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.Network.MyVolley;
import com.ServerURLs;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.hookedonplay.decoviewlib.DecoView;
import com.hookedonplay.decoviewlib.charts.SeriesItem;
import com.hookedonplay.decoviewlib.events.DecoEvent;
import com.valsaRia.Device.DeviceBaseBleActivity;
import com.valsaRia.Device.WeatherHideTests.Weather;
import com.valsaRia.DeviceMessenger.DeviceMessageListener;
import com.valsaRia.DeviceMessenger.MessageTask;
import com.valsaRia.DeviceMessenger.httpmessenger.NetMessenger;
import com.valsaRia.GeoFenceActivity;
import com.valsaRia.R;
import com.valsaRia.Schedule.ScheduleUnit;
import com.valsaRia.Schedule.ScheduleUnitMinutes;
import com.valsaRia.Schedule.SchedulesActivity;
import com.valsaRia.Zone;
import com.torvoto.GeoHelper.ReverseGeo;
import com.torvoto.ViewHelper.SeekArc;
import com.torvoto.db.ScheduleDB;
import com.torvoto.db.ThermostatOptionDB;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

/**
 * Listens for results from the favourite dialog, the settings dialog and the device messenger; all
 * of them work on the single option held by selected_tst.
 */
public class ThermostatActivity extends DeviceBaseBleActivity implements ThermostatFavFragment.ThermoFavDialogListener, ThermostatSettingFragment.ThermoSetDialogListener, DeviceMessageListener {
    private final String TAG = "ThermostatActivity";
    /**
     * Shown in the number area when the mode is off and the fan is not on auto; the newline puts
     * it on two lines.
     */
    private final String FAN_MODE_ON = "Fan\nOn";
    private final String FAN_MODE_AUTO = "Fan\nAuto";
    private final String FAN_MODE_OFF = "Fan\nOff";
    /**
     * Shown in the number area when the mode is off and the fan is on auto.
     */
    private final String MODE_OFF = "Off";
    /**
     * Draws the background, setting and current-temperature arcs. It is created in initView, so
     * updateView can only run after initView.
     */
    DecoViewTwoSeriesAnimaManager temperatureAnimationManager;
    //showing text views
    TextView tvOff, tvCool, tvHeat, tvHeatCool, tvFan, tvFavourite, tvSchedule, tvGeoFence;
    /**
     * Last reported temperature, and the whole-degree part of the set temperature; the fraction
     * and the degree sign go to the views below.
     */
    TextView tvTempCurntValue, tvTempValue;
    TextView tvWeatherDegree;
    TextView tvTempValueFraction, tvTemp_value_symbol;
    TextView tvTempCVDesp;
    ImageView ivWeather;
    // invisible window components
    SeekArc saTemp;
    // function Buttons
    ImageButton ibOff, ibCool, ibHeat, ibHeatCool, ibFan, ibFavourite, ibSchedule, ibGeoFence, ibSetting;
    //Progress bar;
    ProgressBar pbProcessing;
    //temperature data
    private int minTemp=6;
    /**
     * Arc bounds in the current unit, used by both progress conversions. The defaults here stay
     * only if setTempRangeData finds neither unit. Both conversions divide by (maxTemp - minTemp)
     * * 2, so the two bounds must differ.
     */
    private int  maxTemp=35;

    /**
     * Shared by saveThermostatOption, which opens and closes it around each write.
     */
    ThermostatOptionDB tstOptionDB= new ThermostatOptionDB(this);

    /**
     * Wraps selected_dev. Its option is the one state that every handler, callback and redraw
     * reads and writes.
     */
    private Thermostat selected_tst;
    /**
     * Taken from the intent in onCreate; initWeatherViews reads it without a check, so the extra
     * must be present.
     */
    private Weather zoneWeather;
    // Complex Task, more than one messages at once
    private String current_complex_task="";
    /**
     * current_complex_task holds one of these names while a change made of several messages is
     * running. onNsdServiceTaskCompleted reads it to send the next message, and resets it to empty
     * after the last one.
     */
    private final String COMPLEX_TASK_EMPTY="";
    private final String COMPLEX_TASK_temp_mode="Change Thermostat Mode";
    private final String COMPLEX_TASK_fav_mode="Changing configuration mode/fav";

    //HTTP messenger
    NetMessenger messenger ;
    // Repeatly update
    private Handler repeat_update_handler= new Handler();
    /**
     * Milliseconds between polls, which is 30 seconds.
     */
    private long repeat_update_interval = 30000;
    /**
     * Polls the device and posts itself again only in NSD mode, so in any other mode a post runs
     * once and the chain ends. It uses messenger, which onCreate creates only in NSD mode.
     */
    private Runnable repeat_update_runnable = new Runnable() {
        @Override
        public void run() {
            if (TELE_MOD_CURNT == TELE_MOD_NSD){
                MessageTask messageTask = selected_tst.getMessageTaskUpdateAll(nsdServiceHostAddress);
                messenger.addMessageTask(messageTask);
                messenger.startMessageQueue();
                repeat_update_handler.postDelayed(this,repeat_update_interval);
            }
        }
    };
    /**
     * Order matters here: the option and unit first, then the temperature range, then the
     * schedules, then the views, and only then updateView. After that the chosen link starts its
     * first read, if it has one.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thermostat);
        // The option this wrapper needs is loaded from the database by initDevice below.
        selected_tst = new Thermostat(selected_dev);

        Log.d(TAG, "onCreate: class: "+selected_dev.getClass().toString());
        // zone has to be set before initDevice, because choosing a degree unit may read its
        // latitude and longitude.
        zone = (Zone) getIntent().getSerializableExtra("Zone");
        zoneWeather = (Weather) getIntent().getSerializableExtra("Weather");

        // The unit chosen in initDevice selects the range in setTempRangeData. That range drives
        // every temperature-to-progress conversion in initView. loadSchedules fills the lists that
        // updateScheduleColor reads when updateView runs.
        initDevice();
        setTempRangeData();
        loadSchedules();
        initView();

        updateView(selected_tst.getOption());

        // Demo mode has no device to wait for, so processing ends at once and the current option
        // is stored.
        if (TELE_MOD_CURNT ==TELE_MOD_DEMO){
            endProcessingUI();
            saveThermostatOption();
        }
        else if (TELE_MOD_CURNT ==TELE_MOD_NSD){
            // NSD discovery looks for the device's name. Polling and the first full read wait for
            // onNsdServiceResolved. The messenger reports back to this activity and has a
            // connection timeout of 7000.
            NsdInit(selected_tst.getName());
            messenger=new NetMessenger(this.selected_tst.getName(),this);
            messenger.onCreate(this);
            messenger.setConnection_timeout(7000);
        }
        else if (TELE_MOD_CURNT ==TELE_MOD_WIFI){
            // Device names containing "Demo" are read under a fixed cloud name instead of their
            // own; the reply reaches onCloudTaskCompleted.
            if (selected_tst.getName().contains("Demo"))
                cloudReadState("IGTST");
            else
                cloudReadState(selected_tst.getName());
        }



    }

    /**
     * Loads the stored option by device name into selected_tst, then fills in a degree unit if
     * none is stored yet.
     */
    private void initDevice() {

        ThermostatOptionDB optionDB = new ThermostatOptionDB(this);
        optionDB.open();
        ThermostatOption thermostatOption = optionDB.getThermostatOptionBasedOnName(selected_dev.getName());
        optionDB.close();

        if (thermostatOption==null){
            Log.e(TAG, "initDevice: thermostatOption is null");
        }
        selected_tst.setOption(thermostatOption);
        decideThermostatDegreeUnit();

    }

    /**
     If no degree unit is stored yet, decide it from the zone's location.
     */
    private void decideThermostatDegreeUnit() {
        // -1 means no unit has been stored. The chosen unit comes with default set and last
        // temperatures in that unit, 75 and 70 for unit 0 or 24 and 21 for unit 1. The custom mode
        // presets are converted to the unit before everything is saved.
        if (selected_tst.getOption().getUnit()==-1) {
            ReverseGeo mRGeo = new ReverseGeo(this);
            boolean use_fah = mRGeo.isLocationUseFah(zone.getLatitude(), zone.getLongitude());
            if (use_fah) {
                Log.e(TAG, "decideThermostatDegreeUnit: decide to use Fah");
                selected_tst.getOption().setUnit(0);
                selected_tst.getOption().setSet_temp_manual(75);
                selected_tst.getOption().setLast_temp(70);
                selected_tst.getOption().getCustom_modes_set().updateCustomConfigBasedOnDegree(selected_tst.getThermostaModel(), 0);
            } else {
                Log.e(TAG, "decideThermostatDegreeUnit: decide to use cel");
                selected_tst.getOption().setUnit(1);
                selected_tst.getOption().setSet_temp_manual(24);
                selected_tst.getOption().setLast_temp(21);
                selected_tst.getOption().getCustom_modes_set().updateCustomConfigBasedOnDegree(selected_tst.getThermostaModel(), 1);
            }
            saveThermostatOption();
        }
    }

    //Logical: Activity
    private void setTempRangeData() {
        // Takes the arc bounds from the thermostat model for the option's unit. If neither unit
        // test is true, the bounds stay as they were, which before any call are 6 and 35.
        if (selected_tst.getOption().isUnitCelsius()) {
            minTemp=selected_tst.getThermostaModel().getCel_min();
            maxTemp=selected_tst.getThermostaModel().getCel_max();
        }
        else if (selected_tst.getOption().isUnitFahrenheit()) {
            minTemp=selected_tst.getThermostaModel().getFah_min();
            maxTemp=selected_tst.getThermostaModel().getFah_max();
        }
    }
    //Logical:activity
    private void settingTemperature(){
        // The stored temperature is read back from the arc, so it is whatever
        // convertProgressToTemp gives for the thumb's position. It is saved before sending. Only
        // Bluetooth and NSD send anything; in Wi-Fi and demo mode the change is only stored.
        selected_tst.getOption().setSet_temp(convertProgressToTemp(saTemp.getProgress()));
        saveThermostatOption();
        if (TELE_MOD_CURNT ==TELE_MOD_BLUETOOTH){
            bleSettingTemperature(selected_tst.getOption());
        }
        else if (TELE_MOD_CURNT ==TELE_MOD_NSD){
            NsdSetSettingTemperature(selected_tst.getOption().getSettingTemp());
        }
    }
    //Logical: activity
    private void settingFanMode() {
        // Only NSD sends the fan mode; every other mode just stores it.
        saveThermostatOption();
        if (TELE_MOD_CURNT ==TELE_MOD_NSD){
            NsdSettingFanMode(selected_tst.getOption().getFan_mode());
        }
    }
    //Logical: activity
    private void settingTempMode(){
        // Stores the mode, then sends it over Bluetooth or NSD; other modes only store it.
        saveThermostatOption();
        if (TELE_MOD_CURNT ==TELE_MOD_BLUETOOTH){
            bleSettingTemperatureMode(selected_tst.getOption());
        }
        else if (TELE_MOD_CURNT ==TELE_MOD_NSD){
            NsdSettingTemperatureMode(selected_tst.getOption().getTemp_mode());
        }
    }
    //Logical: activity
    private void setToCustomMode(){
        // The mode is sent first; the temperature follows once the mode has been set.
        saveThermostatOption();
        // The chain runs only in NSD. In any other mode nothing is sent and current_complex_task
        // stays empty.
        if (TELE_MOD_CURNT ==TELE_MOD_NSD){
            NsdSettingTemperatureMode(selected_tst.getOption().getTemp_mode());
            current_complex_task=COMPLEX_TASK_fav_mode;
        }
    }
    /**
     * Ends the busy indicator whether or not the command succeeded; success and message are not
     * read.
     */
    @Override
    public void onActionCommandsTaskComplete(boolean success, String message) {
        endProcessingUI();
    }

    /**
     * Processing ends only once bleInstrDoer exists, because every BLE operation below passes it
     * to the thermostat.
     */
    @Override
    public void onBleGattServiceDiscovered() {
        super.onBleGattServiceDiscovered();
        if (bleInstrDoer!=null){
            endProcessingUI();
        }
    }

    private void bleSettingTemperature(ThermostatOption option){
        // Nothing is sent while disconnected or while another operation is in progress. The option
        // has already been saved by then, so the device can lag behind the screen.
        if (getmIsConnected()&&!mIsProcessing){
            startProcessingUI();
            // Only two BLE temperature operations exist, one for 10 and one for 30. An exact 10 or
            // 30 goes straight to its operation.
            if (option.getSettingTemp()==10||option.getSettingTemp()==30){
                Log.d(TAG, "bleSettingTemperature: start actually doing the work");
                if (option.getSettingTemp()==10){
                    connectingOperationBle("ThermoSet10");
                }
                else if (option.getSettingTemp()==30){
                    connectingOperationBle("ThermoSet30");
                }
                else{
                    Log.e(TAG, "bleSettingTemperature: not support that temperature : "+option.getSettingTemp());
                }
            }
            else{
                Log.d(TAG, "bleSettingTemperature: modify the thermostat temperature");
                // Any other set temperature sends the nearer of the two, and a tie goes to 30
                // because the test is strict. For example, 18 is 8 from 10 and 12 from 30, so
                // ThermoSet10 is sent; 20 is 10 from each, so ThermoSet30 is sent.
                if (Math.abs(option.getSettingTemp()-10)<Math.abs(option.getSettingTemp()-30)){
                    connectingOperationBle("ThermoSet10");
                }
                else{
                    connectingOperationBle("ThermoSet30");

                }
            }
        }

    }
    /**
     * Like bleSettingTemperature, this does nothing while disconnected or busy.
     */
    private void bleSettingTemperatureMode(ThermostatOption option){
        if (getmIsConnected()&&!mIsProcessing ){
            startProcessingUI();

            // Only heat (2) and off (0) have BLE operations. For cool or auto nothing is sent, so
            // processing ends at once.
            switch (option.getTemp_mode()) {
                case 2:
                    connectingOperationBle("ThermoHeating");
                    break;

                case 0:
                    connectingOperationBle("Thermo_OFF");
                    break;
                default:
                    endProcessingUI();
            }

        }
    }

    /**
     * Runs the named operation on the thermostat in the background through the BLE doer;
     * completion is reported to the inherited bleAsyncTaskCompleteListener.
     */
    private void connectingOperationBle(String op_name){
        Log.d(TAG, "connectingOperationBle , start do work");
        selected_tst.deviceViewAsyncTask(mContext,bleInstrDoer,bleAsyncTaskCompleteListener,op_name);
    }

    /**
     * Stores the resolved host address used by every later NSD message and stops discovery. It
     * then schedules the first poll 30 seconds out and reads all registers at once, so the screen
     * refreshes before the first poll.
     */
    @Override
    public void onNsdServiceResolved() {
        endProcessingUI();
        nsdServiceHostAddress = mNsdHelper.getChosenServiceInfo().getHost().getHostAddress();
        mNsdHelper.stopDiscovery();
        repeat_update_handler.postDelayed(repeat_update_runnable,repeat_update_interval);
        connectingOperationNsd("read all register values",new String[]{"read heating state"});
    }
    /**
     * Takes results from the NSD background tasks and, through onMessageTaskFinishHTTP, from the
     * messenger. A non-zero error code returns before the chain is checked, so
     * current_complex_task keeps its value until a later result with the expected name arrives.
     */
    @Override
    public void onNsdServiceTaskCompleted(String op_name, String[] results, int error_code) {
        endProcessingUI();
        if (error_code!=0){
            Log.e(TAG, "onNsdServiceTaskCompleted: something wrong happend: "+error_code);
            return;
        }
        switch (op_name){
            case "read all register values":
                // The register values overwrite the option, which is then stored and redrawn.
                selected_tst.getOption().updateVal(op_name,results );
                saveThermostatOption();
                updateView(selected_tst.getOption());
                break;


        }
        // Favourite chain: a finished mode message sends the temperature, and a finished
        // temperature message clears the task and saves. Results with other names, or any result
        // while the task is empty, leave it unchanged.
        switch (current_complex_task){
            //start task two after task one ends
            case COMPLEX_TASK_fav_mode:
                if (op_name.equals("setting thermostat mode")){
                    //start to setting temperature
                    NsdSetSettingTemperature(selected_tst.getOption().getSettingTemp());
                    Log.e(TAG, "onNsdServiceTaskCompleted: do things one by one: start setting temperature");
                }
                else if (op_name.equals("setting temperature")){
                    current_complex_task=COMPLEX_TASK_EMPTY;
                    saveThermostatOption();
                    Log.e(TAG, "onNsdServiceTaskCompleted: do things one by one and finished favourite configuration");
                }
        }
    }

    /**
     * Runs a background operation against the NSD host or, in Wi-Fi mode, passes a fixed text
     * where the host address goes. In any other mode nothing runs. This activity is passed as the
     * listener for the result.
     */
    private void connectingOperationNsd(String op_name, String[] inputs){
        if (TELE_MOD_CURNT ==TELE_MOD_NSD){
            selected_tst.deviceViewAsyncTask(mContext,nsdServiceHostAddress,this,op_name,inputs);

        }
        else if (TELE_MOD_CURNT ==TELE_MOD_WIFI){
            selected_tst.deviceViewAsyncTask(mContext,"Use the predefined cloud address",this,op_name,inputs);
        }


    }
    /* can directly setting the temperature, in the unit shown*/
    private void NsdSetSettingTemperature(float target_temp){
        // The device takes a raw value. The model converts from Fahrenheit when the unit is
        // Fahrenheit and from Celsius for any other unit. The task is then queued and the queue
        // started on the messenger, whose listener is this activity.
        int raw_temp = selected_tst.getOption().isUnitFahrenheit() ? selected_tst.getThermostaModel().trans_temp_fah_to_raw(target_temp) : selected_tst.getThermostaModel().trans_temp_cel_to_raw(target_temp);
        MessageTask messageTask = selected_tst.getMessageTaskSetTemperature(nsdServiceHostAddress, raw_temp);
        messenger.addMessageTask(messageTask);
        messenger.startMessageQueue();
    }
    /* can directly setting the TempMode*/
    private void NsdSettingTemperatureMode(int target_temp_mode){
        // Queues the mode change. In the favourite chain, its completion is what sends the
        // temperature.
        MessageTask messageTask = selected_tst.getMessageTaskSetMode(nsdServiceHostAddress,target_temp_mode);
        messenger.addMessageTask(messageTask);
        messenger.startMessageQueue();
    }

    private void NsdSettingFanMode(int target_fan_mode){
        // Queues the fan mode on the same messenger and starts the queue.
        MessageTask messageTask = selected_tst.getMessageTaskSetFanMode(nsdServiceHostAddress,target_fan_mode);
        messenger.addMessageTask(messageTask);
        messenger.startMessageQueue();
    }




    /* process the responses*/
    private void onCloudTaskCompleted(String op_name,String cloud_response){
        // Success and failure both end here; a failed request arrives with the text "cloud error"
        // as the response. Either way the option is saved and redrawn, but only "read all register
        // values" changes it.
        endProcessingUI();
        switch (op_name){
            case "read all register values":
                selected_tst.getOption().updateValCloud(op_name,cloud_response);

        }
        saveThermostatOption();
        updateView(selected_tst.getOption());

    }


    private void cloudReadState(String device_name){
        startProcessingUI();
        // A GET for the device state goes through the shared Volley queue. The op name is given to
        // both listeners, so either outcome reaches onCloudTaskCompleted under the same name.
        String url = ServerURLs.DeviceState.getDeviceStateURL(device_name);
        String op_name="read all register values";
        StringRequest request = new StringRequest(Request.Method.GET, url,createMyReqSrListener(op_name),createMyReqErrorListener(op_name));
        Log.e(TAG, "cloudReadState: start ");
        MyVolley.getInstance(this).addToRequestQueue(request);

    }

    /**
     * The op name is captured so the success callback can say which request it answers.
     */
    private Response.Listener<String> createMyReqSrListener(final String task_idx) {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                onCloudTaskCompleted(task_idx,response);
            }
        };
    }
    /**
     * An error is reported as a normal completion whose response is "cloud error"; the VolleyError
     * itself is not passed on.
     */
    private Response.ErrorListener createMyReqErrorListener(final String task_idx) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onCloudTaskCompleted(task_idx,"cloud error");

            }
        };
    }

    //Logical: UI
    @Override
    public void startProcessingUI() {
        // Shows the bar directly, so this must be called on the UI thread, unlike endProcessingUI.
        super.startProcessingUI();
        pbProcessing.setVisibility(View.VISIBLE);
    }

    @Override
    public void endProcessingUI() {
        super.endProcessingUI();
        // Hiding is posted to the UI thread, so callers on any thread can end processing.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pbProcessing.setVisibility(View.INVISIBLE);
            }
        });

    }

    //Visual: 找各个组件
    private void initView() {
        TextView titleView = findViewById(R.id.thermostat_title);

        // The text fields start from the stored option; updateView refreshes them later.
        tvTempCurntValue = findViewById(R.id.thermostat_tv_tempCV);
        tvTempCurntValue.setText(selected_tst.getOption().getLastTempStr());
        tvTempValue = findViewById(R.id.thermostat_tv_tempV);
        tvTempValue.setText(selected_tst.getOption().getSettingTempStr());
        tvTempValueFraction = findViewById(R.id.thermostat_tv_tempV_fraction);
        tvTempValueFraction.setText(selected_tst.getOption().getSettingTempFractionStr());
        tvTemp_value_symbol = findViewById(R.id.thermostat_tv_tempV_symbol);
        tvTempCVDesp = findViewById(R.id.thermostat_tv_desp_tempCV);
        DecoView decoViewSeriesAnimator = (DecoView) findViewById(R.id.thermostat_dynamicArc);
        // The gauge starts from the last temperature and set_temp_manual, both converted with the
        // range set just before initView.
        temperatureAnimationManager = new DecoViewTwoSeriesAnimaManager(decoViewSeriesAnimator);
        temperatureAnimationManager.initDecoView(selected_tst.getOption().getTemp_mode(), convertTempToProgress(selected_tst.getOption().getLast_temp()), convertTempToProgress(selected_tst.getOption().getSet_temp_manual()));

        saTemp = findViewById(R.id.thermostat_sa_temp);
        // The arc and its progress are transparent, so only the SeekArc thumb shows; the visible
        // arcs are drawn by the DecoView.
        saTemp.setArcColor(ContextCompat.getColor(this, R.color.Transparent));
        saTemp.setProgressColor(ContextCompat.getColor(this, R.color.Transparent));
        saTemp.setProgress(convertTempToProgress(selected_tst.getOption().getSettingTemp()));
        saTemp.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {
            @Override
            public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {
                // Splits the temperature text at the dot: 20.5 gives "20" and ".5°", and 21.0
                // gives "21" and "°". The setting arc follows each step, but nothing is sent while
                // dragging.
                String[] tempParts = (convertProgressToTemp(progress) + "").split("\\.");
                tvTempValue.setText(tempParts[0]);
                if (tempParts.length>1){
                    if (tempParts[1].equals("0")){
                        tvTempValueFraction.setText("°");
                    }
                    else{
                        tvTempValueFraction.setText("."+tempParts[1]+"°");

                    }
                }
                else{
                    tvTempValueFraction.setText("°");

                }
                temperatureAnimationManager.settingTempSeriesMove(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekArc seekArc) {
            }

            @Override
            public void onStopTrackingTouch(SeekArc seekArc) {
                // Sends only when the finger lifts. It then refreshes the favourite and schedule
                // icons, which compare the option with stored presets and schedules, and starts
                // the sweep if the new setting calls for it.
                Log.d(TAG, "onStopTrackingTouch: prepare to update temp value to thermostat...");
                settingTemperature();
                updateCustomModeIcon(selected_tst.getOption());
                updateScheduleColor();
                temperatureAnimationManager.startCurntSeriesMoveAnimation();
            }
        });

        ibOff = (ImageButton) findViewById(R.id.thermostat_ib_off);
        ibCool = (ImageButton) findViewById(R.id.thermostat_ib_cool);
        ibHeat = (ImageButton) findViewById(R.id.thermostat_ib_heat);
        ibHeatCool = (ImageButton) findViewById(R.id.thermostat_ib_heatcool);
        ibFan = (ImageButton) findViewById(R.id.thermostat_ib_fan);
        ibFavourite = (ImageButton) findViewById(R.id.thermostat_ib_faviourite);
        ibSchedule = (ImageButton) findViewById(R.id.thermostat_ib_timer);
        // Schedule and geofence open other screens. Mode, fan, favourite and setting buttons get
        // no listener here; the public ...OnClick methods below handle them.
        ibSchedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toScheduleActivity();
            }
        });
        ibGeoFence = (ImageButton) findViewById(R.id.thermostat_ib_geofence);
        ibGeoFence.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toGeoFenceActivity();
            }
        });
        ibSetting = (ImageButton) findViewById(R.id.thermostat_ib_setting);
        tvOff=(TextView)findViewById(R.id.thermostat_tv_desp_Off);
        tvCool=(TextView)findViewById(R.id.thermostat_tv_desp_cool);
        tvHeat=(TextView)findViewById(R.id.thermostat_tv_desp_heat);
        tvHeatCool=(TextView)findViewById(R.id.thermostat_tv_desp_heatcool);
        tvFan=(TextView)findViewById(R.id.thermostat_tv_desp_fan);
        tvFavourite=(TextView)findViewById(R.id.thermostat_tv_desp_fav);
        tvSchedule=(TextView)findViewById(R.id.thermostat_tv_desp_timer);
        tvGeoFence=(TextView)findViewById(R.id.thermostat_tv_desp_geofence);

        pbProcessing = (ProgressBar) findViewById(R.id.thermostat_pb_processing);

        // Needs zoneWeather from the intent.
        initWeatherViews();

    }

    private void initWeatherViews() {
        ivWeather = (ImageView) findViewById(R.id.thermostat_iv_weather);
        // Starts with the blue image and the cool colour, whatever the mode.
        ivWeather.setImageResource(zoneWeather.getWeatherImageId("blue"));
        tvWeatherDegree = (TextView) findViewById(R.id.thermostat_tv_weather_temp);
        tvWeatherDegree.setText(zoneWeather.getWeatherDegree());
        tvWeatherDegree.setTextColor(ContextCompat.getColor(this, R.color.thermostatModeCool));

    }

    /**
     * Maps the mode to an image variant and a text colour. Off (0) and mode 4 share the white
     * image, and an unknown mode is logged and leaves both unchanged.
     */
    private void updateWeatherViews(ThermostatOption option) {
        switch(option.getTemp_mode()) {
            case 2:
                ivWeather.setImageResource(zoneWeather.getWeatherImageId("red"));
                tvWeatherDegree.setTextColor(ContextCompat.getColor(this, R.color.thermostatModeHeat));
                break;
            case 3:
                ivWeather.setImageResource(zoneWeather.getWeatherImageId("blue"));
                tvWeatherDegree.setTextColor(ContextCompat.getColor(this, R.color.thermostatModeCool));
                break;
            case 0:
                ivWeather.setImageResource(zoneWeather.getWeatherImageId("white"));
                tvWeatherDegree.setTextColor(ContextCompat.getColor(this, R.color.thermostatModeOff));
                break;
            case 4:
                ivWeather.setImageResource(zoneWeather.getWeatherImageId("white"));
                tvWeatherDegree.setTextColor(ContextCompat.getColor(this, R.color.thermostatModeOff));
                break;
            default:
                Log.e(TAG, "updateWeatherViews: unexpected thermo mode and icon color: "+option.getTemp_mode());
        }
    }

    private void brochureDemo() {
        // Overwrites the temperature and weather texts with fixed sample values. The next
        // updateView replaces the temperature texts but not the weather text.
        tvTempCurntValue.setText("96°");
        tvTempValue.setText("70");
        tvTempValueFraction.setText("°");
        tvWeatherDegree.setText("100°");
    }

    //Logical: Activity
    private float convertProgressToTemp(int progress) {
        // Maps progress 0 to 100 onto minTemp to maxTemp in half-degree steps. Everything inside
        // the parentheses is integer arithmetic, and only the last division is by 2f. With 6 and
        // 35, progress 50 gives 50*58/100 = 29, plus 12 is 41, and 41/2 is 20.5. Progress 0 gives
        // 6.0 and 100 gives 35.0.
        return (progress * ((maxTemp - minTemp) * 2) / 100 + (minTemp * 2)) / 2f;
    }
    //Logical: Activity
    private int convertTempToProgress(float temp){
        // Inverse of convertProgressToTemp, truncated toward zero: 20.5 gives (41-12)*100/58 = 50.
        // A round trip can drop half a degree, since 21.0 gives 3000/58 = 51, which converts back
        // to 20.5. Temperatures outside the range give progress below 0 or above 100; nothing
        // clamps here.
        return (int)((temp*2-minTemp*2)*100)/((maxTemp-minTemp)*2);
    }

    //Visual
    public void updateView(ThermostatOption option) {
        // Redraws every part from the option. It uses the views and gauge built in initView and
        // the schedule lists from loadSchedules, so it can only run after both.
        saTemp.setProgress(convertTempToProgress(option.getSettingTemp()));
        updateTempProgressColor(option);
        updateProgressText(option);
        temperatureAnimationManager.update(option);

        updateTempButtonsColor(option);
        updateibFanColor(option.getFan_mode());
        updateCustomModeIcon(option);
        updateScheduleColor();

    }
    //Visual
    private void updateTempButtonsColor(ThermostatOption option){
        int thermo_mode = option.getTemp_mode();

        updateibOffColor(thermo_mode);
        updateibCoolColor(thermo_mode);
        updateibHeatColor(thermo_mode);
        updateibHeatCoolColor(thermo_mode);

    }
    //Visual
    private void updateibOffColor(int modeCode) {
        // Modes 3 and 2 tint the off button blue or red, 0 and 4 make it grey, and any other code
        // leaves it unchanged.
        switch(modeCode){
            case 3:
                ibOff.setImageResource(R.drawable.thermo_shutdown_100_blue);
                tvOff.setTextColor(ContextCompat.getColor(this, R.color.thermostatModeCool));
                break;
            case 2:
                ibOff.setImageResource(R.drawable.thermo_shutdown_100_red);
                tvOff.setTextColor(ContextCompat.getColor(this, R.color.thermostatModeHeat));
                break;
            case 0:
                ibOff.setImageResource(R.drawable.thermo_shutdown_100_grey);
                tvOff.setTextColor(ContextCompat.getColor(this, R.color.thermostatModeOff));
                break;
            case 4:
                Log.e(TAG, "ibOffColor: the color of ibOff for [Head and cool ] are not implemented yet!");
                ibOff.setImageResource(R.drawable.thermo_shutdown_100_grey);
                tvOff.setTextColor(ContextCompat.getColor(this, R.color.thermostatModeOff));
                break;

        }
    }
    //Visual
    private void updateibCoolColor(int modeCode){

        if (modeCode==3){
            ibCool.setImageResource(R.drawable.thermo_cooling_100_blue);
            tvCool.setTextColor(ContextCompat.getColor(this, R.color.thermostatModeCool));
        }else{
            ibCool.setImageResource(R.drawable.thermo_cooling_100_grey);
            tvCool.setTextColor(ContextCompat.getColor(this, R.color.thermostatModeOff));
        }
    }
    //Visual
    private void updateibHeatColor(int modeCode){

        if (modeCode==2){
            ibHeat.setImageResource(R.drawable.thermo_heating_100_red);
            tvHeat.setTextColor(ContextCompat.getColor(this, R.color.thermostatModeHeat));
        }else{
            ibHeat.setImageResource(R.drawable.thermo_heating_100_grey);
            tvHeat.setTextColor(ContextCompat.getColor(this, R.color.thermostatModeOff));
        }
    }
    //Visual
    private void updateibHeatCoolColor(int modeCode){
        // Only the image depends on mode 4; the label keeps the off colour in both branches.
        if (modeCode!=4){
            ibHeatCool.setImageResource(R.drawable.thermo_heatcool_grey);
            tvHeatCool.setTextColor(ContextCompat.getColor(this, R.color.thermostatModeOff));
        }else{
            ibHeatCool.setImageResource(R.drawable.thermo_heatcool_color);
            tvHeatCool.setTextColor(ContextCompat.getColor(this, R.color.thermostatModeOff));

        }
    }

    //Visual
    private void updateibFanColor(int fanMode){
        // Fan mode 0 shows grey and any other value shows blue.
        if (fanMode==0) {
            ibFan.setImageResource(R.drawable.thermo_fan_100_grey);
            tvFan.setTextColor(ContextCompat.getColor(this, R.color.thermostatModeOff));
        }
        else{
            ibFan.setImageResource(R.drawable.thermo_fan_100_blue);
            tvFan.setTextColor(ContextCompat.getColor(this, R.color.thermostatModeCool));

        }
    }

    //Visual
    private void updateProgressText(ThermostatOption option) {
        // Any mode but off shows the set temperature, its fraction and the current temperature.
        // The label colour follows modes 2, 3 and 4 and stays unchanged for other codes. When off,
        // the number area shows a word instead: "Off" with the fan on auto, otherwise the two-line
        // fan text.
        if (option.getTemp_mode()!=0) {
            tvTempValue.setText((option.getSettingTempStr()));
            tvTempValueFraction.setVisibility(View.VISIBLE);
            tvTempValueFraction.setText(option.getSettingTempFractionStr());
            tvTempCVDesp.setVisibility(View.VISIBLE);
            if (option.getTemp_mode() == 2) {
                tvTempCVDesp.setTextColor(ContextCompat.getColor(this, R.color.thermostatModeHeat));
            } else if (option.getTemp_mode() == 3) {
                tvTempCVDesp.setTextColor(ContextCompat.getColor(this, R.color.thermostatModeCool));
            } else if (option.getTemp_mode() == 4) {
                tvTempCVDesp.setTextColor(ContextCompat.getColor(this, R.color.thermostatModeOff));
            }

            tvTempCurntValue.setVisibility(View.VISIBLE);
            tvTempCurntValue.setText(option.getLastTempStr());

        }
        else{
            tvTempCurntValue.setVisibility(View.GONE);
            tvTempValueFraction.setVisibility(View.GONE);
            tvTemp_value_symbol.setVisibility(View.GONE);
            tvTempCVDesp.setVisibility(View.GONE);
            String screenMeg;
            if (option.isFanModeAuto()){
                screenMeg = MODE_OFF;
            }
            else{
                screenMeg = FAN_MODE_ON;
            }
            tvTempValue.setText(screenMeg);
        }

    }
    //Visual
    private void updateTempProgressColor(ThermostatOption option) {
        // Heat and cool enable the arc and tint the texts and thumb. Off disables the arc and
        // greys the texts but keeps the thumb drawable. Mode 4 matches no branch, so the arc and
        // colours stay as the previous mode left them.
        if (option.getTemp_mode() == 2) {
            saTemp.setEnabled(true);
            tvTempValue.setTextColor(ContextCompat.getColor(this, R.color.thermostatModeHeat));
            tvTempValueFraction.setTextColor(ContextCompat.getColor(this, R.color.thermostatModeHeat));
            tvTemp_value_symbol.setTextColor(ContextCompat.getColor(this, R.color.thermostatModeHeat));
            tvTempCurntValue.setTextColor(ContextCompat.getColor(this, R.color.thermostatModeHeat));
            saTemp.setmThumb(ContextCompat.getDrawable(this, R.drawable.seek_arc_control_selector_red));
        } else if (option.getTemp_mode() == 3) {
            saTemp.setEnabled(true);
            tvTempValue.setTextColor(ContextCompat.getColor(this, R.color.thermostatModeCool));
            tvTempValueFraction.setTextColor(ContextCompat.getColor(this, R.color.thermostatModeCool));
            tvTemp_value_symbol.setTextColor(ContextCompat.getColor(this, R.color.thermostatModeCool));
            tvTempCurntValue.setTextColor(ContextCompat.getColor(this, R.color.thermostatModeCool));
            saTemp.setmThumb(ContextCompat.getDrawable(this, R.drawable.seek_arc_control_selector_blue));

        } else if (option.getTemp_mode() == 0) {
            saTemp.setEnabled(false);

            tvTempValue.setTextColor(ContextCompat.getColor(this, R.color.thermostatModeOff));
            tvTempValueFraction.setTextColor(ContextCompat.getColor(this, R.color.thermostatModeOff));
            tvTemp_value_symbol.setTextColor(ContextCompat.getColor(this, R.color.thermostatModeOff));
            tvTempCurntValue.setTextColor(ContextCompat.getColor(this, R.color.thermostatModeOff));

        }
    }

    //Visual
    private void updateCustomModeIcon(ThermostatOption option){
        // isModeFav is whatever the stored custom mode set reports when it checks the option
        // against itself. A preset icon is coloured only when that check passes, and grey
        // otherwise. The nfc icon is blue in every case. Favourite and eco take red, blue or white
        // for modes 2, 3 or 4 and keep the old image for any other mode. An empty name shows the
        // grey favourite, and unknown names keep the old image.
        boolean isModeFav =selected_tst.getOption().getCustom_modes_set().checkIfStateMatch(option);
        switch (option.getCustom_mode()){
            case "thermo_nfc":
                ibFavourite.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.nfc_checkpoint_100_blue));
                break;
            case "thermo_icecream":
                if (isModeFav){
                    ibFavourite.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.thermo_icecream_100_blue));
                }
                else{
                    ibFavourite.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.thermo_icecream_100_grey));
                }
                break;
            case "thermo_hotdog":
                if (isModeFav){
                    ibFavourite.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.thermo_hotdog_100_red));
                }
                else{
                    ibFavourite.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.thermo_hotdog_100_grey));
                }
                break;
            case "thermo_favourite":
                if (isModeFav){
                    switch (option.getTemp_mode()){
                        case 2:
                            ibFavourite.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.thermo_favourite_100_red));
                            break;
                        case 3:
                            ibFavourite.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.thermo_favourite_100_blue));
                            break;
                        case 4:
                            ibFavourite.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.thermo_favourite_100_white));
                            break;
                    }
                }
                else{
                    ibFavourite.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.thermo_favourite_100_grey));
                }

                break;
            case "thermo_eco":

                if (isModeFav){
                    switch (option.getTemp_mode()){
                        case 2:
                            ibFavourite.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.thermo_eco_100_red));
                            break;
                        case 3:
                            ibFavourite.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.thermo_eco_100_blue));
                            break;
                        case 4:
                            ibFavourite.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.thermo_eco_100_white));
                            break;
                    }
                }
                else{
                    ibFavourite.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.thermo_eco_100_grey));
                }
                break;
            case "":
                ibFavourite.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.thermo_favourite_100_grey));
                break;

        }
    }

    private void updateScheduleColor(){

        // No slots means grey. Otherwise the slot that started most recently decides: if its
        // schedule's operation is OFF the icon is grey, and any other operation gives blue only
        // when mode and temperature match. If no schedule has that slot's id, the icon keeps its
        // image.
        if (relatedSchedulMinutesList.size()==0){
            ibSchedule.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.thermo_timer_100_grey));
        }
        else {
            ScheduleUnitMinutes lastScheduleMinute = findLastSchedule();
            for (ScheduleUnit schedule : relatedScheduleList) {
                if (schedule.getSchedule_id() == lastScheduleMinute.getSchedule_id()) {
                    if (schedule.getOperation().equals("OFF")) {
                        ibSchedule.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.thermo_timer_100_grey));
                        break;
                    } else {
                        if (isSameWithSchedule(schedule)) {
                            Log.e(TAG, "updateScheduleColor: in schedule . color blue");
                            ibSchedule.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.thermo_timer_100_blue));
                        } else {
                            ibSchedule.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.thermo_timer_100_grey));
                        }
                        break;

                    }
                }
            }
        }
    }

    //Visual
    public void thermoibOffOnClick(View view){
        // Each mode button sets its code (off 0, cool 3, heat 2, heat-cool 4) together with fan
        // mode 0, redraws, then saves and sends through settingTempMode. The View parameter is not
        // used.
        selected_tst.getOption().setTemp_mode(0);
        selected_tst.getOption().setFan_mode(0);


        updateView(selected_tst.getOption());
        settingTempMode();
    }
    //Visual
    public void thermoibCoolOnClick(View view){
        // Cool is mode 3; the sequence matches the off button.
        selected_tst.getOption().setTemp_mode(3);
        selected_tst.getOption().setFan_mode(0);

        updateView(selected_tst.getOption());
        settingTempMode();

    }
    //Visual
    public void thermoibHeatOnClick(View view){
        // Heat is mode 2; the sequence matches the off button.
        selected_tst.getOption().setTemp_mode(2);
        selected_tst.getOption().setFan_mode(0);

        updateView(selected_tst.getOption());
        settingTempMode();

    }
    //Visual
    public void thermoibHeatCoolOnClick(View view){
        // Heat-cool is mode 4, which several redraw methods leave partly unchanged.
        selected_tst.getOption().setTemp_mode(4);
        selected_tst.getOption().setFan_mode(0);

        updateView(selected_tst.getOption());
        settingTempMode();

    }
    //Visual
    public void thermoibFanOnClick(View view){
        // Toggles between auto and fan mode 1. The toast reports the new state and is skipped
        // while the mode is off, because the number area then shows the fan state.
        if (selected_tst.getOption().isFanModeAuto()){
            selected_tst.getOption().setFan_mode(1);
        }
        else{
            selected_tst.getOption().setFan_mode(0);

        }

        if (!selected_tst.getOption().isTempModeOff()) {
            Toast.makeText(this, "The fan is " + (selected_tst.getOption().isFanModeAuto() ? "AUTO" : "ON")+".", Toast.LENGTH_SHORT).show();
        }
        updateView(selected_tst.getOption());
        settingFanMode();

    }

    public void thermoibSettingOnClick(View view){
        // Opens the settings dialog with the custom modes JSON, the unit and the model. This
        // activity implements the dialog's listener, whose callbacks are onSettingDialogUpdate and
        // onDegreeUnitUpdate.
        FragmentManager fm = getFragmentManager();
        ThermostatSettingFragment thermoSetDialog = ThermostatSettingFragment.newInstance("Some Title",selected_tst.getOption().getCustom_modes_set_json(),selected_tst.getOption().getUnit(),selected_tst.getThermostaModel());
        thermoSetDialog.setStyle(DialogFragment.STYLE_NORMAL,R.style.ThermoDialogTheme);
        thermoSetDialog.show(fm,"test");
    }
    @Override
    public void onSettingDialogUpdate(String data_json_str){
        // Replaces the custom mode set from the dialog's JSON and saves it; nothing is redrawn or
        // sent.
        selected_tst.getOption().updateCustom_modes_set(data_json_str);
        saveThermostatOption();
    }

    @Override
    public void onDegreeUnitUpdate(int selected) {
        // The range must be recomputed before updateView, because the arc's progress is converted
        // with minTemp and maxTemp. Stored temperatures are not converted, so the same numbers are
        // read in the new unit. Unit 0 is the one decideThermostatDegreeUnit picks for Fahrenheit
        // locations.
        selected_tst.getOption().setUnit(selected);
        saveThermostatOption();
        setTempRangeData();
        updateView(selected_tst.getOption());
        if (selected==0) {
            Toast.makeText(this,"Fahrenheit degree format no completed yet.\n Please use it carefully",Toast.LENGTH_SHORT).show();
        }
    }

    public void thermoibFavOnClick(View view){
        FragmentManager fm = getFragmentManager();
        // The choice comes back through onFinishFavDialog as a resource name.
        ThermostatFavFragment thermoFavDialog = ThermostatFavFragment.newInstance("Some Title");
        thermoFavDialog.setStyle(DialogFragment.STYLE_NORMAL,R.style.ThermoDialogTheme);
        thermoFavDialog.show(fm,"fragment_edit_name");
    }


    @Override
    public void onFinishFavDialog(String ibFav_resource_name) {
        // Each preset applies only in certain modes: favourite in 2, 3 or 4, eco in 2 or 3, hotdog
        // and icecream in any mode. Otherwise, or for an unknown name, nothing changes. For
        // example, choosing eco while the mode is off (0) is ignored.
        boolean conditionApply = false;
        switch (ibFav_resource_name){
            case "thermo_favourite":
                if (selected_tst.getOption().getTemp_mode()==2||selected_tst.getOption().getTemp_mode()==3||selected_tst.getOption().getTemp_mode()==4){
                    conditionApply =true;
                }
                break;
            case "thermo_hotdog":
            case "thermo_icecream":
                conditionApply=true;
                break;
            case "thermo_eco":
                if (selected_tst.getOption().getTemp_mode()==2||selected_tst.getOption().getTemp_mode()==3){
                    conditionApply=true;
                }
                break;

            default:
                Log.e(TAG, "onFinishFavDialog: unexpected input mode : "+ibFav_resource_name);

        }
        if (conditionApply){
            // Records the preset for the current mode, then copies the preset's mode, set
            // temperature and fan into the option; if there is no current preset the option keeps
            // its values. The redraw happens before setToCustomMode saves and sends.
            selected_tst.getOption().setCustom_mode(ibFav_resource_name);
            selected_tst.getOption().getCustom_modes_set().setCustom_modes(ibFav_resource_name,selected_tst.getOption().getTemp_mode());
            ThermoConfigurationGson.CustomMode customMode = selected_tst.getOption().getCustom_modes_set().getCurrentCustomMode();
            if (customMode!=null){
                selected_tst.getOption().setTemp_mode(customMode.getTemp_mode());
                selected_tst.getOption().setSet_temp_manual(customMode.getSetting_temp());
                selected_tst.getOption().setFan_mode(customMode.getFan_mode());
            }

            updateView(selected_tst.getOption());

            setToCustomMode();

        }
    }



    //Logical
    private void saveThermostatOption() {
        // Opens and closes the database around each write.
        tstOptionDB.open();
        tstOptionDB.updateThermostatOption(selected_tst.getOption());
        tstOptionDB.close();

    }


    private void clearHandler(){
        // Removes every pending poll; the runnable posts itself again only in NSD mode.
        repeat_update_handler.removeCallbacksAndMessages(null);
    }
    private void restartHandler(){
        // Runs a poll at once instead of waiting for the interval. Outside NSD mode it does
        // nothing and does not repeat.
        repeat_update_handler.post(repeat_update_runnable);
    }

    private void toScheduleActivity(){
        // Schedules are edited on another screen; onResume reloads them when this one returns.
        Intent intent = new Intent(mContext,SchedulesActivity.class);
        intent.putExtra("Device",selected_dev);
        intent.putExtra("Zone",zone);
        startActivity(intent);
    }
    private void toGeoFenceActivity(){
        Intent intent = new Intent(mContext,GeoFenceActivity.class);
        intent.putExtra("selected_dev",selected_dev);
        startActivity(intent);
    }
    // Schedule functions


    ArrayList<ScheduleUnit> relatedScheduleList;
    /**
     * Every time slot of every schedule for this device and channel, in one flat list;
     * findLastSchedule sorts it in place.
     */
    ArrayList<ScheduleUnitMinutes> relatedSchedulMinutesList=new ArrayList<>();
    private void loadSchedules(){
        ScheduleDB scheduleDB = new ScheduleDB(this);
        scheduleDB.open();
        // Schedules are found by device name and channel.
        relatedScheduleList = scheduleDB.getAllSchedulesByDevice(this.selected_tst.getName(),this.selected_tst.getChannel());
        scheduleDB.close();
        loadScheduleMinutes(relatedScheduleList);
    }
    private void loadScheduleMinutes(ArrayList<ScheduleUnit> scheduleList){
        // Cleared first, so reloading in onResume does not duplicate slots.
        relatedSchedulMinutesList.clear();
        for (ScheduleUnit schedule:scheduleList) {
            ArrayList<ScheduleUnitMinutes> scheduleMinutes = schedule.getScheduleUnitMinuteList();
            relatedSchedulMinutesList.addAll(scheduleMinutes);
        }

    }

    private ScheduleUnitMinutes findLastSchedule(){
        Calendar calendar = Calendar.getInstance();
        int day_of_week=calendar.get(Calendar.DAY_OF_WEEK);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        // The current moment is built as a slot with id -1 from the day of week, hour and minute,
        // so it can be compared with the stored slots.
        ScheduleUnitMinutes now = new ScheduleUnitMinutes(-1,day_of_week,hour,min);
        // Sorting reorders the shared list itself.
        Collections.sort(relatedSchedulMinutesList);

        // The list must not be empty, which updateScheduleColor checks first. If now sorts before
        // the first slot, the last slot is returned, wrapping around the cycle. Otherwise the
        // result is slot i where slot i <= now < slot i+1. With sorted slots A, B and C, a time
        // between B and C gives B, and a time at or after C gives C.
        if (now.compareTo(relatedSchedulMinutesList.get(0))<0) {
            return relatedSchedulMinutesList.get(relatedSchedulMinutesList.size() - 1);

        }
        else {
            for (int i = 0; i < relatedSchedulMinutesList.size() - 1; i++) {
                if (now.compareTo(relatedSchedulMinutesList.get(i)) >= 0) {
                    if (now.compareTo(relatedSchedulMinutesList.get(i + 1)) < 0) {
                        return relatedSchedulMinutesList.get(i);
                    }
                }
            }

            return relatedSchedulMinutesList.get(relatedSchedulMinutesList.size() - 1);
        }
    }
    private boolean isSameWithSchedule(ScheduleUnit schedule){
        int schedule_mode;
        // Turns the schedule operation into a mode code; OFF and unknown operations both become 0.
        switch (schedule.getOperation()){
            case "OFF":
                schedule_mode = 0;
                Log.e(TAG, "isSameWithSchedule: last schedule mode should not be off. in comparison");
                break;
            case "AUTO":
                schedule_mode = 4;
                break;
            case "COOL":
                schedule_mode = 3;
                break;
            case "HEAT":
                schedule_mode = 2;
                break;
            default:
                Log.e(TAG, "isSameWithSchedule: unexpected schedule operation in comparision: "+schedule.getOperation() );
                schedule_mode= 0;

        }
        // operation2 is expected to be an integer temperature with an optional degree sign. A
        // schedule stored without a temperature ('' is the column default) matches nothing.
        String schedule_temp_str = schedule.getOperation2().replace("°","");
        if (schedule_temp_str.isEmpty()) return false;
        int schedule_temp = Integer.parseInt(schedule_temp_str);
        // The set temperature is truncated before the comparison, so a schedule of "22°" matches
        // 22.0 and 22.5 but not 21.5.
        int thermo_temp = (int)selected_tst.getOption().getSet_temp_manual();
        if (schedule_mode!=selected_tst.getOption().getTemp_mode()||schedule_temp!=thermo_temp){
            return false;
        }
        else{
            return true;
        }
    }



    /**
     * Reloads schedules and repaints the schedule icon each time the screen comes back.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadSchedules();
        updateScheduleColor();
    }

    /**
     * Pending polls are removed on destroy, stop and back press; onRestart posts one again.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        clearHandler();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        clearHandler();
    }
    @Override
    protected void onStop() {
        // Polling stops while the screen is not visible.
        super.onStop();
        clearHandler();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        restartHandler();
    }

    /**
     * Messenger results arrive here by task index. A full read updates, saves and redraws, like
     * the NSD background path. result_code is not consulted, and mode and temperature results are
     * forwarded with error code 0 and no results.
     */
    @Override
    public void onMessageTaskFinishHTTP(int result_code, MessageTask task) {
        switch (task.getTask_index()){
            case "check thermostat display unit":
                task.getDeviceMessgeList().size();
                break;
            case "read all register values":
                // processUpdateMessageTask fills the option from the replies before it is saved.
                selected_tst.processUpdateMessageTask(task);
                saveThermostatOption();
                updateView(selected_tst.getOption());
                break;
            case "setting thermostat mode":
            case "setting temperature":
                // The favourite chain waits for these in onNsdServiceTaskCompleted.
                onNsdServiceTaskCompleted(task.getTask_index(), null, 0);
                break;
        }
    }

    private void warningConnectionFailure(){
        Toast.makeText(this, "Could not connect to device. Please be sure the device is nearby.", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onEstablishFinish(int result_code) {
    }

    @Override
    public void onMessageTaskFinishBLE(int result_code, MessageTask task) {
    }

    /**
     * Animates the gauge: a full grey background arc, a setting arc and a current-temperature arc,
     * all ranged 0 to 100 in the same progress units as the seek arc. It remembers the last
     * progress given to each arc. While the device heats or cools, it sweeps the current arc out
     * to the setting and back in a loop.
     */
    class DecoViewTwoSeriesAnimaManager{
        DecoView decoView;
        int index_series_setting,index_series_curnt;
        int threshold_setting_series_move=1;
        /**
         * Last progress targets given to each arc. They are compared against to skip needless
         * moves and to pick the sweep's end points.
         */
        int last_curnt_progress,last_setting_progress;
        int color_backgroundSereis,color_settingSeries,color_curntSeries;
        int decoBackIndex;
        SeriesItem series_setting;
        SeriesItem series_curnt;
        private DecoViewTwoSeriesAnimaManager decoViewTwoSeriesAnimaManager;
        /**
         * True while the sweep loop should continue; the loop's callbacks check it after each leg.
         */
        private boolean isCurntMoving;
        int current_mode;
        public final int MODE_OFF= 0;
        public final int MODE_HEAT= 2;
        public final int MODE_COOL= 3;
        public final int MODE_AUTO= 4;
        /**
         * Colours are read from mContext when the manager is built, so it has to be built after
         * the base activity sets mContext.
         */
        int color_cool_curntSeries =ContextCompat.getColor(mContext, R.color.thermostatModeCool);
        int color_heat_curntSeries =ContextCompat.getColor(mContext, R.color.thermostatModeHeat);
        int color_off_curntSeries =ContextCompat.getColor(mContext, R.color.thermostatModeOff);
        int color_iconGrey = ContextCompat.getColor(mContext, R.color.thermostatIconGrey);

        public void setMode(int modeCode) {
            // Sets only the colour field; changeCurntColor repaints the arc. Mode 4 only logs, so
            // the previous colour stays.
            this.current_mode = modeCode;
            switch (modeCode){
                case MODE_COOL:
                    this.color_curntSeries = color_cool_curntSeries;
                    break;
                case MODE_HEAT:
                    this.color_curntSeries = color_heat_curntSeries;
                    break;
                case MODE_OFF:
                    this.color_curntSeries = color_off_curntSeries;
                    break;
                case MODE_AUTO:
                    Log.e(TAG, "setMode: Not prepare color for auto yet");
                    break;
            }
        }

        public void setModeNColor(int modeCode){
            setMode(modeCode);
            changeCurntColor();
        }

        private void changeCurntColor(){
            // Recolours the current arc with a short colour-change event.
            decoView.addEvent(new DecoEvent.Builder(DecoEvent.EventType.EVENT_COLOR_CHANGE,this.color_curntSeries).setIndex(this.index_series_curnt).setDuration(10).build());
        }


        public DecoViewTwoSeriesAnimaManager getInstance(DecoView decoView,int modeCode,int progress){
            if (decoViewTwoSeriesAnimaManager!=null){
                Log.e(TAG, "getInstance: Warning, Every activity may only have one decoviewtwoSeries manager. you are trying to create a second one.");
            }
            else{
                decoViewTwoSeriesAnimaManager=new DecoViewTwoSeriesAnimaManager(decoView);
            }
            return decoViewTwoSeriesAnimaManager;
        }
        public DecoViewTwoSeriesAnimaManager(DecoView decoView) {
            // Only colours and flags are set here. initDecoView must run before any method that
            // moves an arc, because the arcs and their indices are created there.
            this.color_backgroundSereis = ContextCompat.getColor(mContext, R.color.thermostatModeOff);
            this.color_settingSeries =ContextCompat.getColor(mContext, R.color.Blind_Orange);
            this.decoView=decoView;
            this.isCurntMoving=false;
        }
        public void initDecoView(int modeCode,int last_curntProgress,int last_settingProgress){
            setMode(modeCode);
            this.last_curnt_progress= last_curntProgress;
            this.last_setting_progress=last_settingProgress;

            // A 300-degree gauge. Series are added as background, setting, current, and only the
            // last two indices are kept, since only those arcs move.
            decoView.configureAngles(300,0);

            SeriesItem seriesDashItem1 = new SeriesItem.Builder(color_iconGrey)
                    .setRange(0, 100, 0)
                    .setLineWidth(15)
                    .build();
            int seriesDashIndex1 = decoView.addSeries(seriesDashItem1);
            decoView.addEvent(new DecoEvent.Builder(100)
                    .setIndex(seriesDashIndex1)
                    .build());


            series_setting = new SeriesItem.Builder(color_iconGrey)
                    .setRange(0, 100, 0)
                    .setLineWidth(15)
                    .build();
            index_series_setting = decoView.addSeries(series_setting);
            Log.d(TAG, "initDecoView: last_setting_progresss"+ this.last_setting_progress);
            // The setting and current arcs animate in with delays of 100 and 120.
            decoView.addEvent(new DecoEvent.Builder(this.last_setting_progress)
                    .setIndex(index_series_setting)
                    .setDelay(100)
                    .build());

            series_curnt = new SeriesItem.Builder(color_curntSeries)
                    .setRange(0, 100, 0)
                    .setLineWidth(15)
                    .build();
            index_series_curnt = decoView.addSeries(series_curnt);
            Log.d(TAG, "initDecoView: last_curnt_progress: "+ this.last_curnt_progress);
            decoView.addEvent(new DecoEvent.Builder(this.last_curnt_progress)
                    .setIndex(index_series_curnt)
                    .setDelay(120)
                    .build());
        }
        public void update(ThermostatOption option){
            // Moves the setting arc only when its progress changed. The current arc goes through
            // updateCurntProg, which leaves the arc to a running sweep.
            if (this.last_setting_progress !=convertTempToProgress(option.getSet_temp_manual())){
                decoView.addEvent(seriesMoveToEvent(convertTempToProgress(option.getSet_temp_manual()),index_series_setting,1));
            }
            if (this.last_curnt_progress!=convertTempToProgress(option.getLast_temp())){
                updateCurntProg(convertTempToProgress(option.getLast_temp()));

            }

            // A mode change repaints the current arc.
            if (current_mode!=option.getTemp_mode()){
                setModeNColor(option.getTemp_mode());
            }

            // If the device reports heating or cooling, the sweep is asked to start, and it runs
            // only if the mode and arc positions call for it. Otherwise the loop stops after its
            // current leg.
            if (option.getIsCooling()==true||option.getIsHeating()==true){
                startCurntSeriesMoveAnimation();
            }
            else{
                endCurntSeriesMoveAnimation();
            }
        }
        public void settingTempSeriesMove(int progress_setting){
            // A threshold of 1 means any change of at least one progress unit moves the arc. The
            // move also records the new target.
            if (seriesNeedMove(progress_setting,this.last_setting_progress,this.threshold_setting_series_move))
            {
                decoView.addEvent(seriesMoveToEvent(progress_setting,this.index_series_setting,1));
            }
        }
        public void curntTempSeriesMove(int progress_curnt){
            if (seriesNeedMove(progress_curnt,this.last_curnt_progress,this.threshold_setting_series_move))
            {
                decoView.addEvent(seriesMoveToEvent(progress_curnt,this.index_series_curnt,-1));
            }
        }

        private DecoEvent seriesMoveToEvent(int progress_target,int series_index,int duration){
            // The target is remembered for the series the event moves.
            if (series_index==index_series_curnt) this.last_curnt_progress=progress_target;
            else this.last_setting_progress=progress_target;
            // -1 leaves the duration to the library default; the current arc uses it, while the
            // setting arc passes 1 for an almost instant jump.
            if (duration==-1) {
                return new DecoEvent.Builder(progress_target).setIndex(series_index).setDelay(1).build();
            }
            else{
                return new DecoEvent.Builder(progress_target).setIndex(series_index).setDuration(duration).setDelay(1).build();
            }
        }

        private boolean seriesNeedMove(int target_progress,int last_progress,int threshold){
            // Moves when the gap is at least the threshold: with threshold 1, progress 50 to 50
            // stays, and 50 to 51 moves.
            if (Math.abs(target_progress-last_progress)<threshold){
                return false;
            }
            else{
                return true;
            }
        }

        public void updateCurntProg(int curntProgress){
            // Always records the new value, but leaves the arc alone while the sweep runs. The
            // sweep's return leg reads the recorded value, so the update appears there.
            this.last_curnt_progress=curntProgress;
            if (!isCurntMoving){
                curntTempSeriesMove(curntProgress);
            }
        }

        public void startCurntSeriesMoveAnimation(){
            // Decides whether the current arc should sweep. It sweeps for cool when the setting is
            // below the current temperature, for heat when it is above, and for mode 4 when they
            // differ; it never sweeps when off, and any other code stops it. A new loop starts
            // only on a change from not moving to moving, so repeated calls never stack loops. For
            // example, heat with setting 60 and current 40 starts a loop, and a second call while
            // it runs only keeps the flag true.
            boolean lastIsMoving = this.isCurntMoving;
            this.isCurntMoving=false;
            switch(current_mode) {
                case MODE_COOL:
                    if (this.last_setting_progress < this.last_curnt_progress) {
                        isCurntMoving = true;
                    }
                    break;
                case MODE_HEAT:
                    if (this.last_setting_progress > this.last_curnt_progress) {
                        isCurntMoving = true;
                    }
                    break;
                case MODE_OFF:
                    isCurntMoving = false;
                    break;
                case MODE_AUTO:
                    if (this.last_curnt_progress!=this.last_setting_progress) {
                        isCurntMoving = true;
                    }
                    break;
            }
            if (isCurntMoving&&!lastIsMoving){
                curntSeriesMoveToSettingProg();
            }
        }

        public void endCurntSeriesMoveAnimation(){
            this.isCurntMoving =false;
        }

        private void curntSeriesMoveToSettingProg(){
            // First leg: after a delay of 500 the current arc travels to the setting, and when
            // that ends the return leg starts.
            decoView.addEvent(new DecoEvent.Builder(this.last_setting_progress).setIndex(index_series_curnt).setDelay(500).setListener(new DecoEvent.ExecuteEventListener() {
                @Override
                public void onEventStart(DecoEvent event) {

                }

                @Override
                public void onEventEnd(DecoEvent event) {
                    curntSeriesMoveFromSettingProg();
                }
            }).build());
        }
        private void curntSeriesMoveFromSettingProg(){
            // The return leg goes back to the current value known when the leg starts. At its end
            // the loop repeats while isCurntMoving is still true.
            final int endProgValue_at_start=this.last_curnt_progress;
            decoView.addEvent(new DecoEvent.Builder(this.last_curnt_progress).setIndex(index_series_curnt).setDelay(1).setListener(new DecoEvent.ExecuteEventListener() {@Override public void onEventStart(DecoEvent event) {}
                @Override
                public void onEventEnd(DecoEvent event) {
                    if (isCurntMoving){
                        curntSeriesMoveToSettingProg();
                    }
                    else{
                        if (endProgValue_at_start!=getLast_curnt_progress()){
                            // Moves the current series to the value that arrived during the sweep.
                            decoView.addEvent(seriesMoveToEvent(getLast_curnt_progress(),index_series_curnt,1));
                        }
                    }
                }
            }).build());
        }






        public void cleanAllevent(){
            if (decoView!=null){
                // Removes all series and events from the gauge.
                decoView.deleteAll();
            }

        }



        public int getLast_curnt_progress(){
            return this.last_curnt_progress;
        }
    }

}
