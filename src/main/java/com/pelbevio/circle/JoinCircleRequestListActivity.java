/*
 * Lists join requests for one circle from the local chat message table, fifteen per page.
 * initViews parses the circle from the intent, registers a receiver for notice status broadcasts
 * and loads the first page. onRefresh rebuilds the list from page 0 and onLoadMore appends the
 * next page. The receiver and the error tip both trigger onRefresh. A tap hands the request and
 * the circle details to CircleNoticeDetailActivity.
 */
package com.pelbevio.circle;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.base.ItemClickListener;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.util.manager.AppDatabaseHelper;
import com.pelbevio.common.util.manager.UserSession;
import com.pelbevio.common.xrecyclerview.XRecyclerView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Join requests (JOIN messages) received for the circle given as CIRCLE_INFO, newest first. A
 * tap opens CircleNoticeDetailActivity, where the admin agrees, ignores or refuses.
 */
public class JoinCircleRequestListActivity extends BaseActivity implements XRecyclerView.LoadingListener {
    /**
     * Rows per query; page n starts at offset n times this, so page 2 starts at row 30.
     */
    private static final int PAGE_SIZE = 15;

    private XRecyclerView recyclerView;
    private JoinCircleLogAdapter adapter;
    private SQLiteDatabase database;
    private JSONObject circleInfo;
    /**
     * Zero-based page of the last query; onRefresh resets it and onLoadMore advances it before
     * querying.
     */
    private int pageIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_circle_request_list);
        super.initActivity();
    }

    @Override
    public void initViews() {
        database = AppDatabaseHelper.getInstance().getWritableDatabase();
        String circleJson = getIntent().getStringExtra("CIRCLE_INFO");
        try {
            // A missing or malformed extra leaves an empty object, so getCircleId returns 0 and
            // the list queries circle 0.
            circleInfo = circleJson != null ? new JSONObject(circleJson) : new JSONObject();
        } catch (JSONException e) {
            e.printStackTrace();
            circleInfo = new JSONObject();
        }
        IntentFilter filter = new IntentFilter("ACTION_MARK_NOTICE_MESSAGE_STATUS");
        filter.addAction("ACTION_MARK_UNREAD_NOTICE_MESSAGE");
        // Registered here and unregistered in onDestroy; notices marked read elsewhere, such as in
        // KickDetailActivity, trigger a reload.
        registerReceiver(refreshReceiver, filter);

        ((TextView) findViewById(R.id.id_text_title)).setText(getTitle());
        findViewById(R.id.id_fa_back).setOnClickListener(this);
        findViewById(R.id.errorTips).setOnClickListener(this);
        recyclerView = (XRecyclerView) findViewById(R.id.xrecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setLoadingListener(this);
        adapter = new JoinCircleLogAdapter(this, new RequestClickListener(), database);
        adapter.setItems(new ArrayList());
        recyclerView.setAdapter(adapter);
        // Runs only after the database is opened and the adapter attached, because queryRequests
        // and setItems use them.
        onRefresh();
    }

    @Override
    public void initTitleBar() {
        IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_back), "iconfont_pelbevio.ttf");
    }

    private int getCircleId() {
        return circleInfo.optInt("circleId");
    }

    private List<ContentValues> queryRequests() {
        List<ContentValues> list = new ArrayList<>();
        // Newest first by MSG_TIME, one page at a time; every bound value is passed as a string,
        // including the limit and offset.
        Cursor cursor = database.rawQuery("select * from " + UserSession.getChatMessageTable()
                        + " where CIRCLE_ID =? AND MSG_TYPE =? ORDER BY MSG_TIME DESC LIMIT ? OFFSET ?",
                new String[]{String.valueOf(getCircleId()), "JOIN", String.valueOf(PAGE_SIZE),
                        String.valueOf(pageIndex * PAGE_SIZE)});
        try {
            // Copies each row into ContentValues under the same column names; finally closes the
            // cursor even if a column lookup throws.
            while (cursor.moveToNext()) {
                ContentValues values = new ContentValues();
                values.put("ID", cursor.getInt(cursor.getColumnIndex("ID")));
                values.put("MSG_ID", cursor.getString(cursor.getColumnIndex("MSG_ID")));
                values.put("MSG_FROM", cursor.getInt(cursor.getColumnIndex("MSG_FROM")));
                values.put("CIRCLE_ID", cursor.getInt(cursor.getColumnIndex("CIRCLE_ID")));
                values.put("MSG_TYPE", cursor.getString(cursor.getColumnIndex("MSG_TYPE")));
                values.put("MSG_BODY_TYPE", cursor.getString(cursor.getColumnIndex("MSG_BODY_TYPE")));
                values.put("MSG_CONTENT", cursor.getString(cursor.getColumnIndex("MSG_CONTENT")));
                values.put("IS_READ", cursor.getInt(cursor.getColumnIndex("IS_READ")));
                values.put("STATUS", cursor.getInt(cursor.getColumnIndex("STATUS")));
                values.put("MSG_TIME", cursor.getString(cursor.getColumnIndex("MSG_TIME")));
                list.add(values);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    @Override
    public void onRefresh() {
        // Starting over from page 0 also drops any pages loaded by onLoadMore, so a
        // broadcast-driven refresh shows only the first fifteen rows again.
        pageIndex = 0;
        List<ContentValues> list = queryRequests();
        adapter.setItems(list);
        // An empty first page shows the error view instead of the list.
        toggleErrorView(list.isEmpty(), recyclerView);
        recyclerView.refreshComplete();
    }

    @Override
    public void onLoadMore() {
        // The index moves forward even when the query returns nothing, so later calls keep asking
        // past the end.
        pageIndex++;
        adapter.addItems(queryRequests());
        recyclerView.loadMoreComplete();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.id_fa_back) {
            onBackPressed();
        } else if (id == R.id.errorTips) {
            onRefresh();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(refreshReceiver);
    }

    private class RequestClickListener implements ItemClickListener {
        @Override
        public void onItemClick2(View v, int position) {
            // Positions include the list's header views; with one header, position 1 is adapter
            // item 0.
            int index = position - recyclerView.getHeaderViewsCount();
            if (index < 0 || index >= adapter.getItemCount()) {
                return;
            }
            ContentValues request = adapter.getItem(index);
            Intent intent = new Intent(JoinCircleRequestListActivity.this, CircleNoticeDetailActivity.class);
            intent.putExtra("SELECTED_NOTICE_MESSAGE", request);
            intent.putExtra("SELECTED_NOTICE_MESSAGE_TYPE", 0);
            // The circle id comes from the request row, while the circle name comes from the
            // circle passed in the intent.
            intent.putExtra("SELECTED_NOTICE_MESSAGE_CIRCLE_ID", request.getAsInteger("CIRCLE_ID"));
            intent.putExtra("SELECTED_NOTICE_MESSAGE_CIRCLE_NAME", circleInfo.optString("name"));
            startActivity(intent);
        }

        @Override
        public void onItemLongClick(View v, int position) {
        }
    }

    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onRefresh();
        }
    };
}
