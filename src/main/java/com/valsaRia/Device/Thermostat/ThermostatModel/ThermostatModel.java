package com.valsaRia.Device.Thermostat.ThermostatModel;

import java.io.Serializable;

/**
 * Register map of a thermostat model and the conversion between its raw register values and
 * temperatures. Mode and fan values are converted to the app's standard codes (mode 0 off,
 * 2 heat, 3 cool, 4 auto; fan 0 auto, 1 on).
 */
public abstract class ThermostatModel implements Serializable {

    /**
     * Register addresses, set by each subclass's constructor.
     */
    protected int addr_thermostat_mode;
    protected int addr_fan_mode;
    protected int addr_single_setting_temp_manual;
    protected int addr_coil_heating;
    protected int addr_coil_cooling;
    protected int addr_curent_temp_cel;
    protected int addr_curent_temp_fah;
    protected int addr_thermo_display_units;

    /**
     * The model's raw register values for each state, compared against in the conversions below.
     */
    protected int thermostat_mode_off, thermostat_mode_heat, thermostat_mode_cool, thermostat_mode_auto;
    protected int fan_mode_auto, fan_mode_on;
    /**
     * Values of the display-unit register.
     */
    protected int thermo_display_unit_degC, thermo_display_unit_degF;

    /**
     * Set-point limits in degrees, not raw values.
     */
    protected int cel_min, cel_max, fah_min, fah_max;

    public int getAddr_thermostat_mode() { return addr_thermostat_mode; }
    public int getAddr_fan_mode() { return addr_fan_mode; }
    public int getAddr_single_setting_temp_manual() { return addr_single_setting_temp_manual; }
    public int getAddr_coil_heating() { return addr_coil_heating; }
    public int getAddr_coil_cooling() { return addr_coil_cooling; }
    public int getAddr_curent_temp_cel() { return addr_curent_temp_cel; }
    public int getAddr_curent_temp_fah() { return addr_curent_temp_fah; }
    public int getAddr_thermo_display_units() { return addr_thermo_display_units; }

    public int getThermostat_mode_off() { return thermostat_mode_off; }
    public int getThermostat_mode_heat() { return thermostat_mode_heat; }
    public int getThermostat_mode_cool() { return thermostat_mode_cool; }
    public int getThermostat_mode_auto() { return thermostat_mode_auto; }
    public int getFan_mode_auto() { return fan_mode_auto; }
    public int getFan_mode_on() { return fan_mode_on; }
    public int getThermo_display_unit_degC() { return thermo_display_unit_degC; }
    public int getThermo_display_unit_degF() { return thermo_display_unit_degF; }

    public int getCel_min() { return cel_min; }
    public int getCel_max() { return cel_max; }
    public int getFah_min() { return fah_min; }
    public int getFah_max() { return fah_max; }

    /** Model mode register value to the standard mode code; an unknown value gives off (0). */
    public int convertModelThermoModetoStandard(int value) {
        // Heat, cool and auto are tested in that order, so if two share a value the earlier wins;
        // thermostat_mode_off is never compared. With the SMT-770 values, 2 gives 2, 3 gives 3, 7
        // gives 0.
        if (value == thermostat_mode_heat) return 2;
        if (value == thermostat_mode_cool) return 3;
        if (value == thermostat_mode_auto) return 4;
        return 0;
    }

    /** Model fan register value to the standard fan code; an unknown value gives auto (0). */
    public int convertModelFantoStandard(int value) {
        // fan_mode_auto is never compared.
        return value == fan_mode_on ? 1 : 0;
    }

    /** Current-temperature registers (°C and °F) to degrees. */
    public abstract double trans_raw_to_temp_cel_display(int raw);
    public abstract double trans_raw_to_temp_fah_display(int raw);

    /** Set-point register to degrees, in the unit the thermostat displays. */
    public abstract double trans_raw_to_temp_cel(int raw);
    public abstract double trans_raw_to_temp_fah(int raw);

    /** Degrees Celsius to the set-point register value. */
    public abstract int trans_temp_cel_to_raw(float temp);

    /** Degrees Fahrenheit to the set-point register value. */
    public abstract int trans_temp_fah_to_raw(float temp);
}
