/*
 * Drives sign-in by SMS code through Firebase phone authentication, followed by the app's own A1
 * login request. The send button starts verification for the typed number in +886 form. onCodeSent
 * keeps the verification ID and resend token, which the login button later pairs with the typed
 * code. Instant or auto-retrieved verification hands over a credential directly instead. Both
 * paths meet in signInWithPhoneAuthCredential, which signs in, fetches a fresh ID token and sends
 * A1. onDataRecovery reads the A1 reply, stores profile fields and picks the next screen, while a
 * sixty-step countdown in changeView locks the send button and the Back key.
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
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.iid.FirebaseInstanceId;
import com.fenberel.examine.R;
import com.fenberel.examine.common.APIClient;
import com.fenberel.examine.common.ManagerDefine;
import com.fenberel.examine.common.Util;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class LoginPhoneActivity extends BaseActivity {
    private static final String TAG = "PhoneAuthActivity";
    public Button btnsen = null;
    public Button btnLogin;

    private FirebaseAuth mAuth;
    public EditText editID = null;
    public EditText editPWD = null;

    public TextView tvNote = null;

    /**
     * Read from the "Type" extra in onCreate. "1" only changes the subtitle. "0" makes
     * onDataRecovery store profile data and route by it, and any other value goes straight to
     * HomeActivity after a successful login.
     */
    public String m_strType = "0";

    private boolean mVerificationInProgress = false;

    /**
     * Stays empty until onCodeSent fills it, and the login button refuses to build a credential
     * while it is empty, so the SMS must be requested before a typed code can be used.
     */
    public String mVerificationId = "";
    /**
     * Filled by onCodeSent and handed to resendVerificationCode on every send after the first.
     */
    private PhoneAuthProvider.ForceResendingToken mResendToken;

    private PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks;

    /**
     * Firebase ID token fetched with forced refresh after sign-in; it is sent in the A1 request.
     */
    public String m_strLoginToken = "";

    /**
     * Counts sends whose number passed Util.isMobile; any value above zero makes
     * startPhoneNumberVerification take the resend path.
     */
    public int m_iSendCount = 0;

    /**
     * Seconds left before the send button works again; while it is above zero, Back shows a
     * warning dialog instead of closing the screen.
     */
    public int m_iClickCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_id_verify);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        Bundle extras = getIntent().getExtras();
        // The caller must supply a "Type" extra, since m_strType.equals below and in
        // onDataRecovery needs a non-null value.
        m_strType = extras.getString("Type");

        TextView tvSubTitle = (TextView) findViewById(R.id.tvSubTitle);

        if (m_strType.equals("1")) {
            tvSubTitle.setText("忘記密碼重新設定");
        }

        btnLogin = (Button) findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(this);

        btnsen = (Button) findViewById(R.id.btnsen);
        btnsen.setOnClickListener(this);

        editID = (EditText) findViewById(R.id.editID);
        editPWD = (EditText) findViewById(R.id.editPWD);

        tvNote = (TextView) findViewById(R.id.tvNote);
        tvNote.setOnClickListener(this);
        tvNote.setVisibility(View.INVISIBLE);

        mAuth = FirebaseAuth.getInstance();

        // One callback object serves both first sends and resends, so every outcome reports
        // through these three methods.
        mCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

            @Override
            public void onVerificationCompleted(PhoneAuthCredential credential) {
                // This callback will be invoked in two situations:
                // 1 - Instant verification. In some cases the phone number can be instantly
                //     verified without needing to send or enter a verification code.
                // 2 - Auto-retrieval. On some devices Google Play services can automatically
                //     detect the incoming verification SMS and perform verification without
                //     user action.
                Log.i("H2UExamine", "onVerificationCompleted:" + credential);
                mVerificationInProgress = false;
                Toast.makeText(LoginPhoneActivity.this, "手機驗證成功!", Toast.LENGTH_SHORT).show();

                // An auto-verified credential takes the same sign-in path as a typed code, so the
                // login button need not be pressed in that case.
                signInWithPhoneAuthCredential(credential);
            }

            @Override
            public void onVerificationFailed(FirebaseException e) {
                Log.w("H2U", "onVerificationFailed-" + e.toString());
                // This callback is invoked in an invalid request for verification is made,
                // for instance if the the phone number format is not valid.
                mVerificationInProgress = false;

                // Only a quota error gets an extra Snackbar; every failure, invalid requests
                // included, still ends with the generic failure toast below.
                if (e instanceof FirebaseAuthInvalidCredentialsException) {
                    // Invalid request
                } else if (e instanceof FirebaseTooManyRequestsException) {
                    // The SMS quota for the project has been exceeded
                    Snackbar.make(LoginPhoneActivity.this.findViewById(android.R.id.content), "Quota exceeded.",
                            Snackbar.LENGTH_SHORT).show();
                }

                // Show a message
                Toast.makeText(LoginPhoneActivity.this, "驗證失敗!", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onCodeSent(String verificationId,
                                   PhoneAuthProvider.ForceResendingToken token) {
                // The SMS verification code has been sent to the provided phone number, we
                // now need to ask the user to enter the code and then construct a credential
                // by combining the code with a verification ID.

                // Save verification ID and resending token so we can use them later
                mVerificationId = verificationId;
                mResendToken = token;
            }
        };
    }


    @Override
    public void onStart() {
        super.onStart();
        FirebaseUser currentUser = null;

        if (mAuth != null) {
            currentUser = mAuth.getCurrentUser();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnLogin: //登入

                String strVerifyCode = editPWD.getText().toString();

                // The checks run in order, so an empty code is reported before a missing
                // verification ID and only one message shows per tap.
                if (strVerifyCode.length() > 0) {
                    if (mVerificationId.length() > 0) {
                        // getCredential pairs the ID from onCodeSent with the typed code; a wrong
                        // code only surfaces later, as FirebaseAuthInvalidCredentialsException in
                        // the sign-in listener.
                        signInWithPhoneAuthCredential(PhoneAuthProvider.getCredential(mVerificationId, strVerifyCode));
                        Toast.makeText(this, "Loading...", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(this, "請先手機簡訊認證...", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, "請填入驗證碼...", Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.btnsen: //發送登入簡訊
                String strMd5 = md5("abcd");
                Log.i("md5", strMd5);
                SetAppLoginEventLog();

                String strPhoneNum = editID.getText().toString();

                // Util.isMobile decides validity. A passing number such as 0912345678 loses its
                // first character through substring(1) and is sent as +886912345678.
                if (Util.isMobile(strPhoneNum)) {
                    startPhoneNumberVerification("+886" + strPhoneNum.substring(1));
                } else {
                    Toast.makeText(this, "請填寫正確手機號碼(十碼)", Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.tvNote:

                // Signs out of Firebase only; no stored setting or server session is touched here.
                mAuth.signOut();

                Toast.makeText(this, "登出", Toast.LENGTH_LONG).show();
                break;

            default:
                break;
        }
    }

    /**
     * Both branches start the same sixty-second lockout; they differ only in whether Firebase
     * receives the resend token.
     */
    private void startPhoneNumberVerification(String phoneNumber) {
        if (m_iSendCount > 0) {

            // In this branch the count rises before the call and in the other after it; either way
            // each send adds exactly one.
            m_iSendCount++;
            resendVerificationCode(phoneNumber, mResendToken);
            m_iClickCount = 60;
            // Only the first tick is posted here, one second out; changeView posts each later tick
            // itself.
            m_handler.sendEmptyMessageDelayed(1234, 1000);
            btnsen.setText("請稍後..." + m_iClickCount);
            btnsen.setClickable(false);
        } else {
            // The 60-second timeout is the Firebase auto-retrieval window and equals the button
            // countdown started below.
            PhoneAuthProvider.getInstance().verifyPhoneNumber(
                    phoneNumber,        // Phone number to verify
                    60,                 // Timeout duration
                    TimeUnit.SECONDS,   // Unit of timeout
                    this,               // Activity (for callback binding)
                    mCallbacks);        // OnVerificationStateChangedCallbacks

            mVerificationInProgress = true;

            m_iSendCount++;

            m_iClickCount = 60;
            m_handler.sendEmptyMessageDelayed(1234, 1000);
            btnsen.setText("請稍後..." + m_iClickCount);
            btnsen.setClickable(false);
        }

        Toast.makeText(this, "請稍後,發送簡訊驗證碼中...", Toast.LENGTH_LONG).show();
    }

    /**
     * Each call takes one off the count and posts the next tick, e.g. 60 becomes 59. The call that
     * goes from 1 to 0 still posts one more tick and re-enables the button. The following call at
     * 0 repeats the reset and posts nothing, which ends the loop.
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

    /**
     * Back is consumed in both branches by returning true; other keys fall through to the base
     * class.
     */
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

    /**
     * Rejects only an empty field and marks the input with an error.
     */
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

        // Runs first, so any A1 reply, success or failure, closes the Loading dialog opened after
        // the request.
        dismissProgressDlg();

        if (msg.what == ManagerDefine.FG_MSG_LOGIN_A1) {
            // arg1 carries the request outcome; only RCODE_SUCCESS leads to parsing msg.obj as the
            // JSON body.
            if (msg.arg1 == APIClient.RCODE_SUCCESS) {

                String strReturn = (String) msg.obj;

                try {

                    // A malformed body, or a missing "code", "msg" or "data" key, ends in the
                    // catch. The user then stays on this screen with the failed-login toast.
                    JSONObject json = new JSONObject(strReturn);

                    String strStatusCode = json.getString("code");
                    String strMessage = json.getString("msg");

                    // Any code other than "0" shows the server's msg text and keeps the user on
                    // this screen.
                    if (strStatusCode.equals("0")) {

                        APIClient.getInstance().setPersistentCookieStore(this);

                        Intent intent_Page = new Intent();

                        if (m_strType.equals("0")) {
                            // Saves the typed phone number under "pp", read from the field at
                            // reply time.
                            SetShareSetting("pp", editID.getText().toString());

                            String strIsBind = "0";
                            String strIsNew = "0";

                            // For type "0" a missing "data" object throws into the catch; inside
                            // it every field is optional and the defaults stay "0".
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

                            // isnew other than "0" goes to IDCheckVerifyActivity. isnew "0" with
                            // isbind "0" also goes there. isnew "0" with any other isbind opens
                            // HomeActivity and stores isbind as "LI"; for example, isbind "1"
                            // gives LI = "1".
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
                        // finish removes this screen from the back stack, so Back from the next
                        // screen does not return to the SMS step.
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
    }

    /**
     * Makes the same request as the first send but adds the token saved by onCodeSent, which asks
     * Firebase to send a new SMS for this number.
     */
    private void resendVerificationCode(String phoneNumber,
                                        PhoneAuthProvider.ForceResendingToken token) {
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                phoneNumber,        // Phone number to verify
                60,                 // Timeout duration
                TimeUnit.SECONDS,   // Unit of timeout
                this,               // Activity (for callback binding)
                mCallbacks,         // OnVerificationStateChangedCallbacks
                token);             // ForceResendingToken from callbacks
    }

    /**
     * Signs in to Firebase, then forces a fresh ID token with getIdToken(true) and sends A1. A
     * failed token fetch shows the sign-in failure toast, and no progress dialog is open then.
     */
    private void signInWithPhoneAuthCredential(PhoneAuthCredential credential) {
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, fetch an ID token for the signed-in user
                            FirebaseUser user = task.getResult().getUser();

                            // A null user ends the flow quietly: no toast, no A1 request and no
                            // dialog.
                            if (user != null) {

                                user.getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                                    @Override
                                    public void onComplete(Task<GetTokenResult> getTokenResultTask) {
                                        if (getTokenResultTask.isSuccessful()) {
                                            m_strLoginToken = getTokenResultTask.getResult().getToken();

                                            // The Firebase UID is sent to A1 as the FID.
                                            String strFID = mAuth.getCurrentUser().getUid();

                                            String strPhoneNum = editID.getText().toString();


                                            // The field is read again here, so A1 receives
                                            // whatever number is in the box now, not necessarily
                                            // the one verified. Only a value of exactly 10
                                            // characters is sent.
                                            if (strPhoneNum.length() == 10) {

                                                // The Firebase instance ID token goes to A1 together
                                                // with the login.
                                                String strRefreshedToken = FirebaseInstanceId.getInstance().getToken();

                                                APIClient.getInstance().getLoginA1(m_handler.obtainMessage(ManagerDefine.FG_MSG_LOGIN_A1),
                                                        strFID, m_strLoginToken, strPhoneNum, strRefreshedToken);
                                                // Opened after the request is queued; onDataRecovery
                                                // dismisses it when the reply arrives.
                                                showProgressDlg("Loading...");

                                                Log.i("H2UExamine", "A1-" + "FID:" + strFID + " ,strPhoneNum=" + strPhoneNum);
                                            } else {
                                                Toast.makeText(LoginPhoneActivity.this, "請填寫正確手機號碼(十碼)", Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(LoginPhoneActivity.this, "登入失敗", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });

                            }


                        } else {
                            // Sign in failed, display a message
                            Log.w(TAG, "signInWithCredential:failure" + task.getException().toString(), task.getException());
                            // An invalid credential at this point means the typed code did not
                            // match the SMS.
                            if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                                // The verification code entered was invalid
                                Toast.makeText(LoginPhoneActivity.this, "驗證碼錯誤", Toast.LENGTH_SHORT).show();

                            } else {
                                Toast.makeText(LoginPhoneActivity.this, "登入失敗", Toast.LENGTH_SHORT).show();
                                Log.i("H2UExamine", "登入失敗 - signInWithPhoneAuthCredential");
                            }
                        }
                    }
                });
    }

}
