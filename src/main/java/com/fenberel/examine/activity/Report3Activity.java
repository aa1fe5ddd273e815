/*
 * Shows a report web page whose address ends with a key fetched through the A18 API call. SetUi
 * builds the whole screen for the current orientation and runs again on each configuration change.
 * The key is kept in m_strWebKey, so only the first build fetches it and later builds load the
 * page at once. The page path is chosen from the requested orientation, the rotate icon loads the
 * other path, and the back arrow and back key return to HomeActivity.
 */
package com.fenberel.examine.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.fenberel.examine.R;
import com.fenberel.examine.common.APIClient;
import com.fenberel.examine.common.ManagerDefine;

import org.json.JSONObject;

public class Report3Activity extends BaseActivity {

    public ImageView imvBack;
    public ImageView imvChangeScreen = null;
    public String m_ID = "";
    public ConstraintLayout bkLayout = null;
    public int m_iTouch = 0;
    public TextView tvTitle = null;
    private OrientationEventListener mOrientationListener;//屏幕旋转
    private boolean mScreenProtrait = true;
    private boolean mCurrentOrient = false;
    public WebView web_Report = null;
    /**
     * Empty until the A18 reply arrives. SetUi treats an empty key as a signal to fetch it before
     * loading.
     */
    public String m_strWebKey="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SetUi();
    }
    /**
     * Picks a layout from the current configuration's orientation, then finds every view again and
     * re-attaches the listeners. This is needed because setContentView replaces the whole view
     * tree, including the WebView.
     */
    public void SetUi(){
        int orientation = this.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.activity_report2_land);
        } else if (orientation==Configuration.ORIENTATION_PORTRAIT) {
            setContentView(R.layout.activity_report2);
        }
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        imvBack = (ImageView)findViewById(R.id.imvBack);
        imvBack.setOnClickListener(this);

        imvChangeScreen = (ImageView)findViewById(R.id.imvChangeScreen);
        imvChangeScreen.setOnClickListener(this);

        bkLayout = (ConstraintLayout)findViewById(R.id.bkLayout);
        bkLayout.setOnClickListener(this);

        m_ID = getShareSetting("LPP");
        web_Report = (WebView) findViewById(R.id.wbReport);
        web_Report.setBackgroundColor(Color.WHITE);
        WebSettings webSetting = web_Report.getSettings();
        webSetting.setJavaScriptEnabled(true); // 设置WebView属性,添加JavaScript支援
        webSetting.setMediaPlaybackRequiresUserGesture(true);//关闭webview中音乐
        webSetting.setSupportZoom(true);// 支援縮放
        webSetting.setBuiltInZoomControls(false); // 不显示内制的縮放控制器
        // Wide viewport plus overview mode makes the page open zoomed out to fit the screen width.
        webSetting.setUseWideViewPort(true);// 设置页面自动适应
        webSetting.setLoadWithOverviewMode(true); // 设置支援完全縮放
        web_Report.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                loadurlLocalMethod(view,url);
                // Returning false lets the WebView load the tapped link itself, in place.
                return false;
            }
        });
        // SetUi never resets the key, so it survives rotation. Only a missing key triggers the A18
        // request.
        if(m_strWebKey.length()==0){
            APIClient.getInstance().GetWebKeyA18(m_handler.obtainMessage(ManagerDefine.FG_MSG_GETWEBKEY_A18));
            showProgressDlg("");
        }else{
            // getRequestedOrientation reflects what the activity asked for, not how the device is
            // held. Anything other than an explicit landscape request loads the reportin path.
            if(this.getRequestedOrientation()== ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
                web_Report.loadUrl("https://reports.example/portal/AppWeb/reportmultiin/"+m_strWebKey);
            }else {
                web_Report.loadUrl("https://reports.example/portal/AppWeb/reportin/"+m_strWebKey);
            }
        }
    }
    public void loadurlLocalMethod(WebView webView, String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url);
                Log.i("UrL","https://reports.example/portal/AppWeb/reportin/");
            }
        });
    }

    public void CheckDlg() {
        final EditText et = new EditText(this);
        et.setTransformationMethod(PasswordTransformationMethod.getInstance());

        new AlertDialog.Builder(this , AlertDialog.THEME_HOLO_LIGHT).setTitle("请輸入驗證密碼(身分證ID大寫)").setView(et).setCancelable(false).setPositiveButton("確定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                final String input = et.getText().toString();
                if (input.equals(""))
                    Toast.makeText(getApplicationContext(), "請輸入(身分證ID,大寫)" + input, Toast.LENGTH_LONG).show();
                else
                    vCheckID(input);
            }
        }).setNegativeButton("取消", null).show();
    }
    /**
     * Same check as in Report2Activity: the entry must equal the stored "LPP" setting exactly. A
     * match loads the page for the requested orientation with the current key.
     */
    public void vCheckID(String strID) {
        String strLPP = getShareSetting("LPP");
        if (strLPP.equals("")) {
            Toast.makeText(this, "請重新登入.", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!strID.equals(strLPP)) {
            Toast.makeText(this, "密碼錯誤.", Toast.LENGTH_SHORT).show();
            CheckDlg();
            return;
        }
        if(this.getRequestedOrientation()== ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
            web_Report.loadUrl("https://reports.example/portal/AppWeb/reportmultiin/"+m_strWebKey);
        }else {
            web_Report.loadUrl("https://reports.example/portal/AppWeb/reportin/"+m_strWebKey);
        }
    }
    /**
     * Closes the screen if there was no background tap since the previous check. Otherwise it
     * clears the flag and posts message 888 again after 180*1000 = 180000 ms.
     */
    @Override
    protected void onIdleCheck() {
        if(m_iTouch == 0){
            finish();
        }
        else {
            m_iTouch=0;
            m_handler.sendEmptyMessageDelayed(888, 180*1000);
        }
    }

    public void onClick(View v) {
        switch (v.getId()){
            case R.id.imvBack:
                Intent intent = new Intent();
                intent.setClass(this, HomeActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.bkLayout:
                m_iTouch=1;
                break;
            case R.id.list_accno:

                break;
            // Loads the page opposite to the requested orientation: a landscape request shows
            // reportin and a portrait request shows reportmultiin. With no explicit request,
            // neither branch runs, and the requested orientation itself is not changed here.
            case R.id.imvChangeScreen:
                Log.d("onConfigurationChanged"," imvChangeScreen");

                if(this.getRequestedOrientation()== ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
                    web_Report.loadUrl("https://reports.example/portal/AppWeb/reportin/"+m_strWebKey);
                }else if(this.getRequestedOrientation()== ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
                    web_Report.loadUrl("https://reports.example/portal/AppWeb/reportmultiin/"+m_strWebKey);
                }
                break;
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                Intent intent = new Intent();
                intent.setClass(this, HomeActivity.class);
                startActivity(intent);
                finish();
                return true;

        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Both orientations end in a full rebuild through SetUi; the two branches differ only in their
     * log line.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) { //橫屏
            Log.d("onConfigurationChanged"," Configuration.ORIENTATION_LANDSCAPE");
        } else {//竖屏
            Log.d("onConfigurationChanged"," Configuration.ORIENTATION_LANDSCAPE以外");
        }
        SetUi();
    }
    /**
     * A non-zero code shows the reply's "ErrMsg" field, whereas Report2Activity reads "msg". A
     * failed request or a parse error shows nothing, and the progress dialog has already been
     * dismissed.
     */
    protected void onDataRecovery(Message msg)
    {
        dismissProgressDlg();
        if(msg.what == ManagerDefine.FG_MSG_GETWEBKEY_A18)
        {
            if(msg.arg1 == APIClient.RCODE_SUCCESS)
            {
                //更新資料
                String ret = (String) msg.obj;
                try{
                    JSONObject jsonObj = new JSONObject(ret);
                    String code = jsonObj.getString("code");

                    if(code.equals("0")) {
                        JSONObject jsonObjData = jsonObj.getJSONObject("data");
                        // The key is stored before loading so that SetUi calls after a rotation
                        // can skip the request.
                        m_strWebKey = jsonObjData.getString("Key");
                        if(this.getRequestedOrientation()== ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
                            web_Report.loadUrl("https://reports.example/portal/AppWeb/reportmultiin/"+m_strWebKey);
                        }else {
                            web_Report.loadUrl("https://reports.example/portal/AppWeb/reportin/"+m_strWebKey);
                            Log.i("UrLA18","https://reports.example/portal/AppWeb/reportin/");
                        }
                        Toast.makeText(this,"Loading...",Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        Toast.makeText(this,jsonObj.getString("ErrMsg"),Toast.LENGTH_SHORT).show();
                    }
                }
                catch (Exception e)
                {

                }
            }
        }
    }

}
