/*
 * Wraps a stored hub Device for BLE control and runs two multi-step command tasks on it: sending
 * Wi-Fi credentials (WIFIHUB) and asking the hub to scan for networks (SCANWIFIHUB).
 * deviceViewAsyncTask stores the runner and listener, then enters onBleTaskStepComplete at step 0.
 * Each step handler sends commands through BleInstrDoer with this object as step listener, and the
 * step-1 case reports to the BleAsyncTaskCompleteListener. The constructor also chooses a set of
 * AT+PIO command strings from the device name, and the class supplies list display, schedule
 * options and activity navigation for the device.
 */
package com.valsaRia.Device;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valsaRia.Device.BleAsyncInterface.BleAsyncTaskCompleteListener;
import com.valsaRia.Device.BleAsyncInterface.BleTaskStepCompleteListener;
import com.valsaRia.R;
import com.valsaRia.Zone;
import com.valsaRia.ZoneContentsActivity;
import com.torvoto.commands.BleCommand;
import com.torvoto.commands.BleInstrDoer;

import java.util.ArrayList;
import java.util.HashMap;

public class WifiController extends Device implements BleTaskStepCompleteListener {
	public static final String TASK_IDX_UP = "UP";
	public static final String TASK_IDX_DOWN = "DOWN";
	public static final String TASK_IDX_STOP = "STOP";
	public static final String TASK_IDX_WifiHub = "WIFIHUB";
	public static final String UP = "Up";
	public static final String DOWN = "Down";
	public static final String STOP = "STOP";
	public static final String TASK_IDX_ScanWifiHub = "SCANWIFIHUB";
	public static final String TASK_IDX_SHOW_IN_SCHEDULE_UP = "OPEN";
	public static final String TASK_IDX_SHOWN_IN_SCHEDULE_DOWN = "CLOSE";
	public static final String TASK_IDX_INSIDETEMPCHECK = "Task_InsideTempCheck";
	/**
	 * Static, so every instance shares the credentials; the caller must set both before starting a
	 * WIFIHUB task, since step 0 reads them.
	 */
	public static String WIFI_SSID;
	public static String WIFI_SSID_PASSWORD;

	/**
	 * Passed to BleInstrDoer so its step completions re-enter onBleTaskStepComplete on this
	 * object.
	 */
	BleTaskStepCompleteListener bleTaskStepCompleteListener = this;

	private int id;
	private boolean isInverted;
	/**
	 * Maps a name regex to whether that device type uses the inverted command set; the static
	 * initializer fills it with a single pattern.
	 */
	private static HashMap<String, Boolean> channelTypesInvert;
	public static String TAG = "WifiController";

	public String UP_BUTTON_UP, UP_BUTTON_DOWN;
	public String STOP_BUTTON_UP, STOP_BUTTON_DOWN;
	public String DOWN_BUTTON_UP, DOWN_BUTTON_DOWN;
	public String CHECK_Power_BTN_STATUS = null;
	public String WIFI_SCAN;
	public String WIFI_SCAN_NETWORK;

	public WifiController(int id, Device device) {
		super(device);
		this.id = id;
		isInverted = decideChannelInvertedByName(getName());
		init_BleCommand(isInverted);

	}

	@Override
	public HashMap<String, String> commandToPostParas(String cmd) {
		HashMap<String, String> commands = new HashMap<>();
		commands.put("n", "CMDS.JSON");
		// Replaces "BEC-" and everything after it with "BC1" plus that remainder, so "BEC-T12"
		// becomes "BC1T12"; names without "BEC-" pass through unchanged.
		String name = this.getName().replaceAll("BEC-(.*)", "BC1$1");
		commands.put("d", name);
		return commands;
	}

	@Override
	public String getScheduleDeviceName() {
		return this.getName().replaceAll("BEC-(.*)", "BC1$1");
	}


	/**
	 * Maps the schedule labels OPEN and CLOSE to the UP and DOWN task indexes; any other text is
	 * logged and yields the empty string.
	 */
	public static String getTaskIdxFromScheduleText(String cmd) {
		switch (cmd) {
			case TASK_IDX_SHOW_IN_SCHEDULE_UP:
				return TASK_IDX_UP;
			case TASK_IDX_SHOWN_IN_SCHEDULE_DOWN:
				return TASK_IDX_DOWN;
			default:
				Log.e(TAG, "getTaskIdxFromScheduleText: " + cmd);
				return "";
		}
	}

	@Override
	public void showInAdapter(Context mContext, View convertView) {
		super.showInAdapter(mContext, convertView);
		LinearLayout template = convertView.findViewById(R.id.template);
		TextView degree = convertView.findViewById(R.id.degree);
		TextView value = convertView.findViewById(R.id.value);
		TextView type = convertView.findViewById(R.id.type);
		TextView description = convertView.findViewById(R.id.description);
		ImageView infoList = convertView.findViewById(R.id.info_list);
		ImageView deviceType = convertView.findViewById(R.id.deviceType);
		ImageView indicator = convertView.findViewById(R.id.indicator);
		ImageView batteryLevel = convertView.findViewById(R.id.img_battery_level);
		// Only the device-type icon stays visible; the indicator, battery, info, degree and value
		// views are hidden for this device.
		deviceType.setVisibility(View.VISIBLE);
		indicator.setVisibility(View.INVISIBLE);
		batteryLevel.setVisibility(View.INVISIBLE);
		infoList.setVisibility(View.INVISIBLE);
		degree.setVisibility(View.INVISIBLE);
		value.setVisibility(View.INVISIBLE);
		Typeface roboto = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-Regular.ttf");
		type.setTypeface(roboto);
		description.setTypeface(roboto);
		GradientDrawable border = new GradientDrawable();
		border.setCornerRadius(12f);
		border.setColor(mContext.getResources().getColor(R.color.Black));
		LinearLayout container = convertView.findViewById(R.id.template);
		container.setBackground(border);
	}

	@Override
	public void toDeviceActivity(Context context, ZoneContentsActivity zoneContentsActivity, Zone zone) {
		Intent intent = new Intent(context, WifiControllerActivity.class);
		// A plain Device copy of this controller is what goes into the intent.
		intent.putExtra("Device", new Device(this));
		intent.putExtra("Zone", zone);
		zoneContentsActivity.startActivity(intent);
	}


	@Override
	public ArrayList<String> getAvailScheduleOptions() {
		ArrayList<String> availOptions = new ArrayList<>();
		availOptions.add(TASK_IDX_SHOW_IN_SCHEDULE_UP);
		availOptions.add(TASK_IDX_SHOWN_IN_SCHEDULE_DOWN);
		return availOptions;
	}


	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Returns the value of the first regex key that matches the whole name (String.matches), or
	 * false when none matches; "BEC-T5" matches "BEC-[T](.*)" and gives true, while "HUB-1" gives
	 * false.
	 */
	public static boolean decideChannelInvertedByName(String name) {
		String regex = null;
		boolean ret = false;
		for (String key : channelTypesInvert.keySet()) {
			if (name.matches(key)) {
				regex = key;
				break;
			}
		}
		if (regex != null) {
			ret = channelTypesInvert.get(regex);
		}
		return ret;
	}

	static {
		channelTypesInvert = new HashMap<>();
			channelTypesInvert.put("BEC-[T](.*)", true);
	}
	/**
	 * Fills the UP/STOP/DOWN button command strings. Non-inverted names whose text before the
	 * first '-' is "HUB" get the same strings as other non-inverted names, except that
	 * UP_BUTTON_UP is not assigned; inverted names get a separate set.
	 */
	public void init_BleCommand(Boolean isInverted){
		if(isInverted == false){
			String[] nameParts = this.getName().split("-");
			Log.d("test", nameParts[0]);
			if (nameParts[0].equals("HUB") ) {
				UP_BUTTON_DOWN  = "AT+PIO20";
				STOP_BUTTON_UP   = "AT+PIO31";
				STOP_BUTTON_DOWN  = "AT+PIO30";
				DOWN_BUTTON_UP   = "AT+PIO41";
				DOWN_BUTTON_DOWN  = "AT+PIO40";
			}else {
				UP_BUTTON_UP = "AT+PIO21";
				UP_BUTTON_DOWN  = "AT+PIO20";
				STOP_BUTTON_UP   = "AT+PIO31";
				STOP_BUTTON_DOWN  = "AT+PIO30";
				DOWN_BUTTON_UP   = "AT+PIO41";
				DOWN_BUTTON_DOWN  = "AT+PIO40";
			}
		}else {
			// these is for invert setting
			 UP_BUTTON_UP  = "AT+PIOB0";
			UP_BUTTON_DOWN   = "AT+PIOB1";
			STOP_BUTTON_UP   = "AT+PIOA0";
			STOP_BUTTON_DOWN  = "AT+PIOA1";
			DOWN_BUTTON_UP   = "AT+PIO90";
			DOWN_BUTTON_DOWN   = "AT+PIO91";


		}
	}
	@Override
	public void deviceViewAsyncTask(Context context, BleInstrDoer bleInstrDoer, BleAsyncTaskCompleteListener listener, String task_index) {
		// Context, runner and listener are stored first because the step handlers use them to send
		// commands and report results.
		this.mContext = context;
		this.bleInstrDoer = bleInstrDoer;
		this.bleAsyncTaskCompleteListener  = listener;
		onBleTaskStepComplete(task_index, 0, null);
	}

	@Override
	public void onBleTaskStepComplete(String task_index, int step, ArrayList<String> results) {
		Log.d(TAG, "onBleTaskStepComplete : " + task_index + ";" + step + " ;");
		// Routes a step to its task's handler; an unknown task index is reported to the listener
		// as a failure.
		switch (task_index) {
			case TASK_IDX_WifiHub:
				BleWIFITaskSteps(step, results);
				break;
			case TASK_IDX_ScanWifiHub:
				BleSCANWIFITaskSteps(step, results);
				break;
			default:
				Log.e(TAG, "onBleTaskStepComplete: illegal task index: " + task_index);
				bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(false, task_index);
				break;
		}
	}

	/**
	 * Step 0 sends the scan request as a one-command list; step 1 passes the hub's results
	 * unchanged to the three-argument completion callback, where the activity parses them.
	 */
	public void BleSCANWIFITaskSteps(int step, ArrayList<String> results){
		ArrayList<BleCommand> io_commands = new ArrayList<>();
		switch (step) {
			case 0:
				WIFI_SCAN_NETWORK = "SCANXXXXXXXXXXXXXXXX";
				BleCommand requestCommand_st2 = new BleCommand(WIFI_SCAN_NETWORK, 20L) ;
				io_commands.add(requestCommand_st2);
				bleInstrDoer.bleCommandListApplyStep(io_commands, bleTaskStepCompleteListener, TASK_IDX_ScanWifiHub, 0);
				break;
			case 1:
				 bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(true, TASK_IDX_ScanWifiHub, results);
				break;
			default:
				Log.e(TAG, "BleDOWNTaskSteps: illegal step: " + step);
				break;
		}
	}
	public void BleWIFITaskSteps(int step, ArrayList<String> results) {
		ArrayList<BleCommand> io_commands = new ArrayList<>();
		boolean ok;
		switch (step) {
			case 0:
				// Builds the credential frame, so SSID "Home" and password "pw1" give
				// "WFC->>Home<<->>pw1<<-WFC"; both values are inserted as they are.
				WIFI_SCAN = "WFC->>" + WIFI_SSID + "<<->>" + WIFI_SSID_PASSWORD + "<<-WFC";
				BleCommand requestCommand_st1 = new BleCommand(WIFI_SCAN, 250L);
				bleInstrDoer.sendIndividualBleCommands(requestCommand_st1, bleTaskStepCompleteListener, TASK_IDX_WifiHub, 0);
			break;
			case 1:
				// Success is judged only by whether a result list came back, not by its contents.
				ok = results != null;

				bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(ok, TASK_IDX_WifiHub);
			break;

			default:
				Log.e(TAG, "BleDOWNTaskSteps: illegal step: " + step);
			break;
		}
	}
}
