/*
 * Models a Blind subtype whose BLE tasks each run as a two-step exchange. onBleTaskStepComplete
 * first passes every step to the superclass, then dispatches on the task name. At step 0 a handler
 * builds a list of AT commands, each paired with 250, and hands it to bleInstrDoer together with
 * the task name and this object's step listener. At step 1 it reports the readout to
 * bleAsyncTaskCompleteListener as a successful action. The isFlipped flag swaps which output pair
 * the fire-on and fire-off tasks pulse.
 */
package com.valsaRia.Device.Blind;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.valsaRia.Device.Device;
import com.valsaRia.Zone;
import com.valsaRia.ZoneContentsActivity;
import com.torvoto.commands.BleCommand;

import java.util.ArrayList;

public class BlindECF extends Blind {
    /**
     * Task names, used as switch keys in onBleTaskStepComplete and passed through bleInstrDoer so
     * later steps return to the same handler.
     */
    public static final String TASK_PIO31="Task PIO31";
    public static final String TASK_LIGHT_ON ="Task LIGHT ON";
    public static final String TASK_LIGHT_OFF="Task LIGHT OFF";
    public static final String TASK_FIRE_ON ="Task ECF fire ON";
    public static final String TASK_FIRE_OFF = "Task ECF fire OFF";
    public static final String TASK_FIRE_STATUS = "Task fire status";

    public boolean isFlipped() {
        return isFlipped;
    }

    public void setFlipped(boolean flipped) {
        isFlipped = flipped;
    }

    /**
     * False by default: fire on pulses PIO9 and fire off pulses PIOA; true swaps the two.
     */
    private boolean isFlipped = false;

    public BlindECF(int id, Device device) {
        super(id, device);
    }

    @Override
    public void toDeviceActivity(Context context, ZoneContentsActivity current, Zone zone) {
        Intent i = new Intent(context, BlindActivityECF.class);
        i.putExtra("Device", new Device(this));
        i.putExtra("Zone", zone);
        current.startActivity(i);
    }

    @Override
    public void onBleTaskStepComplete(String cmd, int stepIndex, ArrayList<String> readout) {
        Log.d(TAG, "onBleTaskStepComplete: Task"+cmd);
        // Runs for every step before dispatch, including unknown task names, which then only log
        // an error.
        super.onSuperBleTaskStepComplete(cmd, stepIndex,readout);
        switch (cmd) {
            case Task_InsideTempCheck:
                bleInsideTempCheckSteps(stepIndex, readout);
                break;
            case TASK_LIGHT_ON:
                BleLightOnTaskSteps(cmd, stepIndex, readout);
                break;

            case TASK_LIGHT_OFF:
                BleLightOffTaskSteps(cmd, stepIndex, readout);
                break;
            case TASK_FIRE_STATUS:
                BleStatusTaskSteps(cmd, stepIndex, readout);
                break;
            case TASK_FIRE_ON:
                BleFireOnTaskSteps(stepIndex,readout,cmd);
                break;
            case TASK_FIRE_OFF:
                BleFireOffTaskSteps(stepIndex,readout,cmd);
                break;
            case TASK_PIO31:
                BlePIO3TaskSteps(cmd, stepIndex, readout);
                break;
            default:
                Log.e(TAG, "Wrong task index");
        }
    }

    public void BlePIO3TaskSteps(String cmd, int stepIndex, ArrayList<String> readout) {
        ArrayList<BleCommand> bleCommands = new ArrayList<BleCommand>();

        // Step 0 sends the command and step 1 delivers the result; any other step number is only
        // logged.
        switch (stepIndex) {
            case 0:
                bleCommands.add(new BleCommand("AT+PIO31", 250));
                bleInstrDoer.bleCommandListApplyStep(bleCommands, this.bleTaskStepCompleteListener,
                        cmd, 0);
                break;

            case 1:
                // With a null readout at step 1 nothing is reported, so the listener receives no
                // completion for that task.
                if (readout != null) {
                    this.bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(true, cmd, readout);
                }
                break;
            default:
                Log.e(TAG, "BleUPTaskSteps: illegal step: " + stepIndex);
        }
    }
    public void BleLightOnTaskSteps(String cmd, int stepIndex, ArrayList<String> readout) {
        ArrayList<BleCommand> bleCommands = new ArrayList<BleCommand>();

        switch (stepIndex) {
            case 0:
                // Light on sends the two 100-suffixed commands, and light off below sends the
                // matching 000-suffixed pair in the same order.
                bleCommands.add(new BleCommand("AT+BEFC100", 250));
                bleCommands.add(new BleCommand("AT+AFTC100", 250));
                bleInstrDoer.bleCommandListApplyStep(bleCommands, this.bleTaskStepCompleteListener,
                        cmd, 0);
                break;

            case 1:
                if (readout != null) {
                    this.bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(true, cmd, readout);
                }
                break;
            default:
                Log.e(TAG, "BleUPTaskSteps: illegal step: " + stepIndex);
        }
    }
    public void BleLightOffTaskSteps(String cmd, int stepIndex, ArrayList<String> readout) {
        ArrayList<BleCommand> bleCommands = new ArrayList<BleCommand>();

        switch (stepIndex) {
            case 0:
                bleCommands.add(new BleCommand("AT+BEFC000", 250));
                bleCommands.add(new BleCommand("AT+AFTC000", 250));
                bleInstrDoer.bleCommandListApplyStep(bleCommands, this.bleTaskStepCompleteListener,
                        cmd, 0);
                break;

            case 1:
                if (readout != null) {
                    this.bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(true, cmd, readout);
                }
                break;
            default:
                Log.e(TAG, "BleUPTaskSteps: illegal step: " + stepIndex);
        }
    }
    public void BleStatusTaskSteps(String cmd, int stepIndex, ArrayList<String> readout) {
        ArrayList<BleCommand> bleCommands = new ArrayList<BleCommand>();

        switch (stepIndex) {
            case 0:
                // Status is a single ADC5 query, and its reply comes back unchanged in the step-1
                // readout.
                bleCommands.add(new BleCommand("AT+ADC5?", 250));
                bleInstrDoer.bleCommandListApplyStep(bleCommands, this.bleTaskStepCompleteListener,
                        cmd, 0);
                break;

            case 1:
                if (readout != null) {
                    this.bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(true, cmd, readout);
                }
                break;
            default:
                Log.e(TAG, "BleUPTaskSteps: illegal step: " + stepIndex);
        }
    }
    private void BleFireOnTaskSteps(int stepIndex, ArrayList<String> readout, String cmd) {
        ArrayList<BleCommand> bleCommands = new ArrayList<BleCommand>();

        switch (stepIndex) {

            case 0:

                // The ADC5 query before and after the pulse puts both readings into the readout,
                // bracketing the output change.
                bleCommands.add(new BleCommand("AT+ADC5?", 250));
                if(isFlipped){
                    // Each pulse sets the chosen output to 1 and then to 0; with isFlipped true,
                    // fire on uses PIOA instead of PIO9.
                    bleCommands.add(new BleCommand("AT+PIOA1", 250));
                    bleCommands.add(new BleCommand("AT+PIOA0", 250));
                }else{
                    bleCommands.add(new BleCommand("AT+PIO91", 250));
                    bleCommands.add(new BleCommand("AT+PIO90", 250));
                }

                bleCommands.add(new BleCommand("AT+ADC5?", 250));

                bleInstrDoer.bleCommandListApplyStep(bleCommands, this.bleTaskStepCompleteListener,
                        cmd, 0);
                break;

            case 1:

                // Unlike the other handlers, this reports at step 1 without checking readout for
                // null.
                this.bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(true, cmd, readout);

                break;
            default:
                Log.e(TAG, "BleUPTaskSteps: illegal step: " + stepIndex);
        }
    }
    private void BleFireOffTaskSteps(int stepIndex, ArrayList<String> readout, String cmd) {
        ArrayList<BleCommand> bleCommands = new ArrayList<BleCommand>();

        switch (stepIndex) {

            case 0:

                bleCommands.add(new BleCommand("AT+ADC5?", 250));

                // Mirror of fire on: unflipped, it pulses PIOA, and flipped, it pulses PIO9, so on
                // and off always drive different outputs.
                if(!isFlipped){
                    bleCommands.add(new BleCommand("AT+PIOA1", 250));
                    bleCommands.add(new BleCommand("AT+PIOA0", 250));
                }else{
                    bleCommands.add(new BleCommand("AT+PIO91", 250));
                    bleCommands.add(new BleCommand("AT+PIO90", 250));
                }

                bleCommands.add(new BleCommand("AT+ADC5?", 250));

                bleInstrDoer.bleCommandListApplyStep(bleCommands, this.bleTaskStepCompleteListener,
                        cmd, 0);
                break;

            case 1:
                // A null readout at step 1 ends the task with no report to the listener.
                if (readout != null) {
                    this.bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(true, cmd, readout);
                }
                break;
            default:
                Log.e(TAG, "BleUPTaskSteps: illegal step: " + stepIndex);
        }
    }
}
