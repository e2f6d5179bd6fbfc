package com.LORVINIX

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import com.LORVINIX.repositories.WidgetConfigRepository
import com.updateAppWidget
import com.valsaRia.R

/**
 * The widget's set-up, opened by the launcher for a new widget (extra EXTRA_APPWIDGET_ID): it lists
 * the zones' devices a widget may drive, and the one tapped is linked to the widget. Leaving
 * without a tap (Back) cancels the widget.
 */
class WidgetConfigActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set first, so leaving by any path before a row is tapped reports cancelled and the
        // launcher drops the new widget.
        setResult(RESULT_CANCELED)
        setContentView(R.layout.activity_widget_config)
        val widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        // A copy: the repository refills its one list on each request.
        val devices = WidgetConfigRepository.getInstance().getWidgetDevices(this).toList()
        val list = findViewById<ListView>(R.id.widgetDevices)
        // With no devices, the "no devices" view shows in place of the empty list.
        list.emptyView = findViewById(R.id.widgetNoDevices)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1,
            devices.map { getString(R.string.widget_config_row, it.zone.name, it.device.name) })
        list.setOnItemClickListener { _, _, position, _ ->
            widget_device_linking(false, widgetId, devices[position].device.deviceID)
            updateAppWidget(this, AppWidgetManager.getInstance(this), widgetId)
            // RESULT_OK with the widget id is what makes the launcher keep the widget.
            setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))
            finish()
        }
    }
}
