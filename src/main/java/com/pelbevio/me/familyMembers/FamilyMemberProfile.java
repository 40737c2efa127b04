/*
 * Shows the read-only profile of one invited family member. The caller passes the member as a JSON
 * string extra; getInvitedFamilyMemberId pulls its invitedId, and loadUserInfo posts that value as
 * generalUserId to the user-info endpoint. The callback stores the returned user object in
 * userInfo5, and showUserInfo then fills the text views and loads the head image with Glide.
 * Tapping the head image opens an ImagePagerFragment built from the same stored headImg URL. The
 * back button first plays that fragment's exit animation if it is visible; otherwise it finishes
 * the activity, with the scene transition where supported.
 */
package com.pelbevio.me.familyMembers;

import okhttp3.Request;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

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

public class FamilyMemberProfile extends BaseActivity {
    private TextView nickNameView;
    private ImageView headImageView;
    private TextView childNameView;
    private TextView childSexView;
    private TextView birthdateView;
    private TextView nicknameView;
    private TextView phoneView;
    private TextView relationView;
    private TextView cityView;
    /**
     * Holds the user object from the last successful response. It stays null until then, so
     * showUserInfo does nothing and getHeadImageUrl2 returns null.
     */
    private JSONObject userInfo5;// 个人信息

    /**
     * Set only when the head image is tapped and a non-empty URL exists; handleBack checks it to
     * decide whether back closes the viewer or the activity.
     */
    private ImagePagerFragment imagePagerFragment;//图片浏览Fragment
    private View contentLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must be requested before super.onCreate and setContentView, because window features
        // cannot be added once the content has been set.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_member_profile);
        super.initActivity();
    }

    @Override
    public void onActivityReenter(int resultCode, Intent data) {
        super.onActivityReenter(resultCode, data);
        // Postpones the enter transition when an activity started from here returns;
        // startPostponedEnterTransition in the load callback is what releases a postponed
        // transition.
        postponeEnterTransition();
    }

    @Override
    public void initViews() {
        findViewById(R.id.id_fa_back).setOnClickListener(this);
        contentLayout = findViewById(R.id.id_layout_viewgroup);
        nickNameView = (TextView) findViewById(R.id.id_text_nickname);
        headImageView = (ImageView) findViewById(R.id.id_img_head);
        headImageView.setOnClickListener(this);
        childNameView = (TextView) findViewById(R.id.id_childName);
        childSexView = (TextView) findViewById(R.id.id_edit_sex);
        birthdateView = (TextView) findViewById(R.id.id_text_birthdate);
        nicknameView = (TextView) findViewById(R.id.id_nickname);
        phoneView = (TextView) findViewById(R.id.id_edit_phonNo);
        relationView = (TextView) findViewById(R.id.id_edit_relation);
        cityView = (TextView) findViewById(R.id.city_text);

        // Loading starts only after every view is bound, because the callback writes into these
        // views and into contentLayout.
        loadUserInfo();
    }

    @Override
    public void initTitleBar() {
        IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_back), "iconfont_pelbevio.ttf");
        IconFontUtil.setIconFont(this, findViewById(R.id.id_layout_viewgroup), "iconfont_pelbevio.ttf");
    }

    /**
     * Returns -1 when the extra is missing, is not valid JSON, or has no invitedId, and that -1 is
     * sent to the server unchanged. Example: an extra of {"invitedId":42} yields 42.
     */
    private int getInvitedFamilyMemberId() {
        Bundle extras = getIntent().getExtras();
        int invitedId = -1;
        if (extras != null && extras.containsKey("SELECTED_INVITED_FAMILYMEMBER")) {
            String invitedFamilyMemberStringValue = extras.getString("SELECTED_INVITED_FAMILYMEMBER");
            try {
                JSONObject invitedFamilyMemberJson = new JSONObject(invitedFamilyMemberStringValue);
                if (invitedFamilyMemberJson.has("invitedId")){
                    // If invitedId exists but is not numeric, optInt yields 0 rather than -1.
                    invitedId = invitedFamilyMemberJson.optInt("invitedId");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return invitedId;
    }
    /**
     * 获取用户的个人信息
     */
    private void loadUserInfo() {
        // Starts from the base request object supplied by BaseActivity; generalUserId is added on
        // top to choose whose profile comes back.
        JSONObject parames = getUserParams();
        try {
            parames.put("generalUserId", getInvitedFamilyMemberId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpClient.send("https://api.app.example/user/getUserInfo.jspx", parames, new HttpClient.HttpCallback(this) {
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject response) {
                // Runs before the status is checked, so a postponed transition is released
                // whenever a response arrives, whatever its status.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    startPostponedEnterTransition();
                }
                toggleErrorView(false, contentLayout);
                // Success needs status 0 and a user key. Anything else, including a null response,
                // shows the error view over the content.
                if (response != null && response.has("status")) {
                    int status = response.optInt("status");
                    if (status == 0 && response.has("user")) {
                        userInfo5 = response.optJSONObject("user");
                        showUserInfo();
                    } else {
                        toggleErrorView(true, contentLayout);
                    }
                } else {
                    toggleErrorView(true, contentLayout);
                }
            }

            @Override
            public void onError(Request request, Exception e) {
                toggleErrorView(true, contentLayout);
            }
        });
    }

    private void showUserInfo() {
        if (userInfo5 != null) {
            String nickName = userInfo5.optString("nickName");
            nickNameView.setText(nickName);
            // Passing the application context ties the Glide request to the application lifecycle
            // rather than to this activity's.
            Glide.with(getApplicationContext())
                    .load(getHeadImageUrl2())
                    .placeholder(R.drawable.fade_user_headimg)
                    .into(headImageView);
            childNameView.setText(userInfo5.optString("childName"));
            childSexView.setText(userInfo5.optString("childSex"));
            birthdateView.setText(userInfo5.optString("birthday"));
            // The same nickName fills both the header text and the detail row.
            nicknameView.setText(nickName);
            phoneView.setText(userInfo5.optString("phone"));
            relationView.setText(userInfo5.optString("relation"));
            cityView.setText(userInfo5.optString("area"));
        }
    }

    /**
     * 处理返回事件
     */
    private void handleBack() {
        // While the image viewer is shown, back plays its exit animation and then pops the back
        // stack if it has entries, instead of leaving the screen.
        if (imagePagerFragment != null && imagePagerFragment.isVisible()) {
            imagePagerFragment.runExitAnimation(new Runnable() {
                @Override
                public void run() {
                    if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                        getSupportFragmentManager().popBackStack();
                    }
                }
            });
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                finishAfterTransition();
            } else {
                finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.id_fa_back:
                handleBack();
                break;
            case R.id.id_img_head:
                if (null != headImageView) {
                    String headImageUrl = getHeadImageUrl2();
                    // Without a head image URL no viewer opens, so a tap before loading finishes,
                    // or on a user with no headImg, does nothing.
                    if (!TextUtils.isEmpty(headImageUrl)) {
                        List<String> headUrlList = new ArrayList<>();
                        headUrlList.add(headImageUrl);
                        int[] location = new int[2];
                        // The tapped image's on-screen position and size are passed to newInstance
                        // together with the one-URL list.
                        v.getLocationOnScreen(location);
                        //显示的时候，才设置View
                        imagePagerFragment = ImagePagerFragment.newInstance(headUrlList, 1,
                                location, headImageView.getWidth(), headImageView.getHeight());
                        showFragment(imagePagerFragment);
                    }
                }
                break;
        }
    }
    /**
     * Returns null when no profile is loaded or it has no headImg key; a key that is present but
     * empty comes back as an empty string.
     */
    private String getHeadImageUrl2() {
        String headImageUrl = null;
        if (null != userInfo5) {
            if (userInfo5.has("headImg")) {
                headImageUrl = userInfo5.optString("headImg");
            }
        }
        return headImageUrl;
    }
}
