/*
 * Builds the page list for a thermostat schedule wizard, shown in this order: a required time page
 * that starts at 10:20, a required page for choosing weekdays, and a required mode branch. The
 * heat, cool and auto branches each lead to a temperature choice page. The off branch leads to no
 * further page. temperaturePage() builds a new page each time it is called, so each of the three
 * branches owns a separate page object rather than sharing one.
 */
package com.valsaRia.Device.Thermostat;

import android.content.Context;

import com.tech.freak.wizardpager.model.AbstractWizardModel;
import com.tech.freak.wizardpager.model.BranchPage;
import com.tech.freak.wizardpager.model.PageList;
import com.tech.freak.wizardpager.model.SingleFixedChoicePage;
import com.torvoto.ViewHelper.CustomWizardPage.model.CustomWeekDaysChoicePage;
import com.torvoto.ViewHelper.CustomWizardPage.model.TimePage;
import com.valsaRia.Schedule.ScheduleWizardActivity;

/**
 * Wizard for a thermostat schedule: a time, the days, the mode (Thermostat's schedule options),
 * and for every mode but OFF a whole-degree set temperature, keyed "&lt;mode&gt;:Set Temperature".
 */
public class ThermostatScheduleModel extends AbstractWizardModel {
    public static final String model_mode_title = "Thermostat Mode";
    public static final String model_temperature_title = "Set Temperature";
    /** Whole degrees offered, the arc's default range (ThermostatActivity minTemp..maxTemp). */
    private static final int TEMP_MIN = 6;
    private static final int TEMP_MAX = 35;

    public ThermostatScheduleModel(Context context) {
        super(context);
    }

    @Override
    protected PageList onNewRootPageList() {
        return new PageList(
                new TimePage(this, ScheduleWizardActivity.model_time_title)
                        .setTime(10, 20)
                        .setRequired(true),
                new CustomWeekDaysChoicePage(this, ScheduleWizardActivity.model_schd_days_title)
                        .setChoices()
                        .setRequired(true),
                new BranchPage(this, model_mode_title)
                        .addBranch(Thermostat.TASK_IDX_SHOWN_IN_SCHEDULE_MODE_HEAT, temperaturePage())
                        .addBranch(Thermostat.TASK_IDX_SHOWN_IN_SCHEDULE_MODE_COOL, temperaturePage())
                        .addBranch(Thermostat.TASK_IDX_SHOWN_IN_SCHEDULE_MODE_AUTO, temperaturePage())
                        .addBranch(Thermostat.TASK_IDX_SHOWN_IN_SCHEDULE_MODE_OFF)
                        .setRequired(true));
    }

    private SingleFixedChoicePage temperaturePage() {
        // The array has one slot per whole degree, so it holds 35 - 6 + 1 = 30 choices. The index
        // is t - TEMP_MIN, so "6" is at index 0 and "35" is at index 29.
        String[] temps = new String[TEMP_MAX - TEMP_MIN + 1];
        for (int t = TEMP_MIN; t <= TEMP_MAX; t++) {
            temps[t - TEMP_MIN] = String.valueOf(t);
        }
        return (SingleFixedChoicePage) new SingleFixedChoicePage(this, model_temperature_title)
                .setChoices(temps)
                .setRequired(true);
    }
}
