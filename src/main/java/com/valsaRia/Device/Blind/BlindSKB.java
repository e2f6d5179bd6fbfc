/*
 * Drives one blind model over BLE as step-indexed tasks, with onBleTaskStepComplete routing each
 * call by task name: temperature tasks, the two flame tasks, and everything else to Blind. Each
 * task works in two steps. Step 0 builds a list of AT command strings and hands it to bleInstrDoer
 * with bleTaskStepCompleteListener and the task name. Step 1 handles the reply and reports through
 * bleAsyncTaskCompleteListener. The up, down and inside-temperature hooks follow the same shape,
 * and the last one pushes its reading into BlindActivitySKB.
 */
package com.valsaRia.Device.Blind;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.PreferenceHelper;
import com.valsaRia.Device.Device;
import com.valsaRia.Zone;
import com.valsaRia.ZoneContentsActivity;
import com.torvoto.commands.BleCommand;
import com.torvoto.commands.BleInstructions;

import java.util.ArrayList;

public class BlindSKB extends Blind  {
    /**
     * Prefix of temperature task names; the name must end in a two-digit target, which
     * onBleTaskStepComplete reads back from its last two characters on every step.
     */
    public static final String TASK_TEMPERATURE_SKB = "TASK TEMPERATURE SKB";
    /**
     * These flame names are matched by exact equality, unlike the temperature prefix, and the same
     * literals appear in BlindSSN and BlindSSV.
     */
    public static final String TASK_FLAME_UP = "TASK Flame up";
    public static final String TASK_FLAME_DOWN = "TASK Flame down";

    public BlindSKB(int id, Device device) {
        super(id, device);
    }

    /**
     * Start Blind Activity for this blind device type
     */
    @Override
    public void toDeviceActivity(Context context, ZoneContentsActivity activity, Zone zone) {
        Log.e("BlindSKB", "toDeviceActivity");
        // context is only used to build the intent; the start goes through the passed
        // ZoneContentsActivity, with the device copy and zone as extras under the keys "Device"
        // and "Zone".
        Intent i = new Intent(context, BlindActivitySKB.class);
        i.putExtra("Device", new Device(this)); // Creates a new device copy of this blind
        i.putExtra("Zone", zone);
        activity.startActivity(i);
    }

    @Override
    public void onBleTaskStepComplete(final String taskName, final int taskStepIndex, final ArrayList<String> multiLineReply) {
        Log.d(TAG, "onBleTaskStepComplete SKB: task index = " + taskName);
        // contains is used because the name carries the temperature after the prefix; a name
        // matched neither here nor by the flame names goes to Blind.
        if (taskName.contains(TASK_TEMPERATURE_SKB)) {
            // Only the last two characters are parsed: "TASK TEMPERATURE SKB60" yields 60, while a
            // one-digit suffix such as "TASK TEMPERATURE SKB7" leaves "B7" and parseInt throws
            // NumberFormatException.
            int temperature = Integer.parseInt(taskName.substring(taskName.length()- 2));
            temperatureTask(temperature ,taskName, taskStepIndex, multiLineReply);
        } else if (taskName.equals(TASK_FLAME_UP) || taskName.equals(TASK_FLAME_DOWN)) {
            BleFlameTaskSteps(taskStepIndex, taskName, multiLineReply);
        } else {
            super.onBleTaskStepComplete(taskName, taskStepIndex, multiLineReply);
        }
    }

    /**
     * Flame up and flame down share this body and differ only in the command pair sent at step 0;
     * step 1 reports success without reading the reply.
     */
    private void BleFlameTaskSteps(int taskStepIndex, String taskName, ArrayList<String> multiLineReply) {
        ArrayList<BleCommand> bleCommandList = new ArrayList<>();
        switch (taskStepIndex) {
            case 0:
                // The first command of each pair carries 500 rather than the 250 used by
                // BleUPTaskSteps and BleDOWNTaskSteps.
                if (taskName.equals(TASK_FLAME_UP)) {
                    bleCommandList.add(new BleCommand("AT+PIO20", 500));
                    bleCommandList.add(new BleCommand("AT+PIO21", 250));
                } else {
                    bleCommandList.add(new BleCommand("AT+PIO30", 500));
                    bleCommandList.add(new BleCommand("AT+PIO31", 250));
                }
                // onBleTaskStepComplete routes only by name, so the name sent along must stay
                // exactly TASK_FLAME_UP or TASK_FLAME_DOWN.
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

    // need to check number of temperature
    private void temperatureTask(int temperature, final String taskName, final int taskStepIndex, final ArrayList<String> multiLineReply){
        Log.d(TAG, "temperatureTaskSKB: step" + taskStepIndex);
        switch (taskStepIndex) {
            case 0:
                // Step 0 sends one list: eight fixed commands, then two per temperature increment,
                // so a target of 60 gives 8 + 2 × 15 = 38 commands.
                ArrayList<BleCommand> bleCommandList = new ArrayList<>();

                // if in flame up mode
                bleCommandList.add(new BleCommand("AT+PIO20", 250));
                bleCommandList.add(new BleCommand("AT+PIO21", 250));

                // init start point
                bleCommandList.add(new BleCommand("AT+MPIO0FF", 250));
                bleCommandList.add(new BleCommand("AT+MPIO3FF", 250));
                bleCommandList.add(new BleCommand("AT+MPIO0FF", 250));
                bleCommandList.add(new BleCommand("AT+MPIO3FF", 250));

                // command down to the lowest
                bleCommandList.add(new BleCommand("AT+PIO40", 250));
                bleCommandList.add(new BleCommand("AT+PIO41", 250));

                // change temperature
                for (int i = 0; i < (temperature - 46 + 1); i++) {
                    // The loop runs temperature − 45 times: 46 gives one pass, 60 gives 15, and
                    // anything below 46 adds none. Both numbers come from PreferenceHelper.read
                    // with the keys shown and 80 and 300 as second arguments.
                    bleCommandList.add(new BleCommand("AT+PIO50", PreferenceHelper.read("SKB IN PIO5", 80))); // TODO make changeable
                    bleCommandList.add(new BleCommand("AT+PIO51", PreferenceHelper.read("SKB BETWEEN PIO5 GROUP", 300))); // TODO make changeable
                }
                // The full name, suffix included, goes along, so the later step parses the same
                // temperature again.
                bleInstrDoer.bleCommandListApplyStep(bleCommandList, bleTaskStepCompleteListener, taskName, 0);
                break;
            case 1:
                // Step 1 sends nothing; a missing reply ends the task as failed, and the reply
                // handling below runs either way.
                if (multiLineReply == null) bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(false, taskName);
                break;
            default:
                Log.e(TAG, "BleTempSKBTaskSteps: illegal step: " + taskStepIndex);
                return;
        }

        // A null reply only logs here (step 1 reported it as failed above). Step 0 also reaches
        // this check with whatever reply came with the call.
        if (multiLineReply == null) {
            Log.v("QQQ", "TTTT up : null");
        } else { // TODO: Add proper error handling
            Log.v("QQQ", "TTTT up : " + multiLineReply.toString()); // Should just be an "OK" for all
            bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(true, taskName); // TODO: How to verify? Until then, just say its ok
        }
    }

    /**
     * Step 0 sends only the AT+TEMP? query under "Task_InsideTempCheck". Step 1 reports the task
     * successful before looking at the reply. It then shows a toast on a null reply, or parses the
     * first line into BlindActivitySKB through its static setter.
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
                    BlindActivitySKB.setInsideTemp(BleInstructions.extractInsideTempValue(multiLineReply.get(0)));
                }
                break;
            default:
                Log.e(TAG, "bleBattCheckSteps illegal step:" + bleInsideTempCheckTaskStep);
                break;
        }
    }

    /**
     * Step 0 sends the AT+PIO20/AT+PIO21 pair under the name "ON". Step 1 only logs the reply and
     * reports success whether or not a reply arrived.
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
     * Mirrors BleUPTaskSteps with the AT+PIO30/AT+PIO31 pair under "OFF", and step 1 likewise
     * reports success even on a null reply.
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
