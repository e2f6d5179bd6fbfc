/*
 * Schedules and cancels one exact wall-clock alarm that broadcasts to AlertReceiver. Both methods
 * use the same PendingIntent, so a new start replaces any earlier alarm and cancel clears it.
 */
package com.valsaRia.Device.Blind

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.valsaRia.AlertReceiver
import java.util.Date

class TimerNotification(val activity: Context) {

    private val alarmManager: AlarmManager = activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    private val intent : Intent = Intent(activity, AlertReceiver::class.java)
    private val pendingIntent: PendingIntent = PendingIntent.getBroadcast(activity, 1, intent, PendingIntent.FLAG_IMMUTABLE)

    fun startAlarm(alarmSeconds : Int) {
        println("SSS alarm start >$alarmSeconds")
        // Int arithmetic: ONE_WEEK_IN_SEC gives 604800000 ms, which fits in an Int. RTC_WAKEUP
        // wakes the device at that moment.
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, Date().time + (alarmSeconds * 1000) , pendingIntent)
    }

    fun cancelAlarm() {
        println("SSS Canceling alarm")
        // Matches on the same request code 1 and Intent, so it removes the alarm set by
        // startAlarm.
        alarmManager.cancel(pendingIntent)
    }

    companion object {
        val ONE_WEEK_IN_SEC = 604800 //One Week
        val TEN_SEC = 10
    }


}
