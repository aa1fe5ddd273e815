/*
 * Opens a web page whose address is the stored "HS" setting followed by the stored "HBEE" setting.
 * The WebView runs with JavaScript, overview mode and a wide viewport, and link clicks stay inside
 * it. The tvOK view in this layout is hidden.
 */
package com.fenberel.examine.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenberel.examine.R;

public class QuestionActivity extends BaseActivity {
    public ImageView imvBack = null;
    public String m_Barcode = "";
    public WebView web_Question = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question);
        if (getSupportActionBar() != null) getSupportActionBar().hide();

        TextView tvOK = (TextView) findViewById(R.id.tvOK);
        tvOK.setVisibility(View.GONE);

        imvBack = findViewById(R.id.imvBack);
        imvBack.setOnClickListener(this);

        m_Barcode = getShareSetting("HBEE");
        web_Question = findViewById(R.id.web_Question);
        web_Question.setBackgroundColor(Color.TRANSPARENT);
        web_Question.getSettings().setJavaScriptEnabled(true);
        web_Question.getSettings().setLoadWithOverviewMode(true);
        web_Question.getSettings().setUseWideViewPort(true);
        web_Question.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                loadurlLocalMethod(view, url);
                // false keeps navigation inside this WebView.
                return false;
            }
        });

        // Plain concatenation: an empty "HBEE" value leaves the "HS" value alone as the URL.
        web_Question.loadUrl(getShareSetting("HS") + m_Barcode);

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
        // This screen sends no request, so this only closes any progress dialog.
        dismissProgressDlg();
    }
}
