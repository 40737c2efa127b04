/*
 * Shows a paged, newest-first list of reply messages stored in the local SQLite message table,
 * filtered by the MODULE_TYPE passed in the launching intent. initViews opens the database, wires
 * the list and loads page zero through onRefresh; onLoadMore advances pageIndex and appends the
 * next rows. Both paths go through queryMessages, which copies each cursor row into a
 * ContentValues. Tapping a message fetches the dynamic named in its content from the server and
 * opens MyDynamicDetailActivity with it. The clear button deletes the module's messages and
 * reloads, and onDestroy passes IS_READ = 0 to MessageDao.updateMessages for the module.
 */
package com.pelbevio.index.dynamic;

import okhttp3.Request;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.base.ItemClickListener;
import com.pelbevio.common.util.HttpClient;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.util.manager.AppDatabaseHelper;
import com.pelbevio.common.util.manager.UserSession;
import com.pelbevio.common.xrecyclerview.XRecyclerView;
import com.pelbevio.index.dynamic.message.MessageDao;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 动态评论被评论者，接收到回复消息界面Activity
 */
public class DynamicReceiveMsgLogActivity extends BaseActivity implements XRecyclerView.LoadingListener {

    private XRecyclerView recyclerView;
    private DynamicReceiveMsgAdapter adapter;

    private String userId;
    private AppDatabaseHelper dbHelper; // 数据库帮助类
    private SQLiteDatabase database; // SQLiteDatabase实例
    /**
     * Zero-based page number; queryMessages skips pageIndex * pageSize rows, so page 2 skips 30.
     */
    private int pageIndex;
    /**
     * Rows fetched per page, used for both LIMIT and the OFFSET step.
     */
    private final int pageSize = 15;
    private String logTag = getClass().getSimpleName();

    public DynamicReceiveMsgLogActivity() {
        super();
        // Start on the first page; onRefresh also resets to 0 before every reload.
        pageIndex = 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dynamic_receive_msg_log);
        super.initActivity();
    }

    // 初始化视图
    @Override
    public void initViews() {
        userId = UserSession.getChatMessageTable();
        TextView title = (TextView) findViewById(R.id.id_text_title);
        title.setText(getTitle());
        dbHelper = AppDatabaseHelper.getInstance();
        // This handle serves every later query, delete and update in the activity, including the
        // one in onDestroy, so initViews must run before any of them.
        database = dbHelper.getReadableDatabase();
        findViewById(R.id.id_fa_back).setOnClickListener(this);
        recyclerView = (XRecyclerView) findViewById(R.id.xrecyclerView);
        findViewById(R.id.id_fa_back).setOnClickListener(this);
        findViewById(R.id.errorTips).setOnClickListener(this);
        findViewById(R.id.clear).setOnClickListener(this);
        LinearLayoutManager mlinearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mlinearLayoutManager);
        recyclerView.setLoadingListener(this);
        // Pull-to-refresh is off, so a reload happens only at start, after clearing, or when the
        // error tip is tapped; scrolling to the end still calls onLoadMore.
        recyclerView.setPullRefreshEnabled(false);
        recyclerView.setHasFixedSize(true);
        adapter = new DynamicReceiveMsgAdapter(this,
                new DynamicReceiveMsgItemListener());
        recyclerView.setAdapter(adapter);
        // Loads the first page as soon as the list is wired.
        onRefresh();
    }

    @Override
    public void initTitleBar() {
        IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_back),
                "iconfont_pelbevio.ttf");
    }

    /**
     * 点击事件
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            case R.id.id_fa_back:
                finish();
                break;
            case R.id.clear:
                clearMessages();
                break;
            case R.id.errorTips:
                onRefresh();
                break;
            default:
                break;
        }
    }

    /**
     * Returns MODULE_TYPE from the intent, or 0 when the extras or the key are absent; every
     * query, delete and update filters on it, and it is forwarded to the detail screen.
     */
    public int getModuleType() {
        Bundle bundle = getIntent().getExtras();
        int moduleType = 0;

        if (bundle != null && bundle.containsKey("MODULE_TYPE")) {
            moduleType = bundle.getInt("MODULE_TYPE");
        }
        return moduleType;
    }

    // 清空所有消息
    private void clearMessages() {
        List<ContentValues> adapterMessages = this.adapter.getMessages();
        // Clearing only runs while the adapter holds messages, so tapping clear on an empty list
        // does nothing.
        if (adapterMessages != null && adapterMessages.size() > 0) {
            int i = MessageDao.deleteMessages(database, getModuleType());
            // The toast appears only when at least one row was deleted, but the reload always
            // runs; an empty result then shows the error view.
            if (i > 0) {
                Toast.makeText(this, "已清空", Toast.LENGTH_SHORT).show();
            }
            onRefresh();
        }
    }


    // 查询消息
    private List queryMessages() {
        List<ContentValues> messages = new ArrayList<>();
        // Newest first, one page: with pageIndex 1 the clause reads "ORDER BY MSG_TIME DESC LIMIT
        // 15 OFFSET 15".
        Cursor cursor = MessageDao.queryMessages(database, getModuleType(),
                false, "ORDER BY MSG_TIME DESC LIMIT "
                        + pageSize + " OFFSET " + pageIndex * pageSize);
        while (cursor.moveToNext()) {
            ContentValues contentValues = new ContentValues();
            // Columns are read by index 0 to 13, so the column order returned by
            // MessageDao.queryMessages must match these keys; a different order would store values
            // under the wrong keys.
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
            Log.d(logTag, contentValues.toString());
        }
        // The cursor is closed once all rows are copied; the returned list no longer depends on
        // it.
        cursor.close();
        return messages;
    }

    class DynamicReceiveMsgItemListener implements ItemClickListener {
        @Override
        public void onItemClick2(View view, int position) {
            // Click positions count the list's header views, so they are subtracted to get the
            // adapter index.
            ContentValues dynamicMsg = adapter.getMessage(position - recyclerView.getHeaderViewsCount());
            JSONObject dynamicContent = adapter.parseContent(dynamicMsg);
            // Only messages whose parsed content carries an "id" lead to a fetch; others ignore
            // the tap.
            if (dynamicContent != null && dynamicContent.has("id")) {
                requestDynamicInfo(dynamicContent.optInt("id"));
            }
        }

        private String requestDynamicInfo(int dynamicId) {
            String dynamicJsonStr = null;
            try {
                // The id goes into getUserParams() before the request reads getUserParams() again
                // as its parameters.
                getUserParams().put("dynamicId", dynamicId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The request is asynchronous: this method returns before any response, and all
            // handling happens in the callback.
            HttpClient.send("https://api.parenting.example/index/getDynamicInfo.jspx", getUserParams(),new HttpClient.HttpCallback(getApplicationContext()) {
                @Override
                public void onResponse(Object o) {
                    handleDynamicInfo((JSONObject)o);
                }

                @Override
                public void onError(Request request,Exception exception) {

                }

                public void handleDynamicInfo(JSONObject response) {
                    // The detail screen opens only when "status" is present and equals 0; other
                    // statuses and request errors leave the screen unchanged.
                    if (response.has("status")) {
                        int status = response.optInt("status");
                        if (status == 0) {
                            Intent intent = new Intent(getApplicationContext(), MyDynamicDetailActivity.class);
                            // No DYNAMIC_ITEM_SELECTED_POSITION is put here, so the detail
                            // screen's getSelectedPosition returns -1 and it sends no like,
                            // comment or delete broadcasts.
                            intent.putExtra("MODULE_TYPE", getModuleType());
                            intent.putExtra("MYDYNAMICDETAIL_KEY",
                                    response.optString("myDynamicInfo"));

                            startActivity(intent);
                        }
                    }
                }
            });
            // Always null, since the result is only available inside the callback.
            return dynamicJsonStr;
        }

        @Override
        public void onItemLongClick(View view, int position) {

        }
    }

    @Override
    public void onRefresh() {
        // Back to the first page so the result replaces the list instead of being appended.
        pageIndex = 0;
        List messages = queryMessages();
        // A non-empty page replaces the adapter's messages; an empty one shows the error view,
        // whose tap calls onRefresh again.
        if (messages != null && messages.size() > 0) {
            adapter.setMessages(messages);
            recyclerView.refreshComplete();
        } else {
            toggleErrorView(true, recyclerView);
            recyclerView.refreshComplete();
        }
    }

    @Override
    public void onLoadMore() {
        // The page is advanced before querying so the OFFSET moves on; an empty page is still
        // handed to addMessages.
        pageIndex++;
        List messages = queryMessages();
        adapter.addMessages(messages);
        recyclerView.loadMoreComplete();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        // On leaving, IS_READ = 0 is written to every message of this module type.
        super.onDestroy();
        ContentValues contentValues = new ContentValues();
        contentValues.put("IS_READ", 0);
        MessageDao.updateMessages(database, contentValues, getModuleType());
    }
}
