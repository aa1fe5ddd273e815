/*
 * Collects registration details, checks them locally and sends one register request. The screen
 * closes when the reply reports success. Validation runs in a fixed order and stops at the first
 * failure with a single toast. The two radio buttons pick the sex code that is sent, and their
 * clicks copy the checked state into the selected state of both buttons. onDataRecovery handles
 * the FG_MSG_REGISTER reply.
 */
package com.fenberel.examine.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Toast;

import com.fenberel.examine.R;
import com.fenberel.examine.common.APIClient;
import com.fenberel.examine.common.ManagerDefine;

import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {
    public EditText editPWDCheck = null;
    public Button btnRegister = null;

    public EditText editID;
    public EditText editName;
    public EditText editPhone;
    public EditText editBirth;
    public EditText editPWD;

    public RadioButton rbMan;
    public RadioButton rbWomen = null;

    public ImageView imvBack = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        if (getSupportActionBar() != null) getSupportActionBar().hide();

        btnRegister = findViewById(R.id.btnRegister);
        btnRegister.setOnClickListener(this);

        editID = findViewById(R.id.editID);
        editName = findViewById(R.id.editName);
        editPhone = findViewById(R.id.editPhone);
        editBirth = findViewById(R.id.editBirth);
        editPWD = findViewById(R.id.editPWD);
        editPWDCheck = findViewById(R.id.editPWDCheck);

        rbMan = findViewById(R.id.rbMan);
        rbMan.setOnClickListener(this);
        rbWomen = findViewById(R.id.rbWomen);
        rbWomen.setOnClickListener(this);
        rbMan.setChecked(true);

        imvBack = findViewById(R.id.imvBack);
        imvBack.setOnClickListener(this);

    }


    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btnRegister) {

            String strID = editID.getText().toString();
            String strName = editName.getText().toString();
            String strPhone = editPhone.getText().toString();
            String strBirth = editBirth.getText().toString();
            String strPWD = editPWD.getText().toString();
            String strPWDCheck = editPWDCheck.getText().toString();
            String strSex = "M";
            // The code is "M" when rbMan is checked and "F" otherwise; rbMan starts checked.
            if (rbMan.isChecked() == true) strSex = "M";
            else strSex = "F";
            // Checked in order: ID, name, phone, birthday, password, then the match. With an empty
            // name and an empty phone, only the name is reported. Only exact empty strings fail,
            // so spaces pass.
            if (strID.equals("")) {
                Toast.makeText(RegisterActivity.this, "請輸入ID。", Toast.LENGTH_SHORT).show();
            } else if (strName.equals("")) {
                Toast.makeText(RegisterActivity.this, "請輸入姓名。", Toast.LENGTH_SHORT).show();
            } else if (strPhone.equals("")) {
                Toast.makeText(RegisterActivity.this, "請輸入手機號碼。", Toast.LENGTH_SHORT).show();
            } else if (strBirth.equals("")) {
                Toast.makeText(RegisterActivity.this, "請輸入生日。", Toast.LENGTH_SHORT).show();
            } else if (strPWD.equals("")) {
                Toast.makeText(RegisterActivity.this, "請輸入密碼。", Toast.LENGTH_SHORT).show();
            } else if (!strPWD.equals(strPWDCheck)) {
                Toast.makeText(RegisterActivity.this, "密碼輸入錯誤，請重新輸入密碼。", Toast.LENGTH_SHORT).show();
                editPWD.setText("");
                editPWDCheck.setText("");
            } else {
                // Arguments follow this order, not the form's: ID, password, name, sex, birthday,
                // phone.
                APIClient.getInstance().getRegister(this.m_handler.obtainMessage(ManagerDefine.FG_MSG_REGISTER), strID, strPWD, strName, strSex, strBirth, strPhone);
                showProgressDlg("");
            }
        } else if (id == R.id.rbMan) {
            // The selected state mirrors the checked state so both buttons' drawables follow the
            // choice; the rbWomen branch below does the same from the other side.
            if (rbMan.isChecked() == false) {
                rbMan.setSelected(false);
                rbWomen.setSelected(true);
            } else {
                rbMan.setSelected(true);
                rbWomen.setSelected(false);
            }
        } else if (id == R.id.rbWomen) {
            if (rbWomen.isChecked() == false) {
                rbMan.setSelected(true);
                rbWomen.setSelected(false);
            } else {
                rbMan.setSelected(false);
                rbWomen.setSelected(true);
            }
        } else if (id == R.id.imvBack) {
            finish();
        }
    }

    @Override
    protected void onDataRecovery(Message msg) {
        dismissProgressDlg();

        if (msg.what == ManagerDefine.FG_MSG_REGISTER) {
            if (msg.arg1 == APIClient.RCODE_SUCCESS) {
                String strData = (String) msg.obj;
                try {
                    JSONObject resultjson = new JSONObject(strData);
                    String strResult = resultjson.getString("result");
                    // result "1" means success; a long toast is shown and this screen closes.
                    if (strResult.equals("1")) {
                        Toast.makeText(RegisterActivity.this, "註冊成功!", Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        String strErrMsg = resultjson.getString("ErrMsg");
                        Toast.makeText(RegisterActivity.this, "註冊失敗:" + strErrMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(RegisterActivity.this, "戴入失敗...", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(RegisterActivity.this, "戴入失敗...", Toast.LENGTH_SHORT).show();
            }

        }
    }
}
