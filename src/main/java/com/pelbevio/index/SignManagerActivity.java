/*
 * Shows the sign-in records of one circle for the day picked in a calendar, and lets a manager
 * sign in for a member using the device location. Loading the circle list selects the first circle
 * and calls onRefresh, which sends circleId and the selected date and fills the adapter; calendar
 * changes, the circle popup and the error tip all lead to onRefresh. Tapping a record stores its
 * id in the user params and starts a Baidu location fix, and LocationReceiver hands the
 * coordinates to submitSign, whose success refreshes the list and broadcasts the change. circleId
 * stays null until a circle is known.
 */
package com.pelbevio.index;

import okhttp3.Request;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;
import com.pelbevio.R;
import com.pelbevio.circle.CircleFragment;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.base.ItemClickListener;
import com.pelbevio.common.util.HttpClient;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.util.location.LocationHelper;
import com.pelbevio.common.xrecyclerview.XRecyclerView;
import com.pelbevio.index.adapter.GroupAdapter;
import com.pelbevio.index.sigin.CircleSignTotalActivity;
import com.pelbevio.index.sigin.SigninManageAdapter;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 签到管理
 *
 */

public class SignManagerActivity extends BaseActivity implements OnDateSelectedListener, OnMonthChangedListener,
		XRecyclerView.LoadingListener {

	private TextView backIcon;
	private TextView arrowIcon;
	private TextView topicIcon;
	private TextView titleText;
	private MaterialCalendarView calendarView;
	private LinearLayout titleLayout;
	private XRecyclerView recyclerView;
	private SigninManageAdapter signAdapter;
	private JSONArray signInList;
	private LinearLayout groupLayout;
	private ListView groupListView;
	private PopupWindow popupWindow;
	/**
	 * Length in milliseconds of both arrow rotations.
	 */
	private final int rotationDuration = 180;
	private GroupAdapter circleAdapter;
	private Animation rotateUpAnimation;
	private Animation rotateDownAnimation;
	private JSONArray circleList = new JSONArray();
	/**
	 * Null until the circle list has loaded or a circle is picked; onRefresh and the total action
	 * check it before use.
	 */
	private Integer circleId;
	private String simpleName = this.getClass().getSimpleName();
	/**
	 * Index in circleList of the current circle, given to GroupAdapter when the popup opens;
	 * starts at 0, matching loadCircleList selecting the first circle.
	 */
	private Integer selectedPosition = 0;
	/**
	 * Footer container whose height is set to 0 or to the remaining screen height, hiding or
	 * showing the empty-list message.
	 */
	private ViewGroup noDataView;
	private boolean groupListReady = false;
	private SignManagerActivity activity = this; // 用于各种回调函数中使用本实例
	private LocationClient locationClient;
	private LocationReceiver locationReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_index_sign_manage);
		super.initActivity();
	}

	@Override
	public void onDateSelected(
			MaterialCalendarView widget,
			CalendarDay date,
			boolean selected) {
		// Any tap, including one that deselects, reloads the list for whatever getSelectedDateText
		// then returns.
		onRefresh();
	}

	@Override
	public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
		Calendar c = Calendar.getInstance();

		// Moves the selection to the date the widget reports for the newly shown month, so the
		// list follows the page being viewed.
		c.setTime(date.getDate());
		widget.setSelectedDate(c);

		onRefresh();
	}

	private String getSelectedDateText() {
		CalendarDay date = calendarView.getSelectedDate();
		// With no selection the literal No Selection text is returned and sent as rq; otherwise
		// the day is formatted as yyyy-MM-dd, the form both the request and the adapter receive.
		return date == null ? "No Selection" : DateFormat.format("yyyy-MM-dd",
				date.getDate()).toString();
	}

	@Override
	public void initViews() {

		// 错误提示
		findViewById(R.id.errorTips).setOnClickListener(this);

		// 签到统计
		TextView action = (TextView) findViewById(R.id.action);
		action.setText(R.string.total);
		action.setOnClickListener(this);

		// 群列表触发器
		titleLayout = (LinearLayout) findViewById(R.id.titleLayout);
		titleLayout.setOnClickListener(this);

		// 标题
		titleText = (TextView) findViewById(R.id.id_text_title);
		titleText.setText(R.string.title_sign_manage);

		// 群列表触发器箭头
		arrowIcon = (TextView) findViewById(R.id.imageViewTopic);

		// 返回按钮
		backIcon = (TextView) findViewById(R.id.id_fa_back);
		backIcon.setOnClickListener(this);

		// 群话题触发器
		topicIcon = (TextView) findViewById(R.id.imageViewTopic);
		topicIcon.setOnClickListener(this);

		// 签到列表
		recyclerView = (XRecyclerView) findViewById(R.id.xrecyclerView);
		LinearLayoutManager mlinearLayoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(mlinearLayoutManager);
		recyclerView.setLoadingListener(this);
		// Only pull-to-refresh is used; the whole list comes in one response.
		recyclerView.setLoadingMoreEnabled(false);
		recyclerView.setHasFixedSize(true);
		signAdapter = new SigninManageAdapter(this, new SignItemClickListener());
		recyclerView.setAdapter(signAdapter);

		// Header and footer must be attached before noDataView is looked up inside the footer
		// below.
		addHeader(recyclerView);
		addFooter(recyclerView);

		// 获取没有数据时使用的容器
		noDataView = (ViewGroup) signAdapter.getFooterView().findViewById(
				R.id.id_sign_nodata);

		// The arrow turns from 0 to -180 degrees about its centre when the popup opens and back
		// when it closes; fillAfter keeps the end angle so the arrow stays flipped in between.
		rotateUpAnimation = new RotateAnimation(0, -180,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotateUpAnimation.setDuration(rotationDuration);
		rotateUpAnimation.setFillAfter(true);

		rotateDownAnimation = new RotateAnimation(-180, 0,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotateDownAnimation.setDuration(rotationDuration);
		rotateDownAnimation.setFillAfter(true);

		// Starts the first load; its response selects a circle and calls onRefresh.
		loadCircleList();
	}

	private void addHeader(RecyclerView view) {
		View header = LayoutInflater.from(this).inflate(
				R.layout.activity_header_sign_manager, view, false);
		signAdapter.setHeaderView(header);

		// 列表标题
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Splits the screen width evenly between the name and total column titles, e.g. a 1080 px
		// screen gives each 540 px.
		int width = dm.widthPixels / 2;

		TextView mName = (TextView) signAdapter.getHeaderView().findViewById(
				R.id.id_name);
		TextView mTotal = (TextView) signAdapter.getHeaderView().findViewById(
				R.id.id_total);

		mName.setWidth(width);
		mTotal.setWidth(width);

		// 日历控件
		calendarView = (MaterialCalendarView) signAdapter.getHeaderView()
				.findViewById(R.id.calendarView);
		calendarView.setOnDateChangedListener(this);
		calendarView.setOnMonthChangedListener(this);

		Calendar c = Calendar.getInstance();
		// Preselects today so the first request carries a real date.
		calendarView.setSelectedDate(c);

		calendarView.setTileHeight(90);
		calendarView.setSelectionColor(ContextCompat.getColor(activity,
				R.color.colorAccent));

	}

	private void addFooter(RecyclerView view) {
		View footer = LayoutInflater.from(this).inflate(
				R.layout.activity_footer_sign_manager, view, false);
		signAdapter.setFooterView(footer);
	}

	private int getCircleId() {
		// Unboxes circleId, so it must only be reached once a circle is set; a null value throws
		// here.
		return circleId;
	}

	/**
	 * 设置字体图标
	 */
	@Override
	public void initTitleBar() {
		IconFontUtil.applyIconFont(this, backIcon, "iconfont_pelbevio.ttf");
		IconFontUtil.applyIconFont(this, topicIcon, "iconfont_pelbevio.ttf");
	}

	@Override
	public void onClick(View view) {
		int viewId = view.getId();
		switch (viewId) {
			case R.id.id_fa_back:
				onBackPressed();
				break;
			case R.id.action:
				// Statistics need a circle; the tap is ignored until one is loaded.
				if (circleId == null) {
					break;
				}
				//跳转
				Intent intent = new Intent();
				intent.setClass(this, CircleSignTotalActivity.class);
				intent.putExtra("circleId", getCircleId());
				// Sends the month currently shown by the calendar as yyyy-MM, not the selected
				// day.
				intent.putExtra("dateTime", DateFormat.format("yyyy-MM", calendarView.getCurrentDate().getDate()).toString());
				startActivity(intent);
				break;
			case R.id.errorTips:
				// Hides the error view before reloading; onRefresh fetches the circle list first
				// if none is known.
				super.toggleErrorView(false, recyclerView);
				onRefresh();
				break;
			case R.id.titleLayout:
				showGroupPopup(titleLayout);
				break;
			default:
				break;
		}
	}

	private void showGroupPopup(View parent) {
		// Each call rebuilds the view, adapter and window from the current circleList and
		// selectedPosition, so a newly loaded list shows on the next open.
		arrowIcon.startAnimation(rotateUpAnimation);
		View view = getLayoutInflater().inflate(R.layout.group_list, null,
				false);
		groupLayout = (LinearLayout) view.findViewById(R.id.lvGroupLayout);

		groupListView = (ListView) view.findViewById(R.id.lvGroup);
		circleAdapter = new GroupAdapter(this, circleList, selectedPosition);
		groupListView.setAdapter(circleAdapter);

		popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);// 显示自定义的layout

		popupWindow.setTouchable(true);
		popupWindow.setAnimationStyle(R.style.PopupWindowAnimation);
		popupWindow.setFocusable(false);
		popupWindow.setOutsideTouchable(true);
		// A background drawable is set together with outside touchability so that touches outside
		// the window dismiss it.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.showAsDropDown(parent);

		// The full-screen layout behind the list acts as the close area and turns the arrow back
		// before dismissing.
		groupLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (popupWindow != null) {
					arrowIcon.startAnimation(rotateDownAnimation);
					popupWindow.dismiss();
				}
			}
		});

		groupListView.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				arrowIcon.startAnimation(rotateDownAnimation);
				selectedPosition = position;
				// optInt yields 0 if the entry has no circleId, and that value is still used for
				// the next request.
				circleId = circleList.optJSONObject(position).optInt("circleId");
				String circleName = circleList.optJSONObject(position).optString("name");
				titleText.setText(circleName);
				onRefresh();
				if (popupWindow != null) {
					popupWindow.dismiss();
				}
			}
		});

		groupListReady = true;
	}

	public void loadCircleList() {
		String url = "https://api.example/circle/circleListByRole.jspx";
		HttpClient.send(url, this.getUserParams(), new HttpClient.HttpCallback(this) {
			@Override
			public void onResponse(Object response) {
				handleCircleList((JSONObject) response);
			}

			public void handleCircleList(JSONObject response) {
				if (response != null) {
					// Selects the first entry of myCircle and loads its sign-ins; an empty or
					// missing list shows the error view instead, and a null response changes
					// nothing.
					circleList = response.optJSONArray("myCircle");

					if (circleList != null && circleList.length() > 0) {
						circleId = circleList.optJSONObject(0).optInt("circleId");
						String circleName = circleList.optJSONObject(0).optString("name");
						titleText.setText(circleName);

						onRefresh();
					} else {
						toggleErrorView(true, recyclerView);
					}
				}
			}

			@Override
			public void onError(Request request, Exception error) {
				showErrorView(true, recyclerView, error);
			}
		});
	}

	@Override
	public void onRefresh() {

		// Without a circle there is nothing to query, so the spinner is stopped and the circle
		// list fetched; its handler calls back here once a circle exists, and an empty list ends
		// in the error view instead of another round.
		if (circleId == null) {
			recyclerView.refreshComplete();
			loadCircleList();
			return;
		}

		recyclerView.setVisibility(View.VISIBLE);
		String strDate = getSelectedDateText();

		// 获取签到列表
		String url = "https://api.example/circle/getCircleSignInList.jspx";

		// circleId and rq, the selected day as yyyy-MM-dd, are put into the user params before
		// they are sent.
		try {
			getUserParams().putOpt("circleId", getCircleId());
			getUserParams().putOpt("rq", strDate);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HttpClient.send(url, getUserParams(), new HttpClient.HttpCallback(this) {
			@Override
			public void onResponse(Object response) {
				handleSignList((JSONObject) response);
			}

			public void handleSignList(JSONObject response) {
				if (response != null) {
					signInList = response.optJSONArray("signInList");

					if (signInList != null && signInList.length() > 0) {
						signAdapter.setDate(getSelectedDateText());
						signAdapter.setData(signInList);

						// 重置显示高度，隐藏无数据提示
						RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams)
								noDataView.getLayoutParams();
						// A zero-height footer hides the empty message when there are records.
						lp.height = 0;
						noDataView.setLayoutParams(lp);
					} else {
						// 计算可见列表高度（减去列表头部和Toolbar高度值）
						DisplayMetrics dm = new DisplayMetrics();
						getWindowManager().getDefaultDisplay().getMetrics(dm);
						int recyclerViewHeight = dm.heightPixels;

						int headerHeight = signAdapter.getHeaderView().getHeight();
						int toolbarHeight = findViewById(R.id.toolbar).getHeight();
						// The empty message fills what is left below the header and toolbar, e.g.
						// a 1920 px screen with a 900 px header and a 168 px toolbar gives 852 px.
						recyclerViewHeight -= headerHeight + toolbarHeight;

						//重置显示高度
						RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams)
								noDataView.getLayoutParams();
						lp.height = recyclerViewHeight;
						noDataView.setLayoutParams(lp);

						// Clears rows left from an earlier date or circle.
						signAdapter.setData(new JSONArray());
					}
				} else {
					toggleErrorView(true, recyclerView);
				}
				// Reached for every response, so the pull-to-refresh indicator ends; onError ends
				// it too.
				recyclerView.refreshComplete();
			}

			@Override
			public void onError(Request request, Exception error) {
				showErrorView(true, recyclerView, error);
				recyclerView.refreshComplete();
			}
		});

	}

	/**
	 * Left empty because loading more is switched off in initViews.
	 */
	@Override
	public void onLoadMore() {

	}

	/**
	 * 通过百度定位获取坐标后提交代签
	 */
	class LocationReceiver implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// The GPS, network and type 66 branches each post the reported coordinates as strings
			// and submit; any other type submits nothing. The client is stopped after the callback
			// either way, so one locate call leads to at most one submission from that fix.
			int locType = location.getLocType();
			if (locType == BDLocation.TypeGpsLocation) {// GPS定位结果，GPS定位成功
				try {
					getUserParams().putOpt("longitude", location.getLongitude() + "");
					getUserParams().putOpt("latitude", location.getLatitude() + "");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				submitSign();
			} else if (location.getLocType() == BDLocation.TypeNetWorkLocation) {// 网络定位结果，网络定位成功
				try {
					getUserParams().putOpt("longitude", location.getLongitude() + "");
					getUserParams().putOpt("latitude", location.getLatitude() + "");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				submitSign();
			} else if (locType == 66) {// 离线定位结果
				try {
					getUserParams().putOpt("longitude", location.getLongitude() + "");
					getUserParams().putOpt("latitude", location.getLatitude() + "");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				submitSign();
			}
			locationClient.stop();
		}
	}

	public void submitSign() {
		try {
			// Adds the circle and the selected day to the user params; signInId and the
			// coordinates were put there by the item click and LocationReceiver.
			getUserParams().put("circleId", getCircleId());
			getUserParams().putOpt("rq", getSelectedDateText());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String url = "https://api.example/circle/circleAgentSign.jspx";
		HttpClient.send(url, getUserParams(), new HttpClient.HttpCallback(activity) {

			@Override
			public void onError(Request request, Exception error) {
				// Failures are only printed; nothing is shown to the user.
				error.printStackTrace();
			}

			@Override
			public void onResponse(Object response) {
				handleSubmitResult((JSONObject) response);
			}

			@Override
			public void handleError(Request request, JSONObject error) {
			}

			public void handleSubmitResult(JSONObject jsonObject) {
				if (jsonObject.has("status")) {
					// signInId was stored as the record's id string; optInt reads it back as a
					// number, giving 0 if it is absent or not numeric.
					int signId = getUserParams().optInt("signInId");
					int status = jsonObject.optInt("status");
					// Only status 0 counts as success; any other status produces no message.
					if (status == 0) {
						Toast.makeText(
								activity.getApplicationContext(),
								R.string.success_sign,
								Toast.LENGTH_SHORT).show();

						onRefresh();

						// 跳转刷新群圈子列表
						Intent intent = new Intent(CircleFragment.actionAdminSignMember);
						intent.putExtra(CircleFragment.memberIdExtra, signId);
						intent.putExtra(CircleFragment.circleIdKey, circleId);
						sendBroadcast(intent);
					}
				}
			}
		});
	}

	public void locate() {
		// getClient is read only after getInstance(activity) has run.
		LocationHelper.getInstance(activity);
		locationClient = LocationHelper.getClient();
		// A new receiver is registered on each call; onDestroy unregisters the one held in
		// locationReceiver.
		locationReceiver = new SignManagerActivity.LocationReceiver();
		locationClient.registerLocationListener(locationReceiver);
		locationClient.start();
	}

	@Override
	protected void onDestroy() {
		// Both must be checked, since locate may never have run.
		if (locationClient != null && locationReceiver != null) {
			locationClient.unRegisterLocationListener(locationReceiver);
		}
		super.onDestroy();
	}

	/* ************************自定义监听点击事件************************* */

	private class SignItemClickListener implements ItemClickListener {
		@Override
		public void onItemClick2(View view, int position) {
			// position is reduced by one before indexing the sign-in data, so position 1 maps to
			// the first record.
			JSONObject item = signAdapter.getItem(position - 1);
			try {
				// The record id is kept in the user params for submitSign and the success
				// broadcast.
				getUserParams().put("signInId", item.optString("id"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			locate();
		}

		@Override
		public void onItemLongClick(View view, int position) {
		}
	}

}
