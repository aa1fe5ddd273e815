/*
 * Signs in by an SMS code that the app's own server sends and checks, without Firebase Auth. The
 * send button calls A24 with the typed number and starts a 90-second countdown. On success, A24
 * stores the returned account code as "aCode". The login button then sends that aCode, the
 * instance ID token and the typed code as A23. Both replies arrive in onDataRecovery, which for
 * A23 saves profile fields and routes to the next screen. In the h2u build, onCreate first opens a
 * privacy consent page until it has been accepted once.
 */
package com.fenberel.examine.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.fenberel.examine.R;
import com.fenberel.examine.common.APIClient;
import com.fenberel.examine.common.ManagerDefine;
import com.fenberel.examine.common.Util;

import org.json.JSONObject;

// 登入頁 - 簡訊驗證
public class LoginPhone_V2Activity extends BaseActivity {
    private static final String TAG = "LoginPhone_V2Activity";
    public Button btnsen = null;
    public Button btnLogin;

    public EditText editID = null;
    public EditText editPWD = null;

    public TextView tvNote = null;

    /**
     * Read from the "Type" extra; "0" makes the A23 reply store profile data and route by it, and
     * other values go straight to HomeActivity.
     */
    public String m_strType = "0";

    public String m_strLoginToken = "";

    /**
     * Counts sends whose number passed Util.isMobile; both branches of
     * startPhoneNumberVerification add one per send.
     */
    public int m_iSendCount = 0;

    /**
     * Seconds left before the send button works again; while it is above zero, Back shows a
     * warning dialog instead of closing.
     */
    public int m_iClickCount = 0;

    /**
     * Countdown length for each send, 90 one-second ticks.
     */
    public int m_iWaitTime = 90;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_id_verify);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        Bundle extras = getIntent().getExtras();
        // The caller must supply a "Type" extra, since the equals call below needs a non-null
        // value.
        m_strType = extras.getString("Type");

        TextView tvSubTitle = (TextView) findViewById(R.id.tvSubTitle);

        if (m_strType.equals("1")) {
            tvSubTitle.setText("忘記密碼重新設定");
        }

        // Only the "sshc" and "xinyi" builds show a logo in imageView7; other builds keep the
        // visibility set by the layout.
        if(ManagerDefine.HEALTHY_VERSION.equals("sshc")) {
            ImageView icon = (ImageView) findViewById(R.id.imageView7);
            icon.setVisibility(View.VISIBLE);
            icon.setImageResource(R.drawable.logo_sshc);
        } else if(ManagerDefine.HEALTHY_VERSION.equals("xinyi")) {
            ImageView icon = (ImageView) findViewById(R.id.imageView7);
            icon.setVisibility(View.VISIBLE);
            icon.setImageResource(R.drawable.logo_101);
        }

        btnLogin = (Button) findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(this);

        btnsen = (Button) findViewById(R.id.btnsen);
        btnsen.setOnClickListener(this);
        btnsen.setText(getString(R.string.login_phone_hint2));

        editID = (EditText) findViewById(R.id.editID);
        editPWD = (EditText) findViewById(R.id.editPWD);

        tvNote = (TextView) findViewById(R.id.tvNote);
        tvNote.setOnClickListener(this);
        tvNote.setVisibility(View.INVISIBLE);

        // 隱私權 聲明
        String strPRA = getShareSetting("PRA");
        // Consent is requested only while "PRA" is not "1", and the equals call needs
        // getShareSetting to return a non-null value.
        if (ManagerDefine.HEALTHY_VERSION.equals("h2u") && !strPRA.equals("1")) { // 僅 h2u 版本顯示
            Intent intent = new Intent();
            Bundle extraParam = new Bundle();
            extraParam.putSerializable("IMGURL", "https://privacy.example/public/privacy.html");
            extraParam.putString("Title", "隱私權同意書");
            intent.putExtras(extraParam);
            intent.setClass(this, WebviewActivity.class);
            // Request code 1 ties the consent result to onActivityResult.
            startActivityForResult(intent, 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A "tag" of "B" records consent, so the page is not opened again; any other tag closes
        // the login screen. With no extras nothing happens and the user stays here.
        if (requestCode == 1) {
            Bundle extra = intent.getExtras();
            if(null != extra) {
                String strTag = extra.getString("tag");
                if (strTag.equals("B")) {
                    SetShareSetting("PRA", "1");
                }else{
                    finish();
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnLogin: //登入
                String strVerifyCode = editPWD.getText().toString();
                // No local check that an SMS was requested first; whatever aCode holds, possibly
                // empty after a failed A24, is sent and the server decides.
                if (strVerifyCode.length() > 0) {

                    String strRefreshedToken  = FirebaseInstanceId.getInstance().getToken();
                    APIClient.getInstance().getLoginV2_A23(m_handler.obtainMessage(ManagerDefine.FG_MSG_LOGIN_V2_A23),
                            getShareSetting("aCode"), strRefreshedToken, strVerifyCode);
                    showProgressDlg("Loading...");
                } else {
                    Toast.makeText(this, "請填入驗證碼...", Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.btnsen: //發送登入簡訊
                String strMd5 = md5("abcd");
                Log.i("md5", strMd5);
                SetAppLoginEventLog();
                String strPhoneNum = editID.getText().toString();
                if (Util.isMobile(strPhoneNum)) {
                    // The number is sent as typed, with no country prefix added.
                    startPhoneNumberVerification(strPhoneNum);
                } else {
                    Toast.makeText(this, "請填寫正確手機號碼(十碼)", Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Both branches send the same A24 request and start the same lockout; they differ only in when
     * the count is raised.
     */
    private void startPhoneNumberVerification(String phoneNumber) {
        if (m_iSendCount > 0) {
            m_iSendCount++;

            APIClient.getInstance().getVerifyCodeA24(m_handler.obtainMessage(ManagerDefine.FG_MSG_GETVERIFYCODE_A24), phoneNumber);
            showProgressDlg("Loading...");

            // Each send restarts the lockout at m_iWaitTime, so a resend during the wait cannot
            // happen because the button is disabled until the count reaches 0.
            m_iClickCount = m_iWaitTime;
            m_handler.sendEmptyMessageDelayed(1234, 1000);
            btnsen.setText("請稍後..." + m_iClickCount);
            btnsen.setClickable(false);
        } else {
            APIClient.getInstance().getVerifyCodeA24(m_handler.obtainMessage(ManagerDefine.FG_MSG_GETVERIFYCODE_A24), phoneNumber);
            showProgressDlg("Loading...");

            m_iSendCount++;

            m_iClickCount = m_iWaitTime;
            m_handler.sendEmptyMessageDelayed(1234, 1000);
            btnsen.setText("請稍後..." + m_iClickCount);
            btnsen.setClickable(false);
        }
        Toast.makeText(this, "請稍後,發送簡訊驗證碼中...", Toast.LENGTH_LONG).show();
    }

    /**
     * Each call takes one off the count and posts the next tick; from 90 it takes 90 ticks to
     * reach 0. Then the button shows the resend prompt and becomes clickable again, and a call at
     * 0 posts nothing more.
     */
    @Override
    protected void changeView() {

        if (m_iClickCount > 0) {
            m_iClickCount--;
            m_handler.sendEmptyMessageDelayed(1234, 1000);

            btnsen.setText("請稍後..." + m_iClickCount);
        }

        if (m_iClickCount == 0) {
            btnsen.setText("未收到簡訊,重新發送.");
            btnsen.setClickable(true);

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // 攔截BACK鍵
            case KeyEvent.KEYCODE_BACK:
                if (m_iClickCount > 0) {
                    this.newAlertDialog("", "等候驗證中,請勿離開!").show();
                } else {
                    finish();
                }
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    private boolean validatePhoneNumber() {
        String phoneNumber = editID.getText().toString();
        if (TextUtils.isEmpty(phoneNumber)) {
            editID.setError("Invalid phone number.");
            return false;
        }
        return true;
    }

    @Override
    protected void onDataRecovery(Message msg) {
        // Closes the Loading dialog for either reply before branching on the message type.
        dismissProgressDlg();
        if (msg.what == ManagerDefine.FG_MSG_LOGIN_V2_A23) {
            if (msg.arg1 == APIClient.RCODE_SUCCESS) {
                String strReturn = (String) msg.obj;
                try {
                    JSONObject json = new JSONObject(strReturn);
                    String strStatusCode = json.getString("code");
                    String strMessage = json.getString("msg");

                    // Any code other than "0" shows the server's msg text and keeps the user here.
                    if (strStatusCode.equals("0")) {

                        APIClient.getInstance().setPersistentCookieStore(this);

                        Intent intent_Page = new Intent();

                        if (m_strType.equals("0")) {
                            SetShareSetting("pp", editID.getText().toString());

                            String strIsBind = "0";
                            String strIsNew = "0";

                            // A missing "data" object throws into the catch; each field inside it
                            // is optional and the defaults stay "0".
                            JSONObject jsonData = json.getJSONObject("data");
                            if (jsonData.has("isbind")) {
                                strIsBind = jsonData.getString("isbind");
                            }
                            if (jsonData.has("idno")) {
                                SetShareSetting("LPP", jsonData.getString("idno"));
                            }

                            if (jsonData.has("name")) {
                                SetShareSetting("LN", jsonData.getString("name"));
                            }
                            if (jsonData.has("birth")) {
                                SetShareSetting("LB", jsonData.getString("birth"));
                            }

                            if (jsonData.has("isnew")) {
                                strIsNew = jsonData.getString("isnew");

                            }

                            // isnew other than "0", or isnew "0" with isbind "0", opens
                            // IDCheckVerifyActivity. isnew "0" with another isbind, such as "1",
                            // opens HomeActivity and stores it as "LI".
                            if (strIsNew.equals("0")) {
                                if (strIsBind.equals("0")) {
                                    Bundle extras = new Bundle();
                                    extras.putString("Type", "0");
                                    intent_Page.putExtras(extras);
                                    intent_Page.setClass(this, IDCheckVerifyActivity.class); //未註冊本人資料
                                } else {
                                    intent_Page.setClass(this, HomeActivity.class);
                                    SetShareSetting("LI", strIsBind);
                                }

                            } else {
                                Bundle extras = new Bundle();
                                extras.putString("Type", "0");
                                intent_Page.putExtras(extras);
                                intent_Page.setClass(this, IDCheckVerifyActivity.class); //首次登入檢查

                            }

                        } else {
                            intent_Page.setClass(this, HomeActivity.class);
                        }
                        startActivity(intent_Page);
                        // finish removes this screen, so Back from the next screen does not return
                        // here.
                        finish();

                    } else {
                        Toast.makeText(this, strMessage, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(this, "登入失敗!", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, "登入失敗!", Toast.LENGTH_SHORT).show();
                Log.i("H2UExamine", "登入失敗 - A1");
            }
        }
        else if(msg.what == ManagerDefine.FG_MSG_GETVERIFYCODE_A24) {
            if(msg.arg1 == APIClient.RCODE_SUCCESS) {
                String strReturn = (String) msg.obj;

                try {
                    JSONObject json = new JSONObject(strReturn);

                    String strStatusCode = json.getString("code");
                    String strMessage = json.getString("msg");

                    if(strStatusCode.equals("0")) {
                        APIClient.getInstance().setPersistentCookieStore(this);
                        Intent intent_Page = new Intent();
                        // Every type stores the account code that A23 sends back with the SMS code.
                        JSONObject jsonData = json.getJSONObject("data");
                        // A reply without accountcode clears aCode to empty, so a code from an
                        // earlier send is not sent with A23.
                        if (jsonData.has("accountcode"))
                            SetShareSetting("aCode", jsonData.getString("accountcode"));
                        else
                            SetShareSetting("aCode", "");
                    } else {
                        // A non-zero code or a parse failure leaves the countdown running, so the
                        // button stays locked until it ends.
                        Toast.makeText(this, strMessage, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(this, "取得簡訊失敗,請檢查手機網路設定...", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, "取得簡訊失敗,請檢查手機網路設定...", Toast.LENGTH_SHORT).show();
                Log.i("H2UExamine", "取得簡訊碼失敗! - A24");
                // On a failed request the countdown drops to 0 and changeView runs at once. With
                // the count at 0 it skips the decrement and only restores the resend text and
                // re-enables the button.
                m_iClickCount = 0;
                changeView();
            }
        }
    }
}
