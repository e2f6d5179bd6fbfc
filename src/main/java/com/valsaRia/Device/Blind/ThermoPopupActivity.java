package com.valsaRia.Device.Blind;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.valsaRia.R;

/**
 * Popup opened by the thermo (geofence) button of the fireplace screens with
 * startActivityForResult(..., 1). The user picks a thermostat state; the screen gets RESULT_OK
 * with the String extra "thermoStateBtnClickStatus" set to "blue", "orange", "green" or "red".
 * Closing the popup any other way returns RESULT_CANCELED.
 */
public class ThermoPopupActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thermo_popup);
    }

    /**
     * Public with one View parameter, the form android:onClick needs; renaming one breaks any
     * layout button that names it.
     */
    public void thermoBlueOnClick(View view) {
        returnState("blue");
    }

    public void thermoOrangeOnClick(View view) {
        returnState("orange");
    }

    public void thermoGreenOnClick(View view) {
        returnState("green");
    }

    public void thermoRedOnClick(View view) {
        returnState("red");
    }

    private void returnState(String state) {
        Intent data = new Intent();
        data.putExtra("thermoStateBtnClickStatus", state);
        // The extra is set before finish, which delivers it to the opener's onActivityResult.
        setResult(RESULT_OK, data);
        finish();
    }
}
