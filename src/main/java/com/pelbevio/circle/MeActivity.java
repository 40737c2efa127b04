/*
 * Shows one circle member's profile and, when a circle admin views someone other than themselves,
 * offers mute, unmute and kick. The member id, the nickname in the circle, the initial mute state
 * and the admin flag come from intent extras; the profile itself is fetched from the user-info
 * endpoint by member id. Mute, unmute and kick are not sent from here. Each one becomes an
 * in-package broadcast using GroupchatFragment's actions, then a member-list update broadcast,
 * then finish. A receiver registered in initViews and unregistered in onDestroy keeps the muted
 * flag and its label in step with status broadcasts for this member.
 */
package com.pelbevio.circle;

import okhttp3.Request;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.photopicker.fragment.ImagePagerFragment;
import com.pelbevio.common.util.HttpClient;
import com.pelbevio.common.util.IconFontUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MeActivity extends BaseActivity {

    /**
     * Extras of the launching intent, cached in initViews; getMemberId and loadMuteStatus read
     * them, so they must not run before it.
     */
    private Bundle arguments;
    private TextView nicknameText, nameText, cityText,nickNameInCircleText;
    private ImageView headImage;
    /**
     * Set from the profile response; until then, tapping the avatar does nothing.
     */
    private String headImageUrl;
    private View contentView;
    /**
     * Kept so onBackPressed can tell whether the avatar viewer is showing.
     */
    private ImagePagerFragment imagePagerFragment;
    /**
     * mute status of the shown member
     */
    private boolean muted;
    private TextView muteText;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me);
        super.initActivity();
    }

    @Override
    public void initViews() {

        IntentFilter intentFilter = new IntentFilter("ACTION_UPDATE_MEMEBER_MUTE_STATUS");
        // Registered before the views are set up, and paired with unregisterReceiver in onDestroy.
        registerReceiver(muteStatusReceiver, intentFilter);

        TextView title = (TextView) findViewById(R.id.id_text_title);
        title.setText(getTitle());

        Intent it=getIntent();
        arguments = it.getExtras();
        nicknameText = (TextView) findViewById(R.id.id_text_nickname);
        nameText = (TextView) findViewById(R.id.name);
        cityText = (TextView) findViewById(R.id.city_text);

        headImage = (ImageView) findViewById(R.id.id_img_head);
        headImage.setDrawingCacheEnabled(true);
        headImage.setOnClickListener(this);
        nickNameInCircleText=(TextView)findViewById(R.id.nickNameInCircle);
        // The nickname in the circle comes from the extras, not from the profile request.
        nickNameInCircleText.setText(arguments.getString("MEMBER_NICKNAME_INCIRCLE"));
        muteText = (TextView) findViewById(R.id.mute);


        findViewById(R.id.id_fa_back).setOnClickListener(this);
        findViewById(R.id.errorTips).setOnClickListener(this);

        // only for circle administrator
        if (isAdmin()) {
            /**
             * only admin can manage group members,
             * but the admin cannot manage himself
             */
            if (getUserId() != getMemberId()) { // not mute/kick current user(circle administrator), just left another circle member
                // The state is loaded before the label is set, so the first text matches the
                // extra.
                loadMuteStatus();
                updateMuteText();
                // Both the label and its row take clicks; onClick maps the two ids to the same
                // action, and likewise for kick.
                findViewById(R.id.mute).setOnClickListener(this);
                findViewById(R.id.mute_layout).setOnClickListener(this);
                findViewById(R.id.kick).setOnClickListener(this);
                findViewById(R.id.kick_layout).setOnClickListener(this);
            }else{
                // An admin viewing their own profile sees neither control.
                findViewById(R.id.mute_layout).setVisibility(View.GONE);
                findViewById(R.id.kick_layout).setVisibility(View.GONE);
            }

        } else {
            findViewById(R.id.mute_layout).setVisibility(View.GONE);
            findViewById(R.id.kick_layout).setVisibility(View.GONE);
        }

        contentView = findViewById(R.id.content);

        // The profile request runs for every viewer, admin or not.
        loadUserInfo();
    }

    @Override
    public void initTitleBar() {


        IconFontUtil.setIconFont(this, findViewById(R.id.fa_childrenName), "iconfont_pelbevio.ttf");
        IconFontUtil.setIconFont(this, findViewById(R.id.fa_city), "iconfont_pelbevio.ttf");
        IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_back), "iconfont_pelbevio.ttf");
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();

        switch (viewId) {
            case R.id.id_fa_back:
                finish();
                break;
            case R.id.id_img_head:
                // The URL check keeps the viewer from opening before the profile has loaded or
                // when it had no image.
                if (headImage != null && !TextUtils.isEmpty(headImageUrl)) {
                    List<String> photogalleryUrls = new ArrayList<>();
                    photogalleryUrls.add(headImageUrl);

                    // Screen position of the tapped avatar; it is passed along with the single
                    // URL, a count of 1 and the avatar's width and height.
                    int[] screenLocation = new int[2];
                    v.getLocationOnScreen(screenLocation);
                    imagePagerFragment = ImagePagerFragment.a(photogalleryUrls, 1, screenLocation, headImage.getWidth(), headImage.getHeight());

                    showFragment(imagePagerFragment);
                }
                break;
            case R.id.mute_layout:
            case R.id.mute:
                toggleMute();
                break;
            case R.id.kick_layout:
            case R.id.kick:
                kickMember();
                break;
            case R.id.errorTips:
                // The error view is hidden before the retry so the content shows while loading.
                toggleErrorView(false,contentView);
                loadUserInfo();
                break;

        }
    }

    @Override
    public void onBackPressed() {
        // While the avatar viewer is visible, back is routed to it, with a runnable that pops the
        // back stack only if it has entries; otherwise back behaves normally.
        if(imagePagerFragment!=null&&imagePagerFragment.isVisible()){
            imagePagerFragment.a(new Runnable() {
                @Override
                public void run() {
                    if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                        getSupportFragmentManager().popBackStack();
                    }
                }
            });
        }else{
            super.onBackPressed();
        }
    }

    private void loadMuteStatus(){
        // If the extra is absent, muted keeps its default false, so the label offers mute.
        if (arguments.containsKey("MEMBER_ISMUTING")) {
            muted =  arguments.getBoolean("MEMBER_ISMUTING");
        }
    }
    /**
     * circle member id
     */
    private int getMemberId(){
        // Bundle.getInt returns 0 when the extra is missing, so a missing id reads as member 0.
        return arguments.getInt("MEMBER_ID");
    }

    private boolean isAdmin() {
        // Read from the intent on each call rather than from the cached arguments.
        Bundle bundle = getIntent().getExtras();
        return bundle.getBoolean("USER_IS_ADMIN");
    }

    /**
     * only admin can mute others
     */
    private void toggleMute() {
        // Muting needs a duration, so it goes through the dialog; unmuting is broadcast at once.
        if (!muted) {
            showMuteTimeDialog();
        } else {  // umute operation
            // The unmute broadcast carries only the member id, with no duration.
            Intent intent = new Intent(GroupchatFragment.ACTION_ADMIN_UNMUTE_MEMBER);
            intent.setPackage(getPackageName());
            intent.putExtra(GroupchatFragment.EXTRA_MEMBER_ID, getMemberId());
            sendBroadcast(intent);
            // update member mute status in memory
            muted = false;
            // The local state changes without waiting for any reply, and the screen then closes.
            updateMuteText();
            notifyMemberListAndFinish();
        }
    }

    private void updateMuteText() {
        // The label names the action the next tap performs: unmute while muted, mute otherwise.
        if (muted) {
            muteText.setText(R.string.unmute_label);
        } else {
           muteText.setText(R.string.mute_label);
        }
    }

    private void kickMember() {
        // There is no confirmation: one tap sends the kick broadcast and closes the screen.
        Intent intent = new Intent(GroupchatFragment.ACTION_ADMIN_KICK_MEMBER);
        intent.setPackage(getPackageName());
        intent.putExtra(GroupchatFragment.EXTRA_MEMBER_ID, getMemberId());
        sendBroadcast(intent);
        notifyMemberListAndFinish();
    }

    private void showMuteTimeDialog() {
        final android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(this).create();
        // The custom layout is put on the window after show(), and the views below are looked up
        // in that layout.
        alertDialog.show();

        Window window = alertDialog.getWindow();
        window.setContentView(R.layout.dialog_mute_time_info);

        ((TextView) window.findViewById(R.id.title)).setText(R.string.mute_dialog_title);
        android.widget.TextView cancel = (TextView) window.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        RadioGroup radioGroup = (RadioGroup) window.findViewById(R.id.id_radioGroup);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton checkButton = (RadioButton) group.findViewById(checkedId);
                // Maps the checked button to minutes; the three-hour button, for example, gives
                // 180. An unlisted id leaves 0, and nothing is sent.
                int time=0;
                switch (checkedId) {
                    case R.id.tenMinutes:
                        time=10;
                        break;
                    case R.id.thirtyMinutes:
                        time=30;
                        break;
                    case R.id.oneHour:
                        time=60;
                        break;
                    case R.id.threeHour:
                        time=180;
                        break;
                    case R.id.sixHour:
                        time=360;
                        break;
                    case R.id.twelveHour:
                        time=720;
                        break;
                }
                if (time!=0) {
                    Intent intent = new Intent(GroupchatFragment.ACTION_ADMIN_MUTE_MEMBER);
                    intent.setPackage(getPackageName());
                    intent.putExtra(GroupchatFragment.EXTRA_MEMBER_ID, getMemberId());
                    intent.putExtra(GroupchatFragment.EXTRA_MUTE_TIME, time);
                    // Alongside the minutes, the button's own label is sent as display text for
                    // the duration.
                    intent.putExtra(GroupchatFragment.EXTRA_MUTE_DURATION, checkButton.getText().toString());
                    // Picking an option sends at once; there is no separate confirm step.
                    sendBroadcast(intent);
                    alertDialog.dismiss();
                    muted = true;
                    // The label is updated, although the activity finishes right after.
                    updateMuteText();
                    notifyMemberListAndFinish();
                }
            }
        });
    }

    private void notifyMemberListAndFinish(){
        // Tells the member list to reload before closing; every mute, unmute and kick path ends
        // here.
        sendBroadcast(new Intent("ACTION_UPDATE_MEMBER_LIST").setPackage(getPackageName()));
        // and close current activity and self
        finish();
    }

    @Override
    public void showFragment(Fragment fragment) {

        // The fragment's class name serves as both its tag and its back-stack name.
        String backStateName = fragment.getClass().getName();
        android.support.v4.app.FragmentManager manager = getSupportFragmentManager();
        // If an entry with that name is already on the back stack, popping back to it (flag 0
        // keeps the entry) shows it again instead of adding a duplicate.
        boolean fragmentPopped = manager.popBackStackImmediate(backStateName, 0);
        if (!fragmentPopped) { //fragment not in back stack, create it.
            android.support.v4.app.FragmentTransaction ft = manager.beginTransaction();
            ft.replace(R.id.fragment_container, fragment, backStateName);
            ft.addToBackStack(backStateName);
            ft.commit();
        }

    }

    private void loadUserInfo() {
        try {
            // The member id goes into the shared params as "generalUserId" and stays there for
            // later requests.
            getUserParams().putOpt("generalUserId", getMemberId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpClient.send("https://api.example/user/getUserInfo.jspx", getUserParams(), new HttpClient.HttpCallback<JSONObject>(this) {
            @Override
            public void onResponse(JSONObject jsonObject) {
                handleResponse(jsonObject);
            }

            public void handleResponse(JSONObject result) {

                // Only status 0 with a "user" object fills the profile. A null result or a missing
                // user shows the error view. A non-zero status shows a toast, and only when an
                // "error" text is present.
                if (result != null) {
                    int status = result.optInt("status");
                    if (status == 0) {
                        JSONObject user = result.optJSONObject("user");
                        if (user != null) {
                            nicknameText.setText(user.optString("nickName"));
                            // Both name fields show the profile's nickname.
                            nameText.setText(user.optString("nickName"));
                            cityText.setText(user.optString("area"));
                            headImageUrl = user.optString("headImg");
                            // The image load starts only on the main thread; otherwise the avatar
                            // keeps its current drawable. The application context ties the load to
                            // the app rather than to this activity.
                            if (com.bumptech.glide.util.Util.isOnMainThread()) {
                                Glide.with(getApplicationContext()).load(headImageUrl)
                                        .placeholder(R.drawable.fade_user_headimg).into(headImage);
                            }
                        } else {
                            toggleErrorView(true,contentView);
                        }

                    } else {
                        if (result.has("error")) {
                            // The server's error text is shown as is; the content stays visible.
                            Toast.makeText(MeActivity.this, result.optString("error"), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    toggleErrorView(true,contentView);
                }
            }

            @Override
            public void onError(Request request,
                                Exception e) {
               showErrorView(true,contentView,e);
            }
        });
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        if (muteStatusReceiver != null) {
            unregisterReceiver(muteStatusReceiver);
        }
    }
    /**
     * Updates muted and the label only when the broadcast's MEMBER_ID matches this screen's member
     * and it carries MEMBER_ISMUTING; broadcasts for other members are ignored.
     */
    private BroadcastReceiver muteStatusReceiver= new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            Bundle bundle = intent.getExtras();
            if (action.equals("ACTION_UPDATE_MEMEBER_MUTE_STATUS")) {
                if (bundle.containsKey("MEMBER_ID")) {
                    int memberId = bundle.getInt("MEMBER_ID");
                    if (memberId == getMemberId()) {
                        if (bundle.containsKey("MEMBER_ISMUTING")) {
                            muted= bundle.getBoolean("MEMBER_ISMUTING");
                            updateMuteText();
                        }
                    }
                }
            }
        }
    };
}
