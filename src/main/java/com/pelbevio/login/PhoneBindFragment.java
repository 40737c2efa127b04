/*
 * Registers an account from a phone number, SMS code, password and the child's name, birthday, sex
 * and relation, then opens the main screen once the server accepts it. onActivityCreated finds the
 * views and sends every tap to onClick. onClick either fills a read-only field through a dialog or
 * picker, calls sendSmsCode, or starts validateAndRegister. Registration runs validateAndRegister,
 * then buildRegisterParams, then postRegister, and each step calls the next only if its own checks
 * pass. Every attempt refills the shared registerParams object. A 60-second countdown locks the
 * code button after each send and is cancelled in onDestroy.
 */
package com.pelbevio.login;

import okhttp3.Request;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.CycleInterpolator;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbevio.R;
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

/**
 * 手机绑定注册码页面
 */
public class PhoneBindFragment extends Fragment implements View.OnClickListener {

    private final String tag = getClass().getSimpleName();

    private FragmentActivity activity;
    private Context context;
    private Intent mainIntent;
    private View rootView;

    private LinearLayout sexLayout, relationLayout,birthdayLayout;
    private EditText phoneEdit, authCodeEdit, pwdEdit,birthdayEdit;
    private TextView relationEdit,sexEdit;
    private TextView childNameEdit;
    private TextView authButton;
    private FamilyMembersPicker relationPicker;
    /**
     * Nickname sent at registration. It comes from "third".nickName in the activity's "userJson"
     * extra when that is present; otherwise buildRegisterParams builds it from child name and
     * relation and then keeps that value.
     */
    private String nickName ;

    /**
     * Request body shared by every registration attempt. putOpt overwrites each key per attempt,
     * so the latest field values are what postRegister sends.
     */
    private final JSONObject registerParams = new JSONObject();

    /**
     * Runs for 60000 ms and ticks every 1000 ms. Each tick shows the whole seconds left by integer
     * division, so 42500 ms left shows "42秒后重发", and the button stays disabled until onFinish
     * restores its label and re-enables it.
     */
    private final CountDownTimer countDownTimer = new CountDownTimer(60000, 1000) {
        public void onTick(long millisUntilFinished) {
            authButton.setClickable(false);
            authButton.setEnabled(false);
            authButton.setText(millisUntilFinished / 1000 + "秒后重发");
        }

        public void onFinish() {
            authButton.setClickable(true);
            authButton.setEnabled(true);
            authButton.setText(R.string.getAuthenticode_but_text);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("ExampleFragment--onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching it to the container. Its views are looked up
        // later in onActivityCreated through getView().
        return inflater.inflate(R.layout.fragment_left_register, container, false);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity = getActivity();
        context = getContext();
        rootView = getView();
        getActivity().getApplicationContext();

        // Built once here and only started by postRegister after the session has been saved.
        mainIntent = new Intent(context, MainActivity.class);

        // Both the outer rows and the inner fields get this fragment as click listener, so onClick
        // maps both sets of ids to the same action and a tap anywhere on a row works.
        sexLayout = (LinearLayout) rootView.findViewById(R.id.id_sex);
        sexLayout.setOnClickListener(this);
        birthdayLayout = (LinearLayout) rootView.findViewById(R.id.id_birthday);
        birthdayLayout.setOnClickListener(this);
        relationLayout = (LinearLayout) rootView.findViewById(R.id.id_relation);
        relationLayout.setOnClickListener(this);

        phoneEdit = (EditText) rootView.findViewById(R.id.id_edit_mobileNO);
        pwdEdit = (EditText) rootView.findViewById(R.id.id_edit_pwd);
        authCodeEdit = (EditText) rootView.findViewById(R.id.id_edit_authenticode);
        childNameEdit = (EditText) rootView.findViewById(R.id.id_text_childName);
        authButton = (TextView) rootView.findViewById(R.id.id_text_authBtn);
        authButton.setOnClickListener(this);
        birthdayEdit = (EditText) rootView.findViewById(R.id.id_text_calendar);
        // TYPE_NULL keeps the soft keyboard from opening, so birthday, relation and sex can only
        // be filled through the date picker, relation picker and sex dialog.
        birthdayEdit.setInputType(InputType.TYPE_NULL);
        relationEdit = (EditText) rootView.findViewById(R.id.id_edit_relation);
        sexEdit =  (EditText) rootView.findViewById(R.id.id_edit_sex);
        relationEdit.setInputType(InputType.TYPE_NULL);
        sexEdit.setInputType(InputType.TYPE_NULL);
        sexEdit.setOnClickListener(this);
        birthdayEdit.setOnClickListener(this);
        relationEdit.setOnClickListener(this);
        rootView.findViewById(R.id.id_btn_reg).setOnClickListener(this);

        // The picker reports the chosen position to RelationClickListener, which writes the
        // matching relation text into relationEdit.
        relationPicker = new FamilyMembersPicker(context,new RelationClickListener());

        // An optional JSON extra from the hosting activity. If it is absent, holds no "third"
        // object or fails to parse, nickName stays null or empty, and buildRegisterParams derives
        // a nickname instead.
        String userJsonStr = activity.getIntent().getStringExtra("userJson");
        if(!TextUtils.isEmpty(userJsonStr)){
            try {
                JSONObject userJson = new JSONObject(userJsonStr);
                JSONObject third = userJson.optJSONObject("third");
                if (third != null) {
                    // optString returns an empty string when "nickName" is missing, which
                    // buildRegisterParams also treats as empty.
                    nickName = third.optString("nickName");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }



        IconFontUtil.setIconFont(context, rootView.findViewById(R.id.login_layout), "iconfont_pelbevio.ttf");
        IconFontUtil.setIconFont(context, rootView.findViewById(R.id.id_fa_back), "iconfont_pelbevio.ttf");

    }


    @Override
    public void onPause() {
        super.onPause();
        System.out.println("ExampleFragment--onPause");

    }

    @Override
    public void onResume() {
        super.onResume();
        System.out.println("ExampleFragment--onResume");
    }

    @Override
    public void onStop() {
        super.onStop();
        System.out.println("ExampleFragment--onStop");
    }


    /**
     * 发送短信验证码
     */
    private void sendSmsCode() {
        // The only check is that the phone field is non-empty; the number's format is not checked
        // before the request.
        if( !TextUtils.isEmpty(phoneEdit.getText()) ) {
            // The countdown starts before the request is sent, so the button stays locked for the
            // full 60 seconds even if the send fails.
            countDownTimer.start();
            JSONObject smsParameter = new JSONObject();
            try {
                smsParameter.putOpt("phone", phoneEdit.getText());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            HttpClient.send("https://api.app.example/user/smsSend.jspx",smsParameter
                    , new HttpClient.HttpCallback(context) {
                @Override
                public void onResponse(Object obj) {
                    // The reply body is ignored; after a successful send the running countdown is
                    // the only visible sign.
                    handleResponse((JSONObject) obj);
                }

                public  void handleResponse(JSONObject response) {
                }

                @Override
                public void handleError(Request req, JSONObject json) {
                    super.handleError(req,json);
                }

                @Override
                public void onError(Request ex, Exception e) {
                    e.printStackTrace();
                    // Network or server failures only print the trace and show a short "server
                    // busy" toast; the countdown keeps running.
                    Toast.makeText(context, "服务器繁忙!", Toast.LENGTH_SHORT).show();
                }
            });
        }else{
            // The grandparent of the field is the whole input row. translationX(10) with
            // CycleInterpolator(3) makes it shake back and forth three times over 500 ms.
            View loginButton = (View) phoneEdit.getParent().getParent();
            loginButton.animate()
                    .translationX(10)
                    .setInterpolator(new CycleInterpolator(3))
                    .setDuration(500);
            Toast.makeText(context,"手机号不能为空",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 校验输入并注册
     */
    private void validateAndRegister() {
        // Each flag is true when its field is empty; all seven fields are required.
        final boolean userFlag = TextUtils.isEmpty(phoneEdit.getText().toString());
        final boolean codeFlag = TextUtils.isEmpty(authCodeEdit.getText().toString());
        final boolean pwdFlag = TextUtils.isEmpty(pwdEdit.getText().toString());
        final boolean childNameFlag = TextUtils.isEmpty(childNameEdit.getText().toString());
        final boolean birthdayFlag = TextUtils.isEmpty(birthdayEdit.getText().toString());
        final boolean sexFlag = TextUtils.isEmpty(sexEdit.getText().toString());
        final boolean relationFlag = TextUtils.isEmpty(relationEdit.getText().toString());

        if (userFlag || codeFlag || pwdFlag || childNameFlag || birthdayFlag || sexFlag || relationFlag) {
            // Picks the first empty field in the order phone, code, password, child name,
            // birthday, sex, relation; the last branch is relation because at least one flag is
            // set. Only that row shakes, and the toast below matches it.
            View errorView = userFlag ? (View) phoneEdit.getParent().getParent()
                    : codeFlag ? (View) authCodeEdit.getParent().getParent()
                    : pwdFlag ? (View) pwdEdit.getParent().getParent()
                    : childNameFlag ? (View) childNameEdit.getParent().getParent()
                    : birthdayFlag ? (View) birthdayEdit.getParent().getParent()
                    : sexFlag ? (View) sexEdit.getParent().getParent()
                    : (View) relationEdit.getParent().getParent();
            errorView.animate()
                    .translationX(10)
                    .setInterpolator(new CycleInterpolator(3))
                    .setDuration(500);
            if (userFlag) {
                Toast.makeText(context, R.string.loginUser_hint, Toast.LENGTH_SHORT).show();
            } else if (codeFlag) {
                Toast.makeText(context, R.string.authenticode_alter, Toast.LENGTH_SHORT).show();
            } else if (pwdFlag) {
                Toast.makeText(context, R.string.loginPwd_hint, Toast.LENGTH_SHORT).show();
            }else if (childNameFlag) {
                Toast.makeText(context, R.string.childName_hint, Toast.LENGTH_SHORT).show();
            }else if (birthdayFlag) {
                Toast.makeText(context, R.string.bindStatus_hint, Toast.LENGTH_SHORT).show();
            }else if (sexFlag) {
                Toast.makeText(context, R.string.sexText_hint, Toast.LENGTH_SHORT).show();
            }else if (relationFlag) {
                Toast.makeText(context, R.string.relation_hint, Toast.LENGTH_SHORT).show();
            }
            return;
        }

        // An empty password has already returned above, so this check runs on every attempt that
        // gets this far.
        if (!pwdFlag) {
            // Passwords need at least 6 characters, counted as UTF-16 units of the field text.
            if (pwdEdit.getText().length() < 6) {
                Toast.makeText(context, R.string.pwd_length_hint, Toast.LENGTH_SHORT).show();
                return;
            } else if (!pwdEdit.getText().toString().matches("^(?!\\d+$)(?![a-zA-Z]+$)(?![@#$%^&]+$)[\\da-zA-Z@#$%^&]+$")) {
                Toast.makeText(context, R.string.pwd_hint, Toast.LENGTH_SHORT).show();
                return;
            }
        }


        // Reached only when every field is filled and the password passes both checks.
        buildRegisterParams();

    }

    /**
     * 构建注册时参数
     */
    private void buildRegisterParams() {

        String childName = childNameEdit.getText().toString();
        String relation = relationEdit.getText().toString();

        // Derives a nickname such as "Lily的妈妈" from child name "Lily" and relation "妈妈". Because
        // the result is stored in nickName, later attempts keep the first derived value.
        if(TextUtils.isEmpty(nickName)){
            nickName = childName + "的" + relation;
        }
        try {
            registerParams.putOpt("phone", phoneEdit.getText().toString());
            // The password is converted to bytes with the platform default charset and passed
            // through ByteEncoder.encode. Only that result goes into the body, never the raw
            // string.
            registerParams.putOpt("passwd", ByteEncoder.encode(pwdEdit.getText().toString().getBytes()));
            registerParams.putOpt("nickName",nickName );//默认宝宝的身份
            registerParams.putOpt("smsCode",authCodeEdit.getText().toString());
            registerParams.putOpt("childName",childName);
            registerParams.putOpt("relation",relation);
            registerParams.putOpt("sex",sexEdit.getText().toString());
            registerParams.put("osType","android");
            registerParams.putOpt("birthday",birthdayEdit.getText().toString() );
            registerParams.putOpt("IMEI", MyApplication.getImei() );

            // The "userJson" extra is parsed again to forward its whole "third" object. If parsing
            // throws, the keys set above stay in place and the catch below lets the request go
            // ahead.
            String userJsonStr = activity.getIntent().getStringExtra("userJson");
            if(!TextUtils.isEmpty(userJsonStr)) {
                JSONObject userJson = new JSONObject(userJsonStr);
                registerParams.putOpt("third", userJson.optJSONObject("third"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Called after the try block, so the request is sent even when a JSONException cut the
        // parameter filling short.
        postRegister();

    }

    /**
     * post注册方法
     */
    private void postRegister() {
        HttpClient.send("https://api.app.example/user/reg.jspx",registerParams, new HttpClient.HttpCallback(context){

            @Override
            public void onResponse(Object obj) {
                handleResponse((JSONObject) obj);
            }

            public  void handleResponse(JSONObject response) {
                // A non-null reply without an "error" key counts as success, but the user only
                // moves on if UserSession.saveUserInfo also returns true.
                if (null!= response && !response.has("error") ) {
                    boolean b = UserSession.saveUserInfo(response);
                    if (b) {
                        // The main screen is started first. The "LOGINACTIVITY_FINISH" broadcast
                        // then goes to any receivers registered for it, and finally the hosting
                        // activity closes.
                        PhoneBindFragment.this.startActivity(mainIntent);
                        activity.sendBroadcast(new Intent("LOGINACTIVITY_FINISH"));
                        activity.finish();
                    } else {
                        Toast.makeText(context, "服务器异常", Toast.LENGTH_LONG).show();
                    }
                }else{
                    // Shows the server's "error" text. When the reply is null, null is passed as
                    // the toast text.
                    Toast.makeText(context, response!= null ? response.optString("error"): null, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void handleError(Request req, JSONObject json) {
                // Leaves error replies to the handling in the HttpCallback base class.
                super.handleError(req,json);
            }

            @Override
            public void onError(Request ex, Exception e) {
                e.printStackTrace();
                // Transport failures show a long "server busy" toast; no retry is made.
                Toast.makeText(context, "服务器繁忙!", Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id, so every view given this listener in onActivityCreated needs a
        // case here. Ids without a case are ignored.
        int btnVid = v.getId();
        switch (btnVid) {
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
                validateAndRegister();
                break;
            case R.id.id_birthday:
            case R.id.id_text_calendar:
                // A new date picker opens on today's date on each tap; the picked date reaches
                // dateListener.
                new SlideDateTimePicker.SlideDateTimePickerBuilder(getFragmentManager())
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

    private final SlideDateTimeListener dateListener = new SlideDateTimeListener() {

        @Override
        public void onDateTimeSet(Date date) {
            // %tF formats as year-month-day joined by dashes (ISO 8601 date form), and that string
            // is sent as "birthday".
            birthdayEdit.setText(String.format("%tF",date));
        }

        // Optional cancel listener
        @Override
        public void onCancelled() {

        }
    };

    protected void showSexDialog() {
        // An empty field is treated as "未知" so the unknown option starts out checked.
        CharSequence sex = sexEdit.getText();
        final String sexStr ;
        if (TextUtils.isEmpty(sex)) {
            sexStr = "未知";
        } else {
            sexStr = sex.toString();
        }
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        // show() is called before setContentView on the window, so the custom layout replaces the
        // content the dialog builds when it is shown.
        alertDialog.show();
        Window window = alertDialog.getWindow();
        window.setContentView(R.layout.dialog_sex_info);
        TextView title = (TextView) window.findViewById(R.id.title);
        title.setText("性别");
        RadioGroup radioGroup = (RadioGroup) window.findViewById(R.id.id_radioGroup);
        final RadioButton man = (RadioButton) window.findViewById(R.id.radioGroupButtonMan);
        final RadioButton woman = (RadioButton) window.findViewById(R.id.radioGroupButtonWomen);
        final RadioButton nokown = (RadioButton) window.findViewById(R.id.radioGroupButtonNokown);

        man.setClickable(true);
        woman.setClickable(true);
        nokown.setClickable(true);
        // Click listeners on each button also catch a tap on the option that is already checked.
        // The group's change listener would not report that tap, so without these the dialog could
        // not be closed by confirming the current value.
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

        // The preselection happens before the change listener is attached below, so checking the
        // current value does not close the dialog at once.
        if ("女".equals(sexStr)) {
            woman.setChecked(true);
        } else if ("男".equals(sexStr)) {
            man.setChecked(true);
        } else if ("未知".equals(sexStr)) {
            nokown.setChecked(true);
        }

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Looks up the newly checked button by its id and copies its label into the sex
                // field.
                RadioButton radioButton = (RadioButton) group.findViewById(checkedId);
                String sex = radioButton.getText().toString();
                sexEdit.setText(sex);
                alertDialog.dismiss();
            }
        });
    }

    protected void showRelationPicker() {
        // relationPicker is null until onActivityCreated has run.
        if (relationPicker != null) {
            relationPicker.show();
        }
    }

    /**
     * Turns a picked list position into relation text through the picker and shows it in the
     * relation field.
     */
    private class RelationClickListener implements ItemClickListener {

        @Override
        public void onItemClick2(View view, int position) {
            String selectedRelation = relationPicker.getRelation(position);
            relationEdit.setText(selectedRelation);
        }

        @Override
        public void onItemLongClick(View view, int position) {

        }
    }

    @Override
    public void onDestroy() {
        // Cancelling stops ticks from touching authButton after the fragment is gone.
        countDownTimer.cancel();
        super.onDestroy();
    }
}
