/*
 * Shows the image URL passed under "IMGURL" in a WebView with JavaScript, zoom controls and
 * wide-viewport overview scaling, so a large image first appears fitted to the screen. The tvOK3
 * button hands the same URL to an ACTION_VIEW intent so another app can open or download it. tvOK
 * is hidden, the title is set to fixed text and back closes the screen. onDataRecovery only closes
 * any progress dialog.
 */
package com.fenberel.examine.activity;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenberel.examine.R;

public class ReportPhotoIMGActivity    extends BaseActivity {
    public ImageView   imvBack     = null ;
    public TextView    tvOK        ;
    public String  m_Barcode   = "";
    public WebView web_Question   = null ;
    public String m_URL = "" ;
    public TextView   tvOK3 = null ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        Bundle bundle = getIntent().getExtras();
        // The URL must be present in the extras as a String; it is both loaded below and reused by
        // the tvOK3 handler.
        m_URL = (String) bundle.getSerializable("IMGURL");
        TextView textView2  = (TextView)findViewById(R.id.textView2) ;
        textView2.setText("報告圖檔");
        tvOK    = (TextView)findViewById(R.id.tvOK) ;
        tvOK.setVisibility(TextView.INVISIBLE);

        tvOK3    = (TextView)findViewById(R.id.tvOK3) ;
        tvOK3.setText("下載") ;
        tvOK3.setOnClickListener(this);

        imvBack = (ImageView)this.findViewById(R.id.imvBack);
        imvBack.setOnClickListener(this);
        m_Barcode = getShareSetting("HBEE") ;
        web_Question = (WebView)findViewById(R.id.web_Question) ;

        web_Question.setBackgroundColor(Color.WHITE);
        web_Question.getSettings().setJavaScriptEnabled(true);
        web_Question.getSettings().setUseWideViewPort(true);
        web_Question.getSettings().setSupportZoom(true);
        web_Question.getSettings().setBuiltInZoomControls(true);
        web_Question.getSettings().setUseWideViewPort(true);
        web_Question.getSettings().setLoadWithOverviewMode(true); // 縮放至螢幕大小
        web_Question.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                loadurlLocalMethod(view,url) ;
                // Returning false lets this WebView load clicked links itself instead of passing
                // them to another app.
                return false;
            }
        });
        web_Question.loadUrl( m_URL );
    }
    public void loadurlLocalMethod(WebView webView, String url)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url);
            }
        });

    }
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.imvBack) {
            finish();
          }
          // Opens the original URL outside the app with a generic view intent; the system picks
          // which app handles it.
          if (v.getId() == R.id.tvOK3) {

              Uri uri = Uri.parse(m_URL);
              startActivity(new Intent(Intent.ACTION_VIEW, uri));
          }
    }

    @Override
    protected void onDataRecovery(Message msg) {
        dismissProgressDlg();


    }
}
