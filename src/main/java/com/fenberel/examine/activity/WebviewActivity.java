/*
 * Shows a web page whose URL and heading come from the IMGURL and Title extras, and picks its
 * controls from that title. The privacy title shows two links and hides the back icon; two other
 * titles add nothing; any other title shows a download link that opens the same URL outside the
 * app. tvOK, tvOK2 and the back key finish with RESULT_OK and a "tag" extra, "B" for tvOK and "A"
 * for the others.
 */
package com.fenberel.examine.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenberel.examine.R;

public class WebviewActivity  extends BaseActivity {
	public ImageView imvBack = null;
	public String   m_Barcode = "";
	public WebView web_Question = null;
	public String   m_URL = "";
	public TextView tvOK,tvOK2,tvOK3 = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_question);
		
		if (getSupportActionBar() != null)
			getSupportActionBar().hide();
		
	   Bundle bundle = getIntent().getExtras();
	   // Both extras are required: without extras the bundle lookup throws, and a missing Title
	   // makes the equals check below throw.
	   m_URL = (String) bundle.getSerializable("IMGURL");
	   Log.i("m_URL", m_URL);
	   String strTitle =  bundle.getString("Title");
	   TextView textView2=(TextView) findViewById(R.id.textView2);
	   textView2.setText(strTitle);
		  
	   imvBack = (ImageView) findViewById(R.id.imvBack);
	   imvBack.setOnClickListener(this);
	   
	   tvOK = (TextView) findViewById(R.id.tvOK);
	   tvOK.setVisibility(View.GONE);
	   tvOK2 = (TextView) findViewById(R.id.tvOK2);
	   tvOK2.setVisibility(View.GONE);
	   tvOK3 = (TextView) findViewById(R.id.tvOK3);
	   tvOK3.setVisibility(View.GONE);
	   // Matched by exact text, the same string UserInfoSetActivity passes for its privacy link.
	   if(strTitle.equals("隱私權同意書")) {
		   tvOK.setVisibility(View.VISIBLE);
		   imvBack.setVisibility(View.GONE);
		   tvOK2.setVisibility(View.VISIBLE);
		   tvOK.getPaint().setFlags( Paint.UNDERLINE_TEXT_FLAG  );
		   tvOK2.getPaint().setFlags( Paint.UNDERLINE_TEXT_FLAG  );
	   }
	   else if(strTitle.equals("體檢預約") || strTitle.equals("早安健康")) {
	   }
	   else {
		   tvOK3.setVisibility(View.VISIBLE);
		   tvOK3.setText("下載");
		   tvOK3.setOnClickListener(this);
	   }
	   // Listeners are set in every case, but tvOK and tvOK2 are visible, and so clickable, only
	   // on the privacy page.
	   tvOK.setOnClickListener(this);
	   tvOK2.setOnClickListener(this);

	   m_Barcode = getShareSetting("LBE");
	   web_Question = (WebView) findViewById(R.id.web_Question);
	   web_Question.setBackgroundColor(Color.WHITE);
	   web_Question.getSettings().setJavaScriptEnabled(true);
	   WebSettings webSettings = web_Question.getSettings();
			
		User_WebViewClient     mWebViewClient = new User_WebViewClient();
	   	webSettings.setMediaPlaybackRequiresUserGesture(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		// Wide viewport with overview mode fits wide pages to the screen, while the zoom settings
		// let the user enlarge them.
		web_Question.getSettings().setUseWideViewPort(true);
		web_Question.getSettings().setLoadWithOverviewMode(true);
		
		web_Question.setWebViewClient(mWebViewClient);
		web_Question.loadUrl(m_URL);
		Toast.makeText(this, "Loading...", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Returning false from shouldOverrideUrlLoading keeps link navigation inside this WebView,
	 * which loads the clicked url itself.
	 */
	class User_WebViewClient extends WebViewClient {

	    @Override 
	    public boolean shouldOverrideUrlLoading(WebView view, String url){
	    	loadurlLocalMethod(view, url);
	    	return false;
	    }
	}
	
	 // The thread is created but never started.
	 public void loadurlLocalMethod (final WebView webView , final String url){
	     new Thread(new Runnable(){
	          @Override
	          public void run(){
	              webView.loadUrl(url);
	          }
	      });
	 }

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.imvBack) {
			finish();
		}
		else if (id == R.id.tvOK2) {
			Intent intent = new Intent();
			Bundle b = new Bundle();
		    b.putString("tag", "A");

			intent.putExtras(b);
			
			setResult(Activity.RESULT_OK,intent);
			finish();
		}
		else if (id == R.id.tvOK) {
			Intent intent = new Intent();
			Bundle b = new Bundle();
		    b.putString("tag", "B");
		    
			intent.putExtras(b);
			
			setResult(Activity.RESULT_OK,intent);
			finish();
		}
		else if (id == R.id.tvOK3) {
			// Hands m_URL to whatever app handles ACTION_VIEW for it, and this screen stays open.
			Uri uri = Uri.parse(m_URL);
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(it);
		}
	}
	 
	@Override
	protected void onDataRecovery(Message msg) {
		// Only closes the progress dialog.
		dismissProgressDlg();		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		  // The back key finishes with RESULT_OK and tag "A" whatever the title, and returns true
		  // so the default back handling does not run; other keys go to the base class.
		  switch(keyCode)
		  {
		    case KeyEvent.KEYCODE_BACK:
		    	{
		    		Intent intent = new Intent();
					Bundle b = new Bundle();
				    b.putString("tag", "A");
				    
					intent.putExtras(b);
					
					setResult(Activity.RESULT_OK,intent);
					finish();
		    	}
		        return true;
		  }
		  return super.onKeyDown(keyCode, event);
	}
}
