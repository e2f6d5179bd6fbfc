/*
 * Models a switchable device that the device list draws with its readouts hidden, a power button
 * shown and a red background, and that adds a "toggle" schedule option. A grid click runs a
 * stepped BLE task. onGridClickAsynctask stores the context, instruction doer and listener, then
 * enters onBleTaskStepComplete at step 0, which dispatches to zoneContents_GridClick_TaskSteps.
 * Step 0 queries a pin, step 1 picks a command set from that reply, and step 2 reports success.
 * Each step hands its commands and bleTaskStepCompleteListener to the doer.
 */
package com.valsaRia.Device;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.valsaRia.Device.BleAsyncInterface.BleAsyncTaskCompleteListener;
import com.valsaRia.R;
import com.torvoto.commands.BleCommand;
import com.torvoto.commands.BleInstrDoer;
import com.torvoto.commands.BleInstructions;

import java.util.ArrayList;

public class Toggle extends Device {
    /**
     * getClass() returns the runtime class, so in a ToggleMomentary instance this tag also reads
     * "ToggleMomentary".
     */
    private final String TAG = this.getClass().getSimpleName();

    public static final String TASK_IDX_TOOGLE = "toggle";
    /**
     * These three fields are set only by onGridClickAsynctask, and the step handlers use the
     * listener and doer, so that call must come first.
     */
    public BleAsyncTaskCompleteListener bleAsyncTaskCompleteListener;
    public BleInstrDoer bleInstrDoer;
    public Context mContext;

    public Toggle(Device device) {
        super(device);
    }

    @Override
    public void showInAdapter(Context mContext, View mcontentView) {
        super.showInAdapter(mContext, mcontentView);
        TextView degree = mcontentView.findViewById(R.id.degree);
        degree.setVisibility(View.INVISIBLE);
        TextView value = mcontentView.findViewById(R.id.value);
        // The state text is filled in but then hidden, along with the degree field.
        value.setText(getState());
        value.setVisibility(View.INVISIBLE);

        ImageView powerButton = mcontentView.findViewById(R.id.img_devicelist_powerButton);
        powerButton.setVisibility(View.VISIBLE);
        LinearLayout layout = mcontentView.findViewById(R.id.template);
        // Subclasses that call this first can repaint the background afterwards, as
        // ToggleMomentary does.
        layout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.Red));
    }

    @Override
    public ArrayList<String> getAvailScheduleOptions() {
        ArrayList<String> resultList = super.getAvailScheduleOptions();
        resultList.add(TASK_IDX_TOOGLE);
        return resultList;
    }

    @Override
    public void onGridClickAsynctask(Context mContext, BleInstrDoer bleInstrDoer, BleAsyncTaskCompleteListener asyncTaskCompleteListener) {
        this.mContext = mContext;

        this.bleInstrDoer = bleInstrDoer;
        this.bleAsyncTaskCompleteListener = asyncTaskCompleteListener;
        // Starts the task at step 0 with no response, the only step that
        // zoneContents_GridClick_TaskSteps accepts with a null response.
        onBleTaskStepComplete("Task_ZoneCont_Click", 0, null);
    }

    @Override
    public void onBleTaskStepComplete(String task_idx, int step_number, ArrayList<String> response){
        switch (task_idx){
            case "Task_ZoneCont_Click": zoneContents_GridClick_TaskSteps(step_number, response); break;
            // An unknown task index is reported to the listener as a failure under that same
            // index.
            default: Log.e(TAG, "onBleTaskStepComplete: illegal task index: " + task_idx); bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(false, task_idx);
        }
    }

    private void zoneContents_GridClick_TaskSteps(int step_number, ArrayList<String> response){
        final String task_idx = "Task_ZoneCont_Click";
        // Step 0 may arrive with a null response; for any other step a null response ends the task
        // as failed.
        if(!(step_number == 0 || response != null)){
            Log.e(TAG, "zoneContents_GridClick_TaskSteps: previous_result is null. step: " + step_number);
            bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(false, task_idx);
            return;
        }
        ArrayList<BleCommand> commands = new ArrayList<>();
        switch(step_number){
            case 0:
                // Query the current state of the power pin
                commands.add(new BleCommand(BleInstructions.HZN.PIOB_QUERY, 100L));
                this.bleInstrDoer.bleCommandListApplyStep(commands, bleTaskStepCompleteListener, task_idx, 0);
                break;
            case 1:
                // matches needs the whole string to fit, so a reply with trailing text, such as
                // "OK+PIOB:0 ", falls through to the error branch. A 0 reply sends POWER_BUTTON_UP
                // plus the two keep-setting commands ending in 1, and a 1 reply sends
                // POWER_BUTTON_DOWN plus those ending in 0.
                if(response.get(0).matches("OK\\+PIOB:0")){
                    commands.add(new BleCommand(BleInstructions.HZN.POWER_BUTTON_UP, 500L));
                    commands.add(new BleCommand(BleInstructions.HZN.BLE_KEEP_SETTING_AFTC_1, 100L));
                    commands.add(new BleCommand(BleInstructions.HZN.BLE_KEEP_SETTING_BEFC_1, 100L));
                }else if(response.get(0).matches("OK\\+PIOB:1")){
                    commands.add(new BleCommand(BleInstructions.HZN.POWER_BUTTON_DOWN, 500L));
                    commands.add(new BleCommand(BleInstructions.HZN.BLE_KEEP_SETTING_AFTC_0, 100L));
                    commands.add(new BleCommand(BleInstructions.HZN.BLE_KEEP_SETTING_BEFC_0, 100L));
                }else{
                    Log.e(TAG, "zoneContents_GridClick_TaskSteps: wrong pingback. step1:"+response.get(0));
                    bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(false, task_idx);
                    return;
                }
                // Reached only when one of the two patterns matched, because the mismatch branch
                // returns before any command is sent.
                this.bleInstrDoer.bleCommandListApplyStep(commands, bleTaskStepCompleteListener, task_idx, 1);
                break;
            case 2:
                // On success the battery level is set to 100 before the listener is told the task
                // completed.
                setBattery_level(100);
                bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(true, task_idx);
                break;
            default:
                Log.e(TAG, "zoneContents_GridClick_TaskSteps: illegal step:" + step_number);
        }
    }
}
