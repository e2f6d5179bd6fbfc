/*
 * Controls one blind or switch channel over Bluetooth and describes it to the scheduler and the
 * list views. The channel name picks the pin layout: init_BleCommand fills the button pin
 * commands, and names that match a pattern in channelTypesInvert get the inverted set.
 * deviceViewAsyncTask stores the context, command runner and listener in inherited fields, then
 * drives each task as a small state machine through onBleTaskStepComplete. In that machine, step 0
 * sends commands through bleInstrDoer and step 1 handles the replies and reports to the listener.
 * The STOP and inside-temperature tasks store a reply in CHECK_Power_BTN_STATUS, which the UP and
 * LIGHT tasks read to choose their next output command.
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

public class BlindWB2 extends Device implements BleTaskStepCompleteListener {
    public static final String TAG = "BlindWeatherSmart";

    public static final String STOP = "STOP";
    /**
     * Pin command strings for each button, set by init_BleCommand when the constructor runs; the
     * _BUTTON_DOWN and _BUTTON_UP fields of one button differ only in the level digit.
     */
    public String STOP_BUTTON_UP ;
    public String STOP_BUTTON_DOWN;

    public static final String DOWN = "Down";
    public String DOWN_BUTTON_UP ;
    public String DOWN_BUTTON_DOWN;

    public static final String UP = "Up";
    public  String UP_BUTTON_UP;
    public  String UP_BUTTON_DOWN;


    /**
     * Task keys that onBleTaskStepComplete routes on; CLOSE and OPEN appear only in schedules,
     * where getScheduleCommand turns them into "Down" and "Up".
     */
    public static final String TASK_IDX_DOWN = "DOWN";
    public static final String TASK_IDX_STOP = "STOP";
    public static final String TASK_IDX_UP = "UP";
    public static final String TASK_IDX_ON = "ON";
    public static final String TASK_IDX_OFF = "OFF";
    public static final String TASK_IDX_SHOWN_IN_SCHEDULE_DOWN = "CLOSE";
    public static final String TASK_IDX_SHOW_IN_SCHEDULE_UP = "OPEN";
    public static final String TASK_IDX_INSIDETEMPCHECK = "Task_InsideTempCheck";
    public static final String TASK_LIGHT = "LIGHT";


    // Empty until a status reply is stored; the UP and LIGHT tasks treat it as an unknown status.
    public String CHECK_Power_BTN_STATUS = "";


    /**
     * Set once in the constructor from the device name; it chooses the pin set in init_BleCommand.
     */
    private boolean isInverted;
    /**
     * Own identifier of this wrapper, separate from the wrapped Device, read and written only
     * through getId and setId.
     */
    private int id;

    /**
     * Maps a regex on the device name to whether the channel's wiring is inverted; a name that
     * matches no key counts as not inverted.
     */
    private static HashMap<String, Boolean> channelTypesInvert = new HashMap<>();

    /**
     * Passed to bleInstrDoer so that replies come back into this object's onBleTaskStepComplete.
     */
    BleTaskStepCompleteListener bleTaskStepCompleteListener = this;

    static {
        // String.matches needs the whole name to match, so any name starting with "BEC-T" counts
        // as inverted, for example "BEC-T12" but not "BEC-X12".
        channelTypesInvert.put("BEC-[T](.*)", true);
    }

    public static boolean decideChannelInvertedByName(String name) {

        // Returns the value of the first matching pattern; if several patterns matched, HashMap
        // iteration order would decide which value is returned.
        for (String pattern : channelTypesInvert.keySet()) {
            if (name.matches(pattern)) {
                return channelTypesInvert.get(pattern);
            }
        }
        return false;
    }

    public BlindWB2(int id, Device device) {
        super(device);
        this.id = id;
        // super(device) has to run first because getName() reads the wrapped device's name, which
        // decides the inversion and through it the pin commands.
        this.isInverted = decideChannelInvertedByName(getName());
        init_BleCommand(isInverted);

    }

    @Override
    public HashMap<String, String> commandToPostParas(String command) {
        HashMap<String, String> toSend = new HashMap<>();
        toSend.put("n", "CMDS.JSON");
        // Renames the device for the request, for example "BEC-T12" becomes "BC1T12"; a name
        // without the "BEC-" prefix passes unchanged.
        toSend.put("d", this.getName().replaceAll("BEC-(.*)", "BC1$1"));
        toSend.put("c", buildCmdJson(command));
        return toSend;
    }

    @Override
    public String getScheduleDeviceName() {
        // Uses the same renaming as commandToPostParas, so schedules and direct commands name the
        // device the same way.
        return getName().replaceAll("BEC-(.*)", "BC1$1");
    }

    @Override
    public String getScheduleCommand(String command) {
        String scheduleCommand = null;

        // Maps the schedule label to the command text: "CLOSE" gives "Down", "OPEN" gives "Up",
        // and "DOWN" and "UP" pass through as they are.
        switch (command) {
            case TASK_IDX_SHOWN_IN_SCHEDULE_DOWN:
                scheduleCommand = DOWN;
                break;
            case TASK_IDX_DOWN:
                scheduleCommand = TASK_IDX_DOWN;
                break;
            case TASK_IDX_UP:
                scheduleCommand = TASK_IDX_UP;
                break;
            case TASK_IDX_SHOW_IN_SCHEDULE_UP:
                scheduleCommand = UP;
                break;
            default:
                Log.e(TAG, "getScheduleCommand: wrong task index please check code");
                // An unknown label is still serialized, with this text as its command.
                scheduleCommand = "unrecognized command";
        }
        SchBlindGson schBlindGson = new SchBlindGson(Device.decideJsonTypeByName(getName()), getChannel(), scheduleCommand);

        Gson gson = new Gson();
        return gson.toJson(schBlindGson);
    }

    public String buildCmdJson(String command) {
        Log.e(TAG, "buildCmdJson: check CONFIG UUID: " + CONFIG.MOBILE_INFO.UUID);
        // Every payload starts with the mobile UUID, the name and the name-derived type. Only UP
        // and DOWN then add a command and its pin steps, so any other command, STOP included, is
        // sent without them.
        BlindCmdGson blindCmdGson = new BlindCmdGson(CONFIG.MOBILE_INFO.UUID, getName(), Device.decideJsonTypeByName(getName()), "Becker", 1);
        switch (command) {
            case UP:
                // Each step pairs a pin command with the reply that produceRplBasedCmd expects. In
                // the normal layout, "AT+PIO20" with "OK+PIO2:0" is appended at 0, then "AT+PIO21"
                // with "OK+PIO2:1" at 0.5.
                blindCmdGson.setCommand(1, UP, 2).appendCmdList(0, UP_BUTTON_DOWN, produceRplBasedCmd(UP_BUTTON_DOWN)).appendCmdList(0.5, UP_BUTTON_UP, produceRplBasedCmd(UP_BUTTON_UP));
                break;
            case DOWN:
                blindCmdGson.setCommand(1, DOWN, 2).appendCmdList(0, DOWN_BUTTON_DOWN, produceRplBasedCmd(DOWN_BUTTON_DOWN)).appendCmdList(0.5, DOWN_BUTTON_UP, produceRplBasedCmd(DOWN_BUTTON_UP));
                break;
        }
        Gson gson = new Gson();
        Log.d(TAG, "buildCmdJson : " + gson.toJson(blindCmdGson));
        return gson.toJson(blindCmdGson);
    }

    /**
     * Turns a pin command into its expected reply, for example "AT+PIOB1" gives "OK+PIOB:1" and
     * "AT+PIO20" gives "OK+PIO2:0". Any other command gives "regex error".
     */
    private String produceRplBasedCmd(String cmd) {
        String rplCmd;
        // The class [2-9AB] excludes pins 0 and 1 and lowercase letters, so "AT+PIO11" or
        // "AT+PIOa1" gives the error text.
        if (cmd.matches("AT\\+PIO([2-9AB])([01])")) {
            rplCmd = cmd.replaceAll("AT\\+PIO([2-9AB])([01])", "OK+PIO$1:$2");
            Log.d(TAG, "produceRplBasedCmd :Regex :" + cmd);
        } else rplCmd = "regex error";
        return rplCmd;
    }

    @Override
    public void showInAdapter(Context context, View convertView) {
        // The base class fills the shared row first; the steps below then hide the degree, value,
        // battery, connection and info views.
        super.showInAdapter(context, convertView);
        LinearLayout lnrDevice = convertView.findViewById(R.id.template);
        TextView txtDegree = convertView.findViewById(R.id.degree);
        TextView txtVal = convertView.findViewById(R.id.value);
        TextView txtType = convertView.findViewById(R.id.type);
        TextView txtDescript = convertView.findViewById(R.id.description);
        ImageView imgFunction = convertView.findViewById(R.id.info_list);
        ImageView imgDeviceType = convertView.findViewById(R.id.deviceType);
        ImageView img_connection = convertView.findViewById(R.id.indicator);
        ImageView img_battery_level = convertView.findViewById(R.id.img_battery_level);

        // Hide some unnecessary elememts
        imgDeviceType.setVisibility(View.VISIBLE);
        img_connection.setVisibility(View.INVISIBLE);
        img_battery_level.setVisibility(View.INVISIBLE);
        imgFunction.setVisibility(View.INVISIBLE);
        txtDegree.setVisibility(View.INVISIBLE);
        txtVal.setVisibility(View.INVISIBLE);

        // Loads the font from assets on every call, so each bound row creates its own Typeface.
        final Typeface typeface = Typeface.createFromAsset(context.getAssets(),
                "fonts/Roboto-Regular.ttf");
        txtType.setTypeface(typeface);
        txtDescript.setTypeface(typeface);

        // Create round conner background style shape for the device view.
        GradientDrawable device_shape = new GradientDrawable();
        // A black background with 12-pixel corners replaces the template's background each time
        // the row is bound.
        device_shape.setCornerRadius(12f);
        device_shape.setColor(context.getResources().getColor(R.color.Black));
        LinearLayout template = convertView.findViewById(R.id.template);
        template.setBackground(device_shape);

    }

    @Override
    public void toDeviceActivity(Context context, ZoneContentsActivity zoneContentsActivity, Zone zone) {
        Intent intent = new Intent(context, BlindActivityWB2.class);
        // The extra holds a new Device built from this one rather than this BlindWB2 object.
        intent.putExtra("Device", new Device(this));
        intent.putExtra("Zone", zone);
        zoneContentsActivity.startActivity(intent);
    }

    @Override
    public ArrayList<String> getAvailScheduleOptions() {
        ArrayList<String> availOptions = new ArrayList<>();
        // OPEN is listed before CLOSE; getScheduleCommand later turns them into "Up" and "Down".
        availOptions.add(TASK_IDX_SHOW_IN_SCHEDULE_UP);
        availOptions.add(TASK_IDX_SHOWN_IN_SCHEDULE_DOWN);
        return availOptions;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void init_BleCommand(Boolean isInverted) {

        // Normal layout: pins 2, 3 and 4 serve up, stop and down, with level 0 in each
        // _BUTTON_DOWN field and level 1 in each _BUTTON_UP field. Both product-code branches set
        // the same values.
        if (!isInverted) {
            // Takes the text before the first dash, for example "BND" from "BND-01"; a name
            // without a dash yields the whole name.
            String productCode = getName().split("-")[0];
            Log.d("test", productCode);
            if (productCode.equals("BND")) {
                UP_BUTTON_UP = "AT+PIO21";
                UP_BUTTON_DOWN = "AT+PIO20";
                STOP_BUTTON_UP = "AT+PIO31";
                STOP_BUTTON_DOWN = "AT+PIO30";
                DOWN_BUTTON_UP = "AT+PIO41";
                DOWN_BUTTON_DOWN = "AT+PIO40";
            } else {
                UP_BUTTON_UP = "AT+PIO21";
                UP_BUTTON_DOWN = "AT+PIO20";
                STOP_BUTTON_UP = "AT+PIO31";
                STOP_BUTTON_DOWN = "AT+PIO30";
                DOWN_BUTTON_UP = "AT+PIO41";
                DOWN_BUTTON_DOWN = "AT+PIO40";
            }
        } else {
            // 反向接線：Up = B、Down = 9、STOP = A
            UP_BUTTON_UP = "AT+PIOB0";
            // The levels are swapped from the normal layout: level 1 goes into the _BUTTON_DOWN
            // fields and level 0 into the _BUTTON_UP fields.
            UP_BUTTON_DOWN = "AT+PIOB1";

            STOP_BUTTON_UP = "AT+PIOA0";
            STOP_BUTTON_DOWN = "AT+PIOA1";

            DOWN_BUTTON_UP = "AT+PIO90";
            DOWN_BUTTON_DOWN = "AT+PIO91";
        }
    }


    @Override
    public void deviceViewAsyncTask(final Context context,
                                    final BleInstrDoer bleInstrDoer,
                                    BleAsyncTaskCompleteListener bleAsyncTaskCompleteListener,
                                    String TaskIdx) {
        // These inherited fields are overwritten on each call, so later steps use the context,
        // runner and listener of the latest call; step 0 then starts with no replies.
        this.mContext = context;
        this.bleInstrDoer = bleInstrDoer;
        this.bleAsyncTaskCompleteListener = bleAsyncTaskCompleteListener;
        onBleTaskStepComplete(TaskIdx, 0, null);
    }

    @Override
    public void onBleTaskStepComplete(String taskIdx, int step, ArrayList<String> responseList) {
        // The base class sees every step first; the switch then routes by task key, and an unknown
        // key reports failure for that key.
        super.onBleTaskStepComplete(taskIdx, step, responseList);
        Log.d(TAG, "onBleTaskStepComplete : " + taskIdx + ";" + step + " ;");
        System.out.println("test value " + responseList);
        switch (taskIdx) {
            case TASK_IDX_STOP:
                BleSTOPTaskSteps(step, responseList);
                break;
            case TASK_IDX_UP:
                BleUPTaskSteps(step, responseList);
                break;
            case TASK_IDX_DOWN:
                BleDOWNTaskSteps(step, responseList);
                break;

            case TASK_LIGHT:
                BleLightTaskSteps(step, responseList);
                break;

            // Battery-check steps are handled in the base class under this literal key.
            case "Task_BattCheck":
                super.bleBattCheckSteps(step, responseList);
                break;


            case TASK_IDX_INSIDETEMPCHECK:
                bleInsideTempCheckSteps(step, responseList);
                break;

            case TASK_IDX_ON:
                bleONTaskSteps(step, responseList);
                break;

            case TASK_IDX_OFF:
                bleOFFTaskSteps(step, responseList);
                break;

            default:
                Log.e(TAG, "onBleTaskStepComplete: illegal task index: " + taskIdx);
                bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(false, taskIdx);
                break;
        }

    }

    private void bleONTaskSteps(int step, ArrayList<String> responseList) {
        ArrayList<BleCommand> commandList = new ArrayList<>();
        switch (step) {
            // Step 0 sends one command and registers this object for the reply; step 1 counts any
            // non-null reply list as success and null as failure.
            case 0:
                commandList.add(new BleCommand("1Y", 20));
                bleInstrDoer.bleCommandListApplyStep(commandList, bleTaskStepCompleteListener, TASK_IDX_ON, 0);
                break;
            case 1:
                if (responseList != null) {
                    bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(true, TASK_IDX_ON);
                } else {
                    bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(false, TASK_IDX_ON);
                }
                break;
            default:
                Log.e(TAG, "bleONTaskSteps illegal step:" + step);
                break;
        }

    }

    private void bleOFFTaskSteps(int step, ArrayList<String> responseList) {
        ArrayList<BleCommand> commandList = new ArrayList<>();
        switch (step) {
            // Same flow as the ON task, with "1N" as the command.
            case 0:
                commandList.add(new BleCommand("1N", 20));
                bleInstrDoer.bleCommandListApplyStep(commandList, bleTaskStepCompleteListener, TASK_IDX_OFF, 0);
                break;
            case 1:
                if (responseList != null) {
                    bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(true, TASK_IDX_OFF);
                } else {
                    bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(false, TASK_IDX_OFF);
                }
                break;
            default:
                Log.e(TAG, "bleONTaskSteps illegal step:" + step);
                break;
        }

    }


    public void bleInsideTempCheckSteps(int step, ArrayList<String> responseList) {

        ArrayList<BleCommand> commandList = new ArrayList<>();
        switch (step) {
            case 0:
                // The two queries are sent in this order, so reply 0 is parsed as the inside
                // temperature and reply 1 is kept as the output status.
                commandList.add(new BleCommand("AT+TEMP?", 100));
                commandList.add(new BleCommand("AT+DATA?", 100));
                bleInstrDoer.bleCommandListApplyStep(commandList, bleTaskStepCompleteListener, TASK_IDX_INSIDETEMPCHECK, 0);
                break;

            case 1:
                if (responseList == null) {
                    bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(false, TASK_IDX_INSIDETEMPCHECK);

                } else {
                    // The listener is told of success before the status and the temperature are
                    // updated below.
                    bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(true, TASK_IDX_INSIDETEMPCHECK);
                    // Needs both replies in the list; a list shorter than two throws here.
                    CHECK_Power_BTN_STATUS = responseList.get(1);
                    System.out.println("SSS INSIDE TEMP" + CHECK_Power_BTN_STATUS);

                    float insideTempValue = BleInstructions.extractInsideTempValue(responseList.get(0));
                    // Static setter, so the temperature goes to the activity class rather than to
                    // a particular instance.
                    BlindActivityWB2.setInsideTemp(insideTempValue);

                }
                break;

            default:
                Log.e(TAG, "bleBattCheckSteps illegal step:" + step);
                break;
        }

    }

public void BleUPTaskSteps(int step, ArrayList<String> responseList) {
    ArrayList<BleCommand> commandList = new ArrayList<>();
    switch (step) {
        case 0:
            // Until a STOP or temperature check has stored CHECK_Power_BTN_STATUS, the status is
            // unknown and the default case runs.
            switch (CHECK_Power_BTN_STATUS) {
                // Each known status flips the first field and keeps the second, for example
                // "1N:2Y" sends "1Y2Y".
                case "1N:2N":
                    commandList.add(new BleCommand("1Y2N", 20));
                    bleInstrDoer.bleCommandListApplyStep(commandList, bleTaskStepCompleteListener, TASK_IDX_UP, 0);
                    break;

                case "1N:2Y":
                    commandList.add(new BleCommand("1Y2Y", 20));
                    bleInstrDoer.bleCommandListApplyStep(commandList, bleTaskStepCompleteListener, TASK_IDX_UP, 0);
                    break;

                case "1Y:2N":
                    commandList.add(new BleCommand("1N2N", 20));
                    bleInstrDoer.bleCommandListApplyStep(commandList, bleTaskStepCompleteListener, TASK_IDX_UP, 0);
                    break;

                case "1Y:2Y":
                    commandList.add(new BleCommand("1N2Y", 20));
                    bleInstrDoer.bleCommandListApplyStep(commandList, bleTaskStepCompleteListener, TASK_IDX_UP, 0);
                    break;

                default:
                    // Sent under TASK_IDX_DOWN, so the step-1 reply is routed to BleDOWNTaskSteps
                    // and reports DOWN, not UP, to the listener.
                    commandList.add(new BleCommand(DOWN_BUTTON_DOWN, 500));
                    commandList.add(new BleCommand(DOWN_BUTTON_UP, 20));
                    bleInstrDoer.bleCommandListApplyStep(commandList, bleTaskStepCompleteListener, TASK_IDX_DOWN, 0);
                    break;



            }
            break;

        case 1:
            // Reports success without looking at responseList.
            bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(true, TASK_IDX_UP);
            break;

        default:
            Log.e(TAG, "BleUPTaskSteps: illegal step: " + step);
            break;
    }

}

    /**
     * Toggles output 2 and keeps output 1, the mirror image of the UP task. With no stored status
     * it also sends the DOWN pin sequence instead.
     */
    public void BleLightTaskSteps(int step, ArrayList<String> responseList) {
        ArrayList<BleCommand> commandList = new ArrayList<>();
        switch (step) {
            case 0:
                switch (CHECK_Power_BTN_STATUS) {

                    // The first field stays and the second flips, for example "1N:2Y" sends
                    // "1N2N".
                    case "1N:2Y":
                        commandList.add(new BleCommand("1N2N", 20));
                        bleInstrDoer.bleCommandListApplyStep(commandList, bleTaskStepCompleteListener, TASK_LIGHT, 0);
                        break;

                    case "1N:2N":
                        commandList.add(new BleCommand("1N2Y", 20));
                        bleInstrDoer.bleCommandListApplyStep(commandList, bleTaskStepCompleteListener, TASK_LIGHT, 0);
                        break;

                    case "1Y:2Y":
                        commandList.add(new BleCommand("1Y2N", 20));
                        bleInstrDoer.bleCommandListApplyStep(commandList, bleTaskStepCompleteListener, TASK_LIGHT, 0);
                        break;

                    case "1Y:2N":
                        commandList.add(new BleCommand("1Y2Y", 20));
                        bleInstrDoer.bleCommandListApplyStep(commandList, bleTaskStepCompleteListener, TASK_LIGHT, 0);
                        break;


                    default:
                        commandList.add(new BleCommand(DOWN_BUTTON_DOWN, 500));
                        commandList.add(new BleCommand(DOWN_BUTTON_UP, 20));
                        // As in the UP task, this reply comes back as a DOWN step and reports
                        // DOWN.
                        bleInstrDoer.bleCommandListApplyStep(commandList, bleTaskStepCompleteListener, TASK_IDX_DOWN, 0);
                        break;
                }
                break;

            case 1://LIGHT
                // Success is reported whatever the reply list holds.
                bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(true, TASK_LIGHT);
                break;

            default:
                Log.e(TAG, "BleUPTaskSteps: illegal step: " + step);
                break;
        }

    }


    public void BleSTOPTaskSteps(int step, ArrayList<String> responseList) {
        ArrayList<BleCommand> commandList = new ArrayList<>();
        switch (step) {
            case 0:
                // Sends two identical status queries; only the second reply, at index 1, is
                // stored.
                commandList.add(new BleCommand("AT+DATA?", 100));
                commandList.add(new BleCommand("AT+DATA?", 100));
                bleInstrDoer.bleCommandListApplyStep(commandList, bleTaskStepCompleteListener, TASK_IDX_STOP, 0);
                break;

            case 1:
                // Success is reported even when responseList is null; a null list then only shows
                // a toast, and the stored status keeps its old value.
                bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(true, TASK_IDX_STOP);

                if (responseList == null) {
                    Toast.makeText(mContext, "Failed to perform command.", Toast.LENGTH_SHORT).show();
                } else {
                    CHECK_Power_BTN_STATUS = responseList.get(1);
                    System.out.println("SSS STOP" + CHECK_Power_BTN_STATUS);
                }
                break;

            default:
                Log.e(TAG, "BleSTOPTaskSteps: illegal step: " + step);
                break;
        }

    }

    public void BleDOWNTaskSteps(int step, ArrayList<String> responseList) {
        ArrayList<BleCommand> commandList = new ArrayList<>();
        switch (step) {
            case 0:
                // The _BUTTON_DOWN command goes first, with 500 as its second argument, then
                // _BUTTON_UP with 20; the UP and LIGHT tasks use the same pair as their fallback.
                commandList.add(new BleCommand(DOWN_BUTTON_DOWN, 500));
                commandList.add(new BleCommand(DOWN_BUTTON_UP, 20));
                bleInstrDoer.bleCommandListApplyStep(commandList, bleTaskStepCompleteListener, TASK_IDX_DOWN, 0);
                break;

            case 1:
                // Reports success without checking responseList; the UP and LIGHT fallbacks also
                // end here.
                bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(true, TASK_IDX_DOWN);
                break;

            default:
                Log.e(TAG, "BleDOWNTaskSteps: illegal step: " + step);
                break;
        }
    }

}
