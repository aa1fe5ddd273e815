/*
 * Every notification shares one template: the app name as title, a raw clapping sound, a vibration
 * pattern and green lights, and a tap opens Main2Activity. Each extra's key sets the notification
 * id, so a later broadcast with the same key replaces the earlier notification. On Android O and
 * later it also creates the tian_notify channel, the id MyFcmListenerService also posts to.
 */
package com.fenberel.examine.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.legacy.content.WakefulBroadcastReceiver;

import com.fenberel.examine.Main2Activity;
import com.fenberel.examine.R;

/**
 * Posts one notification per extra key, using that extra's value as the text.
 */
public class FirebaseBackgroundService extends WakefulBroadcastReceiver {

    private static final String TAG = "FirebaseService";
    public static final String Tian_NOTIFYID="tian_notify";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG,"I'm in!!!");

        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                Object value = intent.getExtras().get(key);
                Log.e("FirebaseDataReceiver", "Key: " + key + " Value: " + value);
                String app_name=context.getString(R.string.app_name);
                // value.toString() requires every extra to be non-null.
                String TickertText=value.toString();
                Intent it=new Intent(context,Main2Activity.class);
                // Request code 1 with FLAG_UPDATE_CURRENT on an identical Intent returns the same
                // PendingIntent for every extra.
                PendingIntent pendingNotificationIntent = PendingIntent.getActivity(context, 1,it, PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationCompat.Builder n =new NotificationCompat.Builder(context);
                n.setSmallIcon(R.drawable.ic_launcher_round)
                        .setTicker("EFFECT")
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle(app_name)
                        .setContentIntent(pendingNotificationIntent)
                        .setContentText(TickertText);
                NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Waits 1000 ms, then buzzes 500, 400, 300, 200 and 100 ms with 1000 ms pauses
                // between.
                n.setVibrate(new long[] { 1000, 500, 1000, 400, 1000, 300, 1000, 200, 1000, 100 });
                n.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/clapping_short"));
                n.setLights(Color.GREEN, 1000, 1000);
                // From O on, the channel's settings rather than the builder's sound and vibration
                // decide how the notification alerts; creating an existing channel id again keeps
                // its settings.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel notificationChannel = new NotificationChannel(Tian_NOTIFYID,context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
                    n.setChannelId(Tian_NOTIFYID);
                    notificationManager.createNotificationChannel(notificationChannel);
                }

                // Distinct keys whose hash codes collide also share an id and replace each other.
                notificationManager.notify(key.hashCode(), n.build());
            }
        }


    }
}
