/*
 * Builds the low-importance, ongoing notification for the lock service. On Android O and later it
 * first registers the channel that this notification is posted to. A new Notification is built on
 * each call, and registering the same channel id again does not add a second channel.
 */
package com.applocker.core.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.soltara.security.applock.R;

/**
 * The ongoing notification that keeps the lock service in the foreground.
 */
public class NotificationUtils {
    public static final String CHANNEL_ID = "app_lock_service";

    public static Notification buildForegroundNotification(Context context) {
        // Notification channels exist only from API 26, so older systems skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.lock_notification_channel), NotificationManager.IMPORTANCE_LOW);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        // setOngoing keeps the user from swiping the notification away while the service runs.
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentTitle(context.getString(R.string.lock_notification_title))
                .setOngoing(true)
                .build();
    }
}
