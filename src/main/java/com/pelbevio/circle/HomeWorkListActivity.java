/*
 * Shows one day's homework messages for a circle, read from the local chat message table in pages
 * of fifteen, with buttons that move the day back, forward or to today. initViews opens the
 * database, reads the circle id from the CIRCLE_INFO extra and calls onRefresh. Every day change
 * sets currentDate and calls onRefresh again, which goes back to the first page, while onLoadMore
 * appends the next page. Admins can open the publish screen, and tapping an item opens the detail
 * or submit screen; an OK result from any of these is passed up and closes this list.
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
import com.pelbevio.common.util.FriendlyDateUtils;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.util.manager.AppDatabaseHelper;
import com.pelbevio.common.util.manager.UserSession;
import com.pelbevio.common.xrecyclerview.XRecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeWorkListActivity extends BaseActivity implements XRecyclerView.LoadingListener {

    private HomeWorkAdapter adapter;
    private XRecyclerView recyclerView;
    private TextView actionButton, titleView;
    private Intent intent;

    /**
     * Rows per query page; with pageIndex it gives the OFFSET, e.g. page 2 skips 30 rows and
     * returns rows 31 to 45.
     */
    private final int PAGE_SIZE = 15;
    private int pageIndex = 0;
    /**
     * Day being shown, as the string from FriendlyDateUtils.formatIsoDate; the query compares it
     * with strftime('%Y-%m-%d', MSG_TIME), so both must use the same year-month-day form.
     */
    private String currentDate;
    /**
     * Filled as a side effect of getCircleId; item clicks send it on as the CIRCLE_INFO extra, so
     * it is read only after initViews has called getCircleId.
     */
    private JSONObject circleInfo = null;
    private SQLiteDatabase database;
    private AppDatabaseHelper databaseManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.im_activity_home_work);
        super.initActivity();

    }

    @Override
    public void initViews() {
        intent = getIntent();
        databaseManager = AppDatabaseHelper.getInstance();
        database = databaseManager.getReadableDatabase();

        //标题
        titleView = (TextView) findViewById(R.id.id_text_title);

        recyclerView = (XRecyclerView) findViewById(R.id.xrecyclerView);

        // 子控件监听
        findViewById(R.id.previousDay).setOnClickListener(this);
        findViewById(R.id.today).setOnClickListener(this);
        findViewById(R.id.nextDay).setOnClickListener(this);
        findViewById(R.id.id_fa_back).setOnClickListener(this);
        findViewById(R.id.errorTips).setOnClickListener(this);

        actionButton = (TextView) findViewById(R.id.action);
        actionButton.setOnClickListener(this);

        LinearLayoutManager mlinearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mlinearLayoutManager);
        recyclerView.setLoadingListener(this);
        recyclerView.setHasFixedSize(true);

        adapter = new HomeWorkAdapter(this, new ItemClickHandler());
        // Loads the circle's members once, before the first refresh; this getCircleId call also
        // fills circleInfo.
        adapter.setCircleMembers(ChatDbHelper.queryCircleMembers(database, getCircleId()));
        recyclerView.setAdapter(adapter);

        // Starts on today; onRefresh runs after the adapter is set because it hands the loaded
        // rows to it.
        currentDate = FriendlyDateUtils.formatIsoDate(new Date());
        onRefresh();

        // Non-admins keep a disabled action button, so only admins reach the publish screen from
        // here.
        if (isAdmin()) {
            actionButton.setText(R.string.publish);
        } else {
            actionButton.setEnabled(false);
        }
    }


    private void setTitle(String date) {
        titleView.setText(date);
    }

    public boolean isAdmin() {
        return getIntent().getBooleanExtra("USER_IS_ADMIN", false);
    }

    @Override
    public void initTitleBar() {
        IconFontUtil.applyIconFont(this, findViewById(R.id.id_fa_back), "iconfont_pelbevio.ttf");
        IconFontUtil.applyIconFont(this, findViewById(R.id.id_fa_right), "iconfont_pelbevio.ttf");
        IconFontUtil.applyIconFont(this, findViewById(R.id.id_fa_left), "iconfont_pelbevio.ttf");
    }

    /**
     * Moves currentDate by one day: flag 1 goes back, any other value goes forward. The lenient
     * Calendar rolls out-of-range days into the next or previous month, so day 1 minus one becomes
     * day 0, which resolves to the last day of the previous month. If currentDate cannot be parsed
     * it is returned unchanged.
     */
    private String shiftDate(int flag) {


        Date date = FriendlyDateUtils.parseIsoDate(currentDate);
        if (date != null) {

            Calendar calender = Calendar.getInstance();
            calender.setTime(date);

            int currentDay = calender.get(Calendar.DAY_OF_MONTH);

            if (flag == 1) {
                calender.set(Calendar.DAY_OF_MONTH, currentDay - 1);
            } else {
                calender.set(Calendar.DAY_OF_MONTH, currentDay + 1);
            }

            String nextDate = FriendlyDateUtils.formatIsoDate(calender.getTime());
            currentDate = nextDate;
        }
        return currentDate;

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.id_fa_back:
                onBackPressed();
                break;
            case R.id.action:
                Intent issued = new Intent(this, HomeWorkPublishAndSumitActivity.class);
                // Started with no extras, so the publish screen's isAdmin falls back to true;
                // request code 5 routes its OK result to onActivityResult, which closes this list.
                startActivityForResult(issued, 5);
                break;
            case R.id.errorTips:
                toggleErrorView(false, recyclerView);
                onRefresh();
                break;
            case R.id.previousDay:  //前一天
                shiftDate(1);
                onRefresh();
                break;
            case R.id.today:        //今天
                String currentDateStr = FriendlyDateUtils.formatIsoDate(new Date());
                currentDate = currentDateStr;
                onRefresh();
                break;
            case R.id.nextDay:      //下一天
                shiftDate(0);
                onRefresh();
                break;
        }
    }

    /**
     * Returns 0 when there is no CIRCLE_INFO extra, when the JSON cannot be parsed or has no
     * circleId, and optInt also gives 0 for a non-numeric value. Each call parses the extra again
     * and replaces circleInfo.
     */
    private int getCircleId() {
        int circleId = 0;
        if (intent.hasExtra("CIRCLE_INFO")) {
            try {
                circleInfo = new JSONObject(intent.getStringExtra("CIRCLE_INFO"));
                if (circleInfo != null && circleInfo.has("circleId")) {
                    circleId = circleInfo.optInt("circleId");
                    if (circleId == 0) {
                        circleId = 0;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                circleId = 0;
            }
        }
        return circleId;
    }

    private List loadHomeWorks(String date) {
        // The title is built from currentDate rather than the date argument; every caller passes
        // currentDate, so the two agree.
        setTitle(FriendlyDateUtils.formatDateTitle(currentDate) + "宝宝作业");
        ArrayList<ContentValues> results = new ArrayList<>();

        StringBuffer sqlBuffer = new StringBuffer();
        sqlBuffer.append("select * from ");
        sqlBuffer.append(UserSession.getChatMessageTable());
        // Keeps rows of the chosen day that have a HOMEWORK body type, are not REVOKE, have an
        // empty SUPER_ID and belong to this circle, newest first; page size and offset are joined
        // in as integers, the other values are bound through selectionArgs.
        sqlBuffer.append(" where MSG_TYPE !=? and MSG_BODY_TYPE =? and strftime('%Y-%m-%d',MSG_TIME)=? and SUPER_ID ='' and CIRCLE_ID =? ORDER BY MSG_TIME DESC LIMIT " + PAGE_SIZE + " OFFSET " + pageIndex * PAGE_SIZE);

        String[] selectionArgs = {"REVOKE", "HOMEWORK", date, "" + getCircleId()};
        Cursor cursor = database.rawQuery(sqlBuffer.toString(), selectionArgs);

        // Columns are read by position, so this relies on the table's column order matching these
        // fourteen keys.
        while (cursor.moveToNext()) {
            ContentValues values = new ContentValues();
            values.put("ID", cursor.getInt(0));
            values.put("MSG_ID", cursor.getString(1));
            values.put("SUPER_ID", cursor.getString(2));
            values.put("MSG_FROM", cursor.getInt(3));
            values.put("TO_ID", cursor.getInt(4));
            values.put("CIRCLE_ID", cursor.getInt(5));
            values.put("MSG_TYPE", cursor.getString(6));
            values.put("MSG_BODY_TYPE", cursor.getString(7));
            values.put("MSG_CONTENT", cursor.getString(8));
            values.put("VOICE_DURATION", cursor.getString(9));
            values.put("IS_HEARD", cursor.getString(10));
            values.put("IS_READ", cursor.getString(11));
            values.put("STATUS", cursor.getString(12));
            values.put("MSG_TIME", cursor.getString(13));
            results.add(values);
        }
        cursor.close();
        return results;
    }

    @Override
    public void onRefresh() {
        // Always restarts from the first page, so a day change never keeps the offset of the
        // previous day.
        pageIndex = 0;
        List data = loadHomeWorks(currentDate);
        // An empty day shows the error view, which is clickable and retries the load.
        if (data.size() == 0) {
            toggleErrorView(true, recyclerView);
        } else {
            toggleErrorView(false, recyclerView);
        }
        adapter.setItems(data);
        recyclerView.refreshComplete();
    }

    @Override
    public void onLoadMore() {
        // An empty page adds nothing and leaves the empty view as it is, but pageIndex still
        // advances.
        pageIndex++;
        List data = loadHomeWorks(currentDate);
        adapter.addItems(data);
        recyclerView.loadMoreComplete();
    }

    private class ItemClickHandler implements ItemClickListener {
        @Override
        public void onItemClick2(View v, int position) {
            Intent intent2Detail = new Intent();
            intent2Detail.putExtra("USER_IS_ADMIN", isAdmin());
            // Clicked positions include the recycler's header rows; with one header, position 3
            // maps to adapter item 2.
            intent2Detail.putExtra(GroupchatFragment.EXTRA_MESSAGE_INFO, adapter.getItem(position - recyclerView.getHeaderViewsCount()));
            intent2Detail.putExtra("CIRCLE_INFO", circleInfo.toString());

            switch (v.getId()) {
                case R.id.homeWork_layout:
                    intent2Detail.setClass(getApplicationContext(), HomeWorkDetailActivity.class);
                    startActivityForResult(intent2Detail, 5);
                    break;
                case R.id.submit:
                    intent2Detail.setClass(getApplicationContext(), HomeWorkPublishAndSumitActivity.class);
                    startActivityForResult(intent2Detail, 5);
                    break;
            }
        }

        @Override
        public void onItemLongClick(View v, int position) {
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int result, Intent intent) {
        super.onActivityResult(requestCode, result, intent);
        if (result == Activity.RESULT_OK && requestCode == 5) {
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }
}
