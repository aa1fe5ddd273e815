/*
 * Feeds push messages to the app's FCM service and background receiver, then checks the
 * notifications they post and which screen each one opens. The service is built fresh and called
 * directly, as FCM would call it, and it posts under id 1 on the tian_notify channel. A data
 * message's type picks the target screen. When HomeActivity or ScheduleActivity is open, a push
 * makes it reload from the stub server, whose data the test edits in between. The last tests cover
 * Util_Notify's helpers for the default channel and its notification.
 */
package com.fenberel.examine.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.widget.TextView;

import com.fenberel.examine.Main2Activity;
import com.fenberel.examine.MainActivity;
import com.fenberel.examine.R;
import com.fenberel.examine.activity.BaseActivity;
import com.fenberel.examine.activity.HomeActivity;
import com.fenberel.examine.activity.KnowledgeListActivity;
import com.fenberel.examine.activity.MessageActivity;
import com.fenberel.examine.activity.NewsActivity;
import com.fenberel.examine.activity.Report2Activity;
import com.fenberel.examine.activity.ScheduleActivity;
import com.fenberel.examine.activity.StubTest;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class PushTest extends StubTest {

    private NotificationManager nm;

    @Before
    public void noScreenInFront() {
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Resets the service's static handle to null before each test; tests that need a screen in
        // front open one after this.
        MyFcmListenerService.SetHandle(null);
    }

    /** Hands the message to the service as FCM does. */
    private void push(RemoteMessage message) {
        // Each push goes to a newly created service, so nothing from an earlier message is held in
        // the service instance.
        Robolectric.buildService(MyFcmListenerService.class).create().get().onMessageReceived(message);
    }

    private static RemoteMessage data(String type) {
        // A data-only message. Title and body are data entries, and type is added only when given,
        // so null exercises the missing-type case.
        RemoteMessage.Builder b = new RemoteMessage.Builder("to@x").addData("title", "體檢通知").addData("body", "請至103抽血室");
        if (type != null)
            b.addData("type", type);
        return b.build();
    }

    private static String text(Notification n, String key) {
        return n.extras.getCharSequence(key).toString();
    }

    private static String opens(Notification n) {
        // Class name of the intent that the notification's PendingIntent wraps, that is, the
        // screen a tap opens.
        return shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName();
    }

    @Test
    public void dataMessagePostsNotificationOne() {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // The manifest resolves the messaging event to this service, which is how FCM delivers to
        // it.
        assertEquals(MyFcmListenerService.class.getName(),
                app.getPackageManager().queryIntentServices(event, 0).get(0).serviceInfo.name);

        push(data("4"));

        // Title and text come from the data entries, and type 4 opens Report2Activity.
        Notification n = shadowOf(nm).getNotification(1);
        assertEquals("體檢通知", text(n, Notification.EXTRA_TITLE));
        assertEquals("請至103抽血室", text(n, Notification.EXTRA_TEXT));
        assertEquals(Report2Activity.class.getName(), opens(n));
        assertEquals("tian_notify", n.getChannelId());
        assertNotNull(nm.getNotificationChannel("tian_notify"));
    }

    @Test
    public void typeChoosesScreen() {
        // Types 0 to 5 each map to a screen; 6 and a missing type fall back to Main2Activity.
        Object[][] cases = {{"0", Main2Activity.class}, {"1", NewsActivity.class}, {"2", KnowledgeListActivity.class},
                {"3", ScheduleActivity.class}, {"4", Report2Activity.class}, {"5", MessageActivity.class},
                {"6", Main2Activity.class}, {null, Main2Activity.class}};
        for (Object[] c : cases) {
            push(data((String) c[0]));
            assertEquals("type " + c[0], ((Class<?>) c[1]).getName(), opens(shadowOf(nm).getNotification(1)));
        }
        // Every post reuses id 1, so each push replaces the last and the eight pushes leave one
        // notification.
        assertEquals(1, shadowOf(nm).size());
    }

    @Test
    public void notificationMessagePostsTitleAndBodyOpeningMain2() {
        Bundle b = new Bundle();
        b.putString("from", "sender");
        // gcm.n.e set to 1 marks a notification message, whose title and body come from the gcm.n.
        // keys rather than from data. With no type, it opens Main2Activity.
        b.putString("gcm.n.e", "1");
        b.putString("gcm.n.title", "報告通知");
        b.putString("gcm.n.body", "您的報告已完成");
        push(new RemoteMessage(b));

        Notification n = shadowOf(nm).getNotification(1);
        assertEquals("報告通知", text(n, Notification.EXTRA_TITLE));
        assertEquals("您的報告已完成", text(n, Notification.EXTRA_TEXT));
        assertEquals(Main2Activity.class.getName(), opens(n));
        assertEquals("tian_notify", n.getChannelId());
    }

    @Test
    public void homeInFrontReloadsA6() throws Exception {
        // A session plus LI set to 1 lets HomeActivity load the hospital through A6. The wait also
        // lets the progress dialog close before the push.
        loginAs("0912345678");
        setting("LI", "1");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TextView name = home.findViewById(R.id.tvHosName);
        waitFor(() -> name.getText().toString().equals("範例醫院健檢中心") && BaseActivity.m_progressDialog == null);

        // Renaming the hospital in the stub's data shows that the type-0 push triggered a fresh A6
        // call rather than reusing the old name.
        stub.data.getJSONObject("hospitals").getJSONObject("H001").put("name", "範例醫院新館");
        push(data("0"));
        waitFor(() -> name.getText().toString().equals("範例醫院新館"));
    }

    @Test
    public void scheduleInFrontReloadsVibratesAndShowsBody() throws Exception {
        loginAs("0912345678");
        // Seeds the settings the schedule screen reads before it loads; the screen first shows
        // room 103.
        setting("HBEE", "B1001");
        setting("HP", stub.base() + "hospital/process/");
        ScheduleActivity schedule = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
        TextView room = schedule.findViewById(R.id.tvRoomNo);
        waitFor(() -> room.getText().toString().contains("103") && BaseActivity.m_progressDialog == null);

        // Changing the third schedule entry's room to 203 makes the reload after the type-3 push
        // visible. The push also shows its body in a dialog and starts the vibrator.
        stub.data.getJSONObject("schedules").getJSONArray("B1001").getJSONObject(2).put("examRoomNo", "203");
        push(data("3"));
        waitFor(() -> room.getText().toString().contains("203"));

        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shown.isShowing());
        assertEquals("請至103抽血室", shadowOf(shown).getMessage().toString());
        Vibrator vibrator = (Vibrator) schedule.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void backgroundReceiverPostsOneNotificationPerExtra() {
        // Sent explicitly to the receiver class with the action FCM uses; the main looper has to
        // idle before the broadcast is delivered.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(app, FirebaseBackgroundService.class);
        app.sendBroadcast(push.putExtra("body", "請至103抽血室").putExtra("title", "體檢通知"));
        shadowOf(Looper.getMainLooper()).idle();

        // The two extras give two notifications, the first opening Main2Activity. The channel is
        // created with the app's name at high importance.
        assertEquals(2, shadowOf(nm).getAllNotifications().size());
        assertEquals(Main2Activity.class.getName(), opens(shadowOf(nm).getAllNotifications().get(0)));

        NotificationChannel channel = nm.getNotificationChannel("tian_notify");
        assertEquals(app.getString(R.string.app_name), channel.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
    }

    @Test
    public void utilNotifyChannelAndNotification() {
        // Util_Notify works on its own default channel, separate from tian_notify.
        Util_Notify.createNotifyChannel(app, true, true, true);
        assertNotNull(nm.getNotificationChannel("default"));

        // The last argument rides on the tap intent as the serializable extra. The notification
        // opens MainActivity and cancels itself when tapped.
        Util_Notify.notify(app, "體檢服務", "報告已完成", true, true, true, "R001");
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("體檢服務", text(n, Notification.EXTRA_TITLE));
        assertEquals("報告已完成", text(n, Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), opens(n));
        assertEquals("R001", shadowOf(n.contentIntent).getSavedIntent().getSerializableExtra("serializable"));
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);

        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // modifyNotifyChannel starts the system settings page for this package's default channel.
        Util_Notify.modifyNotifyChannel(screen);
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("default", settings.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        Util_Notify.deleteNotifyChannel(app);
        assertNull(nm.getNotificationChannel("default"));
    }

    @Test
    public void utilNotifyChannelFollowsSoundVibrateAndLight() {
        // With sound, vibration and lights all false, the channel has no sound and neither
        // vibrates nor shows lights.
        Util_Notify.createNotifyChannel(app, false, false, false);
        NotificationChannel quiet = nm.getNotificationChannel("default");
        assertNull(quiet.getSound());
        assertTrue(!quiet.shouldVibrate() && !quiet.shouldShowLights());
    }
}
