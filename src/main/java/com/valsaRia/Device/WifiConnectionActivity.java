/*
 * Lets the user pick a nearby Bluetooth LE hub and send it the name and password of a Wi-Fi
 * network. Once the base activity reports the Bluetooth service ready, a four-second LE scan fills
 * a list with devices whose names start with "HUB-". Tapping one records it in shared preferences
 * and the database, wraps it in a WifiController and connects to it. After GATT services are
 * found, the phone's current SSID is prefilled. The Connect button then writes the credentials
 * into WifiController's static fields and starts the WIFIHUB task, whose result comes back through
 * onActionCommandsTaskComplete.
 */
package com.valsaRia.Device;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.valsaRia.BaseBleServiceActivity;
import com.valsaRia.R;
import com.valsaRia.Zone;
import com.valsaRia.ZoneContentsActivity;
import com.torvoto.db.DeviceDB;
import com.torvoto.db.RecordDB;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class WifiConnectionActivity  extends BaseBleServiceActivity {
	/**
	 * Zone received from the launching intent; it scopes the hub's database record and is passed
	 * back when returning to ZoneContentsActivity.
	 */
	private Zone mZone;
	private EditText mEdtWiFiName, mEdtPassword;

	
	private final String TAG = this.getClass().getSimpleName();
	private ListView mHubListView;
	private Context mContext = this;
	private Button mBtnConnect;
	private Handler mHandler = new Handler();
	private ProgressDialog mProgressDialog;
	private ArrayAdapter<String> mHubNameAdapter;
	private ArrayAdapter<String> mWifiAdapter;
	private WifiController mWifiController;

	/**
	 * Hub currently chosen and being connected; null until a list item is tapped and reset on
	 * connect failure, and the Connect button refuses to proceed while it is null.
	 */
	public Device mSelectedHub;
	/**
	 * Scanned hubs, kept index-aligned with mHubNameList so a tapped list position maps straight
	 * to its BluetoothDevice.
	 */
	private LinkedList<BluetoothDevice> mHubList = new LinkedList<BluetoothDevice>();
	private LinkedList<String> mHubNameList = new LinkedList<String>();
	/**
	 * SSIDs parsed from a hub's Wi-Fi scan reply, backing mWifiAdapter.
	 */
	private LinkedList<String> mWifiNameList = new LinkedList<String>();
	private List<ScanResult> wifiList;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_wifi_connection);
		setupView();
		super.onCreate(savedInstanceState);

		// get this once creating app make turning on wifi
		WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		wifiManager.setWifiEnabled(true);
		
		// The caller must supply a Zone extra, since saveHubToDb reads its zone id and
		// onBackPressed passes it on.
		mZone = (Zone) getIntent().getSerializableExtra("Zone");
		
		initHubsList();
		initWifiList();
		
		
		
	}

	@Override
	public void onResume() {
		super.onResume();

		
	}
	
	@Override
	public void onBackPressed(){
		// After the default back handling, ZoneContentsActivity is started explicitly with the
		// same Zone so it reopens on that zone.
		super.onBackPressed();
		Intent intent = new Intent(mContext, ZoneContentsActivity.class);
        intent.putExtra("Zone", mZone);
        startActivity(intent);
	}
	

	@Override
	public void bluetoothServiceReady(boolean ableToUseBLE) {
		// Scanning begins only once the base class reports BLE usable; otherwise the hub list
		// stays empty and an alert is shown.
		if (ableToUseBLE) {
			scanLeDevice(true);
		} else {
			showErrorMessage("Cannot start Bluetooth. Please check your settings.");
		}
	}

	@Override
	public void onBleGattServiceDiscovered() {
		super.onBleGattServiceDiscovered();
		// A non-null bleInstrDoer means commands can be sent; the Wi-Fi field is then prefilled
		// with the phone's own SSID, or left empty when the phone is not fully associated.
		if (bleInstrDoer != null) {
			dismissProgressDialog();
			mEdtWiFiName.setText(getWifiNameFromSystem());
		} else {
			showErrorMessage("Connection failed, please try again.");
			dismissProgressDialog();
			Log.e(TAG, "onBleGattServiceDiscovered : bleInstrDoer is null in activity of" + mWifiController.getName());
		}
	}

	@Override
	public void onConnectFailed() {
		super.onConnectFailed();
		// Clearing the selection lets the same hub be tapped again, since the click handler skips
		// reconnecting only when that hub matches and a connection is up.
		mSelectedHub = null;
		dismissProgressDialog();
	}

	@Override
	public void onActionCommandsTaskComplete(boolean success, String task_index) {
		// Re-enables the Connect button that was disabled when the task started, whether or not it
		// succeeded.
		mIsProcessing = false;
		mBtnConnect.setEnabled(true);
		dismissProgressDialog();
		if (!success) {
			bleFailureWarning();
		} else {
			switch (task_index) {
				case WifiController.TASK_IDX_WifiHub:
					dismissProgressDialog();
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setTitle("Congratulations!");
					builder.setMessage("You have successfully connected to your Wifi Hub.");
					builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Closing this dialog ends the activity.
							finish();
						}
					});
					builder.show();
					break;
			}
		}
	}

	@Override
	public void onActionCommandsTaskComplete(boolean success, String task_index, ArrayList<String> output) {
		mIsProcessing = false;
		switch (task_index) {
			// The hub's reply arrives as one string in output[0], made of entries separated by
			// "</WiFi>". Each entry containing ":[" contributes the text from character 6 up to
			// that marker; for example "<WiFi>Home:[..." has ":[" at index 10, giving "Home".
			// Names are appended, not replacing earlier results.
			case WifiController.TASK_IDX_ScanWifiHub:
				if (output != null && !output.isEmpty()) {
					String txt = output.get(0);
					txt = txt.trim();
					String[] parts = txt.split("</WiFi>");
					for (String wifi : parts
					) {
						int index = wifi.indexOf(":[");
						if (index >= 0) {
							String trimwifi = wifi.substring(6, index);
							System.out.println("scan wifi hub" + trimwifi);
							mWifiNameList.add(trimwifi);
						}
					}
					mWifiAdapter.notifyDataSetChanged();

				}
				break;
		}
		dismissProgressDialog();
	}

	/**
	 * View setup
	 */
	private void setupView() {
		mHubListView = (ListView) findViewById(R.id.listViewHub);
		mEdtPassword = (EditText) findViewById(R.id.edtPassword);
		mEdtWiFiName = (EditText) findViewById(R.id.edtWifi);
		mBtnConnect = (Button) findViewById(R.id.btnConnect);
		mBtnConnect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in the order hub, network name, password; only when all three are
				// present is the button disabled until the task reports back.
				if (mSelectedHub == null) {
					showErrorMessage("Please choose a Wifi Hub to connect.");
				} else if (mEdtWiFiName.getText().toString().isEmpty()) {
					showErrorMessage("Please choose a Wifi network to connect.");
				} else {
					if (mEdtPassword.getText().toString().isEmpty()) {
						showErrorMessage("You need to enter a password.");
					} else {
						mBtnConnect.setEnabled(false);
						showProgressDialog("Connecting ...");
						// The credentials travel through static fields that BleWIFITaskSteps reads
						// at step 0, so they must be set before the task is started.
						WifiController.WIFI_SSID_PASSWORD = mEdtPassword.getText().toString();
						WifiController.WIFI_SSID = mEdtWiFiName.getText().toString();
						connectingOperationBle(WifiController.TASK_IDX_WifiHub);
					}

				}
			}
		});
	}

	private void initHubsList() {
		mHubNameAdapter = new ArrayAdapter<String>(mContext, R.layout.list_black_text, R.id.listview_blackwhite_content, mHubNameList);
		mHubListView.setAdapter(mHubNameAdapter);
		mHubNameAdapter.notifyDataSetChanged();
		mHubListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
				// The position indexes mHubList because the adapter displays mHubNameList, which
				// the scan callback fills in the same order.
				BluetoothDevice selectedBle = mHubList.get(position);
				// Tapping the hub that is already selected and connected does nothing.
				if (mSelectedHub != null && mSelectedHub.getDeviceAddress().equals(selectedBle.getAddress()) && getmIsConnected()) {
					return;
				}
				isDeviceNameInWifiSetUpMode(selectedBle.getName());
				saveHubInfo(selectedBle);
				// The returned device carries the database id used to build the controller.
				Device newDevice = saveHubToDb(selectedBle);
				System.out.println("SSS Selected hub =" + selectedBle.getName() + "position =" + position);
				mWifiController = new WifiController(newDevice.getDeviceID(), newDevice);
				mSelectedHub = newDevice;
				bleServiceConnectDevice(mSelectedHub);
				// Cancelable so the user can abort; the Cancel button closes the BLE service and
				// clears the selection.
				showProgressDialog("Connecting to Hub ...", true);

			}
		});
	}

	private void initWifiList() {
		mWifiAdapter = new ArrayAdapter<String>(mContext, R.layout.list_black_text, R.id.listview_blackwhite_content, mWifiNameList);
	}

	private void saveHubInfo(BluetoothDevice selectedBle) {
		// Remembers the last chosen hub's name and MAC address under the "HubRecord" preferences,
		// overwriting any earlier hub.
		SharedPreferences prefs = getSharedPreferences("HubRecord", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("HubName", selectedBle.getName());
		editor.putString("HubMacAddress", selectedBle.getAddress());
		editor.apply();
	}

	private Device saveHubToDb(BluetoothDevice selectedBle) {
		RecordDB recordDB = new RecordDB(mContext);
		DeviceDB deviceDB = new DeviceDB(mContext);
		long id;
		recordDB.open();
		deviceDB.open();

		//clean old hub record
		deviceDB.deleteDeviceByName(selectedBle.getName());
		deviceDB.deleteHubByZone(mZone.getZoneID());

		int numberDevice;
		// The new device gets the next number after the stored device count, and the count is
		// bumped only when the insert returned a non-negative id; for example, a count of 4
		// creates device 5 and stores 5.
		numberDevice = recordDB.getDeviceNumber();
		//Insert device
		int zoneID = mZone.getZoneID();
		id = deviceDB.createDevice(this.getApplicationContext(), numberDevice + 1, zoneID, "default_make", selectedBle.getName(), "Hub", "default_make", "Off", selectedBle.getAddress(), "default_password",
				0, "default_make", "default_make", "Channel 1", 0, "Channel 2", 0,
				"Channel 3", 0, "Channel 4", 0, "Channel 5", 0, false);
		// update device numbers
		if (id > -1) {
			recordDB.updateDevice(numberDevice + 1);
		} else {
			Log.e(TAG, "saveHubToDb: SSS FAIL TO CREATE DEVICE, ID = " + id);
		}
		System.out.println("SSS ID = " + id);
		// The device is read back by its Bluetooth name rather than by the returned id, so the
		// caller gets whatever row the database holds under that name.
		Device newDev = deviceDB.getDeviceByName(selectedBle.getName());
		deviceDB.close();
		recordDB.close();
		return newDev;
	}
	

	/**
	 * For getting info from BLE, executing AsyncTask to do the job.
	 *
	 * @param task_index
	 */
	private void connectingOperationBle(String task_index) {
		Log.d(TAG, "connectingOperationBle , start do work");
		System.out.println("bleInstrDoer" + bleInstrDoer + " bleAsyncTaskCompleteListener " + bleAsyncTaskCompleteListener + " mContext"
				+ mContext+ " task_index " + task_index+ " mWifiController"
				+ mWifiController.getDeviceAddress());

		// Hands the BLE command runner and this activity's completion listener to the controller,
		// which runs the task steps and reports through onActionCommandsTaskComplete.
		mWifiController.deviceViewAsyncTask(mContext, bleInstrDoer, bleAsyncTaskCompleteListener, task_index);
	}

	private boolean isDeviceNameInWifiSetUpMode(String name) {
		return false;
	}


	private void showErrorMessage(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(msg);
		builder.setPositiveButton("Ok", null);
		builder.show();
	}

	private void scanLeDevice(final boolean enable) {
		if (enable) {
			// Stops scanning after a pre-defined scan period.
			mHubList.clear();
			// Both lists are cleared together so they stay index-aligned for the new scan.
			mHubNameList.clear();
			mBluetoothAdapter.startLeScan(mLeScanCallback);
			// After 4000 ms the scan is stopped and the hub list refreshed.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
					mHubNameAdapter.notifyDataSetChanged();

				}
			}, 4000L);
		} else {
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}

	// Device scan callback.
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Runs on the UI thread so the lists and adapter are only touched from there;
					// devices already listed or without a name are ignored.
					if (mHubList.contains(device) || (device.getName() == null || device.getName().isEmpty())) {
						return;
					}
					// Only names whose text before the first '-' is exactly "HUB" are kept:
					// "HUB-01" passes, while "HUB01" (no dash) and "BEC-T1" are dropped.
					int pos = device.getName().indexOf("-");
					if (pos==-1) return;
					String type = device.getName().substring(0,pos);
					if (type.equals("HUB")) {
						System.out.println("SSS Found a DEVICE +" + device.getName());
						mHubList.add(device);
						mHubNameList.add(device.getName());
					}
					mHubNameAdapter.notifyDataSetChanged();
				}
			});
		}
	};

	private void showProgressDialog(String msg) {
		showProgressDialog(msg, false);
	}

	private void showProgressDialog(final String msg, final boolean cancelable) {
		// Any dialog already showing is dismissed first, so at most one progress dialog is
		// visible.
		dismissProgressDialog();
		mProgressDialog = new ProgressDialog(mContext);
		if (cancelable) {
			mProgressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					bleServiceClose();
					cleanSelectedDev();

					dialog.cancel();
				}
			});
		}
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setMessage(msg);
		mProgressDialog.show();
	}

	private void dismissProgressDialog() {
		if (mProgressDialog == null)
			return;
		mProgressDialog.dismiss();
	}

	public String getWifiNameFromSystem() {
		Context context = getApplicationContext();
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifiManager.getConnectionInfo();
		String ssid = "";
		// The SSID is read only when the supplicant reports a completed association; otherwise the
		// empty string is returned.
		if (info.getSupplicantState() == SupplicantState.COMPLETED) {
			ssid = info.getSSID();
			ssid = removeFirstLastChar(ssid);
			System.out.println("SSS WIFI ssid = " + ssid);
		}
		return ssid;
	}

	/**
	 * Drops the first and last characters, so the quotes around "\"Home\"" are removed to give
	 * Home; returns null for null or empty input.
	 */
	public static String removeFirstLastChar(String s) {
		return (s == null || s.length() == 0)
				? null
				: (s.substring(1, s.length() - 1));
	}

	
	
	

	
}
