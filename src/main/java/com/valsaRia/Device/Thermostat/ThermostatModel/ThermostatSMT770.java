package com.valsaRia.Device.Thermostat.ThermostatModel;

/**
 * SMT-770 register map, as the LAN path addresses it (Thermostat.readAllRegs/getPostPara):
 * mode 1 (off 0, heat 2, cool 3, auto 4), fan 2 (auto 0, on 1), set point 14, heating coil 5,
 * cooling coil 4, current temperature °C 353 and °F 354.
 * The current temperatures are held in tenths of a degree; the set point in half degrees (°C)
 * or whole degrees (°F), the steps the thermostat screen offers.
 */
public class ThermostatSMT770 extends ThermostatModel {

    public ThermostatSMT770() {
        addr_thermostat_mode = 1;
        addr_fan_mode = 2;
        addr_thermo_display_units = 3;
        addr_coil_cooling = 4;
        addr_coil_heating = 5;
        addr_single_setting_temp_manual = 14;
        addr_curent_temp_cel = 353;
        addr_curent_temp_fah = 354;

        thermostat_mode_off = 0;
        thermostat_mode_heat = 2;
        thermostat_mode_cool = 3;
        thermostat_mode_auto = 4;
        fan_mode_auto = 0;
        fan_mode_on = 1;
        thermo_display_unit_degC = 1;
        thermo_display_unit_degF = 0;

        // Limits in degrees: 6–35 °C and 43–95 °F, about the same span.
        cel_min = 6;
        cel_max = 35;
        fah_min = 43;
        fah_max = 95;
    }

    @Override
    public double trans_raw_to_temp_cel_display(int raw) {
        // Tenths: raw 215 gives 21.5.
        return raw / 10.0;
    }

    @Override
    public double trans_raw_to_temp_fah_display(int raw) {
        return raw / 10.0;
    }

    @Override
    public double trans_raw_to_temp_cel(int raw) {
        // Half degrees: raw 43 gives 21.5 °C.
        return raw / 2.0;
    }

    @Override
    public double trans_raw_to_temp_fah(int raw) {
        return raw;
    }

    @Override
    public int trans_temp_cel_to_raw(float temp) {
        // Math.round rounds half up: 21.3 °C gives 42.6, stored as 43, which reads back as 21.5.
        return Math.round(temp * 2);
    }

    @Override
    public int trans_temp_fah_to_raw(float temp) {
        // 70.6 °F gives 71.
        return Math.round(temp);
    }
}
