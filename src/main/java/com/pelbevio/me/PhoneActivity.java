/*
 * Changes the user's phone number after SMS verification. The field opens with the cached phone.
 * The code button checks that the phone is not empty, then starts a 60-second countdown that locks
 * the button and requests a code. The save button requires both phone and code before updatePhone
 * posts them. A reply with "msg" stores the server's "newPhone" in the session, broadcasts
 * "UPDATE_USER" with "isPhoneModify", and goes back. The countdown is cancelled in onDestroy, so
 * it stops changing the button once the screen is gone.
 */
package com.pelbevio.me;

import okhttp3.Request;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.CycleInterpolator;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.util.HttpClient;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.util.manager.UserSession;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneActivity extends BaseActivity {
    private EditText phoneEdit;
    private EditText codeEdit;
    private TextView sendCodeButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone);
        super.initActivity();
    }

    @Override
    public void initViews() {
        ((TextView)findViewById(R.id.id_text_title)).setText(R.string.phoneUpdate);
        findViewById(R.id.id_fa_back).setOnClickListener(this);
        findViewById(R.id.saveBtn).setOnClickListener(this);
        phoneEdit = (EditText) findViewById(R.id.phoneNew);
        phoneEdit.setText(UserSession.getUserInfo().optString("phone"));
        codeEdit = (EditText) findViewById(R.id.authenticode);
        sendCodeButton = (TextView) findViewById(R.id.id_text_authBtn);
        sendCodeButton.setOnClickListener(this);
    }

    @Override
    public void initTitleBar() {
        IconFontUtil.applyFont(this, findViewById(R.id.id_fa_back),      "iconfont_pelbevio.ttf");
        IconFontUtil.applyFont(this, findViewById(R.id.id_fa_phone),      "iconfont_pelbevio.ttf");
        IconFontUtil.applyFont(this, findViewById(R.id.id_fa_envelope),      "iconfont_pelbevio.ttf");
    }

    private void checkInput() {
        boolean isPhone = TextUtils.isEmpty(this.phoneEdit.getText().toString());
        boolean isCode = TextUtils.isEmpty(this.codeEdit.getText().toString());
        if (isPhone || isCode) {
            // The phone field is checked first, so when both fields are empty only the phone
            // container shakes and its hint is shown. The shake swings about 10 pixels three times
            // over 500 ms.
            View vv = (View) (isPhone ? this.phoneEdit.getParent().getParent()
                : this.codeEdit.getParent().getParent());
            vv.animate().translationX(10).setInterpolator( new CycleInterpolator(3)).setDuration(500);
            if (isPhone) {
                Toast.makeText(this, R.string.loginUser_hint, Toast.LENGTH_SHORT).show();
            } else if (isCode) {
                Toast.makeText(this, R.string.authenticode_alter, Toast.LENGTH_SHORT).show();
            }
        } else {
            updatePhone();
        }
    }

    /**
     *  请求服务器进行数据保存
     */
    private void updatePhone() {
        final Intent mIntent = new Intent("UPDATE_USER");
        try {
            // Both values go into the object from getUserParams(), and the same accessor supplies
            // the request body.
            getUserParams().putOpt("phone", phoneEdit.getText().toString());
            getUserParams().putOpt("smsCode", codeEdit.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpClient.send("https://api.example/user/phone.jspx", getUserParams(), new HttpClient.HttpCallback(this){
            @Override
            public void onResponse(Object resp) {
                handleResponse((JSONObject) resp);
            }
            public void handleResponse(JSONObject resp) {
                if(resp != null) {
                    // Only a "msg" key means success. An "error" key shows its text, and any other
                    // reply is ignored.
                    if(resp.has("msg")){
                        try {
                            // The cached phone is the server's "newPhone", not the typed number. A
                            // missing key stores "".
                            UserSession.saveUserInfoUnchecked(getUserInfo().putOpt("phone", resp.optString("newPhone")));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        sendBroadcast(mIntent);
                        // Leaves through onBackPressed rather than finish, so the base class's
                        // back handling also runs.
                        onBackPressed();
                    } else if(resp.has("error")){
                        Toast.makeText(getApplicationContext(),resp.optString("error"),Toast.LENGTH_SHORT).show();
                    }
                }
            }
            @Override
            public void handleError(Request request, JSONObject result) {
                super.handleError(request, result);
            }

            @Override
            public void onError(Request request, Exception e) {
                e.printStackTrace();
                Toast.makeText(PhoneActivity.this.getApplicationContext(), "当前无网络连接!",
                    Toast.LENGTH_SHORT).show();
            }
        });
        // The callback broadcasts this same Intent, so the flag is on it whenever the response is
        // handled after this line.
        mIntent.putExtra("isPhoneModify", true);
    }
    private void sendSmsCode() {
        if (TextUtils.isEmpty(this.phoneEdit.getText())) {
            View vv = (View) this.phoneEdit.getParent().getParent();
            vv.animate().translationX(10).setInterpolator(new CycleInterpolator(3)).setDuration(500);
            Toast.makeText(PhoneActivity.this, "86手机号不能为空", Toast.LENGTH_SHORT).show();
        } else {
            // The countdown starts before the request is sent, so the button locks even if the
            // send later fails.
            this.countDownTimer.start();
            JSONObject smsParame = new JSONObject();
            try {
                smsParame.putOpt("phone", this.phoneEdit.getText());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            HttpClient.send("https://api.example/user/smsSend.jspx", smsParame, new HttpClient.HttpCallback(this){

                @Override
                public void onResponse(Object result) {
                    handleResponse((JSONObject) result);
                }

                // The reply to a successful send is not read. A running countdown is the only sign
                // that a code was requested.
                public void handleResponse(JSONObject result) {

                }
                @Override
                public void handleError(Request request, JSONObject result) {
                    super.handleError(request, result);
                }
                @Override
                public void onError(Request request, Exception e) {
                    e.printStackTrace();
                    Toast.makeText(PhoneActivity.this.getApplicationContext(), "服务器繁忙!",
                        Toast.LENGTH_SHORT).show();
                }
            });
        }

    }

    /**
     * Runs for 60000 ms with a tick every 1000 ms. It disables the code button on each tick and
     * enables it again when finished.
     */
    private CountDownTimer countDownTimer = new CountDownTimer(60000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            sendCodeButton.setClickable(false);
            sendCodeButton.setEnabled(false);
            // The label shows whole seconds left, rounded down: 45300 ms left gives 45 followed by
            // the resend suffix.
            sendCodeButton.setText(millisUntilFinished / 1000 + "秒后重发");
        }

        @Override
        public void onFinish() {
            sendCodeButton.setClickable(true);
            sendCodeButton.setEnabled(true);
            sendCodeButton.setText(R.string.getAuthenticode_but_text);
        }
    };

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()){
            case R.id.id_fa_back:
                onBackPressed();
                break;
            // sendSmsCode checks only that the phone is not empty. The saveBtn path also requires
            // the code field.
            case R.id.id_text_authBtn:
                sendSmsCode();
                break;
            case R.id.saveBtn:
                checkInput();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // The timer is cancelled before teardown so that later ticks do not update the views of a
        // destroyed screen.
        countDownTimer.cancel();
        super.onDestroy();
    }
}
