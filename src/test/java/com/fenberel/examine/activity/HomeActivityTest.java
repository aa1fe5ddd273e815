/*
 * Checks HomeActivity, the menu reached after login. The home helper logs in, sets LI and waits
 * until the function list and the knowledge read flags are filled. The tests then check three
 * things: the hospital settings the screen stores from the reply, which tile opens which screen or
 * web page, and the toasts shown when login, barcode, booking page or a function code is missing.
 * The last two tests check what logout clears for each user type.
 */
package com.fenberel.examine.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.fenberel.examine.R;
import com.fenberel.examine.common.APIClient;
import com.fenberel.examine.common.ManagerDefine;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class HomeActivityTest extends StubTest {

    /**
     * Booking page used instead of the hospital's HRE page whenever the user is not logged in or
     * HRE is empty.
     */
    private static final String BOOKING = "https://portal.example/member/Order_HospitalList.aspx";

    /** Opens the home menu as the login screens do and waits until A6 and A15 are handled. */
    private HomeActivity home(String phone, boolean loggedIn) throws Exception {
        loginAs(phone);
        // LI decides which branch the tiles take, so each test sets it explicitly after loginAs.
        setting("LI", loggedIn ? "1" : "0");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup().get();
        waitFor(() -> !home.Function_Vec.isEmpty() && !home.UserTagKMInfo.isRead.isEmpty());
        return home;
    }

    /** Taps a tile and returns the screen it starts (null if none). */
    private static Intent tap(HomeActivity home, View tile) {
        // Resetting first lets callers tell a toast from this tap apart from an older one.
        ShadowToast.reset();
        tile.performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    /**
     * Compares the raw stored preference with the encoded value, so it checks exactly what
     * HomeActivity wrote.
     */
    private void assertStored(String value, String key) {
        assertEquals(BaseActivity.encryptAndDencrypt(value, '7'),
                app.getSharedPreferences("H2U_Examine", Context.MODE_PRIVATE).getString(key, null));
    }

    private static void assertOpens(Class<?> screen, Intent next) {
        assertEquals(screen.getName(), next.getComponent().getClassName());
    }

    private static void assertWeb(String url, String title, Intent next) {
        assertOpens(WebviewActivity.class, next);
        assertEquals(url, next.getStringExtra("IMGURL"));
        assertEquals(title, next.getStringExtra("Title"));
    }

    @Test
    public void loggedInHomeShowsHospitalStoresItsSettingsAndOpensEachTile() throws Exception {
        HomeActivity home = home("0912345678", true);
        String h = stub.base() + "hospital/";

        assertEquals("範例醫院健檢中心", home.tvHosName.getText().toString());
        // XOR-stored like every key but LN; non-ASCII text does not read back intact, so compare stored forms
        assertStored("範例醫院健檢中心", "HN");
        assertEquals("H001", setting("HI"));
        assertEquals(h + "reserve", setting("HRE"));
        assertEquals(h + "process/", setting("HP"));
        assertEquals(h + "survey/", setting("HS"));
        assertEquals(h + "report/", setting("HR"));
        assertStored("台北市中正區範例路1號", "HAD");
        assertEquals("B1001", setting("HBEE"));
        assertEquals(h + "satisfaction", setting("HS2"));
        // Hf keeps the hospital's function codes as a comma list; a tile whose code is not one of
        // the parts refuses with hint22.
        assertEquals("1,2,3,4,5,6,7,8,9,10,11,12,13", setting("Hf"));
        assertEquals(View.VISIBLE, home.tvKMread.getVisibility());
        // The settings tile is hidden when logged in; the logged-out test shows it visible.
        assertEquals(View.INVISIBLE, home.imvSetting.getVisibility());

        assertOpens(ScheduleActivity.class, tap(home, home.imvSch));
        assertOpens(CheckItemListActivity.class, tap(home, home.imvschlist));
        assertOpens(QuestionActivity.class, tap(home, home.imvQuestion));
        assertOpens(MessageActivity.class, tap(home, home.imvMessage));
        assertOpens(NewsActivity.class, tap(home, home.imvOrder));
        assertOpens(UserInfoSetActivity.class, tap(home, home.imvUserInfo));
        assertWeb("https://www.edh.tw/category/3/index/1", "早安健康", tap(home, home.imvNews2));
        assertWeb("https://portal.example/HRA/", "風險評估", tap(home, home.imvHRA));
        assertWeb(h + "reserve", "體檢預約", tap(home, home.imvNews));
        // Two tiles open nothing and only show the under-construction toast, so tap returns null.
        assertNull(tap(home, home.imvDeadClick));
        assertEquals("施工中,敬請期待...", ShadowToast.getTextOfLatestToast());
        assertNull(tap(home, home.imvHealthSave));
        assertEquals("施工中,敬請期待...", ShadowToast.getTextOfLatestToast());

        // The health-date tile starts its web screen for a result with request code 1, so it is
        // read from the for-result queue, not with tap.
        home.imvHealthDate.performClick();
        ShadowActivity.IntentForResult forResult = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(IDWebviewActivity.class.getName(), forResult.intent.getComponent().getClassName());
        assertEquals("https://portal.example/AppWeb/schedulein/", forResult.intent.getStringExtra("IMGURL"));
        assertEquals(1, forResult.requestCode);

        assertOpens(KnowledgeListActivity.class, tap(home, home.imvInformation));
        // Opening the knowledge list hides the unread marker.
        assertEquals(View.GONE, home.tvKMread.getVisibility());

        // The report tile goes last because it finishes the home screen.
        assertOpens(Report2Activity.class, tap(home, home.imvReport));
        assertTrue(home.isFinishing());
    }

    @Test
    public void tilesRefuseWithoutLoginOrWithoutBarcodeAndTheBookingPageFallsBack() throws Exception {
        HomeActivity home = home("0912345678", false);
        // hint19 is the not-logged-in refusal shared by the gated tiles.
        String hint19 = home.getString(R.string.login_phone_hint19);

        assertEquals(View.VISIBLE, home.imvSetting.getVisibility());
        assertNull(tap(home, home.imvSch));
        assertEquals(hint19, ShadowToast.getTextOfLatestToast());
        assertNull(tap(home, home.imvReport));
        assertEquals(hint19, ShadowToast.getTextOfLatestToast());
        // Booking still opens when logged out, but with BOOKING rather than the hospital's page.
        assertWeb(BOOKING, "體檢預約", tap(home, home.imvNews));

        // logged in, but the hospital gave no barcode and no booking page
        setting("LI", "1");
        // The settings change after the screen has loaded and the taps still react to it, so the
        // tiles read them at tap time. Empty HBEE refuses the schedule, and empty HRE sends
        // booking to BOOKING.
        setting("HBEE", "");
        setting("HRE", "");
        assertNull(tap(home, home.imvSch));
        assertEquals("尚未完成現場報到手續。", ShadowToast.getTextOfLatestToast());
        assertWeb(BOOKING, "體檢預約", tap(home, home.imvNews));

        // The settings tile opens the ID check with Type "0" and finishes the home screen.
        Intent next = tap(home, home.imvSetting);
        assertOpens(IDCheckVerifyActivity.class, next);
        assertEquals("0", next.getStringExtra("Type"));
        assertTrue(home.isFinishing());
    }

    @Test
    public void hospitalIdIsTrimmedButFunctionCodesMatchWholeUntrimmedParts() throws Exception {
        // Installs a hospital keyed with surrounding spaces, with function list "10, 3", and
        // points account index 1 at it.
        JSONObject hospitals = stub.data.getJSONObject("hospitals");
        hospitals.put(" H002 ", hospitals.getJSONObject("H002").put("function", "10, 3"));
        stub.data.getJSONArray("accounts").getJSONObject(1).put("hospital", " H002 ");
        HomeActivity home = home("0922333444", true);
        String hint22 = home.getString(R.string.login_phone_hint22);

        // HI is stored trimmed, but Hf keeps the raw list, and tiles compare whole comma parts
        // untrimmed.
        assertEquals("H002", setting("HI"));
        assertEquals("10, 3", setting("Hf"));
        assertOpens(KnowledgeListActivity.class, tap(home, home.imvInformation));
        // "1" is not "10"
        assertNull(tap(home, home.imvSch));
        assertEquals(hint22, ShadowToast.getTextOfLatestToast());
        // " 3" is not "3"
        assertNull(tap(home, home.imvReport));
        assertEquals(hint22, ShadowToast.getTextOfLatestToast());
        assertNull(tap(home, home.imvQuestion));
        assertEquals(hint22, ShadowToast.getTextOfLatestToast());
        // H002 has no satisfaction page: HS2 is emptied
        assertEquals("", setting("HS2"));
    }

    @Test
    public void accountWithoutHospitalClearsTheSettingsAndOpensEveryTile() throws Exception {
        // Pre-filling every hospital key with "old" proves the screen empties them rather than
        // just leaving them unset.
        for (String key : new String[]{"HI", "HRE", "HP", "HS", "HR", "HAD", "HBEE", "HS2"})
            setting(key, "old");
        HomeActivity home = home("0933555666", true);

        assertEquals("尚未完成報到,請洽健檢中心", ShadowToast.getTextOfLatestToast());
        for (String key : new String[]{"HI", "HRE", "HP", "HS", "HR", "HAD", "HBEE", "HS2"})
            assertEquals(key, "", setting(key));
        // With no hospital, all 13 function codes are enabled, so even Question opens; the
        // schedule stays refused because HBEE is empty.
        assertEquals(13, home.Function_Vec.size());
        assertOpens(QuestionActivity.class, tap(home, home.imvQuestion));
        assertNull(tap(home, home.imvSch));
        assertEquals("尚未完成現場報到手續。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logoutSignsOutAtTheServerAndClearsTheSession() throws Exception {
        HomeActivity home = home("0912345678", true);
        // Logout is asynchronous, so the test polls until the screen finishes. Then server
        // sessions, cookies and hospital settings such as HBEE and HP must be empty.
        tap(home, home.imvLogout);
        waitFor(home::isFinishing);

        assertEquals("已登出!", ShadowToast.getTextOfLatestToast());
        assertTrue(stub.sessions.isEmpty());
        assertTrue(APIClient.getInstance().myCookieStore.getCookies().isEmpty());
        assertEquals("", setting("HBEE"));
        assertEquals("", setting("HP"));
    }

    @Test
    public void publicUserLogsOutWithA20AndKeepsTheHospitalSettings() throws Exception {
        HomeActivity home = home("0912345678", true);
        // APP_USER_TYPE is a static shared by every test, so it is put back to "1" in finally even
        // if the wait fails.
        ManagerDefine.APP_USER_TYPE = "0";
        try {
            tap(home, home.imvLogout);
            waitFor(home::isFinishing);
        } finally {
            ManagerDefine.APP_USER_TYPE = "1";
        }
        assertEquals("已登出!", ShadowToast.getTextOfLatestToast());
        assertTrue(stub.sessions.isEmpty());
        assertTrue(APIClient.getInstance().myCookieStore.getCookies().isEmpty());
        // This logout path leaves HBEE as the A6 reply stored it.
        assertEquals("B1001", setting("HBEE"));
    }
}
