/*
 * Shows a web page that needs a server-issued key. onCreate sets the title and configures the
 * WebView, then asks APIClient for a key with GetWebKeyA18. The reply is handled in onDataRecovery
 * under FG_MSG_GETWEBKEY_A18, and on code "0" it loads a fixed schedulein path ending in that key.
 * The screen returns a "tag" extra with RESULT_OK to its caller: "A" from the back key or tvOK2,
 * "B" from tvOK.
 */
package com.fenberel.examine.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenberel.examine.R;
import com.fenberel.examine.common.APIClient;
import com.fenberel.examine.common.ManagerDefine;

import org.json.JSONObject;

public class IDWebviewActivity extends BaseActivity{

	public ImageView imvBack=null;	
	public String m_Barcode = "";
	public WebView web_Question = null;
	public String m_URL = "";
	public TextView tvOK;
	public TextView tvOK2=null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question);

        if (getSupportActionBar() != null){
        	getSupportActionBar().hide();
        }
        
        Bundle extras = getIntent().getExtras(); 
        // The "IMGURL" extra is read as a Serializable and cast to String, so it must have been
        // stored as a String.
        m_URL = (String) extras.getSerializable("IMGURL");
        String title = extras.getString("Title");
        
        TextView tvWebTitle = (TextView) findViewById(R.id.textView2);
        tvWebTitle.setText(title);
    
        imvBack=(ImageView)findViewById(R.id.imvBack);
        imvBack.setOnClickListener(this);
        
        tvOK=(TextView)findViewById(R.id.tvOK);
        // Both confirm labels start hidden, though their click listeners are set below.
        tvOK.setVisibility(View.GONE);
        
        tvOK2=(TextView)findViewById(R.id.tvOK2);
        tvOK2.setVisibility(View.GONE);
        
        tvOK.setOnClickListener(this);
        tvOK2.setOnClickListener(this);
        
        m_Barcode = getShareSetting("LBE");

        web_Question = (WebView) findViewById(R.id.web_Question);
        web_Question.setBackgroundColor(Color.WHITE);
        
        // JavaScript, database and DOM storage are enabled so the keyed page can run its scripts
        // and keep local data.
        web_Question.getSettings().setJavaScriptEnabled(true);
        web_Question.getSettings().setMediaPlaybackRequiresUserGesture(true);
        
        web_Question.getSettings().setSupportZoom(false);
        web_Question.getSettings().setBuiltInZoomControls(false);
        web_Question.getSettings().setUseWideViewPort(false);
        web_Question.getSettings().setLoadWithOverviewMode(true);
        
        // LOAD_NO_CACHE fetches each page from the network and ignores cached copies, so each
        // keyed page is requested fresh.
        web_Question.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        web_Question.getSettings().setDatabaseEnabled(true);
        web_Question.getSettings().setDomStorageEnabled(true);
        
    	// Returning false lets this WebView load the clicked link itself rather than handing it to
    	// another app.
    	web_Question.setWebViewClient(new WebViewClient() {

    		@Override 
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
    			loadurlLocalMethod(view, url);
    			
    			return false;
    		}
    	});
    	
		// The key is requested once per creation. The empty-text progress dialog stays until
		// onDataRecovery receives a message.
		APIClient.getInstance().GetWebKeyA18(m_handler.obtainMessage(ManagerDefine.FG_MSG_GETWEBKEY_A18));
        showProgressDlg("");        
    }
	
	public void loadurlLocalMethod(final WebView view, final String url){
		new Thread(new Runnable() {
			public void run() {
				view.loadUrl(url);
			}
		});  
	}
	
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.imvBack)
        {
            finish();
        }
        // tvOK2 and the back key both answer "A" and tvOK answers "B". Each sets RESULT_OK before
        // finish, so the caller reads the tag in onActivityResult.
        if (id == R.id.tvOK2)
        {
        	Intent intent = new Intent();
        	Bundle bundle = new Bundle();
        	bundle.putString("tag", "A");		    			
        	intent.putExtras(bundle);
        	setResult(RESULT_OK, intent); 
            finish();         	
        }
        if (id ==R.id.tvOK)
        {
        	Intent intent = new Intent();
        	Bundle bundle = new Bundle();
        	bundle.putString("tag", "B");		    			
        	intent.putExtras(bundle);
        	setResult(RESULT_OK, intent); 
            finish();         	
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode)
        {
            // Consuming the back key (returning true) skips the default back handling, so the
            // caller gets RESULT_OK with tag "A" instead of a cancelled result with no data.
            case KeyEvent.KEYCODE_BACK:
            	Intent intent = new Intent();
            	Bundle bundle = new Bundle();
    			bundle.putString("tag", "A");
    			intent.putExtras(bundle);
    			setResult(RESULT_OK, intent); 
                finish();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Clears every stored cookie, then sets one cookie for url holding APIClient's current cookie
     * value under the name "Cookie". Exceptions are only printed.
     */
    private void syncCookie(String url)
    {
    	 try {    		 
             CookieSyncManager.createInstance(web_Question.getContext());  
             CookieManager cookieManager = CookieManager.getInstance();        
             cookieManager.setAcceptCookie(true);
             cookieManager.removeSessionCookie();
             cookieManager.removeAllCookie();        
             cookieManager.setCookie(url, "Cookie="+APIClient.getInstance().GetCookie());
             CookieSyncManager.getInstance().sync();      
         }  
         catch (Exception e)  
         {  
             e.printStackTrace();
         }		
    }
    
    @Override
    protected void onDataRecovery(Message msg) {
    	// Runs first for every message, so the dialog closes even when the key request fails.
    	dismissProgressDlg();
    	if (msg.what==ManagerDefine.FG_MSG_GETWEBKEY_A18)
		{
        	if (msg.arg1 == APIClient.RCODE_SUCCESS)
            {
        		String strData = (String) msg.obj;  
		    	JSONObject jsonMain = null;
		    	try {
		    		jsonMain = new JSONObject(strData); 

		    		String strCode = jsonMain.getString("code");    		
		    		if (strCode.equals("0"))
		    		{
		    			JSONObject jobjData = jsonMain.getJSONObject("data");
		    			String strKey = jobjData.getString("Key");
		    			// The key becomes the last path segment; for example, key "k1" makes the
		    			// URL end in "schedulein/k1".
		    			String strURL = "https://portal.example/exam/AppWeb/schedulein/"+strKey;
			    		
		    			web_Question.loadUrl(strURL);
		    		}
		    		else
		    		{
		    			// A code other than "0" shows the server's "ErrMsg". Bad JSON or missing
		    			// fields fall into the empty catch, which leaves the page blank with no
		    			// message.
		    			String strErrMsg = jsonMain.getString("ErrMsg");
		    			Toast.makeText(this, strErrMsg, Toast.LENGTH_SHORT).show();
		    		}
		    	} catch (Exception e){
		    	}
	    		
            }
		}
    }
}
