/*
 * Shows the notices of one chosen circle, with a drop-down popup for switching circles.
 * initPopupWindow starts loadCircles; when the circle list arrives, selectCircle sets the title
 * and calls onRefresh, which requests page 1 of that circle's notices and replaces the list;
 * onLoadMore requests later pages and appends them. Every request goes through the params object
 * from getUserParams(), and page plus selectedCirclePosition are the state the refresh, load-more
 * and menu paths share. Tapping a notice first checks storage permissions on API 23 and above,
 * then opens the detail screen with that notice's JSON.
 */
package com.pelbevio.index.groupNotice;

import okhttp3.Request;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.base.ItemClickListener;
import com.pelbevio.common.util.HttpClient;
import com.pelbevio.common.util.HttpClient.HttpCallback;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.xrecyclerview.XRecyclerView;
import com.pelbevio.index.adapter.GroupAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered with setLoadingListener(this) so the list's pull-down and scroll-to-end gestures call
 * onRefresh and onLoadMore.
 */
public class GroupNoticeActivity extends BaseActivity implements com.pelbevio.common.xrecyclerview.XRecyclerView.LoadingListener {
	
	private GroupAdapter circleMenuAdapter; // 社群菜单列表的适配器
	private PopupWindow popupWindow; // 定义弹出的气泡
	private TextView topicImage; // 社群列表的上下箭头图标
	private LinearLayout topicLayout; // 社群名称的布局-显示弹出气泡
	private TextView titleView; // 显示社群名称
	private XRecyclerView recyclerView; // 社群消息列表
	private GroupNoticeAdapter noticeAdapter; // 社群消息列表的适配器
	private final int firstPage = 1; // 默认情况下获取第一页的数据
	/**
	 * onRefresh resets this to 1 and onLoadMore pre-increments it, so it always holds the last
	 * page requested.
	 */
	private int page = firstPage; // 初始化为第一页
	/**
	 * Index into circleMenuAdapter; onRefresh reads it to pick the circleId, so it must be updated
	 * before a refresh.
	 */
	private int selectedCirclePosition = 0; // 选择的社群名称在列表中的位置
	private RotateAnimation rotateUpAnimation, rotateDownAnimation; // 旋转动画
	private String tag = this.getClass().getSimpleName(); // 日志标示
	private View selectedNoticeView; // 选择到的社群消息视图
	/**
	 * Already reduced by the list's header count, so it indexes the adapter's notices directly.
	 */
	private int selectedNoticePosition; // 选择的社群消息在列表中的位置

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_notice);
		super.initActivity();
	}

	@Override
	public void initViews() {
		// 初始化动画
		initAnimations();
		initPopupWindow();
		// 获取社群消息名称的标题
		titleView = (TextView) findViewById(R.id.title);
		// 获取返回按钮
		findViewById(R.id.id_fa_back).setOnClickListener(this);
		// 数据错误显示的控件点击事件
		findViewById(R.id.errorTips).setOnClickListener(this);
		// 获取社群名称所在的线性布局
		topicLayout = (LinearLayout) findViewById(R.id.linearLayoutTopic);
		topicLayout.setOnClickListener(this);
		// 获取社群消息列表标头上下箭头
		topicImage = (TextView) findViewById(R.id.imageViewTopic);
		// 设置动态标头上下箭头的点击事件
		topicImage.setOnClickListener(this);
		// 初始化下拉控件
		initRecyclerView();
	}
	
	@Override
	public void initTitleBar() {
		IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_back),
				"iconfont_pelbevio.ttf");
		IconFontUtil.setIconFont(this, topicImage,
				"iconfont_pelbevio.ttf");
	}
	
	/**
	 * 初始化下拉控件XRecyclerView
	 */
	private void initRecyclerView() {
		recyclerView = (XRecyclerView) findViewById(R.id.recyclerview);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		// 设置条目点击监听事件
		noticeAdapter = new GroupNoticeAdapter(this, new NoticeItemClickListener());
		recyclerView.setAdapter(noticeAdapter);
		recyclerView.setLoadingListener(this);
	}

	/**
	 * 初始化动画
	 */
	private void initAnimations() {
		// 旋转动画-上
		rotateUpAnimation = new RotateAnimation(0.0f, -180.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		// fillAfter keeps the arrow at -180 degrees after the 180 ms run, so it stays pointing up
		// until rotateDownAnimation plays.
		rotateUpAnimation.setDuration(180L);
		rotateUpAnimation.setFillAfter(true);

		// 旋转动画-下
		rotateDownAnimation = new RotateAnimation(-180.0f, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		rotateDownAnimation.setDuration(180L);
		rotateDownAnimation.setFillAfter(true);
	}

	/**
	 * 初始化弹出层
	 */
	private void initPopupWindow() {
		View v = getLayoutInflater().inflate(R.layout.group_list, null);
		LinearLayout v_Layout = (LinearLayout) v
				.findViewById(R.id.lvGroupLayout);
		ListView popupListView = (ListView) v.findViewById(R.id.lvGroup);
		// 实例化适配器并绑定
		int circleMenuSelectedPos = selectedCirclePosition;
		// Starts highlighting position 0, the same circle loadCircles selects first.
		circleMenuAdapter = new GroupAdapter(this, circleMenuSelectedPos);
		popupListView.setAdapter(circleMenuAdapter);
		// 加载社群列表
		loadCircles();
		// 设置监听事件
		// 如果点击popupWindow空白的地方就退出popupWindow
		v_Layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideCirclePopup();
			}
		});
		popupListView.setOnItemClickListener(new CircleMenuItemClickListener());
		// 实例化PopupWindow
		popupWindow = new PopupWindow(v,
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		// 设定可以触摸
		popupWindow.setTouchable(true);
		// 设置弹出层弹出退出动画
		popupWindow.setAnimationStyle(R.style.PopupWindowAnimation);
		// 弹出层不获取焦点
		popupWindow.setFocusable(false);
		// 点击弹出层外部可关闭
		popupWindow.setOutsideTouchable(true);
		// A background is set so that outside touches can dismiss the popup; on older platform
		// versions setOutsideTouchable has no effect without one.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
	}

	// 显示气泡
	private void showCirclePopup() {
		// The isShowing check stops a second tap from replaying the up rotation while the popup is
		// already open.
		if (popupWindow != null && popupWindow.isShowing() == false) {
			// 旋转
			topicImage.startAnimation(rotateUpAnimation);

			popupWindow.showAsDropDown(topicLayout);

			// 设置选择位置
			circleMenuAdapter.setSelectedPosition(selectedCirclePosition);
		}
	}

	// 关闭气泡
	private void hideCirclePopup() {
		if (popupWindow != null && popupWindow.isShowing()) {
			// 旋转
			topicImage.startAnimation(rotateDownAnimation);
			popupWindow.dismiss();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 返回按钮
		case R.id.id_fa_back:
			onBackPressed();
			break;
		// 上下箭头按钮
		case R.id.linearLayoutTopic:
			showCirclePopup();
			break;
		case R.id.imageViewTopic:
			showCirclePopup();
			break;
		case R.id.errorTips:
			// With no circles loaded the circle list is retried, since onRefresh needs a circle;
			// otherwise only the notices are reloaded.
			if (circleMenuAdapter.getCount() == 0) {
				loadCircles();
			} else {
				onRefresh();
			}
			break;
		}
	}

	/**
	 * 选择群组
	 * 
	 * @param circleMenuSelectedPos
	 */
	private void selectCircle(int circleMenuSelectedPos) {
		// The progress dialog is dismissed only in the onRefresh callbacks.
		showProgressDialog();
		// 展示点击的标题
		JSONObject jo = (JSONObject) circleMenuAdapter
				.getItem(circleMenuSelectedPos);
		// optString gives an empty title when the item has no name; the cast assumes the position
		// is a valid menu index.
		String circleName = jo.optString("name");
		titleView.setText(circleName);
		// 选择的标题变为选中状态
		selectedCirclePosition = circleMenuSelectedPos;
		// 根据点击的选项获取对应的社群消息
		onRefresh();
	}

	/**
	 *	社群菜单选项被选中
	 * @param position
	 */
	private void onCircleMenuItemSelected(int position) {
		// 旋转
		topicImage.startAnimation(rotateDownAnimation);
		// 关闭气泡
		if (popupWindow != null) {
			// Dismisses directly because the down rotation was already started above;
			// hideCirclePopup would start it again.
			popupWindow.dismiss();
		}
		selectCircle(position);
	}

	/**
	 * 社群标题中选项被点击的事件
	 */
	private class CircleMenuItemClickListener implements
			AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			onCircleMenuItemSelected(position);
		}
	}
	
	/**
	 * 刷新所选社群的消息列表
	 */
	public void onRefresh() {
		// 根据选中的圈子名称获取圈子的数据，重置初始页数
		JSONObject circle = (JSONObject) circleMenuAdapter.getItem(selectedCirclePosition);
		try {
			// optInt sends 0 if circleId is absent. Resetting page to 1 here makes the next
			// onLoadMore ask for page 2.
			getUserParams().put("circleId", circle.optInt("circleId"));
			getUserParams().put("page", firstPage);
			page = firstPage;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Both callbacks end the pull-refresh state and dismiss the progress dialog opened by
		// selectCircle; a failure shows the error view instead of the list.
		HttpClient.send("https://api.example/index/noticeList.jspx",
				getUserParams(), new HttpCallback(this) {

					@Override
					public void onResponse(Object response) {
						handleResponse((JSONObject) response);
					}

					@Override
					public void onError(Request request, Exception e) {
						toggleErrorView(true, recyclerView);
						recyclerView.refreshComplete();
						dismissProgressDialog();
					}
					public void handleResponse(JSONObject response) {
						// A missing noticeList key and an empty array both show the error view;
						// the adapter data is replaced only by a non-empty array.
						if (response.has("noticeList")) {
							toggleErrorView(false, recyclerView);
							JSONArray jsonArray = response.optJSONArray("noticeList");
							if (jsonArray != null && jsonArray.length() > 0) {
								noticeAdapter.setData(jsonArray);
							}else {
								toggleErrorView(true, recyclerView);
							}
						} else {
							toggleErrorView(true, recyclerView);
						}
						dismissProgressDialog();
						recyclerView.refreshComplete();
					}
				});
	}
	
	/**
	 * 加载群组名称
	 */
	private void loadCircles() {
		try {
			
			// Added to the same params object later used for notice requests.
			getUserParams().put("typeId", "0");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HttpClient.send("https://api.example/circle/circleList.jspx",
				getUserParams(), new HttpCallback(this) {

					@Override
					public void onResponse(Object response) {
						handleResponse((JSONObject) response);
					}

					@Override
					public void onError(Request request, Exception e) {
						toggleErrorView(true, recyclerView);
					}

					public void handleResponse(JSONObject response) {
						// Only status 0 fills the menu; other statuses, an empty myCircle array
						// and network errors leave the menu empty, which is what makes the
						// errorTips click retry this request.
						int status = response.optInt("status");
						if (status == 0) {
							JSONArray myCircle = response.optJSONArray("myCircle");
							if(myCircle != null && myCircle.length() > 0){
								// Appends to the menu, then loads position 0's notices on the
								// first load. A retry only happens while the menu is empty, so
								// this path adds no duplicates.
								circleMenuAdapter.addItems(myCircle);
								selectCircle(selectedCirclePosition);
							}
						}
					}
				});
	}

	@Override
	public void onLoadMore() {
		// 加载下一页数据
		
		try {
			// Pre-increment: after a refresh at page 1 this sends page 2. onLoadMore puts only
			// page, so it relies on the circleId from the last onRefresh still being in
			// getUserParams().
			getUserParams().put("page", ++page);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HttpClient.send("https://api.example/index/noticeList.jspx",
				getUserParams(), new HttpCallback(this) {

					@Override
					public void onResponse(Object response) {
						handleResponse((JSONObject) response);
					}

					@Override
					public void onError(Request request, Exception e) {
						// Rolls the counter back so the next load-more asks for the same page
						// again.
						page--;
						recyclerView.loadMoreComplete();
					}
					public void handleResponse(JSONObject response) {
						// Unlike onRefresh, an empty or missing list shows no error view here; the
						// notices already shown stay and loading simply ends.
						if (response.has("noticeList")) {
							toggleErrorView(false, recyclerView);
							JSONArray jsonArray = response.optJSONArray("noticeList");
							if (jsonArray != null && jsonArray.length() > 0) {
								noticeAdapter.addData(jsonArray);
							}
						}
						recyclerView.loadMoreComplete();
					}
				});
	}
	
	public View getSelectedNoticeView() {
		return selectedNoticeView;
	}

	public void setSelectedNoticeView(View selectedNoticeView) {
		this.selectedNoticeView = selectedNoticeView;
	}

	public int getSelectedNoticePosition() {
		return selectedNoticePosition;
	}

	public void setSelectedNoticePosition(int selectedNoticePostion) {
		this.selectedNoticePosition = selectedNoticePostion;
	}
	
	private void openNoticeDetail(){
		// The position was already adjusted for header views when it was stored.
		JSONObject selectedNoticeJson = noticeAdapter
				.getNotice(getSelectedNoticePosition());
		// Only a tap on the notice_layout view opens the detail screen; taps reported for other
		// views do nothing.
		if (getSelectedNoticeView().getId() == R.id.notice_layout) {
			Intent intent = new Intent(getApplicationContext(),
					GroupNoticeDetailActivity.class);
			// The notice is passed as a JSON string, so the detail screen must parse it back.
			intent.putExtra("GROUP_NOTICE_SELECTED_KEY",
					selectedNoticeJson.toString());
			startActivity(intent);
		}
	}
	
	private class NoticeItemClickListener implements ItemClickListener {
		@Override
		public void onItemClick2(View view, int position) {
			// Adapter positions count header views; with one header, a click at position 3 is
			// stored as notice 2.
			setSelectedNoticePosition(position - recyclerView.getHeaderViewsCount());
			setSelectedNoticeView(view);
			// Storage permissions are requested at run time only from API 23; below that the
			// detail opens straight away.
			if (Build.VERSION.SDK_INT >= 23) {
				int hasReadPermission = android.support.v4.content.ContextCompat.checkSelfPermission(
						GroupNoticeActivity.this,
						"android.permission.READ_EXTERNAL_STORAGE");
				int hasWritePermission = android.support.v4.content.ContextCompat
						.checkSelfPermission(GroupNoticeActivity.this,
								"android.permission.WRITE_EXTERNAL_STORAGE");
				List<String> permissions = new ArrayList<String>();
				if (hasReadPermission != PackageManager.PERMISSION_GRANTED) {
					permissions
							.add("android.permission.READ_EXTERNAL_STORAGE");
				}
				if (hasWritePermission != PackageManager.PERMISSION_GRANTED) {
					permissions
							.add("android.permission.WRITE_EXTERNAL_STORAGE");
				}
				// Request code 1 is matched in handlePermissionResult; returning here means the
				// detail opens only from that callback once access is granted.
				if (!permissions.isEmpty() && permissions.size() > 0) {
					// 请求读写存储权限，请求码为1
					android.support.v4.app.ActivityCompat.requestPermissions(
							GroupNoticeActivity.this, permissions
									.toArray(new String[permissions.size()]),
							1);
					return;
				}
			}
			openNoticeDetail();
		}
		@Override
		public void onItemLongClick(View view, int position) {
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		handlePermissionResult(requestCode, grantResults);
	}
	
	private void handlePermissionResult(int requestCode, int[] grantResults) {
		switch (requestCode) {
		case 1:
			// Only the first result is checked; when both permissions were requested that is the
			// read permission, so a denied write alone still opens the detail.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				openNoticeDetail();
			}
			break;
		}
	}	
	
}
