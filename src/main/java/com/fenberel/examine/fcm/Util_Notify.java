/*
 * Posts app notifications through Android's NotificationManager on one fixed channel id and lets
 * the user manage that channel. On Android O and later, createNotifyChannel must run before
 * notify, because the builder posts to the same id; deleteNotifyChannel removes the channel and
 * modifyNotifyChannel opens its system settings screen. notify builds a notification that opens
 * MainActivity with a Serializable extra when tapped. It applies the sound, light and vibration
 * choices both through the builder and directly on the built Notification. All methods are static
 * and synchronized on the class.
 */
package com.fenberel.examine.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.fenberel.examine.MainActivity;

import java.io.Serializable;
import java.util.Calendar;

public class Util_Notify {

    private final static String NOTIFICATION_CHANNEL_ID = "default";
    private final static int NOTIFICATION_ID = 0;

    /**
     * Android vibration pattern of alternating off and on durations in milliseconds: wait 0,
     * vibrate 100, pause 200, vibrate 300.
     */
    private final static long[] vibrate = new long[]{0, 100, 200, 300};

    public static synchronized void createNotifyChannel(
            Context context,
            boolean sound,
            boolean vibrate,
            boolean light) {

        NotificationManager manager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from API 26, so on older versions nothing is created and the
        // per-notification settings in notify decide sound, light and vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    NOTIFICATION_CHANNEL_ID,
                    NotificationManager.IMPORTANCE_DEFAULT
            );

            notificationChannel.setBypassDnd(true);
            notificationChannel.setShowBadge(true);
            notificationChannel.enableVibration(vibrate);
            notificationChannel.enableLights(light);
            // Passing null for the sound silences the channel; otherwise the channel keeps the
            // default sound. Once a channel exists, Android ignores later changes to its sound and
            // importance from this call, so new flags take effect only after deleteNotifyChannel.
            if (!sound) {
                notificationChannel.setSound(null, null);
            }

            manager.createNotificationChannel(notificationChannel);
        }
    }

    public static synchronized void deleteNotifyChannel(Context context) {

        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Deletion runs only when the channel is present, so calling this before any channel
            // was created does nothing.
            if (notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) != null) {
                notificationManager.deleteNotificationChannel(NOTIFICATION_CHANNEL_ID);
            }
        }
    }

    public static synchronized void modifyNotifyChannel(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Returns null if createNotifyChannel has not run, and the getId call below then
            // throws, so a channel must exist first.
            NotificationChannel notificationChannel =
                    notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID);

            Intent intent = new Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
            intent.putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, notificationChannel.getId());
            intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            context.startActivity(intent);
        }
    }

    public static synchronized void notify(
            Context context,
            String title,
            String message,
            boolean sound,
            boolean vibrate,
            boolean light,
            Serializable serializable) {

        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context, NOTIFICATION_CHANNEL_ID);

        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setAutoCancel(true);

        // Each combination of the three flags picks matching defaults; when all three are false,
        // no defaults, lights or vibration are set. For example, sound false, light true, vibrate
        // false selects DEFAULT_LIGHTS plus green lights shown 300 ms on and 1000 ms off.
        if (sound && light && vibrate) {
            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
            builder.setVibrate(Util_Notify.vibrate);
            builder.setLights(Color.GREEN, 300, 1000);
        } else if (sound && light && !vibrate) {
            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
            builder.setLights(Color.GREEN, 300, 1000);
        } else if (sound && !light && vibrate) {
            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
            builder.setVibrate(Util_Notify.vibrate);
        } else if (!sound && light && vibrate) {
            builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
            builder.setVibrate(Util_Notify.vibrate);
            builder.setLights(Color.GREEN, 300, 1000);
        } else if (sound) {
            builder.setDefaults(Notification.DEFAULT_SOUND);
        } else if (light) {
            builder.setDefaults(Notification.DEFAULT_LIGHTS);
            builder.setLights(Color.GREEN, 300, 1000);
        } else if (vibrate) {
            builder.setDefaults(Notification.DEFAULT_VIBRATE);
            builder.setVibrate(Util_Notify.vibrate);
        }

        Bundle bundle = new Bundle();
        // The receiving activity has to read the value under this same key.
        bundle.putSerializable("serializable", serializable);

        Intent intent = new Intent(context, MainActivity.class);

        intent.putExtras(bundle);
        // If MainActivity is already at the top of its task, that instance is reused and gets the
        // intent through onNewIntent instead of a new instance being started.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent. Posting a new one replaces the extras, so tapping an older notification
        // delivers the latest serializable.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(pendingIntent);

        Notification notification = builder.build();

        // These legacy Notification fields take effect on versions before O; from O onward, the
        // channel's own settings govern.
        if (vibrate) {
            notification.vibrate = Util_Notify.vibrate;
        }

        if (light) {
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            notification.ledARGB = Color.GREEN;
            notification.ledOnMS = 300;
            notification.ledOffMS = 1000;
        }

        // A time-based id keeps each notification separate instead of replacing the previous one
        notificationManager.notify((int) Calendar.getInstance().getTimeInMillis(), notification);
        }
}
