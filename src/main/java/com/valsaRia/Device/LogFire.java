/*
 * Controls a fire unit over BLE and shows its on/off state as a grid tile. A tap stores the
 * context, command runner and listener, then starts a three-stage chain. Each stage's result comes
 * back through onBleTaskStepComplete, which routes it by task name to
 * zoneContentsGridClickTaskSteps. Stage 0 queries the name and sends two power-button presses,
 * stage 1 updates the state and asks for the battery, and stage 2 parses the battery value and
 * reports completion, first showing a dialog when the value is low. The flame, burner and fan
 * levels are only stored and read through their accessors.
 */
package com.valsaRia.Device;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valsaRia.Device.BleAsyncInterface.BleAsyncTaskCompleteListener;
import com.valsaRia.Device.BleAsyncInterface.BleTaskStepCompleteListener;
import com.valsaRia.R;
import com.torvoto.commands.BleCommand;
import com.torvoto.commands.BleInstrDoer;
import com.torvoto.commands.BleInstructions;

import java.util.ArrayList;

public class LogFire extends Device {

    private final String TAG = this.getClass().getSimpleName();
    private int id;
    private int flame_level;
    private int burner_level;
    private int fan_level;
    /**
     * Points at this object, so when bleInstrDoer finishes a batch it calls back into
     * onBleTaskStepComplete.
     */
    private BleTaskStepCompleteListener bleDeviceStepCompleteListener = this;

    /**
     * Takes its other fields from the given Device; only id belongs to this class.
     */
    public LogFire(int id, Device device) {
        super(device);
        this.id = id;
    }

    public int getId() {
        return id;
    }


    public int getFlameLevel() {
        return flame_level;
    }

    public int getBurnerLevel() {
        return burner_level;
    }

    public int getFanLevel() {
        return fan_level;
    }

    public void setFlameLevel(int flame_level) {
        this.flame_level = flame_level;
    }

    public void setBurnerLevel(int burner_level) {
        this.burner_level = burner_level;
    }

    public void setFanLevel(int fan_level) {
        this.fan_level = fan_level;
    }

    @Override
    public void showInAdapter(Context mContext, View nowView) {
        super.showInAdapter(mContext, nowView);
        TextView degreeView = nowView.findViewById(R.id.degree);
        LinearLayout deviceFrame = nowView.findViewById(R.id.template);
        TextView tv_value = nowView.findViewById(R.id.value);
        tv_value.setText(getState());
        // getState() must not be null; only the exact text "On" gives a red tile, any other value
        // gives gray, and the degree text is cleared in both cases.
        if (getState().equals("On")) {
            deviceFrame.setBackgroundColor(Color.RED);
            degreeView.setText("");
        } else {
            deviceFrame.setBackgroundColor(Color.GRAY);
            degreeView.setText("");
        }
    }


    @Override
    public void onGridClickAsynctask(Context mContext, BleInstrDoer bleInstrDoer,
                                     BleAsyncTaskCompleteListener bleAsyncTaskCompleteListener) {
        // Stored in fields because the later stages run from callbacks and still need them.
        this.mContext = mContext;
        this.bleAsyncTaskCompleteListener = bleAsyncTaskCompleteListener;
        this.bleInstrDoer = bleInstrDoer;
        // Starts stage 0 directly with a null result, which the step handler accepts for step 0
        // only.
        onBleTaskStepComplete("Task_ZoneCont_Click", 0, null);
    }

    @Override
    public void onBleTaskStepComplete(String TaskIndex, int stepCompleted, ArrayList<String> result) {
        // Only one task name is known; any other name reports failure to the listener.
        switch (TaskIndex) {
            case "Task_ZoneCont_Click":
                zoneContentsGridClickTaskSteps(stepCompleted, result);
                break;
            default:
                Log.e(TAG, "onBleTaskStepComplete: illegal task index, check code");
                bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(false, TaskIndex);
                break;
        }
    }

    public void zoneContentsGridClickTaskSteps(int stepCompleted, ArrayList<String> result) {
        // Later steps need a result from the previous step; a null result ends the task as failed.
        if ((stepCompleted == 0) | (result != null)) {
            ArrayList<BleCommand> bleCommandList = new ArrayList<BleCommand>();
            switch (stepCompleted) {
                case 0:
                    // Step one send command to confirm the connected device.
                    for (int i = 0; i < 10; i++) {
                        bleCommandList.add(new BleCommand("AT+NAME?", 100l));
                    }
                    // Each down/up pair makes one press, so the button is pressed twice.
                    bleCommandList.add(new BleCommand(BleInstructions.HeatNGlo.POWER_BUTTON_DOWN, 500l));
                    bleCommandList.add(new BleCommand(BleInstructions.HeatNGlo.POWER_BUTTON_UP, 1500l));
                    bleCommandList.add(new BleCommand(BleInstructions.HeatNGlo.POWER_BUTTON_DOWN, 500l));
                    bleCommandList.add(new BleCommand(BleInstructions.HeatNGlo.POWER_BUTTON_UP, 1500l));
                    bleInstrDoer.bleCommandListApplyStep(bleCommandList, bleDeviceStepCompleteListener, "Task_ZoneCont_Click", 0);
                    break;
                case 1: {
                    // Runs only after stage 0 has returned a result, so the state changes only
                    // once the presses have been sent.
                    switchState();
                    bleCommandList.add(new BleCommand(
                            "AT+BATT?", 100l));
                    bleInstrDoer.bleCommandListApplyStep(bleCommandList, bleDeviceStepCompleteListener, "Task_ZoneCont_Click", 1);
                }
                break;
                case 2:
                    //deal with battery result.
                    Log.d(TAG, "onBleTaskStepComplete: " + result.get(0));
                    // Only the first result line is parsed, so an empty result list throws here.
                    int battery_level = BleInstructions.extractBatteryValue(result.get(0));
                    setBattery_level(battery_level);
                    // For example, 76 shows the warning and 77 completes at once.
                    if (battery_level < 77) {
                        // describe the battery critial low event.
                        String notification = "THE DEVICE BATTERY IS LOW. \n" +
                                "PLEASE REPLACE ASAP WITH " + Device.decideBattTypeByName(getName()) + ".";
                        // instantiate an AlertDialog.Builder with its constructor
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        // Set title and message.
                        builder.setTitle("LOW BATTERY WARNING");
                        builder.setMessage(notification);
                        // Set the Ok button click
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Completion is reported only from the OK button, so the task
                                // stays open until the user taps it.
                                bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(
                                        true, "Task_ZoneCont_Click");
                            }
                        });
                        builder.show();
                    } else {
                        bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(
                                true, "Task_ZoneCont_Click");
                    }
                    break;
                default:
                    // Step numbers above 2 are logged here and no completion is reported.
                    Log.e(TAG, "onBleTaskStepComplete: illegal task step. check code");
                    break;
            }
        } else {
            Log.e(TAG, "zoneContentsGridClickTaskSteps: step: " + stepCompleted);
            // Reached when a step after 0 comes back without a result, so the chain ends as
            // failed.
            bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(false, "Task_ZoneCont_Click");
        }
    }

}
