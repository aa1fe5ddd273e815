/*
 * Drives each sign-in screen through Robolectric against the stub server that StubTest starts for
 * every test. open builds a screen with its "Type" extra, the test types into its fields and
 * clicks its buttons, and results are read back from toasts, stored settings and the SID cookie on
 * the device. Server replies arrive on the HTTP client's own thread, so steps that depend on a
 * reply go through waitFor, while checks made on the device assert at once. assertStarted ends
 * each path by checking which screen came next and that the sign-in screen finished.
 */
package com.fenberel.examine.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.loopj.android.http.PersistentCookieStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import cz.msebera.android.httpclient.cookie.Cookie;

/** The login screens, each driven as the app starts it, against the server stand-in. */
public class SignInTest extends StubTest {

    /**
     * Puts "Type" on the intent only when type is non-null, so a screen opened with null sees no
     * such extra. setup() runs the screen through create, start and resume before it is returned.
     */
    static <T extends Activity> T open(Class<T> screen, String type) {
        Intent intent = new Intent();
        if (type != null)
            intent.putExtra("Type", type);
        T opened = Robolectric.buildActivity(screen, intent).setup().get();
        // what it started on opening stays in the for-result list only, so nextStarted sees just later starts
        while (shadowOf(opened).getNextStartedActivity() != null) {
        }
        return opened;
    }

    /** The privacy page the screen just opened for a result, answered with the given tag. */
    static void answerPrivacy(Activity screen, String tag) {
        // Takes, and so removes, the oldest start-for-result the screen made, then checks that it
        // is the privacy page under request code 1. receiveResult below matches the reply to that
        // request by its intent.
        ShadowActivity.IntentForResult privacy = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(1, privacy.requestCode);
        assertEquals(WebviewActivity.class.getName(), privacy.intent.getComponent().getClassName());
        assertEquals("隱私權同意書", privacy.intent.getStringExtra("Title"));
        // Delivers RESULT_OK with the tag extra to the screen. smsLoginByServer shows that tag B
        // keeps the screen open and tag A closes it.
        shadowOf(screen).receiveResult(privacy.intent, Activity.RESULT_OK, new Intent().putExtra("tag", tag));
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The phone of the stand-in's session whose cookie is stored on the device, or null. */
    String sessionPhone() throws Exception {
        // Reads the cookies the app persisted and returns the phone of the first SID cookie whose
        // value is a session the stub still holds. Cookies for unknown sessions are skipped.
        for (Cookie c : new PersistentCookieStore(app).getCookies())
            if (c.getName().equals("SID") && stub.sessions.containsKey(c.getValue()))
                return stub.sessions.get(c.getValue()).getString("phone");
        return null;
    }

    /**
     * nextStarted waits for the start, because some screens move on only after a server reply. The
     * Type check passes with null for screens started without that extra.
     */
    void assertStarted(Activity from, Class<?> screen, String type) throws Exception {
        Intent next = nextStarted(from);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        assertEquals(type, next.getStringExtra("Type"));
        assertTrue(from.isFinishing());
    }

    @Test
    public void smsLoginByServer() throws Exception {
        LoginPhone_V2Activity login = open(LoginPhone_V2Activity.class, "0");
        // Tag B answers the consent page on first opening; the screen records it as PRA "1" and
        // stays open.
        answerPrivacy(login, "B");
        assertEquals("1", setting("PRA"));
        assertFalse(login.isFinishing());
        // consent is asked once
        assertNull(shadowOf(open(LoginPhone_V2Activity.class, "0")).getNextStartedActivityForResult());

        // A number that is not ten digits is refused on the device with a toast, before anything
        // is sent.
        login.editID.setText("12345");
        login.btnsen.performClick();
        assertEquals("請填寫正確手機號碼(十碼)", toast());

        login.editID.setText("0912345678");
        login.btnsen.performClick();
        // Sending starts a 90-second countdown shown on the button itself.
        assertEquals("請稍後...90", login.btnsen.getText().toString());
        // aCode holds the account code from the server's reply, which keys stub.verifyCodes: entry
        // [0] is the phone the code went to and [1] is the code.
        waitFor(() -> !setting("aCode").isEmpty());
        assertEquals("0912345678", stub.verifyCodes.get(setting("aCode"))[0]);
        // Advancing the main looper's clock by the full 90 s runs the countdown out, which turns
        // the button into the resend label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        assertEquals("未收到簡訊,重新發送.", login.btnsen.getText().toString());

        // With the code field empty, login is refused on the device.
        login.btnLogin.performClick();
        assertEquals("請填入驗證碼...", toast());

        String code = stub.verifyCodes.get(setting("aCode"))[1];
        // Picks a code that cannot match: 000000, unless the real code is 000000, in which case
        // 111111.
        login.editPWD.setText(code.equals("000000") ? "111111" : "000000");
        login.btnLogin.performClick();
        // The rejection comes back as a server reply, so the toast has to be waited for.
        waitFor(() -> "驗證碼錯誤".equals(toast()));

        login.editPWD.setText(code);
        login.btnLogin.performClick();
        // The right code logs in an existing account. The screen goes to HomeActivity with no Type
        // and stores LI, LPP and LN from the reply, and the SID cookie now maps to this phone's
        // session.
        assertStarted(login, HomeActivity.class, null);
        assertEquals("1", setting("LI"));
        assertEquals("A123456789", setting("LPP"));
        assertEquals("王大明", setting("LN"));
        assertEquals("0912345678", sessionPhone());

        // another answer to the privacy page closes the screen
        setting("PRA", "");
        LoginPhone_V2Activity again = open(LoginPhone_V2Activity.class, "0");
        answerPrivacy(again, "A");
        assertTrue(again.isFinishing());
    }

    @Test
    public void smsLoginByServerOfNewPhoneGoesToIdCheck() throws Exception {
        // PRA preset to 1 skips the consent page, so no result has to be answered.
        setting("PRA", "1");
        LoginPhone_V2Activity login = open(LoginPhone_V2Activity.class, "0");
        login.editID.setText("0955000111");
        login.btnsen.performClick();
        waitFor(() -> !setting("aCode").isEmpty());
        login.editPWD.setText(stub.verifyCodes.get(setting("aCode"))[1]);
        login.btnLogin.performClick();
        // For this number the login ends at IDCheckVerifyActivity with Type "0" instead of
        // HomeActivity, yet a session for the phone is still stored.
        assertStarted(login, IDCheckVerifyActivity.class, "0");
        assertEquals("0955000111", sessionPhone());
    }

    @Test
    public void smsLoginByServerToResetGoesHome() throws Exception {
        setting("PRA", "1");
        // Type "1" opens the same screen for a reset; after the code is accepted, it goes straight
        // to HomeActivity.
        LoginPhone_V2Activity login = open(LoginPhone_V2Activity.class, "1");
        login.editID.setText("0912345678");
        login.btnsen.performClick();
        waitFor(() -> !setting("aCode").isEmpty());
        login.editPWD.setText(stub.verifyCodes.get(setting("aCode"))[1]);
        login.btnLogin.performClick();
        assertStarted(login, HomeActivity.class, null);
        assertEquals("0912345678", sessionPhone());
    }

    /** The code the FirebaseAuth stand-in "sent" to the number, read from its log. */
    static String smsCode(String phone) {
        // Takes the latest entry under the tag. The message must start with the international form
        // of the number, and the code is its last six characters, so "...verification code 123456"
        // gives "123456".
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PhoneAuthProvider");
        String last = logs.get(logs.size() - 1).msg;
        assertTrue(last, last.startsWith("SMS to " + phone + ": verification code "));
        return last.substring(last.length() - 6);
    }

    @Test
    public void smsLoginByFirebase() throws Exception {
        LoginPhoneActivity login = open(LoginPhoneActivity.class, "0");
        login.editPWD.setText("123456");
        // Logging in before a code was requested is refused with a toast.
        login.btnLogin.performClick();
        assertEquals("請先手機簡訊認證...", toast());

        login.editID.setText("0922333444");
        login.btnsen.performClick();
        // Idling the main looper lets the phone-auth callbacks run, so the code gets logged.
        shadowOf(Looper.getMainLooper()).idle();
        // The screen sends 0922333444 as +886922333444, dropping the leading 0.
        String code = smsCode("+886922333444");

        login.editPWD.setText(code.equals("000000") ? "111111" : "000000");
        login.btnLogin.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // One idle of the main looper is enough for the mismatch toast to appear; no server reply
        // is waited for.
        assertEquals("驗證碼錯誤", toast());

        login.editPWD.setText(code);
        login.btnLogin.performClick();
        // A correct code on the register path (Type "0") leads to ID check. It stores the number
        // in local form as pp and leaves a server session for it.
        assertStarted(login, IDCheckVerifyActivity.class, "0");
        assertEquals("0922333444", setting("pp"));
        assertEquals("0922333444", sessionPhone());

        // tvNote signs the Firebase user out and shows a toast.
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        login.tvNote.performClick();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals("登出", toast());
    }

    @Test
    public void smsLoginByFirebaseToResetGoesHome() throws Exception {
        // On the reset path (Type "1"), the Firebase screen goes home instead of to ID check.
        LoginPhoneActivity login = open(LoginPhoneActivity.class, "1");
        login.editID.setText("0922333444");
        login.btnsen.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        login.editPWD.setText(smsCode("+886922333444"));
        login.btnLogin.performClick();
        assertStarted(login, HomeActivity.class, null);
        assertEquals("0922333444", sessionPhone());
    }

    @Test
    public void hospitalLogin() throws Exception {
        // A stored Hos_public_id prefills the account field when the screen opens.
        setting("Hos_public_id", "0922333444");
        LoginHospitalActivity login = open(LoginHospitalActivity.class, "0");
        assertEquals("0922333444", login.editID.getText().toString());

        login.editID.setText("0912345678");
        login.btnLogin.performClick();
        // An empty ID field is refused on the device.
        assertEquals("請填入身分證...", toast());

        // F123456784 passes the check-digit rule but is not this phone's ID, so the server refuses
        // it.
        login.editPWD.setText("F123456784");
        login.btnLogin.performClick();
        waitFor(() -> "帳號或身分證字號錯誤".equals(toast()));

        login.editPWD.setText("A123456789");
        login.btnLogin.performClick();
        // A matching pair logs in and overwrites Hos_public_id with the number used.
        assertStarted(login, HomeActivity.class, null);
        assertEquals("0912345678", setting("Hos_public_id"));
        assertEquals("1", setting("LI"));
        assertEquals("0912345678", sessionPhone());
    }

    @Test
    public void fastLogin() throws Exception {
        setting("Hos_public_id", "0922333444");
        LoginFastActivity login = open(LoginFastActivity.class, "0");
        assertEquals("0922333444", login.editID.getText().toString());

        // Same flow as hospitalLogin with the pair reversed: A123456789 is refused for this
        // number, F123456784 is accepted, and LPP is saved from the ID.
        login.editID.setText("0933555666");
        login.btnLogin.performClick();
        assertEquals("請填入身分證...", toast());

        login.editPWD.setText("A123456789");
        login.btnLogin.performClick();
        waitFor(() -> "帳號或身分證字號錯誤".equals(toast()));

        login.editPWD.setText("F123456784");
        login.btnLogin.performClick();
        assertStarted(login, HomeActivity.class, null);
        assertEquals("0933555666", setting("Hos_public_id"));
        assertEquals("F123456784", setting("LPP"));
        assertEquals("0933555666", sessionPhone());
    }

    @Test
    public void loginMenu() throws Exception {
        // Gives the first account in the stub's data a password for this test.
        stub.data.getJSONArray("accounts").getJSONObject(0).put("password", "ab123456");
        LoginActivity menu = open(LoginActivity.class, null);
        menu.editID.setText("A123456789");
        menu.editPWD.setText("ab123457");
        menu.btnLogin.performClick();
        waitFor(() -> "登入失敗:身分證字號或密碼錯誤".equals(toast()));
        // A refused password leaves the menu open with nothing started.
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertFalse(menu.isFinishing());

        menu.editPWD.setText("ab123456");
        menu.btnLogin.performClick();
        assertStarted(menu, HomeActivity.class, null);
        assertEquals("A123456789", setting("LPP"));
        assertEquals("王大明", setting("LN"));

        // Each link is checked on a fresh menu, since assertStarted requires the screen to finish.
        menu = open(LoginActivity.class, null);
        menu.tvRegister.performClick();
        assertStarted(menu, LoginPhoneActivity.class, "0");

        menu = open(LoginActivity.class, null);
        menu.tvForgetPD.performClick();
        assertStarted(menu, LoginPhoneActivity.class, "1");
    }

    @Test
    public void loginById() throws Exception {
        // LPP from an earlier sign-in prefills the ID field; B000000000 is an ID the server does
        // not know.
        setting("LPP", "B000000000");
        LoginEXActivity login = open(LoginEXActivity.class, null);
        // Opening this screen creates the default notification channel.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("default"));
        assertEquals("B000000000", login.editID.getText().toString());
        login.btnLogin.performClick();
        waitFor(() -> "查無此身分證字號".equals(toast()));

        login.editID.setText("A123456789");
        login.btnLogin.performClick();
        // A known ID goes to ScheduleActivity and saves the reply's fields into LPP, LBE, LN,
        // Login_sex, LB and Login_sogi.
        assertStarted(login, ScheduleActivity.class, null);
        assertEquals("A123456789", setting("LPP"));
        assertEquals("B1001", setting("LBE"));
        assertEquals("王大明", setting("LN"));
        assertEquals("M", setting("Login_sex"));
        assertEquals("1980/5/12", setting("LB"));
        assertEquals("0", setting("Login_sogi"));
    }
}
