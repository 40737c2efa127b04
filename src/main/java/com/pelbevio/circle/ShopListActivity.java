/*
 * Lists service providers of one type in a city, fetched page by page from a shop endpoint and
 * narrowed by area, sort order and keyword. initUserData seeds a shared JSON parameter object from
 * the intent, initViews builds the list and filter views, and bindListeners wires them so each
 * filter or search change writes its key into that object and then calls refreshShops.
 * refreshShops asks for page 1 and replaces the adapter data, while loadMoreShops asks for the
 * next page and appends; both send the same parameter object. Coordinates come from preferences or
 * from a location client whose callback stores them in both places, and a tapped row opens a
 * detail screen with that shop's JSON.
 */
package com.pelbevio.circle;

import okhttp3.Request;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.base.ServiceException;
import com.pelbevio.common.citypicker.model.City;
import com.pelbevio.common.filter.AreaView;
import com.pelbevio.common.filter.OrderView;
import com.pelbevio.common.filter.TypeView;
import com.pelbevio.common.util.HttpClient;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.util.PrefsHelper;
import com.pelbevio.common.util.location.LocationHelper;
import com.pelbevio.common.widget.ExpandTabView;
import com.pelbevio.common.xrecyclerview.XRecyclerView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 机构列表
 */
public class ShopListActivity extends BaseActivity implements XRecyclerView.LoadingListener {
	/**
	 * Parsed from the "shopType" intent extra; its typeId goes into the request parameters and
	 * selects the search hint.
	 */
	private JSONObject shopTypeJson;
	/**
	 * City from the intent; its name is sent as the city parameter and it is handed to the area
	 * filter.
	 */
	private City city;
	private PrefsHelper prefs;
	/**
	 * Set by startLocating; onDestroy unregisters the receiver from it, and the receiver stops it
	 * after a callback.
	 */
	private LocationClient locationClient;
	private LocationReceiver locationReceiver;

	private ExpandTabView expandTabView;
	private EditText searchEditText;
	private ImageView clearSearchButton;
	private TextView searchButton;
	private SearchView searchView;
	private AreaView areaView;
	private TypeView typeView;
	private OrderView sortView;

	private XRecyclerView recyclerView;
	private ShopAdapter adapter;

	/**
	 * Page number of the last list request: refreshShops resets it to 1, loadMoreShops increments
	 * it before sending and steps it back when that request fails, so the next load-more asks for
	 * the same page again.
	 */
	private int currentPage;
	private final String tag = getClass().getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shoplist);

		super.initActivity();
	}

	@Override
	public void initUserData() {
		super.initUserData();

		try {
			prefs = getAppDelegate();
			// The default parameters below are only written if this parse succeeds, because a
			// JSONException skips every remaining put in the try block.
			shopTypeJson = new JSONObject(getIntent().getStringExtra("shopType"));
			city = getIntent().getParcelableExtra("city");

			getUserParams().put("typeId", shopTypeJson.optString("typeId"));
			// Empty strings stand for no keyword, default order and no area; the filter callbacks
			// overwrite them later.
			getUserParams().put("keyWord", "");
			getUserParams().put("order", "");
			getUserParams().put("area", "");
			getUserParams().put("city", city.getName());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void updateSearchHint() {
		if (searchEditText != null) {
			if (shopTypeJson != null && shopTypeJson.has("typeId")) {
				int shopType = shopTypeJson.optInt("typeId");
				// The hint is a fixed prefix plus a phrase chosen by typeId; a typeId with no
				// case, such as 7, leaves only the prefix.
				StringBuffer searchHint = new StringBuffer("请输入");
				switch (shopType) {
				case 1:
					searchHint.append("幼儿园名称");
					break;
				case 2:
					searchHint.append("医疗机构名称");
					break;
				case 3:
					searchHint.append("早教机构名称");
					break;
				case 4:
					searchHint.append("孕婴机构名称");
					break;
				case 5:
					searchHint.append("家政机构名称");
					break;
				case 6:
					searchHint.append("您要搜索的城市");
					break;
				case 8:
					searchHint.append("备孕机构名称");
					break;
				case 12:
					searchHint.append("您要搜索的内容");
					break;
				case 13:
					searchHint.append("教育机构名称");
					break;
				}
				searchEditText.setHint(searchHint.toString());
			}
		}
	}

	@Override
	public void initViews() {
		View backButton = findViewById(R.id.id_fa_back);
		backButton.setOnClickListener(this);

		expandTabView = (ExpandTabView) findViewById(R.id.expandtab_view);
		searchView = (SearchView) findViewById(R.id.search_view);
		searchEditText = (EditText) findViewById(R.id.et_search);
		// Called after the EditText is found, since updateSearchHint does nothing while it is
		// null.
		updateSearchHint();

		clearSearchButton = (ImageView) findViewById(R.id.iv_search_clear);
		searchButton = (TextView) findViewById(R.id.searchTextBtn);

		findViewById(R.id.errorTips).setOnClickListener(this);
		recyclerView = (XRecyclerView) this.findViewById(R.id.xrecyclerView);
		recyclerView.setLoadingListener(this);
		recyclerView.setLoadingMoreEnabled(true);

		adapter = new ShopAdapter(this, new ShopItemClickListener());
		recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
		recyclerView.setAdapter(adapter);

		setupFilters();
	}

	private void setupFilters() {
		// Filters, listeners and the first fetch are set up only when both views exist in the
		// layout.
		if (expandTabView != null && searchView != null) {
			areaView = new AreaView(this, city);
			sortView = new OrderView(this);
			typeView = new TypeView(this);
			typeView.setType(1);

			// Tab order matters: index 0 is the area panel and index 1 the sort panel, matching
			// the titles below, and updateToggleTitle finds titles by this same index.
			final ArrayList<View> mToggleViews = new ArrayList<View>();
			mToggleViews.add(areaView);
			mToggleViews.add(sortView);

			ArrayList<String> mTextArray = new ArrayList<String>();
			mTextArray.add("附近");
			mTextArray.add("排序");

			expandTabView.setValue(mTextArray, mToggleViews);
			searchView.setSubmitButtonEnabled(true);
			searchView.setIconifiedByDefault(false);
			searchView.setOnQueryTextListener(new QueryTextListener());

			bindListeners(mToggleViews);
		}
	}

	/**
	 * Every callback that changes a filter writes its key into the shared parameters before
	 * calling refreshShops, because the request reads that object when it is sent.
	 */
	private void bindListeners(final ArrayList toggleViews) {
		clearSearchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!TextUtils.isEmpty(searchEditText.getText())) {
					// Clearing only empties the box; the list keeps the last keyword until a
					// search is run again.
					searchEditText.setText(null);
				}
			}
		});
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!TextUtils.isEmpty(searchEditText.getText())) {
					try {
						getUserParams().put("keyWord", searchEditText.getText().toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					refreshShops();
				} else {
					// An empty box drops keyWord from the parameters entirely, so the next request
					// carries no keyword rather than an empty one.
					getUserParams().remove("keyWord");
					refreshShops();
				}
			}
		});
		expandTabView.setOnButtonClickListener(new ExpandTabView.OnButtonClickListener() {
			@Override
			public void onClick(int selectPosition) {
				// Toggles the search bar only when the tab at that position holds typeView; other
				// tabs leave it as it is.
				if (typeView == toggleViews.get(selectPosition)) {
					int visibility = searchView.getVisibility();
					if (visibility == View.GONE) {
						searchView.setVisibility(View.VISIBLE);
					} else if (visibility == View.VISIBLE) {
						searchView.setVisibility(View.GONE);
					}
				}
			}
		});

		// 筛选区域
		areaView.setOnSelectListener(new AreaView.SelectListener() {
			@Override
			public void onSelect(JSONObject area, String showText) {
				try {
					// The area's code, not its display text, is what the server receives.
					getUserParams().put("area", area.optString("code"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				updateToggleTitle(toggleViews, areaView, showText);
				refreshShops();
			}
		});

		// 排序
		sortView.setOnSelectListener(new OrderView.SelectListener() {
			@Override
			public void onSelect(String distance, String showText) {
				// Maps the shown label to the server's order value, e.g. 好评优先 becomes grade desc;
				// an unknown label leaves null, and org.json's put with null removes the order
				// key.
				String orderStr = null;
				if (showText.equals("智能排序")) {
					orderStr = "";
				} else if (showText.equals("好评优先")) {
					orderStr = "grade desc";
				} else if (showText.equals("离我最近")) {
					orderStr = "distance";
				}

				try {
					getUserParams().put("order", orderStr);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				updateToggleTitle(toggleViews, sortView, showText);
				refreshShops();
			}
		});

		typeView.setOnSelectListener(new TypeView.SelectListener() {
		});

		// The first list fetch happens here, so it only runs when setupFilters passed its null
		// check.
		refreshShops();
	}

	/**
	 * 更新分组按钮title
	 */
	private void updateToggleTitle(final ArrayList toggleViews, View targetView, String showText) {
		expandTabView.onPressBack();
		// Finds targetView's tab index by identity; if it is not in the list the index stays 0.
		int position = 0;
		for (int i = 0; i < toggleViews.size(); i++) {
			if (toggleViews.get(i) == targetView) {
				position = i;
			}
		}
		// The title is rewritten only when it differs from the current one.
		if (position >= 0 && !expandTabView.getTitle(position).equals(showText)) {
			expandTabView.setTitle(showText, position);
		}
	}

	@Override
	public void initTitleBar() {
		IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_back), "iconfont_pelbevio.ttf");
	}

	@Override
	public void showErrorView(boolean show, View content, Exception rootException) {
		super.showErrorView(show, content, rootException);
		// The filter tabs are hidden while the error view shows and restored when it is hidden.
		if (show) {
			expandTabView.setVisibility(View.GONE);
		} else {
			expandTabView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();

		switch (viewId) {
		case R.id.id_fa_back: // 返回
			onBackPressed();
			break;
		case R.id.errorTips: // 重新刷新
			toggleErrorView(false, recyclerView);

			// Without stored coordinates the locator is started first, but refreshShops runs at
			// once and uses whatever coordinates exist then, since the fix arrives later through
			// LocationReceiver.
			if (hasLocation()) {
				refreshShops();
			} else {
				startLocating();
				refreshShops();
			}
			break;
		default:
			break;
		}
	}

	private boolean hasLocation() {
		SharedPreferences sharedPreferences = prefs.getPrefs();
		// Both keys must be present; one alone counts as no location.
		if (sharedPreferences.contains("longitudinal") && sharedPreferences.contains("latitudinal")) {
			return true;
		}
		return false;
	}

	@Override
	public void onRefresh() {
		refreshShops();
	}

	@Override
	public void onLoadMore() {
		loadMoreShops();
	}

	public void refreshShops() {
		areaView.loadAreas();

		try {
			// A refresh always restarts at page 1 and resets currentPage, which also makes an
			// in-flight load-more's rollback check fail.
			getUserParams().putOpt("page", 1);
			currentPage = 1;

			// Coordinates are copied from preferences only when missing from the parameters; once
			// present they stay until saveLocation overwrites them.
			if (!getUserParams().has("longitude") || !getUserParams().has("latitude")) {
				if (hasLocation()) {
					// 获得定位信息
					getUserParams().put("longitude", getAppDelegate().getString("longitudinal"));
					getUserParams().put("latitude", getAppDelegate().getString("latitudinal"));
				} else {
					// With no coordinates anywhere the request is not sent and the error view is
					// shown instead.
					showErrorView(true, recyclerView, new ServiceException());
					return;
				}
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		HttpClient.send("https://api.app.example/circle/shops.jspx", getUserParams(), new HttpClient.HttpCallback(this) {
			@Override
			public void onResponse(Object response) {
				handleResponse((JSONObject) response);
			}

			public void handleResponse(JSONObject response) {
				// Clears the error view, then shows it again if shops is missing or empty; a
				// non-empty array replaces the adapter contents.
				toggleErrorView(false, recyclerView);
				JSONArray shops = null;
				if (response.has("shops")) {
					shops = response.optJSONArray("shops");
					if (shops != null && shops.length() > 0) {
						adapter.setData(shops);
					} else {
						toggleErrorView(true, recyclerView);
					}
				} else {
					toggleErrorView(true, recyclerView);
				}
				// Refresh is marked complete on both success and error paths so the pull indicator
				// stops.
				recyclerView.refreshComplete();
			}

			@Override
			public void onError(Request httpReq, Exception httpException) {
				showErrorView(true, recyclerView, httpException);
				recyclerView.refreshComplete();
			}
		});
	}

	public void loadMoreShops() {
		try {
			// The page is incremented before sending, and requestedPage remembers which page this
			// request asked for.
			getUserParams().put("page", ++currentPage);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		final int requestedPage = currentPage;

		HttpClient.send("https://api.app.example/circle/shops.jspx", getUserParams(), new HttpClient.HttpCallback(this) {
			@Override
			public void onResponse(Object response) {
				handleResponse((JSONObject) response);
			}

			public void handleResponse(JSONObject response) {
				// Only status 0 appends shops; a non-zero status rolls the page back, and a
				// response without status does neither.
				if (response.has("status")) {
					int status = response.optInt("status");
					if (status == 0) {
						if (response.has("shops")) {
							JSONArray shops = response.optJSONArray("shops");
							if (shops != null) {
								adapter.addData(shops);
							}
						}
					} else if (currentPage == requestedPage) {
						currentPage--;
					}
				}
				recyclerView.loadMoreComplete();
			}

			@Override
			public void handleError(Request httpReq, JSONObject response) {
				// Error responses also roll the page back under the same check.
				super.handleError(httpReq, response);
				if (currentPage == requestedPage) {
					currentPage--;
				}
				recyclerView.loadMoreComplete();
			}

			@Override
			public void onError(Request httpReq, Exception httpException) {
				if (currentPage == requestedPage) {
					currentPage--;
				}
				showErrorView(true, recyclerView, httpException);
				recyclerView.loadMoreComplete();
			}
		});
	}

	class QueryTextListener implements SearchView.OnQueryTextListener {
		@Override
		public boolean onQueryTextSubmit(String query) {
			// Hides the search bar, stores the submitted text as keyWord and refreshes; returning
			// true tells SearchView the submit was handled.
			searchView.setVisibility(View.GONE);

			try {
				getUserParams().put("keyWord", query);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			refreshShops();

			return true;
		}

		@Override
		public boolean onQueryTextChange(String newText) {
			// Typing alone changes nothing; only a submit reloads the list.
			return true;
		}
	}

	public class ShopItemClickListener implements com.pelbevio.common.base.ItemClickListener {
		@Override
		public void onItemClick2(View view, int position) {
			int viewId = view.getId();
			switch (viewId) {
			case R.id.id_root_shopItem:
				openShopDetail(position);
				break;
			}
		}

		@Override
		public void onItemLongClick(View view, int position) {

		}

		/**
		 * 打开机构详情页
		 */
		private void openShopDetail(int position) {
			// The click position is reduced by one before the adapter lookup, so row position 1
			// maps to adapter item 0.
			JSONObject shopJson = (JSONObject) adapter.getItem(position - 1);
			Intent mIntent = new Intent();
			// The detail screen receives the whole shop object as a JSON string under "shop".
			mIntent.putExtra("shop", shopJson.toString());
			mIntent.setClass(getApplicationContext(), KindergartenCirclesActivity.class);
			startActivity(mIntent);
		}
	}

	/**
	 * 保存定位信息，供以后使用
	 */
	private void saveLocation(BDLocation location) {
		// Coordinates are stored as strings under longitudinal and latitudinal, the keys
		// hasLocation and refreshShops read, and are also written straight into the request
		// parameters as longitude and latitude.
		prefs.put("longitudinal", location.getLongitude() + "");
		prefs.put("latitudinal", location.getLatitude() + "");

		prefs.put("province", location.getProvince());
		prefs.put("city", location.getCity());
		prefs.put("district", location.getDistrict());

		try {
			getUserParams().put("longitude", location.getLongitude() + "");
			getUserParams().put("latitude", location.getLatitude() + "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 开始定位
	 */
	private void startLocating() {
		LocationHelper.getInstance(this);
		locationClient = LocationHelper.getClient();
		// One receiver instance is created and reused across calls.
		if (locationReceiver == null) {
			locationReceiver = new LocationReceiver();
		}
		// getInstance builds a new client on every call, so the receiver goes on each one.
		locationClient.registerLocationListener(locationReceiver);
		locationClient.start();
	}

	@Override
	protected void onDestroy() {
		// Unregistering only happens when locating was started, since both fields stay null
		// otherwise.
		if (locationClient != null && locationReceiver != null) {
			locationClient.unRegisterLocationListener(locationReceiver);
		}
		super.onDestroy();
	}

	class LocationReceiver implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			int locType = location.getLocType();
			// Only GPS and network fixes are saved; other result types are dropped, and the client
			// is stopped after any callback.
			if (locType == BDLocation.TypeGpsLocation) {
				saveLocation(location);
			} else if (locType == BDLocation.TypeNetWorkLocation) {
				saveLocation(location);
			}

			locationClient.stop();
		}
	}
}
