/*
 * Settings menu with two actions: opening the user-info editor, which replaces this screen, and
 * logging out. Logout signs out of Firebase at once, then sends LogoutA2 and waits for its
 * FG_MSG_LOGOUT_A2 reply in onDataRecovery. Only a reply with code "0" clears the persistent
 * cookie store and closes the screen.
 */
package com.fenberel.examine.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.fenberel.examine.R;
import com.fenberel.examine.common.APIClient;
import com.fenberel.examine.common.ManagerDefine;

import org.json.JSONObject;

public class SettingListActivity extends BaseActivity{

    public LinearLayout linearUserInfo = null;
    public LinearLayout linearLogout = null;

    public ImageView imvBack = null;


    public String m_strType = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置显示的内容
        setContentView(R.layout.activity_setting_list);
        //隐藏标题
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        linearUserInfo = (LinearLayout)findViewById(R.id.linearUserInfo);
        linearUserInfo.setOnClickListener(this);
        linearLogout = (LinearLayout)findViewById(R.id.linearLogout);
        linearLogout.setOnClickListener(this);

        imvBack = (ImageView)findViewById(R.id.imvBack);
        imvBack.setOnClickListener(this);

    }

    /***************************************  (非自訂)　event 函式 ***************************************/

    /***
     * 点击事件
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.linearUserInfo:{
                Intent i = new Intent();
                i.setClass(SettingListActivity. this, UserInfoSetActivity.class);
                startActivity(i);
                // Finishing right after starting UserInfoSetActivity means Back from there does
                // not return to this list.
                finish();
                break;
            }
            case R.id.linearLogout:{

                // Firebase sign-out happens before the server call and is not undone if that call
                // fails, so a failed logout still leaves Firebase signed out.
                FirebaseAuth.getInstance().signOut();
                APIClient.getInstance().LogoutA2(m_handler.obtainMessage(ManagerDefine.FG_MSG_LOGOUT_A2));
                showProgressDlg("Loading...");

                break;
            }
            case R.id.imvBack:{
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
        // Dismissed first so the dialog closes on every outcome, including failures.
        dismissProgressDlg();

        if ( msg.what ==  ManagerDefine.FG_MSG_LOGOUT_A2) {

            if(msg.arg1 == APIClient.RCODE_SUCCESS){
                String strResult = (String) msg.obj;
                try {
                    JSONObject jsonobject = new JSONObject(strResult);
                    // Both keys are read before the code check, so a reply missing "msg" lands in
                    // the catch and shows "error!" even when code is "0".
                    String strcode = jsonobject.getString("code");
                    String strmsg = jsonobject.getString("msg");

                    if(strcode.equals("0")){
                        // Cookies are cleared only on code "0"; any other code, a parse error or a
                        // failed request leaves them in place and shows "error!".
                        APIClient.getInstance().clearPersistentCookieStore(SettingListActivity. this);

                        finish();
                        Toast.makeText(SettingListActivity. this,  "已登出!", Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(SettingListActivity. this,  "error!", Toast.LENGTH_SHORT).show();
                    }
                }catch(Exception e) {
                    Toast.makeText(SettingListActivity. this,  "error!", Toast.LENGTH_SHORT).show();
                }
            }
            else
            {
                Toast.makeText(SettingListActivity. this,  "error!", Toast.LENGTH_SHORT).show();
            }

        }
    }

}
