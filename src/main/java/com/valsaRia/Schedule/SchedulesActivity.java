/*
 * Shows the schedules stored in ScheduleDB for one device and channel, and adds or edits them. New
 * schedules come from two paths: the wizard (startScheduleWizard, then onActivityResult and
 * createNewSchedule, which stores the unit, appends it to the list and sends it to the server) or
 * the time picker dialog (showTimePickerDialog, then scheduleTimePickerOnCompleted, which stores
 * or updates a unit). scheduleList is the list handed to ScheduleListAdapter in putTimers; later
 * paths append to or change it and then call notifyDataSetChanged. Every database access opens
 * ScheduleDB, does one call and closes it again.
 */
package com.valsaRia.Schedule;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.CONFIG;
import com.valsaRia.Device.Device;
import com.valsaRia.R;
import com.valsaRia.Zone;
import com.torvoto.ViewHelper.SimpleHHMMFormat;
import com.torvoto.db.ScheduleDB;

import java.util.ArrayList;
import java.util.Calendar;

public class SchedulesActivity extends Activity implements ScheduleActivityFragment.ScheduleTimePickerCallBack,
        ScheduleListAdapter.ScheduleLItemUpdateTimeCallBack {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedules);

        listV_schedule = (ListView) findViewById(R.id.timer_schedule);

        // Loaded once and shared by all four text views below.
        Typeface tf = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-Regular.ttf");

        zone = (Zone) getIntent().getSerializableExtra("Zone");

        selected_device = (Device) getIntent().getSerializableExtra("Device");
        selected_device = Device.toChildrenType(selected_device);

        tvDeviceName = (TextView) findViewById(R.id.schedules_device_name);
        tvDeviceName.setText(selected_device.getName());
        tvDeviceName.setTypeface(tf);

        tvScheduleDescription = (TextView) findViewById(R.id.schedules_tv_description);
        tvScheduleDescription.setTypeface(tf);

        tvScheduleTitle = findViewById(R.id.schedule_title);
        tvScheduleTitle.setTypeface(tf);

        tvScheduleDescription.setText(selected_device.getDescription());

        tvScheduleModel = (TextView) findViewById(R.id.schedules_tv_model);
        tvScheduleModel.setTypeface(tf);
        tvScheduleModel.setText(selected_device.getModel());

        // Runs last because it needs selected_device and the list view found above.
        putTimers();
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void putTimers() {
        scheduleDB.open();                                                          // Get all schedules from internal DB
        // Schedules are matched by both device name and channel, so channels of one device keep
        // separate lists.
        scheduleList = scheduleDB.getAllSchedulesByDevice(selected_device.getName(), selected_device.getChannel());
        scheduleDB.close();
        Log.e(TAG, "putTimers: database closed.");

        // The adapter gets this activity as its callback, which routes time edits back to
        // scheduleItemTimeUpdate.
        scheduleListAdapter = new ScheduleListAdapter(mContext, scheduleList, selected_device, this);
        listV_schedule.setAdapter(scheduleListAdapter);
        scheduleListAdapter.notifyDataSetChanged();
    }

    public void schedulesAddNewScheduleOnClick(View view) {
        startScheduleWizard();
    }


    /**
     * show TimePicker dialog to user.
     * @param position: POSITION_VALUE_INDIC_NEW indicates add new things.
     */
    @Override
    public void scheduleItemTimeUpdate(int position, ScheduleUnit item) {
        showTimePickerDialog(position, item);
    }

    /**
     * Refresh the ListView.
     */
    @Override
    public void callAdapterNotifyDataSetChanged() {
        scheduleListAdapter.notifyDataSetChanged();
    }

    public void showTimePickerDialog(int position, ScheduleUnit item) {
        DialogFragment newFragment = new ScheduleActivityFragment();
        Bundle bundle = new Bundle();
        // The dialog receives the unit and its list position through its arguments; the position
        // is POSITION_VALUE_INDIC_NEW when adding.
        bundle.putSerializable(BUNDLE_KEY_SCHEDULEUNIT, item);
        bundle.putInt(BUNDLE_KEY_UNIT_POSITION, position);
        newFragment.setArguments(bundle);
        newFragment.show(getFragmentManager(), "timePicker");
    }

    @Override
    public void scheduleTimePickerOnCompleted(int position, int hourOfDay, int minute) {
        // The sentinel -233 is never a valid list index, so it cannot collide with an edit of an
        // existing row.
        if (position == POSITION_VALUE_INDIC_NEW) {
            ScheduleUnit newSchedule = new ScheduleUnit(selected_device.getName(), selected_device.getChannel(), hourOfDay, minute);
            // A unit added from the dialog gets a single day bit, taken from the adapter's
            // calendar; a calendar on Calendar.MONDAY sets only isMonday.
            int dayOfWeek = scheduleListAdapter.getCalendar().get(Calendar.DAY_OF_WEEK);
            switch (dayOfWeek) {
                case Calendar.SUNDAY:
                    newSchedule.setOption_bit("isSunday", true);
                    break;
                case Calendar.MONDAY:
                    newSchedule.setOption_bit("isMonday", true);
                    break;
                case Calendar.TUESDAY:
                    newSchedule.setOption_bit("isTuesday", true);
                    break;
                case Calendar.WEDNESDAY:
                    newSchedule.setOption_bit("isWednesday", true);
                    break;
                case Calendar.THURSDAY:
                    newSchedule.setOption_bit("isThursday", true);
                    break;
                case Calendar.FRIDAY:
                    newSchedule.setOption_bit("isFriday", true);
                    break;
                case Calendar.SATURDAY:
                    newSchedule.setOption_bit("isSaturday", true);
                    break;
                default:
                    Log.e(TAG, "schedule_CBRepeatOnClick: wrong day of week code : " + dayOfWeek);
            }

            scheduleList.add(newSchedule);
            Log.d(TAG, "scheduleTimePickerOnCompleted: Add new things. ");
            // Stored, but unlike the wizard path, nothing is sent to the server here.
            scheduleDB.open();
            scheduleDB.createSchedule(newSchedule);
            scheduleDB.close();
            scheduleListAdapter.notifyDataSetChanged();

        } else {
            // Updates the existing unit in place and in the database.
            scheduleList.get(position).setHourOfDay(hourOfDay);
            scheduleList.get(position).setMinute(minute);
            scheduleDB.open();
            scheduleDB.updateSchedule(scheduleList.get(position));
            scheduleDB.close();
            scheduleListAdapter.notifyDataSetChanged();
        }
    }

    public void startScheduleWizard() {
        Intent intent = new Intent(this, ScheduleWizardActivity.class);
        intent.putExtra("Device", selected_device);
        // The request code is checked again in onActivityResult to pick out the wizard's reply.
        startActivityForResult(intent, SCHEDULE_WIZARD_REQUEST);
    }

    // Receives the result of the schedule wizard.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SCHEDULE_WIZARD_REQUEST) {
            // CODE_RESULT_OK matches the code set by ScheduleWizardActivity.finishWithResult. Any
            // other result, such as leaving the wizard with back, adds nothing.
            if (resultCode == CONFIG.INTENT_TYPES.CODE_RESULT_OK) {

                Bundle extras = data.getExtras();
                Log.e(TAG, "onActivityResult: " + extras.toString());

                String scheduleTime = "";
                ArrayList<String> daysList;
                String option = "";
                String option2 = "";

                // Only the thermostat reads option2, so blind schedules pass an empty option2. An
                // unsupported type gets an empty day list, so createNewSchedule sets no day bits.
                switch (selected_device.getType()) {
                    case "Thermostat":
                        scheduleTime = extras.getString(BUNDLE_KEY_TIME);
                        daysList = extras.getStringArrayList(BUNDLE_KEY_DAYS);
                        option = extras.getString(BUNDLE_KEY_OPTION);
                        option2 = extras.getString(BUNDLE_KEY_OPTION2);
                        break;
                    case "Blind":
                    case "Blind MultiChannel":
                        scheduleTime = extras.getString(BUNDLE_KEY_TIME);
                        daysList = extras.getStringArrayList(BUNDLE_KEY_DAYS);
                        option = extras.getString(BUNDLE_KEY_OPTION);
                        break;
                    default:
                        Log.e(TAG, "onActivityResult: current device does not support schedule.");
                        daysList = new ArrayList<>();
                }

                // convert to ScheduleUnit.
                ScheduleUnit scheduleUnit = createNewSchedule(scheduleTime, daysList, option, option2);
                scheduleDB.open();
                scheduleDB.createSchedule(scheduleUnit);
                scheduleDB.close();
                scheduleList.add(scheduleUnit);
                scheduleListAdapter.notifyDataSetChanged();

                // send schedule commands to server.
                scheduleUnit.sendScheduleCmdsToServer(scheduleListAdapter, 0, scheduleUnit.getUTCDaycodes(), scheduleUnit.getUTCTimeStr());
            }
        }
    }

    private ScheduleUnit createNewSchedule(String time, ArrayList<String> days, String option, String option2) {
        // The time string is expected in hh:mm form, as the wizard writes it under "time".
        SimpleHHMMFormat timeFormat = new SimpleHHMMFormat(time);
        ScheduleUnit newSchedule = new ScheduleUnit(selected_device.getName(), selected_device.getChannel(), timeFormat.getHour(), timeFormat.getMinute());
        // Day names must match the wizard's day choices; "Everyday" and "Weekend" only log here
        // and set no day bit.
        for (String day : days) {
            switch (day) {
                case "Sunday":
                    newSchedule.setOption_bit("isSunday", true);
                    break;
                case "Monday":
                    newSchedule.setOption_bit("isMonday", true);
                    break;
                case "Tuesday":
                    newSchedule.setOption_bit("isTuesday", true);
                    break;
                case "Wednesday":
                    newSchedule.setOption_bit("isWednesday", true);
                    break;
                case "Thursday":
                    newSchedule.setOption_bit("isThursday", true);
                    break;
                case "Friday":
                    newSchedule.setOption_bit("isFriday", true);
                    break;
                case "Saturday":
                    newSchedule.setOption_bit("isSaturday", true);
                    break;
                case "Everyday":
                    Log.d(TAG, "createNewSchedule: just every day");
                    break;
                case "Weekend":
                    Log.d(TAG, "createNewSchedule: just weekend.");
                    break;
                default:
                    Log.e(TAG, "createNewSchedule: unexpected wizard day option: " + day);
            }
        }

        newSchedule.setOperation(option);
        // The temperature text gets a degree sign appended, so "21" is stored as "21°".
        if (selected_device.getType().equals("Thermostat"))
            newSchedule.setOperation2(option2 + "°");


        return newSchedule;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, so that case yields
        // false before isConnected is called.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();

    }

    /**
     * Fields follow the methods in the source, but initializers still run in textual order before
     * onCreate.
     */
    private final String TAG = getClass().getSimpleName();

    Context mContext = SchedulesActivity.this;

    TextView tvDeviceName, tvScheduleModel, tvScheduleDescription, tvScheduleTitle;

    ListView listV_schedule;
    /**
     * Declared after mContext, so the database helper is built with an already-assigned context.
     */
    ScheduleDB scheduleDB = new ScheduleDB(mContext);

    Zone zone;
    Device selected_device;
    ScheduleListAdapter scheduleListAdapter;
    /**
     * Starts empty and is replaced by the database query in putTimers.
     */
    ArrayList<ScheduleUnit> scheduleList = new ArrayList<>();

    public static final int SCHEDULE_WIZARD_REQUEST = 1;
    public static final String BUNDLE_KEY_TIME = "time";
    public static final String BUNDLE_KEY_DAYS = "days";
    public static final String BUNDLE_KEY_OPTION = "option";
    public static final String BUNDLE_KEY_OPTION2 = "option2";
    /**
     * Argument keys shared with ScheduleActivityFragment for the unit and its position.
     */
    public static String BUNDLE_KEY_SCHEDULEUNIT = "schedule_unit";
    public static String BUNDLE_KEY_UNIT_POSITION = "schedule_position";
    /**
     * Passed as the position to mean "create a new unit" rather than edit row n.
     */
    public static int POSITION_VALUE_INDIC_NEW = -233;
}
