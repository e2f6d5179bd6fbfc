package com.valsaRia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.torvoto.db.DeviceDB;
import com.torvoto.db.RecordDB;
import com.valsaRia.Device.Device;
import com.valsaRia.Kotlin.TapNGoActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The screen TapNGoActivity opens for a device it found near the phone (extras "Zone",
 * "DeviceName", "DeviceAddress" and "Regex", the model pattern the name matched): it shows the
 * name, takes a description and the model (preselected from the pattern where one series fits it)
 * and stores the device under the zone, numbered by RecordDB's device counter. A subclass sets its
 * own layout (onCreateHelper, holding the views looked up here) and model picker (setModelList).
 */
public class BleTapAddDevice extends AppCompatActivity {

    protected final String TAG = getClass().getSimpleName();

    protected Zone zone;
    protected String deviceName;
    protected String deviceAddress;
    protected String regex;
    protected String[] modelChoices = new String[0];
    protected TextView mDeviceModel;
    protected EditText mDescription;

    /** The series that are driven as "valsaRia Series" devices over the cloud. */
    public static List<String> getStarTrekModels() {
        List<String> models = new ArrayList<>();
        // Each prefix gets the suffix " Series", e.g. a prefix P gives "P Series".
        for (String prefix : Device.getStarTrackModels()) {
            models.add(prefix + " Series");
        }
        return models;
    }

    /** WB2-I modules fitted in place of a Firebug (FBM) receiver; they get the special add screen. */
    public static boolean isConvertingFBMtoWB2I(String deviceName) {
        // A null name gives false.
        return deviceName != null && deviceName.matches(TapNGoActivity.Companion.getWB2_I_FORMAT());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the layout first; every layout must have deviceNameText, deviceModel,
        // deviceDescription and addDeviceButton, which are looked up below.
        onCreateHelper();

        Intent intent = getIntent();
        zone = (Zone) intent.getSerializableExtra("Zone");
        deviceName = intent.getStringExtra("DeviceName");
        // A missing name becomes empty, so the views and the description fallback never see null.
        if (deviceName == null) {
            deviceName = "";
        }
        deviceAddress = intent.getStringExtra("DeviceAddress");
        regex = intent.getStringExtra("Regex");

        ((TextView) findViewById(R.id.deviceNameText)).setText(deviceName);
        mDeviceModel = findViewById(R.id.deviceModel);
        mDescription = findViewById(R.id.deviceDescription);
        mDescription.setText(deviceName);

        // Must run before the preselection below: modelChoices is empty until it does.
        setModelList();
        String detected = regex == null ? null : Device.modelNameMap.get(regex);
        // A detected model outside this screen's list is not preselected; the field then keeps the
        // layout's text.
        if (detected != null && Arrays.asList(modelChoices).contains(detected)) {
            mDeviceModel.setText(detected);
        }
        findViewById(R.id.addDeviceButton).setOnClickListener(v -> addDevice());
    }

    protected void onCreateHelper() {
        setContentView(R.layout.activity_ble_tap_add_device);
    }

    /** Every series the app knows; tapping the model opens the list. */
    protected void setModelList() {
        modelChoices = Device.getModelList().toArray(new String[0]);
        mDeviceModel.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle(R.string.add_device_choose_model)
                .setItems(modelChoices, (dialog, which) -> mDeviceModel.setText(modelChoices[which]))
                .show());
    }

    /** Stores the device with the chosen model and goes back to the zone's devices. */
    protected void addDevice() {
        String model = mDeviceModel.getText().toString();
        String description = mDescription.getText().toString().trim();
        // A blank description falls back to the device name.
        if (description.isEmpty()) {
            description = deviceName;
        }
        // When storing fails the screen stays open.
        if (saveDevice(this, zone, deviceName, deviceAddress, model, description) > -1) {
            Intent intent = new Intent(this, ZoneContentsActivity.class);
            intent.putExtra("Zone", zone);
            // Closes the screens above the zone's screen when it is already in the stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    /** @return the new row's id, or -1 when it could not be stored. */
    static long saveDevice(Context context, Zone zone, String name, String address, String model, String description) {
        RecordDB recordDB = new RecordDB(context);
        DeviceDB deviceDB = new DeviceDB(context);
        recordDB.open();
        deviceDB.open();
        // The number is the counter plus one (counter 7 gives device 8); the counter is only
        // advanced when the row was created.
        int number = recordDB.getDeviceNumber() + 1;
        long id = deviceDB.createDevice(context.getApplicationContext(), number, zone.getZoneID(), "default_make",
                name, Device.decideTypeByName(name), model, "Off", address, "default_password", 0,
                description, "default_make", "Channel 1", 0, "Channel 2", 0,
                "Channel 3", 0, "Channel 4", 0, "Channel 5", 0, false);
        if (id > -1) {
            recordDB.updateDevice(number);
        }
        deviceDB.close();
        recordDB.close();
        return id;
    }
}
