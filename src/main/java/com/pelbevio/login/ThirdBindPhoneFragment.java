/*
 * Lets a user who signed in through a third-party account bind a phone number and password to it,
 * then log in. A click on the register button runs checkInput, which on valid input calls
 * fillParams to build the request in the shared loginParams object, and then bindPhone, which
 * posts it. The callback decides the outcome: success stores the session and opens the main
 * screen, status -6 sends the same parameters to SMS verification, and other failures show a
 * toast. The views and the mainIntent are looked up or built in onActivityCreated, so no click can
 * be handled before that runs.
 */
package com.pelbevio.login;

import okhttp3.Request;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.CycleInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.pelbevio.R;
import com.pelbevio.common.base.MyApplication;
import com.pelbevio.common.util.ByteEncoder;
import com.pelbevio.common.util.HttpClient;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.util.manager.UserSession;
import com.pelbevio.common.widget.ClearEditText;
import com.pelbevio.common.widgets.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class ThirdBindPhoneFragment extends Fragment implements View.OnClickListener {

    private Context           context;
    private Intent            mainIntent;
    private FragmentActivity  activity;
    private LoadingDialog     loadingDialog;
    private View              rootView;
    private ClearEditText     phoneEdit;
    private EditText          passwordEdit;
    /**
     * One request body is kept for the fragment's whole life. putOpt overwrites keys on each press
     * but never clears the object, and the status -6 redirect serializes this same object.
     */
    private final JSONObject loginParams        = new JSONObject();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("ExampleFragment--onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each of the three response handlers dismisses this dialog when a request ends.
        this.loadingDialog = new LoadingDialog(getActivity());
        return inflater.inflate(R.layout.fragment_right_register, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.activity = getActivity();
        this.context = getContext();
        // getView returns the layout inflated in onCreateView, so the lookups below depend on that
        // method having returned it.
        this.rootView = getView();
        Button resetBtn = (Button) rootView.findViewById(R.id.id_btn_reg);
        resetBtn.setOnClickListener(this);
        this.phoneEdit    = (ClearEditText) rootView.findViewById(R.id.id_edit_mobileNO);
        this.passwordEdit = (EditText)      rootView.findViewById(R.id.id_edit_pwd);

        // Targets MainActivity for a successful bind; handleError may retarget this same Intent to
        // SMSLoginActivity with setClass.
        this.mainIntent= new Intent(context, MainActivity.class);
        IconFontUtil.applyFont(context, rootView.findViewById(R.id.id_fa_phone),    "iconfont_pelbevio.ttf");
        IconFontUtil.applyFont(context, rootView.findViewById(R.id.id_fa_envelope), "iconfont_pelbevio.ttf");
        IconFontUtil.applyFont(context, rootView.findViewById(R.id.id_fa_lock),     "iconfont_pelbevio.ttf");
    }

    private void checkInput() {
        // Each flag is true when its field is empty. If both are empty, the phone field wins the
        // shake and the toast.
        boolean isPhone = TextUtils.isEmpty(this.phoneEdit.getText().toString());
        boolean isPwd = TextUtils.isEmpty(this.passwordEdit.getText().toString());
        if (isPhone || isPwd) {
            View vv = (View) (isPhone ? this.phoneEdit.getParent().getParent() : this.passwordEdit.getParent().getParent());
            // The view is shaken by its container two levels up. CycleInterpolator(3) over 500 ms
            // swings the offset between +10 and -10 three times and ends at 0. The animation
            // starts without an explicit start().
            vv.animate().translationX(10).setInterpolator( new CycleInterpolator(3)).setDuration(500);
            if (isPhone) {
                Toast.makeText(this.context, R.string.loginUser_hint, Toast.LENGTH_SHORT).show();
            } else if (isPwd) {
                Toast.makeText(this.context, R.string.loginPwd_hint, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        fillParams();
    }
    /**
     * Reads the "userJson" extra of the host activity and returns its "third" object. It returns
     * null when the extra is missing or empty, when the extra does not parse, or when "third" is
     * not an object.
     */
    private JSONObject getThirdPartyInfo(){
        String userJsonStr = this.activity.getIntent().getStringExtra("userJson");
        JSONObject jsonObject = null;
        if(!TextUtils.isEmpty(userJsonStr)){
            try {
                jsonObject = new JSONObject(userJsonStr);
                jsonObject = jsonObject.optJSONObject("third");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }
    private void fillParams() {
        try {
            loginParams.putOpt("phone" , this.phoneEdit.getText().toString());
            // The password goes through ByteEncoder.encode as raw bytes of the platform default
            // charset, not as plain text.
            loginParams.putOpt("passwd", ByteEncoder.encode(this.passwordEdit.getText().toString().getBytes()));
            loginParams.putOpt("IMEI", MyApplication.getImei());
            // putOpt does nothing when the value is null, so a null third-party object leaves out
            // "third", or leaves a value from an earlier press.
            loginParams.putOpt("third", getThirdPartyInfo());
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // The phone was already checked as non-empty, so this test passes whenever the puts above
        // succeed.
        if (loginParams.length() > 0) {
            bindPhone();
        }
    }
    private void bindPhone() {
        String url = "https://api.example/user/thirdBindPhone.jspx";
        HttpClient.send(url, loginParams, new HttpClient.HttpCallback(this.context) {
            @Override
            public void onResponse(Object result) {
                handleResponse((JSONObject) result);
            }

            public void handleResponse(JSONObject result) {
                // A null result, or one with an "error" key, only shows a toast. A null result
                // shows a toast with null text.
                if (result == null || result.has("error")) {
                    Toast.makeText(ThirdBindPhoneFragment.this.context, result != null ? result.optString("error") : null, Toast.LENGTH_SHORT).show();
                } else {
                    // The session decides success. Only when the user info is saved does the code
                    // open the main screen and close the login screens.
                    boolean success = UserSession.saveUserInfo(result);
                    if (success) {
                        ThirdBindPhoneFragment.this.startActivity(mainIntent);
                        // Broadcast so that other login screens listening for this action can
                        // finish as well.
                        ThirdBindPhoneFragment.this.activity.sendBroadcast(new Intent("LOGINACTIVITY_FINISH"));
                        ThirdBindPhoneFragment.this.activity.finish();
                    } else {
                        Toast.makeText(ThirdBindPhoneFragment.this.context, "服务器异常", Toast.LENGTH_LONG).show();
                    }
                    // The server's "msg" is shown after either branch, even when saving failed.
                    Toast.makeText(ThirdBindPhoneFragment.this.context, result.optString("msg"), Toast.LENGTH_SHORT).show();
                }
                loadingDialog.dismiss();
            }

            @Override
            public void handleError(Request request, JSONObject result) {
                loadingDialog.dismiss();
                //客户端用户本地登录未验证，跳转至验证界面
                if(result.has("status") && result.optInt("status") == -6){
                    mainIntent.setClass(ThirdBindPhoneFragment.this.context, SMSLoginActivity.class);
                    // Hands the full bind request, third-party info included, to the verification
                    // screen as a JSON string.
                    mainIntent.putExtra("LOGIN_USERINFO", loginParams.toString());
                    startActivity(mainIntent);
                    activity.finish();
                }
            }

            @Override
            public void onError(Request request, Exception e) {
                e.printStackTrace();
                loadingDialog.dismiss();
                Toast.makeText(ThirdBindPhoneFragment.this.context, "服务器繁忙!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
    @Override
    public void onClick(View v) {
        // Only the register button is wired to this listener.
        switch (v.getId()){
            case R.id.id_btn_reg:
                checkInput();
                break;
        }
    }
}
