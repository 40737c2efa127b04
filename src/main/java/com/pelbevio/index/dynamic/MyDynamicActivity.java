/*
 * Lists one member's dynamics for a module type, fetched from the server as page 1, beneath a
 * banner header showing the member's name and head image. The member's name and id come from the
 * COMMENTCREW_KEY JSON in the intent. initViews parses it first because the title, banner and
 * request all read commentCrew. Tapping an item's content opens MyDynamicDetailActivity with that
 * dynamic and its position. Changes made there come back through PersonDynamicActivity's broadcast
 * receiver into onMarkAdded, onMarkRemoved and onMarkUpdated, which patch the adapter at that same
 * position. Load more only ends the loading state, so only page 1 is ever requested.
 */
package com.pelbevio.index.dynamic;

import okhttp3.Request;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelbevio.R;
import com.pelbevio.common.base.ItemClickListener;
import com.pelbevio.common.util.HttpClient;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.xrecyclerview.XRecyclerView;
import com.pelbevio.index.dynamic.vo.DynamicMark;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的动态
 */
public class MyDynamicActivity extends PersonDynamicActivity implements
		XRecyclerView.LoadingListener {

	private XRecyclerView recyclerView;
	private View bannerView;
	private DynamicAdapter2 adapter;
	private View errorView;
	private TextView backButton;
	/**
	 * Parsed COMMENTCREW_KEY extra; null when the extra is missing, empty or not valid JSON. In
	 * that case the title is unchanged, the banner has no name or image, and onRefresh shows the
	 * error view.
	 */
	private JSONObject commentCrew;
	/**
	 * Set to 1 on each refresh, matching the page sent in the request.
	 */
	private int pageIndex = 1;
	private String tag = getClass().getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_dynamic);
		super.initActivity();
	}

	/**
	 * 初始化视图
	 */
	@Override
	public void initViews() {
		// Must run before updateTitle and setupHeader, which both read commentCrew.
		loadCommentCrew();
		TextView titleText = (TextView) findViewById(R.id.id_text_title);
		updateTitle(titleText);
		backButton = (TextView) findViewById(R.id.id_fa_back);
		backButton.setOnClickListener(this);
		errorView = findViewById(R.id.errorTips);
		recyclerView = (XRecyclerView) findViewById(R.id.recyclerview);
		adapter = new DynamicAdapter2(this, new MyDynamicItemListener(),
				getItemWidth());
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setHasFixedSize(true);
		recyclerView.setLoadingListener(this);
		// Runs after the adapter is created, since it tells the adapter how many header views
		// precede the items.
		setupHeader();
		onRefresh();
	}

	private void loadCommentCrew() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.containsKey("COMMENTCREW_KEY")) {
			String commentCrewJson = bundle.getString("COMMENTCREW_KEY");
			if (!TextUtils.isEmpty(commentCrewJson)) {
				try {
					commentCrew = new JSONObject(commentCrewJson);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Requests the user info for the given id and loads its "headImg" URL into the banner's image
	 * view. Nothing is set when the request fails or the user or headImg field is missing.
	 */
	private void loadHeadImage(int commentCrewId, final ImageView headImgView) {
		try {
			getUserParams().put("generalUserId", commentCrewId);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		HttpClient.send("https://api.parenting.example/user/getUserInfo.jspx",
				getUserParams(), new HttpClient.HttpCallback(this) {
					@Override
					public void onResponse(Object o)
					{
						handleUserInfo((JSONObject)o);
					}

					@Override
					public void onError(Request request,Exception exception) {

					}

					public void handleUserInfo(JSONObject response) {
						if (response.has("user")) {
							JSONObject userInfo = response
									.optJSONObject("user");
							if (userInfo.has("headImg")) {
								// The Glide load starts only when the callback runs on the main
								// thread; otherwise the placeholder-less view stays empty.
								if (com.bumptech.glide.util.Util.isOnMainThread())
								{
									// Loads with the application context, so the request follows
									// the application lifecycle rather than this activity's.
									Glide
											.with(getApplication())
											.load(userInfo
													.optString("headImg"))
											.centerCrop().placeholder(R.drawable.fade_user_headimg)
											.crossFade()
											.into(headImgView);
								}

							}
						}
					}

				});

	}

	@Override
	public void initTitleBar() {
		IconFontUtil.setIconFont(this, backButton, "iconfont_pelbevio.ttf");
	}

	@Override
	public void onClick(View v) {
		// The base class sees the click first; back is then handled here through onBackPressed.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.id_fa_back:
			onBackPressed();
			break;
		default:
			break;
		}
	}

	/**
	 * MODULE_TYPE from the intent, or 0 when absent; it drives the title, banner background and
	 * request.
	 */
	public int getModuleType() {
		Bundle bundle = getIntent().getExtras();
		int moduleType = 0;
		if (bundle != null && bundle.containsKey("MODULE_TYPE")) {
			moduleType = bundle.getInt("MODULE_TYPE");
		}
		return moduleType;
	}

	private String getCommentCrewName() {
		String crewNmae = null;
		if (commentCrew != null && commentCrew.has("commmentCrewName")) {
			crewNmae = commentCrew.optString("commmentCrewName");
		}
		return crewNmae;
	}

	private int getCommentCrewId() {
		// 0 stands for "no member"; onRefresh shows the error view instead of sending a request.
		int crewId = 0;
		if (commentCrew != null && commentCrew.has("commmentCrewId")) {
			crewId = commentCrew.optInt("commmentCrewId");
		}
		return crewId;
	}

	private void updateTitle(TextView title) {
		String currentCrewName = getCommentCrewName();
		// The title is replaced only when a name exists: type 2 gets the growth-record suffix,
		// type 1 shows the name alone, and other types keep the layout's title.
		if(!TextUtils.isEmpty(currentCrewName)){
			switch (getModuleType()) {
			case 2: // 成长记录
				title.setText(currentCrewName + "的成长记录");
				break;
			case 1: // 校园活动
				title.setText(currentCrewName);
				break;
			default:
				break;
			}
		}
	}

	private int getHalfScreenWidth() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int width = metrics.widthPixels / 2;
		return width;
	}

	private int getScreenWidth() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		return metrics.widthPixels;
	}

	private View createBannerView() {
		bannerView = LayoutInflater.from(this).inflate(R.layout.banner_dynamic,
				null);
		ImageView bannerImageBg = (ImageView) bannerView
				.findViewById(R.id.bannerImage);
		ImageView headImage = (ImageView) bannerView
				.findViewById(R.id.headImage);
		TextView nickName = (TextView) bannerView.findViewById(R.id.nickName);
		// One third of the head-image size. The banner height is half the screen width plus this
		// value, e.g. 1080 px wide with a 150 px head gives 540 + 50 = 590.
		int headImgSizeHalf = (int) getResources().getDimension(
				R.dimen.dynamicBannerHeadImgSize) / 3;
		bannerView.setLayoutParams(new ViewGroup.LayoutParams(
				getScreenWidth(), getHalfScreenWidth() + headImgSizeHalf));
		// Background chosen by module type: 2 uses the growth-record image, anything else the
		// campus-activity image.
		int placeholder = getModuleType() == 2 ? R.drawable.growth_record_banner_bg
				: R.drawable.campus_activity_banner_bg;
		// The background is sized to full width by half width, leaving the extra height below it
		// for the overlapping head image.
		Glide.with(this).load(Integer.valueOf(placeholder))
				.fitCenter().placeholder(R.drawable.fade_logo).crossFade().override(getScreenWidth(), getHalfScreenWidth())
				.into(bannerImageBg);
		if (commentCrew != null) {
			if (commentCrew.has("commmentCrewName")) {
				nickName.setText(commentCrew.optString("commmentCrewName"));
			}
			if (commentCrew.has("commmentCrewId")) {
				loadHeadImage(commentCrew.optInt("commmentCrewId"), headImage);
			}
		}
		return bannerView;
	}

	private void setupHeader() {
		// The banner is added only while the list reports fewer than two header views. The adapter
		// then gets the resulting count so it can offset item positions.
		if (recyclerView.getHeaderViewsCount() < 2) {
			recyclerView.addHeaderView(createBannerView());
		}
		adapter.setHeaderCount(recyclerView.getHeaderViewsCount());
	}

	/**
	 * Item width passed to the adapter: (screen width − publish-time column width) / 3, e.g. (1080
	 * − 120) / 3 = 320 px.
	 */
	private int getItemWidth() {
		float dynamicPublishTimeWidth = getResources().getDimension(
				R.dimen.dynamicPublishTimeWidth);
		return (int) ((getResources().getDisplayMetrics().widthPixels - dynamicPublishTimeWidth) / 3);
	}

	/**
	 * 加载数据
	 */
	@Override
	public void onRefresh() {
		int commentCrewId = getCommentCrewId();
		// Without a member id no request is sent and only the error view is shown.
		if (commentCrewId == 0) {
			toggleErrorView(true, recyclerView);
		} else {
			try {
				// Request parameters: the member whose dynamics are wanted, the module type and
				// page 1.
				getUserParams().put("fromUser", commentCrewId);
				getUserParams().put("moduleType", getModuleType());
				getUserParams().put("page", 1);
				pageIndex = 1;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			HttpClient.send("https://api.parenting.example/index/myDynamic.jspx", getUserParams(),
					new HttpClient.HttpCallback(this) {

						@Override
						public void onResponse(Object o)
						{
							handleDynamicList((JSONObject)o);
						}

						@Override
						public void onError(Request request,Exception exception) {
							// On failure the error view is shown and the refresh indicator is
							// stopped.
							toggleErrorView(true, recyclerView);
							recyclerView.refreshComplete();
						}

						public void handleDynamicList(JSONObject response) {
							// Any "status" value counts as a reply. The error view is hidden, then
							// shown again if "dynamicList" is missing or empty after filtering.
							if (response.has("status")) {
								toggleErrorView(false, recyclerView);
								if (response.has("dynamicList")) {
									JSONArray dynamicArray = response
											.optJSONArray("dynamicList");
									dynamicArray = filterValidDynamics(dynamicArray);
									if (dynamicArray != null
											&& dynamicArray.length() > 0)
										adapter.setData(dynamicArray);
									else{
										toggleErrorView(true, recyclerView);
									}
								}  else {
									toggleErrorView(true, recyclerView);
								}
							} else {
								toggleErrorView(true, recyclerView);
							}
							// The refresh indicator is stopped on every response path.
							recyclerView.refreshComplete();
						}

					});
		}
	}

	@Override
	public void onLoadMore() {
		// No next page is fetched; the loading state is only ended.
		recyclerView.loadMoreComplete();
	}

	/**
	 * Keeps only entries that have an "id". Returns null for null or empty input, so the caller's
	 * single null-or-empty check covers both cases.
	 */
	private JSONArray filterValidDynamics(JSONArray dynamicArray) {
		JSONArray validDynamicArray = null;
		if (dynamicArray != null && dynamicArray.length() > 0) {
			validDynamicArray = new JSONArray();
			for (int i = 0; i < dynamicArray.length(); i++) {
				JSONObject dynamic = dynamicArray.optJSONObject(i);
				if (dynamic.has("id")) {
					validDynamicArray.put(dynamic);
				}
			}
		}
		return validDynamicArray;
	}

	@Override
	public void onMarkAdded(DynamicMark dynamicMark) {
		if (dynamicMark != null) {
			// The position is the DYNAMIC_ITEM_SELECTED_POSITION this screen sent to the detail
			// screen, echoed back in the DynamicMark.
			adapter.toggleLike(dynamicMark.getSelectedPosition());
		}
	}

	@Override
	public void onMarkRemoved(DynamicMark dynamicMark) {
		if (dynamicMark != null) {
			adapter.deleteDynamic(dynamicMark.getSelectedPosition());
		}
	}

	@Override
	public void onMarkUpdated(DynamicMark dynamicMark) {
		if (dynamicMark != null) {
			try {
				// The DynamicMark carries the new comment as a JSON string. A parse failure is
				// only logged, and the view holder is looked up at the same adapter position.
				JSONObject comment = new JSONObject(dynamicMark.getComment());
				adapter.addComment(
						recyclerView.findViewHolderForAdapterPosition(dynamicMark.getSelectedPosition()),
						comment);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	class MyDynamicItemListener implements ItemClickListener {
		@Override
		public void onItemClick2(View view, int position) {
			// Only taps on the content layout open the detail screen; other views in the item are
			// ignored here.
			switch (view.getId()) {
			case R.id.dynamicContentLayout:
				Intent intent = new Intent(getApplicationContext(),
						MyDynamicDetailActivity.class);
				intent.putExtra("MODULE_TYPE", getModuleType());
				// The position travels with the dynamic so the detail screen's broadcasts can
				// point back to this item.
				intent.putExtra("MYDYNAMICDETAIL_KEY", adapter.getDynamic(position)
						.toString());
				intent.putExtra(
						"DYNAMIC_ITEM_SELECTED_POSITION",
						position);
				startActivity(intent);
				break;

			default:
				break;
			}
		}

		@Override
		public void onItemLongClick(View view, int position) {

		}
	}

}
