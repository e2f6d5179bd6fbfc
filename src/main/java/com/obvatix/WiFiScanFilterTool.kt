/*
 * Reads WifiManager's last scan results without starting a new scan, sorts them from strongest to
 * weakest signal and keeps 2.4 GHz networks that have a name.
 */
package com.obvatix

import android.app.Activity
import android.content.Context
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager

object WiFiScanFilterTool {
    private val TAG = "SSS " + WiFiScanFilterTool::class.java.simpleName
    //print the wifi near by, but no connect or disconnect in below code
    fun get2400GzWiFi(activity: Activity): List<ScanResult> {
        val wifiManager =
            activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val scanResult = wifiManager.scanResults
        if (scanResult.size > 1) {
            scanResult.sortByDescending { it.level }
        }

        return scanResult
            .filter { it.frequency <= 2500 }
            .filter { it.SSID.isNotEmpty() }
    }

}
