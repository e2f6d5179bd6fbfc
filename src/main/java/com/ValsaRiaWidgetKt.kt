/*
 * Builds the home-screen widget view and the click broadcast behind its buttons. updateAppWidget
 * loads the widget's saved title and puts it in the view. It makes both buttons send the same
 * MyOnClick broadcast, built by getPendingSelfIntent, back to valsaRiaWidget with the widget ID
 * attached.
 */
@file:JvmName("ValsaRiaWidgetKt")

package com

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.RemoteViews
import com.LORVINIX.loadTitlePref
import com.valsaRia.R

const val MyOnClick = "myOnClickTag"

fun getPendingSelfIntent(context: Context, action: String, widgetId: Int): PendingIntent {
    Log.d("SSS valsaRiaWidget", "getPendingSelfIntent: widget with id ${widgetId}")
    val intent = Intent(context, valsaRiaWidget::class.java)
    intent.action = action
    intent.putExtra(CONFIG.INTENT_TYPES.WIDGET_ID,widgetId)
    // The widget id is the request code, so each widget keeps its own PendingIntent and "Widget ID".
    return PendingIntent.getBroadcast(context, widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT)
}

fun updateAppWidget(
    context: Context,
    appWidgetManager: AppWidgetManager,
    appWidgetId: Int
) {
    Log.d("SSS valsaRiaWidget", "updateAppWidget: Updating widget with id ${appWidgetId}")
    val titleName = loadTitlePref(context, appWidgetId)
    // Construct the RemoteViews object
    val views = RemoteViews(context.packageName, R.layout.i_flame_widget)
    views.setTextViewText(R.id.title, titleName)
    // Both buttons get the same action and widget ID, so the receiver cannot tell which button was
    // tapped.
    views.setOnClickPendingIntent(R.id.widgetButton, getPendingSelfIntent(context, MyOnClick, appWidgetId))
    views.setOnClickPendingIntent(R.id.widgetButton2, getPendingSelfIntent(context, MyOnClick, appWidgetId))

    // Instruct the widget manager to update the widget
    appWidgetManager.updateAppWidget(appWidgetId, views)
}
