/*
 * Logs a user in with a phone number and an SMS code. onCreate sets the layout and calls
 * BaseActivity.initActivity, while the overrides here create the loading dialog, wire the views
 * and set the icon fonts. Taps go through onClick: the login button runs attemptLogin and then
 * postLogin, and the code button runs sendSmsCode, which starts a 60-second lock. loginParams is
 * shared; loadLoginInfo may seed it with a "third" object from the "LOGIN_USERINFO" extra, and
 * each attempt overwrites phone, code and IMEI. A saved session sends the "LOGINACTIVITY_FINISH"
 * broadcast, opens the main screen and closes this one.
 */
package com.pelbevio.login;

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
import com.pelbevio.common.base.MyApplication;
import com.pelbevio.common.util.HttpClient;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.util.manager.UserSession;
import com.pelbevio.common.widgets.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 使用短信验证码登陆界面
 */
public class SMSLoginActivity extends BaseActivity {

    private TextView phoneEdit;
    private EditText authCodeEdit,passwordEdit;
    private TextView authButton;
    /**
     * Holds "third" from loadLoginInfo for the life of the activity, while attemptLogin overwrites
     * phone, smsCode and IMEI on each try.
     */
    private final JSONObject loginParams = new JSONObject();
    private LoadingDialog loadingDialog;

    /**
     * Same 60000 ms lock as on registration: ticks each second with the whole seconds left, then
     * re-enables the button.
     */
    private final CountDownTimer countDownTimer = new CountDownTimer(60000, 1000) {
        public void onTick(long millisUntilFinished) {
            authButton.setClickable(false);
            authButton.setEnabled(false);
            authButton.setText( millisUntilFinished / 1000 + "秒后重发");
        }

        public void onFinish() {
            authButton.setClickable(true);
            authButton.setEnabled(true);
            authButton.setText(R.string.getAuthenticode_but_text);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_with_sms);
        // setContentView comes first so view lookups made during initialisation find this layout's
        // views.
        super.initActivity();
    }

    @Override
    public void initUserData() {
        // Created before any request can be made, because attemptLogin shows it and every
        // postLogin callback dismisses it.
        loadingDialog = new LoadingDialog(this);
    }


    @Override
    public void initViews() {
        findViewById(R.id.id_fa_back).setOnClickListener(this);
        TextView title = (TextView) findViewById(R.id.id_text_title);
        title.setText(getTitle());

        findViewById(R.id.login).setOnClickListener(this);

        phoneEdit = (TextView) findViewById(R.id.id_edit_mobileNO);
        // Runs right after phoneEdit is found because it writes the remembered phone number into
        // that view.
        loadLoginInfo();
        authCodeEdit = (EditText) findViewById(R.id.id_edit_authenticode);
        authButton = (TextView) findViewById(R.id.id_text_authBtn);
        authButton.setOnClickListener(this);
    }

    /**
     * 加载之前使用过的登陆信息 ,手机号码,三方的userInfo 需要保存到页面上来
     */
    private void loadLoginInfo(){
        // A missing bundle, missing key or empty string each skip prefilling, and malformed JSON
        // only prints a trace.
        Bundle extras = getIntent().getExtras();
        if(extras!=null) {
            if (extras.containsKey("LOGIN_USERINFO")) {
                String loginUserInfo = extras.getString("LOGIN_USERINFO");
                if (!TextUtils.isEmpty(loginUserInfo)) {
                    try {
                        JSONObject userInfo = new JSONObject(loginUserInfo);
                        if (userInfo != null) {
                            if (userInfo.has("phone")) {
                                String phone = userInfo.optString("phone");
                                if (phoneEdit != null) {
                                    phoneEdit.setText(phone);
                                }
                            }
                            if (userInfo.has("third")) {
                                // The third-party object is stored in loginParams once, so it goes
                                // with every login attempt from this screen.
                                loginParams.putOpt("third",userInfo.optJSONObject("third"));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    /**
     * 当前界面的登陆操作
     */
    private void attemptLogin() {

        // Both phone and code are required before any request; neither is checked for format.
        final boolean loginUserNullFlag = TextUtils.isEmpty(phoneEdit.getText().toString());
        final boolean loginCodeNullFlag = TextUtils.isEmpty(authCodeEdit.getText().toString());
        if (!loginUserNullFlag && !loginCodeNullFlag) {
            try {
                loginParams.putOpt("phone", phoneEdit.getText().toString());
                loginParams.putOpt("smsCode", authCodeEdit.getText().toString());
                loginParams.putOpt("IMEI", MyApplication.getImei());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            loadingDialog.setProgressText("玩命加载中...");
            loadingDialog.setProgressText("");
            loadingDialog.show();
            postLogin();
        } else {
            // The phone row shakes if the phone is empty, otherwise the code row.
            View errorView = loginUserNullFlag ? (View) phoneEdit.getParent().getParent() : loginCodeNullFlag ? (View) authCodeEdit.getParent().getParent() : (View) passwordEdit.getParent().getParent();
            errorView.animate()
                    .translationX(10)
                    .setInterpolator(new CycleInterpolator(3))
                    .setDuration(500);
            if (loginUserNullFlag) {
                Toast.makeText(this, R.string.loginUser_hint, Toast.LENGTH_SHORT).show();
            } else if (loginCodeNullFlag) {
                Toast.makeText(this, R.string.authenticode_alter, Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * 使用短信验证码
     */
    private void postLogin() {
        HttpClient.send("https://api.app.example/user/validate.jspx", loginParams,new HttpClient.HttpCallback(this){

            @Override
            public void onResponse(Object obj) {
                handleResponse((JSONObject) obj);
            }

            public  void handleResponse(JSONObject response) {
                // Each callback path dismisses the loading dialog first, so it never stays on
                // screen after a reply or a failure.
                loadingDialog.dismiss();
                // Success depends only on UserSession.saveUserInfo returning true for the reply;
                // any other result shows the server-busy toast and the user stays here.
                boolean b = UserSession.saveUserInfo(response);
                if (b) {
                    // The broadcast goes out before the main screen starts, so any receiver
                    // registered for "LOGINACTIVITY_FINISH" can close before this activity
                    // finishes.
                    sendBroadcast(new Intent("LOGINACTIVITY_FINISH"));
                    startActivity(new Intent(getApplicationContext(), MainActivity.class));
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.serverBusy, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void handleError(Request req, JSONObject json) {
                loadingDialog.dismiss();
            }

            @Override
            public void onError(Request ex, Exception e) {
                loadingDialog.dismiss();
                e.printStackTrace();
            }

        } );
    }

    /**
     * 发送验证
     */
    private void sendSmsCode() {
        // The code request needs a non-empty phone; the countdown starts before sending, so the
        // button stays locked even if the send fails.
        if( !TextUtils.isEmpty(phoneEdit.getText()) ) {
            countDownTimer.start();
            JSONObject smsParame = new JSONObject();
            try {
                smsParame.putOpt("phone", phoneEdit.getText());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            HttpClient.send("https://api.app.example/user/smsSend.jspx",smsParame,new HttpClient.HttpCallback(this) {
                @Override
                public void onResponse(Object obj) {
                    handleResponse((JSONObject) obj);
                }

                // The reply is ignored; a failure shows only the server-busy toast.
                public  void handleResponse(JSONObject response) {
                }

                @Override
                public void onError(Request ex, Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "服务器繁忙!", Toast.LENGTH_SHORT).show();
                }
            });
        }else{
            View loginButton = (View) phoneEdit.getParent().getParent();
            loginButton.animate()
                    .translationX(10)
                    .setInterpolator(new CycleInterpolator(3))
                    .setDuration(500);
            Toast.makeText(this,"手机号不能为空",Toast.LENGTH_SHORT).show();

        }
    }
    @Override
    public void initTitleBar() {
        IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_back), "iconfont_pelbevio.ttf");
        IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_phone), "iconfont_pelbevio.ttf");
        IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_envelope), "iconfont_pelbevio.ttf");
    }

    @Override
    public void onClick(View v) {
        // The base class sees the click first; this switch then handles login, code and back.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.login:
                attemptLogin();
                break;
            case R.id.id_text_authBtn:
                sendSmsCode();
                break;
            case R.id.id_fa_back:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops ticks from touching authButton after the activity is destroyed.
        if ( countDownTimer != null ) {
            countDownTimer.cancel();
        }
    }
}
