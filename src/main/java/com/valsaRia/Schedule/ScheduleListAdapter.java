/*
 * Shows one row per schedule, plus one extra last row used to add a schedule. Each schedule row
 * shows its time, its days and its operation. The last row shows today's weekday. Tapping a row's
 * time calls back with the position and the schedule, or with POSITION_VALUE_INDIC_NEW and null
 * for the add row. daysText turns the unit's day bits into short weekday names.
 */
package com.valsaRia.Schedule;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valsaRia.Device.Device;
import com.valsaRia.R;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Rows of a device's schedules (time, days, operation). A tap on a row's time asks for a new
 * time; the last row adds a time for the weekday of {@link #getCalendar()} (today).
 */
public class ScheduleListAdapter extends BaseAdapter {

    public interface ScheduleLItemUpdateTimeCallBack {
        void scheduleItemTimeUpdate(int position, ScheduleUnit item);

        void callAdapterNotifyDataSetChanged();
    }

    private final Context mContext;
    private final ArrayList<ScheduleUnit> scheduleList;
    private final Device device;
    private final ScheduleLItemUpdateTimeCallBack callBack;
    /**
     * The calendar is created once, when the adapter is built, so the add row shows the weekday of
     * that moment and is never refreshed.
     */
    private final Calendar calendar = Calendar.getInstance();

    public ScheduleListAdapter(Context context, ArrayList<ScheduleUnit> scheduleList, Device device,
                               ScheduleLItemUpdateTimeCallBack callBack) {
        this.mContext = context;
        this.scheduleList = scheduleList;
        this.device = device;
        this.callBack = callBack;
    }

    public Context getContext() {
        return mContext;
    }

    public Device getDevice() {
        return device;
    }

    public Calendar getCalendar() {
        return calendar;
    }

    @Override
    public int getCount() {
        // The extra slot is the add row. An empty schedule list still gives a count of 1.
        return scheduleList.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // The add row has no schedule behind it, so it returns null.
        return position < scheduleList.size() ? scheduleList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.schedule_list_item, parent, false);
        }
        TextView tvTime = convertView.findViewById(R.id.schedule_item_time);
        TextView tvDays = convertView.findViewById(R.id.schedule_item_days);
        TextView tvOperation = convertView.findViewById(R.id.schedule_item_operation);

        // The position equal to the list size is the add row. For example, with 3 schedules,
        // positions 0 to 2 are schedules and position 3 is the add row.
        if (position == scheduleList.size()) {
            // getWeekdays() is indexed by Calendar's DAY_OF_WEEK values, 1 for Sunday through 7
            // for Saturday, so the weekday can be looked up directly.
            String weekday = new DateFormatSymbols().getWeekdays()[calendar.get(Calendar.DAY_OF_WEEK)];
            tvTime.setText(R.string.schedule_add_time);
            tvDays.setText(weekday);
            // The operation text is cleared, because a recycled row may still show the text of a
            // schedule.
            tvOperation.setText("");
            // The listener is replaced on every bind, so a recycled row cannot call back with an
            // old position.
            tvTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callBack.scheduleItemTimeUpdate(SchedulesActivity.POSITION_VALUE_INDIC_NEW, null);
                }
            });
            return convertView;
        }

        final ScheduleUnit unit = scheduleList.get(position);
        tvTime.setText(unit.getTimeStr());
        tvDays.setText(daysText(unit));
        // The second operation is appended after a space only when it is neither null nor empty.
        tvOperation.setText(unit.getOperation2() == null || unit.getOperation2().isEmpty()
                ? unit.getOperation() : unit.getOperation() + " " + unit.getOperation2());
        tvTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callBack.scheduleItemTimeUpdate(position, unit);
            }
        });
        return convertView;
    }

    private String daysText(ScheduleUnit unit) {
        String[] shortDays = new DateFormatSymbols().getShortWeekdays();
        StringBuilder sb = new StringBuilder();
        // Day bit i maps to weekday index Calendar.SUNDAY + i, so the bit names are read as Sunday
        // first. For example, with bits 1 and 3 set the result is "Mon Wed".
        for (int i = 0; i < ScheduleUnit.DAY_BIT_NAMES.length; i++) {
            if (unit.getOption_bit(ScheduleUnit.DAY_BIT_NAMES[i])) {
                // The space goes between names only, with none before the first.
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(shortDays[Calendar.SUNDAY + i]);
            }
        }
        // If no day bit is set, the result is an empty string.
        return sb.toString();
    }
}
