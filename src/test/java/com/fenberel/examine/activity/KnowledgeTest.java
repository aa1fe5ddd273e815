/*
 * Drives the knowledge-article screens under Robolectric against the stub data: the paged list of
 * latest articles, the switch to articles picked by the user's tag, row taps, the unread badge on
 * the recommendation button, and the article page. Each test logs in, builds KnowledgeListActivity
 * or KMContentActivity and then waits on adapter counts, visibility or the read flag, because the
 * screens fill in only after their replies arrive. The article helper accepts only an intent aimed
 * at KMContentActivity and returns the KMInfo under "NewsInfo". The text helper renders one row
 * through the adapter and reads one TextView from it.
 */
package com.fenberel.examine.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenberel.examine.R;
import com.fenberel.examine.common.KMInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class KnowledgeTest extends StubTest {

    @Test
    public void articleListPagesSwitchesTagAndOpensRecommendation() throws Exception {
        loginAs("0912345678");
        KnowledgeListActivity act = Robolectric.buildActivity(KnowledgeListActivity.class).setup().get();
        ListView list = act.findViewById(R.id.list_accno);
        // The adapter count includes the footer row that is clicked below, so 10 + 1 means the
        // first page holds ten articles.
        waitFor(() -> list.getAdapter().getCount() == 10 + 1);
        assertEquals("糖尿病與運動", text(list, 0, R.id.tvName));
        assertEquals("2026-11-23 新陳代謝科 黃醫師", text(list, 0, R.id.tvItem));
        assertEquals("糖尿病的飲食原則", text(list, 9, R.id.tvName));
        waitFor(() -> act.tvKMRead.getVisibility() == View.VISIBLE);

        // Tapping the footer fetches the next page and appends it: the count rises to 12 + 1, and
        // row 0 keeps its earlier title.
        shadowOf(list).getFooterViews().get(0).performClick();
        waitFor(() -> list.getAdapter().getCount() == 12 + 1);
        assertEquals("糖尿病與運動", text(list, 0, R.id.tvName));
        assertEquals("每天走路一萬步", text(list, 10, R.id.tvName));
        assertEquals("認識高血壓", text(list, 11, R.id.tvName));

        // The first switch shows the tag recommendations, with a new title and three matching
        // articles.
        act.findViewById(R.id.imvSwitch).performClick();
        waitFor(() -> list.getAdapter().getCount() == 3 + 1);
        assertEquals("推薦個人文章", act.tvTitleAll.getText().toString());
        assertEquals("糖尿病與運動", text(list, 0, R.id.tvName));
        assertEquals("糖尿病足部保健", text(list, 1, R.id.tvName));
        assertEquals("糖尿病的飲食原則", text(list, 2, R.id.tvName));

        // Switching back reloads only the first page of latest articles, so m_iPage is 1 again
        // rather than 2.
        act.findViewById(R.id.imvSwitch).performClick();
        waitFor(() -> list.getAdapter().getCount() == 10 + 1);
        assertEquals("最新熱門文章", act.tvTitleAll.getText().toString());
        assertEquals(1, act.m_iPage);

        waitFor(() -> act.tvKMRead.getVisibility() == View.VISIBLE);
        // The recommendation button opens article 3 with its tag and hides the unread badge at
        // once.
        act.btnUser.performClick();
        KMInfo recommended = article(shadowOf(act).getNextStartedActivity());
        assertEquals("3", recommended.iid);
        assertEquals("糖尿病", recommended.struserTag);
        assertEquals(View.GONE, act.tvKMRead.getVisibility());
    }

    @Test
    public void tagWithASpaceFindsItsArticles() throws Exception {
        loginAs("0912345678");
        // Adds a tag containing a space to the third stub article, so the lookup has to match the
        // whole tag, space included, and only that article comes back.
        stub.data.getJSONArray("km").getJSONObject(2).getJSONArray("tags").put("糖尿病 飲食");
        KnowledgeListActivity act = Robolectric.buildActivity(KnowledgeListActivity.class).setup().get();
        ListView list = act.findViewById(R.id.list_accno);
        waitFor(() -> list.getAdapter().getCount() == 10 + 1);
        // The tag and type are preset directly on the activity, so the switch tap reloads by that
        // tag.
        act.m_strUserTag = "糖尿病 飲食";
        act.m_iType = 1;
        act.findViewById(R.id.imvSwitch).performClick();
        // The condition checks the row title as well as the count, so a one-row list from some
        // other query cannot satisfy it.
        waitFor(() -> list.getAdapter().getCount() == 1 + 1 && text(list, 0, R.id.tvName).equals("糖尿病的飲食原則"));
    }

    @Test
    public void scrollingToTheLastRowOfAPageAppendsTheNextPage() throws Exception {
        loginAs("0912345678");
        KnowledgeListActivity act = Robolectric.buildActivity(KnowledgeListActivity.class).setup().get();
        ListView list = act.findViewById(R.id.list_accno);
        // Requiring at least one child ensures the rows are laid out, so getChildAt(0) below has a
        // real height.
        waitFor(() -> list.getAdapter().getCount() == 10 + 1 && list.getChildCount() > 0);

        // row 10 (position 9) at the bottom of the list, the footer just below it
        list.setSelectionFromTop(9, list.getHeight() - list.getChildAt(0).getHeight());
        // Bringing row 10 to the bottom is enough to fetch page 2 without a footer tap: m_iPage
        // becomes 2 and rows 9 and 10 border the two pages.
        waitFor(() -> list.getAdapter().getCount() == 12 + 1);
        assertEquals(2, act.m_iPage);
        assertEquals("糖尿病的飲食原則", text(list, 9, R.id.tvName));
        assertEquals("每天走路一萬步", text(list, 10, R.id.tvName));

        // The latest-articles button reloads page 1 only, dropping the two appended rows.
        act.btnNews.performClick();
        waitFor(() -> list.getAdapter().getCount() == 10 + 1);
        assertEquals("糖尿病與運動", text(list, 0, R.id.tvName));
    }

    @Test
    public void rowsOpenTheirArticleAndNoRecommendationToasts() throws Exception {
        // This account has no recommended article.
        loginAs("0922333444");
        KnowledgeListActivity act = Robolectric.buildActivity(KnowledgeListActivity.class).setup().get();
        ListView list = act.findViewById(R.id.list_accno);
        waitFor(() -> list.getAdapter().getCount() == 10 + 1);

        // A tap on row 1 and a tap on row 2's read-more link each open their own row's article
        // (ids 11 and 10).
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals("11", article(shadowOf(act).getNextStartedActivity()).iid);
        list.getAdapter().getView(2, null, list).findViewById(R.id.tvReadMore).performClick();
        assertEquals("10", article(shadowOf(act).getNextStartedActivity()).iid);

        // Once isRead has loaded as "0" with no recommendation, the badge stays gone and the
        // button only shows a toast, starting no activity.
        waitFor(() -> act.UserTagKMInfo.isRead.equals("0"));
        assertEquals(View.GONE, act.tvKMRead.getVisibility());
        act.btnUser.performClick();
        assertEquals("目前尚無推薦個人文章!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(act).getNextStartedActivity());
    }

    @Test
    public void badgeShowsOnlyForAnUnreadRecommendation() throws Exception {
        loginAs("0912345678");
        JSONObject km = stub.data.getJSONArray("accounts").getJSONObject(0).getJSONObject("km");
        // Each case holds KMID, isRead and the expected badge: only "3" with "0" shows it, while a
        // read article or an empty KMID hides it.
        String[][] cases = {{"3", "0", "visible"}, {"3", "1", "gone"}, {"", "0", "gone"}};
        for (String[] c : cases) {
            // The stub account is changed in place, so each newly built activity loads that case's
            // values.
            km.put("KMID", c[0]).put("isRead", c[1]);
            KnowledgeListActivity act = Robolectric.buildActivity(KnowledgeListActivity.class).setup().get();
            waitFor(() -> act.UserTagKMInfo.isRead.equals(c[1]));
            // The assert message names the case, for example "3/1", so a failure shows which pair
            // broke.
            assertEquals(c[0] + "/" + c[1], c[2].equals("visible") ? View.VISIBLE : View.GONE, act.tvKMRead.getVisibility());
        }
    }

    @Test
    public void articleShowsImageAboveContentMarksReadAndSharesTag() throws Exception {
        loginAs("0912345678");
        setting("LI", "1");
        KnowledgeListActivity list = Robolectric.buildActivity(KnowledgeListActivity.class).setup().get();
        waitFor(() -> list.tvKMRead.getVisibility() == View.VISIBLE);
        list.btnUser.performClick();
        Intent open = shadowOf(list).getNextStartedActivity();

        // Opens the article from the intent that the recommendation button started.
        KMContentActivity act = Robolectric.buildActivity(KMContentActivity.class, open).setup().get();
        WebView web = act.findViewById(R.id.web_Question);
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        // The article's image comes first at full width, resolved against the stub base, followed
        // by a line break and the HTML content.
        assertEquals("<img src=\"" + stub.base() + "img/km3.png\" width=\"100%\"></img><br></br><p>控制醣類攝取,少量多餐。</p>",
                shadowOf(web).getLastLoadDataWithBaseURL().data);
        JSONObject km = stub.data.getJSONArray("accounts").getJSONObject(0).getJSONObject("km");
        // Opening the article sets isRead to "1" in the stub account.
        waitFor(() -> km.getString("isRead").equals("1"));

        assertEquals(View.VISIBLE, act.m_btnMore.getVisibility());
        act.m_btnMore.performClick();
        Intent view = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The shared link carries the article's tag, percent-encoded as UTF-8.
        assertEquals("https://portal.example/exam/public/KM.html?tag=%E7%B3%96%E5%B0%BF%E7%97%85", view.getDataString());

        // Both the home screen and a fresh list reload isRead as "1" from the stub and hide their
        // badges.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> home.UserTagKMInfo.isRead.equals("1"));
        assertEquals(View.GONE, home.tvKMread.getVisibility());
        KnowledgeListActivity again = Robolectric.buildActivity(KnowledgeListActivity.class).setup().get();
        waitFor(() -> again.UserTagKMInfo.isRead.equals("1"));
        assertEquals(View.GONE, again.tvKMRead.getVisibility());
    }

    @Test
    public void missingArticleToastsErrMsg() throws Exception {
        loginAs("0912345678");
        KMInfo missing = new KMInfo();
        // The stub has no article 99, so loading fails with a toast and m_btnMore stays INVISIBLE.
        missing.iid = "99";
        Intent open = new Intent().putExtra("NewsInfo", missing);
        KMContentActivity act = Robolectric.buildActivity(KMContentActivity.class, open).setup().get();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("查無此文章", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, act.m_btnMore.getVisibility());
    }

    private static KMInfo article(Intent intent) {
        assertNotNull(intent);
        assertEquals(KMContentActivity.class.getName(), intent.getComponent().getClassName());
        return (KMInfo) intent.getSerializableExtra("NewsInfo");
    }

    private static String text(ListView list, int row, int id) {
        // Passing a null convertView builds a fresh row view, which works even for rows that are
        // not on screen.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }
}
