/*
 * Lists one circle's notices from the local chat message table, newest first, in pages of 15 rows,
 * and opens NoticeDetailActivity for a tapped notice. initViews opens the database, builds a
 * NoticeAdapter with the circle's member list and loads the first page through onRefresh. After
 * that, XRecyclerView calls onRefresh and onLoadMore, which share pageIndex. Admins, as flagged by
 * the USER_IS_ADMIN extra, get an enabled publish button that starts
 * NoticePublishAndSumitActivity. A successful result from that screen is passed back to this
 * screen's caller before it finishes.
 */
package com.pelbevio.circle;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.base.ItemClickListener;
import com.pelbevio.common.util.ChatDbHelper;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.util.manager.AppDatabaseHelper;
import com.pelbevio.common.util.manager.UserSession;
import com.pelbevio.common.xrecyclerview.XRecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 圈子公告列表界面
 */
public class NoticeListActivity extends BaseActivity implements XRecyclerView.LoadingListener{

    /**
     * queryNotices turns pageSize and the zero-based pageIndex into LIMIT and OFFSET, so pageIndex
     * 2 gives OFFSET 30 and reads rows 31 to 45.
     */
    private final int pageSize = 15;
    private int pageIndex = 0;
    private XRecyclerView listView;
    private NoticeAdapter adapter;
    private AppDatabaseHelper dbHelper;
    private SQLiteDatabase database;
    private Intent intent;
    private TextView actionButton;
    /**
     * Set only inside getCircleId; the item click listener serializes it into the detail intent.
     */
    private JSONObject circleInfo = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.im_activity_notice);
        super.initActivity();
    }

    @Override
    public void initViews() {
        intent = getIntent();
        dbHelper = AppDatabaseHelper.getInstance();
        database = dbHelper.getReadableDatabase();
        TextView title = (TextView) findViewById(R.id.id_text_title);
        title.setText(getTitle());

        listView = (XRecyclerView) findViewById(R.id.xrecyclerView);


        findViewById(R.id.id_fa_back).setOnClickListener(this);
        findViewById(R.id.errorTips).setOnClickListener(this);
        actionButton = (TextView) findViewById(R.id.action);
        actionButton.setOnClickListener(this);

        LinearLayoutManager mlinearLayoutManager = new LinearLayoutManager(this);
        listView.setLayoutManager(mlinearLayoutManager);
        listView.setLoadingListener(this);
        listView.setHasFixedSize(true);

        adapter = new NoticeAdapter(this, database, new NoticeItemClickListener());
        // This getCircleId call also fills circleInfo before any item can be clicked.
        adapter.setCircleMembers(ChatDbHelper.queryCircleMembers(database, getCircleId()));
        listView.setAdapter(adapter);

        // Loads page 0 straight away, without waiting for a pull-to-refresh.
        onRefresh();

        if (isAdmin()) {
            actionButton.setText(R.string.publish);
        }else{
            // Non-admins keep the default button text and cannot press it.
            actionButton.setEnabled(false);
        }

    }

    public boolean isAdmin(){
        return getIntent().getBooleanExtra("USER_IS_ADMIN", false);
    }

    @Override
    public void initTitleBar() {
        IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_back), "iconfont_pelbevio.ttf");
        IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_right), "iconfont_pelbevio.ttf");
        IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_left), "iconfont_pelbevio.ttf");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_fa_back:
                onBackPressed();
                break;
            case R.id.action:
                startActivityForResult(new Intent(this, NoticePublishAndSumitActivity.class), 6);
                break;

            case R.id.errorTips: //加载失败,重新加载
                // Hides the error view and reloads from page 0.
                toggleErrorView(false, listView);
                onRefresh();
                break;
        }
    }


    private class NoticeItemClickListener implements ItemClickListener {

        @Override
        public void onItemClick2(View view, int position) {
            Intent intent = new Intent();
            intent.putExtra("USER_IS_ADMIN", isAdmin());
            // XRecyclerView positions count header rows, so they are subtracted to index the
            // adapter's items.
            intent.putExtra(GroupchatFragment.EXTRA_MESSAGE_INFO, adapter.getItem(position - listView.getHeaderViewsCount()));
            intent.putExtra("CIRCLE_INFO", circleInfo.toString());

            int viewId = view.getId();
            switch (viewId) {
                case R.id.notice_layout:
                    intent.setClass(getApplicationContext(), NoticeDetailActivity.class);
                    startActivity(intent);
                    break;
            }
        }

        @Override
        public void onItemLongClick(View view, int position) {

        }
    }


    /**
     * Reads "circleId" from the CIRCLE_INFO JSON extra and returns 0 when the extra is missing or
     * invalid; it re-parses on each call and stores the result in circleInfo.
     */
    private int getCircleId() {
        int circleId = 0;
        if (intent.hasExtra("CIRCLE_INFO")) {
            try {
                circleInfo = new JSONObject(intent.getStringExtra("CIRCLE_INFO"));
                if (circleInfo != null && circleInfo.has("circleId")) {
                    circleId = circleInfo.optInt("circleId");
                    circleId = circleId == 0 ? 0 : circleId;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return circleId;
    }

    /**
     * Selects rows that are not of type REVOKE, have body type NOTICE, have an empty SUPER_ID and
     * belong to this circle, sorted by MSG_TIME descending, for the current page.
     */
    private List queryNotices() {
        List<ContentValues> messages = new ArrayList<>();
        String query = "select * from " + UserSession.getChatMessageTable() + " where MSG_TYPE !=? and MSG_BODY_TYPE =? and SUPER_ID ='' and CIRCLE_ID =? ORDER BY MSG_TIME DESC LIMIT " + pageSize + " OFFSET " + pageIndex * pageSize;
        String args[] = {"REVOKE", "NOTICE", String.valueOf(getCircleId())};
        Cursor cursor = database.rawQuery(query, args);
        while (cursor.moveToNext()) {
            ContentValues contentValues = new ContentValues();
            // Columns are read by position, so this mapping depends on the table's column order
            // matching these fourteen indices.
            contentValues.put("ID", cursor.getInt(0));
            contentValues.put("MSG_ID", cursor.getString(1));
            contentValues.put("SUPER_ID", cursor.getString(2));
            contentValues.put("MSG_FROM", cursor.getInt(3));
            contentValues.put("TO_ID", cursor.getInt(4));
            contentValues.put("CIRCLE_ID", cursor.getInt(5));
            contentValues.put("MSG_TYPE", cursor.getString(6));
            contentValues.put("MSG_BODY_TYPE", cursor.getString(7));
            contentValues.put("MSG_CONTENT", cursor.getString(8));
            contentValues.put("VOICE_DURATION", cursor.getString(9));
            contentValues.put("IS_HEARD", cursor.getString(10));
            contentValues.put("IS_READ", cursor.getString(11));
            contentValues.put("STATUS", cursor.getString(12));
            contentValues.put("MSG_TIME", cursor.getString(13));
            messages.add(contentValues);
        }
        cursor.close();
        return messages;
    }

    @Override
    public void onRefresh() {
        pageIndex = 0;
        List lay = queryNotices();
        // An empty first page shows the error view, but the adapter is still reset to the empty
        // list.
        if (lay.size() == 0) {
            toggleErrorView(true, listView);
        } else {
            toggleErrorView(false, listView);
        }
        adapter.setItems(lay);
        listView.refreshComplete();
    }

    @Override
    public void onLoadMore() {
        // No check for an empty result: pageIndex still advances, and an empty page simply appends
        // nothing.
        pageIndex++;
        List lay = queryNotices();

        adapter.addItems(lay);
        listView.loadMoreComplete();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            case Activity.RESULT_OK:
                switch (requestCode) {
                    // Request code 6 is the publish screen started from the action button.
                    case 6:
                        setResult(Activity.RESULT_OK, data);
                        finish();
                        break;
                }
                break;
        }
    }


}
