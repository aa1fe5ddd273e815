/*
 * Shows the HTML body of one news item, passed in by NewsActivity under the "NewsInfo" extra.
 * onCreate reads that item and sets up the WebView with JavaScript enabled and a transparent
 * background. It then loads scontent directly as HTML instead of fetching a page.
 */
package com.fenberel.examine.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.fenberel.examine.R;
import com.fenberel.examine.common.NewsInfo;

public class NewsContentActivity extends BaseActivity {
    public ImageView imvBack = null;
    public String m_Barcode = "";
    public WebView web_Question = null;
    public NewsInfo m_news_Info = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_content);
        if (getSupportActionBar() != null) getSupportActionBar().hide();


        // The extras must be present and hold a NewsInfo under this key; without it, the scontent
        // reads below fail before anything is shown.
        m_news_Info = (NewsInfo) getIntent().getExtras().getSerializable("NewsInfo");
        imvBack = findViewById(R.id.imvBack);
        imvBack.setOnClickListener(this);

        web_Question = findViewById(R.id.web_Question);
        web_Question.setBackgroundColor(Color.TRANSPARENT);
        web_Question.getSettings().setJavaScriptEnabled(true);
        web_Question.getSettings().setLoadWithOverviewMode(true);
        web_Question.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                loadurlLocalMethod(view, url);
                // Returning false lets this WebView load the clicked URL itself.
                return false;
            }
        });

        web_Question.getSettings().setDefaultTextEncodingName("UTF-8");
        Log.i("m_news_Info.scontent",m_news_Info.scontent);
        // With a null base URL, the content is loaded as data with no page address. UTF-8 is given
        // here as well as in the default encoding set above.
        web_Question.loadDataWithBaseURL(null, m_news_Info.scontent, "text/html", "UTF-8", null);
    }

    public void loadurlLocalMethod(final WebView webView, final String url) {
        new Thread(new Runnable() {
            public void run() {
                webView.loadUrl(url);
            }
        });

    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.imvBack) {
            finish();
        }
    }

    @Override
    protected void onDataRecovery(Message msg) {
        // This screen sends no request, so this only closes any open progress dialog.
        dismissProgressDlg();
    }
}
