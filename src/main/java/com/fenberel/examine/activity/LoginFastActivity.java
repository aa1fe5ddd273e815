/*
 * Logs a user in by one of two routes. The login button sends the ID and password, with the
 * messaging token and an MD5 checksum, through APIClient. The reply comes back through m_handler
 * into onDataRecovery, which picks the next screen. The SMS route runs Firebase phone verification
 * on the number in editID, signs in with the resulting credential, fetches a fresh ID token and
 * sends it to APIClient's A1 login. A 60-second countdown, stepped by changeView, locks the send
 * button and the back key between SMS requests.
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

public class LoginFastActivity extends BaseActivity {

	public Button btnsen = null;
	public Button btnLogin;
	public EditText editID = null;
	public EditText editPWD = null;
	public TextView tvNote = null;
	/**
	 * Read from the launching intent's "Type" extra. "1" changes the subtitle, and after a
	 * successful password login any value other than "0" goes straight to HomeActivity.
	 */
	public String m_strType="0";  //0 首次 1:重設
	private FirebaseAuth mAuth;
	private static final String TAG = "PhoneAuthActivity";
	private boolean mVerificationInProgress = false;
	public String mVerificationId="";
	/**
	 * Null until onCodeSent fires. Only the second and later sends pass it, through
	 * resendVerificationCode.
	 */
	private PhoneAuthProvider.ForceResendingToken mResendToken;
	public String m_strLoginToken="";
	/**
	 * m_iSendCount at 0 selects a plain first send, and anything higher selects the resend path.
	 * m_iClickCount holds the seconds left in the countdown, and the back key is refused while it
	 * is above zero.
	 */
	public int m_iSendCount = 0;
	public int m_iClickCount=0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fast_login);
		if (getSupportActionBar() != null) {
			getSupportActionBar().hide();
		}

		// The launching intent must carry extras with a "Type" string, because equals is called on
		// the result with no null check.
		m_strType = getIntent().getExtras().getString("Type");
		TextView tvSubTitle = (TextView) findViewById(R.id.tvSubTitle);

		if(m_strType.equals("1")) {
			tvSubTitle.setText("忘記密碼重新設定");
		}

		btnLogin = findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(this);


		editID = (EditText) findViewById(R.id.editID);
		editPWD = (EditText) findViewById(R.id.editPWD);
		// Prefills the field with the ID that onClick stores on every login tap.
		editID.setText(getShareSetting("Hos_public_id"));

		tvNote = findViewById(R.id.tvNote);
		tvNote.setOnClickListener(this);
		tvNote.setVisibility(View.INVISIBLE);

		mAuth = FirebaseAuth.getInstance();

		// Built before any click can happen, so startPhoneNumberVerification always passes
		// non-null callbacks.
		mCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
			@Override
			public void onVerificationCompleted(PhoneAuthCredential credential) {
				// Invoked on instant verification or SMS auto-retrieval
				mVerificationInProgress = false;
				Toast.makeText(LoginFastActivity.this, "手機驗證成功!", Toast.LENGTH_SHORT).show();
				// An instantly verified or auto-retrieved code skips manual entry and goes
				// straight to the Firebase sign-in below.
				signInWithPhoneAuthCredential(credential);
			}

			@Override
			public void onVerificationFailed(FirebaseException e) {
				mVerificationInProgress = false;

				if (e instanceof FirebaseAuthInvalidCredentialsException) {
					// Invalid request
				} else if (e instanceof FirebaseTooManyRequestsException) {
					// The SMS quota for the project has been exceeded
					Snackbar.make(findViewById(android.R.id.content), "Quota exceeded.",
							Snackbar.LENGTH_SHORT).show();
				}
				// Shown for every failure type, including after the quota snackbar.
				Toast.makeText(LoginFastActivity.this, "驗證失敗!", Toast.LENGTH_LONG).show();
			}

			@Override
			public void onCodeSent(String verificationId,
								   PhoneAuthProvider.ForceResendingToken token) {
				// Save verification ID and resending token so we can use them later
				mVerificationId = verificationId;
				mResendToken = token;
			}
		};
	}

	@Override
	public void onStart() {
		super.onStart();
		if(mAuth!=null) {
			mAuth.getCurrentUser();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.btnLogin:
				String strID=editID.getText().toString();
				// Saved before the length check, so an empty field also overwrites the stored ID.
				SetShareSetting("Hos_public_id", strID);

				if(strID.length()>0) {
					String strPWD=editPWD.getText().toString();
					String strToken= FirebaseInstanceId.getInstance().getToken();
					// The digest covers ID, password, the fixed string and the token concatenated
					// in that order. The same strPWD, strID and strToken are passed alongside it,
					// so they must match what was hashed.
					String strCode=md5(strID+strPWD+"YOUR_CHECKSUM_SALT"+strToken);
					if(strPWD.length()>0) {
						// The reply is posted to m_handler tagged FG_MSG_LOGIN_HOSPITAL_A19 and is
						// handled in onDataRecovery, which also dismisses the progress dialog
						// shown next.
						APIClient.getInstance().getLoginHospitalA19(m_handler.obtainMessage(ManagerDefine.FG_MSG_LOGIN_HOSPITAL_A19), strPWD,strID,strToken,strCode);
						showProgressDlg("Loading...");
					}
					else{
						Toast.makeText(this,"請填入身分證...", Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.btnsen:
				String strm=md5("abcd");
				Log.i("md5",strm);

				SetAppLoginEventLog();
				String strID1=editID.getText().toString();

				if(Util.isMobile(strID1))
				{
					// Converts a local number to international form by dropping its first
					// character: "0912345678" becomes "+886912345678".
					startPhoneNumberVerification("+886"+strID1.substring(1));
				}
				else {
					Toast.makeText(this,"請填寫正確手機號碼(十碼)", Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.tvNote:
				mAuth.signOut();

				Toast.makeText(this,"登出", Toast.LENGTH_LONG).show();
				break;
		}
	}

	private void startPhoneNumberVerification(String phoneNumber) {
		// Any send after the first reuses mResendToken so Firebase treats it as a forced resend.
		if(m_iSendCount>0) {
			m_iSendCount=m_iSendCount+1;
			resendVerificationCode(phoneNumber, mResendToken);
			// Starts the 60-second lockout: the button shows the seconds left and cannot be
			// clicked until changeView counts down to zero.
			m_iClickCount=60;
			m_handler.sendEmptyMessageDelayed(1234, 1000);
			btnsen.setText("請稍後..." + m_iClickCount);
			btnsen.setClickable(false);
		}
		else {
			PhoneAuthProvider.getInstance().verifyPhoneNumber(
					phoneNumber,        // Phone number to verify
					60,                 // Timeout duration
					TimeUnit.SECONDS,   // Unit of timeout
					this,               // Activity (for callback binding)
					mCallbacks);        // OnVerificationStateChangedCallbacks
			mVerificationInProgress = true;

			m_iSendCount++;
			m_iClickCount=60;
			m_handler.sendEmptyMessageDelayed(1234,1000);
			btnsen.setText("請稍後..."+m_iClickCount);
			btnsen.setClickable(false);
		}

		Toast.makeText(this, "請稍後,發送簡訊驗證碼中...", Toast.LENGTH_LONG).show();
	}

	@Override
	protected void changeView()
	{
		// Traced from 1: the count drops to 0, one more tick is posted and the text shows 0. The
		// second block then restores the resend label and clickability. The extra tick later
		// re-enters with 0, skips the first block and only reapplies the second.
		if(m_iClickCount>0)
		{
			m_iClickCount=m_iClickCount-1;
			m_handler.sendEmptyMessageDelayed(1234,1000);
			btnsen.setText("請稍後..."+m_iClickCount);
		}
		if(m_iClickCount==0)
		{
			btnsen.setText("未收到簡訊,重新發送.");
			btnsen.setClickable(true);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Returning true consumes the back key in both branches, so leaving is either refused
			// with a dialog or done by finish().
			if(m_iClickCount>0) {
				newAlertDialog("", "等候驗證中,請勿離開!").show();
			}
			else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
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
		// Dismissed for every message before checking what, so any reply clears the spinner.
		dismissProgressDlg();
		if (msg.what == ManagerDefine.FG_MSG_LOGIN_HOSPITAL_A19) {
			if (msg.arg1 == APIClient.RCODE_SUCCESS) {
				String strResult = (String) msg.obj;
				try {
					JSONObject json=new JSONObject(strResult);
					Log.i("A19", strResult);
					String strCode=json.getString("code");
					String strMsg=json.getString("msg");
					// Only code "0" counts as success. Otherwise the server's msg text is shown
					// and the user stays here.
					if(strCode.equals("0")) {

						// Cookie persistence is set up before the next activity starts, so later
						// APIClient calls can reuse the session.
						APIClient.getInstance().setPersistentCookieStore(this);
						Intent intent = new Intent();
						// Missing isbind or isnew keys default to "0". isnew "0" with isbind "0"
						// leads to IDCheckVerifyActivity. isnew "0" with any other isbind stores
						// it under "LI" and opens HomeActivity. Any other isnew leads to
						// IDCheckVerifyActivity.
						if(m_strType.equals("0")) {
							SetShareSetting("pp",editID.getText().toString());
							JSONObject jsonb = json.getJSONObject("data");
							String strIsBind="0";
							if (jsonb.has("isbind"))
								strIsBind = jsonb.getString("isbind");

							if (jsonb.has("idno")) {
								SetShareSetting("LPP", jsonb.getString("idno"));
							}
							if (jsonb.has("name")) {
								SetShareSetting("LN", jsonb.getString("name"));
							}
							if (jsonb.has("birth")) {
								SetShareSetting("LB", jsonb.getString("birth"));
							}

							String strIsNew="0";
							if (jsonb.has("isnew"))
								strIsNew = jsonb.getString("isnew");
							if(strIsNew.equals("0")) {
								if (strIsBind.equals("0")) {
									Bundle bundle = new Bundle();
									bundle.putString("Type", "0");
									intent.putExtras(bundle);
									intent.setClass(this, IDCheckVerifyActivity.class);
								} else {
									intent.setClass(this, HomeActivity.class);
									SetShareSetting("LI",strIsBind);
								}
							}
							else{
								Bundle bundle = new Bundle();
								bundle.putString("Type", "0");
								intent.putExtras(bundle);
								intent.setClass(this, IDCheckVerifyActivity.class);
							}
						}
						else{
							intent.setClass(this, HomeActivity.class);
						}
						startActivity(intent);
						finish();
					}
					else{
						Toast.makeText(this,strMsg, Toast.LENGTH_SHORT).show();
					}
				}
				catch (Exception ex)
				{
					// Reached when the reply is not valid JSON or lacks code, msg, or, for type
					// "0", data.
					Toast.makeText(this,"登入失敗!",Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this,"登入失敗!",Toast.LENGTH_SHORT).show();
			}
		}
	}

	private PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks=null;
	private void resendVerificationCode(String phoneNumber,
										PhoneAuthProvider.ForceResendingToken token) {
		// Same request as the first send, with the resend token added.
		PhoneAuthProvider.getInstance().verifyPhoneNumber(
				phoneNumber,        // Phone number to verify
				60,                 // Timeout duration
				TimeUnit.SECONDS,   // Unit of timeout
				this,               // Activity (for callback binding)
				mCallbacks,         // OnVerificationStateChangedCallbacks
				token);             // ForceResendingToken from callbacks
	}
	private void signInWithPhoneAuthCredential(PhoneAuthCredential credential) {
		// Binding the listener to this activity ties the callback to the activity's lifecycle.
		mAuth.signInWithCredential(credential)
				.addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
					@Override
					public void onComplete(Task<AuthResult> task) {
						if (task.isSuccessful()) {
							// Sign in success, fetch the ID token and log in to the server
							final FirebaseUser user = task.getResult().getUser();
							if (user != null) {
								// Passing true forces a freshly issued token rather than a cached
								// one.
								user.getIdToken(true)
										.addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
											@Override
											public void onComplete(Task<GetTokenResult> task) {
												if (task.isSuccessful()) {
													m_strLoginToken = task.getResult().getToken();
													String strUID=mAuth.getCurrentUser().getUid();
													String strPhone=editID.getText().toString();

													// Requires exactly ten characters in editID,
													// matching the ten-digit rule shown to the user.
													if(strPhone.length()==10)
													{
														String strToken= FirebaseInstanceId.getInstance().getToken();
														// Sends the Firebase UID, the ID token, the phone
														// number and the messaging token. The reply is
														// tagged FG_MSG_LOGIN_A1.
														APIClient.getInstance().getLoginA1(m_handler.obtainMessage(ManagerDefine.FG_MSG_LOGIN_A1),strUID,m_strLoginToken,strPhone,strToken);
														showProgressDlg("Loading...");
													}
													else {
														Toast.makeText(LoginFastActivity.this,"請填寫正確手機號碼(十碼)", Toast.LENGTH_LONG).show();
													}

												} else {
													Toast.makeText(LoginFastActivity.this, "登入失敗", Toast.LENGTH_SHORT).show();
												}
											}
										});
							}
						} else {
							// Sign in failed, display a message
							if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
								// The verification code entered was invalid
							}
							Toast.makeText(LoginFastActivity.this, "登入失敗", Toast.LENGTH_SHORT).show();
						}
					}
				});
	}
}
