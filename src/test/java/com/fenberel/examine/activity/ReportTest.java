/*
 * Tests the report screens against the stub. Report2Activity runs a declaration dialog and then an
 * ID dialog before loading the newest report. Report3Activity loads a web report whose key comes
 * from A18. ReportActivity queries the hospital endpoint set in HP. The photo screens show an
 * item's images. assertShowsR002 holds the expectations shared by the two item lists for report
 * R002. The rules tests rewrite R002's items with items() and then check Report2 and
 * ReportActivity together through loadedLists. rows() forces a tall layout so each item row exists
 * as a child view before it is read.
 */
package com.fenberel.examine.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenberel.examine.R;
import com.fenberel.examine.common.ReportInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The report screens: the A8/A9 report, the web report (A18), the hospital report and the photos. */
public class ReportTest extends StubTest {

    /**
     * The advice text the stub report carries, compared after trimming.
     */
    private static final String ADVICE = "血壓與血糖偏高,建議減少鹽分與糖分攝取並定期追蹤。";

    @Test
    public void report2ShowsNewestReportAfterIdCheck() throws Exception {
        loginAs("0912345678");
        setting("LPP", "A123456789");
        Report2Activity a = openReport2("A123456789");
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvMoreReport).getVisibility());

        // The title shows the exam date of the newest report, once it has loaded.
        waitFor(() -> a.tvTitle.getText().toString().equals("(體檢日-2026/11/20)"));
        assertEquals(ADVICE, a.m_textViewbar2.getText().toString().trim());
        // Report2 builds its attachment viewer links with https.
        assertShowsR002(a, a.list_accno, a.attach_linear, "https:");

        a.tvMoreReport.performClick();
        assertEquals(Report3Activity.class.getName(), nextStarted(a).getComponent().getClassName());
    }

    @Test
    public void report2IdCheckRefusals() throws Exception {
        loginAs("0912345678");
        setting("LPP", "A123456789");
        // An empty ID, a lowercase ID and an empty LPP each give a different toast, so the ID is
        // compared case by case with LPP: "a123456789" is refused against "A123456789".
        openReport2("");
        assertEquals("請輸入(身分證ID,大寫)", ShadowToast.getTextOfLatestToast());
        openReport2("a123456789");
        assertEquals("密碼錯誤.", ShadowToast.getTextOfLatestToast());
        setting("LPP", "");
        openReport2("A123456789");
        assertEquals("請重新登入.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void report2AccountWithoutReports() throws Exception {
        // This account's ID passes the check but it has no reports, so only a toast appears.
        loginAs("0933555666");
        setting("LPP", "F123456784");
        openReport2("F123456784");
        waitFor(() -> "無報告資料..".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void report2BackOpensHome() throws Exception {
        // Neither the back button nor the back key needs a login; each starts HomeActivity and
        // finishes the report screen.
        Report2Activity a = Robolectric.buildActivity(Report2Activity.class).setup().get();
        a.findViewById(R.id.imvBack).performClick();
        assertEquals(HomeActivity.class.getName(), nextStarted(a).getComponent().getClassName());
        assertTrue(a.isFinishing());

        a = Robolectric.buildActivity(Report2Activity.class).setup().get();
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(HomeActivity.class.getName(), nextStarted(a).getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void report3LoadsWebReportWithA18Key() throws Exception {
        loginAs("0912345678");
        Report3Activity a = Robolectric.buildActivity(Report3Activity.class).setup().get();
        WebView web = a.findViewById(R.id.wbReport);
        String page = "https://reports.example/portal/AppWeb/";
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        // The key is whatever follows the reportin/ path, and it must be 32 lowercase hex
        // characters.
        String key = shadowOf(web).getLastLoadedUrl().substring((page + "reportin/").length());
        assertTrue(key, key.matches("[0-9a-f]{32}"));

        // With portrait requested, the change-screen tap loads the reportmultiin page; with
        // landscape, it loads reportin. Both use the same key.
        a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        a.findViewById(R.id.imvChangeScreen).performClick();
        assertEquals(page + "reportmultiin/" + key, shadowOf(web).getLastLoadedUrl());
        a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        a.findViewById(R.id.imvChangeScreen).performClick();
        assertEquals(page + "reportin/" + key, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void report3RefusedA18ToastsErrMsg() throws Exception {
        Report3Activity a = Robolectric.buildActivity(Report3Activity.class).setup().get();
        waitFor(() -> "請重新登入".equals(ShadowToast.getTextOfLatestToast()));
        // When A18 is refused, no URL is ever loaded into the WebView.
        assertNull(shadowOf((WebView) a.findViewById(R.id.wbReport)).getLastLoadedUrl());
    }

    @Test
    public void reportActivityQueriesHospitalWithLpp() throws Exception {
        // ReportActivity needs only LPP and HP, not a login.
        setting("LPP", "A123456789");
        setting("HP", stub.base() + "hospital/process/");
        ReportActivity a = Robolectric.buildActivity(ReportActivity.class).setup().get();
        waitFor(() -> a.m_adapter.getCount() > 0);
        assertTrue(a.m_textViewbar2.getText().toString().contains("減少鹽分與糖分"));
        // ReportActivity builds its viewer links with http rather than https.
        assertShowsR002(a, a.list_accno, a.attach_linear, "http:");
    }

    @Test
    public void reportActivityRefusalToastsErrMsg() throws Exception {
        // The stub has no hospital report for this ID, so the adapter stays empty.
        setting("LPP", "F123456784");
        setting("HP", stub.base() + "hospital/process/");
        ReportActivity a = Robolectric.buildActivity(ReportActivity.class).setup().get();
        waitFor(() -> "查無報告資料".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, a.m_adapter.getCount());
    }

    @Test
    public void reportPhotosShowImagesAndOpenOne() throws Exception {
        loginAs("0912345678");
        setting("LPP", "A123456789");
        Report2Activity report = openReport2("A123456789");
        // Row 4 is the only row of R002 with images.
        waitFor(() -> report.m_adapter.getCount() == 5);
        rows(report.list_accno).get(4).findViewById(R.id.imagePNG).performClick();

        ReportPhotoActivity photos = Robolectric.buildActivity(ReportPhotoActivity.class, nextStarted(report)).setup().get();
        // The photo screen is titled with the item name and lists one captioned row per image.
        assertEquals("胸部X光", ((TextView) photos.findViewById(R.id.textView2)).getText().toString());
        List<View> rows = rows(photos.list_accno);
        assertEquals(2, rows.size());
        for (int i = 0; i < 2; i++) {
            assertEquals("圖" + (i + 1), ((TextView) rows.get(i).findViewById(R.id.tvItem)).getText().toString());
            ImageView image = rows.get(i).findViewById(R.id.imvPhoto);
            // Images arrive asynchronously, so each one is waited for separately.
            waitFor(() -> image.getDrawable() != null);
        }

        photos.list_accno.performItemClick(rows.get(1), 1, 1);
        Intent next = nextStarted(photos);
        assertEquals(ReportPhotoIMGActivity.class.getName(), next.getComponent().getClassName());
        ReportPhotoIMGActivity img = Robolectric.buildActivity(ReportPhotoIMGActivity.class, next).setup().get();
        String url = stub.base() + "img/xray-side.png";
        assertEquals(url, shadowOf((WebView) img.findViewById(R.id.web_Question)).getLastLoadedUrl());
        TextView download = img.findViewById(R.id.tvOK3);
        assertEquals("下載", download.getText().toString());
        // The download tap hands the image URL to an ACTION_VIEW intent.
        download.performClick();
        Intent view = nextStarted(img);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(url), view.getData());
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void categoryHeadersCompareWithRowAboveOnly() throws Exception {
        // A header is shown, marked with "*", only when it differs from the row directly above.
        // Category A appears again after B, and row 2 shows no item header because its "x" matches
        // row 1, even though its check category changed.
        items(new String[][]{{"A", "x", ""}, {"A", "x", ""}, {"B", "x", ""}, {"A", "y", ""}});
        for (ListView list : loadedLists(4)) {
            List<View> rows = rows(list);
            assertEquals(Arrays.asList("*A", "", "*B", "*A"), texts(rows, R.id.tvCat01));
            assertEquals(Arrays.asList("*x", "", "", "*y"), texts(rows, R.id.tvCat02));
        }
    }

    @Test
    public void imgUrlTextSplitsIntoImages() throws Exception {
        // imgUrl holds JSON array text. Two entries give two images, escaped slashes come back
        // unescaped, and both "[]" and "" leave the image icon INVISIBLE.
        items(new String[][]{{"A", "x", "[\"a\",\"b\"]"}, {"A", "x", "[]"}, {"A", "x", ""}, {"A", "x", "[\"http:\\/\\/h\\/c.png\"]"}});
        for (ListView list : loadedLists(4)) {
            List<View> rows = rows(list);
            assertEquals(Arrays.asList("a", "b"), imagesOf(list, rows.get(0)));
            assertEquals(View.INVISIBLE, rows.get(1).findViewById(R.id.imagePNG).getVisibility());
            assertEquals(View.INVISIBLE, rows.get(2).findViewById(R.id.imagePNG).getVisibility());
            assertEquals(Arrays.asList("http://h/c.png"), imagesOf(list, rows.get(3)));
        }
    }

    // ---------------------------------------------------------------- helpers

    /** Opens Report2 as HomeActivity does, agrees to the declaration and enters the ID. */
    private Report2Activity openReport2(String id) {
        Report2Activity a = Robolectric.buildActivity(Report2Activity.class).setup().get();
        // The declaration must be agreed first; idling the main looper lets the ID dialog appear.
        AlertDialog declaration = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("同意", declaration.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        declaration.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog idDialog = ShadowAlertDialog.getLatestAlertDialog();
        // Confirms that a second dialog opened rather than the declaration being found again.
        assertNotEquals(declaration, idDialog);
        ((EditText) shadowOf(idDialog).getView()).setText(id);
        idDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** What both list screens show of R002: attachments, item rows, headers, red values, image icons. */
    private void assertShowsR002(Activity a, ListView list, ViewGroup attach, String viewerScheme) throws Exception {
        // R002 has two attachments, and the second is the PDF, opened through a viewer URL that
        // embeds the stub file address.
        assertEquals(2, attach.getChildCount());
        attach.getChildAt(1).performClick();
        Intent web = nextStarted(a);
        assertEquals(WebviewActivity.class.getName(), web.getComponent().getClassName());
        String viewer = (String) web.getSerializableExtra("IMGURL");
        assertTrue(viewer, viewer.startsWith(viewerScheme) && viewer.endsWith("/viewer?url=" + stub.base() + "files/R002-img.pdf"));
        assertEquals("影像報告.pdf", web.getStringExtra("Title"));

        List<View> rows = rows(list);
        assertEquals(Arrays.asList("身高", "體重", "收縮壓", "空腹血糖", "胸部X光"), texts(rows, R.id.tvItem));
        assertEquals(Arrays.asList("*一般檢查", "", "", "*血液檢查", "*影像檢查"), texts(rows, R.id.tvCat01));
        assertEquals(Arrays.asList("*身體測量", "", "*血壓", "*血糖", "*X光"), texts(rows, R.id.tvCat02));
        for (int i = 0; i < 5; i++) {
            int color = ((TextView) rows.get(i).findViewById(R.id.tvValue)).getCurrentTextColor();
            // Only rows 2 and 3 show their value in red.
            assertEquals("row " + i, i == 2 || i == 3, color == Color.RED);
            assertEquals("row " + i, i == 4 ? View.VISIBLE : View.INVISIBLE, rows.get(i).findViewById(R.id.imagePNG).getVisibility());
        }
        rows.get(4).findViewById(R.id.imagePNG).performClick();
        Intent photo = nextStarted(a);
        assertEquals(ReportPhotoActivity.class.getName(), photo.getComponent().getClassName());
        assertEquals("胸部X光", ((ReportInfo) photo.getSerializableExtra("ReportInfo")).itemName);
    }

    /** Replaces the items of report R002 with rows of {checkCategory, itemCategory, imgUrl}. */
    private void items(String[][] rows) throws Exception {
        JSONArray items = new JSONArray();
        // Every row gets the same value, ref and err, so only the categories and imgUrl vary
        // between rows.
        for (int i = 0; i < rows.length; i++)
            items.put(new JSONObject().put("checkCategory", rows[i][0]).put("itemCategory", rows[i][1])
                    .put("itemNo", "N" + i).put("itemName", "item" + i).put("value", "1").put("ref", "")
                    .put("err", "0").put("imgUrl", rows[i][2]));
        // Only the R002 entry of the account's reports is replaced; both screens read that data.
        JSONArray reports = stub.data.getJSONObject("reports").getJSONArray("A123456789");
        for (int i = 0; i < reports.length(); i++)
            if (reports.getJSONObject(i).getString("rid").equals("R002"))
                reports.getJSONObject(i).put("itemdata", items);
    }

    /** The item lists of Report2 (A8/A9) and of ReportActivity (AppQueryReport), loaded with n rows. */
    private List<ListView> loadedLists(int n) throws Exception {
        loginAs("0912345678");
        setting("LPP", "A123456789");
        setting("HP", stub.base() + "hospital/process/");
        Report2Activity report2 = openReport2("A123456789");
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class).setup().get();
        // Both screens load at the same time, so one wait covers them both.
        waitFor(() -> report2.m_adapter.getCount() == n && report.m_adapter.getCount() == n);
        return Arrays.asList(report2.list_accno, report.list_accno);
    }

    /** The images that a tap on the row's image icon hands to ReportPhotoActivity. */
    private List<String> imagesOf(ListView list, View row) throws Exception {
        assertEquals(View.VISIBLE, row.findViewById(R.id.imagePNG).getVisibility());
        row.findViewById(R.id.imagePNG).performClick();
        // The list's context is the activity that started the photo intent.
        return new ArrayList<>(((ReportInfo) nextStarted((Activity) list.getContext()).getSerializableExtra("ReportInfo")).Img_Vec);
    }

    /** The item rows the list shows (footer left out), laid out tall enough to show them all. */
    private static List<View> rows(ListView list) {
        // Exact measure and layout at 480 by 8000 make the ListView create a child for each row,
        // so getChildAt reaches all of them rather than only the rows on screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 8000);
        List<View> rows = new ArrayList<>();
        // The footer is subtracted from the count, so only item rows are collected.
        for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++)
            rows.add(list.getChildAt(i));
        return rows;
    }

    private static List<String> texts(List<View> rows, int id) {
        List<String> texts = new ArrayList<>();
        for (View row : rows)
            texts.add(((TextView) row.findViewById(id)).getText().toString());
        return texts;
    }
}
