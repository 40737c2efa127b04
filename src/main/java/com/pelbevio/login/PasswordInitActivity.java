/*
 * Lets the user set or change a password with an SMS code, for a phone number that is typed in or
 * taken from the logged-in session. Tapping the code button sends the phone number to the SMS
 * endpoint and starts a 60-second lockout countdown. Tapping the submit button checks the three
 * fields and then fills the shared passwordParams object. That object is posted to the
 * password-init endpoint, and the user goes back on success.
 */
package com.pelbevio.login;

import okhttp3.Request;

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

public class PasswordInitActivity extends BaseActivity {
    /**
     * Loading dialog that the submit callbacks dismiss on both response and error.
     */
    private LoadingDialog progressDialog2;
    private ClearEditText phoneInput;
    private EditText authCodeInput;
    private EditText passwordInput;
    /**
     * Holds the request body for submission and is reused across taps, so putOpt on the same keys
     * replaces earlier values.
     */
    private final JSONObject passwordParams = new JSONObject();
    private TextView authCodeButton;
    /**
     * Runs for 60 s with a 1 s tick and keeps the code button disabled meanwhile. For example,
     * 42000 ms left shows 42 before the suffix.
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
            // Re-enables the button and restores its original label once the 60 s have passed.
            authCodeButton.setClickable(true);
            authCodeButton.setEnabled(true);
            authCodeButton.setText(R.string.getAuthenticode_but_text);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before initActivity so that any view lookups made from it find the
        // inflated views.
        setContentView(R.layout.activity_password_init);
        super.initActivity();
    }

    @Override
    public void initUserData() {
        progressDialog2 = new LoadingDialog(this);
    }

    @Override
    public void initViews() {
        Button resetBtn = (Button) findViewById(R.id.id_btn_reg);
        resetBtn.setOnClickListener(this);
        findViewById(R.id.id_fa_back).setOnClickListener(this);
        phoneInput = (ClearEditText) findViewById(R.id.id_edit_mobileNO);
        TextView titile = ((TextView) findViewById(R.id.id_text_title));
        JSONObject userJsonObject = UserSession.getUserInfo();
        // With a session user, the phone is filled in and made unfocusable, and the screen is
        // relabelled as a password update with a save button. Otherwise it keeps the activity
        // title.
        if (userJsonObject != null) {
            phoneInput.setText(userJsonObject.optString("phone"));
            phoneInput.setFocusable(false);
            titile.setText(R.string.passwordUpdate);
            resetBtn.setText(R.string.save);
        } else {
            titile.setText(getTitle());
        }
        passwordInput = (EditText) findViewById(R.id.id_edit_pwd);
        authCodeInput = (EditText) findViewById(R.id.id_edit_authenticode);
        authCodeButton = (TextView) findViewById(R.id.id_text_authBtn);
        authCodeButton.setOnClickListener(this);
    }

    @Override
    public void initTitleBar() {
        // Applies the same icon font to the back button and the three field icons.
        IconFontUtil.setFont(this, findViewById(R.id.id_fa_back), "iconfont_pelbevio.ttf");
        IconFontUtil.setFont(this, findViewById(R.id.id_fa_phone), "iconfont_pelbevio.ttf");
        IconFontUtil.setFont(this, findViewById(R.id.id_fa_envelope), "iconfont_pelbevio.ttf");
        IconFontUtil.setFont(this, findViewById(R.id.id_fa_lock), "iconfont_pelbevio.ttf");
    }


    private void sendSmsCode() {
        if (!TextUtils.isEmpty(phoneInput.getText())) {
            // The countdown starts before the request, so the button stays locked for 60 s even if
            // sending fails.
            countDownTimer.start();

            JSONObject smsParame = new JSONObject();
            try {
                // The body carries only the phone; the response body is not acted on.
                smsParame.putOpt("phone", phoneInput.getText());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String url = "https://app.example/user/smsSend.jspx";
            HttpClient.send(url, smsParame, new HttpClient.HttpCallback(this) {
                @Override
                public void onResponse(Object result) {
                    handleResponse((JSONObject) result);
                }

                public void handleResponse(JSONObject jsonObject) {
                }

                @Override
                public void onError(Request request, Exception error) {
                    error.printStackTrace();
                    Toast.makeText(getApplicationContext(), R.string.serverBusy, Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            ((View) phoneInput.getParent().getParent()).animate().translationX(10).setInterpolator(new CycleInterpolator(3)).setDuration(500);
            Toast.makeText(this, "手机号不能为空", Toast.LENGTH_SHORT).show();
        }
    }

    private void validateInput() {
        boolean b1 = TextUtils.isEmpty(phoneInput.getText().toString());
        boolean b2 = TextUtils.isEmpty(authCodeInput.getText().toString());
        boolean b3 = TextUtils.isEmpty(passwordInput.getText().toString());
        // Only the first empty field, checked in the order phone, code, password, is shaken and
        // reported.
        if (b1 || b2 || b3) {
            View view = (View) (b1 ? phoneInput.getParent().getParent() : ((b2 ? authCodeInput.getParent().getParent() : passwordInput.getParent().getParent())));
            view.animate().translationX(10).setInterpolator(new CycleInterpolator(3)).setDuration(500);
            if (b1) {
                Toast.makeText(this, R.string.loginUser_hint, Toast.LENGTH_SHORT).show();
                return;
            }
            if (b2) {
                Toast.makeText(this, R.string.authenticode_alter, Toast.LENGTH_SHORT).show();
                return;
            }
            if (b3) {
                Toast.makeText(this, R.string.loginPwd_hint, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        if (!b3) {
            // Reached only when every field is filled. A password must have at least 6 characters
            // before the pattern check.
            if (passwordInput.getText().length() < 6) {
                Toast.makeText(this, R.string.pwd_length_hint, Toast.LENGTH_SHORT).show();
                return;
            } else if (!passwordInput.getText().toString().matches("^(?!\\d+$)(?![a-zA-Z]+$)(?![@#$%^&]+$)[\\da-zA-Z@#$%^&]+$")) {
                Toast.makeText(this, R.string.pwd_hint, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        buildPasswordParams();
    }

    private void buildPasswordParams() {
        try {
            passwordParams.putOpt("phone", phoneInput.getText().toString());
            passwordParams.putOpt("smsCode", authCodeInput.getText().toString());
            // The password is sent as its default-charset bytes passed through ByteEncoder.encode,
            // not as plain text.
            passwordParams.putOpt("newPasswd", ByteEncoder.encode(passwordInput.getText().toString().getBytes()));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // Submission happens only after the puts have added entries; a JSONException returns
        // before this point.
        if (passwordParams.length() > 0) {
            submitPasswordInit();
        }
    }

    private void submitPasswordInit() {
        String url = "https://app.example/user/passwdInit.jspx";
        HttpClient.send(url, passwordParams, new HttpClient.HttpCallback(this) {
            @Override
            public void onResponse(Object result) {
                handleResponse((JSONObject) result);
            }

            public void handleResponse(JSONObject jsonObject) {
                // Success means a non-null response without an "error" key. Its "msg" is shown and
                // the screen closes; otherwise the error text is shown.
                if (jsonObject != null && !jsonObject.has("error")) {
                    Toast.makeText(getApplicationContext(), jsonObject.optString("msg"), Toast.LENGTH_SHORT).show();
                    onBackPressed();
                } else {
                    Toast.makeText(getApplicationContext(), (jsonObject != null ? jsonObject.optString("error") : null), Toast.LENGTH_SHORT).show();
                }
                // The dialog is dismissed after either branch, so it closes whatever the server
                // answered.
                progressDialog2.dismiss();
            }

            @Override
            public void onError(Request request, Exception error) {
                error.printStackTrace();
                progressDialog2.dismiss();
                Toast.makeText(getApplicationContext(), "服务器繁忙!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Routes clicks by view id: back closes, the code button requests an SMS, and the submit
        // button starts validation.
        switch (viewId) {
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops further ticks from updating the button after the activity is destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }
}
