package com.valsaRia.Schedule;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.CONFIG;
import com.Network.MyVolley;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.valsaRia.Device.Device;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * One schedule of a device channel (a row of the schedule table): a local time, the weekdays it
 * repeats on (one option bit per day, bit 0 = Sunday), and the operation to run ("OPEN"/"CLOSE"
 * for blinds; "HEAT"/"COOL"/"AUTO"/"OFF" plus a temperature such as "21°" for thermostats).
 * It is sent to the schedule server in UTC.
 */
public class ScheduleUnit implements Serializable {
    private static final String TAG = "ScheduleUnit";
    /** Option-bit names, in Calendar.DAY_OF_WEEK order (index 0 = Sunday). */
    public static final String[] DAY_BIT_NAMES = {"isSunday", "isMonday", "isTuesday", "isWednesday",
            "isThursday", "isFriday", "isSaturday"};

    /**
     * Stays -1 until setSchedule_id is called. getScheduleUnitMinuteList copies whatever value it
     * holds at that moment.
     */
    private int schedule_id = -1;
    private String name;
    private int channel;
    private int hourOfDay;
    private int minute;
    private int onoff_state = 0;
    /**
     * Bit i stands for DAY_BIT_NAMES[i], so bit 0 is Sunday. Only bits 0..6 are read by the list
     * and UTC methods.
     */
    private int option_bits = 0;
    private String operation = "";
    private String operation2 = "";
    private String operation3 = "";

    public ScheduleUnit(String name, int channel, int hourOfDay, int minute) {
        this.name = name;
        this.channel = channel;
        this.hourOfDay = hourOfDay;
        this.minute = minute;
    }

    public int getSchedule_id() {
        return schedule_id;
    }

    public void setSchedule_id(int schedule_id) {
        this.schedule_id = schedule_id;
    }

    public String getName() {
        return name;
    }

    public int getChannel() {
        return channel;
    }

    public int getHourOfDay() {
        return hourOfDay;
    }

    public void setHourOfDay(int hourOfDay) {
        this.hourOfDay = hourOfDay;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public int getOnoff_state() {
        return onoff_state;
    }

    public void setOnoff_state(int onoff_state) {
        this.onoff_state = onoff_state;
    }

    public int getOption_bits() {
        return option_bits;
    }

    public void setOption_bits(int option_bits) {
        this.option_bits = option_bits;
    }

    /** Sets or clears one day bit, by its name ("isSunday" .. "isSaturday"). */
    public void setOption_bit(String bitName, boolean on) {
        // An unknown name is logged and the bits stay unchanged. getOption_bit returns false for
        // such a name.
        int index = dayBitIndex(bitName);
        if (index < 0) {
            Log.e(TAG, "setOption_bit: unknown option bit " + bitName);
            return;
        }
        if (on) {
            // For example, "isWednesday" has index 3, so it sets mask 1 << 3 = 8.
            option_bits |= (1 << index);
        } else {
            option_bits &= ~(1 << index);
        }
    }

    public boolean getOption_bit(String bitName) {
        int index = dayBitIndex(bitName);
        return index >= 0 && (option_bits & (1 << index)) != 0;
    }

    private static int dayBitIndex(String bitName) {
        for (int i = 0; i < DAY_BIT_NAMES.length; i++) {
            if (DAY_BIT_NAMES[i].equals(bitName)) {
                return i;
            }
        }
        return -1;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getOperation2() {
        return operation2;
    }

    public void setOperation2(String operation2) {
        this.operation2 = operation2;
    }

    public String getOperation3() {
        return operation3;
    }

    public void setOperation3(String operation3) {
        this.operation3 = operation3;
    }

    /** "HH:mm" in local time. */
    public String getTimeStr() {
        return String.format(Locale.US, "%02d:%02d", hourOfDay, minute);
    }

    /** One entry per day bit set, with Calendar.DAY_OF_WEEK days (1 = Sunday). */
    public ArrayList<ScheduleUnitMinutes> getScheduleUnitMinuteList() {
        ArrayList<ScheduleUnitMinutes> list = new ArrayList<>();
        for (int i = 0; i < DAY_BIT_NAMES.length; i++) {
            if ((option_bits & (1 << i)) != 0) {
                // Calendar.SUNDAY is 1, so bit i becomes DAY_OF_WEEK i + 1.
                list.add(new ScheduleUnitMinutes(schedule_id, Calendar.SUNDAY + i, hourOfDay, minute));
            }
        }
        return list;
    }

    /** The local time of this schedule on this week's given weekday (Calendar.DAY_OF_WEEK). */
    private Calendar localFiring(int dayOfWeek) {
        // This uses the device's default time zone. Setting DAY_OF_WEEK keeps the current week, so
        // the UTC offset is the one for that date in this week.
        Calendar local = Calendar.getInstance();
        local.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        local.set(Calendar.HOUR_OF_DAY, hourOfDay);
        local.set(Calendar.MINUTE, minute);
        local.set(Calendar.SECOND, 0);
        local.set(Calendar.MILLISECOND, 0);
        return local;
    }

    /**
     * The weekdays in UTC, as day numbers 0 (Sunday) .. 6 joined by commas, e.g. "1,3". A local
     * time near midnight can fall on the day before or after in UTC.
     */
    public String getUTCDaycodes() {
        StringBuilder codes = new StringBuilder();
        for (int i = 0; i < DAY_BIT_NAMES.length; i++) {
            if ((option_bits & (1 << i)) != 0) {
                // Each day is converted on its own because the UTC weekday can differ from the
                // local one. For example, Monday 01:00 at UTC+2 is Sunday 23:00 UTC and gives code
                // 0. Codes follow the local bit order, so after a shift they need not be
                // ascending.
                Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                utc.setTimeInMillis(localFiring(Calendar.SUNDAY + i).getTimeInMillis());
                if (codes.length() > 0) {
                    codes.append(',');
                }
                codes.append(utc.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY);
            }
        }
        return codes.toString();
    }

    /** The schedule's time of day in UTC, "HH:mm". */
    public String getUTCTimeStr() {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Uses today's weekday, so the offset is today's. The result is the same for every day
        // unless the offset changes within the week.
        utc.setTimeInMillis(localFiring(Calendar.getInstance().get(Calendar.DAY_OF_WEEK)).getTimeInMillis());
        return String.format(Locale.US, "%02d:%02d", utc.get(Calendar.HOUR_OF_DAY), utc.get(Calendar.MINUTE));
    }

    /**
     * Posts this schedule to the schedule server (Device.getScheduleServUri) for the adapter's
     * device: the device's schedule name and command for the operation, the given state, the UTC
     * days and time. The list is refreshed on the reply; a failure is shown.
     */
    public void sendScheduleCmdsToServer(final ScheduleListAdapter adapter, final int state,
                                         final String utcDaycodes, final String utcTime) {
        final Context context = adapter.getContext();
        Device device = adapter.getDevice();
        String deviceName = device.getScheduleDeviceName();
        String command = device.getScheduleCommand(operation);

        final HashMap<String, String> params = new HashMap<>();
        params.put("uuid", CONFIG.MOBILE_INFO.UUID);
        // Falls back to the schedule's own name when the device gives no schedule name.
        params.put("name", deviceName != null ? deviceName : name);
        params.put("channel", String.valueOf(channel));
        params.put("operation", operation);
        params.put("operation2", operation2);
        // Falls back to the raw operation when the device has no command for it.
        params.put("command", command != null ? command : operation);
        params.put("state", String.valueOf(state));
        params.put("days", utcDaycodes);
        params.put("time", utcTime);

        String url = Device.getScheduleServUri().build().toString();
        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "sendScheduleCmdsToServer: server replied " + response);
                        // Any reply counts as success; the body is only logged.
                        adapter.notifyDataSetChanged();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "sendScheduleCmdsToServer: " + error);
                Toast.makeText(context, "The schedule could not be sent to the server.", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley form-encodes these as the POST body.
                return params;
            }
        };
        // The request is queued and runs asynchronously. Volley delivers both callbacks on the
        // main thread.
        MyVolley.getInstance(context).addToRequestQueue(request);
    }
}
