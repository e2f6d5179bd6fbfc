/*
 * Specialises Toggle for a momentary switch: it keeps the parent's list layout but paints the
 * background green, opens ToggleMomentaryActivity on selection, and replaces the grid-click task.
 * The inherited onGridClickAsynctask still stores the doer and listener and enters step 0, which
 * here sends a press and release with no state query.
 */
package com.valsaRia.Device;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.valsaRia.R;
import com.valsaRia.Zone;
import com.valsaRia.ZoneContentsActivity;
import com.torvoto.commands.BleCommand;
import com.torvoto.commands.BleInstructions;

import java.util.ArrayList;

/**
 * The device ToggleMomentary has one power switch and the status is unknown.
 * For displaying, only the power button is shown on the grid view.
 */

public class ToggleMomentary extends Toggle {
    private final String TAG = this.getClass().getSimpleName();
    public ToggleMomentary(Device device) {
        super(device);
    }

    @Override
    public void showInAdapter(Context mContext, View mcontentView) {
        // The parent paints the background red, so calling it first lets the green colour below
        // win.
        super.showInAdapter(mContext, mcontentView);

        LinearLayout layout=mcontentView.findViewById(R.id.template);
        layout.setBackgroundColor(mContext.getResources().getColor(R.color.HZN_Z_Green));
    }

    @Override
    public void toDeviceActivity(Context mContext, ZoneContentsActivity activity, Zone zone) {
        Intent mIntent = new Intent(mContext, ToggleMomentaryActivity.class);
        // ToggleMomentaryActivity reads these extras back under the same keys. A plain Device copy
        // is sent rather than this subclass, and the activity wraps it in a new ToggleMomentary.
        mIntent.putExtra("Device", new Device(this));
        mIntent.putExtra("Zone", zone);
        activity.startActivity(mIntent);
    }

    @Override
    public void onBleTaskStepComplete(String task_idx, int step_number, ArrayList<String> response){
        switch(task_idx){
            case "Task_ZoneCont_Click": zoneContentsGridClickTask(step_number, response); break;
            default: Log.e(TAG, "onBleTaskStepComplete: illegal step: " + step_number);
                // Any other task index is reported as a failure under the grid-click index, not
                // the index received.
                bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(false, "Task_ZoneCont_Click");
        }
    }

    private void zoneContentsGridClickTask(int step_number, ArrayList<String> responses){
        final String task_idx = "Task_ZoneCont_Click";
        ArrayList<BleCommand> commandList = new ArrayList<BleCommand>();
        switch(step_number){
            case 0:
                // Down then up in one command list gives a single press; unlike Toggle, no
                // keep-setting commands are sent here.
                commandList.add(new BleCommand(BleInstructions.HZN.POWER_BUTTON_DOWN, 500L));
                commandList.add(new BleCommand(BleInstructions.HZN.POWER_BUTTON_UP, 20L));
                bleInstrDoer.bleCommandListApplyStep(commandList, bleTaskStepCompleteListener, task_idx, 0);
                break;
            case 1:
                // The response content is not inspected: any non-null list counts as success.
                if(responses == null){
                    Log.e(TAG, "zoneContentsGridClickTask: previous result is null");
                    bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(false, task_idx);
                    break;
                }else{
                    bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(true, task_idx);
                }
                break;
            default:
                Log.e(TAG, "zoneContentsGridClickTask: illegal step: " + step_number);
                bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(false, task_idx);
        }
    }
}
