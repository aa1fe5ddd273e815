/*
 * Signs in with an ID alone, prefilled from the saved LPP setting. A successful reply saves the
 * same profile keys as LoginActivity and opens ScheduleActivity instead of HomeActivity. onCreate
 * also asks Util_Notify to create a notification channel. A login click sends the ID and the FCM
 * setting through APIClient.getLoginEX. The reply returns to onDataRecovery under FG_MSG_SELF2.
 */
package com.fenberel.examine.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.fenberel.examine.R;
import com.fenberel.examine.common.APIClient;
import com.fenberel.examine.common.ManagerDefine;
import com.fenberel.examine.fcm.Util_Notify;

import org.json.JSONObject;

public class LoginEXActivity extends BaseActivity {
    public Button btnLogin=null;
    public EditText editID=null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_ex);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        btnLogin = (Button) findViewById(R.id.btnLogin2);
        btnLogin.setOnClickListener(this);

        editID = (EditText) findViewById(R.id.editID2);

        //get LPP
        String sLPP=getShareSetting("LPP");
        // Prefills the field with the ID saved by the last successful login.
        editID.setText(sLPP);

        //Create notification channel
        Util_Notify.createNotifyChannel(getApplicationContext(), true, true, true);
    }

    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.btnLogin2) {
            // Sends only the ID and the stored FCM setting; no password field exists on this
            // screen.
            APIClient.getInstance().getLoginEX(m_handler.obtainMessage(ManagerDefine.FG_MSG_SELF2), editID.getText().toString(), getShareSetting("FCM"));
            LoginEXActivity.this.showProgressDlg("Loading...");
        }
    }

    protected void onDataRecovery(Message msg) {
        dismissProgressDlg();
        if(msg.what == ManagerDefine.FG_MSG_SELF2){
            if (msg.arg1 == APIClient.RCODE_SUCCESS) {
                String value = (String) msg.obj;
                try {
                    JSONObject jsonreturn = new JSONObject(value);
                    // Only result is read before branching, so ErrMsg is needed only on the path
                    // that reads it.
                    String result = jsonreturn.getString("result");

                    if( result.equals("1") ){
                        // On success ErrMsg must still be present. If it is missing, getString
                        // throws and the catch shows "Login Fail" instead of continuing.
                        String ErrMsg = jsonreturn.getString("ErrMsg");

                        String barcode             = jsonreturn.getString("barcode");
                        String name             = jsonreturn.getString("name");
                        String sex             = jsonreturn.getString("sex");
                        String birthday             = jsonreturn.getString("birthday");
                        String sogi             = jsonreturn.getString("sogi");

                        // Writes the same keys as LoginActivity, with LPP taken from the typed ID.
                        SetShareSetting("LPP", editID.getText().toString());
                        SetShareSetting("LBE", barcode);
                        SetShareSetting("LN", name);
                        SetShareSetting("Login_sex", sex);
                        SetShareSetting("LB", birthday);
                        SetShareSetting("Login_sogi", sogi);

                        Intent intent = new Intent();
                        intent.setClass(this, ScheduleActivity.class);
                        startActivity(intent);
                        this.finish();
                    } else{
                        String ErrMsg = jsonreturn.getString("ErrMsg");
                        Toast.makeText(this, ErrMsg, Toast.LENGTH_SHORT).show();
                    }
                }catch (Exception e) { Toast.makeText(this, "Login Fail ", Toast.LENGTH_SHORT).show(); }
            } else {
                // Shown when the transport result code is not RCODE_SUCCESS. It is the same text
                // the catch uses for unreadable replies.
                Toast.makeText(this, "Login Fail ", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
