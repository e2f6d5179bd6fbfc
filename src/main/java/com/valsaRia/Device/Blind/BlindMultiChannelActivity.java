/*
 * Drives a screen for a blind with several channels. It builds a BlindMultiChannel model from the
 * selected device and sends commands either over BLE, where connectingOperationBle hands a command
 * string to the model's deviceViewAsyncTask, or over the cloud, where connectingOperationInternet
 * posts form parameters with Volley. The BLE callbacks for service discovery, battery, inside
 * temperature and command completion all end the busy state through onConnected. The mIsProcessing
 * flag is set by onConnecting and cleared by onConnected, and the up, down and stop handlers and
 * the channel scan do nothing while it is set. The channel scan runs in the channelGetter
 * AsyncTask, which reads a per-channel ADC value over BLE, turns the readings into a channel
 * number and stores it with state "On" in the device database. Which channels are chosen is kept
 * in the static list BlindMultiChannel.channel_arr: a long press on a dot toggles its entry and a
 * normal tap clears the list.
 */
package com.valsaRia.Device.Blind;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.Network.MyVolley;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.valsaRia.Device.BleAsyncInterface.BleAsyncTaskCompleteListener;
import com.valsaRia.Device.Device;
import com.valsaRia.Device.DeviceBaseBleActivity;
import com.valsaRia.R;
import com.valsaRia.Schedule.SchedulesActivity;
import com.torvoto.commands.BleCommandNotLegalException;
import com.torvoto.commands.NoBleResponseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BlindMultiChannelActivity extends DeviceBaseBleActivity {

    /**
     * Log tag taken from the runtime class name.
     */
    private final String TAG = getClass().getSimpleName();
    private Context mContext = this;

    /**
     * Static per-channel ints, kept apart from the model's getIsChannelN getters that
     * connectingOperationBle reads.
     */
    static int isChannel1, isChannel2, isChannel3, isChannel4, isChannel5;
    /**
     * Model for the device on screen. It is built in onCreate, and every command, label refresh
     * and database write in this class goes through it.
     */
    BlindMultiChannel selected_blindMC;

    /**
     * Static so that the static setInsideTemp can write to it. It is assigned in onCreate, so
     * setInsideTemp must not run before that.
     */
    static TextView insideTemp;
    /**
     * Channel name labels. connectingOperationBle fills them or hides them before each BLE
     * command.
     */
    static TextView  textChannel1, textChannel2, textChannel3, textChannel4, textChannel5;

    // UI objects
    ImageButton upButton, stopButton, downButton, imgChannelDot2, imgChannelDot3, imgChannelDot4, imgChannelDot5,
            imgChannelDot6, imgChannelDot1;
    Button    bSetChannel;
    /**
     * One spinner per direction button. onConnecting shows a single one, and onConnected hides all
     * three.
     */
    ProgressBar pbUpButton, pbDownButton, pbStopButton;

    // Global state
    private BleAsyncTaskCompleteListener bleTaskCompListener = this;
    /**
     * Devices in the current zone, loaded in onCreate only to find a weather device for the
     * outside temperature.
     */
    private List<Device> devicess = new ArrayList<>();
    /**
     * Set to true when the set button starts a channel scan.
     */
    private boolean settingflag = false;

    // device state
    int deviceChannel;

    // Direction signal
    private final static String UP     = "Up";
    /**
     * Command names used as direction strings. channelSetter.onPostExecute switches on these
     * values to choose the BLE command it sends next.
     */
    private final static String DOWN   = "Down";
    private final static String STOP   = "STOP";
    private final static String CHANNELBTN1   = "ChannelBtn1";
    private final static String CHANNELBTN2   = "ChannelBtn2";
    private final static String CHANNELBTN3   = "ChannelBtn3";
    private final static String CHANNELBTN4   = "ChannelBtn4";
    private final static String CHANNELBTN5   = "ChannelBtn5";
    private final static String CHANNELBTNALL   = "ChannelBtnAll";

    /**
     * Finds all views, builds the model, hides dots for channels the blind lacks, applies
     * cloud-mode hiding and then fills the outside temperature. The model has to exist before
     * adjustDotsNumber, because that method reads its channel count.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blind_multi_channel);


        // The Roboto font loaded below is applied only to this title.
        TextView zone_title_tv = (TextView) findViewById(R.id.blind_multi_channel_title);
        textChannel1 = (TextView) findViewById(R.id.textChannel1);
        textChannel2 = (TextView) findViewById(R.id.textChannel2);
        textChannel3 = (TextView) findViewById(R.id.textChannel3);
        textChannel4 = (TextView) findViewById(R.id.textChannel4);
        textChannel5 = (TextView) findViewById(R.id.textChannel5);

        TextView outsideTemp = (TextView)findViewById(R.id.outsideTemp);
        TextView outsideTempLabel = (TextView)findViewById(R.id.outsideTempLabel);
        // This assignment fills the static field that setInsideTemp writes to.
        insideTemp   = (TextView)findViewById(R.id.insideTemp);

        Typeface typeface_roboto = Typeface.createFromAsset(mContext.getAssets(),
                "fonts/Roboto-Regular.ttf");
        zone_title_tv.setTypeface(typeface_roboto);

        upButton    = (ImageButton) findViewById(R.id.bBlindUpButton);
        stopButton  = (ImageButton) findViewById(R.id.bBlindStopButton);
        downButton  = (ImageButton) findViewById(R.id.bBlindDownButton);

        pbUpButton = (ProgressBar) findViewById(R.id.pbUpButton);
        pbDownButton = (ProgressBar) findViewById(R.id.pbDownButton);
        pbStopButton = (ProgressBar) findViewById(R.id.pbStopButton);
        // One fixed, fully opaque colour. SRC_IN tints the three indeterminate spinner drawables
        // with it but keeps their shape.
        int argb = Color.argb(0xFF, 0x1C, 0xA8, 0xFF);
        pbUpButton.getIndeterminateDrawable().setColorFilter(argb, PorterDuff.Mode.SRC_IN);
        pbDownButton.getIndeterminateDrawable().setColorFilter(argb, PorterDuff.Mode.SRC_IN);
        pbStopButton.getIndeterminateDrawable().setColorFilter(argb, PorterDuff.Mode.SRC_IN);

        // Set channel button
        bSetChannel = (Button) findViewById(R.id.bSetChannel);

        //initial dot
        imgChannelDot1 = (ImageButton) findViewById(R.id.imgChannel1);
        imgChannelDot2 = (ImageButton) findViewById(R.id.imgChannel2);
        imgChannelDot3 = (ImageButton) findViewById(R.id.imgChannel3);
        imgChannelDot4 = (ImageButton) findViewById(R.id.imgChannel4);
        imgChannelDot5 = (ImageButton) findViewById(R.id.imgChannel5);
        imgChannelDot6 = (ImageButton) findViewById(R.id.imgChannel6);

        // A long press toggles channel 1 in the shared multi-selection. If the list is empty, all
        // dots are reset first, so green dots left by a tap or by the all-channels dot are cleared
        // before a new selection starts. For example, with an empty list a long press on dot 1
        // turns every dot silver, adds "CHANNELBTN1" and turns dot 1 green. A second long press
        // removes the entry, turns the dot silver and empties the list again. Returning true marks
        // the long press as handled, so Android does not also deliver a click for it.
        imgChannelDot1.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (BlindMultiChannel.channel_arr.isEmpty()){
                    resetDotColor();
                }
                if (BlindMultiChannel.channel_arr.contains("CHANNELBTN1")) {
                    BlindMultiChannel.channel_arr.remove("CHANNELBTN1");
                    imgChannelDot1.setBackgroundResource(R.drawable.dot_silver);
                }else  if (!BlindMultiChannel.channel_arr.contains("CHANNELBTN1")){
                    BlindMultiChannel.channel_arr.add("CHANNELBTN1");
                    imgChannelDot1.setBackgroundResource(R.drawable.dot_green);
                }
                return true;
            }
        });

        // Same toggle as dot 1, here for dot 2 under the key "CHANNELBTN2".
        imgChannelDot2.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (BlindMultiChannel.channel_arr.isEmpty()){
                    resetDotColor();
                }
                if (BlindMultiChannel.channel_arr.contains("CHANNELBTN2")) {
                    BlindMultiChannel.channel_arr.remove("CHANNELBTN2");
                    imgChannelDot2.setBackgroundResource(R.drawable.dot_silver);
                }else  if (!BlindMultiChannel.channel_arr.contains("CHANNELBTN2")){
                    BlindMultiChannel.channel_arr.add("CHANNELBTN2");
                    imgChannelDot2.setBackgroundResource(R.drawable.dot_green);
                }
                return true;
            }
        });
        // Same toggle as dot 1, here for dot 3 under the key "CHANNELBTN3".
        imgChannelDot3.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (BlindMultiChannel.channel_arr.isEmpty()){
                    resetDotColor();
                }
                if (BlindMultiChannel.channel_arr.contains("CHANNELBTN3")) {
                    BlindMultiChannel.channel_arr.remove("CHANNELBTN3");
                    imgChannelDot3.setBackgroundResource(R.drawable.dot_silver);
                }else  if (!BlindMultiChannel.channel_arr.contains("CHANNELBTN3")){
                    BlindMultiChannel.channel_arr.add("CHANNELBTN3");
                    imgChannelDot3.setBackgroundResource(R.drawable.dot_green);
                }
                return true;
            }
        });

        // Same toggle as dot 1, here for dot 4 under the key "CHANNELBTN4".
        imgChannelDot4.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (BlindMultiChannel.channel_arr.isEmpty()){
                    resetDotColor();
                }
                if (BlindMultiChannel.channel_arr.contains("CHANNELBTN4")) {
                    BlindMultiChannel.channel_arr.remove("CHANNELBTN4");
                    imgChannelDot4.setBackgroundResource(R.drawable.dot_silver);
                }else  if (!BlindMultiChannel.channel_arr.contains("CHANNELBTN4")){
                    BlindMultiChannel.channel_arr.add("CHANNELBTN4");
                    imgChannelDot4.setBackgroundResource(R.drawable.dot_green);
                }
                return true;
            }
        });
        // Same toggle as dot 1, here for dot 5 under the key "CHANNELBTN5".
        imgChannelDot5.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (BlindMultiChannel.channel_arr.isEmpty()){
                    resetDotColor();
                }
                if (BlindMultiChannel.channel_arr.contains("CHANNELBTN5")) {
                    BlindMultiChannel.channel_arr.remove("CHANNELBTN5");
                    imgChannelDot5.setBackgroundResource(R.drawable.dot_silver);
                }else  if (!BlindMultiChannel.channel_arr.contains("CHANNELBTN5")){
                    BlindMultiChannel.channel_arr.add("CHANNELBTN5");
                    imgChannelDot5.setBackgroundResource(R.drawable.dot_green);
                }
                return true;
            }
        });

        // The model is keyed by the selected device's ID and wraps that same device object.
        selected_blindMC = new BlindMultiChannel(selected_dev.getDeviceID(), selected_dev);

        adjustDotsNumber(selected_blindMC.getChannel_num());

        // Invisible Button if mode not match
        if(TELE_MOD_CURNT == TELE_MOD_WIFI) {
            // For Cloud Mode
            cloudUIModeInit();
        }

        // The database is opened only around the zone query and closed right after it.
        deviceDB.open();
        Log.d("test",String.valueOf(zone.getZoneID()));
        devicess= deviceDB.getAllDevicesByZone(zone.getZoneID());
        deviceDB.close();

        // Every device of type "Weather" writes its state into the outside temperature text, so
        // with several the last one wins. With none, the text stays as the layout set it.
        for (int i = 0; i < devicess.size() ; i++) {
            if (devicess.get(i).getType().equals("Weather")){
                outsideTemp.setText(devicess.get(i).getState());
            }
        }
    }

    /** Callback when BLE is connected successfully */
    @Override
    public void onBleGattServiceDiscovered() {
        // Once the GATT services are known, the first command sent is "Task_BattCheck". It travels
        // the same path as a direction command, through connectingOperationBle and
        // deviceViewAsyncTask.
        super.onBleGattServiceDiscovered();
        if(bleInstrDoer != null) {
            // Send BATT check command, and call the overridden function, when done
            connectingOperationBle("Task_BattCheck");
        } else {
            Log.e(TAG, "onBleGattServiceDiscovered: bleInstrDoer is null");
        }
    }

    /** Callback when Battery task is completed successfully */
    @Override
    public void onBattTaskComplete(int batt_ret) {
        // Update device battery
        deviceDB.open();
        // Writes the whole model to the database, then clears the busy state. If the device is
        // still in state "Off", the only further step is an error log.
        deviceDB.updateDevice(selected_blindMC);
        deviceDB.close();

        onConnected();
        if (! isAlreadySet() ) {
            Log.e(TAG, "onBattTaskComplete: Called the setting channel Alert");
        }
    }

    @Override
    public void onInsideTempTaskComplete(int temp){
        // A temperature result only ends the busy state here.
        onConnected();
    }

    /** Callback when a command task is completed successfully
     * This is Overridden function
     * */
    @Override
    public void onActionCommandsTaskComplete(boolean is_empty_resp, String last_pat_res){
        // Both outcomes clear the spinners. An empty response counts as success, and any other
        // response also shows the BLE failure warning.
        if(is_empty_resp) {
            onConnected();
        } else {
            onConnected();
            bleFailureWarning();
        }
    }

    /** check if already set up */
    public boolean isAlreadySet(){
        // Any state other than "Off" counts as set up. A null state would throw here, because
        // equals is called on it.
        return (! selected_blindMC.getState().equals("Off"));
    }

    /** Timer button on click */
    public void bTimerButtonOnClick(View v) {

        // The schedules screen receives the zone and a new Device built from selected_dev.
        Intent timerActIntent = new Intent(mContext, SchedulesActivity.class);
        timerActIntent.putExtra("Zone", zone);
        timerActIntent.putExtra("Device", new Device(selected_dev));


        // b4 move 2 Timer Act :
        // Remove all the register and BLE
        unRegisterService();

        mContext.startActivity(timerActIntent);
    }

    /** For update blind state and channel in DB */
    private void savingStateChannel(){
        // State and channel are written by device ID between open and close.
        // channelGetter.onPostExecute calls this after a scan.
        deviceDB.open();
        deviceDB.updateDeviceState(selected_blindMC.getDeviceID(), selected_blindMC.getState());
        deviceDB.updateDeviceChannel(selected_blindMC.getDeviceID(), selected_blindMC.getChannel());
        Log.d(TAG, "savingStateChannel : "+ selected_blindMC.getChannel());
        deviceDB.close();
    }

    /**
     * In BLE mode the press is ignored unless the link is connected and idle. Otherwise it shows
     * the up spinner and sends "UP". In cloud mode the UP constant, "Up", is posted instead.
     */
    public void bBlindUpButtonOnClick(View v) {
        Log.d(TAG, "bBlindUpButtonOnClick : start fading effect");
        if(TELE_MOD_CURNT == TELE_MOD_BLUETOOTH) {
            Log.d(TAG, "bBlindUpButtonOnClick : mIsConnected: " + getmIsConnected() + "; mIsProcessing: " + mIsProcessing);
           if(getmIsConnected() && !mIsProcessing) {
                onConnecting(pbUpButton);
                connectingOperationBle("UP");
            }
        } else if(TELE_MOD_CURNT == TELE_MOD_WIFI){
            connectingOperationInternet(UP);
        }
    }

    /**
     * Works like the up button, with the down spinner. BLE gets "DOWN" and the cloud gets the DOWN
     * constant, "Down".
     */
    public void bBlindDownButtonOnClick(View v) {
        Log.d(TAG, "bBlindUpButtonOnClick : start fading effect");
        if(TELE_MOD_CURNT == TELE_MOD_BLUETOOTH) {
            Log.d(TAG, "bBlindUpButtonOnClick : mIsConnected: " + getmIsConnected() + "; mIsProcessing: " + mIsProcessing);
            if(getmIsConnected() && !mIsProcessing) {
                onConnecting(pbDownButton);
                connectingOperationBle("DOWN");
            }
        } else if(TELE_MOD_CURNT == TELE_MOD_WIFI){
            connectingOperationInternet(DOWN);
        }
    }

    /**
     * Both paths use the STOP constant, "STOP". The BLE path is again gated on being connected and
     * idle.
     */
    public void bBlindStopButtonOnClick(View v) {
        if(TELE_MOD_CURNT == TELE_MOD_BLUETOOTH) {
            Log.d(TAG, "bBlindUpButtonOnClick : mIsConnected: " + getmIsConnected() + "; mIsProcessing: " + mIsProcessing);
            if(getmIsConnected() && !mIsProcessing) {
                onConnecting(pbStopButton);
                connectingOperationBle(STOP);
            }
        } else if(TELE_MOD_CURNT == TELE_MOD_WIFI){
            connectingOperationInternet(STOP);
        }
    }

    /**
     * A normal tap ends any multi-selection: every dot goes silver and the shared list is emptied
     * before the tapped channel is handled. Only BLE mode sends anything, namely the "CHANNELBTNn"
     * string for the dot, and then marks that dot green. Unlike the direction buttons, this
     * handler neither checks mIsProcessing nor shows a spinner.
     */
    public void bBlindChannelBtnOnClick(View v) {
        resetDotColor();
        BlindMultiChannel.channel_arr.clear();

        switch(v.getId()) {
            case R.id.imgChannel1:
                if(TELE_MOD_CURNT == TELE_MOD_WIFI) {
                } else if(TELE_MOD_CURNT == TELE_MOD_BLUETOOTH) {
                    connectingOperationBle("CHANNELBTN1");
                    imgChannelDot1.setBackgroundResource(R.drawable.dot_green);
                }
                break;
            case R.id.imgChannel2:
                if(TELE_MOD_CURNT == TELE_MOD_WIFI) {
                } else if(TELE_MOD_CURNT == TELE_MOD_BLUETOOTH) {
                    connectingOperationBle("CHANNELBTN2");
                    imgChannelDot2.setBackgroundResource(R.drawable.dot_green);
                }
                break;
            case R.id.imgChannel3:
                if(TELE_MOD_CURNT == TELE_MOD_WIFI) {
                } else if(TELE_MOD_CURNT == TELE_MOD_BLUETOOTH) {
                    connectingOperationBle("CHANNELBTN3");
                    imgChannelDot3.setBackgroundResource(R.drawable.dot_green);
                }
                break;
            case R.id.imgChannel4:
                if(TELE_MOD_CURNT == TELE_MOD_WIFI) {
                } else if(TELE_MOD_CURNT == TELE_MOD_BLUETOOTH) {
                    connectingOperationBle("CHANNELBTN4");
                    imgChannelDot4.setBackgroundResource(R.drawable.dot_green);
                }
                break;
            case R.id.imgChannel5:
                if(TELE_MOD_CURNT == TELE_MOD_WIFI) {
                } else if(TELE_MOD_CURNT == TELE_MOD_BLUETOOTH) {
                    connectingOperationBle("CHANNELBTN5");
                    imgChannelDot5.setBackgroundResource(R.drawable.dot_green);
                }
                break;
            case R.id.imgChannel6:
                if(TELE_MOD_CURNT == TELE_MOD_WIFI) {
                } else if(TELE_MOD_CURNT == TELE_MOD_BLUETOOTH) {
                    // The sixth dot sends "CHANNELBTNALL" and turns all six dots green.
                    connectingOperationBle("CHANNELBTNALL");
                    imgChannelDot6.setBackgroundResource(R.drawable.dot_green);
                    imgChannelDot5.setBackgroundResource(R.drawable.dot_green);
                    imgChannelDot4.setBackgroundResource(R.drawable.dot_green);
                    imgChannelDot3.setBackgroundResource(R.drawable.dot_green);
                    imgChannelDot2.setBackgroundResource(R.drawable.dot_green);
                    imgChannelDot1.setBackgroundResource(R.drawable.dot_green);
                }

                break;
            default:
                break;
        }
    }

    /**
     * Runs every BLE command, including the battery check. It first refreshes the five channel
     * labels from the model, then passes the direction to the model's deviceViewAsyncTask together
     * with bleInstrDoer and the listener.
     */
    private void connectingOperationBle(final String direction) {

        Log.d(TAG, "connectingOperationBle , start do work");

        switch (direction){
            case "Task_BattCheck":
                break;
            case CHANNELBTN1:
                break;
            case CHANNELBTN2:
                break;
            case CHANNELBTN3:
                break;
            case CHANNELBTN4:
                break;
            case CHANNELBTN5:
                break;
            case CHANNELBTNALL:
                break;
        }
        // A label shows the channel name only when the model's flag for that channel is exactly 1.
        // Any other value removes the label from the layout with GONE.
        if (selected_blindMC.getIsChannel1() == 1 ){
            textChannel1.setText(selected_blindMC.getChannel1_name());
            textChannel1.setVisibility(View.VISIBLE);
        }else {
            textChannel1.setVisibility(View.GONE);
        }

        if (selected_blindMC.getIsChannel2() == 1 ){
            textChannel2.setText(selected_blindMC.getChannel2_name());
            textChannel2.setVisibility(View.VISIBLE);
        }else {
            textChannel2.setVisibility(View.GONE);
        }

        if (selected_blindMC.getIsChannel3() == 1 ){
            textChannel3.setText(selected_blindMC.getChannel3_name());
            textChannel3.setVisibility(View.VISIBLE);
        }else {
            textChannel3.setVisibility(View.GONE);
        }

        if (selected_blindMC.getIsChannel4() == 1 ){
            textChannel4.setText(selected_blindMC.getChannel4_name());
            textChannel4.setVisibility(View.VISIBLE);
        }else {
            textChannel4.setVisibility(View.GONE);
        }

        if (selected_blindMC.getIsChannel5() == 1 ){
            textChannel5.setText(selected_blindMC.getChannel5_name());
            textChannel5.setVisibility(View.VISIBLE);
        }else {
            textChannel5.setVisibility(View.GONE);
        }

        // Do it in the async, pass cmmd in it
        selected_blindMC.deviceViewAsyncTask(mContext, bleInstrDoer, bleAsyncTaskCompleteListener,
                direction);
    }

    /**
     * Cloud path. The spinner on the Up button is shown whatever the direction. The success and
     * error callbacks both clear it; the success shows the "sent" alert, a network failure the
     * toast.
     */
    public void connectingOperationInternet(final String direction) {
        onConnecting(pbUpButton);

        // Construct post parameters
        final HashMap<String, String> postParas = selected_blindMC.commandToPostParas(direction);
        Log.d(TAG, "connectingOperationInternet: postParas: " + postParas.toString());

        // POST to the server URI from Device. Volley delivers both listeners on the main thread,
        // so they can update views.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Device.getServerDBUri().toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e(TAG, "onResponse: " + response);
                        onConnected();
                        // Construct Alert
                        internetCommandAlert(direction);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The toast is shown only for a non-null error, but the spinners are
                        // cleared in either case.
                        if(error != null) {
                            Toast.makeText(mContext, "Network Operation failed. Please check Internet connection",
                                    Toast.LENGTH_SHORT).show();
                            Log.e(TAG, "onErrorResponse: " + error.getMessage());
                        }
                        onConnected();
                    }
                }) {
            // Volley form-encodes this map as the request body.
            @Override
            protected Map<String,String> getParams() throws AuthFailureError {
                return postParas;
            }
        };
        // The request goes into the shared queue from the MyVolley singleton.
        MyVolley.getInstance(this).addToRequestQueue(stringRequest);
    }

    private void internetCommandAlert(String direction) {
        // Construct Alert
        String TITLE = "Wifi command sent";
        // For direction "Up", for example, the message reads "Up" in quotes followed by " command
        // sent to remote Via Wifi.".
        String MESSAGE = "\"" + direction + "\" command sent to remote Via Wifi.";
        final AlertDialog.Builder adbBack = new AlertDialog.Builder(BlindMultiChannelActivity.this);
        adbBack.setTitle(TITLE);
        adbBack.setMessage(MESSAGE);
        adbBack.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirming the dialog leaves the screen through the back action.
                BlindMultiChannelActivity.this.onBackPressed();
            }
        });
        adbBack.show();
    }

    @Override
    public void startProcessingUI() {
        // Shows all three spinners at once. Each onConnecting call also sets mIsProcessing.
        super.startProcessingUI();

        onConnecting(pbDownButton);
        onConnecting(pbStopButton);
        onConnecting(pbUpButton);

    }

    @Override
    public void endProcessingUI() {
        super.endProcessingUI();
        // Hides every spinner and clears the processing flag.
        onConnected();
    }

    /** Things to Do when Connecting */
    public void onConnecting(ProgressBar pb) {
        // This flag is what makes the direction buttons and the set button ignore presses until
        // onConnected clears it. The button icons switch to their blue versions here, and
        // onConnected does not change them back.
        mIsProcessing = true;
        pb.setVisibility(View.VISIBLE);
        upButton.setImageResource(R.drawable.ic_blind_up_blue);
        stopButton.setImageResource(R.drawable.ic_blind_stop_blue);
        downButton.setImageResource(R.drawable.ic_blind_down_blue);
    }

    /** Things to Do when Connected */
    public void onConnected() {
        mIsProcessing = false;
        pbDownButton.setVisibility(View.INVISIBLE);
        pbUpButton.setVisibility(View.INVISIBLE);
        pbStopButton.setVisibility(View.INVISIBLE);
    }

    // Celsius to Fahrenheit, rounded up
    public static void  setInsideTemp(float tmp){
        double fahrenheit = tmp;
        fahrenheit *= 1.8;
        fahrenheit += 32;
        fahrenheit = Math.ceil(fahrenheit);
        insideTemp.setText(String.valueOf((int)fahrenheit));
    }

    /**
     * Hides dots past the blind's channel count. A count of 4 hides dots 5 and 6, a count of 5
     * hides dot 6, and any other count leaves all six dots visible.
     */
    private void adjustDotsNumber(int channel_number){
            switch (channel_number){
                case 4:
                    imgChannelDot5.setVisibility(View.GONE);
                    imgChannelDot6.setVisibility(View.GONE);
                    break;
                case 5:
                    imgChannelDot6.setVisibility(View.GONE);
                    break;
            }

    }

    /**
     * Colours the dots for a channel number in the encoding that channelGetter returns. A value
     * from 0 up to the channel count resets all dots and then greens the one matching dot, while 0
     * leaves all silver. The value count plus one means all channels and greens all six dots
     * without a reset. For example, with a count of 5, the value 3 greens dot 3 alone and the
     * value 6 greens every dot. Anything else is only logged.
     */
    private void adjustDotsColor(int channel){
        if (channel <= selected_blindMC.getChannel_num() && channel >= 0){
            this.resetDotColor();

            switch (channel){

                case 1: imgChannelDot1.setBackgroundResource(R.drawable.dot_green);
                    break;
                case 2: imgChannelDot2.setBackgroundResource(R.drawable.dot_green);
                    break;
                case 3: imgChannelDot3.setBackgroundResource(R.drawable.dot_green);
                    break;
                case 4:imgChannelDot4.setBackgroundResource(R.drawable.dot_green);
                    break;
                case 5:imgChannelDot5.setBackgroundResource(R.drawable.dot_green);
                    break;
                case 6:imgChannelDot6.setBackgroundResource(R.drawable.dot_green);
                    break;
            }
        }else if (channel == selected_blindMC.getChannel_num() + 1){
            imgChannelDot1.setBackgroundResource(R.drawable.dot_green);
            imgChannelDot2.setBackgroundResource(R.drawable.dot_green);
            imgChannelDot3.setBackgroundResource(R.drawable.dot_green);
            imgChannelDot4.setBackgroundResource(R.drawable.dot_green);
            imgChannelDot5.setBackgroundResource(R.drawable.dot_green);
            imgChannelDot6.setBackgroundResource(R.drawable.dot_green);
        }else {
            Log.d(TAG, "adjustDotsColor: channel/channelNumb:" + channel + "/" + selected_blindMC.getChannel_num());
        }
    }

    /**
     * Turns all six dots silver, hidden ones included.
     */
    private void resetDotColor(){
        imgChannelDot1.setBackgroundResource(R.drawable.dot_silver);
        imgChannelDot2.setBackgroundResource(R.drawable.dot_silver);
        imgChannelDot3.setBackgroundResource(R.drawable.dot_silver);
        imgChannelDot4.setBackgroundResource(R.drawable.dot_silver);
        imgChannelDot5.setBackgroundResource(R.drawable.dot_silver);
        imgChannelDot6.setBackgroundResource(R.drawable.dot_silver);
    }

    /** UI mode Init. */
    @Override
    public void cloudUIModeInit() {

        // In cloud mode the up and down spinners become INVISIBLE, so they keep their layout
        // space. The stop button, its spinner and every channel dot are removed with GONE. The
        // set-channel button is INVISIBLE, so its space remains.
        pbUpButton.setVisibility(View.INVISIBLE);
        pbDownButton.setVisibility(View.INVISIBLE);

        stopButton.setVisibility(View.GONE);
        pbStopButton.setVisibility(View.GONE);

        imgChannelDot1.setVisibility(View.GONE);
        imgChannelDot2.setVisibility(View.GONE);
        imgChannelDot3.setVisibility(View.GONE);
        imgChannelDot4.setVisibility(View.GONE);
        imgChannelDot5.setVisibility(View.GONE);
        imgChannelDot6.setVisibility(View.GONE);
        bSetChannel.setVisibility(View.INVISIBLE);



    }

    public void setButtonOnClick(View v) {
        // The set button starts a channel scan.
        getDeviceChannel();
    }

    private void getDeviceChannel() {
        // When not connected or still busy, nothing happens and nothing is shown.
        if(getmIsConnected() && !mIsProcessing) {
            if(bleInstrDoer == null) {
                Log.e(TAG, "getVersion : no instrDoer available.");
                return;
            } else {
                onConnecting(pbStopButton);
                // Mark the device as not set up yet
                selected_blindMC.setState("Off");
                settingflag = true;
                getChannelFromDevice();
            }
        }
    }

    private void getChannelFromDevice(){
        if(bleInstrDoer == null) {
            Log.e(TAG, "getChannelFromDevice: bleInstrDoer is null");
        } else {
            // Each scan uses a new task instance, because an AsyncTask can be executed only once.
            channelGetter getter = new channelGetter();
            getter.execute();
        }
    }

    /**
     * Scans the device's channels in the background and returns one number. The value is the
     * channel count plus one when every probed channel reads ON. Otherwise it is the highest ON
     * channel, or the channel count itself when none reads ON.
     */
    @SuppressLint("StaticFieldLeak")
    private class channelGetter extends AsyncTask<Void,Void,Integer> {

        /**
         * A regex for the expected reply. The doubled backslash escapes the plus sign, so it
         * matches a literal "OK+ADC" followed by the channel digit.
         */
        String response_reg = "";
        @Override
        protected Integer doInBackground(Void... params) {
            Log.d(TAG, "doInBackground : Channel Getter start working.");
            // isUp starts at 1 and any probed channel reading OFF drops it to 0. A curnt_channel
            // of 0 means no channel read ON.
            int isUp = 1;
            int curnt_channel = 0;
            int channel_idx;
            // IN THIS TASK WE TRY TO SCANNING THE DEVICE AND UPDATE MULTIBKANNEL STATUS

            Log.d(TAG, ("doInBackground : getter press channel down: "));
            Log.d(TAG,"doInBackground :start safe time sleep");
            try {

                // A fixed 3.5 s wait comes before any probe. An interrupt here only prints the
                // trace, and the scan goes on.
                Thread.sleep(3500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.d(TAG,"doInBackground : end safe time sleep");



            boolean isON;
            try {
                // If these waits, or the one after the loop, are interrupted, control skips
                // straight to building the result from the readings taken so far.
                Thread.sleep(100);
                Thread.sleep(20);
                // Probes count minus 1 channels, indices 0 up to count minus 2, with query number
                // index plus 4. A 5-channel blind sends "AT+ADC4?" through "AT+ADC7?", which is
                // four probes.
                for( channel_idx=0; channel_idx < selected_blindMC.getChannel_num() - 1; channel_idx++) {
                    // Check for each receive for certain times
                    isON = false;
                    // With a flashing signal, each channel is sampled 8 times and counts as ON if
                    // any sample reads ON. Once isON is true, the short-circuit skips isChannelOn,
                    // but the query is still sent and the responses are still reset on each pass.
                    if(selected_blindMC.getIsSignalFlashing()) {
                        for(int i=0; i < 8; i++) {
                            response_reg = "OK\\+ADC" + Integer.toString(channel_idx+4) + "(.*)";
                            String getChannelCmmdFull_str
                                    = "AT+ADC" + Integer.toString(channel_idx+4) + "?";
                            try {
                                // A missing or rejected reply only prints a trace. The lookup
                                // below then runs on whatever responses the listener already
                                // holds.
                                bleInstrDoer.instructionSendWaitCheck(getChannelCmmdFull_str, response_reg);
                            } catch (NoBleResponseException e) {
                                e.printStackTrace();
                            } catch (BleCommandNotLegalException e) {
                                e.printStackTrace();
                            }
                            // Check whether it's ON
                            if( isON || selected_blindMC.isChannelOn(bleInstrDoer.findAMatchInList(
                                    bleAsyncTaskCompleteListener.getBleResponse(), response_reg))) {
                                isON = true;
                            }
                            // Runs after every sample, before the next query is sent.
                            bleTaskCompListener.resetBleResponse();
                        }
                    } else {
                        // For a steady signal one sample per channel decides ON or OFF.
                        response_reg = "OK\\+ADC" + Integer.toString(channel_idx+4) + "(.*)";
                        String getChannelCmmdFull_str
                                = "AT+ADC" + Integer.toString(channel_idx+4) + "?";
                        try {
                            bleInstrDoer.instructionSendWaitCheck(getChannelCmmdFull_str, response_reg);
                        } catch (NoBleResponseException e) {
                            e.printStackTrace();
                        } catch (BleCommandNotLegalException e) {
                            e.printStackTrace();
                        }
                        // Check whether it's ON
                        isON = selected_blindMC.isChannelOn(bleInstrDoer.findAMatchInList(
                                bleAsyncTaskCompleteListener.getBleResponse(), response_reg));
                        bleTaskCompListener.resetBleResponse();
                    }

                    // Later indices overwrite earlier ones, so the highest ON channel is kept. For
                    // example, readings ON, ON, OFF, OFF give curnt_channel 2 and isUp 0.
                    if(isON) {
                        // Channel_number minus 1 since it counts 1 to 5
                        curnt_channel = channel_idx + 1;
                    } else {
                        isUp = 0;
                    }
                }

                Log.d(TAG,"doInBackground :start safe time sleep");
                // Another 3.5 s wait after the last probe, before the result is returned.
                Thread.sleep(3500);
                Log.d(TAG,"doInBackground : end safe time sleep");

            }  catch (InterruptedException e) {
                e.printStackTrace();
            }
            // all channels on: report "all"
            if (isUp == 1){
                // For example, a 5-channel blind with all four probes ON returns 6, the "all
                // channels" value that adjustDotsColor understands.
                return selected_blindMC.getChannel_num() + 1;
            }else {// then it's off
                // With no channel ON, the channel count itself is returned. A 5-channel blind
                // returns 5.
                if (curnt_channel == 0) {
                    return selected_blindMC.getChannel_num();
                } else
                    return curnt_channel;
            }



        }
        /**
         * Runs on the main thread. deviceChannel is always updated, but the database is written
         * only while the state is still "Off", as set by getDeviceChannel. Setting the state to
         * "On" means a later completion will not save again.
         */
        @Override
        protected void onPostExecute(Integer channel_result) {
            deviceChannel = channel_result;
            Log.d(TAG, "onPostExecute : update device channel: "+ deviceChannel);
            if(!isAlreadySet()) {
                // update the DB
                Log.d(TAG, "onPostExecute : try to saving");
                selected_blindMC.setChannel(channel_result);
                selected_blindMC.setState("On");
                savingStateChannel();
            }

            onConnected();
        }
    }

    private void setChanneltoDeviceNOperation(String UpNDownOrStop) {


        // Logs the model's channel. It then logs an error only when the last read deviceChannel
        // differs from the model's channel and no BLE instruction doer exists.
        String channelStr = String.valueOf(selected_blindMC.getChannel());
        Log.d("asd",channelStr);

        if(deviceChannel != selected_blindMC.getChannel()) {

            if(bleInstrDoer == null) {
                Log.e(TAG, "setChanneltoDeviceNOperation: bleInstrDoer is null ");
            }
        }
    }

    /**
     * Works out how many channel steps lie between deviceChannel and the model's channel. It waits
     * 100 ms per step and then 3.5 s, returns the model's channel, and afterwards sends the
     * requested follow-up command.
     */
    @SuppressLint("StaticFieldLeak")
    private class channelSetter extends AsyncTask<String,Void,Integer> {
        String nextOpDirection = "STOP";
        @Override
        protected Integer doInBackground(String... directions) {
            // Needs at least one argument. Calling execute with no strings throws an
            // ArrayIndexOutOfBoundsException here.
            nextOpDirection = directions[0];
            int pressbuttonTimes = pressButtonTimes(deviceChannel, selected_blindMC.getChannel(),
                    selected_blindMC.getChannel_num());
            // The loop only waits for the computed number of steps. An interrupt cuts the waiting
            // short, and the model's channel is still returned.
            try {
                for(int i=0; i< pressbuttonTimes; i++) {
                    // Wait per button press
                    Thread.sleep(100);
                }


                Log.d(TAG,"doInBackground :start safe time sleep");
                Thread.sleep(3500);
                Log.d(TAG,"doInBackground : end safe time sleep");

            }  catch (InterruptedException e) {
                e.printStackTrace();
            }
            return selected_blindMC.getChannel();
        }

        @Override
        protected void onPostExecute(Integer channel_result) {
            // The device is now taken to be on the model's channel, so deviceChannel is brought in
            // line before the follow-up command.
            deviceChannel = channel_result;
            onConnected();

            // Matches the mixed-case constants, such as "Up" or "ChannelBtn1", and sends the
            // matching BLE string, such as "UP" or "CHANNELBTN1". An unmatched value sends
            // nothing.
            switch (nextOpDirection) {
                case UP:
                    connectingOperationBle("UP");
                    break;
                case STOP:
                    connectingOperationBle("STOP");
                    break;
                case DOWN:
                    connectingOperationBle("DOWN");
                    break;
                case CHANNELBTN1:
                    connectingOperationBle("CHANNELBTN1");
                    break;
                case CHANNELBTN2:
                    connectingOperationBle("CHANNELBTN2");
                    break;
                case CHANNELBTN3:
                    connectingOperationBle("CHANNELBTN3");
                    break;
                case CHANNELBTN4:
                    connectingOperationBle("CHANNELBTN4");
                    break;
                case CHANNELBTN5:
                    connectingOperationBle("CHANNELBTN5");
                    break;
                case CHANNELBTNALL:
                    connectingOperationBle("CHANNELBTNALL");
                    break;
            }
        }


        /**
         * Moving forward costs the difference plus 1: from channel 2 to channel 4 gives 3. Moving
         * backward wraps around the count plus one: from 4 to 2 with a count of 5 gives 5 + 1 - 2
         * + 1 = 5. Equal channels give 0.
         */
        private int pressButtonTimes(int preChannel, int curnChannel, int chaNumb) {
            int times=0;
            if (curnChannel - preChannel > 0){
                times = curnChannel - preChannel + 1;
            }else if (curnChannel - preChannel < 0){
                times = chaNumb +1 - (preChannel - curnChannel) + 1;
            }else {
                Log.d(TAG, "pressButtonTimes : false alert, already in target channel");
            }

            return times;
        }
    }


}
