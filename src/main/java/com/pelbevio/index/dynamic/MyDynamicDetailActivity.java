/*
 * Shows a single dynamic, parsed from the MYDYNAMICDETAIL_KEY JSON in the intent, through
 * DynamicActivity's list and comment handling, with refresh and load more turned off. The like,
 * delete and comment hooks are overridden to also send a local broadcast. Each broadcast carries a
 * DynamicMark with the current dynamic id and the list position that opened this screen.
 * PersonDynamicActivity subclasses use it to update their own list. A deletion also closes the
 * screen.
 */
package com.pelbevio.index.dynamic;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.common.widgets.keyboard.util.KeyboardUtil;
import com.pelbevio.common.xrecyclerview.XRecyclerView;
import com.pelbevio.index.dynamic.vo.DynamicMark;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 动态详情页面  评论接口
 */
public class MyDynamicDetailActivity extends DynamicActivity {

	private String tag = getClass().getSimpleName();

	/**
	 * Sets the title by module type (1 campus activities, 2 growth record, others unchanged) and
	 * hides the horn and publish controls.
	 */
	void addBannerHeader() {
		TextView title = (TextView)findViewById(R.id.id_text_title);
		switch (getModuleType()) {
		case 1: // 校园活动
			title.setText(R.string.title_campus_activities_detail);
			break;
		case 2: // 成长记录
			title.setText(R.string.title_growthrecord_activities_detail);
			break;
		default:
			break;
		}
		findViewById(R.id.horn).setVisibility(View.GONE);
		findViewById(R.id.publish).setVisibility(View.GONE);
	}

	@Override
	public int getModuleType() {
		Bundle bundle = getIntent().getExtras();
		int moduleType = 0;
		if (bundle != null && bundle.containsKey("MODULE_TYPE")) {
			moduleType = bundle.getInt("MODULE_TYPE");
		}
		return moduleType;
	}

	@Override
	void initRecyclerView() {
		addBannerHeader();
		findViewById(R.id.editor).setVisibility(View.VISIBLE);
		recyclerView = (XRecyclerView) findViewById(R.id.recyclerview);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLoadingListener(this);
		recyclerView.setLoadingMoreEnabled(false);
		recyclerView.setPullRefreshEnabled(false);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(linearLayoutManager);
		adapter = new DynamicAdapter(this, new DynamicItemListener(),
				getItemWidth());
		// The header count is given to the adapter before it is attached so item positions are
		// offset correctly.
		adapter.setHeaderViewsCount(recyclerView.getHeaderViewsCount());
		recyclerView.setAdapter(adapter);
		onRefresh();
	}

	/**
	 * Returns -1 when no position was passed, as when opened from the message log;
	 * sendActionBroadcast then sends nothing.
	 */
	private int getSelectedPosition() {
		Bundle bundle = getIntent().getExtras();
		int position = -1;
		if (bundle.containsKey("DYNAMIC_ITEM_SELECTED_POSITION")) {
			position = bundle.getInt("DYNAMIC_ITEM_SELECTED_POSITION");
		}
		return position;
	}

	@Override
	protected void updateCommentItem(JSONObject commentContent, int position) {
		super.updateCommentItem(commentContent, position);
		// The comment JSON travels inside the DynamicMark so the list screen can append it to the
		// matching item.
		sendActionBroadcast("ACTION_DYNAMIC_DETAIL_COMMENT",commentContent.toString());
	}

	@Override
	protected void notifyItemChanged(int position) {
		super.notifyItemChanged(position);
		sendActionBroadcast("ACTION_DYNAMIC_DETAIL_LIKE", null);
	}

	@Override
	protected void notifyItemRemoved(int position) {
		super.notifyItemRemoved(position);
		sendActionBroadcast("ACTION_DYNAMIC_DETAIL_DELETE",null);
		// Closes the screen after broadcasting, since the dynamic it shows was deleted.
		finish();
	}

	private void sendActionBroadcast(String action,String comment) {
		Intent intent = new Intent(action);
		int myDynamicSelectedPosition = getSelectedPosition();
		if(myDynamicSelectedPosition != -1){
			DynamicMark dynamicMark = new DynamicMark(comment, getCurrentDynamicId(), myDynamicSelectedPosition);
			intent.putExtra("MYDYNAMICDETAIL_UPDATE_MARK_KEY", dynamicMark);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
	}

	@Override
	public void onRefresh() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			if (bundle.containsKey("MYDYNAMICDETAIL_KEY")) {
				String dynamicJsonStr = bundle
						.getString("MYDYNAMICDETAIL_KEY");
				try {
					JSONObject dynamicJson = new JSONObject(dynamicJsonStr);
					if (dynamicJson.has("id")) {
						// Records position 1 and the dynamic id in DynamicActivity; the id is also
						// placed in every broadcast DynamicMark.
						setCurrentPosition(1);
						setCurrentDynamicId(dynamicJson.optInt("id"));
					}
					JSONArray dynamicJsonArray = new JSONArray();
					dynamicJsonArray.put(dynamicJson);
					// The single dynamic is wrapped in a one-element array so the list filter and
					// setter can be reused; an object without "id" is filtered out.
					adapter.setDynamics(filterValidDynamics(dynamicJsonArray));
				} catch (JSONException e) {
					e.printStackTrace();
					toggleErrorView(true, recyclerView);
				}
			} else {
				toggleErrorView(true, recyclerView);
			}
		} else {
			toggleErrorView(true, recyclerView);
		}
		// The refresh indicator is stopped on every path, including errors.
		recyclerView.refreshComplete();
	}

	@Override
	public void onBackPressed() {
		// Back closes the image pager first, then the comment popup, and only then the activity.
		if (imagePager != null && imagePager.isVisible()) {
			imagePager.runExitAnimation(new Runnable() {
				@Override
				public void run() {
					if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
						getSupportFragmentManager().popBackStack();
					}
				}
			});
		} else if (commentPopup.isShowing()) {
			commentPopup.dismiss();
		} else {
			finish();
		}
	}

	@Override
	protected void hideCommentEditor() {
		// This override does not call super; it clears the editor's text and hint and hides the
		// keyboard.
		commentEditor.setText("");
		commentEditor.setHint("");
		KeyboardUtil.hideKeyboard(commentEditor);
	}

}
