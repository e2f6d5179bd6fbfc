package com.obvatix

import android.util.Log

/**
 * The log of the ESP32 screens: debug (d) and error (e) lines go to Logcat under the given tag.
 */
object Crashlytics {
    fun d(tag: String?, message: String?) {
        // A null message is logged as the text "null", through Kotlin's toString on a nullable.
        Log.d(tag, message.toString())
    }

    fun e(tag: String?, message: String?) {
        Log.e(tag, message.toString())
    }
}
