/*
 * Runs as a started service: every start command makes sure its notification channel exists and
 * promotes the service to the foreground with an ongoing notification. It refuses binding, so its
 * lifetime follows only start and stop calls.
 */
package com.evvaren.meytamplayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * Keeps the app in the foreground while PlayerActivity plays. PlayerActivity starts it through
 * startForegroundService from API 26, so it calls startForeground at once.
 */
public class PlayerForegroundService extends Service {

    private static final String CHANNEL_ID = "player";
    private static final int NOTIFICATION_ID = 1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification channels exist only from API 26. Creating a channel whose id already exists
        // does not fail, so repeating this on every start is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(
                    PlayerActivityApiHelper.createNotificationChannel(
                            CHANNEL_ID,
                            getString(R.string.app_name),
                            NotificationManager.IMPORTANCE_LOW
                    )
            );
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Playing")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOngoing(true)
                .build();
        // Reusing the same id on each start replaces the one notification instead of stacking new
        // ones.
        startForeground(NOTIFICATION_ID, notification);
        // START_STICKY asks the system to recreate the service after it is killed. The intent may
        // then be null, and this method never reads it.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
