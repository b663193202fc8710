/*
 * Wraps two platform calls that exist only from API 26: starting a foreground service and building
 * a NotificationChannel. PlayerActivity calls the first only after checking the SDK version.
 */
package com.evvaren.meytamplayer;

import android.app.NotificationChannel;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

final class PlayerActivityApiHelper {

    /**
     * Static helpers only; the private constructor prevents instances.
     */
    private PlayerActivityApiHelper() {
    }

    static ComponentName startForegroundService(
            Context context,
            Intent serviceIntent
    ) {
        return context.startForegroundService(
                serviceIntent
        );
    }

    static NotificationChannel createNotificationChannel(
            String id,
            CharSequence name,
            int importance
    ) {
        return new NotificationChannel(
                id,
                name,
                importance
        );
    }
}
