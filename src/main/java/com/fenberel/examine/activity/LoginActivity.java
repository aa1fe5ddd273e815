/*
 * Signs in with an ID and password. A successful reply saves profile fields to shared settings and
 * opens HomeActivity. The register and forgot-password links both open LoginPhoneActivity, with
 * Type "0" or "1", and close this screen. A login click sends the request through APIClient with
 * the stored FCM setting. The reply returns to onDataRecovery under FG_MSG_SELF.
 */
package com.fenberel.examine.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fenberel.examine.R;
import com.fenberel.examine.common.APIClient;
import com.fenberel.examine.common.ManagerDefine;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
    public TextView tvRegister;

    public TextView tvForgetPD=null;
    public Button btnLogin=null;
    public EditText editID=null;
    public EditText editPWD=null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        tvRegister = (TextView) findViewById(R.id.tvRegister);
        tvRegister.setOnClickListener(this);
        tvRegister.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        tvForgetPD = (TextView) findViewById(R.id.tvForgetPD);
        tvForgetPD.setOnClickListener(this);
        tvForgetPD.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        btnLogin = (Button) findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(this);

        editID = (EditText) findViewById(R.id.editID);
        editPWD = (EditText) findViewById(R.id.editPWD);
    }

    public void onClick(View v) {
        int id = v.getId();

        // The register link sends Type "0" and the forgot-password link sends "1"; this is the
        // only difference between the two intents.
        if (id == R.id.tvRegister) {
            Intent intent =new Intent();
            Bundle bundle =new Bundle();
            bundle.putString("Type", "0");
            intent.putExtras(bundle);
            intent.setClass(LoginActivity.this , LoginPhoneActivity.class);
            startActivity(intent);
            this.finish();
        }
        if (id == R.id.btnLogin) {
            // The typed ID, the password and the stored FCM setting are sent together. The
            // FG_MSG_SELF code on the message is what onDataRecovery checks for.
            APIClient.getInstance().getLogin(m_handler.obtainMessage(ManagerDefine.FG_MSG_SELF), editID.getText().toString(), editPWD.getText().toString(), getShareSetting("FCM"));
            LoginActivity.this.showProgressDlg("Loading...");
        }
        else
        if (id == R.id.tvForgetPD) {
            Intent intent =new Intent();
            Bundle bundle =new Bundle();
            bundle.putString("Type", "1");
            intent.putExtras(bundle);
            intent.setClass(LoginActivity.this , LoginPhoneActivity.class);
            startActivity(intent);
            this.finish();
        }
    }

    protected void onDataRecovery(Message msg) {
        dismissProgressDlg();
        if(msg.what == ManagerDefine.FG_MSG_SELF){
            if (msg.arg1 == APIClient.RCODE_SUCCESS) {
                String value = (String) msg.obj;
                try {
                    JSONObject jsonreturn = new JSONObject(value);
                    // Both result and ErrMsg must be present even on success. If either is
                    // missing, getString throws and the empty catch leaves the screen unchanged
                    // with no message.
                    String result = jsonreturn.getString("result");
                    String ErrMsg = jsonreturn.getString("ErrMsg");
                    // result "1" means success. Any other value shows the server's ErrMsg after
                    // the failure prefix.
                    if( result.equals("1") ){
                        String barcode             = jsonreturn.getString("barcode");
                        String name             = jsonreturn.getString("name");
                        String sex             = jsonreturn.getString("sex");
                        String birthday             = jsonreturn.getString("birthday");
                        String sogi             = jsonreturn.getString("sogi");

                        // LPP stores the ID the user typed, not a value from the reply.
                        // KnowledgeListActivity and LoginEXActivity read it back later.
                        SetShareSetting("LPP", editID.getText().toString());
                        SetShareSetting("LBE", barcode);
                        SetShareSetting("LN", name);
                        SetShareSetting("Login_sex", sex);
                        SetShareSetting("LB", birthday);
                        SetShareSetting("Login_sogi", sogi);

                        Intent intent = new Intent();
                        intent.setClass(this, HomeActivity.class);
                        startActivity(intent);
                        this.finish();
                    } else{
                        Toast.makeText(this, "登入失敗:"+ErrMsg, Toast.LENGTH_SHORT).show();
                    }
                }catch (Exception e) { }
            } else {
                // Shown when the transport result code is not RCODE_SUCCESS.
                Toast.makeText(this, "Login Fail ", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
