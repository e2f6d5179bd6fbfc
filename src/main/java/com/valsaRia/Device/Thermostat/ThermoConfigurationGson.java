/*
 * Keeps a thermostat's preset configuration: the name of the selected mode, an nfc flag and eight
 * presets, each with a mode code, temperature, unit and fan mode. setCustom_modes and
 * getCustomMode turn a generic name such as thermo_eco plus a temp_mode code into one preset name;
 * the first stores it and the second returns the matching preset. updateCustomConfigBasedOnDegree
 * rewrites preset temperatures when the unit changes. checkIfStateMatch compares the selected
 * preset with a live ThermostatOption. The two-argument constructor leaves the presets null, so
 * lookups throw NullPointerException until init runs.
 */
package com.valsaRia.Device.Thermostat;

import android.util.Log;

import com.valsaRia.Device.Thermostat.ThermostatModel.ThermostatModel;

public class ThermoConfigurationGson {
    /**
     * transient keeps the log tag out of the serialized form.
     */
    private transient  String TAG = getClass().getSimpleName();

    private String current_mode;
    private boolean nfc;
    private CustomMode custom_modes[];

    public ThermoConfigurationGson(ThermostatModel thermostatModel) {
        init(thermostatModel);
    }

    public ThermoConfigurationGson(String current_mode, boolean nfc) {
        this.current_mode = current_mode;
        this.nfc = nfc;
    }

    /**
     * Resets everything. current_mode becomes the generic thermo_eco, which names no preset, so
     * getCurrentCustomMode returns null until setCustom_modes picks a specific one.
     */
    public void init(ThermostatModel thermostatModel) {

        this.current_mode = "thermo_eco";
        this.nfc = false;

        this.custom_modes = initCustomModes(thermostatModel);
    }

    // temp_mode: 2 heat, 3 cool, 4 auto; degree_measure 1 is Celsius; fan_mode 1 for the eco modes
    private CustomMode[] initCustomModes(ThermostatModel thermostatModel) {
        // Positions matter, because checkIfStateMatch reads indexes 0, 1, 4, 5 and 6 directly.
        // Names are matched exactly: the heat and cool favourites are stored as
        // thermo_favrourite_*, while the auto one is thermo_favourite_auto.
        CustomMode customModes[] = new CustomMode[8];

        // All presets start in Celsius (degree_measure 1), which is what
        // updateCustomConfigBasedOnDegree compares against on its first call.
        customModes[0] = new CustomMode("thermo_icecream",3, thermostatModel.getCel_min(), 1, 0);
        customModes[1] = new CustomMode("thermo_hotdog",2, thermostatModel.getCel_max(), 1, 0);
        customModes[2] = new CustomMode("thermo_favrourite_heat",2, 20, 1, 0);
        customModes[3] = new CustomMode("thermo_favrourite_cool",3, 20, 1, 0);
        customModes[4] = new CustomMode("thermo_favourite_auto",4, 20, 1, 0);
        customModes[5] = new CustomMode("thermo_eco_heat",2, 18, 1, 1);
        customModes[6] = new CustomMode("thermo_eco_cool",3, 24, 1, 1);
        customModes[7] = new CustomMode("thermo_eco_auto",4, 20, 1, 1);

        return customModes;
    }

    /**
     * Converts presets only when their unit differs from degreeMeasure, so calling it again with
     * the same unit changes nothing. Ice cream and hot dog reset to the model limits, and eco
     * resets to the fixed defaults.
     */
    public void updateCustomConfigBasedOnDegree(ThermostatModel thermostatModel, int degreeMeasure) {

        // temp_mode 0 has no effect here, because these names are already specific. A null result,
        // if the preset were absent, would throw on the next line.
        CustomMode customMode = getCustomMode("thermo_icecream", 0);
        if (customMode.getDegree_measure() != degreeMeasure) {
            if (degreeMeasure == 1) {
                customMode.setSetting_temp(thermostatModel.getCel_min());
            } else {
                customMode.setSetting_temp(thermostatModel.getFah_min());
            }
            customMode.setDegree_measure(degreeMeasure);
        }

        customMode = getCustomMode("thermo_hotdog", 0);
        if (customMode.getDegree_measure() != degreeMeasure) {
            if (degreeMeasure == 1) {
                customMode.setSetting_temp(thermostatModel.getCel_max());
            } else {
                customMode.setSetting_temp(thermostatModel.getFah_max());
            }
            customMode.setDegree_measure(degreeMeasure);
        }

        customMode = getCustomMode("thermo_eco_heat", 0);
        if (customMode.getDegree_measure() != degreeMeasure) {
            if (degreeMeasure == 1) {
                customMode.setSetting_temp(18);
            } else {
                // degreeCtoF truncates, so eco heat becomes 64 (from 64.4), eco cool 75 (from
                // 75.2) and eco auto 68.
                customMode.setSetting_temp(degreeCtoF(18));
            }
            customMode.setDegree_measure(degreeMeasure);
        }

        customMode = getCustomMode("thermo_eco_cool", 0);
        if (customMode.getDegree_measure() != degreeMeasure) {
            if (degreeMeasure == 1) {
                customMode.setSetting_temp(24);
            } else {
                customMode.setSetting_temp(degreeCtoF(24));
            }
            customMode.setDegree_measure(degreeMeasure);
        }

        customMode = getCustomMode("thermo_eco_auto", 0);
        if (customMode.getDegree_measure() != degreeMeasure) {
            if (degreeMeasure == 1) {
                customMode.setSetting_temp(20);
            } else {
                customMode.setSetting_temp(degreeCtoF(20));
            }
            customMode.setDegree_measure(degreeMeasure);
        }

        // Only the heat favourite's unit is checked. Its converted temperature is copied to the
        // cool and auto favourites, so all three end up equal even if they differed before.
        customMode = getCustomMode("thermo_favrourite_heat", 0);
        if (customMode.getDegree_measure() != degreeMeasure) {

            CustomMode customModeCool, customModeAuto;
            customModeCool = getCustomMode("thermo_favrourite_cool", 0);
            customModeAuto = getCustomMode("thermo_favourite_auto", 0);

            if (degreeMeasure == 1) {
                // Unlike the other presets, this converts the current value, and truncation in
                // each direction can move it: 21 C becomes 69 F, and 69 F converts back to 20 C.
                int temp = degreeFtoC(customMode.getSetting_temp());
                customMode.setSetting_temp(temp);
                customModeCool.setSetting_temp(temp);
                customModeAuto.setSetting_temp(temp);
            } else {
                int temp = degreeCtoF(customMode.getSetting_temp());
                customMode.setSetting_temp(temp);
                customModeCool.setSetting_temp(temp);
                customModeAuto.setSetting_temp(temp);
            }

            customMode.setDegree_measure(degreeMeasure);
            customModeCool.setDegree_measure(degreeMeasure);
            customModeAuto.setDegree_measure(degreeMeasure);
        }
     }

    /**
     * Stores the resolved name without checking that a preset exists. thermo_eco with temp_mode 3
     * becomes thermo_eco_cool, and 0 or 4 becomes thermo_eco_auto with a logged error. The
     * favourite name maps the same way, with 0 or 4 giving thermo_favourite_auto. Any other
     * temp_mode, such as 1, leaves the generic name in place, and other names are stored
     * unchanged.
     */
    public void setCustom_modes(String mode_symb, int temp_mode){

        if(mode_symb.equals("thermo_eco")) {
            if (temp_mode == 0) {
                Log.e(TAG, "getCustomMode: No setting for off");
                mode_symb = "thermo_eco_auto";
            } else if (temp_mode == 2)
                mode_symb = "thermo_eco_heat";
            else if (temp_mode == 3)
                mode_symb = "thermo_eco_cool";
            else if (temp_mode == 4) {
                Log.e(TAG, "getCustomMode: No setting for auto ");
                mode_symb = "thermo_eco_auto";

            }
        }
        if(mode_symb.equals("thermo_favourite")){
            if (temp_mode == 0) {
                mode_symb = "thermo_favourite_auto";
            } else if (temp_mode == 2)
                mode_symb = "thermo_favrourite_heat";
            else if (temp_mode == 3)
                mode_symb = "thermo_favrourite_cool";
            else if (temp_mode == 4)
                mode_symb = "thermo_favourite_auto";
        }

        this.current_mode = mode_symb;
    }

    /**
     * Searches by exact name and returns the stored instance, so changes made through its setters
     * alter this configuration. Returns null when current_mode names no preset.
     */
    public CustomMode getCurrentCustomMode() {
        for (CustomMode customMode : this.custom_modes) {
            if (customMode.mode_symb.equals(this.current_mode)) {
                return customMode;
            }
        }

        Log.e(TAG, "getCustomMode: Can not find selected mode: " + this.current_mode);

        return null;
    }

    /**
     * Applies the same name resolution as setCustom_modes but leaves current_mode untouched. For
     * example, (thermo_favourite, 2) returns the thermo_favrourite_heat preset.
     */
    public CustomMode getCustomMode(String mode_symb, int temp_mode){

        if(mode_symb.equals("thermo_eco")) {
            if (temp_mode == 0) {
                Log.e(TAG, "getCustomMode: No setting for off");
                mode_symb = "thermo_eco_auto";
            } else if (temp_mode == 2)
                mode_symb = "thermo_eco_heat";
            else if (temp_mode == 3)
                mode_symb = "thermo_eco_cool";
            else if (temp_mode == 4) {
                Log.e(TAG, "getCustomMode: No setting for auto ");
                mode_symb = "thermo_eco_auto";

            }
        }
        if(mode_symb.equals("thermo_favourite")){
            if (temp_mode == 0) {
                mode_symb = "thermo_favourite_auto";
            } else if (temp_mode == 2)
                mode_symb = "thermo_favrourite_heat";
            else if (temp_mode == 3)
                mode_symb = "thermo_favrourite_cool";
            else if (temp_mode == 4)
                mode_symb = "thermo_favourite_auto";
        }

        for (CustomMode customMode : this.custom_modes) {
            if (customMode.mode_symb.equals(mode_symb)) {
                return customMode;
            }
        }

        Log.e(TAG, "getCustomMode: Can not find selected mode: " + mode_symb);

        return null;
    }

    /**
     * Returns true only when the device's state agrees with the selected preset. current_mode must
     * not be null, because switching on a null String throws NullPointerException.
     */
    public boolean checkIfStateMatch(ThermostatOption currentThermoOpt) {
        boolean bothStateTheSame = true;

        // an empty current_mode is the default configuration, which never matches
        switch (this.current_mode) {
            case "":
                Log.e(TAG, "checkIfStateMatch: current config is default one ");
                bothStateTheSame = false;
                break;
            case "thermo_icecream":
                if (!(currentThermoOpt.getTemp_mode() == 3 &&
                        currentThermoOpt.getSet_temp_manual() == this.custom_modes[0].getSetting_temp())) {
                    bothStateTheSame = false;
                }
                break;
            case "thermo_hotdog":
                if (!(currentThermoOpt.getTemp_mode() == 2 &&
                        currentThermoOpt.getSet_temp_manual() == this.custom_modes[1].getSetting_temp())) {
                    bothStateTheSame = false;
                }
                break;
            case "thermo_favrourite_heat":
            case "thermo_favrourite_cool":
            // For all three favourites only the temperature is compared, against the auto
            // favourite at index 4. The device's temp_mode is ignored.
            case "thermo_favourite_auto":
                if (!(currentThermoOpt.getSet_temp_manual() == this.custom_modes[4].getSetting_temp())) {
                    bothStateTheSame = false;
                }
                break;
            case "thermo_eco_heat":
                if (!(currentThermoOpt.getTemp_mode() == 2 &&
                        currentThermoOpt.getSet_temp_manual() == this.custom_modes[5].getSetting_temp())) {
                    bothStateTheSame = false;
                }
                break;
            case "thermo_eco_cool":
                if (!(currentThermoOpt.getTemp_mode() == 3 &&
                        currentThermoOpt.getSet_temp_manual() == this.custom_modes[6].getSetting_temp())) {
                    bothStateTheSame = false;
                }
                break;
            // This branch catches thermo_eco_auto and the generic thermo_eco left by init, so both
            // always report a mismatch.
            default:
                Log.e(TAG, "checkIfStateMatch: unexpeceted config current configuration: " + this.current_mode);
                bothStateTheSame = false;

        }

        return bothStateTheSame;
    }

    // required operations for degree conversion
    private int degreeCtoF(int cel) {
        // The cast truncates toward zero: 20 gives 68, and 37 gives 98 (from 98.6).
        return (int) (cel * 9F / 5F + 32F);
    }

    private int degreeFtoC(int fah) {
        // Also truncates toward zero: 68 gives 20, and 0 gives -17 (from -17.8).
        return (int) ((fah - 32F) * 5F / 9F);
    }

    // internal static class containing the custom configuration for different mode
    public static class CustomMode {
        private String mode_symb;
        private int temp_mode;
        private int setting_temp;
        private int degree_measure; // 1 for Celsius, otherwise Fahrenheit
        private int fan_mode;

        public CustomMode(String mode_symb, int temp_mode, int setting_temp, int degree_measure, int fan_mode) {
            this.mode_symb = mode_symb;
            this.temp_mode = temp_mode;
            this.setting_temp = setting_temp;
            this.degree_measure = degree_measure;
            this.fan_mode = fan_mode;
        }

        public int getTemp_mode() {
            return temp_mode;
        }

        public void setTemp_mode(int temp_mode) {
            this.temp_mode = temp_mode;
        }

        public int getSetting_temp() {
            return setting_temp;
        }

        public void setSetting_temp(int setting_temp) {
            this.setting_temp = setting_temp;
        }

        public int getFan_mode() {
            return fan_mode;
        }

        public void setFan_mode(int fan_mode) {
            this.fan_mode = fan_mode;
        }

        public int getDegree_measure() {
            return degree_measure;
        }

        public void setDegree_measure(int degree_measure) {
            this.degree_measure = degree_measure;
        }
    }
}
