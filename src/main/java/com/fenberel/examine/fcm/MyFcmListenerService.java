/*
 * Turns each incoming Firebase message into one notification, then signals any registered UI
 * handler. A non-empty data payload supplies title, body and type from the data map; only when
 * that map is empty is the notification payload used. In both branches type chooses the activity a
 * tap opens, and id 1 means each message replaces the last one. m_handler is static, set through
 * SetHandle and shared by every service instance, and gets message 999 after each message.
 */
package com.fenberel.examine.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.fenberel.examine.Main2Activity;
import com.fenberel.examine.R;
import com.fenberel.examine.activity.KnowledgeListActivity;
import com.fenberel.examine.activity.MessageActivity;
import com.fenberel.examine.activity.NewsActivity;
import com.fenberel.examine.activity.Report2Activity;
import com.fenberel.examine.activity.ScheduleActivity;

import java.io.Serializable;
import java.util.Map;

public class MyFcmListenerService extends FirebaseMessagingService {

    /**
     * Same channel id as FirebaseBackgroundService, so both post to one channel.
     */
    public static final String Tian_NOTIFYID="tian_notify";
    /**
     * Null until SetHandle is called; while null, no UI message is sent.
     */
    public static Handler m_handler=null;
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        String TickertText="";//ticker要顯示在狀態列的字串
        String from = remoteMessage.getFrom();
        Intent it;
        if (remoteMessage.getData().size()> 0) {
            Log.d("HEALTHY", "Message data payload: " + remoteMessage.getData());
            Context context=getApplicationContext();
            String title=remoteMessage.getData().get("title");
            String body=remoteMessage.getData().get("body");
            // The data map must carry "body", since toString is called on it; a missing "title"
            // only leaves the title null.
            TickertText=body.toString();
            if (remoteMessage.getData().get("type")!=null){
                String type=remoteMessage.getData().get("type");
                // Types "0" to "5" pick Main2Activity, NewsActivity, KnowledgeListActivity,
                // ScheduleActivity, Report2Activity and MessageActivity in that order; any other
                // value, or no type, falls back to Main2Activity.
                if (type.equals("0"))
                    it=new Intent(context, Main2Activity.class);
                else if (type.equals("1"))
                    it=new Intent(context, NewsActivity.class);
                else if (type.equals("2"))
                    it=new Intent(context, KnowledgeListActivity.class);
                else if (type.equals("3"))
                    it=new Intent(context, ScheduleActivity.class);
                else if (type.equals("4"))
                    it=new Intent(context, Report2Activity.class);
                else if (type.equals("5"))
                    it=new Intent(context, MessageActivity.class);
                else
                    it=new Intent(context,Main2Activity.class);
            }
            else
                it=new Intent(context,Main2Activity.class);

            // Request code 1 with FLAG_UPDATE_CURRENT reuses and refreshes the PendingIntent of an
            // earlier message that targeted the same activity.
            PendingIntent pendingNotificationIntent = PendingIntent.getActivity(context, 1,it, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder n =new NotificationCompat.Builder(this);
            n.setSmallIcon(R.drawable.ic_launcher_round)
                    .setTicker("EFFECT")
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(title)
                    .setContentIntent(pendingNotificationIntent)
                    .setContentText(body);
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Starts at once, vibrates 12000 ms, pauses 800 ms, then vibrates 15000 ms.
            n.setVibrate(new long[] {0, 12000, 800, 15000} );
            n.setSound(Uri.parse("android.resource://" + getPackageName() + "/raw/clapping_short"));
            n.setLights(Color.GREEN, 1000, 1000);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // getString(int) here is Context's; the private getString(Map, String) below does
                // not clash because its parameters differ.
                NotificationChannel notificationChannel = new NotificationChannel(Tian_NOTIFYID,getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.enableVibration(true);
                notificationChannel.enableLights(true);
                n.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);
                n.setVibrate(new long[] {0, 12000, 800, 15000} );
                // Replaces the earlier 1000 ms on / 1000 ms off lights with 300 ms on and 1000 ms
                // off.
                n.setLights(Color.GREEN, 300, 1000);
                n.setChannelId(Tian_NOTIFYID);
                notificationManager.createNotificationChannel(notificationChannel);
            }


            Notification notification = n.build();
            // Assigning the field after build replaces the builder's pattern on this notification:
            // start at once, vibrate 10000 ms, pause 1000 ms.
            notification.vibrate = new long[] { 0, 10000 , 1000};
            // Fixed id 1 makes each message replace the notification of the one before.
            notificationManager.notify(1, notification);
        }
        else{
            String title="";
            String body="";
            if (remoteMessage.getNotification()!=null)
            {
                Context context=getApplicationContext();
                Log.e("test", "from " + from +  remoteMessage.getNotification().getBody());
                title=remoteMessage.getNotification().getTitle();
                body=remoteMessage.getNotification().getBody();
                // As in the data branch, a null body throws here.
                TickertText=body.toString();
                if (remoteMessage.getData().get("type")!=null){
                    String type=remoteMessage.getData().get("type");
                    if (type.equals("0"))
                        it=new Intent(context, Main2Activity.class);
                    else if (type.equals("1"))
                        it=new Intent(context, NewsActivity.class);
                    else if (type.equals("2"))
                        it=new Intent(context, KnowledgeListActivity.class);
                    else if (type.equals("3"))
                        it=new Intent(context, ScheduleActivity.class);
                    else if (type.equals("4"))
                        it=new Intent(context, Report2Activity.class);
                    else if (type.equals("5"))
                        it=new Intent(context, MessageActivity.class);
                    else
                        it=new Intent(context,Main2Activity.class);
                }
                else
                    it=new Intent(context,Main2Activity.class);
                PendingIntent pendingNotificationIntent = PendingIntent.getActivity(context, 1,it, PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationCompat.Builder n =new NotificationCompat.Builder(this);

                n.setSmallIcon(R.drawable.ic_launcher_round)
                        .setTicker("EFFECT")
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle(title)
                        .setContentIntent(pendingNotificationIntent)
                        .setContentText(body);
                NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                n.setVibrate(new long[] {0, 12000, 800, 15000} );
                n.setSound(Uri.parse("android.resource://" + getPackageName() + "/raw/clapping_short"));
                n.setLights(Color.GREEN, 1000, 1000);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel notificationChannel = new NotificationChannel(Tian_NOTIFYID,getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
                    notificationChannel.enableVibration(true);
                    notificationChannel.enableLights(true);
                    n.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);
                    n.setVibrate(new long[] {0, 12000, 800, 15000} );
                    n.setLights(Color.GREEN, 300, 1000);
                    n.setChannelId(Tian_NOTIFYID);
                    notificationManager.createNotificationChannel(notificationChannel);
                }
                Notification notification = n.build();
                notification.vibrate = new long[] { 0, 10000 , 1000};
                notificationManager.notify(1, notification);
                // In this branch the handler gets two 999 messages: this one with a null obj, then
                // the one below carrying the body.
                if (m_handler!=null) {
                    m_handler.sendEmptyMessage(999);
                }
            }
        }

        // TickertText stays "" when neither payload was present, so the handler then receives an
        // empty string.
        if (m_handler!=null) {
            Message msg=new Message();
            msg.what=999;
            msg.obj = TickertText;
            m_handler.sendMessage(msg);
        }
    }

    /**
     * Passing null clears the handler; a static field outlives each service instance, so a handler
     * left set stays referenced.
     */
    public static void SetHandle(Handler h) {
        m_handler=h;

    }


    /**
     * Returns "" for an absent key; a key mapped to null still returns null, and a non-String
     * value throws ClassCastException.
     */
    private String getString(Map map, String key){
        if (map.containsKey(key))
            return (String) map.get(key);
        else
            return "";
    }

    /**
     * A null body or app name becomes "" before both, three true flags and result go to
     * Util_Notify.notify.
     */
    private void showNotification(Context context, String title, String body, Serializable result) {
        String appname = context.getString(R.string.app_name);
        if (body==null) body="";
        Util_Notify.notify(context, (appname==null)?"":appname, body, true, true, true, result);
    }


}
