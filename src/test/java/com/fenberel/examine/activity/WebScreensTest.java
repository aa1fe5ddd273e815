/*
 * Opens each web-backed screen the way its callers do, with the page URL under IMGURL and a Title
 * extra. It then checks what the screen loads, which buttons its title shows and what result it
 * finishes with. WebviewActivity and SignActivity load the given URL directly. IDWebviewActivity
 * instead waits on an A18 reply from the stub and loads a page named by the returned key, so only
 * a test that calls loginAs sees a page. The answer buttons and the back key finish with RESULT_OK
 * and a tag of A or B, while imvBack on the calendar finishes with no result.
 */
package com.fenberel.examine.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.fenberel.examine.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class WebScreensTest extends StubTest {

    /** Opens the screen with the extras its callers give (IMGURL as a Serializable, Title). */
    private <T extends Activity> T open(Class<T> screen, String url, String title) {
        // IMGURL goes in as a Serializable rather than a string extra, matching how the screens'
        // callers pass it.
        Bundle extras = new Bundle();
        extras.putSerializable("IMGURL", url);
        extras.putString("Title", title);
        return Robolectric.buildActivity(screen, new Intent(app, screen).putExtras(extras)).setup().get();
    }

    private static String loaded(Activity a) {
        // Null when the WebView has loaded nothing.
        return shadowOf((WebView) a.findViewById(R.id.web_Question)).getLastLoadedUrl();
    }

    private static String title(Activity a) {
        return ((TextView) a.findViewById(R.id.textView2)).getText().toString();
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static void back(Activity a) {
        // Only the key-down event is sent, and that alone makes these screens finish with an
        // answer.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** Asserts the screen closed with RESULT_OK and the given tag. */
    private static void answered(Activity a, String tag) {
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(tag, shadowOf(a).getResultIntent().getStringExtra("tag"));
    }

    private static final String PRIVACY = "隱私權同意書";

    @Test
    public void webviewPrivacyPageAgreesWithTagB() {
        String url = stub.base() + "hospital/reserve";
        WebviewActivity web = open(WebviewActivity.class, url, PRIVACY);

        assertEquals(url, loaded(web));
        assertEquals(PRIVACY, title(web));
        // The privacy title shows the two answer buttons and hides imvBack and tvOK3; tvOK answers
        // B.
        assertTrue(shown(web, R.id.tvOK) && shown(web, R.id.tvOK2));
        assertTrue(!shown(web, R.id.imvBack) && !shown(web, R.id.tvOK3));
        click(web, R.id.tvOK);
        answered(web, "B");
    }

    @Test
    public void webviewTitleDecidesControlsAndAnswers() {
        // These titles show only imvBack.
        for (String title : new String[]{"體檢預約", "早安健康"}) {
            WebviewActivity web = open(WebviewActivity.class, stub.base() + "hospital/reserve", title);
            assertTrue(title, !shown(web, R.id.tvOK) && !shown(web, R.id.tvOK2) && !shown(web, R.id.tvOK3));
            assertTrue(title, shown(web, R.id.imvBack));
        }

        String url = stub.base() + "hospital/satisfaction";
        WebviewActivity other = open(WebviewActivity.class, url, "滿意度調查");
        assertTrue(!shown(other, R.id.tvOK) && !shown(other, R.id.tvOK2));
        // Any other title shows tvOK3 as a download button, which opens the page URL through an
        // ACTION_VIEW intent.
        assertEquals("下載", ((TextView) other.findViewById(R.id.tvOK3)).getText().toString());
        click(other, R.id.tvOK3);
        Intent view = shadowOf(other).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(url), view.getData());

        // tvOK2 on the privacy page answers A, and the back key on the survey page answers A as
        // well.
        WebviewActivity privacy = open(WebviewActivity.class, url, PRIVACY);
        click(privacy, R.id.tvOK2);
        answered(privacy, "A");
        back(other);
        answered(other, "A");
    }

    /** Opens the health calendar as HomeActivity does and waits for the A18 reply. */
    private IDWebviewActivity openCalendar() throws Exception {
        // The URL passed here is not what gets loaded. The screen first asks the stub for an A18
        // key, and the progress dialog closing marks that reply as handled.
        IDWebviewActivity web = open(IDWebviewActivity.class, "https://portal.example/AppWeb/schedulein/", "我的健康行事曆");
        waitFor(() -> BaseActivity.m_progressDialog == null);
        return web;
    }

    @Test
    public void idWebviewLoadsPageOfA18Key() throws Exception {
        loginAs("0912345678");
        IDWebviewActivity web = openCalendar();

        assertEquals("我的健康行事曆", title(web));
        // With a session, the loaded page is the schedulein path followed by the 32-hex-digit key
        // from the reply.
        assertTrue(loaded(web), loaded(web).matches("https://.*/schedulein/[0-9a-f]{32}"));
    }

    @Test
    public void idWebviewRefusedKeyToastsErrMsg() throws Exception {
        IDWebviewActivity web = openCalendar();

        // Without loginAs the stub refuses the key, so the screen toasts the reply's message and
        // loads nothing.
        assertEquals("請重新登入", ShadowToast.getTextOfLatestToast());
        assertNull(loaded(web));
    }

    @Test
    public void idWebviewAnswers() throws Exception {
        // Each case needs a fresh screen, since answering finishes it: the back key and tvOK2
        // answer A, and tvOK answers B.
        IDWebviewActivity web = openCalendar();
        back(web);
        answered(web, "A");

        web = openCalendar();
        click(web, R.id.tvOK2);
        answered(web, "A");

        web = openCalendar();
        click(web, R.id.tvOK);
        answered(web, "B");

        web = openCalendar();
        // imvBack is the one control that finishes without an answer: RESULT_CANCELED and no
        // result intent.
        click(web, R.id.imvBack);
        assertTrue(web.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(web).getResultCode());
        assertNull(shadowOf(web).getResultIntent());
    }

    @Test
    public void signLoadsPageAndAnswers() {
        // SignActivity uses the same answer scheme: tvOK gives B, while tvOK2 and the back key
        // give A.
        String url = stub.base() + "hospital/survey/B1001";
        SignActivity sign = open(SignActivity.class, url, "簽名");
        assertEquals(url, loaded(sign));
        assertEquals("簽名", title(sign));
        click(sign, R.id.tvOK);
        answered(sign, "B");

        sign = open(SignActivity.class, url, "簽名");
        click(sign, R.id.tvOK2);
        answered(sign, "A");

        sign = open(SignActivity.class, url, "簽名");
        back(sign);
        answered(sign, "A");
    }
}
