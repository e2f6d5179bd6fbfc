package com.valsaRia.Device.Thermostat;

import android.util.Log;

import com.google.gson.Gson;
import com.valsaRia.Device.Thermostat.ThermostatModel.ThermostatModel;
import com.valsaRia.Device.Thermostat.ThermostatModel.ThermostatSMT770;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.Locale;

/**
 * The last known state and the settings of one thermostat (a row of the thermostat_option table):
 * mode (0 off, 2 heat, 3 cool, 4 auto), fan (0 auto, 1 on), the room temperature last read, the
 * set point, the display unit (-1 not chosen yet, 0 °F, 1 °C), the chosen custom mode and the
 * custom mode presets (ThermoConfigurationGson, stored as JSON).
 * <p>
 * The device's single set point is set_temp_manual; setSet_temp also keeps it as the heat or cool
 * set point when the thermostat is in that mode.
 */
public class ThermostatOption implements Serializable {

    private static final String TAG = "ThermostatOption";

    private int thermostat_id;
    private String name;
    private int temp_mode;
    private int fan_mode;
    private float last_temp;
    private float set_temp_heat;
    private float set_temp_cool;
    private int unit;
    private float set_temp_manual;
    private String custom_mode;
    private String custom_modes_set_json;

    private boolean isHeating;
    private boolean isCooling;

    /** Register layout and raw-value conversions of the thermostat (the SMT-770). */
    private final ThermostatModel model = new ThermostatSMT770();
    /** The presets parsed from custom_modes_set_json, kept so that changes to them are saved. */
    private transient ThermoConfigurationGson custom_modes_set;

    public ThermostatOption(int thermostat_id, String name, int temp_mode, int fan_mode, float last_temp,
                            float set_temp_heat, float set_temp_cool, int unit, float set_temp_manual,
                            String custom_mode, String custom_modes_set_json) {
        this.thermostat_id = thermostat_id;
        this.name = name;
        this.temp_mode = temp_mode;
        this.fan_mode = fan_mode;
        this.last_temp = last_temp;
        this.set_temp_heat = set_temp_heat;
        this.set_temp_cool = set_temp_cool;
        this.unit = unit;
        this.set_temp_manual = set_temp_manual;
        this.custom_mode = custom_mode;
        this.custom_modes_set_json = custom_modes_set_json;
    }

    public int getThermostat_id() {
        return thermostat_id;
    }

    public String getName() {
        return name;
    }

    public int getTemp_mode() {
        return temp_mode;
    }

    public void setTemp_mode(int temp_mode) {
        this.temp_mode = temp_mode;
    }

    public boolean isTempModeOff() {
        return temp_mode == 0;
    }

    public int getFan_mode() {
        return fan_mode;
    }

    public void setFan_mode(int fan_mode) {
        this.fan_mode = fan_mode;
    }

    public boolean isFanModeAuto() {
        return fan_mode == 0;
    }

    public float getLast_temp() {
        return last_temp;
    }

    public void setLast_temp(float last_temp) {
        this.last_temp = last_temp;
    }

    public float getSet_temp_heat() {
        return set_temp_heat;
    }

    public float getSet_temp_cool() {
        return set_temp_cool;
    }

    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    public boolean isUnitCelsius() {
        return unit == 1;
    }

    public boolean isUnitFahrenheit() {
        return unit == 0;
    }

    public float getSet_temp_manual() {
        return set_temp_manual;
    }

    public void setSet_temp_manual(float set_temp_manual) {
        this.set_temp_manual = set_temp_manual;
    }

    /** Sets the set point; in heat or cool mode it is also kept as that mode's set point. */
    public void setSet_temp(float temp) {
        // Off or auto mode changes only the manual set point.
        set_temp_manual = temp;
        if (temp_mode == 2) {
            set_temp_heat = temp;
        } else if (temp_mode == 3) {
            set_temp_cool = temp;
        }
    }

    /** The set point the thermostat works to. */
    public float getSettingTemp() {
        return set_temp_manual;
    }

    public String getCustom_mode() {
        return custom_mode;
    }

    public void setCustom_mode(String custom_mode) {
        this.custom_mode = custom_mode;
    }

    /** The presets; a thermostat without stored presets gets the model's defaults. */
    public ThermoConfigurationGson getCustom_modes_set() {
        if (custom_modes_set == null) {
            // Null or empty JSON gives the model's defaults; the parsed object is then kept until
            // updateCustom_modes_set.
            if (custom_modes_set_json == null || custom_modes_set_json.isEmpty()) {
                custom_modes_set = new ThermoConfigurationGson(model);
            } else {
                custom_modes_set = new Gson().fromJson(custom_modes_set_json, ThermoConfigurationGson.class);
            }
        }
        return custom_modes_set;
    }

    public String getCustom_modes_set_json() {
        if (custom_modes_set != null) {
            // Changes made to the parsed presets reach the JSON only here, so call this before
            // storing or serialising; custom_modes_set is transient and is lost otherwise.
            custom_modes_set_json = new Gson().toJson(custom_modes_set);
        }
        return custom_modes_set_json;
    }

    public void updateCustom_modes_set(String json) {
        custom_modes_set_json = json;
        // Dropping the parsed copy makes the next get read the new JSON; unsaved changes to the
        // old copy are lost.
        custom_modes_set = null;
    }

    public boolean getIsHeating() {
        return isHeating;
    }

    public void setIsHeating(int coil) {
        // Only exactly 1 counts; applyRegister passes bit 0, so a raw 3 means heating.
        isHeating = coil == 1;
    }

    public boolean getIsCooling() {
        return isCooling;
    }

    public void setIsCooling(int coil) {
        isCooling = coil == 1;
    }

    /** Room temperature in whole degrees, e.g. "21°". */
    public String getLastTempStr() {
        // Math.round on a float rounds half up: 21.5 shows as "22°".
        return Math.round(last_temp) + "°";
    }

    /** Whole degrees of the set point, e.g. "21" for 21.5. */
    public String getSettingTempStr() {
        // floor, not a cast: -2.5 gives "-3", which with ".5°" reads back as -2.5.
        return String.valueOf((int) Math.floor(set_temp_manual));
    }

    /** Tenths of the set point with the degree sign, e.g. ".5°" for 21.5. */
    public String getSettingTempFractionStr() {
        // Rounding absorbs float error in the fraction (0.4999… still gives 5); % 10 keeps one
        // digit. Locale.US keeps the digit ASCII on every device.
        int tenths = Math.round((set_temp_manual - (float) Math.floor(set_temp_manual)) * 10) % 10;
        return String.format(Locale.US, ".%d°", tenths);
    }

    /**
     * Takes the register values of a LAN "read all register values" task: r[1] heating coil,
     * r[2] cooling coil, r[3] mode, r[4] fan, r[5] room °C, r[6] room °F, r[7] set point, all raw.
     */
    public void updateVal(String op, String[] r) {
        // Any other operation is logged and changes nothing.
        if (!Thermostat.TASK_IDX_READ_ALL_REGS.equals(op)) {
            Log.e(TAG, "updateVal: unexpected operation " + op);
            return;
        }
        // Index 0 holds no register, so addresses[i] lines up with r[i]; with the SMT-770, r[7] is
        // register 14.
        int[] addresses = {0, model.getAddr_coil_heating(), model.getAddr_coil_cooling(), model.getAddr_thermostat_mode(),
                model.getAddr_fan_mode(), model.getAddr_curent_temp_cel(), model.getAddr_curent_temp_fah(),
                model.getAddr_single_setting_temp_manual()};
        // A shorter reply leaves the remaining fields unchanged and extra entries are ignored; a
        // non-numeric entry throws NumberFormatException after the earlier ones were applied.
        for (int i = 1; i < addresses.length && i < r.length; i++) {
            if (r[i] != null) {
                applyRegister(addresses[i], Integer.parseInt(r[i].trim()));
            }
        }
    }

    /**
     * Takes the cloud's copy of the registers: {"state": [{"addr": 1, "val": 2, "type": ...}, ...],
     * "created_at": ...}. The body "cloud error" (a failed request) changes nothing.
     */
    public void updateValCloud(String op, String body) {
        if (!Thermostat.TASK_IDX_READ_ALL_REGS.equals(op)) {
            Log.e(TAG, "updateValCloud: unexpected operation " + op);
            return;
        }
        try {
            // Any malformed body, "cloud error" included, throws JSONException; registers applied
            // before a bad entry stay applied.
            JSONObject response = new JSONObject(body);
            JSONArray registers = response.getJSONArray(Thermostat.CLOUD_PARA.STATE_KEY_State);
            for (int i = 0; i < registers.length(); i++) {
                JSONObject register = registers.getJSONObject(i);
                // Addresses the model does not list are ignored.
                applyRegister(register.getInt(Thermostat.CLOUD_PARA.CMD_KEY_Addr), register.getInt(Thermostat.CLOUD_PARA.CMD_KEY_Val));
            }
        } catch (JSONException e) {
            Log.e(TAG, "updateValCloud: no thermostat state in the reply: " + body);
        }
    }

    /** Applies one register value, as Thermostat.processUpdateMessage does for the message path. */
    private void applyRegister(int addr, int value) {
        // The display-unit register is not handled here, so unit must already be set: it decides
        // which room-temperature register and which set-point conversion apply.
        if (addr == model.getAddr_coil_heating()) {
            setIsHeating(1 & value);
        } else if (addr == model.getAddr_coil_cooling()) {
            setIsCooling(1 & value);
        } else if (addr == model.getAddr_thermostat_mode()) {
            temp_mode = model.convertModelThermoModetoStandard(value);
        } else if (addr == model.getAddr_fan_mode()) {
            fan_mode = model.convertModelFantoStandard(value);
        } else if (addr == model.getAddr_curent_temp_cel()) {
            // Only the register in the displayed unit sets last_temp; with unit -1 neither does.
            if (isUnitCelsius()) {
                last_temp = (float) model.trans_raw_to_temp_cel_display(value);
            }
        } else if (addr == model.getAddr_curent_temp_fah()) {
            if (isUnitFahrenheit()) {
                last_temp = (float) model.trans_raw_to_temp_fah_display(value);
            }
        } else if (addr == model.getAddr_single_setting_temp_manual()) {
            // Any unit but Fahrenheit, -1 included, uses the Celsius conversion: raw 43 gives
            // 21.5, while in °F raw 70 gives 70.
            set_temp_manual = (float) (isUnitFahrenheit() ? model.trans_raw_to_temp_fah(value) : model.trans_raw_to_temp_cel(value));
        }
    }
}
