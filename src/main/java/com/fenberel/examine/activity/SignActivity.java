/*
 * Shows the page named by the "IMGURL" extra in a JavaScript-enabled web view, titled from the
 * "Title" extra, and reports a choice back to the starting activity. tvOK2 and the Back key both
 * return RESULT_OK with tag "A", and tvOK returns tag "B". imvBack finishes without setting a
 * result, so the caller gets RESULT_CANCELED.
 */
package com.fenberel.examine.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenberel.examine.R;
import com.fenberel.examine.common.MyWebView;

public class SignActivity extends BaseActivity {

    public ImageView imvBack = null;
    public String m_Barcode = "";
    public MyWebView web_Question = null;

    public TextView tvOK;
    public String m_URL = "";
    public TextView tvOK2 = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置显示的内容
        setContentView(R.layout.activity_sign);
        //隐藏标题
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        // The extras are expected to carry "IMGURL" as a String put with putSerializable and
        // "Title" as a plain string, the same keys and form ScheduleActivity uses for its survey
        // page.
        Bundle bundle = getIntent().getExtras();
        m_URL = (String) bundle.getSerializable("IMGURL");
        String strTitle = bundle.getString("Title");
        TextView tvTitle = (TextView)findViewById(R.id.textView2);
        tvTitle.setText(strTitle);

        imvBack = (ImageView)findViewById(R.id.imvBack);
        imvBack.setOnClickListener(this);

        tvOK = (TextView)findViewById(R.id.tvOK);
        // Both OK views start GONE, and a gone view receives no clicks, so their branches in
        // onClick run only while the views are visible.
        tvOK.setVisibility(View.GONE);

        tvOK2 = (TextView)findViewById(R.id.tvOK2);
        tvOK2.setVisibility(View.GONE);


        tvOK.setOnClickListener(this);
        tvOK2.setOnClickListener(this);

        m_Barcode = getShareSetting("LBE");



        web_Question = (MyWebView) findViewById(R.id.web_Question);
        web_Question.setBackgroundColor(android.graphics.Color.WHITE);
        // JavaScript is on, zoom and wide viewport are off, and media needs a user gesture; scroll
        // bars are hidden and the view is not a scroll container.
        web_Question.getSettings().setJavaScriptEnabled(true);
        web_Question.getSettings().setMediaPlaybackRequiresUserGesture(true);
        web_Question.getSettings().setSupportZoom(false);
        web_Question.getSettings().setBuiltInZoomControls(false);
        web_Question.getSettings().setUseWideViewPort(false);
        web_Question.getSettings().setLoadWithOverviewMode(false);

        web_Question.setScrollContainer(false);
        web_Question.setVerticalScrollBarEnabled(false);
        web_Question.setHorizontalScrollBarEnabled(false);

        web_Question.loadUrl(m_URL);

        // The toast is the only loading indicator shown here.
        Toast.makeText(this,"Loading...",Toast.LENGTH_SHORT ).show();
    }


    public void loadurlLocalMethod(final WebView webView, final String url) {

        // WebView calls belong on its UI thread; posting the load lets this method be called from
        // any thread, and the URL then loads on a later pass of the view's message queue.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url);
            }
        });
    }

    /***************************************  (非自訂)　event 函式 ***************************************/

    /***
     * 点击事件
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imvBack:{
                finish();
                break;
            }
            case R.id.tvOK2:{
                Intent intent = new Intent();
                Bundle bag = new Bundle();
                bag.putString("tag","A");
                intent.putExtras(bag);
                // Tag "A" here matches what the Back key returns, so the caller cannot tell the
                // two apart.
                setResult(RESULT_OK, intent);
                finish();

                break;
            }
            case R.id.tvOK:{
                Intent intent = new Intent();
                Bundle bag = new Bundle();
                bag.putString("tag","B");
                intent.putExtras(bag);
                setResult(RESULT_OK, intent);
                finish();
                break;
            }
            default:
                break;
        }
    }

    /***************************************  Handler (資料回來處理區域) ***************************************/
    @Override
    protected void onDataRecovery(Message msg) {
        // Only closes the progress dialog, whatever message arrives; no reply data is read.
        dismissProgressDlg();

    }

    /***************************************  (半自訂)　動作 函式 (一般為塞資料動作) ***************************************/
    /*
   CallBacK 設定
    */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sets the same RESULT_OK with tag "A" as tvOK2 instead of leaving the result
        // cancelled; other keys go to the superclass.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                Intent intent = new Intent();
                Bundle bag = new Bundle();
                bag.putString("tag","A");
                intent.putExtras(bag);
                setResult(RESULT_OK, intent);
                finish();

                return true;
            }
        }
        return super.onKeyDown(keyCode,event);
    }
}
