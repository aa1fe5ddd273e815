/*
 * Collects an ID number, checks it and asks the server to bind it to the app user. It then moves
 * on according to the server reply and the launching "Type" extra. On start it opens the privacy
 * page in WebviewActivity under request code 1, and onActivityResult reads the returned tag; any
 * tag other than "B" jumps to HomeActivity. The login button sends getBindA3 with a handler
 * message, and the answer is handled in onDataRecovery under FG_MSG_BIND_A3, where the loading
 * dialog shown at send time is dismissed.
 */
package com.fenberel.examine.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Message;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenberel.examine.R;
import com.fenberel.examine.common.APIClient;
import com.fenberel.examine.common.ManagerDefine;
import com.fenberel.examine.common.Util;

import org.json.JSONObject;

public class IDCheckVerifyActivity extends BaseActivity {
	
	public TextView tvUserInfoOK;
	public Button btnLogin;
	public TextView tvService;
	public TextView textView3=null;
	public Button btnsen=null;

	public EditText editID=null;
	public EditText editPWD=null;
	
	/**
	 * Copied from the launching intent's "Type" extra. After a successful bind, "0" leads on to
	 * UserInfoSetActivity and any other value just closes this screen.
	 */
	public String m_strType = "";
	
	/**
	 * When checked, the local ID format check is skipped and the ID goes to the server as typed.
	 */
	public CheckBox cbisnottw = null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.activity_login_phone);
        
        if (getSupportActionBar() != null){
        	getSupportActionBar().hide();
        }
        
        Bundle extras = getIntent().getExtras(); 
        m_strType = extras.getString("Type"); 

        tvUserInfoOK = (TextView) findViewById(R.id.tvUserInfoOK);
        // Underlines the label so it reads as a link that opens the privacy page.
        tvUserInfoOK.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvUserInfoOK.setOnClickListener(this);
        
        tvService = (TextView) findViewById(R.id.tvService);
        tvService.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvService.setOnClickListener(this);
        
        // The logo view is made visible and filled only when HEALTHY_VERSION is "sshc"; otherwise
        // it keeps the visibility set in the layout.
        if(ManagerDefine.HEALTHY_VERSION.equals("sshc"))
        {
	    	ImageView imageview = (ImageView) findViewById(R.id.imageView9);
	    	imageview.setVisibility(View.VISIBLE);
	    	imageview.setImageResource(R.drawable.logo_sshc);
        }
	        
        btnLogin = (Button) findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(this);
        
        btnsen = (Button) findViewById(R.id.btnsen);
        btnsen.setOnClickListener(this);
        
        cbisnottw = (CheckBox) findViewById(R.id.cbisnottw);
        
        editID = (EditText) findViewById(R.id.editID);
        // Letters are forced to upper case, so typing "ab1" reaches checkCardId and the server as
        // "AB1". setFilters replaces any filters already on the field.
        editID.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        
        editPWD = (EditText) findViewById(R.id.editPWD);


        // The privacy page opens as soon as the screen is created, with request code 1, so its
        // answer comes back through onActivityResult.
        Intent intent =new Intent();
    	Bundle bundle = new Bundle();
		bundle.putSerializable("IMGURL", "https://portal.example/exam/public/privacy.html");
		bundle.putString("Title", "隱私權同意書");
		intent.putExtras(bundle);        			
		intent.setClass(this, WebviewActivity.class);
		startActivityForResult(intent, 1);		
    }
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 1, the privacy page, is handled here; the result code is not checked, only
        // the "tag" extra.
        switch (requestCode) { 
        case 1:
        	Bundle extras = data.getExtras(); 
        	if (extras != null)
        	{
	        	String strTag = extras.getString("tag"); 
	        	// A tag of "B" keeps the user on this screen to enter an ID. Any other tag, such
	        	// as "A", opens HomeActivity and finishes this screen.
	        	if (!strTag.equals("B"))
	        	{
	        		Intent intent = new Intent();
	    	        intent.setClass(this, HomeActivity.class);
	    	        startActivity(intent);
	    	        finish();
	        	}
        	}
            break;
        }   
    }		
    @Override
    public void onClick(View v) {
        int id = v.getId();
        
        // Reopens the same privacy page as onCreate, again under request code 1, so the same tag
        // rule applies on return.
        if (id == R.id.tvUserInfoOK){
            Intent intent =new Intent();
        	Bundle bundle = new Bundle();
    		bundle.putSerializable("IMGURL", "https://portal.example/exam/public/privacy.html");
    		bundle.putString("Title", "隱私權同意書");
    		intent.putExtras(bundle);        			
    		intent.setClass(this, WebviewActivity.class);
    		startActivityForResult(intent, 1);
        }
        
        if (id == R.id.btnLogin)
        {
        	String strID = editID.getText().toString();
        	// An empty field stops here with a prompt and sends no request.
        	if (strID.length() == 0)
        	{
        		Toast.makeText(this, "請填寫ID", Toast.LENGTH_SHORT).show();
        		return;
        	}
        	
        	// The checkbox path sends the ID without the format check. Either path shows the
        	// loading dialog that onDataRecovery dismisses.
        	if (cbisnottw.isChecked() == true)
        	{
        		APIClient.getInstance().getBindA3(m_handler.obtainMessage(ManagerDefine.FG_MSG_BIND_A3), strID);
                showProgressDlg("Loading...");
                return;        		
        	}     	
        	
        	// Any other ID that fails Util.checkCardId is rejected locally with a prompt and sends
        	// no request.
        	if (!(Util.checkCardId(strID)) && !(strID.equals("A123456888")))					 //該ID另外開放
        	{
        		Toast.makeText(this, "請填寫正確ID", Toast.LENGTH_SHORT).show();
        		return;
        	}
        	
        	APIClient.getInstance().getBindA3(m_handler.obtainMessage(ManagerDefine.FG_MSG_BIND_A3), strID);
            showProgressDlg("Loading...");
        }
        
        // Goes straight to UserInfoSetActivity without binding and closes this screen.
        if (id == R.id.btnsen){
            Intent intent = new Intent();
	        intent.setClass(this, UserInfoSetActivity.class);
	        startActivity(intent);
	        finish();
        }

        // The terms page is opened with startActivity, not for a result, so returning from it
        // changes nothing here.
        if (id == R.id.tvService){
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putSerializable("IMGURL", "https://portal.example/exam/public/H2U_Examine_Service.html");
            bundle.putString("Title", "服務條款/免責聲明");
            intent.putExtras(bundle);
            intent.setClass(this, WebviewActivity.class);
            startActivity(intent);
        }		
	}

    @Override
    protected void onDataRecovery(Message msg) {
    	// Runs first for any message, so the dialog closes even on failure or for an unhandled
    	// what value.
    	dismissProgressDlg();
        if (msg.what== ManagerDefine.FG_MSG_BIND_A3)
		{
        	if (msg.arg1 == APIClient.RCODE_SUCCESS)
            {
        		String strData = (String) msg.obj;  
		    	JSONObject json = null;
		    	try {
		    		// A reply that is not JSON, or that lacks "code" or "msg", throws and ends in
		    		// the generic failure toast below.
		    		json = new JSONObject(strData); 
		    		String strCode = json.getString("code");
		    		String strMsg = json.getString("msg");		    		
		    		if (strCode.equals("0"))
		    		{
		    			// Marks the user as bound under "LI" and keeps the ID under "LPP". The ID
		    			// is read from the field when the reply arrives, not taken from the
		    			// request.
		    			SetShareSetting("LI", "1");
		    			SetShareSetting("LPP", editID.getText().toString());		    			
				        if (m_strType.equals("0"))
				        {
					        Intent intent = new Intent();
					        intent.setClass(this, UserInfoSetActivity.class);
					        startActivity(intent);
					        finish();
				        }
				        else
				        {
				        	finish();
				        }
		    			
		    			// finish() above only schedules the close, so this toast still shows.
		    			Toast.makeText(this, "綁定成功!", Toast.LENGTH_SHORT).show();
		    		}
		    		else
		    		{
		    			Toast.makeText(this, strMsg, Toast.LENGTH_SHORT).show();
		    		}
		    		
		    	} catch (Exception e){
		    		Toast.makeText(this, "綁定失敗!", Toast.LENGTH_SHORT).show();
		    	}
	    		
            }
        	else
        	{
        		// Any transport result other than RCODE_SUCCESS ends here.
        		Toast.makeText(this, "綁定失敗!", Toast.LENGTH_SHORT).show();
        	}
		}        
    }

}
