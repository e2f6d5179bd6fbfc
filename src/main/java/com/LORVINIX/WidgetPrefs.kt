package com.LORVINIX

import android.content.Context
import com.PreferenceHelper
import com.torvoto.db.DeviceDB
import com.valsaRia.R

// Which device each home-screen widget drives, kept in the app's preferences under one key per
// widget; the widget's title is the linked device's name.

private const val PREF_PREFIX_KEY = "WIDGET_DEVICE_"

/**
 * With [lookup] true, returns the id of the device linked to the widget, -1 if none.
 * With [lookup] false, links the widget to [deviceId] (null unlinks) and returns the link.
 */
fun widget_device_linking(lookup: Boolean, widgetId: Int, deviceId: Int?): Int {
    if (!lookup) {
        // Unlinking stores "" instead of removing the key; a lookup treats "" like a missing key.
        PreferenceHelper.write(PREF_PREFIX_KEY + widgetId, deviceId?.toString() ?: "")
    }
    // Read back after a write too, so the return is what is stored: "12" gives 12, while "" or any
    // non-number gives -1.
    return PreferenceHelper.read(PREF_PREFIX_KEY + widgetId, "").toIntOrNull() ?: -1
}

/** The widget's title: the linked device's name, or the "no device" text. */
fun loadTitlePref(context: Context, appWidgetId: Int): String {
    val deviceId = widget_device_linking(true, appWidgetId, null)
    // Ids below 0 mean no link. A device deleted since linking (getDevice null) also gets the "no
    // device" text.
    if (deviceId >= 0) {
        val db = DeviceDB(context)
        db.open()
        val device = db.getDevice(deviceId)
        db.close()
        if (device != null) return device.name
    }
    return context.getString(R.string.widget_no_device)
}

/** Forgets the removed widget's device, and with it its title. */
fun deleteTitlePref(context: Context, appWidgetId: Int) {
    widget_device_linking(false, appWidgetId, null)
}
