/*
 * Screen for one momentary-toggle device that sends a press sequence over BLE when its button is
 * tapped. onCreate rebuilds the ToggleMomentary and Zone from the intent extras, and the busy
 * state is cleared once GATT services are discovered. A tap made while connected and not busy
 * shows the spinner and a white icon, then runs four instructions in the background. onPostExecute
 * restores the blue icon and clears the busy state.
 */
package com.valsaRia.Device;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.valsaRia.R;
import com.valsaRia.Zone;
import com.torvoto.commands.BleInstructions;

public class ToggleMomentaryActivity extends DeviceBaseBleActivity {
    private final String TAG = this.getClass().getSimpleName();
    private ToggleMomentary target_toggleMomentary;
    Zone zone;

    ImageButton bToggleMomentary;
    ProgressBar pbToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_toggle_momentary);

        bToggleMomentary = findViewById(R.id.img_ToggleMomentary_button);
        pbToggle = findViewById(R.id.pb_ToggleMomentary);
        pbToggle.getIndeterminateDrawable().setColorFilter(Color.argb(255, 28, 168, 255), PorterDuff.Mode.SRC_IN);
        Device selectedTarget = (Device) getIntent().getSerializableExtra("Device");
        // The intent carries a plain Device, so it is wrapped in a new ToggleMomentary here.
        this.target_toggleMomentary = new ToggleMomentary(selectedTarget);
        zone = (Zone) getIntent().getSerializableExtra("Zone");
    }

    @Override
    public void onBleGattServiceDiscovered(){
        super.onBleGattServiceDiscovered();
        onConnected();
    }

    public void onClickToggleButton(View view){
        // mIsProcessing blocks a second tap from starting another sequence until onPostExecute
        // clears it.
        if (!getmIsConnected() || mIsProcessing) {return;}
        onConnecting(pbToggle);
        bToggleMomentary.setImageDrawable(getResources().getDrawable(R.drawable.dl_power_button_white));
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // Each instruction waits for its expected reply pattern, pauses 20 ms, then
                    // clears the stored response so the next check does not see the old reply. The
                    // keep-setting commands go before the press here.
                    bleInstrDoer.instructionSendWaitCheck(BleInstructions.HZN.BLE_KEEP_SETTING_AFTC_1, "OK\\+Set:3FF");
                    Thread.sleep(20);
                    resetBleResponse();

                    bleInstrDoer.instructionSendWaitCheck(BleInstructions.HZN.BLE_KEEP_SETTING_BEFC_1, "OK\\+Set:3FF");
                    Thread.sleep(20);
                    resetBleResponse();

                    bleInstrDoer.instructionSendWaitCheck(BleInstructions.HZN.POWER_BUTTON_DOWN, "OK\\+PIOB:0");
                    Thread.sleep(20);
                    resetBleResponse();

                    bleInstrDoer.instructionSendWaitCheck(BleInstructions.HZN.POWER_BUTTON_UP, "OK\\+PIOB:1");
                    Thread.sleep(20);
                    resetBleResponse();

                } catch (Exception e) {
                    // If any call throws, the remaining instructions are skipped and the exception
                    // is only printed.
                    e.printStackTrace();
                }
                return null;}

            // Runs on the main thread whether or not the sequence succeeded, so the icon and busy
            // flag are always restored.
            @Override
            protected void onPostExecute(Void n) {
                bToggleMomentary.setImageDrawable(getResources().getDrawable(R.drawable.dl_power_button_blue));
                onConnected();}
        };
        asyncTask.execute();
    }

    private void onConnecting(ProgressBar progressBar){
        mIsProcessing = true;
        progressBar.setVisibility(View.VISIBLE);
    }

    private void onConnected(){
        mIsProcessing=false;
        pbToggle.setVisibility(View.INVISIBLE);
    }
}
