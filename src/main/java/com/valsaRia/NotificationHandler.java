/*
 * Posts a single high-priority notification with a fixed title, text, app icon and the default
 * notification sound. showNotification first registers the channel, because from API 26 a
 * notification posted to a channel that does not exist is not shown. It then posts under a
 * constant id.
 */
package com.valsaRia;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class NotificationHandler {
    /**
     * Used for the builder and the channel alike, so both refer to one channel.
     */
    public static final String CHANNEL_ID = "Timer notification";
    private static final String TITLE = "7 Day Pilot Notification";
    private static final String CONTENT = "Pilot 7 day on time is about to expire.";

    public void showNotification(Context context) {
        createNotificationChannel(context);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.icon60x60)
                .setContentTitle(TITLE)
                .setContentText(CONTENT)
                .setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // The id is constant, so each call replaces the earlier notification instead of adding
        // another.
        notificationManager.notify(20190705, builder.build());
    }

    private void createNotificationChannel(Context context) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Name and description are the labels users see for this channel in system settings.
            CharSequence name = "name";
            String description = "description";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                // Called on every showNotification; registering an existing id again does not
                // create a second channel.
                notificationManager.createNotificationChannel(channel);
            }
        }
    }
}
