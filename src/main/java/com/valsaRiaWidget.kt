package com

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.util.Log
import com.LORVINIX.deleteTitlePref
import com.LORVINIX.widget_device_linking

/**
 * Implementation of App Widget functionality.
 */
class valsaRiaWidget : AppWidgetProvider() {

    /**
     * Resolves to the runtime class name, so a subclass logs under its own name.
     */
    private val TAG = "SSS " + this::class.java.getSimpleName()

    fun getTAG(): String {
        return TAG
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        Log.d(TAG, "onUpdate Widget...")
        // There may be multiple widgets active, so update all of them
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // When the user deletes the widget, delete the preference associated with it.
        for (appWidgetId in appWidgetIds) {
            deleteTitlePref(context, appWidgetId)
        }
    }

    override fun onEnabled(context: Context) {
        // Enter relevant functionality for when the first widget is created
    }

    override fun onDisabled(context: Context) {
        // Enter relevant functionality for when the last widget is disabled
    }

    /**
     * A click is handled only when both the widget ID and its linked device ID are non-negative;
     * -1 is used as the missing marker for both.
     */
    override fun onReceive(context: Context, intent: Intent) {
        if(MyOnClick == intent.action) {
            val widgetId = intent.getIntExtra(CONFIG.INTENT_TYPES.WIDGET_ID, -1)
            Log.e(TAG,"Button clicked!!!!! onReceive widget id "+widgetId + "intent ="+intent)
            if (widgetId < 0){
                Log.e(TAG,"Widget ID is invalid ="+widgetId)
                return
            }
            // The first argument true requests a lookup; the null third argument is passed as
            // given.
            var device_id = widget_device_linking(true,widgetId,null)
            if (device_id < 0){
                Log.e(TAG,"Device ID is not available with widget ="+widgetId)
                return
            }
            Log.d(TAG,"device id ="+device_id)
            val bleIntent = Intent(context, AppWidgetBleService::class.java)
            // get the value of extra data from the intent of the widget and pass it to the service.
            bleIntent.putExtra(CONFIG.INTENT_TYPES.TASK, "ON")
            bleIntent.putExtra(CONFIG.INTENT_TYPES.WIDGET_ID, widgetId)
            bleIntent.putExtra(CONFIG.INTENT_TYPES.DEVICE_ID, device_id)
            context.startService(bleIntent)
        }
        // Called for every intent, including clicks, so the standard update and delete callbacks
        // still dispatch.
        super.onReceive(context, intent)
    }
}
