package com.valsaRia.Device;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valsaRia.R;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Screen of a Wi-Fi hub, opened by WifiController.toDeviceActivity with the "Device" and "Zone"
 * extras. Like every device screen it connects to the hub over BLE; it then asks the hub which
 * Wi-Fi networks it sees (WifiController's SCANWIFIHUB task) and lists them. "Set up" opens
 * WifiConnectionActivity, which sends the hub a network name and password (WIFIHUB).
 */
public class WifiControllerActivity extends DeviceBaseBleActivity {

    private WifiController mWifiController;
    private final LinkedList<String> mNetworkNames = new LinkedList<String>();
    private ArrayAdapter<String> mNetworkAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_controller);
        ((TextView) findViewById(R.id.wifi_controller_title)).setText(selected_dev.getDescription());
        mWifiController = new WifiController(selected_dev.getDeviceID(), selected_dev);
        mNetworkAdapter = new ArrayAdapter<String>(this, R.layout.list_black_text, R.id.listview_blackwhite_content, mNetworkNames);
        ((ListView) findViewById(R.id.listViewHubNetworks)).setAdapter(mNetworkAdapter);
    }

    @Override
    public void onBleGattServiceDiscovered() {
        super.onBleGattServiceDiscovered();
        // The flag is cleared first, otherwise the scan below could be refused by a busy flag left
        // from earlier.
        mIsProcessing = false;
        scanHubNetworks();
    }

    public void scanButtonOnClick(View view) {
        scanHubNetworks();
    }

    public void setUpButtonOnClick(View view) {
        Intent intent = new Intent(this, WifiConnectionActivity.class);
        intent.putExtra("Zone", zone);
        // This screen's service is unregistered before the next activity starts.
        unRegisterService();
        startActivity(intent);
    }

    private void scanHubNetworks() {
        // Only one hub task runs at a time. The call is ignored while disconnected or while a task
        // is running.
        if (bleInstrDoer == null || !getmIsConnected() || mIsProcessing) {
            return;
        }
        mIsProcessing = true;
        mWifiController.deviceViewAsyncTask(this, bleInstrDoer, bleAsyncTaskCompleteListener, WifiController.TASK_IDX_ScanWifiHub);
    }

    @Override
    public void onActionCommandsTaskComplete(boolean success, String task_index) {
        mIsProcessing = false;
        if (!success) {
            bleFailureWarning();
        }
    }

    /** The hub answers "<WiFi>NAME:[...]</WiFi>" for each network, as WifiConnectionActivity reads it. */
    @Override
    public void onActionCommandsTaskComplete(boolean success, String task_index, ArrayList<String> output) {
        mIsProcessing = false;
        // Cleared before parsing, so a failed or empty reply leaves an empty list rather than
        // stale names.
        mNetworkNames.clear();
        if (output != null && !output.isEmpty()) {
            // Splitting on the closing tag drops the trailing empty piece. Each piece is then
            // "<WiFi>NAME:[...]".
            for (String wifi : output.get(0).trim().split("</WiFi>")) {
                int index = wifi.indexOf(":[");
                // "<WiFi>" is 6 characters, so the name starts at 6 and ends at the first ":[".
                // For "<WiFi>Home:[-40]", index is 10, giving "Home". Pieces without ":[" (index
                // -1) are skipped.
                if (index >= 6) {
                    mNetworkNames.add(wifi.substring(6, index));
                }
            }
        }
        mNetworkAdapter.notifyDataSetChanged();
    }
}
