/*
 * Drives another blind model over BLE through step-indexed tasks, with onBleTaskStepComplete
 * routing by name: temperature-set tasks, the two flame tasks, and otherwise Blind's own handling.
 * Every task sends its AT command list at step 0 through bleInstrDoer, passing
 * bleTaskStepCompleteListener and the task name. Each finishes at step 1 by reporting to
 * bleAsyncTaskCompleteListener. The temperature task rebuilds its target count from the task name
 * on each step, and the inside-temperature check writes its reading into BlindActivitySSN.
 */
package com.valsaRia.Device.Blind;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.valsaRia.Device.Device;
import com.valsaRia.Zone;
import com.valsaRia.ZoneContentsActivity;
import com.torvoto.commands.BleCommand;
import com.torvoto.commands.BleInstructions;

import java.util.ArrayList;

public class BlindSSN extends Blind {
    /**
     * Prefix of temperature-set task names; everything after it must be an integer, used as the
     * number of temperature increments.
     */
    public static final String TASK_TEMPERATURE_SET_SSN = "TASK TEMPERATURE SET SSN";
    public static final String TASK_FLAME_UP = "TASK Flame up";
    public static final String TASK_FLAME_DOWN = "TASK Flame down";

    public BlindSSN(int id, Device device) {
        super(id, device);
    }

    /**
     * Start Blind Activity for this blind device type
     */
    @Override
    public void toDeviceActivity(Context context, ZoneContentsActivity activity, Zone zone) {

        // The intent targets BlindActivitySSN, carrying a device copy and the zone under "Device"
        // and "Zone"; it is started through the passed activity, not through context.
        Intent i = new Intent(context, BlindActivitySSN.class);
        i.putExtra("Device", new Device(this)); // Creates a new device copy of this blind
        i.putExtra("Zone", zone);
        activity.startActivity(i);
    }

    @Override
    public void onBleTaskStepComplete(final String taskName, final int taskStepIndex, final ArrayList<String> multiLineReply) {
        Log.d(TAG, "onBleTaskStepComplete SSN: task index = " + taskName);
        if (taskName.contains(TASK_TEMPERATURE_SET_SSN)) {
            // substring begins right after the prefix length, so the prefix must open the name
            // even though contains accepts it anywhere. "TASK TEMPERATURE SET SSN3" yields 3,
            // while an empty or non-numeric remainder makes parseInt throw NumberFormatException.
            temperatureSetTask(Integer.parseInt(taskName.substring(TASK_TEMPERATURE_SET_SSN.length())), taskName, taskStepIndex, multiLineReply);
        } else if (taskName.equals(TASK_FLAME_UP) || taskName.equals(TASK_FLAME_DOWN)) {
            BleFlameTaskSteps(taskStepIndex, taskName, multiLineReply);
        } else {
            super.onBleTaskStepComplete(taskName, taskStepIndex, multiLineReply);
        }
    }

    /**
     * Both flame tasks share this body, differing only in the pair sent at step 0; step 1 reports
     * success without inspecting the reply.
     */
    private void BleFlameTaskSteps(int taskStepIndex, String taskName, ArrayList<String> multiLineReply) {
        ArrayList<BleCommand> bleCommandList = new ArrayList<>();
        switch (taskStepIndex) {
            case 0:
                if (taskName.equals(TASK_FLAME_UP)) {
                    bleCommandList.add(new BleCommand("AT+PIO20", 500));
                    bleCommandList.add(new BleCommand("AT+PIO21", 250));
                } else {
                    bleCommandList.add(new BleCommand("AT+PIO30", 500));
                    bleCommandList.add(new BleCommand("AT+PIO31", 250));
                }
                // Routing back here depends on the name being exactly one of the two flame
                // constants.
                bleInstrDoer.bleCommandListApplyStep(bleCommandList, bleTaskStepCompleteListener, taskName, 0);
                break;
            case 1:
                bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(true, taskName);
                break;
            default:
                Log.e(TAG, "BleUPTaskSteps: illegal step: " + taskStepIndex);
                break;
        }
    }

    /**
     * Unlike the SKB variant, the repeat count is the parsed number itself, and every command
     * carries a fixed number rather than a PreferenceHelper value.
     */
    private void temperatureSetTask(int temperature, final String taskName, final int taskStepIndex, final ArrayList<String> multiLineReply){
        Log.d(TAG, "temperatureSetTaskSSN: step" + taskStepIndex);
        switch (taskStepIndex) {
            case 0:
                // Step 0 sends six fixed commands, then two per increment: a target of 3 gives 6 +
                // 2 × 3 = 12 commands in one list.
                ArrayList<BleCommand> bleCommandList = new ArrayList<>();

                // init start point
                bleCommandList.add(new BleCommand("AT+MPIO0FF", 90));
                bleCommandList.add(new BleCommand("AT+MPIO3FF", 1000));
                bleCommandList.add(new BleCommand("AT+MPIO0FF", 90));
                bleCommandList.add(new BleCommand("AT+MPIO3FF", 1000));

                // command down to the lowest
                bleCommandList.add(new BleCommand("AT+PIO40", 90));
                bleCommandList.add(new BleCommand("AT+PIO41", 500));

                // change temperature
                for (int i = 0; i < temperature; i++) {
                    // Runs temperature times; 0 or a negative value adds no repeats, leaving only
                    // the six fixed commands.
                    bleCommandList.add(new BleCommand("AT+PIO50", 90));
                    bleCommandList.add(new BleCommand("AT+PIO51", 500));
                }
                // The full name goes along, so the later step reparses the same number from it.
                bleInstrDoer.bleCommandListApplyStep(bleCommandList, bleTaskStepCompleteListener, taskName, 0);
                break;
            case 1:
                // Step 1 sends nothing; a missing reply ends the task as failed, and the reply
                // handling below runs either way.
                if (multiLineReply == null) bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(false, taskName);
                break;
            default:
                Log.e(TAG, "temperatureSetTaskSSN: illegal step: " + taskStepIndex);
                return;
        }

        // A null reply only logs here; step 1 reported it as failed above.
        if (multiLineReply == null) {
            Log.v("QQQ", "TTTT up : null");
        } else { // TODO: Add proper error handling
            Log.v("QQQ", "TTTT up : " + multiLineReply.toString()); // Should just be an "OK" for all
            bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(true, taskName); // TODO: How to verify? Until then, just say its ok
        }
    }
    /**
     * Step 0 queries AT+TEMP? under "Task_InsideTempCheck". Step 1 marks that task successful
     * first, then either shows a toast on a null reply or hands the parsed first line to
     * BlindActivitySSN's static setter.
     */
    @Override
    public void bleInsideTempCheckSteps(final int bleInsideTempCheckTaskStep, ArrayList<String> multiLineReply) {
        ArrayList<BleCommand> bleCommandList = new ArrayList<>();
        switch (bleInsideTempCheckTaskStep) {
            case 0:
                bleCommandList.add(new BleCommand("AT+TEMP?", 100));
                bleInstrDoer.bleCommandListApplyStep(bleCommandList, bleTaskStepCompleteListener, "Task_InsideTempCheck", 0);
                break;
            case 1:
                bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(true, "Task_InsideTempCheck");
                if (multiLineReply == null) {
                    Toast.makeText(mContext, "Failed to perform command.", Toast.LENGTH_SHORT).show();
                    Log.v("QQQ", "fTemp: no result");
                } else {
                    // Should only be one line returned, so get the first line
                    BlindActivitySSN.setInsideTemp(BleInstructions.extractInsideTempValue(multiLineReply.get(0)));
                }
                break;
            default:
                Log.e(TAG, "bleBattCheckSteps illegal step:" + bleInsideTempCheckTaskStep);
                break;
        }
    }

    /**
     * Step 0 sends the AT+PIO20/AT+PIO21 pair under "ON"; step 1 logs the reply and reports
     * success in every case, including a null reply.
     */
    @Override
    public void BleUPTaskSteps(int taskStepIndex, ArrayList<String> multiLineReply) {
        ArrayList<BleCommand> bleCommandList = new ArrayList<>();
        switch (taskStepIndex) {
            case 0:
                bleCommandList.add(new BleCommand("AT+PIO20", 250));
                bleCommandList.add(new BleCommand("AT+PIO21", 250));
                bleInstrDoer.bleCommandListApplyStep(bleCommandList, bleTaskStepCompleteListener, "ON", 0);
                break;
            case 1:
                if (multiLineReply == null) {
                    Log.v("QQQ", "TTTT up : null");
                } else { // TODO: Add proper error handling
                    Log.v("QQQ", "TTTT up : " + multiLineReply.toString()); // Should just be an "OK" for all
                }
                bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(true, "ON");
                break;
            default:
                Log.e(TAG, "BleUPTaskSteps: illegal step: " + taskStepIndex);
                break;
        }
    }
    /**
     * Same as BleUPTaskSteps but with the AT+PIO30/AT+PIO31 pair under "OFF"; success is reported
     * even when no reply arrived.
     */
    @Override
    public void BleDOWNTaskSteps(int taskStepIndex, ArrayList<String> multiLineReply) {
        ArrayList<BleCommand> bleCommandList = new ArrayList<>();
        switch (taskStepIndex) {
            case 0:
                bleCommandList.add(new BleCommand("AT+PIO30", 250));
                bleCommandList.add(new BleCommand("AT+PIO31", 250));
                bleInstrDoer.bleCommandListApplyStep(bleCommandList, bleTaskStepCompleteListener, "OFF", 0);
                break;
            case 1:
                if (multiLineReply == null) {
                    Log.v("QQQ", "TTTT up : null");
                } else { // TODO: Add proper error handling
                    Log.v("QQQ", "TTTT up : " + multiLineReply.toString()); // Should just be an "OK" for all
                }
                bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(true, "OFF");
                break;
            default:
                Log.e(TAG, "BleUPTaskSteps: illegal step: " + taskStepIndex);
                break;
        }
    }
}
