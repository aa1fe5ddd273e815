/*
 * Exercises AccNoActivity, CheckItemListActivity and QuestionActivity against the stub server.
 * hospitalSettings writes the settings these screens read, so each test can open a screen directly
 * instead of going through HomeActivity. row forces the ListView to build its item views before a
 * child is read, and text reads one TextView of a row. Tests cover row text, a barcode image
 * decoded back with ZXing's Code39Reader, the idle timeout, an incomplete reply, expanding rows
 * and the survey URL built from the barcode.
 */
package com.fenberel.examine.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenberel.examine.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.Code39Reader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Accession numbers, check items and the questionnaire, opened from the schedule and home menu. */
public class HospitalListsActivityTest extends StubTest {

    /** The settings HomeActivity stores from the A6 reply of account 0912345678. */
    private void hospitalSettings() {
        setting("LI", "1");
        setting("HBEE", "B1001");
        setting("HR", stub.base() + "hospital/report/");
        setting("HS", stub.base() + "hospital/survey/");
    }

    private static View row(ListView list, int i) {
        // Without populating first, the list has no child views and getChildAt finds nothing.
        shadowOf(list).populateItems();
        return list.getChildAt(i);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void accessionNumbersShowOneBarcodeRowEach() throws Exception {
        hospitalSettings();
        AccNoActivity acc = Robolectric.buildActivity(AccNoActivity.class, new Intent()).setup().get();
        // Rows arrive with the asynchronous reply, so the test waits until all three are in the
        // adapter.
        waitFor(() -> acc.m_adapter.getCount() == 3);

        assertEquals(3, acc.list_accno.getCount());
        View first = row(acc.list_accno, 0);
        // Each row joins the item name and the accession number with two spaces, a dash and two
        // spaces.
        assertEquals("血液常規  -  LAB20261201001", text(first, R.id.textViewbar));
        assertEquals("胸部X光  -  RAD20261201001", text(row(acc.list_accno, 2), R.id.textViewbar));
        // The row image is decoded as Code 39, proving it encodes the accession number alone,
        // without the item name.
        Bitmap bar = ((BitmapDrawable) ((ImageView) first.findViewById(R.id.imageViewbar)).getDrawable()).getBitmap();
        int[] px = new int[bar.getWidth() * bar.getHeight()];
        bar.getPixels(px, 0, bar.getWidth(), 0, 0, bar.getWidth(), bar.getHeight());
        assertEquals("LAB20261201001", new Code39Reader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bar.getWidth(), bar.getHeight(), px)))).getText());

        acc.imvBack.performClick();
        assertTrue(acc.isFinishing());
    }

    @Test
    public void accessionScreenClosesAfterThreeIdleMinutesOnly() throws Exception {
        hospitalSettings();
        AccNoActivity acc = Robolectric.buildActivity(AccNoActivity.class, new Intent()).setup().get();
        waitFor(() -> acc.m_adapter.getCount() == 3);

        // After the background click, the screen is still open three idle minutes later and closed
        // after six, which bounds the idle timeout.
        acc.bkLayout.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertFalse(acc.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertTrue(acc.isFinishing());
    }

    @Test
    public void accessionReplyWithMissingNameShowsWhatCameAndTells() throws Exception {
        hospitalSettings();
        // Without itemName on the third record, the screen keeps the two rows parsed before it,
        // shows the load-failure toast and still closes on the idle timeout.
        stub.data.getJSONObject("accnos").getJSONArray("B1001").getJSONObject(2).remove("itemName");
        AccNoActivity acc = Robolectric.buildActivity(AccNoActivity.class, new Intent()).setup().get();
        waitFor(() -> "戴入失敗...".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(2, acc.list_accno.getCount());
        assertEquals("尿液常規  -  LAB20261201002", text(row(acc.list_accno, 1), R.id.textViewbar));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertTrue(acc.isFinishing());
    }

    @Test
    public void checkItemsListProjectsThatExpandAndLeadToTheQuestionnaire() throws Exception {
        hospitalSettings();
        CheckItemListActivity items = Robolectric.buildActivity(CheckItemListActivity.class, new Intent()).setup().get();
        waitFor(() -> items.m_adapter.getCount() == 3);
        ListView list = items.list_accno;

        assertEquals("基本健康檢查", text(row(list, 0), R.id.textViewbar));
        assertEquals("血液檢查", text(row(list, 1), R.id.textViewbar));
        assertEquals("自選:腹部超音波", text(row(list, 2), R.id.textViewbar));
        // Rows start collapsed, with no detail views.
        assertEquals(0, ((LinearLayout) row(list, 1).findViewById(R.id.linearItemDetail)).getChildCount());

        // Tapping a title fills only that row's detail with its sub-items, and a second tap
        // empties it again.
        row(list, 1).findViewById(R.id.linearTitle).performClick();
        LinearLayout detail = row(list, 1).findViewById(R.id.linearItemDetail);
        assertEquals(2, detail.getChildCount());
        assertEquals("血糖", ((TextView) detail.getChildAt(0)).getText().toString());
        assertEquals("血脂肪", ((TextView) detail.getChildAt(1)).getText().toString());
        assertEquals(0, ((LinearLayout) row(list, 0).findViewById(R.id.linearItemDetail)).getChildCount());

        row(list, 1).findViewById(R.id.linearTitle).performClick();
        assertEquals(0, ((LinearLayout) row(list, 1).findViewById(R.id.linearItemDetail)).getChildCount());

        items.tvTitleName2.performClick();
        assertEquals(QuestionActivity.class.getName(), shadowOf(items).getNextStartedActivity().getComponent().getClassName());
        // With LI "0", the questionnaire link shows hint19 and starts nothing.
        setting("LI", "0");
        items.tvTitleName2.performClick();
        assertEquals(items.getString(R.string.login_phone_hint19), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(items).getNextStartedActivity());
    }

    @Test
    public void questionnaireLoadsTheSurveyPageOfTheBarcode() {
        hospitalSettings();
        QuestionActivity q = Robolectric.buildActivity(QuestionActivity.class, new Intent()).setup().get();

        // The survey page is the HS setting with the HBEE barcode appended.
        assertEquals(stub.base() + "hospital/survey/B1001", shadowOf(q.web_Question).getLastLoadedUrl());
    }
}
