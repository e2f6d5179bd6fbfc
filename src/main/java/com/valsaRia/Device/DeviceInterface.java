/*
 * Sets the contract each device kind fulfils: drawing its tile in the zone grid, offering schedule
 * options, running a tap's command sequence over BLE or against a discovered network host, opening
 * its own screen, and turning commands into POST parameters.
 */
package com.valsaRia.Device;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;

import com.valsaRia.Device.BleAsyncInterface.BleAsyncTaskCompleteListener;
import com.valsaRia.Device.NsdAsyncInterface.NsdAsyncInterface;
import com.valsaRia.Zone;
import com.valsaRia.ZoneContentsActivity;
import com.torvoto.commands.BleInstrDoer;

import java.util.ArrayList;
import java.util.HashMap;

public interface DeviceInterface {

	// view presenting
	public void showInAdapter(Context mContext, View nowView);

	public String getScheduleDeviceName();

	public ArrayList<String> getAvailScheduleOptions();

	/**
	 * Maps one of the strings from getAvailScheduleOptions to the command that is stored for it.
	 */
	public String getScheduleCommand(String selected);

	// view on clicked, Bluetooth mode and WiFi mode.
	public void onGridClickAsynctask(Context mContext, BleInstrDoer bleInstrDoer,
									 BleAsyncTaskCompleteListener bleAsyncTaskCompleteListener);

	public void deviceViewAsyncTask(Context mContext, String serviceHostAddress,
									NsdAsyncInterface nsdAsyncTaskCompleteListener,
									String taskIndex, String[] params);

	/**
	 * BLE overload: the outcome goes back to the listener under taskIndex.
	 */
	public void deviceViewAsyncTask(Context mContext, BleInstrDoer bleInstrDoer,
									BleAsyncTaskCompleteListener bleAsyncTaskCompleteListener,
									String taskIndex);

	// goto this device view
	public void toDeviceActivity(Context mContext, ZoneContentsActivity activity, Zone zone);

	/**
	 * Splits a command string into the key/value pairs sent in a POST request.
	 */
	HashMap<String, String> commandToPostParas(String command);

	public void animationEffects(Animation animation, long duration);
}
