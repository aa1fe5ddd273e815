/*
 * Lets the user view and edit a profile of name, birth date, sex and email, with links to the
 * service terms and the privacy statement. onCreate binds the views and asks APIClient for the
 * stored profile. The FG_MSG_PROFILE_A5 reply in onDataRecovery fills the form, shows a masked ID
 * and saves name, sex and birth through SetShareSetting. btnRegister checks name and email
 * locally, then sends an update whose FG_MSG_USERPROFILE_A4 reply decides whether to move on to
 * HomeActivity. Each request shows a progress dialog that onDataRecovery dismisses when a reply
 * arrives.
 */
package com.fenberel.examine.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.icu.util.Calendar;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.fenberel.examine.R;
import com.fenberel.examine.common.APIClient;
import com.fenberel.examine.common.ManagerDefine;

import org.json.JSONObject;

public class UserInfoSetActivity extends BaseActivity {

    public EditText editEmail = null;
    public Button btndate = null;

    public Button btnRegister;
    public EditText editName;
    public EditText editBirth;
    public RadioButton rbMan;
    public RadioButton rbWomen = null;
    public ImageView imvBack = null;
    public TextView tvService,tvService2 = null;

    public TextView tvidshow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userinfo);

        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        btnRegister = (Button) findViewById(R.id.btnRegister);
        btnRegister.setOnClickListener(this);
        editName = (EditText) findViewById(R.id.editName);
        editBirth = (EditText) findViewById(R.id.editBirth);
        editEmail = (EditText) findViewById(R.id.editEmail);
        tvidshow = (TextView) findViewById(R.id.tvidshow);
        rbMan = (RadioButton) findViewById(R.id.rbMan);
        rbMan.setOnClickListener(this);
        rbWomen = (RadioButton) findViewById(R.id.rbWomen);
        rbWomen.setOnClickListener(this);
        // Defaults the form to male so sex has a value even if the profile request fails; a loaded
        // profile overrides it.
        rbMan.setChecked(true);
        imvBack = (ImageView) findViewById(R.id.imvBack);
        imvBack.setOnClickListener(this);
        // While the back icon stays gone, the imvBack branch of onClick cannot be reached through
        // it.
        imvBack.setVisibility(View.GONE);

        // Button
        btndate = (Button) findViewById(R.id.btndate);
        btndate.setOnClickListener(this);

        // The reply, tagged FG_MSG_PROFILE_A5, is what fills the fields in onDataRecovery and
        // dismisses the progress dialog shown next.
        APIClient.getInstance().getprofileA5(m_handler.obtainMessage(ManagerDefine.FG_MSG_PROFILE_A5));
        showProgressDlg("");

        editBirth.setOnClickListener(this);
        // Disabled so the birth date cannot be typed; a disabled view gets no clicks, so btndate
        // is what opens the date picker, and onDateSet writes the text.
        editBirth.setEnabled(false);

        tvService = (TextView) findViewById(R.id.tvService);
        // setFlags replaces the paint flags with underline alone, so the text reads as a link;
        // tvService2 is set up the same way.
        tvService.getPaint().setFlags( Paint.UNDERLINE_TEXT_FLAG  );
        tvService.setOnClickListener(this);

        tvService2 = (TextView) findViewById(R.id.tvService2);
        tvService2.getPaint().setFlags( Paint.UNDERLINE_TEXT_FLAG  );
        tvService2.setOnClickListener(this);
    }

    /**
     * Spaces are stripped first, an empty result passes, more than 30 remaining characters fails,
     * and otherwise only digits, ASCII letters and the CJK range in the pattern are allowed. For
     * example, "Lin Mei 2" becomes "LinMei2" and passes, while "O'Neil" fails on the apostrophe.
     */
    public static boolean checkName(String name) {
        String regex = "^[0-9A-Za-z\\u4e00-\\u9fa5]+$"; //可输入为数值、英文、漢字

        name = name.replace(" ", "");

        if (name.length() == 0)
            return true;
        else if (name.length() > 30)
            return false;

        if (name.matches(regex))
            return true;
        else
            return false;
    }

    public static boolean checkEmail(String email) {

        // An empty email passes, so the field is optional.
        if (email.length() == 0)
            return true;

        String regex = "^\\s*\\w+(?:\\.{0,1}[\\w-]+)*@[a-zA-Z0-9]+(?:[-.][a-zA-Z0-9]+)*\\.[a-zA-Z]+\\s*$";
        if (email.matches(regex))
            return true;

        return false;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnRegister) {

                String userName = editName.getText().toString();

                String birth = editBirth.getText().toString();
                String sex = "M";
                if(rbMan.isChecked() == false)
                    sex = "F";

                // Name is checked before email, and the first failure shows its toast and returns
                // without sending anything; birth is sent as shown, even when empty.
                if(checkName(userName) == false) {
                    Toast.makeText(this, "請輸入正確姓名,不包含特殊符號。", Toast.LENGTH_SHORT).show();
                    return;
                }

                String email = editEmail.getText().toString();
                if(checkEmail(email) == false) {
                    Toast.makeText(this, "請輸入正確信箱格式。", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The raw field text is sent, so spaces the email pattern allows go with it.
                APIClient.getInstance().getupdateprofileA4(m_handler.obtainMessage(ManagerDefine.FG_MSG_USERPROFILE_A4),userName, birth, sex, email);
                showProgressDlg("");
        }
        else if (id == R.id.rbMan) {
                if(rbMan.isChecked()) {
                    rbMan.setSelected(false);
                    rbWomen.setSelected(true);
                }
                else {
                    rbMan.setSelected(true);
                    rbWomen.setSelected(false);
                }
        }
        else if (id == R.id.rbWomen) {
                if(rbWomen.isChecked()) {
                    rbMan.setSelected(true);
                    rbWomen.setSelected(false);
                }
                else {
                    rbMan.setSelected(false);
                    rbWomen.setSelected(true);
                }
        }
        else if (id == R.id.imvBack) {
                finish();
        }
        else if (id == R.id.editBirth || id == R.id.btndate) {
                Calendar c = Calendar.getInstance();
                // The picker opens on today's date eighteen years back, not on a date already in
                // editBirth.
                int mYear = c.get(Calendar.YEAR)-18;
                int mMonth = c.get(Calendar.MONTH);
                int mDay = c.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        // monthOfYear is zero-based, so 1 is added, and nothing is zero-padded:
                        // picking 5 March 2000 writes "2000/3/5".
                        editBirth.setText(year+"/"+(monthOfYear + 1)+"/"+dayOfMonth);
                    }

                }, mYear, mMonth, mDay);
                datePickerDialog.show();
        }
        else if (id == R.id.tvService) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("IMGURL", "https://portal.example/public/service.html");
                bundle.putString("Title", "服務條款/免責聲明" );

                intent.putExtras(bundle);
                intent.setClass(UserInfoSetActivity.this, WebviewActivity.class);
                startActivity(intent);
        }
        else if (id == R.id.tvService2) {
                Intent intent2 = new Intent();
                Bundle bundle2 = new Bundle();
                bundle2.putSerializable("IMGURL", "https://portal.example/public/privacy.html");
                // This title must match WebviewActivity's text exactly, since that screen picks
                // its links from it.
                bundle2.putString("Title", "隱私權同意書" );

                intent2.putExtras(bundle2);
                intent2.setClass(UserInfoSetActivity.this, WebviewActivity.class);
                // Opened for a result with request code 1; with this title WebviewActivity shows
                // its tvOK and tvOK2 links and finishes with a "tag" extra of "B" or "A".
                startActivityForResult(intent2, 1);
        }

    }

    @Override
    protected void onDataRecovery(Message msg) {

        // Dismissed first so the dialog closes for every reply, failures included.
        dismissProgressDlg();

        // A profile update whose reply has code "0" opens HomeActivity and closes this screen.
        if(msg.what == ManagerDefine.FG_MSG_USERPROFILE_A4) {
            String strRet = "";
            try {
                // If msg.obj is not JSON or has no code, strRet stays empty and the check below
                // treats the reply as an error.
                strRet = new JSONObject((String)msg.obj).getString("code");
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(msg.arg1 != APIClient.RCODE_SUCCESS || !strRet.equals("0")) {
                Toast.makeText(this, msg.arg1 != APIClient.RCODE_SUCCESS ? "Error" : "error code:" + strRet, Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent();
            intent.setClass(UserInfoSetActivity.this, HomeActivity.class);
            startActivity(intent);
            finish();
        }
        else if(msg.what == ManagerDefine.FG_MSG_PROFILE_A5) {

            if(msg.arg1 == APIClient.RCODE_SUCCESS) {

                String strJson = (String)msg.obj;
                try {
                    JSONObject jsonObj = new JSONObject(strJson);

                    String strRet = jsonObj.getString("code");
                    // The value is unused, but getString throws when "msg" is missing, which skips
                    // the whole form fill through the catch below.
                    jsonObj.getString("msg");

                    if(strRet.equals("0")) {

                        // Each getString below throws on a missing field, so fields set before it
                        // stay filled while later ones and the saved settings are left untouched.
                        JSONObject jsonData = jsonObj.getJSONObject("data");
                        String isbind = jsonData.getString("isbind");
                        String name = jsonData.getString("name");
                        editName.setText(name);
                        String birth = jsonData.getString("birth");
                        editBirth.setText(birth);
                        String sex = jsonData.getString("sex");
                        // Any sex value other than "M" checks rbWomen.
                        if(sex.equals("M")) {
                            rbMan.setChecked(true);
                            rbWomen.setChecked(false);
                        }
                        else {
                            rbMan.setChecked(false);
                            rbWomen.setChecked(true);
                        }

                        // Reset to the hint text first, so an ID is shown only when isbind is "1".
                        tvidshow.setText(getString(R.string.login_phone_hint19));
                        String idno = jsonData.getString("idno");
                        if(isbind.equals("1")) {
                            // Masks the ID number by keeping its first 3 characters, putting five
                            // asterisks in place of indexes 3 to 7, and keeping everything from
                            // index 8 on. For example, "A123456789" becomes "A12*****89"; a shorter
                            // (non-Taiwan) ID keeps only its first 3.
                            String strID = idno.substring(0,3)+"*****"+idno.substring(Math.min(8, idno.length()));
                            tvidshow.setText(strID);
                        }

                        String email = jsonData.getString("email");
                        editEmail.setText(email);

                        // Stored only when the code was "0" and every field above parsed.
                        SetShareSetting("LN", name);
                        SetShareSetting("Login_sex", sex);
                        SetShareSetting("LB", birth);
                    }
                    else {
                        Toast.makeText(this, "error code:" + strRet, Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else {
                Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
            }
        }


    }


}
