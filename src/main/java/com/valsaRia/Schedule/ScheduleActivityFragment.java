/*
 * onCreateDialog reads the list position and the optional schedule unit from the arguments. It
 * opens a 24-hour time picker set to the unit's time, or to the current time when no unit is
 * given. onTimeSet sends the position and the chosen time to the hosting activity, which must
 * implement ScheduleTimePickerCallBack.
 */
package com.valsaRia.Schedule;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * Time picker for one schedule. Arguments: the unit (schedule_unit, may be absent for a new one)
 * and its list position (schedule_position); the picked time goes back to the activity.
 */
public class ScheduleActivityFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    public interface ScheduleTimePickerCallBack {
        void scheduleTimePickerOnCompleted(int position, int hourOfDay, int minute);
    }

    /**
     * The position is kept in a field, because onTimeSet needs it after the dialog closes.
     */
    private int position;

    public ScheduleActivityFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // When no position is given, it defaults to POSITION_VALUE_INDIC_NEW, which marks the time
        // as being for a new schedule.
        position = args.getInt(SchedulesActivity.BUNDLE_KEY_UNIT_POSITION, SchedulesActivity.POSITION_VALUE_INDIC_NEW);
        ScheduleUnit unit = (ScheduleUnit) args.getSerializable(SchedulesActivity.BUNDLE_KEY_SCHEDULEUNIT);
        int hour;
        int minute;
        if (unit != null) {
            hour = unit.getHourOfDay();
            minute = unit.getMinute();
        } else {
            // With no unit, the picker opens at the current hour and minute.
            Calendar now = Calendar.getInstance();
            hour = now.get(Calendar.HOUR_OF_DAY);
            minute = now.get(Calendar.MINUTE);
        }
        // The last argument, true, shows the picker in 24-hour mode.
        return new TimePickerDialog(getActivity(), this, hour, minute, true);
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        ((ScheduleTimePickerCallBack) getActivity()).scheduleTimePickerOnCompleted(position, hourOfDay, minute);
    }
}
