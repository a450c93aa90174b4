/*
 * Wraps the NotificationChannel constructor in a static method restricted to API 26. Callers get a
 * channel with the given ID, name and importance and set any further properties, such as the
 * description, themselves.
 */
package com.obtavik.brightmarble.NotificationService;

import static android.os.Build.VERSION_CODES.O;

import android.app.NotificationChannel;

import androidx.annotation.RequiresApi;

final class NotificationChannelHelper {

    @RequiresApi(api = O)
    public static NotificationChannel createChannel(
            String channelID,
            CharSequence name,
            int importance
    ) {
        return new NotificationChannel(
                channelID,
                name,
                importance
        );
    }
}
