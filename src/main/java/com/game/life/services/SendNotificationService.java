/*
 * On every broadcast it builds a notification whose tap starts SplashActivity, then posts it under
 * one fixed id, so at most one reminder is shown at a time.
 */
package com.game.life.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.game.life.activities.SplashActivity;
import com.quarks.life.R;

/**
 * Receives the daily alarm set by SplashActivity and posts a reminder to play. Tapping the
 * reminder opens SplashActivity.
 */
public class SendNotificationService extends BroadcastReceiver {

    /**
     * Reusing the same id makes a new reminder replace any earlier one that is still showing,
     * rather than stack beside it.
     */
    private static final int REMINDER_NOTIFICATION_ID = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent splashIntent = new Intent(context, SplashActivity.class);
        // NEW_TASK is required to start an activity from a receiver's context; CLEAR_TOP removes
        // activities above an existing SplashActivity.
        splashIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across broadcasts and
        // refreshes its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, splashIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // setAutoCancel removes the reminder once it is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_stars_black_24dp)
                .setContentTitle(context.getString(R.string.reminderTitle))
                .setContentText(context.getString(R.string.reminderText))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(REMINDER_NOTIFICATION_ID, builder.build());
    }
}
