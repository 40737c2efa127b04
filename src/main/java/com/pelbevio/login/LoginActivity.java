/*
 * Runs the login screen: a phone-and-password form, plus WeChat, QQ and Weibo sign-in through
 * ShareSDK. Form login checks both fields, encodes the password, fills the shared loginParams and
 * posts it. Third-party sign-in turns the platform's user map into a JSON object and posts it to a
 * separate endpoint. On either path, success stores the user through UserSession and opens
 * MainActivity, while status codes in the error JSON send the user to SMS login, password init or
 * register-bind screens. One loginIntent serves every navigation, with its target class set again
 * before each start, and SDK failures reach the UI as toasts through messageHandler's what codes.
 */
package com.pelbevio.login;

import okhttp3.Request;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.CycleInterpolator;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.utils.WechatClientNotExistException;

import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.base.MyApplication;
import com.pelbevio.common.util.ByteEncoder;
import com.pelbevio.common.util.HttpClient;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.util.manager.UserSession;
import com.pelbevio.common.widgets.LoadingDialog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登陆界面
 */

public class LoginActivity extends BaseActivity {

    /**
     * 登陆的用户名输入框
     */
    private EditText userNameEdit;
    /**
     * 密码输入框
     */
    private EditText pwdEdit;

    /**
     * 跳转用的意图
     */
    private Intent loginIntent;
    /**
     * 加载框
     */
    private LoadingDialog loadingDialog;
    /**
     * 第三方登陆时要 反回的用户昵称key
     */
    private String nickNameKey = "nickName";

    /**
     * 登陆参数
     */
    private JSONObject loginParams = new JSONObject();

    /**
     * 接收关闭消息的广播接收者
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast that reaches this receiver closes the screen. It is registered only
            // for the LOGINACTIVITY_FINISH action in initUserData and unregistered in onDestroy.
            finish();
        }
    };

    /**
     * 处理信息的handler
     */
    private Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Maps what codes to UI actions on the handler's thread, so SDK listeners can raise
            // toasts by posting a message. Code 0 is sent when the WeChat client is missing and
            // code 1 for other SDK errors. Code 2 shows the same no-network toast as 1, code 3
            // dismisses the loading dialog, code 4 shows a parse-error toast, and other codes do
            // nothing. Only codes 0 and 1 are sent from this class.
            switch (msg.what){
                case 0:
                    Toast.makeText(getApplicationContext(), R.string.qqSinaWeboException,Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    Toast.makeText(getApplicationContext(), R.string.noNetwork,Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    Toast.makeText(getApplicationContext(), R.string.noNetwork,Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    // The dialog is only created in initUserData, so a message handled before that
                    // point must not touch it.
                    if (loadingDialog!= null) {
                        loadingDialog.dismiss();
                    }
                    break;
                case 4:
                    Toast.makeText(getApplicationContext(), R.string.dataParseException,Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 创建登陆界面
     *
     * @param savedInstanceState 存储的属性
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initializes ShareSDK with this context before any ShareSDK.getPlatform call made from
        // the click handlers.
        ShareSDK.initSDK(this,false);
        setContentView(R.layout.activity_login);
        // Called after setContentView, so any view lookups it triggers find the inflated layout.
        super.initActivity();
    }

    /**
     * 初始化用户数据
     */
    @Override
    public void initUserData() {
        // Created once and reused by every navigation on this screen. MainActivity is only the
        // default, and each path sets its own target class before starting.
        loginIntent = new Intent();

        loginIntent.setClass(this,MainActivity.class);

        // 注册意图过滤器
        IntentFilter intentFilter = new IntentFilter("LOGINACTIVITY_FINISH");
        // 注册广播接收者
        registerReceiver(finishReceiver,intentFilter);

        // Shown by attemptLogin and dismissed by the form-login callbacks, by messageHandler code
        // 3, and in onDestroy.
        loadingDialog = new LoadingDialog(this);

        // Registers with the WeChat API before the user can tap the WeChat icon.
        initWechatShare();
    }

    /**
     * 初始化界面的View对象
     */
    @Override
    public void initViews() {
        // The title comes from the activity's own title. This activity is the click listener for
        // six views, and onClick tells them apart by id.
        TextView titleText = (TextView) findViewById(R.id.id_text_title);
        titleText.setText(getTitle());
        userNameEdit = (EditText) findViewById(R.id.id_edit_userName);
        pwdEdit = (EditText) findViewById(R.id.id_edit_pwd);
        findViewById(R.id.id_fa_weCaht).setOnClickListener(this);
        findViewById(R.id.id_fa_qq).setOnClickListener(this);
        findViewById(R.id.id_fa_message).setOnClickListener(this);
        findViewById(R.id.id_btn_login).setOnClickListener(this);
        findViewById(R.id.id_text_reg).setOnClickListener(this);
        findViewById(R.id.id_text_forgetPwd).setOnClickListener(this);
    }

    /**
     * 设置图标字体
     */
    @Override
    public void initTitleBar() {
        // Five views get the icon font. The phone and lock icons are decorative here and have no
        // click listener.
        IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_weCaht),
                "iconfont_pelbevio.ttf");
        IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_qq),
                "iconfont_pelbevio.ttf");
        IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_message),
                "iconfont_pelbevio.ttf");

        IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_phone),
                "iconfont_pelbevio.ttf");
        IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_lock),
                "iconfont_pelbevio.ttf");
    }

    /**
     * 向微信注册应用
     */
    private void initWechatShare() {
        String APP_ID = "YOUR_WECHAT_APP_ID";
        // The same id is passed to createWXAPI and to registerApp, and the third argument turns on
        // signature checking.
        WXAPIFactory.createWXAPI(getApplicationContext(), APP_ID, true).registerApp(APP_ID);
    }

    /**
     * 尝试登陆
     */
    private void attemptLogin(){
        // 是否 为空
        boolean userIsEmpty = TextUtils.isEmpty(userNameEdit.getText().toString());
        // 密码是否 为空
        boolean pwdIsEmpty = TextUtils.isEmpty(pwdEdit.getText().toString());

        // 要晃动的视图
        View focusView;

        // 如果不为空
        if (!userIsEmpty && !pwdIsEmpty) {
            // Both fields are non-empty here. The password bytes go through ByteEncoder before
            // sending, and putOpt overwrites existing keys in the field-level loginParams, so a
            // repeated attempt replaces the earlier phone, password and IMEI. A null value is
            // skipped by putOpt and not stored.
            try {
                //加密
                String pwdStr = ByteEncoder.encode(pwdEdit.getText().toString().getBytes());
                loginParams.putOpt("phone", userNameEdit.getText().toString());
                loginParams.putOpt("passwd", pwdStr);
                loginParams.putOpt("IMEI", MyApplication.getImei());
            } catch (JSONException e) {
                // A JSON failure is only logged. The request is still sent with whatever keys were
                // already put.
                e.printStackTrace();
            }

            loadingDialog.setMessage("玩命加载中...");
            loadingDialog.setMessage("");
            // The dialog stays up until the response, server-error or transport-error callback
            // dismisses it.
            loadingDialog.show();

            requestLogin(loginParams);
        }else {
            // The username is checked first, so when both fields are empty only the username row
            // shakes and its hint toast appears. Example: an empty username with password "x"
            // shakes the username row's grandparent view and shows loginUser_hint. The shake
            // animates translationX toward 10 through CycleInterpolator(3) over 500 ms, so the
            // view swings between +10 and −10 three times and ends back at 0.
            if (userIsEmpty) {
                focusView = (View) userNameEdit.getParent().getParent();
            } else {
                focusView = (View) pwdEdit.getParent().getParent();

            }

            //晃动效果
            focusView.animate().translationX(10).setInterpolator(new CycleInterpolator(3))
                    .setDuration(500);

            if (userIsEmpty) {
                Toast.makeText(this, R.string.loginUser_hint, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, R.string.loginPwd_hint, Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * 请求登录
     *
     * @param parames 登陆的键值对
     */
    private void requestLogin(final JSONObject parames) {
        String url = "https://server.example/user/login.jspx";

        // The callback is built with this activity, and onResponse casts the response to
        // JSONObject before handing it on.
        HttpClient.send(url, parames, new HttpClient.HttpCallback(this) {
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject userInfoJson) {
                // Dismissed before the user data is saved, so the dialog closes whether or not
                // saving succeeds.
                loadingDialog.dismiss();

                //保存用户信息
                boolean isSuccessFull = UserSession.saveUserInfo(userInfoJson);

                // If saveUserInfo returns false, a serverBusy toast appears and the user stays on
                // the login screen.
                if (isSuccessFull) {
                    loginIntent.setClass(getApplicationContext(),MainActivity.class);

                    startActivity(loginIntent);
                    // Finishing after the start removes the login screen from the back stack.
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(),R.string.serverBusy,Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void handleError(Request request, JSONObject error) {
                loadingDialog.dismiss();
                // An error without "status" causes no navigation and no toast. Status -6 opens SMS
                // login and -7 opens password init. With any status, a non-empty "error" text is
                // also shown as a toast.
                if(error.has("status")) {
                    int status = error.optInt("status");
                    if(status == -6) {
                        loginIntent.setClass(getApplicationContext(), SMSLoginActivity.class);
                        // parames is the shared loginParams, so the SMS screen receives the
                        // encoded password and IMEI along with the phone.
                        loginIntent.putExtra("LOGIN_USERINFO", parames.toString());
                        startActivity(loginIntent);
                    } else if(status == -7) {//跳转到 密码初始化界面

                        loginIntent.setClass(getApplicationContext(), PasswordInitLoginActivity.class);
                        // The password-init screen gets the phone as currently typed, not the
                        // value stored in loginParams.
                        loginIntent.putExtra("PHONENO_KEY", userNameEdit.getText().toString());
                        startActivity(loginIntent);
                    }

                    if(error.has("error")) {
                        String responseStr = error.optString("error");
                        if(!TextUtils.isEmpty(responseStr)) {
                            Toast.makeText(LoginActivity.this, responseStr, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }

            @Override
            public void onError(Request erro, Exception e) {
                // A transport failure is logged and the dialog closed, with no message to the
                // user.
                e.printStackTrace();
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * 第三方账号登陆请求
     *
     * @param parames 第三方账号信息
     */
    private void requestThirdLogin(final JSONObject parames) {
        String url = "https://server.example/user/thirdLogin.jspx";
        // userInfo wraps the platform data under "third". The request body is parames itself, and
        // userInfo is only forwarded to the next screen on error.
        final JSONObject userInfo = new JSONObject();
        try {
            userInfo.putOpt("third", parames);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpClient.send(url, parames, new HttpClient.HttpCallback(this) {
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject userInfoJson) {

                //保存用户信息
                boolean isSuccessFull = UserSession.saveUserInfo(userInfoJson);

                // No else branch: if saving fails, the screen stays and nothing is shown.
                if (isSuccessFull) {
                    loginIntent.setClass(getApplicationContext(),MainActivity.class);

                    // finish() only schedules the close, so the following startActivity still
                    // launches MainActivity.
                    finish();
                    startActivity(loginIntent);
                }
            }

            @Override
            public void handleError(Request request, JSONObject error) {
                super.handleError(request, error);
                // optInt returns 0 when "status" is missing, so no branch below matches and
                // nothing starts.
                int status = error.optInt("status");
                if(status == -4){//跳转到 注册绑定界面，进行绑定手机操作
                    // Status -4 sends the user to register-bind with {"third": platform data} as
                    // userJson.
                    loginIntent.setClass(getApplicationContext(), RegisterBindActivity.class);
                    if(userInfo != null) {
                        loginIntent.putExtra("userJson", userInfo.toString());
                    }
                }
                // With a "phone" in the error, userInfo becomes {"phone": that value} alone,
                // because "third" is removed, and is passed as LOGIN_USERINFO. Without a phone,
                // the SMS screen opens with no extra from this path.
                if(status == -6) { //转到 短信验证码 登陆页面
                    loginIntent.setClass(getApplicationContext(), SMSLoginActivity.class);

                    if(error.has("phone")) {
                        try {
                            userInfo.put("phone", error.optString("phone"));
                            userInfo.remove("third");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        loginIntent.putExtra("LOGIN_USERINFO", userInfo.toString());
                    }
                }
                // One start serves both redirect codes. Any other status leaves the screen as it
                // is.
                if (status == -4 || status == -6) startActivity(loginIntent);
            }

            @Override
            public void onError(Request request, Exception e) {
                // Only logged; the user sees nothing.
                e.printStackTrace();
            }
        });
    }

    /**
     * 处理第三方登陆后的用户信息
     *
     * @param parames 第三方登陆后，用户 信息
     */
    private void handleThirdUserInfo(JSONObject parames){
        // A null argument shows serverBusy instead of sending a request.
        if (parames != null) {
            requestThirdLogin(parames);
        } else {
            Toast.makeText(getApplicationContext(),R.string.serverBusy,Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 使用微信账号登陆
     */
    private void loginWithWechat() {
        Platform wechat = ShareSDK.getPlatform(this,
                Wechat.NAME);

        wechat.setPlatformActionListener(new PlatformActionListener() {

            @Override
            public void onComplete(Platform platform, int i,
                                   HashMap<String, Object> stringObjectHashMap) {
                // Builds the server's third-party fields from WeChat's user map. Both ids get the
                // "wx-" prefix, which keeps them apart from the "qq-" and "wb-" ids. Example:
                // unionid "abc" becomes uniqueId "wx-abc".
                JSONObject parames = null;
                try {
                    parames = new JSONObject();
                    parames.put("uniqueId","wx-"
                            + stringObjectHashMap.get("unionid").toString());
                    parames.put("openId","wx-"
                            + stringObjectHashMap.get("openid").toString());
                    parames.put("headImg", stringObjectHashMap.get("headimgurl")
                            .toString());
                    parames.put(nickNameKey, stringObjectHashMap.get("nickname").toString());

                    parames.put("IMEI", MyApplication.getImei());

                } catch (JSONException e) {
                    // A JSON failure leaves a partly filled object, and it is still sent to
                    // handleThirdUserInfo.
                    e.printStackTrace();
                }

                handleThirdUserInfo(parames);
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                // Drops the stored platform account so the next tap starts a fresh authorization.
                platform.removeAccount();

                // A missing WeChat client gets its own toast (code 0). Every other error shows the
                // no-network toast (code 1).
                if (throwable instanceof WechatClientNotExistException) {
                    messageHandler.sendMessage(Message.obtain(messageHandler, 0));
                } else {
                    messageHandler.sendMessage(Message.obtain(messageHandler, 1));
                }
            }

            @Override
            public void onCancel(Platform platform, int i) {
                // Cancelling clears the account and shows nothing.
                platform.removeAccount();
            }
        });

        // Asks for the authorized user's own profile, and the result arrives in the listener set
        // above.
        wechat.showUser(null);
    }

    /**
     * 使用QQ账号登陆
     */
    private void loginWithQq() {
        Platform qq = ShareSDK.getPlatform(this,
                QQ.NAME);

        qq.setPlatformActionListener(new PlatformActionListener() {

            @Override
            public void onComplete(Platform platform, int i,
                                   HashMap<String, Object> stringObjectHashMap) {
                // Proceeds only when the map has "figureurl". Otherwise the callback ends
                // silently. uniqueId and openId both take the platform's stored user id, and the
                // head image comes from "figureurl_qq_2".
                if (stringObjectHashMap.containsKey("figureurl")) {
                    JSONObject parames = null;
                    try {
                        parames = new JSONObject();
                        parames.put("uniqueId","qq-"
                                + platform.getDb().getUserId());
                        parames.put("openId","qq-"
                                + platform.getDb().getUserId());
                        parames.put("headImg", stringObjectHashMap
                                .get("figureurl_qq_2").toString());
                        parames.put(nickNameKey, stringObjectHashMap.get("nickname")
                                .toString());

                        parames.put("IMEI", MyApplication.getImei());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    handleThirdUserInfo(parames);
                }
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                platform.removeAccount();
                // Every QQ error maps to the no-network toast.
                messageHandler.sendMessage(Message.obtain(messageHandler, 1));
            }

            @Override
            public void onCancel(Platform platform, int i) {
                platform.removeAccount();
            }
        });

        qq.showUser(null);
    }

    /**
     * 使用新浪账号登陆
     */
    private void loginWithWeibo() {
        Platform qq = ShareSDK.getPlatform(this,
                SinaWeibo.NAME);

        qq.setPlatformActionListener(new PlatformActionListener() {

            @Override
            public void onComplete(Platform platform, int i,
                                   HashMap<String, Object> stringObjectHashMap) {
                JSONObject parames = null;
                try {
                    parames = new JSONObject();
                    // Weibo's "idstr" fills both ids with the "wb-" prefix, and the nickname comes
                    // from "screen_name".
                    parames.put("uniqueId","wb-"
                            + stringObjectHashMap.get("idstr").toString());
                    parames.put("openId","wb-"
                            + stringObjectHashMap.get("idstr").toString());
                    parames.put("headImg", stringObjectHashMap.get("profile_image_url")
                            .toString());
                    parames.put(nickNameKey, stringObjectHashMap.get("screen_name")
                            .toString());

                    parames.put("IMEI", MyApplication.getImei());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                handleThirdUserInfo(parames);
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                platform.removeAccount();
                // Every Weibo error maps to the no-network toast.
                messageHandler.sendMessage(Message.obtain(messageHandler, 1));

            }

            @Override
            public void onCancel(Platform platform, int i) {
                platform.removeAccount();
            }
        });

        qq.showUser(null);
    }

    /**
     *点击事件处理
     *
     * @param view 被点击的View对象
     */
    @Override
    public void onClick(View view) {
        // Clicks on ids not listed here are ignored.
        switch (view.getId()){
            case R.id.id_btn_login://尝试登陆
                attemptLogin();
                break;

            case R.id.id_text_reg:
                // Register and forgot-password reuse loginIntent, changing only its target class.
                loginIntent.setClass(this,RegisterActivity.class);
                startActivity(loginIntent);
                break;

            case R.id.id_text_forgetPwd:
                loginIntent.setClass(this,PasswordInitActivity.class);
                startActivity(loginIntent);
                break;

            case R.id.id_fa_weCaht: // 微信账号登陆
                loginWithWechat();
                break;

            case R.id.id_fa_qq: // QQ账号登陆
                loginWithQq();
                break;

            case R.id.id_fa_message: // 新浪微博账号登陆
                loginWithWeibo();
                break;
        }
    }

    /**
     * 执行销毁工作
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (finishReceiver != null) {
            // Matches the registration in initUserData.
            unregisterReceiver(finishReceiver);
        }
        if(loadingDialog != null) {
            // Closes the dialog so it does not outlive the activity's window.
            loadingDialog.dismiss();
        }
    }

}
