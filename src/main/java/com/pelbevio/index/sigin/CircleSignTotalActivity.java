/*
 * Shows a month's sign-in statistics as a pull-to-refresh list, for a circle, or for a teacher
 * when no circle id was passed. initViews sizes the column headers, fills the month label, binds
 * the adapter and then calls onRefresh. onRefresh posts the label's month to one of two endpoints
 * and then either fills the adapter or shows the no-data or error view. The month label is the
 * shared state: the picker is handed it, and both the request and the detail screen opened from a
 * row read it back. A broadcast with SIGN_TOTAL_ACTION runs the same refresh while the screen is
 * open.
 */
package com.pelbevio.index.sigin;

import okhttp3.Request;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.base.ItemClickListener;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.util.HttpClient;
import com.pelbevio.common.util.ReminderPickerDialog;
import com.pelbevio.common.xrecyclerview.XRecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CircleSignTotalActivity extends BaseActivity implements XRecyclerView.LoadingListener {
    /**
     * Broadcast action that makes an open screen reload; the receiver is registered for it in
     * initViews and removed in onDestroy.
     */
    public static String SIGN_TOTAL_ACTION = "ACTION_SIGN_TOTALL";
    private XRecyclerView recyclerView;
    private CircleMemberSigninAdapter signAdapter;
    private String simpleName = getClass().getSimpleName();
    /**
     * Last array from the server; optJSONArray leaves it null when the response has no
     * "signStatistics" key.
     */
    private JSONArray signStatistics;
    private RelativeLayout noDataLayout;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String aciton = intent.getAction();
            if (aciton.equals(SIGN_TOTAL_ACTION)) {
                onRefresh();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circle_sign_total);
        super.initActivity();
    }

    @Override
    public void initViews() {
        // Paired with unregisterReceiver in onDestroy; the filter admits only SIGN_TOTAL_ACTION,
        // so that is the only broadcast that reaches onReceive.
        registerReceiver(receiver, new IntentFilter(SIGN_TOTAL_ACTION));
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        // Each of the four header columns gets a quarter of the screen width: a 1080 px screen
        // gives 270 px per column, and integer division drops any remainder.
        int width = metric.widthPixels / 4;
        TextView mName = (TextView) findViewById(R.id.id_name);
        TextView mTotal = (TextView) findViewById(R.id.id_total);
        TextView mReal = (TextView) findViewById(R.id.id_real);
        TextView mNo = (TextView) findViewById(R.id.id_no);
        mName.setWidth(width);
        mTotal.setWidth(width);
        mReal.setWidth(width);
        mNo.setWidth(width);

        TextView title = (TextView) findViewById(R.id.id_text_title);
        title.setText(getTitle());
        findViewById(R.id.errorTips).setOnClickListener(this);
        noDataLayout = (RelativeLayout) findViewById(R.id.noDataTips);

        Date date = new Date();
        TextView dateView = (TextView) findViewById(R.id.id_date);
        findViewById(R.id.id_date_layout).setOnClickListener(this);
        // The label starts at the "dateTime" extra month (else the current month), in the same
        // "yyyy-MM" form that showDatePicker parses back.
        dateView.setText(getIntent().getExtras().getString("dateTime", DateFormat.format("yyyy-MM", date).toString()));
        dateView.setOnClickListener(this);

        findViewById(R.id.id_fa_back).setOnClickListener(this);

        recyclerView = (XRecyclerView) findViewById(R.id.xrecyclerView);
        LinearLayoutManager mlinearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mlinearLayoutManager);
        recyclerView.setLoadingListener(this);
        // Only pull-to-refresh is used, because the whole month arrives in one response, so
        // onLoadMore stays empty.
        recyclerView.setLoadingMoreEnabled(false);
        recyclerView.setHasFixedSize(true);

        signAdapter = new CircleMemberSigninAdapter(this, new ItemListener());
        recyclerView.setAdapter(signAdapter);
        // The first load runs after the adapter is attached, so the response has an adapter to
        // fill.
        onRefresh();
    }

    @Override
    public void onRefresh() {
        // The month sent is the one in the date label, which the month picker changes.
        String dateTime = getDateTime();
        // Both views are reset first, so an earlier empty result does not keep the list hidden
        // while the new month loads.
        recyclerView.setVisibility(View.VISIBLE);
        noDataLayout.setVisibility(View.GONE);
        String requestUrl = "https://api.example/circle/getCircleSignStatistics.jspx";
        try {
            // A circle id of zero, which is also what a missing extra yields, switches to the
            // teacher endpoint and sends no circleId.
            if (getCircleId() != 0) {
                getUserParams().putOpt("circleId", getCircleId());
            } else {
                requestUrl = "https://api.example/circle/getTeacherSignStatistics.jspx";
            }
            // The shared params object is updated in place, so each refresh overwrites the month
            // sent last time.
            getUserParams().putOpt("month", dateTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpClient.send(requestUrl, getUserParams(), new HttpClient.HttpCallback(this) {
            @Override
            public void onResponse(Object data) {
                processResponse((JSONObject) data);
            }

            public void processResponse(JSONObject response) {
                if (response != null) {
                    signStatistics = response.optJSONArray("signStatistics");
                    // A missing or empty array clears the adapter, so rows from the previous month
                    // are not left behind, and swaps the list for the no-data layout.
                    if (signStatistics == null || signStatistics.length() <= 0) {
                        signAdapter.setData(new JSONArray());
                        recyclerView.setVisibility(View.GONE);
                        noDataLayout.setVisibility(View.VISIBLE);
                    } else {
                        signAdapter.setData(signStatistics);
                    }
                } else {
                    toggleErrorView(true, recyclerView);
                }
                // Called on every path so the pull-to-refresh indicator stops whatever the
                // outcome.
                recyclerView.refreshComplete();
            }

            @Override
            public void onError(Request request, Exception e) {
                showErrorView(true, recyclerView, e);
                recyclerView.refreshComplete();
            }
        });
    }

    @Override
    public void initTitleBar() {
        IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_back), "iconfont_pelbevio.ttf");
        IconFontUtil.setIconFont(this, findViewById(R.id.fa_circleSign_right), "iconfont_pelbevio.ttf");
        IconFontUtil.setIconFont(this, findViewById(R.id.fa_circleSign_left), "iconfont_pelbevio.ttf");
    }


    @Override
    public void onLoadMore() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    @Override
    public void onClick(final View v) {
        final int viewId = v.getId();
        switch (viewId) {
            case R.id.id_fa_back: {
                onBackPressed();
                break;
            }
            case R.id.id_date_layout: {
                showDatePicker();
                break;
            }

            // Retry: hides the error view and reissues the request for the month the label
            // currently shows.
            case R.id.errorTips:
                toggleErrorView(false, recyclerView);
                onRefresh();
                break;
            default:
                break;
        }
    }

    private void showDatePicker(){
        final TextView dateView = (TextView) findViewById(R.id.id_date);

        // The picker offers the years 2000 through 2099, one entry per year.
        String[] myears = new String[100];
        for (int i = 0; i < 100; i++) {
            myears[i] = "" + (i + 2000);
        }
        String[] mMonths = new String[12];
        for (int i = 0; i < 12; i++) {
            // Months are zero-padded to two digits, "01" to "12", matching the "yyyy-MM" form of
            // the label.
            if (i + 1 < 10) {
                mMonths[i] = "0" + (i + 1);
            } else {
                mMonths[i] = "" + (i + 1);
            }
        }
        String dateTime = dateView.getText().toString();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
        Date date = null;
        try {
            // The label text is either the initial value set in initViews or whatever the picker
            // last wrote.
            date = sdf.parse(dateTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar months count from zero, so the +1 turns a March label (MONTH 2) back into month
        // 3 for the dialog.
        ReminderPickerDialog pickDialogUtil = new ReminderPickerDialog(CircleSignTotalActivity.this, myears, mMonths, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1);
        // The dialog is handed the label view itself, and the next refresh reads its month from
        // that label.
        pickDialogUtil.showDatePickerDialog(dateView);
    }

    private class ItemListener implements ItemClickListener {

        @Override
        public void onItemClick2(View view, int position) {
            // The list position is one ahead of the adapter index, so list position 1 opens the
            // first statistics row.
            JSONObject item = signAdapter.getItem(position - 1);
            Intent intent = new Intent();
            intent.setClass(CircleSignTotalActivity.this, CircleSignTotalDetailActivity.class);

            intent.putExtra("childName", item.optString("childName"));
            // The detail screen reads these same extra keys; a circleId of 0 sends it to its
            // teacher variant as well, and month is the label's current value.
            intent.putExtra("circleId", getCircleId());
            intent.putExtra("userId", item.optInt("userId"));
            intent.putExtra("month", getDateTime());
            startActivity(intent);
        }

        @Override
        public void onItemLongClick(View view, int position) {

        }
    }

    private int getCircleId() {
        // Bundle.getInt returns 0 when the key is absent.
        return getIntent().getExtras().getInt("circleId");
    }

    private String getDateTime() {
        return ((TextView) findViewById(R.id.id_date)).getText().toString();
    }
}
