/*
 * Registers four notification channels when the application process starts, but only on Android O
 * (API 26) and later, where channels exist. onCreate passes each channel's ID, visible name,
 * description and importance to a private helper. That helper builds the channel through
 * NotificationChannelHelper, attaches the description and hands it to the system
 * NotificationManager. The public ID constants name these channels.
 */
package com.obtavik.brightmarble.NotificationService;

import static android.app.NotificationManager.IMPORTANCE_DEFAULT;
import static android.app.NotificationManager.IMPORTANCE_HIGH;
import static android.os.Build.VERSION_CODES.O;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

public class App extends Application {

    public static final String ANNOUNCEMENTS_CHANNEL_ID = "ANNOUNCEMENTS_CHANNEL_ID";
    public static final String DISCOUNTS_CHANNEL_ID = "DISCOUNTS_CHANNEL_ID";
    public static final String COUPONS_CHANNEL_ID = "COUPONS_CHANNEL_ID";
    public static final String UPDATES_CHANNEL_ID = "UPDATES_CHANNEL_ID";

    @Override
    public void onCreate() {
        super.onCreate();

        // Channels exist only from API 26, so on older versions this whole block is skipped and no
        // channel is created.
        if (Build.VERSION.SDK_INT >= O) {

            createNotificationChannel(
                    ANNOUNCEMENTS_CHANNEL_ID,
                    "Announcements",
                    "Channel for Announcements",
                    IMPORTANCE_HIGH
            );

            createNotificationChannel(
                    DISCOUNTS_CHANNEL_ID,
                    "Discounts",
                    "Channel for Discounts",
                    IMPORTANCE_HIGH
            );

            createNotificationChannel(
                    COUPONS_CHANNEL_ID,
                    "Coupons",
                    "Channel for Coupons",
                    IMPORTANCE_HIGH
            );

            // Updates uses default importance, while the other three channels use high importance.
            createNotificationChannel(
                    UPDATES_CHANNEL_ID,
                    "Updates",
                    "Channel for Updates",
                    IMPORTANCE_DEFAULT

            );
        }
    }

    @RequiresApi(api = O)
    private void createNotificationChannel(
            String channelID,
            String name,
            String description,
            int importance
    ) {
        NotificationChannel channel = NotificationChannelHelper.createChannel(
                channelID,
                name,
                importance
        );

        channel.setDescription(description);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Registering an ID that already exists does not create a duplicate channel, so running
        // this on every app start is harmless.
        notificationManager.createNotificationChannel(channel);
    }
}
