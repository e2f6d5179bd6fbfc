/*
 * Models a window-blind controller reached over BLE, mapping the device's name to the set of
 * AT+PIO pin commands it accepts. Those commands feed two paths: JSON payloads (button actions
 * with their expected replies, or schedule entries) built for posting, and multi-step BLE tasks
 * run through a BleInstrDoer. Each task is started by calling its step handler with step 0, which
 * queues a command list with this object as the step listener; a later call with step 1 reports
 * completion to the async listener. Two static counters shared by all instances make repeated Up
 * or Down calls alternate between the pin's two commands, and each direction releases the other
 * first.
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

public class BlindValor extends Device implements BleTaskStepCompleteListener {




    /**
     * Maps a full-string name regex to whether the channel is inverted;
     * decideChannelInvertedByName returns the value of the first key the name matches.
     */
    private static HashMap<String, Boolean> channelTypesInvert = new HashMap<>(); // regex string, is inverted


    static {
        // With this single entry, "BEC-T12" is inverted, while "BEC-R1" and "XBEC-T1" are not,
        // because String.matches must cover the whole name.
        channelTypesInvert.put("BEC-[T](.*)", true);
    }

    /**
     * Passed to bleCommandListApplyStep so that step results come back to this object's
     * onBleTaskStepComplete.
     */
    BleTaskStepCompleteListener bleTaskStepCompleteListener = this;

    public static String TAG = "Blind";

    /**
     * AT command strings chosen by init_BleCommand; any field the chosen branch does not assign
     * stays null.
     */
    public String UP_BUTTON_UP;
    public String UP_BUTTON_DOWN;
    public String STOP_BUTTON_UP;

    public String ON_BUTTON1_DOWN ;
    public String ON_BUTTON2_DOWN;
    public String ON_BUTTON1_UP ;
    public String ON_BUTTON2_UP ;



    public String MRT_BUTTON_80 ;
    public String MRT_BUTTON_81 ;
    public String MRT_BUTTON_A0 ;
    public String MRT_BUTTON_A1 ;

    public String MRT_BUTTON_90 ;
    public String MRT_BUTTON_91 ;
    public String STOP_BUTTON_DOWN;
    public String MRT_BUTTON_51 ;
    public String MRT_BUTTON_50 ;
    public String THERMOCOUPLE_LEVEL_BUTTON4_UP ;

    public String DOWN_BUTTON_DOWN;
    public String DOWN_BUTTON_UP;

    public String THERMOCOUPLE_LEVEL;

    protected int id;
    protected boolean isInverted;


    public static final String UP = "Up";
    public static final String STOP = "STOP";
    public static final String DOWN = "Down";

    public static final String TASK_IDX_UP = "UP";
    public static final String TASK_IDX_STOP = "STOP";
    public static final String TASK_IDX_DOWN = "DOWN";

    public static final String TASK_IDX_POWER_ON = "ON";
    public static final String TASK_IDX_POWER_OFF = "OFF";
    public static final String TASK_IDX_FIRE_STATUS = "FIRE_STATUS";

    public static final String TASK_IDX_INSIDETEMPCHECK = "Task_InsideTempCheck";


    public static final String TASK_IDX_SHOW_IN_SCHEDULE_UP = "OPEN";
    public static final String TASK_IDX_SHOWN_IN_SCHEDULE_DOWN = "CLOSE";


    /**
     * super(device) must run first so that getName() is available, and isInverted must be set
     * before init_BleCommand reads it.
     */
    public BlindValor(int id, Device device) {
        super(device);
        this.id = id;

        isInverted = decideChannelInvertedByName(getName());
        init_BleCommand(isInverted);

    }

    /**
     * Throws if devName is null; a name matching no key is treated as not inverted.
     */
    public static boolean decideChannelInvertedByName(String devName) {
        for (String key : channelTypesInvert.keySet()) {
            if (devName.matches(key)) return channelTypesInvert.get(key);
        }
        // not in the list, return false
        return false;
    }

    @Override
    public HashMap<String, String> commandToPostParas(String cmd) {

        HashMap<String, String> paras = new HashMap<>();
        // 这里k与v都是string
        paras.put("n", "CMDS.JSON");
        // Rewrites the "BEC-" prefix, so "BEC-T12" becomes "BC1T12"; names without that prefix
        // pass through unchanged.
        paras.put("d", getName().replaceAll("BEC-(.*)", "BC1$1"));
        paras.put("c", buildCmdJson(cmd));
        return paras;
    }

    /**
     * Uses the same "BEC-" to "BC1" rewrite as commandToPostParas, so schedule entries and command
     * posts name the device alike.
     */
    @Override
    public String getScheduleDeviceName() {


        return getName().replaceAll("BEC-(.*)", "BC1$1");
    }

    /**
     * "OPEN" and "CLOSE" (the options from getAvailScheduleOptions) map to "Up" and "Down", while
     * "UP" and "DOWN" pass through in capitals; any other index is logged and still serialised as
     * "unrecognized command".
     */
    @Override
    public String getScheduleCommand(String schCmdIdx) {
        String cmd;
        switch (schCmdIdx) {
            case TASK_IDX_SHOW_IN_SCHEDULE_UP:
                cmd = UP;
                break;
            case TASK_IDX_SHOWN_IN_SCHEDULE_DOWN:
                cmd = DOWN;
                break;
            case TASK_IDX_DOWN:
                cmd = TASK_IDX_DOWN;
                break;
            case TASK_IDX_UP:
                cmd = TASK_IDX_UP;
                break;
            default:
                Log.e(TAG, "getScheduleCommand: wrong task index please check code");
                cmd = "unrecognized command";
                break;
        }
        SchBlindGson schBlindGson
                = new SchBlindGson(decideJsonTypeByName(getName()), getChannel(), cmd);
        return new Gson().toJson(schBlindGson);
    }

    /**
     * Each button action becomes two timed list entries, the *_BUTTON_DOWN command at offset 0 and
     * the *_BUTTON_UP command at offset 0.5, each paired with the reply produceRplBasedCmd derives
     * from it.
     */
    public String buildCmdJson(String command) {
        Log.e(TAG, "buildCmdJson: check CONFIG UUID: " + CONFIG.MOBILE_INFO.UUID);
        BlindCmdGson blindCmdGson = new BlindCmdGson(
                CONFIG.MOBILE_INFO.UUID,
                getName(),
                Device.decideJsonTypeByName(getName()),
                "Becker",
                1);


        // Both the display constants and the task indexes are accepted; for a non-inverted,
        // non-MRT blind, "UP" gives "AT+PIO20" expecting "OK+PIO2:0", then "AT+PIO21" expecting
        // "OK+PIO2:1".
        switch (command) {
            case UP: case "UP":
                blindCmdGson.setCommand(1, UP, 2)
                        .appendCmdList(0, UP_BUTTON_DOWN, produceRplBasedCmd(UP_BUTTON_DOWN))
                        .appendCmdList(0.5, UP_BUTTON_UP, produceRplBasedCmd(UP_BUTTON_UP));
                break;

            case DOWN: case "DOWN":
                blindCmdGson.setCommand(1, DOWN, 2)
                        .appendCmdList(0, DOWN_BUTTON_DOWN, produceRplBasedCmd(DOWN_BUTTON_DOWN))
                        .appendCmdList(0.5, DOWN_BUTTON_UP, produceRplBasedCmd(DOWN_BUTTON_UP));
                break;
        }
        // Any other command, "STOP" included, skips setCommand, so the JSON carries only the
        // fields given to the constructor.
        Gson gson = new Gson();
        Log.d(TAG, "buildCmdJson : " + gson.toJson(blindCmdGson));
        return gson.toJson(blindCmdGson);
    }

    private String produceRplBasedCmd(String bleCmd) {
        // Any pin 2 to 9, A or B with a level of 0 or 1 matches. For example, "AT+PIOB1" maps to
        // the expected reply "OK+PIOB:1" and "AT+PIO20" to "OK+PIO2:0". Any other command yields
        // "regex error".
        String regex = "AT\\+PIO([2-9AB])([01])";
        if (bleCmd.matches(regex)) {
            String repl = bleCmd.replaceAll(regex, "OK+PIO$1:$2");
            Log.d(TAG, "produceRplBasedCmd :Regex :" + bleCmd);
            return repl;
        } else
            return "regex error";
    }

    @Override
    public void showInAdapter(Context context, View view) {
        super.showInAdapter(context, view);
        //find view
        LinearLayout linearLayout = view.findViewById(R.id.template);
        TextView tv_degree = view.findViewById(R.id.degree);
        TextView tv_value = view.findViewById(R.id.value);
        TextView tv_type = view.findViewById(R.id.type);
        TextView tv_description = view.findViewById(R.id.description);
        ImageView image_detailed = view.findViewById(R.id.info_list);
        ImageView image_device = view.findViewById(R.id.deviceType);
        ImageView image_light_device = view.findViewById(R.id.indicator);

        ImageView image_battery = view.findViewById(R.id.img_battery_level);

        //fitting views
        image_device.setVisibility(View.VISIBLE);
        // Of the icons and numeric texts in the row, only the device-type icon stays visible,
        // leaving the type and description text as the row's content.
        image_light_device.setVisibility(View.INVISIBLE);
        image_battery.setVisibility(View.INVISIBLE);
        image_detailed.setVisibility(View.INVISIBLE);
        tv_degree.setVisibility(View.INVISIBLE);
        tv_value.setVisibility(View.INVISIBLE);

        //change type
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
        tv_type.setTypeface(typeface);
        tv_description.setTypeface(typeface);

        //change background
        GradientDrawable gradientDrawable = new GradientDrawable();
        // The row background is rebuilt on every bind: a black fill with 12-pixel rounded corners.
        gradientDrawable.setCornerRadius(12f);
        gradientDrawable.setColor(context.getResources().getColor(R.color.Black));
        LinearLayout template = view.findViewById(R.id.template);
        template.setBackground(gradientDrawable);
    }

    @Override
    public void toDeviceActivity(Context context, ZoneContentsActivity zoneContentsActivity, Zone currentZone) {
        Intent intent = new Intent(context, BlindActivityValor.class);
        // The activity receives a new Device built from this blind, not the BlindValor itself,
        // along with the current zone.
        intent.putExtra("Device", new Device(this));
        intent.putExtra("Zone", currentZone);
        zoneContentsActivity.startActivity(intent);
    }


    /**
     * Only the two schedule indexes that getScheduleCommand turns into "Up" and "Down" are
     * offered.
     */
    @Override
    public ArrayList<String> getAvailScheduleOptions() {

        ArrayList<String> options = new ArrayList<>();
        options.add(TASK_IDX_SHOW_IN_SCHEDULE_UP);
        options.add(TASK_IDX_SHOWN_IN_SCHEDULE_DOWN);
        return options;
    }


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }


    /**
     * Picks one of three command sets: the inverted set, the MRT set for names whose text before
     * the first "-" is "MRT", or the default set. A null argument would throw when it is unboxed
     * for the comparison.
     */
    public void init_BleCommand(Boolean isInverted) {
        if (isInverted == false) {
            String[] pieces = this.getName().split("-");
            Log.d("test",pieces[0]);
            // For "MRT-01" the first piece is "MRT"; a name with no "-" is compared whole.
            if(pieces[0].equals("MRT"))
            {
                ON_BUTTON1_DOWN = "AT+PIO81";
                ON_BUTTON2_DOWN = "AT+PIOA1";
                ON_BUTTON1_UP = "AT+PIO80";
                ON_BUTTON2_UP = "AT+PIOA0";

                MRT_BUTTON_80 = "AT+PIO80";
                MRT_BUTTON_81 = "AT+PIO81";
                MRT_BUTTON_A0 = "AT+PIOA0";
                MRT_BUTTON_A1 = "AT+PIOA1";
                MRT_BUTTON_90 = "AT+PIO90";
                MRT_BUTTON_91 = "AT+PIO91";
                MRT_BUTTON_51 = "AT+PIO51";
                MRT_BUTTON_50 = "AT+PIO50";
                THERMOCOUPLE_LEVEL_BUTTON4_UP = "AT+PIO50";
                THERMOCOUPLE_LEVEL = "AT+ADC7?";


                // On MRT blinds the up and down commands reuse the MRT_BUTTON_80/81 and A0/A1
                // strings that the power tasks also send.
                UP_BUTTON_UP = "AT+PIO80";
                UP_BUTTON_DOWN = "AT+PIO81";

                STOP_BUTTON_UP = "AT+PIO31";
                STOP_BUTTON_DOWN = "AT+PIO30";

                DOWN_BUTTON_UP = "AT+PIOA0";
                DOWN_BUTTON_DOWN = "AT+PIOA1";

            }
            else
            {
                UP_BUTTON_UP = "AT+PIO21";
                UP_BUTTON_DOWN = "AT+PIO20";

                STOP_BUTTON_UP = "AT+PIO31";
                STOP_BUTTON_DOWN = "AT+PIO30";

                DOWN_BUTTON_UP = "AT+PIO41";
                DOWN_BUTTON_DOWN = "AT+PIO40";
            }


        } else {
            // The inverted set assigns only the up, stop and down commands; the MRT and
            // thermocouple fields stay null here.
            UP_BUTTON_UP = "AT+PIOB0";
            UP_BUTTON_DOWN = "AT+PIOB1";

            STOP_BUTTON_UP = "AT+PIOA0";
            STOP_BUTTON_DOWN = "AT+PIOA1";

            DOWN_BUTTON_UP = "AT+PIO90";
            DOWN_BUTTON_DOWN = "AT+PIO91";
        }

    }

    /**
     * Stores the context, doer and listener that the step methods read later, then starts the task
     * at step 0 with no results.
     */
    @Override
    public void deviceViewAsyncTask(Context context, BleInstrDoer bleInstrDoer, BleAsyncTaskCompleteListener bleAsyncTaskCompleteListener, String cmd) {
        this.mContext = context;
        this.bleInstrDoer = bleInstrDoer;
        this.bleAsyncTaskCompleteListener = bleAsyncTaskCompleteListener;
        this.onBleTaskStepComplete(cmd, 0, null);

    }




    @Override
    public void onBleTaskStepComplete(String taskIdx, int stepComplete, ArrayList<String> results) {
        // The parent handler runs before the dispatch, for every task index.
        super.onBleTaskStepComplete(taskIdx, stepComplete, results);
        Log.d(TAG, "onBleTaskStepComplete : " + taskIdx + ";" + stepComplete + " ;");
        switch (taskIdx) {
            case TASK_IDX_UP:
                BleUPTaskSteps(stepComplete, results);
                break;
            case TASK_IDX_STOP:
                BleSTOPTaskSteps(stepComplete, results);
                break;
            case TASK_IDX_DOWN:
                BleDOWNTaskSteps(stepComplete, results);
                break;
            case TASK_IDX_POWER_ON:
                BleONTaskSteps(stepComplete, results);
                break;
            case TASK_IDX_POWER_OFF:
                BleOFFTaskSteps(stepComplete, results);
                break;

            case TASK_IDX_FIRE_STATUS:
                 BleCheckFireStatusTaskSteps(stepComplete, results);
                break;
            case TASK_IDX_INSIDETEMPCHECK:
                bleInsideTempCheckSteps(stepComplete, results);
                break;
            // Battery checks are handled entirely by the inherited step method.
            case "Task_BattCheck":
                super.bleBattCheckSteps(stepComplete, results);
                break;
            // An unknown task index is reported to the listener as a failed task rather than
            // ignored.
            default:
                Log.e(TAG, "onBleTaskStepComplete: illegal task index: " + taskIdx);
                bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(false, taskIdx);
        }

    }





    /**
     * Static, so the alternation state is shared by every blind instance; both start at 0 and
     * return to 0 or 1 after each Up or Down call.
     */
    public static int attempt_id_up;
    public static int attempt_id;

    /**
     * Step 0 queues the "AT+TEMP?" query; step 1 reports success, then reads the first result into
     * BlindActivityValor's inside temperature, or shows a toast if no results came back.
     */
    public void bleInsideTempCheckSteps(int stepComplete, ArrayList<String> results) {

        ArrayList<BleCommand> requestCommands = new ArrayList<>();

        switch (stepComplete) {
            case 0:
                requestCommands.add(new BleCommand("AT+TEMP?", 100));
                bleInstrDoer.bleCommandListApplyStep(requestCommands, bleTaskStepCompleteListener, TASK_IDX_INSIDETEMPCHECK, 0);
                break;
            case 1:
                // Success is reported whether or not results arrived; the null check only decides
                // between the toast and the stored value.
                bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(true, TASK_IDX_INSIDETEMPCHECK);
                if (results == null) {

                    Toast.makeText(mContext, "Failed to perform command.", Toast.LENGTH_SHORT).show();
                    Log.v("VVV", "INSIDE TEMP: no result");

                } else {
                    BlindActivityValor.setInsideTemp(BleInstructions.extractInsideTempValue(results.get(0)));
                }

                break;
            default:
                Log.e(TAG, "bleBattCheckSteps illegal step:" + stepComplete);
                break;
        }
    }

    /**
     * Requires the MRT command set, since it sends MRT_BUTTON_51 followed by the
     * THERMOCOUPLE_LEVEL query.
     */
    public void BleCheckFireStatusTaskSteps(int stepComplete, ArrayList<String> results) {
        ArrayList<BleCommand> requestCommands = new ArrayList<>();

        switch (stepComplete) {

            case 0:
                requestCommands.add(new BleCommand(MRT_BUTTON_51, 400));
                requestCommands.add(new BleCommand(THERMOCOUPLE_LEVEL, 500));


                bleInstrDoer.bleCommandListApplyStep(requestCommands, bleTaskStepCompleteListener, TASK_IDX_FIRE_STATUS, 0);
                break;
            case 1:
                bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(true, TASK_IDX_FIRE_STATUS);
                if (results == null) {
                    Toast.makeText(mContext, "Failed to perform command.", Toast.LENGTH_SHORT).show();
                    Log.v("VVV", "fire state: no result");
                    // Without results, the stored fire value falls back to this fixed number
                    // rather than keeping its previous value.
                    BlindActivityValor.firevalue = (float) 987.60;
                }
                else
                {
                    // Index 1 is read because the level query is the second of the two commands
                    // queued in step 0.
                    Log.v("SSS", "fire state: " + BleInstructions.extractInsideTempValue(results.get(1)));
                    BlindActivityValor.firevalue = BleInstructions.extractInsideTempValue(results.get(1));
                    System.out.println("fire value from controller" + BleInstructions.extractInsideTempValue(results.get(1)));

                }
                break;

            default:
                Log.e(TAG, "BleONTaskSteps: illegal step: " + stepComplete);
                break;
        }
    }




    /**
     * Sends the four MRT pin commands in this fixed order with the same 100 value for each; the
     * task completes at step 1 regardless of the results.
     */
    public void BleONTaskSteps(int stepComplete, ArrayList<String> results) {
        ArrayList<BleCommand> requestCommands = new ArrayList<>();

        switch (stepComplete) {

            case 0:
                requestCommands.add(new BleCommand(MRT_BUTTON_81, 100));
                requestCommands.add(new BleCommand(MRT_BUTTON_A1, 100));
                requestCommands.add(new BleCommand(MRT_BUTTON_80, 100));
                requestCommands.add(new BleCommand(MRT_BUTTON_A0, 100));

                bleInstrDoer.bleCommandListApplyStep(requestCommands, bleTaskStepCompleteListener, TASK_IDX_POWER_ON, 0);
                break;
            case 1:
                bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(true, TASK_IDX_POWER_ON);
                break;
            default:
                Log.e(TAG, "BleONTaskSteps: illegal step: " + stepComplete);
                break;
        }
    }

    /**
     * Six commands in sequence, with MRT_BUTTON_90 sent twice around MRT_BUTTON_91, each of those
     * three using 1000 instead of 400.
     */
    public void BleOFFTaskSteps(int stepComplete, ArrayList<String> results) {
        ArrayList<BleCommand> requestCommands = new ArrayList<>();

        switch (stepComplete) {

            case 0:
                requestCommands.add(new BleCommand(MRT_BUTTON_80, 400));
                requestCommands.add(new BleCommand(MRT_BUTTON_90, 400));
                requestCommands.add(new BleCommand(MRT_BUTTON_A0, 400));
                requestCommands.add(new BleCommand(MRT_BUTTON_91, 1000));
                requestCommands.add(new BleCommand(MRT_BUTTON_90, 1000));
                requestCommands.add(new BleCommand(MRT_BUTTON_51, 400));


                bleInstrDoer.bleCommandListApplyStep(requestCommands, bleTaskStepCompleteListener, TASK_IDX_POWER_OFF, 0);
                break;
            case 1:

                bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(true, TASK_IDX_POWER_OFF);
                break;

            default:
                Log.e(TAG, "BleOFFTaskSteps: illegal step: " + stepComplete);
                break;
        }
    }

    /**
     * Alternates per call: the first Up sends UP_BUTTON_DOWN, the second sends UP_BUTTON_UP and
     * resets the counter to 0.
     */
    public void BleUPTaskSteps(int stepComplete, ArrayList<String> results) {
        ArrayList<BleCommand> requestCommands = new ArrayList<>();

        switch (stepComplete) {
            case 0:
                attempt_id_up++;
                // release a still-held down button first
                if (attempt_id == 1) {
                    requestCommands.add(new BleCommand(DOWN_BUTTON_UP, 500));
                    attempt_id = 0;
                }

                if (attempt_id_up == 1) {
                    requestCommands.add(new BleCommand(UP_BUTTON_DOWN, 500));
                }
                else if (attempt_id_up == 2)
                {
                    requestCommands.add(new BleCommand(UP_BUTTON_UP, 20));
                    attempt_id_up = 0;
                }

                // The list is sent even when it holds only one command; the counters are already
                // updated before the send.
                bleInstrDoer.bleCommandListApplyStep(requestCommands, bleTaskStepCompleteListener, TASK_IDX_UP, 0);
                break;
            case 1:

                bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(true, TASK_IDX_UP);
                break;

            default:
                Log.e(TAG, "BleUPTaskSteps: illegal step: " + stepComplete);
                break;
        }
    }


    /**
     * Unlike Up and Down, both stop commands go out in one list and neither alternation counter is
     * touched.
     */
    public void BleSTOPTaskSteps(int stepComplete, ArrayList<String> results) {
        ArrayList<BleCommand> requestCommands = new ArrayList<>();


        switch (stepComplete) {
            case 0:
                requestCommands.add(new BleCommand(STOP_BUTTON_DOWN, 500));
                requestCommands.add(new BleCommand(STOP_BUTTON_UP, 20));
                bleInstrDoer.bleCommandListApplyStep(requestCommands, bleTaskStepCompleteListener, TASK_IDX_STOP, 0);
                break;
            case 1:
                bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(true, TASK_IDX_STOP);
                break;

            default:
                Log.e(TAG, "BleSTOPTaskSteps: illegal step: " + stepComplete);
                break;
        }
    }



    /**
     * Mirrors BleUPTaskSteps with the roles swapped: odd calls send DOWN_BUTTON_DOWN, even calls
     * send DOWN_BUTTON_UP and reset attempt_id.
     */
    public void BleDOWNTaskSteps(int stepComplete, ArrayList<String> results) {
        ArrayList<BleCommand> requestCommands = new ArrayList<>();

        switch (stepComplete) {
            case 0:
                // Incremented before the up-release check, so an Up left at 1 is released in the
                // same list that starts the Down.
                attempt_id++;
                // release a still-held up button first
                if (attempt_id_up == 1) {
                    requestCommands.add(new BleCommand(UP_BUTTON_UP, 20));
                    attempt_id_up = 0;
                }
                if (attempt_id == 1) {
                    requestCommands.add(new BleCommand(DOWN_BUTTON_DOWN, 500));
                } else if (attempt_id == 2)
                {
                    requestCommands.add(new BleCommand(DOWN_BUTTON_UP, 500));
                    attempt_id = 0;
                }


                bleInstrDoer.bleCommandListApplyStep(requestCommands, bleTaskStepCompleteListener, TASK_IDX_DOWN, 0);
                break;
            case 1:
                bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(true, TASK_IDX_DOWN);
                break;

            default:
                Log.e(TAG, "BleDOWNTaskSteps: illegal step: " + stepComplete);
                break;
        }
    }

}
