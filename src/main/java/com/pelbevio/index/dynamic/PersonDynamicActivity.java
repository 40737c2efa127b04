/*
 * Base for screens that must mirror changes made in MyDynamicDetailActivity. initUserData
 * registers a local receiver for the like, delete and comment actions. The receiver passes each
 * DynamicMark to onMarkAdded, onMarkRemoved or onMarkUpdated, and onDestroy unregisters it.
 */
package com.pelbevio.index.dynamic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.index.dynamic.vo.DynamicMark;

/**
 * 我 标签下的 动态
 */
public abstract class PersonDynamicActivity extends BaseActivity implements
		DynamicMarkListener {

	protected BroadcastReceiver dynamicReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			// Broadcasts without the mark extra, or with a null mark, are ignored.
			if (bundle != null
					&& bundle.containsKey("MYDYNAMICDETAIL_UPDATE_MARK_KEY")) {
				DynamicMark dynamicMark = bundle
						.getParcelable("MYDYNAMICDETAIL_UPDATE_MARK_KEY");
				if (dynamicMark != null) {
					// Like goes to onMarkAdded, delete to onMarkRemoved and comment to
					// onMarkUpdated; other actions do nothing.
					if ("ACTION_DYNAMIC_DETAIL_LIKE".equals(intent.getAction())) {
						onMarkAdded(dynamicMark);
					} else if ("ACTION_DYNAMIC_DETAIL_DELETE".equals(intent.getAction())) {
						onMarkRemoved(dynamicMark);
					} else if ("ACTION_DYNAMIC_DETAIL_COMMENT".equals(intent.getAction())) {
						onMarkUpdated(dynamicMark);
					}
				}
			}
		}
	};

	@Override
	public void initUserData() {
		super.initUserData();
		// The three actions match those sent by MyDynamicDetailActivity.sendActionBroadcast;
		// registration happens only when initUserData runs.
		IntentFilter intentFilter = new IntentFilter(
				"ACTION_DYNAMIC_DETAIL_LIKE");
		intentFilter.addAction("ACTION_DYNAMIC_DETAIL_DELETE");
		intentFilter.addAction("ACTION_DYNAMIC_DETAIL_COMMENT");
		LocalBroadcastManager.getInstance(this).registerReceiver(
				dynamicReceiver, intentFilter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (dynamicReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(
					dynamicReceiver);
		}
	}
}
