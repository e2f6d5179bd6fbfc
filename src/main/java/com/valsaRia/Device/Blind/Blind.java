/*
 * Drives a device with up, down and stop buttons, plus flame, fan, light, auxiliary and
 * temperature sequences, by turning each task name into a list of AT-style BleCommand strings that
 * a BleInstrDoer sends. A task starts in deviceViewAsyncTask, which stores the context, doer and
 * listener and then either builds a STAR_TREK_MARK sequence at once or calls onBleTaskStepComplete
 * with step 0. Step 0 of a handler sends a command list tagged with the same task name, and step 1
 * reads the reply and reports to the BleAsyncTaskCompleteListener. The constructor sets the pin
 * command fields from the device name, and both the step handlers and buildCmdJson use them. The
 * schedule helpers serialize task names into SchBlindGson JSON.
 */
package com.valsaRia.Device.Blind;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.CONFIG;
import com.PreferenceHelper;
import com.google.gson.Gson;
import com.valsaRia.BleTapAddDevice;
import com.valsaRia.Device.BleAsyncInterface.BleAsyncTaskCompleteListener;
import com.valsaRia.Device.BleAsyncInterface.BleTaskStepCompleteListener;
import com.valsaRia.Device.DataGson.BlindCmdGson;
import com.valsaRia.Device.DataGson.SchBlindGson;
import com.valsaRia.Device.Device;
import com.valsaRia.R;
import com.valsaRia.Zone;
import com.valsaRia.ZoneContentsActivity;
import com.torvoto.commands.BleCommand;
import com.torvoto.commands.BleInstrDoer;
import com.torvoto.commands.BleInstructions;

import java.util.ArrayList;
import java.util.HashMap;

public class Blind extends Device implements BleTaskStepCompleteListener {
    public static final String DOWN = "Down";
    public static final String UP = "Up";
    public static final String STOP = "STOP";
    /**
     * Maps a name regex to whether that channel uses inverted pin commands; with the single entry,
     * only names starting "BEC-T" are inverted.
     */
    private static HashMap<String,Boolean> channelTypesInvert = new HashMap<>();
    static {
        channelTypesInvert.put("BEC-[T](.*)",true);
    }
    /**
     * The six button fields hold the pin commands chosen by init_BleCommand; buildCmdJson,
     * BleSTOPTaskSteps and commandProcessing read them, so they must be set before any of those
     * runs.
     */
    public String DOWN_BUTTON_UP;
    public String DOWN_BUTTON_DOWN;
    public String UP_BUTTON_UP;
    public String UP_BUTTON_DOWN;
    public String STOP_BUTTON_UP;
    public String STOP_BUTTON_DOWN;
    public static final String TASK_IDX_UP = "ON";
    public static final String TASK_IDX_DOWN = "OFF";
    public static final String TASK_IDX_SET = "SET";
    public static final String TASK_IDX_MODE = "MODE";
    public static final String TASK_IDX_STOP = "STOP";
    public static final String TASK_IDX_STATUS = "STATUS";
    public static final String TASK_IDX_CHECK = "CHECK";
    /**
     * The STAR-TREK task names below all contain STAR_TREK_MARK, so a contains() check routes
     * them; callers add a level or mode as the final character(s), for example "STAR-TREK TASK
     * Change FAN level to 4".
     */
    public final static String TASK_IDX_WB2_FBM_ADJUST = "Special adjustment for FBM recognised as WB2-I";
    public final static String TASK_ADJUST_TEMPERATURE = "STAR-TREK TASK TEMPERATURE ";
    public final static String TASK_AUX = "STAR-TREK TASK AUX ";
    public final static String TASK_SPLIT_FIRE = "STAR-TREK TASK Split fire ";
    public final static String TASK_STARTREK_THERMO_SWITCH = "STAR-TREK TASK Thermostat button ";
    public final static String STAR_TREK_MARK = "STAR-TREK";
    public final static String TASK_STARTREK_LIGHT_LEVEL = "STAR-TREK TASK Change LIGHT level to ";
    public final static String TASK_STARTREK_FLAME_LEVEL = "STAR-TREK TASK Change FLAME level to ";
    public final static String TASK_STARTREK_FAN_LEVEL = "STAR-TREK TASK Change FAN level to ";
    public final static String TASK_IDX_INSIDETEMPCHECK = "Task_InsideTempCheck";
    public final static String TASK_IDX_SHOW_IN_SCHEDULE_UP = "OPEN";
    public final static String TASK_IDX_SHOWN_IN_SCHEDULE_DOWN = "CLOSE";
    public final static int BATTERY_CRITICAL_LEVEL = 60;
    public final static int ON = 1;
    public final static int OFF = 0;
    /**
     * Set by initiateStarTrekCommand before dispatch; when it is 1, the flame, fan and light
     * sequences add one extra PIO6 press at the start.
     */
    private int starTrekThermostatMode;

    /**
     * Passed to every bleCommandListApplyStep call so that step callbacks come back to this
     * object's onBleTaskStepComplete.
     */
    BleTaskStepCompleteListener bleTaskStepCompleteListener = this;

    public static int attempt_id=0;
    public static int attempt_id_up=0;

    private int id;
    private boolean isInverted;//是否是修改频道
    public String TAG = "SSS "+getClass().getSimpleName();//初始化tag
    /**
     * Returns the value of the first regex that matches the whole name, or false if none does;
     * "BEC-T12" gives true, while "BEC-12" and "BND-1" give false.
     */
    public static boolean decideChannelInvertedByName(String deviceName){//根据频道名选择是否修改频道
        for (String i : channelTypesInvert.keySet())
            if (deviceName.matches(i))
                return channelTypesInvert.get(i);
        return false;
    }
    @Override
    public HashMap<String, String> commandToPostParas(String command) {
        // Builds the post parameters; the device name is rewritten with the "BEC-" prefix becoming
        // "BC1", so "BEC-T12" is sent as "BC1T12", and names without "BEC-" pass through
        // unchanged.
        HashMap<String, String> paras = new HashMap<>();
        paras.put("n","CMDS.JSON");
        paras.put("d", this.getName().replaceAll("BEC-(.*)", "BC1$1"));
        paras.put("c", buildCmdJson(command));
        return paras;
    }

    @Override
    public String getScheduleDeviceName() {
        // Uses the same "BEC-" to "BC1" rewrite as commandToPostParas, so scheduled and posted
        // commands name the device the same way.
        return this.getName().replaceAll("BEC-(.*)", "BC1$1");
    }

    @Override
    public String getScheduleCommand(String task_index) {
        String cmds;
        // Two task names can give the same action in different spellings: TASK_IDX_UP ("ON")
        // yields "UP", while TASK_IDX_SHOW_IN_SCHEDULE_UP ("OPEN") yields Blind.UP, "Up".
        switch (task_index){
            case TASK_IDX_UP: {
                cmds = "UP";
                break;
            }
            case TASK_IDX_DOWN: {
                cmds = "DOWN";
                break;
            }
            case TASK_IDX_SHOW_IN_SCHEDULE_UP: {
                cmds = Blind.UP;
                break;
            }
            case TASK_IDX_SHOWN_IN_SCHEDULE_DOWN: {
                cmds = Blind.DOWN;
                break;
            }
            case TASK_IDX_SET: {
                cmds = TASK_IDX_SET;
                break;
            }
            case TASK_IDX_MODE: {
                cmds = TASK_IDX_MODE;
                break;
            }
            case TASK_IDX_STATUS: {
                cmds = TASK_IDX_STATUS;
                break;
            }
            default:{
                // An unknown index is logged but still serialized, so the caller gets JSON whose
                // command is "unrecognized command" instead of an exception.
                cmds = "unrecognized command";
                Log.e(TAG, "getScheduleCommand: wrong task index please check code" );
            }
        }
        SchBlindGson schBlindGson = new SchBlindGson(decideJsonTypeByName(getName()),getChannel(),cmds);
        return new Gson().toJson(schBlindGson);
    }

    /**
     * @param cmd
     * @return 返回指令JSON
     */
    public String buildCmdJson(String cmd) {
        Log.e(TAG, "buildCmdJson: check CONFIG UUID: "+CONFIG.MOBILE_INFO.UUID);

        //根据UUID的配置来搭建指令
        BlindCmdGson blindCmdGson = new BlindCmdGson(CONFIG.MOBILE_INFO.UUID,this.getName(), decideJsonTypeByName(getName()),"Becker",1);
        switch (cmd) {
            case "Down": case "DOWN": {
                // Down becomes two list entries, a press then a release, each paired with its
                // expected reply; on an inverted channel the press "AT+PIO91" expects "OK+PIO9:1".
                blindCmdGson.setCommand(1, "Down", 2).appendCmdList(0, DOWN_BUTTON_DOWN, (produceRplBasedCmd(DOWN_BUTTON_DOWN)))
                        .appendCmdList(0.5, DOWN_BUTTON_UP, produceRplBasedCmd(DOWN_BUTTON_UP));

                break;
            }
            case "Up": case "UP": {

                // Up follows the Down pattern with the UP_BUTTON fields; on a normal channel
                // "AT+PIO20" then "AT+PIO21" expect "OK+PIO2:0" and "OK+PIO2:1".
                blindCmdGson.setCommand(1, "Up", 2).appendCmdList(0, UP_BUTTON_DOWN, (produceRplBasedCmd(UP_BUTTON_DOWN)))
                        .appendCmdList(0.5, UP_BUTTON_UP, produceRplBasedCmd(UP_BUTTON_UP));
                break;

            }
            // Any command other than Down or Up (in either case) leaves the command list empty, and the JSON is
            // still returned.
            default:
                break;
        }
        Gson gson = new Gson();
        Log.d(TAG, "buildCmdJson : " + gson.toJson(blindCmdGson));
        return gson.toJson(blindCmdGson);
    }

    /**
     * 产生反馈指令
     * @param command
     * @return 反馈指令
     */
    private String produceRplBasedCmd(String command) {
        // Any pin 2 to 9, A or B with value 0 or 1 produces a reply; for example "AT+PIOB1" expects
        // "OK+PIOB:1" and "AT+PIO20" expects "OK+PIO2:0". Other commands give "regex error".
        if(command.matches("AT\\+PIO([2-9AB])([01])")){
            // The two captured groups are reused, so the pin and the value are copied into the
            // reply unchanged.
            String rplCmd = command.replaceAll("AT\\+PIO([2-9AB])([01])","OK+PIO$1:$2");
            Log.d(TAG, "produceRplBasedCmd :Regex :" + command );
            return rplCmd;
        }else
            return "regex error";
    }

    @Override//列表框编程
    public void showInAdapter(Context c, View layout) {
        // The base layout is filled first; after that this method only changes visibility, fonts
        // and the background.
        super.showInAdapter(c, layout);
        LinearLayout linearLayout = layout.findViewById(R.id.template);
        TextView degree = layout.findViewById(R.id.degree);
        TextView value = layout.findViewById(R.id.value);
        TextView type = layout.findViewById(R.id.type);
        TextView desc = layout.findViewById(R.id.description);
        ImageView infoList = layout.findViewById(R.id.info_list);
        ImageView deviceType = layout.findViewById(R.id.deviceType);
        ImageView indicator = layout.findViewById(R.id.indicator);
        ImageView battery = layout.findViewById(R.id.img_battery_level);
        //先把以下设定为可见的
        deviceType.setVisibility(View.VISIBLE);
        //然后把以下设定为不可见的
        indicator.setVisibility(View.INVISIBLE);
        battery.setVisibility(View.INVISIBLE);
        infoList.setVisibility(View.INVISIBLE);
        degree.setVisibility(View.INVISIBLE);
        value.setVisibility(View.INVISIBLE);
        // The typeface is loaded from assets on every call, so each adapter row bind reads the
        // font file again.
        Typeface type_regular = Typeface.createFromAsset(c.getAssets(), "fonts/Roboto-Regular.ttf");
        type.setTypeface(type_regular);
        desc.setTypeface(type_regular);

        //给列表框设置圆角黑色背景
        GradientDrawable shape = new GradientDrawable();
        // The rounded black background goes onto the R.id.template view, which is the same view
        // found as linearLayout above.
        shape.setCornerRadius(12);
        shape.setColor(c.getResources().getColor(R.color.Black));
        LinearLayout template = layout.findViewById(R.id.template);
        template.setBackground(shape);
    }

    /**
     * Opens the device screen from a widget with the task name as an extra; FLAG_ACTIVITY_NEW_TASK
     * is required because the context here may not be an Activity.
     */
    public void widgetToDeviceScreen(Context c, Zone z, String task_index) {
        Intent intent = new Intent(c, BlindActivity.class);
        intent.putExtra("Device", new Device(this));
        intent.putExtra("Zone", z);
        intent.putExtra("TASK NAME",task_index);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(intent);
    }

    @Override
    public void toDeviceActivity(Context c, ZoneContentsActivity startingActivity, Zone z) {
        // The prefix before the first "-" is the product name; a name with no "-" gives the whole
        // name.
        String productName = getName().split("-")[0];//名称前缀即产品型号
        // The two model-string checks come before the product-name lookup, so a device whose model
        // matches either opens that activity even if its prefix is also in getStarTrackModels().
        if(getModel().equals("valsaRia Series")) {
            Intent intent = new Intent(c, BlindActivity.class);
            System.out.println("SSS INTO WB2");
            intent.putExtra("Device", new Device(this));
            intent.putExtra("Zone", z);
            startingActivity.startActivity(intent);
        }else if (getModel().equals("Firebug Series")){
            System.out.println("SSS INTO FBM");
            Intent intent = new Intent(c, BlindActivityFirebug.class);
            intent.putExtra("Device", new Device(this));
            intent.putExtra("Zone", z);
            startingActivity.startActivity(intent);
        }else if(Device.getStarTrackModels().contains(productName)){
            Intent intent = new Intent(c, StarTrekActivity.class);
            intent.putExtra("Device", new Device(this));
            intent.putExtra("Zone", z);
            startingActivity.startActivity(intent);
        }else {
            // Unsupported devices only log; no activity starts and the user sees nothing.
            Log.e(TAG, "toDeviceActivity: Unsupported device" + productName );
        }
    }

    @Override
    public ArrayList<String> getAvailScheduleOptions() {
        // Only the open and close entries are offered, which getScheduleCommand maps to "Up" and
        // "Down".
        ArrayList<String> opts = new ArrayList<>();
        opts.add(Blind.TASK_IDX_SHOW_IN_SCHEDULE_UP);
        opts.add(Blind.TASK_IDX_SHOWN_IN_SCHEDULE_DOWN);//这里只有开关
        return opts;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Blind(int id,Device device) {
        // super(device) must run first because getName() below reads the name it sets, and
        // init_BleCommand needs isInverted.
        super(device);
        this.id = id;
        this.isInverted = decideChannelInvertedByName(getName());//标记是否是修改版频道
        init_BleCommand(isInverted);//初始化蓝牙指令配置
    }

    /**
     *
     * @param isInverted 是否是修改版频道
     */
    public void init_BleCommand(Boolean isInverted){//根据是否是修改版频道选择发送哪些指令
        // On a normal channel each _DOWN command ends in 0 and each _UP in 1; the inverted branch
        // swaps this (UP_BUTTON_DOWN is "AT+PIOB1") and uses pins B, A and 9 in place of 2, 3 and
        // 4.
        if(!isInverted) {
            switch (getName().split("-")[0]) {
                case "BND": {
                    UP_BUTTON_UP = "AT+PIO21";
                    UP_BUTTON_DOWN = "AT+PIO20";
                    STOP_BUTTON_UP = "AT+PIO31";
                    STOP_BUTTON_DOWN = "AT+PIO30";
                    DOWN_BUTTON_UP = "AT+PIO41";
                    DOWN_BUTTON_DOWN = "AT+PIO40";
                    break;
                }
                default: {
                    UP_BUTTON_UP = "AT+PIO21";
                    UP_BUTTON_DOWN = "AT+PIO20";
                    STOP_BUTTON_UP = "AT+PIO31";
                    STOP_BUTTON_DOWN = "AT+PIO30";
                    DOWN_BUTTON_UP = "AT+PIO41";
                    DOWN_BUTTON_DOWN = "AT+PIO40";
                }
            }
        }else {
            UP_BUTTON_UP = "AT+PIOB0";
            UP_BUTTON_DOWN = "AT+PIOB1";
            STOP_BUTTON_UP = "AT+PIOA0";
            STOP_BUTTON_DOWN = "AT+PIOA1";
            DOWN_BUTTON_UP = "AT+PIO90";
            DOWN_BUTTON_DOWN = "AT+PIO91";

        }
    }
    public void initiateStarTrekCommand(int starTrekThermostatMode,Context mContext,
                                        BleInstrDoer bleInstrDoer,BleAsyncTaskCompleteListener listener,String taskName){
        // The mode has to be stored before dispatch, since the flame, fan and light builders read
        // it while the list is being built.
        this.starTrekThermostatMode = starTrekThermostatMode;//记录恒温器模式后执行星际迷航指令
        deviceViewAsyncTask(mContext,bleInstrDoer,listener,taskName);
    }

    @Override
    public void deviceViewAsyncTask(Context mContext, BleInstrDoer bleInstrDoer,
                                    BleAsyncTaskCompleteListener listener, String task_index) {
        // These inherited fields must be set before any step handler runs; every handler sends
        // through bleInstrDoer and reports through bleAsyncTaskCompleteListener.
        this.mContext = mContext;
        this.bleInstrDoer = bleInstrDoer;
        this.bleAsyncTaskCompleteListener = listener;
        // STAR_TREK_MARK tasks are built here directly, because their completion handler does
        // nothing on step 0; all other tasks begin through the step-0 dispatch below.
        if(task_index.contains(STAR_TREK_MARK)){//开始处理星际迷航指令了
            if(task_index.contains(TASK_STARTREK_FLAME_LEVEL)){
                // The level is the last character only, so "STAR-TREK TASK Change FLAME level to
                // 3" gives 3; a task ending in a non-digit throws NumberFormatException.
                int level = Integer.parseInt(task_index.substring((task_index.length()-1)));
                System.out.println("SSS in processing FLAME level is "+level);
                flameLevelTaskOnStart(level,task_index);
            }
            else if(task_index.contains(TASK_STARTREK_FAN_LEVEL)){
                int level = Integer.parseInt(task_index.substring((task_index.length()-1)));
                System.out.println("SSS in processing the FAN level is "+level);
                fanLevelTaskOnStart(level,task_index);
            }
            else if(task_index.contains(TASK_STARTREK_LIGHT_LEVEL)){
                int level = Integer.parseInt(task_index.substring((task_index.length()-1)));
                System.out.println("SSS in processing the LIGHT level is "+level);
                lightLevelTaskOnStart(level,task_index);
            }
            else if(task_index.contains(TASK_STARTREK_THERMO_SWITCH)){
                System.out.println("SSS in processing the THERMOSTAT SWITCH");
                int modeDiff = Integer.parseInt(task_index.substring((task_index.length()-1)));
                thermoModeTaskOnStart(modeDiff,task_index);
            }
            else if(task_index.contains(TASK_SPLIT_FIRE)){
                int fireMode = Integer.parseInt(task_index.substring((task_index.length()-1)));
                splitFireTaskOnStart(fireMode,task_index);
            }
            else if(task_index.contains(TASK_AUX)){
                int auxMode = Integer.parseInt(task_index.substring((task_index.length()-1)));
                auxTaskOnStart(auxMode,task_index);
            }
            else if(task_index.contains(TASK_ADJUST_TEMPERATURE)){//温度调整
                // The temperature takes the last two characters, so "...TEMPERATURE 72" gives 72;
                // a one-digit value would pull in the preceding space and fail to parse.
                int temp = Integer.parseInt(task_index.substring((task_index.length()-2)));
                temperatureTask(temp,task_index);
            }
            else
                Log.e(TAG, "deviceViewAsyncTask: There is something wrong with the TASK INDEX , "+ task_index);
        }
        else
            onBleTaskStepComplete(task_index,0,null);

    }
    public void temperatureTask(int targetTemp,String taskName){
        // A target of 90 produces 95 - 90 = 5 PIO5 pulse pairs after the initial PIO4 pair; a
        // target of 95 or higher adds no pulses.
        System.out.println("SSS The new temperature is " + targetTemp + " new down trip interval is " + 250L * (95 - targetTemp));
        ArrayList<BleCommand> cmds = new ArrayList<>();
        cmds.add(new BleCommand("AT+PIO40",14500));
        cmds.add(new BleCommand("AT+PIO41",20));
        for(int i = 0 ; i < (95 - targetTemp) ; i++){
            cmds.add(new BleCommand("AT+PIO50",80));
            cmds.add(new BleCommand("AT+PIO51",700));
        }
        bleInstrDoer.bleCommandListApplyStep(cmds, bleTaskStepCompleteListener, taskName, 0);
    }
    /**
     * Four PIO6 press pairs are always sent; levels 2 and 3 add a fifth; levels 1 and 3 end with a
     * PIO4 pair and any other level with a PIO5 pair. Level 3 therefore sends 12 commands.
     */
    public void auxTaskOnStart(int level,String taskName){
        ArrayList<BleCommand> commands = new ArrayList<>();
        for(int i = 0 ; i < 4 ; i++)
        {
            commands.add(new BleCommand("AT+PIO60", 600));
            commands.add(new BleCommand("AT+PIO61", 300));
        }
        if(level == 2|| level == 3)
        {
            commands.add(new BleCommand("AT+PIO60", 600));
            commands.add(new BleCommand("AT+PIO61", 300));
        }
        if(level == 1||level == 3){
            commands.add(new BleCommand("AT+PIO40",500));
            commands.add(new BleCommand("AT+PIO41",20));
        }else{
            commands.add(new BleCommand("AT+PIO50",500));
            commands.add(new BleCommand("AT+PIO51",20));
        }
        bleInstrDoer.bleCommandListApplyStep(commands, bleTaskStepCompleteListener, taskName, 0);
    }
    /**
     * Same shape as auxTaskOnStart, but with three base PIO6 pairs instead of four; level 2 sends
     * 3 + 1 PIO6 pairs and then the PIO5 pair.
     */
    public void splitFireTaskOnStart(int level,String taskName){
        ArrayList<BleCommand> commands = new ArrayList<>();
        for(int i = 0 ; i < 3 ; i++)
        {
            commands.add(new BleCommand("AT+PIO60", 600));
            commands.add(new BleCommand("AT+PIO61", 300));
        }
        if(level == 2|| level == 3)
        {
            commands.add(new BleCommand("AT+PIO60", 600));
            commands.add(new BleCommand("AT+PIO61", 300));
        }
        if(level == 1||level == 3){
            commands.add(new BleCommand("AT+PIO40",500));
            commands.add(new BleCommand("AT+PIO41",20));
        }else{
            commands.add(new BleCommand("AT+PIO50",500));
            commands.add(new BleCommand("AT+PIO51",20));
        }
        bleInstrDoer.bleCommandListApplyStep(commands, bleTaskStepCompleteListener, taskName, 0);
    }

    /**
     * Runs only the base-class step handling and skips this class's task dispatch.
     */
    public void onSuperBleTaskStepComplete(String task_index, int stepStatus, ArrayList<String> msgs) {
        super.onBleTaskStepComplete(task_index, stepStatus, msgs);
    }

    @Override
    public void onBleTaskStepComplete(String task_index, int stepStatus, ArrayList<String> msgs) {
        // The base class sees every step first; after that the STAR_TREK_MARK check must come
        // before the switch, since those task names carry variable suffixes that would never match
        // a case.
        super.onBleTaskStepComplete(task_index,stepStatus,msgs);
        Log.e(TAG, "onBleTaskStepComplete : "+ task_index + ";"+ stepStatus + " ;");
        if (task_index.contains(STAR_TREK_MARK)){
            bleStarTrekFlameLevelTaskOnComplete(stepStatus, msgs, task_index);
            return;
        }
        switch (task_index){
            case TASK_IDX_MODE :{
                BleMODETaskSteps(stepStatus, msgs);
                break;
            }
            case TASK_IDX_SET :{
                BleSETTaskSteps(stepStatus, msgs);
                break;
            }
            case TASK_IDX_STATUS :{
                BleSTATUSTaskSteps(stepStatus, msgs);
                break;
            }
            case TASK_IDX_UP: {
                BleUPTaskSteps(stepStatus, msgs);
                break;
            }
            case TASK_IDX_DOWN: {
                BleDOWNTaskSteps(stepStatus, msgs);
                break;
            }
            case TASK_IDX_STOP :{
                BleSTOPTaskSteps(stepStatus, msgs);
                break;
            }
            case TASK_IDX_CHECK :{
                BleCheckSteps(stepStatus, msgs);
                break;
            }
            case "Task_BattCheck" :{
                super.bleBattCheckSteps(stepStatus, msgs);
                break;
            }
            case TASK_IDX_INSIDETEMPCHECK :{
                bleInsideTempCheckSteps(stepStatus, msgs);
                break;
            }
            case TASK_IDX_WB2_FBM_ADJUST :{
                bleSpecialAdjustment(stepStatus, msgs);
                break;
            }
            default :{
                Log.e(TAG, "onBleTaskStepComplete: illegal task index: " + task_index);
                // An unknown task name ends the task at once with a failure report to the
                // listener.
                bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(false,task_index);
                break;
            }
        }
    }
    public void bleSpecialAdjustment(int stepStatus, ArrayList<String> msg){
        switch (stepStatus) {
            // Step 0 sends the two adjustment commands under TASK_IDX_WB2_FBM_ADJUST, so the reply
            // comes back here as step 1 and is reported as success without being inspected.
            case 0: {
                {
                    Log.v("FIND2", "pass BleSTATUSTaskSteps");
                    ArrayList<BleCommand> commands_list = new ArrayList<>();
                    commands_list.add(new BleCommand("AT+AFTC3FF", 250));//不管是什么，将其设到最上面的阈值
                    commands_list.add(new BleCommand("AT+BEFC3FF", 250));
                    bleInstrDoer.bleCommandListApplyStep(commands_list, bleTaskStepCompleteListener, TASK_IDX_WB2_FBM_ADJUST, 0);
                    Log.v("QQQ", "List = " + toCommString(commands_list));
                }
                break;
            }
            case 1: {
                bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(true,TASK_IDX_WB2_FBM_ADJUST);
                break;
            }
            default:
                Log.e(TAG, "BleUPTaskSteps: illegal step: " + stepStatus);
        }
    }
    public void thermoModeTaskOnStart(int modeDiff,String task_index){
        ArrayList<BleCommand> commands = new ArrayList<>();
        Log.d(TAG, "thermoModeTaskOnStart: task_index = " + task_index + "The mode diff is "+ modeDiff);
        // Sends modeDiff PIO3 press pairs; with 0 or a negative value the list is empty but is
        // still passed to the doer.
        for(int i = 0 ; i < modeDiff ; i++)
        {
            commands.add(new BleCommand("AT+PIO30",1000));
            commands.add(new BleCommand("AT+PIO31",300));
        }
        bleInstrDoer.bleCommandListApplyStep(commands, bleTaskStepCompleteListener, task_index, 0);
    }
    public void flameLevelTaskOnStart(int level,String task_index){
        ArrayList<BleCommand> commands = new ArrayList<>();
        if(starTrekThermostatMode == 1)//恒温器模式开启时先多按一次PIO6
        {
            commands.add(new BleCommand("AT+PIO60",600));
            commands.add(new BleCommand("AT+PIO61",300));
        }
        commands.add(new BleCommand("AT+PIO40",1500));
        commands.add(new BleCommand("AT+PIO41",20));
        // The PIO5 hold is 250 * (6 - level): level 2 gives 1000, level 6 gives 0, and a level
        // above 6 gives a negative value.
        commands.add(new BleCommand("AT+PIO50",250 * (6-level)));//按住时长取决于目标级别
        commands.add(new BleCommand("AT+PIO51",20));
        bleInstrDoer.bleCommandListApplyStep(commands, bleTaskStepCompleteListener, task_index, 0);
    }
    public void fanLevelTaskOnStart(int level,String task_index){
        ArrayList<BleCommand> commands = new ArrayList<>();
        if(starTrekThermostatMode == 1)
        {
            commands.add(new BleCommand("AT+PIO60",600));
            commands.add(new BleCommand("AT+PIO61",300));
        }
        // The fan sequence is the flame sequence with one PIO6 pair added before the PIO4 press,
        // so with thermostat mode 1 there are two PIO6 pairs in all.
        commands.add(new BleCommand("AT+PIO60",600));
        commands.add(new BleCommand("AT+PIO61",300));
        commands.add(new BleCommand("AT+PIO40",1500));
        commands.add(new BleCommand("AT+PIO41",20));
        commands.add(new BleCommand("AT+PIO50",250 * (6-level)));
        commands.add(new BleCommand("AT+PIO51",20));
        bleInstrDoer.bleCommandListApplyStep(commands, bleTaskStepCompleteListener, task_index, 0);
    }
    public void lightLevelTaskOnStart(int level,String task_index){
        ArrayList<BleCommand> commands = new ArrayList<>();
        if(starTrekThermostatMode == 1)
        {
            commands.add(new BleCommand("AT+PIO60",600));
            commands.add(new BleCommand("AT+PIO61",300));
        }
        // The light sequence adds two PIO6 pairs before the PIO4 press, one more than fan; with
        // thermostat mode 1 there are three.
        for(int i = 0 ; i < 2 ; i++)
        {
            commands.add(new BleCommand("AT+PIO60",600));
            commands.add(new BleCommand("AT+PIO61",300));
        }
        commands.add(new BleCommand("AT+PIO40",1500));
        commands.add(new BleCommand("AT+PIO41",20));
        commands.add(new BleCommand("AT+PIO50",250 * (6-level)));
        commands.add(new BleCommand("AT+PIO51",20));
        bleInstrDoer.bleCommandListApplyStep(commands, bleTaskStepCompleteListener, task_index, 0);
    }
    /**
     * Handles completion for every STAR_TREK_MARK task, not only flame; step 0 is ignored because
     * those tasks are already started in deviceViewAsyncTask.
     */
    public void bleStarTrekFlameLevelTaskOnComplete(int stepStatus, ArrayList<String> msg,String task_index){//监视指令执行情况
        switch (stepStatus) {
            case 0:
                break;
            case 1: {
                if(msg == null)
                    Log.v("QQQ", "TTTT up : null");
                else
                    Log.v("QQQ", "TTTT up : " + msg.toString());
                bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(true, task_index);
                break;
            }
            default:
                Log.e(TAG, "BleUPTaskSteps: illegal step: " + stepStatus);
        }
    }

    public void bleInsideTempCheckSteps(int stepStatus, ArrayList<String> msg) {
        ArrayList<BleCommand> commands_list = new ArrayList<>();
        switch (stepStatus) {
            case 0: {
                {
                    commands_list.add(new BleCommand("AT+TEMP?", 100));
                    bleInstrDoer.bleCommandListApplyStep(commands_list, bleTaskStepCompleteListener, TASK_IDX_INSIDETEMPCHECK, 0);
                }
                break;
            }
            case 1: {
                // Success is reported before the reply is checked, so a null reply still reports
                // true and also shows the failure toast.
                bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(true,TASK_IDX_INSIDETEMPCHECK);
                if(msg == null) {
                    Toast.makeText(mContext, "Failed to perform command.", Toast.LENGTH_SHORT).show();
                    Log.v("QQQ", "fTemp: no result");
                } else {
                    // Reads only the first reply line; the model and prefix checks decide which
                    // screen's static setter gets the value, and an unmatched device drops it.
                    float insideTemp = BleInstructions.extractInsideTempValue(msg.get(0));
                    String productName = getName().split("-")[0];//名称前缀即产品型号
                    if(getModel().equals("valsaRia Series")||getModel().equals("Eco Fire Series")) {
                        BlindActivity.setInsideTemp(insideTemp);
                    } else if (getModel().equals("Firebug Series")) {//对于FBM型号
                        BlindActivityFirebug.setInsideTemp(insideTemp);
                    }else if(Device.getStarTrackModels().contains(productName)){//对于星际迷航型号
                        StarTrekActivity.setInsideTemp(insideTemp);
                    }
                }
                break;
            }
            default:
                Log.e(TAG, "bleBattCheckSteps illegal step:" + stepStatus);
        }
    }

    public void BleUPTaskSteps(int stepStatus, ArrayList<String> msg) {//蓝牙向上指令施加步骤
        switch (stepStatus) {
            case 0:
                // The up command list is built by commandProcessing, which tags it TASK_IDX_UP so
                // the reply comes back to this handler.
                commandProcessing(ON);
                break;
            case 1: {
                if(msg == null)
                    Log.v("QQQ", "TTTT up : null");
                else
                    Log.v("QQQ", "TTTT up : " + msg.toString());
                // Both listener overloads are called; the second also carries the reply list.
                bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(true, TASK_IDX_UP);
                bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(true, TASK_IDX_UP,msg);
                break;
            }
            default:
                Log.e(TAG, "BleUPTaskSteps: illegal step: " + stepStatus);
        }
    }

    public void BleSTATUSTaskSteps(int stepStatus, ArrayList<String> msg) {
        switch (stepStatus) {
            case 0:
                {
                    Log.v("FIND2", "pass BleSTATUSTaskSteps");
                    ArrayList<BleCommand> commands_list = new ArrayList<>();
                    // A single query command; its reply reaches fireStateController at step 1.
                    commands_list.add(new BleCommand("AT+AFTC?", 250));
                    bleInstrDoer.bleCommandListApplyStep(commands_list, bleTaskStepCompleteListener, TASK_IDX_STATUS, 0);
                    Log.v("QQQ", "List = " + toCommString(commands_list));
                }
                break;
            case 1: {
                fireStateController(msg);
                bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(true, TASK_IDX_STATUS);
                break;
            }
            default:
                Log.e(TAG, "BleUPTaskSteps: illegal step: " + stepStatus);
        }
    }

    public void BleSTOPTaskSteps(int stepStatus, ArrayList<String> msg) {
        ArrayList<BleCommand> commands_list = new ArrayList<>();
        switch (stepStatus) {
            case 0: {
                // The STOP pin commands come from init_BleCommand, so inverted channels send the
                // pin A pair.
                commands_list.add(new BleCommand(STOP_BUTTON_DOWN, 500));
                commands_list.add(new BleCommand(STOP_BUTTON_UP, 20));
                bleInstrDoer.bleCommandListApplyStep(commands_list, bleTaskStepCompleteListener, TASK_IDX_STOP, 0);
                break;
            }
            case 1: {
                fireStateController(msg);
                bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(true, TASK_IDX_STOP);
                break;

            }
            default:
                Log.e(TAG, "BleSTOPTaskSteps: illegal step: " + stepStatus);
        }
    }

    public void BleSETTaskSteps(int stepStatus, ArrayList<String> msg) {
        ArrayList<BleCommand> commands_list = new ArrayList<>();
        switch (stepStatus) {
            case 0: {
                // Hold and gap values are read from PreferenceHelper, with 80 and 300 as defaults
                // when no value is stored.
                commands_list.add(new BleCommand("AT+PIO50", PreferenceHelper.read("SKB IN PIO5", 80)));
                commands_list.add(new BleCommand("AT+PIO51", PreferenceHelper.read("SKB BETWEEN PIO5 GROUP", 300)));
                bleInstrDoer.bleCommandListApplyStep(commands_list, bleTaskStepCompleteListener, TASK_IDX_SET, 0);
                break;
            }
            case 1: {
                fireStateController(msg);
                bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(true, TASK_IDX_SET);
                break;

            }
            default:
                Log.e(TAG, "BleSTOPTaskSteps: illegal step: " + stepStatus);
        }
    }

    public void BleCheckSteps(int stepStatus, ArrayList<String> msg) {
        ArrayList<BleCommand> commands_list = new ArrayList<>();
        switch (stepStatus) {
            case 0: {
                // Uses the same preference keys and defaults as BleSETTaskSteps, but sends MPIO
                // commands.
                commands_list.add(new BleCommand("AT+MPIO1BF", PreferenceHelper.read("SKB IN PIO5", 80)));
                commands_list.add(new BleCommand("AT+MPIO3FF", PreferenceHelper.read("SKB BETWEEN PIO5 GROUP", 300)));
                bleInstrDoer.bleCommandListApplyStep(commands_list, bleTaskStepCompleteListener, TASK_IDX_CHECK, 0);
                break;
            }
            case 1: {
                fireStateController(msg);
                bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(true, TASK_IDX_CHECK);
                break;

            }
            default:
                Log.e(TAG, "BleCheckSteps: illegal step: " + stepStatus);
        }
    }

    public void BleMODETaskSteps(int stepStatus, ArrayList<String> msg) {
        ArrayList<BleCommand> commands_list = new ArrayList<>();
        switch (stepStatus) {
            case 0: {
                // Same preference-driven timing as SET, applied to the PIO4 pair.
                commands_list.add(new BleCommand("AT+PIO40", PreferenceHelper.read("SKB IN PIO5", 80)));
                commands_list.add(new BleCommand("AT+PIO41", PreferenceHelper.read("SKB BETWEEN PIO5 GROUP", 300)));
                bleInstrDoer.bleCommandListApplyStep(commands_list, bleTaskStepCompleteListener, TASK_IDX_MODE, 0);
                break;
            }
            case 1: {
                fireStateController(msg);
                bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(true, TASK_IDX_MODE);
                break;
            }
            default:
                Log.e(TAG, "BleSTOPTaskSteps: illegal step: " + stepStatus);
        }
    }

    public void BleDOWNTaskSteps(int stepStatus, ArrayList<String> msg) {
        switch (stepStatus) {
            case 0:
                // Down shares commandProcessing with up; OFF selects the down branch.
                commandProcessing(OFF);
                break;
            case 1: {
                bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(true, TASK_IDX_DOWN);
                break;

            }
            default:
                Log.e(TAG, "BleDOWNTaskSteps: illegal step: " + stepStatus);
        }
    }
    /*蓝牙控制区*/
    /**发送跟随设备类型变化的指令文件 */
    public void commandProcessing(int mode) {
        String productName = getName().split("-")[0];//名称前缀即产品型号
        ArrayList<BleCommand> commands_list = new ArrayList<BleCommand>();
        // Any mode other than ON is treated as down.
        if(mode == ON)
        {
                // For the "Firebug Series" model the pin fields are not used; a fixed PIO2 command
                // plus two AFTC/BEFC commands is sent, with 3FF for up and 000 for down.
                if(getModel().equals("Firebug Series")) {
                    commands_list.add(new BleCommand("AT+PIO21", 250));
                    commands_list.add(new BleCommand("AT+AFTC3FF", 250));
                    commands_list.add(new BleCommand("AT+BEFC3FF", 250));
                }else{
                    commands_list.add(new BleCommand(this.UP_BUTTON_DOWN, 500));
                    commands_list.add(new BleCommand(this.UP_BUTTON_UP, 20));
                }
                // When isConvertingFBMtoWB2I matches the name, the 3FF pair is appended in both
                // directions, after the button commands.
                if (BleTapAddDevice.isConvertingFBMtoWB2I(this.getName())) {
                    commands_list.add(new BleCommand("AT+AFTC3FF", 250));
                    commands_list.add(new BleCommand("AT+BEFC3FF", 250));

                }

                // The task name given here routes the reply to BleUPTaskSteps; the down branch
                // uses TASK_IDX_DOWN for BleDOWNTaskSteps.
                bleInstrDoer.bleCommandListApplyStep(commands_list, bleTaskStepCompleteListener, TASK_IDX_UP, 0);
        }
        else
        {
                if(getModel().equals("Firebug Series")) {
                    commands_list.add(new BleCommand("AT+PIO20", 250));
                    commands_list.add(new BleCommand("AT+AFTC000", 250));
                    commands_list.add(new BleCommand("AT+BEFC000", 250));
                }else{
                    commands_list.add(new BleCommand(DOWN_BUTTON_DOWN, 500));
                    commands_list.add(new BleCommand(DOWN_BUTTON_UP, 20));
                }
                if (BleTapAddDevice.isConvertingFBMtoWB2I(this.getName())) {
                    commands_list.add(new BleCommand("AT+AFTC3FF", 250));
                    commands_list.add(new BleCommand("AT+BEFC3FF", 250));
                }

                bleInstrDoer.bleCommandListApplyStep(commands_list, bleTaskStepCompleteListener, TASK_IDX_DOWN, 0);
        }
        Log.v("FIND2", toCommString(commands_list));

    }

    public String toCommString(ArrayList<BleCommand> list){
        // Joins each command's toString with no separator after a "+ " prefix; an empty list gives
        // "+ ".
        String s = "+ ";
        for(BleCommand bleCommand: list){
            s += bleCommand.toString();
        }
        return s;
    }

    public void fireStateController(ArrayList<String> msg) {
        // A null reply shows a toast and passes "NO STATE"; otherwise only the first reply line is
        // passed on. Either way the Firebug screen's static state is updated for every model.
        if(msg == null) {
            Toast.makeText(mContext, "Failed to perform command.", Toast.LENGTH_SHORT).show();
            Log.v("QQQ", "state: no result");
            BlindActivityFirebug.realFireState("NO STATE");
        }
        else {
            Log.v("QQQ", "fireStateController : " + msg.toString());
            BlindActivityFirebug.realFireState(msg.get(0));
        }
    }

    public String deviceInfoToString() {
        // Joins the description fields and device id into a multi-line string.
        return " "+this.getDesc()+" \ndescription:"+this.getDescription()+" \nid = "+this.getDeviceID();
    }


}
