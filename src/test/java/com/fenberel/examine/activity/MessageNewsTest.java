/*
 * Tests the message center and the news screens against the stub. Messages are listed newest
 * first, and rows from the service and from the user differ in icon and background. Sending adds a
 * row on top, clears the input field and grows the stub's consult list, while an empty field sends
 * nothing. Without a login, the list shows the refusal toast and no rows. News rows open
 * NewsContentActivity, which shows the item's HTML. Both helpers build row views through the
 * adapter, so they don't depend on what is laid out.
 */
package com.fenberel.examine.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenberel.examine.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MessageNewsTest extends StubTest {

    @Test
    public void messagesListNewestFirstAndSendingAddsOneOnTop() throws Exception {
        loginAs("0912345678");
        setting("LI", "1");
        setting("LN", "王大明");
        MessageActivity act = Robolectric.buildActivity(MessageActivity.class).setup().get();
        ListView list = act.findViewById(R.id.list_accno);
        // The stub account holds three consults.
        waitFor(() -> list.getAdapter().getCount() == 3);

        // The name column puts four spaces between the sender and the time. Service rows use the
        // server icon and the spinner_bg_default2 background, and user rows use the user icon and
        // spinner_bg_default.
        assertRow(list, 0, "客服    2026-12-01 11:02", "報告約於體檢後兩週上線。", R.drawable.ico_message_server, R.drawable.spinner_bg_default2);
        assertRow(list, 1, "王大明    2026-12-01 10:15", "請問報告何時可以查詢?", R.drawable.ico_message_user, R.drawable.spinner_bg_default);
        assertRow(list, 2, "客服    2026-12-01 09:00", "您好,歡迎使用訊息中心。", R.drawable.ico_message_server, R.drawable.spinner_bg_default2);

        TextView field = act.findViewById(R.id.editText);
        field.setText("今天可以看報告嗎?");
        act.findViewById(R.id.imvSend).performClick();
        // Sending reloads the list, which then holds four rows with the new message at position 0.
        waitFor(() -> list.getAdapter().getCount() == 4);

        assertEquals("", field.getText().toString());
        assertEquals("今天可以看報告嗎?", text(list, 0, R.id.tvItem));
        // The new row is stamped with the current time, so only its format is checked.
        assertTrue(text(list, 0, R.id.tvName).matches("王大明    \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        // The stub now stores four consults, so the message reached the server and not just the
        // list.
        assertEquals(4, stub.data.getJSONArray("accounts").getJSONObject(0).getJSONArray("consults").length());
    }

    @Test
    public void userRowsFallBackToIdAndEmptyFieldSendsNothing() throws Exception {
        loginAs("0912345678");
        // With no LN name set, user rows show the LPP value as the sender instead.
        setting("LPP", "A123456789");
        MessageActivity act = Robolectric.buildActivity(MessageActivity.class).setup().get();
        ListView list = act.findViewById(R.id.list_accno);
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("A123456789    2026-12-01 10:15", text(list, 1, R.id.tvName));

        // A tap with an empty field never opens a progress dialog, and the stub keeps three
        // consults.
        act.findViewById(R.id.imvSend).performClick();
        assertNull(BaseActivity.m_progressDialog);
        assertEquals(3, stub.data.getJSONArray("accounts").getJSONObject(0).getJSONArray("consults").length());
    }

    @Test
    public void refusedMessageListToastsErrMsg() throws Exception {
        // No loginAs here, so the stub refuses the request and the adapter stays empty.
        MessageActivity act = Robolectric.buildActivity(MessageActivity.class).setup().get();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("請重新登入", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ListView) act.findViewById(R.id.list_accno)).getAdapter().getCount());
    }

    @Test
    public void newsRowsOpenTheirContent() throws Exception {
        loginAs("0912345678");
        NewsActivity act = Robolectric.buildActivity(NewsActivity.class).setup().get();
        ListView list = act.findViewById(R.id.list_accno);
        waitFor(() -> list.getAdapter().getCount() == 2);
        // News rows show the date in tvName and the headline in tvItem.
        assertEquals("2026/12/01", text(list, 0, R.id.tvName));
        assertEquals("年終健檢優惠開跑", text(list, 0, R.id.tvItem));
        assertEquals("2026/12/10", text(list, 1, R.id.tvName));
        assertEquals("春節門診時間公告", text(list, 1, R.id.tvItem));

        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals(NewsContentActivity.class.getName(), next.getComponent().getClassName());
        // The test checks the web content right after setup, with no wait.
        NewsContentActivity content = Robolectric.buildActivity(NewsContentActivity.class, next).setup().get();
        WebView web = content.findViewById(R.id.web_Question);
        assertEquals("<p>春節期間健檢中心暫停服務。</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
    }

    private static String text(ListView list, int row, int id) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    private static void assertRow(ListView list, int row, String name, String message, int icon, int background) {
        View view = list.getAdapter().getView(row, null, list);
        assertEquals(name, ((TextView) view.findViewById(R.id.tvName)).getText().toString());
        assertEquals(message, ((TextView) view.findViewById(R.id.tvItem)).getText().toString());
        // Drawables are compared by the resource id the shadow recorded when each one was created.
        assertEquals(icon, shadowOf(((ImageView) view.findViewById(R.id.imageView4)).getDrawable()).getCreatedFromResId());
        assertEquals(background, shadowOf(view.findViewById(R.id.linearMessage).getBackground()).getCreatedFromResId());
    }
}
