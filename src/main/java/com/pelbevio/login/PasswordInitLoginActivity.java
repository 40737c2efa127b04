/*
 * Lets a user reset or update the account password with an SMS code. Setup fills the phone field
 * first from the "PHONENO_KEY" extra. When a session user exists, it then replaces that with the
 * user's phone and switches the title and button to update wording. The code button sends the
 * phone to the SMS endpoint and starts a 60-second countdown that keeps the button disabled. The
 * submit button runs validateInput, which hands over to fillUpdateParams and then
 * requestPasswordUpdate. A stored response broadcasts "LOGINACTIVITY_FINISH", opens MainActivity
 * and closes this screen.
 */
package com.pelbevio.login;

import okhttp3.Request;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.CycleInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.util.ByteEncoder;
import com.pelbevio.common.util.HttpClient;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.util.manager.UserSession;
import com.pelbevio.common.widget.ClearEditText;
import com.pelbevio.common.widgets.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordInitLoginActivity extends BaseActivity {

	/**
	 * Reused across submits; each submit overwrites the same three keys before the request reads
	 * the object.
	 */
	private final JSONObject updateParams = new JSONObject();
	private ClearEditText mobileEdit;
	private EditText passwordEdit;
	private EditText smsCodeEdit;
	private LoadingDialog loadingDialog;
	private TextView authCodeButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password_init);
		super.initActivity();
	}

	@Override
	public void initUserData() {
		loadingDialog = new LoadingDialog(this);
	}

	/**
	 * Runs from initViews after mobileEdit is looked up; when the starting intent carries
	 * "PHONENO_KEY", the number is shown and the field is locked, so the SMS code and the reset
	 * both use that number.
	 */
	private void fillPhoneFromIntent() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.containsKey("PHONENO_KEY")) {
			String phoneNo = bundle.getString("PHONENO_KEY");
			mobileEdit.setText(phoneNo);
			mobileEdit.setEnabled(false);
			mobileEdit.setFocusable(false);
		}
	}

	@Override
	public void initViews() {
		Button resetBtn = (Button) findViewById(R.id.id_btn_reg);
		resetBtn.setOnClickListener(this);
		findViewById(R.id.id_fa_back).setOnClickListener(this);
		mobileEdit = (ClearEditText) findViewById(R.id.id_edit_mobileNO);
		fillPhoneFromIntent();
		TextView titile = (TextView) findViewById(R.id.id_text_title);
		// A non-null session user means someone is logged in: their phone replaces any intent
		// value set just above, and the screen takes the password-update title and save wording.
		JSONObject userJsonObject = UserSession.getUserInfo();
		if (userJsonObject != null) {
			mobileEdit.setText(userJsonObject.optString("phone"));
			mobileEdit.setFocusable(false);
			titile.setText(R.string.passwordUpdate);
			resetBtn.setText(R.string.save);
		} else {
			titile.setText(getTitle());
		}
		passwordEdit = (EditText) findViewById(R.id.id_edit_pwd);
		smsCodeEdit = (EditText) findViewById(R.id.id_edit_authenticode);
		authCodeButton = (TextView) findViewById(R.id.id_text_authBtn);
		authCodeButton.setOnClickListener(this);
	}

	@Override
	public void initTitleBar() {
		IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_back), "iconfont_pelbevio.ttf");
		IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_phone), "iconfont_pelbevio.ttf");
		IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_envelope), "iconfont_pelbevio.ttf");
		IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_lock), "iconfont_pelbevio.ttf");
	}

	/**
	 * The countdown starts before the request is sent, so the button stays locked for the whole
	 * minute whether the send succeeds or fails; with an empty phone nothing is sent and the phone
	 * row is shaken with a toast instead.
	 */
	private void sendSmsCode() {
		if (!TextUtils.isEmpty(mobileEdit.getText())) {
			countDownTimer.start();
			JSONObject smsParame = new JSONObject();
			try {
				smsParame.putOpt("phone", mobileEdit.getText());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			HttpClient.send("https://app.example/user/smsSend.jspx", smsParame, new HttpClient.HttpCallback<JSONObject>(this) {

				// A successful reply is not used; the running countdown is the only feedback.
				@Override
				public void onResponse(JSONObject response) {
				}

				@Override
				public void onError(Request request, Exception e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), "服务器繁忙!", Toast.LENGTH_SHORT).show();
				}
			});
		} else {
			((View) mobileEdit.getParent().getParent()).animate().translationX(10).setInterpolator(new CycleInterpolator(3)).setDuration(500);
			Toast.makeText(this, "手机号不能为空", Toast.LENGTH_SHORT).show();
		}
	}


	/**
	 * Checks phone, SMS code, then password in that order; the first empty one gets its row (the
	 * field's grandparent view) shaken and a hint toast, and nothing is sent. The shake is
	 * translationX 10 with CycleInterpolator(3) over 500 ms, so three back-and-forth swings.
	 */
	private void validateInput() {

		boolean b1 = TextUtils.isEmpty(mobileEdit.getText().toString());
		boolean b2 = TextUtils.isEmpty(smsCodeEdit.getText().toString());
		boolean b3 = TextUtils.isEmpty(passwordEdit.getText().toString());
		if (b1 || b2 || b3) {
			View view = (b1 ? (View) mobileEdit.getParent().getParent() : (b2 ? (View) smsCodeEdit.getParent().getParent() : (View) passwordEdit.getParent().getParent()));
			view.animate().translationX(10).setInterpolator(new CycleInterpolator(3)).setDuration(500);
			if (b1) {
				Toast.makeText(this, R.string.loginUser_hint, Toast.LENGTH_SHORT).show();
				return;
			} else if (b2) {
				Toast.makeText(this, R.string.authenticode_alter, Toast.LENGTH_SHORT).show();
				return;
			} else if (b3) {
				Toast.makeText(this, R.string.loginPwd_hint, Toast.LENGTH_SHORT).show();
				return;
			}
		}
		if (!b3) {
			// Password needs at least 6 characters and must match the pattern: "abc123" passes,
			// "123456" fails the all-digits lookahead, and "abc 12" fails because a space is
			// outside the allowed set.
			if (passwordEdit.getText().length() < 6) {
				Toast.makeText(this, R.string.pwd_length_hint, Toast.LENGTH_SHORT).show();
				return;
			} else if (!passwordEdit.getText().toString().matches("^(?!\\d+$)(?![a-zA-Z]+$)(?![@#$%^&]+$)[\\da-zA-Z@#$%^&]+$")) {
				// 密码不能全为数字、全为字母或全为符号
				Toast.makeText(this, R.string.pwd_hint, Toast.LENGTH_SHORT).show();
				return;
			}
		}
		fillUpdateParams();

	}

	/**
	 * The password is not sent as typed: its bytes in the platform default charset go through
	 * ByteEncoder.encode, and the result is stored under "newPasswd". A JSONException returns here
	 * without a request.
	 */
	private void fillUpdateParams() {
		try {
			updateParams.putOpt("phone", mobileEdit.getText().toString());
			updateParams.putOpt("smsCode", smsCodeEdit.getText().toString());
			updateParams.putOpt("newPasswd", ByteEncoder.encode(passwordEdit.getText().toString().getBytes()));
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		if (updateParams.length() > 0) {
			requestPasswordUpdate();
		}
	}

	/**
	 * On a reply, UserSession.saveUserInfo decides the outcome. True means the user is stored:
	 * receivers of "LOGINACTIVITY_FINISH" are told to close, MainActivity starts and this activity
	 * finishes. False only shows a busy toast and leaves the form as it is.
	 */
	private void requestPasswordUpdate() {
		HttpClient.send("https://app.example/user/updatePasswd.jspx", updateParams, new HttpClient.HttpCallback<JSONObject>(this) {
			@Override
			public void onResponse(JSONObject response) {
				loadingDialog.dismiss();
				boolean flag = UserSession.saveUserInfo(response);
				if (flag) {
					sendBroadcast(new Intent("LOGINACTIVITY_FINISH"));
					startActivity(new Intent(getApplicationContext(), MainActivity.class));
					finish();
				} else {
					Toast.makeText(getApplicationContext(), R.string.serverBusy, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onError(Request request, Exception e) {
				e.printStackTrace();
				loadingDialog.dismiss();
				Toast.makeText(getApplicationContext(), "服务器繁忙!", Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Only the back arrow, the code button and the submit button are wired to this listener in
		// initViews.
		switch (v.getId()) {
			case R.id.id_fa_back:
				onBackPressed();
				break;
			case R.id.id_text_authBtn:
				sendSmsCode();
				break;
			case R.id.id_btn_reg:
				validateInput();
				break;
		}
	}

	/**
	 * Ticks every 1000 ms for 60000 ms; for example, 45300 ms left shows 45 before the resend
	 * suffix. The field exists before initViews sets authCodeButton, so start() must only run
	 * after the views are found, as sendSmsCode does.
	 */
	private final CountDownTimer countDownTimer = new CountDownTimer(60000, 1000) {
		@Override
		public void onTick(long millisUntilFinished) {
			authCodeButton.setClickable(false);
			authCodeButton.setEnabled(false);
			authCodeButton.setText(millisUntilFinished / 1000 + "秒后重发");
		}

		@Override
		public void onFinish() {
			authCodeButton.setClickable(true);
			authCodeButton.setEnabled(true);
			authCodeButton.setText(R.string.getAuthenticode_but_text);
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
	}


}
