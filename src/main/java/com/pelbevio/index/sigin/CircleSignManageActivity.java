/*
 * Lets a circle manager see who has signed in on a chosen day and sign a member in on their
 * behalf. A calendar in the list header picks the date, and each date or month change calls
 * onRefresh. onRefresh sends the circle id and date, then either fills the adapter or stretches a
 * no-data view in the footer. Clicking a member stores that row's id in the object from
 * getUserParams and starts location. If the first location callback is a GPS, network or offline
 * fix, submitSign sends the sign request, reads the id back, refreshes the list and broadcasts the
 * id.
 */
package com.pelbevio.index.sigin;

import okhttp3.Request;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.pelbevio.circle.GroupchatFragment;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.base.ItemClickListener;
import com.pelbevio.common.util.HttpClient;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.util.location.LocationHelper;
import com.pelbevio.common.xrecyclerview.XRecyclerView;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CircleSignManageActivity extends BaseActivity implements
        OnDateSelectedListener, OnMonthChangedListener, XRecyclerView.LoadingListener {
    /**
     * Lets the inner callbacks reach the activity without a qualified this.
     */
    private CircleSignManageActivity activity = this;
    private LocationClient locationClient;
    private LocationReceiver locationReceiver;
    private XRecyclerView recyclerView;
    private MaterialCalendarView calendarView;
    private ViewGroup noDataView;
    /**
     * The most recent list from the server, or null when the response had none.
     */
    private JSONArray signInList;
    private SigninManageAdapter signAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circle_sign_manage);
        super.initActivity();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title display is turned off, and initViews writes the title into id_text_title
        // instead.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null){
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    @Override
    public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
        onRefresh();
    }

    @Override
    public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
        // The widget reports the new month as a CalendarDay. That day is set as the selected date
        // before refreshing, so the list follows the visible month.
        Calendar c = Calendar.getInstance();
        c.setTime(date.getDate());
        widget.setSelectedDate(c);
        onRefresh();
    }

    private String getSelectedDateText() {
        CalendarDay date = calendarView.getSelectedDate();
        // Formats the date as year-month-day with dashes. With no selection, the literal "No
        // Selection" is returned, and onRefresh and submitSign send it as rq.
        return date==null?"No Selection":
                DateFormat.format("yyyy-MM-dd", date.getDate()).toString();
    }

    @Override
    public void initViews() {
        findViewById(R.id.id_fa_back).setOnClickListener(this);
        ((TextView)findViewById(R.id.id_text_title)).setText(getTitle());
        findViewById(R.id.errorTips).setOnClickListener(this);
        findViewById(R.id.total_id).setOnClickListener(this);
        recyclerView = (XRecyclerView) findViewById(R.id.xrecyclerView);

        LinearLayoutManager mlinearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mlinearLayoutManager);

        recyclerView.setLoadingListener(this);
        // Only pull-to-refresh is used, and onLoadMore is empty.
        recyclerView.setLoadingMoreEnabled(false);
        recyclerView.setHasFixedSize(true);
        signAdapter = new SigninManageAdapter(
                this, new ItemClickHandler());
        recyclerView.setAdapter(signAdapter);

        // The header must be set before onRefresh, which reads the calendarView created in
        // setupHeader.
        setupHeader(recyclerView);
        addFooter(recyclerView);

        // Looked up after addFooter, because the no-data view lives in the footer.
        noDataView = (ViewGroup)signAdapter.getFooterView().findViewById(R.id.id_sign_nodata);

        // First load, for the date selected in setupHeader.
        onRefresh();
    }

    private void setupHeader(RecyclerView view) {
        View header = LayoutInflater.from(this)
                .inflate(R.layout.activity_header_sign_manager, view, false);
        signAdapter.setHeaderView(header);
        //纠正宽度
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        // Each column gets half the screen width, so the name and total columns split the row
        // evenly. On a 1080-pixel screen both get 540.
        int width = metric.widthPixels / 2;//屏幕宽度的一半

        TextView mName = (TextView) signAdapter.getHeaderView().findViewById(R.id.id_name);
        TextView mTotal = (TextView) signAdapter.getHeaderView().findViewById(R.id.id_total);

        mName.setWidth(width);
        mTotal.setWidth(width);
        //日历控件
        calendarView = (MaterialCalendarView)
                signAdapter.getHeaderView().findViewById(R.id.calendarView);
        calendarView.setOnDateChangedListener(this);
        calendarView.setOnMonthChangedListener(this);
        Calendar c = Calendar.getInstance();
        // Today starts selected, so the first refresh has a date.
        calendarView.setSelectedDate(c);
        calendarView.setTileHeight(90);
        calendarView.setSelectionColor(ContextCompat.getColor(activity, R.color.colorAccent));
    }

    private void addFooter(RecyclerView view) {
        View footer = LayoutInflater.from(this)
                .inflate(R.layout.activity_footer_sign_manager, view, false);
        signAdapter.setFooterView(footer);
    }

    private int getCircleId() {
        // The launching intent must carry extras, because getExtras returns null without them. A
        // missing circleId reads as 0.
        return this.getIntent().getExtras().getInt("circleId");
    }

    @Override
    public void initTitleBar() {
        IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_back), "iconfont_pelbevio.ttf");
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            case R.id.id_fa_back:
                onBackPressed();
                break;
            case R.id.total_id:
                Intent intent = new Intent();
                intent.setClass(this, CircleSignTotalActivity.class);
                intent.putExtra("circleId", getCircleId());
                // Sends the month the calendar is showing, as year-month, not the selected day.
                intent.putExtra("dateTime", DateFormat.format("yyyy-MM", calendarView.getCurrentDate().getDate()).toString());
                startActivity(intent);
                break;
            case R.id.errorTips:
                // Hides the error view, then retries the load.
                toggleErrorView(false,recyclerView);
                onRefresh();
                break;
        }
    }

    @Override
    public void onRefresh() {
        recyclerView.setVisibility(View.VISIBLE);
        String dateTime = getSelectedDateText();
        try {
            // putOpt with non-null values adds or replaces circleId and rq.
            getUserParams().putOpt("circleId", getCircleId());
            getUserParams().putOpt("rq", dateTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpClient.send("https://server.example/circle/getCircleSignInList.jspx",
                getUserParams(), new HttpClient.HttpCallback(this) {

                    @Override
                    public void onResponse(Object o) {
                        handleResponse((JSONObject)o);
                    }

                    public void handleResponse(JSONObject response) {
                        if (response != null) {
                            signInList = response.optJSONArray("signInList");
                            // A non-empty list fills the adapter with the date label and collapses
                            // the no-data view to zero height.
                            if (signInList != null && signInList.length() > 0) {
                                signAdapter.setDate(getSelectedDateText());
                                signAdapter.setData(signInList);
                                RecyclerView.LayoutParams lp =
                                        (RecyclerView.LayoutParams) noDataView.getLayoutParams();
                                lp.height = 0;
                                noDataView.setLayoutParams(lp);
                            } else {
                                //计算高度
                                DisplayMetrics metric = new DisplayMetrics();
                                getWindowManager().getDefaultDisplay().getMetrics(metric);
                                int height = metric.heightPixels;

                                int headerHeight = signAdapter.getHeaderView().getHeight();
                                int toolbarHeight = findViewById(R.id.main_toolbar_id).getHeight();
                                RecyclerView.LayoutParams lp =
                                        (RecyclerView.LayoutParams) noDataView.getLayoutParams();
                                // The no-data view fills what is left of the screen below the
                                // header and toolbar. For example, a 1920-pixel screen with a 900
                                // header and a 150 toolbar gives 870. The adapter is then cleared.
                                lp.height = height - (headerHeight + toolbarHeight);
                                noDataView.setLayoutParams(lp);
                                signAdapter.setData(new JSONArray());
                            }
                        } else {
                            // A null response shows the error view.
                            toggleErrorView(true,recyclerView);
                        }
                        // Stops the refresh indicator after every response, and onError does the
                        // same after a failure.
                        recyclerView.refreshComplete();
                    }

                    @Override
                    public void onError(Request request, Exception e) {
                        showErrorView(true,recyclerView,e);
                        recyclerView.refreshComplete();
                    }
                });
    }
    @Override
    public void onLoadMore() {

    }
    /** 调用客户端签到的业务逻辑代码 */
    public void submitSign() {
        try {
            // Uses the same circleId and date text as the list request, so the sign is for the day
            // being viewed.
            getUserParams().put("circleId", getCircleId());
            getUserParams().putOpt("rq", getSelectedDateText());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpClient.send("https://server.example/circle/circleAgentSign.jspx",
                getUserParams(), new HttpClient.HttpCallback(activity) {
                    @Override
                    public void onResponse(Object o) {
                        handleResponse((JSONObject)o);
                    }
                    public void handleResponse(JSONObject jsonObject) {
                        if (jsonObject != null && jsonObject.has("status")) {
                            // signInId was stored as a string by ItemClickHandler. optInt parses a
                            // numeric string and gives 0 otherwise.
                            int signId = getUserParams().optInt("signInId");
                            int status = jsonObject.optInt("status");
                            // On status 0, shows a toast, reloads the list for the same date and
                            // broadcasts ACTION_ADMIN_SIGN_MEMBER with the member id. Any other
                            // status, or a response without a status, does nothing.
                            if (status == 0) {
                                Toast.makeText(activity.getApplicationContext(),
                                        R.string.success_sign, Toast.LENGTH_SHORT).show();
                                onRefresh();
                                Intent intent = new Intent(GroupchatFragment.ACTION_ADMIN_SIGN_MEMBER);
                                intent.putExtra(GroupchatFragment.EXTRA_MEMBER_ID, signId);
                                sendBroadcast(intent);
                            }
                        }
                    }

                    // Empty, replacing the base callback's handling of server errors.
                    @Override
                    public void handleError(Request request, JSONObject error) {

                    }

                    @Override
                    public void onError(Request request, Exception e) {
                        e.printStackTrace();
                    }
                });
    }
    /** 开启定位服务 */
    public void startLocating() {
        // getInstance runs first with this activity. Its result is not kept, and getClient
        // supplies the client used below.
        LocationHelper.getInstance(activity);
        locationClient = LocationHelper.getClient();
        locationReceiver = new LocationReceiver();
        locationClient.registerLocationListener(locationReceiver);
        locationClient.start();
    }

    @Override
    protected void onDestroy() {
        // Both are set only by startLocating, so this step is skipped if no item was clicked.
        if (locationClient != null && locationReceiver != null) {
            locationClient.unRegisterLocationListener(locationReceiver);
            locationClient.stop();
        }
        super.onDestroy();
    }
    /** 定位接收器类 */
    class LocationReceiver implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            int lt = bdLocation.getLocType();
            // GPS, network and offline fixes each store the coordinates as strings and send the
            // sign. Any other location type sends nothing.
            if (lt == BDLocation.TypeGpsLocation) {
                try {
                    getUserParams().putOpt("longitude", "" + bdLocation.getLongitude());
                    getUserParams().putOpt("latitude", "" + bdLocation.getLatitude());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                submitSign();
            } else if (lt == BDLocation.TypeNetWorkLocation) {
                try {
                    getUserParams().putOpt("longitude", "" + bdLocation.getLongitude());
                    getUserParams().putOpt("latitude", "" + bdLocation.getLatitude());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                submitSign();
            } else if (lt == BDLocation.TypeOffLineLocation) {
                try {
                    getUserParams().putOpt("longitude", "" + bdLocation.getLongitude());
                    getUserParams().putOpt("latitude", "" + bdLocation.getLatitude());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                submitSign();
            }
            // The client stops after the first callback whatever its type, so a failed fix needs
            // another click.
            locationClient.stop();
        }
    }

    /** 签到子项点击 */
    private class ItemClickHandler implements ItemClickListener {
        @Override
        public void onItemClick2(View view, int position) {
            // The clicked position is one past the data index, matching the header row at the top
            // of the adapter.
            JSONObject item = signAdapter.getItem(position - 1);
            try {
                // Stored as a string, and submitSign reads it back with optInt.
                getUserParams().put("signInId", item.optString("id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Signing continues in LocationReceiver once a location arrives.
            startLocating();
        }

        @Override
        public void onItemLongClick(View view, int position) {
        }
    }
}
