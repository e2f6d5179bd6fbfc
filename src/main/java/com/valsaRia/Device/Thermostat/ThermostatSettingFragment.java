/*
 * newInstance puts the title, the preset JSON and the unit into the fragment arguments, and keeps
 * the model in a plain field. onCreateView parses the JSON into config, binds the five preset
 * fields and shows the presets. Changing the unit radio button first reads the fields, then
 * converts config and shows the fields again. Save reads the fields into config and sends config
 * back as JSON to the hosting activity. It also reports the unit, but only when it differs from
 * the unit passed in. The activity must implement ThermoSetDialogListener, because Save casts
 * getActivity() to it.
 */
package com.valsaRia.Device.Thermostat;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.valsaRia.Device.Thermostat.ThermostatModel.ThermostatModel;
import com.valsaRia.R;

/**
 * Dialog for the thermostat's settings: the display unit (°C/°F) and the presets' set
 * temperatures. Save hands the presets back as JSON and, when it changed, the unit.
 */
public class ThermostatSettingFragment extends DialogFragment {

    /**
     * Save casts the hosting activity to this interface, so any activity that shows this dialog
     * must implement it.
     */
    public interface ThermoSetDialogListener {
        void onSettingDialogUpdate(String data_json_str);

        void onDegreeUnitUpdate(int selected);
    }

    private static final String ARG_TITLE = "title";
    private static final String ARG_JSON = "custom_modes";
    private static final String ARG_UNIT = "unit";
    /** Preset names shown, in order, with their EditText ids. */
    private static final String[] PRESETS = {"thermo_favrourite_heat", "thermo_eco_heat", "thermo_eco_cool",
            "thermo_icecream", "thermo_hotdog"};
    /**
     * This array runs in parallel with PRESETS: the same index gives a preset name and its
     * EditText id, so both arrays must keep the same length and order.
     */
    private static final int[] PRESET_IDS = {R.id.thermo_set_et_favourite, R.id.thermo_set_et_eco_heat,
            R.id.thermo_set_et_eco_cool, R.id.thermo_set_et_icecream, R.id.thermo_set_et_hotdog};

    private ThermostatModel thermostatModel;
    private ThermoConfigurationGson config;
    /**
     * This is the unit given at creation: 0 is Fahrenheit and any other value is Celsius, matching
     * the radio mapping below. Save compares the chosen unit against it.
     */
    private int unit;
    private final EditText[] fields = new EditText[PRESETS.length];

    public ThermostatSettingFragment() {
    }

    public static ThermostatSettingFragment newInstance(String title, String customModesJson, int unit, ThermostatModel model) {
        ThermostatSettingFragment fragment = new ThermostatSettingFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_JSON, customModesJson);
        args.putInt(ARG_UNIT, unit);
        fragment.setArguments(args);
        // The model is set on the instance directly, not put in the arguments Bundle.
        fragment.thermostatModel = model;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_thermostat_setting, container, false);
        ((TextView) view.findViewById(R.id.thermo_set_title)).setText(getArguments().getString(ARG_TITLE));
        // config is the single object that the unit change and readPresets change in place, and
        // that Save serialises.
        config = new Gson().fromJson(getArguments().getString(ARG_JSON), ThermoConfigurationGson.class);
        unit = getArguments().getInt(ARG_UNIT);
        // The fields must be bound before showPresets, because showPresets writes into them.
        for (int i = 0; i < PRESETS.length; i++) {
            fields[i] = view.findViewById(PRESET_IDS[i]);
        }
        showPresets();

        RadioGroup rgUnit = view.findViewById(R.id.thermo_set_rg_unit);
        // A unit of 0 checks Fahrenheit. Any other value, for example 1, checks Celsius.
        rgUnit.check(unit == 0 ? R.id.thermo_set_rb_fah : R.id.thermo_set_rb_cel);
        rgUnit.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The typed values are read into config first, so that edits not yet saved survive
                // the conversion and are not lost when showPresets overwrites the fields.
                readPresets();
                int newUnit = checkedId == R.id.thermo_set_rb_fah ? 0 : 1;
                // The presets follow the unit, as the activity does when it first picks one.
                config.updateCustomConfigBasedOnDegree(thermostatModel, newUnit);
                showPresets();
            }
        });

        view.findViewById(R.id.thermo_set_btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                readPresets();
                RadioGroup group = getView().findViewById(R.id.thermo_set_rg_unit);
                // The unit is taken from the radio group's current state, so it is correct even if
                // the user never changed it.
                int newUnit = group.getCheckedRadioButtonId() == R.id.thermo_set_rb_fah ? 0 : 1;
                ThermoSetDialogListener listener = (ThermoSetDialogListener) getActivity();
                // The presets JSON is sent on every Save, even when no field changed.
                listener.onSettingDialogUpdate(new Gson().toJson(config));
                if (newUnit != unit) {
                    listener.onDegreeUnitUpdate(newUnit);
                }
                dismiss();
            }
        });
        view.findViewById(R.id.thermo_set_btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    private void showPresets() {
        for (int i = 0; i < PRESETS.length; i++) {
            // Each field shows the setting_temp of its preset, looked up by the name at the same
            // index.
            fields[i].setText(String.valueOf(config.getCustomMode(PRESETS[i], 0).getSetting_temp()));
        }
    }

    /** Takes the typed temperatures; the favourite one goes to all three favourites. */
    private void readPresets() {
        for (int i = 0; i < PRESETS.length; i++) {
            // An empty field is skipped, so config keeps the old value for that preset. Any other
            // text must be an integer, because Integer.parseInt throws NumberFormatException on
            // anything else.
            String text = fields[i].getText().toString().trim();
            if (text.isEmpty()) {
                continue;
            }
            int temp = Integer.parseInt(text);
            config.getCustomMode(PRESETS[i], 0).setSetting_temp(temp);
            // Index 0 is thermo_favrourite_heat, the first entry of PRESETS.
            if (i == 0) {
                config.getCustomMode("thermo_favrourite_cool", 0).setSetting_temp(temp);
                config.getCustomMode("thermo_favourite_auto", 0).setSetting_temp(temp);
            }
        }
    }
}
