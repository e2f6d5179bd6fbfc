/*
 * Controls a multi-channel blind remote over BLE by toggling pins with AT commands, and builds the
 * JSON used for its schedules. The constructor reads the channel count, light flashing and ADC
 * inversion from the device name using regex tables, then fills in the pin command strings. A user
 * action arrives in onBleTaskStepComplete by task index. At step 0 the handler builds the instance
 * list bleCommands, starting with an optional channel-selection sequence taken from the static
 * channel_arr and ending with a press and release, and hands the list to bleInstrDoer. Step 1
 * reports completion and clears the list. The schedule path turns Up, Down and Stop into JSON
 * through Gson, pairing each pin command with the reply the device is expected to send.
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
import com.google.gson.Gson;
import com.valsaRia.Device.DataGson.BlindCmdGson;
import com.valsaRia.Device.DataGson.SchBlindGson;
import com.valsaRia.Device.Device;
import com.valsaRia.R;
import com.valsaRia.Zone;
import com.valsaRia.ZoneContentsActivity;
import com.torvoto.commands.BleCommand;
import com.torvoto.commands.BleInstructions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class BlindMultiChannel extends Device {
    private static final String TAG = "BlindMultiChannel";

    /**
     * A remote can control so many channel by short press the button
     * Default low signal Down
     */
    public final static String UP = "Up";
    public final static String STOP = "STOP";
    public final static String DOWN = "Down";
    /**
     * Pin command strings filled only by init_BleCommand. A *_DOWN string presses the button and
     * the matching *_UP string releases it.
     */
    public String UP_BUTTON_DOWN;
    public String UP_BUTTON_UP;
    public String STOP_BUTTON_DOWN;
    public String STOP_BUTTON_UP;
    public String DOWN_BUTTON_DOWN;
    public String DOWN_BUTTON_UP;
    public String CHANNEL_BUTTON_DOWN;
    public String CHANNEL_BUTTON_UP;
    public String CHANNEL_RESET_BUTTON_DOWN;
    public String CHANNEL_RESET_BUTTON_UP;


    /**
     * Task index strings that travel through the BLE task system and come back to
     * onBleTaskStepComplete. "OPEN" and "CLOSE" are the labels offered in schedules, and
     * getTaskIdxFromScheduleText maps them back to "UP" and "DOWN".
     */
    public final static String TASK_IDX_UP = "UP";
    public final static String TASK_IDX_STOP = "STOP";
    public final static String TASK_IDX_DOWN = "DOWN";
    public final static String TASK_IDX_SHOW_IN_SCHEDULE_UP = "OPEN";
    public final static String TASK_IDX_SHOWN_IN_SCHEDULE_DOWN = "CLOSE";
    public final static String TASK_IDX_CHANNEL_BTN1 = "CHANNELBTN1";
    public final static String TASK_IDX_CHANNEL_BTN2 = "CHANNELBTN2";
    public final static String TASK_IDX_CHANNEL_BTN3 = "CHANNELBTN3";
    public final static String TASK_IDX_CHANNEL_BTN4 = "CHANNELBTN4";
    public final static String TASK_IDX_CHANNEL_BTN5 = "CHANNELBTN5";
    public final static String TASK_IDX_INSIDETEMPCHECK = "Task_InsideTempCheck";
    public final static String TASK_IDX_CHANNEL_BTN_ALL = "CHANNELBTNALL";
    public final static String TASK_IDX_CHANNEL_LONG_BTN1 = "CHANNELLONGBTN1";
    public final static String TASK_IDX_CHANNEL_CUSTOM_BTN = "CHANNELCUSBTN";

    /**
     * Set by the constructor and setId. It is kept apart from any identifier held by Device.
     */
    private int id;
    private int channel_num;
    private boolean isSignalFlashing;

    public final static String CHANNELBTN1 = "ChannelBtn1";
    public final static String CHANNELBTN2 = "ChannelBtn2";
    public final static String CHANNELBTN3 = "ChannelBtn3";
    public final static String CHANNELBTN4 = "ChannelBtn4";
    public final static String CHANNELBTN5 = "ChannelBtn5";
    public final static String CHANNELBTNALL = "ChannelBtnAll";


    /**
     * Maps a schedule label to its task index, for example "CLOSE" to "DOWN". Any other text is
     * logged and gives an empty string, and a null argument throws because a switch on a null
     * String does so.
     */
    public static String getTaskIdxFromScheduleText(String scheduleCmdText) {
        switch (scheduleCmdText) {
            case TASK_IDX_SHOW_IN_SCHEDULE_UP:
                return TASK_IDX_UP;

            case TASK_IDX_SHOWN_IN_SCHEDULE_DOWN:
                return TASK_IDX_DOWN;

            default:
                Log.e(TAG, "getTaskIdxFromScheduleText: " + scheduleCmdText);
                return "";
        }
    }

    /**
     * super(device) has to run first because every name-based lookup below calls getName(). The
     * pin strings are assigned last.
     */
    public BlindMultiChannel(int id,Device device) {
        super(device);
        this.id = id;
        channel_num = decideChannelNumByName(getName());
        isSignalFlashing = decideChannelFlashingByName(getName());
        // Read only by isChannelOn, where it flips which side of the threshold counts as on.
        isInvertedADCValue = decideChannelADCByName(getName());
        Log.d("testa",String.valueOf(channel_num));
        // isInvertedButton is never assigned, so the constructor always takes the non-inverted
        // branch of init_BleCommand.
        init_BleCommand(isInvertedButton);
    }

    /**
     * 接收名稱回傳通道數
     */
    public static int decideChannelNumByName(String typeName) {
        // String.matches has to match the whole name, so "BEC-E12" matches "BEC-E(.*)" and gives
        // 5. The prefixes in the table do not overlap, so HashMap iteration order cannot change
        // the result. A name that matches nothing gives 1.
        for (String typeStr : channelTypesNum.keySet()) {
            Log.d(TAG, "decideTypeByName :" + typeStr);
            if (typeName.matches(typeStr)) {
                return channelTypesNum.get(typeStr);
            }
        }
        Log.d(TAG, "decideChannelByName : unknown type");
        return 1;
    }
//    不同regex對應不同channel數量
    private static HashMap<String, Integer> channelTypesNum = new HashMap<>();
    static {
        channelTypesNum.put("BEC-D(.*)", 4);
        channelTypesNum.put("BEC-U(.*)", 4);
        channelTypesNum.put("BEC-E(.*)", 5);
        channelTypesNum.put("BEC-F(.*)", 6);
        channelTypesNum.put("Demo(.*)", 5);
        channelTypesNum.put("BND-M(.*)", 6);
    }
//    不同regex對應不同邏輯(訊號反轉)
    private static HashMap<String, Boolean> channelTypesInvert = new HashMap<>();
    static {
        // The two patterns are disjoint, so a "BEC-U" name always gives true and a "BEC-D",
        // "BEC-E" or "BEC-F" name gives false.
        channelTypesInvert.put("BEC-[DEF](.*)", false);
        channelTypesInvert.put("BEC-[U](.*)", true);
    }
//    不同regex對應不同燈號邏輯(閃爍)
    private static HashMap<String, Boolean> channelTypesFlashing = new HashMap<>();
    static {
        // Only "BEC-D" and "BEC-U" names flash. Every other name falls through to false in
        // decideChannelFlashingByName.
        channelTypesFlashing.put("BEC-[DU](.*)", true);

    }
//    不同regex對應不同ADC邏輯
    private static HashMap<String, Boolean> channelTypesADC = new HashMap<>();
    static {
        // Only "BEC-D" and "BEC-U" names read the ADC inverted. Every other name falls through to
        // false.
        channelTypesADC.put("BEC-[DU](.*)", true);

    }

    /**
     * 反向
     */
    public static boolean decideChannelInvertedByName(String name) {
        // Uses the same first-full-match lookup as decideChannelNumByName, but defaults to false
        // rather than 1.
        for (String typeStr : channelTypesInvert.keySet()) {
            if (name.matches(typeStr)) {
                return channelTypesInvert.get(typeStr);
            }
        }
        return false;
    }

    /**
     * 燈號閃爍
     */
    public static boolean decideChannelFlashingByName(String name) {
        for (String typeStr : channelTypesFlashing.keySet()) {
            if (name.matches(typeStr)) {
                return channelTypesFlashing.get(typeStr);
            }
        }
        return false;
    }
    /**
     * ADC
     */
    public static boolean decideChannelADCByName(String name) {
        for (String typeStr : channelTypesADC.keySet()) {
            if (name.matches(typeStr)) {
                return channelTypesADC.get(typeStr);
            }
        }
        return false;
    }
    /**
     * The status is expected as "label:value". The limit of 2 keeps any later colons inside the
     * value part. For "CH1:3.1", a non-inverted device gives true and an inverted one gives false.
     * A value of exactly 2 is off in both modes. A status with no colon throws
     * ArrayIndexOutOfBoundsException, and a value that is not a number throws
     * NumberFormatException.
     */
    public boolean isChannelOn(String status) {
        String[] separatedStr = status.split(":", 2);
        float signalLevel = Float.valueOf(separatedStr[1]);
        if (isInvertedADCValue)
            return signalLevel < 2;
        else return signalLevel > 2;
    }

    @Override
    public String getScheduleDeviceName() {
        // Rewrites the "BEC-" prefix to "BC1", so "BEC-D12" becomes "BC1D12". A name without
        // "BEC-" is returned unchanged. commandToPostParas repeats the same rewrite.
        return getName().replaceAll("BEC-(.*)", "BC1$1");
    }

    @Override
    public String getScheduleCommand(String scheduleTaskIdx) {
        String command;
        switch (scheduleTaskIdx) {
            case BlindMultiChannel.TASK_IDX_UP:
            case BlindMultiChannel.TASK_IDX_SHOW_IN_SCHEDULE_UP:
                command = "Up";
                break;
            case BlindMultiChannel.TASK_IDX_DOWN:
            case BlindMultiChannel.TASK_IDX_SHOWN_IN_SCHEDULE_DOWN:
                command = "Down";
                break;
            default:
                command = "unrecognized command";
                Log.e(TAG, "getScheduleCommand: wrong task index please check code: " + scheduleTaskIdx);
                break;
        }

        SchBlindGson thisSchedule = new SchBlindGson(Device.decideJsonTypeByName(getName()), getChannel(), command);
        return new Gson().toJson(thisSchedule);
    }

    /**
     * The "c" value is built by buildCmdJson, so scheduleCommand has to be one of UP, DOWN or STOP
     * ("Up", "Down", "STOP") for the JSON to carry a command list.
     */
    public HashMap<String, String> commandToPostParas(String scheduleCommand) {
        HashMap<String, String> postParas = new HashMap<>();
        postParas.put("n", "CMDS.JSON");
        postParas.put("d", getName().replaceAll("BEC-(.*)", "BC1$1"));
        postParas.put("c", buildCmdJson(scheduleCommand));
        return postParas;
    }

    public String buildCmdJson(String scheduleCommand) {
        // Each case below records a press at offset 0.0 and a release at 0.5, and each entry
        // carries the reply produceRplBasedCmd expects. For UP on a non-inverted device this gives
        // "AT+PIO20" expecting "OK+PIO2:0", then "AT+PIO21" expecting "OK+PIO2:1". Text matching
        // no case leaves cmd without a command and still serializes it.
        BlindCmdGson cmd = new BlindCmdGson(CONFIG.MOBILE_INFO.UUID, getName(), Device.decideJsonTypeByName(getName()), "Becker", getChannel_num());
        switch (scheduleCommand) {
            case UP:
                cmd.setCommand(getChannel(), UP, 2)
                        .appendCmdList(0.0, UP_BUTTON_DOWN, produceRplBasedCmd(UP_BUTTON_DOWN))
                        .appendCmdList(0.5, UP_BUTTON_UP, produceRplBasedCmd(UP_BUTTON_UP));
                break;
            case DOWN:
                cmd.setCommand(getChannel(), DOWN, 2)
                        .appendCmdList(0.0, DOWN_BUTTON_DOWN, produceRplBasedCmd(DOWN_BUTTON_DOWN))
                        .appendCmdList(0.5, DOWN_BUTTON_UP, produceRplBasedCmd(DOWN_BUTTON_UP));
                break;
            case STOP:
                cmd.setCommand(getChannel(), STOP, 2)
                        .appendCmdList(0.0, STOP_BUTTON_DOWN, produceRplBasedCmd(STOP_BUTTON_DOWN))
                        .appendCmdList(0.5, STOP_BUTTON_UP, produceRplBasedCmd(STOP_BUTTON_UP));
                break;
        }
        Gson gson = new Gson();
        Log.d(TAG, "buildCmdJson : " + gson.toJson(cmd));
        return gson.toJson(cmd);
    }
    /**
     * Works out the reply the device is expected to send for a pin command. Worked example:
     * "AT+PIOB1" expects "OK+PIOB:1" and "AT+PIO20" expects "OK+PIO2:0". Any other command gives
     * "regex error".
     */
    private String produceRplBasedCmd(String bleCmd) {
        String produceRplCmd = null;
        // The character class covers every pin used by init_BleCommand in both branches: 2, 3, 4,
        // 5 and 7, and B, A, 9 and 8.
        String regex = "AT\\+PIO([2-9AB])([01])";
        if (bleCmd.matches(regex)) {
            produceRplCmd = bleCmd.replaceAll(regex, "OK+PIO$1:$2");
            Log.d(TAG, "produceRplBasedCmd :Regex :" + bleCmd);
            return produceRplCmd;
        }
        return "regex error";
    }
    //調整顯示方式
    public void showInAdapter(Context context, View convertView) {
        // The superclass binds the row first. This method then hides the indicator, battery, info,
        // degree and value views and gives the row a black background with rounded corners.
        super.showInAdapter(context, convertView);

        LinearLayout linearLayout = convertView.findViewById(R.id.template);
        TextView degree = convertView.findViewById(R.id.degree);
        TextView value = convertView.findViewById(R.id.value);
        TextView type = convertView.findViewById(R.id.type);
        TextView description = convertView.findViewById(R.id.description);
        ImageView infoList = convertView.findViewById(R.id.info_list);
        ImageView deviceType = convertView.findViewById(R.id.deviceType);
        ImageView indicator = convertView.findViewById(R.id.indicator);
        ImageView imgBatteryLevel = convertView.findViewById(R.id.img_battery_level);

        deviceType.setVisibility(View.VISIBLE);
        indicator.setVisibility(View.INVISIBLE);
        imgBatteryLevel.setVisibility(View.INVISIBLE);
        infoList.setVisibility(View.INVISIBLE);
        degree.setVisibility(View.INVISIBLE);
        value.setVisibility(View.INVISIBLE);

        // The font is loaded from assets again on every bind of the row.
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
        type.setTypeface(typeface);
        description.setTypeface(typeface);

        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(12);
        gd.setColor(context.getResources().getColor(R.color.Black));
        LinearLayout template = convertView.findViewById(R.id.template);
        template.setBackground(gd);

    }
    public void toDeviceActivity(Context context, ZoneContentsActivity zoneContentsActivity, Zone zone) {
        Intent deviceActivityIntent = new Intent(context, BlindMultiChannelActivity.class);
        // The extra is a new Device built from this one, so the started activity receives a base
        // Device object rather than this subclass instance.
        deviceActivityIntent.putExtra("Device", new Device(this));
        deviceActivityIntent.putExtra("Zone", zone);
        zoneContentsActivity.startActivity(deviceActivityIntent);
    }
    /**
     * The superclass handler runs first for every task. The channel-button cases only rebuild
     * bleCommands: they ignore step and rpls, send nothing and report no completion. An unknown
     * index is reported to the listener as a failure.
     */
    public void onBleTaskStepComplete(String taskIdx, int step, ArrayList<String> rpls) {
        super.onBleTaskStepComplete(taskIdx, step, rpls);
        Log.d(TAG, "onBleTaskStepComplete : " + taskIdx + ";" + step + " ;");
        switch (taskIdx) {
            case TASK_IDX_UP:
                BleUPTaskSteps(step, rpls);
                break;
            case TASK_IDX_STOP:
                BleSTOPTaskSteps(step, rpls);
                break;
            case TASK_IDX_DOWN:
                BleDOWNTaskSteps(step, rpls);
                break;
            case TASK_IDX_CHANNEL_BTN1:
                BleChannelBtn1TaskSteps();
                break;
            case TASK_IDX_CHANNEL_BTN2:
                BleChannelBtn2TaskSteps();
                break;
            case TASK_IDX_CHANNEL_BTN3:
                BleChannelBtn3TaskSteps();
                break;
            case TASK_IDX_CHANNEL_BTN4:
                BleChannelBtn4TaskSteps();
                break;
            case TASK_IDX_CHANNEL_BTN5:
                BleChannelBtn5TaskSteps();
                break;
            case TASK_IDX_CHANNEL_BTN_ALL:
                BleChannelBtnAllTaskSteps();
                break;
            case TASK_IDX_CHANNEL_CUSTOM_BTN:
                BleChannelCusBtnTaskSteps(this.channel_arr);
                break;
            // This is a string literal rather than a TASK_IDX constant, and it is handled by the
            // inherited bleBattCheckSteps.
            case "Task_BattCheck":
                bleBattCheckSteps(step, rpls);
                break;
            case TASK_IDX_INSIDETEMPCHECK:
                bleInsideTempCheckSteps(step, rpls);
                break;
            default:
                Log.e(TAG, "onBleTaskStepComplete: illegal task index: " + taskIdx);
                bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(false, taskIdx);
                break;
        }
    }

    /**
     * Step 0 sends "AT+TEMP?" from its own local list, so bleCommands is left untouched. Step 1
     * handles the reply.
     */
    public void bleInsideTempCheckSteps(int currentStep, ArrayList<String> rpls) {
        ArrayList<BleCommand> commands = new ArrayList<>();
        String cmd;
        switch (currentStep) {
            case 0:
                cmd = "AT+TEMP?";
                commands.add(new BleCommand(cmd, 100));
                bleInstrDoer.bleCommandListApplyStep(commands, bleTaskStepCompleteListener, TASK_IDX_INSIDETEMPCHECK, 0);
                break;
            case 1:
                // Success is reported before the replies are checked, so a null rpls still ends
                // the task as successful and only shows a toast. An empty list would throw at
                // get(0).
                bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(true, TASK_IDX_INSIDETEMPCHECK);
                if (rpls == null) {
                    Toast.makeText(mContext, "Failed to perform command.", Toast.LENGTH_SHORT).show();
                    break;
                } else {
                    String rplStr = rpls.get(0);
                    float temp= BleInstructions.extractInsideTempValue(rplStr);
                    // The first reply is parsed into a temperature, which is passed to the
                    // activity through a static setter.
                    BlindMultiChannelActivity.setInsideTemp(temp);
                }
                break;
            default:
                Log.e(TAG, "bleBattCheckSteps illegal step:" + currentStep);
                break;
        }
    }
    /**
     * At step 0 with channel_arr non-empty, the selection sequence replaces whatever bleCommands
     * held. With channel_arr empty the list is not cleared, so a sequence queued earlier by a
     * CHANNELBTN task is sent ahead of the press. Step 1 ends the task and empties the list for
     * the next one.
     */
    public void BleUPTaskSteps(int currentStep, ArrayList<String> rpls) {
        switch (currentStep) {
            case 0:
                if(!channel_arr.isEmpty()){
                    BleChannelCusBtnTaskSteps(channel_arr);
                }
                bleCommands.add(new BleCommand(UP_BUTTON_DOWN, 500));
                bleCommands.add(new BleCommand(UP_BUTTON_UP, 20));
                bleInstrDoer.bleCommandListApplyStep(bleCommands, bleTaskStepCompleteListener, TASK_IDX_UP, 0);
                break;
            case 1:
                bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(true, TASK_IDX_UP);
                bleCommands.clear();
                break;

            default:
                Log.e(TAG, "BleUPTaskSteps: illegal step: " + currentStep);
                break;
        }
    }

    /**
     * Follows the same two-step pattern as BleUPTaskSteps, using the stop pin and TASK_IDX_STOP.
     */
    public void BleSTOPTaskSteps(int currentStep, ArrayList<String> rpls) {
        switch (currentStep) {
            case 0:
                if(!channel_arr.isEmpty()){
                    BleChannelCusBtnTaskSteps(channel_arr);
                }
                bleCommands.add(new BleCommand(STOP_BUTTON_DOWN, 500));
                bleCommands.add(new BleCommand(STOP_BUTTON_UP, 20));
                bleInstrDoer.bleCommandListApplyStep(bleCommands, bleTaskStepCompleteListener, TASK_IDX_STOP, 0);
                break;
            case 1:
                bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(true, TASK_IDX_STOP);
                bleCommands.clear();
                break;

            default:
                Log.e(TAG, "BleSTOPTaskSteps: illegal step: " + currentStep);
                break;
        }
    }

    /**
     * Queues a press and release of the channel reset pin. Every selection sequence starts with
     * this pair.
     */
    public void BleChannelCmdReset() {
        bleCommands.add(new BleCommand(CHANNEL_RESET_BUTTON_DOWN, 500));
        bleCommands.add(new BleCommand(CHANNEL_RESET_BUTTON_UP, 20));
    }

    /**
     * Unlike the other helpers, both halves here use 500. Selection sequences put this pair
     * between two chosen channels.
     */
    public void BleChannelAddUPCmd() {
        bleCommands.add(new BleCommand(UP_BUTTON_DOWN, 500));
        bleCommands.add(new BleCommand(UP_BUTTON_UP, 500));
    }

    /**
     * Each call adds one channel-button press and release, which moves the selection on by one
     * channel.
     */
    public void BleChannelCmdAdd() {
        bleCommands.add(new BleCommand(CHANNEL_BUTTON_DOWN, 500));
        bleCommands.add(new BleCommand(CHANNEL_BUTTON_UP, 20));
    }

    /**
     * Queues a reset followed by n channel presses, where n is the button number. For button 1
     * that is 4 commands, and for button 3 it is 2 + 3 × 2 = 8.
     */
    public void BleChannelBtn1TaskSteps() {
        bleCommands.clear();
        BleChannelCmdReset();
        for (int i = 0; i < 1; i++) {
            BleChannelCmdAdd();
        }
    }
    public void BleChannelBtn2TaskSteps() {
        bleCommands.clear();
        BleChannelCmdReset();
        for (int i = 0; i < 2; i++) {
            BleChannelCmdAdd();
        }
    }
    public void BleChannelBtn3TaskSteps() {
        bleCommands.clear();
        BleChannelCmdReset();
        for (int i = 0; i < 3; i++) {
            BleChannelCmdAdd();
        }    }
    public void BleChannelBtn4TaskSteps() {
        bleCommands.clear();
        BleChannelCmdReset();
        for (int i = 0; i < 4; i++) {
            BleChannelCmdAdd();
        }
    }
    public void BleChannelBtn5TaskSteps() {
        bleCommands.clear();
        BleChannelCmdReset();
        for (int i = 0; i < 5; i++) {
            BleChannelCmdAdd();
        }
    }
    /**
     * Queues a reset followed by six channel presses, which comes to 14 commands.
     */
    public void BleChannelBtnAllTaskSteps() {
        bleCommands.clear();
        BleChannelCmdReset();
        for (int i = 0; i < 6; i++) {
            BleChannelCmdAdd();
        }
    }
    /**
     * Sorts the caller's list in place, so callers see the reordered list afterwards. The sort is
     * lexicographic, so "CHANNELBTN1" through "CHANNELBTN5" come out in button order.
     */
    public void BleChannelCusBtnTaskSteps(List<String> channel_arr) {
        // After the reset, each chosen button after the first is preceded by an up-press pair.
        // Button k then gets k channel presses if no button from 2 to k-1 was chosen earlier. If
        // one was, it gets k - p + 1 presses, where p is the highest such button, and button 1
        // never changes a count. Worked example: ["CHANNELBTN4","CHANNELBTN2"] sorts to BTN2 then
        // BTN4. That gives the reset, 2 presses, the up pair, then 3 presses (4 - 2 + 1), for 14
        // commands. Strings that are not one of the five buttons match no case and are skipped.
        bleCommands.clear();
        Collections.sort(channel_arr);
        BleChannelCmdReset();
        boolean BTN1 = false;
        boolean BTN2 = false;
        boolean BTN3 = false;
        boolean BTN4 = false;
        for (int i = 0; i < channel_arr.size(); i++) {
            switch (channel_arr.get(i)) {
                case TASK_IDX_CHANNEL_BTN1:
                    if(i!=0){
                        BleChannelAddUPCmd();
                    }
                    for (int j = 0; j < 1; j++) {
                            BleChannelCmdAdd();
                    }
                    BTN1 = true;
                    break;
                case TASK_IDX_CHANNEL_BTN2:
                    if(i!=0){
                        BleChannelAddUPCmd();
                    }
                    if (BTN1 == true) {
                        for (int j = 0; j < 2; j++) {
                            BleChannelCmdAdd();
                        }
                    } else {
                        for (int j = 0; j < 2; j++) {
                            BleChannelCmdAdd();
                        }
                    }
                    BTN2 = true;
                    break;
                case TASK_IDX_CHANNEL_BTN3:
                    if(i!=0){
                        BleChannelAddUPCmd();
                    }
                    if (BTN2 == true) {
                        for (int j = 0; j < 2; j++) {
                            BleChannelCmdAdd();
                        }
                    } else {
                        for (int j = 0; j < 3; j++) {
                            BleChannelCmdAdd();
                        }
                    }
                    BTN3 = true;
                    break;
                case TASK_IDX_CHANNEL_BTN4:
                    if(i!=0){
                        BleChannelAddUPCmd();
                    }
                    if (BTN3 == true) {
                        for (int j = 0; j < 2; j++) {
                            BleChannelCmdAdd();
                        }
                    } else {
                        if (BTN2 == true) {
                            for (int j = 0; j < 3; j++) {
                                BleChannelCmdAdd();
                            }
                        } else {
                            for (int j = 0; j < 4; j++) {
                                BleChannelCmdAdd();
                            }
                        }
                    }
                    BTN4 = true;
                    break;
                case TASK_IDX_CHANNEL_BTN5:
                    if(i!=0){
                        BleChannelAddUPCmd();
                    }
                    if (BTN4 == true) {
                        for (int j = 0; j < 2; j++) {
                            BleChannelCmdAdd();
                        }
                    } else {
                        if (BTN3 == true) {
                            for (int j = 0; j < 3; j++) {
                                BleChannelCmdAdd();
                            }
                        } else {
                            if (BTN2 == true) {
                                for (int j = 0; j < 4; j++) {
                                    BleChannelCmdAdd();
                                }
                            } else {
                                for (int j = 0; j < 5; j++) {
                                    BleChannelCmdAdd();
                                }
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Follows the same two-step pattern as BleUPTaskSteps, using the down pin and TASK_IDX_DOWN.
     */
    public void BleDOWNTaskSteps(int currentStep, ArrayList<String> rpls) {
        switch (currentStep) {
            case 0:
                if(!channel_arr.isEmpty()){
                    BleChannelCusBtnTaskSteps(channel_arr);
                }
                bleCommands.add(new BleCommand(DOWN_BUTTON_DOWN, 500));
                bleCommands.add(new BleCommand(DOWN_BUTTON_UP, 20));
                bleInstrDoer.bleCommandListApplyStep(bleCommands, bleTaskStepCompleteListener, TASK_IDX_DOWN, 0);
                break;
            case 1:
                bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(true, TASK_IDX_DOWN);
                bleCommands.clear();
                break;
            default:
                Log.e(TAG, "BleDOWNTaskSteps: illegal step: " + currentStep);
                break;
        }
    }

    public ArrayList<String> getAvailScheduleOptions() {
        // Adds "OPEN" and "CLOSE" to the list from the superclass. These are the labels that
        // getTaskIdxFromScheduleText and getScheduleCommand accept.
        ArrayList<String> parentOption = super.getAvailScheduleOptions();
        parentOption.add(BlindMultiChannel.TASK_IDX_SHOW_IN_SCHEDULE_UP);
        parentOption.add(BlindMultiChannel.TASK_IDX_SHOWN_IN_SCHEDULE_DOWN);
        return parentOption;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getChannel_num() {
        return channel_num;
    }
    public void setChannel_num(int channel_num) {
        this.channel_num = channel_num;
    }
    public boolean getIsSignalFlashing() {
        return isSignalFlashing;
    }
    public void init_BleCommand(Boolean isInvertedButton) {
        // The name split below is only printed and has no effect on the pin choice.
        if (!isInvertedButton) {
        // Splits the name where letters meet digits; a name with no letter followed by a digit,
        // such as a demo's, has no second part.
        String []deviceName=this.getName().split("(?<=\\D)(?=\\d)");
        System.out.println(deviceName[0]);
        System.out.println(deviceName.length > 1 ? deviceName[1] : "");
        // In this branch, pins 2, 3, 4, 5 and 7 carry up, stop, down, channel and reset, and
        // writing 0 presses. In the other branch, B, A, 9 and 8 carry up, stop, down and channel,
        // and writing 1 presses.
        this.UP_BUTTON_UP = "AT+PIO21";
        this.UP_BUTTON_DOWN = "AT+PIO20";
        this.STOP_BUTTON_UP = "AT+PIO31";
        this.STOP_BUTTON_DOWN = "AT+PIO30";
        this.DOWN_BUTTON_UP = "AT+PIO41";
        this.DOWN_BUTTON_DOWN = "AT+PIO40";
        this.CHANNEL_BUTTON_UP = "AT+PIO51";
        this.CHANNEL_BUTTON_DOWN = "AT+PIO50";
        this.CHANNEL_RESET_BUTTON_UP = "AT+PIO71";
        this.CHANNEL_RESET_BUTTON_DOWN = "AT+PIO70";
        } else {
            this.UP_BUTTON_UP = "AT+PIOB0";
            this.UP_BUTTON_DOWN = "AT+PIOB1";
            this.STOP_BUTTON_UP = "AT+PIOA0";
            this.STOP_BUTTON_DOWN = "AT+PIOA1";
            this.DOWN_BUTTON_UP = "AT+PIO90";
            this.DOWN_BUTTON_DOWN = "AT+PIO91";
            this.CHANNEL_BUTTON_UP = "AT+PIO80";
            this.CHANNEL_BUTTON_DOWN = "AT+PIO81";
        }
    }

    private boolean isInvertedButton;
    private boolean isInvertedADCValue;
    /**
     * A single static list shared by every instance. Its entries are TASK_IDX_CHANNEL_BTN1 to 5.
     * It is read at step 0 of UP, STOP and DOWN and by the custom-button task, and
     * BleChannelCusBtnTaskSteps sorts it in place.
     */
    public static final List<String> channel_arr = new ArrayList<>();
    /**
     * The per-instance command queue that the helpers append to and that step 0 hands to
     * bleInstrDoer. It is cleared at step 1 and whenever a selection sequence is rebuilt.
     */
    ArrayList<BleCommand> bleCommands=new ArrayList<>();
}
