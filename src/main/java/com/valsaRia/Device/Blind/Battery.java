/*
 * Shows a battery status screen: it reads the integer "Battery" extra from the launching intent
 * and picks a low or good image and message for it.
 */
package com.valsaRia.Device.Blind;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.valsaRia.R;

public class Battery extends Activity {

    private ImageView battery_image;
    private TextView message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery);
        battery_image = findViewById(R.id.battery_image);
        message = findViewById(R.id.batteryMessage);
        // A missing extra yields -99, which falls into the low branch; 74 counts as low and 75 as
        // good.
        int Battery_Value = getIntent().getIntExtra("Battery",-99);
        if (Battery_Value < 75)
            {
                battery_image.setImageResource(R.drawable.battery_low);
                message.setText("A CR2450 coin cell battery is required.");
            }
        else
        {
            battery_image.setImageResource(R.drawable.battery_good);
            message.setText("Battery health is good.");
        }

    }
}
