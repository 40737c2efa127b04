/*
 * Keeps a DynamicActivity's list in step with changes made on a detail screen, which are announced
 * as broadcasts carrying a DynamicMark. The receiver is registered in initUserData for three
 * actions and unregistered in onDestroy. It dispatches like, delete and comment broadcasts to
 * onMarkAdded, onMarkRemoved and onMarkUpdated. Each of those finds the row with findPositionById
 * from the mark's dynamic id, and when it is found refreshes, removes or rewrites that row.
 */
package com.pelbevio.index.dynamic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.pelbevio.index.dynamic.vo.DynamicMark;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseDynamicActivity extends DynamicActivity implements DynamicMarkListener {
    /**
     * 监听查看页面的动态信息更新
     */
    protected BroadcastReceiver dynamicReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            // Broadcasts without extras, without the mark key, or with a null mark are ignored.
            if ((bundle != null) && (bundle.containsKey("MYDYNAMICDETAIL_UPDATE_MARK_KEY"))) {
                DynamicMark dynamicMark = (DynamicMark) bundle.getParcelable("MYDYNAMICDETAIL_UPDATE_MARK_KEY");
                if (dynamicMark != null) {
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
    public void onMarkAdded(DynamicMark dynamicMark) {
        if (dynamicMark == null) {
            return;
        }
        // -1 means the dynamic is not in this list, so nothing is redrawn.
        int position = findPositionById(dynamicMark.getDynamicId());
        if (position != -1) {
            notifyItemChanged(position);
        }
    }

    @Override
    public void onMarkRemoved(DynamicMark dynamicMark) {
        if (dynamicMark == null) {
            return;
        }
        // This only notifies the list of the removal at the found position.
        int position = findPositionById(dynamicMark.getDynamicId());
        if (position != -1) {
            notifyItemRemoved(position);
        }
    }

    /**
     * 更新
     */
    @Override
    public void onMarkUpdated(DynamicMark dynamicMark) {
        if (dynamicMark == null) {
            return;
        }
        int position = findPositionById(dynamicMark.getDynamicId());
        if (position != -1) {
            try {
                // The mark's comment is JSON text. If it does not parse, the error is printed and
                // the row stays as it was.
                JSONObject comment = new JSONObject(dynamicMark.getComment());
                updateCommentItem(comment, position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void initUserData() {
        super.initUserData();

        IntentFilter intentFilter = new IntentFilter("ACTION_DYNAMIC_DETAIL_LIKE");
        intentFilter.addAction("ACTION_DYNAMIC_DETAIL_DELETE");
        intentFilter.addAction("ACTION_DYNAMIC_DETAIL_COMMENT");
        // Matches the unregisterReceiver call in onDestroy, so each registration is undone when
        // the activity is destroyed.
        registerReceiver(dynamicReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dynamicReceiver != null) {
            unregisterReceiver(dynamicReceiver);
        }
    }
}
