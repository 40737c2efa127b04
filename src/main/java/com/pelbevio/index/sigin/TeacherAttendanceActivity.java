/*
 * Lets a teacher sign in for the day by location and shows this month's sign-in records. initViews
 * puts a banner with a sign button above an XRecyclerView backed by SignRecordAdapter, then calls
 * onRefresh. onRefresh requests the month's records, adds a title row (and a placeholder when
 * there are none) in front of them, and updates the banner if a record falls on today. Tapping the
 * button starts a Baidu LocationClient; a usable fix writes longitude and latitude through
 * getUserParams, submitSign posts the sign-in, and a success status reruns onRefresh.
 */
package com.pelbevio.index.sigin;

import okhttp3.Request;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.util.FriendlyDateUtils;
import com.pelbevio.common.util.HttpClient;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.util.location.LocationHelper;
import com.pelbevio.common.widgets.RippleBackground;
import com.pelbevio.common.xrecyclerview.XRecyclerView;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 教师考勤
 */
public class TeacherAttendanceActivity extends BaseActivity implements XRecyclerView.LoadingListener{

    protected XRecyclerView recyclerView;
    private SignRecordAdapter adapter;

    private RippleBackground rippleBackground;
    private View textClock;
    private TextView signTimeText;
    private View signLayout;
    private TextView signLabel;
    private LocationClient locationClient;
    /**
     * Time of today's sign-in, set by hasSignedToday; it stays null until a record from today is
     * found.
     */
    private Date signDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_attendance);
        super.initActivity();
    }

    @Override
    public void initViews() {
        findViewById(R.id.id_fa_back).setOnClickListener(this);
        TextView titleText = (TextView) findViewById(R.id.id_text_title);
        titleText.setText(getTitle());
        
        findViewById(R.id.errorTips).setOnClickListener(this);
        recyclerView = (XRecyclerView) findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        addBannerHeader();
        recyclerView.setHasFixedSize(true);

        recyclerView.setLoadingListener(this);
        // Only pull-to-refresh is used; onLoadMore is empty.
        recyclerView.setLoadingMoreEnabled(false);
        // Built with the one-argument constructor, so the adapter has no listener and card-image
        // taps are ignored.
        adapter = new SignRecordAdapter(this);
        recyclerView.setAdapter(adapter);

        onRefresh();
    }

    @Override
    public void initTitleBar() {
        IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_back), "iconfont_pelbevio.ttf");
    }

    // 添加列表的头部横幅
    private void addBannerHeader() {
        if (recyclerView != null) {
            // Inflated with no parent, so bindBannerViews assigns the layout params explicitly.
            View view = LayoutInflater.from(this).inflate(R.layout.banner_teacher_attendance, null);
            bindBannerViews(view);
            recyclerView.addHeaderView(view);
        }
    }

    private void bindBannerViews(View view) {
        rippleBackground = (RippleBackground) view.findViewById(R.id.content);
        signLayout = view.findViewById(R.id.signLayout);
        signLayout.setOnClickListener(this);
        // 签到
        signLabel = (TextView) view.findViewById(R.id.signLabel);
        rippleBackground.a();
        textClock = view.findViewById(R.id.textClock);
        signTimeText = (TextView) view.findViewById(R.id.siginTime);
        // 调整大小
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Banner height is three quarters of the screen width, divided first: 1080 pixels gives
        // 270 × 3 = 810.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dm.widthPixels / 4 * 3);
        view.setLayoutParams(layoutParams);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.id_fa_back:
                finish();
                break;
            case R.id.signLayout:
                startLocation();
                break;
            case R.id.errorTips:
                onRefresh();
                break;
        }
    }

    /**
     * 定位
     */
    public void startLocation(){
        // getInstance is called before getClient, and its return value is discarded.
        LocationHelper.getInstance(this);
        locationClient = LocationHelper.getClient();
        locationClient.registerLocationListener( new LocationReceiver() );
        locationClient.start();
    }

    // 位置接收
    class LocationReceiver implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location){
            int code = location.getLocType();
            // Only GPS, network and offline fixes lead to a sign-in; any other result code skips
            // it, and the client is stopped in every case.
            if (code == BDLocation.TypeGpsLocation || code == BDLocation.TypeNetWorkLocation
                    || code == BDLocation.TypeOffLineLocation){
                try {
                    // Coordinates are stored as strings in the params object, and submitSign reads
                    // getUserParams again for the request.
                    getUserParams().putOpt("longitude", "" + location.getLongitude());
                    getUserParams().putOpt("latitude", "" + location.getLatitude());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                submitSign();
            }
            locationClient.stop();
        }
    }

    /**
     * 提交签到请求
     */
    private void submitSign(){
        JSONObject params = getUserParams();
        HttpClient.send("https://api.server.example/circle/teacherSign.jspx", params, new HttpClient.HttpCallback(this) {

            @Override
            public void onResponse(Object result) {
                handleResponse((JSONObject) result);
            }

            public void handleResponse(JSONObject jsonObject) {
                if (jsonObject.has("status")){
                    int status = jsonObject.optInt("status");
                    // Only status 0 refreshes the list, which also reruns the banner update
                    // through showSignedState.
                    if (status == 0){
                        // 签到成功, 获取签到时间
                        onRefresh();

                    }
                }
            }

            @Override
            public void onError(Request request, Exception e) {

            }
        });
    }

    // 显示签到状态信息
    private void showSignedState() {
        // When there is no record from today nothing changes, and the banner keeps the state
        // bindBannerViews gave it.
        if (this.hasSignedToday()) { // 显示签到时间
            rippleBackground.b();
            // After signing, the banner stops taking taps, so no new location request can start,
            // and the clock is replaced by the sign time.
            signLayout.setClickable(false);
            signLabel.setText(R.string.cal_signed);
            textClock.setVisibility(View.GONE);
            signTimeText.setVisibility(View.VISIBLE);
            updateSignTime();
        }
    }

    // 显示签到时间
    private void updateSignTime(){
        // Formats signDate as 24-hour HH:MM:SS, e.g. 08:05:30.
        String paramsString = "%1$tH:%1$tM:%1$tS";
        if (signDate != null){
            String result = String.format(paramsString, signDate);
            signTimeText.setText(result);
        }
    }

    /**
     * 返回当前月的字符串表示
     *
     * @return 2016-10 这样的格式
     */
    private String currentMonthString() {
        return String.format("%1$tY-%1$tm", new Date());
    }

    /**
     * 在列表最前面插入一个签到记录的标题项，其余记录依次添加在后面
     */
    private JSONArray appendSignTag(JSONArray signArray) {
        // A new array is built so the title can come first; put(0, tag) on an empty array fills
        // its first slot, and SIGN_TYPE_KEY 2 becomes the adapter's title row.
        JSONArray temp = new JSONArray();
        JSONObject tag = new JSONObject();

        try {
            tag.put("SIGN_TYPE_KEY", 2);
            temp.put(0, tag);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // 把 signArray 中其它数据添加到 temp 中
        for (int i =0; i < signArray.length(); i++) {
            temp.put(signArray.optJSONObject(i));
        }
        return temp;
    }

    // 添加 未签到 状态
    private void addSignTag(JSONArray mSignRecord){
        JSONObject tag = new JSONObject();

        try {
            tag.put("SIGN_TYPE_KEY", 3);
            // put(0, tag) replaces index 0; it is only called on a freshly created empty array, so
            // the type-3 placeholder becomes its only entry.
            mSignRecord.put(0, tag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRefresh() {
        JSONObject params = getUserParams();

        try {
            // month and signUserId are written into the object returned by getUserParams before it
            // is sent.
            params.put("month", currentMonthString());
            params.put("signUserId", this.getUserId()); // 当前老师的signUserId
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = "https://api.server.example/circle/getTeacherMonthSignRecord.jspx";
        HttpClient.send(url, params, new HttpClient.HttpCallback(this) {
            @Override
            public void onResponse(Object result) {
                handleResponse((JSONObject) result);
            }

            public void handleResponse(JSONObject jsonObject) {
                // The error view is hidden for any response, even one with a non-zero status.
                toggleErrorView(false, TeacherAttendanceActivity.this.recyclerView);
                JSONArray signArray;
                if (jsonObject.has("status")) {
                    int status = jsonObject.optInt("status");
                    // A non-zero status or a missing signRecord leaves the list and banner
                    // unchanged, but the refresh indicator is still completed below.
                    if (status == 0 && jsonObject.has("signRecord")) {
                        signArray = jsonObject.optJSONArray("signRecord");
                        // With no records the list becomes a title row then a placeholder:
                        // [{SIGN_TYPE_KEY:2},{SIGN_TYPE_KEY:3}].
                        if (signArray == null || signArray.length() == 0){
                            signArray = new JSONArray(); // 添加未 签到状态
                            TeacherAttendanceActivity.this.addSignTag(signArray);
                        }
                        adapter.setData(appendSignTag(signArray));
                        // Must run after setData, because hasSignedToday scans adapter.getDatas().
                        showSignedState();

                    }
                }
                recyclerView.refreshComplete();
            }

            @Override
            public void onError(Request request, Exception e) {
                // On a request failure the error view is shown; tapping errorTips retries through
                // onRefresh.
                toggleErrorView(true, TeacherAttendanceActivity.this.recyclerView);
                recyclerView.refreshComplete();
            }
        });
    }

    // 今天是否签到
    private boolean hasSignedToday(){
        boolean result = false;
        // Includes the title and placeholder objects, which are skipped because they have no
        // signTime.
        JSONArray signArray = adapter.getDatas();
        if (signArray.length() != 0){

            for (int i = 0; i<signArray.length(); i++){
                JSONObject signObject = signArray.optJSONObject(i);
                if (signObject.has("signTime")){
                    String dateString = signObject.optString("signTime");
                    // Records whose date is null or not today are skipped; the first match ends
                    // the scan and sets signDate.
                    Date date = FriendlyDateUtils.parseDateTime(dateString);
                    if (date != null && DateUtils.isToday(date.getTime())){ // 判断是否是今天
                        result = true;
                        this.signDate = date;
                        break;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void onLoadMore() {
    }
}
