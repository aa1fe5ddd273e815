/*
 * Screen with ID and password fields whose button routes onward by the "Type" extra. "0" continues
 * to IDCheckVerifyActivity and passes the type along, and any other value goes to HomeActivity.
 * onDataRecovery handles an FG_MSG_SELF login reply. On success it stores the typed ID and the
 * returned profile fields in shared settings and opens HomeActivity; otherwise it shows the
 * server's error.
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

import org.json.JSONObject;

public class PDSetActivity extends BaseActivity {

    public Button btnLogin = null;
    public EditText editID = null;
    public EditText editPWD = null;
    public String m_strType = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pd_set);
        if (getSupportActionBar() != null) getSupportActionBar().hide();

        // The intent must carry extras with a "Type" entry; its value picks the next screen in
        // onClick.
        m_strType = getIntent().getExtras().getString("Type");

        btnLogin = findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(this);

        editID = findViewById(R.id.editID);
        editPWD = findViewById(R.id.editPWD);

    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnLogin) {

            Intent intent = new Intent();
            if (m_strType.equals("0")) {
                intent.putExtra("Type", m_strType);
                intent.setClass(this, IDCheckVerifyActivity.class);
            } else {
                intent.setClass(this, HomeActivity.class);
            }
            startActivity(intent);
            // finish removes this screen, so back from the next screen does not return here.
            finish();
        }
    }

    @Override
    protected void onDataRecovery(Message msg) {
        dismissProgressDlg();
        String strData = "";
        if (msg.what == ManagerDefine.FG_MSG_SELF) {
            if (msg.arg1 == APIClient.RCODE_SUCCESS) {

                strData = (String) msg.obj;
                try {
                    JSONObject resultjson = new JSONObject(strData);
                    String result = resultjson.getString("result");
                    // ErrMsg is read before result is checked, so both keys must be present for
                    // either branch to run; if one is missing, the empty catch leaves the screen
                    // as it was.
                    String errMsg = resultjson.getString("ErrMsg");

                    if (result.equals("1")) {
                        String strBarcode = resultjson.getString("barcode");
                        String name = resultjson.getString("name");
                        String sex = resultjson.getString("sex");
                        String birthday = resultjson.getString("birthday");
                        String sogi = resultjson.getString("sogi");

                        // The ID comes from the edit field, not from the reply; the other five
                        // values are copied from the reply's fields.
                        SetShareSetting("LPP", editID.getText().toString());
                        SetShareSetting("LBE", strBarcode);
                        SetShareSetting("LN", name);
                        SetShareSetting("Login_sex", sex);
                        SetShareSetting("LB", birthday);
                        SetShareSetting("Login_sogi", sogi);

                        Intent intent = new Intent();
                        intent.setClass(this, HomeActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        Toast.makeText(PDSetActivity.this, "登入失敗:" + errMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {

                }
            } else {
                // Any arg1 other than RCODE_SUCCESS shows a generic failure message.
                Toast.makeText(PDSetActivity.this, "Login Fail ", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
