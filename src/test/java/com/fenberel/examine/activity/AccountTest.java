/*
 * Drives the account screens end to end against the stub server kept by StubTest. Each test opens
 * a screen with SignInTest.open, clicks its widgets, and checks three things: the resulting toast,
 * the started intent, and the records in stub.data. A test therefore proves both what the user
 * sees and what the server kept. loginAs supplies the session and setting reads the saved
 * preferences. The settings test also signs in to FirebaseAuth first, so logout can be shown to
 * clear it.
 */
package com.fenberel.examine.activity;

import static com.fenberel.examine.activity.SignInTest.answerPrivacy;
import static com.fenberel.examine.activity.SignInTest.open;
import static com.fenberel.examine.activity.SignInTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.loopj.android.http.PersistentCookieStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

/** ID binding, profile, settings and register screens, against the server stand-in. */
public class AccountTest extends StubTest {

    /** The stand-in's account whose field has the value. */
    JSONObject account(String key, String value) throws Exception {
        // Linear scan of the stub's accounts; the first match wins, and null means no account has
        // that value.
        JSONArray accounts = stub.data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++)
            if (accounts.getJSONObject(i).getString(key).equals(value))
                return accounts.getJSONObject(i);
        return null;
    }

    /**
     * Fails unless the next started intent targets the given class, and returns it so callers can
     * check its extras.
     */
    Intent assertStarted(Activity from, Class<?> screen) throws Exception {
        Intent next = nextStarted(from);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void register() throws Exception {
        RegisterActivity reg = open(RegisterActivity.class, null);
        // Empty required fields are reported one at a time in a fixed order: ID, name, phone,
        // birthday. Each click below fills one more field and expects the next message.
        reg.btnRegister.performClick();
        assertEquals("請輸入ID。", toast());
        reg.editID.setText("B123456780");
        reg.btnRegister.performClick();
        assertEquals("請輸入姓名。", toast());
        reg.editName.setText("張小華");
        reg.btnRegister.performClick();
        assertEquals("請輸入手機號碼。", toast());
        reg.editPhone.setText("0944000111");
        reg.btnRegister.performClick();
        assertEquals("請輸入生日。", toast());
        reg.editBirth.setText("1999/9/9");
        reg.editPWD.setText("ab123456");
        // The two passwords differ in one character; the mismatch toast must appear and both
        // fields must be cleared.
        reg.editPWDCheck.setText("ab123457");
        reg.btnRegister.performClick();
        assertEquals("密碼輸入錯誤，請重新輸入密碼。", toast());
        assertEquals("", reg.editPWD.getText().toString());
        assertEquals("", reg.editPWDCheck.getText().toString());

        reg.editPWD.setText("ab123456");
        reg.editPWDCheck.setText("ab123456");
        // This ID already belongs to an account in stub.data, so the server refuses it; waitFor is
        // needed because the reply is asynchronous.
        reg.editID.setText("A123456789");
        reg.btnRegister.performClick();
        waitFor(() -> "註冊失敗:此身分證字號已註冊".equals(toast()));

        reg.editID.setText("B123456780");
        // The women's radio button is what makes the stored sex read "F" below.
        reg.rbWomen.performClick();
        reg.btnRegister.performClick();
        waitFor(() -> "註冊成功!".equals(toast()));
        assertTrue(reg.isFinishing());
        JSONObject acc = account("idno", "B123456780");
        assertEquals("張小華", acc.getString("name"));
        assertEquals("F", acc.getString("sex"));

        // A fresh screen checks that the back image only closes it.
        reg = open(RegisterActivity.class, null);
        reg.imvBack.performClick();
        assertTrue(reg.isFinishing());
    }

    @Test
    public void passwordSetGoesOn() throws Exception {
        // Type "0" leads to the ID check and finishes this screen; Type "1" goes straight home.
        PDSetActivity set = open(PDSetActivity.class, "0");
        set.btnLogin.performClick();
        Intent next = assertStarted(set, IDCheckVerifyActivity.class);
        assertTrue(set.isFinishing());
        // the ID check opens with what it was handed
        assertEquals("0", Robolectric.buildActivity(IDCheckVerifyActivity.class, next).setup().get().m_strType);

        set = open(PDSetActivity.class, "1");
        set.btnLogin.performClick();
        assertStarted(set, HomeActivity.class);
    }

    @Test
    public void bindId() throws Exception {
        loginAs("0922333444");
        IDCheckVerifyActivity check = open(IDCheckVerifyActivity.class, "0");
        // Privacy answer "B" must leave the screen open, unlike "A", which goes home and finishes.
        answerPrivacy(check, "B");
        assertFalse(check.isFinishing());

        check.btnLogin.performClick();
        assertEquals("請填寫ID", toast());
        // Refused at once, with no wait for a reply, so this check runs on the device before any
        // request.
        check.editID.setText("A123456788");
        check.btnLogin.performClick();
        assertEquals("請填寫正確ID", toast());
        // Lowercase input is accepted: the server reports this ID as bound elsewhere, and the
        // later bind stores the ID uppercased.
        check.editID.setText("a123456789");
        check.btnLogin.performClick();
        waitFor(() -> "此身分證字號已綁定其他帳號".equals(toast()));

        check.editID.setText("b123456780");
        check.btnLogin.performClick();
        assertStarted(check, UserInfoSetActivity.class);
        // A successful bind saves LI as "1" and LPP as the uppercased ID, and writes the ID onto
        // the logged-in account.
        assertEquals("1", setting("LI"));
        assertEquals("B123456780", setting("LPP"));
        assertEquals("B123456780", account("phone", "0922333444").getString("idno"));
    }

    @Test
    public void bindIdOtherWays() throws Exception {
        loginAs("0922333444");
        IDCheckVerifyActivity check = open(IDCheckVerifyActivity.class, "0");
        // This ID passes the local check and is stored exactly as typed.
        check.editID.setText("A123456888");
        check.btnLogin.performClick();
        assertStarted(check, UserInfoSetActivity.class);
        assertEquals("A123456888", account("phone", "0922333444").getString("idno"));

        check = open(IDCheckVerifyActivity.class, "0");
        // With the non-Taiwan box ticked, a short free-form ID is accepted as typed.
        check.cbisnottw.setChecked(true);
        check.editID.setText("P99");
        check.btnLogin.performClick();
        assertStarted(check, UserInfoSetActivity.class);
        assertEquals("P99", account("phone", "0922333444").getString("idno"));

        check = open(IDCheckVerifyActivity.class, "0");
        // The terms link opens the web screen with the terms title; tapping btnsen with no ID
        // typed still leads on to the profile screen.
        check.tvService.performClick();
        Intent terms = assertStarted(check, WebviewActivity.class);
        assertEquals("服務條款/免責聲明", terms.getStringExtra("Title"));
        check.btnsen.performClick();
        assertStarted(check, UserInfoSetActivity.class);

        check = open(IDCheckVerifyActivity.class, "0");
        // Privacy answer "A" sends the user home and finishes the ID check.
        answerPrivacy(check, "A");
        assertStarted(check, HomeActivity.class);
        assertTrue(check.isFinishing());
    }

    @Test
    public void profile() throws Exception {
        loginAs("0912345678");
        UserInfoSetActivity info = open(UserInfoSetActivity.class, null);
        // Fields fill only after the profile reply arrives, so the test waits for a name before
        // reading any field.
        waitFor(() -> info.editName.getText().length() > 0);
        assertEquals("王大明", info.editName.getText().toString());
        assertEquals("1980/5/12", info.editBirth.getText().toString());
        assertTrue(info.rbMan.isChecked());
        assertEquals("daming@example.com", info.editEmail.getText().toString());
        // The ID is masked as its first three characters and five asterisks, then the last two
        // characters of this ten-character ID.
        assertEquals("A12*****89", info.tvidshow.getText().toString());

        // The name is validated before the email, so a symbol in the name is reported first; the
        // email is then tested with no domain.
        info.editName.setText("王大明!");
        info.btnRegister.performClick();
        assertEquals("請輸入正確姓名,不包含特殊符號。", toast());
        info.editName.setText("王小明");
        info.editEmail.setText("daming@");
        info.btnRegister.performClick();
        assertEquals("請輸入正確信箱格式。", toast());

        info.btndate.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so (1981, 2, 5) is shown as 1981/3/5; idling the
        // looper lets the dialog's callback run first.
        picker.updateDate(1981, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1981/3/5", info.editBirth.getText().toString());

        info.editEmail.setText("xiaoming@example.com");
        info.rbWomen.performClick();
        // A valid save goes home and finishes. Reopening then proves the server kept every changed
        // field, and that LN holds the new name.
        info.btnRegister.performClick();
        assertStarted(info, HomeActivity.class);
        assertTrue(info.isFinishing());

        UserInfoSetActivity again = open(UserInfoSetActivity.class, null);
        waitFor(() -> again.editName.getText().length() > 0);
        assertEquals("王小明", again.editName.getText().toString());
        assertEquals("1981/3/5", again.editBirth.getText().toString());
        assertTrue(again.rbWomen.isChecked());
        assertEquals("xiaoming@example.com", again.editEmail.getText().toString());
        assertEquals("王小明", setting("LN"));

        again.tvService.performClick();
        assertEquals("服務條款/免責聲明", assertStarted(again, WebviewActivity.class).getStringExtra("Title"));
        again.tvService2.performClick();
        // The privacy link starts its screen for a result, unlike the terms link, so it is read
        // from the for-result queue.
        ShadowActivity.IntentForResult privacy = shadowOf(again).getNextStartedActivityForResult();
        assertEquals("隱私權同意書", privacy.intent.getStringExtra("Title"));
    }

    @Test
    public void profileOfShortForeignIdShowsAll() throws Exception {
        loginAs("0912345678");
        // The ID is changed in stub.data before the screen loads, so the reply carries a
        // seven-character ID.
        account("phone", "0912345678").put("idno", "P123456");
        UserInfoSetActivity info = open(UserInfoSetActivity.class, null);
        waitFor(() -> info.editName.getText().length() > 0);
        // For a seven-character ID the mask keeps the first three characters and still appends
        // five asterisks, showing none of the end.
        assertEquals("P12*****", info.tvidshow.getText().toString());
        assertEquals("daming@example.com", info.editEmail.getText().toString());
    }

    @Test
    public void profileSaveRefusedStaysAndTells() throws Exception {
        loginAs("0912345678");
        UserInfoSetActivity info = open(UserInfoSetActivity.class, null);
        waitFor(() -> info.editName.getText().length() > 0);
        // Clearing the sessions makes the server refuse the save. The screen must show the error
        // code, start nothing and stay open, and the stored name must not change.
        stub.sessions.clear();
        info.editName.setText("王小明");
        info.btnRegister.performClick();
        waitFor(() -> "error code:401".equals(toast()));
        assertNull(shadowOf(info).getNextStartedActivity());
        assertFalse(info.isFinishing());
        assertEquals("王大明", account("phone", "0912345678").getString("name"));
    }

    @Test
    public void settings() throws Exception {
        loginAs("0912345678");
        // Signs in to FirebaseAuth by phone using the code SignInTest.smsCode gives for the
        // number, so the logout below can be shown to sign out of it.
        PhoneAuthProvider.getInstance().verifyPhoneNumber("+886912345678", 60, TimeUnit.SECONDS, null,
                new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    public void onVerificationCompleted(PhoneAuthCredential credential) {}
                    public void onVerificationFailed(FirebaseException e) {}
                    public void onCodeSent(String id, PhoneAuthProvider.ForceResendingToken token) {
                        FirebaseAuth.getInstance().signInWithCredential(
                                PhoneAuthProvider.getCredential(id, SignInTest.smsCode("+886912345678")));
                    }
                });
        // Idling the main looper lets the verification callbacks and the sign-in finish before the
        // user is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());

        SettingListActivity settings = open(SettingListActivity.class, null);
        // Logout must close settings and clear Firebase, the persistent cookie store and the
        // server sessions.
        settings.linearLogout.performClick();
        waitFor(() -> "已登出!".equals(toast()));
        assertTrue(settings.isFinishing());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(new PersistentCookieStore(app).getCookies().isEmpty());
        assertTrue(stub.sessions.isEmpty());

        settings = open(SettingListActivity.class, null);
        // The user-info row opens the profile screen and finishes settings.
        settings.linearUserInfo.performClick();
        assertStarted(settings, UserInfoSetActivity.class);
        assertTrue(settings.isFinishing());
    }
}
