/*
 * Picks the first screen at launch. onCreate restores the saved cookie store into the shared
 * APIClient before sending the A10 check, so the check carries the saved session. The reply comes
 * back as an m_handler message tagged FG_MSG_CHECKISLOGIN_A10, which onDataRecovery handles. Only
 * a successful reply whose JSON code is "0" opens HomeActivity. Anything else opens a login screen
 * chosen by ManagerDefine.APP_USER_TYPE, with Type "0". Either way the launcher then finishes.
 */
package com.fenberel.examine;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.fenberel.examine.activity.BaseActivity;
import com.fenberel.examine.activity.HomeActivity;
import com.fenberel.examine.activity.LoginHospitalActivity;
import com.fenberel.examine.activity.LoginPhone_V2Activity;
import com.fenberel.examine.common.APIClient;
import com.fenberel.examine.common.ManagerDefine;

import org.json.JSONObject;

/**
 * Launcher: restores the saved session, asks A10 whether it is still logged in, then opens the
 * home menu or the login screen of this user type.
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        APIClient.getInstance().RestoreCookieStore(this);
        APIClient.getInstance().checkisLoginA10(m_handler.obtainMessage(ManagerDefine.FG_MSG_CHECKISLOGIN_A10));
    }

    @Override
    protected void onDataRecovery(Message msg) {
        if (msg.what == ManagerDefine.FG_MSG_CHECKISLOGIN_A10) {
            // Stays empty when the call fails or the reply has no string code, so each such case
            // falls to the login branch.
            String strCode = "";
            if (msg.arg1 == APIClient.RCODE_SUCCESS) {
                try {
                    strCode = new JSONObject((String) msg.obj).getString("code");
                } catch (Exception e) {
                }
            }

            Intent intent = new Intent();
            if (strCode.equals("0")) {
                intent.setClass(this, HomeActivity.class);
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("Type", "0");
                intent.putExtras(bundle);
                // Only "1" picks the phone login; any other value picks the hospital login.
                if (ManagerDefine.APP_USER_TYPE.equals("1"))
                    intent.setClass(this, LoginPhone_V2Activity.class);
                else
                    intent.setClass(this, LoginHospitalActivity.class);
            }
            startActivity(intent);
            finish();
        }
    }
}
