/*
 * Shows another user's profile: it requests the user's info by the member id passed in the intent,
 * fills nickname, name and area text, loads the avatar and stores the user record in the local
 * chat database. Tapping the avatar opens a full-size image pager fragment once the URL is known,
 * and a back press while the pager is visible plays its exit animation and pops it instead of
 * leaving. A tap on the error tip hides the error view and repeats the request.
 */
package com.pelbevio.circle;

import okhttp3.Request;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.photopicker.fragment.ImagePagerFragment;
import com.pelbevio.common.service.ChatClientService;
import com.pelbevio.common.util.ChatDbHelper;
import com.pelbevio.common.util.HttpClient;
import com.pelbevio.common.util.IconFontUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 显示用户资料
 */
public class UserInfoActivity extends BaseActivity {
	private TextView nicknameText;
	private TextView nameText;
	private TextView cityText;
	private ImageView headImage;
	/**
	 * Intent extras read in initViews; getMemberId takes the MEMBER_ID int from them.
	 */
	private Bundle extras;
	/**
	 * Set from the server response; the avatar tap does nothing while it is null or empty.
	 */
	private String headImgUrl;

	/**
	 * Last pager created by an avatar tap; onBackPressed checks whether it is visible.
	 */
	private ImagePagerFragment imagePager;
	private View contentView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user);

		super.initActivity();
	}

	@Override
	public void initViews() {
		TextView title = (TextView) this.findViewById(R.id.id_text_title);
		title.setText(getTitle());

		Intent intent = getIntent();
		extras = intent.getExtras();

		nicknameText = (TextView) findViewById(R.id.id_text_nickname);
		nameText = (TextView) findViewById(R.id.name);
		cityText = (TextView) findViewById(R.id.city_text);
		headImage = (ImageView) findViewById(R.id.id_img_head);
		headImage.setDrawingCacheEnabled(true);

		headImage.setOnClickListener(this);
		findViewById(R.id.id_fa_back).setOnClickListener(this);
		findViewById(R.id.errorTips).setOnClickListener(this);

		contentView = findViewById(R.id.content);

		loadUserInfo();
	}

	@Override
	public void initTitleBar() {
		IconFontUtil.setIconFont(this, findViewById(R.id.fa_childrenName), "iconfont_pelbevio.ttf");
		IconFontUtil.setIconFont(this, findViewById(R.id.fa_city), "iconfont_pelbevio.ttf");
		IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_back), "iconfont_pelbevio.ttf");
	}

	@Override
	public void onBackPressed() {
		if (imagePager != null && imagePager.isVisible()) {
			// The back stack is popped only after the exit animation finishes, and only if an
			// entry exists.
			imagePager.runExitAnimation(new Runnable() {
				@Override
				public void run() {
					if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
						getSupportFragmentManager().popBackStack();
					}
				}
			});
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View view) {
		int viewid = view.getId();
		switch (viewid) {
		case R.id.id_img_head:
			// Opens only after a profile load has set the URL.
			if (headImage != null && !TextUtils.isEmpty(headImgUrl)) {
				List<String> pohotUris = new ArrayList<String>();
				pohotUris.add(headImgUrl);

				int[] location = new int[2];
				// The tapped avatar's screen position and size are passed to the pager along with
				// the single URL.
				view.getLocationOnScreen(location);
				imagePager = ImagePagerFragment.newInstance(pohotUris, 1, location, headImage.getWidth(), headImage.getHeight());
				showFragment(imagePager);
			}
			break;
		case R.id.id_fa_back:
			finish();
			break;
		case R.id.errorTips:
			super.toggleErrorView(false, contentView);
			loadUserInfo();
			break;
		default:
			break;
		}
	}

	private int getMemberId() {
		// Bundle.getInt returns 0 when the key is absent, so a missing id is sent as 0.
		return extras.getInt("MEMBER_ID");
	}

	@Override
	public void showFragment(Fragment fragment) {
		String tag = fragment.getClass().getName();

		android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
		// With the class name as tag this returns to an existing entry of the same fragment class;
		// only when none exists is a new transaction made, so repeated taps do not stack copies.
		boolean fragmentPopped = fm.popBackStackImmediate(tag, 0);
		if (!fragmentPopped) { // fragment stack中不存在当前fragment，则创建之
			android.support.v4.app.FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.fragment_container, fragment, tag);
			ft.addToBackStack(tag);
			ft.commit();
		}
	}

	/**
	 * 从服务器加载用户信息
	 */
	private void loadUserInfo() {
		try {
			getUserParams().putOpt("generalUserId", getMemberId());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		HttpClient.send("https://api.app.example/user/getUserInfo.jspx", getUserParams(), new HttpClient.HttpCallback(this) {

			@Override
			public void onResponse(Object response) {
				handleUserInfo((JSONObject) response);
			}

			public void handleUserInfo(JSONObject response) {
				if (response != null) {
					// optInt yields 0 when status is missing, so a response without status is
					// handled as success.
					int status = response.optInt("status");
					if (status == 0) { // 请求成功
						JSONObject user = response.optJSONObject("user");
						if (user != null) {
							nicknameText.setText(user.optString("nickName"));
							nameText.setText(user.optString("nickName"));
							cityText.setText(user.optString("area"));

							headImgUrl = user.optString("headImg");
							// Glide is only called on the main thread; otherwise the avatar stays
							// unloaded while the text and database record are still updated.
							if (com.bumptech.glide.util.Util.isOnMainThread()) {
								Glide.with(getApplicationContext()).load(headImgUrl)
										.placeholder(R.drawable.fade_user_headimg).into(headImage);
							}

							// Saves the user JSON under the default circle id in the writable chat
							// database.
							ChatDbHelper.saveCircleMember(getAppManager().getWritableDatabase(), user, ChatClientService.DEFAULT_CIRCLEID);
						} else {
							toggleErrorView(true, contentView);
						}
					} else if (response.has("error")) {
						Toast.makeText(UserInfoActivity.this, response.optString("error"), Toast.LENGTH_SHORT).show();
					}
				} else {
					toggleErrorView(true, contentView);
				}
			}

			@Override
			public void onError(Request httpReq, Exception httpException) {
				showErrorView(true, contentView, httpException);
			}
		});
	}
}
