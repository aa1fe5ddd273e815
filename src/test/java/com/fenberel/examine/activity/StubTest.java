package com.fenberel.examine.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.fenberel.examine.common.APIClient;
import com.fenberel.examine.stub.StubServer;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.loopj.android.http.PersistentCookieStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import cz.msebera.android.httpclient.impl.cookie.BasicClientCookie;

/**
 * Runs each test against a fresh server stand-in, with the app's setting pointed at it and the
 * host's part done (FirebaseApp), as the launcher does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StubTest {

    protected StubServer stub;
    protected Application app;

    @Before
    public void startStub() throws Exception {
        app = RuntimeEnvironment.getApplication();
        stub = StubServer.start(0);
        System.setProperty("examine.server", stub.base());
        FirebaseApp.initializeApp(app);
        FirebaseAuth.getInstance().signOut();
        // the client is one for the whole process: give it this test's empty cookie store
        APIClient.getInstance().myCookieStore = null;
        APIClient.getInstance().RestoreCookieStore(app);
    }

    @After
    public void stopStub() {
        BaseActivity.dismissProgressDlg();
        stub.stop();
        FirebaseApp.clearInstancesForTest();
    }

    /** Signs the phone's account in at the stand-in (A24, A23) and keeps the session as the app does. */
    protected void loginAs(String phone) throws Exception {
        JSONObject a24 = new JSONObject(post("GetVerifyCode", "mobile=" + phone, null));
        String accountCode = a24.getJSONObject("data").getString("accountcode");
        String[] cookie = new String[1];
        post("Login_V2", "accountcode=" + accountCode + "&verifycode=" + stub.verifyCodes.get(accountCode)[1], cookie);
        BasicClientCookie sid = new BasicClientCookie("SID", cookie[0]);
        sid.setDomain("127.0.0.1");
        sid.setPath("/");
        new PersistentCookieStore(app).addCookie(sid);
        APIClient.getInstance().myCookieStore = null;
        APIClient.getInstance().RestoreCookieStore(app);
    }

    private String post(String api, String form, String[] sid) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(stub.base() + "portal/api/" + api).openConnection();
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
            os.write(form.getBytes(StandardCharsets.UTF_8));
        }
        String reply = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (sid != null)
            sid[0] = c.getHeaderField("Set-Cookie").replaceAll("^SID=([^;]*).*$", "$1");
        return reply;
    }

    /** Writes a setting the way BaseActivity.SetShareSetting stores it. */
    protected void setting(String key, String value) {
        String stored = key.equals("LN") ? Base64.encodeToString(value.getBytes(), Base64.DEFAULT)
                : BaseActivity.encryptAndDencrypt(value, '7');
        app.getSharedPreferences("H2U_Examine", Context.MODE_PRIVATE).edit().putString(key, stored).commit();
    }

    /** Reads a setting the way BaseActivity.getShareSetting does. */
    protected String setting(String key) {
        String stored = app.getSharedPreferences("H2U_Examine", Context.MODE_PRIVATE).getString(key, "");
        return key.equals("LN") ? new String(Base64.decode(stored, Base64.DEFAULT))
                : BaseActivity.encryptAndDencrypt(stored, '7');
    }

    /** Runs the main looper until the condition holds (replies arrive from the client's own thread). */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met in 10 s");
    }

    /** The next activity that the given one starts, waiting for replies as needed. */
    protected Intent nextStarted(Activity activity) throws Exception {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }
}
