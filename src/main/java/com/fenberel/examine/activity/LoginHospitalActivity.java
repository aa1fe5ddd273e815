/*
 * Runs a login screen with two paths. In the account path, onClick posts the ID, password,
 * messaging token and an MD5 checksum through APIClient, and onDataRecovery parses the JSON reply,
 * saves profile fields to shared settings and picks the next activity. In the phone path,
 * startPhoneNumberVerification asks Firebase for an SMS code, the callbacks sign in with the
 * credential, and a fresh ID token is then posted as a second login request. The countdown field
 * m_iClickCount is set when a code is requested, lowered by changeView once per second and checked
 * by onKeyDown to block leaving. The "Type" extra, read once in onCreate, decides the subtitle and
 * where a successful login leads.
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

public class LoginHospitalActivity extends BaseActivity {


    private static final String TAG = "PhoneAuthActivity";
    public Button btnLogin;
    private FirebaseAuth mAuth;
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks;
    /**
     * Stays null until onCodeSent stores one, and is passed on every request after the first.
     */
    private PhoneAuthProvider.ForceResendingToken mResendToken;
    public Button btnsen=null;
    public EditText editID = null;
    public EditText editPWD = null;
    public TextView tvNote = null;

    /**
     * Set from the "Type" extra in onCreate; only the "0" branch in onDataRecovery stores profile
     * data and checks the binding flags.
     */
    public String m_strType= "0";   //  0 登入  1 密碼重設

    /**
     * Set true when a first verification request starts, and cleared by both the completed and the
     * failed callback.
     */
    private boolean mVerificationInProgress = false;
    public String mVerificationId = "";
    public String m_strLoginToken = "";
    /**
     * Counts SMS requests; once it is above zero, further requests take the resend path with the
     * saved token.
     */
    public int m_iSendCount = 0;
    /**
     * Seconds left on the resend countdown, set to 60 per request; while above zero, back presses
     * are blocked.
     */
    public int m_iClickCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_hospital_login);

        if (getSupportActionBar()!= null)
            getSupportActionBar().hide();
        Bundle bundle = getIntent().getExtras();
        // The "Type" extra is read here and compared below with equals.
        m_strType = bundle.getString("Type");

        TextView tv = (TextView) findViewById(R.id.tvSubTitle);
        if (m_strType.equals("1"))
            tv.setText("忘記密碼重新設定");

        // Buttons
        btnLogin= (Button) findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(this);

        editID = (EditText) findViewById(R.id.editID);
        editPWD = (EditText) findViewById(R.id.editPWD);

        // Refills the ID field with the account saved by the last login press.
        String strAccount = getShareSetting("Hos_public_id");

        editID.setText(strAccount);


        tvNote = (TextView) findViewById(R.id.tvNote);
        tvNote.setOnClickListener(this);

        // The sign-out link stays hidden, though its click handler is still registered.
        tvNote.setVisibility(View.INVISIBLE);

        mAuth = FirebaseAuth.getInstance();



        // One callback object is shared by the first send and by every resend, so the verification
        // ID and resend token they store always come from the latest request.
        mCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

            @Override
            public void onVerificationCompleted(PhoneAuthCredential credential) {
                // This callback will be invoked in two situations:
                // 1 - Instant verification. In some cases the phone number can be instantly
                //     verified without needing to send or enter a verification code.
                // 2 - Auto-retrieval. On some devices Google Play services can automatically
                //     detect the incoming verification SMS and perform verification without
                //     user action.

                mVerificationInProgress = false;

                // Reached without the user typing a code: the credential goes straight into
                // sign-in.
                Toast.makeText(LoginHospitalActivity.this, "手機驗證成功!", Toast.LENGTH_SHORT).show();

                // Attempt sign in with the phone credential
                signInWithPhoneAuthCredential(credential);
            }

            @Override
            public void onVerificationFailed(FirebaseException e) {
                // This callback is invoked in an invalid request for verification is made,
                // for instance if the the phone number format is not valid.
                mVerificationInProgress = false;

                // Only the quota case adds a snackbar; every failure type ends with the same long
                // toast below.
                if (e instanceof FirebaseAuthInvalidCredentialsException) {
                    // Invalid request
                } else if (e instanceof FirebaseTooManyRequestsException) {
                    // The SMS quota for the project has been exceeded
                    Snackbar.make(findViewById(android.R.id.content), "Quota exceeded.",
                            Snackbar.LENGTH_SHORT).show();
                }


                Toast.makeText(LoginHospitalActivity.this, "驗證失敗!", Toast.LENGTH_LONG).show();

            }

            @Override
            public void onCodeSent(String verificationId,
                                   PhoneAuthProvider.ForceResendingToken token) {
                // The SMS verification code has been sent to the provided phone number.

                // Save verification ID and resending token so we can use them later
                mVerificationId = verificationId;
                // Saved so that resendVerificationCode can force a new SMS for the same number.
                mResendToken = token;
            }
        };

    }

    @Override
    public void onStart() {
        super.onStart();
        // Look up the currently signed-in user.
        FirebaseUser currentUser = null;
        if (mAuth !=null)
            currentUser = mAuth.getCurrentUser();
    }


    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (id == R.id.btnLogin) {
            String strAccount = editID.getText().toString();
            // The account is saved before the length check, so an empty field also overwrites the
            // stored value.
            SetShareSetting("Hos_public_id",strAccount);
            if(strAccount.length() >0 ) {
                String strPWD = editPWD.getText().toString();
                // The token is part of both the checksum and the request, so both use the same
                // value.
                String strToken = FirebaseInstanceId.getInstance().getToken();
                String strConstant = "YOUR_CHECKSUM_SALT";
                // The digest covers account, password, constant and token joined in that order; a
                // change to the order or the constant changes the checksum sent.
                String strCheckSum = md5(strAccount + strPWD + strConstant + strToken);
                if (strPWD.length() > 0) {
                    // The reply comes back as a message tagged FG_MSG_LOGIN_HOSPITAL_A19 and is
                    // handled in onDataRecovery, which also closes the progress dialog opened
                    // next.
                    APIClient.getInstance().getLoginHospitalA19(m_handler.obtainMessage(ManagerDefine.FG_MSG_LOGIN_HOSPITAL_A19), strPWD, strAccount, strToken, strCheckSum);
                    showProgressDlg("Loading...");
                } else {
                    Toast.makeText(this, "請填入身分證...", Toast.LENGTH_LONG).show();
                }


            }

        }
        else if (id == R.id.btnsen) {

            String m = md5("abcd");

            Log.i("md5",m);


            SetAppLoginEventLog();



            // The ID field doubles as the phone field here.
            String strPhone = editID.getText().toString();
            if (Util.isMobile(strPhone)) {
                // The leading digit is replaced by the country prefix, e.g. "0912345678" becomes
                // "+886912345678".
                startPhoneNumberVerification("+886" + strPhone.substring(1));
            }
            else{
                Toast.makeText(this, "請填寫正確手機號碼(十碼)", Toast.LENGTH_LONG).show();

            }
        }
        else if (id == R.id.tvNote) {
            // Only the Firebase session ends; values in shared settings are kept.
            mAuth.signOut();
            Toast.makeText(this, "登出", Toast.LENGTH_LONG).show();



        }
    }

    private void startPhoneNumberVerification(String phoneNumber) {
        // The first request goes out without a token, and later ones resend with mResendToken.
        // Both branches start the same 60-second countdown: message 1234 is scheduled one second
        // ahead and the button is disabled.
        if (m_iSendCount  > 0) {
            m_iSendCount += 1;
            resendVerificationCode( phoneNumber,mResendToken);
            m_iClickCount = 60;
            m_handler.sendEmptyMessageDelayed(1234, 1000);
            btnsen.setText("請稍後..." + m_iClickCount);
            btnsen.setClickable(false);

        }
        else {
            // Firebase waits up to 60 seconds for auto-retrieval, with callbacks bound to this
            // activity's lifecycle.
            PhoneAuthProvider.getInstance().verifyPhoneNumber(
                    phoneNumber, 60, TimeUnit.SECONDS, this,
                    mCallbacks);

            mVerificationInProgress = true;
            m_iSendCount += 1;

            m_iClickCount = 60;
            m_handler.sendEmptyMessageDelayed(1234, 1000);
            btnsen.setText("請稍後..." + m_iClickCount);
            btnsen.setClickable(false);
        }
        Toast.makeText(this, "請稍後,發送簡訊驗證碼中...", Toast.LENGTH_LONG).show();
    }



    @Override
    protected void changeView() {
        // Each call lowers the count by one and schedules the next tick. From 1 it drops to 0, and
        // the block below sets the resend text and enables the button in the same call. The last
        // tick, sent at 0, skips this block and only repeats that reset, which ends the chain.
        if(m_iClickCount >0)
        {
            --m_iClickCount;
            m_handler.sendEmptyMessageDelayed(1234, 1000);
            btnsen.setText("請稍後..." + m_iClickCount);
        }
        if(m_iClickCount ==0)
        {
            btnsen.setText("未收到簡訊,重新發送.");
            btnsen.setClickable(true);

        }
    }

    private void resendVerificationCode(String phoneNumber,
                                        PhoneAuthProvider.ForceResendingToken token) {
        // Passing the saved token makes Firebase send a new SMS instead of reusing the pending
        // verification.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                phoneNumber,        // Phone number to verify
                60,                 // Timeout duration
                TimeUnit.SECONDS,   // Unit of timeout
                this,               // Activity (for callback binding)
                mCallbacks,         // OnVerificationStateChangedCallbacks
                token);             // ForceResendingToken from callbacks
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Returning true in both branches keeps the default back handling from running;
                // keys other than back go to the superclass.
                if(m_iClickCount >0)
                {
                    newAlertDialog("","等候驗證中,請勿離開!").show();
                }
                else
                {
                    finish();
                }

                return true;

        }
        return super.onKeyDown(keyCode, event);
    }

    private void signInWithPhoneAuthCredential(PhoneAuthCredential credential) {
        // Success leads to a forced refresh of the ID token and then the second login request; a
        // failed sign-in only shows a toast.
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {

                            FirebaseUser user = task.getResult().getUser();

                            if (user != null) {

                                // Passing true asks Firebase for a new token rather than a cached
                                // one.
                                user.getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                                    public void onComplete(Task<GetTokenResult> task) {
                                        if (task.isSuccessful()) {
                                            m_strLoginToken = task.getResult().getToken();
                                            String strUid = mAuth.getCurrentUser().getUid();
                                            String strPhoneNumber = editID.getText().toString();
                                            // The request is sent only when the field holds
                                            // exactly ten characters; the length check is the only
                                            // one made here.
                                            if (strPhoneNumber.length() ==10) {
                                                String strToken = FirebaseInstanceId.getInstance().getToken();
                                                // Its reply is tagged FG_MSG_LOGIN_A1, which the
                                                // shown onDataRecovery does not handle.
                                                APIClient.getInstance().getLoginA1(m_handler.obtainMessage(ManagerDefine.FG_MSG_LOGIN_A1), strUid, m_strLoginToken, strPhoneNumber, strToken);
                                                showProgressDlg("Loading...");
                                            }
                                            else{
                                                Toast.makeText(LoginHospitalActivity.this , "請填寫正確手機號碼(十碼)", Toast.LENGTH_LONG).show();
                                            }

                                        } else {
                                            Toast.makeText(LoginHospitalActivity.this , "登入失敗", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });

                            }

                        } else {
                            // Sign in failed, display a message
                            if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                                // The verification code entered was invalid
                            }
                            Toast.makeText(LoginHospitalActivity.this , "登入失敗", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Checks only for emptiness, setting an error on the field when it is empty.
     */
    private boolean validatePhoneNumber() {

        if (TextUtils.isEmpty( editID.getText().toString())) {
            editID.setError("Invalid phone number.");
            return false;
        }

        return true;
    }

    @Override
    protected void onDataRecovery(Message msg)
    {
        // Runs for every message, before the type check, so any reply closes the dialog.
        dismissProgressDlg();

        if(msg.what == ManagerDefine.FG_MSG_LOGIN_HOSPITAL_A19) {
            if (msg.arg1 == APIClient.RCODE_SUCCESS) {

                String strResult = (String) msg.obj;
                try {
                    JSONObject jObject = new JSONObject(strResult);

                    Log.i("A19",strResult);

                    // getString throws when a key is missing, and the catch below then shows the
                    // generic failure toast.
                    String strCode = jObject.getString("code");
                    String strMsg = jObject.getString("msg");

                    if (strCode.equals("0")) {
                        // Cookies are stored before any navigation, whichever screen comes next.
                        APIClient.getInstance().setPersistentCookieStore(this);

                        Intent intent = new Intent();

                        // In login mode, a missing "isnew" or "isbind" counts as "0". isnew "0"
                        // with isbind "0" opens IDCheckVerifyActivity with Type "0", and isnew "0"
                        // with any other isbind opens HomeActivity and stores the flag. Any other
                        // isnew opens IDCheckVerifyActivity. Reset mode always opens HomeActivity.
                        if ( m_strType.equals("0")) {
                            //Save User Data
                            SetShareSetting("pp",editID.getText().toString());

                           // A reply without a "data" object throws here, so login mode then fails
                           // through the catch.
                           JSONObject jData = jObject.getJSONObject("data");

                            String strIsBind ="0";
                            if (jData.has("isbind"))
                                strIsBind = jData.getString("isbind");

                            // Each profile field is saved only when present, so older values stay
                            // when a key is absent.
                            if (jData.has("idno"))
                                SetShareSetting("LPP",jData.getString("idno"));

                            if (jData.has("name"))
                                SetShareSetting("LN",jData.getString("name"));

                            if (jData.has("birth"))
                                SetShareSetting("LB",jData.getString("birth"));

                            String strIsNew ="0";
                            if (jData.has("isnew"))
                                strIsNew = jData.getString("isnew");

                            if (strIsNew.equals("0"))
                            {
                               //有資料
                               if (strIsBind.equals("0")) { // 尚未綁定
                                   Bundle bundle = new Bundle();
                                   bundle.putString("Type", "0");
                                   intent.putExtras(bundle);
                                   intent.setClass(this, IDCheckVerifyActivity.class);
                               }
                            else
                               {
                                   //已綁定  回首頁
                                   intent.setClass(this, HomeActivity.class);
                                   SetShareSetting("LI",strIsBind);
                               }
                            }
                            else {//  首次登入
                                Bundle bundle = new Bundle();
                                bundle.putString("Type", "0");
                                intent.putExtras(bundle);
                                intent.setClass(this, IDCheckVerifyActivity.class);
                            }
                        }
                        else {
                            intent.setClass(this, HomeActivity.class);
                        }

                        // Finishing stops the back key from returning to the login screen.
                        startActivity(intent);
                        finish();

                    }
                    else
                    {
                        // A non-zero code shows the server's own message and keeps the user on
                        // this screen.
                        Toast.makeText(this , strMsg, Toast.LENGTH_SHORT).show();
                    }
                }
                catch (Exception ex) {
                    Toast.makeText(this, "登入失敗!", Toast.LENGTH_SHORT).show();
                }
            }
            else
            {
                // Any non-success result code from APIClient ends here without parsing the body.
                Toast.makeText(this, "登入失敗!", Toast.LENGTH_SHORT).show();
            }
        }


    }




}
