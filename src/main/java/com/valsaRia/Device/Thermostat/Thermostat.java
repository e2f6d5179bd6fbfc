/*
 * Represents a thermostat on an Android client: it picks a register map (ThermostatModel) from the
 * device name, draws its list row, opens its detail screen, and talks to the unit either over BLE
 * hex frames or over HTTP POSTs carrying cmd, addr and val form fields. There are two HTTP paths.
 * The MessageTask builders return lists of NetMessage requests whose replies are later handed to
 * processUpdateMessageTask, which decodes them into the shared ThermostatOption.
 * deviceViewAsyncTask instead sends one Volley request at a time, chains follow-up requests from
 * its response listener, and reports the outcome to an NsdAsyncInterface. The model must be set by
 * a matching name before any builder runs, and setOption must have been called before replies are
 * decoded, because decoding reads the option's unit flags.
 */
package com.valsaRia.Device.Thermostat;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Network.MyVolley;
import com.ServerURLs;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.valsaRia.Device.Device;
import com.valsaRia.Device.NsdAsyncInterface.NsdAsyncInterface;
import com.valsaRia.Device.Thermostat.ThermostatModel.ThermostatModel;
import com.valsaRia.Device.Thermostat.ThermostatModel.ThermostatSMT770;
import com.valsaRia.Device.WeatherHideTests.Weather;
import com.valsaRia.DeviceMessenger.DeviceMessage;
import com.valsaRia.DeviceMessenger.MessageTask;
import com.valsaRia.DeviceMessenger.httpmessenger.NetMessage;
import com.valsaRia.R;
import com.valsaRia.Zone;
import com.valsaRia.ZoneContentsActivity;
import com.torvoto.commands.BleCommand;
import com.torvoto.commands.ModbusHexCmd.ModbusCmdConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds two pieces of state to Device. The ThermostatOption receives decoded register values. The
 * ThermostatModel supplies the register addresses, mode codes and raw-to-temperature conversions
 * used by every MessageTask builder and by reply decoding.
 */
public class Thermostat extends Device {

    private final String TAG = this.getClass().getSimpleName();

    public static final String ERROR_CLOUD = "cloud error";
    /**
     * Passed as HostAddress to deviceViewAsyncTask in place of a real host, to select the cloud
     * branch instead of a direct HTTP request to the device.
     */
    public static final String Deviceview_Task_CloudADDRESS = "Use the predefined cloud address";
    /**
     * Volley socket timeout in milliseconds for each direct request sent by deviceViewAsyncTask.
     */
    public static final int NSD_TIMEOUT = 7000;

    /**
     * These strings serve as keys as well as labels: they name MessageTasks and select both the
     * POST parameters in getPostPara and the follow-up logic in the response listener.
     */
    public static final String TASK_IDX_SET_MODE = "setting thermostat mode";
    public static final String TASK_IDX_SET_FAN_MODE = "setting fan mode";
    public static final String TASK_IDX_SET_SET_TEMPERATURE = "setting temperature";
    public static final String TASK_IDX_SET_CONFIGURATION= "setting configuration";
    public static final String TASK_IDX_READ_ALL_REGS = "read all register values";
    public static final String TASK_IDX_CHECK_TEMP_UNIT = "check thermostat display unit";

    /**
     * BLE task indexes dispatched by onBleTaskStepComplete; the first three pair with the fixed
     * hex frames below, and heating builds its frame at call time.
     */
    public static final String TASK_IDX_THERMO_OFF  = "Thermo_OFF";
    public static final String TASK_IDX_THERMO_SET10 = "ThermoSet10";
    public static final String TASK_IDX_THERMO_SET30 = "ThermoSet30";
    public static final String TASK_IDX_THERMO_HEATING = "ThermoHeating";
    /**
     * Labels returned by getAvailScheduleOptions for the schedule screen.
     */
    public static final String TASK_IDX_SHOWN_IN_SCHEDULE_MODE_AUTO = "AUTO";
    public static final String TASK_IDX_SHOWN_IN_SCHEDULE_MODE_HEAT = "HEAT";
    public static final String TASK_IDX_SHOWN_IN_SCHEDULE_MODE_COOL = "COOL";
    public static final String TASK_IDX_SHOWN_IN_SCHEDULE_MODE_OFF  = "OFF";
    /**
     * Raw hex frames that bleSingleHexSteps sends unchanged over BLE.
     */
    private static final String TASK_HEXCMD_THERMO_OFF  = "0710000100010200008C21";
    private static final String TASK_HEXCMD_THERMO_SET10 = "0710001000010200288F7E";
    private static final String TASK_HEXCMD_THERMO_SET30 = "0710001000010200508F5C";
    private static final String TASK_HEXCMD_THERMO_HEATING = "0710000100010200020DE0";

    /**
     * Set from outside through setOption. processUpdateMessage writes decoded values into it and
     * reads its unit flags to choose a temperature conversion.
     */
    private ThermostatOption thermostatOption;
    /**
     * Assigned only in initModel, when the name matches; otherwise it stays null, so the message
     * builders and processUpdateMessage need a matching name.
     */
    private ThermostatModel thermostaModel;

    public Thermostat(Device device){
        super(device);
        // Runs after super(device) because it reads getName(), which depends on the Device state
        // the base constructor has set up.
        initModel();
    }

    private void initModel(){
        // Any name starting with IGTST also contains TST, so the contains test alone decides: for
        // example 'IGTST01' and 'XTST2' both get the SMT770 map, while 'THERM' gets none.
        if (getName().matches("IGTST.*")|| getName().contains("TST")){
            thermostaModel = new ThermostatSMT770();
        }
    }

    @Override
    public void showInAdapter(Context context,View view){
        super.showInAdapter(context,view);
        // Works on the row views that super.showInAdapter has already filled: it hides the value
        // and degree texts and tints the template background.
        LinearLayout template = view.findViewById(R.id.template);
        TextView mTargetTemp = view.findViewById(R.id.degree);
        TextView mTempView = view.findViewById(R.id.value);
        mTargetTemp.setVisibility(View.INVISIBLE);
        mTempView.setVisibility(View.INVISIBLE);
        template.setBackgroundColor(context.getResources().getColor(R.color.TST_Cyan));
    }
    @Override
    public void toDeviceActivity(Context context, ZoneContentsActivity zoneContentsActivity, Zone zone){
        Intent intent;
        intent = new Intent(context,ThermostatActivity.class);
        // The extra holds a new plain Device built from this object, not the Thermostat itself, so
        // thermostat-only fields such as the option and model are not part of it.
        intent.putExtra("Device", new Device(this));
        intent.putExtra("Zone",zone);
        Weather zoneWeather = zoneContentsActivity.getZoneWeather();
        zoneWeather.reserializable();
        intent.putExtra("Weather",zoneWeather);
        zoneContentsActivity.startActivity(intent);
    }

    @Override
    public void onBleTaskStepComplete(String task_index, int step, ArrayList<String> replies){
        // Each thermostat branch runs a two-step flow through bleSingleHexSteps. Step 0 sends one
        // command; step 1 reports completion. The battery check is handed to bleBattCheckSteps.
        switch (task_index){
            case "Task_BattCheck":
                bleBattCheckSteps(step,replies);
                break;
            case TASK_IDX_THERMO_OFF:
                bleSingleHexSteps(step,replies,task_index,TASK_HEXCMD_THERMO_OFF);
                break;
            case TASK_IDX_THERMO_SET10:
                bleSingleHexSteps(step,replies,task_index,TASK_HEXCMD_THERMO_SET10);
                break;
            case TASK_IDX_THERMO_SET30:
                bleSingleHexSteps(step,replies,task_index,TASK_HEXCMD_THERMO_SET30);
                break;
            case TASK_IDX_THERMO_HEATING:
                // The heating frame is generated from a converter built with 7, writing the values
                // {0,2} through multiRegWrite(1,1,...), rather than taken from a stored constant.
                ModbusCmdConverter modbusCmdConverter =
                        new ModbusCmdConverter(7);
                bleSingleHexSteps(step,replies,task_index,modbusCmdConverter.multiRegWrite(1,1,new int []{0,2}));
                break;
            default:
                // An unknown index is reported as a failed task, so the caller's completion
                // listener still hears back.
                Log.e(TAG, "onBleTaskStepComplete: illegal task_index: " +task_index );
                bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(false,task_index);
                break;
        }
    }

    /**
     * Called once per step with the same HEXCMD. On step 0 it queues the single command with 100L
     * as its second argument, and bleInstrDoer reports back through bleTaskStepCompleteListener
     * under the same Task_Idx. When the step-1 callback arrives, the task is reported as
     * successful to bleAsyncTaskCompleteListener.
     */
    public void bleSingleHexSteps(int step,ArrayList<String> replies, String Task_Idx,String HEXCMD){
        ArrayList<BleCommand> commandList;
        commandList = new ArrayList<BleCommand>();

        switch (step){
            case 0:
                commandList.add(new BleCommand(HEXCMD,100L));
                bleInstrDoer.bleByteCommandListApplyStep(commandList,bleTaskStepCompleteListener,Task_Idx,0);
                break;

            case 1:
                bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(true,Task_Idx);
                break;

            // Any other step is only logged and no completion is reported for it, so a listener
            // waiting on this task gets no answer.
            default:
                Log.e(TAG, "bleThermoOffSteps: illegal step Thermo_OFF;" + step);
        }
    }

    /**
     * Status values in the JSON replies. 0 means success, -1 to -4 are device-side errors handled
     * in the listeners, and -233 marks a network failure or an unreadable reply, raised locally.
     */
    public static abstract class RESPONSE_CODE{
        public static final String KEY_STATUS ="status";
        public static final String KEY_VAL ="val";

        public static final int Status_Successful = 0;
        public static final int Status_WebFailure = -233;
    }
    /**
     * Labels for the chained read-all flow, in order. Each is sent in para[0], mapped to an
     * address in readAllRegs, and the reply to step n is stored in para[n], so the heating value
     * lands in para[1] and the set temperature in para[7].
     */
    public static abstract class ReadAll_steps{
        public static final String ReadAll_1_IsHeating = "read heating state";
        public static final String ReadAll_2_IsCooling = "read cooling state";
        public static final String ReadAll_3_TempMode = "read temp mode";
        public static final String ReadAll_4_FanMode = "read fan mode";
        public static final String ReadAll_5_CurntTempCel = "read current cel temperature";
        public static final String ReadAll_6_CurntTempFra = "read current fra temperature";
        public static final String ReadAll_end_SetTemp = "read setting temperature";
    }

    /**
     * Form-field keys shared by every NetMessage builder. processUpdateMessage reads ADDR back
     * from a sent message to route its reply.
     */
    public static abstract class WebReqKeys{
        public static final String ADDR="addr";
        public static final String CMD = "cmd";
        public static final String VAL = "val";
    }
    public static abstract class CMD{
        public static final int SingleRead =3;
        public static final int SingleWrite =6;
        public static final int SingleReadCoil =1;
    }

    public ThermostatOption getOption(){
        return thermostatOption;
    }

    public void setOption(ThermostatOption thermostatOption){
        this.thermostatOption = thermostatOption;
    }

    /**
     * Builds two writes to the same URL, in this order: the mode register through
     * getNetMessageSetMode, then the fan-mode register set to the model's auto value whatever
     * setMode is.
     */
    public MessageTask getMessageTaskSetMode(String macAddress, int setMode){
        ArrayList<DeviceMessage> deviceMessages = new ArrayList<>();
        String url = getThermostatURL(macAddress);
        deviceMessages.add(getNetMessageSetMode(url,setMode));
        deviceMessages.add(new NetMessage(url)
                .addNewPostPara(WebReqKeys.CMD,CMD.SingleWrite)
                .addNewPostPara(WebReqKeys.ADDR,thermostaModel.getAddr_fan_mode())
                .addNewPostPara(WebReqKeys.VAL,thermostaModel.getFan_mode_auto()));
        return new MessageTask(this.getName(),TASK_IDX_SET_MODE,deviceMessages);
    }

    /**
     * setFanMode 0 selects the model's auto code and 1 its on code; any other value, for example
     * 2, is logged and falls back to auto instead of failing.
     */
    public MessageTask getMessageTaskSetFanMode(String macAddress, int setFanMode){
        int fan_set_val ;
        switch (setFanMode){
            case 0:
                fan_set_val = thermostaModel.getFan_mode_auto();
                break;
            case 1:
                fan_set_val = thermostaModel.getFan_mode_on();
                break;
            default:
                Log.e(TAG, "getMessageTaskSetFanMode: unexpected fan mode value: "+setFanMode );
                fan_set_val = thermostaModel.getFan_mode_auto();
                break;
        }
        ArrayList<DeviceMessage> deviceMessages = new ArrayList<>();
        String url = getThermostatURL(macAddress);
        deviceMessages.add(new NetMessage(url)
                .addNewPostPara(WebReqKeys.CMD,CMD.SingleWrite)
                .addNewPostPara(WebReqKeys.ADDR,thermostaModel.getAddr_fan_mode())
                .addNewPostPara(WebReqKeys.VAL,fan_set_val));
        return new MessageTask(this.getName(),TASK_IDX_SET_FAN_MODE,deviceMessages);
    }

    /**
     * setTemp is written to the model's manual set-temperature address with no conversion here, so
     * the caller supplies the value as it should appear in the register.
     */
    public MessageTask getMessageTaskSetTemperature(String macAddress, int setTemp){
        ArrayList<DeviceMessage> deviceMessages = new ArrayList<>();
        String url = getThermostatURL(macAddress);
        deviceMessages.add(new NetMessage(url)
                .addNewPostPara(WebReqKeys.CMD,CMD.SingleWrite)
                .addNewPostPara(WebReqKeys.ADDR,thermostaModel.getAddr_single_setting_temp_manual())
                .addNewPostPara(WebReqKeys.VAL,setTemp));
        return new MessageTask(this.getName(),TASK_IDX_SET_SET_TEMPERATURE,deviceMessages);
    }

    /**
     * Sends the same mode write as getMessageTaskSetMode, then the set-temperature write, as one
     * task; the mode message is first in the list.
     */
    public MessageTask getMessageTaskSetConfiguration(String macAddress, int setMode, int setTemp){
        String url = getThermostatURL(macAddress);
        ArrayList<DeviceMessage> deviceMessages = new ArrayList<>();
        deviceMessages.add(getNetMessageSetMode(url,setMode));
        deviceMessages.add(new NetMessage(url)
                .addNewPostPara(WebReqKeys.CMD,CMD.SingleWrite)
                .addNewPostPara(WebReqKeys.ADDR,thermostaModel.getAddr_single_setting_temp_manual())
                .addNewPostPara(WebReqKeys.VAL,setTemp));
        return new MessageTask(this.getName(),TASK_IDX_SET_CONFIGURATION,deviceMessages);
    }

    /**
     * Queues seven reads in a fixed order: heating and cooling coils, mode, fan mode, both current
     * temperatures, then the set temperature. Replies are later matched by address, not by
     * position, so the order does not change how they decode.
     */
    public MessageTask getMessageTaskUpdateAll(String macAddress ){
        ArrayList<DeviceMessage> deviceMessages = new ArrayList<>();
        String url = getThermostatURL(macAddress);
        deviceMessages.add(new NetMessage(url)
                .addNewPostPara(WebReqKeys.CMD,CMD.SingleReadCoil)
                .addNewPostPara(WebReqKeys.ADDR,thermostaModel.getAddr_coil_heating()));
        deviceMessages.add(new NetMessage(url)
                .addNewPostPara(WebReqKeys.CMD,CMD.SingleReadCoil)
                .addNewPostPara(WebReqKeys.ADDR,thermostaModel.getAddr_coil_cooling()));
        deviceMessages.add(new NetMessage(url)
                .addNewPostPara(WebReqKeys.CMD,CMD.SingleRead)
                .addNewPostPara(WebReqKeys.ADDR,thermostaModel.getAddr_thermostat_mode()));
        deviceMessages.add(new NetMessage(url)
                .addNewPostPara(WebReqKeys.CMD,CMD.SingleRead)
                .addNewPostPara(WebReqKeys.ADDR,thermostaModel.getAddr_fan_mode()));
        deviceMessages.add(new NetMessage(url)
                .addNewPostPara(WebReqKeys.CMD,CMD.SingleRead)
                .addNewPostPara(WebReqKeys.ADDR,thermostaModel.getAddr_curent_temp_cel()));
        deviceMessages.add(new NetMessage(url)
                .addNewPostPara(WebReqKeys.CMD,CMD.SingleRead)
                .addNewPostPara(WebReqKeys.ADDR,thermostaModel.getAddr_curent_temp_fah()));
        deviceMessages.add(new NetMessage(url)
                .addNewPostPara(WebReqKeys.CMD,CMD.SingleRead)
                .addNewPostPara(WebReqKeys.ADDR,thermostaModel.getAddr_single_setting_temp_manual()));
        return new MessageTask(this.getName(),TASK_IDX_READ_ALL_REGS,deviceMessages);
    }

    /**
     * Walks every message of a finished task. Only replies with status 0 are decoded; other
     * statuses are logged and skipped, and messages without a reply are passed over.
     */
    public void processUpdateMessageTask(MessageTask messageTask){
        ArrayList<DeviceMessage> deviceMessages = messageTask.getDeviceMessgeList();
        for (DeviceMessage deviceMessage : deviceMessages) {
            final NetMessage message = (NetMessage) deviceMessage;
            if (message.hasReply()) {
                try {
                    // The catch sits inside the loop, so a reply that is not JSON or lacks status
                    // only skips that message and the rest are still processed.
                    JSONObject response = new JSONObject(message.getReply());
                    int onResponseStatusCode = response.getInt("status");
                    switch (onResponseStatusCode) {
                        case -4://if cmd wrong
                            Log.e(TAG, "onResponse: cmd is wrong");
                            break;
                        case -3://if addr out of range
                            Log.e(TAG, "onResponse: addr out of range somehow");
                            break;
                        case -2://if echo wrong
                            Log.e(TAG, "onResponse: write failed because echo does not match the cmd");
                            break;
                        case -1://if timeout
                            Log.e(TAG, "onResponse: write failed, because of timeout 100ms");
                            break;
                        case 0://if successful

                            Log.d(TAG, "onResponse: completed successfully");
                            // On success val is read as a string and parsed as a decimal int
                            // before it is routed by address.
                            String val = response.getString("val");
                            int value = Integer.parseInt(val);
                            processUpdateMessage(message, value);
                            break;
                        default:
                            Log.e(TAG, "onResponse: unexpected status code: " + onResponseStatusCode);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (message.hasError()) {

            }
        }
    }

    /**
     * Routes a reply by the addr form field it was sent with, compared against each model address
     * in turn; the first equal address decides the branch and the rest are not checked.
     */
    private void processUpdateMessage(NetMessage netMessage,int value){
        int regAddr = Integer.parseInt(netMessage.getPostPara().get(WebReqKeys.ADDR));
        if(regAddr==thermostaModel.getAddr_coil_heating()){
            // Coil replies keep only the lowest bit: a value of 3 stores 1, and a value of 2
            // stores 0.
            thermostatOption.setIsHeating(1&value);
        }else if(regAddr==thermostaModel.getAddr_coil_cooling()){
            thermostatOption.setIsCooling(1&value);
        }else if (regAddr==thermostaModel.getAddr_thermostat_mode()){
            int Temp_mode=thermostaModel.convertModelThermoModetoStandard(value);
            thermostatOption.setTemp_mode(Temp_mode);
        }else if (regAddr==thermostaModel.getAddr_fan_mode()){
            int Fan_mode = thermostaModel.convertModelFantoStandard(value);
            thermostatOption.setFan_mode(Fan_mode);
        }else if (regAddr==thermostaModel.getAddr_curent_temp_cel()){
            // Both current-temperature registers are read, but only the one matching the display
            // unit updates last_temp; if neither unit flag is set, last_temp is left as it was.
            if (thermostatOption.isUnitCelsius()){
                double currentTemperatureCel = thermostaModel.trans_raw_to_temp_cel_display(value);
                thermostatOption.setLast_temp((float)currentTemperatureCel);
            }
        }else if(regAddr==thermostaModel.getAddr_curent_temp_fah()){
            if(thermostatOption.isUnitFahrenheit()) {
                double currentTemperatureFah = thermostaModel.trans_raw_to_temp_fah_display(value);
                thermostatOption.setLast_temp((float) currentTemperatureFah);
            }
        }else if(regAddr==thermostaModel.getAddr_single_setting_temp_manual()){
            // The set temperature always gets a value: Celsius or Fahrenheit conversion by the
            // unit flags, and Celsius when neither flag is set.
            if (thermostatOption.isUnitCelsius()) {
                double setTemp = thermostaModel.trans_raw_to_temp_cel(value);
                thermostatOption.setSet_temp_manual((float) setTemp);
            }else  if (thermostatOption.isUnitFahrenheit()){
                double setTemp = thermostaModel.trans_raw_to_temp_fah(value);
                thermostatOption.setSet_temp_manual((float) setTemp);
            }else {
                double setTemp = thermostaModel.trans_raw_to_temp_cel(value);
                thermostatOption.setSet_temp_manual((float) setTemp);
            }
        }
    }

    /**
     * Reads only the display-units register; updateMessageTaskCheckUnit can then add a write to
     * the same task.
     */
    public MessageTask getMessageTaskCheckUnit(String macAddress){
        String url = getThermostatURL(macAddress);
        ArrayList<DeviceMessage> deviceMessages = new ArrayList<>();
        deviceMessages.add(new NetMessage(url)
                .addNewPostPara(WebReqKeys.CMD,CMD.SingleRead)
                .addNewPostPara(WebReqKeys.ADDR,thermostaModel.getAddr_thermo_display_units()));
        return new MessageTask(this.getName(),TASK_IDX_CHECK_TEMP_UNIT,deviceMessages);
    }

    /**
     * Appends the write to the list of the task passed in and returns that same task object.
     * temperatureUnit 1 selects the model's Celsius code; any other value, including 0, selects
     * Fahrenheit.
     */
    public MessageTask updateMessageTaskCheckUnit(String macAddress, MessageTask messageTask, int temperatureUnit){
        String url = getThermostatURL(macAddress);
        int unit = (temperatureUnit == 1)?thermostaModel.getThermo_display_unit_degC():thermostaModel.getThermo_display_unit_degF();
        NetMessage netMessage = new NetMessage(url)
                .addNewPostPara(WebReqKeys.CMD,CMD.SingleWrite)
                .addNewPostPara(WebReqKeys.ADDR,thermostaModel.getAddr_thermo_display_units())
                .addNewPostPara(WebReqKeys.VAL,unit);
        messageTask.getDeviceMessgeList().add(netMessage);
        return  messageTask;
    }

    /**
     * Maps the standard mode numbers to model codes: 0 off, 2 heat, 3 cool, 4 auto. The value 1
     * and anything else are logged and fall back to off.
     */
    public NetMessage getNetMessageSetMode(String url, int  setMode){
        int set_mode_val ;
        switch (setMode){
            case 0:
                set_mode_val = thermostaModel.getThermostat_mode_off();
                break;
            case 2:
                set_mode_val = thermostaModel.getThermostat_mode_heat();
                break;
            case 3:
                set_mode_val = thermostaModel.getThermostat_mode_cool();
                break;
            case 4:
                set_mode_val = thermostaModel.getThermostat_mode_auto();
                break;
            default:
                Log.e(TAG, "getMessageTaskSetMode: unexpected mode value : "+setMode  );
                set_mode_val = thermostaModel.getThermostat_mode_off();
                break;
        }
        return new NetMessage(url)
                .addNewPostPara(WebReqKeys.CMD,CMD.SingleWrite)
                .addNewPostPara(WebReqKeys.ADDR,thermostaModel.getAddr_thermostat_mode())
                .addNewPostPara(WebReqKeys.VAL,set_mode_val);
    }

    @Override
    public void deviceViewAsyncTask(Context context ,String HostAddress, final NsdAsyncInterface nsdAsyncInterface ,
                                     final String task_index, final String []para){
        // The base class runs first. The chained requests in the response listener use mContext
        // and nsdServiceHostAddress from the base class, not the context and host given here.
        super.deviceViewAsyncTask(context,HostAddress,nsdAsyncInterface,task_index,para);
        if(HostAddress.equals(Deviceview_Task_CloudADDRESS)){
            switch (task_index){
                case TASK_IDX_READ_ALL_REGS:
                    ServerURLs.DeviceState.getDeviceStateURL(getName());
                    break;
            }
        }else {
            // POSTs to the device root. The form body comes from getPostPara when Volley calls
            // getParams, and both listeners capture task_index and para so a reply can continue
            // the same flow.
            StringRequest stringRequest = new StringRequest(Request.Method.POST,
                    getThermostatURL(HostAddress),
                    createThermostatRepListener(nsdAsyncInterface, task_index, para),
                    createThermostatErrorListener(nsdAsyncInterface, task_index, para)) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    return getPostPara(task_index, para);
                }
            };
            // Uses NSD_TIMEOUT with Volley's default retry count and a backoff multiplier of 1.0.
            // In Volley this adds the current timeout to itself on each retry, so a retry after a
            // 7000 ms timeout waits 14000 ms.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(NSD_TIMEOUT,DefaultRetryPolicy.DEFAULT_MAX_RETRIES,1.0f));
            MyVolley.getInstance(context).addToRequestQueue(stringRequest);
        }
    }

    private String getThermostatURL(String HostAddress) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("http").authority(HostAddress);
        return builder.toString();
    }

    /**
     * Write tasks parse para[0] as an int. An unrecognised value only logs and leaves the map
     * empty, so the POST goes out with no form fields.
     */
    private HashMap<String,String> getPostPara(final String task_index, String para[]){
        HashMap<String, String> map =  new HashMap<>();
        switch (task_index){
            case TASK_IDX_SET_FAN_MODE:
                // Fan-mode writes go to address 2 with 0 or 1 as the value itself, not translated
                // through the model.
                int ModeVal = Integer.parseInt(para[0]);
                switch (ModeVal){
                    case 0:
                        map = ModbusCmdConverter.generatePostPara(CMD.SingleWrite,2,0);
                        break;
                    case 1:
                        map = ModbusCmdConverter.generatePostPara(CMD.SingleWrite,2,1);
                        break;
                    default:
                        Log.e(TAG, "getPostPara: wrong para for Fan set: " + para[0]);
                }
                break;
            case TASK_IDX_SET_MODE:
                // Mode writes go to address 1 with the standard mode number as the value, unlike
                // getNetMessageSetMode, which translates through the model's codes.
                int SetModeVal = Integer.parseInt(para[0]);
                switch (SetModeVal){
                    case 0:
                        map = ModbusCmdConverter.generatePostPara(CMD.SingleWrite,1,0);
                        break;
                    case 2:
                        map = ModbusCmdConverter.generatePostPara(CMD.SingleWrite,1,2);
                        break;
                    case 3:
                        map = ModbusCmdConverter.generatePostPara(CMD.SingleWrite,1,3);
                        break;
                    case 4:
                        map = ModbusCmdConverter.generatePostPara(CMD.SingleWrite,1,4);
                        break;
                    default:
                        Log.e(TAG, "getPostPara: wrong para for Set Mode: " + para[0]);
                }
                break;
            case TASK_IDX_SET_SET_TEMPERATURE:
                int SetTemp = Integer.parseInt(para[0]);
                // The requested temperature is written unchanged to address 14, the same address
                // readAllRegs reads for the set-temperature step.
                map = ModbusCmdConverter.generatePostPara(CMD.SingleWrite,14,SetTemp);
                break;
            case TASK_IDX_READ_ALL_REGS:
                map = readAllRegs(para);
                break;
            default:
                Log.e(TAG,"getPostPara: wrong task index code: "+task_index );
                break;
        }
        return map;
    }

    /**
     * Maps each read-all label in para[0] to one read of a fixed address; for example,
     * ReadAll_2_IsCooling gives a coil read of 4 and ReadAll_6_CurntTempFra a register read of
     * 354. An unrecognised label leaves the map empty.
     */
    public HashMap<String,String> readAllRegs(String []para){
        String FlagPara = para[0];
        HashMap<String, String> map =  new HashMap<>();
        switch (para[0]){
            case ReadAll_steps.ReadAll_1_IsHeating:
            case ReadAll_steps.ReadAll_2_IsCooling:
                // The two coil steps share one case and choose the address by label: heating reads
                // coil 5 and cooling reads coil 4.
                map = ModbusCmdConverter.generatePostPara(CMD.SingleReadCoil,(FlagPara.equals( ReadAll_steps.ReadAll_1_IsHeating))?5:4);
                break;
            case ReadAll_steps.ReadAll_3_TempMode:
                map = ModbusCmdConverter.generatePostPara(CMD.SingleRead,1);
                break;
            case ReadAll_steps.ReadAll_4_FanMode:
                map = ModbusCmdConverter.generatePostPara(CMD.SingleRead,2);
                break;
            case ReadAll_steps.ReadAll_5_CurntTempCel:
            case ReadAll_steps.ReadAll_6_CurntTempFra:
                map = ModbusCmdConverter.generatePostPara(CMD.SingleRead,(FlagPara.equals( ReadAll_steps.ReadAll_5_CurntTempCel))?353:354);
                break;
            case ReadAll_steps.ReadAll_end_SetTemp:
                map = ModbusCmdConverter.generatePostPara(CMD.SingleRead,14);
                break;
        }
        return  map;
    }
    /**
     * Logs the status, then either continues a chain or reports to nsdAsyncInterface. Any non-zero
     * status skips both chains and reaches the final else, which reports that code unchanged.
     */
    private Response.Listener<String> createThermostatRepListener(final NsdAsyncInterface nsdAsyncInterface , final String task_index,
                                                                   final String []para){
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject responseObject = new JSONObject(response);
                    int onResponseStatusCode = responseObject.getInt( RESPONSE_CODE.KEY_STATUS);
                    switch (onResponseStatusCode){
                        case -4://if cmd wrong
                            Log.e(TAG, "onResponse: cmd is wrong");
                            break;
                        case -3://if addr out of range
                            Log.e(TAG, "onResponse: addr out of range somehow");
                            break;
                        case -2://if echo wrong
                            Log.e(TAG, "onResponse: write failed because echo does not match the cmd");
                            break;
                        case -1://if timeout
                            Log.e(TAG, "onResponse: write failed, because of timeout 100ms");
                            break;
                        case 0://if successful
                            Log.d(TAG, "onResponse: completed successfully");
                            break;
                        default:
                            Log.e(TAG, "onResponse: unexpected status code: "+onResponseStatusCode );
                            break;
                    }
                    if(task_index.equals(TASK_IDX_READ_ALL_REGS) && onResponseStatusCode==RESPONSE_CODE.Status_Successful){
                        // each step stores its value and triggers the next register read; a
                        // failed step is reported at once, below
                        switch (para[0]){
                            case ReadAll_steps.ReadAll_1_IsHeating:
                                // The first step allocates the 8-slot result array. Each later
                                // step reuses and changes that same array, overwriting para[0]
                                // with the next label before sending again; the caller's original
                                // para is not touched.
                                String[] nextPara = new String[8];
                                nextPara[0]=ReadAll_steps.ReadAll_2_IsCooling;
                                nextPara[1]=responseObject.getString(RESPONSE_CODE.KEY_VAL);
                                // Each reply sends exactly one more POST through
                                // deviceViewAsyncTask, so the seven reads run strictly one after
                                // another and never in parallel.
                                deviceViewAsyncTask(mContext,nsdServiceHostAddress,nsdAsyncInterface,task_index,nextPara);
                                break;
                            case ReadAll_steps.ReadAll_2_IsCooling:
                                para[2]=responseObject.getString(RESPONSE_CODE.KEY_VAL);
                                para[0]=ReadAll_steps.ReadAll_3_TempMode;
                                deviceViewAsyncTask(mContext,nsdServiceHostAddress,nsdAsyncInterface,task_index, para);
                                break;
                            case ReadAll_steps.ReadAll_3_TempMode:
                                para[3]=responseObject.getString(RESPONSE_CODE.KEY_VAL);
                                para[0]=ReadAll_steps.ReadAll_4_FanMode;
                                deviceViewAsyncTask(mContext,nsdServiceHostAddress,nsdAsyncInterface,task_index, para);
                                break;
                            case ReadAll_steps.ReadAll_4_FanMode:
                                para[4]=responseObject.getString(RESPONSE_CODE.KEY_VAL);
                                para[0]=ReadAll_steps.ReadAll_5_CurntTempCel;
                                deviceViewAsyncTask(mContext,nsdServiceHostAddress,nsdAsyncInterface,task_index, para);
                                break;
                            case ReadAll_steps.ReadAll_5_CurntTempCel:
                                para[5]=responseObject.getString(RESPONSE_CODE.KEY_VAL);
                                para[0]=ReadAll_steps.ReadAll_6_CurntTempFra;
                                deviceViewAsyncTask(mContext,nsdServiceHostAddress,nsdAsyncInterface,task_index, para);
                                break;
                            case ReadAll_steps.ReadAll_6_CurntTempFra:
                                para[6]=responseObject.getString(RESPONSE_CODE.KEY_VAL);
                                para[0]=ReadAll_steps.ReadAll_end_SetTemp;
                                deviceViewAsyncTask(mContext,nsdServiceHostAddress,nsdAsyncInterface,task_index, para);
                                break;
                            case ReadAll_steps.ReadAll_end_SetTemp:
                                para[7]=responseObject.getString(RESPONSE_CODE.KEY_VAL);
                                // Only the last step reports success, and it passes the full
                                // 8-slot array.
                                nsdAsyncInterface.onNsdServiceTaskCompleted(task_index, para,onResponseStatusCode);
                                break;
                        }
                    }else if(task_index.equals(TASK_IDX_SET_SET_TEMPERATURE) && onResponseStatusCode==RESPONSE_CODE.Status_Successful){
                        // After a successful set-temperature reply, a fan-mode write with "0"
                        // follows. That write, not the temperature write, is what reports
                        // completion to nsdAsyncInterface. A failed one is reported below.
                        deviceViewAsyncTask(mContext,nsdServiceHostAddress,nsdAsyncInterface,TASK_IDX_SET_FAN_MODE,new String[]{"0"});
                    }else {
                        // Reports every other case, including the chained fan-mode write. That
                        // report carries TASK_IDX_SET_FAN_MODE and the para {"0"}, not the
                        // temperature task's index and values.
                        nsdAsyncInterface.onNsdServiceTaskCompleted(task_index, para,onResponseStatusCode);
                    }
                } catch (JSONException e) {
                    // A body that is not JSON, lacks status, or lacks val on a read-all step is
                    // reported as a web failure, together with whatever para holds at that point.
                    e.printStackTrace();
                    Log.e(TAG, "onResponse: unexpected status response: " + response);
                    nsdAsyncInterface.onNsdServiceTaskCompleted(task_index, para,RESPONSE_CODE.Status_WebFailure);
                }
            }
        };
    }
    private Response.ErrorListener createThermostatErrorListener(final NsdAsyncInterface nsdAsyncInterface,
                                                                  final String task_index, final String []para){
        return  new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "onErrorResponse: " + error.toString());
                // Reached once Volley gives up after the retry policy. It reports the same task
                // index and para, so a read-all chain that fails partway returns the partly filled
                // array.
                nsdAsyncInterface.onNsdServiceTaskCompleted(task_index, para,RESPONSE_CODE.Status_WebFailure);
            }
        };
    }

    public abstract class CLOUD_PARA {
        public static final String STATE_KEY_State = "state";
        public static final String STATE_KEY_TimeStamp = "created_at";

        public static final String CMD_KEY_Addr = "addr";
        public static final String CMD_KEY_Val = "val";
        public static final String CMD_KEY_Type = "type";
    }

    @Override
    public ArrayList<String> getAvailScheduleOptions(){
        ArrayList<String> options = new ArrayList<>();
        options.add(TASK_IDX_SHOWN_IN_SCHEDULE_MODE_COOL);
        options.add(TASK_IDX_SHOWN_IN_SCHEDULE_MODE_HEAT);
        options.add(TASK_IDX_SHOWN_IN_SCHEDULE_MODE_OFF);
        options.add(TASK_IDX_SHOWN_IN_SCHEDULE_MODE_AUTO);
        return options;
    }

    public ThermostatModel getThermostaModel() {
        // Returns null when the name did not match in initModel.
        return thermostaModel;
    }

}
