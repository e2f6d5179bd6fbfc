/*
 * Looks up the user's Cognito sub after a Google or Facebook sign-in by sending a GET on a new
 * thread to the auth API base URL plus path, with the provider token as the Authorization header.
 * The "Sub" from the JSON reply is stored through AppHelper.updateSignInInfo, together with the
 * token and the provider that path names. Errors are only logged, so callers see the result only
 * in AppHelper.
 */
package com.Login

import android.util.Log
import java.io.IOException
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

private val TAG = "SSS AWSService"

fun retrieveCognitoSubAfterSocialSignIn(token: String, path: String ) {
    val client = OkHttpClient().newBuilder()
        .build()
    val request = Request.Builder()
        .url(com.ServerURLs.at("https://auth-api.example/")+path)
        .method("GET", null)
        .addHeader("Authorization", token)
        .build()

    thread {

        // Blocking execute is fine here only because this runs off the calling thread; a network
        // failure is logged and leaves no body, which the try below then gives up on.
        val jsonString = try {
            client.newCall(request).execute().body?.string()
        } catch (e: IOException) {
            Log.e(TAG, "retrieveCognitoSubAfterSocialSignIn: $e")
            null
        }
        if (jsonString != null) {
            Log.d(TAG, "retrieveCognitoSubAfterSocialSignIn:"+jsonString)
        } else Log.d(TAG, "retrieveCognitoSubAfterSocialSignIn: null jsonString")

        try {
            val json = JSONObject(jsonString)
            System.out.println("SSSS "+json.getString("Sub") + "with " + path)

            // Only the exact strings "google" and "facebook" store anything; any other path parses
            // the reply and then drops it.
            if (path == "google") {
                AppHelper.updateSignInInfo(json.getString("Sub"), token, AppHelper.SignInIdentityProvider.Google)
            } else if (path == "facebook") {
                AppHelper.updateSignInInfo(json.getString("Sub"), token, AppHelper.SignInIdentityProvider.Facebook)
            }
        } catch (e: java.lang.Exception) {
            // A reply without "Sub" throws in getString and ends up here, logged only.
            e.message?.let { Log.e(TAG, it) }
        }
    }
}
