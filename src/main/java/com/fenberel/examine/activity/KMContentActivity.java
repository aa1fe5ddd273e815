/*
 * Shows one knowledge article, passed in as a KMInfo under "NewsInfo". onCreate requests the
 * article body by iid with GetKM_Content. onDataRecovery builds HTML from the returned image URL
 * and body, loads it into the WebView, then reports the article as read with SetKmIDReadA16. The
 * More button logs a share event and opens an external page filtered by the article's user tags.
 */
package com.fenberel.examine.activity;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenberel.examine.R;
import com.fenberel.examine.common.APIClient;
import com.fenberel.examine.common.KMInfo;
import com.fenberel.examine.common.ManagerDefine;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

public class KMContentActivity extends BaseActivity {
	public ImageView imvBack = null;
	public String m_Barcode = "";
	public WebView web_Question = null;
	public KMInfo m_KMInfo = null;
	public TextView tvTitleAll = null;
	public Button m_btnMore=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_km_content);

		if (getSupportActionBar() != null) {
			getSupportActionBar().hide();
		}

		Bundle extras = getIntent().getExtras();

		// onCreate, onClick and onDataRecovery all use this object. Its iid keys both server
		// calls, and its struserTag decides whether the More button shows.
		m_KMInfo = (KMInfo) extras.getSerializable("NewsInfo");

		imvBack = (ImageView) findViewById(R.id.imvBack);
		imvBack.setOnClickListener(this);
		
		m_btnMore = (Button)findViewById(R.id.btnMore);
		m_btnMore.setOnClickListener(this);

		tvTitleAll = (TextView) findViewById(R.id.tvTitleAll);
		
		web_Question = (WebView) findViewById(R.id.web_Question);
		web_Question.setBackgroundColor(Color.TRANSPARENT);

		web_Question.getSettings().setJavaScriptEnabled(true);
		web_Question.getSettings().setLoadWithOverviewMode(true);
		web_Question.getSettings().setUseWideViewPort(true);
		web_Question.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				loadurlLocalMethod(view, url);

				return false;
			}
		});

		web_Question.getSettings().setDefaultTextEncodingName("UTF-8");
		// SINGLE_COLUMN fits content to the view width, and the default size of 60 applies to text
		// that sets no size of its own.
		web_Question.getSettings().setDefaultFontSize(60);
		web_Question.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		APIClient.getInstance().GetKM_Content(m_handler.obtainMessage(ManagerDefine.FG_MSG_KM_CONTENT), m_KMInfo.iid);
		showProgressDlg("Loading...");
		
		// With no tags the button is made INVISIBLE, not GONE, so it keeps its place in the
		// layout.
		if(m_KMInfo.struserTag.length() == 0)
		{
			m_btnMore.setVisibility(View.INVISIBLE);
		}
	}

	public void loadurlLocalMethod(final WebView view, final String url) {
		new Thread(new Runnable() {
			public void run() {
				view.loadUrl(url);
			}
		});
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.imvBack) {
			finish();
		}
		
		if (id == R.id.btnMore) {
			// The share event is logged with the stored "pp" and "HI" settings and the article id
			// before the page opens.
			String strLoginID = getShareSetting("pp");  
			String strHospitalID = getShareSetting("HI");
			SetAppshareEventLog(strLoginID, strHospitalID, m_KMInfo.iid);
			try {
					// Tags are URL-encoded as form data, so a space becomes "+" and non-ASCII text
					// becomes %XX bytes; for example, "a b" is sent as tag=a+b.
					String strTags = URLEncoder.encode(m_KMInfo.struserTag, "UTF-8");
					Log.i("m_news_Info.iid",strTags);						
					Uri webpage = Uri.parse("https://portal.example/exam/public/KM.html?tag="+strTags);
					// ACTION_VIEW hands the page to whichever app handles the link, outside this
					// app.
					Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
					startActivity(intent);  	
				} 
				catch (UnsupportedEncodingException e) 
				{
					e.printStackTrace();
				}         
				
		}
		
	}
	
	 /**
	  * Encodes to UTF-8 and decodes back, so well-formed text comes out equal. An unpaired
	  * surrogate comes back as '?'. Null is returned only if the charset raises
	  * UnsupportedEncodingException.
	  */
	 public static String toUtf8(String str) { 
	    String result = null; 
	    try {  
		result = new String(str.getBytes("UTF-8"), "UTF-8");
	    } catch (UnsupportedEncodingException e)  {  
      		e.printStackTrace();
	    } 
	    return result;
	}

	@Override
	protected void onDataRecovery(Message msg) {
		// Runs for every message, including the read-mark reply, which is not otherwise handled.
		// That reply is what closes the second loading dialog shown after the article loads.
		dismissProgressDlg();
		if (msg.what == ManagerDefine.FG_MSG_KM_CONTENT) {
			if (msg.arg1 == APIClient.RCODE_SUCCESS) {
				String strData = (String) msg.obj;
				JSONObject jsonMain = null;
				try {
					jsonMain = new JSONObject(strData);

					String strCode = jsonMain.getString("status");
					if (strCode.equals("200")) {
						JSONObject jobjData = jsonMain.getJSONObject("data");
						
						JSONObject jobjContent = jobjData.getJSONObject("content");
						
						String strContent = jobjContent.getString("content");
						// The image comes first at full width, followed by the body HTML as
						// received. For example, image "a.png" and body "<p>x</p>" give <img
						// src="a.png" width="100%"></img><br></br><p>x</p>.
						String strHtml = "<img src=\"" + jobjContent.getString("imageUrl") + "\" width=\"100%\"></img><br></br>" + strContent; 

						
						// With a null base URL, relative links in the body have no base to resolve
						// against, while absolute image URLs still load.
						web_Question.loadDataWithBaseURL(null, strHtml, "text/html", "utf-8", null);
						// The article is marked read only after its content has arrived and been
						// loaded.
						APIClient.getInstance().SetKmIDReadA16(m_handler.obtainMessage(ManagerDefine.FG_MSG_READKMID_A16), m_KMInfo.iid);
						showProgressDlg("Loading...");
					} else {
						// A status other than "200" shows "ErrMsg". Any parse error is swallowed,
						// which leaves the view empty.
						String strErrMsg = jsonMain.getString("ErrMsg");
						Toast.makeText(this, strErrMsg, Toast.LENGTH_SHORT).show();
					}
				} 
				catch (Exception e) {
				}
			}
		}
	}
}
