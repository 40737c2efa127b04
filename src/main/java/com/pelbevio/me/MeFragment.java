/*
 * Shows the signed-in user's profile page inside MainActivity and lets the user edit it. Views are
 * looked up and filled from the JSON that UserSession stores, and clicks open editor activities,
 * pickers or dialogs. Most edits follow one path: the new value is put into the object from
 * getAuthParams(), sent with HttpClient, and on a reply saved with
 * UserSession.saveUserInfoUnchecked and shown in the matching view. A receiver registered in
 * initViews and unregistered in onDestroy re-reads the stored user info whenever an UPDATE_USER
 * broadcast arrives. hostActivity, set in onAttach, backs the toasts, dialogs and network
 * callbacks, so the fragment must be attached before any of them run.
 */
package com.pelbevio.me;

import okhttp3.Request;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.pelbevio.R;
import com.pelbevio.common.base.BaseFragment;
import com.pelbevio.common.base.ItemClickListener;
import com.pelbevio.common.citypicker.CityPickerActivity;
import com.pelbevio.common.citypicker.model.City;
import com.pelbevio.common.photopicker.fragment.ImagePagerFragment;
import com.pelbevio.common.slidedatetimepicker.SlideDateTimeListener;
import com.pelbevio.common.slidedatetimepicker.SlideDateTimePicker;
import com.pelbevio.common.util.HttpClient;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.util.manager.UserSession;
import com.pelbevio.common.widgets.LoadingDialog;
import com.pelbevio.index.scores.AccumulateScoresActivity;
import com.pelbevio.login.MainActivity;
import com.pelbevio.me.aboutme.MySettingActivity;
import com.pelbevio.me.familyMembers.FamilyMembersActivity;
import com.pelbevio.me.familyMembers.FamilyMembersPicker;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：   个人信息碎片
 */

public class MeFragment extends BaseFragment {

    /**
     * Filled by refreshUserInfo, each from one key of the stored user info; birthdayStatusView and
     * birthdayView both show the same birthday string.
     */
    private TextView phoneView, sexView, birthdayStatusView, birthdayView, nickNameView, relationView;
    /**
     * Set by comparing the parsed birthday with the current time; left unchanged when the birthday
     * string does not parse.
     */
    private TextView birthdayHintView;//寿星状态提示
    private TextView cityView; //当前城市
    private TextView nickNameLabel;//呢称标签
    private TextView childNameView;//宝贝昵称

    private ImageView headImageView;
    /**
     * Created at the end of initViews and null before that, which is why showRelationPicker checks
     * it.
     */
    private FamilyMembersPicker relationPicker;//关系选择器

    private View rootView;
    /**
     * The pager built by the latest head image click; null until a click happens with a non-empty
     * image URL.
     */
    private ImagePagerFragment headImagePager;
    private MainActivity hostActivity;
    /**
     * Created in onCreateView, shown by BirthdayPickListener before the birthday request and
     * dismissed by the callbacks in updateBirthday.
     */
    private LoadingDialog loadingDialog;


    /**
     * 用户信息修改后提示并刷新显示
     */
    private final BroadcastReceiver userInfoReceiver = new BroadcastReceiver() {
        // Picks one toast. All three flags true gives the combined message; otherwise the first
        // true flag in the order nickname, phone, child name wins, so nickname and phone true with
        // child name false shows only the nickname hint. refreshUserInfo runs even when no flag is
        // set.
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isNickNameModify = intent.getBooleanExtra("isNickNameModify", false);
            boolean isPhoneModify = intent.getBooleanExtra("isPhoneModify", false);
            boolean isChildNameModify = intent.getBooleanExtra("isChildNameModify", false);
            if (isNickNameModify && isPhoneModify && isChildNameModify) {
                Toast.makeText(hostActivity, R.string.userInfo_modify_hint, Toast.LENGTH_SHORT).show();
            } else if (isNickNameModify) {
                Toast.makeText(hostActivity, R.string.nickName_modify_hint, Toast.LENGTH_SHORT).show();
            } else if (isPhoneModify) {
                Toast.makeText(hostActivity, R.string.loginUser_modify_hint, Toast.LENGTH_SHORT).show();
            } else if (isChildNameModify) {
                Toast.makeText(hostActivity, R.string.childName_modify_hint, Toast.LENGTH_SHORT).show();
            }
            //更新本地用户信息
            refreshUserInfo();
        }
    };

    /**
     * Casting here means the fragment can only be attached to a MainActivity; any other host
     * throws ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        hostActivity = (MainActivity) context;
    }

    /**
     * The loading dialog is built here so it exists before any birthday pick; the layout is
     * inflated without a parent, so its root layout params are not resolved against container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        loadingDialog = new LoadingDialog(hostActivity);
        return inflater.inflate(R.layout.fragment_me, null);
    }


    //获取用户头像Url
    private String getHeadImageUrl() {
        // optString returns an empty string when the key is missing, which the head image click
        // treats as no image to show.
        JSONObject userInfo = UserSession.getUserInfo();
        return userInfo.optString("headImageUrl");
    }


    //刷新用户信息
    private void refreshUserInfo() {
        // Writes to the view fields, so it must only run after initViews has looked them up; each
        // view gets the optString value of its key, which is empty when that key is absent.
        JSONObject userData = UserSession.getUserInfo();
        nickNameLabel.setText(userData.optString("nickName"));
        nickNameView.setText(userData.optString("nickName"));
        phoneView.setText(userData.optString("phone"));
        childNameView.setText(userData.optString("childName"));
        sexView.setText(userData.optString("sex"));
        relationView.setText(userData.optString("relation"));
        final String headImageUrl = userData.optString("headImageUrl");
        // Glide's into() must run on the UI thread, so the load is posted through the host
        // activity whatever thread calls this method.
        hostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Glide.with(hostActivity).load(headImageUrl).placeholder(R.drawable.fade_user_headimg).into(headImageView);
            }
        });
        String dirthday = userData.optString("birthday");
        birthdayStatusView.setText(dirthday);
        birthdayView.setText(dirthday);
        // A birthday of 2020-05-01 parses to midnight at the start of that day; if now is later,
        // compareTo gives a negative value and the birthday text is shown, and a future date shows
        // the expected text.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        try {
            Date birthdayDate = simpleDateFormat.parse(dirthday);
            int flag = birthdayDate.compareTo(new Date());
            // A result of exactly zero, a birthday equal to the current instant, sets neither
            // text.
            if (flag < 0) {
                birthdayHintView.setText(R.string.birthday);
            } else if (flag > 0) {
                birthdayHintView.setText(R.string.expected);
            }
        } catch (ParseException e) {
            // An empty or malformed birthday lands here and the hint keeps whatever it showed
            // before.
            e.printStackTrace();
        }
    }

    @Override
    public void initViews() {
        // Paired with the unregisterReceiver call in onDestroy; the receiver refreshes these
        // views, so it is registered in the same method that looks them up.
        IntentFilter intentFilter = new IntentFilter("UPDATE_USER");
        hostActivity.registerReceiver(userInfoReceiver, intentFilter);
        // getView() is only non-null once onCreateView has returned, so this method depends on
        // running after view creation.
        rootView = getView();
        ((TextView) rootView.findViewById(R.id.id_text_title)).setText("我的");//可以对各个子view设置属性
        nickNameLabel = (TextView) rootView.findViewById(R.id.id_text_nickname);
        nickNameView = (TextView) rootView.findViewById(R.id.id_nickname);
        cityView = (TextView) rootView.findViewById(R.id.city_text);
        childNameView = (TextView) rootView.findViewById(R.id.id_childName);
        // The initial city comes from the host activity rather than from the stored user info.
        cityView.setText(hostActivity.getCurrentCity().getName());
        cityView.setOnClickListener(this);//点击设置城市
        headImageView = (ImageView) rootView.findViewById(R.id.id_img_head);
        headImageView.setOnClickListener(this);
        headImageView.setDrawingCacheEnabled(true);//缓存到内存
        birthdayHintView = (TextView) rootView.findViewById(R.id.statusHit);
        birthdayView = (TextView) rootView.findViewById(R.id.id_text_birthdate);
        birthdayView.setOnClickListener(this);
        birthdayStatusView = (TextView) rootView.findViewById(R.id.id_text_status);
        phoneView = (TextView) rootView.findViewById(R.id.id_edit_phonNo);
        sexView = (TextView) rootView.findViewById(R.id.id_edit_sex);
        relationView = (TextView) rootView.findViewById(R.id.id_edit_relation);
        // Must follow the findViewById calls above, because refreshUserInfo writes to every view
        // field except cityView.
        refreshUserInfo();

        View userProfile = rootView.findViewById(R.id.id_linearlayout_info);
        userProfile.setOnClickListener(this);//增加监听器

        rootView.findViewById(R.id.score_layout).setOnClickListener(this);
        rootView.findViewById(R.id.myScore).setOnClickListener(this);
        rootView.findViewById(R.id.cityPicker).setOnClickListener(this);
        rootView.findViewById(R.id.nickName_layout).setOnClickListener(this);
        rootView.findViewById(R.id.id_nickname).setOnClickListener(this);
        rootView.findViewById(R.id.phone_layout).setOnClickListener(this);
        rootView.findViewById(R.id.id_edit_phonNo).setOnClickListener(this);
        rootView.findViewById(R.id.setting_layout).setOnClickListener(this);
        rootView.findViewById(R.id.sex_layout).setOnClickListener(this);
        rootView.findViewById(R.id.id_edit_sex).setOnClickListener(this);
        rootView.findViewById(R.id.relation_layout).setOnClickListener(this);
        rootView.findViewById(R.id.id_edit_relation).setOnClickListener(this);
        rootView.findViewById(R.id.childName_layout).setOnClickListener(this);
        rootView.findViewById(R.id.id_childName).setOnClickListener(this);
        rootView.findViewById(R.id.familyLayout).setOnClickListener(this);
        rootView.findViewById(R.id.familyHit).setOnClickListener(this);
        // Selections from the picker reach RelationClickListener, which sends the chosen relation
        // to the server.
        relationPicker = new FamilyMembersPicker(hostActivity, new RelationClickListener());

    }

    /**
     * Nothing is released here; the broadcast receiver is released in onDestroy instead.
     */
    @Override
    public void releaseResources() {

    }

    @Override
    public void initData() {
        // Applies the icon font to four view groups; relies on rootView, which initViews assigns.
        IconFontUtil.applyIconFont(hostActivity, rootView.findViewById(R.id.id_layout_viewgroup), "iconfont_pelbevio.ttf");
        IconFontUtil.applyIconFont(hostActivity, rootView.findViewById(R.id.childName_layout), "iconfont_pelbevio.ttf");
        IconFontUtil.applyIconFont(hostActivity, rootView.findViewById(R.id.nickName_layout), "iconfont_pelbevio.ttf");
        IconFontUtil.applyIconFont(hostActivity, rootView.findViewById(R.id.phone_layout), "iconfont_pelbevio.ttf");
    }

    private void setHeadImagePager(ImagePagerFragment headImagePager) {
        this.headImagePager = headImagePager;
    }

    /**
     * Returns the pager set by the latest head image click, or null if none has been shown.
     */
    public ImagePagerFragment getHeadImagePager() {
        return headImagePager;
    }

    @Override
    public void onClick(View v) {
        // One Intent serves the cases that call setClass on it; the other cases build their own
        // Intent.
        int viewId = v.getId();
        Intent intent = new Intent();
        switch (viewId) {
            case R.id.id_linearlayout_info:
                intent.setClass(hostActivity, UserInfoActivity.class);
                startActivity(intent);
                break;
            case R.id.id_img_head: {
                String userHeadImageUrl = getHeadImageUrl();
                //显示ImagePager
                if (headImageView != null && !TextUtils.isEmpty(userHeadImageUrl)) {
                    List<String> imageUrlList = new ArrayList<>();
                    imageUrlList.add(userHeadImageUrl);
                    //起始坐标
                    int startLocation[] = new int[2];
                    v.getLocationOnScreen(startLocation);
                    // The clicked view's screen position and the head image's size are passed
                    // along with a one-item URL list.
                    ImagePagerFragment imagePagerFragment = ImagePagerFragment.newInstance(imageUrlList, 1, startLocation, headImageView.getWidth(), headImageView.getHeight());
                    showFragment(imagePagerFragment);
                    setHeadImagePager(imagePagerFragment);
                }
                break;
            }
            case R.id.childName_layout:
            case R.id.id_childName:
                startActivity(new Intent(hostActivity, ChildNameActivity.class));
                break;
            case R.id.sex_layout:
            case R.id.id_edit_sex:
                showSexDialog();
                break;

            case R.id.id_text_birthdate:
                SlideDateTimePicker.SlideDateTimePickerBuilder sdtp = new SlideDateTimePicker.SlideDateTimePickerBuilder(getFragmentManager());
                sdtp.setListener(new BirthdayPickListener());
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                // An empty or malformed birthday throws ParseException, so the builder gets no
                // initial date and the picker is still shown.
                try {
                    Date bd = df.parse(getUserInfo().optString("birthday"));
                    if (bd != null) {
                        sdtp.setInitialDate(bd);
                    } else {
                        sdtp.setInitialDate(new Date());
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                sdtp.build().show();
                break;
            // Only this layout click uses request code 2, whose result onActivityResult saves; a
            // click on the nickname text starts the same activity without a request code, so its
            // result is not read here.
            case R.id.nickName_layout:
                intent.setClass(hostActivity, NickNameActivity.class);
                startActivityForResult(intent, 2);
                break;
            case R.id.id_nickname:
                startActivity(new Intent(hostActivity, NickNameActivity.class));
                break;
            case R.id.phone_layout:
            case R.id.id_edit_phonNo:
                startActivity(new Intent(hostActivity, PhoneActivity.class));
                break;
            case R.id.relation_layout:
            case R.id.id_edit_relation:
                showRelationPicker();
                break;
            // Both city views use request code 1, so either one ends in the city branch of
            // onActivityResult.
            case R.id.cityPicker:
                intent.setClass(hostActivity, CityPickerActivity.class);
                startActivityForResult(intent, 1);
                break;
            case R.id.city_text:
                intent.setClass(hostActivity, CityPickerActivity.class);
                startActivityForResult(intent, 1);
                break;
            case R.id.score_layout:
            case R.id.myScore:
                intent.setClass(hostActivity, AccumulateScoresActivity.class);
                startActivity(intent);
                break;
            case R.id.familyLayout:
            case R.id.familyHit:
                startActivity(new Intent(hostActivity, FamilyMembersActivity.class));
                break;
            case R.id.setting_layout:
                intent.setClass(hostActivity, MySettingActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored, so backing out of a picker or editor changes
        // nothing.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                // The city is sent to the server first, then shown here at once and pushed to the
                // host's circle fragment without waiting for the reply.
                City city = data.getParcelableExtra("picked_city");
                updateCity(city);//上传城市
                cityView.setText(city.getName());
                syncCityToHost(city);//同步城市信息
            } else if (requestCode == 2) {
                try {
                    // The nickname is only written to UserSession here; the nickname views show it
                    // after the next refreshUserInfo, for example after an UPDATE_USER broadcast.
                    String nickName = data.getStringExtra("nickName");
                    getUserInfo().putOpt("nickName", nickName);
                    UserSession.saveUserInfoUnchecked(getUserInfo());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Shows a full-screen page keyed by its class name, so at most one back stack entry per page
     * class is added by this method.
     */
    public void showFragment(Fragment page) {
        String name = page.getClass().getName();
        FragmentManager fm = getFragmentManager();
        // If an entry with this class name is already on the back stack, popping back to it brings
        // that earlier page forward and the given page is not added.
        boolean fragmentPopped = fm.popBackStackImmediate(name, 0);
        if (!fragmentPopped) {
            FragmentTransaction ft = fm.beginTransaction();
            // Replaces whatever fills the activity's content area and tags the page with its class
            // name so a later call can find it.
            ft.replace(android.R.id.content, page, name);
            ft.addToBackStack(name);
            ft.commit();
        }
    }

    protected void showSexDialog() {
        // Empty sex text is treated as 未知 (unknown), so the unknown button gets checked.
        final String sexStr;
        CharSequence sex = sexView.getText();
        if (TextUtils.isEmpty(sex)) {
            sexStr = "未知";
        } else {
            sexStr = sex.toString();
        }
        final AlertDialog alertDialog = new AlertDialog.Builder(hostActivity).create();
        alertDialog.show();
        Window window = alertDialog.getWindow();
        window.setContentView(R.layout.dialog_sex_info);
        TextView title = (TextView) window.findViewById(R.id.title);
        title.setText("性别");
        RadioGroup group = (RadioGroup) window.findViewById(R.id.id_radioGroup);
        final RadioButton man = (RadioButton) window.findViewById(R.id.radioGroupButtonMan);
        final RadioButton woman = (RadioButton) window.findViewById(R.id.radioGroupButtonWomen);
        final RadioButton nokown = (RadioButton) window.findViewById(R.id.radioGroupButtonNokown);
        // A click on any button closes the dialog, even on the already checked one, which fires no
        // checked change and sends nothing.
        man.setClickable(true);
        woman.setClickable(true);
        nokown.setClickable(true);
        man.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        woman.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        nokown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        // The current value is checked before the listener is attached, so this pre-selection does
        // not trigger an upload.
        if ("女".equals(sexStr)) {
            woman.setChecked(true);
        } else if ("男".equals(sexStr)) {
            man.setChecked(true);
        } else if ("未知".equals(sexStr)) {
            nokown.setChecked(true);
        }
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The clicked button's label is the value sent, so the labels in the dialog layout
                // must match what the server accepts.
                RadioButton rb = (RadioButton) group.findViewById(checkedId);
                String sex = rb.getText().toString();
                try {
                    // The sex key is put on the object from getAuthParams() and a second
                    // getAuthParams() call supplies the request, so both calls must return the
                    // same object for the key to be sent.
                    getAuthParams().putOpt("sex", sex);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                updateSex(getAuthParams());
                alertDialog.dismiss();
            }
        });
    }

    protected void showRelationPicker() {
        // The picker only exists once initViews has run.
        if (relationPicker != null) {
            relationPicker.show();
        }
    }


    //更新家庭角色
    private void updateRelation(JSONObject parames) {
        // A reply containing msg counts as success and one containing error shows that error's
        // text; a reply with neither key, or a null reply, changes nothing.
        HttpClient.send("https://app.example/user/relation.jspx", parames, new HttpClient.HttpCallback(hostActivity) {
            @Override
            public void onResponse(Object o) {
                handleResponse((JSONObject) o);
            }

            public void handleResponse(JSONObject jsonObject) {
                if (jsonObject != null) {
                    if (jsonObject.has("msg")) {
                        try {
                            // The stored and shown relation comes from the relation key of the
                            // reply, not from the item the user picked.
                            UserSession.saveUserInfoUnchecked(getUserInfo().putOpt("relation", jsonObject.optString("relation")));
                            String relation = jsonObject.optString("relation");
                            relationView.setText(relation);
                            Toast.makeText(hostActivity, R.string.relationUpdateSucess, Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (jsonObject.has("error")) {
                        Toast.makeText(hostActivity, jsonObject.optString("error"), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void handleError(Request request, JSONObject response) {
                super.handleError(request, response);
            }

            @Override
            public void onError(Request request, Exception e) {
                // Any transport failure is reported as having no network connection, whatever the
                // exception was.
                e.printStackTrace();
                Toast.makeText(hostActivity, "当前无网络连接!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    //更新性别信息
    private void updateSex(JSONObject parames) {
        // Uses the same reply handling as updateRelation, with the value read from the sex key of
        // the reply.
        HttpClient.send("https://app.example/user/sex.jspx", parames, new HttpClient.HttpCallback(hostActivity) {
            @Override
            public void onResponse(Object o) {
                handleResponse((JSONObject) o);
            }

            public void handleResponse(JSONObject jsonObject) {
                if (jsonObject != null) {
                    if (jsonObject.has("msg")) {
                        try {
                            UserSession.saveUserInfoUnchecked(getUserInfo().putOpt("sex", jsonObject.optString("sex")));
                            String sex = jsonObject.optString("sex");
                            sexView.setText(sex);
                            Toast.makeText(hostActivity, R.string.sexUpdateSucess, Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (jsonObject.has("error")) {
                        Toast.makeText(hostActivity, jsonObject.optString("error"), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void handleError(Request request, JSONObject response) {
                super.handleError(request, response);
            }

            @Override
            public void onError(Request request, Exception e) {
                e.printStackTrace();
                Toast.makeText(hostActivity, "当前无网络连接!", Toast.LENGTH_SHORT).show();
            }

        });
    }

    //更新城市信息
    private void updateCity(final City city) {
        try {
            // The city code, not its display name, is sent; if putOpt throws, the request still
            // goes out without it.
            getAuthParams().putOpt("city", city.getCode());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpClient.send("https://app.example/user/city.jspx", getAuthParams(), new HttpClient.HttpCallback(hostActivity) {
            @Override
            public void onResponse(Object o) {
                handleResponse((JSONObject) o);
            }

            public void handleResponse(JSONObject jsonObject) {
                // The picked name is shown before the reply is inspected, so it appears even when
                // the reply carries an error.
                cityView.setText(city.getName());
                if (jsonObject != null) {
                    if (jsonObject.has("msg")) {
                        try {
                            getUserInfo().putOpt("city", city.getCode());
                            UserSession.saveUserInfoUnchecked(getUserInfo());
                            // The success toast shows the server's own msg text instead of a fixed
                            // string resource.
                            Toast.makeText(hostActivity, jsonObject.optString("msg"), Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (jsonObject.has("error")) {
                        Toast.makeText(hostActivity, jsonObject.optString("error"), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void handleError(Request request, JSONObject response) {
                super.handleError(request, response);
            }

            @Override
            public void onError(Request request, Exception e) {
                e.printStackTrace();
                Toast.makeText(hostActivity, "当前无网络连接!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    //向父Activity同步城市信息
    private void syncCityToHost(City city) {
        // Keeps the host's circle fragment on the same city as this page.
        hostActivity.getCircleFragment().setCity(city);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering here balances the registration in initViews.
        hostActivity.unregisterReceiver(userInfoReceiver);
        // Above KitKat the global cache editor gets apply followed by commit; on KitKat and below
        // it gets only commit.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT) {
            getGlobalCache().getEditor().apply();
            getGlobalCache().getEditor().commit();
        } else {
            getGlobalCache().getEditor().commit();
        }
    }


    //更新生日信息
    private void updateBirthday(final String mBirthday) {
        // Sends whatever birthday BirthdayPickListener has just put into getAuthParams();
        // mBirthday is kept separately for the local save and display.
        HttpClient.send("https://app.example/user/birthday.jspx", getAuthParams(), new HttpClient.HttpCallback(hostActivity) {
            @Override
            public void onResponse(Object o) {
                handleResponse((JSONObject) o);
            }

            public void handleResponse(JSONObject response) {
                // Any reply that reaches this method is handled the same way: the birthday is
                // saved and shown and the success toast appears, without checking the reply for
                // msg or error keys.
                try {
                    getUserInfo().putOpt("birthday", mBirthday);
                    UserSession.saveUserInfoUnchecked(getUserInfo());
                    birthdayStatusView.setText(mBirthday);
                    birthdayView.setText(mBirthday);
                    birthdayStatusView.setText(mBirthday);
                    birthdayView.setText(mBirthday);
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    try {
                        Date birthdayDate = simpleDateFormat.parse(mBirthday);
                        int flag = birthdayDate.compareTo(new Date());
                        // Same rule as in refreshUserInfo: a past date shows the birthday text, a
                        // future date the expected text, and an equal instant neither.
                        if (flag < 0) {
                            birthdayHintView.setText(R.string.birthday);
                        } else if (flag > 0) {
                            birthdayHintView.setText(R.string.expected);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } catch (JSONException e) {
                    loadingDialog.dismiss();
                    e.printStackTrace();
                }
                // The loading dialog is dismissed on every path: here after the try, in the JSON
                // catch, in handleError and in onError.
                loadingDialog.dismiss();
                Toast.makeText(hostActivity, R.string.birthdayUpdateSucess, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void handleError(Request request, JSONObject response) {
                super.handleError(request, response);
                loadingDialog.dismiss();
            }

            @Override
            public void onError(Request request, Exception e) {
                e.printStackTrace();
                loadingDialog.dismiss();
            }
        });
    }

    //生日选择器回调
    private class BirthdayPickListener extends SlideDateTimeListener {

        @Override
        public void onDateTimeSet(Date date) {
            // Only the day is kept: a pick of 1 May 2020 at 15:30 becomes 2020-05-01, the format
            // refreshUserInfo parses.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            String brithdateStr = df.format(date);
            try {
                // Must come before updateBirthday, which sends the object from getAuthParams()
                // without adding the birthday itself.
                getAuthParams().putOpt("birthday", brithdateStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Shown before the request starts; each of the callbacks in updateBirthday dismisses
            // it.
            loadingDialog.setLoadingText("玩命加载中...");
            loadingDialog.show();
            updateBirthday(brithdateStr);
        }

        /**
         * Cancelling changes nothing and no loading dialog is shown.
         */
        @Override
        public void onCancelled() {
        }
    }

    /**
     * Receives taps on relation picker items and turns a tap position into a relation update
     * request.
     */
    private class RelationClickListener implements ItemClickListener {
        @Override
        public void onItemClick2(View view, int position) {
            // The position indexes the picker's own relation list, and that relation's text is
            // what gets sent.
            String selectedRelation = relationPicker.getRelation(position);
            try {
                // If putOpt throws, the request is still sent with whatever the object from
                // getAuthParams() already holds.
                getAuthParams().putOpt("relation", selectedRelation);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            updateRelation(getAuthParams());
        }

        /**
         * Long presses on relation items are ignored.
         */
        @Override
        public void onItemLongClick(View view, int position) {

        }
    }


}
