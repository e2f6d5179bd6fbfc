package com.valsaRia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarm that TimerNotification sets (the weekly pilot reminder, or the ten-second
 * demo alarm) and posts the "7 Day Pilot Notification".
 */
public class AlertReceiver extends BroadcastReceiver {

    /**
     * Runs for both alarms alike; the intent is not read, so any extras on it are ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        new NotificationHandler().showNotification(context);
    }
}
