/*
 * Tests the exam schedule screen: a QR code of the HBEE value, one button per room except the room
 * in state "4", details of the current room, manual and timed reloads, and the completion view
 * with its optional survey. schedule() seeds the settings, builds the screen and waits until all
 * six rooms have loaded and the progress dialog is gone. states() rewrites the stub's room states
 * in order. reload() empties RoomInfo_Vec before it acts, so its wait is satisfied only by the new
 * reply.
 */
package com.fenberel.examine.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenberel.examine.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class ScheduleActivityTest extends StubTest {

    /** The settings HomeActivity stores from the A6 reply of account 0912345678, then the screen as its tile opens it. */
    private ScheduleActivity schedule() throws Exception {
        setting("LN", "王大明");
        setting("LB", "1980/5/12");
        setting("HBEE", "B1001");
        setting("HP", stub.base() + "hospital/process/");
        setting("HS2", stub.base() + "hospital/satisfaction");
        ScheduleActivity s = Robolectric.buildActivity(ScheduleActivity.class, new Intent()).setup().get();
        // A null progress dialog shows that the reply has been fully handled, not just that the
        // rooms have been stored.
        waitFor(() -> s.RoomInfo_Vec.size() == 6 && BaseActivity.m_progressDialog == null);
        return s;
    }

    /** Sets the stub's state of each room of B1001, in order. */
    private void states(String... states) throws Exception {
        JSONArray rooms = stub.data.getJSONObject("schedules").getJSONArray("B1001");
        for (int i = 0; i < states.length; i++)
            rooms.getJSONObject(i).put("examRoomStatus", states[i]);
    }

    private static String text(TextView tv) {
        return tv.getText().toString();
    }

    private static int background(Button b) {
        return shadowOf(b.getBackground()).getCreatedFromResId();
    }

    /** Waits for the reload that the action starts to be shown. */
    private void reload(ScheduleActivity s, Runnable action) throws Exception {
        // Without clearing, the six rooms from the earlier reply would satisfy the wait
        // immediately.
        s.RoomInfo_Vec.clear();
        action.run();
        waitFor(() -> s.RoomInfo_Vec.size() == 6 && BaseActivity.m_progressDialog == null);
    }

    @Test
    public void scheduleShowsQrCodeRoomsAndTheWaitingRoom() throws Exception {
        ScheduleActivity s = schedule();

        assertEquals("王大明", text(s.tvUserInfo));
        assertEquals("1980/5/12", text(s.tvBirth));
        Bitmap qr = ((BitmapDrawable) s.imvBarcode.getDrawable()).getBitmap();
        int[] px = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(px, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // Decodes the shown bitmap with ZXing to check that it encodes the HBEE value.
        assertEquals("B1001", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), px)))).getText());

        // room 105 is in state "4" (follow-up) and gets no button
        assertEquals(5, s.linearLayoutBTN.getChildCount());
        String[] numbers = {"101", "102", "103", "104", "106"};
        // Button backgrounds in room order: the first two rooms use the disabled style, room 103
        // the pressed style, and the last two the plain one.
        int[] colours = {R.drawable.btn_progress_dis_big, R.drawable.btn_progress_dis_big,
                R.drawable.btn_progress_press_big, R.drawable.btn_progress_big, R.drawable.btn_progress_big};
        for (int i = 0; i < 5; i++) {
            Button b = (Button) s.linearLayoutBTN.getChildAt(i);
            assertEquals(numbers[i], text(b));
            assertEquals(numbers[i], colours[i], background(b));
        }

        assertEquals(" 診間編號 : 103", text(s.tvRoomNo));
        assertEquals("●診間名稱: 抽血室", text(s.tvRoomName));
        assertEquals("●總等待人數: 5", text(s.tvRoomWaitNumber));
        assertEquals("●受檢順位: 3", text(s.tvWaitOrder));
        assertEquals("●檢查項目:", text(s.tvItemName2));
        assertEquals("抽血\n尿液檢查", text(s.tvItemName));
        // The current room's number is orange. Tapping room 101 shows its details in gray with an
        // empty order.
        assertEquals(s.getColor(R.color.orange), s.tvRoomNo.getCurrentTextColor());

        s.linearLayoutBTN.getChildAt(0).performClick();
        assertEquals(" 診間編號 : 101", text(s.tvRoomNo));
        assertEquals("●診間名稱: 報到櫃台", text(s.tvRoomName));
        assertEquals("●受檢順位: ", text(s.tvWaitOrder));
        assertEquals(s.getColor(R.color.gray), s.tvRoomNo.getCurrentTextColor());

        s.btnAccNo.performClick();
        // The queue-number button opens AccNoActivity.
        assertEquals(AccNoActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void reloadsShowTheRoomsAsTheHospitalAdvancesThem() throws Exception {
        ScheduleActivity s = schedule();

        // refresh button; two rooms busy: the later one is shown and scrolled to (the buttons are
        // sized from the laid-out column, which the first reply may beat in the test)
        states("2", "2", "0", "1", "4", "3");
        reload(s, () -> s.imvrefresh.performClick());
        assertEquals(" 診間編號 : 104", text(s.tvRoomNo));
        shadowOf(Looper.getMainLooper()).idle();
        // Idling lets the delayed scroll run. The expected offset works out to 3 × 140 − 150 =
        // 270.
        assertEquals(3 * 140 - 150, s.scrollView3.getScrollY());
        assertEquals(R.drawable.btn_progress_press_big, background((Button) s.linearLayoutBTN.getChildAt(2)));

        // the timed reload after 120 s
        states("2", "2", "2", "2", "4", "1");
        // Advancing the main looper by 120 s fires the timed reload with no tap.
        reload(s, () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120)));
        assertEquals(" 診間編號 : 106", text(s.tvRoomNo));
    }

    @Test
    public void allDoneShowsThanksAndTheSurveyOnlyWhenTheHospitalHasOne() throws Exception {
        // Every room with a button is in state "2", and the state "4" room does not stop the
        // completion view.
        states("2", "2", "2", "2", "4", "2");
        ScheduleActivity s = schedule();

        assertEquals("所有健檢項目皆已完成!", text(s.tvRoomNo));
        assertEquals("感謝您!", text(s.tvRoomName));
        assertEquals("", text(s.tvItemName2));
        assertEquals(View.VISIBLE, s.btnSatisfy.getVisibility());
        s.btnSatisfy.performClick();
        Intent next = shadowOf(s).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(stub.base() + "hospital/satisfaction", next.getStringExtra("IMGURL"));
        assertEquals("滿意度調查", next.getStringExtra("Title"));

        // With HS2 empty, the same completion view hides the survey button.
        setting("HS2", "");
        ScheduleActivity s2 = Robolectric.buildActivity(ScheduleActivity.class, new Intent()).setup().get();
        waitFor(() -> text(s2.tvRoomNo).equals("所有健檢項目皆已完成!"));
        assertEquals(View.GONE, s2.btnSatisfy.getVisibility());
    }
}
