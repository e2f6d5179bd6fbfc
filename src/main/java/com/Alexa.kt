/*
 * Gathers every zone that has a hub, with its devices whose isIs_Alexa_enabled flag is set, into
 * one JSON object. It writes that object as UTF-8 to a temporary file and uploads the file to an
 * S3 bucket. addAlexaSupport runs the steps in order: alexaBuildingConfig reads the zone and
 * device databases, then uploadtos3 starts an asynchronous transfer whose listener reports the
 * result. Any exception before the upload starts is logged and ends the flow, so nothing is sent.
 * The Cognito sub from AppHelper names both the temporary file and the S3 key, so each user has
 * one key that every new upload replaces.
 */
package com

import android.app.Activity
import android.content.Context
import android.os.Build
import android.util.Log
import android.widget.Toast
import com.Login.AppHelper
import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.amazonaws.regions.Regions
import com.amazonaws.services.s3.AmazonS3
import com.amazonaws.services.s3.AmazonS3Client
import com.valsaRia.Device.Blind.DialogHandler
import com.valsaRia.R
import com.torvoto.db.DeviceDB
import com.torvoto.db.ZoneDB
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.nio.charset.StandardCharsets

const val TAG:String = "SSS Alexa"

fun addAlexaSupport(activity:Activity){
    try {
        val context = activity.applicationContext
        val alexaJson= alexaBuildingConfig(context)
        // Create device lists files
        val file = File.createTempFile(AppHelper.getCognitoSub(), ".json")

        Log.e(TAG,"Alexa JSON = "+alexaJson)

        val writer = BufferedWriter(OutputStreamWriter(FileOutputStream(file), StandardCharsets.UTF_8))
        writer.write(alexaJson.toString())
        writer.close()
        // Read from file for sanity check.
        val inputLines = file.bufferedReader().readLines()
        println("$TAG Creating file Done. File = $inputLines")
        uploadtos3(activity,file)
    } catch (e: java.lang.Exception) {
        // Only the message is logged, so an exception with a null message leaves no log line.
        e.message?.let { Log.e(TAG, it) }
    }
}

fun alexaBuildingConfig(context: Context) : JSONObject{
    val appName = context.resources.getString(R.string.app_name)
    val jsonConfig = JSONObject()
    val deviceDB = DeviceDB(context)
    val zoneDB=ZoneDB(context)
    zoneDB.open()
    val zones = zoneDB.allZones
    zoneDB.close()
    val deviceName = Build.MODEL

    // Populate JSON config object
    jsonConfig.put("dbV", "1.0")
    jsonConfig.put("nam", deviceName)
    jsonConfig.put("mod", deviceName)
    jsonConfig.put("ver", Build.VERSION.RELEASE)
    jsonConfig.put("ID", "3A4432F1-FF95-4A32-99F9-9DAF3737A70A")


    val arrayOfZones = JSONArray()
    for (zone in zones){
        // The device database is opened and closed around each single query, so it is not left
        // open while JSON is built or when a zone is skipped.
        deviceDB.open();
        val connectedHub = deviceDB.getHubByZone(zone.zoneID)
        deviceDB.close();
        // A zone without a hub is left out of the zones array, devices included, because every
        // device entry needs the hub ID.
        if (connectedHub == null){
            Log.e(TAG,"No hub in this zone with id ${zone.zoneID} and name =${zone.name}")
            continue
        }
        val zoneObj = JSONObject()
        zoneObj.put("apNm", appName)
        zoneObj.put("zNm", zone.name) // name of zone
        zoneObj.put("zLoc", zone.location) // address of the zone
        zoneObj.put("zLat", zone.latitude.toString())
        zoneObj.put("zLon", zone.longitude.toString())

        deviceDB.open();
        val devices = deviceDB.getAllDevicesWithoutWeatherByZone(zone.zoneID)
        deviceDB.close();

        val arrayOfDevices = JSONArray()
        for (device in devices){
            Log.d(TAG,device.toString())
            if (!device.isIs_Alexa_enabled){ // Skip non alexa enabled devices
                continue
            }
            val deviceObj = JSONObject()
            deviceObj.put("nam",device.description) // name of device
            deviceObj.put("dsc", "Fireplace")
            deviceObj.put("chn",0)
            // Example: a device address of AA:BB:CC:DD:EE:FF becomes AABBCCDDEEFF.
            deviceObj.put("bMAC",device.deviceAddress.replace(":","")) // MAC address need to remove ":"
            // Inserts an underscore after the fifth character of the hub name, then drops the
            // first four characters. For a hub named HUB01A2B3 this gives HUB01_A2B3 and then
            // 1_A2B3. A name shorter than five characters throws here, which aborts the whole
            // build through the catch in addAlexaSupport.
            var hubId = (connectedHub.name.substring(0,5)+"_"+
                    connectedHub.name.substring(5)).substring(4)
            deviceObj.put("hbID",hubId) // Hub ID derived from the hub name
            deviceObj.put("man", appName) // Manufacturer name of the device
            deviceObj.put("btN",device.name)
            deviceObj.put("sDy",0)
            deviceObj.put("swM",0)
            deviceObj.put("AAC",0)
            deviceObj.put("Swp",0)
            arrayOfDevices.put(deviceObj)
        }
        zoneObj.put("devices",arrayOfDevices)
        arrayOfZones.put(zoneObj)
    }
    jsonConfig.put("zones", arrayOfZones)

    return jsonConfig
}

fun uploadtos3(activity: Activity, file: File?) {
    // A null file does nothing: no upload starts and no message is shown.
    if (file != null) {
        val credentialsProvider = CognitoCachingCredentialsProvider(
            activity.applicationContext,
            "YOUR_IDENTITY_POOL_ID", // Identity pool ID
            Regions.US_EAST_1 // Region
        )
        val s3: AmazonS3 = AmazonS3Client(credentialsProvider)
        val bucket_name: String = "example-userfiles-bucket"
        val transferUtility = TransferUtility(s3, activity.applicationContext)
        val key_name: String = "device_lists/devices_" + AppHelper.getCognitoSub() + ".json"
        // upload returns at once; the transfer runs in the background, and its outcome arrives
        // only through the listener set below.
        var uploadObserver = transferUtility.upload(bucket_name, key_name, file)
        Log.d(TAG, "uploadtos3: sub = " + AppHelper.getCognitoSub())
        uploadObserver.setTransferListener(object : TransferListener {
            override fun onStateChanged(id: Int, state: TransferState) {
                if (state == TransferState.COMPLETED) {
                    // Handle a completed upload.
                    println("$TAG Upload succeed.")
                    // Only COMPLETED shows the confirmation dialog; states other than COMPLETED
                    // and FAILED are just logged.
                    DialogHandler.displayConfirmationActivity(activity,"Complete","Device profile updated.")
                } else if (state == TransferState.FAILED) {
                    Toast.makeText(
                        activity.applicationContext,
                        "Failed to upload",
                        Toast.LENGTH_LONG
                    ).show()
                    Log.d(TAG, "onStateChanged: failed to upload")
                } else {
                    Log.d(TAG, "onStateChanged: ${state}")
                }
            }

            override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {
                Log.d(TAG, "onProgressChanged: ")
            }

            override fun onError(id: Int, ex: Exception) {
                Log.e(TAG, "onError: ${ex}" )
            }
        })
    }
}
