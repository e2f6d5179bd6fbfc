/*
 * Drives one kind of blind over BLE by turning named tasks into lists of AT commands and reporting
 * when each task is done. onBleTaskStepComplete receives every step callback and routes it by task
 * name to a step method. At step 0, that method builds the command list and hands it to the
 * inherited bleInstrDoer, passing the task name and bleTaskStepCompleteListener. Step 1 finishes
 * the task through bleAsyncTaskCompleteListener. Unknown tasks and steps are only logged.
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

public class BlindMKT extends Blind {
    public BlindMKT(int idInZone, Device device) {
        super(idInZone,device);
    }


    /**
     * The switch in onBleTaskStepComplete matches these names exactly, so each must stay distinct.
     * TASK_TEMPERATURE is the exception: it is matched as a prefix followed by a number.
     */
    public static final String TASK_UPARROW_PRESSED = "Task up arrow pressed";
    public static final String TASK_UPARROW_LIFTED = "Task up arrow lifted";
    public static final String TASK_DOWNARROW_PRESSED = "Task DOWN arrow pressed";
    public static final String TASK_DOWNARROW_LIFTED= "Task DOWN arrow lifted";
    public static final String TASK_SET = "Task set";
    public static final String TASK_TEMPERATURE = "Task Temperature";
    public static final String TASK_FLAME_UP = "TASK Flame up";
    public static final String TASK_FLAME_DOWN = "TASK Flame down";



    @Override
    public void toDeviceActivity(Context ctx, ZoneContentsActivity zoneContentsActivity, Zone zone) {
        // The activity is launched from zoneContentsActivity rather than ctx. It receives a new
        // Device built from this blind and the zone under the keys "Device" and "Zone".
        Intent aIntent = new Intent(ctx, BlindActivityMKT.class);
        aIntent.putExtra("Device", new Device(this));
        aIntent.putExtra("Zone", zone);
        zoneContentsActivity.startActivity(aIntent);
    }




    @Override
    public void onBleTaskStepComplete(String task, int step, ArrayList<String> result)
    {
        // Runs before any dispatch, so the inherited handling sees every step, including tasks
        // this class then logs as wrong.
        onSuperBleTaskStepComplete(task,step,result);

        // the last two characters of a temperature task carry the target temperature
        if(task.contains(TASK_TEMPERATURE)){
            // The suffix must be exactly two digits, otherwise parseInt throws
            // NumberFormatException. For example, "Task Temperature25" gives 25.
            int temp=Integer.parseInt(task.substring(task.length() - 2));
            temperatureTaskMKT(temp,task,step,result);
            return;
        }
        // Checking for a temperature task comes first because those names carry a number and would
        // never equal a case label here.
        switch (task)
        {
            case TASK_UPARROW_PRESSED:
            case TASK_UPARROW_LIFTED:
            case TASK_DOWNARROW_PRESSED:
            case TASK_DOWNARROW_LIFTED:
                bleArrowTaskSteps(step,task);
                break;
            case "ON":
                BleUPTaskSteps(step,result);
                break;
            case "OFF":
                BleDOWNTaskSteps(step,result);
                break;
            case TASK_SET:
                bleSetTaskSteps(step,task);
                break;
            case TASK_FLAME_UP:
            case TASK_FLAME_DOWN:
                bleFlameTask(task,step,result);
                break;
            case "Task_InsideTempCheck":
                bleInsideTempCheckSteps(step,result);
                break;
            default:
                Log.e(TAG, "Wrong task index");
                break;
        }
    }

    private void bleFlameTask(String task, int step, ArrayList<String> result) {
        ArrayList<BleCommand> commands=new ArrayList<>();

        switch (step) {
            case 0:

                // The up variant sends the same pair as an up-arrow press followed by its lift.
                // The down variant does the same with the down-arrow pair.
                if (task.equals(TASK_FLAME_UP)){
                    commands.add(new BleCommand("AT+PIO30",200));
                    commands.add(new BleCommand("AT+PIO31",200));
                }
                else{
                    commands.add(new BleCommand("AT+PIO40",200));
                    commands.add(new BleCommand("AT+PIO41",200));
                }
                bleInstrDoer.bleCommandListApplyStep(commands, bleTaskStepCompleteListener, task,0);

                break;
            case 1:

                bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(true, task);

                break;
            default:
                Log.e(TAG, "BleUPTaskSteps: illegal step: " + step);
                break;
        }
    }
    /**
     * Sets a temperature by sending a fixed lead-in sequence, then one down-arrow press/lift pair
     * for each degree below 99.
     */
    private void temperatureTaskMKT(int temp, String task, int step, ArrayList<String> result) {
        ArrayList<BleCommand> commands=new ArrayList<>();

        switch (step) {
            case 0:
                commands.add(new BleCommand("AT+PIO30",250));
                commands.add(new BleCommand("AT+PIO31",250));
                commands.add(new BleCommand("AT+PIO50",250));
                commands.add(new BleCommand("AT+PIO51",250));
                commands.add(new BleCommand("AT+PIO50",3000));
                commands.add(new BleCommand("AT+PIO51",250));
                commands.add(new BleCommand("AT+PIO30",15000));
                commands.add(new BleCommand("AT+PIO31",250));

                // step down from the maximum of 99 to the requested temperature
                int downPresses=99-temp;
                for (int i=0;i<downPresses;i++){
                    commands.add(new BleCommand("AT+PIO40",100));
                    commands.add(new BleCommand("AT+PIO41",100));

                }

                bleInstrDoer.bleCommandListApplyStep(commands, bleTaskStepCompleteListener, task,0);

                break;
            case 1:

                break;
            // Only an illegal step returns early. Steps 0 and 1 both fall through to the result
            // check below.
            default:
                Log.e(TAG, "BleTempSKBTaskSteps: illegal step: " + step);
                return;
        }

        // Completion is reported only when a result list is present. It is reported with that
        // list, at whichever step reached here.
        if (result == null) {
            Log.v("QQQ", "TTTT up : null");
        } else {
            Log.v("QQQ", "TTTT up : " + result.toString());
            bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(true, task,result);
        }
    }

    /**
     * Sends one press or lift command per call, so a full arrow tap needs a PRESSED task followed
     * by a LIFTED task.
     */
    public void bleArrowTaskSteps(int step, String task) {

        ArrayList<BleCommand> commands=new ArrayList<>();

        switch (step) {
            case 0:

                switch (task){
                    case TASK_UPARROW_PRESSED:

                        commands.add(new BleCommand("AT+PIO30",250));

                        break;
                    case TASK_UPARROW_LIFTED:

                        commands.add(new BleCommand("AT+PIO31",250));

                        break;
                    case TASK_DOWNARROW_PRESSED:

                        commands.add(new BleCommand("AT+PIO40",250));

                        break;
                    case TASK_DOWNARROW_LIFTED:

                        commands.add(new BleCommand("AT+PIO41",250));

                        break;
                    default:
                        Log.e(TAG, "Wrong arrow task");
                        // An unrecognised arrow task returns before anything is sent, so no step 1
                        // ever follows it.
                        return;

                }

                bleInstrDoer.bleCommandListApplyStep(commands, bleTaskStepCompleteListener, task,0);

                break;
            case 1:

                // Reports success without looking at any command result.
                bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(true, task);

                break;
            default:
                Log.e(TAG, "BleUPTaskSteps: illegal step: " + step);
                break;
        }
    }

    /**
     * Sends the same pair that forms part of the temperature lead-in, as a single press and lift.
     */
    public void bleSetTaskSteps(int step, String task) {

        ArrayList<BleCommand> commands=new ArrayList<>();

        switch (step) {
            case 0:

                commands.add(new BleCommand("AT+PIO50",250));
                commands.add(new BleCommand("AT+PIO51",250));

                bleInstrDoer.bleCommandListApplyStep(commands, bleTaskStepCompleteListener, task,0);

                break;
            case 1:

                bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(true, task);

                break;
            default:
                Log.e(TAG, "BleUPTaskSteps: illegal step: " + step);
                break;
        }
    }



    @Override
    public void BleDOWNTaskSteps(int step, ArrayList<String> result) {
        ArrayList<BleCommand> commands=new ArrayList<>();

        switch (step) {
            case 0:

                commands.add(new BleCommand("AT+PIO20",250));
                commands.add(new BleCommand("AT+PIO21",250));
                bleInstrDoer.bleCommandListApplyStep(commands, bleTaskStepCompleteListener, "OFF",0);

                break;
            case 1:
                if (result == null) {
                    Log.v("QQQ", "TTTT up : null");
                } else {
                    Log.v("QQQ", "TTTT up : " + result.toString());
                }

                bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(true, "OFF");

                break;
            default:
                Log.e(TAG, "BleUPTaskSteps: illegal step: " + step);
                break;
        }
    }

    @Override
    public void BleUPTaskSteps(int step, ArrayList<String> result) {
        ArrayList<BleCommand> commands=new ArrayList<>();

        switch (step) {
            case 0:
                // The second argument varies between 0 and 200 here. Any change must keep the
                // interleaved order of the four commands.
                commands.add(new BleCommand("AT+PIO20",0));
                commands.add(new BleCommand("AT+PIO30",200));
                commands.add(new BleCommand("AT+PIO21",0));
                commands.add(new BleCommand("AT+PIO31",0));
                bleInstrDoer.bleCommandListApplyStep(commands, bleTaskStepCompleteListener, "ON",0);

                break;
            case 1:
                if (result == null) {
                    Log.v("QQQ", "TTTT up : null");
                } else {
                    Log.v("QQQ", "TTTT up : " + result.toString());
                }

                // As in BleDOWNTaskSteps, success is reported whatever the result was.
                bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(true, "ON");

                break;
            default:
                Log.e(TAG, "BleUPTaskSteps: illegal step: " + step);
                break;
        }
    }




    @Override
    public void bleInsideTempCheckSteps(int step, ArrayList<String> result){

        ArrayList<BleCommand> commands=new ArrayList<>();

        switch (step) {
            case 0:
                commands.add(new BleCommand("AT+TEMP?",100));
                bleInstrDoer.bleCommandListApplyStep(commands, bleTaskStepCompleteListener, "Task_InsideTempCheck",0);
                break;
            case 1:
                if (result == null) {
                    // With no result, the user sees a toast and no completion callback is made, so
                    // listeners waiting on this task get nothing.
                    Toast.makeText(mContext, "Failed to perform command.", Toast.LENGTH_SHORT).show();
                    Log.v("QQQ", "fTemp: no result");
                } else {
                    // The value returned by the extraction is not kept here. Listeners receive the
                    // raw result list instead.
                    BleInstructions.extractInsideTempValue(result.get(0));
                    bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(true, "Task_InsideTempCheck",result);
                }
                break;
            default:
                Log.e(TAG, "bleBattCheckSteps illegal step:" + step);
                break;
        }
    }
}
