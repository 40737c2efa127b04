/*
 * Registers a new account together with a child's profile: phone, password, SMS code, child name,
 * birthday, sex and the user's relation to the child. The sex, birthday and relation fields take
 * no keyboard input. They are filled only from a dialog, a date picker and FamilyMembersPicker
 * respectively. An optional "userJson" extra marks a third-party sign-up: its "third" object
 * supplies a nickname and is merged into the request. Submitting runs validateForm, then
 * buildRegParams, then requestRegister; a stored response opens MainActivity, broadcasts
 * "LOGINACTIVITY_FINISH" and closes this screen.
 */
package com.pelbevio.login;

import okhttp3.Request;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.animation.CycleInterpolator;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.base.ItemClickListener;
import com.pelbevio.common.base.MyApplication;
import com.pelbevio.common.slidedatetimepicker.SlideDateTimeListener;
import com.pelbevio.common.slidedatetimepicker.SlideDateTimePicker;
import com.pelbevio.common.util.ByteEncoder;
import com.pelbevio.common.util.HttpClient;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.util.manager.UserSession;
import com.pelbevio.me.familyMembers.FamilyMembersPicker;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {

	private final String tag = getClass().getSimpleName();
	/**
	 * Built once in initUserData and started only after a registration reply is stored.
	 */
	private Intent mainIntent;
	private LinearLayout sexLayout, relationLayout, birthdayLayout;
	private TextView sexEdit, relationEdit, childNameEdit;
	private EditText mobileEdit, passwordEdit, smsCodeEdit, birthdayEdit;
	/**
	 * Reused across submits; putOpt overwrites the same keys on each attempt.
	 */
	private final JSONObject regParams = new JSONObject();
	private TextView authCodeButton;
	private FamilyMembersPicker relationPicker;
	/**
	 * Taken from the third-party object when one is given; otherwise derived in buildRegParams on
	 * the first submit and then kept.
	 */
	private String nickName;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		super.initActivity();
	}

	@Override
	public void initUserData() {
		this.mainIntent = new Intent(this, MainActivity.class);
	}

	@Override
	public void initViews() {
		TextView title = (TextView) findViewById(R.id.id_text_title);
		title.setText(getTitle());
		findViewById(R.id.id_fa_back).setOnClickListener(this);
		mobileEdit = (EditText) findViewById(R.id.id_edit_mobileNO);
		passwordEdit = (EditText) findViewById(R.id.id_edit_pwd);
		smsCodeEdit = (EditText) findViewById(R.id.id_edit_authenticode);
		childNameEdit = (EditText) findViewById(R.id.id_text_childName);
		authCodeButton = (TextView) findViewById(R.id.id_text_authBtn);
		authCodeButton.setOnClickListener(this);
		birthdayEdit = (EditText) findViewById(R.id.id_text_calendar);
		// TYPE_NULL keeps the soft keyboard away, so the birthday comes only from the date picker.
		birthdayEdit.setInputType(InputType.TYPE_NULL);

		relationEdit = (EditText) findViewById(R.id.id_edit_relation);
		sexEdit = (EditText) findViewById(R.id.id_edit_sex);
		sexLayout = (LinearLayout) findViewById(R.id.id_sex);
		sexLayout.setOnClickListener(this);
		birthdayLayout = (LinearLayout) findViewById(R.id.id_birthday);
		birthdayLayout.setOnClickListener(this);
		relationLayout = (LinearLayout) findViewById(R.id.id_relation);
		relationLayout.setOnClickListener(this);
		relationEdit.setInputType(InputType.TYPE_NULL);
		sexEdit.setInputType(InputType.TYPE_NULL);
		// Both the row layouts and the fields themselves get the listener, so tapping either one
		// opens the matching picker (see onClick).
		sexEdit.setOnClickListener(this);
		birthdayEdit.setOnClickListener(this);
		relationEdit.setOnClickListener(this);
		findViewById(R.id.id_btn_reg).setOnClickListener(this);
		// A non-empty "userJson" switches the title to a profile-completion heading. A malformed
		// string is logged and leaves nickName unset.
		String userJsonStr = getIntent().getStringExtra("userJson");
		if (!TextUtils.isEmpty(userJsonStr)) {
			title.setText("完善用户资料");
			try {
				JSONObject third = new JSONObject(userJsonStr).optJSONObject("third");
				if (third != null) {
					nickName = third.optString("nickName");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The picker reports choices through RelationSelectListener, which writes the chosen
		// relation into relationEdit.
		relationPicker = new FamilyMembersPicker(this, new RelationSelectListener());
	}

	@Override
	public void initTitleBar() {
		IconFontUtil.setIconFont(this, findViewById(R.id.login_layout), "iconfont_pelbevio.ttf");
		IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_back), "iconfont_pelbevio.ttf");
	}

	/**
	 * The 60-second lock starts before sending, so the button stays disabled whether the request
	 * succeeds or fails; an empty phone only shakes the phone row and shows a toast.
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

				@Override
				public void onResponse(JSONObject response) {

				}

				@Override
				public void handleError(Request request, JSONObject error) {
					super.handleError(request, error);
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
	 * Checks seven fields in a fixed order: phone, password, child name, birthday, sex, relation,
	 * SMS code. Only the first empty one gets its row shaken and its hint toast, and the method
	 * returns without sending.
	 */
	private void validateForm() {
		boolean b1 = TextUtils.isEmpty(mobileEdit.getText().toString());
		boolean b2 = TextUtils.isEmpty(passwordEdit.getText().toString());
		boolean b3 = TextUtils.isEmpty(childNameEdit.getText().toString());
		boolean b4 = TextUtils.isEmpty(birthdayEdit.getText().toString());
		boolean b5 = TextUtils.isEmpty(sexEdit.getText().toString());
		boolean b6 = TextUtils.isEmpty(relationEdit.getText().toString());
		boolean b7 = TextUtils.isEmpty(smsCodeEdit.getText().toString());
		if (b1 || b2 || b3 || b4 || b5 || b6 || b7) {
			View view = (b1 ? (View) mobileEdit.getParent().getParent() : (b2 ? (View) passwordEdit.getParent().getParent() : (b3 ? (View) childNameEdit.getParent().getParent() : (b4 ? (View) birthdayEdit.getParent().getParent() : (b5 ? (View) sexEdit.getParent().getParent() : (b6 ? (View) relationEdit.getParent().getParent() : (View) smsCodeEdit.getParent().getParent()))))));
			view.animate().translationX(10).setInterpolator(new CycleInterpolator(3)).setDuration(500);
			if (b1) {
				Toast.makeText(this, R.string.loginUser_hint, Toast.LENGTH_SHORT).show();
				return;
			} else if (b2) {
				Toast.makeText(this, R.string.loginPwd_hint, Toast.LENGTH_SHORT).show();
				return;
			} else if (b3) {
				Toast.makeText(this, R.string.childName_hint, Toast.LENGTH_SHORT).show();
				return;
			} else if (b4) {
				Toast.makeText(this, R.string.bindStatus_hint, Toast.LENGTH_SHORT).show();
				return;
			} else if (b5) {
				Toast.makeText(this, R.string.sexText_hint, Toast.LENGTH_SHORT).show();
				return;
			} else if (b6) {
				Toast.makeText(this, R.string.relation_hint, Toast.LENGTH_SHORT).show();
				return;
			} else if (b7) {
				Toast.makeText(this, R.string.authenticode_alter, Toast.LENGTH_SHORT).show();
				return;
			}
		}
		if (!b3) {
			// Password rule: at least 6 characters and a match for the pattern. For example,
			// "pass99" passes, while "999999" and "abcdef" fail the all-digits and all-letters
			// lookaheads.
			if (passwordEdit.getText().length() < 6) {
				Toast.makeText(this, R.string.pwd_length_hint, Toast.LENGTH_SHORT).show();
				return;
			} else if (!passwordEdit.getText().toString().matches("^(?!\\d+$)(?![a-zA-Z]+$)(?![@#$%^&]+$)[\\da-zA-Z@#$%^&]+$")) {
				// 密码不能全为数字、全为字母或全为符号
				Toast.makeText(this, R.string.pwd_hint, Toast.LENGTH_SHORT).show();
				return;
			}
		}

		buildRegParams();

	}

	/**
	 * The default nickname joins the child name, the character 的 and the relation; for example,
	 * child "Lele" and relation "Mom" give "Lele的Mom". Because it is stored in the field, later
	 * submits reuse the first derived value even if those fields change.
	 */
	private void buildRegParams() {
		String childName = childNameEdit.getText().toString();
		String relation = relationEdit.getText().toString();
		if (TextUtils.isEmpty(nickName)) {
			nickName = childName + "的" + relation;
		}
		try {
			regParams.putOpt("phone", mobileEdit.getText().toString());
			// Password bytes in the default charset go through ByteEncoder.encode, and only that
			// result is stored under "passwd".
			regParams.putOpt("passwd", ByteEncoder.encode(passwordEdit.getText().toString().getBytes()));
			regParams.putOpt("nickName", nickName);
			regParams.putOpt("smsCode", smsCodeEdit.getText().toString());
			regParams.putOpt("childName", childName);
			regParams.putOpt("relation", relation);
			regParams.putOpt("sex", sexEdit.getText().toString());
			regParams.put("osType", "android");
			regParams.putOpt("birthday", birthdayEdit.getText().toString());
			regParams.putOpt("IMEI", MyApplication.getImei());
			// The extra is parsed again here. A parse error is logged and skips the merge, but
			// requestRegister still runs with the keys already set.
			String userJsonStr = getIntent().getStringExtra("userJson");
			//如果不为空，合并三方注册的内容
			if (!TextUtils.isEmpty(userJsonStr)) {
				JSONObject thirdUserJson = new JSONObject(userJsonStr);
				regParams.putOpt("third", thirdUserJson.optJSONObject("third"));//合并三方对象
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		requestRegister();
	}

	/**
	 * A null reply or one with an "error" key shows that error text and keeps the form. Otherwise
	 * UserSession.saveUserInfo decides: true starts MainActivity, broadcasts
	 * "LOGINACTIVITY_FINISH" and finishes; false shows a long server-error toast.
	 */
	private void requestRegister() {
		HttpClient.send("https://app.example/user/reg.jspx", regParams, new HttpClient.HttpCallback<JSONObject>(this) {
			@Override
			public void onResponse(JSONObject response) {
				if (response == null || response.has("error")) {
					Toast.makeText(getApplicationContext(), (response != null ? response.optString("error") : null), Toast.LENGTH_LONG).show();
					return;
				}
				boolean flag = UserSession.saveUserInfo(response);
				if (flag) {
					startActivity(mainIntent);
					sendBroadcast(new Intent("LOGINACTIVITY_FINISH"));
					RegisterActivity.this.finish();
				} else {
					Toast.makeText(getApplicationContext(), "服务器异常", Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void handleError(Request request, JSONObject error) {
				super.handleError(request, error);
			}

			@Override
			public void onError(Request request, Exception e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), "服务器繁忙!", Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Rows and their fields share handlers. The sex row or field opens the sex dialog, and the
	 * relation row or field opens the picker. The birthday row or calendar field opens a date
	 * picker that starts at the current date.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			case R.id.id_fa_back:
				onBackPressed();
				break;
			case R.id.id_edit_sex:
				showSexDialog();
				break;
			case R.id.id_edit_relation:
				showRelationPicker();
				break;
			case R.id.id_text_authBtn:
				sendSmsCode();
				break;
			case R.id.id_btn_reg:
				validateForm();
				break;
			case R.id.id_birthday:
				new SlideDateTimePicker.SlideDateTimePickerBuilder(getSupportFragmentManager())
						.setListener(dateListener)
						.setInitialDate(new Date())
						.build()
						.show();
				break;
			case R.id.id_text_calendar:
				new SlideDateTimePicker.SlideDateTimePickerBuilder(getSupportFragmentManager())
						.setListener(dateListener)
						.setInitialDate(new Date())
						.build()
						.show();
				break;
			case R.id.id_sex:
				showSexDialog();
				break;
			case R.id.id_relation:
				showRelationPicker();
				break;

		}
	}

	/**
	 * Preselects the radio button that matches the current text, treating empty text as "未知". Any
	 * pick writes that button's label into sexEdit and dismisses the dialog.
	 */
	protected void showSexDialog() {
		CharSequence sex = sexEdit.getText();
		String sexStr;
		if (TextUtils.isEmpty(sex)) {
			sexStr = "未知";
		} else {
			sexStr = sex.toString();
		}

		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		// The custom layout is set on the window after show(), so it replaces the alert dialog's
		// own content.
		alertDialog.show();
		Window window = alertDialog.getWindow();
		window.setContentView(R.layout.dialog_sex_info);

		TextView title = (TextView) window.findViewById(R.id.title);// 得到标题
		title.setText("性别");

		RadioGroup group = (RadioGroup) window.findViewById(R.id.id_radioGroup);

		final RadioButton man = (RadioButton) window.findViewById(R.id.radioGroupButtonMan);
		final RadioButton woman = (RadioButton) window.findViewById(R.id.radioGroupButtonWomen);
		final RadioButton nokown = (RadioButton) window.findViewById(R.id.radioGroupButtonNokown);

		man.setClickable(true);
		woman.setClickable(true);
		nokown.setClickable(true);
		man.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sexEdit.setText(man.getText());
				alertDialog.dismiss();
			}
		});
		woman.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sexEdit.setText(woman.getText());
				alertDialog.dismiss();
			}
		});
		nokown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sexEdit.setText(nokown.getText());
				alertDialog.dismiss();
			}
		});
		if ("女".equals(sexStr)) {
			woman.setChecked(true);
		} else if ("男".equals(sexStr)) {
			man.setChecked(true);
		} else if ("未知".equals(sexStr)) {
			nokown.setChecked(true);
		}

		// Registered after the preselection above, so checking the current value does not fire
		// this listener and close the dialog at once.
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton button = (RadioButton) group.findViewById(checkedId);
				String sex = button.getText().toString();
				sexEdit.setText(sex);
				alertDialog.dismiss();
			}
		});

	}

	/**
	 * Does nothing until initViews has created the picker.
	 */
	protected void showRelationPicker() {
		if (relationPicker != null) {
			relationPicker.show();
		}
	}

	/**
	 * Maps a picked row position to its relation text through the picker; long clicks are ignored.
	 */
	private class RelationSelectListener implements ItemClickListener {

		@Override
		public void onItemClick2(View view, int position) {
			String selectedRelation = relationPicker.getRelation(position);
			relationEdit.setText(selectedRelation);
		}

		@Override
		public void onItemLongClick(View view, int position) {

		}

	}

	/**
	 * Ticks every second for a minute; for example, 30500 ms left shows 30 before the resend
	 * suffix. onFinish unlocks the button and restores its label.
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
		countDownTimer.cancel();
		super.onDestroy();
	}


	/**
	 * "%tF" writes year-month-day with a four-digit year and two-digit month and day; cancelling
	 * the picker leaves the field unchanged.
	 */
	private final SlideDateTimeListener dateListener = new SlideDateTimeListener() {

		@Override
		public void onDateTimeSet(Date date) {
			birthdayEdit.setText(String.format("%tF", date));
		}

		@Override
		public void onCancelled() {

		}
	};
}
