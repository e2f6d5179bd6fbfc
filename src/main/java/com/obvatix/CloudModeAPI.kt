/*
 * Sends a device's commands and state queries to cloud HTTP endpoints as JSON POSTs. Both
 * functions derive the cloud device id from the thing name and set Authorization and
 * IdentityProvider headers from AppHelper. They then run the blocking call on a new thread.
 * queryStatus stores the returned CID in IoTHandler.cid and, on a 200 answer, hides the activity's
 * waiting screen and calls onConnected on the UI thread. publish only logs the answer.
 */
package com.obvatix

import android.util.Log
import android.view.View

import com.Login.AppHelper
import com.valsaRia.Device.Blind.BlindActivity
import com.valsaRia.Device.Blind.IoTHandler

import java.io.IOException

import kotlin.concurrent.thread

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

object CloudModeAPI {

    private const val TAG = "CloudModeAPI"

    fun queryStatus(thingName: String, blindActivity: BlindActivity){
        // Characters at indices 5 through 10 inclusive are kept, six in all. For example
        // "ABCDE123456XY" gives "WiFi_HUB-G_123456". A name shorter than 11 characters throws
        // here, before any request is built.
        val awsThingName = "WiFi_HUB-G_" + thingName.slice(5..10)
        val client = OkHttpClient().newBuilder().build()

        val obj = JSONObject()
        obj.put("DeviceID",awsThingName)

        val mediaType: MediaType = "application/json; charset=utf-8".toMediaType()
        val body: RequestBody = obj.toString().toRequestBody(mediaType)
        // The request, with the token and provider values, is built on the caller's thread before
        // the worker starts.
        val request: Request = Request.Builder()
            .url(com.ServerURLs.at("https://gateway.example/get-state"))
            .method("POST", body)
            .addHeader("Authorization", AppHelper.getAccessTokenString())
            .addHeader("IdentityProvider", AppHelper.getIdentityProvider().toString())
            .build();

        // Starts at once; execute blocks, and Android rejects network calls on the main thread.
        thread(true) {
            Log.e(TAG, "Querying status ... $awsThingName")
            val response: Response = try {
                client.newCall(request).execute()
            } catch (e: IOException) {
                // No answer (no network, time-out) is only logged, as a non-200 answer is
                Log.e(TAG, "queryStatus for $awsThingName: $e")
                return@thread
            }
            val resCode = response.code
            Log.e(TAG, "queryStatus for $awsThingName: res code =${resCode}")
            // The body can be read only once, so it is kept in status for both the parse and the
            // log.
            val status = response.body?.string()
            if ( status != null){
                if (resCode == 200){
                    // Reset to 1 first, so a missing or non-numeric state.desired.CID leaves cid
                    // at 1. A CID of "7" sets it to 7.
                    IoTHandler.cid=1
                    try {
                        IoTHandler.cid  = Integer.parseInt(JSONObject(status).getJSONObject("state").getJSONObject("desired").getString("CID"))
                        Log.d(TAG, "run: cid = ${IoTHandler.cid}")
                    }catch (e:Exception){
                        Log.e(TAG, "queryStatus: e:$e", )
                    }
                    // View changes must happen on the UI thread, and they happen on every 200
                    // answer, even when the CID parse failed.
                    blindActivity.runOnUiThread {
                        blindActivity.waitingscreenLayout.visibility = View.GONE
                        blindActivity.onConnected()
                    }

                }else{
                    // On a non-200 answer the waiting screen stays up and onConnected is not
                    // called.
                    Log.e(TAG, "getShadow: something went wrong because $status")

                }
            }
        }
    }

    fun publish (command:String, thingName:String) {
        // Derived the same way as in queryStatus, so the same name length rule applies.
        val awsThingName = "WiFi_HUB-G_" + thingName.slice(5..10)
        Log.d(TAG, "publish: To do $command for $awsThingName")

        // send to the cloud api via HTTP POST

        val client = OkHttpClient().newBuilder().build()

        val obj = JSONObject()
        obj.put("DeviceID",awsThingName)
        // The command string is sent unchanged inside the JSON body.
        obj.put("Command",command)

        val mediaType: MediaType = "application/json; charset=utf-8".toMediaType()
        val body: RequestBody = obj.toString().toRequestBody(mediaType)
        val request: Request = Request.Builder()
            .url(com.ServerURLs.at("https://gateway.example/send-command"))
            .method("POST", body)
            .addHeader("Authorization", AppHelper.getAccessTokenString())
            .addHeader("IdentityProvider", AppHelper.getIdentityProvider().toString())
            .build();

        // Returns at once to the caller, which gets no result or error from this call.
        thread(true) {
            Log.e(TAG, "send command to api ")
            // Fire-and-forget: the response is only logged, and so is a network failure.
            val response: Response = try {
                client.newCall(request).execute()
            } catch (e: IOException) {
                Log.e(TAG, "publish for $awsThingName: $e")
                return@thread
            }
            val resCode = response.code
            Log.e(TAG, "queryStatus sendCommand: res code =${resCode}")
            val status = response.body?.string()
            if ( status != null){
               // A body that is not a JSON object is logged as it came.
               try {
                   Log.d(TAG, JSONObject(status).toString())
               } catch (e: JSONException) {
                   Log.d(TAG, status)
               }
            }
        }

    }

}
